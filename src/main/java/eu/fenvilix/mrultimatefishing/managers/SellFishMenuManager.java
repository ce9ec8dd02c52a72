package eu.fenvilix.mrultimatefishing.managers;

import eu.fenvilix.mrlibcore.utils.MrLibColors;
import eu.fenvilix.mrultimatefishing.FishItem;
import eu.fenvilix.mrultimatefishing.MrUltimateFishing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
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
 * Tracks sell menus by Inventory instance rather than by title, so a renamed or recolored title
 * never changes which handlers apply. An entry is added when the menu opens and removed only in
 * handleInventoryClose; an inventory that is never closed stays in the set.
 */
public class SellFishMenuManager extends BaseMenuManager {

    // Track active sell fish inventories by their instance
    private final Set<Inventory> activeSellFishInventories = new HashSet<>();

    public SellFishMenuManager(MrUltimateFishing plugin) {
        super(plugin);
    }

    // Register a sell fish inventory instance
    public void registerSellFishInventory(org.bukkit.inventory.Inventory inventory) {
        activeSellFishInventories.add(inventory);
    }

    // Unregister a sell fish inventory instance
    public void unregisterSellFishInventory(org.bukkit.inventory.Inventory inventory) {
        activeSellFishInventories.remove(inventory);
    }

    // Check if an inventory is a registered sell fish inventory
    public boolean isSellFishMenu(org.bukkit.inventory.Inventory inventory) {
        return activeSellFishInventories.contains(inventory);
    }

    public void openSellFishMenu(Player player) {
        FileConfiguration config = plugin.getConfigManager().getSellFishConfig();
        if (config == null) return;

        ConfigurationSection menuSection = config.getConfigurationSection("MrUltimateFishing.SellFish");
        if (menuSection == null) return;

        // The registered suffix is appended before colorizing, so any color codes in the suffix
        // are translated as well.
        String baseTitle = menuSection.getString("title", "Sell Fish");
        // Get the registered suffix for SellFish
        String colorSuffix = menuTitleSuffixes.getOrDefault("SellFish", "");
        String title = MrLibColors.colorize(baseTitle + colorSuffix);
        int size = menuSection.getInt("size", 54);

        // Create inventory using base manager method
        Inventory inventory = createInventory(title, "SellFish", size);
        // Register this inventory instance
        registerSellFishInventory(inventory);

        // Add decorations
        ConfigurationSection decorationsSection = menuSection.getConfigurationSection("decorations");
        if (decorationsSection != null) {
            addDecorations(inventory, decorationsSection);
        }

        // Add items
        ConfigurationSection itemsSection = menuSection.getConfigurationSection("items");
        if (itemsSection != null) {
            addItems(inventory, menuSection);
        }

        // Add navigation keys
        addNavigationKeys(inventory, menuSection, player, 0);

        player.openInventory(inventory);
    }

    private void addNavigationKeys(Inventory inventory, ConfigurationSection menuSection, Player player, int page) {
        ConfigurationSection keysSection = menuSection.getConfigurationSection("keys");
        if (keysSection == null) return;

        // Create navigation items
        for (String key : keysSection.getKeys(false)) {
            ConfigurationSection keySection = keysSection.getConfigurationSection(key);
            if (keySection == null) continue;

            ItemStack keyItem = createNavigationKeyItem(keySection, key, player, page);
            String slotsStr = keySection.getString("slots", "");
            List<Integer> slots = parseSlots(slotsStr);

            // Place navigation keys in their slots
            for (int slot : slots) {
                if (slot >= 0 && slot < inventory.getSize()) {
                    // Only place if slot is empty or does not contain a fish
                    ItemStack existingItem = inventory.getItem(slot);
                    // A navigation key never overwrites a fish already in its slot. Anything that
                    // is not a fish, including decorations, is replaced.
                    if (existingItem == null || existingItem.getType() == Material.AIR || !isFish(existingItem)) {
                        inventory.setItem(slot, keyItem);
                    }
                    // If slot contains a fish, we skip placing the navigation item here
                }
            }
        }
    }

