// Stand-in for the Bukkit API.
package org.bukkit.inventory;

import java.util.Arrays;

public class PlayerInventory {
    private final ItemStack[] contents = new ItemStack[36];

    public void addItem(ItemStack... items) {
        for (ItemStack item : items) {
            int slot = Arrays.asList(contents).indexOf(null);
            if (slot >= 0) {
                contents[slot] = item;
            }
        }
    }

    public ItemStack[] getContents() {
        return contents.clone();
    }

    public void clear() {
        Arrays.fill(contents, null);
    }
}
