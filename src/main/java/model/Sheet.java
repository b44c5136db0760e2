/*
 * Shared JTable that holds the score sheet: row 0 carries sheet-level values such as the
 * setEssenSpender text in WERT and the exit-row list in column B10, while rows from 1 hold games.
 * New models pass through applyTableModel, which suspends listener events, swaps the model,
 * reinstalls headers, renderers and editors, and reattaches one persistent listener that forwards
 * game-row edits to TableLogic. Left players live in memory, and their exit rows are serialized
 * into row 0 and parsed through a cache keyed by the cell text. Dealer rotation maps a row to a
 * player column by row modulo spielerAnzahl, and the skip helpers step past rows dealt by left
 * players.
 */
package model;

import controller.TableLogic;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import javax.swing.DefaultCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import lombok.Getter;
import lombok.Setter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import util.FTPSUpload;
import util.HeaderEditorHelper;
import util.ui.GameStatsTheme;
import util.ui.ResolutionManager;
import util.ui.SheetUIHelper;

import view.Center;
import view.MainFenster;
import view.SheetHeader.EditableHeader;
import view.SheetRowDeleteHeader;

/**
 * Subclasses JTable so cell editability can be decided per row and column; the private constructor
 * plus the Holder class give the program exactly one instance.
 */
public final class Sheet extends JTable {
    private static final Logger LOG = LoggerFactory.getLogger(Sheet.class);

    private static final long serialVersionUID = 4551L;

    /**
     * True only while verteileBockwert runs; the listener returns early then, so cells written by
     * the bock distribution do not start another distribution.
     */
    private boolean isProcessingBockVerteilung = false;

    /**
     * Set by startBulkUpdate and cleared by endBulkUpdate; while true the persistent listener
     * ignores every event. Volatile so a write from one thread is seen by the listener running on
     * the event dispatch thread.
     */
    private volatile boolean suppressModelEvents = false;

    // Runtime-only: normalisierte Nicks der Spieler, die ausgestiegen sind
    private final Set<String> leftPlayers = new HashSet<>();

    // Persistenter TableModelListener, der bei neuen Modellen ggf. entfernt oder neu hinzugefügt wird
    private transient TableModelListener persistentTableModelListener = null;
    /**
     * The model the persistent listener is currently registered on, kept so the listener can be
     * detached from it once a different model is installed.
     */
    private transient TableModel lastListenerModel = null;

    /**
     * 101 rows are row 0 for sheet-level values plus 100 game rows; 24 columns match the
     * SheetColumns indices 0 to 23.
     */
    private static final Integer ROWS = 101;
    private static final Integer COLS = 24;

    /**
     * Base font sizes; applyResolutionTypography derives the working fonts from them, so these
     * constants themselves are never resized.
     */
    private static final Font DEFAULT_FONT = new Font("SansSerif", Font.PLAIN, 15);
    private static final Font COMBO_FONT = new Font("SansSerif", Font.PLAIN, 11); // Smaller font for combo boxes
    private static final Font HEADER_FONT = new Font("SansSerif", Font.PLAIN, 18);
    /**
     * Multiplier used under the UHD profile for fonts and the header arrow icon, for example 15 pt
     * cells become 30 pt and the 8 px arrow becomes 16 px.
     */
    private static final double UHD_FONT_SCALE = 2.0;

    /**
     * Model indices of the seven player columns SP1 to SP7, walked by aktualisiereHeaderDropdowns.
     */
    private static final int[] SPIELER_COLUMNS = { 1, 2, 3, 4, 5, 6, 7 };

    /**
     * Entries appear in the Spieltyp combo box in this order; the leading empty string lets a cell
     * be set back to blank, and the dashed entry is added like every other item.
     */
    @Getter
    private static final String[] GAME_TYPES = { "", "Normal", "Hochzeit-mit-Partner",
            "Solo-Schellen", "Solo-Herz", "Solo-Grün", "Solo-Kreuz", "Solo-Trumpf", "Solo-Fleischlos",
            "Solo-Damen", "Solo-Buben", "Solo-Damen-Buben", "3-Trumpf-abgeben", "Hochzeit-allein-gelassen",
            "Hochzeit-still", "-------------------------", "Doppelkopf", "Skat", "unbestimmt" };

    /**
     * May be null; applyTableModel and resetTransientState check it before reading or resetting
     * the player list.
     */
    @Getter
    @Setter
    private HeaderEditorHelper headerEditorHelper;

    /**
     * Cell text that cachedLeftPlayerExitRows was last built from; it starts as null, so the first
     * lookup always parses the cell.
     */
    private transient String cachedLeftPlayerExitRowsSerialized = null;
    /**
     * Parsed exit rows, keyed by normalized player name, with the game row in which that player
     * left as value.
     */
    private transient Map<String, Integer> cachedLeftPlayerExitRows = Collections.emptyMap();
    /**
     * Read-only wrapper around the same map, handed out by getLeftPlayerExitRowsView without
     * copying on each call.
     */
    private transient Map<String, Integer> cachedLeftPlayerExitRowsView = Collections.emptyMap();

    /* Definiert, welche Spalte verwendet wird, um den Spieltyp (z. B. Solo, Hochzeit)
       zu identifizieren (Spalte SPIELTYP, Index 23). */
    @Getter
    private final SheetColumns gameTypeColumn = SheetColumns.SPIELTYP;
    /**
     * Row 0 of this column (B10, index 20) holds the serialized exit-row list instead of a bock
     * value.
     */
    private static final int LEFT_PLAYER_EXIT_ROWS_COLUMN_INDEX = SheetColumns.B10.getIndex();

    // Anzahl der Spieler am Tisch
    @Getter
    private int spielerAnzahl = 5;

    // Fonts, abhängig vom Auflösungsprofil skaliert
    @Getter
    @Setter
    private Font font = DEFAULT_FONT;
    /**
     * Working fonts replaced by applyResolutionTypography; the combo font is used by the Spieltyp
     * editor and the header player lists.
     */
    @Getter
    private Font comboFont = COMBO_FONT;
    private Font headerFont = HEADER_FONT; // Use defined HEADER_FONT
    /**
     * Scale for the dropdown arrow drawn by DropdownHeaderRenderer: 1.0 normally, UHD_FONT_SCALE
     * under the UHD profile.
     */
    private double headerIconScale = 1.0;

    // Network-related fields

    private String ipExt = FTPSUpload.getInstance().getIpExt();
    /**
     * Both network values are read once from the FTPSUpload singleton when the sheet is
     * constructed and are passed to every buildInitialTableModel call.
     */
    private String userID = FTPSUpload.getInstance().getUserID();

    // Standard column names
    private static final String[] initialColumnNames = { "Nr", "SP1", "SP2", "SP3", "SP4", "SP5", "SP6", "SP7",
            "Wert", "Spiel(er)", "Böcke", "B1", "B2", "B3", "B4", "B5", "B6", "B7", "B8", "B9", "B10", "B11", "B12",
            "Spieltyp" };

    /**
     * Header labels the sheet writes into the column model in setupHeaders; model creation
     * replaces it with a clone of the snapshot it was built from.
     */
    @Getter
    @Setter
    private Object[] columnNames = initialColumnNames.clone();

    /**
     * super(ROWS, COLS) creates a 101 by 24 default model, then initSheet(true) configures the
     * view and builds the first sheet model.
     */
    private Sheet() {
        super(ROWS, COLS);
        initSheet();
    }

    /* Singleton Bill Pugh Method, Doppel Check nicht erforderlich und thread-safe */
    private static class Holder {
        /**
         * Created on the thread that first calls getInstance, which decides whether
         * createNewAbrechnungsblatt builds the first model synchronously or through a SwingWorker.
         */
        private static final Sheet INSTANCE = new Sheet();
    }

    /* Zugriff auf Instanz */

