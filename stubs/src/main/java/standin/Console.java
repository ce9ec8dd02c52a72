// Stand-in server: the console (main class of stubs.jar). Usage:
//   java -jar stubs/target/stubs.jar <plugin jar> [--run-folder DIR] [--without-mrlibcore]
// Reads console lines from standard input until EOF or "stop"; the server ticks 20 times a second, one line a tick;
// our own code.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class Console {
    private static final String EOF = "\u0000EOF";

    private Console() {
    }

    public static void main(String[] args) throws InterruptedException {
        File pluginJar = null;
        File runFolder = new File("run");
        boolean withMrLibCore = true;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--run-folder") && i + 1 < args.length) {
                runFolder = new File(args[++i]);
            } else if (args[i].equals("--without-mrlibcore")) {
                withMrLibCore = false;
            } else if (pluginJar == null && !args[i].startsWith("--")) {
                pluginJar = new File(args[i]);
            } else {
                System.err.println("Unknown argument " + args[i]);
                usage();
                return;
            }
        }
        if (pluginJar == null || !pluginJar.isFile()) {
            System.err.println(pluginJar == null ? "No plug-in jar given" : "No such file: " + pluginJar);
            usage();
            System.exit(2);
        }

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    lines.add(line);
                }
            } catch (IOException e) {
                System.err.println("Console input failed: " + e);
            }
            lines.add(EOF);
        }, "console-reader");
        reader.setDaemon(true);

        StandInServer server = StandInServer.start(runFolder, withMrLibCore, pluginJar);
        reader.start();
        long next = System.nanoTime();
        while (!server.isStopped()) {
            String line = lines.poll();
            if (line != null) {
                if (line.equals(EOF)) {
                    server.stop();
                    break;
                }
                System.out.println("> " + line);
                server.run(line);
            }
            server.tick(1);
            next += TimeUnit.MILLISECONDS.toNanos(50);
            long wait = next - System.nanoTime();
            if (wait > 0) {
                TimeUnit.NANOSECONDS.sleep(wait);
            } else {
                next = System.nanoTime();
            }
        }
        System.exit(0);
    }

    private static void usage() {
        System.err.println("Usage: java -jar stubs/target/stubs.jar <plugin jar> [--run-folder DIR]"
                + " [--without-mrlibcore]");
    }
}
