/*
 * Derives the current game situation from a score Sheet and keeps running statistics across games.
 * The sheet reader methods find the last filled row and pull from it the totals, game number, game
 * type, bock count and per-player changes; every reader falls back to a default value when reading
 * fails. The constructor scans once to set a baseline. updateAndGetCurrentState treats a game as
 * new only when its number is higher than the stored lastGameNumber, then runs the update methods
 * in a fixed order before committing the new values. Snapshots are handed out as GameState objects
 * built from copies of the tracked maps and lists.
 */
package util.ai.commentgeneration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import model.Sheet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Tracks the current state of a game based on the provided Sheet object.
 * Provides information about the latest game (scores, leader, changes),
 * game progression (streaks, history), player performance (profiles, matchups),
 * and context (bock, game type history).
 */
public class GameStateTracker {
    private static final Logger logger = LogManager.getLogger(GameStateTracker.class);
    /**
     * Compared case-insensitively against every column header to locate the bock column.
     */
    private static final String BOCK_COLUMN_HEADER = "Böcke";
    /**
     * Cap for bockHistory; once it is exceeded, the oldest entry at index 0 is dropped.
     */
    private static final int MAX_BOCK_HISTORY_SIZE = 20;
    /**
     * Cap for recentGameTypes; new types go to the front, so the entry at the end is the one
     * removed.
     */
    private static final int MAX_RECENT_GAME_TYPES = 10;
    /**
     * Totals from the last accepted game, used by updateStreaks as the baseline to diff against.
     */
    private Map<String, Integer> lastScores = new HashMap<>();
    private String currentLeader = "";
    private int currentBockCount = 0;
    private String currentGameType = "";
    /**
     * -1 means no readable game yet; readGameNumberFromRow also returns -1 on failure, so an
     * unreadable sheet never counts as a new game.
     */
    private int lastGameNumber = -1;
    private Map<String, Integer> winningStreaks = new HashMap<>();
    private Map<String, Integer> losingStreaks = new HashMap<>();
    /**
     * One list per player of total scores, appended only when the total differs from the previous
     * entry.
     */
    private Map<String, List<Integer>> playerPointHistory = new HashMap<>();
    /**
     * 1-based rank per player, recomputed whenever histories are updated.
     */
    private Map<String, Integer> lastPosition = new HashMap<>();
    /**
     * Winner name to loser name to the number of games in which the winner gained points while
     * that loser lost points.
     */
    private Map<String, Map<String, Integer>> playerMatchups = new HashMap<>();
    private Map<String, PlayerProfile> playerProfiles = new HashMap<>();
    private List<Integer> bockHistory = new ArrayList<>();
    private List<String> recentGameTypes = new ArrayList<>();
    private final Sheet sheet;

    // constructor: hier wird das Sheet mit allen Spielerdaten gespeichert
    public GameStateTracker() {
        // Uses the shared Sheet singleton.
        this(Sheet.getInstance());
    }

    /**
     * Constructor allowing injection of the Sheet dependency.
     * @param sheet The Sheet instance to use. If null, Sheet.getInstance() is used.
     */
    public GameStateTracker(Sheet sheet) {
        this.sheet = (sheet != null) ? sheet : Sheet.getInstance();
        // The initial scan stores the sheet's current game number, so games already on the sheet
        // are not counted as new by the first update.
        initializeState();
    }

    private void initializeState() {
        logger.info("GameStateTracker initialized.");
        scanCurrentGameState(true);
    }

    /**
     * Clears all tracked state, then rescans with isInitialScan true, so point histories restart
     * empty and the sheet's present contents become the new baseline.
     */
    public synchronized void resetState() {
        lastScores.clear();
        currentLeader = "";
        currentBockCount = 0;
        currentGameType = "";
        lastGameNumber = -1;
        winningStreaks.clear();
        losingStreaks.clear();
        playerPointHistory.clear();
        lastPosition.clear();
        playerMatchups.clear();
        playerProfiles.clear();
        bockHistory.clear();
        recentGameTypes.clear();
        scanCurrentGameState(true);
    }

