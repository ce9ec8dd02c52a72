/*
 * Runs timed fishing events defined in events.yml. A once-a-minute scheduler compares the wall
 * clock with configured times and starts a random configured event, and public methods can also
 * start or end one directly. Starting builds an ActiveEvent snapshot of the event's config
 * section, shows an optional boss bar, broadcasts start messages and launches a one-second
 * countdown that ends the event at zero. All methods share the single activeEvent slot, which is
 * null when nothing runs and blocks a second event from starting.
 */
package eu.fenvilix.mrultimatefishing.managers;

import eu.fenvilix.mrlibcore.utils.MrLibColors;
import eu.fenvilix.mrultimatefishing.MrUltimateFishing;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

/**
 * Manages fishing events (boosts and tournaments)
 */
public class EventManager {

    private final MrUltimateFishing plugin;
    private FileConfiguration eventConfig;
    private File eventFile;
    /**
     * Null whenever no event is running; startEvent and the scheduler both refuse to start while
     * it is set.
     */
    private ActiveEvent activeEvent;
    private BukkitTask eventTask;
    /**
     * Stays null when auto-scheduling is disabled or no start times are configured.
     */
    private BukkitTask autoStartTask;
    private BossBar eventBossBar;

    /**
     * Constructor for EventManager
     */
    public EventManager(MrUltimateFishing plugin) {
        this.plugin = plugin;
        // Must run before the scheduler starts, because the scheduler reads eventConfig
        // immediately.
        loadConfig();

        // Start a task to check for auto-scheduled events
        startAutoEventScheduler();
    }

    /**
     * Load config from events.yml
     */
    private void loadConfig() {
        eventFile = new File(plugin.getDataFolder(), "events.yml");
        // Copies the bundled default file only when none exists, so an edited file is never
        // overwritten.
        if (!eventFile.exists()) plugin.saveResource("events.yml", false);
        eventConfig = YamlConfiguration.loadConfiguration(eventFile);
    }

    /**
     * Reload events config
     */
    public void reloadConfig() {
        // Rereads the same file chosen in loadConfig; a running event keeps the section snapshot
        // it was built from.
        eventConfig = YamlConfiguration.loadConfiguration(eventFile);

        // Restart auto event scheduler
        if (autoStartTask != null) {
            // Cancelling first keeps the old and new scheduler from both firing on the same
            // minute.
            autoStartTask.cancel();
        }
        startAutoEventScheduler();
    }

    /**
     * Start a task to auto-schedule events
     */
    private void startAutoEventScheduler() {
        // Don't start if disabled
        if (!eventConfig.getBoolean("MrUltimateFishing.Enabled", true)) {
            return;
        }

        // Get tournament start times
        String timesString = eventConfig.getString("MrUltimateFishing.Tournaments-Starting", "");
        if (timesString.isEmpty()) {
            return;
        }

        // Times are comma-separated, for example "18:30, 9" gives the entries "18:30" and " 9".
        final String[] times = timesString.split(",");

        // Create task to check every minute
        autoStartTask = new BukkitRunnable() {
            @Override
            public void run() {
                // Get current time
                Calendar now = Calendar.getInstance();
                // Uses the server's local clock in 24-hour form.
                int currentHour = now.get(Calendar.HOUR_OF_DAY);
                int currentMinute = now.get(Calendar.MINUTE);

                // Check if current time matches any scheduled time
                for (String timeStr : times) {
                    try {
                        String[] timeParts = timeStr.trim().split(":");
                        int hour = Integer.parseInt(timeParts[0]);
                        // An entry without a colon means the start of the hour, so " 9" is trimmed
                        // and read as 9:00.
                        int minute = timeParts.length > 1 ? Integer.parseInt(timeParts[1]) : 0;

                        // The null check keeps a matching minute from interrupting an event that
                        // is already running.
                        if (currentHour == hour && currentMinute == minute && activeEvent == null) {
                            // A non-numeric event key is reported as such, not as a bad time.
                            try {
                                startRandomEvent();
                            } catch (NumberFormatException e) {
                                plugin.getLogger().warning("Invalid event id: " + e.getMessage());
                            }
                            // Stops after the first matching entry so duplicate times cannot
                            // trigger a second attempt in the same run.
                            break;
                        }
                    } catch (NumberFormatException e) {
                        // A malformed entry is logged and skipped; the remaining entries are still
                        // checked.
                        plugin.getLogger().warning("Invalid event time format: " + timeStr);
                    }
                }
            }
        }.runTaskTimer(plugin, 0, 20 * 60); // Check every minute
    }

