/*
 * Builds and runs the fishing shop inventory. openShopMenu reads the shop menu config, creates an
 * inventory, records it in a set of open shop inventories, and fills it with decorations, a back
 * button, a totem offer and booster offers. Each offer carries a shop_item tag, plus a booster id
 * for boosters, in its persistent data. handleInventoryClick reads those tags to start the totem
 * or booster purchase, or to go back to the head menu. Purchases check level, fish scales, money
 * or held items, take the cost, then add the item or drop it at the player's feet. The close
 * handler removes the inventory from the set, so click and drag handling applies only while the
 * menu is open.
 */
package eu.fenvilix.mrultimatefishing.managers;

import eu.fenvilix.mrlibcore.utils.MrLibColors;
import eu.fenvilix.mrultimatefishing.MrUltimateFishing;
import eu.fenvilix.mrultimatefishing.PlayerDataManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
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
 * stripMessageTags, parseSlots, addDecorations, addBackButton and the plugin field are not
 * declared here, so they come from BaseMenuManager.
 */
public class ShopMenuManager extends BaseMenuManager {

    // Registr otevřených shop menu inventářů - zabraňuje kolizím s jinými inventáři
    private final Set<Inventory> activeShopMenuInventories = new HashSet<>();

    /**
     * Registruje inventář jako shop menu inventář
     * @param inventory Inventář k registraci
     */
    public void registerShopMenuInventory(Inventory inventory) {
        // The set is the only thing that marks an inventory as a shop; the click and drag handlers
        // check membership here instead of looking at the title.
        activeShopMenuInventories.add(inventory);
    }

    /**
     * Odregistruje inventář ze shop menu
     * @param inventory Inventář k odregistraci
     */
    public void unregisterShopMenuInventory(Inventory inventory) {
        activeShopMenuInventories.remove(inventory);
    }

    /**
     * Zkontroluje zda je inventář registrován jako shop menu
     * @param inventory Inventář ke kontrole
     * @return true pokud je inventář registrován
     */
    public boolean isShopMenuRegistered(Inventory inventory) {
        // Returns false once handleInventoryClose has removed the inventory, so clicks in a closed
        // shop are no longer intercepted.
        return activeShopMenuInventories.contains(inventory);
    }

    public ShopMenuManager(MrUltimateFishing plugin) {
        super(plugin);
    }

    /**
     * Otevře shop menu hráči
     * @param player Hráč, kterému se otevře menu
     */
    public void openShopMenu(Player player) {
        // Only the file's existence is tested here; the content comes from
        // plugin.getMenuConfig("shop"), so an existing file that fails to load gets the second
        // message instead.
        File shopFile = new File(plugin.getDataFolder(), "Menus/shop.yml");
        if (!shopFile.exists()) {
            plugin.sendMessage(player, MrLibColors.colorize(stripMessageTags(plugin.getMessageManager().getMessage("shop.config-not-found"))));
            return;
        }

        ConfigurationSection shopConfig = plugin.getMenuConfig("shop");
        if (shopConfig == null) {
            plugin.sendMessage(player, MrLibColors.colorize(stripMessageTags(plugin.getMessageManager().getMessage("shop.config-load-failed"))));
            return;
        }

        String title = MrLibColors.colorize(stripMessageTags(shopConfig.getString("title", "Shop")));
        // Defaults to 54 slots; Bukkit expects a chest size that is a multiple of 9, so a value
        // like 50 in the config would make createInventory fail.
        int size = shopConfig.getInt("size", 54);

        // Vytvoření shop menu inventáře
        Inventory inventory = Bukkit.createInventory(null, size, title);
        // Registered before the inventory is filled and opened, so the very first click on it is
        // already recognised as a shop click.
        registerShopMenuInventory(inventory); // Zaregistrování shop menu

        // Přidání dekorací
        addDecorations(inventory, shopConfig.getConfigurationSection("decorations"));

        // Přidání navigačních kláves
        addNavigationKeys(inventory, shopConfig.getConfigurationSection("keys"), player);

        // Přidání shop položek
        addShopItems(inventory, shopConfig, player);

        // Opened last, so the player never sees a partly filled menu.
        player.openInventory(inventory);
    }

