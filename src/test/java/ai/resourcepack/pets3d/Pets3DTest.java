/*
 * Drives the plug-in end to end. Each test gets a fresh StandInServer in a temporary folder, with
 * the plug-in loaded and Alex joined. The tests issue /pet commands, advance ticks, and then check
 * the engine's models, the world's entities, the tennis balls in inventories and the printed
 * lines. The helpers find models by name under "3dpets/", count ball stacks and tick until a
 * condition holds or a limit runs out.
 */
package ai.resourcepack.pets3d;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.resourcepack.engine3d.api.ModelInstance;
import ai.resourcepack.pets3d.ball.TennisBall;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;
import standin.StandInServer;

/** The plug-in as the stand-in server loads it from plugin.yml, one job at a time. */
class Pets3DTest {

    @TempDir
    File folder;

    /**
     * Every line the server prints, in order, such as "[Alex] ...", "[console] ..." or "[sound]
     * ..."; tests often read the last one or two.
     */
    final List<String> lines = new ArrayList<>();
    StandInServer server;
    StandInPlayer alex;

    @BeforeEach
    void start() throws Exception {
        server = new StandInServer(folder, lines::add);
        server.load();
        alex = server.join("Alex");
    }

    List<ModelInstance> models(String name) {
        // A name such as "labrador" matches only the model "3dpets/labrador".
        return server.engine.models().stream().filter(m -> m.model().equals("3dpets/" + name)).toList();
    }

    ModelInstance dog() {
        // Fails with an index error when no labrador is out, so tests call it only after a summon.
        return models("labrador").get(0);
    }

    long balls(StandInPlayer player) {
        // Counts stacks, not items, and empty slots come back as null, which TennisBall.is
        // rejects; a stack of two balls counts as 1.
        return Arrays.stream(player.getInventory().getContents()).filter(TennisBall::is).count();
    }

    List<Entity> items() {
        return server.world.getEntities().stream().filter(e -> e.getType() == EntityType.ITEM).toList();
    }

    void tickUntil(BooleanSupplier done, int most) {
        // The condition is checked before each tick, so one that already holds costs no ticks;
        // with most 100, at most 100 ticks pass before the final assert.
        for (int i = 0; i < most && !done.getAsBoolean(); i++) server.tick();
        assertTrue(done.getAsBoolean(), "not within " + most + " ticks");
    }

    void walk(double x, double z, float yaw) {
        // Always at height 64 with pitch 0; yaw 0 faces +z.
        alex.teleport(new Location(server.world, x, 64, z, yaw, 0));
    }

    @Test
    void summonedPetFollowsAndGoesHome() {
        server.command(alex, "pet summon");
        server.command(alex, "pet summon");
        assertEquals(1, models("labrador").size(), "a second summon replaces the pet");
        walk(12.5, 0.5, 0);
        // The pet must catch up to within 3 blocks of the owner, who is 12 blocks away along x, in
        // at most 100 ticks.
        tickUntil(() -> dog().location().distance(alex.getLocation()) < 3, 100);
        server.command(alex, "pet home");
        assertEquals(List.of(), server.engine.models());
        assertTrue(server.world.getEntities().isEmpty(), "brain and display removed");
        server.command(alex, "pet home");
        // A second home with no pet out gets the reply as the newest line.
        assertEquals("[Alex] You have no pet out.", lines.get(lines.size() - 1));
    }

    @Test
    void petGoesWhenOwnerLeavesOrLegsAreGone() {
        server.command(alex, "pet summon");
        // Quitting alone must remove the model, with no tick in between.
        server.quit(alex);
        assertEquals(List.of(), server.engine.models());
        StandInPlayer bea = server.join("Bea");
        server.command(bea, "pet summon");
        // Killing the wolves, which are the brain entities, must take the model with them within
        // one tick.
        server.world.getEntities().stream().filter(e -> e.getType() == EntityType.WOLF).forEach(Entity::remove);
        server.tick();
        assertEquals(List.of(), server.engine.models());
    }

    @Test
    void sitsOnCommandAndOwnTouchOnly() {
        server.command(alex, "pet summon");
        server.command(alex, "pet sit");
        // Two ticks let the engine's model tick pick up the new state before it is read.
        server.tick(2);
        assertEquals("sit", dog().state());
        // A touch from another player, here a newly joined Bea, must not stand the pet up.
        server.touch(server.join("Bea"));
        server.tick(2);
        assertEquals("sit", dog().state());
        server.touch(alex);
        server.tick(2);
        assertEquals("idle", dog().state());
        server.command(alex, "pet throw");
        server.touch(alex);
        server.tick(2);
        // Once a fetch is on, the owner's touch no longer toggles sitting.
        assertNotEquals("sit", dog().state());
    }

