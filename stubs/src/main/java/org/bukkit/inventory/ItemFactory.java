// Stand-in for the Bukkit API type org.bukkit.inventory.ItemFactory, members the plug-in calls only.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public interface ItemFactory {
    ItemMeta getItemMeta(Material material);

    /** True when both metas hold the same data; null counts as an empty meta. */
    boolean equals(ItemMeta meta1, ItemMeta meta2);
}
