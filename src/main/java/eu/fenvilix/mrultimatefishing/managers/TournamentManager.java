/*
 * Runs timed fishing competitions. A clock-based scheduler or a direct call picks an event section
 * from tournaments.yml, builds a Tournament snapshot from it, resets per-player stats, shows a
 * boss bar and broadcasts start messages. While a tournament is active, listeners feed catches and
 * other actions into PlayerTournamentData. A one-second timer counts down, updates the bar and
 * sends progress messages at precomputed remaining times. When the countdown reaches zero,
 * endTournament ranks players by the tournament's scoring type, runs reward commands from the
 * console, sends end messages, then clears the active tournament and stats; a null
 * activeTournament is what allows the next start.
 */
package eu.fenvilix.mrultimatefishing.managers;

import eu.fenvilix.mrlibcore.utils.MrLibColors;
import eu.fenvilix.mrultimatefishing.MrUltimateFishing;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

/**
 * Fishing tournament system with automatic scheduling, score tracking, boss bar and rewards
 */
public class TournamentManager {
    
    private final MrUltimateFishing plugin;
    /**
     * Reread by reloadConfig, but a running Tournament keeps the section it was built from, so a
     * reload only affects tournaments started afterwards.
     */
    private FileConfiguration tournamentConfig;
    private File tournamentFile;
    
    // Active tournament data
    private Tournament activeTournament;
    /**
     * Countdown task of the active tournament; endTournament cancels and clears it, while shutdown
     * only cancels it.
     */
    private BukkitTask tournamentTask;
    /**
     * Minute-polling task that starts tournaments at configured clock times; it stays null when
     * the constructor finds the scheduler disabled or no times listed.
     */
    private BukkitTask autoStartTask;
    
    // BossBar data
    private BossBar tournamentBossBar;
    
    // Per-player tournament stats
    private final Map<UUID, PlayerTournamentData> playerData = new ConcurrentHashMap<>();
    
    public TournamentManager(MrUltimateFishing plugin) {
        this.plugin = plugin;
        loadConfig();
        // The config must be loaded before the scheduler starts, because the scheduler reads its
        // enabled flag and start times from it.
        startAutoTournamentScheduler();
    }
    
    /**
     * Load tournament configuration
     */
    private void loadConfig() {
        tournamentFile = new File(plugin.getDataFolder(), "tournaments.yml");
        // On first run the bundled tournaments.yml is copied out of the plugin jar; an existing
        // file is never overwritten.
        if (!tournamentFile.exists()) plugin.saveResource("tournaments.yml", false);
        tournamentConfig = YamlConfiguration.loadConfiguration(tournamentFile);
    }
    
    /**
     * Reload tournament configuration
     */
    public void reloadConfig() {
        // Rereads the same file but, unlike loadConfig, does not copy the bundled default again.
        tournamentConfig = YamlConfiguration.loadConfiguration(tournamentFile);
        
        // Restart auto scheduler with new config
        if (autoStartTask != null) {
            // Cancelling first keeps two schedulers from polling at once; the replacement may not
            // start at all if the reloaded config disables it or lists no times.
            autoStartTask.cancel();
        }
        startAutoTournamentScheduler();
    }
    
