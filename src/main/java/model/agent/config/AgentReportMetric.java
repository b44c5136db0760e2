/*
 * Immutable description of one selectable report metric. The id and display name are required. A
 * null category, aggregation or description is replaced by a fixed fallback ("Allgemein",
 * "UNKNOWN" or an empty string), so these getters never return null.
 */
package model.agent.config;

import java.util.Objects;

/**
 * Beschreibt eine auswählbare Metrik.
 */
public final class AgentReportMetric {

    private final String id;
    private final String displayName;
    private final String category;
    private final String aggregation;
    private final String description;
    private final boolean defaultSelected;

    public AgentReportMetric(String id,
                             String displayName,
                             String category,
                             String aggregation,
                             String description,
                             boolean defaultSelected) {
        this.id = Objects.requireNonNull(id, "id");
        this.displayName = Objects.requireNonNull(displayName, "displayName");
        this.category = category != null ? category : "Allgemein";
        this.aggregation = aggregation != null ? aggregation : "UNKNOWN";
        this.description = description != null ? description : "";
        this.defaultSelected = defaultSelected;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getCategory() {
        return category;
    }

    public String getAggregation() {
        return aggregation;
    }

    public String getDescription() {
        return description;
    }

    public boolean isDefaultSelected() {
        return defaultSelected;
    }

    /**
     * Any code that formats the metric as text shows its display name, not its id.
     */
    @Override
    public String toString() {
        return displayName;
    }
}
