/*
 * Serves as the plugin's entry point: onEnable verifies that MrLibCore is loaded, builds the
 * managers in an order where each one's dependencies already exist, and then registers commands,
 * listeners and optional integrations, while onDisable stops the managers in turn. The many
 * getters let managers and listeners reach each other through this one instance, so the shared
 * state is the set of manager fields filled during onEnable. Message text passes through
 * prepareMessage, which applies the hide and no-prefix markers, colors and the prefix before
 * sendMessage hands it to MrLib. Menu layouts are read on demand from YAML files in the Menus
 * folder, and reward commands run as console commands on the main thread.
 */
package eu.fenvilix.mrultimatefishing;

import eu.fenvilix.mrlibcore.MrLibRegisterPlugin;
import eu.fenvilix.mrlibcore.economy.MrLibVaultManager;
import eu.fenvilix.mrlibcore.holograms.MrLibHologramManager;
import eu.fenvilix.mrlibcore.messages.MrLibMessage;
import eu.fenvilix.mrlibcore.utils.MrLibColors;
import eu.fenvilix.mrlibcore.utils.MrLibConsoleSayer;
import eu.fenvilix.mrlibcore.utils.MrLibHelper;
import eu.fenvilix.mrultimatefishing.commands.MufCommand;
import eu.fenvilix.mrultimatefishing.database.FishingDatabaseManager;
import eu.fenvilix.mrultimatefishing.integrations.MrCommunityQuestIntegration;
import eu.fenvilix.mrultimatefishing.integrations.PlaceholderAPIIntegration;
import eu.fenvilix.mrultimatefishing.listeners.EnchantApplyListener;
import eu.fenvilix.mrultimatefishing.listeners.FishScalesBundleListener;
import eu.fenvilix.mrultimatefishing.managers.BoosterManager;
import eu.fenvilix.mrultimatefishing.managers.EnchantManager;
import eu.fenvilix.mrultimatefishing.managers.EventManager;
import eu.fenvilix.mrultimatefishing.managers.RarityMenuManager;
import eu.fenvilix.mrultimatefishing.managers.RecipeMenuManager;
import eu.fenvilix.mrultimatefishing.managers.ShopMenuManager;
import eu.fenvilix.mrultimatefishing.managers.TotemManager;
import eu.fenvilix.mrultimatefishing.managers.TournamentManager;
import eu.fenvilix.mrultimatefishing.managers.UpgradeMenuManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class MrUltimateFishing extends JavaPlugin {
    
    // Message System - centralizovaný systém pro zprávy
    private MessageManager messageManager;
    
    // MrLib Message System
    private MrLibMessage messageSystem;
    
    /**
     * Every manager field stays null until onEnable assigns it, and stays null for good if
     * onEnable returns early, which is why onDisable checks each one.
     */
    private ConfigManager configManager;
    private FishingManager fishingManager;
    private PlayerDataManager playerDataManager;
    private FishingDatabaseManager databaseManager;
    private MenuManager menuManager;
    private UpgradeMenuManager upgradeMenuManager;
    private CustomDropsManager customDropsManager;
    private EnchantManager enchantManager;
    private RecipeMenuManager recipeMenuManager;
    private RarityMenuManager rarityMenuManager;
    private MrLibHologramManager hologramManager;
    private TotemManager totemManager;
    private ShopMenuManager shopMenuManager;
    private TournamentManager tournamentManager;
    private EventManager eventManager;
    private BoosterManager boosterManager;
    
    // MrCommunityQuest Integration
    private MrCommunityQuestIntegration communityQuestIntegration;

    @Override
    public void onEnable() {
        // Check if MrLibCore is installed
        if (getServer().getPluginManager().getPlugin("MrLibCore") == null) {
            getLogger().severe("========================================");
            getLogger().severe("MrUltimateFishing requires MrLibCore to run!");
            getLogger().severe("Please download MrLibCore from:");
            getLogger().severe("https://modrinth.com/plugin/mrlibcore");
            getLogger().severe("========================================");
            // If onDisable runs after this early exit, every manager field is still null, so each
            // of its shutdown steps is skipped.
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        
        // Create menu configuration folder
        createMenuFiles();
        
        // Initialize Message System first - všechno ostatní ho může používat
        this.messageManager = new MessageManager(this);
        
        // Initialize MrLib Message System
        this.messageSystem = new MrLibMessage(this);
        
        // Initialize Config Manager for plugin configuration
        this.configManager = new ConfigManager(this, messageManager);
        
        // Initialize Database Manager
        this.databaseManager = new FishingDatabaseManager(this);
        
        // Initialize Hologram Manager
        this.hologramManager = MrLibHologramManager.getInstance();
        
        // Set hologram provider
        String providerName = "MrLibCore-TextDisplay";
        
        // A false result from setProvider only logs a warning; startup continues with whatever
        // provider the hologram manager already had.
        if (!hologramManager.setProvider(providerName)) {
            getLogger().warning("Failed to set TextDisplay provider, using default");
        } else {
            getLogger().info("Hologram Provider: " + providerName);
        }
        
        // Initialize Player Data Manager
        this.playerDataManager = new PlayerDataManager(this, configManager, messageManager, MrLibVaultManager.getInstance());
        
        // Initialize Fishing Manager with all required dependencies
        this.fishingManager = new FishingManager(this, configManager, messageManager);
        
        // Initialize Upgrade Menu Manager for fishing upgrade system
        this.upgradeMenuManager = new UpgradeMenuManager(this);
        
        // Initialize Custom Drops Manager for custom drops
        this.customDropsManager = new CustomDropsManager(this, configManager, messageManager);
        
        // Initialize Enchant Manager for custom enchants
        this.enchantManager = new EnchantManager(this);
        
        // Initialize Recipe Menu Manager for fishing recipes
        this.recipeMenuManager = new RecipeMenuManager(this);
        
        // Initialize Rarity Menu Manager for fishing progress
        this.rarityMenuManager = new RarityMenuManager(this);
        
        // Initialize Totem Manager for fishing totems
        this.totemManager = new TotemManager(this);
        
        // Initialize Shop Menu Manager for fishing shop
        this.shopMenuManager = new ShopMenuManager(this);
        
        // Initialize Tournament Manager for fishing tournaments
        this.tournamentManager = new TournamentManager(this);
        
        // Initialize Event Manager for special fishing events
        this.eventManager = new EventManager(this);
        
        // Initialize Booster Manager for fishing boosters
        this.boosterManager = new BoosterManager(this);
        
        // Initialize Menu Manager
        this.menuManager = new MenuManager(this, messageManager, MrLibVaultManager.getInstance());
        
        // Initialize MrCommunityQuest Integration
        this.communityQuestIntegration = new MrCommunityQuestIntegration(this);
        
        // Register main command with tab completion
        MufCommand mufCommand = new MufCommand(this, messageManager, configManager, customDropsManager);
        // getCommand returns null for a command not declared in the plugin descriptor, so both
        // 'muf' and 'fish' must be declared there or these lines throw NullPointerException.
        getCommand("muf").setExecutor(mufCommand);
        getCommand("muf").setTabCompleter(mufCommand);
        
        // Register short fishing command
        eu.fenvilix.mrultimatefishing.commands.FishCommand fishCommand = new eu.fenvilix.mrultimatefishing.commands.FishCommand(this, messageManager, configManager, customDropsManager);
        getCommand("fish").setExecutor(fishCommand);
        getCommand("fish").setTabCompleter(fishCommand);
        
        // Register event listeners
        getServer().getPluginManager().registerEvents(new PlayerListener(playerDataManager, this), this);
        getServer().getPluginManager().registerEvents(fishingManager, this);
        // MenuManager dispatches click, drag and close events to the menu handlers it holds; among
        // those handlers, only the rarity one is also registered directly below.
        getServer().getPluginManager().registerEvents(menuManager, this);
        // The rarity manager is registered on its own; MenuManager passes it only the close events.
        getServer().getPluginManager().registerEvents(rarityMenuManager, this);
        getServer().getPluginManager().registerEvents(new FishingRodListener(this, menuManager, messageManager), this);
        getServer().getPluginManager().registerEvents(customDropsManager, this);
        getServer().getPluginManager().registerEvents(new EnchantApplyListener(this), this);
        getServer().getPluginManager().registerEvents(new FishScalesBundleListener(this), this);
        getServer().getPluginManager().registerEvents(totemManager, this);
        
        // Load data for players who are already online, after a small delay
        loadOnlinePlayersData();
        
        // Register PlaceholderAPI integration
        if (getServer().getPluginManager().getPlugin("PlaceholderAPI") != null) {
            // Any exception from creating or registering the expansion is logged as a warning, and
            // enabling continues without placeholders.
            try {
                new PlaceholderAPIIntegration(this).register();
                MrLibConsoleSayer.MrSay_Success("PlaceholderAPI integration enabled!");
            } catch (Exception e) {
                getLogger().warning("Failed to enable PlaceholderAPI integration: " + e.getMessage());
            }
        }
        
        // Register with MrLibCore
        MrLibRegisterPlugin.register(this, "mrultimatefishing");
        
        // Log the hologram provider set in the config
        String currentProvider = getConfig().getString("MrUltimateFishing.HologramProvider", "DecentHolograms");
        MrLibConsoleSayer.MrSay_Success("Hologram Provider: " + currentProvider);
        
        // Register help commands
        registerHelpCommands();
        
        MrLibConsoleSayer.MrSay_Success("MrUltimateFishing enabled!");
    }
    
    @Override
    public void onDisable() {
        // Each manager is checked for null because onEnable may have returned early or failed
        // partway, and the database manager is closed last, after every other manager has been
        // stopped.
        if (fishingManager != null) {
            fishingManager.disable();
        }
        
        if (playerDataManager != null) {
            playerDataManager.disable();
        }
        
        // Shut down remaining managers
        if (totemManager != null) {
            totemManager.shutdown();
        }
        
        if (tournamentManager != null) {
            tournamentManager.shutdown();
        }
        
        if (eventManager != null) {
            eventManager.shutdown();
        }
        
        if (boosterManager != null) {
            boosterManager.shutdown();
        }
        
        if (databaseManager != null) {
            databaseManager.close();
        }
    }
    
    public MessageManager getMessageManager() {
        return messageManager;
    }
    
    /**
     * Get MrLibMessage system
     */
    public MrLibMessage getMessageSystem() {
        return messageSystem;
    }
    
    /**
     * Send a message to player using MrLibMessage system
     */
    public void sendMessage(Player player, String message) {
        // Hidden messages come back empty
        String processedMessage = prepareMessage(message, true);
        
        // prepareMessage returns an empty string for null or empty input, for text containing the
        // hide marker, and for text that is blank once markers are removed, so none of those cases
        // sends anything.
        if (processedMessage == null || processedMessage.isEmpty()) {
            return; // Don't send message
        }
        
        // Use MrLibCore messages only
        messageSystem.send(player, processedMessage);
    }
    
    /**
     * Get the plugin prefix
     */
    public String getPrefix() {
        // Until the message manager has been created early in onEnable, the prefix falls back to a
        // colorized fixed string.
        if (messageManager != null) {
            return messageManager.getPrefixValue();
        }
        // Fallback
        return MrLibColors.colorize("{#ffde59>}&lMrUltimateFishing{#ffbd59<} &8|");
    }
    
    /**
     * Prepare message with special markers support
     */
    public String prepareMessage(String message, boolean colorize) {
        // Null or empty input yields an empty string rather than null, so callers only need an
        // isEmpty test.
        if (message == null || message.isEmpty()) {
            return "";
        }
        
        // Check for (!message!) marker - return empty to hide message
        if (message.contains("(!message!)")) {
            // The hide marker overrides everything else: any message containing it produces an
            // empty string, whatever else it holds.
            return "";
        }
        
        // Check for prefix removal
        boolean hidePrefix = false;
        // Only the all-upper and all-lower spellings of the no-prefix marker are recognized, so a
        // mixed-case spelling stays in the text; every occurrence of a recognized spelling is
        // removed, not just the first.
        if (message.contains("(!NOPREFIX!)")) {
            hidePrefix = true;
            message = message.replace("(!NOPREFIX!)", "");
        }
        if (message.contains("(!noprefix!)")) {
            hidePrefix = true;
            message = message.replace("(!noprefix!)", "");
        }
        
        // Remove all special markers
        message = message.replace("(!message!)", "");
        
        // Colorize if needed
        if (colorize) {
            // Colorizing happens before trimming and before the prefix check, so the startsWith
            // test compares the prefix against already colorized text.
            message = MrLibColors.colorize(message);
        }
        
        // Trim spaces
        message = message.trim();
        
        // A message that held only markers and whitespace ends here as empty and without a prefix,
        // so sendMessage drops it.
        if (message.isEmpty()) {
            return "";
        }
        
        // Add prefix if not hidden
        if (!hidePrefix) {
            String prefix = getPrefix();
            if (prefix != null && !prefix.isEmpty()) {
                // Check if message already starts with prefix
                if (!message.startsWith(prefix)) {
                    message = prefix + " " + message;
                }
            }
        }
        
        return message;
    }
    
    /**
     * Register help commands with MrLibHelper
     */
    private void registerHelpCommands() {
        // Entries are gathered in the order they are added and passed to MrLibHelper in a single
        // call under the name MrUltimateFishing.
        List<MrLibHelper.CommandInfo> commands = new ArrayList<>();
        
        // Main commands
        commands.add(new MrLibHelper.CommandInfo(
            "/fish menu",
            "Open the fishing menu",
            "/fish menu"
        ));
        
        commands.add(new MrLibHelper.CommandInfo(
            "/muf reload",
            "Reload plugin configuration",
            "/muf reload"
        ));
        
        commands.add(new MrLibHelper.CommandInfo(
            "/muf give <type> <name> <amount> <player>",
            "Give fishing items to players",
            "/muf give fish trout 5 Player123"
        ));
        
        commands.add(new MrLibHelper.CommandInfo(
            "/muf tournament <start|end> [id]",
            "Manage fishing tournaments",
            "/muf tournament start 1"
        ));
        
        commands.add(new MrLibHelper.CommandInfo(
            "/muf event <start|end> [id]",
            "Manage fishing events",
            "/muf event start 1"
        ));
        
        // Add help command last
        commands.add(new MrLibHelper.CommandInfo(
            "/muf help [plugin] [page]",
            "Show help for registered plugins",
            "/muf help MrUltimateFishing 1"
        ));
        
        MrLibHelper.registerPluginCommands(this, "MrUltimateFishing", commands);
    }
    
    public ConfigManager getConfigManager() {
        return configManager;
    }
    
    public PlayerDataManager getPlayerDataManager() {
        return playerDataManager;
    }
    
    /**
     * Get vault manager from MrLibCore
     */
    public MrLibVaultManager getVaultManager() {
        // Both this method and getEconomy look up the MrLib vault singleton on each call instead
        // of keeping a field.
        return MrLibVaultManager.getInstance();
    }
    
    public MenuManager getMenuManager() {
        return menuManager;
    }
    
    public UpgradeMenuManager getUpgradeMenuManager() {
        return upgradeMenuManager;
    }
    
    public MrLibVaultManager getEconomy() {
        return MrLibVaultManager.getInstance();
    }
    
    public EnchantManager getEnchantManager() {
        return enchantManager;
    }
    
    public RecipeMenuManager getRecipeMenuManager() {
        return recipeMenuManager;
    }
    
    public RarityMenuManager getRarityMenuManager() {
        return rarityMenuManager;
    }
    
    public MrLibHologramManager getHologramManager() {
        return hologramManager;
    }
    
    public TotemManager getTotemManager() {
        return totemManager;
    }
    
    public ShopMenuManager getShopMenuManager() {
        return shopMenuManager;
    }
    
    public EventManager getEventManager() {
        return eventManager;
    }
    
    public TournamentManager getTournamentManager() {
        return tournamentManager;
    }
    
    public FishingManager getFishingManager() {
        return fishingManager;
    }
    
    public BoosterManager getBoosterManager() {
        return boosterManager;
    }
    
    /**
     * Get configuration section for menus
     */
    public ConfigurationSection getMenuConfig(String menuName) {
        // The file is read from disk on every call, with no caching. Example: menuName 'shop'
        // reads Menus/shop.yml under the data folder and returns its MrUltimateFishing.Shop
        // section; a missing file gives null, and so does a file without that section.
        File menuFile = new File(getDataFolder(), "Menus/" + menuName + ".yml");
        if (!menuFile.exists()) {
            return null;
        }
        
        FileConfiguration config = 
            YamlConfiguration.loadConfiguration(menuFile);
        return config.getConfigurationSection("MrUltimateFishing." + capitalize(menuName));
    }
    
    private String capitalize(String str) {
        // Only the first character is upper-cased and the rest is left as it is, so 'sellFish'
        // becomes 'SellFish'; null and empty strings come back unchanged.
        if (str == null || str.isEmpty()) return str;
        return str.substring(0, 1).toUpperCase() + str.substring(1);
    }
    
    private void createMenuFiles() {
        // Only the Menus directory is ensured here. If mkdirs fails, the method returns quietly
        // and onEnable carries on, after which getMenuConfig simply finds no files.
        File menusFolder = new File(getDataFolder(), "Menus");
        if (!menusFolder.exists()) {
            if (!menusFolder.mkdirs()) {
                return;
            }
        }
    }
    
    /**
     * Load data for players who are already online when plugin starts
     */
    private void loadOnlinePlayersData() {
        // The task runs 20 ticks later on the main thread, after all managers exist, and repeats
        // for every online player the same two calls PlayerListener makes on join.
        getServer().getScheduler().runTaskLater(this, () -> {
            for (Player player : getServer().getOnlinePlayers()) {
                // Each player has a separate try block, so a failing load is printed and the loop
                // continues with the remaining players.
                try {
                    playerDataManager.onPlayerJoin(player);
                    upgradeMenuManager.onPlayerJoin(player);
                    
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 20L); // 1 second delay
    }
    
    /**
     * Get the MrCommunityQuest integration
     */
    public MrCommunityQuestIntegration getCommunityQuestIntegration() {
        return communityQuestIntegration;
    }
    
    /**
     * Execute a reward command for a player
     * Replaces [PlayerName] and [player] placeholders with the player's name
     */
    public void executeRewardCommand(Player player, String command) {
        // Replace placeholders
        String processedCommand = command
            .replace("[PlayerName]", player.getName())
            .replace("[player]", player.getName());
        
        // Execute on main thread
        Bukkit.getScheduler().runTask(this, () -> {
            // The dispatch runs in a task scheduled on the main thread for the next tick, as the
            // console sender, so any exception is logged with the command text instead of reaching
            // the caller.
            try {
                Bukkit.dispatchCommand(
                    Bukkit.getConsoleSender(),
                    processedCommand
                );
            } catch (Exception e) {
                MrLibConsoleSayer.MrSay_Error("Error executing reward command '" + processedCommand + "': " + e.getMessage());
            }
        });
    }
}
