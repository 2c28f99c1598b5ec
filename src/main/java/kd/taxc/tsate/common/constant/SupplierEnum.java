/*
 * The supplier channels a declaration can go through. A channel's code is the number of its
 * tsate_channel row.
 */
package kd.taxc.tsate.common.constant;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public enum SupplierEnum {
    YZF("YZF"), GXSJ("GXSJ"), ZWY("ZWY");

    private final String code;

    SupplierEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /** The supplier of this channel number, or null. */
    public static SupplierEnum valueOfCode(String code) {
        for (SupplierEnum supplier : values()) {
            if (supplier.code.equals(code)) {
                return supplier;
            }
        }
        return null;
    }

    /** The supplier of the tsate_channel row with this id, or null. */
    public static SupplierEnum valueOfId(long channelId) {
        DynamicObject channel = QueryServiceHelper.queryOne("tsate_channel", "number",
                new QFilter[]{new QFilter("id", "=", channelId)});
        return channel == null ? null : valueOfCode(channel.getString("number"));
    }
}
