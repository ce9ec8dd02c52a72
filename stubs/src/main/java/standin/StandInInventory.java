// Stand-in server: an inventory (a chest-like menu from Server.createInventory, or a crafting grid); it keeps copies
// of the stacks it is given and hands out the kept stacks themselves, so changes to them land in the slot; our own code.
package standin;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import org.bukkit.Material;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class StandInInventory implements Inventory {
    private final InventoryType type;
    private final String title;
    protected final ItemStack[] items;

    /** A chest-like inventory, as Server.createInventory makes it: the size is a multiple of 9 up to 54. */
    public StandInInventory(int size, String title) {
        this(InventoryType.CHEST, checkChestSize(size), title);
    }

    public StandInInventory(InventoryType type, int size, String title) {
        this.type = type;
        this.title = title == null ? "Chest" : title;
        this.items = new ItemStack[size];
    }

    private static int checkChestSize(int size) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Chests must have a size that is a multiple of 9, between 9 and 54 slots"
                    + " (got " + size + ")");
        }
        return size;
    }

    /** The title a view of this inventory shows. */
    public String getTitle() {
        return title;
    }

    /** How many slots addItem and firstEmpty use (all of them here; the storage part of a player's inventory). */
    protected int storageSize() {
        return items.length;
    }

    @Override
    public int getSize() {
        return items.length;
    }

    /** The kept stack in that slot, or null when the slot is empty. */
    @Override
    public ItemStack getItem(int index) {
        ItemStack item = items[index];
        if (item != null && (item.getType() == Material.AIR || item.getAmount() <= 0)) {
            items[index] = null;
            return null;
        }
        return item;
    }

    /** Keeps a copy of the stack; null or air empties the slot. */
    @Override
    public void setItem(int index, ItemStack item) {
        items[index] = item == null || item.getType() == Material.AIR || item.getAmount() <= 0 ? null : item.clone();
    }

    /** Fills similar stacks first, then empty slots; what does not fit comes back by argument index. */
    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... stacks) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < stacks.length; i++) {
            ItemStack stack = stacks[i];
            // A null stack is skipped here, while a real server's addItem throws
            // IllegalArgumentException for it.
            if (stack == null || stack.getType() == Material.AIR || stack.getAmount() <= 0) {
                continue;
            }
            int left = add(stack, 0, storageSize());
            if (left > 0) {
                ItemStack rest = stack.clone();
                rest.setAmount(left);
                leftover.put(i, rest);
            }
        }
        return leftover;
    }

    /** Adds the stack to the slots from (inclusive) to (exclusive) and returns the amount that did not fit. */
    int add(ItemStack stack, int from, int to) {
        int left = stack.getAmount();
        int max = Math.max(1, stack.getMaxStackSize());
        for (int slot = from; slot < to && left > 0; slot++) {
            ItemStack there = getItem(slot);
            if (there != null && there.isSimilar(stack) && there.getAmount() < max) {
                int moved = Math.min(left, max - there.getAmount());
                there.setAmount(there.getAmount() + moved);
                left -= moved;
            }
        }
        for (int slot = from; slot < to && left > 0; slot++) {
            if (getItem(slot) == null) {
                ItemStack put = stack.clone();
                put.setAmount(Math.min(left, max));
                items[slot] = put;
                left -= put.getAmount();
            }
        }
        return left;
    }

    /** The kept stacks, one per slot, null for empty slots. */
    @Override
    public ItemStack[] getContents() {
        ItemStack[] contents = new ItemStack[items.length];
        for (int i = 0; i < items.length; i++) {
            contents[i] = getItem(i);
        }
        return contents;
    }

    @Override
    public int firstEmpty() {
        for (int i = 0; i < storageSize(); i++) {
            if (getItem(i) == null) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public InventoryType getType() {
        return type;
    }

    @Override
    public Iterator<ItemStack> iterator() {
        return Arrays.asList(getContents()).iterator();
    }
}
