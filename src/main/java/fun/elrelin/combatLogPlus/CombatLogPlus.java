/*
 * Tags two players as in combat when one damages the other, and stores each tag as an expiry time.
 * While tagged, a player cannot use listed commands or items, or walk into WorldGuard deny-enter
 * regions. Damage events start or restart tags and record who fought whom. A once-per-second task
 * shows the countdown on the action bar and clears tags that have expired or belong to offline
 * players. Quitting while tagged drops a non-op's inventory and kills them; quit, death and expiry
 * all release the opponent once no other tagged player still points at them.
 */
package fun.elrelin.combatLogPlus;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.projectiles.ProjectileSource;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * The plugin is also its own listener, so one instance holds both the settings read from the
 * config and all combat state.
 */
public class CombatLogPlus extends JavaPlugin implements Listener {
    /**
     * Maps a player UUID to the tag's expiry in epoch milliseconds; every handler treats having a
     * key here as being in combat.
     */
    private final Map<UUID, Long> combatTimers = new HashMap<>();
    /**
     * Each side maps only to its most recent opponent, so a third attacker overwrites the victim's
     * earlier pairing.
     */
    private final Map<UUID, UUID> combatOpponents = new HashMap<>(); // Track who is in combat with whom
    /**
     * Set to true once the enter message has gone out; it is cleared along with the tag, so the
     * next fight sends the message again.
     */
    private final Map<UUID, Boolean> combatMessageSent = new HashMap<>(); // Track if combat message has been sent
    /**
     * Held only in memory, so a server restart loses any pending rejoin notices.
     */
    private final Set<UUID> recentlyCombatLogged = new HashSet<>(); // Track recently combat-logged players
    private List<String> blockedCommands;
    private List<String> blockedItems;
    private List<String> combatBlockedRegions;
    private List<String> disabledWorlds; // Worlds where combat tagging is disabled
    /**
     * Maps a world name to a tag length in seconds and is rebuilt on each load; worlds not listed
     * use defaultCombatDuration.
     */
    private Map<String, Integer> worldTimers = new HashMap<>();
    private int defaultCombatDuration;
    private boolean requireDamage;
    private String msgCombatEnter, msgCombatExit, msgCombatLog, msgCombatLogRejoin, msgCommandBlocked, msgItemBlocked, msgActionBar;
    private boolean showEnter, showExit, showLog, showLogRejoin, showCmdBlock, showItemBlock;

    @Override
    public void onEnable() {
        // Writes the bundled config only when none exists, so loadConfig always has a file to
        // read.
        saveDefaultConfig();
        // Runs before the events are registered, so no handler ever sees the list fields while
        // they are still null.
        loadConfig();
        getServer().getPluginManager().registerEvents(this, this);
        // Start a repeating task to check combat timers every second for the action bar
        startCombatTimerTask();
    }
    private void loadConfig() {
        FileConfiguration config = getConfig();
        // getStringList returns an empty list for a missing key, so a list absent from the config
        // blocks nothing.
        blockedCommands = config.getStringList("blocked-commands");
        blockedItems = config.getStringList("blocked-items");
        combatBlockedRegions = config.getStringList("combat-blocked-regions");
        disabledWorlds = config.getStringList("disabled-worlds");
        // The value is in seconds and defaults to 20 when the key is missing.
        defaultCombatDuration = config.getInt("combat-duration", 20);
        requireDamage = config.getBoolean("require-damage", true);
        // Messages & color & toggles
        msgCombatEnter = color(config.getString("messages.combat-enter"));
        msgCombatExit = color(config.getString("messages.combat-exit"));
        msgCombatLog = color(config.getString("messages.combat-log"));
        msgCombatLogRejoin = color(config.getString("messages.combat-log-rejoin"));
        msgCommandBlocked = color(config.getString("messages.command-blocked"));
        msgItemBlocked = color(config.getString("messages.item-blocked"));
        // The timer task replaces %time% in the action-bar text with the seconds left; %player% in
        // the enter and log texts is replaced with a player name.
        msgActionBar = color(config.getString("messages.action-bar"));
        showEnter = config.getBoolean("messages.enable-combat-enter", true);
        showExit = config.getBoolean("messages.enable-combat-exit", true);
        showLog = config.getBoolean("messages.enable-combat-log", true);
        showLogRejoin = config.getBoolean("messages.enable-combat-log-rejoin", true);
        showCmdBlock = config.getBoolean("messages.enable-command-blocked", true);
        showItemBlock = config.getBoolean("messages.enable-item-blocked", true);
        // Per-world timers
        worldTimers.clear();
        // Each key under combat-timers is a world name: for example, combat-timers.world_nether:
        // 30 gives 30-second tags in that world. The map is cleared first, so a reload drops
        // worlds that were removed from the file.
        if (config.isConfigurationSection("combat-timers")) {
            for (String world : config.getConfigurationSection("combat-timers").getKeys(false)) {
                worldTimers.put(world, config.getInt("combat-timers." + world));
            }
        }
    }

