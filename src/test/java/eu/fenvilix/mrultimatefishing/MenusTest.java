/*
 * Plays click sequences through the plug-in's menus and checks the titles, slot contents, chat,
 * balance and fish scales that follow. Slot numbers are raw indexes of the open view: the menu's
 * own slots come first, then the player's storage and hotbar. Selling and gutting take fish put in
 * by click, shift-click or drag. They settle when their button is pressed or the menu closes, and
 * anything else goes back to the player. Multiplier cases switch on an event by command and a
 * booster through the plug-in's booster manager.
 */
package eu.fenvilix.mrultimatefishing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/**
 * The head menu, the rarity pages, sell fish and gutting, as a player clicks them. In the 54-slot menus the
 * player's hotbar slot n is raw slot 81 + n.
 */
class MenusTest extends StandInTest {

    @Test
    void headMenuButtonsPagesAndPlayerValues() {
        // The rarity books page in threes at 39-41: page one shows Common through Rare, and 42
        // moves to Epic and Legendary at 39-40 with 41 left empty.
        String out = run("join Alex op", "/muf give fishscale 7 Alex", "Alex /muf menu", "open Alex");
        assertTrue(out.contains("&7Fish scales: &f7 |"), out);
        assertTrue(out.contains("23 ANVIL 1 &bUpgrades"), out);
        assertTrue(out.contains("39 BOOK 1 &7Common | &73 fish"), out);
        assertTrue(out.contains("41 BOOK 1 &9Rare"), out);

        out = run("click Alex 42", "open Alex");
        assertTrue(out.contains("39 BOOK 1 &5Epic") && out.contains("40 BOOK 1 &6Legendary"), out);
        assertFalse(out.contains("41 BOOK"), out);
        // Pressing 42 again on the last page keeps it; 38 goes back to page one.
        out = run("click Alex 42", "open Alex");
        assertTrue(out.contains("39 BOOK 1 &5Epic"), out);
        out = run("click Alex 38", "open Alex");
        assertTrue(out.contains("39 BOOK 1 &7Common"), out);
        // Clicking the Common book at 39 opens that rarity's fish page.
        out = run("click Alex 39", "open Alex");
        assertTrue(out.contains("view: &6&lFishing &8| &7COMMON (1/1)") && out.contains("&fCarp"), out);

        // Each button is pressed from a freshly opened head menu and must open the view titled
        // with its name; 49 closes the menu.
        String[][] buttons = {{"20", "Fish Collection"}, {"21", "Sell Fish"}, {"22", "Gutting"}, {"23", "Upgrades"},
                {"24", "Recipes"}, {"30", "Shop"}, {"32", "Deliveries"}};
        for (String[] button : buttons) {
            out = run("Alex /muf menu", "click Alex " + button[0], "open Alex");
            assertTrue(out.contains("view: &6&lFishing &8| &7" + button[1]), out);
        }
        out = run("Alex /muf menu", "click Alex 49", "open Alex");
        assertTrue(out.contains("Alex has no open view"), out);
    }

    @Test
    void rarityPagesPageAndGoBack() throws Exception {
        File menu = new File(runFolder, "plugins/MrUltimateFishing/Menus/rarity.yml");
        // Cutting the fish slots to 10 and 11 leaves two fish per page, so Common's three fish
        // span two pages.
        Files.writeString(menu.toPath(), Files.readString(menu.toPath()).replace("'10-16,19-25,28-34'", "'10-11'"));
        restart();
        // 20 opens Fish Collection, and 20 in that view opens Common.
        String out = run("join Alex op", "Alex /muf menu", "click Alex 20", "click Alex 20", "open Alex");
        assertTrue(out.contains("COMMON (1/2)") && out.contains("11 COD 1 &fSardine"), out);
        // 50 is the next page and 48 the previous one; 50 on the last page stays on page 2.
        out = run("click Alex 50", "open Alex");
        assertTrue(out.contains("COMMON (2/2)") && out.contains("10 SALMON 1 &fPerch"), out);
        out = run("click Alex 50", "open Alex");
        assertTrue(out.contains("COMMON (2/2)"), out);
        out = run("click Alex 48", "open Alex");
        assertTrue(out.contains("COMMON (1/2)") && out.contains("10 COD 1 &fCarp"), out);
        out = run("click Alex 10");
        // A single click on a fish sends exactly one message.
        assertEquals(1, out.split("You clicked on fish: &e&fCarp", -1).length - 1, out);
        // Each press of 49 goes back one level: the rarity page to the collection, then the
        // collection to the head menu.
        out = run("click Alex 49", "open Alex");
        assertTrue(out.contains("view: &6&lFishing &8| &7Fish Collection"), out);
        out = run("click Alex 21", "open Alex");
        assertTrue(out.contains("UNCOMMON (1/1)") && out.contains("&aTrout") && out.contains("&aMackerel"), out);
        out = run("click Alex 49", "click Alex 49", "open Alex");
        assertTrue(out.contains("view: &6&lMrUltimateFishing"), out);
    }

