/*
 * Chooses one hologram backend, CMI or DecentHolograms, from the config key
 * MrUltimateFishing.HologramProvider and routes create, remove and update calls to it by hologram
 * id. The constructor resolves the backend once and sets provider and hologramsEnabled. After
 * that, each public method checks isHologramsEnabled, then switches on provider to reach a private
 * helper for that backend. Failures all end in a false return, whether the backend is missing, the
 * id is unknown or the library throws, and most of them also print a colored console message. The
 * provider is never read again, so a changed config setting only takes effect in a new instance.
 */
package eu.fenvilix.mrultimatefishing;

import com.Zrips.CMI.CMI;
import com.Zrips.CMI.Modules.Holograms.CMIHologram;

import eu.decentsoftware.holograms.api.DHAPI;
import eu.decentsoftware.holograms.api.holograms.Hologram;
import eu.fenvilix.mrultimatefishing.utils.ColorSystem;

import java.util.Arrays;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Manager pro práci s různými hologram API
 */
public class HologramManager {
    
    /**
     * Supplies the config that picks the provider and the plugin manager used to test whether CMI
     * or DecentHolograms is loaded.
     */
    private final JavaPlugin plugin;
    private final ConfigManager configManager;
    /**
     * Every branch of setupHologramProvider assigns this field, so it is never null once the
     * constructor returns. NONE means hologram calls are refused.
     */
    private HologramProvider provider;
    /**
     * Set to true only on the two success paths, together with a provider other than NONE.
     */
    private boolean hologramsEnabled = false;
    
    public enum HologramProvider {
        CMI_HOLOGRAMS,
        DECENT_HOLOGRAMS,
        NONE
    }
    
    public HologramManager(JavaPlugin plugin, ConfigManager configManager) {
        this.plugin = plugin;
        this.configManager = configManager;
        // The backend is resolved during construction, so the plugin's config must already be
        // readable when this object is created.
        setupHologramProvider();
    }
    
    /**
     * Nastavení provideru podle konfigurace a uživatelského výběru
     */
    private void setupHologramProvider() {
        // When the key is absent it falls back to DecentHolograms. The comparison below ignores
        // case, so a value of "decentholograms" also selects DecentHolograms.
        String configProvider = plugin.getConfig().getString("MrUltimateFishing.HologramProvider", "DecentHolograms");
        
        // Kontrola konkrétně vybraného provideru
        if (configProvider.equalsIgnoreCase("CMIHolograms")) {
            // Checks that CMI is loaded by name before any CMI class is used. If it is missing,
            // the provider becomes NONE and a console message says so.
            if (plugin.getServer().getPluginManager().getPlugin("CMI") != null) {
                try {
                    // Test pokud je hologram modul dostupný v CMI
                    if (CMI.getInstance().getHologramManager() != null) {
                        // CMI is chosen only if its hologram manager exists. A null manager means
                        // the module is switched off, and the provider becomes NONE.
                        provider = HologramProvider.CMI_HOLOGRAMS;
                        hologramsEnabled = true;
                        Bukkit.getServer().getConsoleSender().sendMessage(ColorSystem.colorize("&8[&aMrUltimateFishing&8] &aCMIHolograms integration enabled!"));
                    } else {
                        Bukkit.getServer().getConsoleSender().sendMessage(ColorSystem.colorize("&8[&aMrUltimateFishing&8] &cCMI plugin found but hologram module is disabled! Hologram features will not be functional."));
                        provider = HologramProvider.NONE;
                    }
                } catch (Exception e) {
                    Bukkit.getServer().getConsoleSender().sendMessage(ColorSystem.colorize("&8[&aMrUltimateFishing&8] &cFailed to initialize CMIHolograms integration: " + e.getMessage() + ". Hologram features will not be functional."));
                    provider = HologramProvider.NONE;
                }
            } else {
                Bukkit.getServer().getConsoleSender().sendMessage(ColorSystem.colorize("&8[&aMrUltimateFishing&8] &cCMI plugin not found! Hologram features will not be functional."));
                provider = HologramProvider.NONE;
            }
        }
        else if (configProvider.equalsIgnoreCase("DecentHolograms")) {
            if (plugin.getServer().getPluginManager().getPlugin("DecentHolograms") != null) {
                try {
                    // Test pokud je API dostupné
                    DHAPI.class.getName();
                    // DecentHolograms is enabled once the plugin is found and the DHAPI class can
                    // be referenced. No further probe of the API is made.
                    provider = HologramProvider.DECENT_HOLOGRAMS;
                    hologramsEnabled = true;
                    Bukkit.getServer().getConsoleSender().sendMessage(ColorSystem.colorize("&8[&aMrUltimateFishing&8] &aDecentHolograms integration enabled!"));
                } catch (Exception e) {
                    Bukkit.getServer().getConsoleSender().sendMessage(ColorSystem.colorize("&8[&aMrUltimateFishing&8] &cFailed to initialize DecentHolograms integration: " + e.getMessage() + ". Hologram features will not be functional."));
                    provider = HologramProvider.NONE;
                }
            } else {
                Bukkit.getServer().getConsoleSender().sendMessage(ColorSystem.colorize("&8[&aMrUltimateFishing&8] &cDecentHolograms plugin not found! Hologram features will not be functional."));
                provider = HologramProvider.NONE;
            }
        }
        else {
            Bukkit.getServer().getConsoleSender().sendMessage(ColorSystem.colorize("&8[&aMrUltimateFishing&8] &cUnknown hologram provider '" + configProvider + "'. Valid options: CMIHolograms, DecentHolograms. Hologram features will not be functional."));
            provider = HologramProvider.NONE;
        }
    }
    
