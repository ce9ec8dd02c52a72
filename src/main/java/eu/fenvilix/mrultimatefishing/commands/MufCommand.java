/*
 * Runs the /muf command and supplies its tab completions. onCommand lowercases the first argument
 * and checks the permission node for that subcommand before handing off to a private handler. A
 * first argument that matches no subcommand is read as a player name, and only admins can open
 * another player's head menu with it. Each handler parses its own positional arguments and returns
 * with a message key at the first failure, before anything changes. Give handlers create items
 * through the drop, enchant, booster, totem and FishItem helpers, or add progress through the
 * player data manager, and then message both sender and target. Tab completion follows the same
 * argument positions and permission nodes.
 */
package eu.fenvilix.mrultimatefishing.commands;

import eu.fenvilix.mrlibcore.utils.MrLibColors;
import eu.fenvilix.mrlibcore.utils.MrLibHelper;
import eu.fenvilix.mrultimatefishing.ConfigManager;
import eu.fenvilix.mrultimatefishing.CustomDropsManager;
import eu.fenvilix.mrultimatefishing.FishItem;
import eu.fenvilix.mrultimatefishing.MessageManager;
import eu.fenvilix.mrultimatefishing.MrUltimateFishing;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Implements both Bukkit interfaces, so one instance can answer the command and suggest its
 * arguments.
 */
public class MufCommand implements CommandExecutor, TabCompleter {
    private final MrUltimateFishing plugin;
    private final MessageManager messageManager;
    private final ConfigManager configManager;
    private final CustomDropsManager customDropsManager;

    /**
     * Keeps the four injected managers in final fields. The tournament, event, totem, booster,
     * enchant, menu and player data managers are fetched from the plugin each time they are used.
     */
    public MufCommand(MrUltimateFishing plugin, MessageManager messageManager, ConfigManager configManager, CustomDropsManager customDropsManager) {
        this.plugin = plugin;
        this.messageManager = messageManager;
        this.configManager = configManager;
        this.customDropsManager = customDropsManager;
    }

    @Override   
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // A bare /muf shows page 1 of this plugin's help to players through the library helper.
        // Console senders get only a pointer to help, because the helper needs a Player.
        if (args.length == 0) {
            if (sender instanceof Player) {
                MrLibHelper.showPluginHelp((Player) sender, "MrUltimateFishing", 1);
            } else {
                messageManager.sendMessage(sender, "general.use-help");
            }
            return true;
        }

