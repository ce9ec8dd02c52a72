// Stand-in server: the console verbs that play a player's part (join, quit, op, perm, open, inv, hold, give, click,
// drag, close, sneak, food, fish, kill, place, break, use); each fires the event a real server fires and, unless it
// is cancelled, does what the real server then does; our own code.
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Biome;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public final class PlayerVerbs {
    private PlayerVerbs() {
    }

    /** The online player named by args[0], or null after saying why. */
    private static StandInPlayer player(StandInServer server, String[] args, int needed, String usage) {
        if (args.length < needed) {
            server.print("Usage: " + usage);
            return null;
        }
        StandInPlayer player = (StandInPlayer) server.getPlayerExact(args[0]);
        if (player == null) {
            server.print("No player " + args[0] + " is online");
        }
        return player;
    }

    private static StandInWorld world(StandInServer server) {
        return (StandInWorld) server.getMainWorld();
    }

    // ---- join, quit, op, perm ----

    /** join <player> [op]: the player joins (PlayerJoinEvent). */
    public static void join(StandInServer server, String[] args) {
        if (args.length < 1) {
            server.print("Usage: join <player> [op]");
            return;
        }
        if (server.getPlayerExact(args[0]) != null) {
            server.print(args[0] + " is already online");
            return;
        }
        StandInPlayer player = new StandInPlayer(server, args[0], args.length > 1 && args[1].equalsIgnoreCase("op"));
        server.addPlayer(player);
        PlayerJoinEvent event = new PlayerJoinEvent(player, "\u00a7e" + player.getName() + " joined the game");
        server.getPluginManager().callEvent(event);
        if (event.getJoinMessage() != null) {
            server.print(StandInServer.plain(event.getJoinMessage()));
        }
    }

    /** quit <player>: the open view closes, then the player leaves (PlayerQuitEvent). */
    public static void quit(StandInServer server, String[] args) {
        StandInPlayer player = player(server, args, 1, "quit <player>");
        if (player == null) {
            return;
        }
        player.closeInventory();
        PlayerQuitEvent event = new PlayerQuitEvent(player, "\u00a7e" + player.getName() + " left the game");
        server.getPluginManager().callEvent(event);
        player.setOnline(false);
        server.removePlayer(player);
        if (event.getQuitMessage() != null) {
            server.print(StandInServer.plain(event.getQuitMessage()));
        }
    }

    /** op <player>: makes the player an operator. */
    public static void op(StandInServer server, String[] args) {
        StandInPlayer player = player(server, args, 1, "op <player>");
        if (player != null) {
            player.setOp(true);
            server.print("Made " + player.getName() + " a server operator");
        }
    }

    /** perm <player> <node>: grants the player a permission. */
    public static void perm(StandInServer server, String[] args) {
        StandInPlayer player = player(server, args, 2, "perm <player> <node>");
        if (player != null) {
            player.addPermission(args[1]);
            server.print("Granted " + args[1] + " to " + player.getName());
        }
    }

    // ---- open, inv, hold ----

    /** open <player>: the open view's title, then each filled slot of its top inventory, then the cursor. */
    public static void open(StandInServer server, String[] args) {
        StandInPlayer player = player(server, args, 1, "open <player>");
        if (player == null) {
            return;
        }
        StandInView view = player.getOpenView();
        if (view == null) {
            server.print(player.getName() + " has no open view");
            return;
        }
        server.print(player.getName() + "'s view: " + StandInServer.plain(view.getTitle()));
        printSlots(server, view.getTopInventory(), view.getTopInventory().getSize());
        printCursor(server, player);
    }

    /** inv <player>: each filled slot of the player's own inventory (0-8 hotbar, 9-35, 36-39 armour, 40 off hand). */
    public static void inv(StandInServer server, String[] args) {
        StandInPlayer player = player(server, args, 1, "inv <player>");
        if (player == null) {
            return;
        }
        StandInPlayerInventory inventory = player.getInventory();
        server.print(player.getName() + "'s inventory (holding slot " + inventory.getHeldItemSlot() + "):");
        printSlots(server, inventory, inventory.getSize());
        printCursor(server, player);
    }

    private static void printSlots(StandInServer server, Inventory inventory, int size) {
        for (int slot = 0; slot < size; slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item != null) {
                server.print("  " + slot + " " + StandInWorld.describe(item));
            }
        }
    }

    private static void printCursor(StandInServer server, StandInPlayer player) {
        if (player.hasCursor()) {
            server.print("  cursor " + StandInWorld.describe(player.getItemOnCursor()));
        }
    }

    /** hold <player> <slot>: the player holds hotbar slot 0-8 of his own inventory. */
    public static void hold(StandInServer server, String[] args) {
        StandInPlayer player = player(server, args, 2, "hold <player> <slot 0-8>");
        if (player == null) {
            return;
        }
        int slot = number(server, args[1]);
        if (slot == Integer.MIN_VALUE) {
            return;
        }
        if (slot < 0 || slot > 8) {
            server.print("The held slot is a hotbar slot, 0 to 8");
            return;
        }
        // No PlayerItemHeldEvent is fired here, unlike on a real server when a player changes his
        // hotbar slot.
        player.getInventory().setHeldItemSlot(slot);
        ItemStack item = player.getInventory().getItem(slot);
        server.print(player.getName() + " holds slot " + slot + ": " + (item == null ? "nothing"
                : StandInWorld.describe(item)));
    }

    /** sneak <player> [on|off]: the player starts (the default) or stops sneaking. */
    public static void sneak(StandInServer server, String[] args) {
        StandInPlayer player = player(server, args, 1, "sneak <player> [on|off]");
        if (player != null) {
            // No PlayerToggleSneakEvent is fired; a real server fires one before the player's
            // sneaking changes.
            player.setSneaking(args.length < 2 || !args[1].equalsIgnoreCase("off"));
            server.print(player.getName() + (player.isSneaking() ? " is sneaking" : " stopped sneaking"));
        }
    }

    /** food <player> [<level>]: shows or sets the player's food level, as money does the balance. */
    public static void food(StandInServer server, String[] args) {
        StandInPlayer player = player(server, args, 1, "food <player> [<level>]");
        if (player != null) {
            if (args.length > 1) {
                player.setFoodLevel(Integer.parseInt(args[1]));
            }
            server.print(player.getName() + " food level: " + player.getFoodLevel());
        }
    }

    /** give <player> <material> [amount]: a plain item goes into the player's inventory, as vanilla /give does. */
    public static void give(StandInServer server, String[] args) {
        StandInPlayer player = player(server, args, 2, "give <player> <material> [amount]");
        if (player == null) {
            return;
        }
        Material material;
        try {
            material = Material.valueOf(args[1].toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            server.print("Unknown material " + args[1]);
            return;
        }
        int amount = args.length > 2 ? number(server, args[2]) : 1;
        if (amount < 1) {
            return;
        }
        pickUp(player, new ItemStack(material, amount));
    }

    private static int number(StandInServer server, String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            server.print("Not a number: " + text);
            return Integer.MIN_VALUE;
        }
    }

    // ---- click, drag, close ----

    /**
     * click <player> <rawSlot> [left|right|shift_left|shift_right]: InventoryClickEvent on the open view (the player's
     * own one when no menu is open); unless cancelled, picks up, puts down or swaps with the cursor, or for a shift
     * click moves the item into the other inventory.
     */
    public static void click(StandInServer server, String[] args) {
        StandInPlayer player = player(server, args, 2, "click <player> <slot> [left|right|shift_left|shift_right]");
        if (player == null) {
            return;
        }
        StandInView view = player.getOpenInventory();
        int raw = number(server, args[1]);
        if (raw < 0 || raw >= view.countSlots()) {
            if (raw != Integer.MIN_VALUE) {
                server.print("Slot " + args[1] + " is not in the view (0 to " + (view.countSlots() - 1) + ")");
            }
            return;
        }
        ClickType click;
        try {
            click = args.length > 2 ? ClickType.valueOf(args[2].toUpperCase(Locale.ROOT)) : ClickType.LEFT;
        } catch (IllegalArgumentException e) {
            click = null;
        }
        if (click != ClickType.LEFT && click != ClickType.RIGHT && click != ClickType.SHIFT_LEFT
                && click != ClickType.SHIFT_RIGHT) {
            server.print("Click types: left, right, shift_left, shift_right");
            return;
        }
        InventoryClickEvent event = new InventoryClickEvent(view, view.slotType(raw), raw, click,
                action(click, view.getItem(raw), player));
        server.getPluginManager().callEvent(event);
        if (event.isCancelled() || player.getOpenInventory() != view) {
            return;
        }
        ItemStack current = view.getItem(raw);
        ItemStack cursor = player.hasCursor() ? player.getItemOnCursor() : null;
        if (click.isShiftClick()) {
            if (current != null) {
                int left = moveInto(view, view.shiftTargets(raw), current);
                if (left == 0) {
                    view.setItem(raw, null);
                } else {
                    current.setAmount(left);
                }
            }
        } else if (cursor == null) {
            if (current != null) {
                int take = click == ClickType.RIGHT ? (current.getAmount() + 1) / 2 : current.getAmount();
                ItemStack taken = current.clone();
                taken.setAmount(take);
                player.setItemOnCursor(taken);
                current.setAmount(current.getAmount() - take);
                if (current.getAmount() <= 0) {
                    view.setItem(raw, null);
                }
            }
        } else if (current == null || current.isSimilar(cursor)) {
            int there = current == null ? 0 : current.getAmount();
            int room = Math.max(1, cursor.getMaxStackSize()) - there;
            int put = Math.min(room, click == ClickType.RIGHT ? 1 : cursor.getAmount());
            if (put > 0) {
                ItemStack placed = cursor.clone();
                placed.setAmount(there + put);
                view.setItem(raw, placed);
                cursor.setAmount(cursor.getAmount() - put);
                player.setItemOnCursor(cursor);
            }
        } else {
            view.setItem(raw, cursor);
            player.setItemOnCursor(current);
        }
    }

    private static InventoryAction action(ClickType click, ItemStack current, StandInPlayer player) {
        boolean cursor = player.hasCursor();
        if (click.isShiftClick()) {
            return current == null ? InventoryAction.NOTHING : InventoryAction.MOVE_TO_OTHER_INVENTORY;
        }
        if (current == null) {
            return !cursor ? InventoryAction.NOTHING
                    : click == ClickType.RIGHT ? InventoryAction.PLACE_ONE : InventoryAction.PLACE_ALL;
        }
        if (!cursor) {
            return click == ClickType.RIGHT ? InventoryAction.PICKUP_HALF : InventoryAction.PICKUP_ALL;
        }
        if (!current.isSimilar(player.getItemOnCursor())) {
            return InventoryAction.SWAP_WITH_CURSOR;
        }
        return click == ClickType.RIGHT ? InventoryAction.PLACE_ONE : InventoryAction.PLACE_ALL;
    }

    /** Puts the item into those raw slots (similar stacks first, then empty ones); returns the amount left over. */
    private static int moveInto(StandInView view, int[] rawSlots, ItemStack item) {
        int left = item.getAmount();
        int max = Math.max(1, item.getMaxStackSize());
        for (int raw : rawSlots) {
            ItemStack there = view.getItem(raw);
            if (left > 0 && there != null && there.isSimilar(item) && there.getAmount() < max) {
                int moved = Math.min(left, max - there.getAmount());
                there.setAmount(there.getAmount() + moved);
                left -= moved;
            }
        }
        for (int raw : rawSlots) {
            if (left > 0 && view.getItem(raw) == null) {
                ItemStack put = item.clone();
                put.setAmount(Math.min(left, max));
                view.setItem(raw, put);
                left -= put.getAmount();
            }
        }
        return left;
    }

    /**
     * drag <player> <rawSlot>...: InventoryDragEvent spreading the cursor evenly over the slots that are empty or hold
     * the same item (a slot holding another item is in the event but keeps its item); unless cancelled, the slots get
     * their share and the rest stays on the cursor.
     */
    public static void drag(StandInServer server, String[] args) {
        StandInPlayer player = player(server, args, 2, "drag <player> <slot> ...");
        if (player == null) {
            return;
        }
        if (!player.hasCursor()) {
            server.print(player.getName() + " has nothing on the cursor to drag");
            return;
        }
        StandInView view = player.getOpenInventory();
        Set<Integer> slots = new LinkedHashSet<>();
        for (String arg : Arrays.copyOfRange(args, 1, args.length)) {
            int raw = number(server, arg);
            if (raw < 0 || raw >= view.countSlots()) {
                if (raw != Integer.MIN_VALUE) {
                    server.print("Slot " + arg + " is not in the view (0 to " + (view.countSlots() - 1) + ")");
                }
                return;
            }
            slots.add(raw);
        }
        ItemStack cursor = player.getItemOnCursor();
        int max = Math.max(1, cursor.getMaxStackSize());
        List<Integer> fitting = new ArrayList<>();
        for (int raw : slots) {
            ItemStack there = view.getItem(raw);
            if (fitting.size() < cursor.getAmount()
                    && (there == null || (there.isSimilar(cursor) && there.getAmount() < max))) {
                fitting.add(raw);
            }
        }
        int share = fitting.isEmpty() ? 0 : cursor.getAmount() / fitting.size();
        int left = cursor.getAmount();
        Map<Integer, ItemStack> newItems = new LinkedHashMap<>();
        for (int raw : slots) {
            ItemStack there = view.getItem(raw);
            if (fitting.contains(raw)) {
                int before = there == null ? 0 : there.getAmount();
                int added = Math.min(share, max - before);
                ItemStack after = cursor.clone();
                after.setAmount(before + added);
                newItems.put(raw, after);
                left -= added;
            } else if (there != null && !there.isSimilar(cursor)) {
                newItems.put(raw, there.clone());
            }
        }
        ItemStack newCursor = null;
        if (left > 0) {
            newCursor = cursor.clone();
            newCursor.setAmount(left);
        }
        // The drag is always a left-button one that spreads the cursor evenly. A right-button
        // drag, which puts one item in each slot, is never played.
        InventoryDragEvent event = new InventoryDragEvent(view, newCursor, cursor.clone(), false, newItems);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled() || player.getOpenInventory() != view) {
            return;
        }
        for (int raw : fitting) {
            view.setItem(raw, newItems.get(raw));
        }
        player.setItemOnCursor(event.getCursor());
    }

    /** close <player>: InventoryCloseEvent for the open view, then the cursor item goes back into the inventory. */
    public static void close(StandInServer server, String[] args) {
        StandInPlayer player = player(server, args, 1, "close <player>");
        if (player != null) {
            player.closeInventory();
        }
    }

    // ---- fish, kill ----

    /**
     * fish <player> [biome]: the player casts (PlayerFishEvent FISHING) into the pond and reels in a cod
     * (CAUGHT_FISH, the catch an Item entity on the hook); the biome (OCEAN unless named) becomes the world's. Unless
     * cancelled, the caught stack goes into the player's inventory.
     */
    public static void fish(StandInServer server, String[] args) {
        StandInPlayer player = player(server, args, 1, "fish <player> [biome]");
        if (player == null) {
            return;
        }
        Biome biome;
        try {
            biome = args.length > 1 ? Biome.valueOf(args[1].toUpperCase(Locale.ROOT)) : Biome.OCEAN;
        } catch (IllegalArgumentException e) {
            server.print("Unknown biome " + args[1]);
            return;
        }
        StandInWorld world = world(server);
        world.setBiome(biome);
        Location at = world.getHookLocation();
        StandInEntity hook = (StandInEntity) world.spawnEntity(at, EntityType.FISHING_BOBBER);
        try {
            PlayerFishEvent cast = new PlayerFishEvent(player, null, (StandInEntity.Hook) hook, EquipmentSlot.HAND,
                    PlayerFishEvent.State.FISHING);
            server.getPluginManager().callEvent(cast);
            if (cast.isCancelled()) {
                return;
            }
            // The catch is always a single cod; a real server draws it from the fishing loot
            // table.
            StandInItem caught = new StandInItem(at, new ItemStack(Material.COD));
            PlayerFishEvent event = new PlayerFishEvent(player, caught, (StandInEntity.Hook) hook, EquipmentSlot.HAND,
                    PlayerFishEvent.State.CAUGHT_FISH);
            server.getPluginManager().callEvent(event);
            if (!event.isCancelled()) {
                // The caught Item never enters the world, so its stack goes straight into the
                // inventory. A real server flings the entity to the player, who then picks it up.
                pickUp(player, caught.getItemStack());
            }
        } finally {
            hook.remove();
        }
    }

    /** The item goes into the player's inventory (what does not fit is dropped at his feet), and is printed. */
    private static void pickUp(StandInPlayer player, ItemStack item) {
        player.show("(pickup) " + StandInWorld.describe(item));
        for (ItemStack rest : player.getInventory().addItem(item).values()) {
            player.getWorld().dropItem(player.getLocation(), rest);
        }
    }

    /** Items dropped into the world since the list 'before' was taken are picked up by the player. */
    private static void pickUpNewDrops(StandInPlayer player, List<StandInItem> before) {
        StandInWorld world = (StandInWorld) player.getWorld();
        for (StandInItem item : world.getItems()) {
            if (!before.contains(item)) {
                item.remove();
                pickUp(player, item.getItemStack());
            }
        }
    }

    /**
     * kill <player> <entity> [name]: the player kills a mob of that type (one in the world of that type and name, or
     * a new one next to him, named with &amp; colour codes). EntityDeathEvent with an empty drop list and the player as
     * killer; the event's drops and what is dropped meanwhile go into the player's inventory.
     */
    public static void kill(StandInServer server, String[] args) {
        StandInPlayer player = player(server, args, 2, "kill <player> <entity> [name]");
        if (player == null) {
            return;
        }
        EntityType type;
        try {
            type = EntityType.valueOf(args[1].toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            server.print("Unknown entity type " + args[1]);
            return;
        }
        String name = args.length > 2 ? String.join(" ", Arrays.copyOfRange(args, 2, args.length)) : null;
        if (name != null) {
            name = name.replaceAll("&([0-9a-fk-orA-FK-OR])", "\u00a7$1");
        }
        StandInWorld world = world(server);
        StandInLivingEntity victim = null;
        for (Entity entity : world.getEntities()) {
            if (entity instanceof StandInLivingEntity && entity.getType() == type
                    && (name == null || name.equals(entity.getCustomName()))) {
                victim = (StandInLivingEntity) entity;
                break;
            }
        }
        if (victim == null) {
            Entity spawned;
            try {
                spawned = world.spawnEntity(player.getLocation().add(1, 0, 0), type);
            } catch (IllegalArgumentException e) {
                server.print("Cannot kill a " + type);
                return;
            }
            if (!(spawned instanceof StandInLivingEntity)) {
                spawned.remove();
                server.print("Cannot kill a " + type);
                return;
            }
            victim = (StandInLivingEntity) spawned;
            victim.setCustomName(name);
        }
        victim.setKiller(player);
        victim.setHealth(0);
        List<StandInItem> before = world.getItems();
        EntityDeathEvent event = new EntityDeathEvent(victim, new ArrayList<>());
        server.getPluginManager().callEvent(event);
        victim.remove();
        server.print(player.getName() + " killed " + StandInServer.plain(victim.getName()));
        for (ItemStack drop : event.getDrops()) {
            if (drop != null && drop.getType() != Material.AIR) {
                pickUp(player, drop);
            }
        }
        pickUpNewDrops(player, before);
    }

    // ---- place, break, use ----

    private static int[] coordinates(StandInServer server, String[] args, int from) {
        int[] xyz = new int[3];
        for (int i = 0; i < 3; i++) {
            xyz[i] = number(server, args[from + i]);
            if (xyz[i] == Integer.MIN_VALUE) {
                return null;
            }
        }
        return xyz;
    }

    /** place <player> <x> <y> <z>: BlockPlaceEvent with the held item; unless cancelled the block stays and one item is used. */
    public static void place(StandInServer server, String[] args) {
        StandInPlayer player = player(server, args, 4, "place <player> <x> <y> <z>");
        int[] xyz = player == null ? null : coordinates(server, args, 1);
        if (xyz == null) {
            return;
        }
        ItemStack held = player.getInventory().getItemInMainHand();
        if (held.getType() == Material.AIR || !held.getType().isBlock()) {
            server.print(player.getName() + " holds no block to place");
            return;
        }
        StandInWorld world = world(server);
        StandInBlock block = (StandInBlock) world.getBlockAt(xyz[0], xyz[1], xyz[2]);
        org.bukkit.block.BlockState replaced = block.getState();
        // Whatever block is there is replaced, solid or not; a real server places only into a
        // replaceable spot.
        block.setType(held.getType());
        // The block below is always given as the one placed against.
        BlockPlaceEvent event = new BlockPlaceEvent(block, replaced, world.getBlockAt(xyz[0], xyz[1] - 1, xyz[2]),
                held, player, true, EquipmentSlot.HAND);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            block.setType(replaced.getType());
            return;
        }
        held.setAmount(held.getAmount() - 1);
        if (held.getAmount() <= 0) {
            player.getInventory().setItemInMainHand(null);
        }
    }

    /**
     * break &lt;player&gt; &lt;x&gt; &lt;y&gt; &lt;z&gt;: BlockBreakEvent; unless cancelled the block becomes air (no
     * block item drops); what the event drops meanwhile the player picks up.
     */
    public static void breakBlock(StandInServer server, String[] args) {
        StandInPlayer player = player(server, args, 4, "break <player> <x> <y> <z>");
        int[] xyz = player == null ? null : coordinates(server, args, 1);
        if (xyz == null) {
            return;
        }
        StandInWorld world = world(server);
        StandInBlock block = (StandInBlock) world.getBlockAt(xyz[0], xyz[1], xyz[2]);
        if (block.getType() == Material.AIR) {
            server.print("There is no block at " + xyz[0] + " " + xyz[1] + " " + xyz[2]);
            return;
        }
        List<StandInItem> before = world.getItems();
        BlockBreakEvent event = new BlockBreakEvent(block, player);
        server.getPluginManager().callEvent(event);
        if (!event.isCancelled()) {
            block.setType(Material.AIR);
        }
        pickUpNewDrops(player, before);
    }

    /** use <player> [<x> <y> <z>]: PlayerInteractEvent, a right click with the held item in the air or on a block. */
    public static void use(StandInServer server, String[] args) {
        StandInPlayer player = player(server, args, 1, "use <player> [<x> <y> <z>]");
        if (player == null) {
            return;
        }
        StandInBlock block = null;
        if (args.length >= 4) {
            int[] xyz = coordinates(server, args, 1);
            if (xyz == null) {
                return;
            }
            block = (StandInBlock) world(server).getBlockAt(xyz[0], xyz[1], xyz[2]);
        }
        ItemStack held = player.getInventory().getItemInMainHand();
        // Only the event is fired. Whatever its outcome, the held item is not used and the block
        // is not acted on. The clicked face is always UP.
        PlayerInteractEvent event = new PlayerInteractEvent(player,
                block == null ? Action.RIGHT_CLICK_AIR : Action.RIGHT_CLICK_BLOCK,
                held.getType() == Material.AIR ? null : held, block, block == null ? null : BlockFace.UP,
                EquipmentSlot.HAND);
        server.getPluginManager().callEvent(event);
    }
}