    /**
     * Start automatic tournament scheduler
     */
    private void startAutoTournamentScheduler() {
        // A disabled or empty configuration schedules nothing, so tournaments then start only
        // through explicit startTournament or startRandomTournament calls.
        if (!tournamentConfig.getBoolean("MrUltimateFishing.Enabled", true)) {
            return;
        }
        
        String timesString = tournamentConfig.getString("MrUltimateFishing.Tournaments-Starting", "");
        if (timesString.isEmpty()) {
            return;
        }
        
        // Start times are a comma-separated list of 24-hour clock times, split once here and
        // captured by the task; for example "8:30, 20" yields 08:30 and 20:00.
        String[] times = timesString.split(",");
        
        // Check every minute for tournament start times
        autoStartTask = new BukkitRunnable() {
            @Override
            public void run() {
                // Uses the server's local time and compares only hour and minute; with the
                // 1200-tick period, a start fires when a poll lands inside the matching minute.
                Calendar now = Calendar.getInstance();
                int currentHour = now.get(Calendar.HOUR_OF_DAY);
                int currentMinute = now.get(Calendar.MINUTE);
                
                for (String timeStr : times) {
                    try {
                        String[] timeParts = timeStr.trim().split(":");
                        int hour = Integer.parseInt(timeParts[0]);
                        // A missing minute part means the top of the hour; a non-numeric part goes
                        // to the outer catch, and only that entry is skipped.
                        int minute = timeParts.length > 1 ? Integer.parseInt(timeParts[1]) : 0;
                        
                        if (currentHour == hour && currentMinute == minute) {
                            // Check if tournament is already running
                            if (activeTournament == null) {
                                // A non-numeric event key is reported as such, not as a bad time.
                                try {
                                    startRandomTournament();
                                } catch (NumberFormatException e) {
                                    plugin.getLogger().warning("Invalid tournament id: " + e.getMessage());
                                }
                                // Returning after a start ends this poll, so later entries
                                // matching the same minute are not checked.
                                return;
                            }
                        }
                    } catch (NumberFormatException e) {
                        plugin.getLogger().warning("Invalid tournament time format: " + timeStr);
                    }
                }
            }
        }.runTaskTimer(plugin, 0L, 1200L); // Check every minute
    }
    
    /**
     * Start a tournament by ID
     */
    public void startTournament(int tournamentId) {
        // Only one tournament may run; a second start request is logged and dropped rather than
        // queued.
        if (activeTournament != null) {
            plugin.getLogger().info("Tournament already active!");
            return;
        }
        
        // Events are keyed by numeric id under MrUltimateFishing.Events, so id 2 reads the section
        // MrUltimateFishing.Events.2.
        ConfigurationSection tournamentSection = tournamentConfig.getConfigurationSection("MrUltimateFishing.Events." + tournamentId);
        if (tournamentSection == null) {
            plugin.getLogger().warning("Tournament with ID " + tournamentId + " not found!");
            return;
        }
        
        // An unknown Type name makes TournamentType.valueOf throw IllegalArgumentException before
        // this assignment, so activeTournament stays null and no bar, message or timer follows.
        activeTournament = new Tournament(tournamentId, tournamentSection);
        // Stats from any earlier run are discarded so that scores count only from this start.
        playerData.clear();
        
        // Create BossBar
        createBossBar();
        
        // Send start messages
        sendTournamentMessages("Start", activeTournament.timeToEnd);
        
        // Start tournament timer
        startTournamentTimer();
        
        plugin.getLogger().info("Tournament " + tournamentId + " started!");
    }
    
    /**
     * Start a random tournament
     */
    public void startRandomTournament() {
        ConfigurationSection eventsSection = tournamentConfig.getConfigurationSection("MrUltimateFishing.Events");
        if (eventsSection == null) {
            return;
        }
        
        Set<String> eventKeys = eventsSection.getKeys(false);
        if (eventKeys.isEmpty()) {
            return;
        }
        
        String[] eventArray = eventKeys.toArray(new String[0]);
        // Each configured event key has an equal chance; the key must be numeric because it is
        // parsed into the id that startTournament looks up again.
        int randomIndex = new Random().nextInt(eventArray.length);
        int tournamentId = Integer.parseInt(eventArray[randomIndex]);
        
        startTournament(tournamentId);
    }
    
    /**
     * End the current tournament
     */
    public void endTournament() {
        // A call with no tournament active does nothing.
        if (activeTournament == null) {
            return;
        }
        
        // Cancel tasks
        if (tournamentTask != null) {
            // Clearing the field lets shutdown skip a task that has already finished.
            tournamentTask.cancel();
            tournamentTask = null;
        }
        
        // Remove BossBar
        if (tournamentBossBar != null) {
            tournamentBossBar.removeAll();
            tournamentBossBar = null;
        }
        
        // Calculate winners and give rewards
        calculateWinners();
        
        // Send end messages
        sendTournamentMessages("End", activeTournament.timeToEnd);
        
        // Give participation rewards
        giveParticipationRewards();
        
        // Clear data
        activeTournament = null;
        // The rewards and end messages above still read activeTournament and playerData, so both
        // may only be cleared after them; clearing them earlier would leave nobody ranked and no
        // tournament to read messages from.
        playerData.clear();
        
        plugin.getLogger().info("Tournament ended!");
    }
    