        // Handle subcommands
        switch (args[0].toLowerCase()) {
            // Matching ignores case because args[0] is lowercased. Every branch returns true or
            // breaks to the final return true, so Bukkit never prints the plugin.yml usage line
            // for this command.
            case "help":
                if (sender instanceof Player) {
                    Player player = (Player) sender;
                    // Three shapes are handled: one argument lists registered plugins, two show a
                    // named plugin's first page, and three add a page. With four or more arguments
                    // nothing is shown, but the command still returns true.
                    if (args.length == 1) {
                        // /muf help - Show registered plugins
                        MrLibHelper.showRegisteredPlugins(player);
                    } else if (args.length == 2) {
                        // /muf help <plugin> - Show plugin help
                        MrLibHelper.showPluginHelp(player, args[1], 1);
                    } else if (args.length == 3) {
                        // /muf help <plugin> <page> - Show plugin help with pagination
                        try {
                            // A page such as "abc", or one outside int range such as
                            // "99999999999", throws NumberFormatException. The reply is a
                            // hard-coded colored string, not a message key.
                            int page = Integer.parseInt(args[2]);
                            MrLibHelper.showPluginHelp(player, args[1], page);
                        } catch (NumberFormatException e) {
                            plugin.sendMessage(player, MrLibColors.colorize("&cInvalid page number!"));
                        }
                    }
                } else {
                    messageManager.sendMessage(sender, "general.use-help");
                }
                return true;
            case "menu":
                // The head menu needs a Player to open for, so console senders get
                // invalid-command.
                if (!(sender instanceof Player)) {
                    messageManager.sendMessage(sender, "invalid-command");
                    return true;
                }
                plugin.getMenuManager().openHeadMenu((Player) sender);
                break;
            case "reload":
                if (!sender.hasPermission("mrultimatefishing.reload")) {
                    messageManager.sendMessage(sender, "no-permission");
                    return true;
                }
                // Reload order is messages first, then the main configs, then the tournament and
                // event managers, and last the totem holograms. An exception at any step skips the
                // remaining steps and the success message, keeps the steps already done, and
                // prints the stack trace.
                try {
                    // Reload MessageManager
                    messageManager.reloadConfig();
                    // Reload ConfigManager
                    configManager.reloadConfigs();
                    // Reload other managers that need config reload
                    plugin.getTournamentManager().reloadConfig();
                    plugin.getEventManager().reloadConfig();
                    // Rebuild all fish totem holograms
                    plugin.getTotemManager().rebuildAllTotemHolograms();
                    messageManager.sendMessage(sender, "commands.reload.success");
                } catch (Exception e) {
                    messageManager.sendMessage(sender, "reload-failed");
                    e.printStackTrace();
                }
                break;
            case "give":
                // Give, take and tournament each check their own node before dispatch. The
                // handlers do not repeat the check.
                if (!sender.hasPermission("mrultimatefishing.give")) {
                    messageManager.sendMessage(sender, "no-permission");
                    return true;
                }
                handleGiveCommand(sender, args);
                break;
            case "take":
                if (!sender.hasPermission("mrultimatefishing.take")) {
                    messageManager.sendMessage(sender, "no-permission");
                    return true;
                }
                handleTakeCommand(sender, args);
                break;
            case "tournament":
                if (!sender.hasPermission("mrultimatefishing.tournament")) {
                    messageManager.sendMessage(sender, "no-permission");
                    return true;
                }
                handleTournamentCommand(sender, args);
                break;
            case "event":
                // The event subcommand is gated by the tournament node, not by a node of its own.
                if (!sender.hasPermission("mrultimatefishing.tournament")) {
                    messageManager.sendMessage(sender, "no-permission");
                    return true;
                }
                handleEventCommand(sender, args);
                break;
            default:
                // Try to open menu for another player
                if (!(sender instanceof Player)) {
                    messageManager.sendMessage(sender, "invalid-command");
                    return true;
                }

                Player player = (Player) sender;
                Player targetPlayer = plugin.getServer().getPlayer(args[0]);

                if (targetPlayer != null && sender.hasPermission("mrultimatefishing.admin")) {
                    plugin.getMenuManager().openHeadMenu(targetPlayer);
                    messageManager.sendMessage(sender, "menu-opened-for-player", "player", targetPlayer.getName());
                } else {
                    plugin.getMenuManager().openHeadMenu(player);
                }
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Each branch below appends to this one list. Argument counts or subcommands that no
        // branch covers return it empty.
        List<String> completions = new ArrayList<>();

        // The first argument is prefix-matched without case, so "re" offers "reload" to a sender
        // holding the reload node. Only reload, give, take and tournament are filtered by
        // permission here; menu and event are offered on a prefix match alone.
        if (args.length == 1) {
            List<String> subcommands = Arrays.asList("menu", "reload", "give", "take", "tournament", "event");
            for (String subcommand : subcommands) {
                if (subcommand.toLowerCase().startsWith(args[0].toLowerCase())) {
                    if (subcommand.equals("reload") && !sender.hasPermission("mrultimatefishing.reload")) {
                        continue;
                    }
                    if (subcommand.equals("give") && !sender.hasPermission("mrultimatefishing.give")) {
                        continue;
                    }
                    if (subcommand.equals("take") && !sender.hasPermission("mrultimatefishing.take")) {
                        continue;
                    }
                    if (subcommand.equals("tournament") && !sender.hasPermission("mrultimatefishing.tournament")) {
                        continue;
                    }
                    completions.add(subcommand);
                }
            }

            // Add online players for /muf <player>
            if (sender.hasPermission("mrultimatefishing.admin")) {
                // For admins, online player names that start with the typed text are added,
                // matching the default branch of onCommand that opens another player's menu.
                for (Player player : plugin.getServer().getOnlinePlayers()) {
                    if (player.getName().toLowerCase().startsWith(args[0].toLowerCase())) {
                        completions.add(player.getName());
                    }
                }
            }
        } else if (args.length == 2 && args[0].equalsIgnoreCase("give")) {
            if (sender.hasPermission("mrultimatefishing.give")) {
                // The give types here are the ones handleGiveCommand dispatches, except the
                // "totem" alias. Unlike the first argument, this list is not narrowed by what has
                // been typed in args[1].
                completions.addAll(Arrays.asList("fish", "level", "xp", "fishscale", "upgradepoints", "item", "enchant", "booster", "fishtotem"));
            }
        } else if (args.length == 2 && args[0].equalsIgnoreCase("take")) {
            if (sender.hasPermission("mrultimatefishing.take")) {
                completions.addAll(Arrays.asList("level", "fishscales"));
            }
        } else if (args.length == 2 && args[0].equalsIgnoreCase("tournament")) {
            if (sender.hasPermission("mrultimatefishing.tournament")) {
                completions.addAll(Arrays.asList("start", "end"));
            }
        } else if (args.length == 2 && args[0].equalsIgnoreCase("event")) {
            if (sender.hasPermission("mrultimatefishing.tournament")) {
                completions.addAll(Arrays.asList("start", "end"));
            }
        } else if (args.length == 3 && args[0].equalsIgnoreCase("give")) {
            if (sender.hasPermission("mrultimatefishing.give")) {
                // The third give argument depends on the type in args[1], compared in lowercase.
                String subType = args[1].toLowerCase();
                if (subType.equals("fish")) {
                    // Add fish commands as suggestions
                    completions.addAll(configManager.getFishCommandSuggestions());
                } else if (subType.equals("item")) {
                    // These are the four item types that handleGiveItem accepts after lowercasing.
                    completions.addAll(Arrays.asList("squid-tentacle", "dolphin-tail", "crab-claws", "crab-shell"));
                } else if (subType.equals("booster")) {
                    // Add available booster IDs
                    completions.addAll(plugin.getBoosterManager().getAvailableBoosterIds());
                } else if (subType.equals("enchant")) {
                    // These are the seven names that handleGiveEnchant accepts, written in the
                    // canonical casing it normalizes to.
                    completions.addAll(Arrays.asList("GoldenPlace", "MagicStorm", "Feeding", "BiomeTeleportation",
                            "CrabBait", "ProfessionalFisher", "SharpBait"));
                } else if (subType.equals("booster")) {
                    completions.addAll(Arrays.asList("xp", "money", "luck", "speed"));
                } else if (subType.equals("fishtotem") || subType.equals("totem")) {
                    // Totems take the amount at this position and the player next, so amounts are
                    // offered here rather than a name.
                    completions.addAll(Arrays.asList("1", "5", "10", "64"));
                }
            }
        } else if (args.length == 4 && args[0].equalsIgnoreCase("give")) {
            if (sender.hasPermission("mrultimatefishing.give")) {
                // For fish, item, enchant and booster the fourth argument is the amount. For
                // level, xp, fishscale, upgradepoints and totems it is already the target player.
                String subType = args[1].toLowerCase();
                if (subType.equals("fish") || subType.equals("item") || subType.equals("enchant") || subType.equals("booster")) {
                    // Amount
                    completions.addAll(Arrays.asList("1", "5", "10", "64"));
                } else if (subType.equals("level") || subType.equals("xp") || subType.equals("fishscale") || subType.equals("upgradepoints")) {
                    // Player names
                    completions.addAll(Bukkit.getOnlinePlayers().stream()
                            .map(Player::getName)
                            .collect(Collectors.toList()));
                } else if (subType.equals("fishtotem") || subType.equals("totem")) {
                    // Player names for fishtotem
                    completions.addAll(Bukkit.getOnlinePlayers().stream()
                            .map(Player::getName)
                            .collect(Collectors.toList()));
                }
            }
        } else if (args.length == 5 && args[0].equalsIgnoreCase("give") && 
                   (args[1].equalsIgnoreCase("fish") || args[1].equalsIgnoreCase("item") || args[1].equalsIgnoreCase("enchant") || args[1].equalsIgnoreCase("booster"))) {
            // Only the give types that take a name or ID before the amount have a fifth argument,
            // and that argument is the target player.
            if (sender.hasPermission("mrultimatefishing.give")) {
                // Player names for fish, item, enchant, booster (5 args)
                completions.addAll(Bukkit.getOnlinePlayers().stream()
                        .map(Player::getName)
                        .collect(Collectors.toList()));
            }
        } else if (args.length == 4 && args[0].equalsIgnoreCase("take")) {
            // For take, the third argument (amount) gets no suggestions and the fourth is the
            // target player.
            if (sender.hasPermission("mrultimatefishing.take")) {
                // Player names
                completions.addAll(Bukkit.getOnlinePlayers().stream()
                        .map(Player::getName)
                        .collect(Collectors.toList()));
            }
        }

        return completions;
    }

