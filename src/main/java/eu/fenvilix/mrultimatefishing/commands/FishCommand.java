/*
 * Routes the /fish command and its tab completion: onCommand picks a subcommand from the first
 * argument, checks a permission node for it, and hands off to the give and take handlers, which
 * read the remaining arguments by fixed position. Each give or take handler runs its checks in the
 * same order: argument count, type or name, amount, then an online target player. It stops at the
 * first failure after sending a message. Rewards go either into player data through the plugin's
 * player data manager or into the target's inventory, with anything that does not fit dropped at
 * the player's feet. onTabComplete follows the same argument positions and permissions, so its
 * suggestions line up with what the handlers accept.
 */
package eu.fenvilix.mrultimatefishing.commands;

import eu.fenvilix.mrlibcore.utils.MrLibColors;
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
 * Acts as both command executor and tab completer for the same command, and keeps no per-call
 * state beyond the four references set in the constructor.
 */
public class FishCommand implements CommandExecutor, TabCompleter {

    /**
     * Used to look up the menu, tournament, event, totem, player data and enchant managers, which
     * are fetched again on every use rather than stored here.
     */
    private final MrUltimateFishing plugin;
    private final MessageManager messageManager;
    private final ConfigManager configManager;
    private final CustomDropsManager customDropsManager;

    /**
     * All four references are stored as given and none is checked for null, so each must be ready
     * before the first command arrives.
     */
    public FishCommand(MrUltimateFishing plugin, MessageManager messageManager, ConfigManager configManager,
            CustomDropsManager customDropsManager) {
        this.plugin = plugin;
        this.messageManager = messageManager;
        this.configManager = configManager;
        this.customDropsManager = customDropsManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // A bare /fish with no arguments only gets the invalid-command message; it does not open
        // the menu.
        if (args.length == 0) {
            messageManager.sendMessage(sender, "invalid-command");
            return true;
        }

        // Only the first argument is lowercased here, so "RELOAD" and "reload" reach the same
        // case; each handler lowercases its own later arguments where it needs to.
        switch (args[0].toLowerCase()) {
            case "menu":
                // The menu opens for the sender, so console senders are turned away with the
                // generic invalid-command message.
                if (!(sender instanceof Player)) {
                    messageManager.sendMessage(sender, "invalid-command");
                    return true;
                }
                plugin.getMenuManager().openHeadMenu((Player) sender);
                break;

            case "reload":
                // Permission checks happen here rather than inside the handlers, so the handlers
                // assume the caller is already allowed.
                if (!sender.hasPermission("mrultimatefishing.reload")) {
                    messageManager.sendMessage(sender, "no-permission");
                    return true;
                }
                // Steps run in a fixed order: messages, general configs, tournament, events, then
                // totem holograms. If any step throws, the later steps are skipped while the
                // earlier ones stay reloaded; the sender sees reload-failed and the stack trace
                // goes to standard error.
                try {
                    messageManager.reloadConfig();
                    configManager.reloadConfigs();
                    plugin.getTournamentManager().reloadConfig();
                    plugin.getEventManager().reloadConfig();

                    // Rebuild totem holograms after the configuration is reloaded
                    plugin.getTotemManager().rebuildAllTotemHolograms();

                    messageManager.sendMessage(sender, "commands.reload.success");
                } catch (Exception e) {
                    messageManager.sendMessage(sender, "reload-failed");
                    e.printStackTrace();
                }
                break;

            case "give":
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

            // Reached by any first argument that is not a subcommand, which is then treated as a
            // possible player name.
            default:
                // Try to open another player's menu
                if (!(sender instanceof Player)) {
                    messageManager.sendMessage(sender, "invalid-command");
                    return true;
                }

                Player player = (Player) sender;
                // The lookup returns null when no online player matches, which falls through to
                // opening the sender's own menu.
                Player targetPlayer = plugin.getServer().getPlayer(args[0]);

                // A match and the admin permission are both required. Otherwise the sender's own
                // menu opens with no error, including after a mistyped subcommand such as "/fish
                // relod".
                if (targetPlayer != null && sender.hasPermission("mrultimatefishing.admin")) {
                    // The menu opens on the target's screen, not the sender's, and the sender is
                    // told that it happened.
                    plugin.getMenuManager().openHeadMenu(targetPlayer);
                    messageManager.sendMessage(sender, "menu-opened-for-player",
                            "player", targetPlayer.getName());
                } else {
                    plugin.getMenuManager().openHeadMenu(player);
                }
                break;
        }
        // Every path returns true, so Bukkit never falls back to printing the command's usage
        // text; all feedback comes from the message sends above.
        return true;
    }

