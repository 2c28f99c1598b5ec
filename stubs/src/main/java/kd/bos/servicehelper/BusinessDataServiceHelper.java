/*
 * Stand-in for the platform: the in-memory data of every entity, and its loads. Rows are kept per
 * entity in insertion order; ids are longs from one counter, or the given id; string-id base data
 * uses its number. load, loadSingle and newDynamicObject give full objects (refs as objects).
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    private static final Map<String, Map<String, DynamicObject>> ROWS = new HashMap<>();
    private static long nextId = 1;

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return rows(entity, filters).stream().map(DynamicObject::copy).toArray(DynamicObject[]::new);
    }

    public static DynamicObject loadSingle(String entity, String fields, QFilter[] filters) {
        DynamicObject[] found = load(entity, fields, filters);
        return found.length == 0 ? null : found[0];
    }

    /** The stored rows of the entity that pass every filter. */
    public static List<DynamicObject> rows(String entity, QFilter[] filters) {
        EntityMetadataCache.getDataEntityType(entity);
        return table(entity).values().stream().filter(r -> QFilter.testAll(filters, r)).collect(Collectors.toList());
    }

    /** The stored row with this id, else the one with this number; null when there is none. */
    public static DynamicObject find(String entity, Object key) {
        Map<String, DynamicObject> table = table(entity);
        DynamicObject row = table.get(String.valueOf(key));
        if (row == null) {
            row = table.values().stream().filter(r -> String.valueOf(key).equals(r.getString("number"))).findFirst().orElse(null);
        }
        return row;
    }

    /** Gives the row an id when it has none, stores a copy of it and returns that copy. */
    public static DynamicObject store(DynamicObject row) {
        Object id = row.getPkValue();
        if (row.getDataEntityType().isStringId()) {
            if (id == null) {
                row.set("id", row.getString("number"));
            }
        } else if (row.getLong("id") == 0) {
            row.set("id", nextId++);
        } else {
            nextId = Math.max(nextId, row.getLong("id") + 1);
        }
        DynamicObject stored = row.copy();
        table(row.getDataEntityType().getName()).put(String.valueOf(stored.getPkValue()), stored);
        return stored;
    }

    public static void clear() {
        ROWS.clear();
        nextId = 1;
    }

    private static Map<String, DynamicObject> table(String entity) {
        return ROWS.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }
}
