// Working replacement for the maker's MrLibCore class MrLibHologramManager, written from the plug-in's calls:
// holograms kept as data (id, location, lines) and printed on the console; nothing is drawn. Bodies are our own.
package eu.fenvilix.mrlibcore.holograms;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;

public final class MrLibHologramManager {

    /** The one provider this replacement has: text held as data. */
    private static final String TEXT_DISPLAY = "MrLibCore-TextDisplay";
    private static final MrLibHologramManager INSTANCE = new MrLibHologramManager();

    private final Map<String, Hologram> holograms = new ConcurrentSkipListMap<>();
    private String provider = TEXT_DISPLAY;

    private record Hologram(Location location, List<String> lines) {
    }

    private MrLibHologramManager() {
    }

    public static MrLibHologramManager getInstance() {
        return INSTANCE;
    }

    /** Switches provider; only "MrLibCore-TextDisplay" exists, any other name fails and changes nothing. */
    public boolean setProvider(String name) {
        if (!TEXT_DISPLAY.equalsIgnoreCase(name)) {
            return false;
        }
        provider = TEXT_DISPLAY;
        return true;
    }

    public boolean isEnabled() {
        return provider != null;
    }

    public String getActiveProviderName() {
        return provider;
    }

    /** Creates (or replaces) a hologram. */
    public boolean createHologram(String id, Location location, List<String> lines) {
        Hologram hologram = new Hologram(location.clone(), new ArrayList<>(lines));
        holograms.put(id, hologram);
        Bukkit.getConsoleSender().sendMessage("[MrLibCore] Hologram created: " + describe(id, hologram));
        return true;
    }

    /** Replaces the lines of an existing hologram; false when there is none with that id. */
    public boolean updateHologram(String id, List<String> lines) {
        Hologram old = holograms.get(id);
        if (old == null) {
            return false;
        }
        holograms.put(id, new Hologram(old.location(), new ArrayList<>(lines)));
        return true;
    }

    public boolean deleteHologram(String id) {
        if (holograms.remove(id) == null) {
            return false;
        }
        Bukkit.getConsoleSender().sendMessage("[MrLibCore] Hologram deleted: " + id);
        return true;
    }

    public boolean hologramExists(String id) {
        return holograms.containsKey(id);
    }

    /** One line per hologram, sorted by id: "id @ world x y z: line1 | line2" (console verb holograms). */
    public List<String> listHolograms() {
        List<String> out = new ArrayList<>();
        holograms.forEach((id, hologram) -> out.add(describe(id, hologram)));
        return out;
    }

    /** Forgets every hologram; the stand-in plug-in MrLibCore calls this when it is enabled. */
    public void clear() {
        holograms.clear();
        provider = TEXT_DISPLAY;
    }

    private static String describe(String id, Hologram hologram) {
        Location l = hologram.location();
        String world = l.getWorld() != null ? l.getWorld().getName() : "?";
        return id + " @ " + world + " " + l.getX() + " " + l.getY() + " " + l.getZ() + ": "
                + String.join(" | ", hologram.lines()).replace('\u00a7', '&');
    }
}
