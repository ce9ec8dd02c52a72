/*
 * Keeps at most one tornado per player UUID, each made of a centre location, a wall-clock end time
 * and a particle task that runs every server tick. spawnTornado accepts a spot only when the block
 * below it is water and no live tornado of any player lies within 5 blocks in the same world. It
 * then replaces the player's previous tornado, starts the particle task and strikes lightning. The
 * query methods look only at tornados whose end time has not passed. Expired entries stay in the
 * map until cleanup, stopPlayerTornado or stopAllTornados removes them.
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
 * Manages per-player tornado effects spawned above water
 */
public class TornadoEffect {

    private final MrUltimateFishing plugin;
    /**
     * Keyed by player UUID. A new spawn for the same player overwrites that player's entry.
     */
    private final Map<UUID, ActiveTornado> activeTornados;
    /**
     * Serves both as the minimum spacing between tornados (strict <) and as the inclusive reach
     * checked by isPlayerInTornado (<=).
     */
    private static final double SPAWN_RADIUS = 5.0;

    public TornadoEffect(MrUltimateFishing plugin) {
        this.plugin = plugin;
        this.activeTornados = new HashMap<>();
    }

    /**
     * Spawns a tornado at specified location
     */
    public boolean spawnTornado(Player player, Location location, int duration) {
        if (!isAboveWater(location)) {
            return false;
        }

        // Check for nearby tornados
        for (ActiveTornado tornado : activeTornados.values()) {
            if (tornado.isActive() && 
                tornado.getLocation().getWorld().equals(location.getWorld()) &&
                tornado.getLocation().distance(location) < SPAWN_RADIUS) {
                return false;
            }
        }

        // This cancels the particle task of the player's earlier tornado, which could be far away
        // or expired. Without it, that task would keep drawing with no map entry left to stop it.
        stopPlayerTornado(player.getUniqueId());

        ActiveTornado tornado = new ActiveTornado(player.getUniqueId(), location, duration);
        activeTornados.put(player.getUniqueId(), tornado);

        // strikeLightning is a real strike, not the visual-only strikeLightningEffect, so it can
        // damage entities and start fires at the centre.
        tornado.startParticleEffect();
        location.getWorld().strikeLightning(location);

        return true;
    }

    /**
     * Checks if player is in a tornado area
     */
    public boolean isPlayerInTornado(Player player, Location fishingLocation) {
        // Only the asking player's own tornado is considered; other players' tornados never count
        // here.
        ActiveTornado tornado = activeTornados.get(player.getUniqueId());
        
        if (tornado != null && tornado.isActive()) {
            if (!tornado.getLocation().getWorld().equals(fishingLocation.getWorld())) {
                return false;
            }
            // Inclusive bound: a fishing spot exactly 5.0 blocks from the centre is inside.
            return tornado.getLocation().distance(fishingLocation) <= SPAWN_RADIUS;
        }
        
        return false;
    }

    /**
     * Cleans up expired tornados
     */
    public void cleanup() {
        // Removing through the entry set deletes from the map directly. Calling stop first cancels
        // any task that has not already cancelled itself on expiry.
        activeTornados.entrySet().removeIf(entry -> {
            ActiveTornado tornado = entry.getValue();
            if (!tornado.isActive()) {
                tornado.stop();
                return true;
            }
            return false;
        });
    }

    /**
     * Stops tornado for a specific player
     */
    public void stopPlayerTornado(UUID playerId) {
        ActiveTornado tornado = activeTornados.remove(playerId);
        if (tornado != null) {
            tornado.stop();
        }
    }

    /**
     * Stops all active tornados
     */
    public void stopAllTornados() {
        // Every task is cancelled before the map is emptied, and clear runs after the loop so the
        // map is not changed while being iterated.
        for (ActiveTornado tornado : activeTornados.values()) {
            tornado.stop();
        }
        activeTornados.clear();
    }

