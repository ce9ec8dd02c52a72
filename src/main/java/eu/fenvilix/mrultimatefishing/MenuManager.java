/*
 * Acts as the single Bukkit listener for the plugin's custom inventory menus and as a facade that
 * opens them. The constructor builds five menu handlers itself and reuses four that the main
 * plugin class already holds, so those four must exist before this object is created. Click and
 * drag events pass through a fixed chain of handlers that ends at the first one reporting it took
 * the event. Close events and player cleanup reach every handler in turn.
 */
package eu.fenvilix.mrultimatefishing;

import eu.fenvilix.mrlibcore.economy.MrLibVaultManager;
import eu.fenvilix.mrultimatefishing.managers.DeliveryMenuManager;
import eu.fenvilix.mrultimatefishing.managers.FishMenuManager;
import eu.fenvilix.mrultimatefishing.managers.GuttingMenuManager;
import eu.fenvilix.mrultimatefishing.managers.RarityMenuManager;
import eu.fenvilix.mrultimatefishing.managers.RecipeMenuManager;
import eu.fenvilix.mrultimatefishing.managers.SellFishMenuManager;
import eu.fenvilix.mrultimatefishing.managers.ShopMenuManager;
import eu.fenvilix.mrultimatefishing.managers.TotemMenuManager;
import eu.fenvilix.mrultimatefishing.managers.UpgradeMenuManager;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * MenuManager - Hlavní koordinátor pro všechny menu systémy
 */
public class MenuManager implements Listener {
    
    private final JavaPlugin plugin;
    
    // Specializované menu managery
    private final FishMenuManager fishMenuManager;
    /**
     * These four fields hold the same instances the main plugin class keeps, so any per-player
     * state inside them is shared with code that gets them from the plugin.
     */
    private final RarityMenuManager rarityMenuManager;
    private final SellFishMenuManager sellFishMenuManager;
    private final GuttingMenuManager guttingMenuManager;
    private final UpgradeMenuManager upgradeMenuManager;
    private final RecipeMenuManager recipeMenuManager;
    private final ShopMenuManager shopMenuManager;
    private final TotemMenuManager totemMenuManager;
    private final DeliveryMenuManager deliveryMenuManager;
    
    /**
     * The plugin argument is cast to MrUltimateFishing, so passing any other JavaPlugin throws
     * ClassCastException here; messageManager and vaultManager are passed only to the gutting
     * handler.
     */
    public MenuManager(JavaPlugin plugin, MessageManager messageManager, MrLibVaultManager vaultManager) {
        this.plugin = plugin;
        
        // Initialize specialized menu managers
        MrUltimateFishing mrPlugin = (MrUltimateFishing) plugin;
        this.fishMenuManager = new FishMenuManager(mrPlugin);
        // The plugin getters return whatever the plugin has assigned, so this constructor must run
        // after the plugin has built its rarity, upgrade, recipe, shop and totem managers;
        // otherwise these fields would be null and the delegating methods would throw
        // NullPointerException.
        this.rarityMenuManager = mrPlugin.getRarityMenuManager(); // Použít již inicializovaný manager
        this.sellFishMenuManager = new SellFishMenuManager(mrPlugin);
        this.guttingMenuManager = new GuttingMenuManager(mrPlugin, messageManager, vaultManager);
        this.upgradeMenuManager = mrPlugin.getUpgradeMenuManager(); // Použít již inicializovaný manager
        this.recipeMenuManager = mrPlugin.getRecipeMenuManager(); // Použít již inicializovaný manager
        this.shopMenuManager = mrPlugin.getShopMenuManager(); // Použít ShopMenuManager z hlavního pluginu
        this.totemMenuManager = new TotemMenuManager(mrPlugin, mrPlugin.getTotemManager());
        this.deliveryMenuManager = new DeliveryMenuManager(mrPlugin);
    }
    
    // Public API methods - delegate to specialized managers
    
    public void openHeadMenu(Player player) {
        fishMenuManager.openHeadMenu(player);
    }
    
    public void openRarityCategoryMenu(Player player) {
        rarityMenuManager.openRarityCategoryMenu(player);
    }
    
    public void openRarityMenu(Player player, String rarityKey, int page) {
        rarityMenuManager.openRarityMenu(player, rarityKey, page);
    }
    
    public void openSellFishMenu(Player player) {
        sellFishMenuManager.openSellFishMenu(player);
    }
    
    public void openGuttingMenu(Player player) {
        guttingMenuManager.openGuttingMenu(player);
    }
    
    public void openUpgradeMenu(Player player) {
        upgradeMenuManager.openUpgradeMenu(player);
    }
    
