/*
 * Answers free-text German questions about the currently loaded StatisticsDataset by normalizing
 * the question and routing it through keyword checks. answerQuestion is the single entry point: it
 * rejects blank input, then a missing dataset, then tries total games, best player and the
 * placement-score explanation in that fixed order, and only then looks up a player and adds that
 * player's metric details. The dataset field is the only state the answer methods share.
 * updateDataset must be called before questions get answers from data, and clearDataset sends
 * every later question back to the no_dataset reply. Each reply carries an answer sentence, a
 * detail list and metadata whose status key names the branch taken.
 */
package view.agent.chat;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.regex.Pattern;

/**
 * Nimmt freie Fragen auf und beantwortet sie basierend auf den aktuellen Daten.
 */
public class StatisticsChatService {

	/**
	 * Replaced as a whole by updateDataset and clearDataset; null means no report is selected,
	 * which answerQuestion checks before any method below reads it.
	 */
	private StatisticsDataset dataset;

	/**
	 * Aktualisiert das aktuelle Statistik-Dataset.
	 */
	public void updateDataset(StatisticsDataset dataset) {
		this.dataset = dataset;
	}

	/**
	 * Entfernt das bisherige Dataset. 
	 */
	public void clearDataset() {
		this.dataset = null;
	}

	/**
	 * Ermittelt eine Antwort auf eine Chat-Frage.
	 */
	public StatisticsChatResponse answerQuestion(String question) {
		// Blank or whitespace-only input is rejected first, even when no dataset is set, so it
		// reports invalid_question rather than no_dataset.
		if (question == null || question.trim().isEmpty()) {
			return new StatisticsChatResponse("Bitte gib eine Frage ein.", Collections.<StatisticsChatResponse.Detail>emptyList(),
					Collections.singletonMap("status", "invalid_question"));
		}
		if (dataset == null) {
			return new StatisticsChatResponse("Es ist kein Report ausgewählt. Bitte wähle zuerst einen Agent-Report aus.",
					Collections.<StatisticsChatResponse.Detail>emptyList(), Collections.singletonMap("status", "no_dataset"));
		}
		// Keyword checks run on the lowercased, umlaut-transliterated text, while the raw question
		// goes into the metadata and into the dataset's own lookup.
		String normalized = normalize(question);
		// The order of these checks decides ambiguous questions: "Wie viele Spiele hat Anna?"
		// contains "wie viele spiele" and gets the overall total, not one player's count. Any
		// question containing "beste" is treated as a best-player question before the
		// placement-score check is reached.
		if (isTotalGamesQuestion(normalized)) {
			return answerTotalGames(question);
		}
		if (isBestPlayerQuestion(normalized)) {
			return answerBestPlayer(question);
		}
		if (isPlacementScoreQuestion(normalized)) {
			return answerPlacementScoreQuestion(question);
		}
		// Reached only when none of the three general topics matched.
		Optional<StatisticsDataset.PlayerStats> optionalPlayer = findPlayerForQuestion(question, normalized);
		if (!optionalPlayer.isPresent()) {
			return new StatisticsChatResponse("Zu dieser Frage konnte kein Spieler aus dem aktuellen Report gefunden werden.",
					Collections.<StatisticsChatResponse.Detail>emptyList(),
					buildMetadata(question, "player_not_found"));
		}
		StatisticsDataset.PlayerStats player = optionalPlayer.get();
		return answerPlayerQuestion(question, normalized, player);
	}

	private StatisticsChatResponse answerTotalGames(String question) {
		List<StatisticsChatResponse.Detail> details = new ArrayList<StatisticsChatResponse.Detail>();
		// The range appears both as a detail and in the sentence, and both print the LocalDate
		// values in their ISO form.
		details.add(new StatisticsChatResponse.Detail("Zeitraum", formatRange(dataset.getStartDate(), dataset.getEndDate())));
		details.add(new StatisticsChatResponse.Detail("Gesamtspiele", Integer.toString(dataset.getTotalGames())));
		LinkedHashMap<String, String> metadata = buildMetadata(question, "total_games");
		metadata.put("result.total_games", Integer.toString(dataset.getTotalGames()));
		return new StatisticsChatResponse(
				String.format(Locale.GERMANY, "Im Zeitraum %s bis %s wurden %d Spiele gespielt.",
						dataset.getStartDate(), dataset.getEndDate(), dataset.getTotalGames()),
				details,
				metadata);
	}