    /**
     * This method updates the internal state based on the latest game data read from the sheet.
     * @return The current snapshot of the game state.
     */
    public GameState updateAndGetCurrentState() {
        // calls to the sheet
        Map<String, Integer> currentTotalScores = readCurrentTotalScores();
        // -1 when no row qualifies; every reader below returns its default for a negative row.
        int lastGameRowIndex = findLastGameRowIndex();
        int currentGameNumberFromSheet = readGameNumberFromRow(lastGameRowIndex);
        String currentGameTypeFromSheet = readCurrentGameType(lastGameRowIndex);
        int currentBockCountFromSheet = readBockCount(lastGameRowIndex);
        Map<String, Integer> lastGameChangesFromOldestToYoungest = readLastGameChanges(lastGameRowIndex);

        // Example: lastGameNumber 5 and the sheet still shows 5, so nothing changes and the
        // snapshot is built from stored values with an empty changes map.
        if (currentGameNumberFromSheet <= lastGameNumber) {
            logger.debug("Kein neues Spiel erkannt (Letztes Spiel: {}, Aktuell ermittelt: {}). Keine Aktualisierung.",
                         lastGameNumber, currentGameNumberFromSheet);
            return buildGameStateDTO(lastScores, lastGameNumber, currentGameType, currentBockCount, new HashMap<>());
        }

        logger.info("Updating game state for game #{}", currentGameNumberFromSheet);

        // Must run before lastScores is replaced, because streaks come from the difference to
        // lastScores; previous 10, now 25 gives +15, so the winning streak rises by 1 and the
        // losing streak resets to 0.
        updateStreaks(currentTotalScores);
        updatePlayerHistories(currentTotalScores);
        updateMatchups(currentTotalScores, lastGameChangesFromOldestToYoungest);
        updatePlayerProfiles(currentTotalScores, lastGameChangesFromOldestToYoungest);
        // Both history updates compare against currentBockCount, currentGameType and
        // lastGameNumber, which still hold the previous game's values until the commits below.
        updateBockHistory(currentBockCountFromSheet);
        updateGameTypeHistory(currentGameTypeFromSheet);

        // Commit step; doing it before the update calls above would make them see no change.
        lastScores = new HashMap<>(currentTotalScores);
        currentLeader = findCurrentLeader(currentTotalScores);
        currentBockCount = currentBockCountFromSheet;
        currentGameType = currentGameTypeFromSheet;
        lastGameNumber = currentGameNumberFromSheet;

        return buildGameStateDTO(currentTotalScores, currentGameNumberFromSheet, currentGameTypeFromSheet, currentBockCountFromSheet, lastGameChangesFromOldestToYoungest);
    }

    /**
     * The outer maps and lists are copied, but a HashMap copy is shallow, so the per-player
     * history lists, inner matchup maps and PlayerProfile objects are still the tracker's own
     * instances. The leader is recomputed from totalScores, and next dealer and next bock count
     * are derived from lastGame.
     */
    private GameState buildGameStateDTO(Map<String, Integer> totalScores, int lastGame,
                                      String gameType, int bockCount, Map<String, Integer> lastGameChanges) {
        GameState dto = new GameState();
        dto.setGameNumber(lastGame);
        dto.setCurrentScores(new HashMap<>(totalScores));
        dto.setLastGameChanges(new HashMap<>(lastGameChanges));
        dto.setCurrentLeader(findCurrentLeader(totalScores));
        dto.setCurrentGameType(gameType);
        dto.setCurrentBockCount(bockCount);
        dto.setWinningStreaks(new HashMap<>(winningStreaks));
        dto.setLosingStreaks(new HashMap<>(losingStreaks));
        dto.setPlayerPointHistory(new HashMap<>(playerPointHistory));
        dto.setPlayerProfiles(new HashMap<>(playerProfiles));
        dto.setBockHistory(new ArrayList<>(bockHistory));
        dto.setRecentGameTypes(new ArrayList<>(recentGameTypes));
        dto.setPlayerMatchups(new HashMap<>(playerMatchups));
        dto.setNextDealer(determineNextDealer(lastGame));
        dto.setNextBockCount(determineNextBockCount(lastGame));
        return dto;
    }

