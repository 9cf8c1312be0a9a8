// Stand-in for the platform's EntityMetadataCache: reads metadata/entities.json from the classpath.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.MulComboProp;

public class EntityMetadataCache {
    private static final JSONObject ENTITIES = readAll("metadata/entities.json");
    private static final Map<String, MainEntityType> CACHE = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String entityName) {
        return CACHE.computeIfAbsent(entityName, EntityMetadataCache::build);
    }

    private static MainEntityType build(String entityName) {
        JSONObject meta = ENTITIES.getJSONObject(entityName);
        if (meta == null) {
            return new MainEntityType(entityName, null);
        }
        MainEntityType type = new MainEntityType(entityName, meta.getString("table"));
        JSONObject combos = meta.getJSONObject("combos");
        for (String name : combos == null ? Collections.<String>emptySet() : combos.keySet()) {
            JSONObject combo = combos.getJSONObject(name);
            List<ValueMapItem> items = new ArrayList<>();
            for (Object item : combo.getJSONArray("items")) {
                items.add(new ValueMapItem(((JSONArray) item).getString(0), new LocaleString(((JSONArray) item).getString(1))));
            }
            type.getProperties().put(name, combo.getBooleanValue("multi") ? new MulComboProp(name, items) : new ComboProp(name, items));
        }
        return type;
    }

    /** Merges every classpath resource of that name into one JSON object. */
    public static JSONObject readAll(String resource) {
        JSONObject all = new JSONObject();
        try {
            // Entities come from each metadata/entities.json on the classpath rather than from the
            // platform's metadata; when two files hold the same entity name, the file the class
            // loader lists later replaces the earlier entry whole.
            for (URL url : Collections.list(EntityMetadataCache.class.getClassLoader().getResources(resource))) {
                try (InputStream in = url.openStream()) {
                    all.putAll(JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + resource, e);
        }
        return all;
    }
}
