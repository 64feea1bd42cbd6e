// Stand-in for Bukkit's EntityType: the kinds an NPC can take.
package org.bukkit.entity;

public enum EntityType { PLAYER, VILLAGER, WANDERING_TRADER, ZOMBIE, ARMOR_STAND }
