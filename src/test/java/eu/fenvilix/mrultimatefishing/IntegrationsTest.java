/*
 * Tests where the plug-in meets other systems: placeholders computed from player data files, calls
 * handed to the quest plug-in, the SQLite tables made at start, the fall-back to YAML when MySQL
 * refuses, and the sneaking rod click. Player data is prepared by writing YAML files directly and
 * then restarting, so the plug-in reads the files as it does at start. The start-up log is
 * captured by redirecting System.out around restart().
 */
package eu.fenvilix.mrultimatefishing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/**
 * Placeholders (papi), the MrCommunityQuest progress, the database chosen in config.yml and the fishing-rod
 * listener.
 */
class IntegrationsTest extends StandInTest {

    /**
     * Keys are set at the top level of the player's file by UUID and keys already there are kept;
     * arguments alternate key, value.
     */
    private void writeData(UUID id, Object... keysAndValues) throws Exception {
        File file = data("playerdata/" + id + ".yml");
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            yaml.set((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        yaml.save(file);
    }

    /** Restarts and returns what the start printed (the start is not a console line, so run() misses it). */
    private String restartAndRead() {
        // The new stream autoflushes so every println reaches the buffer. The old stream is
        // restored in finally so that a failing restart leaves later output uncaptured.
        PrintStream old = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true));
        try {
            restart();
        } finally {
            System.setOut(old);
        }
        return bytes.toString();
    }

    @Test
    void playerPlaceholdersResolveFromTheirData() throws Exception {
        // Joining and quitting first creates the player's file; it is then filled with known
        // values and read again on restart.
        run("join Alex", "quit Alex");
        writeData(StandInPlayer.uuidOf("Alex"), "fishing-level", 4, "fishing-xp", 37, "fish-scale", 1234567,
                "total-fish-caught", 12, "upgrade-points", 3);
        restart();
        String out = run("join Alex", "papi Alex %muf_level%|%muf_xp%|%muf_normal_fishscales%|"
                + "%muf_formatted_fishscales%|%muf_catchcount%|%muf_upgradepoints%|%muf_nothing%");
        // The formatted fish scales are grouped in thousands with commas, while an unknown muf
        // placeholder is left exactly as typed.
        assertTrue(out.contains("\n4|37|1234567|1,234,567|12|3|%muf_nothing%\n"), out);
    }

    @Test
    void topListsRankTheDataFilesAndMeFindsThePlayer() throws Exception {
        // Catch counts rank Bob 9, the stranger 7 and Alex 5. notes.yml is not named by a UUID and
        // stays out of the list even with 99. The stranger never joined, so it is listed by its
        // UUID.
        run("join Alex", "join Bob", "quit Alex", "quit Bob");
        UUID stranger = UUID.fromString("00000000-0000-0000-0000-000000000042");
        writeData(StandInPlayer.uuidOf("Alex"), "total-fish-caught", 5, "fish-scale", 100, "fishing-level", 3);
        writeData(StandInPlayer.uuidOf("Bob"), "total-fish-caught", 9, "fish-scale", 50, "fishing-level", 7);
        writeData(stranger, "total-fish-caught", 7, "fish-scale", 70);
        Files.writeString(data("playerdata/notes.yml").toPath(), "total-fish-caught: 99\n");
        restart();
        run("join Alex", "join Bob", "join Cid");

        String out = run("papi Alex %muf_top_name_catch_1%=%muf_top_value_catch_1% "
                + "%muf_top_name_catch_2%=%muf_top_value_catch_2% %muf_top_name_catch_3%=%muf_top_value_catch_3% "
                + "[%muf_top_name_catch_4%] me=%muf_top_name_catch_me%/%muf_top_value_catch_me%");
        // Position 4 lies past the three ranked files and prints nothing; "me" gives the asking
        // player's own name and value.
        assertTrue(out.contains("Bob=9 " + stranger + "=7 Alex=5 [] me=Alex/5"), out);
        // Alex leads fish scales with 100. Levels rank Bob 7, Alex 3, then the stranger, so
        // position 3 shows 1 and the stranger's UUID, and Bob's own value is 7.
        out = run("papi Bob %muf_top_name_fishscale_1% %muf_top_value_level_1% %muf_top_value_level_3% "
                + "%muf_top_name_level_3% %muf_top_value_level_me%");
        // a file without fishing-level ranks as level 1
        assertTrue(out.contains("Alex 7 1 " + stranger + " 7"), out);

        // Cid has no data file yet; a position past the end, 0, a word, an unknown list or none give nothing
        out = run("papi Cid [%muf_top_value_catch_me%][%muf_top_name_level_me%][%muf_top_value_catch_0%]"
                + "[%muf_top_value_catch_x%][%muf_top_value_coins_1%][%muf_top_value_catch%]");
        // Each of these prints an empty string, unlike the unknown %muf_nothing% above, which was
        // left as typed.
        assertTrue(out.contains("[][][][][][]"), out);
    }