    /**
     * Performs a scan using Sheet data and updates the current state from it.
     *
     * @param isInitialScan If true, current scores are not appended to the point history.
     */
    public void scanCurrentGameState(boolean isInitialScan) {
        Map<String, Integer> currentScores = readCurrentTotalScores();
        int lastRow = findLastGameRowIndex();
        int lastGame = readGameNumberFromRow(lastRow);
        logger.debug("Scanning current game state (Initial: {}) - Game# {}", isInitialScan, lastGame);

        this.currentGameType = readCurrentGameType(lastRow);
        this.currentBockCount = readBockCount(lastRow);


        for (String p : currentScores.keySet()) {
            playerPointHistory.putIfAbsent(p, new ArrayList<>());
            if (!isInitialScan) {
                 List<Integer> history = playerPointHistory.get(p);
                 int currentScore = currentScores.get(p);
                 // The Integer entry is unboxed against the int here, so this compares values.
                 if(history.isEmpty() || history.get(history.size()-1) != currentScore) {
                     history.add(currentScore);
                 }
            }
            playerProfiles.putIfAbsent(p, new PlayerProfile(p));
            lastPosition.put(p, findCurrentPosition(p, currentScores));
        }

        this.lastScores = new HashMap<>(currentScores);
        this.currentLeader = findCurrentLeader(currentScores);
        this.lastGameNumber = lastGame;
        logger.debug("Scan complete. Leader: {}, Bock: {}, Type: {}", this.currentLeader, this.currentBockCount, this.currentGameType);
    }

    /**
     * Any failure yields an empty map, so downstream loops do nothing and the leader becomes "".
     */
    private Map<String, Integer> readCurrentTotalScores() {
        try {
            // Nutzt getSortedSpielerResults() aus Sheet.java, um Spieler und Punkte zu bekommen
            return sheet.getSortedSpielerResults();
        } catch (Exception e) {
            logger.error("Error reading current total scores from Sheet using getSortedSpielerResults()", e);
            return new HashMap<>();
        }
    }

    /**
     * Reads player columns 1 to playerCount of the given row, named by their header. An empty cell
     * counts as 0, and an unparsable cell leaves that player out. Example: cells "", "-20", "x"
     * give {first:0, second:-20} with the third player missing. Any other exception discards
     * everything read so far and returns an empty map.
     */
    private Map<String, Integer> readLastGameChanges(int lastGameRowIndex) {
        Map<String, Integer> changes = new HashMap<>();
        if (lastGameRowIndex < 0) {
            logger.warn("Ungültige Zeilennummer ({}) für readLastGameChanges.", lastGameRowIndex);
            return changes;
        }
        try {
            int playerCount = sheet.getSpielerAnzahl();
            // Iteriere durch die Spielerspalten ab Index 1 (nach der Spielnummer)
            for (int col = 1; col <= playerCount ; col++) {
                Object headerValue = sheet.getColumnModel().getColumn(col).getHeaderValue();
                // Fallback name, e.g. column 3 without a header becomes "SP3".
                String playerName = (headerValue != null) ? headerValue.toString() : "SP" + col;
                Object changeObj = sheet.getValueAt(lastGameRowIndex, col);

                if (changeObj != null && !changeObj.toString().trim().isEmpty()) {
                    try {
                        changes.put(playerName, Integer.parseInt(changeObj.toString().trim()));
                    } catch (NumberFormatException e) {
                        logger.warn("Konnte Punkteänderung für Spieler '{}' in Zeile {}, Spalte {} nicht lesen: '{}'",
                                    playerName, lastGameRowIndex, col, changeObj);
                    }
                } else {
                    changes.put(playerName, 0); // Assuming 0 if cell is empty
                    logger.trace("Leere Zelle für Spieler '{}' in Zeile {}, Spalte {}. Annahme: 0 Punkte Änderung.", playerName, lastGameRowIndex, col);
                }
            }
        } catch (Exception e) {
            logger.error("Fehler beim Lesen der Punkteänderungen für Zeile {}", lastGameRowIndex, e);
            return new HashMap<>(); // Return empty on error
        }
        logger.debug("Gelesene Punkteänderungen für Spielreihe {}: {}", lastGameRowIndex, changes);
        return changes;
    }

