package eu.fenvilix.mrultimatefishing;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Holds every YAML file the plugin reads. It is loaded once in the constructor, and the getters
 * return fixed defaults wherever a config is still null.
 */
public class ConfigManager {
    
    private final JavaPlugin plugin;
    private final MessageManager messageManager;
    private FileConfiguration fishConfig;
    private FileConfiguration rarityConfig;
    private FileConfiguration rarityMenuConfig;
    private FileConfiguration mainConfig;
    private FileConfiguration headMenuConfig;
    private FileConfiguration sellFishConfig;
    private FileConfiguration rarityCategoryConfig;
    private FileConfiguration guttingConfig;
    private File fishFile;
    private File rarityFile;
    private File rarityMenuFile;
    private File headMenuFile;
    private File sellFishFile;
    private File rarityCategoryFile;
    private File guttingFile;
    private File upgradesFile;
    private File recipesFile;
    private FileConfiguration upgradesConfig;
    private FileConfiguration recipesConfig;
    private FileConfiguration boostersConfig;
    private FileConfiguration deliveryConfig;
    private FileConfiguration deliveryMenuConfig;
    private File boostersFile;
    private File deliveryFile;
    private File deliveryMenuFile;
    
    public ConfigManager(JavaPlugin plugin, MessageManager messageManager) {
        this.plugin = plugin;
        this.messageManager = messageManager;
        // Loading here means every getter can be used as soon as the instance exists. A failing
        // file only logs and leaves its field null.
        loadConfigs();
    }
    
    /**
     * Load all configuration files
     */
    public void loadConfigs() {
        // Load main configuration
        loadMainConfig();
        
        // Load fish configuration
        loadFishConfig();
        
        // Load rarity configuration
        loadRarityConfig();
        
        // Load rarity menu configuration
        loadRarityMenuConfig();
        
        // Load head menu configuration
        loadHeadMenuConfig();
        
        // Load sell fish configuration
        loadSellFishConfig();
        
        // Load rarity category configuration
        loadRarityCategoryConfig();
        
        // Load gutting configuration
        loadGuttingConfig();
        
        // Load upgrades configuration
        loadUpgradesConfig();
        
        // Load recipes configuration
        loadRecipesConfig();
        
        // Load boosters configuration
        loadBoostersConfig();
        
        // Load totem configuration
        loadTotemConfig();
        
        // Load shop configuration
        loadShopConfig();
        
        // Load delivery configuration
        loadDeliveryConfig();
        
        // Load delivery menu configuration
        loadDeliveryMenuConfig();
    }
    
    /**
     * Load main configuration
     */
    private void loadMainConfig() {
        // The data folder is created here, before the other loaders build their files under it.
        try {
            // Create data folder if it doesn't exist
            if (!plugin.getDataFolder().exists()) {
                plugin.getDataFolder().mkdirs();
            }
            
            File configFile = new File(plugin.getDataFolder(), "config.yml");
            if (!configFile.exists()) plugin.saveResource("config.yml", false);
            
            // Load config
            mainConfig = YamlConfiguration.loadConfiguration(configFile);
        } catch (Exception e) {
            plugin.getLogger().severe("Error loading main configuration file: " + e.getMessage());
        }
    }
    
    /**
     * Load fish configuration
     */
    private void loadFishConfig() {
        try {
            fishFile = new File(plugin.getDataFolder(), "fish.yml");
            if (!fishFile.exists()) plugin.saveResource("fish.yml", false);
            
            fishConfig = YamlConfiguration.loadConfiguration(fishFile);
        } catch (Exception e) {
            plugin.getLogger().severe("Error loading fish configuration file: " + e.getMessage());
        }
    }
    