    /**
     * Uses the entry under menu-keys matching the key's type from the messages config. If the
     * messages config, menu-keys or that entry is missing, it falls back to the sell config's
     * fallback-navigation section, and then to a plain ARROW. Only the primary path gets the
     * "navigation" tag, so fallback keys are not recognized when clicked.
     */
    private ItemStack createNavigationKeyItem(ConfigurationSection keySection, String keyType, Player player, int page) {
        String type = keySection.getString("type", keyType);

        // Get item details from the messages config
        FileConfiguration messagesConfig = plugin.getMessageManager().getMessagesConfig();
        if (messagesConfig == null) {
            FileConfiguration config = plugin.getConfigManager().getSellFishConfig();
            if (config != null) {
                // Get fallback navigation from config
                ConfigurationSection fallbackSection = config.getConfigurationSection("MrUltimateFishing.SellFish.fallback-navigation");
                if (fallbackSection != null) {
                    String fallbackMaterial = fallbackSection.getString("material", "ARROW");
                    String fallbackName = fallbackSection.getString("display-name", "Navigation");
                    List<String> fallbackLore = fallbackSection.getStringList("lore");
                    return createMenuItem(fallbackMaterial, fallbackName, fallbackLore, false);
                }
            }
            // Ultimate fallback if config is also missing
            return createMenuItem("ARROW", "Navigation", new ArrayList<>(), false);
        }

        ConfigurationSection menuKeysSection = messagesConfig.getConfigurationSection("MrUltimateFishing.menu-keys");
        if (menuKeysSection == null) {
            FileConfiguration config = plugin.getConfigManager().getSellFishConfig();
            if (config != null) {
                // Get fallback navigation from config
                ConfigurationSection fallbackSection = config.getConfigurationSection("MrUltimateFishing.SellFish.fallback-navigation");
                if (fallbackSection != null) {
                    String fallbackMaterial = fallbackSection.getString("material", "ARROW");
                    String fallbackName = fallbackSection.getString("display-name", "Navigation");
                    List<String> fallbackLore = fallbackSection.getStringList("lore");
                    return createMenuItem(fallbackMaterial, fallbackName, fallbackLore, false);
                }
            }
            // Ultimate fallback if config is also missing
            return createMenuItem("ARROW", "Navigation", new ArrayList<>(), false);
        }

        ConfigurationSection itemSection = menuKeysSection.getConfigurationSection(type);
        if (itemSection == null) {
            FileConfiguration config = plugin.getConfigManager().getSellFishConfig();
            if (config != null) {
                // Get fallback navigation from config
                ConfigurationSection fallbackSection = config.getConfigurationSection("MrUltimateFishing.SellFish.fallback-navigation");
                if (fallbackSection != null) {
                    String fallbackMaterial = fallbackSection.getString("material", "ARROW");
                    String fallbackName = fallbackSection.getString("display-name", "Navigation");
                    List<String> fallbackLore = fallbackSection.getStringList("lore");
                    return createMenuItem(fallbackMaterial, fallbackName, fallbackLore, false);
                }
            }
            // Ultimate fallback if config is also missing
            return createMenuItem("ARROW", "Navigation", new ArrayList<>(), false);
        }

        String material = itemSection.getString("material", "ARROW").toUpperCase();
        String displayName = itemSection.getString("display-name", "");
        List<String> lore = new ArrayList<>(itemSection.getStringList("lore"));

        // Create the item
        ItemStack finalItem = createMenuItem(material, displayName, lore, false);

        // Mark this item as a navigation item in the sell menu
        ItemMeta meta = finalItem.getItemMeta();
        if (meta != null) {
            PersistentDataContainer dataContainer = meta.getPersistentDataContainer();
            NamespacedKey navigationKey = new NamespacedKey(plugin, "navigation");
            // The tag stores the key type so click handling can route the click. sellAllFish also
            // uses it to delete keys instead of returning them to the player.
            dataContainer.set(navigationKey, PersistentDataType.STRING, type);
            finalItem.setItemMeta(meta);
        }

        return finalItem;
    }

