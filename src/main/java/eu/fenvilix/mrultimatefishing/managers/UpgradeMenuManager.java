/*
 * Builds and runs a chest-menu shop where players spend upgrade points on five levelled upgrades,
 * stored under the keys XPUpgrade, FSUpgrade, FSGUpgrade, Tornado and Tsunami, or pay fish scales
 * to reset them all for a refund. Per-player levels live in an in-memory map keyed by UUID; they
 * are filled lazily from a per-player YAML file in the plugin's playerdata folder and written back
 * after each purchase or reset. Rendering stamps each item with string persistent-data tags: the
 * action, the cost, and whether it can be bought as judged at open time. The click handler reads
 * those tags back, re-checks the player's balance through PlayerDataManager, changes the cache,
 * saves, and reopens the menu so the tags are recomputed. Click and drag events are matched to
 * this menu only by comparing the view title with the colorized configured title. Other code reads
 * levels and bonus multipliers through the public getters.
 */
package eu.fenvilix.mrultimatefishing.managers;

import eu.fenvilix.mrlibcore.utils.MrLibColors;
import eu.fenvilix.mrultimatefishing.MrUltimateFishing;
import eu.fenvilix.mrultimatefishing.PlayerDataManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Manager for upgrades
 */
public class UpgradeMenuManager extends BaseMenuManager {

    private final MrUltimateFishing plugin;
    private final PlayerDataManager playerDataManager;
    /**
     * Per-player cache mapping upgrade key to level. Entries are added by loadPlayerUpgradeData or
     * a purchase and removed by cleanupPlayerData. The multiplier getters read this map without
     * loading, so a player with no entry gets neutral values.
     */
    private final Map<UUID, Map<String, Integer>> playerUpgrades;
    private final Map<UUID, Integer> playerUpgradePoints;
    /**
     * Directory holding one upgrades_<uuid>.yml file per player; it is shared with other files
     * named playerdata under the plugin folder.
     */
    private File upgradeDataFolder;

    public UpgradeMenuManager(MrUltimateFishing plugin) {
        super(plugin);
        this.plugin = plugin;
        // The reference is captured once here, so the plugin's PlayerDataManager has to exist
        // before this constructor runs.
        this.playerDataManager = plugin.getPlayerDataManager();
        this.playerUpgrades = new HashMap<>();
        this.playerUpgradePoints = new HashMap<>();

        // Initialize upgrade data folders
        this.upgradeDataFolder = new File(plugin.getDataFolder(), "playerdata");
        // Creating the folder up front lets savePlayerUpgradeData write a player file without
        // creating parent directories itself.
        if (!upgradeDataFolder.exists()) {
            upgradeDataFolder.mkdirs();
        }
    }

    /**
     * Opens the upgrades menu for a player
     */
    public void openUpgradeMenu(Player player) {
        // Load player upgrade data if not loaded
        loadPlayerUpgradeData(player);

        // The player's levels were loaded above before this check, so the cache is filled even
        // when the menu cannot be shown because the upgrades config is missing.
        FileConfiguration config = plugin.getConfigManager().getUpgradesConfig();
        if (config == null) {
            plugin.getMessageManager().sendMessage(player, "upgrades.config-not-found");
            return;
        }

        // Get menu settings
        String title = config.getString("MrUltimateFishing.Upgrades.title", "Upgrades");
        // handleInventoryClick and handleInventoryDrag recognise the menu by comparing against
        // this same colorized string, so any change to how the title is built must be made in all
        // three places.
        title = MrLibColors.colorize(title);
        // Bukkit only accepts chest sizes that are a multiple of 9 from 9 to 54, and
        // createInventory throws IllegalArgumentException for other values, so the configured size
        // must obey that.
        int size = config.getInt("MrUltimateFishing.Upgrades.size", 54);

        // Create inventory
        Inventory inventory = Bukkit.createInventory(null, size, title);

        // Add decorative items
        ConfigurationSection decorationsSection = config.getConfigurationSection("MrUltimateFishing.Upgrades.decorations");
        // Decorations go in first, then navigation keys, then upgrade items, so an upgrade item
        // overwrites any decoration or key set in the same slot. The information item at slot 4
        // depends on one of these earlier steps having placed something there.
        if (decorationsSection != null) {
            addDecorations(inventory, decorationsSection);
        }

        // Add navigation keys
        ConfigurationSection navigationSection = config.getConfigurationSection("MrUltimateFishing.Upgrades.keys");
        if (navigationSection != null) {
            addNavigationKeys(inventory, navigationSection);
        }

        // Add upgrade items
        addUpgradeItems(inventory, config, player);

        // Open the inventory for player
        player.openInventory(inventory);
    }

    /**
     * Adds upgrade items to the inventory
     */
    private void addUpgradeItems(Inventory inventory, FileConfiguration config, Player player) {
        // For an uncached player the fresh empty map makes every level read as 0, and it is not
        // stored back into the cache.
        Map<String, Integer> upgrades = playerUpgrades.getOrDefault(player.getUniqueId(), new HashMap<>());
        // The balance comes from PlayerDataManager, which is also where purchases deduct points.
        // It is not this class's getUpgradePoints, which returns the fishing level instead.
        int upgradePoints = playerDataManager.getUpgradePoints(player);

        // XP Upgrade
        if (plugin.getConfig().getBoolean("MrUltimateFishing.Upgrades.XPUpgrade.enabled", true)) {
            // The enable flags are read from the main plugin config and default to true, while the
            // item layout comes from the upgrades config passed in and the numbers come from
            // ConfigManager.
            addXPUpgradeItem(inventory, config, player, upgrades, upgradePoints);
        }

        // FS Upgrade
        if (plugin.getConfig().getBoolean("MrUltimateFishing.Upgrades.FSUpgrade.enabled", true)) {
            addFSUpgradeItem(inventory, config, player, upgrades, upgradePoints);
        }

        // FSG Upgrade
        if (plugin.getConfig().getBoolean("MrUltimateFishing.Upgrades.FSGUpgrade.enabled", true)) {
            addFSGUpgradeItem(inventory, config, player, upgrades, upgradePoints);
        }

        // Tornado Upgrade
        if (plugin.getConfig().getBoolean("MrUltimateFishing.Upgrades.Tornado.enabled", true)) {
            addTornadoUpgradeItem(inventory, config, player, upgrades, upgradePoints);
        }

        // Tsunami Upgrade
        if (plugin.getConfig().getBoolean("MrUltimateFishing.Upgrades.Tsunami.enabled", true)) {
            addTsunamiUpgradeItem(inventory, config, player, upgrades, upgradePoints);
        }

        // Reset Upgrades
        if (plugin.getConfig().getBoolean("MrUltimateFishing.Upgrades.ResetUpgrades.enabled", true)) {
            // The reset item takes no point balance, because whether it can be bought is judged
            // against the player's fish scales.
            addResetUpgradeItem(inventory, config, player, upgrades);
        }

        // Information item (UpgradePoints)
        addInformationItem(inventory, config, player, upgradePoints);
    }

