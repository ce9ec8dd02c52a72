// Stand-in server: an open view, the top inventory over the player's own one. Raw slots as on a real server: the top
// inventory's slots first, then the 27 main slots (9-35) and the 9 hotbar slots (0-8). A player's own view (no menu
// open) has the 5 crafting slots on top, then raw 5-8 the armour, 9-35 main, 36-44 hotbar and 45 the off hand; our
// own code.
package standin;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class StandInView implements InventoryView {
    private final StandInPlayer player;
    private final Inventory top;
    private final String title;

    public StandInView(StandInPlayer player, Inventory top, String title) {
        this.player = player;
        this.top = top;
        this.title = title;
    }

    /** The player's own view: the crafting grid on top. */
    static StandInView crafting(StandInPlayer player) {
        return new StandInView(player, new StandInInventory(InventoryType.CRAFTING, 5, "Crafting"), "Crafting");
    }

    private boolean isCrafting() {
        return top.getType() == InventoryType.CRAFTING;
    }

    @Override
    public Inventory getTopInventory() {
        return top;
    }

    @Override
    public StandInPlayerInventory getBottomInventory() {
        return player.getInventory();
    }

    @Override
    public HumanEntity getPlayer() {
        return player;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public ItemStack getCursor() {
        return player.getItemOnCursor();
    }

    @Override
    public int countSlots() {
        return isCrafting() ? 46 : top.getSize() + StandInPlayerInventory.STORAGE;
    }

    @Override
    public Inventory getInventory(int rawSlot) {
        if (rawSlot < 0 || rawSlot >= countSlots()) {
            return null;
        }
        return rawSlot < top.getSize() ? top : getBottomInventory();
    }

    @Override
    public int convertSlot(int rawSlot) {
        if (!isCrafting()) {
            return InventoryView.super.convertSlot(rawSlot);
        }
        if (rawSlot < 5) {
            return rawSlot;
        }
        if (rawSlot < 9) {
            return 39 - (rawSlot - 5);
        }
        if (rawSlot < 36) {
            return rawSlot;
        }
        return rawSlot < 45 ? rawSlot - 36 : StandInPlayerInventory.OFF_HAND;
    }

    /** The slot type a click on this raw slot reports. */
    InventoryType.SlotType slotType(int rawSlot) {
        if (isCrafting() && rawSlot < 9) {
            return rawSlot == 0 ? InventoryType.SlotType.RESULT
                    : rawSlot < 5 ? InventoryType.SlotType.CRAFTING : InventoryType.SlotType.ARMOR;
        }
        boolean hotbar = getInventory(rawSlot) == getBottomInventory() && convertSlot(rawSlot) < 9;
        return hotbar ? InventoryType.SlotType.QUICKBAR : InventoryType.SlotType.CONTAINER;
    }

    /**
     * Where a shift-click on this raw slot moves the item, as raw slots in the order they are tried: from the menu into
     * the player's inventory from the last hotbar slot backwards; from the player's inventory into the menu from its
     * first slot; in the player's own view between the main slots and the hotbar.
     */
    int[] shiftTargets(int rawSlot) {
        int from;
        int to;
        boolean backwards = false;
        if (isCrafting()) {
            if (rawSlot >= 9 && rawSlot < 36) {
                from = 36;
                to = 45;
            } else {
                from = 9;
                to = 36;
            }
        } else if (rawSlot < top.getSize()) {
            from = top.getSize();
            to = countSlots();
            backwards = true;
        } else {
            from = 0;
            to = top.getSize();
        }
        int[] slots = new int[to - from];
        for (int i = 0; i < slots.length; i++) {
            slots[i] = backwards ? to - 1 - i : from + i;
        }
        return slots;
    }
}
