/*
 * Runs this plugin's startup and shutdown, and handles the /plugmanx command and its tab
 * completion. onEnable checks the server version through VersionSupport, then builds
 * MessageManager, BackupManager and PluginManager in that order, each later one taking the earlier
 * ones. It then registers this class as command executor, tab completer and event listener.
 * onCommand lowercases the first argument, checks the matching permission, and either hands the
 * work to a manager or prints output itself, with colours read from the config and fallback codes
 * when a key is absent. The debugMode flag is shared by the command handler, the two plugin event
 * listeners and the repeating statistics task, which log only while it is on.
 */
package com.selvitia.plugmanx;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Acts as its own command executor, tab completer and listener, so all three are wired to this one
 * instance in onEnable.
 */
public class PlugmanX extends JavaPlugin implements TabCompleter, Listener {

    /**
     * Created first in onEnable because the other two managers take it in their constructors; it
     * stays null if the version check disables the plugin.
     */
    private MessageManager msgMan;
    /**
     * Built after msgMan and passed into PluginManager, so it must exist before pluginMan is
     * constructed.
     */
    private BackupManager backupMan;
    private PluginManager pluginMan;
    /**
     * Held only in memory and never written to the config, so each new instance starts with it
     * off; it is flipped by the debug subcommand.
     */
    private boolean debugMode = false;
    /**
     * Stays null when startup stops before startStatsTask runs, which is why onDisable checks it
     * before cancelling.
     */
    private BukkitTask statsTask;
    /**
     * Assigned only after the version check passes, and shown by the version subcommand.
     */
    private String supportedVersions;

    /**
     * Candidates for the first argument in tab completion, offered in this order; any subcommand
     * added to onCommand needs an entry here to be suggested.
     */
    private final List<String> cmds = Arrays.asList(
            "help", "enable", "disable", "reload", "list", "info",
            "reloadconfig", "lookup", "backup", "load", "unload", "debug", "version", "lang"
    );

    /**
     * Maps a player's UUID to their last subcommand and its arguments joined by spaces; each new
     * command from the same player overwrites the entry, and console senders are never stored.
     */
    private final Map<UUID, String> lastCmd = new HashMap<>();
    /**
     * Set to true only when every startup step in the try block has finished without an exception.
     */
    private boolean isInit = false;

    @Override
    public void onEnable() {
        // Start time in milliseconds, used to report how long enabling took.
        long time = System.currentTimeMillis();

        // Check version compatibility
        if (!VersionSupport.isSupported()) {
            getLogger().severe("Your server version is not supported! PlugmanX only supports Minecraft 1.16.x - 1.21.x");
            getLogger().severe("The plugin will be disabled automatically!");
            // Disabling from inside onEnable is why the method returns at once; nothing after this
            // point may run on an unsupported server.
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        supportedVersions = "1.16.x - 1.21.x";
        getLogger().info("Detected server version: " + VersionSupport.getVersionString());

        // Writes the bundled config.yml only when none exists yet, so the colour and language
        // reads below find a file.
        saveDefaultConfig();

        // Any exception in this block is logged and startup stops there, leaving later steps
        // undone and isInit false.
        try {
            msgMan = new MessageManager(this);
            backupMan = new BackupManager(this, msgMan);
            pluginMan = new PluginManager(this, msgMan, backupMan);

            // getCommand returns null when the command is missing from plugin.yml; the executor
            // and completer are then skipped rather than causing a NullPointerException.
            PluginCommand cmd = getCommand("plugmanx");
            if (cmd != null) {
                cmd.setTabCompleter(this);
                cmd.setExecutor(this);
            }

            getServer().getPluginManager().registerEvents(this, this);

            // Started after the managers and listener so that the first timed run finds the plugin
            // fully set up.
            startStatsTask();

            isInit = true;
            getLogger().info("PlugmanX v" + getDescription().getVersion() + " enabled in " +
                    (System.currentTimeMillis() - time) + "ms");
        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "Error starting PlugmanX:", e);
        }
    }

    @Override
    public void onDisable() {
        // Cancelling stops the asynchronous timer, which would otherwise keep running after the
        // plugin is disabled.
        if (statsTask != null) {
            statsTask.cancel();
        }

        lastCmd.clear();
        getLogger().info("PlugmanX disabled.");
    }

