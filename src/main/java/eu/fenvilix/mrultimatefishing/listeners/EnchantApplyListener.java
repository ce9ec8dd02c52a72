package eu.fenvilix.mrultimatefishing.listeners;

import eu.fenvilix.mrlibcore.utils.MrLibColors;
import eu.fenvilix.mrultimatefishing.MrUltimateFishing;
import eu.fenvilix.mrultimatefishing.managers.EnchantManager;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public class EnchantApplyListener implements Listener {
    
    private final MrUltimateFishing plugin;
    private final EnchantManager enchantManager;
    
    public EnchantApplyListener(MrUltimateFishing plugin) {
        this.plugin = plugin;
        this.enchantManager = plugin.getEnchantManager();
    }
    
    /**
     * Runs at HIGH priority, so handlers at lower priorities have already seen the click. When
     * this handler cancels the click, the normal item swap in the inventory does not happen.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) return;
        
        Player player = (Player) event.getWhoClicked();
        
        // Check if click is in player inventory only (not in chest/other external inventories)
        if (event.getClickedInventory() == null || event.getClickedInventory().getType() != org.bukkit.event.inventory.InventoryType.PLAYER) {
            return;
        }
        
        ItemStack cursor = event.getCursor();
        ItemStack current = event.getCurrentItem();
        
        // Check if cursor has enchant item and we're clicking on a fishing rod
        if (cursor != null && current != null && isEnchantItem(cursor) && isFishingRod(current)) {
            
            // Cancel the event to prevent normal inventory interactions
            event.setCancelled(true);
            
            // Get enchant data
            String enchantName = getEnchantFromItem(cursor);
            
            if (enchantName == null) {
                plugin.sendMessage(player, MrLibColors.colorize(plugin.getMessageManager().getMessage("enchants.invalid-enchant")));
                return;
            }
            
            // Apply enchantment logic
            applyEnchantLogic(player, current, enchantName, cursor);
        }
        // Handle shift-click for automatic enchantment application
        else if (current != null && event.isShiftClick() && isEnchantItem(current)) {
            
            // Check if player has a fishing rod in hand
            ItemStack mainHand = player.getInventory().getItemInMainHand();
            ItemStack offHand = player.getInventory().getItemInOffHand();
            
            ItemStack fishingRod = null;
            if (isFishingRod(mainHand)) {
                fishingRod = mainHand;
            } else if (isFishingRod(offHand)) {
                fishingRod = offHand;
            }
            
            // If player has fishing rod in hand, apply enchantment
            if (fishingRod != null) {
                event.setCancelled(true);
                
                // Get enchant data
                String enchantName = getEnchantFromItem(current);
                
                if (enchantName == null) {
                    plugin.sendMessage(player, MrLibColors.colorize(plugin.getMessageManager().getMessage("enchants.invalid-enchant")));
                    return;
                }
                
                // Apply enchantment logic; the enchant item is not on the cursor, so it is taken from its slot here
                if (applyEnchantLogic(player, fishingRod, enchantName, null)) {
                    // Remove one enchant item from stack
                    if (current.getAmount() > 1) {
                        current.setAmount(current.getAmount() - 1);
                    } else {
                        event.setCurrentItem(null);
                    }
                }
            }
        }
    }
    
    @EventHandler(priority = EventPriority.HIGH)
    public void onInventoryDrag(InventoryDragEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) return;
        
        Player player = (Player) event.getWhoClicked();
        ItemStack draggedItem = event.getOldCursor();
        
        // Check if we're dragging an enchant item
        if (draggedItem != null && isEnchantItem(draggedItem)) {
            // Check if any slots being dragged over contain fishing rods in player inventory only
            int topSize = event.getView().getTopInventory().getSize();
            
            // Only allow dragging within player inventory (slots >= topSize means bottom inventory)
            boolean allSlotsInPlayerInventory = true;
            for (int slot : event.getRawSlots()) {
                if (slot < topSize) {
                    allSlotsInPlayerInventory = false;
                    break;
                }
            }
            
            // The drag is left alone if even one slot touches the top inventory.
            if (!allSlotsInPlayerInventory) return; // Don't interfere with chest/external inventory drags
            
            for (int slot : event.getRawSlots()) {
                ItemStack targetItem = null;
                
                // Raw slot numbers are mapped back into either the top inventory or the player's
                // inventory. Any exception falls back to treating the raw slot as a
                // player-inventory index.
                try {
                    if (slot < event.getInventory().getSize()) {
                        targetItem = event.getInventory().getItem(slot);
                    } else {
                        int playerSlot = event.getView().convertSlot(slot);
                        if (playerSlot >= 0 && playerSlot < player.getInventory().getSize()) {
                            targetItem = player.getInventory().getItem(playerSlot);
                        }
                    }
                } catch (Exception e) {
                    // Fallback to player inventory
                    if (slot >= 0 && slot < player.getInventory().getSize()) {
                        targetItem = player.getInventory().getItem(slot);
                    }
                }
                
                // Only the first slot that holds a fishing rod gets the enchant, and the whole
                // drag is then cancelled.
                if (targetItem != null && isFishingRod(targetItem)) {
                    event.setCancelled(true);
                    
                    // Get enchant data
                    String enchantName = getEnchantFromItem(draggedItem);
                    
                    if (enchantName == null) {
                        plugin.sendMessage(player, MrLibColors.colorize(plugin.getMessageManager().getMessage("enchants.invalid-enchant")));
                        return;
                    }
                    
                    // Apply enchantment logic
                    applyEnchantLogic(player, targetItem, enchantName, draggedItem);
                    return;
                }
            }
        }
    }
    
    /**
     * Applies enchantment logic - either upgrades existing enchant or adds new one
     * @return whether the enchant item was used
     */
    private boolean applyEnchantLogic(Player player, ItemStack fishingRod, String enchantName, ItemStack enchantItem) {
        if (hasEnchant(fishingRod, enchantName)) {
            // Check if we can upgrade this enchant
            int currentLevel = getEnchantLevel(fishingRod, enchantName);
            EnchantManager.EnchantData enchantData = enchantManager.getEnchant(enchantName);
            
            // enchantData can be null if the enchant is no longer registered. In that case this
            // branch is skipped, which means no upgrade.
            if (enchantData != null && currentLevel < enchantData.maxLevel) {
                // Upgrade the enchant
                if (upgradeEnchant(fishingRod, enchantName, currentLevel + 1)) {
                    consumeEnchantItem(player, enchantItem);
                    plugin.sendMessage(player, MrLibColors.colorize(
                        plugin.getMessageManager().getMessage("enchants.enchant-upgraded")
                        .replace("[enchant]", enchantName)
                        .replace("[level]", String.valueOf(currentLevel + 1))
                    ));
                    return true;
                } else {
                    plugin.sendMessage(player, MrLibColors.colorize(plugin.getMessageManager().getMessage("enchants.enchant-upgrade-failed")
                        .replace("[enchant]", enchantName)));
                }
            } else {
                plugin.sendMessage(player, MrLibColors.colorize(plugin.getMessageManager().getMessage("enchants.enchant-max-level")
                    .replace("[enchant]", enchantName)
                    .replace("[max_level]", String.valueOf(enchantData != null ? enchantData.maxLevel : 1))));
            }
            return false;
        }
        
        // Apply new enchant
        if (applyEnchantToRod(fishingRod, enchantName, 1)) {
            consumeEnchantItem(player, enchantItem);
            plugin.sendMessage(player, MrLibColors.colorize(plugin.getMessageManager().getMessage("enchants.enchant-applied")
                .replace("[enchant]", enchantName)));
            
            // Track enchants applied quest
            plugin.getCommunityQuestIntegration().processEnchantApplication(player, enchantName);
            return true;
        } else {
            plugin.sendMessage(player, MrLibColors.colorize(plugin.getMessageManager().getMessage("enchants.enchant-craft-failed")
                .replace("[enchant]", enchantName)));
        }
        return false;
    }
    
    private boolean isEnchantItem(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return false;
        
        ItemMeta meta = item.getItemMeta();
        // Enchant items are recognised only by a STRING value stored under this plugin's
        // "custom_enchant" key. The item's name and material are not checked.
        NamespacedKey key = new NamespacedKey(plugin, "custom_enchant");
        return meta.getPersistentDataContainer().has(key, PersistentDataType.STRING);
    }
    
    private boolean isFishingRod(ItemStack item) {
        return item != null && item.getType() == Material.FISHING_ROD;
    }
    
    private String getEnchantFromItem(ItemStack item) {
        return enchantManager.getEnchantFromItem(item);
    }
    
    private boolean hasEnchant(ItemStack fishingRod, String enchantName) {
        if (!fishingRod.hasItemMeta()) return false;
        
        ItemMeta meta = fishingRod.getItemMeta();
        // The level is stored per enchant under "custom_enchant_" plus the lowercase enchant name,
        // as an INTEGER. hasEnchant, getEnchantLevel, getEnchantCount and the two writers all have
        // to use this same key format.
        NamespacedKey key = new NamespacedKey(plugin, "custom_enchant_" + enchantName.toLowerCase());
        return meta.getPersistentDataContainer().has(key, PersistentDataType.INTEGER);
    }
    
    private int getEnchantLevel(ItemStack fishingRod, String enchantName) {
        if (!fishingRod.hasItemMeta()) return 0;
        
        ItemMeta meta = fishingRod.getItemMeta();
        NamespacedKey key = new NamespacedKey(plugin, "custom_enchant_" + enchantName.toLowerCase());
        // A missing key yields level 0.
        return meta.getPersistentDataContainer().getOrDefault(key, PersistentDataType.INTEGER, 0);
    }
    
    private int getEnchantCount(ItemStack fishingRod) {
        if (!fishingRod.hasItemMeta()) return 0;
        
        ItemMeta meta = fishingRod.getItemMeta();
        int count = 0;
        
        // Check all possible enchant keys
        for (String enchantName : enchantManager.getEnchantNames()) {
            NamespacedKey key = new NamespacedKey(plugin, "custom_enchant_" + enchantName.toLowerCase());
            if (meta.getPersistentDataContainer().has(key, PersistentDataType.INTEGER)) {
                count++;
            }
        }
        
        return count;
    }
    
    private void consumeEnchantItem(Player player, ItemStack cursor) {
        if (cursor == null) return; // shift-click: the caller takes the item from its slot
        if (cursor.getAmount() > 1) {
            cursor.setAmount(cursor.getAmount() - 1);
            player.setItemOnCursor(cursor);
        } else {
            player.setItemOnCursor(null);
        }
    }
    
    /**
     * Apply a custom enchantment to a fishing rod
     */
    private boolean applyEnchantToRod(ItemStack fishingRod, String enchantName, int level) {
        // Rods without meta are given fresh meta from the server's item factory, so the enchant
        // key and lore have somewhere to be stored.
        if (!fishingRod.hasItemMeta()) {
            fishingRod.setItemMeta(plugin.getServer().getItemFactory().getItemMeta(fishingRod.getType()));
        }
        
        ItemMeta meta = fishingRod.getItemMeta();
        if (meta == null) return false;
        
        // Get enchant data
        EnchantManager.EnchantData enchantData = enchantManager.getEnchant(enchantName);
        if (enchantData == null) return false;
        
        // Store the enchant level in the persistent data container
        NamespacedKey enchantKey = new NamespacedKey(plugin, "custom_enchant_" + enchantName.toLowerCase());
        // The level is written before the lore is built. The lore is only a display of this stored
        // value.
        meta.getPersistentDataContainer().set(enchantKey, PersistentDataType.INTEGER, level);
        
        // Add or update lore
        List<String> lore = meta.getLore();
        if (lore == null) {
            lore = new ArrayList<>();
        }
        
        // Create lore line from enchant data (replace [Level] placeholder)
        String enchantLore = MrLibColors.colorize(enchantData.onItemLore.replace("[Level]", String.valueOf(level)).replace(".LVL", ""));
        
        // Check if this enchant already exists in lore by looking for the enchant name
        boolean foundAndUpdated = false;
        // The matching below relies on the display name with levels stripped. When the pattern is
        // empty, no existing line can match, so a new line is always appended.
        String enchantDisplayPattern = extractEnchantDisplayName(enchantData.onItemLore);
        
        for (int i = 0; i < lore.size(); i++) {
            String loreLine = lore.get(i);
            String strippedLine = org.bukkit.ChatColor.stripColor(loreLine).toLowerCase();
            
            // Check if this lore line contains the enchant name (without level specifics)
            if (!enchantDisplayPattern.isEmpty() && strippedLine.contains(enchantDisplayPattern.toLowerCase()) && 
                (strippedLine.contains("lvl") || strippedLine.matches(".*\\d+.*"))) {
                // Replace the existing enchant lore
                lore.set(i, enchantLore);
                foundAndUpdated = true;
                break;
            }
        }
        
        // If not found, add new lore line
        if (!foundAndUpdated) {
            lore.add(enchantLore);
        }
        
        meta.setLore(lore);
        // The modified meta has to be set back on the stack, because getItemMeta hands out a copy.
        fishingRod.setItemMeta(meta);
        
        return true;
    }
    
    /**
     * Extract the enchantment display name from the onItemLore string
     */
    private String extractEnchantDisplayName(String onItemLore) {
        if (onItemLore == null || onItemLore.isEmpty()) {
            return "";
        }
        
        // Remove color codes
        String cleaned = org.bukkit.ChatColor.stripColor(MrLibColors.colorize(onItemLore));
        
        // Remove level placeholders, numbers and arrow symbols
        cleaned = cleaned.replaceAll("\\[Level\\]", "")
                         .replaceAll("\\.LVL", "")
                         .replaceAll("\\d+", "")
                         .replaceAll("lvl", "")
                         .replaceAll("→", "")
                         .replaceAll("➣", "")
                         .trim();
        
        // Extract just the enchant name (between ">&l" and "<")
        if (cleaned.contains(">&l") && cleaned.contains("<")) {
            int start = cleaned.indexOf(">&l") + 3;
            int end = cleaned.indexOf("<", start);
            if (start < end && end > 0) {
                cleaned = cleaned.substring(start, end).trim();
            }
        }
        
        return cleaned.trim();
    }
    
    /**
     * Upgrades an existing enchant on a fishing rod to a new level
     */
    private boolean upgradeEnchant(ItemStack fishingRod, String enchantName, int newLevel) {
        // Unlike applyEnchantToRod, an upgrade fails on a rod without meta instead of creating
        // meta. This cannot happen in practice, because hasEnchant already required meta.
        if (!fishingRod.hasItemMeta()) return false;
        
        ItemMeta meta = fishingRod.getItemMeta();
        if (meta == null) return false;
        
        // Get enchant data
        EnchantManager.EnchantData enchantData = enchantManager.getEnchant(enchantName);
        if (enchantData == null) return false;
        
        // Update the stored enchant level
        NamespacedKey enchantKey = new NamespacedKey(plugin, "custom_enchant_" + enchantName.toLowerCase());
        meta.getPersistentDataContainer().set(enchantKey, PersistentDataType.INTEGER, newLevel);
        
        // Update lore
        List<String> lore = meta.getLore();
        if (lore == null) {
            lore = new ArrayList<>();
        }
        
        // Create lore line from enchant data (replace [Level] placeholder)
        String newEnchantLore = MrLibColors.colorize(enchantData.onItemLore.replace("[Level]", String.valueOf(newLevel)).replace(".LVL", ""));
        
        // Find and replace the existing enchant lore
        boolean foundAndUpdated = false;
        String enchantDisplayPattern = extractEnchantDisplayName(enchantData.onItemLore);
        
        // Same lore-matching rule as applyEnchantToRod. When no line matches, the new level line
        // is appended and any old line is kept.
        for (int i = 0; i < lore.size(); i++) {
            String loreLine = lore.get(i);
            String strippedLine = org.bukkit.ChatColor.stripColor(loreLine).toLowerCase();
            
            // Check if this lore line contains the enchant name
            if (!enchantDisplayPattern.isEmpty() && strippedLine.contains(enchantDisplayPattern.toLowerCase()) && 
                (strippedLine.contains("lvl") || strippedLine.matches(".*\\d+.*"))) {
                // Replace the existing enchant lore
                lore.set(i, newEnchantLore);
                foundAndUpdated = true;
                break;
            }
        }
        
        // If not found, add new lore line
        if (!foundAndUpdated) {
            lore.add(newEnchantLore);
        }
        
        meta.setLore(lore);
        fishingRod.setItemMeta(meta);
        
        return true;
    }
}
