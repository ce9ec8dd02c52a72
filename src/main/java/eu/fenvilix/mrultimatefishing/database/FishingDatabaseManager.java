/*
 * Connects the plugin to a MySQL or SQLite database through MrLibDatabaseManager when the
 * configured storage type asks for one, and creates its four tables. The storage type is read once
 * in the constructor. Only "mysql" or "sqlite" leads to a connection attempt, and tables are
 * created only when that attempt returns a database. Any other type, or a failed registration,
 * leaves the database field null, so isUsingDatabase reports false. close undoes the registration
 * that was made under the plugin's name.
 */
package eu.fenvilix.mrultimatefishing.database;

import eu.fenvilix.mrlibcore.database.MrLibDatabase;
import eu.fenvilix.mrlibcore.database.MrLibDatabaseManager;
import eu.fenvilix.mrlibcore.utils.MrLibConsoleSayer;
import eu.fenvilix.mrultimatefishing.MrUltimateFishing;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * Manages database storage for MrUltimateFishing through MrLibDatabaseManager
 */
public class FishingDatabaseManager {

    private final MrUltimateFishing plugin;
    private final String storageType;
    private final MrLibDatabase database;

    public FishingDatabaseManager(MrUltimateFishing plugin) {
        this.plugin = plugin;
        // Lowercasing lets values such as "MySQL" or "SQLITE" match the lowercase checks below,
        // and a missing key gives "yml".
        this.storageType = plugin.getConfig().getString("MrUltimateFishing.Database.Type", "yml").toLowerCase();
        
        // Initialize database only if not YAML
        if ("mysql".equals(storageType) || "sqlite".equals(storageType)) {
            // The field is final, so each branch must assign it exactly once. A null result from a
            // failed connection skips table creation.
            this.database = initializeDatabase();
            if (database != null) {
                createTables();
            }
        } else {
            this.database = null;
        }
    }

    /**
     * Initializes the database connection using MrLibDatabaseManager
     */
    private MrLibDatabase initializeDatabase() {
        FileConfiguration config = plugin.getConfig();

        // Connection settings come from the "Database.MySQL" and "Database.SQLite" sections, not
        // the "MrUltimateFishing.Database" path used for the type. Absent keys fall back to
        // defaults; for example, a missing port gives 3306.
        if ("mysql".equals(storageType)) {
            String host = config.getString("Database.MySQL.Host", "localhost");
            int port = config.getInt("Database.MySQL.Port", 3306);
            String dbName = config.getString("Database.MySQL.Database", "ultimatefishing");
            String username = config.getString("Database.MySQL.Username", "root");
            String password = config.getString("Database.MySQL.Password", "");

            // The registration key is plugin.getName(), the same key close() passes to unregister.
            MrLibDatabase db = MrLibDatabaseManager.registerMySQL(
                plugin.getName(),
                host, port, dbName, username, password
            );
            
            if (db != null) {
                MrLibConsoleSayer.MrSay_Success("MrUltimateFishing connected to MySQL database!");
                return db;
            } else {
                MrLibConsoleSayer.MrSay_Error("Failed to connect to MySQL! Using YAML instead.");
                return null;
            }
        } else if ("sqlite".equals(storageType)) {
            String fileName = config.getString("Database.SQLite.FileName", "ultimatefishing.db");

            MrLibDatabase db = MrLibDatabaseManager.registerSQLite(plugin, fileName);
            
            if (db != null) {
                MrLibConsoleSayer.MrSay_Success("MrUltimateFishing connected to SQLite database!");
                return db;
            } else {
                MrLibConsoleSayer.MrSay_Error("Failed to connect to SQLite! Using YAML instead.");
                return null;
            }
        }

        // The constructor calls this only for "mysql" or "sqlite", so this return covers any other
        // storage type.
        return null;
    }

    /**
     * Creates database tables if they don't exist
     */
    private void createTables() {
        if (database == null) return;

        // Player data table
        database.createTable("player_data",
                "uuid VARCHAR(36) PRIMARY KEY, " +
                "level INTEGER DEFAULT 1, " +
                "exp DOUBLE DEFAULT 0.0, " +
                "fish_scale INTEGER DEFAULT 0, " +
                "total_fish_caught INTEGER DEFAULT 0");

        // First catches tracking table
        database.createTable("first_catches",
                "uuid VARCHAR(36) NOT NULL, " +
                "fish_name VARCHAR(100) NOT NULL, " +
                "caught_at BIGINT NOT NULL, " +
                "PRIMARY KEY (uuid, fish_name)");

        // Fish statistics table
        database.createTable("fish_stats",
                "fish_name VARCHAR(100) PRIMARY KEY, " +
                "total_caught INTEGER DEFAULT 0");
        
        // Tournament data table
        database.createTable("tournament_data",
                "uuid VARCHAR(36) NOT NULL, " +
                "tournament_id VARCHAR(100) NOT NULL, " +
                "score DOUBLE DEFAULT 0.0, " +
                "PRIMARY KEY (uuid, tournament_id)");

        // This message prints once all four createTable calls have returned, whatever each one
        // did.
        MrLibConsoleSayer.MrSay_Success("MrUltimateFishing database tables created/verified!");
    }

    /**
     * Checks if database is being used
     */
    public boolean isUsingDatabase() {
        // A non-null database alone is not enough; the connection must also still report itself
        // live.
        return database != null && database.isConnected();
    }

    /**
     * Closes database connection
     */
    public void close() {
        // Nothing happens in YAML mode. Otherwise the registration is removed by plugin name
        // rather than through the database object.
        if (database != null) {
            MrLibDatabaseManager.unregister(plugin.getName());
        }
    }
}