	private StatisticsChatResponse answerBestPlayer(String question) {
		// The best player is computed once by the dataset constructor and is absent only when the
		// dataset was built with no players.
		Optional<StatisticsDataset.PlayerStats> optionalPlayer = dataset.findBestPlayer();
		if (!optionalPlayer.isPresent()) {
			return new StatisticsChatResponse("Im aktuellen Report sind keine Spielerstatistiken vorhanden.",
					Collections.<StatisticsChatResponse.Detail>emptyList(),
					buildMetadata(question, "no_players"));
		}
		StatisticsDataset.PlayerStats player = optionalPlayer.get();
		List<StatisticsChatResponse.Detail> details = buildPlayerOverviewDetails(player);
		// The raw score is printed with %.2f, so with the German locale 2.75 prints as "2,75".
		String answer = String.format(Locale.GERMANY, "%s führt den Report mit einem Platzierungsscore von %.2f an.",
				player.getDisplayName(), player.getPlacementScore());
		LinkedHashMap<String, String> metadata = buildMetadata(question, "best_player");
		metadata.put("player.nickname", player.getNickname());
		metadata.put("player.displayName", player.getDisplayName());
		return new StatisticsChatResponse(answer, details, metadata);
	}

	private StatisticsChatResponse answerPlacementScoreQuestion(String question) {
		List<StatisticsChatResponse.Detail> details = new ArrayList<StatisticsChatResponse.Detail>();
		details.add(new StatisticsChatResponse.Detail("Berechnung",
				"(Summe der Platzierungspunkte) ÷ (Anzahl der Sessions)."));
		details.add(new StatisticsChatResponse.Detail("Punkteschlüssel",
				"1. Platz = 4 Punkte, 2. Platz = 3 Punkte, 3. Platz = 2 Punkte, 4. Platz = 1 Punkt."));
		// The worked example is added only when a best player exists, so an empty report still
		// gets the two explanation details; the score shown is the stored placement score, not one
		// recomputed from the two counts.
		dataset.findBestPlayer().ifPresent(player -> {
			String example = String.format(Locale.GERMANY,
					"%s hat %d Platzierungspunkte aus %d Sessions → Score %.2f",
					player.getDisplayName(), player.getPlacementPoints(), player.getSessions(),
					player.getPlacementScore());
			details.add(new StatisticsChatResponse.Detail("Beispiel", example));
		});
		LinkedHashMap<String, String> metadata = buildMetadata(question, "placement_score_explanation");
		metadata.put("formula", "placement_points_total / sessions");
		return new StatisticsChatResponse(
				"Der Platzierungsscore misst, wie gut ein Spieler in den einzelnen Sessions abschneidet: "
						+ "Er entspricht dem Durchschnitt der erreichten Platzierungspunkte.",
				details, metadata);
	}

