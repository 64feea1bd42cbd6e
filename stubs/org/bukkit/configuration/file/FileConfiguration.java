// Stand-in for Bukkit's FileConfiguration: a root section that can be saved.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;

/**
 * Extends ConfigurationSection as a class; Bukkit's ConfigurationSection is an interface.
 */
public abstract class FileConfiguration extends ConfigurationSection {
    protected FileConfiguration() { super(new LinkedHashMap<>()); }

    public abstract String saveToString();

    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) parent.mkdirs();
        java.nio.file.Files.writeString(file.toPath(), saveToString());
    }

    protected void load(Map<?, ?> values) {
        map.clear();
        if (values != null) values.forEach((k, v) -> map.put(String.valueOf(k), wrap(v)));
    }
}
