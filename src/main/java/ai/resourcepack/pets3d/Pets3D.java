/*
 * Runs the pet plug-in. On enable it builds one Pets hub from the running Engine3D and a
 * TennisBall, registers two listeners that share that hub, and starts a timer that runs every
 * tick. On disable it calls removeAll on the same hub. The /pet subcommands are dispatched to it
 * as well, and returning false makes the server print the usage line.
 */
package ai.resourcepack.pets3d;

import ai.resourcepack.engine3d.api.Engine3D;
import ai.resourcepack.pets3d.ball.TennisBall;
import ai.resourcepack.pets3d.libs.common.scheduler.Tasks;
import ai.resourcepack.pets3d.pet.FetchListener;
import ai.resourcepack.pets3d.pet.PetListener;
import ai.resourcepack.pets3d.pet.Pets;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/** The plug-in: a pet for each player who asks, and a game of fetch. */
public final class Pets3D extends JavaPlugin {

    /** How far {@code /pet throw} throws when not told. */
    private static final double FAR = 10;

    /**
     * Set in onEnable and read by the listeners, the timer, onCommand and onDisable, so it must
     * exist before any of them run.
     */
    private Pets pets;

    @Override
    public void onEnable() {
        // The hub is built first because the listeners and the timer registered below all take
        // this one instance.
        pets = new Pets(this, Engine3D.get(), new TennisBall());
        getServer().getPluginManager().registerEvents(new PetListener(pets), this);
        getServer().getPluginManager().registerEvents(new FetchListener(pets), this);
        // A delay of 1 and a period of 1 run this from the next tick on, once per tick, and stale
        // pets are replaced before the tick step uses them.
        Tasks.globalTimer(this, () -> {
            pets.replaceStale();
            pets.tick();
        }, 1, 1);
    }

    @Override
    public void onDisable() {
        pets.removeAll();
    }

    /** {@code /pet summon|home|sit|throw [far]|debug}; false has the server send the usage. */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage("Only players have pets.");
            return true;
        }
        // No arguments switch on the empty string, which falls through to default and so gets the
        // usage line.
        switch (args.length == 0 ? "" : args[0]) {
            case "summon" -> pets.summon(player);
            case "home" -> {
                if (!pets.sendHome(player)) player.sendMessage("You have no pet out.");
            }
            case "sit" -> pets.toggleSit(player);
            case "throw" -> {
                try {
                    // A word that is not a number, as in "/pet throw far", throws here and returns
                    // false, so the usage line is printed instead of a throw.
                    pets.throwBall(player, args.length > 1 ? Double.parseDouble(args[1]) : FAR);
                } catch (NumberFormatException e) {
                    return false;
                }
            }
            case "debug" -> player.sendMessage("Pet debug is now " + (pets.toggleDebug() ? "on." : "off."));
            default -> {
                return false;
            }
        }
        return true;
    }
}
