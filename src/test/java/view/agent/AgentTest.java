/*
 * Tests the game-insight agent end to end against the database and the AI connection set up by
 * TestEnv.openAi. It covers seeding a day of games, running reports, and the rows left in the
 * report, execution and insight tables. It also checks the report viewer's tabs, tables, charts
 * and chat, the stored report filter, the metric catalogue, the tool registry and the model chosen
 * in the menu. Seeding runs once, and only if today's 18-00-00 session is not yet stored, so
 * reruns on the same database don't import it twice. Every report goes through run, which
 * registers a new agent and then executes it by name.
 */
package view.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import model.agent.AgentReport;
import model.agent.AgentRepository;
import model.agent.config.AgentReportConfig;
import model.agent.config.AgentReportConfigStore;
import model.agent.config.AgentReportMetricsCatalog;
import model.agent.config.AgentReportTimeframe;
import support.TestEnv;
import util.FolderStructureAndDbFile;
import util.ai.agent.AgentConfig;
import util.ai.agent.AgentManager;
import util.ai.agent.agents.GameInsightAgent;
import util.ai.agent.tools.AgentToolRegistry;
import util.ai.agent.tools.ToolRegistration;
import view.Center;
import view.MenuBar;

class AgentTest {

    /**
     * Player nicknames that become the columns of the seeded CSV; ABC is also used as the tool's
     * player filter.
     */
    private static final String[] NICKS = { "ABC", "DEF", "GHI", "JKL" };

    @BeforeAll
    static void seed() throws Exception {
        TestEnv.openAi();
        TestEnv.mainWindow();
        String today = LocalDate.now().toString();
        // LIKE with % on both sides matches any session name holding today's date and the same
        // 18-00-00 stamp used in the imported file name.
        if (DbCount("SELECT COUNT(*) FROM sessiontable WHERE gamesession LIKE '%" + today + "_18-00-00%'") == 0) {
            // Six games of four players, each row summing to zero, for example 2+2-2-2; the tool
            // test later expects exactly these six games for today.
            TestEnv.importCsv(TestEnv.csv(NICKS, new int[][] { { 2, 2, -2, -2 }, { -1, 1, 1, -1 }, { 3, -3, 3, -3 }, { 1, 1, -1, -1 },
                    { -2, 2, -2, 2 }, { 4, -4, -4, 4 } }, "DEF"), "doko_" + today + "_18-00-00.csv");
        }
        // Tools must be registered before any agent run can call them.
        ToolRegistration.registerAllTools();
    }

    /**
     * Opens a new connection for each query and returns the first column of the first row, or -1
     * when there is no row.
     */
    private static int DbCount(String sql) throws Exception {
        try (Connection c = DriverManager.getConnection(FolderStructureAndDbFile.getDriverPathToDb());
                ResultSet rs = c.createStatement().executeQuery(sql)) {
            return rs.next() ? rs.getInt(1) : -1;
        }
    }

    private static AgentReport run(AgentReportConfig config) throws Exception {
        // Each call builds an agent carrying the given config; executeAgent looks it up by the
        // name GameInsightAgent, so registration must come first.
        GameInsightAgent agent = new GameInsightAgent(Center.getInstance().getDokoApiClientLogic(), AgentConfig.getInstance(), config);
        AgentManager.getInstance().registerAgent(agent);
        return AgentManager.getInstance().executeAgent("GameInsightAgent");
    }

    private static AgentReportConfig lastDays() {
        // Default report config over every metric the catalogue lists.
        return AgentReportConfig.defaultConfig(AgentReportMetricsCatalog.getInstance().getMetrics());
    }


    private static AgentReportViewer viewer() throws Exception {
        // A one-element array lets the lambda on the event thread hand the viewer back, since the
        // lambda can only capture effectively final locals.
        AgentReportViewer[] viewer = new AgentReportViewer[1];
        TestEnv.edt(() -> {
            try {
                viewer[0] = new AgentReportViewer();
            } catch (Exception e) {
                // Constructor exceptions are rewrapped as unchecked so they still escape the
                // block.
                throw new IllegalStateException(e);
            }
        });
        return viewer[0];
    }