    public static Sheet getInstance() {
        return Holder.INSTANCE;
    }

    /* Initialisiere das Sheet für die Nutzung als Instanz */

    public void initSheet() {
        // Full initialisation including a freshly built sheet model.
        initSheet(true);
    }

    /**
     * With createNewSheet false only the view is reconfigured and the current model and its cell
     * values stay in place.
     */
    public void initSheet(boolean createNewSheet) {
        // Must run first, because setFont and the header font below read the fields this call
        // replaces.
        applyResolutionTypography();

        // --- Grundkonfiguration ---

        setTableHeader(new EditableHeader(getColumnModel()));
        // A header replaced after the table sits in a scroll pane is only shown once the pane gets it.
        configureEnclosingScrollPane();
        // The header selector receives the stored player entries loaded once during this call.
        getTableHeader().addMouseListener(new HeaderSelector(this,
                new model.sqlite.SpielerEntityImpl().getAllEntries()));
        // Standard-Auto-Resize, aber wir setzen gleich auf eine schönere feste Breite für die Spielnummer
        setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
        setAutoscrolls(true);

        // Row height scales with the table scale, for example a scale of 1.5 gives 52 * 1.5 = 78
        // pixels.
        ResolutionManager resolutionManager = ResolutionManager.getInstance();

        // Zeilenhöhe anhand der Tabellenskalierung
        setRowHeight((int) (52 * resolutionManager.getTableScale()));

        // Use instance font
        setFont(font);
        // Use instance headerFont
        getTableHeader().setFont(headerFont);

        // Column reordering stays off because the code fetches columns by fixed model index
        // through getColumnModel().getColumn(index); a moved column would make those lookups hit
        // the wrong column.
        setCellSelectionEnabled(true);
        getTableHeader().setReorderingAllowed(false);

        // Wichtig: Komponentenbreiten nicht mehr automatisch je Spalte ändern,
        // damit die Spielnummern-Spalte nicht unter eine Mindestbreite verrutschen kann.
        setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

        // Spielnummern-Spalte explizit breiter machen
        try {
            // Preferred, current and maximum width are all set to the target, so with
            // AUTO_RESIZE_OFF the number column keeps exactly that width and cannot be dragged
            // wider.
            if (getColumnModel().getColumnCount() > 0) {
                int targetWidth = SheetUIHelper.computeNumberColumnWidth(resolutionManager.getTableScale());
                TableColumn nrCol = getColumnModel().getColumn(0);
                nrCol.setMinWidth(SheetUIHelper.getNumberColumnMinimumWidth());
                nrCol.setMaxWidth(targetWidth);
                nrCol.setPreferredWidth(targetWidth);
                nrCol.setWidth(targetWidth);
            }
        } catch (Exception e) {
            // A failure here is only logged so that initialisation continues and the sheet is
            // still created.
            LoggerFactory.getLogger("GAMESTATS").warn("Konnte Spielnummern-Spalte nicht explizit setzen", e);
        }

        if (createNewSheet)
            createNewAbrechnungsblatt();

    }

    /**
     * Only the UHD profile doubles sizes (cell 15 to 30, combo 11 to 22, header 18 to 36 pt);
     * every other profile keeps the base sizes.
     */
    private void applyResolutionTypography() {
        boolean uhdProfile = ResolutionManager.getInstance()
                .getCurrentProfile() == ResolutionManager.ResolutionProfile.UHD_3840x2160;
        double scale = uhdProfile ? UHD_FONT_SCALE : 1.0;

        font = DEFAULT_FONT.deriveFont((float) (DEFAULT_FONT.getSize2D() * scale));
        comboFont = COMBO_FONT.deriveFont((float) (COMBO_FONT.getSize2D() * scale));
        headerFont = HEADER_FONT.deriveFont((float) (HEADER_FONT.getSize2D() * scale));
        headerIconScale = uhdProfile ? UHD_FONT_SCALE : 1.0;
    }

    /**
     * Replaces the model with an empty one of the same size, which discards all cell values while
     * keeping the view columns. The saved TableColumn objects are put back after setModel, so
     * header values, renderers, editors and widths survive even if the table rebuilt default
     * columns for the new model.
     */
    public void reloadTable() {
        TableColumnModel tm = getColumnModel();
        List<TableColumn> columns = Collections.list(tm.getColumns());
        setModel(new DefaultTableModel(getRowCount(), getColumnCount()));
        // Clears whatever columns the column model holds after setModel before the saved ones are
        // re-added in their old order.
        while (tm.getColumnCount() > 0) {
            tm.removeColumn(tm.getColumn(0));
        }
        for (TableColumn column : columns) {
            tm.addColumn(column);
        }
        setColumnModel(tm);
        // The listener is moved onto the new model here; addModelListener detaches it from the
        // previous one.
        addModelListener();
        repaint();
        getTableHeader().repaint();
    }

    /**
     * Uebernimmt ein aufbereitetes Tabellenmodell inklusive kompletter
     * Tabellennachbearbeitung.
     */
    private void applyTableModel(DefaultTableModel model, boolean resetHeaders) {
        // A null model leaves the table unchanged and no bulk update is started.
        if (model == null) {
            return; // safeguard gegen null
        }

        long start = System.nanoTime();

        // Events are suppressed until the finally block; endBulkUpdate there re-enables them and
        // queues one recalculation even if a setup step throws.
        startBulkUpdate();
        try {
            // entferne vorherigen Listener vom alten Modell wenn vorhanden
            if (persistentTableModelListener != null && lastListenerModel != null) {
                // The listener is taken off the old model before the swap so that model no longer
                // reports into this sheet.
                lastListenerModel.removeTableModelListener(persistentTableModelListener);
            }

            TableColumnModel tm = getColumnModel();
            // The column model object stays the same; the setup calls below reinstall headers,
            // renderers and editors on whatever columns it holds after setModel.
            setModel(model);
            setColumnModel(tm);

            // Writes columnNames into the headers; both callers pass true, so the headers match
            // the snapshot the model was built with.
            if (resetHeaders) {
                setupHeaders();
            }

            // Renderers and editors are attached to columns, so they are installed after the model
            // swap; the listener is attached last so it lands on the new model.
            SheetUIHelper.setupHeaders(this);
            SheetUIHelper.initializeCellRenderers(this);
            SheetUIHelper.configureColumns(this);
            SheetRowDeleteHeader.install(this);
            defineSpieltypCombo();
            setupValidationGameResultsColumn();
            setupIntegerValidationForBoecke();
            addModelListener(); // erzeugt bzw. re-attachiert persistenten Listener

            // Without a header editor helper every player dropdown is built from an empty name
            // list.
            if (headerEditorHelper != null) {
                String[] currentPlayers = headerEditorHelper.getPlayerList().toArray(new String[0]);
                aktualisiereHeaderDropdowns(this, currentPlayers);
            } else {
                aktualisiereHeaderDropdowns(this, new String[0]);
            }

            revalidate();
            repaint();
            getTableHeader().repaint();
        } finally {
            endBulkUpdate();
            long durationMs = (System.nanoTime() - start) / 1_000_000L;

            // Logs the row count and elapsed milliseconds even when a setup step failed.
            LOG.debug("Tabellenmodell aktualisiert ({} Zeilen) in {} ms", Integer.valueOf(model.getRowCount()),
                    Long.valueOf(durationMs));
        }
    }

    /**
     * On the event dispatch thread the model is built by a SwingWorker and this method returns
     * before the sheet changes; on any other thread it builds and applies the model on the calling
     * thread before returning.
     */
    public void createNewAbrechnungsblatt() {
        if (SwingUtilities.isEventDispatchThread()) {
            createNewAbrechnungsblattAsync(null);
            return;
        }

        // The header snapshot is cloned so the model is built from a fixed set of names, and
        // columnNames is set to a copy of that same snapshot afterwards.
        Object[] headersSnapshot = columnNames != null ? columnNames.clone() : initialColumnNames.clone();
        DefaultTableModel newModel = SheetDataManager.buildInitialTableModel(headersSnapshot, ipExt, userID);
        columnNames = headersSnapshot.clone();
        applyTableModel(newModel, true);
    }

