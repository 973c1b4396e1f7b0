package ai.resourcepack.pets3d.libs.common.datapack;

import java.nio.file.Path;

import org.bukkit.World;

/** Where a world keeps its data packs. */
public final class DataPackFolder {

    private DataPackFolder() {
    }

    /** @return the folder of the pack named {@code pack} in the world's {@code datapacks} folder */
    public static Path of(World world, String pack) {
        // For pack "pets" and world folder w, this gives w/datapacks/pets.
        return world.getWorldFolder().toPath().resolve("datapacks").resolve(pack);
    }
}