    /**
     * Finds the index of the last row that has a value in column 9.
     * @return The index of that row, or -1 if none found.
     */
    private int findLastGameRowIndex() {
        // Scans from the bottom up and returns the first row whose column-9 cell is non-blank. A
        // row that throws is logged and skipped, so the scan continues upward. The row is chosen
        // by column 9, while readGameNumberFromRow reads the number from column 0.
        int rowCount = sheet.getRowCount();
        int gameNumberColumnIndex = 9;
        for (int row = rowCount - 1; row >= 0; row--) {
            try {
                Object gameNumberObj = sheet.getValueAt(row, gameNumberColumnIndex);
                if (gameNumberObj != null && !gameNumberObj.toString().trim().isEmpty()) {
                    return row;
                }
            } catch (Exception e) {
                logger.error("Fehler beim Lesen der Spielnummer in Zeile {}", row, e);
            }
        }
        logger.warn("Keine Zeile mit einem Wert in Spalte {} gefunden.", gameNumberColumnIndex);
        return -1; 
    }

    private int readGameNumberFromRow(int rowIndex) {
         if (rowIndex < 0) return -1;
         int gameNumberColumnIndex = 0;
         try {
            Object valueObj = sheet.getValueAt(rowIndex, gameNumberColumnIndex);
            if (valueObj != null) {
                String valStr = valueObj.toString().trim();
                // Only plain digits are accepted: "12" gives 12, while "-3" or "12a" fall through
                // to -1. A digit string too long for int throws and is caught, also giving -1.
                if (valStr.matches("\\d+")) { // only digits
                    return Integer.parseInt(valStr);
                } else {
                    logger.warn("Ungültiger Wert für Spielnummer in Zeile {}, Spalte {}: '{}'", rowIndex, gameNumberColumnIndex, valStr);
                }
            } else {
                 logger.warn("Spielnummern-Zelle (Zeile {}, Spalte {}) ist leer.", rowIndex, gameNumberColumnIndex);
            }
        } catch (Exception e) {
            logger.error("Fehler beim Lesen der Spielnummer aus Zeile {}, Spalte {}", rowIndex, gameNumberColumnIndex, e);
        }
        return -1;
    }

    /**
     * Returns "Unbekannt" when the configured column lies beyond the column count, "Fehler" on an
     * index exception, and "" for a null cell or any other failure. The first two are non-empty,
     * so updateGameTypeHistory records them like real types.
     */
    private String readCurrentGameType(int rowIndex) {
        if (rowIndex < 0) return "";
        try {
            int gameTypeColumnIndex = sheet.getGameTypeColumn().getIndex();
            int columnCount = sheet.getColumnCount();
            if (gameTypeColumnIndex >= columnCount) {
                logger.warn("Spieltyp-Spaltenindex ({}) ist außerhalb des gültigen Bereichs (0-{}). Verwende Standardwert.",
                           gameTypeColumnIndex, columnCount -1);
                return "Unbekannt";
            }
            Object valueObj = sheet.getValueAt(rowIndex, gameTypeColumnIndex);
            return valueObj != null ? valueObj.toString() : "";
        } catch (ArrayIndexOutOfBoundsException e) {
             logger.error("ArrayIndexOutOfBoundsException beim Lesen des Spieltyps für Zeile {}. Spaltenanzahl: {}, Spieltyp-Spaltenindex: {}",
                          rowIndex, sheet.getColumnCount(), sheet.getGameTypeColumn().getIndex(), e);
             return "Fehler";
        } catch (Exception e) {
            logger.error("Fehler beim Lesen des Spieltyps für Zeile {}", rowIndex, e);
            return "";
        }
    }

