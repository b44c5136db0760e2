/*
 * Holds one agent answer as a summary text, an ordered list of label/value details and a string
 * metadata map. Null inputs are replaced with empty values, so none of the getters returns null.
 */
package view.agent.chat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Ergebnis einer Konversationsanfrage an den Agenten.
 */
public final class StatisticsChatResponse {

    private final String summary;
    private final List<Detail> details;
    private final Map<String, String> metadata;

    public StatisticsChatResponse(String summary, List<Detail> details, Map<String, String> metadata) {
        this.summary = summary != null ? summary : "";
        // The caller's list is copied, so later changes to it do not alter this response, and
        // getDetails hands out a read-only view of this copy.
        this.details = details != null ? new ArrayList<>(details) : new ArrayList<>();
        if (metadata != null) {
            // Copying into a LinkedHashMap keeps the caller's iteration order, which the panel
            // uses for the metadata lines, and the wrapper blocks modification.
            this.metadata = Collections.unmodifiableMap(new LinkedHashMap<>(metadata));
        } else {
            this.metadata = Collections.emptyMap();
        }
    }

    public String getSummary() {
        return summary;
    }

    public List<Detail> getDetails() {
        return Collections.unmodifiableList(details);
    }

    public Map<String, String> getMetadata() {
        return metadata;
    }

    /**
     * Einzelner Detaileintrag für die Antwort.
     */
    public static final class Detail {
        private final String label;
        private final String value;

        public Detail(String label, String value) {
            this.label = label != null ? label : "";
            this.value = value != null ? value : "";
        }

        public String getLabel() {
            return label;
        }

        public String getValue() {
            return value;
        }
    }
}
