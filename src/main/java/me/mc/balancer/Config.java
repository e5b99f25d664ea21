/*
 * Loads the plugin's settings from config.json in its data folder with Gson, falling back to a
 * built-in default. On first run the default is written out as JSON so it can be edited, and the
 * default is used for that run. Each ConfigEntry describes one balanced group, which
 * BalancerPlugin turns into a PingThread keyed by the entry's mount point.
 */
package me.mc.balancer;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.beans.ConstructorProperties;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;

import net.md_5.bungee.api.plugin.Plugin;

public class Config {

    /**
     * Pretty printing only shapes the default file written on first run, since that is the only
     * place this instance serialises.
     */
    private final static Gson gson = new GsonBuilder().setPrettyPrinting().create();
    /**
     * One shared instance is returned for every fallback, and its fixed-size entry list can also
     * end up inside a parsed config through load.
     */
    private final static Config DEFAULT = new Config(
            5000,
            2000,
            Arrays.asList(
                    new ConfigEntry(
                            "hub",
                            "(hub)(\\d+)",
                            true
                    )
            )
    );

    /**
     * These initialisers apply when the JSON omits a key, because the no-arg constructor runs
     * first. If entries is omitted, load gives it the default entries. pingDelay is in
     * milliseconds.
     */
    private int pingDelay = 5000;
    private int pingTimeout = 2000;
    private List<ConfigEntry> entries;

    /**
     * Returns DEFAULT when the folder cannot be made, when the file is new or empty, and on any
     * read or parse failure. Only a file that already existed is actually parsed.
     */
    public static Config load (Plugin from) {
        File dataFolder = from.getDataFolder();
        // mkdirs is only tried when the folder is missing; a false result means it could not be
        // made.
        if (!dataFolder.exists() && !dataFolder.mkdirs()) {
            from.getLogger().warning("Can't create config directory. Check file permissions.");
            from.getLogger().warning("Using default config.");
            return DEFAULT;
        }

        File configFile = new File(dataFolder, "config.json");

        try {
            // A new file is never read back: whether or not creating and writing it works, this
            // run uses DEFAULT.
            if (!configFile.exists()) {
                if (!configFile.createNewFile()) {
                    from.getLogger().warning("Can't create config file. Check file permissions.");
                    from.getLogger().warning("Using default config.");
                } else {
                    String defaultConfigString = gson.toJson(Config.DEFAULT, Config.class);

                    // The file was just created empty, so writing from its start with CREATE
                    // leaves exactly the default JSON in it.
                    Files.write(
                            Paths.get(configFile.toURI()),
                            defaultConfigString.getBytes(),
                            StandardOpenOption.CREATE
                    );
                }
                return DEFAULT;
            }

            byte[] encoded = Files.readAllBytes(Paths.get(configFile.toURI()));
            // Gson returns null for an empty file.
            Config config = gson.fromJson(new String(encoded, StandardCharsets.UTF_8), Config.class);
            if (config == null) {
                return DEFAULT;
            }
            // A file that sets only pingDelay or pingTimeout still gets the default hub entry; an
            // explicit empty list is kept, leaving no balanced servers.
            if (config.entries == null) {
                config.entries = DEFAULT.entries;
            }
            return config;
        } catch (IOException | JsonSyntaxException e) {
            from.getLogger().log(Level.SEVERE, "Exception initializing config file.", e);
            from.getLogger().severe("Using default config.");
            return DEFAULT;
        }
    }

    public int getPingDelay () {
        return pingDelay;
    }

    public int getPingTimeout () {
        return pingTimeout;
    }

    public List<ConfigEntry> getEntries () {
        return entries;
    }

    /**
     * Used to build DEFAULT; the annotation names the parameters after the JSON keys.
     */
    @ConstructorProperties({"pingDelay", "pingTimeout", "entries"})
    public Config (int pingDelay, int pingTimeout, List<ConfigEntry> entries) {
        this.pingDelay = pingDelay;
        this.pingTimeout = pingTimeout;
        this.entries = entries;
    }

    public Config() {}

    /**
     * Gson fills these fields by name from each object in the entries array; an omitted
     * createCommand stays false and omitted strings stay null.
     */
    public static class ConfigEntry {
        private String mountPoint;
        private String pattern;
        private boolean createCommand;

        public String getMountPoint () {
            return mountPoint;
        }

        public String getPattern () {
            return pattern;
        }

        public boolean createCommand () {
            return createCommand;
        }

        @ConstructorProperties({"mountPoint", "pattern", "createCommand"})
        public ConfigEntry(String mountPoint, String pattern, boolean createCommand) {
            this.mountPoint = mountPoint;
            this.pattern = pattern;
            this.createCommand = createCommand;
        }

        public ConfigEntry() {}
    }
}
