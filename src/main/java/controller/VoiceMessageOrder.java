package controller;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import javax.swing.SwingUtilities;
import javax.swing.table.TableColumnModel;

import model.Sheet;

import org.json.JSONObject;

import view.Center;
import view.Platzierung;

/**
 * Turns one approved voice command, given as JSON, into an edit of the score sheet. Nothing is
 * parsed until run is called.
 */
public class VoiceMessageOrder {
    private String action;
    private JSONObject json;
    private int rowID4Action;
    private Sheet sheet;
    
    // Spiel-Daten aus JSON
    private String spielTyp;
    private String spielWert;
    private int spielerAnzahl;
    private boolean isApproved;
    private String spieler1Kuerzel;
    private String spieler2Kuerzel;
    private int boecke;
    
    // --- SPITZNAMEN/KÜRZEL MAPPING ---
    /**
     * Map: Spitzname → Kürzel
     * 
     * Wird verwendet, um Spracheingaben auf die Kürzel in den Column Headers aufzulösen.
     */
    private static final Map<String, String> SPITZNAME_ZU_KUERZEL = new HashMap<>();
    
    static {
        // → MAK
        SPITZNAME_ZU_KUERZEL.put("Falke", "MAK");
        SPITZNAME_ZU_KUERZEL.put("falke", "MAK");
        SPITZNAME_ZU_KUERZEL.put("FALKE", "MAK");
        SPITZNAME_ZU_KUERZEL.put("MAK", "MAK");
        SPITZNAME_ZU_KUERZEL.put("mak", "MAK");
        
        // → MOR
        SPITZNAME_ZU_KUERZEL.put("Anton", "MOR");
        SPITZNAME_ZU_KUERZEL.put("anton", "MOR");
        SPITZNAME_ZU_KUERZEL.put("ANTON", "MOR");
        SPITZNAME_ZU_KUERZEL.put("MOR", "MOR");
        SPITZNAME_ZU_KUERZEL.put("mor", "MOR");
        
        // → DOC
        SPITZNAME_ZU_KUERZEL.put("Doc", "DOC");
        SPITZNAME_ZU_KUERZEL.put("doc", "DOC");
        SPITZNAME_ZU_KUERZEL.put("DOC", "DOC");
        SPITZNAME_ZU_KUERZEL.put("Ben", "DOC");
        SPITZNAME_ZU_KUERZEL.put("ben", "DOC");
        SPITZNAME_ZU_KUERZEL.put("BEN", "DOC");
        
        // → TWI
        SPITZNAME_ZU_KUERZEL.put("Lutz", "TWI");
        SPITZNAME_ZU_KUERZEL.put("lutz", "TWI");
        SPITZNAME_ZU_KUERZEL.put("LUTZ", "TWI");
        SPITZNAME_ZU_KUERZEL.put("TWI", "TWI");
        SPITZNAME_ZU_KUERZEL.put("twi", "TWI");
        
        // → SIR
        SPITZNAME_ZU_KUERZEL.put("Sir", "SIR");
        SPITZNAME_ZU_KUERZEL.put("sir", "SIR");
        SPITZNAME_ZU_KUERZEL.put("SIR", "SIR");
        SPITZNAME_ZU_KUERZEL.put("Jonas", "SIR");
        SPITZNAME_ZU_KUERZEL.put("jonas", "SIR");
        SPITZNAME_ZU_KUERZEL.put("JONAS", "SIR");
        
        // → STF
        SPITZNAME_ZU_KUERZEL.put("Rabe", "STF");
        SPITZNAME_ZU_KUERZEL.put("rabe", "STF");
        SPITZNAME_ZU_KUERZEL.put("RABE", "STF");
        SPITZNAME_ZU_KUERZEL.put("STF", "STF");
        SPITZNAME_ZU_KUERZEL.put("stf", "STF");
        
        // → STE
        SPITZNAME_ZU_KUERZEL.put("Ste", "STE");
        SPITZNAME_ZU_KUERZEL.put("ste", "STE");
        SPITZNAME_ZU_KUERZEL.put("STE", "STE");
        
        // → TME
        SPITZNAME_ZU_KUERZEL.put("Anker", "TME");
        SPITZNAME_ZU_KUERZEL.put("anker", "TME");
        SPITZNAME_ZU_KUERZEL.put("ANKER", "TME");
        SPITZNAME_ZU_KUERZEL.put("Berger", "TME");
        SPITZNAME_ZU_KUERZEL.put("berger", "TME");
        SPITZNAME_ZU_KUERZEL.put("BERGER", "TME");
        SPITZNAME_ZU_KUERZEL.put("TME", "TME");
        SPITZNAME_ZU_KUERZEL.put("tme", "TME");
    }

