package com.selvitia.plugmanx;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.jetbrains.annotations.NotNull;

/**
 * Utility class to handle version-specific features and compatibility
 */
public class VersionSupport {
    /**
     * Read when the class is first used, which is at the start of onEnable.
     */
    private static final String VERSION_STRING = Bukkit.getBukkitVersion();
    private static final int MAJOR_VERSION;
    private static final int MINOR_VERSION;
    private static final boolean IS_PAPER;

    static {
        // Parse version string (e.g., "1.19.4-R0.1-SNAPSHOT")
        Pattern pattern = Pattern.compile("(\\d+)\\.(\\d+)");
        // Takes the first two dotted numbers: "1.19.4-R0.1-SNAPSHOT" gives major 1, minor 19; the
        // patch number is ignored.
        Matcher matcher = pattern.matcher(VERSION_STRING);

        int major = 1;
        // With no match the server is treated as 1.16 and so counts as supported.
        int minor = 16; // Default fallback to 1.16 if detection fails

        if (matcher.find()) {
            try {
                major = Integer.parseInt(matcher.group(1));
                // A group too long for an int throws here; a failed minor keeps 16, even if major
                // was already parsed.
                minor = Integer.parseInt(matcher.group(2));
            } catch (Exception e) {
                Bukkit.getLogger().warning("[PlugmanX] Could not determine server version: " + VERSION_STRING);
            }
        }

        MAJOR_VERSION = major;
        MINOR_VERSION = minor;

        // Check if server is running Paper
        boolean isPaper = false;
        try {
            // Paper is detected by whether this class can be loaded, not by the server name.
            Class.forName("io.papermc.paper.event.player.AsyncChatEvent");
            isPaper = true;
        } catch (ClassNotFoundException ignored) {
        }

        IS_PAPER = isPaper;
    }

    /**
     * Check if the current server version is supported
     * @return true if version is 1.16.x or higher
     */
    public static boolean isSupported() {
        // The same rule as isAtLeast, so a major number above 1 counts as newer.
        return isAtLeast(16);
    }

    /**
     * Get the normalized server version string
     * @return Version in format "major.minor.x" (e.g., "1.19.x")
     */
    @NotNull
    public static String getVersionString() {
        // Always ends in ".x", e.g. "1.19.x", whatever the patch level.
        return MAJOR_VERSION + "." + MINOR_VERSION + ".x";
    }

    /**
     * Check if the server version is at least the specified minor version
     * @param minorVersion The minimum minor version required
     * @return true if server version is >= specified version
     */
    public static boolean isAtLeast(int minorVersion) {
        // A major number above 1 is newer than any 1.x minor.
        return MAJOR_VERSION > 1 || MINOR_VERSION >= minorVersion;
    }

    /**
     * Check if server is running Paper
     * @return true if Paper is detected
     */
    public static boolean isPaper() {
        return IS_PAPER;
    }

    /**
     * Execute version-specific code
     * @return VersionExecutor for fluent API
     */
    public static VersionExecutor executeForVersion() {
        return new VersionExecutor(MINOR_VERSION);
    }

    /**
     * Helper class for fluent version-specific code execution
     */
    public static class VersionExecutor {
        private final int currentVersion;
        private boolean executed = false;

        private VersionExecutor(int currentVersion) {
            this.currentVersion = currentVersion;
        }

        /**
         * Execute code if server version matches exactly
         * @param version Minor version to match
         * @param runnable Code to execute
         * @return this for chaining
         */
        public VersionExecutor forVersion(int version, Runnable runnable) {
            // Exact match only: forVersion(20, r) runs on minor 20 and no other.
            if (!executed && currentVersion == version) {
                runnable.run();
                executed = true;
            }
            return this;
        }

        /**
         * Execute code if server version is within specified range
         * @param minVersion Minimum version (inclusive)
         * @param maxVersion Maximum version (exclusive, use -1 for unlimited)
         * @param runnable Code to execute
         * @return this for chaining
         */
        public VersionExecutor forRange(int minVersion, int maxVersion, Runnable runnable) {
            // forRange(17, 20, r) runs on minors 17, 18 and 19; -1 as the maximum removes the
            // upper bound.
            if (!executed && currentVersion >= minVersion &&
                    (maxVersion == -1 || currentVersion < maxVersion)) {
                runnable.run();
                executed = true;
            }
            return this;
        }

        /**
         * Execute fallback code if no other version executor matched
         * @param runnable Code to execute
         */
        public void orElse(Runnable runnable) {
            // Runs only when no earlier branch in this chain has run.
            if (!executed) {
                runnable.run();
            }
        }
    }
}
