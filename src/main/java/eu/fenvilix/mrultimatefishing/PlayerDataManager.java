/*
 * Keeps each player's fishing progress in a cache keyed by UUID: fish scales, level, XP, upgrade
 * levels, the active delivery and the deliveries offered per slot. Each player is read lazily from
 * a YAML file under playerdata and written back on quit, by a repeating autosave, when a delivery
 * expires, and on disable. A catch goes through handleFishCatch, which records per-player and
 * server-wide first catches and catch counts in two shared YAML files, then calls addXP and
 * addFishScale. Those forward events to the plugin's tournament and community-quest hooks, and a
 * level-up runs the configured reward commands. The constructor creates the files and starts the
 * timers, and disable cancels the expiry timer, saves every cached player and empties the cache.
 */
package eu.fenvilix.mrultimatefishing;

import eu.fenvilix.mrlibcore.economy.MrLibVaultManager;
import eu.fenvilix.mrlibcore.utils.MrLibColors;
import eu.fenvilix.mrultimatefishing.managers.TournamentManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Uses a plain HashMap and two shared config objects with no locking. Both timers started here are
 * sync Bukkit tasks, so they run on the server main thread.
 */
public class PlayerDataManager {

    private final JavaPlugin plugin;
    private final ConfigManager configManager;
    private final MessageManager messageManager;
    private final MrLibVaultManager vaultManager;
    /**
     * Entries are added on the first lookup of a UUID and removed only by onPlayerQuit or disable.
     * saveAllPlayerData writes every entry, online or not.
     */
    private final Map<UUID, PlayerData> playerDataCache;

    private File playerDataFolder;
    private File firstCatchFile;
    /**
     * Holds players.<uuid>.<fishId>.timestamp for each fish a player has caught at least once. It
     * is loaded once at startup and saved to disk after every new entry.
     */
    private FileConfiguration firstCatchConfig;
    private File fishStatsFile;
    /**
     * Holds first-catches.<fishId> with player and timestamp, plus catch-counts.<fishId>. It is
     * saved to disk after every catch.
     */
    private FileConfiguration fishStatsConfig;
    /**
     * Kept in a field so disable can cancel it.
     */
    private BukkitRunnable expiredDeliveryCheckTask;

    public PlayerDataManager(JavaPlugin plugin, ConfigManager configManager, MessageManager messageManager, MrLibVaultManager vaultManager) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.messageManager = messageManager;
        this.vaultManager = vaultManager;
        this.playerDataCache = new HashMap<>();

