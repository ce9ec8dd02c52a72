/*
 * Drives fish totems through console verbs: placing, opening and upgrading them, switching bonuses
 * on and off, running one, breaking it and reloading. Results are read from the printed output
 * and, at times, from totems.yml directly. restartWithTotem edits totems.yml between a stop and a
 * start. That lets a test reach a ready totem or high upgrade levels without buying them, so it
 * must run after a totem has been placed and saved.
 */
package eu.fenvilix.mrultimatefishing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

import standin.StandInServer;

/**
 * Fish totems: placed, opened, upgraded, switched on with their bonuses, broken, kept in totems.yml over a restart.
 * A new totem starts on its full cooldown; tests that switch one on set its saved last_deactivated far back.
 */
class TotemsTest extends StandInTest {

    /** Stops the server (which saves totems.yml), sets values of the saved totem (key, value, ...), starts again. */
    private void restartWithTotem(String... keyValue) throws IOException {
        // The stop comes first so that the file read next holds the totem placed before the call.
        server.stop();
        String text = Files.readString(data("totems.yml").toPath());
        for (int i = 0; i < keyValue.length; i += 2) {
            // Arguments are read in pairs, key then value. The multiline pattern rewrites only
            // lines indented by four spaces that begin with the key, and keeps the key and colon
            // through $1. For example, the pair last_deactivated and 1000 turns "
            // last_deactivated: 52" into "    last_deactivated: 1000". Every matching line
            // changes, so with two saved totems both would take the value. A key absent from the
            // file changes nothing.
            text = text.replaceAll("(?m)^(    " + keyValue[i] + ": ).*$", "$1" + keyValue[i + 1]);
        }
        Files.writeString(data("totems.yml").toPath(), text);
        // Restarted on the same run folder, so the plug-in reads the edited totems.yml back.
        server = StandInServer.start(runFolder, true, null);
    }

    @Test
    void placedTotemShowsAHologramAndOpensForItsOwnerOnly() {
        // Alex gets two totems so that his second placement can be tried; Bob's one is used for
        // the distance check.
        run("join Alex", "join Bob", "/muf give fishtotem 2 Alex", "/muf give fishtotem 1 Bob");
        // Slot 40 is the activate button; a fresh totem is on full cooldown, so the click is
        // refused.
        String out = run("place Alex 0 64 5", "holograms", "use Alex 0 64 5", "open Alex", "click Alex 40");
        assertTrue(out.contains("[Alex] &6&lMrUltimateFishing &8| &aFish Totem placed."), out);
        // The hologram sits at the block's centre, three blocks up: block 0 64 5 gives 0.5 67.0
        // 5.5.
        assertTrue(out.contains("totem_0_64_5 @ world 0.5 67.0 5.5: &6&lFish Totem | &7Owner: &fAlex | "
                + "&7State: &cCooldown (&e"), out);
        assertTrue(out.contains("Alex's view: &6&lFishing &8| &7Fish Totem"), out);
        assertTrue(out.contains("40 BEACON 1 &6&lActivate totem | &7Status: &cCooldown (&e"), out);
        assertTrue(out.contains("&cThe totem is on cooldown for &e"), out);

        // In order: Alex's second placement is refused, Bob cannot open or break Alex's totem,
        // Bob's placement three blocks away is too close, and his one at 30 64 30 is placed.
        out = run("close Alex", "place Alex 20 64 20", "use Bob 0 64 5", "open Bob", "break Bob 0 64 5",
                "place Bob 3 64 5", "place Bob 30 64 30", "holograms", "inv Alex");
        assertTrue(out.contains("&cYou already have a Fish Totem placed."), out);
        assertTrue(out.contains("&cThis totem is not yours.") && out.contains("Bob has no open view"), out);
        assertTrue(out.contains("&cYou cannot break a totem that is not yours."), out);
        assertTrue(out.contains("&cToo close to another Fish Totem."), out);
        assertTrue(out.contains("totem_0_64_5 @") && out.contains("totem_30_64_30 @ world 30.5 67.0 30.5"), out);
        assertTrue(out.contains("0 BEACON 1 &6&lFish Totem"), out); // the refused one is kept
        YamlConfiguration saved = YamlConfiguration.loadConfiguration(data("totems.yml"));
        // Two saved totems, Alex's and Bob's far one, match the two holograms listed.
        assertEquals(2, saved.getConfigurationSection("totems").getKeys(false).size());
    }

