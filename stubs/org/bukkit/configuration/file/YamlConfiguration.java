// Stand-in for the Bukkit API: a YAML file's settings, read with SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration {

    private final Map<?, ?> root;

    private YamlConfiguration(Map<?, ?> root) {
        this.root = root == null ? Map.of() : root;
    }

    /** An unreadable file gives an empty configuration. */
    public static YamlConfiguration loadConfiguration(File file) {
        try (Reader in = new FileReader(file)) {
            return new YamlConfiguration(new Yaml().load(in));
        } catch (IOException | RuntimeException e) {
            return new YamlConfiguration(null);
        }
    }

    /** The value at the dotted path when it is a boolean, else {@code def}. */
    public boolean getBoolean(String path, boolean def) {
        Object at = root;
        for (String key : path.split("\\.")) at = at instanceof Map<?, ?> map ? map.get(key) : null;
        return at instanceof Boolean b ? b : def;
    }
}
