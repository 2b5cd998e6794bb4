// Stand-in for the Minecraft server's Bukkit API: the members PlugmanX calls, in their real shape.
package org.bukkit.command;

public abstract class Command {
    protected String usageMessage;

    protected Command(String name, String usageMessage) {
        this.usageMessage = usageMessage == null ? "" : usageMessage;
    }

    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);
}
