/*
 * Runs a chest menu where a player drops fish and, when the menu closes or a gut action is
 * triggered, turns them into fish scales credited through PlayerDataManager. openGuttingMenu
 * builds the inventory from the gutting config and records it per player. The click handler then
 * limits what may enter or leave it, and the close handler passes the contents to gutAllFish.
 * gutAllFish scores each fish stack by rarity or vanilla type, applies the FSG upgrade, event and
 * booster multipliers, hands back anything that is not a fish, and updates tournament and
 * community quest progress. Which slots are reserved is re-read from the config on every check
 * rather than cached.
 */
package eu.fenvilix.mrultimatefishing.managers;

import eu.fenvilix.mrlibcore.economy.MrLibVaultManager;
import eu.fenvilix.mrlibcore.utils.MrLibColors;
import eu.fenvilix.mrultimatefishing.FishItem;
import eu.fenvilix.mrultimatefishing.MessageManager;
import eu.fenvilix.mrultimatefishing.MrUltimateFishing;
import eu.fenvilix.mrultimatefishing.PlayerDataManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Inventory creation, decorations, plain menu items, slot parsing and the navigation item checks
 * come from BaseMenuManager; this class adds the fish rules and the scale payout on top of them.
 */
public class GuttingMenuManager extends BaseMenuManager {
    
    private final MrUltimateFishing plugin;
    private final MessageManager messageManager;
    private final MrLibVaultManager vaultManager;
    private final PlayerDataManager playerDataManager;
    /**
     * Holds at most one open gutting inventory per player. Both event handlers ignore any player
     * with no entry here, and opening the menu again replaces the earlier entry.
     */
    private final Map<Player, Inventory> guttingInventories; // Track gutting inventories
    
    public GuttingMenuManager(MrUltimateFishing plugin, MessageManager messageManager, MrLibVaultManager vaultManager) {
        super(plugin);
        this.plugin = plugin;
        this.messageManager = messageManager;
        this.vaultManager = vaultManager;
        // Looked up once in the constructor, so the plugin's player data manager must already
        // exist when this manager is built.
        this.playerDataManager = plugin.getPlayerDataManager();
        this.guttingInventories = new HashMap<>();
    }
    
    public void openGuttingMenu(Player player) {
        // Load menu configuration
        FileConfiguration config = plugin.getConfigManager().getGuttingConfig();
        // A missing config file and a missing root section give the player the same
        // "menu-not-found" message, and nothing is opened.
        if (config == null) {
            messageManager.sendMessage(player, "menu-not-found");
            return;
        }
        
        ConfigurationSection guttingSection = config.getConfigurationSection("MrUltimateFishing.Gutting");
        if (guttingSection == null) {
            messageManager.sendMessage(player, "menu-not-found");
            return;
        }
        
        // Create inventory - title supports colors
        String title = MrLibColors.colorize(guttingSection.getString("title", "Gutting"));
        // Falls back to 54 slots, a six-row chest, when the config gives no size.
        int size = guttingSection.getInt("size", 54);
        
        Inventory inventory = createInventory(title, "gutting", size);
        
        // Add decorative items
        ConfigurationSection decorationsSection = guttingSection.getConfigurationSection("decorations");
        // The section may be null when no decorations are configured; it is passed on unchanged.
        addDecorations(inventory, decorationsSection);
        
        // Add menu items
        addItems(inventory, guttingSection);
        
        // Add navigation keys
        addNavigationKeys(inventory, guttingSection, player, 0);
        
        // Store inventory for tracking
        guttingInventories.put(player, inventory);
        
        // Open inventory
        player.openInventory(inventory);
    }
    
