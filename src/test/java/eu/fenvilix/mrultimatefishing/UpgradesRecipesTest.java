/*
 * Runs scripted player and console steps against a test server running the fishing plug-in, then
 * checks the chat, menu, inventory and placeholder text that each run prints, along with the
 * per-player upgrades file. Each test joins Alex, grants points, fish scales, levels or items with
 * /muf give, opens the main menu and clicks slots in the upgrades or recipes menu. Some tests
 * first rewrite the run folder's YAML files and restart so that the plug-in picks up the edited
 * values. Upgrade levels are read back from disk through upgrades(), and balances are read through
 * the %muf_...% placeholders.
 */
package eu.fenvilix.mrultimatefishing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/** Upgrades menu (points, levels, reset, their effect on catches and gutting) and recipes menu (crafting, bundles). */
class UpgradesRecipesTest extends StandInTest {

    /**
     * The file is loaded fresh on every call, so it shows whatever the plug-in last saved for
     * Alex's UUID rather than a cached copy.
     */
    private YamlConfiguration upgrades() {
        return YamlConfiguration.loadConfiguration(data("playerdata/upgrades_" + StandInPlayer.uuidOf("Alex") + ".yml"));
    }

    /** Replaces each match of the pattern in a data file of the run folder (read again on the next start). */
    private void editAll(String name, String regex, String to) throws IOException {
        String text = Files.readString(data(name).toPath());
        // replaceAll takes the replacement as regex replacement text, so a $ or backslash in it
        // would be read as a group reference or an escape.
        String edited = text.replaceAll(regex, to);
        // Fails at once when nothing matched, so a test cannot go on running against the unchanged
        // defaults.
        assertNotEquals(text, edited, name + " has no " + regex);
        Files.writeString(data(name).toPath(), edited);
    }

    @Test
    void upgradesAreBoughtWithPointsSavedAndResetForFishScales() {
        // Slot 23 of the main menu leads to the upgrades menu, where slots 20 to 24 buy the five
        // upgrades in the order checked below.
        run("join Alex op", "/muf give upgradepoints 100 Alex", "/muf give fishscale 20000 Alex", "Alex /muf menu",
                "click Alex 23");
        String out = run("click Alex 20", "click Alex 21", "click Alex 22", "click Alex 23", "click Alex 24",
                "open Alex");
        assertTrue(out.contains("[Alex] &6&lMrUltimateFishing &8| &aXP upgrade bought: level &e1&a, bonus &e0.3%&a."),
                out);
        assertTrue(out.contains("Fish scale upgrade bought: level &e1&a, bonus &e0.5%"), out);
        assertTrue(out.contains("Gutting upgrade bought: level &e1&a, bonus &e0.8%"), out);
        assertTrue(out.contains("Tornado upgrade bought: level &e1&a, chance &e5.0%"), out);
        assertTrue(out.contains("Tsunami upgrade bought: level &e1&a, chance &e5.0%"), out);
        // costs 1 + 1 + 2 + 25 + 15
        assertTrue(out.contains("4 PLAYER_HEAD 1 &e&lUpgrade points | &7Available: &f56"), out);
        assertTrue(out.contains("23 CLOCK 1 &fTornado | &7+5.0% chance per level to raise a tornado | &7Level: &f1&7/&f10"),
                out);
        YamlConfiguration file = upgrades();
        for (String key : new String[] {"XPUpgrade", "FSUpgrade", "FSGUpgrade", "Tornado", "Tsunami"}) {
            assertEquals(1, file.getInt(key), key);
        }

        // the reset takes 15000 fish scales and gives back what the levels cost
        out = run("click Alex 40", "open Alex", "papi Alex %muf_upgradepoints% %muf_normal_fishscales%");
        assertTrue(out.contains("Your upgrades were reset; &e44 &apoints returned."), out);
        assertTrue(out.contains("Available: &f100"), out);
        assertTrue(out.contains("100 5000"), out);
        assertTrue(out.contains("&7Level: &f0&7/&f10"), out);
        assertEquals(0, upgrades().getInt("Tornado"));
    }

