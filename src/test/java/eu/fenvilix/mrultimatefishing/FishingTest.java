/*
 * Drives the fishing plug-in through scripted commands and checks the chat, action bar, inventory
 * and saved YAML that result. Each test edits config, rarity or fish files in the run folder and
 * restarts so the plug-in reads them. It then has a player join and fish in a named biome. The
 * helpers read a catch's earned XP and scales from the action bar, count one fish id over an
 * inventory, and find a player's data file through the UUID derived from the name. With these,
 * assertions can compare what a player was shown with what was credited and saved.
 */
package eu.fenvilix.mrultimatefishing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/** Fishing: custom fish, rewards, first catch, levels, tornado and tsunami, crabs and custom drops, player data. */
class FishingTest extends StandInTest {
    /**
     * Group 1 is the XP and group 2 the fish scales, as in "+7 XP &7| &3+2 fish scales"; the plus
     * and the pipe are escaped because both are regex metacharacters.
     */
    private static final Pattern ACTION_BAR = Pattern.compile("\\+(\\d+) XP &7\\| &3\\+(\\d+) fish scales");

    /**
     * Player data is kept under playerdata/ by UUID rather than by name, so the file can still be
     * found after the player quits.
     */
    private File playerFile(String name) {
        return data("playerdata/" + StandInPlayer.uuidOf(name) + ".yml");
    }

    /**
     * Loading again on each call lets a test see what the plug-in wrote most recently, for example
     * after a quit, an autosave or a restart.
     */
    private YamlConfiguration yaml(File file) {
        return YamlConfiguration.loadConfiguration(file);
    }

