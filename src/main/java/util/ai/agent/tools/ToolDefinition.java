/*
 * Base class for agent tools. Subclasses call addParameter in their constructor to fill a JSON
 * property map and a list of required names. toJSON wraps these, together with name and
 * description, into a function-tool object for the chat API. execute then runs the tool on the
 * argument map the model supplies.
 */
package util.ai.agent.tools;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import lombok.Getter;

/**
 * Ein Werkzeug, das der Agent dem Modell anbietet und auf dessen Anforderung ausfuehrt.
 */
@Getter
public abstract class ToolDefinition {

    private final String name;
    private final String description;
    @Getter(lombok.AccessLevel.NONE)
    private final JSONObject properties = new JSONObject();
    @Getter(lombok.AccessLevel.NONE)
    private final List<String> required = new ArrayList<>();

    protected ToolDefinition(String name, String description) {
        this.name = name;
        this.description = description;
    }

    /**
     * Adding the same parameter twice replaces its property entry. If both calls mark it required,
     * it is listed twice under required.
     */
    protected void addParameter(String parameter, String type, String description, boolean isRequired) {
        properties.put(parameter, new JSONObject().put("type", type).put("description", description));
        if (isRequired) {
            required.add(parameter);
        }
    }

    /** Beschreibung im Tool-Format der Chat-API. */
    public JSONObject toJSON() {
        // The properties are put in as a new JSONObject built from their map form rather than as
        // the field itself.
        JSONObject parameters = new JSONObject().put("type", "object").put("properties", new JSONObject(properties.toMap()))
                .put("required", new JSONArray(required));
        return new JSONObject().put("type", "function")
                .put("function", new JSONObject().put("name", name).put("description", description).put("parameters", parameters));
    }

    public abstract Object execute(Map<String, Object> arguments) throws Exception;

    /** Liest player_filter (JSON-Array oder Text) als Nicknames ohne Anfuehrungszeichen; null = alle Spieler. */
    protected static String[] playerFilter(Object filter) {
        if (filter == null || JSONObject.NULL.equals(filter)) {
            return null;
        }
        // A JSONArray is used as is and a List is converted. Any other value is split on commas,
        // so "Anna, Ben" gives "Anna" and " Ben".
        JSONArray array = filter instanceof JSONArray ? (JSONArray) filter
                : filter instanceof List ? new JSONArray((List<?>) filter) : new JSONArray(filter.toString().split(","));
        List<String> nicks = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            // Double quotes, backslashes and square brackets are stripped and the result is
            // trimmed. So the text ["Anna","Ben"], split on its comma, gives Anna and Ben.
            String nick = array.get(i).toString().replaceAll("[\"\\\\\\[\\]]", "").trim();
            if (!nick.isEmpty()) {
                nicks.add(nick);
            }
        }
        // Entries that become empty after stripping are skipped, so a filter of only brackets or
        // commas ends as null.
        return nicks.isEmpty() ? null : nicks.toArray(new String[0]);
    }
}
