// Stand-in for the Bukkit API: a projectile hit a block or an entity.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class ProjectileHitEvent extends Event implements Cancellable {

    private final Entity entity;
    private final Entity hitEntity;
    private boolean cancelled;

    public ProjectileHitEvent(Entity entity, Entity hitEntity) {
        this.entity = entity;
        this.hitEntity = hitEntity;
    }

    public Entity getEntity() { return entity; }
    /** Null when it hit a block. */
    public Entity getHitEntity() { return hitEntity; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
