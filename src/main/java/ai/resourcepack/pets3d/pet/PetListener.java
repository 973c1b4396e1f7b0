package ai.resourcepack.pets3d.pet;

import ai.resourcepack.engine3d.api.event.ModelInteractEvent;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

public final class PetListener implements Listener {

    private final Pets pets;

    public PetListener(Pets pets) {
        this.pets = pets;
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        pets.sendHome(e.getPlayer());
    }

    @EventHandler
    public void onInteract(ModelInteractEvent e) {
        Pet pet = pets.get(e.getPlayer());
        // Only the player's own pet answers to their touch.
        if (pet == null || e.getModel() != pet.legs.body()) return;
        e.setCancelled(true);
        // A touch does nothing mid-fetch.
        if (pet.fetch != FetchStep.NONE) return;
        // Told to sit or stand, it no longer counts as having sat on its own.
        pet.autoSat = false;
        pet.sit(!pet.sitting);
    }
}
