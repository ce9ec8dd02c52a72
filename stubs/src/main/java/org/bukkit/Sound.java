// Stand-in for the Bukkit API type org.bukkit.Sound (an enum here, as up to 1.21.1), the constants the plug-in names
// only.
package org.bukkit;

public enum Sound {
    BLOCK_ENCHANTMENT_TABLE_USE, UI_BUTTON_CLICK
}
