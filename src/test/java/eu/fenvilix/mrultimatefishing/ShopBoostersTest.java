package eu.fenvilix.mrultimatefishing;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/**
 * The shop (Fish Totem and boosters bought for level, fish scales, money, items and fish) and the boosters it sells,
 * used with a right-click. In the 54-slot menus the player's inventory slot n is raw slot 81 + n (hotbar) or
 * 45 + n (the rest).
 */
class ShopBoostersTest extends StandInTest {

    /** Replaces text in a data file of the run folder (read again on the next start). */
    /** The raw slot, in a 54-slot menu, of the first stack in the player's inventory whose name holds the text. */
    private int rawSlotOf(String player, String name) {
        // Slots 0 to 35 of the contents are the hotbar (0 to 8) and the main rows (9 to 35);
        // armour and off-hand are never searched.
        ItemStack[] contents = server.getPlayerExact(player).getInventory().getContents();
        for (int slot = 0; slot < 36; slot++) {
            ItemStack item = contents[slot];
            if (item != null && item.getItemMeta().getDisplayName().contains(name)) {
                // The 54 menu slots come first, then the main rows, then the hotbar. For example,
                // hotbar slot 0 is raw 81 and slot 9 is raw 54.
                return slot < 9 ? 81 + slot : 45 + slot;
            }
        }
        // A missing stack fails the test here instead of letting a click land on a wrong slot.
        throw new AssertionError(player + " holds no " + name);
    }

    /** Sells the named fish through the head menu's Sell Fish menu. */
    private String sell(String fish) {
        // The clicks run in order: head menu, slot 21 for Sell Fish, a shift-click of the fish
        // into the menu, then slot 49. The output of all four is returned.
        return run("Alex /muf menu", "click Alex 21", "click Alex " + rawSlotOf("Alex", fish) + " shift_left",
                "click Alex 49");
    }

    @Test
    void buysTheTotemAndBoostersTakingTheirPrice() throws IOException {
        // The lower-case material must still be read, and the shop must show it as BEACON.
        edit("config.yml", "Material: BEACON", "Material: beacon"); // the totem's material in lower case
        restart();
        // The player starts with 36000 scales and 1500 money, enough for the totem and both
        // boosters bought below.
        run("join Alex op", "Alex /muf give level 25 Alex", "Alex /muf give fishscale 36000 Alex", "money Alex 1500",
                "Alex /muf give item dolphin-tail 1 Alex", "Alex /muf give item squid-tentacle 3 Alex",
                "Alex /muf give fish golden_trout 1 Alex", "Alex /muf give fish puffer_king 1 Alex");
        String out = run("Alex /muf menu", "click Alex 30", "open Alex");
        assertTrue(out.contains("20 BEACON 1 &6&lFish Totem | &7A totem that boosts fishing around it"), out);
        assertTrue(out.contains("24 HEART_OF_THE_SEA 1 &9Rarity Booster"), out);

        // 35000 scales, 1 dolphin tail, 2 squid tentacles and the epic fish (2 rare ones are wanted, 1 is held)
        out = run("click Alex 20", "open Alex", "inv Alex", "papi Alex %muf_normal_fishscales%");
        assertTrue(out.contains("[Alex] &6&lMrUltimateFishing &8| &aYou bought a Fish Totem."), out);
        assertTrue(out.contains("Alex has no open view"), out);
        assertTrue(out.contains("0 BEACON 1 &6&lFish Totem | &7Place it near water | &7Upgrade slots: &f1"), out);
        assertTrue(out.contains("KELP 1 &bSquid Tentacle") && out.contains("&9Golden Trout"), out);
        assertFalse(out.contains("Dolphin Tail") || out.contains("Puffer King"), out);
        // 36000 minus the totem's 35000 leaves 1000 scales, printed alone on its line.
        assertTrue(out.contains("\n1000\n"), out);

        // Slot 21 costs 500 scales and slot 23 costs 1000 money. That leaves 1000 - 500 = 500
        // scales and 1500 - 1000 = 500 money.
        out = run("Alex /muf menu", "click Alex 30", "click Alex 21", "Alex /muf menu", "click Alex 30",
                "click Alex 23", "inv Alex", "money Alex", "papi Alex %muf_normal_fishscales%");
        // Splitting with limit -1 gives three parts, so the message appears exactly twice, once
        // per booster.
        assertTrue(out.split("You bought a booster.", -1).length == 3, out);
        assertTrue(out.contains("EXPERIENCE_BOTTLE 1 &bXP Booster | &7Fishing XP &e2.0x &7for &e600s"), out);
        assertTrue(out.contains("GOLD_INGOT 1 &6Sell Booster"), out);
        assertTrue(out.contains("Alex balance: 500.0") && out.contains("\n500\n"), out);

        // the bought totem places as a default one, as one from /muf give fishtotem does
        out = run("hold Alex 0", "place Alex 0 64 5", "holograms", "use Alex 0 64 5", "open Alex");
        assertTrue(out.contains("Fish Totem placed."), out);
        // The hologram sits at the block's centre, three blocks above it: block 0 64 5 gives 0.5
        // 67.0 5.5.
        assertTrue(out.contains("totem_0_64_5 @ world 0.5 67.0 5.5: &6&lFish Totem | &7Owner: &fAlex"), out);
        assertTrue(out.contains("&7Radius: &f5 blocks"), out);
        assertTrue(out.contains("19 MAP 1 &aRadius | &7Level: &f0&7/&f10 | &7Now: &f5 blocks"), out);
        assertTrue(out.contains("22 CHEST 1 &aUpgrade slots | &7Level: &f0&7/&f15 | &7Slots: &f1"), out);
        out = run("close Alex", "break Alex 0 64 5", "inv Alex");
        assertTrue(out.contains("Fish Totem picked up.") && out.contains("0 BEACON 1 &6&lFish Totem"), out);
    }

