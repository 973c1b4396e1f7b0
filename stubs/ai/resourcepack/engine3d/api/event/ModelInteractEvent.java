// Stand-in for the 3D model engine: a player right-clicked a model; fired by the host.
package ai.resourcepack.engine3d.api.event;

import ai.resourcepack.engine3d.api.ModelInstance;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class ModelInteractEvent extends Event implements Cancellable {

    private final Player player;
    private final ModelInstance model;
    private boolean cancelled;

    public ModelInteractEvent(Player player, ModelInstance model) {
        this.player = player;
        this.model = model;
    }

    public Player getPlayer() { return player; }
    public ModelInstance getModel() { return model; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
