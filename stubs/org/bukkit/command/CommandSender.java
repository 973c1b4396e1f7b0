// Stand-in for the Bukkit API: whoever can send a command and be told something.
package org.bukkit.command;

public interface CommandSender {

    String getName();

    void sendMessage(String message);

    boolean hasPermission(String node);
}
