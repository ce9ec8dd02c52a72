// Stand-in for the Bukkit API type org.bukkit.plugin.Plugin, members the plug-in and the stand-in server call only.
package org.bukkit.plugin;

import java.util.logging.Logger;

public interface Plugin {
    boolean isEnabled();

    void onDisable();

    void onEnable();

    Logger getLogger();

    String getName();
}
