/*
 * Sizes, colors and labels the 24 columns of a Sheet table. configureColumns turns a fixed base
 * width per column index into a pixel width, using the table scale from ResolutionManager.
 * setupHeaders makes sure the column model and the column names both hold 24 entries before it
 * writes the header values. initializeCellRenderers installs one centering renderer that asks
 * calculateCellColors for each cell's background and foreground. Those colors depend on the row's
 * place in its player cycle, the column group, selection, left-player exit marks and the sign of
 * Integer values, with a separate palette chosen whenever GameStatsTheme reports a dark theme.
 */
package util.ui;

import java.awt.Color;
import java.awt.Component;
import java.util.Collections;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import model.Sheet;

import org.slf4j.LoggerFactory;

/**
 * Helper-Klasse für UI-Funktionen des Sheets.
 * Diese Klasse beinhaltet die Methoden für Spaltenbreiten, Renderer und Header.
 */
public class SheetUIHelper {

    // Farb-Konstanten für die Zellen
    private static final Color SELECTED_COLOR = new Color(0xADFFB2); // Auswahl (helles Grün)
    private static final Color LIGHT_GRAY_COLOR = Color.lightGray; // Hellgrau für Trennzeilen
    private static final Color SPIELWERT_COLOR = new Color(0xFFFFCC); // Hellgelb für Spielwerte (heller Gelbton)
    /**
     * Background of the Nr., Wert and Böcke columns on game rows.
     */
    private static final Color SPECIAL_COLUMN_COLOR = new Color(0xC7DCF1);
    /**
     * Background for cells flagged by the sheet's left-player exit rows. It is painted over the
     * row and column colors unless the cell is selected.
     */
    private static final Color PLAYER_LEFT_MARK_COLOR = new Color(0xF6C6C6);
    private static final Color NEGATIVE_VALUE_COLOR = Color.red; // Rot für negative Werte
    private static final Color DEFAULT_TEXT_COLOR = Color.black; // Standard-Textfarbe
    // Breitenbasis und sichtbare Mindestbreite der Nummerierungsspalte ("Nr.").
    private static final int NUMBER_COLUMN_BASE_WIDTH = 85;
    /**
     * Lower bound for the Nr. column. computeNumberColumnWidth never returns less, so at scales up
     * to about 1.02 the column is exactly 87 px wide.
     */
    private static final int NUMBER_COLUMN_MIN_VISIBLE_WIDTH = 87;

    /**
     * Dark-theme counterparts, used in place of the constants above whenever GameStatsTheme
     * reports a dark theme.
     */
    private static final Color DARK_SELECTED_COLOR = new Color(0x4D7F52);
    private static final Color DARK_LIGHT_GRAY_COLOR = new Color(0x3C3F41);
    private static final Color DARK_SPIELWERT_COLOR = new Color(0x5F5F2D);
    private static final Color DARK_SPECIAL_COLUMN_COLOR = new Color(0x2D4356);
    private static final Color DARK_PLAYER_LEFT_MARK_COLOR = new Color(0x7A4141);
    private static final Color DARK_NEGATIVE_VALUE_COLOR = new Color(0xFF6B68);
    private static final Color DARK_DEFAULT_TEXT_COLOR = new Color(0xF2F2F2);