    /**
     * Create and setup BossBar for tournament
     */
    private void createBossBar() {
        // The bar exists only when the event has a Bossbar section whose Enabled flag is not
        // false; otherwise tournamentBossBar stays null, and the timer and catch handler skip
        // every bar update.
        if (!activeTournament.bossbarEnabled) {
            return;
        }
        
        // Parse BossBar parameters
        BarColor color;
        try {
            // Names are matched case-insensitively against Bukkit's enum constants, and any
            // unknown color falls back to PINK.
            color = BarColor.valueOf(activeTournament.bossbarColor.toUpperCase());
        } catch (IllegalArgumentException e) {
            color = BarColor.PINK;
        }
        
        BarStyle style;
        try {
            // The default PROGRESS names no BarStyle constant, so it resolves to SOLID here, as
            // does any other unknown style.
            style = BarStyle.valueOf(activeTournament.bossbarType.toUpperCase());
        } catch (IllegalArgumentException e) {
            style = BarStyle.SOLID;
        }
        
        // Create BossBar
        String message = activeTournament.bossbarMessage.replace("[EndEvent]", String.valueOf(activeTournament.timeToEnd));
        // The title first shows the full length in minutes; the timer rewrites it every second.
        tournamentBossBar = Bukkit.createBossBar(MrLibColors.colorize(message), color, style, new BarFlag[0]);
        tournamentBossBar.setProgress(1.0);
        
        // Add all online players
        for (Player player : Bukkit.getOnlinePlayers()) {
            // Players who join later are not added here; onFishCatch adds them when they first
            // catch a fish.
            tournamentBossBar.addPlayer(player);
        }
    }
    
    /**
     * Start the tournament timer with progress updates
     */
    private void startTournamentTimer() {
        tournamentTask = new BukkitRunnable() {
            // Seconds remaining, starting from the tournament length; for example, 15 minutes
            // gives 900.
            private int timeLeft = activeTournament.timeToEnd * 60; // Convert minutes to seconds
            // Built once per tournament; entries are removed as they fire, so each progress
            // message goes out only once.
            private Set<Integer> progressTimes = calculateProgressTimes();
            
            @Override
            public void run() {
                // The first run happens immediately with delay 0 and decrements first, so a
                // 900-second tournament shows 899 on its first tick and ends on its 900th.
                timeLeft--;
                
                // Update BossBar
                if (tournamentBossBar != null) {
                    // The fraction of time left is clamped at zero because Bukkit's
                    // BossBar.setProgress rejects values outside 0 to 1.
                    double progress = (double) timeLeft / (activeTournament.timeToEnd * 60);
                    tournamentBossBar.setProgress(Math.max(0.0, progress));
                    
                    // Update title with time left
                    String message = activeTournament.bossbarMessage.replace("[EndEvent]", String.valueOf(timeLeft / 60 + (timeLeft % 60 > 0 ? 1 : 0)));
                    // Minutes shown are rounded up: 599 seconds displays 10, 540 displays 9, and 1
                    // second displays 1, so the bar never reads 0 while time remains.
                    tournamentBossBar.setTitle(MrLibColors.colorize(message));
                }
                
                // Send progress messages
                if (progressTimes.contains(timeLeft)) {
                    // For a 900-second tournament with the default 1:3 setting, the progress times
                    // are whole minutes, so 600 seconds left sends 10.
                    sendTournamentMessages("Progress", timeLeft / 60 + (timeLeft % 60 > 0 ? 1 : 0));
                    progressTimes.remove(timeLeft);
                }
                
                // Check if tournament should end
                if (timeLeft <= 0) {
                    endTournament();
                    // endTournament already cancels this task through tournamentTask; this call
                    // stops the runnable directly as well.
                    cancel();
                }
            }
        }.runTaskTimer(plugin, 0L, 20L); // Run every second
    }
    
