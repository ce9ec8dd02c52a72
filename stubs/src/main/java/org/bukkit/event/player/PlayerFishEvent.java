// Stand-in for the Bukkit API type org.bukkit.event.player.PlayerFishEvent, members the plug-in calls only; bodies
// are our own.
package org.bukkit.event.player;

import org.bukkit.entity.Entity;
import org.bukkit.entity.FishHook;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.EquipmentSlot;

public class PlayerFishEvent extends PlayerEvent implements Cancellable {
    private final Entity entity;
    private final FishHook hookEntity;
    private final State state;
    private boolean cancelled;

    /**
     * Bukkit's event keeps the hand and also carries an experience amount, but this stub drops
     * both.
     */
    public PlayerFishEvent(Player player, Entity entity, FishHook hookEntity, EquipmentSlot hand, State state) {
        super(player);
        this.entity = entity;
        this.hookEntity = hookEntity;
        this.state = state;
    }

    public Entity getCaught() {
        return entity;
    }

    public FishHook getHook() {
        return hookEntity;
    }

    public State getState() {
        return state;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    public enum State {
        FISHING, CAUGHT_FISH, IN_GROUND, FAILED_ATTEMPT, REEL_IN
    }
}
