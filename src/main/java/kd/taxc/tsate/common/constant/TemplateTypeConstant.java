/*
 * Names of the taxpayer declaration types, by type number.
 */
package kd.taxc.tsate.common.constant;

import java.util.HashMap;
import java.util.Map;

public class TemplateTypeConstant {

    /**
     * Filled once by the static block below; its keys are the same tax type codes
     * HistoryDownloadPeriodType uses.
     */
    private static final Map<String, String> NSRTYPE_MAP = new HashMap<>();

    static {
        NSRTYPE_MAP.put("zzsybnsr", "增值税一般纳税人申报");
        NSRTYPE_MAP.put("zdsybs_yd", "重点税源月报");
        NSRTYPE_MAP.put("qysdsjb", "企业所得税季报");
    }

    /**
     * Returns the shared map itself, not a copy.
     */
    public static Map<String, String> getNsrtypemap() {
        return NSRTYPE_MAP;
    }
}