    @Test
    void topListsAreEmptyWithoutData() {
        // Nobody has saved data yet, so both a ranked position and the player's own entry print
        // nothing.
        String out = run("join Alex", "papi Alex [%muf_top_name_catch_1%][%muf_top_value_level_me%]");
        assertTrue(out.contains("[][]"), out);
    }

    @Test
    void questProgressReachesTheListener() throws Exception {
        // 150 XP makes one level; that level and the 600 scales both reach the quest listener, and
        // one ocean catch reports both a general and a fish-specific catch.
        String out = run("join Alex op", "/muf give xp 150 Alex", "/muf give upgradepoints 1 Alex",
                "/muf give fishscale 600 Alex", "fish Alex OCEAN");
        assertTrue(out.contains("[MrCommunityQuest] processFishLevelEarning Alex 1"), out);
        assertTrue(out.contains("[MrCommunityQuest] processFishScalesEarning Alex 600"), out);
        assertTrue(out.contains("[MrCommunityQuest] processFishCatch Alex "), out);
        assertTrue(out.contains("[MrCommunityQuest] processSpecificFishCatch Alex "), out);

        // Sell menu (21), shift-click the caught fish in hotbar slot 0 (raw 81), then the sell
        // button (49).
        out = run("Alex /muf menu", "click Alex 21", "click Alex 81 shift_left", "click Alex 49", "close Alex");
        assertTrue(out.contains("[MrCommunityQuest] processFishSelling Alex 1 "), out);

        run("fish Alex OCEAN", "inv Alex");
        out = run("Alex /muf menu", "click Alex 22", "click Alex 81 shift_left", "close Alex");
        assertTrue(out.matches("(?s).*\\[MrCommunityQuest\\] processFishGutting Alex 1 \\d+.*"), out);
        // Splitting on the method name counts its calls, and gutting must report scales exactly
        // once.
        assertEquals(1, out.split("processFishScalesEarning", -1).length - 1, "gutting earns once: " + out);

        // Upgrades (23), then 20 in that menu buys the XP upgrade.
        out = run("Alex /muf menu", "click Alex 23", "click Alex 20", "close Alex");
        assertTrue(out.contains("[MrCommunityQuest] processProcessUpgrade Alex XPUpgrade"), out);

        // Recipes (24), then 25 crafts a Feeding book.
        out = run("Alex /muf menu", "click Alex 24", "click Alex 25", "close Alex");
        assertTrue(out.contains("[MrCommunityQuest] processEnchantCrafting Alex Feeding"), out);

        // The crafted book holds slot 0, so the given rod goes to slot 1; holding the rod and
        // shift-clicking raw 36 (slot 0) applies the book.
        out = run("give Alex FISHING_ROD", "inv Alex");
        assertTrue(out.contains("0 ENCHANTED_BOOK 1 &aFeeding") && out.contains("1 FISHING_ROD 1"), out);
        out = run("hold Alex 1", "click Alex 36 shift_left");
        assertTrue(out.contains("[MrCommunityQuest] processEnchantApplication Alex Feeding"), out);

        // The totem placed at 0 64 0 is saved on stop. Setting last_deactivated to 0 puts its last
        // deactivation far in the past, so it can be activated after the restart.
        run("/muf give fishtotem 1 Alex", "hold Alex 0", "place Alex 0 64 0", "stop");
        File totems = data("totems.yml");
        Files.writeString(totems.toPath(),
                Files.readString(totems.toPath()).replaceAll("last_deactivated: \\d+", "last_deactivated: 0"));
        restart();
        out = run("join Alex op", "use Alex 0 64 0", "click Alex 40");
        assertTrue(out.contains("[MrCommunityQuest] processTotemActivation Alex"), out);
    }

