// Stand-in for the Bukkit API: what an item carries beside its type and amount.
package org.bukkit.inventory.meta;

import java.util.Objects;

/**
 * Unlike Bukkit, a class, not an interface; holds and compares only display name and custom model
 * data.
 */
public class ItemMeta implements Cloneable {

    private String displayName;
    private Integer customModelData;

    public String getDisplayName() { return displayName; }
    public void setDisplayName(String name) { this.displayName = name; }
    public boolean hasCustomModelData() { return customModelData != null; }
    public int getCustomModelData() { return customModelData; }
    public void setCustomModelData(Integer data) { this.customModelData = data; }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemMeta m && Objects.equals(displayName, m.displayName)
                && Objects.equals(customModelData, m.customModelData);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, customModelData);
    }

    @Override
    public ItemMeta clone() {
        try {
            return (ItemMeta) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
