/*
 * Tax period lengths, by the code of the taxlimit combo.
 */
package kd.taxc.tsate.common.enums;

public enum TaxPeriodType {
    MONTH("month", 1), SEASON("season", 3), YEAR("year", 12);

    private final String code;
    private final int months;

    TaxPeriodType(String code, int months) {
        this.code = code;
        this.months = months;
    }

    public String getCode() {
        return code;
    }

    public int getMonths() {
        return months;
    }

    /** The period type of this code, or null. */
    public static TaxPeriodType valueCode(String code) {
        for (TaxPeriodType type : values()) {
            if (type.code.equals(code)) {
                return type;
            }
        }
        return null;
    }
}
