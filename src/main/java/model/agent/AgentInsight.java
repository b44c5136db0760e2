/*
 * Holds one categorised, weighted finding of a report. Each enum maps a lowercase stored value to
 * a German display name. The fromString methods fall back to a default instead of failing.
 */
package model.agent;

import java.time.LocalDateTime;

import lombok.Getter;
import lombok.Setter;

/**
 * Eine einzelne Erkenntnis eines Berichts (Tabelle agent_insights).
 */
@Getter
@Setter
public class AgentInsight {

    public enum InsightCategory {
        PERFORMANCE("performance", "Leistung"), TREND("trend", "Trend"), PATTERN("pattern", "Muster"),
        ANOMALY("anomaly", "Auffälligkeit"), RECOMMENDATION("recommendation", "Empfehlung"),
        COMPARISON("comparison", "Vergleich"), PREDICTION("prediction", "Prognose");

        @Getter
        private final String value;
        @Getter
        private final String displayName;

        InsightCategory(String value, String displayName) {
            this.value = value;
            this.displayName = displayName;
        }

        /**
         * Matches either the stored value or the constant name, ignoring case, so "Trend" and
         * "TREND" both give TREND. Null or unknown text such as "trends" gives PERFORMANCE,
         * because equalsIgnoreCase(null) is false.
         */
        public static InsightCategory fromString(String value) {
            for (InsightCategory category : values()) {
                if (category.value.equalsIgnoreCase(value) || category.name().equalsIgnoreCase(value)) {
                    return category;
                }
            }
            return PERFORMANCE;
        }
    }

    public enum InsightSeverity {
        INFO("info", "Info"), SUCCESS("success", "Erfolg"), WARNING("warning", "Warnung"), CRITICAL("critical", "Kritisch");

        @Getter
        private final String value;
        @Getter
        private final String displayName;

        InsightSeverity(String value, String displayName) {
            this.value = value;
            this.displayName = displayName;
        }

        /**
         * Uses the same matching as InsightCategory.fromString, with INFO as the fallback.
         */
        public static InsightSeverity fromString(String value) {
            for (InsightSeverity severity : values()) {
                if (severity.value.equalsIgnoreCase(value) || severity.name().equalsIgnoreCase(value)) {
                    return severity;
                }
            }
            return INFO;
        }
    }

    /**
     * The class-level setter covers only the non-final fields. Category, severity, title and
     * description are fixed once the object is built.
     */
    private Integer id;
    private Integer reportId;
    private final InsightCategory category;
    private final InsightSeverity severity;
    private final String title;
    private final String description;
    private boolean read;
    private LocalDateTime createdAt = LocalDateTime.now();

    public AgentInsight(InsightCategory category, InsightSeverity severity, String title, String description) {
        // Null category or severity is replaced by the same defaults that fromString uses.
        this.category = category != null ? category : InsightCategory.PERFORMANCE;
        this.severity = severity != null ? severity : InsightSeverity.INFO;
        this.title = title;
        this.description = description;
    }
}
