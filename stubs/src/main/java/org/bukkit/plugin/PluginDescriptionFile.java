// Stand-in for the Minecraft server's Bukkit API: the members PlugmanX calls, in their real shape.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/**
 * What a plugin's plugin.yml declares.
 */
public final class PluginDescriptionFile {
    /**
     * Parses plugin.yml with SnakeYAML, failing when name, version or main is missing.
     */
    private final String name;
    private final String version;
    private final String main;
    private final String description;
    private final String website;
    private final List<String> authors = new ArrayList<>();
    private final Map<String, Map<String, Object>> commands = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    public PluginDescriptionFile(InputStream stream) throws InvalidDescriptionException {
        try {
            Map<String, Object> map = (Map<String, Object>) new Yaml().load(stream);
            // The name is kept as written, where Bukkit rejects unusual characters and turns
            // spaces into underscores.
            name = map.get("name").toString();
            version = map.get("version").toString();
            main = map.get("main").toString();
            description = map.containsKey("description") ? String.valueOf(map.get("description")) : null;
            website = map.containsKey("website") ? String.valueOf(map.get("website")) : null;
            if (map.get("author") != null) {
                authors.add(map.get("author").toString());
            }
            if (map.get("authors") instanceof List) {
                for (Object author : (List<Object>) map.get("authors")) {
                    authors.add(String.valueOf(author));
                }
            }
            if (map.get("commands") instanceof Map) {
                for (Map.Entry<String, Object> cmd : ((Map<String, Object>) map.get("commands")).entrySet()) {
                    commands.put(cmd.getKey(), cmd.getValue() instanceof Map
                            ? (Map<String, Object>) cmd.getValue() : new LinkedHashMap<String, Object>());
                }
            }
        } catch (RuntimeException e) {
            // A missing name, version or main, or a plugin.yml that is no map.
            throw new InvalidDescriptionException(e, "Invalid plugin.yml");
        }
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }

    public String getDescription() {
        return description;
    }

    public List<String> getAuthors() {
        return Collections.unmodifiableList(authors);
    }

    public String getWebsite() {
        return website;
    }

    /**
     * This map can be changed by callers; Bukkit returns an immutable one.
     */
    public Map<String, Map<String, Object>> getCommands() {
        return commands;
    }
}
