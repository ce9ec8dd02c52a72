/*
 * Builds the per-player deliveries chest menu from the delivery menu config and runs the delivery
 * lifecycle behind it. Layers of decorations, a back key, one item per delivery slot and the
 * upgrade items are placed into a fresh inventory. Clickable items carry persistent-data tags that
 * handleInventoryClick reads to route each click to navigation, an upgrade purchase, accepting or
 * rejecting an offer, or handing in fish. A delivery moves from an offer in a slot, to an active
 * delivery after a left click, to a shipment once the required fish are submitted; the
 * once-per-second refresh task finishes the shipment when its time is reached. Two UUID-keyed maps
 * shared by the open, close and refresh paths record which players have the menu open and on which
 * page, and disable stops the task and clears both maps.
 */
package eu.fenvilix.mrultimatefishing.managers;

import eu.fenvilix.mrlibcore.utils.MrLibColors;
import eu.fenvilix.mrultimatefishing.FishItem;
import eu.fenvilix.mrultimatefishing.MrUltimateFishing;
import eu.fenvilix.mrultimatefishing.PlayerDataManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Uses the plugin field and the parseSlots and createMenuItem helpers without declaring them, so
 * they come from BaseMenuManager; addDecorations overrides a method of that base class.
 */
public class DeliveryMenuManager extends BaseMenuManager {
    
    /**
     * Page each player's menu was last opened with. Redraws after clicks and from the refresh task
     * read it back, falling back to page 0 when absent, and closing the menu removes it through
     * cleanupPlayerData.
     */
    private final Map<UUID, Integer> currentPages = new HashMap<>();
    /**
     * Players whose delivery menu is currently open. Its key set is what the refresh task walks
     * each second; the close handler removes entries, and openDeliveryMenu puts them back after
     * every open.
     */
    private final Map<UUID, Inventory> openDeliveryMenus = new HashMap<>();
    /**
     * Kept so disable can cancel the repeating refresh; it is assigned once, from the constructor.
     */
    private BukkitRunnable deliveryMenuRefreshTask;
    /**
     * Seconds a player gets to fill an accepted delivery before any MoreTimeToDelivery bonus is
     * added. It reuses the FirstLevel value of that upgrade in the menu config and falls back to
     * 450 when the config is missing; both createDeliveryForPlayer overloads add the player's
     * bonus on top.
     */
    private int getBaseDeliveryTime() {
        FileConfiguration deliveryMenuConfig = plugin.getConfigManager().getDeliveryMenuConfig();
        if (deliveryMenuConfig != null) {
            return deliveryMenuConfig.getInt("MrUltimateFishing.Delivery.items.Upgrades.MoreTimeToDelivery.FirstLevel", 450); 
        }
        return 450; 
    }
    
    /**
     * Formats a duration as hours, minutes and seconds, leaving out zero parts. For 3725 it gives
     * "1h 2min 5sec"; for 3600 the builder holds "1h " and the trailing space is trimmed to "1h";
     * for 120 it gives "2min". Zero or negative input returns "0sec" straight away.
     */
    private String formatTimeWithSuffixes(long seconds) {
        if (seconds <= 0) return "0sec";
        
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        long secs = seconds % 60;
        
        StringBuilder time = new StringBuilder();
        if (hours > 0) time.append(hours).append("h ");
        if (minutes > 0) time.append(minutes).append("min ");
        // Seconds are written last and without a trailing space, so the trim below only has work
        // to do when the text ends with an hour or minute part.
        if (secs > 0 || time.length() == 0) time.append(secs).append("sec");
        
        int length = time.length();
        if (length > 0 && time.charAt(length - 1) == ' ') {
            time.setLength(length - 1);
        }
        
        return time.toString();
    }
    
    /**
     * Formats as minutes and seconds with two-digit padding and no hour part, so minutes keep
     * growing past 59: 3725 seconds gives "62:05" and 90 gives "01:30". Zero or negative input
     * gives "00:00", which is how expired timers show.
     */
    private String formatTimeMMSS(long seconds) {
        if (seconds <= 0) return "00:00";
        
        long mins = seconds / 60;
        long secs = seconds % 60;
        
        return String.format("%02d:%02d", mins, secs);
    }
    
    
    /**
     * Creating the manager starts the repeating refresh at once, so one instance per plugin enable
     * is expected, paired with a call to disable.
     */
    public DeliveryMenuManager(MrUltimateFishing plugin) {
        super(plugin);
        
        // The task begins firing one second after construction and keeps running whether or not
        // anyone has the menu open.
        startDeliveryMenuRefreshTask();
    }
    
    // Refreshes every open delivery menu once per second so timers stay current
    private void startDeliveryMenuRefreshTask() {
        deliveryMenuRefreshTask = new BukkitRunnable() {
            @Override
            public void run() {
                refreshOpenDeliveryMenus();
            }
        };
        // runTaskTimer schedules on the server's main thread, first after 20 ticks and then every
        // 20 ticks, about one second at the normal tick rate; inventory and player-data calls in
        // the loop therefore run synchronously with game events.
        deliveryMenuRefreshTask.runTaskTimer(plugin, 20L, 20L);
    }
    
    /**
     * Walks every tracked player once per tick of the timer. A player who is gone is dropped from
     * both maps; a due shipment is completed; otherwise the menu is redrawn so countdowns and
     * progress stay current. Players who have neither an active nor a completed delivery are not
     * redrawn here.
     */
    private void refreshOpenDeliveryMenus() {
        // The keys are copied first because the loop body reopens inventories, and each reopen
        // fires the close handler and then re-inserts the player into openDeliveryMenus; iterating
        // the live key set while that happens would throw ConcurrentModificationException.
        Set<UUID> playerIds = new HashSet<>(openDeliveryMenus.keySet());
        
        for (UUID playerId : playerIds) {
            Player player = Bukkit.getPlayer(playerId);
            // Bukkit.getPlayer returns null for a player who has logged out, so offline or unknown
            // IDs fall through to the cleanup branch.
            if (player != null && player.isOnline()) {
                PlayerDataManager.PlayerData playerData = plugin.getPlayerDataManager().getPlayerData(player);
                
                // A delivery that has been handed in waits for its shipment time. Once the current
                // clock reaches getShipmentCompleteTime the rewards are granted through
                // completeShipment, which also redraws the menu; before that the menu is only
                // redrawn to update the remaining-time lore.
                if (playerData.hasCompletedDelivery()) {
                    if (System.currentTimeMillis() >= playerData.getShipmentCompleteTime()) {
                        completeShipment(player);
                    } else {
                        Integer currentPage = currentPages.get(playerId);
                        // Redraws pass false; the redrawn inventory is tracked once it is open.
                        openDeliveryMenu(player, currentPage != null ? currentPage : 0, false);
                    }
                } else if (playerData.hasActiveDelivery() && !playerData.isDeliveryCompleted()) {
                    Integer currentPage = currentPages.get(playerId);
                    openDeliveryMenu(player, currentPage != null ? currentPage : 0, false);
                }
            } else {
                // Removing both entries here stops the task from looking the player up again on
                // the next tick.
                openDeliveryMenus.remove(playerId);
                currentPages.remove(playerId);
            }
        }
    }
    
    /**
     * Redraws the menu for one player on demand, but only when that player is tracked as having it
     * open; the stored page is kept, or page 0 is used when none is stored.
     */
    public void refreshDeliveryMenuForPlayer(Player player) {
        if (openDeliveryMenus.containsKey(player.getUniqueId())) {
            Integer currentPage = currentPages.get(player.getUniqueId());
            openDeliveryMenu(player, currentPage != null ? currentPage : 0, false);
        }
    }
    
    /**
     * Convenience overload that opens at page 0 with tracking requested.
     */
    public void openDeliveryMenu(Player player) {
        openDeliveryMenu(player, 0);
    }
    
    /**
     * Called from click handlers after an action, so the menu is rebuilt from the latest player
     * data each time.
     */
    public void openDeliveryMenu(Player player, int page) {
        openDeliveryMenu(player, page, true);
    }
    
    /**
     * Redraws pass addToTracking false; every call that reaches a valid config tracks the new
     * inventory and stores the page once it is open.
     */
    public void openDeliveryMenu(Player player, int page, boolean addToTracking) {
        // Both missing-config checks send the same menu-not-found message and return before any
        // inventory is created, so the player's tracking and page are left untouched.
        FileConfiguration config = plugin.getConfigManager().getDeliveryMenuConfig();
        if (config == null) {
            plugin.sendMessage(player, plugin.getMessageManager().getMessage("delivery.menu-not-found"));
            return;
        }
        
        ConfigurationSection menuSection = config.getConfigurationSection("MrUltimateFishing.Delivery");
        if (menuSection == null) {
            plugin.sendMessage(player, plugin.getMessageManager().getMessage("delivery.menu-not-found"));
            return;
        }
        
        // The default title here must match the default in isDeliveryMenu exactly, because clicks,
        // drags and closes are recognised only by comparing the colorized view title with this
        // same colorized string.
        String baseTitle = menuSection.getString("title", "{#ffde59>}&lFISHING{#ffbd59<} &8| &fDeliveries");
        String title = MrLibColors.colorize(baseTitle);
        // Chest inventories from createInventory need a size that is a multiple of 9 between 9 and
        // 54; any other configured value makes Bukkit throw IllegalArgumentException before
        // anything is shown.
        int size = menuSection.getInt("size", 54);
        
        // The inventory has no holder, which is why the rest of the class identifies the menu by
        // its title.
        Inventory inventory = Bukkit.createInventory(null, size, title);
        
        // Layers are filled in a fixed order: decorations, navigation keys, delivery slots, then
        // upgrades. A slot named by more than one layer ends up with the item of the later layer,
        // so configured delivery or upgrade slots can safely overlap background panes.
        ConfigurationSection decorationsSection = menuSection.getConfigurationSection("decorations");
        if (decorationsSection != null) {
            addDecorations(inventory, decorationsSection);
        }
        
        ConfigurationSection keysSection = menuSection.getConfigurationSection("keys");
        if (keysSection != null) {
            addNavigationKeys(inventory, keysSection, player);
        }
        
        ConfigurationSection itemsSection = menuSection.getConfigurationSection("items");
        if (itemsSection != null) {
            // The page argument is passed along so the delivery layer is drawn for the stored
            // page.
            addDeliveryItems(inventory, itemsSection, player, page);
            // The Upgrades child of the items section may be absent, in which case addUpgradeItems
            // receives null and places nothing.
            addUpgradeItems(inventory, itemsSection.getConfigurationSection("Upgrades"), player);
        }
        
        player.openInventory(inventory);
        // Opening closes the previous delivery menu, whose close handler drops the tracking and
        // the page, so both are stored after it.
        openDeliveryMenus.put(player.getUniqueId(), inventory);
        currentPages.put(player.getUniqueId(), page);
    }
    
