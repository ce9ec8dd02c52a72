/*
 * Loads custom fishing-rod enchants from the main config into EnchantData records keyed by name,
 * then builds their items and recipe-menu icons and checks whether a player can craft one. A
 * crafting check compares the player's fish scales and fish level from PlayerDataManager, then
 * counts matching inventory items. Plain materials must be vanilla stacks, and four named drops
 * are matched by a custom_drop_type tag. Enchant items are marked with a custom_enchant tag, while
 * the level on a rod is read from a per-enchant INTEGER key. loadEnchants rebuilds the map on
 * demand, and the lookups read whatever it last loaded.
 */
package eu.fenvilix.mrultimatefishing.managers;

import eu.fenvilix.mrlibcore.utils.MrLibColors;
import eu.fenvilix.mrultimatefishing.MrUltimateFishing;
import eu.fenvilix.mrultimatefishing.PlayerDataManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public class EnchantManager {
    
    private final MrUltimateFishing plugin;
    /**
     * Keyed by the exact config section name, so lookups are case-sensitive.
     */
    private final Map<String, EnchantData> enchants;
    
    public EnchantManager(MrUltimateFishing plugin) {
        this.plugin = plugin;
        this.enchants = new HashMap<>();
        loadEnchants();
    }
    
    public void loadEnchants() {
        // Cleared first, so a reload drops enchants that were removed from the config.
        enchants.clear();
        ConfigurationSection enchantsSection = plugin.getConfig().getConfigurationSection("MrUltimateFishing.CustomEnchants");
        if (enchantsSection == null) return;
        
        for (String enchantName : enchantsSection.getKeys(false)) {
            ConfigurationSection enchantSection = enchantsSection.getConfigurationSection(enchantName);
            if (enchantSection == null) continue;
            
            EnchantData enchantData = new EnchantData();
            enchantData.name = enchantName;
            
            // Basic info
            ConfigurationSection enchantProps = enchantSection.getConfigurationSection("Enchant");
            if (enchantProps != null) {
                // When the Enchant section is missing, the field defaults in EnchantData stay: max
                // level 1, bonus 0.0 and empty lore text.
                enchantData.maxLevel = enchantProps.getInt("MaxLevel", 1);
                enchantData.bonus = enchantProps.getDouble("Bonus", 0.0);
                enchantData.onItemLore = enchantProps.getString("OnItem-Lore", "");
            }
            
            // Crafting requirements
            ConfigurationSection craftingSection = enchantSection.getConfigurationSection("Crafting.Required");
            if (craftingSection != null) {
                enchantData.requiredFishScales = craftingSection.getInt("Fish-Scales", 0);
                enchantData.requiredFishLevel = craftingSection.getInt("Fish-Level", 0);
                
                List<String> items = craftingSection.getStringList("Items");
                for (String item : items) {
                    // Each entry has the form MATERIAL:amount. For example, "COD:5" requires five
                    // COD. Entries without exactly one colon, or with a non-numeric amount, are
                    // dropped. A repeated material keeps its last amount.
                    String[] parts = item.split(":");
                    if (parts.length == 2) {
                        try {
                            String materialName = parts[0];
                            int amount = Integer.parseInt(parts[1]);
                            enchantData.requiredItems.put(materialName, amount);
                        } catch (NumberFormatException e) {
                            // Skip invalid entries
                        }
                    }
                }
            }
            
            // Item info
            ConfigurationSection itemSection = enchantSection.getConfigurationSection("Item");
            // material stays null unless the Item section exists and is enabled, which makes
            // createEnchantItem return null.
            if (itemSection != null && itemSection.getBoolean("enabled", false)) {
                enchantData.material = itemSection.getString("material", "FIREWORK_STAR");
                enchantData.displayName = itemSection.getString("display-name", enchantName);
                enchantData.lore = itemSection.getStringList("lore");
            }
            
            // Recipe menu info
            ConfigurationSection recipeSection = enchantSection.getConfigurationSection("InRecipeMenu");
            if (recipeSection != null) {
                enchantData.recipeMaterial = recipeSection.getString("material", "FIREWORK_STAR");
                enchantData.recipeDisplayName = recipeSection.getString("display-name", enchantName);
                enchantData.recipeLore = recipeSection.getStringList("lore");
            }
            
            enchants.put(enchantName, enchantData);
        }
    }
    
    public EnchantData getEnchant(String name) {
        return enchants.get(name);
    }
    
    public Set<String> getEnchantNames() {
        // This is the map's live key set, so it follows later reloads.
        return enchants.keySet();
    }
    
    public ItemStack createEnchantItem(String enchantName) {
        EnchantData enchant = enchants.get(enchantName);
        if (enchant == null || enchant.material == null) return null;
        
        // Parse material (anything after ':' is ignored)
        String[] materialParts = enchant.material.split(":");
        // Only the part before the first colon is looked up with Material.valueOf, so the name
        // must match a Material constant exactly.
        Material material = Material.valueOf(materialParts[0]);
        
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        
        if (meta != null) {
            meta.setDisplayName(MrLibColors.colorize(enchant.displayName));
            
            List<String> coloredLore = new ArrayList<>();
            for (String line : enchant.lore) {
                coloredLore.add(MrLibColors.colorize(line));
            }
            meta.setLore(coloredLore);
            
            // Add persistent data for identification
            NamespacedKey key = new NamespacedKey(plugin, "custom_enchant");
            // getEnchantFromItem reads this tag back to tell which enchant the item carries.
            meta.getPersistentDataContainer().set(key, PersistentDataType.STRING, enchantName);
            
            item.setItemMeta(meta);
        }
        
        return item;
    }
    
    public ItemStack createRecipeMenuItem(String enchantName) {
        EnchantData enchant = enchants.get(enchantName);
        // Built only for display: unlike createEnchantItem, no enchant tag is written.
        if (enchant == null || enchant.recipeMaterial == null) return null;
        
        String[] materialParts = enchant.recipeMaterial.split(":");
        Material material = Material.valueOf(materialParts[0]);
        
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        
        if (meta != null) {
            meta.setDisplayName(MrLibColors.colorize(enchant.recipeDisplayName));
            
            List<String> coloredLore = new ArrayList<>();
            for (String line : enchant.recipeLore) {
                coloredLore.add(MrLibColors.colorize(line));
            }
            meta.setLore(coloredLore);
            
            item.setItemMeta(meta);
        }
        
        return item;
    }
    
    /**
     * All requirements must hold, checked in order: scales, then level, then each item.
     */
    public boolean canCraftEnchant(Player player, String enchantName) {
        EnchantData enchant = enchants.get(enchantName);
        if (enchant == null) return false;
        
        PlayerDataManager playerData = plugin.getPlayerDataManager();
        
        // Check fish scales
        if (playerData.getFishScale(player) < enchant.requiredFishScales) {
            return false;
        }
        
        // Check fish level
        if (playerData.getLevel(player) < enchant.requiredFishLevel) {
            // A requirement of 0 always passes, because the player values are compared with "<".
            return false;
        }
        
        // Check required items
        for (Map.Entry<String, Integer> entry : enchant.requiredItems.entrySet()) {
            String materialName = entry.getKey();
            int requiredAmount = entry.getValue();
            
            // Custom drops are matched by their stored type
            if (isCustomItem(materialName)) {
                String customType = getCustomItemType(materialName);
                if (!hasCustomItem(player, customType, requiredAmount)) {
                    return false;
                }
            } else {
                try {
                    // A name that is neither one of the four custom drops nor a Material constant
                    // fails the whole check.
                    Material material = Material.valueOf(materialName);
                    if (!hasItem(player, material, requiredAmount)) {
                        return false;
                    }
                } catch (IllegalArgumentException e) {
                    return false;
                }
            }
        }
        
        // Process quest for enchant crafting
        plugin.getCommunityQuestIntegration().processEnchantCrafting(player, enchantName);
        
        return true;
    }
    
    /**
     * Amounts are summed across all stacks and return early once the total reaches the amount. For
     * example, stacks of 3 and 4 satisfy 5 at the second stack. With no matching stack, the result
     * is false even for an amount of 0.
     */
    private boolean hasItem(Player player, Material material, int amount) {
        int count = 0;
        for (ItemStack item : player.getInventory().getContents()) {
            if (item != null && item.getType() == material) {
                // Kontrola, zda je to vanilla item (bez custom dat)
                if (isVanillaItem(item)) {
                    count += item.getAmount();
                    if (count >= amount) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
    
    /**
     * Kontroluje, zda je item vanilla (bez custom dat/lore)
     */
    private boolean isVanillaItem(ItemStack item) {
        if (!item.hasItemMeta()) {
            return true; // Item bez meta je vždy vanilla
        }
        
        ItemMeta meta = item.getItemMeta();
        
        // Kontrola display name
        if (meta.hasDisplayName()) {
            return false; // Custom name = custom item
        }
        
        // Kontrola lore
        if (meta.hasLore()) {
            return false; // Custom lore = custom item
        }
        
        // Kontrola persistent data
        if (!meta.getPersistentDataContainer().isEmpty()) {
            return false; // Custom data = custom item
        }
        
        // Kontrola enchantments
        if (meta.hasEnchants()) {
            return false; // Enchanted item = custom item
        }
        
        return true; // Item nemá žádná custom data = vanilla
    }
    
    /**
     * Kontroluje, zda hráč má custom item specifického typu
     */
    private boolean hasCustomItem(Player player, String customType, int amount) {
        int count = 0;
        NamespacedKey key = new NamespacedKey(plugin, "custom_drop_type");
        
        for (ItemStack item : player.getInventory().getContents()) {
            if (item == null || !item.hasItemMeta()) continue;
            
            ItemMeta meta = item.getItemMeta();
            if (meta.getPersistentDataContainer().has(key, PersistentDataType.STRING)) {
                String type = meta.getPersistentDataContainer().get(key, PersistentDataType.STRING);
                if (customType.equals(type)) {
                    count += item.getAmount();
                    if (count >= amount) {
                        return true;
                    }
                }
            }
        }
        
        return false;
    }
    
    /**
     * Kontroluje, zda je materiál custom item
     */
    private boolean isCustomItem(String materialName) {
        // Exactly these four names are treated as custom drops, so canCraftEnchant routes them to
        // the tag check and not to Material lookup.
        return materialName.equals("DOLPHIN_TAIL") || 
               materialName.equals("CRAB_CLAWS") || 
               materialName.equals("CRAB_SHELL") || 
               materialName.equals("SQUID_TENTACLE");
    }
    
    /**
     * Získá custom item type ze jména materiálu
     */
    private String getCustomItemType(String materialName) {
        // Mapování custom materiálů na typ
        switch (materialName) {
            case "DOLPHIN_TAIL": return "dolphin-tail";
            case "CRAB_CLAWS": return "crab-claws";
            case "CRAB_SHELL": return "crab-shell";
            case "SQUID_TENTACLE": return "squid-tentacle";
            // Any other name is lowercased with underscores turned into hyphens. For example,
            // "SEA_STAR" becomes "sea-star".
            default: return materialName.toLowerCase().replace("_", "-");
        }
    }
    
    /**
     * Returns null for a null item, an item without meta or an item without the custom_enchant
     * tag.
     */
    public String getEnchantFromItem(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return null;
        
        ItemMeta meta = item.getItemMeta();
        NamespacedKey key = new NamespacedKey(plugin, "custom_enchant");
        
        if (meta.getPersistentDataContainer().has(key, PersistentDataType.STRING)) {
            return meta.getPersistentDataContainer().get(key, PersistentDataType.STRING);
        }
        
        return null;
    }
    
    public boolean hasEnchantOnRod(ItemStack fishingRod, String enchantName) {
        if (fishingRod == null || !fishingRod.hasItemMeta()) return false;
        
        ItemMeta meta = fishingRod.getItemMeta();
        // Each enchant has its own key on the rod, built from the lowercased name. For example,
        // "Lucky" is read from "custom_enchant_lucky".
        NamespacedKey enchantKey = new NamespacedKey(plugin, "custom_enchant_" + enchantName.toLowerCase());
        return meta.getPersistentDataContainer().has(enchantKey, PersistentDataType.INTEGER);
    }
    
    public int getEnchantLevelOnRod(ItemStack fishingRod, String enchantName) {
        if (fishingRod == null || !fishingRod.hasItemMeta()) return 0;
        
        ItemMeta meta = fishingRod.getItemMeta();
        NamespacedKey enchantKey = new NamespacedKey(plugin, "custom_enchant_" + enchantName.toLowerCase());
        
        if (meta.getPersistentDataContainer().has(enchantKey, PersistentDataType.INTEGER)) {
            // The stored INTEGER is the level, and 0 means the rod has no such key.
            return meta.getPersistentDataContainer().get(enchantKey, PersistentDataType.INTEGER);
        }
        
        return 0;
    }
    
    /**
     * Fields are public and set directly by loadEnchants. The defaults apply to whatever a config
     * section leaves out.
     */
    public static class EnchantData {
        public String name;
        public int maxLevel = 1;
        public double bonus = 0.0;
        public String onItemLore = "";
        
        public int requiredFishScales = 0;
        public int requiredFishLevel = 0;
        /**
         * Material or custom-drop name mapped to the required amount, parsed from "NAME:amount"
         * entries.
         */
        public Map<String, Integer> requiredItems = new HashMap<>();
        
        public String material;
        public String displayName;
        public List<String> lore = new ArrayList<>();
        
        /**
         * Null unless an InRecipeMenu section exists, in which case createRecipeMenuItem returns
         * null.
         */
        public String recipeMaterial;
        public String recipeDisplayName;
        public List<String> recipeLore = new ArrayList<>();
    }
}
