/*
 * Exposes fishing stats and leaderboards as placeholders under the "muf" identifier through the
 * MrLib placeholder registry. The per-player placeholders read current values from
 * PlayerDataManager. The top placeholder parses its parameters, then builds or reuses a
 * leaderboard from the YAML files in the playerdata folder. It picks an entry by rank or by the
 * requesting player. Leaderboards are cached per type for 30 seconds in a concurrent map, so
 * rankings may lag stored data by up to that interval.
 */
package eu.fenvilix.mrultimatefishing.integrations;

import eu.fenvilix.mrlibcore.placeholders.MrLibRegisterPlaceholders;
import eu.fenvilix.mrultimatefishing.MrUltimateFishing;
import eu.fenvilix.mrultimatefishing.PlayerDataManager;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public class PlaceholderAPIIntegration {
    private final MrUltimateFishing plugin;
    private final PlayerDataManager data;

    // cache pro top-lists
    private final Map<String, CachedLeaderboard> cache = new ConcurrentHashMap<>();
    /**
     * Thirty seconds in milliseconds; a cached list older than this is rebuilt on the next
     * request.
     */
    private final long CACHE_TTL_MS = 30_000L;

    public PlaceholderAPIIntegration(MrUltimateFishing plugin) {
        this.plugin = plugin;
        // The data manager is captured once at construction, so it must already exist when this
        // object is created.
        this.data = plugin.getPlayerDataManager();
    }

    public void register() {
        // Register each placeholder individually using MrLib API

        // %muf_level%
        MrLibRegisterPlaceholders.register("muf", "level", (player, params) -> {
            // A null player or a player with no loaded data yields an empty string; the other
            // per-player placeholders follow the same rule.
            if (player == null) return "";
            PlayerDataManager.PlayerData pd = data.getPlayerData(player.getUniqueId());
            return pd != null ? String.valueOf(pd.getFishingLevel()) : "";
        });

        // %muf_xp%
        MrLibRegisterPlaceholders.register("muf", "xp", (player, params) -> {
            if (player == null) return "";
            PlayerDataManager.PlayerData pd = data.getPlayerData(player.getUniqueId());
            return pd != null ? String.valueOf(pd.getFishingXP()) : "";
        });

        // %muf_normal_fishscales%
        MrLibRegisterPlaceholders.register("muf", "normal_fishscales", (player, params) -> {
            if (player == null) return "";
            PlayerDataManager.PlayerData pd = data.getPlayerData(player.getUniqueId());
            return pd != null ? String.valueOf(pd.getFishScale()) : "";
        });

        // %muf_formatted_fishscales%
        MrLibRegisterPlaceholders.register("muf", "formatted_fishscales", (player, params) -> {
            if (player == null) return "";
            PlayerDataManager.PlayerData pd = data.getPlayerData(player.getUniqueId());
            // Uses US grouping regardless of server locale, so 1234567 scales renders as
            // "1,234,567".
            return pd != null ? NumberFormat.getInstance(Locale.US).format(pd.getFishScale()) : "";
        });

        // %muf_catchcount%
        MrLibRegisterPlaceholders.register("muf", "catchcount", (player, params) -> {
            if (player == null) return "";
            PlayerDataManager.PlayerData pd = data.getPlayerData(player.getUniqueId());
            return pd != null ? String.valueOf(pd.getTotalFishCaught()) : "";
        });

        // %muf_upgradepoints%
        MrLibRegisterPlaceholders.register("muf", "upgradepoints", (player, params) -> {
            if (player == null) return "";
            PlayerDataManager.PlayerData pd = data.getPlayerData(player.getUniqueId());
            return pd != null ? String.valueOf(pd.getUpgradePoints()) : "";
        });

        // %muf_top_<mode>_<type>_<position|me>%
        MrLibRegisterPlaceholders.register("muf", "top", (player, params) -> {
            // params needs at least three underscore-separated parts: mode, type, position. For
            // example, "name_catch_1" gives the top catcher's name and "value_level_me" the
            // caller's level. Extra parts are ignored, and any mode other than "name" returns the
            // numeric value.
            if (params == null || params.isEmpty()) return "";
            String[] parts = params.split("_");
            if (parts.length < 3) return "";
            String mode = parts[0];
            String typeStr = parts[1];
            String posStr = parts[2];

            LeaderboardType type = LeaderboardType.fromString(typeStr);
            if (type == null) return "";

            List<LBEntry> list = getLeaderboard(type);
            if (list.isEmpty()) return "";

            // "me" needs a player, and that player must have a playerdata file; otherwise the
            // result is empty.
            if ("me".equalsIgnoreCase(posStr)) {
                if (player == null) return "";
                int idx = getPlayerIndex(list, player.getUniqueId());
                if (idx == -1) return "";
                LBEntry e = list.get(idx);
                return "name".equals(mode) ? e.name : String.valueOf(e.value);
            } else {
                int pos;
                try {
                    pos = Integer.parseInt(posStr);
                } catch (NumberFormatException ex) {
                    return "";
                }
                // Positions are 1-based, so 1 maps to index 0. Zero, negative numbers and
                // positions past the end give an empty string.
                if (pos <= 0 || pos > list.size()) return "";
                LBEntry e = list.get(pos - 1);
                return "name".equals(mode) ? e.name : String.valueOf(e.value);
            }
        });
    }

    /**
     * Linear scan returning the first index whose UUID matches, or -1. Because the list is sorted,
     * index 0 is rank 1.
     */
    private int getPlayerIndex(List<LBEntry> list, UUID uuid) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).uuid.equals(uuid)) return i;
        }
        return -1;
    }

    /**
     * Returns the cached list object itself; the callers here only read it.
     */
    private List<LBEntry> getLeaderboard(LeaderboardType type) {
        String key = type.name();
        CachedLeaderboard cached = cache.get(key);
        long now = System.currentTimeMillis();
        // Expiry is checked only on read, so nothing is rebuilt without a request.
        if (cached != null && (now - cached.timestamp) < CACHE_TTL_MS) {
            return cached.entries;
        }

        File dir = new File(plugin.getDataFolder(), "playerdata");
        File[] files = dir.listFiles((d, name) -> name.endsWith(".yml"));
        // listFiles returns null when the folder is missing or unreadable. An empty list is
        // cached, so the disk is not scanned again until the TTL lapses.
        if (files == null) {
            cache.put(key, new CachedLeaderboard(now, Collections.emptyList()));
            return Collections.emptyList();
        }

        List<LBEntry> entries = new ArrayList<>(files.length);
        for (File f : files) {
            try {
                // Strips the 4-character ".yml" suffix. A name that is not a UUID makes fromString
                // throw, and the catch below skips that file.
                String uuidStr = f.getName().substring(0, f.getName().length() - 4);
                UUID uuid = UUID.fromString(uuidStr);
                FileConfiguration cfg = YamlConfiguration.loadConfiguration(f);

                long value;
                switch (type) {
                    case CATCH: value = cfg.getLong("total-fish-caught", 0L); break;
                    case FISHSCALE: value = cfg.getLong("fish-scale", 0L); break;
                    // Level defaults to 1 when the key is absent, while catch count and scales
                    // default to 0.
                    case LEVEL: value = cfg.getLong("fishing-level", 1L); break;
                    default: value = 0L;
                }

                // Falls back to the UUID text when the server has no name for that player.
                String name = Optional.ofNullable(Bukkit.getOfflinePlayer(uuid).getName()).orElse(uuid.toString());
                entries.add(new LBEntry(uuid, name, value));
            } catch (Exception ignored) {
                // přeskočí poškozené soubory
            }
        }

        // Highest value first. List.sort is stable, so tied players keep the directory listing
        // order.
        entries.sort(Comparator.<LBEntry>comparingLong(e -> e.value).reversed());
        cache.put(key, new CachedLeaderboard(now, entries));
        return entries;
    }

    /**
     * The kinds selected by the second parameter part. fromString matches the lowercase id
     * case-insensitively and returns null for unknown text, which the top placeholder turns into
     * an empty string.
     */
    private enum LeaderboardType {
        CATCH("catch"),
        FISHSCALE("fishscale"),
        LEVEL("level");

        final String id;
        LeaderboardType(String id) { this.id = id; }

        static LeaderboardType fromString(String s) {
            for (LeaderboardType t : values()) {
                if (t.id.equalsIgnoreCase(s)) return t;
            }
            return null;
        }
    }

    private static class LBEntry {
        final UUID uuid;
        final String name;
        final long value;
        LBEntry(UUID uuid, String name, long value) {
            this.uuid = uuid; this.name = name; this.value = value;
        }
    }

    /**
     * The timestamp is when the list was built; it is compared against CACHE_TTL_MS on each read.
     */
    private static class CachedLeaderboard {
        final long timestamp;
        final List<LBEntry> entries;
        CachedLeaderboard(long timestamp, List<LBEntry> entries) {
            this.timestamp = timestamp;
            this.entries = entries;
        }
    }
}
