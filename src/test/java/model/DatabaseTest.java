/*
 * Integration tests against the SQLite database prepared by TestEnv: importing, saving and
 * re-saving sheet CSV files, session overviews, the hall of fame, player lookup and date-range
 * statistics. A shared seed runs once before all tests. It persists player ABC with id 1 and
 * imports two four-player sessions, and each step is skipped when its data is already stored.
 * Several tests load files through FileAction, which saves to the database in the background. They
 * poll row counts with TestEnv.waitFor before asserting.
 */
package model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import model.agent.config.AgentReportPlayerProvider;
import model.sqlite.SessionOverview;
import model.sqlite.SessiontableEntityImpl;
import model.sqlite.SpielerEntity;
import model.sqlite.SpielerEntityImpl;
import support.TestEnv;
import util.FolderStructureAndDbFile;
import view.centerTabs.HallOfFame;

class DatabaseTest {

    private static final String[] NICKS = { "ABC", "DEF", "GHI", "JKL" };

    @BeforeAll
    static void seed() throws Exception {
        TestEnv.db();
        SpielerEntityImpl dao = new SpielerEntityImpl();
        // ABC gets id 1; playerLookupByNickAndMaxId expects that id to be the highest.
        if (dao.getEntryByNick("ABC") == null) {
            SpielerEntity anna = new SpielerEntity();
            anna.setId(1);
            anna.setVorname("Anna");
            anna.setName("Berg");
            anna.setNickname("ABC");
            anna.setFkSpielgruppe(1);
            anna.setDeleted(0);
            dao.persist(anna);
        }
        // A count of 0 for the first session means nothing was seeded yet; stored session keys are
        // the file name prefixed with "0000001.". Both sessions name GHI as meal payer.
        if (new SessiontableEntityImpl().getEntryByGameSession("0000001.doko_2024-03-02_19-00-00.csv") == 0) {
            // Three games here and two in the next session make the five games
            // statisticsOverDateRange expects. ABC's results here add up to 2 - 1 + 3 = 4.
            TestEnv.importCsv(TestEnv.csv(NICKS, new int[][] { { 2, 2, -2, -2 }, { -1, 1, 1, -1 }, { 3, -3, 3, -3 } }, "GHI"),
                    "doko_2024-03-02_19-00-00.csv");
            TestEnv.importCsv(TestEnv.csv(NICKS, new int[][] { { -2, -2, 2, 2 }, { 4, -4, 4, -4 } }, "GHI"),
                    "doko_2024-03-09_19-00-00.csv");
        }
    }

    /**
     * Runs the query on a new connection and returns the first column of its first row, or -1 when
     * there is no row.
     */
    private static int count(String sql) throws Exception {
        try (Connection c = DriverManager.getConnection(FolderStructureAndDbFile.getDriverPathToDb());
                ResultSet rs = c.createStatement().executeQuery(sql)) {
            return rs.next() ? rs.getInt(1) : -1;
        }
    }

    @Test
    void startCreatesTheDatabaseWithSchemaViewAndAgentTables() throws Exception {
        assertEquals(new File(TestEnv.HOME, "gamestats.sqlite").getPath(), FolderStructureAndDbFile.getRelativePathToDb());
        // All four named tables or views must appear in sqlite_master.
        assertEquals(4, count("SELECT COUNT(*) FROM sqlite_master WHERE name IN ('sessiontable','spieler','HeaderResult','agent_executions')"));
    }

    @Test
    void savingASheetTwiceKeepsIdsAndCreated() throws Exception {
        File csv = new File(TestEnv.HOME, "doko_2024-03-01_19-00-00.csv");
        Files.writeString(csv.toPath(), TestEnv.csv(NICKS, new int[][] { { 1, 1, -1, -1 } }, "ABC"), StandardCharsets.UTF_8);
        TestEnv.edt(() -> FileAction.loadTableFromFileList(List.of(csv)));
        String session = "'0000001.doko_2024-03-01_19-00-00.csv'";
        TestEnv.waitFor(() -> {
            try {
                // 102 rows per session match the file: header line, sum row and 100 game rows.
                return count("SELECT COUNT(*) FROM sessiontable WHERE gamesession=" + session) == 102;
            } catch (Exception e) {
                return false;
            }
        }, 10000);
        // Waiting for the header too ensures the load has reached the sheet before the sheet is
        // saved again.
        TestEnv.waitFor(() -> "ABC".equals(Sheet.getInstance().getColumnModel().getColumn(1).getHeaderValue()), 10000);
        int minId = count("SELECT MIN(id) FROM sessiontable WHERE gamesession=" + session);
        // The sheet is saved again under the same file path. The assertions then require the same
        // row count, the same lowest id and one shared created value, so the re-save must update
        // rows in place.
        FileAction.setFilePath(csv.getPath());
        DbGameStats.getInstance().saveToDatabase("");
        assertEquals(102, count("SELECT COUNT(*) FROM sessiontable WHERE gamesession=" + session));
        assertEquals(minId, count("SELECT MIN(id) FROM sessiontable WHERE gamesession=" + session));
        assertEquals(1, count("SELECT COUNT(DISTINCT created) FROM sessiontable WHERE gamesession=" + session));
        // The header line is stored as a row with Nr in column0 and the first nick in column1.
        assertEquals(1, count("SELECT COUNT(*) FROM sessiontable WHERE gamesession=" + session + " AND column0='Nr' AND column1='ABC'"));
    }

