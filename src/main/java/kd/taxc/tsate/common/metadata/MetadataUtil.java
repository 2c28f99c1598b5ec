/*
 * Field lists of entities, read from their metadata.
 */
package kd.taxc.tsate.common.metadata;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.FieldProp;

public class MetadataUtil {

    /** "id" and every field of the entity, comma-joined. */
    public static String getAllFieldString(String entity) {
        StringBuilder fields = new StringBuilder("id");
        for (FieldProp field : EntityMetadataCache.getDataEntityType(entity).getProperties()) {
            fields.append(',').append(field.getName());
        }
        return fields.toString();
    }
}
