package eu.fenvilix.mrultimatefishing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** /muf and /fish as an op, as a player without permissions and from the console. */
class CommandsTest extends StandInTest {

    /**
     * The pattern matches any "{", the "Missing message" fallback, the word "null", or one of the
     * listed bracket names. So a line such as "Gave [amount]x carp" or an unclosed "{" fails the
     * test.
     */
    private static final Pattern LEFT_OVER = Pattern.compile("\\{|Missing message|null|\\[(amount|player|sender|item|type|fish|enchant|command)\\]");

    /** Runs the lines and checks that every message came out as text, with its placeholders filled in. */
    private String clean(String... lines) {
        String out = run(lines);
        // The whole transcript is the failure text, so a failing run shows which line kept its
        // placeholder.
        assertFalse(LEFT_OVER.matcher(out).find(), out);
        return out;
    }

    @Test
    void giveHandsOutEveryKind() {
        // Only Alex joins with op; Bob has no permissions, and the console needs none.
        run("join Alex op", "join Bob");
        // Lines that start with "/fish" carry no player name, so they run from the console. The
        // fish is named with an underscore, and the message shows it with a space ("Golden
        // Trout").
        String out = clean("Alex /muf give fish Golden_Trout 2 Bob", "Alex /muf give level 3 Bob",
                "Alex /muf give xp 50 Bob", "Alex /muf give fishscale 100 Bob", "Alex /muf give upgradepoints 4 Bob",
                "Alex /muf give item squid-tentacle 3 Bob", "Alex /muf give enchant goldenplace 1 Bob",
                "Alex /muf give booster 1 2 Bob", "Alex /muf give fishtotem 1 Bob",
                "/fish give item crab-shell 1 Bob", "/fish give enchant SharpBait 1 Bob");
        assertTrue(out.contains("[Alex] &6&lMrUltimateFishing &8| &aGave &e2x Golden Trout &ato &eBob&a."), out);
        assertTrue(out.contains("[Bob] &6&lMrUltimateFishing &8| &aYou received &e3x squid-tentacle &afrom &eAlex&a."), out);
        assertTrue(out.contains("[Alex] &6&lMrUltimateFishing &8| &aGave &e1x Fish Totem &ato &eBob&a."), out);
        assertTrue(out.contains("[Console] &6&lMrUltimateFishing &8| &aGave &e1x crab-shell &ato &eBob&a."), out);
        assertTrue(out.contains("&aGave &e2x &abooster &e#1 &ato &eBob&a."), out);

        String inv = run("inv Bob");
        // Splitting with limit -1 gives one more piece than there are matches. Both fish must
        // therefore show up as two separate inventory lines of amount 1.
        assertEquals(2, inv.split("SALMON 1 &9Golden Trout", -1).length - 1, inv);
        for (String item : List.of("KELP 3 &bSquid Tentacle", "ENCHANTED_BOOK 1 &6Golden Place",
                "EXPERIENCE_BOTTLE 2 &bXP Booster", "BEACON 1 &6&lFish Totem", "TURTLE_SCUTE 1 &eCrab Shell",
                "ENCHANTED_BOOK 1 &3Sharp Bait")) {
            assertTrue(inv.contains(item), item + "\n" + inv);
        }
        String menu = run("Bob /muf menu", "open Bob");
        // Three levels given bring Bob to level 4, so a new player starts at level 1.
        assertTrue(menu.contains("&7Level: &f4 | &7XP: &f50&7/"), menu);
        assertTrue(menu.contains("&7Fish scales: &f100"), menu);
    }

