// Stand-in for the Bukkit API: something the server tells its listeners about.
package org.bukkit.event;

public abstract class Event {
}
