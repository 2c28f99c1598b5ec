/*
 * Builds the declaration-file download records of a declared declaration, and the message params
 * that start each download on its supplier channel.
 */
package kd.taxc.tsate.business.sbbfile;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;
import kd.taxc.tsate.common.util.DateUtils;

/**
 * Holds no state, so the factory can hand one instance to every supplier.
 * genTaskRecordByDeclaremain builds the record, and genTaskParamsByRecord reads back that record's
 * id, org, type and period.
 */
public class SbbfileTaskStrategy {

    /** One unsaved running tsate_declare_record for the declaration, on the supplier's channel. */
    public List<DynamicObject> genTaskRecordByDeclaremain(DynamicObject declaremain, SupplierEnum supplier) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("tsate_declare_record");
        record.set("org", declaremain.getLong("org"));
        record.set("type", declaremain.getString("type"));
        record.set("skssqq", declaremain.getDate("skssqq"));
        record.set("skssqz", declaremain.getDate("skssqz"));
        record.set("createtime", new Date());
        record.set("executetype", ExecuteTypeEnums.SBBFILE.getCode());
        record.set("executestatus", "1");
        // The channel is found by using the supplier's code as its number; when no tsate_channel
        // row has that number, the record is left with no channel and no declarechannel.
        DynamicObject channel = QueryServiceHelper.queryOne("tsate_channel", "id,number",
                new QFilter[]{new QFilter("number", "=", supplier.getCode())});
        if (channel != null) {
            record.set("channel", supplier.getCode());
            record.set("declarechannel", channel.getLong("id"));
        }
        return Collections.singletonList(record);
    }

    /** The params of the message that downloads the record's file. */
    public List<Map<String, Object>> genTaskParamsByRecord(DynamicObject record, String nsrsbh, SupplierEnum supplier) {
        // Capacity 12 holds the eight keys put here without a resize.
        Map<String, Object> params = new HashMap<>(12);
        params.put("nsrsbh", nsrsbh);
        // Period bounds are sent as day strings, e.g. a record for March 2025 sends 2025-03-01 and
        // 2025-03-31, and a null date sends null.
        params.put("skssqq", DateUtils.format(record.getDate("skssqq"), "yyyy-MM-dd"));
        params.put("skssqz", DateUtils.format(record.getDate("skssqz"), "yyyy-MM-dd"));
        params.put("org", record.getLong("org"));
        params.put("recordid", record.getLong("id"));
        // The key is the lower-cased execute type code, "sbbfile".
        params.put("key", ExecuteTypeEnums.SBBFILE.getCode().toLowerCase());
        // A null supplier sends a null code here, whereas the record method calls getCode on it
        // directly.
        params.put("supplier", supplier == null ? null : supplier.getCode());
        params.put("type", record.getString("type"));
        return Collections.singletonList(params);
    }
}