    // The menu is recognised by comparing the view title with the configured title
    private boolean isDeliveryMenu(String inventoryTitle) {
        if (inventoryTitle == null) return false;
        
        FileConfiguration config = plugin.getConfigManager().getDeliveryMenuConfig();
        if (config == null) return false;
        
        ConfigurationSection menuSection = config.getConfigurationSection("MrUltimateFishing.Delivery");
        if (menuSection == null) return false;
        
        String configuredTitle = menuSection.getString("title", "{#ffde59>}&lFISHING{#ffbd59<} &8| &fDeliveries");
        String coloredConfiguredTitle = MrLibColors.colorize(configuredTitle);
        
        // Plain string equality, so a changed title in the config takes effect for both drawing
        // and recognition as long as the config object is the same one for both calls.
        return inventoryTitle.equals(coloredConfiguredTitle);
    }
    
    
    /**
     * Each child section of decorations becomes one item, with a black glass pane, a single-space
     * name, no lore and no glow as defaults. The same built item is placed into every listed slot,
     * and slots outside the inventory size are skipped without a message.
     */
    @Override
    protected void addDecorations(Inventory inventory, ConfigurationSection decorationsSection) {
        for (String decorationKey : decorationsSection.getKeys(false)) {
            ConfigurationSection decoration = decorationsSection.getConfigurationSection(decorationKey);
            if (decoration == null) continue;
            
            String materialName = decoration.getString("material", "BLACK_STAINED_GLASS_PANE");
            String displayName = decoration.getString("display-name", " ");
            List<String> lore = decoration.getStringList("lore");
            boolean glowing = decoration.getBoolean("glowing", false);
            
            // An empty or missing slots value is parsed from an empty string; whatever parseSlots
            // returns for it, the loop below only places items in slots that fall inside the
            // inventory.
            List<Integer> slots = parseSlots(decoration.getString("slots", ""));
            
            ItemStack item = createMenuItem(materialName, displayName, lore, glowing);
            
            for (int slot : slots) {
                if (slot >= 0 && slot < inventory.getSize()) {
                    inventory.setItem(slot, item);
                }
            }
        }
    }
    
    /**
     * Only key sections whose type is "back", in any letter case, produce an item; any other type
     * leaves item null and the key is skipped. The back item is a barrier whose name and lore come
     * from the messages config, with [prefix] in the name replaced by the Prefix message.
     */
    private void addNavigationKeys(Inventory inventory, ConfigurationSection keysSection, Player player) {
        for (String keyName : keysSection.getKeys(false)) {
            ConfigurationSection keySection = keysSection.getConfigurationSection(keyName);
            if (keySection == null) continue;
            
            String type = keySection.getString("type", "");
            List<Integer> slots = parseSlots(keySection.getString("slots", ""));
            
            ItemStack item = null;
            String displayName = "";
            List<String> lore = new ArrayList<>();
            
            switch (type.toLowerCase()) {
                case "back":
                    item = new ItemStack(Material.BARRIER);
                    displayName = plugin.getMessageManager().getMessage("MrUltimateFishing.menu-keys.back.display-name", "[prefix]", plugin.getMessageManager().getMessage("Prefix"));
                    // The lore is read raw from the messages config and colorized line by line
                    // below, unlike the display name, which comes through getMessage.
                    lore = plugin.getMessageManager().getMessagesConfig().getStringList("MrUltimateFishing.menu-keys.back.lore");
                    break;
                
            }
            
            if (item != null) {
                ItemMeta meta = item.getItemMeta();
                if (meta != null) {
                    meta.setDisplayName(MrLibColors.colorize(displayName));
                    List<String> coloredLore = new ArrayList<>();
                    for (String line : lore) {
                        coloredLore.add(MrLibColors.colorize(line));
                    }
                    meta.setLore(coloredLore);
                    
                    PersistentDataContainer dataContainer = meta.getPersistentDataContainer();
                    NamespacedKey navigationKey = new NamespacedKey(plugin, "navigation");
                    // The type is stored in the "navigation" tag as written in the config;
                    // handleNavigation lowercases it again, so "Back" and "back" behave the same.
                    dataContainer.set(navigationKey, PersistentDataType.STRING, type);
                    item.setItemMeta(meta);
                }
                
                for (int slot : slots) {
                    if (slot >= 0 && slot < inventory.getSize()) {
                        inventory.setItem(slot, item);
                    }
                }
            }
        }
    }
    
    /**
     * The index i into the configured slot list is the delivery slot number used throughout player
     * data. Indexes at or beyond the player's unlocked slot count show the locked item; the active
     * or completed delivery shows at its own index; remaining indexes show either the stored offer
     * or a waiting item. For example, with five configured slots and two unlocked, indexes 0 and 1
     * are real delivery slots and indexes 2 to 4 show the upgrade prompt.
     */
    private void addDeliveryItems(Inventory inventory, ConfigurationSection itemsSection, Player player, int page) {
        ConfigurationSection deliverySection = itemsSection.getConfigurationSection("delivery");
        if (deliverySection == null) return;
        
        List<Integer> slots = parseSlots(deliverySection.getString("slots", ""));
        if (slots.isEmpty()) return;
        
        PlayerDataManager.PlayerData playerData = plugin.getPlayerDataManager().getPlayerData(player);
        final int playerDeliverySlots = plugin.getPlayerDataManager().getCurrentDeliverySlots(playerData);
        
        FileConfiguration deliveryConfig = plugin.getConfigManager().getDeliveryConfig();
        // Without the delivery config every in-range slot becomes a barrier carrying the
        // config-not-found name, and the locked-slot and state rules below are not applied.
        if (deliveryConfig == null) {
            for (int slot : slots) {
                if (slot >= 0 && slot < inventory.getSize()) {
                    ItemStack errorItem = new ItemStack(Material.BARRIER);
                    ItemMeta meta = errorItem.getItemMeta();
                    if (meta != null) {
                        meta.setDisplayName(plugin.getMessageManager().getMessage("delivery.delivery-config-not-found"));
                        errorItem.setItemMeta(meta);
                    }
                    inventory.setItem(slot, errorItem);
                }
            }
            return;
        }
        
        
        boolean hasActiveDelivery = playerData.hasActiveDelivery();
        boolean hasCompletedDelivery = playerData.hasCompletedDelivery();
        int activeDeliverySlot = playerData.getActiveDeliverySlot();
        
        // Only the first empty slot is shown as the one currently being filled
        boolean firstWaitingSlotFound = false;
        
        for (int i = 0; i < slots.size(); i++) {
            int slot = slots.get(i);
            
            // A slot outside the inventory is skipped but still consumes its index, so delivery
            // slot numbers follow positions in the configured list, not inventory positions.
            if (slot < 0 || slot >= inventory.getSize()) continue;
            
            // The locked check runs before any delivery state, so data stored for a slot index
            // beyond the unlocked count is never drawn.
            if (i >= playerDeliverySlots) {
                ItemStack deliveryItem = createUpgradeSlotItem(deliverySection);
                inventory.setItem(slot, deliveryItem);
                continue;
            }
            
            
            // The active or completed item appears only at getActiveDeliverySlot; all other
            // unlocked indexes fall through to the offer or waiting logic. When both flags are
            // set, the active item takes precedence, and after completeShipment resets the slot to
            // -1 no index matches.
            if (hasActiveDelivery || hasCompletedDelivery) {
                if (i == activeDeliverySlot) {
                    if (hasActiveDelivery) {
                        ItemStack deliveryItem = createActiveDeliveryItem(deliverySection, playerData);
                        inventory.setItem(slot, deliveryItem);
                    } else if (hasCompletedDelivery) {
                        ItemStack deliveryItem = createCompletedDeliveryItem(deliverySection, playerData);
                        inventory.setItem(slot, deliveryItem);
                    }
                    continue;
                }
            }
            
            // For example, with three unlocked slots, no delivery running and offers stored at
            // indexes 0 and 2, index 0 and index 2 show offers and index 1 is the first waiting
            // slot.
            if (playerData.hasAvailableDelivery(i)) {
                ItemStack deliveryItem = createAvailableDeliveryItem(deliverySection, playerData, i);
                inventory.setItem(slot, deliveryItem);
            } else {
                if (!firstWaitingSlotFound) {
                    ItemStack deliveryItem = createWaitingItem(deliverySection, player, true, i);
                    inventory.setItem(slot, deliveryItem);
                    firstWaitingSlotFound = true;
                } else {
                    ItemStack deliveryItem = createWaitingItem(deliverySection, player, false, i);
                    inventory.setItem(slot, deliveryItem);
                }
            }
        }
    }
    
    /**
     * Compares the player's total fish caught with the delivery threshold reduced by the player's
     * LessFishesD bonus, never below zero. With a threshold of 80 and a bonus of 5 the player
     * needs 75. A missing delivery config returns false.
     */
    private boolean hasPlayerCaughtEnoughFishes(Player player) {
        PlayerDataManager.PlayerData playerData = plugin.getPlayerDataManager().getPlayerData(player);
        FileConfiguration deliveryConfig = plugin.getConfigManager().getDeliveryConfig();
        if (deliveryConfig == null) return false;
        
        int requiredFishes = deliveryConfig.getInt("MrUltimateFishing.Delivery.Required-Fishes-To-Get-Delivery", 0);
        int lessFishesBonus = playerData.getLessFishesToGetBonus();
        requiredFishes = Math.max(0, requiredFishes - lessFishesBonus);
        
        return playerData.getTotalFishCaught() >= requiredFishes;
    }
    