    // --- KONSTRUKTOR mit JSON-Parameter ---
    public VoiceMessageOrder(JSONObject json, int rowID4Action) {
        this.json = json;
        this.rowID4Action = rowID4Action;
    }
    
    // --- INITIALISIERUNG ---
    private void init() {
        // Checked here rather than in the constructor, so a null object is reported only when run
        // is called.
        if (json == null) {
            throw new IllegalArgumentException("VoiceMessageOrder: json must not be null");
        }
        this.sheet = Sheet.getInstance();
        if (!checkJSON()) {
            throw new IllegalArgumentException("json format or content error");
        }
    }
    
    // --- JSON-PRÜFUNG ---
    private boolean checkJSON() {
        boolean result = false;
        this.action = json.get("Action").toString();
        // Approval is a substring test that ignores case, so "Yes" or "yes, please" both pass, and
        // anything else makes init throw. A missing "approved" or "Action" key makes
        // JSONObject.get throw JSONException before any check runs.
        isApproved = json.get("approved").toString().toLowerCase().contains("yes");
        if (!isApproved) {
            return result;
        }
        
        for (String allowedAction : new String[]{"create", "read", "update", "delete"}) {
            // Action names are matched case-sensitively, so "Create" is rejected and init then
            // throws.
            if (action.equals(allowedAction)) {
                extractValuesfromJSON();
                result = true;
                break;
            }
        }
        
        return result;
    }
    
    // --- JSON-WERTE EXTRAHIEREN ---
    /**
     * Extrahiert Daten aus JSON und validiert Spielernamen gegen Sheet-Spalten.
     * 
     * Erwartete Felder:
     * {
     *   "Action": "create",
     *   "approved": "yes",
     *   "Spieltyp": "Normal" oder "Solo-..." etc.,
     *   "Spielwert": "32",
     *   "Spieler1": Spitzname oder Kürzel (z.B. "MAK"),
     *   "Spieler2": Spitzname oder Kürzel (z.B. "MOR", nur für Normal-Spiel),
     *   "Boecke": 2 (optional)
     * }
     */
    private void extractValuesfromJSON() {
        // Replaces the row passed to the constructor. This runs for every accepted action, so
        // read, update and delete also act on the first empty row from the end, not on the
        // constructor's row.
        this.rowID4Action = Sheet.getInstance().getFirstEmptyRowForAddsFromEnd();
        // A missing "Spieltyp" means a normal game, and a missing "Spielwert" writes "0".
        this.spielTyp = json.optString("Spieltyp", "Normal");
        this.spielWert = json.optString("Spielwert", "0");
        this.spielerAnzahl = Sheet.getInstance().getSpielerAnzahl();
        
        // === SPIELER-NAMEN AUS JSON AUFLÖSEN ===
        String spieler1Name = json.optString("Spieler1", "").trim();
        String spieler2Name = json.optString("Spieler2", "").trim();
        
        try {
            // Spitzname/Kürzel nur wenn vorhanden und nicht leer
            this.spieler1Kuerzel = spieler1Name.isEmpty() ? "" : resolveKuerzel(spieler1Name);
            this.spieler2Kuerzel = spieler2Name.isEmpty() ? "" : resolveKuerzel(spieler2Name);
        } catch (IllegalArgumentException e) {
            // Only resolution errors get this prefix. Errors from validatePlayerKuerzel below
            // propagate unchanged.
            throw new IllegalArgumentException("Fehler beim Auflösen der Spielernamen: " + e.getMessage());
        }
        
        // Böcke aus JSON
        this.boecke = json.optInt("Boecke", 0);
        
        // Validiere Parameter basierend auf Spieltyp
        if (!"read".equals(action) && !"delete".equals(action)) {
            validatePlayerKuerzel();
        }
    }
    
