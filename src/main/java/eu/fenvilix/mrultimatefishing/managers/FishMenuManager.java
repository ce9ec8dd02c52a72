/*
 * Builds the fish head menu from the "MrUltimateFishing.HeadMenu" config section and dispatches
 * clicks made inside it. openHeadMenu fills a new inventory in layers: decorations, configured
 * items, a page of rarity-category buttons, then navigation keys, followed by a pass that swaps
 * player placeholders for live stats. Each opened inventory is recorded in a set so the click,
 * drag and close handlers can recognise it, and the player's page number is kept in a map keyed by
 * UUID. Clicks are cancelled and routed by persistent-data tags to paging, closing, a rarity menu
 * or other menus through plugin.getMenuManager(). Closing the menu removes both the page entry and
 * the inventory record.
 */
package eu.fenvilix.mrultimatefishing.managers;

import eu.fenvilix.mrlibcore.utils.MrLibColors;
import eu.fenvilix.mrultimatefishing.MrUltimateFishing;
import eu.fenvilix.mrultimatefishing.PlayerDataManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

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
 * Modul pro header menu pluginu.
 * Extends BaseMenuManager a implementuje header menu funkcionalitu.
 */
public class FishMenuManager extends BaseMenuManager {

    // Header menu navigační stránky
    private final Map<UUID, Integer> currentPages = new HashMap<>();
    /**
     * Holds the exact Inventory objects created by openHeadMenu; isHeadMenu matches against these,
     * so an inventory that was never registered is not treated as a head menu even if its title
     * matches.
     */
    private final Set<Inventory> activeHeadMenuInventories = new HashSet<>();

    public void registerHeadMenuInventory(Inventory inventory) {
        activeHeadMenuInventories.add(inventory);
    }

    public void unregisterHeadMenuInventory(Inventory inventory) {
        activeHeadMenuInventories.remove(inventory);
    }

    /**
     * Used by every event handler below as the sole test of whether an event concerns this menu.
     */
    public boolean isHeadMenu(Inventory inventory) {
        return activeHeadMenuInventories.contains(inventory);
    }

    public FishMenuManager(MrUltimateFishing plugin) {
        super(plugin);
    }

    /**
     * Načte a otevře header menu pro hráče
     */
    public void openHeadMenu(Player player) {
        openHeadMenu(player, 0); // Vždy začíná na stránce 0
    }

    /**
     * Načte a otevře header menu pro hráče s konkrétní stránkou
     */
    public void openHeadMenu(Player player, int page) {
        // Without the config or the menu section nothing is built, registered or opened, and the
        // stored page is left as it was.
        FileConfiguration config = plugin.getConfigManager().getHeadMenuConfig();
        if (config == null) {
            return;
        }

        ConfigurationSection menuSection = config.getConfigurationSection("MrUltimateFishing.HeadMenu");
        if (menuSection == null) {
            return;
        }

        // Získej základní titul a přidej suffix pokud existuje
        String baseTitle = menuSection.getString("title", "&6&lMrUltimateFishing &8| Fish Menu");
        String colorSuffix = menuTitleSuffixes.getOrDefault("HeadMenu", "");
        String title = MrLibColors.colorize(baseTitle + colorSuffix);

        int size = menuSection.getInt("size", 54);
        // The inventory is created from the uncoloured base title and the "HeadMenu" menu id, then
        // registered before any slots are filled, so each call, including every page change, adds
        // a new entry to the set.
        Inventory inventory = createInventory(baseTitle, "HeadMenu", size);
        registerHeadMenuInventory(inventory);

        // Přidej dekorace
        ConfigurationSection decorationsSection = menuSection.getConfigurationSection("decorations");
        if (decorationsSection != null) {
            addDecorations(inventory, decorationsSection);
        }

        // Přidej tlačítka z items sekce
        ConfigurationSection itemsSection = menuSection.getConfigurationSection("items");
        if (itemsSection != null) {
            // addItems receives the whole menu section; the "items" subsection is only checked
            // here to decide whether to call it.
            addItems(inventory, menuSection);
        }

        // Přidej rarity-category položky s paginací
        addRarityCategoryItems(inventory, menuSection, page);

        // Přidej navigační klíče
        addNavigationKeys(inventory, menuSection, player, page);

        // Runs after every layer is placed so that placeholders in decorations, items, rarity
        // buttons and keys are all replaced.
        applyPlayerPlaceholdersToInventory(inventory, player);

        player.openInventory(inventory);

        // Ulož aktuální stránku hráče, až po zavření předchozího menu, které ji maže
        currentPages.put(player.getUniqueId(), page);
    }

