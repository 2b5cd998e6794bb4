/*
 * Backs up one plugin, or every loaded plugin, into a new directory under the configured backup
 * path whose name is the plugin name plus a timestamp. The backup holds a copy of the plugin's
 * data folder and, optionally, its jar. backupPlugin drives the work: it copies the folder through
 * backupDirectory, copies the jar, prunes older backups of the same plugin through cleanOldBackups
 * and deleteDirectory, and then reports through MessageManager. The settings come from the plugin
 * config in reload, which the constructor calls, so they are in place before any backup runs.
 */
package com.selvitia.plugmanx;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;

public class BackupManager {
    private final PlugmanX plugin;
    private final MessageManager messageManager;
    /**
     * These settings are not final because reload() can be called again later to re-read them from
     * the config.
     */
    private boolean includeJarFiles;
    private boolean autoBackupOnUnload;
    private int maxBackups;
    private String backupPath;
    /**
     * Backup folders are named "<plugin>_" plus this pattern; cleanOldBackups only recognises
     * folders of exactly this shape, so changing the pattern means changing the regex there too.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");

    public BackupManager(PlugmanX plugin, MessageManager messageManager) {
        this.plugin = plugin;
        this.messageManager = messageManager;
        reload();
    }

    public void reload() {
        includeJarFiles = plugin.getConfig().getBoolean("backup.include_jar_files", true);
        autoBackupOnUnload = plugin.getConfig().getBoolean("backup.auto_backup_on_unload", true);
        maxBackups = plugin.getConfig().getInt("backup.max_backups", 3);
        backupPath = plugin.getConfig().getString("backup.backup_path", "plugins/backups");

        // Створити директорію для резервних копій, якщо її не існує
        File backupDir = new File(backupPath);
        if (!backupDir.exists()) {
            backupDir.mkdirs();
        }
    }

    /**
     * Returns true only when the data-folder copy reports full success; a plugin with no data
     * folder counts as success. A failure while copying the jar throws into the catch and gives
     * false, and a null plugin returns false without sending any message.
     */
    public boolean backupPlugin(CommandSender sender, Plugin targetPlugin) {
        if (targetPlugin == null) {
            return false;
        }

        String timestamp = dateFormat.format(new Date());
        String backupDirName = targetPlugin.getName() + "_" + timestamp;
        // Two backups of the same plugin within one second map to the same directory, and
        // REPLACE_EXISTING below lets the later copy overwrite the earlier one.
        Path pluginBackupDir = new File(backupPath, backupDirName).toPath();

        try {
            // Створити директорію для плагіна
            Files.createDirectories(pluginBackupDir);

            // Резервне копіювання директорії плагіна
            boolean success = true;
            Path pluginDataDir = targetPlugin.getDataFolder().toPath();
            if (Files.exists(pluginDataDir)) {
                // &= keeps success false once any step has failed.
                success &= backupDirectory(pluginDataDir, pluginBackupDir.resolve("data"));
            }

            // Резервне копіювання JAR-файлу, якщо увімкнено
            if (includeJarFiles) {
                // The jar is only found under the name "plugins/<name>.jar"; a jar with any other
                // file name is skipped without notice.
                File jarFile = new File("plugins", targetPlugin.getName() + ".jar");
                if (jarFile.exists()) {
                    Path jarBackupPath = pluginBackupDir.resolve(jarFile.getName());
                    Files.copy(jarFile.toPath(), jarBackupPath, StandardCopyOption.REPLACE_EXISTING);
                }
            }

            // Очистити старі резервні копії, якщо перевищено максимальну кількість
            cleanOldBackups(targetPlugin.getName());

            if (success) {
                Map<String, String> replacements = new HashMap<>();
                replacements.put("plugin", targetPlugin.getName());
                replacements.put("path", pluginBackupDir.toString());
                messageManager.send(sender, "backup", replacements);
                return true;
            } else {
                messageManager.send(sender, "backup_error", "plugin", targetPlugin.getName());
                return false;
            }
        } catch (IOException e) {
            messageManager.send(sender, "backup_error", "plugin", targetPlugin.getName());
            e.printStackTrace();
            return false;
        }
    }

    public void backupAllPlugins(CommandSender sender) {
        for (Plugin p : plugin.getServer().getPluginManager().getPlugins()) {
            // Each plugin sends its own reply, and the individual results are ignored.
            backupPlugin(sender, p);
        }
    }

    private boolean backupDirectory(Path source, Path destination) throws IOException {
        // Files.walk lists a directory before its children, so target directories exist before
        // files are copied into them; the source itself relativizes to an empty path and so maps
        // to destination. The flag is a one-element array because the lambda can only capture
        // effectively final locals.
        Files.createDirectories(destination);
        // Set false by any file that cannot be copied, so the reply does not claim success.
        boolean[] copied = {true};
        try {
            Files.walk(source).forEach(sourceEntry -> {
                try {
                    Path targetPath = destination.resolve(source.relativize(sourceEntry));
                    if (Files.isDirectory(sourceEntry)) {
                        Files.createDirectories(targetPath);
                    } else {
                        Files.copy(sourceEntry, targetPath, StandardCopyOption.REPLACE_EXISTING);
                    }
                } catch (IOException copyException) {
                    plugin.getLogger().warning("Failed to copy file: " + sourceEntry);
                    copyException.printStackTrace();
                    copied[0] = false;
                }
            });
            return copied[0];
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private void cleanOldBackups(String pluginName) {
        // A value of zero or below keeps every backup.
        if (maxBackups <= 0) {
            return;
        }

        File backupDir = new File(backupPath);
        if (!backupDir.exists() || !backupDir.isDirectory()) {
            return;
        }

        // Matches "<name>_<timestamp>", so backups of every timestamp for this plugin are counted
        // together, and not those of a plugin whose name only starts with "<name>_".
        File[] backups = backupDir.listFiles((dir, name) -> name.startsWith(pluginName + "_")
                && name.substring(pluginName.length() + 1).matches("\\d{4}-\\d{2}-\\d{2}_\\d{2}-\\d{2}-\\d{2}"));
        // For example, with max_backups 3 and three matching folders nothing is deleted; the
        // length check short-circuits.
        if (backups == null || backups.length <= maxBackups) {
            return;
        }

        // Сортувати від найстаріших до найновіших
        Arrays.sort(backups, Comparator.comparingLong(File::lastModified));

        // Видалити найстаріші резервні копії
        for (int i = 0; i < backups.length - maxBackups; i++) {
            deleteDirectory(backups[i]);
        }
    }

    /**
     * The contents are removed depth-first before the directory itself, because File.delete only
     * removes empty directories; only thrown exceptions reach the log.
     */
    private void deleteDirectory(File directory) {
        try {
            if (directory.exists()) {
                File[] files = directory.listFiles();
                if (files != null) {
                    for (File file : files) {
                        if (file.isDirectory()) {
                            deleteDirectory(file);
                        } else {
                            file.delete();
                        }
                    }
                }
                directory.delete();
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to delete directory: " + directory.getPath());
            e.printStackTrace();
        }
    }
}