    /**
     * Dispatches on args[1]. Each target handler then re-reads its own arguments from args by
     * fixed position, with args[0] being "give".
     */
    private void handleGiveCommand(CommandSender sender, String[] args) {
        // "/fish give" on its own sends the usage line followed by the list of valid types.
        if (args.length < 2) {
            messageManager.sendMessage(sender, "commands.give.usage", "command", "fish");
            messageManager.sendMessage(sender, "commands.give.types");
            return;
        }

        String type = args[1].toLowerCase();

        // These type names must match the ones onTabComplete offers as the second argument; note
        // the singular "fishscale" here against "fishscales" under take.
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
            default:
                messageManager.sendMessage(sender, "commands.give.invalid-type", "type", type);
                messageManager.sendMessage(sender, "commands.give.types");
                break;
        }
    }

    /**
     * Expected form is give fish <fish> <amount> <player>, so at least five arguments counting
     * "give" and "fish".
     */
    private void handleGiveFish(CommandSender sender, String[] args) {
        if (args.length < 5) {
            messageManager.sendMessage(sender, "commands.give.fish.usage", "command", "fish");
            return;
        }

        // Replace underscores with spaces for better player experience
        String fishInput = args[2].replace('_', ' ');

        // Try to find fish ID from name
        String fishId = configManager.getFishIdByName(fishInput);
        // A failed name lookup falls back to the raw argument as an ID, with its underscores kept.
        // For example, "golden_carp" is first looked up as the name "golden carp", and only on a
        // miss is "golden_carp" tried as an ID.
        if (fishId == null) {
            // If no match found, try using the input as-is (for IDs)
            fishId = args[2];
        }

        String amountStr = args[3];
        String playerName = args[4];

        // Check if fish type exists
        if (!configManager.fishExists(fishId)) {
            // The error shows the spaced form built from the player's input, not the resolved ID.
            messageManager.sendMessage(sender, "commands.give.fish.not-exist", "fish", fishInput);
            return;
        }

        // Get clean fish name for display, falling back to the ID
        String displayName = configManager.getCleanFishName(fishId);
        // The fish check runs before amount parsing, so a bad fish name is reported even when the
        // amount is also bad.
        String fishPlaceholder = displayName != null ? displayName : fishId;

        // Parse amount
        int amount;
        try {
            // parseInt rejects decimals and values beyond the int range, such as "3000000000",
            // which land in the invalid-amount branch; zero and negatives parse but are refused
            // just below.
            amount = Integer.parseInt(amountStr);
            if (amount <= 0) {
                messageManager.sendMessage(sender, "commands.give.amount-positive");
                return;
            }
        } catch (NumberFormatException e) {
            messageManager.sendMessage(sender, "commands.give.invalid-amount", "amount", amountStr);
            return;
        }

        // Find player
        Player targetPlayer = Bukkit.getPlayer(playerName);
        // Bukkit.getPlayer only finds online players, so an offline target gets the
        // player-not-found message and nothing is given.
        if (targetPlayer == null) {
            messageManager.sendMessage(sender, "commands.give.player-not-found", "player", playerName);
            return;
        }

        // Give fish items
        FishItem fishItem = new FishItem(configManager);
        for (int i = 0; i < amount; i++) {
            // The item is built and added one unit at a time. An amount of 64 means 64 calls and
            // 64 addItem calls. Whatever addItem cannot fit into a full inventory is dropped at
            // the player's feet.
            ItemStack fish = fishItem.createFishItem(fishId, targetPlayer);
            for (ItemStack leftover : targetPlayer.getInventory().addItem(fish).values()) {
                targetPlayer.getWorld().dropItemNaturally(targetPlayer.getLocation(), leftover);
            }
        }

        // Both messages are sent only after the loop finishes, and they report the requested
        // amount even when some items ended up on the ground.
        messageManager.sendMessage(sender, "commands.give.fish.success",
                "amount", String.valueOf(amount), "fish", fishPlaceholder, "player", targetPlayer.getName());
        messageManager.sendMessage(targetPlayer, "commands.give.fish.received",
                "amount", String.valueOf(amount), "fish", fishPlaceholder, "sender", sender.getName());
    }

    /**
     * Grants fishing levels through player data rather than as items; expected form is give level
     * <amount> <player>.
     */
    private void handleGiveLevel(CommandSender sender, String[] args) {
        if (args.length < 4) {
            // The usage text is a literal here rather than a message key, so a messages reload
            // does not change it.
            sendColoredMessage(sender, "&cUsage: /fish give level <amount> <player>");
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

        // Find player
        Player targetPlayer = Bukkit.getPlayer(playerName);
        if (targetPlayer == null) {
            messageManager.sendMessage(sender, "commands.give.player-not-found", "player", playerName);
            return;
        }

        // Add levels directly
        plugin.getPlayerDataManager().addLevel(targetPlayer, amount);

        // Confirmation lines are built from literals and passed through sendColoredMessage, which
        // turns the "&a" prefix into a colour code before sending.
        sendColoredMessage(sender, "&aGave " + amount + " level(s) to " + targetPlayer.getName());
        sendColoredMessage(targetPlayer, "&aYou received " + amount + " level(s) from " + sender.getName());
    }

    /**
     * Same shape as handleGiveLevel but adds fishing XP; only the usage message comes from a
     * message key, while the amount, player and success texts are literals.
     */
    private void handleGiveXP(CommandSender sender, String[] args) {
        if (args.length < 4) {
            messageManager.sendMessage(sender, "commands.give.xp.usage", "command", "fish");
            return;
        }

        String amountStr = args[2];
        String playerName = args[3];

        // Parse amount
        int amount;
        try {
            amount = Integer.parseInt(amountStr);
            if (amount <= 0) {
                sendColoredMessage(sender, "&cAmount must be a positive number!");
                return;
            }
        } catch (NumberFormatException e) {
            sendColoredMessage(sender, "&cInvalid amount: " + amountStr);
            return;
        }

        // Find player
        Player targetPlayer = Bukkit.getPlayer(playerName);
        if (targetPlayer == null) {
            sendColoredMessage(sender, "&cPlayer not found: " + playerName);
            return;
        }

        // Add XP directly
        plugin.getPlayerDataManager().addXP(targetPlayer, amount);

        sendColoredMessage(sender, "&aGave " + amount + " XP to " + targetPlayer.getName());
        sendColoredMessage(targetPlayer, "&aYou received " + amount + " XP from " + sender.getName());
    }

    /**
     * Adds fish scales to player data, with the same argument positions and literal error texts as
     * the XP handler.
     */
    private void handleGiveFishScale(CommandSender sender, String[] args) {
        if (args.length < 4) {
            messageManager.sendMessage(sender, "commands.give.fishscale.usage", "command", "fish");
            return;
        }

        String amountStr = args[2];
        String playerName = args[3];

        // Parse amount
        int amount;
        try {
            amount = Integer.parseInt(amountStr);
            if (amount <= 0) {
                sendColoredMessage(sender, "&cAmount must be a positive number!");
                return;
            }
        } catch (NumberFormatException e) {
            sendColoredMessage(sender, "&cInvalid amount: " + amountStr);
            return;
        }

        // Find player
        Player targetPlayer = Bukkit.getPlayer(playerName);
        if (targetPlayer == null) {
            sendColoredMessage(sender, "&cPlayer not found: " + playerName);
            return;
        }

        // Add fish scales directly
        plugin.getPlayerDataManager().addFishScale(targetPlayer, amount);

        sendColoredMessage(sender, "&aGave " + amount + " fish scale(s) to " + targetPlayer.getName());
        sendColoredMessage(targetPlayer, "&aYou received " + amount + " fish scale(s) from " + sender.getName());
    }

    /**
     * Adds upgrade points to player data with the same argument positions and checks as the XP and
     * fish scale handlers.
     */
    private void handleGiveUpgradePoints(CommandSender sender, String[] args) {
        if (args.length < 4) {
            messageManager.sendMessage(sender, "commands.give.upgradepoints.usage", "command", "fish");
            return;
        }

        String amountStr = args[2];
        String playerName = args[3];

        // Parse amount
        int amount;
        try {
            amount = Integer.parseInt(amountStr);
            if (amount <= 0) {
                sendColoredMessage(sender, "&cAmount must be a positive number!");
                return;
            }
        } catch (NumberFormatException e) {
            sendColoredMessage(sender, "&cInvalid amount: " + amountStr);
            return;
        }

        // Find player
        Player targetPlayer = Bukkit.getPlayer(playerName);
        if (targetPlayer == null) {
            sendColoredMessage(sender, "&cPlayer not found: " + playerName);
            return;
        }

        // Add upgrade points directly
        plugin.getPlayerDataManager().addUpgradePoints(targetPlayer, amount);

        sendColoredMessage(sender, "&aGave " + amount + " upgrade point(s) to " + targetPlayer.getName());
        sendColoredMessage(targetPlayer, "&aYou received " + amount + " upgrade point(s) from " + sender.getName());
    }

    /**
     * Gives one of four custom drop items; expected form is give item <type> <amount> <player>.
     */
    private void handleGiveItem(CommandSender sender, String[] args) {
        if (args.length < 5) {
            messageManager.sendMessage(sender, "commands.give.item.usage", "command", "fish");
            return;
        }

        // The type is lowercased before both the validation and the switch below, so "Crab-Shell"
        // is accepted as "crab-shell".
        String itemType = args[2].toLowerCase();
        String amountStr = args[3];
        String playerName = args[4];

        // Validate item type
        if (!itemType.equals("squid-tentacle") &&
                !itemType.equals("dolphin-tail") &&
                !itemType.equals("crab-claws") &&
                !itemType.equals("crab-shell")) {
            // The four names checked here, the switch cases below and the third-argument
            // suggestions in onTabComplete must be kept in step. A name added to only one of them
            // is either rejected or never built.
            messageManager.sendMessage(sender, "commands.give.item.invalid-type", "type", itemType);
            return;
        }

        // Parse amount
        int amount;
        try {
            amount = Integer.parseInt(amountStr);
            if (amount <= 0) {
                sendColoredMessage(sender, "&cAmount must be a positive number!");
                return;
            }
        } catch (NumberFormatException e) {
            sendColoredMessage(sender, "&cInvalid amount: " + amountStr);
            return;
        }

        // Find player
        Player targetPlayer = Bukkit.getPlayer(playerName);
        if (targetPlayer == null) {
            sendColoredMessage(sender, "&cPlayer not found: " + playerName);
            return;
        }

        // Create item based on type
        ItemStack item = null;
        // Validation has already limited itemType to these four cases, so item stays null only
        // when the matching create method returns null.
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
            // The whole amount is set on one stack. Amounts above the item's max stack size are
            // passed to addItem unchanged, and any leftovers addItem returns are dropped.
            item.setAmount(amount);
            for (ItemStack leftover : targetPlayer.getInventory().addItem(item).values()) {
                targetPlayer.getWorld().dropItemNaturally(targetPlayer.getLocation(), leftover);
            }
            // The success messages use the lowercased type key as the item name, not the built
            // item's display name.
            messageManager.sendMessage(sender, "commands.give.item.success",
                    "amount", String.valueOf(amount), "item", itemType, "player", targetPlayer.getName());
            messageManager.sendMessage(targetPlayer, "commands.give.item.received",
                    "amount", String.valueOf(amount), "item", itemType, "sender", sender.getName());
        } else {
            // Nothing is given in this branch, and only the sender is told.
            messageManager.sendMessage(sender, "commands.give.item.failed", "item", itemType);
        }
    }

    /**
     * Gives enchant items built by the enchant manager; expected form is give enchant <name>
     * <amount> <player>.
     */
    private void handleGiveEnchant(CommandSender sender, String[] args) {
        if (args.length < 5) {
            messageManager.sendMessage(sender, "commands.give.enchant.usage", "command", "fish");
            return;
        }

        String enchantName = args[2];
        String amountStr = args[3];
        String playerName = args[4];

        // Validate enchant name
        if (!enchantName.equalsIgnoreCase("GoldenPlace") &&
                !enchantName.equalsIgnoreCase("MagicStorm") &&
                !enchantName.equalsIgnoreCase("Feeding") &&
                !enchantName.equalsIgnoreCase("BiomeTeleportation") &&
                !enchantName.equalsIgnoreCase("CrabBait") &&
                !enchantName.equalsIgnoreCase("ProfessionalFisher") &&
                !enchantName.equalsIgnoreCase("SharpBait")) {
            // Matching is case-insensitive, so "sharpbait" and "SHARPBAIT" both pass. The same
            // seven names appear in the normalization chain below and in onTabComplete's
            // suggestions.
            messageManager.sendMessage(sender, "commands.give.enchant.invalid-name", "enchant", enchantName);
            return;
        }

        // Normalize enchant name to its canonical casing
        if (enchantName.equalsIgnoreCase("goldenplace"))
            enchantName = "GoldenPlace";
        else if (enchantName.equalsIgnoreCase("magicstorm"))
            enchantName = "MagicStorm";
        else if (enchantName.equalsIgnoreCase("feeding"))
            enchantName = "Feeding";
        else if (enchantName.equalsIgnoreCase("biometeleportation"))
            enchantName = "BiomeTeleportation";
        else if (enchantName.equalsIgnoreCase("crabbait"))
            enchantName = "CrabBait";
        else if (enchantName.equalsIgnoreCase("professionalfisher"))
            enchantName = "ProfessionalFisher";
        else if (enchantName.equalsIgnoreCase("sharpbait"))
            enchantName = "SharpBait";

        // Parse amount
        int amount;
        // Name validation and normalization run before amount parsing, so from here on enchantName
        // always holds one of the seven canonical spellings; for example, "crabbait" has become
        // "CrabBait".
        try {
            amount = Integer.parseInt(amountStr);
            if (amount <= 0) {
                sendColoredMessage(sender, "&cAmount must be a positive number!");
                return;
            }
        } catch (NumberFormatException e) {
            sendColoredMessage(sender, "&cInvalid amount: " + amountStr);
            return;
        }

        // Find player
        Player targetPlayer = Bukkit.getPlayer(playerName);
        if (targetPlayer == null) {
            sendColoredMessage(sender, "&cPlayer not found: " + playerName);
            return;
        }

        // Create enchant item using EnchantManager
        for (int i = 0; i < amount; i++) {
            // A new item is requested for every unit, so an amount of 10 makes 10 create calls and
            // 10 addItem calls.
            ItemStack enchantItem = plugin.getEnchantManager().createEnchantItem(enchantName);
            // A null on any pass stops the loop. Items from earlier passes stay with the player,
            // the sender gets the failure text, and neither success message is sent.
            if (enchantItem == null) {
                sendColoredMessage(sender, "&cFailed to create enchant item: " + enchantName);
                return;
            }
            for (ItemStack leftover : targetPlayer.getInventory().addItem(enchantItem).values()) {
                targetPlayer.getWorld().dropItemNaturally(targetPlayer.getLocation(), leftover);
            }
        }

        // Both confirmation texts use the canonical name rather than the spelling the sender
        // typed.
        sendColoredMessage(sender, "&aGave " + amount + " " + enchantName + " enchant(s) to " + targetPlayer.getName());
        sendColoredMessage(targetPlayer,
                "&aYou received " + amount + " " + enchantName + " enchant(s) from " + sender.getName());
    }

    /**
     * Literal-text counterpart to messageManager.sendMessage. Null or empty text is silently
     * dropped; otherwise the "&" codes in the literal go through MrLibColors.colorize before
     * sending.
     */
    private void sendColoredMessage(CommandSender sender, String message) {
        if (message == null || message.isEmpty()) {
            return;
        }
        // Colorize through MrLibColors
        sender.sendMessage(MrLibColors.colorize(message));
    }

    /**
     * Expected form is take <type> <amount> <player>; unlike give, the type and its arguments are
     * all parsed here rather than in per-type handlers.
     */
    private void handleTakeCommand(CommandSender sender, String[] args) {
        if (args.length < 4) {
            messageManager.sendMessage(sender, "commands.take.usage", "command", "fish");
            return;
        }

        String type = args[1].toLowerCase();
        String amountStr = args[2];
        String playerName = args[3];

        // Validate type
        if (!type.equals("level") && !type.equals("fishscales")) {
            // Only "level" and "fishscales" are accepted, and the plural differs from give's
            // "fishscale".
            messageManager.sendMessage(sender, "commands.take.invalid-type", "type", type);
            return;
        }

        // Parse amount
        int amount;
        try {
            amount = Integer.parseInt(amountStr);
            if (amount <= 0) {
                // Take uses its own message keys for amount and player errors, separate from the
                // give keys.
                messageManager.sendMessage(sender, "commands.take.amount-positive");
                return;
            }
        } catch (NumberFormatException e) {
            messageManager.sendMessage(sender, "commands.take.invalid-amount", "amount", amountStr);
            return;
        }

        // Find player
        Player targetPlayer = Bukkit.getPlayer(playerName);
        if (targetPlayer == null) {
            messageManager.sendMessage(sender, "commands.take.player-not-found", "player", playerName);
            return;
        }

        switch (type) {
            case "level":
                // Calculate how many levels to actually take (can't go below 1)
                int currentLevel = plugin.getPlayerDataManager().getLevel(targetPlayer);
                // Levels never go below 1. With level 5 and amount 10, max(0, 4) is 4 and min(10,
                // 4) takes 4, leaving level 1; at level 1 or 0 the result is 0 and the
                // insufficient branch runs.
                int levelsToTake = Math.min(amount, Math.max(0, currentLevel - 1));

                if (levelsToTake > 0) {
                    // The new level is written straight into player data rather than through an
                    // add method. XP is then cleared even when fewer levels were taken than
                    // requested.
                    plugin.getPlayerDataManager().getPlayerData(targetPlayer).setFishingLevel(currentLevel - levelsToTake);
                    // Reset XP to 0 when level is taken
                    plugin.getPlayerDataManager().getPlayerData(targetPlayer).setFishingXP(0);

                    messageManager.sendMessage(sender, "commands.take.level.success",
                            "amount", String.valueOf(levelsToTake), "player", targetPlayer.getName());
                    // The reported amount is levelsToTake, which can be smaller than the requested
                    // amount.
                    messageManager.sendMessage(targetPlayer, "commands.take.level.removed",
                            "amount", String.valueOf(levelsToTake), "sender", sender.getName());
                } else {
                    messageManager.sendMessage(sender, "commands.take.level.insufficient", "player",
                            targetPlayer.getName());
                }
                break;
            case "fishscales":
                // Try to remove fish scales
                boolean success = plugin.getPlayerDataManager().removeFishScale(targetPlayer, amount);

                // The boolean from removeFishScale picks the message. On false, only the sender
                // hears about it and the target is not told.
                if (success) {
                    // The requested amount is reported unchanged.
                    messageManager.sendMessage(sender, "commands.take.fishscales.success",
                            "amount", String.valueOf(amount), "player", targetPlayer.getName());
                    messageManager.sendMessage(targetPlayer, "commands.take.fishscales.removed",
                            "amount", String.valueOf(amount), "sender", sender.getName());
                } else {
                    messageManager.sendMessage(sender, "commands.take.fishscales.insufficient", "player",
                            targetPlayer.getName());
                }
                break;
        }
    }

    /**
     * Suggestions depend on how many arguments are typed so far and on the same permission nodes
     * onCommand checks, so senders are not offered give, take or reload without the matching node.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();

        // The first word gets subcommands plus, for admins, online player names, matching
        // onCommand's default branch that opens another player's menu.
        if (args.length == 1) {
            // First argument - subcommands and player names
            List<String> subcommands = Arrays.asList("menu", "reload", "give", "take");

            for (String subcommand : subcommands) {
                // Only this branch filters candidates by case-insensitive prefix; for example,
                // typing "g" offers "give" to a sender with the give permission. The deeper
                // branches return their full lists unfiltered.
                if (subcommand.toLowerCase().startsWith(args[0].toLowerCase())) {
                    // "menu" has no permission check, just as onCommand only requires the sender
                    // to be a player for it.
                    if (subcommand.equals("reload") && !sender.hasPermission("mrultimatefishing.reload")) {
                        continue;
                    }
                    if (subcommand.equals("give") && !sender.hasPermission("mrultimatefishing.give")) {
                        continue;
                    }
                    if (subcommand.equals("take") && !sender.hasPermission("mrultimatefishing.take")) {
                        continue;
                    }
                    completions.add(subcommand);
                }
            }

            // Add online player names if admin
            if (sender.hasPermission("mrultimatefishing.admin")) {
                for (Player player : plugin.getServer().getOnlinePlayers()) {
                    if (player.getName().toLowerCase().startsWith(args[0].toLowerCase())) {
                        completions.add(player.getName());
                    }
                }
            }
        } else if (args.length == 2 && args[0].equalsIgnoreCase("give")) {
            // Second argument after "give" - give type
            if (sender.hasPermission("mrultimatefishing.give")) {
                // These seven types must match the cases in handleGiveCommand.
                completions.addAll(Arrays.asList("fish", "level", "xp", "fishscale", "upgradepoints", "item", "enchant"));
            }
        } else if (args.length == 2 && args[0].equalsIgnoreCase("take")) {
            // Second argument after "take" - type
            if (sender.hasPermission("mrultimatefishing.take")) {
                completions.addAll(Arrays.asList("level", "fishscales"));
            }
        } else if (args.length == 3 && args[0].equalsIgnoreCase("give")) {
            // Third argument after "give" - depends on type
            if (sender.hasPermission("mrultimatefishing.give")) {
                String subType = args[1].toLowerCase();
                if (subType.equals("fish")) {
                    // Add fish suggestions
                    completions.addAll(configManager.getFishCommandSuggestions());
                } else if (subType.equals("item")) {
                    // Add custom items
                    completions.addAll(Arrays.asList("squid-tentacle", "dolphin-tail", "crab-claws", "crab-shell"));
                } else if (subType.equals("enchant")) {
                    // Add enchant names
                    completions.addAll(
                            Arrays.asList("GoldenPlace", "MagicStorm", "Feeding", "BiomeTeleportation", "CrabBait",
                                    "ProfessionalFisher", "SharpBait"));
                } else if (subType.equals("level") || subType.equals("xp") || subType.equals("fishscale")
                        || subType.equals("upgradepoints")) {
                    // These numbers are only sample values; any positive int typed here is
                    // accepted.
                    completions.addAll(Arrays.asList("1", "5", "10", "100"));
                }
            }
        } else if (args.length == 3 && args[0].equalsIgnoreCase("take")) {
            // Third argument after "take" - amount
            if (sender.hasPermission("mrultimatefishing.take")) {
                completions.addAll(Arrays.asList("1", "5", "10", "100"));
            }
        } else if (args.length == 4 && args[0].equalsIgnoreCase("give")) {
            // Fourth argument after "give" - amount (for fish/item/enchant) or player name
            if (sender.hasPermission("mrultimatefishing.give")) {
                // The fourth position means different things by type. Fish, item and enchant still
                // expect an amount here, while level, xp, fishscale and upgradepoints already
                // expect the player name.
                String subType = args[1].toLowerCase();
                if (subType.equals("fish") || subType.equals("item") || subType.equals("enchant")) {
                    // For items, 64 becomes the amount on one stack; for fish and enchants, it
                    // means 64 separate additions.
                    completions.addAll(Arrays.asList("1", "5", "10", "64"));
                } else if (subType.equals("level") || subType.equals("xp") || subType.equals("fishscale")
                        || subType.equals("upgradepoints")) {
                    // Add online player names
                    completions.addAll(Bukkit.getOnlinePlayers().stream()
                            .map(Player::getName)
                            .collect(Collectors.toList()));
                }
            }
        } else if (args.length == 5 && args[0].equalsIgnoreCase("give") &&
                (args[1].equalsIgnoreCase("fish") || args[1].equalsIgnoreCase("item")
                        || args[1].equalsIgnoreCase("enchant"))) {
            // Fifth argument after "give fish/item/enchant" - player name
            if (sender.hasPermission("mrultimatefishing.give")) {
                // Only fish, item and enchant take a fifth argument, so a fifth word after any
                // other give type gets no suggestions.
                completions.addAll(Bukkit.getOnlinePlayers().stream()
                        .map(Player::getName)
                        .collect(Collectors.toList()));
            }
        } else if (args.length == 4 && args[0].equalsIgnoreCase("take")) {
            // Fourth argument after "take" - player name
            if (sender.hasPermission("mrultimatefishing.take")) {
                // This branch is tested after the give branches, but the two never overlap because
                // their first argument differs.
                completions.addAll(Bukkit.getOnlinePlayers().stream()
                        .map(Player::getName)
                        .collect(Collectors.toList()));
            }
        }

        // An empty list, rather than null, is returned when nothing applies, so Bukkit does not
        // fill in its default player-name suggestions.
        return completions;
    }
}
