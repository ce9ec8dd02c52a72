/*
 * Tests the delivery menu by writing delivery state straight into a player's YAML data file, then
 * clicking menu slots and reading the transcript and the saved file. Slot 32 of the main menu
 * opens the delivery menu. Slots 11 and 12 there are the first and second delivery slots, and
 * slots 29 to 33 are upgrades. Left-clicking a delivery slot accepts or submits it, and
 * right-clicking rejects it. The tests cover offers after a number of catches, counting catches,
 * submitting fish, shipments paying out on the real clock, buying upgrades, refusals and running
 * out of time.
 */
package eu.fenvilix.mrultimatefishing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.function.Consumer;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/** The delivery menu: offers, the active delivery, shipments, rewards and upgrades. */
class DeliveryTest extends StandInTest {

    private File dataFile(String name) {
        return new File(runFolder, "plugins/MrUltimateFishing/playerdata/" + StandInPlayer.uuidOf(name) + ".yml");
    }

    /** The player leaves (his data is saved), his data file is changed, and he joins again. */
    private void editData(String name, Consumer<YamlConfiguration> change) throws Exception {
        // Joining and quitting first makes the plugin write the file, so there is something to
        // load and edit. The second join reads the changed file back in.
        run("join " + name + " op", "quit " + name);
        YamlConfiguration data = YamlConfiguration.loadConfiguration(dataFile(name));
        change.accept(data);
        data.save(dataFile(name));
        run("join " + name + " op");
    }

    /**
     * Writes a whole active delivery under "delivery.active" with 0 fish caught, a reward of 700
     * scales and a 1-minute shipment. The fish requirement key is the fish's coloured name, such
     * as "&aMackerel". Times are in milliseconds on the real clock.
     */
    private void activeDelivery(YamlConfiguration data, String type, boolean completed, long completeTime,
                                long shipmentTime, String fish, int count) {
        data.set("delivery.active.type", type);
        data.set("delivery.active.required-fishes", count);
        data.set("delivery.active.caught-fishes", 0);
        data.set("delivery.active.start-time", System.currentTimeMillis());
        data.set("delivery.active.complete-time", completeTime);
        data.set("delivery.active.completed", completed);
        data.set("delivery.active.shipment-complete-time", shipmentTime);
        data.set("delivery.active.fish-scales-reward", 700);
        data.set("delivery.active.shipment-time-minutes", 1);
        data.set("delivery.active.slot", 0);
        data.set("delivery.active.fish-requirements." + fish, count);
    }

    private String fish(String biome, int times) {
        String[] lines = new String[times];
        // All the catches go into a single run, so the transcript shows every message they
        // produce.
        Arrays.fill(lines, "fish Alex " + biome);
        return run(lines);
    }

    private String openDeliveryMenu() {
        return run("Alex /muf menu", "click Alex 32", "open Alex");
    }

    @Test
    void offersComeAfterCatchesAndAreAcceptedOrRejected() {
        run("join Alex op");
        String out = openDeliveryMenu();
        // A new player waits 10 catches for the first offer, and the second slot starts locked.
        assertTrue(out.contains("11 HOPPER 1 &7Waiting for a delivery | &7Catch &f10 &7more fish"), out);
        assertTrue(out.contains("12 IRON_BARS 1 &cLocked slot"), out);

        // Nine catches leave one to go, and no offer is made yet.
        out = fish("FOREST", 9) + run("open Alex");
        assertTrue(out.contains("&7Catch &f1 &7more fish"), out);
        assertFalse(out.contains("new delivery is available"), out);

        out = fish("FOREST", 1) + run("open Alex");
        assertTrue(out.contains("A new delivery is available in the delivery menu!"), out);
        assertTrue(out.contains("11 MAP 1 &aNew delivery: &6Fish Market Order | &7Type: &f"), out);
        // The base time to deliver is 7 minutes 30 seconds (450 s).
        assertTrue(out.contains("&7Time to deliver: &f07:30"), out);
        assertTrue(out.contains("upgrade point"), out);
        // The fish are drawn from the type's rarities: COMMON takes common and uncommon, RARE uncommon and rare.
        String offer = out.substring(out.indexOf("11 MAP"));
        offer = offer.substring(0, offer.indexOf('\n'));
        // A COMMON offer may hold no "&9" fish, and any other type no "&f" fish.
        assertFalse(offer.contains("&7Type: &fCOMMON") ? offer.contains("x &9") : offer.contains("x &f"), offer);

        // Rejecting clears slot 11, and the count starts again at 10 catches.
        out = run("click Alex 11 right", "open Alex");
        assertTrue(out.contains("Delivery in slot &e1 &7rejected."), out);
        assertTrue(out.contains("11 HOPPER 1 &7Waiting for a delivery | &7Catch &f10"), out);

        fish("FOREST", 10);
        out = run("click Alex 11 left", "open Alex");
        assertTrue(out.contains("accepted: catch &e"), out);
        assertTrue(out.contains("11 CHEST_MINECART 1 &a&6Fish Market Order &7(0/"), out);
        assertTrue(out.contains("&aLeft-click to submit the fish"), out);
    }

