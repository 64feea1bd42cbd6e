// Stand-in for the Citizens plug-in: keeps NPCs and their traits in saves.yml, saving them on
// disable and restoring them (trait load, then onAttach, then spawn) once every plug-in is enabled.
package net.citizensnpcs;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.citizensnpcs.api.CitizensAPI;
import net.citizensnpcs.api.npc.NPC;
import net.citizensnpcs.api.npc.NPCRegistry;
import net.citizensnpcs.api.trait.Trait;
import net.citizensnpcs.api.trait.TraitFactory;
import net.citizensnpcs.api.trait.TraitInfo;
import net.citizensnpcs.api.util.DataKey;
import net.citizensnpcs.trait.LookClose;
import net.citizensnpcs.trait.SkinTrait;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.EntityType;
import org.bukkit.plugin.java.JavaPlugin;

public class Citizens extends JavaPlugin {
    private NPCRegistry registry;

    private File savesFile() { return new File(getDataFolder(), "saves.yml"); }

    @Override
    public void onEnable() {
        registry = new NPCRegistry();
        // Only these two traits are registered in this stub, while Citizens registers its many
        // built-in traits, so a saved trait under any other name is skipped with a warning in
        // restore.
        TraitFactory factory = new TraitFactory();
        factory.registerTrait(TraitInfo.create(LookClose.class).withName("lookclose"));
        factory.registerTrait(TraitInfo.create(SkinTrait.class).withName("skintrait"));
        CitizensAPI.setImplementation(registry, factory);
        Bukkit.getScheduler().runTask(this, this::restore);
    }

    private void restore() {
        if (!savesFile().exists()) return;
        YamlConfiguration saves = YamlConfiguration.loadConfiguration(savesFile());
        for (String key : saves.getKeys(false)) {
            ConfigurationSection s = saves.getConfigurationSection(key);
            Location at = new Location(Bukkit.getWorld(s.getString("world")), s.getDouble("x"), s.getDouble("y"), s.getDouble("z"));
            NPC npc = registry.createNPC(EntityType.valueOf(s.getString("type")), UUID.fromString(s.getString("uuid")),
                    Integer.parseInt(key), s.getString("name"), at);
            npc.setProtected(s.getBoolean("protected"));
            ConfigurationSection traits = s.getConfigurationSection("traits");
            for (String name : traits == null ? java.util.Set.<String>of() : traits.getKeys(false)) {
                Class<? extends Trait> type = CitizensAPI.getTraitFactory().getTraitClass(name);
                if (type == null) {
                    getLogger().warning("Skipped unknown trait " + name + " of NPC #" + key);
                    continue;
                }
                Trait trait = CitizensAPI.getTraitFactory().newTrait(type);
                trait.linkToNPC(npc);
                Map<String, Object> values = new LinkedHashMap<>();
                ConfigurationSection data = traits.getConfigurationSection(name);
                if (data != null) for (String k : data.getKeys(false)) values.put(k, data.get(k));
                trait.load(new DataKey(values));
                npc.addTrait(trait);
            }
            if (s.getBoolean("spawned")) npc.spawn(at);
        }
        getLogger().info("Loaded " + registry.sorted().size() + " NPCs.");
    }

    @Override
    public void onDisable() {
        YamlConfiguration saves = new YamlConfiguration();
        for (NPC npc : registry.sorted()) {
            String key = String.valueOf(npc.getId());
            Location at = npc.getStoredLocation();
            saves.set(key + ".uuid", npc.getUniqueId().toString());
            saves.set(key + ".name", npc.getName());
            saves.set(key + ".type", npc.getEntityType().name());
            saves.set(key + ".protected", npc.isProtected());
            saves.set(key + ".spawned", npc.isSpawned());
            saves.set(key + ".world", at.getWorld().getName());
            saves.set(key + ".x", at.getX());
            saves.set(key + ".y", at.getY());
            saves.set(key + ".z", at.getZ());
            for (Trait trait : npc.getTraits()) {
                Map<String, Object> values = new LinkedHashMap<>();
                trait.save(new DataKey(values));
                saves.set(key + ".traits." + trait.getName(), values);
            }
            npc.despawn();
        }
        try {
            saves.save(savesFile());
        } catch (IOException e) {
            getLogger().severe("Could not save NPCs: " + e);
        }
    }
}
