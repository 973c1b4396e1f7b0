// Stand-in for the Bukkit API: the block and item types this project meets.
package org.bukkit;

public enum Material {
    /**
     * AIR stacks to 64 here, whereas Bukkit gives it 0.
     */
    AIR(false, 64), STONE(true, 64), SNOWBALL(false, 16);

    private final boolean solid;
    private final int maxStackSize;

    Material(boolean solid, int maxStackSize) {
        this.solid = solid;
        this.maxStackSize = maxStackSize;
    }

    public boolean isSolid() {
        return solid;
    }

    public int getMaxStackSize() {
        return maxStackSize;
    }
}
