/*
 * Forwards fishing events to the MrCommunityQuest plugin through reflection, so there is no
 * compile-time dependency on it. These events are catches, gutting, sales, totem activations,
 * enchant crafting and application, upgrades, and scale and level gains. Every public method
 * follows the same path: return if the plugin was absent at construction, look the plugin up
 * again, get its listener via getMrUltimateFishingListener, then invoke the same-named method on
 * that listener with the same arguments. The only shared state is the presence flag. Reflective
 * failures are logged as warnings and never reach the caller.
 */
package eu.fenvilix.mrultimatefishing.integrations;

import eu.fenvilix.mrultimatefishing.MrUltimateFishing;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Integration handler for MrCommunityQuest plugin
 * Sends relevant events to MrCommunityQuest for quest progression tracking
 * Uses reflection to reach MrCommunityQuest's listener
 */
public class MrCommunityQuestIntegration {
    
    /**
     * Owning plugin; here it is used only for its logger when a forwarded call fails.
     */
    private final MrUltimateFishing plugin;
    /**
     * Set only in the constructor, from whether MrCommunityQuest was registered at that moment.
     * Nothing here updates it later, so if that plugin appears after this object is built, it is
     * never called.
     */
    private boolean isEnabled;
    
    /**
     * The presence check uses the exact plugin name, so this must be constructed once the plugin
     * manager already returns MrCommunityQuest for the flag to be true.
     */
    public MrCommunityQuestIntegration(MrUltimateFishing plugin) {
        this.plugin = plugin;
        this.isEnabled = Bukkit.getPluginManager().getPlugin("MrCommunityQuest") != null;
        
        if (isEnabled) {
            plugin.getLogger().info("MrCommunityQuest integration enabled!");
        }
    }
    
    /**
     * Process fish catch for community quest progression
     */
    public void processFishCatch(Player player, String fishId, String rarity) {
        // Early exit: when the plugin was missing at startup, no reflection is attempted and
        // nothing is logged.
        if (!isEnabled) return;
        
        try {
            // The plugin is fetched again on every call rather than kept. If the manager no longer
            // returns it, the call ends quietly. Otherwise its public no-argument
            // getMrUltimateFishingListener supplies the listener.
            Object communityQuestPlugin = Bukkit.getPluginManager().getPlugin("MrCommunityQuest");
            if (communityQuestPlugin == null) return;
            
            // Get the listener
            Object listener = communityQuestPlugin.getClass().getMethod("getMrUltimateFishingListener").invoke(communityQuestPlugin);
            // A null listener ends the call without a warning. The target method is found by name
            // and exact parameter types (Player, String, String). A listener with other types or a
            // non-public method makes getMethod throw NoSuchMethodException, which the catch below
            // handles.
            if (listener == null) return;
            
            // Call the method
            listener.getClass().getMethod("processFishCatch", Player.class, String.class, String.class)
                    .invoke(listener, player, fishId, rarity);
        } catch (Exception e) {
            // This catches lookup and access failures, and also exceptions thrown inside the
            // listener, which arrive wrapped in InvocationTargetException. Only the message is
            // logged, with no stack trace, and the event is dropped.
            plugin.getLogger().warning("Failed to process fish catch for MrCommunityQuest: " + e.getMessage());
        }
    }
    
    /**
     * Process fish gutting for community quest progression
     */
    public void processFishGutting(Player player, int fishCount, int fishScales) {
        // Same flow as processFishCatch. The counts are looked up as primitive int, so the
        // listener must declare (Player, int, int); Integer parameters would not match getMethod.
        if (!isEnabled) return;
        
        try {
            Object communityQuestPlugin = Bukkit.getPluginManager().getPlugin("MrCommunityQuest");
            if (communityQuestPlugin == null) return;
            
            Object listener = communityQuestPlugin.getClass().getMethod("getMrUltimateFishingListener").invoke(communityQuestPlugin);
            if (listener == null) return;
            
            // The boxed fishCount and fishScales are unboxed by Method.invoke to fit the int
            // parameters.
            listener.getClass().getMethod("processFishGutting", Player.class, int.class, int.class)
                    .invoke(listener, player, fishCount, fishScales);
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to process fish gutting for MrCommunityQuest: " + e.getMessage());
        }
    }
    
    /**
     * Process fish selling for community quest progression
     */
    public void processFishSelling(Player player, int fishCount, double moneyEarned) {
        // The money amount is matched against a double parameter, so a listener taking float or
        // Double is not found and only a warning results.
        if (!isEnabled) return;
        
        try {
            Object communityQuestPlugin = Bukkit.getPluginManager().getPlugin("MrCommunityQuest");
            if (communityQuestPlugin == null) return;
            
            Object listener = communityQuestPlugin.getClass().getMethod("getMrUltimateFishingListener").invoke(communityQuestPlugin);
            if (listener == null) return;
            
            listener.getClass().getMethod("processFishSelling", Player.class, int.class, double.class)
                    .invoke(listener, player, fishCount, moneyEarned);
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to process fish selling for MrCommunityQuest: " + e.getMessage());
        }
    }
    
