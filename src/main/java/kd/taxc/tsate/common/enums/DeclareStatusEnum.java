/*
 * Declaration statuses of tsate_declare_query_list rows (declarestatus).
 */
package kd.taxc.tsate.common.enums;

public enum DeclareStatusEnum {
    /**
     * The code is the stored declarestatus value, matched as a string through getCode.
     */
    DECLARED("declared");

    private final String code;

    DeclareStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
