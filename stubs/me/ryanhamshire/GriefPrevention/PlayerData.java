// Stand-in for GriefPrevention's PlayerData: a player's claims and claim blocks.
package me.ryanhamshire.GriefPrevention;

import java.util.Vector;

public class PlayerData {
    /** Claim blocks every player is granted (this stand-in accrues none over time). */
    static final int GRANTED_CLAIM_BLOCKS = 1000;

    private final Vector<Claim> claims = new Vector<>();

    public Vector<Claim> getClaims() { return claims; }

    public int getRemainingClaimBlocks() {
        int used = 0;
        for (Claim claim : claims) used += claim.getArea();
        return GRANTED_CLAIM_BLOCKS - used;
    }
}