    /**
     * Unlike the game number, the cell is not trimmed, so " 2" fails to parse and gives 0, as do a
     * missing bock column, a blank cell or any exception.
     */
    private int readBockCount(int rowIndex) {
        if (rowIndex < 0) return 0;
        try {
            int bockColumnIndex = findBockColumnIndex();
            if (bockColumnIndex == -1) return 0;

            Object bockCountObj = sheet.getValueAt(rowIndex, bockColumnIndex);
            if (bockCountObj != null && !bockCountObj.toString().isEmpty()) {
                try {
                    return Integer.parseInt(bockCountObj.toString());
                } catch (NumberFormatException e) {
                     return 0;
                }
            }
        } catch (Exception e) {
            logger.error("Error reading bock count for row {}", rowIndex, e);
        }
        return 0;
    }

    /**
     * Walks all headers on every call and returns the first match.
     */
    private int findBockColumnIndex() {
        for (int i = 0; i < sheet.getColumnCount(); i++) {
            Object header = sheet.getColumnModel().getColumn(i).getHeaderValue();
            if (header != null && header.toString().equalsIgnoreCase(BOCK_COLUMN_HEADER)) {
                return i;
            }
        }
        logger.warn("Bock column ('{}') not found in sheet headers.", BOCK_COLUMN_HEADER);
        return -1;
    }

    /**
     * Updates winning and losing streaks based on the change in total scores.
     * @param currentScores The total scores after the latest game.
     */
    private void updateStreaks(Map<String, Integer> currentScores) {
        for (Map.Entry<String, Integer> entry : currentScores.entrySet()) {
            String player = entry.getKey();
            int currentScore = entry.getValue();
            // Compare with the previously stored scores
            int previousScore = lastScores.getOrDefault(player, 0);
            int scoreChange = currentScore - previousScore;

            if (scoreChange > 0) {
                // Player won points
                winningStreaks.put(player, winningStreaks.getOrDefault(player, 0) + 1);
                losingStreaks.put(player, 0);
            } else if (scoreChange < 0) {
                // Player lost points
                losingStreaks.put(player, losingStreaks.getOrDefault(player, 0) + 1);
                winningStreaks.put(player, 0);
            }
            // If scoreChange is 0, do nothing, streak continues or remains 0
        }
    }


    private void updatePlayerHistories(Map<String, Integer> currentScores) {
        // Update total score history
        for (String player : currentScores.keySet()) {
            playerPointHistory.putIfAbsent(player, new ArrayList<>());
            List<Integer> history = playerPointHistory.get(player);
            int currentScore = currentScores.get(player);
            // Add only if score has changed or history is empty
            if (history.isEmpty() || !history.get(history.size() - 1).equals(currentScore)) {
                history.add(currentScore);
            }
            // Update position
            lastPosition.put(player, findCurrentPosition(player, currentScores));
        }
    }

    /**
     * Runs only when the game has at least one gainer and one loser; players with 0 change are
     * neither. Example: {A:+30, B:-15, C:-15} gives A's map {B:1, C:1}, and each pair records one
     * encounter on both profiles, with false on the winner's side and true on the loser's.
     */
    private void updateMatchups(Map<String, Integer> currentScores, Map<String, Integer> lastGameChanges) {
         List<String> winners = new ArrayList<>();
         List<String> losers = new ArrayList<>();
         for(Map.Entry<String, Integer> entry : lastGameChanges.entrySet()) {
             if (entry.getValue() > 0) winners.add(entry.getKey());
             else if (entry.getValue() < 0) losers.add(entry.getKey());
         }

         if (!winners.isEmpty() && !losers.isEmpty()) {
            for (String winner : winners) {
                playerMatchups.putIfAbsent(winner, new HashMap<>());
                Map<String, Integer> winnerMatchups = playerMatchups.get(winner);
                PlayerProfile winnerProfile = playerProfiles.computeIfAbsent(winner, PlayerProfile::new);

                for (String loser : losers) {
                    winnerMatchups.put(loser, winnerMatchups.getOrDefault(loser, 0) + 1);
                    winnerProfile.recordOpponentEncounter(loser, false);
                    playerProfiles.computeIfAbsent(loser, PlayerProfile::new)
                                  .recordOpponentEncounter(winner, true);
                }
            }
            logger.debug("Matchups aktualisiert: {} Gewinner gegen {} Verlierer", winners.size(), losers.size());
         } else {
             logger.debug("Keine klaren Gewinner oder Verlierer für Matchup-Aktualisierung gefunden.");
         }
    }


