/*
 * Reacts to every fishing event. It records when each player casts and reels in, so party bonuses
 * can count nearby fishers. When a fishing catch yields an item, it may turn that catch into a
 * configured custom fish. Control runs from onPlayerFish through handleCustomFishing (biome
 * filter, weighted roll, booster upgrade) and checkMythicWaterBonus, then into handleFishCatch.
 * handleFishCatch chains XP and fish-scale multipliers, records the catch, advances deliveries and
 * quests, shows the action bar and may spawn a tornado or tsunami. The listener only receives
 * events after enable() registers it, and the public getters expose the active event's
 * multipliers.
 */
package eu.fenvilix.mrultimatefishing;

import eu.fenvilix.mrlibcore.utils.MrLibColors;
import eu.fenvilix.mrultimatefishing.effects.TornadoEffect;
import eu.fenvilix.mrultimatefishing.effects.TsunamiEffect;
import eu.fenvilix.mrultimatefishing.managers.BoosterManager;
import eu.fenvilix.mrultimatefishing.managers.EventManager;
import eu.fenvilix.mrultimatefishing.managers.TotemManager;
import eu.fenvilix.mrultimatefishing.managers.UpgradeMenuManager;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Biome;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.entity.Silverfish;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Keeps its state in three UUID-keyed collections and two effect objects that persist for the life
 * of the instance. disable() clears none of them. onPlayerFish, isPlayerFishing and the reward
 * helpers all read and write these shared collections.
 */
public class FishingManager implements Listener {
    private final MrUltimateFishing plugin;
    private final ConfigManager configManager;
    private final MessageManager messageManager;
    /**
     * One generator for the enchant, booster, biome, crab and effect rolls. Delivery generation
     * below creates fresh Random instances instead.
     */
    private final Random random;
    
    /**
     * Holds players whose catch is being handled right now. A second CAUGHT_FISH for the same
     * player is ignored until the finally block removes the entry, and the finally block runs even
     * if the reward code throws.
     */
    private final Set<UUID> processingPlayers;
    
    /**
     * Only the presence of a key is ever read, through containsKey in isPlayerFishing. The stored
     * cast time itself is not used for any decision.
     */
    private final Map<UUID, Long> activeFishers;
    /**
     * Holds the time of the last cast, reel or demotion. isPlayerFishing treats a player as still
     * fishing for 3000 ms after this stamp and drops the entry once it is older.
     */
    private final Map<UUID, Long> lastFishingActivity;
    
    /**
     * Each effect object is used in two ways: to test whether a hook sits inside an effect (extra
     * fish, doubled rewards, biome-free rolls) and to spawn a new effect in handleSpecialEffects.
     */
    private final TornadoEffect tornadoEffect;
    private final TsunamiEffect tsunamiEffect;
    