    /**
     * Nahradí placeholdery vázané na aktuálního hráče ve všech položkách v inventáři.
     * Podporováno: [FishScales], [CatchedFishes], [FishLevel], [FishXP], [FishXPNeed], [FishUpgradePoints].
     */
    private void applyPlayerPlaceholdersToInventory(Inventory inventory, Player player) {
        // Any exception stops the replacement pass and is swallowed, so the menu still opens,
        // possibly with some placeholders left unreplaced.
        try {
            // The stats are read once per inventory and reused for every slot, not queried per
            // item.
            int fishScales = plugin.getPlayerDataManager().getFishScale(player);
            // A player with no data record shows 0 for [CatchedFishes].
            int catchedFishes = Optional.ofNullable(plugin.getPlayerDataManager().getPlayerData(player))
                    .map(eu.fenvilix.mrultimatefishing.PlayerDataManager.PlayerData::getTotalFishCaught)
                    .orElse(0);
            int level = plugin.getPlayerDataManager().getLevel(player);
            int xp = plugin.getPlayerDataManager().getXP(player);
            int xpNeed = plugin.getPlayerDataManager().getXPRequiredForNextLevel(player);
            int upgradePoints = plugin.getPlayerDataManager().getUpgradePoints(player);

            for (int i = 0; i < inventory.getSize(); i++) {
                ItemStack item = inventory.getItem(i);
                // Empty slots and items without meta carry no name or lore, so there is nothing to
                // replace.
                if (item == null || item.getType() == Material.AIR || !item.hasItemMeta()) continue;

                ItemMeta meta = item.getItemMeta();
                boolean changed = false;

                if (meta.hasDisplayName()) {
                    String name = meta.getDisplayName();
                    String newName = replaceHeadMenuPlaceholders(name, fishScales, catchedFishes, level, xp, xpNeed, upgradePoints);
                    // The name is rewritten and colorized only when a placeholder actually changed
                    // it; otherwise the existing meta is left alone.
                    if (!Objects.equals(name, newName)) {
                        meta.setDisplayName(MrLibColors.colorize(newName));
                        changed = true;
                    }
                }

                if (meta.hasLore()) {
                    List<String> lore = meta.getLore();
                    if (lore != null && !lore.isEmpty()) {
                        List<String> newLore = new ArrayList<>(lore.size());
                        boolean loreChanged = false;
                        for (String line : lore) {
                            String replaced = replaceHeadMenuPlaceholders(line, fishScales, catchedFishes, level, xp, xpNeed, upgradePoints);
                            if (!Objects.equals(line, replaced)) loreChanged = true;
                            // Every line is stripped of message tags and colorized, but the new
                            // lore is stored only if at least one line contained a placeholder.
                            newLore.add(eu.fenvilix.mrlibcore.utils.MrLibColors.colorize(stripMessageTags(replaced)));
                        }
                        if (loreChanged) {
                            meta.setLore(newLore);
                            changed = true;
                        }
                    }
                }

                // The item is written back to its slot only when its name or lore changed.
                if (changed) {
                    item.setItemMeta(meta);
                    inventory.setItem(i, item);
                }
            }
        } catch (Exception ignored) {
        }
    }

    private String replaceHeadMenuPlaceholders(String input, int fishScales, int catchedFishes, int level, int xp, int xpNeed, int upgradePoints) {
        // Null and empty input are returned as given, so a null name stays null.
        if (input == null || input.isEmpty()) return input;
        String out = input;
        // Each token is replaced at every occurrence; for example "Scales: [FishScales] /
        // [FishScales]" with 12 scales becomes "Scales: 12 / 12".
        out = out.replace("[FishScales]", String.valueOf(fishScales));
        out = out.replace("[CatchedFishes]", String.valueOf(catchedFishes));
        out = out.replace("[FishLevel]", String.valueOf(level));
        out = out.replace("[FishXP]", String.valueOf(xp));
        out = out.replace("[FishXPNeed]", String.valueOf(xpNeed));
        out = out.replace("[FishUpgradePoints]", String.valueOf(upgradePoints));
        return out;
    }

