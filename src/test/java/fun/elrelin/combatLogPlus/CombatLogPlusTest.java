package fun.elrelin.combatLogPlus;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.bukkit.*;
import org.bukkit.entity.*;
import org.bukkit.event.Event;
import org.bukkit.event.entity.*;
import org.bukkit.event.player.*;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Drives the plug-in as the stand-in host loads it: plugin.yml, onEnable, then events, ticks and command lines. */
class CombatLogPlusTest {
    static final String EXIT = "§aYou are no longer in combat.";

    @TempDir
    File folder;
    Server server;
    World world = new World("world");
    Player alice;
    Player bob;

    @BeforeEach
    void start() {
        server = new Server(folder);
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

    boolean command(Player player, String message) {
        return call(new PlayerCommandPreprocessEvent(player, message)).isCancelled();
    }

    /** One second: 20 ticks, in which the timer task runs once. */
    void second() {
        for (int i = 0; i < 20; i++) {
            server.tick();
        }
    }

    /** A fight started in the same millisecond as the tick shows one second more. */
    void assertTimeLeft(int seconds, Player player) {
        assertTrue(player.getActionBar().matches("§cIn combat: (" + seconds + "|" + (seconds + 1) + ")s"));
    }

    String last(Player player) {
        return player.getMessages().get(player.getMessages().size() - 1);
    }

    void edit(String from, String to) throws IOException {
        Path config = folder.toPath().resolve("plugins/CombatLogPlus/config.yml");
        Files.writeString(config, Files.readString(config).replace(from, to));
    }

    void configure(String from, String to) throws IOException {
        edit(from, to);
        server.dispatchCommand(server.getConsoleSender(), "combatlog reload");
    }

    @Test
    void startWritesTheBundledConfigOnceAndReadsItFromTheDataFolder() throws IOException {
        Path config = folder.toPath().resolve("plugins/CombatLogPlus/config.yml");
        assertArrayEquals(getClass().getResourceAsStream("/config.yml").readAllBytes(), Files.readAllBytes(config));
        edit("combat-duration: 20", "combat-duration: 7");
        start();
        hit(alice, bob);
        second();
        assertTimeLeft(7, bob);
    }

    @Test
    void aHitByAPlayerHisProjectileOrANearbyCrystalTagsBoth() {
        Player carol = join("Carol", world, 40);
        Player dave = join("Dave", world, 50);
        Player erin = join("Erin", world, 100);
        Player frank = join("Frank", world, 113);
        hit(alice, bob);
        hit(new Projectile(EntityType.ARROW, dave.getLocation(), carol), dave);
        hit(new Entity(EntityType.END_CRYSTAL, new Location(world, 104, 64, 0)), frank);
        second();
        for (Player[] fight : new Player[][] {{alice, bob}, {bob, alice}, {carol, dave}, {dave, carol}, {erin, frank}}) {
            assertEquals(List.of("§cYou are now in combat with " + fight[1].getName() + "! Do not log out."),
                    fight[0].getMessages());
            assertTimeLeft(20, fight[0]);
        }
    }

    @Test
    void nobodyIsTaggedInCreativeBySelfDamageWithPvpOffOrInADisabledWorld() {
        alice.setGameMode(GameMode.CREATIVE);
        hit(alice, bob);
        hit(bob, alice);
        alice.setGameMode(GameMode.SURVIVAL);
        hit(new Projectile(EntityType.ARROW, bob.getLocation(), bob), bob);
        Player carol = join("Carol", new World("creative_world"), 0);
        hit(join("Dave", carol.getWorld(), 2), carol);
        world.setPVP(false);
        hit(alice, bob);
        second();
        for (Player player : List.of(alice, bob, carol)) {
            assertEquals(List.of(), player.getMessages());
            assertEquals("", player.getActionBar());
        }
    }

    @Test
    void theEnterMessageComesOncePerFightAndAWorldTimerOverridesTheDuration() {
        hit(alice, bob);
        hit(bob, alice);
        Player carol = join("Carol", new World("world_nether"), 0);
        hit(join("Dave", carol.getWorld(), 2), carol);
        second();
        assertEquals(1, alice.getMessages().size());
        assertEquals(1, bob.getMessages().size());
        assertTimeLeft(30, carol);
    }

    @Test
    void aToggleSetToFalseStopsItsMessageButNotTheTag() throws IOException {
        configure("enable-combat-enter: true", "enable-combat-enter: false");
        hit(alice, bob);
        second();
        assertEquals(List.of(), alice.getMessages());
        assertTimeLeft(20, alice);
    }

    @Test
    void theFightEndsWhenTheTimeIsUp() throws IOException {
        configure("combat-duration: 20", "combat-duration: 0");
        hit(alice, bob);
        second();
        assertEquals(EXIT, last(bob));
        assertEquals("", bob.getActionBar());
        assertFalse(command(bob, "/spawn"));
    }

    @Test
    void aTaggedPlayersBlockedCommandsAreCancelled() {
        assertFalse(command(alice, "/spawn"));
        hit(alice, bob);
        assertTrue(command(alice, "/SPAWN now"));
        assertFalse(command(alice, "/spawnpoint"));
        assertFalse(command(alice, "/msg Bob spawn"));
        assertEquals(List.of("§cYou are now in combat with Bob! Do not log out.",
                "§cYou can't use this command while in combat!"), alice.getMessages());
    }

    @Test
    void aTaggedPlayersBlockedItemsAreCancelled() {
        ItemStack pearl = new ItemStack(Material.ENDER_PEARL, 1);
        assertFalse(call(new PlayerInteractEvent(alice, pearl)).isCancelled());
        hit(alice, bob);
        assertTrue(call(new PlayerInteractEvent(alice, pearl)).isCancelled());
        assertFalse(call(new PlayerInteractEvent(alice, new ItemStack(Material.DIAMOND_SWORD, 1))).isCancelled());
        assertFalse(call(new PlayerInteractEvent(alice, null)).isCancelled());
        assertEquals(2, alice.getMessages().size());
        assertEquals("§cYou can't use this item while in combat!", last(alice));
    }

    @Test
    void aTaggedPlayerWhoLogsOutDropsHisItemsAndDies() {
        Player carol = join("Carol", world, 40);
        ItemStack sword = new ItemStack(Material.DIAMOND_SWORD, 1);
        ItemStack apples = new ItemStack(Material.GOLDEN_APPLE, 5);
        bob.getInventory().addItem(sword, apples);
        hit(alice, bob);
        server.quit(bob);
        assertEquals("§cBob logged out during combat and was killed!", last(carol));
        assertEquals(List.of(sword, apples), world.getDroppedItems());
        assertTrue(Arrays.stream(bob.getInventory().getContents()).allMatch(Objects::isNull));
        assertEquals(0, bob.getHealth());
        assertEquals(EXIT, last(alice));
        assertFalse(command(alice, "/spawn"));
        server.join(bob);
        server.quit(bob);
        server.join(bob);
        String rejoin = "§cYou logged out during combat, so you were killed and lost your items.";
        assertEquals(1, bob.getMessages().stream().filter(rejoin::equals).count());
    }

    @Test
    void anOpWhoLogsOutIsNotPunishedAndBothAreReleased() {
        ItemStack sword = new ItemStack(Material.DIAMOND_SWORD, 1);
        bob.getInventory().addItem(sword);
        bob.setOp(true);
        hit(alice, bob);
        server.quit(bob);
        assertEquals(List.of(), world.getDroppedItems());
        assertSame(sword, bob.getInventory().getContents()[0]);
        assertEquals(20, bob.getHealth());
        assertEquals(EXIT, last(alice));
        server.join(bob);
        assertFalse(command(bob, "/spawn"));
        assertFalse(command(alice, "/spawn"));
        assertEquals(1, bob.getMessages().size());
    }

    @Test
    void deathEndsTheFightForBoth() {
        hit(alice, bob);
        call(new PlayerDeathEvent(bob));
        assertEquals(EXIT, last(alice));
        assertFalse(command(alice, "/spawn"));
        assertFalse(command(bob, "/spawn"));
    }

    @Test
    void reloadByAnOpReadsTheConfigAgain() throws IOException {
        edit("- tpa", "- msg");
        alice.setOp(true);
        server.dispatchCommand(alice, "combatlog reload");
        assertEquals("§aCombatLog configuration reloaded.", last(alice));
        hit(alice, bob);
        assertTrue(command(bob, "/msg Alice hi"));
    }

    @Test
    void reloadIsRefusedWithoutPermissionAndOtherArgumentsGetTheUsage() throws IOException {
        edit("- tpa", "- msg");
        server.dispatchCommand(bob, "combatlog reload");
        assertEquals("§cYou don't have permission to do that.", last(bob));
        hit(alice, bob);
        assertFalse(command(bob, "/msg Alice hi"));
        server.dispatchCommand(bob, "combatlog");
        server.dispatchCommand(bob, "combatlog help");
        assertEquals(List.of("/combatlog reload", "/combatlog reload"), bob.getMessages().subList(2, 4));
    }
}
