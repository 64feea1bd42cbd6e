/*
 * Runs a raid through the console command and checks its effects. While it is active, outsiders
 * may break blocks in others' claims, and every online player, including one who joins mid-raid,
 * sees a boss bar. When the time runs out or the raid is stopped, the bars and the action bar
 * clear and protection returns. The status, stop and start replies for each case are checked. Then
 * parseDuration and the two TextUtil formats are traced on fixed inputs.
 */
package com.norsarel.claimcore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsarel.claimcore.raid.RaidManager;
import com.norsarel.claimcore.util.TextUtil;

import org.bukkit.ChatColor;
import org.junit.jupiter.api.Test;

/** Raids through /claimcore raid, then the duration rules they rest on. */
class RaidTest extends ServerTest {

    /** Runs a console line and returns what it printed. */
    private String said(String line) {
        // Marks the log length first, so only the lines printed by this command are returned.
        int from = output().length();
        run(line);
        return output().substring(from);
    }

    @Test
    void raidOpensOthersClaimsUntilItEndsByItself() {
        placeCore("Steve", 10, 10);
        run("join Alex");
        assertTrue(said("Alex break 12 64 12").contains("[Alex] could not break"));

        // A one-second raid ends on its own within the 2.5 s wait below.
        String start = said("claimcore raid start 1s");
        assertTrue(start.contains("[Alex] ⚔ Raid Event Started!"));
        assertTrue(start.contains("[Steve] Time Remaining: 1s."));
        assertEquals(1, player("Steve").getBossBars().size());
        assertEquals(1, player("Alex").getBossBars().size());
        assertTrue(said("Alex break 12 64 12").contains("[Alex] broke"));
        // Bob joins after the start and still receives the bar.
        run("join Bob");
        assertEquals(1, player("Bob").getBossBars().size());

        sleep(2500);
        assertTrue(player("Alex").getBossBars().isEmpty());
        assertTrue(player("Bob").getBossBars().isEmpty());
        assertTrue(messages("Bob").contains("🛡 Raid Event Ended!"));
        assertFalse(ClaimCore.getInstance().getRaidManager().isRaidActive());
        assertTrue(said("Alex break 12 64 12").contains("[Alex] could not break"));
    }

    @Test
    void raidCommandsShowTimeAndRefuseWhatCannotBe() {
        run("join Steve");
        assertTrue(said("claimcore raid status").contains("[Console] No raid event is currently active."));
        assertTrue(said("claimcore raid stop").contains("[Console] [ClaimCore] No raid event is currently active."));
        assertTrue(said("claimcore raid start abc").contains("[Console] Invalid duration: abc"));
        assertTrue(player("Steve").getBossBars().isEmpty());

        run("claimcore raid start 1h");
        // The plug-in rounds the time left down, so right after the start it may show 59m 59s.
        assertTrue(said("claimcore raid status").trim()
                .matches("\\[Console] Raid Event is ACTIVE\\. Time remaining: (1h|59m 59s)"));
        assertTrue(said("claimcore raid start 5m").contains("[Console] [ClaimCore] A raid event is already active."));
        // After just over a second the timer reads 59:5x, so under an hour the clock shows no
        // hours field.
        sleep(1200);
        String[] shown = launcher.getServer().sync(() -> new String[] {player("Steve").getActionBar(),
                ChatColor.stripColor(player("Steve").getBossBars().get(0).getTitle())});
        assertTrue(shown[0].matches("Raid - 59:5\\d remaining"), shown[0]);
        // "Raid - " is seven characters, so characters 7 to 12 are the mm:ss clock, which the boss
        // bar title must repeat.
        assertEquals("Raid Event - " + shown[0].substring(7, 12), shown[1]);

        String stop = said("claimcore raid stop");
        assertTrue(stop.contains("[Steve] 🛡 Raid Event Ended!"));
        assertTrue(player("Steve").getBossBars().isEmpty());
        assertEquals("", player("Steve").getActionBar());
    }

    @Test
    void parseDurationAddsEachNumberAndUnit() {
        // Each number takes the unit after it, so 1h30m is 3600 + 1800. A bare number counts as
        // seconds, and a repeated unit adds up, 300 + 300. Units ignore case, so 2H is 7200.
        // Letters, blanks and null give 0.
        assertEquals(5400, RaidManager.parseDuration("1h30m"));
        assertEquals(90, RaidManager.parseDuration("90"));
        assertEquals(600, RaidManager.parseDuration("5m5m"));
        assertEquals(7200, RaidManager.parseDuration("2H"));
        assertEquals(0, RaidManager.parseDuration("abc"));
        assertEquals(0, RaidManager.parseDuration("  "));
        assertEquals(0, RaidManager.parseDuration(null));
    }

    @Test
    void durationsShowAsWordsInStatusAndAsClockInBossBar() {
        // 5400 shows as 1h 30m with the zero seconds left out, 3661 splits into 1h 1m 1s, and
        // negatives show 0s. The timer pads each field to two digits and shows hours only when
        // there are any, so 3725 is 01:02:05 and 125 is 02:05.
        assertEquals("1h 30m", TextUtil.formatDuration(5400));
        assertEquals("1h 1m 1s", TextUtil.formatDuration(3661));
        assertEquals("0s", TextUtil.formatDuration(-3));
        assertEquals("01:02:05", TextUtil.formatTimer(3725));
        assertEquals("02:05", TextUtil.formatTimer(125));
        assertEquals("00:00", TextUtil.formatTimer(-1));
    }
}
