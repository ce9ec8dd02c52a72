/*
 * Handles right-clicks, in the air or on a block, with an item whose persistent data holds an
 * integer under the plugin's "fish_scales_bundle_item" key. The click is cancelled and one item is
 * taken from the hand that clicked. The stored integer is then added to the player's fish scales
 * through the player data manager, and the player is sent a message naming that amount. Items
 * without meta or without that key are left alone.
 */
package eu.fenvilix.mrultimatefishing.listeners;

import eu.fenvilix.mrultimatefishing.MrUltimateFishing;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * Right-click with a bundle of fish scales (made by RecipeMenuManager) credits the scales stored
 * in it and uses up one bundle.
 */
public class FishScalesBundleListener implements Listener {

    private final MrUltimateFishing plugin;

    public FishScalesBundleListener(MrUltimateFishing plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        if (event.getAction() != Action.RIGHT_CLICK_AIR && event.getAction() != Action.RIGHT_CLICK_BLOCK) return;

        ItemStack item = event.getItem();
        if (item == null || !item.hasItemMeta()) return;

        ItemMeta meta = item.getItemMeta();
        NamespacedKey key = new NamespacedKey(plugin, "fish_scales_bundle_item");
        if (!meta.getPersistentDataContainer().has(key, PersistentDataType.INTEGER)) return;

        // The stored number is what gets credited: a bundle holding 500 adds 500 scales, whatever
        // the stack size.
        int amount = meta.getPersistentDataContainer().get(key, PersistentDataType.INTEGER);
        // Cancelling stops the item's own right-click use from running alongside the redemption.
        event.setCancelled(true);

        Player player = event.getPlayer();
        // One bundle is used up, from the hand that clicked
        if (item.getAmount() > 1) {
            // A stack of 3 drops to 2 and stays in the hand. A single item is cleared from the
            // slot that matches the clicking hand, and any hand other than the off hand counts as
            // the main hand.
            item.setAmount(item.getAmount() - 1);
        } else if (event.getHand() == EquipmentSlot.OFF_HAND) {
            player.getInventory().setItemInOffHand(null);
        } else {
            player.getInventory().setItemInMainHand(null);
        }

        plugin.getPlayerDataManager().addFishScale(player, amount);
        plugin.getMessageManager().sendMessage(player, "enchants.fish-scales-bundle-redeemed",
                "[amount]", String.valueOf(amount));
    }
}