    @Test
    void viewerShowsAnalysisTabs() throws Exception {
        AgentReportViewer[] viewer = { viewer() };
        List<String> titles = new ArrayList<>();
        // Titles from every tabbed pane found in the viewer are pooled before the containment
        // check.
        for (JTabbedPane tabs : TestEnv.find(viewer[0], JTabbedPane.class)) {
            for (int i = 0; i < tabs.getTabCount(); i++) {
                titles.add(tabs.getTitleAt(i));
            }
        }
        assertTrue(titles.containsAll(List.of("Spielervergleich", "Insights", "Statistics Charts", "Report", "Statistik-Chat")), titles.toString());
    }

    @Test
    void datasetFeedsComparisonChartsAndChat() throws Exception {
        // A report is run first so one exists for the seeded games when the viewer opens.
        run(lastDays());
        AgentReportViewer[] viewer = { viewer() };
        TestEnv.edt(() -> viewer[0].setSize(1600, 1000));
        // The table fills after construction, so the test polls for up to 15 seconds for a table
        // of 15 rows and at least five columns.
        TestEnv.waitFor(() -> TestEnv.find(viewer[0], JTable.class).stream().anyMatch(t -> t.getRowCount() == 15 && t.getColumnCount() >= 5), 15000);
        StringBuilder labels = new StringBuilder();
        TestEnv.edt(() -> TestEnv.collectText(viewer[0], labels));
        assertTrue(labels.toString().contains("4 Spieler geladen"), labels.toString());
        assertTrue(labels.toString().contains("Bester Spieler:"), labels.toString());

        view.agent.charts.StatisticsChartsPanel charts = TestEnv.find(viewer[0], view.agent.charts.StatisticsChartsPanel.class).get(0);
        JTabbedPane chartTabs = TestEnv.find(charts, JTabbedPane.class).get(0);
        assertEquals("Win/Loss", chartTabs.getTitleAt(0));
        assertEquals("Gamescounter", chartTabs.getTitleAt(1));
        // Renders four images: the two chart tabs with data, then the same two after clearDataset.
        // Here i % 2 picks the tab, and i == 2 clears the data before the second pair.
        java.awt.image.BufferedImage[] images = new java.awt.image.BufferedImage[4];
        TestEnv.edt(() -> {
            for (int i = 0; i < 4; i++) {
                if (i == 2) {
                    charts.clearDataset();
                }
                Component chart = chartTabs.getComponentAt(i % 2);
                chart.setSize(800, 500);
                images[i] = new java.awt.image.BufferedImage(800, 500, java.awt.image.BufferedImage.TYPE_INT_RGB);
                chart.paint(images[i].getGraphics());
            }
        });
        int differing = 0;
        // Every second pixel in each direction is compared, 400 by 250 samples per tab; each tab
        // must differ in more than 100 samples between the filled and cleared renders.
        for (int tab = 0; tab < 2; tab++) {
            int tabDiffering = 0;
            for (int x = 0; x < 800; x += 2) {
                for (int y = 0; y < 500; y += 2) {
                    tabDiffering += images[tab].getRGB(x, y) != images[tab + 2].getRGB(x, y) ? 1 : 0;
                }
            }
            assertTrue(tabDiffering > 100, chartTabs.getTitleAt(tab) + " pixels " + tabDiffering);
            differing += tabDiffering;
        }
        assertTrue(differing > 100, "chart pixels " + differing);

        // The chat input is found as the editable text area with three rows.
        JTextArea input = TestEnv.find(viewer[0], JTextArea.class).stream().filter(a -> a.isEditable() && a.getRows() == 3).findFirst().orElseThrow();
        JButton send = TestEnv.find(viewer[0], JButton.class).stream().filter(b -> "Frage senden".equals(b.getText())).findFirst().orElseThrow();
        TestEnv.edt(() -> {
            input.setText("Wie viele Spiele gesamt?");
            send.doClick();
        });
        // The answer arrives later, so the test polls for up to ten seconds for a sentence giving
        // a date range and a game count.
        TestEnv.waitFor(() -> {
            StringBuilder answer = new StringBuilder();
            TestEnv.collectText(viewer[0], answer);
            return answer.toString().matches("(?s).*Im Zeitraum .* bis .* wurden \\d+ Spiele gespielt\\..*");
        }, 10000);
    }

