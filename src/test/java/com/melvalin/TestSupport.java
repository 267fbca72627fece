package com.melvalin;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/**
 * Runs the MelvaLin server stand-in (stubs/melvalin_server.py) on the port that apiRoot names, and
 * waits for work that runs on other threads.
 */
public class TestSupport {

    /** Writes the data file and starts the server on it, with the assets folder beside it. */
    public static Process startServer(File dir, String data) throws Exception {
        writeData(dir, data);
        new File(dir, "assets").mkdirs();
        int port = URI.create(RuntimeEnvironment.getApplication().getString(R.string.apiRoot)).getPort();
        Process server = new ProcessBuilder("python3", "stubs/melvalin_server.py",
            Integer.toString(port), new File(dir, "data.json").getPath(),
            new File(dir, "assets").getPath()).redirectErrorStream(true)
            .redirectOutput(new File(dir, "server.log")).start();
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return server;
            } catch (Exception notYet) {
                assertTrue("server stand-in did not start", System.currentTimeMillis() < deadline);
                Thread.sleep(50);
            }
        }
    }

    /** The server reads its data file anew for each request. */
    public static void writeData(File dir, String data) throws Exception {
        Files.write(new File(dir, "data.json").toPath(), data.getBytes(StandardCharsets.UTF_8));
    }

    public static void stopServer(Process server) throws Exception {
        if (server != null) {
            server.destroy();
            server.waitFor();
        }
    }

    /** Runs the main looper's work until the condition holds, for at most ten seconds. */
    public static void waitFor(BooleanSupplier condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }
}
