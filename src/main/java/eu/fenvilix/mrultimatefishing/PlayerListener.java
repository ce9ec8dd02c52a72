/*
 * Forwards player join and quit events to the managers that keep per-player state: player data and
 * upgrade menus on both events, and the booster manager on quit only. The upgrade and booster
 * managers are fetched from the plugin at event time, so they must be set before any player joins
 * or leaves.
 */
package eu.fenvilix.mrultimatefishing;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class PlayerListener implements Listener {
    
    private final PlayerDataManager playerDataManager;
    private final MrUltimateFishing plugin;
    
    public PlayerListener(PlayerDataManager playerDataManager, MrUltimateFishing plugin) {
        this.playerDataManager = playerDataManager;
        this.plugin = plugin;
    }
    
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        // Player data is loaded before the upgrade menu state, in the same order the plugin uses
        // for players already online at startup.
        playerDataManager.onPlayerJoin(event.getPlayer());
        plugin.getUpgradeMenuManager().onPlayerJoin(event.getPlayer());
    }
    
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        playerDataManager.onPlayerQuit(event.getPlayer()); 
        plugin.getUpgradeMenuManager().onPlayerQuit(event.getPlayer());
        
        // Notify the booster manager about the quitting player
        plugin.getBoosterManager().onPlayerQuit(event.getPlayer());
    }
}
