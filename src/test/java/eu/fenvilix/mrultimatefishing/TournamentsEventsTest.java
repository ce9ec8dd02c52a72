/*
 * Drives tournaments and events through /muf commands, ticks and the wall clock, and checks what
 * players see: boss bars, chat and action-bar lines, rankings and rewards. Each test first edits
 * YAML files in the data folder and restarts or reloads, so the plug-in reads shorter times, fixed
 * rewards or a narrower fish pool. It then runs joins, catches, menu clicks and ticks, and
 * searches the printed output. balance parses the money verb's last word, and noEpicOrLegendary
 * sets two catch chances to zero.
 */
package eu.fenvilix.mrultimatefishing;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

import org.junit.jupiter.api.Test;

/** Tournaments and events: started by command and by clock, boss bar, messages, scores, rewards, boosts. */
class TournamentsEventsTest extends StandInTest {

    /**
     * Printed before each of the plug-in's chat messages, so assertions can match whole lines.
     */
    private static final String PREFIX = "&6&lMrUltimateFishing &8| ";

    /** Replaces text in a data file of the plug-in's folder (the file must contain it). */
    private double balance() {
        // The money verb prints a line ending in the balance; "Alex balance: 500.0" parses to
        // 500.0.
        String out = run("money Alex").trim();
        return Double.parseDouble(out.substring(out.lastIndexOf(' ') + 1));
    }

    /** Only COMMON, UNCOMMON and RARE fish bite: in DEEP_OCEAN a sardine, in WARM_OCEAN a clownfish. */
    private void noEpicOrLegendary() throws IOException {
        // String.replace changes every match, so each chance of 4 becomes 0.
        edit("rarity.yml", "chance-to-catch: 4", "chance-to-catch: 0");
        // The newline keeps this edit to values of exactly 1, so a value such as 10 is left alone.
        edit("rarity.yml", "chance-to-catch: 1\n", "chance-to-catch: 0\n");
    }

    @Test
    void tournamentByCommand() throws IOException {
        edit("tournaments.yml", "Time-to-End: 15", "Time-to-End: 3");
        // Appending [EndEvent] to the leaders message makes each progress line show the minutes
        // left.
        edit("tournaments.yml", "you are &e#[YourPosition]'", "you are &e#[YourPosition] ([EndEvent] min left)'");
        restart();
        run("join Alex op", "join Bob");

        String out = run("Alex /muf tournament start 1");
        // The boss bar starts full, at 1.00, with all 3 minutes left.
        assertTrue(out.contains("[Bob] (boss bar) &bFishing tournament: most fish caught &7- ends in &e3 &7min 1.00"), out);
        assertTrue(out.contains("[Bob] " + PREFIX + "&bA fishing tournament has started! &7Catch the most fish in &e3 &7minutes."), out);
        assertTrue(out.contains("[Alex] " + PREFIX + "&aTournament &e1 &ahas started."), out);

        // Alex makes two catches and Bob one, so Alex leads a most-caught tournament.
        run("fish Alex OCEAN", "fish Alex OCEAN", "fish Bob OCEAN");
        // 3 minutes with "1:3": progress at 2 and 1 minutes left; the bar counts down the minutes.
        out = run("tick 1200");
        // 1200 ticks, one minute at 20 ticks a second, bring the bar down to 2 minutes left.
        assertTrue(out.contains("[Alex] (boss bar) &bFishing tournament: most fish caught &7- ends in &e2 &7min"), out);
        assertTrue(out.contains("[Alex] " + PREFIX + "&bTournament leaders: &e1. Alex &72. Bob &63. N/A &7- you are &e#1 (2 min left)"), out);
        assertTrue(out.contains("[Bob] " + PREFIX + "&bTournament leaders: &e1. Alex &72. Bob &63. N/A &7- you are &e#2 (2 min left)"), out);

        out = run("Alex /muf tournament end");
        assertTrue(out.contains("[Alex] (boss bar) hidden") && out.contains("[Bob] (boss bar) hidden"), out);
        // First and second place get their prizes, and both players also get 100 scales each.
        assertTrue(out.contains("[Alex] " + PREFIX + "&aYou received &e3000 &afish scales"), out);
        assertTrue(out.contains("[Bob] " + PREFIX + "&aYou received &e2000 &afish scales"), out);
        assertTrue(out.contains("[Alex] " + PREFIX + "&aYou received &e100 &afish scales"), out);
        assertTrue(out.contains("[Bob] " + PREFIX + "&aYou received &e100 &afish scales"), out);
        // No third player took part, so third place prints N/A.
        assertTrue(out.contains("[Bob] " + PREFIX + "&bThe tournament has ended! &e1. Alex &72. Bob &63. N/A"), out);
        assertTrue(out.contains("[Alex] " + PREFIX + "&aThe tournament has ended."), out);
    }