    // --- BEFEHL AUSFÜHREN ---
    public void run() {
        // Parsing and validation happen on each call to run, on the caller's thread. A failure
        // throws IllegalArgumentException before any sheet task is queued.
        init();
        switch (action) {
            case "create":
                createSheetRowNewGame();
                break;
            case "read":
                readSheetRow();
                break;
            case "update":
                updateSheetRow();
                break;
            case "delete":
                deleteSheetRow();
                break;
            default:
                Center.getInstance().userWarnung("VoiceMessageOrder: keine valide Action im JSON gefunden", "red");
                break;
        }
    }
    
    // --- CREATE: Neues Spiel eintragen ---
    /**
     * Trägt ein neues Spiel in die Spieler-Columns ein.
     * <p>
     * Für Solo-Spiele: Trägt nur in die Column von Spieler1 ein
     * Für Normal-Spiele: Trägt in beide angegebenen Spieler-Columns ein
     */
    private void createSheetRowNewGame() {
        // This runs later on the Swing event thread, so exceptions here never reach the caller of
        // run; both catch blocks report them to the user instead. Validation errors from init, by
        // contrast, are thrown on the calling thread before anything is queued.
        SwingUtilities.invokeLater(() -> {
            try {
                // Finde erste freie Zeile von unten für neue Spiele
                int firstEmptyRowForAddsFromEnd = sheet.getFirstEmptyRowForAddsFromEnd();
                int skipLeftDealerRows = sheet.skipLeftDealerRows(firstEmptyRowForAddsFromEnd);
                
                // Zero also counts as no free row, so row 0 never receives a game.
                if (skipLeftDealerRows <= 0) {
                    Center.getInstance().userWarnung("Keine freie Zeile für ein neues Spiel gefunden.", "red");
                    return;
                }
                
                // === SPIELER-LOGIK ===
                if (spielTyp.startsWith("Solo-")) {
                    // Solo-Spiel: Nur Spieler1
                    if (spieler1Kuerzel.isEmpty()) {
                        Center.getInstance().userWarnung("Fehler: Solo-Spiel benötigt genau einen Spieler!", "red");
                        return;
                    }
                    
                    int col1 = getColumnIndexForKuerzel(spieler1Kuerzel);
                    // Trage nur in Column des Solo-Spielers ein
                    sheet.setValueAt(spielWert, skipLeftDealerRows, col1);
                    System.out.println(String.format("✓ Solo-Spiel eingetragen: %s (Spalte %d) = %s Punkte", 
                                                    spieler1Kuerzel, col1, spielWert));
                        
                } else {
                    // Normal-Spiel: Spieler1 und Spieler2
                    if (spieler1Kuerzel.isEmpty() || spieler2Kuerzel.isEmpty()) {
                        Center.getInstance().userWarnung("Fehler: Normal-Spiel benötigt zwei Spieler!", "red");
                        return;
                    }
                    
                    // This repeats a check from validatePlayerKuerzel. For solo games
                    // spieler2Kuerzel was already cleared there, so this branch sees two names
                    // only for normal games.
                    if (spieler1Kuerzel.equalsIgnoreCase(spieler2Kuerzel)) {
                        Center.getInstance().userWarnung("Fehler: Spieler1 und Spieler2 dürfen nicht identisch sein!", "red");
                        return;
                    }
                    
                    // Spieler1 und Spieler2 bekommen beide den Spielwert
                    int col1 = getColumnIndexForKuerzel(spieler1Kuerzel);
                    int col2 = getColumnIndexForKuerzel(spieler2Kuerzel);
                    
                    sheet.setValueAt(spielWert, skipLeftDealerRows, col1);
                    sheet.setValueAt(spielWert, skipLeftDealerRows, col2);
                    System.out.println(String.format("✓ Normal-Spiel eingetragen: %s (Spalte %d) + %s (Spalte %d) = je %s Punkte", 
                                                    spieler1Kuerzel, col1, spieler2Kuerzel, col2, spielWert));
                }
                
                
                // === SPIELWERT (Column 9) ===
                sheet.setValueAt(spielWert, skipLeftDealerRows, 9);
                
                // === SPIELTYP in Column 23 ===
                sheet.setValueAt(spielTyp, skipLeftDealerRows, 23);
                
                // === BÖCKE - Column-Logik (B1-B12 = Columns 11-22) ===
                if (boecke > 0) {
                    // Bock counts go into the row after the game, not into the game row. If the
                    // game is on the last row, nothing is written and only the console is told.
                    int targetRow = skipLeftDealerRows + 1; // Nächste Zeile
                    
                    if (targetRow < sheet.getRowCount()) {
                        boolean bockColumnFound = false;
                        
                        // Suche in Columns 11-22 (B1-B12) nach freier Spalte
                        for (int col = 11; col <= 22; col++) {
                            Object existingValue = sheet.getValueAt(targetRow, col);
                            // A null cell or one holding only whitespace counts as free. Columns
                            // map to labels as col - 10, e.g. 11 → B1 and 22 → B12.
                            if (existingValue == null || existingValue.toString().trim().isEmpty()) {
                                // Freie Spalte gefunden!
                                sheet.setValueAt(String.valueOf(boecke), targetRow, col);
                                bockColumnFound = true;
                                System.out.println(String.format("✓ Böcke eingetragen: %d in Zeile %d, Spalte %d (B%d)", 
                                                                boecke, targetRow, col, col - 10));
                                break; // Erste freie Spalte verwenden
                            }
                        }
                        
                        if (!bockColumnFound) {
                            System.err.println("⚠ Warnung: Keine freie Spalte für Böcke gefunden (alle B1-B12 belegt)");
                            Center.getInstance().userWarnung("Warnung: Keine freie Böcke-Spalte gefunden!", "orange");
                        }
                    } else {
                        System.err.println("⚠ Warnung: Zielzeile für Böcke außerhalb der Tabelle");
                    }
                }
                
                // === PLATZIERUNG AKTUALISIEREN ===
                Platzierung.getInstance().aktualisierePlatzierung(skipLeftDealerRows, spielerAnzahl);
                
                sheet.repaint();
                Center.getInstance().userWarnung(String.format("✓ Spiel %s eingetragen!", spielTyp), "green");
                
            } catch (IllegalArgumentException e) {
                // Fehler bei der Kürzel-Zuordnung (z.B. aus getColumnIndexForKuerzel())
                Center.getInstance().userWarnung("Fehler: " + e.getMessage(), "red");
                System.err.println("❌ Fehler bei createSheetRowNewGame: " + e.getMessage());
                e.printStackTrace();
                
            } catch (Exception e) {
                // Andere unerwartete Fehler
                Center.getInstance().userWarnung("Unerwarteter Fehler beim Eintragen des Spiels: " + e.getMessage(), "red");
                System.err.println("❌ Unerwarteter Fehler bei createSheetRowNewGame:");
                e.printStackTrace();
            }
        });
    }
    
