// Stand-in for the Bukkit API: the entity types this project and its host meet.
package org.bukkit.entity;

public enum EntityType { PLAYER, WOLF, ITEM, SNOWBALL, ITEM_DISPLAY }
