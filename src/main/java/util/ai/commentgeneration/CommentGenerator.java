/*
 * Turns the outcome of one Doppelkopf game into a German text comment by building a chat prompt
 * and sending it to a language-model API. generateComment is the entry point. It checks the
 * inputs, decides from the detected events and the config whether a comment is wanted, builds the
 * user prompt with buildEnhancedPrompt, then calls getCommentFromAPI. That method temporarily
 * swaps the shared ApiClient's system prompt for one matching the comment mode, and
 * getDirectApiResponse reads that prompt back when it sends the system and user messages. The
 * model name reported by the last response is kept for getLastUsedModel.
 */
package util.ai.commentgeneration;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

import util.api.ApiClient;

/**
 * Holds no per-game state. The only state that changes between calls is lastUsedModel, and the
 * ApiClient's system prompt is swapped and restored inside each request.
 */
public class CommentGenerator {
    private static final Logger logger = LogManager.getLogger(CommentGenerator.class);

    /**
     * The client is shared with the caller. Its current system prompt is overwritten for the
     * length of each request and put back afterwards, so other users of the same client see the
     * mode-specific prompt while a request is running.
     */
    private final ApiClient apiClient;
    /**
     * Starts as an empty string and stays empty until a chat request has returned a response
     * object. It is updated before the reply text is parsed, so it can change even when extracting
     * the content later fails.
     */
    private String lastUsedModel = "";

    /**
     * Objects.requireNonNull throws NullPointerException with the given message when no client is
     * passed, so a constructed instance always holds a client.
     */
    public CommentGenerator(ApiClient client) {
        this.apiClient = Objects.requireNonNull(client, "apiClient cannot be null");
        logger.info("CommentGenerator initialisiert.");
    }

    /**
     * Returns null instead of throwing when any argument is null, or when no reportable event is
     * present and the EVERY_GAME event is switched off in the config. Otherwise it returns the
     * model's reply text. API and parsing failures from getDirectApiResponse propagate as
     * exceptions.
     */
    public String generateComment(GameState gameState, List<GameEvent> events, AIConfig config) throws Exception {
        if (gameState == null || events == null || config == null) {
            logger.warn("generateComment aufgerufen mit ungültigen Parametern (State, Events oder Config ist null).");
            return null;
        }
        logger.info("Generiere Kommentar für Spiel #{}, Events: {}", gameState.getGameNumber(), events);
        // EVERY_GAME is filtered out here, so a list holding only that event gives an empty
        // string. Such a list therefore yields a comment only when the config enables EVERY_GAME.
        String reasonsStr = buildReasonsString(events);
        // Example: events [EVERY_GAME] with EVERY_GAME disabled leaves reasonsStr empty, so this
        // branch returns null and no API call is made.
        if (reasonsStr.isEmpty() && !config.isEventEnabled(GameEvent.EVERY_GAME)) {
             logger.info("Keine spezifischen Gründe für Kommentar gefunden und EVERY_GAME ist nicht aktiv.");
             return null;
        }
        // An empty reasons string is replaced by a generic report label whenever EVERY_GAME is
        // enabled. From here on the string is never empty.
        if (reasonsStr.isEmpty() && config.isEventEnabled(GameEvent.EVERY_GAME)) {
            reasonsStr = "Allgemeiner Spielbericht.";
        }
        // The prompt text depends on the config's simple-report flag and comment mode, on the game
        // state, and, in the fallback mode only, on which special events are in the list.
        String prompt = buildEnhancedPrompt(reasonsStr, gameState, events, config);
        return getCommentFromAPI(prompt, config);
    }

    /**
     * Joins the display names of all events except EVERY_GAME with ", " and keeps the list order
     * and any duplicates. Example: [EVERY_GAME, A, B] becomes "<name of A>, <name of B>", and an
     * empty list becomes "".
     */
    private String buildReasonsString(List<GameEvent> events) {
        return events.stream()
                .filter(event -> event != GameEvent.EVERY_GAME)
                .map(GameEvent::getDisplayName)
                .collect(Collectors.joining(", "));
    }