    // --- READ: Zeileninhalt lesen ---
    private void readSheetRow() {
        int row = rowID4Action;
        SwingUtilities.invokeLater(() -> {
            String rowContent = "";
            for (int col = 0; col < sheet.getColumnCount(); col++) {
                // Empty cells print as "null", and the text keeps a trailing ", ".
                rowContent += sheet.getValueAt(row, col) + ", ";
            }
            Center.getInstance().userWarnung("Zeileninhalt: " + rowContent, "blue");
        });
    }
    
    // --- UPDATE: Zeile aktualisieren ---
    private void updateSheetRow() {
        int row = rowID4Action;
        SwingUtilities.invokeLater(() -> {
            // Füge Gewinner randomisiert ein
            int winner1 = getRandom(1, 3, 1);
            int winner2 = getRandom(4, 7, 1);
            
            // Update Spielwert
            sheet.setValueAt(spielWert, row, 9);
            sheet.setValueAt(spielWert, row, winner1);
            sheet.setValueAt(spielWert, row, winner2);
            sheet.setValueAt(spielTyp, row, 23);
            
            // Aktualisiere Platzierung
            Platzierung.getInstance().aktualisierePlatzierung(row, spielerAnzahl);
            
            sheet.repaint();
        });
    }
    
    // --- DELETE: Zeile löschen ---
    private void deleteSheetRow() {
        int row = rowID4Action;
        SwingUtilities.invokeLater(() -> {
            for (int col = 0; col < sheet.getColumnCount(); col++) {
                // Every column, including column 0, is set to an empty string rather than null.
                sheet.setValueAt("", row, col);
            }
            sheet.repaint();
        });
    }
    
