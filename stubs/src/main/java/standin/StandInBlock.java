// Stand-in server: a block of a StandInWorld, read and written through the world's block map; our own code.
package standin;

import java.util.Objects;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;

public class StandInBlock implements Block {
    private final StandInWorld world;
    private final int x;
    private final int y;
    private final int z;

    public StandInBlock(StandInWorld world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public Material getType() {
        return world.getType(x, y, z);
    }

    @Override
    public void setType(Material type) {
        world.setType(x, y, z, type);
    }

    @Override
    public Biome getBiome() {
        // Gives the world's single biome whatever the block's position, unlike Bukkit, where each
        // block has its own biome.
        return world.getBiome();
    }

    @Override
    public World getWorld() {
        return world;
    }

    /** The block's corner, as a real server gives it. */
    @Override
    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    /** The block as it is now, kept as it was when the block changes later. */
    public BlockState getState() {
        Material type = getType();
        return new BlockState() {
            @Override
            public Material getType() {
                return type;
            }
        };
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof StandInBlock)) {
            return false;
        }
        StandInBlock other = (StandInBlock) o;
        return world == other.world && x == other.x && y == other.y && z == other.z;
    }

    @Override
    public int hashCode() {
        return Objects.hash(world.getName(), x, y, z);
    }

    @Override
    public String toString() {
        return "StandInBlock{" + getType() + " at " + x + " " + y + " " + z + "}";
    }
}