    @Test
    void scoresFollowTheTournamentTypeAndItEndsByTime() throws IOException {
        // One minute, so the 1200 ticks below end tournament 2 by time.
        edit("tournaments.yml", "Time-to-End: 15", "Time-to-End: 1");
        // From here tournament 1 scores biomes; the newline keeps the match to the whole value.
        edit("tournaments.yml", "Type: MOSTCAUGHT\n", "Type: MOSTBIOMES\n");
        // With only common to rare fish, Alex's WARM_OCEAN catch is a clownfish and Bob's
        // DEEP_OCEAN catches are sardines.
        noEpicOrLegendary();
        restart();
        run("join Alex op", "join Bob");

        // Most rare fish: one clownfish beats three sardines, which score nothing and win no place; the
        // tournament ends by itself after its minute.
        run("Alex /muf tournament start 2", "fish Alex WARM_OCEAN", "fish Bob DEEP_OCEAN", "fish Bob DEEP_OCEAN",
                "fish Bob DEEP_OCEAN");
        String out = run("tick 1200");
        assertTrue(out.contains(PREFIX + "&9The tournament has ended! &e1. Alex &72. N/A &63. N/A"), out);
        assertTrue(out.contains("[Alex] " + PREFIX + "&aYou received &e3 &aupgrade points"), out);
        // Bob scored nothing, so he gets no reward at all, not even a participant's.
        assertFalse(out.contains("[Bob] " + PREFIX + "&aYou received"), out);
        // The tournament already ended by time, so ending it by command is refused.
        out = run("Alex /muf tournament end");
        assertTrue(out.contains(PREFIX + "&cNo tournament is running."), out);

        // Most biomes: two biomes beat three catches in one.
        run("Alex /muf tournament start 1", "fish Bob DEEP_OCEAN", "fish Bob DEEP_OCEAN", "fish Bob DEEP_OCEAN",
                "fish Alex DEEP_OCEAN", "fish Alex WARM_OCEAN");
        // Alex fished two biomes and Bob one, so Alex ranks first with fewer catches.
        out = run("Alex /muf tournament end");
        assertTrue(out.contains("&bThe tournament has ended! &e1. Alex &72. Bob"), out);

        // Most levels earned: a level-up counts (and makes Bob a participant) without any catch.
        edit("tournaments.yml", "Type: MOSTBIOMES\n", "Type: MOSTFISHLEVELEARNED\n");
        // The reload reads the new type; the 300 XP given to Bob raise his level, his only score.
        run("Alex /muf reload", "Alex /muf tournament start 1", "Alex /muf give xp 300 Bob");
        out = run("Alex /muf tournament end");
        assertTrue(out.contains("&bThe tournament has ended! &e1. Bob &72. N/A"), out);
        // Bob alone scored, so he takes the first-place prize of 3000 scales.
        assertTrue(out.contains("[Bob] " + PREFIX + "&aYou received &e3000 &afish scales"), out);
    }

    @Test
    void eventsBoostTheirOwnActionAndEndByTime() throws IOException {
        // Fixed XP and scales per catch make each doubled value exact.
        edit("rarity.yml", "xp-per-catch: '5-10'", "xp-per-catch: '10'");
        edit("rarity.yml", "fish-scales: '1-3'", "fish-scales: '4'");
        // A one-minute event lets 1200 ticks end it by time later on.
        edit("events.yml", "Time-to-End: 15", "Time-to-End: 1");
        noEpicOrLegendary();
        restart();
        // This first sardine lands in hotbar slot 0, raw slot 81, which the menu clicks below use.
        run("join Alex op", "fish Alex DEEP_OCEAN");

        String out = run("Alex /muf event start 4");
        assertTrue(out.contains("[Alex] (boss bar) &aXP Boost 2x &7- ends in &e1 &7min 1.00"), out);
        assertTrue(out.contains("[Alex] " + PREFIX + "&aXP Boost event! &7Fishing XP is doubled for &e1 &7minutes."), out);
        out = run("fish Alex DEEP_OCEAN");
        // Event 4 doubles XP: 20 instead of the fixed 10, while scales stay at 4.
        assertTrue(out.contains("(action bar) &f&b+20 XP &7| &3+4 fish scales"), out);
        out = run("Alex /muf event end");
        assertTrue(out.contains("[Alex] " + PREFIX + "&7The XP Boost event has ended."), out);

        run("Alex /muf event start 3");
        out = run("fish Alex DEEP_OCEAN");
        // Event 3 doubles fish scales instead: 8 from 4, while XP stays at 10.
        assertTrue(out.contains("(action bar) &f&b+10 XP &7| &3+8 fish scales"), out);
        run("Alex /muf event end");

        // Sell boost: a sardine sells at 2 x 10.
        run("Alex /muf event start 1", "Alex /muf menu", "click Alex 21", "click Alex 81 shift_left");
        // Read after the click but before closing, because the sale is paid when the menu closes.
        double before = balance();
        out = run("close Alex");
        assertTrue(out.contains(PREFIX + "&aSold &e1 &afish for &e20&a."), out);
        // Exact comparison holds, because the balance moves by the whole amount 20.
        assertTrue(balance() == before + 20, out);
        run("Alex /muf event end");

        // Gutting boost: a sardine gives 5 scales, doubled; the event then ends by itself after its minute.
        run("Alex /muf event start 2", "fish Alex DEEP_OCEAN", "Alex /muf menu", "click Alex 22",
                "click Alex 81 shift_left");
        out = run("close Alex");
        // The base gutting bonus of 5 prints on one line and the doubling on its own line.
        assertTrue(out.contains(PREFIX + "&aBonus: &e+5 &afish scales."), out);
        assertTrue(out.contains(PREFIX + "&aEvent bonus: &e2.0x &afish scales from gutting!"), out);
        // 1200 ticks end the one-minute event and hide its bar.
        out = run("tick 1200");
        assertTrue(out.contains("[Alex] (boss bar) hidden"), out);
        assertTrue(out.contains("[Alex] " + PREFIX + "&7The Gutting Boost event has ended."), out);
        out = run("fish Alex DEEP_OCEAN", "Alex /muf event end");
        // With the event over, a catch gives the plain 10 XP and 4 scales again.
        assertTrue(out.contains("(action bar) &f&b+10 XP &7| &3+4 fish scales"), out);
        assertTrue(out.contains(PREFIX + "&cNo event is running."), out);
    }

