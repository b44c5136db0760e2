/*
 * Immutable snapshot of a report's selection (timeframe mode, optional start and end dates,
 * all-players flag, players and metric ids) that converts to and from JSON. Instances come only
 * from the nested Builder. The private constructor copies the builder's lists into unmodifiable
 * lists, so later builder changes never reach a built context. toJson writes players as
 * nickname/displayName objects paired by list index. fromJson reads that shape back through the
 * same Builder, so its trimming, defaults and metric deduplication apply again on load.
 */
package model.agent;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import model.agent.config.AgentReportTimeframe;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Wrapper, der alle relevanten Auswahlen für einen Report bündelt und persistierbar macht.
 */
public final class AgentReportContext {

    private final AgentReportTimeframe.Mode timeframeMode;
    private final LocalDate startDate;
    private final LocalDate endDate;
    /**
     * Stored independently of the player lists; nothing here checks that it agrees with them.
     */
    private final boolean allPlayers;
    /**
     * Parallel to playerDisplayNames: entry i of each list describes the same player, and
     * Builder.addPlayer always adds to both, so their sizes match.
     */
    private final List<String> playerNicknames;
    private final List<String> playerDisplayNames;
    private final List<String> metricIds;

    private AgentReportContext(Builder builder) {
        // The builder starts at LAST_30_DAYS and withTimeframeMode rejects null, so a built
        // context always has a mode.
        this.timeframeMode = Objects.requireNonNull(builder.timeframeMode, "timeframeMode");
        this.startDate = builder.startDate;
        this.endDate = builder.endDate;
        this.allPlayers = builder.allPlayers;
        this.playerNicknames = Collections.unmodifiableList(new ArrayList<>(builder.playerNicknames));
        this.playerDisplayNames = Collections.unmodifiableList(new ArrayList<>(builder.playerDisplayNames));
        this.metricIds = Collections.unmodifiableList(new ArrayList<>(builder.metricIds));
    }

    public AgentReportTimeframe.Mode getTimeframeMode() {
        return timeframeMode;
    }

    public Optional<LocalDate> getStartDate() {
        return Optional.ofNullable(startDate);
    }

    public Optional<LocalDate> getEndDate() {
        return Optional.ofNullable(endDate);
    }

    public boolean isAllPlayers() {
        return allPlayers;
    }

    public List<String> getPlayerNicknames() {
        return playerNicknames;
    }

    public List<String> getPlayerDisplayNames() {
        return playerDisplayNames;
    }

    public List<String> getMetricIds() {
        return metricIds;
    }

    /**
     * A range exists only when both dates are set; one date alone gives empty, whatever the mode.
     */
    public Optional<AgentReportTimeframe.Range> toRange() {
        if (startDate == null || endDate == null) {
            return Optional.empty();
        }
        return Optional.of(new AgentReportTimeframe.Range(startDate, endDate));
    }

    /**
     * Absent dates are left out rather than written as null, which lets fromJson detect them with
     * has(). LocalDate.toString writes ISO yyyy-MM-dd, the format LocalDate.parse reads back.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        json.put("timeframeMode", timeframeMode.name());
        if (startDate != null) {
            json.put("start", startDate.toString());
        }
        if (endDate != null) {
            json.put("end", endDate.toString());
        }
        json.put("allPlayers", allPlayers);
        JSONArray playersArray = new JSONArray();
        for (int i = 0; i < playerNicknames.size(); i++) {
            JSONObject entry = new JSONObject();
            entry.put("nickname", playerNicknames.get(i));
            // Guards against a shorter display list; an entry without displayName reads back with
            // the nickname as its display name.
            if (i < playerDisplayNames.size()) {
                String display = playerDisplayNames.get(i);
                if (display != null) {
                    entry.put("displayName", display);
                }
            }
            playersArray.put(entry);
        }
        json.put("players", playersArray);
        json.put("metrics", new JSONArray(metricIds));
        return json;
    }

    /**
     * A null object gives null, not an empty context. Missing fields take defaults (LAST_30_DAYS,
     * allPlayers false, no dates, players or metrics). An unknown mode name makes valueOf throw
     * IllegalArgumentException, and a malformed date makes LocalDate.parse throw.
     */
    public static AgentReportContext fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        Builder builder = new Builder();
        builder.withTimeframeMode(AgentReportTimeframe.Mode.valueOf(json.optString("timeframeMode",
                AgentReportTimeframe.Mode.LAST_30_DAYS.name())));
        if (json.has("start")) {
            builder.withStartDate(LocalDate.parse(json.getString("start")));
        }
        if (json.has("end")) {
            builder.withEndDate(LocalDate.parse(json.getString("end")));
        }
        builder.withAllPlayers(json.optBoolean("allPlayers", false));