    private void startStatsTask() {
        // Runs off the main thread, first after 1200 ticks and then every 1200 ticks (20 ticks per
        // second times 60), about once a minute at normal tick speed.
        statsTask = getServer().getScheduler().runTaskTimerAsynchronously(this, () -> {
            // The task keeps running while debug mode is off and simply skips its logging then.
            if (debugMode) {
                int plugins = getServer().getPluginManager().getPlugins().length;
                // Counts only enabled plugins, for example 14 of 17 loaded, logged as "14/17
                // active plugins".
                int activePlugins = (int) Arrays.stream(getServer().getPluginManager().getPlugins())
                        .filter(Plugin::isEnabled)
                        .count();

                getLogger().info("Statistics: " + activePlugins + "/" + plugins + " active plugins");
            }
        }, 20 * 60, 20 * 60); // Run every minute
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (args.length == 0) {
            showHelp(sender);
            return true;
        }

        if (sender instanceof Player) {
            lastCmd.put(((Player) sender).getUniqueId(), String.join(" ", args));
        }

        // Only the subcommand is lowercased; pluginName below keeps the case the sender typed.
        String subCmd = args[0].toLowerCase();
        // Null when no second argument was given; each subcommand that needs a plugin checks this
        // before calling the manager.
        String pluginName = args.length > 1 ? args[1] : null;

        if (subCmd.equals("help")) {
            showHelp(sender);
        } else if (subCmd.equals("list")) {
            if (!checkPerm(sender, "plugmanx.list")) return true;
            showPluginList(sender);
        } else if (subCmd.equals("info")) {
            if (!checkPerm(sender, "plugmanx.info")) return true;
            if (pluginName == null) {
                msgMan.send(sender, "no_plugin_specified");
                return true;
            }
            showPluginInfo(sender, pluginName);
        } else if (subCmd.equals("enable")) {
            if (!checkPerm(sender, "plugmanx.enable")) return true;
            if (pluginName == null) {
                msgMan.send(sender, "no_plugin_specified");
                return true;
            }
            pluginMan.enablePlugin(sender, pluginName);
        } else if (subCmd.equals("disable")) {
            if (!checkPerm(sender, "plugmanx.disable")) return true;
            if (pluginName == null) {
                msgMan.send(sender, "no_plugin_specified");
                return true;
            }
            pluginMan.disablePlugin(sender, pluginName);
        } else if (subCmd.equals("reload")) {
            if (!checkPerm(sender, "plugmanx.reload")) return true;
            if (pluginName == null) {
                msgMan.send(sender, "no_plugin_specified");
                return true;
            }
            pluginMan.reloadPlugin(sender, pluginName);
        } else if (subCmd.equals("reloadconfig")) {
            if (!checkPerm(sender, "plugmanx.reloadconfig")) return true;
            reloadAllConfig(sender);
        } else if (subCmd.equals("lookup")) {
            // Lookup reuses the list permission rather than having one of its own.
            if (!checkPerm(sender, "plugmanx.list")) return true;
            handleLookupCommand(sender, args);
        } else if (subCmd.equals("backup")) {
            if (!checkPerm(sender, "plugmanx.backup")) return true;
            handleBackupCommand(sender, args);
        } else if (subCmd.equals("load")) {
            if (!checkPerm(sender, "plugmanx.load")) return true;
            if (pluginName == null) {
                msgMan.send(sender, "no_plugin_specified");
                return true;
            }
            pluginMan.loadPlugin(sender, pluginName);
        } else if (subCmd.equals("unload")) {
            if (!checkPerm(sender, "plugmanx.unload")) return true;
            if (pluginName == null) {
                msgMan.send(sender, "no_plugin_specified");
                return true;
            }
            pluginMan.unloadPlugin(sender, pluginName);
        } else if (subCmd.equals("debug")) {
            if (!checkPerm(sender, "plugmanx.admin")) return true;
            // A global toggle shared by all senders, not a per-player setting.
            debugMode = !debugMode;
            sender.sendMessage(ChatColor.YELLOW + "Debug mode: " +
                    (debugMode ? "enabled" : "disabled"));
        } else if (subCmd.equals("version")) {
            // The version subcommand has no permission check, so any sender who can run the
            // command sees it.
            String infoColor = ChatColor.translateAlternateColorCodes('&', getConfig().getString("colors.info", "&b"));
            String neutralColor = ChatColor.translateAlternateColorCodes('&', getConfig().getString("colors.neutral", "&7"));

            sender.sendMessage(infoColor + "PlugmanX v" + getDescription().getVersion());

            sender.sendMessage(neutralColor + "Server: " + Bukkit.getName() + " " +
                    VersionSupport.getVersionString() + (VersionSupport.isPaper() ? " (Paper)" : ""));

            sender.sendMessage(neutralColor + "Supported versions: " + supportedVersions);
        } else if (subCmd.equals("lang")) {
            // Permission is checked inside the handler and only for changing the language; listing
            // languages needs none.
            handleLanguageCommand(sender, args);
        } else {
            msgMan.send(sender, "unknown_command");
            showHelp(sender);
            // Returning false makes Bukkit also print the usage line from plugin.yml after the
            // help menu.
            return false;
        }

        return true;
    }