    /**
     * Builds the item for the delivery currently being filled, from the delivery fields stored in
     * player data. Placeholders cover the delivery name, caught and required counts, the
     * countdown, the shipment duration, the fish-scales reward, fish requirements and reward text,
     * and the finished item carries the tag that lets a left click submit the delivery.
     */
    private ItemStack createActiveDeliveryItem(ConfigurationSection deliverySection, PlayerDataManager.PlayerData playerData) {
        ConfigurationSection activeSection = deliverySection.getConfigurationSection("Active");
        if (activeSection == null) {
            ItemStack errorItem = new ItemStack(Material.BARRIER);
            ItemMeta meta = errorItem.getItemMeta();
            if (meta != null) {
                meta.setDisplayName(plugin.getMessageManager().getMessage("delivery.active-config-not-found"));
                errorItem.setItemMeta(meta);
            }
            return errorItem;
        }
        
        String materialName = activeSection.getString("material", "CHEST_MINECART");
        String displayName = activeSection.getString("display-name", "&aActive Delivery");
        List<String> lore = activeSection.getStringList("lore");
        boolean glowing = activeSection.getBoolean("glowing", false);
        
        FileConfiguration deliveryConfig = plugin.getConfigManager().getDeliveryConfig();
        // A player with no stored type is looked up under COMMON, so the reward preview still
        // comes from a settings section when one exists for that type.
        String deliveryType = playerData.getActiveDeliveryType() != null ? playerData.getActiveDeliveryType() : "COMMON";
        
        ConfigurationSection deliverySettings = null;
        if (deliveryConfig != null) {
            deliverySettings = deliveryConfig.getConfigurationSection("MrUltimateFishing.Delivery.Delivery-Settings." + deliveryType);
        }
        
        int caughtFishes = playerData.getCaughtFishes();
        int requiredFishes = playerData.getRequiredFishes();
        
        // Integer division truncates milliseconds; after the deadline the value goes negative and
        // is clamped to zero before formatting, so the timer shows "00:00" instead of a negative
        // time.
        long timeLeft = (playerData.getDeliveryCompleteTime() - System.currentTimeMillis()) / 1000;
        String timeDisplay = formatTimeWithSuffixes(Math.max(0, timeLeft));
        
        // The active item always shows the first entry of Delivery-Names, or "Unknown" when the
        // list is empty or the config is missing.
        String deliveryName = "Unknown";
        if (deliveryConfig != null) {
            List<String> deliveryNames = deliveryConfig.getStringList("MrUltimateFishing.Delivery.Delivery-Names");
            if (!deliveryNames.isEmpty()) {
                deliveryName = deliveryNames.get(0);
            }
        }
        
        String shipmentTime = "Unknown";
        // The shipment duration shown is reduced by the player's LessShipmentTime bonus, read as a
        // percentage. For 30 minutes and a bonus of 10 the factor is 0.9, giving 27 minutes shown
        // as "27:00"; 25 minutes at 10 percent gives 22.5, truncated by the cast to 22. The floor
        // of one minute keeps large bonuses from showing zero.
        int shipmentTimeMinutes = playerData.getShipmentTimeMinutes();
        if (shipmentTimeMinutes > 0) {
            int lessShipmentTimeBonus = plugin.getPlayerDataManager().getLessShipmentTimeBonus(playerData);
            if (lessShipmentTimeBonus > 0) {
                double reductionFactor = (100.0 - lessShipmentTimeBonus) / 100.0;
                shipmentTimeMinutes = (int) Math.max(1, shipmentTimeMinutes * reductionFactor);
            }
            shipmentTime = formatTimeMMSS(shipmentTimeMinutes * 60);
        }
        
        
        // Each requirement becomes one line from the FishLore template with [FishRequired] and
        // [FishName] filled in, followed by a newline so the later split turns it back into one
        // lore line per fish. Lines follow the map's iteration order.
        StringBuilder fishRequirements = new StringBuilder();
        Map<String, Integer> deliveryFishRequirements = playerData.getDeliveryFishRequirements();
        if (deliveryFishRequirements != null && !deliveryFishRequirements.isEmpty()) {
            String fishLoreTemplate = " {#ffde59}➣ &f[FishRequired]x [FishName]";
            if (deliveryConfig != null) {
                fishLoreTemplate = deliveryConfig.getString("MrUltimateFishing.Delivery.FishLore", fishLoreTemplate);
            }
            
            for (Map.Entry<String, Integer> entry : deliveryFishRequirements.entrySet()) {
                String fishLore = fishLoreTemplate.replace("[FishRequired]", String.valueOf(entry.getValue()))
                                                 .replace("[FishName]", entry.getKey());
                fishRequirements.append(fishLore).append("\n");
            }
        }
        if (fishRequirements.length() == 0) {
            fishRequirements.append(" Unknown Requirements");
        }
        
        String fishScales = String.valueOf(playerData.getDeliveryFishScalesReward());
        
        // The reward preview draws a count between Minimum and Maximum and takes that many
        // non-empty Text entries in config key order. Because a fresh Random is used on every
        // build and the menu is redrawn each second, the number of listed lines can vary between
        // redraws when Maximum exceeds Minimum. Maximum below Minimum gives nextInt a non-positive
        // bound, which throws IllegalArgumentException.
        StringBuilder rewardsBuilder = new StringBuilder();
        if (deliverySettings != null) {
            ConfigurationSection rewardsSection = deliverySettings.getConfigurationSection("Rewards.Command-Rewards.Rewards");
            if (rewardsSection != null) {
                int minRewards = deliverySettings.getInt("Rewards.Command-Rewards.Minimum", 1);
                int maxRewards = deliverySettings.getInt("Rewards.Command-Rewards.Maximum", 1);
                Random previewRandom = new Random();
                int rewardCount = minRewards + previewRandom.nextInt(maxRewards - minRewards + 1);
                
                int addedRewards = 0;
                for (String rewardKey : rewardsSection.getKeys(false)) {
                    if (addedRewards >= rewardCount) break;
                    ConfigurationSection rewardSection = rewardsSection.getConfigurationSection(rewardKey);
                    if (rewardSection != null) {
                        String rewardText = rewardSection.getString("Text", "");
                        if (!rewardText.isEmpty()) {
                            rewardsBuilder.append("").append(rewardText).append("\n");
                            addedRewards++;
                        }
                    }
                }
            }
        }
        // Both builders end with a trailing newline; String.split drops trailing empty strings, so
        // the expansion below adds no blank line at the end.
        if (rewardsBuilder.length() == 0) {
            rewardsBuilder.append(" Unknown Rewards");
        }
        
        // The display name gets only the single-value placeholders; the multi-line ones are
        // handled for lore alone.
        displayName = displayName.replace("[DeliveryName]", deliveryName);
        displayName = displayName.replace("[CatchFishes]", String.valueOf(caughtFishes));
        displayName = displayName.replace("[RequiredFishes]", String.valueOf(requiredFishes));
        
        List<String> finalLore = new ArrayList<>();
        for (String line : lore) {
            line = line.replace("[DeliveryName]", deliveryName);
            line = line.replace("[CatchFishes]", String.valueOf(caughtFishes));
            line = line.replace("[RequiredFishes]", String.valueOf(requiredFishes));
            line = line.replace("[Time]", formatTimeMMSS(Math.max(0, timeLeft)));
            line = line.replace("[Shipment-Time]", shipmentTime);
            line = line.replace("[Fish-Scales]", fishScales);
            
            // Multi-line placeholders expand into one lore line per entry
            if (line.contains("[Fish-Requiments]")) {
                String[] requirementLines = fishRequirements.toString().split("\n");
                for (String requirementLine : requirementLines) {
                    String processedLine = line.replace("[Fish-Requiments]", requirementLine);
                    finalLore.add(processedLine);
                }
            } else if (line.contains("[Rewards]")) {
                String[] rewardLines = rewardsBuilder.toString().split("\n");
                for (String rewardLine : rewardLines) {
                    String processedLine = line.replace("[Rewards]", rewardLine);
                    finalLore.add(processedLine);
                }
            } else {
                // Lines containing neither placeholder pass through these replacements unchanged.
                line = line.replace("[Fish-Requiments]", "");
                line = line.replace("[Rewards]", "");
                finalLore.add(line);
            }
        }
        
        // The delivery_submit tag with the value "active_delivery" is what handleInventoryClick
        // looks for to send a left click to handleDeliverySubmission.
        ItemStack item = createMenuItem(materialName, displayName, finalLore, glowing);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            PersistentDataContainer dataContainer = meta.getPersistentDataContainer();
            NamespacedKey deliverySubmitKey = new NamespacedKey(plugin, "delivery_submit");
            dataContainer.set(deliverySubmitKey, PersistentDataType.STRING, "active_delivery");
            item.setItemMeta(meta);
        }
        
