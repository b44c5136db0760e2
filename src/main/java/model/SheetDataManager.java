package model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Utility-Klasse für Datenoperationen auf Sheet-Objekten.
 * Diese Klasse enthält rein statische Methoden zur Initialisierung und Auswertung von Daten.
 */
public class SheetDataManager {

    private static final int ROWS = 101;
    private static final int COLS = 24;

    private static final int GAME_TYPE_COLUMN_INDEX = 23;

    private static final int IP_COLUMN_INDEX = 21;
    private static final int USER_ID_COLUMN_INDEX = 22;
    private static final int PLAYER_COUNT_COLUMN_INDEX = 9;

    /**
     * Privater Konstruktor verhindert die Instanziierung dieser Utility-Klasse.
     */
    private SheetDataManager() {
        // Verhindert Instanziierung
        throw new AssertionError("SheetDataManager ist eine Utility-Klasse und sollte nicht instanziiert werden.");
    }

    /**
     * Ermittelt die Spielerergebnisse aus dem übergebenen Sheet-Objekt
     * und sortiert diese absteigend nach Punktzahl.
     *
     * @param sheet Eine Instanz der Sheet-Klasse, aus der die Daten gelesen werden.
     * @return Eine Map mit Spielernamen als Schlüssel und Punkten als Integer-Wert,
     * absteigend sortiert. Leer, wenn das Sheet oder der Header null ist.
     */
    public static Map<String, Integer> getSortedSpielerResults(Sheet sheet) {
        Map<String, Integer> sortedResults = new HashMap<>();

        if (sheet == null || sheet.getTableHeader() == null) {
            return sortedResults;
        }

        TableColumnModel columnModel = sheet.getTableHeader().getColumnModel();
        if (columnModel == null) {
            return sortedResults;
        }

        // Player columns 1 to 7 are read, so the header needs at least 8 columns. Otherwise
        // getColumn throws.
        for (int i = 1; i <= 7; i++) {
            TableColumn column = columnModel.getColumn(i);
            if (column == null) continue;

            String playerName = (String) column.getHeaderValue();
            if (playerName == null || playerName.trim().isEmpty()) {
                // A blank header falls back to a numbered name, such as "Spieler 3" for column 3.
                playerName = "Spieler " + i;
            }

            Object pointsObj = sheet.getValueAt(0, i);
            int points = 0;
            if (pointsObj != null) {
                try {
                    // Row 0 holds the totals. A non-integer value such as "12.5" or "" counts as
                    // 0.
                    points = Integer.parseInt(pointsObj.toString());
                } catch (NumberFormatException ignored) {
                    // Keine Ausnahme werfen, bei ungültigem Wert 0 setzen
                }
            }
            // Two columns with the same header name collapse into one entry, and the later
            // column's points win.
            sortedResults.put(playerName, points);
        }

        return sortByValues(sortedResults);
    }


    /**
     * Erzeugt ein vorinitialisiertes DefaultTableModel.
     *
     * @param columnNames Namen der Spalten für das Tabellenmodell.
     * @param ip          IP-Adresse, die in Zelle (0, IP_COLUMN_INDEX) eingetragen wird.
     * @param userId      Benutzer-ID, die in Zelle (0, USER_ID_COLUMN_INDEX) gespeichert wird.
     * @return Ein neues DefaultTableModel mit standardisierten Startwerten.
     */
    public static DefaultTableModel buildInitialTableModel(Object[] columnNames, String ip, String userId) {
        // A null argument falls back to the sheet's initial column names. Each optional cell below
        // is written only if that column exists.
        Object[] cols = (columnNames != null) ? columnNames : Sheet.getInstance().getInitialColumnNames();
        Object[][] data = new Object[ROWS][cols.length];

        for (int i = 0; i < ROWS; i++) {
            Arrays.fill(data[i], "");
        }
        // Row 0 is the summary row, and rows 1 to 100 get the numbers 1 to 100 in column 0.
        for (int i = 0; i < ROWS - 1; i++) {
            data[i + 1][0] = i + 1; // Zeilenindizierung ab 1
        }
        if (cols.length > 0) data[0][0] = "Ʃ";
        if (cols.length > 10) data[0][10] = "Ʃ";
        // The player count is stored as the string "5", not an Integer.
        if (cols.length > PLAYER_COUNT_COLUMN_INDEX) data[0][PLAYER_COUNT_COLUMN_INDEX] = "5";

        if (cols.length > IP_COLUMN_INDEX) data[0][IP_COLUMN_INDEX] = ip;
        if (cols.length > USER_ID_COLUMN_INDEX) data[0][USER_ID_COLUMN_INDEX] = userId;
        if (cols.length > GAME_TYPE_COLUMN_INDEX) data[0][GAME_TYPE_COLUMN_INDEX] = "Doppelkopf";

        return new DefaultTableModel(data, cols);
    }

    /**
     * Hilfsmethode zum Sortieren einer Map nach den Werten absteigend.
     *
     * @param map Die zu sortierende Map.
     * @return Die Map als LinkedHashMap mit Werten absteigend sortiert.
     */
    private static <K extends Comparable<? super K>, V extends Comparable<? super V>> Map<K, V> sortByValues(Map<K, V> map) {
        if (map == null || map.isEmpty()) {
            return new LinkedHashMap<>();
        }
        List<Map.Entry<K, V>> list = new ArrayList<>(map.entrySet());
        // Sorts in descending order of value. Entries with equal values keep the order the input
        // map iterates in, which is unspecified for a HashMap.
        list.sort((o1, o2) -> o2.getValue().compareTo(o1.getValue()));
        Map<K, V> result = new LinkedHashMap<>();
        for (Map.Entry<K, V> entry : list) {
            result.put(entry.getKey(), entry.getValue());
        }
        return result;
    }

    /**
     * Initialisiert ein bestehendes Sheet-Objekt mit Standardwerten.
     *
     * @param sheet Das zu initialisierende Sheet-Objekt.
     * @param ip    Die IP-Adresse, die in das Sheet eingetragen wird.
     * @param userId Die Benutzer-ID, die ins Sheet eingetragen wird.
     */
    public static void initializeRowData(Sheet sheet, String ip, String userId) {
        // Overwrites the first 101 rows and 24 columns in place, so the sheet must be at least
        // that large. The cells written afterward match the cells buildInitialTableModel fills.
        if (sheet == null) return;

        // Daten zurücksetzen
        for (int i = 0; i < ROWS; i++) {
            for (int j = 0; j < COLS; j++) {
                sheet.setValueAt("", i, j);
            }
        }

        // Zeilenindizes eintragen
        for (int i = 0; i < ROWS - 1; i++) {
            sheet.setValueAt(i + 1, i + 1, 0);
        }

        sheet.setValueAt("Ʃ", 0, 0);
        sheet.setValueAt("Ʃ", 0, 10);
        sheet.setValueAt("5", 0, PLAYER_COUNT_COLUMN_INDEX);

        sheet.setValueAt(ip, 0, IP_COLUMN_INDEX);
        sheet.setValueAt(userId, 0, USER_ID_COLUMN_INDEX);
        sheet.setValueAt("Doppelkopf", 0, GAME_TYPE_COLUMN_INDEX);
    }

}
