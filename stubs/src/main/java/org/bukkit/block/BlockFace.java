// Stand-in for the Bukkit API type org.bukkit.block.BlockFace (for PlayerInteractEvent's constructor).
package org.bukkit.block;

public enum BlockFace {
    UP
}
