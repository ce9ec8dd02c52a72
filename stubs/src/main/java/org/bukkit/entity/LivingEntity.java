// Stand-in for the Bukkit API type org.bukkit.entity.LivingEntity (with the Damageable members), members the plug-in
// calls only.
package org.bukkit.entity;

public interface LivingEntity extends Entity {
    Player getKiller();

    void setHealth(double health);

    @Deprecated
    void setMaxHealth(double health);
}
