// Stand-in for the Bukkit API type org.bukkit.event.block.Action.
package org.bukkit.event.block;

/**
 * Bukkit also has LEFT_CLICK_BLOCK, LEFT_CLICK_AIR and PHYSICAL; this stub lacks them.
 */
public enum Action {
    RIGHT_CLICK_BLOCK, RIGHT_CLICK_AIR
}
