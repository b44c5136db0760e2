/*
 * Mutable data holder for one snapshot of the score sheet used while commenting. Lombok generates
 * getters, setters, equals, hashCode and toString. Every map and list field starts as null, and
 * EventDetector treats null maps as empty.
 */
package util.ai.commentgeneration;

import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * Momentaufnahme des Spielblatts fuer die Kommentierung.
 */
@Data
public class GameState {
    private int gameNumber;
    private Map<String, Integer> currentScores;
    private Map<String, Integer> lastGameChanges;
    private Map<String, Integer> winningStreaks;
    private Map<String, Integer> losingStreaks;
    private String currentLeader;
    private String currentGameType;
    private String nextDealer;
    private int currentBockCount;
    private int nextBockCount;
    private Map<String, List<Integer>> playerPointHistory;
    private Map<String, PlayerProfile> playerProfiles;
    private List<Integer> bockHistory;
    private List<String> recentGameTypes;
    private Map<String, Map<String, Integer>> playerMatchups;
}
