package eu.fenvilix.mrultimatefishing;

import eu.fenvilix.mrlibcore.utils.MrLibColors;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Třída pro správu ryb jako itemů v inventáři hráče
 * Podporuje stackování ryb stejného druhu a rarity
 */
public class FishItem {

    /**
     * The config manager supplies fish and rarity settings: material, name, lore, price, weight
     * and biomes.
     */
    private final ConfigManager configManager;
    private final JavaPlugin plugin;

    // NBT klíče
    public static final String NBT_FISH_ID = "muf_fish_id";
    public static final String NBT_FISH_RARITY = "muf_fish_rarity";
    /**
     * These three key names are combined with getPluginNamespace(). Writers and readers have to
     * build the keys the same way or lookups miss.
     */
    public static final String NBT_FISH_PRICE = "muf_fish_price";

    // Helper metoda pro získání plugin namespace
    private static String getPluginNamespace() {
        // The namespace is the providing plugin's name in lowercase, which gives the static
        // readers the same keys as createFishItem without a plugin instance.
        org.bukkit.plugin.java.JavaPlugin plugin = org.bukkit.plugin.java.JavaPlugin.getProvidingPlugin(FishItem.class);
        return plugin.getName().toLowerCase();
    }

    public FishItem(ConfigManager configManager) {
        this.configManager = configManager;
        // The plugin is resolved from this class; createFishLore casts it to MrUltimateFishing.
        this.plugin = JavaPlugin.getProvidingPlugin(FishItem.class);
    }

    /**
     * Vytvoří ItemStack ryby podle ID ryby a nastavení
     * @param fishId ID ryby z konfigurace
     * @param caughtBy hráč, který rybu chytil
     * @return ItemStack ryby nebo null pokud se nepodaří vytvořit
     */
    public ItemStack createFishItem(String fishId, Player caughtBy) {
        // Either argument being null yields null, not an item.
        if (fishId == null || caughtBy == null) {
            return null;
        }

        // Načti základní nastavení ryby
        String materialName = configManager.getFishMaterial(fishId);

        Material material;
        try {
            material = Material.valueOf(materialName.toUpperCase());
        } catch (IllegalArgumentException e) {
            // An unknown material name falls back to COD instead of failing.
            material = Material.COD; // fallback
        }

        ItemStack fishItem = new ItemStack(material, 1);
        ItemMeta meta = fishItem.getItemMeta();

        if (meta == null) {
            // With no meta, the plain item is returned without name, lore or fish tags, so
            // isCustomFish returns false for it.
            return fishItem;
        }

        // Nastav display name
        String displayName = configManager.getFishDisplayName(fishId);
        if (displayName != null) {
            meta.setDisplayName(MrLibColors.colorize(displayName));
        }

        // Vytvoř lore s placeholdery
        List<String> lore = createFishLore(fishId, caughtBy);
        // The lore is empty when the fish has no rarity or the rarity defines no lore lines.
        meta.setLore(lore);

        // Přidej NBT data pro stackování
        addStackableNBTData(meta, fishId);

        // Nastav meta
        fishItem.setItemMeta(meta);

        // The item has stack size 1.
        return fishItem;
    }

