/*
 * Stores named locations in one SQL table, in MySQL or SQLite as chosen at construction. The
 * constructor reads the config, builds the JDBC URL, loads a driver and creates the table.
 * loadAll, save and delete each open a fresh connection and close it with try-with-resources, and
 * they are synchronized on the instance, so calls run one at a time. Rows are keyed by name, and
 * save inserts or replaces the row for its key.
 */
package com.example.advancedspawn.storage;

import com.example.advancedspawn.AdvancedSpawn;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

public class SqlStorage implements SpawnStorage {

    private final boolean mysql;
    private final String url;
    private final String user;
    private final String password;
    private final String table;

    public SqlStorage(AdvancedSpawn plugin, boolean mysql) throws Exception {
        this.mysql = mysql;
        if (mysql) {
            String host = plugin.getConfig().getString("storage.mysql.host", "localhost");
            int port = plugin.getConfig().getInt("storage.mysql.port", 3306);
            String db = plugin.getConfig().getString("storage.mysql.database", "minecraft");
            boolean ssl = plugin.getConfig().getBoolean("storage.mysql.use-ssl", false);
            this.user = plugin.getConfig().getString("storage.mysql.username", "root");
            this.password = plugin.getConfig().getString("storage.mysql.password", "");
            // The prefix is concatenated into SQL text, so anything but letters, digits and
            // underscores is stripped; "my-prefix_" becomes "myprefix_", and null becomes "".
            String prefix = safeName(plugin.getConfig()
                    .getString("storage.mysql.table-prefix", "advancedspawn_"));
            this.table = prefix + "spawns";
            this.url = "jdbc:mysql://" + host + ":" + port + "/" + db
                    + "?useSSL=" + ssl + "&autoReconnect=true&characterEncoding=UTF-8";
            // Tries the newer driver class first and falls back to the older name.
            loadDriver("com.mysql.cj.jdbc.Driver", "com.mysql.jdbc.Driver");
        } else {
            File folder = plugin.getDataFolder();
            if (!folder.exists()) {
                folder.mkdirs();
            }
            String fileName = plugin.getConfig().getString("storage.sqlite.file", "spawns.db");
            this.user = null;
            this.password = null;
            this.table = "spawns";
            // The SQLite file lives in the plugin's data folder, which is created above if
            // missing, and is addressed by absolute path.
            this.url = "jdbc:sqlite:" + new File(folder, fileName).getAbsolutePath();
            loadDriver("org.sqlite.JDBC");
        }
        // Runs last because open() depends on url, user and password being set.
        createTable();
    }

    private static String safeName(String value) {
        return value == null ? "" : value.replaceAll("[^A-Za-z0-9_]", "");
    }

    /**
     * The first class that loads wins; if every candidate fails, the last ClassNotFoundException
     * is thrown to the constructor.
     */
    private static void loadDriver(String... candidates) throws ClassNotFoundException {
        ClassNotFoundException last = null;
        for (String candidate : candidates) {
            try {
                Class.forName(candidate);
                return;
            } catch (ClassNotFoundException e) {
                last = e;
            }
        }
        throw last;
    }

    /**
     * MySQL connects with the configured credentials; SQLite takes only the file URL.
     */
    private Connection open() throws SQLException {
        return mysql ? DriverManager.getConnection(url, user, password)
                : DriverManager.getConnection(url);
    }

    private void createTable() throws SQLException {
        try (Connection connection = open();
             Statement statement = connection.createStatement()) {
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS " + table
                    + " (name VARCHAR(128) NOT NULL PRIMARY KEY,"
                    + "world VARCHAR(128) NOT NULL,"
                    + "x DOUBLE NOT NULL, y DOUBLE NOT NULL, z DOUBLE NOT NULL,"
                    + "yaw FLOAT NOT NULL, pitch FLOAT NOT NULL)");
            // On MySQL, an existing table's name column is redefined as VARCHAR(128) NOT NULL; any
            // error is swallowed so construction continues.
            if (mysql) {
                try {
                    statement.executeUpdate("ALTER TABLE " + table
                            + " MODIFY name VARCHAR(128) NOT NULL");
                } catch (SQLException ignored) {
                }
            }
        }
    }

    @Override
    public synchronized Map<String, StoredLocation> loadAll() throws Exception {
        Map<String, StoredLocation> out = new HashMap<String, StoredLocation>();
        try (Connection connection = open();
             PreparedStatement statement = connection.prepareStatement(
                     "SELECT name, world, x, y, z, yaw, pitch FROM " + table);
             ResultSet rs = statement.executeQuery()) {
            // Columns are read by position in SELECT order; name is the primary key, so no key
            // repeats in the map.
            while (rs.next()) {
                out.put(rs.getString(1), new StoredLocation(rs.getString(2),
                        rs.getDouble(3), rs.getDouble(4), rs.getDouble(5),
                        rs.getFloat(6), rs.getFloat(7)));
            }
        }
        return out;
    }

    @Override
    public synchronized void save(String key, StoredLocation location) throws Exception {
        // REPLACE INTO removes any row with the same name key and inserts the new one, acting as
        // an upsert in both MySQL and SQLite.
        try (Connection connection = open();
             PreparedStatement statement = connection.prepareStatement(
                     "REPLACE INTO " + table
                             + " (name, world, x, y, z, yaw, pitch) VALUES (?,?,?,?,?,?,?)")) {
            statement.setString(1, key);
            statement.setString(2, location.world);
            statement.setDouble(3, location.x);
            statement.setDouble(4, location.y);
            statement.setDouble(5, location.z);
            statement.setFloat(6, location.yaw);
            statement.setFloat(7, location.pitch);
            statement.executeUpdate();
        }
    }

    @Override
    public synchronized void delete(String key) throws Exception {
        try (Connection connection = open();
             PreparedStatement statement = connection.prepareStatement(
                     "DELETE FROM " + table + " WHERE name = ?")) {
            statement.setString(1, key);
            statement.executeUpdate();
        }
    }

    @Override
    public boolean supportsAsync() {
        return true;
    }

    /**
     * Nothing is held open between calls, since each operation opens and closes its own
     * connection.
     */
    @Override
    public void close() {
    }
}