    @Test
    void theShopRefusesWhatIsShortAndTakesNothing() {
        String out = run("join Alex op", "Alex /muf menu", "click Alex 30", "open Alex");
        assertFalse(out.contains("Rarity Booster"), out); // from level 5
        // All three buys are tried with nothing held, and each is refused with its own message.
        out = run("click Alex 20", "click Alex 21", "click Alex 23");
        assertTrue(out.contains("&cYou need fishing level &e25&c."), out);
        assertTrue(out.contains("&cYou need &e500 &cfish scales."), out);
        assertTrue(out.contains("&cYou need &e1000 &cmoney for this booster."), out);

        out = run("Alex /muf give level 25 Alex", "Alex /muf give fishscale 40000 Alex", "click Alex 20");
        assertTrue(out.contains("&cYou need &e2 &crare or &e1 &cepic fish."), out);
        out = run("Alex /muf give fish golden_trout 2 Alex", "Alex /muf give item squid-tentacle 1 Alex",
                "click Alex 20");
        // The fish now suffice, so the refusal moves on to the items and lists each missing one.
        assertTrue(out.contains("&cMissing items: "), out);
        assertTrue(out.contains("1x DOLPHIN_TAIL") && out.contains("1x SQUID_TENTACLE"), out);

        out = run("inv Alex", "money Alex", "papi Alex %muf_normal_fishscales%");
        assertFalse(out.contains("BEACON") || out.contains("Booster"), out);
        assertTrue(out.contains("Golden Trout") && out.contains("Squid Tentacle"), out);
        // Nothing was taken by the refused buys: money stays 0 and scales stay at the 40000 given.
        assertTrue(out.contains("Alex balance: 0.0") && out.contains("\n40000\n"), out);
    }

    @Test
    void boostersShowInCatchesSalesAndGutting() throws IOException {
        // fixed rewards for COMMON; the rarity booster always lifts; clownfish (RARE) swims in TAIGA beside trout
        edit("rarity.yml", "xp-per-catch: '5-10'", "xp-per-catch: '10'");
        edit("rarity.yml", "fish-scales: '1-3'", "fish-scales: '2'");
        edit("boosters.yml", "value: 25.0", "value: 100.0");
        edit("fish.yml", "'WARM_OCEAN, LUKEWARM_OCEAN, OCEAN'", "'TAIGA'");
        restart();

        String out = run("join Alex op", "fish Alex FOREST");
        // These are the fixed rewards for COMMON before any booster.
        assertTrue(out.contains("+10 XP &7| &3+2 fish scales"), out);
        // The first catch sits in hotbar slot 0, so boosters 1 to 5 land in slots 1 to 5 and each
        // is held and used in turn.
        out = run("/muf give booster 1 1 Alex", "/muf give booster 2 1 Alex", "/muf give booster 3 1 Alex",
                "/muf give booster 4 1 Alex", "/muf give booster 5 1 Alex", "hold Alex 1", "use Alex", "hold Alex 2",
                "use Alex", "hold Alex 3", "use Alex", "hold Alex 4", "use Alex", "hold Alex 5", "use Alex");
        assertTrue(out.contains("&aXP booster &e2.0x &aactive for &e600s&a."), out);
        assertTrue(out.contains("&aFISHSCALES booster &e2.0x"), out);
        assertTrue(out.contains("&aSELLBOOST booster &e1.5x") && out.contains("&aGUTBOOST booster &e2.0x"), out);
        assertTrue(out.contains("&aRARITY booster"), out);
        out = run("inv Alex");
        assertFalse(out.contains("Booster |"), out); // each item used up

        out = run("fish Alex FOREST");
        // The XP and scale boosters double 10 and 2 into 20 and 4.
        assertTrue(out.contains("+20 XP &7| &3+4 fish scales"), out);
        out = run("fish Alex TAIGA", "fish Alex TAIGA", "fish Alex TAIGA");
        // Four parts means all three TAIGA catches came out as the RARE clownfish.
        assertTrue(out.split("You caught &f&9Clownfish", -1).length == 4, out);

        out = sell("Perch");
        // 15 is the 1.5x sell boost applied to a base of 10.
        assertTrue(out.contains("&aSold &e1 &afish for &e15&a."), out);
        assertTrue(out.contains("&61.5x&a sell bonus from your booster!"), out);
        // The slot is looked up again because the sale has moved the inventory.
        out = run("Alex /muf menu", "click Alex 22", "click Alex " + rawSlotOf("Alex", "Perch") + " shift_left",
                "close Alex");
        assertTrue(out.contains("&aGutted &e1 &afish for &e5 &afish scales."), out);
        assertTrue(out.contains("&aBooster bonus: &e2.0x &afish scales from gutting!"), out);
    }

