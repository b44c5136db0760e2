/*
 * Swing panel that lists stored agent reports, shows the selected report's text, insights and a
 * player comparison, and lets the user run the insight agent, delete reports and change filters.
 * Report lists, player statistics and agent runs load on SwingWorker threads and are applied to
 * the UI in done(). Selecting a report picks a date range (cached on the list item, from the
 * report's context, parsed from its text, or from the active config) and reloads player statistics
 * for it. Those statistics fill the comparison table and one StatisticsDataset shared by the chat
 * and chart panels, and request ids keep late responses from overwriting newer ones.
 */
package view.agent;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumnModel;

import model.DbGameStats;
import model.agent.AgentExecution;
import model.agent.AgentInsight;
import model.agent.AgentReport;
import model.agent.AgentReportContext;
import model.agent.AgentRepository;
import model.agent.config.AgentReportConfig;
import model.agent.config.AgentReportConfigStore;
import model.agent.config.AgentReportMetric;
import model.agent.config.AgentReportMetricsCatalog;
import model.agent.config.AgentReportPlayerProvider;
import model.agent.config.AgentReportTimeframe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

import util.ai.agent.AgentConfig;
import util.ai.agent.AgentManager;
import util.ai.agent.agents.GameInsightAgent;
import util.ai.agent.tools.ToolRegistration;
import util.api.DokoApiClient;
import util.ui.ResolutionManager;

import view.Center;
import view.agent.charts.StatisticsChartsPanel;
import view.agent.chat.StatisticsChatController;
import view.agent.chat.StatisticsChatPanel;
import view.agent.chat.StatisticsDataset;
import view.agent.config.AgentReportConfigDialog;

/**
 * UI zum Anzeigen gespeicherter Agent Reports aus der Datenbank.
 * Beinhaltet Auswahl, Ansicht und Verwaltung mehrerer Reports.
 */
public class AgentReportViewer extends JPanel {

    private static final Logger LOGGER = LogManager.getLogger(AgentReportViewer.class);

    /**
     * Used for every report read and delete in this panel; closed by dispose().
     */
    private final AgentRepository repository = new AgentRepository();
    private final AgentReportMetricsCatalog metricsCatalog = AgentReportMetricsCatalog.getInstance();
    private final AgentReportConfigStore configStore = new AgentReportConfigStore();
    /**
     * Active filter configuration; starts as the last stored config or the catalog default, is
     * replaced by the config dialog, and supplies date ranges, player filters and the agent's
     * settings.
     */
    private AgentReportConfig currentConfig;

    /**
     * Player choices for the config dialog and for display-name lookup; loaded once here and again
     * in openConfigurationDialog only if null or empty.
     */
    private List<AgentReportPlayerProvider.PlayerOption> playerOptions = new AgentReportPlayerProvider().loadPlayers();

    private JList<ReportListItem> reportList;
    private DefaultListModel<ReportListItem> listModel;
    private JTextArea reportContentArea;
    private JPanel insightsPanel;
    private JLabel filterSummaryLabel;
    private JTable playerComparisonTable;
    private PlayerComparisonTableModel playerComparisonModel;
    private JLabel playerComparisonStatusLabel;
    private JScrollPane playerComparisonScrollPane;
    /**
     * Shared with statisticsChatPanel; it receives each new dataset in applyStatisticsDataset and
     * is emptied by clearStatisticsDataset.
     */
    private StatisticsChatController statisticsChatController;
    private StatisticsChatPanel statisticsChatPanel;
    /**
     * Dataset last applied by applyStatisticsDataset, or null after clearStatisticsDataset;
     * reloadPlayerComparisonData skips a repeated request only while this is non-null.
     */
    private StatisticsDataset currentDataset;
    private StatisticsChartsPanel statisticsChartsPanel;
    private AgentManager agentManager;
    private JButton deleteReportButton;
    private JButton refreshReportsButton;
    private JButton runAgentButton;
    private JPanel reportListPanel;
    private TitledBorder reportListBorder;
    private JPanel listCardPanel;
    /**
     * Switches listCardPanel between the report list card "list" and the empty-state hint card
     * "empty".
     */
    private CardLayout listCardLayout;
    private JPanel reportMetaHeader;
    private JLabel reportTitleLabel;
    private JLabel reportTypeLabel;
    private JLabel reportDateLabel;
    private JLabel reportModelLabel;

    /**
     * Range and context of the most recent player-statistics request, compared with the next
     * request to skip duplicate loads.
     */
    private AgentReportTimeframe.Range lastPlayerComparisonRange;
    private AgentReportContext lastPlayerComparisonContext;
    /**
     * Incremented for every statistics request; a worker whose captured id no longer matches drops
     * its result, so only the newest request updates the table.
     */
    private int playerComparisonRequestId;

    private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm");
    private static final DateTimeFormatter DATE_ONLY_FORMATTER = DateTimeFormatter.ofPattern("dd.MM.yyyy");
    /**
     * Both formats are built in the static block with German symbols, so fractions print with a
     * comma and one decimal, e.g. 12.34 becomes "12,3".
     */
    private static final DecimalFormat ONE_DECIMAL_FORMAT;
    private static final DecimalFormat SCORE_FORMAT;
    /**
     * Rows of the comparison table in display order; each entry maps one player JSON object to one
     * number.
     */
    private static final List<MetricDefinition> PLAYER_COMPARISON_METRICS;
    /**
     * Accepts one- or two-digit day and month, matching what the DMY patterns capture.
     */
    private static final DateTimeFormatter GERMAN_DATE_PARSER = DateTimeFormatter.ofPattern("d.M.yyyy");
    /**
     * Range patterns tried by extractRangeFromReport in field order: ISO dates after "zeitraum" in
     * any case, German dates after "zeitraum" or "im zeitraum vom", then any two ISO or German
     * dates joined by "bis", an en dash, a hyphen or "to". In each pattern group 1 is the first
     * date and group 2 the second.
     */
    private static final Pattern ISO_RANGE_PATTERN = Pattern.compile("(?i)zeitraum[^0-9]*(\\d{4}-\\d{2}-\\d{2})[^0-9]*(\\d{4}-\\d{2}-\\d{2})");
    private static final Pattern DMY_RANGE_PATTERN = Pattern.compile("(?i)(?:im\\s+zeitraum(?:\\s+vom)?|zeitraum)[^0-9]*(\\d{1,2}\\.\\d{1,2}\\.\\d{4})[^0-9]*(\\d{1,2}\\.\\d{1,2}\\.\\d{4})");
    private static final Pattern ISO_FALLBACK_PATTERN = Pattern.compile("(\\d{4}-\\d{2}-\\d{2})\\s*(?:bis|–|-|to)\\s*(\\d{4}-\\d{2}-\\d{2})");
    private static final Pattern DMY_FALLBACK_PATTERN = Pattern.compile("(\\d{1,2}\\.\\d{1,2}\\.\\d{4})\\s*(?:bis|–|-|to)\\s*(\\d{1,2}\\.\\d{1,2}\\.\\d{4})");
    /**
     * Fixed list row height and cell padding used only in the UHD profile, leaving room for the
     * three-line HTML cell.
     */
    private static final int UHD_CELL_HEIGHT = 120;
    private static final int UHD_CELL_PADDING = 18;