    /**
     * Přidá rarity-category položky s paginací
     */
    private void addRarityCategoryItems(Inventory inventory, ConfigurationSection menuSection, int page) {
        ConfigurationSection rarityCategorySection = menuSection.getConfigurationSection("rarity-category");
        if (rarityCategorySection == null) return;

        // Without a slot list the page has no rarity buttons, although the navigation keys are
        // still added.
        String slotsStr = rarityCategorySection.getString("slots");
        if (slotsStr == null) return;

        List<Integer> availableSlots = parseSlots(slotsStr);

        // Získej všechny rarity z configu
        List<String> rarities = new ArrayList<>(plugin.getConfigManager().getAllRarities());
        // With no rarities configured no buttons are placed, and hasNextPage also reports no
        // further page.
        if (rarities.isEmpty()) return;

        // Paginace - každá stránka má maximálně availableSlots.size() položek
        int itemsPerPage = availableSlots.size();
        // Example: 7 slots and 10 rarities on page 1 give startIndex 7 and endIndex 10, so
        // rarities 7, 8 and 9 go into the first three listed slots; a page past the end gives
        // startIndex ≥ size and places nothing.
        int startIndex = page * itemsPerPage;
        int endIndex = Math.min(startIndex + itemsPerPage, rarities.size());

        // Přidej položky pro aktuální stránku
        for (int i = startIndex; i < endIndex; i++) {
            String rarity = rarities.get(i);
            int slotIndex = i - startIndex;

            if (slotIndex < availableSlots.size()) {
                int slot = availableSlots.get(slotIndex);
                ItemStack rarityItem = createRarityCategoryItem(rarity, rarityCategorySection);

                // A slot outside the inventory size, or a null item, is skipped silently rather
                // than failing the whole menu.
                if (rarityItem != null && slot >= 0 && slot < inventory.getSize()) {
                    inventory.setItem(slot, rarityItem);
                }
            }
        }
    }

    /**
     * Vytvoří položku pro rarity kategorii
     */
    private ItemStack createRarityCategoryItem(String rarity, ConfigurationSection template) {
        // Získej materiál, display name a lore z template
        String material = template.getString("material", "BOOK");
        String name = template.getString("display-name", "[Rarity]");
        // The template's material, name and lore are shared by every rarity; only the placeholders
        // differ per rarity.
        List<String> lore = template.getStringList("lore");

        // Získej rarity-name z konfigu, fallback na klíč rarity pokud není nastaven
        String rarityName = plugin.getConfigManager().getRarityName(rarity);
        // With no display name configured, the raw rarity key is shown instead.
        if (rarityName == null) {
            rarityName = rarity;
        }

        // Počet ryb pro danou rarity
        int fishCount = plugin.getConfigManager().getFishCountByRarity(rarity);

        // Nahraď základní placeholder [Rarity] (zobrazuje se i v názvu)
        name = name.replace("[Rarity]", rarityName);

        // Nahraď [FishCount] pro danou rarity
        name = name.replace("[FishCount]", String.valueOf(fishCount));

        // Nahraď [Rarity], [FishCount] a [FishCount-<rarity>] v lore
        for (int i = 0; i < lore.size(); i++) {
            String line = lore.get(i);
            line = line.replace("[Rarity]", rarityName);
            line = line.replace("[FishCount]", String.valueOf(fishCount));
            // Only the token for this item's own rarity is resolved, so in the "EPIC" button
            // "[FishCount-EPIC]" becomes the count while a "[FishCount-RARE]" token stays as
            // literal text; the display name gets no such substitution.
            line = replaceFishCountPlaceholder(line, rarity);
            lore.set(i, line);
        }

        // Vytvoř item s updated daty
        ItemStack item = createMenuItem(material, name, lore, false);

        if (item != null && item.hasItemMeta()) {
            ItemMeta meta = item.getItemMeta();
            PersistentDataContainer dataContainer = meta.getPersistentDataContainer();

            // Přidej rarity category NBT
            NamespacedKey rarityKeyNBT = new NamespacedKey(plugin, "rarity_category");
            // This tag is what handleMenuItemClick reads to open the rarity menu for this key.
            dataContainer.set(rarityKeyNBT, org.bukkit.persistence.PersistentDataType.STRING, rarity);

            item.setItemMeta(meta);
        }

        return item;
    }

