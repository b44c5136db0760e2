/*
 * Accumulates one player's history. addGameResult appends to two parallel lists, so pointChanges
 * and results always have equal length. recordOpponentEncounter counts meetings and losses per
 * opponent. Lombok getters hand out the live collections.
 */
package util.ai.commentgeneration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;

/**
 * Verlauf eines Spielers: Ergebnisse in Reihenfolge, Begegnungen und Niederlagen je Gegner.
 */
@Getter
public class PlayerProfile {
    private final String playerName;
    private final List<Integer> pointChanges = new ArrayList<>();
    private final List<Boolean> results = new ArrayList<>();
    private final Map<String, Integer> encounters = new HashMap<>();
    private final Map<String, Integer> lossesAgainst = new HashMap<>();

    public PlayerProfile(String playerName) {
        this.playerName = playerName;
    }

    public void recordOpponentEncounter(String opponent, boolean lostAgainst) {
        // merge starts a new opponent at 1 and adds 1 on each later call. A loss is counted both
        // here and in lossesAgainst.
        encounters.merge(opponent, 1, Integer::sum);
        if (lostAgainst) {
            lossesAgainst.merge(opponent, 1, Integer::sum);
        }
    }

    public void addGameResult(int pointChange, boolean won) {
        pointChanges.add(pointChange);
        results.add(won);
    }
}