    private void updatePlayerProfiles(Map<String, Integer> currentScores, Map<String, Integer> lastGameChanges) {
        for(Map.Entry<String, Integer> entry : lastGameChanges.entrySet()) {
             String player = entry.getKey();
             int change = entry.getValue();
             PlayerProfile profile = playerProfiles.computeIfAbsent(player, PlayerProfile::new);
             // A change of 0 is passed as not won, since only a positive change counts as a win.
             profile.addGameResult(change, change > 0);
        }
    }

    private void updateBockHistory(int bockCount) {
        // Re-reads the sheet's game number instead of taking it as a parameter. An entry is added
        // only when the bock count differs from the previous game: 2 then 2 adds nothing, 2 then 0
        // appends 0. The 21st entry pushes out index 0.
        if (readGameNumberFromRow(findLastGameRowIndex()) > lastGameNumber) {
            if (bockCount != currentBockCount) {
                bockHistory.add(bockCount);
                if (bockHistory.size() > MAX_BOCK_HISTORY_SIZE) {
                    bockHistory.remove(0);
                }
            }
        }
    }

    private void updateGameTypeHistory(String gameType) {
         if (readGameNumberFromRow(findLastGameRowIndex()) > lastGameNumber) {
             if (gameType != null && !gameType.isEmpty() && !gameType.equals(currentGameType)) {
                 // Newest first; an eleventh distinct type drops the one at the end. A repeat of
                 // the immediately previous type is not recorded.
                 recentGameTypes.add(0, gameType);
                 if (recentGameTypes.size() > MAX_RECENT_GAME_TYPES) {
                     recentGameTypes.remove(recentGameTypes.size() - 1);
                 }
             }
         }
    }

    /**
     * Strict greater-than keeps the first key seen among equal maxima, so a tie goes to whichever
     * player the map iterates first. A null or empty map gives "".
     */
    private String findCurrentLeader(Map<String, Integer> scores) {
        if (scores == null || scores.isEmpty()) return "";
        String leader = "";
        int maxScore = Integer.MIN_VALUE;
        for (Map.Entry<String, Integer> entry : scores.entrySet()) {
            if (entry.getValue() > maxScore) {
                maxScore = entry.getValue();
                leader = entry.getKey();
            }
        }
        return leader;
    }

    /**
     * Ranks players by descending score, 1-based. List.sort is stable, so tied players keep the
     * map's iteration order: {A:30, B:50, C:30} gives B=1, then A and C as 2 and 3 in iteration
     * order. An unknown player gives -1.
     */
    private int findCurrentPosition(String player, Map<String, Integer> scores) {
        if (scores == null || scores.isEmpty() || !scores.containsKey(player)) return -1;
        List<Map.Entry<String, Integer>> sortedScores = new ArrayList<>(scores.entrySet());
        sortedScores.sort((e1, e2) -> e2.getValue().compareTo(e1.getValue()));

        for (int i = 0; i < sortedScores.size(); i++) {
            if (sortedScores.get(i).getKey().equals(player)) {
                return i + 1;
            }
        }
        return -1;
    }

