package eu.fenvilix.mrultimatefishing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import standin.StandInWorld;

/** Enchant items put on a fishing rod by click, shift-click and drag, and their effects in a catch. */
class EnchantItemsTest extends StandInTest {

    /** Sets values in config.yml of the run folder and restarts, so the plug-in reads them. */
    private void configure(Object... pathsAndValues) throws IOException {
        // Paths and values alternate. Each path is set under the MrUltimateFishing section, and an
        // odd count of arguments throws when the last path's value is read.
        YamlConfiguration config = YamlConfiguration.loadConfiguration(data("config.yml"));
        for (int i = 0; i < pathsAndValues.length; i += 2) {
            config.set("MrUltimateFishing." + pathsAndValues[i], pathsAndValues[i + 1]);
        }
        // The file is saved before the restart, because the plug-in only reads config.yml when it
        // starts.
        config.save(data("config.yml"));
        restart();
    }

    /**
     * Counts only items that carry a fish id and adds up their stack amounts, so a stack of two
     * counts as two.
     */
    private int fishCount() {
        int n = 0;
        for (ItemStack item : server.getPlayerExact("Alex").getInventory().getContents()) {
            if (item != null && FishItem.getFishId(item) != null) {
                n += item.getAmount();
            }
        }
        return n;
    }

    @Test
    void enchantItemsGoOnTheRodByClickShiftClickAndDrag() {
        // rod in hotbar slot 0 (raw 36 of the player's own view), the books in slots 1-3 (raw 37-39)
        run("join Alex op", "give Alex FISHING_ROD", "/muf give enchant GoldenPlace 3 Alex");
        // Picking up the book at raw 37 and clicking it onto the rod at raw 36 applies level 1.
        String out = run("click Alex 37", "click Alex 36");
        assertTrue(out.contains("[Alex] &6&lMrUltimateFishing &8| &aApplied &eGoldenPlace &ato your fishing rod."), out);
        out = run("click Alex 38 shift_left");
        assertTrue(out.contains("Upgraded &eGoldenPlace &ato level &e2&a."), out);
        out = run("click Alex 39", "drag Alex 36", "inv Alex");
        assertTrue(out.contains("Upgraded &eGoldenPlace &ato level &e3&a."), out);
        // The trailing newline makes sure the lore ends at "lvl 3".
        assertTrue(out.contains("0 FISHING_ROD 1 | &6Golden Place &7lvl 3\n"), out);
        assertFalse(out.contains("ENCHANTED_BOOK"), out);
        assertFalse(out.contains("cursor"), out);
    }

    @Test
    void eachWayUsesExactlyOneItemAndNoneAtTheMaximumLevel() throws IOException {
        // a stackable enchant item: six in one stack in slot 1 (raw 37)
        configure("CustomEnchants.GoldenPlace.Item.material", "FIREWORK_STAR");
        run("join Alex op", "give Alex FISHING_ROD", "/muf give enchant GoldenPlace 6 Alex");
        // The shift-click uses one of the six, so five stay in slot 1.
        String out = run("click Alex 37 shift_left", "inv Alex");
        assertTrue(out.contains("Applied &eGoldenPlace"), out);
        assertTrue(out.contains("1 FIREWORK_STAR 5 &6Golden Place"), out);
        assertFalse(out.contains("cursor"), out);
        // The shift-click leaves four. The whole four are picked up and clicked onto the rod,
        // which uses one, so three stay on the cursor.
        out = run("click Alex 37 shift_left", "click Alex 37", "click Alex 36", "inv Alex");
        assertTrue(out.contains("level &e3"), out);
        assertTrue(out.contains("cursor FIREWORK_STAR 3 &6Golden Place"), out);

        // at level 3 a click, a drag and a shift-click are each refused and keep the items
        out = run("click Alex 36", "drag Alex 36", "inv Alex");
        // Splitting with limit -1 keeps empty trailing pieces, so pieces minus one is the count of
        // matches: one for the click and one for the drag.
        assertEquals(2, out.split("is already at its maximum level \\(&e3&c\\)", -1).length - 1, out);
        assertTrue(out.contains("cursor FIREWORK_STAR 3"), out);
        // Slot 37 is empty after the pickup, so the click puts the three down there before the
        // shift-click is refused.
        out = run("click Alex 37", "click Alex 37 shift_left", "inv Alex");
        assertTrue(out.contains("is already at its maximum level"), out);
        assertTrue(out.contains("1 FIREWORK_STAR 3 &6Golden Place"), out);
        assertTrue(out.contains("0 FISHING_ROD 1 | &6Golden Place &7lvl 3\n"), out);
        assertFalse(out.contains("cursor"), out);
    }

