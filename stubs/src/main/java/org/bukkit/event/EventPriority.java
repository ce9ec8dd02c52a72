// Stand-in for the Bukkit API type org.bukkit.event.EventPriority (handlers run in this order).
package org.bukkit.event;

/**
 * Bukkit also has LOWEST, LOW, HIGHEST and MONITOR; only these two exist here.
 */
public enum EventPriority {
    NORMAL, HIGH
}
