/*
 * Keeps track of placed fish totems and saves them in totems.yml: each totem is a block at a
 * location, with an owner, upgrade levels and four bonus flags. Placing a tagged item reads its
 * stored levels into a TotemData entry keyed by the block location. Breaking the block writes that
 * data back onto a dropped item. A repeating task ends totems whose active time has run out,
 * refreshes their holograms and draws a particle ring around running ones. Every change to the map
 * is followed by saveTotemsData, which rewrites the whole "totems" section from the map.
 * loadActiveTotems restores the entries at startup, all of them inactive.
 */
package eu.fenvilix.mrultimatefishing.managers;

import eu.fenvilix.mrlibcore.utils.MrLibColors;
import eu.fenvilix.mrultimatefishing.MrUltimateFishing;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public class TotemManager implements Listener {
    private final MrUltimateFishing plugin;
    /**
     * Keyed by the block's Location. Lookups only match when they use a Location of the same form,
     * so callers pass block.getLocation() and never a player or entity position.
     */
    private final Map<Location, TotemData> activeTotems;
    private final File totemsDataFile;
    /**
     * Stays null when the data file cannot be created. In that case loading and saving both return
     * early, and nothing is persisted.
     */
    private FileConfiguration totemsConfig;

    /**
     * The order of these steps matters: the YAML file has to be loaded before its entries can be
     * read, and the entries have to be in the map before the update task starts going through it.
     */
    public TotemManager(MrUltimateFishing plugin) {
        this.plugin = plugin;
        this.activeTotems = new HashMap<>();
        this.totemsDataFile = new File(plugin.getDataFolder(), "totems.yml");
        loadTotemsData();
        loadActiveTotems();
        startHologramUpdateTask();
    }
    
    /**
     * Holds the state of one totem. The four levels, together with the config, give its radius,
     * active time, cooldown and slot count; the two timestamps give its active and cooldown
     * windows. The plugin reference is only used to read the config and reach the quest
     * integration.
     */
    public static class TotemData {
        private final UUID ownerId;
        private final String ownerName;
        private final Location location;
        private final MrUltimateFishing plugin;
        private int radiusLevel;
        private int activeTimeLevel;
        private int cooldownLevel;
        private int upgradeSlotsLevel;
        private boolean isActive;
        /**
         * Both timestamps are in epoch milliseconds from System.currentTimeMillis; the getters
         * below convert differences into whole seconds.
         */
        private long activatedAt;
        private long lastDeactivated;
        

        private boolean mythicWaterActive;
        /**
         * A stored value that is recomputed only when updateAvailableSlots is called, not when a
         * level or a flag changes.
         */
        private int availableUpgradeSlots;
        private boolean fishScaleAmbushActive;
        private boolean randomDropsActive;
        private boolean experiencedFishermanActive;
        
        /**
         * lastDeactivated starts at the time of construction and isActive starts false, so a new
         * totem (placed or loaded) begins with a full cooldown until loadActiveTotems overwrites
         * the timestamp.
         */
        public TotemData(UUID ownerId, String ownerName, Location location, MrUltimateFishing plugin) {
            this.ownerId = ownerId;
            this.ownerName = ownerName;
            this.location = location;
            this.plugin = plugin;
            this.radiusLevel = 0;
            this.activeTimeLevel = 0;
            this.cooldownLevel = 0;
            this.upgradeSlotsLevel = 0;
            this.isActive = false;
            this.activatedAt = 0;
            this.lastDeactivated = System.currentTimeMillis();
            this.mythicWaterActive = false;

            this.availableUpgradeSlots = 0;
            this.fishScaleAmbushActive = false;
            this.randomDropsActive = false;
            this.experiencedFishermanActive = false;
        }
        

        public UUID getOwnerId() { return ownerId; }
        public String getOwnerName() { return ownerName; }
        public Location getLocation() { return location; }
        public int getRadiusLevel() { return radiusLevel; }
        public int getActiveTimeLevel() { return activeTimeLevel; }
        public int getCooldownLevel() { return cooldownLevel; }
        public int getUpgradeSlotsLevel() { return upgradeSlotsLevel; }
        public boolean isActive() { return isActive; }
        public long getActivatedAt() { return activatedAt; }
        public long getLastDeactivated() { return lastDeactivated; }
        public boolean isMythicWaterActive() { return mythicWaterActive; }

        public int getAvailableUpgradeSlots() { return availableUpgradeSlots; }
        public boolean isFishScaleAmbushActive() { return fishScaleAmbushActive; }
        public boolean isRandomDropsActive() { return randomDropsActive; }
        public boolean isExperiencedFishermanActive() { return experiencedFishermanActive; }
        
        public void setRadiusLevel(int level) { this.radiusLevel = level; }
        public void setActiveTimeLevel(int level) { this.activeTimeLevel = level; }
        public void setCooldownLevel(int level) { this.cooldownLevel = level; }
        public void setUpgradeSlotsLevel(int level) { this.upgradeSlotsLevel = level; }
        /**
         * Turning the totem on records the start of its active window; turning it off records the
         * start of its cooldown. Calling it with false on a totem that is already off still resets
         * lastDeactivated, which restarts the cooldown.
         */
        public void setActive(boolean active) { 
            this.isActive = active;
            if (active) {
                this.activatedAt = System.currentTimeMillis();

                // The quest integration is only told about the activation when the owner is
                // online, because it is given a Player and not a UUID.
                if (plugin instanceof MrUltimateFishing) {
                    Player player = Bukkit.getPlayer(ownerId);
                    if (player != null) {
                        plugin.getCommunityQuestIntegration().processTotemActivation(player);
                    }
                }
            } else {
                this.lastDeactivated = System.currentTimeMillis();
            }
        }
        

        public void setMythicWaterActive(boolean active) { this.mythicWaterActive = active; }

        public void setAvailableUpgradeSlots(int slots) { this.availableUpgradeSlots = slots; }
        public void setFishScaleAmbushActive(boolean active) { this.fishScaleAmbushActive = active; }
        public void setRandomDropsActive(boolean active) { this.randomDropsActive = active; }
        public void setExperiencedFishermanActive(boolean active) { this.experiencedFishermanActive = active; }
        

        /**
         * Radius in blocks grows linearly with the level: with the defaults, level 2 gives 5 + 2 *
         * 3 = 11. Without the Totem config section the base value 5 is returned and the level is
         * ignored.
         */
        public int getCurrentRadius() {
            ConfigurationSection config = plugin.getConfig().getConfigurationSection("MrUltimateFishing.Totem");
            if (config == null) return 5;
            
            int baseRadius = config.getInt("upgrades.Radius.FirstLevel", 5);
            int radiusPerLevel = config.getInt("upgrades.Radius.ForUpgradeGet", 3);
            return baseRadius + (radiusLevel * radiusPerLevel);
        }
        
        /**
         * Active time in seconds, also linear: with the defaults, level 3 gives 30 + 3 * 30 = 120
         * seconds.
         */
        public int getCurrentActiveTime() {
            ConfigurationSection config = plugin.getConfig().getConfigurationSection("MrUltimateFishing.Totem");
            if (config == null) return 30;
            
            int baseTime = config.getInt("upgrades.ActiveTime.FirstLevel", 30);
            int timePerLevel = config.getInt("upgrades.ActiveTime.ForUpgradeGet", 30);
            return baseTime + (activeTimeLevel * timePerLevel);
        }
        
        /**
         * The cooldown gets shorter with each level but does not go below 60 seconds. With the
         * defaults, level 5 gives 1800 - 400 = 1400; level 23 gives 1800 - 1840 = -40, which is
         * clamped to 60.
         */
        public int getCurrentCooldown() {
            ConfigurationSection config = plugin.getConfig().getConfigurationSection("MrUltimateFishing.Totem");
            if (config == null) return 1800;
            
            int baseCooldown = config.getInt("upgrades.ReduceCooldown.FirstLevel", 1800);
            int reductionPerLevel = config.getInt("upgrades.ReduceCooldown.ForUpgradeGet", 80);
            return Math.max(60, baseCooldown - (cooldownLevel * reductionPerLevel));
        }
        
        /**
         * Total slot capacity: with the defaults, level 0 has 1 slot and each further level adds
         * 1.
         */
        public int getCurrentUpgradeSlots() {
            ConfigurationSection config = plugin.getConfig().getConfigurationSection("MrUltimateFishing.Totem");
            if (config == null) return 1;
            
            int baseSlots = config.getInt("upgrades.UpgradeSlots.FirstLevel", 1);
            int slotsPerLevel = config.getInt("upgrades.UpgradeSlots.ForUpgradeGet", 1);
            return baseSlots + (upgradeSlotsLevel * slotsPerLevel);
        }
        

        /**
         * Each bonus costs a fixed number of slots: 5, 4, 2 and 3. With all four enabled, 14 slots
         * are used.
         */
        public int getUsedUpgradeSlots() {
            int usedSlots = 0;
            if (mythicWaterActive) usedSlots += 5;
            if (fishScaleAmbushActive) usedSlots += 4;
            if (randomDropsActive) usedSlots += 2;
            if (experiencedFishermanActive) usedSlots += 3;
            return usedSlots;
        }
        

        /**
         * This can be negative, because nothing stops bonuses from exceeding capacity. For
         * example, with 1 slot and mythic water enabled the result is 1 - 5 = -4.
         */
        public void updateAvailableSlots() {
            this.availableUpgradeSlots = getCurrentUpgradeSlots() - getUsedUpgradeSlots();
        }
        
        /**
         * True only while the flag is set and the elapsed time is strictly less than the active
         * window. With a 30 s window, 29,999 ms elapsed is still active and 30,000 ms is not. The
         * flag can stay set after this turns false, until the update task clears it.
         */
        public boolean isCurrentlyActive() {
            if (!isActive) return false;
            
            long currentTime = System.currentTimeMillis();
            long activeTimeSeconds = getCurrentActiveTime();
            
            return (currentTime - activatedAt) < (activeTimeSeconds * 1000L);
        }
        
        /**
         * Whole seconds left, truncated: 1,500 ms left reports 1. Once the window has passed, the
         * negative remainder is clamped to 0.
         */
        public long getRemainingActiveTime() {
            if (!isActive) return 0;
            
            long currentTime = System.currentTimeMillis();
            long activeTimeSeconds = getCurrentActiveTime();
            long elapsedTime = currentTime - activatedAt;
            long remainingTime = (activeTimeSeconds * 1000L) - elapsedTime;
            
            return Math.max(0, remainingTime / 1000L);
        }
        
        /**
         * Reports 0 while the totem is active, so the cooldown only counts down once the flag is
         * off. It uses the cooldown for the current level, so upgrading the cooldown during a wait
         * shortens the time left.
         */
        public long getRemainingCooldown() {
            if (isActive) return 0;
            
            long currentTime = System.currentTimeMillis();
            long cooldownSeconds = getCurrentCooldown();
            long timeSinceDeactivated = currentTime - lastDeactivated;
            long remainingTime = (cooldownSeconds * 1000L) - timeSinceDeactivated;
            
            return Math.max(0, remainingTime / 1000L);
        }
        
        /**
         * Activation needs both the flag off and the cooldown fully elapsed (0 whole seconds left,
         * which means less than a second of real time remains).
         */
        public boolean canActivate() {
            return !isActive && getRemainingCooldown() == 0;
        }
    }
    
    /**
     * A placement is only registered as a totem when the item carries the totem tag. Other blocks
     * are ignored here, including a beacon that has no tag.
     */
    @EventHandler
    public void onBlockPlace(BlockPlaceEvent event) {
        Player player = event.getPlayer();
        ItemStack item = event.getItemInHand();
        

        if (!isTotemItem(item)) return;
        

        // Each owner can have one totem: if any stored entry has the placer as owner, the
        // placement is cancelled, wherever that totem is.
        for (TotemData existingTotem : activeTotems.values()) {
            if (existingTotem.getOwnerId().equals(player.getUniqueId())) {
                event.setCancelled(true);
                plugin.sendMessage(player, MrLibColors.colorize(plugin.getMessageManager().getMessage("totem.max-totems-reached")));
                return;
            }
        }
        

        // The world is compared first because Location.distance throws for locations in different
        // worlds. Distances are measured between block corners, so two blocks that are 4 apart on
        // one axis are rejected and 5 apart are allowed.
        Location newLocation = event.getBlock().getLocation();
        for (Location existingLocation : activeTotems.keySet()) {
            if (newLocation.getWorld().equals(existingLocation.getWorld())) {
                double distance = newLocation.distance(existingLocation);
                if (distance < 5) {
                    event.setCancelled(true);
                    plugin.sendMessage(player, MrLibColors.colorize(plugin.getMessageManager().getMessage("totem.too-close-to-other")));
                    return;
                }
            }
        }
        

        // The stored levels and bonuses come from the item, but the owner is always the player
        // placing it, so a totem passed to another player becomes theirs.
        TotemData totemData = getTotemDataFromItem(item, player, event.getBlock().getLocation());
        if (totemData != null) {

            // The block location used as key here is the same form that onBlockBreak and
            // onPlayerInteract build from the clicked or broken block, which is what makes their
            // lookups match.
            activeTotems.put(event.getBlock().getLocation(), totemData);
            

            saveTotemsData();
            

            if (plugin.getConfig().getBoolean("MrUltimateFishing.Totem.EnableHologram", true)) {
                createTotemHologram(totemData);
            }
            
            plugin.sendMessage(player, MrLibColors.colorize(plugin.getMessageManager().getMessage("totem.placed-successfully")));
            plugin.getLogger().info("Player " + player.getName() + " placed a totem at " + 
                event.getBlock().getLocation().getBlockX() + ", " + 
                event.getBlock().getLocation().getBlockY() + ", " + 
                event.getBlock().getLocation().getBlockZ());
        }
    }
    
    /**
     * Only blocks stored as totems are handled. The owner or a holder of the admin permission may
     * break one; anyone else has the break cancelled.
     */
    @EventHandler
    public void onBlockBreak(BlockBreakEvent event) {
        Block block = event.getBlock();
        Location location = block.getLocation();
        TotemData totemData = activeTotems.get(location);
        if (totemData == null) return;
        
        Player player = event.getPlayer();
        if (!totemData.getOwnerId().equals(player.getUniqueId()) && !player.hasPermission("mrultimatefishing.admin")) {
            event.setCancelled(true);
            plugin.sendMessage(player, MrLibColors.colorize(plugin.getMessageManager().getMessage("totem.ownership.break-not-owner")));
            return;
        }
        

        // Vanilla drops are turned off and the block is cleared by hand, so the only drop is the
        // item built below, which carries the upgrades.
        event.setDropItems(false);
        block.setType(Material.AIR);
        

        // Only levels and bonus flags are written to the item. Owner and timestamps are lost, so
        // placing it again starts a new full cooldown.
        ItemStack totemItem = createTotemItemWithData(totemData);
        block.getWorld().dropItemNaturally(location, totemItem);
        

        // The id must use the same "totem_x_y_z" format as the create and update methods, or the
        // hologram is left behind.
        if (plugin.getHologramManager().isEnabled()) {
            plugin.getHologramManager().deleteHologram("totem_" + location.getBlockX() + "_" + location.getBlockY() + "_" + location.getBlockZ());
        }
        

        // The entry is removed before saving, because saveTotemsData writes out only what is still
        // in the map.
        activeTotems.remove(location);

        saveTotemsData();
        
        plugin.sendMessage(player, MrLibColors.colorize(plugin.getMessageManager().getMessage("totem.broken-successfully")));
    }
    
    /**
     * Only right-clicks on a stored totem block do anything. Left-clicks pass through untouched,
     * so they still reach breaking.
     */
    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        if (event.getClickedBlock() == null) return;
        
        Location location = event.getClickedBlock().getLocation();
        TotemData totemData = activeTotems.get(location);
        if (totemData == null) return;
        
        Player player = event.getPlayer();
        

        // The action's enum name is matched as text. RIGHT_CLICK_AIR also contains it, but that
        // case has already returned because there is no clicked block.
        if (event.getAction().toString().contains("RIGHT_CLICK")) {
            if (!totemData.getOwnerId().equals(player.getUniqueId()) && !player.hasPermission("mrultimatefishing.admin")) {
                plugin.sendMessage(player, MrLibColors.colorize(plugin.getMessageManager().getMessage("totem.ownership.menu-not-owner")));
                event.setCancelled(true);
                return;
            }
            // The event is cancelled after the menu opens, so the block's own right-click
            // behaviour does not also run.
            openTotemMenu(player, totemData);
            event.setCancelled(true);
        }
    }
    
    /**
     * Only the presence of a STRING value under the "totem" key is checked. Its content is not
     * compared with the "fish_totem" marker that createTotemItemWithData writes.
     */
    private boolean isTotemItem(ItemStack item) {
        if (item == null || item.getType() == Material.AIR) return false;
        
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return false;
        
        PersistentDataContainer dataContainer = meta.getPersistentDataContainer();
        // The NamespacedKey is scoped to this plugin, so a tag with the same name from another
        // plugin does not match.
        NamespacedKey totemKey = new NamespacedKey(plugin, "totem");
        return dataContainer.has(totemKey, PersistentDataType.STRING);
    }
    
    /**
     * Each key is read only when present with the expected type; a missing key leaves the
     * constructor default (level 0 or flag off). Returns null only when the item has no meta.
     */
    private TotemData getTotemDataFromItem(ItemStack item, Player player, Location location) {
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return null;
        
        PersistentDataContainer dataContainer = meta.getPersistentDataContainer();

        // The location passed in is the same one the caller uses as the map key, so
        // TotemData.getLocation and the key stay equal.
        TotemData totemData = new TotemData(player.getUniqueId(), player.getName(), location, plugin);
        

        NamespacedKey radiusKey = new NamespacedKey(plugin, "totem_radius_level");
        if (dataContainer.has(radiusKey, PersistentDataType.INTEGER)) {
            totemData.setRadiusLevel(dataContainer.get(radiusKey, PersistentDataType.INTEGER));
        }
        
        NamespacedKey activeTimeKey = new NamespacedKey(plugin, "totem_active_time_level");
        if (dataContainer.has(activeTimeKey, PersistentDataType.INTEGER)) {
            totemData.setActiveTimeLevel(dataContainer.get(activeTimeKey, PersistentDataType.INTEGER));
        }
        
        NamespacedKey cooldownKey = new NamespacedKey(plugin, "totem_cooldown_level");
        if (dataContainer.has(cooldownKey, PersistentDataType.INTEGER)) {
            totemData.setCooldownLevel(dataContainer.get(cooldownKey, PersistentDataType.INTEGER));
        }
        
        NamespacedKey upgradeSlotsKey = new NamespacedKey(plugin, "totem_upgrade_slots_level");
        if (dataContainer.has(upgradeSlotsKey, PersistentDataType.INTEGER)) {
            totemData.setUpgradeSlotsLevel(dataContainer.get(upgradeSlotsKey, PersistentDataType.INTEGER));
        }
        

        // Bonus flags are stored as a byte; only the value 1 counts as enabled, and any other byte
        // value reads as off.
        NamespacedKey mythicWaterKey = new NamespacedKey(plugin, "totem_mythic_water_active");
        if (dataContainer.has(mythicWaterKey, PersistentDataType.BYTE)) {
            totemData.setMythicWaterActive(dataContainer.get(mythicWaterKey, PersistentDataType.BYTE) == 1);
        }
        
        NamespacedKey fishScaleAmbushKey = new NamespacedKey(plugin, "totem_fish_scale_ambush_active");
        if (dataContainer.has(fishScaleAmbushKey, PersistentDataType.BYTE)) {
            totemData.setFishScaleAmbushActive(dataContainer.get(fishScaleAmbushKey, PersistentDataType.BYTE) == 1);
        }
        
        NamespacedKey randomDropsKey = new NamespacedKey(plugin, "totem_random_drops_active");
        if (dataContainer.has(randomDropsKey, PersistentDataType.BYTE)) {
            totemData.setRandomDropsActive(dataContainer.get(randomDropsKey, PersistentDataType.BYTE) == 1);
        }
        
        NamespacedKey experiencedFishermanKey = new NamespacedKey(plugin, "totem_experienced_fisherman_active");
        if (dataContainer.has(experiencedFishermanKey, PersistentDataType.BYTE)) {
            totemData.setExperiencedFishermanActive(dataContainer.get(experiencedFishermanKey, PersistentDataType.BYTE) == 1);
        }
        
        // Available slots are recomputed once, after every level and flag has been read, so the
        // result reflects the final slot level and bonuses.
        totemData.updateAvailableSlots();
        return totemData;
    }
    
    /**
     * Writes the same keys and types that getTotemDataFromItem reads, so one break-and-place round
     * trip keeps the levels and bonus flags. If the item config section is missing, a plain beacon
     * without any tag is returned, and isTotemItem will not accept it when it is placed.
     */
    private ItemStack createTotemItemWithData(TotemData totemData) {
        ConfigurationSection totemConfig = plugin.getConfig().getConfigurationSection("MrUltimateFishing.Totem.Buy.Settings.Item");
        if (totemConfig == null) {
            return new ItemStack(Material.BEACON);
        }
        
        // The name is upper-cased, and one that is not a valid material falls back to BEACON
        // instead of throwing.
        Material material;
        try {
            material = Material.valueOf(totemConfig.getString("Material", "BEACON").toUpperCase());
        } catch (IllegalArgumentException e) {
            material = Material.BEACON;
        }
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        
        if (meta != null) {
            String displayName = totemConfig.getString("Display-Name", "Fish Totem");
            meta.setDisplayName(MrLibColors.colorize(displayName));
            
            // Placeholders are replaced after colour codes are translated, so they must appear in
            // the config exactly as written. The values come from the levels: at level 0 with
            // default config, [CurrentRadius] becomes 5 and [CurrentCooldownTime] becomes 1800.
            List<String> lore = totemConfig.getStringList("Lore");
            List<String> processedLore = new ArrayList<>();
            for (String line : lore) {
                String processedLine = MrLibColors.colorize(line);
                processedLine = processedLine.replace("[CurrentUpgradeSlots]", String.valueOf(totemData.getCurrentUpgradeSlots()))
                                           .replace("[CurrentRadius]", String.valueOf(totemData.getCurrentRadius()))
                                           .replace("[CurrentEnableTime]", String.valueOf(totemData.getCurrentActiveTime()))
                                           .replace("[CurrentCooldownTime]", String.valueOf(totemData.getCurrentCooldown()));
                processedLore.add(processedLine);
            }
            meta.setLore(processedLore);
            
            // The tag and data are only written when the item has meta. Without meta the item is
            // returned untagged.
            PersistentDataContainer dataContainer = meta.getPersistentDataContainer();
            NamespacedKey totemKey = new NamespacedKey(plugin, "totem");
            dataContainer.set(totemKey, PersistentDataType.STRING, "fish_totem");
            
            NamespacedKey radiusKey = new NamespacedKey(plugin, "totem_radius_level");
            dataContainer.set(radiusKey, PersistentDataType.INTEGER, totemData.getRadiusLevel());
            
            NamespacedKey activeTimeKey = new NamespacedKey(plugin, "totem_active_time_level");
            dataContainer.set(activeTimeKey, PersistentDataType.INTEGER, totemData.getActiveTimeLevel());
            
            NamespacedKey cooldownKey = new NamespacedKey(plugin, "totem_cooldown_level");
            dataContainer.set(cooldownKey, PersistentDataType.INTEGER, totemData.getCooldownLevel());
            
            NamespacedKey upgradeSlotsKey = new NamespacedKey(plugin, "totem_upgrade_slots_level");
            dataContainer.set(upgradeSlotsKey, PersistentDataType.INTEGER, totemData.getUpgradeSlotsLevel());
            

            NamespacedKey mythicWaterKey = new NamespacedKey(plugin, "totem_mythic_water_active");
            dataContainer.set(mythicWaterKey, PersistentDataType.BYTE, (byte)(totemData.isMythicWaterActive() ? 1 : 0));
            
            NamespacedKey fishScaleAmbushKey = new NamespacedKey(plugin, "totem_fish_scale_ambush_active");
            dataContainer.set(fishScaleAmbushKey, PersistentDataType.BYTE, (byte)(totemData.isFishScaleAmbushActive() ? 1 : 0));
            
            NamespacedKey randomDropsKey = new NamespacedKey(plugin, "totem_random_drops_active");
            dataContainer.set(randomDropsKey, PersistentDataType.BYTE, (byte)(totemData.isRandomDropsActive() ? 1 : 0));
            
            NamespacedKey experiencedFishermanKey = new NamespacedKey(plugin, "totem_experienced_fisherman_active");
            dataContainer.set(experiencedFishermanKey, PersistentDataType.BYTE, (byte)(totemData.isExperiencedFishermanActive() ? 1 : 0));
            
            item.setItemMeta(meta);
        }
        
        return item;
    }
    
    /**
     * Makes the base item with every level at 0 and every bonus off. Owner and location are null,
     * which is fine here because createTotemItemWithData reads only levels and flags.
     */
    public ItemStack createFishTotemItem() {

        TotemData defaultTotemData = new TotemData(null, null, null, plugin);
        defaultTotemData.setRadiusLevel(0);
        defaultTotemData.setActiveTimeLevel(0);
        defaultTotemData.setCooldownLevel(0);
        defaultTotemData.setUpgradeSlotsLevel(0);
        defaultTotemData.setMythicWaterActive(false);

        defaultTotemData.setFishScaleAmbushActive(false);
        defaultTotemData.setRandomDropsActive(false);
        defaultTotemData.setExperiencedFishermanActive(false);
        
        return createTotemItemWithData(defaultTotemData);
    }
    
    /**
     * Hands the totem's live TotemData object to the menu, so changes made in the menu act on the
     * stored entry directly.
     */
    private void openTotemMenu(Player player, TotemData totemData) {
        plugin.getMenuManager().getTotemMenuManager().openTotemMenu(player, totemData);
    }
    

    /**
     * Removes every text display entity within 3 blocks horizontally and 8 vertically of the
     * location, whoever created it, so stale holograms at the spot do not stack up. The type is
     * compared by name, so no newer entity-type constant is needed at compile time.
     */
    private void cleanNearbyTextDisplays(Location loc) {
        if (loc == null || loc.getWorld() == null) return;
        
        for (Entity entity : loc.getWorld().getNearbyEntities(loc, 3, 8, 3)) {
            if (entity.getType().name().equals("TEXT_DISPLAY")) {
                entity.remove();
            }
        }
    }

    /**
     * Builds the full hologram text for one totem and creates it above the block. Placement and
     * loading call it; the periodic refresh uses updateTotemHologram instead, which only changes
     * text.
     */
    private void createTotemHologram(TotemData totemData) {
        if (!plugin.getHologramManager().isEnabled()) return;
        

        // Old text displays are cleared before creating, so a hologram left over from an earlier
        // run does not appear twice.
        cleanNearbyTextDisplays(totemData.getLocation());
        
        // This id format must match the one used in onBlockBreak, updateTotemHologram and
        // rebuildAllTotemHolograms.
        String hologramId = "totem_" + totemData.getLocation().getBlockX() + "_" + 
                           totemData.getLocation().getBlockY() + "_" + 
                           totemData.getLocation().getBlockZ();
        

        List<String> hologramLines = plugin.getConfig().getStringList("MrUltimateFishing.Totem.HologramLines");
        List<String> processedLines = new ArrayList<>();
        
        for (String line : hologramLines) {
            String processedLine = MrLibColors.colorize(line);
            processedLine = processedLine.replace("[Owner]", totemData.getOwnerName())
                                       .replace("[Radius]", String.valueOf(totemData.getCurrentRadius()));
            

            // The state is picked in order: running shows time left, off with cooldown left shows
            // the cooldown, off with no cooldown shows ready. The last branch covers a totem still
            // flagged active after its window has run out, before the update task clears the flag.
            String stateText;
            if (totemData.isActive() && totemData.isCurrentlyActive()) {
                long remainingTime = totemData.getRemainingActiveTime();
                stateText = plugin.getMessageManager().getMessage("totem.states.active").replace("[time]", formatTime(remainingTime));
            } else if (!totemData.isActive() && totemData.getRemainingCooldown() > 0) {
                long remainingCooldown = totemData.getRemainingCooldown();
                stateText = plugin.getMessageManager().getMessage("totem.states.cooldown").replace("[time]", formatTime(remainingCooldown));
            } else if (!totemData.isActive()) {
                stateText = plugin.getMessageManager().getMessage("totem.states.ready");
            } else {
                stateText = plugin.getMessageManager().getMessage("totem.states.inactive");
            }
            processedLine = processedLine.replace("[State]", stateText);
            

            String mythicWaterStatus = totemData.isMythicWaterActive() ? 
                plugin.getMessageManager().getMessage("totem-bonuses.mythic-water.active") : 
                plugin.getMessageManager().getMessage("totem-bonuses.mythic-water.inactive");
            String fishScaleAmbushStatus = totemData.isFishScaleAmbushActive() ? 
                plugin.getMessageManager().getMessage("totem-bonuses.fish-scale-ambush.active") : 
                plugin.getMessageManager().getMessage("totem-bonuses.fish-scale-ambush.inactive");
            String randomDropsStatus = totemData.isRandomDropsActive() ? 
                plugin.getMessageManager().getMessage("totem-bonuses.random-drops.active") : 
                plugin.getMessageManager().getMessage("totem-bonuses.random-drops.inactive");
            String experiencedFishermanStatus = totemData.isExperiencedFishermanActive() ? 
                plugin.getMessageManager().getMessage("totem-bonuses.experienced-fisherman.active") : 
                plugin.getMessageManager().getMessage("totem-bonuses.experienced-fisherman.inactive");
            
            processedLine = processedLine.replace("[Bonus-1]", mythicWaterStatus)
                                       .replace("[Bonus-2]", fishScaleAmbushStatus)
                                       .replace("[Bonus-3]", randomDropsStatus)
                                       .replace("[Bonus-4]", experiencedFishermanStatus);
            
            // This marker is stripped from the hologram lines, as the periodic update does.
            processedLine = processedLine.replace("(!message!)", "");
            
            processedLines.add(processedLine);
        }
        

        // The height offset comes from config, and 2 more blocks are added when the TextDisplay
        // provider is active.
        double yLevel = plugin.getConfig().getDouble("MrUltimateFishing.Totem.YLevel", 1.0);
        
        if ("MrLibCore-TextDisplay".equals(plugin.getHologramManager().getActiveProviderName())) {
            yLevel += 2.0;
        }
        
        // Adding 0.5 on X and Z centres the hologram over the block, because a block location is
        // the block's corner.
        Location hologramLocation = totemData.getLocation().clone().add(0.5, yLevel, 0.5);
        
        plugin.getHologramManager().createHologram(hologramId, hologramLocation, processedLines);
    }
    
    /**
     * Splits seconds into the largest units needed: 3725 gives "1h 2m 5s", 125 gives "2m 5s", 45
     * gives "45s", and 0 or less gives "0s". Zero middle units are still shown, so 3605 gives "1h
     * 0m 5s".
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
     * The interval is in server ticks and is used both as the first delay and as the period, so
     * with the default of 100 the task first runs after 100 ticks and then every 100 ticks.
     */
    private void startHologramUpdateTask() {
        long updateInterval = plugin.getConfig().getLong("MrUltimateFishing.UpdateInterval", 100);
        plugin.getServer().getScheduler().runTaskTimer(plugin, () -> {
            for (TotemData totemData : activeTotems.values()) {
                // Expiry is only noticed here, so setActive(false) stamps the time the task runs,
                // not the exact end of the window. The cooldown can therefore start up to one
                // interval late.
                if (totemData.isActive() && !totemData.isCurrentlyActive()) {
                    totemData.setActive(false);
                    saveTotemsData();
                }
                updateTotemHologram(totemData);
                // This is checked after expiry handling, so a totem that just expired in this pass
                // gets a refreshed hologram but no particles.
                if (totemData.isActive() && totemData.isCurrentlyActive()) {
                    showTotemRadiusParticles(totemData);
                }
            }
        }, updateInterval, updateInterval);
    }
    

    /**
     * Called when the plugin shuts down, so every level, flag and deactivation time is written to
     * disk before the plugin stops.
     */
    public void shutdown() {

        saveTotemsData();
    }
    

    /**
     * Changes only the text of an existing hologram. It does not create one and does not move it,
     * so the height set at creation stays.
     */
    public void updateTotemHologram(TotemData totemData) {
        if (!plugin.getHologramManager().isEnabled()) return;
        String hologramId = "totem_" + totemData.getLocation().getBlockX() + "_" + 
                           totemData.getLocation().getBlockY() + "_" + 
                           totemData.getLocation().getBlockZ();
        

        List<String> hologramLines = plugin.getConfig().getStringList("MrUltimateFishing.Totem.HologramLines");
        List<String> processedLines = new ArrayList<>();
        for (String line : hologramLines) {
            String processedLine = MrLibColors.colorize(line);
            processedLine = processedLine.replace("[Owner]", totemData.getOwnerName())
                                       .replace("[Radius]", String.valueOf(totemData.getCurrentRadius()));
            

            String stateText;
            if (totemData.isActive() && totemData.isCurrentlyActive()) {
                long remainingTime = totemData.getRemainingActiveTime();
                stateText = plugin.getMessageManager().getMessage("totem.states.active").replace("[time]", formatTime(remainingTime));
            } else if (!totemData.isActive() && totemData.getRemainingCooldown() > 0) {
                long remainingCooldown = totemData.getRemainingCooldown();
                stateText = plugin.getMessageManager().getMessage("totem.states.cooldown").replace("[time]", formatTime(remainingCooldown));
            } else if (!totemData.isActive()) {
                stateText = plugin.getMessageManager().getMessage("totem.states.ready");
            } else {
                stateText = plugin.getMessageManager().getMessage("totem.states.inactive");
            }
            processedLine = processedLine.replace("[State]", stateText);
            

            String mythicWaterStatus = totemData.isMythicWaterActive() ? 
                plugin.getMessageManager().getMessage("totem-bonuses.mythic-water.active") : 
                plugin.getMessageManager().getMessage("totem-bonuses.mythic-water.inactive");
            String fishScaleAmbushStatus = totemData.isFishScaleAmbushActive() ? 
                plugin.getMessageManager().getMessage("totem-bonuses.fish-scale-ambush.active") : 
                plugin.getMessageManager().getMessage("totem-bonuses.fish-scale-ambush.inactive");
            String randomDropsStatus = totemData.isRandomDropsActive() ? 
                plugin.getMessageManager().getMessage("totem-bonuses.random-drops.active") : 
                plugin.getMessageManager().getMessage("totem-bonuses.random-drops.inactive");
            String experiencedFishermanStatus = totemData.isExperiencedFishermanActive() ? 
                plugin.getMessageManager().getMessage("totem-bonuses.experienced-fisherman.active") : 
                plugin.getMessageManager().getMessage("totem-bonuses.experienced-fisherman.inactive");
            
            processedLine = processedLine.replace("[Bonus-1]", mythicWaterStatus)
                                       .replace("[Bonus-2]", fishScaleAmbushStatus)
                                       .replace("[Bonus-3]", randomDropsStatus)
                                       .replace("[Bonus-4]", experiencedFishermanStatus)
                                       .replace("(!message!)", "");
            

            processedLines.add(processedLine);
        }
        
        // If no hologram with this id exists, what happens here depends on the hologram manager.
        plugin.getHologramManager().updateHologram(hologramId, processedLines);
    }
    

    /**
     * All nearby text displays are cleared for every totem before any hologram is made. This way,
     * clearing around one totem cannot delete a hologram just made for a totem standing close by.
     */
    public void rebuildAllTotemHolograms() {
        if (!plugin.getHologramManager().isEnabled()) return;
        

        // Any exception is caught and logged once, and the rebuild stops there, so totems after
        // the failing one keep their old holograms.
        try {
            for (TotemData totemData : activeTotems.values()) {
                cleanNearbyTextDisplays(totemData.getLocation());
            }
            

            for (TotemData totemData : activeTotems.values()) {
                String hologramId = "totem_" + totemData.getLocation().getBlockX() + "_" + 
                                   totemData.getLocation().getBlockY() + "_" + 
                                   totemData.getLocation().getBlockZ();
                

                List<String> hologramLines = plugin.getConfig().getStringList("MrUltimateFishing.Totem.HologramLines");
                List<String> processedLines = new ArrayList<>();
                
                for (String line : hologramLines) {
                    String processedLine = MrLibColors.colorize(line);
                    processedLine = processedLine.replace("[Owner]", totemData.getOwnerName())
                                               .replace("[Radius]", String.valueOf(totemData.getCurrentRadius()));
                    

                    String stateText;
                    if (totemData.isActive() && totemData.isCurrentlyActive()) {
                        long remainingTime = totemData.getRemainingActiveTime();
                        stateText = plugin.getMessageManager().getMessage("totem.states.active").replace("[time]", formatTime(remainingTime));
                    } else if (!totemData.isActive() && totemData.getRemainingCooldown() > 0) {
                        long remainingCooldown = totemData.getRemainingCooldown();
                        stateText = plugin.getMessageManager().getMessage("totem.states.cooldown").replace("[time]", formatTime(remainingCooldown));
                    } else if (!totemData.isActive()) {
                        stateText = plugin.getMessageManager().getMessage("totem.states.ready");
                    } else {
                        stateText = plugin.getMessageManager().getMessage("totem.states.inactive");
                    }
                    processedLine = processedLine.replace("[State]", stateText);
                    

                    String mythicWaterStatus = totemData.isMythicWaterActive() ? 
                        plugin.getMessageManager().getMessage("totem-bonuses.mythic-water.active") : 
                        plugin.getMessageManager().getMessage("totem-bonuses.mythic-water.inactive");
                    String fishScaleAmbushStatus = totemData.isFishScaleAmbushActive() ? 
                        plugin.getMessageManager().getMessage("totem-bonuses.fish-scale-ambush.active") : 
                        plugin.getMessageManager().getMessage("totem-bonuses.fish-scale-ambush.inactive");
                    String randomDropsStatus = totemData.isRandomDropsActive() ? 
                        plugin.getMessageManager().getMessage("totem-bonuses.random-drops.active") : 
                        plugin.getMessageManager().getMessage("totem-bonuses.random-drops.inactive");
                    String experiencedFishermanStatus = totemData.isExperiencedFishermanActive() ? 
                        plugin.getMessageManager().getMessage("totem-bonuses.experienced-fisherman.active") : 
                        plugin.getMessageManager().getMessage("totem-bonuses.experienced-fisherman.inactive");
                    
                    processedLine = processedLine.replace("[Bonus-1]", mythicWaterStatus)
                                               .replace("[Bonus-2]", fishScaleAmbushStatus)
                                               .replace("[Bonus-3]", randomDropsStatus)
                                               .replace("[Bonus-4]", experiencedFishermanStatus)
                                               .replace("(!message!)", "");
                    
                    processedLines.add(processedLine);
                }
                

                // An existing hologram is only updated, keeping its position; a missing one is
                // created with the same height rule that createTotemHologram uses.
                if (plugin.getHologramManager().hologramExists(hologramId)) {
                    plugin.getHologramManager().updateHologram(hologramId, processedLines);
                } else {
                    double yLevel = plugin.getConfig().getDouble("MrUltimateFishing.Totem.YLevel", 1.0);
                    if ("MrLibCore-TextDisplay".equals(plugin.getHologramManager().getActiveProviderName())) {
                        yLevel += 2.0;
                    }
                    
                    Location hologramLocation = totemData.getLocation().clone().add(0.5, yLevel, 0.5);
                    plugin.getHologramManager().createHologram(hologramId, hologramLocation, processedLines);
                }
            }
            

        } catch (Exception e) {
            plugin.getLogger().warning("Failed to rebuild totem holograms: " + e.getMessage());
        }
    }

    /**
     * Draws a ring of particles on the ground plane at the current radius, centred on the block,
     * to show the area the totem covers.
     */
    private void showTotemRadiusParticles(TotemData totemData) {

        Location totemLocation = totemData.getLocation().clone().add(0.5, 0.1, 0.5);
        int radius = totemData.getCurrentRadius();
        

        // The loop steps the angle from 0 up to but not including 2π, so every ring has the same
        // number of particles whatever its radius, and larger rings look sparser.
        final double angleStep = 0.19634954084936207;
        for (double angle = 0; angle < Math.PI * 2; angle += angleStep) {
            double x = totemLocation.getX() + radius * Math.cos(angle);
            double z = totemLocation.getZ() + radius * Math.sin(angle);
            double y = totemLocation.getY();
            
            Location particleLocation = new Location(totemLocation.getWorld(), x, y, z);
            totemLocation.getWorld().spawnParticle(Particle.HAPPY_VILLAGER, particleLocation, 1, 0, 0, 0, 0);
        }
    }
    

    /**
     * A missing file is created and saved once so that later saves have a file to write to. If
     * creation fails, totemsConfig stays null and the plugin runs without saving totems.
     */
    private void loadTotemsData() {
        if (!totemsDataFile.exists()) {
            try {

                totemsDataFile.createNewFile();
                totemsConfig = YamlConfiguration.loadConfiguration(totemsDataFile);
                saveTotemsData();
            } catch (IOException e) {
                return;
            }
        }
        // A file that already exists is read as is; when the file was just created, this reload
        // reads the empty content just written.
        totemsConfig = YamlConfiguration.loadConfiguration(totemsDataFile);
    }
    

    /**
     * Rebuilds the map from the saved entries. A bad entry is skipped, so the entries that load
     * are kept even when one is corrupt, and a skipped entry is gone after the next save because
     * saves rewrite only what is in the map.
     */
    private void loadActiveTotems() {
        if (totemsConfig == null) return;
        
        ConfigurationSection totemsSection = totemsConfig.getConfigurationSection("totems");
        if (totemsSection == null) return;
        
        for (String key : totemsSection.getKeys(false)) {
            try {
                ConfigurationSection totemSection = totemsSection.getConfigurationSection(key);
                if (totemSection == null) continue;
                

                String worldName = totemSection.getString("world");
                int x = totemSection.getInt("x");
                int y = totemSection.getInt("y");
                int z = totemSection.getInt("z");
                
                // Entries for a world that is not loaded are skipped.
                World world = Bukkit.getWorld(worldName);
                if (world == null) continue;
                
                Location location = new Location(world, x, y, z);
                

                Block block = location.getBlock();
                // The block is checked against the material name containing "BEACON"; an entry
                // whose block has been changed or removed while the plugin was off is not
                // restored.
                if (!block.getType().toString().contains("BEACON")) continue;
                

                // A missing or badly formed owner_id throws here, and the catch below skips only
                // that entry.
                UUID ownerId = UUID.fromString(totemSection.getString("owner_id"));
                String ownerName = totemSection.getString("owner_name");
                

                TotemData totemData = new TotemData(ownerId, ownerName, location, plugin);
                totemData.setRadiusLevel(totemSection.getInt("radius_level", 0));
                totemData.setActiveTimeLevel(totemSection.getInt("active_time_level", 0));
                totemData.setCooldownLevel(totemSection.getInt("cooldown_level", 0));
                totemData.setUpgradeSlotsLevel(totemSection.getInt("upgrade_slots_level", 0));
                totemData.setMythicWaterActive(totemSection.getBoolean("mythic_water_active", false));
                totemData.setFishScaleAmbushActive(totemSection.getBoolean("fish_scale_ambush_active", false));
                totemData.setRandomDropsActive(totemSection.getBoolean("random_drops_active", false));
                totemData.setExperiencedFishermanActive(totemSection.getBoolean("experienced_fisherman_active", false));
                

                totemData.updateAvailableSlots();
                

                // Every restored totem starts inactive, because the active state is not saved; a
                // totem running at shutdown comes back off.
                totemData.setActive(false);
                long savedLastDeactivated = totemSection.getLong("last_deactivated", System.currentTimeMillis());
                // The saved deactivation time is assigned to the field directly, after setActive,
                // because the setter records the current time instead.
                totemData.lastDeactivated = savedLastDeactivated;
                

                // The location built from whole block coordinates and the world matches the block
                // locations that the event handlers look up.
                activeTotems.put(location, totemData);
                

                if (plugin.getConfig().getBoolean("MrUltimateFishing.Totem.EnableHologram", true)) {
                    createTotemHologram(totemData);
                }
                

            } catch (Exception e) {

            }
        }
        
        // The count includes every entry restored from the file, active or not.
        plugin.getLogger().info("Loaded " + activeTotems.size() + " active totems");
    }
    

    /**
     * The saved data is the map's current contents; removed totems disappear from the file.
     */
    public void saveTotemsData() {
        if (totemsConfig == null) return;
        // Clearing the section first means removed totems do not remain in the file under leftover
        // indices.
        totemsConfig.set("totems", null);
        int index = 0;
        for (Map.Entry<Location, TotemData> entry : activeTotems.entrySet()) {
            Location location = entry.getKey();
            TotemData totemData = entry.getValue();
            // Entries are numbered 0 to n-1 in the map's iteration order, so the same totem can
            // get a different index on each save. Loading uses the index only as a section name.
            String path = "totems." + index;
            totemsConfig.set(path + ".world", location.getWorld().getName());
            totemsConfig.set(path + ".x", location.getBlockX());
            totemsConfig.set(path + ".y", location.getBlockY());
            totemsConfig.set(path + ".z", location.getBlockZ());
            totemsConfig.set(path + ".owner_id", totemData.getOwnerId().toString());
            totemsConfig.set(path + ".owner_name", totemData.getOwnerName());
            totemsConfig.set(path + ".radius_level", totemData.getRadiusLevel());
            totemsConfig.set(path + ".active_time_level", totemData.getActiveTimeLevel());
            totemsConfig.set(path + ".cooldown_level", totemData.getCooldownLevel());
            totemsConfig.set(path + ".upgrade_slots_level", totemData.getUpgradeSlotsLevel());
            totemsConfig.set(path + ".mythic_water_active", totemData.isMythicWaterActive());
            totemsConfig.set(path + ".fish_scale_ambush_active", totemData.isFishScaleAmbushActive());
            totemsConfig.set(path + ".random_drops_active", totemData.isRandomDropsActive());
            totemsConfig.set(path + ".experienced_fisherman_active", totemData.isExperiencedFishermanActive());
            totemsConfig.set(path + ".last_deactivated", totemData.getLastDeactivated());
            index++;
        }
        // A failed write is only logged; the data stays in memory and is written again at the next
        // save.
        try {
            totemsConfig.save(totemsDataFile);
        } catch (IOException e) {
            plugin.getLogger().warning("Failed to save totems data: " + e.getMessage());
        }
    }
    
    /**
     * Matches only an exact Location equal to the key, so pass a block location (whole
     * coordinates, same world).
     */
    public TotemData getTotemAt(Location location) {
        return activeTotems.get(location);
    }
    
    /**
     * HashMap.values() is a live view, so later placements and removals show up in it, and it
     * should not be changed while the update task is iterating it.
     */
    public java.util.Collection<TotemData> getAllTotems() {
        return activeTotems.values();
    }
    
    /**
     * Returns the first totem owned by this player, or null; onBlockPlace allows only one totem
     * per owner.
     */
    public TotemData getPlayerTotem(UUID playerId) {
        for (TotemData totemData : activeTotems.values()) {
            if (totemData.getOwnerId().equals(playerId)) {
                return totemData;
            }
        }
        return null;
    }
}
