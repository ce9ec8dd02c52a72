/*
 * Keeps at most one tsunami per player UUID, each made of a centre, a wall-clock end time and a
 * particle task that runs every two ticks. It uses the same spawn rules as the tornado: water one
 * block below the centre, no live tsunami within 5 blocks in the same world, the player's previous
 * tsunami replaced, and lightning struck at the centre. The wave height is derived from elapsed
 * real time rather than a tick count. Expired entries stay in the map until cleanup or one of the
 * stop methods removes them.
 */
package eu.fenvilix.mrultimatefishing.effects;

import eu.fenvilix.mrultimatefishing.MrUltimateFishing;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

/**
 * Manages per-player tsunami effects spawned above water
 */
public class TsunamiEffect {

    private final MrUltimateFishing plugin;
    private final Map<UUID, ActiveTsunami> activeTsunamis;
    /**
     * Strict lower bound on the spacing between tsunamis, and the inclusive reach used by
     * isPlayerInTsunami.
     */
    private static final double SPAWN_RADIUS = 5.0;

    public TsunamiEffect(MrUltimateFishing plugin) {
        this.plugin = plugin;
        this.activeTsunamis = new HashMap<>();
    }

    /**
     * Spawns a tsunami at specified location
     */
    public boolean spawnTsunami(Player player, Location location, int duration) {
        if (!isAboveWater(location)) {
            return false;
        }

        // Tsunamis of all players count, including the caller's own live one. The world check must
        // come before distance, which throws for locations in different worlds.
        for (ActiveTsunami tsunami : activeTsunamis.values()) {
            if (tsunami.isActive() && 
                tsunami.getLocation().getWorld().equals(location.getWorld()) &&
                tsunami.getLocation().distance(location) < SPAWN_RADIUS) {
                return false;
            }
        }

        // Cancels the particle task of any previous tsunami this player had, wherever it is.
        stopPlayerTsunami(player.getUniqueId());

        ActiveTsunami tsunami = new ActiveTsunami(player.getUniqueId(), location, duration);
        activeTsunamis.put(player.getUniqueId(), tsunami);

        // This is a real lightning strike, which can damage entities and start fires.
        tsunami.startParticleEffect();
        location.getWorld().strikeLightning(location);

        return true;
    }

    /**
     * Checks if player is in a tsunami area
     */
    public boolean isPlayerInTsunami(Player player, Location fishingLocation) {
        // Only this player's own live tsunami counts; the spot must be in its world and at most
        // 5.0 blocks from the centre.
        ActiveTsunami tsunami = activeTsunamis.get(player.getUniqueId());
        
        if (tsunami != null && tsunami.isActive()) {
            if (!tsunami.getLocation().getWorld().equals(fishingLocation.getWorld())) {
                return false;
            }
            return tsunami.getLocation().distance(fishingLocation) <= SPAWN_RADIUS;
        }
        
        return false;
    }

    /**
     * Checks if location is above water
     */
    private boolean isAboveWater(Location location) {
        // Cloned so the caller's Location is not moved by subtract. Only an exact WATER block
        // below passes.
        Location below = location.clone().subtract(0, 1, 0);
        Material blockType = below.getBlock().getType();
        return blockType == Material.WATER;
    }

    /**
     * Cleans up expired tsunamis
     */
    public void cleanup() {
        // Cancels and removes only expired tsunamis; live ones are kept.
        activeTsunamis.entrySet().removeIf(entry -> {
            ActiveTsunami tsunami = entry.getValue();
            if (!tsunami.isActive()) {
                tsunami.stop();
                return true;
            }
            return false;
        });
    }

    /**
     * Stops tsunami for a specific player
     */
    public void stopPlayerTsunami(UUID playerId) {
        ActiveTsunami tsunami = activeTsunamis.remove(playerId);
        if (tsunami != null) {
            tsunami.stop();
        }
    }

    /**
     * Stops all active tsunamis
     */
    public void stopAllTsunamis() {
        // Every task is cancelled first, and the map is cleared after the loop so it is not
        // changed during iteration.
        for (ActiveTsunami tsunami : activeTsunamis.values()) {
            tsunami.stop();
        }
        activeTsunamis.clear();
    }

    /**
     * Checks if there's an active tsunami near a location
     */
    public boolean hasActiveTsunamiNear(Location location, double radius) {
        for (ActiveTsunami tsunami : activeTsunamis.values()) {
            if (tsunami.isActive() && 
                tsunami.getLocation().getWorld().equals(location.getWorld()) &&
                tsunami.getLocation().distance(location) < radius) {
                return true;
            }
        }
        return false;
    }