    /**
     * Erstellt ein neues Abrechnungsblatt asynchron und aktualisiert die Tabelle
     * erst nach Abschluss der Modellinitialisierung im Hintergrund.
     *
     * @param onComplete Callback, der nach erfolgreichem Abschluss im EDT ausgeführt wird
     * @return SwingWorker, der vollständig über {@link SwingWorker#get()} genutzt werden kann
     */
    public SwingWorker<DefaultTableModel, Void> createNewAbrechnungsblattAsync(Runnable onComplete) {
        // The snapshot is taken on the calling thread before the worker starts, so the background
        // build and done() use the same header names.
        final Object[] headersSnapshot = columnNames != null ? columnNames.clone() : initialColumnNames.clone();

        SwingWorker<DefaultTableModel, Void> worker = new SwingWorker<>() {
            private final long start = System.nanoTime();

            @Override
            protected DefaultTableModel doInBackground() {
                return SheetDataManager.buildInitialTableModel(headersSnapshot, ipExt, userID);
            }

            @Override
            protected void done() {
                try {
                    DefaultTableModel newModel = get();
                    columnNames = headersSnapshot.clone();
                    applyTableModel(newModel, true);

                    long durationMs = (System.nanoTime() - start) / 1_000_000L;
                    LOG.info("Neues Abrechnungsblatt in {} ms vorbereitet", Long.valueOf(durationMs));

                    if (onComplete != null) {
                        onComplete.run();
                    }
                } catch (InterruptedException interruptedException) {
                    // Restores the interrupt flag that get() cleared when it threw.
                    Thread.currentThread().interrupt();
                    LOG.warn("Erstellen des Abrechnungsblatts wurde unterbrochen", interruptedException);
                } catch (ExecutionException executionException) {
                    // The builder's own exception is logged, not the ExecutionException wrapper.
                    LOG.error("Fehler beim Erstellen des Abrechnungsblatts", executionException.getCause());
                }
            }
        };

        worker.execute();
        return worker;
    }

    /**
     * Entfernt die übergebene Spielzeile aus der Tabelle und zieht alle darauffolgenden
     * Zeilen einen Schritt nach oben. Der Dealer-Rhythmus bleibt dadurch unverändert.
     *
     * @param rowToDelete Zeile, die entfernt werden soll
     * @return {@code true}, wenn Inhalt entfernt wurde, sonst {@code false}
     */
    public boolean deletePlayerRow(int rowToDelete) {
        // Row 0 holds sheet-level values and can never be deleted; indices outside the table
        // return false.
        if (rowToDelete <= 0 || rowToDelete >= getRowCount()) {
            return false;
        }

        // Off the event dispatch thread the deletion is queued and true is returned at once,
        // before the row's content has been checked.
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(() -> deletePlayerRow(rowToDelete));
            return true;
        }

        // An open editor is committed first, otherwise it would later write its value into a row
        // that already holds the shifted data of the row below.
        if (isEditing()) {
            TableCellEditor editor = getCellEditor();
            if (editor != null) {
                editor.stopCellEditing();
            }
        }

        // Content is checked before the shift, because afterwards the row holds the next row's
        // data.
        boolean rowHadContent = !isRowEmpty(rowToDelete);

        startBulkUpdate();
        try {
            int columnCount = getColumnCount();
            int lastRow = getRowCount() - 1;

            // Copies columns 1 to the end from the row below, leaving column 0 in place so the
            // game numbers stay contiguous. Example with 101 rows: deleting row 5 moves rows 6 to
            // 100 up to 5 to 99 and blanks row 100.
            for (int row = rowToDelete; row < lastRow; row++) {
                for (int col = 1; col < columnCount; col++) {
                    setValueAt(getValueAt(row + 1, col), row, col);
                }
            }

            for (int col = 1; col < columnCount; col++) {
                setValueAt("", lastRow, col);
            }
        } finally {
            endBulkUpdate();
        }

        // Selection is restored on the same row, now holding the former next game; the request is
        // queued after the recalculation that endBulkUpdate scheduled.
        int selectionRow = Math.min(rowToDelete, getRowCount() - 1);
        if (selectionRow > 0) {
            SwingUtilities.invokeLater(() -> setRowSelectionInterval(selectionRow, selectionRow));
        }

