// Stand-in for the 3D model engine plug-in (a renderer, not rebuilt): models are a location, a state and a
// display entity; Movers walk a brain entity and the body follows. The host creates it and ticks it.
package ai.resourcepack.engine3d.api;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;

public final class Engine3D {

    private static Engine3D current;

    final List<ModelInstance> models = new ArrayList<>();
    final List<Mover> movers = new ArrayList<>();

    /** Host side: the engine of the running server. */
    public Engine3D() {
        current = this;
    }

    /** The running engine. */
    public static Engine3D get() {
        return current;
    }

    public ModelInstance spawn(String model, Location at) {
        ModelInstance instance = new ModelInstance(this, model, at);
        models.add(instance);
        return instance;
    }

    /** A brain entity of that type where the body stands, which the body follows from now on. */
    public Mover mover(ModelInstance body, EntityType brain) {
        Mover mover = new Mover(this, body, body.location().getWorld().spawnEntity(body.location(), brain));
        body.mover = mover;
        movers.add(mover);
        return mover;
    }

    /** Host side: the models that are out. */
    public List<ModelInstance> models() {
        return List.copyOf(models);
    }

    /** Host side, once a tick after the scheduler's tasks: Movers move, then every model counts its state. */
    public void tick() {
        List.copyOf(movers).forEach(Mover::tick);
        models.forEach(ModelInstance::tick);
    }
}
