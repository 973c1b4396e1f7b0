package ai.resourcepack.pets3d.pet;

import ai.resourcepack.engine3d.api.ModelInstance;
import ai.resourcepack.engine3d.api.Mover;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.entity.Snowball;

/**
 * A pet's behaviour state.
 *
 * <p>Nothing here moves a body or chooses a frame: that is the {@link Mover}. This remembers why it is doing
 * either - settling, sniffing, fetching - and tells the Mover about it.
 */
final class Pet {

    final Player owner;
    final ModelInstance body;
    final Mover legs;

    boolean sitting;
    /** Sat down on its own, not by being told to: stands back up once the owner walks off. */
    boolean autoSat;
    /** Consecutive ticks the owner has stood still. */
    int ownerStill;
    Location ownerLast;
    /** Consecutive ticks the dog has spent idle or sniffing. */
    int idleTicks;
    long sniffUntil;

    FetchStep fetch = FetchStep.NONE;
    /** The snowball it is after while flying, or null. */
    Snowball thrown;
    /** The ball model once it has landed, or null. */
    ModelInstance ball;
    boolean carrying;
    /** Ticks spent in the current fetch step. */
    int fetchTicks;
    /** Where the ball was the instant it was picked up: the carry step walks it forward from here. */
    Location ballFrom;

    Pet(Player owner, ModelInstance body, Mover legs) {
        this.owner = owner;
        this.body = body;
        this.legs = legs;
        this.ownerLast = owner.getLocation();
    }

    /**
     * Following is switched off only on leaving NONE, and back on only when returning to NONE;
     * moves between fetch steps leave it alone.
     */
    void setFetch(FetchStep next) {
        if (next == FetchStep.NONE) {
            legs.follow(owner);
        } else if (fetch == FetchStep.NONE) {
            legs.unfollow();           // the fetch steers now, not following
        }
        fetch = next;
        // Every step starts its own count, which the step timeouts depend on.
        fetchTicks = 0;
    }

    /**
     * Freezes the legs and holds the sit state together, so the two never disagree.
     */
    void sit(boolean sitting) {
        this.sitting = sitting;
        legs.freeze(sitting);
        legs.hold(sitting ? "sit" : null);
    }
}
