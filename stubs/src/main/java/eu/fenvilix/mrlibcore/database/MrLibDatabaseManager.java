// Working replacement for the maker's MrLibCore class MrLibDatabaseManager, written from the plug-in's calls:
// opens and keeps one database per plug-in name through the real JDBC drivers. Bodies are our own.
package eu.fenvilix.mrlibcore.database;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import eu.fenvilix.mrlibcore.utils.MrLibConsoleSayer;

import org.bukkit.plugin.java.JavaPlugin;

public final class MrLibDatabaseManager {

    private static final Map<String, MrLibDatabase> DATABASES = new ConcurrentHashMap<>();

    private MrLibDatabaseManager() {
    }

    /** Opens jdbc:sqlite:<plugin data folder>/<fileName>, registered under the plug-in's name; null on failure. */
    public static MrLibDatabase registerSQLite(JavaPlugin plugin, String fileName) {
        File folder = plugin.getDataFolder();
        folder.mkdirs();
        String url = "jdbc:sqlite:" + new File(folder, fileName).getAbsolutePath();
        return open(plugin.getName(), url, null, null);
    }

    /** Opens jdbc:mariadb://host:port/database with the given user; null on failure. */
    public static MrLibDatabase registerMySQL(String name, String host, int port, String database, String username, String password) {
        String url = "jdbc:mariadb://" + host + ":" + port + "/" + database + "?connectTimeout=5000";
        return open(name, url, username, password);
    }

    /** Closes and forgets the database registered under that name. */
    public static void unregister(String name) {
        MrLibDatabase db = DATABASES.remove(name);
        if (db != null) {
            db.close();
        }
    }

    /** Closes every database; the stand-in plug-in MrLibCore calls this when it is disabled. */
    public static void closeAll() {
        for (String name : DATABASES.keySet()) {
            unregister(name);
        }
    }

    private static MrLibDatabase open(String name, String url, String user, String password) {
        unregister(name);
        try {
            Connection connection = user == null ? DriverManager.getConnection(url) : DriverManager.getConnection(url, user, password);
            MrLibDatabase db = new MrLibDatabase(name, connection);
            DATABASES.put(name, db);
            return db;
        } catch (SQLException e) {
            MrLibConsoleSayer.MrSay_Error("Database connection for " + name + " failed: " + e.getMessage());
            return null;
        }
    }
}