    @Test
    void reloadReadsBothFilesAndTheClockStartsThem() throws IOException {
        DateTimeFormatter hm = DateTimeFormatter.ofPattern("HH:mm");
        LocalTime now = LocalTime.now();
        // Start times are quoted HH:mm strings two hours ahead, which must not fire on the next
        // tick.
        String later = "'" + now.plusHours(2).format(hm) + "'";
        edit("tournaments.yml", "Tournaments-Starting: ''", "Tournaments-Starting: " + later);
        edit("events.yml", "Tournaments-Starting: ''", "Tournaments-Starting: " + later);
        edit("tournaments.yml", "tournament has started!", "tournament starts now!");
        edit("events.yml", "Boost event!", "Boost time!");
        // Alex joins so the start messages have a player to print to; the reload reads both
        // changed files.
        run("join Alex op", "Alex /muf reload");
        String out = run("tick 1");
        // Neither changed start message appears while the only start time lies ahead.
        assertFalse(out.contains("starts now!") || out.contains("Boost time!"), out);

        // Now and the next minute, in case the minute turns over meanwhile.
        String times = "'" + now.format(hm) + ", " + now.plusMinutes(1).format(hm) + "'";
        // The quoted later time is swapped for the list of now and the next minute.
        edit("tournaments.yml", later, times);
        edit("events.yml", later, times);
        run("Alex /muf reload");
        out = run("tick 1");
        // One tick after the reload starts both, each with its changed message.
        assertTrue(out.contains("tournament starts now!"), out);
        assertTrue(out.contains("Boost time!"), out);
        assertTrue(out.contains("[Alex] (boss bar) "), out);
    }

    @Test
    void commandRefusals() {
        // Bob joined without op, so both start commands are refused and no boss bar appears.
        String out = run("join Alex op", "join Bob",
                "Bob /muf tournament start 1", "Bob /muf event start 1");
        assertFalse(out.contains("(boss bar)"), out);
        assertTrue(out.contains("[Bob] " + PREFIX + "&cYou do not have permission to do that."), out);

        // Ids 9 and x are refused; a bare tournament command and the unknown subcommand stop print
        // usage.
        out = run("Alex /muf tournament start 9", "Alex /muf tournament start x", "Alex /muf event start 9",
                "Alex /muf tournament", "Alex /muf event stop");
        assertTrue(out.contains(PREFIX + "&c9 is not a valid tournament id."), out);
        assertTrue(out.contains(PREFIX + "&cx is not a valid tournament id."), out);
        assertTrue(out.contains(PREFIX + "&c9 is not a valid event id."), out);
        assertTrue(out.contains(PREFIX + "&7Usage: &e/muf tournament <start|end> [id]"), out);
        assertTrue(out.contains(PREFIX + "&7Usage: &e/muf event <start|end> [id]"), out);
        assertFalse(out.contains("(boss bar)"), out);

        // Start without an id picks a random one. A second start is refused while the first runs,
        // for tournaments and events alike.
        out = run("Alex /muf tournament start", "Alex /muf tournament start 2", "Alex /muf tournament start",
                "Alex /muf event start", "Alex /muf event start 1");
        assertTrue(out.contains(PREFIX + "&aA random tournament has started."), out);
        assertTrue(out.contains(PREFIX + "&cA tournament is already running."), out);
        assertTrue(out.contains(PREFIX + "&aA random event has started."), out);
        assertTrue(out.contains(PREFIX + "&cAn event is already running."), out);
    }
}