    @Test
    void upgradesAndBonusesTakeTheirCosts() {
        // Slot 19 is the radius upgrade; with no fish scales it is refused and its price is shown.
        String out = run("join Alex", "/muf give fishtotem 1 Alex", "place Alex 0 64 5", "use Alex 0 64 5",
                "click Alex 19");
        assertTrue(out.contains("&cYou need &e10000 &cfish scales."), out);

        // The clicks buy radius, active time and a shorter cooldown. The slot upgrade at 22 then
        // asks for a crab shell. Three success messages split the output into four parts.
        out = run("/muf give fishscale 150000 Alex", "click Alex 19", "click Alex 20", "click Alex 21",
                "click Alex 22");
        assertEquals(4, out.split("Totem upgrade bought.", -1).length, out);
        assertTrue(out.contains("&cYou need &e1x CRAB_SHELL&c."), out);
        // The slot upgrade's costs are reported one at a time: first the crab shell, then a rare
        // or epic fish.
        out = run("/muf give item crab-shell 1 Alex", "click Alex 22");
        assertTrue(out.contains("&cYou need &e1 &crare or &e1 &cepic fish."), out);
        out = run("/muf give fish clownfish 1 Alex", "click Alex 22", "open Alex", "holograms",
                "papi Alex %muf_normal_fishscales%");
        assertTrue(out.contains("19 MAP 1 &aRadius | &7Level: &f1&7/&f10 | &7Now: &f8 blocks"), out);
        assertTrue(out.contains("20 CLOCK 1 &aActive time | &7Level: &f1&7/&f25 | &7Now: &f60s"), out);
        assertTrue(out.contains("21 HOPPER 1 &aShorter cooldown | &7Level: &f1&7/&f15 | &7Cooldown cut: &f80s"), out);
        assertTrue(out.contains("22 CHEST 1 &aUpgrade slots | &7Level: &f1&7/&f15 | &7Slots: &f2"), out);
        // The 150000 scales given, less the four upgrades, leave 55000. The radius of 8 also shows
        // on the hologram.
        assertTrue(out.contains("&7Radius: &f8 blocks") && out.contains("\n55000\n"), out);
        String inv = run("inv Alex");
        // The crab shell and the clownfish were taken by the slot upgrade.
        assertFalse(inv.contains("Crab Shell") || inv.contains("Clownfish"), inv);

        // two slots: Random Drops (2) fits, Experienced Fisherman (3) and Mythic Water (5) do not
        out = run("click Alex 24", "click Alex 33", "click Alex 34", "open Alex");
        assertTrue(out.contains("&cMythic Water needs 5 free upgrade slots."), out);
        assertTrue(out.contains("&aRandom Drops activated."), out);
        assertTrue(out.contains("&cExperienced Fisherman needs 3 free upgrade slots."), out);
        assertTrue(out.contains("&7Free: &f0 &7Used: &f2") && out.contains("Status: &aActive"), out);
        // totems.yml is read while the server runs, to see that the bonus and the slot level are
        // already saved.
        YamlConfiguration saved = YamlConfiguration.loadConfiguration(data("totems.yml"));
        assertTrue(saved.getBoolean("totems.0.random_drops_active"), saved.saveToString());
        assertEquals(1, saved.getInt("totems.0.upgrade_slots_level"));
        // A right click switches a bonus off. The second one finds it already off, and both slots
        // are free again.
        out = run("click Alex 33 right", "click Alex 33 right", "open Alex");
        assertTrue(out.contains("&7Random Drops deactivated.") && out.contains("&cRandom Drops is already inactive."),
                out);
        assertTrue(out.contains("&7Free: &f2 &7Used: &f0"), out);
    }

