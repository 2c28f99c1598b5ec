/*
 * The tax periods a history download may split into, per tax type; other tax types go by month.
 */
package kd.taxc.tsate.formplugin.enums;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.taxc.tsate.common.enums.TaxPeriodType;

public enum HistoryDownloadPeriodType {
    ZZSYBNSR("zzsybnsr", TaxPeriodType.MONTH),
    ZDSYBS_YD("zdsybs_yd", TaxPeriodType.MONTH),
    QYSDSJB("qysdsjb", TaxPeriodType.SEASON);

    private final String taxCode;
    private final List<TaxPeriodType> periodTypes;

    /**
     * Takes varargs so a tax type can list several period types, though each constant here lists
     * one.
     */
    HistoryDownloadPeriodType(String taxCode, TaxPeriodType... periodTypes) {
        this.taxCode = taxCode;
        this.periodTypes = Arrays.asList(periodTypes);
    }

    /**
     * Returns the taxlimit codes of the first constant with this tax code, e.g. qysdsjb gives
     * [season]; an unknown or null code falls back to [month].
     */
    public static List<String> getTaxPeriodTypeCodesByTaxCode(String taxCode) {
        List<TaxPeriodType> types = Arrays.stream(values()).filter(t -> t.taxCode.equals(taxCode))
                .map(t -> t.periodTypes).findFirst().orElse(Collections.singletonList(TaxPeriodType.MONTH));
        return types.stream().map(TaxPeriodType::getCode).collect(Collectors.toList());
    }
}
