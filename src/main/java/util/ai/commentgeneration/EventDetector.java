package util.ai.commentgeneration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Erkennt besondere Ereignisse zwischen zwei Spielstaenden.
 * <ul>
 * <li>PLAYER_RIVALRY: ein Gewinner und ein Verlierer des letzten Spiels haben mindestens
 * {@value #RIVALRY_MIN_ENCOUNTERS}-mal gegeneinander gespielt (beide Richtungen zusammen).</li>
 * <li>PLAYER_NEMESIS: ein Verlierer hat mindestens {@value #NEMESIS_MIN_LOSSES}-mal gegen einen der Gewinner verloren.</li>
 * <li>GAME_CHANGING_ROUND: ein neuer Spitzenreiter nach Gesamtpunkten.</li>
 * <li>GAME_RHYTHM: die letzten {@value #RHYTHM_LENGTH} Ergebnisse eines Spielers wechseln zwischen Sieg und Niederlage.</li>
 * <li>POINT_DISTRIBUTION: Abstand zwischen hoechstem und niedrigstem Stand hoechstens {@value #EVEN_SPREAD}
 * oder mindestens {@value #UNEVEN_SPREAD} Punkte (bei mindestens einem Stand ungleich 0).</li>
 * </ul>
 */
public class EventDetector {

    public static final int RIVALRY_MIN_ENCOUNTERS = 3;
    public static final int NEMESIS_MIN_LOSSES = 3;
    public static final int RHYTHM_LENGTH = 4;
    public static final int EVEN_SPREAD = 5;
    public static final int UNEVEN_SPREAD = 100;

    public List<GameEvent> analyzeGameChanges(GameState previous, GameState current, AIConfig config) {
        List<GameEvent> events = new ArrayList<>();
        Map<String, Integer> changes = current.getLastGameChanges();
        if (changes == null || changes.isEmpty()) {
            return events;
        }
        List<String> winners = new ArrayList<>();
        List<String> losers = new ArrayList<>();
        changes.forEach((player, change) -> {
            if (change > 0) {
                winners.add(player);
            } else if (change < 0) {
                losers.add(player);
            }
        });
        Map<String, Map<String, Integer>> matchups = orEmpty(current.getPlayerMatchups());
        Map<String, PlayerProfile> profiles = orEmpty(current.getPlayerProfiles());
        boolean rivalry = false, nemesis = false;
        for (String winner : winners) {
            for (String loser : losers) {
                int together = orEmpty(matchups.get(winner)).getOrDefault(loser, 0)
                        + orEmpty(matchups.get(loser)).getOrDefault(winner, 0);
                rivalry |= together >= RIVALRY_MIN_ENCOUNTERS;
                PlayerProfile profile = profiles.get(loser);
                nemesis |= profile != null && profile.getLossesAgainst().getOrDefault(winner, 0) >= NEMESIS_MIN_LOSSES;
            }
        }
        add(events, config, GameEvent.PLAYER_RIVALRY, rivalry);
        add(events, config, GameEvent.PLAYER_NEMESIS, nemesis);

        String oldLeader = previous == null ? null : leader(previous.getCurrentScores());
        String newLeader = leader(current.getCurrentScores());
        add(events, config, GameEvent.GAME_CHANGING_ROUND, oldLeader != null && newLeader != null && !oldLeader.equals(newLeader));

        boolean rhythm = false;
        for (PlayerProfile profile : profiles.values()) {
            List<Boolean> results = profile.getResults();
            if (results.size() >= RHYTHM_LENGTH) {
                boolean alternating = true;
                for (int i = results.size() - RHYTHM_LENGTH + 1; i < results.size(); i++) {
                    alternating &= !results.get(i).equals(results.get(i - 1));
                }
                rhythm |= alternating;
            }
        }
        add(events, config, GameEvent.GAME_RHYTHM, rhythm);

        Map<String, Integer> scores = orEmpty(current.getCurrentScores());
        if (scores.size() > 1 && scores.values().stream().anyMatch(v -> v != 0)) {
            int spread = Collections.max(scores.values()) - Collections.min(scores.values());
            add(events, config, GameEvent.POINT_DISTRIBUTION, spread <= EVEN_SPREAD || spread >= UNEVEN_SPREAD);
        }
        return events;
    }

    private static void add(List<GameEvent> events, AIConfig config, GameEvent event, boolean detected) {
        if (detected && config.isEventEnabled(event)) {
            events.add(event);
        }
    }

    /** Spieler mit dem hoechsten Stand; null bei Gleichstand an der Spitze oder ohne Staende. */
    private static String leader(Map<String, Integer> scores) {
        String leader = null;
        int best = Integer.MIN_VALUE;
        boolean tie = false;
        for (Map.Entry<String, Integer> entry : orEmpty(scores).entrySet()) {
            if (entry.getValue() > best) {
                best = entry.getValue();
                leader = entry.getKey();
                tie = false;
            } else if (entry.getValue() == best) {
                tie = true;
            }
        }
        return tie ? null : leader;
    }

    private static <K, V> Map<K, V> orEmpty(Map<K, V> map) {
        return map == null ? Collections.emptyMap() : map;
    }
}
