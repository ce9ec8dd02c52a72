// Stand-in for the Bukkit API type org.bukkit.inventory.InventoryView (an interface in 1.21), members the plug-in and
// the stand-in server call only; the slot arithmetic is our own (top inventory first, then the bottom one).
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

public interface InventoryView {
    int OUTSIDE = -999;

    Inventory getTopInventory();

    Inventory getBottomInventory();

    HumanEntity getPlayer();

    String getTitle();

    ItemStack getCursor();

    /** Raw slots: the top inventory's, then for a player's inventory 27 main slots and the 9 hotbar slots. */
    default int countSlots() {
        Inventory bottom = getBottomInventory();
        int bottomSize = bottom.getType() == InventoryType.PLAYER ? 36 : bottom.getSize();
        return getTopInventory().getSize() + bottomSize;
    }

    /** The inventory that holds this raw slot, or null outside the view. */
    default Inventory getInventory(int rawSlot) {
        if (rawSlot == OUTSIDE || rawSlot < 0 || rawSlot >= countSlots()) {
            return null;
        }
        return rawSlot < getTopInventory().getSize() ? getTopInventory() : getBottomInventory();
    }

    /** The slot index inside the inventory that holds this raw slot (main slots 9-35 come before the hotbar 0-8). */
    default int convertSlot(int rawSlot) {
        int topSize = getTopInventory().getSize();
        if (rawSlot < topSize) {
            return rawSlot;
        }
        int local = rawSlot - topSize;
        if (getBottomInventory().getType() == InventoryType.PLAYER) {
            return local < 27 ? local + 9 : local - 27;
        }
        return local;
    }

    default ItemStack getItem(int rawSlot) {
        Inventory inventory = getInventory(rawSlot);
        return inventory == null ? null : inventory.getItem(convertSlot(rawSlot));
    }

    /**
     * A raw slot outside the view does nothing here; Bukkit instead drops a non-null item at the
     * player's location.
     */
    default void setItem(int rawSlot, ItemStack item) {
        Inventory inventory = getInventory(rawSlot);
        if (inventory != null) {
            inventory.setItem(convertSlot(rawSlot), item);
        }
    }
}
