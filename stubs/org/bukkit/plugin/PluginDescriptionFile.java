// Stand-in for Bukkit's PluginDescriptionFile: what plugin.yml says.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class PluginDescriptionFile {
    private final String name;
    private final String version;
    private final String main;
    private final List<String> authors;
    private final Map<String, Map<String, Object>> commands;

    public PluginDescriptionFile(String name, String version, String main) {
        this(name, version, main, List.of(), Map.of());
    }

    private PluginDescriptionFile(String name, String version, String main, List<String> authors,
                                  Map<String, Map<String, Object>> commands) {
        this.name = name;
        this.version = version;
        this.main = main;
        this.authors = authors;
        this.commands = commands;
    }

    @SuppressWarnings("unchecked")
    public static PluginDescriptionFile load(InputStream in) {
        Map<String, Object> yml = new Yaml().load(in);
        List<String> authors = (List<String>) yml.getOrDefault("authors", List.of());
        // An author key replaces the authors list here; Bukkit puts it first, then all authors.
        if (yml.get("author") != null) authors = List.of(String.valueOf(yml.get("author")));
        // Missing keys give the text null, not Bukkit's invalid-description error.
        return new PluginDescriptionFile(String.valueOf(yml.get("name")), String.valueOf(yml.get("version")),
                String.valueOf(yml.get("main")), authors,
                (Map<String, Map<String, Object>>) yml.getOrDefault("commands", Map.of()));
    }

    public String getName() { return name; }
    public String getVersion() { return version; }
    public String getMain() { return main; }
    public List<String> getAuthors() { return authors; }
    public Map<String, Map<String, Object>> getCommands() { return commands; }
}
