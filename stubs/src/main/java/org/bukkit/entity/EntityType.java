// Stand-in for the Bukkit API type org.bukkit.entity.EntityType: the types the plug-in and the stand-in server use.
package org.bukkit.entity;

public enum EntityType {
    SILVERFISH, SQUID, GLOW_SQUID, DOLPHIN, ITEM, FISHING_BOBBER, LIGHTNING_BOLT, PLAYER
}
