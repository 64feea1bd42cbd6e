package com.norsarel.claimcore.storage;

import com.norsarel.claimcore.config.ConfigManager;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Properties;
import java.util.stream.Collectors;

import com.mysql.cj.jdbc.Driver;

/**
 * MySQL or MariaDB storage, chosen with the database type setting. Both are reached through
 * MySQL Connector/J, which speaks to MariaDB too. The statements and tables are those of
 * {@link AbstractSqlProvider}.
 */
public class MySQLProvider extends AbstractSqlProvider {

    private final String url;
    private final Properties credentials = new Properties();

    /**
     * The connection settings are read once, here; a config reload does not move the storage to
     * another server.
     *
     * @param type   "mysql" or "mariadb" (as normalised by DatabaseManager); only used in log
     *               lines, since both connect the same way
     * @param config the configuration holding host, port, database name and credentials
     */
    public MySQLProvider(String type, ConfigManager config) {
        super(type.toUpperCase(Locale.ROOT));
        this.url = "jdbc:mysql://" + config.getDatabaseHost() + ":" + config.getDatabasePort()
                + "/" + config.getDatabaseName();
        credentials.setProperty("user", config.getDatabaseUsername());
        // An empty password may come back from the config as null, which Properties refuses.
        credentials.setProperty("password", Objects.requireNonNullElse(config.getDatabasePassword(), ""));
    }

    @Override
    protected Connection openConnection() throws SQLException {
        // The driver is called directly rather than through DriverManager, whose automatic
        // driver registration looks at the server's class path and not at the plug-in's.
        return new Driver().connect(url, credentials);
    }

    @Override
    protected String upsertClause(String keyColumn, List<String> columns) {
        // The conflict is found on the primary key, so keyColumn is not named. VALUES(column) is
        // the value that failed to insert; MariaDB knows no other way to say it, and MySQL still
        // accepts it.
        return " ON DUPLICATE KEY UPDATE "
                + columns.stream().map(c -> c + " = VALUES(" + c + ")").collect(Collectors.joining(", "));
    }
}
