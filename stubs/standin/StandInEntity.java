// Stand-in for a Minecraft server's entity (host side): a place, a velocity and whether it is still there.
package standin;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.util.Vector;

public class StandInEntity implements Entity {

    final StandInWorld world;
    private final EntityType type;
    private final UUID id;
    Location location;
    Vector velocity = new Vector(0, 0, 0);
    private boolean valid = true;

    StandInEntity(StandInWorld world, EntityType type, Location at) {
        this(world, type, at, UUID.randomUUID());
    }

    StandInEntity(StandInWorld world, EntityType type, Location at, UUID id) {
        this.world = world;
        this.type = type;
        this.location = at.clone();
        this.id = id;
    }

    @Override public UUID getUniqueId() { return id; }
    @Override public EntityType getType() { return type; }
    @Override public Location getLocation() { return location.clone(); }
    @Override public World getWorld() { return world; }
    @Override public boolean isValid() { return valid; }

    @Override
    public boolean teleport(Location to) {
        location = to.clone();
        return true;
    }

    @Override
    public void setVelocity(Vector v) {
        velocity = new Vector(v.getX(), v.getY(), v.getZ());
    }

    @Override
    public void remove() {
        valid = false;
        world.forget(this);
    }

    /** Moves it by one tick; most entities stand still. */
    void tick() {
    }

    /** Where it would be next tick, after gravity and drag; null once below the world, which removes it. */
    Location fall(double gravity, double drag) {
        Location next = location.clone().add(velocity.getX(), velocity.getY(), velocity.getZ());
        velocity.multiply(drag).setY(velocity.getY() - gravity);
        // The stub removes it as soon as it is below the floor, while Minecraft waits until it is
        // 64 blocks below.
        if (next.getY() >= world.getMinHeight()) return next;
        remove();
        return null;
    }

    boolean solid(Location at) {
        return world.getType(at.getBlockX(), at.getBlockY(), at.getBlockZ()).isSolid();
    }

    @Override
    public String toString() {
        return type + " at " + location;
    }
}
