package util;

import java.util.Map;

import javax.swing.JTable;
import javax.swing.table.TableColumnModel;

import model.Sheet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility-Klasse für das Konvertieren von JTable-Daten in JSON-Format.
 * Ermöglicht die Übertragung von Spieldaten zwischen Swing-Client und Web-API.
 */
public class TableToJson 
{

    private static final Logger LOG = LoggerFactory.getLogger(TableToJson.class);

    /**
     * Konvertiert Daten aus einer JTable in ein JSON-Objekt.
     * 
     * @param table Die zu konvertierende Tabelle (vorzugsweise eine Sheet-Instanz)
     * @return JSONObject mit den Daten der Tabelle
     */
    public static JSONObject convertTableToJson(JTable table) {
        JSONObject jsonTable = new JSONObject();

        // Erstelle das Header-Feld mit den Spaltennamen
        String[] headerNames = new String[table.getColumnCount()];
        JSONArray headerJson = new JSONArray();
        TableColumnModel columnModel = table.getColumnModel();
        for (int i = 0; i < columnModel.getColumnCount(); i++) {
            Object headerValue = columnModel.getColumn(i).getHeaderValue();
            headerNames[i] = headerValue != null ? headerValue.toString() : "";
            headerJson.put(headerValue);
        }
        jsonTable.put("header", headerJson);

        // Erstelle das Rows-Feld
        JSONArray rowsJson = new JSONArray();
        for (int r = 0; r < table.getRowCount(); r++) {
            JSONObject rowJson = new JSONObject();
            for (int c = 0; c < table.getColumnCount(); c++) {
                Object cellValue = table.getValueAt(r, c);
                // Speichere Zellenwerte unter dem entsprechenden Spaltennamen
                if (cellValue == null) {
                    // JSONObject.put with a null value removes the key, so NULL keeps the column
                    // present as a JSON null.
                    rowJson.put(headerNames[c], JSONObject.NULL);
                } else {
                    // If two headers share a name, the later column overwrites the earlier one in
                    // the row.
                    rowJson.put(headerNames[c], cellValue);
                }
            }
            rowsJson.put(rowJson);
        }
        jsonTable.put("rows", rowsJson);
        
        // Speziell für Sheet-Objekte: Füge wichtige Eigenschaften hinzu
        JSONObject metaData = new JSONObject();
        // Wenn ein Sheet übergeben wurde, direkt die Spieleranzahl verwenden
        metaData.put("spielerAnzahl", table instanceof Sheet ? 
                    ((Sheet)table).getSpielerAnzahl() : 
                    table.getColumnCount() > 7 ? 7 : table.getColumnCount() - 1);
        metaData.put("timestamp", System.currentTimeMillis());
        jsonTable.put("meta", metaData);

        return jsonTable;
    }
    