    @Test
    void upgradeLevelsRaiseCatchesAndGuttingAfterARestart() throws IOException {
        // fixed rewards, and percentages per level large enough to show
        editAll("rarity.yml", "xp-per-catch: '[^']*'", "xp-per-catch: '10'");
        editAll("rarity.yml", "fish-scales: '[^']*'", "fish-scales: '2'");
        // At 100% and 1000% per level, one level doubles the XP and multiplies the fish scales by
        // 11, so the bonus clearly shows in the totals.
        editAll("config.yml", "XPUpgradePercent: 0.3", "XPUpgradePercent: 100");
        editAll("config.yml", "FSUpgradePercent: 0.5", "FSUpgradePercent: 1000");
        editAll("config.yml", "FSGUpgradePercent: 0.8", "FSGUpgradePercent: 1000");
        restart();
        // The 4 points exactly cover levels 1 + 1 + 2 of the XP, fish scale and gutting upgrades.
        run("join Alex op", "/muf give upgradepoints 4 Alex", "Alex /muf menu", "click Alex 23", "click Alex 20",
                "click Alex 21", "click Alex 22", "quit Alex");
        // The second restart means the levels used below must come from what was saved, not from
        // memory.
        restart();

        // perch (COMMON) is FOREST's only fish: 10 XP x 2, 2 fish scales x 11
        String out = run("join Alex", "fish Alex FOREST");
        // Worked through: 10 XP x (1 + 100%) = 20, and 2 scales x (1 + 1000%) = 22.
        assertTrue(out.contains("(action bar) &f&b+20 XP &7| &3+22 fish scales"), out);
        // the perch is gutted for 5 fish scales x 11
        out = run("Alex /muf menu", "click Alex 22", "click Alex 81 shift_left", "close Alex");
        assertTrue(out.contains("Gutted &e1 &afish for &e5 &afish scales."), out);
        // The message reports the base 5 scales, and the bonus adds the other 10 x 5 = 50, for 55
        // in total.
        assertTrue(out.contains("Bonus: &e+50 &afish scales."), out);
    }

    @Test
    void upgradesAreRefusedWithoutPointsAtTheMaximumAndAResetWithoutFishScales() {
        // With no points granted, the first purchase has to be refused.
        String out = run("join Alex op", "Alex /muf menu", "click Alex 23", "click Alex 20", "open Alex");
        assertTrue(out.contains("You cannot buy this upgrade (maximum level or not enough points)."), out);
        // Slot 20 is the upgrade whose maximum level is 100, unlike the tornado's 10.
        assertTrue(out.contains("&7Level: &f0&7/&f100"), out);

        run("/muf give upgradepoints 300 Alex", "Alex /muf menu", "click Alex 23");
        for (int i = 0; i < 10; i++) {
            // Each of the ten purchases costs 25 points, so 300 points last to level 10 with 50
            // left over.
            assertTrue(run("click Alex 23").contains("Tornado upgrade bought"));
        }
        out = run("click Alex 23", "open Alex");
        assertTrue(out.contains("You cannot buy this upgrade"), out);
        assertTrue(out.contains("&7Level: &f10&7/&f10"), out);
        // 300 - 10 x 25 = 50 points left.
        assertTrue(out.contains("Available: &f50"), out);
        assertEquals(10, upgrades().getInt("Tornado"));

        // 14999 is one short of the 15000 that a reset costs.
        out = run("/muf give fishscale 14999 Alex", "Alex /muf menu", "click Alex 23", "click Alex 40", "open Alex",
                "papi Alex %muf_upgradepoints% %muf_normal_fishscales%");
        assertTrue(out.contains("You do not have enough fish scales to reset your upgrades."), out);
        assertTrue(out.contains("&7Level: &f10&7/&f10"), out);
        // The points and the scales are both unchanged, so the refused reset took nothing.
        assertTrue(out.contains("50 14999"), out);
        assertEquals(10, upgrades().getInt("Tornado"));
    }

