/*
 * Turns language keys into ready-to-send chat text and sends it to a command sender. reload loads
 * colour names, prefix and design flags from the config and creates or refreshes the shared
 * LangManager. Every send path goes through formatForSender, which looks up the text for the
 * sender's language and then substitutes {prefix}, {colour} tags and %placeholder% values. Last,
 * it translates '&' colour codes. The format overloads build text without a sender, which always
 * uses the default language.
 */
package com.selvitia.plugmanx;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

public class MessageManager {
    private final PlugmanX plugin;
    /**
     * The map goes from a colour name to its value, with '&' codes already translated at load
     * time.
     */
    private final Map<String, String> colors = new HashMap<>();
    private String prefix;
    private boolean showPrefix;
    private boolean useStatusIcons;
    private String separator;
    private boolean interactiveMessages;
    private LangManager langManager;

    /**
     * The pattern matches {name} made of letters and underscores, which includes {prefix}.
     */
    private final Pattern colorPattern = Pattern.compile("\\{([a-zA-Z_]+)\\}");

    public MessageManager(PlugmanX plugin) {
        this.plugin = plugin;
        reload();
    }

    public void reload() {
        // The constructor calls this too; the LangManager is created on the first call and
        // reloaded afterwards, so one reload refreshes both.
        FileConfiguration config = plugin.getConfig();

        // Реєстрація кольорів
        for (String key : config.getConfigurationSection("colors").getKeys(false)) {
            colors.put(key, ChatColor.translateAlternateColorCodes('&',
                    config.getString("colors." + key, "")));
        }

        // Налаштування дизайну
        prefix = ChatColor.translateAlternateColorCodes('&',
                config.getString("design.prefix", "&8[&bPlugmanX&8] "));
        showPrefix = config.getBoolean("design.show_prefix", true);
        useStatusIcons = config.getBoolean("design.use_status_icons", true);
        separator = ChatColor.translateAlternateColorCodes('&',
                config.getString("design.separator", ""));
        interactiveMessages = config.getBoolean("design.interactive_messages", true);

        // Ініціалізуємо або перезавантажуємо LangManager
        if (langManager == null) {
            langManager = new LangManager(plugin);
        } else {
            langManager.reload();
        }
    }

    // Для консолі (forwarding to formatForSender з null)
    public String format(String key, Map<String, String> replacements) {
        return formatForSender(key, replacements, null);
    }

    // Для гравців і консолі: приймає CommandSender
    public String formatForSender(String key, Map<String, String> replacements, CommandSender sender) {
        String message;

        // Only players can have a personal language; the console and other senders get the
        // default.
        if (sender instanceof Player) {
            message = langManager.getMessage(key, (Player) sender);
        } else {
            message = langManager.getMessage(key);
        }

        // Префікс; replaced first, since the colour pattern below also matches {prefix}
        if (showPrefix) {
            message = message.replace("{prefix}", prefix);
        } else {
            message = message.replace("{prefix}", "");
        }

        // Заміна кольорів {colorname}
        Matcher matcher = colorPattern.matcher(message);
        StringBuffer buffer = new StringBuffer();
        // Unknown colour names are replaced with nothing. quoteReplacement is needed because
        // appendReplacement would otherwise read '$' and '\' in a colour value as group
        // references.
        while (matcher.find()) {
            String colorKey = matcher.group(1);
            String colorValue = colors.getOrDefault(colorKey, "");
            matcher.appendReplacement(buffer, Matcher.quoteReplacement(colorValue));
        }
        matcher.appendTail(buffer);
        message = buffer.toString();

        // Заміна плейсхолдерів %key%
        if (replacements != null) {
            for (Map.Entry<String, String> entry : replacements.entrySet()) {
                message = message.replace("%" + entry.getKey() + "%", entry.getValue());
            }
        }

        return ChatColor.translateAlternateColorCodes('&', message);
    }

    // Простий формат для консолі
    public String format(String key) {
        return format(key, null);
    }

    // Формат з одним плейсхолдером
    public String format(String key, String placeholder, String value) {
        // This wraps a single placeholder and value in a map for the map-based overload.
        Map<String, String> replacements = new HashMap<>();
        replacements.put(placeholder, value);
        return format(key, replacements);
    }

    // Відправка повідомлення
    public void send(CommandSender sender, String key, Map<String, String> replacements) {
        sender.sendMessage(formatForSender(key, replacements, sender));
    }

    // Відправка повідомлення без плейсхолдерів
    public void send(CommandSender sender, String key) {
        send(sender, key, null);
    }

    public void send(CommandSender sender, String key, String placeholder, String value) {
        Map<String, String> replacements = new HashMap<>();
        replacements.put(placeholder, value);
        send(sender, key, replacements);
    }

    // Відправка декількох повідомлень
    public void sendMultiple(CommandSender sender, String... keys) {
        // Each key becomes a separate chat message, sent in the given order.
        for (String key : keys) {
            send(sender, key);
        }
    }

    // Відправка розділювача
    public void sendSeparator(CommandSender sender) {
        // With the default empty separator, nothing is sent.
        if (!separator.isEmpty()) {
            sender.sendMessage(separator);
        }
    }

    // Іконки статусу
    public String getStatusIcon(boolean enabled) {
        // When icons are off, localized "status.enabled" or "status.disabled" text is shown
        // instead, in the success or error colour.
        if (!useStatusIcons) {
            String key = "status." + (enabled ? "enabled" : "disabled");
            String statusText = langManager.getMessage(key);
            return (enabled ? colors.get("success") : colors.get("error")) + statusText;
        }
        return enabled ? colors.get("success") + "✔" : colors.get("error") + "✘";
    }

    public LangManager getLangManager() {
        return langManager;
    }
}
