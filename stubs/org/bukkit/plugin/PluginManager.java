// Stand-in for the Bukkit API: the server's plug-ins and their listeners.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

public interface PluginManager {

    Plugin[] getPlugins();

    void registerEvents(Listener listener, Plugin plugin);

    /** Stand-in for HandlerList's own bookkeeping. */
    void unregisterEvents(Listener listener);

    void callEvent(Event event);
}
