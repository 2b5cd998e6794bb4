// Stand-in for the Minecraft server: loads plugins/*.jar and runs console commands. Not a rebuilt
// server; started with java -jar in a server folder.
package com.selvitia.standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;
import org.bukkit.scheduler.BukkitScheduler;

public final class StandInServer implements Server {
    private final Logger logger = Logger.getLogger("Server");
    private final StandInPluginManager pluginManager;
    private final StandInScheduler scheduler = new StandInScheduler();

    /**
     * One console sender for the whole run, with every permission, so a confirmation is given by
     * repeating the command.
     */
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            System.out.println(ChatColor.stripColor(message));
        }

        @Override
        public boolean hasPermission(String name) {
            return true;
        }
    };

    /**
     * Loads every jar in the folder, calls onLoad on each, then enables each.
     */
    public StandInServer(File pluginFolder) {
        Bukkit.setServer(this);
        pluginManager = new StandInPluginManager(new JavaPluginLoader(this), logger);
        pluginManager.loadPlugins(pluginFolder);
        List<Plugin> plugins = Arrays.asList(pluginManager.getPlugins());
        plugins.forEach(Plugin::onLoad);
        plugins.forEach(pluginManager::enablePlugin);
    }

    /**
     * Runs a line such as "plugmanx list" (a leading / allowed) through the command of the enabled
     * plugin that declares it; false when no plugin does.
     */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().replaceFirst("^/", "").split(" +");
        String label = words[0].toLowerCase();
        for (Plugin plugin : pluginManager.getPlugins()) {
            PluginCommand command = plugin.isEnabled() && plugin instanceof JavaPlugin
                    ? ((JavaPlugin) plugin).getCommand(label) : null;
            if (command != null) {
                command.execute(sender, label, Arrays.copyOfRange(words, 1, words.length));
                return true;
            }
        }
        sender.sendMessage("Unknown command: " + label);
        return false;
    }

    /**
     * Disables every plugin, the last loaded first.
     */
    public void stop() {
        Plugin[] plugins = pluginManager.getPlugins();
        for (int i = plugins.length - 1; i >= 0; i--) {
            pluginManager.disablePlugin(plugins[i]);
        }
        scheduler.shutdown();
    }

    @Override
    public String getName() {
        return "StandIn";
    }

    /**
     * From the system property standin.version, so an old server can be tried.
     */
    @Override
    public String getBukkitVersion() {
        return System.getProperty("standin.version", "1.21.4-R0.1-SNAPSHOT");
    }

    @Override
    public StandInPluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    /**
     * Reads the console a line at a time until "stop" or the end of input.
     */
    public static void main(String[] args) throws IOException {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] [%3$s] %5$s%6$s%n");
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8"));
        StandInServer server = new StandInServer(new File("plugins"));
        server.logger.info("Done. Type a command, or stop.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            if (line.trim().isEmpty()) {
                continue;
            }
            try {
                server.dispatchCommand(server.console, line);
            } catch (RuntimeException e) {
                server.logger.log(Level.SEVERE, "Error running " + line, e);
            }
        }
        server.stop();
    }
}
