/*
 * Reads and writes SessiontableEntity rows through JPA, where many rows share one gamesession
 * string and the row with the lowest id is treated as that session's header. Every public
 * operation opens its own EntityManager from the one shared factory and closes it when done. Reads
 * go through executeWithEntityManager, which logs any failure and returns a caller-supplied
 * fallback. Writes go through executeInTransaction, which rolls back and rethrows. The session
 * overview combines a grouped aggregate query, the players from each header row and a sort on the
 * timestamp embedded in the gamesession text.
 */
package model.sqlite;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityNotFoundException;
import javax.persistence.EntityTransaction;
import javax.persistence.NoResultException;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

import model.DbGameStats;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SessiontableEntityImpl implements EntityDAOGenerics<SessiontableEntity> {

	private final EntityManagerFactory emf;
	/**
	 * All log output goes to the shared "GAMESTATS" logger name rather than to a per-class logger.
	 */
	private final Logger logger = LoggerFactory.getLogger("GAMESTATS");

	/**
	 * Matches a four-digit year, month and day, an underscore, then hour, minute and second
	 * separated by hyphens; GAMESESSION_TIMESTAMP_FORMATTER parses exactly this shape.
	 */
	private static final Pattern GAMESESSION_TIMESTAMP_PATTERN = Pattern.compile("(\\d{4}-\\d{2}-\\d{2}_\\d{2}-\\d{2}-\\d{2})");
	private static final Pattern SIMPLE_DATE_PATTERN = Pattern.compile("(\\d{4}-\\d{2}-\\d{2})");
	private static final DateTimeFormatter GAMESESSION_TIMESTAMP_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss");

	/**
	 * Takes the factory from the DbGameStats singleton and hands it to the checking constructor
	 * below.
	 */
	public SessiontableEntityImpl() {
		this(DbGameStats.getInstance().getEntityManagerFactory());
		if (this.emf == null) {
			logger.error("Standardkonstruktor konnte keine EntityManagerFactory von DbGameStats erhalten!");
		}
	}

	public SessiontableEntityImpl(EntityManagerFactory emf) {
		if (emf == null) {
			throw new IllegalArgumentException("EntityManagerFactory darf nicht null sein.");
		}
		this.emf = emf;
	}

	// Helper, um EntityManager-Logik zu kapseln (Öffnen, Ausführen, Schließen)
	private <R> R executeWithEntityManager(Function<EntityManager, R> function, R fallbackValue) {
		EntityManager em = null;
		// An unavailable factory also yields the fallback instead of an exception, unlike the
		// transactional helper.
		if (emf == null || !emf.isOpen()) {
			logger.error("EntityManagerFactory ist null oder geschlossen.");
			return fallbackValue;
		}
		try {
			em = emf.createEntityManager();
			return function.apply(em);
		} catch (Exception e) {
			logger.error("Fehler bei der Ausführung mit EntityManager.", e);
			return fallbackValue;
		} finally {
			if (em != null && em.isOpen()) {
				try {
					em.close();
				} catch (Exception e) {
					logger.error("Fehler beim Schließen des EntityManagers.", e);
				}
			}
		}
	}

	// Helper für Transaktionen
	private <R> R executeInTransaction(Function<EntityManager, R> function) {
		EntityManager em = null;
		EntityTransaction tx = null;
		if (emf == null || !emf.isOpen()) {
			logger.error("EntityManagerFactory ist null oder geschlossen.");
			throw new IllegalStateException("EntityManagerFactory ist nicht verfügbar für Transaktion.");
		}
		try {
			em = emf.createEntityManager();
			tx = em.getTransaction();
			tx.begin();
			R result = function.apply(em);
			tx.commit();
			return result;
		} catch (RuntimeException e) {
			logger.error("Fehler während der Transaktion. Rollback wird versucht.", e);
			if (tx != null && tx.isActive()) {
				try {
					tx.rollback();
					logger.info("Transaktion erfolgreich zurückgerollt.");
				} catch (Exception ex) {
					logger.error("Fehler beim Rollback der Transaktion.", ex);
				}
			}
			throw e; // e ist bereits RuntimeException
		} finally {
			if (em != null && em.isOpen()) {
				try {
					em.close();
				} catch (Exception e) {
					logger.error("Fehler beim Schließen des EntityManagers nach Transaktion.", e);
				}
			}
		}
	}

	@Override
	public SessiontableEntity createEntry() {
		return new SessiontableEntity();
	}

	@Override
	public List<SessiontableEntity> getAllEntries() {
		// Returns an empty list if the query fails.
		return executeWithEntityManager(em -> em.createQuery("SELECT se FROM SessiontableEntity se", SessiontableEntity.class).getResultList(), new ArrayList<>());
	}

	/**
	 * Erstellt eine Übersicht der Spiel-Sessions inklusive Spielerliste und Zeitstempel.
	 */
	public List<SessionOverview> getSessionOverviews() {
		// Builds one SessionOverview per distinct gamesession. MIN(id) identifies the header row,
		// MIN(created) and MAX(updated) give the time span, and the players come from the header's
		// columns.
		return executeWithEntityManager(em -> {
			List<SessionOverview> overviews = new ArrayList<>();
			try {
				// The ORDER BY here is overridden by the in-memory sort below.
				final String jpql = "SELECT se.gamesession, MIN(se.id), MIN(se.created), MAX(se.updated) FROM SessiontableEntity se GROUP BY se.gamesession ORDER BY MAX(se.updated) DESC";
				List<Object[]> rows = em.createQuery(jpql, Object[].class).getResultList();
				for (Object[] row : rows) {
					// Rows that are malformed are skipped instead of aborting the whole overview.
					if (row == null || row.length < 4) {
						continue;
					}
					String gameSession = row[0] != null ? row[0].toString() : null;
					// Any numeric type for MIN(id) is accepted; a missing value leaves headerId
					// null, so no header lookup happens.
					Integer headerId = (row[1] instanceof Number) ? ((Number) row[1]).intValue() : null;
					String created = row[2] != null ? row[2].toString() : null;
					String updated = row[3] != null ? row[3].toString() : null;

					// If the header lookup fails or finds nothing, the session is still listed,
					// with an empty player list.
					List<String> players = Collections.emptyList();
					if (headerId != null) {
						try {
							SessiontableEntity header = em.find(SessiontableEntity.class, headerId);
							if (header != null) {
								players = extractPlayersFromHeader(header);
							}
						} catch (Exception e) {
							logger.warn("Fehler beim Ermitteln des Headers für GameSession {}", gameSession, e);
						}
					}

					String fileName = extractFileNameFromGameSession(gameSession);
					overviews.add(new SessionOverview(gameSession, fileName, players, created, updated));
				}

				// Sortierung: Zeitstempel im Dateinamen (neueste zuerst), Tiebreaker vollständiger GameSession-String
				overviews.sort((s1, s2) -> {
					// A session without a parsable timestamp gets LocalDateTime.MIN, so in this
					// descending order it lands after every dated session.
					LocalDateTime timestamp2 = extractTimestampFromGameSession(s2.getGameSession());
					LocalDateTime timestamp1 = extractTimestampFromGameSession(s1.getGameSession());
					int timestampCompare = timestamp2.compareTo(timestamp1); // absteigend
					if (timestampCompare != 0) {
						return timestampCompare;
					}
					String gs1 = s1.getGameSession(), gs2 = s2.getGameSession();
					if (gs1 == null && gs2 == null) {
						return 0;
					}
					// A null gamesession sorts after non-null ones when timestamps tie.
					if (gs1 == null) {
						return 1;
					}
					if (gs2 == null) {
						return -1;
					}
					return gs1.compareTo(gs2); // lexikographisch für Stabilität
				});
			} catch (Exception e) {
				logger.error("Fehler beim Laden der Sessionübersicht.", e);
			}
			return overviews;
		}, new ArrayList<>());
	}

	// Liefert alle Einträge einer GameSession, initiale Zeile zuerst (nach Id)
	public List<SessiontableEntity> getEntriesByGameSessionOrdered(String gameSession) {
		// Null or blank input returns an empty list without touching the database.
		if (gameSession == null || gameSession.trim().isEmpty()) {
			logger.warn("getEntriesByGameSessionOrdered ohne gültige gamesession aufgerufen.");
			return new ArrayList<>();
		}
		return executeWithEntityManager(em -> {
			TypedQuery<SessiontableEntity> query = em.createQuery(
					"SELECT se FROM SessiontableEntity se WHERE se.gamesession = :gamesession ORDER BY se.id ASC",
					SessiontableEntity.class);
			query.setParameter("gamesession", gameSession);
			return query.getResultList();
		}, new ArrayList<>());
	}

	/**
	 * Returns the lowest-id row of the session, or null for blank input, no match or any query
	 * failure.
	 */
	public SessiontableEntity getHeaderEntryForGameSession(String gameSession) {
		if (gameSession == null || gameSession.trim().isEmpty()) {
			logger.warn("getHeaderEntryForGameSession ohne gültige gamesession aufgerufen.");
			return null;
		}
		return executeWithEntityManager(em -> {
			TypedQuery<SessiontableEntity> query = em.createQuery(
					"SELECT se FROM SessiontableEntity se WHERE se.gamesession = :gamesession ORDER BY se.id ASC",
					SessiontableEntity.class);
			query.setParameter("gamesession", gameSession);
			// Only the first row in ascending id order is fetched, which is the header.
			query.setMaxResults(1);
			List<SessiontableEntity> results = query.getResultList();
			return results.isEmpty() ? null : results.get(0);
		}, null);
	}

	/**
	 * Liefert das Datum der zuletzt angelegten GameSession, deren Name ein auswertbares Datum enthält
	 * (geprüft werden die 200 Einträge mit den höchsten Ids).
	 */
	public Optional<LocalDate> findMostRecentGameDate() {
		return executeWithEntityManager(em -> {
			try {
				TypedQuery<String> idQuery = em.createQuery(
						"SELECT e.gamesession FROM SessiontableEntity e WHERE e.gamesession IS NOT NULL ORDER BY e.id DESC", String.class);
				// Only the 200 newest rows are scanned, newest first. The first gamesession with a
				// readable date wins, so older sessions beyond that window are never considered.
				idQuery.setMaxResults(200);
				for (String gameSession : idQuery.getResultList()) {
					Optional<LocalDate> maybeDate = parseGameSessionToDate(gameSession);
					if (maybeDate.isPresent()) {
						return maybeDate;
					}
				}
			} catch (Exception e) {
				logger.error("Fehler beim Ermitteln des letzten Spieldatums aus GameSessions.", e);
			}
			return Optional.empty();
		}, Optional.empty());
	}

	/**
	 * Tries the full date-time stamp first and falls back to a bare date, returning empty for
	 * null, blank or undatable names.
	 */
	private Optional<LocalDate> parseGameSessionToDate(String gameSession) {
		if (gameSession == null) {
			return Optional.empty();
		}
		gameSession = gameSession.trim();
		if (gameSession.isEmpty()) {
			return Optional.empty();
		}

		LocalDateTime timestamp = extractTimestampFromGameSession(gameSession);
		// LocalDateTime.MIN is the "no timestamp" marker from extractTimestampFromGameSession; the
		// null check is only defensive.
		if (timestamp != null && !LocalDateTime.MIN.equals(timestamp)) {
			return Optional.of(timestamp.toLocalDate());
		}

		// The fallback catches names that carry only a date. Text shaped like a date but out of
		// range, such as month 13, fails LocalDate.parse and yields empty.
		Matcher matcher = SIMPLE_DATE_PATTERN.matcher(gameSession);
		if (matcher.find()) {
			String datePart = matcher.group(1);
			try {
				return Optional.of(LocalDate.parse(datePart));
			} catch (DateTimeParseException ignored) {
			}
		}
		return Optional.empty();
	}

	/**
	 * Uses find(), so the first matching stamp anywhere in the trimmed string counts. Null input,
	 * no match or an unparsable stamp all return LocalDateTime.MIN, which is the marker the
	 * comparator and parseGameSessionToDate rely on.
	 */
	private LocalDateTime extractTimestampFromGameSession(String gameSession) {
		if (gameSession == null) {
			return LocalDateTime.MIN;
		}
		String normalized = gameSession.trim();
		Matcher matcher = GAMESESSION_TIMESTAMP_PATTERN.matcher(normalized);
		if (!matcher.find()) {
			return LocalDateTime.MIN;
		}
		String timestampPart = matcher.group(1);
		try {
			return LocalDateTime.parse(timestampPart, GAMESESSION_TIMESTAMP_FORMATTER);
		} catch (DateTimeParseException e) {
			return LocalDateTime.MIN;
		}
	}

	/**
	 * Returns the text after the first dot, so "abc.def.txt" gives "def.txt". Null gives "", and a
	 * string with no dot or only a trailing dot is returned trimmed and whole.
	 */
	private String extractFileNameFromGameSession(String gameSession) {
		if (gameSession == null) {
			return "";
		}
		String normalized = gameSession.trim();
		int dotIndex = normalized.indexOf('.');
		if (dotIndex >= 0 && dotIndex + 1 < normalized.length()) {
			return normalized.substring(dotIndex + 1);
		}
		return normalized;
	}

	/**
	 * Reads the seven player columns in order. Each column is checked only against its own
	 * placeholder, so "SP2" stored in column 1 would still be listed as a player.
	 */
	private List<String> extractPlayersFromHeader(SessiontableEntity header) {
		List<String> players = new ArrayList<>();
		addPlayer(players, header.getColumn1(), "SP1");
		addPlayer(players, header.getColumn2(), "SP2");
		addPlayer(players, header.getColumn3(), "SP3");
		addPlayer(players, header.getColumn4(), "SP4");
		addPlayer(players, header.getColumn5(), "SP5");
		addPlayer(players, header.getColumn6(), "SP6");
		addPlayer(players, header.getColumn7(), "SP7");
		return players;
	}

	/**
	 * Skips null, blank and placeholder values (case-insensitive) and duplicates, so the list
	 * keeps the first occurrence of each name in column order.
	 */
	private void addPlayer(List<String> players, String candidate, String defaultValue) {
		if (candidate == null) {
			return;
		}
		String trimmed = candidate.trim();
		if (trimmed.isEmpty()) {
			return;
		}
		if (defaultValue != null && defaultValue.equalsIgnoreCase(trimmed)) {
			return;
		}
		if (!players.contains(trimmed)) {
			players.add(trimmed);
		}
	}

	@Override
	public SessiontableEntity getEntryByID(Integer id) {
		if (id == null) {
			throw new IllegalArgumentException("ID darf nicht null sein für getEntryByID.");
		}
		return executeWithEntityManager(em -> {
			TypedQuery<SessiontableEntity> query = em.createQuery("SELECT se FROM SessiontableEntity se WHERE se.id = :id", SessiontableEntity.class);
			query.setParameter("id", id);
			try {
				return query.getSingleResult();
			} catch (NoResultException e) {
				logger.warn("Keine SessiontableEntity gefunden für ID: {}", id);
				throw new EntityNotFoundException("Keine SessiontableEntity gefunden für ID: " + id);
			}
		}, null);
	}

	@Override
	public Integer deleteEntry(Integer id) {
		if (id == null) {
			logger.warn("Versuch, Eintrag mit null ID zu löschen.");
			return 0;
		}
		return executeInTransaction(em -> {
			Query query = em.createQuery("DELETE FROM SessiontableEntity se WHERE se.id = :id");
			query.setParameter("id", id);
			return query.executeUpdate();
		});
	}

	/**
	 * Despite the name, returns the number of rows with exactly this gamesession, or 0 for null
	 * input or a failed query.
	 */
	public Long getEntryByGameSession(String gameSessionSearchString) {
		if (gameSessionSearchString == null) {
			logger.warn("getEntryByGameSession mit null gamesession aufgerufen.");
			return 0L;
		}
		return executeWithEntityManager(em -> {
			TypedQuery<Long> query = em.createQuery("SELECT COUNT(se) FROM SessiontableEntity se WHERE se.gamesession = :gamesession", Long.class);
			query.setParameter("gamesession", gameSessionSearchString);
			return query.getSingleResult();
		}, 0L);
	}

	/**
	 * MIN over no rows yields null, which is mapped to 0. A query error also gives 0, so 0 means
	 * "no rows or failure".
	 */
	public int getMinIdByGameSession(String gameSessionSearchString) {
		if (gameSessionSearchString == null) {
			logger.warn("getMinIdByGameSession mit null gamesession aufgerufen.");
			return 0;
		}
		return executeWithEntityManager(em -> {
			TypedQuery<Integer> query = em.createQuery("SELECT MIN(se.id) FROM SessiontableEntity se WHERE se.gamesession = :gamesession", Integer.class);
			query.setParameter("gamesession", gameSessionSearchString);
			try {
				Integer result = query.getSingleResult();
				return result != null ? result : 0;
			} catch (NoResultException e) {
				logger.debug("Keine Einträge gefunden für GameSession '{}' in getMinIdByGameSession.", gameSessionSearchString);
				return 0;
			}
		}, 0);
	}

	@Override
	public void persist(SessiontableEntity entity) {
		if (entity == null) {
			logger.warn("Versuch, ein null SessiontableEntity zu persistieren.");
			return;
		}
		if (entity.getGamesession() == null) {
			logger.warn("Versuch, ein SessiontableEntity ohne gamesession zu persistieren/mergen.");
			return;
		}
		executeInTransaction(em -> {
			if (getEntryCountByGameSessionInternal(em, entity.getGamesession()) > 0) { // Interne Methode verwenden
				logger.debug("SessiontableEntity für GameSession '{}' existiert, führe Merge durch.", entity.getGamesession());
				em.merge(entity);
			} else {
				logger.debug("SessiontableEntity für GameSession '{}' ist neu, führe Persist durch.", entity.getGamesession());
				em.persist(entity);
			}
			return null; // Keine Rückgabe für diese Operation
		});
	}

	// Interne Methode, um Count zu bekommen, wenn EM schon offen ist (z.B. innerhalb einer Transaktion)
	private Long getEntryCountByGameSessionInternal(EntityManager em, String gameSession) {
		if (gameSession == null) {
			return 0L;
		}
		try {
			TypedQuery<Long> query = em.createQuery("SELECT COUNT(se) FROM SessiontableEntity se WHERE se.gamesession = :gamesession", Long.class);
			query.setParameter("gamesession", gameSession);
			return query.getSingleResult();
		} catch (Exception e) {
			logger.error("Fehler beim internen Zählen der Einträge für GameSession: {}", gameSession, e);
			return 0L;
		}
	}

	@Override
	public SessiontableEntity merge(SessiontableEntity object) {
		if (object == null) {
			logger.warn("Versuch, ein null SessiontableEntity zu mergen.");
			return null;
		}
		return executeInTransaction(em -> {
			logger.debug("Führe Merge für SessiontableEntity aus (ID: {}, Session: {}).", object.getId(), object.getGamesession());
			return em.merge(object);
		});
	}

	@Override
	public Integer getMaxId() {
		return executeWithEntityManager(em -> {
			TypedQuery<Integer> query = em.createQuery("SELECT MAX(se.id) FROM SessiontableEntity se", Integer.class);
			try {
				Integer maxId = query.getSingleResult();
				return maxId != null ? maxId : 0;
			} catch (NoResultException e) {
				logger.debug("Keine Einträge in SessiontableEntity gefunden für getMaxId.");
				return 0;
			}
		}, 0);
	}

	/**
	 * Looks up by primary key with find instead of a query. It returns null both for a missing row
	 * and for any failure, without raising EntityNotFoundException.
	 */
	public SessiontableEntity getEntryByIDOrNull(int id) {
		return executeWithEntityManager(em -> em.find(SessiontableEntity.class, id), null);
	}
}
