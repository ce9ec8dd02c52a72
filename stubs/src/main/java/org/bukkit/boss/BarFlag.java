// Stand-in for the Bukkit API type org.bukkit.boss.BarFlag: no constants, as the plug-in names none (it only passes
// no flags to createBossBar).
package org.bukkit.boss;

public enum BarFlag {
}
