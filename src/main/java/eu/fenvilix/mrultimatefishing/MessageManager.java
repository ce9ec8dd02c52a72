package eu.fenvilix.mrultimatefishing;

import eu.fenvilix.mrlibcore.utils.MrLibColors;

import java.io.File;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * MessageManager - zprávy a nastavení itemů z messages.yml
 *
 * Every key lives under the root section "MrUltimateFishing". A key is looked up as given when it
 * already starts with that root, otherwise under it: "fishing.fish-caught" and "Prefix" are read
 * from "MrUltimateFishing.fishing.fish-caught" and "MrUltimateFishing.Prefix".
 */
public class MessageManager {

    private static final String ROOT = "MrUltimateFishing.";
    private static final String DEFAULT_PREFIX = "{#ffde59>}&lMrUltimateFishing{#ffbd59<} &8|";

    private final MrUltimateFishing plugin;
    private final File messagesFile;
    private FileConfiguration messagesConfig;

    public MessageManager(MrUltimateFishing plugin) {
        this.plugin = plugin;
        this.messagesFile = new File(plugin.getDataFolder(), "messages.yml");
        reloadConfig();
    }

    /**
     * Loads messages.yml from the data folder, writing the jar's copy out first when it is missing.
     */
    public void reloadConfig() {
        if (!messagesFile.exists()) {
            // This runs only when the file is absent, so a server's edited messages.yml is never
            // replaced.
            plugin.saveResource("messages.yml", false);
        }
        messagesConfig = YamlConfiguration.loadConfiguration(messagesFile);
    }

    public FileConfiguration getMessagesConfig() {
        return messagesConfig;
    }

    /**
     * ROOT ends with a dot, so "MrUltimateFishing.Prefix" is kept as it is, while "Prefix" and
     * "MrUltimateFishingX" both get the root put in front.
     */
    private String path(String key) {
        return key.startsWith(ROOT) ? key : ROOT + key;
    }

    /**
     * Returns the coloured message, never null. Placeholders come in name/value pairs: a name
     * written with brackets ("[cost]", "{points}") replaces exactly that text, a bare name
     * ("amount") replaces both "{amount}" and "[amount]". A missing key gives a visible
     * "Missing message" text.
     */
    public String getMessage(String key, String... replacements) {
        String message = messagesConfig.getString(path(key));
        if (message == null) {
            plugin.getLogger().warning("Missing message: " + path(key));
            // The text shows the key as it was passed; the log line above shows the full path.
            return translateColors("&cMissing message: " + key);
        }
        // Pairs are read two at a time, so a trailing name without a value is ignored.
        for (int i = 0; i + 1 < replacements.length; i += 2) {
            String name = replacements[i];
            // A null value clears the placeholder instead of printing "null".
            String value = replacements[i + 1] != null ? replacements[i + 1] : "";
            // An empty name would turn into "{}" and "[]" below, so it is skipped.
            if (name == null || name.isEmpty()) continue;
            if (name.startsWith("[") || name.startsWith("{")) {
                message = message.replace(name, value);
            } else {
                // A bare name fills both forms, so "amount" replaces "{amount}" and also
                // "[amount]".
                message = message.replace("{" + name + "}", value).replace("[" + name + "]", value);
            }
        }
        return translateColors(message);
    }

    /**
     * Sends the message with the plugin prefix; players through the plugin's message system,
     * other senders (console) as plain text.
     */
    public void sendMessage(CommandSender sender, String key, String... replacements) {
        String message = getMessage(key, replacements);
        if (sender instanceof Player) {
            plugin.sendMessage((Player) sender, message);
            return;
        }
        // The console line is sent only when prepareMessage leaves some text.
        String text = plugin.prepareMessage(message, true);
        if (!text.isEmpty()) {
            sender.sendMessage(text);
        }
    }

    /**
     * Sends the message to every online player and to the console.
     */
    public void broadcastMessage(String key, String... replacements) {
        String message = getMessage(key, replacements);
        for (Player player : Bukkit.getOnlinePlayers()) {
            plugin.sendMessage(player, message);
        }
        String text = plugin.prepareMessage(message, true);
        if (!text.isEmpty()) {
            Bukkit.getConsoleSender().sendMessage(text);
        }
    }

    /**
     * The coloured prefix from messages.yml ("Prefix").
     */
    public String getPrefixValue() {
        // DEFAULT_PREFIX is used only when messages.yml has no "Prefix" key.
        return translateColors(messagesConfig.getString(path("Prefix"), DEFAULT_PREFIX));
    }

    // Item settings and other plain values (e.g. "Items.dolphin-tail.material")

    public String getConfigString(String key, String defaultValue) {
        return messagesConfig.getString(path(key), defaultValue);
    }

    public boolean getConfigBoolean(String key, boolean defaultValue) {
        return messagesConfig.getBoolean(path(key), defaultValue);
    }

    public List<String> getConfigStringList(String key) {
        return messagesConfig.getStringList(path(key));
    }

    public ConfigurationSection getConfigSection(String key) {
        return messagesConfig.getConfigurationSection(path(key));
    }

    public String translateColors(String text) {
        // Null passes through unchanged, so callers that pass null get null back.
        return text == null ? null : MrLibColors.colorize(text);
    }
}
