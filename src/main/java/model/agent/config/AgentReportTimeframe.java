/*
 * Describes the date span an agent report covers, either as one of five fixed modes or as a custom
 * start and end. resolve turns it into a concrete Range with an inclusive end for a given today.
 * Instances are immutable and built only through the static factories, and only custom checks its
 * dates. The last game mode asks the database for a date: first the session table's most recent
 * game date, then a scan of games from the past five years, and finally today if neither gives a
 * date.
 */
package model.agent.config;

import java.time.LocalDate;
import java.time.Year;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import model.DbGameStats;
import model.sqlite.SessiontableEntityImpl;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Beschreibt den Zeitraum, für den der Agent einen Report erzeugt.
 */
public final class AgentReportTimeframe {

    /**
     * Each constant's display text is identical to its name, so toString output can be matched
     * against the constant names.
     */
    public enum Mode {
        LAST_7_DAYS("LAST_7_DAYS"),
        LAST_30_DAYS("LAST_30_DAYS"),
        LAST_365_DAYS("LAST_365_DAYS"),
        LAST_GAME("LAST_GAME"),
        CURRENT_YEAR("CURRENT_YEAR"),
        CUSTOM("CUSTOM");

        private final String displayName;

        Mode(String displayName) {
            this.displayName = displayName;
        }

        @Override
        public String toString() {
            return displayName;
        }
    }

    private final Mode mode;
    /**
     * Set only for CUSTOM; every other factory leaves both dates null.
     */
    private final LocalDate customStart;
    private final LocalDate customEnd;

    private AgentReportTimeframe(Mode mode, LocalDate customStart, LocalDate customEnd) {
        this.mode = Objects.requireNonNull(mode, "mode");
        this.customStart = customStart;
        this.customEnd = customEnd;
    }

    public static AgentReportTimeframe last7Days() {
        return new AgentReportTimeframe(Mode.LAST_7_DAYS, null, null);
    }

    public static AgentReportTimeframe last30Days() {
        return new AgentReportTimeframe(Mode.LAST_30_DAYS, null, null);
    }

    public static AgentReportTimeframe last365Days() {
        return new AgentReportTimeframe(Mode.LAST_365_DAYS, null, null);
    }

    public static AgentReportTimeframe lastGame() {
        return new AgentReportTimeframe(Mode.LAST_GAME, null, null);
    }

    public static AgentReportTimeframe currentYear() {
        return new AgentReportTimeframe(Mode.CURRENT_YEAR, null, null);
    }

    /**
     * Both dates are required, and a start equal to the end is accepted, giving a one-day range;
     * only an end before the start is rejected.
     */
    public static AgentReportTimeframe custom(LocalDate start, LocalDate end) {
        if (start == null || end == null) {
            throw new IllegalArgumentException("Start und Ende müssen für CUSTOM gesetzt sein");
        }
        if (end.isBefore(start)) {
            throw new IllegalArgumentException("Enddatum darf nicht vor dem Startdatum liegen");
        }
        return new AgentReportTimeframe(Mode.CUSTOM, start, end);
    }

    public Mode getMode() {
        return mode;
    }

    public LocalDate getCustomStart() {
        return customStart;
    }

    public LocalDate getCustomEnd() {
        return customEnd;
    }

    /**
     * Bestimmt den konkreten Datumsbereich für den Report. Das Ende ist immer inklusiv.
     */
    public Range resolve(LocalDate today) {
        Objects.requireNonNull(today, "today");
        return switch (mode) {
            // The offsets are one less than the day count because today is included; today minus 6
            // days through today spans 7 days, and likewise 29 for 30 and 364 for 365.
            case LAST_7_DAYS -> new Range(today.minusDays(6), today);
            case LAST_30_DAYS -> new Range(today.minusDays(29), today);
            case LAST_365_DAYS -> new Range(today.minusDays(364), today);
            case LAST_GAME -> {
                // This queries the database on every call; if no game date can be found, the
                // result is a one-day range on today.
                LocalDate lastGame = resolveLastGameDate().orElse(today);
                yield new Range(lastGame, lastGame);
            }
            case CURRENT_YEAR -> {
                // Starts on the first day of today's calendar year, so on that first day the range
                // covers a single day.
                LocalDate start = Year.from(today).atDay(1);
                yield new Range(start, today);
            }
            // customStart and customEnd are non-null here because only custom creates this mode,
            // after checking both dates.
            case CUSTOM -> new Range(customStart, customEnd);
        };
    }

