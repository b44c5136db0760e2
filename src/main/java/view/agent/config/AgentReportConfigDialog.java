/*
 * A modal dialog lets the user choose players, a report timeframe and metrics, and on confirmation
 * builds an AgentReportConfig that the caller reads through getResult. The constructor builds the
 * widgets, scales fonts for the UHD profile if it is active, and then copies the initial config
 * into them. Metric checkboxes are kept index-aligned with the catalog's metric list so their
 * state can be read back by position. Changing the timeframe mode shows or hides the custom date
 * inputs and previews the resolved range, while the inner calendar picker writes one day into both
 * date fields and switches to custom mode. onApply validates the inputs, reports any problem in a
 * red label while keeping the dialog open, and only on success stores the result and disposes.
 */
package view.agent.config;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ItemEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.Month;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;

import model.DbGameStats;
import model.agent.config.AgentReportConfig;
import model.agent.config.AgentReportMetric;
import model.agent.config.AgentReportMetricsCatalog;
import model.agent.config.AgentReportPlayerProvider;
import model.agent.config.AgentReportTimeframe;
import model.sqlite.SessiontableEntityImpl;

import net.miginfocom.swing.MigLayout;

import util.ui.ResolutionManager;

/**
 * UI-Dialog zum Konfigurieren der Report-Metriken, des Zeitraums und der Spieler.
 */
public class AgentReportConfigDialog extends JDialog {

    /**
     * The ISO yyyy-MM-dd format is shared by the start and end text fields, the picker's display
     * field and parseDate, so text written by the picker parses back unchanged.
     */
    private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ISO_LOCAL_DATE;
    /**
     * German standalone month names fill the picker's month combo, with index 0 for January, so
     * the combo index plus one is always the month value.
     */
    private static final String[] MONTH_NAMES = buildMonthNames();

    private final AgentReportMetricsCatalog metricsCatalog;
    private final AgentReportConfig initialConfig;
    /**
     * This is a copy of the catalog's metrics, and position i here matches checkbox i in
     * metricCheckboxes; applyInitialState, applyDefaultMetrics and onApply all rely on that
     * pairing.
     */
    private final List<AgentReportMetric> metrics;
    /**
     * It is filled in the same loop that walks the metric list, with one checkbox per metric in
     * catalog order.
     */
    private final List<JCheckBox> metricCheckboxes = new ArrayList<>();

    /**
     * It stays null until onApply succeeds, so cancelling or closing the window leaves getResult
     * empty.
     */
    private AgentReportConfig result;
    private JCheckBox allPlayersCheckBox;
    private JList<PlayerWrapper> playerList;
    private JComboBox<AgentReportTimeframe.Mode> timeframeCombo;
    private JTextField startDateField;
    private JTextField endDateField;
    private LocalDatePicker sessionDatePicker;
    private JLabel validationLabel;
    private JLabel startDateLabel;
    private JLabel endDateLabel;
    private JLabel sessionDatePickerLabel;
    private JLabel resolvedRangeLabel;

    /**
     * The order matters: the components must exist before font scaling and before
     * applyInitialState writes into them. pack runs after both so the preferred size reflects the
     * scaled fonts, and the minimum size is applied only after packing.
     */
    public AgentReportConfigDialog(Window parent,
                                   AgentReportConfig initialConfig,
                                   AgentReportMetricsCatalog metricsCatalog,
                                   List<AgentReportPlayerProvider.PlayerOption> playerOptions) {
        super(parent, "Report-Konfiguration", Dialog.ModalityType.APPLICATION_MODAL);
        this.initialConfig = initialConfig;
        this.metricsCatalog = metricsCatalog;
        this.metrics = new ArrayList<>(metricsCatalog.getMetrics());

        initComponents(playerOptions);
        applyUhdSizing();
        applyInitialState();
        pack();
        setLocationRelativeTo(parent);
        setMinimumSize(new Dimension(520, 620));
    }

    /**
     * The Optional is empty when the dialog was cancelled or closed, or when validation never
     * passed. Because the dialog is application-modal, a caller can read this right after
     * setVisible(true) returns.
     */
    public Optional<AgentReportConfig> getResult() {
        return Optional.ofNullable(result);
    }

    private static String[] buildMonthNames() {
        String[] names = new String[12];
        // Month.of is 1-based while the array is 0-based, hence the i - 1 index.
        for (int i = 1; i <= 12; i++) {
            names[i - 1] = Month.of(i).getDisplayName(TextStyle.FULL_STANDALONE, Locale.GERMAN);
        }
        return names;
    }