    @Test
    void takeRemovesLevelsAndScalesWithinLimits() {
        // Bob starts at level 1 plus 5, which is level 6, and holds 100 scales.
        run("join Alex op", "join Bob", "/muf give level 5 Bob", "/muf give fishscale 100 Bob");
        String out = clean("Alex /muf take level 100 Bob", "Alex /muf take level 1 Bob",
                "/fish take fishscales 40 Bob", "Alex /muf take fishscales 1000 Bob");
        // Taking 100 levels takes only 5 and leaves level 1. The next "take level 1" is then
        // refused, so levels never drop below 1.
        assertTrue(out.contains("[Alex] &6&lMrUltimateFishing &8| &aTook &e5 &afishing levels from &eBob&a."), out);
        assertTrue(out.contains("[Bob] &6&lMrUltimateFishing &8| &cAlex took &e5 &cfishing levels from you."), out);
        assertTrue(out.contains("&cBob has no levels to take."), out);
        // Scales behave differently: 40 of 100 are taken, leaving 60. The later request for 1000
        // is refused whole rather than cut down to what Bob has.
        assertTrue(out.contains("[Bob] &6&lMrUltimateFishing &8| &cCONSOLE took &e40 &cfish scales from you."), out);
        assertTrue(out.contains("&cBob does not have that many fish scales."), out);
        String menu = run("Bob /muf menu", "open Bob");
        assertTrue(menu.contains("&7Level: &f1 |"), menu);
        assertTrue(menu.contains("&7Fish scales: &f60"), menu);
    }

    @Test
    void reloadReadsTheFilesAgain() throws IOException {
        // A placed fish totem shows a hologram, so the reload must also rebuild it from the edited
        // cooldown text.
        run("join Alex op", "/muf give fishtotem 1 Alex", "hold Alex 0", "place Alex 10 64 10");
        // Each edit swaps one text in a plugin file before the reload. Every assertion after the
        // reload then shows that one of those files was read again.
        edit("messages.yml", "'&aConfiguration reloaded.'", "'&aAll files read again.'");
        edit("messages.yml", "cooldown: '&cCooldown (&e[time]&c)'", "cooldown: '&cResting [time]'");
        edit("fish.yml", "'&fCarp'", "'&fBig Carp'");
        edit("tournaments.yml", "A fishing tournament has started!", "The big cup is on!");
        edit("events.yml", "Sell Boost event!", "Market day!");

        String out = clean("Alex /muf reload");
        assertTrue(out.contains("[Alex] &6&lMrUltimateFishing &8| &aAll files read again."), out);
        assertTrue(run("holograms").contains("&7State: &cResting "), "totem hologram rebuilt");
        // "Big_Carp" can only be found if fish.yml was read again with the new name.
        out = run("Alex /muf give fish Big_Carp 1 Alex", "Alex /muf tournament start 1", "Alex /muf event start 1");
        assertTrue(out.contains("&aGave &e1x Big Carp &ato &eAlex&a."), out);
        assertTrue(out.contains("&bThe big cup is on!"), out);
        assertTrue(out.contains("&6Market day!"), out);
        // The console may reload too, and it gets the same prefixed answer.
        assertTrue(clean("/fish reload").contains("[Console] &6&lMrUltimateFishing &8| &aAll files read again."));
    }

    @Test
    void helpPages() {
        run("join Alex op");
        String out = clean("Alex /muf");
        assertTrue(out.contains("[Alex] &8&m----------&r &6&lMrUltimateFishing &7Help"), out);
        assertTrue(out.contains("&7Page &e1&7/&e2"), out);
        // every example that the help pages give is one that its command takes
        out += clean("Alex /muf help MrUltimateFishing 2");
        // Every "Example:" line from both help pages is run as Alex, with "Player123" swapped for
        // Alex. An answer holding "&c", the red error colour of these messages, fails.
        Matcher example = Pattern.compile("Example: &f/(.*)").matcher(out);
        int examples = 0;
        for (; example.find(); examples++) {
            String answer = clean("Alex /" + example.group(1).replace("Player123", "Alex"));
            assertFalse(answer.contains("&c"), example.group(1) + "\n" + answer);
        }
        // Exactly six examples are found across the two pages.
        assertEquals(6, examples);
        out = clean("Alex /muf help");
        assertTrue(out.contains("&e- MrUltimateFishing &7(6 commands)"), out);
        out = clean("Alex /muf help MrUltimateFishing 2");
        assertTrue(out.contains("/muf help [plugin] [page]") && out.contains("&7Page &e2&7/&e2"), out);
        // A page that is not a number and a number past the last page are answered by different
        // messages.
        assertTrue(clean("Alex /muf help MrUltimateFishing x").contains("&cInvalid page number!"));
        assertTrue(clean("Alex /muf help MrUltimateFishing 9").contains("&cInvalid page 9!"));
        out = clean("/muf", "/muf help");
        // The console gets the hint to use help in game twice, once for "/muf" and once for "/muf
        // help".
        assertEquals(2, out.split("&7Use &e/muf help &7in game to see all commands.", -1).length - 1, out);
    }

