// Stand-in for the Bukkit API type org.bukkit.block.Block, members the plug-in calls only.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

public interface Block {
    Material getType();

    void setType(Material type);

    Biome getBiome();

    World getWorld();

    Location getLocation();
}
