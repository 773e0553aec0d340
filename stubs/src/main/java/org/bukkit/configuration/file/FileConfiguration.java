// Bukkit API stand-in.
package org.bukkit.configuration.file;

import java.util.*;
import java.util.stream.Collectors;

public class FileConfiguration {
    private final Map<?, ?> values;

    public FileConfiguration(Map<?, ?> values) {
        this.values = values == null ? Map.of() : values;
    }

    public Object get(String path) {
        Object value = values;
        for (String key : path.split("\\.")) {
            value = value instanceof Map<?, ?> section ? section.get(key) : null;
        }
        return value;
    }

    public String getString(String path) {
        return Objects.toString(get(path), null);
    }

    public int getInt(String path) {
        return getInt(path, 0);
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number number ? number.intValue() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean value ? value : def;
    }

    public List<String> getStringList(String path) {
        return get(path) instanceof List<?> list ? list.stream().map(String::valueOf).toList() : List.of();
    }

    public boolean isConfigurationSection(String path) {
        return get(path) instanceof Map;
    }

    public FileConfiguration getConfigurationSection(String path) {
        return get(path) instanceof Map<?, ?> section ? new FileConfiguration(section) : null;
    }

    public Set<String> getKeys(boolean deep) {
        // The deep flag is ignored and key order is lost; Bukkit keeps insertion order and with
        // true also lists nested paths.
        return values.keySet().stream().map(String::valueOf).collect(Collectors.toSet());
    }
}