    @Test
    void sellFishByButtonAndByClosing() {
        run("join Alex op", "/muf give fish carp 2 Alex", "/muf give fish golden_trout 1 Alex", "Alex /muf menu",
                "click Alex 21");
        // The two carp sit in hotbar slots 0 and 1 and the golden trout in slot 2. The first carp
        // is carried into menu slot 10 and the second shift-clicked into slot 0.
        String out = run("click Alex 81", "click Alex 10", "click Alex 82 shift_left", "open Alex");
        assertTrue(out.contains("  0 COD 1 &fCarp") && out.contains("  10 COD 1 &fCarp"), out);
        // Two carp at 10 each sell for 20 through the button at 49.
        out = run("click Alex 49", "money Alex", "open Alex");
        assertTrue(out.contains("Sold &e2 &afish for &e20"), out);
        assertTrue(out.contains("Alex balance: 20.0"), out);
        assertFalse(out.contains("&fCarp"), out);

        // The golden trout, shift-clicked in, sells for 100 when the menu closes, taking the
        // balance from 20 to 120.
        out = run("click Alex 83 shift_left", "close Alex", "money Alex", "inv Alex");
        assertTrue(out.contains("Sold &e1 &afish for &e100"), out);
        assertTrue(out.contains("Alex balance: 120.0"), out);
        assertFalse(out.contains("Golden Trout"), out);
    }

    @Test
    void sellPricesMultipliersAndWhatIsNoFish() {
        run("join Alex op", "give Alex COD 3", "/muf give item squid-tentacle 2 Alex", "/muf give fish carp 1 Alex");
        // A plain fish sells at the VanillaFish price, per item of the stack.
        String out = run("Alex /muf menu", "click Alex 21", "click Alex 81 shift_left", "close Alex", "money Alex");
        // Three plain cod at 5 each give 15.
        assertTrue(out.contains("Sold &e3 &afish for &e15") && out.contains("Alex balance: 15.0"), out);

        // What is no fish is refused by click, shift-click and drag, and stays the player's.
        out = run("Alex /muf menu", "click Alex 21", "click Alex 82 shift_left", "click Alex 82", "click Alex 10",
                "drag Alex 11 12", "open Alex");
        assertTrue(out.contains("Only fish can be sold here."), out);
        // The refused tentacle must appear in none of the menu slots it was aimed at.
        assertFalse(out.contains("  10 KELP") || out.contains("  11 KELP") || out.contains("  0 KELP"), out);
        out = run("close Alex", "inv Alex", "money Alex");
        assertTrue(out.contains("KELP 2 &bSquid Tentacle") && out.contains("Alex balance: 15.0"), out);

        // Event 2x and booster 1.5x multiply the sale.
        plugin().getBoosterManager().activateBooster(server.getPlayerExact("Alex"), 3);
        out = run("Alex /muf event start 1", "Alex /muf menu", "click Alex 21", "click Alex 83 shift_left",
                "close Alex", "money Alex");
        // Carp 10 × event 2.0 × booster 1.5 = 30, taking the balance from 15 to 45.
        assertTrue(out.contains("Sold &e1 &afish for &e30"), out);
        assertTrue(out.contains("2.0x&a sell bonus from the active event")
                && out.contains("1.5x&a sell bonus from your booster"), out);
        assertTrue(out.contains("Alex balance: 45.0"), out);
    }

