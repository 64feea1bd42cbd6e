/*
 * Feeds hand-built maps shaped like a stored core link row to ClaimCoreData.fromMap, with no
 * server running. Numbers given as Integer or as Long must yield equal data. A null map, an empty
 * map, a missing world, a malformed UUID, a number given as text or a null claim id must each
 * yield null.
 */
package com.norsarel.claimcore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.norsarel.claimcore.claim.ClaimCoreData;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** ClaimCoreData.fromMap: how a stored core link row becomes cached data. */
class ClaimCoreDataTest {

    private static final String NPC = "832e3643-36b4-447d-9633-3f5b07e21228";

    /**
     * Builds a complete row in which only x and the claim id vary by test.
     */
    private static Map<String, Object> row(Object x, Object claimId) {
        Map<String, Object> row = new HashMap<>();
        row.put("player_uuid", "5627dd98-e6be-3c21-b8a8-e92344183641");
        row.put("npc_uuid", NPC);
        row.put("world", "world");
        row.put("x", x);
        row.put("y", 64);
        row.put("z", -3);
        row.put("claim_id", claimId);
        return row;
    }

    @Test
    void readsARowWithIntegerOrLongNumbers() {
        // The row has no value for the last argument, so the expected 0L is what fromMap gives
        // when none is stored.
        ClaimCoreData expected = new ClaimCoreData(UUID.fromString(NPC), "world", 10, 64, -3, 7L, 0L);
        assertEquals(expected, ClaimCoreData.fromMap(row(10, 7)));
        assertEquals(expected, ClaimCoreData.fromMap(row(10L, 7L)));
    }

    @Test
    void rejectsEmptyOrBadRows() {
        assertNull(ClaimCoreData.fromMap(null));
        assertNull(ClaimCoreData.fromMap(Map.of()));
        Map<String, Object> noWorld = row(10, 7);
        noWorld.remove("world");
        assertNull(ClaimCoreData.fromMap(noWorld));
        Map<String, Object> badUuid = row(10, 7);
        badUuid.put("npc_uuid", "not-a-uuid");
        assertNull(ClaimCoreData.fromMap(badUuid));
        assertNull(ClaimCoreData.fromMap(row("10", 7)));
        assertNull(ClaimCoreData.fromMap(row(10, null)));
    }
}