        JSONArray playersArray = json.optJSONArray("players");
        if (playersArray != null) {
            for (int i = 0; i < playersArray.length(); i++) {
                JSONObject entry = playersArray.optJSONObject(i);
                if (entry != null) {
                    String nickname = entry.optString("nickname", null);
                    // Blank or missing nicknames are dropped here, so an entry like {"nickname":"
                    // "} adds nothing.
                    if (nickname != null && !nickname.trim().isEmpty()) {
                        String display = entry.optString("displayName", nickname);
                        builder.addPlayer(nickname, display);
                    }
                }
            }
        }

        JSONArray metricsArray = json.optJSONArray("metrics");
        if (metricsArray != null) {
            for (int i = 0; i < metricsArray.length(); i++) {
                // addMetric trims and deduplicates, so stored entries [" a", "a"] load as the
                // single id "a".
                String metricId = metricsArray.optString(i, null);
                if (metricId != null && !metricId.trim().isEmpty()) {
                    builder.addMetric(metricId);
                }
            }
        }
        return builder.build();
    }

    public static final class Builder {
        /**
         * Default mode, so a builder with no withTimeframeMode call still builds.
         */
        private AgentReportTimeframe.Mode timeframeMode = AgentReportTimeframe.Mode.LAST_30_DAYS;
        private LocalDate startDate;
        private LocalDate endDate;
        private boolean allPlayers;
        private final List<String> playerNicknames = new ArrayList<>();
        private final List<String> playerDisplayNames = new ArrayList<>();
        private final List<String> metricIds = new ArrayList<>();

        public Builder withTimeframeMode(AgentReportTimeframe.Mode timeframeMode) {
            this.timeframeMode = Objects.requireNonNull(timeframeMode, "timeframeMode");
            return this;
        }

        public Builder withStartDate(LocalDate startDate) {
            this.startDate = startDate;
            return this;
        }

        public Builder withEndDate(LocalDate endDate) {
            this.endDate = endDate;
            return this;
        }

        public Builder withAllPlayers(boolean allPlayers) {
            this.allPlayers = allPlayers;
            return this;
        }

        /**
         * Blank nicknames are ignored. The nickname is trimmed but not deduplicated, and a null
         * display name falls back to the trimmed nickname: addPlayer(" Max ", null) stores "Max"
         * in both lists.
         */
        public Builder addPlayer(String nickname, String displayName) {
            if (nickname == null || nickname.trim().isEmpty()) {
                return this;
            }
            String trimmed = nickname.trim();
            playerNicknames.add(trimmed);
            playerDisplayNames.add(displayName != null ? displayName : trimmed);
            return this;
        }

        /**
         * Keeps the first occurrence of each trimmed id and preserves insertion order.
         */
        public Builder addMetric(String metricId) {
            if (metricId == null || metricId.trim().isEmpty()) {
                return this;
            }
            if (!metricIds.contains(metricId.trim())) {
                metricIds.add(metricId.trim());
            }
            return this;
        }

        public AgentReportContext build() {
            return new AgentReportContext(this);
        }
    }
}
