package controller;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.table.JTableHeader;

import model.DbGameStats;
import model.FileAction;
import model.Sheet;

import org.slf4j.LoggerFactory;

import util.ai.commentgeneration.AIGameCommenter;

import view.Center;
import view.Platzierung;
import view.SheetHeader.ColumnHeaderToolTips;
import view.centerTabs.HallOfFame;
import view.centerTabs.SessionStats;

/**
 * Singleton controller that recalculates the sheet after edits, moves the selection past
 * left-dealer rows, and starts autosave and the commenter notification.
 */
public final class TableLogic implements Serializable {
    static final long serialVersionUID = 124566435L;
    
    private static TableLogic instance = null;

    private Sheet sheet = Sheet.getInstance();
    
    private int countC = sheet.getColumnCount();
    private int countR = sheet.getRowCount();
    private static int keyEnter = KeyEvent.VK_ENTER; // numerischer Wert der ENTER-Taste

    // Konstanten für Spaltenindizes
    private static final int BOECK_COLUMN = 10;
    private static final int VALUE_COLUMN = 9;
    private static final int FIRST_BOCK_COLUMN = 11; // Erste Bock-Spalte ist 11
    private static final int SPIELTYP_COLUMN = 23; // Spieltyp ist Spalte 23
    private static final int SUM_COLUMN = 8;
        
    // Speichert die zuletzt ausgewählte Zeile für die Platzierungsberechnung
    private int lastSelectedRow = 1; // 1 = Startwert für Zeile 1 (0 ist Spieleranzahl)

    private boolean wertColumnChanged = false;
    private final Map<Integer, String> lastWertValues = new HashMap<>();

    private TableLogic() {
        init();

        try {
            // The commenter is set up unless the system property gamestats.testMode is "true". Any
            // failure is logged at debug level so construction still completes.
            if (!Boolean.parseBoolean(System.getProperty("gamestats.testMode", "false"))) {
                AIGameCommenter.getInitializedInstance();
            }
        } catch (Exception e) {
            LoggerFactory.getLogger(TableLogic.class)
                    .debug("AIGameCommenter not initialized during test run or failed to initialize: {}", e.getMessage());
        }

        // Snapshots the current Wert cells after the listeners are in place, so values already in
        // a loaded table are not treated as new edits.
        captureExistingWertValues();
    }

    public synchronized static TableLogic getInstance() {
        if (instance == null) {
            instance = new TableLogic();
        }
        return instance;
    }

    /**
     * Returns null until getInstance has run. Unlike getInstance it never creates the instance or
     * registers listeners.
     */
    public static TableLogic peekInstance() {
        return instance;
    }
    
    /**
     * Holt die zuletzt ausgewählte Zeile für die Platzierungsberechnung
     * @return Die letzte ausgewählte Zeile
     */
    public int getLastSelectedRow() {
        return lastSelectedRow;
    }
    
    /**
     * Setzt die zuletzt ausgewählte Zeile für die Platzierungsberechnung
     * @param row Die ausgewählte Zeile
     */
    public void setLastSelectedRow(int row) {
        // Row 0 holds the player count and totals, so it is never stored. lastSelectedRow
        // therefore always stays at 1 or above.
        if (row > 0) { // Nur gültige Zeilen speichern (keine Header)
            this.lastSelectedRow = row;
        }
    }

    /**
     * Überspringt Zeilen, in denen der Dealer auf Links sitzt, und wählt die angepasste Zeile in der aktuellen Spalte aus.
     */
    public int applyLeftDealerSkipIfNeeded(int row) {
        return applyLeftDealerSkipIfNeeded(row, sheet.getSelectedColumn());
    }