    /**
     * Builds three titled sections (players, timeframe, metrics), a validation label and the
     * cancel/apply buttons. The listeners wired here call back into the update methods further
     * down.
     */
    private void initComponents(List<AgentReportPlayerProvider.PlayerOption> playerOptions) {
        setLayout(new BorderLayout(10, 10));
        JPanel content = new JPanel(new MigLayout("fillx, insets 12, gap 8", "[grow]", ""));
        add(content, BorderLayout.CENTER);

        JPanel playerPanel = new JPanel(new MigLayout("fillx, insets 8", "[grow]", ""));
        playerPanel.setBorder(BorderFactory.createTitledBorder("Spieler"));

        allPlayersCheckBox = new JCheckBox("Alle Spieler ber\u00fccksichtigen");
        // Ticking "all players" disables and clears the list, so onApply never combines both kinds
        // of choice.
        allPlayersCheckBox.addActionListener(e -> updatePlayerSelectionEnabled());
        playerPanel.add(allPlayersCheckBox, "wrap");

        DefaultListModel<PlayerWrapper> listModel = new DefaultListModel<>();
        // Each provided option becomes one list row in the given order, and repeated options stay
        // as separate rows.
        for (AgentReportPlayerProvider.PlayerOption option : playerOptions) {
            listModel.addElement(PlayerWrapper.of(option));
        }
        playerList = new JList<>(listModel);
        playerList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        playerList.setVisibleRowCount(6);
        JScrollPane playerScroll = new JScrollPane(playerList);
        playerScroll.setPreferredSize(new Dimension(200, 130));
        // "h 130!" fixes the list height, so a long player list scrolls instead of stretching the
        // dialog.
        playerPanel.add(playerScroll, "growx, h 130!, wrap");
        JLabel tipLabel = new JLabel("Tipp: Strg oder Umschalt f\u00fcr Mehrfachauswahl.");
        tipLabel.setFont(tipLabel.getFont().deriveFont(Font.ITALIC, 11f));
        playerPanel.add(tipLabel, "growx");

        content.add(playerPanel, "growx, wrap");

        JPanel timeframePanel = new JPanel(new MigLayout("fillx, insets 8", "[right][grow]", ""));
        timeframePanel.setBorder(BorderFactory.createTitledBorder("Zeitraum"));

        timeframeCombo = new JComboBox<>(AgentReportTimeframe.Mode.values());
        // Only SELECTED events are handled, because a selection change also fires a DESELECTED
        // event for the old item, which would otherwise run the update twice.
        timeframeCombo.addItemListener(e -> {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                updateCustomDateFields();
            }
        });
        timeframePanel.add(new JLabel("Modus"));
        timeframePanel.add(timeframeCombo, "growx, wrap");

        // A single space keeps the label's height reserved while no range text is shown.
        resolvedRangeLabel = new JLabel(" ");
        resolvedRangeLabel.setForeground(Color.GRAY);
        resolvedRangeLabel.setFont(resolvedRangeLabel.getFont().deriveFont(Font.ITALIC, 11f));
        // The empty filler occupies the right-aligned label column so the preview lines up under
        // the combo.
        timeframePanel.add(new JLabel(""));
        timeframePanel.add(resolvedRangeLabel, "growx, wrap");

        startDateField = new JTextField(10);
        endDateField = new JTextField(10);
        startDateLabel = new JLabel("Start (YYYY-MM-DD)");
        endDateLabel = new JLabel("Ende  (YYYY-MM-DD)");
        timeframePanel.add(startDateLabel);
        timeframePanel.add(startDateField, "growx, wrap");
        timeframePanel.add(endDateLabel);
        timeframePanel.add(endDateField, "growx, wrap");

        sessionDatePicker = new LocalDatePicker();
        // The picker notifies only on a user click, so this listener fills the custom fields from
        // the calendar but never fires on setDate or clear.
        sessionDatePicker.addDateSelectionListener(this::applySessionDate);
        sessionDatePickerLabel = new JLabel("Spieldatum");
        timeframePanel.add(sessionDatePickerLabel);
        timeframePanel.add(sessionDatePicker, "align right, wrap");

        content.add(timeframePanel, "growx, wrap");

        JPanel metricsPanel = new JPanel(new MigLayout("fillx, insets 8", "[grow]", ""));
        metricsPanel.setBorder(BorderFactory.createTitledBorder("Metriken"));