    /**
     * Dispatches on args[1] in lowercase, with "totem" accepted as an alias for "fishtotem". Each
     * handler re-checks the argument count it needs, because this method only guarantees that
     * args[1] exists.
     */
    private void handleGiveCommand(CommandSender sender, String[] args) {
        // Format: /muf give <type> <args...>
        // Types: fish, level, xp, fishscale, upgradepoints, item, enchant, booster, fishtotem
        if (args.length < 2) {
            messageManager.sendMessage(sender, "commands.give.usage", "command", "muf");
            messageManager.sendMessage(sender, "commands.give.types");
            return;
        }

        String type = args[1].toLowerCase();
        
        switch (type) {
            case "fish":
                handleGiveFish(sender, args);
                break;
            case "level":
                handleGiveLevel(sender, args);
                break;
            case "xp":
                handleGiveXP(sender, args);
                break;
            case "fishscale":
                handleGiveFishScale(sender, args);
                break;
            case "upgradepoints":
                handleGiveUpgradePoints(sender, args);
                break;
            case "item":
                handleGiveItem(sender, args);
                break;
            case "enchant":
                handleGiveEnchant(sender, args);
                break;
            case "booster":
                handleGiveBooster(sender, args);
                break;
            case "fishtotem":
            case "totem":
                handleGiveFishTotem(sender, args);
                break;
            default:
                messageManager.sendMessage(sender, "commands.give.invalid-type", "type", type);
                messageManager.sendMessage(sender, "commands.give.types");
                break;
        }
    }

    /**
     * Expects the fish name or ID in args[2], the amount in args[3] and the target in args[4].
     * Checks run in that order, so an unknown fish is reported before a bad amount or an offline
     * player.
     */
    private void handleGiveFish(CommandSender sender, String[] args) {
        // Format: /muf give fish {name} {amount} {player}
        // Example: /muf give fish Streaky_Bacon 5 Admin
        if (args.length < 5) {
            messageManager.sendMessage(sender, "commands.give.fish.usage", "command", "muf");
                    return;
                }

        // Underscores let a multi-word name pass as one argument: "Streaky_Bacon" becomes "Streaky
        // Bacon" for the display-name lookup.
        String fishInput = args[2].replace('_', ' ');
        String amountStr = args[3];
        String playerName = args[4];
        
        // Try to resolve fish name to ID
        String fishId = configManager.getFishIdByName(fishInput);
        // When the name lookup returns null, the raw argument, underscores kept, is tried as an
        // ID. Either way fishExists has the final say.
        if (fishId == null) {
            // If not found as display name, try as direct ID
            fishId = args[2];
        }
        
        // Validate fish exists
        if (!configManager.fishExists(fishId)) {
            // The error echoes the space-substituted input, not the ID that was tested.
            messageManager.sendMessage(sender, "commands.give.fish.not-exist", "fish", fishInput);
            return;
        }

        // Fall back to the ID when no clean name is available
        String displayName = configManager.getCleanFishName(fishId);
        String fishPlaceholder = displayName != null ? displayName : fishId;

        // Parse amount
        int amount;
        // Zero and negative amounts get amount-positive. Text such as "five", or a value past int
        // range, throws and gets invalid-amount.
        try {
            amount = Integer.parseInt(amountStr);
            if (amount <= 0) {
                messageManager.sendMessage(sender, "commands.give.amount-positive");
                return;
            }
        } catch (NumberFormatException e) {
            messageManager.sendMessage(sender, "commands.give.invalid-amount", "amount", amountStr);
            return;
        }

        // Find target player
        Player targetPlayer = Bukkit.getPlayer(playerName);
        // A null here means no online player matched the name. Nothing has been given yet.
        if (targetPlayer == null) {
            messageManager.sendMessage(sender, "commands.give.player-not-found", "player", playerName);
        return;

    }
    
                // Create and give fish
        FishItem fishItem = new FishItem(configManager);
        // One item is created per unit rather than a single stack, so each fish is built
        // separately for the target player. Items that do not fit in the inventory are dropped
        // at the player's feet.
        for (int i = 0; i < amount; i++) {
            // A new item is built for each unit, with the target passed to the builder. addItem
            // returns only what did not fit, so the inner loop drops nothing when the fish is
            // stored.
            ItemStack fish = fishItem.createFishItem(fishId, targetPlayer);
            for (ItemStack leftover : targetPlayer.getInventory().addItem(fish).values()) {
                targetPlayer.getWorld().dropItemNaturally(targetPlayer.getLocation(), leftover);
            }
        }

        // Both messages use the clean name when there is one, and otherwise the ID.
        messageManager.sendMessage(sender, "commands.give.fish.success",
            "amount", String.valueOf(amount), "fish", fishPlaceholder, "player", targetPlayer.getName());
        messageManager.sendMessage(targetPlayer, "commands.give.fish.received",
            "amount", String.valueOf(amount), "fish", fishPlaceholder, "sender", sender.getName());
    }

