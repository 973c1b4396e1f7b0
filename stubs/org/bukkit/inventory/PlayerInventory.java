// Stand-in for the Bukkit API: a player's 36 slots.
package org.bukkit.inventory;

import java.util.HashMap;

public class PlayerInventory {

    private final ItemStack[] slots = new ItemStack[36];

    /** Live: a change to a stack in it changes the inventory. */
    public ItemStack[] getContents() {
        // Unlike Bukkit, which returns a fresh array, writing an element here changes the
        // inventory.
        return slots;
    }

    /** Fills similar stacks first, then empty slots; returns what did not fit, by argument index. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            int rest = items[i].getAmount(), max = items[i].getType().getMaxStackSize();
            for (int pass = 0; pass < 2 && rest > 0; pass++) {
                for (int s = 0; s < slots.length && rest > 0; s++) {
                    if (pass == 0 ? !items[i].isSimilar(slots[s]) : slots[s] != null) continue;
                    if (slots[s] == null) {
                        slots[s] = items[i].clone();
                        slots[s].setAmount(0);
                    }
                    int moved = Math.min(rest, max - slots[s].getAmount());
                    slots[s].setAmount(slots[s].getAmount() + moved);
                    rest -= moved;
                }
            }
            if (rest > 0) {
                ItemStack over = items[i].clone();
                over.setAmount(rest);
                left.put(i, over);
            }
        }
        return left;
    }
}