    @Test
    void resavingAShortImportedSessionLeavesTheNextSessionAlone() throws Exception {
        String full = TestEnv.csv(NICKS, new int[][] { { 1, -1, 1, -1 } }, "JKL");
        // The first import keeps only the first three lines (header, sum row and one game row)
        // joined with a trailing newline, so that session starts short.
        TestEnv.importCsv(full.lines().limit(3).collect(Collectors.joining("\n", "", "\n")), "doko_2024-04-01_19-00-00.csv");
        TestEnv.importCsv(full, "doko_2024-04-08_19-00-00.csv");
        String next = "'0000001.doko_2024-04-08_19-00-00.csv'";
        // Row count of the following session, taken before the short one is reloaded; the reload
        // must leave it unchanged.
        int nextRows = count("SELECT COUNT(*) FROM sessiontable WHERE gamesession=" + next);
        File csv = new File(TestEnv.HOME, "doko_2024-04-01_19-00-00.csv");
        // The full content is written under the short session's file name and loaded; the wait
        // requires that session to reach 102 rows.
        Files.writeString(csv.toPath(), full, StandardCharsets.UTF_8);
        TestEnv.edt(() -> FileAction.loadTableFromFileList(List.of(csv)));
        TestEnv.waitFor(() -> {
            try {
                return count("SELECT COUNT(*) FROM sessiontable WHERE gamesession='0000001.doko_2024-04-01_19-00-00.csv'") == 102;
            } catch (Exception e) {
                return false;
            }
        }, 10000);
        assertEquals(nextRows, count("SELECT COUNT(*) FROM sessiontable WHERE gamesession=" + next));
    }

    @Test
    void sessionOverviewLabelsFileAndPlayers() {
        List<String> labels = new SessiontableEntityImpl().getSessionOverviews().stream().map(SessionOverview::buildDisplayLabel)
                .collect(Collectors.toList());
        // Expected label: the file name without .csv, followed by the session's nicks in brackets.
        assertTrue(labels.contains("doko_2024-03-02_19-00-00 [ABC, DEF, GHI, JKL]"), labels.toString());
    }

    @Test
    void hallOfFameShowsNicksAndTotals() throws Exception {
        TestEnv.edt(() -> HallOfFame.getInstance().setDbResultsToHoFJTable());
        HallOfFame hof = HallOfFame.getInstance();
        List<String> firstNicks = new ArrayList<>();
        // The hall of fame is read in row pairs in column 2, the nick in one row and its value in
        // the next, until a pair is incomplete or the nick is null.
        for (int row = 0; row + 1 < hof.getRowCount() && hof.getValueAt(row, 2) != null; row += 2) {
            firstNicks.add(hof.getValueAt(row, 2) + "=" + hof.getValueAt(row + 1, 2));
        }
        assertTrue(firstNicks.contains("ABC=4"), firstNicks.toString());
    }

    @Test
    void localCsvIsImportedOnce() throws Exception {
        File csv = new File(TestEnv.HOME, "doko_2023-03-05_19-00-00.csv");
        Files.writeString(csv.toPath(), TestEnv.csv(NICKS, new int[][] { { 5, -5, 5, -5 } }, "DEF"), StandardCharsets.UTF_8);
        // The new local file must be listed for loading before the import and no longer listed
        // after it.
        assertTrue(SyncFileToDatabase.createFileListToLoad().contains(csv));
        DbGameStats db = DbGameStats.getInstance();
        assertEquals(1, new CsvImporter(db.getEntityManagerFactory(), db.getSessiontableEntityDAO()).importFiles(List.of(csv)));
        assertFalse(SyncFileToDatabase.createFileListToLoad().contains(csv));
    }

    @Test
    void playerLookupByNickAndMaxId() {
        SpielerEntityImpl dao = new SpielerEntityImpl();
        assertNotNull(dao.getEntryByNick("ABC"));
        assertNull(dao.getEntryByNick("XYZ"));
        // Expects the seeded id 1 to be the highest player id.
        assertEquals(1, dao.getMaxId());
    }

    @Test
    void playerListFeedsTheAgentFilter() {
        assertTrue(new AgentReportPlayerProvider().loadPlayers().stream().anyMatch(p -> p.getDisplayLabel().equals("ABC Anna (Berg)")));
    }

    @Test
    void statisticsOverDateRange() {
        DbGameStats db = DbGameStats.getInstance();
        JSONObject games = db.getGamesByDateRange("2024-03-02", "2024-03-09", null);
        // Both seeded sessions fall inside the range, so their 3 + 2 games give 5.
        assertEquals(5, games.getInt("total_games"));
        JSONArray players = db.getPlayerStatsAggregated("2024-03-02", "2024-03-09", null).getJSONArray("players");
        int total = 0;
        for (int i = 0; i < players.length(); i++) {
            total += players.getJSONObject(i).getInt("placement_points_total");
        }
        // Each session hands out 4, 3, 2 and 1 placement points to its four players, so two
        // sessions sum to 20.
        assertEquals(2 * (4 + 3 + 2 + 1), total);
        JSONArray payers = db.getEssenzahlerStats("2024-03-02", "2024-03-09", null).getJSONArray("players");
        // GHI paid in both sessions in range, so the first payer entry has two occurrences.
        assertEquals(2, payers.getJSONObject(0).getInt("occurrences"));
    }
}