    @Test
    void fetchesByCommandAndDropsTheBallForItsOwner() {
        server.command(alex, "pet summon");
        server.command(alex, "pet throw");
        assertEquals(1, models("ball").size());
        // The fetch is over when Alex holds exactly one ball stack, and it must be over within 400
        // ticks.
        tickUntil(() -> balls(alex) == 1, 400);
        assertTrue(lines.stream().anyMatch(l -> l.startsWith("[sound] ENTITY_FOX_BITE")));
        assertEquals(List.of(), models("ball"));
        server.command(alex, "pet throw 5");
        // A second throw is accepted only because the first fetch ended, and it puts a ball model
        // out again.
        assertEquals(1, models("ball").size(), "a new throw starts once the fetch is over");
    }

    @Test
    void throwsNothingWhereNothingCanRestAndRefusesBadWords() {
        server.command(alex, "pet summon");
        walk(40.5, 40.5, 0);
        // A throw from (40.5, 40.5) must produce no ball model at all.
        server.command(alex, "pet throw");
        assertEquals(List.of(), models("ball"));
        server.command(alex, "pet throw far");
        server.command(alex, "pet fly");
        String usage = "[Alex] /pet summon|home|sit|throw [far]|debug";
        // "far" fails as a number and "fly" hits default; both return false, so the two newest
        // lines are the same usage text.
        assertEquals(List.of(usage, usage), lines.subList(lines.size() - 2, lines.size()));
    }

    @Test
    void chasesAThrownBallThenFetchesIt() {
        alex.getInventory().addItem(new TennisBall().item());
        server.command(alex, "pet summon");
        server.throwBall(alex);
        server.tick(3);
        assertEquals("run", dog().state());
        // Within 40 ticks the snowball throw must become a ball model that the pet can fetch.
        tickUntil(() -> models("ball").size() == 1, 40);
        tickUntil(() -> balls(alex) == 1, 400);
        server.throwBall(alex);
        server.command(alex, "pet home");
        server.tick(60);
        assertEquals(1, balls(alex));
        // The pet is sent home while the second ball is still in flight; the ball must come back
        // to Alex exactly once and leave no dropped item.
        assertEquals(List.of(), items(), "a ball handed back mid-flight does not land too");
    }

    @Test
    void thrownBallLiesWithNoPetAndComesBackFromTheVoid() {
        alex.getInventory().addItem(new TennisBall().item());
        server.throwBall(alex);
        // With no pet out, the thrown ball lands as a dropped item entity that is still a tennis
        // ball.
        tickUntil(() -> items().size() == 1, 40);
        assertTrue(TennisBall.is(((Item) items().get(0)).getItemStack()));

        StandInPlayer bea = server.join("Bea");
        bea.getInventory().addItem(new TennisBall().item());
        bea.teleport(new Location(server.world, 0.5, 64, 40.5));
        server.command(bea, "pet summon");
        server.throwBall(bea);
        // The throw takes the ball out of Bea's inventory at once, before any tick.
        assertEquals(0, balls(bea));
        tickUntil(() -> balls(bea) == 1, 200);
        assertEquals(List.of(), models("ball"));
    }

    @Test
    void sitsByItselfWhenOwnerStandsStillAndStandsWhenOwnerWalksOff() {
        server.command(alex, "pet summon");
        // Standing still long enough makes the pet sit by itself; the limit of 8000 ticks bounds
        // the wait.
        tickUntil(() -> dog().state().equals("sit"), 8000);
        walk(20.5, 0.5, 0);
        server.tick(3);
        assertNotEquals("sit", dog().state());
    }

    @Test
    void debugSendsActionBarLines() {
        server.command(alex, "pet summon");
        server.command(alex, "pet debug");
        server.tick(10);
        assertTrue(lines.contains("[Alex] Pet debug is now on."));
        // With debug on, the action bar lines start with the model's state, which here is "idle".
        assertTrue(lines.stream().anyMatch(l -> l.startsWith("[Alex, action bar] idle")), lines.toString());
    }

    @Test
    void petWhoseDisplayIsKilledIsReplaced() {
        server.command(alex, "pet summon");
        server.command(alex, "pet throw");
        // Killing the display entities in the middle of a fetch must, within 2 ticks, return the
        // ball and leave one new, valid labrador with exactly one brain and one display.
        server.killDisplays();
        server.tick(2);
        assertEquals(1, balls(alex), "the ball that was out is handed back");
        assertEquals(1, models("labrador").size());
        assertTrue(dog().valid());
        assertEquals(2, server.world.getEntities().size(), "one brain and one display");
    }

    @Test
    void shuttingDownMidFetchHandsTheBallBack() {
        server.command(alex, "pet summon");
        server.command(alex, "pet throw");
        server.tick(5);
        // Stopping runs onDisable, which must return the ball that is out and remove every model.
        server.stop();
        assertEquals(1, balls(alex));
        assertEquals(List.of(), server.engine.models());
    }
}