    /**
     * Start a specific event
     */
    public void startEvent(int eventId) {
        if (activeEvent != null) {
            plugin.getLogger().info("Event already active!");
            return;
        }

        ConfigurationSection eventSection = eventConfig.getConfigurationSection("MrUltimateFishing.Events." + eventId);
        if (eventSection == null) {
            plugin.getLogger().warning("Event with ID " + eventId + " not found!");
            return;
        }

        // Built before the boss bar, messages and timer because each of them reads activeEvent.
        activeEvent = new ActiveEvent(eventId, eventSection);

        // Create boss bar if enabled
        createBossBar();

        // Send messages
        sendEventMessages("Start");

        // Start event timer
        startEventTimer();

        plugin.getLogger().info("Event " + eventId + " started!");
    }

    /**
     * Start a random event
     */
    public void startRandomEvent() {
        ConfigurationSection eventsSection = eventConfig.getConfigurationSection("MrUltimateFishing.Events");
        if (eventsSection == null) {
            return;
        }

        // Only direct children are event IDs; nested settings inside each event are not included.
        Set<String> eventKeys = eventsSection.getKeys(false);
        if (eventKeys.isEmpty()) {
            return;
        }

        // Pick a random event
        String[] eventArray = eventKeys.toArray(new String[0]);
        int randomIndex = new Random().nextInt(eventArray.length);
        // Keys must be integers; a non-numeric key throws NumberFormatException, which the
        // scheduler catches and logs.
        int eventId = Integer.parseInt(eventArray[randomIndex]);

        // If an event is already running this only logs and returns.
        startEvent(eventId);
    }

    /**
     * End the current event
     */
    public void endEvent() {
        if (activeEvent == null) {
            return;
        }

        // Cancel event timer
        if (eventTask != null) {
            // Cleared as well as cancelled so a later shutdown does not cancel a finished task
            // again.
            eventTask.cancel();
            eventTask = null;
        }

        // Remove boss bar
        if (eventBossBar != null) {
            eventBossBar.removeAll();
            eventBossBar = null;
        }

        // Send end messages
        sendEventMessages("End");

        // Clear active event
        activeEvent = null;
        plugin.getLogger().info("Event ended!");
    }

    /**
     * Create boss bar for event
     */
    private void createBossBar() {
        if (!activeEvent.bossbarEnabled) {
            return;
        }

        // Get boss bar color
        BarColor color;
        try {
            color = BarColor.valueOf(activeEvent.bossbarColor.toUpperCase());
        } catch (IllegalArgumentException e) {
            // Unrecognised color names fall back to pink rather than aborting the event.
            color = BarColor.PINK;
        }

        // Get boss bar style
        BarStyle style;
        try {
            style = BarStyle.valueOf(activeEvent.bossbarType.toUpperCase());
        } catch (IllegalArgumentException e) {
            // The default Type "PROGRESS" is not a BarStyle constant, so it also lands here and
            // yields SOLID.
            style = BarStyle.SOLID;
        }

        // Format boss bar message
        String message = activeEvent.bossbarMessage.replace("[EndEvent]", String.valueOf(activeEvent.timeToEnd));

        // Create boss bar
        eventBossBar = Bukkit.createBossBar(MrLibColors.colorize(message), color, style);
        eventBossBar.setProgress(1.0);

        // Add all online players
        for (Player player : Bukkit.getOnlinePlayers()) {
            eventBossBar.addPlayer(player);
        }
    }

    /**
     * Start event timer
     */
    private void startEventTimer() {
        eventTask = new BukkitRunnable() {
            // Counts seconds, for example 15 minutes gives 900.
            private int timeLeft = activeEvent.timeToEnd * 60; // Convert minutes to seconds

            @Override
            public void run() {
                // Decremented before use, so after the first tick 899 seconds remain.
                timeLeft--;

                // Update boss bar
                if (eventBossBar != null) {
                    // For a 15-minute event after one tick this is 899 / 900; with a Time-to-End
                    // of 0 the double division gives negative infinity, which the max below clamps
                    // to 0.
                    double progress = (double) timeLeft / (activeEvent.timeToEnd * 60);
                    eventBossBar.setProgress(Math.max(0, progress));

                    // Update boss bar message
                    String message = activeEvent.bossbarMessage.replace("[EndEvent]",
                            String.valueOf((timeLeft + 59) / 60)); // Round up minutes
                    eventBossBar.setTitle(MrLibColors.colorize(message));
                }

                // Check if event should end
                if (timeLeft <= 0) {
                    // endEvent already cancels this task through eventTask; cancelling it here too
                    // stops the run regardless.
                    endEvent();
                    this.cancel();
                }
            }
        }.runTaskTimer(plugin, 0, 20); // Update every second
    }