    /**
     * Custom fish are checked before vanilla ones. The id and rarity lookups have no effect on the
     * result, because any custom fish returns true.
     */
    private boolean isFish(ItemStack item) {
        // Check for custom fish items first
        if (FishItem.isCustomFish(item)) {
            FishItem.getFishId(item);
            FishItem.getFishRarity(item);
            return true;
        }

        // Check for vanilla fish items
        if (isVanillaFish(item)) {
            return true;
        }

        return false;
    }

    private boolean isVanillaFish(ItemStack item) {
        if (item == null) return false;

        Material type = item.getType();
        return type == Material.COD ||
                type == Material.SALMON ||
                type == Material.TROPICAL_FISH ||
                type == Material.PUFFERFISH;
    }

    // Look up the sell price of a single fish item
    public double getFishValue(ItemStack item) {
        // Early return if not a fish
        if (!isFish(item)) return 0.0;

        // First priority: NBT data
        Double nbtPrice = FishItem.getFishPrice(item);
        if (nbtPrice != null) {
            return nbtPrice;
        }

        // Second priority: Handle vanilla fish (custom fish on a fish material are priced below)
        if (isVanillaFish(item) && !FishItem.isCustomFish(item)) {
            return getVanillaFishValue(item);
        }

        // Third priority: Handle custom fish
        if (FishItem.isCustomFish(item)) {
            String fishId = FishItem.getFishId(item);

            if (fishId != null) {
                // Check for override first
                boolean hasOverrideRarity = plugin.getConfigManager().getFishOverrideRarity(fishId);
                // When an override is configured for this fish id, the per-fish sell price is used
                // instead of the rarity price.
                if (hasOverrideRarity) {
                    return plugin.getConfigManager().getFishSellPrice(fishId);
                }

                // Fall back to rarity-based price
                String rarityId = FishItem.getFishRarity(item);
                if (rarityId != null) {
                    return plugin.getConfigManager().getRaritySellPrice(rarityId);
                }
            }
        }
        return 0.0;
    }

    /**
     * Every vanilla fish type shares one configured price. The default branch only matters if this
     * is called with a type that isn't a fish.
     */
    private double getVanillaFishValue(ItemStack item) {
        Material type = item.getType();
        double vanillaPrice = plugin.getConfigManager().getVanillaFishSellPrice();

        switch (type) {
            case COD:
            case SALMON:
            case TROPICAL_FISH:
            case PUFFERFISH:
                return vanillaPrice;
            default:
                return 0.0;
        }
    }