    /**
     * Konfiguriert die Spaltenbreiten für alle relevanten Spalten in der Tabelle.
     * Berücksichtigt die Skalierungsfaktoren des aktuellen Auflösungsprofils.
     */
    public static void configureColumns(Sheet sheet) {
        // The scale is read once per call, so calling this again after the resolution profile
        // changes re-applies every width.
        ResolutionManager rm = ResolutionManager.getInstance();
        double tableScale = rm.getTableScale();

        System.out.println("DEBUG: SheetUIHelper.configureColumns() aufgerufen mit tableScale = " + tableScale);
        System.out.println("DEBUG: Tabelle hat " + sheet.getColumnCount() + " Spalten");

        // Each column index matches at most one of the branches below, and indexes past 23 keep
        // their current widths.
        for (int i = 0; i < sheet.getColumnCount(); i++) {
            TableColumn column = sheet.getColumnModel().getColumn(i);
            System.out.println("DEBUG: Setze Breite für Spalte " + i);

            // Basisbreiten mit Skalierungsfaktor multiplizieren
            if (i == 0) {
                // Erste Spalte ("Nr.") enger halten
                int scaledNumberColumnWidth = computeNumberColumnWidth(tableScale);
                // The minimum is the fixed 87 px while max, preferred and width follow the scale.
                // For example, scale 1.5 gives round(127.5) = 128, so the user can shrink the
                // column to 87 but cannot widen it past 128.
                int minVisibleWidth = getNumberColumnMinimumWidth();
                column.setMinWidth(minVisibleWidth);
                column.setMaxWidth(scaledNumberColumnWidth);
                column.setPreferredWidth(scaledNumberColumnWidth);
                column.setWidth(scaledNumberColumnWidth);
                System.out.println("DEBUG: Spalte Nr " + i + " setMinWidth/MaxWidth/PreferredWidth/Width = " + scaledNumberColumnWidth
                        + " (min sichtbar: " + minVisibleWidth + ")");
            }
            // Player columns - skaliert
            if (i >= 1 && i <= 7) {
            	// The base width comes from the resolution profile and is scaled with truncation.
            	// For example, 230 at scale 1.25 gives 287 (287.5 cut down), and 263 at scale 1.0
            	// stays 263. Only a maximum is set, so these columns can still be narrowed.
            	int baseWidth = getPlayerColumnBaseWidth(rm.getCurrentProfile());
            	int scaledWidth = (int)(baseWidth * tableScale);
            	column.setMaxWidth(scaledWidth);
            	column.setPreferredWidth(scaledWidth);
            	column.setWidth(scaledWidth); // WICHTIG für sofortige Breitenübernahme
            	System.out.println("DEBUG: Spalte SP" + i + " " + i + " setMaxWidth/PreferredWidth/Width = " + scaledWidth + " (unscaled: " + baseWidth + ")");
            }
            if (i == 8) {
                // Wert (208), Spiel(er) (140) and Böcke (144) are scaled and truncated the same
                // way, and only their maximum is capped.
                int scaledWidth = (int)(208 * tableScale);
                column.setMaxWidth(scaledWidth);
                column.setPreferredWidth(scaledWidth);
                column.setWidth(scaledWidth); // WICHTIG für sofortige Breitenübernahme
                System.out.println("DEBUG: Spalte Wert " + i + " setMaxWidth/PreferredWidth/Width = " + scaledWidth);
            }
            if (i == 9) {
                int scaledWidth = (int)(140 * tableScale);
                column.setMaxWidth(scaledWidth);
                column.setPreferredWidth(scaledWidth);
                column.setWidth(scaledWidth); // WICHTIG für sofortige Breitenübernahme
                System.out.println("DEBUG: Spalte Spiel(er) " + i + " setMaxWidth/PreferredWidth/Width = " + scaledWidth);
            }
            if (i == 10) {
                int scaledWidth = (int)(144 * tableScale);
                column.setMaxWidth(scaledWidth);
                column.setPreferredWidth(scaledWidth);
                column.setWidth(scaledWidth); // WICHTIG für sofortige Breitenübernahme
                System.out.println("DEBUG: Spalte Böcke " + i + " setMaxWidth/PreferredWidth/Width = " + scaledWidth);
            }
            // Bock-Spalten B1..B12
            if (i >= 11&& i <= 22) {
                // The twelve Bock columns share one narrow base of 35, e.g. 43 px at scale 1.25
                // (43.75 truncated).
                int scaledWidth = (int)(35 * tableScale);
                column.setMaxWidth(scaledWidth);
                column.setPreferredWidth(scaledWidth);
                column.setWidth(scaledWidth); // WICHTIG für sofortige Breitenübernahme
                System.out.println("DEBUG: Spalte B" + (i-10) + " " + i + " setMaxWidth/PreferredWidth/Width = " + scaledWidth);
            }
            if (i == 23) {
                int baseValue = 480;
                int scaledWidth = (int)(baseValue * tableScale);
                column.setMaxWidth(scaledWidth);
                // Spieltyp is the only scaled column pinned from both sides. Because min equals
                // max, neither a user drag nor table auto-resizing can change its width; at scale
                // 1.0 it is fixed at 480.
                column.setMinWidth(scaledWidth);
                column.setPreferredWidth(scaledWidth);
                column.setWidth(scaledWidth); // WICHTIG für sofortige Breitenübernahme
                System.out.println("DEBUG: Spalte Spieltyp " + i + " setMaxWidth/MinWidth/PreferredWidth/Width = " + scaledWidth + " (unscaled: " + baseValue + ")");
            }
        }
        System.out.println("DEBUG: SheetUIHelper.configureColumns() abgeschlossen");
    }

