// Stand-in for the Bukkit API type org.bukkit.event.inventory.InventoryDragEvent, members the plug-in and the
// stand-in server call only; bodies are our own.
package org.bukkit.event.inventory;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryDragEvent extends InventoryInteractEvent {
    private final boolean rightClick;
    private final ItemStack oldCursor;
    private ItemStack newCursor;
    private final Map<Integer, ItemStack> addedItems;
    private final Set<Integer> containerSlots;

    public InventoryDragEvent(InventoryView what, ItemStack newCursor, ItemStack oldCursor, boolean right,
            Map<Integer, ItemStack> slots) {
        super(what);
        this.newCursor = newCursor;
        this.oldCursor = oldCursor;
        this.rightClick = right;
        this.addedItems = slots;
        Set<Integer> converted = new HashSet<>();
        for (int rawSlot : slots.keySet()) {
            converted.add(what.convertSlot(rawSlot));
        }
        this.containerSlots = Collections.unmodifiableSet(converted);
    }

    public Map<Integer, ItemStack> getNewItems() {
        return Collections.unmodifiableMap(addedItems);
    }

    public Set<Integer> getRawSlots() {
        return addedItems.keySet();
    }

    public ItemStack getCursor() {
        return newCursor;
    }

    public ItemStack getOldCursor() {
        return oldCursor.clone();
    }

    public boolean isRightClick() {
        return rightClick;
    }
}
