// Stand-in for the Bukkit API type org.bukkit.entity.LightningStrike (what World.strikeLightning returns).
package org.bukkit.entity;

public interface LightningStrike extends Entity {
}
