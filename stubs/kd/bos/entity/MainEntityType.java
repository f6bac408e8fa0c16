// Stand-in for the host platform: an entity's metadata, as src/main/resources/metadata.json gives it.
package kd.bos.entity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainEntityType {
    private String name;
    /** Field name to the entity it refers to; "" for a plain field. */
    private Map<String, String> fields = new HashMap<>();
    private Map<String, MainEntityType> entries = new HashMap<>();
    private Map<String, Object> defaults = new HashMap<>();
    private List<String> buttons = List.of();
    private List<String> filtergrids = List.of();
    private List<String> columns = List.of();
    private List<String> filtercolumns = List.of();
    private String plugin;

    MainEntityType named(String name) {
        this.name = name;
        entries.forEach((entry, type) -> type.named(entry));
        return this;
    }

    public String getName() {
        return name;
    }

    /** The entity that a field of this entity or of one of its entries refers to, or null. */
    public String refOf(String field) {
        String ref = fields.get(field);
        if (ref != null) {
            return ref.isEmpty() ? null : ref;
        }
        return entries.values().stream().map(entry -> entry.refOf(field)).filter(r -> r != null).findFirst().orElse(null);
    }

    /** The entry that holds a field, or null for a field of the header. */
    public String entryOf(String field) {
        return entries.keySet().stream().filter(entry -> entries.get(entry).fields.containsKey(field)).findFirst().orElse(null);
    }

    public Map<String, MainEntityType> getEntries() {
        return entries;
    }

    public Map<String, Object> getDefaults() {
        return defaults;
    }

    public List<String> getButtons() {
        return buttons;
    }

    public List<String> getFiltergrids() {
        return filtergrids;
    }

    public List<String> getColumns() {
        return columns;
    }

    public List<String> getFiltercolumns() {
        return filtercolumns;
    }

    public String getPlugin() {
        return plugin;
    }
}
