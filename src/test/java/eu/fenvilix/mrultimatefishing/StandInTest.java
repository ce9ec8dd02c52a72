package eu.fenvilix.mrultimatefishing;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/**
 * Starts the stand-in server with the plug-in from the class path, as plugin.yml declares it, and plays the
 * console's and the players' part through its verbs.
 */
public abstract class StandInTest {
    /**
     * JUnit gives each test a fresh folder, so data files edited in one test never reach another.
     */
    @TempDir
    protected File runFolder;
    protected StandInServer server;

    @BeforeEach
    void startServer() {
        // The flag is true here. StartTest passes false where the plug-in must come up disabled.
        server = StandInServer.start(runFolder, true, null);
    }

    @AfterEach
    void stopServer() {
        // This is null when the test has already stopped the server itself.
        if (server != null) {
            server.stop();
        }
    }

    /** Runs console lines one after another and returns all that they printed. */
    protected String run(String... lines) {
        StringBuilder out = new StringBuilder();
        for (String line : lines) {
            // A newline follows each output, so a bare number prints as "\nN\n" and can be matched
            // exactly.
            out.append(server.run(line)).append('\n');
        }
        return out.toString();
    }

    /** Stops the server and starts it again on the same run folder. */
    protected void restart() {
        server.stop();
        // The run folder is kept, so data files edited in between are read on this start.
        server = StandInServer.start(runFolder, true, null);
    }

    /** A file in the plug-in's data folder. */
    protected File data(String name) {
        return new File(runFolder, "plugins/MrUltimateFishing/" + name);
    }

    /** Replaces text in a file of the data folder, which must hold it. */
    protected void edit(String name, String from, String to) throws IOException {
        String text = Files.readString(data(name).toPath());
        // This fails loudly if a default text has changed, rather than letting the edit silently
        // do nothing.
        assertTrue(text.contains(from), name + " has no " + from);
        Files.writeString(data(name).toPath(), text.replace(from, to));
    }

    protected MrUltimateFishing plugin() {
        return (MrUltimateFishing) server.getPluginManager().getPlugin("MrUltimateFishing");
    }
}