    @Test
    void anotherPlayersMenu() {
        run("join Alex op", "join Bob");
        // "open Bob" prints Bob's open inventory view, which proves the menu was opened for him
        // and not for Alex.
        String out = clean("Alex /muf Bob", "open Bob");
        assertTrue(out.contains("[Alex] &6&lMrUltimateFishing &8| &aOpened the fishing menu for &eBob&a."), out);
        assertTrue(out.contains("Bob's view: &6&lMrUltimateFishing"), out);
        run("close Bob");
        out = clean("Alex /fish Bob", "open Bob");
        assertTrue(out.contains("Opened the fishing menu for &eBob") && out.contains("Bob's view"), out);
        // without the admin permission the player's own menu opens, silently
        out = clean("close Bob", "Bob /muf Alex", "open Bob", "open Alex");
        assertTrue(out.contains("Bob's view") && !out.contains("Alex's view") && !out.contains("Opened"), out);
    }

    @Test
    void refusals() {
        run("join Alex op", "join Bob");
        String out = clean("Bob /muf reload", "Bob /muf give level 1 Bob", "Bob /muf take level 1 Bob",
                "Bob /muf tournament start", "Bob /muf event start", "Bob /fish reload", "Bob /fish give xp 1 Bob",
                "Bob /fish take level 1 Bob");
        // Eight commands from Bob must give exactly eight permission denials.
        assertEquals(8, out.split("\\[Bob\\] &6&lMrUltimateFishing &8\\| &cYou do not have permission to do that.", -1).length - 1, out);
        assertFalse(out.contains("started"), out);
        // The console cannot open a menu, so both the menu form and the player-name form are
        // answered as unknown commands.
        out = clean("/muf menu", "/muf Bob", "/fish menu", "/fish");
        assertEquals(4, out.split("\\[Console\\] &6&lMrUltimateFishing &8\\| &cUnknown command.", -1).length - 1, out);
        // Bob's inventory may show no entry of amount 1, so nothing was handed out by the refused
        // commands.
        assertFalse(run("inv Bob").contains(" 1 "), "nothing was given");
    }