    /**
     * Calculate progress message times based on config
     */
    private Set<Integer> calculateProgressTimes() {
        Set<Integer> progressTimes = new HashSet<>();
        // Only the number after the colon is used: it splits the tournament into that many equal
        // parts, and a message goes out at each inner boundary.
        String progressInfo = tournamentConfig.getString("MrUltimateFishing.Progress-Informations", "1:3");
        String[] parts = progressInfo.split(":");
        
        try {
            // A value without a colon, or with a non-number after it, lands in the catch and falls
            // back to the two-thirds and one-third defaults.
            int intervalParts = Integer.parseInt(parts[1]);
            int totalTimeSeconds = activeTournament.timeToEnd * 60; // Convert to seconds
            
            // Calculate progress time points (time remaining when to send messages)
            // Example: for a 15-minute tournament "1:3" creates messages at 10min and 5min remaining
            for (int i = 1; i < intervalParts; i++) {
                // For example, 900 seconds with 3 parts gives 300 and 600, and with 4 parts gives
                // 225, 450 and 675; integer division truncates, and a part count of 1 or less adds
                // nothing, so no progress messages are sent.
                int timeRemaining = (totalTimeSeconds * i) / intervalParts;
                progressTimes.add(timeRemaining);
            }
            
            plugin.getLogger().info("Tournament progress messages will be sent at times (seconds remaining): " + progressTimes);
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            // Default: create messages at 2/3 and 1/3 remaining time
            int totalTimeSeconds = activeTournament.timeToEnd * 60;
            progressTimes.add((totalTimeSeconds * 2) / 3); // 10 min left for 15 min tournament
            progressTimes.add((totalTimeSeconds * 1) / 3); // 5 min left for 15 min tournament
        }
        
        return progressTimes;
    }
    
    /**
     * Send tournament messages (Start/End/Progress)
     */
    private void sendTournamentMessages(String messageType, int minutesToEnd) {
        // Reads Messages.Start, Messages.End or Messages.Progress from the event's own section; a
        // missing list means nothing is broadcast.
        List<String> messages = activeTournament.getMessages(messageType);
        if (messages == null || messages.isEmpty()) {
            return;
        }
        
        // Get current top players for placeholders
        List<PlayerTournamentData> topPlayers = getTopPlayers(3);
        
        // Every online player receives the list, not only those with stats, and each player's
        // position is computed separately by re-sorting all stats.
        for (Player player : Bukkit.getOnlinePlayers()) {
            // Get player's stats and position
            PlayerTournamentData playerStats = playerData.get(player.getUniqueId());
            // A player with no stats or no score yet gets a position one past the last ranked player.
            int playerPosition = getPlayerPosition(player.getUniqueId());
            
            // Name slots beyond the number of ranked players read N/A, and [YourPosition] uses the
            // rank computed above; for example, it reads 4 when three players have scored and this
            // one has not.
            for (String message : messages) {
                // Replace placeholders
                String processedMessage = message
                    .replace("[EndEvent]", String.valueOf(minutesToEnd))
                    .replace("[Player-Name-1]", topPlayers.size() > 0 ? topPlayers.get(0).playerName : "N/A")
                    .replace("[Player-Name-2]", topPlayers.size() > 1 ? topPlayers.get(1).playerName : "N/A")
                    .replace("[Player-Name-3]", topPlayers.size() > 2 ? topPlayers.get(2).playerName : "N/A")
                    .replace("[YourPosition]", String.valueOf(playerPosition));
                
                plugin.sendMessage(player, MrLibColors.colorize(processedMessage));
            }
        }
    }
    
