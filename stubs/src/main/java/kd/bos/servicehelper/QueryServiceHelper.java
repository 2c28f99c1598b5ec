/*
 * Stand-in for the platform: queries that give flat rows. Each selected field ("a", "a.b",
 * "a as b") becomes one key of the row; a ref reads as its id.
 */
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (DynamicObject stored : BusinessDataServiceHelper.rows(entity, filters)) {
            DynamicObject row = new DynamicObject(null);
            for (String field : fields.split(",")) {
                String[] parts = field.trim().split("\\s+as\\s+");
                Object value = stored.get(parts[0]);
                row.set(parts[parts.length - 1], value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
            result.add(row);
        }
        return result;
    }

    public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, fields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
