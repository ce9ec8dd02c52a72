/*
 * Builds a recipe menu from the recipes config, fills it with enchant recipe items, a fish-scale
 * withdrawal item and navigation keys, and handles clicks on them. Each item carries a
 * persistent-data tag, and the click handler uses that tag to route the click. Opened inventories
 * are kept in a set, so the click and drag handlers act only on those, and the close handler
 * removes them. Clicking an enchant item checks fish scales, level and required items, then takes
 * them and gives the enchant item. Clicking the bundle item swaps 15000 scales for a bundle item,
 * and after either action the menu is rebuilt so its lore shows the new scale count.
 */
package eu.fenvilix.mrultimatefishing.managers;

import eu.fenvilix.mrlibcore.utils.MrLibColors;
import eu.fenvilix.mrultimatefishing.MrUltimateFishing;
import eu.fenvilix.mrultimatefishing.PlayerDataManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Manager for handling recipe menu
 */
public class RecipeMenuManager extends BaseMenuManager implements Listener {
    
    /**
     * Read once in the constructor; it supplies the enchant names whose order decides which slot
     * gets which recipe.
     */
    private final EnchantManager enchantManager;
    /**
     * Holds each inventory built by openMenu until its close event arrives; the click, drag and
     * close handlers ignore any inventory not found here.
     */
    private final Set<Inventory> activeRecipeMenuInventories = new HashSet<>();
    
    /**
     * Register inventory as recipe menu
     */
    public void registerRecipeMenuInventory(Inventory inventory) {
        // Called by openMenu before the menu is filled and opened, so the first click is already
        // recognised; being a set, adding the same inventory twice keeps one entry.
        activeRecipeMenuInventories.add(inventory);
    }
    
    /**
     * Unregister inventory from recipe menu tracking
     */
    public void unregisterRecipeMenuInventory(Inventory inventory) {
        // Removing an inventory that was never registered leaves the set unchanged.
        activeRecipeMenuInventories.remove(inventory);
    }
    
    /**
     * Check if inventory is a registered recipe menu
     */
    public boolean isRecipeMenuRegistered(Inventory inventory) {
        // Membership here is the only test the handlers use to tell this menu from other
        // inventories.
        return activeRecipeMenuInventories.contains(inventory);
    }
    
    /**
     * The enchant manager is fetched here, so the plugin must already have created it; the final
     * field keeps that reference even if the plugin later replaces it.
     */
    public RecipeMenuManager(MrUltimateFishing plugin) {
        super(plugin);
        this.enchantManager = plugin.getEnchantManager();
    }
    
    /**
     * Open the recipe menu for a player
     * 
     * @param player The player to open the menu for
     */
    public void openRecipeMenu(Player player) {
        // Same behaviour as openMenu; both names lead to one menu build.
        openMenu(player);
    }
    
    /**
     * Open the recipe menu for a player (alternative method name)
     * 
     * @param player The player to open the menu for
     */
    public void openMenu(Player player) {
        // Without this section no inventory is created and the player only gets the menu-not-found
        // message.
        ConfigurationSection menuConfig = plugin.getConfigManager().getRecipesConfig().getConfigurationSection("MrUltimateFishing.Recipes");
        if (menuConfig == null) {
            plugin.sendMessage(player, MrLibColors.colorize(plugin.getMessageManager().getMessage("enchants.menu-not-found")));
            return;
        }
        
        String baseTitle = menuConfig.getString("title", "Recipes");
        // The suffix comes from the inherited suffix map under the key Recipes and falls back to
        // an empty string when that key is absent.
        String colorSuffix = menuTitleSuffixes.getOrDefault("Recipes", "");
        String title = MrLibColors.colorize(baseTitle + colorSuffix);
        // A missing size gives 54 slots; the value goes unchecked to createInventory.
        int size = menuConfig.getInt("size", 54);
        
        // createInventory is given the raw config title and the menu key, not the colorized title
        // built above.
        Inventory inventory = createInventory(baseTitle, "Recipes", size);
        // Register this inventory as a recipe menu inventory
        registerRecipeMenuInventory(inventory);
        
        // Add decorations
        ConfigurationSection decorationsSection = menuConfig.getConfigurationSection("decorations");
        // Steps run in the order decorations, items, navigation keys, enchants, bundle; a later
        // setItem on the same slot replaces the earlier one, so an enchant placed on a decoration
        // slot wins.
        if (decorationsSection != null) {
            addDecorations(inventory, decorationsSection);
        }
        
        // Add other items
        ConfigurationSection itemsSection = menuConfig.getConfigurationSection("items");
        if (itemsSection != null) {
            addItems(inventory, menuConfig);
        }
        
        // Add navigation keys
        addNavigationKeys(inventory, menuConfig, player, 0);
        
        // Add enchant items
        addEnchantItems(inventory, menuConfig, player);
        
        // Add fish scales bundle
        addFishScalesBundle(inventory, menuConfig, player);
        
        // Opened only after every step has filled the inventory, so the player never sees a
        // half-built menu.
        player.openInventory(inventory);
    }
    