    /**
     * Expects the amount in args[2] and the target in args[3]. The amount is checked before the
     * player is looked up, so a bad amount is reported even when the player is offline.
     */
    private void handleGiveLevel(CommandSender sender, String[] args) {
        // Format: /muf give level {amount} {player}
        if (args.length < 4) {
            messageManager.sendMessage(sender, "commands.give.level.usage", "command", "muf");
                    return;
                }

        String amountStr = args[2];
        String playerName = args[3];

        // Parse amount
        int amount;
        try {
            amount = Integer.parseInt(amountStr);
            if (amount <= 0) {
                messageManager.sendMessage(sender, "commands.give.amount-positive");
                        return;
                    }
        } catch (NumberFormatException e) {
            messageManager.sendMessage(sender, "commands.give.invalid-amount", "amount", amountStr);
                    return;
                }

        // Find target player
        Player targetPlayer = Bukkit.getPlayer(playerName);
        if (targetPlayer == null) {
            messageManager.sendMessage(sender, "commands.give.player-not-found", "player", playerName);
                    return;
                }

        // Give levels
        plugin.getPlayerDataManager().addLevel(targetPlayer, amount);
        // Messages are sent only after addLevel returns, and they report the requested amount.
        messageManager.sendMessage(sender, "commands.give.level.success",
            "amount", String.valueOf(amount), "player", targetPlayer.getName());
        messageManager.sendMessage(targetPlayer, "commands.give.level.received",
            "amount", String.valueOf(amount), "sender", sender.getName());
    }

    /**
     * Same shape as the level handler, but validation failures use the errors.* keys. The target's
     * message is built with getMessage and sent through plugin.sendMessage rather than
     * messageManager.sendMessage.
     */
    private void handleGiveXP(CommandSender sender, String[] args) {
        // Format: /muf give xp {amount} {player}
        if (args.length < 4) {
            messageManager.sendMessage(sender, "commands.give.xp.usage", "command", "muf");
            return;
        }

        String amountStr = args[2];
        String playerName = args[3];

        // Parse amount
        int amount;
        try {
            amount = Integer.parseInt(amountStr);
            if (amount <= 0) {
                messageManager.sendMessage(sender, "errors.amount-positive");
                return;
            }
        } catch (NumberFormatException e) {
            messageManager.sendMessage(sender, "errors.invalid-amount", "amount", amountStr);
            return;
        }

        // Find target player
        Player targetPlayer = Bukkit.getPlayer(playerName);
        if (targetPlayer == null) {
            messageManager.sendMessage(sender, "errors.player-not-found", "player", playerName);
            return;
        }

        // Give XP
        plugin.getPlayerDataManager().addXP(targetPlayer, amount);
        messageManager.sendMessage(sender, "commands.give.xp.success",
            "amount", String.valueOf(amount), "player", targetPlayer.getName());
        plugin.sendMessage(targetPlayer, messageManager.getMessage("commands.give.xp.received",
            "amount", String.valueOf(amount), "sender", sender.getName()));
    }

    /**
     * The type word here is singular "fishscale", while the take command accepts plural
     * "fishscales". Arguments and checks follow the XP handler.
     */
    private void handleGiveFishScale(CommandSender sender, String[] args) {
        // Format: /muf give fishscale {amount} {player}
        if (args.length < 4) {
            messageManager.sendMessage(sender, "commands.give.fishscale.usage", "command", "muf");
            return;
        }

        String amountStr = args[2];
        String playerName = args[3];

        // Parse amount
        int amount;
        try {
            amount = Integer.parseInt(amountStr);
            if (amount <= 0) {
                messageManager.sendMessage(sender, "errors.amount-positive");
                return;
        }
        } catch (NumberFormatException e) {
            messageManager.sendMessage(sender, "errors.invalid-amount", "amount", amountStr);
                    return;
                }

        // Find target player
        Player targetPlayer = Bukkit.getPlayer(playerName);
        if (targetPlayer == null) {
            messageManager.sendMessage(sender, "errors.player-not-found", "player", playerName);
            return;
        }

        // Give fish scales
        plugin.getPlayerDataManager().addFishScale(targetPlayer, amount);
        messageManager.sendMessage(sender, "commands.give.fishscale.success",
            "amount", String.valueOf(amount), "player", targetPlayer.getName());
        plugin.sendMessage(targetPlayer, messageManager.getMessage("commands.give.fishscale.received",
            "amount", String.valueOf(amount), "sender", sender.getName()));
    }

