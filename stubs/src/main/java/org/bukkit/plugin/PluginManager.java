// Stand-in for the Bukkit API type org.bukkit.plugin.PluginManager, members the plug-in and the stand-in server call
// only.
package org.bukkit.plugin;

import org.bukkit.event.Listener;

public interface PluginManager {
    Plugin getPlugin(String name);

    Plugin[] getPlugins();

    void disablePlugin(Plugin plugin);

    void registerEvents(Listener listener, Plugin plugin);
}
