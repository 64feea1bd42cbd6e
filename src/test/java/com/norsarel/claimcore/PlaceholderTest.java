package com.norsarel.claimcore;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The %claimcore_...% placeholders through PlaceholderAPI. */
class PlaceholderTest extends ServerTest {

    private static final String ALL =
            "%claimcore_owner%|%claimcore_size%|%claimcore_available_blocks%|%claimcore_members%";

    /** What the launcher's "papi NAME TEXT" line printed. */
    private String papi(String name, String text) {
        int from = output().length();
        run("papi " + name + " " + text);
        return output().substring(from).trim().replaceFirst("^\\[PAPI] ", "");
    }

    @Test
    void placeholdersShowTheOwnClaimOrOnlyTheBlocks() {
        placeCore("Steve", 10, 10);
        run("join Alex", "Steve click 12", "Steve click 49", "Steve chat Alex");
        assertEquals("Steve|20x20|600|1", papi("Steve", ALL));
        // Alex is a member of Steve's claim but owns none.
        assertEquals("||1000|", papi("Alex", ALL));
    }
}
