// Stand-in plug-in "PlaceholderAPI": the plug-in only checks that it is there; placeholders are resolved through
// the MrLibCore replacement's registry (MrLibRegisterPlaceholders). Our own code.
package standin;

import eu.fenvilix.mrlibcore.placeholders.MrLibRegisterPlaceholders;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class PlaceholderAPIStandIn extends JavaPlugin {

    public PlaceholderAPIStandIn() {
    }

    /** Replaces every registered %namespace_id[_params]% in the text for that player (console verb papi). */
    public static String setPlaceholders(Player player, String text) {
        return MrLibRegisterPlaceholders.resolve(player, text);
    }
}
