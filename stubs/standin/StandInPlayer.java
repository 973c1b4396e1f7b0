// Stand-in for a Minecraft server's player (host side): what they are told is printed, marked with their name.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.PlayerInventory;

public final class StandInPlayer extends StandInEntity implements Player {

    private final String name;
    private final PlayerInventory inventory = new PlayerInventory();
    private final Set<String> permissions;

    StandInPlayer(StandInServer server, String name, Location at, Set<String> permissions) {
        super(server.world, EntityType.PLAYER, at, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
        this.name = name;
        this.permissions = permissions;
    }

    @Override public String getName() { return name; }
    @Override public boolean isOnline() { return isValid(); }
    @Override public boolean isOp() { return false; }
    /**
     * Only the nodes given at join count here; Bukkit also grants nodes whose default is true, and
     * to operators those defaulting to op.
     */
    @Override public boolean hasPermission(String node) { return permissions.contains(node); }
    @Override public PlayerInventory getInventory() { return inventory; }

    @Override
    public void sendMessage(String message) {
        world.server.print(name, message);
    }

    @Override
    public Spigot spigot() {
        return new Spigot() {
            @Override
            public void sendMessage(ChatMessageType type, BaseComponent... components) {
                world.server.print(name + ", " + type.name().toLowerCase().replace('_', ' '), BaseComponent.toPlainText(components));
            }
        };
    }
}
