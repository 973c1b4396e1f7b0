package ai.resourcepack.pets3d.pet;

import ai.resourcepack.pets3d.ball.TennisBall;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.entity.Snowball;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;

/** Follows a thrown tennis ball from the throw to where it lands. */
public final class FetchListener implements Listener {

    private final Pets pets;

    public FetchListener(Pets pets) {
        this.pets = pets;
    }

    @EventHandler
    public void onThrow(ProjectileLaunchEvent e) {
        if (!(e.getEntity() instanceof Snowball ball) || !TennisBall.is(ball.getItem())) return;
        if (!(ball.getShooter() instanceof Player thrower)) return;
        Pet pet = pets.get(thrower);
        // Only one ball at a time; a second throw mid-fetch is ignored by the pet.
        if (pet == null || pet.fetch != FetchStep.NONE) return;
        pet.thrown = ball;
        pet.autoSat = false; // a thrown ball is play: it gets up even from sitting
        pet.sit(false);
        pet.setFetch(FetchStep.CHASE);
    }

    @EventHandler
    public void onLand(ProjectileHitEvent e) {
        if (!(e.getEntity() instanceof Snowball ball) || !TennisBall.is(ball.getItem())) return;
        // The ball passes through any entity it hits.
        if (e.getHitEntity() != null) { e.setCancelled(true); return; }
        Location at = TennisBall.restingPlace(ball.getLocation());
        // The snowball goes in all cases; what replaces it is decided below.
        ball.remove();
        Pet pet = pets.all().stream().filter(p -> p.thrown == ball).findFirst().orElse(null);
        // Out of nowhere to land, a pet's ball is returned to the owner rather than lost.
        if (at == null) { // nowhere for it to rest
            if (pet != null) pets.fetch().giveBack(pet);
            return;
        }
        if (pet == null) {
            // No pet is after it: it lies there as an item for anyone to pick back up.
            at.getWorld().dropItem(at, pets.balls().item());
            return;
        }
        // Cleared before spawning, so CHASE can no longer see a thrown ball.
        pet.thrown = null;
        pet.ball = pets.engine().spawn("3dpets/ball", at);
        pet.setFetch(FetchStep.GO);
    }
}
