/*
 * Probes the database's date-range game query with three rolling windows ending today and two
 * fixed calendar ranges, printing how many games each returns plus the created_at of the first and
 * last game. Rolling windows go through testDateRange, which catches its own exceptions so later
 * tests still run; the fixed ranges are called directly, so an exception there ends main.
 */
package util.ai.agent;

import java.text.SimpleDateFormat;
import java.util.Date;

import model.DbGameStats;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Debug-Test für getGamesByDateRange mit verschiedenen Zeiträumen.
 */
public class DebugDateRangeTest {
	
	public static void main(String[] args) {
		System.out.println("=== Debug: getGamesByDateRange Test ===\n");
		
		try {
			DbGameStats dbStats = DbGameStats.getInstance();
			
			// Test 1: Sehr kurzer Zeitraum (1 Woche)
			System.out.println("Test 1: Letzte 7 Tage");
			testDateRange(dbStats, 7);
			
			// Test 2: 1 Jahr
			System.out.println("\nTest 2: Letzte 365 Tage");
			testDateRange(dbStats, 365);
			
			// Test 3: 10 Jahre
			System.out.println("\nTest 3: Letzte 3650 Tage");
			testDateRange(dbStats, 3650);
			
			// Test 4: Explizit Jahr 2018
			System.out.println("\nTest 4: Jahr 2018 explizit");
			// The third argument is null in every call in this class.
			JSONObject result = dbStats.getGamesByDateRange("2018-01-01", "2018-12-31", null);
			printResult(result, "2018-01-01", "2018-12-31");
			
			// Test 5: Jahr 2010-2025 (sehr weit)
			System.out.println("\nTest 5: 2010-2025 (sehr weit)");
			result = dbStats.getGamesByDateRange("2010-01-01", "2025-12-31", null);
			printResult(result, "2010-01-01", "2025-12-31");
			
		} catch (Exception e) {
			System.err.println("FEHLER: " + e.getMessage());
			e.printStackTrace();
		}
	}
	
	private static void testDateRange(DbGameStats dbStats, int daysBack) {
		try {
			// Berechne Datum
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			Date now = new Date();
			// The 24L literal makes the product long: for 3650 days, 3650 × 86,400,000 =
			// 315,360,000,000 ms, far beyond int's 2,147,483,647, so int arithmetic would
			// overflow. Days are treated as fixed 24-hour spans.
			Date start = new Date(now.getTime() - (daysBack * 24L * 60 * 60 * 1000));
			
			// Both bounds are formatted as yyyy-MM-dd in the JVM's default time zone, so the time
			// of day is dropped.
			String startDate = sdf.format(start);
			String endDate = sdf.format(now);
			
			JSONObject result = dbStats.getGamesByDateRange(startDate, endDate, null);
			printResult(result, startDate, endDate);
		} catch (Exception e) {
			System.err.println("  FEHLER: " + e.getMessage());
		}
	}
	
	private static void printResult(JSONObject result, String startDate, String endDate) {
		System.out.println("  Range: " + startDate + " bis " + endDate);
		
		// The result shape is checked in order: an error flag set to true, then a games array,
		// then a total_games count, and otherwise the unknown key set is listed.
		if (result.has("error") && result.getBoolean("error")) {
			System.out.println("  ✗ ERROR: " + result.optString("message"));
		} else if (result.has("games")) {
			JSONArray games = result.getJSONArray("games");
			System.out.println("  ✓ Gefunden: " + games.length() + " Spiele");
			if (games.length() > 0) {
				// Zeige erstes und letztes Spiel
				JSONObject first = games.getJSONObject(0);
				System.out.println("    Erstes Spiel: " + first.optString("created_at", "???"));
				if (games.length() > 1) {
					JSONObject last = games.getJSONObject(games.length() - 1);
					System.out.println("    Letztes Spiel: " + last.optString("created_at", "???"));
				}
			}
		} else if (result.has("total_games")) {
			System.out.println("  ✓ Total: " + result.getInt("total_games") + " Spiele");
		} else {
			System.out.println("  ? Unbekanntes Result-Format: " + result.keySet());
		}
	}
}
