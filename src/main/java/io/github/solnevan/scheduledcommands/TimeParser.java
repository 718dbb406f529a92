/*
 * Static helpers that turn config strings into java.time values and format durations for the
 * status display. The parsers return null, or an empty set for weekdays, instead of throwing, so
 * SchedulerManager can log a warning and skip the task. The class cannot be instantiated.
 */
package io.github.solnevan.scheduledcommands;

import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TimeParser {

    /**
     * FULL_DURATION checks that the whole string is made only of number-unit pairs with optional
     * spaces, and DURATION_PART then extracts each pair; for example, "1h30m" becomes 3600 + 1800
     * = 5400 seconds.
     */
    private static final Pattern FULL_DURATION = Pattern.compile("^(?:\\d+\\s*[dhms]\\s*)+$");
    private static final Pattern DURATION_PART = Pattern.compile("(\\d+)\\s*([dhms])");
    /**
     * The hour may have one or two digits and the seconds are optional, so "7:05" and "07:05:30"
     * parse but "7" does not.
     */
    private static final DateTimeFormatter TIME_FORMATTER = DateTimeFormatter.ofPattern("H:mm[:ss]");

    private TimeParser() {}

    public static ZoneId parseZoneId(String raw) {
        if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("SYSTEM")) {
            return ZoneId.systemDefault();
        }
        try {
            // ZoneId.of accepts region ids and fixed offsets; any failure becomes null so that the
            // caller can fall back.
            return ZoneId.of(raw.trim());
        } catch (Exception e) {
            return null;
        }
    }

    public static LocalTime parseTime(String raw) {
        if (raw == null || raw.isBlank()) return null;
        try {
            return LocalTime.parse(raw.trim(), TIME_FORMATTER);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    public static Duration parseDuration(String raw) {
        if (raw == null || raw.isBlank()) return null;
        String clean = raw.trim().toLowerCase(Locale.ROOT);
        // Requiring a full match first rejects input such as "10x" or "5 minutes" instead of
        // reading only the valid parts.
        if (!FULL_DURATION.matcher(clean).matches()) {
            return null;
        }

        long totalSeconds = 0;
        Matcher matcher = DURATION_PART.matcher(clean);
        while (matcher.find()) {
            long value = Long.parseLong(matcher.group(1));
            String unit = matcher.group(2);
            // Units are already lowercase, and repeated units add up, so "1m1m" gives 120 seconds.
            switch (unit) {
                case "d" -> totalSeconds += value * 86400;
                case "h" -> totalSeconds += value * 3600;
                case "m" -> totalSeconds += value * 60;
                case "s" -> totalSeconds += value;
            }
        }

        // A total of zero, for example "0s", is rejected, so a parsed interval is always positive.
        return totalSeconds > 0 ? Duration.ofSeconds(totalSeconds) : null;
    }

    public static Set<DayOfWeek> parseDays(List<String> rawDays) {
        // Entries must be full enum names in any case, such as "monday"; abbreviations and unknown
        // words are silently skipped.
        if (rawDays == null || rawDays.isEmpty()) {
            return EnumSet.allOf(DayOfWeek.class);
        }
        Set<DayOfWeek> days = EnumSet.noneOf(DayOfWeek.class);
        for (String raw : rawDays) {
            if (raw == null || raw.isBlank()) continue;
            try {
                days.add(DayOfWeek.valueOf(raw.trim().toUpperCase(Locale.ROOT)));
            } catch (IllegalArgumentException ignored) {
            }
        }
        return days;
    }

    public static String formatDuration(Duration duration) {
        // Shows zero-value parts as omitted and drops sub-second precision; for example, 90061
        // seconds becomes "1d 1h 1m 1s" and 5400 seconds becomes "1h 30m".
        if (duration == null || duration.isNegative() || duration.isZero()) {
            return "0s";
        }
        long totalSeconds = duration.getSeconds();
        long days = totalSeconds / 86400;
        long hours = (totalSeconds % 86400) / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;

        StringBuilder sb = new StringBuilder();
        if (days > 0) sb.append(days).append("d ");
        if (hours > 0) sb.append(hours).append("h ");
        if (minutes > 0) sb.append(minutes).append("m ");
        // Seconds are written when non-zero or when nothing else has been written, and the final
        // trim removes the trailing space left by the other units.
        if (seconds > 0 || sb.isEmpty()) sb.append(seconds).append("s");
        return sb.toString().trim();
    }
}
