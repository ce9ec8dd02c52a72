package eu.fenvilix.mrultimatefishing;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/**
 * Otevře rybářské menu: sneak + right-click with a fishing rod in the main hand opens the head menu.
 */
public class FishingRodListener implements Listener {

    private final MrUltimateFishing plugin;
    private final MenuManager menuManager;
    private final MessageManager messageManager;

    public FishingRodListener(MrUltimateFishing plugin, MenuManager menuManager, MessageManager messageManager) {
        this.plugin = plugin;
        this.menuManager = menuManager;
        this.messageManager = messageManager;
    }

    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        // The event fires once for each hand, so passing only the main-hand one opens the menu
        // once per click; a rod held only in the off hand never opens it.
        if (event.getHand() != EquipmentSlot.HAND) return;
        if (event.getAction() != Action.RIGHT_CLICK_AIR && event.getAction() != Action.RIGHT_CLICK_BLOCK) return;

        Player player = event.getPlayer();
        // Sneaking is required so that a plain right-click still casts the rod normally.
        if (!player.isSneaking()) return;

        ItemStack item = event.getItem();
        if (item == null || item.getType() != Material.FISHING_ROD) return;

        // The cast is cancelled, so the rod does not throw its hook while the menu opens
        event.setCancelled(true);
        menuManager.openHeadMenu(player);
    }
}
