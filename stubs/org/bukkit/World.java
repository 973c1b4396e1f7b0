// Stand-in for the Bukkit API: a world.
package org.bukkit;

import java.io.File;
import java.util.List;

import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

public interface World {

    File getWorldFolder();

    long getGameTime();

    int getMinHeight();

    Material getType(int x, int y, int z);

    void playSound(Location at, Sound sound, float volume, float pitch);

    Item dropItem(Location at, ItemStack item);

    Entity spawnEntity(Location at, EntityType type);

    List<Entity> getEntities();
}
