// Stand-in server: a player (fixed offline-mode UUID from the name, op flag, granted permissions, a place in the
// main world, own inventory, cursor and open view); what the player is shown prints as "[Name] ..."; our own code.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class StandInPlayer extends StandInLivingEntity implements Player {
    private final StandInServer server;
    private final String name;
    private final Set<String> permissions = new LinkedHashSet<>();
    private final StandInPlayerInventory inventory;
    private final StandInView ownView;
    private final Spigot spigot = new Spigot() {
        @Override
        public void sendMessage(ChatMessageType position, BaseComponent... components) {
            String text = BaseComponent.toLegacyText(components);
            show((position == ChatMessageType.ACTION_BAR ? "(action bar) " : "") + StandInServer.plain(text));
        }
    };
    private boolean op;
    private boolean online = true;
    private boolean sneaking;
    private ItemStack cursor;
    private StandInView openView;
    private int foodLevel = 20;
    private float saturation = 5.0f;

    public StandInPlayer(StandInServer server, String name, boolean op) {
        super(EntityType.PLAYER, ((StandInWorld) server.getMainWorld()).getSpawnLocation(), uuidOf(name));
        this.server = server;
        this.name = name;
        this.op = op;
        this.inventory = new StandInPlayerInventory();
        this.ownView = StandInView.crafting(this);
    }

    /** The UUID an offline-mode server gives this name. */
    public static UUID uuidOf(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** Prints one line the player is shown, marked with the name. */
    public void show(String text) {
        server.print("[" + name + "] " + text);
    }

    // ---- chat, sounds ----

    @Override
    public void sendMessage(String message) {
        for (String line : String.valueOf(message).split("\n", -1)) {
            show(StandInServer.plain(line));
        }
    }

    @Override
    public Spigot spigot() {
        return spigot;
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        // Location, volume and pitch are ignored here, while a real server plays the sound at that
        // spot with that volume and pitch.
        show("(sound) " + sound);
    }

    // ---- who the player is ----

    @Override
    public String getName() {
        return name;
    }

    public void setOp(boolean value) {
        this.op = value;
    }

    /** Grants a permission node (the perm verb). */
    public void addPermission(String node) {
        permissions.add(node);
    }

    @Override
    public boolean hasPermission(String node) {
        return server.hasPermission(op, permissions, node);
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    void setOnline(boolean online) {
        this.online = online;
    }

    @Override
    public boolean isSneaking() {
        return sneaking;
    }

    public void setSneaking(boolean sneaking) {
        this.sneaking = sneaking;
    }

    @Override
    public int getFoodLevel() {
        return foodLevel;
    }

    @Override
    public void setFoodLevel(int value) {
        this.foodLevel = value;
    }

    @Override
    public float getSaturation() {
        return saturation;
    }

    @Override
    public void setSaturation(float value) {
        this.saturation = value;
    }

    // ---- inventory, cursor, views ----

    @Override
    public StandInPlayerInventory getInventory() {
        return inventory;
    }

    /** The item on the cursor itself, or an air stack when there is none. */
    public ItemStack getItemOnCursor() {
        return cursor == null ? new ItemStack(Material.AIR) : cursor;
    }

    @Override
    public void setItemOnCursor(ItemStack item) {
        cursor = item == null || item.getType() == Material.AIR || item.getAmount() <= 0 ? null : item.clone();
    }

    /** Whether an item is on the cursor. */
    public boolean hasCursor() {
        return cursor != null && cursor.getType() != Material.AIR && cursor.getAmount() > 0;
    }

    /** Opens the inventory in a new view; an open view is closed first, with its close event. */
    @Override
    public InventoryView openInventory(Inventory inventory) {
        // No InventoryOpenEvent is fired here, while on a real server a cancelled one keeps the
        // menu from opening.
        if (openView != null) {
            closeInventory();
        }
        String title = inventory instanceof StandInInventory ? ((StandInInventory) inventory).getTitle() : "Chest";
        openView = new StandInView(this, inventory, title);
        return openView;
    }

    /** The open view, or the player's own inventory view when no menu is open. */
    public StandInView getOpenInventory() {
        return openView == null ? ownView : openView;
    }

    /** The open menu's view, or null when none is open. */
    public StandInView getOpenView() {
        return openView;
    }

    /** Fires the close event of the open view, closes it, and puts the cursor item back into the inventory. */
    @Override
    public void closeInventory() {
        StandInView view = openView;
        if (view != null) {
            // Detached before the event, so a handler that opens another menu opens it on a closed view.
            openView = null;
            server.getPluginManager().callEvent(new InventoryCloseEvent(view));
        }
        returnCursor();
    }

    /** Puts the cursor item back into the inventory; what does not fit is dropped at the player's feet. */
    void returnCursor() {
        if (hasCursor()) {
            ItemStack item = cursor;
            cursor = null;
            for (ItemStack rest : inventory.addItem(item).values()) {
                getWorld().dropItem(getLocation(), rest);
            }
        }
    }

    @Override
    public String toString() {
        return "StandInPlayer{" + name + "}";
    }
}
