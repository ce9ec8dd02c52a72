/*
 * Builds and drives two chest menus for browsing fish by rarity: a category menu with one item per
 * configured rarity, and a paged menu for each rarity filled from the fish and menu configuration.
 * Opening a menu creates a fresh inventory and registers it in one of two sets. For rarity menus
 * it also records the rarity and page against that inventory instance. The event handlers act only
 * on registered inventories and cancel every click and drag in them. Navigation items carry a
 * plugin-namespaced "navigation" tag whose value selects previous, next or back. Before a paging
 * or back click opens the next menu, the player is flagged, so the close event for the old
 * inventory consumes the flag instead of clearing that player's rarity and page.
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

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class RarityMenuManager extends BaseMenuManager implements Listener {

    /**
     * Rarity last opened by each player, keyed by UUID. openRarityMenu writes it before the
     * inventory opens, and it is read while building navigation-key text. cleanupPlayer removes it
     * when a menu closes without the navigating flag.
     */
    private final Map<UUID, String> currentRarity = new HashMap<>();
    /**
     * Zero-based page per player. Navigation-key text adds one when showing it, so page 0 is
     * displayed as 1.
     */
    private final Map<UUID, Integer> currentPages = new HashMap<>();
    /**
     * Rarity menu inventories currently open. Membership is how the click, drag and close handlers
     * recognise a rarity menu, so an inventory is added before it is shown and removed on close.
     */
    private final Set<Inventory> activeRarityMenuInventories = new HashSet<>();
    /**
     * The same kind of registry for category menus. It is kept apart from the rarity set because
     * the back key and the click dispatch act differently for the two kinds.
     */
    private final Set<Inventory> activeRarityCategoryMenuInventories = new HashSet<>();
    // Players switching menus; their state is kept when the old inventory closes
    private final Set<UUID> navigatingPlayers = new HashSet<>();

    /**
     * Rarity shown by each open rarity menu inventory. The page handlers read this instead of the
     * per-player map, so paging follows the menu that was actually clicked.
     */
    private final Map<Inventory, String> inventoryRarity = new HashMap<>();
    /**
     * Zero-based page shown by each open rarity menu inventory. Entries are set in openRarityMenu
     * and dropped, together with the rarity entry, in handleInventoryClose.
     */
    private final Map<Inventory, Integer> inventoryPages = new HashMap<>();

    public void registerRarityMenuInventory(Inventory inventory) {
        activeRarityMenuInventories.add(inventory);

    }

    public void unregisterRarityMenuInventory(Inventory inventory) {
        activeRarityMenuInventories.remove(inventory);

    }

    public boolean isRarityMenuRegistered(Inventory inventory) {
        return activeRarityMenuInventories.contains(inventory);
    }

    public void registerRarityCategoryMenuInventory(Inventory inventory) {
        activeRarityCategoryMenuInventories.add(inventory);

    }

    public void unregisterRarityCategoryMenuInventory(Inventory inventory) {
        activeRarityCategoryMenuInventories.remove(inventory);

    }

    public boolean isRarityCategoryMenuRegistered(Inventory inventory) {
        return activeRarityCategoryMenuInventories.contains(inventory);
    }

    public RarityMenuManager(MrUltimateFishing plugin) {
        super(plugin);
    }

    /**
     * Builds a fresh inventory for one rarity and zero-based page, then opens it for the player.
     * Per-player state and the inventory maps are written before the navigation keys are built,
     * because key text reads the player's current rarity and page. When the player's recorded
     * rarity differs from the requested one, any pending navigating flag is cleared first, so the
     * close of the previous inventory goes through the normal cleanup check.
     */
    public void openRarityMenu(Player player, String rarity, int page) {
        String currentPlayerRarity = getCurrentRarity(player.getUniqueId());
        if (currentPlayerRarity != null && !currentPlayerRarity.equals(rarity)) {
            clearNavigatingFlag(player);
        }
        FileConfiguration menuConfig = plugin.getConfigManager().getRarityMenuConfig();
        // A missing menu file or section ends the call after a chat error, before any state is
        // written or any inventory is made.
        if (menuConfig == null) {
            plugin.sendMessage(player, MrLibColors.colorize("&cError: Rarity menu configuration not found!"));
            return;
        }

        ConfigurationSection menuSection = menuConfig.getConfigurationSection("MrUltimateFishing.Rarity");
        if (menuSection == null) {
            plugin.sendMessage(player, MrLibColors.colorize("&cError: Rarity menu configuration not found!"));
            return;
        }

        UUID playerId = player.getUniqueId();
        currentRarity.put(playerId, rarity);
        currentPages.put(playerId, page);

        String baseTitle = menuSection.getString("title", "&6&lMrUltimateFishing &8| Rarity");

        List<String> fishIds = plugin.getConfigManager().getFishIdsByRarity(rarity);

        ConfigurationSection fishItemSection = menuSection.getConfigurationSection("items.fish");
        // This page count is used only for the title. With 25 fish and 21 configured slots,
        // ceil(25 / 21.0) gives 2. It stays at 1 when slots are not configured or the slot string
        // parses to no slots.
        int totalPages = 1;
        if (fishItemSection != null) {
            String slotsStr = fishItemSection.getString("slots");
            if (slotsStr != null) {
                List<Integer> availableSlots = parseSlots(slotsStr);
                int itemsPerPage = availableSlots.size();
                if (itemsPerPage > 0) {
                    totalPages = (int) Math.ceil((double) fishIds.size() / itemsPerPage);
                }
            }
        }

        // [CurrentPage] shows the zero-based page plus one, so page 0 appears as 1 of
        // [TotalPages].
        baseTitle = baseTitle.replace("[Rarity]", rarity);
        baseTitle = baseTitle.replace("[CurrentPage]", String.valueOf(page + 1));
        baseTitle = baseTitle.replace("[TotalPages]", String.valueOf(totalPages));

        // The suffix from the base class is appended before colour translation, so any colour
        // codes it holds are translated along with the title.
        String colorSuffix = menuTitleSuffixes.getOrDefault("Rarity", "");
        String title = MrLibColors.colorize(baseTitle + colorSuffix);

        int size = menuSection.getInt("size", 54);
        // No holder is given, so the menu is recognised later only through the registry sets, not
        // through its holder or title.
        Inventory inventory = Bukkit.createInventory(null, size, title);

        // Stored against this exact inventory so that a later click on it can recover the rarity
        // and page without per-player state.
        inventoryRarity.put(inventory, rarity);
        inventoryPages.put(inventory, page);

        registerRarityMenuInventory(inventory);

        // Decorations go in first and fish and navigation keys are written after them, so a fish
        // or key replaces any decoration that shares its slot.
        ConfigurationSection decorationsSection = menuSection.getConfigurationSection("decorations");
        if (decorationsSection != null) {
            addDecorations(inventory, decorationsSection);
        }

        addFishItems(inventory, menuSection, rarity, page);

        addNavigationKeys(inventory, menuSection, player, page);

        // Opening a new inventory closes the one the player had open, which fires
        // InventoryCloseEvent for it. The navigating flag decides whether that close clears the
        // player's state.
        player.openInventory(inventory);
    }

    /**
     * Fills the configured fish slots with one page of this rarity's fish, in list order. The
     * page's slice starts at page times slots per page. With 21 slots, page 1 starts at index 21;
     * with 25 fish, endIndex is min(42, 25) = 25, so only the first four slots of the slot list
     * are filled. A page past the end, or an empty slot list, gives an empty range and places
     * nothing.
     */
    private void addFishItems(Inventory inventory, ConfigurationSection menuSection, String rarity, int page) {
        List<String> fishIds = plugin.getConfigManager().getFishIdsByRarity(rarity);

        if (fishIds.isEmpty()) {
            return;
        }

        ConfigurationSection fishItemSection = menuSection.getConfigurationSection("items.fish");
        if (fishItemSection == null) {
            return;
        }

        String slotsStr = fishItemSection.getString("slots");
        if (slotsStr == null) {
            return;
        }

        List<Integer> availableSlots = parseSlots(slotsStr);

        int itemsPerPage = availableSlots.size();

        int startIndex = page * itemsPerPage;
        int endIndex = Math.min(startIndex + itemsPerPage, fishIds.size());

        for (int i = startIndex; i < endIndex; i++) {
            String fishId = fishIds.get(i);
            int slotIndex = i - startIndex;
            if (slotIndex < availableSlots.size()) {
                int slot = availableSlots.get(slotIndex);

                ItemStack fishItem = createFishDisplayItem(fishId, fishItemSection);
                // A fish whose display item could not be built, or whose slot lies outside the
                // inventory size, leaves its slot empty. Later fish do not move up to fill it.
                if (fishItem != null && slot >= 0 && slot < inventory.getSize()) {
                    inventory.setItem(slot, fishItem);
                }
            }
        }
    }

    /**
     * Builds a fish's menu icon. The material comes from the fish's own config, while the name and
     * lore layout come from the menu's fish template. It returns null when the fish config or the
     * fish's section is missing. It also returns null when the material name is not a Material
     * constant, because Material.valueOf throws IllegalArgumentException; the caller then leaves
     * the slot empty.
     */
    private ItemStack createFishDisplayItem(String fishId, ConfigurationSection template) {
        FileConfiguration fishConfig = plugin.getConfigManager().getFishConfig();
        if (fishConfig == null) {
            return null;
        }

        ConfigurationSection fishSection = fishConfig.getConfigurationSection("MrUltimateFishing." + fishId);
        if (fishSection == null) {
            return null;
        }

        // Material defaults to COD and is upper-cased, so a lower-case name such as cod also
        // resolves.
        String material = fishSection.getString("Item.material", "COD");
        String name = template.getString("display-name", "[FishName]");
        List<String> lore = template.getStringList("lore");

        try {
            Material mat = Material.valueOf(material.toUpperCase());
            ItemStack item = new ItemStack(mat);
            org.bukkit.inventory.meta.ItemMeta meta = item.getItemMeta();
            // Without item meta, the plain item is returned with no name or lore.
            if (meta != null) {

                String fishName = fishSection.getString("Item.display-name", fishId);
                // The fish's display-name falls back to its id. Colour codes in either are
                // translated together with the template text.
                name = name.replace("[FishName]", fishName);
                meta.setDisplayName(plugin.getMessageManager().translateColors(name));

                List<String> translatedLore = new ArrayList<>();
                for (String line : lore) {
                    // Placeholders are filled before colour translation, so colour codes inside
                    // substituted fish data are translated too.
                    line = replaceFishPlaceholders(line, fishId, fishSection);
                    translatedLore.add(plugin.getMessageManager().translateColors(line));
                }
                meta.setLore(translatedLore);

                item.setItemMeta(meta);
            }
            return item;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Substitutes fish data into one lore line. Each value is offered under both a bracket token
     * and a brace token, such as [FishName] and {fish_name}, so templates may use either form. A
     * null line becomes an empty string. Every value is looked up for every line, including the
     * config lookups for price, first catcher and catch count.
     */
    private String replaceFishPlaceholders(String text, String fishId, ConfigurationSection fishSection) {
        if (text == null) return "";

        String fishName = fishSection.getString("Item.display-name", fishId);
        String rarityId = fishSection.getString("Fish.rarity", "COMMON");
        // A rarity with no configured name is shown by its id. The id itself defaults to COMMON
        // when the fish has no rarity set.
        String rarityName = plugin.getConfigManager().getRarityName(rarityId);
        if (rarityName == null) {
            rarityName = rarityId;
        }

        double price = 0.0;
        // Fish flagged as overriding their rarity use their own sell price. All other fish use the
        // sell price of their rarity.
        boolean hasOverrideRarity = plugin.getConfigManager().getFishOverrideRarity(fishId);
        if (hasOverrideRarity) {
            price = plugin.getConfigManager().getFishSellPrice(fishId);
        } else {
            price = plugin.getConfigManager().getRaritySellPrice(rarityId);
        }

        String firstCatcher = plugin.getConfigManager().getFishFirstCatcher(fishId);
        int catchCount = plugin.getConfigManager().getFishCatchCount(fishId);

        // Biome text: ALL, matched exactly and case-sensitively, shows as Any. Otherwise each
        // comma-separated entry is trimmed, known names are matched case-insensitively to friendly
        // labels, and unknown entries are shown as written. For example, "ocean, BOTTOM,Swamp"
        // becomes "Ocean, Deep Water, Swamp".
        String biomesString = fishSection.getString("Fish.catchable-biome", "ALL");
        String biomesStr;
        if ("ALL".equals(biomesString)) {
            biomesStr = "Any";
        } else {
            String[] biomeArray = biomesString.split(",");
            List<String> biomes = new ArrayList<>();
            for (String biome : biomeArray) {
                String cleanBiome = biome.trim();

                switch (cleanBiome.toUpperCase()) {
                    case "OCEAN": biomes.add("Ocean"); break;
                    case "REEF": biomes.add("Reef"); break;
                    case "COASTAL": biomes.add("Coastal"); break;
                    case "FRESHWATER": biomes.add("Freshwater"); break;
                    case "RIVER": biomes.add("River"); break;
                    case "RIVERBANK": biomes.add("Riverbank"); break;
                    case "LAKE": biomes.add("Lake"); break;
                    case "BOTTOM": biomes.add("Deep Water"); break;
                    default: biomes.add(cleanBiome); break;
                }
            }
            biomesStr = String.join(", ", biomes);
        }
        String fishDescription = fishSection.getString("Item.description", "");
        String fishWeight = fishSection.getString("Fish.weight", "1.0");

        // Whole prices drop the decimal part: 12.0 prints as 12, while 12.5 stays 12.5.
        String priceStr = (price == (long)price) ? String.valueOf((long)price) : String.valueOf(price);

        // Each token is replaced wherever it occurs. The order of replacement matters only if a
        // substituted value itself contains a token handled further down.
        text = text.replace("[FishName]", fishName);
        text = text.replace("{fish_name}", fishName);
        text = text.replace("[FishDescription]", fishDescription);
        text = text.replace("{fish_description}", fishDescription);
        text = text.replace("[Rarity]", rarityName);
        text = text.replace("{fish_rarity}", rarityName);
        text = text.replace("[Price]", priceStr);
        text = text.replace("[SellPrice]", priceStr);
        text = text.replace("{fish_price}", priceStr);
        text = text.replace("[Weight]", fishWeight);
        text = text.replace("{fish_weight}", fishWeight);
        text = text.replace("[Biome]", biomesStr);
        text = text.replace("[FishBiomes]", biomesStr);
        text = text.replace("{fish_biomes}", biomesStr);

        // Text shown for a fish nobody has caught yet. It is read from the main config's
        // unknown-placeholder key and defaults to Unknown when the key or the config is absent.
        String unknownPlaceholder = "Unknown";
        FileConfiguration config = plugin.getConfigManager().getMainConfig();
        if (config != null) {
            unknownPlaceholder = config.getString("unknown-placeholder", "Unknown");
        }

        text = text.replace("[FirstCatcher]", firstCatcher != null ? firstCatcher : unknownPlaceholder);
        // [Catched] and {catch_count} show the count as returned, with no formatting.
        text = text.replace("[Catched]", String.valueOf(catchCount));
        text = text.replace("{first_catcher}", firstCatcher != null ? firstCatcher : unknownPlaceholder);
        text = text.replace("{catch_count}", String.valueOf(catchCount));

        return text;
    }

    /**
     * Places one item for each entry under the menu's keys section. Each entry's item is built
     * once, and the same ItemStack is set into every slot its slots string lists. Slots beyond the
     * inventory size are skipped, and a missing slots value is parsed from an empty string.
     */
    private void addNavigationKeys(Inventory inventory, ConfigurationSection menuSection, Player player, int page) {
        ConfigurationSection keysSection = menuSection.getConfigurationSection("keys");
        if (keysSection == null) {
            return;
        }

        for (String key : keysSection.getKeys(false)) {
            ConfigurationSection keySection = keysSection.getConfigurationSection(key);
            if (keySection == null) continue;

            ItemStack keyItem = createNavigationKeyItem(keySection, key, player, page);
            String slotsStr = keySection.getString("slots", "");
            List<Integer> slots = parseSlots(slotsStr);

            for (int slot : slots) {
                if (slot >= 0 && slot < inventory.getSize()) {
                    inventory.setItem(slot, keyItem);
                }
            }
        }
    }

    /**
     * Builds a navigation key whose look comes from the messages config under
     * MrUltimateFishing.menu-keys. The entry is chosen by the key's type value, or by its section
     * name when type is unset. If the messages config, the menu-keys section or that entry is
     * missing, it returns the rarity menu's fallback-navigation item instead, or a plain ARROW
     * named Navigation when even that is absent. Only items built from a menu-keys entry receive
     * the navigation tag, so only those are recognised as navigation by the click handler.
     */
    private ItemStack createNavigationKeyItem(ConfigurationSection keySection, String keyType, Player player, int page) {
        String type = keySection.getString("type", keyType);
        FileConfiguration messagesConfig = plugin.getMessageManager().getMessagesConfig();
        if (messagesConfig == null) {
            FileConfiguration config = plugin.getConfigManager().getRarityMenuConfig();
            if (config != null) {
                ConfigurationSection fallbackSection = config.getConfigurationSection("MrUltimateFishing.Rarity.fallback-navigation");
                if (fallbackSection != null) {
                    String fallbackMaterial = fallbackSection.getString("material", "ARROW");
                    String fallbackName = fallbackSection.getString("display-name", "Navigation");
                    List<String> fallbackLore = fallbackSection.getStringList("lore");
                    return createMenuItem(fallbackMaterial, fallbackName, fallbackLore, false);
                }
            }
            return createMenuItem("ARROW", "Navigation", new ArrayList<>(), false);
        }
        
        ConfigurationSection menuKeysSection = messagesConfig.getConfigurationSection("MrUltimateFishing.menu-keys");
        if (menuKeysSection == null) {
            FileConfiguration config = plugin.getConfigManager().getRarityMenuConfig();
            if (config != null) {
                ConfigurationSection fallbackSection = config.getConfigurationSection("MrUltimateFishing.Rarity.fallback-navigation");
                if (fallbackSection != null) {
                    String fallbackMaterial = fallbackSection.getString("material", "ARROW");
                    String fallbackName = fallbackSection.getString("display-name", "Navigation");
                    List<String> fallbackLore = fallbackSection.getStringList("lore");
                    return createMenuItem(fallbackMaterial, fallbackName, fallbackLore, false);
                }
            }
            return createMenuItem("ARROW", "Navigation", new ArrayList<>(), false);
        }
        
        ConfigurationSection itemSection = menuKeysSection.getConfigurationSection(type);
        if (itemSection == null) {
            FileConfiguration config = plugin.getConfigManager().getRarityMenuConfig();
            if (config != null) {
                ConfigurationSection fallbackSection = config.getConfigurationSection("MrUltimateFishing.Rarity.fallback-navigation");
                if (fallbackSection != null) {
                    String fallbackMaterial = fallbackSection.getString("material", "ARROW");
                    String fallbackName = fallbackSection.getString("display-name", "Navigation");
                    List<String> fallbackLore = fallbackSection.getStringList("lore");
                    return createMenuItem(fallbackMaterial, fallbackName, fallbackLore, false);
                }
            }
            return createMenuItem("ARROW", "Navigation", new ArrayList<>(), false);
        }

        String material = itemSection.getString("material", "ARROW").toUpperCase();
        String displayName = itemSection.getString("display-name", "");
        List<String> lore = new ArrayList<>(itemSection.getStringList("lore"));

        // Page text prefers the player's recorded page, which openRarityMenu has just set, and
        // falls back to the page argument. Both are zero-based and shown plus one. These
        // placeholders are filled only while the player has a recorded rarity; otherwise they stay
        // as written.
        String currentRarity = getCurrentRarity(player.getUniqueId());
        Integer currentPage = getCurrentPage(player.getUniqueId());

        if (currentRarity != null) {
            String rarityName = plugin.getConfigManager().getRarityName(currentRarity);
            if (rarityName == null) {
                rarityName = currentRarity;
            }
            displayName = displayName.replace("[Rarity]", rarityName);
            displayName = displayName.replace("[CurrentPage]", String.valueOf((currentPage != null ? currentPage : page) + 1));
            displayName = displayName.replace("[Page]", String.valueOf((currentPage != null ? currentPage : page) + 1));

            for (int i = 0; i < lore.size(); i++) {
                String loreLine = lore.get(i);
                loreLine = loreLine.replace("[Rarity]", rarityName);
                loreLine = loreLine.replace("[CurrentPage]", String.valueOf((currentPage != null ? currentPage : page) + 1));
                loreLine = loreLine.replace("[Page]", String.valueOf((currentPage != null ? currentPage : page) + 1));
                lore.set(i, loreLine);
            }
        }

        ItemStack finalItem = createMenuItem(material, displayName, lore, false);
        org.bukkit.inventory.meta.ItemMeta meta = finalItem.getItemMeta();
        if (meta != null) {
            org.bukkit.persistence.PersistentDataContainer dataContainer = meta.getPersistentDataContainer();
            // The tag value is the type string. handleInventoryClick compares it against
            // previous-page, prev, next-page, next and back.
            org.bukkit.NamespacedKey navigationKey = new org.bukkit.NamespacedKey(plugin, "navigation");
            dataContainer.set(navigationKey, org.bukkit.persistence.PersistentDataType.STRING, type);
            finalItem.setItemMeta(meta);
        }
        
        return finalItem;
    }

    /**
     * Reopens the same rarity one page lower, reading the rarity and page from the clicked
     * inventory's own entries. The click handler has already flagged the player, so each branch
     * that opens no new menu, including a click on page 0, removes the flag itself. Without this,
     * the flag would stay set and make a later close skip cleanup.
     */
    public void handlePreviousPage(Player player, Inventory inventory) {
        String rarity = inventoryRarity.get(inventory);
        Integer currentPage = inventoryPages.get(inventory);
        if (rarity == null) {
            navigatingPlayers.remove(player.getUniqueId());
            return;
        }
        if (currentPage == null) {
            navigatingPlayers.remove(player.getUniqueId());
            return;
        }
        if (currentPage > 0) {
            int newPage = currentPage - 1;
            // Recorded before opening so that the new menu's key text shows the new page.
            currentPages.put(player.getUniqueId(), newPage);
            openRarityMenu(player, rarity, newPage);
        } else {
            navigatingPlayers.remove(player.getUniqueId());
        }
    }

    private Integer extractCurrentPageFromTitle(String title) {
        if (title == null) return null;
        String cleanTitle = org.bukkit.ChatColor.stripColor(title);
        java.util.regex.Pattern pattern = java.util.regex.Pattern.compile("\\((\\d+)/(\\d+)\\)");
        java.util.regex.Matcher matcher = pattern.matcher(cleanTitle);
        if (matcher.find()) {
            try {
                int currentPage = Integer.parseInt(matcher.group(1)) - 1;
                return currentPage;
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    private String extractRarityFromTitle(String title) {
        if (title == null) return null;
        String cleanTitle = org.bukkit.ChatColor.stripColor(title);
        String[] rarityNames = getRarityNamesFromConfig();
        java.util.Arrays.sort(rarityNames, (a, b) -> Integer.compare(b.length(), a.length()));
        for (String rarity : rarityNames) {
            if (cleanTitle.contains(rarity.toUpperCase()) || cleanTitle.contains(rarity)) {
                return rarity;
            }
        }
        return null;
    }

    /**
     * Mirror of handlePreviousPage: it moves one page up only while hasNextPage allows it, and
     * removes the navigating flag on each path that opens nothing.
     */
    public void handleNextPage(Player player, Inventory inventory) {
        String rarity = inventoryRarity.get(inventory);
        Integer currentPage = inventoryPages.get(inventory);
        if (rarity == null) {
            navigatingPlayers.remove(player.getUniqueId());
            return;
        }
        if (currentPage == null) {
            navigatingPlayers.remove(player.getUniqueId());
            return;
        }
        if (hasNextPage(rarity, currentPage)) {
            int newPage = currentPage + 1;
            currentPages.put(player.getUniqueId(), newPage);
            openRarityMenu(player, rarity, newPage);
        } else {
            navigatingPlayers.remove(player.getUniqueId());
        }
    }

    /**
     * Recomputes the page count from the current menu config and fish list at click time. With 25
     * fish and 21 slots, totalPages is 2, so page 0 has a next page and page 1 does not. Any
     * missing config level, or an empty slot list, answers false.
     */
    private boolean hasNextPage(String rarity, int currentPage) {
        List<String> fishIds = plugin.getConfigManager().getFishIdsByRarity(rarity);
        FileConfiguration menuConfig = plugin.getConfigManager().getRarityMenuConfig();
        if (menuConfig == null) {
            return false;
        }
        ConfigurationSection menuSection = menuConfig.getConfigurationSection("MrUltimateFishing.Rarity");
        if (menuSection == null) {
            return false;
        }
        ConfigurationSection fishItemSection = menuSection.getConfigurationSection("items.fish");
        if (fishItemSection == null) {
            return false;
        }
        String slotsStr = fishItemSection.getString("slots");
        if (slotsStr == null) {
            return false;
        }
        List<Integer> availableSlots = parseSlots(slotsStr);
        if (availableSlots.isEmpty()) {
            return false;
        }
        int itemsPerPage = availableSlots.size();
        int totalPages = (int) Math.ceil((double) fishIds.size() / itemsPerPage);
        return currentPage < totalPages - 1;
    }

    /**
     * Drops the player's recorded rarity and page. The inventory-keyed maps are left for the close
     * handler to remove.
     */
    public void cleanupPlayer(UUID playerId) {
        currentRarity.remove(playerId);
        currentPages.remove(playerId);
    }

    public String getCurrentRarity(UUID playerId) {
        return currentRarity.get(playerId);
    }

    public Integer getCurrentPage(UUID playerId) {
        return currentPages.get(playerId);
    }

    /**
     * Opens the single-page category menu. Any navigating flag is cleared on entry, so the close
     * of whatever inventory this replaces goes through cleanupPlayerData. A missing config or
     * section ends the call without a message. Page placeholders in the title are fixed to 1 of 1.
     */
    public void openRarityCategoryMenu(Player player) {
        clearNavigatingFlag(player);
        FileConfiguration config = plugin.getConfigManager().getRarityCategoryConfig();
        if (config == null) {
            return;
        }
        ConfigurationSection menuSection = config.getConfigurationSection("MrUltimateFishing.RarityCategory");
        if (menuSection == null) {
            return;
        }
        String title = menuSection.getString("title", "Rarity Categories");
        title = title.replace("[CurrentPage]", "1");
        title = title.replace("[TotalPages]", "1");
        title = MrLibColors.colorize(title);
        int size = menuSection.getInt("size", 54);
        Inventory inventory = Bukkit.createInventory(null, size, title);
        registerRarityCategoryMenuInventory(inventory);
        ConfigurationSection decorationsSection = menuSection.getConfigurationSection("decorations");
        if (decorationsSection != null) {
            addDecorations(inventory, decorationsSection);
        }
        addRarityCategoryItems(inventory, menuSection);
        // Keys are built with page 0. Their rarity placeholders are filled only if the player
        // still has a recorded rarity.
        addNavigationKeys(inventory, menuSection, player, 0);
        player.openInventory(inventory);
    }

    /**
     * Places one item for each child of items, treating each child key as a rarity id whose fish
     * count feeds the item text. slots may be a slot string, a single number or a list of numbers.
     * Other list entries and other value types give no slots, so the item is built but not placed.
     */
    private void addRarityCategoryItems(Inventory inventory, ConfigurationSection menuSection) {
        ConfigurationSection items = menuSection.getConfigurationSection("items");
        if (items == null) {
            return;
        }
        for (String rarityKey : items.getKeys(false)) {
            ConfigurationSection item = items.getConfigurationSection(rarityKey);
            if (item == null) continue;
            List<String> fishIds = plugin.getConfigManager().getFishIdsByRarity(rarityKey);
            int fishCount = fishIds.size();
            ItemStack menuItem = createRarityCategoryItem(item, rarityKey, fishCount);
            List<Integer> slots = new ArrayList<>();
            Object slotsObj = item.get("slots");
            if (slotsObj != null) {
                if (slotsObj instanceof String) {
                    slots = parseSlots((String) slotsObj);
                } else if (slotsObj instanceof Number) {
                    slots.add(((Number) slotsObj).intValue());
                } else if (slotsObj instanceof List) {
                    for (Object slotObj : (List<?>) slotsObj) {
                        if (slotObj instanceof Number) {
                            slots.add(((Number) slotObj).intValue());
                        }
                    }
                }
            }
            for (int slot : slots) {
                if (slot >= 0 && slot < inventory.getSize()) {
                    inventory.setItem(slot, menuItem);
                }
            }
        }
    }

    /**
     * [NumberofFish] in the name and in each lore line becomes the rarity's fish count. Material
     * defaults to BOOK and the name defaults to the rarity key.
     */
    private ItemStack createRarityCategoryItem(ConfigurationSection itemSection, String rarityKey, int fishCount) {
        String material = itemSection.getString("material", "BOOK");
        String displayName = itemSection.getString("display-name", rarityKey);
        List<String> lore = new ArrayList<>(itemSection.getStringList("lore"));
        boolean glowing = itemSection.getBoolean("glowing", false);
        displayName = displayName.replace("[NumberofFish]", String.valueOf(fishCount));
        for (int i = 0; i < lore.size(); i++) {
            String loreLine = lore.get(i);
            loreLine = loreLine.replace("[NumberofFish]", String.valueOf(fishCount));
            lore.set(i, loreLine);
        }
        return createMenuItem(material, displayName, lore, glowing);
    }

    /**
     * Clears the player's state only when no navigation is pending, so a close caused by switching
     * menus keeps it.
     */
    public void cleanupPlayerData(Player player) {
        if (navigatingPlayers.contains(player.getUniqueId())) {
            return;
        }
        cleanupPlayer(player.getUniqueId());
    }

    /**
     * Runs for every click made while an inventory is open, but acts only on registered menus. The
     * click is cancelled before anything else, covering both the menu and the player's own
     * inventory below it, so nothing can be taken or placed. Tagged navigation items are
     * dispatched first. Untagged items then go to category selection or to the fish click,
     * depending on which registry holds the menu.
     */
    @EventHandler
    public void handleInventoryClick(InventoryClickEvent event) {
        Inventory inventory = event.getInventory();
        if (!isAnyRarityMenu(inventory)) {
            return;
        }
        event.setCancelled(true);
        Player player = (Player) event.getWhoClicked();
        ItemStack clickedItem = event.getCurrentItem();
        if (clickedItem == null || !clickedItem.hasItemMeta()) {
            return;
        }
        org.bukkit.inventory.meta.ItemMeta meta = clickedItem.getItemMeta();
        if (meta == null) {
            return;
        }
        
        org.bukkit.persistence.PersistentDataContainer dataContainer = meta.getPersistentDataContainer();
        org.bukkit.NamespacedKey navigationKey = new org.bukkit.NamespacedKey(plugin, "navigation");
        if (dataContainer.has(navigationKey, org.bukkit.persistence.PersistentDataType.STRING)) {
            String navigationType = dataContainer.get(navigationKey, org.bukkit.persistence.PersistentDataType.STRING);
            if ("previous-page".equals(navigationType) || "prev".equals(navigationType)) {
                // The flag is set before the handler opens the next page, so the close of this
                // inventory keeps the player's state.
                navigatingPlayers.add(player.getUniqueId());
                handlePreviousPage(player, inventory);
                return;
            }
            if ("next-page".equals(navigationType) || "next".equals(navigationType)) {
                navigatingPlayers.add(player.getUniqueId());
                handleNextPage(player, inventory);
                return;
            }
            // back climbs one level: from a rarity menu to the category menu, and from the
            // category menu to the head menu opened by the plugin's menu manager. The flag is
            // cleared before leaving the category menu, so its close does the usual cleanup.
            if ("back".equals(navigationType)) {
                boolean isRarityMenuCheck = isRarityMenu(inventory);
                boolean isRarityCategoryMenuCheck = isRarityCategoryMenu(inventory);
                if (isRarityMenuCheck) {
                    navigatingPlayers.add(player.getUniqueId());
                    openRarityCategoryMenu(player);
                } else if (isRarityCategoryMenuCheck) {
                    clearNavigatingFlag(player);
                    plugin.getMenuManager().openHeadMenu(player);
                }
                return;
            }
        }
        
        // Tagged items with an unrecognised type fall through to the checks below, just like
        // untagged items.
        if (isRarityCategoryMenu(inventory)) {
            String displayName = meta.getDisplayName();
            if (displayName == null || displayName.isEmpty() || event.getClickedInventory() != inventory) {
                return;
            }
            // A category click is matched by the slot clicked against the configured slots, not by
            // the item's name. The name check only skips items that have no display name, and
            // clicks in the player's own inventory are skipped too.
            String rarity = getRarityFromClick(event.getSlot(), displayName);
            if (rarity != null) {
                openRarityMenu(player, rarity, 0);
                return;
            }
        } else if (isRarityMenu(inventory)) {
            // Any item without the navigation tag, with a nonblank name and not air, counts as a
            // fish here.
            if (isFishItem(clickedItem, event.getSlot())) {
                handleFishClick(player, clickedItem, event.getSlot());
                return;
            }
        }
    }

    /**
     * When a registered menu closes, a pending navigating flag is consumed instead of clearing the
     * player's state. Either way the inventory leaves its registry, and a rarity menu also loses
     * its rarity and page entries, so closed menus leave no entries behind.
     */
    @EventHandler
    public void handleInventoryClose(InventoryCloseEvent event) {
        Inventory inventory = event.getInventory();
        if (isRarityMenuRegistered(inventory)) {
            Player player = (Player) event.getPlayer();
            if (navigatingPlayers.contains(player.getUniqueId())) {
                navigatingPlayers.remove(player.getUniqueId());
            } else {
                cleanupPlayerData(player);
            }
            unregisterRarityMenuInventory(inventory);
            inventoryRarity.remove(inventory);
            inventoryPages.remove(inventory);
        } else if (isRarityCategoryMenuRegistered(inventory)) {
            Player player = (Player) event.getPlayer();
            if (navigatingPlayers.contains(player.getUniqueId())) {
                navigatingPlayers.remove(player.getUniqueId());
            } else {
                cleanupPlayerData(player);
            }
            unregisterRarityCategoryMenuInventory(inventory);
        }
    }

    /**
     * Drags are cancelled in registered menus because a drag arrives as its own event and is not
     * covered by the click cancel.
     */
    @EventHandler
    public void handleInventoryDrag(InventoryDragEvent event) {
        Inventory inventory = event.getInventory();
        if (isAnyRarityMenu(inventory)) {
            event.setCancelled(true);
        }
    }

    private boolean isRarityMenu(Inventory inventory) {
        return isRarityMenuRegistered(inventory);
    }

    private boolean isRarityCategoryMenu(Inventory inventory) {
        return isRarityCategoryMenuRegistered(inventory);
    }

    private boolean isRarityMenuByTitle(Inventory inventory) {
        return false;
    }

    /**
     * True for either kind of registered menu. The click and drag handlers use it to decide
     * whether to cancel.
     */
    private boolean isAnyRarityMenu(Inventory inventory) {
        boolean isCategoryMenu = isRarityCategoryMenu(inventory);
        boolean isSpecificRarityMenu = isRarityMenu(inventory);
        return isCategoryMenu || isSpecificRarityMenu;
    }

    /**
     * Maps a clicked slot to the rarity key whose configured slots contain it, rereading the
     * category config on every click. Keys are checked in the order getKeys returns them and the
     * first match wins, so when two rarities list the same slot the earlier one is chosen. slots
     * may be a slot string, a number, or a list of numbers and numeric strings. Any other value is
     * read through toString: pure digits give one slot, and anything else goes to parseSlots.
     */
    private String getRarityFromClick(int slot, String displayName) {
        FileConfiguration config = plugin.getConfigManager().getRarityCategoryConfig();
        if (config == null) {
            return null;
        }
        ConfigurationSection menuSection = config.getConfigurationSection("MrUltimateFishing.RarityCategory");
        if (menuSection == null) {
            return null;
        }
        ConfigurationSection itemsSection = menuSection.getConfigurationSection("items");
        if (itemsSection == null) {
            return null;
        }
        for (String rarityKey : itemsSection.getKeys(false)) {
            ConfigurationSection raritySection = itemsSection.getConfigurationSection(rarityKey);
            if (raritySection != null) {
                Object slotsObj = raritySection.get("slots");
                List<Integer> slots = new ArrayList<>();
                if (slotsObj != null) {
                    if (slotsObj instanceof String) {
                        slots = parseSlots((String) slotsObj);
                    } else if (slotsObj instanceof Number) {
                        int slotValue = ((Number) slotsObj).intValue();
                        slots.add(slotValue);
                    } else if (slotsObj instanceof List) {
                        for (Object slotObj : (List<?>) slotsObj) {
                            if (slotObj instanceof Number) {
                                slots.add(((Number) slotObj).intValue());
                            } else if (slotObj instanceof String) {
                                // A list entry that is not a numeric string is skipped, and the
                                // rest of the list still counts.
                                try {
                                    int slotValue = Integer.parseInt((String) slotObj);
                                    slots.add(slotValue);
                                } catch (NumberFormatException e) {
                                }
                            }
                        }
                    } else {
                        // If this conversion throws, slots stays empty and this rarity cannot
                        // match.
                        try {
                            String slotsStr = slotsObj.toString();
                            if (slotsStr.matches("\\d+")) {
                                int slotValue = Integer.parseInt(slotsStr);
                                slots.add(slotValue);
                            } else {
                                slots = parseSlots(slotsStr);
                            }
                        } catch (Exception e) {
                        }
                    }
                }
                if (slots.contains(slot)) {
                    return rarityKey;
                }
            }
        }
        return null;
    }

    /**
     * Decides whether an untagged rarity menu item counts as a fish. It must have item meta, no
     * navigation tag, a display name that is not blank after trimming, and a type other than AIR.
     */
    private boolean isFishItem(ItemStack item, int slot) {
        if (item == null || !item.hasItemMeta()) {
            return false;
        }
        
        org.bukkit.inventory.meta.ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return false;
        }
        
        org.bukkit.persistence.PersistentDataContainer dataContainer = meta.getPersistentDataContainer();
        org.bukkit.NamespacedKey navigationKey = new org.bukkit.NamespacedKey(plugin, "navigation");
        if (dataContainer.has(navigationKey, org.bukkit.persistence.PersistentDataType.STRING)) {
            return false;
        }
        
        String displayName = meta.getDisplayName();
        if (displayName == null || displayName.trim().isEmpty()) {
            return false;
        }
        
        if (item.getType() == Material.AIR) {
            return false;
        }
        
        return true;
    }

    /**
     * Answers a fish click with a chat line naming the clicked item's display name, or a generic
     * line when that name is blank. It then plays a button click sound at the player's location.
     */
    private void handleFishClick(Player player, ItemStack fishItem, int slot) {
        if (fishItem == null || !fishItem.hasItemMeta()) {
            return;
        }
        
        org.bukkit.inventory.meta.ItemMeta meta = fishItem.getItemMeta();
        String fishName = meta.getDisplayName();
        if (fishName != null && !fishName.trim().isEmpty()) {
            String message = MrLibColors.colorize("&aYou clicked on fish: &e" + fishName);
            plugin.sendMessage(player, message);
        } else {
            String message = MrLibColors.colorize("&aYou clicked on a fish item!");
            plugin.sendMessage(player, message);
        }
        
        try {
            player.playSound(player.getLocation(), org.bukkit.Sound.UI_BUTTON_CLICK, 1.0f, 1.0f);
        } catch (Exception e) {
        }
    }

    /**
     * Removing an absent id has no effect, so this can be called whether or not a flag is set.
     */
    public void clearNavigatingFlag(UUID playerId) {
        navigatingPlayers.remove(playerId);
    }

    public void clearNavigatingFlag(Player player) {
        clearNavigatingFlag(player.getUniqueId());
    }

    private String[] getRarityNamesFromConfig() {
        FileConfiguration config = plugin.getConfigManager().getMainConfig();
        
        if (config != null && config.contains("MrUltimateFishing.Rarity.rarities")) {
            List<String> rarities = config.getStringList("MrUltimateFishing.Rarity.rarities");
            return rarities.toArray(new String[0]);
        }
        
        if (config != null && config.contains("MrUltimateFishing.Rarity.default-rarities")) {
            List<String> rarities = config.getStringList("MrUltimateFishing.Rarity.default-rarities");
            return rarities.toArray(new String[0]);
        }
        
        FileConfiguration rarityConfig = plugin.getConfigManager().getRarityConfig();
        if (rarityConfig != null) {
            ConfigurationSection raritySection = rarityConfig.getConfigurationSection("MrUltimateFishing.Rarity");
            if (raritySection != null) {
                Set<String> rarityKeys = raritySection.getKeys(false);
                return rarityKeys.toArray(new String[0]);
            }
        }
        return new String[]{"COMMON", "UNCOMMON", "RARE", "EPIC", "LEGENDARY", "MYTHIC", "ULTIMATE"};
    }
}
