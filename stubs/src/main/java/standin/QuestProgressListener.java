// Part of the stand-in plug-in "MrCommunityQuest": receives the quest progress the plug-in sends by reflection
// (same method names and parameter types as its calls), keeps it per player and kind, and prints each call.
// Our own code.
package standin;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class QuestProgressListener {

    /** Player UUID -> (kind -> amount so far). Kinds are the method names, some also per fish / rarity / name. */
    private final Map<UUID, Map<String, Double>> progress = new ConcurrentHashMap<>();

    public void processFishCatch(Player player, String fishId, String rarity) {
        add(player, "processFishCatch", 1);
        add(player, "processFishCatch:" + rarity, 1);
        print("processFishCatch", player, fishId + " " + rarity);
    }

    public void processFishGutting(Player player, int fishCount, int fishScales) {
        add(player, "processFishGutting", fishCount);
        add(player, "processFishGutting:scales", fishScales);
        print("processFishGutting", player, fishCount + " " + fishScales);
    }

    public void processFishSelling(Player player, int fishCount, double moneyEarned) {
        add(player, "processFishSelling", fishCount);
        add(player, "processFishSelling:money", moneyEarned);
        print("processFishSelling", player, fishCount + " " + moneyEarned);
    }

    public void processTotemActivation(Player player) {
        add(player, "processTotemActivation", 1);
        print("processTotemActivation", player, "");
    }

    public void processEnchantCrafting(Player player, String enchantName) {
        add(player, "processEnchantCrafting", 1);
        add(player, "processEnchantCrafting:" + enchantName, 1);
        print("processEnchantCrafting", player, enchantName);
    }

    public void processEnchantApplication(Player player, String enchantName) {
        add(player, "processEnchantApplication", 1);
        add(player, "processEnchantApplication:" + enchantName, 1);
        print("processEnchantApplication", player, enchantName);
    }

    public void processProcessUpgrade(Player player, String upgradeType) {
        add(player, "processProcessUpgrade", 1);
        add(player, "processProcessUpgrade:" + upgradeType, 1);
        print("processProcessUpgrade", player, upgradeType);
    }

    public void processFishScalesEarning(Player player, int amount) {
        add(player, "processFishScalesEarning", amount);
        print("processFishScalesEarning", player, String.valueOf(amount));
    }

    public void processFishLevelEarning(Player player, int levels) {
        add(player, "processFishLevelEarning", levels);
        print("processFishLevelEarning", player, String.valueOf(levels));
    }

    public void processSpecificFishCatch(Player player, String fishId) {
        add(player, "processSpecificFishCatch", 1);
        add(player, "processSpecificFishCatch:" + fishId, 1);
        print("processSpecificFishCatch", player, fishId);
    }

    private void add(Player player, String kind, double amount) {
        progress.computeIfAbsent(player.getUniqueId(), k -> new ConcurrentHashMap<>()).merge(kind, amount, Double::sum);
    }

    private void print(String method, Player player, String args) {
        Bukkit.getConsoleSender().sendMessage(("[MrCommunityQuest] " + method + " " + player.getName() + " " + args).trim());
    }
}
