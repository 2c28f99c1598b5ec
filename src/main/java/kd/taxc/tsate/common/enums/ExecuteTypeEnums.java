/*
 * Execute types of declare records, with the name their downloaded vouchers carry in
 * tsate_sbpz_admin.
 */
package kd.taxc.tsate.common.enums;

public enum ExecuteTypeEnums {
    SBBFILE("SBBFILE", "申报表");

    private final String code;
    private final String pzname;

    ExecuteTypeEnums(String code, String pzname) {
        this.code = code;
        this.pzname = pzname;
    }

    public String getCode() {
        return code;
    }

    public String getPzname() {
        return pzname;
    }
}
