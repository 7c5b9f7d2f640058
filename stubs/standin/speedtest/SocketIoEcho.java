// Starts and stops the speed test's socket.io echo stand-in (stubs/socketio-echo/echo.js, port 9011) as a
// child process, for the launcher and tests; not the real server.
package standin.speedtest;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Runs {@code node echo.js PORT --exit-with-stdin} in {@code dir} (stubs/socketio-echo, where
 * {@code npm install --prefix stubs/socketio-echo} must have been run) and waits until it listens. Its
 * output goes to System.err. The child also ends when this JVM does (its standard input closes).
 *
 * In process: SocketIoEcho.start(dir, port).
 */
public class SocketIoEcho {

    private static final String READY = "socket.io echo on ";

    private final Process process;
    private final CountDownLatch ready = new CountDownLatch(1);

    private SocketIoEcho(Process process) {
        this.process = process;
    }

    public static SocketIoEcho start(File dir, int port) throws IOException {
        if (!new File(dir, "node_modules/socket.io").isDirectory()) {
            throw new IOException("socket.io is not installed in " + dir + ": run npm install --prefix " + dir);
        }
        ProcessBuilder pb = new ProcessBuilder("node", "echo.js", String.valueOf(port), "--exit-with-stdin")
                .directory(dir).redirectErrorStream(true);
        final SocketIoEcho echo = new SocketIoEcho(pb.start());
        Thread reader = new Thread(() -> echo.readOutput(), "SocketIoEcho-output");
        reader.setDaemon(true);
        reader.start();
        try {
            // Ready when echo.js prints its listening line, or failed when it exits first.
            long deadline = System.currentTimeMillis() + 15000;
            while (!echo.ready.await(100, TimeUnit.MILLISECONDS)) {
                if (!echo.process.isAlive() || System.currentTimeMillis() > deadline) {
                    echo.stop();
                    throw new IOException("socket.io echo did not start on port " + port + " (see its output above)");
                }
            }
        } catch (InterruptedException e) {
            echo.stop();
            Thread.currentThread().interrupt();
            throw new IOException("interrupted while starting the socket.io echo", e);
        }
        return echo;
    }

    private void readOutput() {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                System.err.println("[socketio-echo] " + line);
                if (line.startsWith(READY)) {
                    ready.countDown();
                }
            }
        } catch (IOException e) {
            // the process ended
        }
    }

    public void stop() {
        process.destroy();
        try {
            if (!process.waitFor(5, TimeUnit.SECONDS)) {
                process.destroyForcibly().waitFor(5, TimeUnit.SECONDS);
            }
        } catch (InterruptedException e) {
            process.destroyForcibly();
            Thread.currentThread().interrupt();
        }
    }
}
