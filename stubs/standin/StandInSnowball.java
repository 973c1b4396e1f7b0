// Stand-in for a Minecraft server's snowball (host side): flies with gravity, hits the first solid block.
package standin;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Snowball;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.inventory.ItemStack;

final class StandInSnowball extends StandInEntity implements Snowball {

    private final ItemStack item;
    private final Entity shooter;

    StandInSnowball(StandInWorld world, Location at, ItemStack item, Entity shooter) {
        super(world, EntityType.SNOWBALL, at);
        this.item = item;
        this.shooter = shooter;
    }

    @Override public ItemStack getItem() { return item.clone(); }
    @Override public Entity getShooter() { return shooter; }

    @Override
    void tick() {
        Location next = fall(0.03, 0.99);
        if (next == null) return;
        location = next;
        if (!solid(next)) return;
        // The event carries no hit block in this stub, whereas Bukkit reports the block the
        // projectile struck.
        world.server.callEvent(new ProjectileHitEvent(this, null));
        remove();
    }
}
