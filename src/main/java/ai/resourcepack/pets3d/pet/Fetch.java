/*
 * Runs one game of fetch per pet, one tick at a time, as a state machine over FetchStep.
 * PetBehaviour calls step while a fetch is under way, then carry every tick. step steers the legs
 * and returns an animation state to hold, or null to let the Mover choose. carry keeps the ball
 * model in the jaw while it is held. giveBack ends a fetch early, clears both forms of the ball
 * and puts a ball item back in the owner's inventory.
 */
package ai.resourcepack.pets3d.pet;

import ai.resourcepack.pets3d.ball.TennisBall;

import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.entity.Item;
import org.bukkit.util.Vector;

/** The ball given to it, run down, and run back with. */
final class Fetch {

    /**
     * Speeds passed to legs.goTo: RUN for the chase and for far approaches, TROT on the way back,
     * APPROACH within four blocks of the ball.
     */
    static final double RUN = 0.24;
    static final double TROT = 0.19;
    static final double APPROACH = 0.10;

    static final int LEAD = 2;

    private final Pets pets;
    private final TennisBall balls;

    Fetch(Pets pets, TennisBall balls) {
        this.pets = pets;
        this.balls = balls;
    }

    /**
     * fetchTicks rises before the switch, and setFetch resets it to 0, so each timeout counts
     * ticks spent in the current step only.
     */
    String step(Pet pet) {
        pet.fetchTicks++;
        Location at = pet.legs.brain().getLocation();
        switch (pet.fetch) {
            case CHASE -> {
                // The chase ends when the snowball is gone or after 200 ticks; only when no landed
                // ball model exists is the ball handed back.
                if (pet.thrown == null || !pet.thrown.isValid() || pet.fetchTicks > 200) {
                    if (pet.ball == null) { // not in the flight: it landed, or was never seen again
                        giveBack(pet);
                    }
                    return null;
                }
                pet.legs.goTo(pet.thrown.getLocation(), RUN, 0);
                return null;
            }
            case GO -> {
                // Slow to an approach within four blocks of the ball.
                Location b = pet.ball.location();
                // Horizontal distance only, and only within one world: a ball 3 blocks away gives
                // near, so APPROACH.
                boolean near = b.getWorld() == at.getWorld() && Math.hypot(b.getX() - at.getX(), b.getZ() - at.getZ()) < 4;
                pet.legs.goTo(b, near ? APPROACH : RUN, 0.5);
                // Pickup needs the dog within 1.1 blocks horizontally and 1.5 vertically;
                // otherwise the ball is given back after 400 ticks.
                if (b.getWorld() == at.getWorld() && Math.hypot(b.getX() - at.getX(), b.getZ() - at.getZ()) < 1.1
                        && Math.abs(b.getY() - at.getY()) < 1.5) {
                    pet.legs.stop();
                    pet.setFetch(FetchStep.PICKUP);
                } else if (pet.fetchTicks > 400) {
                    giveBack(pet);
                }
                return null;
            }
            case PICKUP -> {
                pet.legs.face(pet.ball.location());
                // The bite lands once the pickup animation has settled and reached phase 6.
                // Resetting fetchTicks lets carry slide the ball over the next 5 ticks before
                // RETURN.
                if (!pet.carrying && pet.body.settledIn("pickup") && pet.body.phase() >= 6) {
                    pet.carrying = true;
                    pet.ballFrom = pet.ball.location();
                    pet.fetchTicks = 0;
                    at.getWorld().playSound(at, Sound.ENTITY_FOX_BITE, 0.4f, 1.4f);
                }
                if (pet.carrying && pet.fetchTicks >= 5) {
                    pet.setFetch(FetchStep.RETURN);
                    return "walk";
                }
                // After 120 ticks it heads back even if it never bit.
                if (pet.fetchTicks > 120) pet.setFetch(FetchStep.RETURN);
                return "pickup";
            }
            case RETURN -> {
                // Holding "walk" while the body is still in a pickup state skips steering until
                // that state ends.
                if (pet.body.state().startsWith("pickup")) return "walk"; // come home with the ball showing
                pet.legs.goTo(pet.owner.getLocation(), TROT, 1.6);
                if (pet.owner.getWorld() == at.getWorld() && pet.owner.getLocation().distance(at) < 1.9) {
                    pet.legs.stop();
                    pet.setFetch(FetchStep.DROP);
                } else if (pet.fetchTicks > 600) {
                    giveBack(pet);
                }
                return null;
            }
            case DROP -> {
                pet.legs.face(pet.owner.getLocation());
                // Waits 12 ticks and a settled idle pose, holding "idle" meanwhile.
                if (pet.body.settledIn("idle") && pet.fetchTicks > 12) {
                    // From where the ball actually sits, not where the mouth is expected to be.
                    Location from = pet.ball.location().add(0, 0.065, 0);
                    pet.ball.remove();
                    pet.ball = null;
                    pet.carrying = false;
                    Item ball = at.getWorld().dropItem(from, balls.item());
                    Vector throwTo = pet.owner.getLocation().toVector().subtract(from.toVector()).setY(0);
                    // Owner 3 blocks due east gives a velocity of (0.12, 0.12, 0). Within 0.1
                    // block horizontally the tiny vector is left unnormalised.
                    if (throwTo.lengthSquared() > 0.01) throwTo.normalize().multiply(0.12);
                    ball.setVelocity(throwTo.setY(0.12));
                    ball.setOwner(pet.owner.getUniqueId());
                    ball.setPickupDelay(8);
                    pet.setFetch(FetchStep.NONE);
                    pet.idleTicks = 0;
                    return null;
                }
                return "idle"; // held until the drop
            }
            default -> { return null; }
        }
    }

    /** The ball rides the dog's jaw, not the spot the bite started at. */
    void carry(Pet pet) {
        if (pet.ball == null || !pet.carrying) return;
        Location mouth = pet.body.point("mouth", LEAD);
        if (mouth == null) return;
        // Lowered by 0.065 times the model's scale.
        Location at = mouth.subtract(0, 0.065 * pet.body.scale(), 0);
        // For the first ticks of the pickup, slide the ball from where it lay up to the mouth.
        if (pet.fetch == FetchStep.PICKUP && pet.ballFrom != null && pet.fetchTicks < 5) {
            // At fetchTicks 2 the ball sits 40% of the way from ballFrom to the mouth.
            at = pet.ballFrom.clone().add(at.toVector().subtract(pet.ballFrom.toVector()).multiply(pet.fetchTicks / 5.0));
        }
        pet.ball.teleport(at);
        if (pets.debug && pet.owner.getWorld().getGameTime() % 5 == 0) {
            pets.log().info(String.format("carry: %s %s, ball %.2f from the mouth, dog %.1f from you, ball display %s",
                    pet.body.state(), pet.fetch, pet.ball.location().distance(at),
                    pet.body.location().distance(pet.owner.getLocation()),
                    pet.ball.display().isValid() ? "ok" : "gone"));
        }
    }

    /**
     * Used for every timeout, and by FetchListener when a ball has nowhere to rest. setFetch(NONE)
     * sets the legs following the owner again.
     */
    void giveBack(Pet pet) {
        if (pet.ball != null) pet.ball.remove();
        pet.ball = null;
        pet.carrying = false;
        if (pet.thrown != null) pet.thrown.remove();
        pet.thrown = null;
        pet.legs.stop();
        pet.legs.hold(null);
        pet.owner.getInventory().addItem(balls.item());
        pet.setFetch(FetchStep.NONE);
    }
}