    /**
     * Adds XP Upgrade item
     */
    private void addXPUpgradeItem(Inventory inventory, FileConfiguration config, Player player,
                                  Map<String, Integer> upgrades, int upgradePoints) {
        // A maximum level of 0 means no cap, both in the lore (shown as ∞) and in canUpgrade.
        int currentLevel = upgrades.getOrDefault("XPUpgrade", 0);
        int maxLevel = plugin.getConfigManager().getConfigInt("Upgrades.XPUpgrade.max-level", 100);
        double upgradePercent = plugin.getConfigManager().getConfigDouble("Upgrades.XPUpgrade.XPUpgradePercent", 0.3);
        int cost = plugin.getConfigManager().getConfigInt("Upgrades.XPUpgrade.cost", 1);

        ConfigurationSection itemSection = config.getConfigurationSection("MrUltimateFishing.Upgrades.items.more-xp-per-catch");
        // createMenuItem comes from the base class. When it returns null, for example because the
        // section is missing, nothing is placed and the slot keeps whatever decoration it had.
        ItemStack item = createMenuItem(itemSection);

        if (item != null) {
            ItemMeta meta = item.getItemMeta();
            if (meta != null) {
                // Update the lore with dynamic values
                List<String> lore = meta.getLore();
                if (lore != null) {
                    List<String> newLore = new ArrayList<>();
                    for (String line : lore) {
                        // Example with defaults: at 0.3 percent per level and level 12,
                        // [XPUpgradePercent] becomes "0.3" and [XPUpgradeTotal] becomes "3.6%".
                        // String.format uses the default locale, so the decimal separator may be a
                        // comma.
                        line = line.replace("[XPUpgradePercent]", String.format("%.1f", upgradePercent));
                        line = line.replace("[XPUpgradeTimes]", String.valueOf(currentLevel));
                        line = line.replace("[XPMaxUpgrades]", maxLevel == 0 ? "∞" : String.valueOf(maxLevel));
                        line = line.replace("[XPUpgradeTotal]", String.format("%.1f%%", currentLevel * upgradePercent));
                        // Colorizing runs after the placeholders are substituted, so the whole
                        // finished line is processed at once.
                        newLore.add(MrLibColors.colorize(line));
                    }
                    meta.setLore(newLore);
                }

                // Add NBT data
                meta = addNBTString(meta, "upgrade_action", "xp_upgrade");
                meta = addNBTString(meta, "upgrade_cost", String.valueOf(cost));
                // The snapshot goes stale if points change while the menu is open. The purchase
                // handlers re-read the point balance before charging, but they take the level cap
                // only from this flag.
                meta = addNBTString(meta, "can_upgrade", String.valueOf(canUpgrade(currentLevel, maxLevel, upgradePoints, cost)));

                item.setItemMeta(meta);
            }

            // The slot must lie inside the menu size; unlike addNavigationKeys, no bounds check is
            // made here.
            int slot = config.getInt("MrUltimateFishing.Upgrades.items.more-xp-per-catch.slot", 20);
            inventory.setItem(slot, item);
        }
    }

    /**
     * Adds FS Upgrade item
     */
    private void addFSUpgradeItem(Inventory inventory, FileConfiguration config, Player player,
                                  Map<String, Integer> upgrades, int upgradePoints) {
        // Same shape as the XP item, using FS placeholders, a default cap of 125, 0.5 percent per
        // level, cost 1 and slot 21.
        int currentLevel = upgrades.getOrDefault("FSUpgrade", 0);
        int maxLevel = plugin.getConfigManager().getConfigInt("Upgrades.FSUpgrade.max-level", 125);
        double upgradePercent = plugin.getConfigManager().getConfigDouble("Upgrades.FSUpgrade.FSUpgradePercent", 0.5);
        int cost = plugin.getConfigManager().getConfigInt("Upgrades.FSUpgrade.cost", 1);

        ConfigurationSection itemSection = config.getConfigurationSection("MrUltimateFishing.Upgrades.items.more-fish-scales-per-catch");
        ItemStack item = createMenuItem(itemSection);

        if (item != null) {
            ItemMeta meta = item.getItemMeta();
            if (meta != null) {
                // Update the lore with dynamic values
                List<String> lore = meta.getLore();
                if (lore != null) {
                    List<String> newLore = new ArrayList<>();
                    for (String line : lore) {
                        line = line.replace("[FSUpgradePercent]", String.format("%.1f", upgradePercent));
                        line = line.replace("[FSUpgradeTimes]", String.valueOf(currentLevel));
                        line = line.replace("[FSMaxUpgrades]", maxLevel == 0 ? "∞" : String.valueOf(maxLevel));
                        // Example: level 4 at 0.5 percent per level renders [FSUpgradeTotal] as
                        // "2.0%".
                        line = line.replace("[FSUpgradeTotal]", String.format("%.1f%%", currentLevel * upgradePercent));
                        newLore.add(MrLibColors.colorize(line));
                    }
                    meta.setLore(newLore);
                }

                // Add NBT data
                meta = addNBTString(meta, "upgrade_action", "fs_upgrade");
                meta = addNBTString(meta, "upgrade_cost", String.valueOf(cost));
                meta = addNBTString(meta, "can_upgrade", String.valueOf(canUpgrade(currentLevel, maxLevel, upgradePoints, cost)));

                item.setItemMeta(meta);
            }

            int slot = config.getInt("MrUltimateFishing.Upgrades.items.more-fish-scales-per-catch.slot", 21);
            inventory.setItem(slot, item);
        }
    }

    /**
     * Adds FSG Upgrade item
     */
    private void addFSGUpgradeItem(Inventory inventory, FileConfiguration config, Player player,
                                   Map<String, Integer> upgrades, int upgradePoints) {
        // Same shape as the XP item, using FSG placeholders, a default cap of 50, 0.8 percent per
        // level, cost 2 and slot 22.
        int currentLevel = upgrades.getOrDefault("FSGUpgrade", 0);
        int maxLevel = plugin.getConfigManager().getConfigInt("Upgrades.FSGUpgrade.max-level", 50);
        double upgradePercent = plugin.getConfigManager().getConfigDouble("Upgrades.FSGUpgrade.FSGUpgradePercent", 0.8);
        int cost = plugin.getConfigManager().getConfigInt("Upgrades.FSGUpgrade.cost", 2);

        ConfigurationSection itemSection = config.getConfigurationSection("MrUltimateFishing.Upgrades.items.more-fish-scales-per-gutting");
        ItemStack item = createMenuItem(itemSection);

        if (item != null) {
            ItemMeta meta = item.getItemMeta();
            if (meta != null) {
                // Update the lore with dynamic values
                List<String> lore = meta.getLore();
                if (lore != null) {
                    List<String> newLore = new ArrayList<>();
                    for (String line : lore) {
                        line = line.replace("[FSGUpgradePercent]", String.format("%.1f", upgradePercent));
                        line = line.replace("[FSGUpgradeTimes]", String.valueOf(currentLevel));
                        line = line.replace("[FSGMaxUpgrades]", maxLevel == 0 ? "∞" : String.valueOf(maxLevel));
                        // Example: level 5 at 0.8 percent per level renders [FSGUpgradeTotal] as
                        // "4.0%".
                        line = line.replace("[FSGUpgradeTotal]", String.format("%.1f%%", currentLevel * upgradePercent));
                        newLore.add(MrLibColors.colorize(line));
                    }
                    meta.setLore(newLore);
                }

                // Add NBT data
                meta = addNBTString(meta, "upgrade_action", "fsg_upgrade");
                meta = addNBTString(meta, "upgrade_cost", String.valueOf(cost));
                meta = addNBTString(meta, "can_upgrade", String.valueOf(canUpgrade(currentLevel, maxLevel, upgradePoints, cost)));

                item.setItemMeta(meta);
            }

            int slot = config.getInt("MrUltimateFishing.Upgrades.items.more-fish-scales-per-gutting.slot", 22);
            inventory.setItem(slot, item);
        }
    }