        JPanel metricsContainer = new JPanel(new MigLayout("fillx, insets 0", "[grow]", ""));
        JScrollPane scrollPane = new JScrollPane(metricsContainer);
        scrollPane.setPreferredSize(new Dimension(300, 160));
        scrollPane.setBorder(BorderFactory.createEmptyBorder());

        // Metriken nach Kategorie gruppiert anzeigen
        Map<String, Boolean> categoriesSeen = new HashMap<>();
        // A header is emitted only on the first appearance of each category, so metrics appear
        // grouped only as far as the catalog already lists each category contiguously.
        for (AgentReportMetric metric : metrics) {
            String category = metric.getCategory();
            if (!categoriesSeen.containsKey(category)) {
                categoriesSeen.put(category, true);
                // Kategorie-Header hinzufuegen
                if (!categoriesSeen.isEmpty() && metricsContainer.getComponentCount() > 0) {
                    // A separator goes above every header except the first, since only then does
                    // the container already hold components.
                    metricsContainer.add(new JSeparator(), "growx, wrap, gaptop 4");
                }
                JLabel categoryLabel = new JLabel(category);
                categoryLabel.setFont(categoryLabel.getFont().deriveFont(Font.BOLD | Font.ITALIC, 11f));
                categoryLabel.setForeground(new Color(80, 80, 80));
                metricsContainer.add(categoryLabel, "growx, wrap, gaptop 2");
            }

            // The metric description becomes the checkbox's hover tooltip.
            JCheckBox checkBox = new JCheckBox(metric.getDisplayName());
            checkBox.setToolTipText(metric.getDescription());
            metricsContainer.add(checkBox, "growx, wrap");
            metricCheckboxes.add(checkBox);
        }
        metricsPanel.add(scrollPane, "growx, wrap");

        JPanel metricButtons = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        JButton selectAllButton = new JButton("Alle ausw\u00e4hlen");
        selectAllButton.addActionListener(e -> metricCheckboxes.forEach(cb -> cb.setSelected(true)));
        JButton defaultButton = new JButton("Standard");
        defaultButton.setToolTipText("Standard-Metriken wiederherstellen");
        defaultButton.addActionListener(e -> applyDefaultMetrics());
        metricButtons.add(selectAllButton);
        metricButtons.add(defaultButton);
        metricsPanel.add(metricButtons, "growx");

        content.add(metricsPanel, "growx, wrap");

