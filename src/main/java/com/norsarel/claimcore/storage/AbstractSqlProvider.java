package com.norsarel.claimcore.storage;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * JDBC storage shared by {@link SQLiteProvider} and {@link MySQLProvider}.
 * <p>
 * Holds the table layout, every statement and the row mapping. A subclass supplies only the
 * connection and the tail of an upsert, the one piece of SQL the two databases write
 * differently.
 * </p>
 * <p>
 * Tables:
 * <ul>
 *     <li>{@code claimcore_core_links}: one row per player ({@code player_uuid} is the key) with
 *     the NPC, the core's world and block, and the GriefPrevention claim id</li>
 *     <li>{@code claimcore_claim_data}: one row per claim id with its creation date in
 *     milliseconds</li>
 * </ul>
 * </p>
 * <p>
 * Every statement runs on one thread owned by the provider, over one connection, in the order
 * the calls were made. A read issued after a write therefore sees that write, even when the
 * caller never waited for the write's future.
 * </p>
 */
abstract class AbstractSqlProvider implements StorageProvider {

    private static final Logger LOGGER = Logger.getLogger("ClaimCore");

    // The column types are understood by both databases (SQLite maps them onto its own
    // affinities), so the tables are created by the same statements.
    private static final String CREATE_CORE_LINKS = "CREATE TABLE IF NOT EXISTS claimcore_core_links ("
            + "player_uuid VARCHAR(36) NOT NULL PRIMARY KEY, "
            + "npc_uuid VARCHAR(36) NOT NULL, "
            + "world VARCHAR(255) NOT NULL, "
            + "x INT NOT NULL, "
            + "y INT NOT NULL, "
            + "z INT NOT NULL, "
            + "claim_id BIGINT NOT NULL)";
    private static final String CREATE_CLAIM_DATA = "CREATE TABLE IF NOT EXISTS claimcore_claim_data ("
            + "claim_id BIGINT NOT NULL PRIMARY KEY, "
            + "creation_date BIGINT NOT NULL)";

    private static final String SELECT_LINKS =
            "SELECT player_uuid, npc_uuid, world, x, y, z, claim_id FROM claimcore_core_links";

    /** Name used in log lines and for the database thread, e.g. "SQLite" or "MARIADB". */
    private final String name;
    private final ExecutorService executor;
    /** Opened by initialize; after that only touched on the executor's thread and by shutdown. */
    private Connection connection;

    protected AbstractSqlProvider(String name) {
        this.name = name;
        this.executor = Executors.newSingleThreadExecutor(task -> {
            Thread thread = new Thread(task, "ClaimCore-" + name + "-storage");
            // A daemon thread cannot keep the server process alive if shutdown is never called.
            thread.setDaemon(true);
            return thread;
        });
    }

    // ------------------------------------------------------------------
    // What the subclasses supply
    // ------------------------------------------------------------------

    /**
     * Open a new connection to the database.
     *
     * @return an open connection
     * @throws SQLException if the database cannot be reached
     */
    protected abstract Connection openConnection() throws SQLException;

    /**
     * The part of an upsert that follows {@code INSERT INTO table (...) VALUES (...)}: when a row
     * with the same key already exists, it overwrites the given columns with the new values.
     *
     * @param keyColumn the primary key column the conflict is detected on
     * @param columns   the columns to overwrite
     * @return the SQL clause, starting with a space
     */
    protected abstract String upsertClause(String keyColumn, List<String> columns);

    // ------------------------------------------------------------------
    // Lifecycle
    // ------------------------------------------------------------------

    @Override
    public void initialize() throws Exception {
        // Runs on the caller's thread so that a database that cannot be reached fails
        // DatabaseManager.initialize directly. The executor's first task starts after this
        // returns, so it sees the connection set here.
        connection = openConnection();
        try (Statement statement = connection.createStatement()) {
            statement.executeUpdate(CREATE_CORE_LINKS);
            statement.executeUpdate(CREATE_CLAIM_DATA);
        }
    }

    @Override
    public void shutdown() {
        // Writes queued just before the plug-in disables still reach the database; only then
        // is the connection closed.
        executor.shutdown();
        try {
            if (!executor.awaitTermination(10, TimeUnit.SECONDS)) {
                LOGGER.warning(name + " storage: pending operations did not finish within 10 seconds.");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // The connection is null when initialize failed before opening it.
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException e) {
                LOGGER.log(Level.WARNING, name + " storage: could not close the connection", e);
            }
            connection = null;
        }
    }

    // ------------------------------------------------------------------
    // Core links (keyed by the owning player's UUID)
    // ------------------------------------------------------------------

