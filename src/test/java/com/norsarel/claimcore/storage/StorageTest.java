/*
 * Tests both storage backends through the running plug-in and directly. Parameterized cases repeat
 * each check on SQLite and on the MariaDB server named in the class comment. `switchTo` rewrites
 * config.yml and restarts with a different backend. `checkRules` runs upsert, lookup and delete
 * rules against a provider built outside the plug-in. Whenever MariaDB is touched, `usedMariaDb`
 * makes teardown drop its tables, so later runs start empty.
 */
package com.norsarel.claimcore.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsarel.claimcore.ClaimCore;
import com.norsarel.claimcore.ServerTest;
import com.norsarel.claimcore.claim.ClaimCoreData;
import com.norsarel.claimcore.claim.ClaimCoreManager;

import java.io.File;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * SQLite by default, MySQL/MariaDB by setting (against the server at 127.0.0.1:3306,
 * database test), links surviving a restart, getClaimData filling a missing entry, and the rules
 * both providers keep.
 */
class StorageTest extends ServerTest {

    /**
     * Set before any MariaDB work, so teardown drops the tables even when a test fails halfway.
     */
    private boolean usedMariaDb;

    @AfterEach
    void cleanMariaDb() throws Exception {
        // The plug-in must release its database connection before the tables are dropped.
        shutdown(); // the plug-in's connection first
        if (usedMariaDb) dropTables();
    }

    @ParameterizedTest
    @ValueSource(strings = {"sqlite", "mariadb"})
    void linksSurviveARestartAndDeletingLeavesNoRow(String type) throws Exception {
        // SQLite is the default, so only other types need the config rewritten.
        if (!type.equals("sqlite")) switchTo(type);
        placeCore("Steve", 10, 10);
        UUID steve = player("Steve").getUniqueId();
        long claimId = claim("Steve").getID();

        restart();
        // The provider class after the restart shows which backend the saved config picked.
        assertEquals(type.equals("sqlite") ? SQLiteProvider.class : MySQLProvider.class, provider().getClass());
        // On enable, the stored link is preloaded into the cache.
        assertTrue(output().contains("Loaded 1 core link(s) into cache."), output());
        run("join Steve", "Steve npc 0");
        // This console line opens the core menu, which needs the cached entry.
        assertEquals("Claim Core", openMenu("Steve"));
        // The preloaded entry keeps its stored creation date (the menu's "Created:" line).
        assertEquals(provider().getCreationDate(claimId).join(),
                ClaimCoreManager.getInstance().getCachedClaimData(steve).getCreationDate());

        // These clicks delete the core, after which neither the claim, its link row nor its
        // creation-date row may remain.
        run("Steve click 16", "Steve click 11");
        assertNull(claim("Steve"));
        assertNull(provider().getCoreLink(steve).join());
        assertNull(provider().getCreationDate(claimId).join());
    }

    @Test
    void typeMysqlPicksTheSameProvider() throws Exception {
        // The type "mysql" must give the same provider class as "mariadb".
        switchTo("mysql");
        assertInstanceOf(MySQLProvider.class, provider());
        assertTrue(output().contains("Using MYSQL storage provider."), output());
    }

    @Test
    void getClaimDataLoadsAMissingEntryWithItsCreationDate() {
        placeCore("Steve", 10, 10);
        UUID steve = player("Steve").getUniqueId();
        ClaimCoreManager manager = ClaimCoreManager.getInstance();
        ClaimCoreData placed = manager.getCachedClaimData(steve);
        manager.evictFromCache(steve);

        // A cache miss returns null at once and loads the entry in the background. The loop polls
        // up to 40 x 50 ms = 2 s for it to arrive.
        assertNull(manager.getClaimData(steve));
        ClaimCoreData loaded = null;
        for (int i = 0; i < 40 && loaded == null; i++) {
            sleep(50);
            loaded = manager.getCachedClaimData(steve);
        }
        assertNotNull(loaded, "entry not loaded back from the database");
        assertTrue(loaded.getCreationDate() > 0);
        assertEquals(provider().getCreationDate(loaded.getClaimId()).join(), loaded.getCreationDate());
        // The reloaded entry must equal the one cached at placement, and the NPC-to-owner index
        // must be rebuilt too.
        assertEquals(placed, loaded);
        assertEquals(steve, manager.getOwnerByNpc(loaded.getNpcUUID()));
    }

