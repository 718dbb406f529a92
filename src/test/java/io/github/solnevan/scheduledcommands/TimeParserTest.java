/*
 * Checks TimeParser's static helpers: each parser accepts its formats and returns null rather than
 * throwing on anything else, and formatDuration prints only the non-zero parts.
 */
package io.github.solnevan.scheduledcommands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.EnumSet;
import java.util.List;

import org.junit.jupiter.api.Test;

class TimeParserTest {

    @Test
    void timesTakeOptionalSecondsAndRejectOthers() {
        // Surrounding spaces are trimmed and a one-digit hour is allowed.
        assertEquals(LocalTime.of(7, 5), TimeParser.parseTime(" 7:05 "));
        assertEquals(LocalTime.of(7, 5, 30), TimeParser.parseTime("07:05:30"));
        assertNull(TimeParser.parseTime("7"));
        // An hour past 23 gives null.
        assertNull(TimeParser.parseTime("25:00"));
    }

    @Test
    void durationsAddTheirPartsAndRejectAnythingElse() {
        // 3600 + 1800 = 5400 seconds.
        assertEquals(Duration.ofSeconds(5400), TimeParser.parseDuration("1h30m"));
        // A repeated unit adds up: 60 + 60 = 120.
        assertEquals(Duration.ofSeconds(120), TimeParser.parseDuration("1m1m"));
        // Units ignore case and parts may be separated by spaces: 86400 + 2 = 86402.
        assertEquals(Duration.ofSeconds(86402), TimeParser.parseDuration("1D 2s"));
        assertNull(TimeParser.parseDuration("10x"));
        assertNull(TimeParser.parseDuration("5 minutes"));
        // A zero total is rejected.
        assertNull(TimeParser.parseDuration("0s"));
    }

    @Test
    void weekdaysIgnoreCaseSkipBadNamesAndDefaultToEveryDay() {
        // Unknown names are dropped rather than failing the list, and an empty list means every
        // day.
        assertEquals(EnumSet.of(DayOfWeek.MONDAY, DayOfWeek.FRIDAY), TimeParser.parseDays(List.of("monday", "FRIDAY", "Funday")));
        assertEquals(EnumSet.allOf(DayOfWeek.class), TimeParser.parseDays(List.of()));
    }

    @Test
    void formatDurationShowsNonZeroPartsAndZeroForNothingLeft() {
        assertEquals("0s", TimeParser.formatDuration(Duration.ZERO));
        // Negative time left also prints as 0s.
        assertEquals("0s", TimeParser.formatDuration(Duration.ofSeconds(-5)));
        // 86400 + 3600 + 60 + 1 = 90061.
        assertEquals("1d 1h 1m 1s", TimeParser.formatDuration(Duration.ofSeconds(90061)));
        assertEquals("1h 30m", TimeParser.formatDuration(Duration.ofSeconds(5400)));
    }

    @Test
    void zonesAcceptSystemRegionsAndOffsets() {
        assertEquals(ZoneId.systemDefault(), TimeParser.parseZoneId("system"));
        assertEquals(ZoneId.of("Europe/Berlin"), TimeParser.parseZoneId("Europe/Berlin"));
        // An offset comes back as a ZoneOffset, not as a region.
        assertEquals(ZoneOffset.ofHours(2), TimeParser.parseZoneId("+02:00"));
        assertNull(TimeParser.parseZoneId("Mars/Olympus"));
    }
}