    /**
     * Decides which clicks to cancel while a player has the gutting menu open. Clicks in the menu
     * are checked against the reserved slots, the cursor item and the clicked item, and only
     * shift-clicks are checked in the player's own inventory.
     */
    public void handleInventoryClick(org.bukkit.event.inventory.InventoryClickEvent event) {
        Player player = (Player) event.getWhoClicked();
        Inventory clickedInventory = event.getClickedInventory();
        
        // Only handle gutting menu clicks
        if (!guttingInventories.containsKey(player)) {
            return;
        }
        
        if (clickedInventory == null) {
            return;
        }
        
        // Check if clicking in the gutting menu inventory
        if (clickedInventory.equals(guttingInventories.get(player))) {
            int slot = event.getSlot();
            
            // Reserved slots cannot be taken; only the back key reacts
            if (isReservedSlot(slot)) {
                event.setCancelled(true);
                if (isNavigationItem(event.getCurrentItem())) {
                    String identifier = getNavigationIdentifier(event.getCurrentItem());
                    if ("back".equals(identifier)) {
                        player.closeInventory();
                        // The menu is closed first, which fires the close handler and guts any
                        // fish left inside before the head menu opens.
                        plugin.getMenuManager().openHeadMenu(player);
                    }
                }
                return;
            }
            
            // Check if trying to place non-fish items in the gutting area
            ItemStack cursorItem = event.getCursor();
            // Covers placing an item held on the cursor into a free slot. A non-fish item is
            // refused and the player is told why.
            if (cursorItem != null && cursorItem.getType() != Material.AIR) {
                if (!isFish(cursorItem)) {
                    event.setCancelled(true);
                    messageManager.sendMessage(player, "gutting.only-fish");
                    return;
                }
            }
            
            // Fish may be taken out; other items in the gutting area are blocked
            ItemStack clickedItem = event.getCurrentItem();
            // Fish may be picked back up before gutting. Any other item found in an open slot
            // stays where it is.
            if (clickedItem != null && clickedItem.getType() != Material.AIR) {
                if (!isFish(clickedItem)) {
                    event.setCancelled(true);
                    return;
                }
            }
        } else if (clickedInventory.equals(player.getInventory())) {
            // A shift-click here would move the stack into the open menu, so it is cancelled
            // unless the stack is a fish. Plain clicks in the player's own inventory are not
            // restricted.
            if (event.isShiftClick()) {
                ItemStack item = event.getCurrentItem();
                if (item != null && item.getType() != Material.AIR) {
                    if (!isFish(item)) {
                        // Block shift-click for non-fish items
                        event.setCancelled(true);
                        return;
                    }
                }
            }
        }
    }
    
    public void handleInventoryClose(org.bukkit.event.inventory.InventoryCloseEvent event) {
        Player player = (Player) event.getPlayer();
        Inventory inventory = event.getInventory();
        
        // Only handle gutting menu close
        if (!guttingInventories.containsKey(player)) {
            return;
        }
        
        if (inventory.equals(guttingInventories.get(player))) {
            // Auto-gut all fish in the inventory
            gutAllFish(player, inventory);
            
            // Remove from tracking
            guttingInventories.remove(player);
        }
    }
    
    /**
     * An item counts as a fish when FishItem reports it as a custom fish or when its material is
     * one of the four vanilla fish. Null and air are never fish.
     */
    private boolean isFish(ItemStack item) {
        if (item == null || item.getType() == Material.AIR) {
            return false;
        }
        
        // Check if it's a custom fish with NBT tags
        if (isFishWithNBT(item)) {
            return true;
        }
        
        // Check if it's a vanilla fish
        if (isVanillaFish(item)) {
            return true;
        }
        
        return false;
    }
    
    private boolean isFishWithNBT(ItemStack item) {
        if (item == null || item.getType() == Material.AIR) {
            return false;
        }
        
        // Check if it's a custom fish with NBT tags using FishItem
        return FishItem.isCustomFish(item);
    }
    
    private boolean isVanillaFish(ItemStack item) {
        if (item == null || item.getType() == Material.AIR) {
            return false;
        }
        
        Material material = item.getType();
        
        // Check if it's a vanilla fish material
        return material == Material.COD || 
               material == Material.SALMON || 
               material == Material.TROPICAL_FISH || 
               material == Material.PUFFERFISH;
    }
    