    /**
     * Kontrola zda jsou hologramy zapnuté
     */
    public boolean isHologramsEnabled() {
        // The second test guards against hologramsEnabled and provider ever disagreeing. As
        // assigned in setupHologramProvider, both conditions are true together or false together.
        return hologramsEnabled && provider != HologramProvider.NONE;
    }
    
    /**
     * Získání aktuálně používaného provideru
     */
    public HologramProvider getProvider() {
        return provider;
    }
    
    /**
     * Vytvoření hologramu na zadané lokaci
     * @param id ID hologramu
     * @param location Lokace hologramu
     * @param lines Řádky hologramu
     * @return true pokud byl hologram úspěšně vytvořen
     */
    public boolean createHologram(String id, Location location, List<String> lines) {
        // Returns false silently when no backend is active, so callers cannot tell this case apart
        // from a failed create.
        if (!isHologramsEnabled()) return false;
        
        try {
            // The default branch covers NONE, which the guard above has already turned away.
            switch (provider) {
                case CMI_HOLOGRAMS:
                    return createCMIHologram(id, location, lines);
                case DECENT_HOLOGRAMS:
                    return createDecentHologram(id, location, lines);
                default:
                    return false;
            }
        } catch (Exception e) {
            // Catches anything a helper lets escape. The helpers catch Exception themselves, so
            // most backend errors are logged and returned as false there instead.
            Bukkit.getServer().getConsoleSender().sendMessage(ColorSystem.colorize("&8[&aMrUltimateFishing&8] &cError creating hologram '" + id + "': " + e.getMessage()));
            return false;
        }
    }
    
    /**
     * Vytvoření jednořádkového hologramu
     */
    public boolean createHologram(String id, Location location, String line) {
        // Wraps the single line in a one-element list. For example, "Hello" becomes ["Hello"] and
        // follows the same path as a multi-line hologram.
        return createHologram(id, location, Arrays.asList(line));
    }
    
    /**
     * Odstranění hologramu
     * @param id ID hologramu
     * @return true pokud byl hologram úspěšně odstraněn
     */
    public boolean removeHologram(String id) {
        // Returns false when holograms are off, when the id is unknown, or when the backend
        // throws.
        if (!isHologramsEnabled()) return false;
        
        try {
            switch (provider) {
                case CMI_HOLOGRAMS:
                    return removeCMIHologram(id);
                case DECENT_HOLOGRAMS:
                    return removeDecentHologram(id);
                default:
                    return false;
            }
        } catch (Exception e) {
            Bukkit.getServer().getConsoleSender().sendMessage(ColorSystem.colorize("&8[&aMrUltimateFishing&8] &cError removing hologram '" + id + "': " + e.getMessage()));
            return false;
        }
    }
    