    /**
     * Adds Tornado Upgrade item
     */
    private void addTornadoUpgradeItem(Inventory inventory, FileConfiguration config, Player player,
                                       Map<String, Integer> upgrades, int upgradePoints) {
        // Same shape as the XP item, plus a TornadoTime value (default 10) that fills [TActive].
        // Defaults are a cap of 10, 0.3 percent per level, cost 25 and slot 23.
        int currentLevel = upgrades.getOrDefault("Tornado", 0);
        int maxLevel = plugin.getConfigManager().getConfigInt("Upgrades.Tornado.max-level", 10);
        double upgradePercent = plugin.getConfigManager().getConfigDouble("Upgrades.Tornado.TUpgradePercent", 0.3);
        int cost = plugin.getConfigManager().getConfigInt("Upgrades.Tornado.cost", 25);
        int tornadoTime = plugin.getConfigManager().getConfigInt("Upgrades.Tornado.TornadoTime", 10);

        ConfigurationSection itemSection = config.getConfigurationSection("MrUltimateFishing.Upgrades.items.tornado");
        ItemStack item = createMenuItem(itemSection);

        if (item != null) {
            ItemMeta meta = item.getItemMeta();
            if (meta != null) {
                // Update the lore with dynamic values
                List<String> lore = meta.getLore();
                if (lore != null) {
                    List<String> newLore = new ArrayList<>();
                    for (String line : lore) {
                        line = line.replace("[TUpgradePercent]", String.format("%.1f", upgradePercent));
                        line = line.replace("[TUpgradeTimes]", String.valueOf(currentLevel));
                        line = line.replace("[TMaxUpgrades]", maxLevel == 0 ? "∞" : String.valueOf(maxLevel));
                        // Example: level 3 at 0.3 percent per level renders [TUpgradeTotal] as
                        // "0.9%".
                        line = line.replace("[TUpgradeTotal]", String.format("%.1f%%", currentLevel * upgradePercent));
                        line = line.replace("[TActive]", String.valueOf(tornadoTime));
                        newLore.add(MrLibColors.colorize(line));
                    }
                    meta.setLore(newLore);
                }

                // Add NBT data
                meta = addNBTString(meta, "upgrade_action", "tornado_upgrade");
                meta = addNBTString(meta, "upgrade_cost", String.valueOf(cost));
                meta = addNBTString(meta, "can_upgrade", String.valueOf(canUpgrade(currentLevel, maxLevel, upgradePoints, cost)));

                item.setItemMeta(meta);
            }

            int slot = config.getInt("MrUltimateFishing.Upgrades.items.tornado.slot", 23);
            inventory.setItem(slot, item);
        }
    }

    /**
     * Adds Tsunami Upgrade item
     */
    private void addTsunamiUpgradeItem(Inventory inventory, FileConfiguration config, Player player,
                                       Map<String, Integer> upgrades, int upgradePoints) {
        // Same shape as the Tornado item, but its placeholders use the Ts prefix and its percent
        // is read from the same key name TUpgradePercent under the Upgrades.Tsunami path. Defaults
        // are a cap of 15, 0.5 percent per level, cost 15, duration 10 and slot 24.
        int currentLevel = upgrades.getOrDefault("Tsunami", 0);
        int maxLevel = plugin.getConfigManager().getConfigInt("Upgrades.Tsunami.max-level", 15);
        double upgradePercent = plugin.getConfigManager().getConfigDouble("Upgrades.Tsunami.TUpgradePercent", 0.5);
        int cost = plugin.getConfigManager().getConfigInt("Upgrades.Tsunami.cost", 15);
        int tsunamiTime = plugin.getConfigManager().getConfigInt("Upgrades.Tsunami.TsunamiTime", 10);

        ConfigurationSection itemSection = config.getConfigurationSection("MrUltimateFishing.Upgrades.items.tsunami");
        ItemStack item = createMenuItem(itemSection);

        if (item != null) {
            ItemMeta meta = item.getItemMeta();
            if (meta != null) {
                // Update the lore with dynamic values
                List<String> lore = meta.getLore();
                if (lore != null) {
                    List<String> newLore = new ArrayList<>();
                    for (String line : lore) {
                        line = line.replace("[TsUpgradePercent]", String.format("%.1f", upgradePercent));
                        line = line.replace("[TsUpgradeTimes]", String.valueOf(currentLevel));
                        line = line.replace("[TsMaxUpgrades]", maxLevel == 0 ? "∞" : String.valueOf(maxLevel));
                        line = line.replace("[TsUpgradeTotal]", String.format("%.1f%%", currentLevel * upgradePercent));
                        line = line.replace("[TsActive]", String.valueOf(tsunamiTime));
                        newLore.add(MrLibColors.colorize(line));
                    }
                    meta.setLore(newLore);
                }

                // Add NBT data
                meta = addNBTString(meta, "upgrade_action", "tsunami_upgrade");
                meta = addNBTString(meta, "upgrade_cost", String.valueOf(cost));
                meta = addNBTString(meta, "can_upgrade", String.valueOf(canUpgrade(currentLevel, maxLevel, upgradePoints, cost)));

                item.setItemMeta(meta);
            }

            int slot = config.getInt("MrUltimateFishing.Upgrades.items.tsunami.slot", 24);
            inventory.setItem(slot, item);
        }
    }

    /**
     * Adds Reset Upgrades item
     */
    private void addResetUpgradeItem(Inventory inventory, FileConfiguration config, Player player,
                                     Map<String, Integer> upgrades) {
        // The reset price is paid in fish scales, not upgrade points, and defaults to 15000.
        int resetCost = plugin.getConfigManager().getConfigInt("Upgrades.ResetUpgrades.cost", 15000);

        // Get player's current fish scales
        PlayerDataManager.PlayerData playerData = playerDataManager.getPlayerData(player);
        // getPlayerData is dereferenced directly, so it has to return data for this player when
        // the menu opens.
        int fishScales = playerData.getFishScale();

        ConfigurationSection itemSection = config.getConfigurationSection("MrUltimateFishing.Upgrades.items.reset-upgrades");
        ItemStack item = createMenuItem(itemSection);

        if (item != null) {
            ItemMeta meta = item.getItemMeta();
            if (meta != null) {
                // Update the lore with dynamic values
                List<String> lore = meta.getLore();
                if (lore != null) {
                    List<String> newLore = new ArrayList<>();
                    for (String line : lore) {
                        line = line.replace("[Price]", String.valueOf(resetCost));
                        line = line.replace("[TotalFishScales]", String.valueOf(fishScales));
                        newLore.add(MrLibColors.colorize(line));
                    }
                    meta.setLore(newLore);
                }

                // Add NBT data
                meta = addNBTString(meta, "upgrade_action", "reset_upgrades");
                meta = addNBTString(meta, "reset_cost", String.valueOf(resetCost));
                // can_reset is "true" only when the scales shown are at least the price, for
                // example 15000 scales against a price of 15000. handleResetUpgrades still lets
                // removeFishScale decide whether the payment actually succeeds.
                meta = addNBTString(meta, "can_reset", String.valueOf(fishScales >= resetCost));

                item.setItemMeta(meta);
            }

            // The reset item defaults to slot 5, next to the information slot 4 in the top row.
            int slot = config.getInt("MrUltimateFishing.Upgrades.items.reset-upgrades.slot", 5);
            inventory.setItem(slot, item);
        }
    }

