// Example host on the Bukkit stand-in: loads CombatLogPlus and plays one short fight.
package fun.elrelin.combatLogPlus.example;

import java.io.File;

import org.bukkit.*;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.*;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginManager;

public class Example {
    public static void main(String[] args) {
        Server server = new Server(new File("target/example"));
        PluginManager plugins = server.getPluginManager();
        plugins.loadPlugin("plugin.yml");
        World world = new World("world");
        Player alice = new Player("Alice", new Location(world, 0, 64, 0));
        Player bob = new Player("Bob", new Location(world, 2, 64, 0));
        bob.getInventory().addItem(new ItemStack(Material.DIAMOND_SWORD, 1));
        server.join(alice);
        server.join(bob);
        plugins.callEvent(new EntityDamageByEntityEvent(alice, bob));
        plugins.callEvent(new PlayerCommandPreprocessEvent(bob, "/spawn"));
        plugins.callEvent(new PlayerCommandPreprocessEvent(bob, "/msg Alice hi"));
        plugins.callEvent(new PlayerInteractEvent(alice, new ItemStack(Material.ENDER_PEARL, 1)));
        server.tick();
        System.out.println("Action bars: " + alice.getActionBar() + " / " + bob.getActionBar());
        server.quit(bob);
        System.out.println("Dropped: " + world.getDroppedItems());
        server.join(bob);
        server.dispatchCommand(server.getConsoleSender(), "combatlog reload");
        System.out.println("Alice was sent " + alice.getMessages() + "\nBob was sent " + bob.getMessages());
    }
}