    /**
     * Přidá položky do shop menu (buyitems)
     * @param inventory Inventář shop menu
     * @param shopConfig Konfigurace shop menu
     * @param player Hráč
     */
    private void addShopItems(Inventory inventory, ConfigurationSection shopConfig, Player player) {
        // Both the totem and the booster offers depend on this section; without items.buyitems the
        // menu shows only decorations and keys.
        ConfigurationSection itemsSection = shopConfig.getConfigurationSection("items.buyitems");
        if (itemsSection == null) {
            return;
        }

        // Zpracování slotů
        List<Integer> slots = parseSlots(itemsSection.getString("slots", ""));

        // Přidání Totem položky do prvního slotu
        ConfigurationSection totemConfig = plugin.getConfig().getConfigurationSection("MrUltimateFishing.Totem");
        // The totem takes the first listed slot, but only when Buy.Enable is true, its ShopItem
        // section exists and at least one slot is listed.
        if (totemConfig != null && totemConfig.getBoolean("Buy.Enable", false)) {
            ConfigurationSection totemShopItemConfig = totemConfig.getConfigurationSection("Buy.Settings.ShopItem");
            if (totemShopItemConfig != null && !slots.isEmpty()) {
                ItemStack totemItem = createTotemShopItem(totemShopItemConfig, player);
                inventory.setItem(slots.get(0), totemItem);
            }
        }

        // Přidání Booster položek do následujících slotů
        int slotIndex = 1; // Začínáme od druhého slotu
        // Boosters start at list index 1 whether or not the totem was placed, so the first slot
        // stays empty when the totem is off. Ids 1 to 10 are tried in order, and an id that
        // returns null uses no slot. Example: slots 10,11,12 with only boosters 1 and 3 available
        // gives totem in 10, booster 1 in 11, booster 3 in 12; slotIndex reaches 3 and the loop
        // ends.
        for (int boosterId = 1; boosterId <= 10 && slotIndex < slots.size(); boosterId++) {
            ItemStack boosterShopItem = createBoosterShopItem(boosterId, player);
            if (boosterShopItem != null) {
                inventory.setItem(slots.get(slotIndex), boosterShopItem);
                slotIndex++;
            }
        }
    }

    /**
     * Vytvoří Totem položku pro shop menu
     * @param itemConfig Konfigurace totemové položky
     * @param player Hráč
     * @return ItemStack totemové položky
     */
    private ItemStack createTotemShopItem(ConfigurationSection itemConfig, Player player) {
        // As on the booster path below, the name is upper-cased and an unknown one falls back to
        // BEACON instead of throwing.
        Material material;
        try {
            material = Material.valueOf(itemConfig.getString("Material", "BEACON").toUpperCase());
        } catch (IllegalArgumentException e) {
            material = Material.BEACON;
        }
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();

        // Some materials such as AIR have no meta; the bare item is then returned without a name,
        // lore or shop_item tag, and a click on it does nothing.
        if (meta != null) {
            // Display name
            String displayName = itemConfig.getString("Display-Name", "Fish Totem");
            meta.setDisplayName(MrLibColors.colorize(stripMessageTags(displayName)));

            // Lore s placeholdery
            List<String> lore = itemConfig.getStringList("Lore");
            List<String> processedLore = new ArrayList<>();

            plugin.getPlayerDataManager().getPlayerData(player);

            // Placeholders are replaced after colorizing, so they must pass through colorize
            // unchanged; the values are fixed shop text, not data read from the player.
            for (String line : lore) {
                line = MrLibColors.colorize(stripMessageTags(line));
                // Nahrazení placeholderů základními hodnotami
                line = line.replace("[CurrentUpgradeSlots]", "1"); // Základní hodnota pro shop
                line = line.replace("[CurrentRadius]", "5 blocks"); // Základní hodnota
                line = line.replace("[CurrentEnableTime]", "30 seconds"); // Základní hodnota
                line = line.replace("[CurrentCooldownTime]", "30 minutes"); // Základní hodnota
                processedLore.add(line);
            }
            meta.setLore(processedLore);

            // Persistent data pro identifikaci
            PersistentDataContainer dataContainer = meta.getPersistentDataContainer();
            NamespacedKey shopItemKey = new NamespacedKey(plugin, "shop_item");
            // The value "totem" is what handleInventoryClick matches to call handleTotemPurchase.
            dataContainer.set(shopItemKey, PersistentDataType.STRING, "totem");

            item.setItemMeta(meta);
        }

        return item;
    }

    /**
     * The keys section only has to exist; the back button is placed from its parent section (the
     * shop root), and the player argument is not used.
     */
    private void addNavigationKeys(Inventory inventory, ConfigurationSection keysSection, Player player) {
        if (keysSection == null) return;

        // Přidání tlačítka zpět do hlavního menu
        addBackButton(inventory, keysSection.getParent());
    }