    /**
     * Scales for one item of the stack. A custom fish with a rarity gets that rarity's configured
     * value. A custom fish with no rarity falls through to the vanilla check, so it is worth 0
     * unless its material is a vanilla fish, yet it still counts as a fish for removal and
     * fishCount.
     */
    private int getFishGuttingValue(ItemStack item) {
        if (!isFish(item)) {
            return 0;
        }
        
        // Check if it's a custom fish with NBT tags
        if (FishItem.isCustomFish(item)) {
            String rarity = FishItem.getFishRarity(item);
            
            if (rarity != null) {
                return plugin.getConfigManager().getRarityGuttingValue(rarity);
            }
        }
        
        // Check if it's a vanilla fish
        if (isVanillaFish(item)) {
            return plugin.getConfigManager().getVanillaFishGuttingValue();
        }
        
        return 0;
    }
    
    /**
     * Empties the menu, tallies the scales, pays out and reports to the player. The scan sorts
     * each occupied slot into one of four cases: a decoration slot (left alone), a navigation key
     * (removed), a fish (scored and removed) or anything else (copied and removed so it can be
     * returned).
     */
    public void gutAllFish(Player player, Inventory guttingInventory) {
        int totalScales = 0;
        int fishCount = 0;
        List<ItemStack> nonFishItems = new ArrayList<>();
        
        // Scan all slots in the gutting inventory
        for (int i = 0; i < guttingInventory.getSize(); i++) {
            ItemStack item = guttingInventory.getItem(i);
            
            if (item == null || item.getType() == Material.AIR) {
                continue;
            }
            
            // Skip reserved slots (decorative items, navigation keys)
            boolean isDecoration = isDecorationSlot(i);
            boolean isNavigation = isNavigationItem(item);
            
            if (isDecoration || isNavigation) {
                // Navigation keys are cleared, decorations stay
                if (isNavigation) {
                    // Keys are removed here so they are not treated as non-fish and given to the
                    // player. handleGutButtonClick puts them back afterwards.
                    guttingInventory.setItem(i, null);
                }
                continue;
            }
            
            // Check if it's a fish - if it is, gut it
            if (isFish(item)) {
                int fishValue = getFishGuttingValue(item);
                int itemAmount = item.getAmount();
                
                // Count fish
                totalScales += fishValue * itemAmount;
                fishCount += itemAmount;
                
                // Remove fish from inventory (gut it)
                guttingInventory.setItem(i, null);
            } else {
                // Non-fish item placed in non-reserved slot - return it to player
                nonFishItems.add(item.clone());
                guttingInventory.setItem(i, null);
            }
        }
        
        int finalScales = totalScales;
        int bonusScales = 0;
        
        // Apply FSG upgrade, event and booster multipliers to total scales
        if (totalScales > 0) {
            double gutMultiplier = plugin.getMenuManager().getUpgradeMenuManager().getFSGUpgradeMultiplier(player);
            double eventGutMultiplier = plugin.getFishingManager().getGutBoostMultiplier();
            double boosterGutMultiplier = plugin.getBoosterManager().getBoosterMultiplier(player, BoosterManager.BoosterType.GUTBOOST);
            // All three multipliers are applied to the base total and the result is truncated. For
            // example, 15 × 1.5 × 1.0 × 1.2 = 27.0 gives 27 with a bonus of 12, while 7 × 1.5 =
            // 10.5 gives 10 with a bonus of 3. If the product is below 1, bonusScales turns
            // negative and no bonus message is sent.
            finalScales = (int) (totalScales * gutMultiplier * eventGutMultiplier * boosterGutMultiplier);
            bonusScales = finalScales - totalScales;
        }
        
        // Add scales to player's account
        if (finalScales > 0) {
            playerDataManager.addFishScale(player, finalScales);
        }
        
        // Return non-fish items to player
        for (ItemStack item : nonFishItems) {
            // addItem returns whatever did not fit, keyed by argument index, and those stacks are
            // dropped at the player's location so nothing is lost.
            HashMap<Integer, ItemStack> leftoverItems = player.getInventory().addItem(item);
            for (ItemStack leftover : leftoverItems.values()) {
                player.getWorld().dropItemNaturally(player.getLocation(), leftover);
            }
        }
        
        // Update most-gutted tournament progress
        if (fishCount > 0) {
            plugin.getTournamentManager().onPlayerAction(player, TournamentManager.TournamentType.MOSTGUTTEDFISHES, "", fishCount);
            
            // Process community quest integration
            plugin.getCommunityQuestIntegration().processFishGutting(player, fishCount, finalScales);
            
            // Send success message
            messageManager.sendMessage(player, "gutting.success", 
                "{fish_count}", String.valueOf(fishCount),
                "{scales_count}", String.valueOf(totalScales));
            
            // Show bonus message if the multipliers added scales
            if (bonusScales > 0) {
                messageManager.sendMessage(player, "gutting.bonus-scales", 
                    "{bonus_scales}", String.valueOf(bonusScales));
            }
            
            // Show event bonus message if active
            double eventGutMultiplier = plugin.getFishingManager().getGutBoostMultiplier();
            if (eventGutMultiplier > 1.0) {
                String eventBonusMessage = plugin.getMessageManager().getMessage("gutting.event-bonus")
                    .replace("{multiplier}", String.format("%.1f", eventGutMultiplier));
                plugin.sendMessage(player, eventBonusMessage);
            }
            
            // Show booster bonus message if active
            double boosterGutMultiplierForMsg = plugin.getBoosterManager().getBoosterMultiplier(player, BoosterManager.BoosterType.GUTBOOST);
            if (boosterGutMultiplierForMsg > 1.0) {
                String boosterBonusMessage = plugin.getMessageManager().getMessage("gutting.booster-bonus")
                    .replace("{multiplier}", String.format("%.1f", boosterGutMultiplierForMsg));
                plugin.sendMessage(player, boosterBonusMessage);
            }
        } else {
            // No fish found
            messageManager.sendMessage(player, "gutting.no-fish");
        }
    }
    