        validationLabel = new JLabel(" ");
        validationLabel.setForeground(new Color(196, 30, 58));
        content.add(validationLabel, "growx, wrap");

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton cancelButton = new JButton("Abbrechen");
        // Disposing without setting result means getResult reports empty.
        cancelButton.addActionListener(e -> dispose());
        JButton applyButton = new JButton("\u00dcbernehmen");
        // Apply may leave the dialog open when validation fails.
        applyButton.addActionListener(e -> onApply());
        buttonPanel.add(cancelButton);
        buttonPanel.add(applyButton);
        add(buttonPanel, BorderLayout.SOUTH);
    }

    /**
     * Scaling runs only for the UHD profile. The size is the manager's font size plus two, but
     * never below 18: a base of 14 gives 18, and a base of 20 gives 22.
     */
    private void applyUhdSizing() {
        if (!isUhdResolution()) {
            return;
        }
        int uhdSize = Math.max(ResolutionManager.getInstance().getFontSize() + 2, 18);
        updateComponentFonts(getContentPane(), uhdSize);
        if (playerList != null) {
            // Taller rows keep the enlarged list font from being clipped.
            playerList.setFixedCellHeight(32);
        }
    }

    /**
     * Walks the whole component tree under the given container and gives every font the same point
     * size while keeping each font's style. The picker's popup is not a child of the picker panel,
     * so the calendar inside it is not reached by this walk.
     */
    private void updateComponentFonts(Container container, int size) {
        for (Component component : container.getComponents()) {
            Font current = component.getFont();
            if (current != null) {
                component.setFont(current.deriveFont((float) size));
            }
            // Every Swing component is a Container, so the recursion descends into buttons and
            // fields as well as panels.
            if (component instanceof Container) {
                updateComponentFonts((Container) component, size);
            }
        }
    }

    private boolean isUhdResolution() {
        return ResolutionManager.getInstance().getCurrentProfile() == ResolutionManager.ResolutionProfile.UHD_3840x2160;
    }

    /**
     * Copies initialConfig into the widgets in the order players, timeframe, then metrics.
     */
    private void applyInitialState() {
        if (initialConfig.isAllPlayers()) {
            allPlayersCheckBox.setSelected(true);
            playerList.clearSelection();
        } else {
            allPlayersCheckBox.setSelected(false);
            final List<String> preferredNicknames = initialConfig.getPlayerNicknames();
            if (!preferredNicknames.isEmpty()) {
                // Nickname matching ignores case, so a stored "ABC" selects a list row "abc".
                // Nicknames missing from the list are skipped, and every row sharing a matched
                // nickname is selected.
                Set<String> lowerNicknames = new HashSet<>();
                for (String nickname : preferredNicknames) {
                    lowerNicknames.add(nickname.toLowerCase());
                }
                ListModel<PlayerWrapper> model = playerList.getModel();
                List<Integer> indices = new ArrayList<>();
                for (int i = 0; i < model.getSize(); i++) {
                    PlayerWrapper wrapper = model.getElementAt(i);
                    if (lowerNicknames.contains(wrapper.getNickname().toLowerCase())) {
                        indices.add(i);
                    }
                }
                int[] selected = indices.stream().mapToInt(Integer::intValue).toArray();
                playerList.setSelectedIndices(selected);
            }
        }
        // This syncs the list's enabled state with the checkbox, because setSelected above does
        // not fire the checkbox's action listener.
        updatePlayerSelectionEnabled();

        // If the mode differs from the combo's current item, this fires the item listener and runs
        // updateCustomDateFields. That call empties the fields in non-custom modes, which is why
        // the text is written only afterwards.
        timeframeCombo.setSelectedItem(initialConfig.getTimeframe().getMode());
        if (initialConfig.getTimeframe().getMode() == AgentReportTimeframe.Mode.CUSTOM) {
            // For CUSTOM, the stored range is resolved against today. A single-day range, such as
            // day 5 to day 5, also shows that day in the picker, while any longer range leaves the
            // picker blank.
            AgentReportTimeframe.Range range = initialConfig.resolveRange(LocalDate.now());
            startDateField.setText(DATE_FORMATTER.format(range.getStart()));
            endDateField.setText(DATE_FORMATTER.format(range.getEnd()));
            if (range.getStart().equals(range.getEnd())) {
                sessionDatePicker.setDate(range.getStart());
            } else {
                sessionDatePicker.clear();
            }
        } else {
            startDateField.setText("");
            endDateField.setText("");
            sessionDatePicker.clear();
        }
        // This is called explicitly because selecting the item the combo already shows fires no
        // event, which would leave the visibility and the preview stale.
        updateCustomDateFields();

        // Checkbox i is ticked exactly when metric i's id is in the stored set, and ids unknown to
        // the catalog are ignored.
        Set<String> selectedMetrics = new HashSet<>(initialConfig.getMetricIds());
        for (int i = 0; i < metrics.size(); i++) {
            AgentReportMetric metric = metrics.get(i);
            metricCheckboxes.get(i).setSelected(selectedMetrics.contains(metric.getId()));
        }
    }

    /**
     * Resets the ticks to the catalog defaults. If the default list is empty, it falls back to the
     * first metric so at least one stays selected and onApply's empty check does not trip right
     * after.
     */
    private void applyDefaultMetrics() {
        Set<String> defaults = new HashSet<>(metricsCatalog.getDefaultMetricIds());
        if (defaults.isEmpty() && !metrics.isEmpty()) {
            defaults.add(metrics.get(0).getId());
        }
        for (int i = 0; i < metrics.size(); i++) {
            metricCheckboxes.get(i).setSelected(defaults.contains(metrics.get(i).getId()));
        }
    }

    /**
     * Shows the date inputs only in CUSTOM mode. For any other mode it writes a range preview into
     * the gray label and empties the custom inputs.
     */
    private void updateCustomDateFields() {
        final AgentReportTimeframe.Mode mode = (AgentReportTimeframe.Mode) timeframeCombo.getSelectedItem();
        final boolean customMode = mode == AgentReportTimeframe.Mode.CUSTOM;

        // Sichtbarkeit
        startDateLabel.setVisible(customMode);
        startDateField.setVisible(customMode);
        endDateLabel.setVisible(customMode);
        endDateField.setVisible(customMode);
        sessionDatePickerLabel.setVisible(customMode);
        sessionDatePicker.setVisible(customMode);

        startDateField.setEnabled(customMode);
        endDateField.setEnabled(customMode);
        sessionDatePicker.setEnabled(customMode);

        if (!customMode) {
            String rangeText;
            if (mode == AgentReportTimeframe.Mode.LAST_GAME) {
                // LAST_GAME queries the database each time this method runs in that mode, showing
                // the newest game date or a not-found text when none is available.
                rangeText = loadLastGameDate()
                        .map(d -> "\u2192 " + describeDate(d))
                        .orElse("\u2192 Kein Spieldatum gefunden");
            } else {
                // The other preset modes get a computed range, and a mode without a case in
                // describeTimeframeMode yields an arrow with nothing after it.
                rangeText = "\u2192 " + describeTimeframeMode(mode);
            }
            resolvedRangeLabel.setText(rangeText);
            resolvedRangeLabel.setVisible(true);
        } else {
            resolvedRangeLabel.setVisible(false);
            resolvedRangeLabel.setText(" ");
        }

        // Because the inputs are cleared in non-custom modes, switching back to CUSTOM starts with
        // empty fields, which onApply rejects until dates are entered.
        if (!customMode) {
            startDateField.setText("");
            endDateField.setText("");
            sessionDatePicker.clear();
        }
    }

    /**
     * The day.month.year format is used only for the preview label, while the inputs stay in ISO
     * format.
     */
    private static final DateTimeFormatter DISPLAY_DATE_FMT = DateTimeFormatter.ofPattern("dd.MM.yyyy");

    private String describeDate(LocalDate date) {
        return DISPLAY_DATE_FMT.format(date);
    }

    /**
     * Builds a preview only; onApply uses the AgentReportTimeframe factories instead. Ranges
     * include today, so 7 days reach back 6: with today on day 10 the preview reads day 4 to day
     * 10. The 30-day and 365-day modes subtract 29 and 364, and CURRENT_YEAR starts at the first
     * day of the year.
     */
    private String describeTimeframeMode(AgentReportTimeframe.Mode mode) {
        LocalDate today = LocalDate.now();
        switch (mode) {
            case LAST_7_DAYS:
                return describeDate(today.minusDays(6)) + " \u2013 " + describeDate(today);
            case LAST_30_DAYS:
                return describeDate(today.minusDays(29)) + " \u2013 " + describeDate(today);
            case LAST_365_DAYS:
                return describeDate(today.minusDays(364)) + " \u2013 " + describeDate(today);
            case CURRENT_YEAR:
                return describeDate(today.withDayOfYear(1)) + " \u2013 " + describeDate(today);
            default:
                return "";
        }
    }

    /**
     * Liest das neueste Spieldatum aus der Datenbank (lazy, nur bei Bedarf).
     */
    private Optional<LocalDate> loadLastGameDate() {
        // Any exception from the lookup, and likewise a null DAO, yields empty, so the preview
        // shows the not-found text instead of breaking the dialog.
        try {
            SessiontableEntityImpl dao = DbGameStats.getInstance().getSessiontableEntityDAO();
            return dao != null ? dao.findMostRecentGameDate() : Optional.empty();
        } catch (Exception e) {
            return Optional.empty();
        }
    }

    /**
     * A null date is ignored. Otherwise the mode is switched to CUSTOM first, and the resulting
     * update keeps the fields because the mode is custom. Both fields then get the same ISO date,
     * which forms a one-day range.
     */
    private void applySessionDate(LocalDate date) {
        if (date == null) {
            return;
        }
        if (timeframeCombo.getSelectedItem() != AgentReportTimeframe.Mode.CUSTOM) {
            timeframeCombo.setSelectedItem(AgentReportTimeframe.Mode.CUSTOM);
        }
        String formatted = DATE_FORMATTER.format(date);
        startDateField.setText(formatted);
        endDateField.setText(formatted);
    }

    /**
     * Resets the message first so an earlier error does not linger. Each failed check writes its
     * own message and returns, leaving the dialog open and result still null.
     */
    private void onApply() {
        validationLabel.setText(" ");
        try {
            AgentReportConfig.Builder builder = new AgentReportConfig.Builder();

            // With "all players" ticked, no player is added to the builder.
            if (!allPlayersCheckBox.isSelected()) {
                List<PlayerWrapper> selected = playerList.getSelectedValuesList();
                if (selected.isEmpty()) {
                    showValidationMessage("Bitte w\u00e4hle mindestens einen Spieler oder aktiviere \"Alle Spieler\".");
                    return;
                }
                for (PlayerWrapper wrapper : selected) {
                    // Each selected row contributes its nickname and display label, in list order.
                    builder.addPlayer(wrapper.getNickname(), wrapper.getDisplayLabel());
                }
            }

            AgentReportTimeframe.Mode selectedMode = (AgentReportTimeframe.Mode) timeframeCombo.getSelectedItem();
            // A null selection falls back to the 30-day mode, the same choice as the default
            // branch.
            if (selectedMode == null) {
                selectedMode = AgentReportTimeframe.Mode.LAST_30_DAYS;
            }

            switch (selectedMode) {
                case LAST_7_DAYS:
                    builder.withTimeframe(AgentReportTimeframe.last7Days());
                    break;
                case LAST_30_DAYS:
                    builder.withTimeframe(AgentReportTimeframe.last30Days());
                    break;
                case LAST_365_DAYS:
                    builder.withTimeframe(AgentReportTimeframe.last365Days());
                    break;
                case CURRENT_YEAR:
                    builder.withTimeframe(AgentReportTimeframe.currentYear());
                    break;
                case LAST_GAME:
                    builder.withTimeframe(AgentReportTimeframe.lastGame());
                    break;
                case CUSTOM:
                    // Both fields are parsed before the null check, so when both are invalid the
                    // end-date message overwrites the start-date one.
                    LocalDate start = parseDate(startDateField.getText(), "Startdatum");
                    LocalDate end = parseDate(endDateField.getText(), "Enddatum");
                    if (start == null || end == null) {
                        return;
                    }
                    builder.withCustomTimeframe(start, end);
                    break;
                default:
                    builder.withTimeframe(AgentReportTimeframe.last30Days());
                    break;
            }

            // Ids are collected in catalog order, not in the order the boxes were clicked.
            List<String> selectedMetricIds = new ArrayList<>();
            for (int i = 0; i < metrics.size(); i++) {
                if (metricCheckboxes.get(i).isSelected()) {
                    selectedMetricIds.add(metrics.get(i).getId());
                }
            }
            if (selectedMetricIds.isEmpty()) {
                showValidationMessage("Bitte w\u00e4hle mindestens eine Metrik aus.");
                return;
            }
            builder.withMetricIds(selectedMetricIds);

            // Any IllegalArgumentException from the builder calls, including build, is caught
            // below and its message is shown verbatim in the validation label.
            result = builder.build();
            dispose();
        } catch (IllegalArgumentException ex) {
            showValidationMessage(ex.getMessage());
        }
    }

    /**
     * Returns null after writing a message when the text is blank or not in yyyy-MM-dd form.
     * Surrounding spaces are trimmed first, so padded input still parses.
     */
    private LocalDate parseDate(String value, String fieldName) {
        if (value == null || value.trim().isEmpty()) {
            showValidationMessage(fieldName + " darf nicht leer sein.");
            return null;
        }
        try {
            return LocalDate.parse(value.trim(), DATE_FORMATTER);
        } catch (DateTimeParseException ex) {
            showValidationMessage(fieldName + " muss im Format YYYY-MM-DD sein.");
            return null;
        }
    }

    private void showValidationMessage(String message) {
        validationLabel.setText(message);
    }

    /**
     * Disabling the list also clears its selection, so old choices are not kept while "all
     * players" is ticked.
     */
    private void updatePlayerSelectionEnabled() {
        boolean enabled = !allPlayersCheckBox.isSelected();
        playerList.setEnabled(enabled);
        if (!enabled) {
            playerList.clearSelection();
        }
    }

    /**
     * A popup calendar in which a read-only field and a toggle button open a month grid with month
     * and year navigation. viewMonth always holds the first day of the displayed month, and
     * selectedDate, which may be null, is the highlighted day.
     */
    private final class LocalDatePicker extends JPanel {

        private final JTextField displayField;
        private final JButton toggleButton;
        private final JPopupMenu popup;
        private final JComboBox<String> monthCombo;
        private final JSpinner yearSpinner;
        private final JPanel daysPanel;
        /**
         * These callbacks fire only from selectDate, that is, on user clicks.
         */
        private final List<Consumer<LocalDate>> listeners = new ArrayList<>();
        /**
         * Set while rebuildCalendar updates the combo and the spinner, so their listeners do not
         * call rebuildCalendar again from inside it.
         */
        private boolean suppressMonthYearEvents;
        /**
         * Keeping the day at 1 means withMonth and withYear in the listeners never have to clamp
         * for shorter months.
         */
        private LocalDate viewMonth = LocalDate.now().withDayOfMonth(1);
        private LocalDate selectedDate;

        private LocalDatePicker() {
            super(new BorderLayout(4, 0));
            displayField = new JTextField(10);
            // The field is neither editable nor focusable, so the date cannot be typed and only
            // clicks open the calendar.
            displayField.setEditable(false);
            displayField.setFocusable(false);
            toggleButton = new JButton("v");
            toggleButton.setMargin(new Insets(2, 6, 2, 6));

            add(displayField, BorderLayout.CENTER);
            add(toggleButton, BorderLayout.EAST);

            popup = new JPopupMenu();
            JPanel popupContent = new JPanel(new BorderLayout(0, 5));
            popupContent.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
            popup.add(popupContent);

            JPanel navPanel = new JPanel(new BorderLayout(5, 0));
            JButton prevButton = new JButton("<");
            JButton nextButton = new JButton(">");
            monthCombo = new JComboBox<>(MONTH_NAMES);
            monthCombo.addActionListener(e -> {
                if (suppressMonthYearEvents) {
                    return;
                }
                // The combo index is 0-based and months are 1-based.
                int monthIndex = monthCombo.getSelectedIndex() + 1;
                viewMonth = viewMonth.withMonth(monthIndex);
                rebuildCalendar();
            });
            // The spinner has no minimum or maximum, so any year can be reached, and the "####"
            // editor pattern drops grouping separators.
            SpinnerNumberModel yearModel = new SpinnerNumberModel(viewMonth.getYear(), null, null, 1);
            yearSpinner = new JSpinner(yearModel);
            yearSpinner.setEditor(new JSpinner.NumberEditor(yearSpinner, "####"));
            yearSpinner.addChangeListener(e -> {
                if (suppressMonthYearEvents) {
                    return;
                }
                int year = ((Number) yearSpinner.getValue()).intValue();
                viewMonth = viewMonth.withYear(year);
                rebuildCalendar();
            });

            JPanel monthYearPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 5, 0));
            monthYearPanel.add(monthCombo);
            monthYearPanel.add(yearSpinner);
            navPanel.add(prevButton, BorderLayout.WEST);
            navPanel.add(monthYearPanel, BorderLayout.CENTER);
            navPanel.add(nextButton, BorderLayout.EAST);
            popupContent.add(navPanel, BorderLayout.NORTH);

            daysPanel = new JPanel(new GridLayout(0, 7, 2, 2));
            popupContent.add(daysPanel, BorderLayout.CENTER);

            prevButton.addActionListener(e -> {
                viewMonth = viewMonth.minusMonths(1);
                rebuildCalendar();
            });
            nextButton.addActionListener(e -> {
                viewMonth = viewMonth.plusMonths(1);
                rebuildCalendar();
            });
            toggleButton.addActionListener(e -> togglePopup());
            displayField.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    // A click opens the calendar only while the picker is enabled.
                    if (isEnabled()) {
                        togglePopup();
                    }
                }
            });

            rebuildCalendar();
        }

        /**
         * Calling this while the popup is open hides it. Opening first jumps the view to the
         * selected date's month, or to the current month if nothing is chosen, then places the
         * popup directly below the picker.
         */
        private void togglePopup() {
            if (popup.isVisible()) {
                popup.setVisible(false);
                return;
            }
            if (selectedDate != null) {
                viewMonth = selectedDate.withDayOfMonth(1);
            } else {
                viewMonth = LocalDate.now().withDayOfMonth(1);
            }
            rebuildCalendar();
            popup.show(this, 0, this.getHeight());
        }

        /**
         * Rebuilds the grid with 7 weekday headers, leading blanks, one button per day and
         * trailing blanks, and resyncs the month combo and year spinner with viewMonth.
         */
        private void rebuildCalendar() {
            daysPanel.removeAll();
            LocalDate monthStart = viewMonth.withDayOfMonth(1);
            viewMonth = monthStart;
            // The flag stays set only around these two programmatic updates.
            suppressMonthYearEvents = true;
            monthCombo.setSelectedIndex(monthStart.getMonthValue() - 1);
            yearSpinner.setValue(monthStart.getYear());
            suppressMonthYearEvents = false;

            for (DayOfWeek day : DayOfWeek.values()) {
                JLabel label = new JLabel(day.getDisplayName(TextStyle.SHORT_STANDALONE, Locale.GERMAN), SwingConstants.CENTER);
                label.setFont(label.getFont().deriveFont(Font.BOLD, 11f));
                daysPanel.add(label);
            }

            // Monday is column 0 because DayOfWeek values run from 1 (Monday) to 7 (Sunday), so a
            // month starting on Wednesday gets 2 leading blanks.
            int startOffset = monthStart.getDayOfWeek().getValue() - 1;
            for (int i = 0; i < startOffset; i++) {
                daysPanel.add(new JLabel(""));
            }

            int daysInMonth = monthStart.lengthOfMonth();
            for (int day = 1; day <= daysInMonth; day++) {
                LocalDate date = monthStart.withDayOfMonth(day);
                JButton dayButton = new JButton(Integer.toString(day));
                dayButton.setMargin(new Insets(2, 2, 2, 2));
                // Only the selected day, if it falls in this month, gets the blue highlight.
                if (selectedDate != null && selectedDate.equals(date)) {
                    dayButton.setBackground(new Color(0x3366CC));
                    dayButton.setForeground(Color.WHITE);
                }
                // Each button captures its own date, so a click needs no index arithmetic.
                dayButton.addActionListener(e -> selectDate(date));
                daysPanel.add(dayButton);
            }

            int totalCells = startOffset + daysInMonth;
            // Pads the grid to whole weeks. A 30-day month starting on Sunday has 6 + 30 = 36
            // cells, and 36 % 7 = 1, so it gets 6 trailing blanks; the outer % 7 turns a full
            // row's 7 into 0.
            int trailing = (7 - (totalCells % 7)) % 7;
            for (int i = 0; i < trailing; i++) {
                daysPanel.add(new JLabel(""));
            }

            daysPanel.revalidate();
            daysPanel.repaint();
        }

        /**
         * Hides the popup and notifies the listeners before rebuilding, so listeners see the new
         * date, and the rebuild then highlights it for the next opening.
         */
        private void selectDate(LocalDate date) {
            selectedDate = date;
            displayField.setText(DATE_FORMATTER.format(date));
            popup.setVisible(false);
            notifyListeners(date);
            rebuildCalendar();
        }

        private void notifyListeners(LocalDate date) {
            for (Consumer<LocalDate> listener : listeners) {
                listener.accept(date);
            }
        }

        void addDateSelectionListener(Consumer<LocalDate> listener) {
            listeners.add(listener);
        }

        /**
         * Sets the date programmatically without notifying listeners, unlike selectDate. A null
         * date clears the display and resets the view to the current month.
         */
        void setDate(LocalDate date) {
            selectedDate = date;
            if (date != null) {
                displayField.setText(DATE_FORMATTER.format(date));
                viewMonth = date.withDayOfMonth(1);
            } else {
                displayField.setText("");
                viewMonth = LocalDate.now().withDayOfMonth(1);
            }
            rebuildCalendar();
        }

        void clear() {
            setDate(null);
        }

        /**
         * Disabling the picker also closes an open popup, so no date can be picked while it is
         * disabled.
         */
        @Override
        public void setEnabled(boolean enabled) {
            super.setEnabled(enabled);
            displayField.setEnabled(enabled);
            toggleButton.setEnabled(enabled);
            monthCombo.setEnabled(enabled);
            yearSpinner.setEnabled(enabled);
            if (!enabled && popup.isVisible()) {
                popup.setVisible(false);
            }
        }
    }

    /**
     * Hilfsklasse fuer Spieler-Auswahl im Dialog.
     */
    private static final class PlayerWrapper {
        /**
         * PlayerWrapper's toString returns the display label, which the list's default renderer
         * shows, while the nickname is used for matching in applyInitialState and is passed to the
         * builder.
         */
        private final AgentReportPlayerProvider.PlayerOption delegate;

        private PlayerWrapper(AgentReportPlayerProvider.PlayerOption delegate) {
            this.delegate = delegate;
        }

        static PlayerWrapper of(AgentReportPlayerProvider.PlayerOption option) {
            return new PlayerWrapper(option);
        }

        String getNickname() {
            return delegate.getNickname();
        }

        String getDisplayLabel() {
            return delegate.getDisplayLabel();
        }

        @Override
        public String toString() {
            return getDisplayLabel();
        }
    }
}