    /**
     * Nahradí [FishCount-RarityName] placeholder v textu
     */
    private String replaceFishCountPlaceholder(String text, String rarity) {
        // Null input returns an empty string here, unlike replaceHeadMenuPlaceholders, which
        // returns null.
        if (text == null) return "";

        // Nahraď [FishCount-<rarity>] placeholder pro danou rarity
        if (text.contains("[FishCount-" + rarity + "]")) {
            int count = plugin.getConfigManager().getFishCountByRarity(rarity);
            text = text.replace("[FishCount-" + rarity + "]", String.valueOf(count));
        }

        // Nahraď i základní [FishCount] placeholder (fallback)
        if (text.contains("[FishCount]")) {
            int count = plugin.getConfigManager().getFishCountByRarity(rarity);
            text = text.replace("[FishCount]", String.valueOf(count));
        }

        return text;
    }

    /**
     * Přidá navigační klíče do inventáře
     */
    private void addNavigationKeys(Inventory inventory, ConfigurationSection menuSection, Player player, int page) {
        ConfigurationSection keysSection = menuSection.getConfigurationSection("keys");
        if (keysSection == null) return;

        // Each child key's name, for example "next-page", becomes the navigation tag stored on its
        // item.
        for (String key : keysSection.getKeys(false)) {
            ConfigurationSection keySection = keysSection.getConfigurationSection(key);
            if (keySection == null) continue;

            // Vytvoř navigační klíč
            ItemStack keyItem = createNavigationKeyItem(keySection, key, player, page);

            // Přidej do inventáře
            List<Integer> slots = parseSlots(keySection.getString("slots", ""));
            // The same ItemStack instance is placed into every listed slot, and out-of-range slots
            // are skipped.
            for (int slot : slots) {
                if (slot >= 0 && slot < inventory.getSize()) {
                    inventory.setItem(slot, keyItem);
                }
            }
        }
    }

    /**
     * Vytvoří navigační klíč
     */
    private ItemStack createNavigationKeyItem(ConfigurationSection keySection, String keyType, Player player, int page) {
        String material = keySection.getString("material", "ARROW");
        String displayName = keySection.getString("display-name", "");
        List<String> lore = keySection.getStringList("lore");

        ItemStack item = createMenuItem(material, displayName, lore, false);

        if (item != null && item.hasItemMeta()) {
            ItemMeta meta = item.getItemMeta();
            PersistentDataContainer dataContainer = meta.getPersistentDataContainer();

            // Přidej navigační klíč do NBT
            NamespacedKey navigationKeyNBT = new NamespacedKey(plugin, "navigation");
            // handleNavigation recognises only "previous-page", "next-page" and "back"; a key with
            // any other name is placed but does nothing when clicked.
            dataContainer.set(navigationKeyNBT, org.bukkit.persistence.PersistentDataType.STRING, keyType);

            item.setItemMeta(meta);
        }

        return item;
    }

