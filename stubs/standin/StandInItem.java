// Stand-in for a Minecraft server's dropped item (host side): falls to the ground, and is picked up by a player
// within 1.5 blocks (its owner only, when it has one) once its pickup delay has passed.
package standin;

import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

final class StandInItem extends StandInEntity implements Item {

    private final ItemStack stack;
    private UUID owner;
    private int pickupDelay = 10;

    StandInItem(StandInWorld world, Location at, ItemStack stack) {
        super(world, EntityType.ITEM, at);
        this.stack = stack;
    }

    @Override public ItemStack getItemStack() { return stack; }
    @Override public void setOwner(UUID owner) { this.owner = owner; }
    @Override public void setPickupDelay(int ticks) { pickupDelay = ticks; }

    @Override
    void tick() {
        Location next = fall(0.04, 0.98);
        if (next == null) return;
        if (solid(next)) {
            // Entering any solid block, even sideways, lifts it onto that block's top, where a
            // server's item would stop against the block's side.
            next = new Location(world, next.getX(), next.getBlockY() + 1, next.getZ());
            velocity = new Vector(0, 0, 0);
        }
        location = next;
        if (pickupDelay > 0) {
            pickupDelay--;
            return;
        }
        for (StandInPlayer player : world.server.getOnlinePlayers()) {
            if ((owner != null && !owner.equals(player.getUniqueId())) || player.getLocation().distance(location) > 1.5) continue;
            Map<Integer, ItemStack> left = player.getInventory().addItem(stack);
            world.server.print("server", player.getName() + " picks up " + stack);
            if (left.isEmpty()) {
                remove();
                return;
            }
            stack.setAmount(left.get(0).getAmount());
        }
    }

    @Override
    public String toString() {
        return "item " + stack + " at " + location;
    }
}
