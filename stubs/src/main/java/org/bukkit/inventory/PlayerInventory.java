// Bukkit API stand-in.
package org.bukkit.inventory;

import java.util.*;

public class PlayerInventory {
    private final List<ItemStack> contents = new ArrayList<>();

    public void addItem(ItemStack... items) {
        contents.addAll(Arrays.asList(items));
    }

    public ItemStack[] getContents() {
        // Only stored stacks; Bukkit returns every slot, empty ones null.
        return contents.toArray(new ItemStack[0]);
    }

    public void clear() {
        contents.clear();
    }
}