    /**
     * On failure the sender is told, and callers then return true so Bukkit adds no usage message
     * of its own.
     */
    private boolean checkPerm(CommandSender sender, String perm) {
        if (sender.hasPermission(perm)) {
            return true;
        }
        msgMan.send(sender, "no_permission");
        return false;
    }

    /**
     * Expects each map from getAllPlugins to hold a Boolean under "enabled" and Strings under
     * "name" and "version"; other types would fail the casts.
     */
    private void showPluginList(CommandSender sender) {
        msgMan.send(sender, "list");

        List<Map<String, Object>> plugins = pluginMan.getAllPlugins();

        // Sorts enabled plugins before disabled ones, and by name ignoring case within each group;
        // for example enabled "beta", disabled "Alpha" and enabled "alpha2" come out as alpha2,
        // beta, Alpha.
        plugins.sort((p1, p2) -> {
            boolean e1 = (Boolean) p1.get("enabled");
            boolean e2 = (Boolean) p2.get("enabled");

            if (e1 == e2) {
                return ((String) p1.get("name")).compareToIgnoreCase((String) p2.get("name"));
            }
            return e1 ? -1 : 1;
        });

        for (Map<String, Object> plg : plugins) {
            String name = (String) plg.get("name");
            boolean enabled = (Boolean) plg.get("enabled");
            String version = (String) plg.get("version");

            String statusIcon = msgMan.getStatusIcon(enabled);
            // Re-read from the config for every row, so the bullet reflects the current config
            // with "&f➤ " as the fallback.
            String bullet = ChatColor.translateAlternateColorCodes('&', getConfig().getString("colors.list_bullet", "&f➤ "));

            sender.sendMessage(bullet + statusIcon + " " + name + ChatColor.GRAY + " (v" + version + ")");
        }
    }

    private void showPluginInfo(CommandSender sender, String pluginName) {
        Map<String, String> info = pluginMan.getPluginInfo(pluginName);

        // An empty map is how getPluginInfo signals that no plugin matched the name.
        if (info.isEmpty()) {
            msgMan.send(sender, "not_found", "plugin", pluginName);
            return;
        }

        msgMan.send(sender, "info", "plugin", info.get("name"));

        String neutralColor = ChatColor.translateAlternateColorCodes('&', getConfig().getString("colors.neutral", "&7"));

        // Use player language for info display
        LangManager lm = msgMan.getLangManager();
        // Players get labels in their own language; the console and other non-player senders get
        // the default-language text from the one-argument overload.
        String lblVersion = sender instanceof Player
                ? lm.getMessage("plugin_info.version", (Player) sender)
                : lm.getMessage("plugin_info.version");

        String lblDesc = sender instanceof Player
                ? lm.getMessage("plugin_info.description", (Player) sender)
                : lm.getMessage("plugin_info.description");

        String lblAuthors = sender instanceof Player
                ? lm.getMessage("plugin_info.authors", (Player) sender)
                : lm.getMessage("plugin_info.authors");

        String lblWebsite = sender instanceof Player
                ? lm.getMessage("plugin_info.website", (Player) sender)
                : lm.getMessage("plugin_info.website");

        String lblStatus = sender instanceof Player
                ? lm.getMessage("plugin_info.status", (Player) sender)
                : lm.getMessage("plugin_info.status");

        String lblCommands = sender instanceof Player
                ? lm.getMessage("plugin_info.commands", (Player) sender)
                : lm.getMessage("plugin_info.commands");

        sender.sendMessage(neutralColor + lblVersion + ": " + info.get("version"));
        sender.sendMessage(neutralColor + lblDesc + ": " + info.get("description"));
        sender.sendMessage(neutralColor + lblAuthors + ": " + info.get("authors"));

        // The website line is left out when the value is null, empty or "none" in any letter case.
        if (info.get("website") != null && !info.get("website").equalsIgnoreCase("none") &&
                !info.get("website").isEmpty()) {
            sender.sendMessage(neutralColor + lblWebsite + ": " + info.get("website"));
        }

        // Only the exact string "enabled" counts as enabled; any other status value, or none, is
        // shown as disabled.
        boolean isEnabled = "enabled".equals(info.get("status"));
        String statusKey = isEnabled ? "status.enabled" : "status.disabled";
        String statusStr = sender instanceof Player
                ? lm.getMessage(statusKey, (Player) sender)
                : lm.getMessage(statusKey);

        // Colour codes from the config are translated only when the status line is built below.
        String statusColor = isEnabled
                ? getConfig().getString("colors.active", "&a")
                : getConfig().getString("colors.inactive", "&c");

        sender.sendMessage(neutralColor + lblStatus + ": " +
                ChatColor.translateAlternateColorCodes('&', statusColor) + statusStr);

        // Skipped when the plugin lists no commands, so no empty label is printed.
        if (info.get("commands") != null && !info.get("commands").isEmpty()) {
            sender.sendMessage(neutralColor + lblCommands + ": " + info.get("commands"));
        }
    }

