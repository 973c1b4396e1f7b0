// Stand-in for the Bukkit API: the sounds this project plays.
package org.bukkit;

public enum Sound { ENTITY_FOX_BITE }
