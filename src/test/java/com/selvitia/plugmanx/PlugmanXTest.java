/*
 * End-to-end tests of PlugmanX. Before each test the plugins folder is wiped and refilled with
 * PlugmanX.jar, packed from the compiled classes named by the system property classes, and with
 * the jars Alpha and beta, which share the TestPlugin class; a StandInServer then loads and
 * enables them all. Commands are typed through run, which clears a Sender's inbox, dispatches the
 * line and returns the replies with colour codes stripped. The wipe also removes PlugmanX's data
 * folder, so each test starts from the config and language files the plugin writes on its first
 * enable, with Russian as the current language. Settings change only through reconfigure,
 * confirmable commands are sent twice by the same sender, and stopServer disables everything after
 * each test.
 */
package com.selvitia.plugmanx;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.selvitia.standin.StandInServer;

/**
 * Each test starts the stand-in server in target/server, the working directory, with this build's
 * plugin and two small test plugins in plugins/, and types commands as a player.
 */
class PlugmanXTest {
    /**
     * Relative, so it resolves against the working directory; backups() therefore yields strings
     * such as plugins/backups/Alpha_..., which some assertions spell out literally.
     */
    private static final Path PLUGINS = Path.of("plugins");
    /**
     * The complete colour-stripped reply to the first of two identical confirmable commands;
     * assertions compare it whole, prefix included.
     */
    private static final String ASK = "[PlugmanX] Повторите команду в течение 30 секунд для подтверждения.";
    private StandInServer server;
    /**
     * Null permissions grant everything, and this one object keeps one UUID for the whole test, so
     * repeating a command through admin confirms it.
     */
    private final Sender admin = new Sender(null);

    /** The test plugins' main class; it counts its own onLoad and onEnable calls. */
    public static class TestPlugin extends JavaPlugin {
        /**
         * Counted per instance: reload keeps the object and raises enables to 2, while unload then
         * load creates a fresh instance.
         */
        int loads;
        int enables;

        @Override
        public void onLoad() {
            loads++;
        }

        @Override
        public void onEnable() {
            enables++;
        }
    }

    /** A player with the permissions named, or every one for null. */
    static final class Sender implements Player {
        /**
         * Random per object, so a second Sender(null) counts as a different sender for
         * confirmation even with identical permissions.
         */
        final UUID id = UUID.randomUUID();
        /**
         * Null means every permission; an empty set means none, which the permission test uses.
         */
        final Set<String> perms;
        /**
         * Raw text, colour codes included; run clears it before each command and returns a
         * stripped copy, while the message test reads it directly.
         */
        final List<String> messages = new ArrayList<>();

        Sender(Set<String> perms) {
            this.perms = perms;
        }

        public void sendMessage(String message) {
            messages.add(message);
        }

        public boolean hasPermission(String name) {
            // Exact string match only: no wildcard or parent node is expanded, so a set holding
            // plugmanx.list grants that one name and nothing else.
            return perms == null || perms.contains(name);
        }

        public UUID getUniqueId() {
            return id;
        }
    }