    /**
     * Maps the resolution profile to the unscaled player column width: the UHD profile gets 263
     * and every other profile 230.
     */
    private static int getPlayerColumnBaseWidth(ResolutionManager.ResolutionProfile profile) {
        switch (profile) {
            case UHD_3840x2160:
                return 263;
            case COMPACT_1600x900:
                return 230; // keine Verkleinerung
            default:
                return 230;
        }
    }
    
    /**
     * Initialisiert die Cell-Renderer für die Tabelle.
     * Alle Spalten ab der zweiten teilen sich einen zentrierenden Renderer.
     */
    public static void initializeCellRenderers(Sheet sheet) {
        // The border and grid color are read from the theme once here and captured by the
        // renderer, so a theme switch only changes them after this method runs again.
        Border cellBorder = createDefaultCellBorder();
        // A single renderer instance serves all columns from index 1 on. Swing reuses it as a
        // stamp for every cell, so each call sets text, alignment, border and both colors again.
        DefaultTableCellRenderer centerRenderer = new DefaultTableCellRenderer() {
            private static final long serialVersionUID = 1L;
            
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                                                          boolean hasFocus, int row, int column) {
                // super is called first so its selection and focus defaults are set; the sheet's
                // own text, border and colors below then overwrite them.
                super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                setText(String.valueOf(value));
                setHorizontalAlignment(SwingConstants.CENTER);
                setBorder(cellBorder);
                // Forces the computed background to be painted.
                setOpaque(true);

                CellColors colors = calculateCellColors(sheet, row, column, value, isSelected);
                setBackground(colors.getBackground());
                setForeground(colors.getForeground());

                return this;
            }
        };
        
        // The loop starts at 1, so the Nr. column keeps whatever renderer it already has and is
        // not colored through this renderer.
        for (int i = 1; i < sheet.getColumnCount(); i++) {
            sheet.getColumnModel().getColumn(i).setCellRenderer(centerRenderer);
        }
        