    static {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.GERMANY);
        ONE_DECIMAL_FORMAT = new DecimalFormat("0.0", symbols);
        SCORE_FORMAT = new DecimalFormat("0.0", symbols);
        // Integer metrics use optInt with default 0, so a missing key shows "0", while double
        // metrics default to NaN and render as "-". "Spiel-Effizienz" reads game_efficiency when
        // that key exists and average_score otherwise.
        PLAYER_COMPARISON_METRICS = Collections.unmodifiableList(Arrays.asList(
                new MetricDefinition("Platzierungsscore", MetricUnit.SCORE,
                        obj -> obj.optDouble("placement_score", Double.NaN)),
                new MetricDefinition("Platzierungspunkte", MetricUnit.INTEGER,
                        obj -> obj.optInt("placement_points_total", 0)),
                new MetricDefinition("Sessions", MetricUnit.INTEGER,
                        obj -> obj.optInt("sessions_played", 0)),
                new MetricDefinition("Spiele", MetricUnit.INTEGER,
                        obj -> obj.optInt("games_played", 0)),
                new MetricDefinition("Σ Siege", MetricUnit.INTEGER,
                        obj -> obj.optInt("games_won", 0)),
                new MetricDefinition("Winrate", MetricUnit.PERCENT,
                        obj -> obj.optDouble("win_rate", Double.NaN)),
                new MetricDefinition("Spiel-Effizienz", MetricUnit.SCORE,
                        obj -> obj.has("game_efficiency") ? obj.optDouble("game_efficiency", Double.NaN)
                                : obj.optDouble("average_score", Double.NaN)),
                new MetricDefinition("Schnitt Siege", MetricUnit.SCORE,
                        obj -> obj.optDouble("average_points_in_wins", Double.NaN)),
                new MetricDefinition("Solo-Erfolg %", MetricUnit.PERCENT,
                        obj -> obj.optDouble("solo_success_rate", Double.NaN)),
                new MetricDefinition("+ Solos", MetricUnit.INTEGER,
                        obj -> obj.optInt("positive_solos", 0)),
                new MetricDefinition("- Solos", MetricUnit.INTEGER,
                        obj -> obj.optInt("negative_solos", 0)),
                new MetricDefinition("Max Sieg-Pkte", MetricUnit.INTEGER,
                        obj -> obj.optInt("max_win_points", 0)),
                new MetricDefinition("Max Verlust-Pkte", MetricUnit.INTEGER,
                        obj -> obj.optInt("max_loss_points", 0)),
                new MetricDefinition("Σ + Spiele", MetricUnit.INTEGER,
                        obj -> obj.optInt("positive_games", 0)),
                new MetricDefinition("Σ - Spiele", MetricUnit.INTEGER,
                        obj -> obj.optInt("negative_games", 0))
        ));
    }

    /**
     * Builds chat, charts and layout first, then defers the first report load with invokeLater so
     * every component exists before refreshOverview uses it. The declared SQLException is left to
     * the caller; main shows it in a dialog.
     */
    public AgentReportViewer() throws SQLException {
        // Falls back to the catalog's default config when no last config has been stored.
        this.currentConfig = configStore.loadLastConfig(metricsCatalog).orElseGet(() -> AgentReportConfig.defaultConfig(metricsCatalog.getMetrics()));
        this.statisticsChatController = new StatisticsChatController();
        this.statisticsChatPanel = new StatisticsChatPanel(statisticsChatController);
        this.statisticsChartsPanel = new StatisticsChartsPanel();
        // Chat summary and dataset start empty until a report's statistics arrive.
        statisticsChatPanel.updateSummary(null);
        statisticsChatController.clearDataset();
        this.agentManager = AgentManager.getInstance();
        setLayout(new BorderLayout(10, 10));
        setBorder(new EmptyBorder(10, 10, 10, 10));

        // UHD gets a wider border here and, below, a wider list column (420 instead of 300
        // pixels).
        if (isUhdResolution()) {
            setBorder(new EmptyBorder(16, 16, 16, 16));
        }

        JPanel listPanel = createReportListPanel();
        JPanel detailsPanel = createDetailsPanel();

        JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, listPanel, detailsPanel);
        splitPane.setDividerLocation(isUhdResolution() ? 420 : 300);
        // Resize weight 0.3 gives the list 30% of any extra width and the details the rest.
        splitPane.setResizeWeight(0.3);

        add(createConfigurationBar(), BorderLayout.NORTH);
        add(splitPane, BorderLayout.CENTER);

        reportContentArea.setText("Lade Agent Reports... Moment bitte.");
        SwingUtilities.invokeLater(this::refreshOverview);
    }

    public void refreshOverview() {
        refreshOverview(null);
    }

    /**
     * Clearing the dataset first matters: reloadPlayerComparisonData skips a request with the same
     * range and context only while a dataset exists, so after this every reload queries again.
     * preferredReportId, when present in the new list, is selected instead of the previous
     * selection.
     */
    public void refreshOverview(Integer preferredReportId) {
        clearStatisticsDataset();
        applyBackendFilterAndReload(preferredReportId);
    }

    private JPanel createReportListPanel() {
        JPanel panel = new JPanel(new BorderLayout(5, 5));
        reportListBorder = new TitledBorder("Agent Reports");
        panel.setBorder(reportListBorder);
        reportListPanel = panel;

        listModel = new DefaultListModel<>();
        reportList = new JList<>(listModel);
        reportList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        reportList.setCellRenderer(new ReportListCellRenderer());

        // List text is 2pt larger than the default; on UHD it is at least the profile font size
        // and at least 6pt above default. Example: default 12 with profile size 20 gives max(18,
        // 20) = 20.
        Font listFont = reportList.getFont();
        if (listFont != null) {
            float scaledSize = listFont.getSize2D() + 2f;
            if (isUhdResolution()) {
                scaledSize = Math.max(scaledSize + 4f, ResolutionManager.getInstance().getFontSize());
            }
            reportList.setFont(listFont.deriveFont(scaledSize));
        }
        if (isUhdResolution()) {
            reportList.setFixedCellHeight(UHD_CELL_HEIGHT);
        }

        // Reacts only to the final event of a selection change; the delete button is enabled only
        // while a row is selected, and the detail view is refreshed on deselection too.
        reportList.addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting()) {
                boolean hasSelection = reportList.getSelectedIndex() >= 0;
                if (deleteReportButton != null) {
                    deleteReportButton.setEnabled(hasSelection);
                }
                onReportSelected();
            }
        });

        JScrollPane listScroll = new JScrollPane(reportList);

        // Empty-State Panel
        JLabel emptyLabel = new JLabel("<html><center><br><br>Noch keine Reports vorhanden."
                + "<br><br>Klicke auf <b>▶ Agent ausführen</b>,<br>um einen Report zu erstellen.</center></html>",
                SwingConstants.CENTER);
        emptyLabel.setForeground(Color.GRAY);

        // The empty card is shown by applyBackendFilterAndReload when no report could be loaded.
        listCardLayout = new CardLayout();
        listCardPanel = new JPanel(listCardLayout);
        listCardPanel.add(listScroll, "list");
        listCardPanel.add(emptyLabel, "empty");

        panel.add(listCardPanel, BorderLayout.CENTER);

        refreshReportsButton = new JButton("🔄 Aktualisieren");
        refreshReportsButton.setToolTipText("Reports aus der Datenbank neu laden");
        refreshReportsButton.addActionListener(e -> refreshOverview());
        applyUhdButtonSizing(refreshReportsButton, 200);

        runAgentButton = new JButton("▶ Agent ausführen");
        runAgentButton.setToolTipText("GameInsightAgent manuell starten");
        runAgentButton.addActionListener(e -> runAgentManually());
        applyUhdButtonSizing(runAgentButton, 220);

        deleteReportButton = new JButton("🗑 Löschen");
        deleteReportButton.setToolTipText("Ausgewählten Report löschen");
        // Disabled until a selection exists; the list listener, the reload and deletion keep it in
        // step with the selection.
        deleteReportButton.setEnabled(false);
        deleteReportButton.addActionListener(e -> deleteSelectedReport());
        applyUhdButtonSizing(deleteReportButton, 160);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 4));
        buttons.add(runAgentButton);
        buttons.add(refreshReportsButton);
        buttons.add(deleteReportButton);

        panel.add(buttons, BorderLayout.SOUTH);
        return panel;
    }

    /**
     * The summary label is filled at the end by updateFilterSummary, which does nothing until
     * filterSummaryLabel exists.
     */
    private JPanel createConfigurationBar() {
        JPanel panel = new JPanel(new BorderLayout(5, 5));
        filterSummaryLabel = new JLabel();
        panel.add(filterSummaryLabel, BorderLayout.CENTER);
        applyUhdLabelSizing(filterSummaryLabel, 18);

        JPanel buttonWrapper = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        JButton configureButton = new JButton("⚙ Filter konfigurieren");
        configureButton.addActionListener(e -> openConfigurationDialog());
        applyUhdButtonSizing(configureButton, 220);
        buttonWrapper.add(configureButton);
        panel.add(buttonWrapper, BorderLayout.EAST);

        updateFilterSummary();
        return panel;
    }

    /**
     * Meta labels start as a single space so their rows keep their height while no report is
     * selected; clearReportMetaHeader restores that state.
     */
    private JPanel createDetailsPanel() {
        JPanel panel = new JPanel(new BorderLayout(5, 5));

        // --- Meta-Header ---
        reportTitleLabel = new JLabel(" ");
        // Title is 14pt normally; on UHD it is the profile font size plus 4, but at least 22.
        int metaTitleSize = isUhdResolution()
                ? Math.max(ResolutionManager.getInstance().getFontSize() + 4, 22) : 14;
        reportTitleLabel.setFont(reportTitleLabel.getFont().deriveFont(Font.BOLD, metaTitleSize));

        reportTypeLabel = new JLabel(" ");
        reportDateLabel = new JLabel(" ");
        reportModelLabel = new JLabel(" ");
        int metaSize = isUhdResolution() ? Math.max(ResolutionManager.getInstance().getFontSize(), 16) : 11;
        reportTypeLabel.setFont(reportTypeLabel.getFont().deriveFont(Font.BOLD, metaSize));
        reportDateLabel.setFont(reportDateLabel.getFont().deriveFont((float) metaSize));
        reportModelLabel.setFont(reportModelLabel.getFont().deriveFont(Font.ITALIC, metaSize));
        reportModelLabel.setForeground(Color.GRAY);

        JPanel metaLine = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        metaLine.add(reportTypeLabel);
        metaLine.add(new JLabel("·"));
        metaLine.add(reportDateLabel);
        metaLine.add(new JLabel("·"));
        metaLine.add(reportModelLabel);

        reportMetaHeader = new JPanel(new BorderLayout(2, 2));
        reportMetaHeader.setBorder(new EmptyBorder(4, 6, 4, 6));
        reportMetaHeader.add(reportTitleLabel, BorderLayout.NORTH);
        reportMetaHeader.add(metaLine, BorderLayout.SOUTH);

        // --- Content Text Area ---
        reportContentArea = new JTextArea();
        reportContentArea.setEditable(false);
        reportContentArea.setLineWrap(true);
        reportContentArea.setWrapStyleWord(true);
        int contentFontSize = isUhdResolution() ? Math.max(ResolutionManager.getInstance().getFontSize() + 2, 18) : 12;
        reportContentArea.setFont(new Font(Font.DIALOG, Font.PLAIN, contentFontSize));

        insightsPanel = new JPanel();
        insightsPanel.setLayout(new BoxLayout(insightsPanel, BoxLayout.Y_AXIS));

        JScrollPane insightsScroll = new JScrollPane(insightsPanel);
        insightsScroll.setBorder(new EmptyBorder(5, 5, 5, 5));
        insightsScroll.setPreferredSize(new Dimension(0, 200));

        JPanel insightsContainer = new JPanel(new BorderLayout());
        insightsContainer.add(insightsScroll, BorderLayout.CENTER);

        JPanel comparisonContainer = createPlayerComparisonPanel();

        // The comparison tab comes first and is selected; the chat and chart tabs show the dataset
        // built from the comparison's statistics.
        JTabbedPane infoTabs = new JTabbedPane();
        infoTabs.addTab("Spielervergleich", comparisonContainer);
        infoTabs.addTab("Insights", insightsContainer);
        infoTabs.addTab("Statistics Charts", statisticsChartsPanel);
        infoTabs.addTab("Report", new JScrollPane(reportContentArea));
        infoTabs.addTab("Statistik-Chat", statisticsChatPanel);
        infoTabs.setSelectedIndex(0);

        JPanel analysisPanel = new JPanel(new BorderLayout());
        analysisPanel.setBorder(new TitledBorder("Analyse"));
        analysisPanel.add(infoTabs, BorderLayout.CENTER);

        panel.add(reportMetaHeader, BorderLayout.NORTH);
        panel.add(analysisPanel, BorderLayout.CENTER);

        return panel;
    }

    /**
     * Table rows are metrics and columns are players. Both default renderers are replaced because
     * column 0 reports String.class, which JTable resolves to the Object renderer, while player
     * columns report Number.class.
     */
    private JPanel createPlayerComparisonPanel() {
        JPanel container = new JPanel(new BorderLayout(5, 5));
        container.setBorder(new EmptyBorder(5, 5, 5, 5));

        playerComparisonModel = new PlayerComparisonTableModel(PLAYER_COMPARISON_METRICS);
        playerComparisonTable = new JTable(playerComparisonModel);
        playerComparisonTable.setFillsViewportHeight(true);
        int rowHeight = isUhdResolution() ? Math.max(ResolutionManager.getInstance().getFontSize() + 14, 36) : 24;
        playerComparisonTable.setRowHeight(rowHeight);
        // Auto-resize is off so widths set by configurePlayerComparisonColumns hold and the scroll
        // pane scrolls horizontally when the columns are wider than the view.
        playerComparisonTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        playerComparisonTable.setDefaultRenderer(Object.class, new MetricValueRenderer());
        playerComparisonTable.setDefaultRenderer(Number.class, new MetricValueRenderer());
        playerComparisonTable.getTableHeader().setReorderingAllowed(false);
        if (isUhdResolution()) {
            Font tableFont = playerComparisonTable.getFont();
            if (tableFont != null) {
                int fontSize = Math.max(ResolutionManager.getInstance().getFontSize(), 18);
                playerComparisonTable.setFont(tableFont.deriveFont(Font.PLAIN, fontSize));
                Font headerFont = playerComparisonTable.getTableHeader().getFont();
                if (headerFont != null) {
                    playerComparisonTable.getTableHeader().setFont(headerFont.deriveFont(Font.BOLD, fontSize + 2));
                }
            }
        }

        configurePlayerComparisonColumns();

        playerComparisonScrollPane = new JScrollPane(playerComparisonTable);
        container.add(playerComparisonScrollPane, BorderLayout.CENTER);
        if (isUhdResolution()) {
            // On UHD the column widths depend on the viewport width, so they are recomputed on
            // every resize.
            playerComparisonScrollPane.getViewport().addComponentListener(new ComponentAdapter() {
                @Override
                public void componentResized(ComponentEvent e) {
                    configurePlayerComparisonColumns();
                }
            });
        }

        playerComparisonStatusLabel = new JLabel(" ");
        playerComparisonStatusLabel.setBorder(new EmptyBorder(5, 0, 0, 0));
        if (isUhdResolution()) {
            Font statusFont = playerComparisonStatusLabel.getFont();
            if (statusFont != null) {
                playerComparisonStatusLabel.setFont(statusFont.deriveFont(Font.PLAIN, ResolutionManager.getInstance().getFontSize()));
            }
        }
        container.add(playerComparisonStatusLabel, BorderLayout.SOUTH);
        return container;
    }

    /**
     * Called again after every model structure change, because fireTableStructureChanged rebuilds
     * the columns and drops earlier width settings. Does nothing before the table exists or while
     * it has no columns. Outside UHD the metric column gets 180 minimum and 220 preferred, each
     * player column 110 and 130.
     */
    private void configurePlayerComparisonColumns() {
        if (playerComparisonTable == null) {
            return;
        }
        TableColumnModel columnModel = playerComparisonTable.getColumnModel();
        if (columnModel.getColumnCount() == 0) {
            return;
        }
        if (isUhdResolution()) {
            updatePlayerComparisonColumnWidths(columnModel);
        } else {
            columnModel.getColumn(0).setMinWidth(180);
            columnModel.getColumn(0).setPreferredWidth(220);
            for (int i = 1; i < columnModel.getColumnCount(); i++) {
                columnModel.getColumn(i).setMinWidth(110);
                columnModel.getColumn(i).setPreferredWidth(130);
            }
        }
    }

    /**
     * The metric column takes 22% of the width but at least 260; the rest is split among player
     * columns, each at least 180. Example: 1200 wide with 4 players gives metric max(260, 264) =
     * 264, remaining max(936, 720) = 936, 234 per player. At 800 wide: metric 260, remaining
     * max(540, 720) = 720, 180 per player, so the table grows wider than the view.
     */
    private void updatePlayerComparisonColumnWidths(TableColumnModel columnModel) {
        int columnCount = columnModel.getColumnCount();
        if (columnCount == 0) {
            return;
        }

        // Width comes from the viewport, then the table's parent, then the table itself, and is
        // 1200 when nothing has been laid out yet.
        int availableWidth = 0;
        if (playerComparisonScrollPane != null) {
            availableWidth = playerComparisonScrollPane.getViewport().getWidth();
        }
        if (availableWidth <= 0) {
            availableWidth = playerComparisonTable.getParent() != null
                    ? playerComparisonTable.getParent().getWidth()
                    : playerComparisonTable.getWidth();
        }
        if (availableWidth <= 0) {
            availableWidth = 1200;
        }

        int metricColumnWidth = Math.max(260, (int) Math.round(availableWidth * 0.22));
        // With only the metric column this is still 1, so the division below never divides by zero
        // and the loop sets nothing.
        int remainingColumns = Math.max(1, columnCount - 1);
        int remainingWidth = Math.max(availableWidth - metricColumnWidth, remainingColumns * 180);
        int playerColumnWidth = Math.max(180, remainingWidth / remainingColumns);

        columnModel.getColumn(0).setMinWidth(metricColumnWidth);
        columnModel.getColumn(0).setPreferredWidth(metricColumnWidth);

        for (int i = 1; i < columnCount; i++) {
            columnModel.getColumn(i).setMinWidth(playerColumnWidth);
            columnModel.getColumn(i).setPreferredWidth(playerColumnWidth);
        }
    }

    /**
     * Only on UHD: the font becomes bold at max(profile size + 2, current + 4), and the preferred
     * size grows by 24 by 10 with the hint and 44 as lower bounds. Example: preferred 150x30 with
     * hint 220 gives 220x44.
     */
    private void applyUhdButtonSizing(AbstractButton button, int widthHint) {
        if (!isUhdResolution() || button == null) {
            return;
        }
        Font font = button.getFont();
        if (font != null) {
            int fontSize = Math.max(ResolutionManager.getInstance().getFontSize() + 2, font.getSize() + 4);
            button.setFont(font.deriveFont(Font.BOLD, fontSize));
        }
        var preferred = button.getPreferredSize();
        int width = Math.max(preferred.width + 24, widthHint);
        int height = Math.max(preferred.height + 10, 44);
        button.setPreferredSize(new Dimension(width, height));
    }

    /**
     * Only on UHD: bold font at the larger of profile size + 2 and minimumFontSize; otherwise the
     * label keeps its font.
     */
    private void applyUhdLabelSizing(JLabel label, int minimumFontSize) {
        if (!isUhdResolution() || label == null) {
            return;
        }
        Font font = label.getFont();
        if (font != null) {
            int fontSize = Math.max(ResolutionManager.getInstance().getFontSize() + 2, minimumFontSize);
            label.setFont(font.deriveFont(Font.BOLD, fontSize));
        }
    }

    /**
     * True only for the UHD_3840x2160 profile; every other profile uses the standard sizes
     * throughout this panel.
     */
    private boolean isUhdResolution() {
        return ResolutionManager.getInstance().getCurrentProfile() == ResolutionManager.ResolutionProfile.UHD_3840x2160;
    }

    /**
     * One comparison row: a label, a unit that picks the formatter, and an extractor reading the
     * player JSON.
     */
    private static final class MetricDefinition {
        private final String label;
        private final MetricUnit unit;
        private final MetricValueExtractor extractor;

        private MetricDefinition(String label, MetricUnit unit, MetricValueExtractor extractor) {
            this.label = label;
            this.unit = unit;
            this.extractor = extractor;
        }

        String getLabel() {
            return label;
        }

        MetricUnit getUnit() {
            return unit;
        }

        /**
         * Never returns null: a null result or any exception from the extractor becomes NaN, which
         * formatMetricValue shows as "-".
         */
        Number extractValue(JSONObject source) {
            try {
                Number value = extractor.extract(source);
                return value != null ? value : Double.NaN;
            } catch (Exception ex) {
                return Double.NaN;
            }
        }
    }

    /**
     * Transposed model: metricValues holds one list per metric, each with one value per player in
     * the order of playerNames.
     */
    private final class PlayerComparisonTableModel extends AbstractTableModel {
        private final List<MetricDefinition> metrics;
        private final List<String> playerNames = new ArrayList<>();
        private final List<List<Number>> metricValues = new ArrayList<>();

        private PlayerComparisonTableModel(List<MetricDefinition> metrics) {
            this.metrics = metrics;
            clearPlayers();
        }

        /**
         * Keeps one empty list per metric so getValueAt can index by row even with no players.
         */
        void clearPlayers() {
            playerNames.clear();
            metricValues.clear();
            for (int i = 0; i < metrics.size(); i++) {
                metricValues.add(new ArrayList<>());
            }
            fireTableStructureChanged();
        }

        /**
         * names and objects are read as parallel lists; value j of each metric list belongs to
         * names[j]. A structure change is fired because the column count follows the player count.
         */
        void setData(List<String> names, List<JSONObject> objects) {
            playerNames.clear();
            playerNames.addAll(names);
            metricValues.clear();
            for (int i = 0; i < metrics.size(); i++) {
                metricValues.add(new ArrayList<>(names.size()));
            }
            for (JSONObject object : objects) {
                for (int i = 0; i < metrics.size(); i++) {
                    Number value = metrics.get(i).extractValue(object);
                    metricValues.get(i).add(value);
                }
            }
            fireTableStructureChanged();
        }

        /**
         * Rows outside the metric list fall back to INTEGER formatting.
         */
        MetricUnit getMetricUnit(int rowIndex) {
            if (rowIndex < 0 || rowIndex >= metrics.size()) {
                return MetricUnit.INTEGER;
            }
            return metrics.get(rowIndex).getUnit();
        }

        @Override
        public int getRowCount() {
            return metrics.size();
        }

        @Override
        public int getColumnCount() {
            // One label column plus one column per player; with no players only "Metrik" is shown.
            return 1 + playerNames.size();
        }

        @Override
        public String getColumnName(int column) {
            if (column == 0) {
                return "Metrik";
            }
            int index = column - 1;
            if (index >= 0 && index < playerNames.size()) {
                return playerNames.get(index);
            }
            return "";
        }

        @Override
        public Class<?> getColumnClass(int columnIndex) {
            return columnIndex == 0 ? String.class : Number.class;
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            if (rowIndex < 0 || rowIndex >= metrics.size()) {
                return null;
            }
            if (columnIndex == 0) {
                return metrics.get(rowIndex).getLabel();
            }
            int playerIndex = columnIndex - 1;
            if (playerIndex < 0 || playerIndex >= playerNames.size()) {
                return null;
            }
            // When objects was shorter than names, the missing cells read as NaN and render as
            // "-".
            List<Number> values = metricValues.get(rowIndex);
            if (playerIndex >= values.size()) {
                return Double.NaN;
            }
            return values.get(playerIndex);
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return false;
        }
    }

    /**
     * Column 0 is a bold left-aligned label; other columns are right-aligned and their text is
     * replaced by formatMetricValue using the row's unit, so non-Number values show "-".
     */
    private final class MetricValueRenderer extends DefaultTableCellRenderer {
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            Component component = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            Font baseFont = table.getFont();
            if (column == 0) {
                setHorizontalAlignment(SwingConstants.LEFT);
                setFont(baseFont.deriveFont(Font.BOLD));
                return component;
            }
            setHorizontalAlignment(SwingConstants.RIGHT);
            setFont(baseFont);
            Number numericValue = value instanceof Number ? (Number) value : null;
            MetricUnit unit = playerComparisonModel.getMetricUnit(row);
            setText(formatMetricValue(unit, numericValue));
            return component;
        }
    }

    /**
     * Flow: confirm with the current filter summary, refuse while the agent is already running,
     * register a GameInsightAgent built from currentConfig, start it asynchronously, then block on
     * a modal progress dialog until the worker's done() disposes it.
     */
    private void runAgentManually() {
        // Bestätigungsdialog
        int confirm = JOptionPane.showConfirmDialog(
                this,
                "Agent-Ausführung starten?\n\n" +
                "Dies analysiert die Spielstatistiken und erstellt einen neuen Report.\n" +
                "Der Vorgang kann einige Sekunden dauern.\n\n" +
                "Aktive Filter:\n" + buildFilterSummary(),
                "Agent ausführen",
                JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE
        );

        if (confirm != JOptionPane.YES_OPTION) {
            return;
        }

        // A status of null also counts as running, so an execution without a status blocks a new
        // start.
        AgentExecution currentExecution = agentManager.getAgentStatus("GameInsightAgent");
        if (currentExecution != null
                && (currentExecution.getStatus() == null
                || currentExecution.getStatus() == AgentExecution.ExecutionStatus.RUNNING)) {
            JOptionPane.showMessageDialog(
                    this,
                    "Der GameInsightAgent läuft bereits. Bitte warte den Abschluss der aktuellen Ausführung ab.",
                    "Agent aktiv",
                    JOptionPane.INFORMATION_MESSAGE
            );
            return;
        }

        // A new agent carrying currentConfig is registered before each run, so it uses the filters
        // active at that moment; a failed registration ends the run here.
        if (!prepareAgentRegistration()) {
            return;
        }

        final Future<AgentReport> future;
        try {
            // A failure while starting is reported at once, before any dialog or worker is
            // created.
            future = agentManager.executeAgentAsync("GameInsightAgent");
        } catch (Exception ex) {
            LOGGER.error("Konnte Agent nicht starten", ex);
            JOptionPane.showMessageDialog(
                    this,
                    "Agent konnte nicht gestartet werden:\n\n" + buildUserFriendlyError(ex),
                    "Fehler",
                    JOptionPane.ERROR_MESSAGE
            );
            return;
        }

        // Progress-Dialog anzeigen
        JDialog progressDialog = new JDialog(
                (JFrame) SwingUtilities.getWindowAncestor(this),
                "Agent wird ausgeführt...",
                true
        );

        JProgressBar progressBar = new JProgressBar();
        progressBar.setIndeterminate(true);

        JPanel content = new JPanel(new BorderLayout(10, 10));
        content.setBorder(new EmptyBorder(20, 20, 20, 20));
        JLabel infoLabel = new JLabel("Analysiere Spielstatistiken...");
        if (isUhdResolution()) {
            Font infoFont = infoLabel.getFont();
            if (infoFont != null) {
                infoLabel.setFont(infoFont.deriveFont(Font.PLAIN, Math.max(ResolutionManager.getInstance().getFontSize(), 18)));
            }
        }
        content.add(infoLabel, BorderLayout.NORTH);
        content.add(progressBar, BorderLayout.CENTER);

        progressDialog.add(content);
        // Dialog is 400x120, or 600x180 on UHD; the close button does nothing, so only done() ends
        // it.
        progressDialog.setSize(isUhdResolution() ? 600 : 400, isUhdResolution() ? 180 : 120);
        progressDialog.setLocationRelativeTo(this);
        progressDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

        // Agent-Ausführung in Worker Thread
        SwingWorker<Void, Void> worker = new SwingWorker<>() {
            // Written in doInBackground and read in done(), which runs only after doInBackground
            // has returned.
            private String userFriendlyError;
            private Integer completedReportId;

            @Override
            protected Void doInBackground() throws Exception {
                try {
                    // Waits on the worker thread for the agent's future; the report id, if any, is
                    // kept so the reload can select the new report.
                    AgentReport completedReport = future.get();
                    if (completedReport != null) {
                        completedReportId = completedReport.getId();
                    }
                } catch (Exception ex) {
                    // The readable message is built from the caught exception before rethrowing,
                    // so get() in done() fails and the message is available there.
                    userFriendlyError = buildUserFriendlyError(ex);
                    throw ex;
                }
                return null;
            }

            @Override
            protected void done() {
                // Disposing first ends the modal setVisible call that runAgentManually is blocked
                // in.
                progressDialog.dispose();

                try {
                    get(); // Exception werfen wenn fehlgeschlagen
                    // On success a confirmation is shown, then the list is reloaded with the new
                    // report's id preferred, so it is selected when it falls into the loaded list.
                    JOptionPane.showMessageDialog(
                            AgentReportViewer.this,
                            "Agent erfolgreich ausgeführt!\n\n" +
                            "Der neue Report wurde erstellt und in der Datenbank gespeichert.",
                            "Erfolg",
                            JOptionPane.INFORMATION_MESSAGE
                    );

                    // Reload Reports
                    refreshOverview(completedReportId);

                } catch (Exception ex) {
                    // Shows the message built in doInBackground, or the exception's own message
                    // when the failure did not pass through there.
                    JOptionPane.showMessageDialog(
                            AgentReportViewer.this,
                            "Fehler beim Ausführen des Agents:\n\n" + (userFriendlyError != null ? userFriendlyError : ex.getMessage()),
                            "Fehler",
                            JOptionPane.ERROR_MESSAGE
                    );
                }
            }
        };

        // execute must come before setVisible(true): the modal dialog blocks this thread until
        // done() disposes it.
        worker.execute();
        progressDialog.setVisible(true);
    }

    /**
     * Registers all tools, builds the agent from the global AgentConfig, the API client held by
     * Center and currentConfig, and registers it. Any exception is logged, shown to the user and
     * returned as false, which stops the run.
     */
    private boolean prepareAgentRegistration() {
        try {
            ToolRegistration.registerAllTools();
            AgentConfig config = AgentConfig.getInstance();
            DokoApiClient apiClient = Center.getInstance().getDokoApiClientLogic();
            GameInsightAgent agent = new GameInsightAgent(
                            apiClient,
                            config,
                            currentConfig);
            agentManager.registerAgent(agent);
            return true;
        } catch (Exception ex) {
            LOGGER.error("Konnte Agent nicht registrieren", ex);
            JOptionPane.showMessageDialog(
                    this,
                    "Agent konnte nicht vorbereitet werden:\n\n" + buildUserFriendlyError(ex),
                    "Fehler",
                    JOptionPane.ERROR_MESSAGE
            );
            return false;
        }
    }

    /**
     * Walks the cause chain to its deepest element, stopping when a throwable is its own cause,
     * and maps unknown host, connect failure and socket timeout to fixed German hints. Anything
     * else returns the outermost message, or the root cause's toString when that message is blank.
     * Example: an exception wrapping a SocketTimeoutException yields the timeout hint.
     */
    private String buildUserFriendlyError(Throwable throwable) {
        Throwable cause = throwable;
        while (cause.getCause() != null && cause.getCause() != cause) {
            cause = cause.getCause();
        }

        if (cause instanceof UnknownHostException) {
            String host = cause.getMessage() != null ? cause.getMessage() : "Unbekannter Host";
            return "Keine Verbindung zum OpenAI-Dienst möglich (" + host + "). Bitte Internet- oder Proxy-Einstellungen prüfen.";
        }
        if (cause instanceof ConnectException) {
            return "Verbindung zum OpenAI-Dienst konnte nicht aufgebaut werden. Bitte Netzwerkverbindung prüfen.";
        }
        if (cause instanceof SocketTimeoutException) {
            return "Die Anfrage an den OpenAI-Dienst hat zu lange gedauert. Bitte später erneut versuchen.";
        }

        String message = throwable.getMessage();
        if (message == null || message.trim().isEmpty()) {
            message = cause.toString();
        }
        return message;
    }

    /**
     * Wird aufgerufen wenn ein Report in der Liste ausgewählt wird
     */
    private void onReportSelected() {
        // Reloads the full report with insights from the repository instead of using the list
        // entry, then picks a date range for the player comparison.
        ReportListItem item = reportList.getSelectedValue();

        // No selection: header, text, insights and dataset are cleared, and the chat panel is told
        // there is no dataset.
        if (item == null) {
            clearReportMetaHeader();
            reportContentArea.setText("");
            insightsPanel.removeAll();
            insightsPanel.revalidate();
            insightsPanel.repaint();
            clearStatisticsDataset();
            statisticsChatPanel.showDatasetLoadedMessage(null);
            return;
        }

        AgentReport report = null;
        AgentReportContext context = null;
        try {
            // A SQLException here shows a dialog and leaves report null; range selection below
            // still runs on the item's cached data.
            report = repository.getReportWithInsights(item.report.getId());

            if (report != null) {
                // Meta-Header befüllen
                updateReportMetaHeader(report);

                // Content anzeigen
                String content = report.getContent();
                reportContentArea.setText(content != null ? content : "");
                reportContentArea.setCaretPosition(0);

                // Insights anzeigen
                insightsPanel.removeAll();

                if (report.getInsights().isEmpty()) {
                    JLabel noInsights = new JLabel("Keine Insights verfügbar");
                    noInsights.setBorder(new EmptyBorder(10, 10, 10, 10));
                    insightsPanel.add(noInsights);
                } else {
                    for (AgentInsight insight : report.getInsights()) {
                        insightsPanel.add(createInsightPanel(insight));
                    }
                }

                insightsPanel.revalidate();
                insightsPanel.repaint();

                context = report.getContext().orElse(null);
            }
        } catch (SQLException ex) {
            JOptionPane.showMessageDialog(
                    this,
                    "Fehler beim Laden des Reports:\n" + ex.getMessage(),
                    "Fehler",
                    JOptionPane.ERROR_MESSAGE
            );
        }

        // Range priority: the range cached on the item; the loaded report's context; dates found
        // in the report text; the cached context when the report failed to load; finally the
        // active config's range. Found ranges are cached on the item so the list renderer and
        // later selections reuse them.
        AgentReportTimeframe.Range targetRange = item.getCachedRange();
        if (report != null) {
            // Stores the context just loaded, replacing any earlier cached one, even with null.
            item.setCachedContext(context);
            if (targetRange == null && context != null) {
                targetRange = context.toRange().orElse(null);
                if (targetRange != null) {
                    item.setCachedRange(targetRange);
                }
            }
        } else if (context == null) {
            // The report could not be loaded, so the context cached while building the list is
            // used instead.
            context = item.getCachedContext().orElse(null);
        }
        if (targetRange == null && report != null) {
            Optional<AgentReportTimeframe.Range> extracted = extractRangeFromReport(report);
            if (extracted.isPresent()) {
                targetRange = extracted.get();
                item.setCachedRange(targetRange);
            }
        }
        if (targetRange == null && context != null) {
            targetRange = context.toRange().orElse(null);
            if (targetRange != null) {
                item.setCachedRange(targetRange);
            }
        }
        if (targetRange != null) {
            // retryAttempted false lets the reload skip a request identical to the last one while
            // its dataset is still loaded.
            reloadPlayerComparisonData(targetRange, context, false);
        } else {
            reloadPlayerComparisonData(currentConfig.resolveRange(LocalDate.now()), context, false);
        }
    }

    /**
     * getResult is read after setVisible returns; only a present result changes anything: it
     * becomes currentConfig, is stored as the last config, updates the summary and reloads list
     * and statistics.
     */
    private void openConfigurationDialog() {
        if (playerOptions == null || playerOptions.isEmpty()) {
            playerOptions = new AgentReportPlayerProvider().loadPlayers();
        }
        AgentReportConfigDialog dialog = new AgentReportConfigDialog(SwingUtilities.getWindowAncestor(this), currentConfig, metricsCatalog, playerOptions);
        dialog.setVisible(true);
        dialog.getResult().ifPresent(updatedConfig -> {
            currentConfig = updatedConfig;
            configStore.saveLastConfig(updatedConfig);
            updateFilterSummary();
            refreshOverview();
        });
    }

    /**
     * Loads up to 50 reports created in the config's current range on a worker; if there are none,
     * the latest 20 are loaded and the result is marked as a fallback. The previous selection id
     * is captured before the list is cleared so it can be restored.
     */
    private void applyBackendFilterAndReload(Integer preferredReportId) {
        if (listModel == null || reportList == null) {
            return;
        }

        ReportListItem previouslySelected = reportList.getSelectedValue();
        Integer previousReportId = previouslySelected != null && previouslySelected.report != null
                ? previouslySelected.report.getId()
                : null;

        reportContentArea.setText("Filter anwenden... Moment bitte.");
        listModel.clear();
        if (deleteReportButton != null) {
            deleteReportButton.setEnabled(false);
        }

        // Resolved once on the event thread and captured by the worker, so both phases use the
        // same range.
        AgentReportTimeframe.Range effectiveRange = currentConfig.resolveRange(LocalDate.now());

        SwingWorker<ReportLoadResult, Void> worker = new SwingWorker<>() {
            @Override
            protected ReportLoadResult doInBackground() throws Exception {
                List<AgentReport> rangeReports = repository.getReportsByDateRange(
                        effectiveRange.getStart(),
                        effectiveRange.getEnd(),
                        50);
                // A null or empty range result triggers the fallback, which may itself be empty.
                if (rangeReports == null || rangeReports.isEmpty()) {
                    List<AgentReport> fallback = repository.getLatestReports(20);
                    return new ReportLoadResult(fallback, true);
                }
                return new ReportLoadResult(rangeReports, false);
            }

            @Override
            protected void done() {
                try {
                    ReportLoadResult result = get();
                    listModel.clear();

                    // Nothing to show: text and insights are emptied, the title loses its count
                    // and the empty-state card is shown; the player comparison is not reloaded on
                    // this path.
                    if (result.reports == null || result.reports.isEmpty()) {
                        reportContentArea.setText("");
                        insightsPanel.removeAll();
                        insightsPanel.revalidate();
                        insightsPanel.repaint();
                        updateListBorderTitle();
                        if (listCardLayout != null && listCardPanel != null) {
                            listCardLayout.show(listCardPanel, "empty");
                        }
                        return;
                    }

                    AgentReportTimeframe.Range listRange = effectiveRange;
                    if (result.usedFallback) {
                        reportContentArea.setText(
                                "Keine Reports für den gewählten Zeitraum gefunden. Zeige stattdessen die letzten "
                                        + result.reports.size() + " Reports.");
                        // In a fallback list, items without their own range get the span of the
                        // reports' creation days, or the configured range when no report has a
                        // date.
                        listRange = deriveRangeFromReports(result.reports).orElse(effectiveRange);
                    }

                    // Index chosen before items are added: preferred id, then previous id (only
                    // outside a fallback), then 0.
                    int selectionIndex = resolveSelectedIndex(result.reports, previousReportId, preferredReportId, result.usedFallback);

                    for (AgentReport report : result.reports) {
                        ReportListItem newItem = new ReportListItem(report);
                        // Each item caches its own context and the range it yields; items without
                        // one get listRange, so the renderer has a range to show whenever
                        // listRange is non-null.
                        report.getContext().ifPresent(ctx -> {
                            newItem.setCachedContext(ctx);
                            ctx.toRange().ifPresent(newItem::setCachedRange);
                        });
                        if (newItem.getCachedRange() == null && listRange != null) {
                            newItem.setCachedRange(listRange);
                        }
                        listModel.addElement(newItem);
                    }

                    updateListBorderTitle();
                    if (listCardLayout != null && listCardPanel != null) {
                        listCardLayout.show(listCardPanel, listModel.getSize() > 0 ? "list" : "empty");
                    }

                    // Selecting a row fires the list listener; onReportSelected is also queued to
                    // run after the current event.
                    if (listModel.getSize() > 0) {
                        if (selectionIndex >= 0 && selectionIndex < listModel.getSize()) {
                            reportList.setSelectedIndex(selectionIndex);
                            reportList.ensureIndexIsVisible(selectionIndex);
                        } else {
                            reportList.setSelectedIndex(0);
                            reportList.ensureIndexIsVisible(0);
                        }
                        SwingUtilities.invokeLater(() -> onReportSelected());
                    } else {
                        reloadPlayerComparisonData(listRange, null, false);
                    }

                } catch (Exception ex) {
                    // Any failure, including the worker's exception wrapped by get(), ends up as
                    // text in the report area.
                    reportContentArea.setText("Fehler beim Anwenden des Filters: \n" + ex.getMessage());
                }
            }
        };

        worker.execute();
    }

    /**
     * Example with ids [7, 5, 3]: preferred 3 gives 2; no preferred and previous 5 outside a
     * fallback gives 1; previous 5 in a fallback list gives 0. Returns -1 only for a null or empty
     * list.
     */
    private int resolveSelectedIndex(List<AgentReport> reports,
                                     Integer previousReportId,
                                     Integer preferredReportId,
                                     boolean usedFallback) {
        if (reports == null || reports.isEmpty()) {
            return -1;
        }

        if (preferredReportId != null) {
            for (int i = 0; i < reports.size(); i++) {
                AgentReport report = reports.get(i);
                if (report != null && preferredReportId.equals(report.getId())) {
                    return i;
                }
            }
        }

        if (!usedFallback && previousReportId != null) {
            for (int i = 0; i < reports.size(); i++) {
                AgentReport report = reports.get(i);
                if (report != null && previousReportId.equals(report.getId())) {
                    return i;
                }
            }
        }

        return 0;
    }

    /**
     * Resets currentDataset and empties chat controller, chat summary and charts; the null checks
     * let it run before those panels exist.
     */
    private void clearStatisticsDataset() {
        System.out.println("DEBUG StatisticsCharts: clearStatisticsDataset()");
        currentDataset = null;
        if (statisticsChatController != null) {
            statisticsChatController.clearDataset();
        }
        if (statisticsChatPanel != null) {
            statisticsChatPanel.updateSummary(null);
        }
        if (statisticsChartsPanel != null) {
            statisticsChartsPanel.clearDataset();
        }
    }

    /**
     * Builds a new StatisticsDataset and hands the same instance to the chat controller, chat
     * summary, chat message and charts. A null or empty player list clears everything instead, and
     * null week buckets become an empty list.
     */
    private void applyStatisticsDataset(LocalDate start,
                                        LocalDate end,
                                        int totalGames,
                                        List<StatisticsDataset.PlayerStats> players,
                                        List<StatisticsDataset.WeekBucket> weekBuckets) {
        if (statisticsChatController == null || statisticsChatPanel == null) {
            return;
        }

        if (players == null || players.isEmpty()) {
            System.out.println("DEBUG StatisticsCharts: applyStatisticsDataset aborted (players null/empty)");
            clearStatisticsDataset();
            return;
        }

        System.out.println("DEBUG StatisticsCharts: applyStatisticsDataset players=" + players.size()
                + " range=" + start + ".." + end + " total=" + totalGames);

        currentDataset = new StatisticsDataset(start, end, totalGames, players,
                weekBuckets != null ? weekBuckets : Collections.emptyList());
        statisticsChatController.updateDataset(currentDataset);
        statisticsChatPanel.updateSummary(currentDataset);
        statisticsChatPanel.showDatasetLoadedMessage(currentDataset);
        if (statisticsChartsPanel != null) {
            statisticsChartsPanel.updateDataset(currentDataset);
        }
    }

    /**
     * Missing numbers default to 0 here, unlike the comparison table where missing doubles show
     * "-". The average score uses game_efficiency, or average_score when that is missing or NaN,
     * much like the "Spiel-Effizienz" row.
     */
    private StatisticsDataset.PlayerStats toDatasetPlayer(JSONObject playerJson,
                                                          String playerName,
                                                          String displayName) {
        double averageScore = playerJson.optDouble("game_efficiency", Double.NaN);
        if (Double.isNaN(averageScore)) {
            averageScore = playerJson.optDouble("average_score", 0.0);
        }

        return new StatisticsDataset.PlayerStats(
                playerName,
                displayName,
                playerJson.optDouble("placement_score", 0.0),
                playerJson.optInt("placement_points_total", 0),
                playerJson.optInt("sessions_played", 0),
                playerJson.optInt("games_played", 0),
                playerJson.optInt("games_won", 0),
                playerJson.optDouble("win_rate", 0.0),
                averageScore,
                playerJson.optDouble("solo_success_rate", 0.0),
                playerJson.optInt("positive_solos", 0),
                playerJson.optInt("negative_solos", 0),
                playerJson.optInt("max_win_points", 0),
                playerJson.optInt("max_loss_points", 0),
                playerJson.optInt("positive_games", 0),
                playerJson.optInt("negative_games", 0)
        );
    }

    /**
     * Worker result of reloadPlayerComparisonData; players and gamesPerWeek are null when the
     * response lacks those arrays.
     */
    private static final class PlayerStatsLoadResult {
        private final JSONArray players;
        private final int totalGames;
        private final JSONArray gamesPerWeek;

        private PlayerStatsLoadResult(JSONArray players, int totalGames, JSONArray gamesPerWeek) {
            this.players = players;
            this.totalGames = totalGames;
            this.gamesPerWeek = gamesPerWeek;
        }
    }

    /**
     * Löscht den ausgewählten Report nach Bestätigung.
     */
    private void deleteSelectedReport() {
        // Asks for confirmation with title and creation date, deletes through the repository and
        // reloads the list; a false return means nothing was deleted and leaves the view as it is.
        ReportListItem selectedItem = reportList.getSelectedValue();
        if (selectedItem == null || selectedItem.report == null) {
            JOptionPane.showMessageDialog(
                    this,
                    "Bitte zuerst einen Report auswählen.",
                    "Kein Report ausgewählt",
                    JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        AgentReport report = selectedItem.report;
        String displayDate = report.getCreatedAt() != null
                ? DATE_FORMATTER.format(report.getCreatedAt())
                : "unbekannt";

        int confirm = JOptionPane.showConfirmDialog(
                this,
                String.format("Report \"%s\" vom %s löschen?\nZugehörige Insights werden ebenfalls entfernt.",
                        report.getTitle(),
                        displayDate),
                "Report löschen",
                JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE);

        if (confirm != JOptionPane.YES_OPTION) {
            return;
        }

        try {
            boolean deleted = repository.deleteReport(report.getId());
            if (deleted) {
                reportContentArea.setText("Report wurde gelöscht.");
                insightsPanel.removeAll();
                insightsPanel.revalidate();
                insightsPanel.repaint();
                if (deleteReportButton != null) {
                    deleteReportButton.setEnabled(false);
                }
                refreshOverview();
            } else {
                JOptionPane.showMessageDialog(
                        this,
                        "Der Report konnte nicht gelöscht werden, möglicherweise existiert er nicht mehr.",
                        "Löschen fehlgeschlagen",
                        JOptionPane.INFORMATION_MESSAGE);
            }
        } catch (SQLException ex) {
            LOGGER.error("Fehler beim Löschen des Reports", ex);
            JOptionPane.showMessageDialog(
                    this,
                    "Fehler beim Löschen des Reports:\n" + ex.getMessage(),
                    "Fehler",
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * usedFallback tells done() that the list holds the latest reports rather than those of the
     * configured range.
     */
    private static final class ReportLoadResult {
        private final List<AgentReport> reports;
        private final boolean usedFallback;

        private ReportLoadResult(List<AgentReport> reports, boolean usedFallback) {
            this.reports = reports;
            this.usedFallback = usedFallback;
        }
    }

    /**
     * Span from the earliest to the latest creation day; null reports and null dates are skipped,
     * and if none remains the result is empty. Example: reports created on three different days
     * give a range from the first to the last of those days.
     */
    private Optional<AgentReportTimeframe.Range> deriveRangeFromReports(List<AgentReport> reports) {
        LocalDate minDate = null;
        LocalDate maxDate = null;
        for (AgentReport report : reports) {
            if (report == null || report.getCreatedAt() == null) {
                continue;
            }
            LocalDate createdDate = report.getCreatedAt().toLocalDate();
            if (minDate == null || createdDate.isBefore(minDate)) {
                minDate = createdDate;
            }
            if (maxDate == null || createdDate.isAfter(maxDate)) {
                maxDate = createdDate;
            }
        }
        if (minDate != null && maxDate != null) {
            return Optional.of(new AgentReportTimeframe.Range(minDate, maxDate));
        }
        return Optional.empty();
    }

    /**
     * Tries the four patterns from most to least specific and returns the first that yields a
     * parsable range; a match that fails to parse moves on to the next pattern.
     */
    private Optional<AgentReportTimeframe.Range> extractRangeFromReport(AgentReport report) {
        if (report == null || report.getContent() == null) {
            return Optional.empty();
        }

        String content = report.getContent();
        Optional<AgentReportTimeframe.Range> candidate = findRange(content, ISO_RANGE_PATTERN, DateTimeFormatter.ISO_LOCAL_DATE);
        if (candidate.isPresent()) {
            return candidate;
        }

        candidate = findRange(content, DMY_RANGE_PATTERN, GERMAN_DATE_PARSER);
        if (candidate.isPresent()) {
            return candidate;
        }

        candidate = findRange(content, ISO_FALLBACK_PATTERN, DateTimeFormatter.ISO_LOCAL_DATE);
        if (candidate.isPresent()) {
            return candidate;
        }

        return findRange(content, DMY_FALLBACK_PATTERN, GERMAN_DATE_PARSER);
    }

    /**
     * Only the first match of the pattern is used. Dates given in reverse order are swapped, so
     * start is never after end. A parse failure, such as month 13, is logged at debug level and
     * yields empty.
     */
    private Optional<AgentReportTimeframe.Range> findRange(String content, Pattern pattern, DateTimeFormatter formatter) {
        Matcher matcher = pattern.matcher(content);
        if (!matcher.find()) {
            return Optional.empty();
        }
        String startToken = matcher.group(1);
        String endToken = matcher.group(2);
        try {
            LocalDate start = LocalDate.parse(startToken.trim(), formatter);
            LocalDate end = LocalDate.parse(endToken.trim(), formatter);
            if (end.isBefore(start)) {
                LocalDate tmp = start;
                start = end;
                end = tmp;
            }
            return Optional.of(new AgentReportTimeframe.Range(start, end));
        } catch (DateTimeParseException ex) {
            LOGGER.debug("Konnte Zeitraum nicht parsen: {} bis {}", startToken, endToken, ex);
        }
        return Optional.empty();
    }

    /**
     * Equal when both are null or start and end match; exactly one null is never equal.
     */
    private boolean isSameRange(AgentReportTimeframe.Range left, AgentReportTimeframe.Range right) {
        if (left == right) {
            return true;
        }
        if (left == null || right == null) {
            return false;
        }
        return left.getStart().equals(right.getStart()) && left.getEnd().equals(right.getEnd());
    }

    /**
     * Compares all-players flag, timeframe mode, optional start and end, nickname list and metric
     * ids field by field; the nickname comparison is order-sensitive, as List.equals is.
     */
    private boolean isSameContext(AgentReportContext left, AgentReportContext right) {
        if (left == right) {
            return true;
        }
        if (left == null || right == null) {
            return false;
        }
        if (left.isAllPlayers() != right.isAllPlayers()) {
            return false;
        }
        if (left.getTimeframeMode() != right.getTimeframeMode()) {
            return false;
        }
        if (!Objects.equals(left.getStartDate().orElse(null), right.getStartDate().orElse(null))) {
            return false;
        }
        if (!Objects.equals(left.getEndDate().orElse(null), right.getEndDate().orElse(null))) {
            return false;
        }
        if (!left.getPlayerNicknames().equals(right.getPlayerNicknames())) {
            return false;
        }
        return left.getMetricIds().equals(right.getMetricIds());
    }
    /**
     * List entry wrapping a report with mutable caches of its range and context, written while
     * loading and on selection and read by the cell renderer.
     */
    private static class ReportListItem {
        final AgentReport report;
        private AgentReportTimeframe.Range cachedRange;
        private AgentReportContext cachedContext;

        ReportListItem(AgentReport report) {
            this.report = report;
        }

        AgentReportTimeframe.Range getCachedRange() {
            return cachedRange;
        }

        void setCachedRange(AgentReportTimeframe.Range cachedRange) {
            this.cachedRange = cachedRange;
        }

        Optional<AgentReportContext> getCachedContext() {
            return Optional.ofNullable(cachedContext);
        }

        void setCachedContext(AgentReportContext cachedContext) {
            this.cachedContext = cachedContext;
        }

        @Override
        public String toString() {
            // Plain text form; ReportListCellRenderer replaces it with HTML for display.
            return report.getTitle() + " (" + report.getCreatedAt().format(DATE_FORMATTER) + ")";
        }
    }

    private void updateFilterSummary() {
        if (filterSummaryLabel == null) {
            return;
        }
        filterSummaryLabel.setText(buildFilterSummary());
    }

    /**
     * A missing title shows "(kein Titel)"; a missing type, date or model leaves empty text. The
     * model is shown trimmed with a "via " prefix, and the type label is colored by
     * getReportTypeColor.
     */
    private void updateReportMetaHeader(AgentReport report) {
        if (reportTitleLabel == null) return;
        reportTitleLabel.setText(report.getTitle() != null && !report.getTitle().isEmpty()
                ? report.getTitle() : "(kein Titel)");

        String type = report.getReportType() != null ? report.getReportType() : "";
        reportTypeLabel.setText(type);
        reportTypeLabel.setForeground(getReportTypeColor(type));

        reportDateLabel.setText(report.getCreatedAt() != null
                ? DATE_FORMATTER.format(report.getCreatedAt()) : "");

        String model = report.getModelName() != null && !report.getModelName().trim().isEmpty()
                ? report.getModelName().trim() : "";
        reportModelLabel.setText(model.isEmpty() ? "" : "via " + model);

        if (reportMetaHeader != null) {
            reportMetaHeader.revalidate();
            reportMetaHeader.repaint();
        }
    }

    private void clearReportMetaHeader() {
        if (reportTitleLabel == null) return;
        reportTitleLabel.setText(" ");
        reportTypeLabel.setText(" ");
        reportDateLabel.setText(" ");
        reportModelLabel.setText(" ");
    }

    /**
     * Lookup lower-cases with Locale.ROOT; unknown types, including the empty string passed for a
     * missing type, get the default blue, and only null gets gray.
     */
    private Color getReportTypeColor(String reportType) {
        if (reportType == null) return Color.GRAY;
        switch (reportType.toLowerCase(Locale.ROOT)) {
            case "weekly_report": return new Color(23, 162, 184);
            case "player_analysis": return new Color(40, 167, 69);
            case "session_summary": return new Color(255, 193, 7);
            case "custom": return new Color(108, 117, 125);
            default: return new Color(0, 123, 255);
        }
    }

    /**
     * Title shows the count, e.g. "Agent Reports (12)", and no number for an empty list; the panel
     * is repainted so the new border title appears.
     */
    private void updateListBorderTitle() {
        if (reportListBorder == null || reportListPanel == null) {
            return;
        }
        int count = listModel != null ? listModel.getSize() : 0;
        reportListBorder.setTitle(count > 0
                ? "Agent Reports (" + count + ")" : "Agent Reports");
        reportListPanel.repaint();
    }

    /**
     * The range is resolved against today on each call. Example: all players and five metric ids
     * give "Spieler: Alle | Zeitraum: <start> bis <end> | Metriken: 5 ausgewählt"; with four or
     * fewer ids their catalog names are listed, unknown ids as given.
     */
    private String buildFilterSummary() {
        StringBuilder summary = new StringBuilder();
        summary.append("Spieler: ").append(buildPlayerSummary());
        summary.append(" | Zeitraum: ");
        AgentReportTimeframe.Range range = currentConfig.resolveRange(LocalDate.now());
        summary.append(range.getStart()).append(" bis ").append(range.getEnd());
        summary.append(" | Metriken: ");
        if (currentConfig.getMetricIds().size() > 4) {
            summary.append(currentConfig.getMetricIds().size()).append(" ausgewählt");
        } else {
            List<String> metricNames = new ArrayList<>();
            for (String id : currentConfig.getMetricIds()) {
                metricNames.add(metricsCatalog.findById(id).map(AgentReportMetric::getDisplayName).orElse(id));
            }
            summary.append(String.join(", ", metricNames));
        }
        return summary.toString();
    }

    /**
     * Display names are preferred, nicknames used when there are none. Example: five names A to E
     * give "A, B, C +2 weitere".
     */
    private String buildPlayerSummary() {
        if (currentConfig.isAllPlayers()) {
            return "Alle";
        }
        List<String> names = new ArrayList<>(currentConfig.getPlayerDisplayNames());
        if (names.isEmpty()) {
            names.addAll(currentConfig.getPlayerNicknames());
        }
        if (names.isEmpty()) {
            return "Keine Auswahl";
        }
        if (names.size() > 3) {
            return String.join(", ", names.subList(0, 3)) + " +" + (names.size() - 3) + " weitere";
        }
        return String.join(", ", names);
    }

    /**
     * Reloads for the active config's range with no report context.
     */
    private void reloadPlayerComparisonData() {
        reloadPlayerComparisonData(null, null, false);
    }

    /**
     * Loads aggregated player statistics for one range on a worker and fills the comparison table,
     * status line and shared dataset. The range comes from overrideRange, else overrideContext's
     * range, else the config's range. A call equal in range and context to the previous one is
     * skipped while a dataset is loaded, unless it is the retry.
     */
    private void reloadPlayerComparisonData(AgentReportTimeframe.Range overrideRange,
                                            AgentReportContext overrideContext,
                                            boolean retryAttempted) {
        if (playerComparisonModel == null) {
            return;
        }

        AgentReportTimeframe.Range baseRange = currentConfig.resolveRange(LocalDate.now());
        AgentReportTimeframe.Range range;
        if (overrideRange != null) {
            range = overrideRange;
        } else if (overrideContext != null) {
            range = overrideContext.toRange().orElse(baseRange);
        } else {
            range = baseRange;
        }
        boolean sameRange = isSameRange(range, lastPlayerComparisonRange);
        boolean sameContext = isSameContext(overrideContext, lastPlayerComparisonContext);
        if (!retryAttempted && sameRange && sameContext && currentDataset != null) {
            return;
        }
        lastPlayerComparisonRange = range;
        lastPlayerComparisonContext = overrideContext;

        final AgentReportTimeframe.Range finalRange = range;
        final AgentReportContext finalContext = overrideContext;
        final boolean finalRetryAttempted = retryAttempted;
        final boolean usingReportOverride = overrideRange != null;
        final boolean reportContextUsed = overrideContext != null;
        // Pre-increment gives this call a new id; any older worker still running sees a mismatch
        // in done() and drops its result.
        final int requestId = ++playerComparisonRequestId;

        LocalDate start = range.getStart();
        LocalDate end = range.getEnd();

        // Table is emptied and widths reset at once so old numbers never sit next to the loading
        // message.
        playerComparisonModel.clearPlayers();
        configurePlayerComparisonColumns();
        playerComparisonStatusLabel.setText(String.format(
                Locale.GERMANY,
                "Lade Spielerstatistiken (%s bis %s)...",
                start,
                end));

        // Player selection follows the report's context when one is given, otherwise the active
        // config; an all-players selection sends no nickname filter.
        final boolean allPlayersSelection = reportContextUsed
                ? overrideContext.isAllPlayers()
                : currentConfig.isAllPlayers();
        final List<String> selectedNicknames = new ArrayList<>();
        if (!allPlayersSelection) {
            if (reportContextUsed) {
                selectedNicknames.addAll(overrideContext.getPlayerNicknames());
            } else {
                selectedNicknames.addAll(currentConfig.getPlayerNicknames());
            }
        }

        // Lookup keys are trimmed and lower-cased for the case-insensitive matching in done().
        final Set<String> selectedLookup = selectedNicknames.stream()
                .map(value -> value == null ? "" : value.trim().toLowerCase(Locale.ROOT))
                .collect(Collectors.toCollection(HashSet::new));

        // Maps lower-cased nickname to display name from the same source as the selection; when
        // display names run out, the nickname itself is used.
        Map<String, String> displayNameOverrides = new HashMap<>();
        if (reportContextUsed) {
            List<String> overrideNicknames = overrideContext.getPlayerNicknames();
            List<String> overrideDisplays = overrideContext.getPlayerDisplayNames();
            for (int i = 0; i < overrideNicknames.size(); i++) {
                String nick = overrideNicknames.get(i);
                if (nick == null || nick.trim().isEmpty()) continue;
                String display = i < overrideDisplays.size() ? overrideDisplays.get(i) : nick;
                displayNameOverrides.put(nick.trim().toLowerCase(Locale.ROOT), display);
            }
        }
        if (!reportContextUsed) {
            List<String> currentNicknames = currentConfig.getPlayerNicknames();
            List<String> currentDisplays = currentConfig.getPlayerDisplayNames();
            for (int i = 0; i < currentNicknames.size(); i++) {
                String nick = currentNicknames.get(i);
                if (nick == null || nick.trim().isEmpty()) continue;
                String display = i < currentDisplays.size() ? currentDisplays.get(i) : nick;
                displayNameOverrides.put(nick.trim().toLowerCase(Locale.ROOT), display);
            }
        }

        SwingWorker<PlayerStatsLoadResult, Void> worker = new SwingWorker<>() {
            @Override
            protected PlayerStatsLoadResult doInBackground() throws Exception {
                // Runs off the event thread; an empty array is passed for all players, and the
                // dates go as yyyy-MM-dd strings from LocalDate.toString.
                String[] nickFilter = selectedNicknames.isEmpty()
                        ? new String[0]
                        : selectedNicknames.toArray(new String[0]);
                JSONObject stats = DbGameStats.getInstance()
                        .getPlayerStatsAggregated(start.toString(), end.toString(), nickFilter);
                return new PlayerStatsLoadResult(
                        stats.optJSONArray("players"),
                        stats.optInt("total_games", 0),
                        stats.optJSONArray("games_per_week")
                );
            }

            @Override
            protected void done() {
                // A newer request has started since this one, so this result is dropped.
                if (requestId != playerComparisonRequestId) {
                    return;
                }
                try {
                    PlayerStatsLoadResult stats = get();
                    JSONArray players = stats.players;
                    playerComparisonModel.clearPlayers();
                    configurePlayerComparisonColumns();

                    final String contextLabel;
                    // Status suffix naming the source: range and context both from the report,
                    // only the context, only a report range, or the active filters.
                    if (reportContextUsed && usingReportOverride) {
                        contextLabel = "Quelle: Report-Kontext";
                    } else if (reportContextUsed) {
                        contextLabel = "Quelle: Report-Filter";
                    } else if (usingReportOverride) {
                        contextLabel = "Quelle: Report-Zeitraum";
                    } else {
                        contextLabel = "Quelle: Aktive Filter";
                    }

                    if (players == null || players.length() == 0) {
                        // An empty response is retried once with retryAttempted true, which also
                        // bypasses the duplicate check; a second empty answer ends with a no-data
                        // message and a cleared dataset.
                        if (!finalRetryAttempted) {
                            playerComparisonStatusLabel.setText(String.format(
                                    Locale.GERMANY,
                                    "Keine Daten für %s bis %s erhalten. Wiederhole Abfrage...",
                                    start,
                                    end));
                            System.out.println("DEBUG StatisticsCharts: retry reload for range " + start + ".." + end);
                            SwingUtilities.invokeLater(() ->
                                    reloadPlayerComparisonData(finalRange, finalContext, true));
                            return;
                        }
                        playerComparisonStatusLabel.setText(String.format(
                                Locale.GERMANY,
                                "Keine Daten für den Zeitraum %s bis %s gefunden. | %s",
                                start,
                                end,
                                contextLabel));
                        clearStatisticsDataset();
                        return;
                    }

                    int rowCount = 0;
                    double bestScore = Double.NEGATIVE_INFINITY;
                    String bestPlayer = null;
                    List<StatisticsDataset.PlayerStats> weeklyPlayers = new ArrayList<>();
                    List<String> filteredNames = new ArrayList<>();
                    List<JSONObject> filteredObjects = new ArrayList<>();
                    boolean filterIgnored = false;

                    // Adds one player to all three lists together, keeping table names, table
                    // objects and dataset rows aligned by index.
                    Consumer<JSONObject> collectPlayer = player -> {
                        String rawName = player.optString("player_name", "");
                        String display = resolvePlayerDisplayName(rawName, displayNameOverrides);
                        filteredNames.add(display);
                        filteredObjects.add(player);
                        weeklyPlayers.add(toDatasetPlayer(player, rawName, display));
                    };

                    for (int i = 0; i < players.length(); i++) {
                        JSONObject player = players.getJSONObject(i);
                        String rawName = player.optString("player_name", "");
                        // Matching is lenient: equal names or either containing the other.
                        // Example: selection "max" keeps "Maximilian" and "Max"; the raw name is
                        // lower-cased but not trimmed.
                        if (!selectedLookup.isEmpty()) {
                            String lookup = rawName.toLowerCase(Locale.ROOT);
                            boolean matches = selectedLookup.stream().anyMatch(candidate ->
                                    lookup.equals(candidate)
                                            || lookup.contains(candidate)
                                            || candidate.contains(lookup));
                            if (!matches) {
                                continue;
                            }
                        }
                        collectPlayer.accept(player);
                        rowCount++;
                        double placementScore = player.optDouble("placement_score", 0.0);
                        // The best player has the highest placement_score, a missing score
                        // counting as 0; on ties the first in response order stays.
                        if (placementScore > bestScore) {
                            bestScore = placementScore;
                            String display = resolvePlayerDisplayName(rawName, displayNameOverrides);
                            bestPlayer = display;
                        }
                    }

                    // If the player filter matched nobody, show all players once instead
                    if (rowCount == 0 && players != null && players.length() > 0 && !selectedLookup.isEmpty()) {
                        System.out.println("DEBUG StatisticsCharts: player filter produced 0 rows. Ignoring filter once.");
                        filteredNames.clear();
                        filteredObjects.clear();
                        weeklyPlayers.clear();
                        bestPlayer = null;
                        bestScore = Double.NEGATIVE_INFINITY;
                        rowCount = 0;
                        for (int i = 0; i < players.length(); i++) {
                            JSONObject player = players.getJSONObject(i);
                            collectPlayer.accept(player);
                            rowCount++;
                            String rawName = player.optString("player_name", "");
                            String display = resolvePlayerDisplayName(rawName, displayNameOverrides);
                            double placementScore = player.optDouble("placement_score", 0.0);
                            if (placementScore > bestScore) {
                                bestScore = placementScore;
                                bestPlayer = display;
                            }
                        }
                        filterIgnored = true;
                    }

                    if (rowCount == 0) {
                        playerComparisonStatusLabel.setText(String.format(
                                Locale.GERMANY,
                                "Keine Statistiken für die ausgewählten Spieler im Zeitraum %s bis %s gefunden. | %s",
                                start,
                                end,
                                contextLabel));
                        clearStatisticsDataset();
                        return;
                    }

                    // setData rebuilds the table columns, so widths are applied again right after.
                    playerComparisonModel.setData(filteredNames, filteredObjects);
                    configurePlayerComparisonColumns();
                    List<StatisticsDataset.WeekBucket> weekBuckets = toWeekBuckets(stats.gamesPerWeek);
                    System.out.println("DEBUG StatisticsCharts: rowCount=" + rowCount + " players used");

                    // Example status: "4 Spieler geladen (<start> bis <end>) | Bester Spieler:
                    // <name> (Score 12,5) | Quelle: Aktive Filter".
                    StringBuilder status = new StringBuilder(String.format(
                            Locale.GERMANY,
                            "%d Spieler geladen (%s bis %s)",
                            rowCount,
                            start,
                            end));
                    if (bestPlayer != null) {
                        status.append(" | Bester Spieler: ")
                                .append(bestPlayer)
                                .append(" (Score ")
                                .append(SCORE_FORMAT.format(bestScore))
                                .append(")");
                    }
                    if (filterIgnored) {
                        status.append(" | Spielerfilter ignoriert");
                    }
                    status.append(" | ").append(contextLabel);
                    playerComparisonStatusLabel.setText(status.toString());

                    // totalGames is the response's total_games, not a count of the filtered rows.
                    applyStatisticsDataset(start, end, stats.totalGames, weeklyPlayers, weekBuckets);

                } catch (Exception ex) {
                    // Any failure, including the worker's exception wrapped by get(), is shown in
                    // the status line and clears the dataset.
                    playerComparisonStatusLabel.setText("Fehler beim Laden der Spielerstatistiken: " + ex.getMessage());
                    clearStatisticsDataset();
                }
            }
        };

        worker.execute();
    }

    /**
     * The value is printed as given, not multiplied by 100: 53.27 becomes "53,3 %" and 0.5 becomes
     * "0,5 %".
     */
    private String formatPercentage(double value) {
        if (Double.isNaN(value)) {
            return "-";
        }
        return ONE_DECIMAL_FORMAT.format(value) + " %";
    }

    /**
     * NaN shows "-"; other values get one decimal with a comma, e.g. 7.06 becomes "7,1".
     */
    private String formatScore(double value) {
        if (Double.isNaN(value)) {
            return "-";
        }
        return SCORE_FORMAT.format(value);
    }

    /**
     * null and NaN give "-"; otherwise the unit picks the formatter, and INTEGER, also the
     * default, rounds half up, e.g. 12.5 becomes "13".
     */
    private String formatMetricValue(MetricUnit unit, Number value) {
        if (value == null) {
            return "-";
        }
        double number = value.doubleValue();
        if (Double.isNaN(number)) {
            return "-";
        }
        switch (unit) {
            case PERCENT:
                return formatPercentage(number);
            case SCORE:
                return formatScore(number);
            case INTEGER:
            default:
                return formatInteger(value);
        }
    }

    private String formatInteger(Number value) {
        if (value == null) {
            return "-";
        }
        double number = value.doubleValue();
        if (Double.isNaN(number)) {
            return "-";
        }
        return Long.toString(Math.round(number));
    }

    /**
     * Order: blank name gives "Unbekannt"; then the overrides map by trimmed lower-case key; then
     * the config's nicknames ignoring case (display name at that index if present, else the
     * nickname); then the loaded player options' labels; finally the raw name.
     */
    private String resolvePlayerDisplayName(String fallbackName, Map<String, String> displayMap) {
        if (fallbackName == null || fallbackName.trim().isEmpty()) {
            return "Unbekannt";
        }
        String key = fallbackName.trim().toLowerCase(Locale.ROOT);
        if (displayMap != null) {
            String display = displayMap.get(key);
            if (display != null && !display.trim().isEmpty()) {
                return display;
            }
        }
        List<String> identifiers = currentConfig.getPlayerNicknames();
        List<String> displays = currentConfig.getPlayerDisplayNames();
        for (int i = 0; i < identifiers.size(); i++) {
            if (identifiers.get(i).equalsIgnoreCase(fallbackName)) {
                if (i < displays.size()) {
                    return displays.get(i);
                }
                return identifiers.get(i);
            }
        }
        if (playerOptions != null) {
            for (AgentReportPlayerProvider.PlayerOption option : playerOptions) {
                if (option.getNickname().equalsIgnoreCase(fallbackName)) {
                    return option.getDisplayLabel();
                }
            }
        }
        return fallbackName;
    }

    /**
     * Non-object entries are skipped and missing fields become "" or 0; null or empty input yields
     * an empty list.
     */
    private List<StatisticsDataset.WeekBucket> toWeekBuckets(JSONArray array) {
        if (array == null || array.length() == 0) {
            return Collections.emptyList();
        }
        List<StatisticsDataset.WeekBucket> buckets = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.optJSONObject(i);
            if (obj == null) {
                continue;
            }
            String label = obj.optString("label", "");
            int year = obj.optInt("year", 0);
            int week = obj.optInt("week", 0);
            int games = obj.optInt("count", 0);
            buckets.add(new StatisticsDataset.WeekBucket(label, year, week, games));
        }
        return buckets;
    }

    /**
     * Selects the formatter in formatMetricValue: rounded whole number, one-decimal score or
     * one-decimal percent.
     */
    private enum MetricUnit {
        INTEGER,
        SCORE,
        PERCENT
    }

    @FunctionalInterface
    private interface MetricValueExtractor {
        Number extract(JSONObject obj);
    }

    /**
     * Erstellt ein Panel für ein einzelnes Insight
     */
    private JPanel createInsightPanel(AgentInsight insight) {
        // Card with a 2-pixel border in the severity color, a header "severity | category", a bold
        // title and a wrapping read-only description; fonts grow on UHD.
        JPanel panel = new JPanel(new BorderLayout(5, 5));
        panel.setBorder(BorderFactory.createCompoundBorder(
                new EmptyBorder(5, 5, 5, 5),
                BorderFactory.createLineBorder(getSeverityColor(insight.getSeverity()), 2)
        ));
        panel.setBackground(Color.WHITE);

        // Header mit Severity Badge
        JPanel headerPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        headerPanel.setOpaque(false);

        JLabel severityLabel = new JLabel(insight.getSeverity().getDisplayName());
        severityLabel.setForeground(getSeverityColor(insight.getSeverity()));
        float severityFontSize = 14f;
        if (isUhdResolution()) {
            severityFontSize = Math.max(ResolutionManager.getInstance().getFontSize() + 2, 18f);
        }
        severityLabel.setFont(severityLabel.getFont().deriveFont(Font.BOLD, severityFontSize));
        headerPanel.add(severityLabel);

        headerPanel.add(new JLabel(" | "));

        JLabel categoryLabel = new JLabel(insight.getCategory().getDisplayName());
        categoryLabel.setForeground(Color.GRAY);
        if (isUhdResolution()) {
            categoryLabel.setFont(categoryLabel.getFont().deriveFont((float) ResolutionManager.getInstance().getFontSize()));
        }
        headerPanel.add(categoryLabel);

        panel.add(headerPanel, BorderLayout.NORTH);

        // Content
        JPanel contentPanel = new JPanel();
        contentPanel.setLayout(new BoxLayout(contentPanel, BoxLayout.Y_AXIS));
        contentPanel.setOpaque(false);
        contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));

        // Title
        JLabel titleLabel = new JLabel(insight.getTitle());
        float titleFontSize = 13f;
        if (isUhdResolution()) {
            titleFontSize = Math.max(ResolutionManager.getInstance().getFontSize() + 2, 18f);
        }
        titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD, titleFontSize));
        contentPanel.add(titleLabel);

        contentPanel.add(Box.createVerticalStrut(5));

        // Description
        JTextArea descArea = new JTextArea(insight.getDescription());
        descArea.setEditable(false);
        descArea.setLineWrap(true);
        descArea.setWrapStyleWord(true);
        descArea.setOpaque(false);
        float descFontSize = 11f;
        if (isUhdResolution()) {
            descFontSize = Math.max(ResolutionManager.getInstance().getFontSize(), 16f);
        }
        descArea.setFont(descArea.getFont().deriveFont(descFontSize));
        contentPanel.add(descArea);

        panel.add(contentPanel, BorderLayout.CENTER);

        return panel;
    }

    /**
     * Liefert die passende Farbe für eine Severity
     */
    private Color getSeverityColor(AgentInsight.InsightSeverity severity) {
        // The default branch covers every severity other than CRITICAL, WARNING and SUCCESS.
        return switch (severity) {
            case CRITICAL -> new Color(220, 53, 69);   // Rot
            case WARNING -> new Color(255, 193, 7);    // Gelb
            case SUCCESS -> new Color(40, 167, 69);    // Grün
            default -> new Color(23, 162, 184);        // Blau
        };
    }

    /**
     * Cleanup bei Beendigung
     */
    public void dispose() {
        // Closes the repository; main calls this when its window is closing.
        if (repository != null) {
            repository.close();
        }
    }

    /**
     * Cell Renderer für die Report-Liste
     */
    private static class ReportListCellRenderer extends DefaultListCellRenderer {
        /**
         * Static nested class, so it repeats the UHD profile check inline instead of calling
         * isUhdResolution.
         */
        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                                                      boolean isSelected, boolean cellHasFocus) {
            JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

            Font baseFont = label.getFont();
            if (baseFont != null) {
                float scaledSize = baseFont.getSize2D() + 2f;
                if (ResolutionManager.getInstance().getCurrentProfile() == ResolutionManager.ResolutionProfile.UHD_3840x2160) {
                    scaledSize = Math.max(scaledSize + 4f, ResolutionManager.getInstance().getFontSize());
                }
                label.setFont(baseFont.deriveFont(scaledSize));
            }

            // Shows title, creation time and type, plus a third line with the range when the item
            // has one, preferring the cached range over the range of the cached context.
            if (value instanceof ReportListItem) {
                ReportListItem item = (ReportListItem) value;
                AgentReportTimeframe.Range range = item.getCachedRange();
                if (range == null) {
                    range = item.getCachedContext().flatMap(AgentReportContext::toRange).orElse(null);
                }
                String rangeText = "";
                if (range != null) {
                    rangeText = "<br><small>Zeitraum: " + formatRange(range) + "</small>";
                }
                label.setText("<html><b>" + item.report.getTitle() + "</b><br>" +
                        "<small>" + item.report.getCreatedAt().format(DATE_FORMATTER) + " | " +
                        item.report.getReportType() + "</small>" +
                        rangeText + "</html>");
                // Cell padding is 18 on UHD and 5 otherwise, applied on all four sides.
                int rendererPadding = ResolutionManager.getInstance().getCurrentProfile() == ResolutionManager.ResolutionProfile.UHD_3840x2160
                        ? UHD_CELL_PADDING
                        : 5;
                label.setBorder(new EmptyBorder(rendererPadding, rendererPadding, rendererPadding, rendererPadding));
            }

            return label;
        }

        /**
         * Falls back to the ISO toString form if formatting throws.
         */
        private static String formatRange(AgentReportTimeframe.Range range) {
            try {
                return DATE_ONLY_FORMATTER.format(range.getStart())
                        + " – "
                        + DATE_ONLY_FORMATTER.format(range.getEnd());
            } catch (Exception ex) {
                return range.getStart() + " – " + range.getEnd();
            }
        }
    }

    /**
     * Test-Main-Methode
     */
    public static void main(String[] args) {
        // Standalone launcher in a 1000x700 frame; a SQLException from the constructor is printed
        // and shown in a dialog.
        SwingUtilities.invokeLater(() -> {
            try {
                JFrame frame = new JFrame("Agent Report Viewer");
                frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                frame.setSize(1000, 700);

                AgentReportViewer viewer = new AgentReportViewer();
                frame.add(viewer);

                frame.setLocationRelativeTo(null);
                frame.setVisible(true);

                // Cleanup bei Schließen
                frame.addWindowListener(new WindowAdapter() {
                    @Override
                    public void windowClosing(WindowEvent e) {
                        // Closes the viewer's repository before the frame exits.
                        viewer.dispose();
                    }
                });

            } catch (SQLException ex) {
                ex.printStackTrace();
                JOptionPane.showMessageDialog(null,
                        "Fehler beim Starten des Viewers:\n" + ex.getMessage(),
                        "Fehler",
                        JOptionPane.ERROR_MESSAGE);
            }
        });
    }
}