    @Test
    void boostersExtendConflictExpireAndEndOnQuit() throws Exception {
        // Every shipped booster lasts 1 s, so expiry can be reached in the test.
        edit("boosters.yml", "duration: 600", "duration: 1");
        // This adds booster 6, a second XP booster of a different value (3.0x) from booster 1
        // (2.0x).
        Files.writeString(data("boosters.yml").toPath(), "    '6':\n      Booster:\n        type: XP\n"
                + "        value: 3.0\n        duration: 1\n      Item:\n        material: EXPERIENCE_BOTTLE\n",
                StandardOpenOption.APPEND);
        restart();

        // Hotbar 0 holds XP booster 1, slot 1 holds three sell boosters, and slot 2 holds booster
        // 6. Booster 6 is used while booster 1 runs, and the sell booster is used twice.
        String out = run("join Alex op", "/muf give booster 1 1 Alex", "/muf give booster 3 3 Alex",
                "/muf give booster 6 1 Alex", "/muf give fish sardine 2 Alex", "hold Alex 0", "use Alex",
                "hold Alex 2", "use Alex", "hold Alex 1", "use Alex", "use Alex");
        assertTrue(out.contains("&aXP booster &e2.0x &aactive for &e1s&a."), out);
        assertTrue(out.contains("&cA different xp booster is already active."), out);
        assertTrue(out.contains("&aSELLBOOST booster &e1.5x &aactive for &e1s&a."), out);
        assertTrue(out.contains("&aSELLBOOST booster extended by &e1s&a."), out);
        assertTrue(run("inv Alex").contains("2 EXPERIENCE_BOTTLE 1 &6Booster")); // the refused one is kept

        // after 1 s the XP booster ends with its message; the extended sell booster runs on
        Thread.sleep(1100);
        out = run("tick 20");
        assertTrue(out.contains("[Alex] &6&lMrUltimateFishing &8| &7Your xp booster has expired."), out);
        // The sell booster was extended to 2 s, so at 1.1 s it is still running.
        assertFalse(out.contains("sellboost booster has expired"), out);
        assertTrue(sell("Sardine").contains("sell bonus from your booster!"));

        // quitting ends the sell booster; a new one is not ended by the old one's timer
        run("quit Alex", "join Alex", "/muf give booster 3 1 Alex", "/muf give fish sardine 2 Alex");
        assertFalse(sell("Sardine").contains("sell bonus"));
        // Less than 1 s has passed since the new booster was used, so an "expired" line here could
        // only come from the old booster's timer.
        out = run("hold Alex 0", "use Alex", "tick 20");
        assertTrue(out.contains("&aSELLBOOST booster &e1.5x &aactive for &e1s&a."), out);
        assertFalse(out.contains("has expired"), out);
        assertTrue(sell("Sardine").contains("sell bonus from your booster!"));

        // boosters.yml as /muf reload read it
        edit("boosters.yml", "value: 3.0", "value: 4.0");
        // Only a reload happens between the edit and the use, so the 4.0x shows that reload
        // re-read boosters.yml.
        out = run("/muf reload", "/muf give booster 6 1 Alex", "hold Alex 0", "use Alex");
        assertTrue(out.contains("&aXP booster &e4.0x &aactive for &e1s&a."), out);

        // a catch drops the run-out booster before its timer; the timer leaves the next one be
        Thread.sleep(1100);
        // After the sleep, booster 6 has run out. The catch must drop it so the next use is
        // accepted, and the old timer must not then end the new one.
        out = run("/muf give booster 6 1 Alex", "fish Alex FOREST", "use Alex", "tick 20");
        assertTrue(out.contains("&aXP booster &e4.0x &aactive for &e1s&a."), out);
        assertFalse(out.contains("xp booster has expired"), out);
    }
}
