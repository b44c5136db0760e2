/*
 * Holds a generated report together with its list of insights and an optional context.
 */
package model.agent;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lombok.Getter;
import lombok.Setter;

/**
 * Ein vom Agenten erzeugter Bericht mit seinen Insights (Tabelle agent_reports).
 */
@Getter
@Setter
public class AgentReport {

    public enum ReportFormat {
        TEXT("text"), MARKDOWN("markdown"), HTML("html"), JSON("json");

        @Getter
        private final String value;

        ReportFormat(String value) {
            this.value = value;
        }

        /**
         * Matches the stored value or the constant name, ignoring case. Null or unknown text
         * yields TEXT.
         */
        public static ReportFormat fromString(String value) {
            for (ReportFormat format : values()) {
                if (format.value.equalsIgnoreCase(value) || format.name().equalsIgnoreCase(value)) {
                    return format;
                }
            }
            return TEXT;
        }
    }

    private Integer id;
    private Integer executionId;
    private final String reportType;
    private final String title;
    private final String content;
    private String summary;
    private ReportFormat format = ReportFormat.TEXT;
    private LocalDateTime createdAt = LocalDateTime.now();
    private String modelName;
    private List<AgentInsight> insights = new ArrayList<>();
    /**
     * The Lombok getter is suppressed here, and getContext wraps the field in an Optional. The
     * setter from the class-level annotation still exists.
     */
    @Getter(lombok.AccessLevel.NONE)
    private AgentReportContext context;

    public AgentReport(String reportType, String title, String content) {
        this.reportType = reportType;
        this.title = title;
        this.content = content;
    }

    public Optional<AgentReportContext> getContext() {
        return Optional.ofNullable(context);
    }

    /**
     * This setter replaces the Lombok one. It maps null to a new empty list, so addInsight never
     * meets null. A non-null list is kept as the same object, so later changes through either side
     * are shared.
     */
    public void setInsights(List<AgentInsight> insights) {
        this.insights = insights != null ? insights : new ArrayList<>();
    }

    public void addInsight(AgentInsight insight) {
        insights.add(insight);
    }
}