    @Test
    void recipesCraftEnchantItemsAndWithdrawABundleThatIsRedeemed() {
        // Alex starts at fishing level 1, and the extra level reaches the level 2 that Crab Bait
        // needs. The 33000 scales cover both recipes and a bundle.
        run("join Alex op", "/muf give fishscale 33000 Alex", "/muf give level 1 Alex", "give Alex GOLD_INGOT 3",
                "/muf give item crab-claws 1 Alex", "Alex /muf menu", "click Alex 24");
        // 19 Golden Place (1000 scales, level 1, a gold ingot), 20 Crab Bait (1000 scales, level 2, crab claws)
        String out = run("click Alex 19", "click Alex 20", "inv Alex");
        assertTrue(out.contains("[Alex] &6&lMrUltimateFishing &8| &aYou crafted &eGoldenPlace&a; it is in your inventory."),
                out);
        assertTrue(out.contains("You crafted &eCrabBait"), out);
        // One of the three gold ingots was used by Golden Place.
        assertTrue(out.contains("GOLD_INGOT 2"), out);
        assertFalse(out.contains("Crab Claws"), out);
        assertTrue(out.contains("ENCHANTED_BOOK 1 &6Golden Place | &7Drag onto a fishing rod to apply"), out);
        assertTrue(out.contains("ENCHANTED_BOOK 1 &cCrab Bait"), out);

        out = run("click Alex 40", "inv Alex", "papi Alex %muf_normal_fishscales%");
        assertTrue(out.contains("You withdrew a bundle of 15000 fish scales."), out);
        assertTrue(out.contains("3 PRISMARINE_CRYSTALS 1 &3Bundle of Fish Scales | &7Holds &e15000 &7fish scales"), out);
        // 33000 - 1000 - 1000 - 15000 = 16000. The newlines make the match cover the whole
        // placeholder line.
        assertTrue(out.contains("\n16000\n"), out);

        // The bundle landed in inventory slot 3, so holding that slot and using it redeems it:
        // 16000 + 15000 = 31000.
        out = run("close Alex", "hold Alex 3", "use Alex", "inv Alex", "papi Alex %muf_normal_fishscales%");
        assertTrue(out.contains("You redeemed a bundle for &e15000 &afish scales."), out);
        // The indented form matches only an inventory line, so this checks that the bundle item is
        // gone.
        assertFalse(out.contains("\n  3 PRISMARINE_CRYSTALS"), out);
        assertTrue(out.contains("\n31000\n"), out);
    }

    @Test
    void lowerCaseBundleMaterialsGiveTheMenuButtonAndTheBundle() throws IOException {
        // Lower-case material names in both files must still resolve to the PRISMARINE_CRYSTALS
        // item.
        edit("Menus/recipes.yml", "material: PRISMARINE_CRYSTALS", "material: prismarine_crystals");
        edit("messages.yml", "bundle-of-fish-scales:\n      material: PRISMARINE_CRYSTALS",
                "bundle-of-fish-scales:\n      material: prismarine_crystals");
        restart();
        String out = run("join Alex op", "/muf give fishscale 15000 Alex", "Alex /muf menu", "click Alex 24",
                "open Alex");
        assertTrue(out.contains("40 PRISMARINE_CRYSTALS 1 &3Bundle of Fish Scales") && out.contains("&f15000"), out);
        out = run("click Alex 40", "inv Alex", "papi Alex %muf_normal_fishscales%");
        // A bundle withdrawn from exactly 15000 scales leaves the balance at 0.
        assertTrue(out.contains("PRISMARINE_CRYSTALS 1 &3Bundle of Fish Scales | &7Holds") && out.contains("\n0\n"), out);
    }

    @Test
    void recipesRefuseEachMissingRequirementAndTakeNothing() {
        run("join Alex op", "Alex /muf menu", "click Alex 24");
        // Starting with no scales, both the recipe and the bundle are refused for lack of fish
        // scales.
        String out = run("click Alex 19", "click Alex 40");
        assertTrue(out.contains("You need &e1000 &cfish scales, you have &e0&c."), out);
        assertTrue(out.contains("You need 15000 fish scales for a bundle."), out);

        // Magic Storm needs level 2, Golden Place a plain gold ingot, Crab Bait crab claws
        out = run("/muf give fishscale 5000 Alex", "click Alex 21", "click Alex 19", "/muf give level 1 Alex",
                "click Alex 20", "inv Alex", "papi Alex %muf_normal_fishscales%");
        assertTrue(out.contains("You need fishing level &e2&c, you are &e1&c."), out);
        assertTrue(out.contains("Missing items: &e1x Gold Ingot"), out);
        assertTrue(out.contains("Missing items: &e1x Crab Claws"), out);
        assertFalse(out.contains("ENCHANTED_BOOK"), out);
        // All three refusals kept the 5000 scales untouched.
        assertTrue(out.contains("\n5000\n"), out);
    }
}
