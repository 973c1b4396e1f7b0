// Stand-in for the Bukkit API: a stack of items; getItemMeta hands out a copy, setItemMeta takes one.
package org.bukkit.inventory;

import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack implements Cloneable {

    private final Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() { return type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    public boolean hasItemMeta() { return meta != null; }

    public ItemMeta getItemMeta() {
        return meta == null ? new ItemMeta() : meta.clone();
    }

    public void setItemMeta(ItemMeta meta) {
        this.meta = meta == null ? null : meta.clone();
    }

    /** Same type and meta, whatever the amount. */
    public boolean isSimilar(ItemStack o) {
        // An empty meta on one stack and none on the other differ here, unlike Bukkit, where an
        // empty meta equals none.
        return o != null && o.type == type && Objects.equals(o.meta, meta);
    }

    @Override
    public ItemStack clone() {
        ItemStack copy = new ItemStack(type, amount);
        copy.setItemMeta(meta);
        return copy;
    }

    @Override
    public String toString() {
        return amount + " " + type + (meta != null && meta.getDisplayName() != null ? " \"" + meta.getDisplayName() + "\"" : "");
    }
}
