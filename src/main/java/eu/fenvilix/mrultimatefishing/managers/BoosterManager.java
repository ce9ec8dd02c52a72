/*
 * Gives players timed fishing boosters. Items built from the boosters config carry a booster ID in
 * their persistent data. Right-clicking such an item activates the configured booster and uses up
 * one item, and other code then reads the current multiplier or rarity chance. Active boosters are
 * kept per player UUID, at most one per BoosterType, in a map shared by activation, the expiry
 * task of each booster and the getters. Expired entries leave the map lazily: the expiry task,
 * getBoosterMultiplier, getActiveBoosters and cleanupExpiredBoosters prune them, while
 * getRarityBoostChance only ignores them.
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
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitRunnable;

public class BoosterManager implements Listener {
    
    private final MrUltimateFishing plugin;
    /**
     * Player UUID to that player's boosters by type, so a player holds at most one booster of each
     * type. A player's entry is dropped whenever their inner map becomes empty.
     */
    private final Map<UUID, Map<BoosterType, ActiveBooster>> activeBoosters;
    
    public BoosterManager(MrUltimateFishing plugin) {
        this.plugin = plugin;
        this.activeBoosters = new ConcurrentHashMap<>();
        // Constructing the manager registers it as a listener at once, so each instance handles
        // interact events on its own.
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }
    
    // Správa typu boosteru
    public enum BoosterType {
        XP, FISHSCALES, SELLBOOST, RARITY, GUTBOOST, CRABBOOST
    }
    
    // Správa aktivního boosteru
    public static class ActiveBooster {
        /**
         * Holds the config values captured at activation. Config edits after activation do not
         * change a running booster.
         */
        private final BoosterType type;
        private final double value;
        private final String rarity;
        private long startTime;
        private long duration;
        
        public ActiveBooster(BoosterType type, double value, String rarity, long duration) {
            this.type = type;
            this.value = value;
            this.rarity = rarity;
            // The start time is fixed here, and only the duration grows later.
            this.startTime = System.currentTimeMillis();
            this.duration = duration;
        }
        
        public boolean isExpired() {
            // For example, with startTime 10,000 and duration 60,000 ms, this turns true only once
            // the clock passes 70,000.
            return System.currentTimeMillis() > (startTime + duration);
        }
        
        public long getRemainingTime() {
            long remaining = (startTime + duration) - System.currentTimeMillis();
            // Clamped to zero so an expired booster never reports a negative remaining time.
            return Math.max(0, remaining);
        }
        
        public void extendDuration(long additionalDuration) {
            // Adding to the duration rather than restarting the timer keeps the unused time. With
            // 20 s left, an extension of 60,000 ms leaves 80 s.
            this.duration += additionalDuration;
        }
        
        // Gettery
        public BoosterType getType() { return type; }
        public double getValue() { return value; }
        public String getRarity() { return rarity; }
        public long getDuration() { return duration; }
    }
    
    // Vytvoření booster itemu
    public ItemStack createBoosterItem(int boosterId) {
        // Reads the booster at MrUltimateFishing.Boosters.<id>. This method returns null when this
        // section, its Item subsection or the item meta is missing.
        ConfigurationSection boosterSection = plugin.getConfigManager().getBoostersConfig().getConfigurationSection("MrUltimateFishing.Boosters." + boosterId);
        if (boosterSection == null) return null;
        
        ConfigurationSection itemSection = boosterSection.getConfigurationSection("Item");
        if (itemSection == null) return null;
        
        String materialName = itemSection.getString("material", "DIAMOND_SWORD");
        Material material;
        try {
            // An unknown material name falls back to DIAMOND_SWORD instead of failing.
            material = Material.valueOf(materialName.toUpperCase());
        } catch (IllegalArgumentException e) {
            material = Material.DIAMOND_SWORD;
        }
        
        ItemStack item = new ItemStack(material, 1);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return null;
        
        // Display name
        String displayName = itemSection.getString("display-name", "&6Booster");
        displayName = MrLibColors.colorize(displayName);
        meta.setDisplayName(displayName);
        
        // Lore s náhradou placeholdrů
        List<String> lore = itemSection.getStringList("lore");
        List<String> coloredLore = new ArrayList<>();
        
        for (String line : lore) {
            // Colouring runs before substitution, so the substituted values are inserted after
            // colouring.
            line = MrLibColors.colorize(line);
            
            // Nahrazení placeholdrů
            ConfigurationSection booster = boosterSection.getConfigurationSection("Booster");
            // The Booster values are read again for each lore line. Lines are left as written when
            // that section is absent.
            if (booster != null) {
                double value = booster.getDouble("value", 1.0);
                int duration = booster.getInt("duration", 60);
                String rarity = booster.getString("rarity", "");
                
                line = replacePlaceholder(line, "value", String.valueOf(value));
                // The duration is shown as the raw config number of seconds. For example, "Lasts
                // %duration%s" with duration 120 becomes "Lasts 120s".
                line = replacePlaceholder(line, "duration", String.valueOf(duration));
                line = replacePlaceholder(line, "rarity", rarity);
                
                // Capitalised placeholder names are replaced as well, because replacement is
                // case-sensitive.
                line = replacePlaceholder(line, "Value", String.valueOf(value));
                line = replacePlaceholder(line, "Duration", String.valueOf(duration));
                line = replacePlaceholder(line, "Rarity", rarity);
            }
            
            coloredLore.add(line);
        }
        
        meta.setLore(coloredLore);
        
        // Glowing - přidá LURE enchantment a skryje ho
        if (itemSection.getBoolean("glowing", false)) {
            // The enchantment only makes the item glow. HIDE_ENCHANTS keeps it out of the tooltip.
            meta.addEnchant(Enchantment.LURE, 1, true);
            meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
        }
        
        // Custom Model Data
        ConfigurationSection customModelData = itemSection.getConfigurationSection("custom-model-data");
        if (customModelData != null && customModelData.getBoolean("enabled", false)) {
            meta.setCustomModelData(customModelData.getInt("value", 0));
        }
        
        // Uložení booster ID do PDC
        PersistentDataContainer dataContainer = meta.getPersistentDataContainer();
        NamespacedKey boosterKey = new NamespacedKey(plugin, "booster_id");
        // onPlayerInteract looks for this same key and INTEGER type, so both places must stay in
        // step.
        dataContainer.set(boosterKey, PersistentDataType.INTEGER, boosterId);
        
        item.setItemMeta(meta);
        return item;
    }
    
    // Pomocná metoda pro nahrazení placeholdrů
    private String replacePlaceholder(String text, String placeholder, String value) {
        // A null argument returns the text untouched. This covers a message missing from the
        // message manager.
        if (text == null || placeholder == null || value == null) {
            return text;
        }
        
        // Nahrazuj RŮZNÉ VARIANTY placeholderu
        text = text.replace("%" + placeholder + "%", value);    // %value%
        text = text.replace("[" + placeholder + "]", value);    // [value]
        text = text.replace("{" + placeholder + "}", value);    // {value}
        text = text.replace("<" + placeholder + ">", value);    // <value>
        
        return text;
    }
    
    // Aktivace boosteru po right-click event
    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        ItemStack item = event.getItem();
        
        // Items without meta cannot carry the booster key, so they are skipped before the meta is
        // read.
        if (item == null || !item.hasItemMeta()) return;
        
        ItemMeta meta = item.getItemMeta();
        PersistentDataContainer dataContainer = meta.getPersistentDataContainer();
        NamespacedKey boosterKey = new NamespacedKey(plugin, "booster_id");
        
        // Items without the booster key pass through untouched, so the event is left alone for
        // everything else.
        if (dataContainer.has(boosterKey, PersistentDataType.INTEGER)) {
            // Pouze na right-click
            if (!event.getAction().name().contains("RIGHT_CLICK")) return;
            
            // Cancelled before activation is tried, so the item's normal right-click use is
            // blocked even when activation fails.
            event.setCancelled(true);
            
            int boosterId = dataContainer.get(boosterKey, PersistentDataType.INTEGER);
            // No item is consumed when activateBooster returns false, for example on a type
            // conflict or a missing config section.
            if (!activateBooster(player, boosterId)) return;
            
            // Odebrání 1 usage
            if (item.getAmount() > 1) {
                // A stack loses one item. A single item clears the slot of the hand that was used,
                // so an off-hand booster is not taken from the main hand.
                item.setAmount(item.getAmount() - 1);
            } else if (event.getHand() == EquipmentSlot.OFF_HAND) {
                player.getInventory().setItemInOffHand(null);
            } else {
                player.getInventory().setItemInMainHand(null);
            }
        }
    }
    
    // Aktivace boosteru
    public boolean activateBooster(Player player, int boosterId) {
        ConfigurationSection boosterSection = plugin.getConfigManager().getBoostersConfig().getConfigurationSection("MrUltimateFishing.Boosters." + boosterId);
        if (boosterSection == null) return false;
        
        ConfigurationSection booster = boosterSection.getConfigurationSection("Booster");
        if (booster == null) return false;
        
        // The type defaults to XP. An unknown name is logged and rejected, and no item is
        // consumed.
        String typeString = booster.getString("type", "XP").toUpperCase();
        BoosterType type;
        try {
            type = BoosterType.valueOf(typeString);
        } catch (IllegalArgumentException e) {
            plugin.getLogger().warning("Invalid booster type: " + typeString);
            return false;
        }
        
        double value = booster.getDouble("value", 1.0);
        String rarity = booster.getString("rarity", "");
        int durationSeconds = booster.getInt("duration", 60);
        // The duration is given in seconds in the config. For example, 90 becomes 90,000 ms here
        // and a first check after 1,800 ticks below.
        long durationMs = durationSeconds * 1000L;
        
        // Kontrola, zda již existuje booster stejného typu a hodnoty
        Map<BoosterType, ActiveBooster> playerBoosters = activeBoosters.computeIfAbsent(
            player.getUniqueId(), k -> new HashMap<>()
        );
        
        // Only one booster per type per player is allowed. A second booster of the same type
        // either extends the first one or is refused.
        if (playerBoosters.containsKey(type)) {
            ActiveBooster existingBooster = playerBoosters.get(type);
            
            // Pokud je stejné hodnoty - přidá čas
            if (Math.abs(existingBooster.getValue() - value) < 0.001) {
                // Only the stored duration is extended. The task from the first activation checks
                // every second from its original time until the extended booster has expired.
                existingBooster.extendDuration(durationMs);
                
                // An extension reports only the added seconds, not the new total.
                String message = plugin.getMessageManager().getMessage("boosters.extended");
                message = replacePlaceholder(message, "type", type.name());
                message = replacePlaceholder(message, "duration", String.valueOf(durationSeconds));
                plugin.sendMessage(player, MrLibColors.colorize(message));
                return true;
            } else {
                // Jiné hodnoty - nelze aktivovat
                String message = plugin.getMessageManager().getMessage("boosters.conflict");
                // Refused when the values differ by 0.001 or more; for example, a 2.0 XP booster
                // blocks a 1.5 one. Returning false keeps the item.
                message = replacePlaceholder(message, "type", type.name().toLowerCase());
                plugin.sendMessage(player, MrLibColors.colorize(message));
                return false;
            }
        }
        
        // Vytvoření nového aktivního boosteru
        ActiveBooster activeBooster = new ActiveBooster(type, value, rarity, durationMs);
        // Storing the booster before scheduling its task lets the task recognise its own instance
        // by identity.
        playerBoosters.put(type, activeBooster);
        
        // Zpráva o aktivaci
        String message = plugin.getMessageManager().getMessage("boosters.activated");
        message = replacePlaceholder(message, "type", type.name());
        message = replacePlaceholder(message, "value", String.valueOf(value));
        message = replacePlaceholder(message, "duration", String.valueOf(durationSeconds));
        plugin.sendMessage(player, MrLibColors.colorize(message));
        
        // Expirace
        new BukkitRunnable() {
            @Override
            public void run() {
                Map<BoosterType, ActiveBooster> boosters = activeBoosters.get(player.getUniqueId());
                // The task keeps running each second only while this exact instance is still
                // stored and not yet expired, which happens after an extension. For example, a 60
                // s booster extended by 60 s is first checked at 60 s and ends near 120 s.
                if (boosters != null && boosters.get(type) == activeBooster && !activeBooster.isExpired()) {
                    return;
                }
                cancel();
                if (boosters != null) {
                    // Only this booster is removed: after a quit and rejoin the player may have
                    // activated a new one of the same type, which its own task ends.
                    boosters.remove(type, activeBooster);
                    if (boosters.isEmpty()) {
                        activeBoosters.remove(player.getUniqueId());
                    }
                }
                
                // Zpráva o expiraci
                // None when a newer booster of this type has taken this one's place.
                if (player.isOnline() && (boosters == null || !boosters.containsKey(type))) {
                    String expiredMessage = plugin.getMessageManager().getMessage("boosters.expired");
                    expiredMessage = replacePlaceholder(expiredMessage, "type", type.name().toLowerCase());
                    plugin.sendMessage(player, MrLibColors.colorize(expiredMessage));
                }
            }
        }.runTaskTimer(plugin, durationSeconds * 20L, 20L);
        
        return true;
    }
    
    // Získá aktuální multiplikátor booster
    public double getBoosterMultiplier(Player player, BoosterType type) {
        Map<BoosterType, ActiveBooster> playerBoosters = activeBoosters.get(player.getUniqueId());
        if (playerBoosters == null) return 1.0;
        
        ActiveBooster booster = playerBoosters.get(type);
        if (booster != null && !booster.isExpired()) {
            return booster.getValue();
        }
        
        // Cleanup expired
        if (booster != null) {
            playerBoosters.remove(type);
            if (playerBoosters.isEmpty()) {
                activeBoosters.remove(player.getUniqueId());
            }
        }
        
        return 1.0;
    }
    
    // Získá booster pro specifickou rarity
    public double getRarityBoostChance(Player player, String rarity) {
        Map<BoosterType, ActiveBooster> playerBoosters = activeBoosters.get(player.getUniqueId());
        if (playerBoosters == null) return 0.0;
        
        ActiveBooster booster = playerBoosters.get(BoosterType.RARITY);
        if (booster != null && !booster.isExpired()) {
            if (booster.getRarity().equalsIgnoreCase(rarity)) {
                return booster.getValue();
            }
        }
        
        return 0.0;
    }
    
    // Získá všechny aktivní boostery hráče
    public Map<BoosterType, ActiveBooster> getActiveBoosters(Player player) {
        Map<BoosterType, ActiveBooster> playerBoosters = activeBoosters.get(player.getUniqueId());
        if (playerBoosters == null) return new HashMap<>();
        
        // Cleanup expired
        playerBoosters.entrySet().removeIf(entry -> entry.getValue().isExpired());
        if (playerBoosters.isEmpty()) {
            activeBoosters.remove(player.getUniqueId());
            return new HashMap<>();
        }
        
        // A copy is returned so callers cannot change the stored map.
        return new HashMap<>(playerBoosters);
    }
    
    
    // Cleanup expirujících boosterů
    public void cleanupExpiredBoosters() {
        // Prunes expired boosters for every player, then drops players left with none.
        activeBoosters.entrySet().removeIf(entry -> {
            Map<BoosterType, ActiveBooster> playerBoosters = entry.getValue();
            playerBoosters.entrySet().removeIf(boosterEntry -> boosterEntry.getValue().isExpired());
            return playerBoosters.isEmpty();
        });
    }
    
    // Cleanup při odchodu hráče
    public void onPlayerQuit(Player player) {
        activeBoosters.remove(player.getUniqueId());
    }
    
    // Získá dostupné booster ID
    public Set<String> getAvailableBoosterIds() {
        ConfigurationSection boostersSection = plugin.getConfigManager().getBoostersConfig().getConfigurationSection("MrUltimateFishing.Boosters");
        if (boostersSection != null) {
            // Only the direct child keys, which are the booster IDs, are returned, as strings. An
            // empty set is returned when the Boosters section is missing.
            return boostersSection.getKeys(false);
        }
        return new HashSet<>();
    }
    
    // Shutdown metoda
    public void shutdown() {
        // Clears all stored boosters for every player.
        activeBoosters.clear();
    }
}