    /**
     * Load rarity configuration
     */
    private void loadRarityConfig() {
        try {
            rarityFile = new File(plugin.getDataFolder(), "rarity.yml");
            if (!rarityFile.exists()) plugin.saveResource("rarity.yml", false);
            
            rarityConfig = YamlConfiguration.loadConfiguration(rarityFile);
            
            if (rarityConfig != null) {
                rarityConfig.getDouble("MrUltimateFishing.Rarity.COMMON.sell-price", 0.0);
            }
        } catch (Exception e) {
            plugin.getLogger().severe("Error loading rarity configuration file: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * Load rarity menu configuration
     */
    private void loadRarityMenuConfig() {
        try {
            // The Menus subfolder is created on demand by every menu loader, so the order in which
            // they run does not matter.
            File menusDir = new File(plugin.getDataFolder(), "Menus");
            if (!menusDir.exists()) {
                menusDir.mkdirs();
            }
            
            rarityMenuFile = new File(menusDir, "rarity.yml");
            if (!rarityMenuFile.exists()) plugin.saveResource("Menus/rarity.yml", false);
            
            rarityMenuConfig = YamlConfiguration.loadConfiguration(rarityMenuFile);
            
        } catch (Exception e) {
            plugin.getLogger().severe("Error loading rarity menu configuration file: " + e.getMessage());
            e.printStackTrace();
        }
    }
    

    
    /**
     * Load head menu configuration
     */
    private void loadHeadMenuConfig() {
        try {
            File menusDir = new File(plugin.getDataFolder(), "Menus");
            if (!menusDir.exists()) {
                menusDir.mkdirs();
            }
            
            headMenuFile = new File(menusDir, "headmenu.yml");
            if (!headMenuFile.exists()) plugin.saveResource("Menus/headmenu.yml", false);
            
            headMenuConfig = YamlConfiguration.loadConfiguration(headMenuFile);
        } catch (Exception e) {
            plugin.getLogger().severe("Error loading head menu configuration file: " + e.getMessage());
        }
    }
    
    /**
     * Load sell fish configuration
     */
    private void loadSellFishConfig() {
        try {
            File menusDir = new File(plugin.getDataFolder(), "Menus");
            if (!menusDir.exists()) {
                menusDir.mkdirs();
            }
            
            sellFishFile = new File(menusDir, "sellfish.yml");
            if (!sellFishFile.exists()) plugin.saveResource("Menus/sellfish.yml", false);
            
            sellFishConfig = YamlConfiguration.loadConfiguration(sellFishFile);
        } catch (Exception e) {
            plugin.getLogger().severe("Error loading sell fish configuration file: " + e.getMessage());
        }
    }
    
    /**
     * Load rarity category configuration
     */
    private void loadRarityCategoryConfig() {
        try {
            File menusDir = new File(plugin.getDataFolder(), "Menus");
            if (!menusDir.exists()) {
                menusDir.mkdirs();
            }
            
            rarityCategoryFile = new File(menusDir, "raritycategory.yml");
            if (!rarityCategoryFile.exists()) plugin.saveResource("Menus/raritycategory.yml", false);
            
            rarityCategoryConfig = YamlConfiguration.loadConfiguration(rarityCategoryFile);
        } catch (Exception e) {
            plugin.getLogger().severe("Error loading rarity category configuration file: " + e.getMessage());
        }
    }
    
    /**
     * Load gutting configuration
     */
    private void loadGuttingConfig() {
        try {
            File menusDir = new File(plugin.getDataFolder(), "Menus");
            if (!menusDir.exists()) {
                menusDir.mkdirs();
            }
            
            guttingFile = new File(menusDir, "gutting.yml");
            if (!guttingFile.exists()) plugin.saveResource("Menus/gutting.yml", false);
            
            guttingConfig = YamlConfiguration.loadConfiguration(guttingFile);
        } catch (Exception e) {
            plugin.getLogger().severe("Error loading gutting configuration file: " + e.getMessage());
        }
    }
    
    /**
     * Load upgrades configuration
     */
    private void loadUpgradesConfig() {
        try {
            File menusDir = new File(plugin.getDataFolder(), "Menus");
            if (!menusDir.exists()) {
                menusDir.mkdirs();
            }
            
            upgradesFile = new File(menusDir, "upgrades.yml");
            if (!upgradesFile.exists()) plugin.saveResource("Menus/upgrades.yml", false);
            
            upgradesConfig = YamlConfiguration.loadConfiguration(upgradesFile);
        } catch (Exception e) {
            plugin.getLogger().severe("Error loading upgrades configuration file: " + e.getMessage());
        }
    }
    
    /**
     * Load recipes configuration
     */
    private void loadRecipesConfig() {
        try {
            File menusDir = new File(plugin.getDataFolder(), "Menus");
            if (!menusDir.exists()) {
                menusDir.mkdirs();
            }
            
            recipesFile = new File(menusDir, "recipes.yml");
            if (!recipesFile.exists()) plugin.saveResource("Menus/recipes.yml", false);
            
            recipesConfig = YamlConfiguration.loadConfiguration(recipesFile);
        } catch (Exception e) {
            plugin.getLogger().severe("Error loading recipes configuration file: " + e.getMessage());
        }
    }
    
    /**
     * Load boosters configuration
     */
    private void loadBoostersConfig() {
        try {
            boostersFile = new File(plugin.getDataFolder(), "boosters.yml");
            if (!boostersFile.exists()) plugin.saveResource("boosters.yml", false);
            
            boostersConfig = YamlConfiguration.loadConfiguration(boostersFile);
        } catch (Exception e) {
            plugin.getLogger().severe("Error loading boosters configuration file: " + e.getMessage());
        }
    }
    
    /**
     * Load totem configuration
     */
    private void loadTotemConfig() {
        try {
            File menusDir = new File(plugin.getDataFolder(), "Menus");
            if (!menusDir.exists()) {
                menusDir.mkdirs();
            }
            
            File totemFile = new File(menusDir, "totem.yml");
            if (!totemFile.exists()) plugin.saveResource("Menus/totem.yml", false);
        } catch (Exception e) {
            plugin.getLogger().severe("Error loading totem configuration file: " + e.getMessage());
        }
    }
    
    /**
     * Load shop configuration
     */
    private void loadShopConfig() {
        try {
            File menusDir = new File(plugin.getDataFolder(), "Menus");
            if (!menusDir.exists()) {
                menusDir.mkdirs();
            }
            
            File shopFile = new File(menusDir, "shop.yml");
            if (!shopFile.exists()) plugin.saveResource("Menus/shop.yml", false);
        } catch (Exception e) {
            plugin.getLogger().severe("Error loading shop configuration file: " + e.getMessage());
        }
    }
    
    /**
     * Load delivery configuration
     */
    private void loadDeliveryConfig() {
        try {
            deliveryFile = new File(plugin.getDataFolder(), "delivery.yml");
            if (!deliveryFile.exists()) plugin.saveResource("delivery.yml", false);
            
            deliveryConfig = YamlConfiguration.loadConfiguration(deliveryFile);
        } catch (Exception e) {
            plugin.getLogger().severe("Error loading delivery configuration file: " + e.getMessage());
        }
    }
    
    /**
     * Load delivery menu configuration
     */
    private void loadDeliveryMenuConfig() {
        try {
            File menusDir = new File(plugin.getDataFolder(), "Menus");
            if (!menusDir.exists()) {
                menusDir.mkdirs();
            }
            
            // This shares the name delivery.yml with the root delivery file, but it sits under
            // Menus, so it is a separate file.
            deliveryMenuFile = new File(menusDir, "delivery.yml");
            if (!deliveryMenuFile.exists()) plugin.saveResource("Menus/delivery.yml", false);
            
            deliveryMenuConfig = YamlConfiguration.loadConfiguration(deliveryMenuFile);
        } catch (Exception e) {
            plugin.getLogger().severe("Error loading delivery menu configuration file: " + e.getMessage());
        }
    }
    
    /**
     * Reload all configuration files
     */
    public void reloadConfigs() {
        // Only files that already exist are reloaded. A file missing at reload time keeps its
        // previously loaded contents instead of going empty. The main config.yml is not reloaded
        // here, and no folders are created.
        try {
            // Reload fish config
            if (fishFile != null && fishFile.exists()) {
                fishConfig = YamlConfiguration.loadConfiguration(fishFile);
            }
            
            // Reload rarity config
            if (rarityFile != null && rarityFile.exists()) {
                rarityConfig = YamlConfiguration.loadConfiguration(rarityFile);
            }
            
            // Reload rarity menu config
            if (rarityMenuFile != null && rarityMenuFile.exists()) {
                rarityMenuConfig = YamlConfiguration.loadConfiguration(rarityMenuFile);
            }
            
            // Reload head menu config
            if (headMenuFile != null && headMenuFile.exists()) {
                headMenuConfig = YamlConfiguration.loadConfiguration(headMenuFile);
            }
            
            // Reload sell fish config
            if (sellFishFile != null && sellFishFile.exists()) {
                sellFishConfig = YamlConfiguration.loadConfiguration(sellFishFile);
            }
            
            // Reload rarity category config
            if (rarityCategoryFile != null && rarityCategoryFile.exists()) {
                rarityCategoryConfig = YamlConfiguration.loadConfiguration(rarityCategoryFile);
            }
            
            // Reload gutting config
            if (guttingFile != null && guttingFile.exists()) {
                guttingConfig = YamlConfiguration.loadConfiguration(guttingFile);
            }
            
            // Reload upgrades config
            if (upgradesFile != null && upgradesFile.exists()) {
                upgradesConfig = YamlConfiguration.loadConfiguration(upgradesFile);
            }
            
            // Reload recipes config
            if (recipesFile != null && recipesFile.exists()) {
                recipesConfig = YamlConfiguration.loadConfiguration(recipesFile);
            }
            
            // Reload boosters config
            if (boostersFile != null && boostersFile.exists()) {
                boostersConfig = YamlConfiguration.loadConfiguration(boostersFile);
            }
            
            // Reload delivery config
            if (deliveryFile != null && deliveryFile.exists()) {
                deliveryConfig = YamlConfiguration.loadConfiguration(deliveryFile);
            }
            
            // Reload delivery menu config
            if (deliveryMenuFile != null && deliveryMenuFile.exists()) {
                deliveryMenuConfig = YamlConfiguration.loadConfiguration(deliveryMenuFile);
            }
        } catch (Exception e) {
            // A single catch covers the whole reload. An exception part-way through leaves the
            // earlier files refreshed and the later ones as they were.
            plugin.getLogger().severe("Error reloading configuration files: " + e.getMessage());
        }
    }
    
    // ===== fish.yml Getter Methods =====
    
    /**
     * Get fish configuration
     */
    public FileConfiguration getFishConfig() {
        return fishConfig;
    }
    
    /**
     * Get all fish IDs
     */
    public Set<String> getAllFishIds() {
        // Callers have to handle a null result here, unlike getFishNames and getFishIdsByRarity,
        // which return empty lists.
        if (fishConfig == null || fishConfig.getConfigurationSection("MrUltimateFishing") == null) return null;
        // Only the top-level keys under MrUltimateFishing are returned, because of getKeys(false).
        // Those keys are the fish ids that every per-fish path below is built from.
        return fishConfig.getConfigurationSection("MrUltimateFishing").getKeys(false);
    }
    
    /**
     * Get fish rarity by fish ID
     */
    public String getFishRarity(String fishId) {
        if (fishConfig == null) return null;
        return fishConfig.getString("MrUltimateFishing." + fishId + ".Fish.rarity");
    }
    
    /**
     * Get fish display name by fish ID
     */
    public String getFishDisplayName(String fishId) {
        if (fishConfig == null) return null;
        return fishConfig.getString("MrUltimateFishing." + fishId + ".Item.display-name");
    }
    
    /**
     * Get fish description by fish ID
     */
    public String getFishDescription(String fishId) {
        if (fishConfig == null) return null;
        return fishConfig.getString("MrUltimateFishing." + fishId + ".Item.description");
    }
    
    /**
     * Get fish material by fish ID
     */
    public String getFishMaterial(String fishId) {
        if (fishConfig == null) return null;
        return fishConfig.getString("MrUltimateFishing." + fishId + ".Item.material");
    }
    
    /**
     * Get fish glowing status by fish ID
     */
    public boolean getFishGlowing(String fishId) {
        if (fishConfig == null) return false;
        return fishConfig.getBoolean("MrUltimateFishing." + fishId + ".Item.glowing", false);
    }
    
    /**
     * Get fish catchable biome by fish ID
     */
    public String getFishBiome(String fishId) {
        if (fishConfig == null) return null;
        return fishConfig.getString("MrUltimateFishing." + fishId + ".Fish.catchable-biome");
    }
    
    /**
     * Get fish catchable time by fish ID
     */
    public String getFishTime(String fishId) {
        if (fishConfig == null) return null;
        return fishConfig.getString("MrUltimateFishing." + fishId + ".Fish.catchable-time");
    }
    
    /**
     * Get fish catchable weather by fish ID
     */
    public String getFishWeather(String fishId) {
        if (fishConfig == null) return null;
        return fishConfig.getString("MrUltimateFishing." + fishId + ".Fish.catchable-weather");
    }
    
    /**
     * Get fish override rarity by fish ID
     */
    public boolean getFishOverrideRarity(String fishId) {
        if (fishConfig == null) return false;
        // The key is read exactly as spelled, "Overide-Rarity", so the YAML has to use the same
        // spelling.
        return fishConfig.getBoolean("MrUltimateFishing." + fishId + ".Fish.Overide-Rarity", false);
    }
    
    /**
     * Get fish sell price by fish ID
     */
    public double getFishSellPrice(String fishId) {
        if (fishConfig == null) return 0.0;
        return fishConfig.getDouble("MrUltimateFishing." + fishId + ".Fish.sell-price", 0.0);
    }
    
    /**
     * Get fish catch chance by fish ID
     */
    public double getFishCatchChance(String fishId) {
        if (fishConfig == null) return 0.0;
        return fishConfig.getDouble("MrUltimateFishing." + fishId + ".Fish.chance-to-catch", 0.0);
    }
    
    /**
     * Get fish lore by fish ID
     */
    public List<String> getFishLore(String fishId) {
        if (fishConfig == null) return null;
        return fishConfig.getStringList("MrUltimateFishing." + fishId + ".Item.lore");
    }
    
    // ===== rarity.yml Getter Methods =====
    
    /**
     * Get XP reward from rarity by rarity ID (supports ranges like "10-20")
     */
    public double getRarityXPReward(String rarityId) {
        if (rarityConfig == null) return 0.0;
        
        // A missing key is treated as the text "10", not as 0. Only a null rarityConfig returns 0.
        String xpPerCatch = rarityConfig.getString("MrUltimateFishing.Rarity." + rarityId + ".xp-per-catch", "10");
        
        // Check if it's a range (contains "-")
        if (xpPerCatch.contains("-")) {
            String[] parts = xpPerCatch.split("-");
            // A value like "5-" splits into a single part, because trailing empty strings are
            // dropped. So does "1-2-3", which has three parts. Both return the fallback of 10.
            if (parts.length == 2) {
                try {
                    int min = Integer.parseInt(parts[0].trim());
                    int max = Integer.parseInt(parts[1].trim());
                    // If max is less than min, the factor is zero or negative, so the result is at
                    // most min and can fall below it. For "20-10" the result lies between 11 and
                    // 20.
                    return min + (int)(Math.random() * (max - min + 1));
                } catch (NumberFormatException e) {
                    return 10.0; // Default fallback
                }
            }
            return 10.0; // Default fallback
        } else {
            try {
                // Only whole numbers are accepted. "7.5" throws, and the method returns 10, not
                // 7.5.
                return Integer.parseInt(xpPerCatch.trim());
            } catch (NumberFormatException e) {
                return 10.0; // Default fallback
            }
        }
    }
    
    /**
     * Get XP reward from fish by fish ID
     */
    public double getFishXPReward(String fishId) {
        if (fishConfig == null) return 0.0;
        return fishConfig.getDouble("MrUltimateFishing." + fishId + ".Fish.xp-reward", 0.0);
    }
    
    /**
     * Get fish scales from fish by fish ID
     */
    public double getFishFishScale(String fishId) {
        if (fishConfig == null) return 0.0;
        return fishConfig.getDouble("MrUltimateFishing." + fishId + ".Fish.fish-scales", 0.0);
    }
    
    /**
     * Get chance to catch from fish by fish ID
     */
    public double getFishChanceToCatch(String fishId) {
        if (fishConfig == null) return 0.0;
        return fishConfig.getDouble("MrUltimateFishing." + fishId + ".Fish.chance-to-catch", 0.0);
    }
    
    /**
     * Get chance to catch from rarity by rarity ID
     */
    public double getRarityChanceToCatch(String rarityId) {
        if (rarityConfig == null) return 0.0;
        return rarityConfig.getDouble("MrUltimateFishing.Rarity." + rarityId + ".chance-to-catch", 0.0);
    }
    
    /**
     * Get rarity configuration
     */
    public FileConfiguration getRarityConfig() {
        return rarityConfig;
    }
    
    /**
     * Get all rarities
     */
    public Set<String> getAllRarities() {
        if (rarityConfig == null) return null;
        // Without a Rarity section the set is empty, so callers that iterate it list no rarities.
        if (rarityConfig.getConfigurationSection("MrUltimateFishing.Rarity") == null) return new LinkedHashSet<>();
        return rarityConfig.getConfigurationSection("MrUltimateFishing.Rarity").getKeys(false);
    }
    
    /**
     * Get rarity display name
     */
    public String getRarityDisplayName(String rarity) {
        if (rarityConfig == null) return null;
        return rarityConfig.getString("MrUltimateFishing.Rarity." + rarity + ".display-name");
    }
    
    /**
     * Get rarity name
     */
    public String getRarityName(String rarity) {
        if (rarityConfig == null) return null;
        String rarityName = rarityConfig.getString("MrUltimateFishing.Rarity." + rarity + ".rarity-name");
        // The rarity id itself is used as the name when rarity-name is missing, so a non-null
        // rarityConfig never yields null here.
        return rarityName != null ? rarityName : rarity; // fallback to rarity ID if no name set
    }
    
    /**
     * Get rarity catch chance
     */
    public double getRarityCatchChance(String rarity) {
        if (rarityConfig == null) return 0.0;
        return rarityConfig.getDouble("MrUltimateFishing.Rarity." + rarity + ".chance-to-catch", 0.0);
    }
    
    /**
     * Get rarity sell price
     */
    public double getRaritySellPrice(String rarity) {
        if (rarityConfig == null) return 0.0;
        return rarityConfig.getDouble("MrUltimateFishing.Rarity." + rarity + ".sell-price", 0.0);
    }
    
    /**
     * Get rarity fish scales (supports ranges like "10-50")
     */
    public double getRarityFishScale(String rarity) {
        if (rarityConfig == null) return 0.0;
        
        // A missing key is read as "0". The parsing follows the same range rules as
        // getRarityXPReward, but every failed parse falls back to 0 instead of 10.
        String fishScales = rarityConfig.getString("MrUltimateFishing.Rarity." + rarity + ".fish-scales", "0");
        
        // Check if it's a range (contains "-")
        if (fishScales.contains("-")) {
            String[] parts = fishScales.split("-");
            if (parts.length == 2) {
                try {
                    int min = Integer.parseInt(parts[0].trim());
                    int max = Integer.parseInt(parts[1].trim());
                    // For "10-50", the factor is Math.random() * 41, which gives a result from 10
                    // to 50 inclusive.
                    return min + (int)(Math.random() * (max - min + 1));
                } catch (NumberFormatException e) {
                    return 0.0; // Default fallback
                }
            }
            return 0.0; // Default fallback
        } else {
            try {
                return Integer.parseInt(fishScales.trim());
            } catch (NumberFormatException e) {
                return 0.0; // Default fallback
            }
        }
    }
    
    /**
     * Get rarity XP per catch as raw string
     */
    public String getRarityXpPerCatch(String rarity) {
        if (rarityConfig == null) return null;
        // This returns the raw xp-per-catch text, which may be a "min-max" range. It is null when
        // the key is missing, with no "10" default.
        String xpPerCatch = rarityConfig.getString("MrUltimateFishing.Rarity." + rarity + ".xp-per-catch");
        return xpPerCatch;
    }
    
    /**
     * Get rarity fish lore
     */
    public List<String> getRarityFishLore(String rarityId) {
        // This returns an empty list rather than null, so callers can iterate without a null
        // check.
        if (rarityConfig == null) return new ArrayList<>();
        return rarityConfig.getStringList("MrUltimateFishing.Rarity." + rarityId + ".fish-lore");
    }
    
    /**
     * Get fish catchable biomes as list
     */
    public List<String> getFishBiomes(String fishId) {
        if (fishConfig == null) return new ArrayList<>();
        
        // A missing key gives the single entry "ALL". An explicit empty or blank value gives an
        // empty list.
        String biomesString = fishConfig.getString("MrUltimateFishing." + fishId + ".Fish.catchable-biome", "ALL");
        
        if (biomesString == null || biomesString.trim().isEmpty()) {
            return new ArrayList<>();
        }
        
        List<String> biomes = new ArrayList<>();
        // Entries are comma-separated, trimmed and upper-cased. For example, "plains, Desert"
        // becomes [PLAINS, DESERT].
        String[] biomeArray = biomesString.split(",");
        for (String biome : biomeArray) {
            biomes.add(biome.trim().toUpperCase());
        }
        return biomes;
    }
    
    /**
     * Get fish weight (random value between 0.1 and 10.0, rounded to two decimals)
     */
    public double getFishWeight(String fishId) {
        // The value is drawn from [0.1, 10.0) and then rounded to two decimals, so 10.0 itself can
        // appear after rounding. For example, 0.1 + 0.5 * 9.9 = 5.05, which becomes 505 and then
        // 5.05. The fishId argument does not affect the result.
        return Math.round((0.1 + Math.random() * 9.9) * 100.0) / 100.0;
    }
    
    /**
     * Get vanilla fish sell price
     */
    public double getVanillaFishSellPrice() {
        if (rarityConfig == null) return 50.0;
        
        // Without a config or the key, the price is 50.0, not the 0.0 that rarity prices use.
        return rarityConfig.getDouble("MrUltimateFishing.VanillaFish.sell-price", 50.0);
    }
    
    /**
     * Get vanilla fish XP reward
     */
    public double getVanillaFishXPReward() {
        if (rarityConfig == null) return 0.0;
        
        // This follows the same range and fallback rules as getRarityXPReward, but reads from the
        // VanillaFish section.
        String xpPerCatch = rarityConfig.getString("MrUltimateFishing.VanillaFish.xp-per-catch", "10");
        
        // Check if it's a range (contains "-")
        if (xpPerCatch.contains("-")) {
            String[] parts = xpPerCatch.split("-");
            if (parts.length == 2) {
                try {
                    int min = Integer.parseInt(parts[0].trim());
                    int max = Integer.parseInt(parts[1].trim());
                    return min + (int)(Math.random() * (max - min + 1));
                } catch (NumberFormatException e) {
                    return 10.0; // Default fallback
                }
            }
            return 10.0; // Default fallback
        } else {
            try {
                return Integer.parseInt(xpPerCatch.trim());
            } catch (NumberFormatException e) {
                return 10.0; // Default fallback
            }
        }
    }
    
    /**
     * Get vanilla fish scales (supports ranges like "10-50")
     */
    public double getVanillaFishScale() {
        if (rarityConfig == null) return 0.0;
        
        // This follows the same range rules as getRarityFishScale, with 0 as the fallback, but
        // reads from the VanillaFish section.
        String fishScales = rarityConfig.getString("MrUltimateFishing.VanillaFish.fish-scales", "0");
        
        // Check if it's a range (contains "-")
        if (fishScales.contains("-")) {
            String[] parts = fishScales.split("-");
            if (parts.length == 2) {
                try {
                    int min = Integer.parseInt(parts[0].trim());
                    int max = Integer.parseInt(parts[1].trim());
                    return min + (int)(Math.random() * (max - min + 1));
                } catch (NumberFormatException e) {
                    return 0.0; // Default fallback
                }
            }
            return 0.0; // Default fallback
        } else {
            try {
                return Integer.parseInt(fishScales.trim());
            } catch (NumberFormatException e) {
                return 0.0; // Default fallback
            }
        }
    }
    
    /**
     * Get all fish names (clean display names without color codes)
     */
    public List<String> getFishNames() {
        // This never returns null. Fish that have no usable display name are listed by their id.
        List<String> fishNames = new ArrayList<>();
        if (fishConfig != null) {
            Set<String> fishIds = getAllFishIds();
            if (fishIds != null) {
                for (String fishId : fishIds) {
                    fishNames.add(getCleanFishName(fishId));
                }
            }
        }
        return fishNames;
    }

    /**
     * Provide command suggestions that stay in sync with fish.yml content.
     * Includes all fish identifiers first, followed by a sanitized version of
     * each display name (spaces replaced with underscores).
     */
    public List<String> getFishCommandSuggestions() {
        // LinkedHashSet keeps ids first, in config order, and drops a clean name that matches an
        // id exactly.
        LinkedHashSet<String> suggestions = new LinkedHashSet<>();
        Set<String> fishIds = getAllFishIds();
        if (fishIds == null) {
            return new ArrayList<>();
        }

        suggestions.addAll(fishIds);
        for (String fishId : fishIds) {
            String cleanName = getCleanFishName(fishId);
            if (cleanName != null && !cleanName.isEmpty()) {
                // Spaces become underscores so a suggestion is a single command token. fishExists
                // and getFishIdByName reverse this by turning underscores back into spaces.
                suggestions.add(cleanName.replace(' ', '_'));
            }
        }

        return new ArrayList<>(suggestions);
    }

    /**
     * Determine whether a fish exists either as the canonical id or a readable name.
     */
    public boolean fishExists(String fishName) {
        if (fishConfig == null) {
            return false;
        }

        Set<String> fishIds = getAllFishIds();
        if (fishIds == null) {
            return false;
        }

        // The id is matched exactly and case-sensitively first. Readable names are then compared
        // case-insensitively after underscores become spaces. For example, "golden_trout" matches
        // the display name "&6Golden Trout".
        if (fishIds.contains(fishName)) {
            return true;
        }

        // A null fishName throws here, because only the config and the id set are null-checked.
        String normalized = fishName.replace('_', ' ');
        for (String fishId : fishIds) {
            String cleanName = getCleanFishName(fishId);
            if (cleanName.equalsIgnoreCase(normalized)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Resolve the canonical fish id from either a canonical key or a readable name.
     *
     * @param fishName Provided fish name (id or display name)
     * @return Canonical fish id if found, otherwise {@code null}
     */
    public String getFishIdByName(String fishName) {
        if (fishConfig == null) {
            return null;
        }

        Set<String> fishIds = getAllFishIds();
        if (fishIds == null) {
            return null;
        }

        // This uses the same matching order as fishExists, so the two methods agree on which
        // inputs resolve. If two fish share a clean name, the first in key order wins.
        String normalized = fishName.replace('_', ' ');

        if (fishIds.contains(fishName)) {
            return fishName;
        }

        for (String fishId : fishIds) {
            String cleanName = getCleanFishName(fishId);
            if (cleanName.equalsIgnoreCase(normalized)) {
                return fishId;
            }
        }

        return null;
    }
    
    /**
     * Get clean fish name without color codes and lore placeholders
     */
    public String getCleanFishName(String fishId) {
        // getCleanFishName never returns an empty string for a non-null id, because it falls back
        // to the id. That is why the equalsIgnoreCase calls above need no null check.
        if (fishId == null) return null;
        
        String displayName = getFishDisplayName(fishId);
        String cleaned = cleanFishName(displayName);
        
        // If there is no usable display name, return the fish ID
        if (cleaned == null || cleaned.isEmpty()) {
            return fishId;
        }
        
        // Return the display name without color codes and lore placeholders
        return cleaned;
    }
    
    /**
     * Clean fish name by removing color codes and lore placeholders
     */
    private String cleanFishName(String name) {
        if (name == null) return null;
        
        // Remove color codes (both & and § formats)
        String cleaned = name.replaceAll("[&§][0-9a-fk-or]", "");
        // Remove lore placeholders like {weight}, {biome}, {time}, etc.
        cleaned = cleaned.replaceAll("\\{[^}]*\\}", "");
    
        
        return cleaned.trim();
    }
    
    // ===== config.yml (Main Config) Getter Methods =====
    
    /**
     * Check if fishing is enabled (supports both old and new config paths)
     */
    public boolean isFishingEnabled() {
        if (mainConfig == null) return true;
        
        // Try new path first: MrUltimateFishing.Fishing.Enabled
        if (mainConfig.contains("MrUltimateFishing.Fishing.Enabled")) {
            return mainConfig.getBoolean("MrUltimateFishing.Fishing.Enabled", true);
        }
        // Fallback to old path: fishing.enabled
        return mainConfig.getBoolean("fishing.enabled", true);
    }
    
    /**
     * Check if vanilla replacement is enabled (supports both old and new config paths)
     */
    public boolean isReplaceVanilla() {
        if (mainConfig == null) return true;
        
        // Try new path first: MrUltimateFishing.Fishing.Replace-Vanilla
        if (mainConfig.contains("MrUltimateFishing.Fishing.Replace-Vanilla")) {
            return mainConfig.getBoolean("MrUltimateFishing.Fishing.Replace-Vanilla", true);
        }
        // Fallback to old path: fishing.replace-vanilla
        return mainConfig.getBoolean("fishing.replace-vanilla", true);
    }
    
    /**
     * Check if debug is enabled (supports both old and new config paths)
     */
    public boolean isDebugEnabled() {
        if (mainConfig == null) return false;
        
        // Try new path first: MrUltimateFishing.Debug.Enabled
        if (mainConfig.contains("MrUltimateFishing.Debug.Enabled")) {
            return mainConfig.getBoolean("MrUltimateFishing.Debug.Enabled", false);
        }
        // Fallback to old path: debug.enabled
        return mainConfig.getBoolean("debug.enabled", false);
    }
    
    /**
     * Get plugin prefix (supports both old and new config paths)
     */
    public String getPrefix() {
        // The same prefix literal is the default in three places, so it must be changed in all of
        // them together.
        if (mainConfig == null) return "&8[&6MrUltimateFishing&8]&r ";
        
        // Try new path first: MrUltimateFishing.General.Prefix
        if (mainConfig.contains("MrUltimateFishing.General.Prefix")) {
            return mainConfig.getString("MrUltimateFishing.General.Prefix", "&8[&6MrUltimateFishing&8]&r ");
        }
        // Fallback to old path: MrUltimateFishing.general.prefix or general.prefix
        return mainConfig.getString("MrUltimateFishing.general.prefix", 
                mainConfig.getString("general.prefix", "&8[&6MrUltimateFishing&8]&r "));
    }
    
    /**
     * Check if leveling is enabled (supports both old and new config paths)
     */
    public boolean isLevelingEnabled() {
        if (mainConfig == null) return true;
        
        // Try new path first: MrUltimateFishing.Leveling.Enabled
        if (mainConfig.contains("MrUltimateFishing.Leveling.Enabled")) {
            return mainConfig.getBoolean("MrUltimateFishing.Leveling.Enabled", true);
        }
        // Fallback to old path: leveling.enabled
        return mainConfig.getBoolean("leveling.enabled", true);
    }
    
    /**
     * Get maximum level (supports both old and new config paths)
     */
    public int getMaxLevel() {
        if (mainConfig == null) return 100;
        
        // Try new path first: MrUltimateFishing.Leveling.Max-Level
        if (mainConfig.contains("MrUltimateFishing.Leveling.Max-Level")) {
            return mainConfig.getInt("MrUltimateFishing.Leveling.Max-Level", 100);
        }
        // Fallback to old path: leveling.max-level
        return mainConfig.getInt("leveling.max-level", 100);
    }
    
    /**
     * Get base XP (supports both old and new config paths)
     */
    public int getBaseXP() {
        if (mainConfig == null) return 100;
        
        // Try new path first: MrUltimateFishing.Leveling.Base-XP
        if (mainConfig.contains("MrUltimateFishing.Leveling.Base-XP")) {
            return mainConfig.getInt("MrUltimateFishing.Leveling.Base-XP", 100);
        }
        // Fallback to old path: leveling.base-xp
        return mainConfig.getInt("leveling.base-xp", 100);
    }
    
    /**
     * Get XP multiplier (supports both old and new config paths)
     */
    public double getXPMultiplier() {
        if (mainConfig == null) return 1.5;
        
        // Try new path first: MrUltimateFishing.Leveling.XP-Multiplier
        if (mainConfig.contains("MrUltimateFishing.Leveling.XP-Multiplier")) {
            return mainConfig.getDouble("MrUltimateFishing.Leveling.XP-Multiplier", 1.5);
        }
        // Fallback to old path: leveling.xp-multiplier
        return mainConfig.getDouble("leveling.xp-multiplier", 1.5);
    }
    
    /**
     * Check if fish scale economy is enabled (supports both old and new config paths)
     */
    public boolean isFishScaleEnabled() {
        if (mainConfig == null) return true;
        
        // Try new path first: MrUltimateFishing.Economy.Fish-Scale.Enabled
        if (mainConfig.contains("MrUltimateFishing.Economy.Fish-Scale.Enabled")) {
            return mainConfig.getBoolean("MrUltimateFishing.Economy.Fish-Scale.Enabled", true);
        }
        // Fallback to old path: economy.fish-scale.enabled
        return mainConfig.getBoolean("economy.fish-scale.enabled", true);
    }
    
    /**
     * Get starting fish scale amount (supports both old and new config paths)
     */
    public int getStartingFishScale() {
        if (mainConfig == null) return 0;
        
        // Try new path first: MrUltimateFishing.Economy.Fish-Scale.Starting-Amount
        if (mainConfig.contains("MrUltimateFishing.Economy.Fish-Scale.Starting-Amount")) {
            return mainConfig.getInt("MrUltimateFishing.Economy.Fish-Scale.Starting-Amount", 0);
        }
        // Fallback to old path: economy.fish-scale.starting-amount
        return mainConfig.getInt("economy.fish-scale.starting-amount", 0);
    }
    
    /**
     * Get maximum fish scale amount (supports both old and new config paths)
     */
    public int getMaxFishScale() {
        if (mainConfig == null) return 999999;
        
        // Try new path first: MrUltimateFishing.Economy.Fish-Scale.Max-Amount
        if (mainConfig.contains("MrUltimateFishing.Economy.Fish-Scale.Max-Amount")) {
            return mainConfig.getInt("MrUltimateFishing.Economy.Fish-Scale.Max-Amount", 999999);
        }
        // Fallback to old path: economy.fish-scale.max-amount
        return mainConfig.getInt("economy.fish-scale.max-amount", 999999);
    }
    
    /**
     * Check if first catch tracking is enabled (supports both old and new config paths)
     */
    public boolean isTrackFirstCatch() {
        if (mainConfig == null) return true;
        
        // Try new path first: MrUltimateFishing.Player-Data.Track-First-Catch
        if (mainConfig.contains("MrUltimateFishing.Player-Data.Track-First-Catch")) {
            return mainConfig.getBoolean("MrUltimateFishing.Player-Data.Track-First-Catch", true);
        }
        // Fallback to old path: player-data.track-first-catch
        return mainConfig.getBoolean("player-data.track-first-catch", true);
    }
    
    /**
     * Check if auto save is enabled (supports both old and new config paths)
     */
    public boolean isAutoSaveEnabled() {
        if (mainConfig == null) return true;
        
        // Try new path first: MrUltimateFishing.Player-Data.Auto-Save
        if (mainConfig.contains("MrUltimateFishing.Player-Data.Auto-Save")) {
            return mainConfig.getBoolean("MrUltimateFishing.Player-Data.Auto-Save", true);
        }
        // Fallback to old path: player-data.auto-save
        return mainConfig.getBoolean("player-data.auto-save", true);
    }
    
    /**
     * Get save interval (supports both old and new config paths)
     */
    public int getSaveInterval() {
        if (mainConfig == null) return 5;
        
        // Try new path first: MrUltimateFishing.Player-Data.Save-Interval
        if (mainConfig.contains("MrUltimateFishing.Player-Data.Save-Interval")) {
            return mainConfig.getInt("MrUltimateFishing.Player-Data.Save-Interval", 5);
        }
        // Fallback to old path: player-data.save-interval
        return mainConfig.getInt("player-data.save-interval", 5);
    }
    
    /**
     * Get the first catch player for a fish
     */
    public String getFishFirstCatcher(String fishId) {
        // Get player data manager
        MrUltimateFishing mrPlugin = (MrUltimateFishing) plugin;
        return mrPlugin.getPlayerDataManager().getFirstCatchPlayer(fishId);
    }
    
    /**
     * Get the total catch count for a fish
     */
    public int getFishCatchCount(String fishId) {
        // Get player data manager
        MrUltimateFishing mrPlugin = (MrUltimateFishing) plugin;
        PlayerDataManager playerDataManager = mrPlugin.getPlayerDataManager();
        return playerDataManager.getFishCatchCount(fishId);
    }
    
    /**
     * Get fish IDs by rarity
     */
    public List<String> getFishIdsByRarity(String rarity) {
        List<String> fishIds = new ArrayList<>();
        if (fishConfig == null) return fishIds;
        
        Set<String> allFishIds = getAllFishIds();
        if (allFishIds != null) {
            for (String fishId : allFishIds) {
                String fishRarity = getFishRarity(fishId);
                // Rarity names are compared case-insensitively, so "common" in fish.yml matches a
                // COMMON rarity key.
                if (fishRarity != null && fishRarity.equalsIgnoreCase(rarity)) {
                    fishIds.add(fishId);
                }
            }
        }
        
        return fishIds;
    }
    
    /**
     * Get fish count by rarity
     */
    public int getFishCountByRarity(String rarity) {
        return getFishIdsByRarity(rarity).size();
    }
    
    /**
     * Get head menu configuration
     */
    public FileConfiguration getHeadMenuConfig() {
        return headMenuConfig;
    }
    
    /**
     * Get main configuration
     */
    public FileConfiguration getMainConfig() {
        return mainConfig;
    }
    
    /**
     * Get sell fish configuration
     */
    public FileConfiguration getSellFishConfig() {
        return sellFishConfig;
    }
    
    /**
     * Get rarity category configuration
     */
    public FileConfiguration getRarityCategoryConfig() {
        return rarityCategoryConfig;
    }
    
    /**
     * Get rarity menu configuration
     */
    public FileConfiguration getRarityMenuConfig() {
        return rarityMenuConfig;
    }
    
    /**
     * Get gutting configuration
     */
    public FileConfiguration getGuttingConfig() {
        return guttingConfig;
    }
    
    /**
     * Get upgrades configuration
     */
    public FileConfiguration getUpgradesConfig() {
        return upgradesConfig;
    }
    
    /**
     * Get recipes configuration
     */
    public FileConfiguration getRecipesConfig() {
        return recipesConfig;
    }
    
    /**
     * Get boosters configuration
     */
    public FileConfiguration getBoostersConfig() {
        return boostersConfig;
    }
    
    /**
     * Get gutting value from rarity by rarity ID
     */
    public int getRarityGuttingValue(String rarity) {
        if (rarityConfig == null) return 0;
        return rarityConfig.getInt("MrUltimateFishing.Rarity." + rarity + ".gutting", 0);
    }
    
    /**
     * Get gutting value from vanilla fish configuration
     */
    public int getVanillaFishGuttingValue() {
        if (rarityConfig == null) return 0;
        return rarityConfig.getInt("MrUltimateFishing.VanillaFish.gutting", 0);
    }
    
    /**
     * Get economy manager
     */
    public Object getEconomy() {
        // Get economy manager from plugin
        MrUltimateFishing mrPlugin = (MrUltimateFishing) plugin;
        // The return type is Object, so callers must cast the result to use it.
        return mrPlugin.getVaultManager();
    }
    
    /**
     * Get configuration string with fallback to both old and new paths
     */
    public String getConfigString(String path, String defaultValue) {
        if (mainConfig == null) return defaultValue;
        
        // Try new path first: MrUltimateFishing.{path}
        String newPath = "MrUltimateFishing." + path;
        if (mainConfig.contains(newPath)) {
            return mainConfig.getString(newPath, defaultValue);
        }
        
        // Fallback to old path: {path}
        return mainConfig.getString(path, defaultValue);
    }
    
    /**
     * Get configuration integer with fallback to both old and new paths
     */
    public int getConfigInt(String path, int defaultValue) {
        if (mainConfig == null) return defaultValue;
        
        // Try new path first: MrUltimateFishing.{path}
        String newPath = "MrUltimateFishing." + path;
        if (mainConfig.contains(newPath)) {
            return mainConfig.getInt(newPath, defaultValue);
        }
        
        // Fallback to old path: {path}
        return mainConfig.getInt(path, defaultValue);
    }
    
    /**
     * Get configuration double with fallback to both old and new paths
     */
    public double getConfigDouble(String path, double defaultValue) {
        if (mainConfig == null) return defaultValue;
        
        // Try new path first: MrUltimateFishing.{path}
        String newPath = "MrUltimateFishing." + path;
        if (mainConfig.contains(newPath)) {
            return mainConfig.getDouble(newPath, defaultValue);
        }
        
        // Fallback to old path: {path}
        return mainConfig.getDouble(path, defaultValue);
    }
    
    /**
     * Get configuration boolean with fallback to both old and new paths
     */
    public boolean getConfigBoolean(String path, boolean defaultValue) {
        if (mainConfig == null) return defaultValue;
        
        // Try new path first: MrUltimateFishing.{path}
        String newPath = "MrUltimateFishing." + path;
        if (mainConfig.contains(newPath)) {
            return mainConfig.getBoolean(newPath, defaultValue);
        }
        
        // Fallback to old path: {path}
        return mainConfig.getBoolean(path, defaultValue);
    }
    
    /**
     * Get the rarity with RareRarity: true
     */
    public String getRareRarity() {
        if (rarityConfig == null) return null;
        
        // The first rarity in key order that has RareRarity set to true is returned. Only one is
        // ever returned even if several are flagged, and null is returned if none is.
        for (String rarity : getAllRarities()) {
            if (rarityConfig.getBoolean("MrUltimateFishing.Rarity." + rarity + ".RareRarity", false)) {
                return rarity;
            }
        }
        return null;
    }
    
    /**
     * Get the rarity with EpicRarity: true
     */
    public String getEpicRarity() {
        if (rarityConfig == null) return null;
        
        // The first rarity in key order with EpicRarity set to true is returned, following the
        // same first-match rule as getRareRarity.
        for (String rarity : getAllRarities()) {
            if (rarityConfig.getBoolean("MrUltimateFishing.Rarity." + rarity + ".EpicRarity", false)) {
                return rarity;
            }
        }
        return null;
    }
    
    /**
     * Get delivery configuration
     */
    public FileConfiguration getDeliveryConfig() {
        return deliveryConfig;
    }
    
    /**
     * Get delivery menu configuration
     */
    public FileConfiguration getDeliveryMenuConfig() {
        return deliveryMenuConfig;
    }
}
