/*
 * Builds and runs a chest menu for viewing and changing one fishing totem. openTotemMenu reads the
 * "totem" menu config, fills an inventory with decoration, upgrade, activation, bonus and
 * information items, and opens it for the player. Each clickable item carries a persistent-data
 * tag (totem_upgrade, totem_activation or totem_bonus) whose string value names its action, and
 * handleInventoryClick routes clicks by that tag. Two pieces of shared state tie the calls
 * together: the set of inventories currently shown as totem menus, and a map from player UUID to
 * the TotemData that player is viewing. Each action that reaches its end saves through
 * TotemManager, refreshes the hologram, then closes and rebuilds the menu so its lore shows the
 * new values.
 */
package eu.fenvilix.mrultimatefishing.managers;

import eu.fenvilix.mrlibcore.utils.MrLibColors;
import eu.fenvilix.mrultimatefishing.MrUltimateFishing;
import eu.fenvilix.mrultimatefishing.PlayerDataManager.PlayerData;
import eu.fenvilix.mrultimatefishing.managers.TotemManager.TotemData;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.ConfigurationSection;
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

/**
 * Relies on BaseMenuManager for the plugin field and for createMenuItem, addDecorations and
 * parseSlots, none of which are declared here; this class adds the totem-specific lore
 * placeholders, item tags and click rules.
 */
public class TotemMenuManager extends BaseMenuManager {
    
    private final TotemManager totemManager;
    /**
     * Keyed by player UUID, holding the totem whose menu that player opened last; a player has at
     * most one entry, so opening a second totem's menu replaces the first. Click handling reads it
     * to know which TotemData to change.
     */
    private final Map<UUID, TotemData> openMenus;
    /**
     * Inventories built by openTotemMenu and not yet closed; membership in this set is the only
     * test the click, drag and close handlers use to decide that an event belongs to a totem menu.
     */
    private final Set<Inventory> activeTotemInventories = new HashSet<>();
    
    /**
     * Called by openTotemMenu for each new menu inventory before it is shown, so the first click
     * on it is already recognised.
     */
    public void registerTotemMenuInventory(Inventory inventory) {
        activeTotemInventories.add(inventory);
    }
    
    /**
     * Called from handleInventoryClose once the menu is closed; a set removal of an inventory that
     * is not present does nothing.
     */
    public void unregisterTotemMenuInventory(Inventory inventory) {
        activeTotemInventories.remove(inventory);
    }
    
    /**
     * Gate shared by handleInventoryClick, handleInventoryClose and handleInventoryDrag; anything
     * not in the set is left to other handlers.
     */
    public boolean isTotemMenuRegistered(Inventory inventory) {
        return activeTotemInventories.contains(inventory);
    }
    
    public TotemMenuManager(MrUltimateFishing plugin, TotemManager totemManager) {
        super(plugin);
        this.totemManager = totemManager;
        this.openMenus = new HashMap<>();
    }
    
    /**
     * Entry point for showing the menu, also used by every click handler to redraw after a change.
     * It stops with a message if Menus/totem.yml is missing from the data folder, or with a
     * different message if the loaded "totem" section is null, so the player can tell a missing
     * file from a failed load.
     */
    public void openTotemMenu(Player player, TotemData totemData) {
        File totemFile = new File(plugin.getDataFolder(), "Menus/totem.yml");
        if (!totemFile.exists()) {
            plugin.sendMessage(player, MrLibColors.colorize(plugin.getMessageManager().getMessage("totem.menu-config-not-found")));
            return;
        }
        
        ConfigurationSection config = plugin.getMenuConfig("totem");
        if (config == null) {
            plugin.sendMessage(player, MrLibColors.colorize(plugin.getMessageManager().getMessage("totem.menu-config-load-failed")));
            return;
        }
        // Falls back to the title "Fish Totem" and 54 slots when the keys are absent. Bukkit's
        // createInventory accepts only multiples of 9, so a configured size such as 50 makes the
        // call below throw.
        String title = MrLibColors.colorize(config.getString("title", "Fish Totem"));
        int size = config.getInt("size", 54);
        
        Inventory inv = Bukkit.createInventory(null, size, title);
        // The inventory is registered and the player's totem stored before openInventory, so both
        // lookups already succeed when the first click arrives. Decorations are placed before the
        // action items, so any action item sharing a slot with a decoration replaces it.
        registerTotemMenuInventory(inv);
        openMenus.put(player.getUniqueId(), totemData);
        addDecorations(inv, config.getConfigurationSection("decorations"));
        addUpgradeItems(inv, config, totemData, player);
        player.openInventory(inv);
    }
    
    /**
     * Places every totem-specific item. A missing "upgrades" section skips everything here,
     * including the activation, bonus and information items, while a missing "activation" or
     * "bonuses" section skips only that group. Each individual add method also returns quietly
     * when its own section is null.
     */
    private void addUpgradeItems(Inventory inv, ConfigurationSection config, TotemData totemData, Player player) {
        ConfigurationSection upgrades = config.getConfigurationSection("upgrades");
        if (upgrades == null) return;
        PlayerData playerData = plugin.getPlayerDataManager().getPlayerData(player);
        addRadiusUpgrade(inv, upgrades.getConfigurationSection("Radius"), totemData, playerData);
        addActiveTimeUpgrade(inv, upgrades.getConfigurationSection("ActiveTime"), totemData, playerData);
        addCooldownUpgrade(inv, upgrades.getConfigurationSection("ReduceCooldown"), totemData, playerData);
        addUpgradeSlotsUpgrade(inv, upgrades.getConfigurationSection("UpgradeSlots"), totemData, playerData);
        ConfigurationSection activation = config.getConfigurationSection("activation");
        if (activation != null) {
            addActivationItem(inv, activation.getConfigurationSection("ActivateTotem"), totemData);
        }
        ConfigurationSection bonuses = config.getConfigurationSection("bonuses");
        if (bonuses != null) {
            addMythicWaterBonus(inv, bonuses.getConfigurationSection("MythicWater"), totemData);
            addFishScaleAmbushBonus(inv, bonuses.getConfigurationSection("FishScaleAmbush"), totemData);
            addRandomDropsBonus(inv, bonuses.getConfigurationSection("RandomDrops"), totemData);
            addExperiencedFishermanBonus(inv, bonuses.getConfigurationSection("ExperiencedFisherman"), totemData);
        }
        // The information item reuses the config entry at decorations.3 and is set after
        // addDecorations has run, so whatever that pass put in the same slot is overwritten by
        // this version with filled-in placeholders.
        addInformationItem(inv, config.getConfigurationSection("decorations.3"), totemData);
    }
    