    /**
     * Aktualizace textu hologramu
     * @param id ID hologramu
     * @param lines Nové řádky hologramu
     * @return true pokud byl hologram úspěšně aktualizován
     */
    public boolean updateHologram(String id, List<String> lines) {
        // Replaces the whole set of lines for an existing hologram. It never creates one, so an
        // unknown id returns false.
        if (!isHologramsEnabled()) return false;
        
        try {
            switch (provider) {
                case CMI_HOLOGRAMS:
                    return updateCMIHologram(id, lines);
                case DECENT_HOLOGRAMS:
                    return updateDecentHologram(id, lines);
                default:
                    return false;
            }
        } catch (Exception e) {
            Bukkit.getServer().getConsoleSender().sendMessage(ColorSystem.colorize("&8[&aMrUltimateFishing&8] &cError updating hologram '" + id + "': " + e.getMessage()));
            return false;
        }
    }
    
    // ===== CMI Holograms Methods =====
    
    private boolean createCMIHologram(String id, Location location, List<String> lines) {
        try {
            // Builds the CMI hologram and sets its lines first, then registers it with CMI's
            // manager. Registration is the step that makes the manager aware of it.
            CMIHologram hologram = new CMIHologram(id, location);
            hologram.setLines(lines);
            CMI.getInstance().getHologramManager().addHologram(hologram);
            return true;
        } catch (Exception e) {
            Bukkit.getServer().getConsoleSender().sendMessage(ColorSystem.colorize("&8[&aMrUltimateFishing&8] &cFailed to create CMI hologram: " + e.getMessage()));
            return false;
        }
    }
    
    /**
     * Looks the hologram up by its id. An unknown id returns false without a console message.
     */
    private boolean removeCMIHologram(String id) {
        try {
            CMIHologram hologram = CMI.getInstance().getHologramManager().getByName(id);
            if (hologram != null) {
                CMI.getInstance().getHologramManager().removeHolo(hologram);
                return true;
            }
            return false;
        } catch (Exception e) {
            Bukkit.getServer().getConsoleSender().sendMessage(ColorSystem.colorize("&8[&aMrUltimateFishing&8] &cFailed to remove CMI hologram: " + e.getMessage()));
            return false;
        }
    }
    
    /**
     * Finds the hologram by id and replaces its lines. The call to update() follows so the new
     * text is applied to the hologram.
     */
    private boolean updateCMIHologram(String id, List<String> lines) {
        try {
            CMIHologram hologram = CMI.getInstance().getHologramManager().getByName(id);
            if (hologram != null) {
                hologram.setLines(lines);
                hologram.update();
                return true;
            }
            return false;
        } catch (Exception e) {
            Bukkit.getServer().getConsoleSender().sendMessage(ColorSystem.colorize("&8[&aMrUltimateFishing&8] &cFailed to update CMI hologram: " + e.getMessage()));
            return false;
        }
    }
    
    // ===== DecentHolograms Methods =====
    
    private boolean createDecentHologram(String id, Location location, List<String> lines) {
        try {
            // Success is judged only by DHAPI returning a non-null hologram.
            Hologram hologram = DHAPI.createHologram(id, location, lines);
            return hologram != null;
        } catch (Exception e) {
            Bukkit.getServer().getConsoleSender().sendMessage(ColorSystem.colorize("&8[&aMrUltimateFishing&8] &cFailed to create Decent hologram: " + e.getMessage()));
            return false;
        }
    }
    
    /**
     * Deletes through the Hologram object returned by DHAPI.getHologram. An unknown id returns
     * false without a console message.
     */
    private boolean removeDecentHologram(String id) {
        try {
            Hologram hologram = DHAPI.getHologram(id);
            if (hologram != null) {
                hologram.delete();
                return true;
            }
            return false;
        } catch (Exception e) {
            Bukkit.getServer().getConsoleSender().sendMessage(ColorSystem.colorize("&8[&aMrUltimateFishing&8] &cFailed to remove Decent hologram: " + e.getMessage()));
            return false;
        }
    }
    
    /**
     * Hands the full new line list to DHAPI.setHologramLines. An unknown id returns false.
     */
    private boolean updateDecentHologram(String id, List<String> lines) {
        try {
            Hologram hologram = DHAPI.getHologram(id);
            if (hologram != null) {
                DHAPI.setHologramLines(hologram, lines);
                return true;
            }
            return false;
        } catch (Exception e) {
            Bukkit.getServer().getConsoleSender().sendMessage(ColorSystem.colorize("&8[&aMrUltimateFishing&8] &cFailed to update Decent hologram: " + e.getMessage()));
            return false;
        }
    }
}
