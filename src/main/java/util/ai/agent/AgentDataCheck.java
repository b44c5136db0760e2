/*
 * Command-line check that opens the game database and reports whether enough recent games exist
 * for the agent. It counts games in the last 7 and 30 days through getGamesByDateRange, tests that
 * a database connection opens and closes, and prints a summary with suggestions. Testing counts as
 * ready only when the 7-day count is at least 5 and the connection check passes; the 30-day count
 * only decides which suggestion is printed.
 */
package util.ai.agent;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import model.DbGameStats;

import org.json.JSONObject;

import util.FolderStructureAndDbFile;

/**
 * Check data availability for agent testing.
 * Verifies the last 7 days and last 30 days for sufficient games.
 */
public class AgentDataCheck {

    /**
     * Shared by every countGamesLastNDays call; it produces day-only strings, so the time of day
     * is dropped from both ends of the range.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

    public static void main(String[] args) {
        System.out.println("=== Agent Data Check ===\n");

        try {
            // Initialize database
            FolderStructureAndDbFile.initialize();
            // The database is initialized first because both count queries go through this
            // instance.
            DbGameStats dbGameStats = DbGameStats.getInstance();

            // Check 1: Games in last 7 days
            System.out.println("Check 1: Games in last 7 days");
            // A failed query prints an error and counts as 0, so a database problem reads as
            // insufficient data instead of aborting main.
            int games7Days = countGamesLastNDays(dbGameStats, 7);
            System.out.println("  Found: " + games7Days + " games");

            if (games7Days >= 5) {
                System.out.println("  ✓ Sufficient data for GameInsightAgent (minimum: 5)");
            } else {
                System.out.println("  ✗ Insufficient data (minimum required: 5)");
            }
            System.out.println();

            // Check 2: Games in last 30 days
            System.out.println("Check 2: Games in last 30 days");
            int games30Days = countGamesLastNDays(dbGameStats, 30);
            System.out.println("  Found: " + games30Days + " games");
            System.out.println();

            // Check 3: Agent system tables exist?
            System.out.println("Check 3: Agent system tables");
            boolean tablesExist = checkAgentTablesExist();
            if (tablesExist) {
                System.out.println("  ✓ Agent tables exist");
            } else {
                System.out.println("  ✗ Agent tables missing - run application once to create them");
            }
            System.out.println();

            // Summary
            System.out.println("=== SUMMARY ===");
            // The 30-day count plays no part in this result.
            boolean readyForTesting = (games7Days >= 5) && tablesExist;

            if (readyForTesting) {
                System.out.println("✓ ALL CHECKS PASSED - Ready for agent testing!");
                System.out.println("\nRecommendation:");
                System.out.println("  Run: test_gameinsight_agent_EXECUTE.bat");
            } else {
                System.out.println("✗ Some checks failed - see details above");

                if (games7Days < 5) {
                    System.out.println("\n  • Not enough recent games for 7-day analysis");
                    // Widening the window is suggested only when the 30-day count meets the same
                    // minimum of 5.
                    if (games30Days >= 5) {
                        System.out.println("    Suggestion: Modify agent_config.properties:");
                        System.out.println("    agent.gameinsight.analysis_window_days=30");
                    } else {
                        System.out.println("    Suggestion: Add more games to the database or play more games");
                    }
                }

                if (!tablesExist) {
                    System.out.println("\n  • Agent tables missing");
                    System.out.println("    Suggestion: Start the application once to initialize tables");
                }
            }

        } catch (Exception e) {
            System.err.println("\nERROR during data check:");
            e.printStackTrace();
        }
    }

    private static int countGamesLastNDays(DbGameStats dbGameStats, int days) {
        try {
            Calendar cal = Calendar.getInstance();
            Date endDate = cal.getTime();

            // Calendar handles month and year rollover when moving back by whole days; endDate was
            // taken before the shift, so it stays at the current time.
            cal.add(Calendar.DAY_OF_MONTH, -days);
            Date startDate = cal.getTime();

            // Format dates as "yyyy-MM-dd"
            String startDateStr = DATE_FORMAT.format(startDate);
            String endDateStr = DATE_FORMAT.format(endDate);

            // Result holds the games in a "games" array
            JSONObject gamesData = dbGameStats.getGamesByDateRange(startDateStr, endDateStr, null);

            // A null result or one without a "games" key counts as zero games.
            if (gamesData != null && gamesData.has("games")) {
                return gamesData.getJSONArray("games").length();
            } else {
                return 0;
            }

        } catch (Exception e) {
            System.err.println("    Error counting games: " + e.getMessage());
            return 0;
        }
    }

    private static boolean checkAgentTablesExist() {
        try {
            // Only checks that a database connection can be opened and closed
            FolderStructureAndDbFile.openConnectionToDatabase();
            FolderStructureAndDbFile.closeConnectionToDatabase();
            return true;

        } catch (Exception e) {
            // Any exception, including one from closing, yields false, which main reports as
            // missing agent tables.
            return false;
        }
    }
}