    @Test
    void agentRunFillsTheThreeTables() throws Exception {
        // Counted before the run so exactly one new report row can be asserted.
        int before = DbCount("SELECT COUNT(*) FROM agent_reports");
        AgentReport report = run(lastDays());
        assertEquals("Wöchentliche Spielanalyse", report.getTitle());
        assertFalse(report.getInsights().isEmpty());
        assertEquals(before + 1, DbCount("SELECT COUNT(*) FROM agent_reports"));
        // The execution row must be completed, have an end time and carry a start entry in its
        // JSON metadata.
        assertEquals(1, DbCount("SELECT COUNT(*) FROM agent_executions WHERE id = " + report.getExecutionId()
                + " AND status = 'completed' AND execution_end IS NOT NULL AND json_extract(metadata, '$.start') IS NOT NULL"));
        // gpt-5-mini is the model that the model-choice test selects again in its finally block.
        assertEquals(1, DbCount("SELECT COUNT(*) FROM agent_reports WHERE id = " + report.getId() + " AND model_name = 'gpt-5-mini'"));
        assertTrue(DbCount("SELECT COUNT(*) FROM agent_insights WHERE report_id = " + report.getId()) >= 1);
        assertTrue(report.getContent().contains("### 📊 Zusammenfassung"), report.getContent());
        // Captures wins, losses and the positive and negative game counts from a player line. Wins
        // must equal positive games and losses must equal negative games, so 3 Siege / 2
        // Niederlagen needs 3 positive / 2 negative.
        java.util.regex.Matcher balance = java.util.regex.Pattern.compile(": (\\d+) Siege / (\\d+) Niederlagen \\(\\d+ Spiele, (\\d+) positive / (\\d+) negative")
                .matcher(report.getContent());
        assertTrue(balance.find(), report.getContent());
        assertEquals(balance.group(3) + "/" + balance.group(4), balance.group(1) + "/" + balance.group(2));
    }

    @Test
    void tooFewGamesStoresNothing() throws Exception {
        int before = DbCount("SELECT COUNT(*) FROM agent_executions");
        // A custom window long before the seeded data holds no games, so the run must fail the
        // minimum of five games.
        AgentReportConfig old = new AgentReportConfig.Builder().withCustomTimeframe(LocalDate.of(2010, 1, 1), LocalDate.of(2010, 1, 31))
                .withMetricIds(lastDays().getMetricIds()).build();
        Exception e = assertThrows(Exception.class, () -> run(old));
        assertTrue(String.valueOf(e.getMessage()).contains("Nicht genug Spiele für Analyse. Gefunden: 0, Erforderlich: 5"), e.getMessage());
        // A run that fails this early must leave no execution row behind.
        assertEquals(before, DbCount("SELECT COUNT(*) FROM agent_executions"));
    }

    @Test
    void repositoryFindsLoadsAndDeletesReports() throws Exception {
        AgentReport report = run(lastDays());
        AgentRepository repo = new AgentRepository();
        try {
            // The new report is found from yesterday to today within a limit of 20, and no report
            // is found in the long-past year.
            assertTrue(repo.getReportsByDateRange(LocalDate.now().minusDays(1), LocalDate.now(), 20).stream()
                    .anyMatch(r -> r.getId().equals(report.getId())));
            assertTrue(repo.getReportsByDateRange(LocalDate.of(2010, 1, 1), LocalDate.of(2010, 12, 31), 20).isEmpty());
            AgentReport loaded = repo.getReportWithInsights(report.getId());
            assertEquals(report.getInsights().size(), loaded.getInsights().size());
            assertTrue(loaded.getContext().isPresent());
            // A second connection holds an exclusive lock, so deleteReport's write must fail with
            // SQLException; ROLLBACK releases the lock before the deletes below.
            try (Connection lock = DriverManager.getConnection(FolderStructureAndDbFile.getDriverPathToDb())) {
                lock.createStatement().execute("BEGIN EXCLUSIVE");
                assertThrows(java.sql.SQLException.class, () -> repo.deleteReport(report.getId()));
                lock.createStatement().execute("ROLLBACK");
            }
            // Saving an execution after the rollback shows that the database accepts writes again.
            int executionId = repo.saveExecution(new model.agent.AgentExecution("LockTest", model.agent.AgentExecution.TriggerType.MANUAL));
            assertEquals(1, DbCount("SELECT COUNT(*) FROM agent_executions WHERE id = " + executionId));
            // Deleting the report must also remove its insights and its execution row, as the two
            // zero counts check.
            assertTrue(repo.deleteReport(report.getId()));
            assertEquals(0, DbCount("SELECT COUNT(*) FROM agent_insights WHERE report_id = " + report.getId()));
            assertEquals(0, DbCount("SELECT COUNT(*) FROM agent_executions WHERE id = " + report.getExecutionId()));
        } finally {
            repo.close();
        }
    }

