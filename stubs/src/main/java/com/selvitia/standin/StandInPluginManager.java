// Stand-in for the Minecraft server: its plugin manager.
package com.selvitia.standin;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.plugin.InvalidDescriptionException;
import org.bukkit.plugin.InvalidPluginException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPluginLoader;

public final class StandInPluginManager implements PluginManager {
    private final JavaPluginLoader loader;
    private final Logger logger;
    // Plugins that unload others remove them through these two fields by reflection, as on a
    // real server: the list in load order, and the lookup keyed by name, which is case-sensitive.
    private final List<Plugin> plugins = new ArrayList<>();
    private final Map<String, Plugin> lookupNames = new HashMap<>();
    private final List<Handler> handlers = new ArrayList<>();

    private static final class Handler {
        final Plugin plugin;
        final Listener listener;
        final Method method;

        Handler(Plugin plugin, Listener listener, Method method) {
            this.plugin = plugin;
            this.listener = listener;
            this.method = method;
        }
    }

    StandInPluginManager(JavaPluginLoader loader, Logger logger) {
        this.loader = loader;
        this.logger = logger;
    }

    /**
     * Loads every jar in the folder, in name order; folders such as plugins/backups are data.
     */
    void loadPlugins(File folder) {
        File[] jars = folder.listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars == null) {
            return;
        }
        // Jars load in file-name order here, ignoring depend and softdepend, unlike Bukkit, which
        // orders them by declared dependencies.
        Arrays.sort(jars);
        for (File jar : jars) {
            try {
                loadPlugin(jar);
            } catch (InvalidPluginException | InvalidDescriptionException e) {
                logger.log(Level.SEVERE, "Could not load " + jar, e);
            }
        }
    }

    @Override
    public Plugin loadPlugin(File file) throws InvalidPluginException, InvalidDescriptionException {
        Plugin plugin = loader.loadPlugin(file);
        plugins.add(plugin);
        lookupNames.put(plugin.getName(), plugin);
        return plugin;
    }

    @Override
    public Plugin getPlugin(String name) {
        return lookupNames.get(name);
    }

    @Override
    public Plugin[] getPlugins() {
        return plugins.toArray(new Plugin[0]);
    }

    @Override
    public void enablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) {
            logger.info("Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
            loader.enablePlugin(plugin);
            if (plugin.isEnabled()) {
                callEvent(new PluginEnableEvent(plugin));
            }
        }
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) {
            logger.info("Disabling " + plugin.getName());
            loader.disablePlugin(plugin);
            // Only event handlers are dropped here; Bukkit's manager also cancels the plugin's
            // scheduled tasks and unregisters its services.
            handlers.removeIf(handler -> handler.plugin == plugin);
            callEvent(new PluginDisableEvent(plugin));
        }
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // No check that the plugin is enabled, unlike Bukkit, which throws
        // IllegalPluginAccessException; priority and ignoreCancelled are ignored here.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
                handlers.add(new Handler(plugin, listener, method));
            }
        }
    }

    private void callEvent(Object event) {
        for (Handler handler : new ArrayList<>(handlers)) {
            if (handler.method.getParameterTypes()[0].isInstance(event)) {
                try {
                    handler.method.invoke(handler.listener, event);
                } catch (ReflectiveOperationException e) {
                    logger.log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName()
                            + " to " + handler.plugin.getName(), e);
                }
            }
        }
    }
}
