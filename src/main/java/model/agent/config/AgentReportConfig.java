/*
 * Immutable selection for one agent run: players, a timeframe, at least one metric id and an
 * optional preset name. The nested Builder collects and normalises the choices. The private
 * constructor copies the builder's lists into unmodifiable ones and rejects an empty metric list
 * with IllegalStateException, so every built config has a timeframe and one or more metrics. An
 * empty player list means all players. toBuilder and defaultConfig both go through the same
 * Builder.
 */
package model.agent.config;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Aggregiert die Auswahl für einen Agentenlauf (Spieler, Zeitraum, Metriken).
 */
public final class AgentReportConfig {

    /**
     * Parallel to playerDisplayNames by index; the builder keeps nicknames unique regardless of
     * case and keeps both lists the same length.
     */
    private final List<String> playerNicknames;
    private final List<String> playerDisplayNames;
    private final AgentReportTimeframe timeframe;
    private final List<String> metricIds;
    private final String presetName;

    private AgentReportConfig(Builder builder) {
        this.playerNicknames = Collections.unmodifiableList(new ArrayList<>(builder.playerNicknames));
        this.playerDisplayNames = Collections.unmodifiableList(new ArrayList<>(builder.playerDisplayNames));
        this.timeframe = Objects.requireNonNull(builder.timeframe, "timeframe");
        if (builder.metricIds.isEmpty()) {
            throw new IllegalStateException("Mindestens eine Metrik muss ausgewählt sein");
        }
        this.metricIds = Collections.unmodifiableList(new ArrayList<>(builder.metricIds));
        this.presetName = builder.presetName;
    }

    /**
     * Gives only the first selected player; with several players the rest are reachable through
     * getPlayerNicknames.
     */
    public Optional<String> getPlayerNickname() {
        if (playerNicknames.isEmpty()) {
            return Optional.empty();
        }
        return Optional.ofNullable(playerNicknames.get(0));
    }

    public Optional<String> getPlayerDisplayName() {
        if (playerDisplayNames.isEmpty()) {
            return Optional.empty();
        }
        return Optional.ofNullable(playerDisplayNames.get(0));
    }

    /**
     * Derived, not stored: no nicknames means the run covers all players.
     */
    public boolean isAllPlayers() {
        return playerNicknames.isEmpty();
    }

    public List<String> getPlayerNicknames() {
        return playerNicknames;
    }

    public List<String> getPlayerDisplayNames() {
        return playerDisplayNames;
    }

    public AgentReportTimeframe getTimeframe() {
        return timeframe;
    }

    /**
     * Passes the reference date through to the timeframe, which produces the concrete start and
     * end.
     */
    public AgentReportTimeframe.Range resolveRange(LocalDate referenceDate) {
        return timeframe.resolve(referenceDate);
    }

    public List<String> getMetricIds() {
        return metricIds;
    }

    public Optional<String> getPresetName() {
        return Optional.ofNullable(presetName);
    }

    /**
     * Copies every field into a fresh builder; withMetricIds copies the list, so editing the
     * builder leaves this config unchanged.
     */
    public Builder toBuilder() {
        return new Builder()
                .withTimeframe(timeframe)
                .withMetricIds(metricIds)
                .withPlayers(playerNicknames, playerDisplayNames)
                .withPresetName(presetName);
    }

    /**
     * Picks the metrics flagged defaultSelected, in collection order. If none are flagged, it
     * falls back to the first metric the collection yields. An empty collection leaves no metric,
     * so build throws IllegalStateException. The timeframe is the last 30 days and no players are
     * set.
     */
    public static AgentReportConfig defaultConfig(Collection<AgentReportMetric> allMetrics) {
        List<String> selected = allMetrics.stream()
                .filter(AgentReportMetric::isDefaultSelected)
                .map(AgentReportMetric::getId)
                .collect(Collectors.toList());
        if (selected.isEmpty() && !allMetrics.isEmpty()) {
            selected.add(allMetrics.iterator().next().getId());
        }
        return new Builder()
                .withTimeframe(AgentReportTimeframe.last30Days())
                .withMetricIds(selected)
                .build();
    }

    public static final class Builder {
        private final List<String> playerNicknames = new ArrayList<>();
        private final List<String> playerDisplayNames = new ArrayList<>();
        private AgentReportTimeframe timeframe = AgentReportTimeframe.last30Days();
        private String presetName;
        private List<String> metricIds = new ArrayList<>();

        /**
         * Replaces any existing selection with a single player.
         */
        public Builder withPlayer(String playerNickname, String playerDisplayName) {
            clearPlayer();
            return addPlayer(playerNickname, playerDisplayName);
        }

        public Builder clearPlayer() {
            playerNicknames.clear();
            playerDisplayNames.clear();
            return this;
        }

        /**
         * Pairs names by position: nicknames [a, b] with display names [A] give a→A and b→b,
         * because a missing display name falls back to the nickname. A null nickname collection
         * just clears the players. Blank nicknames are skipped without shifting the pairing of
         * later entries.
         */
        public Builder withPlayers(Collection<String> nicknames, Collection<String> displayNames) {
            clearPlayer();
            if (nicknames == null) {
                return this;
            }
            List<String> nicknameList = new ArrayList<>(nicknames);
            List<String> displayList = displayNames != null ? new ArrayList<>(displayNames) : Collections.<String>emptyList();
            for (int i = 0; i < nicknameList.size(); i++) {
                String nickname = nicknameList.get(i);
                String display = i < displayList.size() ? displayList.get(i) : null;
                addPlayer(nickname, display);
            }
            return this;
        }

        /**
         * Matches trimmed nicknames regardless of case: adding "Max" then "max " keeps one entry
         * spelled "Max". A repeat replaces the stored display name only when the new one is
         * non-blank. A new player with a blank display name shows its trimmed nickname.
         */
        public Builder addPlayer(String nickname, String displayName) {
            if (nickname == null || nickname.trim().isEmpty()) {
                return this;
            }
            String trimmed = nickname.trim();
            for (int i = 0; i < playerNicknames.size(); i++) {
                if (playerNicknames.get(i).equalsIgnoreCase(trimmed)) {
                    if (displayName != null && !displayName.trim().isEmpty()) {
                        playerDisplayNames.set(i, displayName);
                    }
                    return this;
                }
            }
            playerNicknames.add(trimmed);
            playerDisplayNames.add(displayName != null && !displayName.trim().isEmpty() ? displayName : trimmed);
            return this;
        }

        public Builder withTimeframe(AgentReportTimeframe timeframe) {
            this.timeframe = Objects.requireNonNull(timeframe, "timeframe");
            return this;
        }

        public Builder withCustomTimeframe(LocalDate start, LocalDate end) {
            this.timeframe = AgentReportTimeframe.custom(start, end);
            return this;
        }

        public Builder withMetricIds(Collection<String> metricIds) {
            // Copies the collection, so later changes to the caller's collection do not affect the
            // builder. Null is rejected at once; emptiness is checked only in build.
            this.metricIds = new ArrayList<>(Objects.requireNonNull(metricIds, "metrics"));
            return this;
        }

        /**
         * Deduplicates by exact equality; unlike the nickname handling, there is no trimming or
         * case folding.
         */
        public Builder addMetric(String metricId) {
            if (!metricIds.contains(metricId)) {
                metricIds.add(metricId);
            }
            return this;
        }

        public Builder removeMetric(String metricId) {
            metricIds.remove(metricId);
            return this;
        }

        public Builder withPresetName(String presetName) {
            this.presetName = presetName;
            return this;
        }

        public AgentReportConfig build() {
            return new AgentReportConfig(this);
        }
    }
}
