/*
 * Declaration types whose code is not written out where it is used.
 */
package kd.taxc.tsate.common.enums;

public enum DeclareTypeEnum {
    FCSCZTDSYS("fcscztdsys");

    private final String code;

    DeclareTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