    /**
     * Add enchant items to the recipe menu
     */
    private void addEnchantItems(Inventory inventory, ConfigurationSection menuConfig, Player player) {
        // Pairs slots and enchant names by position: with three parsed slots and two enchants, the
        // first two slots get enchant items and the third is cleared.
        ConfigurationSection itemsSection = menuConfig.getConfigurationSection("items");
        if (itemsSection == null) return;
        
        ConfigurationSection enchantsConfig = itemsSection.getConfigurationSection("enchants");
        if (enchantsConfig == null) return;
        
        String slotsString = enchantsConfig.getString("slots", "");
        List<Integer> slots = parseSlots(slotsString);
        
        // Get all available enchants
        List<String> enchantNames = new ArrayList<>(enchantManager.getEnchantNames());
        
        // The loop length is the slot count, so enchants beyond the last slot are not shown at
        // all.
        for (int i = 0; i < slots.size(); i++) {
            int slot = slots.get(i);
            
            if (i < enchantNames.size()) {
                String enchantName = enchantNames.get(i);
                // A null item leaves that slot with whatever an earlier step put there, such as a
                // decoration.
                ItemStack enchantItem = enchantManager.createRecipeMenuItem(enchantName);
                if (enchantItem != null) {
                    ItemMeta meta = enchantItem.getItemMeta();
                    if (meta != null) {
                        // The enchant name stored under recipe_enchant is what onInventoryClick
                        // reads to pick the recipe; if the meta is null the item is placed
                        // untagged and clicks on it do nothing.
                        NamespacedKey key = new NamespacedKey(plugin, "recipe_enchant");
                        meta.getPersistentDataContainer().set(key, PersistentDataType.STRING, enchantName);
                        enchantItem.setItemMeta(meta);
                    }
                    inventory.setItem(slot, enchantItem);
                }
            } else {
                // Clearing also removes any decoration or item an earlier step put in this spare
                // slot.
                inventory.setItem(slot, null); // Clear slot if no more enchants
            }
        }
    }
    