    /**
     * Zpracuje kliknutí v shop menu
     * @param event Event kliknutí
     * @return true pokud bylo kliknutí zpracováno
     */
    public boolean handleInventoryClick(InventoryClickEvent event) {
        // A non-player clicker returns false and leaves the event uncancelled.
        if (!(event.getWhoClicked() instanceof Player)) return false;

        Player player = (Player) event.getWhoClicked();

        // Zkontroluj, jestli je to shop menu
        if (!isShopMenuRegistered(event.getInventory())) return false;

        // Cancelled before any item lookup. This blocks every click while the shop is the top
        // inventory, including empty slots and clicks in the player's own inventory area, because
        // getInventory returns the top inventory.
        event.setCancelled(true); // Zabránění braní věcí z menu

        ItemStack clickedItem = event.getCurrentItem();
        // Empty slots still return true: the click is handled, just with no action.
        if (clickedItem == null || clickedItem.getType() == Material.AIR) return true;

        ItemMeta meta = clickedItem.getItemMeta();
        if (meta == null) return true;

        PersistentDataContainer dataContainer = meta.getPersistentDataContainer();
        // Keys are rebuilt on each click; NamespacedKey compares by namespace and key, so these
        // match the keys set when the offers were built.
        NamespacedKey shopItemKey = new NamespacedKey(plugin, "shop_item");

        // Kontrola typu položky
        if (dataContainer.has(shopItemKey, PersistentDataType.STRING)) {
            String itemType = dataContainer.get(shopItemKey, PersistentDataType.STRING);

            if ("totem".equals(itemType)) {
                // Zpracování nákupu totemu
                handleTotemPurchase(player);
                return true;
            } else if ("booster".equals(itemType)) {
                // Zpracování nákupu booster
                NamespacedKey boosterIdKey = new NamespacedKey(plugin, "booster_shop_id");
                // A booster tag without an id falls through to the action check below instead of
                // returning.
                if (dataContainer.has(boosterIdKey, PersistentDataType.INTEGER)) {
                    int boosterId = dataContainer.get(boosterIdKey, PersistentDataType.INTEGER);
                    handleBoosterPurchase(player, boosterId);
                    return true;
                }
            }
        }

        // Kontrola navigačních kláves
        NamespacedKey actionKey = new NamespacedKey(plugin, "action");
        if (dataContainer.has(actionKey, PersistentDataType.STRING)) {
            String action = dataContainer.get(actionKey, PersistentDataType.STRING);
            // Only the "back" action is acted on; any other action value ends as a cancelled click
            // with no effect.
            if ("back".equals(action)) {
                // Návrat do hlavního menu
                player.closeInventory();
                // Closing first fires the close event, which unregisters this inventory before the
                // head menu opens.
                plugin.getMenuManager().openHeadMenu(player);
                return true;
            }
        }

        // Any other item in a shop inventory is swallowed: the click stays cancelled and true is
        // returned.
        return true;
    }