    /**
     * Rows at or below 0 and rows the sheet does not move are returned unchanged without touching
     * the selection.
     */
    private int applyLeftDealerSkipIfNeeded(int row, int column) {
        if (row <= 0) {
            return row;
        }

        int adjustedRow = sheet.skipLeftDealerRows(row);

        if (adjustedRow <= 0 || adjustedRow == row) {
            return row;
        }

        // The skipped row is clamped to the last table row and a negative column becomes 0 before
        // the selection is changed.
        final int fixedRow = Math.min(adjustedRow, sheet.getRowCount() - 1);
        final int fixedColumn = column >= 0 ? Math.min(column, sheet.getColumnCount() - 1) : 0;

        if (SwingUtilities.isEventDispatchThread()) {
            sheet.changeSelection(fixedRow, fixedColumn, false, false);
        } else {
            // Off the event thread the selection changes later, so callers get the new row before
            // it becomes visible.
            SwingUtilities.invokeLater(() -> sheet.changeSelection(fixedRow, fixedColumn, false, false));
        }

        return fixedRow;
    }
    
    /**
     * Wird beim Editieren einer Zelle aufgerufen und merkt sich, ob Spalte 9 ("Wert") geändert wurde.
     * @param row Die geänderte Zeile
     * @param column Die geänderte Spalte
     */
    public void registerLastChangedCell(int row, int column) {
        if (row <= 0) {
            return;
        }

        if (column == VALUE_COLUMN) {
            markWertChange(row);
        }
    }

    /**
     * Setzt das Änderungs-Flag der "Wert"-Spalte zurück.
     */
    private void resetLastChangedCell() {
        wertColumnChanged = false;
    }

    /**
     * Prüft eine Zeile auf eine Änderung in der "Wert"-Spalte.
     */
    public void registerPotentialWertRowChange(int row) {
        if (row > 0) {
            markWertChange(row);
        }
    }

    /**
     * Nimmt die aktuellen "Wert"-Inhalte aller Zeilen auf, damit spätere Änderungen erkannt werden.
     */
    private void captureExistingWertValues() {
        lastWertValues.clear();
        int rows = sheet.getRowCount();

        // Starts at row 1 because row 0, column 9 holds the player count, not a Wert.
        for (int row = 1; row < rows; row++) {
            lastWertValues.put(row, getWertCellValue(row));
        }
    }

    public void resetTransientState() {
        lastSelectedRow = 1;
        resetLastChangedCell();
        // Taking a fresh snapshot makes values already present count as unchanged after a reset.
        captureExistingWertValues();
    }

    private void markWertChange(int row) {
        String currentValue = getWertCellValue(row);
        String previousValue = lastWertValues.put(row, currentValue);
        String trimmedValue = currentValue != null ? currentValue.trim() : "";

        // The stored value is updated on every call, but the flag is only raised when the value
        // differs from the last one seen and is not blank. Clearing a cell therefore never
        // triggers a comment, while a row not seen before (previous value null) counts as changed.
        if (!Objects.equals(currentValue, previousValue)
                && !trimmedValue.isEmpty()) {
            wertColumnChanged = true;
        }
    }

    /**
     * Liefert den String-Inhalt der "Wert"-Spalte für eine Zeile.
     */
    private String getWertCellValue(final int row) {
        // Rows outside the table read as "", which markWertChange treats as blank.
        if (row < 0 || row >= sheet.getRowCount()) {
            return "";
        }

        final Object value = sheet.getValueAt(row, VALUE_COLUMN);
        return value != null ? value.toString() : "";
    }

    private boolean isExplicitZero(int row, int column) {
        Object value = sheet.getValueAt(row, column);
        if (value == null) {
            return false;
        }
        return "0".equals(value.toString().trim());
    }

    private boolean isSkippedDealerRow(int row) {
        return isExplicitZero(row, SUM_COLUMN) && isExplicitZero(row, VALUE_COLUMN);
    }
    
