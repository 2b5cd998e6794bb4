/*
 * Carries out the plugin enable, disable, reload, unload and load commands against the server's
 * plugin manager, and answers each through MessageManager. Disable, reload and unload first pass
 * handleConfirmation, which refuses protected plugin names. When confirmation is on, it also
 * requires the same command to be repeated within 30 seconds, tracked per sender. Unload may first
 * take a backup through BackupManager, then disables the plugin and removes it from the plugin
 * manager's internal list and name map by reflection. The remaining methods report plugin details,
 * look a plugin up by command name and list every plugin.
 */
package com.selvitia.plugmanx;

import java.io.Closeable;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.InvalidDescriptionException;
import org.bukkit.plugin.InvalidPluginException;
import org.bukkit.plugin.Plugin;

public class PluginManager {

    private final PlugmanX plugin;
    private final MessageManager messageManager;
    /**
     * Entries are compared case-insensitively against requested names, and the list is refilled on
     * reload.
     */
    private final List<String> protectedPlugins = new ArrayList<>();
    /**
     * Each sender has at most one pending request; a new, different request replaces the one
     * before it.
     */
    private final Map<CommandSender, ConfirmationData> pendingConfirmations = new HashMap<>();
    private final BackupManager backupManager;
    private boolean requireConfirmation;

    private enum Operation {
        DISABLE, UNLOAD, RELOAD
    }

    private static class ConfirmationData {
        Operation operation;
        String pluginName;
        long timestamp;

        ConfirmationData(Operation operation, String pluginName) {
            this.operation = operation;
            this.pluginName = pluginName;
            this.timestamp = System.currentTimeMillis();
        }
    }

    public PluginManager(PlugmanX plugin, MessageManager messageManager, BackupManager backupManager) {
        this.plugin = plugin;
        this.messageManager = messageManager;
        this.backupManager = backupManager;
        reload();
    }

    public void reload() {
        protectedPlugins.clear();
        protectedPlugins.addAll(plugin.getConfig().getStringList("security.protected_plugins"));
        requireConfirmation = plugin.getConfig().getBoolean("security.require_confirmation", true);
    }

    public boolean isProtected(String pluginName) {
        return protectedPlugins.stream()
                .anyMatch(name -> name.equalsIgnoreCase(pluginName));
    }

    /**
     * The first call stores a request, asks for confirmation and returns false; a second identical
     * call within 30 seconds returns true and clears it. For example, "disable Foo" at 0 s and
     * again at 12 s proceeds, while the repeat at 31 s reports expiry and removes the entry.
     */
    private boolean handleConfirmation(CommandSender sender, Operation operation, String pluginName) {
        // Protected names are refused whether or not confirmation is on.
        if (isProtected(pluginName)) {
            messageManager.send(sender, "protected_plugin", "plugin", pluginName);
            return false;
        }

        if (!requireConfirmation) {
            return true;
        }

        ConfirmationData data = pendingConfirmations.get(sender);
        long currentTime = System.currentTimeMillis();

        // Names are compared case-sensitively here, so "foo" after "Foo" counts as a new request.
        if (data != null && data.operation == operation && data.pluginName.equals(pluginName)) {
            if (currentTime - data.timestamp <= 30000) { // 30 seconds timeout
                pendingConfirmations.remove(sender);
                return true;
            } else {
                pendingConfirmations.remove(sender);
                messageManager.send(sender, "confirm_time_expired");
                return false;
            }
        } else {
            pendingConfirmations.put(sender, new ConfirmationData(operation, pluginName));
            messageManager.send(sender, "confirmation_required");
            return false;
        }
    }

    public boolean enablePlugin(CommandSender sender, String pluginName) {
        // Enabling needs neither confirmation nor a protection check.
        Plugin target = Bukkit.getPluginManager().getPlugin(pluginName);
        if (target == null) {
            messageManager.send(sender, "not_found", "plugin", pluginName);
            return false;
        }

        if (target.isEnabled()) {
            messageManager.send(sender, "already_loaded", "plugin", pluginName);
            return false;
        }

        Bukkit.getPluginManager().enablePlugin(target);
        messageManager.send(sender, "enable", "plugin", pluginName);
        return true;
    }

    public boolean disablePlugin(CommandSender sender, String pluginName) {
        Plugin target = Bukkit.getPluginManager().getPlugin(pluginName);
        if (target == null) {
            messageManager.send(sender, "not_found", "plugin", pluginName);
            return false;
        }

        // This check runs before confirmation, so a plugin that is already disabled leaves no
        // pending request.
        if (!target.isEnabled()) {
            messageManager.send(sender, "already_unloaded", "plugin", pluginName);
            return false;
        }

        if (!handleConfirmation(sender, Operation.DISABLE, pluginName)) {
            return false;
        }

        Bukkit.getPluginManager().disablePlugin(target);
        messageManager.send(sender, "disable", "plugin", pluginName);
        return true;
    }

    public boolean reloadPlugin(CommandSender sender, String pluginName) {
        Plugin target = Bukkit.getPluginManager().getPlugin(pluginName);
        if (target == null) {
            messageManager.send(sender, "not_found", "plugin", pluginName);
            return false;
        }

        // Reload does not check whether the plugin is enabled; it disables it and then enables it
        // again.
        if (!handleConfirmation(sender, Operation.RELOAD, pluginName)) {
            return false;
        }

        Bukkit.getPluginManager().disablePlugin(target);
        Bukkit.getPluginManager().enablePlugin(target);

        messageManager.send(sender, "reload", "plugin", pluginName);
        return true;
    }

