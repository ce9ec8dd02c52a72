// Stand-in server: a small org.bukkit.Server for the plug-in (plug-in loading from plugin.yml, commands with
// permissions, events, a scheduler run by ticks, players, worlds, boss bars) and its console verbs; our own code.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

public class StandInServer implements Server {
    private final File runFolder;
    private final Logger logger;
    private final StandInPluginManager pluginManager = new StandInPluginManager(this);
    private final StandInScheduler scheduler = new StandInScheduler();
    private final StandInConsoleSender console = new StandInConsoleSender(this);
    private final StandInItemFactory itemFactory = new StandInItemFactory();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final Map<String, Object> permissionDefaults = new LinkedHashMap<>();
    private final Map<String, Map<String, Boolean>> permissionChildren = new LinkedHashMap<>();
    private final Map<UUID, Player> players = new LinkedHashMap<>();
    private final Map<UUID, String> knownNames = new LinkedHashMap<>();
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private List<String> captured;
    private boolean stopped;

    protected StandInServer(File runFolder) {
        this.runFolder = runFolder;
        this.logger = Logger.getLogger("Minecraft");
        for (Handler handler : logger.getHandlers()) {
            logger.removeHandler(handler);
        }
        logger.setUseParentHandlers(false);
        logger.addHandler(new PrintHandler(""));
        StandInWorld world = new StandInWorld(this, "world");
        world.loadBlocks(new File(runFolder, "world/blocks.txt"));
        worlds.put(world.getName(), world);
        // Names of players who were here before, as a real server keeps them in its user cache
        try {
            File cache = new File(runFolder, "usercache.txt");
            for (String line : cache.exists() ? Files.readAllLines(cache.toPath()) : List.<String>of()) {
                String[] parts = line.split(" ");
                knownNames.put(UUID.fromString(parts[0]), parts[1]);
            }
        } catch (IOException | RuntimeException e) {
            print("Could not read usercache.txt: " + e);
        }
    }

    // ---- start, run, stop ----

    /**
     * Starts a server over runFolder with the stand-in plug-ins and the plug-in: from pluginJar, or (null) from the
     * class path. The clock does not run: only tick moves time.
     */
    public static StandInServer start(File runFolder, boolean withMrLibCore, File pluginJar) {
        StandInServer server = new StandInServer(runFolder);
        Bukkit.setServer(server);
        new File(runFolder, "plugins").mkdirs();
        List<JavaPlugin> loaded = new ArrayList<>();
        ClassLoader own = StandInServer.class.getClassLoader();
        if (withMrLibCore) {
            loaded.add(server.load(new MrLibCoreStandIn(), "MrLibCore", "1.0", own));
        }
        loaded.add(server.load(new PlaceholderAPIStandIn(), "PlaceholderAPI", "1.0", own));
        loaded.add(server.load(new MrCommunityQuestStandIn(), "MrCommunityQuest", "1.0", own));
        JavaPlugin main = server.loadFromYaml(pluginJar);
        if (main != null) {
            loaded.add(main);
        }
        for (JavaPlugin plugin : loaded) {
            try {
                plugin.onLoad();
            } catch (Throwable e) {
                server.logger.log(Level.SEVERE, "Error initializing plugin " + plugin.getName(), e);
            }
        }
        for (JavaPlugin plugin : loaded) {
            server.pluginManager.enablePlugin(plugin);
            if (!plugin.isEnabled()) {
                server.logger.warning(plugin.getName() + " is disabled");
            }
        }
        server.logger.info("Done: " + loaded.size() + " plug-ins loaded");
        return server;
    }