    @Test
    void aReadyTotemRunsMythicWaterThenCoolsDown() throws Exception {
        run("join Alex", "/muf give fishtotem 1 Alex", "place Alex 6 63 4");
        // One second of active time lets the totem's run end within the test's short sleep below.
        edit("config.yml", "ActiveTime:\n        FirstLevel: 30", "ActiveTime:\n        FirstLevel: 1");
        // Slot level 4 gives the five slots Mythic Water needs, following the rule of one slot at
        // level 0 and two at level 1. Cooldown level 15 is the maximum, so slot 21 refuses. A
        // last_deactivated of 1000 lies far back, so the totem is ready.
        restartWithTotem("upgrade_slots_level", "4", "cooldown_level", "15", "last_deactivated", "1000");
        // brought back from totems.yml, with its saved levels and deactivation time
        String out = run("holograms", "join Alex", "use Alex 6 63 4", "click Alex 21", "click Alex 24",
                "click Alex 40", "click Alex 40", "holograms");
        assertTrue(out.contains("totem_6_63_4 @ world 6.5 66.0 4.5: &6&lFish Totem | &7Owner: &fAlex | "
                + "&7State: &aReady"), out);
        assertTrue(out.contains("&cThis upgrade is at its maximum level."), out);
        assertTrue(out.contains("&aMythic Water activated.") && out.contains("&aFish Totem activated."), out);
        // The second click on slot 40 finds the totem still running; with one second of active
        // time the remaining time shows as 0s.
        assertTrue(out.contains("&cThe totem is running for another &e0s&c."), out);
        assertTrue(out.contains("&7State: &aActive (&e0s&a)"), out);

        // the hook lies 4.1 blocks from the totem, inside its radius of 5; FOREST has only COMMON perch
        out = run("close Alex", "fish Alex FOREST");
        assertTrue(out.contains("&bMythic Water turned your COMMON fish into a UNCOMMON fish!"), out);

        // Sleeping past the active second and then ticking lets the totem's run end and its
        // cooldown begin.
        Thread.sleep(1050);
        out = run("tick 100", "holograms", "use Alex 6 63 4", "click Alex 40", "close Alex", "fish Alex FOREST");
        assertTrue(out.contains("&7State: &cCooldown (&e9m 59s&c)"), out);
        assertTrue(out.contains("&cThe totem is on cooldown for &e9m 59s&c."), out);
        // The catch after the run ended is no longer lifted by Mythic Water.
        assertFalse(out.contains("Mythic Water turned"), out);
    }

    @Test
    void brokenTotemDropsWithItsLevelsAndReloadRebuildsHolograms() throws Exception {
        run("join Alex", "/muf give fishtotem 1 Alex", "place Alex 0 64 5");
        // Radius level 2, five slots and an active Mythic Water are written into the save, to
        // check that they survive reload, break and a new placement.
        restartWithTotem("radius_level", "2", "upgrade_slots_level", "4", "mythic_water_active", "true");
        // A changed cooldown text shows whether /muf reload rebuilt the hologram from the new
        // messages.yml.
        edit("messages.yml", "cooldown: '&cCooldown (&e[time]&c)'", "cooldown: '&cResting (&e[time]&c)'");
        String out = run("/muf reload", "holograms");
        assertTrue(out.contains("totem_0_64_5 @ world 0.5 67.0 5.5: &6&lFish Totem | &7Owner: &fAlex | "
                + "&7State: &cResting ("), out);
        // Radius grows 3 blocks a level, from 5 at level 0 and 8 at level 1, so level 2 gives 11.
        assertTrue(out.contains("&7Radius: &f11 blocks"), out);

        // Alex must join again after the restart before he can break the totem.
        out = run("join Alex", "break Alex 0 64 5", "holograms", "inv Alex");
        assertTrue(out.contains("&aFish Totem picked up."), out);
        assertTrue(out.contains("No holograms"), out);
        assertTrue(out.contains("0 BEACON 1 &6&lFish Totem | &7Place it near water | &7Upgrade slots: &f5 | "
                + "&7Radius: &f11 blocks"), out);
        // Breaking removes the totem's entry from totems.yml at once, without a stop.
        assertFalse(YamlConfiguration.loadConfiguration(data("totems.yml")).contains("totems.0"));

        // The totem placed again from the dropped item takes back its radius level and active
        // Mythic Water.
        out = run("place Alex 10 64 10", "use Alex 10 64 10", "open Alex");
        assertTrue(out.contains("19 MAP 1 &aRadius | &7Level: &f2&7/&f10 | &7Now: &f11 blocks"), out);
        assertTrue(out.contains("24 CONDUIT 1 &bMythic Water | &7Lifts catches one rarity up | "
                + "&7Uses 5 upgrade slots | &7Status: &aActive"), out);
        assertTrue(out.contains("&7Free: &f0 &7Used: &f5"), out);
    }
}
