/*
 * Declaration vouchers (tsate_sbpz_admin): their names and which download record they belong to.
 */
package kd.taxc.tsate.business.sbpz;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;
import kd.taxc.tsate.common.util.DateUtils;

public class SbpzHelper {

    public static String getPznameByExecuteType(ExecuteTypeEnums executeType) {
        return executeType.getPzname();
    }

    /** Whether the voucher row is the record's download: same org, type and period days. */
    public static boolean matchSbbfileRecord(DynamicObject record, DynamicObject sbpz) {
        return record.getLong("org") == sbpz.getLong("org")
                && Objects.equals(record.getString("type"), sbpz.getString("type"))
                && Objects.equals(day(record, "skssqq"), day(sbpz, "skssqq"))
                && Objects.equals(day(record, "skssqz"), day(sbpz, "skssqz"));
    }

    private static String day(DynamicObject row, String field) {
        return DateUtils.format(row.getDate(field), "yyyy-MM-dd");
    }
}