    /**
     * Zpracuje kliknutí na položku menu
     */
    private void handleMenuItemClick(Player player, ItemStack clickedItem) {
        // Items without meta cannot carry tags, so clicking them does nothing.
        if (clickedItem == null || !clickedItem.hasItemMeta()) return;

        ItemMeta meta = clickedItem.getItemMeta();
        PersistentDataContainer dataContainer = meta.getPersistentDataContainer();

        // Zkontroluj navigační klíče
        NamespacedKey navigationKey = new NamespacedKey(plugin, "navigation");
        // Tags are checked in a fixed order (navigation, then rarity category, then action), and
        // the first tag found decides the action, so an item with several tags acts only on the
        // first.
        if (dataContainer.has(navigationKey, org.bukkit.persistence.PersistentDataType.STRING)) {
            String navigationValue = dataContainer.get(navigationKey, org.bukkit.persistence.PersistentDataType.STRING);
            handleNavigation(player, navigationValue);
            return;
        }

        // Zkontroluj rarity category klíče
        NamespacedKey rarityKey = new NamespacedKey(plugin, "rarity_category");
        if (dataContainer.has(rarityKey, org.bukkit.persistence.PersistentDataType.STRING)) {
            String rarityValue = dataContainer.get(rarityKey, org.bukkit.persistence.PersistentDataType.STRING);
            openRarityCategoryMenu(player, rarityValue);
            return;
        }

        // Zkontroluj standardní action
        NamespacedKey actionKey = new NamespacedKey(plugin, "action");
        if (dataContainer.has(actionKey, org.bukkit.persistence.PersistentDataType.STRING)) {
            String actionValue = dataContainer.get(actionKey, org.bukkit.persistence.PersistentDataType.STRING);

            // Only the OPENMENU action is handled; its actionclick value picks which menu opens,
            // and an unknown or missing value leaves the click without effect.
            if ("OPENMENU".equals(actionValue)) {
                // Získej actionclick hodnotu
                NamespacedKey actionClickKey = new NamespacedKey(plugin, "actionclick");
                if (dataContainer.has(actionClickKey, org.bukkit.persistence.PersistentDataType.STRING)) {
                    String actionClickValue = dataContainer.get(actionClickKey, org.bukkit.persistence.PersistentDataType.STRING);
                    if ("SellFish".equals(actionClickValue)) {
                        plugin.getMenuManager().openSellFishMenu(player);
                    } else if ("RarityCategory".equals(actionClickValue)) {
                        plugin.getMenuManager().openRarityCategoryMenu(player);
                    } else if ("Gutting".equals(actionClickValue)) {
                        plugin.getMenuManager().openGuttingMenu(player);
                    } else if ("Upgrades".equals(actionClickValue)) {
                        plugin.getMenuManager().openUpgradeMenu(player);
                    } else if ("Recipes".equals(actionClickValue)) {
                        plugin.getMenuManager().openRecipeMenu(player);
                    } else if ("Shop".equals(actionClickValue)) {
                        plugin.getMenuManager().openShopMenu(player);
                    } else if ("Delivery".equals(actionClickValue)) {
                        plugin.getMenuManager().openDeliveryMenu(player);
                    }
                }
            }
        }
    }

    /**
     * Zpracuje navigační klíče
     */
    private void handleNavigation(Player player, String navigation) {
        // Navigation values other than the three cases below are ignored.
        switch (navigation) {
            case "previous-page":
                handlePreviousPage(player);
                break;
            case "next-page":
                handleNextPage(player);
                break;
            // Closing fires handleInventoryClose, which clears the stored page and unregisters the
            // inventory.
            case "back":
                // Zavři inventář
                player.closeInventory();
                break;
        }
    }

    /**
     * Zpracuje kliknutí na přechod na předchozí stránku
     */
    public void handlePreviousPage(Player player) {
        Integer currentPage = currentPages.get(player.getUniqueId());
        // Nothing happens if the player has no stored page or is already on page 0.
        if (currentPage != null && currentPage > 0) {
            int newPage = currentPage - 1;
            openHeadMenu(player, newPage);
        }
    }

    /**
     * Zpracuje kliknutí na přechod na další stránku
     */
    public void handleNextPage(Player player) {
        Integer currentPage = currentPages.get(player.getUniqueId());
        // With no stored page, for example after a close, the click does nothing.
        if (currentPage != null && hasNextPage(currentPage)) {
            int newPage = currentPage + 1;
            openHeadMenu(player, newPage);
        }
    }

