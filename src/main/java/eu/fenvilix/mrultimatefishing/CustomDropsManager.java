/*
 * Drops custom items when certain mobs die: a squid or dolphin killed by a player, or a silverfish
 * whose custom name equals the configured crab name. onEntityDeath sends each death to a
 * type-specific handler, which checks its conditions, rolls the shared Random against a configured
 * chance and drops the result at the death location. The items come from the create methods, which
 * build an ItemStack from MessageManager settings and tag it with a custom_drop_type
 * persistent-data value. A create method returns null after any exception, and the handlers then
 * skip the drop.
 */
package eu.fenvilix.mrultimatefishing;

import eu.fenvilix.mrlibcore.utils.MrLibColors;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.bukkit.Material;
import org.bukkit.entity.Dolphin;
import org.bukkit.entity.Player;
import org.bukkit.entity.Silverfish;
import org.bukkit.entity.Squid;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Manager pro custom drops z mobů v MrUltimateFishing.systém
 */
public class CustomDropsManager implements Listener {

    /**
     * Supplies the config for the crab and debug settings, the logger for creation warnings, and
     * the namespace for the custom_drop_type key.
     */
    private final MrUltimateFishing plugin;
    private final ConfigManager configManager;
    /**
     * One Random instance serves every drop roll in this listener.
     */
    private final Random random;

