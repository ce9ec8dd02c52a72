/*
 * Builds inventory menus from YAML configuration. Item sections become ItemStacks with colored
 * names and lore, click actions stored in the persistent data container, optional custom model
 * data, and a glow made from a hidden enchantment. Slot lists are parsed from strings such as
 * "0-8,17" and used to fill an inventory with decorations, configured items and a back button.
 * addDecorations only avoids slots taken by its own entries, while addItems and addBackButton
 * overwrite any slot, so calling them in that order lets items and the back button replace
 * decoration. Text shown in menus passes through stripMessageTags before colorizing, so
 * chat-format tags are removed from titles, names and lore.
 */
package eu.fenvilix.mrultimatefishing.managers;

import eu.fenvilix.mrlibcore.utils.MrLibColors;
import eu.fenvilix.mrultimatefishing.MrUltimateFishing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Holds the plugin, which is also the namespace for every NamespacedKey created here, and the
 * per-menu-type title suffixes read by createInventory.
 */
public abstract class BaseMenuManager {

    protected final MrUltimateFishing plugin;
    /**
     * Keyed by the menuType passed to createInventory, and a type with no entry gets an empty
     * suffix. Nothing in this class writes to it.
     */
    protected final Map<String, String> menuTitleSuffixes = new HashMap<>();

    public BaseMenuManager(MrUltimateFishing plugin) {
        this.plugin = plugin;
    }

    /**
     * Builds an item from a config section and returns plain stone when the section is null. The
     * material name is upper-cased before the enum lookup, so "diamond_sword" matches
     * DIAMOND_SWORD.
     */
    protected ItemStack createMenuItem(ConfigurationSection section) {
        if (section == null) {
            return new ItemStack(Material.STONE);
        }
        
        String materialName = section.getString("material", "STONE");
        
        Material material;
        try {
            material = Material.valueOf(materialName.toUpperCase());
        } catch (IllegalArgumentException e) {
            String fallbackMaterial = "STONE";
            if (plugin != null && plugin.getConfigManager() != null) {
                FileConfiguration config = plugin.getConfigManager().getMainConfig();
                if (config != null) {
                    fallbackMaterial = config.getString("fallback.material", "STONE");
                }
            }
            try {
                material = Material.valueOf(fallbackMaterial.toUpperCase());
            } catch (IllegalArgumentException ex) {
                material = Material.STONE;
            }
        }
        ItemStack item = new ItemStack(material);
        
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            String displayName = section.getString("display-name");
            if (displayName != null) {
                // Tags are stripped before colorizing, so "(!title!)&aShop" becomes a green
                // "Shop".
                meta.setDisplayName(MrLibColors.colorize(stripMessageTags(displayName)));
            }
            
            List<String> lore = section.getStringList("lore");
            List<String> coloredLore = new ArrayList<>();
            if (!lore.isEmpty()) {
                for (String line : lore) {
                    coloredLore.add(MrLibColors.colorize(stripMessageTags(line)));
                }
            }
            
            // Load action and actionclick
            String action = section.getString("action");
            String actionClick = section.getString("actionclick");
            
            // Lore is set only when the config list has lines, so an empty list leaves the item
            // without configured lore.
            if (!coloredLore.isEmpty()) {
                meta.setLore(coloredLore);
            }
            
            // The action and actionclick strings are written under the plugin-namespaced keys
            // "action" and "actionclick", where click handling can read them back from the item's
            // data container. A missing key writes nothing.
            if (action != null || actionClick != null) {
                PersistentDataContainer dataContainer = meta.getPersistentDataContainer();
                if (action != null) {
                    NamespacedKey actionKey = new NamespacedKey(plugin, "action");
                    dataContainer.set(actionKey, PersistentDataType.STRING, action);
                }
                if (actionClick != null) {
                    NamespacedKey actionClickKey = new NamespacedKey(plugin, "actionclick");
                    dataContainer.set(actionClickKey, PersistentDataType.STRING, actionClick);
                }
            }
            
            ConfigurationSection customModelData = section.getConfigurationSection("custom-model-data");
            // Custom model data is applied only when enabled is true, and a missing value then
            // defaults to 0.
            if (customModelData != null && customModelData.getBoolean("enabled", false)) {
                meta.setCustomModelData(customModelData.getInt("value", 0));
            }
            
            boolean glowing = section.getBoolean("glowing", false);
            // The glow is a level-1 Lure enchant, with the true flag allowing it on any item.
            // HIDE_ENCHANTS hides it, so only the enchant shimmer shows.
            if (glowing) {
                meta.addEnchant(Enchantment.LURE, 1, true);
                meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
            }
            
            // Setting the meta back on the item is what applies every change made above.
            item.setItemMeta(meta);
        }
        
