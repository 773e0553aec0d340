// Bukkit API stand-in.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.List;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.projectiles.ProjectileSource;

public class Player extends Entity implements CommandSender, ProjectileSource {
    private final String name;
    private final PlayerInventory inventory = new PlayerInventory();
    private final List<String> messages = new ArrayList<>();
    private String actionBar = "";
    private GameMode gameMode = GameMode.SURVIVAL;
    private boolean op;
    private double health = 20;

    public Player(String name, Location location) {
        super(EntityType.PLAYER, location);
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    public void setGameMode(GameMode gameMode) {
        this.gameMode = gameMode;
    }

    @Override
    public boolean isOp() {
        return op;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    public double getHealth() {
        return health;
    }

    public void setHealth(double health) {
        // Any value is stored; Bukkit rejects health outside 0 to the maximum, and health 0 there
        // kills the player and fires PlayerDeathEvent, which does not happen here.
        this.health = health;
    }

    @Override
    public void sendMessage(String message) {
        messages.add(message);
    }

    public List<String> getMessages() {
        return messages;
    }

    public String getActionBar() {
        return actionBar;
    }

    public Spigot spigot() {
        return new Spigot();
    }

    public class Spigot {
        public void sendMessage(ChatMessageType position, BaseComponent... components) {
            actionBar = BaseComponent.toPlainText(components);
        }
    }
}