    private void init() {

        // Separater Timer für PropertyChangeEvents des Models mit Verzögerung
        final Timer propertyChangeTimer = new Timer(150, null);
        propertyChangeTimer.setRepeats(false);

        // Every model change restarts a single-shot 150 ms timer, so a burst of edits results in
        // one recalculation and one save, run on the event dispatch thread once 150 ms pass with
        // no change.
        sheet.addPropertyChangeListener(new PropertyChangeListener()
        {   
            @Override
            public void propertyChange(PropertyChangeEvent e)
            {                
                // Starte den propertyChangeTimer oder restart, wenn er schon läuft
                if (propertyChangeTimer.isRunning()) {
                    propertyChangeTimer.restart(); // Wenn Timer schon läuft, einfach neustarten
                } else {
                    propertyChangeTimer.start(); // Sonst starten
                }
            }
        });
        
        // Aktion für den Timer-PropertyChange - wird erst nach der Verzögerung ausgeführt
        propertyChangeTimer.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    try {
                        aktualisiereSheet();
                        SessionStats.getInstance().aktualisiereSessionStats();

                        FileAction fileAction = FileAction.getInstance();

                        String filePath = FileAction.getFilePath();
                        if (filePath != null && !filePath.isEmpty()) {
                            // The file name is read here on the event thread before the save
                            // starts in the background. The Hall of Fame refresh is posted back to
                            // the event thread because it updates a Swing table.
                            final String fileName = FileAction.getFileName();

                            // Table-File-Save + Datenbank-Save in einem Background-Thread
                            new Thread(new Runnable() {
                                public void run() {
                                    try {
                                        // Table in File speichern
                                        fileAction.saveTableToFile(fileName);
                                        LoggerFactory.getLogger("GAMESTATS").info("TableLogic.PropertyChangeListener --> Tabelle in File autogespeichert...");

                                        // In der Datenbank speichern (nicht blockierend)
                                        DbGameStats dbStats = DbGameStats.getInstance();
                                        dbStats.saveToDatabaseNewThread("auto-sync");

                                        // UI-Update für HallOfFame-Tabelle
                                        SwingUtilities.invokeLater(new Runnable() {
                                            public void run() {
                                                HallOfFame.getInstance().setDbResultsToHoFJTable();
                                            }
                                        });
                                    } catch (Exception ex) {
                                        LoggerFactory.getLogger(TableLogic.class).error("Fehler beim automatischen Speichern: {}", ex.getMessage(), ex);
                                    }
                                }
                            }, "AutoSave-Thread").start();
                        }
                    } catch (Exception ex) {
                        LoggerFactory.getLogger(TableLogic.class).error("Fehler in PropertyChange-Timer-Handler: {}", ex.getMessage(), ex);
                    }
                }
            });

        
        addListeners();                       
    }
    
    private void addListeners() {

        sheet.addKeyListener(new KeyAdapter()
        {
            @Override
            public void keyPressed(KeyEvent e)
            {
                if (e.getKeyCode() == KeyEvent.VK_UP  || e.getKeyCode() == KeyEvent.VK_DOWN 
                        || e.getKeyCode() == KeyEvent.VK_LEFT || e.getKeyCode() == KeyEvent.VK_RIGHT 
                        || e.getKeyCode() == KeyEvent.VK_ENTER )
                {
                    // Verzögert die Ausführung, bis das Event vollständig behandelt wurde
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            // Runs after JTable has handled the key, so the selection already
                            // shows the row and column the key moved to.
                            int row = sheet.getSelectedRow();
                            final int col = sheet.getSelectedColumn();
                            final int requestedRow = row;
                            
                            // Prüfe, ob row > 0 ist (nicht die Header-Zeile)
                            if (row > 0) {
                                int adjustedRow = applyLeftDealerSkipIfNeeded(row, col);
                                row = adjustedRow;
                                setLastSelectedRow(adjustedRow); // Speichere die Zeile für spätere Verwendung
                                
                                // Verzögerte Ausführung der Platzierungsberechnung
                                SwingUtilities.invokeLater(() -> {
                                    Platzierung.getInstance().aktualisierePlatzierung(adjustedRow, sheet.getSpielerAnzahl());
                                });
                            }
                            
                            // Spezielle Behandlung für die Wert-Spalte, sofern keine Zeile übersprungen wurde
                            if (col == 9 && row == requestedRow) {
                                // Opens the Spieltyp editor only when no left-dealer row was
                                // skipped; after a jump the row above the selection is not the row
                                // that was just filled in.
                                spieltypTrigger(col, row, e.getKeyCode());
                            }
                        }
                    });
                }

            }
        });
        
        // Event wenn auf die sheet geklickt wird - reagiert auf Tabellenzellen-Klicks
        sheet.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Ermittle die Zeile unter dem Mausklick
                int row = sheet.rowAtPoint(e.getPoint());
                int col = sheet.columnAtPoint(e.getPoint());
                                                
                // Prüfe, ob row > 0 ist (nicht die Header-Zeile)
                if (row > 0) {
                    int adjustedRow = applyLeftDealerSkipIfNeeded(row, col);
                    setLastSelectedRow(adjustedRow); // Speichert die angepasste Zeile
                    // Verzögerte Ausführung auf dem UI-Thread
                    SwingUtilities.invokeLater(() -> {
                        Platzierung.getInstance().aktualisierePlatzierung(adjustedRow, sheet.getSpielerAnzahl());
                    });
                }
            }
        });        

    }
    
    //==========================================================================
    // spieltypTrigger()
    // startet nach ENTER den Editor für den Spieltyp der vorherigen Zeile
    //==========================================================================
    public void spieltypTrigger(int triggerCol, int row, int KeyCode) {
        // Verzögerte Ausführung auf dem UI-Thread
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // Prüfen, ob die Enter-Taste gedrückt wurde
                if( KeyCode != keyEnter ) {
                    return;
                }
                
                // Enter has already moved the selection down one row, so the row just filled in is
                // the one above. Row 0 holds the player count and is never edited here.
                int rowL = row-1;
                if (rowL <= 0)
                    return;
                
                // Aktiviere direkt den Editor für Spalte 23 (Spieltyp)
                sheet.editCellAt(rowL, 23);
                
                // Fokus auf die Editor-Komponente setzen, damit Tastatureingaben direkt funktionieren
                if (sheet.getEditorComponent() != null) {
                    // Focus moves into the editor only when the current Spieltyp text is null or
                    // shorter than 3 characters.
                    String curr = (String) sheet.getValueAt(rowL, 23);
                    if (curr == null || curr.length() < 3) {
                        sheet.getEditorComponent().requestFocusInWindow();
                    }
                }
            }
        });
    }
    
    public void aktualisiereSheet()
    {
        sheet.startBulkUpdate();
        // The order matters: column 10 (Böcke) is filled first, column 8 is computed from columns
        // 9 and 10, the player columns 1-7 take their values from column 8, and row 0 is summed
        // last.
        try {
            addiereBoecke();
            ermittleSpielwert();
            setzeWertAufSpieler();
            summiereErgebnisse();
            changeSpielerzahl();
            initToolTipEvent();

            SwingUtilities.invokeLater(() -> {
                Platzierung.getInstance().aktualisierePlatzierung(lastSelectedRow, sheet.getSpielerAnzahl());
            });

            notifyAIGameCommenter();
        } finally {
            // The finally switches model-event suppression off even when one of the steps throws,
            // so a failed recalculation does not leave the sheet silent.
            sheet.setSuppressModelEvents(false);
        }
    }

    private void notifyAIGameCommenter() {
        try {
            if (!shouldTriggerComment()) {
                return;
            }

            AIGameCommenter commenter = AIGameCommenter.getInitializedInstance();
            if (commenter != null && commenter.isEnabled()) {
                commenter.notifyGameChange();
            }
        } catch (Exception e) {
            LoggerFactory.getLogger(TableLogic.class)
                    .error("Fehler beim Benachrichtigen des AIGameCommenter: {}", e.getMessage(), e);
        } finally {
            // The flag is cleared in finally, so each Wert change leads to at most one
            // notification, even when the commenter is disabled or throws.
            resetLastChangedCell();
        }
    }

    /**
     * Entscheidet, ob der AIGameCommenter benachrichtigt werden soll.
     * Erforderlich sind eine Änderung in der "Wert"-Spalte und mindestens eine belegte Wert-Zelle.
     */
    private boolean shouldTriggerComment() {
        if (!wertColumnChanged) {
            return false;
        }

        return hasResultEntryInValueColumn();
    }

    /**
     * Prüft, ob mindestens eine Zeile einen Wert in der "Wert"-Spalte besitzt.
     */
    private boolean hasResultEntryInValueColumn() {
        int rowCount = sheet.getRowCount();

        // Row 0 is excluded since its column 9 holds the player count, which is always filled.
        for (int row = 1; row < rowCount; row++) {
            Object value = sheet.getValueAt(row, VALUE_COLUMN);
            if (value != null && !value.toString().trim().isEmpty()) {
                return true;
            }
        }

        return false;
    }
    
    //==========================================================================
    // changeSpielerzahl()
    // liest die Spieleranzahl aus Zeile 0 / Spalte 9 (erlaubt 3-7, sonst 5)
    //==========================================================================
    public void changeSpielerzahl()
    {        
        String spielerzahlS = null;
        Integer spielerzahlI;

        try
        {   spielerzahlS = (sheet.getValueAt(0,9) != null) 
                                ? sheet.getValueAt(0,9).toString() 
                                :  "5";    
            
            // A null cell counts as 5. Blank, non-integer or padded text and values outside 3 to 7
            // fall back to 5 and show a red warning. The result is written back as an Integer.
            spielerzahlI = Integer.parseInt(spielerzahlS);
            if (spielerzahlI < 3 || spielerzahlI > 7) {
                throw new NumberFormatException("Ungültiger Bereich");
            }
        } catch(NumberFormatException e) {
            spielerzahlI = 5;
            Center.getInstance().userWarnung("Spieleranzahl muss ganzzahlig zwischen 3 und 7 liegen!", "red");
        }

        sheet.setValueAt(spielerzahlI,0,9);
        sheet.setSpielerAnzahl(spielerzahlI);
        sheet.repaint();
    }
    
    //==========================================================================
    // summiereErgebnisse()
    // summiert die Punkte jeder Spieler-Spalte in Zeile 0
    //==========================================================================
    public void summiereErgebnisse()
    {   
        // summiere final erhaltene Spielpunkte in den Spalten 1-7
        for (int cnt = 1; cnt <= 7; cnt++) 
        {
            int valI = 0;
            // countR is the row count from the last addiereBoecke, ermittleSpielwert or
            // verteileBockwert call. All seven player columns are summed whatever the current
            // player count is.
            for (int i = 1; i < countR; i++) 
            {
                valI += this.getIntegerValueFromCell(i, cnt, 0);
            }
            sheet.setValueAt(valI,0,cnt);
        }  
    }
    
    
    //==========================================================================
    // setzeWertAufSpieler()
    // errechneter Spielwert wird in Spalte der beteiligten Spieler eingetragen.
    //==========================================================================
    public void setzeWertAufSpieler()
    {    
        // setze Spielwert in die jeweilige Spieler-Spalte
        for (int row = 1; row < countR; row++) 
        {
            int wert = this.getIntegerValueFromCell(row, SUM_COLUMN, 0);

            if( wert != 0 ) 
            {
                for (int i = 1; i <= 7; i++) 
                {
                    Object targetValue = sheet.getValueAt(row, i);

                    // Checkbox-Werte bleiben unverändert
                    if (targetValue instanceof Boolean)
                    {
                        // Boolean (checkbox) cells are written back with their own value and never
                        // receive points.
                        sheet.setValueAt(targetValue, row, i);
                    }
                    // belegte Spielerzellen erhalten den Spielwert, leere bleiben leer
                    else
                    {
                        String target = (targetValue != null) ? targetValue.toString() : "";
                        // Only player cells that hold something receive the game value. Rows whose
                        // column 8 is empty or 0, including skipped dealer rows, are left as they
                        // are.
                        if (!target.isEmpty()) {
                            sheet.setValueAt(wert, row, i);
                        }
                        else {
                            sheet.setValueAt("", row, i);
                        }
                    }
                }
            }
        }
    }
    
    //==========================================================================
    // ermittleSpielwert()
    // Spielwert = Wert * 2^Böcke    
    //==========================================================================
    
    public void ermittleSpielwert()
    {   
        countR = sheet.getRowCount();
        
        for (int row = 1; row < countR; row++) 
        {
            try 
            {
                if (isSkippedDealerRow(row)) {
                    // Writes "0" back so the row still counts as a skipped dealer row on the next
                    // pass; a normal row whose result is 0 gets "" instead, so it never gains this
                    // marker by accident.
                    sheet.setValueAt("0", row, SUM_COLUMN);
                    continue;
                }

                // Spalten für Bock (10) und Wert (9)
                int bockIndex = getIntegerValueFromCell(row, BOECK_COLUMN, 0);

                int wertValue = getIntegerValueFromCell(row, VALUE_COLUMN, 0);

                // Double-Berechnung von 2^bock, dann zu Integer casten
                double exponent = Math.pow(2.0, bockIndex);
                // Game value = Wert * 2^Böcke, e.g. Wert 3 with 2 Böcke gives 3 * 4 = 12. A
                // negative bock sum halves instead, truncating toward zero (3 * 0.5 gives 1), and
                // products beyond int range clamp to Integer.MAX_VALUE or MIN_VALUE through the
                // cast.
                int result = (int) (wertValue * exponent);

                // Leerzeichen setzen, wenn Spielwert 0 oder leer ist
                sheet.setValueAt(result != 0 ? result : "", row, SUM_COLUMN);
            } 
            catch (Exception e) 
            {
                LoggerFactory.getLogger("GAMESTATS").error("Fehler bei der Berechnung des Spielwerts in Zeile " + row + ": " + e.getMessage());
                sheet.setValueAt("", row, SUM_COLUMN);
            }
        }         
    }

    // Hilfsmethode für das Parsen von Integer-Werten
    private int parseInteger(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0; // Default-Wert bei Fehler
        }
    }

    private int getIntegerValueFromCell(int row, int column, int defaultValue) {
        Object raw = sheet.getValueAt(row, column);
        if (raw == null) {
            return defaultValue;
        }

        String text = raw.toString();
        if (text.isEmpty()) {
            return defaultValue;
        }

        int value = parseInteger(text);
        // A parsed 0 also yields defaultValue, as do text with surrounding spaces, decimals such
        // as "1.5" and Boolean cells ("true"), since parseInteger turns all of these into 0.
        return value != 0 ? value : defaultValue;
    }
    
    
    //==========================================================================
    // addiereBoecke()
    // Funktion addiert alle Böcke einer Tabellenzeile    
    //==========================================================================
    public void addiereBoecke() 
    {
        // Da sich die Spaltenzahl ändern kann, muss man die Spaltenzahl updaten
        countC = sheet.getColumnCount();
        countR = sheet.getRowCount();
        
        for (int row = 1; row < countR; row++) 
        {
            try {
                // Rows with an explicit "0" in both column 8 and column 9 are skipped dealer rows.
                // Their bock sum is set to "0" rather than computed.
                if (isSkippedDealerRow(row)) {
                    sheet.setValueAt("0", row, BOECK_COLUMN);
                    continue;
                }
                
                // Addiere Bockwerte in den Spalten von FIRST_BOCK_COLUMN bis (SPIELTYP_COLUMN - 1)
                int summe = 0;
                
                // Sums columns 11 to 22. Columns beyond the current column count are ignored.
                for (int cell = FIRST_BOCK_COLUMN; cell <= (SPIELTYP_COLUMN - 1); cell++) 
                {
                    // Prüfe, ob die Spalte existiert
                    if (cell < countC) {
                        int val1 = getIntegerValueFromCell(row, cell, 0);
                        summe += val1;
                    }
                }
                
                // Leerzeichen setzen, wenn Summe 0 ist
                sheet.setValueAt(summe != 0 ? summe : "", row, BOECK_COLUMN);
            } 
            catch (Exception e) 
            {
                // On error the bock cell of that row keeps its previous content. ermittleSpielwert
                // instead clears its cell in that case.
                LoggerFactory.getLogger("GAMESTATS").error("Fehler beim Addieren der Böcke in Zeile " + row + ": " + e.getMessage());
            }
        }
        
    }
    
    public void initToolTipEvent() {
        try {

            JTableHeader header = sheet.getTableHeader();
            if (header == null) {
                LoggerFactory.getLogger("GAMESTATS").warn("TableHeader ist null in initToolTipEvent");
                return;
            }

            ColumnHeaderToolTips toolTips = ColumnHeaderToolTips.getInstance();
            int columnCount = sheet.getColumnCount();

            // Set tooltips for all columns
            for (int j = 0; j < columnCount; j++) {
                // Each header text is mapped to "Col" plus its index, e.g. column 9 gets "Col 9".
                toolTips.setToolTip(header.getColumnModel().getColumn(j).getHeaderValue().toString(), "Col " + j);
            }

            // Check if tooltip is already added
            boolean isListenerAdded = false;
            for (MouseMotionListener mml : header.getMouseMotionListeners()) {
                if (mml instanceof ColumnHeaderToolTips) {
                    isListenerAdded = true;
                    break;
                }
            }

            // This runs on every sheet update, so the listener is added only if no
            // ColumnHeaderToolTips is present yet, which prevents listeners from stacking up.
            if (!isListenerAdded) {
                header.addMouseMotionListener(toolTips);
            }
        } catch (Exception e) {
            LoggerFactory.getLogger("GAMESTATS").error("Fehler beim Initialisieren der Tooltips: " + e.getMessage(), e);
        }
    }
    
    public void verschiebeSpalte(int col1, int col11) {
    }
    
    public void setEssenSpender(String playerName) {
        // Leite den Aufruf an das Sheet weiter
        Sheet.getInstance().setEssenSpender(playerName);
    }
    
    /**
     * Trägt einen Bock-Wert in einer Bock-Spalte ein: Zunächst werden die Zellen ab baseRow
     * für alle Spieler geleert, danach erhalten die kommenden aktiven Dealer-Zeilen den Wert.
     * 
     * @param baseRow Die Zeile, in der die Bock-Wert-Änderung eingegeben wurde
     * @param column Die Spalte, in der der Bock-Wert eingegeben wurde
     * @param bockWert Der einzugebende Bock-Wert
     */
    public void verteileBockwert(int baseRow, int column, int bockWert) {
        
        // Nur für Bock-Spalten (Spalten 11-22)
        if (column < FIRST_BOCK_COLUMN || column >= SPIELTYP_COLUMN) {
            return;
        }
        
        // Ermittle Anzahl der Spieler
        int spielerAnzahl = sheet.getSpielerAnzahl();
        int activePlayers = sheet.getActivePlayerCount();
        
        if (spielerAnzahl <= 0 || activePlayers <= 0) {
            return;
        }

        countR = sheet.getRowCount();
        countC = sheet.getColumnCount();

        // Lösche zunächst evtl. vorhandene Alt-Werte
        for (int i = 0; i < spielerAnzahl; i++) {
            // Clears spielerAnzahl rows starting at baseRow itself in this column, while the value
            // is then spread over activePlayers upcoming dealer rows.
            int currentRow = baseRow + i;
            if (currentRow < countR) {
                sheet.setValueAt("", currentRow, column);
            }
        }

        // A Bock value of 0 only removes the old entries.
        if (bockWert == 0) {
            return;
        }

        List<Integer> bockRows = sheet.collectUpcomingActiveDealerRows(baseRow, activePlayers);
        if (bockRows.isEmpty()) {
            return;
        }

        // Target rows at or beyond the current row count are skipped. The recalculation is posted
        // to the event queue so it runs after these writes.
        int[] verteilt = berechneBockVerteilung(bockWert, bockRows.size());
        for (int i = 0; i < bockRows.size(); i++) {
            int targetRow = bockRows.get(i);
            if (targetRow < countR) {
                sheet.setValueAt(verteilt[i], targetRow, column);
            }
        }

        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                addiereBoecke();
                ermittleSpielwert();
                sheet.repaint();
            }
        });
    }
    
    /**
     * Liefert für jede Zeile den vollständigen Bock-Wert.
     */
    private int[] berechneBockVerteilung(int bockWert, int anzahlZeilen) {
        int[] verteilt = new int[anzahlZeilen];
        
        // The value is not split: bockWert 2 over 4 rows gives {2, 2, 2, 2}.
        java.util.Arrays.fill(verteilt, bockWert);
        
        return verteilt;
    }

}