    /**
     * Calculate tournament winners and distribute rewards
     */
    private void calculateWinners() {
        // Only players with a positive score can win, so with Positions 3 and two scorers, only
        // ranks 1 and 2 are rewarded.
        List<PlayerTournamentData> topPlayers = getTopPlayers(activeTournament.positions);
        
        for (int i = 0; i < Math.min(topPlayers.size(), activeTournament.positions); i++) {
            PlayerTournamentData winner = topPlayers.get(i);
            int position = i + 1;
            
            // Rewards sit under Positions-Rewards.<rank>.rewards; Bukkit returns an empty list for
            // a missing path, so a rank without rewards dispatches nothing.
            List<String> rewards = activeTournament.getPositionRewards(position);
            if (rewards != null) {
                // Winners who are offline at the end get no reward, and the rank does not pass to
                // the next player.
                Player player = Bukkit.getPlayer(winner.playerId);
                if (player != null) {
                    for (String reward : rewards) {
                        String command = reward.replace("[PlayerName]", player.getName());
                        // Each reward is a console command with [PlayerName] replaced, run through
                        // the server's command dispatcher as the console sender.
                        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
                    }
                }
            }
        }
    }
    
    /**
     * Give participation rewards to all participants
     */
    private void giveParticipationRewards() {
        // Off unless the event has a Participation-Reward section that sets Enabled to true.
        if (!activeTournament.participationRewardEnabled) {
            return;
        }
        
        List<String> rewards = activeTournament.participationRewards;
        if (rewards == null || rewards.isEmpty()) {
            return;
        }
        
        // Participants are everyone with a stats entry: onFishCatch creates one for any catch, and
        // onPlayerAction only for actions of the active type; score does not matter, so winners
        // get this reward too.
        for (UUID playerId : playerData.keySet()) {
            // Offline participants are skipped.
            Player player = Bukkit.getPlayer(playerId);
            if (player != null) {
                for (String reward : rewards) {
                    String command = reward.replace("[PlayerName]", player.getName());
                    Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
                }
            }
        }
    }
    
    /**
     * Get top players sorted by tournament criteria; players without score for it are not ranked
     */
    private List<PlayerTournamentData> getTopPlayers(int count) {
        // Players scoring zero for the active type are filtered out, the rest are sorted by
        // descending score, and the list is cut to count.
        return playerData.values().stream()
            .filter(p -> p.getScore(activeTournament.type, activeTournament.value) > 0)
            .sorted((a, b) -> Integer.compare(b.getScore(activeTournament.type, activeTournament.value), 
                                            a.getScore(activeTournament.type, activeTournament.value)))
            .limit(count)
            .collect(Collectors.toList());
    }
    
    /**
     * Get player's position in tournament leaderboard
     */
    private int getPlayerPosition(UUID playerId) {
        // Uses the same filter and descending order as getTopPlayers without a limit; the
        // one-based index of the match is the rank.
        List<PlayerTournamentData> sortedPlayers = playerData.values().stream()
            .filter(p -> p.getScore(activeTournament.type, activeTournament.value) > 0)
            .sorted((a, b) -> Integer.compare(b.getScore(activeTournament.type, activeTournament.value), 
                                            a.getScore(activeTournament.type, activeTournament.value)))
            .collect(Collectors.toList());
            
        for (int i = 0; i < sortedPlayers.size(); i++) {
            if (sortedPlayers.get(i).playerId.equals(playerId)) {
                return i + 1;
            }
        }
        return sortedPlayers.size() + 1; // Not ranked
    }
    
    /**
     * Called when a player catches a fish (for real-time tracking)
     */
    public void onFishCatch(Player player, String fishId, String rarity) {
        // Catches made outside a tournament are not recorded at all.
        if (activeTournament == null) {
            return;
        }
        
        // The entry is created on the first catch and keeps the name the player had then, which is
        // the name shown in leaderboard placeholders.
        PlayerTournamentData data = playerData.computeIfAbsent(player.getUniqueId(), 
            k -> new PlayerTournamentData(player.getUniqueId(), player.getName()));
        
        // Every catch statistic is updated whatever the tournament type; getScore later picks the
        // one that counts.
        data.onFishCatch(fishId, rarity);
        
        // Add player to BossBar if not already added
        if (tournamentBossBar != null && !tournamentBossBar.getPlayers().contains(player)) {
            // This also adds players who joined after the bar was created.
            tournamentBossBar.addPlayer(player);
        }
    }
    
