// Stand-in for the Bukkit API type org.bukkit.Material: the materials the plug-in, its data files, its tests and the
// stand-in server name; bodies are our own.
package org.bukkit;

import java.util.EnumSet;
import java.util.Set;

public enum Material {
    AIR, COD, SALMON, PUFFERFISH, TROPICAL_FISH, PRISMARINE_CRYSTALS, PRISMARINE_SHARD, NAUTILUS_SHELL,
    HEART_OF_THE_SEA, TURTLE_SCUTE, PHANTOM_MEMBRANE, FIREWORK_STAR, PAPER, BOOK, ARROW, STICK, INK_SAC, EMERALD,
    GOLD_INGOT, EXPERIENCE_BOTTLE, CLOCK, MAP, STONE, WATER, BEACON, CHEST, ENDER_CHEST, BARRIER, IRON_BARS, HOPPER,
    CONDUIT, KELP, PLAYER_HEAD, GRAY_STAINED_GLASS_PANE, BLACK_STAINED_GLASS_PANE, FISHING_ROD, DIAMOND_SWORD, SHEARS,
    ENCHANTED_BOOK, MINECART, CHEST_MINECART, HOPPER_MINECART, OAK_SIGN, ANVIL;

    private static final Set<Material> BLOCKS = EnumSet.of(STONE, WATER, BEACON, CHEST, ENDER_CHEST, BARRIER, IRON_BARS,
            HOPPER, CONDUIT, KELP, PLAYER_HEAD, GRAY_STAINED_GLASS_PANE, BLACK_STAINED_GLASS_PANE, ANVIL);
    private static final Set<Material> UNSTACKABLE = EnumSet.of(FISHING_ROD, DIAMOND_SWORD, SHEARS, ENCHANTED_BOOK,
            MINECART, CHEST_MINECART, HOPPER_MINECART);
    private static final Set<Material> SIXTEEN = EnumSet.of(OAK_SIGN);

    public int getMaxStackSize() {
        if (this == AIR) {
            return 0;
        }
        return UNSTACKABLE.contains(this) ? 1 : SIXTEEN.contains(this) ? 16 : 64;
    }

    /**
     * Only the fourteen listed constants count as blocks here; in Bukkit AIR is a block too, but
     * this stub returns false for it.
     */
    public boolean isBlock() {
        return BLOCKS.contains(this);
    }
}