    /**
     * Send event messages to all players
     */
    private void sendEventMessages(String messageType) {
        // messageType selects the Messages.Start or Messages.End list of the event's section.
        List<String> messages = activeEvent.getMessages(messageType);
        if (messages == null || messages.isEmpty()) {
            return;
        }

        for (Player player : Bukkit.getOnlinePlayers()) {
            for (String message : messages) {
                // Replace placeholders
                String processedMessage = message.replace("[EndEvent]", String.valueOf(activeEvent.timeToEnd));

                // Send message
                plugin.sendMessage(player, MrLibColors.colorize(processedMessage));
            }
        }
    }

    /**
     * Check if an event is active
     */
    public boolean isEventActive() {
        return activeEvent != null;
    }

    /**
     * Get available event IDs
     */
    public List<String> getAvailableEventIds() {
        // Returns a new list each call; it is empty when the Events section is missing.
        List<String> ids = new ArrayList<>();

        ConfigurationSection eventsSection = eventConfig.getConfigurationSection("MrUltimateFishing.Events");
        if (eventsSection != null) {
            Set<String> eventKeys = eventsSection.getKeys(false);
            ids.addAll(eventKeys);
        }

        return ids;
    }

    /**
     * Get active event
     */
    public ActiveEvent getActiveEvent() {
        return activeEvent;
    }

    /**
     * Cleanup event manager
     */
    public void shutdown() {
        // Tasks are cancelled and the bar removed, but activeEvent is left as it was.
        if (eventTask != null) {
            eventTask.cancel();
        }

        if (autoStartTask != null) {
            autoStartTask.cancel();
        }

        if (eventBossBar != null) {
            eventBossBar.removeAll();
            eventBossBar = null;
        }
    }

    /**
     * Class to hold active event data
     */
    public static class ActiveEvent {
        public final int id;
        public final EventType type;
        public final double value;
        public final int timeToEnd;
        public final boolean bossbarEnabled;
        public final String bossbarType;
        public final String bossbarColor;
        public final String bossbarMessage;
        private final ConfigurationSection config;

        public ActiveEvent(int id, ConfigurationSection config) {
            this.id = id;
            this.config = config;
            // The Type value is uppercased before matching, so "sellboost" maps to SELLBOOST; a
            // name outside EventType makes valueOf throw IllegalArgumentException.
            this.type = EventType.valueOf(config.getString("Type", "SELLBOOST").toUpperCase());
            // Read as a string and parsed, so a non-numeric Value throws NumberFormatException.
            this.value = Double.parseDouble(config.getString("Value", "1.0"));
            // Minutes, defaulting to 15 when the key is absent.
            this.timeToEnd = config.getInt("Time-to-End", 15);

            // Boss bar
            ConfigurationSection bossbarConfig = config.getConfigurationSection("Bossbar");
            // The bar is off when the Bossbar section is missing, but on by default when the
            // section exists without an Enabled key.
            this.bossbarEnabled = bossbarConfig != null && bossbarConfig.getBoolean("Enabled", true);
            this.bossbarType = bossbarConfig != null ? bossbarConfig.getString("Type", "PROGRESS") : "PROGRESS";
            this.bossbarColor = bossbarConfig != null ? bossbarConfig.getString("Color", "PINK") : "PINK";
            // An empty message gives a boss bar with an empty title.
            this.bossbarMessage = bossbarConfig != null ? bossbarConfig.getString("Message", "") : "";
        }

        public List<String> getMessages(String messageType) {
            // A missing list yields an empty list, which sendEventMessages treats as nothing to
            // send.
            return config.getStringList("Messages." + messageType);
        }

        public double getMultiplier() {
            // Same value as the public field, exposed under the name of the multiplier it
            // represents.
            return value;
        }
    }

    /**
     * Enum for event types
     */
    public enum EventType {
        /**
         * Config Type values are uppercased and matched against these names.
         */
        SELLBOOST, GUTBOOST, FISHSCALEBOOST, BOOSTXPLEVEL
    }
}