    /**
     * Amount in args[2], target in args[3]. Checks and messaging follow the XP handler, with
     * upgrade points added through the player data manager.
     */
    private void handleGiveUpgradePoints(CommandSender sender, String[] args) {
        // Format: /muf give upgradepoints {amount} {player}
        if (args.length < 4) {
            messageManager.sendMessage(sender, "commands.give.upgradepoints.usage", "command", "muf");
            return;
        }

        String amountStr = args[2];
        String playerName = args[3];

        // Parse amount
        int amount;
        try {
            amount = Integer.parseInt(amountStr);
            if (amount <= 0) {
                messageManager.sendMessage(sender, "errors.amount-positive");
                return;
            }
        } catch (NumberFormatException e) {
            messageManager.sendMessage(sender, "errors.invalid-amount", "amount", amountStr);
            return;
        }

        // Find target player
        Player targetPlayer = Bukkit.getPlayer(playerName);
        if (targetPlayer == null) {
            messageManager.sendMessage(sender, "errors.player-not-found", "player", playerName);
                        return;
        }

        // Give upgrade points
        plugin.getPlayerDataManager().addUpgradePoints(targetPlayer, amount);
        messageManager.sendMessage(sender, "commands.give.upgradepoints.success",
            "amount", String.valueOf(amount), "player", targetPlayer.getName());
        plugin.sendMessage(targetPlayer, messageManager.getMessage("commands.give.upgradepoints.received",
            "amount", String.valueOf(amount), "sender", sender.getName()));
        }

    /**
     * Expects the item type in args[2], the amount in args[3] and the target in args[4]. The type
     * is validated before the amount and the player.
     */
    private void handleGiveItem(CommandSender sender, String[] args) {
        // Format: /muf give item {type} {amount} {player}
        if (args.length < 5) {
            messageManager.sendMessage(sender, "commands.give.item.usage", "command", "muf");
            messageManager.sendMessage(sender, "commands.give.item.types");
            return;
        }

        // Lowercasing means "Squid-Tentacle" passes. The lowercase form is also what the success
        // messages show.
        String itemType = args[2].toLowerCase();
        String amountStr = args[3];
        String playerName = args[4];

        // Validate item type
        if (!itemType.equals("squid-tentacle") && !itemType.equals("dolphin-tail") && 
            !itemType.equals("crab-claws") && !itemType.equals("crab-shell")) {
            messageManager.sendMessage(sender, "commands.give.item.invalid", "type", itemType);
            messageManager.sendMessage(sender, "commands.give.item.types");
            return;
        }

        // Parse amount
        int amount;
        try {
            amount = Integer.parseInt(amountStr);
            if (amount <= 0) {
                messageManager.sendMessage(sender, "errors.amount-positive");
                return;
            }
        } catch (NumberFormatException e) {
            messageManager.sendMessage(sender, "errors.invalid-amount", "amount", amountStr);
            return;
        }

        // Find target player
        Player targetPlayer = Bukkit.getPlayer(playerName);
        if (targetPlayer == null) {
            messageManager.sendMessage(sender, "errors.player-not-found", "player", playerName);
            return;
        }

        // Create item based on type
        ItemStack item = null;
        // The switch has no default case, because the check above already limits itemType to these
        // four values. item stays null only if a create method returns null.
        switch (itemType) {
            case "squid-tentacle":
                item = customDropsManager.createSquidTentacle();
                break;
            case "dolphin-tail":
                item = customDropsManager.createDolphinTail();
                break;
            case "crab-claws":
                item = customDropsManager.createCrabClaws();
                break;
            case "crab-shell":
                item = customDropsManager.createCrabShell();
                break;
        }

        if (item != null) {
            // The whole amount goes on one stack, and whatever addItem cannot place is dropped at
            // the target's location.
            item.setAmount(amount);
            for (ItemStack leftover : targetPlayer.getInventory().addItem(item).values()) {
                targetPlayer.getWorld().dropItemNaturally(targetPlayer.getLocation(), leftover);
            }
            messageManager.sendMessage(sender, "commands.give.item.success",
                "amount", String.valueOf(amount), "item", itemType, "player", targetPlayer.getName());
            plugin.sendMessage(targetPlayer, messageManager.getMessage("commands.give.item.received",
                "amount", String.valueOf(amount), "item", itemType, "sender", sender.getName()));
        } else {
            // Reached only when the custom drops manager returned no item. No inventory change has
            // happened.
            messageManager.sendMessage(sender, "commands.give.item.failed", "type", itemType);
        }
    }

