// Stand-in for the Bukkit API type org.bukkit.entity.Item (a dropped item), members the plug-in calls only.
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

public interface Item extends Entity {
    void setItemStack(ItemStack stack);
}