	/**
	 * Each keyword group adds its details on its own, so one question can pull in several groups.
	 * For example, "Wie oft gewinnt sie Solo?" matches "gewinn" and "solo" and yields Gewinnrate
	 * plus the three solo details. The answer sentence is the same summary whichever groups
	 * matched.
	 */
	private StatisticsChatResponse answerPlayerQuestion(String question,
			String normalizedQuestion,
			StatisticsDataset.PlayerStats player) {
		List<StatisticsChatResponse.Detail> details = new ArrayList<StatisticsChatResponse.Detail>();
		boolean appended = false;
		if (containsAny(normalizedQuestion, "score", "platz", "ranking")) {
			appended = true;
			details.add(new StatisticsChatResponse.Detail("Platzierungsscore", formatDecimal(player.getPlacementScore())));
			details.add(new StatisticsChatResponse.Detail("Platzierungspunkte", Integer.toString(player.getPlacementPoints())));
		}
		if (containsAny(normalizedQuestion, "spiel", "anzahl")) {
			appended = true;
			details.add(new StatisticsChatResponse.Detail("Spiele", Integer.toString(player.getGames())));
			details.add(new StatisticsChatResponse.Detail("Siege", Integer.toString(player.getWins())));
		}
		if (containsAny(normalizedQuestion, "session", "runde")) {
			appended = true;
			details.add(new StatisticsChatResponse.Detail("Sessions", Integer.toString(player.getSessions())));
		}
		if (containsAny(normalizedQuestion, "gewinn", "winrate", "siege", "erfolg")) {
			appended = true;
			details.add(new StatisticsChatResponse.Detail("Gewinnrate", formatPercentage(player.getWinRate())));
		}
		if (containsAny(normalizedQuestion, "schnitt", "punkte", "durchschnitt")) {
			appended = true;
			details.add(new StatisticsChatResponse.Detail("Durchschnittliche Punkte", formatDecimal(player.getAverageScore())));
		}
		if (containsAny(normalizedQuestion, "solo")) {
			appended = true;
			details.add(new StatisticsChatResponse.Detail("Solo-Erfolg", formatPercentage(player.getSoloSuccessRate())));
			details.add(new StatisticsChatResponse.Detail("Positive Solos", Integer.toString(player.getPositiveSolos())));
			details.add(new StatisticsChatResponse.Detail("Negative Solos", Integer.toString(player.getNegativeSolos())));
		}
		// Falls back to the full nine-detail overview when the question named a player but no
		// metric keyword.
		if (!appended) {
			details.addAll(buildPlayerOverviewDetails(player));
		}
		if (details.isEmpty()) {
			details.addAll(buildPlayerOverviewDetails(player));
		}
		LinkedHashMap<String, String> metadata = buildMetadata(question, "player_metric");
		metadata.put("player.nickname", player.getNickname());
		metadata.put("player.displayName", player.getDisplayName());
		String answer = String.format(Locale.GERMANY,
				"%s: %d Spiele, Gewinnrate %s, Schnitt %s.",
				player.getDisplayName(), player.getGames(), formatPercentage(player.getWinRate()),
				formatDecimal(player.getAverageScore()));
		return new StatisticsChatResponse(answer, details, metadata);
	}

	/**
	 * Builds nine details in a fixed order, shared by best-player answers and the player fallback,
	 * with non-finite doubles shown as "-".
	 */
	private List<StatisticsChatResponse.Detail> buildPlayerOverviewDetails(StatisticsDataset.PlayerStats player) {
		List<StatisticsChatResponse.Detail> details = new ArrayList<StatisticsChatResponse.Detail>();
		details.add(new StatisticsChatResponse.Detail("Platzierungsscore", formatDecimal(player.getPlacementScore())));
		details.add(new StatisticsChatResponse.Detail("Platzierungspunkte", Integer.toString(player.getPlacementPoints())));
		details.add(new StatisticsChatResponse.Detail("Spiele", Integer.toString(player.getGames())));
		details.add(new StatisticsChatResponse.Detail("Sessions", Integer.toString(player.getSessions())));
		details.add(new StatisticsChatResponse.Detail("Gewinnrate", formatPercentage(player.getWinRate())));
		details.add(new StatisticsChatResponse.Detail("Durchschnittliche Punkte", formatDecimal(player.getAverageScore())));
		details.add(new StatisticsChatResponse.Detail("Solo-Erfolg", formatPercentage(player.getSoloSuccessRate())));
		details.add(new StatisticsChatResponse.Detail("Positive Solos", Integer.toString(player.getPositiveSolos())));
		details.add(new StatisticsChatResponse.Detail("Negative Solos", Integer.toString(player.getNegativeSolos())));
		return details;
	}

	/**
	 * LinkedHashMap keeps insertion order, so question and status come first and the keys the
	 * callers add follow.
	 */
	private LinkedHashMap<String, String> buildMetadata(String question, String status) {
		LinkedHashMap<String, String> metadata = new LinkedHashMap<String, String>();
		metadata.put("question", question);
		metadata.put("status", status);
		return metadata;
	}

	private boolean isTotalGamesQuestion(String normalizedQuestion) {
		return containsAny(normalizedQuestion, "gesamt", "anzahl", "wie viele spiele", "wieviele spiele", "spiele gesamt");
	}

