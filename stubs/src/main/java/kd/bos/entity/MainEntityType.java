/*
 * Stand-in for the platform: an entity of the schema, its fields in order and whether its ids are
 * strings equal to the number (base data such as tax types).
 */
package kd.bos.entity;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.property.FieldProp;

public class MainEntityType {

    private final String name;
    private final boolean stringId;
    private final Map<String, FieldProp> fields = new LinkedHashMap<>();

    public MainEntityType(String name, boolean stringId) {
        this.name = name;
        this.stringId = stringId;
    }

    public String getName() {
        return name;
    }

    public boolean isStringId() {
        return stringId;
    }

    public Collection<FieldProp> getProperties() {
        return fields.values();
    }

    public FieldProp getProperty(String field) {
        return fields.get(field);
    }

    void add(FieldProp field) {
        fields.put(field.getName(), field);
    }
}
