// Stand-in for the Bukkit API type org.bukkit.block.BlockState (the block as it was, for BlockPlaceEvent).
package org.bukkit.block;

import org.bukkit.Material;

public interface BlockState {
    Material getType();
}