    /**
     * Gives every stack outside a decoration slot back to the player, with overflow dropped on the
     * ground, and awards no scales. The player's entry is then removed so the close handler no
     * longer reacts to that inventory.
     */
    public void cleanupPlayerData(Player player) {
        if (guttingInventories.containsKey(player)) {
            Inventory inventory = guttingInventories.get(player);
            
            // Return any remaining items to player
            for (int i = 0; i < inventory.getSize(); i++) {
                ItemStack item = inventory.getItem(i);
                if (item != null && item.getType() != Material.AIR && !isDecorationSlot(i)) {
                    HashMap<Integer, ItemStack> leftoverItems = player.getInventory().addItem(item);
                    for (ItemStack leftover : leftoverItems.values()) {
                        player.getWorld().dropItemNaturally(player.getLocation(), leftover);
                    }
                }
            }
            
            // Remove from tracking
            guttingInventories.remove(player);
        }
    }
    
    /**
     * A slot is reserved when it appears in the slot list of any entry under decorations, keys or
     * items. If the config or its root section is missing, no slot is reserved and every slot
     * behaves as a free slot.
     */
    private boolean isReservedSlot(int slot) {
        FileConfiguration config = plugin.getConfigManager().getGuttingConfig();
        if (config == null) return false;
        
        ConfigurationSection menuSection = config.getConfigurationSection("MrUltimateFishing.Gutting");
        if (menuSection == null) return false;
        
        // Check decorative items
        ConfigurationSection decorationsSection = menuSection.getConfigurationSection("decorations");
        if (decorationsSection != null) {
            for (String decorationKey : decorationsSection.getKeys(false)) {
                ConfigurationSection decorationSection = decorationsSection.getConfigurationSection(decorationKey);
                if (decorationSection != null) {
                    String slotsString = decorationSection.getString("slots");
                    if (slotsString != null) {
                        List<Integer> slots = parseSlots(slotsString);
                        if (slots.contains(slot)) {
                            return true;
                        }
                    }
                }
            }
        }
        
        // Check navigation keys
        ConfigurationSection keysSection = menuSection.getConfigurationSection("keys");
        if (keysSection != null) {
            for (String keyKey : keysSection.getKeys(false)) {
                ConfigurationSection keySection = keysSection.getConfigurationSection(keyKey);
                if (keySection != null) {
                    String slotsString = keySection.getString("slots");
                    if (slotsString != null) {
                        List<Integer> slots = parseSlots(slotsString);
                        if (slots.contains(slot)) {
                            return true;
                        }
                    }
                }
            }
        }
        
        // Check menu items
        ConfigurationSection itemsSection = menuSection.getConfigurationSection("items");
        if (itemsSection != null) {
            for (String itemKey : itemsSection.getKeys(false)) {
                ConfigurationSection itemSection = itemsSection.getConfigurationSection(itemKey);
                if (itemSection != null) {
                    String slotsString = itemSection.getString("slots");
                    if (slotsString != null) {
                        List<Integer> slots = parseSlots(slotsString);
                        if (slots.contains(slot)) {
                            return true;
                        }
                    }
                }
            }
        }
        
        return false;
    }
    
