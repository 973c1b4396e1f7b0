package ai.resourcepack.pets3d.ball;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/** The tennis ball item: a snowball marked by its custom model data. */
public final class TennisBall {

    /** The custom model data that marks a snowball as a tennis ball. */
    private static final int MODEL_DATA = 3_001;

    /** @return a new tennis ball item */
    public ItemStack item() {
        ItemStack item = new ItemStack(Material.SNOWBALL);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName("Tennis Ball");
        // Only the model data marks the item. is() never checks the name, so a renamed ball still
        // counts.
        meta.setCustomModelData(MODEL_DATA);
        item.setItemMeta(meta);
        return item;
    }

    /** @return whether the item is a tennis ball */
    public static boolean is(ItemStack item) {
        // Null, any other material, or a snowball without this exact model data is not a ball.
        return item != null && item.getType() == Material.SNOWBALL && item.hasItemMeta()
                && item.getItemMeta().hasCustomModelData() && item.getItemMeta().getCustomModelData() == MODEL_DATA;
    }

    /**
     * @return the spot on top of the first solid block at or below {@code from}, or null when there is none down
     *         to the bottom of the world
     */
    public static Location restingPlace(Location from) {
        World world = from.getWorld();
        // The scan starts at from's own block and runs down to the world's minimum height. For
        // example, from at y 70.4 over stone at y 63 gives y 64, with from's x and z kept.
        for (int y = from.getBlockY(); y >= world.getMinHeight(); y--) {
            if (world.getType(from.getBlockX(), y, from.getBlockZ()).isSolid()) {
                return new Location(world, from.getX(), y + 1, from.getZ());
            }
        }
        return null;
    }
}