    /**
     * Vytvoří lore pro itemek ryby podle konfigurace s placeholdery
     */
    private List<String> createFishLore(String fishId, Player caughtBy) {
        List<String> lore = new ArrayList<>();

        // Získej rarity ryby
        String rarityId = configManager.getFishRarity(fishId);
        // Without a rarity there is no lore template, so the lore stays empty.
        if (rarityId == null) {
            return lore;
        }

        // Získej lore pro tuto rarity z konfigurace
        List<String> rarityLore = configManager.getRarityFishLore(rarityId);
        if (rarityLore == null || rarityLore.isEmpty()) {
            return lore;
        }

        // Získej data pro placeholdery
        String fishName = configManager.getFishDisplayName(fishId);
        if (fishName == null) fishName = fishId;

        String fishDescription = configManager.getFishDescription(fishId);
        if (fishDescription == null) fishDescription = "A mysterious fish";

        String rarityName = configManager.getRarityName(rarityId);
        if (rarityName == null) rarityName = rarityId;

        double sellPrice = getFishSellPrice(fishId);
        // A price of 0 or less shows as "Unknown"; otherwise it is the plain double, e.g. 12.5 →
        // "12.5".
        String priceString = sellPrice > 0 ? String.valueOf(sellPrice) : "Unknown";

        double weight = configManager.getFishWeight(fishId);
        // The weight is printed raw with a "kg" suffix, e.g. 2.5 → "2.5kg".
        String weightString = weight + "kg";

        List<String> biomes = configManager.getFishBiomes(fishId);
        // An empty biome list shows "Any"; otherwise the names are comma-joined, e.g. "OCEAN,
        // RIVER".
        String biomeString = biomes.isEmpty() ? "Any" : String.join(", ", biomes);

        // Získej first catcher info
        MrUltimateFishing mrPlugin = (MrUltimateFishing) plugin;
        // The cast needs the providing plugin to be MrUltimateFishing, or it throws
        // ClassCastException.
        String firstCatcher = mrPlugin.getPlayerDataManager().getFirstCatchPlayer(fishId);
        if (firstCatcher == null) {
            firstCatcher = "Unknown";
        }

        // Získej catch count
        int catchCount = mrPlugin.getPlayerDataManager().getFishCatchCount(fishId);
        String catchCountString = String.valueOf(catchCount);

        // Nahraď placeholdery v každém řádku
        for (String loreLine : rarityLore) {
            // Both placeholder styles, [Name] and {name}, are replaced. [Rarity] and [rarity] both
            // give the rarity name.
            String processedLine = loreLine
                .replace("[FishName]", fishName)
                .replace("[FishDescription]", fishDescription)
                .replace("[SellPrice]", priceString)
                .replace("[FishWeight]", weightString)
                .replace("[FishBiomes]", biomeString)
                .replace("[Rarity]", rarityName)
                .replace("[rarity]", rarityName)
                .replace("[FirstCatcher]", firstCatcher)
                .replace("[Catched]", catchCountString)
                .replace("{fish_description}", fishDescription)
                .replace("{fish_rarity}", rarityName)
                .replace("{fish_price}", priceString)
                .replace("{fish_weight}", weightString)
                .replace("{fish_biomes}", biomeString)
                .replace("{first_catcher}", firstCatcher)
                .replace("{catch_count}", catchCountString);

            lore.add(MrLibColors.colorize(processedLine));
        }

        return lore;
    }

    /**
     * Přidá NBT data do itemu pro podporu stackování
     */
    private void addStackableNBTData(ItemMeta meta, String fishId) {
        PersistentDataContainer container = meta.getPersistentDataContainer();

        // Přidej ID ryby
        NamespacedKey fishIdKey = new NamespacedKey(getPluginNamespace(), NBT_FISH_ID);
        // The fish id is always written. It is one half of what isCustomFish and canStackWith
        // check.
        container.set(fishIdKey, PersistentDataType.STRING, fishId);

        // Přidej rarity ryby
        String rarityId = configManager.getFishRarity(fishId);
        // The rarity tag is written only when the fish has a rarity. Without it, isCustomFish
        // returns false.
        if (rarityId != null) {
            NamespacedKey rarityKey = new NamespacedKey(getPluginNamespace(), NBT_FISH_RARITY);
            container.set(rarityKey, PersistentDataType.STRING, rarityId);
        }

        // Zkontroluj override rarity a přidej odpovídající cenu
        boolean hasOverrideRarity = configManager.getFishOverrideRarity(fishId);
        double fishPrice = 0.0;

        // With override on, the fish's own price is used; otherwise the rarity's price is used.
        // getFishSellPrice applies the same rule.
        if (hasOverrideRarity) {
            // Pokud má override rarity, použij cenu z fish konfigurace
            fishPrice = configManager.getFishSellPrice(fishId);
        } else {
            // Pokud nemá override rarity, použij cenu z rarity konfigurace
            fishPrice = getFishSellPrice(fishId);
        }

        // A price is stored only when positive, so getFishPrice returns null for fish priced 0.
        if (fishPrice > 0) {
            NamespacedKey priceKey = new NamespacedKey(getPluginNamespace(), NBT_FISH_PRICE);
            container.set(priceKey, PersistentDataType.DOUBLE, fishPrice);
        }
    }

    /**
     * Získá ID ryby z itemu
     */
    public static String getFishId(ItemStack item) {
        // Returns null for a null item, a null meta, or an item without the fish-id tag.
        if (item == null || item.getItemMeta() == null) {
            return null;
        }

        ItemMeta meta = item.getItemMeta();
        PersistentDataContainer container = meta.getPersistentDataContainer();
        NamespacedKey fishIdKey = new NamespacedKey(getPluginNamespace(), NBT_FISH_ID);

        String fishId = container.get(fishIdKey, PersistentDataType.STRING);
        return fishId;
    }

