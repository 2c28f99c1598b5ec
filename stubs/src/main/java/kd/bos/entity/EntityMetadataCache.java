/*
 * Stand-in for the platform: reads the schemas on the class path once: the app's schema.txt and
 * the other apps' platform-schema.txt. A line "entity NAME [stringid] field[:type[=arg]] ..."
 * declares an entity (type text by default; date, number, boolean, ref=ENTITY, multi=ENTITY,
 * combo=code/caption,...); a line
 * "form ID ENTITY PLUGINCLASS [key ...]" declares a form, its plug-in and its other control keys.
 */
package kd.bos.entity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.exception.KDException;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> ENTITIES = new HashMap<>();
    private static final Map<String, String[]> FORMS = new HashMap<>();

    static {
        try {
            for (String name : new String[]{"platform-schema.txt", "schema.txt"}) {
                URL url = EntityMetadataCache.class.getClassLoader().getResource(name);
                try (BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream(), StandardCharsets.UTF_8))) {
                    in.lines().map(String::trim).filter(l -> !l.isEmpty() && !l.startsWith("#")).forEach(EntityMetadataCache::parse);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void parse(String line) {
        String[] words = line.split("\\s+");
        if ("form".equals(words[0])) {
            FORMS.put(words[1], words);
            return;
        }
        boolean stringId = words.length > 2 && "stringid".equals(words[2]);
        MainEntityType type = new MainEntityType(words[1], stringId);
        for (int i = stringId ? 3 : 2; i < words.length; i++) {
            String[] def = words[i].split("[:=]", 3);
            String kind = def.length > 1 ? def[1] : "text";
            if ("combo".equals(kind)) {
                List<ValueMapItem> items = new ArrayList<>();
                for (String item : def[2].split(",")) {
                    String[] pair = item.split("/", 2);
                    items.add(new ValueMapItem(pair[pair.length - 1], pair[0]));
                }
                type.add(new ComboProp(def[0], items));
            } else {
                type.add(new FieldProp(def[0], kind, def.length > 2 ? def[2] : null));
            }
        }
        ENTITIES.put(type.getName(), type);
    }

    public static MainEntityType getDataEntityType(String entity) {
        MainEntityType type = ENTITIES.get(entity);
        if (type == null) {
            throw new KDException("no entity " + entity + " in the schema");
        }
        return type;
    }

    /** The form's words: form, id, entity, plug-in class, then its other control keys. */
    public static String[] getForm(String formId) {
        String[] form = FORMS.get(formId);
        if (form == null) {
            throw new KDException("no form " + formId + " in the schema");
        }
        return form;
    }
}