    public void openRecipeMenu(Player player) {
        recipeMenuManager.openRecipeMenu(player);
    }
    
    public void openShopMenu(Player player) {
        shopMenuManager.openShopMenu(player);
    }
    
    public void openDeliveryMenu(Player player) {
        deliveryMenuManager.openDeliveryMenu(player);
    }
    
    // Getter methods for specialized managers
    public GuttingMenuManager getGuttingMenuManager() {
        return guttingMenuManager;
    }
    
    public UpgradeMenuManager getUpgradeMenuManager() {
        return upgradeMenuManager;
    }
    
    public RecipeMenuManager getRecipeMenuManager() {
        return recipeMenuManager;
    }
    
    /**
     * This totem menu handler is created in the constructor and is a different object from the
     * plugin's TotemManager, which it only receives as a constructor argument.
     */
    public TotemMenuManager getTotemMenuManager() {
        return totemMenuManager;
    }
    
    public DeliveryMenuManager getDeliveryMenuManager() {
        return deliveryMenuManager;
    }
    
    /**
     * Cleanup player data in all menu managers
     */
    public void cleanupPlayerData(Player player) {
        // The calls run in sequence with no exception handling, so an exception thrown by one
        // handler skips cleanup in every handler after it.
        fishMenuManager.cleanupPlayerData(player);
        rarityMenuManager.cleanupPlayerData(player);
        sellFishMenuManager.cleanupPlayerData(player);
        guttingMenuManager.cleanupPlayerData(player);
        upgradeMenuManager.cleanupPlayerData(player);
        recipeMenuManager.cleanupPlayerData(player);
        shopMenuManager.cleanupPlayerData(player);
        totemMenuManager.cleanupPlayerData(player);
        deliveryMenuManager.cleanupPlayerData(player);
    }
    
    // Centralized event handlers - delegate to appropriate managers
    
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // Clicks by a HumanEntity that is not a Player are dropped before any handler sees them.
        if (!(event.getWhoClicked() instanceof Player)) return;
        
        // The rarity menu handles its clicks as a listener of its own; the rest stop at the first
        // manager that handles it.
        // Order matters: each handler returning true ends the chain, so a manager placed earlier
        // wins whenever two of them claim the same click.
        if (fishMenuManager.handleInventoryClick(event)) return;
        if (sellFishMenuManager.handleInventoryClick(event)) return;
        if (upgradeMenuManager.handleInventoryClick(event)) return;
        if (recipeMenuManager.handleInventoryClick(event)) return;
        if (shopMenuManager.handleInventoryClick(event)) return;
        if (totemMenuManager.handleInventoryClick(event)) return;
        if (deliveryMenuManager.handleInventoryClick(event)) return;
        // The gutting handler is last and its result is ignored, so it sees only clicks that none
        // of the seven handlers before it claimed.
        guttingMenuManager.handleInventoryClick(event);
    }
    
    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        // Same player-only guard as for clicks, applied before any handler is called.
        if (!(event.getPlayer() instanceof Player)) return;
        
        // Every manager gets the close event
        fishMenuManager.handleInventoryClose(event);
        // Unlike the click and drag chains, this list includes the rarity handler, and all nine
        // handlers run regardless of what the earlier ones did.
        rarityMenuManager.handleInventoryClose(event);
        sellFishMenuManager.handleInventoryClose(event);
        guttingMenuManager.handleInventoryClose(event);
        upgradeMenuManager.handleInventoryClose(event);
        recipeMenuManager.handleInventoryClose(event);
        shopMenuManager.handleInventoryClose(event);
        totemMenuManager.handleInventoryClose(event);
        deliveryMenuManager.handleInventoryClose(event);
    }
    
    @EventHandler
    public void onInventoryDrag(InventoryDragEvent event) {
        // Drags use the same first-claim rule as clicks, but neither the gutting nor the rarity
        // handler is in this chain, so drags in their menus are never passed to them from here.
        if (!(event.getWhoClicked() instanceof Player)) return;
        
        // Stop at the first manager that handles the drag
        if (fishMenuManager.handleInventoryDrag(event)) return;
        if (sellFishMenuManager.handleInventoryDrag(event)) return;
        if (upgradeMenuManager.handleInventoryDrag(event)) return;
        if (recipeMenuManager.handleInventoryDrag(event)) return;
        if (shopMenuManager.handleInventoryDrag(event)) return;
        if (totemMenuManager.handleInventoryDrag(event)) return;
        // The delivery handler is last here and its boolean result is discarded.
        deliveryMenuManager.handleInventoryDrag(event);
    }
}
