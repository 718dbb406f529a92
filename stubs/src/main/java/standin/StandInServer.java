// Stand-in for the Paper server (not served here): loads one plug-in jar as the server does, enables it and
// fires the COMMANDS lifecycle event, then runs each console line on the main thread until "stop" or the
// end of input, and disables the plug-in.
package standin;

import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public final class StandInServer {

    private StandInServer() {}

    /** Reads plugin.yml through the loader and enables its main class with the data folder pluginsFolder/name. */
    public static JavaPlugin enable(ClassLoader loader, File pluginsFolder) throws Exception {
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        String name = description.get("name").toString();
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.get("main").toString()).getDeclaredConstructor().newInstance();
        plugin.init(name, new File(pluginsFolder, name));
        Bukkit.getScheduler().runAndWait(() -> {
            plugin.onEnable();
            plugin.getLifecycleManager().fire(LifecycleEvents.COMMANDS, () -> Bukkit::register);
        });
        return plugin;
    }

    public static void disable(JavaPlugin plugin) throws Exception {
        Bukkit.getScheduler().runAndWait(plugin::onDisable);
    }

    /** Runs one console line on the main thread, as typed: a leading slash is allowed. */
    public static void runConsoleCommand(String line) throws Exception {
        String command = line.trim().replaceFirst("^/", "");
        Bukkit.getScheduler().runAndWait(() -> Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command));
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] [%3$s] %5$s%6$s%n");
        URLClassLoader loader = new URLClassLoader(new URL[] {new File(args[0]).toURI().toURL()}, StandInServer.class.getClassLoader());
        JavaPlugin plugin = enable(loader, new File("plugins"));
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = console.readLine()) != null && !line.trim().equals("stop"); ) {
            if (line.isBlank()) continue;
            try {
                runConsoleCommand(line);
            } catch (ExecutionException e) {
                e.getCause().printStackTrace();
            }
        }
        disable(plugin);
    }
}