    // Check if a slot is reserved (decorations, navigation keys, items)
    private boolean isReservedSlot(int slot) {
        FileConfiguration config = plugin.getConfigManager().getSellFishConfig();
        if (config == null) return false;

        ConfigurationSection menuSection = config.getConfigurationSection("MrUltimateFishing.SellFish");
        if (menuSection == null) return false;

        // Check if slot is part of decorations
        ConfigurationSection decorationsSection = menuSection.getConfigurationSection("decorations");
        if (decorationsSection != null) {
            for (String decorationKey : decorationsSection.getKeys(false)) {
                ConfigurationSection decorationSection = decorationsSection.getConfigurationSection(decorationKey);
                if (decorationSection != null) {
                    String slotsStr = decorationSection.getString("slots");
                    if (slotsStr != null) {
                        List<Integer> decorationSlots = parseSlots(slotsStr);
                        if (decorationSlots.contains(slot)) {
                            return true;
                        }
                    }
                }
            }
        }

        // Check if slot is part of navigation keys
        ConfigurationSection keysSection = menuSection.getConfigurationSection("keys");
        if (keysSection != null) {
            for (String keyKey : keysSection.getKeys(false)) {
                ConfigurationSection keySection = keysSection.getConfigurationSection(keyKey);
                if (keySection != null) {
                    String slotsStr = keySection.getString("slots");
                    if (slotsStr != null) {
                        List<Integer> keySlots = parseSlots(slotsStr);
                        if (keySlots.contains(slot)) {
                            return true;
                        }
                    }
                }
            }
        }

        // Check if slot is part of special items (like sell button)
        ConfigurationSection itemsSection = menuSection.getConfigurationSection("items");
        if (itemsSection != null) {
            for (String itemKey : itemsSection.getKeys(false)) {
                ConfigurationSection itemSection = itemsSection.getConfigurationSection(itemKey);
                if (itemSection != null) {
                    String slotsStr = itemSection.getString("slots");
                    if (slotsStr != null) {
                        List<Integer> itemSlots = parseSlots(slotsStr);
                        if (itemSlots.contains(slot)) {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * This has the same rules as isReservedSlot but leaves navigation keys out. Selling and
     * counting therefore still visit key slots, where a fish can sit because keys are never placed
     * over fish.
     */
    public boolean isDecorationSlot(int slot) {
        FileConfiguration config = plugin.getConfigManager().getSellFishConfig();
        if (config == null) return false;

        ConfigurationSection menuSection = config.getConfigurationSection("MrUltimateFishing.SellFish");
        if (menuSection == null) return false;

        // Check if slot is part of decorations
        ConfigurationSection decorationsSection = menuSection.getConfigurationSection("decorations");
        if (decorationsSection != null) {
            for (String decorationKey : decorationsSection.getKeys(false)) {
                ConfigurationSection decorationSection = decorationsSection.getConfigurationSection(decorationKey);
                if (decorationSection != null) {
                    String slotsStr = decorationSection.getString("slots");
                    if (slotsStr != null) {
                        List<Integer> decorationSlots = parseSlots(slotsStr);
                        if (decorationSlots.contains(slot)) {
                            return true;
                        }
                    }
                }
            }
        }

        // Check if slot is part of special items (like sell button)
        ConfigurationSection itemsSection = menuSection.getConfigurationSection("items");
        if (itemsSection != null) {
            for (String itemKey : itemsSection.getKeys(false)) {
                ConfigurationSection itemSection = itemsSection.getConfigurationSection(itemKey);
                if (itemSection != null) {
                    String slotsStr = itemSection.getString("slots");
                    if (slotsStr != null) {
                        List<Integer> itemSlots = parseSlots(slotsStr);
                        if (itemSlots.contains(slot)) {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Empties every non-decoration slot of the sell inventory. Fish are priced and removed,
     * navigation items and key slots are cleared, and any other item is cloned and handed back to
     * the player.
     * Money and stats are only updated when the total base value is above zero.
     */
    public void sellAllFish(Player player, Inventory sellInventory) {
        double totalValue = 0;
        int fishCount = 0;
        List<ItemStack> nonFishItems = new ArrayList<>();

        for (int i = 0; i < sellInventory.getSize(); i++) {
            ItemStack item = sellInventory.getItem(i);
            if (item == null || item.getType() == Material.AIR) continue;

            // Check if this is a decoration slot
            boolean isDecoration = isDecorationSlot(i);
            if (isDecoration) continue;

            // Check if item is a fish
            boolean isFishItem = isFish(item);

            if (isFishItem) {
                double value = getFishValue(item);
                // The value is per item and is multiplied by the stack size. For example, 12 fish
                // at 2.5 each add 30.0 to the total.
                double slotValue = value * item.getAmount();
                totalValue += slotValue;
                fishCount += item.getAmount();
                // The slot is cleared after its value has been added. If this order were reversed,
                // the stack would already be gone when it is priced.
                sellInventory.setItem(i, null);
            } else {
                // Check if this is a navigation item; a key slot holds only keys, fallback keys too
                boolean isNavigationItem = isReservedSlot(i);
                if (item.hasItemMeta()) {
                    ItemMeta meta = item.getItemMeta();
                    PersistentDataContainer dataContainer = meta.getPersistentDataContainer();
                    NamespacedKey navigationKey = new NamespacedKey(plugin, "navigation");
                    if (dataContainer.has(navigationKey, PersistentDataType.STRING)) {
                        isNavigationItem = true;
                    }
                }

                if (isNavigationItem) {
                    sellInventory.setItem(i, null);
                } else {
                    // A clone is stored because the slot is cleared on the next line. The copy is
                    // then returned to the player's inventory further down.
                    nonFishItems.add(item.clone());
                    sellInventory.setItem(i, null);
                }
            }
        }

        if (totalValue > 0) {
            // Apply sell boost multiplier (from events)
            double sellBoostMultiplier = plugin.getFishingManager().getSellBoostMultiplier();

            // Apply booster sell boost multiplier (from player boosters)
            double boosterSellMultiplier = plugin.getBoosterManager().getBoosterMultiplier(player, BoosterManager.BoosterType.SELLBOOST);

            // Apply both multipliers
            double finalValue = totalValue * sellBoostMultiplier * boosterSellMultiplier;

            // Add money
            plugin.getEconomy().deposit(player, finalValue);

            // Update tournament stats after selling fish
            plugin.getTournamentManager().onPlayerAction(player, TournamentManager.TournamentType.MOSTSELLEDFISHES, "", fishCount);

            // Process community quests
            plugin.getCommunityQuestIntegration().processFishSelling(player, fishCount, finalValue);

            // Send success message
            String message = plugin.getMessageManager().getMessage("fishing.fish-sold")
                    .replace("[amount]", String.valueOf(fishCount))
                    .replace("[money]", String.valueOf((int)finalValue));
            plugin.sendMessage(player, message);

            // If sell boost is active, notify the player (from events)
            if (sellBoostMultiplier > 1.0) {
                String bonusMessage = plugin.getMessageManager().getMessage("Prefix") +
                        "&aYou received a &6" + String.format("%.1f", sellBoostMultiplier) + "x&a sell bonus from the active event!";
                plugin.sendMessage(player, MrLibColors.colorize(bonusMessage));
            }

            // If player has an active sell boost booster, notify them
            if (boosterSellMultiplier > 1.0) {
                String boosterMessage = plugin.getMessageManager().getMessage("Prefix") +
                        "&aYou received a &6" + String.format("%.1f", boosterSellMultiplier) + "x&a sell bonus from your booster!";
                plugin.sendMessage(player, MrLibColors.colorize(boosterMessage));
            }
        }

        // Return non-fish items to player inventory
        for (ItemStack nonFishItem : nonFishItems) {
            // addItem returns the stacks that did not fit. Those stacks are dropped at the
            // player's feet so returned items are not lost when the inventory is full.
            HashMap<Integer, ItemStack> leftover = player.getInventory().addItem(nonFishItem);
            if (!leftover.isEmpty()) {
                for (ItemStack drop : leftover.values()) {
                    player.getWorld().dropItemNaturally(player.getLocation(), drop);
                }
            }
        }

        // The count is the number of returned stacks, not the number of individual items.
        if (!nonFishItems.isEmpty()) {
            String message = plugin.getMessageManager().getMessage("Prefix") +
                    "&7Returned " + nonFishItems.size() + " non-fish items to your inventory.";
            plugin.sendMessage(player, MrLibColors.colorize(message));
        }
    }

    // Handle sell button clicks
    public void handleSellButtonClick(Player player, Inventory inventory) {
        sellAllFish(player, inventory);
    }

    // Method to check if an item can be placed in a given slot
    public boolean canPlaceItem(ItemStack item, int slot) {
        // Check if it's a reserved slot
        if (isReservedSlot(slot)) {
            return false;
        }

        // Allow only fish items to be placed in non-reserved slots
        return isFish(item);
    }

    /**
     * The total includes the event boost. The booster multiplier is applied only when a player is
     * given; with null it counts as 1.0.
     */
    public double getTotalValue(Inventory sellInventory, Player player) {
        double totalValue = 0;

        for (int i = 0; i < sellInventory.getSize(); i++) {
            ItemStack item = sellInventory.getItem(i);
            if (item != null && item.getType() != Material.AIR) {
                boolean isDecoration = isDecorationSlot(i);
                boolean isFishItem = isFish(item);

                if (!isDecoration && isFishItem) {
                    double value = getFishValue(item);
                    double slotValue = value * item.getAmount();
                    totalValue += slotValue;
                }
            }
        }

        // Apply sell boost multiplier if active
        double sellBoostMultiplier = 1.0;
        double boosterSellMultiplier = 1.0;

        sellBoostMultiplier = plugin.getFishingManager().getSellBoostMultiplier();

        // If player is provided, also apply booster multiplier
        if (player != null) {
            boosterSellMultiplier = plugin.getBoosterManager().getBoosterMultiplier(player, BoosterManager.BoosterType.SELLBOOST);
        }

        return totalValue * sellBoostMultiplier * boosterSellMultiplier;
    }

    // Total value without a player booster multiplier
    public double getTotalValue(Inventory sellInventory) {
        return getTotalValue(sellInventory, null);
    }

    public int getFishCount(Inventory sellInventory) {
        int count = 0;
        for (int i = 0; i < sellInventory.getSize(); i++) {
            ItemStack item = sellInventory.getItem(i);
            if (item != null && item.getType() != Material.AIR) {
                boolean isDecoration = isDecorationSlot(i);
                boolean isFishItem = isFish(item);

                if (!isDecoration && isFishItem) {
                    count += item.getAmount();
                }
            }
        }
        return count;
    }

    public void openRarityCategoryMenu(Player player, String rarity, int page) {
        plugin.getMenuManager().openRarityMenu(player, rarity, page);
    }

    public void cleanupPlayerData(Player player) {
        // No cleanup needed for SellFishMenuManager
    }

    /**
     * This title-based check always returns false. Menu membership is decided by the Inventory
     * overload, which looks the instance up in activeSellFishInventories.
     */
    private boolean isSellFishMenu(String inventoryTitle) {
        // Sell fish menus are tracked by inventory instance, not by title
        return false;
    }

    /**
     * Returns true when this menu handled the event, which is usually after cancelling it. Returns
     * false for other inventories and for moves it allows. Only fish may enter the free slots;
     * reserved slots can never be taken from or placed into.
     */
    public boolean handleInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) return false;

        // Only handle sell fish menus
        if (!isSellFishMenu(event.getInventory())) return false;

        Player player = (Player) event.getWhoClicked();
        ItemStack clickedItem = event.getCurrentItem();
        ItemStack cursorItem = event.getCursor();
        int slot = event.getSlot();
        Inventory clickedInventory = event.getClickedInventory();

        // Handle clicks in the top inventory (the actual menu)
        if (clickedInventory != null && clickedInventory.equals(event.getView().getTopInventory())) {

            // Check if clicked slot has a navigation item first
            if (clickedItem != null && clickedItem.getType() != Material.AIR) {
                // If this is a reserved slot with a navigation item, handle navigation
                if (isReservedSlot(slot)) {
                    // Check if it's a navigation item
                    if (clickedItem.hasItemMeta()) {
                        ItemMeta meta = clickedItem.getItemMeta();

                        // Check for navigation action
                        PersistentDataContainer dataContainer = meta.getPersistentDataContainer();
                        NamespacedKey navigationKey = new NamespacedKey(plugin, "navigation");
                        if (dataContainer.has(navigationKey, PersistentDataType.STRING)) {
                            // The stored value is the key's "type" from the sell config, falling
                            // back to its section name. Types that are not listed here fall
                            // through to the lore check below and then to a cancel.
                            String navigationType = dataContainer.get(navigationKey, PersistentDataType.STRING);

                            switch (navigationType) {
                                case "back":
                                    plugin.getMenuManager().openHeadMenu(player);
                                    event.setCancelled(true);
                                    return true;

                                case "previous-page":
                                // Both page keys are cancelled and do nothing else, because this
                                // menu always opens at page 0.
                                case "prev":
                                    event.setCancelled(true);
                                    return true;

                                case "next-page":
                                case "next":
                                    event.setCancelled(true);
                                    return true;
                            }
                        }

                        // Check if it's a sell button by lore
                        if (meta.hasLore()) {
                            List<String> lore = meta.getLore();
                            for (String line : lore) {
                                String cleanLine = org.bukkit.ChatColor.stripColor(line).toLowerCase();
                                if (cleanLine.contains("sell") && (cleanLine.contains("all") || cleanLine.contains("everything"))) {
                                    handleSellButtonClick(player, event.getInventory());
                                    event.setCancelled(true);
                                    return true;
                                }
                            }
                        }
                    }

                    // If we clicked a reserved slot but it's not a recognized navigation item,
                    // just cancel the event to prevent taking items
                    event.setCancelled(true);
                    return true;
                }

                // Check if there's a special item with sell functionality in a custom slot
                if (clickedItem.hasItemMeta() && !isReservedSlot(slot)) {
                    ItemMeta meta = clickedItem.getItemMeta();
                    if (meta.hasLore()) {
                        List<String> lore = meta.getLore();
                        for (String line : lore) {
                            String cleanLine = org.bukkit.ChatColor.stripColor(line).toLowerCase();
                            if (cleanLine.contains("sell") && (cleanLine.contains("all") || cleanLine.contains("everything"))) {
                                handleSellButtonClick(player, event.getInventory());
                                event.setCancelled(true);
                                return true;
                            }
                        }
                    }
                }
            }

            // If not clicking a navigation item, check if we're placing an item
            if (cursorItem != null && cursorItem.getType() != Material.AIR) {
                // Check if the slot is reserved or the item is not a fish
                if (isReservedSlot(slot)) {
                    event.setCancelled(true);
                    return true;
                } else if (!isFish(cursorItem)) {
                    event.setCancelled(true);
                    plugin.getMessageManager().sendMessage(player, "sell.only-fish");
                    return true;
                }
            }
        }

        // Handle shift-clicks from player inventory
        if (event.getClick().isShiftClick() && clickedInventory != null
                && clickedInventory.equals(player.getInventory()) && clickedItem != null
                && clickedItem.getType() != Material.AIR) {
            if (!isFish(clickedItem)) {
                event.setCancelled(true);
                return true;
            }
        }

        return false;
    }

    /**
     * Closing the menu sells whatever fish are still in it, so fish left inside are paid out
     * instead of being lost. The inventory is unregistered after selling, and that happens even
     * when there were no fish to sell.
     */
    public void handleInventoryClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player)) return;
        Player player = (Player) event.getPlayer();

        // Check if this is actually a sell fish inventory instance
        if (isSellFishMenu(event.getInventory())) {
            Inventory closedInventory = event.getInventory();
            // The fish count decides whether to sell, so closing an empty menu sends no sale
            // message and makes no deposit. The getTotalValue result is computed but not used.
            int fishCount = getFishCount(closedInventory);
            getTotalValue(closedInventory);

            if (fishCount > 0) {
                sellAllFish(player, closedInventory);
            }
            // Unregister the inventory instance when closed
            unregisterSellFishInventory(closedInventory);
        }

        cleanupPlayerData(player);
    }

    /**
     * A drag is blocked when any target slot in the top inventory is a decoration or item slot, or
     * when the dragged item is not a fish. Drags that stay entirely inside the player inventory
     * are allowed.
     */
    public boolean handleInventoryDrag(InventoryDragEvent event) {
        // Only handle sell fish menus
        if (!isSellFishMenu(event.getInventory())) return false;

        // Only check slots in the top inventory (the actual menu)
        int topSize = event.getView().getTopInventory().getSize();
        boolean touchesTop = false;
        for (int rawSlot : event.getRawSlots()) {
            // Raw slots below the top inventory's size belong to the menu. Raw slots at or above
            // it are in the player inventory.
            if (rawSlot < topSize) {
                touchesTop = true;
                break;
            }
        }

        if (touchesTop) {
            // Check if any of the slots being dragged to are decoration or item slots
            for (int rawSlot : event.getRawSlots()) {
                if (rawSlot < topSize && isDecorationSlot(rawSlot)) {
                    event.setCancelled(true);
                    return true;
                }
            }

            // Check if the item being dragged is a fish item
            if (event.getOldCursor() != null && !isFish(event.getOldCursor())) {
                event.setCancelled(true);
                return true;
            }
        }
        return false;
    }
}