    /**
     * Ignores this instance's mode and dates and returns a new CUSTOM timeframe, with the same
     * checks as custom.
     */
    public AgentReportTimeframe withCustomDates(LocalDate start, LocalDate end) {
        return custom(start, end);
    }

    /**
     * Tries the DAO's direct lookup first, and falls back to scanning games when the DAO is null,
     * finds nothing or throws.
     */
    private static Optional<LocalDate> resolveLastGameDate() {
        try {
            SessiontableEntityImpl dao = DbGameStats.getInstance().getSessiontableEntityDAO();
            if (dao == null) {
                return resolveLastGameDateFromGames();
            }
            Optional<LocalDate> direct = dao.findMostRecentGameDate();
            if (direct.isPresent()) {
                return direct;
            }
            return resolveLastGameDateFromGames();
        } catch (Exception ignored) {
            return resolveLastGameDateFromGames();
        }
    }

    private static Optional<LocalDate> resolveLastGameDateFromGames() {
        try {
            DbGameStats db = DbGameStats.getInstance();
            LocalDate today = LocalDate.now();
            // The five-year window is measured from the system clock, not from the today passed to
            // resolve.
            JSONObject games = db.getGamesByDateRange(today.minusYears(5).toString(), today.toString(), null);
            // Ergebnis enthält die Spiele im Feld 'games' (Array)
            JSONArray arr = games.optJSONArray("games");
            if (arr == null || arr.length() == 0) {
                return Optional.empty();
            }
            for (int i = arr.length() - 1; i >= 0; i--) { // letzte Session zuerst
                JSONObject g = arr.optJSONObject(i);
                if (g == null) continue;
                // For each game, the game_session text is tried before created_at.
                String gameSession = g.optString("game_session", null);
                Optional<LocalDate> fromGs = parseDate(gameSession);
                if (fromGs.isPresent()) {
                    return fromGs;
                }
                String created = g.optString("created_at", null);
                Optional<LocalDate> fromCreated = parseDate(created);
                if (fromCreated.isPresent()) {
                    return fromCreated;
                }
            }
        } catch (Exception ignore) { }
        // Reached when the array is missing or empty, when no entry yields a date, or when any
        // exception was swallowed.
        return Optional.empty();
    }

    /**
     * For example, a value starting with an ISO date followed by a time uses its first ten
     * characters; otherwise the first yyyy-mm-dd sequence anywhere in the text is used.
     */
    private static Optional<LocalDate> parseDate(String value) {
        if (value == null) return Optional.empty();
        String trimmed = value.trim();
        if (trimmed.isEmpty()) return Optional.empty();
        // ISO-Datum (YYYY-MM-DD) am Anfang des Textes
        if (trimmed.length() >= 10) {
            String cand = trimmed.substring(0, 10);
            try {
                return Optional.of(LocalDate.parse(cand));
            } catch (Exception ignore) {}
        }
        // Fallback: erstes Datum im Format YYYY-MM-DD irgendwo im Text
        Matcher m = SIMPLE_DATE_PATTERN.matcher(trimmed);
        if (m.find()) {
            String numTest = m.group(1);
            try {
                return Optional.of(LocalDate.parse(numTest));
            } catch (Exception e) {
                // Only the first match is tried; if it is not a valid calendar date, for example
                // month 13, no later match is considered.
                return Optional.empty();
            }
        }
        return Optional.empty();
    }

    /**
     * Checks only the digit layout, so calendar validity is left to LocalDate.parse.
     */
    private static final Pattern SIMPLE_DATE_PATTERN = Pattern.compile("(\\d{4}-\\d{2}-\\d{2})");

    /**
     * Immutable inclusive date span whose constructor requires both dates and rejects an end
     * before the start.
     */
    public static final class Range {
        private final LocalDate start;
        private final LocalDate end;

        public Range(LocalDate start, LocalDate end) {
            this.start = Objects.requireNonNull(start, "start");
            this.end = Objects.requireNonNull(end, "end");
            if (end.isBefore(start)) {
                throw new IllegalArgumentException("Enddatum darf nicht vor dem Startdatum liegen");
            }
        }

        public LocalDate getStart() {
            return start;
        }

        public LocalDate getEnd() {
            return end;
        }
    }
}