    // --- HILFSMETHODEN ---
    private int getRandom(int minInclusive, int maxInclusive, int increment) {
        // Picks a random step count, then scales and shifts it. Example: (7 - 4) / 1 + 1 = 4
        // choices, nextInt(4) gives 0..3, and adding 4 gives 4..7. With increment 2 over 0..5
        // there are 5 / 2 + 1 = 3 choices: 0, 2 and 4.
        return new Random().nextInt((maxInclusive - minInclusive) / increment + 1) * increment + minInclusive;
    }
    
    /**
     * Zentrale Methode zum Auflösen von Spieler-Eingaben (Spitznamen oder Kürzel).
     * 
     * Konvertiert User-Eingabe zu einem Kürzel, das im Sheet-Header vorkommt.
     * 
     * Unterstützte Eingaben:
     * - Kürzel: MAK, MOR, DOC, TWI, SIR, STF, STE, TME
     * - Spitznamen aus SPITZNAME_ZU_KUERZEL
     * 
     * @param spielerName Spitzname oder Kürzel des Spielers (nicht null/leer)
     * @return Das Kürzel (z.B. "MAK")
     * @throws IllegalArgumentException Wenn Spieler nicht im Sheet gefunden wird
     */
    private String resolveKuerzel(String spielerName) {
        if (spielerName == null || spielerName.trim().isEmpty()) {
            throw new IllegalArgumentException("Spielername darf nicht leer sein");
        }
        
        String trimmed = spielerName.trim();
        System.out.println(String.format("🔍 Resolving Kürzel für Input: '%s'", trimmed));
        
        // 1. Versuche Spitzname zu Kürzel zu mappen
        String kuerzel = SPITZNAME_ZU_KUERZEL.get(trimmed);
        if (kuerzel != null) {
            System.out.println(String.format("  → Gefunden in Map: '%s' → '%s'", trimmed, kuerzel));
            // Verifiziere, dass das Kürzel im Sheet vorhanden ist
            if (isValidKuerzelInSheet(kuerzel)) {
                System.out.println(String.format("✓ Resolved '%s' → '%s'", trimmed, kuerzel));
                return kuerzel;
            } else {
                String available = getAvailableKuerzel();
                String message = String.format("Kürzel '%s' (für '%s') nicht im Sheet gefunden. Verfügbare: %s", 
                                              kuerzel, trimmed, available);
                System.err.println("❌ " + message);
                throw new IllegalArgumentException(message);
            }
        }
        
        // 2. Falls nicht in Map: Direkt als Kürzel versuchen (z.B. "MAK" eingegeben)
        System.out.println(String.format("  → Nicht in Map gefunden, versuche direkten Sheet-Match..."));
        if (isValidKuerzelInSheet(trimmed)) {
            System.out.println(String.format("✓ Direct match '%s' im Sheet gefunden", trimmed));
            // The header comparison ignores case, so the input is upper-cased on return.
            // getColumnIndexForKuerzel also ignores case, so a header written in lower case is
            // still found.
            return trimmed.toUpperCase();
        }
        
        // 3. Nicht gefunden → Fehler
        String available = getAvailableKuerzel();
        String message = String.format("Unbekannter Spieler: '%s'. Verfügbare Kürzel: %s\n" +
                                      "Erkannte Spitznamen: Falke, Anton, Doc/Ben, Lutz, Sir/Jonas, Rabe, Anker/Berger", 
                                      trimmed, available);
        System.err.println("❌ " + message);
        throw new IllegalArgumentException(message);
    }
    