    /**
     * Represents an active tsunami effect
     */
    private class ActiveTsunami {
        private final UUID playerId;
        private final Location location;
        private final long endTime;
        private BukkitTask particleTask;

        public ActiveTsunami(UUID playerId, Location location, int durationSeconds) {
            this.playerId = playerId;
            this.location = location;
            this.endTime = System.currentTimeMillis() + (durationSeconds * 1000L);
        }

        public void startParticleEffect() {
            particleTask = new BukkitRunnable() {
                // Captured when the task is built, just after endTime was set, so endTime -
                // startTime is close to the full duration.
                private long startTime = System.currentTimeMillis();
                
                @Override
                public void run() {
                    if (!isActive()) {
                        this.cancel();
                        return;
                    }

                    long elapsed = System.currentTimeMillis() - startTime;
                    long totalDuration = endTime - startTime;
                    
                    // Calculate wave progress (rise and fall)
                    double progress = (double) elapsed / totalDuration;
                    double waveHeight;
                    
                    if (progress <= 0.5) {
                        // Rising phase
                        waveHeight = progress * 8.0;
                    } else {
                        // Falling phase  
                        waveHeight = (1.0 - progress) * 8.0;
                    }
                    
                    // Concentric wave rings around the center
                    for (int ring = 0; ring < 4; ring++) {
                        // Four rings at radii 2, 3, 4 and 5 with 12, 16, 20 and 24 points, so 72
                        // positions are checked on every run.
                        double ringRadius = 2.0 + (ring * 1.0);
                        int pointsInRing = 12 + (ring * 4);
                        
                        for (int i = 0; i < pointsInRing; i++) {
                            double angle = (2 * Math.PI * i) / pointsInRing;
                            double x = location.getX() + ringRadius * Math.cos(angle);
                            double z = location.getZ() + ringRadius * Math.sin(angle);
                            
                            // Only spawn particles if there's water at this location
                            Location checkLocation = new Location(location.getWorld(), x, location.getY() - 1, z);
                            if (checkLocation.getBlock().getType() == Material.WATER) {
                                
                                // Inner rings get a small lift: ring 0 adds 0.9 and ring 3 adds 0.
                                // At wave height 2.0, ring 0 sits 2.9 blocks up. The 0.1 floor
                                // keeps the outer ring just above the centre's height at the start
                                // and end.
                                double ringHeight = waveHeight + (3 - ring) * 0.3; // Inner rings higher
                                double y = location.getY() + Math.max(0.1, ringHeight);
                                
                                Location particleLocation = new Location(location.getWorld(), x, y, z);
                                
                                // Water wave particles with different types for layered effect
                                location.getWorld().spawnParticle(
                                    Particle.DRIPPING_DRIPSTONE_WATER,
                                    particleLocation,
                                    4,
                                    0.1, 0.1, 0.1,
                                    0
                                );
                                
                                location.getWorld().spawnParticle(
                                    Particle.SPLASH,
                                    particleLocation,
                                    3,
                                    0.2, 0.2, 0.2,
                                    0.1
                                );
                                
                                // Add some bubble particles for extra detail
                                if (ringHeight < 2.0) {
                                    location.getWorld().spawnParticle(
                                        Particle.BUBBLE_POP,
                                        particleLocation,
                                        2,
                                        0.1, 0.1, 0.1,
                                        0
                                    );
                                }
                            }
                        }
                    }
                    
                    // Central splash above the wave
                    Location centerLoc = new Location(location.getWorld(), 
                        location.getX(), 
                        location.getY() + Math.max(0.1, waveHeight + 1.0), 
                        location.getZ());
                        
                    location.getWorld().spawnParticle(
                        Particle.SPLASH,
                        centerLoc,
                        6,
                        0.5, 0.5, 0.5,
                        0.3
                    );
                    
                    location.getWorld().spawnParticle(
                        Particle.DRIPPING_DRIPSTONE_WATER,
                        centerLoc,
                        8,
                        0.3, 0.3, 0.3,
                        0
                    );
                }
            }.runTaskTimer(plugin, 0L, 2L);
        }

        public boolean isActive() {
            // Wall-clock expiry, shared by the task's self-cancel check and all queries.
            return System.currentTimeMillis() < endTime;
        }

        public Location getLocation() {
            return location;
        }

        public UUID getPlayerId() {
            return playerId;
        }

        public void stop() {
            // Safe to repeat: a task that is already cancelled, or was never started, is left
            // alone.
            if (particleTask != null && !particleTask.isCancelled()) {
                particleTask.cancel();
            }
        }
    }
}
