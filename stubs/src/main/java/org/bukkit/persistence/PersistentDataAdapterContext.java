// Stand-in for the Bukkit API type org.bukkit.persistence.PersistentDataAdapterContext (part of PersistentDataType's
// signatures).
package org.bukkit.persistence;

public interface PersistentDataAdapterContext {
}