    /**
     * Prüft ob ein Kürzel als Column-Header im Sheet vorkommt.
     * 
     * Sucht in den Column Headers (Spalten 1-7) nach dem Kürzel.
     * Case-insensitiv.
     * 
     * @param kuerzel Das zu prüfende Kürzel
     * @return true wenn Kürzel im Sheet vorkommt
     */
    private boolean isValidKuerzelInSheet(String kuerzel) {
        if (kuerzel == null || kuerzel.isEmpty()) {
            System.err.println("❌ isValidKuerzelInSheet: Kürzel ist null oder leer");
            return false;
        }
        
        System.out.println(String.format("🔍 Prüfe Kürzel '%s' in Sheet Column Headers (Spalten 1-7)...", kuerzel));
        
        // Hole TableColumnModel für Column Header Zugriff
        TableColumnModel columnModel = sheet.getTableHeader().getColumnModel();
        
        // Prüfe Columns 1-7 (Spieler-Kürzel)
        for (int col = 1; col <= 7; col++) {
            if (col < columnModel.getColumnCount()) {
                Object headerObj = columnModel.getColumn(col).getHeaderValue();
                
                if (headerObj != null) {
                    String headerValue = headerObj.toString().trim();
                    System.out.println(String.format("  Spalte %d Header: '%s' (comparing with '%s')", col, headerValue, kuerzel));
                    
                    if (!headerValue.isEmpty() && headerValue.equalsIgnoreCase(kuerzel)) {
                        System.out.println(String.format("✓ Kürzel '%s' gefunden in Header Spalte %d", kuerzel, col));
                        return true;
                    }
                }
            }
        }
        
        System.err.println(String.format("❌ Kürzel '%s' nicht in Column Headers gefunden. Verfügbare Headers:", kuerzel));
        for (int col = 1; col <= 7; col++) {
            if (col < columnModel.getColumnCount()) {
                Object headerObj = columnModel.getColumn(col).getHeaderValue();
                if (headerObj != null) {
                    System.err.println(String.format("   Spalte %d Header: '%s'", col, headerObj.toString()));
                }
            }
        }
        
        return false;
    }
    
    /**
     * Gibt alle verfügbaren Kürzel im Sheet zurück (für Fehlerausgabe).
     * 
     * Liest Column Headers (Spalten 1-7) aus dem Sheet, ohne Header die mit "SP" beginnen.
     * 
     * @return Komma-separierte Liste der verfügbaren Kürzel
     */
    private String getAvailableKuerzel() {
        TableColumnModel columnModel = sheet.getTableHeader().getColumnModel();
        StringBuilder result = new StringBuilder();
        
        // Direkte Iteration über Column Headers (Spalten 1-7)
        for (int col = 1; col <= 7; col++) {
            if (col < columnModel.getColumnCount()) {
                Object headerObj = columnModel.getColumn(col).getHeaderValue();
                if (headerObj != null) {
                    String headerValue = headerObj.toString().trim();
                    // Headers starting with "SP" are left out of this list only;
                    // isValidKuerzelInSheet and getColumnIndexForKuerzel still match them. The
                    // list is used only in error messages.
                    if (!headerValue.isEmpty() && !headerValue.startsWith("SP")) {
                        if (result.length() > 0) {
                            result.append(", ");
                        }
                        result.append(headerValue);
                    }
                }
            }
        }
        
        // Never returns an empty string, so the messages always show something after "Verfügbare".
        return result.length() > 0 ? result.toString() : "(keine Kürzel in Headers gefunden)";
    }
    