        return item;
    }
    
    /**
     * Simpler builder used for decorations and the fallback back button. An unknown material goes
     * straight to STONE without reading the main config, and a null or empty display name or lore
     * is left unset.
     */
    protected ItemStack createMenuItem(String materialName, String displayName, List<String> lore, boolean hasGlow) {
        Material material;
        try {
            material = Material.valueOf(materialName.toUpperCase());
        } catch (IllegalArgumentException e) {
            material = Material.STONE;
        }
        
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            if (displayName != null && !displayName.isEmpty()) {
                meta.setDisplayName(MrLibColors.colorize(stripMessageTags(displayName)));
            }
            if (lore != null && !lore.isEmpty()) {
                List<String> coloredLore = new ArrayList<>();
                for (String line : lore) {
                    coloredLore.add(MrLibColors.colorize(stripMessageTags(line)));
                }
                meta.setLore(coloredLore);
            }
            if (hasGlow) {
                meta.addEnchant(Enchantment.LURE, 1, true);
                meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
            }
            item.setItemMeta(meta);
        }
        return item;
    }
    
    /**
     * Parses a comma list of single slots and inclusive ranges, so "0-2, 7" gives [0, 1, 2, 7],
     * and null or blank input gives an empty list. Entries that fail to parse are skipped without
     * failing the whole list, duplicates are kept, and bounds against an inventory are left to the
     * callers.
     */
    protected List<Integer> parseSlots(String slotsStr) {
        List<Integer> slots = new ArrayList<>();
        if (slotsStr == null || slotsStr.trim().isEmpty()) {
            return slots;
        }
        
        String[] parts = slotsStr.split(",");
        for (String part : parts) {
            part = part.trim();
            if (part.contains("-")) {
                // Only the first two pieces of the split are used, so "1-2-3" yields [1, 2]. A
                // negative number such as "-5" splits into an empty start that fails to parse and
                // is dropped. A reversed range such as "5-2" adds nothing because the loop never
                // runs.
                String[] range = part.split("-");
                try {
                    int start = Integer.parseInt(range[0].trim());
                    int end = Integer.parseInt(range[1].trim());
                    for (int i = start; i <= end; i++) {
                        slots.add(i);
                    }
                } catch (NumberFormatException | ArrayIndexOutOfBoundsException ignored) {}
            } else {
                try {
                    slots.add(Integer.parseInt(part));
                } catch (NumberFormatException ignored) {}
            }
        }
        
        return slots;
    }
    
    /**
     * Places each decoration entry's item into its slots and skips slots outside the inventory.
     * occupiedSlots lives for one call only, so when two decoration entries name the same slot,
     * the entry iterated first keeps it.
     */
    protected void addDecorations(Inventory inventory, ConfigurationSection decorationsSection) {
        if (decorationsSection == null) return;
        
        Set<Integer> occupiedSlots = new HashSet<>();
        
        for (String key : decorationsSection.getKeys(false)) {
            ConfigurationSection decoration = decorationsSection.getConfigurationSection(key);
            if (decoration == null) continue;
            
            String material = decoration.getString("material", "STONE");
            String displayName = decoration.getString("display-name", "");
            String slots = decoration.getString("slots", "");
            List<String> lore = decoration.getStringList("lore");
            
            boolean hasGlow = false;
            List<Integer> glowingSlots = new ArrayList<>();
            // glowing may be a boolean, the string "true" or "false" in any case, another string
            // read as a slot list, or a single number. Any other type leaves glow off.
            Object glowingSetting = decoration.get("glowing");
            if (glowingSetting != null) {
                if (glowingSetting instanceof Boolean) {
                    hasGlow = (Boolean) glowingSetting;
                } else if (glowingSetting instanceof String) {
                    String glowingStr = (String) glowingSetting;
                    if ("true".equalsIgnoreCase(glowingStr)) {
                        hasGlow = true;
                    } else if ("false".equalsIgnoreCase(glowingStr)) {
                        hasGlow = false;
                    } else {
                        glowingSlots = parseSlots(glowingStr);
                    }
                } else if (glowingSetting instanceof Number) {
                    glowingSlots.add(((Number) glowingSetting).intValue());
                }
            }
            
            // Both variants are built up front so that each slot can pick one without rebuilding
            // the item.
            ItemStack regularItem = createMenuItem(material, displayName, lore, false);
            ItemStack glowingItem = createMenuItem(material, displayName, lore, true);
            List<Integer> regularSlots = parseSlots(slots);
            
            // With slots "0-2" and glowing "1,5", the plain item goes in 0 and 2 and the glowing
            // one in 1. The second loop then adds a glowing item in 5.
            for (int slot : regularSlots) {
                if (slot >= 0 && slot < inventory.getSize() && !occupiedSlots.contains(slot)) {
                    boolean shouldGlow = hasGlow || glowingSlots.contains(slot);
                    ItemStack itemToPlace = shouldGlow ? glowingItem : regularItem;
                    inventory.setItem(slot, itemToPlace);
                    occupiedSlots.add(slot);
                }
            }
            
            // Glowing slots not listed in slots still receive the glowing item, so glowing alone
            // can place a decoration.
            for (int slot : glowingSlots) {
                if (slot >= 0 && slot < inventory.getSize() && !regularSlots.contains(slot) && !occupiedSlots.contains(slot)) {
                    inventory.setItem(slot, glowingItem);
                    occupiedSlots.add(slot);
                }
            }
        }
    }
    
    /**
     * Places every entry under the menu section's items key. No occupied set is kept here, so an
     * item replaces whatever is already in the slot. When two entries share a slot, the one
     * iterated later wins.
     */
    protected void addItems(Inventory inventory, ConfigurationSection menuSection) {
        ConfigurationSection items = menuSection.getConfigurationSection("items");
        if (items == null) return;
        
        for (String key : items.getKeys(false)) {
            ConfigurationSection item = items.getConfigurationSection(key);
            if (item == null) continue;
            
            ItemStack menuItem = createMenuItem(item);
            List<Integer> slots = new ArrayList<>();
            
            // slots accepts a range string, a single number or a YAML list. Only numeric list
            // elements are used, so a list of strings adds nothing.
            Object slotsObj = item.get("slots");
            if (slotsObj != null) {
                if (slotsObj instanceof String) {
                    slots = parseSlots((String) slotsObj);
                } else if (slotsObj instanceof Number) {
                    slots.add(((Number) slotsObj).intValue());
                } else if (slotsObj instanceof List) {
                    List<?> slotsList = (List<?>) slotsObj;
                    for (Object slotObj : slotsList) {
                        if (slotObj instanceof Number) {
                            slots.add(((Number) slotObj).intValue());
                        }
                    }
                }
            } else {
                // Without slots, the single slot key is read instead. Its -1 default means an item
                // with neither key is built but never placed.
                int slot = item.getInt("slot", -1);
                if (slot >= 0) {
                    slots.add(slot);
                }
            }
            
            for (int slot : slots) {
                // Slots outside 0 to size-1 are ignored without any error.
                if (slot >= 0 && slot < inventory.getSize()) {
                    ItemStack existingItem = inventory.getItem(slot);
                    if (existingItem != null && existingItem.getType() != Material.AIR && 
                        existingItem.hasItemMeta() && existingItem.getItemMeta().hasDisplayName()) {
                        existingItem.getItemMeta().getDisplayName();
                    }
                    inventory.setItem(slot, menuItem);
                }
            }
        }
    }
    
    /**
     * Picks one of 13 color codes uniformly at random using the calling thread's generator.
     */
    protected String generateRandomColorSuffix() {
        String[] colors = {"&a", "&b", "&c", "&d", "&e", "&f", "&1", "&2", "&3", "&4", "&5", "&6", "&9"};
        return colors[ThreadLocalRandom.current().nextInt(colors.length)];
    }
    
    protected Inventory createInventory(String baseTitle, String menuType, int size) {
        // The suffix is appended before stripping and colorizing, so a "&a" suffix becomes a real
        // color code at the end of the title.
        String colorSuffix = menuTitleSuffixes.getOrDefault(menuType, "");
        String title = MrLibColors.colorize(stripMessageTags(baseTitle + colorSuffix));
        // A null holder creates an inventory that no block or entity owns.
        return Bukkit.createInventory(null, size, title);
    }
    
    /**
     * Returns true only when the item carries a string under the plugin's "navigation" key. A null
     * item or one without meta gives false.
     */
    protected boolean isNavigationItem(ItemStack item) {
        if (item == null || !item.hasItemMeta()) {
            return false;
        }
        
        ItemMeta meta = item.getItemMeta();
        PersistentDataContainer dataContainer = meta.getPersistentDataContainer();
        NamespacedKey navigationKey = new NamespacedKey(plugin, "navigation");
        return dataContainer.has(navigationKey, PersistentDataType.STRING);
    }
    
    /**
     * Returns the string stored under the plugin's "navigation" key, or null when the item is
     * null, has no meta or carries no such value.
     */
    protected String getNavigationIdentifier(ItemStack item) {
        if (item == null || !item.hasItemMeta()) {
            return null;
        }
        
        ItemMeta meta = item.getItemMeta();
        PersistentDataContainer dataContainer = meta.getPersistentDataContainer();
        NamespacedKey navigationKey = new NamespacedKey(plugin, "navigation");
        if (dataContainer.has(navigationKey, PersistentDataType.STRING)) {
            return dataContainer.get(navigationKey, PersistentDataType.STRING);
        }
        return null;
    }
    
    /**
     * Searches the menu's keys section for entries whose type is "back", ignoring case, and stops
     * after the first match, so any later back entries are ignored.
     */
    protected void addBackButton(Inventory inventory, ConfigurationSection menuSection) {
        ConfigurationSection keysSection = menuSection.getConfigurationSection("keys");
        if (keysSection == null) return;
        
        for (String key : keysSection.getKeys(false)) {
            ConfigurationSection keyConfig = keysSection.getConfigurationSection(key);
            if (keyConfig == null) continue;
            
            String type = keyConfig.getString("type", "");
            if (!"back".equalsIgnoreCase(type)) continue;
            
            String slots = keyConfig.getString("slots", "");
            
            // Try to load back button from the messages config first
            ConfigurationSection backConfig = plugin.getMessageManager().getMessagesConfig().getConfigurationSection("MrUltimateFishing.menu-keys.back");
            if (backConfig != null) {
                // The messages config supplies the look, but the action is then forced to "back",
                // overwriting any action that section set through createMenuItem.
                ItemStack backItem = createMenuItem(backConfig);
                ItemMeta meta = backItem.getItemMeta();
                if (meta != null) {
                    PersistentDataContainer dataContainer = meta.getPersistentDataContainer();
                    NamespacedKey actionKey = new NamespacedKey(plugin, "action");
                    dataContainer.set(actionKey, PersistentDataType.STRING, "back");
                    backItem.setItemMeta(meta);
                }
                
                // Placement comes from the key's own slots string in both branches, never from the
                // messages config.
                List<Integer> backSlots = parseSlots(slots);
                for (int slot : backSlots) {
                    if (slot >= 0 && slot < inventory.getSize()) {
                        inventory.setItem(slot, backItem);
                    }
                }
            } else {
                // Fall back to the key's own settings if the messages config has no back entry
                String material = keyConfig.getString("material", "ARROW");
                // The defaults give a red "Back" arrow when the key names no material or display
                // name.
                String displayName = keyConfig.getString("display-name", "&cBack");
                List<String> lore = keyConfig.getStringList("lore");
                
                ItemStack backItem = createMenuItem(material, displayName, lore, false);
                ItemMeta meta = backItem.getItemMeta();
                if (meta != null) {
                    PersistentDataContainer dataContainer = meta.getPersistentDataContainer();
                    NamespacedKey actionKey = new NamespacedKey(plugin, "action");
                    dataContainer.set(actionKey, PersistentDataType.STRING, "back");
                    backItem.setItemMeta(meta);
                }
                
                List<Integer> backSlots = parseSlots(slots);
                for (int slot : backSlots) {
                    if (slot >= 0 && slot < inventory.getSize()) {
                        inventory.setItem(slot, backItem);
                    }
                }
            }
            
            break; // Only add one back button
        }
    }
    
    /**
     * Strip message format tags from text for GUI display
     */
    protected String stripMessageTags(String text) {
        // Null and empty strings are returned unchanged, without trimming.
        if (text == null || text.isEmpty()) {
            return text;
        }
        // Remove format tags like (!message!), (!title!), etc.
        text = text.replaceAll("\\(!message!\\)", "");
        text = text.replaceAll("\\(!title!\\)", "");
        text = text.replaceAll("\\(!subtitle!\\)", "");
        text = text.replaceAll("\\(!actionbar!\\)", "");
        // Matching is case-sensitive, so only these two spellings of noprefix are removed and
        // "(!NoPrefix!)" stays.
        text = text.replaceAll("\\(!noprefix!\\)", "");
        text = text.replaceAll("\\(!NOPREFIX!\\)", "");
        // Tags that take an argument lose the argument too, so "(!sound:ENTITY_CAT!)" disappears.
        // An argument containing "!" stops the match and leaves that tag in place.
        text = text.replaceAll("\\(!hover:[^!]*!\\)", "");
        text = text.replaceAll("\\(!click:[^!]*!\\)", "");
        text = text.replaceAll("\\(!sound:[^!]*!\\)", "");
        text = text.replaceAll("\\(!close!\\)", "");
        // Trimming removes the spaces left where tags were, so "(!title!) &6Fish" becomes
        // "&6Fish".
        return text.trim();
    }
}