    /**
     * Called when a player performs other actions (selling, gutting, etc.)
     */
    public void onPlayerAction(Player player, TournamentType actionType, String value, int amount) {
        // Unlike catches, these actions count only when they match the active tournament type, so
        // a sale during a MOSTCAUGHT tournament neither scores nor registers the player.
        if (activeTournament == null || activeTournament.type != actionType) {
            return;
        }
        
        PlayerTournamentData data = playerData.computeIfAbsent(player.getUniqueId(), 
            k -> new PlayerTournamentData(player.getUniqueId(), player.getName()));
        
        // amount is added as given, so selling 5 fish adds 5 to fishSold; value is not used here.
        switch (actionType) {
            case MOSTENTROPYEARNEDFISH:
                data.fishScalesEarned += amount;
                break;
            case MOSTSELLEDFISHES:
                data.fishSold += amount;
                break;
            case MOSTGUTTEDFISHES:
                data.fishGutted += amount;
                break;
            case MOSTFISHLEVELEARNED:
                data.fishLevelsEarned += amount;
                break;
            default:
                // Handle other types in onFishCatch
                break;
        }
    }
    
    /**
     * Check if a tournament is currently active
     */
    public boolean isTournamentActive() {
        return activeTournament != null;
    }
    
    /**
     * Get available tournament IDs
     */
    public List<String> getAvailableTournamentIds() {
        // Keys are returned as written in the config; an absent Events section gives an empty
        // list.
        List<String> ids = new ArrayList<>();
        ConfigurationSection eventsSection = tournamentConfig.getConfigurationSection("MrUltimateFishing.Events");
        if (eventsSection != null) {
            Set<String> eventKeys = eventsSection.getKeys(false);
            ids.addAll(eventKeys);
        }
        return ids;
    }
    
    /**
     * Get current active tournament
     */
    public Tournament getActiveTournament() {
        return activeTournament;
    }
    
    /**
     * Shutdown tournament manager
     */
    public void shutdown() {
        // Stops both tasks and hides the bar but does not end the tournament, so no winners are
        // computed, no rewards are dispatched and activeTournament stays set.
        if (tournamentTask != null) {
            tournamentTask.cancel();
        }
        if (autoStartTask != null) {
            autoStartTask.cancel();
        }
        if (tournamentBossBar != null) {
            tournamentBossBar.removeAll();
            tournamentBossBar = null;
        }
    }
    
    /**
     * Tournament scoring types
     */
    public enum TournamentType {
        /**
         * MOSTCAUGHT, MOSTCAUGHTRARITY and MOSTBIOMES are scored from catches; the other four are
         * scored only from onPlayerAction calls.
         */
        MOSTCAUGHT,
        MOSTCAUGHTRARITY,
        MOSTBIOMES,
        MOSTENTROPYEARNEDFISH,
        MOSTSELLEDFISHES,
        MOSTGUTTEDFISHES,
        MOSTFISHLEVELEARNED
    }
    
    /**
     * Tournament data class
     */
    public static class Tournament {
        public final int id;
        public final TournamentType type;
        public final String value;
        public final int positions;
        public final int timeToEnd; // in minutes
        public final boolean bossbarEnabled;
        public final String bossbarType;
        public final String bossbarColor;
        public final String bossbarMessage;
        public final boolean participationRewardEnabled;
        public final List<String> participationRewards;
        
        /**
         * Kept so that message and reward lists are read from the section at the moment they are
         * sent.
         */
        private final ConfigurationSection config;
        