    /**
     * Uses args[1] as the command to search for; any further arguments are ignored.
     */
    private void handleLookupCommand(CommandSender sender, String[] args) {
        if (args.length < 2) {
            msgMan.send(sender, "no_command_specified");
            return;
        }

        // Lowercased before lookup and in the reply, so "/plugmanx lookup Spawn" searches for
        // "spawn".
        String commandName = args[1].toLowerCase();
        String pluginName = pluginMan.findPluginByCommand(commandName);

        if (pluginName != null) {
            Map<String, String> replacements = new HashMap<>();
            replacements.put("command", commandName);
            replacements.put("plugin", pluginName);
            msgMan.send(sender, "lookup_found", replacements);
        } else {
            msgMan.send(sender, "lookup_not_found", "command", commandName);
        }
    }

    /**
     * With no target the sender gets the same "no plugin specified" message as the other plugin
     * subcommands.
     */
    private void handleBackupCommand(CommandSender sender, String[] args) {
        if (args.length < 2) {
            msgMan.send(sender, "no_plugin_specified");
            return;
        }

        String option = args[1].toLowerCase();

        // "all" is matched in any letter case, so "ALL" also backs up every plugin.
        if (option.equals("all")) {
            backupMan.backupAllPlugins(sender);
        } else {
            // Looked up with the name as typed, not the lowercased option.
            Plugin plugin = Bukkit.getPluginManager().getPlugin(args[1]);
            if (plugin != null) {
                backupMan.backupPlugin(sender, plugin);
            } else {
                // The not-found message shows the lowercased name, which can differ in case from
                // what the sender typed.
                msgMan.send(sender, "not_found", "plugin", option);
            }
        }
    }

    private void reloadAllConfig(CommandSender sender) {
        // Reloads the config from disk first, so any config read the managers make during their
        // reloads sees the new file.
        reloadConfig();
        msgMan.reload();
        backupMan.reload();
        pluginMan.reload();
        msgMan.send(sender, "config_reloaded");
    }

