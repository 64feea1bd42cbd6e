// Stand-in for DecentHolograms' DHAPI: named holograms (a location and lines), printed as they
// are made, changed and removed.
package eu.decentsoftware.holograms.api;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;

public final class DHAPI {
    /** One hologram: where it stands and what it shows. */
    public record Hologram(Location location, List<String> lines) {
        @Override
        public String toString() { return location + ": " + String.join(" | ", lines); }
    }

    private static final Map<String, Hologram> HOLOGRAMS = new ConcurrentSkipListMap<>();

    private DHAPI() {}

    public static Map<String, Hologram> getHolograms() { return HOLOGRAMS; }

    public static void createHologram(String name, Location location, List<String> lines) {
        if (HOLOGRAMS.containsKey(name)) throw new IllegalArgumentException("Hologram " + name + " already exists");
        // Unlike DecentHolograms, which spawns a visible hologram, this stub only stores the entry
        // and prints a line to the server output.
        show("created", name, new Hologram(location.clone(), List.copyOf(lines)));
    }

    public static void setHologramLines(String name, List<String> lines) {
        Hologram hologram = HOLOGRAMS.get(name);
        if (hologram != null) show("updated", name, new Hologram(hologram.location(), List.copyOf(lines)));
    }

    public static void removeHologram(String name) {
        if (HOLOGRAMS.remove(name) != null) Bukkit.getServer().print("[Hologram] removed " + name);
    }

    private static void show(String what, String name, Hologram hologram) {
        HOLOGRAMS.put(name, hologram);
        Bukkit.getServer().print("[Hologram] " + what + " " + name + " at " + hologram);
    }
}
