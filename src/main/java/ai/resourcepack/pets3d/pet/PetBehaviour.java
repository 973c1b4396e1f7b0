package ai.resourcepack.pets3d.pet;

import java.util.concurrent.ThreadLocalRandom;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Location;

/**
 * Per-pet decisions on top of the engine's Mover: whether to settle on the spot, to wander off to sniff,
 * and how the fetch goes, with the held ball kept in the jaw.
 *
 * <p>The Mover moves the legs; this decides why.
 */
final class PetBehaviour {

    private final Pets pets;
    private final Fetch fetch;

    PetBehaviour(Pets pets, Fetch fetch) {
        this.pets = pets;
        this.fetch = fetch;
    }

    void tick(Pet pet) {
        Location at = pet.legs.brain().getLocation();
        long tick = at.getWorld().getGameTime();
        ThreadLocalRandom rng = ThreadLocalRandom.current();

        // --- the owner standing still for a while means it may settle --------------------------------------
        Location ownerLoc = pet.owner.getLocation();
        boolean sameWorld = ownerLoc.getWorld() == at.getWorld();
        // Within 0.2 blocks of where the owner was last seen counts as standing still.
        if (sameWorld && ownerLoc.distanceSquared(pet.ownerLast) < 0.04) pet.ownerStill++;
        else { pet.ownerStill = 0; pet.ownerLast = ownerLoc.clone(); }
        // Another world counts as infinitely far, so every distance test fails.
        double gap = sameWorld ? ownerLoc.distance(at) : Double.MAX_VALUE;
        boolean busy = pet.fetch != FetchStep.NONE;
        boolean walking = pet.legs.speed() > 0.035;

        // You walked off without telling it: it sat because you stood still, so stand when you don't.
        if (pet.autoSat && pet.sitting && pet.ownerStill == 0 && gap > 4) { pet.sit(false); pet.autoSat = false; }

        // After some 25 seconds of a still owner, a 1-in-400 chance each tick to sit.
        if (!busy && !pet.sitting && pet.ownerStill > 500 && pet.idleTicks > 120 && rng.nextInt(400) == 0) {
            pet.sit(true);
            pet.autoSat = true;
        }

        // Sitting keeps the legs frozen in place.
        pet.legs.freeze(pet.sitting);

        // --- once in a while its nose goes somewhere else --------------------------------------------------
        if (!busy && !pet.sitting && !walking && !pet.legs.going() && pet.idleTicks > 80
                && tick > pet.sniffUntil && gap < 8) {
            // Out of 600: 3 rolls send it off to sniff a spot, 3 more hold it sniffing in place.
            int roll = rng.nextInt(600);
            if (roll < 3) {
                // The spot is 2 to 6 blocks from the owner, in any direction.
                double angle = rng.nextDouble(Math.PI * 2), dist = 2 + rng.nextDouble(4);
                Location spot = ownerLoc.clone().add(Math.cos(angle) * dist, 0, Math.sin(angle) * dist);
                // Now and then it goes over at a run rather than dawdling.
                pet.legs.goTo(spot, roll == 0 ? Fetch.RUN : 0.07, 0.4);
            } else if (roll < 6) {
                // Sniffs for 3 to 7 seconds.
                pet.sniffUntil = tick + 60 + rng.nextInt(80);
            }
        }

        // --- states the Mover does not pick by itself are held by hand ------------------------------------
        String wanted = busy ? fetch.step(pet) : null;
        // Fetch overrides sitting, which overrides sniffing; otherwise the Mover picks.
        String hold = wanted != null ? wanted : (pet.sitting ? "sit" : (busy || walking || (tick >= pet.sniffUntil) ? null : "sniff"));
        pet.legs.hold(hold);
        String state = hold != null ? hold : pet.legs.locomotion();
        if (state.equals("idle") || state.equals("sniff")) pet.idleTicks++; else pet.idleTicks = 0;
        // Any movement ends a sniff.
        if (walking || pet.legs.going()) pet.sniffUntil = 0;

        // After the hold is set, so the ball follows the frame just chosen.
        fetch.carry(pet);

        if (pets.debug && pet.ball != null && (pet.fetch == FetchStep.GO || pet.fetch == FetchStep.PICKUP)) {
            Location b = pet.ball.location();
            pets.log().info(String.format("trace %s t%d %s dog %.2f %.2f %.2f yaw %.0f"
                            + " ball %.2f %.2f %.2f d %.2f speed %.3f going %s",
                    pet.fetch, pet.fetchTicks, pet.body.state(), at.getX(), at.getY(), at.getZ(),
                    pet.body.location().getYaw(), b.getX(), b.getY(), b.getZ(),
                    Math.hypot(b.getX() - at.getX(), b.getZ() - at.getZ()),
                    pet.legs.speed(), pet.legs.going()));
        }
        if (pets.debug && tick % 10 == 0) {
            String line = String.format("%s (hold %s)  fetch %s  speed %.3f", pet.body.state(), hold, pet.fetch, pet.legs.speed());
            pet.owner.spigot().sendMessage(ChatMessageType.ACTION_BAR, new TextComponent(line));
            pets.log().info(line);
        }
    }

}