    /**
     * Process totem activation for community quest progression
     */
    public void processTotemActivation(Player player) {
        // Only the player is passed, so the listener method must take exactly one Player
        // parameter.
        if (!isEnabled) return;
        
        try {
            Object communityQuestPlugin = Bukkit.getPluginManager().getPlugin("MrCommunityQuest");
            if (communityQuestPlugin == null) return;
            
            Object listener = communityQuestPlugin.getClass().getMethod("getMrUltimateFishingListener").invoke(communityQuestPlugin);
            if (listener == null) return;
            
            listener.getClass().getMethod("processTotemActivation", Player.class).invoke(listener, player);
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to process totem activation for MrCommunityQuest: " + e.getMessage());
        }
    }
    
    /**
     * Process enchant crafting for community quest progression
     */
    public void processEnchantCrafting(Player player, String enchantName) {
        // Crafting and application share the (Player, String) signature, so the method name alone
        // decides which listener method receives the event.
        if (!isEnabled) return;
        
        try {
            Object communityQuestPlugin = Bukkit.getPluginManager().getPlugin("MrCommunityQuest");
            if (communityQuestPlugin == null) return;
            
            Object listener = communityQuestPlugin.getClass().getMethod("getMrUltimateFishingListener").invoke(communityQuestPlugin);
            if (listener == null) return;
            
            listener.getClass().getMethod("processEnchantCrafting", Player.class, String.class)
                    .invoke(listener, player, enchantName);
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to process enchant crafting for MrCommunityQuest: " + e.getMessage());
        }
    }
    
    /**
     * Process enchant application for community quest progression
     */
    public void processEnchantApplication(Player player, String enchantName) {
        // Same signature as processEnchantCrafting; only the reflected method name differs.
        if (!isEnabled) return;
        
        try {
            Object communityQuestPlugin = Bukkit.getPluginManager().getPlugin("MrCommunityQuest");
            if (communityQuestPlugin == null) return;
            
            Object listener = communityQuestPlugin.getClass().getMethod("getMrUltimateFishingListener").invoke(communityQuestPlugin);
            if (listener == null) return;
            
            listener.getClass().getMethod("processEnchantApplication", Player.class, String.class)
                    .invoke(listener, player, enchantName);
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to process enchant application for MrCommunityQuest: " + e.getMessage());
        }
    }
    
    /**
     * Process process upgrade for community quest progression
     */
    public void processProcessUpgrade(Player player, String upgradeType) {
        // upgradeType is forwarded unchanged; no allowed values are checked here.
        if (!isEnabled) return;
        
        try {
            Object communityQuestPlugin = Bukkit.getPluginManager().getPlugin("MrCommunityQuest");
            if (communityQuestPlugin == null) return;
            
            Object listener = communityQuestPlugin.getClass().getMethod("getMrUltimateFishingListener").invoke(communityQuestPlugin);
            if (listener == null) return;
            
            listener.getClass().getMethod("processProcessUpgrade", Player.class, String.class)
                    .invoke(listener, player, upgradeType);
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to process process upgrade for MrCommunityQuest: " + e.getMessage());
        }
    }
    
    /**
     * Process fish scales earning for community quest progression
     */
    public void processFishScalesEarning(Player player, int amount) {
        // amount is forwarded with no sign or zero check, so zero or negative values reach the
        // listener as they are.
        if (!isEnabled) return;
        
        try {
            Object communityQuestPlugin = Bukkit.getPluginManager().getPlugin("MrCommunityQuest");
            if (communityQuestPlugin == null) return;
            
            Object listener = communityQuestPlugin.getClass().getMethod("getMrUltimateFishingListener").invoke(communityQuestPlugin);
            if (listener == null) return;
            
            listener.getClass().getMethod("processFishScalesEarning", Player.class, int.class)
                    .invoke(listener, player, amount);
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to process fish scales earning for MrCommunityQuest: " + e.getMessage());
        }
    }
    
    /**
     * Process fish level earning for community quest progression
     */
    public void processFishLevelEarning(Player player, int levels) {
        // levels is forwarded as an int with no range check, like amount above.
        if (!isEnabled) return;
        
        try {
            Object communityQuestPlugin = Bukkit.getPluginManager().getPlugin("MrCommunityQuest");
            if (communityQuestPlugin == null) return;
            
            Object listener = communityQuestPlugin.getClass().getMethod("getMrUltimateFishingListener").invoke(communityQuestPlugin);
            if (listener == null) return;
            
            listener.getClass().getMethod("processFishLevelEarning", Player.class, int.class)
                    .invoke(listener, player, levels);
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to process fish level earning for MrCommunityQuest: " + e.getMessage());
        }
    }
    
    /**
     * Process specific fish catch for community quest progression
     */
    public void processSpecificFishCatch(Player player, String fishId) {
        // This is distinct from processFishCatch: it passes only the fish id and calls a different
        // listener method. Callers wanting both effects must call both methods.
        if (!isEnabled) return;
        
        try {
            Object communityQuestPlugin = Bukkit.getPluginManager().getPlugin("MrCommunityQuest");
            if (communityQuestPlugin == null) return;
            
            Object listener = communityQuestPlugin.getClass().getMethod("getMrUltimateFishingListener").invoke(communityQuestPlugin);
            if (listener == null) return;
            
            listener.getClass().getMethod("processSpecificFishCatch", Player.class, String.class)
                    .invoke(listener, player, fishId);
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to process specific fish catch for MrCommunityQuest: " + e.getMessage());
        }
    }
}
