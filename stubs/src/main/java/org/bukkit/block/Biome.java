// Stand-in for the Bukkit API type org.bukkit.block.Biome (an enum here, as up to 1.21.2): the biomes that the
// plug-in, its fish data, its tests and the stand-in server name.
package org.bukkit.block;

public enum Biome {
    OCEAN, DEEP_OCEAN, WARM_OCEAN, LUKEWARM_OCEAN, COLD_OCEAN, RIVER, BEACH, PLAINS, SWAMP, MANGROVE_SWAMP, DESERT,
    FOREST, TAIGA
}