    /**
     * Adds Information item (UpgradePoints)
     */
    private void addInformationItem(Inventory inventory, FileConfiguration config, Player player, int upgradePoints) {
        // Try to find the information item in the existing inventory
        ItemStack infoItem = inventory.getItem(4); // Default information slot

        // Slot 4 is fixed. If neither decorations nor keys placed an item there, this step does
        // nothing, and only lore containing [UpgradePoints] is changed.
        if (infoItem != null) {
            ItemMeta meta = infoItem.getItemMeta();
            if (meta != null) {
                // Update the lore with player's current upgrade points
                List<String> lore = meta.getLore();
                if (lore != null) {
                    List<String> newLore = new ArrayList<>();
                    // The balance is read again from PlayerDataManager here, the same source used
                    // to compute the purchase flags.
                    int availablePoints = playerDataManager.getUpgradePoints(player);
                    for (String line : lore) {
                        line = line.replace("[UpgradePoints]", String.valueOf(availablePoints));
                        newLore.add(MrLibColors.colorize(line));
                    }
                    meta.setLore(newLore);
                    infoItem.setItemMeta(meta);
                }
            }
        }
    }

    /**
     * Adds NBT string to item meta
     */
    private ItemMeta addNBTString(ItemMeta meta, String key, String value) {
        // A null meta passes through untouched, which keeps the chained meta = addNBTString(...)
        // calls in the item builders from failing.
        if (meta != null) {
            PersistentDataContainer dataContainer = meta.getPersistentDataContainer();
            NamespacedKey namespacedKey = new NamespacedKey(plugin, key);
            // Keys are namespaced to this plugin, and setting an existing key replaces its value,
            // so calling this twice with one key keeps only the last value.
            dataContainer.set(namespacedKey, org.bukkit.persistence.PersistentDataType.STRING, value);
        }
        return meta;
    }

    /**
     * Checks if player can upgrade based on current level and points
     */
    private boolean canUpgrade(int currentLevel, int maxLevel, int upgradePoints, int cost) {
        // If max level is 0, unlimited upgrades are allowed
        if (maxLevel > 0 && currentLevel >= maxLevel) {
            // Example: with a cap of 100 and level 100 this returns false whatever the balance.
            // With a cap of 0 (or any negative cap) there is no limit, so level 500 with 3 points
            // against cost 1 returns true.
            return false;
        }
        // A cost of 0 or less passes for any non-negative balance.
        return upgradePoints >= cost;
    }

    /**
     * Gets player's upgrade points (based on fishing level)
     */
    public int getUpgradePoints(Player player) {
        // Get player's fishing level instead of stored upgrade points
        PlayerDataManager.PlayerData playerData = playerDataManager.getPlayerData(player);
        // This returns the fishing level from the player data, not the point balance that the menu
        // shows and that purchases deduct from.
        return playerData.getFishingLevel();
    }

    /**
     * The configured value is a percent per level, so it is divided by 100. Example: level 10 at
     * 0.3 gives 1.0 + 3.0 / 100 = 1.03. An uncached player gets 1.0 because nothing is loaded
     * here.
     */
    public double getXPUpgradeMultiplier(Player player) {
        Map<String, Integer> upgrades = playerUpgrades.getOrDefault(player.getUniqueId(), new HashMap<>());
        int level = upgrades.getOrDefault("XPUpgrade", 0);
        double upgradePercent = plugin.getConfigManager().getConfigDouble("Upgrades.XPUpgrade.XPUpgradePercent", 0.3);
        // Convert percentage to decimal (0.3% = 0.003)
        return 1.0 + (level * upgradePercent / 100.0);
    }

    /**
     * Example: level 10 at 0.5 percent per level gives 1.05; an uncached player gets 1.0.
     */
    public double getFSUpgradeMultiplier(Player player) {
        Map<String, Integer> upgrades = playerUpgrades.getOrDefault(player.getUniqueId(), new HashMap<>());
        int level = upgrades.getOrDefault("FSUpgrade", 0);
        double upgradePercent = plugin.getConfigManager().getConfigDouble("Upgrades.FSUpgrade.FSUpgradePercent", 0.5);
        // Convert percentage to decimal (0.5% = 0.005)
        return 1.0 + (level * upgradePercent / 100.0);
    }

    /**
     * Example: level 10 at 0.8 percent per level gives 1.08; an uncached player gets 1.0.
     */
    public double getFSGUpgradeMultiplier(Player player) {
        Map<String, Integer> upgrades = playerUpgrades.getOrDefault(player.getUniqueId(), new HashMap<>());
        int level = upgrades.getOrDefault("FSGUpgrade", 0);
        double upgradePercent = plugin.getConfigManager().getConfigDouble("Upgrades.FSGUpgrade.FSGUpgradePercent", 0.8);
        // Convert percentage to decimal (0.8% = 0.008)
        return 1.0 + (level * upgradePercent / 100.0);
    }

    public void loadPlayerUpgradeData(Player player) {
        // Once a player is cached, this returns at once, so changes made to the file afterwards
        // are seen only after cleanupPlayerData drops the entry.
        if (playerUpgrades.containsKey(player.getUniqueId())) {
            return;
        }

        File playerFile = new File(upgradeDataFolder, "upgrades_" + player.getUniqueId() + ".yml");
        Map<String, Integer> upgrades = new HashMap<>();

        // A missing file yields all-zero levels held only in memory; the file is first written on
        // the next save.
        if (!playerFile.exists()) {
            upgrades.put("XPUpgrade", 0);
            upgrades.put("FSUpgrade", 0);
            upgrades.put("FSGUpgrade", 0);
            upgrades.put("Tornado", 0);
            upgrades.put("Tsunami", 0);
        } else {
            // Bukkit's loadConfiguration logs and returns an empty configuration on a read or
            // parse error, so a broken file also loads as all zeros. Any key that is missing reads
            // as 0.
            FileConfiguration config = YamlConfiguration.loadConfiguration(playerFile);
            upgrades.put("XPUpgrade", config.getInt("XPUpgrade", 0));
            upgrades.put("FSUpgrade", config.getInt("FSUpgrade", 0));
            upgrades.put("FSGUpgrade", config.getInt("FSGUpgrade", 0));
            upgrades.put("Tornado", config.getInt("Tornado", 0));
            upgrades.put("Tsunami", config.getInt("Tsunami", 0));
        }

        // All five keys are always present in the stored map, which the reset and purchase code
        // rely on only through getOrDefault.
        playerUpgrades.put(player.getUniqueId(), upgrades);
    }

    /**
     * Saves player upgrade data to YAML file
     * @param player The player whose data to save
     */
    private void savePlayerUpgradeData(Player player) {
        UUID playerId = player.getUniqueId();
        // Nothing is written for a player without a cache entry, so a save never creates a file of
        // zeros for an unloaded player.
        Map<String, Integer> upgrades = playerUpgrades.get(playerId);
        if (upgrades == null) {
            return;
        }
        
        // Save to file - load existing data first, then update the upgrade fields
        File playerFile = new File(upgradeDataFolder, "upgrades_" + playerId.toString() + ".yml");
        // Loading a file that does not exist gives an empty configuration, and save then creates
        // the file.
        FileConfiguration config = YamlConfiguration.loadConfiguration(playerFile);
        
        // Write upgrade levels (other keys in the file are preserved)
        config.set("XPUpgrade", upgrades.getOrDefault("XPUpgrade", 0));
        config.set("FSUpgrade", upgrades.getOrDefault("FSUpgrade", 0));
        config.set("FSGUpgrade", upgrades.getOrDefault("FSGUpgrade", 0));
        config.set("Tornado", upgrades.getOrDefault("Tornado", 0));
        config.set("Tsunami", upgrades.getOrDefault("Tsunami", 0));
        
        try {
            config.save(playerFile);
        } catch (Exception e) {
            // Errors are ignored - the cache still holds the data
        }
    }

