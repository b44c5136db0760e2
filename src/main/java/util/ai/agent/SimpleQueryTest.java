/*
 * Runs one date-range query over 2010–2025 and dumps the result: its key set, selected fields and
 * the full JSON indented by 2 spaces.
 */
package util.ai.agent;

import model.DbGameStats;

import org.json.JSONObject;

public class SimpleQueryTest {
	public static void main(String[] args) {
		System.out.println("=== Simple Query Test ===\n");
		
		try {
			DbGameStats db = DbGameStats.getInstance();
			
			System.out.println("Query: 2010-01-01 bis 2025-12-31");
			JSONObject result = db.getGamesByDateRange("2010-01-01", "2025-12-31", null);
			
			System.out.println("Result Keys: " + result.keySet());
			// optBoolean and optInt return false and 0 for absent keys, so a printed 0 may mean
			// the key is missing rather than zero games.
			System.out.println("Success: " + result.optBoolean("success"));
			System.out.println("Total Games: " + result.optInt("total_games"));
			System.out.println("Count: " + result.optInt("count"));
			
			if (result.has("games")) {
				System.out.println("Games Array Length: " + result.getJSONArray("games").length());
			}
			
			if (result.has("error")) {
				System.err.println("ERROR: " + result.getString("error"));
			}
			
			System.out.println("\nFull JSON:");
			System.out.println(result.toString(2));
			
		} catch (Exception e) {
			System.err.println("EXCEPTION: " + e.getMessage());
			e.printStackTrace();
		}
	}
}