    /**
     * Add fish scales bundle item
     */
    private void addFishScalesBundle(Inventory inventory, ConfigurationSection menuConfig, Player player) {
        // Builds the display item only; the actual withdrawal and the bundle given to the player
        // are handled by handleFishScalesBundle and createFishScalesBundle.
        ConfigurationSection itemsSection = menuConfig.getConfigurationSection("items");
        if (itemsSection == null) return;
        
        ConfigurationSection bundleConfig = itemsSection.getConfigurationSection("withdraw-fish-scales");
        if (bundleConfig == null) return;
        
        // Defaults to prismarine crystals when the config names no material.
        String materialName = bundleConfig.getString("material", "PRISMARINE_CRYSTALS");
        // The upper-cased name must match a Material constant. An unknown name makes valueOf
        // throw, and no bundle is added.
        Material material;
        try {
            material = Material.valueOf(materialName.toUpperCase());
        } catch (IllegalArgumentException e) {
            return;
        }
        
        ItemStack bundleItem = new ItemStack(material);
        ItemMeta meta = bundleItem.getItemMeta();
        
        if (meta != null) {
            String displayName = MrLibColors.colorize(bundleConfig.getString("display-name", "Bundle of Fish Scales"));
            meta.setDisplayName(displayName);
            
            List<String> lore = new ArrayList<>();
            List<String> configLore = bundleConfig.getStringList("lore");
            PlayerDataManager playerData = plugin.getPlayerDataManager();
            // The scale count is read when the menu is built, so the lore goes stale until the
            // menu is reopened; withdrawal and crafting reopen it for that reason.
            int fishScales = playerData.getFishScale(player);
            
            for (String line : configLore) {
                // Each [FishScales] placeholder becomes the current count before colors are
                // applied, e.g. a count of 20000 turns the placeholder into 20000.
                String coloredLine = MrLibColors.colorize(line.replace("[FishScales]", String.valueOf(fishScales)));
                lore.add(coloredLine);
            }
            
            meta.setLore(lore);
            
            // Add identifier
            NamespacedKey key = new NamespacedKey(plugin, "fish_scales_bundle");
            // The click handler checks only that this key exists; the value withdraw is never
            // read.
            meta.getPersistentDataContainer().set(key, PersistentDataType.STRING, "withdraw");
            bundleItem.setItemMeta(meta);
        }
        
        // Defaults to slot 5 and uses only the first parsed slot, even when several are listed.
        List<Integer> slots = parseSlots(bundleConfig.getString("slots", "5"));
        if (!slots.isEmpty()) {
            inventory.setItem(slots.get(0), bundleItem);
        }
    }
    
    /**
     * Add navigation keys (back button)
     */
    private void addNavigationKeys(Inventory inventory, ConfigurationSection menuSection, Player player, int page) {
        // Each child of keys is one navigation key, e.g. back, and all its slots get the same
        // item.
        ConfigurationSection keysSection = menuSection.getConfigurationSection("keys");
        if (keysSection == null) return;
        
        for (String key : keysSection.getKeys(false)) {
            ConfigurationSection keySection = keysSection.getConfigurationSection(key);
            if (keySection == null) continue;
            
            // One ItemStack is built per key and placed into each of that key's slots.
            ItemStack keyItem = createNavigationKeyItem(keySection, key, player, page);
            
            String slotsStr = keySection.getString("slots", "");
            List<Integer> slots = parseSlots(slotsStr);
            
            for (int slot : slots) {
                // Slots outside 0 to size minus one are skipped, so slot 60 in a 54-slot menu is
                // ignored without error.
                if (slot >= 0 && slot < inventory.getSize()) {
                    inventory.setItem(slot, keyItem);
                }
            }
        }
    }
    
    /**
     * Create navigation key item with navigation identifier
     */
    private ItemStack createNavigationKeyItem(ConfigurationSection keySection, String keyType, Player player, int page) {
        // Use the key type directly as navigation identifier (back, next, prev, etc.)
        String type = keySection.getString("type", keyType);
        
        // Try to get the item configuration from the messages config
        FileConfiguration messagesConfig = plugin.getMessageManager().getMessagesConfig();
        // In this case and the next two, the fallback arrow named Navigation gets no navigation
        // tag from this method.
        if (messagesConfig == null) {
            // If messages config is not available, return a generic item
            return createMenuItem("ARROW", "Navigation", new ArrayList<>(), false);
        }
        // Button looks are taken from the messages config under menu-keys, keyed by the type, not
        // from the recipes config.
        ConfigurationSection menuKeysSection = messagesConfig.getConfigurationSection("MrUltimateFishing.menu-keys");
        
        if (menuKeysSection == null) {
            return createMenuItem("ARROW", "Navigation", new ArrayList<>(), false);
        }
        
        // Get the item configuration for this specific key type
        ConfigurationSection itemSection = menuKeysSection.getConfigurationSection(type);
        if (itemSection == null) {
            return createMenuItem("ARROW", "Navigation", new ArrayList<>(), false);
        }
        
        // Extract properties from the messages config format
        String material = itemSection.getString("material", "ARROW").toUpperCase();
        String displayName = itemSection.getString("display-name", "");
        List<String> lore = new ArrayList<>(itemSection.getStringList("lore"));
        
        // Create the item using the createMenuItem method which handles colors
        ItemStack finalItem = createMenuItem(material, displayName, lore, false);
        ItemMeta meta = finalItem.getItemMeta();
        
        if (meta != null) {
            // Add PersistentDataContainer identifier for consistent navigation handling
            PersistentDataContainer dataContainer = meta.getPersistentDataContainer();
            NamespacedKey navigationKey = new NamespacedKey(plugin, "navigation");
            // The stored value is the key type (the type field or the config key name) and feeds
            // the switch in onInventoryClick, so a type must be back, next, next-page, prev or
            // previous-page to match a case there.
            dataContainer.set(navigationKey, PersistentDataType.STRING, type);
            finalItem.setItemMeta(meta);
        }
        
        return finalItem;
    }
    
