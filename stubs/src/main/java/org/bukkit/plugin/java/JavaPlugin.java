// Stand-in for the Paper server API (not served here): the base of a plug-in, with its data folder,
// its config.yml, its logger and its lifecycle handlers.
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.Yaml;

public abstract class JavaPlugin {

    private final LifecycleEvents.Manager lifecycleManager = new LifecycleEvents.Manager();
    private File dataFolder;
    private Logger logger;
    private ConfigurationSection config;

    /** Called by the server before onEnable, with the name that plugin.yml gives. */
    public final void init(String name, File dataFolder) {
        this.logger = Logger.getLogger(name);
        this.dataFolder = dataFolder;
    }

    public void onEnable() {}

    public void onDisable() {}

    /** Copies the config.yml bundled with the plug-in into its data folder, unless one is there. */
    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) return;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            dataFolder.mkdirs();
            Files.copy(in, file.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public ConfigurationSection getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    public void reloadConfig() {
        try (Reader reader = Files.newBufferedReader(new File(dataFolder, "config.yml").toPath())) {
            Map<?, ?> values = new Yaml().load(reader);
            config = new ConfigurationSection(values == null ? Map.of() : values);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public Logger getLogger() {
        return logger;
    }

    public LifecycleEvents.Manager getLifecycleManager() {
        return lifecycleManager;
    }
}
