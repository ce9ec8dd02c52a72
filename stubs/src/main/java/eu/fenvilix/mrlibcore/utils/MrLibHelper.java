// Working replacement for the maker's MrLibCore class MrLibHelper, written from the plug-in's calls: a registry
// of each plug-in's commands, shown as help pages. Bodies are our own.
package eu.fenvilix.mrlibcore.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class MrLibHelper {

    private static final int PAGE_SIZE = 5;
    /** Lower-case plug-in name -> its registered help entry, kept in registration order. */
    private static final Map<String, PluginHelp> REGISTRY = new ConcurrentHashMap<>();
    private static final List<String> ORDER = new ArrayList<>();

    private MrLibHelper() {
    }

    /** One line of a plug-in's help: the command, what it does and an example. */
    public static class CommandInfo {
        private final String command;
        private final String description;
        private final String example;

        public CommandInfo(String command, String description, String example) {
            this.command = command;
            this.description = description;
            this.example = example;
        }

        public String getCommand() {
            return command;
        }

        public String getDescription() {
            return description;
        }

        public String getExample() {
            return example;
        }
    }

    private record PluginHelp(String name, List<CommandInfo> commands) {
    }

    /** Registers (or replaces) the help entries of a plug-in under the given name. */
    public static synchronized void registerPluginCommands(JavaPlugin plugin, String pluginName, List<CommandInfo> commands) {
        String key = pluginName.toLowerCase();
        if (!REGISTRY.containsKey(key)) {
            ORDER.add(key);
        }
        REGISTRY.put(key, new PluginHelp(pluginName, new ArrayList<>(commands)));
    }

    /** Shows one page of a plug-in's commands, with a header and a page footer. */
    public static void showPluginHelp(Player player, String pluginName, int page) {
        PluginHelp help = pluginName == null ? null : REGISTRY.get(pluginName.toLowerCase());
        if (help == null) {
            player.sendMessage(MrLibColors.colorize("&cNo help found for plugin '" + pluginName + "'. Use /muf help to list plugins."));
            return;
        }
        int pages = Math.max(1, (help.commands().size() + PAGE_SIZE - 1) / PAGE_SIZE);
        if (page < 1 || page > pages) {
            player.sendMessage(MrLibColors.colorize("&cInvalid page " + page + "! " + help.name() + " has pages 1-" + pages + "."));
            return;
        }
        player.sendMessage(MrLibColors.colorize("&8&m----------&r &6&l" + help.name() + " &7Help &8&m----------"));
        int from = (page - 1) * PAGE_SIZE;
        int to = Math.min(from + PAGE_SIZE, help.commands().size());
        for (CommandInfo info : help.commands().subList(from, to)) {
            player.sendMessage(MrLibColors.colorize("&e" + info.getCommand() + " &8- &7" + info.getDescription()));
            if (info.getExample() != null && !info.getExample().isEmpty()) {
                player.sendMessage(MrLibColors.colorize("  &8Example: &f" + info.getExample()));
            }
        }
        String footer = "&7Page &e" + page + "&7/&e" + pages;
        if (page < pages) {
            footer += " &8| &7Next page: &e/muf help " + help.name() + " " + (page + 1);
        }
        player.sendMessage(MrLibColors.colorize(footer));
    }

    /** Lists every plug-in that registered help entries. */
    public static synchronized void showRegisteredPlugins(Player player) {
        player.sendMessage(MrLibColors.colorize("&8&m----------&r &6&lRegistered plugins &8&m----------"));
        if (ORDER.isEmpty()) {
            player.sendMessage(MrLibColors.colorize("&7No plugins registered."));
        }
        for (String key : ORDER) {
            PluginHelp help = REGISTRY.get(key);
            player.sendMessage(MrLibColors.colorize("&e- " + help.name() + " &7(" + help.commands().size() + " commands)"));
        }
        player.sendMessage(MrLibColors.colorize("&7Use &e/muf help <plugin> [page] &7for a plugin's commands."));
    }

    /** Forgets every registration; the stand-in plug-in MrLibCore calls this when it is enabled. */
    public static synchronized void clear() {
        REGISTRY.clear();
        ORDER.clear();
    }
}