    /**
     * messageManager is final but declared below; Java still requires and allows its assignment
     * here, since final fields are checked per constructor, not by declaration order.
     */
    public CustomDropsManager(MrUltimateFishing plugin, ConfigManager configManager, MessageManager messageManager) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.messageManager = messageManager;
        this.random = new Random();
    }

    /**
     * Source of item appearance settings (material, display name, lore, glowing) for all four
     * create methods.
     */
    private final MessageManager messageManager;

    /**
     * The three checks are separate ifs, but Squid, Dolphin and Silverfish are distinct entity
     * types, so each death reaches at most one handler.
     */
    @EventHandler(priority = EventPriority.NORMAL)
    public void onEntityDeath(EntityDeathEvent event) {
        if (event.getEntity() instanceof Squid) {
            handleSquidDrop(event);
        }

        if (event.getEntity() instanceof Dolphin) {
            handleDolphinDrop(event);
        }

        // Handle Crab custom drop from Silverfish
        if (event.getEntity() instanceof Silverfish) {
            handleCrabDrop(event);
        }
    }

    /**
     * Handle dolphin drop logic - drop dolphin tail only when killed by player
     */
    private void handleDolphinDrop(EntityDeathEvent event) {
        // The cast holds because onEntityDeath calls this only after its instanceof Dolphin check.
        Dolphin dolphin = (Dolphin) event.getEntity();

        // Only drop if killed by a player
        if (!(dolphin.getKiller() instanceof Player)) return;

        // Drop chance is configured in percent
        double dropChance = configManager.getMainConfig().getDouble("CustomDrops.Dolphin.chance", 15.0) / 100.0;

        // The percent value is divided by 100 and compared with nextDouble, which lies in [0,1).
        // With the default 15 the chance is 0.15, so about 15 in 100 player kills drop a tail. A
        // value of 0 or below never drops, and 100 or above always drops.
        if (random.nextDouble() < dropChance) {
            // Create and drop dolphin tail
            ItemStack dolphinTail = createDolphinTail();
            if (dolphinTail != null) {
                // Drop the item at the dolphin's location
                org.bukkit.Location location = event.getEntity().getLocation();
                // dropItemNaturally spawns the item at the location with a small random offset, as
                // a normal mob drop would.
                location.getWorld().dropItemNaturally(location, dolphinTail);

                if (plugin.getConfig().getBoolean("MrUltimateFishing.debug.drops", false)) {
                }
            }
        }
    }

    /**
     * Handle squid drop logic - drop squid tentacle only when killed by player
     */
    private void handleSquidDrop(EntityDeathEvent event) {
        Squid squid = (Squid) event.getEntity();

        // Only drop if killed by a player
        if (!(squid.getKiller() instanceof Player)) return;

        // Drop chance is configured in percent
        double dropChance = configManager.getMainConfig().getDouble("CustomDrops.Squids.chance", 10.0) / 100.0;

        // The default of 10 percent becomes 0.10, so roughly one player-killed squid in ten drops
        // a tentacle.
        if (random.nextDouble() < dropChance) {
            // Create and drop squid tentacle
            ItemStack squidTentacle = createSquidTentacle();
            // A null item means creation failed (logged there), and the drop is skipped.
            if (squidTentacle != null) {
                // Drop the item at the squid's location
                org.bukkit.Location location = event.getEntity().getLocation();
                location.getWorld().dropItemNaturally(location, squidTentacle);

                if (plugin.getConfig().getBoolean("MrUltimateFishing.debug.drops", false)) {
                }
            }
        }
    }

    /**
     * Vytvoří dolphin tail item podle nastavení
     */
    public ItemStack createDolphinTail() {
        // Any exception is caught and turned into a null return, including
        // IllegalArgumentException from Material.valueOf for an unknown material name.
        try {
            // Načti nastavení
            String materialName = messageManager.getConfigString("Items.dolphin-tail.material", "PHANTOM_MEMBRANE");
            String displayName = messageManager.getConfigString("Items.dolphin-tail.display-name", "&bDolphin Tail");
            List<String> lore = messageManager.getConfigStringList("Items.dolphin-tail.lore");
            boolean glowing = messageManager.getConfigBoolean("Items.dolphin-tail.glowing", false);

            // Vytvoř item
            Material material = Material.valueOf(materialName.toUpperCase());
            ItemStack item = new ItemStack(material);
            // For materials that have no meta, such as AIR, this is null, and the item is returned
            // without name, lore or tag.
            ItemMeta meta = item.getItemMeta();

            if (meta != null) {
                // Nastav display name
                meta.setDisplayName(MrLibColors.colorize(displayName));

                // Nastav lore
                List<String> coloredLore = new ArrayList<>();
                for (String line : lore) {
                    coloredLore.add(MrLibColors.colorize(line));
                }
                meta.setLore(coloredLore);

                // Přidej NBT tag pro identifikaci
                org.bukkit.NamespacedKey key = new org.bukkit.NamespacedKey(plugin, "custom_drop_type");
                // The string under the plugin-namespaced key custom_drop_type marks the item as a
                // dolphin tail, whatever material or display name the config gives it.
                meta.getPersistentDataContainer().set(key, org.bukkit.persistence.PersistentDataType.STRING, "dolphin-tail");

                // Glowing efekt pokud je nastaven
                if (glowing) {
                    // The true flag lets LURE be applied to any material, which gives the
                    // enchantment glint. HIDE_ENCHANTS then keeps the enchantment out of the
                    // tooltip, so only the glow shows.
                    meta.addEnchant(org.bukkit.enchantments.Enchantment.LURE, 1, true);
                    meta.addItemFlags(org.bukkit.inventory.ItemFlag.HIDE_ENCHANTS);
                }

                // getItemMeta returns a copy, so the edits above have no effect on the item until
                // the meta is written back here.
                item.setItemMeta(meta);
            }

            return item;

        } catch (Exception e) {
            plugin.getLogger().warning("Could not create the dolphin tail item: " + e.getMessage());
            return null;
        }
    }

    /**
     * Vytvoří squid tentacle item podle nastavení
     */
    public ItemStack createSquidTentacle() {
        try {
            // Načti nastavení
            String materialName = messageManager.getConfigString("Items.squid-tentacle.material", "KELP");
            String displayName = messageManager.getConfigString("Items.squid-tentacle.display-name", "&bSquid Tentacle");
            List<String> lore = messageManager.getConfigStringList("Items.squid-tentacle.lore");
            boolean glowing = messageManager.getConfigBoolean("Items.squid-tentacle.glowing", false);

            // Vytvoř item
            Material material = Material.valueOf(materialName.toUpperCase());
            ItemStack item = new ItemStack(material);
            ItemMeta meta = item.getItemMeta();

            if (meta != null) {
                // Nastav display name
                meta.setDisplayName(MrLibColors.colorize(displayName));

                // Nastav lore
                List<String> coloredLore = new ArrayList<>();
                for (String line : lore) {
                    coloredLore.add(MrLibColors.colorize(line));
                }
                meta.setLore(coloredLore);

                // Přidej NBT tag pro identifikaci
                org.bukkit.NamespacedKey key = new org.bukkit.NamespacedKey(plugin, "custom_drop_type");
                // Tag value "squid-tentacle" lets other code tell a tentacle apart from ordinary
                // kelp.
                meta.getPersistentDataContainer().set(key, org.bukkit.persistence.PersistentDataType.STRING, "squid-tentacle");

                // Glowing efekt pokud je nastaven
                if (glowing) {
                    meta.addEnchant(org.bukkit.enchantments.Enchantment.LURE, 1, true);
                    meta.addItemFlags(org.bukkit.inventory.ItemFlag.HIDE_ENCHANTS);
                }

                item.setItemMeta(meta);
            }

            return item;

        } catch (Exception e) {
            plugin.getLogger().warning("Could not create the squid tentacle item: " + e.getMessage());
            return null;
        }
    }

    /**
     * Vytvoří crab claws item podle nastavení
     */
    public ItemStack createCrabClaws() {
        try {
            // Same build steps, from the Items.crab-claws section with SHEARS as the default
            // material.
            String materialName = messageManager.getConfigString("Items.crab-claws.material", "SHEARS");
            String displayName = messageManager.getConfigString("Items.crab-claws.display-name", "&cCrab Claws");
            List<String> lore = messageManager.getConfigStringList("Items.crab-claws.lore");
            boolean glowing = messageManager.getConfigBoolean("Items.crab-claws.glowing", false);

            // toUpperCase lets the config use "shears" or "Shears" as well as the enum constant
            // name.
            Material material = Material.valueOf(materialName.toUpperCase());
            ItemStack item = new ItemStack(material);
            ItemMeta meta = item.getItemMeta();

            if (meta != null) {
                meta.setDisplayName(MrLibColors.colorize(displayName));

                List<String> coloredLore = new ArrayList<>();
                for (String line : lore) {
                    coloredLore.add(MrLibColors.colorize(line));
                }
                meta.setLore(coloredLore);

                org.bukkit.NamespacedKey key = new org.bukkit.NamespacedKey(plugin, "custom_drop_type");
                // Tag value "crab-claws" separates these claws from plain shears of the same
                // material.
                meta.getPersistentDataContainer().set(key, org.bukkit.persistence.PersistentDataType.STRING, "crab-claws");

                if (glowing) {
                    meta.addEnchant(org.bukkit.enchantments.Enchantment.LURE, 1, true);
                    meta.addItemFlags(org.bukkit.inventory.ItemFlag.HIDE_ENCHANTS);
                }

                item.setItemMeta(meta);
            }

            return item;

        } catch (Exception e) {
            plugin.getLogger().warning("Could not create the crab claws item: " + e.getMessage());
            return null;
        }
    }

    /**
     * Vytvoří crab shell item podle nastavení
     */
    public ItemStack createCrabShell() {
        try {
            // Default material TURTLE_SCUTE. If the server's Material enum has no such constant,
            // valueOf throws, and the catch below logs it and returns null.
            String materialName = messageManager.getConfigString("Items.crab-shell.material", "TURTLE_SCUTE");
            String displayName = messageManager.getConfigString("Items.crab-shell.display-name", "&eCrab Shell");
            List<String> lore = messageManager.getConfigStringList("Items.crab-shell.lore");
            boolean glowing = messageManager.getConfigBoolean("Items.crab-shell.glowing", false);

            Material material = Material.valueOf(materialName.toUpperCase());
            ItemStack item = new ItemStack(material);
            ItemMeta meta = item.getItemMeta();

            if (meta != null) {
                meta.setDisplayName(MrLibColors.colorize(displayName));

                List<String> coloredLore = new ArrayList<>();
                for (String line : lore) {
                    coloredLore.add(MrLibColors.colorize(line));
                }
                meta.setLore(coloredLore);

                org.bukkit.NamespacedKey key = new org.bukkit.NamespacedKey(plugin, "custom_drop_type");
                // Tag value "crab-shell" marks the second crab item under the same
                // custom_drop_type key.
                meta.getPersistentDataContainer().set(key, org.bukkit.persistence.PersistentDataType.STRING, "crab-shell");

                if (glowing) {
                    meta.addEnchant(org.bukkit.enchantments.Enchantment.LURE, 1, true);
                    meta.addItemFlags(org.bukkit.inventory.ItemFlag.HIDE_ENCHANTS);
                }

                item.setItemMeta(meta);
            }

            return item;

        } catch (Exception e) {
            plugin.getLogger().warning("Could not create the crab shell item: " + e.getMessage());
            return null;
        }
    }

    /**
     * Handle crab drop logic - drop crab claws and shell when a Silverfish named as the configured crab is killed
     */
    private void handleCrabDrop(org.bukkit.event.entity.EntityDeathEvent event) {
        // The cast holds because onEntityDeath calls this only for a Silverfish. Unlike the squid
        // and dolphin handlers, no player-killer check follows.
        org.bukkit.entity.Silverfish silverfish = (org.bukkit.entity.Silverfish) event.getEntity();

        // Check if this is a crab (silverfish with custom name)
        if (silverfish.getCustomName() == null) return;

        // Unlike the other handlers, this one reads its settings from plugin.getConfig() under
        // MrUltimateFishing.CustomDrops.Crab, not from configManager's main config.
        String crabName = plugin.getConfig().getString("MrUltimateFishing.CustomDrops.Crab.mob-name", "&cCrab");
        // Convert color codes to check with custom name
        crabName = crabName.replace("&", "§");

        // equals is exact and case-sensitive, so a name with other colours, other formatting or
        // extra text gets no crab drop.
        if (!silverfish.getCustomName().equals(crabName)) return;

        // Drop chance as a fraction
        double dropChance = plugin.getConfig().getDouble("MrUltimateFishing.CustomDrops.Crab.drop-chance", 0.15);

        // The chance is read as a fraction, not a percent. The default 0.15 gives about 15 drops
        // per 100 crabs, while a value of 15 would drop every time.
        if (random.nextDouble() < dropChance) {
            // Create and drop crab claws and shell
            org.bukkit.inventory.ItemStack crabClaws = createCrabClaws();
            // Both items are built on every successful roll, before either is checked.
            org.bukkit.inventory.ItemStack crabShell = createCrabShell();

            // Both items must be created. If either creation fails, neither is dropped, so a crab
            // never yields only one of the pair.
            if (crabClaws != null && crabShell != null) {
                // Drop both items at the crab's location
                org.bukkit.Location location = event.getEntity().getLocation();
                location.getWorld().dropItemNaturally(location, crabClaws);
                // The claws and the shell are dropped as two separate stacks at the same location.
                location.getWorld().dropItemNaturally(location, crabShell);

                if (plugin.getConfig().getBoolean("MrUltimateFishing.debug.drops", false)) {
                }
            }
        }
    }
}