    @Test
    void aCustomFishWithoutAStoredPriceSellsAtItsRarityPrice() throws Exception {
        // a carp given while COMMON sells for 0 carries no price; it is priced when sold
        edit("rarity.yml", "sell-price: 10\n", "sell-price: 0\n");
        // Reloading between the edits gives the carp while its rarity price is 0 and sells it
        // after the price is back to 10.
        run("join Alex op", "Alex /muf reload", "/muf give fish carp 1 Alex");
        edit("rarity.yml", "sell-price: 0\n", "sell-price: 10\n");
        String out = run("Alex /muf reload", "Alex /muf menu", "click Alex 21", "click Alex 81 shift_left",
                "close Alex", "money Alex");
        assertTrue(out.contains("Sold &e1 &afish for &e10&a.") && out.contains("Alex balance: 10.0"), out);
    }

    @Test
    void guttingGivesScalesByRarityWithMultipliersAndHandsBackTheRest() {
        // Five fish: two carp at 5, the golden trout at 25, and a stack of two plain cod at 2
        // each, so 10 + 25 + 4 = 39. The tentacle is the non-fish.
        run("join Alex op", "/muf give fish carp 2 Alex", "/muf give fish golden_trout 1 Alex", "give Alex COD 2",
                "/muf give item squid-tentacle 1 Alex");
        // COMMON 5 each, RARE 25, plain fish 2 each; a non-fish dragged in comes back when the menu closes.
        String out = run("Alex /muf menu", "click Alex 22", "click Alex 81 shift_left", "click Alex 82 shift_left",
                "click Alex 83 shift_left", "click Alex 84 shift_left", "click Alex 85", "click Alex 10",
                "drag Alex 10", "open Alex");
        assertTrue(out.contains("Only fish can be gutted."), out);
        assertTrue(out.contains("  10 KELP 1 &bSquid Tentacle"), out);
        out = run("close Alex", "inv Alex", "Alex /muf menu", "open Alex");
        assertTrue(out.contains("Gutted &e5 &afish for &e39 &afish scales."), out);
        assertTrue(out.contains("KELP 1 &bSquid Tentacle") && !out.contains("&fCarp"), out);
        assertTrue(out.contains("&7Fish scales: &f39 |"), out);

        // Gutting upgrade level 1 (0.8%), event 2x and booster 2x: 4 RARE fish = 100 base scales -> 403.
        run("/muf give upgradepoints 2 Alex", "Alex /muf menu", "click Alex 23", "click Alex 22",
                "Alex /muf event start 2", "/muf give fish golden_trout 4 Alex");
        plugin().getBoosterManager().activateBooster(server.getPlayerExact("Alex"), 5);
        // The squid tentacle came back into hotbar slot 0, the new fish are in slots 1-4.
        out = run("Alex /muf menu", "click Alex 22", "click Alex 82 shift_left", "click Alex 83 shift_left",
                "click Alex 84 shift_left", "click Alex 85 shift_left", "click Alex 45", "open Alex");
        // The base 100 gets +303 from the multipliers: 100 × 1.008 × 2 × 2 = 403.2, counted as
        // 403. The balance shown is 39 + 403 = 442.
        assertTrue(out.contains("Gutted &e4 &afish for &e100 &afish scales.") && out.contains("+303"), out);
        assertTrue(out.contains("view: &6&lMrUltimateFishing") && out.contains("&7Fish scales: &f442 |"), out);
    }

    @Test
    void guttingBackKeyWithoutMenuKeyStyles() throws Exception {
        File messages = new File(runFolder, "plugins/MrUltimateFishing/messages.yml");
        // Renaming the menu-keys section leaves the back key without its styles. The arrow must
        // still show at 45, and using it must still gut the fish and return to the head menu.
        Files.writeString(messages.toPath(), Files.readString(messages.toPath()).replace("  menu-keys:", "  unused-keys:"));
        restart();
        String out = run("join Alex op", "/muf give fish carp 1 Alex", "Alex /muf menu", "click Alex 22",
                "click Alex 81 shift_left", "open Alex");
        assertTrue(out.contains("45 ARROW 1 &7Navigation"), out);
        out = run("click Alex 45", "open Alex");
        assertTrue(out.contains("Gutted &e1 &afish for &e5 &afish scales.") && out.contains("view: &6&lMrUltimateFishing"),
                out);
    }
}
