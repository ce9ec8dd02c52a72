package eu.fenvilix.mrultimatefishing.utils;

import eu.fenvilix.mrlibcore.utils.MrLibColors;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Utility class for checking Bukkit version compatibility.
 * This plugin is compatible with version 1.21-1.21.8
 */
public class VersionChecker {

    /**
     * Used only to schedule the deferred disable.
     */
    private final JavaPlugin plugin;

    public VersionChecker(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Checks if the current server version is compatible with the plugin.
     * @return true if the plugin can run on this version (supported or older with warning), false otherwise
     */
    public boolean checkVersion() {
        // The result is unused; only getBukkitVersion is parsed.
        Bukkit.getVersion();
        String bukkitVersion = Bukkit.getBukkitVersion();
        String versionNumber = extractVersionNumber(bukkitVersion);

        // A string that starts with "-" gives an empty version, which lands here.
        if (versionNumber == null || versionNumber.isEmpty()) {
            Bukkit.getServer().getConsoleSender().sendMessage(MrLibColors.colorize("&8[&cMrUltimateFishing&8] &cCould not determine server version!"));
            return false;
        }

        // Check if running on supported version (1.21 - 1.21.8)
        if (isSupportedVersion(versionNumber)) {
            Bukkit.getServer().getConsoleSender().sendMessage(MrLibColors.colorize("&8[&aMrUltimateFishing&8] &aRunning on supported version: " + versionNumber));
            Bukkit.getServer().getConsoleSender().sendMessage(MrLibColors.colorize("&8[&aMrUltimateFishing&8] &aSupported versions: 1.21 - 1.21.8"));
            return true;
        }

        // Check if running on older version with bugs (1.18 - 1.20.x)
        if (isOldVersionWithBugs(versionNumber)) {
            Bukkit.getServer().getConsoleSender().sendMessage(MrLibColors.colorize("&8[&eMrUltimateFishing&8] &eWarning: Running on older version " + versionNumber));
            Bukkit.getServer().getConsoleSender().sendMessage(MrLibColors.colorize("&8[&eMrUltimateFishing&8] &eThere may be many bugs on this version and no time will be spent on them as they are old and not supported by me."));
            Bukkit.getServer().getConsoleSender().sendMessage(MrLibColors.colorize("&8[&eMrUltimateFishing&8] &eSupported versions: 1.20.x, 1.21 - 1.21.8"));
            return true;
        }

        // Version is not supported
        Bukkit.getServer().getConsoleSender().sendMessage(MrLibColors.colorize("&8[&cMrUltimateFishing&8] &cUnsupported server version: " + versionNumber));
        Bukkit.getServer().getConsoleSender().sendMessage(MrLibColors.colorize("&8[&cMrUltimateFishing&8] &cSupported versions: 1.20.x, 1.21 - 1.21.8"));
        Bukkit.getServer().getConsoleSender().sendMessage(MrLibColors.colorize("&8[&cMrUltimateFishing&8] &cPlugin will be disabled."));
        
        // Disable the plugin
        Bukkit.getScheduler().runTask(plugin, () -> {
            Bukkit.getPluginManager().disablePlugin(plugin);
        });
        
        // Returns false both for an unreadable version and for an unsupported one, but only the
        // unsupported case also schedules the disable.
        return false;
    }

    /**
     * Extracts the version number from the Bukkit version string.
     * Example: "1.21.4-R0.1-SNAPSHOT" -> "1.21.4"
     * @param bukkitVersion The full Bukkit version string
     * @return The extracted version number
     */
    private String extractVersionNumber(String bukkitVersion) {
        // Format: "1.21.4-R0.1-SNAPSHOT" -> extract "1.21.4"
        if (bukkitVersion.contains("-")) {
            // Keeps everything before the first hyphen. For example, "1.21.4-R0.1-SNAPSHOT" gives
            // "1.21.4".
            return bukkitVersion.substring(0, bukkitVersion.indexOf("-"));
        }
        return bukkitVersion;
    }

    /**
     * Checks if the version is in the supported range (1.21 - 1.21.8).
     * @param version The version number to check
     * @return true if the version is supported, false otherwise
     */
    private boolean isSupportedVersion(String version) {
        // Check for 1.21.x versions
        if (version.startsWith("1.21")) {
            // 1.21 is supported
            if (version.equals("1.21")) {
                return true;
            }
            
            // Check for 1.21.1 - 1.21.8
            if (version.matches("1\\.21\\.[1-8]")) {
                return true;
            }
            
            // 1.21.9 and above are NOT supported
            if (version.matches("1\\.21\\.([9-9]|[1-9][0-9]+)")) {
                return false;
            }

            // Any other 1.21 variant is accepted
            return true;
        }

        return false;
    }

    /**
     * Checks if the version is an older supported version with bugs (1.18 - 1.20.x).
     * @param version The version number to check
     * @return true if the version is 1.18.x - 1.20.x, false otherwise
     */
    private boolean isOldVersionWithBugs(String version) {
        // Support 1.18, 1.19 and 1.20 versions (may have bugs but still functional)
        return version.startsWith("1.18") || version.startsWith("1.19") || version.startsWith("1.20");
    }
}