        sheet.setShowGrid(true);
        sheet.setGridColor(GameStatsTheme.getInstance().isDarkTheme()
                ? new Color(60, 63, 65)
                : new Color(220, 220, 220));
    }
    
    /**
     * Erstellt einen Standard-Rahmen für Zellen
     */
    public static Border createDefaultCellBorder() {
        // A one-pixel matte line sits on the bottom and right edges only, so neighbouring cells
        // form single grid lines. Inside it is padding of 1 px vertically and 3 px horizontally.
        // The theme color is read when the border is built.
        return BorderFactory.createCompoundBorder(
            BorderFactory.createMatteBorder(0, 0, 1, 1,
                GameStatsTheme.getInstance().isDarkTheme()
                    ? new Color(60, 63, 65)
                    : new Color(220, 220, 220)),
            BorderFactory.createEmptyBorder(1, 3, 1, 3));
    }

    /**
     * Berechnet die normalisierte Breite der Nummerierungsspalte fuer eine
     * gegebene Render-Skalierung.
     */
    public static int computeNumberColumnWidth(double tableScale) {
        // Rounds the scaled base and never goes below the minimum visible width. For example,
        // scale 1.0 gives max(87, 85) = 87 and scale 2.0 gives 170.
        return Math.max(NUMBER_COLUMN_MIN_VISIBLE_WIDTH,
                (int) Math.round(NUMBER_COLUMN_BASE_WIDTH * tableScale));
    }

    /**
     * Liefert die kleinste noch visuell gut lesbare Breite fuer die Nummerierungsspalte.
     */
    public static int getNumberColumnMinimumWidth() {
        return NUMBER_COLUMN_MIN_VISIBLE_WIDTH;
    }

    /**
     * Hilfsklasse zur Repräsentation von Zellfarben.
     */
    public static final class CellColors {
        private final Color background;
        private final Color foreground;

        /**
         * Immutable pair returned by calculateCellColors; the renderer copies both values onto
         * itself.
         */
        public CellColors(Color background, Color foreground) {
            this.background = background;
            this.foreground = foreground;
        }

        public Color getBackground() {
            return background;
        }

        public Color getForeground() {
            return foreground;
        }
    }
    
    /**
     * Berechnet die Farben für eine bestimmte Zelle.
     *
     * @param sheet        Die Tabelle.
     * @param row          Die Zeile.
     * @param column       Die Spalte.
     * @param value        Der Wert der Zelle.
     * @param isSelected   Ob die Zelle selektiert ist.
     * @return Ein Objekt mit der korrekten Hintergrund- und Textfarbe.
     */
    public static CellColors calculateCellColors(Sheet sheet, int row, int column, Object value, boolean isSelected) {
        // Rows whose index is a multiple of the player count are divider rows. With 4 players
        // these are rows 0, 4 and 8, and row 0 is always one.
        boolean isSpielTeilerzeile = (row % sheet.getSpielerAnzahl() == 0);
        boolean isSonderspalte = (column == 8 || column == 10 || column == 0); // "Wert", "Böcke" und "Nr."
        boolean isSpieleSpalte = (column == 9);
        // Every column above 10 counts here, which covers the Bock columns 11 to 22 and column 23
        // as well.
        boolean isBockSpalte = (column > 10);
        boolean isSpieltypSpalte = (column == 23);

        boolean isDarkTheme = GameStatsTheme.getInstance().isDarkTheme();
        // Starting background is the sheet's own, kept whenever no rule below applies.
        Color bgColor = sheet.getBackground();
        Color fgColor = isDarkTheme ? DARK_DEFAULT_TEXT_COLOR : DEFAULT_TEXT_COLOR;

        // Standard-Zeilenfärbung
        if (isSpielTeilerzeile) {
            // Priority runs divider row, then selection, then column group. Only game rows (row >
            // 0) get column-group colors.
            bgColor = isDarkTheme ? DARK_LIGHT_GRAY_COLOR : LIGHT_GRAY_COLOR;
        } else if (isSelected) {
            bgColor = isDarkTheme ? DARK_SELECTED_COLOR : SELECTED_COLOR;
        } else {
            // The Spiel(er), Bock and Spieltyp columns get the data-entry background.
            boolean isDataEntryColumn = (isSpieleSpalte || isBockSpalte || isSpieltypSpalte);

            if (row > 0) { // Ab der ersten Spielzeile
                if (isDataEntryColumn) {
                    bgColor = isDarkTheme ? DARK_SPIELWERT_COLOR : SPIELWERT_COLOR; // Freigegebene Spalten
                } else if (isSonderspalte) {
                    bgColor = isDarkTheme ? DARK_SPECIAL_COLUMN_COLOR : SPECIAL_COLUMN_COLOR; // Nr-, Wert- und Böcke-Spalte
                } else {
                    bgColor = sheet.getBackground(); // Für alle anderen Spalten
                }
            }
        }

        // Spieler-Abgang-Markierung
        Map<String, Integer> leftPlayerExitRows = Collections.emptyMap();
        boolean shouldPaintLeftPlayerMark = false;
        boolean hasLeftPlayerMarkerInRow = false;

        // Exit marks are looked up only on game rows, and only for the Nr. and player columns. All
        // other cells skip the sheet's map entirely.
        if (row > 0) {
            boolean isPlayerSpalteMitAbgangMarkierung =
                    column == 0
                    || (column >= Sheet.SheetColumns.SP1.getIndex() && column <= Sheet.SheetColumns.SP7.getIndex());
            if (isPlayerSpalteMitAbgangMarkierung) {
                // A player column is marked when its own cell is flagged. The Nr. column is marked
                // when any player cell in the same row is flagged, so the row number is
                // highlighted too.
                leftPlayerExitRows = sheet.getLeftPlayerExitRowsView();
                shouldPaintLeftPlayerMark = column != 0
                        && sheet.isPlayerLeftExitMarkedCell(leftPlayerExitRows, row, column);
                hasLeftPlayerMarkerInRow = column == 0
                        && hasPlayerLeftMarkerInRow(sheet, leftPlayerExitRows, row);
            }
        }

        // The exit mark overrides every background set above, divider rows included, except when
        // the cell is selected.
        if (!isSelected && (shouldPaintLeftPlayerMark || hasLeftPlayerMarkerInRow)) {
            bgColor = isDarkTheme ? DARK_PLAYER_LEFT_MARK_COLOR : PLAYER_LEFT_MARK_COLOR;
        }

        // Only Integer values turn the text red; negative Long, Double or string values keep the
        // default text color.
        if (value instanceof Integer && (Integer) value < 0) {
            fgColor = isDarkTheme ? DARK_NEGATIVE_VALUE_COLOR : NEGATIVE_VALUE_COLOR;
        }

        return new CellColors(bgColor, fgColor);
    }

    /**
     * Scans SP1 through SP7 and stops at the first flagged cell. An empty map or a non-game row
     * returns false without asking the sheet.
     */
    private static boolean hasPlayerLeftMarkerInRow(Sheet sheet, Map<String, Integer> leftPlayerExitRows, int row) {
        if (row <= 0 || leftPlayerExitRows.isEmpty()) {
            return false;
        }
        for (int col = Sheet.SheetColumns.SP1.getIndex();
                col <= Sheet.SheetColumns.SP7.getIndex();
                col++) {
            if (sheet.isPlayerLeftExitMarkedCell(leftPlayerExitRows, row, col)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Initialisiert den Table-Header mit den Spaltennamen.
     */
    public static void setupHeaders(Sheet sheet) {
        // Sicherstellen, dass die Spalten automatisch vom Modell erstellt werden
        sheet.setAutoCreateColumnsFromModel(true);
        
        // Sicherstellen, dass genug Spalten im ColumnModel vorhanden sind
        int modelColumnCount = sheet.getColumnModel().getColumnCount();
        // Any column count other than 24 replaces the column model with an empty one and rebuilds
        // the columns from the table model. That drops widths and renderers set earlier, so
        // configureColumns and initializeCellRenderers have to run after this method.
        if (modelColumnCount != 24) {
            LoggerFactory.getLogger("GAMESTATS").warn(
                "Warnung in setupHeaders: Spaltenanzahl im Modell (" + modelColumnCount + 
                ") stimmt nicht mit der erwarteten Anzahl (" + 24 + ") überein. Korrigiere...");
            
            // Korrigiere die Anzahl der Spalten im Modell
            sheet.setColumnModel(new DefaultTableColumnModel());
            sheet.createDefaultColumnsFromModel();
        }
        
        // StandardHeader-Einstellungen
        JTableHeader header = sheet.getTableHeader();
        // The header's column model is fetched after the possible rebuild, so it refers to the
        // current columns.
        TableColumnModel headerColumnModel = header.getColumnModel();
        
        // Spaltennamen und Modell verwenden
        Object[] sheetColumnNames = sheet.getColumnNames();
        // Names are reloaded from the initial list when their count is off. A count that is still
        // wrong is only logged, and the method carries on.
        if (sheetColumnNames.length != 24) {
            // Lade explizit die initialen Spaltennamen
            sheet.setColumnNames(sheet.getInitialColumnNames());
            
            // Aktualisiere die Referenz nach dem Setzen
            sheetColumnNames = sheet.getColumnNames();
            
            // Kritische Prüfung: Wenn die Anzahl immer noch nicht korrekt ist
            if (sheetColumnNames.length != 24) {
                LoggerFactory.getLogger("GAMESTATS").error(
                    "Fehler in setupHeaders: Anzahl der Spaltennamen (" + sheetColumnNames.length + 
                    ") stimmt nicht mit der erwarteten Anzahl (" + 24 + ") überein.");
            }
        }

        // The loop bound is the smaller of the name count and the header column count. A mismatch
        // therefore leaves extra columns unlabeled or extra names unused instead of indexing past
        // either end.
        int safeCount = Math.min(sheetColumnNames.length, headerColumnModel.getColumnCount());
        for (int i = 0; i < safeCount; i++) {
            try {
                headerColumnModel.getColumn(i).setHeaderValue(sheetColumnNames[i]);
            } catch (ArrayIndexOutOfBoundsException e) {
                LoggerFactory.getLogger("GAMESTATS").error("Fehler beim Setzen des Spaltennamens für Spalte " + i + ": " + e.getMessage());
            }
        }
        
        // Repaint makes the new header values show at once.
        header.repaint();
    }

}