    /**
     * Zpracuje nákup totemu
     * @param player Hráč
     */
    private void handleTotemPurchase(Player player) {
        // Costs come from the Buy section of the main config, while the offer's look comes from
        // Buy.Settings.ShopItem read in addShopItems.
        ConfigurationSection totemConfig = plugin.getConfig().getConfigurationSection("MrUltimateFishing.Totem.Buy");
        if (totemConfig == null) {
            plugin.sendMessage(player, MrLibColors.colorize(plugin.getMessageManager().getMessage("shop.purchase-not-configured")));
            return;
        }

        PlayerDataManager.PlayerData playerData = plugin.getPlayerDataManager().getPlayerData(player);

        // Kontrola požadavků
        int requiredFishScales = totemConfig.getInt("FishScales", 35000);
        // When unset, the cost is 35000 fish scales and level 25.
        int requiredLevel = totemConfig.getInt("FishLevel", 25);

        // Kontrola level
        if (playerData.getFishingLevel() < requiredLevel) {
            // Checks run as level, then scales, then fish, then items. The first failure sends its
            // message and returns, so the player sees one reason at a time and nothing is taken.
            String message = plugin.getMessageManager().getMessage("shop.insufficient-level")
                    .replace("[level]", String.valueOf(requiredLevel));
            plugin.sendMessage(player, MrLibColors.colorize(stripMessageTags(message)));
            return;
        }

        // Kontrola fish scales
        if (playerData.getFishScale() < requiredFishScales) {
            String message = plugin.getMessageManager().getMessage("shop.insufficient-scales")
                    .replace("[scales]", String.valueOf(requiredFishScales));
            plugin.sendMessage(player, MrLibColors.colorize(message));
            return;
        }

        // Kontrola požadovaných itemů
        List<String> requiredItems = totemConfig.getStringList("Items");
        // Shortfalls are gathered rather than failing at once, so every missing item is listed in
        // one message; that message is sent only after the fish check has passed.
        Map<String, Integer> missingItems = new HashMap<>();

        for (String itemStr : requiredItems) {
            // Entries have the form NAME:AMOUNT; one without exactly one colon is skipped, and a
            // non-numeric amount makes Integer.parseInt throw. Example: "DOLPHIN_TAIL:3" with 1
            // held records DOLPHIN_TAIL → 2.
            String[] parts = itemStr.split(":");
            if (parts.length != 2) continue;

            String itemName = parts[0];
            int requiredAmount = Integer.parseInt(parts[1]);

            int playerAmount = countCustomItems(player, itemName);
            if (playerAmount < requiredAmount) {
                missingItems.put(itemName, requiredAmount - playerAmount);
            }
        }

        // Kontrola ryb
        ConfigurationSection fishesSection = totemConfig.getConfigurationSection("Fishes");
        if (fishesSection != null) {
            int rareRequired = fishesSection.getInt("Rare", 0);
            int epicRequired = fishesSection.getInt("Epic", 0);

            boolean hasRare = countFishByRarity(player, "RARE") >= rareRequired;
            boolean hasEpic = countFishByRarity(player, "EPIC") >= epicRequired;

            // Either rarity is enough; the purchase is blocked only when both counts fall short.
            // Example: Rare 5, Epic 2, with 1 rare and 2 epic held gives hasEpic true, so the
            // check passes. A missing key defaults to 0, which any count meets.
            if (!hasRare && !hasEpic) {
                String message = plugin.getMessageManager().getMessage("shop.insufficient-fish")
                        .replace("[rare]", String.valueOf(rareRequired))
                        .replace("[epic]", String.valueOf(epicRequired));
                plugin.sendMessage(player, MrLibColors.colorize(stripMessageTags(message)));
                return;
            }
        }

        // Pokud chybí nějaké itemy
        if (!missingItems.isEmpty()) {
            StringBuilder message = new StringBuilder();
            // Produces text such as "2x DOLPHIN_TAIL, 1x CRAB_SHELL"; HashMap iteration gives no
            // fixed order.
            message.append(missingItems.entrySet().stream()
                    .map(entry -> entry.getValue() + "x " + entry.getKey())
                    .collect(Collectors.joining(", ")));

            String finalMessage = plugin.getMessageManager().getMessage("shop.missing-items")
                    .replace("[items]", message.toString());
            plugin.sendMessage(player, MrLibColors.colorize(stripMessageTags(finalMessage)));
            return;
        }

        // Všechny požadavky splněny - proveď nákup
        if (!plugin.getPlayerDataManager().removeFishScale(player, requiredFishScales)) {
            plugin.sendMessage(player, MrLibColors.colorize(stripMessageTags(plugin.getMessageManager().getMessage("shop.scales-removal-failed"))));
            return;
        }

        // Odstran požadované itemy
        removeRequiredItems(player, totemConfig);

        // Vytvoř a přidej totem
        ItemStack totemItem = createTotemItem();

        // firstEmpty returns -1 when no storage slot is free; the totem is then dropped at the
        // player's location instead of being passed to addItem.
        if (player.getInventory().firstEmpty() == -1) {
            player.getWorld().dropItemNaturally(player.getLocation(), totemItem);
            plugin.sendMessage(player, MrLibColors.colorize(stripMessageTags(plugin.getMessageManager().getMessage("shop.totem-purchase-success-dropped"))));
        } else {
            player.getInventory().addItem(totemItem);
            plugin.sendMessage(player, MrLibColors.colorize(stripMessageTags(plugin.getMessageManager().getMessage("shop.totem-purchase-success"))));
        }

        // Closing fires the close event, which unregisters the shop inventory.
        player.closeInventory();
    }

    /**
     * Vytvoří totemový item
     * @return Totemový ItemStack
     */
    private ItemStack createTotemItem() {
        // Builds the real totem from Buy.Settings.Item, separate from the shop display item. With
        // no such section, a plain beacon is returned with no totem tags.
        ConfigurationSection totemConfig = plugin.getConfig().getConfigurationSection("MrUltimateFishing.Totem.Buy.Settings.Item");
        if (totemConfig == null) {
            return new ItemStack(Material.BEACON); // Fallback
        }

        Material material;
        try {
            material = Material.valueOf(totemConfig.getString("Material", "BEACON").toUpperCase());
        } catch (IllegalArgumentException e) {
            material = Material.BEACON;
        }
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();

        if (meta != null) {
            // Display name
            String displayName = totemConfig.getString("Display-Name", "Fish Totem");
            meta.setDisplayName(MrLibColors.colorize(stripMessageTags(displayName)));

            // Lore s placeholdery
            List<String> lore = totemConfig.getStringList("Lore");
            List<String> processedLore = new ArrayList<>();

            for (String line : lore) {
                line = MrLibColors.colorize(stripMessageTags(line));
                // Nahrazení placeholderů základními hodnotami
                line = line.replace("[CurrentUpgradeSlots]", "1");
                line = line.replace("[CurrentRadius]", "5");
                line = line.replace("[CurrentEnableTime]", "30");
                line = line.replace("[CurrentCooldownTime]", "1800");
                processedLore.add(line);
            }
            meta.setLore(processedLore);

            // Persistent data
            PersistentDataContainer dataContainer = meta.getPersistentDataContainer();
            NamespacedKey totemKey = new NamespacedKey(plugin, "totem");
            // The "totem" tag plus the four integer keys below set the starting totem state:
            // radius 5, active time 30, cooldown 1800 (matching the shop lore's 30 minutes) and
            // one upgrade slot.
            dataContainer.set(totemKey, PersistentDataType.STRING, "fish_totem");

            // Základní upgrady
            NamespacedKey radiusKey = new NamespacedKey(plugin, "totem_radius");
            dataContainer.set(radiusKey, PersistentDataType.INTEGER, 5);

            NamespacedKey activeTimeKey = new NamespacedKey(plugin, "totem_active_time");
            dataContainer.set(activeTimeKey, PersistentDataType.INTEGER, 30);

            NamespacedKey cooldownKey = new NamespacedKey(plugin, "totem_cooldown");
            dataContainer.set(cooldownKey, PersistentDataType.INTEGER, 1800);

            NamespacedKey upgradeSlotsKey = new NamespacedKey(plugin, "totem_upgrade_slots");
            dataContainer.set(upgradeSlotsKey, PersistentDataType.INTEGER, 1);

            item.setItemMeta(meta);
        }

        return item;
    }