    /**
     * Expects the enchant name in args[2], the amount in args[3] and the target in args[4]. Name
     * matching ignores case.
     */
    private void handleGiveEnchant(CommandSender sender, String[] args) {
        // Format: /muf give enchant {enchantName} {amount} {player}
        if (args.length < 5) {
            messageManager.sendMessage(sender, "commands.give.enchant.usage", "command", "muf");
            messageManager.sendMessage(sender, "commands.give.enchant.available");
            return;
        }
        
        String enchantName = args[2];
        String amountStr = args[3];
        String playerName = args[4];
        
        // Validate enchant name
        if (!enchantName.equalsIgnoreCase("GoldenPlace") && !enchantName.equalsIgnoreCase("MagicStorm") && 
            !enchantName.equalsIgnoreCase("Feeding") && !enchantName.equalsIgnoreCase("BiomeTeleportation") &&
            !enchantName.equalsIgnoreCase("CrabBait") && !enchantName.equalsIgnoreCase("ProfessionalFisher") &&
            !enchantName.equalsIgnoreCase("SharpBait")) {
            messageManager.sendMessage(sender, "commands.give.enchant.invalid", "enchant", enchantName);
            messageManager.sendMessage(sender, "commands.give.enchant.available");
            return;
        }
        
        // Normalize enchant name (capitalize first letters)
        if (enchantName.equalsIgnoreCase("goldenplace")) {
            enchantName = "GoldenPlace";
        } else if (enchantName.equalsIgnoreCase("magicstorm")) {
            enchantName = "MagicStorm";
        } else if (enchantName.equalsIgnoreCase("feeding")) {
            enchantName = "Feeding";
        } else if (enchantName.equalsIgnoreCase("biometeleportation")) {
            enchantName = "BiomeTeleportation";
        } else if (enchantName.equalsIgnoreCase("crabbait")) {
            enchantName = "CrabBait";
        } else if (enchantName.equalsIgnoreCase("professionalfisher")) {
            enchantName = "ProfessionalFisher";
        } else if (enchantName.equalsIgnoreCase("sharpbait")) {
            enchantName = "SharpBait";
        }
        
        // Parse amount
        int amount;
        // Same amount rules as the other give handlers: positive int only, errors.* keys on
        // failure.
        try {
            amount = Integer.parseInt(amountStr);
            if (amount <= 0) {
                messageManager.sendMessage(sender, "errors.amount-positive");
                return;
        }
        } catch (NumberFormatException e) {
            messageManager.sendMessage(sender, "errors.invalid-amount", "amount", amountStr);
                    return;
                }

        // Find target player
        Player targetPlayer = Bukkit.getPlayer(playerName);
        if (targetPlayer == null) {
            messageManager.sendMessage(sender, "errors.player-not-found", "player", playerName);
                    return;
                }

        // Create and give enchant items (multiple items for amount > 1)
        for (int i = 0; i < amount; i++) {
            // One enchant item is created per unit. If creation returns null partway, items from
            // earlier passes stay with the player, the remaining passes are skipped and no success
            // message is sent.
            ItemStack enchantItem = plugin.getEnchantManager().createEnchantItem(enchantName);
            if (enchantItem == null) {
                messageManager.sendMessage(sender, "commands.give.enchant.failed", "enchant", enchantName);
                return;
            }
            for (ItemStack leftover : targetPlayer.getInventory().addItem(enchantItem).values()) {
                targetPlayer.getWorld().dropItemNaturally(targetPlayer.getLocation(), leftover);
            }
        }
        messageManager.sendMessage(sender, "commands.give.enchant.success",
            "amount", String.valueOf(amount), "enchant", enchantName, "player", targetPlayer.getName());
        plugin.sendMessage(targetPlayer, messageManager.getMessage("commands.give.enchant.received",
            "amount", String.valueOf(amount), "enchant", enchantName, "sender", sender.getName()));
    }

    /**
     * Expects a numeric booster ID in args[2], the amount in args[3] and the target in args[4].
     * The ID is checked against the boosters config before the amount is parsed.
     */
    private void handleGiveBooster(CommandSender sender, String[] args) {
        // Format: /muf give booster {id} {amount} {player}
        if (args.length < 5) {
            messageManager.sendMessage(sender, "commands.give.booster.usage");
            messageManager.sendMessage(sender, "commands.give.booster.types");
            return;
        }

        String boosterIdStr = args[2];
        String amountStr = args[3];
        String playerName = args[4];
        
        // Parse booster ID
        int boosterId;
        try {
            boosterId = Integer.parseInt(boosterIdStr);
            if (boosterId <= 0) {
                // Zero, negative and non-numeric IDs all get the same message key, with the raw
                // text in the id placeholder.
                messageManager.sendMessage(sender, "commands.give.booster.invalid-amount", "id", boosterIdStr);
                return;
            }
        } catch (NumberFormatException e) {
            messageManager.sendMessage(sender, "commands.give.booster.invalid-amount", "id", boosterIdStr);
            return;
        }

        // Validate booster ID exists
        if (plugin.getConfigManager().getBoostersConfig().getConfigurationSection("MrUltimateFishing.Boosters." + boosterId) == null) {
            // Reached when the boosters config has no section for the ID. For ID 3 the path looked
            // up is MrUltimateFishing.Boosters.3.
            messageManager.sendMessage(sender, "commands.give.booster.invalid-id", "id", String.valueOf(boosterId));
            return;
        }
        
        // Parse amount
        int amount;
        try {
            amount = Integer.parseInt(amountStr);
            if (amount <= 0) {
                messageManager.sendMessage(sender, "commands.give.amount-positive");
                return;
            }
        } catch (NumberFormatException e) {
            messageManager.sendMessage(sender, "commands.give.invalid-amount", "amount", amountStr);
                return;
        }

        // Find target player
        Player targetPlayer = Bukkit.getPlayer(playerName);
        if (targetPlayer == null) {
            messageManager.sendMessage(sender, "commands.give.player-not-found", "player", playerName);
            return;
        }

        // Create and give booster items (multiple items for amount > 1)
        for (int i = 0; i < amount; i++) {
            // One booster item is created per unit. A null aborts the remaining passes, and items
            // from earlier passes are kept.
            ItemStack boosterItem = plugin.getBoosterManager().createBoosterItem(boosterId);
            if (boosterItem == null) {
                messageManager.sendMessage(sender, "commands.give.booster.failed-create", "id", String.valueOf(boosterId));
                return;
        }
        
            // Try to add to inventory, if full drop on ground
            if (targetPlayer.getInventory().firstEmpty() == -1) {
                // firstEmpty returns -1 when no slot is empty. The booster then goes to the ground
                // instead of through addItem.
                targetPlayer.getWorld().dropItemNaturally(targetPlayer.getLocation(), boosterItem);
            } else {
                targetPlayer.getInventory().addItem(boosterItem);
            }
        }

        messageManager.sendMessage(sender, "commands.give.booster.success",
            "amount", String.valueOf(amount), "id", String.valueOf(boosterId), "player", targetPlayer.getName());
        plugin.sendMessage(targetPlayer, messageManager.getMessage("commands.give.booster.received",
            "amount", String.valueOf(amount), "sender", sender.getName()));
    }