    @Test
    void badInputIsAnsweredByItsOwnMessage() {
        run("join Alex op", "join Bob");
        // Each pair holds a command line and the message expected right after Alex's prefix.
        String[][] cases = {
                {"Alex /muf give", "&7Usage: &e/muf give <type> ..."},
                {"Alex /fish give", "&7Usage: &e/fish give <type> ..."},
                {"Alex /muf give bogus", "&cUnknown type bogus."},
                {"Alex /muf give xp", "&7Usage: &e/muf give xp <amount> <player>"},
                {"Alex /fish give xp", "&7Usage: &e/fish give xp <amount> <player>"},
                {"Alex /muf give item", "&7Usage: &e/muf give item <type> <amount> <player>"},
                {"Alex /fish take", "&7Usage: &e/fish take <level|fishscales> <amount> <player>"},
                {"Alex /muf give fish nofish 1 Bob", "&cFish nofish does not exist."},
                {"Alex /muf give fish carp x Bob", "&cx is not a valid amount."},
                {"Alex /muf give level 0 Bob", "&cThe amount must be greater than 0."},
                {"Alex /muf give xp -1 Bob", "&cThe amount must be greater than 0."},
                {"Alex /muf give fishscale 1 Nobody", "&cPlayer Nobody is not online."},
                {"Alex /muf give item sword 1 Bob", "&cUnknown item sword."},
                {"Alex /fish give item sword 1 Bob", "&cUnknown item sword."},
                {"Alex /muf give enchant nothing 1 Bob", "&cUnknown enchant nothing."},
                {"Alex /fish give enchant nothing 1 Bob", "&cUnknown enchant nothing."},
                {"Alex /muf give booster x 1 Bob", "&cx is not a valid booster id."},
                {"Alex /muf give booster 99 1 Bob", "&cBooster 99 does not exist."},
                {"Alex /muf give fishtotem 2 Nobody", "&cPlayer Nobody is not online."},
                {"Alex /muf take bogus 1 Bob", "&cUnknown type bogus. Use level or fishscales."},
                {"Alex /muf take level x Bob", "&cx is not a valid amount."},
                {"Alex /fish take fishscales 1 Nobody", "&cPlayer Nobody is not online."},
                {"Alex /muf tournament foo", "&7Usage: &e/muf tournament <start|end> [id]"},
                {"Alex /muf event end", "&cNo event is running."},
        };
        for (String[] c : cases) {
            String out = clean(c[0]);
            assertTrue(out.contains("[Alex] &6&lMrUltimateFishing &8| " + c[1]), c[0] + "\n" + out);
        }
        // After all the failed commands Bob's inventory still holds nothing of amount 1.
        assertFalse(run("inv Bob").contains(" 1 "), "nothing was given");
    }

    /** The suggestions that the tab key offers the player for the command line, through the tab verb. */
    private List<String> tab(String player, String commandLine) {
        // The tab verb answers "[player] (tab)" followed by the suggestions, separated by spaces.
        String out = run("tab " + player + " " + commandLine).trim();
        String shown = "[" + player + "] (tab)";
        assertTrue(out.startsWith(shown), out);
        String suggestions = out.substring(shown.length()).trim();
        // Nothing after the marker means no suggestions; splitting an empty string would give one
        // empty entry instead.
        return suggestions.isEmpty() ? List.of() : List.of(suggestions.split(" "));
    }

    @Test
    void tabCompletion() {
        run("join Alex op", "join Bob");
        // The order is checked too: for an op, the subcommands come first and then the online
        // players.
        assertEquals(List.of("menu", "reload", "give", "take", "tournament", "event", "Alex", "Bob"),
                tab("Alex", "/muf "));
        // Bob, who has no admin permission, is offered only menu and event.
        assertEquals(List.of("menu", "event"), tab("Bob", "/muf "));
        assertEquals(List.of("give"), tab("Alex", "/fish g"));
        assertEquals(List.of(), tab("Bob", "/fish g"));
        // Fish are offered both in lowercase and as written.
        assertTrue(tab("Alex", "/muf give fish ").containsAll(List.of("carp", "golden_trout", "Golden_Trout")));
        assertTrue(tab("Alex", "/muf give booster ").containsAll(List.of("1", "2")));
        // After the amount, only online player names are offered.
        assertEquals(List.of("Alex", "Bob"), tab("Alex", "/muf give item crab-shell 1 "));
        assertEquals(List.of("level", "fishscales"), tab("Alex", "/fish take "));

        // every enchant offered by either command is one that the command gives
        for (String command : List.of("muf", "fish")) {
            List<String> enchants = tab("Alex", "/" + command + " give enchant ");
            // Each command offers seven enchants, and giving each of them must succeed.
            assertEquals(7, enchants.size(), enchants.toString());
            for (String enchant : enchants) {
                String out = clean("Alex /" + command + " give enchant " + enchant + " 1 Bob");
                assertTrue(out.contains("[Alex] ") && out.contains("Gave") && !out.contains("Unknown"), out);
            }
        }
    }
}
