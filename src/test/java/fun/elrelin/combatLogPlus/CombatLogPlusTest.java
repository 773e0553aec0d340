/*
 * Exercises the CombatLogPlus plug-in end to end: before each test a new Server is built over a
 * JUnit temporary folder, the plug-in is loaded and enabled, and Alice at x 0 and Bob at x 2 join
 * one world. Events go through the plugin manager, whose callEvent returns the same object, so
 * helpers can read whether a handler cancelled or changed it. Time passes only through
 * server.tick(), which runs the scheduled tasks that are due. Outcomes are read from recorded
 * state: messages, action bars, health, inventories and dropped items. Settings change by editing
 * the copied config.yml and then calling start() again or issuing combatlog reload.
 */
package fun.elrelin.combatLogPlus;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.*;
import java.util.*;

import com.sk89q.worldguard.bukkit.WGBukkit;
import com.sk89q.worldguard.protection.flags.Flags;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;
import org.bukkit.*;
import org.bukkit.entity.*;
import org.bukkit.event.Event;
import org.bukkit.event.entity.*;
import org.bukkit.event.player.*;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CombatLogPlusTest {
    static final String EXIT = "§aYou are no longer in combat.";

    @TempDir
    File folder;
    Path config;
    Server server;
    /**
     * A new World per test instance; World compares by identity, so WGBukkit's static per-world
     * map gives each test an empty region manager.
     */
    World world = new World("world");
    Player alice;
    Player bob;

    @BeforeEach
    void start() {
        server = new Server(folder);
        // PluginManager.loadPlugin puts the data folder at plugins/<name> under the world
        // container, so this path assumes the plugin.yml name is CombatLogPlus.
        config = folder.toPath().resolve("plugins/CombatLogPlus/config.yml");
        server.getPluginManager().loadPlugin("plugin.yml");
        alice = join("Alice", world, 0);
        bob = join("Bob", world, 2);
    }

    Player join(String name, World world, double x) {
        Player player = new Player(name, new Location(world, x, 64, 0));
        server.join(player);
        return player;
    }

    <T extends Event> T call(T event) {
        return server.getPluginManager().callEvent(event);
    }

    void hit(Entity damager, Player victim) {
        call(new EntityDamageByEntityEvent(damager, victim));
    }

    boolean cancelled(Player player, String command) {
        return call(new PlayerCommandPreprocessEvent(player, command)).isCancelled();
    }

    boolean use(Player player, Material item) {
        return call(new PlayerInteractEvent(player, new ItemStack(item, 1))).isCancelled();
    }

    // A fight started in the same millisecond as the tick shows one second more
    void assertTimeLeft(int seconds, Player player) {
        // For 20 the pattern is §cIn combat: (20|21)s, and matches() needs the whole bar to fit
        // it.
        assertTrue(player.getActionBar().matches("§cIn combat: (" + seconds + "|" + (seconds + 1) + ")s"));
    }

    void assertUntagged(Player... players) {
        for (Player player : players) {
            assertFalse(cancelled(player, "/spawn"));
        }
    }

    String last(Player player) {
        // Throws IndexOutOfBoundsException when the player has no messages yet.
        return player.getMessages().get(player.getMessages().size() - 1);
    }

    void edit(String from, String to) throws IOException {
        // Replaces every occurrence; if from is absent the file stays unchanged and the test runs
        // on the old values.
        Files.writeString(config, Files.readString(config).replace(from, to));
    }

    @Test
    void startWritesTheBundledConfigOnceAndReadsItFromTheDataFolder() throws IOException {
        assertArrayEquals(getClass().getResourceAsStream("/config.yml").readAllBytes(), Files.readAllBytes(config));
        edit("combat-duration: 20", "combat-duration: 7");
        // Builds a new Server, plug-in and pair of players over the same folder; the edited file
        // must be read, not overwritten.
        start();
        hit(alice, bob);
        server.tick();
        assertTimeLeft(7, bob);
    }

    @Test
    void aHitByAPlayerHisProjectileOrANearbyCrystalTagsBothOncePerFightForTheWorldsTime() {
        // Frank's timer of 30 against Dave's 20 below expects the duration to be set per world.
        World nether = new World("world_nether");
        Player carol = join("Carol", world, 40);
        Player dave = join("Dave", world, 50);
        Player erin = join("Erin", nether, 0);
        Player frank = join("Frank", nether, 8);
        hit(alice, bob);
        hit(bob, alice);
        hit(new Projectile(EntityType.ARROW, dave.getLocation(), carol), dave);
        // Erin at x 0 and Frank at x 8 are each 4 blocks from the crystal; the expected pairing
        // credits the hit on Erin to Frank, the other nearby player.
        hit(new Entity(EntityType.END_CRYSTAL, new Location(nether, 4, 64, 0)), erin);
        server.tick();
        // Each row is a player and the opponent named in his only message; Alice and Bob hit each
        // other twice yet get one message each.
        for (Player[] fight : new Player[][] {{alice, bob}, {bob, alice}, {carol, dave}, {dave, carol}, {erin, frank}}) {
            assertEquals(List.of("§cYou are now in combat with " + fight[1].getName() + "! Do not log out."),
                    fight[0].getMessages());
        }
        assertTimeLeft(20, dave);
        assertTimeLeft(30, frank);
    }

    @Test
    void nobodyIsTaggedInCreativeBySelfDamageWithPvpOffInADisabledWorldOrABlockedRegion() {
        alice.setGameMode(GameMode.CREATIVE);
        hit(alice, bob);
        hit(bob, alice);
        alice.setGameMode(GameMode.SURVIVAL);
        hit(new Projectile(EntityType.ARROW, bob.getLocation(), bob), bob);
        Player carol = join("Carol", new World("creative_world"), 0);
        hit(join("Dave", carol.getWorld(), 2), carol);
        // The spawn region covers x 10 to 19, so Erin at x 12 is inside it and hits with her on
        // either side must tag nobody.
        region("spawn", 10);
        Player erin = join("Erin", world, 12);
        hit(alice, erin);
        hit(erin, bob);
        world.setPVP(false);
        hit(alice, bob);
        assertUntagged(alice, bob, carol, erin);
    }

    @Test
    void theFightEndsWhenTheTimeIsUpAndAToggleSetToFalseStopsItsMessage() throws IOException {
        edit("enable-combat-enter: true", "enable-combat-enter: false");
        // With a duration of 0, the first tick ends the fight.
        edit("combat-duration: 20", "combat-duration: 0");
        server.dispatchCommand(server.getConsoleSender(), "combatlog reload");
        hit(alice, bob);
        assertTrue(cancelled(bob, "/home"));
        server.tick();
        // The enter message is absent because its toggle is false; only the block notice and the
        // exit message arrive.
        assertEquals(List.of("§cYou can't use this command while in combat!", EXIT), bob.getMessages());
        assertEquals("", bob.getActionBar());
        assertFalse(cancelled(bob, "/home"));
    }

    @Test
    void aTaggedPlayersBlockedCommandsAreCancelled() {
        assertFalse(cancelled(alice, "/spawn"));
        hit(alice, bob);
        // Matching ignores case and arguments, while /spawnpoint passes, so the first word must
        // equal spawn rather than start with it.
        assertTrue(cancelled(alice, "/SPAWN now"));
        assertFalse(cancelled(alice, "/spawnpoint spawn"));
        assertEquals(List.of("§cYou are now in combat with Bob! Do not log out.",
                "§cYou can't use this command while in combat!"), alice.getMessages());
    }

    @Test
    void aTaggedPlayersBlockedItemsAreCancelled() {
        assertFalse(use(alice, Material.ENDER_PEARL));
        hit(alice, bob);
        assertTrue(use(alice, Material.ENDER_PEARL));
        assertFalse(use(alice, Material.DIAMOND_SWORD));
        assertFalse(call(new PlayerInteractEvent(alice, null)).isCancelled());
        assertEquals("§cYou can't use this item while in combat!", last(alice));
    }

    @Test
    void aTaggedPlayerCannotWalkIntoADenyEnterRegion() {
        region("arena", 20).setFlag(Flags.DENY_ENTER, true);
        // With the arena at x 20 to 29, the step from 19.5 (block 19) to 20.5 (block 20) crosses
        // into it.
        Location from = new Location(world, 19.5, 64, 0);
        Location to = new Location(world, 20.5, 64, 0);
        assertSame(to, call(new PlayerMoveEvent(bob, from, to)).getTo());
        hit(alice, bob);
        assertSame(from, call(new PlayerMoveEvent(bob, from, to)).getTo());
        assertEquals("§cYou cannot enter this region while in combat!", last(bob));
    }

    // With WorldGuard, a region of the world from x to x + 9
    ProtectedRegion region(String id, double x) {
        // WorldGuard is loaded here, after CombatLogPlus was enabled, so the plug-in must find it
        // when events arrive, not only at enable.
        server.getPluginManager().loadPlugin("com/sk89q/worldguard/bukkit/plugin.yml");
        ProtectedRegion region = new ProtectedRegion(id, new Location(world, x, 0, -9), new Location(world, x + 9, 255, 9));
        WGBukkit.getRegionManager(world).addRegion(region);
        return region;
    }

    @Test
    void aTaggedPlayerWhoLogsOutDropsHisItemsAndDies() {
        ItemStack sword = new ItemStack(Material.DIAMOND_SWORD, 1);
        bob.getInventory().addItem(sword);
        hit(alice, bob);
        server.quit(bob);
        assertEquals("§cBob logged out during combat and was killed!", alice.getMessages().get(1));
        assertEquals(List.of(sword), world.getDroppedItems());
        assertEquals(0, bob.getInventory().getContents().length);
        assertEquals(0, bob.getHealth());
        assertEquals(EXIT, last(alice));
        // The second quit comes after the fight ended and must not punish again; the comma in the
        // filter leaves out the kill announcement and counts only the notice shown on rejoin.
        server.join(bob);
        server.quit(bob);
        server.join(bob);
        assertEquals(1, bob.getMessages().stream().filter(line -> line.contains("logged out during combat,")).count());
    }

    @Test
    void anOpWhoLogsOutIsNotPunishedAndBothAreReleased() {
        bob.getInventory().addItem(new ItemStack(Material.DIAMOND_SWORD, 1));
        bob.setOp(true);
        hit(alice, bob);
        server.quit(bob);
        assertEquals(List.of(), world.getDroppedItems());
        assertEquals(20, bob.getHealth());
        server.join(bob);
        assertEquals(1, bob.getMessages().size());
        assertFalse(cancelled(bob, "/spawn") || cancelled(alice, "/spawn"));
    }

    @Test
    void deathEndsTheFightForBoth() {
        Player carol = join("Carol", world, 4);
        hit(alice, bob);
        // Alice is now in two fights, so Carol's death alone must leave her tagged because of Bob.
        hit(alice, carol);
        call(new PlayerDeathEvent(carol));
        assertTrue(cancelled(alice, "/spawn"));
        call(new PlayerDeathEvent(bob));
        assertEquals(EXIT, last(alice));
        assertFalse(cancelled(alice, "/spawn") || cancelled(bob, "/spawn"));
    }

    @Test
    void reloadReadsTheConfigAgainOnlyForOpsAndOtherArgumentsGetTheUsage() throws IOException {
        edit("- tpa", "- msg");
        server.dispatchCommand(bob, "combatlog reload");
        // The expected /combatlog reload is the usage that Server.dispatchCommand sends, with
        // <command> replaced, when onCommand returns false.
        server.dispatchCommand(bob, "combatlog help");
        hit(alice, bob);
        assertFalse(cancelled(bob, "/msg Alice hi"));
        bob.setOp(true);
        server.dispatchCommand(bob, "combatlog reload");
        assertTrue(cancelled(bob, "/msg Alice hi"));
        assertEquals(List.of("§cYou don't have permission to do that.", "/combatlog reload",
                "§cYou are now in combat with Alice! Do not log out.", "§aCombatLog configuration reloaded.",
                "§cYou can't use this command while in combat!"), bob.getMessages());
    }
}