    /**
     * Each entry is shown only if the sender holds its permission; the header, the version line
     * and the footer are always sent.
     */
    private void showHelp(CommandSender sender) {
        String header = ChatColor.translateAlternateColorCodes('&',
                getConfig().getString("colors.header", "&6"));
        String cmdColor = ChatColor.translateAlternateColorCodes('&',
                getConfig().getString("colors.subheader", "&e"));
        String descColor = ChatColor.translateAlternateColorCodes('&',
                getConfig().getString("colors.neutral", "&7"));

        String banner = " -= PlugmanX v" + getDescription().getVersion() + " =- ";

        sender.sendMessage(header + banner);

        // Either permission is enough for the help line.
        if (sender.hasPermission("plugmanx.use") || sender.hasPermission("plugmanx.help")) {
            sender.sendMessage(cmdColor + "/plugmanx help" + descColor + " - Show this help menu");
        }
        if (sender.hasPermission("plugmanx.enable")) {
            sender.sendMessage(cmdColor + "/plugmanx enable <plugin>" + descColor + " - Enable a plugin");
        }
        if (sender.hasPermission("plugmanx.disable")) {
            sender.sendMessage(cmdColor + "/plugmanx disable <plugin>" + descColor + " - Disable a plugin");
        }
        if (sender.hasPermission("plugmanx.reload")) {
            sender.sendMessage(cmdColor + "/plugmanx reload <plugin>" + descColor + " - Reload a plugin");
        }
        if (sender.hasPermission("plugmanx.list")) {
            sender.sendMessage(cmdColor + "/plugmanx list" + descColor + " - List all plugins");
        }
        if (sender.hasPermission("plugmanx.info")) {
            sender.sendMessage(cmdColor + "/plugmanx info <plugin>" + descColor + " - Show plugin information");
        }
        if (sender.hasPermission("plugmanx.reloadconfig")) {
            sender.sendMessage(cmdColor + "/plugmanx reloadconfig" + descColor + " - Reload configuration");
        }
        if (sender.hasPermission("plugmanx.list")) {
            sender.sendMessage(cmdColor + "/plugmanx lookup <command>" + descColor + " - Find plugin by command");
        }
        if (sender.hasPermission("plugmanx.backup")) {
            sender.sendMessage(cmdColor + "/plugmanx backup <plugin/all>" + descColor + " - Backup a plugin");
        }
        if (sender.hasPermission("plugmanx.load")) {
            sender.sendMessage(cmdColor + "/plugmanx load <plugin>" + descColor + " - Load a plugin");
        }
        if (sender.hasPermission("plugmanx.unload")) {
            sender.sendMessage(cmdColor + "/plugmanx unload <plugin>" + descColor + " - Unload a plugin");
        }
        if (sender.hasPermission("plugmanx.admin")) {
            sender.sendMessage(cmdColor + "/plugmanx debug" + descColor + " - Toggle debug mode");
        }
        if (sender.hasPermission("plugmanx.lang")) {
            sender.sendMessage(cmdColor + "/plugmanx lang <code|reset>" + descColor + " - Change interface language");
        }

        // Printed without a permission check, matching the unchecked version subcommand.
        sender.sendMessage(cmdColor + "/plugmanx version" + descColor + " - Show version information");

        // The footer is built to the banner's length: with version "2.3.1" the banner has 23
        // characters and the footer is "=" plus 21 dashes plus "=", also 23.
        StringBuilder footer = new StringBuilder(header);
        footer.append("=");
        for (int i = 0; i < banner.length() - 2; i++) {
            footer.append("-");
        }
        footer.append("=");

        sender.sendMessage(footer.toString());
    }

    /**
     * Logs only in debug mode; the event is otherwise ignored.
     */
    @EventHandler
    public void onPluginEnable(PluginEnableEvent event) {
        if (debugMode) {
            getLogger().info("Plugin enabled: " + event.getPlugin().getName());
        }
    }

    @EventHandler
    public void onPluginDisable(PluginDisableEvent event) {
        if (debugMode) {
            getLogger().info("Plugin disabled: " + event.getPlugin().getName());
        }
    }