    /**
     * Lets an outside dispatcher route clicks here: it returns false for non-players and
     * unregistered inventories, otherwise runs the same click logic and reports the event as
     * handled.
     */
    public boolean handleInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) {
            return false;
        }
        
        if (!isRecipeMenuRegistered(event.getInventory())) {
            return false;
        }
        
        onInventoryClick(event);
        return true; // Event was handled
    }
    
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // Non-player clickers cannot be cast to Player below, so they are dropped first.
        if (!(event.getWhoClicked() instanceof Player)) return;
        
        Player player = (Player) event.getWhoClicked();
        
        if (!isRecipeMenuRegistered(event.getInventory())) return;
        
        // getInventory gives the menu even when the click lands in the player's own inventory
        // below, so every click in that view is cancelled and nothing can be moved.
        event.setCancelled(true);
        
        ItemStack clickedItem = event.getCurrentItem();
        // Items without meta cannot carry any of the tags checked below, so they are ignored.
        if (clickedItem == null || !clickedItem.hasItemMeta()) return;
        
        ItemMeta meta = clickedItem.getItemMeta();
        
        // Check for navigation items (back, next, prev) using PersistentDataContainer
        if (isNavigationItem(clickedItem)) {
            String navigationId = getNavigationIdentifier(clickedItem);
            
            switch (navigationId) {
                case "back": // Back button
                    // The menu is closed before the head menu opens; the close event then
                    // unregisters this inventory.
                    player.closeInventory();
                    plugin.getMenuManager().openHeadMenu(player);
                    return;
                // Next and previous only end the click, since the menu has a single page.
                case "next": // Next page - currently no pagination, ignore
                case "next-page": // Next page - currently no pagination, ignore
                    // No pagination in recipe menu, just ignore
                    return;
                case "prev": // Previous page - currently no pagination, ignore  
                case "previous-page": // Previous page - currently no pagination, ignore
                    // No pagination in recipe menu, just ignore
                    return;
            }
        }
        
        // Check if it's the fish scales bundle
        NamespacedKey bundleKey = new NamespacedKey(plugin, "fish_scales_bundle");
        // Only the menu item carries fish_scales_bundle; the bundle given to the player uses
        // fish_scales_bundle_item, so clicking it in the player's own inventory starts no new
        // withdrawal.
        if (meta.getPersistentDataContainer().has(bundleKey, PersistentDataType.STRING)) {
            handleFishScalesBundle(player);
            return;
        }
        
        // Check if it's an enchant item
        NamespacedKey enchantKey = new NamespacedKey(plugin, "recipe_enchant");
        // The stored name is passed on unchanged, and handleEnchantCrafting rejects names the
        // enchant manager no longer knows.
        if (meta.getPersistentDataContainer().has(enchantKey, PersistentDataType.STRING)) {
            String enchantName = meta.getPersistentDataContainer().get(enchantKey, PersistentDataType.STRING);
            handleEnchantCrafting(player, enchantName);
            return;
        }
    }
    
    /**
     * Handle fish scales bundle withdrawal
     */
    private void handleFishScalesBundle(Player player) {
        PlayerDataManager playerData = plugin.getPlayerDataManager();
        int currentScales = playerData.getFishScale(player);
        
        // 15000 is both the minimum and the amount taken, e.g. 14999 is refused, while 20000
        // leaves 5000.
        if (currentScales < 15000) {
            plugin.sendMessage(player, MrLibColors.colorize(plugin.getMessageManager().getMessage("enchants.insufficient-fish-scales-bundle")));
            return;
        }
        
        // Remove fish scales and create bundle item
        if (playerData.removeFishScale(player, 15000)) {
            ItemStack bundleItem = createFishScalesBundle();
            
            // Check if player has empty slot
            if (player.getInventory().firstEmpty() != -1) {
                player.getInventory().addItem(bundleItem);
                plugin.sendMessage(player, MrLibColors.colorize(plugin.getMessageManager().getMessage("enchants.fish-scales-bundle-withdrawn")));
                // Closing unregisters the old inventory and openMenu builds a new one whose lore
                // shows the lower count.
                player.closeInventory();
                openMenu(player); // Refresh menu
            } else {
                // Return fish scales if inventory is full
                playerData.addFishScale(player, 15000);
                plugin.sendMessage(player, MrLibColors.colorize(plugin.getMessageManager().getMessage("enchants.inventory-full")));
            }
        }
    }
    
    /**
     * Handle enchant crafting
     */
    private void handleEnchantCrafting(Player player, String enchantName) {
        // Checks run in the order scales, level, items; the first one that fails sends its message
        // and stops, and none of them take anything.
        EnchantManager.EnchantData enchant = plugin.getEnchantManager().getEnchant(enchantName);
        if (enchant == null) {
            plugin.sendMessage(player, MrLibColors.colorize(plugin.getMessageManager().getMessage("enchants.invalid-enchant")));
            return;
        }
        
        PlayerDataManager playerData = plugin.getPlayerDataManager();
        
        // Check fish scale requirement
        int currentScales = playerData.getFishScale(player);
        if (currentScales < enchant.requiredFishScales) {
            // The message gets both numbers, e.g. required 500 and current 320.
            plugin.sendMessage(player, MrLibColors.colorize(plugin.getMessageManager().getMessage("enchants.recipe-craft-insufficient-scales")
                .replace("[required]", String.valueOf(enchant.requiredFishScales))
                .replace("[current]", String.valueOf(currentScales))));
            return;
        }
        
        // Check level requirement
        int currentLevel = playerData.getLevel(player);
        if (currentLevel < enchant.requiredFishLevel) {
            plugin.sendMessage(player, MrLibColors.colorize(plugin.getMessageManager().getMessage("enchants.recipe-craft-insufficient-level")
                .replace("[required]", String.valueOf(enchant.requiredFishLevel))
                .replace("[current]", String.valueOf(currentLevel))));
            return;
        }
        
        // Check required items
        List<String> missingItems = getMissingItems(player, enchant.requiredItems);
        if (!missingItems.isEmpty()) {
            plugin.sendMessage(player, MrLibColors.colorize(plugin.getMessageManager().getMessage("enchants.recipe-craft-missing-items")
                .replace("[missing_items]", String.join(", ", missingItems))));
            return;
        }
        
        // Perform crafting
        performRecipeCrafting(player, enchant);
    }
    
    /**
     * Create fish scales bundle item
     */
    private ItemStack createFishScalesBundle() {
        // The look comes from the messages config; when the section is missing the player gets
        // bare prismarine crystals with no name and no tag.
        ConfigurationSection itemConfig = plugin.getMessageManager().getConfigSection("Items.bundle-of-fish-scales");
        if (itemConfig == null) {
            return new ItemStack(Material.PRISMARINE_CRYSTALS);
        }
        
        String materialName = itemConfig.getString("material", "PRISMARINE_CRYSTALS");
        Material material;
        try {
            material = Material.valueOf(materialName.toUpperCase());
        } catch (IllegalArgumentException e) {
            // The scales are already taken, so an unknown name still gives a crystal bundle.
            material = Material.PRISMARINE_CRYSTALS;
        }
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        
        if (meta != null) {
            String displayName = MrLibColors.colorize(itemConfig.getString("display-name", "Bundle of Fish Scales"));
            meta.setDisplayName(displayName);
            
            List<String> lore = new ArrayList<>();
            List<String> configLore = itemConfig.getStringList("lore");
            for (String line : configLore) {
                lore.add(MrLibColors.colorize(line));
            }
            meta.setLore(lore);
            
            // Store amount in persistent data container
            NamespacedKey key = new NamespacedKey(plugin, "fish_scales_bundle_item");
            // Stores 15000 under fish_scales_bundle_item, the same amount handleFishScalesBundle
            // removed.
            meta.getPersistentDataContainer().set(key, PersistentDataType.INTEGER, 15000);
            
            // Add glowing effect if enabled
            if (itemConfig.getBoolean("glowing", false)) {
                // The true flag allows Lure 1 on any material, and hiding enchants leaves only the
                // glint.
                meta.addEnchant(Enchantment.LURE, 1, true);
                meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
            }
            
            item.setItemMeta(meta);
        }
        
        return item;
    }
    
    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        // Each reopen registers a new inventory, so removing the old one here keeps the set to
        // menus that are still open.
        if (isRecipeMenuRegistered(event.getInventory())) {
            unregisterRecipeMenuInventory(event.getInventory());
        }
    }
    
    public void cleanupPlayerData(Player player) {
        // No player-specific data to clean up
    }
    
    /**
     * Returns true without touching the set; unregistering is done by onInventoryClose.
     */
    public boolean handleInventoryClose(InventoryCloseEvent event) {
        // Handle inventory close for recipe menu
        return true; // Always close inventory normally
    }
    
    /**
     * Drags are cancelled only when the view's inventory is a registered recipe menu; other
     * inventories are left alone.
     */
    public boolean handleInventoryDrag(InventoryDragEvent event) {
        // Cancel drag events for recipe menu
        if (isRecipeMenuRegistered(event.getInventory())) {
            event.setCancelled(true);
            return true;
        }
        return false;
    }
    
    private boolean isRecipeMenu(String inventoryTitle) {
        // This method is not used since we use inventory instead of title
        return false;
    }
    
    /**
     * Check if material is a custom item
     */
    private boolean isCustomItem(String materialName) {
        // Exact, case-sensitive match on four names; any other name is treated as a Material
        // constant.
        return materialName.equals("DOLPHIN_TAIL") || 
               materialName.equals("CRAB_CLAWS") || 
               materialName.equals("CRAB_SHELL") || 
               materialName.equals("SQUID_TENTACLE");
    }
    
    /**
     * Get list of missing items
     */
    private List<String> getMissingItems(Player player, Map<String, Integer> requiredItems) {
        // Example: requiring 3 CRAB_CLAWS and 5 COD while holding 2 claws and 8 plain cod gives
        // one entry, 3x Crab Claws.
        List<String> missingItems = new ArrayList<>();
        
        for (Map.Entry<String, Integer> entry : requiredItems.entrySet()) {
            String materialName = entry.getKey();
            int requiredAmount = entry.getValue();
            
            if (isCustomItem(materialName)) {
                // Check for custom items
                String customType = getCustomItemType(materialName);
                // Custom drops are counted by their custom_drop_type tag, not by material, using
                // the mapped lower-case type.
                if (!hasCustomItem(player, customType, requiredAmount)) {
                    missingItems.add(requiredAmount + "x " + formatItemName(materialName));
                }
            } else {
                // Check for vanilla items
                try {
                    // valueOf needs the exact constant, so cod in lower case is not found; unlike
                    // the bundle, this name is not upper-cased.
                    Material material = Material.valueOf(materialName);
                    if (!hasItem(player, material, requiredAmount)) {
                        missingItems.add(requiredAmount + "x " + formatItemName(materialName));
                    }
                } catch (IllegalArgumentException e) {
                    // An unknown name is listed as written, so a recipe naming it always fails the
                    // item check.
                    missingItems.add(requiredAmount + "x " + materialName);
                }
            }
        }
        
        return missingItems;
    }
    
    /**
     * Get custom item type from material name
     */
    private String getCustomItemType(String materialName) {
        // Maps the recipe's upper-case names to the tag values that custom drops carry, e.g.
        // CRAB_SHELL to crab-shell.
        switch (materialName) {
            case "DOLPHIN_TAIL":
                return "dolphin-tail";
            case "CRAB_CLAWS":
                return "crab-claws";
            case "CRAB_SHELL":
                return "crab-shell";
            case "SQUID_TENTACLE":
                return "squid-tentacle";
            default:
                return materialName.toLowerCase().replace("_", "-");
        }
    }
    
    /**
     * Check if player has custom item
     */
    private boolean hasCustomItem(Player player, String customType, int amount) {
        int count = 0;
        // Sums stack sizes of every item whose tag equals customType and returns as soon as the
        // sum reaches the amount; stacks with other tags or no tag are skipped.
        NamespacedKey key = new NamespacedKey(plugin, "custom_drop_type");
        
        for (ItemStack item : player.getInventory().getContents()) {
            if (item == null || !item.hasItemMeta()) {
                continue;
            }
            
            ItemMeta meta = item.getItemMeta();
            if (meta.getPersistentDataContainer().has(key, PersistentDataType.STRING)) {
                String type = meta.getPersistentDataContainer().get(key, PersistentDataType.STRING);
                if (customType.equals(type)) {
                    count += item.getAmount();
                    // Returning early means stacks 2 and 4 already satisfy an amount of 5 without
                    // scanning the rest.
                    if (count >= amount) {
                        return true;
                    }
                }
            }
        }
        
        return false;
    }
    
    /**
     * Check if player has items (vanilla only)
     */
    private boolean hasItem(Player player, Material material, int amount) {
        int count = 0;
        for (ItemStack item : player.getInventory().getContents()) {
            // Only plain stacks count: a renamed, lored, tagged or enchanted stack of the right
            // material is not used toward the amount.
            if (item != null && item.getType() == material && isVanillaItem(item)) {
                count += item.getAmount();
                if (count >= amount) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Check if item is vanilla (no custom meta)
     */
    private boolean isVanillaItem(ItemStack item) {
        // Any one of name, lore, persistent data or enchants marks an item as not plain; the first
        // that is present decides.
        if (!item.hasItemMeta()) {
            return true;
        }
        
        ItemMeta meta = item.getItemMeta();
        
        // Check if has custom display name
        if (meta.hasDisplayName()) {
            return false;
        }
        
        // Check if has lore
        if (meta.hasLore()) {
            return false;
        }
        
        // Check if has persistent data
        if (!meta.getPersistentDataContainer().isEmpty()) {
            return false;
        }
        
        // Check if has enchants
        if (meta.hasEnchants()) {
            return false;
        }
        
        return true;
    }
    
    /**
     * Format item name for display
     */
    private String formatItemName(String materialName) {
        // Lower-cases, splits on underscores and capitalises each word, e.g. CRAB_CLAWS gives Crab
        // Claws.
        String[] words = materialName.toLowerCase().split("_");
        StringBuilder formatted = new StringBuilder();
        
        for (String word : words) {
            if (formatted.length() > 0) {
                formatted.append(" ");
            }
            formatted.append(word.substring(0, 1).toUpperCase())
                    .append(word.substring(1));
        }
        
        return formatted.toString();
    }
    
    /**
     * Perform recipe crafting
     */
    private void performRecipeCrafting(Player player, EnchantManager.EnchantData enchant) {
        PlayerDataManager playerData = plugin.getPlayerDataManager();
        
        // Remove fish scales
        if (!playerData.removeFishScale(player, enchant.requiredFishScales)) {
            return;
        }
        
        // Remove required items
        removeItemsFromInventory(player, enchant.requiredItems);
        
        // Create enchant item and give to player or drop it
        ItemStack enchantItem = plugin.getEnchantManager().createEnchantItem(enchant.name);
        // A null enchant item means only the plain success message is sent; the effects, the quest
        // step and the menu refresh still run for all three outcomes.
        if (enchantItem != null) {
            // Check if player has empty slot
            if (player.getInventory().firstEmpty() == -1) {
                // No empty slot, drop item at player's location
                player.getWorld().dropItem(player.getLocation(), enchantItem);
                plugin.sendMessage(player, MrLibColors.colorize(plugin.getMessageManager().getMessage("enchants.recipe-craft-success-dropped")
                    .replace("[enchant]", enchant.name)));
            } else {
                // Give item to player
                player.getInventory().addItem(enchantItem);
                plugin.sendMessage(player, MrLibColors.colorize(plugin.getMessageManager().getMessage("enchants.recipe-craft-success-item")
                    .replace("[enchant]", enchant.name)));
            }
        } else {
            // The scales and items are gone at this point even though no item is handed over.
            plugin.sendMessage(player, MrLibColors.colorize(plugin.getMessageManager().getMessage("enchants.recipe-craft-success")
                .replace("[enchant]", enchant.name)));
        }
        
        // Play effects
        playCraftingEffects(player);
        
        // Track quest progress for enchant crafting
        plugin.getCommunityQuestIntegration().processEnchantCrafting(player, enchant.name);
        
        // Refresh menu
        openMenu(player);
    }
    
    /**
     * Remove items from player inventory
     */
    private void removeItemsFromInventory(Player player, Map<String, Integer> requiredItems) {
        // Uses the same custom-or-plain split as getMissingItems, so the stacks taken are the kind
        // that were counted.
        for (Map.Entry<String, Integer> entry : requiredItems.entrySet()) {
            String materialName = entry.getKey();
            int amountToRemove = entry.getValue();
            
            if (isCustomItem(materialName)) {
                // Remove custom items
                String customType = getCustomItemType(materialName);
                removeCustomItems(player, customType, amountToRemove);
            } else {
                // Remove vanilla items
                try {
                    Material material = Material.valueOf(materialName);
                    removeItems(player, material, amountToRemove);
                } catch (IllegalArgumentException e) {
                    // An unknown material is only logged; the other entries are still processed.
                    plugin.getLogger().warning("Invalid material: " + materialName);
                }
            }
        }
    }
    
    /**
     * Remove custom items from player inventory
     */
    private void removeCustomItems(Player player, String customType, int amount) {
        // Walks the stacks in inventory order. Example: needing 5 with tagged stacks of 3 and 4,
        // the first is set to 0 (2 left) and the second to 2.
        NamespacedKey key = new NamespacedKey(plugin, "custom_drop_type");
        int remaining = amount;
        
        for (ItemStack item : player.getInventory().getContents()) {
            // Stops scanning once the amount is covered, so later matching stacks stay as they
            // are.
            if (remaining <= 0) {
                break;
            }
            
            if (item == null || !item.hasItemMeta()) {
                continue;
            }
            
            ItemMeta meta = item.getItemMeta();
            if (meta.getPersistentDataContainer().has(key, PersistentDataType.STRING)) {
                String type = meta.getPersistentDataContainer().get(key, PersistentDataType.STRING);
                if (customType.equals(type)) {
                    int itemAmount = item.getAmount();
                    if (itemAmount <= remaining) {
                        // Empty only this stack, not every identical one
                        item.setAmount(0);
                        remaining -= itemAmount;
                    } else {
                        item.setAmount(itemAmount - remaining);
                        remaining = 0;
                    }
                }
            }
        }
    }
    
    /**
     * Remove items from player inventory (vanilla only)
     */
    private void removeItems(Player player, Material material, int amount) {
        // Same stack arithmetic as removeCustomItems, but only plain stacks of the material are
        // used, matching hasItem.
        int remaining = amount;
        for (ItemStack item : player.getInventory().getContents()) {
            if (remaining <= 0) {
                break;
            }
            
            if (item != null && item.getType() == material && isVanillaItem(item)) {
                int itemAmount = item.getAmount();
                if (itemAmount <= remaining) {
                    // Empty only this stack, not every identical one
                    item.setAmount(0);
                    remaining -= itemAmount;
                } else {
                    item.setAmount(itemAmount - remaining);
                    remaining = 0;
                }
            }
        }
    }
    
    /**
     * Play crafting effects
     */
    private void playCraftingEffects(Player player) {
        // Sound at volume 1 and pitch 1, then 15 enchant particles one block above the feet,
        // spread 0.5 on each axis at speed 0.1.
        player.playSound(player.getLocation(), Sound.BLOCK_ENCHANTMENT_TABLE_USE, 1.0f, 1.0f);
        player.getWorld().spawnParticle(Particle.ENCHANT, 
            player.getLocation().add(0, 1, 0), 15, 0.5, 0.5, 0.5, 0.1);
    }
}
