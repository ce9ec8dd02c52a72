// Working replacement for the maker's MrLibCore class MrLibConsoleSayer, written from the plug-in's calls:
// success and error lines on the server console. Bodies are our own.
package eu.fenvilix.mrlibcore.utils;

import org.bukkit.Bukkit;

public final class MrLibConsoleSayer {

    private static final String PREFIX = "&8[&bMrLibCore&8] ";

    private MrLibConsoleSayer() {
    }

    public static void MrSay_Success(String message) {
        Bukkit.getConsoleSender().sendMessage(MrLibColors.colorize(PREFIX + "&a" + message));
    }

    public static void MrSay_Error(String message) {
        Bukkit.getConsoleSender().sendMessage(MrLibColors.colorize(PREFIX + "&c" + message));
    }
}
