/*
 * Stand-in for the platform: one field of an entity as the schema file declares it (text, number,
 * date, boolean, combo, ref, multi), and the conversion of a set value to the field's type.
 */
package kd.bos.entity.property;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class FieldProp {

    private final String name;
    /**
     * The kind of field is kept here as a plain string, whereas the platform models kinds as
     * separate subclasses such as BasedataProp.
     */
    private final String type;
    private final String refEntity;

    public FieldProp(String name, String type, String refEntity) {
        this.name = name;
        this.type = type;
        this.refEntity = refEntity;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getRefEntity() {
        return refEntity;
    }

    /** Turns a value given as text, id, number, object or id list into what the field holds. */
    public Object convert(Object value) {
        if ("multi".equals(type)) {
            DynamicObjectCollection rows = new DynamicObjectCollection();
            Object[] ids = value == null || "".equals(value) ? new Object[0]
                    : value instanceof Object[] ? (Object[]) value
                    : value instanceof Collection ? ((Collection<?>) value).toArray()
                    : String.valueOf(value).split(",");
            for (Object id : ids) {
                DynamicObject ref = id instanceof DynamicObject ? (DynamicObject) id : resolve(id);
                DynamicObject row = new DynamicObject(null);
                row.set("fbasedataid", ref);
                row.set("fbasedataid_id", ref.getPkValue());
                rows.add(row);
            }
            return rows;
        }
        if (value == null || value instanceof DynamicObject || "".equals(value) && !"text".equals(type)) {
            return "".equals(value) ? null : value;
        }
        switch (type) {
            case "ref":
                return resolve(value);
            case "date":
                return value instanceof Date ? value : parseDate(String.valueOf(value));
            case "number":
                return new BigDecimal(String.valueOf(value));
            case "boolean":
                return value instanceof Boolean ? value : Boolean.valueOf("1".equals(value) || "true".equals(value));
            default:
                return String.valueOf(value);
        }
    }

    private DynamicObject resolve(Object key) {
        DynamicObject ref = BusinessDataServiceHelper.find(refEntity, key);
        if (ref == null) {
            throw new KDException("no " + refEntity + " " + key + " for " + name);
        }
        return ref;
    }

    public static Date parseDate(String text) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new KDException("not a date yyyy-MM-dd: " + text);
        }
    }
}
