// Bukkit API stand-in.
package org.bukkit;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.inventory.ItemStack;

public class World {
    private final String name;
    private final List<ItemStack> droppedItems = new ArrayList<>();
    private boolean pvp = true;

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean getPVP() {
        return pvp;
    }

    public void setPVP(boolean pvp) {
        this.pvp = pvp;
    }

    /**
     * Only records the item, ignoring location; Bukkit spawns an Item entity.
     */
    public void dropItemNaturally(Location location, ItemStack item) {
        droppedItems.add(item);
    }

    public List<ItemStack> getDroppedItems() {
        return droppedItems;
    }
}
