// Stand-in for the Bukkit API: a player who is online.
package org.bukkit.entity;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;

public interface Player extends Entity, OfflinePlayer, CommandSender {

    PlayerInventory getInventory();

    Spigot spigot();

    /** Messages that take chat components. */
    abstract class Spigot {
        public abstract void sendMessage(ChatMessageType type, BaseComponent... components);
    }
}
