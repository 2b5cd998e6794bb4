// Stand-in for the Minecraft server's Bukkit API: the members PlugmanX calls, in their real shape.
package org.bukkit.scheduler;

public interface BukkitTask {
    void cancel();
}
