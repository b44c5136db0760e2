/*
 * Offers the agent a database lookup as the tool query_game_history. The constructor declares two
 * required date parameters and an optional player filter, and execute passes them to DbGameStats
 * and returns the result as text.
 */
package util.ai.agent.tools;

import java.util.Map;

import model.DbGameStats;

/**
 * Liefert die Spiele eines Zeitraums aus der Datenbank.
 */
public class QueryGameHistoryTool extends ToolDefinition {

    public QueryGameHistoryTool() {
        super("query_game_history", "Liefert alle Spiele im Zeitraum mit Spielern, Punkten und Spieltyp.");
        addParameter("start_date", "string", "Startdatum YYYY-MM-DD", true);
        addParameter("end_date", "string", "Enddatum YYYY-MM-DD", true);
        addParameter("player_filter", "array", "Optional: Nicknames der Spieler", false);
    }

    @Override
    public Object execute(Map<String, Object> arguments) {
        // A missing date reaches the query as the text "null" through String.valueOf. The player
        // filter goes through playerFilter first.
        return DbGameStats.getInstance().getGamesByDateRange(String.valueOf(arguments.get("start_date")),
                String.valueOf(arguments.get("end_date")), playerFilter(arguments.get("player_filter"))).toString();
    }
}