    /**
     * Získá rarity ryby z itemu
     */
    public static String getFishRarity(ItemStack item) {
        // Returns null when the item or its meta is missing, or the rarity tag is absent.
        if (item == null || item.getItemMeta() == null) {
            return null;
        }

        ItemMeta meta = item.getItemMeta();
        PersistentDataContainer container = meta.getPersistentDataContainer();

        NamespacedKey rarityKey = new NamespacedKey(getPluginNamespace(), NBT_FISH_RARITY);
        return container.get(rarityKey, PersistentDataType.STRING);
    }

    /**
     * Získá cenu ryby z itemu
     */
    public static Double getFishPrice(ItemStack item) {
        // Returns the stored price, or null when none was stored. Callers have to handle null
        // before unboxing.
        if (item == null || item.getItemMeta() == null) {
            return null;
        }

        ItemMeta meta = item.getItemMeta();
        PersistentDataContainer container = meta.getPersistentDataContainer();
        NamespacedKey priceKey = new NamespacedKey(getPluginNamespace(), NBT_FISH_PRICE);

        Double price = container.get(priceKey, PersistentDataType.DOUBLE);
        return price;
    }

    /**
     * Nastaví cenu ryby do itemu
     */
    public static void setFishPrice(ItemStack item, double price) {
        if (item == null || item.getItemMeta() == null) {
            return;
        }

        // getItemMeta() hands back a copy, so setItemMeta below is what writes the new price onto
        // the item.
        ItemMeta meta = item.getItemMeta();
        PersistentDataContainer container = meta.getPersistentDataContainer();
        NamespacedKey priceKey = new NamespacedKey(getPluginNamespace(), NBT_FISH_PRICE);

        container.set(priceKey, PersistentDataType.DOUBLE, price);
        item.setItemMeta(meta);

    }

    /**
     * Zkontroluje, zda je item ryba z tohoto pluginu
     */
    public static boolean isCustomFish(ItemStack item) {
        // Both the fish-id tag and the rarity tag are required, so a fish without a rarity never
        // counts.
        if (item == null || !item.hasItemMeta()) {
            return false;
        }

        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return false;
        }

        PersistentDataContainer container = meta.getPersistentDataContainer();
        NamespacedKey fishIdKey = new NamespacedKey(getPluginNamespace(), NBT_FISH_ID);
        NamespacedKey fishRarityKey = new NamespacedKey(getPluginNamespace(), NBT_FISH_RARITY);

        boolean hasFishId = container.has(fishIdKey, PersistentDataType.STRING);
        boolean hasFishRarity = container.has(fishRarityKey, PersistentDataType.STRING);

        return hasFishId && hasFishRarity;
    }

    /**
     * Zkontroluje, zda se dva itemy ryb mohou stackovat (stejný druh a rarity)
     */
    public static boolean canStackWith(ItemStack item1, ItemStack item2) {
        // Items stack only when both are plugin fish with equal id and equal rarity. The price and
        // lore are not compared.
        if (item1 == null || item2 == null) {
            return false;
        }

        if (!isCustomFish(item1) || !isCustomFish(item2)) {
            return false;
        }

        String fishId1 = getFishId(item1);
        String fishId2 = getFishId(item2);
        String rarity1 = getFishRarity(item1);
        String rarity2 = getFishRarity(item2);

        return fishId1 != null && fishId1.equals(fishId2) &&
               rarity1 != null && rarity1.equals(rarity2);
    }

    /**
     * Získá cenu prodeje ryby z konfigurace ryby (při override rarity) nebo z rarity konfigurace
     */
    private double getFishSellPrice(String fishId) {
        // First check if this fish overrides its rarity
        boolean hasOverrideRarity = configManager.getFishOverrideRarity(fishId);
        if (hasOverrideRarity) {
            return configManager.getFishSellPrice(fishId); // Use fish's own sell price
        } else {
            // Use rarity's sell price
            String rarityId = configManager.getFishRarity(fishId);
            if (rarityId != null) {
                return configManager.getRaritySellPrice(rarityId);
            }
        }
        return 0.0;
    }

    /**
     * Vrátí výchozí zobrazovaný název ryby
     */
    public String getDisplayName() {
        // Always returns the fixed text "Unknown Fish"; no fish data is read.
        return "Unknown Fish";
    }
}
