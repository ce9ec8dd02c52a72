// Stand-in for the Bukkit API type org.bukkit.entity.FishHook (the bobber of PlayerFishEvent).
package org.bukkit.entity;

public interface FishHook extends Entity {
}
