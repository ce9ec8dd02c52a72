// Stand-in server: a simple entity in a world (location, type, custom name, removal), and the fishing hook and
// lightning kinds; entities don't move or act, and messages sent to them go nowhere; our own code.
package standin;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.FishHook;
import org.bukkit.entity.LightningStrike;

public class StandInEntity implements Entity {
    private final EntityType type;
    private final UUID uuid;
    protected Location location;
    private String customName;
    private boolean customNameVisible;

    public StandInEntity(EntityType type, Location location, UUID uuid) {
        this.type = type;
        this.location = location.clone();
        this.uuid = uuid;
    }

    public StandInEntity(EntityType type, Location location) {
        this(type, location, UUID.randomUUID());
    }

    /** A copy of where the entity is. */
    @Override
    public Location getLocation() {
        return location.clone();
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    @Override
    public EntityType getType() {
        return type;
    }

    public UUID getUniqueId() {
        return uuid;
    }

    /** Takes the entity out of its world. */
    @Override
    public void remove() {
        if (getWorld() instanceof StandInWorld) {
            ((StandInWorld) getWorld()).removeEntity(this);
        }
    }

    @Override
    public String getCustomName() {
        return customName;
    }

    @Override
    public void setCustomName(String name) {
        this.customName = name;
    }

    @Override
    public void setCustomNameVisible(boolean flag) {
        this.customNameVisible = flag;
    }

    @Override
    public void sendMessage(String message) {
    }

    /** The custom name, else the type's name as the game shows it (e.g. "Silverfish"). */
    @Override
    public String getName() {
        if (customName != null) {
            return customName;
        }
        String name = type.name().replace('_', ' ').toLowerCase();
        return Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    @Override
    public boolean hasPermission(String name) {
        // Always false, unlike Bukkit, where an entity still holds permissions whose default
        // grants them.
        return false;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + type + " at " + StandInWorld.xyz(location) + "}";
    }

    /** The bobber of a fishing rod. */
    public static class Hook extends StandInEntity implements FishHook {
        public Hook(Location location) {
            super(EntityType.FISHING_BOBBER, location);
        }
    }

    /** A lightning bolt. */
    public static class Lightning extends StandInEntity implements LightningStrike {
        public Lightning(Location location) {
            super(EntityType.LIGHTNING_BOLT, location);
        }
    }
}