    /**
     * Erstellt ein kompaktes JSON-Objekt mit allen relevanten Spieldaten.
     * 
     * @param table Die zu konvertierende Tabelle
     * @return JSONObject mit kompakten Spieldaten
     */
    public static JSONObject createCompactGameDataJson(JTable table) {
        JSONObject gameData = new JSONObject();
        
        // Spieleranzahl
        int spielerAnzahl = table instanceof Sheet ? 
                    ((Sheet)table).getSpielerAnzahl() : 
                    table.getColumnCount() > 7 ? 7 : table.getColumnCount() - 1;
        // Without a Sheet, the count is the column count minus one, capped at 7; e.g. 5 columns
        // give 4 and 10 give 7. The meta block above uses the same rule.
        gameData.put("spielerAnzahl", spielerAnzahl);
        
        // Spielernamen
        JSONObject players = new JSONObject();
        TableColumnModel columnModel = table.getColumnModel();
        // Reads columns 1 to 7, or as many as a narrower plain table has, so the headers must not
        // be null.
        for (int i = 1; i <= 7 && i < columnModel.getColumnCount(); i++) {
            players.put(columnModel.getColumn(i).getHeaderValue().toString(), columnModel.getColumn(i).getHeaderValue());
        }
        gameData.put("players", players);
        
        // Spielerwerte
        if (table instanceof Sheet) {
            // Spielerergebnisse
            JSONObject playerScores = new JSONObject();
            // JSONObject does not keep insertion order, so the map's sorting is not reflected in
            // the output.
            Map<String, Integer> sortedResults = ((Sheet)table).getSortedSpielerResults();
            // Konvertiere Map-Entrys in JSON-kompatible Struktur
            for (Map.Entry<String, Integer> entry : sortedResults.entrySet()) {
                playerScores.put(entry.getKey(), entry.getValue());
            }
            gameData.put("playerScores", playerScores);
            
            // Spielerbilder (Spielernamen in lowercase für die URL)
            JSONObject playerImages = new JSONObject();
            for (Map.Entry<String, Integer> entry : sortedResults.entrySet()) {
                String playerName = entry.getKey();
                // Names that differ only in case map to the same path.
                playerImages.put(playerName, "/api/playerimages/" + playerName.toLowerCase());
            }
            gameData.put("playerImages", playerImages);
            
            // Ausstiegs-Zeilen für Spieler, die das Spiel verlassen haben
            JSONObject leftPlayerExitRows = new JSONObject();
            Map<String, Integer> exitRows = ((Sheet)table).getLeftPlayerExitRows();
            for (Map.Entry<String, Integer> entry : exitRows.entrySet()) {
                leftPlayerExitRows.put(entry.getKey(), entry.getValue());
            }
            gameData.put("leftPlayerExitRows", leftPlayerExitRows);
        }
        
        // Spieltyp-Liste
        JSONArray gameTypes = new JSONArray();
        String[] spielTypes = getGameTypesFromSheet();
        for (String gameType : spielTypes) {
            gameTypes.put(gameType);
        }
        gameData.put("gameTypes", gameTypes);
        
        // Spieldaten ab Zeile 1
        JSONArray spielDaten = new JSONArray();
        // Row 0 is skipped, as is any row whose first column is empty.
        for (int r = 1; r < table.getRowCount(); r++) {
            // Prüfe, ob die Zeile Spieldaten enthält
            Object rowLabel = table.getValueAt(r, 0);
            if (rowLabel == null || rowLabel.toString().trim().isEmpty()) {
                continue; // Überspringe leere Zeilen
            }
            
            JSONObject gameRow = new JSONObject();
            gameRow.put("row", rowLabel);
            
            // Spieler Spalten
            JSONObject playerValues = new JSONObject();
            for (int i = 1; i <= 7 && i < table.getColumnCount(); i++) {
                Object value = table.getValueAt(r, i);
                playerValues.put(columnModel.getColumn(i).getHeaderValue().toString(), value != null ? value.toString() : "");
            }
            gameRow.put("playerValues", playerValues);
            
            // Bock bis Bock 12
            JSONArray boecke = new JSONArray();
            // Columns 11 to 22 inclusive, so every row gets exactly 12 entries; empty, missing or
            // non-numeric cells count as 0.
            for (int i = 11; i <= 22; i++) {
                Object value = i < table.getColumnCount() ? table.getValueAt(r, i) : null;
                if (value != null && !value.toString().trim().isEmpty()) {
                    try {
                        boecke.put(Integer.parseInt(value.toString().trim()));
                    } catch (NumberFormatException e) {
                        boecke.put(0);
                    }
                } else {
                    boecke.put(0);
                }
            }
            gameRow.put("boecke", boecke);
            
            // Spieltyp
            Object gameType;
            if (table instanceof Sheet) {
                gameType = table.getValueAt(r, Sheet.SheetColumns.SPIELTYP.getIndex());
            } else {
                // Without a Sheet, the game type is taken from the last column.
                gameType = table.getValueAt(r, table.getColumnCount() - 1);
            }
            gameRow.put("gameType", gameType != null ? gameType.toString() : "");
            
            spielDaten.put(gameRow);
        }
        gameData.put("gameData", spielDaten);
        
        // Finde erste leere Zeile für Ansage-Buttons und speichere sie
        int lastRow = 1;
        int currentRow = 0;

        // Bestimme den Anchor für ADDS im Sheet und ermittle die zuletzt gespielte Zeile davor
        if (table instanceof Sheet) {
            Sheet sheet = (Sheet) table;
            int anchor = sheet.getNextActiveRowForAddsFromEnd();
            if (anchor <= 0) {
                anchor = 1; // Frühe Spiele: Start bei Zeile 1
            }
            lastRow = anchor;
            // Vorherige gespielte Zeile als aktueller Spielrundenstand
            currentRow = sheet.findPreviousPlayedGameRow(lastRow);
        } else {
            // Für andere Tabellentypen: klassische Logik beibehalten
            for (int r = 1; r < Math.min(table.getRowCount(), 100); r++) {
                // Spalte 9 leer: Zeile noch nicht gespielt
                Object score = table.getColumnCount() > 9 ? table.getValueAt(r, 9) : null;
                if (score == null || score.toString().trim().isEmpty()) {
                    lastRow = r;
                    break;
                }
            }
            currentRow = Math.max(0, lastRow - 1);
        }

        // currentRow was derived before this clamp to 1 to 100, so the clamp does not change it.
        if (lastRow < 1) {
            lastRow = 1;
        }
        if (lastRow > 100) {
            lastRow = 100;
        }

        // Gebe den aktuellen Wert zurück
        gameData.put("nextRow", lastRow);
        gameData.put("currentGameRow", currentRow);
            // Bestimme den aktuellen und den nächsten Geber
            if (table instanceof Sheet) {
                Sheet sheet = (Sheet) table;
                LOG.debug("TableToJson: currentGameRow={}, nextRow={}, spielerAnzahl={}", 
                         currentRow, lastRow, spielerAnzahl);
                // A failure is logged and leaves currentDealer and nextDealer absent; with
                // currentRow 0, currentDealer is never set.
                try {
                    if (currentRow > 0) {
                        String currentDealerName = sheet.getDealerNameForGameRow(currentRow);
                        gameData.put("currentDealer", currentDealerName);
                        LOG.debug("TableToJson: currentDealerName={}", currentDealerName);
                    }
                    // Ermittle den Geber für die neue Spielrunde (lastRow)
                    if (lastRow > 0) {
                        String nextDealerName = sheet.getDealerNameForGameRow(lastRow);
                        gameData.put("nextDealer", nextDealerName);
                        LOG.debug("TableToJson: nextDealerName={}", nextDealerName);
                    }
                } catch (Exception ex) {
                    LOG.warn("Fehler bei der Berechnung der Geber-Informationen", ex);
                }
            }
        
        return gameData;
    }
    
    /**
     * Hilfsmethode, die die verfügbaren Spieltypen liefert
     */
    private static String[] getGameTypesFromSheet() {
        // Statische Liste der Spieltypen
        try {
            // A fixed list that does not depend on the table passed in.
            return new String[] { "", "Normal", "Hochzeit-mit-Partner", "Solo-Schellen",
                    "Solo-Herz", "Solo-Grün", "Solo-Kreuz", "Solo-Trumpf",
                    "Solo-Fleischlos", "Solo-Damen", "Solo-Buben",
                    "Solo-Damen-Buben", "3-Trumpf-abgeben" };
        } catch (Exception e) {
            // Fallback bei Fehler
            return new String[] { "Normal", "Solo", "Hochzeit" };
        }
    }
}
