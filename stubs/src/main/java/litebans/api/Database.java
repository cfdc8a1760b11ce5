// Stand-in for the LiteBans plugin API (litebans.api.Database): hands out JDBC statements on the
// LiteBans tables (litebans_bans, litebans_mutes, litebans_warnings, litebans_kicks) in MariaDB.
package litebans.api;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

public final class Database {

    private static final String PREFIX = "litebans_";
    private static final String[] TABLES = {"bans", "mutes", "warnings", "kicks"};
    private static Database instance;

    private final Connection connection;

    private Database(Connection connection) {
        this.connection = connection;
    }

    /**
     * Connects to the database at jdbcUrl (user and password in the URL) and creates the LiteBans
     * tables there if they are missing. Until this is called, get() fails as it does without LiteBans.
     */
    public static synchronized void setup(String jdbcUrl) throws SQLException {
        Connection connection = DriverManager.getConnection(jdbcUrl);
        try (Statement st = connection.createStatement()) {
            for (String table : TABLES) {
                st.executeUpdate("CREATE TABLE IF NOT EXISTS " + PREFIX + table + " ("
                        + "id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,"
                        + "uuid VARCHAR(36),"
                        + "reason VARCHAR(2048),"
                        + "banned_by_uuid VARCHAR(36) NOT NULL,"
                        + "banned_by_name VARCHAR(128),"
                        + "removed_by_uuid VARCHAR(36),"
                        + "removed_by_name VARCHAR(128),"
                        + "removed_by_date TIMESTAMP NULL DEFAULT NULL,"
                        + "time BIGINT NOT NULL,"
                        + "until BIGINT NOT NULL,"
                        + "server_scope VARCHAR(32),"
                        + "server_origin VARCHAR(32),"
                        + "silent BOOLEAN NOT NULL,"
                        + "ipban BOOLEAN NOT NULL,"
                        + "ipban_wildcard BOOLEAN NOT NULL,"
                        + "active BOOLEAN NOT NULL"
                        + (table.equals("warnings") ? ", warned BOOLEAN NOT NULL DEFAULT FALSE" : "")
                        + ")");
            }
        }
        if (instance != null) {
            instance.connection.close();
        }
        instance = new Database(connection);
    }

    public static synchronized Database get() {
        if (instance == null) {
            throw new IllegalStateException("LiteBans database not set up");
        }
        return instance;
    }

    /**
     * Prepares sql after replacing each {table} placeholder with the prefixed table name.
     */
    public PreparedStatement prepareStatement(String sql) throws SQLException {
        for (String table : TABLES) {
            sql = sql.replace("{" + table + "}", PREFIX + table);
        }
        return connection.prepareStatement(sql);
    }
}
