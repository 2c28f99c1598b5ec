/*
 * Stand-in for the platform: a data row. With an entity type it converts what is set to the
 * field's type (a ref resolves to the stored object, a multi ref becomes rows holding fbasedataid
 * and fbasedataid_id); without one it is a flat query row. Reads follow dotted paths.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.FieldProp;

public class DynamicObject {

    private final MainEntityType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(MainEntityType type) {
        this.type = type;
        if (type != null) {
            values.put("id", type.isStringId() ? null : 0L);
            for (FieldProp field : type.getProperties()) {
                values.put(field.getName(), "multi".equals(field.getType()) ? new DynamicObjectCollection() : null);
            }
        }
    }

    public MainEntityType getDataEntityType() {
        return type;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name);
    }

    public Object get(String path) {
        if (values.containsKey(path) || path.indexOf('.') < 0) {
            return values.get(path);
        }
        int dot = path.indexOf('.');
        Object head = values.get(path.substring(0, dot));
        return head instanceof DynamicObject ? ((DynamicObject) head).get(path.substring(dot + 1)) : null;
    }

    public void set(String name, Object value) {
        FieldProp field = type == null ? null : type.getProperty(name);
        if (field != null) {
            value = field.convert(value);
        } else if ("id".equals(name) && type != null && value != null) {
            value = type.isStringId() ? String.valueOf(value) : Long.valueOf(String.valueOf(value));
        }
        values.put(name, value);
    }

    public long getLong(String path) {
        Object value = get(path);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value == null ? 0L : value instanceof Number ? ((Number) value).longValue()
                : new BigDecimal(value.toString()).longValue();
    }

    public String getString(String path) {
        Object value = get(path);
        return value == null ? null : value.toString();
    }

    public Date getDate(String path) {
        return (Date) get(path);
    }

    public DynamicObject getDynamicObject(String path) {
        return (DynamicObject) get(path);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String path) {
        Object value = get(path);
        return value == null ? new DynamicObjectCollection() : (DynamicObjectCollection) value;
    }

    /** A copy of the row: the same field values, a new list of multi-ref rows. */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(type);
        values.forEach((k, v) -> copy.values.put(k, v instanceof DynamicObjectCollection
                ? new DynamicObjectCollection((DynamicObjectCollection) v) : v));
        return copy;
    }

    /** The fields as the runner prints them: refs as ids, multi refs as ids joined by commas. */
    public String text() {
        return values.entrySet().stream().map(e -> e.getKey() + "=" + text(e.getValue())).collect(Collectors.joining(" "));
    }

    public static String text(Object value) {
        if (value instanceof DynamicObject) {
            return text(((DynamicObject) value).getPkValue());
        }
        if (value instanceof DynamicObjectCollection) {
            return ((DynamicObjectCollection) value).stream().map(r -> text(r.get("fbasedataid"))).collect(Collectors.joining(","));
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) value);
        }
        return value == null ? "" : value.toString();
    }

    @Override
    public String toString() {
        return (type == null ? "" : type.getName() + " ") + text();
    }
}
