// Stand-in for the Bukkit API: anything that is in a world.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.util.Vector;

public interface Entity {

    UUID getUniqueId();

    EntityType getType();

    Location getLocation();

    World getWorld();

    boolean teleport(Location to);

    void setVelocity(Vector velocity);

    boolean isValid();

    void remove();
}
