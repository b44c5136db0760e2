/*
 * Holds an immutable summary of one report for the chat: the date range, a total game count
 * clamped at zero, per-player statistics and optional weekly game buckets. The constructor indexes
 * players by trimmed, lowercased nickname and picks the best player once, so findBestPlayer and
 * findPlayer only read precomputed state. PlayerStats and WeekBucket are plain value holders; the
 * chat service reads them through their getters and does all formatting itself.
 */
package view.agent.chat;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

/**
 * Repräsentiert ein zusammengefasstes Analyse-Dataset für den Agent-Chat.
 */
public final class StatisticsDataset {

	private final LocalDate startDate;
	private final LocalDate endDate;
	private final int totalGames;
	/**
	 * Keyed by normalize(nickname). Iteration follows the first insertion of each key, so a
	 * duplicate nickname keeps the earlier position but holds the later player's stats.
	 */
	private final Map<String, PlayerStats> playersByKey;
	/**
	 * Null only when the player list was empty.
	 */
	private final PlayerStats bestPlayer;
	private final List<WeekBucket> gamesPerWeek;

	public StatisticsDataset(LocalDate startDate, LocalDate endDate, int totalGames,
			List<PlayerStats> players) {
		// Delegates with no weekly buckets, so getGamesPerWeek returns an empty list.
		this(startDate, endDate, totalGames, players, Collections.<WeekBucket>emptyList());
	}

	public StatisticsDataset(LocalDate startDate, LocalDate endDate, int totalGames,
			List<PlayerStats> players, List<WeekBucket> gamesPerWeek) {
		this.startDate = startDate;
		this.endDate = endDate;
		// Negative totals are stored as 0.
		this.totalGames = Math.max(totalGames, 0);
		Map<String, PlayerStats> map = new LinkedHashMap<String, PlayerStats>();
		PlayerStats best = null;
		// Players are keyed by trimmed, lowercased nickname, and a later player whose nickname
		// maps to the same key replaces the earlier entry. The best player has the highest
		// placement score, and ties keep the earlier one. Comparisons with NaN are false, so a NaN
		// score never takes over from a real score. An empty list leaves no best player.
		for (PlayerStats player : players) {
			map.put(normalize(player.getNickname()), player);
			if (best == null || Double.isNaN(best.getPlacementScore())) {
				best = player;
			} else if (player.getPlacementScore() > best.getPlacementScore()) {
				best = player;
			}
		}
		this.playersByKey = Collections.unmodifiableMap(map);
		this.bestPlayer = best;
		// The list is copied before wrapping, so later changes to the caller's list do not show
		// through.
		this.gamesPerWeek = Collections.unmodifiableList(new ArrayList<WeekBucket>(gamesPerWeek));
	}

	public LocalDate getStartDate() {
		return startDate;
	}

	public LocalDate getEndDate() {
		return endDate;
	}

	public int getTotalGames() {
		return totalGames;
	}

	/**
	 * Matches in two steps. First the trimmed, lowercased question is looked up as a nickname key.
	 * Otherwise it returns the first player in map order whose lowercased display name contains
	 * the whole normalized question, or whose nickname equals the raw question ignoring case.
	 * Unlike the chat service's normalize, umlauts are not transliterated here.
	 */
	public Optional<PlayerStats> findPlayer(String question) {
		// Blank input returns empty before normalizing, since an empty string is contained in
		// every display name and would match the first player.
		if (question == null || question.trim().isEmpty()) {
			return Optional.empty();
		}
		String normalized = normalize(question);
		PlayerStats direct = playersByKey.get(normalized);
		if (direct != null) {
			return Optional.of(direct);
		}
		return playersByKey.values().stream()
				.filter(player -> normalize(player.getDisplayName()).contains(normalized)
						|| player.getNickname().equalsIgnoreCase(question))
				.findFirst();
	}

	public Optional<PlayerStats> findBestPlayer() {
		return Optional.ofNullable(bestPlayer);
	}

	public List<PlayerStats> getPlayers() {
		// Builds a fresh unmodifiable copy on each call, in the same order as playersByKey.
		return Collections.unmodifiableList(new ArrayList<PlayerStats>(playersByKey.values()));
	}

	public List<WeekBucket> getGamesPerWeek() {
		return gamesPerWeek;
	}

	/**
	 * Stores values exactly as passed, with no validation; the chat service prints winRate and
	 * soloSuccessRate as percent values and shows non-finite doubles as "-".
	 */
	public static final class PlayerStats {
		private final String nickname;
		private final String displayName;
		private final double placementScore;
		private final int placementPoints;
		private final int sessions;
		private final int games;
		private final int wins;
		private final double winRate;
		private final double averageScore;
		private final double soloSuccessRate;
		private final int positiveSolos;
		private final int negativeSolos;
		private final int maxWinPoints;
		private final int maxLossPoints;
		private final int positiveGames;
		private final int negativeGames;

		public PlayerStats(String nickname, String displayName, double placementScore,
				int placementPoints, int sessions, int games, int wins, double winRate,
				double averageScore, double soloSuccessRate, int positiveSolos, int negativeSolos,
				int maxWinPoints, int maxLossPoints, int positiveGames, int negativeGames) {
			this.nickname = nickname;
			this.displayName = displayName;
			this.placementScore = placementScore;
			this.placementPoints = placementPoints;
			this.sessions = sessions;
			this.games = games;
			this.wins = wins;
			this.winRate = winRate;
			this.averageScore = averageScore;
			this.soloSuccessRate = soloSuccessRate;
			this.positiveSolos = positiveSolos;
			this.negativeSolos = negativeSolos;
			this.maxWinPoints = maxWinPoints;
			this.maxLossPoints = maxLossPoints;
			this.positiveGames = positiveGames;
			this.negativeGames = negativeGames;
		}

		public String getNickname() {
			return nickname;
		}

		public String getDisplayName() {
			return displayName;
		}

		public double getPlacementScore() {
			return placementScore;
		}

		public int getPlacementPoints() {
			return placementPoints;
		}

		public int getSessions() {
			return sessions;
		}

		public int getGames() {
			return games;
		}

		public int getWins() {
			return wins;
		}

		public double getWinRate() {
			return winRate;
		}

		public double getAverageScore() {
			return averageScore;
		}

		public double getSoloSuccessRate() {
			return soloSuccessRate;
		}

		public int getPositiveSolos() {
			return positiveSolos;
		}

		public int getNegativeSolos() {
			return negativeSolos;
		}

		public int getMaxWinPoints() {
			return maxWinPoints;
		}

		public int getMaxLossPoints() {
			return maxLossPoints;
		}

		public int getPositiveGames() {
			return positiveGames;
		}

		public int getNegativeGames() {
			return negativeGames;
		}
	}

	public static final class WeekBucket {
		private final String label;
		private final int year;
		private final int week;
		private final int count;

		public WeekBucket(String label, int year, int week, int count) {
			this.label = label;
			this.year = year;
			this.week = week;
			// Negative counts are stored as 0; label, year and week are kept without checks.
			this.count = Math.max(count, 0);
		}

		public String getLabel() {
			return label;
		}

		public int getYear() {
			return year;
		}

		public int getWeek() {
			return week;
		}

		public int getCount() {
			return count;
		}
	}

	/**
	 * Lowercasing with the root locale keeps keys independent of the default locale, and trimming
	 * makes " kt " and "kt" the same key.
	 */
	private static String normalize(String value) {
		return value == null ? "" : value.toLowerCase(Locale.ROOT).trim();
	}
}
