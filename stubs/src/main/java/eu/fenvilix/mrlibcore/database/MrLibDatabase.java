// Working replacement for the maker's MrLibCore class MrLibDatabase, written from the plug-in's calls:
// one JDBC connection (SQLite or MariaDB/MySQL through the real drivers). Bodies are our own.
package eu.fenvilix.mrlibcore.database;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.bukkit.Bukkit;

public class MrLibDatabase {

    private final String name;
    private final Connection connection;

    MrLibDatabase(String name, Connection connection) {
        this.name = name;
        this.connection = connection;
    }

    public boolean isConnected() {
        try {
            return connection != null && !connection.isClosed();
        } catch (SQLException e) {
            return false;
        }
    }

    /**
     * CREATE TABLE IF NOT EXISTS name (columns). Table name and column definitions are the caller's own
     * constants (DDL takes no parameters); false when the statement fails.
     */
    public boolean createTable(String table, String columns) {
        try (Statement st = connection.createStatement()) {
            st.executeUpdate("CREATE TABLE IF NOT EXISTS " + table + " (" + columns + ")");
            return true;
        } catch (SQLException e) {
            Bukkit.getConsoleSender().sendMessage("[MrLibCore] Could not create table " + table + " for " + name + ": " + e.getMessage());
            return false;
        }
    }

    public void close() {
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (SQLException ignored) {
            // closing anyway
        }
    }
}
