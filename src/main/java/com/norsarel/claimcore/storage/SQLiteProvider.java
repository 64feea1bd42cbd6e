package com.norsarel.claimcore.storage;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import org.sqlite.JDBC;

/**
 * SQLite storage, the default: a single file, {@code claimcore.db}, in the plug-in's data
 * folder. The statements and tables are those of {@link AbstractSqlProvider}.
 */
public class SQLiteProvider extends AbstractSqlProvider {

    private final File databaseFile;

    /**
     * @param dataFolder the plug-in's data folder; created on initialize if missing
     */
    public SQLiteProvider(File dataFolder) {
        super("SQLite");
        this.databaseFile = new File(dataFolder, "claimcore.db");
    }

    @Override
    protected Connection openConnection() throws SQLException {
        // SQLite creates the file but not the folders above it.
        File folder = databaseFile.getParentFile();
        if (folder != null && !folder.isDirectory() && !folder.mkdirs()) {
            throw new SQLException("Could not create the data folder " + folder);
        }
        // The driver is called directly rather than through DriverManager, whose automatic
        // driver registration looks at the server's class path and not at the plug-in's.
        return new JDBC().connect("jdbc:sqlite:" + databaseFile.getAbsolutePath(), new Properties());
    }

    @Override
    protected String upsertClause(String keyColumn, List<String> columns) {
        // "excluded" is the row that failed to insert.
        return " ON CONFLICT(" + keyColumn + ") DO UPDATE SET "
                + columns.stream().map(c -> c + " = excluded." + c).collect(Collectors.joining(", "));
    }
}
