// Stand-in for the host platform: reads the entities' metadata from metadata.json.
package kd.bos.entity;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new Gson().fromJson(
            new InputStreamReader(EntityMetadataCache.class.getResourceAsStream("/metadata.json"), StandardCharsets.UTF_8),
            new TypeToken<Map<String, MainEntityType>>() { }.getType());

    public static MainEntityType getDataEntityType(String entity) {
        return TYPES.computeIfAbsent(entity, k -> new MainEntityType()).named(entity);
    }
}
