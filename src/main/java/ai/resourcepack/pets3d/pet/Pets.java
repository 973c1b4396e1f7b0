package ai.resourcepack.pets3d.pet;

import ai.resourcepack.engine3d.api.Engine3D;
import ai.resourcepack.engine3d.api.ModelInstance;
import ai.resourcepack.engine3d.api.Mover;
import ai.resourcepack.pets3d.ball.TennisBall;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Owns every active pet, keyed by owner. The brain for choosing what each pet
 * does lives in {@link PetBehaviour}; this class holds the pet table and the
 * player facing commands, and offers a few package level hooks for that brain.
 *
 * <p>Not thread safe: it holds no locks, so all calls must come from one thread.
 */
public final class Pets {

    private final JavaPlugin plugin;
    private final Engine3D engine;
    private final TennisBall balls;
    private final Map<UUID, Pet> pets = new HashMap<>();
    private final Fetch fetch;
    private final PetBehaviour behaviour;

    /** Debug mode flag, see {@link #toggleDebug}. */
    boolean debug;

    public Pets(JavaPlugin plugin, Engine3D engine, TennisBall balls) {
        this.plugin = plugin;
        this.engine = engine;
        this.balls = balls;
        this.fetch = new Fetch(this, balls);
        this.behaviour = new PetBehaviour(this, fetch);
    }

    /** Spawns a new pet for the owner and stores it as the owner's pet, removing any pet already out. */
    public void summon(Player owner) {
        Pet old = pets.put(owner.getUniqueId(), spawn(owner));
        if (old != null) {
            remove(old);
        }
    }

    /** Removes the owner's pet; returns false if it was not out. */
    public boolean sendHome(Player owner) {
        Pet pet = pets.remove(owner.getUniqueId());
        if (pet == null) {
            return false;
        }
        remove(pet);
        return true;
    }

    /**
     * Toggles sitting. A manual toggle always clears the auto sit flag.
     */
    public void toggleSit(Player owner) {
        Pet pet = pets.get(owner.getUniqueId());
        if (pet != null) {
            pet.autoSat = false;
            pet.sit(!pet.sitting);
        }
    }

    /**
     * Throws a ball {@code far} blocks ahead and places it at the resting spot
     * found below that point. Does nothing if the owner has no pet out, or if
     * the pet is already fetching.
     */
    public void throwBall(Player owner, double far) {
        Pet pet = pets.get(owner.getUniqueId());
        if (pet == null || pet.fetch != FetchStep.NONE) {
            return;
        }
        // Zeroing Y before normalizing keeps the throw horizontal, so far is the ground distance
        // whatever the owner's pitch. For example, far 10 lands the target point 10 blocks ahead
        // at the owner's height.
        Location ahead = owner.getLocation()
                .add(owner.getLocation().getDirection().setY(0).normalize().multiply(far));
        // The search for a resting spot starts 3 blocks above the target point, so a ball can
        // still land on ground slightly higher than the owner.
        Location rest = TennisBall.restingPlace(ahead.add(0, 3, 0));
        if (rest == null) {
            return; // no resting place found
        }
        pet.ball = engine.spawn("3dpets/ball", rest);
        // Clear auto sit and stand the pet up so that it is free to run for the ball.
        pet.autoSat = false;
        pet.sit(false);
        pet.setFetch(FetchStep.GO);
    }

    /**
     * Toggles debug mode and returns the new state.
     */
    public boolean toggleDebug() {
        debug = !debug;
        return debug;
    }

    /**
     * Runs the behaviour for every pet. A pet whose legs are no longer valid
     * or whose owner went offline is removed and dropped from the table.
     */
    public void tick() {
        // Removing through the entry set's iterator is what lets pets drop out mid-loop; calling
        // pets.remove here instead would throw ConcurrentModificationException. For the same
        // reason, behaviour.tick must not add or remove pets.
        pets.entrySet().removeIf(entry -> {
            Pet pet = entry.getValue();
            if (!pet.legs.valid() || !pet.owner.isOnline()) {
                remove(pet);
                return true;
            }
            behaviour.tick(pet);
            return false;
        });
    }

    /**
     * Removes any pet whose body model is no longer valid and, if its owner is
     * still online, spawns a fresh one in its place.
     */
    public void replaceStale() {
        // Iterate over a copy, because the loop removes and re-puts entries in the map it walks.
        for (Pet pet : List.copyOf(pets.values())) {
            if (pet.body.valid()) {
                continue;
            }
            // The table is keyed by owner UUID, so this removes exactly this pet's entry and the
            // put below reuses the slot.
            remove(pets.remove(pet.owner.getUniqueId()));
            if (pet.owner.isOnline()) {
                pets.put(pet.owner.getUniqueId(), spawn(pet.owner));
            }
        }
    }

    /** Removes every pet. */
    public void removeAll() {
        // Each pet is removed while the map still holds them; clear then drops the entries.
        pets.values().forEach(this::remove);
        pets.clear();
    }

    /** @return the player's pet, or null if none is out. */
    Pet get(Player owner) {
        return pets.get(owner.getUniqueId());
    }

    /** @return a live view of every active pet. */
    Collection<Pet> all() {
        // This is a live view, so changes to the table show through it.
        return pets.values();
    }

    Engine3D engine() {
        return engine;
    }

    TennisBall balls() {
        return balls;
    }

    Fetch fetch() {
        return fetch;
    }

    Logger log() {
        return plugin.getLogger();
    }

    private Pet spawn(Player owner) {
        ModelInstance body = engine.spawn("3dpets/labrador", owner.getLocation());
        Mover legs = engine.mover(body, EntityType.WOLF);
        legs.follow(owner);
        return new Pet(owner, body, legs);
    }

    /**
     * Removes a pet's legs and, if it has a ball out, removes the ball and
     * gives a ball item back to an online owner.
     */
    private void remove(Pet pet) {
        // A ball counts as out whether it is lying on the ground or already thrown. Either way,
        // exactly one ball item is handed back.
        if (pet.ball != null || pet.thrown != null) {
            if (pet.ball != null) {
                pet.ball.remove();
            }
            if (pet.thrown != null) {
                pet.thrown.remove();
            }
            if (pet.owner.isOnline()) {
                pet.owner.getInventory().addItem(balls.item());
            }
        }
        pet.legs.remove();
    }
}
