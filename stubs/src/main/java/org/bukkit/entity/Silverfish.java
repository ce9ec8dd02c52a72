// Stand-in for the Bukkit API type org.bukkit.entity.Silverfish.
package org.bukkit.entity;

public interface Silverfish extends LivingEntity {
}