    /**
     * Handles inventory click events for upgrade menu
     */
    public boolean handleInventoryClick(org.bukkit.event.inventory.InventoryClickEvent event) {
        // A return of false means the event does not belong to this menu, so the caller can pass
        // it on. A return of true means this menu took it, even if nothing was bought.
        if (!(event.getWhoClicked() instanceof Player)) {
            return false;
        }

        Player player = (Player) event.getWhoClicked();
        String title = event.getView().getTitle();
        FileConfiguration config = plugin.getConfigManager().getUpgradesConfig();
        if (config == null) {
            return false;
        }

        // A different menu that uses an identical title would also be handled here, because the
        // title is the only way the menu is identified.
        String menuTitle = MrLibColors.colorize(config.getString("MrUltimateFishing.Upgrades.title", "Upgrades"));
        if (!title.equals(menuTitle)) {
            return false;
        }

        // Cancelling stops any click while this view is open, including clicks in the player's own
        // inventory below, so no items can move in or out.
        event.setCancelled(true);
        ItemStack clickedItem = event.getCurrentItem();
        if (clickedItem == null) {
            return true;
        }

        // Check if it's a navigation item
        if (isNavigationItem(clickedItem)) {
            String navigationId = getNavigationIdentifier(clickedItem);
            if ("back".equals(navigationId)) {
                plugin.getMenuManager().openHeadMenu(player); // Navigate back to the head menu
            }
            return true;
        }

        // Handle upgrade actions based on NBT data
        ItemMeta meta = clickedItem.getItemMeta();
        if (meta != null) {
            PersistentDataContainer dataContainer = meta.getPersistentDataContainer();
            NamespacedKey upgradeActionKey = new NamespacedKey(plugin, "upgrade_action");

            // Items without an upgrade_action tag, such as decorations or the information item,
            // fall through with no effect.
            if (dataContainer.has(upgradeActionKey, org.bukkit.persistence.PersistentDataType.STRING)) {
                String upgradeAction = dataContainer.get(upgradeActionKey, org.bukkit.persistence.PersistentDataType.STRING);
                handleUpgradeAction(player, upgradeAction, meta);
            }
        }

        return true;
    }

    /**
     * Adds navigation keys to the inventory
     */
    private void addNavigationKeys(Inventory inventory, ConfigurationSection keysSection) {
        if (keysSection == null) {
            return;
        }

        // getKeys(false) lists only the direct children of the keys section, and each child that
        // is itself a section describes one navigation key.
        for (String key : keysSection.getKeys(false)) {
            ConfigurationSection keySection = keysSection.getConfigurationSection(key);
            if (keySection == null) {
                continue;
            }

            // One stack is built per key and the same instance is placed into each of its slots.
            ItemStack keyItem = createNavigationKeyItem(keySection, key);
            String slotsStr = keySection.getString("slots", "");
            // Slots come from the base class's parseSlots, and any slot outside 0 to size minus 1
            // is skipped rather than throwing.
            List<Integer> slots = parseSlots(slotsStr);

            for (int slot : slots) {
                if (slot >= 0 && slot < inventory.getSize()) {
                    inventory.setItem(slot, keyItem);
                }
            }
        }
    }