    /**
     * Builds the user prompt in one branch per mode. Each branch gives a style instruction, the
     * game type if known, a one-line result that groups players by equal point change (winners
     * before losers, zero changes left out), and a closing sentence about the next game's Bock
     * count and dealer that the model is told to end with. The simple-report flag is checked
     * before the comment mode, so it wins whatever mode is set.
     */
    private String buildEnhancedPrompt(String reasonsStr, GameState gameState, List<GameEvent> events, AIConfig config) {
        StringBuilder prompt = new StringBuilder();
        int gameNumber = gameState.getGameNumber();
        String gameType = gameState.getCurrentGameType();
        String nextGeber = gameState.getNextDealer();
        int nextGeberBockCount = gameState.getNextBockCount();
        // A missing or empty change map is not an error. It is replaced by an empty map, which
        // makes every branch write its "no point changes" text.
        Map<String, Integer> scoreDiff = gameState.getLastGameChanges();
        if (scoreDiff == null || scoreDiff.isEmpty()) {
            logger.warn("Keine 'lastGameChanges' im GameState DTO gefunden für Spiel #{} in buildEnhancedPrompt. Kann keinen sinnvollen Kommentar generieren.", gameNumber);
            scoreDiff = new HashMap<>();
        }
        // Sorting the names alphabetically fixes the order of players inside each group. Example:
        // Bea and Anna both at +30 always appear as "Anna und Bea", whatever order the map returns
        // its keys in.
        String[] playerNamesArr = scoreDiff.keySet().toArray(new String[0]);
        Arrays.sort(playerNamesArr);

        // Simple report mode asks for a plain factual report without jokes or references to the
        // overall standings.
        if (config.isSimpleGameReportMode()) {
            prompt.append("Du bist ein sachlicher Spielberichterstatter für ein Doppelkopfspiel. ");
            prompt.append("Gib einen kurzen, objektiven Bericht über das Ergebnis des letzten Spiels (Spiel #").append(gameNumber).append("). ");
            prompt.append("Fasse Spieler mit identischer Punkteänderung und gleichem Ergebnis zusammen. Beispiel: 'ABC und DEF haben gewonnen (+60 Punkte)'. ");
            prompt.append("Liste NUR die Spieler auf, deren Punkteänderung in diesem Spiel UNGLEICH 0 war. Gib für diese Spieler an, ob sie gewonnen (Punkteänderung > 0) oder verloren (Punkteänderung < 0) haben. Nenne die genaue Punkteänderung (z.B. +30 oder -10). **Nenne auch den Spieltyp.** Spieler mit einer Punkteänderung von genau 0 dürfen unter KEINEN Umständen erwähnt werden, auch nicht mit einem Text wie '(keine Änderung)'. ");
            prompt.append("Keine zusätzlichen Kommentare, Analysen, Witze oder Bezugnahme auf den Gesamtstand. ");
            // The game type line is added only for a non-null, non-empty type. Otherwise the
            // prompt carries no type even though the model is asked to name one.
            if (gameType != null && !gameType.isEmpty()) {
                prompt.append("\nSpieltyp: ").append(gameType);
            }
            // Winners are keyed by their gain in descending order, so the biggest win is listed
            // first. Each key collects every player who had exactly that change.
            Map<Integer, List<String>> resultsForReport = new TreeMap<>(Collections.reverseOrder());
            // Losers use natural ascending order, so the most negative change, the biggest loss,
            // comes first among the losers.
            Map<Integer, List<String>> resultsLookup = new TreeMap<>();
            for (String player : playerNamesArr) {
                // The change value is unboxed to int here, so a player key mapped to null would
                // throw a NullPointerException. A change of exactly 0 falls into neither map and
                // the player is not mentioned.
                int change = scoreDiff.get(player);
                if (change > 0) resultsForReport.computeIfAbsent(change, k -> new ArrayList<>()).add(player);
                else if (change < 0) resultsLookup.computeIfAbsent(change, k -> new ArrayList<>()).add(player);
            }
            prompt.append("\nErgebnis: ");
            boolean firstResult = true;
            // Worked example: {Anna:+30, Bea:+30, Carl:-60, Dora:0} gives "Anna und Bea haben
            // gewonnen (+30 Punkte)". The losers loop then adds "; Carl haben verloren (-60
            // Punkte)" and Dora is skipped.
            for (Map.Entry<Integer, List<String>> entry : resultsForReport.entrySet()) {
                if (!firstResult) prompt.append("; ");
                List<String> players = entry.getValue();
                int change = entry.getKey();
                prompt.append(String.join(" und ", players)).append(" haben gewonnen (+").append(change).append(" Punkte)");
                firstResult = false;
            }
            // Losers come after all winners. The "; " separator depends on firstResult having been
            // cleared by an earlier group, winner or loser.
            for (Map.Entry<Integer, List<String>> entry : resultsLookup.entrySet()) {
                if (!firstResult) prompt.append("; ");
                List<String> players = entry.getValue();
                int change = entry.getKey();
                // No sign is added here because a negative Integer already prints with its own
                // minus, for example -60.
                prompt.append(String.join(" und ", players)).append(" haben verloren (").append(change).append(" Punkte)");
                firstResult = false;
            }
            // firstResult is still true only when both maps stayed empty, meaning every change was
            // 0 or the map was empty.
            if (firstResult) prompt.append("Keine Punkteänderungen in diesem Spiel.");
            // The Bock count chooses singular or plural. 1 gives "ein Bock", any other value, 0
            // included, gives "<n> Böcke". A null dealer name is concatenated as the text "null".
            // The game number shown is the current one plus one.
            String nextGameInfo = "Im nächsten Spiel (Spiel #" + (gameNumber + 1) + ") haben wir " + (nextGeberBockCount == 1 ? "ein Bock" : nextGeberBockCount + " Böcke") + " und " + nextGeber + " ist der Geber.";
            // The leading "." ends the result line. The next-game sentence is quoted so the model
            // can copy it word for word as its last sentence.
            prompt.append(".\n\nEnde deinen Bericht IMMER mit dem Hinweis: \"").append(nextGameInfo).append("\"");
        } else if (config.getCommentMode() == AIGameCommenter.CommentMode.JODA) {
            prompt.append("Du bist Joda aus Star Wars. Sprich in umgekehrter Satzstellung. ");
            prompt.append("Bericht über das Ergebnis des letzten Spiels (Spiel #").append(gameNumber).append(") geben du sollst. ");
            prompt.append("Spieler mit gleicher Punkteänderung und gleichem Ergebnis zusammenfassen du musst. Beispiel: 'ABC und DEF gewonnen haben (+60 Punkte)'. ");
            prompt.append("Nur Spieler mit Punkteänderung ungleich 0 nennen. Für diese sagen, ob gewonnen (>0) oder verloren (<0) sie haben, und genaue Punkteänderung nennen. Spieltyp auch nennen. Spieler mit 0 nicht erwähnen, auch nicht mit '(keine Änderung)'. Keine weiteren Kommentare, Analysen oder Gesamtstände. ");
            // Same rule as the other branches: the game type is added only when present and
            // non-empty.
            if (gameType != null && !gameType.isEmpty()) prompt.append("\nSpieltyp: ").append(gameType);
            // Grouping works as in the simple report: winners from largest gain down, losers from
            // largest loss up, players inside each group in alphabetical order.
            Map<Integer, List<String>> gewinnerPunkte = new TreeMap<>(Collections.reverseOrder());
            Map<Integer, List<String>> verliererPunkte = new TreeMap<>();
            for (String spieler : playerNamesArr) {
                int differenz = scoreDiff.get(spieler);
                if (differenz > 0) gewinnerPunkte.computeIfAbsent(differenz, k -> new ArrayList<>()).add(spieler);
                else if (differenz < 0) verliererPunkte.computeIfAbsent(differenz, k -> new ArrayList<>()).add(spieler);
            }
            prompt.append("\nErgebnis: ");
            boolean first = true;
            for (Map.Entry<Integer, List<String>> entry : gewinnerPunkte.entrySet()) {
                if (!first) prompt.append("; ");
                List<String> spieler = entry.getValue();
                int differenz = entry.getKey();
                // Example: {Anna:+30, Bea:+30} gives "Anna und Bea gewonnen haben (+30 Punkte)",
                // the inverted form of the other modes' wording.
                prompt.append(String.join(" und ", spieler)).append(" gewonnen haben (+").append(differenz).append(" Punkte)");
                first = false;
            }
            for (Map.Entry<Integer, List<String>> entry : verliererPunkte.entrySet()) {
                if (!first) prompt.append("; ");
                List<String> spieler = entry.getValue();
                int differenz = entry.getKey();
                prompt.append(String.join(" und ", spieler)).append(" verloren haben (").append(differenz).append(" Punkte)");
                first = false;
            }
            if (first) prompt.append("Keine Punkteänderungen in diesem Spiel.");
            // Example: game 7, Bock count 2, dealer Carl gives "Im nächsten Spiel (Spiel #8) haben
            // wir 2 Böcke und Carl der Geber ist."
            String nextGameInfo = "Im nächsten Spiel (Spiel #" + (gameNumber + 1) + ") " +
                "haben wir " + (nextGeberBockCount == 1 ? "ein Bock" : nextGeberBockCount + " Böcke") +
                " und " + nextGeber + " der Geber ist.";
            prompt.append(".\n\nBericht beenden du sollst mit: \"").append(nextGameInfo).append("\"");
        } else if (config.getCommentMode() == AIGameCommenter.CommentMode.CRAZY) {
            prompt.append("Du bist Joda aus Star Wars im verrückten Modus. Sprich in umgekehrter Satzstellung, sei dabei kreativ, wild und überraschend, aber immer verständlich. ");
            prompt.append("Bericht über das Ergebnis des letzten Spiels (Spiel #").append(gameNumber).append(") geben du sollst! ");
            prompt.append("Spieler mit gleicher Punkteänderung und gleichem Ergebnis zusammenfassen du musst. Beispiel: 'ABC und DEF gewonnen haben (+60 Punkte)!'. ");
            prompt.append("Nur Spieler mit Punkteänderung ungleich 0 nennen. Für diese sagen, ob gewonnen (>0) oder verloren (<0) sie haben, und genaue Punkteänderung nennen. Spieltyp auch nennen. Spieler mit 0 nicht erwähnen, auch nicht mit '(keine Änderung)'. Keine weiteren Analysen oder Gesamtstände. ");
            if (gameType != null && !gameType.isEmpty()) prompt.append("\nSpieltyp: ").append(gameType);
            Map<Integer, List<String>> gewinnerPunkte = new TreeMap<>(Collections.reverseOrder());
            Map<Integer, List<String>> verliererPunkte = new TreeMap<>();
            for (String spieler : playerNamesArr) {
                int differenz = scoreDiff.get(spieler);
                if (differenz > 0) gewinnerPunkte.computeIfAbsent(differenz, k -> new ArrayList<>()).add(spieler);
                else if (differenz < 0) verliererPunkte.computeIfAbsent(differenz, k -> new ArrayList<>()).add(spieler);
            }
            prompt.append("\nErgebnis: ");
            boolean first = true;
            for (Map.Entry<Integer, List<String>> entry : gewinnerPunkte.entrySet()) {
                if (!first) prompt.append("; ");
                List<String> spieler = entry.getValue();
                int differenz = entry.getKey();
                // Each group ends with "!", so two groups read "... (+30 Punkte)!; ... (-60
                // Punkte)!". The later "." is appended after the last "!".
                prompt.append(String.join(" und ", spieler)).append(" gewonnen haben (+").append(differenz).append(" Punkte)!");
                first = false;
            }
            for (Map.Entry<Integer, List<String>> entry : verliererPunkte.entrySet()) {
                if (!first) prompt.append("; ");
                List<String> spieler = entry.getValue();
                int differenz = entry.getKey();
                prompt.append(String.join(" und ", spieler)).append(" verloren haben (").append(differenz).append(" Punkte)!");
                first = false;
            }
            // Only this mode uses a different text for a game with no nonzero changes.
            if (first) prompt.append("Keine Punkteänderungen in diesem Spiel, verrückt das ist!");
            String nextGameInfo = "Im nächsten Spiel (Spiel #" + (gameNumber + 1) + ") " +
                "haben wir " + (nextGeberBockCount == 1 ? "ein Bock" : nextGeberBockCount + " Böcke") +
                " und " + nextGeber + " der Geber ist!";
            prompt.append(".\n\nBericht beenden du sollst mit: \"").append(nextGameInfo).append("\"");
        } else if (config.getCommentMode() == AIGameCommenter.CommentMode.ANNALEENA) {
            String[] zitate = {
                "Deswegen fungiert das Netz als Speicher. Und das ist alles ausgerechnet.",
                "Kobold. Wo kommt das eigentlich her? Wie kann das eigentlich recycelt werden?",
                "Da gibt es jetzt die ersten Batterien, die auf Kobold verzichten können.",
                "Lasst uns dieses Europa gemeinsam verenden.",
                "But if I give the promise to people in Ukraine: 'We stand with you as long as you need us', then I want to deliver. No matter what my German voters think, [...] I want to deliver to the people of Ukraine.",
                "Millionen Menschen in der Ukraine brauchen 40 Millionen Polen und Molen.",
                "Wir kämpfen einen Krieg gegen Russland und nicht gegeneinander.",
                "South Africa's path to freedom has been a bacon of hope inspiring men and women around the world.",
                "Vor wenigen Tagen war ich nahe der Kontaklinie in der Ostkokaine",
                "Wenn er keine 360-Grad-Wende macht ...",
            };
            // A new Random is created per call and nextInt(length) gives an index from 0 to length
            // minus 1, so each call may pick any of the array's entries with equal chance.
            String zufallsZitat = zitate[new Random().nextInt(zitate.length)];
            prompt.append("Du bist Annalena Baerbock und kommentierst ein Doppelkopfspiel mit einem deiner berühmten Zitate. Baue das folgende Zitat kreativ und humorvoll in deinen Kommentar ein: \"").append(zufallsZitat).append("\". ");
            prompt.append("Fasse Spieler mit identischer Punkteänderung und gleichem Ergebnis zusammen. Beispiel: 'ABC und DEF haben gewonnen (+60 Punkte)'. ");
            prompt.append("Liste NUR die Spieler auf, deren Punkteänderung in diesem Spiel UNGLEICH 0 war. Gib für diese Spieler an, ob sie gewonnen (Punkteänderung > 0) oder verloren (Punkteänderung < 0) haben. Nenne die genaue Punkteänderung (z.B. +30 oder -10). **Nenne auch den Spieltyp.** Spieler mit einer Punkteänderung von genau 0 dürfen unter KEINEN Umständen erwähnt werden, auch nicht mit einem Text wie '(keine Änderung)'. ");
            prompt.append("Keine zusätzlichen Analysen oder Gesamtstände. ");
            if (gameType != null && !gameType.isEmpty()) {
                prompt.append("\nSpieltyp: ").append(gameType);
            }
            // Grouping and ordering here repeat the simple report: descending gains, then
            // ascending losses, names alphabetical inside a group.
            Map<Integer, List<String>> resultsForReport = new TreeMap<>(Collections.reverseOrder());
            Map<Integer, List<String>> resultsLookup = new TreeMap<>();
            for (String player : playerNamesArr) {
                int change = scoreDiff.get(player);
                if (change > 0) resultsForReport.computeIfAbsent(change, k -> new ArrayList<>()).add(player);
                else if (change < 0) resultsLookup.computeIfAbsent(change, k -> new ArrayList<>()).add(player);
            }
            prompt.append("\nErgebnis: ");
            boolean firstResult = true;
            for (Map.Entry<Integer, List<String>> entry : resultsForReport.entrySet()) {
                if (!firstResult) prompt.append("; ");
                List<String> players = entry.getValue();
                int change = entry.getKey();
                prompt.append(String.join(" und ", players)).append(" haben gewonnen (+").append(change).append(" Punkte)");
                firstResult = false;
            }
            for (Map.Entry<Integer, List<String>> entry : resultsLookup.entrySet()) {
                if (!firstResult) prompt.append("; ");
                List<String> players = entry.getValue();
                int change = entry.getKey();
                prompt.append(String.join(" und ", players)).append(" haben verloren (").append(change).append(" Punkte)");
                firstResult = false;
            }
            if (firstResult) prompt.append("Keine Punkteänderungen in diesem Spiel.");
            // The closing sentence uses normal German word order ("ist der Geber"), the same as
            // the simple report.
            String nextGameInfo = "Im nächsten Spiel (Spiel #" + (gameNumber + 1) + ") haben wir " + (nextGeberBockCount == 1 ? "ein Bock" : nextGeberBockCount + " Böcke") + " und " + nextGeber + " ist der Geber.";
            prompt.append(".\n\nEnde deinen Bericht IMMER mit dem Hinweis: \"").append(nextGameInfo).append("\"");
        } else if (config.getCommentMode() == AIGameCommenter.CommentMode.FUNNY) {
            prompt.append("Du bist ein extrem humorvoller, witziger Kommentator für ein Doppelkopfspiel. Baue lustige Sprüche, Wortspiele oder kleine Gags ein, aber bleibe beim Thema. ");
            prompt.append("Gib einen lockeren, unterhaltsamen Bericht über das letzte Spiel (Spiel #").append(gameNumber).append("). ");
            prompt.append("Fasse Spieler mit identischer Punkteänderung und gleichem Ergebnis zusammen. Beispiel: 'ABC und DEF haben gewonnen (+60 Punkte) – das war ein echter Volltreffer!'. ");
            prompt.append("Liste NUR die Spieler auf, deren Punkteänderung in diesem Spiel UNGLEICH 0 war. Gib für diese Spieler an, ob sie gewonnen oder verloren haben und nenne die genaue Punkteänderung. **Nenne auch den Spieltyp.** Spieler mit einer Punkteänderung von genau 0 dürfen nicht erwähnt werden. Keine Gesamtstände. ");
            if (gameType != null && !gameType.isEmpty()) prompt.append("\nSpieltyp: ").append(gameType);
            // Winners descend by gain, losers ascend by change, so the largest amounts on each
            // side come first.
            Map<Integer, List<String>> gewinnerPunkte = new TreeMap<>(Collections.reverseOrder());
            Map<Integer, List<String>> verliererPunkte = new TreeMap<>();
            for (String spieler : playerNamesArr) {
                int differenz = scoreDiff.get(spieler);
                if (differenz > 0) gewinnerPunkte.computeIfAbsent(differenz, k -> new ArrayList<>()).add(spieler);
                else if (differenz < 0) verliererPunkte.computeIfAbsent(differenz, k -> new ArrayList<>()).add(spieler);
            }
            prompt.append("\nErgebnis: ");
            boolean first = true;
            for (Map.Entry<Integer, List<String>> entry : gewinnerPunkte.entrySet()) {
                if (!first) prompt.append("; ");
                List<String> spieler = entry.getValue();
                int differenz = entry.getKey();
                prompt.append(String.join(" und ", spieler)).append(" haben gewonnen (+").append(differenz).append(" Punkte)");
                first = false;
            }
            for (Map.Entry<Integer, List<String>> entry : verliererPunkte.entrySet()) {
                if (!first) prompt.append("; ");
                List<String> spieler = entry.getValue();
                int differenz = entry.getKey();
                prompt.append(String.join(" und ", spieler)).append(" haben verloren (").append(differenz).append(" Punkte)");
                first = false;
            }
            if (first) prompt.append("Keine Punkteänderungen in diesem Spiel.");
            String nextGameInfo = "Im nächsten Spiel (Spiel #" + (gameNumber + 1) + ") " +
                "haben wir " + (nextGeberBockCount == 1 ? "ein Bock" : nextGeberBockCount + " Böcke") +
                " und " + nextGeber + " ist der Geber.";
            prompt.append(".\n\nEnde deinen Bericht IMMER mit dem Hinweis: \"").append(nextGameInfo).append("\"");
        } else if (config.getCommentMode() == AIGameCommenter.CommentMode.DRAMATISCH) {
            prompt.append("Du bist ein dramatischer Kommentator. Erzähle das letzte Doppelkopfspiel (Spiel #").append(gameNumber).append(") wie ein episches Drama voller Wendungen, Spannung und Pathos! Verwende starke Adjektive, übertreibe ruhig, mache aus kleinen Ereignissen große Geschichten. ");
            prompt.append("Fasse Spieler mit identischer Punkteänderung und gleichem Ergebnis zusammen. Beispiel: 'ABC und DEF triumphierten (+60 Punkte) – ein Moment für die Ewigkeit!'. ");
            prompt.append("Nur Spieler mit Punkteänderung ungleich 0 erwähnen. Keine Gesamtstände. ");
            if (gameType != null && !gameType.isEmpty()) prompt.append("\nSpieltyp: ").append(gameType);
            // Grouping matches the other branches. Winners and losers are listed in separate loops
            // so every win comes before every loss.
            Map<Integer, List<String>> gewinnerPunkte = new TreeMap<>(Collections.reverseOrder());
            Map<Integer, List<String>> verliererPunkte = new TreeMap<>();
            for (String spieler : playerNamesArr) {
                int differenz = scoreDiff.get(spieler);
                if (differenz > 0) gewinnerPunkte.computeIfAbsent(differenz, k -> new ArrayList<>()).add(spieler);
                else if (differenz < 0) verliererPunkte.computeIfAbsent(differenz, k -> new ArrayList<>()).add(spieler);
            }
            prompt.append("\nErgebnis: ");
            boolean first = true;
            for (Map.Entry<Integer, List<String>> entry : gewinnerPunkte.entrySet()) {
                if (!first) prompt.append("; ");
                List<String> spieler = entry.getValue();
                int differenz = entry.getKey();
                prompt.append(String.join(" und ", spieler)).append(" haben gewonnen (+").append(differenz).append(" Punkte)");
                first = false;
            }
            for (Map.Entry<Integer, List<String>> entry : verliererPunkte.entrySet()) {
                if (!first) prompt.append("; ");
                List<String> spieler = entry.getValue();
                int differenz = entry.getKey();
                prompt.append(String.join(" und ", spieler)).append(" haben verloren (").append(differenz).append(" Punkte)");
                first = false;
            }
            if (first) prompt.append("Keine Punkteänderungen in diesem Spiel.");
            String nextGameInfo = "Im nächsten Spiel (Spiel #" + (gameNumber + 1) + ") " +
                "haben wir " + (nextGeberBockCount == 1 ? "ein Bock" : nextGeberBockCount + " Böcke") +
                " und " + nextGeber + " ist der Geber.";
            prompt.append(".\n\nEnde deinen Bericht IMMER mit dem Hinweis: \"").append(nextGameInfo).append("\"");
        } else if (config.getCommentMode() == AIGameCommenter.CommentMode.SPORTREPORTER) {
            prompt.append("Du bist ein energiegeladener Sportreporter. Kommentiere das letzte Doppelkopfspiel (Spiel #").append(gameNumber).append(") live, als würdest du im Radio oder TV berichten! Verwende sportliche Metaphern, dynamische Sprache und bringe Spannung ins Spiel. ");
            prompt.append("Fasse Spieler mit identischer Punkteänderung und gleichem Ergebnis zusammen. Beispiel: 'ABC und DEF stürmen an die Spitze (+60 Punkte)!'. ");
            prompt.append("Nur Spieler mit Punkteänderung ungleich 0 erwähnen. Keine Gesamtstände. ");
            if (gameType != null && !gameType.isEmpty()) prompt.append("\nSpieltyp: ").append(gameType);
            // Grouping matches the other branches, with the same descending-gain and
            // ascending-loss order.
            Map<Integer, List<String>> gewinnerPunkte = new TreeMap<>(Collections.reverseOrder());
            Map<Integer, List<String>> verliererPunkte = new TreeMap<>();
            for (String spieler : playerNamesArr) {
                int differenz = scoreDiff.get(spieler);
                if (differenz > 0) gewinnerPunkte.computeIfAbsent(differenz, k -> new ArrayList<>()).add(spieler);
                else if (differenz < 0) verliererPunkte.computeIfAbsent(differenz, k -> new ArrayList<>()).add(spieler);
            }
            prompt.append("\nErgebnis: ");
            boolean first = true;
            for (Map.Entry<Integer, List<String>> entry : gewinnerPunkte.entrySet()) {
                if (!first) prompt.append("; ");
                List<String> spieler = entry.getValue();
                int differenz = entry.getKey();
                prompt.append(String.join(" und ", spieler)).append(" haben gewonnen (+").append(differenz).append(" Punkte)");
                first = false;
            }
            for (Map.Entry<Integer, List<String>> entry : verliererPunkte.entrySet()) {
                if (!first) prompt.append("; ");
                List<String> spieler = entry.getValue();
                int differenz = entry.getKey();
                prompt.append(String.join(" und ", spieler)).append(" haben verloren (").append(differenz).append(" Punkte)");
                first = false;
            }
            if (first) prompt.append("Keine Punkteänderungen in diesem Spiel.");
            String nextGameInfo = "Im nächsten Spiel (Spiel #" + (gameNumber + 1) + ") " +
                "haben wir " + (nextGeberBockCount == 1 ? "ein Bock" : nextGeberBockCount + " Böcke") +
                " und " + nextGeber + " ist der Geber.";
            prompt.append(".\n\nEnde deinen Bericht IMMER mit dem Hinweis: \"").append(nextGameInfo).append("\"");
        } else if (config.getCommentMode() == AIGameCommenter.CommentMode.SERIOUS) {
            prompt.append("Du bist ein sehr seriöser, sachlicher und professioneller Kommentator. Berichte nüchtern und objektiv über das letzte Doppelkopfspiel (Spiel #").append(gameNumber).append("). Keine Witze, keine Übertreibungen, sondern klare Fakten. ");
            prompt.append("Fasse Spieler mit identischer Punkteänderung und gleichem Ergebnis zusammen. Beispiel: 'ABC und DEF erzielten jeweils +60 Punkte.'. ");
            prompt.append("Nur Spieler mit Punkteänderung ungleich 0 erwähnen. Keine Gesamtstände. ");
            if (gameType != null && !gameType.isEmpty()) prompt.append("\nSpieltyp: ").append(gameType);
            // Same grouping as every other branch. Only the instruction text above differs between
            // these modes.
            Map<Integer, List<String>> gewinnerPunkte = new TreeMap<>(Collections.reverseOrder());
            Map<Integer, List<String>> verliererPunkte = new TreeMap<>();
            for (String spieler : playerNamesArr) {
                int differenz = scoreDiff.get(spieler);
                if (differenz > 0) gewinnerPunkte.computeIfAbsent(differenz, k -> new ArrayList<>()).add(spieler);
                else if (differenz < 0) verliererPunkte.computeIfAbsent(differenz, k -> new ArrayList<>()).add(spieler);
            }
            prompt.append("\nErgebnis: ");
            boolean first = true;
            for (Map.Entry<Integer, List<String>> entry : gewinnerPunkte.entrySet()) {
                if (!first) prompt.append("; ");
                List<String> spieler = entry.getValue();
                int differenz = entry.getKey();
                prompt.append(String.join(" und ", spieler)).append(" haben gewonnen (+").append(differenz).append(" Punkte)");
                first = false;
            }
            for (Map.Entry<Integer, List<String>> entry : verliererPunkte.entrySet()) {
                if (!first) prompt.append("; ");
                List<String> spieler = entry.getValue();
                int differenz = entry.getKey();
                prompt.append(String.join(" und ", spieler)).append(" haben verloren (").append(differenz).append(" Punkte)");
                first = false;
            }
            if (first) prompt.append("Keine Punkteänderungen in diesem Spiel.");
            String nextGameInfo = "Im nächsten Spiel (Spiel #" + (gameNumber + 1) + ") " +
                "haben wir " + (nextGeberBockCount == 1 ? "ein Bock" : nextGeberBockCount + " Böcke") +
                " und " + nextGeber + " ist der Geber.";
            prompt.append(".\n\nEnde deinen Bericht IMMER mit dem Hinweis: \"").append(nextGameInfo).append("\"");
        } else {
            // The mode's display name is followed by a literal "er" to form an adjective. For
            // example a display name "lustig" would produce "ein lustiger Spielkommentator".
            prompt.append("Du bist ein ").append(config.getCommentMode().getDisplayName()).append("er Spielkommentator für ein Doppelkopfspiel. ");
            prompt.append("Gib einen kurzen, stilgerechten Bericht über das Ergebnis des letzten Spiels (Spiel #").append(gameNumber).append("). ");
            prompt.append("Fasse Spieler mit identischer Punkteänderung und gleichem Ergebnis zusammen. Beispiel: 'ABC und DEF haben gewonnen (+60 Punkte)'. ");
            prompt.append("Liste NUR die Spieler auf, deren Punkteänderung in diesem Spiel UNGLEICH 0 war. Gib für diese Spieler an, ob sie gewonnen (Punkteänderung > 0) oder verloren (Punkteänderung < 0) haben. Nenne die genaue Punkteänderung (z.B. +30 oder -10). **Nenne auch den Spieltyp.** Spieler mit einer Punkteänderung von genau 0 dürfen unter KEINEN Umständen erwähnt werden, auch nicht mit einem Text wie '(keine Änderung)'. ");
            
            // The list is checked only for being non-empty. If it holds none of the five events
            // tested below, for example only EVERY_GAME, the heading line is still added with no
            // entries under it.
            if (!events.isEmpty()) {
                prompt.append("\n\nFolgende besondere Ereignisse wurden erkannt, die du in deinem Kommentar berücksichtigen solltest: ");
                // Each event adds its line once at most, no matter how often it appears in the
                // list, and the lines always come in this fixed order.
                if (events.contains(GameEvent.PLAYER_RIVALRY))
                    prompt.append("\n- Spieler-Rivalität: Erwähne die Rivalität zwischen Spielern, die häufig gegeneinander spielen.");
                if (events.contains(GameEvent.PLAYER_NEMESIS))
                    prompt.append("\n- Spieler-Nemesis: Erwähne, dass ein Spieler gegen einen bestimmten anderen Spieler oft verliert.");
                if (events.contains(GameEvent.GAME_CHANGING_ROUND))
                    prompt.append("\n- Spielentscheidende Runde: Betone, dass diese Runde die Rangfolge der Spieler signifikant verändert hat.");
                if (events.contains(GameEvent.GAME_RHYTHM))
                    prompt.append("\n- Spielrhythmus: Erwähne das Muster von abwechselnden Gewinnen und Verlusten eines Spielers.");
                if (events.contains(GameEvent.POINT_DISTRIBUTION))
                    prompt.append("\n- Punkteverteilung: Kommentiere die besonders gleichmäßige oder ungleichmäßige Verteilung der Punkte.");
            }
            
            // Placed after the event lines so that the ban on extra analysis exempts whatever
            // those events asked for.
            prompt.append("\nKeine zusätzlichen Analysen, Witze oder Bezugnahme auf den Gesamtstand, die nicht mit den erkannten Ereignissen zusammenhängen. ");
            if (gameType != null && !gameType.isEmpty()) {
                prompt.append("\nSpieltyp: ").append(gameType);
            }
            // Result grouping repeats the simple report exactly, including the wording and the "no
            // point changes" text.
            Map<Integer, List<String>> resultsForReport = new TreeMap<>(Collections.reverseOrder());
            Map<Integer, List<String>> resultsLookup = new TreeMap<>();
            for (String player : playerNamesArr) {
                int change = scoreDiff.get(player);
                if (change > 0) resultsForReport.computeIfAbsent(change, k -> new ArrayList<>()).add(player);
                else if (change < 0) resultsLookup.computeIfAbsent(change, k -> new ArrayList<>()).add(player);
            }
            prompt.append("\nErgebnis: ");
            boolean firstResult = true;
            for (Map.Entry<Integer, List<String>> entry : resultsForReport.entrySet()) {
                if (!firstResult) prompt.append("; ");
                List<String> players = entry.getValue();
                int change = entry.getKey();
                prompt.append(String.join(" und ", players)).append(" haben gewonnen (+").append(change).append(" Punkte)");
                firstResult = false;
            }
            for (Map.Entry<Integer, List<String>> entry : resultsLookup.entrySet()) {
                if (!firstResult) prompt.append("; ");
                List<String> players = entry.getValue();
                int change = entry.getKey();
                prompt.append(String.join(" und ", players)).append(" haben verloren (").append(change).append(" Punkte)");
                firstResult = false;
            }
            if (firstResult) prompt.append("Keine Punkteänderungen in diesem Spiel.");
            String nextGameInfo = "Im nächsten Spiel (Spiel #" + (gameNumber + 1) + ") haben wir " + (nextGeberBockCount == 1 ? "ein Bock" : nextGeberBockCount + " Böcke") + " und " + nextGeber + " ist der Geber.";
            prompt.append(".\n\nEnde deinen Bericht IMMER mit dem Hinweis: \"").append(nextGameInfo).append("\"");
        }
        // Logs the prompt length and at most its first 100 characters. Math.min keeps substring
        // within range when the prompt is shorter than that.
        logger.debug("Erstellter Prompt (Länge: {}): {}", prompt.length(), prompt.toString().substring(0, Math.min(100, prompt.length())) + "...");
        return prompt.toString();
    }

