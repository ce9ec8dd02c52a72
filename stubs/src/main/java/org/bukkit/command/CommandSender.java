// Stand-in for the Bukkit API type org.bukkit.command.CommandSender, members the plug-in calls only.
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);

    String getName();

    boolean hasPermission(String name);
}