    /** Both providers, built on their own (SQLite in a temp folder, MariaDB from the config). */
    @ParameterizedTest
    @ValueSource(strings = {"sqlite", "mariadb"})
    void providerRules(String type) throws Exception {
        AbstractSqlProvider db;
        if (type.equals("sqlite")) {
            // A separate SQLite store in a subfolder, apart from the plug-in's own.
            db = new SQLiteProvider(new File(folder, "rules"));
        } else {
            usedMariaDb = true;
            // Start from empty tables, then point the config at the test database and reload, so
            // the config manager hands `MySQLProvider` those settings.
            dropTables();
            edit("config.yml", "database: \"claimcore\"", "database: \"test\"");
            run("claimcore reload");
            db = new MySQLProvider(type, ClaimCore.getInstance().getConfigManager());
        }
        // `initialize` must run before any call. `shutdown` sits in `finally` so the connection
        // closes even when a check fails.
        db.initialize();
        try {
            checkRules(db);
        } finally {
            db.shutdown();
        }
    }

    private static void checkRules(AbstractSqlProvider db) {
        UUID steve = UUID.randomUUID();
        UUID alex = UUID.randomUUID();
        UUID npc = UUID.randomUUID();
        // 5,000,000,000 is larger than the int maximum 2,147,483,647, so it checks that claim ids
        // are stored as longs.
        long bigId = 5_000_000_000L; // beyond int

        // Saving again for the same player replaces the row.
        db.saveCoreLink(steve, UUID.randomUUID(), "world", 1, 2, 3, 7);
        // A second save for Steve overwrites the first. The count of 2 rows below (Steve and Alex)
        // proves it was not added as a new row.
        db.saveCoreLink(steve, npc, "world_nether", -4, 5, 6, bigId);
        db.saveCoreLink(alex, UUID.randomUUID(), "world", 100, 64, 100, 9);

        // A link row read through `fromMap` is expected to carry creation date 0.
        ClaimCoreData expected = new ClaimCoreData(npc, "world_nether", -4, 5, 6, bigId, 0L);
        Map<String, Object> link = db.getCoreLink(steve).join();
        assertEquals(expected, ClaimCoreData.fromMap(link));
        assertEquals(steve.toString(), link.get("player_uuid"));

        List<Map<String, Object>> all = db.getAllCoreLinks().join();
        assertEquals(2, all.size());
        assertTrue(all.contains(link));
        // Every row returned must parse into `ClaimCoreData`.
        assertTrue(all.stream().allMatch(row -> ClaimCoreData.fromMap(row) != null), all::toString);

        // Creation dates by claim id, also an upsert.
        long now = System.currentTimeMillis();
        db.saveCreationDate(bigId, now - 1000);
        // The later save must win, so reading gives `now`, not `now - 1000`.
        db.saveCreationDate(bigId, now);
        assertEquals(now, db.getCreationDate(bigId).join());
        // An id never saved gives null, not 0.
        assertNull(db.getCreationDate(bigId + 1).join());

        db.removeCoreLink(steve);
        db.removeClaimData(bigId);
        assertNull(db.getCoreLink(steve).join());
        assertNull(db.getCreationDate(bigId).join());
        // After the removals only Alex's link is left.
        assertEquals(Set.of(alex.toString()),
                Set.of(db.getAllCoreLinks().join().stream().map(r -> r.get("player_uuid")).toArray()));
    }

    /** Points the plug-in at the database test with the given type, and restarts it. */
    private void switchTo(String type) throws Exception {
        // Set first, so teardown cleans up even if the switch fails.
        usedMariaDb = true;
        // The plug-in is stopped before the config is edited, so the next start reads the new
        // file.
        shutdown();
        dropTables();
        // `edit` throws when the text is missing, so the default config must contain these exact
        // lines.
        edit("config.yml", "type: \"sqlite\"", "type: \"" + type + "\"");
        edit("config.yml", "database: \"claimcore\"", "database: \"test\"");
        start(true);
    }

    private static StorageProvider provider() {
        return DatabaseManager.getInstance().getProvider();
    }

    private static void dropTables() throws Exception {
        Properties login = new Properties();
        login.setProperty("user", "root");
        login.setProperty("password", "");
        try (Connection c = new com.mysql.cj.jdbc.Driver().connect("jdbc:mysql://127.0.0.1:3306/test", login);
             Statement s = c.createStatement()) {
            // Both tables go in one statement. IF EXISTS keeps it from failing on a database where
            // they were never made.
            s.executeUpdate("DROP TABLE IF EXISTS claimcore_core_links, claimcore_claim_data");
        }
    }
}