    public boolean unloadPlugin(CommandSender sender, String pluginName) {
        Plugin target = Bukkit.getPluginManager().getPlugin(pluginName);
        if (target == null) {
            messageManager.send(sender, "not_found", "plugin", pluginName);
            return false;
        }

        if (!target.isEnabled()) {
            messageManager.send(sender, "already_unloaded", "plugin", pluginName);
            return false;
        }

        if (!handleConfirmation(sender, Operation.UNLOAD, pluginName)) {
            return false;
        }

        // Use BackupManager for backup
        if (plugin.getConfig().getBoolean("backup.auto_backup_on_unload", true)) {
            backupManager.backupPlugin(sender, target);
        }

        try {
            // Disabling happens first, so if either reflective field is missing, the plugin stays
            // disabled but registered and unload_error is sent. getDeclaredField only searches the
            // runtime class itself, not its superclasses.
            Bukkit.getPluginManager().disablePlugin(target);
            Field pluginsField = Bukkit.getPluginManager().getClass().getDeclaredField("plugins");
            pluginsField.setAccessible(true);
            List<?> plugins = (List<?>) pluginsField.get(Bukkit.getPluginManager());

            Field lookupNamesField = Bukkit.getPluginManager().getClass().getDeclaredField("lookupNames");
            lookupNamesField.setAccessible(true);
            Map<?, ?> lookupNames = (Map<?, ?>) lookupNamesField.get(Bukkit.getPluginManager());

            plugins.remove(target);
            // Every key that resolves to the plugin, whatever name was typed.
            lookupNames.values().removeIf(target::equals);
            // Releases the jar; plugins the server's own class loader loaded are left alone.
            ClassLoader loader = target.getClass().getClassLoader();
            if (loader instanceof Closeable) {
                ((Closeable) loader).close();
            }

            messageManager.send(sender, "unload", "plugin", pluginName);
            return true;
        } catch (Exception e) {
            messageManager.send(sender, "unload_error", "plugin", pluginName);
            e.printStackTrace();
            return false;
        }
    }

    public boolean loadPlugin(CommandSender sender, String pluginName) {
        // A plugin already registered under this name is refused.
        if (Bukkit.getPluginManager().getPlugin(pluginName) != null) {
            messageManager.send(sender, "already_loaded", "plugin", pluginName);
            return false;
        }

        // For example, "Foo" tries plugins/Foo.jar; "Foo.jar" fails as plugins/Foo.jar.jar and
        // then finds plugins/Foo.jar through the bare-name attempt.
        File pluginFile = new File("plugins", pluginName + ".jar");
        if (!pluginFile.exists()) {
            pluginFile = new File("plugins", pluginName);
        }

        if (!pluginFile.exists()) {
            messageManager.send(sender, "not_found", "plugin", pluginName);
            return false;
        }

        try {
            Plugin target = Bukkit.getPluginManager().loadPlugin(pluginFile);
            if (target != null) {
                // onLoad is called before enabling, the same order as at server start.
                target.onLoad();
                Bukkit.getPluginManager().enablePlugin(target);
                // The reply uses the name from the plugin's descriptor, which may differ from the
                // name typed.
                messageManager.send(sender, "load", "plugin", target.getName());
                return true;
            } else {
                messageManager.send(sender, "load_error", "plugin", pluginName);
                return false;
            }
        } catch (InvalidPluginException | InvalidDescriptionException e) {
            messageManager.send(sender, "load_error", "plugin", pluginName);
            e.printStackTrace();
            return false;
        }
    }

    /**
     * An unknown plugin gives an empty map; a missing description or website becomes "None", and
     * missing commands give an empty string.
     */
    public Map<String, String> getPluginInfo(String pluginName) {
        Plugin target = Bukkit.getPluginManager().getPlugin(pluginName);
        Map<String, String> info = new HashMap<>();

        if (target != null) {
            info.put("name", target.getName());
            info.put("version", target.getDescription().getVersion());
            info.put("description", target.getDescription().getDescription() != null ?
                    target.getDescription().getDescription() : "None");
            info.put("authors", String.join(", ", target.getDescription().getAuthors()));
            info.put("website", target.getDescription().getWebsite() != null ?
                    target.getDescription().getWebsite() : "None");
            info.put("status", target.isEnabled() ? "enabled" : "disabled");
            info.put("commands", target.getDescription().getCommands() != null ?
                    String.join(", ", target.getDescription().getCommands().keySet()) : "");
        }

        return info;
    }

    /**
     * Only declared command names are matched, not aliases, and the first plugin in getPlugins
     * order wins; if none matches, null is returned.
     */
    public String findPluginByCommand(String commandName) {
        for (Plugin plugin : Bukkit.getPluginManager().getPlugins()) {
            Map<String, Map<String, Object>> commands = plugin.getDescription().getCommands();
            if (commands != null && commands.containsKey(commandName)) {
                return plugin.getName();
            }
        }
        return null;
    }

    /**
     * Each map holds the keys "name", "enabled" (a Boolean) and "version", one map per plugin in
     * getPlugins order.
     */
    public List<Map<String, Object>> getAllPlugins() {
        return Arrays.stream(Bukkit.getPluginManager().getPlugins())
                .map(p -> {
                    Map<String, Object> pluginData = new HashMap<>();
                    pluginData.put("name", p.getName());
                    pluginData.put("enabled", p.isEnabled());
                    pluginData.put("version", p.getDescription().getVersion());
                    return pluginData;
                })
                .collect(Collectors.toList());
    }

}