    /**
     * Unlike give, the type here is followed directly by the amount in args[2] and the target in
     * args[3]. Only "level" and "fishscales" are accepted.
     */
    private void handleTakeCommand(CommandSender sender, String[] args) {
        // Format: /muf take {type} {amount} {player}
        if (args.length < 4) {
            messageManager.sendMessage(sender, "commands.take.usage", "command", "muf");
            return;
        }

        String type = args[1].toLowerCase();
        String amountStr = args[2];
        String playerName = args[3];

        // Validate type
        if (!type.equals("level") && !type.equals("fishscales")) {
            messageManager.sendMessage(sender, "commands.take.invalid-type", "type", type);
            return;
        }

        // Parse amount
        int amount;
        try {
            amount = Integer.parseInt(amountStr);
            // Amounts must be positive ints, and these failures use the commands.take.* keys.
            if (amount <= 0) {
                messageManager.sendMessage(sender, "commands.take.amount-positive");
                return;
        }
        } catch (NumberFormatException e) {
            messageManager.sendMessage(sender, "commands.take.invalid-amount", "amount", amountStr);
                    return;
                }

        // Find target player
        Player targetPlayer = Bukkit.getPlayer(playerName);
        if (targetPlayer == null) {
            messageManager.sendMessage(sender, "commands.take.player-not-found", "player", playerName);
                    return;
                }

        // Take items
        switch (type) {
            case "level":
                int currentLevel = plugin.getPlayerDataManager().getLevel(targetPlayer);
                // Levels never drop below 1. With level 5 and an amount of 10, min(10, max(0, 4))
                // gives 4 and the result is level 1. At level 1 or below the result is 0 and the
                // insufficient message is sent.
                int levelsToTake = Math.min(amount, Math.max(0, currentLevel - 1)); // Don't take below level 1
                if (levelsToTake > 0) {
                    // Set level directly and reset XP to 0
                    plugin.getPlayerDataManager().getPlayerData(targetPlayer).setFishingLevel(currentLevel - levelsToTake);
                    plugin.getPlayerDataManager().getPlayerData(targetPlayer).setFishingXP(0);
                    // Both messages report levelsToTake, not the requested amount, so a request
                    // for 10 at level 5 reports 4.
                    messageManager.sendMessage(sender, "commands.take.level.success",
                        "amount", String.valueOf(levelsToTake), "player", targetPlayer.getName());
                    messageManager.sendMessage(targetPlayer, "commands.take.level.removed",
                        "amount", String.valueOf(levelsToTake), "sender", sender.getName());
                } else {
                    messageManager.sendMessage(sender, "commands.take.level.insufficient", "player", targetPlayer.getName());
                }
                break;
            case "fishscales":
                // The boolean returned by removeFishScale chooses between the success messages and
                // the insufficient message.
                boolean success = plugin.getPlayerDataManager().removeFishScale(targetPlayer, amount);
                if (success) {
                    messageManager.sendMessage(sender, "commands.take.fishscales.success",
                        "amount", String.valueOf(amount), "player", targetPlayer.getName());
                    messageManager.sendMessage(targetPlayer, "commands.take.fishscales.removed",
                        "amount", String.valueOf(amount), "sender", sender.getName());
                } else {
                    messageManager.sendMessage(sender, "commands.take.fishscales.insufficient", "player", targetPlayer.getName());
                }
                break;
        }
    }

    /**
     * Only players get a reply. A console sender returns here silently, even though it passed the
     * permission check in onCommand.
     */
    private void handleEventCommand(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            return;
        }

        Player player = (Player) sender;

        if (args.length < 2) {
            plugin.sendMessage(player, messageManager.getMessage("commands.event.usage"));
            return;
        }

        // The action is lowercased, so "START" and "start" behave the same. Any action other than
        // start or end shows the usage message.
        String action = args[1].toLowerCase();

