/*
 * Resolves message keys to text in a chosen language, loading every .yml file in the plugin's lang
 * folder into memory. reload reads the language settings and writes out the bundled language files
 * that are missing. It then scans the folder, which fills the code-to-name map and the
 * parsed-config cache together and may replace the configured default language. Lookups try the
 * requested language, then the default, then the fallback, and finally return the key itself.
 * Per-player choices are kept in a concurrent map that survives reload.
 */
package com.selvitia.plugmanx;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public class LangManager {

    private final PlugmanX plugin;
    private String defaultLang;
    private String fallbackLang;
    private boolean useClientLocale;
    /**
     * langCache and availableLangs share the same keys, the file base names, because
     * scanAvailableLanguages fills both in one loop.
     */
    private final Map<String, YamlConfiguration> langCache = new HashMap<>();
    /**
     * This map is not cleared by reload, so a stored code may stop matching any loaded file;
     * getMessageByCode then treats it as unknown.
     */
    private final Map<UUID, String> playerLangSettings = new ConcurrentHashMap<>();
    private final Map<String, String> availableLangs = new HashMap<>();
    private File langDirectory;

    public LangManager(PlugmanX plugin) {
        this.plugin = plugin;
        reload();
    }

    public void reload() {
        langCache.clear();
        availableLangs.clear();
        // This is only the requested default; scanAvailableLanguages replaces it when no file with
        // this code exists.
        defaultLang = plugin.getConfig().getString("language.current", "ru");
        fallbackLang = plugin.getConfig().getString("language.fallback", "en");
        useClientLocale = plugin.getConfig().getBoolean("language.use_client_locale", false);

        langDirectory = new File(plugin.getDataFolder(), "lang");
        if (!langDirectory.exists()) {
            if (langDirectory.mkdirs()) {
                plugin.getLogger().info("Created language directory.");
            } else {
                plugin.getLogger().warning("Failed to create language directory.");
            }
        }

        // Bundled files must be written before the scan so that the first run already sees them.
        saveDefaultLanguages();
        scanAvailableLanguages();

        plugin.getLogger().info("Loaded default language: " + defaultLang);
        plugin.getLogger().info("Available languages: " + String.join(", ", availableLangs.keySet()));
    }

    private void saveDefaultLanguages() {
        String[] defaultLangs = {"ru", "en", "de", "cs"};

        for (String lang : defaultLangs) {
            File langFile = new File(langDirectory, lang + ".yml");
            // Only missing files are written, so files a server owner has edited are kept; the
            // bundled text is parsed and re-saved through YamlConfiguration rather than copied
            // byte for byte.
            if (!langFile.exists()) {
                try (InputStream in = plugin.getResource("lang/" + lang + ".yml")) {
                    if (in != null) {
                        YamlConfiguration cfg = YamlConfiguration.loadConfiguration(
                                new InputStreamReader(in, StandardCharsets.UTF_8));
                        cfg.save(langFile);
                        plugin.getLogger().info("Saved language file: " + lang + ".yml");
                    }
                } catch (IOException e) {
                    plugin.getLogger().log(Level.WARNING, "Error saving language file: " + lang, e);
                }
            }
        }
    }

    private void scanAvailableLanguages() {
        File[] files = langDirectory.listFiles((dir, name) -> name.endsWith(".yml"));
        if (files == null || files.length == 0) {
            plugin.getLogger().warning("No language files found! Check the lang directory.");
            return;
        }

        for (File file : files) {
            // For example "de.yml" gives code "de"; the display name comes from language.name and
            // falls back to the code.
            String langCode = file.getName().replace(".yml", "");
            YamlConfiguration langConfig = YamlConfiguration.loadConfiguration(file);
            String langName = langConfig.getString("language.name", langCode);
            availableLangs.put(langCode, langName);
            langCache.put(langCode, langConfig);
        }

        // If, for example, "ru" was requested but only "en" and "cs" exist, "en" is chosen as the
        // fallback; without the fallback, an arbitrary loaded code is taken, because HashMap key
        // order is unspecified.
        if (!availableLangs.containsKey(defaultLang)) {
            if (availableLangs.containsKey(fallbackLang)) {
                defaultLang = fallbackLang;
            } else if (!availableLangs.isEmpty()) {
                defaultLang = availableLangs.keySet().iterator().next();
            } else {
                plugin.getLogger().severe("Could not find any language files!");
            }
        }
    }

    /**
     * For example, if key "backup" is absent in "de", the "en" file is tried; if it is absent
     * there too, the string "backup" itself is returned. A null or unloaded code means the default
     * language.
     */
    public String getMessageByCode(String key, String langCode) {
        if (langCode == null || !langCache.containsKey(langCode)) {
            langCode = defaultLang;
        }

        YamlConfiguration langConfig = langCache.get(langCode);
        String message = langConfig.getString("messages." + key);

        if (message == null && !langCode.equals(fallbackLang) && langCache.containsKey(fallbackLang)) {
            message = langCache.get(fallbackLang).getString("messages." + key);
        }

        return message != null ? message : key;
    }

    public String getMessage(String key, Player player) {
        // A player's stored choice is only used when use_client_locale is on; otherwise, or
        // without a stored choice, the default language applies.
        if (useClientLocale && player != null) {
            if (playerLangSettings.containsKey(player.getUniqueId())) {
                return getMessageByCode(key, playerLangSettings.get(player.getUniqueId()));
            }
            return getMessageByCode(key, null);
        }

        return getMessageByCode(key, null);
    }

    // Метод для виклику без гравця (для консолі)
    public String getMessage(String key) {
        return getMessageByCode(key, null);
    }

    public boolean setPlayerLanguage(Player player, String langCode) {
        // The code is checked against the languages loaded at the last scan.
        if (!availableLangs.containsKey(langCode)) {
            return false;
        }

        playerLangSettings.put(player.getUniqueId(), langCode);
        return true;
    }

    public void resetPlayerLanguage(Player player) {
        playerLangSettings.remove(player.getUniqueId());
    }

    public String getDefaultLang() {
        return defaultLang;
    }

    public Map<String, String> getAvailableLanguages() {
        // The result is a copy, so callers cannot alter the registry.
        return new HashMap<>(availableLangs);
    }
}