    /**
     * Findet den Column-Index für ein Kürzel anhand der Column Headers (Spalten 1-7).
     * 
     * @param kuerzel Das Kürzel des Spielers (z.B. "MAK", "MOR", "DOC")
     * @return Column-Index im Sheet (1-7)
     * @throws IllegalArgumentException Wenn Kürzel nicht im Sheet gefunden wird
     */
    private int getColumnIndexForKuerzel(String kuerzel) {
        if (kuerzel == null || kuerzel.trim().isEmpty()) {
            throw new IllegalArgumentException("Kürzel darf nicht leer sein");
        }
        
        // Hole TableColumnModel für Column Header Zugriff
        TableColumnModel columnModel = sheet.getTableHeader().getColumnModel();
        
        System.out.println("=== DEBUG getColumnIndexForKuerzel ===");
        System.out.println("Suche nach Kürzel: '" + kuerzel + "'");
        System.out.println("Verfügbare Column Headers (aus TableHeader):");
        for (int col = 0; col < Math.min(10, columnModel.getColumnCount()); col++) {
            Object headerObj = columnModel.getColumn(col).getHeaderValue();
            System.out.println(String.format("  Spalte %d: '%s'", col, headerObj));
        }
        
        // Suche nur in den Spieler-Columns (1-7) nach dem Kürzel
        for (int col = 1; col <= 7; col++) {
            if (col < columnModel.getColumnCount()) {
                Object headerObj = columnModel.getColumn(col).getHeaderValue();
                
                if (headerObj != null) {
                    String headerValue = headerObj.toString().trim();
                    
                    // Case-insensitive Vergleich
                    if (headerValue.equalsIgnoreCase(kuerzel)) {
                        System.out.println(String.format("✓ Kürzel '%s' gefunden in Header Spalte %d", kuerzel, col));
                        return col;
                    }
                }
            }
        }
        
        String available = getAvailableKuerzel();
        String errorMessage = String.format(
            "Fehler beim Auflösen der Spielernamen: Kürzel '%s' (für '%s') nicht im Sheet gefunden. " +
            "Verfügbare: %s", 
            kuerzel, kuerzel, available
        );
        
        // The warning is shown here before throwing. Callers that catch and report the exception
        // add their own message.
        Center.getInstance().userWarnung(errorMessage, "red");
        throw new IllegalArgumentException(errorMessage);
    }
    
    /**
     * Validiert die Spielernamen basierend auf dem Spieltyp.
     * 
     * Solo-Spiele:
     * - Nur Spieler1 erforderlich
     * - Spieler2 ignoriert (wenn vorhanden)
     * 
     * Normal-Spiele:
     * - Beide Spieler erforderlich
     * - Spieler1 ≠ Spieler2
     * 
     * @throws IllegalArgumentException Wenn Validierung fehlschlägt
     */
    private void validatePlayerKuerzel() throws IllegalArgumentException {
        if (spielTyp.startsWith("Solo-")) {
            // Solo-Spiel: Nur Spieler1 erforderlich
            if (spieler1Kuerzel.isEmpty()) {
                throw new IllegalArgumentException("Solo-Spiel benötigt genau einen Spieler (Spieler1)");
            }
            // Clears Spieler2 for solo games so that createSheetRowNewGame writes only Spieler1's
            // column.
            if (!spieler2Kuerzel.isEmpty()) {
                System.out.println("⚠️ Warnung: Spieler2 bei Solo-Spiel ignoriert");
                spieler2Kuerzel = "";
            }
        } else {
            // Normal-Spiel: Beide Spieler erforderlich
            if (spieler1Kuerzel.isEmpty() || spieler2Kuerzel.isEmpty()) {
                throw new IllegalArgumentException("Normal-Spiel benötigt zwei Spieler (Spieler1 und Spieler2)");
            }
            // Compares ignoring case, the same way columns are looked up.
            if (spieler1Kuerzel.equalsIgnoreCase(spieler2Kuerzel)) {
                throw new IllegalArgumentException("Spieler1 und Spieler2 dürfen nicht identisch sein");
            }
        }
        
        System.out.println(String.format("✓ Validierung erfolgreich: Spieler1=%s, Spieler2=%s, Spieltyp=%s", 
                                        spieler1Kuerzel, spieler2Kuerzel, spielTyp));
    }
}