    /**
     * Rotates through the player columns by game number: last game 5 with 4 players gives next
     * game 6 and index (6-1)%4=1, so the header of column 2 is returned. It returns "unbekannt"
     * for a negative game number, no players or any exception.
     */
    public String determineNextDealer(int lastGameNumberFromSheet) {
         if (lastGameNumberFromSheet < 0) return "unbekannt";
         try {
            int playerCount = sheet.getSpielerAnzahl();
            if (playerCount <= 0) return "unbekannt";
            int nextGameNumber = lastGameNumberFromSheet + 1;
            int dealerIndexInOrder = (nextGameNumber - 1) % playerCount;
            Object dealerObj = sheet.getColumnModel().getColumn(dealerIndexInOrder + 1).getHeaderValue();
            return dealerObj != null ? dealerObj.toString() : "SP" + (dealerIndexInOrder + 1);
        } catch (Exception e) {
            logger.error("Error determining next dealer for game number {}", lastGameNumberFromSheet, e);
            return "unbekannt";
        }
    }

    /**
     * Uses the game number plus one directly as a row index, reading that row's bock cell in case
     * it is already partly filled. For example, last game 7 reads row 8. Returns 0 when that row
     * is past the end, the bock column is missing, the cell is blank or unparsable, or reading
     * fails.
     */
    public int determineNextBockCount(int lastGameNumberFromSheet) {
         if (lastGameNumberFromSheet < 0) return 0;
         try {
            // Liest den Bock-Wert aus der nächsten Zeile,
            // falls diese bereits teilweise ausgefüllt ist.

            int nextRowToCheck = lastGameNumberFromSheet + 1;

            if (nextRowToCheck >= sheet.getRowCount()) {
                logger.debug("Next row {} is out of bounds ({} rows). Assuming 0 bocks.",
                             nextRowToCheck, sheet.getRowCount());
                return 0;
            }

            int bockColumnIndex = findBockColumnIndex();
            if (bockColumnIndex == -1) {
                return 0;
            }

            Object bockCountObj = sheet.getValueAt(nextRowToCheck, bockColumnIndex);
            if (bockCountObj != null && !bockCountObj.toString().isEmpty()) {
                try {
                    return Integer.parseInt(bockCountObj.toString());
                } catch (NumberFormatException e) {
                    return 0;
                }
            }
        } catch (Exception e) {
            logger.error("Error determining next bock count for game number {}", lastGameNumberFromSheet, e);
        }
        return 0;
    }

    /**
     * Returns a copy, so callers cannot modify the tracked totals.
     */
    public Map<String, Integer> getLastScores() {
        return new HashMap<>(lastScores);
    }

    public String getCurrentLeader() {
        return currentLeader;
    }

    public int getCurrentBockCount() {
        return currentBockCount;
    }

    public String getCurrentGameType() {
        return currentGameType;
    }

    public Map<String, Integer> getWinningStreaks() {
        return new HashMap<>(winningStreaks);
    }

    public Map<String, Integer> getLosingStreaks() {
        return new HashMap<>(losingStreaks);
    }

    /**
     * Helper method to get the last game row index.
     * @return The index of the last row with game data.
     */
    public int getLastGameRowIndex() {
        // These public helpers delegate to the sheet readers and change no tracked state.
        return findLastGameRowIndex();
    }

     /**
     * Helper method to get score changes for the last game.
     * @param lastGameRowIndex The index of the row representing the last game.
     * @return A map of player names to their score change for that game.
     */
     public Map<String, Integer> getLastGameChangesFromRow(int lastGameRowIndex) {
         return readLastGameChanges(lastGameRowIndex);
     }

     /**
     * Helper method to get the game type for a specific row.
     * @param rowIndex The index of the row.
     * @return The game type string.
     */
    public String getGameTypeFromRow(int rowIndex) {
        return readCurrentGameType(rowIndex);
    }

    /**
     * Helper method to get the game number for a specific row.
     * @param rowIndex The index of the row.
     * @return The game number integer, or -1 if it cannot be read.
     */
    public int getGameNumberFromRow(int rowIndex) {
        return readGameNumberFromRow(rowIndex);
    }

    public Map<String, Integer> getCurrentTotalScores() {
        // Reads the sheet afresh rather than returning the stored lastScores.
        return readCurrentTotalScores();
    }
}