    /**
     * Creates a navigation key item for upgrade menu
     */
    private ItemStack createNavigationKeyItem(ConfigurationSection keySection, String keyType) {
        // Try to get configuration from messages.yml first (preferred method)
        String type = keySection.getString("type", keyType);
        // The type defaults to the section's own key name. Its appearance is looked up first under
        // MrUltimateFishing.menu-keys.<type> in the messages config, and the keys section is used
        // only when that entry is missing.
        FileConfiguration messagesConfig = plugin.getMessageManager().getMessagesConfig();
        if (messagesConfig != null) {
            ConfigurationSection menuKeysSection = messagesConfig.getConfigurationSection("MrUltimateFishing.menu-keys");
            if (menuKeysSection != null) {
                ConfigurationSection itemSection = menuKeysSection.getConfigurationSection(type);
                if (itemSection != null) {
                    // Get values from messages.yml
                    String material = itemSection.getString("material", "ARROW");
                    String displayName = itemSection.getString("display-name", "");
                    List<String> lore = itemSection.getStringList("lore");

                    // The final false argument is passed to the base class's four-argument
                    // createMenuItem, with the same value on both paths.
                    ItemStack item = createMenuItem(material, displayName, lore, false);
                    if (item != null && item.hasItemMeta()) {
                        ItemMeta meta = item.getItemMeta();
                        // Add NBT data to identify the navigation type
                        PersistentDataContainer dataContainer = meta.getPersistentDataContainer();
                        NamespacedKey navigationKey = new NamespacedKey(plugin, "navigation");
                        // The navigation tag stores the type, for example "back", which
                        // handleInventoryClick compares against when the item is clicked.
                        dataContainer.set(navigationKey, org.bukkit.persistence.PersistentDataType.STRING, type);
                        item.setItemMeta(meta);
                    }
                    // A null item is still returned. setItem with null clears a slot, so a failed
                    // build empties the key's slots.
                    return item;
                }
            }
        }

        // Fallback to config values if messages.yml doesn't have them
        String material = keySection.getString("material", "ARROW");
        String displayName = keySection.getString("display-name", "");
        List<String> lore = keySection.getStringList("lore");

        ItemStack item = createMenuItem(material, displayName, lore, false);
        if (item != null && item.hasItemMeta()) {
            ItemMeta meta = item.getItemMeta();
            // Add NBT data to identify the navigation type
            PersistentDataContainer dataContainer = meta.getPersistentDataContainer();
            NamespacedKey navigationKey = new NamespacedKey(plugin, "navigation");
            dataContainer.set(navigationKey, org.bukkit.persistence.PersistentDataType.STRING, type);
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Handles upgrade actions based on upgrade_action string
     */
    private void handleUpgradeAction(Player player, String action, ItemMeta meta) {
        // The cases match the upgrade_action values written by the item builders. Any other value
        // falls through and does nothing.
        switch (action) {
            case "xp_upgrade":
                handleXPUpgrade(player, meta);
                break;
            case "fs_upgrade":
                handleFSUpgrade(player, meta);
                break;
            case "fsg_upgrade":
                handleFSGUpgrade(player, meta);
                break;
            case "tornado_upgrade":
                handleTornadoUpgrade(player, meta);
                break;
            case "tsunami_upgrade":
                handleTsunamiUpgrade(player, meta);
                break;
            case "reset_upgrades":
                handleResetUpgrades(player, meta);
                break;
        }
    }

    /**
     * Handles XP upgrade purchase
     */
    private void handleXPUpgrade(Player player, ItemMeta meta) {
        PersistentDataContainer dataContainer = meta.getPersistentDataContainer();
        NamespacedKey canUpgradeKey = new NamespacedKey(plugin, "can_upgrade");
        NamespacedKey upgradeCostKey = new NamespacedKey(plugin, "upgrade_cost");

        // A flag that is missing or "false" shows cannot-upgrade without touching points or
        // levels.
        if (dataContainer.has(canUpgradeKey, org.bukkit.persistence.PersistentDataType.STRING) &&
                "true".equals(dataContainer.get(canUpgradeKey, org.bukkit.persistence.PersistentDataType.STRING))) {

            String costStr = dataContainer.get(upgradeCostKey, org.bukkit.persistence.PersistentDataType.STRING);
            // The cost is the one captured when the menu was built, so a config change made while
            // the menu is open still charges the old value.
            int cost = Integer.parseInt(costStr);

            // Re-check points at purchase time to avoid stale state
            int upgradePoints = playerDataManager.getUpgradePoints(player);
            // The [cost] and [points] placeholders let the message show both numbers.
            if (upgradePoints < cost) {
                plugin.getMessageManager().sendMessage(player, "upgrades.insufficient-points",
                        "[cost]", String.valueOf(cost), "[points]", String.valueOf(upgradePoints));
                return;
            }

            // Remove upgrade points through PlayerDataManager so repository/cache stay in sync
            boolean removedPoints = playerDataManager.removeUpgradePoints(player, cost);
            // Points are taken before the level is raised, and a failed removal stops the purchase
            // with nothing changed.
            if (!removedPoints) {
                plugin.getMessageManager().sendMessage(player, "upgrades.points-removal-failed");
                return;
            }

            // Increase upgrade level
            Map<String, Integer> upgrades = playerUpgrades.getOrDefault(player.getUniqueId(), new HashMap<>());
            int currentLevel = upgrades.getOrDefault("XPUpgrade", 0);
            // No cap is checked here; the cap is enforced only through the can_upgrade flag set
            // when the menu was built.
            upgrades.put("XPUpgrade", currentLevel + 1);
            playerUpgrades.put(player.getUniqueId(), upgrades);
            savePlayerUpgradeData(player);

            // Process community quest for upgrades
            plugin.getCommunityQuestIntegration().processProcessUpgrade(player, "XPUpgrade");

            double bonusPercent = plugin.getConfigManager().getConfigDouble("Upgrades.XPUpgrade.XPUpgradePercent", 0.3);
            // Example: buying level 5 at 0.3 percent per level reports a bonus of "1.5".
            double totalBonus = (currentLevel + 1) * bonusPercent;

            plugin.getMessageManager().sendMessage(player, "upgrades.xp-upgrade-purchased",
                    "[level]", String.valueOf(currentLevel + 1), "[bonus]", String.format("%.1f", totalBonus));

            // Refresh menu
            openUpgradeMenu(player);
        } else {
            plugin.getMessageManager().sendMessage(player, "upgrades.cannot-upgrade");
        }
    }

    /**
     * Handles FS upgrade purchase
     */
    private void handleFSUpgrade(Player player, ItemMeta meta) {
        PersistentDataContainer dataContainer = meta.getPersistentDataContainer();
        NamespacedKey canUpgradeKey = new NamespacedKey(plugin, "can_upgrade");
        NamespacedKey upgradeCostKey = new NamespacedKey(plugin, "upgrade_cost");

        if (dataContainer.has(canUpgradeKey, org.bukkit.persistence.PersistentDataType.STRING) &&
                "true".equals(dataContainer.get(canUpgradeKey, org.bukkit.persistence.PersistentDataType.STRING))) {

            String costStr = dataContainer.get(upgradeCostKey, org.bukkit.persistence.PersistentDataType.STRING);
            int cost = Integer.parseInt(costStr);

            // Re-check points at purchase time to avoid stale state
            int upgradePoints = playerDataManager.getUpgradePoints(player);
            if (upgradePoints < cost) {
                plugin.getMessageManager().sendMessage(player, "upgrades.insufficient-points",
                        "[cost]", String.valueOf(cost), "[points]", String.valueOf(upgradePoints));
                return;
            }

            // Remove upgrade points through PlayerDataManager so repository/cache stay in sync
            boolean removedPoints = playerDataManager.removeUpgradePoints(player, cost);
            if (!removedPoints) {
                plugin.getMessageManager().sendMessage(player, "upgrades.points-removal-failed");
                return;
            }

            // Increase upgrade level
            Map<String, Integer> upgrades = playerUpgrades.getOrDefault(player.getUniqueId(), new HashMap<>());
            // Same flow as handleXPUpgrade, applied to the FSUpgrade key. Example: buying level 4
            // at 0.5 percent per level reports "2.0".
            int currentLevel = upgrades.getOrDefault("FSUpgrade", 0);
            upgrades.put("FSUpgrade", currentLevel + 1);
            playerUpgrades.put(player.getUniqueId(), upgrades);
            savePlayerUpgradeData(player);

            // Process community quest for upgrades
            plugin.getCommunityQuestIntegration().processProcessUpgrade(player, "FSUpgrade");

            double bonusPercent = plugin.getConfigManager().getConfigDouble("Upgrades.FSUpgrade.FSUpgradePercent", 0.5);
            double totalBonus = (currentLevel + 1) * bonusPercent;

            plugin.getMessageManager().sendMessage(player, "upgrades.fs-upgrade-purchased",
                    "[level]", String.valueOf(currentLevel + 1), "[bonus]", String.format("%.1f", totalBonus));

            // Refresh menu
            openUpgradeMenu(player);
        } else {
            plugin.getMessageManager().sendMessage(player, "upgrades.cannot-upgrade");
        }
    }

    /**
     * Handles FSG upgrade purchase
     */
    private void handleFSGUpgrade(Player player, ItemMeta meta) {
        PersistentDataContainer dataContainer = meta.getPersistentDataContainer();
        NamespacedKey canUpgradeKey = new NamespacedKey(plugin, "can_upgrade");
        NamespacedKey upgradeCostKey = new NamespacedKey(plugin, "upgrade_cost");

        if (dataContainer.has(canUpgradeKey, org.bukkit.persistence.PersistentDataType.STRING) &&
                "true".equals(dataContainer.get(canUpgradeKey, org.bukkit.persistence.PersistentDataType.STRING))) {

            String costStr = dataContainer.get(upgradeCostKey, org.bukkit.persistence.PersistentDataType.STRING);
            int cost = Integer.parseInt(costStr);

            // Re-check points at purchase time to avoid stale state
            int upgradePoints = playerDataManager.getUpgradePoints(player);
            if (upgradePoints < cost) {
                plugin.getMessageManager().sendMessage(player, "upgrades.insufficient-points",
                        "[cost]", String.valueOf(cost), "[points]", String.valueOf(upgradePoints));
                return;
            }

            // Remove upgrade points through PlayerDataManager so repository/cache stay in sync
            boolean removedPoints = playerDataManager.removeUpgradePoints(player, cost);
            if (!removedPoints) {
                plugin.getMessageManager().sendMessage(player, "upgrades.points-removal-failed");
                return;
            }

            // Increase upgrade level
            Map<String, Integer> upgrades = playerUpgrades.getOrDefault(player.getUniqueId(), new HashMap<>());
            // Same flow as handleXPUpgrade, applied to the FSGUpgrade key. Example: buying level 5
            // at 0.8 percent per level reports "4.0".
            int currentLevel = upgrades.getOrDefault("FSGUpgrade", 0);
            upgrades.put("FSGUpgrade", currentLevel + 1);
            playerUpgrades.put(player.getUniqueId(), upgrades);
            savePlayerUpgradeData(player);

            // Process community quest for upgrades
            plugin.getCommunityQuestIntegration().processProcessUpgrade(player, "FSGUpgrade");

            double bonusPercent = plugin.getConfigManager().getConfigDouble("Upgrades.FSGUpgrade.FSGUpgradePercent", 0.8);
            double totalBonus = (currentLevel + 1) * bonusPercent;

            plugin.getMessageManager().sendMessage(player, "upgrades.fsg-upgrade-purchased",
                    "[level]", String.valueOf(currentLevel + 1), "[bonus]", String.format("%.1f", totalBonus));

            // Refresh menu
            openUpgradeMenu(player);
        } else {
            plugin.getMessageManager().sendMessage(player, "upgrades.cannot-upgrade");
        }
    }

    /**
     * Handles Reset Upgrades purchase
     */
    private void handleResetUpgrades(Player player, ItemMeta meta) {
        PersistentDataContainer dataContainer = meta.getPersistentDataContainer();
        NamespacedKey canResetKey = new NamespacedKey(plugin, "can_reset");
        NamespacedKey resetCostKey = new NamespacedKey(plugin, "reset_cost");

        // Reset is gated by can_reset and reset_cost, not the upgrade tags; a missing or "false"
        // flag shows the insufficient-scales-for-reset message.
        if (dataContainer.has(canResetKey, org.bukkit.persistence.PersistentDataType.STRING) &&
                "true".equals(dataContainer.get(canResetKey, org.bukkit.persistence.PersistentDataType.STRING))) {

            String resetCostStr = dataContainer.get(resetCostKey, org.bukkit.persistence.PersistentDataType.STRING);
            int resetCost = Integer.parseInt(resetCostStr);

            // Re-check fish scales at purchase time to avoid stale state
            boolean removedFishScales = playerDataManager.removeFishScale(player, resetCost);
            // removeFishScale both checks the balance and pays the price. When it returns false,
            // no upgrades are reset and no points are refunded.
            if (!removedFishScales) {
                plugin.getMessageManager().sendMessage(player, "upgrades.insufficient-fish-scales");
                return;
            }

            // Calculate total points to return based on all upgrade levels
            Map<String, Integer> currentUpgrades = playerUpgrades.getOrDefault(player.getUniqueId(), new HashMap<>());
            // The refund is each current level times the cost configured now, not the cost
            // actually paid. Example: XP 10 at 1, FS 4 at 1, FSG 3 at 2, Tornado 1 at 25 and
            // Tsunami 0 gives 10 + 4 + 6 + 25 = 45 points.
            int xpUpgrades = currentUpgrades.getOrDefault("XPUpgrade", 0);
            int fsUpgrades = currentUpgrades.getOrDefault("FSUpgrade", 0);
            int fsgUpgrades = currentUpgrades.getOrDefault("FSGUpgrade", 0);
            int tornadoUpgrades = currentUpgrades.getOrDefault("Tornado", 0);
            int tsunamiUpgrades = currentUpgrades.getOrDefault("Tsunami", 0);

            // Get costs for each upgrade type
            int xpCost = plugin.getConfigManager().getConfigInt("Upgrades.XPUpgrade.cost", 1);
            int fsCost = plugin.getConfigManager().getConfigInt("Upgrades.FSUpgrade.cost", 1);
            int fsgCost = plugin.getConfigManager().getConfigInt("Upgrades.FSGUpgrade.cost", 2);
            int tornadoCost = plugin.getConfigManager().getConfigInt("Upgrades.Tornado.cost", 25);
            int tsunamiCost = plugin.getConfigManager().getConfigInt("Upgrades.Tsunami.cost", 15);

            // Calculate total points to return
            int totalPointsToReturn = (xpUpgrades * xpCost) + (fsUpgrades * fsCost) +
                    (fsgUpgrades * fsgCost) + (tornadoUpgrades * tornadoCost) +
                    (tsunamiUpgrades * tsunamiCost);

            // Reset all upgrades to 0
            Map<String, Integer> upgrades = new HashMap<>();
            // A fresh all-zero map replaces the cache entry, so the cached levels and the saved
            // file agree after this step.
            upgrades.put("XPUpgrade", 0);
            upgrades.put("FSUpgrade", 0);
            upgrades.put("FSGUpgrade", 0);
            upgrades.put("Tornado", 0);
            upgrades.put("Tsunami", 0);
            playerUpgrades.put(player.getUniqueId(), upgrades);
            savePlayerUpgradeData(player);
            // The refunded points are added after the zeroed levels are saved. Unlike purchases,
            // this message uses the {points} placeholder with curly braces.
            playerDataManager.addUpgradePoints(player, totalPointsToReturn);

            // Use translatable message for reset success
            plugin.getMessageManager().sendMessage(player, "upgrades.reset-success",
                    "{points}", String.valueOf(totalPointsToReturn));

            // Refresh menu
            openUpgradeMenu(player);
        } else {
            plugin.getMessageManager().sendMessage(player, "upgrades.insufficient-fish-scales-reset");
        }
    }

    /**
     * Handles Tornado upgrade purchase
     */
    private void handleTornadoUpgrade(Player player, ItemMeta meta) {
        // Same flow as handleXPUpgrade, applied to the Tornado key; the message reports [chance]
        // instead of [bonus].
        PersistentDataContainer dataContainer = meta.getPersistentDataContainer();
        NamespacedKey canUpgradeKey = new NamespacedKey(plugin, "can_upgrade");
        NamespacedKey upgradeCostKey = new NamespacedKey(plugin, "upgrade_cost");

        if (dataContainer.has(canUpgradeKey, org.bukkit.persistence.PersistentDataType.STRING) &&
                "true".equals(dataContainer.get(canUpgradeKey, org.bukkit.persistence.PersistentDataType.STRING))) {

            String costStr = dataContainer.get(upgradeCostKey, org.bukkit.persistence.PersistentDataType.STRING);
            int cost = Integer.parseInt(costStr);

            // Re-check points at purchase time to avoid stale state
            int upgradePoints = playerDataManager.getUpgradePoints(player);
            if (upgradePoints < cost) {
                plugin.getMessageManager().sendMessage(player, "upgrades.insufficient-points",
                        "[cost]", String.valueOf(cost), "[points]", String.valueOf(upgradePoints));
                return;
            }

            // Remove upgrade points through PlayerDataManager so repository/cache stay in sync
            boolean removedPoints = playerDataManager.removeUpgradePoints(player, cost);
            if (!removedPoints) {
                plugin.getMessageManager().sendMessage(player, "upgrades.points-removal-failed");
                return;
            }

            // Increase upgrade level
            Map<String, Integer> upgrades = playerUpgrades.getOrDefault(player.getUniqueId(), new HashMap<>());
            int currentLevel = upgrades.getOrDefault("Tornado", 0);
            upgrades.put("Tornado", currentLevel + 1);
            playerUpgrades.put(player.getUniqueId(), upgrades);
            savePlayerUpgradeData(player);

            // Process community quest for upgrades
            plugin.getCommunityQuestIntegration().processProcessUpgrade(player, "Tornado");

            double upgradePercent = plugin.getConfigManager().getConfigDouble("Upgrades.Tornado.TUpgradePercent", 0.3);
            // Example: buying level 3 at 0.3 percent per level reports a chance of "0.9".
            double chancePercent = (currentLevel + 1) * upgradePercent;

            plugin.getMessageManager().sendMessage(player, "upgrades.tornado-upgrade-purchased",
                    "[level]", String.valueOf(currentLevel + 1), "[chance]", String.format("%.1f", chancePercent));

            // Refresh menu
            openUpgradeMenu(player);
        } else {
            plugin.getMessageManager().sendMessage(player, "upgrades.cannot-upgrade");
        }
    }

    /**
     * Handles Tsunami upgrade purchase
     */
    private void handleTsunamiUpgrade(Player player, ItemMeta meta) {
        // Same flow as handleTornadoUpgrade, applied to the Tsunami key with its own percent and
        // message.
        PersistentDataContainer dataContainer = meta.getPersistentDataContainer();
        NamespacedKey canUpgradeKey = new NamespacedKey(plugin, "can_upgrade");
        NamespacedKey upgradeCostKey = new NamespacedKey(plugin, "upgrade_cost");

        if (dataContainer.has(canUpgradeKey, org.bukkit.persistence.PersistentDataType.STRING) &&
                "true".equals(dataContainer.get(canUpgradeKey, org.bukkit.persistence.PersistentDataType.STRING))) {

            String costStr = dataContainer.get(upgradeCostKey, org.bukkit.persistence.PersistentDataType.STRING);
            int cost = Integer.parseInt(costStr);

            // Re-check points at purchase time to avoid stale state
            int upgradePoints = playerDataManager.getUpgradePoints(player);
            if (upgradePoints < cost) {
                plugin.getMessageManager().sendMessage(player, "upgrades.insufficient-points",
                        "[cost]", String.valueOf(cost), "[points]", String.valueOf(upgradePoints));
                return;
            }

            // Remove upgrade points through PlayerDataManager so repository/cache stay in sync
            boolean removedPoints = playerDataManager.removeUpgradePoints(player, cost);
            if (!removedPoints) {
                plugin.getMessageManager().sendMessage(player, "upgrades.points-removal-failed");
                return;
            }

            // Increase upgrade level
            Map<String, Integer> upgrades = playerUpgrades.getOrDefault(player.getUniqueId(), new HashMap<>());
            int currentLevel = upgrades.getOrDefault("Tsunami", 0);
            upgrades.put("Tsunami", currentLevel + 1);
            playerUpgrades.put(player.getUniqueId(), upgrades);
            savePlayerUpgradeData(player);

            // Process community quest for upgrades
            plugin.getCommunityQuestIntegration().processProcessUpgrade(player, "Tsunami");

            double upgradePercent = plugin.getConfigManager().getConfigDouble("Upgrades.Tsunami.TUpgradePercent", 0.5);
            // Example: buying level 3 at 0.5 percent per level reports a chance of "1.5".
            double chancePercent = (currentLevel + 1) * upgradePercent;

            plugin.getMessageManager().sendMessage(player, "upgrades.tsunami-upgrade-purchased",
                    "[level]", String.valueOf(currentLevel + 1), "[chance]", String.format("%.1f", chancePercent));

            // Refresh menu
            openUpgradeMenu(player);
        } else {
            plugin.getMessageManager().sendMessage(player, "upgrades.cannot-upgrade");
        }
    }

    /**
     * Handles inventory close events for upgrade menu
     */
    public void handleInventoryClose(org.bukkit.event.inventory.InventoryCloseEvent event) {
        // Nothing specific needed for upgrade menu close
    }

    /**
     * Handles inventory drag events for upgrade menu
     */
    public boolean handleInventoryDrag(org.bukkit.event.inventory.InventoryDragEvent event) {
        // The menu is identified the same way as in handleInventoryClick. Any drag in this view is
        // cancelled and reported as handled, so items cannot be spread into the menu.
        if (!(event.getWhoClicked() instanceof Player)) {
            return false;
        }

        Player player = (Player) event.getWhoClicked();
        String title = event.getView().getTitle();
        FileConfiguration config = plugin.getConfigManager().getUpgradesConfig();
        if (config == null) {
            return false;
        }

        String menuTitle = MrLibColors.colorize(config.getString("MrUltimateFishing.Upgrades.title", "Upgrades"));
        if (title.equals(menuTitle)) {
            event.setCancelled(true);
            return true;
        }

        return false;
    }

    /**
     * Cleans up player data for upgrades
     */
    public void cleanupPlayerData(Player player) {
        // Remove player upgrades data
        playerUpgrades.remove(player.getUniqueId());
    }

    /**
     * Called when player joins to load their upgrade data
     */
    public void onPlayerJoin(Player player) {
        // Preloading on join matters because the multiplier getters never load data themselves and
        // would otherwise return 1.0 until the menu is first opened.
        loadPlayerUpgradeData(player);
    }

    /**
     * Called when player quits; currently does nothing
     */
    public void onPlayerQuit(Player player) {
    }

    /**
     * Gets the upgrade level for a specific upgrade type
     * @param player The player
     * @param upgradeType The type of upgrade (e.g., "XPUpgrade", "FSUpgrade", "Tornado")
     * @return The upgrade level, or 0 if not set
     */
    public int getPlayerUpgradeLevel(Player player, String upgradeType) {
        // Unlike the multiplier getters, this method loads the player's data on a cache miss, so
        // it can be called before the menu has ever been opened.
        Map<String, Integer> upgrades = playerUpgrades.get(player.getUniqueId());
        if (upgrades == null) {
            loadPlayerUpgradeData(player);
            upgrades = playerUpgrades.get(player.getUniqueId());
            if (upgrades == null) {
                return 0;
            }
        }

        // An unknown upgrade type, or one the loaded map does not hold, reads as level 0.
        int level = upgrades.getOrDefault(upgradeType, 0);
        if (upgradeType.equals("Tornado") || upgradeType.equals("Tsunami")) {
            if (level > 0) {
            }
        }
        return level;
    }

    /**
     * Gets the XP multiplier for a player based on their XPUpgrade level
     * @param player The player
     * @return The XP multiplier (e.g., 1.5 for +50% bonus)
     */
    public double getXPMultiplier(Player player) {
        // An uncached player gets 1.0 here without any data being loaded.
        Map<String, Integer> upgrades = playerUpgrades.get(player.getUniqueId());
        if (upgrades == null) {
            return 1.0;
        }

        // Unlike getXPUpgradeMultiplier, the step per level here does not read the configured
        // percent. Level 5 gives 1.5 here but 1.015 there with the default 0.3.
        int level = upgrades.getOrDefault("XPUpgrade", 0);
        // Each level gives +10% XP bonus (0.1)
        double multiplier = 1.0 + (level * 0.1);
        return multiplier;
    }

    /**
     * Gets the Fish Scale multiplier for a player based on their FSUpgrade level
     * @param player The player
     * @return The FS multiplier (e.g., 1.5 for +50% bonus)
     */
    public double getFSMultiplier(Player player) {
        // An uncached player gets 1.0 here without any data being loaded.
        Map<String, Integer> upgrades = playerUpgrades.get(player.getUniqueId());
        if (upgrades == null) {
            return 1.0;
        }

        // The fixed step ignores FSUpgradePercent. Level 5 gives 1.5 here but 1.025 from
        // getFSUpgradeMultiplier with the default 0.5.
        int level = upgrades.getOrDefault("FSUpgrade", 0);
        // Each level gives +10% FS bonus (0.1)
        double multiplier = 1.0 + (level * 0.1);
        return multiplier;
    }

    /**
     * Gets the Fish Scale gutting multiplier for a player based on their FSGUpgrade level
     * @param player The player
     * @return The FSG multiplier (e.g., 1.5 for +50% bonus)
     */
    public double getFSGMultiplier(Player player) {
        // An uncached player gets 1.0 here without any data being loaded.
        Map<String, Integer> upgrades = playerUpgrades.get(player.getUniqueId());
        if (upgrades == null) {
            return 1.0;
        }

        // The fixed step ignores FSGUpgradePercent. Level 5 gives 1.5 here but 1.04 from
        // getFSGUpgradeMultiplier with the default 0.8.
        int level = upgrades.getOrDefault("FSGUpgrade", 0);
        // Each level gives +10% FSG bonus (0.1)
        double multiplier = 1.0 + (level * 0.1);
        return multiplier;
    }
}