    /**
     * A null becomes an empty string, so a missing message key never causes a NullPointerException
     * in replace or when sending. Codes such as &c are turned into colour codes.
     */
    private String color(String s) {
        return s == null ? "" : ChatColor.translateAlternateColorCodes('&', s);
    }

    /**
     * Periodically checks combat timers and updates the action bar for involved players.
     */
    private void startCombatTimerTask() {
        // The task runs synchronously on the main server thread, starting at once and repeating
        // every 20 ticks, so the maps are only touched from the same thread as the event handlers.
        new BukkitRunnable() {
            @Override
            public void run() {
                long now = System.currentTimeMillis();
                // Uses an explicit iterator so entries can be removed during the loop without a
                // ConcurrentModificationException.
                Iterator<Map.Entry<UUID, Long>> iter = combatTimers.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<UUID, Long> entry = iter.next();
                    UUID uuid = entry.getKey();
                    Player player = Bukkit.getPlayer(uuid);
                    // An offline player falls through to the else branch, so their tag is dropped
                    // silently even before it expires.
                    if (player != null && now < entry.getValue()) {
                        // Still in combat
                        int remaining = (int) ((entry.getValue() - now) / 1000) + 1;
                        // Integer division rounds down, so adding 1 gives a ceiling-like count:
                        // 4500 ms left shows 4 + 1 = 5, and exactly 5000 ms shows 6.
                        sendActionBar(player, msgActionBar.replace("%time%", String.valueOf(remaining)));
                    } else {
                        // Combat ended
                        if (player != null && showExit) {
                            player.sendMessage(msgCombatExit);
                            // Sending empty text clears the countdown from the action bar.
                            sendActionBar(player, "");
                        }
                        // Remove from opponents/message tracking
                        combatOpponents.remove(uuid);
                        combatMessageSent.remove(uuid);
                        // Only this player's entries are cleared; the opponent keeps their own
                        // tag, which runs out on its own clock.
                        iter.remove();
                    }
                }
            }
        }.runTaskTimer(this, 0L, 20L); // Run every second
    }

    /**
     * Sends an action bar message to the player (Spigot API).
     */
    private void sendActionBar(Player player, String message) {
        if (player != null) {
            // A null message is sent as empty text, which is the form the callers use to clear the
            // bar.
            player.spigot().sendMessage(ChatMessageType.ACTION_BAR, new TextComponent(message == null ? "" : message));
        }
    }

    /**
     * MONITOR with ignoreCancelled sees the final outcome of the hit, so hits cancelled by other
     * plugins never tag anyone.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityDamageByEntity(EntityDamageByEntityEvent event) {
        // Only players can be tagged as victims; damage to mobs is ignored.
        if (!(event.getEntity() instanceof Player victim)) return;
        // Do not tag players in Creative mode (victim)
        if (victim.getGameMode() == GameMode.CREATIVE) return;
        // Stays null when the damager is none of the cases below (for example a mob or a
        // non-player shooter), and the hit is then ignored.
        Player attacker = null;
        // Handle player-to-player damage
        if (event.getDamager() instanceof Player damager) {
            attacker = damager;
        }
        // Handle projectile-based damage (arrows, tridents, etc.)
        else if (event.getDamager() instanceof Projectile projectile) {
            ProjectileSource shooter = projectile.getShooter();
            if (shooter instanceof Player shooterPlayer) {
                attacker = shooterPlayer;
            }
        }
        // Handle End Crystal damage (the first player found near the crystal counts as attacker)
        else if (event.getDamager().getType() == EntityType.END_CRYSTAL) {
            // The search box reaches 8 blocks each way from the crystal. The first other player
            // returned is taken as the attacker, whether or not they placed or hit the crystal.
            for (Entity nearby : event.getDamager().getNearbyEntities(8, 8, 8)) {
                if (nearby instanceof Player nearbyPlayer && !nearby.equals(victim)) {
                    attacker = nearbyPlayer;
                    break;
                }
            }
        }
        // Prevent self-tagging (do not tag if attacker is victim)
        if (attacker == null || attacker.equals(victim)) return;
        // Do not tag players in Creative mode (attacker)
        if (attacker.getGameMode() == GameMode.CREATIVE) return;
        // PvP must be enabled in the world
        if (!attacker.getWorld().getPVP()) return;
        // If damage must be verified, ensure only actual damage triggers combat tagging
        if (requireDamage && !(event.getDamager() instanceof Player)
                && !(event.getDamager() instanceof Projectile)
                && event.getDamager().getType() != EntityType.END_CRYSTAL) return;
        // The victim's world decides both the disabled-world check and the tag length. A player on
        // either side standing in a listed region cancels the tag for both.
        String world = victim.getWorld().getName();
        // Check if combat tagging is disabled in this world
        if (disabledWorlds.contains(world)) {
            return;
        }
        // Do not tag players standing in a combat-blocked region
        if (isInCombatBlockedRegion(victim) || isInCombatBlockedRegion(attacker)) return;
        // Get per-world timer duration
        int duration = worldTimers.getOrDefault(world, defaultCombatDuration);
        // The 1000L forces long arithmetic. For example, a 20-second world at now = 1,000,000 ms
        // gives an expiry of 1,020,000.
        long expire = System.currentTimeMillis() + duration * 1000L;
        // Start or extend combat timers
        combatTimers.put(victim.getUniqueId(), expire);
        // put overwrites the old value, so every qualifying hit restarts both players' clocks from
        // now, and both players share one expiry.
        combatTimers.put(attacker.getUniqueId(), expire);
        // Track opponents for later death/log logic
        combatOpponents.put(victim.getUniqueId(), attacker.getUniqueId());
        // Both directions are recorded so that whichever side dies or quits first can find the
        // other.
        combatOpponents.put(attacker.getUniqueId(), victim.getUniqueId());
        // Send combat enter message only ONCE per combat session for each player
        if (!combatMessageSent.getOrDefault(victim.getUniqueId(), false) && showEnter) {
            victim.sendMessage(msgCombatEnter.replace("%player%", attacker.getName()));
            combatMessageSent.put(victim.getUniqueId(), true);
        }
        // Each side is checked separately, so a player who was already tagged in another fight
        // gets no second enter message.
        if (!combatMessageSent.getOrDefault(attacker.getUniqueId(), false) && showEnter) {
            attacker.sendMessage(msgCombatEnter.replace("%player%", victim.getName()));
            combatMessageSent.put(attacker.getUniqueId(), true);
        }
    }

    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        // Move events also fire when a player only turns their head. The block comparison below
        // skips those and steps within one block, which keeps region lookups off most events.
        Location from = event.getFrom();
        Location to = event.getTo();
        // Only check if player moved to a different block
        if (from.getBlock().equals(to.getBlock())) return;
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        // Only check if player is in combat
        if (!combatTimers.containsKey(uuid)) return;
        // Check if destination region has deny-enter flag
        if (hasDenyEnterFlag(to)) {
            // Cancel movement by teleporting back to previous location
            event.setTo(from);
            // setTo(from) above holds the player at their previous position. Untagged players
            // enter such regions freely because of the containsKey check.
            player.sendMessage(ChatColor.RED + "You cannot enter this region while in combat!");
        }
    }
    /**
     * Returns true if player is inside a WorldGuard region that blocks combat (uses config list).
     */
    private boolean isInCombatBlockedRegion(Player player) {
        // The reflective lookups are repeated on every call. Any failure, including WGBukkit not
        // being on the class path, is logged and treated as "not blocked".
        try {
            if (Bukkit.getPluginManager().getPlugin("WorldGuard") == null) {
                return false;
            }
            // Use reflection to avoid compile-time dependency on WorldGuard.
            Class<?> wgBukkitClass = Class.forName("com.sk89q.worldguard.bukkit.WGBukkit");
            Method getRegionManager = wgBukkitClass.getMethod("getRegionManager", World.class);
            Object rm = getRegionManager.invoke(null, player.getWorld());
            if (rm == null) {
                return false;
            }
            Method getApplicableRegions = rm.getClass().getMethod("getApplicableRegions", Location.class);
            Object applicableRegions = getApplicableRegions.invoke(rm, player.getLocation());
            if (applicableRegions == null) {
                return false;
            }
            Method getRegions = applicableRegions.getClass().getMethod("getRegions");
            java.util.Collection<?> regions = (java.util.Collection<?>) getRegions.invoke(applicableRegions);
            if (regions == null || regions.isEmpty()) {
                return false;
            }
            for (Object region : regions) {
                Method getId = region.getClass().getMethod("getId");
                String regionId = (String) getId.invoke(region);
                // Region ids are compared exactly against combat-blocked-regions, so the case must
                // match.
                if (combatBlockedRegions.contains(regionId)) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            getLogger().warning("Error checking combat-blocked regions: " + e.getMessage());
            return false;
        }
    }

    /**
     * Returns true if the location is in a WorldGuard region with the deny-enter flag set to true.
     */
    private boolean hasDenyEnterFlag(Location location) {
        try {
            if (Bukkit.getPluginManager().getPlugin("WorldGuard") == null) {
                return false;
            }
            
            Class<?> wgBukkitClass = Class.forName("com.sk89q.worldguard.bukkit.WGBukkit");
            Method getRegionManager = wgBukkitClass.getMethod("getRegionManager", World.class);
            Object rm = getRegionManager.invoke(null, location.getWorld());
            if (rm == null) {
                return false;
            }
            
            Method getApplicableRegions = rm.getClass().getMethod("getApplicableRegions", Location.class);
            Object applicableRegions = getApplicableRegions.invoke(rm, location);
            if (applicableRegions == null) {
                return false;
            }
            
            Method getRegions = applicableRegions.getClass().getMethod("getRegions");
            java.util.Collection<?> regions = (java.util.Collection<?>) getRegions.invoke(applicableRegions);
            if (regions == null || regions.isEmpty()) {
                return false;
            }
            
            // Check each region for deny-enter flag
            for (Object region : regions) {
                // Each region has its own try, so a region whose flag cannot be read is skipped
                // rather than ending the whole check.
                try {
                    Method getFlag = region.getClass().getMethod("getFlag", Class.forName("com.sk89q.worldguard.protection.flags.Flag"));
                    Class<?> flagsClass = Class.forName("com.sk89q.worldguard.protection.flags.Flags");
                    java.lang.reflect.Field denyEnterField = flagsClass.getField("DENY_ENTER");
                    Object denyEnterFlag = denyEnterField.get(null);
                    Object flagValue = getFlag.invoke(region, denyEnterFlag);
                    // Only a value equal to Boolean true counts; any other flag value leaves entry
                    // allowed.
                    if (flagValue != null && flagValue.equals(true)) {
                        return true;
                    }
                } catch (Exception e) {
                    // Continue to next region
                }
            }
            return false;
        } catch (Exception e) {
            getLogger().warning("Error checking deny-enter flag: " + e.getMessage());
            return false;
        }
    }
    @EventHandler
    public void onPlayerCommand(PlayerCommandPreprocessEvent event) {
        Player player = event.getPlayer();
        if (!combatTimers.containsKey(player.getUniqueId())) return;
        // Takes the first word of the message, slash included: "/Home bed" gives "/home", which
        // matches a blocked entry written as "home".
        String cmd = event.getMessage().split(" ")[0].toLowerCase();
        for (String blocked : blockedCommands) {
            // Blocked entries are listed without the leading slash; comparison is case-insensitive
            if (cmd.equalsIgnoreCase("/" + blocked)) {
                // Cancelling stops the command from running, and the return ends the loop at the
                // first match.
                event.setCancelled(true);
                if (showCmdBlock) {
                    player.sendMessage(msgCommandBlocked);
                }
                return;
            }
        }
    }
    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        if (!combatTimers.containsKey(player.getUniqueId())) return;
        ItemStack item = event.getItem();
        // Interactions with an empty hand carry no item and are never blocked.
        if (item == null) return;
        String name = item.getType().toString().toLowerCase();
        // Material names are lowercased (ENDER_PEARL becomes ender_pearl), and contains is
        // case-sensitive, so config entries must be written in lowercase.
        if (blockedItems.contains(name)) {
            event.setCancelled(true);
            if (showItemBlock) {
                player.sendMessage(msgItemBlocked);
            }
        }
    }
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        if (!combatTimers.containsKey(uuid)) return;
        // Ops leave without any penalty but still release their opponent, using the same rule as
        // non-ops.
        if (player.isOp()) {
            // OP: Remove from combat tagging and all opponents
            UUID opponentId = combatOpponents.remove(uuid);
            // The opponent is freed only if no tagged player still maps to them. Example: A fought
            // B, then C hit B, giving A->B, B->C and C->B. When A quits, C still maps to B, so B
            // stays tagged. The quitter's own entry was removed just before, so it reads as null
            // here.
            if (opponentId != null && combatTimers.keySet().stream().map(combatOpponents::get).noneMatch(opponentId::equals)) {
                Player opponent = Bukkit.getPlayer(opponentId);
                // If the opponent is offline, their entries stay, and the timer task removes them
                // on its next run.
                if (opponent != null) {
                    combatTimers.remove(opponentId);
                    combatMessageSent.remove(opponentId);
                    if (showExit) {
                        opponent.sendMessage(msgCombatExit);
                        sendActionBar(opponent, "");
                    }
                }
            }
            combatTimers.remove(uuid);
            combatMessageSent.remove(uuid);
            // Do NOT drop items or kill
            return;
        }
        // Non-op: Drop items and kill
        if (showLog) {
            // The broadcast is sent before the items drop.
            Bukkit.broadcastMessage(msgCombatLog.replace("%player%", player.getName()));
        }
        // Each non-empty slot is dropped at the quit location, and the inventory is cleared
        // afterwards so nothing stays with the player.
        for (ItemStack item : player.getInventory().getContents()) {
            if (item != null && item.getType() != Material.AIR) {
                player.getWorld().dropItemNaturally(player.getLocation(), item);
            }
        }
        player.getInventory().clear();
        // Setting health to 0 kills the player as they leave.
        player.setHealth(0);
        // Mark as recently combat-logged for rejoin message
        recentlyCombatLogged.add(uuid);
        // Remove from opponent tracking and send message
        UUID opponentId = combatOpponents.remove(uuid);
        // Same release rule as for ops. The quitter's tag is removed last, after
        // recentlyCombatLogged is set for onPlayerJoin.
        if (opponentId != null && combatTimers.keySet().stream().map(combatOpponents::get).noneMatch(opponentId::equals)) {
            Player opponent = Bukkit.getPlayer(opponentId);
            if (opponent != null) {
                combatTimers.remove(opponentId);
                combatMessageSent.remove(opponentId);
                if (showExit) {
                    opponent.sendMessage(msgCombatExit);
                    sendActionBar(opponent, "");
                }
            }
        }
        combatTimers.remove(uuid);
        combatMessageSent.remove(uuid);
    }
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // remove returns true only if the UUID was present, so the notice is shown at most once
        // per combat log.
        if (recentlyCombatLogged.remove(player.getUniqueId())) {
            if (showLogRejoin) {
                player.sendMessage(msgCombatLogRejoin);
            }
        }
    }
    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent event) {
        Player player = event.getEntity();
        UUID uuid = player.getUniqueId();
        // Deaths of untagged players change nothing.
        if (!combatTimers.containsKey(uuid)) return;
        // Remove from opponent tracking and send message
        UUID opponentId = combatOpponents.remove(uuid);
        // Same release rule as in onPlayerQuit: the opponent leaves combat only when no remaining
        // tag points at them.
        if (opponentId != null && combatTimers.keySet().stream().map(combatOpponents::get).noneMatch(opponentId::equals)) {
            Player opponent = Bukkit.getPlayer(opponentId);
            if (opponent != null) {
                combatTimers.remove(opponentId);
                combatMessageSent.remove(opponentId);
                if (showExit) {
                    opponent.sendMessage(msgCombatExit);
                    sendActionBar(opponent, "");
                }
            }
        }
        combatTimers.remove(uuid);
        combatMessageSent.remove(uuid);
    }

    /**
     * Handles the /combatlog reload command.
     */
    @Override
    public boolean onCommand(org.bukkit.command.CommandSender sender, org.bukkit.command.Command command, String label, String[] args) {
        // Any other subcommand, or none, returns false, and Bukkit answers that with the command's
        // usage text.
        if (command.getName().equalsIgnoreCase("combatlog")) {
            if (args.length > 0 && args[0].equalsIgnoreCase("reload")) {
                // Either the permission node or op status is enough to reload.
                if (!sender.hasPermission("combatlog.reload") && !sender.isOp()) {
                    sender.sendMessage(ChatColor.RED + "You don't have permission to do that.");
                    return true;
                }
                // reloadConfig rereads the file from disk and loadConfig rebuilds the fields;
                // existing tags keep their current expiry times.
                reloadConfig();
                loadConfig();
                sender.sendMessage(ChatColor.GREEN + "CombatLog configuration reloaded.");
                return true;
            }
        }
        return false;
    }
}
