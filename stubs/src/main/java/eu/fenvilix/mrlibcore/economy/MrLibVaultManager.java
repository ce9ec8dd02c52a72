// Working replacement for the maker's MrLibCore class MrLibVaultManager, written from the plug-in's calls:
// an economy keeping a balance per player UUID, saved in MrLibCore's data folder as balances.yml the way a
// Vault economy keeps its accounts. Bodies are our own.
package eu.fenvilix.mrlibcore.economy;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public final class MrLibVaultManager {

    private static final MrLibVaultManager INSTANCE = new MrLibVaultManager();

    private final Map<UUID, Double> balances = new ConcurrentHashMap<>();
    /** balances.yml, or null while nothing has been loaded (balances then live in memory only). */
    private File file;

    private MrLibVaultManager() {
    }

    public static MrLibVaultManager getInstance() {
        return INSTANCE;
    }

    public double getBalance(Player player) {
        return balances.getOrDefault(player.getUniqueId(), 0.0);
    }

    /** Sets the balance outright (the economy's own command). */
    public synchronized void setBalance(Player player, double amount) {
        balances.put(player.getUniqueId(), amount);
        save();
    }

    public boolean hasEnough(Player player, double amount) {
        return getBalance(player) >= amount;
    }

    /** Adds money; a negative amount fails, as in Vault. */
    public synchronized boolean deposit(Player player, double amount) {
        if (player == null || amount < 0) {
            return false;
        }
        balances.merge(player.getUniqueId(), amount, Double::sum);
        save();
        return true;
    }

    /** Takes money; a negative amount or too little money fails and changes nothing. */
    public synchronized boolean withdraw(Player player, double amount) {
        if (player == null || amount < 0 || !hasEnough(player, amount)) {
            return false;
        }
        balances.merge(player.getUniqueId(), -amount, Double::sum);
        save();
        return true;
    }

    /** Loads balances.yml from the given data folder, forgetting the balances held so far (stand-in MrLibCore's onEnable). */
    public synchronized void load(File dataFolder) {
        balances.clear();
        file = new File(dataFolder, "balances.yml");
        if (!file.exists()) {
            return;
        }
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            Object data = new Yaml().load(reader);
            if (data instanceof Map<?, ?> map) {
                for (Map.Entry<?, ?> e : map.entrySet()) {
                    if (e.getValue() instanceof Number n) {
                        balances.put(UUID.fromString(String.valueOf(e.getKey())), n.doubleValue());
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            Bukkit.getConsoleSender().sendMessage("[MrLibCore] Could not read " + file + ": " + e.getMessage());
        }
    }

    /** Writes every balance to balances.yml (after each change, and on the stand-in MrLibCore's onDisable). */
    public synchronized void save() {
        if (file == null) {
            return;
        }
        Map<String, Double> out = new TreeMap<>();
        balances.forEach((uuid, amount) -> out.put(uuid.toString(), amount));
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        try {
            file.getParentFile().mkdirs();
            try (Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
                new Yaml(options).dump(out, writer);
            }
        } catch (IOException e) {
            Bukkit.getConsoleSender().sendMessage("[MrLibCore] Could not save " + file + ": " + e.getMessage());
        }
    }
}
