// Stand-in for the Bukkit API type org.bukkit.entity.Squid.
package org.bukkit.entity;

public interface Squid extends LivingEntity {
}
