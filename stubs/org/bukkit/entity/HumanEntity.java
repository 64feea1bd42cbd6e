// Stand-in for Bukkit's HumanEntity: what clicks in and closes inventories.
package org.bukkit.entity;

import java.util.UUID;

public interface HumanEntity {
    UUID getUniqueId();

    String getName();
}