        return rowHadContent;
    }

    /**
     * Column 0 is skipped, so a row counts as empty even when its number cell is filled; null and
     * whitespace-only cells count as empty.
     */
    private boolean isRowEmpty(int row) {
        int columnCount = getColumnCount();
        for (int col = 1; col < columnCount; col++) {
            Object value = getValueAt(row, col);
            if (value != null && !value.toString().trim().isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * The first pass collects nicknames already set in SP1 to SP7, ignoring null headers and the
     * placeholders SPn. The second pass builds each column's list from the players not set
     * elsewhere plus the column's own nick. Example: headers nick1, SP2 and players nick1, nick2,
     * nick3 give column 1 all three names and column 2 only nick2 and nick3.
     */
    public void aktualisiereHeaderDropdowns(JTable table, String[] currentPlayers) {
        TableColumnModel columnModel = table.getColumnModel();
        Map<Integer, String> initialHeaderValues = new HashMap<>();
        List<String> assignedNicks = new ArrayList<>();

        // Initiale Header merken
        for (int col : SPIELER_COLUMNS) {
            Object headerObj = columnModel.getColumn(col).getHeaderValue();
            String initialValue = "";
            if (headerObj != null) {
                initialValue = headerObj.toString();
                initialHeaderValues.put(col, initialValue);
                // Bereits gesetzte Nicknames sammeln (nicht NULL und nicht Platzhalter)
                if (!initialValue.isEmpty() && !initialValue.equals("SP" + col)) {
                    assignedNicks.add(initialValue);
                }
            }
        }

        // Für jede Spalte sicherstellen, dass der aktuelle Nick immer in der Liste enthalten ist
        for (int col : SPIELER_COLUMNS) {
            TableColumn tableColumn = columnModel.getColumn(col);
            // A column whose header was null falls back to its placeholder SPn.
            String initialValue = initialHeaderValues.getOrDefault(col, "SP" + col);

            // Gefilterte Liste der Nicknames holen
            List<String> filteredList = new ArrayList<>();
                for (String name : currentPlayers) {
                if (!assignedNicks.contains(name) || name.equals(initialValue)) {
                    // Wenn der Nickname noch nicht zugewiesen wurde, hinzufügen
                    // oder wenn es der aktuelle Nickname dieser Spalte ist, diesen auch hinzufügen
                    filteredList.add(name);
                }
            }

            JComboBox<String> comboBox = new JComboBox<>(filteredList.toArray(new String[0]));
            comboBox.setFont(comboFont); // Use instance comboFont

            // The renderer shows the header value and falls back to initialValue only when that
            // value is null.
            tableColumn.setHeaderRenderer(new DropdownHeaderRenderer(initialValue)); // Übergebe Standardwert (SPx)

            if (!initialValue.equals("SP" + col)) {
                tableColumn.setHeaderValue(initialValue); // Setze den spezifischen Nicknamen als Header-Wert
            } else {
                tableColumn.setHeaderValue("SP" + col); // Setze explizit SPx, wenn kein Nickname gefunden wurde
            }
        }
        table.getTableHeader().repaint(); // Refresh the table header
    }
    
    /**
     * Gets the data in the table sorted by total points
     * 
     * @return Sorted map of player names to their total points
     */
    public Map<String, Integer> getSortedSpielerResults() {
        // Delegates the summing and sorting to SheetDataManager, which reads the values from this
        // sheet.
        return SheetDataManager.getSortedSpielerResults(this);
    }

    /**
     * Returns a copy so callers cannot change the default names used by restoreColumnNamesToInit
     * and new sheets.
     */
    public String[] getInitialColumnNames() {
        return initialColumnNames.clone();
    }

    // Determines whether a cell is editable
    @Override
    public boolean isCellEditable(int row, int column) {
        // Block editing if:
        // 1. It's column 0 (row numbers), the WERT column or the Böcke column
        // 2. It's the type column in row 0 (header row)
        boolean isWertColumn = column == SheetColumns.WERT.getIndex();
        boolean isRowNumberColumn = column == SheetColumns.NUMBER.getIndex(); // column == 0
        // Only the Spieltyp cell of row 0 is locked; other row-0 cells outside the locked columns
        // stay editable. These rules block user edits only, setValueAt calls such as
        // setEssenSpender still write the locked cells.
        boolean isTypeColumnInHeaderRow = row == 0 && column == gameTypeColumn.getIndex();
        boolean isBockeCol = column == SheetColumns.BOECKE.getIndex();

        return !isWertColumn && !isRowNumberColumn && !isBockeCol && !isTypeColumnInHeaderRow;
    }

    /* Restore original column names */

    public void restoreColumnNamesToInit() {
        // Overwrites any player names in the headers with the defaults, but does not touch the
        // header renderers.
        columnNames = initialColumnNames.clone();
        setupHeaders();
    }

    /**
     * Entfernt Laufzeitinformationen (Player-Left-Marker, Spieleranzahl usw.) und
     * setzt Tabellen-Helfer zurueck, ohne den View zu veraendern.
     */
    public synchronized void resetTransientState() {
        // Uses the same monitor as the left-player methods. Only the exit-row cache is reset; the
        // serialized cell in row 0 is left as it is, so if it still holds entries the next lookup
        // parses them again.
        leftPlayers.clear();
        spielerAnzahl = 5;
        updateLeftPlayerExitRowsCache("", java.util.Collections.emptyMap());
        if (headerEditorHelper != null) {
            headerEditorHelper.resetPlayerList();
        }
        clearSelection();
    }

    /**
     * Requires columnNames to have no more entries than the column model has columns; index i of
     * the array is written to column i.
     */
    private void setupHeaders() {
        JTableHeader header = getTableHeader();
        TableColumnModel colModel = header.getColumnModel();
        for (int i = 0; i < columnNames.length; i++) {
            colModel.getColumn(i).setHeaderValue(columnNames[i]);
        }
        header.repaint();
    }

    /* Generate CSV chunk based on TableHeader */

    public String getTableHeaderAsCsvString() {
        // Produces one line with header values joined by semicolons, for example
        // Nr;SP1;...;Spieltyp, ended by the platform line separator; a null header value is
        // appended as the text null.
        StringBuilder tableHeaderBuilder = new StringBuilder();
        TableColumnModel columnModel = getTableHeader().getColumnModel(); // Get current column model
        int columnCount = columnModel.getColumnCount();
        for (int i = 0; i < columnCount; i++) {
            TableColumn column = columnModel.getColumn(i);
            String separator = (i > 0) ? ";" : "";
            tableHeaderBuilder.append(separator).append(column.getHeaderValue());
        }
        tableHeaderBuilder.append(System.getProperty("line.separator"));
        return tableHeaderBuilder.toString();
    }

    /* Define Combobox for Game Types */

    public void defineSpieltypCombo() {
        // The same combo editor serves every Spieltyp row; row 0 never opens it because
        // isCellEditable locks that cell.
        JComboBox<String> comboBox = new JComboBox<>();
        for (String gameType : GAME_TYPES) {
            comboBox.addItem(gameType);
        }
        // Use instance comboFont field
        comboBox.setFont(comboFont);
        // Use enum for index: SPIELTYP
        getColumnModel().getColumn(SheetColumns.SPIELTYP.getIndex())
                .setCellEditor(new DefaultCellEditor(comboBox));
    }

    /* Define validation for game results */

    private void setupValidationGameResultsColumn() {
        // Use enum for index: SPIELER
        getColumnModel().getColumn(SheetColumns.SPIELER.getIndex())
                .setCellEditor(new NumericCellEditor());
    }

    /**
     * Columns B1 to B12 (indices 11 to 22) each get their own editor that checks 0 to 9 from row 2
     * on; rows 0 and 1 accept any text.
     */
    private void setupIntegerValidationForBoecke() {
        // Hole die Spaltenindizes für B1 und B12
        int startCol = SheetColumns.B1.getIndex();
        int endCol = SheetColumns.B12.getIndex();

        // Setze den Validator für jede Spalte im Bereich
        for (int col = startCol; col <= endCol; col++) {
            getColumnModel().getColumn(col).setCellEditor(new IntegerRangeValidator(0, 9, 2));
        }
    }

    /*
     * Veraltet: delegiert an SheetUIHelper.configureColumns().
     */
    @Deprecated
    public void configureColumns() {
        // Logs a warning on each call and then runs the same column setup that applyTableModel
        // uses.
        LoggerFactory.getLogger("GAMESTATS")
                .warn("configureColumns() in Sheet.java ist veraltet. Verwende SheetUIHelper.configureColumns()");
        SheetUIHelper.configureColumns(this);
    }

    /* Returns the HashMapped content of Column by it's Header */

    public HashMap<Integer, Object> getColumnByNick(Object searchedcolumn) {
        // Names are matched against columnNames, not against the header values shown in the table;
        // if a name occurs twice the later column wins. The result maps each row index from 0 to
        // ROWS - 1 to its cell value, and an unknown name returns null.
        var hm = new HashMap<Integer, Object>();
        var header = getColumnNames();
        var colPointer = 0;
        HashMap<String, Integer> hmpt = new HashMap<>();

        // map each header name to its column index

        for (Object colName : header) {
            hmpt.put(colName.toString(), colPointer++);
        }

        Integer hmcolptr = hmpt.get(searchedcolumn.toString());

        if (hmcolptr == null)
            return null;

        for (int rowPtr = 0; rowPtr < ROWS; rowPtr++) {
            Object value = this.getValueAt(rowPtr, hmcolptr);
            hm.put(rowPtr, value);
        }
        return hm;
    }

    /**
     * Searches from the bottom for the last non-empty cell in the SPIELER column and
     * returns the number in the first column of the following row.
     *
     * @return the number in the first column of the next row after the last non-empty cell, or -1 if no
     *         non-empty cell is found or the number cannot be read.
     */
    public int getFirstEmptyRowForAddsFromEnd() {
        // Start searching from the bottom row
        int row = getRowCount() - 1;
        // Search for the first non-empty cell in the SPIELER column starting from the bottom
        while (row >= 0 && isEmptyCell(row, SheetColumns.SPIELER.getIndex())) {
            row--;
        }
        // An empty Spiel(er) column in every row, row 0 included, gives -1. Otherwise the result
        // is the number of the row below the last filled one, for example last filled row 7 whose
        // next row is numbered 8 gives 8.
        if (row < 0) {
            return -1;
        }
        row++; // Move to the next row
        // A filled last row leaves no following row, so -1 is returned.
        if (row >= getRowCount()) {
            return -1;
        }
        Object cellValue = getValueAt(row, 0);
        if (cellValue == null) {
            return -1;
        }
        if (cellValue instanceof Integer) {
            return ((Integer) cellValue).intValue();
        } else if (cellValue instanceof String) {
            try {
                return Integer.parseInt((String) cellValue);
            } catch (NumberFormatException e) {
                return -1; // Return -1 if the value is not a valid integer
            }
        } else {
            // Any number cell that is neither Integer nor String, such as a Long, raises an
            // exception instead of returning -1.
            throw new IllegalArgumentException("Erwartete Integer oder String in Zeile " + row + ", Spalte 0");
        }
    }

    /**
     * Null and whitespace-only values count as empty.
     */
    private boolean isEmptyCell(int row, int col) {
        Object value = getValueAt(row, col);
        return value == null || value.toString().trim().isEmpty();
    }

    /**
     * No range check; zero or a negative count makes the dealer helpers return their input or an
     * empty result.
     */
    public void setSpielerAnzahl(int spielerAnzahl2) {
        spielerAnzahl = spielerAnzahl2;
    }

    /**
     * Trimming and locale-independent lower-casing make " Nick" and "nick" the same key; null
     * becomes the empty key, which every caller rejects.
     */
    private String normalizePlayerName(String playerName) {
        if (playerName == null) {
            return "";
        }
        return playerName.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Returns the new state: true when the player is now marked as left, false when the mark was
     * removed or the name was blank.
     */
    public synchronized boolean togglePlayerLeft(String playerName) {
        String key = normalizePlayerName(playerName);
        if (key.isEmpty()) {
            return false;
        }
        if (leftPlayers.contains(key)) {
            // Wiedereinstieg: Marker entfernen
            leftPlayers.remove(key);
            return false; // jetzt wieder aktiv
        } else {
            // zählt als ausgestiegen
            leftPlayers.add(key);
            return true;
        }
    }

    public synchronized boolean isPlayerLeft(String playerName) {
        String key = normalizePlayerName(playerName);
        return !key.isEmpty() && leftPlayers.contains(key);
    }

    public synchronized int getLeftPlayerCount() {
        return leftPlayers.size();
    }

    /**
     * When the headers name players, only left players among those names reduce the count, for
     * example five named headers with one of them left give 4. Without named headers the count is
     * spielerAnzahl minus every left player, never below 0.
     */
    public synchronized int getActivePlayerCount() {
        Set<String> lineupPlayers = getCurrentLineupPlayerKeys();
        if (!lineupPlayers.isEmpty()) {
            int leftInLineup = 0;
            for (String playerKey : lineupPlayers) {
                if (leftPlayers.contains(playerKey)) {
                    leftInLineup++;
                }
            }
            return Math.max(lineupPlayers.size() - leftInLineup, 0);
        }
        return Math.max(getSpielerAnzahl() - leftPlayers.size(), 0);
    }

    private synchronized boolean hasLeftPlayers() {
        return !leftPlayers.isEmpty();
    }

    /**
     * Returns a modifiable copy, unlike getLeftPlayerExitRowsView.
     */
    public synchronized Map<String, Integer> getLeftPlayerExitRows() {
        return new LinkedHashMap<>(getLeftPlayerExitRowsView());
    }

    /**
     * Re-parses only when the row-0 cell text differs from the text the cache was built from; the
     * returned map cannot be modified.
     */
    public synchronized Map<String, Integer> getLeftPlayerExitRowsView() {
        parseLeftPlayerExitRowsInternal();
        return cachedLeftPlayerExitRowsView;
    }

    /**
     * An exit row of 0 or less removes the player's entry. Writing row 0 fires a model event, but
     * the persistent listener acts only on rows above 0, so no recalculation follows.
     */
    public synchronized void recordPlayerLeftExitRow(String playerName, int exitRow) {
        String key = normalizePlayerName(playerName);
        if (key.isEmpty()) {
            return;
        }
        Map<String, Integer> exitRows = new LinkedHashMap<>(getLeftPlayerExitRowsView());
        if (exitRow > 0) {
            exitRows.put(key, exitRow);
        } else {
            exitRows.remove(key);
        }
        storeLeftPlayerExitRows(exitRows);
    }

    /**
     * The cell is rewritten only when the player actually had an entry.
     */
    public synchronized void clearPlayerLeftExitRow(String playerName) {
        String key = normalizePlayerName(playerName);
        if (key.isEmpty()) {
            return;
        }
        Map<String, Integer> exitRows = new LinkedHashMap<>(getLeftPlayerExitRowsView());
        if (exitRows.remove(key) != null) {
            storeLeftPlayerExitRows(exitRows);
        }
    }

    /**
     * Returns -1 for a blank name or a player without a recorded exit row.
     */
    public synchronized int getPlayerLeftExitRow(String playerName) {
        String key = normalizePlayerName(playerName);
        if (key.isEmpty()) {
            return -1;
        }
        Integer exitRow = getLeftPlayerExitRowsView().get(key);
        return exitRow != null ? exitRow.intValue() : -1;
    }

    public boolean isPlayerLeftExitMarkedCell(int row, int column) {
        return isPlayerLeftExitMarkedCell(getLeftPlayerExitRowsView(), row, column);
    }

    /**
     * Only player columns SP1 to SP7 in game rows can be marked. The column's header value is
     * normalized and looked up, so with exit rows {nick,12} the column headed Nick is marked in
     * row 12 only. Header lookup failures are logged and give false.
     */
    public boolean isPlayerLeftExitMarkedCell(Map<String, Integer> exitRows, int row, int column) {
        if (row <= 0 || column < SheetColumns.SP1.getIndex() || column > SheetColumns.SP7.getIndex() || exitRows == null
                || exitRows.isEmpty()) {
            return false;
        }

        try {
            Object header = getTableHeader().getColumnModel().getColumn(column).getHeaderValue();
            if (header == null) {
                return false;
            }

            Integer exitRow = exitRows.get(normalizePlayerName(header.toString()));
            return exitRow != null && exitRow.intValue() == row;
        } catch (Exception e) {
            LOG.debug("Leaving-Player-Markierung konnte nicht gelesen werden: {}", e.getMessage());
            return false;
        }
    }

    /**
     * Uses the current spielerAnzahl as the rotation length.
     */
    public String getDealerNameForGameRow(int row) {
        return getDealerNameForRow(row, getSpielerAnzahl());
    }

    /**
     * Scans from startRow to the table end and collects rows whose dealer has not left, up to
     * maxDealers. Example with four players and the player in column 2 left: startRow 5 and
     * maxDealers 3 give rows 5, 7 and 8, because row 6 is dealt by column 2.
     */
    public List<Integer> collectUpcomingActiveDealerRows(int startRow, int maxDealers) {
        List<Integer> activeRows = new ArrayList<>();
        if (startRow <= 0 || maxDealers <= 0) {
            return activeRows;
        }

        int spielerCount = getSpielerAnzahl();
        if (spielerCount <= 0) {
            return activeRows;
        }

        for (int row = startRow; row < getRowCount() && activeRows.size() < maxDealers; row++) {
            String dealer = getDealerNameForRow(row, spielerCount);
            if (!isPlayerLeft(dealer)) {
                activeRows.add(row);
            }
        }
        return activeRows;
    }

    /**
     * Walks upward from beforeRow - 1, capped at the last row, and skips empty rows and the
     * zero-filled rows that skipLeftDealerRows writes for skipped dealers; 0 means no played game
     * was found above beforeRow.
     */
    public int findPreviousPlayedGameRow(int beforeRow) {
        if (beforeRow <= 1) {
            return 0;
        }

        int start = Math.min(beforeRow - 1, getRowCount() - 1);
        for (int row = start; row > 0; row--) {
            if (!isRowEmpty(row) && !isSkippedLeftDealerPlaceholderRow(row)) {
                return row;
            }
        }
        return 0;
    }

    /**
     * Expected text is {name,row;name,row}, with the braces optional. A name is everything before
     * the first comma; entries without a comma, with a blank name, a non-numeric row or a row
     * below 1 are dropped. The result is cached under the raw cell text, even when it is empty.
     */
    private synchronized Map<String, Integer> parseLeftPlayerExitRowsInternal() {
        Object cachePayload = getValueAt(0, LEFT_PLAYER_EXIT_ROWS_COLUMN_INDEX);
        String serialized = cachePayload == null ? "" : cachePayload.toString().trim();
        if (serialized.equals(cachedLeftPlayerExitRowsSerialized)) {
            return cachedLeftPlayerExitRows;
        }

        Map<String, Integer> exitRows = new LinkedHashMap<>();
        String payload = serialized;
        if (payload.startsWith("{") && payload.endsWith("}")) {
            payload = payload.substring(1, payload.length() - 1);
        }
        if (payload.trim().isEmpty()) {
            updateLeftPlayerExitRowsCache(serialized, exitRows);
            return cachedLeftPlayerExitRows;
        }

        for (String part : payload.split(";")) {
            String trimmed = part.trim();
            if (trimmed.isEmpty()) {
                continue;
            }

            String[] fields = trimmed.split(",", 2);
            if (fields.length != 2) {
                continue;
            }

            String key = normalizePlayerName(fields[0]);
            if (key.isEmpty()) {
                continue;
            }

            try {
                int row = Integer.parseInt(fields[1].trim());
                if (row > 0) {
                    exitRows.put(key, row);
                }
            } catch (NumberFormatException ignored) {
                // Fallback for malformed rows: skip corrupted entry
            }
        }
        updateLeftPlayerExitRowsCache(serialized, exitRows);
        return cachedLeftPlayerExitRows;
    }

    /**
     * An empty or null map clears the cell. Otherwise entries are written in map order, for
     * example {nick1,12;nick2,30}, and the cache is set to the exact text written so the next
     * lookup skips parsing.
     */
    private synchronized void storeLeftPlayerExitRows(Map<String, Integer> exitRows) {
        if (exitRows == null || exitRows.isEmpty()) {
            setValueAt("", 0, LEFT_PLAYER_EXIT_ROWS_COLUMN_INDEX);
            updateLeftPlayerExitRowsCache("", Collections.emptyMap());
            return;
        }

        StringBuilder serialized = new StringBuilder("{");
        boolean first = true;
        for (Map.Entry<String, Integer> entry : exitRows.entrySet()) {
            if (!first) {
                serialized.append(';');
            }
            serialized.append(entry.getKey()).append(',').append(entry.getValue());
            first = false;
        }
        serialized.append('}');
        setValueAt(serialized.toString(), 0, LEFT_PLAYER_EXIT_ROWS_COLUMN_INDEX);
        updateLeftPlayerExitRowsCache(serialized.toString(), exitRows);
    }

    /**
     * Copies the map so later changes to the caller's map do not reach the cache; the view wraps
     * that same copy read-only.
     */
    private void updateLeftPlayerExitRowsCache(String serialized, Map<String, Integer> exitRows) {
        Map<String, Integer> cachedRows;
        if (exitRows != null && !exitRows.isEmpty()) {
            cachedRows = new LinkedHashMap<>(exitRows);
        } else {
            cachedRows = Collections.emptyMap();
        }

        cachedLeftPlayerExitRowsSerialized = serialized == null ? "" : serialized;
        cachedLeftPlayerExitRows = cachedRows;
        cachedLeftPlayerExitRowsView = cachedRows.isEmpty() ? Collections.<String, Integer>emptyMap()
                : Collections.unmodifiableMap(cachedRows);
    }

    /**
     * Reads headers of columns 1 up to spielerAnzahl, capped at 7, so a count of 9 still reads
     * only SP1 to SP7. Placeholder names sp1 to sp7 after normalizing are left out and duplicate
     * names collapse into one entry.
     */
    private Set<String> getCurrentLineupPlayerKeys() {
        Set<String> lineup = new LinkedHashSet<>();
        int maxPlayers = Math.min(getSpielerAnzahl(), SheetColumns.SP7.getIndex());
        if (maxPlayers <= 0) {
            return lineup;
        }

        try {
            JTableHeader header = getTableHeader();
            if (header == null) {
                return lineup;
            }

            for (int col = SheetColumns.SP1.getIndex(); col <= maxPlayers; col++) {
                Object headerValue = header.getColumnModel().getColumn(col).getHeaderValue();
                if (headerValue == null) {
                    continue;
                }
                String playerKey = normalizePlayerName(headerValue.toString());
                if (!playerKey.isEmpty() && !playerKey.equals("sp" + col)) {
                    lineup.add(playerKey);
                }
            }
        } catch (Exception e) {
            LOG.debug("Aktuelles Spieler-Lineup konnte nicht gelesen werden: {}", e.getMessage());
        }

        return lineup;
    }

    /**
     * Matches rows whose WERT and Spiel(er) cells both hold exactly 0, as skipLeftDealerRows
     * writes them; null cells become the text null and never match.
     */
    private boolean isSkippedLeftDealerPlaceholderRow(int row) {
        String wert = String.valueOf(getValueAt(row, SheetColumns.WERT.getIndex())).trim();
        String spielerWert = String.valueOf(getValueAt(row, SheetColumns.SPIELER.getIndex())).trim();
        return "0".equals(wert) && "0".equals(spielerWert);
    }

    /**
     * Row r is dealt by column r mod count, with 0 mapped to count. Example with five players:
     * rows 1 to 5 map to columns 1 to 5, row 6 to column 1 and row 10 to column 5. The raw header
     * text is returned; isPlayerLeft normalizes it later.
     */
    private String getDealerNameForRow(int row, int spielerCount) {
        if (row <= 0 || spielerCount <= 0) {
            return "";
        }

        int rotationIndex = row % spielerCount;
        if (rotationIndex == 0) {
            rotationIndex = spielerCount;
        }

        int dealerColumn = rotationIndex;
        try {
            JTableHeader header = getTableHeader();
            if (header != null) {
                Object headerValue = header.getColumnModel().getColumn(dealerColumn).getHeaderValue();
                if (headerValue != null) {
                    return headerValue.toString();
                }
            }
        } catch (Exception e) {
            LOG.debug("Dealer-Header konnte nicht gelesen werden: {}", e.getMessage());
        }

        // Reached when the header or its value is missing, giving the placeholder name of that
        // column.
        return "SP" + dealerColumn;
    }

    /**
     * Kommt die nächste geplante Zeile an die Reihe und der Dealer ist ausgestiegen,
     * springe solange zur nächsten, bis ein aktiver Spieler an der Reihe ist.
     * Liegt die Zeile danach hinter dem Tabellenende, wird -1 zurückgegeben.
     */
    public int findNextActiveDealerRow(int plannedRow) {
        // Rows of 0 or less, a rotation of 0 or less and a sheet without left players return
        // plannedRow unchanged. Example with five players where column 2 has left: planned row 7
        // is dealt by column 2, so row 8 is returned. The loop stops after one full rotation, so
        // if every dealer in it has left the row one rotation further on is returned, or -1 past
        // the table end.
        if (plannedRow <= 0) {
            return plannedRow;
        }

        int rotation = getSpielerAnzahl();
        if (rotation <= 0 || !hasLeftPlayers()) {
            return plannedRow;
        }

        int row = plannedRow;
        int guard = 0;
        int maxIterations = Math.min(rotation, getRowCount());
        while (row > 0 && row < getRowCount() && guard < maxIterations) {
            String dealer = getDealerNameForRow(row, rotation);
            if (!isPlayerLeft(dealer)) {
                return row;
            }
            row++;
            guard++;
        }

        return row < getRowCount() ? row : -1;
    }

    /**
     * A result of 0 or -1 from getFirstEmptyRowForAddsFromEnd is passed through without dealer
     * checks.
     */
    public int getNextActiveRowForAddsFromEnd() {
        int plannedRow = getFirstEmptyRowForAddsFromEnd();
        if (plannedRow <= 0) {
            return plannedRow;
        }

        return findNextActiveDealerRow(plannedRow);
    }

    /**
     * Skips rows where the Dealer is marked as left and the row is still empty,
     * filling those rows with "0" placeholders.
     * Returns -1 if the resulting row lies beyond the end of the table.
     */
    public int skipLeftDealerRows(int plannedRow) {
        // Works like findNextActiveDealerRow but stops at the first non-empty row even when its
        // dealer left, and writes 0 into WERT, Spiel(er) and Böcke of each skipped empty row.
        // Those zeros make the row non-empty and let findPreviousPlayedGameRow recognise it as a
        // skipped placeholder.
        if (plannedRow <= 0) {
            return plannedRow;
        }

        int rotation = getSpielerAnzahl();
        if (rotation <= 0 || !hasLeftPlayers()) {
            return plannedRow;
        }

        int row = plannedRow;
        int guard = 0;
        int maxIterations = Math.min(rotation, getRowCount());
        while (row > 0 && row < getRowCount() && guard < maxIterations) {
            String dealer = getDealerNameForRow(row, rotation);
            if (!isPlayerLeft(dealer) || !isRowEmpty(row)) {
                return row;
            }

            // Each write fires the model listener unless the caller suppressed events, so
            // TableLogic registers the changed cell and queues a recalculation.
            setValueAt("0", row, SheetColumns.WERT.getIndex());
            setValueAt("0", row, SheetColumns.SPIELER.getIndex());
            setValueAt("0", row, SheetColumns.BOECKE.getIndex());
            row++;
            guard++;
        }

        return row < getRowCount() ? row : -1;
    }

    /**
     * Stored in the WERT cell of row 0, which users cannot edit and which the listener ignores
     * because it is row 0.
     */
    public void setEssenSpender(String nick) {
        setValueAt("Essen: " + nick, 0, SheetColumns.WERT.getIndex());
    }

    /**
     * One listener instance is reused for every model. Removing it before adding it keeps exactly
     * one registration on the current model, however often this is called.
     */
    private void addModelListener() {
        TableModel currentModel = getModel();
        if (currentModel == null)
            return;

        // ensure we only ever have one persistent listener instance
        if (persistentTableModelListener == null) {
            persistentTableModelListener = buildPersistentTableModelListener();
        }

        // if model changed, remove listener from old model if present
        if (lastListenerModel != null && lastListenerModel != currentModel) {
            lastListenerModel.removeTableModelListener(persistentTableModelListener);
        }
        // remove listener from current model if present and re-add to ensure only once registered
        currentModel.removeTableModelListener(persistentTableModelListener);
        currentModel.addTableModelListener(persistentTableModelListener);
        lastListenerModel = currentModel;
    }

    /**
     * Baut den langlebigen TableModel-Listener, der WERT-Neuberechnung und Auswertungslogik ausloest.
     */
    private TableModelListener buildPersistentTableModelListener() {
        return new TableModelListener() {
            @Override
            public void tableChanged(TableModelEvent e) {
                // Events during a bulk update are dropped, not replayed; endBulkUpdate queues a
                // full recalculation instead.
                if (suppressModelEvents)
                    return;
                if (isProcessingBockVerteilung)
                    return; // Skip re-entrant events

                int column = e.getColumn();
                int firstRow = e.getFirstRow();

                // Row-0 changes never trigger recalculation; fireTableDataChanged events start at
                // row 0 and structure changes at the header row -1, so both are skipped as well.
                if (firstRow > 0) { // Exclude header (row 0) early
                    TableLogic tl = TableLogic.peekInstance();
                    if (tl != null) {
                        // A single-cell edit registers that cell; an event covering all columns
                        // (column -1) registers every row in its range as a possible WERT change.
                        if (column >= 0) {
                            tl.registerLastChangedCell(firstRow, column);
                        } else {
                            for (int r = e.getFirstRow(); r <= e.getLastRow(); r++) {
                                tl.registerPotentialWertRowChange(r);
                            }
                        }
                        // The recalculation is queued on the event dispatch thread, so it runs
                        // after the current edit has finished; each qualifying event queues one.
                        SwingUtilities.invokeLater(tl::aktualisiereSheet);
                    } else {
                        // Fallback to original behavior
                        SwingUtilities.invokeLater(() -> TableLogic.getInstance().aktualisiereSheet());
                    }

                    // Setze Warnborder, wenn keine Datei verknüpft ist (einfacher Check)
                    try {
                        // Sets the warning border whenever a game row changes while no file path
                        // is set; this listener never clears it.
                        boolean filePathSet = (FileAction.getFilePath() != null)
                                && !FileAction.getFilePath().trim().isEmpty();
                        if (!filePathSet) {
                            MainFenster.getInstance().setWarningBorderActive(true);
                        }
                    } catch (Throwable t) {
                        // Falls FileAction nicht verfügbar ist, keine Warnung erzwingen
                    }
                }

                // A change to a bock cell in a game row is parsed, with blank meaning 0, and
                // distributed from the event's first row; non-numeric text is ignored.
                if (column >= SheetColumns.B1.getIndex() && column <= SheetColumns.B12.getIndex() && firstRow > 0) {
                    Object valueObj = getValueAt(firstRow, column);
                    String value = valueObj != null ? valueObj.toString() : "";
                    try {
                        int bockWert = 0;
                        if (!value.trim().isEmpty()) {
                            bockWert = Integer.parseInt(value.trim());
                        }
                        verteileBockwert(firstRow, column, bockWert);
                    } catch (NumberFormatException ex) {
                        // ignore
                    }
                }
            }
        };
    }

    /**
     * Stellt sicher, dass nach einem Modell-Reset oder -Merge weiterhin Aenderungen beobachtet werden.
     */
    public void reattachModelListener() {
        // Public entry to addModelListener for callers that swap or merge models themselves.
        addModelListener();
    }

    /* Convenience: start/end bulk update to suppress model listeners */

    public void startBulkUpdate() {
        // Must be paired with endBulkUpdate. The flag is a plain boolean, so an inner start and
        // end pair turns events back on before an outer update has finished.
        suppressModelEvents = true;
    }

    /**
     * Re-enables events and queues one full recalculation, which also covers the edits the
     * listener skipped while events were off.
     */
    public void endBulkUpdate() {
        suppressModelEvents = false;
        // fire a single recomputation on EDT
        SwingUtilities.invokeLater(() -> TableLogic.getInstance().aktualisiereSheet());
    }

    /**
     * Unlike endBulkUpdate, clearing the flag here queues no recalculation.
     */
    public void setSuppressModelEvents(boolean suppress) {
        this.suppressModelEvents = suppress;
    }

    /**
     * Delegiert die Bock-Verteilung an TableLogic und unterdrueckt dabei re-entrante Listener-Events.
     */
    public void verteileBockwert(int row, int column, int bockWert) {
        // The flag is cleared in finally so a failure inside TableLogic does not leave the
        // listener blocked for later bock edits.
        try {
            isProcessingBockVerteilung = true;
            // existing logic in TableLogic which modifies cells
            TableLogic.getInstance().verteileBockwert(row, column, bockWert);
        } finally {
            isProcessingBockVerteilung = false;
        }
    }

    /**
     * Markiert Eintraege, die mit den ersten drei Zeichen des gewaehlten Spielers beginnen, als "schon gesetzt".
     */
    public String[] removeChoosenPlayer(String[] currentList, String chosenPlayer) {

        // Changes the given array in place and returns that same array. A chosen name shorter than
        // three characters marks nothing; otherwise every entry starting with its first three
        // characters, trimmed, is replaced, the chosen name itself included. Example: chosen Abcde
        // marks Abcde and Abcxy but not Abx.
        if (currentList == null || chosenPlayer == null || chosenPlayer.isEmpty()) {
            return currentList;
        }

        for (int i = 0; i < currentList.length; i++) {
            if (currentList[i] != null && !currentList[i].isEmpty()) {
                if (chosenPlayer.length() >= 3 &&
                        currentList[i].startsWith(chosenPlayer.substring(0, Math.min(3, chosenPlayer.length())).trim())) {
                    currentList[i] = "schon gesetzt";
                }
            }
        }

        return currentList;
    }

    // Editor for number range from start row
    private class IntegerRangeValidator extends DefaultCellEditor {
        private static final long serialVersionUID = 1L;
        private final int minValue;
        private final int maxValue;
        private final int startRow;

        /**
         * minValue and maxValue are inclusive, and rows below startRow are not checked.
         */
        public IntegerRangeValidator(int minValue, int maxValue, int startRow) {
            super(new JTextField());
            this.minValue = minValue;
            this.maxValue = maxValue;
            this.startRow = startRow;
            ((JTextField) getComponent()).setHorizontalAlignment(JTextField.RIGHT);
        }

        /**
         * Returning false keeps the editor open with the red warning shown. Empty text is accepted
         * and clears the cell, while text made only of spaces is rejected. Example with 0 to 9: 10
         * and x are rejected; for " 7 " the trimmed value passes the check but the field text is
         * committed as typed, spaces included.
         */
        @Override
        public boolean stopCellEditing() {
            String value = ((JTextField) getComponent()).getText();

            if (getEditingRow() < startRow) {
                return super.stopCellEditing();
            }

            if (value == null || value.isEmpty()) {
                return super.stopCellEditing();
            }

            value = value.trim();
            if (value.isEmpty()) {
                Center.getInstance().userWarnung("Ungültige Eingabe: Leerzeichen sind nicht erlaubt. " +
                        "Bitte geben Sie nur Zahlen zwischen " + minValue + " und " + maxValue + " ein.", "red");
                return false;
            }

            try {
                int intValue = Integer.parseInt(value);
                if (intValue < minValue || intValue > maxValue) {
                    Center.getInstance().userWarnung("Ungültige Eingabe: '" + value + "'. " +
                            "Bitte geben Sie nur Zahlen zwischen " + minValue + " und " + maxValue + " ein.", "red");
                    return false;
                }
            } catch (NumberFormatException e) {
                Center.getInstance().userWarnung("Ungültige Eingabe: '" + value + "'. " +
                        "Bitte geben Sie nur Zahlen zwischen " + minValue + " und " + maxValue + " ein.", "red");
                return false;
            }

            return super.stopCellEditing();
        }
    }

    /**
     * Accepts any value that Integer.parseInt reads, negative ones included: -12 passes, while 1.5
     * and 3000000000 are rejected. Row 0 is not checked.
     */
    private class NumericCellEditor extends DefaultCellEditor {
        private static final long serialVersionUID = 1L;

        public NumericCellEditor() {
            super(new JTextField());
            ((JTextField) getComponent()).setHorizontalAlignment(JTextField.RIGHT);
        }

        @Override
        public boolean stopCellEditing() {
            JTextField textField = (JTextField) getComponent();
            String value = textField.getText();

            if (getEditingRow() == 0) {
                return super.stopCellEditing();
            }

            // The trimmed text is written back into the field so the committed value has no
            // surrounding spaces.
            value = value.trim();
            if (!value.equals(textField.getText())) {
                textField.setText(value);
                value = value.trim();
            }

            if (value.isEmpty()) {
                return super.stopCellEditing();
            }

            try {
                Integer.parseInt(value);
            } catch (NumberFormatException e) {
                Center.getInstance().userWarnung("Ungültige Eingabe: '" + value + "'. " +
                        "Bitte geben Sie nur Zahlen ein (positiv oder negativ).", "red");
                return false;
            }

            return super.stopCellEditing();
        }
    }

    /**
     * Draws a player column header as a centred name with a small downward arrow on the right,
     * using the current header font and scale.
     */
    private class DropdownHeaderRenderer extends DefaultTableCellRenderer {
        private static final long serialVersionUID = 1L;
        private final String initialValue;

        public DropdownHeaderRenderer(String initialValue) {
            this.initialValue = initialValue;
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int column) {

            // A new panel and icon are built on every call, so font, colours and scale changes
            // show up on the next repaint.
            JPanel panel = new JPanel(new BorderLayout(5, 0));
            panel.setOpaque(true); // Make panel background opaque to get header color
            JLabel label = new JLabel(value != null ? value.toString() : initialValue);
            label.setFont(headerFont); // Use instance headerFont
            label.setHorizontalAlignment(SwingConstants.CENTER);

            // Get background and foreground from UIManager for adaptive theme support
            Color headerBackground = UIManager.getColor("TableHeader.background");
            Color headerForeground = UIManager.getColor("TableHeader.foreground");
            
            // Fallback to default colors if UIManager returns null
            if (headerBackground == null) {
                headerBackground = GameStatsTheme.getInstance().isDarkTheme() ? 
                    new Color(0x3C3F41) : new Color(0xE5E5E5);
            }
            if (headerForeground == null) {
                headerForeground = GameStatsTheme.getInstance().isDarkTheme() ? 
                    new Color(0xF2F2F2) : new Color(0x333333);
            }
            
            // Apply background and foreground to panel and label
            panel.setBackground(headerBackground);
            label.setBackground(headerBackground);
            label.setForeground(headerForeground);

            // Create a custom dropdown indicator with adaptive color
            int iconSize = Math.max(8, (int) Math.round(8 * headerIconScale));
            BufferedImage image = new BufferedImage(iconSize, iconSize, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2 = image.createGraphics();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // Use adaptive foreground color for the arrow icon
            g2.setColor(headerForeground);
            // The triangle runs from both top corners to the bottom middle, which gives a
            // downward-pointing arrow.
            int[] xPoints = { 0, iconSize, iconSize / 2 };
            int[] yPoints = { 0, 0, iconSize };
            g2.fillPolygon(xPoints, yPoints, 3);
            g2.dispose();

            ImageIcon dropdownIcon = new ImageIcon(image);
            JLabel iconLabel = new JLabel(dropdownIcon);
            iconLabel.setPreferredSize(new Dimension(dropdownIcon.getIconWidth(), dropdownIcon.getIconHeight()));
            iconLabel.setBackground(headerBackground); // Icon label also gets header background
            iconLabel.setForeground(headerForeground); // Icon label also gets header foreground

            panel.add(label, BorderLayout.CENTER);
            panel.add(iconLabel, BorderLayout.EAST);

            return panel;
        }
    }

    /* Enum for Sheet column names pointing to their Position */

    public enum SheetColumns {
        /**
         * Indices follow the model column order and the entries of initialColumnNames; SPIELTYP +
         * 1 equals COLS, and row 0 of B10 holds the exit-row list.
         */
        NUMBER(0), // Spalte 0 = Spielnummer
        SP1(1), // Spieler Nick Name Spalte 1
        SP2(2), // Spieler 2
        SP3(3), // Spieler 3
        SP4(4), // Spieler 4
        SP5(5), // Spieler 5
        SP6(6), // Spieler 6
        SP7(7), // Spieler 7
        WERT(8), // Wert
        SPIELER(9), // Spiel(er), ganzzahlige Eingabe
        BOECKE(10), // Böcke; danach folgen die Spalten B1 bis B12
        B1(11),
        B2(12),
        B3(13),
        B4(14),
        B5(15),
        B6(16),
        B7(17),
        B8(18),
        B9(19),
        B10(20),
        B11(21),
        B12(22),
        SPIELTYP(23); // Spieltyp als String

        /**
         * Model column index, used with getColumnModel().getColumn and getValueAt throughout the
         * sheet.
         */
        private final int index;

        SheetColumns(int index) {
            this.index = index;
        }

        public int getIndex() {
            return index;
        }
    }

}
