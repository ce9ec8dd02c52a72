// Stand-in server: the ItemFactory that makes item metas; our own code.
package standin;

import org.bukkit.Material;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Every material other than air gets the same plain meta, where Bukkit gives type-specific metas
 * such as potion or skull metas.
 */
public class StandInItemFactory implements ItemFactory {
    @Override
    public ItemMeta getItemMeta(Material material) {
        return material == null || material == Material.AIR ? null : new StandInItemMeta();
    }

    @Override
    public boolean equals(ItemMeta meta1, ItemMeta meta2) {
        boolean empty1 = meta1 == null || (meta1 instanceof StandInItemMeta && ((StandInItemMeta) meta1).isEmpty());
        boolean empty2 = meta2 == null || (meta2 instanceof StandInItemMeta && ((StandInItemMeta) meta2).isEmpty());
        if (empty1 || empty2) {
            return empty1 && empty2;
        }
        return meta1.equals(meta2);
    }
}
