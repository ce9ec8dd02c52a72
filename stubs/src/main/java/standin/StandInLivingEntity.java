// Stand-in server: a simple mob (health, killer) and the squid, dolphin and silverfish kinds the plug-in tests for;
// mobs don't move or fight; our own code.
package standin;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Dolphin;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Silverfish;
import org.bukkit.entity.Squid;

/**
 * Mobs keep only health, maximum health and a killer; setting health to zero just stores the
 * value, where a server would make the entity die.
 */
public class StandInLivingEntity extends StandInEntity implements LivingEntity {
    private Player killer;
    private double health = 20.0;
    private double maxHealth = 20.0;

    public StandInLivingEntity(EntityType type, Location location, UUID uuid) {
        super(type, location, uuid);
    }

    public StandInLivingEntity(EntityType type, Location location) {
        super(type, location);
    }

    /** A mob of that type, of the kind (Squid, Dolphin, Silverfish) the type has. */
    public static StandInLivingEntity create(EntityType type, Location location) {
        switch (type) {
            case SQUID:
            case GLOW_SQUID:
                return new SquidEntity(type, location);
            case DOLPHIN:
                return new DolphinEntity(location);
            case SILVERFISH:
                return new SilverfishEntity(location);
            default:
                return new StandInLivingEntity(type, location);
        }
    }

    @Override
    public Player getKiller() {
        return killer;
    }

    public void setKiller(Player killer) {
        this.killer = killer;
    }

    @Override
    public void setHealth(double health) {
        if (health < 0 || health > maxHealth) {
            throw new IllegalArgumentException("Health must be between 0 and " + maxHealth + "(" + health + ")");
        }
        this.health = health;
    }

    @Override
    @Deprecated
    public void setMaxHealth(double health) {
        // No check that the new maximum is above zero, unlike Bukkit, which rejects zero or less
        // with an IllegalArgumentException.
        this.maxHealth = health;
        this.health = Math.min(this.health, health);
    }

    public static class SquidEntity extends StandInLivingEntity implements Squid {
        public SquidEntity(EntityType type, Location location) {
            super(type, location);
        }
    }

    public static class DolphinEntity extends StandInLivingEntity implements Dolphin {
        public DolphinEntity(Location location) {
            super(EntityType.DOLPHIN, location);
        }
    }

    public static class SilverfishEntity extends StandInLivingEntity implements Silverfish {
        public SilverfishEntity(Location location) {
            super(EntityType.SILVERFISH, location);
        }
    }
}
