package cloud.evdazo.vstorage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/**
 * Runs the plugin in the stand-in server on a temporary folder, with console lines as a user would
 * type them. Ticks pass when a line says wait.
 */
abstract class StandInTest {

    @TempDir
    File folder;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    StandInServer server;

    @BeforeEach
    void startServer() throws Exception {
        server = new StandInServer(folder, new PrintStream(output, true, StandardCharsets.UTF_8));
    }

    /** Stops the server and starts a new one on the same folder. */
    void restart() throws Exception {
        server.console("stop");
        startServer();
    }

    /** Runs the lines and returns what they printed. */
    String run(String... lines) throws Exception {
        output.reset();
        for (String line : lines) server.console(line);
        return output.toString(StandardCharsets.UTF_8);
    }

    VStorage plugin() {
        return (VStorage) server.getPlugin();
    }

    File dataFile(String name) {
        return new File(folder, "plugins/vStorage/" + name);
    }
}