    @Test
    void enchantEffectsShowInACatch() throws IOException {
        String rarity = Files.readString(data("rarity.yml").toPath());
        // Fixed per-catch values make the doubled action bar exact: 10 XP becomes 20 and 2 scales
        // become 4.
        Files.writeString(data("rarity.yml").toPath(), rarity.replaceAll("xp-per-catch: '[^']*'", "xp-per-catch: '10'")
                .replaceAll("fish-scales: '[^']*'", "fish-scales: '2'"));
        edit("fish.yml", "Overide-Rarity: true", "Overide-Rarity: false"); // the Golden Trout's own rewards
        // every chance at one level is certain; crabs come from Crab Bait alone
        configure("CustomEnchants.GoldenPlace.Enchant.Bonus", 100, "CustomEnchants.MagicStorm.Enchant.Bonus", 100,
                "CustomEnchants.Feeding.Enchant.Bonus", 100, "CustomEnchants.BiomeTeleportation.Enchant.Bonus", 100,
                "CustomEnchants.CrabBait.Enchant.Bonus", 100, "CustomDrops.Crab.catch-chance", 0,
                "CustomEnchants.ProfessionalFisher.Enchant.Bonus", 1.0, "CustomEnchants.SharpBait.Enchant.Bonus", 1.0);
        run("join Alex op", "give Alex FISHING_ROD", "give Alex FISHING_ROD");
        // rods in slots 0 and 1; each item is shift-clicked onto the held rod from slot 2 (raw 38)
        for (String enchant : new String[] {"GoldenPlace", "Feeding", "BiomeTeleportation", "CrabBait",
                "ProfessionalFisher", "SharpBait"}) {
            // Each shift-click uses up its item, so the next item given lands in slot 2 again.
            assertTrue(run("/muf give enchant " + enchant + " 1 Alex", "click Alex 38 shift_left")
                    .contains("Applied &e" + enchant), enchant);
        }
        // Food starts at 10 so that Feeding's gain can be seen as 12 below.
        run("food Alex 10");

        // no fish lives in the DESERT, but Biome Teleportation lets any bite
        String out = run("fish Alex DESERT");
        assertTrue(out.contains("&dBiome Teleportation! &aFish from every biome can bite."), out);
        assertTrue(out.contains("&6Golden Place! &aYou caught an extra fish."), out);
        // One fish comes from the catch and one from Golden Place.
        assertEquals(2, fishCount());
        assertTrue(out.contains("&aFeeding restored some of your hunger."), out);
        assertTrue(run("food Alex").contains("Alex food level: 12"));
        assertTrue(out.contains("&cA crab crawled out of the water!"), out);
        boolean crab = false;
        StandInWorld world = (StandInWorld) server.getMainWorld();
        for (Entity entity : world.getEntities()) {
            // Crab Bait's crab is a silverfish, and one anywhere in the world is enough.
            crab |= entity.getType() == EntityType.SILVERFISH;
        }
        assertTrue(crab);
        // Professional Fisher doubles the XP, Sharp Bait the fish scales
        assertTrue(out.contains("(action bar) &f&b+20 XP &7| &3+4 fish scales"), out);

        // Magic Storm, on the second rod, gives its extra fish only in a storm (the book lands after the fish,
        // which take slot 2, or 2 and 3 when their weights differ)
        run("hold Alex 1", "/muf give enchant MagicStorm 1 Alex");
        boolean bookInSlot3 = server.getPlayerExact("Alex").getInventory().getItem(3).getType() == Material.ENCHANTED_BOOK;
        // A raw slot is 36 plus the hotbar slot: slot 3 is raw 39 and slot 4 is raw 40.
        int book = bookInSlot3 ? 39 : 40;
        assertTrue(run("click Alex " + book + " shift_left").contains("Applied &eMagicStorm"));
        out = run("fish Alex FOREST");
        assertFalse(out.contains("Magic Storm!"), out);
        assertTrue(out.contains("+10 XP &7| &3+2 fish scales"), out);
        // Without rain only the catch itself adds a fish: 2 + 1 = 3.
        assertEquals(3, fishCount());
        out = run("weather rain", "fish Alex FOREST");
        assertTrue(out.contains("&9Magic Storm! &aYou caught an extra fish."), out);
        // In rain the catch and Magic Storm each add one: 3 + 2 = 5.
        assertEquals(5, fishCount());
    }
}