	private boolean isBestPlayerQuestion(String normalizedQuestion) {
		return containsAny(normalizedQuestion, "bester", "beste", "besten", "top", "wer fuehrt", "rangliste",
				"spitzenreiter");
	}

	private boolean isPlacementScoreQuestion(String normalizedQuestion) {
		return containsAny(normalizedQuestion, "platzierungsscore", "placement score", "platzierungspunkte", "placementpunkte",
				"platzierungspunkt");
	}

	/**
	 * Each needle is normalized the same way as the text, so needles may be written with umlauts.
	 * Matching is a plain substring search, so "top" also matches inside longer words. The text
	 * must already be normalized.
	 */
	private boolean containsAny(String text, String... needles) {
		for (String needle : needles) {
			if (needle == null) {
				continue;
			}
			if (text.contains(normalize(needle))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Tries the dataset's whole-question lookup first, which hits when the question is a nickname
	 * or a fragment of a display name. Otherwise it scans players in dataset order and returns the
	 * first whose nickname, full display name or any display-name word of at least three
	 * characters occurs in the question.
	 */
	private Optional<StatisticsDataset.PlayerStats> findPlayerForQuestion(String originalQuestion, String normalizedQuestion) {
		Optional<StatisticsDataset.PlayerStats> direct = dataset.findPlayer(originalQuestion);
		if (direct.isPresent()) {
			return direct;
		}
		for (StatisticsDataset.PlayerStats player : dataset.getPlayers()) {
			String nicknameNormalized = normalize(player.getNickname());
			String displayNormalized = normalize(player.getDisplayName());
			// A nickname shorter than three characters must appear as a whole word, so "kt"
			// matches "wie spielt kt" but not "punkte"; longer nicknames match anywhere as
			// substrings.
			if (!nicknameNormalized.isEmpty() && (nicknameNormalized.length() < 3
					? containsWord(normalizedQuestion, nicknameNormalized)
					: normalizedQuestion.contains(nicknameNormalized))) {
				return Optional.of(player);
			}
			if (!displayNormalized.isEmpty() && normalizedQuestion.contains(displayNormalized)) {
				return Optional.of(player);
			}
			// Splitting the display name lets a question that gives only the surname find the
			// player; words under three characters are skipped so short fragments do not match by
			// chance.
			String[] parts = displayNormalized.split("\\s+");
			for (String part : parts) {
				if (part.length() < 3) {
					continue;
				}
				if (normalizedQuestion.contains(part)) {
					return Optional.of(player);
				}
			}
		}
		return Optional.empty();
	}

	private boolean containsWord(String text, String word) {
		// The lookarounds require no letter or digit on either side, and Pattern.quote makes
		// characters such as dots in a nickname match literally.
		return Pattern.compile("(?<![\\p{L}\\p{N}])" + Pattern.quote(word) + "(?![\\p{L}\\p{N}])")
				.matcher(text).find();
	}

	private String normalize(String value) {
		if (value == null) {
			return "";
		}
		// Lowercasing with the German locale and then transliterating ß and umlauts lets "Wer
		// führt?" match the needle "wer fuehrt". Unlike the dataset's normalize, this one does not
		// trim.
		String lower = value.toLowerCase(Locale.GERMANY);
		lower = lower.replace("ß", "ss");
		lower = lower.replace("ä", "ae");
		lower = lower.replace("ö", "oe");
		lower = lower.replace("ü", "ue");
		return lower;
	}

	private String formatRange(LocalDate start, LocalDate end) {
		return String.format(Locale.GERMANY, "%s bis %s", start, end);
	}

	/**
	 * The value is printed unchanged with a percent sign, so it must already be in percent: 62.5
	 * gives "62,5 %", while a fraction like 0.625 would print as "0,6 %".
	 */
	private String formatPercentage(double value) {
		if (!Double.isFinite(value)) {
			return "-";
		}
		return String.format(Locale.GERMANY, "%.1f %%", value);
	}

	/**
	 * NaN and infinities show as "-"; other values get two decimals with a German comma.
	 */
	private String formatDecimal(double value) {
		if (!Double.isFinite(value)) {
			return "-";
		}
		return String.format(Locale.GERMANY, "%.2f", value);
	}
}