    /**
     * Runs the request with a mode-specific system prompt on the shared client and always restores
     * the previous one, on success or failure.
     */
    private String getCommentFromAPI(String prompt, AIConfig config) throws Exception {
        if (apiClient == null) {
            throw new IllegalStateException("API Client wurde nicht korrekt initialisiert.");
        }
        // Saved before anything changes so the finally block can put it back. Without the restore,
        // the next user of the client would keep this mode's system prompt.
        String originalSystemPrompt = apiClient.getCurrentSystemPrompt();
        try {
            String systemPrompt;
            // The checks follow the same order as in buildEnhancedPrompt, so simple report mode
            // takes precedence over the comment mode here too.
            if (config.isSimpleGameReportMode()) {
                systemPrompt = "Du bist ein sachlicher Spielberichterstatter für Doppelkopf. Fasse Spieler mit identischer Punkteänderung und gleichem Ergebnis zusammen. Liste NUR Spieler mit Punkteänderung ungleich 0. Keine Erwähnung von Spielern mit 0. Keine Analysen, keine Witze, keine Gesamtstände. Beende IMMER mit Hinweis auf Böcke und Geber im nächsten Spiel. Grammatikalisch korrekt formulieren (Singular/Plural).";
            } else if (config.getCommentMode() == AIGameCommenter.CommentMode.JODA) {
                systemPrompt = "Du bist Joda aus Star Wars. Sprich in umgekehrter Satzstellung. Fasse Spieler mit identischer Punkteänderung und gleichem Ergebnis zusammen. Liste NUR Spieler mit Punkteänderung ungleich 0. Keine Erwähnung von Spielern mit 0. Beende IMMER mit Hinweis auf Böcke und Geber im nächsten Spiel. Grammatikalisch korrekt formulieren (Singular/Plural). Keine Analysen, keine Witze, keine Gesamtstände.";
            } else if (config.getCommentMode() == AIGameCommenter.CommentMode.CRAZY) {
                systemPrompt = "Du bist Joda aus Star Wars im verrückten Modus. Sprich in umgekehrter Satzstellung, sei kreativ, wild und überraschend, aber immer verständlich. Fasse Spieler mit identischer Punkteänderung und gleichem Ergebnis zusammen. Liste NUR Spieler mit Punkteänderung ungleich 0. Keine Erwähnung von Spielern mit 0. Beende IMMER mit Hinweis auf Böcke und Geber im nächsten Spiel. Grammatikalisch korrekt formulieren (Singular/Plural). Keine Analysen, keine Gesamtstände.";
            } else if (config.getCommentMode() == AIGameCommenter.CommentMode.ANNALEENA) {
                systemPrompt = "Du bist Annalena, die größenwahnsinnige Kindkaiserin, eine berüchtigte PolitikerIn. Baue in jeden Kommentar kreativ und humorvoll ein Zitat aus einer vorgegebenen Liste ein. Fasse Spieler mit identischer Punkteänderung und gleichem Ergebnis zusammen. Liste NUR Spieler mit Punkteänderung ungleich 0. Keine Erwähnung von Spielern mit 0. Keine Analysen, keine Gesamtstände. Beende IMMER mit Hinweis auf Böcke und Geber im nächsten Spiel. Grammatikalisch korrekt formulieren (Singular/Plural).";
            } else if (config.getCommentMode() == AIGameCommenter.CommentMode.FUNNY) {
                systemPrompt = "Du bist ein extrem humorvoller, witziger Spielkommentator für Doppelkopf. Baue lustige Sprüche, Wortspiele oder kleine Gags ein, aber bleibe beim Thema. Fasse Spieler mit identischer Punkteänderung und gleichem Ergebnis zusammen. Liste NUR Spieler mit Punkteänderung ungleich 0. Keine Erwähnung von Spielern mit 0. Keine Analysen, keine Gesamtstände. Beende IMMER mit Hinweis auf Böcke und Geber im nächsten Spiel. Grammatikalisch korrekt formulieren (Singular/Plural).";
            } else {
                // DRAMATISCH, SPORTREPORTER, SERIOUS and any other mode without its own branch
                // land here and get the generic "<display name>er Spielkommentator" system prompt.
                systemPrompt = "Du bist ein " + config.getCommentMode().getDisplayName() + "er Spielkommentator. Fasse Spieler mit identischer Punkteänderung und gleichem Ergebnis zusammen. Liste NUR Spieler mit Punkteänderung ungleich 0. Keine Erwähnung von Spielern mit 0. Keine Analysen, keine Witze, keine Gesamtstände. Beende IMMER mit Hinweis auf Böcke und Geber im nächsten Spiel. Grammatikalisch korrekt formulieren (Singular/Plural).";
            }
            // This must happen before getDirectApiResponse, because that method reads the system
            // message content from the client rather than taking it as a parameter.
            apiClient.setCurrentSystemPrompt(systemPrompt);
            
            // DEBUG: Vollständigen Prompt ausgeben
            System.out.println("=== DEBUG: VOLLSTÄNDIGER PROMPT ===");
            // Both prompts are printed in full to standard output on every request, separately
            // from the logger.
            System.out.println("=== SYSTEM-PROMPT ===");
            System.out.println(systemPrompt);
            System.out.println("=== USER-PROMPT ===");
            System.out.println(prompt);
            System.out.println("=== ENDE DEBUG-AUSGABE ===");
            
            // Any exception propagates, but only after the finally block has restored the saved
            // system prompt.
            return getDirectApiResponse(prompt, apiClient);
        } finally {
            // Restores whatever value was there before, even if it was null or empty.
            apiClient.setCurrentSystemPrompt(originalSystemPrompt);
        }
    }

