// Stand-in for the Bukkit API type org.bukkit.Particle, the constants the plug-in names only.
package org.bukkit;

public enum Particle {
    BUBBLE_POP, DRIPPING_DRIPSTONE_WATER, ENCHANT, HAPPY_VILLAGER, SPLASH
}