    /**
     * Checks if there's an active tornado near a location
     */
    public boolean hasActiveTornadoNear(Location location, double radius) {
        // Uses the caller's radius with a strict bound and scans tornados of all players.
        for (ActiveTornado tornado : activeTornados.values()) {
            if (tornado.isActive() && 
                tornado.getLocation().getWorld().equals(location.getWorld()) &&
                tornado.getLocation().distance(location) < radius) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks if location is above water
     */
    private boolean isAboveWater(Location location) {
        // The location is cloned because subtract changes a Location in place, which would shift
        // the caller's object. Only a block of exactly Material.WATER passes.
        Location below = location.clone().subtract(0, 1, 0);
        Material blockType = below.getBlock().getType();
        return blockType == Material.WATER;
    }

    /**
     * Represents an active tornado effect
     */
    private class ActiveTornado {
        private final UUID playerId;
        private final Location location;
        private final long endTime;
        private BukkitTask particleTask;

        public ActiveTornado(UUID playerId, Location location, int durationSeconds) {
            this.playerId = playerId;
            this.location = location;
            // Multiplying by 1000L widens to long before multiplying, so large second counts
            // cannot overflow int. A duration of 0 or less makes the tornado inactive at once, and
            // its task cancels on its first run.
            this.endTime = System.currentTimeMillis() + (durationSeconds * 1000L);
        }

        public void startParticleEffect() {
            particleTask = new BukkitRunnable() {
                private int tickCount = 0;
                // The duration in ticks is estimated once when the task is built, assuming 50 ms
                // per tick. For example, 10 s gives about 200 ticks.
                private final int totalDuration = (int)((endTime - System.currentTimeMillis()) / 50); // Convert to ticks

                @Override
                public void run() {
                    if (!isActive()) {
                        this.cancel();
                        return;
                    }

                    // The value is clamped at 1 because the tick count can pass the estimate, for
                    // example when the run finishes near the end time. The height follows a
                    // triangle shape. With 200 ticks, tick 50 gives progress 0.25, height factor
                    // 0.5 and a 6-block funnel. Tick 100 peaks at 12 blocks, and tick 150 is back
                    // to 6.
                    double progress = Math.min(1.0, tickCount / (double)totalDuration);
                    
                    // Rise during the first half, fall during the second
                    double heightProgress;
                    if (progress <= 0.5) {
                        heightProgress = progress * 2.0;
                    } else {
                        heightProgress = 2.0 - (progress * 2.0);
                    }
                    
                    double maxHeight = 12.0;
                    double currentMaxHeight = heightProgress * maxHeight;
                    
                    // Spiral funnel effect
                    double spiralTurns = 3.0;
                    int particlesPerLevel = 8;
                    
                    // Levels are drawn every 0.3 blocks up to the current height. The angle makes
                    // 3 full turns over 12 blocks and the whole spiral rotates 0.2 rad per tick.
                    // The radius shrinks with height; for example, y = 6 gives 2.5 - 0.5 × 1.8 =
                    // 1.6.
                    for (double y = 0; y <= currentMaxHeight; y += 0.3) {
                        double spiralProgress = (y / maxHeight);
                        double spiralAngle = (spiralProgress * spiralTurns * 2 * Math.PI) + (tickCount * 0.2);
                        
                        // Funnel narrows with height
                        double radius = 2.5 - (spiralProgress * 1.8);
                        if (radius < 0.4) radius = 0.4;
                        
                        // Create multiple particles per level for density
                        for (int i = 0; i < particlesPerLevel; i++) {
                            // The eight particles per level are 45° apart. Even indices also get a
                            // splash, so each level has four splashes.
                            double particleAngle = spiralAngle + (i * 2 * Math.PI / particlesPerLevel);
                            
                            double x = location.getX() + radius * Math.cos(particleAngle);
                            double z = location.getZ() + radius * Math.sin(particleAngle);
                            
                            Location particleLocation = new Location(location.getWorld(), x, location.getY() + y, z);
                            
                            // Main swirl particles
                            location.getWorld().spawnParticle(
                                Particle.DRIPPING_DRIPSTONE_WATER,
                                particleLocation,
                                1,
                                0.1, 0.1, 0.1,
                                0
                            );
                            
                            // Secondary splashes
                            if (i % 2 == 0) {
                                location.getWorld().spawnParticle(
                                    Particle.SPLASH,
                                    particleLocation,
                                    1,
                                    0.05, 0.05, 0.05,
                                    0.01
                                );
                            }
                        }
                    }
                    
                    // Water pull effect on a circle around the base
                    double circleRadius = 5.0;
                    int circlePoints = 32;
                    
                    for (int i = 0; i < circlePoints; i++) {
                        // There are 32 points on a 5-block circle, turning 0.1 rad per tick. Each
                        // one is drawn only where isAboveWater finds water one block below that
                        // point.
                        double circleAngle = (i * 2 * Math.PI / circlePoints) + (tickCount * 0.1);
                        double x = location.getX() + circleRadius * Math.cos(circleAngle);
                        double z = location.getZ() + circleRadius * Math.sin(circleAngle);
                        
                        Location circleLocation = new Location(location.getWorld(), x, location.getY() + 0.2, z);
                        
                        if (isAboveWater(circleLocation)) {
                            location.getWorld().spawnParticle(
                                Particle.DRIPPING_DRIPSTONE_WATER,
                                circleLocation,
                                2,
                                0.2, 0.1, 0.2,
                                0
                            );
                            
                            location.getWorld().spawnParticle(
                                Particle.SPLASH,
                                circleLocation,
                                1,
                                0.15, 0.05, 0.15,
                                0.02
                            );
                        }
                    }
                    
                    // Swirling water rings around the base
                    for (double r = 1.5; r <= 4.5; r += 1.0) {
                        // Draws rings at radii 1.5, 2.5, 3.5 and 4.5 with 32 points each (step
                        // π/16), turning 0.05 rad per tick. Only the two inner rings (r ≤ 3.0)
                        // also get bubble pops.
                        for (double a = 0; a < 2 * Math.PI; a += Math.PI / 16) {
                            double x = location.getX() + r * Math.cos(a + tickCount * 0.05);
                            double z = location.getZ() + r * Math.sin(a + tickCount * 0.05);
                            
                            Location ringLocation = new Location(location.getWorld(), x, location.getY() + 0.1, z);
                            
                            if (isAboveWater(ringLocation)) {
                                location.getWorld().spawnParticle(
                                    Particle.SPLASH,
                                    ringLocation,
                                    1,
                                    0.1, 0.05, 0.1,
                                    0.01
                                );
                                
                                if (r <= 3.0) {
                                    location.getWorld().spawnParticle(
                                        Particle.BUBBLE_POP,
                                        ringLocation,
                                        1,
                                        0.08, 0.05, 0.08,
                                        0.01
                                    );
                                }
                            }
                        }
                    }

                    // The increment comes last, so the first frame is drawn with tickCount 0.
                    tickCount++;
                }
            }.runTaskTimer(plugin, 0L, 1L);
        }

        public boolean isActive() {
            // Expiry uses wall-clock time, so server lag shortens the number of frames but not the
            // lifetime.
            return System.currentTimeMillis() < endTime;
        }

        public Location getLocation() {
            return location;
        }

        public UUID getPlayerId() {
            return playerId;
        }

        public void stop() {
            // The guard makes stop callable more than once, and before a task exists.
            if (particleTask != null && !particleTask.isCancelled()) {
                particleTask.cancel();
            }
        }
    }
}