    /**
     * Store or replace the core link of a player.
     * <p>
     * A player holds one link, so saving again, as a resize does with the new claim id,
     * overwrites the row.
     * </p>
     */
    @Override
    public CompletableFuture<Void> saveCoreLink(UUID playerUUID, UUID npcUUID, String worldName,
                                                 int x, int y, int z, long claimId) {
        String sql = "INSERT INTO claimcore_core_links (player_uuid, npc_uuid, world, x, y, z, claim_id) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?)"
                + upsertClause("player_uuid", List.of("npc_uuid", "world", "x", "y", "z", "claim_id"));
        return submit("save the core link of " + playerUUID, c -> {
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                ps.setString(1, playerUUID.toString());
                ps.setString(2, npcUUID.toString());
                ps.setString(3, worldName);
                ps.setInt(4, x);
                ps.setInt(5, y);
                ps.setInt(6, z);
                ps.setLong(7, claimId);
                ps.executeUpdate();
            }
            return null;
        });
    }

    /**
     * Remove the core link of a player; nothing happens when there is none.
     */
    @Override
    public CompletableFuture<Void> removeCoreLink(UUID playerUUID) {
        return submit("remove the core link of " + playerUUID, c -> {
            try (PreparedStatement ps = c.prepareStatement(
                    "DELETE FROM claimcore_core_links WHERE player_uuid = ?")) {
                ps.setString(1, playerUUID.toString());
                ps.executeUpdate();
            }
            return null;
        });
    }

    /**
     * Load the core link of a player.
     *
     * @return future resolving to the row as read by {@code ClaimCoreData.fromMap}, or to
     *         {@code null} when the player has no link
     */
    @Override
    public CompletableFuture<Map<String, Object>> getCoreLink(UUID playerUUID) {
        return submit("load the core link of " + playerUUID, c -> {
            try (PreparedStatement ps = c.prepareStatement(SELECT_LINKS + " WHERE player_uuid = ?")) {
                ps.setString(1, playerUUID.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next() ? readLink(rs) : null;
                }
            }
        });
    }

    /**
     * Load every core link, for the cache preload at start-up. Not part of
     * {@link StorageProvider}; {@link DatabaseManager#getAllCoreLinks()} calls it on the concrete
     * provider.
     *
     * @return future resolving to one map per link, in no particular order
     */
    public CompletableFuture<List<Map<String, Object>>> getAllCoreLinks() {
        return submit("load all core links", c -> {
            List<Map<String, Object>> links = new ArrayList<>();
            try (PreparedStatement ps = c.prepareStatement(SELECT_LINKS);
                 ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    links.add(readLink(rs));
                }
            }
            return links;
        });
    }

    /**
     * One row as a map with the keys ClaimCoreData.fromMap and ClaimCoreManager.initialize read.
     * Numbers are read with fixed types, so both databases give Integer coordinates and a Long
     * claim id.
     */
    private static Map<String, Object> readLink(ResultSet rs) throws SQLException {
        Map<String, Object> link = new HashMap<>();
        link.put("player_uuid", rs.getString("player_uuid"));
        link.put("npc_uuid", rs.getString("npc_uuid"));
        link.put("world", rs.getString("world"));
        link.put("x", rs.getInt("x"));
        link.put("y", rs.getInt("y"));
        link.put("z", rs.getInt("z"));
        link.put("claim_id", rs.getLong("claim_id"));
        return link;
    }

    // ------------------------------------------------------------------
    // Claim data (keyed by the GriefPrevention claim id)
    // ------------------------------------------------------------------

    /**
     * Store or replace the creation date of a claim.
     */
    @Override
    public CompletableFuture<Void> saveCreationDate(long claimId, long creationTimestamp) {
        String sql = "INSERT INTO claimcore_claim_data (claim_id, creation_date) VALUES (?, ?)"
                + upsertClause("claim_id", List.of("creation_date"));
        return submit("save the creation date of claim " + claimId, c -> {
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                ps.setLong(1, claimId);
                ps.setLong(2, creationTimestamp);
                ps.executeUpdate();
            }
            return null;
        });
    }

    /**
     * Load the creation date of a claim.
     *
     * @return future resolving to the date in milliseconds, or to {@code null} when none is
     *         stored
     */
    @Override
    public CompletableFuture<Long> getCreationDate(long claimId) {
        return submit("load the creation date of claim " + claimId, c -> {
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT creation_date FROM claimcore_claim_data WHERE claim_id = ?")) {
                ps.setLong(1, claimId);
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next() ? rs.getLong(1) : null;
                }
            }
        });
    }

    /**
     * Remove the stored data of a claim; nothing happens when there is none.
     */
    @Override
    public CompletableFuture<Void> removeClaimData(long claimId) {
        return submit("remove the data of claim " + claimId, c -> {
            try (PreparedStatement ps = c.prepareStatement(
                    "DELETE FROM claimcore_claim_data WHERE claim_id = ?")) {
                ps.setLong(1, claimId);
                ps.executeUpdate();
            }
            return null;
        });
    }

    // ------------------------------------------------------------------
    // Running statements
    // ------------------------------------------------------------------

    /** Work done with the connection on the database thread. */
    @FunctionalInterface
    private interface SqlWork<T> {
        T run(Connection connection) throws SQLException;
    }

    /**
     * Queue work on the database thread. A failure is logged here, because most callers never
     * look at the futures of their writes, and then completes the future exceptionally.
     */
    private <T> CompletableFuture<T> submit(String action, SqlWork<T> work) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return work.run(connection);
            } catch (SQLException e) {
                LOGGER.log(Level.WARNING, name + " storage: could not " + action, e);
                throw new CompletionException(e);
            }
        }, executor);
    }
}