    @Test
    void catchesCountAndASubmitTakesTheFish() throws Exception {
        // Two mackerel are needed within ten minutes, and the delivery is not yet done.
        editData("Alex", d -> activeDelivery(d, "RARE", false, System.currentTimeMillis() + 600_000, 0,
                "&aMackerel", 2));
        openDeliveryMenu();

        // A perch is common, which a RARE delivery does not count.
        String out = fish("FOREST", 1) + run("tick 20", "open Alex");
        assertTrue(out.contains("Fish Market Order &7(0/2)"), out);

        // Two cold-ocean catches meet the requirement, and the delivery is reported complete.
        out = fish("COLD_OCEAN", 2) + run("tick 20", "open Alex");
        assertTrue(out.contains("Your delivery is complete! Submit it in the delivery menu."), out);
        assertTrue(out.contains("11 CHEST_MINECART 1 &a&6Fish Market Order &7(2/2)"), out);

        // Submitting removes both mackerel from the inventory and leaves the earlier perch where
        // it was.
        out = run("click Alex 11 left", "open Alex", "inv Alex");
        assertTrue(out.contains("Delivery submitted with &e2 &afish"), out);
        assertTrue(out.contains("11 CHEST 1 &a&6Fish Market Order &7- on its way | &7Arrives in: &f0"), out);
        assertFalse(out.contains("&aMackerel |"), out);
        assertTrue(out.contains("&fPerch |"), out);
    }

    @Test
    void theShipmentArrivesAfterItsTimeAndPaysItsRewards() throws Exception {
        // A completed COMMON delivery whose shipment is due one second from now; Alex holds 100
        // scales.
        editData("Alex", d -> {
            d.set("fish-scale", 100);
            activeDelivery(d, "COMMON", true, 0, System.currentTimeMillis() + 1000, "&fPerch", 3);
        });
        String out = openDeliveryMenu() + run("tick 20", "open Alex");
        assertFalse(out.contains("shipment arrived"), out);
        assertTrue(out.contains("11 CHEST 1 &a&6Fish Market Order &7- on its way"), out);

        // Arrival is checked against the wall clock, so the test sleeps past the one second it
        // set.
        Thread.sleep(1100);
        // The menu has been redrawn in between; its timer still runs and pays on time.
        out = run("tick 20", "open Alex");
        // The upgrade point is handed out through a console give command, which the transcript
        // shows as the console's answer.
        assertTrue(out.contains("[Console] &6&lMrUltimateFishing &8| &aGave &e1 &aupgrade points to &eAlex"), out);
        assertTrue(out.contains("Your shipment arrived and the rewards are yours!"), out);
        assertTrue(out.contains("11 HOPPER 1 &7Waiting for a delivery"), out);
        YamlConfiguration data = YamlConfiguration.loadConfiguration(dataFile("Alex"));
        // 100 held plus the 700 reward makes 800. The active delivery is removed from the file
        // once it has paid.
        assertEquals(800, data.getInt("fish-scale"));
        assertEquals(1, data.getInt("upgrade-points"));
        assertNull(data.getConfigurationSection("delivery.active"));
    }

    @Test
    void upgradesChangeSlotsFishAndTimesAndAreKeptAcrossARestart() throws Exception {
        editData("Alex", d -> {
            d.set("fish-scale", 14000);
            // Level 5 of fewer fish is already the top level, so slot 30 cannot be bought.
            d.set("delivery.less-fishes-to-complete-level", 5);
        });
        openDeliveryMenu();
        // Four upgrades are bought with slots 29, 31, 32 and 33. The slot upgrade opens slot 12,
        // one level means a delivery comes every 9 catches, and extra time adds 80 s.
        String out = run("click Alex 29", "click Alex 31", "click Alex 32", "click Alex 33", "open Alex");
        assertEquals(4, out.split("Delivery upgrade bought.", -1).length - 1, out);
        assertTrue(out.contains("Shipment time is now &e2% &ashorter."), out);
        assertTrue(out.contains("12 HOPPER 1 &7Waiting for a delivery"), out);
        assertTrue(out.contains("&7(a delivery comes every &f9 &7catches)"), out);
        assertTrue(out.contains("&7Catches needed: &f-1"), out);

        out = fish("FOREST", 9) + run("open Alex");
        assertTrue(out.contains("A new delivery is available"), out);
        // 450 s plus 80 s makes 530 s, shown as 08:50.
        assertTrue(out.contains("&7Time to deliver: &f08:50"), out);
        // Five levels of fewer fish bring every delivery type down to one fish.
        out = run("click Alex 11 left");
        assertTrue(out.contains("catch &e1 &afish within &e8min 50sec"), out);

        // After the restart, the active delivery and every upgrade level must come back from the
        // saved data.
        restart();
        run("join Alex op");
        out = openDeliveryMenu();
        assertTrue(out.contains("11 CHEST_MINECART 1 &a&6Fish Market Order &7(0/1)"), out);
        assertTrue(out.contains("12 HOPPER 1"), out);
        assertTrue(out.contains("&7Level: &f1&7/&f4 | &7Delivery slots: &f2"), out);
        assertTrue(out.contains("&7Level: &f5&7/&f5 | &7Fish needed: &f-5"), out);
        assertTrue(out.contains("&7Extra time: &f+80s"), out);
        assertTrue(out.contains("&7Shipment: &f-2%"), out);
    }