    /**
     * Kontroluje, zda existuje další stránka
     */
    private boolean hasNextPage(int currentPage) {
        // The rarity list and slot list are read again in the same way as in
        // addRarityCategoryItems, so the page count matches what was placed.
        List<String> rarities = new ArrayList<>(plugin.getConfigManager().getAllRarities());
        FileConfiguration config = plugin.getConfigManager().getHeadMenuConfig();
        if (config == null) {
            return false;
        }

        ConfigurationSection menuSection = config.getConfigurationSection("MrUltimateFishing.HeadMenu");
        if (menuSection == null) {
            return false;
        }

        ConfigurationSection rarityCategorySection = menuSection.getConfigurationSection("rarity-category");
        if (rarityCategorySection == null) return false;

        String slotsStr = rarityCategorySection.getString("slots");
        if (slotsStr == null) return false;

        List<Integer> availableSlots = parseSlots(slotsStr);
        int itemsPerPage = availableSlots.size();
        // Example: 10 rarities and 7 slots give ceil(10 / 7) = 2 pages, so page 0 has a next page
        // and page 1 does not; 0 rarities give 0 pages and always false.
        int totalPages = (int) Math.ceil((double) rarities.size() / itemsPerPage);

        return currentPage < totalPages - 1;
    }

    /**
     * Vyčistí data hráče
     */
    public void cleanupPlayer(UUID playerId) {
        // Removing a missing UUID does nothing, so calling this repeatedly is harmless.
        currentPages.remove(playerId);
    }

    /**
     * Získá aktuální stránku hráče
     */
    public Integer getCurrentPage(UUID playerId) {
        // Returns null when the player has no head menu page recorded.
        return currentPages.get(playerId);
    }

    /**
     * Otevře menu pro konkrétní rarity s danou stránkou
     */
    public void openRarityCategoryMenu(Player player, String rarity, int page) {
        // Deleguj na menu manager
        plugin.getMenuManager().openRarityMenu(player, rarity, page);
    }

    /**
     * Otevře menu pro konkrétní rarity (stránka 0)
     */
    public void openRarityCategoryMenu(Player player, String rarity) {
        // Rarity menus opened from a head menu button always start on page 0.
        openRarityCategoryMenu(player, rarity, 0);
    }

    /**
     * Vyčistí data hráče
     */
    public void cleanupPlayerData(Player player) {
        cleanupPlayer(player.getUniqueId());
    }

    /**
     * Zpracuje kliknutí v header menu
     */
    public boolean handleInventoryClick(InventoryClickEvent event) {
        // Returns false for events this class does not handle, leaving them to other handlers;
        // true means the event was handled here.
        if (!(event.getWhoClicked() instanceof org.bukkit.entity.Player)) return false;

        // event.getInventory() is the top inventory of the view, so clicks in the player's own
        // inventory are also handled and cancelled while a head menu is open.
        if (!isHeadMenu(event.getInventory())) return false;

        org.bukkit.entity.Player player = (org.bukkit.entity.Player) event.getWhoClicked();
        ItemStack clickedItem = event.getCurrentItem();

        if (clickedItem != null) {
            handleMenuItemClick(player, clickedItem);
        }

        // Cancelled after dispatch so no item can be taken out or moved in, even when the click
        // has already opened another menu.
        event.setCancelled(true);
        return true;
    }

    /**
     * Kontroluje, zda se jedná o header menu
     */
    private boolean isFishMenu(String inventoryTitle) {
        // Header menu se identifikuje přes isHeadMenu
        return false;
    }

    /**
     * Zpracuje zavření header menu
     */
    public void handleInventoryClose(InventoryCloseEvent event) {
        // Only players get page data and head menus, so other entities are ignored.
        if (!(event.getPlayer() instanceof org.bukkit.entity.Player)) return;

        if (isHeadMenu(event.getInventory())) {
            org.bukkit.entity.Player player = (org.bukkit.entity.Player) event.getPlayer();
            // Closing happens when openHeadMenu opens another page too, which is why the page
            // entry is removed here and then written again after the new inventory opens.
            cleanupPlayerData(player);
            // Removing the closed inventory keeps the set limited to menus that are still open.
            unregisterHeadMenuInventory(event.getInventory());
        }
    }

    /**
     * Zpracuje drag v header menu
     */
    public boolean handleInventoryDrag(InventoryDragEvent event) {
        // Any drag that touches a view whose top inventory is a head menu is cancelled, so no
        // items can be spread into its slots.
        if (!isHeadMenu(event.getInventory())) return false;

        event.setCancelled(true);
        return true;
    }
}