    /**
     * Suggests subcommands for the first argument and targets for the second; any later argument
     * gets an empty list.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();

        if (args.length == 1) {
            String partial = args[0].toLowerCase();
            for (String cmd : cmds) {
                if (cmd.startsWith(partial)) {
                    // Derives the permission from the subcommand name, so "enable" needs
                    // plugmanx.enable, while help and version fall back to plugmanx.use; the next
                    // two lines override lookup and debug to match onCommand.
                    String perm = cmd.equals("help") || cmd.equals("version") ? "plugmanx.use" : "plugmanx." + cmd;

                    if (cmd.equals("lookup")) perm = "plugmanx.list";
                    if (cmd.equals("debug")) perm = "plugmanx.admin";

                    if (sender.hasPermission(perm)) {
                        completions.add(cmd);
                    }
                }
            }
        } else if (args.length == 2) {
            // Lowercased so suggestions match regardless of how the sender typed the subcommand or
            // its start.
            String subCmd = args[0].toLowerCase();
            String partial = args[1].toLowerCase();

            // For backup this adds "all", and the plugin-name block below can add plugin names
            // too, so both appear together.
            if (subCmd.equals("backup") && sender.hasPermission("plugmanx.backup")) {
                if ("all".startsWith(partial)) {
                    completions.add("all");
                }
            } else if (subCmd.equals("lang") && sender.hasPermission("plugmanx.use")) {
                // Add available languages for lang command
                for (String langCode : msgMan.getLangManager().getAvailableLanguages().keySet()) {
                    // Language codes are compared as stored, so a code with capital letters never
                    // matches the lowercased partial.
                    if (langCode.startsWith(partial)) {
                        completions.add(langCode);
                    }
                }
            }

            // Plugin names are offered only to senders who hold the permission of that exact
            // subcommand.
            if (Arrays.asList("enable", "disable", "reload", "info", "backup", "load", "unload").contains(subCmd)) {
                String perm = "plugmanx." + subCmd;
                if (sender.hasPermission(perm)) {
                    for (Plugin p : Bukkit.getPluginManager().getPlugins()) {
                        // Matching ignores case, but the name is suggested in its real case, which
                        // is what getPlugin in the handlers receives.
                        if (p.getName().toLowerCase().startsWith(partial)) {
                            completions.add(p.getName());
                        }
                    }
                }
            }
        }

        return completions;
    }

    // Getter methods for other classes to use
    public MessageManager getMessageManager() {
        return msgMan;
    }

    /**
     * Returns null when onEnable stopped before the managers were built.
     */
    public BackupManager getBackupManager() {
        return backupMan;
    }

    public PluginManager getPluginManager() {
        return pluginMan;
    }

    /**
     * Reflects the in-memory toggle only; it is not read from the config.
     */
    public boolean isDebugMode() {
        return debugMode;
    }

    /**
     * Handle language command
     */
    private void handleLanguageCommand(CommandSender sender, String[] args) {
        // Display current language and available languages
        if (args.length < 2) {
            // The no-argument branch lists languages without checking any permission.
            LangManager langManager = msgMan.getLangManager();
            // The language shown as current comes from the default language, not from a player's
            // own choice.
            String currentLang = langManager.getDefaultLang();
            Map<String, String> availableLangs = langManager.getAvailableLanguages();

            String infoColor = ChatColor.translateAlternateColorCodes('&',
                    getConfig().getString("colors.info", "&b"));
            String neutralColor = ChatColor.translateAlternateColorCodes('&',
                    getConfig().getString("colors.neutral", "&7"));

            sender.sendMessage(infoColor + "PlugmanX - Current language: " + neutralColor + currentLang);
            sender.sendMessage(infoColor + "Available languages:");

            for (Map.Entry<String, String> lang : availableLangs.entrySet()) {
                String bullet = ChatColor.translateAlternateColorCodes('&',
                        getConfig().getString("colors.list_bullet", "&f➤ "));

                // The current language's code is highlighted in green; the others get no extra
                // colour.
                String highlight = lang.getKey().equals(currentLang)
                        ? ChatColor.translateAlternateColorCodes('&', "&a")
                        : "";

                sender.sendMessage(bullet + highlight + lang.getKey() + neutralColor + " - " + lang.getValue());
            }

            String cmdColor = ChatColor.translateAlternateColorCodes('&',
                    getConfig().getString("colors.subheader", "&e"));
            sender.sendMessage(cmdColor + "/plugmanx lang <language_code>" + neutralColor + " - Change language");

            return;
        }

        // Set language
        if (!checkPerm(sender, "plugmanx.lang")) return;
        // Lowercased, so the code must be stored in lowercase in the available-language map to be
        // found.
        String langCode = args[1].toLowerCase();
        LangManager langManager = msgMan.getLangManager();

        // Unknown codes are rejected before the config is touched.
        if (!langManager.getAvailableLanguages().containsKey(langCode)) {
            msgMan.send(sender, "lang.not_found", "language", langCode);
            return;
        }

        // Update config
        getConfig().set("language.current", langCode);
        // Persisting the new language.current value to disk runs before msgMan.reload below, so it
        // is already saved when messages are reloaded.
        saveConfig();

        // Reload messages
        msgMan.reload();

        // The message gets the language's display name, not its code. Sent after msgMan.reload(), so
        // it uses whatever the reload loaded.
        msgMan.send(sender, "lang.changed", "language", langManager.getAvailableLanguages().get(langCode));
    }
}
