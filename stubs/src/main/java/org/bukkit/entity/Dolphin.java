// Stand-in for the Bukkit API type org.bukkit.entity.Dolphin.
package org.bukkit.entity;

public interface Dolphin extends LivingEntity {
}
