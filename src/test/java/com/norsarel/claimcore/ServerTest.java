package com.norsarel.claimcore;

import com.norsarel.claimcore.claim.ClaimCoreManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import me.ryanhamshire.GriefPrevention.Claim;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.Launcher;

/**
 * Boots the stand-in server with ClaimCore the way the launcher does, and drives it with the
 * launcher's console lines.
 */
public abstract class ServerTest {
    @TempDir
    protected File folder;
    protected Launcher launcher;
    private ByteArrayOutputStream output;

    @BeforeEach
    void boot() throws Exception {
        start(true);
    }

    @AfterEach
    protected void shutdown() {
        if (launcher != null) launcher.stop();
        launcher = null;
    }

    protected void start(boolean griefPrevention) throws Exception {
        output = new ByteArrayOutputStream();
        launcher = Launcher.boot(folder, new PrintStream(output, true, StandardCharsets.UTF_8), griefPrevention);
    }

    /** Stops the server (the plug-ins save) and starts it again in the same folder. */
    protected void restart() throws Exception {
        shutdown();
        start(true);
    }

    /** Everything printed since the last start: log, messages, menus, holograms. */
    protected String output() {
        return output.toString(StandardCharsets.UTF_8);
    }

    protected void run(String... lines) {
        for (String line : lines) launcher.run(line);
    }

    protected Player player(String name) {
        return launcher.getServer().getPlayerExact(name);
    }

    protected List<String> messages(String name) {
        return player(name).getMessages();
    }

    protected String lastMessage(String name) {
        List<String> messages = messages(name);
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    /** Title of the menu the player has open, or null. */
    protected String openMenu(String name) {
        String title = player(name).getOpenInventory().getTopInventory().getTitle();
        return player(name).getOpenInventory().getTopInventory() == player(name).getInventory() ? null
                : org.bukkit.ChatColor.stripColor(title);
    }

    protected Claim claim(String name) {
        return ClaimCoreManager.getInstance().getClaimByPlayer(player(name).getUniqueId());
    }

    /** Joins the player, gives a core from the console and places it on block x 64 z. */
    protected void placeCore(String name, int x, int z) {
        if (player(name) == null) run("join " + name);
        run("claimcore givecore " + name, name + " use " + x + " 64 " + z);
    }

    /** Replaces text in a file of the plug-in's data folder. */
    protected void edit(String file, String from, String to) throws IOException {
        File f = new File(folder, "plugins/ClaimCore/" + file);
        String text = Files.readString(f.toPath());
        if (!text.contains(from)) throw new IllegalArgumentException(from + " not in " + file);
        Files.writeString(f.toPath(), text.replace(from, to));
    }

    protected static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
