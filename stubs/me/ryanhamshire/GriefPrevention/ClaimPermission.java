// Stand-in for GriefPrevention's ClaimPermission: the trust levels a claim hands out.
package me.ryanhamshire.GriefPrevention;

public enum ClaimPermission { Build, Inventory, Access }
