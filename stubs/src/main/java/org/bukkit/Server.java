// Bukkit API stand-in.
package org.bukkit;

import java.io.File;
import java.util.*;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public class Server {
    private final File worldContainer;
    private final PluginManager pluginManager = new PluginManager(this);
    private final Map<UUID, Player> onlinePlayers = new LinkedHashMap<>();
    private final Map<Runnable, long[]> tasks = new LinkedHashMap<>(); // task -> {next tick, period}
    private long currentTick;
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            System.out.println("[console] " + message);
        }

        @Override
        public boolean isOp() {
            return true;
        }
    };

    public Server(File worldContainer) {
        this.worldContainer = worldContainer;
        Bukkit.setServer(this);
    }

    public File getWorldContainer() {
        return worldContainer;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public CommandSender getConsoleSender() {
        return console;
    }

    public Player getPlayer(UUID uuid) {
        return onlinePlayers.get(uuid);
    }

    public Collection<Player> getOnlinePlayers() {
        return onlinePlayers.values();
    }

    /**
     * Only players receive it; Bukkit also logs it to the console and returns the count.
     */
    public void broadcastMessage(String message) {
        onlinePlayers.values().forEach(player -> player.sendMessage(message));
    }

    public void join(Player player) {
        onlinePlayers.put(player.getUniqueId(), player);
        pluginManager.callEvent(new PlayerJoinEvent(player));
    }

    public void quit(Player player) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        onlinePlayers.remove(player.getUniqueId());
    }

    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ");
        for (JavaPlugin plugin : pluginManager.getPlugins()) {
            // Only the exact plugin.yml name matches; aliases, letter case and the permission key
            // are ignored, unlike Bukkit.
            if (plugin.getDescription().get("commands") instanceof Map<?, ?> commands
                    && commands.get(words[0]) instanceof Map<?, ?> command) {
                String[] args = Arrays.copyOfRange(words, 1, words.length);
                if (!plugin.onCommand(sender, new Command(words[0]), words[0], args)) {
                    sender.sendMessage(String.valueOf(command.get("usage")).replace("<command>", words[0]));
                }
                return true;
            }
        }
        return false;
    }

    public void runTaskTimer(Runnable task, long delay, long period) {
        tasks.put(task, new long[] {currentTick + delay, period});
    }

    public void tick() {
        // Time moves only when tick() is called; Bukkit ticks 20 times a second by itself.
        currentTick++;
        for (Map.Entry<Runnable, long[]> task : new ArrayList<>(tasks.entrySet())) {
            if (task.getValue()[0] <= currentTick) {
                task.getValue()[0] += task.getValue()[1];
                task.getKey().run();
            }
        }
    }
}