    /**
     * Pattern shared by the four upgrade builders: build the item from the "Item" subsection,
     * replace [Price], [CurrentLevel], [MaxLevels] and [CurrentBonus] in each lore line, tag the
     * meta with totem_upgrade set to the upgrade's type string, then put it in the first
     * configured slot. If the item has no meta, nothing is placed at all.
     */
    private void addRadiusUpgrade(Inventory inv, ConfigurationSection section, TotemData totemData, PlayerData playerData) {
        if (section == null) return;
        ConfigurationSection itemSection = section.getConfigurationSection("Item");
        if (itemSection == null) return;
        ItemStack item = createMenuItem(itemSection);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            List<String> lore = meta.getLore();
            if (lore != null) {
                List<String> newLore = new ArrayList<>();
                int currentLevel = totemData.getRadiusLevel();
                // Defaults of 10 levels and 10000 scales match those handleUpgradeClick applies
                // for "radius", so the lore and the purchase check agree when the keys are
                // missing.
                int maxLevel = section.getInt("MaxUpgradeLevel", 10);
                int price = section.getInt("PriceforUpgrade", 10000);
                int currentBonus = totemData.getCurrentRadius();
                for (String line : lore) {
                    // Radius is the only bonus shown with a unit; a current radius of 12 turns
                    // "[CurrentBonus]" into "12 blocks".
                    line = line.replace("[Price]", String.valueOf(price))
                              .replace("[CurrentLevel]", String.valueOf(currentLevel))
                              .replace("[MaxLevels]", String.valueOf(maxLevel))
                              .replace("[CurrentBonus]", currentBonus + " blocks");
                    newLore.add(line);
                }
                meta.setLore(newLore);
                // The tag value "radius" is the string that getUpgradeConfig,
                // getCurrentUpgradeLevel and applyUpgrade switch on, so it has to stay in step
                // with those cases.
                PersistentDataContainer container = meta.getPersistentDataContainer();
                NamespacedKey key = new NamespacedKey(plugin, "totem_upgrade");
                container.set(key, PersistentDataType.STRING, "radius");
                item.setItemMeta(meta);
            }
            // Only the first slot parseSlots returns receives the item, and an empty list places
            // nothing. An item with no lore is still placed, but without the tag, so clicking it
            // matches no branch in handleInventoryClick.
            List<Integer> slots = parseSlots(itemSection.getString("slots", ""));
            if (!slots.isEmpty()) {
                inv.setItem(slots.get(0), item);
            }
        }
    }
    
    /**
     * Same steps as the radius builder, with defaults of 25 levels and 20000 scales and the tag
     * value "active_time". The current active time from TotemData is inserted as a bare number.
     */
    private void addActiveTimeUpgrade(Inventory inv, ConfigurationSection section, TotemData totemData, PlayerData playerData) {
        if (section == null) return;
        ConfigurationSection itemSection = section.getConfigurationSection("Item");
        if (itemSection == null) return;
        ItemStack item = createMenuItem(itemSection);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            List<String> lore = meta.getLore();
            if (lore != null) {
                List<String> newLore = new ArrayList<>();
                int currentLevel = totemData.getActiveTimeLevel();
                int maxLevel = section.getInt("MaxUpgradeLevel", 25);
                int price = section.getInt("PriceforUpgrade", 20000);
                int currentBonus = totemData.getCurrentActiveTime();
                for (String line : lore) {
                    line = line.replace("[Price]", String.valueOf(price))
                              .replace("[CurrentLevel]", String.valueOf(currentLevel))
                              .replace("[MaxLevels]", String.valueOf(maxLevel))
                              .replace("[CurrentBonus]", String.valueOf(currentBonus));
                    newLore.add(line);
                }
                meta.setLore(newLore);
                PersistentDataContainer container = meta.getPersistentDataContainer();
                NamespacedKey key = new NamespacedKey(plugin, "totem_upgrade");
                container.set(key, PersistentDataType.STRING, "active_time");
                item.setItemMeta(meta);
            }
            List<Integer> slots = parseSlots(itemSection.getString("slots", ""));
            if (!slots.isEmpty()) {
                inv.setItem(slots.get(0), item);
            }
        }
    }
    
    /**
     * Same steps as the radius builder, with defaults of 15 levels and 50000 scales and the tag
     * value "cooldown". Unlike the others, the shown bonus is not read from TotemData but computed
     * here from config.
     */
    private void addCooldownUpgrade(Inventory inv, ConfigurationSection section, TotemData totemData, PlayerData playerData) {
        if (section == null) return;
        ConfigurationSection itemSection = section.getConfigurationSection("Item");
        if (itemSection == null) return;
        ItemStack item = createMenuItem(itemSection);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            List<String> lore = meta.getLore();
            if (lore != null) {
                List<String> newLore = new ArrayList<>();
                int currentLevel = totemData.getCooldownLevel();
                int maxLevel = section.getInt("MaxUpgradeLevel", 15);
                int price = section.getInt("PriceforUpgrade", 50000);
                // The bonus is the per-level amount times the current level: with the default
                // ForUpgradeGet of 80 and level 3, "[CurrentBonus]" shows 240; at level 0 it shows
                // 0.
                int currentBonus = section.getInt("ForUpgradeGet", 80) * currentLevel;
                for (String line : lore) {
                    line = line.replace("[Price]", String.valueOf(price))
                              .replace("[CurrentLevel]", String.valueOf(currentLevel))
                              .replace("[MaxLevels]", String.valueOf(maxLevel))
                              .replace("[CurrentBonus]", String.valueOf(currentBonus));
                    newLore.add(line);
                }
                meta.setLore(newLore);
                PersistentDataContainer container = meta.getPersistentDataContainer();
                NamespacedKey key = new NamespacedKey(plugin, "totem_upgrade");
                container.set(key, PersistentDataType.STRING, "cooldown");
                item.setItemMeta(meta);
            }
            List<Integer> slots = parseSlots(itemSection.getString("slots", ""));
            if (!slots.isEmpty()) {
                inv.setItem(slots.get(0), item);
            }
        }
    }
    
    /**
     * Same steps as the radius builder, with defaults of 15 levels and 15000 scales and the tag
     * value "upgrade_slots". The shown bonus is the totem's current slot count, not the level.
     */
    private void addUpgradeSlotsUpgrade(Inventory inv, ConfigurationSection section, TotemData totemData, PlayerData playerData) {
        if (section == null) return;
        ConfigurationSection itemSection = section.getConfigurationSection("Item");
        if (itemSection == null) return;
        ItemStack item = createMenuItem(itemSection);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            List<String> lore = meta.getLore();
            if (lore != null) {
                List<String> newLore = new ArrayList<>();
                int currentLevel = totemData.getUpgradeSlotsLevel();
                int maxLevel = section.getInt("MaxUpgradeLevel", 15);
                int price = section.getInt("PriceforUpgrade", 15000);
                int currentBonus = totemData.getCurrentUpgradeSlots();
                for (String line : lore) {
                    line = line.replace("[Price]", String.valueOf(price))
                              .replace("[CurrentLevel]", String.valueOf(currentLevel))
                              .replace("[MaxLevels]", String.valueOf(maxLevel))
                              .replace("[CurrentBonus]", String.valueOf(currentBonus));
                    newLore.add(line);
                }
                meta.setLore(newLore);
                PersistentDataContainer container = meta.getPersistentDataContainer();
                NamespacedKey key = new NamespacedKey(plugin, "totem_upgrade");
                container.set(key, PersistentDataType.STRING, "upgrade_slots");
                item.setItemMeta(meta);
            }
            List<Integer> slots = parseSlots(itemSection.getString("slots", ""));
            if (!slots.isEmpty()) {
                inv.setItem(slots.get(0), item);
            }
        }
    }
    
    /**
     * Read-only summary item: it receives no tag, so clicks on it reach the final return in
     * handleInventoryClick and do nothing. Unlike the builders above, it takes the section itself
     * as the item definition rather than an "Item" subsection.
     */
    private void addInformationItem(Inventory inv, ConfigurationSection section, TotemData totemData) {
        if (section == null) return;
        ItemStack item = createMenuItem(section);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            List<String> lore = meta.getLore();
            if (lore != null) {
                List<String> newLore = new ArrayList<>();
                for (String line : lore) {
                    // The maximum-slots placeholder is filled with the fixed symbol ∞, while the
                    // current, available and used counts come from TotemData.
                    line = line.replace("[UpgradeSlots]", String.valueOf(totemData.getCurrentUpgradeSlots()))
                              .replace("[MaxUpgradeSlots]", "∞")
                              .replace("[AvailableUpgradeSlots]", String.valueOf(totemData.getAvailableUpgradeSlots()))
                              .replace("[UsedUpgradeSlots]", String.valueOf(totemData.getUsedUpgradeSlots()));
                    newLore.add(line);
                }
                meta.setLore(newLore);
                item.setItemMeta(meta);
            }
            List<Integer> slots = parseSlots(section.getString("slots", ""));
            if (!slots.isEmpty()) {
                inv.setItem(slots.get(0), item);
            }
        }
    }
    
    /**
     * Builds the activation toggle, tagged totem_activation with value "activate_totem". Only the
     * key's presence is checked on click, so the value itself is not read back.
     */
    private void addActivationItem(Inventory inv, ConfigurationSection section, TotemData totemData) {
        if (section == null) return;
        ConfigurationSection itemSection = section.getConfigurationSection("Item");
        if (itemSection == null) return;
        ItemStack item = createMenuItem(itemSection);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            List<String> lore = meta.getLore();
            if (lore != null) {
                List<String> newLore = new ArrayList<>();
                for (String line : lore) {
                    String statusText;
                    // Four cases decide the status text. Active and still running shows the time
                    // left. Not active with cooldown left shows the cooldown. Not active with no
                    // cooldown shows ready. Active but no longer running shows "Inactive".
                    // Example: active with 90 seconds left reads "Active (1m 30s remaining)". The
                    // status is the same for every lore line, but it is recomputed once per line.
                    if (totemData.isActive() && totemData.isCurrentlyActive()) {
                        long remainingActive = totemData.getRemainingActiveTime();
                        statusText = "&aActive (&e" + formatTime(remainingActive) + "&a remaining)";
                    } else if (!totemData.isActive() && totemData.getRemainingCooldown() > 0) {
                        long remainingCooldown = totemData.getRemainingCooldown();
                        statusText = "&cCooldown (&e" + formatTime(remainingCooldown) + "&c remaining)";
                    } else if (!totemData.isActive()) {
                        statusText = "&7Ready to activate";
                    } else {
                        statusText = "&cInactive";
                    }
                    // Only lines containing [TotemStatus] change; the colour codes in statusText
                    // are translated before insertion, since the other lore lines are not passed
                    // through colorize here.
                    line = line.replace("[TotemStatus]", MrLibColors.colorize(statusText));
                    newLore.add(line);
                }
                meta.setLore(newLore);
                PersistentDataContainer container = meta.getPersistentDataContainer();
                NamespacedKey key = new NamespacedKey(plugin, "totem_activation");
                container.set(key, PersistentDataType.STRING, "activate_totem");
                item.setItemMeta(meta);
            }
            List<Integer> slots = parseSlots(itemSection.getString("slots", ""));
            if (!slots.isEmpty()) {
                inv.setItem(slots.get(0), item);
            }
        }
    }
    
    /**
     * Toggles the totem's active flag for its owner only. A totem whose active period is still
     * running cannot be switched off, and an inactive totem cannot be switched on while
     * canActivate reports false. In both refusals the remaining time goes into the message's
     * [time] placeholder.
     */
    private void handleActivationClick(Player player, TotemData totemData) {
        if (!totemData.getOwnerId().equals(player.getUniqueId())) {
            plugin.sendMessage(player, MrLibColors.colorize(plugin.getMessageManager().getMessage("totem.only-owner-upgrade")));
            return;
        }
        
        if (totemData.isActive()) {
            if (totemData.isCurrentlyActive()) {
                long remainingActive = totemData.getRemainingActiveTime();
                plugin.sendMessage(player, MrLibColors.colorize(plugin.getMessageManager().getMessage("totem.cannot-deactivate-while-active")
                    .replace("[time]", formatTime(remainingActive))));
                return;
            }
            // This point is reached only when the flag is set but the active period has run out,
            // so the click clears the leftover flag instead of refusing.
            totemData.setActive(false);
        } else {
            if (!totemData.canActivate()) {
                long remainingCooldown = totemData.getRemainingCooldown();
                plugin.sendMessage(player, MrLibColors.colorize(plugin.getMessageManager().getMessage("totem.activation-on-cooldown")
                    .replace("[time]", formatTime(remainingCooldown))));
                return;
            }
            totemData.setActive(true);
        }
        // Saving and refreshing the hologram come after the flag change and before the message,
        // whose key is picked from the new state: "totem.totem-activated" if the flag is now true,
        // otherwise "totem.totem-deactivated".
        totemManager.saveTotemsData();
        totemManager.updateTotemHologram(totemData);
        String messageKey = totemData.isActive() ? "totem.totem-activated" : "totem.totem-deactivated";
        plugin.sendMessage(player, MrLibColors.colorize(plugin.getMessageManager().getMessage(messageKey)));
        // The old view is closed before openTotemMenu builds a fresh inventory, so the new lore
        // reflects the changed flag. Any close handling for the old inventory runs before the new
        // one is registered.
        player.closeInventory();
        openTotemMenu(player, totemData);
    }
    
    /**
     * Formats a second count for lore and messages, dropping leading zero units but keeping
     * trailing ones. For example, 3725 gives "1h 2m 5s", 3600 gives "1h 0m 0s", 125 gives "2m 5s"
     * and 45 gives "45s". Zero or any negative value gives "0s".
     */
    private String formatTime(long seconds) {
        if (seconds <= 0) return "0s";
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        long secs = seconds % 60;
        if (hours > 0) {
            return String.format("%dh %dm %ds", hours, minutes, secs);
        } else if (minutes > 0) {
            return String.format("%dm %ds", minutes, secs);
        } else {
            return String.format("%ds", secs);
        }
    }
    
    /**
     * Pattern shared by the four bonus builders: fetch the active or inactive status message, put
     * it into [BonusStatus], colour each line, tag the meta with totem_bonus set to the bonus type
     * string, and place the item in the first configured slot.
     */
    private void addMythicWaterBonus(Inventory inv, ConfigurationSection section, TotemData totemData) {
        if (section == null) return;
        ConfigurationSection itemSection = section.getConfigurationSection("Item");
        if (itemSection == null) return;
        ItemStack item = createMenuItem(itemSection);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            List<String> lore = meta.getLore();
            if (lore != null) {
                List<String> newLore = new ArrayList<>();
                String bonusStatus;
                if (totemData.isMythicWaterActive()) {
                    bonusStatus = plugin.getMessageManager().getMessage("totem-bonuses.mythic-water.active");
                } else {
                    bonusStatus = plugin.getMessageManager().getMessage("totem-bonuses.mythic-water.inactive");
                }
                for (String line : lore) {
                    // The status message is inserted before colouring, so its colour codes are
                    // translated along with the rest of the line. Each line is passed through
                    // colorize twice.
                    line = line.replace("[BonusStatus]", bonusStatus);
                    line = MrLibColors.colorize(MrLibColors.colorize(line));
                    newLore.add(line);
                }
                meta.setLore(newLore);
                PersistentDataContainer container = meta.getPersistentDataContainer();
                NamespacedKey key = new NamespacedKey(plugin, "totem_bonus");
                container.set(key, PersistentDataType.STRING, "mythic_water");
                item.setItemMeta(meta);
            }
            List<Integer> slots = parseSlots(itemSection.getString("slots", ""));
            if (!slots.isEmpty()) {
                inv.setItem(slots.get(0), item);
            }
        }
    }
    
    /**
     * Same steps as the Mythic Water builder, using the fish-scale-ambush messages and the tag
     * value "fish_scale_ambush".
     */
    private void addFishScaleAmbushBonus(Inventory inv, ConfigurationSection section, TotemData totemData) {
        if (section == null) return;
        ConfigurationSection itemSection = section.getConfigurationSection("Item");
        if (itemSection == null) return;
        ItemStack item = createMenuItem(itemSection);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            List<String> lore = meta.getLore();
            if (lore != null) {
                List<String> newLore = new ArrayList<>();
                String bonusStatus;
                if (totemData.isFishScaleAmbushActive()) {
                    bonusStatus = plugin.getMessageManager().getMessage("totem-bonuses.fish-scale-ambush.active");
                } else {
                    bonusStatus = plugin.getMessageManager().getMessage("totem-bonuses.fish-scale-ambush.inactive");
                }
                for (String line : lore) {
                    line = line.replace("[BonusStatus]", bonusStatus);
                    line = MrLibColors.colorize(MrLibColors.colorize(line));
                    newLore.add(line);
                }
                meta.setLore(newLore);
                PersistentDataContainer container = meta.getPersistentDataContainer();
                NamespacedKey key = new NamespacedKey(plugin, "totem_bonus");
                container.set(key, PersistentDataType.STRING, "fish_scale_ambush");
                item.setItemMeta(meta);
            }
            List<Integer> slots = parseSlots(itemSection.getString("slots", ""));
            if (!slots.isEmpty()) {
                inv.setItem(slots.get(0), item);
            }
        }
    }
    
    /**
     * Same steps as the Mythic Water builder, using the random-drops messages and the tag value
     * "random_drops".
     */
    private void addRandomDropsBonus(Inventory inv, ConfigurationSection section, TotemData totemData) {
        if (section == null) return;
        ConfigurationSection itemSection = section.getConfigurationSection("Item");
        if (itemSection == null) return;
        ItemStack item = createMenuItem(itemSection);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            List<String> lore = meta.getLore();
            if (lore != null) {
                List<String> newLore = new ArrayList<>();
                String bonusStatus;
                if (totemData.isRandomDropsActive()) {
                    bonusStatus = plugin.getMessageManager().getMessage("totem-bonuses.random-drops.active");
                } else {
                    bonusStatus = plugin.getMessageManager().getMessage("totem-bonuses.random-drops.inactive");
                }
                for (String line : lore) {
                    line = line.replace("[BonusStatus]", bonusStatus);
                    line = MrLibColors.colorize(MrLibColors.colorize(line));
                    newLore.add(line);
                }
                meta.setLore(newLore);
                PersistentDataContainer container = meta.getPersistentDataContainer();
                NamespacedKey key = new NamespacedKey(plugin, "totem_bonus");
                container.set(key, PersistentDataType.STRING, "random_drops");
                item.setItemMeta(meta);
            }
            List<Integer> slots = parseSlots(itemSection.getString("slots", ""));
            if (!slots.isEmpty()) {
                inv.setItem(slots.get(0), item);
            }
        }
    }
    
    /**
     * Same steps as the Mythic Water builder, using the experienced-fisherman messages and the tag
     * value "experienced_fisherman".
     */
    private void addExperiencedFishermanBonus(Inventory inv, ConfigurationSection section, TotemData totemData) {
        if (section == null) return;
        ConfigurationSection itemSection = section.getConfigurationSection("Item");
        if (itemSection == null) return;
        ItemStack item = createMenuItem(itemSection);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            List<String> lore = meta.getLore();
            if (lore != null) {
                List<String> newLore = new ArrayList<>();
                String bonusStatus;
                if (totemData.isExperiencedFishermanActive()) {
                    bonusStatus = plugin.getMessageManager().getMessage("totem-bonuses.experienced-fisherman.active");
                } else {
                    bonusStatus = plugin.getMessageManager().getMessage("totem-bonuses.experienced-fisherman.inactive");
                }
                for (String line : lore) {
                    line = line.replace("[BonusStatus]", bonusStatus);
                    line = MrLibColors.colorize(MrLibColors.colorize(line));
                    newLore.add(line);
                }
                meta.setLore(newLore);
                PersistentDataContainer container = meta.getPersistentDataContainer();
                NamespacedKey key = new NamespacedKey(plugin, "totem_bonus");
                container.set(key, PersistentDataType.STRING, "experienced_fisherman");
                item.setItemMeta(meta);
            }
            List<Integer> slots = parseSlots(itemSection.getString("slots", ""));
            if (!slots.isEmpty()) {
                inv.setItem(slots.get(0), item);
            }
        }
    }
    
    /**
     * Returns false only when the clicker is not a player or the event's inventory is not a
     * registered totem menu. Otherwise it returns true, telling the caller the event was consumed,
     * whether or not an action ran.
     */
    public boolean handleInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) return false;
        Player player = (Player) event.getWhoClicked();
        if (!isTotemMenuRegistered(event.getInventory())) return false;
        // The cancel comes before any lookup, so even a click on an empty slot, an untagged item,
        // or a menu with no stored totem cannot move items. getInventory on a click event is the
        // top inventory of the view, so clicks in the player's own inventory while the menu is
        // open are cancelled too.
        event.setCancelled(true);
        TotemData totemData = openMenus.get(player.getUniqueId());
        // A missing entry means the map was cleared while the view stayed open, for example by
        // cleanupPlayerData; the click is then swallowed without doing anything.
        if (totemData == null) return true;
        
        ItemStack clickedItem = event.getCurrentItem();
        if (clickedItem == null || clickedItem.getType() == Material.AIR) return true;
        
        ItemMeta meta = clickedItem.getItemMeta();
        if (meta == null) return true;
        
        PersistentDataContainer container = meta.getPersistentDataContainer();
        NamespacedKey upgradeKey = new NamespacedKey(plugin, "totem_upgrade");
        
        // Tags are tested in a fixed order: upgrade, then activation, then bonus. An item carrying
        // more than one tag only ever triggers the first that matches.
        if (container.has(upgradeKey, PersistentDataType.STRING)) {
            String upgradeType = container.get(upgradeKey, PersistentDataType.STRING);
            handleUpgradeClick(player, totemData, upgradeType);
            return true;
        }
        NamespacedKey activationKey = new NamespacedKey(plugin, "totem_activation");
        if (container.has(activationKey, PersistentDataType.STRING)) {
            handleActivationClick(player, totemData);
            return true;
        }
        NamespacedKey bonusKey = new NamespacedKey(plugin, "totem_bonus");
        if (container.has(bonusKey, PersistentDataType.STRING)) {
            String bonusType = container.get(bonusKey, PersistentDataType.STRING);
            // The click type is passed on because bonuses use a left click to enable and a right
            // click to disable.
            handleBonusClick(player, totemData, bonusType, event.getClick());
            return true;
        }
        
        return true;
    }
    
    /**
     * Purchase flow for one upgrade level. The checks run in this order: ownership, config
     * present, level below the cap, enough fish scales, and for "upgrade_slots" the extra item and
     * fish requirements. Only after all of them pass are the requirement items taken, then the
     * scales, then the level raised and saved.
     */
    private void handleUpgradeClick(Player player, TotemData totemData, String upgradeType) {
        if (!totemData.getOwnerId().equals(player.getUniqueId())) {
            plugin.sendMessage(player, MrLibColors.colorize(plugin.getMessageManager().getMessage("totem.only-owner-upgrade")));
            return;
        }
        ConfigurationSection upgradeConfig = getUpgradeConfig(upgradeType);
        if (upgradeConfig == null) {
            plugin.sendMessage(player, MrLibColors.colorize(plugin.getMessageManager().getMessage("totem.menu-config-not-found")));
            return;
        }
        PlayerData playerData = plugin.getPlayerDataManager().getPlayerData(player);
        int currentLevel = getCurrentUpgradeLevel(totemData, upgradeType);
        // Missing keys take the defaults that the menu shows for each upgrade.
        boolean radius = "radius".equals(upgradeType);
        boolean activeTime = "active_time".equals(upgradeType);
        // Example: for "cooldown" or "upgrade_slots" with no MaxUpgradeLevel key, the nested
        // conditional falls through to 15.
        int maxLevel = upgradeConfig.getInt("MaxUpgradeLevel", radius ? 10 : activeTime ? 25 : 15);
        // A configured MaxUpgradeLevel equal to Integer.MAX_VALUE turns off the cap; any other
        // value stops purchases once the current level has reached it.
        if (maxLevel != Integer.MAX_VALUE && currentLevel >= maxLevel) {
            plugin.sendMessage(player, MrLibColors.colorize(plugin.getMessageManager().getMessage("totem.upgrade-max-level")));
            return;
        }
        // The price chain gives 10000 for radius, 20000 for active_time, 50000 for cooldown and
        // 15000 for anything else, which at this point can only be upgrade_slots, since
        // getUpgradeConfig returned null for other types.
        int price = upgradeConfig.getInt("PriceforUpgrade",
                radius ? 10000 : activeTime ? 20000 : "cooldown".equals(upgradeType) ? 50000 : 15000);
        // This balance check runs before any requirement items are taken, so a player short of
        // scales keeps those items.
        if (playerData.getFishScale() < price) {
            String message = plugin.getMessageManager().getMessage("totem.upgrade-insufficient-scales")
                    .replace("[scales]", String.valueOf(price));
            plugin.sendMessage(player, MrLibColors.colorize(message));
            return;
        }
        // Only the slot upgrade has extra costs. checkUpgradeSlotsRequirements sends its own
        // message when it fails, so this branch just returns.
        if ("upgrade_slots".equals(upgradeType)) {
            if (!checkUpgradeSlotsRequirements(player, upgradeConfig)) {
                return;
            }
            removeUpgradeSlotsRequirements(player, upgradeConfig);
        }
        // removeFishScale reports whether the deduction happened; on false the level is not
        // raised. By this point, requirement items for a slot upgrade have already been taken.
        boolean removed = plugin.getPlayerDataManager().removeFishScale(player, price);
        if (!removed) {
            plugin.sendMessage(player, MrLibColors.colorize(plugin.getMessageManager().getMessage("totem.upgrade-scales-removal-failed")));
            return;
        }
        // The level is raised, then saved and shown on the hologram, and then the menu is rebuilt
        // so the new level and bonus appear in the lore.
        applyUpgrade(totemData, upgradeType);
        totemManager.saveTotemsData();
        totemManager.updateTotemHologram(totemData);
        
        plugin.sendMessage(player, MrLibColors.colorize(plugin.getMessageManager().getMessage("totem.upgrade-purchased")));
        player.closeInventory();
        openTotemMenu(player, totemData);
    }
    
    /**
     * Maps an upgrade tag value to its config subsection: "radius" to Radius, "active_time" to
     * ActiveTime, "cooldown" to ReduceCooldown and "upgrade_slots" to UpgradeSlots. It re-reads
     * the menu config on every click, and returns null for an unknown type or when the config or
     * its "upgrades" section is missing.
     */
    private ConfigurationSection getUpgradeConfig(String upgradeType) {
        ConfigurationSection config = plugin.getMenuConfig("totem");
        if (config == null) {
            return null;
        }
        ConfigurationSection upgrades = config.getConfigurationSection("upgrades");
        if (upgrades == null) return null;
        String section;
        switch (upgradeType) {
            case "radius": section = "Radius"; break;
            case "active_time": section = "ActiveTime"; break;
            case "cooldown": section = "ReduceCooldown"; break;
            case "upgrade_slots": section = "UpgradeSlots"; break;
            default: return null;
        }
        return upgrades.getConfigurationSection(section);
    }
    
    /**
     * Unknown types give level 0; handleUpgradeClick never reaches that case, because
     * getUpgradeConfig has already rejected them.
     */
    private int getCurrentUpgradeLevel(TotemData totemData, String upgradeType) {
        switch (upgradeType) {
            case "radius": return totemData.getRadiusLevel();
            case "active_time": return totemData.getActiveTimeLevel();
            case "cooldown": return totemData.getCooldownLevel();
            case "upgrade_slots": return totemData.getUpgradeSlotsLevel();
            default: return 0;
        }
    }
    
    /**
     * Each case raises its level by exactly one. For "upgrade_slots", updateAvailableSlots runs
     * afterwards so the available count reflects the new level before the save. An unknown type
     * changes nothing.
     */
    private void applyUpgrade(TotemData totemData, String upgradeType) {
        switch (upgradeType) {
            case "radius":
                totemData.setRadiusLevel(totemData.getRadiusLevel() + 1);
                break;
            case "active_time":
                totemData.setActiveTimeLevel(totemData.getActiveTimeLevel() + 1);
                break;
            case "cooldown":
                totemData.setCooldownLevel(totemData.getCooldownLevel() + 1);
                break;
            case "upgrade_slots":
                totemData.setUpgradeSlotsLevel(totemData.getUpgradeSlotsLevel() + 1);
                totemData.updateAvailableSlots();
                break;
        }
    }
    
    /**
     * After the owner check, dispatches to the matching bonus handler by tag value. The save,
     * hologram refresh and menu rebuild run even when the handler changed nothing, such as an
     * unknown type or a click that is neither left nor right.
     */
    private void handleBonusClick(Player player, TotemData totemData, String bonusType, ClickType clickType) {
        if (!totemData.getOwnerId().equals(player.getUniqueId())) {
            plugin.sendMessage(player, MrLibColors.colorize(plugin.getMessageManager().getMessage("totem.only-owner-upgrade")));
            return;
        }
        
        if ("mythic_water".equals(bonusType)) {
            handleMythicWaterClick(player, totemData, clickType);
        } else if ("fish_scale_ambush".equals(bonusType)) {
            handleFishScaleAmbushClick(player, totemData, clickType);
        } else if ("random_drops".equals(bonusType)) {
            handleRandomDropsClick(player, totemData, clickType);
        } else if ("experienced_fisherman".equals(bonusType)) {
            handleExperiencedFishermanClick(player, totemData, clickType);
        }
        totemManager.saveTotemsData();
        totemManager.updateTotemHologram(totemData);
        player.closeInventory();
        openTotemMenu(player, totemData);
    }
    
    /**
     * A left click enables Mythic Water only if it is off and at least 5 upgrade slots are free; a
     * right click disables it if it is on. After each change, updateAvailableSlots recomputes the
     * free slots. Other click types, such as shift-clicks, do nothing.
     */
    private void handleMythicWaterClick(Player player, TotemData totemData, ClickType clickType) {
        if (clickType == ClickType.LEFT) {
            if (!totemData.isMythicWaterActive()) {
                if (totemData.getAvailableUpgradeSlots() >= 5) {
                    totemData.setMythicWaterActive(true);
                    totemData.updateAvailableSlots();
                    plugin.sendMessage(player, MrLibColors.colorize(plugin.getMessageManager().getMessage("totem-bonuses.mythic-water.activated")));
                } else {
                    plugin.sendMessage(player, MrLibColors.colorize(plugin.getMessageManager().getMessage("totem-bonuses.mythic-water.insufficient-slots")));
                }
            } else {
                plugin.sendMessage(player, MrLibColors.colorize(plugin.getMessageManager().getMessage("totem-bonuses.mythic-water.already-active")));
            }
        } else if (clickType == ClickType.RIGHT) {
            if (totemData.isMythicWaterActive()) {
                totemData.setMythicWaterActive(false);
                totemData.updateAvailableSlots();
                plugin.sendMessage(player, MrLibColors.colorize(plugin.getMessageManager().getMessage("totem-bonuses.mythic-water.deactivated")));
            } else {
                plugin.sendMessage(player, MrLibColors.colorize(plugin.getMessageManager().getMessage("totem-bonuses.mythic-water.already-inactive")));
            }
        }
    }
    
    /**
     * Same rules as Mythic Water, but enabling Fish Scale Ambush needs at least 4 free upgrade
     * slots.
     */
    private void handleFishScaleAmbushClick(Player player, TotemData totemData, ClickType clickType) {
        if (clickType == ClickType.LEFT) {
            if (!totemData.isFishScaleAmbushActive()) {
                if (totemData.getAvailableUpgradeSlots() >= 4) {
                    totemData.setFishScaleAmbushActive(true);
                    totemData.updateAvailableSlots();
                    plugin.sendMessage(player, MrLibColors.colorize(plugin.getMessageManager().getMessage("totem-bonuses.fish-scale-ambush.activated")));
                } else {
                    plugin.sendMessage(player, MrLibColors.colorize(plugin.getMessageManager().getMessage("totem-bonuses.fish-scale-ambush.insufficient-slots")));
                }
            } else {
                plugin.sendMessage(player, MrLibColors.colorize(plugin.getMessageManager().getMessage("totem-bonuses.fish-scale-ambush.already-active")));
            }
        } else if (clickType == ClickType.RIGHT) {
            if (totemData.isFishScaleAmbushActive()) {
                totemData.setFishScaleAmbushActive(false);
                totemData.updateAvailableSlots();
                plugin.sendMessage(player, MrLibColors.colorize(plugin.getMessageManager().getMessage("totem-bonuses.fish-scale-ambush.deactivated")));
            } else {
                plugin.sendMessage(player, MrLibColors.colorize(plugin.getMessageManager().getMessage("totem-bonuses.fish-scale-ambush.already-inactive")));
            }
        }
    }
    
    /**
     * Same rules as Mythic Water, but enabling Random Drops needs only 2 free upgrade slots.
     */
    private void handleRandomDropsClick(Player player, TotemData totemData, ClickType clickType) {
        if (clickType == ClickType.LEFT) {
            if (!totemData.isRandomDropsActive()) {
                if (totemData.getAvailableUpgradeSlots() >= 2) {
                    totemData.setRandomDropsActive(true);
                    totemData.updateAvailableSlots();
                    plugin.sendMessage(player, MrLibColors.colorize(plugin.getMessageManager().getMessage("totem-bonuses.random-drops.activated")));
                } else {
                    plugin.sendMessage(player, MrLibColors.colorize(plugin.getMessageManager().getMessage("totem-bonuses.random-drops.insufficient-slots")));
                }
            } else {
                plugin.sendMessage(player, MrLibColors.colorize(plugin.getMessageManager().getMessage("totem-bonuses.random-drops.already-active")));
            }
        } else if (clickType == ClickType.RIGHT) {
            if (totemData.isRandomDropsActive()) {
                totemData.setRandomDropsActive(false);
                totemData.updateAvailableSlots();
                plugin.sendMessage(player, MrLibColors.colorize(plugin.getMessageManager().getMessage("totem-bonuses.random-drops.deactivated")));
            } else {
                plugin.sendMessage(player, MrLibColors.colorize(plugin.getMessageManager().getMessage("totem-bonuses.random-drops.already-inactive")));
            }
        }
    }
    
    /**
     * Same rules as Mythic Water, but enabling Experienced Fisherman needs at least 3 free upgrade
     * slots.
     */
    private void handleExperiencedFishermanClick(Player player, TotemData totemData, ClickType clickType) {
        if (clickType == ClickType.LEFT) {
            if (!totemData.isExperiencedFishermanActive()) {
                if (totemData.getAvailableUpgradeSlots() >= 3) {
                    totemData.setExperiencedFishermanActive(true);
                    totemData.updateAvailableSlots();
                    plugin.sendMessage(player, MrLibColors.colorize(plugin.getMessageManager().getMessage("totem-bonuses.experienced-fisherman.activated")));
                } else {
                    plugin.sendMessage(player, MrLibColors.colorize(plugin.getMessageManager().getMessage("totem-bonuses.experienced-fisherman.insufficient-slots")));
                }
            } else {
                plugin.sendMessage(player, MrLibColors.colorize(plugin.getMessageManager().getMessage("totem-bonuses.experienced-fisherman.already-active")));
            }
        } else if (clickType == ClickType.RIGHT) {
            if (totemData.isExperiencedFishermanActive()) {
                totemData.setExperiencedFishermanActive(false);
                totemData.updateAvailableSlots();
                plugin.sendMessage(player, MrLibColors.colorize(plugin.getMessageManager().getMessage("totem-bonuses.experienced-fisherman.deactivated")));
            } else {
                plugin.sendMessage(player, MrLibColors.colorize(plugin.getMessageManager().getMessage("totem-bonuses.experienced-fisherman.already-inactive")));
            }
        }
    }
    
    /**
     * Checks the slot upgrade's extra costs without taking anything. "Items" holds entries of the
     * form NAME:count, and the first item the player lacks stops the check with a message naming
     * it. The optional "Fishes" section is then checked against rare and epic counts.
     */
    private boolean checkUpgradeSlotsRequirements(Player player, ConfigurationSection config) {
        List<String> itemRequirements = config.getStringList("Items");
        for (String requirement : itemRequirements) {
            String[] parts = requirement.split(":");
            // An entry with no colon or with more than one is skipped, so it adds no requirement.
            if (parts.length != 2) continue;
            String materialName = parts[0];
            // A count that is not a whole number makes parseInt throw NumberFormatException, which
            // ends the whole click handling.
            int needed = Integer.parseInt(parts[1]);
            if (countCustomItems(player, materialName) < needed) {
                String message = plugin.getMessageManager().getMessage("totem.upgrade-missing-items")
                        .replace("[amount]", String.valueOf(needed))
                        .replace("[item]", materialName);
                plugin.sendMessage(player, MrLibColors.colorize(message));
                return false;
            }
        }
        // The fish condition passes when either rarity is satisfied and fails only when both are
        // short. With Rare 3 and Epic 1, a player holding 0 rare and 1 epic fish passes. A missing
        // key defaults to 0, and any count meets 0, so leaving out Rare or Epic makes this check
        // always pass.
        ConfigurationSection fishSection = config.getConfigurationSection("Fishes");
        if (fishSection != null) {
            int rareNeeded = fishSection.getInt("Rare", 0);
            int epicNeeded = fishSection.getInt("Epic", 0);
            boolean hasRare = countFishByRarity(player, "RARE") >= rareNeeded;
            boolean hasEpic = countFishByRarity(player, "EPIC") >= epicNeeded;
            if (!hasRare && !hasEpic) {
                String message = plugin.getMessageManager().getMessage("totem.upgrade-missing-fish")
                        .replace("[rare]", String.valueOf(rareNeeded))
                        .replace("[epic]", String.valueOf(epicNeeded));
                plugin.sendMessage(player, MrLibColors.colorize(message));
                return false;
            }
        }
        return true;
    }
    
    /**
     * Takes what checkUpgradeSlotsRequirements verified, using the same parsing and skip rules for
     * "Items". It must run only after that check succeeds, because it removes whatever it finds
     * without checking totals.
     */
    private void removeUpgradeSlotsRequirements(Player player, ConfigurationSection config) {
        List<String> itemRequirements = config.getStringList("Items");
        for (String requirement : itemRequirements) {
            String[] parts = requirement.split(":");
            if (parts.length != 2) continue;
            String customItemId = parts[0];
            int needed = Integer.parseInt(parts[1]);
            removeCustomItems(player, customItemId, needed);
        }
        ConfigurationSection fishSection = config.getConfigurationSection("Fishes");
        if (fishSection != null) {
            int rareNeeded = fishSection.getInt("Rare", 0);
            int epicNeeded = fishSection.getInt("Epic", 0);
            // The fish are taken from one rarity only: rare fish when there are enough, otherwise
            // epic ones. Someone who qualifies both ways therefore pays in rare fish.
            if (countFishByRarity(player, "RARE") >= rareNeeded) {
                removeFishByRarity(player, "RARE", rareNeeded);
            } else if (countFishByRarity(player, "EPIC") >= epicNeeded) {
                removeFishByRarity(player, "EPIC", epicNeeded);
            }
        }
    }
    
    /**
     * Counts items in the player's inventory whose custom_drop_type tag equals the mapped type
     * name, summing stack sizes. For example, stacks of 3 and 5 crab claws give 8. Untagged items
     * are ignored, whatever their material.
     */
    private int countCustomItems(Player player, String materialName) {
        int count = 0;
        String targetCustomType = getCustomItemType(materialName);
        for (ItemStack item : player.getInventory().getContents()) {
            if (item == null || item.getType() == Material.AIR) continue;
            ItemMeta meta = item.getItemMeta();
            if (meta == null) continue;
            PersistentDataContainer container = meta.getPersistentDataContainer();
            NamespacedKey key = new NamespacedKey(plugin, "custom_drop_type");
            if (container.has(key, PersistentDataType.STRING)) {
                String customType = container.get(key, PersistentDataType.STRING);
                if (targetCustomType.equals(customType)) {
                    count += item.getAmount();
                }
            }
        }
        return count;
    }
    /**
     * Turns a config requirement name into the value stored in the custom_drop_type tag.
     * "CRAB_SHELL" gives "crab-shell", and a name not listed falls back to lower case with
     * underscores turned into hyphens, so "FISH_BONE" gives "fish-bone".
     */
    private String getCustomItemType(String materialName) {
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
     * The generic names "RARE" and "EPIC" (any case) are replaced by the rarity names from the
     * config manager; any other string is upper-cased. Items are matched on the muf_fish_rarity
     * tag, ignoring case, and their stack sizes are summed.
     */
    private int countFishByRarity(Player player, String rarity) {
        int count = 0;
        String actualRarity;
        if ("RARE".equalsIgnoreCase(rarity)) {
            actualRarity = plugin.getConfigManager().getRareRarity();
        } else if ("EPIC".equalsIgnoreCase(rarity)) {
            actualRarity = plugin.getConfigManager().getEpicRarity();
        } else {
            actualRarity = rarity.toUpperCase();
        }
        
        for (ItemStack item : player.getInventory().getContents()) {
            if (item == null || item.getType() == Material.AIR) continue;
            ItemMeta meta = item.getItemMeta();
            if (meta == null) continue;
            PersistentDataContainer container = meta.getPersistentDataContainer();
            // This key uses the fixed namespace "mrultimatefishing" rather than the plugin
            // instance used for the other keys in this class.
            NamespacedKey key = new NamespacedKey("mrultimatefishing", "muf_fish_rarity");
            if (container.has(key, PersistentDataType.STRING)) {
                String itemRarity = container.get(key, PersistentDataType.STRING);
                if (actualRarity.equalsIgnoreCase(itemRarity)) {
                    count += item.getAmount();
                }
            }
        }
        return count;
    }
    
    /**
     * Walks the inventory in order, taking whole matching stacks until the remainder is smaller
     * than a stack, then trimming that stack. Example: for 6 items over stacks of 3 and 5, the
     * first stack is set to 0 leaving 3, then the second drops to 2. If fewer exist, it removes
     * what it finds and stops.
     */
    private void removeCustomItems(Player player, String materialName, int amount) {
        int remaining = amount;
        String targetCustomType = getCustomItemType(materialName);
        
        for (ItemStack item : player.getInventory().getContents()) {
            if (item == null || item.getType() == Material.AIR) continue;
            // The loop stops at the first non-empty slot after the amount is met, so no later
            // stack is touched. Empty slots before that are skipped by the check above.
            if (remaining <= 0) break;
            ItemMeta meta = item.getItemMeta();
            if (meta == null) continue;
            PersistentDataContainer container = meta.getPersistentDataContainer();
            NamespacedKey key = new NamespacedKey(plugin, "custom_drop_type");
            if (container.has(key, PersistentDataType.STRING)) {
                String customType = container.get(key, PersistentDataType.STRING);
                if (targetCustomType.equals(customType)) {
                    int itemAmount = item.getAmount();
                    if (itemAmount <= remaining) {
                        remaining -= itemAmount;
                        item.setAmount(0);
                    } else {
                        item.setAmount(itemAmount - remaining);
                        remaining = 0;
                    }
                }
            }
        }
    }
    
    /**
     * Same removal walk as removeCustomItems, but matching on the fish rarity tag, with the same
     * rarity-name mapping as countFishByRarity.
     */
    private void removeFishByRarity(Player player, String rarity, int amount) {
        int remaining = amount;
        String actualRarity;
        if ("RARE".equalsIgnoreCase(rarity)) {
            actualRarity = plugin.getConfigManager().getRareRarity();
        } else if ("EPIC".equalsIgnoreCase(rarity)) {
            actualRarity = plugin.getConfigManager().getEpicRarity();
        } else {
            actualRarity = rarity.toUpperCase();
        }
        for (ItemStack item : player.getInventory().getContents()) {
            if (item == null || item.getType() == Material.AIR) continue;
            if (remaining <= 0) break;
            
            ItemMeta meta = item.getItemMeta();
            if (meta == null) continue;
            PersistentDataContainer container = meta.getPersistentDataContainer();
            NamespacedKey key = new NamespacedKey("mrultimatefishing", "muf_fish_rarity");
            
            if (container.has(key, PersistentDataType.STRING)) {
                String itemRarity = container.get(key, PersistentDataType.STRING);
                if (actualRarity.equalsIgnoreCase(itemRarity)) {
                    int itemAmount = item.getAmount();
                    if (itemAmount <= remaining) {
                        remaining -= itemAmount;
                        item.setAmount(0);
                    } else {
                        item.setAmount(itemAmount - remaining);
                        remaining = 0;
                    }
                }
            }
        }
    }
    
    /**
     * Clears both the player's map entry and the inventory's registration, but only for totem
     * menus. It returns true for a totem menu and false otherwise, including when the closer is
     * not a player.
     */
    public boolean handleInventoryClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player)) return false;
        Player player = (Player) event.getPlayer();
        if (isTotemMenuRegistered(event.getInventory())) {
            openMenus.remove(player.getUniqueId());
            unregisterTotemMenuInventory(event.getInventory());
            return true;
        }
        return false;
    }
    
    /**
     * Drags are cancelled as a whole for any view whose top inventory is a registered menu, since
     * a single drag can span several slots that click handling never sees one by one.
     */
    public boolean handleInventoryDrag(InventoryDragEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) return false;
        if (isTotemMenuRegistered(event.getInventory())) {
            event.setCancelled(true);
            return true;
        }
        return false;
    }
    
    /**
     * Drops only the player's map entry; the inventory stays in activeTotemInventories until a
     * close event for it reaches handleInventoryClose.
     */
    public void cleanupPlayerData(Player player) {
        openMenus.remove(player.getUniqueId());
    }
}
