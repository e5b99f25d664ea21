/*
 * Checks Config.load through a plug-in mock whose data folder is an mcBalancer folder, not yet
 * made, inside a temporary directory. A mocked Logger catches the error log. The defaults seen
 * here are pingDelay 5000, pingTimeout 2000 and one entry: mount point hub, pattern (hub)(\d+) and
 * a command. A file that lacks a key falls back to the default for that key, and an empty file
 * gives all defaults.
 */
package me.mc.balancer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigTest {

    @TempDir
    File folder;
    private final Logger logger = mock(Logger.class);

    private Config load () {
        // The proxy is null, so loading must not touch it.
        return Config.load(BalancerPluginTest.plugin(null, new File(folder, "mcBalancer"), logger));
    }

    private static void assertConfig (Config config, int pingDelay, String mountPoint) {
        assertEquals(pingDelay, config.getPingDelay());
        assertEquals(2000, config.getPingTimeout());
        assertEquals(1, config.getEntries().size());
        assertEquals(mountPoint, config.getEntries().get(0).getMountPoint());
        assertEquals("(hub)(\\d+)", config.getEntries().get(0).getPattern());
        assertEquals(true, config.getEntries().get(0).createCommand());
    }

    @Test
    void firstStartWritesTheDefaultsAndLaterStartsReadTheFile () throws IOException {
        assertConfig(load(), 5000, "hub");
        assertConfig(load(), 5000, "hub");

        Path file = folder.toPath().resolve("mcBalancer/config.json");
        // Editing the written defaults to 7000 and lobby shows that later loads read the file and
        // do not rewrite it.
        Files.writeString(file, Files.readString(file).replace("5000", "7000").replace("\"hub\"", "\"lobby\""));
        assertConfig(load(), 7000, "lobby");

        Files.writeString(file, "{\"pingDelay\": 7000}");
        assertConfig(load(), 7000, "hub");
        Files.writeString(file, "");
        assertConfig(load(), 5000, "hub");
    }

    @Test
    void malformedFileIsLoggedAsSevereAndTheDefaultsAreUsed () throws IOException {
        new File(folder, "mcBalancer").mkdirs();
        // The truncated array makes Gson throw a JsonSyntaxException. It is logged as SEVERE and
        // the defaults are used.
        Files.writeString(folder.toPath().resolve("mcBalancer/config.json"), "{\"pingDelay\": 7000, \"entries\": [");
        assertConfig(load(), 5000, "hub");
        verify(logger).log(eq(Level.SEVERE), anyString(), any(JsonSyntaxException.class));
    }
}