    /**
     * Vytvoří Booster položku pro shop menu
     * @param boosterId ID boostru
     * @param player Hráč (pro kontrolu požadavků)
     * @return ItemStack booster položky nebo null pokud nelze vytvořit
     */
    private ItemStack createBoosterShopItem(int boosterId, Player player) {
        // Returns null, meaning no offer, when the id has no section, no ShopItem, lacks Booster
        // or Item info, the player is below Required-Level, or the material has no meta;
        // addShopItems then skips the id without using a slot.
        FileConfiguration boostersConfig = plugin.getConfigManager().getBoostersConfig();
        ConfigurationSection boosterSection = boostersConfig.getConfigurationSection("MrUltimateFishing.Boosters." + boosterId);

        if (boosterSection == null) {
            return null;
        }

        ConfigurationSection shopItemSection = boosterSection.getConfigurationSection("ShopItem");
        if (shopItemSection == null) {
            return null; // Booster není v shopu
        }

        ConfigurationSection boosterInfo = boosterSection.getConfigurationSection("Booster");
        ConfigurationSection itemInfo = boosterSection.getConfigurationSection("Item");

        if (boosterInfo == null || itemInfo == null) {
            return null;
        }

        // Kontrola required level
        int requiredLevel = shopItemSection.getInt("Required-Level", 1);
        PlayerDataManager.PlayerData playerData = plugin.getPlayerDataManager().getPlayerData(player);
        // An offer above the player's level is hidden, not shown as locked; handleBoosterPurchase
        // checks the level again at click time.
        if (playerData.getFishingLevel() < requiredLevel) {
            return null; // Hráč nesplňuje požadavky
        }

        // Vytvoř základní item
        String materialName = itemInfo.getString("material", "DIAMOND_SWORD");
        Material material;
        try {
            material = Material.valueOf(materialName.toUpperCase());
        } catch (IllegalArgumentException e) {
            // An unknown material name falls back to DIAMOND_SWORD instead of throwing.
            material = Material.DIAMOND_SWORD;
        }

        ItemStack item = new ItemStack(material, 1);
        ItemMeta meta = item.getItemMeta();

        if (meta == null) {
            return null;
        }

        // Nastav display name
        String displayName = shopItemSection.getString("Display-Name", "&6Booster");
        meta.setDisplayName(MrLibColors.colorize(stripMessageTags(displayName)));

        // Zpracuj lore s placeholdery
        List<String> lore = shopItemSection.getStringList("Lore");
        List<String> processedLore = new ArrayList<>();

        for (String line : lore) {
            line = MrLibColors.colorize(stripMessageTags(line));

            // Nahraď placeholdery informací o boosteru
            double value = boosterInfo.getDouble("value", 1.0);
            int duration = boosterInfo.getInt("duration", 60);
            String rarity = boosterInfo.getString("rarity", "");

            // Nahraď placeholdery (podporuj velká i malá písmena)
            line = replacePlaceholder(line, "value", String.valueOf(value));
            line = replacePlaceholder(line, "duration", String.valueOf(duration));
            line = replacePlaceholder(line, "rarity", rarity);
            line = replacePlaceholder(line, "Value", String.valueOf(value));
            line = replacePlaceholder(line, "Duration", String.valueOf(duration));
            line = replacePlaceholder(line, "Rarity", rarity);

            processedLore.add(line);
        }

        meta.setLore(processedLore);

        // Pokud je itemInfo.glowing = true, přidej enchant glow efekt
        if (itemInfo.getBoolean("glowing", false)) {
            // Lure level 1 added with the level limit ignored, then hidden by HIDE_ENCHANTS, only
            // makes the item glow; the enchant text is not shown.
            meta.addEnchant(Enchantment.LURE, 1, true);
            meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
        }

        // Přidej persistent data pro identifikaci
        PersistentDataContainer dataContainer = meta.getPersistentDataContainer();
        NamespacedKey shopItemKey = new NamespacedKey(plugin, "shop_item");
        dataContainer.set(shopItemKey, PersistentDataType.STRING, "booster");

        NamespacedKey boosterIdKey = new NamespacedKey(plugin, "booster_shop_id");
        // This integer id is what handleInventoryClick reads to call handleBoosterPurchase.
        dataContainer.set(boosterIdKey, PersistentDataType.INTEGER, boosterId);

        item.setItemMeta(meta);
        return item;
    }