    /**
     * Sends a two-message chat, system then user, using the client's current model. It returns the
     * text content of the first choice in the response.
     */
    private String getDirectApiResponse(String prompt, ApiClient client) throws Exception {
        // The system text comes from the client's current system prompt, which getCommentFromAPI
        // set just before this call.
        JSONObject systemMsg = new JSONObject().put("role", "system").put("content", client.getCurrentSystemPrompt());
        JSONObject userMsg = new JSONObject().put("role", "user").put("content", prompt);
        ArrayList<JSONObject> messages = new ArrayList<>();
        messages.add(systemMsg);
        messages.add(userMsg);

        try {
            // The requested model doubles as the fallback for lastUsedModel when the response does
            // not report one.
            String modelToUse = client.getCurrentModel();
            JSONObject response = client.sendChatRequest(modelToUse, messages);
            // optString returns the "model" field if present, otherwise the requested model. It is
            // recorded before parsing, so a response with no usable choices still updates it.
            lastUsedModel = response.optString("model", modelToUse);
            // Expects the chat-completion layout choices[0].message.content. A missing key or an
            // empty array makes org.json throw, which the second catch logs and rethrows.
            return response.getJSONArray("choices")
                           .getJSONObject(0)
                           .getJSONObject("message")
                           .getString("content");
        } catch (IOException e) {
            // I/O failures are logged and then wrapped below.
            logger.error("Fehler bei der API-Kommunikation", e);
            // The original IOException stays as the cause, and its message is repeated in the new
            // one for callers that only show the message.
            throw new Exception("Fehler bei der API-Kommunikation: " + e.getMessage(), e);
        } catch (Exception e) {
            // Covers JSON errors and anything else from the client. Exceptions thrown by the
            // IOException handler above are not caught here, because both handlers belong to the
            // same try.
            logger.error("Unerwarteter Fehler bei der Kommentaranfrage", e);
            // Rethrown unchanged, so the caller sees the original exception type.
            throw e;
        }
    }

    /**
     * Returns the model name from the most recent response, or the requested name as fallback. It
     * is "" if no response has been received yet on this instance.
     */
    public String getLastUsedModel() {
        return lastUsedModel;
    }
}