        return item;
    }
    
    /**
     * Builds the item for a delivery that has been handed in and is shipping, from the Shipment
     * section. It carries no tag, so clicking it is only cancelled by handleInventoryClick and
     * triggers nothing else.
     */
    private ItemStack createCompletedDeliveryItem(ConfigurationSection deliverySection, PlayerDataManager.PlayerData playerData) {
        ConfigurationSection completedSection = deliverySection.getConfigurationSection("Shipment");
        if (completedSection == null) {
            ItemStack errorItem = new ItemStack(Material.BARRIER);
            ItemMeta meta = errorItem.getItemMeta();
            if (meta != null) {
                meta.setDisplayName(plugin.getMessageManager().getMessage("delivery.completed-config-not-found"));
                errorItem.setItemMeta(meta);
            }
            return errorItem;
        }
        
        String materialName = completedSection.getString("material", "ENDER_CHEST");
        String displayName = completedSection.getString("display-name", "&aCompleted Delivery");
        List<String> lore = completedSection.getStringList("lore");
        boolean glowing = completedSection.getBoolean("glowing", false);
        
        FileConfiguration deliveryConfig = plugin.getConfigManager().getDeliveryConfig();
        String deliveryType = playerData.getActiveDeliveryType() != null ? playerData.getActiveDeliveryType() : "COMMON";
        
        ConfigurationSection deliverySettings = null;
        if (deliveryConfig != null) {
            deliverySettings = deliveryConfig.getConfigurationSection("MrUltimateFishing.Delivery.Delivery-Settings." + deliveryType);
        }
        
        int requiredFishes = playerData.getRequiredFishes();
        
        String deliveryName = "Unknown";
        if (deliveryConfig != null) {
            List<String> deliveryNames = deliveryConfig.getStringList("MrUltimateFishing.Delivery.Delivery-Names");
            if (!deliveryNames.isEmpty()) {
                // Unlike the active item, this name is picked at random on every build, so with
                // several Delivery-Names the title can change with each once-per-second redraw.
                Random random = new Random();
                deliveryName = deliveryNames.get(random.nextInt(deliveryNames.size()));
            }
        }
        
        String shipmentTime = "Unknown";
        int shipmentTimeMinutes = playerData.getShipmentTimeMinutes();
        if (shipmentTimeMinutes > 0) {
            int lessShipmentTimeBonus = plugin.getPlayerDataManager().getLessShipmentTimeBonus(playerData);
            if (lessShipmentTimeBonus > 0) {
                double reductionFactor = (100.0 - lessShipmentTimeBonus) / 100.0;
                shipmentTimeMinutes = (int) Math.max(1, shipmentTimeMinutes * reductionFactor);
            }
            shipmentTime = formatTimeMMSS(shipmentTimeMinutes * 60);
        }
        
        // In this item [Shipment-Time] shows the time left until getShipmentCompleteTime, clamped
        // at zero, not the configured duration; 125 seconds left shows "02:05".
        long shipmentTimeLeft = playerData.getShipmentCompleteTime() - System.currentTimeMillis();
        long shipmentTimeLeftSeconds = Math.max(0, shipmentTimeLeft / 1000);
        String shipmentTimeRemaining = formatTimeMMSS(shipmentTimeLeftSeconds);
        
        
        StringBuilder fishRequirements = new StringBuilder();
        Map<String, Integer> deliveryFishRequirements = playerData.getDeliveryFishRequirements();
        if (deliveryFishRequirements != null && !deliveryFishRequirements.isEmpty()) {
            String fishLoreTemplate = " {#ffde59}➣ &f[FishRequired]x [FishName]";
            if (deliveryConfig != null) {
                fishLoreTemplate = deliveryConfig.getString("MrUltimateFishing.Delivery.FishLore", fishLoreTemplate);
            }
            
            for (Map.Entry<String, Integer> entry : deliveryFishRequirements.entrySet()) {
                String fishLore = fishLoreTemplate.replace("[FishRequired]", String.valueOf(entry.getValue()))
                                                 .replace("[FishName]", entry.getKey());
                fishRequirements.append(fishLore).append("\n");
            }
        }
        if (fishRequirements.length() == 0) {
            fishRequirements.append(" Unknown Requirements");
        }
        
        String fishScales = String.valueOf(playerData.getDeliveryFishScalesReward());
        
        StringBuilder rewards = new StringBuilder();
        if (deliverySettings != null) {
            ConfigurationSection rewardsSection = deliverySettings.getConfigurationSection("Rewards.Command-Rewards.Rewards");
            if (rewardsSection != null) {
                int minRewards = deliverySettings.getInt("Rewards.Command-Rewards.Minimum", 1);
                int maxRewards = deliverySettings.getInt("Rewards.Command-Rewards.Maximum", 1);
                Random previewRandom = new Random();
                int rewardCount = minRewards + previewRandom.nextInt(maxRewards - minRewards + 1);
                
                int addedRewards = 0;
                for (String rewardKey : rewardsSection.getKeys(false)) {
                    if (addedRewards >= rewardCount) break;
                    ConfigurationSection rewardSection = rewardsSection.getConfigurationSection(rewardKey);
                    if (rewardSection != null) {
                        String rewardText = rewardSection.getString("Text", "");
                        if (!rewardText.isEmpty()) {
                            rewards.append("").append(rewardText).append("\n");
                            addedRewards++;
                        }
                    }
                }
            }
        }
        if (rewards.length() == 0) {
            rewards.append(" Unknown Rewards");
        }
        
        displayName = displayName.replace("[DeliveryName]", deliveryName);
        displayName = displayName.replace("[RequiredFishes]", String.valueOf(requiredFishes));
        
        List<String> finalLore = new ArrayList<>();
        for (String line : lore) {
            line = line.replace("[DeliveryName]", deliveryName);
            line = line.replace("[RequiredFishes]", String.valueOf(requiredFishes));
            line = line.replace("[Shipment-Time]", shipmentTimeRemaining);
            line = line.replace("[Fish-Scales]", fishScales);
            
            
            if (line.contains("[Fish-Requiments]")) {
                String[] requirementLines = fishRequirements.toString().split("\n");
                for (String requirementLine : requirementLines) {
                    String processedLine = line.replace("[Fish-Requiments]", requirementLine);
                    finalLore.add(processedLine);
                }
            } else if (line.contains("[Rewards]")) {
                String[] rewardLines = rewards.toString().split("\n");
                for (String rewardLine : rewardLines) {
                    String processedLine = line.replace("[Rewards]", rewardLine);
                    finalLore.add(processedLine);
                }
            } else {
                line = line.replace("[Fish-Requiments]", "");
                line = line.replace("[Rewards]", "");
                finalLore.add(line);
            }
        }
        
        return createMenuItem(materialName, displayName, finalLore, glowing);
    }
    
    /**
     * Builds the item for an offer waiting in a slot, reading its data from the AvailableDelivery
     * stored at slotIndex. The section name "Avaible" is read exactly as written, so the config
     * key must use that spelling. A missing section or missing offer each yield a barrier with its
     * own error name.
     */
    private ItemStack createAvailableDeliveryItem(ConfigurationSection deliverySection, PlayerDataManager.PlayerData playerData, int slotIndex) {
        ConfigurationSection availableSection = deliverySection.getConfigurationSection("Avaible");
        if (availableSection == null) {
            ItemStack errorItem = new ItemStack(Material.BARRIER);
            ItemMeta meta = errorItem.getItemMeta();
            if (meta != null) {
                meta.setDisplayName(plugin.getMessageManager().getMessage("delivery.available-config-not-found"));
                errorItem.setItemMeta(meta);
            }
            return errorItem;
        }
        
        String materialName = availableSection.getString("material", "MINECART");
        String displayName = availableSection.getString("display-name", "&aNew Delivery Avaible!");
        List<String> lore = availableSection.getStringList("lore");
        boolean glowing = availableSection.getBoolean("glowing", false);
        
        PlayerDataManager.AvailableDelivery availableDelivery = playerData.getAvailableDelivery(slotIndex);
        if (availableDelivery == null) {
            ItemStack errorItem = new ItemStack(Material.BARRIER);
            ItemMeta meta = errorItem.getItemMeta();
            if (meta != null) {
                meta.setDisplayName(plugin.getMessageManager().getMessage("delivery.available-delivery-data-not-found"));
                errorItem.setItemMeta(meta);
            }
            return errorItem;
        }
        
        FileConfiguration deliveryConfig = plugin.getConfigManager().getDeliveryConfig();
        // The offer's own type selects the settings section and fills [DeliveryType], so offers of
        // different types in different slots show their own type.
        String deliveryType = availableDelivery.getDeliveryType();
        
        ConfigurationSection deliverySettings = null;
        if (deliveryConfig != null) {
            deliverySettings = deliveryConfig.getConfigurationSection("MrUltimateFishing.Delivery.Delivery-Settings." + deliveryType);
        }
        
        String deliveryName = "Unknown";
        if (deliveryConfig != null) {
            List<String> deliveryNames = deliveryConfig.getStringList("MrUltimateFishing.Delivery.Delivery-Names");
            if (!deliveryNames.isEmpty()) {
                Random random = new Random();
                deliveryName = deliveryNames.get(random.nextInt(deliveryNames.size()));
            }
        }
        
        // Both strings stay "Unknown" when the offer's shipment duration is not positive, because
        // the fill-window calculation sits inside the same branch.
        String shipmentTime = "Unknown";
        String timeString = "Unknown";
        int shipmentTimeMinutes = availableDelivery.getShipmentTimeMinutes();
        if (shipmentTimeMinutes > 0) {
            int lessShipmentTimeBonus = plugin.getPlayerDataManager().getLessShipmentTimeBonus(playerData);
            if (lessShipmentTimeBonus > 0) {
                double reductionFactor = (100.0 - lessShipmentTimeBonus) / 100.0;
                shipmentTimeMinutes = (int) Math.max(1, shipmentTimeMinutes * reductionFactor);
            }
            shipmentTime = formatTimeMMSS(shipmentTimeMinutes * 60);
            
            
            // [Time] previews the fill window the player would get on accepting: the base time
            // plus the MoreTimeToDelivery bonus. With the 450-second default and a bonus of 160
            // this is 610 seconds, shown as "10:10", which matches what createDeliveryForPlayer
            // will set.
            int baseDeliveryTimeSeconds = 450; 
            FileConfiguration deliveryMenuConfig = plugin.getConfigManager().getDeliveryMenuConfig();
            if (deliveryMenuConfig != null) {
                baseDeliveryTimeSeconds = deliveryMenuConfig.getInt("MrUltimateFishing.Delivery.items.Upgrades.MoreTimeToDelivery.FirstLevel", 450);
            }
            int moreTimeBonus = plugin.getPlayerDataManager().getMoreTimeToDeliveryBonus(playerData);
            int totalDeliveryTimeSeconds = baseDeliveryTimeSeconds + moreTimeBonus;
            timeString = formatTimeMMSS(totalDeliveryTimeSeconds);
        }
        
        
        StringBuilder fishRequirements = new StringBuilder();
        Map<String, Integer> deliveryFishRequirements = availableDelivery.getFishRequirements();
        if (deliveryFishRequirements != null && !deliveryFishRequirements.isEmpty()) {
            String fishLoreTemplate = " {#ffde59}➣ &f[FishRequired]x [FishName]";
            if (deliveryConfig != null) {
                fishLoreTemplate = deliveryConfig.getString("MrUltimateFishing.Delivery.FishLore", fishLoreTemplate);
            }
            
            for (Map.Entry<String, Integer> entry : deliveryFishRequirements.entrySet()) {
                String fishLore = fishLoreTemplate.replace("[FishRequired]", String.valueOf(entry.getValue()))
                                                 .replace("[FishName]", entry.getKey());
                fishRequirements.append(fishLore).append("\n");
            }
        }
        if (fishRequirements.length() == 0) {
            fishRequirements.append(" Unknown Requirements");
        }
        
        String fishScales = String.valueOf(availableDelivery.getFishScalesReward());
        
        // Reward lines come from the offer's stored command-reward list, so unlike the active and
        // completed previews they stay the same between redraws.
        StringBuilder rewardsBuilder = new StringBuilder();
        List<String> commandRewards = availableDelivery.getCommandRewards();
        if (commandRewards != null && !commandRewards.isEmpty()) {
            for (String rewardText : commandRewards) {
                rewardsBuilder.append("").append(rewardText).append("\n");
            }
        }
        if (rewardsBuilder.length() == 0) {
            rewardsBuilder.append(" Unknown Rewards");
        }
        
        displayName = displayName.replace("[DeliveryName]", deliveryName);
        displayName = displayName.replace("[DeliveryType]", deliveryType);
        
        List<String> finalLore = new ArrayList<>();
        for (String line : lore) {
            line = line.replace("[DeliveryName]", deliveryName);
            line = line.replace("[DeliveryType]", deliveryType);
            line = line.replace("[Time]", timeString);
            line = line.replace("[Shipment-Time]", shipmentTime);
            line = line.replace("[Fish-Scales]", fishScales);
            
            
            if (line.contains("[Fish-Requiments]")) {
                String[] requirementLines = fishRequirements.toString().split("\n");
                for (String requirementLine : requirementLines) {
                    String processedLine = line.replace("[Fish-Requiments]", requirementLine);
                    finalLore.add(processedLine);
                }
            } else if (line.contains("[Rewards]")) {
                String[] rewardLines = rewardsBuilder.toString().split("\n");
                for (String rewardLine : rewardLines) {
                    String processedLine = line.replace("[Rewards]", rewardLine);
                    finalLore.add(processedLine);
                }
            } else {
                line = line.replace("[Fish-Requiments]", "");
                line = line.replace("[Rewards]", "");
                finalLore.add(line);
            }
        }
        
        // Tags delivery_type "available_delivery" and the slot index; handleInventoryClick reads
        // the index and passes it to handleDeliveryAcceptance.
        ItemStack item = createMenuItem(materialName, displayName, finalLore, glowing);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            PersistentDataContainer dataContainer = meta.getPersistentDataContainer();
            NamespacedKey deliveryTypeKey = new NamespacedKey(plugin, "delivery_type");
            dataContainer.set(deliveryTypeKey, PersistentDataType.STRING, "available_delivery");
            NamespacedKey deliverySlotKey = new NamespacedKey(plugin, "delivery_slot");
            dataContainer.set(deliverySlotKey, PersistentDataType.INTEGER, slotIndex);
            item.setItemMeta(meta);
        }
        
        return item;
    }
    
    /**
     * Overload that defaults to slot index 0.
     */
    private ItemStack createWaitingItem(ConfigurationSection deliverySection, Player player, boolean isActiveFilling) {
        return createWaitingItem(deliverySection, player, isActiveFilling, 0);
    }
    
    /**
     * Builds the item for an unlocked slot that has no offer, showing how many more fish the slot
     * needs before an offer arrives. It is tagged like an offer, so a click reaches
     * handleDeliveryAcceptance, which answers that the slot has no offer.
     */
    private ItemStack createWaitingItem(ConfigurationSection deliverySection, Player player, boolean isActiveFilling, int slotIndex) {
        ConfigurationSection waitingSection = deliverySection.getConfigurationSection("Waiting");
        if (waitingSection == null) {
            ItemStack errorItem = new ItemStack(Material.BARRIER);
            ItemMeta meta = errorItem.getItemMeta();
            if (meta != null) {
                meta.setDisplayName(plugin.getMessageManager().getMessage("delivery.waiting-config-not-found"));
                errorItem.setItemMeta(meta);
            }
            return errorItem;
        }
        
        String materialName = waitingSection.getString("material", "HOPPER_MINECART");
        String displayName = waitingSection.getString("display-name", "&cDelivery will arrive after fulfillment");
        List<String> lore = waitingSection.getStringList("lore");
        boolean glowing = waitingSection.getBoolean("glowing", false);
        
        PlayerDataManager.PlayerData playerData = plugin.getPlayerDataManager().getPlayerData(player);
        FileConfiguration deliveryConfig = plugin.getConfigManager().getDeliveryConfig();
        
        String deliveryType = "COMMON"; 
        ConfigurationSection deliverySettings = null;
        if (deliveryConfig != null) {
            deliverySettings = deliveryConfig.getConfigurationSection("MrUltimateFishing.Delivery.Delivery-Settings." + deliveryType);
        }
        
        
        // The threshold comes from Required-Fishes-To-Get-Delivery, default 80, reduced by the
        // LessFishesD bonus and floored at zero. With 80, a bonus of 10 and progress of 25 in this
        // slot, [RequiredFishes] shows 70 and [FishNeeded] shows 45; progress above the threshold
        // shows 0.
        int requiredFishesToGetDelivery = 80;
        if (deliveryConfig != null) {
            requiredFishesToGetDelivery = deliveryConfig.getInt("MrUltimateFishing.Delivery.Required-Fishes-To-Get-Delivery", 80);
        }
        int lessFishesBonus = playerData.getLessFishesToGetBonus();
        requiredFishesToGetDelivery = Math.max(0, requiredFishesToGetDelivery - lessFishesBonus);
        
        int currentProgress = playerData.getWaitingDeliveryProgress(slotIndex);
        int fishNeeded = Math.max(0, requiredFishesToGetDelivery - currentProgress);
        
        String deliveryName = "Unknown";
        if (deliveryConfig != null) {
            List<String> deliveryNames = deliveryConfig.getStringList("MrUltimateFishing.Delivery.Delivery-Names");
            if (!deliveryNames.isEmpty()) {
                // Like the active item, the waiting item always uses the first entry of
                // Delivery-Names.
                deliveryName = deliveryNames.get(0);
            }
        }
        
        displayName = displayName.replace("[DeliveryName]", deliveryName);
        displayName = displayName.replace("[RequiredFishes]", String.valueOf(requiredFishesToGetDelivery));
        
        List<String> finalLore = new ArrayList<>();
        for (String line : lore) {
            line = line.replace("[DeliveryName]", deliveryName);
            line = line.replace("[RequiredFishes]", String.valueOf(requiredFishesToGetDelivery));
            line = line.replace("[FishNeeded]", String.valueOf(fishNeeded));
            finalLore.add(line);
        }
        
        ItemStack item = createMenuItem(materialName, displayName, finalLore, glowing);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            PersistentDataContainer dataContainer = meta.getPersistentDataContainer();
            NamespacedKey deliveryTypeKey = new NamespacedKey(plugin, "delivery_type");
            dataContainer.set(deliveryTypeKey, PersistentDataType.STRING, "waiting_delivery");
            NamespacedKey deliverySlotKey = new NamespacedKey(plugin, "delivery_slot");
            dataContainer.set(deliverySlotKey, PersistentDataType.INTEGER, slotIndex);
            item.setItemMeta(meta);
        }
        
        return item;
    }
    
    /**
     * Item for slots beyond the player's unlocked count. Its lore is passed through as configured
     * with no placeholders, and it carries no tag, so clicking it only cancels the event.
     */
    private ItemStack createUpgradeSlotItem(ConfigurationSection deliverySection) {
        ConfigurationSection upgradeSlotSection = deliverySection.getConfigurationSection("UpgradeSlot");
        if (upgradeSlotSection == null) {
            ItemStack errorItem = new ItemStack(Material.BARRIER);
            ItemMeta meta = errorItem.getItemMeta();
            if (meta != null) {
                meta.setDisplayName(plugin.getMessageManager().getMessage("delivery.upgradeslot-config-not-found"));
                errorItem.setItemMeta(meta);
            }
            return errorItem;
        }
        
        String materialName = upgradeSlotSection.getString("material", "IRON_BARS");
        String displayName = upgradeSlotSection.getString("display-name", "&cNot Avaible (Please Upgrade Slots)");
        List<String> lore = upgradeSlotSection.getStringList("lore");
        boolean glowing = upgradeSlotSection.getBoolean("glowing", false);
        
        return createMenuItem(materialName, displayName, lore, glowing);
    }
    
    // Weighted random pick over the configured delivery types
    private String selectRandomDeliveryType(Player player) {
        FileConfiguration deliveryConfig = plugin.getConfigManager().getDeliveryConfig();
        if (deliveryConfig == null) return "COMMON";
        
        ConfigurationSection deliverySettings = deliveryConfig.getConfigurationSection("MrUltimateFishing.Delivery.Delivery-Settings");
        if (deliverySettings == null) return "COMMON";
        
        double totalChance = 0.0;
        Map<String, Double> deliveryChances = new HashMap<>();
        
        for (String deliveryType : deliverySettings.getKeys(false)) {
            ConfigurationSection typeSection = deliverySettings.getConfigurationSection(deliveryType);
            if (typeSection != null) {
                double chance = typeSection.getDouble("Chance-To-This-Delivery", 0.0);
                if (chance > 0) {
                    deliveryChances.put(deliveryType, chance);
                    totalChance += chance;
                }
            }
        }
        
        if (totalChance <= 0) return "COMMON";
        
        double randomValue = new Random().nextDouble() * totalChance;
        double currentChance = 0.0;
        
        for (Map.Entry<String, Double> entry : deliveryChances.entrySet()) {
            currentChance += entry.getValue();
            // The first type whose running sum reaches the drawn value wins, so each type's share
            // equals its chance divided by the total.
            if (randomValue <= currentChance) {
                return entry.getKey();
            }
        }
        
        // Reached only if floating-point rounding leaves the drawn value above the final running
        // sum; it returns some type from the map, which is non-empty here because the total was
        // positive.
        return deliveryChances.keySet().iterator().next();
    }
    
    
    /**
     * Each child of Upgrades that has an Item section with at least one slot becomes a button. Its
     * name and lore fill [Price] from PriceforUpgrade, [CurrentLevel] from player data,
     * [MaxLevels] from MaxUpgradeLevel and [CurrentBonus] from getUpgradeBonus. The child's key
     * name is stored in the delivery_upgrade tag, and handleUpgradeClick uses it to find the same
     * section again.
     */
    private void addUpgradeItems(Inventory inventory, ConfigurationSection upgradesSection, Player player) {
        if (upgradesSection == null) return;
        
        PlayerDataManager.PlayerData playerData = plugin.getPlayerDataManager().getPlayerData(player);
        
        for (String upgradeKey : upgradesSection.getKeys(false)) {
            ConfigurationSection upgradeSection = upgradesSection.getConfigurationSection(upgradeKey);
            if (upgradeSection == null) continue;
            
            ConfigurationSection itemSection = upgradeSection.getConfigurationSection("Item");
            if (itemSection == null) continue;
            
            List<Integer> slots = parseSlots(itemSection.getString("slots", ""));
            if (slots.isEmpty()) continue;
            
            String materialName = itemSection.getString("material", "PAPER");
            String displayName = itemSection.getString("display-name", "&fUpgrade");
            List<String> lore = itemSection.getStringList("lore");
            boolean glowing = itemSection.getBoolean("glowing", false);
            
            // The level comes from a switch on the exact key name, so keys other than the five
            // known ones always show level 0.
            int currentLevel = getCurrentUpgradeLevel(playerData, upgradeKey);
            
            displayName = displayName.replace("[Price]", String.valueOf(upgradeSection.getLong("PriceforUpgrade", 0L)));
            displayName = displayName.replace("[CurrentLevel]", String.valueOf(currentLevel));
            displayName = displayName.replace("[MaxLevels]", String.valueOf(upgradeSection.getInt("MaxUpgradeLevel", 0)));
            displayName = displayName.replace("[CurrentBonus]", getUpgradeBonus(upgradeKey, currentLevel));
            
            List<String> finalLore = new ArrayList<>();
            for (String line : lore) {
                line = line.replace("[Price]", String.valueOf(upgradeSection.getLong("PriceforUpgrade", 0L)));
                line = line.replace("[CurrentLevel]", String.valueOf(currentLevel));
                line = line.replace("[MaxLevels]", String.valueOf(upgradeSection.getInt("MaxUpgradeLevel", 0)));
                line = line.replace("[CurrentBonus]", getUpgradeBonus(upgradeKey, currentLevel));
                finalLore.add(line);
            }
            
            ItemStack item = createMenuItem(materialName, displayName, finalLore, glowing);
            ItemMeta meta = item.getItemMeta();
            if (meta != null) {
                PersistentDataContainer dataContainer = meta.getPersistentDataContainer();
                NamespacedKey upgradeTypeKey = new NamespacedKey(plugin, "delivery_upgrade");
                dataContainer.set(upgradeTypeKey, PersistentDataType.STRING, upgradeKey);
                item.setItemMeta(meta);
            }
            
            for (int slot : slots) {
                if (slot >= 0 && slot < inventory.getSize()) {
                    inventory.setItem(slot, item);
                }
            }
        }
    }
    
    /**
     * Maps the five upgrade key names to their stored levels. The switch is case-sensitive, and
     * any other key yields 0.
     */
    private int getCurrentUpgradeLevel(PlayerDataManager.PlayerData playerData, String upgradeKey) {
        switch (upgradeKey) {
            case "MoreDeliveries": return playerData.getDeliverySlotsLevel();
            case "LessFishesC": return playerData.getLessFishesToCompleteLevel();
            case "LessFishesD": return playerData.getLessFishesToGetLevel();
            case "MoreTimeToDelivery": return playerData.getMoreTimeToDeliveryLevel();
            case "LessShipmentTime": return playerData.getLessShipmentTimeLevel();
            default: return 0;
        }
    }
    
    /**
     * Computes the bonus text shown for [CurrentBonus] from the upgrade's config values.
     * MoreDeliveries shows FirstLevel plus level times ForUpgradeGet, so 1 + 2 × 1 = 3 at level 2;
     * MoreTimeToDelivery at level 3 with the default 80 shows 240; LessShipmentTime at level 5
     * with the default 2 shows 10. It only produces display text; gameplay bonuses come from
     * PlayerDataManager.
     */
    private String getUpgradeBonus(String upgradeKey, int currentLevel) {
        FileConfiguration deliveryMenuConfig = plugin.getConfigManager().getDeliveryMenuConfig();
        if (deliveryMenuConfig == null) {
            return getHardcodedUpgradeBonus(upgradeKey, currentLevel);
        }
        
        ConfigurationSection upgradesSection = deliveryMenuConfig.getConfigurationSection("MrUltimateFishing.Delivery.items.Upgrades");
        if (upgradesSection == null) {
            return getHardcodedUpgradeBonus(upgradeKey, currentLevel);
        }
        
        ConfigurationSection upgradeSection = upgradesSection.getConfigurationSection(upgradeKey);
        if (upgradeSection == null) {
            return getHardcodedUpgradeBonus(upgradeKey, currentLevel);
        }
        
        switch (upgradeKey) {
            case "MoreDeliveries":
                int firstLevel = upgradeSection.getInt("FirstLevel", 1);
                int forUpgradeGet = upgradeSection.getInt("ForUpgradeGet", 1);
                return String.valueOf(firstLevel + (currentLevel * forUpgradeGet));
            case "LessFishesC":
            case "LessFishesD":
                int fishReduction = upgradeSection.getInt("ForUpgradeGet", 1);
                return String.valueOf(currentLevel * fishReduction);
            case "MoreTimeToDelivery":
                int timeBonus = upgradeSection.getInt("ForUpgradeGet", 80);
                return String.valueOf(currentLevel * timeBonus);
            case "LessShipmentTime":
                int timeReduction = upgradeSection.getInt("ForUpgradeGet", 2);
                return String.valueOf(currentLevel * timeReduction);
            default:
                return "0";
        }
    }
    
    // Defaults used when the menu config has no upgrade section
    private String getHardcodedUpgradeBonus(String upgradeKey, int currentLevel) {
        switch (upgradeKey) {
            case "MoreDeliveries": return String.valueOf(1 + currentLevel);
            case "LessFishesC":
            case "LessFishesD": return String.valueOf(currentLevel);
            case "MoreTimeToDelivery": return String.valueOf(currentLevel * 80);
            case "LessShipmentTime": return String.valueOf(currentLevel * 2);
            default: return "0";
        }
    }
    
    /**
     * Returns false only when the clicker is not a player or the view title does not match; for
     * every recognised menu click it returns true with the event cancelled. Tags are checked in a
     * fixed order (navigation, upgrade, offer or waiting slot, submit), and the first present tag
     * decides the action.
     */
    public boolean handleInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) return false;
        
        String inventoryTitle = event.getView().getTitle();
        if (!isDeliveryMenu(inventoryTitle)) {
            return false;
        }
        
        // Cancelling happens before any item check, so clicks anywhere in the view, including the
        // player's own inventory half and empty slots, never move items.
        event.setCancelled(true);
        Player player = (Player) event.getWhoClicked();
        
        ItemStack clickedItem = event.getCurrentItem();
        // Empty slots and items without meta, such as plain decoration panes without custom data,
        // end here with the click already cancelled.
        if (clickedItem == null || !clickedItem.hasItemMeta()) return true;
        
        ItemMeta meta = clickedItem.getItemMeta();
        PersistentDataContainer dataContainer = meta.getPersistentDataContainer();
        
        NamespacedKey navigationKey = new NamespacedKey(plugin, "navigation");
        if (dataContainer.has(navigationKey, PersistentDataType.STRING)) {
            String navigation = dataContainer.get(navigationKey, PersistentDataType.STRING);
            handleNavigation(player, navigation);
            return true;
        }
        
        NamespacedKey upgradeKey = new NamespacedKey(plugin, "delivery_upgrade");
        if (dataContainer.has(upgradeKey, PersistentDataType.STRING)) {
            String upgradeType = dataContainer.get(upgradeKey, PersistentDataType.STRING);
            handleUpgradeClick(player, upgradeType, event.getClick());
            return true;
        }
        
        NamespacedKey deliveryTypeKey = new NamespacedKey(plugin, "delivery_type");
        if (dataContainer.has(deliveryTypeKey, PersistentDataType.STRING)) {
            String deliveryType = dataContainer.get(deliveryTypeKey, PersistentDataType.STRING);
            
            NamespacedKey deliverySlotKey = new NamespacedKey(plugin, "delivery_slot");
            // A tagged item missing its slot index is treated as slot 0.
            int slotIndex = 0; 
            if (dataContainer.has(deliverySlotKey, PersistentDataType.INTEGER)) {
                slotIndex = dataContainer.get(deliverySlotKey, PersistentDataType.INTEGER);
            }
            
            // Both "available_delivery" and "waiting_delivery" items end up here; the handler
            // tells them apart by whether an offer is stored at the slot.
            handleDeliveryAcceptance(player, slotIndex, event.getClick());
            return true;
        }
        
        NamespacedKey deliverySubmitKey = new NamespacedKey(plugin, "delivery_submit");
        if (dataContainer.has(deliverySubmitKey, PersistentDataType.STRING)) {
            String deliverySubmit = dataContainer.get(deliverySubmitKey, PersistentDataType.STRING);
            if ("active_delivery".equals(deliverySubmit)) {
                // Only left clicks submit; other click types on the active item do nothing beyond
                // the cancel.
                if (event.getClick().isLeftClick()) {
                    handleDeliverySubmission(player);
                }
            }
            return true;
        }
        
        return true;
    }
    
    /**
     * Buys one level of an upgrade: the section must exist, the current level must be below
     * MaxUpgradeLevel, and the player must hold at least PriceforUpgrade fish scales (default
     * 10000). For example, with 12000 scales, a price of 10000 and level 1 of 3, the player is
     * left with 2000 scales at level 2. The menu is then reopened to show the new values.
     */
    private void handleUpgradeClick(Player player, String upgradeType, ClickType clickType) {
        FileConfiguration deliveryMenuConfig = plugin.getConfigManager().getDeliveryMenuConfig();
        if (deliveryMenuConfig == null) {
            plugin.sendMessage(player, plugin.getMessageManager().getMessage("delivery.menu-not-found"));
            return;
        }
        
        ConfigurationSection upgradesSection = deliveryMenuConfig.getConfigurationSection("MrUltimateFishing.Delivery.items.Upgrades");
        if (upgradesSection == null) {
            plugin.sendMessage(player, plugin.getMessageManager().getMessage("delivery.menu-not-found"));
            return;
        }
        
        ConfigurationSection upgradeSection = upgradesSection.getConfigurationSection(upgradeType);
        if (upgradeSection == null) {
            plugin.sendMessage(player, plugin.getMessageManager().getMessage("delivery.menu-not-found"));
            return;
        }
        
        PlayerDataManager.PlayerData playerData = plugin.getPlayerDataManager().getPlayerData(player);
        int currentLevel = getCurrentUpgradeLevel(playerData, upgradeType);
        // MaxUpgradeLevel defaults to 0, so an upgrade section without it always reports the
        // maximum-level message and can never be bought.
        int maxLevel = upgradeSection.getInt("MaxUpgradeLevel", 0);
        
        if (currentLevel >= maxLevel) {
            plugin.sendMessage(player, plugin.getMessageManager().getMessage("delivery.upgrade-max-level"));
            return;
        }
        
        int price = upgradeSection.getInt("PriceforUpgrade", 10000);
        
        if (playerData.getFishScale() < price) {
            String message = plugin.getMessageManager().getMessage("delivery.upgrade-insufficient-scales");
            message = message.replace("[scales]", String.valueOf(price));
            plugin.sendMessage(player, MrLibColors.colorize(message));
            return;
        }
        
        // Scales are deducted and the level raised in memory before the single save, so both
        // changes are persisted together.
        playerData.setFishScale(playerData.getFishScale() - price);
        applyUpgrade(playerData, upgradeType);
        plugin.getPlayerDataManager().savePlayerData(player);
        
        plugin.sendMessage(player, plugin.getMessageManager().getMessage("delivery.upgrade-purchased"));
        
        // Buying LessShipmentTime also reports the new total reduction from
        // getLessShipmentTimeBonus in the [reduction] placeholder.
        if ("LessShipmentTime".equals(upgradeType)) {
            int lessShipmentTimeBonus = plugin.getPlayerDataManager().getLessShipmentTimeBonus(playerData);
            String message = plugin.getMessageManager().getMessage("delivery.shipment-time-reduced");
            message = message.replace("[reduction]", String.valueOf(lessShipmentTimeBonus));
            plugin.sendMessage(player, MrLibColors.colorize(message));
        }
        
        // Closing fires the close handler, which drops tracking and the page; the reopen then
        // tracks the player again, always at page 0.
        player.closeInventory();
        openDeliveryMenu(player);
    }
    
    /**
     * Raises the stored level by one for the five known upgrade keys; any other key changes
     * nothing.
     */
    private void applyUpgrade(PlayerDataManager.PlayerData playerData, String upgradeType) {
        switch (upgradeType) {
            case "MoreDeliveries":
                playerData.setDeliverySlotsLevel(playerData.getDeliverySlotsLevel() + 1);
                break;
            case "LessFishesC":
                playerData.setLessFishesToCompleteLevel(playerData.getLessFishesToCompleteLevel() + 1);
                break;
            case "LessFishesD":
                playerData.setLessFishesToGetLevel(playerData.getLessFishesToGetLevel() + 1);
                break;
            case "MoreTimeToDelivery":
                playerData.setMoreTimeToDeliveryLevel(playerData.getMoreTimeToDeliveryLevel() + 1);
                break;
            case "LessShipmentTime":
                playerData.setLessShipmentTimeLevel(playerData.getLessShipmentTimeLevel() + 1);
                int lessShipmentTimeBonus = plugin.getPlayerDataManager().getLessShipmentTimeBonus(playerData);
                break;
        }
    }
    
    /**
     * "back" closes this menu and opens the head menu from the menu manager; any other navigation
     * value is ignored, leaving the delivery menu open.
     */
    private void handleNavigation(Player player, String navigation) {
        switch (navigation.toLowerCase()) {
            case "back":
                player.closeInventory();
                plugin.getMenuManager().openHeadMenu(player);
                break;
            
        }
    }
    
    /**
     * Only player closes of a view titled like the delivery menu are handled; removing the player
     * from both maps stops the refresh task from redrawing for them.
     */
    public void handleInventoryClose(InventoryCloseEvent event) {
        if (event.getPlayer() instanceof Player) {
            String inventoryTitle = event.getView().getTitle();
            
            if (isDeliveryMenu(inventoryTitle)) {
                Player player = (Player) event.getPlayer();
                openDeliveryMenus.remove(player.getUniqueId());
                cleanupPlayerData(player);
            }
        }
    }
    
    /**
     * Cancels every drag in a view whose title matches the menu, whoever performs it, so items
     * cannot be spread into the menu; other views return false and are left alone.
     */
    public boolean handleInventoryDrag(InventoryDragEvent event) {
        String inventoryTitle = event.getView().getTitle();
        
        if (!isDeliveryMenu(inventoryTitle)) {
            return false;
        }
        
        event.setCancelled(true);
        return true;
    }
    
    /**
     * Removes only the stored page; the open-menu entry is removed separately by the close
     * handler.
     */
    public void cleanupPlayerData(Player player) {
        currentPages.remove(player.getUniqueId());
    }
    
    
    // Left click accepts the offered delivery, right click rejects it and resets the slot
    private void handleDeliveryAcceptance(Player player, int slotIndex, ClickType clickType) {
        PlayerDataManager.PlayerData playerData = plugin.getPlayerDataManager().getPlayerData(player);
        
        if (!playerData.hasAvailableDelivery(slotIndex)) {
            plugin.sendMessage(player, plugin.getMessageManager().getMessage("delivery.no-available-delivery-for-slot"));
            return;
        }
        
        if (clickType.isLeftClick()) {
            createDeliveryForPlayer(player, slotIndex);
        } else if (clickType.isRightClick()) {
            playerData.setAvailableDelivery(slotIndex, null);
            playerData.setWaitingDeliveryProgress(slotIndex, 0);
            plugin.getPlayerDataManager().savePlayerData(player);
            String rejectMessage = plugin.getMessageManager()
                    .getMessage("delivery.delivery-rejected-for-slot", "[slot]", String.valueOf(slotIndex + 1));
            plugin.sendMessage(player, rejectMessage);
            plugin.sendMessage(player, plugin.getMessageManager().getMessage("delivery.delivery-rejected-slot-waiting"));
        }
        
        Integer currentPage = currentPages.get(player.getUniqueId());
        openDeliveryMenu(player, currentPage != null ? currentPage : 0);
    }
    
    /**
     * Generates a fresh delivery straight from the settings of the given type instead of from a
     * stored offer, and makes it active in slot 0. It fills every active-delivery field of player
     * data, saves, and messages the player; nothing is changed when a delivery is already active
     * or the config or type section is missing.
     */
    private void createDeliveryForPlayer(Player player, String deliveryType) {
        PlayerDataManager.PlayerData playerData = plugin.getPlayerDataManager().getPlayerData(player);
        
        if (playerData.hasActiveDelivery()) {
            plugin.sendMessage(player, plugin.getMessageManager().getMessage("delivery.already-have-active-delivery"));
            return;
        }
        
        FileConfiguration deliveryConfig = plugin.getConfigManager().getDeliveryConfig();
        if (deliveryConfig == null) {
            plugin.sendMessage(player, plugin.getMessageManager().getMessage("delivery.config-not-found"));
            return;
        }
        
        ConfigurationSection deliverySettings = deliveryConfig.getConfigurationSection("MrUltimateFishing.Delivery.Delivery-Settings." + deliveryType);
        if (deliverySettings == null) {
            plugin.sendMessage(player, plugin.getMessageManager().getMessage("delivery.delivery-settings-not-found-type", "[deliveryType]", deliveryType));
            return;
        }
        
        int minFishes = deliverySettings.getInt("Required-Fishes.Required-Fishes.Minimum", 10);
        int maxFishes = deliverySettings.getInt("Required-Fishes.Required-Fishes.Maximum", 25);
        Random random = new Random();
        // The required count is drawn between Minimum and Maximum inclusive, default 10 to 25;
        // Maximum below Minimum makes nextInt throw IllegalArgumentException.
        int requiredFishes = minFishes + random.nextInt(maxFishes - minFishes + 1);
        
        int lessFishesBonus = playerData.getLessFishesToCompleteBonus();
        // The LessFishesC bonus lowers the count but never below 1. A draw of 20 with a bonus of 3
        // gives 17.
        requiredFishes = Math.max(1, requiredFishes - lessFishesBonus);
        
        
        int baseDeliveryTimeSeconds = getBaseDeliveryTime();
        int moreTimeBonus = plugin.getPlayerDataManager().getMoreTimeToDeliveryBonus(playerData);
        int totalDeliveryTimeSeconds = baseDeliveryTimeSeconds + moreTimeBonus;
        
        int minFishScales = deliverySettings.getInt("Rewards.FishScales.Minimum", 1000);
        int maxFishScales = deliverySettings.getInt("Rewards.FishScales.Maximum", 5000);
        // The fish-scales reward is drawn the same inclusive way, from 1000 to 5000 by default,
        // under the same Minimum-not-above-Maximum rule.
        int fishScalesReward = minFishScales + random.nextInt(maxFishScales - minFishScales + 1);
        
        Map<String, Integer> fishRequirements = new HashMap<>();
        ConfigurationSection raritySection = deliverySettings.getConfigurationSection("Required-Fishes.CanPickFishesFromRarity");
        if (raritySection != null) {
            // Each enabled rarity contributes one randomly chosen fish of that rarity, keyed by
            // its display name. Two rarities picking fish with the same name share one map entry,
            // and the later rarity's count replaces the earlier one.
            for (String rarity : raritySection.getKeys(false)) {
                ConfigurationSection raritySettings = raritySection.getConfigurationSection(rarity);
                if (raritySettings != null && raritySettings.getBoolean("Enabled", false)) {
                    List<String> fishIds = plugin.getConfigManager().getFishIdsByRarity(rarity);
                    if (!fishIds.isEmpty()) {
                        String randomFishId = fishIds.get(random.nextInt(fishIds.size()));
                        String fishName = plugin.getConfigManager().getFishDisplayName(randomFishId);
                        
                        if (fishName == null || fishName.isEmpty()) {
                            fishName = "Unknown Fish";
                        }
                        
                        int percentage = raritySettings.getInt("Percentage", 0);
                        // Per-fish counts are a percentage of the required total, rounded down by
                        // integer division and floored at 1. With 17 required and 50 percent the
                        // fish needs 8; with 5 percent it would be 0 and becomes 1.
                        int fishCount = Math.max(1, (requiredFishes * percentage) / 100);
                        fishRequirements.put(fishName, fishCount);
                    }
                }
            }
        }
        
        List<String> commandRewards = new ArrayList<>();
        ConfigurationSection rewardsSection = deliverySettings.getConfigurationSection("Rewards.Command-Rewards.Rewards");
        if (rewardsSection != null) {
            int minRewards = deliverySettings.getInt("Rewards.Command-Rewards.Minimum", 1);
            int maxRewards = deliverySettings.getInt("Rewards.Command-Rewards.Maximum", 1);
            int rewardCount = minRewards + random.nextInt(maxRewards - minRewards + 1);
            
            int addedRewards = 0;
            List<String> rewardKeys = new ArrayList<>(rewardsSection.getKeys(false));
            // Shuffling the keys makes the chosen rewards a random subset instead of the first
            // ones in config order.
            Collections.shuffle(rewardKeys);
            
            for (String rewardKey : rewardKeys) {
                if (addedRewards >= rewardCount) break;
                ConfigurationSection rewardSection = rewardsSection.getConfigurationSection(rewardKey);
                if (rewardSection != null) {
                    String rewardText = rewardSection.getString("Text", "");
                    if (!rewardText.isEmpty()) {
                        commandRewards.add(rewardText);
                        addedRewards++;
                    }
                }
            }
        }
        
        int shipmentTimeMinutes = 30; 
        List<String> shipmentTimes = deliverySettings.getStringList("Shipment-Times");
        if (!shipmentTimes.isEmpty()) {
            // Shipment-Times holds minutes as strings; one is picked at random, and a non-numeric
            // entry makes Integer.parseInt throw NumberFormatException. An empty list keeps the
            // 30-minute default.
            shipmentTimeMinutes = Integer.parseInt(shipmentTimes.get(random.nextInt(shipmentTimes.size())));
        }
        
        playerData.setActiveDeliveryType(deliveryType);
        playerData.setRequiredFishes(requiredFishes);
        playerData.setCaughtFishes(0);
        playerData.setDeliveryStartTime(System.currentTimeMillis());
        // Multiplying by 1000L keeps the seconds-to-milliseconds conversion in long arithmetic.
        playerData.setDeliveryCompleteTime(System.currentTimeMillis() + (totalDeliveryTimeSeconds * 1000L));
        playerData.setDeliveryCompleted(false);
        playerData.setDeliveryFishScalesReward(fishScalesReward);
        playerData.setDeliveryFishRequirements(fishRequirements);
        playerData.setShipmentTimeMinutes(shipmentTimeMinutes);
        playerData.setActiveDeliverySlot(0);
        
        plugin.getPlayerDataManager().savePlayerData(player);
        
        // [index] receives the delivery type, [fishes] the reduced required count and [time] the
        // fill window, for example "8min 50sec" for 530 seconds.
        String message = plugin.getMessageManager().getMessage("delivery.selected")
                .replace("[index]", deliveryType)
                .replace("[fishes]", String.valueOf(requiredFishes))
                .replace("[time]", formatTimeWithSuffixes(totalDeliveryTimeSeconds));
        plugin.sendMessage(player, MrLibColors.colorize(message));
    }
    
    /**
     * Turns the offer stored at slotIndex into the player's active delivery. Its type, required
     * fish, fish requirements, scales reward and shipment duration are copied, the fill window
     * starts now, and the active slot is set to slotIndex so addDeliveryItems draws the active
     * item in that same position.
     */
    private void createDeliveryForPlayer(Player player, int slotIndex) {
        PlayerDataManager.PlayerData playerData = plugin.getPlayerDataManager().getPlayerData(player);
        
        // Only one delivery can be active or on its way at a time, so accepting a second offer is refused.
        if (playerData.hasActiveDelivery() || playerData.hasCompletedDelivery()) {
            plugin.sendMessage(player, plugin.getMessageManager().getMessage("delivery.already-have-active-delivery"));
            return;
        }
        
        // A missing offer here reports the 1-based slot number, as the rejection message does.
        PlayerDataManager.AvailableDelivery availableDelivery = playerData.getAvailableDelivery(slotIndex);
        if (availableDelivery == null) {
            String message = plugin.getMessageManager()
                    .getMessage("delivery.no-available-delivery-for-slot", "[slot]", String.valueOf(slotIndex + 1));
            plugin.sendMessage(player, message);
            return;
        }
        
        playerData.setActiveDeliveryType(availableDelivery.getDeliveryType());
        playerData.setRequiredFishes(availableDelivery.getRequiredFishes());
        playerData.setCaughtFishes(0);
        
        int baseDeliveryTimeSeconds = getBaseDeliveryTime();
        int moreTimeBonus = plugin.getPlayerDataManager().getMoreTimeToDeliveryBonus(playerData);
        int totalDeliveryTimeSeconds = baseDeliveryTimeSeconds + moreTimeBonus;
        
        playerData.setDeliveryStartTime(System.currentTimeMillis());
        // The deadline is now plus base time plus the MoreTimeToDelivery bonus: with 450 seconds
        // and a bonus of 80 it is 530,000 milliseconds ahead, and the message shows "8min 50sec".
        playerData.setDeliveryCompleteTime(System.currentTimeMillis() + (totalDeliveryTimeSeconds * 1000L));
        
        playerData.setDeliveryCompleted(false);
        playerData.setDeliveryFishScalesReward(availableDelivery.getFishScalesReward());
        playerData.setDeliveryFishRequirements(availableDelivery.getFishRequirements());
        playerData.setShipmentTimeMinutes(availableDelivery.getShipmentTimeMinutes());
        playerData.setActiveDeliverySlot(slotIndex);
        
        // The slot's offer and waiting progress are cleared only after every value has been
        // copied; the local reference is still used for the message below.
        playerData.setAvailableDelivery(slotIndex, null);
        playerData.setWaitingDeliveryProgress(slotIndex, 0);
        plugin.getPlayerDataManager().savePlayerData(player);
        
        String message = plugin.getMessageManager().getMessage("delivery.selected")
                .replace("[index]", availableDelivery.getDeliveryType())
                .replace("[fishes]", String.valueOf(availableDelivery.getRequiredFishes()))
                .replace("[time]", formatTimeWithSuffixes(totalDeliveryTimeSeconds));
        plugin.sendMessage(player, MrLibColors.colorize(message));
    }
    
    /**
     * Pays out a finished shipment: the stored fish-scales reward is added, a random set of reward
     * commands is run from the console, and every delivery field is reset before saving and
     * redrawing. The active slot is reset to -1 so no slot index matches it on the next draw.
     */
    private void completeShipment(Player player) {
        PlayerDataManager.PlayerData playerData = plugin.getPlayerDataManager().getPlayerData(player);
        
        int fishScalesReward = playerData.getDeliveryFishScalesReward();
        playerData.setFishScale(playerData.getFishScale() + fishScalesReward);
        
        List<String> commandRewards = new ArrayList<>();
        String deliveryType = playerData.getActiveDeliveryType();
        if (deliveryType != null) {
            FileConfiguration deliveryConfig = plugin.getConfigManager().getDeliveryConfig();
            if (deliveryConfig != null) {
                ConfigurationSection deliverySettings = deliveryConfig.getConfigurationSection("MrUltimateFishing.Delivery.Delivery-Settings." + deliveryType);
                if (deliverySettings != null) {
                    ConfigurationSection rewardsSection = deliverySettings.getConfigurationSection("Rewards.Command-Rewards.Rewards");
                    if (rewardsSection != null) {
                        int minRewards = deliverySettings.getInt("Rewards.Command-Rewards.Minimum", 1);
                        int maxRewards = deliverySettings.getInt("Rewards.Command-Rewards.Maximum", 1);
                        Random random = new Random();
                        // The command count is drawn between Minimum and Maximum inclusive; if
                        // fewer non-empty Command entries exist than drawn, the loop simply ends
                        // when the shuffled keys run out.
                        int rewardCount = minRewards + random.nextInt(maxRewards - minRewards + 1);
                        
                        int addedRewards = 0;
                        List<String> rewardKeys = new ArrayList<>(rewardsSection.getKeys(false));
                        Collections.shuffle(rewardKeys);
                        
                        for (String rewardKey : rewardKeys) {
                            if (addedRewards >= rewardCount) break;
                            ConfigurationSection rewardSection = rewardsSection.getConfigurationSection(rewardKey);
                            if (rewardSection != null) {
                                String rewardCommand = rewardSection.getString("Command", "");
                                if (!rewardCommand.isEmpty()) {
                                    commandRewards.add(rewardCommand);
                                    addedRewards++;
                                }
                            }
                        }
                    }
                }
            }
        }
        
        // Both [player] and [PlayerName] become the player's name, and each command is dispatched
        // with the console as sender.
        for (String command : commandRewards) {
            command = command.replace("[player]", player.getName());
            command = command.replace("[PlayerName]", player.getName());
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
        }
        
        // Resetting every delivery field, including the requirements map and the shipment time,
        // returns the player to the state with no active or completed delivery.
        playerData.setActiveDeliveryType(null);
        playerData.setRequiredFishes(0);
        playerData.setCaughtFishes(0);
        playerData.setDeliveryStartTime(0L);
        playerData.setDeliveryCompleteTime(0L);
        playerData.setDeliveryCompleted(false);
        playerData.setShipmentCompleteTime(0L);
        playerData.setDeliveryFishScalesReward(0);
        playerData.setDeliveryFishRequirements(new HashMap<>());
        playerData.setShipmentTimeMinutes(0);
        playerData.setActiveDeliverySlot(-1);
        
        plugin.getPlayerDataManager().savePlayerData(player);
        
        String message = plugin.getMessageManager().getMessage("delivery.shipment-arrived-completed");
        plugin.sendMessage(player, message);
        
        Integer currentPage = currentPages.get(player.getUniqueId());
        // This reopen happens inside the refresh loop; the loop iterates over a copy of the
        // tracked IDs, so the re-tracking done by openDeliveryMenu does not disturb it.
        openDeliveryMenu(player, currentPage != null ? currentPage : 0);
    }
    
    /**
     * Hands in the fish for the active delivery. All requirements are checked against the player's
     * inventory first; only if every one is met are the fish removed, the delivery marked
     * completed and a shipment time set. The player is messaged and the menu redrawn.
     */
    private void handleDeliverySubmission(Player player) {
        PlayerDataManager.PlayerData playerData = plugin.getPlayerDataManager().getPlayerData(player);
        
        if (!playerData.hasActiveDelivery()) {
            plugin.sendMessage(player, plugin.getMessageManager().getMessage("delivery.no-active-delivery-to-submit-message"));
            return;
        }
        
        FileConfiguration deliveryConfig = plugin.getConfigManager().getDeliveryConfig();
        if (deliveryConfig == null) {
            plugin.sendMessage(player, plugin.getMessageManager().getMessage("delivery.config-not-found"));
            return;
        }
        
        String deliveryType = playerData.getActiveDeliveryType();
        // A stored type with no matching settings section stops the submission with the type named
        // in the message, before any fish are touched.
        ConfigurationSection deliverySettings = deliveryConfig.getConfigurationSection("MrUltimateFishing.Delivery.Delivery-Settings." + deliveryType);
        if (deliverySettings == null) {
            plugin.sendMessage(player, plugin.getMessageManager().getMessage("delivery.delivery-settings-not-found-type", "[deliveryType]", deliveryType));
            return;
        }
        
        Map<String, Integer> deliveryFishRequirements = playerData.getDeliveryFishRequirements();
        if (deliveryFishRequirements == null || deliveryFishRequirements.isEmpty()) {
            plugin.sendMessage(player, plugin.getMessageManager().getMessage("delivery.no-fish-requirements-for-delivery"));
            return;
        }
        
        
        
        Map<String, String> fishNameToIdMap = new HashMap<>();
        Set<String> allFishIds = plugin.getConfigManager().getAllFishIds();
        if (allFishIds != null) {
            for (String fishId : allFishIds) {
                String fishName = plugin.getConfigManager().getFishDisplayName(fishId);
                if (fishName != null && !fishName.isEmpty()) {
                    fishNameToIdMap.put(fishName, fishId);
                }
            }
        }
        
        
        // Requirements are keyed by display name, so inventory fish are counted the same way
        Map<String, Integer> playerFishCounts = new HashMap<>();
        // Every slot of the player inventory's contents is scanned, and custom fish are recognised
        // by FishItem and counted by their configured display name.
        ItemStack[] inventoryContents = player.getInventory().getContents();
        
        
        for (ItemStack item : inventoryContents) {
            if (item != null && FishItem.isCustomFish(item)) {
                String customFishId = FishItem.getFishId(item);
                if (customFishId != null) {
                    String fishDisplayName = plugin.getConfigManager().getFishDisplayName(customFishId);
                    // Fish whose ID has no display name are not counted toward any requirement.
                    if (fishDisplayName != null) {
                        int currentCount = playerFishCounts.getOrDefault(fishDisplayName, 0);
                        playerFishCounts.put(fishDisplayName, currentCount + item.getAmount());
                    }
                }
            }
        }
        
        
        // This pass only compares counts. The first shortfall in map iteration order is reported
        // with [fish], [required] and [have], and the method returns before any fish are removed,
        // so a failed submission takes nothing.
        for (Map.Entry<String, Integer> requirement : deliveryFishRequirements.entrySet()) {
            String requiredFishName = requirement.getKey();
            int requiredCount = requirement.getValue();
            int playerCount = playerFishCounts.getOrDefault(requiredFishName, 0);
            
            if (playerCount < requiredCount) {
                String message = plugin.getMessageManager().getMessage("delivery.not-enough-fish");
                message = message.replace("[fish]", requiredFishName)
                               .replace("[required]", String.valueOf(requiredCount))
                               .replace("[have]", String.valueOf(playerCount));
                plugin.sendMessage(player, MrLibColors.colorize(message));
                return;
            }
        }
        
        
        // A working copy of the requirements is used so the stored map is not changed while
        // counting down. For a requirement of 5 with stacks of 3 and 4, the first stack is emptied
        // leaving 2 to remove, the second drops from 4 to 2, the entry reaches zero and is
        // removed, and the loop stops once the map is empty.
        Map<String, Integer> fishToRemove = new HashMap<>(deliveryFishRequirements);
        ItemStack[] inventoryItems = player.getInventory().getContents();
        
        for (ItemStack item : inventoryItems) {
            if (item != null && FishItem.isCustomFish(item)) {
                String fishId = FishItem.getFishId(item);
                if (fishId != null) {
                    String fishName = plugin.getConfigManager().getFishDisplayName(fishId);
                    if (fishName != null && fishToRemove.containsKey(fishName)) {
                        int requiredToRemove = fishToRemove.get(fishName);
                        int itemAmount = item.getAmount();
                        
                        // A stack no larger than what is still owed is emptied completely and its
                        // size subtracted from the remainder.
                        if (itemAmount <= requiredToRemove) {
                            item.setAmount(0); 
                            fishToRemove.put(fishName, requiredToRemove - itemAmount);
                        } else {
                            item.setAmount(itemAmount - requiredToRemove); 
                            fishToRemove.put(fishName, 0);
                        }
                        
                        if (fishToRemove.get(fishName) <= 0) {
                            fishToRemove.remove(fishName);
                        }
                        
                        if (fishToRemove.isEmpty()) {
                            break; 
                        }
                    }
                }
            }
        }
        
        int fishScalesReward = playerData.getDeliveryFishScalesReward();
        
        
        StringBuilder rewards = new StringBuilder();
        ConfigurationSection rewardsSection = deliverySettings.getConfigurationSection("Rewards.Command-Rewards.Rewards");
        if (rewardsSection != null) {
            int minRewards = deliverySettings.getInt("Rewards.Command-Rewards.Minimum", 1);
            int maxRewards = deliverySettings.getInt("Rewards.Command-Rewards.Maximum", 1);
            Random random = new Random();
            int rewardCount = minRewards + random.nextInt(maxRewards - minRewards + 1);
            
            int addedRewards = 0;
            for (String rewardKey : rewardsSection.getKeys(false)) {
                if (addedRewards >= rewardCount) break;
                ConfigurationSection rewardSection = rewardsSection.getConfigurationSection(rewardKey);
                if (rewardSection != null) {
                    String rewardText = rewardSection.getString("Text", "");
                    if (!rewardText.isEmpty()) {
                        rewards.append(" ").append(rewardText).append("\n");
                        addedRewards++;
                    }
                }
            }
        }
        
        // The completed flag and the shipment time set below are the values the refresh task reads
        // to finish the shipment later.
        playerData.setDeliveryCompleted(true);
        
        // The stored duration is reduced by the LessShipmentTime percentage: 30 minutes with a 10
        // percent bonus becomes 27 minutes, so completion is 1,620,000 milliseconds from now. With
        // no bonus a stored duration of 0 stays 0 and the shipment is due at once; with any bonus
        // the floor raises it to at least one minute.
        int shipmentTimeMinutes = playerData.getShipmentTimeMinutes();
        int lessShipmentTimeBonus = plugin.getPlayerDataManager().getLessShipmentTimeBonus(playerData);
        if (lessShipmentTimeBonus > 0) {
            double reductionFactor = (100.0 - lessShipmentTimeBonus) / 100.0;
            shipmentTimeMinutes = (int) Math.max(1, shipmentTimeMinutes * reductionFactor);
        }
        
        long shipmentCompleteTime = System.currentTimeMillis() + (shipmentTimeMinutes * 60 * 1000L);
        playerData.setShipmentCompleteTime(shipmentCompleteTime);
        
        plugin.getPlayerDataManager().savePlayerData(player);
        
        // [fishes] receives the delivery's required count, not the number of items removed.
        String message = plugin.getMessageManager().getMessage("delivery.submitted")
                .replace("[fishes]", String.valueOf(playerData.getRequiredFishes()));
        plugin.sendMessage(player, MrLibColors.colorize(message));
        
        Integer currentPage = currentPages.get(player.getUniqueId());
        openDeliveryMenu(player, currentPage != null ? currentPage : 0);
    }
    
    /**
     * Stops the refresh task and forgets all tracking and pages; any menus still open remain as
     * plain inventories but are no longer redrawn or completed by this manager.
     */
    public void disable() {
        if (deliveryMenuRefreshTask != null) {
            deliveryMenuRefreshTask.cancel();
        }
        
        openDeliveryMenus.clear();
        currentPages.clear();
    }
}
