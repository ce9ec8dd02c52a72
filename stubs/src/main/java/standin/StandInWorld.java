// Stand-in server: a world with blocks kept by position (air where none is set; a small water pond east of the
// spawn, where players fish; saved in the run folder between starts), a biome per block column with a default,
// simple entities, and weather flags; drops, lightning and particles are printed; our own code.
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LightningStrike;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class StandInWorld implements World {
    /** Where the pond's water lies: x 3..9, z -3..3, y 61..62; the hook of a cast lands in its middle. */
    public static final int POND_X = 6;
    public static final int POND_Z = 0;
    public static final int POND_TOP = 62;

    private final StandInServer server;
    private final String name;
    private final Map<String, Material> blocks = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private Biome biome = Biome.OCEAN;
    private boolean storm;
    private boolean thundering;

    public StandInWorld(StandInServer server, String name) {
        this.server = server;
        this.name = name;
        for (int x = POND_X - 3; x <= POND_X + 3; x++) {
            for (int z = POND_Z - 3; z <= POND_Z + 3; z++) {
                setType(x, POND_TOP, z, Material.WATER);
                setType(x, POND_TOP - 1, z, Material.WATER);
            }
        }
    }

    /** "x y z" with one decimal, as the printed lines show places. */
    public static String xyz(Location location) {
        return String.format(Locale.ROOT, "%.1f %.1f %.1f", location.getX(), location.getY(), location.getZ());
    }

    /** "MATERIAL amount name | lore1 | lore2 ...", colours as & codes: how the console shows a stack. */
    public static String describe(ItemStack item) {
        StringBuilder text = new StringBuilder(item.getType() + " " + item.getAmount());
        ItemMeta meta = item.getItemMeta();
        if (meta != null && meta.hasDisplayName()) {
            text.append(' ').append(StandInServer.plain(meta.getDisplayName()));
        }
        if (meta != null && meta.hasLore()) {
            for (String line : meta.getLore()) {
                text.append(" | ").append(StandInServer.plain(line));
            }
        }
        return text.toString();
    }

    public Location getSpawnLocation() {
        return new Location(this, 0.5, 64, 0.5);
    }

    /** Where a cast's hook lands: on the water in the middle of the pond. */
    public Location getHookLocation() {
        return new Location(this, POND_X + 0.5, POND_TOP + 0.5, POND_Z + 0.5);
    }

    @Override
    public String getName() {
        return name;
    }

    private static String key(int x, int y, int z) {
        return x + "," + y + "," + z;
    }

    Material getType(int x, int y, int z) {
        return blocks.getOrDefault(key(x, y, z), Material.AIR);
    }

    void setType(int x, int y, int z, Material type) {
        if (type == null || type == Material.AIR) {
            blocks.remove(key(x, y, z));
        } else {
            blocks.put(key(x, y, z), type);
        }
    }

    /** Reads the blocks saved by saveBlocks, when the file is there; a real server keeps its world between starts. */
    public void loadBlocks(File file) {
        if (!file.exists()) {
            return;
        }
        try {
            blocks.clear();
            for (String line : Files.readAllLines(file.toPath())) {
                String[] parts = line.split(" ");
                if (parts.length == 2) {
                    blocks.put(parts[0], Material.valueOf(parts[1]));
                }
            }
        } catch (IOException | IllegalArgumentException e) {
            server.print("Could not read " + file + ": " + e);
        }
    }

    /** Writes the blocks, one "x,y,z MATERIAL" a line. */
    public void saveBlocks(File file) {
        List<String> lines = new ArrayList<>();
        blocks.forEach((at, type) -> lines.add(at + " " + type));
        try {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), lines);
        } catch (IOException e) {
            server.print("Could not save " + file + ": " + e);
        }
    }

    /** The biome of the whole world, every block's. */
    Biome getBiome() {
        return biome;
    }

    public void setBiome(Biome biome) {
        this.biome = biome;
    }

    public Block getBlockAt(int x, int y, int z) {
        return new StandInBlock(this, x, y, z);
    }

    @Override
    public Block getBlockAt(Location location) {
        return getBlockAt(location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    @Override
    public Item dropItem(Location location, ItemStack item) {
        StandInItem drop = new StandInItem(location, item);
        entities.add(drop);
        server.print("(drop) " + describe(item) + " at " + xyz(location));
        return drop;
    }

    @Override
    public Item dropItemNaturally(Location location, ItemStack item) {
        // Drops the item exactly at the given location, unlike Bukkit, which scatters a naturally
        // dropped item a little around it.
        return dropItem(location, item);
    }

    /** Items lying in this world. */
    public List<StandInItem> getItems() {
        List<StandInItem> items = new ArrayList<>();
        for (Entity entity : entities) {
            if (entity instanceof StandInItem) {
                items.add((StandInItem) entity);
            }
        }
        return items;
    }

    @Override
    public Entity spawnEntity(Location location, EntityType type) {
        Entity entity;
        if (type == EntityType.ITEM || type == EntityType.PLAYER) {
            throw new IllegalArgumentException("Cannot spawn an entity of type " + type);
        } else if (type == EntityType.LIGHTNING_BOLT) {
            return strikeLightning(location);
        } else if (type == EntityType.FISHING_BOBBER) {
            entity = new StandInEntity.Hook(location);
        } else {
            entity = StandInLivingEntity.create(type, location);
        }
        entities.add(entity);
        return entity;
    }

    void removeEntity(Entity entity) {
        entities.remove(entity);
    }

    /** The entities in this world, players not included. */
    public List<Entity> getEntities() {
        // Players are left out here, unlike Bukkit, where getEntities includes the players in the
        // world.
        return new ArrayList<>(entities);
    }

    @Override
    public LightningStrike strikeLightning(Location location) {
        server.print("(lightning) at " + xyz(location));
        return new StandInEntity.Lightning(location);
    }

    @Override
    public List<Player> getPlayers() {
        List<Player> players = new ArrayList<>();
        for (Player player : server.getOnlinePlayers()) {
            if (player.getWorld() == this) {
                players.add(player);
            }
        }
        return players;
    }

    @Override
    public boolean hasStorm() {
        return storm;
    }

    public void setStorm(boolean storm) {
        this.storm = storm;
    }

    @Override
    public boolean isThundering() {
        return thundering;
    }

    public void setThundering(boolean thundering) {
        this.thundering = thundering;
    }

    /** Entities and players within x, y and z of the location on each axis. */
    @Override
    public Collection<Entity> getNearbyEntities(Location location, double x, double y, double z) {
        List<Entity> all = new ArrayList<>(entities);
        all.addAll(getPlayers());
        List<Entity> near = new ArrayList<>();
        for (Entity entity : all) {
            Location at = entity.getLocation();
            if (Math.abs(at.getX() - location.getX()) <= x && Math.abs(at.getY() - location.getY()) <= y
                    && Math.abs(at.getZ() - location.getZ()) <= z) {
                near.add(entity);
            }
        }
        return near;
    }

    @Override
    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
            double offsetZ, double extra) {
        // This stub only prints a line and ignores count, offsets and extra, unlike Bukkit, which
        // sends the particles to the players nearby.
        server.print("(particle) " + particle + " at " + xyz(location));
    }

    @Override
    public String toString() {
        return "StandInWorld{" + name + "}";
    }
}