    /** Loads the plug-in that plugin.yml names, from the jar or from the class path; null when that fails. */
    private JavaPlugin loadFromYaml(File pluginJar) {
        ClassLoader loader;
        URL yml;
        try {
            if (pluginJar != null) {
                URLClassLoader jarLoader = new URLClassLoader(new URL[] {pluginJar.toURI().toURL()},
                        StandInServer.class.getClassLoader());
                loader = jarLoader;
                yml = jarLoader.findResource("plugin.yml");
            } else {
                loader = Thread.currentThread().getContextClassLoader();
                if (loader == null) {
                    loader = StandInServer.class.getClassLoader();
                }
                yml = loader.getResource("plugin.yml");
            }
            if (yml == null) {
                logger.severe("Could not load plugin: plugin.yml not found in "
                        + (pluginJar != null ? pluginJar : "the class path"));
                return null;
            }
            YamlConfiguration description;
            try (InputStream in = yml.openStream()) {
                description = YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
            String name = description.getString("name");
            String main = description.getString("main");
            Class<? extends JavaPlugin> mainClass = Class.forName(main, true, loader).asSubclass(JavaPlugin.class);
            JavaPlugin plugin = mainClass.getDeclaredConstructor().newInstance();
            load(plugin, name, description.getString("version", "1.0"), loader);
            readCommands(plugin, description.getConfigurationSection("commands"));
            readPermissions(description.getConfigurationSection("permissions"));
            return plugin;
        } catch (IOException | ReflectiveOperationException | RuntimeException e) {
            logger.log(Level.SEVERE, "Could not load plugin " + (pluginJar != null ? pluginJar : "from the class path"),
                    e);
            return null;
        }
    }

    private JavaPlugin load(JavaPlugin plugin, String name, String version, ClassLoader loader) {
        File dataFolder = new File(new File(runFolder, "plugins"), name);
        Logger pluginLogger = Logger.getAnonymousLogger();
        pluginLogger.setUseParentHandlers(false);
        pluginLogger.addHandler(new PrintHandler("[" + name + "] "));
        plugin.init(this, name, dataFolder, loader, pluginLogger);
        pluginManager.addPlugin(plugin, version);
        pluginLogger.info("Loading " + name + " v" + version);
        return plugin;
    }

    private void readCommands(Plugin plugin, ConfigurationSection section) {
        if (section == null) {
            return;
        }
        for (String name : section.getKeys(false)) {
            PluginCommand command = new PluginCommand(name, plugin);
            ConfigurationSection info = section.getConfigurationSection(name);
            List<String> aliases = new ArrayList<>();
            if (info != null) {
                command.setUsage(info.getString("usage", ""));
                command.setPermission(info.getString("permission"));
                command.setPermissionMessage(info.getString("permission-message"));
                Object alias = info.get("aliases");
                if (alias instanceof List) {
                    for (Object item : (List<?>) alias) {
                        aliases.add(String.valueOf(item));
                    }
                } else if (alias != null) {
                    aliases.add(String.valueOf(alias));
                }
            }
            commands.putIfAbsent(name.toLowerCase(Locale.ROOT), command);
            commands.putIfAbsent(plugin.getName().toLowerCase(Locale.ROOT) + ":" + name.toLowerCase(Locale.ROOT),
                    command);
            for (String alias : aliases) {
                commands.putIfAbsent(alias.toLowerCase(Locale.ROOT), command);
            }
        }
    }

    private void readPermissions(ConfigurationSection section) {
        if (section == null) {
            return;
        }
        for (String node : section.getKeys(false)) {
            ConfigurationSection info = section.getConfigurationSection(node);
            if (info == null) {
                continue;
            }
            permissionDefaults.put(node, info.get("default", "op"));
            ConfigurationSection children = info.getConfigurationSection("children");
            if (children != null) {
                Map<String, Boolean> map = new LinkedHashMap<>();
                for (String child : children.getKeys(false)) {
                    map.put(child, children.getBoolean(child, true));
                }
                permissionChildren.put(node, map);
            }
        }
    }

    /**
     * Whether a player has a permission: an op has all; else a node granted (by the perm verb) or a child of one,
     * else the default that plugin.yml declares for it or for a parent (true, false, op, not op; op when undeclared).
     */
    public boolean hasPermission(boolean op, Collection<String> granted, String node) {
        if (op) {
            return true;
        }
        Set<String> effective = new HashSet<>();
        for (String grant : granted) {
            addWithChildren(grant, effective);
        }
        for (Map.Entry<String, Object> entry : permissionDefaults.entrySet()) {
            if (defaultApplies(entry.getValue(), false)) {
                addWithChildren(entry.getKey(), effective);
            }
        }
        return effective.contains(node.toLowerCase(Locale.ROOT));
    }

    private void addWithChildren(String node, Set<String> into) {
        if (!into.add(node.toLowerCase(Locale.ROOT))) {
            return;
        }
        for (Map.Entry<String, Map<String, Boolean>> entry : permissionChildren.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(node)) {
                for (Map.Entry<String, Boolean> child : entry.getValue().entrySet()) {
                    // A child set to false is only left out here, so it stays granted if another
                    // grant or default adds it; in Bukkit a false child sets that permission to
                    // false for whoever holds the parent.
                    if (child.getValue()) {
                        addWithChildren(child.getKey(), into);
                    }
                }
            }
        }
    }

