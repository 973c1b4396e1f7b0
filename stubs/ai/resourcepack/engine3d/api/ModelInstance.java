// Stand-in for the 3D model engine: one model in the world, shown by a display entity.
package ai.resourcepack.engine3d.api;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.util.Vector;

public final class ModelInstance {

    private final Engine3D engine;
    private final String model;
    private final Entity display;
    private Location location;
    private Vector lastMove = new Vector(0, 0, 0);
    private String state = "idle";
    private int phase;
    Mover mover;

    ModelInstance(Engine3D engine, String model, Location at) {
        this.engine = engine;
        this.model = model;
        this.location = at.clone();
        this.display = at.getWorld().spawnEntity(at, EntityType.ITEM_DISPLAY);
    }

    public String model() { return model; }
    public Location location() { return location.clone(); }
    public Entity display() { return display; }
    /** Alive while its display entity is. */
    public boolean valid() { return display.isValid(); }
    /** The held state, else the Mover's locomotion, as of the last tick. */
    public String state() { return state; }
    /** Ticks spent in the current state. */
    public int phase() { return phase; }
    public boolean settledIn(String state) { return this.state.equals(state); }
    public double scale() { return 1; }

    public void teleport(Location to) {
        lastMove = to.toVector().subtract(location.toVector());
        location = to.clone();
        display.teleport(to);
    }

    public void remove() {
        display.remove();
        engine.models.remove(this);
    }

    /**
     * A named point of the model: "mouth" is just ahead of the body at head height. {@code lead} is how many
     * ticks of the body's last move it is carried ahead. Null for a name the model lacks.
     */
    public Location point(String name, int lead) {
        if (!name.equals("mouth")) return null;
        Vector ahead = location.getDirection().setY(0).multiply(0.7);
        return location.clone().add(ahead).add(0, 0.55, 0)
                .add(lastMove.getX() * lead, lastMove.getY() * lead, lastMove.getZ() * lead);
    }

    void tick() {
        String now = mover == null ? "idle" : mover.held != null ? mover.held : mover.locomotion();
        if (now.equals(state)) phase++;
        else {
            state = now;
            phase = 0;
        }
    }
}
