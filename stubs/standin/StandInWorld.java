// Stand-in for a Minecraft server's world (host side): flat solid ground up to y = 63 where |x| and |z| are at
// most 48, void beyond, bottom at y = -64; the game time is the server's tick count.
package standin;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

public final class StandInWorld implements World {

    final StandInServer server;
    private final File folder;
    private final List<StandInEntity> entities = new ArrayList<>();

    StandInWorld(StandInServer server, File folder) {
        this.server = server;
        this.folder = folder;
    }

    @Override public File getWorldFolder() { return folder; }
    @Override public long getGameTime() { return server.currentTick(); }
    @Override public int getMinHeight() { return -64; }

    @Override
    public Material getType(int x, int y, int z) {
        return Math.abs(x) <= 48 && Math.abs(z) <= 48 && y >= getMinHeight() && y <= 63 ? Material.STONE : Material.AIR;
    }

    @Override
    public void playSound(Location at, Sound sound, float volume, float pitch) {
        // This stub only prints the sound, whereas Bukkit plays it to players near the location.
        server.print("sound", sound + " at " + at);
    }

    @Override
    public Item dropItem(Location at, ItemStack item) {
        return add(new StandInItem(this, at, item.clone()));
    }

    @Override
    public Entity spawnEntity(Location at, EntityType type) {
        return add(new StandInEntity(this, type, at));
    }

    @Override
    public List<Entity> getEntities() {
        return List.copyOf(entities);
    }

    <E extends StandInEntity> E add(E entity) {
        entities.add(entity);
        return entity;
    }

    void forget(StandInEntity entity) {
        entities.remove(entity);
    }

    void tick() {
        List.copyOf(entities).forEach(StandInEntity::tick);
    }
}
