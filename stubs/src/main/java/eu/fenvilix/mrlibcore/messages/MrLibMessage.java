// Working replacement for the maker's MrLibCore class MrLibMessage, written from the plug-in's calls:
// sends a coloured chat message to a player. Bodies are our own.
package eu.fenvilix.mrlibcore.messages;

import eu.fenvilix.mrlibcore.utils.MrLibColors;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class MrLibMessage {

    public MrLibMessage(JavaPlugin plugin) {
    }

    /** Sends the message, colour codes translated; null or empty messages are not sent. */
    public void send(Player player, String message) {
        if (player == null || message == null || message.isEmpty()) {
            return;
        }
        player.sendMessage(MrLibColors.colorize(message));
    }
}
