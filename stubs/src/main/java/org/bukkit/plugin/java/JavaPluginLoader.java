// Stand-in for the Minecraft server: reads plugin jars and enables and disables their plugins.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.jar.JarFile;
import java.util.logging.Level;

import org.bukkit.Server;
import org.bukkit.plugin.InvalidDescriptionException;
import org.bukkit.plugin.InvalidPluginException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public final class JavaPluginLoader {
    private final Server server;

    public JavaPluginLoader(Server server) {
        this.server = server;
    }

    /**
     * Reads the jar's plugin.yml and constructs its main class in a class loader of its own, with
     * plugins/<name> as its data folder; neither onLoad nor onEnable is called.
     */
    public Plugin loadPlugin(File file) throws InvalidPluginException, InvalidDescriptionException {
        PluginDescriptionFile description;
        URLClassLoader loader;
        try (JarFile jar = new JarFile(file)) {
            if (jar.getJarEntry("plugin.yml") == null) {
                throw new InvalidDescriptionException(new FileNotFoundException("plugin.yml"), file + " has no plugin.yml");
            }
            try (InputStream in = jar.getInputStream(jar.getJarEntry("plugin.yml"))) {
                description = new PluginDescriptionFile(in);
            }
            loader = new URLClassLoader(new URL[] {file.toURI().toURL()}, getClass().getClassLoader());
        } catch (IOException e) {
            throw new InvalidPluginException(e, "Cannot read " + file);
        }
        try {
            JavaPlugin plugin = Class.forName(description.getMain(), true, loader)
                    .asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
            plugin.init(server, description, new File(file.getParentFile(), description.getName()), loader);
            return plugin;
        } catch (ReflectiveOperationException | ClassCastException | LinkageError e) {
            throw new InvalidPluginException(e, "Cannot load main class " + description.getMain());
        }
    }

    public void enablePlugin(Plugin plugin) {
        setEnabled(plugin, true);
    }

    public void disablePlugin(Plugin plugin) {
        setEnabled(plugin, false);
    }

    /**
     * An error in the plugin's own onEnable or onDisable is logged, as a server does.
     */
    private void setEnabled(Plugin plugin, boolean enabled) {
        try {
            ((JavaPlugin) plugin).setEnabled(enabled);
        } catch (RuntimeException | LinkageError e) {
            server.getLogger().log(Level.SEVERE, "Error " + (enabled ? "enabling " : "disabling ") + plugin.getName(), e);
        }
    }
}