    /**
     * Same lookup as isReservedSlot but limited to decorations and items. Callers use it to decide
     * which slots keep their contents when the menu is emptied, scored or counted.
     */
    public boolean isDecorationSlot(int slot) {
        FileConfiguration config = plugin.getConfigManager().getGuttingConfig();
        if (config == null) return false;
        
        ConfigurationSection menuSection = config.getConfigurationSection("MrUltimateFishing.Gutting");
        if (menuSection == null) return false;
        
        // Check decorative items
        ConfigurationSection decorationsSection = menuSection.getConfigurationSection("decorations");
        if (decorationsSection != null) {
            for (String decorationKey : decorationsSection.getKeys(false)) {
                ConfigurationSection decorationSection = decorationsSection.getConfigurationSection(decorationKey);
                if (decorationSection != null) {
                    String slotsString = decorationSection.getString("slots");
                    if (slotsString != null) {
                        List<Integer> slots = parseSlots(slotsString);
                        if (slots.contains(slot)) {
                            return true;
                        }
                    }
                }
            }
        }
        
        // Check menu items
        ConfigurationSection itemsSection = menuSection.getConfigurationSection("items");
        if (itemsSection != null) {
            for (String itemKey : itemsSection.getKeys(false)) {
                ConfigurationSection itemSection = itemsSection.getConfigurationSection(itemKey);
                if (itemSection != null) {
                    String slotsString = itemSection.getString("slots");
                    if (slotsString != null) {
                        List<Integer> slots = parseSlots(slotsString);
                        if (slots.contains(slot)) {
                            return true;
                        }
                    }
                }
            }
        }
        
        return false;
    }
    
    /**
     * Guts the menu without closing it. The player's entry stays in the tracking map, so closing
     * the menu later guts whatever fish were added in the meantime.
     */
    public void handleGutButtonClick(Player player, Inventory inventory) {
        gutAllFish(player, inventory);
        // gutAllFish clears the navigation keys, so the still-open menu gets them back
        addNavigationKeys(inventory, plugin.getConfigManager().getGuttingConfig()
                .getConfigurationSection("MrUltimateFishing.Gutting"), player, 0);
    }
    
    /**
     * Free slots accept only fish. Reserved slots accept nothing, and a null item is refused
     * through isFish.
     */
    public boolean canPlaceItem(ItemStack item, int slot) {
        // Check if slot is reserved
        if (isReservedSlot(slot)) {
            return false;
        }
        
        // Check if item is fish
        return isFish(item);
    }
    
    /**
     * Counts fish items outside decoration slots, counting every item of a stack. It matches the
     * fishCount that gutAllFish would reach without changing the inventory.
     */
    public int getFishCount(Inventory inventory) {
        int count = 0;
        for (int i = 0; i < inventory.getSize(); i++) {
            ItemStack item = inventory.getItem(i);
            if (item != null && item.getType() != Material.AIR && !isDecorationSlot(i)) {
                if (isFish(item)) {
                    count += item.getAmount();
                }
            }
        }
        return count;
    }
    
    /**
     * Base scale value of the current contents, before the upgrade, event and booster multipliers.
     * For example, stacks of 3 fish worth 5 and 2 fish worth 10 give 35.
     */
    public int getTotalScalesValue(Inventory inventory) {
        int totalScales = 0;
        for (int i = 0; i < inventory.getSize(); i++) {
            ItemStack item = inventory.getItem(i);
            if (item != null && item.getType() != Material.AIR && !isDecorationSlot(i)) {
                if (isFish(item)) {
                    int fishValue = getFishGuttingValue(item);
                    totalScales += fishValue * item.getAmount();
                }
            }
        }
        return totalScales;
    }
    