    /**
     * Nahrad placeholdery různých formátů v textu
     * @param text Původní text
     * @param placeholder Název placeholderu
     * @param value Nová hodnota
     * @return Text s nahrazenými placeholdery
     */
    private String replacePlaceholder(String text, String placeholder, String value) {
        // If any argument is null the text comes back unchanged, null included. Matching is
        // literal and case-sensitive, so callers pass each case they want replaced.
        if (text == null || placeholder == null || value == null) {
            return text;
        }

        // Nahraď % formát
        text = text.replace("%" + placeholder + "%", value);

        // Nahraď [] formát
        text = text.replace("[" + placeholder + "]", value);

        // Nahraď {} formát
        text = text.replace("{" + placeholder + "}", value);

        // Nahraď <> formát
        text = text.replace("<" + placeholder + ">", value);

        return text;
    }

    /**
     * Zpracuje nákup booster
     * @param player Hráč
     * @param boosterId ID boostru k nákupu
     */
    private void handleBoosterPurchase(Player player, int boosterId) {
        // Config is read again when the player clicks instead of being taken from the display
        // item, so the ShopItem section and level are checked against the current config.
        FileConfiguration boostersConfig = plugin.getConfigManager().getBoostersConfig();
        ConfigurationSection boosterSection = boostersConfig.getConfigurationSection("MrUltimateFishing.Boosters." + boosterId);

        if (boosterSection == null) {
            String message = plugin.getMessageManager().getMessage("boosters.not-found");
            plugin.sendMessage(player, MrLibColors.colorize(message));
            return;
        }

        ConfigurationSection shopItemSection = boosterSection.getConfigurationSection("ShopItem");
        if (shopItemSection == null) {
            String message = plugin.getMessageManager().getMessage("boosters.not-available");
            plugin.sendMessage(player, MrLibColors.colorize(message));
            return;
        }

        // Kontrola požadavků
        PlayerDataManager.PlayerData playerData = plugin.getPlayerDataManager().getPlayerData(player);

        // Kontrola required level
        int requiredLevel = shopItemSection.getInt("Required-Level", 1);
        // Level is checked again because the menu may have been opened before the config or the
        // player's data changed.
        if (playerData.getFishingLevel() < requiredLevel) {
            String message = plugin.getMessageManager().getMessage("boosters.insufficient-level");
            message = replacePlaceholder(message, "level", String.valueOf(requiredLevel));
            plugin.sendMessage(player, MrLibColors.colorize(message));
            return;
        }

        // Kontrola ceny
        ConfigurationSection priceSection = shopItemSection.getConfigurationSection("Price");
        // Without a Price section the booster is given at no cost; a price of 0 or below for
        // scales or money is neither checked nor charged.
        if (priceSection != null) {
            int requiredFishScales = priceSection.getInt("Fish-Scales", 0);
            int requiredMoney = priceSection.getInt("Money", 0);

            // Kontrola fish scales
            if (requiredFishScales > 0 && playerData.getFishScale() < requiredFishScales) {
                String message = plugin.getMessageManager().getMessage("shop.insufficient-scales")
                        .replace("[scales]", String.valueOf(requiredFishScales));
                plugin.sendMessage(player, MrLibColors.colorize(message));
                return;
            }

            // Kontrola peněz
            if (requiredMoney > 0 && !plugin.getVaultManager().hasEnough(player, requiredMoney)) {
                String message = plugin.getMessageManager().getMessage("boosters.insufficient-money");
                message = replacePlaceholder(message, "money", String.valueOf(requiredMoney));
                plugin.sendMessage(player, MrLibColors.colorize(message));
                return;
            }

            // Odečti ceny
            if (requiredFishScales > 0) {
                plugin.getPlayerDataManager().removeFishScale(player, requiredFishScales);
            }
            if (requiredMoney > 0) {
                plugin.getVaultManager().withdraw(player, requiredMoney);
            }
        }

        // Vytvoř booster item
        ItemStack boosterItem = plugin.getBoosterManager().createBoosterItem(boosterId);
        if (boosterItem == null) {
            String message = plugin.getMessageManager().getMessage("boosters.creation-failed");
            plugin.sendMessage(player, MrLibColors.colorize(stripMessageTags(message)));
            return;
        }

        // Přidej item do inventáře
        if (player.getInventory().firstEmpty() == -1) {
            // Inventář je plný, dropni na zem
            player.getWorld().dropItemNaturally(player.getLocation(), boosterItem);
            String message = plugin.getMessageManager().getMessage("boosters.purchase-success-dropped");
            plugin.sendMessage(player, MrLibColors.colorize(stripMessageTags(message)));
        } else {
            // Přidej do inventáře
            player.getInventory().addItem(boosterItem);
            String message = plugin.getMessageManager().getMessage("boosters.purchase-success");
            plugin.sendMessage(player, MrLibColors.colorize(stripMessageTags(message)));
        }

        // Zavři menu
        player.closeInventory();
    }

