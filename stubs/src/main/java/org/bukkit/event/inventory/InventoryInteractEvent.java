// Stand-in for the Bukkit API type org.bukkit.event.inventory.InventoryInteractEvent; bodies are our own.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.InventoryView;

public abstract class InventoryInteractEvent extends InventoryEvent implements Cancellable {
    /**
     * Bukkit stores cancellation as a Result with DENY, DEFAULT and ALLOW, while this stub keeps
     * only a boolean.
     */
    private boolean cancelled;

    public InventoryInteractEvent(InventoryView transaction) {
        super(transaction);
    }

    public HumanEntity getWhoClicked() {
        return getView().getPlayer();
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean toCancel) {
        this.cancelled = toCancel;
    }
}