    /**
     * Places one item per configured key slot. A key entry without a "type" is skipped, and no
     * keys are drawn at all when the "keys" section is absent.
     */
    private void addNavigationKeys(Inventory inventory, ConfigurationSection menuSection, Player player, int currentPage) {
        // Add navigation keys - only if explicitly configured
        ConfigurationSection keysSection = menuSection.getConfigurationSection("keys");
        if (keysSection == null) {
            return; // No keys section - do not render any navigation keys
        }
        
        // Render keys in their configured slots
        for (String keyKey : keysSection.getKeys(false)) {
            ConfigurationSection keySection = keysSection.getConfigurationSection(keyKey);
            if (keySection == null) continue;
            
            String type = keySection.getString("type");
            if (type == null) continue; // Skip if no type specified
            
            String slotsString = keySection.getString("slots", "");
            List<Integer> slots = parseSlots(slotsString);
            
            for (int slot : slots) {
                // Slots outside the inventory size are skipped, so a key configured for a larger
                // menu does not break a smaller one.
                if (slot >= 0 && slot < inventory.getSize()) {
                    // Create key item from configuration
                    ItemStack keyItem = createNavigationKeyItem(keySection, type, player, currentPage);
                    if (keyItem == null) continue;
                    
                    inventory.setItem(slot, keyItem);
                }
            }
        }
    }
    