    private static boolean defaultApplies(Object value, boolean op) {
        String text = String.valueOf(value).trim().toLowerCase(Locale.ROOT);
        // Only these spellings count here, and any other value gives false; Bukkit's
        // PermissionDefault also accepts isoperator, admin and isadmin for op, and !operator,
        // notoperator, !admin and notadmin for not op.
        switch (text) {
            case "true":
                return true;
            case "op":
            case "isop":
            case "operator":
                return op;
            case "not op":
            case "notop":
            case "!op":
            case "not_op":
                return !op;
            default:
                return false;
        }
    }

    /** Runs one console line (see the verbs in the README) and returns every line printed meanwhile. */
    public synchronized String run(String line) {
        boolean outer = captured == null;
        if (outer) {
            captured = new ArrayList<>();
        }
        int start = captured.size();
        try {
            execute(line);
        } catch (Throwable e) {
            logger.log(Level.SEVERE, "Error running \"" + line + "\"", e);
        }
        List<String> lines = new ArrayList<>(captured.subList(start, captured.size()));
        if (outer) {
            captured = null;
        }
        return String.join("\n", lines);
    }

    private void execute(String untrimmed) {
        String line = untrimmed.trim();
        if (line.isEmpty() || line.startsWith("#")) {
            return;
        }
        if (line.startsWith("/")) {
            dispatchOrComplain(console, line.substring(1));
            return;
        }
        String[] words = line.split("\\s+");
        String verb = words[0].toLowerCase(Locale.ROOT);
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        if (words.length > 1 && words[1].startsWith("/") && !isVerb(verb)) {
            Player player = getPlayerExact(words[0]);
            if (player == null) {
                print("No player " + words[0] + " is online");
            } else {
                int slash = line.indexOf('/');
                dispatchOrComplain(player, line.substring(slash + 1));
            }
            return;
        }
        switch (verb) {
            case "join": PlayerVerbs.join(this, args); break;
            case "quit": PlayerVerbs.quit(this, args); break;
            case "op": PlayerVerbs.op(this, args); break;
            case "perm": PlayerVerbs.perm(this, args); break;
            case "open": PlayerVerbs.open(this, args); break;
            case "inv": PlayerVerbs.inv(this, args); break;
            case "hold": PlayerVerbs.hold(this, args); break;
            case "give": PlayerVerbs.give(this, args); break;
            case "click": PlayerVerbs.click(this, args); break;
            case "drag": PlayerVerbs.drag(this, args); break;
            case "close": PlayerVerbs.close(this, args); break;
            case "sneak": PlayerVerbs.sneak(this, args); break;
            case "fish": PlayerVerbs.fish(this, args); break;
            case "kill": PlayerVerbs.kill(this, args); break;
            case "place": PlayerVerbs.place(this, args); break;
            case "break": PlayerVerbs.breakBlock(this, args); break;
            case "use": PlayerVerbs.use(this, args); break;
            case "tick": tick(args.length > 0 ? Integer.parseInt(args[0]) : 1); break;
            case "stop": stop(); break;
            case "money": money(args); break;
            case "food": PlayerVerbs.food(this, args); break;
            case "weather": weather(args); break;
            case "papi": papi(line, args); break;
            case "tab": tab(untrimmed, args); break;
            case "holograms": holograms(); break;
            default: print("Unknown verb \"" + words[0] + "\". Verbs: join quit op perm /command <player> /command"
                    + " open inv hold give click drag close sneak fish kill place break use tick money food weather papi"
                    + " tab holograms stop");
        }
    }

    private static boolean isVerb(String word) {
        return Arrays.asList("join", "quit", "op", "perm", "open", "inv", "hold", "give", "click", "drag", "close",
                "sneak", "fish", "kill", "place", "break", "use", "tick", "stop", "money", "food", "weather", "papi",
                "tab", "holograms").contains(word);
    }