    @BeforeEach
    void startServer() throws IOException {
        // Removes the previous test's jars, data folders and backups. Sorting paths in reverse
        // puts children before their parents, because File.delete only returns false on a
        // non-empty folder and would leave it behind.
        if (Files.exists(PLUGINS)) {
            try (Stream<Path> old = Files.walk(PLUGINS)) {
                old.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
        Files.createDirectories(PLUGINS);
        // Every regular file under this folder goes into PlugmanX.jar, so resources copied there
        // are packed along with the classes.
        Path classes = Path.of(System.getProperty("classes"));
        Map<String, byte[]> entries = new HashMap<>();
        try (Stream<Path> files = Files.walk(classes)) {
            // A plain loop over the stream's iterator, because Files.readAllBytes throws
            // IOException, which a forEach lambda could not pass on.
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                // Jar entry names need '/', while relativize uses the platform separator; on
                // Windows com\selvitia\plugmanx\X.class becomes com/selvitia/plugmanx/X.class.
                entries.put(classes.relativize(file).toString().replace(File.separatorChar, '/'), Files.readAllBytes(file));
            }
        }
        jar("PlugmanX", entries);
        // Alpha declares a website, two authors and the command alpha, giving info and lookup
        // something to show.
        testPlugin("Alpha", "website: example.org\nauthors: [Ann, Bob]\ncommands:\n  alpha: {}\n");
        // beta declares none of these, so info leaves out the site and commands lines; its
        // lowercase name checks case-insensitive ordering in list.
        testPlugin("beta", "");
        // The constructor installs this server behind Bukkit's static calls and then runs onLoad
        // and enable for every jar; PlugmanX's data files exist once it returns.
        server = new StandInServer(PLUGINS.toFile());
    }

    @AfterEach
    void stopServer() {
        // Disables all plugins and shuts the scheduler thread, so nothing from this server runs
        // while the next test rebuilds the folder.
        server.stop();
    }

    /**
     * Creates or replaces plugins/<name>.jar with one entry per map key.
     */
    private static void jar(String name, Map<String, byte[]> entries) throws IOException {
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(PLUGINS.resolve(name + ".jar")))) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                out.putNextEntry(new JarEntry(entry.getKey()));
                out.write(entry.getValue());
            }
        }
    }

    /**
     * The plugin name equals the jar name. main is com.selvitia.plugmanx.PlugmanXTest$TestPlugin,
     * so the single entry copied from testClasses is
     * com/selvitia/plugmanx/PlugmanXTest$TestPlugin.class.
     */
    private static void testPlugin(String name, String yml) throws IOException {
        String main = TestPlugin.class.getName();
        // Extra yml is appended after the main line, so it must start at column 0 and end with a
        // newline; an empty string adds nothing.
        jar(name, Map.of("plugin.yml", ("name: " + name + "\nversion: '1.0'\nmain: " + main + "\n" + yml).getBytes(StandardCharsets.UTF_8),
                main.replace('.', '/') + ".class", Files.readAllBytes(Path.of(System.getProperty("testClasses"), main.replace('.', '/') + ".class"))));
    }

    /**
     * Clearing first leaves only this command's replies; the stripped list is a new unmodifiable
     * copy, so later commands do not change it.
     */
    private List<String> run(Sender sender, String line) {
        sender.messages.clear();
        server.dispatchCommand(sender, line);
        return sender.messages.stream().map(ChatColor::stripColor).toList();
    }

    private List<String> run(String line) {
        return run(admin, line);
    }

    /** Sets one value in a file of the plugin's data folder, then runs reloadconfig. */
    private List<String> reconfigure(String file, String path, Object value) throws IOException {
        // Assumes the data folder is plugins/PlugmanX. Setting a value to null removes the key,
        // which the message test uses to force the language fallback.
        File target = PLUGINS.resolve("PlugmanX").resolve(file).toFile();
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(target);
        yaml.set(path, value);
        yaml.save(target);
        // Settings written to disk take effect only after this command; callers that just need the
        // new setting ignore the reply.
        return run("plugmanx reloadconfig");
    }

    private static Plugin plugin(String name) {
        return Bukkit.getPluginManager().getPlugin(name);
    }

    /** VersionSupport reads the server version once per class loader, so this defines it afresh. */
    private static Class<?> versionSupport(String version) throws IOException {
        // Must be set before the new class initialises, which happens on its first static call
        // through invoke; the caller clears it in finally.
        System.setProperty("standin.version", version);
        byte[] bytes = Files.readAllBytes(Path.of(System.getProperty("classes"), "com/selvitia/plugmanx/VersionSupport.class"));
        // A child loader defines VersionSupport itself rather than delegating to the parent, so
        // each call yields a separate Class with its own statics and reads the version again.
        return new ClassLoader(PlugmanXTest.class.getClassLoader()) {
            Class<?> define() {
                return defineClass(VersionSupport.class.getName(), bytes, 0, bytes.length);
            }
        }.define();
    }

    private static List<String> backups() throws IOException {
        // Lists direct children only and sorts the path strings, so with a single copy get(0) is
        // that copy.
        try (Stream<Path> dirs = Files.list(PLUGINS.resolve("backups"))) {
            return dirs.map(Path::toString).sorted().toList();
        }
    }

    @Test
    void startWritesConfigAndLanguagesAndRegistersTheCommand() {
        assertTrue(plugin("PlugmanX").isEnabled());
        for (String file : List.of("config.yml", "lang/ru.yml", "lang/en.yml", "lang/de.yml", "lang/cs.yml")) {
            assertTrue(Files.isRegularFile(PLUGINS.resolve("PlugmanX").resolve(file)), file);
        }
        // A bare plugmanx answers with the help header.
        assertEquals(" -= PlugmanX v2.0 =- ", run("plugmanx").get(0));
    }

    @Test
    void versionCheckAcceptsNewerMajorVersionsAndRefusesOlderOnes() throws Exception {
        try {
            Class<?> newer = versionSupport("26.1");
            // Passing null to invoke suits these static methods. A version without the leading 1.,
            // such as 26.1, is supported and counts as at least 21.
            assertTrue((Boolean) newer.getMethod("isSupported").invoke(null));
            assertTrue((Boolean) newer.getMethod("isAtLeast", int.class).invoke(null, 21));
            // 1.12.2 is refused. The finally block then restores the server default of 1.21.4 for
            // the other tests.
            assertFalse((Boolean) versionSupport("1.12.2-R0.1-SNAPSHOT").getMethod("isSupported").invoke(null));
        } finally {
            System.clearProperty("standin.version");
        }
    }

    @Test
    void helpListsTheSubcommandsTheSenderMayUse() {
        List<String> all = run("plugmanx help");
        // Header, 14 subcommand lines (help, list, info, enable, disable, reload, reloadconfig,
        // lookup, backup, load, unload, debug, version, lang) and a footer: 16 lines.
        assertEquals(16, all.size());
        assertEquals(" -= PlugmanX v2.0 =- ", all.get(0));
        // The footer is 21 characters: '=', 19 dashes, '='.
        assertEquals("=" + "-".repeat(19) + "=", all.get(15));
        // The sender holds only plugmanx.list, yet three entries appear: list, lookup and version.
        assertEquals(List.of(" -= PlugmanX v2.0 =- ", "/plugmanx list - List all plugins",
                "/plugmanx lookup <command> - Find plugin by command", "/plugmanx version - Show version information",
                "=-------------------="), run(new Sender(Set.of("plugmanx.list")), "plugmanx help"));
    }

    @Test
    void listShowsEnabledPluginsFirstThenByNameIgnoringCase() {
        // Alpha, though first by name, drops to the end once disabled; among the enabled plugins
        // beta sorts before PlugmanX because case is ignored (b before p).
        Bukkit.getPluginManager().disablePlugin(plugin("Alpha"));
        assertEquals(List.of("[PlugmanX] Плагины на сервере:", "➤ ✔ beta (v1.0)", "➤ ✔ PlugmanX (v2.0)", "➤ ✘ Alpha (v1.0)"),
                run("plugmanx list"));
    }

    @Test
    void infoShowsLocalizedLabelsAndLeavesOutAMissingWebsite() {
        // Neither plugin.yml declares a description, so the literal None appears.
        assertEquals(List.of("[PlugmanX] Информация о плагине Alpha:", "Версия: 1.0", "Описание: None", "Авторы: Ann, Bob",
                "Сайт: example.org", "Статус: Включён", "Команды: alpha"), run("plugmanx info Alpha"));
        // beta's empty author list still gets a label, while its site and commands lines are
        // omitted.
        assertEquals(List.of("[PlugmanX] Информация о плагине beta:", "Версия: 1.0", "Описание: None", "Авторы: ",
                "Статус: Включён"), run("plugmanx info beta"));
    }

    @Test
    void enableEnablesADisabledPlugin() {
        // Disabled directly through the manager so enable has something to do.
        Bukkit.getPluginManager().disablePlugin(plugin("beta"));
        assertEquals(List.of("[PlugmanX] Плагин beta включён."), run("plugmanx enable beta"));
        assertTrue(plugin("beta").isEnabled());
        // A second enable reports the plugin as already enabled instead of enabling it twice.
        assertEquals(List.of("[PlugmanX] Плагин beta уже включён."), run("plugmanx enable beta"));
        assertEquals(List.of("[PlugmanX] Плагин Nope не найден."), run("plugmanx enable Nope"));
    }

    @Test
    void disableAsksForConfirmationThenDisables() {
        // The first request only asks; the plugin stays enabled until the same sender repeats it.
        assertEquals(List.of(ASK), run("plugmanx disable Alpha"));
        assertTrue(plugin("Alpha").isEnabled());
        assertEquals(List.of("[PlugmanX] Плагин Alpha выключен."), run("plugmanx disable Alpha"));
        assertFalse(plugin("Alpha").isEnabled());
        assertEquals(List.of("[PlugmanX] Плагин Alpha уже выключен."), run("plugmanx disable Alpha"));
    }

    @Test
    void reloadDisablesAndEnablesTheSameInstance() {
        TestPlugin alpha = (TestPlugin) plugin("Alpha");
        assertEquals(List.of(ASK), run("plugmanx reload Alpha"));
        assertEquals(List.of("[PlugmanX] Плагин Alpha перезагружен."), run("plugmanx reload Alpha"));
        // Reload keeps the same object instead of loading the jar again.
        assertSame(alpha, plugin("Alpha"));
        // One enable at server start plus one from the reload; onLoad is not checked.
        assertEquals(2, alpha.enables);
        assertTrue(alpha.isEnabled());
    }

    @Test
    void reloadconfigRereadsTheSettings() throws IOException {
        // The reply is already in English, so reloadconfig applies the language before answering.
        assertEquals(List.of("[PlugmanX] Configuration reloaded."), reconfigure("config.yml", "language.current", "en"));
        assertEquals(List.of("[PlugmanX] Plugin Nope not found."), run("plugmanx enable Nope"));
    }

    @Test
    void lookupNamesThePluginDeclaringTheCommand() {
        // The typed command is matched ignoring case, and the reply names it in the declared
        // lowercase form.
        assertEquals(List.of("[PlugmanX] Команда /alpha принадлежит плагину Alpha."), run("plugmanx lookup ALPHA"));
        assertEquals(List.of("[PlugmanX] Ни один плагин не объявляет команду /nope."), run("plugmanx lookup nope"));
    }

    @Test
    void backupCopiesTheDataFolderAndTheJar() throws IOException {
        // TestPlugin writes no data folder, so one is made here for the backup to copy.
        Files.createDirectories(PLUGINS.resolve("Alpha"));
        Files.writeString(PLUGINS.resolve("Alpha/data.txt"), "kept");
        List<String> replies = run("plugmanx backup Alpha");
        Path copy = Path.of(backups().get(0));
        assertEquals(List.of("[PlugmanX] Резервная копия плагина Alpha сохранена в " + copy + "."), replies);
        // A copy holds the data folder under data/ and the jar under its own file name.
        assertEquals("kept", Files.readString(copy.resolve("data/data.txt")));
        assertTrue(Files.isRegularFile(copy.resolve("Alpha.jar")));
        assertEquals(3, run("plugmanx backup all").size());
        assertEquals(3, backups().size());
        // The not-found reply echoes the name exactly as typed.
        assertEquals(List.of("[PlugmanX] Плагин nope не найден."), run("plugmanx backup nope"));
    }

    @Test
    void backupKeepsOnlyTheNewestCopiesOfThatPlugin() throws IOException {
        // Keeps at most 2 copies of each plugin.
        reconfigure("config.yml", "backup.max_backups", 2);
        List<String> old = List.of("Alpha_Two_2000-01-01_00-00-00", "Alpha_2001-01-01_00-00-00", "Alpha_2002-01-01_00-00-00", "beta_old");
        for (int i = 0; i < old.size(); i++) {
            Files.createDirectories(PLUGINS.resolve("backups").resolve(old.get(i)));
            // Modification times of 1,000,000, 2,000,000, 3,000,000 and 4,000,000 ms fix the age
            // order independently of creation time.
            PLUGINS.resolve("backups").resolve(old.get(i)).toFile().setLastModified(1_000_000L * (i + 1));
        }
        run("plugmanx backup Alpha");
        List<String> left = backups();
        // Alpha_2001 (older of Alpha's two) is removed and the new copy added, leaving Alpha_2002
        // plus the new one; Alpha_Two_... shares the Alpha_ prefix but is not counted as Alpha's,
        // and beta_old belongs to another plugin. 5 - 1 = 4.
        assertEquals(4, left.size());
        assertTrue(left.containsAll(List.of("plugins/backups/Alpha_Two_2000-01-01_00-00-00",
                "plugins/backups/Alpha_2002-01-01_00-00-00", "plugins/backups/beta_old")), left.toString());
    }

    @Test
    void loadLoadsAJarAddedAfterStartAndEnablesIt() throws IOException {
        // Delta.jar appears only after the server started, so only the load command can bring it
        // in.
        testPlugin("Delta", "");
        assertEquals(List.of("[PlugmanX] Плагин Delta загружен и включён."), run("plugmanx load Delta"));
        TestPlugin delta = (TestPlugin) plugin("Delta");
        // onLoad ran exactly once during load.
        assertEquals(1, delta.loads);
        assertTrue(delta.isEnabled());
        assertEquals(List.of("[PlugmanX] Плагин Delta уже включён."), run("plugmanx load Delta"));
        assertEquals(List.of("[PlugmanX] Плагин Nope не найден."), run("plugmanx load Nope"));
        // A file with a .jar name that is not a zip yields a failure reply rather than an
        // exception escaping the command.
        Files.writeString(PLUGINS.resolve("Broken.jar"), "not a jar");
        assertEquals(List.of("[PlugmanX] Не удалось загрузить плагин Broken."), run("plugmanx load Broken"));
    }

    @Test
    void unloadBacksUpAndRemovesThePluginAndLoadBringsItBack() throws IOException {
        Plugin alpha = plugin("Alpha");
        assertEquals(List.of(ASK), run("plugmanx unload Alpha"));
        List<String> replies = run("plugmanx unload Alpha");
        // Unload first makes a backup, whose path is the only entry under backups, then reports
        // the unload.
        assertEquals(List.of("[PlugmanX] Резервная копия плагина Alpha сохранена в " + backups().get(0) + ".",
                "[PlugmanX] Плагин Alpha выгружен."), replies);
        assertFalse(alpha.isEnabled());
        assertNull(plugin("Alpha"));
        // Removed from the plugin list as well as from the name lookup.
        assertFalse(List.of(Bukkit.getPluginManager().getPlugins()).contains(alpha));
        run("plugmanx load Alpha");
        // The jar stays in plugins/ after unload, and load builds a new instance from it.
        assertNotSame(alpha, plugin("Alpha"));
        assertTrue(plugin("Alpha").isEnabled());
    }

    @Test
    void debugLogsEachPluginEnableAndDisable() {
        List<String> logged = new ArrayList<>();
        // Collects the raw message of each record logged to the logger named PlugmanX.
        Handler handler = new Handler() {
            public void publish(LogRecord record) {
                logged.add(record.getMessage());
            }

            public void flush() {
            }

            public void close() {
            }
        };
        Logger.getLogger("PlugmanX").addHandler(handler);
        try {
            // The first debug command switches debug mode on.
            assertEquals(List.of("Debug mode: enabled"), run("plugmanx debug"));
            // Direct manager calls raise the disable and enable events that PlugmanX logs in debug
            // mode.
            Bukkit.getPluginManager().disablePlugin(plugin("beta"));
            Bukkit.getPluginManager().enablePlugin(plugin("beta"));
            assertEquals(List.of("Plugin disabled: beta", "Plugin enabled: beta"), logged);
            assertEquals(List.of("Debug mode: disabled"), run("plugmanx debug"));
            Bukkit.getPluginManager().disablePlugin(plugin("beta"));
            // With debug off, another disable adds nothing, so the count stays at 2.
            assertEquals(2, logged.size());
        } finally {
            // Loggers are global by name, so the handler must be removed or it would keep
            // collecting in later tests.
            Logger.getLogger("PlugmanX").removeHandler(handler);
        }
    }

    @Test
    void versionShowsPluginServerAndSupportedRange() {
        // The server name comes from getName, and the default version 1.21.4 appears as 1.21.x.
        assertEquals(List.of("PlugmanX v2.0", "Server: StandIn 1.21.x", "Supported versions: 1.16.x - 1.21.x"),
                run("plugmanx version"));
    }

    @Test
    void langListsChangesAndSavesTheLanguage() {
        List<String> shown = run("plugmanx lang");
        assertEquals("PlugmanX - Current language: ru", shown.get(0));
        assertTrue(shown.containsAll(List.of("➤ ru - Русский", "➤ en - English", "➤ de - Deutsch", "➤ cs - Čeština")), shown.toString());
        // The code is accepted in upper case, and the reply already uses the new language.
        assertEquals(List.of("[PlugmanX] Language changed to English."), run("plugmanx lang EN"));
        File config = PLUGINS.resolve("PlugmanX/config.yml").toFile();
        // The choice is written to config.yml on disk, not only kept in memory.
        assertEquals("en", YamlConfiguration.loadConfiguration(config).getString("language.current"));
        assertEquals(List.of("[PlugmanX] Language xx not found."), run("plugmanx lang xx"));
    }

    @Test
    void tabCompletionOffersWhatTheSenderMayUse() {
        // onTabComplete is called directly, without going through command dispatch.
        PluginCommand command = ((JavaPlugin) plugin("PlugmanX")).getCommand("plugmanx");
        // The prefix re matches only reload and reloadconfig, in that order.
        assertEquals(List.of("reload", "reloadconfig"),
                command.getTabCompleter().onTabComplete(admin, command, "plugmanx", new String[] {"re"}));
        // The second argument after backup is completed from all plus plugin names, ignoring case:
        // a matches all and Alpha.
        assertEquals(List.of("all", "Alpha"),
                command.getTabCompleter().onTabComplete(admin, command, "plugmanx", new String[] {"backup", "a"}));
        assertEquals(List.of("en"),
                command.getTabCompleter().onTabComplete(admin, command, "plugmanx", new String[] {"lang", "e"}));
        // With an empty prefix and only plugmanx.list, just list and lookup are offered.
        assertEquals(List.of("list", "lookup"), command.getTabCompleter().onTabComplete(
                new Sender(Set.of("plugmanx.list")), command, "plugmanx", new String[] {""}));
    }

    @Test
    void unknownSubcommandShowsHelpAndUsage() {
        List<String> replies = run("plugmanx foo");
        assertEquals("[PlugmanX] Неизвестная подкоманда.", replies.get(0));
        assertEquals(" -= PlugmanX v2.0 =- ", replies.get(1));
        // An unknown subcommand gets an error line, the full help, and a usage line at the end.
        assertTrue(replies.get(replies.size() - 1).startsWith("/plugmanx <help|list|info"));
    }

    @Test
    void aPlayerGetsItsOwnLanguageOnlyWithClientLocaleOn() throws IOException {
        Sender german = new Sender(null);
        // Returns true for a known language code; german has its own UUID and every permission.
        assertTrue(((PlugmanX) plugin("PlugmanX")).getMessageManager().getLangManager().setPlayerLanguage(german, "de"));
        // The per-player language is ignored while language.use_client_locale is off, so the
        // server language answers.
        assertEquals(List.of("[PlugmanX] Плагин Nope не найден."), run(german, "plugmanx enable Nope"));
        reconfigure("config.yml", "language.use_client_locale", true);
        assertEquals(List.of("[PlugmanX] Plugin Nope nicht gefunden."), run(german, "plugmanx enable Nope"));
        // admin has no per-player language, so it still gets Russian.
        assertEquals(List.of("[PlugmanX] Плагин Nope не найден."), run("plugmanx enable Nope"));
    }

    @Test
    void aPlayerWithoutPermissionIsRefusedAndNothingChanges() throws IOException {
        Sender nobody = new Sender(Set.of());
        for (String sub : List.of("list", "info Alpha", "enable beta", "disable Alpha", "reload Alpha", "reloadconfig",
                "lookup alpha", "backup Alpha", "load Alpha", "unload Alpha", "debug", "lang en")) {
            // Every one of these 12 subcommands gets the same refusal.
            assertEquals(List.of("[PlugmanX] У вас нет прав на это действие."), run(nobody, "plugmanx " + sub), sub);
        }
        assertTrue(plugin("Alpha").isEnabled());
        // Refused backup and unload made no copies.
        assertEquals(List.of(), backups());
    }

    @Test
    void confirmationIsTheSameSenderRepeatingTheSameOperationOnTheSameName() throws IOException {
        assertEquals(List.of(ASK), run("plugmanx disable Alpha"));
        // Another sender with the same command does not confirm admin's pending request.
        assertEquals(List.of(ASK), run(new Sender(null), "plugmanx disable Alpha"));
        // A different operation on the same name asks again rather than using the pending disable.
        assertEquals(List.of(ASK), run("plugmanx reload Alpha"));
        assertEquals(List.of("[PlugmanX] Плагин Alpha перезагружен."), run("plugmanx reload Alpha"));
        // The protected entry ALPHA matches Alpha ignoring case, and the refusal comes before any
        // confirmation prompt.
        reconfigure("config.yml", "security.protected_plugins", List.of("ALPHA"));
        assertEquals(List.of("[PlugmanX] Плагин Alpha защищён и не может быть изменён."), run("plugmanx disable Alpha"));
        reconfigure("config.yml", "security.require_confirmation", false);
        assertEquals(List.of("[PlugmanX] Плагин Alpha защищён и не может быть изменён."), run("plugmanx unload Alpha"));
        // With confirmation off, an unprotected plugin is disabled on the first request.
        assertEquals(List.of("[PlugmanX] Плагин beta выключен."), run("plugmanx disable beta"));
    }

    @Test
    void messagesFillColoursPrefixPlaceholdersAndFallBack() throws IOException {
        run("plugmanx enable Nope");
        // Read raw from the inbox: colour codes, the prefix and the message colour in front of the
        // text.
        assertEquals(List.of("§8[§bPlugmanX§8] §cПлагин Nope не найден."), admin.messages);
        reconfigure("config.yml", "design.show_prefix", false);
        assertEquals(List.of("Плагин Nope не найден."), run("plugmanx enable Nope"));
        // With the key gone from ru.yml, the English text is used.
        reconfigure("lang/ru.yml", "messages.not_found", null);
        assertEquals(List.of("Plugin Nope not found."), run("plugmanx enable Nope"));
        reconfigure("lang/en.yml", "messages.not_found", null);
        // With the key missing from both files, the key name itself is sent.
        assertEquals(List.of("not_found"), run("plugmanx enable Nope"));
    }

    @Test
    void executeForVersionRunsOnlyTheFirstBranchThatMatches() {
        List<String> ran = new ArrayList<>();
        VersionSupport.executeForVersion()
                .forVersion(20, () -> ran.add("20"))
                .forRange(16, 21, () -> ran.add("16-20"))
                .forRange(21, -1, () -> ran.add("21+"))
                .forVersion(21, () -> ran.add("21"))
                .orElse(() -> ran.add("else"));
        // The server version 1.21.4 counts as 21: 20 misses, 16..21 misses (21 is excluded), 21
        // with -1 (no upper bound) runs, and later branches and orElse are skipped.
        assertEquals(List.of("21+"), ran);
        // 22 with no upper bound misses 21, so only orElse runs.
        VersionSupport.executeForVersion().forRange(22, -1, () -> ran.add("22+")).orElse(() -> ran.add("else"));
        assertEquals(List.of("21+", "else"), ran);
    }

    @Test
    void commandsThatNeedANameSayWhenItIsMissing() {
        for (String sub : List.of("info", "enable", "disable", "reload", "backup", "load", "unload")) {
            // Each of these seven subcommands needs a plugin name and asks for one.
            assertEquals(List.of("[PlugmanX] Укажите плагин."), run("plugmanx " + sub), sub);
        }
        assertEquals(List.of("[PlugmanX] Укажите команду."), run("plugmanx lookup"));
    }
}