    @Test
    void withoutMrCommunityQuestNothingBreaks() throws Exception {
        // The stand-in server always loads the quest stand-in: drop it from the plug-in list and enable the
        // plug-in again, so that it starts as on a server without MrCommunityQuest.
        Field plugins = server.getPluginManager().getClass().getDeclaredField("plugins");
        plugins.setAccessible(true);
        ((Map<?, ?>) plugins.get(server.getPluginManager())).remove("MrCommunityQuest");
        server.getPluginManager().disablePlugin(plugin());
        server.getPluginManager().enablePlugin(plugin());
        assertTrue(plugin().isEnabled());

        String out = run("join Alex op", "/muf give xp 150 Alex", "fish Alex OCEAN", "Alex /muf menu",
                "click Alex 22", "click Alex 81 shift_left", "close Alex");
        assertTrue(out.contains("Level up!") && out.contains("You caught") && out.contains("Gutted &e1 &afish"), out);
        // Neither a quest call nor a SEVERE or WARNING log line may appear.
        assertFalse(out.contains("MrCommunityQuest") || out.contains("SEVERE") || out.contains("WARNING"), out);
    }

    @Test
    void sqliteCreatesItsFourTablesAtStart() throws Exception {
        // The default config chooses SQLite, so the database file already exists from the start
        // before this test.
        File db = data("ultimatefishing.db");
        assertTrue(db.isFile());
        Set<String> tables = new TreeSet<>();
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + db.getAbsolutePath());
                ResultSet rows = connection.createStatement()
                        .executeQuery("SELECT name FROM sqlite_master WHERE type = 'table'")) {
            while (rows.next()) {
                tables.add(rows.getString(1));
            }
        }
        // The TreeSet only orders the names; Set equality ignores order.
        assertEquals(Set.of("first_catches", "fish_stats", "player_data", "tournament_data"), tables);
    }

    @Test
    void refusedMySqlFallsBackToYaml() throws Exception {
        // Binding port 0 and closing at once gives a free local port with nothing listening, so
        // the connection attempt is refused rather than reaching a server.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The replaced text must match the file's indentation exactly, or the edit finds nothing.
        edit("config.yml", "    Type: sqlite", "    Type: mysql");
        edit("config.yml", "    Host: localhost\n    Port: 3306", "    Host: 127.0.0.1\n    Port: " + port);
        String start = restartAndRead();
        assertTrue(start.contains("Failed to connect to MySQL! Using YAML instead."), start);
        // No table-creation line proves that no database was set up before the fall-back.
        assertFalse(start.contains("database tables created"), start);
        assertTrue(plugin().isEnabled());

        // The value landing in the player's YAML file shows data is saved to YAML after the
        // fall-back.
        run("join Alex", "/muf give fishscale 5 Alex", "quit Alex");
        YamlConfiguration saved = YamlConfiguration.loadConfiguration(
                data("playerdata/" + StandInPlayer.uuidOf("Alex") + ".yml"));
        assertEquals(5, saved.getInt("fish-scale"));
    }

    @Test
    void sneakingRightClickWithARodOpensTheHeadMenu() {
        // A right-click with the rod but without sneaking opens no view.
        String out = run("join Alex", "give Alex FISHING_ROD", "use Alex", "open Alex");
        assertTrue(out.contains("Alex has no open view"), out);
        out = run("sneak Alex", "use Alex", "open Alex");
        assertTrue(out.contains("Alex's view: &6&lMrUltimateFishing &8| &7Fishing"), out);
        // Slot 4 of the head menu holds the player head.
        assertTrue(out.contains("4 PLAYER_HEAD 1 &e&lYour fishing"), out);
        // sneaking with anything else in the hand does nothing
        out = run("close Alex", "give Alex STICK", "hold Alex 1", "use Alex", "open Alex");
        assertTrue(out.contains("Alex has no open view"), out);
    }
}
