// Stand-in for the Bukkit API: an item lying or falling in the world.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.inventory.ItemStack;

public interface Item extends Entity {

    ItemStack getItemStack();

    /** Only this player may pick it up. */
    void setOwner(UUID owner);

    void setPickupDelay(int ticks);
}