        /**
         * Reads each scalar setting once when the tournament starts, with defaults: MOSTCAUGHT, 3
         * positions, 15 minutes, PINK color, and participation rewards off; the boss bar is on
         * only when a Bossbar section exists.
         */
        public Tournament(int id, ConfigurationSection config) {
            this.id = id;
            this.config = config;
            // The Type string is upper-cased first, so mostcaught in the config matches
            // MOSTCAUGHT.
            this.type = TournamentType.valueOf(config.getString("Type", "MOSTCAUGHT").toUpperCase());
            this.value = config.getString("Value", "");
            this.positions = config.getInt("Positions", 3);
            this.timeToEnd = config.getInt("Time-to-End", 15);
            
            ConfigurationSection bossbarConfig = config.getConfigurationSection("Bossbar");
            this.bossbarEnabled = bossbarConfig != null && bossbarConfig.getBoolean("Enabled", true);
            this.bossbarType = bossbarConfig != null ? bossbarConfig.getString("Type", "PROGRESS") : "PROGRESS";
            this.bossbarColor = bossbarConfig != null ? bossbarConfig.getString("Color", "PINK") : "PINK";
            this.bossbarMessage = bossbarConfig != null ? bossbarConfig.getString("Message", "") : "";
            
            ConfigurationSection participationConfig = config.getConfigurationSection("Participation-Reward");
            this.participationRewardEnabled = participationConfig != null && participationConfig.getBoolean("Enabled", false);
            // Uses the lowercase key rewards, matching the per-position reward paths.
            this.participationRewards = participationConfig != null ? 
                participationConfig.getStringList("rewards") : new ArrayList<>();
        }
        
        public List<String> getMessages(String messageType) {
            return config.getStringList("Messages." + messageType);
        }
        
        public List<String> getPositionRewards(int position) {
            return config.getStringList("Positions-Rewards." + position + ".rewards");
        }
    }
    
    /**
     * Player tournament data for tracking
     */
    public static class PlayerTournamentData {
        public final UUID playerId;
        public final String playerName;
        /**
         * The counters are public and mutated directly by TournamentManager.onPlayerAction; they
         * start at zero for each tournament because playerData is cleared at start.
         */
        public int fishCaught = 0;
        public int fishSold = 0;
        public int fishGutted = 0;
        public int fishLevelsEarned = 0;
        public int fishScalesEarned = 0;
        /**
         * Per-rarity catch counts, keyed by upper-cased rarity name.
         */
        public final Map<String, Integer> fishByRarity = new HashMap<>();
        /**
         * Holds distinct biome names, so several catches in one biome score 1 for MOSTBIOMES.
         */
        public final Set<String> biomesVisited = new HashSet<>();
        
        public PlayerTournamentData(UUID playerId, String playerName) {
            this.playerId = playerId;
            this.playerName = playerName;
        }
        
        public void onFishCatch(String fishId, String rarity) {
            fishCaught++;
            // Rarity keys are stored upper-cased, as getScore looks up the configured value.
            rarity = rarity == null ? null : rarity.toUpperCase();
            // A null rarity is counted under the null key, which HashMap permits, and never
            // matches an upper-cased configured value.
            fishByRarity.put(rarity, fishByRarity.getOrDefault(rarity, 0) + 1);
            
            // Track the biome the player is currently in
            Player player = Bukkit.getPlayer(playerId);
            if (player != null) {
                // The biome is taken from the block at the player's own position when the catch is
                // recorded.
                String biome = player.getLocation().getBlock().getBiome().name();
                biomesVisited.add(biome);
            }
        }
        
        public int getScore(TournamentType type, String value) {
            switch (type) {
                case MOSTCAUGHT:
                    return fishCaught;
                case MOSTCAUGHTRARITY:
                    // Upper-casing makes the lookup case-insensitive; for example, Value rare
                    // matches catches recorded with rarity Rare.
                    return fishByRarity.getOrDefault(value.toUpperCase(), 0);
                case MOSTBIOMES:
                    return biomesVisited.size();
                case MOSTENTROPYEARNEDFISH:
                    return fishScalesEarned;
                case MOSTSELLEDFISHES:
                    return fishSold;
                case MOSTGUTTEDFISHES:
                    return fishGutted;
                case MOSTFISHLEVELEARNED:
                    return fishLevelsEarned;
                default:
                    return 0;
            }
        }
    }
}