    public FishingManager(MrUltimateFishing plugin, ConfigManager configManager, MessageManager messageManager) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.messageManager = messageManager;
        this.random = new Random();
        this.processingPlayers = new HashSet<>();
        this.activeFishers = new HashMap<>();
        this.lastFishingActivity = new HashMap<>();
        this.tornadoEffect = new TornadoEffect(plugin);
        this.tsunamiEffect = new TsunamiEffect(plugin);
    }
    
    @EventHandler(priority = EventPriority.NORMAL)
    public void onPlayerFish(PlayerFishEvent event) {
        Player player = event.getPlayer();
        UUID playerId = player.getUniqueId();
        
        // Activity tracking runs before the fishing-enabled check. The maps therefore stay current
        // even while custom fishing is switched off.
        if (event.getState() == PlayerFishEvent.State.FISHING) {
            activeFishers.put(playerId, System.currentTimeMillis());
            lastFishingActivity.put(playerId, System.currentTimeMillis());
        } else if (event.getState() == PlayerFishEvent.State.CAUGHT_FISH || 
                   event.getState() == PlayerFishEvent.State.FAILED_ATTEMPT ||
                   event.getState() == PlayerFishEvent.State.IN_GROUND ||
                   event.getState() == PlayerFishEvent.State.REEL_IN) {
            // Ending states drop the player from the active set but stamp the time. The player
            // keeps counting as a party fisher for three more seconds after reeling in.
            activeFishers.remove(playerId);
            lastFishingActivity.put(playerId, System.currentTimeMillis());
        }
        
        if (!configManager.isFishingEnabled()) {
            return;
        }
        
        if (event.getState() != PlayerFishEvent.State.CAUGHT_FISH) {
            return;
        }
        
        if (processingPlayers.contains(playerId)) {
            return;
        }
        
        // Only item catches go further. When the caught entity is not an Item (for example a
        // hooked mob), vanilla handling is left untouched.
        if (!(event.getCaught() instanceof Item)) {
            return;
        }
        
        // The hook location can stay null. Later tornado, tsunami, totem and crab checks then fall
        // back to the player's own location.
        Location hookLocation = null;
        if (event.getHook() != null) {
            hookLocation = event.getHook().getLocation();
        }
        
        // Marked before any reward work starts, so a nested fishing event for this player during
        // the same handling returns at the guard above.
        processingPlayers.add(playerId);
        
        try {
            // In replace-vanilla mode, every item catch is rolled as a custom fish and swapped
            // into the flying Item, so it reaches the player the vanilla way. Otherwise a 50% coin
            // flip decides, and a custom fish is added straight to the inventory while the vanilla
            // drop stays.
            if (configManager.isReplaceVanilla()) {
                // The main hand is tried first and the off hand second. If neither holds a fishing
                // rod, the BiomeTeleportation flag stays false and its level stays 0.
                ItemStack biomeCheckRod = player.getInventory().getItemInMainHand();
                if (biomeCheckRod.getType() != Material.FISHING_ROD) biomeCheckRod = player.getInventory().getItemInOffHand();
                
                boolean hasBiomeTeleportationCheck = false;
                int biomeTeleportationLevelCheck = 0;
                if (biomeCheckRod.getType() == Material.FISHING_ROD) {
                    hasBiomeTeleportationCheck = plugin.getEnchantManager().hasEnchantOnRod(biomeCheckRod, "BiomeTeleportation");
                    if (hasBiomeTeleportationCheck) biomeTeleportationLevelCheck = plugin.getEnchantManager().getEnchantLevelOnRod(biomeCheckRod, "BiomeTeleportation");
                }
                
                // Null covers two cases: no fish is configured at all, or no configured fish is
                // allowed in the player's biome.
                String caughtFishId = handleCustomFishing(player, hasBiomeTeleportationCheck, biomeTeleportationLevelCheck, hookLocation);
                
                if (caughtFishId != null) {
                    FishItem fishItem = new FishItem(configManager);
                    // A mythic-water totem can swap the rolled id for a fish of the next rarity.
                    // The item, messages, tournament and rewards all use this final id.
                    String finalFishId = checkMythicWaterBonus(player, caughtFishId, hookLocation);
                    ItemStack customFish = fishItem.createFishItem(finalFishId, player);
                    
                    if (customFish != null) {
                        Item caughtItem = (Item) event.getCaught();
                        // The vanilla item entity is reused and only its stack is replaced. The
                        // custom fish keeps the vanilla flight toward the player.
                        caughtItem.setItemStack(customFish);
                        
                        boolean isFishingInTornado = tornadoEffect.isPlayerInTornado(player, hookLocation != null ? hookLocation : player.getLocation());
                        
                        ItemStack fishingRod = player.getInventory().getItemInMainHand();
                        if (fishingRod.getType() != Material.FISHING_ROD) {
                            fishingRod = player.getInventory().getItemInOffHand();
                        }
                        boolean hasGoldenPlace = false;
                        boolean hasMagicStorm = false;
                        boolean hasFeeding = false;
                        boolean hasBiomeTeleportation = false;
                        boolean hasCrabBait = false;
                        boolean hasProfessionalFisher = false;
                        boolean hasSharpBait = false;
                        int goldenPlaceLevel = 0;
                        int magicStormLevel = 0;
                        int feedingLevel = 0;
                        int biomeTeleportationLevel = 0;
                        int crabBaitLevel = 0;
                        int professionalFisherLevel = 0;
                        int sharpBaitLevel = 0;
                        
                        // The rod is looked up again for the full enchant set. Any enchant that is
                        // absent keeps level 0, so the later chance formulas give 0% for it.
                        if (fishingRod.getType() == Material.FISHING_ROD) {
                            hasGoldenPlace = plugin.getEnchantManager().hasEnchantOnRod(fishingRod, "GoldenPlace");
                            hasMagicStorm = plugin.getEnchantManager().hasEnchantOnRod(fishingRod, "MagicStorm");
                            hasFeeding = plugin.getEnchantManager().hasEnchantOnRod(fishingRod, "Feeding");
                            hasBiomeTeleportation = plugin.getEnchantManager().hasEnchantOnRod(fishingRod, "BiomeTeleportation");
                            hasCrabBait = plugin.getEnchantManager().hasEnchantOnRod(fishingRod, "CrabBait");
                            hasProfessionalFisher = plugin.getEnchantManager().hasEnchantOnRod(fishingRod, "ProfessionalFisher");
                            hasSharpBait = plugin.getEnchantManager().hasEnchantOnRod(fishingRod, "SharpBait");
                            
                            if (hasGoldenPlace) goldenPlaceLevel = plugin.getEnchantManager().getEnchantLevelOnRod(fishingRod, "GoldenPlace");
                            if (hasMagicStorm) magicStormLevel = plugin.getEnchantManager().getEnchantLevelOnRod(fishingRod, "MagicStorm");
                            if (hasFeeding) feedingLevel = plugin.getEnchantManager().getEnchantLevelOnRod(fishingRod, "Feeding");
                            if (hasBiomeTeleportation) biomeTeleportationLevel = plugin.getEnchantManager().getEnchantLevelOnRod(fishingRod, "BiomeTeleportation");
                            if (hasCrabBait) crabBaitLevel = plugin.getEnchantManager().getEnchantLevelOnRod(fishingRod, "CrabBait");
                            if (hasProfessionalFisher) professionalFisherLevel = plugin.getEnchantManager().getEnchantLevelOnRod(fishingRod, "ProfessionalFisher");
                            if (hasSharpBait) sharpBaitLevel = plugin.getEnchantManager().getEnchantLevelOnRod(fishingRod, "SharpBait");
                        }
                        
                        // Counts as a storm when it is raining or thundering in the player's
                        // world; this only gates MagicStorm.
                        boolean isStorm = player.getWorld().hasStorm() || player.getWorld().isThundering();
                        
                        boolean shouldGiveEnchantBonus = false;
                        String enchantMessage = null;
                        
                        if (hasGoldenPlace) {
                            // The chance is a percentage: level times the per-level bonus (default
                            // 10). At level 3 that is 30, and a roll in [0, 100) below 30
                            // succeeds, so the chance is 30%.
                            double goldenPlaceChance = goldenPlaceLevel * plugin.getConfig().getDouble("MrUltimateFishing.CustomEnchants.GoldenPlace.Enchant.Bonus", 10);
                            double randomValue = random.nextDouble() * 100;
                            if (randomValue < goldenPlaceChance) {
                                shouldGiveEnchantBonus = true;
                                enchantMessage = "enchants.double-catch-golden-place";
                            }
                        }
                        
                        // MagicStorm is rolled only if GoldenPlace did not fire. A catch therefore
                        // earns at most one enchant bonus fish, and its message key names the
                        // enchant that fired.
                        if (hasMagicStorm && isStorm && !shouldGiveEnchantBonus) {
                            double magicStormChance = magicStormLevel * plugin.getConfig().getDouble("MrUltimateFishing.CustomEnchants.MagicStorm.Enchant.Bonus", 10);
                            if (random.nextDouble() * 100 < magicStormChance) {
                                shouldGiveEnchantBonus = true;
                                enchantMessage = "enchants.double-catch-magic-storm";
                            }
                        }
                        
                        // The tornado bonus is independent of the enchant bonus. One catch can
                        // yield up to three fish: the replaced drop, one tornado extra and one
                        // enchant extra.
                        if (isFishingInTornado) {
                            ItemStack secondFish = fishItem.createFishItem(finalFishId, player);
                            if (secondFish != null) {
                                player.getInventory().addItem(secondFish);
                                
                                if (plugin.getConfig().getBoolean("MrUltimateFishing.debug.effects", false)) {
                                }
                            }
                        }
                        
                        if (shouldGiveEnchantBonus) {
                            // Each extra fish is built with a fresh createFishItem call rather
                            // than by cloning the main stack.
                            ItemStack enchantBonusFish = fishItem.createFishItem(finalFishId, player);
                            if (enchantBonusFish != null) {
                                player.getInventory().addItem(enchantBonusFish);
                                
                                if (enchantMessage != null) {
                                    MessageManager messageManager = plugin.getMessageManager();
                                    if (messageManager != null) {
                                        String message = messageManager.getMessage(enchantMessage);
                                        if (message != null && !message.isEmpty()) plugin.sendMessage(player, message);
                                    }
                                }
                                
                                if (plugin.getConfig().getBoolean("MrUltimateFishing.debug.effects", false)) {
                                }
                            }
                        }
                        
                        // Feeding chance is level times the bonus (default 5) percent. On success,
                        // food rises by 2 capped at 20 and saturation by 1 capped at 20. For
                        // example, food 19 becomes 20. At full food nothing changes and no message
                        // is sent.
                        if (hasFeeding) {
                            double bonusPerLevel = plugin.getConfig().getDouble("MrUltimateFishing.CustomEnchants.Feeding.Enchant.Bonus", 5.0);
                            double feedingChance = feedingLevel * bonusPerLevel;
                            
                            if (random.nextDouble() * 100 < feedingChance) {
                                int currentFood = player.getFoodLevel();
                                int maxFood = 20; 
                                
                                if (currentFood < maxFood) {
                                    player.setFoodLevel(Math.min(maxFood, currentFood + 2));
                                    player.setSaturation(Math.min(20, player.getSaturation() + 1));
                                    
                                    String message = plugin.getMessageManager().getMessage("enchants.feeding-restored-hunger");
                                    if (message != null && !message.isEmpty()) plugin.sendMessage(player, message);
                                }
                            }
                        }
                        
                        // Order after the item is built: catch message, tournament credit, XP and
                        // scale rewards (which include deliveries, quests and effects), then the
                        // crab roll.
                        sendFishCaughtMessage(player, finalFishId);
                        
                        String rarity = configManager.getFishRarity(finalFishId);
                        plugin.getTournamentManager().onFishCatch(player, finalFishId, rarity);
                        
                        handleFishCatch(player, finalFishId, hookLocation, hasProfessionalFisher, professionalFisherLevel, hasSharpBait, sharpBaitLevel);
                        
                        handleCrabCatch(player, hookLocation, hasCrabBait, crabBaitLevel);
                    }
                } else {
                    // In replace-vanilla mode, a null roll cancels the whole catch, so the player
                    // gets nothing. The biome message is sent in both null cases, including when
                    // no fish is configured.
                    event.setCancelled(true);
                    sendBiomeRestrictionMessage(player);
                }
            } else if (shouldCatchCustomFish()) {
                ItemStack biomeCheckRod = player.getInventory().getItemInMainHand();
                if (biomeCheckRod.getType() != Material.FISHING_ROD) biomeCheckRod = player.getInventory().getItemInOffHand();
                
                boolean hasBiomeTeleportationCheck = false;
                int biomeTeleportationLevelCheck = 0;
                if (biomeCheckRod.getType() == Material.FISHING_ROD) {
                    hasBiomeTeleportationCheck = plugin.getEnchantManager().hasEnchantOnRod(biomeCheckRod, "BiomeTeleportation");
                    if (hasBiomeTeleportationCheck) biomeTeleportationLevelCheck = plugin.getEnchantManager().getEnchantLevelOnRod(biomeCheckRod, "BiomeTeleportation");
                }
                
                String caughtFishId = handleCustomFishing(player, hasBiomeTeleportationCheck, biomeTeleportationLevelCheck, hookLocation);
                
                if (caughtFishId != null) {
                    FishItem fishItem = new FishItem(configManager);
                    String finalFishId = checkMythicWaterBonus(player, caughtFishId, hookLocation);
                    ItemStack customFish = fishItem.createFishItem(finalFishId, player);
                    
                    if (customFish != null) {
                        boolean isFishingInTornado = tornadoEffect.isPlayerInTornado(player, hookLocation != null ? hookLocation : player.getLocation());
                        
                        ItemStack fishingRod = player.getInventory().getItemInMainHand();
                        if (fishingRod.getType() != Material.FISHING_ROD) {
                            fishingRod = player.getInventory().getItemInOffHand();
                        }
                        boolean hasGoldenPlace = false;
                        boolean hasMagicStorm = false;
                        boolean hasFeeding = false;
                        boolean hasBiomeTeleportation = false;
                        boolean hasCrabBait = false;
                        boolean hasProfessionalFisher = false;
                        boolean hasSharpBait = false;
                        int goldenPlaceLevel = 0;
                        int magicStormLevel = 0;
                        int feedingLevel = 0;
                        int biomeTeleportationLevel = 0;
                        int crabBaitLevel = 0;
                        int professionalFisherLevel = 0;
                        int sharpBaitLevel = 0;
                        
                        if (fishingRod.getType() == Material.FISHING_ROD) {
                            hasGoldenPlace = plugin.getEnchantManager().hasEnchantOnRod(fishingRod, "GoldenPlace");
                            hasMagicStorm = plugin.getEnchantManager().hasEnchantOnRod(fishingRod, "MagicStorm");
                            hasFeeding = plugin.getEnchantManager().hasEnchantOnRod(fishingRod, "Feeding");
                            hasBiomeTeleportation = plugin.getEnchantManager().hasEnchantOnRod(fishingRod, "BiomeTeleportation");
                            hasCrabBait = plugin.getEnchantManager().hasEnchantOnRod(fishingRod, "CrabBait");
                            hasProfessionalFisher = plugin.getEnchantManager().hasEnchantOnRod(fishingRod, "ProfessionalFisher");
                            hasSharpBait = plugin.getEnchantManager().hasEnchantOnRod(fishingRod, "SharpBait");
                            
                            if (hasGoldenPlace) goldenPlaceLevel = plugin.getEnchantManager().getEnchantLevelOnRod(fishingRod, "GoldenPlace");
                            if (hasMagicStorm) magicStormLevel = plugin.getEnchantManager().getEnchantLevelOnRod(fishingRod, "MagicStorm");
                            if (hasFeeding) feedingLevel = plugin.getEnchantManager().getEnchantLevelOnRod(fishingRod, "Feeding");
                            if (hasBiomeTeleportation) biomeTeleportationLevel = plugin.getEnchantManager().getEnchantLevelOnRod(fishingRod, "BiomeTeleportation");
                            if (hasCrabBait) crabBaitLevel = plugin.getEnchantManager().getEnchantLevelOnRod(fishingRod, "CrabBait");
                            if (hasProfessionalFisher) professionalFisherLevel = plugin.getEnchantManager().getEnchantLevelOnRod(fishingRod, "ProfessionalFisher");
                            if (hasSharpBait) sharpBaitLevel = plugin.getEnchantManager().getEnchantLevelOnRod(fishingRod, "SharpBait");
                        }
                        
                        boolean isStorm = player.getWorld().hasStorm() || player.getWorld().isThundering();
                        
                        boolean shouldGiveEnchantBonus = false;
                        String enchantMessage = null;
                        
                        if (hasGoldenPlace) {
                            double goldenPlaceChance = goldenPlaceLevel * plugin.getConfig().getDouble("MrUltimateFishing.CustomEnchants.GoldenPlace.Enchant.Bonus", 10);
                            double randomValue = random.nextDouble() * 100;
                            if (randomValue < goldenPlaceChance) {
                                shouldGiveEnchantBonus = true;
                                enchantMessage = "enchants.double-catch-golden-place";
                            }
                        }
                        
                        if (hasMagicStorm && isStorm && !shouldGiveEnchantBonus) {
                            double magicStormChance = magicStormLevel * plugin.getConfig().getDouble("MrUltimateFishing.CustomEnchants.MagicStorm.Enchant.Bonus", 10);
                            if (random.nextDouble() * 100 < magicStormChance) {
                                shouldGiveEnchantBonus = true;
                                enchantMessage = "enchants.double-catch-magic-storm";
                            }
                        }
                        
                        // In this mode the custom fish goes straight into the inventory, ahead of
                        // any extras; the event's vanilla Item is left as it is.
                        player.getInventory().addItem(customFish);
                        
                        if (isFishingInTornado) {
                            ItemStack secondFish = fishItem.createFishItem(finalFishId, player);
                            if (secondFish != null) {
                                player.getInventory().addItem(secondFish);
                                
                                if (plugin.getConfig().getBoolean("MrUltimateFishing.debug.effects", false)) {
                                    plugin.sendMessage(player, MrLibColors.colorize("&e[DEBUG] Tornado bonus: +1 extra fish!"));
                                }
                            }
                        }
                        
                        if (shouldGiveEnchantBonus) {
                            ItemStack enchantBonusFish = fishItem.createFishItem(finalFishId, player);
                            if (enchantBonusFish != null) {
                                player.getInventory().addItem(enchantBonusFish);
                                
                                if (enchantMessage != null) {
                                    MessageManager messageManager = plugin.getMessageManager();
                                    if (messageManager != null) {
                                        String message = messageManager.getMessage(enchantMessage);
                                        if (message != null && !message.isEmpty()) plugin.sendMessage(player, message);
                                    }
                                }
                                
                                if (plugin.getConfig().getBoolean("MrUltimateFishing.debug.effects", false)) {
                                    // The source is picked from the message key: "golden" in the
                                    // key means GoldenPlace, and any other key means MagicStorm.
                                    String enchantSource = (hasGoldenPlace && enchantMessage.contains("golden")) ? "GoldenPlace" : "MagicStorm";
                                    plugin.sendMessage(player, MrLibColors.colorize("&a[DEBUG] Enchant bonus: +1 extra fish from " + enchantSource + "!"));
                                }
                            }
                        }
                        
                        if (hasFeeding) {
                            double bonusPerLevel = plugin.getConfig().getDouble("MrUltimateFishing.CustomEnchants.Feeding.Enchant.Bonus", 5.0);
                            double feedingChance = feedingLevel * bonusPerLevel;
                            
                            if (random.nextDouble() * 100 < feedingChance) {
                                int currentFood = player.getFoodLevel();
                                int maxFood = 20; 
                                
                                if (currentFood < maxFood) {
                                    player.setFoodLevel(Math.min(maxFood, currentFood + 2));
                                    
                                    player.setSaturation(Math.min(20, player.getSaturation() + 1));
                                    
                                    String message = plugin.getMessageManager().getMessage("enchants.feeding-restored-hunger");
                                    if (message != null && !message.isEmpty()) plugin.sendMessage(player, message);
                                }
                            }
                        }
                        
                        sendFishCaughtMessage(player, finalFishId);
                        
                        String rarity = configManager.getFishRarity(finalFishId);
                        plugin.getTournamentManager().onFishCatch(player, finalFishId, rarity);
                        
                        handleFishCatch(player, finalFishId, hookLocation, hasProfessionalFisher, professionalFisherLevel, hasSharpBait, sharpBaitLevel);
                        
                        handleCrabCatch(player, hookLocation, hasCrabBait, crabBaitLevel);
                    }
                }
            }
            
        } finally {
            // Always cleared, so the guard never leaves a player permanently locked out after an
            // exception.
            processingPlayers.remove(playerId);
        }
    }
    
    /**
     * Rolls with no enchant and no hook. The tsunami test therefore falls back to the player's
     * location.
     */
    private String handleCustomFishing(Player player) {
        return handleCustomFishing(player, false, 0, null);
    }
    
    /**
     * Rolls a fish id for this catch, or returns null when nothing is configured or nothing fits
     * the biome. The biome comes from the block at the player's feet, not at the hook; a tsunami is
     * looked for at the hook, where it was spawned, like the tornado.
     */
    private String handleCustomFishing(Player player, boolean hasBiomeTeleportation, int biomeTeleportationLevel, Location hookLocation) {
        Location location = player.getLocation();
        Biome currentBiome = location.getBlock().getBiome();
        
        List<String> allFishIds = getAllAvailableFish();
        if (allFishIds.isEmpty()) {
            plugin.getLogger().warning("No custom fish configured!");
            return null;
        }
        
        // Inside a tsunami the biome filter is skipped entirely, so every configured fish becomes
        // a candidate.
        boolean isFishingInTsunami = tsunamiEffect.isPlayerInTsunami(player, hookLocation != null ? hookLocation : location);
        
        boolean canCatchFromAnyBiome = false;
        // The chance is level times the per-level bonus (default 15) percent, so level 2 gives
        // 30%. The player is told when it triggers, even if the roll later fails to find a fish.
        if (hasBiomeTeleportation && biomeTeleportationLevel > 0) {
            double biomeTeleportationChance = biomeTeleportationLevel * plugin.getConfig().getDouble("MrUltimateFishing.CustomEnchants.BiomeTeleportation.Enchant.Bonus", 15);
            if (random.nextDouble() * 100 < biomeTeleportationChance) {
                canCatchFromAnyBiome = true;
                
                if (player != null) {
                    String message = plugin.getMessageManager().getMessage("enchants.biome-teleportation-triggered");
                    if (message != null && !message.isEmpty()) plugin.sendMessage(player, message);
                }
            }
        }
        
        List<String> availableFish;
        // Both cases copy the full list. The later booster step may then upgrade to any rarity,
        // not just one found in this biome.
        if (isFishingInTsunami || canCatchFromAnyBiome) {
            availableFish = new ArrayList<>(allFishIds);
        } else {
            availableFish = new ArrayList<>();
            for (String fishId : allFishIds) {
                if (canCatchFishInBiome(fishId, currentBiome)) {
                    availableFish.add(fishId);
                }
            }
        }
        
        // Only reachable through the biome filter, since the list was checked as non-empty above.
        if (availableFish.isEmpty()) {
            if (configManager.isDebugEnabled()) {
                plugin.getLogger().info("No fish available in biome " + currentBiome.name() + " for " + player.getName());
            }
            return null;
        }
        
        // The player-aware overload adds the rarity booster on top of the weighted roll.
        return selectRandomFish(availableFish, player);
    }
    
    /**
     * Copies the configured ids into a new list on every call; a null id set gives an empty list.
     * In debug mode it also looks up each fish's rarity but discards the result.
     */
    private List<String> getAllAvailableFish() {
        List<String> allFish = new ArrayList<>();
        
        Set<String> fishIds = configManager.getAllFishIds();
        if (fishIds != null) {
            allFish.addAll(fishIds);
        }
        
        if (configManager.isDebugEnabled()) {
            for (String fishId : allFish) {
                configManager.getFishRarity(fishId);
            }
        }
        
        return allFish;
    }
    
    /**
     * A weighted draw. Weights are summed, a value in [0, total) is drawn, and the first fish
     * whose running sum reaches it wins. Example: A=70, B=25, C=5 with a draw of 80 passes 70 and
     * stops at 95, so B wins. A total of zero or less falls back to a uniform pick.
     */
    private String selectRandomFish(List<String> fishIds) {
        if (fishIds.isEmpty()) {
            return null;
        }
        
        double totalWeight = 0;
        for (String fishId : fishIds) {
            double chance = getFishCatchChance(fishId);
            totalWeight += chance;
        }
        
        if (totalWeight <= 0) {
            return fishIds.get(random.nextInt(fishIds.size()));
        }
        
        double randomValue = random.nextDouble() * totalWeight;
        
        double currentWeight = 0;
        for (String fishId : fishIds) {
            // Weights are read a second time here. This pass only matches the first one because
            // getFishCatchChance reads config values that do not change between the passes.
            double chance = getFishCatchChance(fishId);
            currentWeight += chance;
            
            if (randomValue <= currentWeight) {
                return fishId;
            }
        }
        
        // Reached only if rounding or a negative weight leaves the draw above every running sum;
        // the last fish is then returned.
        return fishIds.get(fishIds.size() - 1);
    }
    
    /**
     * After the base roll, each rarity above the result gets its own booster roll, from the next
     * tier upward. The first success that finds a candidate fish of that rarity wins and the
     * player is told. A success with no such fish moves on to the next tier. If there is no
     * booster manager, no rarity, or the rarity is already the top tier, the base pick stands.
     */
    private String selectRandomFish(List<String> fishIds, Player player) {
        if (fishIds.isEmpty()) {
            return null;
        }
        
        String selectedFish = selectRandomFish(fishIds);
        
        if (plugin.getBoosterManager() != null) {
            String currentRarity = configManager.getFishRarity(selectedFish);
            if (currentRarity != null) {
                List<String> rarityHierarchy = getDynamicRarityHierarchy();
                // The hierarchy entries are upper-cased, so the current rarity is upper-cased
                // before the lookup. A rarity missing from it gives -1 and skips boosting.
                int currentIndex = rarityHierarchy.indexOf(currentRarity.toUpperCase());
                
                if (currentIndex >= 0 && currentIndex < rarityHierarchy.size() - 1) {
                    for (int i = currentIndex + 1; i < rarityHierarchy.size(); i++) {
                        String targetRarity = rarityHierarchy.get(i);
                        double rarityBoostChance = plugin.getBoosterManager().getRarityBoostChance(player, targetRarity);
                        
                        if (rarityBoostChance > 0 && random.nextDouble() * 100 < rarityBoostChance) {
                            String upgradedFish = tryUpgradeToSpecificRarity(fishIds, targetRarity);
                            if (upgradedFish != null) {
                                plugin.sendMessage(player, MrLibColors.colorize("&a&lRarity Booster! &7Your " + currentRarity + " fish was upgraded to " + targetRarity + "!"));
                                return upgradedFish;
                            }
                        }
                    }
                }
            }
        }
        
        return selectedFish;
    }
    
    /**
     * Ranks rarities by sell price, cheapest first, so "higher" means more valuable. Ties keep the
     * set's iteration order because List.sort is stable. With no rarities configured, a fixed
     * seven-tier list is used.
     */
    private List<String> getDynamicRarityHierarchy() {
        Set<String> allRarities = configManager.getAllRarities();
        if (allRarities == null || allRarities.isEmpty()) {
            return Arrays.asList("COMMON", "UNCOMMON", "RARE", "EPIC", "LEGENDARY", "MYTHIC", "ULTIMATE");
        }
        
        List<Map.Entry<String, Double>> rarityPrices = new ArrayList<>();
        
        for (String rarity : allRarities) {
            double sellPrice = configManager.getRaritySellPrice(rarity);
            rarityPrices.add(new AbstractMap.SimpleEntry<>(rarity, sellPrice));
        }
        
        rarityPrices.sort(Map.Entry.comparingByValue());
        
        List<String> sortedRarities = new ArrayList<>();
        for (Map.Entry<String, Double> entry : rarityPrices) {
            sortedRarities.add(entry.getKey().toUpperCase());
        }
        
        return sortedRarities;
    }
    
    /**
     * Walks upward from the given rarity and picks uniformly among the list's fish of the first
     * tier that has any. Returns null if the rarity is unknown, already the top tier, or no higher
     * tier has candidates.
     */
    private String tryUpgradeToRarity(List<String> availableFish, String currentRarity) {
        List<String> rarityHierarchy = getDynamicRarityHierarchy();
        
        int currentIndex = rarityHierarchy.indexOf(currentRarity.toUpperCase());
        if (currentIndex == -1 || currentIndex >= rarityHierarchy.size() - 1) {
            return null; 
        }
        
        for (int i = currentIndex + 1; i < rarityHierarchy.size(); i++) {
            String targetRarity = rarityHierarchy.get(i);
            
            List<String> higherRarityFish = new ArrayList<>();
            for (String fishId : availableFish) {
                String fishRarity = configManager.getFishRarity(fishId);
                if (targetRarity.equalsIgnoreCase(fishRarity)) {
                    higherRarityFish.add(fishId);
                }
            }
            
            if (!higherRarityFish.isEmpty()) {
                return higherRarityFish.get(random.nextInt(higherRarityFish.size()));
            }
        }
        
        return null; 
    }
    
    /**
     * A uniform pick among the candidates whose rarity equals the target, ignoring case. Returns
     * null when none match.
     */
    private String tryUpgradeToSpecificRarity(List<String> availableFish, String targetRarity) {
        List<String> targetRarityFish = new ArrayList<>();
        for (String fishId : availableFish) {
            String fishRarity = configManager.getFishRarity(fishId);
            if (targetRarity.equalsIgnoreCase(fishRarity)) {
                targetRarityFish.add(fishId);
            }
        }
        
        if (!targetRarityFish.isEmpty()) {
            return targetRarityFish.get(random.nextInt(targetRarityFish.size()));
        }
        
        return null;
    }
    
    /**
     * The weight used by the weighted draw. A fish with an override flag uses its own catch
     * chance; otherwise its rarity's chance is used. A fish with no rarity falls back to 1.0.
     */
    private double getFishCatchChance(String fishId) {
        boolean hasOverrideRarity = configManager.getFishOverrideRarity(fishId);
        if (hasOverrideRarity) {
            return configManager.getFishCatchChance(fishId);
        } else {
            String rarityId = configManager.getFishRarity(fishId);
            if (rarityId != null) {
                return configManager.getRarityChanceToCatch(rarityId);
            }
        }
        return 1.0;
    }
    
    /**
     * The 50% gate for custom fish when vanilla catches are not replaced.
     */
    private boolean shouldCatchCustomFish() {
        return random.nextBoolean();
    }
    
    /**
     * A null or empty biome list means the fish can be caught anywhere. Entries are compared to
     * the biome enum name ignoring case, so "plains" matches PLAINS, and "ALL" matches any biome.
     */
    private boolean canCatchFishInBiome(String fishId, Biome currentBiome) {
        List<String> allowedBiomes = configManager.getFishBiomes(fishId);
        
        if (allowedBiomes == null || allowedBiomes.isEmpty()) {
            return true;
        }
        
        for (String biome : allowedBiomes) {
            if (biome.equalsIgnoreCase("ALL") || biome.equalsIgnoreCase(currentBiome.name())) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Placeholders fall back to the raw fish id and raw rarity key when no display names are
     * configured.
     */
    private void sendFishCaughtMessage(Player player, String fishId) {
        MessageManager messageManager = plugin.getMessageManager();
        if (messageManager == null) {
            return;
        }
        
        String fishName = configManager.getFishDisplayName(fishId);
        String rarity = configManager.getFishRarity(fishId);
        String rarityName = configManager.getRarityName(rarity);
        
        messageManager.sendMessage(player, "fishing.fish-caught",
            "[fish]", fishName != null ? fishName : fishId,
            "[rarity]", rarityName != null ? rarityName : rarity,
            "[PlayerName]", player.getName());
    }
    
    /**
     * Reports the biome at the player's feet, the same one handleCustomFishing filtered on.
     */
    private void sendBiomeRestrictionMessage(Player player) {
        MessageManager messageManager = plugin.getMessageManager();
        if (messageManager == null) {
            return;
        }
        
        Location location = player.getLocation();
        Biome currentBiome = location.getBlock().getBiome();
        
        messageManager.sendMessage(player, "fishing.biome-restriction",
            "[biome]", currentBiome.name(),
            "[PlayerName]", player.getName());
    }
    
    /**
     * Reward pipeline in order: event scale and XP boosts, enchants, upgrades times boosters,
     * tornado doubling, then the party multiplier. Each step truncates to int.
     */
    private void handleFishCatch(Player player, String fishId, Location hookLocation, boolean hasProfessionalFisher, int professionalFisherLevel, boolean hasSharpBait, int sharpBaitLevel) {
        PlayerDataManager playerDataManager = plugin.getPlayerDataManager();
        if (playerDataManager == null) {
            return;
        }
        
        // The base is rolled once (rarity values can be ranges), so what is shown is what is credited.
        int baseXpGained = playerDataManager.calculateXPGain(fishId);
        int baseFishScalesGained = playerDataManager.calculateFishScaleGain(fishId);
        
        // Greater than 1.0 only while a FISHSCALEBOOST event is active. The same value later
        // triggers the bonus chat line.
        double fishScaleBoostMultiplier = getFishScaleBoostMultiplier();
        // The event boost is folded into the boosted scales, so it is credited with them.
        int boostedFishScalesGained = (int) (baseFishScalesGained * fishScaleBoostMultiplier);
        
        double enchantXpMultiplier = 1.0;
        double enchantFishScalesMultiplier = 1.0;
        
        // ProfessionalFisher is additive per level: 1 + level × bonus. Level 2 with the default
        // 0.25 gives 1.5.
        if (hasProfessionalFisher && professionalFisherLevel > 0) {
            double bonusPerLevel = plugin.getConfig().getDouble("MrUltimateFishing.CustomEnchants.ProfessionalFisher.Enchant.Bonus", 0.25);
            enchantXpMultiplier += (professionalFisherLevel * bonusPerLevel);
        }
        
        // SharpBait works the same way with default 0.15, so level 2 gives 1.3 on fish scales.
        if (hasSharpBait && sharpBaitLevel > 0) {
            double bonusPerLevel = plugin.getConfig().getDouble("MrUltimateFishing.CustomEnchants.SharpBait.Enchant.Bonus", 0.15);
            enchantFishScalesMultiplier += (sharpBaitLevel * bonusPerLevel);
        }
        
        // The XP event boost is applied here, together with the enchant. Example: base 10 × event
        // 1.0 × 1.5 gives 15; upgrade 1.2 × booster 1.0 then gives 18, and a tornado doubles that
        // to 36.
        int enchantXpGained = (int) (baseXpGained * getXpLevelBoostMultiplier() * enchantXpMultiplier);
        int enchantFishScalesGained = (int) (boostedFishScalesGained * enchantFishScalesMultiplier);
        
        if (plugin.getConfig().getBoolean("MrUltimateFishing.debug.effects", false)) {
            if (hasSharpBait && sharpBaitLevel > 0) {
            }
        }
        
        // Per-player multipliers from the upgrade menu and from active boosters; they are
        // multiplied together before truncating.
        double upgradeXpMultiplier = plugin.getMenuManager().getUpgradeMenuManager().getXPUpgradeMultiplier(player);
        double upgradeFishScalesMultiplier = plugin.getMenuManager().getUpgradeMenuManager().getFSUpgradeMultiplier(player);
        
        double boosterXpMultiplier = plugin.getBoosterManager().getBoosterMultiplier(player, BoosterManager.BoosterType.XP);
        double boosterFishScalesMultiplier = plugin.getBoosterManager().getBoosterMultiplier(player, BoosterManager.BoosterType.FISHSCALES);
        
        int upgradeXpGained = (int) (enchantXpGained * upgradeXpMultiplier * boosterXpMultiplier);
        int upgradeFishScalesGained = (int) (enchantFishScalesGained * upgradeFishScalesMultiplier * boosterFishScalesMultiplier);
        
        // The effects are checked again at the hook, so this catch's tornado doubles its XP and
        // scales. The tsunami result only feeds the debug branch.
        boolean isFishingInTornado = tornadoEffect.isPlayerInTornado(player, hookLocation != null ? hookLocation : player.getLocation());
        boolean isFishingInTsunami = tsunamiEffect.isPlayerInTsunami(player, hookLocation != null ? hookLocation : player.getLocation());
        
        if (plugin.getConfig().getBoolean("MrUltimateFishing.debug.effects", false)) {
            if (isFishingInTsunami) {
            }
        }
        
        // Doubled after truncation, so any tornado reward at this step is even.
        if (isFishingInTornado) {
            upgradeXpGained *= 2;
            upgradeFishScalesGained *= 2;
        }
        
        boolean isPartyFishing = false;
        int finalXpGained = upgradeXpGained;
        int finalFishScalesGained = upgradeFishScalesGained;
        
        // The catching player counts as one, so a bonus needs at least one other fisher nearby.
        // The head count is capped by max-player-bonus, and the multiplier is 1 + m × (n − 1).
        // With four fishers and the defaults, XP is ×2.5 and scales ×1.6.
        if (isPartyFishingEnabled()) {
            int nearbyFishingPlayers = getNearbyFishingPlayers(player);
            
            if (nearbyFishingPlayers >= 2) {
                isPartyFishing = true;
                int maxPlayerBonus = getMaxPlayerBonus();
                // If max-player-bonus is set to 1, effectivePlayers is 1 and the multiplier stays
                // 1.0, yet the party action bar is still chosen.
                int effectivePlayers = Math.min(nearbyFishingPlayers, maxPlayerBonus);
                
                double partyXpMultiplier = getPartyXPMultiplier();
                double partyFishScalesMultiplier = getPartyFishScalesMultiplier();
                
                finalXpGained = (int) (upgradeXpGained * (1.0 + (partyXpMultiplier * (effectivePlayers - 1))));
                finalFishScalesGained = (int) (upgradeFishScalesGained * (1.0 + (partyFishScalesMultiplier * (effectivePlayers - 1))));
            }
        }
        
        // The catch and its final XP and scales are recorded before quests, deliveries and the
        // action bar. The action bar reads the player's XP and level after this call.
        plugin.getPlayerDataManager().handleFishCatch(player, fishId, finalXpGained, finalFishScalesGained);
        
        // Community quests receive both a rarity-level event and a specific-fish event for the
        // same catch.
        String rarity = configManager.getFishRarity(fishId);
        plugin.getCommunityQuestIntegration().processFishCatch(player, fishId, rarity);
        plugin.getCommunityQuestIntegration().processSpecificFishCatch(player, fishId);
        
        handleDeliveryFishCatch(player, fishId);
        
        sendActionBarMessage(player, finalXpGained, finalFishScalesGained, isPartyFishing, hasProfessionalFisher, professionalFisherLevel, hasSharpBait, sharpBaitLevel);
        
        // Shown only during a FISHSCALEBOOST event, formatted to one decimal; 1.5 prints as
        // "1.5x".
        if (fishScaleBoostMultiplier > 1.0) {
            String bonusMessage = plugin.getPrefix() + "&aYou received a &6" + String.format("%.1f", fishScaleBoostMultiplier) + "x&a fish scales bonus from the active event!";
            plugin.sendMessage(player, bonusMessage);
        }
        
        // Effects are spawned last. A tornado created by this catch therefore cannot double this
        // catch's rewards or extra fish, only later ones.
        handleSpecialEffects(player, fishId, hookLocation);
    }
    
    /**
     * Every catch advances waiting-slot progress, whether or not a delivery is active. Only fish
     * valid for the active delivery's type raise its caught count.
     */
    private void handleDeliveryFishCatch(Player player, String fishId) {
        PlayerDataManager.PlayerData playerData = plugin.getPlayerDataManager().getPlayerData(player);
        
        incrementWaitingDeliveryProgress(player, fishId);
        
        if (!playerData.hasActiveDelivery()) {
            return;
        }
        
        String deliveryType = playerData.getActiveDeliveryType();
        if (!isFishValidForDelivery(fishId, deliveryType)) {
            return;
        }
        
        playerData.incrementCaughtFishes();
        
        // The player is told once the count reaches the requirement; the delivery stays active
        // until it is submitted in the menu. Later valid catches keep incrementing the count.
        if (playerData.getCaughtFishes() == playerData.getRequiredFishes()) {
            String message = plugin.getMessageManager().getMessage("delivery.completed");
            if (message != null && !message.isEmpty()) {
                plugin.sendMessage(player, MrLibColors.colorize(message.replace("[PlayerName]", player.getName())));
            }
        }
        
        plugin.getPlayerDataManager().savePlayerData(player);
    }
    
    /**
     * Only the first slot without an available delivery advances. The threshold is the config
     * value (default 80) minus the player's bonus, floored at 1, so a bonus of 5 gives 75. On
     * reaching it, the slot gets a delivery and its progress resets to 0. Data is saved and the
     * menu refreshed on every catch.
     */
    private void incrementWaitingDeliveryProgress(Player player, String fishId) {
        PlayerDataManager.PlayerData playerData = plugin.getPlayerDataManager().getPlayerData(player);
        
        int playerDeliverySlots = plugin.getPlayerDataManager().getCurrentDeliverySlots(playerData);
        
        int firstWaitingSlotIndex = -1;
        for (int i = 0; i < playerDeliverySlots; i++) {
            if (!playerData.hasAvailableDelivery(i)) {
                firstWaitingSlotIndex = i;
                break;
            }
        }
        
        if (firstWaitingSlotIndex >= 0) {
            FileConfiguration deliveryConfig = plugin.getConfigManager().getDeliveryConfig();
            if (deliveryConfig != null) {
                int requiredFishesToGetDelivery = deliveryConfig.getInt("MrUltimateFishing.Delivery.Required-Fishes-To-Get-Delivery", 80);
                
                int lessFishesBonus = playerData.getLessFishesToGetBonus();
                requiredFishesToGetDelivery = Math.max(1, requiredFishesToGetDelivery - lessFishesBonus);
                
                playerData.incrementWaitingDeliveryProgress(firstWaitingSlotIndex);
                
                int currentProgress = playerData.getWaitingDeliveryProgress(firstWaitingSlotIndex);
                
                if (currentProgress >= requiredFishesToGetDelivery) {
                    createAvailableDeliveryForSlot(player, firstWaitingSlotIndex);
                    playerData.setWaitingDeliveryProgress(firstWaitingSlotIndex, 0);
                }
            }
        }
        
        plugin.getPlayerDataManager().savePlayerData(player);
        plugin.getMenuManager().getDeliveryMenuManager().refreshDeliveryMenuForPlayer(player);
    }
    
    /**
     * Builds a delivery for one slot: a weighted type, the required count, a fish-scale reward,
     * per-fish requirements, command rewards and a shipment time. If the type's settings section
     * is missing, nothing is created. The caller resets the slot's progress either way.
     */
    private void createAvailableDeliveryForSlot(Player player, int slotIndex) {
        PlayerDataManager.PlayerData playerData = plugin.getPlayerDataManager().getPlayerData(player);
        FileConfiguration deliveryConfig = plugin.getConfigManager().getDeliveryConfig();
        if (deliveryConfig == null) {
            return;
        }
        
        String deliveryType = selectRandomDeliveryType(player);
        
        ConfigurationSection deliverySettings = deliveryConfig.getConfigurationSection("MrUltimateFishing.Delivery.Delivery-Settings." + deliveryType);
        if (deliverySettings == null) {
            return;
        }
        
        int minFishes = deliverySettings.getInt("Required-Fishes.Required-Fishes.Minimum", 10);
        int maxFishes = deliverySettings.getInt("Required-Fishes.Required-Fishes.Maximum", 25);
        // The bound is inclusive of both ends, so 10..25 gives 16 possible values. The maximum
        // must not be below the minimum, because nextInt rejects a bound that is not positive.
        int requiredFishes = minFishes + new Random().nextInt(maxFishes - minFishes + 1);
        
        int lessFishesCompleteBonus = playerData.getLessFishesToCompleteBonus();
        // The player's completion bonus lowers the requirement, never below 1; 12 with a bonus of
        // 15 becomes 1.
        requiredFishes = Math.max(1, requiredFishes - lessFishesCompleteBonus);
        
        int minFishScales = deliverySettings.getInt("Rewards.FishScales.Minimum", 1000);
        int maxFishScales = deliverySettings.getInt("Rewards.FishScales.Maximum", 5000);
        int fishScalesReward = minFishScales + new Random().nextInt(maxFishScales - minFishScales + 1);
        
        Map<String, Integer> fishRequirements = new HashMap<>();
        ConfigurationSection raritySection = deliverySettings.getConfigurationSection("Required-Fishes.CanPickFishesFromRarity");
        if (raritySection != null) {
            Map<String, List<String>> rarityFishMap = new HashMap<>();
            Map<String, Integer> rarityPercentages = new HashMap<>();
            
            // A rarity is used only if it is enabled, has a positive percentage and has at least
            // one fish. Requirements are keyed by display name, with "Unknown Fish" for blanks, so
            // fish sharing a name merge into one entry.
            for (String rarity : raritySection.getKeys(false)) {
                ConfigurationSection raritySettings = raritySection.getConfigurationSection(rarity);
                if (raritySettings != null && raritySettings.getBoolean("Enabled", false)) {
                    int percentage = raritySettings.getInt("Percentage", 0);
                    if (percentage > 0) {
                        List<String> fishIds = plugin.getConfigManager().getFishIdsByRarity(rarity);
                        if (!fishIds.isEmpty()) {
                            List<String> fishNames = new ArrayList<>();
                            for (String fishId : fishIds) {
                                String fishName = plugin.getConfigManager().getFishDisplayName(fishId);
                                if (fishName == null || fishName.isEmpty()) {
                                    fishName = "Unknown Fish";
                                }
                                fishNames.add(fishName);
                            }
                            rarityFishMap.put(rarity, fishNames);
                            rarityPercentages.put(rarity, percentage);
                        }
                    }
                }
            }
            
            // Every rarity except the last gets max(1, required × pct / 100), capped by what is
            // left, and the last takes the rest. Example: with 20 required, COMMON 60 first and
            // RARE 40, COMMON gets 12 and RARE 8. Order follows the HashMap keys, and percentages
            // need not sum to 100.
            int remainingFishes = requiredFishes;
            List<String> sortedRarities = new ArrayList<>(rarityPercentages.keySet());
            
            for (int i = 0; i < sortedRarities.size(); i++) {
                String rarity = sortedRarities.get(i);
                int percentage = rarityPercentages.get(rarity);
                List<String> fishNames = rarityFishMap.get(rarity);
                
                if (fishNames != null && !fishNames.isEmpty()) {
                    int fishCount;
                    if (i == sortedRarities.size() - 1) {
                        fishCount = remainingFishes;
                    } else {
                        fishCount = Math.max(1, (requiredFishes * percentage) / 100);
                        fishCount = Math.min(fishCount, remainingFishes);
                    }
                    
                    Random fishRandom = new Random();
                    for (int j = 0; j < fishCount; j++) {
                        String selectedFish = fishNames.get(fishRandom.nextInt(fishNames.size()));
                        // Fish are drawn with replacement and their counts summed. A rarity with 8
                        // slots may therefore list fewer than 8 distinct fish.
                        fishRequirements.put(selectedFish, fishRequirements.getOrDefault(selectedFish, 0) + 1);
                    }
                    
                    remainingFishes -= fishCount;
                    if (remainingFishes <= 0) break;
                }
            }
            
            // Any count still unassigned goes to the first rarity in the list, so the requirements
            // add up to requiredFishes.
            if (remainingFishes > 0 && !sortedRarities.isEmpty()) {
                String firstRarity = sortedRarities.get(0);
                List<String> fishNames = rarityFishMap.get(firstRarity);
                if (fishNames != null && !fishNames.isEmpty()) {
                    Random fishRandom = new Random();
                    for (int j = 0; j < remainingFishes; j++) {
                        String selectedFish = fishNames.get(fishRandom.nextInt(fishNames.size()));
                        fishRequirements.put(selectedFish, fishRequirements.getOrDefault(selectedFish, 0) + 1);
                    }
                }
            }
        }
        
        // Takes between the minimum and maximum number of rewards, inclusive, from shuffled keys,
        // skipping entries with empty Text. If too few entries have text, fewer rewards are added.
        List<String> commandRewards = new ArrayList<>();
        ConfigurationSection rewardsSection = deliverySettings.getConfigurationSection("Rewards.Command-Rewards.Rewards");
        if (rewardsSection != null) {
            int minRewards = deliverySettings.getInt("Rewards.Command-Rewards.Minimum", 1);
            int maxRewards = deliverySettings.getInt("Rewards.Command-Rewards.Maximum", 1);
            int rewardCount = minRewards + new Random().nextInt(maxRewards - minRewards + 1);
            
            int addedRewards = 0;
            List<String> rewardKeys = new ArrayList<>(rewardsSection.getKeys(false));
            Collections.shuffle(rewardKeys);
            
            for (String rewardKey : rewardKeys) {
                if (addedRewards >= rewardCount) break;
                
                ConfigurationSection rewardSection = rewardsSection.getConfigurationSection(rewardKey);
                if (rewardSection != null) {
                    String rewardText = rewardSection.getString("Text", "");
                    if (!rewardText.isEmpty()) {
                        commandRewards.add(rewardText);
                        addedRewards++;
                    }
                }
            }
        }
        
        // Defaults to 30 minutes. Otherwise a random list entry is chosen and must parse as a
        // whole number, since Integer.parseInt throws on anything else.
        int shipmentTimeMinutes = 30; 
        List<String> shipmentTimes = deliverySettings.getStringList("Shipment-Times");
        if (!shipmentTimes.isEmpty()) {
            shipmentTimeMinutes = Integer.parseInt(shipmentTimes.get(new Random().nextInt(shipmentTimes.size())));
        }
        
        PlayerDataManager.AvailableDelivery availableDelivery = new PlayerDataManager.AvailableDelivery(
            deliveryType, requiredFishes, fishRequirements, fishScalesReward, commandRewards, shipmentTimeMinutes);
        
        // Putting a delivery into the slot ends its waiting state.
        // incrementWaitingDeliveryProgress then moves on to the next free slot.
        playerData.setAvailableDelivery(slotIndex, availableDelivery);
        
        String message = plugin.getMessageManager().getMessage("delivery.available");
        if (message != null && !message.isEmpty()) {
            plugin.sendMessage(player, MrLibColors.colorize(message));
        }
    }
    
    /**
     * A weighted pick among delivery types with a positive Chance-To-This-Delivery. Example:
     * COMMON 70 and RARE 30 give RARE a 30% chance, whatever the map order. It returns "COMMON"
     * when the config or section is missing or no chance is positive.
     */
    private String selectRandomDeliveryType(Player player) {
        FileConfiguration deliveryConfig = plugin.getConfigManager().getDeliveryConfig();
        if (deliveryConfig == null) {
            return "COMMON";
        }
        
        ConfigurationSection deliverySettings = deliveryConfig.getConfigurationSection("MrUltimateFishing.Delivery.Delivery-Settings");
        if (deliverySettings == null) {
            return "COMMON";
        }
        
        double totalChance = 0.0;
        Map<String, Double> deliveryChances = new HashMap<>();
        
        for (String deliveryType : deliverySettings.getKeys(false)) {
            ConfigurationSection typeSection = deliverySettings.getConfigurationSection(deliveryType);
            if (typeSection != null) {
                double chance = typeSection.getDouble("Chance-To-This-Delivery", 0.0);
                if (chance > 0) {
                    deliveryChances.put(deliveryType, chance);
                    totalChance += chance;
                }
            }
        }
        
        if (totalChance <= 0) {
            return "COMMON"; 
        }
        
        double randomValue = new Random().nextDouble() * totalChance;
        double currentChance = 0.0;
        
        for (Map.Entry<String, Double> entry : deliveryChances.entrySet()) {
            currentChance += entry.getValue();
            if (randomValue <= currentChance) {
                return entry.getKey();
            }
        }
        
        // Reached only if rounding leaves the draw above the final running sum; any type from the
        // map is returned.
        return deliveryChances.keySet().iterator().next();
    }
    
    /**
     * A fish counts if its rarity, upper-cased, has an enabled section under the delivery type.
     * The percentage is not checked, and config keys must be upper case to match.
     */
    private boolean isFishValidForDelivery(String fishId, String deliveryType) {
        FileConfiguration deliveryConfig = plugin.getConfigManager().getDeliveryConfig();
        if (deliveryConfig == null) return false;
        
        String fishRarity = plugin.getConfigManager().getFishRarity(fishId);
        if (fishRarity == null) return false;
        
        ConfigurationSection deliverySettings = deliveryConfig.getConfigurationSection("MrUltimateFishing.Delivery.Delivery-Settings." + deliveryType);
        if (deliverySettings == null) return false;
        
        ConfigurationSection raritySettings = deliverySettings.getConfigurationSection("Required-Fishes.CanPickFishesFromRarity." + fishRarity.toUpperCase());
        if (raritySettings == null) return false;
        
        boolean enabled = raritySettings.getBoolean("Enabled", false);
        return enabled;
    }
    
    /**
     * Chances are percentages per level: 0.3 × level 5 gives 1.5%, drawn as random < 0.015. The
     * tornado is tried before the tsunami. Each is skipped while either effect is active within 5
     * blocks, so the two are never stacked.
     */
    private void handleSpecialEffects(Player player, String fishId, Location hookLocation) {
        UpgradeMenuManager upgradeManager = plugin.getMenuManager().getUpgradeMenuManager();
        
        int tornadoLevel = upgradeManager.getPlayerUpgradeLevel(player, "Tornado");
        int tsunamiLevel = upgradeManager.getPlayerUpgradeLevel(player, "Tsunami");
        
        Location effectLocation = hookLocation != null ? hookLocation : player.getLocation();
        
        if (tornadoLevel > 0 && plugin.getConfig().getBoolean("MrUltimateFishing.Upgrades.Tornado.enabled", false)) {
            double tornadoChance = plugin.getConfig().getDouble("MrUltimateFishing.Upgrades.Tornado.TUpgradePercent", 0.3) * tornadoLevel;
            
            if (random.nextDouble() < tornadoChance / 100.0) {
                if (!tornadoEffect.hasActiveTornadoNear(effectLocation, 5.0) && !tsunamiEffect.hasActiveTsunamiNear(effectLocation, 5.0)) {
                    int tornadoDuration = plugin.getConfig().getInt("MrUltimateFishing.Upgrades.Tornado.TornadoTime", 10);
                    
                    if (tornadoEffect.spawnTornado(player, effectLocation, tornadoDuration)) {
                        
                        if (plugin.getConfig().getBoolean("MrUltimateFishing.debug.effects", false)) {
                        }
                        
                        String message = plugin.getMessageManager().getMessage("upgrades.tornado-spawned", "[PlayerName]", player.getName());
                        if (message != null && !message.isEmpty()) plugin.sendMessage(player, message);
                    }
                }
            }
        }
        
        if (tsunamiLevel > 0 && plugin.getConfig().getBoolean("MrUltimateFishing.Upgrades.Tsunami.enabled", false)) {
            double tsunamiChance = plugin.getConfig().getDouble("MrUltimateFishing.Upgrades.Tsunami.TUpgradePercent", 0.3) * tsunamiLevel;
            
            if (random.nextDouble() < tsunamiChance / 100.0) {
                if (!tsunamiEffect.hasActiveTsunamiNear(effectLocation, 5.0) && !tornadoEffect.hasActiveTornadoNear(effectLocation, 5.0)) {
                    int tsunamiDuration = plugin.getConfig().getInt("MrUltimateFishing.Upgrades.Tsunami.TsunamiTime", 10);
                    
                    if (tsunamiEffect.spawnTsunami(player, effectLocation, tsunamiDuration)) {
                        
                        if (plugin.getConfig().getBoolean("MrUltimateFishing.debug.effects", false)) {
                        }
                        
                        String message = plugin.getMessageManager().getMessage("upgrades.tsunami-spawned", "[PlayerName]", player.getName());
                        if (message != null && !message.isEmpty()) plugin.sendMessage(player, message);
                    }
                }
            }
        }
    }
    
    /**
     * Reads the player's data after the catch was recorded, so the current XP already includes
     * this catch.
     */
    private void sendActionBarMessage(Player player, int xpGained, int fishScalesGained, boolean isPartyFishing, boolean hasProfessionalFisher, int professionalFisherLevel, boolean hasSharpBait, int sharpBaitLevel) {
        PlayerDataManager.PlayerData data = plugin.getPlayerDataManager().getPlayerData(player);
        
        int currentXP = data.getFishingXP();
        int currentLevel = data.getFishingLevel();
        int nextLevel = currentLevel + 1;
        int needXP = plugin.getPlayerDataManager().getXPRequiredForNextLevel(player);
        
        String professionalFisherXP = "0";
        String sharpBaitFS = "0";
        
        if (hasProfessionalFisher && professionalFisherLevel > 0) {
            double bonusPerLevel = plugin.getConfig().getDouble("MrUltimateFishing.CustomEnchants.ProfessionalFisher.Enchant.Bonus", 0.25);
            double enchantMultiplier = professionalFisherLevel * bonusPerLevel;
            // The enchant share is worked back from the final amount. With a final 72 and a bonus
            // of 0.5, the base is 48 and "+24" is shown. Because the final amount holds every
            // multiplier, the share includes their effect too.
            double baseXP = xpGained / (1.0 + enchantMultiplier);
            int extraXP = xpGained - (int)baseXP;
            professionalFisherXP = "+" + extraXP;
        }
        
        if (hasSharpBait && sharpBaitLevel > 0) {
            double bonusPerLevel = plugin.getConfig().getDouble("MrUltimateFishing.CustomEnchants.SharpBait.Enchant.Bonus", 0.15);
            double enchantMultiplier = sharpBaitLevel * bonusPerLevel;
            double baseFishScales = fishScalesGained / (1.0 + enchantMultiplier);
            int extraFishScales = fishScalesGained - (int)baseFishScales;
            sharpBaitFS = "+" + extraFishScales;
        }
        
        String messageKey = isPartyFishing ? "upgrades.actionbar-party-fishing" : "upgrades.actionbar-fishing";
        String message = plugin.getMessageManager().getMessage(messageKey,
            "[xp]", String.valueOf(xpGained),
            "[scales]", String.valueOf(fishScalesGained),
            "[CurrentXp]", String.valueOf(currentXP),
            "[NeedXP]", String.valueOf(needXP),
            "[NextLevel]", String.valueOf(nextLevel),
            "[ProfessionalFisherXP]", professionalFisherXP,
            "[SharpBaitFS]", sharpBaitFS);
        
        // A null message sends nothing. Color codes are translated before the text is wrapped for
        // the action bar.
        if (message != null) {
            message = MrLibColors.colorize(message);
            player.spigot().sendMessage(ChatMessageType.ACTION_BAR, 
                new TextComponent(message));
        }
    }
    
    /**
     * Party settings are read from config on every call, so edits apply after a reload. The
     * defaults are radius 30, XP 0.5, scales 0.2 and max bonus 10.
     */
    private boolean isPartyFishingEnabled() {
        return plugin.getConfig().getBoolean("MrUltimateFishing.fishing.Party-Fishing.enabled", false);
    }
    
    private int getPartyRadius() {
        return plugin.getConfig().getInt("MrUltimateFishing.fishing.Party-Fishing.radius", 30);
    }
    
    private double getPartyXPMultiplier() {
        return plugin.getConfig().getDouble("MrUltimateFishing.fishing.Party-Fishing.xp-multiplier", 0.5);
    }
    
    private double getPartyFishScalesMultiplier() {
        return plugin.getConfig().getDouble("MrUltimateFishing.fishing.Party-Fishing.fish-scales-multiplier", 0.2);
    }
    
    private int getMaxPlayerBonus() {
        return plugin.getConfig().getInt("MrUltimateFishing.fishing.Party-Fishing.max-player-bonus", 10);
    }
    
    /**
     * Starts at 1 for the catching player. Other players in the same world count if they are
     * within the radius, measured as straight 3D distance, and isPlayerFishing accepts them.
     */
    private int getNearbyFishingPlayers(Player player) {
        int count = 1; 
        int radius = getPartyRadius();
        
        for (Player nearbyPlayer : player.getWorld().getPlayers()) {
            if (nearbyPlayer.equals(player)) continue;
            
            if (player.getLocation().distance(nearbyPlayer.getLocation()) <= radius) {
                if (isPlayerFishing(nearbyPlayer)) {
                    count++;
                }
            }
        }
        
        return count;
    }
    
    /**
     * A player with an active cast counts while a rod is in either hand. Without a rod they are
     * dropped from the active set but stamped with the current time, so the 3-second window below
     * still returns true this time. Stamps older than 3000 ms are removed lazily here.
     */
    private boolean isPlayerFishing(Player player) {
        UUID playerId = player.getUniqueId();
        long currentTime = System.currentTimeMillis();
        
        if (activeFishers.containsKey(playerId)) {
            if (player.getInventory().getItemInMainHand().getType().name().contains("FISHING_ROD") ||
                player.getInventory().getItemInOffHand().getType().name().contains("FISHING_ROD")) {
                return true;
            } else {
                activeFishers.remove(playerId);
                lastFishingActivity.put(playerId, currentTime);
            }
        }
        
        if (lastFishingActivity.containsKey(playerId)) {
            long lastActivity = lastFishingActivity.get(playerId);
            if (currentTime - lastActivity <= 3000) {
                return true;
            } else {
                lastFishingActivity.remove(playerId);
            }
        }
        
        return false;
    }
    
    /**
     * The base chance is a fraction (0.15 means 15%), while the CrabBait bonus is a percentage per
     * level divided by 100. Level 3 with the default 1.0 adds 0.03, giving 0.18.
     */
    private void handleCrabCatch(Player player, Location hookLocation, boolean hasCrabBait, int crabBaitLevel) {
        double baseCrabChance = plugin.getConfig().getDouble("MrUltimateFishing.CustomDrops.Crab.catch-chance", 0.15);
        double finalCrabChance = baseCrabChance;
        if (hasCrabBait && crabBaitLevel > 0) {
            double perLevelPercent = plugin.getConfig().getDouble("MrUltimateFishing.CustomEnchants.CrabBait.Enchant.Bonus", 1.0);
            double crabBaitBonus = crabBaitLevel * (perLevelPercent / 100.0);
            finalCrabChance += crabBaitBonus;
        }
        
        if (random.nextDouble() < finalCrabChance) {
            String crabName = plugin.getConfig().getString("MrUltimateFishing.CustomDrops.Crab.mob-name", "&cCrab");
            crabName = MrLibColors.colorize(crabName);
            
            Location spawnLocation = hookLocation != null ? hookLocation : player.getLocation();
            // A hook sitting in a water block moves the spawn one block up; add changes the
            // Location object in place.
            if (spawnLocation.getBlock().getType() == Material.WATER) {
                spawnLocation = spawnLocation.add(0, 1, 0);
            }
            
            // The crab is a silverfish with a visible custom name and 20 maximum and current
            // health.
            Silverfish crab = (Silverfish) spawnLocation.getWorld().spawnEntity(spawnLocation, EntityType.SILVERFISH);
            crab.setCustomName(crabName);
            crab.setCustomNameVisible(true);
            crab.setMaxHealth(20.0);
            crab.setHealth(20.0);
            
            String message = plugin.getMessageManager().getMessage("fishing.crab-caught", "[PlayerName]", player.getName());
            if (message != null && !message.isEmpty()) plugin.sendMessage(player, message);
            
            if (plugin.getConfig().getBoolean("MrUltimateFishing.debug.drops", false)) {
            }
        }
    }
    
    /**
     * The first totem found that is active, currently active, running mythic water, in the same
     * world and within its current radius decides the result. Totems after it are not consulted.
     * The player is told only when the id actually changed.
     */
    private String checkMythicWaterBonus(Player player, String originalFishId, Location hookLocation) {
        TotemManager totemManager = plugin.getTotemManager();
        
        if (totemManager == null) {
            return originalFishId;
        }
        
        Location fishingLocation = hookLocation != null ? hookLocation : player.getLocation();
        
        for (TotemManager.TotemData totemData : totemManager.getAllTotems()) {
            if (!totemData.isActive() || !totemData.isCurrentlyActive() || !totemData.isMythicWaterActive()) {
                continue;
            }
            // distance() across worlds would throw, so a totem in another world is passed over.
            if (!fishingLocation.getWorld().equals(totemData.getLocation().getWorld())) {
                continue;
            }
            
            // Distance is measured to the centre of the totem's block, hence the half-block offset
            // on a clone so the stored location stays unchanged.
            double distance = fishingLocation.distance(totemData.getLocation().clone().add(0.5, 0.5, 0.5));
            if (distance <= totemData.getCurrentRadius()) {
                String upgradedFishId = upgradeFishRarity(originalFishId);
                
                if (!upgradedFishId.equals(originalFishId)) {
                    String oldRarity = getFishRarity(originalFishId);
                    String newRarity = getFishRarity(upgradedFishId);
                    String message = plugin.getMessageManager().getMessage("totem-bonuses.mythic-water.fish-upgraded")
                        .replace("[old_rarity]", oldRarity)
                        .replace("[new_rarity]", newRarity);
                    plugin.sendMessage(player, MrLibColors.colorize(message));
                }
                
                return upgradedFishId;
            }
        }
        
        return originalFishId;
    }
    
    /**
     * Moves a fish to the next rarity in declaration order. This order can differ from the
     * sell-price ranking used by boosters. A uniform pick is made among all configured fish of the
     * target rarity, ignoring the biome. The id comes back unchanged for an unknown fish, the top
     * rarity, or a tier with no fish.
     */
    private String upgradeFishRarity(String fishId) {
        ConfigurationSection fishConfig = configManager.getFishConfig().getConfigurationSection("MrUltimateFishing." + fishId);
        if (fishConfig == null) {
            return fishId;
        }
        
        // A fish with no rarity key is treated as COMMON.
        String currentRarity = fishConfig.getString("Fish.rarity", "COMMON");
        
        String targetRarity = null;

        // Rarities in the order they are declared in the rarity config; the next one is the upgrade target
        FileConfiguration rarityCfg = configManager.getRarityConfig();
        if (rarityCfg != null) {
            ConfigurationSection raritiesSec = rarityCfg.getConfigurationSection("MrUltimateFishing.Rarity");
            if (raritiesSec != null) {
                Map<String, Object> entries = raritiesSec.getValues(false);
                List<String> orderedRarities = new ArrayList<>();
                for (Map.Entry<String, Object> e : entries.entrySet()) {
                    // Only child sections count as rarities; plain values under the same path are
                    // skipped.
                    if (e.getValue() instanceof ConfigurationSection) {
                        orderedRarities.add(e.getKey());
                    }
                }
                
                int idx = -1;
                for (int i = 0; i < orderedRarities.size(); i++) {
                    if (orderedRarities.get(i).equalsIgnoreCase(currentRarity)) { idx = i; break; }
                }
                if (idx != -1 && idx < orderedRarities.size() - 1) {
                    targetRarity = orderedRarities.get(idx + 1);
                    List<String> targetRarityFish = getAllFishByRarity(targetRarity);
                    if (targetRarityFish.isEmpty()) return fishId;
                    return targetRarityFish.get(random.nextInt(targetRarityFish.size()));
                } else {
                    return fishId;
                }
            }
        }
        return fishId;
    }
    
    /**
     * Returns the raw config text used in the upgrade message, "UNKNOWN" for an unconfigured id
     * and "COMMON" when the rarity key is missing.
     */
    private String getFishRarity(String fishId) {
        ConfigurationSection fishConfig = configManager.getFishConfig().getConfigurationSection("MrUltimateFishing." + fishId);
        if (fishConfig == null) {
            return "UNKNOWN";
        }
        return fishConfig.getString("Fish.rarity", "COMMON");
    }
    
    /**
     * Scans every configured fish and matches rarity ignoring case. A fish without a rarity key
     * counts as COMMON.
     */
    private List<String> getAllFishByRarity(String rarity) {
        List<String> fishByRarity = new ArrayList<>();
        List<String> allFishIds = getAllAvailableFish();
        
        for (String fishId : allFishIds) {
            ConfigurationSection fishConfig = configManager.getFishConfig().getConfigurationSection("MrUltimateFishing." + fishId);
            if (fishConfig != null) {
                String fishRarity = fishConfig.getString("Fish.rarity", "COMMON");
                if (rarity.equalsIgnoreCase(fishRarity)) {
                    fishByRarity.add(fishId);
                }
            }
        }
        
        return fishByRarity;
    }
    
    /**
     * Until this runs, no fishing events reach the handler.
     */
    public void enable() {
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }
    
    public void disable() {
    }
    
    /**
     * Returns false for an unknown id or at the first item that cannot be built. Fish already
     * given before that failure stay in the inventory, and an amount of 0 or less gives nothing
     * and returns true.
     */
    public boolean giveFishToPlayer(Player player, String fishId, int amount) {
        ConfigurationSection fishConfig = configManager.getFishConfig().getConfigurationSection("MrUltimateFishing." + fishId);
        if (fishConfig == null) {
            return false;
        }
        
        FishItem fishItem = new FishItem(configManager);
        
        for (int i = 0; i < amount; i++) {
            ItemStack fish = fishItem.createFishItem(fishId, player);
            if (fish == null) {
                return false;
            }
            player.getInventory().addItem(fish);
        }
        
        return true;
    }
    
    /**
     * Each multiplier getter returns the active event's multiplier only when the event type
     * matches, and 1.0 otherwise.
     */
    public double getSellBoostMultiplier() {
        if (plugin.getEventManager() != null && plugin.getEventManager().isEventActive()) {
            EventManager.ActiveEvent activeEvent = plugin.getEventManager().getActiveEvent();
            if (activeEvent.type == EventManager.EventType.SELLBOOST) {
                return activeEvent.getMultiplier();
            }
        }
        return 1.0;
    }
    
    /**
     * handleFishCatch multiplies the base fish scales by this value before enchants.
     */
    public double getFishScaleBoostMultiplier() {
        if (plugin.getEventManager() != null && plugin.getEventManager().isEventActive()) {
            EventManager.ActiveEvent activeEvent = plugin.getEventManager().getActiveEvent();
            if (activeEvent.type == EventManager.EventType.FISHSCALEBOOST) {
                return activeEvent.getMultiplier();
            }
        }
        return 1.0;
    }
    
    public double getGutBoostMultiplier() {
        if (plugin.getEventManager() != null && plugin.getEventManager().isEventActive()) {
            EventManager.ActiveEvent activeEvent = plugin.getEventManager().getActiveEvent();
            if (activeEvent.type == EventManager.EventType.GUTBOOST) {
                return activeEvent.getMultiplier();
            }
        }
        return 1.0;
    }
    
    /**
     * handleFishCatch applies this to base XP together with the ProfessionalFisher multiplier.
     */
    public double getXpLevelBoostMultiplier() {
        if (plugin.getEventManager() != null && plugin.getEventManager().isEventActive()) {
            EventManager.ActiveEvent activeEvent = plugin.getEventManager().getActiveEvent();
            if (activeEvent.type == EventManager.EventType.BOOSTXPLEVEL) {
                return activeEvent.getMultiplier();
            }
        }
        return 1.0;
    }
}