    /** Replaces text in a data file of the run folder (read again on the next start). */
    /** The XP and fish scales the action bar in this output says were earned. */
    private int[] shown(String out) {
        // Only the first match is read, so when one output holds several catches this returns the
        // earliest one; no match fails the test and shows the whole output.
        Matcher m = ACTION_BAR.matcher(out);
        assertTrue(m.find(), out);
        return new int[] {Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2))};
    }

    /**
     * Amounts are summed over every slot whose item carries this fish id, so fish spread over
     * several stacks count together; empty slots and items without a fish id never equal the id
     * and are skipped.
     */
    private int count(String player, String fishId) {
        int n = 0;
        PlayerInventory inventory = server.getPlayerExact(player).getInventory();
        for (ItemStack item : inventory.getContents()) {
            if (item != null && fishId.equals(FishItem.getFishId(item))) {
                n += item.getAmount();
            }
        }
        return n;
    }

    @Test
    void aCatchBecomesTheBiomesFishAndCreditsWhatIsShown() {
        // FOREST has one fish only: perch (COMMON)
        String first = run("join Alex op", "fish Alex FOREST");
        assertTrue(first.contains("[Alex] &6&lMrUltimateFishing &8| &aYou caught &f&fPerch &7(&7Common)&a!"), first);
        assertTrue(first.contains("[Console] &6&lMrUltimateFishing &8| &eAlex &ais the first to catch &f&fPerch&a! "
                + "Bonus: &e100 &amoney and &e50 &afish scales."), first);
        // The first perch earns the first-catch bonus, so the saved fish-scale total below is 50
        // plus both action-bar amounts, while the saved XP is just the two catches added.
        int[] one = shown(first);

        // The first catch lands in hotbar slot 0, and FishItem reads the id, rarity and price back
        // from its item.
        ItemStack fish = server.getPlayerExact("Alex").getInventory().getItem(0);
        assertEquals(Material.SALMON, fish.getType());
        assertEquals("\u00a7fPerch", fish.getItemMeta().getDisplayName());
        assertEquals("perch", FishItem.getFishId(fish));
        assertEquals("COMMON", FishItem.getFishRarity(fish));
        assertEquals(10.0, FishItem.getFishPrice(fish));

        // the second catch of the same fish earns no first-catch bonus
        String second = run("fish Alex FOREST");
        assertFalse(second.contains("first to catch"), second);
        int[] two = shown(second);
        // Progress shows XP summed over catches; for example, 7 on the first cast and 8 on the
        // second gives "XP 15/100 to level 2".
        assertTrue(second.contains("XP " + (one[0] + two[0]) + "/100 to level 2"), second);
        // The 100.0 balance comes from the first-catch money bonus alone, since the second catch
        // adds nothing to it.
        assertTrue(run("money Alex").contains("Alex balance: 100.0"));

        // a biome where no fish lives cancels the catch
        String desert = run("fish Alex DESERT");
        assertTrue(desert.contains("&cNothing bites here: no fish lives in &eDESERT&c."), desert);
        // No pickup line means the cancelled cast handed over no item at all, so the perch count
        // stays at two.
        assertFalse(desert.contains("(pickup)"), desert);
        assertEquals(2, count("Alex", "perch"));

        run("quit Alex");
        YamlConfiguration saved = yaml(playerFile("Alex"));
        assertEquals(one[0] + two[0], saved.getInt("fishing-xp"));
        assertEquals(50 + one[1] + two[1], saved.getInt("fish-scale"));
        assertEquals(2, saved.getInt("total-fish-caught"));
        // fish-stats.yml keeps a catch count per fish id and the first player to catch each fish.
        YamlConfiguration stats = yaml(data("fish-stats.yml"));
        assertEquals(2, stats.getInt("catch-counts.perch"));
        assertEquals("Alex", stats.getString("first-catches.perch.player"));
    }

    @Test
    void withoutReplaceVanillaSomeCatchesGetAnExtraCustomFish() throws IOException {
        // With vanilla catches kept, every cast yields a plain COD without a fish id and only some
        // casts add a perch. Thirty forest casts plus one desert cast give 31 cod. The perch count
        // must lie strictly between 0 and 30, so the extra fish is neither certain nor impossible.
        edit("config.yml", "Replace-Vanilla: true", "Replace-Vanilla: false");
        restart();
        run("join Alex op");
        for (int i = 0; i < 30; i++) {
            run("fish Alex FOREST");
        }
        String desert = run("fish Alex DESERT");
        assertFalse(desert.contains("Nothing bites here"), desert);
        int cod = 0;
        for (ItemStack item : server.getPlayerExact("Alex").getInventory().getContents()) {
            if (item != null && item.getType() == Material.COD && FishItem.getFishId(item) == null) {
                cod += item.getAmount();
            }
        }
        assertEquals(31, cod);
        int perch = count("Alex", "perch");
        assertTrue(perch > 0 && perch < 30, "perch " + perch);
    }

    @Test
    void aRarityOrFishFileWithoutItsSectionLeavesCatchesAndMenusWorking() throws IOException {
        // An empty rarity.yml must not stop catches or the head menu; an empty fish.yml leaves no
        // fish in any biome and none to give.
        Files.writeString(data("rarity.yml").toPath(), "");
        restart();
        String out = run("join Alex op", "fish Alex FOREST", "Alex /muf menu", "open Alex");
        assertTrue(out.contains("&aYou caught &f&fPerch"), out);
        assertTrue(out.contains("Alex's view: &6&lMrUltimateFishing &8| &7Fishing"), out);

        Files.writeString(data("fish.yml").toPath(), "");
        restart();
        out = run("join Alex op", "fish Alex FOREST", "Alex /muf give fish perch 1 Alex");
        assertTrue(out.contains("&cNothing bites here: no fish lives in &eFOREST&c."), out);
        assertTrue(out.contains("&cFish perch does not exist."), out);
    }

    @Test
    void levelsRiseOneACatchUpToMaxLevel() throws IOException {
        // With Base-XP 5, multiplier 1.0 and Max-Level 3, three forest catches reach levels 2 and
        // 3 but never 4. The reward command has [player] replaced by the player's name.
        edit("config.yml", "level-rewards-commands: []",
                "level-rewards-commands: ['muf give fishscale 7 [player]']");
        edit("config.yml", "Max-Level: 100", "Max-Level: 3");
        edit("config.yml", "Base-XP: 100", "Base-XP: 5");
        edit("config.yml", "XP-Multiplier: 1.5", "XP-Multiplier: 1.0");
        restart();
        String out = run("join Alex op", "fish Alex FOREST", "fish Alex FOREST", "fish Alex FOREST", "tick 1",
                "quit Alex");
        assertTrue(out.contains("&6Level up! &aYou are now fishing level &e2&a."), out);
        assertTrue(out.contains("&6Level up! &aYou are now fishing level &e3&a."), out);
        assertFalse(out.contains("fishing level &e4"), out);
        // the level reward command runs once for each level gained
        assertEquals(2, out.split("Gave &e7 &afish scales to &eAlex", -1).length - 1, out);
        YamlConfiguration saved = yaml(playerFile("Alex"));
        assertEquals(3, saved.getInt("fishing-level"));
        // Two levels gained leave two upgrade points.
        assertEquals(2, saved.getInt("upgrade-points"));
    }

    @Test
    void aTornadoStartsAtTheHookAndDoublesLaterCatches() throws IOException {
        // TUpgradePercent 100 together with Tornado level 1 makes the tornado certain on the first
        // catch. Fixed XP 7 and fish scales 2 make the doubled values exact.
        edit("config.yml", "TUpgradePercent: 5.0", "TUpgradePercent: 100.0");
        edit("rarity.yml", "xp-per-catch: '5-10'", "xp-per-catch: '7'");
        edit("rarity.yml", "fish-scales: '1-3'", "fish-scales: '2'");
        Files.writeString(data("playerdata/upgrades_" + StandInPlayer.uuidOf("Alex") + ".yml").toPath(), "Tornado: 1\n");
        restart();
        String out = run("join Alex op", "fish Alex FOREST", "tick 1");
        assertTrue(out.contains("(lightning) at 6.5 62.5 0.5"), out);
        assertTrue(out.contains("[Alex] &6&lMrUltimateFishing &8| &bA tornado formed where you are fishing!"), out);
        assertTrue(out.contains("(particle) SPLASH"), out);
        // The first catch earns the plain 7 XP; the tornado only affects catches after it forms.
        assertEquals(7, shown(out)[0]);

        // inside the tornado: an extra fish and double XP and scales; no second tornado
        out = run("fish Alex FOREST");
        // Doubled inside the tornado: 7 × 2 = 14 XP and 2 × 2 = 4 scales.
        assertEquals(14, shown(out)[0]);
        assertEquals(4, shown(out)[1]);
        assertFalse(out.contains("tornado formed"), out);
        // Three perch: one from the first cast, two from the second, which gets the extra fish.
        assertEquals(3, count("Alex", "perch"));
        run("quit Alex");
        // Saved XP is 7 + 14 = 21.
        assertEquals(21, yaml(playerFile("Alex")).getInt("fishing-xp"));
    }

    @Test
    void anEventsFishScaleBoostIsCreditedAsShown() throws IOException {
        // Fixed 2 scales doubled by the event's 2.0x boost give 4 on the action bar; the saved
        // total also holds the 50 first-catch scales.
        edit("rarity.yml", "fish-scales: '1-3'", "fish-scales: '2'");
        restart();
        String out = run("join Alex op", "Alex /muf event start 3", "fish Alex FOREST", "quit Alex");
        assertTrue(out.contains("&aYou received a &62.0x&a fish scales bonus from the active event!"), out);
        assertEquals(4, shown(out)[1]);
        assertEquals(50 + 4, yaml(playerFile("Alex")).getInt("fish-scale"));
    }

    @Test
    void aTsunamiLetsAnyBiomesFishBiteWhileItLasts() throws IOException, InterruptedException {
        // TsunamiTime 1 keeps the tsunami short enough to outlast within the test; while it lasts,
        // a desert cast catches fish although no fish lives there.
        edit("config.yml", "TUpgradePercent: 5.0", "TUpgradePercent: 100.0");
        edit("config.yml", "TsunamiTime: 10", "TsunamiTime: 1");
        Files.writeString(data("playerdata/upgrades_" + StandInPlayer.uuidOf("Alex") + ".yml").toPath(), "Tsunami: 1\n");
        restart();
        String out = run("join Alex op", "fish Alex FOREST");
        assertTrue(out.contains("(lightning) at 6.5 62.5 0.5"), out);
        assertTrue(out.contains("&9A tsunami rolls in where you are fishing!"), out);
        out = run("fish Alex DESERT");
        assertTrue(out.contains("&aYou caught"), out);
        // The wait is wall-clock time, and 1100 ms clears the one-second tsunami with a margin
        // before the next desert cast is cancelled again.
        Thread.sleep(1100);
        out = run("fish Alex DESERT");
        assertTrue(out.contains("Nothing bites here"), out);
    }

    @Test
    void crabsAndSeaMobsDropTheirItems() throws IOException {
        // These edits raise the crab and mob-drop chances to certain, so the crab appears on the
        // first catch and each killed mob drops its items.
        edit("config.yml", "catch-chance: 0.15", "catch-chance: 1.0");
        edit("config.yml", "drop-chance: 0.5", "drop-chance: 1.0");
        edit("config.yml", "chance: 15.0", "chance: 100.0");
        edit("config.yml", "chance: 10.0", "chance: 100.0");
        restart();
        String out = run("join Alex op", "fish Alex FOREST");
        assertTrue(out.contains("[Alex] &6&lMrUltimateFishing &8| &cA crab crawled out of the water!"), out);
        // Only a silverfish carrying the coloured name "&cCrab" drops the crab items.
        out = run("kill Alex SILVERFISH &cCrab");
        assertTrue(out.contains("Alex killed &cCrab"), out);
        assertTrue(out.contains("[Alex] (pickup) SHEARS 1 &cCrab Claws | &7Dropped by crabs"), out);
        assertTrue(out.contains("[Alex] (pickup) TURTLE_SCUTE 1 &eCrab Shell | &7Dropped by crabs"), out);
        // a silverfish not named as the crab drops nothing
        out = run("kill Alex SILVERFISH Crab", "kill Alex SILVERFISH");
        assertFalse(out.contains("(pickup)"), out);

        // Squids and dolphins drop their items when killed, since their drop chances were raised
        // above.
        out = run("kill Alex SQUID", "kill Alex DOLPHIN");
        assertTrue(out.contains("[Alex] (pickup) KELP 1 &bSquid Tentacle | &7Dropped by squids"), out);
        assertTrue(out.contains("[Alex] (pickup) PHANTOM_MEMBRANE 1 &bDolphin Tail | &7Dropped by dolphins"), out);
    }

    @Test
    void playerDataIsSavedOnQuitByAutosaveAndOnStopAndLoadedOnJoin() throws IOException {
        // Before each save path runs, the file is deleted, so its reappearance proves that path
        // wrote it: the autosave within 6000 ticks, the quit, and the stop done by restart.
        String out = run("join Alex op", "fish Alex FOREST");
        int[] caught = shown(out);
        File file = playerFile("Alex");

        assertTrue(file.delete());
        run("tick 6000");
        assertEquals(caught[0], yaml(file).getInt("fishing-xp"));

        assertTrue(file.delete());
        run("quit Alex");
        assertEquals(50 + caught[1], yaml(file).getInt("fish-scale"));

        // Rejoining loads the data saved on quit, so the save made by restart still holds the one
        // catch.
        run("join Alex op");
        assertTrue(file.delete());
        restart();
        assertEquals(1, yaml(file).getInt("total-fish-caught"));
        // After the restart, placeholders show the loaded level, XP and scales, including the 50
        // first-catch scales.
        out = run("join Alex op", "papi Alex %muf_level% %muf_xp% %muf_normal_fishscales%");
        assertTrue(out.contains("1 " + caught[0] + " " + (50 + caught[1])), out);
    }
}