    /**
     * Spočítá kolik custom itemů má hráč v inventáři
     * @param player Hráč
     * @param itemName Název itemu (např. "DOLPHIN_TAIL")
     * @return Počet itemů v inventáři hráče
     */
    private int countCustomItems(Player player, String itemName) {
        // Counts by the custom_drop_type tag, not by Material, so untagged vanilla items never
        // count. Example: tagged dolphin-tail stacks of 2 and 3 give 5.
        int count = 0;
        // The config name is converted once, outside the loop, to the tag value it is compared
        // with.
        String customType = getCustomItemType(itemName);

        for (ItemStack item : player.getInventory().getContents()) {
            if (item != null && item.getType() != Material.AIR) {
                ItemMeta meta = item.getItemMeta();
                if (meta != null) {
                    PersistentDataContainer dataContainer = meta.getPersistentDataContainer();
                    NamespacedKey customItemKey = new NamespacedKey(plugin, "custom_drop_type");

                    if (dataContainer.has(customItemKey, PersistentDataType.STRING)) {
                        String customItemType = dataContainer.get(customItemKey, PersistentDataType.STRING);
                        if (customType.equals(customItemType)) {
                            count += item.getAmount();
                        }
                    }
                }
            }
        }

        return count;
    }

    /**
     * Převede název materiálu na custom typ itemu
     * @param materialName Název materiálu z config (např. "DOLPHIN_TAIL")
     * @return Custom typ itemu (např. "dolphin-tail")
     */
    private String getCustomItemType(String materialName) {
        // Převod z názvů v konfiguraci na názvy v custom item systému
        switch (materialName) {
            // Each listed case gives the same result as the default rule, which lowercases and
            // turns underscores into hyphens, e.g. SQUID_TENTACLE → squid-tentacle.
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
     * Spočítá kolik ryb dané vzácnosti má hráč v inventáři
     * @param player Hráč
     * @param rarity Vzácnost ryb
     * @return Počet ryb dané vzácnosti
     */
    private int countFishByRarity(Player player, String rarity) {
        int count = 0;

        // Mapuj požadavky shopu na skutečné vzácnosti z config.yml
        String actualRarity;
        // RARE and EPIC map to the rarity names the config manager returns; any other value is
        // upper-cased. The match below ignores case either way.
        if ("RARE".equalsIgnoreCase(rarity)) {
            actualRarity = plugin.getConfigManager().getRareRarity();
        } else if ("EPIC".equalsIgnoreCase(rarity)) {
            actualRarity = plugin.getConfigManager().getEpicRarity();
        } else {
            actualRarity = rarity.toUpperCase(); // Fallback
        }

        for (ItemStack item : player.getInventory().getContents()) {
            if (item != null && item.getType() != Material.AIR) {
                ItemMeta meta = item.getItemMeta();
                if (meta != null) {
                    PersistentDataContainer dataContainer = meta.getPersistentDataContainer();
                    // The key is built from the literal namespace "mrultimatefishing" rather than
                    // from the plugin instance.
                    NamespacedKey fishRarityKey = new NamespacedKey("mrultimatefishing", "muf_fish_rarity");

                    if (dataContainer.has(fishRarityKey, PersistentDataType.STRING)) {
                        String fishRarity = dataContainer.get(fishRarityKey, PersistentDataType.STRING);
                        if (actualRarity.equalsIgnoreCase(fishRarity)) {
                            count += item.getAmount();
                        }
                    }
                }
            }
        }

        return count;
    }

    /**
     * Odstraní požadované itemy z inventáře hráče při nákupu
     * @param player Hráč
     * @param totemConfig Konfigurace totemu s požadavky
     */
    private void removeRequiredItems(Player player, ConfigurationSection totemConfig) {
        // Odstraň základní itemy
        List<String> requiredItems = totemConfig.getStringList("Items");

        // Parses Items the same way as handleTotemPurchase, which has already confirmed that each
        // listed amount is held.
        for (String itemStr : requiredItems) {
            String[] parts = itemStr.split(":");
            if (parts.length != 2) continue;

            String itemName = parts[0];
            int requiredAmount = Integer.parseInt(parts[1]);

            removeCustomItems(player, itemName, requiredAmount);
        }

        // Odstraň ryby
        ConfigurationSection fishesSection = totemConfig.getConfigurationSection("Fishes");
        if (fishesSection != null) {
            int rareRequired = fishesSection.getInt("Rare", 0);
            int epicRequired = fishesSection.getInt("Epic", 0);

            // Priorita: nejdřív vzácné (rare), pak epické
            if (countFishByRarity(player, "RARE") >= rareRequired) {
                removeFishByRarity(player, "RARE", rareRequired);
            } else if (countFishByRarity(player, "EPIC") >= epicRequired) {
                removeFishByRarity(player, "EPIC", epicRequired);
            }
        }
    }

    /**
     * Odstraní určité množství custom itemů z inventáře hráče
     * @param player Hráč
     * @param itemName Název itemu
     * @param amount Počet k odstranění
     */
    private void removeCustomItems(Player player, String itemName, int amount) {
        // Walks stacks in inventory order and empties whole stacks until the rest fits in one.
        // Example: amount 5 over stacks of 3 and 4 sets the first to 0 and the second to 2.
        String customType = getCustomItemType(itemName);
        for (ItemStack item : player.getInventory().getContents()) {
            // The amount > 0 test skips the remaining stacks once the amount is reached.
            if (item != null && item.getType() != Material.AIR && amount > 0) {
                ItemMeta meta = item.getItemMeta();
                if (meta != null) {
                    PersistentDataContainer dataContainer = meta.getPersistentDataContainer();
                    NamespacedKey customItemKey = new NamespacedKey(plugin, "custom_drop_type");

                    if (dataContainer.has(customItemKey, PersistentDataType.STRING)) {
                        String customItemType = dataContainer.get(customItemKey, PersistentDataType.STRING);
                        if (customType.equals(customItemType)) {
                            int itemAmount = item.getAmount();
                            if (itemAmount <= amount) {
                                amount -= itemAmount;
                                item.setAmount(0);
                            } else {
                                item.setAmount(itemAmount - amount);
                                amount = 0;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Odstraní určité množství ryb podle vzácnosti
     * @param player Hráč
     * @param rarity Vzácnost ryb
     * @param amount Počet k odstranění
     */
    private void removeFishByRarity(Player player, String rarity, int amount) {
        // Mapuj požadavky shopu na skutečné vzácnosti z config.yml
        String actualRarity;
        // Uses the same rarity mapping as countFishByRarity, so it removes the same fish that were
        // counted.
        if ("RARE".equalsIgnoreCase(rarity)) {
            actualRarity = plugin.getConfigManager().getRareRarity();
        } else if ("EPIC".equalsIgnoreCase(rarity)) {
            actualRarity = plugin.getConfigManager().getEpicRarity();
        } else {
            actualRarity = rarity.toUpperCase(); // Fallback
        }

        for (ItemStack item : player.getInventory().getContents()) {
            // Partial removal follows removeCustomItems: whole stacks first, then the last stack
            // is reduced by what remains.
            if (item != null && item.getType() != Material.AIR && amount > 0) {
                ItemMeta meta = item.getItemMeta();
                if (meta != null) {
                    PersistentDataContainer dataContainer = meta.getPersistentDataContainer();
                    NamespacedKey fishRarityKey = new NamespacedKey("mrultimatefishing", "muf_fish_rarity");

                    if (dataContainer.has(fishRarityKey, PersistentDataType.STRING)) {
                        String fishRarity = dataContainer.get(fishRarityKey, PersistentDataType.STRING);
                        if (actualRarity.equalsIgnoreCase(fishRarity)) {
                            int itemAmount = item.getAmount();
                            if (itemAmount <= amount) {
                                amount -= itemAmount;
                                item.setAmount(0);
                            } else {
                                item.setAmount(itemAmount - amount);
                                amount = 0;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Zpracuje zavření shop menu
     * @param event Event zavření
     * @return true pokud bylo zavření zpracováno
     */
    public boolean handleInventoryClose(InventoryCloseEvent event) {
        // Pokud je to shop menu inventář, odregistruj ho
        if (isShopMenuRegistered(event.getInventory())) {
            // Removal keeps closed inventories out of the set and ends click and drag interception
            // for this one.
            unregisterShopMenuInventory(event.getInventory());
            return true;
        }
        return false;
    }

    /**
     * Zpracuje drag události v shop menu
     * @param event Event přetahování
     * @return true pokud bylo drag zpracováno (zrušeno)
     */
    public boolean handleInventoryDrag(InventoryDragEvent event) {
        // Zkontroluj, jestli je to shop menu inventář
        if (!(event.getWhoClicked() instanceof Player)) return false;

        // Drags are cancelled as a whole while a shop is the top inventory, including drags that
        // only touch the player's own slots.
        if (isShopMenuRegistered(event.getInventory())) {
            event.setCancelled(true); // Zabránění přetahování položek
            return true;
        }
        return false;
    }

    /**
     * Nothing is stored per player; the only state is the set of inventories, which the close
     * handler clears.
     */
    public void cleanupPlayerData(Player player) {
        // Shop menu neuchovává žádná data hráčů
    }
}