        // Must come before the timers and before any lookup, because loadPlayerData and
        // savePlayerData build paths from playerDataFolder, and the catch methods use the two
        // configs.
        initializeFiles();
        startAutoSaveTask();
        startExpiredDeliveryCheckTask();
    }

    /**
     * Creates the playerdata folder and both YAML files when they are absent. A failure to create
     * a file is only logged, and loading still goes ahead, so the config object is never null.
     */
    private void initializeFiles() {
        playerDataFolder = new File(plugin.getDataFolder(), "playerdata");
        if (!playerDataFolder.exists()) {
            playerDataFolder.mkdirs();
        }

        firstCatchFile = new File(plugin.getDataFolder(), "first-catches.yml");
        if (!firstCatchFile.exists()) {
            try {
                firstCatchFile.createNewFile();
            } catch (IOException e) {
                Bukkit.getServer().getConsoleSender().sendMessage(
                        MrLibColors.colorize("&8[&aMrUltimateFishing&8] &cCould not create first-catches.yml: " + e.getMessage())
                );
            }
        }
        firstCatchConfig = YamlConfiguration.loadConfiguration(firstCatchFile);

        fishStatsFile = new File(plugin.getDataFolder(), "fish-stats.yml");
        if (!fishStatsFile.exists()) {
            try {
                fishStatsFile.createNewFile();
            } catch (IOException e) {
                Bukkit.getServer().getConsoleSender().sendMessage(
                        MrLibColors.colorize("&8[&aMrUltimateFishing&8] &cCould not create fish-stats.yml: " + e.getMessage())
                );
            }
        }
        fishStatsConfig = YamlConfiguration.loadConfiguration(fishStatsFile);
    }

    public PlayerData getPlayerData(Player player) {
        return getPlayerData(player.getUniqueId());
    }

    /**
     * Returns the cached object when there is one. On a miss it reads the player's file, or builds
     * defaults when there is none, and caches the result. Any UUID looked up this way, including
     * an offline player's, stays cached until quit or disable, and the same instance is returned
     * afterwards.
     */
    public PlayerData getPlayerData(UUID playerId) {
        if (playerDataCache.containsKey(playerId)) {
            return playerDataCache.get(playerId);
        }

        PlayerData data = loadPlayerData(playerId);
        playerDataCache.put(playerId, data);
        return data;
    }

    /**
     * Maps the flat YAML keys onto a fresh PlayerData. Each scalar has a default: fish-scale falls
     * back to the configured starting amount, fishing-level to 1, and all other counters to 0.
     */
    private PlayerData loadPlayerData(UUID playerId) {
        File playerFile = new File(playerDataFolder, playerId.toString() + ".yml");

        if (!playerFile.exists()) {
            return createNewPlayerData(playerId);
        }

        FileConfiguration config = YamlConfiguration.loadConfiguration(playerFile);
        // The new object starts with empty maps and active slot -1, so any section that is absent
        // below leaves those defaults in place.
        PlayerData data = new PlayerData(playerId);

        data.setFishScale(config.getInt("fish-scale", configManager.getStartingFishScale()));
        data.setFishingLevel(config.getInt("fishing-level", 1));
        data.setFishingXP(config.getInt("fishing-xp", 0));
        data.setTotalFishCaught(config.getInt("total-fish-caught", 0));
        data.setUpgradePoints(config.getInt("upgrade-points", 0));

        data.setDeliverySlotsLevel(config.getInt("delivery.upgrade-slots-level", 0));
        data.setLessFishesToCompleteLevel(config.getInt("delivery.less-fishes-to-complete-level", 0));
        data.setLessFishesToGetLevel(config.getInt("delivery.less-fishes-to-get-level", 0));
        data.setMoreTimeToDeliveryLevel(config.getInt("delivery.more-time-to-delivery-level", 0));
        data.setLessShipmentTimeLevel(config.getInt("delivery.less-shipment-time-level", 0));

        // Inside delivery.active, missing numbers read as 0 and a missing completed flag reads as
        // false. Only slot has an explicit default, -1, which means no slot is chosen.
        ConfigurationSection activeDeliverySection = config.getConfigurationSection("delivery.active");
        if (activeDeliverySection != null) {
            data.setActiveDeliveryType(activeDeliverySection.getString("type"));
            data.setRequiredFishes(activeDeliverySection.getInt("required-fishes"));
            data.setCaughtFishes(activeDeliverySection.getInt("caught-fishes"));
            data.setDeliveryStartTime(activeDeliverySection.getLong("start-time"));
            data.setDeliveryCompleteTime(activeDeliverySection.getLong("complete-time"));
            data.setDeliveryCompleted(activeDeliverySection.getBoolean("completed"));
            data.setShipmentCompleteTime(activeDeliverySection.getLong("shipment-complete-time"));
            data.setDeliveryFishScalesReward(activeDeliverySection.getInt("fish-scales-reward"));
            data.setShipmentTimeMinutes(activeDeliverySection.getInt("shipment-time-minutes"));
            data.setActiveDeliverySlot(activeDeliverySection.getInt("slot", -1));

            // The requirements map is replaced only when the sub-section exists, for example
            // {cod=3, salmon=2}. Otherwise the empty map from the constructor stays.
            ConfigurationSection fishRequirementsSection = activeDeliverySection.getConfigurationSection("fish-requirements");
            if (fishRequirementsSection != null) {
                Map<String, Integer> fishRequirements = new HashMap<>();
                for (String fishName : fishRequirementsSection.getKeys(false)) {
                    int requiredCount = fishRequirementsSection.getInt(fishName);
                    fishRequirements.put(fishName, requiredCount);
                }
                data.setDeliveryFishRequirements(fishRequirements);
            }
        }

        // Keys are slot indexes written as strings, such as "0" or "2". A key that is not a number
        // throws NumberFormatException and that entry is skipped, and so is a key whose value is
        // not a section.
        ConfigurationSection availableDeliveriesSection = config.getConfigurationSection("delivery.available");
        if (availableDeliveriesSection != null) {
            Map<Integer, AvailableDelivery> availableDeliveries = new HashMap<>();
            for (String slotKey : availableDeliveriesSection.getKeys(false)) {
                try {
                    int slotIndex = Integer.parseInt(slotKey);
                    ConfigurationSection deliverySection = availableDeliveriesSection.getConfigurationSection(slotKey);
                    if (deliverySection != null) {
                        String deliveryType = deliverySection.getString("type");
                        int requiredFishes = deliverySection.getInt("required-fishes");
                        int fishScalesReward = deliverySection.getInt("fish-scales-reward");
                        int shipmentTimeMinutes = deliverySection.getInt("shipment-time-minutes");

                        Map<String, Integer> fishRequirements = new HashMap<>();
                        ConfigurationSection fishRequirementsSection = deliverySection.getConfigurationSection("fish-requirements");
                        if (fishRequirementsSection != null) {
                            for (String fishName : fishRequirementsSection.getKeys(false)) {
                                int requiredCount = fishRequirementsSection.getInt(fishName);
                                fishRequirements.put(fishName, requiredCount);
                            }
                        }

                        // The list handed to AvailableDelivery is always non-null, so later saves
                        // can test it without a null guard.
                        List<String> commandRewards = deliverySection.getStringList("command-rewards");
                        if (commandRewards == null) commandRewards = new ArrayList<>();

                        AvailableDelivery availableDelivery = new AvailableDelivery(deliveryType, requiredFishes, fishRequirements, fishScalesReward, commandRewards, shipmentTimeMinutes);
                        availableDeliveries.put(slotIndex, availableDelivery);
                    }
                } catch (NumberFormatException e) {
                }
            }
            data.setAvailableDeliveries(availableDeliveries);
        }

        // Turns entries such as "1: 3" into slot 1 with progress 3, skipping keys that are not
        // numbers. A missing value reads as 0.
        ConfigurationSection waitingProgressSection = config.getConfigurationSection("delivery.waiting-progress");
        if (waitingProgressSection != null) {
            Map<Integer, Integer> waitingProgress = new HashMap<>();
            for (String key : waitingProgressSection.getKeys(false)) {
                try {
                    int slotIndex = Integer.parseInt(key);
                    int progress = waitingProgressSection.getInt(key, 0);
                    waitingProgress.put(slotIndex, progress);
                } catch (NumberFormatException e) {
                }
            }
            data.setWaitingDeliveryProgress(waitingProgress);
        }

        return data;
    }

    /**
     * Mirrors the loader's defaults for a player with no file. Nothing is written to disk until
     * the first save of this UUID.
     */
    private PlayerData createNewPlayerData(UUID playerId) {
        PlayerData data = new PlayerData(playerId);

        data.setFishScale(configManager.getStartingFishScale());
        data.setFishingLevel(1);
        data.setFishingXP(0);
        data.setTotalFishCaught(0);
        data.setUpgradePoints(0);

        data.setDeliverySlotsLevel(0);
        data.setLessFishesToCompleteLevel(0);
        data.setLessFishesToGetLevel(0);
        data.setMoreTimeToDeliveryLevel(0);
        data.setLessShipmentTimeLevel(0);

        data.setActiveDeliveryType(null);
        data.setRequiredFishes(0);
        data.setCaughtFishes(0);
        data.setDeliveryStartTime(0);
        data.setDeliveryCompleteTime(0);
        data.setDeliveryCompleted(false);
        data.setDeliveryFishScalesReward(0);
        data.setDeliveryFishRequirements(new HashMap<>());
        data.setShipmentTimeMinutes(0);
        data.setActiveDeliverySlot(-1);
        data.setAvailableDeliveries(new HashMap<>());
        data.setWaitingDeliveryProgress(new HashMap<>());

        return data;
    }

    /**
     * Only cached players are saved; an uncached UUID returns silently. The existing file is
     * loaded first and then overwritten key by key, so keys this method never sets survive. Each
     * map-backed section is cleared before it is rewritten, so entries removed in memory do not
     * linger on disk.
     */
    public void savePlayerData(UUID playerId) {
        PlayerData data = playerDataCache.get(playerId);
        if (data == null) {
            return;
        }

        File playerFile = new File(playerDataFolder, playerId.toString() + ".yml");
        FileConfiguration config = YamlConfiguration.loadConfiguration(playerFile);

        config.set("fish-scale", data.getFishScale());
        config.set("fishing-level", data.getFishingLevel());
        config.set("fishing-xp", data.getFishingXP());
        config.set("total-fish-caught", data.getTotalFishCaught());
        config.set("upgrade-points", data.getUpgradePoints());

        config.set("delivery.upgrade-slots-level", data.getDeliverySlotsLevel());
        config.set("delivery.less-fishes-to-complete-level", data.getLessFishesToCompleteLevel());
        config.set("delivery.less-fishes-to-get-level", data.getLessFishesToGetLevel());
        config.set("delivery.more-time-to-delivery-level", data.getMoreTimeToDeliveryLevel());
        config.set("delivery.less-shipment-time-level", data.getLessShipmentTimeLevel());

        Map<Integer, AvailableDelivery> availableDeliveries = data.getAvailableDeliveries();
        if (availableDeliveries != null && !availableDeliveries.isEmpty()) {
            // Drop slots that no longer exist before writing the current ones
            config.set("delivery.available", null);
            for (Map.Entry<Integer, AvailableDelivery> entry : availableDeliveries.entrySet()) {
                int slotIndex = entry.getKey();
                AvailableDelivery availableDelivery = entry.getValue();
                // A null slot value is skipped. Because the whole subtree was cleared above, that
                // slot disappears from the file.
                if (availableDelivery != null) {
                    config.set("delivery.available." + slotIndex + ".type", availableDelivery.getDeliveryType());
                    config.set("delivery.available." + slotIndex + ".required-fishes", availableDelivery.getRequiredFishes());
                    config.set("delivery.available." + slotIndex + ".fish-scales-reward", availableDelivery.getFishScalesReward());

                    Map<String, Integer> fishRequirements = availableDelivery.getFishRequirements();
                    if (fishRequirements != null && !fishRequirements.isEmpty()) {
                        for (Map.Entry<String, Integer> requirementEntry : fishRequirements.entrySet()) {
                            config.set("delivery.available." + slotIndex + ".fish-requirements." + requirementEntry.getKey(), requirementEntry.getValue());
                        }
                    } else {
                        // With no requirements no key is written, and the loader then gives the
                        // slot an empty map.
                        config.set("delivery.available." + slotIndex + ".fish-requirements", null);
                    }

                    List<String> commandRewards = availableDelivery.getCommandRewards();
                    if (commandRewards != null && !commandRewards.isEmpty()) {
                        config.set("delivery.available." + slotIndex + ".command-rewards", commandRewards);
                    } else {
                        config.set("delivery.available." + slotIndex + ".command-rewards", null);
                    }

                    config.set("delivery.available." + slotIndex + ".shipment-time-minutes", availableDelivery.getShipmentTimeMinutes());
                }
            }
        } else {
            config.set("delivery.available", null);
        }

        // The active section is written whenever a type is set, so a completed delivery waiting
        // for shipment is saved as well. A null type, for example after resetExpiredDelivery,
        // removes the whole delivery.active section.
        if (data.getActiveDeliveryType() != null) {
            config.set("delivery.active.type", data.getActiveDeliveryType());
            config.set("delivery.active.required-fishes", data.getRequiredFishes());
            config.set("delivery.active.caught-fishes", data.getCaughtFishes());
            config.set("delivery.active.start-time", data.getDeliveryStartTime());
            config.set("delivery.active.complete-time", data.getDeliveryCompleteTime());
            config.set("delivery.active.completed", data.isDeliveryCompleted());
            config.set("delivery.active.shipment-complete-time", data.getShipmentCompleteTime());
            config.set("delivery.active.fish-scales-reward", data.getDeliveryFishScalesReward());
            config.set("delivery.active.shipment-time-minutes", data.getShipmentTimeMinutes());
            config.set("delivery.active.slot", data.getActiveDeliverySlot());

            Map<String, Integer> fishRequirements = data.getDeliveryFishRequirements();
            if (fishRequirements != null && !fishRequirements.isEmpty()) {
                // Cleared first so a fish that was dropped from the requirements does not remain
                // in the file.
                config.set("delivery.active.fish-requirements", null);
                for (Map.Entry<String, Integer> entry : fishRequirements.entrySet()) {
                    config.set("delivery.active.fish-requirements." + entry.getKey(), entry.getValue());
                }
            } else {
                config.set("delivery.active.fish-requirements", null);
            }
        } else {
            config.set("delivery.active", null);
        }

        // Same clear-then-write pattern: an empty or null map removes delivery.waiting-progress
        // entirely.
        Map<Integer, Integer> waitingProgress = data.getWaitingDeliveryProgress();
        if (waitingProgress != null && !waitingProgress.isEmpty()) {
            config.set("delivery.waiting-progress", null);
            for (Map.Entry<Integer, Integer> entry : waitingProgress.entrySet()) {
                config.set("delivery.waiting-progress." + entry.getKey(), entry.getValue());
            }
        } else {
            config.set("delivery.waiting-progress", null);
        }

        // An I/O failure is only logged, and the cached object is left as it was.
        try {
            config.save(playerFile);
        } catch (IOException e) {
            Bukkit.getServer().getConsoleSender().sendMessage(
                    MrLibColors.colorize("&8[&aMrUltimateFishing&8] &cCould not save player data for " + playerId + ": " + e.getMessage())
            );
        }
    }

    public void savePlayerData(Player player) {
        savePlayerData(player.getUniqueId());
    }

    /**
     * savePlayerData never adds or removes cache entries, so iterating over the live key set here
     * does not conflict with it.
     */
    public void saveAllPlayerData() {
        for (UUID playerId : playerDataCache.keySet()) {
            savePlayerData(playerId);
        }
    }

    /**
     * Runs all the bookkeeping for one caught fish. The player first-catch check records the catch
     * at once, so a second call with the same fish returns false. For example, a player's first
     * cod pays the bonus, and every later cod only adds XP, scales and counts. The bonus goes
     * last, after the normal XP and scale gain.
     */
    public void handleFishCatch(Player player, String fishId, int xpGained, int fishScaleGained) {
        PlayerData data = getPlayerData(player);

        boolean isPlayerFirstCatch = checkAndRecordPlayerFirstCatch(player, fishId);

        recordGlobalFirstCatch(player, fishId);
        incrementFishCatchCount(fishId);

        addXP(player, xpGained);

        addFishScale(player, fishScaleGained);

        data.setTotalFishCaught(data.getTotalFishCaught() + 1);

        if (isPlayerFirstCatch) {
            giveFirstCatchBonus(player, fishId);
        }
    }

    /**
     * Checks and records in a single step under players.<uuid>.<fishId>. If saving the file fails,
     * the entry still sits in the in-memory config, so the method returns true once and the bonus
     * is not repeated while the server keeps running.
     */
    private boolean checkAndRecordPlayerFirstCatch(Player player, String fishId) {
        String path = "players." + player.getUniqueId().toString() + "." + fishId;

        if (firstCatchConfig.contains(path)) {
            return false;
        }

        firstCatchConfig.set(path + ".timestamp", System.currentTimeMillis());
        try {
            firstCatchConfig.save(firstCatchFile);
        } catch (IOException e) {
            Bukkit.getServer().getConsoleSender().sendMessage(
                    MrLibColors.colorize("&8[&aMrUltimateFishing&8] &cCould not save player first catch data: " + e.getMessage())
            );
        }

        return true;
    }

    /**
     * Reads both bonus amounts from the main config, each defaulting to 0. Money is deposited only
     * when it is positive, and a failed deposit sets it to 0, so the broadcast shows the amount
     * actually paid. Scales go through addFishScale, so the maximum cap and the tournament and
     * quest hooks apply to them. The broadcast is sent even when both amounts are 0.
     */
    private void giveFirstCatchBonus(Player player, String fishId) {
        int bonusMoney = plugin.getConfig().getInt("MrUltimateFishing.fishing.First-Caught.Money", 0);
        int bonusFishScales = plugin.getConfig().getInt("MrUltimateFishing.fishing.First-Caught.fish-scales", 0);

        if (bonusMoney > 0) {
            if (vaultManager.deposit(player, bonusMoney)) {
            } else {
                bonusMoney = 0;
            }
        }

        if (bonusFishScales > 0) {
            addFishScale(player, bonusFishScales);
        }

        String fishDisplayName = configManager.getFishDisplayName(fishId);
        messageManager.broadcastMessage("fishing.first-catch-bonus",
                "[PlayerName]", player.getName(),
                "[fish]", fishDisplayName,
                "[money]", String.valueOf(bonusMoney),
                "[fish_scales]", String.valueOf(bonusFishScales));
    }

    /**
     * Runs only when first-catch tracking is on. It stores the player's name, not the UUID, for
     * the first catcher of each fish. Because of the contains check, a later catcher never
     * overwrites it.
     */
    private void recordGlobalFirstCatch(Player player, String fishId) {
        if (!configManager.isTrackFirstCatch()) {
            return;
        }

        String path = "first-catches." + fishId;

        if (!fishStatsConfig.contains(path + ".player")) {
            fishStatsConfig.set(path + ".player", player.getName());
            fishStatsConfig.set(path + ".timestamp", System.currentTimeMillis());

            try {
                fishStatsConfig.save(fishStatsFile);
            } catch (IOException e) {
                Bukkit.getServer().getConsoleSender().sendMessage(
                        MrLibColors.colorize("&8[&aMrUltimateFishing&8] &cCould not save fish stats: " + e.getMessage())
                );
            }
        }
    }

    /**
     * Runs on every catch whatever the tracking flag is, and writes fish-stats.yml each time. A
     * missing count starts at 0, so the first catch stores 1.
     */
    private void incrementFishCatchCount(String fishId) {
        String path = "catch-counts." + fishId;
        int currentCount = fishStatsConfig.getInt(path, 0);
        fishStatsConfig.set(path, currentCount + 1);

        try {
            fishStatsConfig.save(fishStatsFile);
        } catch (IOException e) {
            Bukkit.getServer().getConsoleSender().sendMessage(
                    MrLibColors.colorize("&8[&aMrUltimateFishing&8] &cCould not save fish stats: " + e.getMessage())
            );
        }
    }

    /**
     * Returns null when tracking is off or when no first catch has been recorded for that fish.
     */
    public String getFirstCatchPlayer(String fishId) {
        if (!configManager.isTrackFirstCatch()) {
            return null;
        }
        return fishStatsConfig.getString("first-catches." + fishId + ".player");
    }

    /**
     * A missing timestamp reads as 0 and is returned as null, just like the case where tracking is
     * off.
     */
    public Long getFirstCatchTimestamp(String fishId) {
        if (!configManager.isTrackFirstCatch()) {
            return null;
        }
        long timestamp = fishStatsConfig.getLong("first-catches." + fishId + ".timestamp", 0);
        return timestamp > 0 ? timestamp : null;
    }

    /**
     * Not gated by the tracking flag, so counts are readable even when first-catch tracking is
     * off.
     */
    public int getFishCatchCount(String fishId) {
        return fishStatsConfig.getInt("catch-counts." + fishId, 0);
    }

    /**
     * Picks the XP source in order: vanilla fish use one configured value; fish with an override
     * use their own value; all others use their rarity's value. The double casts truncate, so 12.9
     * becomes 12. An override value of 0 or less becomes 10, and a non-vanilla fish with no rarity
     * also gets 10. A rarity value of 0 is returned as is.
     */
    public int calculateXPGain(String fishId) {
        if (isVanillaFish(fishId)) {
            double vanillaXP = configManager.getVanillaFishXPReward();
            return (int) vanillaXP;
        } else {
            boolean hasOverrideRarity = configManager.getFishOverrideRarity(fishId);

            if (hasOverrideRarity) {
                int customXP = (int) configManager.getFishXPReward(fishId);
                return customXP > 0 ? customXP : 10;
            } else {
                String rarityId = configManager.getFishRarity(fishId);
                if (rarityId != null) {
                    int rarityXP = (int) configManager.getRarityXPReward(rarityId);
                    return rarityXP;
                }
            }
        }

        return 10;
    }

    /**
     * Same order as calculateXPGain, but an override with a scale of 0 or less falls back to the
     * rarity's scale instead of a constant. For example, an override fish with scale 0 and a
     * rarity configured at 4 returns 4. Only a non-vanilla fish with no rarity found gets 1.
     */
    public int calculateFishScaleGain(String fishId) {
        if (isVanillaFish(fishId)) {
            double vanillaScale = configManager.getVanillaFishScale();
            return (int) vanillaScale;
        } else {
            boolean hasOverrideRarity = configManager.getFishOverrideRarity(fishId);

            if (hasOverrideRarity) {
                double fishScale = configManager.getFishFishScale(fishId);
                if (fishScale > 0) {
                    return (int) fishScale;
                } else {
                    String rarityId = configManager.getFishRarity(fishId);
                    if (rarityId != null) {
                        int rarityScale = (int) configManager.getRarityFishScale(rarityId);
                        return rarityScale;
                    }
                }
            } else {
                String rarityId = configManager.getFishRarity(fishId);
                if (rarityId != null) {
                    int rarityScale = (int) configManager.getRarityFishScale(rarityId);
                    return rarityScale;
                }
            }
        }

        return 1;
    }

    /**
     * Uppercases the id and looks it up as a Bukkit Material: "cod" maps to COD and is vanilla,
     * "stone" maps to STONE and is not, and an id with no matching constant throws
     * IllegalArgumentException and returns false. fishId must be non-null.
     */
    private boolean isVanillaFish(String fishId) {
        try {
            Material material = Material.valueOf(fishId.toUpperCase());
            return material == Material.COD ||
                    material == Material.SALMON ||
                    material == Material.TROPICAL_FISH ||
                    material == Material.PUFFERFISH;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Adds the XP first and then compares the new total with the requirement for the next level.
     * For example, with base 100 and multiplier 1.5, a level-2 player with 80 XP who gains 200
     * reaches 280, which is at least the 150 needed for level 3. The player becomes level 3 with
     * 130 XP and one more upgrade point. At the maximum level, XP keeps piling up without a cap.
     */
    public void addXP(Player player, int xp) {
        PlayerData data = getPlayerData(player);

        data.setFishingXP(data.getFishingXP() + xp);

        int currentLevel = data.getFishingLevel();
        // Computed from the level before any change in this call, so it is the threshold for
        // currentLevel + 1.
        int requiredXP = getXPRequiredForNextLevel(player);

        // Only one level is gained per call, and none past Max-Level. With a large gain the leftover
        // XP can still exceed the next requirement, and it waits until the next call to roll over.
        if (data.getFishingXP() >= requiredXP && currentLevel < configManager.getMaxLevel()) {
            data.setFishingLevel(currentLevel + 1);
            data.setFishingXP(data.getFishingXP() - requiredXP);
            data.setUpgradePoints(data.getUpgradePoints() + 1);

            // The quest and tournament hooks each receive one level.
            if (plugin instanceof MrUltimateFishing) {
                ((MrUltimateFishing) plugin).getCommunityQuestIntegration().processFishLevelEarning(player, 1);
                ((MrUltimateFishing) plugin).getTournamentManager().onPlayerAction(player, TournamentManager.TournamentType.MOSTFISHLEVELEARNED, "", 1);
            }

            // The fishing.level-up message must exist, because its text is used directly to
            // replace [level].
            String message = messageManager.getMessage("fishing.level-up")
                    .replace("[level]", String.valueOf(currentLevel + 1));
            ((MrUltimateFishing) plugin).sendMessage(player, MrLibColors.colorize(message));
            executeLevelRewards(player, currentLevel + 1);
        }
    }

    /**
     * Jumps several levels at once, capped at the maximum level. For example, level 8 plus 5 with
     * a maximum of 10 gives new level 10 and 2 levels gained: 2 upgrade points, XP reset to 0, and
     * rewards for levels 9 and 10. A gain of zero or less, or a player already at the maximum,
     * changes nothing. Unlike addXP, it does not call the quest or tournament hooks.
     */
    public void addLevel(Player player, int levels) {
        PlayerData data = getPlayerData(player);
        int currentLevel = data.getFishingLevel();
        int maxLevel = configManager.getMaxLevel();

        int newLevel = Math.min(currentLevel + levels, maxLevel);
        int levelsGained = newLevel - currentLevel;

        if (levelsGained > 0) {
            data.setFishingLevel(newLevel);
            data.setFishingXP(0);
            addUpgradePoints(player, levelsGained);

            // Only one message is sent, naming the final level, even when several levels are
            // gained.
            messageManager.sendMessage(player, "fishing.level-up", "[level]", String.valueOf(newLevel));

            for (int i = currentLevel + 1; i <= newLevel; i++) {
                executeLevelRewards(player, i);
            }
        }
    }

    /**
     * Does nothing when leveling.enabled is false; when the key is missing, leveling counts as
     * enabled. Otherwise it passes each configured command, in list order, to the plugin's
     * executeRewardCommand for this player.
     */
    private void executeLevelRewards(Player player, int level) {
        if (!plugin.getConfig().getBoolean("MrUltimateFishing.leveling.enabled", true)) {
            return;
        }

        List<String> rewardCommands = plugin.getConfig().getStringList("MrUltimateFishing.leveling.level-rewards-commands");
        if (rewardCommands != null && !rewardCommands.isEmpty()) {
            for (String command : rewardCommands) {
                ((MrUltimateFishing) plugin).executeRewardCommand(player, command);
            }
        }
    }

    /**
     * Caps the balance at the configured maximum. For example, 990 plus 20 with a maximum of 1000
     * leaves 1000. The tournament and quest hooks still receive the full requested amount (20
     * here), not the 10 actually added. The plugin must be a MrUltimateFishing, because the cast
     * is unconditional.
     */
    public void addFishScale(Player player, int amount) {
        PlayerData data = getPlayerData(player);
        int currentAmount = data.getFishScale();
        int maxAmount = configManager.getMaxFishScale();

        int newAmount = Math.min(currentAmount + amount, maxAmount);
        data.setFishScale(newAmount);

        MrUltimateFishing mrPlugin = (MrUltimateFishing) plugin;
        mrPlugin.getTournamentManager().onPlayerAction(player, TournamentManager.TournamentType.MOSTENTROPYEARNEDFISH, "", amount);
        mrPlugin.getCommunityQuestIntegration().processFishScalesEarning(player, amount);
    }

    /**
     * All or nothing: with 5 scales, removing 8 returns false and keeps the 5. No hooks are called
     * here.
     */
    public boolean removeFishScale(Player player, int amount) {
        PlayerData data = getPlayerData(player);
        int currentAmount = data.getFishScale();

        if (currentAmount < amount) {
            return false;
        }

        data.setFishScale(currentAmount - amount);
        return true;
    }

    /**
     * Levels 1 and below need 0 XP, and level n needs base times multiplier raised to n minus 2,
     * truncated. With base 100 and multiplier 1.5: level 2 needs 100, level 3 needs 150, level 4
     * needs 225, and level 5 needs 337 (337.5 truncated). The value is a per-level threshold,
     * because addXP subtracts it on each level-up.
     */
    public int getXPRequiredForLevel(int level) {
        if (level <= 1) {
            return 0;
        }

        int baseXP = configManager.getBaseXP();
        double multiplier = configManager.getXPMultiplier();

        return (int) (baseXP * Math.pow(multiplier, level - 2));
    }

    /**
     * Uses the cached level, so it loads the player's data if that was not already done.
     */
    public int getXPRequiredForNextLevel(Player player) {
        PlayerData data = getPlayerData(player);
        return getXPRequiredForLevel(data.getFishingLevel() + 1);
    }

    /**
     * Adds points with no upper limit.
     */
    public void addUpgradePoints(Player player, int points) {
        PlayerData data = getPlayerData(player);
        data.setUpgradePoints(data.getUpgradePoints() + points);
    }

    /**
     * All or nothing, like removeFishScale: the balance is never driven below zero by this method.
     */
    public boolean removeUpgradePoints(Player player, int points) {
        PlayerData data = getPlayerData(player);
        int currentPoints = data.getUpgradePoints();

        if (currentPoints < points) {
            return false;
        }

        data.setUpgradePoints(currentPoints - points);
        return true;
    }

    public int getUpgradePoints(Player player) {
        PlayerData data = getPlayerData(player);
        return data.getUpgradePoints();
    }

    /**
     * Skipped entirely when autosave is disabled. The first save happens one full interval after
     * startup, not at once.
     */
    private void startAutoSaveTask() {
        if (!configManager.isAutoSaveEnabled()) {
            return;
        }

        // Configured in minutes, scheduled in ticks
        int saveInterval = configManager.getSaveInterval() * 60 * 20;

        // For example, 5 minutes gives 5 * 60 * 20 = 6000 ticks, used both as the first delay and
        // as the period.
        new BukkitRunnable() {
            @Override
            public void run() {
                saveAllPlayerData();
                if (configManager.isDebugEnabled()) {
                    Bukkit.getServer().getConsoleSender().sendMessage(
                            MrLibColors.colorize("&8[&aMrUltimateFishing&8] &aAuto-saved all player data")
                    );
                }
            }
        }.runTaskTimer(plugin, saveInterval, saveInterval);
    }

    private void startExpiredDeliveryCheckTask() {
        // Runs every 200 ticks, which is ten seconds at 20 ticks per second, starting 200 ticks
        // after construction.
        expiredDeliveryCheckTask = new BukkitRunnable() {
            @Override
            public void run() {
                checkForExpiredDeliveries();
            }
        };

        expiredDeliveryCheckTask.runTaskTimer(plugin, 200L, 200L);
    }

    /**
     * Only cached players are checked, so an uncached player's expired delivery is reset only
     * after that player is loaded and the next check runs. The comparison uses wall-clock
     * milliseconds: with a complete time of 60000 and a check at 60005, the delivery is reset.
     */
    private void checkForExpiredDeliveries() {
        for (PlayerData playerData : playerDataCache.values()) {
            if (playerData.hasActiveDelivery() && !playerData.isDeliveryCompleted()) {
                long currentTime = System.currentTimeMillis();
                if (currentTime >= playerData.getDeliveryCompleteTime()) {
                    resetExpiredDelivery(playerData);
                }
            }
        }
    }

    /**
     * Setting the type to null makes hasActiveDelivery false, so the check does not repeat, and it
     * makes savePlayerData remove the delivery.active section. The file is saved at once, and an
     * online player is told, but only when the delivery.expired message is non-empty.
     */
    private void resetExpiredDelivery(PlayerData playerData) {
        playerData.setActiveDeliveryType(null);
        playerData.setRequiredFishes(0);
        playerData.setCaughtFishes(0);
        playerData.setDeliveryStartTime(0);
        playerData.setDeliveryCompleteTime(0);
        playerData.setDeliveryCompleted(false);
        playerData.setDeliveryFishScalesReward(0);
        // Cleared in place, because the map is shared by reference with anything that fetched it
        // earlier.
        playerData.getDeliveryFishRequirements().clear();

        savePlayerData(playerData.getPlayerId());

        Player player = Bukkit.getPlayer(playerData.getPlayerId());
        if (player != null && player.isOnline()) {
            String message = messageManager.getMessage("delivery.expired");
            if (message != null && !message.isEmpty()) {
                ((MrUltimateFishing) plugin).sendMessage(player, MrLibColors.colorize(message));
            }
        }
    }

    public void onPlayerJoin(Player player) {
        // Warms the cache so later lookups during play do not read from disk.
        getPlayerData(player);
    }

    public void onPlayerQuit(Player player) {
        // Must run before the removal, because savePlayerData only writes players who are still
        // cached.
        savePlayerData(player);
        playerDataCache.remove(player.getUniqueId());
    }

    public int getLevel(Player player) {
        PlayerData data = getPlayerData(player);
        return data != null ? data.getFishingLevel() : 1;
    }

    public int getXP(Player player) {
        PlayerData data = getPlayerData(player);
        return data != null ? data.getFishingXP() : 0;
    }

    public int getFishScale(Player player) {
        PlayerData data = getPlayerData(player);
        return data != null ? data.getFishScale() : 0;
    }

    /**
     * After this the cache is empty, so any later lookup reads from disk again. The autosave timer
     * is not referenced here.
     */
    public void disable() {
        if (expiredDeliveryCheckTask != null) {
            expiredDeliveryCheckTask.cancel();
        }
        saveAllPlayerData();
        playerDataCache.clear();
    }

    /**
     * Slot count is FirstLevel plus the upgrade level times ForUpgradeGet, both read from the
     * delivery menu config. For example, 1 + 3 * 2 = 7. Without that section it falls back to 1
     * plus the level, which matches PlayerData.getCurrentDeliverySlots.
     */
    public int getCurrentDeliverySlots(PlayerData playerData) {
        FileConfiguration deliveryMenuConfig = configManager.getDeliveryMenuConfig();
        if (deliveryMenuConfig != null) {
            ConfigurationSection upgradesSection = deliveryMenuConfig.getConfigurationSection("MrUltimateFishing.Delivery.items.Upgrades.MoreDeliveries");
            if (upgradesSection != null) {
                int firstLevel = upgradesSection.getInt("FirstLevel", 1);
                int forUpgradeGet = upgradesSection.getInt("ForUpgradeGet", 1);
                return firstLevel + (playerData.getDeliverySlotsLevel() * forUpgradeGet);
            }
        }
        return 1 + playerData.getDeliverySlotsLevel();
    }

    /**
     * The upgrade level times ForUpgradeGet, defaulting to 80 per level. For example, level 2
     * gives 160.
     */
    public int getMoreTimeToDeliveryBonus(PlayerData playerData) {
        FileConfiguration deliveryMenuConfig = configManager.getDeliveryMenuConfig();
        if (deliveryMenuConfig != null) {
            ConfigurationSection upgradesSection = deliveryMenuConfig.getConfigurationSection("MrUltimateFishing.Delivery.items.Upgrades.MoreTimeToDelivery");
            if (upgradesSection != null) {
                int forUpgradeGet = upgradesSection.getInt("ForUpgradeGet", 80);
                return playerData.getMoreTimeToDeliveryLevel() * forUpgradeGet;
            }
        }
        return playerData.getMoreTimeToDeliveryLevel() * 80;
    }

    /**
     * The upgrade level times ForUpgradeGet, defaulting to 2 per level. For example, level 3 gives
     * 6.
     */
    public int getLessShipmentTimeBonus(PlayerData playerData) {
        FileConfiguration deliveryMenuConfig = configManager.getDeliveryMenuConfig();
        if (deliveryMenuConfig != null) {
            ConfigurationSection upgradesSection = deliveryMenuConfig.getConfigurationSection("MrUltimateFishing.Delivery.items.Upgrades.LessShipmentTime");
            if (upgradesSection != null) {
                int forUpgradeGet = upgradesSection.getInt("ForUpgradeGet", 2);
                return playerData.getLessShipmentTimeLevel() * forUpgradeGet;
            }
        }
        return playerData.getLessShipmentTimeLevel() * 2;
    }

    /**
     * Mutable holder for one player. Setters keep the references they are given and the map
     * getters return the live maps, so callers change cached state directly.
     */
    public static class PlayerData {

        private final UUID playerId;
        private int fishScale;
        private int fishingLevel;
        private int fishingXP;
        private int totalFishCaught;
        private int upgradePoints;

        private int deliverySlotsLevel;
        private int lessFishesToCompleteLevel;
        private int lessFishesToGetLevel;
        private int moreTimeToDeliveryLevel;
        private int lessShipmentTimeLevel;

        private String activeDeliveryType;
        private int requiredFishes;
        private int caughtFishes;
        private long deliveryStartTime;
        private long deliveryCompleteTime;
        private boolean deliveryCompleted;
        private long shipmentCompleteTime;
        private int deliveryFishScalesReward;
        private Map<String, Integer> deliveryFishRequirements;
        private int shipmentTimeMinutes;
        private int activeDeliverySlot;

        private Map<Integer, AvailableDelivery> availableDeliveries;
        private Map<Integer, Integer> waitingDeliveryProgress;

        /**
         * fishScale, fishingLevel, fishingXP and totalFishCaught are left at Java's default of 0
         * here; loadPlayerData and createNewPlayerData set them.
         */
        public PlayerData(UUID playerId) {
            this.playerId = playerId;
            this.upgradePoints = 0;

            this.deliverySlotsLevel = 0;
            this.lessFishesToCompleteLevel = 0;
            this.lessFishesToGetLevel = 0;
            this.moreTimeToDeliveryLevel = 0;
            this.lessShipmentTimeLevel = 0;

            this.activeDeliveryType = null;
            this.requiredFishes = 0;
            this.caughtFishes = 0;
            this.deliveryStartTime = 0;
            this.deliveryCompleteTime = 0;
            this.deliveryCompleted = false;
            this.shipmentCompleteTime = 0;
            this.deliveryFishScalesReward = 0;
            this.deliveryFishRequirements = new HashMap<>();
            this.shipmentTimeMinutes = 0;
            this.activeDeliverySlot = -1;

            this.availableDeliveries = new HashMap<>();
            this.waitingDeliveryProgress = new HashMap<>();
        }

        public UUID getPlayerId() {
            return playerId;
        }

        public int getFishScale() {
            return fishScale;
        }

        public void setFishScale(int fishScale) {
            this.fishScale = fishScale;
        }

        public int getFishingLevel() {
            return fishingLevel;
        }

        public void setFishingLevel(int fishingLevel) {
            this.fishingLevel = fishingLevel;
        }

        public int getFishingXP() {
            return fishingXP;
        }

        public void setFishingXP(int fishingXP) {
            this.fishingXP = fishingXP;
        }

        public int getTotalFishCaught() {
            return totalFishCaught;
        }

        public void setTotalFishCaught(int totalFishCaught) {
            this.totalFishCaught = totalFishCaught;
        }

        public int getUpgradePoints() {
            return upgradePoints;
        }

        public void setUpgradePoints(int upgradePoints) {
            this.upgradePoints = upgradePoints;
        }

        public int getDeliverySlotsLevel() {
            return deliverySlotsLevel;
        }

        public void setDeliverySlotsLevel(int level) {
            this.deliverySlotsLevel = level;
        }

        public int getLessFishesToCompleteLevel() {
            return lessFishesToCompleteLevel;
        }

        public void setLessFishesToCompleteLevel(int level) {
            this.lessFishesToCompleteLevel = level;
        }

        public int getLessFishesToGetLevel() {
            return lessFishesToGetLevel;
        }

        public void setLessFishesToGetLevel(int level) {
            this.lessFishesToGetLevel = level;
        }

        public int getMoreTimeToDeliveryLevel() {
            return moreTimeToDeliveryLevel;
        }

        public void setMoreTimeToDeliveryLevel(int level) {
            this.moreTimeToDeliveryLevel = level;
        }

        public int getLessShipmentTimeLevel() {
            return lessShipmentTimeLevel;
        }

        public void setLessShipmentTimeLevel(int level) {
            this.lessShipmentTimeLevel = level;
        }

        public String getActiveDeliveryType() {
            return activeDeliveryType;
        }

        public void setActiveDeliveryType(String type) {
            this.activeDeliveryType = type;
        }

        public int getRequiredFishes() {
            return requiredFishes;
        }

        public void setRequiredFishes(int count) {
            this.requiredFishes = count;
        }

        public int getCaughtFishes() {
            return caughtFishes;
        }

        public void setCaughtFishes(int count) {
            this.caughtFishes = count;
        }

        public long getDeliveryStartTime() {
            return deliveryStartTime;
        }

        public void setDeliveryStartTime(long time) {
            this.deliveryStartTime = time;
        }

        public long getDeliveryCompleteTime() {
            return deliveryCompleteTime;
        }

        public void setDeliveryCompleteTime(long time) {
            this.deliveryCompleteTime = time;
        }

        public boolean isDeliveryCompleted() {
            return deliveryCompleted;
        }

        public void setDeliveryCompleted(boolean completed) {
            this.deliveryCompleted = completed;
        }

        public long getShipmentCompleteTime() {
            return shipmentCompleteTime;
        }

        public void setShipmentCompleteTime(long time) {
            this.shipmentCompleteTime = time;
        }

        public int getDeliveryFishScalesReward() {
            return deliveryFishScalesReward;
        }

        public void setDeliveryFishScalesReward(int reward) {
            this.deliveryFishScalesReward = reward;
        }

        public Map<String, Integer> getDeliveryFishRequirements() {
            return deliveryFishRequirements;
        }

        public void setDeliveryFishRequirements(Map<String, Integer> requirements) {
            this.deliveryFishRequirements = requirements;
        }

        public int getShipmentTimeMinutes() {
            return shipmentTimeMinutes;
        }

        public void setShipmentTimeMinutes(int minutes) {
            this.shipmentTimeMinutes = minutes;
        }

        public int getActiveDeliverySlot() {
            return activeDeliverySlot;
        }

        public void setActiveDeliverySlot(int slot) {
            this.activeDeliverySlot = slot;
        }

        public Map<Integer, AvailableDelivery> getAvailableDeliveries() {
            return availableDeliveries;
        }

        public void setAvailableDeliveries(Map<Integer, AvailableDelivery> availableDeliveries) {
            this.availableDeliveries = availableDeliveries;
        }

        /**
         * Returns null for a slot with no offer.
         */
        public AvailableDelivery getAvailableDelivery(int slotIndex) {
            return availableDeliveries.get(slotIndex);
        }

        /**
         * Passing null removes the slot, so hasAvailableDelivery then returns false for it.
         */
        public void setAvailableDelivery(int slotIndex, AvailableDelivery availableDelivery) {
            if (availableDelivery == null) {
                availableDeliveries.remove(slotIndex);
            } else {
                availableDeliveries.put(slotIndex, availableDelivery);
            }
        }

        public boolean hasAvailableDelivery(int slotIndex) {
            return availableDeliveries.containsKey(slotIndex) && availableDeliveries.get(slotIndex) != null;
        }

        public Map<Integer, Integer> getWaitingDeliveryProgress() {
            return waitingDeliveryProgress;
        }

        public void setWaitingDeliveryProgress(Map<Integer, Integer> progress) {
            this.waitingDeliveryProgress = progress;
        }

        /**
         * A slot that has never been touched reads as 0.
         */
        public int getWaitingDeliveryProgress(int slotIndex) {
            return waitingDeliveryProgress.getOrDefault(slotIndex, 0);
        }

        public void setWaitingDeliveryProgress(int slotIndex, int progress) {
            waitingDeliveryProgress.put(slotIndex, progress);
        }

        /**
         * A missing slot starts at 0, so its first increment stores 1.
         */
        public void incrementWaitingDeliveryProgress(int slotIndex) {
            int currentProgress = waitingDeliveryProgress.getOrDefault(slotIndex, 0);
            waitingDeliveryProgress.put(slotIndex, currentProgress + 1);
        }

        /**
         * Always 1 plus the level, without the menu config that the manager's
         * getCurrentDeliverySlots reads.
         */
        public int getCurrentDeliverySlots() {
            return 1 + deliverySlotsLevel;
        }

        /**
         * These four bonus getters return the raw upgrade level, while the manager's versions
         * multiply by configured step sizes.
         */
        public int getLessFishesToCompleteBonus() {
            return lessFishesToCompleteLevel;
        }

        public int getLessFishesToGetBonus() {
            return lessFishesToGetLevel;
        }

        public int getMoreTimeToDeliveryBonus() {
            return moreTimeToDeliveryLevel;
        }

        public int getLessShipmentTimeBonus() {
            return lessShipmentTimeLevel;
        }

        /**
         * Together with hasCompletedDelivery, this splits a set type into two cases, in progress
         * or completed. Both return false when the type is null.
         */
        public boolean hasActiveDelivery() {
            return activeDeliveryType != null && !deliveryCompleted;
        }

        public boolean hasCompletedDelivery() {
            return activeDeliveryType != null && deliveryCompleted;
        }

        /**
         * Gives the length in whole seconds. For example, a start of 1000 ms and an end of 61000
         * ms gives 60.
         */
        public long getActiveDeliveryTime() {
            return (deliveryCompleteTime - deliveryStartTime) / 1000;
        }

        public FishItem getAvailableDeliveryFish(int slotIndex) {
            AvailableDelivery availableDelivery = getAvailableDelivery(slotIndex);
            if (availableDelivery != null) {
                return null;
            }
            return null;
        }

        /**
         * Counts only while a delivery is in progress; after completion or reset the count stays
         * as it is.
         */
        public void incrementCaughtFishes() {
            if (hasActiveDelivery()) {
                caughtFishes++;
            }
        }
    }

    /**
     * One delivery offered in a slot, stored under delivery.available.<slot> in the player's file.
     */
    public static class AvailableDelivery {

        private String deliveryType;
        private int requiredFishes;
        private Map<String, Integer> fishRequirements;
        private int fishScalesReward;
        private List<String> commandRewards;
        private int shipmentTimeMinutes;

        /**
         * Leaves the type null and the counts at 0, with an empty requirements map and an empty
         * reward list.
         */
        public AvailableDelivery() {
            this.fishRequirements = new HashMap<>();
            this.commandRewards = new ArrayList<>();
            this.shipmentTimeMinutes = 0;
        }

        /**
         * Null collections are replaced with empty ones, so the getters never return null after
         * this constructor. Non-null arguments are stored by reference.
         */
        public AvailableDelivery(String deliveryType, int requiredFishes, Map<String, Integer> fishRequirements,
                                 int fishScalesReward, List<String> commandRewards, int shipmentTimeMinutes) {
            this.deliveryType = deliveryType;
            this.requiredFishes = requiredFishes;
            this.fishRequirements = fishRequirements != null ? fishRequirements : new HashMap<>();
            this.fishScalesReward = fishScalesReward;
            this.commandRewards = commandRewards != null ? commandRewards : new ArrayList<>();
            this.shipmentTimeMinutes = shipmentTimeMinutes;
        }

        public String getDeliveryType() {
            return deliveryType;
        }

        public void setDeliveryType(String deliveryType) {
            this.deliveryType = deliveryType;
        }

        public int getRequiredFishes() {
            return requiredFishes;
        }

        public void setRequiredFishes(int requiredFishes) {
            this.requiredFishes = requiredFishes;
        }

        public Map<String, Integer> getFishRequirements() {
            return fishRequirements;
        }

        public void setFishRequirements(Map<String, Integer> fishRequirements) {
            this.fishRequirements = fishRequirements;
        }

        public int getFishScalesReward() {
            return fishScalesReward;
        }

        public void setFishScalesReward(int fishScalesReward) {
            this.fishScalesReward = fishScalesReward;
        }

        public List<String> getCommandRewards() {
            return commandRewards;
        }

        public void setCommandRewards(List<String> commandRewards) {
            this.commandRewards = commandRewards;
        }

        public int getShipmentTimeMinutes() {
            return shipmentTimeMinutes;
        }

        public void setShipmentTimeMinutes(int shipmentTimeMinutes) {
            this.shipmentTimeMinutes = shipmentTimeMinutes;
        }
    }
}
