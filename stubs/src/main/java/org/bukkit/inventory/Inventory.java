// Stand-in for the Bukkit API type org.bukkit.inventory.Inventory, members the plug-in and the stand-in server call
// only.
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

public interface Inventory extends Iterable<ItemStack> {
    int getSize();

    ItemStack getItem(int index);

    void setItem(int index, ItemStack item);

    HashMap<Integer, ItemStack> addItem(ItemStack... items);

    ItemStack[] getContents();

    boolean contains(Material material);

    int firstEmpty();

    boolean isEmpty();

    void clear(int index);

    void clear();

    InventoryType getType();
}
