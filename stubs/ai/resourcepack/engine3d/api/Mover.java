// Stand-in for the 3D model engine: walks a brain entity on the ground, to a target or after a player, and
// puts its body where the brain is.
package ai.resourcepack.engine3d.api;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

public final class Mover {

    /** Blocks a tick while following, and how near following brings it. */
    private static final double FOLLOW_SPEED = 0.2, FOLLOW_RANGE = 2.5;

    private final Engine3D engine;
    private final ModelInstance body;
    private final Entity brain;
    private Location target;
    private double targetSpeed, targetRange, speed;
    private Player following;
    private boolean frozen;
    String held;

    Mover(Engine3D engine, ModelInstance body, Entity brain) {
        this.engine = engine;
        this.body = body;
        this.brain = brain;
    }

    public Entity brain() { return brain; }
    public ModelInstance body() { return body; }
    /** Blocks moved in the last tick. */
    public double speed() { return speed; }
    public boolean going() { return target != null; }
    public boolean valid() { return brain.isValid(); }
    public void follow(Player player) { following = player; }
    public void unfollow() { following = null; }
    public void freeze(boolean on) { frozen = on; }
    /** A state the body shows whatever the legs do; null gives the choice back to the locomotion. */
    public void hold(String state) { held = state; }

    public String locomotion() {
        return speed > 0.2 ? "run" : speed > 0.035 ? "walk" : "idle";
    }

    /** Walks there at {@code speed} blocks a tick until within {@code range}; following waits meanwhile. */
    public void goTo(Location to, double speed, double range) {
        target = to.clone();
        targetSpeed = speed;
        targetRange = range;
    }

    public void stop() {
        target = null;
        speed = 0;
    }

    public void face(Location at) {
        Location from = brain.getLocation();
        brain.teleport(facing(from, at.toVector().subtract(from.toVector())));
    }

    public void remove() {
        brain.remove();
        body.remove();
        engine.movers.remove(this);
    }

    void tick() {
        // A Mover whose body is gone goes with it.
        if (!brain.isValid() || !body.valid()) {
            remove();
            return;
        }
        Location at = brain.getLocation();
        speed = 0;
        boolean follows = target == null && following != null && following.isOnline() && following.getWorld() == at.getWorld();
        if (!frozen && (target != null || follows)) {
            Vector way = (target != null ? target : following.getLocation()).toVector().subtract(at.toVector()).setY(0);
            double left = Math.sqrt(way.lengthSquared()) - (target != null ? targetRange : FOLLOW_RANGE);
            if (left <= 0) {
                target = null;
            } else {
                speed = Math.min(left, target != null ? targetSpeed : FOLLOW_SPEED);
                at = facing(at, way).add(way.normalize().multiply(speed));
                brain.teleport(at);
            }
        }
        body.teleport(brain.getLocation());
    }

    private static Location facing(Location at, Vector way) {
        float yaw = (float) Math.toDegrees(Math.atan2(-way.getX(), way.getZ()));
        return new Location(at.getWorld(), at.getX(), at.getY(), at.getZ(), yaw, 0);
    }
}