    private void dispatchOrComplain(CommandSender sender, String commandLine) {
        if (!dispatchCommand(sender, commandLine)) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
        }
    }

    private void money(String[] args) {
        if (args.length == 0) {
            print("Usage: money <player> [<amount>]");
            return;
        }
        Player player = getPlayerExact(args[0]);
        if (player == null) {
            print("No player " + args[0] + " is online");
            return;
        }
        eu.fenvilix.mrlibcore.economy.MrLibVaultManager economy =
                eu.fenvilix.mrlibcore.economy.MrLibVaultManager.getInstance();
        if (args.length > 1) {
            economy.setBalance(player, Double.parseDouble(args[1]));
        }
        print(player.getName() + " balance: " + economy.getBalance(player));
    }

    /** weather <clear|rain|thunder>: rain is a storm, thunder a storm with thunder. */
    private void weather(String[] args) {
        String kind = args.length > 0 ? args[0].toLowerCase(Locale.ROOT) : "";
        if (!List.of("clear", "rain", "thunder").contains(kind)) {
            print("Usage: weather <clear|rain|thunder>");
            return;
        }
        StandInWorld world = (StandInWorld) getMainWorld();
        world.setStorm(!kind.equals("clear"));
        world.setThundering(kind.equals("thunder"));
        print("Weather in " + world.getName() + ": " + kind);
    }

    private void papi(String line, String[] args) {
        if (args.length < 2) {
            print("Usage: papi <player> <text>");
            return;
        }
        Player player = getPlayerExact(args[0]);
        if (player == null) {
            print("No player " + args[0] + " is online");
            return;
        }
        String text = line.substring(line.indexOf(args[0], "papi".length()) + args[0].length()).trim();
        print(plain(PlaceholderAPIStandIn.setPlaceholders(player, text)));
    }

    /**
     * tab <player> /<command line>: asks the command's tab completer for the last word (the line may end in a
     * space), as a client's tab key does, and prints the suggestions on one line.
     */
    private void tab(String line, String[] args) {
        if (args.length < 2 || !args[1].startsWith("/")) {
            print("Usage: tab <player> /<command line>");
            return;
        }
        Player player = getPlayerExact(args[0]);
        if (player == null) {
            print("No player " + args[0] + " is online");
            return;
        }
        String[] words = line.substring(line.indexOf('/') + 1).split(" ", -1);
        PluginCommand command = getPluginCommand(words[0]);
        if (command == null || command.getTabCompleter() == null) {
            print("No completions for /" + words[0]);
            return;
        }
        List<String> suggestions = command.getTabCompleter().onTabComplete(player, command, words[0],
                Arrays.copyOfRange(words, 1, words.length));
        ((StandInPlayer) player).show("(tab) " + String.join(" ", suggestions));
    }

    private void holograms() {
        List<String> list = eu.fenvilix.mrlibcore.holograms.MrLibHologramManager.getInstance().listHolograms();
        if (list.isEmpty()) {
            print("No holograms");
        }
        for (String hologram : list) {
            print(plain(hologram));
        }
    }

    /** Runs n ticks of the scheduler. */
    public synchronized void tick(int n) {
        for (int i = 0; i < n && !stopped; i++) {
            scheduler.tick();
        }
    }

    /** Stops the server: players quit, plug-ins are disabled in reverse order (their onDisable saves). */
    public synchronized void stop() {
        if (stopped) {
            return;
        }
        for (Player player : new ArrayList<>(players.values())) {
            try {
                PlayerVerbs.quit(this, new String[] {player.getName()});
            } catch (Throwable e) {
                logger.log(Level.SEVERE, "Error while " + player.getName() + " quit", e);
            }
        }
        Plugin[] all = pluginManager.getPlugins();
        for (int i = all.length - 1; i >= 0; i--) {
            pluginManager.disablePlugin(all[i]);
        }
        scheduler.cancelAll();
        for (World world : worlds.values()) {
            ((StandInWorld) world).saveBlocks(new File(runFolder, world.getName() + "/blocks.txt"));
        }
        List<String> names = new ArrayList<>();
        knownNames.forEach((id, name) -> names.add(id + " " + name));
        try {
            Files.write(new File(runFolder, "usercache.txt").toPath(), names);
        } catch (IOException e) {
            print("Could not save usercache.txt: " + e);
        }
        stopped = true;
        logger.info("Server stopped");
    }

    public boolean isStopped() {
        return stopped;
    }

    // ---- output ----

    /** Prints one line (players' views, chat, log lines): to standard output, and into what run returns. */
    public void print(String line) {
        if (captured != null) {
            captured.add(line);
        }
        System.out.println(line);
    }

    /** Turns § colour codes into & codes, and §x§r§r§g§g§b§b into {#rrggbb}. */
    public static String plain(String text) {
        if (text == null) {
            return "null";
        }
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\u00A7' && i + 1 < text.length() && Character.toLowerCase(text.charAt(i + 1)) == 'x'
                    && isHexRun(text, i + 2)) {
                out.append("{#");
                for (int k = 0; k < 6; k++) {
                    out.append(Character.toLowerCase(text.charAt(i + 3 + 2 * k)));
                }
                out.append('}');
                i += 13;
            } else {
                out.append(c == '\u00A7' ? '&' : c);
            }
        }
        return out.toString();
    }

    private static boolean isHexRun(String text, int from) {
        for (int k = 0; k < 6; k++) {
            int at = from + 2 * k;
            if (at + 1 >= text.length() || text.charAt(at) != '\u00A7'
                    || Character.digit(text.charAt(at + 1), 16) < 0) {
                return false;
            }
        }
        return true;
    }

    /** Prints log records as "[LEVEL] [Plugin] message", with the stack trace of a thrown exception. */
    private final class PrintHandler extends Handler {
        private final String prefix;
        private final SimpleFormatter formatter = new SimpleFormatter();

        PrintHandler(String prefix) {
            this.prefix = prefix;
        }

        @Override
        public void publish(LogRecord record) {
            print("[" + record.getLevel().getName() + "] " + prefix + plain(formatter.formatMessage(record)));
            if (record.getThrown() != null) {
                StringWriter trace = new StringWriter();
                record.getThrown().printStackTrace(new PrintWriter(trace));
                for (String line : trace.toString().split("\\R")) {
                    print(line);
                }
            }
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    }

    // ---- players and worlds (the test and console API) ----

    public void addPlayer(Player player) {
        players.put(player.getUniqueId(), player);
        knownNames.put(player.getUniqueId(), player.getName());
    }

    public void removePlayer(Player player) {
        players.remove(player.getUniqueId());
    }

    public World getMainWorld() {
        return worlds.values().iterator().next();
    }

    /** The online player of exactly that name (any case), or null. */
    public Player getPlayerExact(String name) {
        for (Player player : players.values()) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    // ---- org.bukkit.Server ----

    @Override
    public String getVersion() {
        // Both version strings are fixed, whatever classes are on the class path; a real server
        // reports its own build here.
        return "stand-in (MC: 1.21)";
    }

    @Override
    public String getBukkitVersion() {
        return "1.21-R0.1-SNAPSHOT";
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return Collections.unmodifiableCollection(new ArrayList<>(players.values()));
    }

    /** The player of that name, else the one whose name starts with it (the closest), or null. */
    @Override
    public Player getPlayer(String name) {
        Player found = getPlayerExact(name);
        if (found != null) {
            return found;
        }
        String lower = name.toLowerCase(Locale.ROOT);
        int delta = Integer.MAX_VALUE;
        for (Player player : players.values()) {
            if (player.getName().toLowerCase(Locale.ROOT).startsWith(lower)) {
                int current = player.getName().length() - lower.length();
                if (current < delta) {
                    found = player;
                    delta = current;
                }
            }
        }
        return found;
    }

    @Override
    public Player getPlayer(UUID id) {
        return players.get(id);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player online = players.get(id);
        if (online != null) {
            return online;
        }
        String name = knownNames.get(id);
        return new OfflinePlayer() {
            @Override
            public String getName() {
                return name;
            }

            @Override
            public UUID getUniqueId() {
                return id;
            }

            @Override
            public boolean isOnline() {
                return false;
            }
        };
    }

    @Override
    public World getWorld(String name) {
        // The lookup is case-sensitive here, so "World" does not find "world"; Bukkit's
        // CraftServer looks worlds up by lower-cased name.
        return worlds.get(name);
    }

    @Override
    public StandInPluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public StandInScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        // The owner is not passed on, unlike Bukkit, whose inventories report it from getHolder.
        return new StandInInventory(size, title);
    }

    @Override
    public BossBar createBossBar(String title, BarColor color, BarStyle style, BarFlag... flags) {
        // The flags are dropped here, whereas Bukkit's createBossBar sets each given flag on the
        // new bar.
        return new StandInBossBar(this, title, color, style);
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    /** Runs a command line (without its slash) for the sender; false when no such command exists. */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ");
        if (words.length == 0 || words[0].isEmpty()) {
            return false;
        }
        String label = words[0].toLowerCase(Locale.ROOT);
        PluginCommand command = commands.get(label);
        if (command == null) {
            return false;
        }
        if (sender instanceof Player) {
            logger.info(sender.getName() + " issued server command: /" + commandLine);
        }
        // Any exception from the command is caught here: the sender gets the internal-error
        // message and true is returned. Bukkit's dispatchCommand throws a CommandException to its
        // caller instead.
        try {
            command.execute(sender, label, Arrays.copyOfRange(words, 1, words.length));
        } catch (Throwable e) {
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            logger.log(Level.SEVERE, "Unhandled exception executing command '" + label + "' in plugin "
                    + command.getPlugin().getName(), e);
        }
        return true;
    }

    @Override
    public ItemFactory getItemFactory() {
        return itemFactory;
    }

    public Logger getLogger() {
        return logger;
    }
}
