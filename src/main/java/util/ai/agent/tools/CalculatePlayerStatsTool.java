/*
 * A tool named calculate_player_stats that passes a date range and an optional player filter to
 * DbGameStats and returns the result as a string.
 */
package util.ai.agent.tools;

import java.util.Map;

import model.DbGameStats;

/**
 * Liefert die zusammengefassten Spielerstatistiken eines Zeitraums.
 */
public class CalculatePlayerStatsTool extends ToolDefinition {

    public CalculatePlayerStatsTool() {
        super("calculate_player_stats", "Berechnet Siege, Quoten, Punkte und Platzierungspunkte je Spieler im Zeitraum.");
        // Start and end date are declared required, and the other two parameters are optional.
        addParameter("start_date", "string", "Startdatum YYYY-MM-DD", true);
        addParameter("end_date", "string", "Enddatum YYYY-MM-DD", true);
        addParameter("include_trends", "boolean", "Trends einbeziehen", false);
        addParameter("player_filter", "array", "Optional: Nicknames der Spieler", false);
    }

    @Override
    public Object execute(Map<String, Object> arguments) {
        // Missing arguments are not checked here. String.valueOf turns a missing date into the
        // text "null". The filter argument is converted by the inherited playerFilter helper.
        return DbGameStats.getInstance().getPlayerStatsAggregated(String.valueOf(arguments.get("start_date")),
                String.valueOf(arguments.get("end_date")), playerFilter(arguments.get("player_filter"))).toString();
    }
}
