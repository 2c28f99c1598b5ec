/*
 * Lookups shared by the forms.
 */
package kd.taxc.tsate.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CommonInfoUtil {

    /** The root of the tax authority's tree (itself when it has no parent), or null if unknown. */
    public static Long getParentTaxauthorityById(Long taxorganId) {
        Long id = taxorganId;
        while (id != null) {
            DynamicObject row = QueryServiceHelper.queryOne("bastax_taxorgan", "id,parent",
                    new QFilter[]{new QFilter("id", "=", id)});
            if (row == null) {
                return null;
            }
            if (row.getLong("parent") == 0) {
                return id;
            }
            id = row.getLong("parent");
        }
        return null;
    }
}
