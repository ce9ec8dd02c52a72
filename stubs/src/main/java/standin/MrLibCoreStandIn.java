// Stand-in plug-in "MrLibCore": the stand-in server enables it so that the MrLibCore replacement
// (eu.fenvilix.mrlibcore.*) starts fresh and keeps its balances in this plug-in's data folder. Our own code.
package standin;

import eu.fenvilix.mrlibcore.database.MrLibDatabaseManager;
import eu.fenvilix.mrlibcore.economy.MrLibVaultManager;
import eu.fenvilix.mrlibcore.holograms.MrLibHologramManager;
import eu.fenvilix.mrlibcore.placeholders.MrLibRegisterPlaceholders;
import eu.fenvilix.mrlibcore.utils.MrLibHelper;

import org.bukkit.plugin.java.JavaPlugin;

public class MrLibCoreStandIn extends JavaPlugin {

    public MrLibCoreStandIn() {
    }

    @Override
    public void onEnable() {
        // The library's registries are static; a server started again in the same JVM starts them empty.
        MrLibHelper.clear();
        MrLibRegisterPlaceholders.clear();
        MrLibHologramManager.getInstance().clear();
        MrLibDatabaseManager.closeAll();
        MrLibVaultManager.getInstance().load(getDataFolder());
    }

    @Override
    public void onDisable() {
        MrLibVaultManager.getInstance().save();
        MrLibDatabaseManager.closeAll();
    }
}