        switch (action) {
            case "start":
                // Without an ID a random event starts, but only when none is active. An ID must
                // parse as an int; an ID that starts nothing is answered as an invalid ID.
                if (args.length < 3) {
                    // Start random event
                    if (plugin.getEventManager().isEventActive()) {
                        plugin.sendMessage(player, messageManager.getMessage("commands.event.already-active"));
                        return;
                    }
                    plugin.getEventManager().startRandomEvent();
                    plugin.sendMessage(player, messageManager.getMessage("commands.event.random-started"));
        } else {
                    // Start specific event by ID
                    try {
                        int eventId = Integer.parseInt(args[2]);
                        if (!plugin.getEventManager().isEventActive()) {
                            plugin.getEventManager().startEvent(eventId);
                            // Success is judged by calling isEventActive after startEvent, not by
                            // a return value. If startEvent(4) leaves no event active, the reply
                            // is invalid-id with {id} replaced by 4.
                            String key = plugin.getEventManager().isEventActive() ? "commands.event.started-specific" : "commands.event.invalid-id";
                            plugin.sendMessage(player, messageManager.getMessage(key)
                                .replace("{id}", String.valueOf(eventId)));
                        } else {
                            plugin.sendMessage(player, messageManager.getMessage("commands.event.already-active"));
                        }
                    } catch (NumberFormatException e) {
                        // A non-numeric ID such as "abc" is echoed back literally in the
                        // invalid-id message.
                        plugin.sendMessage(player, messageManager.getMessage("commands.event.invalid-id")
                            .replace("{id}", args[2]));
                    }
                }
                break;
            case "end":
                // Ending requires an active event, and without one the not-active message is sent
                // instead of calling endEvent.
                if (!plugin.getEventManager().isEventActive()) {
                    plugin.sendMessage(player, messageManager.getMessage("commands.event.not-active"));
                    return;
                }
                plugin.getEventManager().endEvent();
                plugin.sendMessage(player, messageManager.getMessage("commands.event.ended"));
                break;
            default:
                plugin.sendMessage(player, messageManager.getMessage("commands.event.usage"));
                break;
        }
    }
    
    /**
     * Mirrors handleEventCommand, using the tournament manager and the commands.tournament.* keys.
     * Non-player senders get no reply.
     */
    private void handleTournamentCommand(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            return;
        }

        Player player = (Player) sender;

        if (args.length < 2) {
            plugin.sendMessage(player, messageManager.getMessage("commands.tournament.usage"));
            return;
        }

        String action = args[1].toLowerCase();

        switch (action) {
            case "start":
                // Same rules as the event command: a random tournament starts only when none is
                // active, and a specific ID that starts nothing is answered as an invalid ID.
                if (args.length < 3) {
                    // Start random tournament
                    if (plugin.getTournamentManager().isTournamentActive()) {
                        plugin.sendMessage(player, messageManager.getMessage("commands.tournament.already-active"));
                        return;
                    }
                    plugin.getTournamentManager().startRandomTournament();
                    plugin.sendMessage(player, messageManager.getMessage("commands.tournament.random-started"));
                } else {
                    // Start specific tournament by ID
                    try {
                        int tournamentId = Integer.parseInt(args[2]);
                        if (!plugin.getTournamentManager().isTournamentActive()) {
                            plugin.getTournamentManager().startTournament(tournamentId);
                            // As with events, success is read from isTournamentActive after the
                            // start call. If startTournament(7) leaves nothing active, the reply
                            // is invalid-id with {id} replaced by 7.
                            String key = plugin.getTournamentManager().isTournamentActive() ? "commands.tournament.started-specific" : "commands.tournament.invalid-id";
                            plugin.sendMessage(player, messageManager.getMessage(key)
                                .replace("{id}", String.valueOf(tournamentId)));
        } else {
                            plugin.sendMessage(player, messageManager.getMessage("commands.tournament.already-active"));
                        }
                    } catch (NumberFormatException e) {
                        plugin.sendMessage(player, messageManager.getMessage("commands.tournament.invalid-id")
                            .replace("{id}", args[2]));
                    }
                }
                break;
            case "end":
                // Ending requires an active tournament, and without one the not-active message is
                // sent instead of calling endTournament.
                if (!plugin.getTournamentManager().isTournamentActive()) {
                    plugin.sendMessage(player, messageManager.getMessage("commands.tournament.not-active"));
                    return;
                }
                plugin.getTournamentManager().endTournament();
                plugin.sendMessage(player, messageManager.getMessage("commands.tournament.ended"));
                break;
            default:
                plugin.sendMessage(player, messageManager.getMessage("commands.tournament.usage"));
                break;
        }
    }

    /**
     * Expects the amount in args[2] and the target in args[3]. A short command is answered with
     * the generic item usage key.
     */
    private void handleGiveFishTotem(CommandSender sender, String[] args) {
        // Format: /muf give fishtotem {amount} {player}
        if (args.length < 4) {
            messageManager.sendMessage(sender, "commands.give.item.usage", "command", "muf");
            return;
        }

        String amountStr = args[2];
        String playerName = args[3];

        // Parse amount
        int amount;
        try {
            amount = Integer.parseInt(amountStr);
            // Same amount rules as the fish handler, using the commands.give.* keys.
            if (amount <= 0) {
                messageManager.sendMessage(sender, "commands.give.amount-positive");
                return;
            }
        } catch (NumberFormatException e) {
            messageManager.sendMessage(sender, "commands.give.invalid-amount", "amount", amountStr);
            return;
        }

        // Find target player
        Player targetPlayer = Bukkit.getPlayer(playerName);
        if (targetPlayer == null) {
            messageManager.sendMessage(sender, "commands.give.player-not-found", "player", playerName);
            return;
        }

        // Give Fish Totem items
        for (int i = 0; i < amount; i++) {
            // Each totem item is created separately, one per unit. Any overflow from addItem is
            // dropped at the player's feet.
            org.bukkit.inventory.ItemStack totemItem = plugin.getTotemManager().createFishTotemItem();
            // Leftovers from addItem are dropped at the target's location, so each created totem
            // ends up either in the inventory or on the ground.
            for (ItemStack leftover : targetPlayer.getInventory().addItem(totemItem).values()) {
                targetPlayer.getWorld().dropItemNaturally(targetPlayer.getLocation(), leftover);
            }
        }

        // Totems reuse the generic item messages with the same "item" placeholder as handleGiveItem.
        messageManager.sendMessage(sender, "commands.give.item.success",
            "amount", String.valueOf(amount), "item", "Fish Totem", "player", targetPlayer.getName());
        messageManager.sendMessage(targetPlayer, "commands.give.item.received",
            "amount", String.valueOf(amount), "item", "Fish Totem", "sender", sender.getName());
    }
    
    /**
     * Replaces four forms of the same placeholder in turn. With placeholder "amount" and value
     * "5", "%amount%", "[amount]", "{amount}" and "<amount>" all become "5". Each replace is
     * literal, not a regular expression. If any argument is null the text is returned unchanged,
     * and a null text comes back as null.
     */
    private String replacePlaceholder(String text, String placeholder, String value) {
        if (text == null || placeholder == null || value == null) return text;
        
        // Replace all possible placeholder formats
        text = text.replace("%" + placeholder + "%", value);
        text = text.replace("[" + placeholder + "]", value);
        text = text.replace("{" + placeholder + "}", value);
        text = text.replace("<" + placeholder + ">", value);
        
        return text;
    }

}
