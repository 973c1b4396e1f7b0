// Stand-in for the Bukkit API: a thrown snowball.
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

public interface Snowball extends Entity {

    /** The item it was thrown as. */
    ItemStack getItem();

    Entity getShooter();
}
