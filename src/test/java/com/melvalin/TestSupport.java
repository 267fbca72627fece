/*
 * JUnit rule that gives each test a fresh temporary folder, can run the Python server script from
 * stubs on it, and tears both down afterwards. Tests call startServer and may rewrite the data
 * file mid-test with writeData. The static waitFor lets background work and main-looper callbacks
 * finish.
 */
package com.melvalin;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/**
 * Runs the MelvaLin server stand-in (stubs/melvalin_server.py) on the port that apiRoot names, on
 * data in a folder of its own, and stops it after the test; waits for work on other threads.
 */
public class TestSupport extends ExternalResource {
    /**
     * Created and deleted by this rule's own before and after rather than registered as a separate
     * rule.
     */
    private final TemporaryFolder dir = new TemporaryFolder();
    private Process server;

    @Override
    protected void before() throws Throwable {
        dir.create();
    }

    @Override
    protected void after() {
        if (server != null) {
            server.destroy();
            try {
                // Waiting for the exit frees the port before the next test starts its own server;
                // an interrupt is passed on by restoring the thread's flag.
                server.waitFor();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        dir.delete();
    }

    /** Starts the server on this data, with an empty assets folder. */
    public void startServer(String data) throws Exception {
        writeData(data);
        getAssets().mkdirs();
        // apiRoot must name its port explicitly, since URI.getPort returns -1 when there is none.
        int port = URI.create(RuntimeEnvironment.getApplication().getString(R.string.apiRoot)).getPort();
        // The script path is relative, so tests must run from the project root; the server's
        // output and errors go to server.log in the folder.
        server = new ProcessBuilder("python3", "stubs/melvalin_server.py", Integer.toString(port),
            new File(dir.getRoot(), "data.json").getPath(), getAssets().getPath())
            .redirectErrorStream(true).redirectOutput(new File(dir.getRoot(), "server.log")).start();
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            // A successful connect means the server is listening, and the socket closes at once;
            // otherwise it retries every 50 ms for up to ten seconds.
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return;
            } catch (Exception notYet) {
                assertTrue("server stand-in did not start", System.currentTimeMillis() < deadline);
                Thread.sleep(50);
            }
        }
    }

    /** The server reads its data file anew for each request. */
    public void writeData(String data) throws Exception {
        Files.write(new File(dir.getRoot(), "data.json").toPath(), data.getBytes(StandardCharsets.UTF_8));
    }

    public File getAssets() {
        return new File(dir.getRoot(), "assets");
    }

    /** Runs the main looper's work until the condition holds, for at most ten seconds. */
    public static void waitFor(BooleanSupplier condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            // Running queued main-looper tasks lets callbacks posted from worker threads take
            // effect before the condition is checked again.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }
}
