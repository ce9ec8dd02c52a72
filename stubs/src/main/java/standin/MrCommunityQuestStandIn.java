// Stand-in plug-in "MrCommunityQuest": the plug-in reaches it by reflection only, through
// getMrUltimateFishingListener(). Our own code.
package standin;

import org.bukkit.plugin.java.JavaPlugin;

public class MrCommunityQuestStandIn extends JavaPlugin {

    private final QuestProgressListener listener = new QuestProgressListener();

    public MrCommunityQuestStandIn() {
    }

    /** The listener whose process* methods the plug-in calls by reflection. */
    public Object getMrUltimateFishingListener() {
        return listener;
    }
}