    @Test
    void refusals() throws Exception {
        // Alex has two slots, a RARE delivery needing 2 mackerel with a 0-minute shipment, and a
        // COMMON offer stored under available.1, which is shown in slot 12.
        editData("Alex", d -> {
            d.set("fish-scale", 1000);
            d.set("delivery.upgrade-slots-level", 1);
            d.set("delivery.less-fishes-to-complete-level", 5);
            activeDelivery(d, "RARE", false, System.currentTimeMillis() + 600_000, 0, "&aMackerel", 2);
            d.set("delivery.active.shipment-time-minutes", 0);
            d.set("delivery.available.1.type", "COMMON");
            d.set("delivery.available.1.required-fishes", 1);
            d.set("delivery.available.1.fish-scales-reward", 500);
            d.set("delivery.available.1.fish-requirements.&fPerch", 1);
            d.set("delivery.available.1.shipment-time-minutes", 1);
        });
        // Only one of the two mackerel is given, so the first submit must fail.
        run("/muf give fish mackerel 1 Alex");
        openDeliveryMenu();

        String out = run("click Alex 12 left");
        assertTrue(out.contains("You already have an active delivery."), out);
        // A failed submit keeps the mackerel in the inventory and the delivery in slot 11.
        out = run("click Alex 11 left", "inv Alex", "open Alex");
        assertTrue(out.contains("You need &e2x &aMackerel&c, you have &e1&c."), out);
        assertTrue(out.contains("&aMackerel |"), out);
        assertTrue(out.contains("11 CHEST_MINECART 1"), out);

        // Slot 30 is at its top level, and slot 29 costs 5000 scales while Alex holds only 1000,
        // so the level stays 1/4.
        out = run("click Alex 30", "click Alex 29", "open Alex");
        assertTrue(out.contains("This upgrade is at its maximum level."), out);
        assertTrue(out.contains("You need &e5000 &cfish scales for this upgrade."), out);
        assertTrue(out.contains("&7Level: &f1&7/&f4 | &7Delivery slots: &f2"), out);

        // While the submitted delivery is on its way, no other offer is accepted; the shipment is still paid.
        run("/muf give fish mackerel 1 Alex");
        // With a 0-minute shipment, the next ticks pay it out. The offer in slot 12 is refused
        // while the shipment is on its way.
        out = run("click Alex 11 left", "click Alex 12 left", "tick 20");
        assertTrue(out.contains("Delivery submitted with &e2 &afish"), out);
        assertTrue(out.contains("You already have an active delivery."), out);
        assertTrue(out.contains("Your shipment arrived and the rewards are yours!"), out);

        // Once paid, the slot 12 offer can be rejected, and a second left-click finds the slot
        // empty.
        out = run("click Alex 12 right", "click Alex 12 left", "open Alex");
        assertTrue(out.contains("Delivery in slot &e2 &7rejected."), out);
        assertTrue(out.contains("There is no delivery in this slot."), out);
        assertTrue(out.contains("12 HOPPER 1"), out);
    }

    @Test
    void anActiveDeliveryRunsOutOfTime() throws Exception {
        // Alex's delivery expired one second ago, while Bob's has ten minutes left.
        editData("Alex", d -> activeDelivery(d, "COMMON", false, System.currentTimeMillis() - 1000, 0, "&fPerch", 3));
        run("join Bob op", "quit Bob");
        YamlConfiguration bob = YamlConfiguration.loadConfiguration(dataFile("Bob"));
        activeDelivery(bob, "COMMON", false, System.currentTimeMillis() + 600_000, 0, "&fPerch", 3);
        bob.save(dataFile("Bob"));
        run("join Bob op");

        // Within 200 ticks only Alex is told his delivery ran out; Bob gets no line at all.
        String out = run("tick 200");
        assertTrue(out.contains("[Alex] &6&lMrUltimateFishing &8| &cYour delivery ran out of time."), out);
        assertFalse(out.contains("[Bob]"), out);
        out = openDeliveryMenu();
        assertTrue(out.contains("11 HOPPER 1 &7Waiting for a delivery"), out);
        assertFalse(out.contains("CHEST_MINECART"), out);
        out = run("Bob /muf menu", "click Bob 32", "open Bob");
        // Bob's delivery is still active in his slot 11.
        assertTrue(out.contains("11 CHEST_MINECART 1"), out);
    }
}
