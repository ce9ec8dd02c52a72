/*
 * Checks that the plug-in starts and stops on the server the base class starts. An op can open its
 * head menu, stopping with one player joined leaves one player-data file, and a server started
 * with its second flag false leaves the plug-in disabled.
 */
package eu.fenvilix.mrultimatefishing;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

import standin.StandInServer;

class StartTest extends StandInTest {

    @Test
    void enablesAndOpensTheHeadMenu() {
        assertTrue(plugin().isEnabled());
        String out = run("join Alex op", "Alex /muf menu", "open Alex");
        assertTrue(out.contains("Alex's view: &6&lMrUltimateFishing"), out);
        assertTrue(out.contains("GOLD_INGOT 1 &6Sell Fish"), out);
    }

    @Test
    void stopSavesPlayerData() {
        run("join Alex op", "stop");
        // Cleared so the base class's stopServer does not stop the server a second time after the
        // console stop.
        server = null;
        assertTrue(new File(runFolder, "plugins/MrUltimateFishing/playerdata").list().length == 1);
    }

    @Test
    void withoutMrLibCoreItIsDisabled() {
        server.stop();
        // A fresh sub-folder, so this server does not start on the data the first one wrote.
        server = StandInServer.start(new File(runFolder, "bare"), false, null);
        String out = run("join Alex op", "Alex /muf menu", "open Alex");
        assertFalse(plugin().isEnabled());
        assertFalse(out.contains("Alex's view"), out);
    }
}