    /**
     * Looks up the key's appearance in three places: the messages config under
     * "MrUltimateFishing.menu-keys.<type>"; if that file, section or entry is missing, the gutting
     * config's "fallback-navigation" section; and as a last resort a plain ARROW named
     * "Navigation". Whichever item is built is tagged with the type under the plugin's
     * "navigation" key.
     */
    private ItemStack createNavigationKeyItem(ConfigurationSection keySection, String keyType, Player player, int currentPage) {
        // keyType already comes from the same section's "type", so the default applies only if
        // that value is missing here.
        String type = keySection.getString("type", keyType);
        
        // Get navigation item configuration from the messages config menu-keys
        org.bukkit.configuration.file.FileConfiguration messagesConfig = plugin.getMessageManager().getMessagesConfig();
        // Without a messages config, every key uses the shared fallback look, but it still keeps
        // its own type tag.
        if (messagesConfig == null) {
            // Fallback: Use the gutting config fallback-navigation section
            FileConfiguration config = plugin.getConfigManager().getGuttingConfig();
            if (config != null) {
                ConfigurationSection fallbackSection = config.getConfigurationSection("MrUltimateFishing.Gutting.fallback-navigation");
                if (fallbackSection != null) {
                    String material = fallbackSection.getString("material", "ARROW");
                    String displayName = fallbackSection.getString("display-name", "Navigation");
                    List<String> lore = fallbackSection.getStringList("lore");
                    ItemStack item = createMenuItem(material, displayName, lore, false);
                    ItemMeta meta = item.getItemMeta();
                    if (meta != null) {
                        org.bukkit.persistence.PersistentDataContainer container = meta.getPersistentDataContainer();
                        org.bukkit.NamespacedKey key = new org.bukkit.NamespacedKey(plugin, "navigation");
                        container.set(key, org.bukkit.persistence.PersistentDataType.STRING, type);
                        item.setItemMeta(meta);
                    }
                    return item;
                }
            }
            // Final fallback if nothing found
            ItemStack item = createMenuItem("ARROW", "Navigation", new ArrayList<>(), false);
            ItemMeta meta = item.getItemMeta();
            if (meta != null) {
                org.bukkit.persistence.PersistentDataContainer container = meta.getPersistentDataContainer();
                org.bukkit.NamespacedKey key = new org.bukkit.NamespacedKey(plugin, "navigation");
                container.set(key, org.bukkit.persistence.PersistentDataType.STRING, type);
                item.setItemMeta(meta);
            }
            return item;
        }
        
        ConfigurationSection menuKeysSection = messagesConfig.getConfigurationSection("MrUltimateFishing.menu-keys");
        // Same fallback chain as above, used when the messages file loads but has no menu-keys
        // section.
        if (menuKeysSection == null) {
            // Fallback: Use the gutting config fallback-navigation section
            FileConfiguration config = plugin.getConfigManager().getGuttingConfig();
            if (config != null) {
                ConfigurationSection fallbackSection = config.getConfigurationSection("MrUltimateFishing.Gutting.fallback-navigation");
                if (fallbackSection != null) {
                    String material = fallbackSection.getString("material", "ARROW");
                    String displayName = fallbackSection.getString("display-name", "Navigation");
                    List<String> lore = fallbackSection.getStringList("lore");
                    ItemStack item = createMenuItem(material, displayName, lore, false);
                    ItemMeta meta = item.getItemMeta();
                    if (meta != null) {
                        org.bukkit.persistence.PersistentDataContainer container = meta.getPersistentDataContainer();
                        org.bukkit.NamespacedKey key = new org.bukkit.NamespacedKey(plugin, "navigation");
                        container.set(key, org.bukkit.persistence.PersistentDataType.STRING, type);
                        item.setItemMeta(meta);
                    }
                    return item;
                }
            }
            // Final fallback if nothing found
            ItemStack item = createMenuItem("ARROW", "Navigation", new ArrayList<>(), false);
            ItemMeta meta = item.getItemMeta();
            if (meta != null) {
                org.bukkit.persistence.PersistentDataContainer container = meta.getPersistentDataContainer();
                org.bukkit.NamespacedKey key = new org.bukkit.NamespacedKey(plugin, "navigation");
                container.set(key, org.bukkit.persistence.PersistentDataType.STRING, type);
                item.setItemMeta(meta);
            }
            return item;
        }
        
        ConfigurationSection itemSection = menuKeysSection.getConfigurationSection(type);
        // Same fallback again, used when menu-keys exists but has no entry for this key's type.
        if (itemSection == null) {
            // Fallback: Use the gutting config fallback-navigation section
            FileConfiguration config = plugin.getConfigManager().getGuttingConfig();
            if (config != null) {
                ConfigurationSection fallbackSection = config.getConfigurationSection("MrUltimateFishing.Gutting.fallback-navigation");
                if (fallbackSection != null) {
                    String material = fallbackSection.getString("material", "ARROW");
                    String displayName = fallbackSection.getString("display-name", "Navigation");
                    List<String> lore = fallbackSection.getStringList("lore");
                    ItemStack item = createMenuItem(material, displayName, lore, false);
                    ItemMeta meta = item.getItemMeta();
                    if (meta != null) {
                        org.bukkit.persistence.PersistentDataContainer container = meta.getPersistentDataContainer();
                        org.bukkit.NamespacedKey key = new org.bukkit.NamespacedKey(plugin, "navigation");
                        container.set(key, org.bukkit.persistence.PersistentDataType.STRING, type);
                        item.setItemMeta(meta);
                    }
                    return item;
                }
            }
            // Final fallback if nothing found
            ItemStack item = createMenuItem("ARROW", "Navigation", new ArrayList<>(), false);
            ItemMeta meta = item.getItemMeta();
            if (meta != null) {
                org.bukkit.persistence.PersistentDataContainer container = meta.getPersistentDataContainer();
                org.bukkit.NamespacedKey key = new org.bukkit.NamespacedKey(plugin, "navigation");
                container.set(key, org.bukkit.persistence.PersistentDataType.STRING, type);
                item.setItemMeta(meta);
            }
            return item;
        }
        
        // Only this path upper-cases the configured material name before building the item. An
        // entry with no display name gets an empty name.
        String material = itemSection.getString("material", "ARROW").toUpperCase();
        String displayName = itemSection.getString("display-name", "");
        // The lore is copied into a new list, so the item works on its own list rather than the
        // one read from the config.
        List<String> lore = new ArrayList<>(itemSection.getStringList("lore"));
        
        ItemStack item = createMenuItem(material, displayName, lore, false);
        
        // Store navigation identifier for click handler
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            org.bukkit.persistence.PersistentDataContainer container = meta.getPersistentDataContainer();
            org.bukkit.NamespacedKey key = new org.bukkit.NamespacedKey(plugin, "navigation");
            container.set(key, org.bukkit.persistence.PersistentDataType.STRING, type);
            item.setItemMeta(meta);
        }
        
        return item;
    }
}
