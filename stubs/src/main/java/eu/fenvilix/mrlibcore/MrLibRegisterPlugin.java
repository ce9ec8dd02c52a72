// Working replacement for the maker's MrLibCore class MrLibRegisterPlugin, written from the plug-in's calls:
// keeps the plug-ins that registered with the library. Bodies are our own.
package eu.fenvilix.mrlibcore;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import eu.fenvilix.mrlibcore.utils.MrLibConsoleSayer;

import org.bukkit.plugin.java.JavaPlugin;

public final class MrLibRegisterPlugin {

    private static final Map<String, JavaPlugin> PLUGINS = new ConcurrentHashMap<>();

    private MrLibRegisterPlugin() {
    }

    /** Registers a plug-in under its id and says so on the console. */
    public static void register(JavaPlugin plugin, String id) {
        PLUGINS.put(id.toLowerCase(), plugin);
        MrLibConsoleSayer.MrSay_Success("Registered plugin " + plugin.getName() + " (" + id + ")");
    }
}
