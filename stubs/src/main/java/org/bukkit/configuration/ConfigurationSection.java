// Stand-in for the Minecraft server's Bukkit API: the members PlugmanX calls, in their real shape.
package org.bukkit.configuration;

import java.util.Set;

public interface ConfigurationSection {
    /**
     * The keys directly below this section; PlugmanX asks for no deeper ones.
     */
    Set<String> getKeys(boolean deep);
}
