// Stand-in for the Minecraft server's Bukkit API: the members PlugmanX calls, in their real shape.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Logger;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * Reads and writes the map as YAML through SnakeYAML in block style; unlike Bukkit, it neither
 * keeps comments or a header on load nor writes them on save.
 */
public class YamlConfiguration extends FileConfiguration {

    @Override
    public String saveToString() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setAllowUnicode(true);
        return map.isEmpty() ? "" : new Yaml(options).dump(map);
    }

    /**
     * An unreadable or missing file gives an empty configuration, as on a server.
     */
    public static YamlConfiguration loadConfiguration(File file) {
        if (file.isFile()) {
            try (Reader reader = new InputStreamReader(Files.newInputStream(file.toPath()), StandardCharsets.UTF_8)) {
                return loadConfiguration(reader);
            } catch (IOException e) {
                Logger.getLogger("Server").warning("Cannot load " + file + ": " + e);
            }
        }
        return new YamlConfiguration();
    }

    @SuppressWarnings("unchecked")
    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            Object data = new Yaml().load(reader);
            if (data instanceof Map) {
                config.map.putAll((Map<String, Object>) data);
            }
        } catch (RuntimeException e) {
            Logger.getLogger("Server").severe("Cannot load configuration: " + e);
        }
        return config;
    }
}
