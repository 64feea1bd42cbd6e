package com.norsarel.claimcore.storage;

import com.norsarel.claimcore.ClaimCore;
import com.norsarel.claimcore.config.ConfigManager;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Singleton manager for the ClaimCore persistence layer.
 * <p>
 * Reads the database type from {@link ConfigManager}, creates the corresponding
 * {@link StorageProvider} implementation, and exposes a unified API for the rest
 * of the plugin.
 * </p>
 */
public class DatabaseManager {

    private static final Logger LOGGER = Logger.getLogger("ClaimCore");

    private static DatabaseManager instance;

    private StorageProvider provider;
    private volatile boolean initialized = false;

    private DatabaseManager() {
        // singleton
    }

    // ------------------------------------------------------------------
    // Singleton access
    // ------------------------------------------------------------------

    public static DatabaseManager getInstance() {
        if (instance == null) {
            synchronized (DatabaseManager.class) {
                if (instance == null) {
                    // Created lazily on first access and reused after that.
                    instance = new DatabaseManager();
                }
            }
        }
        return instance;
    }

    // ------------------------------------------------------------------
    // Lifecycle
    // ------------------------------------------------------------------

    /**
     * Initialise the storage provider based on the configured database type.
     *
     * @param plugin the ClaimCore plugin instance (used for data folder)
     * @throws Exception if the provider cannot be created or initialised
     * @throws IllegalArgumentException if the configured database type is unknown
     */
    public void initialize(ClaimCore plugin) throws Exception {
        ConfigManager config = ConfigManager.getInstance();
        // Lower-casing and trimming lets " MySQL" and "mysql" pick the same provider. The
        // normalised string is what MySQLProvider receives, so it only ever sees "mysql" or
        // "mariadb".
        String type = config.getDatabaseType().toLowerCase().trim();

        switch (type) {
            case "sqlite" -> {
                provider = new SQLiteProvider(plugin.getDataFolder());
                LOGGER.info("Using SQLite storage provider.");
            }
            case "mysql", "mariadb" -> {
                provider = new MySQLProvider(type, config);
                LOGGER.info("Using " + type.toUpperCase() + " storage provider.");
            }
            default -> {
                throw new IllegalArgumentException(
                        "Unknown database type: '" + type + "'. Supported types: sqlite, mysql, mariadb.");
            }
        }

        // The provider is assigned before its own initialize runs. If that call throws,
        // initialized stays false, so getProvider keeps throwing, but shutdown will still reach
        // this provider.
        provider.initialize();
        // Set only after provider.initialize() has returned without throwing.
        initialized = true;
        LOGGER.info("Database manager initialized successfully.");
    }

    /**
     * Shut down the storage provider, closing all connections and releasing resources.
     */
    public void shutdown() {
        if (provider != null) {
            try {
                provider.shutdown();
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Error during database shutdown", e);
            }
            // Cleared even when provider.shutdown threw, so later calls see the manager as
            // uninitialised.
            provider = null;
        }
        // Reset unconditionally, so calling shutdown without a prior initialize only logs.
        initialized = false;
        LOGGER.info("Database manager shut down.");
    }

    // ------------------------------------------------------------------
    // Provider access
    // ------------------------------------------------------------------

    /**
     * Get the underlying storage provider.
     *
     * @return the active {@link StorageProvider}
     * @throws IllegalStateException if {@link #initialize(ClaimCore)} has not been called
     */
    public StorageProvider getProvider() {
        // Both checks are needed because provider can be non-null while initialized is false after
        // a failed initialize.
        if (!initialized || provider == null) {
            throw new IllegalStateException(
                    "DatabaseManager has not been initialized. Call initialize() first.");
        }
        return provider;
    }

    /**
     * Check whether the database manager has been initialized.
     *
     * @return {@code true} if {@link #initialize(ClaimCore)} completed successfully
     */
    public boolean isInitialized() {
        return initialized && provider != null;
    }

    // ------------------------------------------------------------------
    // Bulk load (delegates to provider-specific methods)
    // ------------------------------------------------------------------

    /**
     * Load ALL core links from the database for bulk cache population.
     * Delegates to the provider-specific {@code getAllCoreLinks()} method
     * based on the runtime type of the active provider.
     *
     * @return a future that resolves to a list of core link maps
     */
    public CompletableFuture<List<Map<String, Object>>> getAllCoreLinks() {
        // Before initialize, after shutdown, or after a failed initialize, this completes with an
        // empty list instead of throwing like getProvider does.
        if (!initialized || provider == null) {
            return CompletableFuture.completedFuture(Collections.emptyList());
        }

        // getAllCoreLinks is not part of StorageProvider, so the call is dispatched on the
        // concrete provider type.
        if (provider instanceof SQLiteProvider sqlite) {
            return sqlite.getAllCoreLinks();
        } else if (provider instanceof MySQLProvider mysql) {
            return mysql.getAllCoreLinks();
        }

        // Any other provider type is never bulk-loaded, and callers get an empty list.
        LOGGER.warning("Unknown provider type for bulk load, returning empty list.");
        return CompletableFuture.completedFuture(Collections.emptyList());
    }
}