    @Test
    void filterWithLast365DaysSurvivesARestart() {
        AgentReportMetricsCatalog catalog = AgentReportMetricsCatalog.getInstance();
        // last365Days is a relative mode; after a save and load it must return as that mode, with
        // the metric ids in their original order.
        AgentReportConfig config = new AgentReportConfig.Builder().withTimeframe(AgentReportTimeframe.last365Days())
                .withMetricIds(List.of("win_rate", "games_played")).build();
        new AgentReportConfigStore().saveLastConfig(config);
        AgentReportConfig loaded = new AgentReportConfigStore().loadLastConfig(catalog).orElseThrow();
        assertEquals(AgentReportTimeframe.Mode.LAST_365_DAYS, loaded.getTimeframe().getMode());
        assertEquals(List.of("win_rate", "games_played"), loaded.getMetricIds());
        // Clears the saved filter so later tests don't load this config.
        new AgentReportConfigStore().clear();
    }

    @Test
    void catalogueListsThePlayerMetrics() {
        AgentReportMetricsCatalog catalog = AgentReportMetricsCatalog.getInstance();
        // Sixteen metrics, placement_points_total among them, and at least one selected by
        // default.
        assertEquals(16, catalog.getMetrics().size());
        assertTrue(catalog.findById("placement_points_total").isPresent());
        assertTrue(catalog.getMetrics().stream().anyMatch(m -> m.isDefaultSelected()));
    }

    @Test
    void registryDescribesAndRunsTheTools() throws Exception {
        AgentToolRegistry registry = AgentToolRegistry.getInstance();
        // registerAllTools already ran in seed, so a count of two after this second call means
        // registering again adds no duplicates.
        ToolRegistration.registerAllTools();
        JSONArray tools = registry.getAllToolsAsJSON();
        assertEquals(2, tools.length());
        // Each tool is described in function-calling form: a function object with a name and a
        // parameters schema listing its properties and required fields.
        JSONObject function = tools.getJSONObject(0).getJSONObject("function");
        assertEquals("query_game_history", function.getString("name"));
        assertEquals("string", function.getJSONObject("parameters").getJSONObject("properties").getJSONObject("start_date").getString("type"));
        assertEquals(List.of("start_date", "end_date"), function.getJSONObject("parameters").getJSONArray("required").toList());
        String today = LocalDate.now().toString();
        JSONObject all = new JSONObject((String) registry.executeTool("query_game_history", Map.of("start_date", today, "end_date", today)));
        // The player filter is a JSON array whose entry keeps backslash-escaped quotes around ABC.
        // The filtered count must lie between 1 and the six games of the unfiltered day.
        JSONObject filtered = new JSONObject((String) registry.executeTool("query_game_history",
                Map.of("start_date", today, "end_date", today, "player_filter", new JSONArray(List.of("\\\"ABC\\\"")))));
        assertEquals(6, all.getInt("total_games"));
        assertTrue(filtered.getInt("total_games") <= 6 && filtered.getInt("total_games") > 0);
        // Running a tool name that is not registered must throw IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> registry.executeTool("days_back", Map.of()));
    }

    @Test
    void chosenAgentModelReachesTheStandIn() throws Exception {
        MenuBar menu = MenuBar.getInstance();
        try {
            // The menu choice sets the model for the next agent run, and the request body's model
            // field must carry it.
            TestEnv.edt(() -> menu.getAgentModelGPT41Mini().doClick());
            AgentReport report = run(lastDays());
            assertEquals("gpt-4.1-mini", report.getModelName());
            assertEquals("gpt-4.1-mini", TestEnv.lastRequest("/chat/completions").getJSONObject("body").getString("model"));
            // The request for this model is read from /responses rather than /chat/completions.
            TestEnv.edt(() -> menu.getAgentModelGPT51Thinking().doClick());
            run(lastDays());
            assertEquals("gpt-5.1", TestEnv.lastRequest("/responses").getJSONObject("body").getString("model"));
        } finally {
            // Restores the default model so the other report tests still see gpt-5-mini.
            TestEnv.edt(() -> menu.getAgentModelGPT5Mini().doClick());
        }
    }
}
