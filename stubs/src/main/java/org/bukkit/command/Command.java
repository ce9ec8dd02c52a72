// Stand-in for the Bukkit API type org.bukkit.command.Command, members the plug-in and the stand-in server call only;
// bodies are our own.
package org.bukkit.command;

public abstract class Command {
    private final String name;
    private String permission;
    private String permissionMessage;
    private String usage = "";

    protected Command(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }

    public String getPermissionMessage() {
        return permissionMessage;
    }

    public Command setPermissionMessage(String permissionMessage) {
        this.permissionMessage = permissionMessage;
        return this;
    }

    public String getUsage() {
        return usage;
    }

    public Command setUsage(String usage) {
        this.usage = usage == null ? "" : usage;
        return this;
    }

    /** True when the sender may run this command (no permission set, or he has it). */
    public boolean testPermissionSilent(CommandSender target) {
        // Bukkit accepts any ';'-separated part; this stub tests the whole string.
        return permission == null || permission.isEmpty() || target.hasPermission(permission);
    }

    @Override
    public String toString() {
        return getClass().getName() + "(" + name + ")";
    }
}
