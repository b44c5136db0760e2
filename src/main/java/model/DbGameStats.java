/*
 * Stores the sheet's table in a SQLite database through JPA and reads the stored rows back as
 * statistics. A lazily created singleton builds one EntityManagerFactory and two DAOs in init(),
 * and every later call shares them. saveToDatabase copies the header and data rows of the Sheet
 * table model into sessiontable rows keyed by a gamesession string. The analysis methods query
 * those rows and a HeaderResult table, then fold them into JSON: single games, per-player
 * aggregates, weekly counts and Essenzahler counts. Each query opens its own short-lived
 * EntityManager and closes it in a finally block, and dates are always read from characters 13 to
 * 23 of the gamesession string.
 */
package model;

import controller.StatsMaintenanceToDatabase;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.time.temporal.WeekFields;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityTransaction;
import javax.persistence.Persistence;
import javax.persistence.Query;
import javax.persistence.TypedQuery;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;

import model.sqlite.SessiontableEntity;
import model.sqlite.SessiontableEntityImpl;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import util.FolderStructureAndDbFile;

/**
 * Zentrale Klasse für Datenbankoperationen der GameStats-Anwendung.
 * Diese Klasse ist als Singleton implementiert und enthält Methoden für
 * DB-Verbindung, Initialisierung, Speichern von Daten und Abfragen.
 */
public final class DbGameStats implements Runnable {
    // Logger für die Klasse initialisieren
	private static final Logger logger = LoggerFactory.getLogger(DbGameStats.class);

    // Die einzige Instanz der Klasse (Singleton)
	private static DbGameStats instance;

    // --- Felder für JPA ---
	private EntityManagerFactory managerFactory;
	/**
	 * Set at the start of each save to the fixed prefix "0000001." plus the bare file name of the
	 * current file path, so "x.csv" gives "0000001.x.csv", and written into the gamesession column
	 * of every row of that save. Later readers take the file name back from SQLite position 9
	 * onward (1-based) and the date from characters 13 to 23.
	 */
	private String gameSession;
	/**
	 * Built in init from the shared factory; stays null when init returns early in a test
	 * environment, which getPlayerByNickName checks before use.
	 */
	private model.sqlite.SpielerEntityImpl spielerEntityDAO;
	/**
	 * Used for every sessiontable write, ID lookup and delete in saveToDatabase and
	 * insertSessionData; null under the same early-return path in init, and each user checks for
	 * that before calling it.
	 */
	private SessiontableEntityImpl sessiontableEntityDAO;
    // --------------------

    /**
     * Privater Konstruktor für das Singleton-Pattern.
     * Ruft init() auf, um die Entity Manager Factory und DAOs einzurichten.
     */
	private DbGameStats() {
        // init() wird hier immer aufgerufen.
        // StatsMaintenanceToDatabase wird innerhalb von init() gestartet.
		init();
	}

    /**
     * Gibt die einzige Instanz der DbGameStats-Klasse zurück (Singleton).
     * @return Die Instanz von DbGameStats.
     */
    public static synchronized DbGameStats getInstance() {
		// The method is synchronized, so concurrent first calls create only one instance. If init
		// throws, the constructor fails, instance stays null, and the next call tries again from
		// scratch.
		if (instance == null) {
            // Erzeugt die Instanz nur, falls sie noch nicht existiert.
			instance = new DbGameStats();
		}
		return instance;
	}

    /**
     * Initialisiert die JPA EntityManagerFactory und die DAOs.
     * Startet außerdem den Hintergrund-Thread für die Datenbankwartung,
     * außer in einer Testumgebung.
     */
	public void init() {
		// Under JPA these properties override matching entries of the persistence unit
		// GameStatsUnit, so the JDBC URL is taken from FolderStructureAndDbFile at runtime and the
		// SQLite JDBC driver is selected explicitly.
		Map<String, String> properties = new HashMap<>();
		properties.put("javax.persistence.jdbc.url", FolderStructureAndDbFile.getDriverPathToDb());
		properties.put("javax.persistence.jdbc.driver", "org.sqlite.JDBC");
		try {
			managerFactory = Persistence.createEntityManagerFactory("GameStatsUnit", properties);
		} catch ( Exception e ) {
			// Fehler beim Erstellen der Factory ist fatal für die Anwendung
			logger.error( "FATAL: Fehler beim Erstellen der EntityManagerFactory in init()", e );
			// The field is reset so the getters see null and log their warning. In a test
			// environment init then returns with both DAOs null. Otherwise the RuntimeException
			// below propagates out of the constructor and so out of getInstance.
			managerFactory = null; // Explizit auf null setzen
			if (isTestEnvironment()) {
				logger.warn("Testumgebung erkannt – DbGameStats läuft ohne initialisierte EntityManagerFactory weiter.");
				spielerEntityDAO = null;
				sessiontableEntityDAO = null;
				return;
			}
			// Anwendung kann nicht ohne Datenbank-Verbindung funktionieren
			throw new RuntimeException( "Konnte EntityManagerFactory nicht initialisieren.", e );
		}

		// Reached only when the factory exists. Both DAOs get the same factory, so on failure the
		// factory is closed and no half-built DAO pair is left in use.
		try {
			// DAOs erhalten die Factory für spätere EntityManager-Erstellung
			spielerEntityDAO = new model.sqlite.SpielerEntityImpl( managerFactory );
			sessiontableEntityDAO = new SessiontableEntityImpl( managerFactory );
		} catch ( Exception e ) {
			logger.error( "FATAL: Fehler beim Initialisieren der DAOs mit EntityManagerFactory", e );
			// Factory schließen, falls DAOs nicht initialisiert werden konnten
			if ( managerFactory != null && managerFactory.isOpen() ) {
				managerFactory.close();
			}
			// Anwendung kann nicht ohne DAOs funktionieren
			throw new RuntimeException( "Konnte DAOs nicht initialisieren.", e );
		}

        // ---------------------------------------------------------
        // ✅ START: StatsMaintenanceToDatabase (Hintergrundwartung)
        // ---------------------------------------------------------
        try {
            // Reached only after the factory and both DAOs exist. A failure while starting
            // maintenance is only logged, so init still completes normally.
            if ( !isTestEnvironment() ) {
                logger.info("Starte Hintergrundwartung (StatsMaintenanceToDatabase)...");
                // Der Konstruktor von StatsMaintenanceToDatabase startet den Thread
                new StatsMaintenanceToDatabase();
            } else {
                logger.info("Testumgebung erkannt – Hintergrundwartung (StatsMaintenanceToDatabase) wird nicht gestartet.");
            }
        } catch (Exception e) {
            // Fehler hier sollten die Kernfunktion nicht blockieren
            logger.error("Fehler beim Starten von StatsMaintenanceToDatabase", e);
        }
	}

	/**
	 * Returns true in four cases: the system property gamestats.testMode is "true" (any case) or
	 * "1"; the environment variable GAMESTATS_TEST_MODE is "true" (any case) or "1"; the JUnit 5
	 * Test annotation class can be loaded; or the JUnit 4 one can. Because of the classpath
	 * checks, any run with JUnit on the classpath counts as a test run. That both skips background
	 * maintenance and lets init survive a failed factory.
	 */
	private boolean isTestEnvironment() {
		String testProperty = System.getProperty("gamestats.testMode", "");
		if ("true".equalsIgnoreCase(testProperty) || "1".equals(testProperty)) {
			return true;
		}
		String envFlag = System.getenv("GAMESTATS_TEST_MODE");
		if (envFlag != null && ("true".equalsIgnoreCase(envFlag) || "1".equals(envFlag))) {
			return true;
		}
		try {
			Class.forName("org.junit.jupiter.api.Test");
			return true;
		} catch (ClassNotFoundException ignored) {
		}
		try {
			Class.forName("org.junit.Test");
			return true;
		} catch (ClassNotFoundException ignored) {
		}
		return false;
	}

    /**
     * Gibt die aktuelle EntityManagerFactory zurück.
     * @return Die EntityManagerFactory-Instanz.
     */
    public EntityManagerFactory getEntityManagerFactory() {
		// Never creates a factory. A null result only means init failed earlier or null was passed
		// to setEntityManagerFactory.
		if (managerFactory == null) {
            logger.warn("getEntityManagerFactory() aufgerufen, aber Factory ist null. Möglicherweise Initialisierungsfehler?");
        }
		return managerFactory;
	}

    /**
     * Gibt die DAO-Implementierung für Sessions zurück.
     * @return Die SessiontableEntityImpl-Instanz.
     */
    public SessiontableEntityImpl getSessiontableEntityDAO() {
        // Only logs on null; callers receive the null and must handle it themselves.
        if (sessiontableEntityDAO == null) {
            logger.warn("getSessiontableEntityDAO() aufgerufen, aber DAO ist null. Möglicherweise Initialisierungsfehler?");
        }
        return sessiontableEntityDAO;
    }

    /**
     * Gibt die DAO-Implementierung für Spieler zurück.
     * @return Die SpielerEntityImpl-Instanz.
     */
    public model.sqlite.SpielerEntityImpl getSpielerEntityDAO() {
        if (spielerEntityDAO == null) {
            logger.warn("getSpielerEntityDAO() aufgerufen, aber DAO ist null. Möglicherweise Initialisierungsfehler?");
        }
        return spielerEntityDAO;
    }

    /**
     * Setzt eine neue EntityManagerFactory.
     * Schließt die alte Factory, falls vorhanden und offen.
     * @param managerFactory Die neue EntityManagerFactory-Instanz.
     */
    public void setEntityManagerFactory(EntityManagerFactory managerFactory) {
        // A failure while closing the old factory is logged and the replacement still happens.
        // Only this field changes; the DAO fields are not rebuilt here.
        if (this.managerFactory != null && this.managerFactory.isOpen()) {
            try {
                this.managerFactory.close();
            } catch (Exception e) {
                logger.warn("Fehler beim Schließen der alten EntityManagerFactory im Setter.", e);
            }
        }
        this.managerFactory = managerFactory;
    }

    /**
     * Erzeugt einen neuen EntityManager.
     * WICHTIG: Der Aufrufer ist verantwortlich, den EntityManager zu schließen!
     * @return Ein neuer EntityManager oder null bei Fehlern.
     */
    public EntityManager getEntityManager() {
        // Goes through the getter, so a null factory is also logged as a warning. Each of the
        // three failure paths returns null instead of throwing, so callers must test the result,
        // as getFileNamesFromDatabase and the analysis methods do.
        EntityManagerFactory emf = getEntityManagerFactory();
        if (emf == null) {
            logger.error("EntityManagerFactory ist null. Kann keinen EntityManager erstellen.");
            return null; // Kann keinen EntityManager erstellen, wenn die Factory fehlt.
        }
        if (!emf.isOpen()) {
            logger.error("EntityManagerFactory ist geschlossen. Kann keinen EntityManager erstellen.");
            return null;
        }
        try {
            return emf.createEntityManager();
        } catch (Exception e) {
            logger.error("Fehler beim Erstellen des EntityManagers.", e);
            return null;
        }
    }


    /**
     * Speichert einen Eintrag der Sitzungs-Tabelle über das DAO.
     * @param entry Die zu speichernde Sessiontable-Entity.
     */
	public void insertSessionData(SessiontableEntity entry) {
        // Errors are logged and swallowed, so the caller gets no signal whether the entry was
        // stored.
        if (sessiontableEntityDAO != null) {
            try {
                this.sessiontableEntityDAO.persist(entry);
            } catch (Exception e) {
                logger.error("Fehler beim Aufruf von sessiontableEntityDAO.persist()", e);
                // Fehler wird geloggt, aber nicht weitergeworfen
            }
        } else {
            logger.error("sessiontableEntityDAO ist null in insertSessionData.");
        }
	}

    // --- Getter und Setter ---
    public String getGameSession() { return gameSession; }
	/**
	 * Overwritten at the start of every saveToDatabase call, so a value set here only lasts until
	 * the next save.
	 */
	public void setGameSession(String gameSession) { this.gameSession = gameSession; }
    public void setSpielerEntityDAO(model.sqlite.SpielerEntityImpl spielerEntityDAO) { this.spielerEntityDAO = spielerEntityDAO; }
    public void setSessiontableEntityDAO(SessiontableEntityImpl sessiontableEntityDAO) { this.sessiontableEntityDAO = sessiontableEntityDAO; }
    // ------------------------

	/**
	 * Extrahiert den Dateinamen aus einem vollen Pfad (unterstützt / und \).
	 * @param src Voller Pfad oder Dateiname als String.
	 * @return Nur der Dateiname, oder "kein Dateiname vorhanden", falls src null ist.
	 */
	public String splitFileName(String src) {
        // Null is replaced by the placeholder text, which has no separator and so comes back
        // unchanged. Backslashes become slashes first, so C:\games\a.csv and games/a.csv both
        // yield "a.csv". An empty string yields an empty string.
        if (src == null) {
            src = "kein Dateiname vorhanden";
             logger.info("splitFileName wurde mit null aufgerufen.");
        }
		String[] tmp = src.replace("\\", "/").split("/"); // Normalisiert zu /
		if (tmp.length > 0) {
			return tmp[tmp.length - 1]; // Gibt das letzte Element (den Dateinamen) zurück
        }
        // String.split drops trailing empty strings, so "dir/sub/" already yields "sub" above. An
        // input made only of separators gives a zero-length array and lands here, returning the
        // original text without the slash normalization.
        return src; // Nur bei Pfaden, die ausschließlich aus Trennzeichen bestehen
	}

    /**
     * Speichert Daten in die Datenbank (asynchron).
     * Ruft die Methode zum Speichern in einem neuen Thread auf.
     * @param emptyParam Parameter (derzeit ungenutzt).
     */
    public void saveToDatabaseNewThread(String emptyParam) {
        // Each call starts its own thread; saveToDatabase serializes the saves, so two of them
        // cannot both insert a new session under different ids.
        Thread thread = new Thread(() -> {
            // Nothing joins this thread and the caller has already returned, so a failure can only
            // show up in this log entry.
            try {
                saveToDatabase(emptyParam);
            } catch (Exception e) {
                logger.error("Fehler im Hintergrundthread saveToDatabase", e);
            }
        }, "saveToDatabase-Thread");
        thread.start();
    }

    /**
     * Hauptlogik zum Speichern der Daten aus dem Sheet-TableModel in der Datenbank.
     * @param emptyParam Parameter (derzeit ungenutzt).
     */
	public synchronized void saveToDatabase(String emptyParam ) {
        // The method runs under the instance lock shared by every save path. It reads the model
        // and header, chooses IDs, writes the header row, then writes each data row, then deletes
        // the session's leftover rows. A failure before ID selection ends the save with nothing
        // written; after that, failures are logged per row and the save goes on. The DAO is read
        // into a local once, so every call in this save uses the same reference.
        SessiontableEntityImpl sessiontableEntityDAO = this.sessiontableEntityDAO;
        // Prüfen, ob Kern-Komponenten verfügbar sind
        if (sessiontableEntityDAO == null) {
            logger.error("sessiontableEntityDAO ist null in saveToDatabase. Breche ab.");
            return;
        }

        DefaultTableModel tableModel;
        try {
             // The cast assumes the Sheet model is a DefaultTableModel. A ClassCastException here
             // is caught like any other failure and ends the save before anything is written.
             tableModel = (DefaultTableModel) Sheet.getInstance().getModel();
             if (tableModel == null) {
                 logger.error("TableModel vom Sheet Singleton ist null.");
                 return;
             }
        } catch (Exception e) {
            logger.error("Fehler beim Holen des TableModels vom Sheet Singleton.", e);
            return;
        }

		// The column count comes from the model, while the header labels come from the view's
		// column model. If the view has fewer columns, getColumn throws for the missing indexes,
		// and those columns get the placeholder text in the catch below.
		int columns = tableModel.getColumnCount();
        String tmpPath = FileAction.getFilePath();
		// Computed before any query because getMinIdByGameSession and every stored row depend on
		// it. Only the file name is used, not the folder, so two files with the same name in
		// different folders map to the same session, and a later save overwrites the earlier one.
		setGameSession("0000001." + splitFileName(tmpPath)); // Setzt die gameSession

		Object[] header = new Object[columns];

        JTableHeader tableHeader = null;
        try {
            tableHeader = Sheet.getInstance().getTableHeader();
        } catch (Exception e) {
            logger.error("Fehler beim Holen des TableHeaders vom Sheet Singleton.", e);
        }


        // Header extrahieren oder Dummy-Header verwenden
        if (tableHeader != null) {
            TableColumnModel colModel = tableHeader.getColumnModel();
            for (int i = 0; i < columns; i++) {
                 try {
                     header[i] = colModel.getColumn(i).getHeaderValue();
                 } catch (Exception e) {
                     logger.error("Fehler beim Holen des Header-Wertes für Spalte {}", i, e);
                     header[i] = "Fehler Spalte " + i; // Dummy-Wert
                 }
            }
        } else {
             logger.warn("Verwende Dummy-Header, da TableHeader nicht verfügbar ist.");
             for (int i = 0; i < columns; i++) {
                  header[i] = "Spalte " + i; // Dummy-Header
             }
        }


		DefaultTableModel model = (DefaultTableModel) tableModel;
		// getDataVector returns the model's own row storage, with each row a Vector of cell
		// values; this method only reads it.
		Vector tableData = model.getDataVector(); // Direkter Zugriff auf interne Daten (effizienter)

        // The header row takes the first ID and each table row takes the next one. For a new
        // session, where a minimum ID of 0 means no rows exist, the header gets getMaxId() + 1: a
        // max of 100 gives header 101 and rows 102, 103 and so on. For an existing session the
        // header and rows reuse the session's own IDs in ascending order, so stored rows are
        // overwritten in place; further rows continue after getMaxId(), and unused session rows
        // are deleted.
        int maxId; // Maximale ID aus der DB
        List<Integer> sessionIds = new ArrayList<>(); // Vorhandene IDs dieser Session (aufsteigend)
        String sqlScenario; // "i" für Insert, "u" für Update

        try {
            // Prüfe, ob für diese Session schon Daten existieren
            if (sessiontableEntityDAO.getMinIdByGameSession(getGameSession()) == 0) {
                // Neue Session: hole die höchste ID aus der DB
                maxId = sessiontableEntityDAO.getMaxId();
                sqlScenario = "i"; // Wir fügen neue Daten hinzu
            } else {
                // Session existiert bereits: ihre vorhandenen IDs der Reihe nach wiederverwenden
                for (SessiontableEntity entry : sessiontableEntityDAO.getEntriesByGameSessionOrdered(getGameSession())) {
                    sessionIds.add(entry.getId());
                }
                // The maximum is fetched in this branch too, because a table that now has more
                // rows than the session had IDs needs fresh IDs above every stored one.
                maxId = sessiontableEntityDAO.getMaxId();
                sqlScenario = "u"; // Wir aktualisieren bestehende Daten
            }
        } catch (Exception e) {
            logger.error("Fehler beim Ermitteln der maxId oder des Szenarios via DAO.", e);
            return; // Kann nicht fortfahren ohne ID-Information
        }

		// freshId counts upward from the table-wide maximum and is only advanced once the
		// session's own IDs run out. The header, each row and the final draw after the loop all
		// use this same expression, so the draw order alone decides which stored row each table
		// row replaces.
		int freshId = maxId; // Letzte vergebene neue ID
		Iterator<Integer> reusableIds = sessionIds.iterator(); // Noch nicht wiederverwendete IDs dieser Session
		maxId = reusableIds.hasNext() ? reusableIds.next() : ++freshId; // Nächste zu verwendende ID

		// A single timestamp is shared by the header and all rows, so one save writes one
		// created/updated value. Timestamp.toString gives the JDBC form yyyy-mm-dd
		// hh:mm:ss.fffffffff.
		long now = new Date().getTime();
        String datum = String.valueOf(new Timestamp(now)); // Aktuelles Datum für created/updated

		// --- Header speichern (Zeile mit maxId) ---
        try {
            // The header is stored like a data row, with the view's column labels in column0 to
            // column23. getGamesByDateRange later treats a row whose column0 is "Nr" as a header.
            SessiontableEntity headerEntry = sessiontableEntityDAO.createEntry();
            headerEntry.setId(maxId);
            headerEntry.setGamesession(gameSession);

            // Spaltenwerte setzen (über Setter)
            for (int i = 0; i < 24; i++) {
                // Only 24 columns fit the entity. Table columns past index 23 are dropped, and
                // missing or null ones become empty strings; for example, a 10-column table stores
                // column10 to column23 as "".
                Object columnValue = (i < header.length && header[i] != null) ? header[i] : "";
                switch (i) {
                    case 0 -> headerEntry.setColumn0(columnValue.toString());
                    case 1 -> headerEntry.setColumn1(columnValue.toString());
                    case 2 -> headerEntry.setColumn2(columnValue.toString());
                    case 3 -> headerEntry.setColumn3(columnValue.toString());
                    case 4 -> headerEntry.setColumn4(columnValue.toString());
                    case 5 -> headerEntry.setColumn5(columnValue.toString());
                    case 6 -> headerEntry.setColumn6(columnValue.toString());
                    case 7 -> headerEntry.setColumn7(columnValue.toString());
                    case 8 -> headerEntry.setColumn8(columnValue.toString());
                    case 9 -> headerEntry.setColumn9(columnValue.toString());
                    case 10 -> headerEntry.setColumn10(columnValue.toString());
                    case 11 -> headerEntry.setColumn11(columnValue.toString());
                    case 12 -> headerEntry.setColumn12(columnValue.toString());
                    case 13 -> headerEntry.setColumn13(columnValue.toString());
                    case 14 -> headerEntry.setColumn14(columnValue.toString());
                    case 15 -> headerEntry.setColumn15(columnValue.toString());
                    case 16 -> headerEntry.setColumn16(columnValue.toString());
                    case 17 -> headerEntry.setColumn17(columnValue.toString());
                    case 18 -> headerEntry.setColumn18(columnValue.toString());
                    case 19 -> headerEntry.setColumn19(columnValue.toString());
                    case 20 -> headerEntry.setColumn20(columnValue.toString());
                    case 21 -> headerEntry.setColumn21(columnValue.toString());
                    case 22 -> headerEntry.setColumn22(columnValue.toString());
                    case 23 -> headerEntry.setColumn23(columnValue.toString());
                    default -> { }
                }
            }

            // On update, the created value of the row being overwritten is kept. If that ID has no
            // row, or its created value is null, the current timestamp is used. Updated is always
            // set to the current timestamp.
            if (sqlScenario.equals("i")) {
                headerEntry.setCreated(datum);
                headerEntry.setUpdated(datum);
            } else {
                try {
                    // Versuche, das vorhandene Created-Datum zu holen
                    SessiontableEntity existing = sessiontableEntityDAO.getEntryByIDOrNull(maxId);
                    String oldCreated = existing != null ? existing.getCreated() : null;
                    headerEntry.setCreated(oldCreated != null ? oldCreated : datum); // Fallback auf neues Datum
                } catch (Exception e) {
                    logger.warn("Konnte altes Created-Datum für ID {} nicht holen (DAO), verwende aktuelles.", maxId, e);
                    headerEntry.setCreated(datum);
                }
                headerEntry.setUpdated(datum);
            }
            // A failed header write is only logged. Its ID is not handed to a data row, because
            // the next draw below happens regardless.
            sessiontableEntityDAO.persist(headerEntry);

        } catch (Exception e) {
            logger.error("Fehler beim Speichern des Headers in die Datenbank via DAO.", e);
        }
        // -----------------------------------------

		maxId = reusableIds.hasNext() ? reusableIds.next() : ++freshId; // Nächste ID für die erste Datenzeile

        // Datenzeilen durchlaufen und speichern
        for (Object rowObj : tableData) {
            try {
                 // An element that is not a Vector throws ClassCastException inside the try. It is
                 // then logged and skipped without drawing a new ID, so the following row reuses
                 // the ID.
                 Vector row = (Vector) rowObj;
                 SessiontableEntity dataEntry = sessiontableEntityDAO.createEntry();
                 dataEntry.setId(maxId);
                 dataEntry.setGamesession(getGameSession());

                 // Spaltenwerte setzen (über Setter)
                 for (int i = 0; i < 24; i++) {
                     Object columnValue = (i < row.size() && row.get(i) != null) ? row.get(i) : "";
                     switch (i) {
                        case 0 -> dataEntry.setColumn0(columnValue.toString());
                        case 1 -> dataEntry.setColumn1(columnValue.toString());
                        case 2 -> dataEntry.setColumn2(columnValue.toString());
                        case 3 -> dataEntry.setColumn3(columnValue.toString());
                        case 4 -> dataEntry.setColumn4(columnValue.toString());
                        case 5 -> dataEntry.setColumn5(columnValue.toString());
                        case 6 -> dataEntry.setColumn6(columnValue.toString());
                        case 7 -> dataEntry.setColumn7(columnValue.toString());
                        case 8 -> dataEntry.setColumn8(columnValue.toString());
                        case 9 -> dataEntry.setColumn9(columnValue.toString());
                        case 10 -> dataEntry.setColumn10(columnValue.toString());
                        case 11 -> dataEntry.setColumn11(columnValue.toString());
                        case 12 -> dataEntry.setColumn12(columnValue.toString());
                        case 13 -> dataEntry.setColumn13(columnValue.toString());
                        case 14 -> dataEntry.setColumn14(columnValue.toString());
                        case 15 -> dataEntry.setColumn15(columnValue.toString());
                        case 16 -> dataEntry.setColumn16(columnValue.toString());
                        case 17 -> dataEntry.setColumn17(columnValue.toString());
                        case 18 -> dataEntry.setColumn18(columnValue.toString());
                        case 19 -> dataEntry.setColumn19(columnValue.toString());
                        case 20 -> dataEntry.setColumn20(columnValue.toString());
                        case 21 -> dataEntry.setColumn21(columnValue.toString());
                        case 22 -> dataEntry.setColumn22(columnValue.toString());
                        case 23 -> dataEntry.setColumn23(columnValue.toString());
                        default -> { }
                     }
                 }

                 if (sqlScenario.equals("i")) {
                    dataEntry.setCreated(datum);
                    dataEntry.setUpdated(datum);
                 } else {
                     try {
                        SessiontableEntity existing = sessiontableEntityDAO.getEntryByIDOrNull(maxId);
                        String oldCreated = existing != null ? existing.getCreated() : null;
                        dataEntry.setCreated(oldCreated != null ? oldCreated : datum);
                     } catch (Exception e) {
                         logger.warn("Konnte altes Created-Datum für ID {} nicht holen (DAO), verwende aktuelles.", maxId, e);
                         dataEntry.setCreated(datum);
                     }
                     dataEntry.setUpdated(datum);
                 }

                 sessiontableEntityDAO.persist(dataEntry);
                 maxId = reusableIds.hasNext() ? reusableIds.next() : ++freshId; // Nächste ID für die nächste Zeile

            } catch (Exception e) {
                 logger.error("Fehler beim Speichern der Datenzeile mit ID {} in die Datenbank via DAO.", maxId, e);
                 // Behalten die maxId bei, damit die nächste Zeile die gleiche ID versucht
            }
		}

		// Nicht mehr belegte IDs dieser Session entfernen; maxId wurde schon gezogen, aber nicht belegt
		try {
			// For example, with session IDs 5, 6, 7, 8 and a one-row table, the header takes 5 and
			// the row takes 6. The final draw takes 7, so 7 and then 8 are deleted. With IDs 5, 6,
			// three rows and a table maximum of 20, the rows get 6, 21 and 22. The final draw is
			// 23, which is not in sessionIds, so nothing is deleted.
			if (sessionIds.contains(maxId)) {
				sessiontableEntityDAO.deleteEntry(maxId);
			}
			reusableIds.forEachRemaining(sessiontableEntityDAO::deleteEntry);
		} catch (Exception e) {
			logger.error("Fehler beim Entfernen alter Session-Zeilen via DAO.", e);
		}
	}


    /**
     * Holt den vollständigen Spielernamen (Vorname + Name) basierend auf dem Nicknamen über das DAO.
     * @param zeile Nicht verwendeter Parameter.
     * @param player Der Nickname des Spielers.
     * @return Der volle Name oder "Unbekannt" bei Fehlern oder nicht gefundenem Spieler.
     */
	public String getPlayerByNickName(int zeile, String player) {
		// The zeile argument is never read. Lookup failures, including a null from the DAO (which
		// is turned into an exception), fall back to an entity named "Unbekannt". Every shown path
		// therefore returns a display string rather than throwing.
		String res = "";
        model.sqlite.SpielerEntityImpl spielerEntityDAO = this.spielerEntityDAO;
        // Stelle sicher, dass das DAO vorhanden ist
        if (spielerEntityDAO == null) {
            logger.error("SpielerEntityDAO ist null in getPlayerByNickName!");
            return "Fehler: DAO nicht initialisiert";
        }

        model.sqlite.SpielerEntity spieler = null;
        try {
            // Nutze das DAO, um den Spieler anhand des Nicknames zu finden
             spieler = spielerEntityDAO.getEntryByNick(player);
             if (spieler == null) {
                 // DAO sollte ideally null oder Exception werfen, wenn nicht gefunden
                 throw new NullPointerException("Spieler nicht gefunden (DAO gab null zurück)");
             }
        } catch (Exception e) {
             // Fehler beim DAO-Aufruf oder Spieler nicht gefunden
            logger.warn("Fehler oder Spieler nicht gefunden beim Abrufen von Nickname '{}': {}", player, e.getMessage());
             // Setze spieler auf ein Entity mit Standardwerten
            spieler = new model.sqlite.SpielerEntity();
            spieler.setName("Unbekannt");
            spieler.setVorname("");
        }

        // Setze den Resultstring zusammen
         try {
             // Null parts become empty and the joined text is trimmed. A first name "" with a name
             // "B" gives "B", and two empty parts give "Unbekannt".
             String vorname = spieler.getVorname() != null ? spieler.getVorname() : "";
             String name = spieler.getName() != null ? spieler.getName() : "";
             res = (vorname + " " + name).trim(); // Entferne führendes/endendes Leerzeichen
             if (res.isEmpty()) {
                 res = "Unbekannt"; // Falls Name und Vorname leer sind
             }
         } catch (Exception e) {
             logger.warn("Unerwarteter Fehler beim Zusammensetzen des Spielernamens für Nickname '{}'", player, e);
             res = "Fehler";
         }


		return res;
	}

    /**
     * Runnable-Implementierung, die saveToDatabase aufruft.
     */
    @Override
	public void run() {
        try {
		    // Passing "" has no effect because saveToDatabase ignores its parameter. The call
		    // takes the same instance lock as the other save paths.
		    saveToDatabase(""); // Ruft Speichermethode auf
        } catch (Exception e) {
             logger.error("Fehler in DbGameStats.run()", e);
        }
	}

    /**
     * Ruft eine distinkte Liste von Dateinamen ab, basierend auf den Teilstrings der Gamesessions in der DB.
     * @return Liste der Dateinamen.
     */
    public List<String> getFileNamesFromDatabase(){
		// Native SQLite query. substr is 1-based, so position 9 skips the 8-character prefix
		// "0000001." and leaves the file name. DISTINCT collapses all rows of one session, and
		// order by 1 desc sorts the names in descending text order.
		final String sql = "select DISTINCT substr(gamesession,9) as 'files' from sessiontable order by 1 desc";
		List<String> resultList = new ArrayList<>(); // Standardmäßig leere Liste
        EntityManager entityManager = null;
		try {
			entityManager = getEntityManager();
            if (entityManager == null) {
                logger.error("Konnte keinen EntityManager für getFileNamesFromDatabase erhalten.");
                return resultList; // Leere Liste zurückgeben
            }
			Query query = entityManager.createNativeQuery(sql);
			List<?> rawResults = query.getResultList(); // Gibt Objekt-Liste zurück
            // A NULL result becomes an empty string, so the returned list holds only non-null
            // strings and is empty on any failure.
            resultList = new ArrayList<>(rawResults.size()); // Vorinitialisieren für bessere Performance
            for(Object obj : rawResults) {
                resultList.add(obj != null ? obj.toString() : ""); // Konvertiere zu String
            }

		} catch (Exception e) {
			logger.error("Fehler beim Ausführen der Query in getFileNamesFromDatabase", e);
			// resultList bleibt leere Liste im Fehlerfall
		} finally {
            if (entityManager != null && entityManager.isOpen()) {
                try {
                    entityManager.close();
                } catch (Exception e) {
                    logger.error("Fehler beim Schließen des EntityManagers nach getFileNamesFromDatabase", e);
                }
            }
        }
		return resultList != null ? resultList : new ArrayList<>(); // Sicherstellen, dass keine null-Liste zurückgegeben wird
	}

    /**
     * Aktualisiert die Datenbank-Einträge basierend auf den Daten im übergebenen TableModel.
     * Iteriert über die Zeilen und versucht, den entsprechenden Datenbankeintrag (anhand der ersten Spalte als ID) zu aktualisieren.
     * Annahme: Die IDs im Model entsprechen den IDs in der DB.
     * @param model Das zu verwendende DefaultTableModel.
     */
    public void updateDatabaseFromTableModel(DefaultTableModel model) {
        // All rows share one EntityManager and one transaction. Per-row problems are logged and
        // skipped inside the loop: a bad ID, a missing entity, or a row that is not a Vector.
        // Commit therefore still runs for the rest. Only a failure outside the loop, such as in
        // begin or commit, reaches the rollback below.
        EntityManager entityManager = null;
        EntityTransaction transaction = null;
        try {
            entityManager = getEntityManager();
            if (entityManager == null) {
                logger.error("Konnte keinen EntityManager für updateDatabaseFromTableModel erhalten.");
                return; // Beende, wenn kein EntityManager erstellt werden konnte
            }

            transaction = entityManager.getTransaction();
            transaction.begin(); // Transaktion starten

            Vector tableData = model != null ? model.getDataVector() : null;

            if (tableData != null) {
                for (Object rowObj : tableData) {
                    Vector row = null;
                    try {
                        if (!(rowObj instanceof Vector)) continue; // Überspringe, falls kein Vector
                        row = (Vector) rowObj;

                        if (row.isEmpty() || row.get(0) == null) {
                            logger.warn("Ungültige Zeile im TableModel übersprungen: {}", row);
                            continue; // Überspringe Zeilen ohne ID
                        }
                        // Column 0 must hold the database ID as text. "12" selects row 12, while
                        // text such as "Nr" or "" throws NumberFormatException and the row is
                        // logged and skipped.
                        Integer id = Integer.valueOf(row.get(0).toString());

                        // SessiontableEntity suchen
                         SessiontableEntity update = sessiontableEntityDAO != null ? 
                            sessiontableEntityDAO.getEntryByIDOrNull(id) : null;


                        // With a null DAO, update is null for every row, so each row is only
                        // logged as not found.
                        if (update != null) {
                            // Setze die Spaltenwerte aus der Tabellenzeile
                            for (int i = 0; i < 24; i++) {
                                String value = (i < row.size() && row.get(i) != null) ? row.get(i).toString() : "";
                                switch (i) {
                                    case 0 -> update.setColumn0(value); case 1 -> update.setColumn1(value); case 2 -> update.setColumn2(value); case 3 -> update.setColumn3(value);
                                    case 4 -> update.setColumn4(value); case 5 -> update.setColumn5(value); case 6 -> update.setColumn6(value); case 7 -> update.setColumn7(value);
                                    case 8 -> update.setColumn8(value); case 9 -> update.setColumn9(value); case 10 -> update.setColumn10(value); case 11 -> update.setColumn11(value);
                                    case 12 -> update.setColumn12(value); case 13 -> update.setColumn13(value); case 14 -> update.setColumn14(value); case 15 -> update.setColumn15(value);
                                    case 16 -> update.setColumn16(value); case 17 -> update.setColumn17(value); case 18 -> update.setColumn18(value); case 19 -> update.setColumn19(value);
                                    case 20 -> update.setColumn20(value); case 21 -> update.setColumn21(value); case 22 -> update.setColumn22(value); case 23 -> update.setColumn23(value);
                                    default -> {} // Ignoriere andere Spalten
                                }
                            }
                            // Update des Zeitstempels
                            String now = new Timestamp(new Date().getTime()).toString();
                            try {
                                // Setze Updated-Datum, wenn die Spalte existiert
                                update.setUpdated(now);
                            } catch (Exception e) {
                                // Spalte existiert möglicherweise nicht -> Fehler ignorieren
                            }

                            // merge copies the entity's state into this EntityManager's
                            // persistence context, so the change is written when the transaction
                            // commits.
                            entityManager.merge(update); // Speichere Änderungen
                        } else {
                             logger.warn("Keine Entity mit ID {} für Update gefunden.", id);
                        }

                    } catch (NumberFormatException e) {
                        logger.error("Fehler beim Parsen der ID aus Zeile: {}", row, e);
                    } catch (Exception e) {
                        logger.error("Fehler beim Suchen oder Verarbeiten der Entity für Zeile: {}", row, e);
                    }
                }
            } else {
                logger.warn("updateDatabaseFromTableModel wurde mit null-Model aufgerufen.");
            }

            transaction.commit(); // Transaktion bestätigen

        } catch (Exception e) {
            logger.error("Fehler während der Transaktion in updateDatabaseFromTableModel", e);
            if (transaction != null && transaction.isActive()) {
                try {
                    transaction.rollback(); // Transaktion zurückrollen bei Fehler
                } catch (Exception rollbackEx) {
                    logger.error("Fehler beim Rollback der Transaktion für updateDatabaseFromTableModel", rollbackEx);
                }
            }
        } finally {
            // EntityManager unbedingt schließen
            if (entityManager != null && entityManager.isOpen()) {
                try {
                    entityManager.close();
                } catch (Exception e) {
                    logger.error("Fehler beim Schließen des EntityManagers nach updateDatabaseFromTableModel", e);
                }
            }
        }
    }

    // ==========================================
    // ANALYSE-METHODEN
    // ==========================================

    /**
     * Ruft Spielsitzungen nach Datumsbereich und optional nach Spielern gefiltert ab.
     * Eine Spielsession kann mehrere Spiele enthalten.
     * 
     * @param startDate Startdatum im Format YYYY-MM-DD
     * @param endDate Enddatum im Format YYYY-MM-DD  
     * @param players Array von Spielernamen für Filterung (kann null sein)
     * @return JSONObject mit Spielsitzungen und Analysedaten
     */
    public JSONObject getGamesByDateRange(String startDate, String endDate, String[] players) {
        logger.info("getGamesByDateRange aufgerufen: {} bis {}, Filter: {}", 
                   startDate, endDate, players != null ? String.join(",", players) : "keine");

        // The method scans every sessiontable row in gamesession and id order. It keeps the
        // current session's player header and turns each numbered row dated within the range into
        // a game object. On success the result holds success, count, total_games, games and query;
        // on failure it holds success false, the error message, count 0 and an empty games array.
        JSONObject result = new JSONObject();
        JSONArray gamesArray = new JSONArray();
        EntityManager em = null;
        
        try {
            // The factory field is used directly here, not getEntityManager. A null factory throws
            // at this point, and the catch block reports success false.
            em = managerFactory.createEntityManager();
            
            // Sortiert nach gamesession und ID für korrekte Header-Reihenfolge
            String hql = "SELECT e FROM SessiontableEntity e " +
                        "WHERE e.gamesession IS NOT NULL " +
                        "ORDER BY e.gamesession, e.id";

            Query query = em.createQuery(hql);
            // All rows of all sessions are loaded into memory; the date filter is applied per row
            // afterwards, not in the query.
            List<SessiontableEntity> entries = query.getResultList();
            
            logger.info("Gefunden: {} Zeilen total in DB", entries.size());

            String currentSession = null;
            String[] currentHeader = new String[24]; // Temporärer Header für aktuelle Session
            int sessionCount = 0;
            int gamesCount = 0;

            for (SessiontableEntity entry : entries) {
                String gamesession = entry.getGamesession();

                // Neue Session beginnt
                if (!gamesession.equals(currentSession)) {
                    currentSession = gamesession;
                    sessionCount++;
                    
                    // Reset Header für neue Session
                    for (int i = 0; i < 24; i++) {
                        currentHeader[i] = null;
                    }
                    
                    logger.debug("Neue Session: {}", currentSession);
                }

                // Prüfe ob es eine "Nr"-Zeile ist (Header)
                String nrColumn = getColumnValue(entry, 0);
                // A row whose column0 is "Nr" is the session's header. Columns 1 to 7 hold player
                // names, and later data rows map their own columns 1 to 7 to those names. The
                // header row never becomes a game, and the count and joined list feed only the
                // debug log.
                if ("Nr".equals(nrColumn)) {
                    // Extrahiere Spielernamen aus Header-Zeile
                    currentHeader[1] = getColumnValue(entry, 1);
                    currentHeader[2] = getColumnValue(entry, 2);
                    currentHeader[3] = getColumnValue(entry, 3);
                    currentHeader[4] = getColumnValue(entry, 4);
                    currentHeader[5] = getColumnValue(entry, 5);
                    currentHeader[6] = getColumnValue(entry, 6);
                    currentHeader[7] = getColumnValue(entry, 7);
                    
                    int playerCount = countNonEmpty(currentHeader);
                    StringBuilder playerList = new StringBuilder();
                    for (int i = 1; i <= 7; i++) {
                        if (currentHeader[i] != null && !currentHeader[i].isEmpty()) {
                            if (playerList.length() > 0) playerList.append(", ");
                            playerList.append(currentHeader[i]);
                        }
                    }
                    logger.debug("  Header: {} Spieler ({})", playerCount, playerList.toString());
                    continue;
                }

                // Prüfe auf Summenzeile
                if ("Σ".equals(nrColumn) || "Summe".equals(nrColumn)) {
                    logger.debug("  Summenzeile übersprungen");
                    continue; // Skip Summenzeilen
                }

                // Wenn keine Zahl in Spalte 0, überspringen
                try {
                    // Only rows with an integer game number in column0 remain: "12" passes, while
                    // "" or "12a" is dropped.
                    Integer.parseInt(nrColumn);
                } catch (NumberFormatException e) {
                    continue;
                }

                // Datum aus gamesession extrahieren
                String gameDate = null;
                // Characters 13 to 23 of the gamesession are read as the date, which are
                // characters 5 to 15 of the file name after the 8-character prefix. A gamesession
                // shorter than 23 characters has no date, so none of its rows are returned. The
                // range checks below are plain string comparisons and both bounds are inclusive;
                // they match calendar order only when both sides are zero-padded YYYY-MM-DD.
                if (gamesession.length() >= 23) {
                    gameDate = gamesession.substring(13, 23);
                }
                if (gameDate == null) {
                    continue;
                }

                // Datum prüfen
                if (gameDate.compareTo(startDate) < 0) {
                    continue;
                }
                if (gameDate.compareTo(endDate) > 0) {
                    continue;
                }

                // Spiel erstellen
                JSONObject gameObj = new JSONObject();
                JSONObject playersObj = new JSONObject();
                JSONObject scoresObj = new JSONObject();

                // Spielerpunkte extrahieren (Spalten 1-7 entsprechen Header-Spalten 1-7)
                for (int i = 1; i <= 7; i++) {
                    String playerName = currentHeader[i];
                    String scoreStr = getColumnValue(entry, i);

                    if (playerName != null && !playerName.isEmpty() && 
                        scoreStr != null && !scoreStr.isEmpty()) {

                        addPlayerIfExists(playersObj, scoresObj, playerName, scoreStr);
                    }
                }

                // Nur Spiele mit aktiven Spielern einbeziehen
                if (playersObj.length() > 0) {
                    gameObj.put("id", entry.getId());
                    gameObj.put("created_at", gameDate);
                    gameObj.put("game_session", gamesession);
                    gameObj.put("game_number", nrColumn); // Spielnummer in der Session
                    gameObj.put("players", playersObj);
                    gameObj.put("scores", scoresObj);
                    
                    // Spieltyp aus der Spalte 'Spieltyp' extrahieren
                    String spieltyp = getColumnValue(entry, Sheet.SheetColumns.SPIELTYP.getIndex());
                    if (spieltyp == null || spieltyp.isEmpty()) {
                        spieltyp = ""; // Leer lassen wenn nicht spezifiziert
                    } else {
                        spieltyp = spieltyp.trim();
                    }
                    gameObj.put("game_type", spieltyp.isEmpty() ? "Unbekannt" : spieltyp);

                    // Spielerfilter anwenden
                    if (players == null || matchesPlayerFilter(playersObj, players)) {
                        gamesArray.put(gameObj);
                        gamesCount++;
                    }
                }
            }

            result.put("success", true);
            result.put("count", gamesArray.length());
            // count and total_games always hold the same number, the games left after the player
            // filter.
            result.put("total_games", gamesArray.length());
            result.put("games", gamesArray);
            result.put("query", new JSONObject()
                .put("start_date", startDate)
                .put("end_date", endDate)
                .put("player_filter", players != null ? new JSONArray(players) : JSONObject.NULL));

            logger.info("Erfolgreich {} Spiele aus {} Sessions abgerufen", gamesCount, sessionCount);

        } catch (Exception e) {
            logger.error("Fehler beim Abrufen der Spiele nach Datumsbereich", e);
            result.put("success", false);
            result.put("error", e.getMessage());
            result.put("count", 0);
            result.put("games", new JSONArray());
        } finally {
            if (em != null && em.isOpen()) {
                try {
                    em.close();
                } catch (Exception e) {
                    logger.error("Fehler beim Schließen des EntityManagers", e);
                }
            }
        }
        return result;
    }

    /**
     * Hilfsmethode: Extrahiert Wert aus bestimmter Spalte der Entity
     */
    private String getColumnValue(SessiontableEntity entry, int columnIndex) {
        // Maps an index from 0 to 23 to the matching getter; any other index, and a null entry,
        // give null.
        if (entry == null) return null;
        
        return switch (columnIndex) {
            case 0 -> entry.getColumn0();
            case 1 -> entry.getColumn1();
            case 2 -> entry.getColumn2();
            case 3 -> entry.getColumn3();
            case 4 -> entry.getColumn4();
            case 5 -> entry.getColumn5();
            case 6 -> entry.getColumn6();
            case 7 -> entry.getColumn7();
            case 8 -> entry.getColumn8();
            case 9 -> entry.getColumn9();
            case 10 -> entry.getColumn10();
            case 11 -> entry.getColumn11();
            case 12 -> entry.getColumn12();
            case 13 -> entry.getColumn13();
            case 14 -> entry.getColumn14();
            case 15 -> entry.getColumn15();
            case 16 -> entry.getColumn16();
            case 17 -> entry.getColumn17();
            case 18 -> entry.getColumn18();
            case 19 -> entry.getColumn19();
            case 20 -> entry.getColumn20();
            case 21 -> entry.getColumn21();
            case 22 -> entry.getColumn22();
            case 23 -> entry.getColumn23();
            default -> null;
        };
    }

    /**
     * Hilfsmethode: Zählt nicht-leere Elemente im Array (unter Ausschluss von 'column*'-Platzhaltern)
     */
    private int countNonEmpty(String[] array) {
        // Counts entries that are non-null, not blank and do not start with "column". In the
        // header array, index 0 is never assigned, so it never counts.
        int count = 0;
        for (String s : array) {
            // Zähle nur Spalten, die keine technischen Tabellennamen enthalten
            if (s != null && !s.trim().isEmpty() && !s.startsWith("column")) {
                count++;
            }
        }
        return count;
    }

    /**
     * Hilfsmethode: Extrahiert Spielernamen und Punkte und fügt sie zu JSON-Objekten hinzu
     */
    private void addPlayerIfExists(JSONObject playersObj, JSONObject scoresObj, 
                                  String playerName, String scoreStr) {
        // For example, " 7 " stores 7 and "-3" stores -3, while "0" and "x" store nothing. The
        // player name is both key and value in playersObj, so its key set is the participant list.
        // If the same name sits in two header columns, the later column's score wins.
        if (scoreStr == null || scoreStr.trim().isEmpty()) return;
        
        String trimmedScore = scoreStr.trim();
        if (trimmedScore.equals("0") || trimmedScore.equals("")) return; // Ignoriere Nullspiele
        
        try {
            int score = Integer.parseInt(trimmedScore);
            playersObj.put(playerName, playerName); // Dient als "Teilnehmer"-Flag
            scoresObj.put(playerName, score);
            logger.debug("Spieler '{}' mit {} Punkten hinzugefügt", playerName, score);
        } catch (NumberFormatException e) {
            // Ignoriere nicht-numerische Werte (z.B. Texte)
            logger.debug("Wert '{}' für Spalte '{}' ist keine Zahl - ignoriere", trimmedScore, playerName);
        }
    }

    /**
     * Hilfsmethode: Prüft ob Spieler in den Filter-Spielern sind
     */
    private boolean matchesPlayerFilter(JSONObject playersObj, String[] filterPlayers) {
        // Matching is a case-sensitive substring test: filter "ab" matches a participant "Xab" but
        // not "XAB". A game passes when any filter entry is contained in any participant name.
        if (filterPlayers == null || filterPlayers.length == 0) return true;
        
        for (String filterPlayer : filterPlayers) {
            // Prüfe ob der Filter-Spieler in den Spielernamen enthalten ist
            for (String playerName : playersObj.keySet()) {
                if (playersObj.optString(playerName, "").contains(filterPlayer)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Berechnet aggregierte Spielerstatistiken über einen Zeitraum.
     * 
     * @param startDate Startdatum im Format YYYY-MM-DD
     * @param endDate Enddatum im Format YYYY-MM-DD
     * @param players Optional - nur Spiele mit bestimmten Spielern berücksichtigen
     * @return JSONObject mit aggregierten Spielerstatistiken
     */
    public JSONObject getPlayerStatsAggregated(String startDate, String endDate, String[] players) {
        logger.info("getPlayerStatsAggregated: {} bis {}", startDate, endDate);
        
        // Reuses getGamesByDateRange with the same range and filter, so all its rules apply here
        // too: header mapping, dropped zero scores and string date bounds. On its error branch
        // "games" is an empty array, so the empty result below is returned.
        JSONObject gameData = getGamesByDateRange(startDate, endDate, players);
        JSONArray games = gameData.optJSONArray("games");

        if (games == null || games.length() == 0) {
            JSONObject empty = new JSONObject();
            empty.put("players", new JSONArray());
            empty.put("total_games", 0);
            empty.put("games_per_week", new JSONArray());
            return empty;
        }

        Map<String, PlayerStatsAggregator> playerStats = new HashMap<>();
        Map<Integer, Integer> gamesPerWeek = new TreeMap<>();
        WeekFields isoWeek = WeekFields.ISO;

        for (int i = 0; i < games.length(); i++) {
            JSONObject game = games.getJSONObject(i);
            JSONObject scores = game.optJSONObject("scores");
            if (scores == null) {
                continue;
            }

            // Weeks follow ISO rules: they start on Monday, and week 1 holds the first Thursday.
            // The key is weekBasedYear*100 + week, so week 3 of week-based year 2000 gives 200003,
            // and the TreeMap keeps keys in time order. A game whose created_at does not parse is
            // left out of the weekly buckets but still counts for players.
            String createdAt = game.optString("created_at", null);
            LocalDate gameDate = parseIsoDate(createdAt);
            if (gameDate != null) {
                int weekOfYear = gameDate.get(isoWeek.weekOfWeekBasedYear());
                int weekBasedYear = gameDate.get(isoWeek.weekBasedYear());
                int key = weekBasedYear * 100 + weekOfYear;
                gamesPerWeek.merge(key, 1, Integer::sum);
            }

            // A game is solo when exactly one player has a nonzero score in it. Each player in the
            // game then gets one addGame call with their score and this shared flag.
            boolean isSolo = scores.length() == 1;

            for (String playerName : scores.keySet()) {
                int score = scores.optInt(playerName, 0);

                if (playerName == null || playerName.trim().isEmpty()) {
                    continue;
                }

                PlayerStatsAggregator stats = playerStats.computeIfAbsent(playerName, PlayerStatsAggregator::new);
                stats.addGame(score, isSolo);
            }
        }

        // Placement data comes from a separate table and is merged by exact name. A name that
        // appears only there still gets an entry with zero games, and spelling or case differences
        // produce two separate entries.
        Map<String, PlacementStats> placementStats = calculatePlacementStats(startDate, endDate, players);
        for (Map.Entry<String, PlacementStats> entry : placementStats.entrySet()) {
            PlayerStatsAggregator stats = playerStats.computeIfAbsent(entry.getKey(), PlayerStatsAggregator::new);
            stats.mergePlacementStats(entry.getValue());
        }

        List<PlayerStatsAggregator> orderedPlayers = new ArrayList<>(playerStats.values());
        // The HashMap has no order, so players are sorted by name ignoring case before output.
        orderedPlayers.sort(Comparator.comparing(PlayerStatsAggregator::getName, String.CASE_INSENSITIVE_ORDER));

        JSONObject result = new JSONObject();
        JSONArray resultArray = new JSONArray();

        for (PlayerStatsAggregator stats : orderedPlayers) {
            resultArray.put(stats.toJSON());
        }

        result.put("players", resultArray);
        // total_games is the number of games after the player filter, not the number of games a
        // given player took part in.
        result.put("total_games", games.length());
        result.put("games_per_week", createWeeklyBucketsJson(gamesPerWeek));
        result.put("query", new JSONObject()
                .put("start_date", startDate)
            .put("end_date", endDate));

        logger.info("Stats für {} Spieler aus {} Spielen berechnet", playerStats.size(), games.length());
        return result;
    }

    private JSONArray createWeeklyBucketsJson(Map<Integer, Integer> gamesPerWeek) {
        JSONArray array = new JSONArray();
        if (gamesPerWeek == null || gamesPerWeek.isEmpty()) {
            return array;
        }

        for (Map.Entry<Integer, Integer> entry : gamesPerWeek.entrySet()) {
            int key = entry.getKey();
            // The key is split back into its parts: 200003 gives year 2000, week 3 and the label
            // "03/00", with the week first and a two-digit year. Weeks without games have no
            // entry, so the array can skip weeks.
            int yearPart = key / 100;
            int weekPart = key % 100;
            String label = String.format("%02d/%02d", weekPart, yearPart % 100);

            JSONObject point = new JSONObject();
            point.put("label", label);
            point.put("year", yearPart);
            point.put("week", weekPart);
            point.put("count", Math.max(entry.getValue(), 0));
            array.put(point);
        }

        return array;
    }

    /**
     * Berechnet Platzierungsstatistiken für Spieler
     */
    private Map<String, PlacementStats> calculatePlacementStats(String startDate, String endDate, String[] filterPlayers) {
        // Ranks players within each session by the Result value of HeaderResult and awards points
        // by place. An empty map is returned when no EntityManager exists or the query fails, and
        // the caller then reports zero placement data.
        Map<String, PlacementStats> placementStats = new HashMap<>();
        
        EntityManager em = getEntityManager();
        if (em == null) {
            logger.warn("Kein EntityManager verfügbar – Platzierungsanalyse wird übersprungen");
            return placementStats;
        }

        // Filter names are trimmed and lower-cased once here, which is the form
        // matchesFilterDisplayName expects.
        Set<String> filterSet = new HashSet<>();
        if (filterPlayers != null) {
            for (String filter : filterPlayers) {
                if (filter != null && !filter.trim().isEmpty()) {
                    filterSet.add(filter.trim().toLowerCase(Locale.ROOT));
                }
            }
        }

        // LinkedHashMap keeps sessions in query order; each list collects one entry per
        // HeaderResult row of that session.
        Map<String, List<PlayerSessionResult>> sessionResults = new LinkedHashMap<>();

        try {
            // Query für Platzierungen aus HeaderResult-Tabelle
            String hql = "SELECT gamesession, Spieler, Result FROM HeaderResult " +
                        "ORDER BY gamesession, Result DESC";
            
            // Runs as native SQL, so the HeaderResult table and its gamesession, Spieler and
            // Result columns are addressed exactly as they exist in the SQLite file.
            Query query = em.createNativeQuery(hql);
            List<Object[]> results = query.getResultList();

            for (Object[] row : results) {
                if (row == null || row.length < 3) {
                    continue;
                }

                String gamesession = row[0] != null ? row[0].toString() : null;
                String playerName = row[1] != null ? row[1].toString() : null;
                double result = 0.0;
                // Result may come back as any Number or as text. Text that does not parse counts
                // as 0.0, and so does NULL.
                if (row[2] instanceof Number) {
                    result = ((Number) row[2]).doubleValue();
                } else if (row[2] != null) {
                    try {
                        result = Double.parseDouble(row[2].toString());
                    } catch (NumberFormatException ignored) {
                        result = 0.0;
                    }
                }

                // Uses the same fixed slice from 13 to 23 and the same inclusive string comparison
                // as getGamesByDateRange. Rows with a null or short gamesession are dropped.
                String datum = extractSessionDate(gamesession);
                if (datum == null || datum.compareTo(startDate) < 0 || datum.compareTo(endDate) > 0) {
                    continue;
                }

                List<PlayerSessionResult> sessionList = sessionResults.computeIfAbsent(
                    gamesession, key -> new ArrayList<>());
                sessionList.add(new PlayerSessionResult(playerName, result));
            }
        } catch (Exception e) {
            logger.error("Fehler beim Berechnen der Platzierungsstatistiken", e);
            return placementStats;
        } finally {
            try {
                if (em != null && em.isOpen()) {
                    em.close();
                }
            } catch (Exception closeEx) {
                logger.warn("Fehler beim Schließen des EntityManagers nach Platzierungsanalyse", closeEx);
            }
        }

        boolean hasFilter = !filterSet.isEmpty();

        for (List<PlayerSessionResult> players : sessionResults.values()) {
            if (players.isEmpty()) {
                continue;
            }

            // Results are re-sorted descending in memory. List.sort is stable, so equal results
            // keep their query order and get consecutive places rather than shared ones. For
            // example, results 120, 80, 80, 10 give places 1 to 4 and points 4, 3, 2, 1.
            players.sort((a, b) -> Double.compare(b.getResult(), a.getResult()));

            int placement = 1;
            for (PlayerSessionResult entry : players) {
                String playerName = entry.getPlayerName();
                // A blank name does not take a place, so the next player moves up.
                if (playerName == null || playerName.trim().isEmpty()) {
                    continue;
                }

                // A player excluded by the filter still takes a place. If the filter matches only
                // the second-best player of a session, that player gets 3 points, not 4.
                if (hasFilter && !matchesFilterDisplayName(playerName, filterSet)) {
                    placement++;
                    continue;
                }

                PlacementStats stats = placementStats.computeIfAbsent(playerName, k -> new PlacementStats());
                stats.addSession(getPlacementPoints(placement));
                placement++;
            }
        }

        return placementStats;
    }

    /**
     * Counts, per person, the sessions whose WERT column names them after an "essen" entry, within
     * an inclusive date range and an optional case-insensitive name filter. The result holds
     * players sorted by occurrences, plus total_sessions and sessions_with_matches; on failure it
     * holds an error text instead of the totals.
     */
    public JSONObject getEssenzahlerStats(String startDate, String endDate, String[] playerFilter) {
        logger.info("Berechne Essenzahler-Statistiken für {} bis {}", startDate, endDate);

        JSONObject result = new JSONObject();
        JSONArray resultArray = new JSONArray();
        result.put("players", resultArray);

        EntityManager em = getEntityManager();
        if (em == null) {
            logger.warn("Kein EntityManager verfügbar – Essenzahler-Auswertung wird übersprungen");
            return result;
        }

        // A blank or unparseable bound becomes null, and isWithinRange then treats that side as
        // open. Unlike the other analyses, dates here are compared as LocalDate values, not as
        // strings.
        LocalDate start = parseIsoDate(startDate);
        LocalDate end = parseIsoDate(endDate);
        Set<String> filterSet = new HashSet<>();
        if (playerFilter != null) {
            for (String filter : playerFilter) {
                if (filter != null && !filter.trim().isEmpty()) {
                    filterSet.add(filter.trim().toLowerCase(Locale.ROOT));
                }
            }
        }

        Map<String, EssenzahlerStats> statsMap = new HashMap<>();
        int totalSessions = 0;
        int matchedSessions = 0;

        try {
            TypedQuery<SessiontableEntity> query = em.createQuery(
                "SELECT e FROM SessiontableEntity e WHERE e.gamesession IS NOT NULL " +
                "ORDER BY e.gamesession, e.id",
                SessiontableEntity.class);
            List<SessiontableEntity> rows = query.getResultList();

            String currentSession = null;
            LocalDate currentDate = null;
            boolean dateWithinRange = false;
            boolean essenzahlerFound = false;

            for (SessiontableEntity entry : rows) {
                String gamesession = entry.getGamesession();
                if (gamesession == null) {
                    continue;
                }

                // Rows come sorted by gamesession, so the range flag and the found flag are reset
                // once per session. totalSessions counts every in-range session, whether or not it
                // names anyone.
                if (!gamesession.equals(currentSession)) {
                    currentSession = gamesession;
                    currentDate = parseIsoDate(extractSessionDate(gamesession));
                    dateWithinRange = isWithinRange(currentDate, start, end);
                    essenzahlerFound = false;
                    if (dateWithinRange) {
                        totalSessions++;
                    }
                }

                // Once a row has produced a counted name, the rest of that session is skipped, so
                // only the first matching row of each session is counted.
                if (!dateWithinRange || essenzahlerFound) {
                    continue;
                }

                // The "essen" test ignores case, so "Essen: ..." and "ESSEN=..." both qualify;
                // rows without it are skipped.
                String ernaehrung = getColumnValue(entry, Sheet.SheetColumns.WERT.getIndex());
                if (ernaehrung == null || !ernaehrung.toLowerCase(Locale.ROOT).contains("essen")) {
                    continue;
                }

                List<String> essenzahler = extractEssenzahlerNames(ernaehrung);
                if (essenzahler.isEmpty()) {
                    continue;
                }

                if (logger.isDebugEnabled()) {
                    logger.debug("Essenzahler für Session {}: {}", currentSession, essenzahler);
                }

                boolean sessionMatched = false;
                for (String raw : essenzahler) {
                    if (raw == null) {
                        continue;
                    }
                    String clean = raw.trim();
                    if (clean.isEmpty()) {
                        continue;
                    }

                    // The filter is applied per name. A session counts as matched only if at least
                    // one of its names passes; otherwise its later rows are still examined.
                    if (!filterSet.isEmpty() && !matchesFilterDisplayName(clean, filterSet)) {
                        continue;
                    }

                    // Entries are keyed by the lower-cased name, so different capitalizations
                    // merge into one entry, shown with the spelling seen first.
                    EssenzahlerStats stats = statsMap.computeIfAbsent(
                        clean.toLowerCase(Locale.ROOT),
                        key -> new EssenzahlerStats(clean));
                    stats.increment(currentDate);
                    sessionMatched = true;
                }

                if (sessionMatched) {
                    matchedSessions++;
                    essenzahlerFound = true;
                }
            }
        } catch (Exception e) {
            logger.error("Fehler beim Berechnen der Essenzahler-Statistiken", e);
            result.put("error", e.getMessage());
            return result;
        } finally {
            if (em != null && em.isOpen()) {
                try {
                    em.close();
                } catch (Exception closeEx) {
                    logger.warn("Fehler beim Schließen des EntityManagers nach Essenzahler-Analyse", closeEx);
                }
            }
        }

        List<EssenzahlerStats> sortedStats = new ArrayList<>(statsMap.values());
        // Most occurrences come first. Ties go to the later last date, and entries without a date
        // sort after those with one.
        sortedStats.sort((a, b) -> {
            int cmp = Integer.compare(b.getOccurrences(), a.getOccurrences());
            if (cmp != 0) {
                return cmp;
            }
            LocalDate dateB = b.getLastDate();
            LocalDate dateA = a.getLastDate();
            if (dateA == null && dateB == null) {
                return 0;
            }
            if (dateA == null) {
                return 1;
            }
            if (dateB == null) {
                return -1;
            }
            return dateB.compareTo(dateA);
        });

        for (EssenzahlerStats stats : sortedStats) {
            JSONObject playerObj = new JSONObject();
            playerObj.put("player_name", stats.getDisplayName());
            playerObj.put("occurrences", stats.getOccurrences());
            if (stats.getLastDate() != null) {
                playerObj.put("last_date", stats.getLastDate().toString());
            }
            resultArray.put(playerObj);
        }

        // total_sessions counts all in-range sessions; sessions_with_matches counts only those
        // where a name passing the filter was counted.
        result.put("total_sessions", totalSessions);
        result.put("sessions_with_matches", matchedSessions);
        logger.info("Essenzahler-Statistiken berechnet: {} Spieler, {} Sitzungen mit Treffern",
            sortedStats.size(), matchedSessions);
        return result;
    }

    private LocalDate parseIsoDate(String value) {
        // Accepts only the ISO form yyyy-MM-dd, the LocalDate.parse default. Null, blank or any
        // other form gives null instead of an exception.
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        try {
            return LocalDate.parse(value.trim());
        } catch (DateTimeParseException e) {
            logger.debug("Konnte Datum '{}' nicht parsen", value);
            return null;
        }
    }

    /**
     * Both bounds are inclusive and a null bound is open; a null date is never in range.
     */
    private boolean isWithinRange(LocalDate date, LocalDate from, LocalDate to) {
        if (date == null) {
            return false;
        }
        if (from != null && date.isBefore(from)) {
            return false;
        }
        if (to != null && date.isAfter(to)) {
            return false;
        }
        return true;
    }

    /**
     * For example, "Essen: A; B & C" loses its prefix and then splits on runs of , ; / & + into A,
     * B and C. Before the split, middle dots, en and em dashes and parentheses become spaces and
     * repeated whitespace collapses, so "A (B)" stays one candidate "A B". Duplicates are removed
     * by exact text, keeping first-seen order.
     */
    private List<String> extractEssenzahlerNames(String ernaehrung) {
        if (ernaehrung == null) {
            return Collections.emptyList();
        }
        String value = ernaehrung.trim();
        if (value.isEmpty()) {
            return Collections.emptyList();
        }

        Matcher prefixMatcher = ESSEN_PREFIX_PATTERN.matcher(value);
        // The pattern is anchored with ^, so only a leading "essen" is removed. Text where "essen"
        // appears later is split as a whole.
        if (prefixMatcher.find()) {
            value = value.substring(prefixMatcher.end()).trim();
        }
        if (value.isEmpty()) {
            return Collections.emptyList();
        }

        value = value.replace('·', ' ');
        value = value.replace('–', ' ');
        value = value.replace('—', ' ');
        value = value.replace("(", " ").replace(")", " ");
        value = value.replaceAll("\\s+", " ").trim();
        if (value.isEmpty()) {
            return Collections.emptyList();
        }

        Set<String> result = new LinkedHashSet<>();
        Matcher splitMatcher = ESSEN_NAME_SPLIT_PATTERN.matcher(value);
        int lastPos = 0;
        while (splitMatcher.find()) {
            addEssenzCandidate(result, value.substring(lastPos, splitMatcher.start()).trim());
            lastPos = splitMatcher.end();
        }
        addEssenzCandidate(result, value.substring(lastPos).trim());

        return new ArrayList<>(result);
    }

    private void addEssenzCandidate(Set<String> target, String candidate) {
        if (candidate == null) {
            return;
        }
        String clean = candidate.trim();
        if (clean.isEmpty()) {
            return;
        }
        // The entries "keiner" and "frei" (any case) and a lone "-" are dropped, not counted as
        // names.
        if (clean.equalsIgnoreCase("keiner") || clean.equalsIgnoreCase("frei") || clean.equals("-")) {
            return;
        }
        target.add(clean);
    }

    /**
     * Case-insensitive: leading spaces, "essen", optional spaces, at most one of the characters :
     * = -, then spaces.
     */
    private static final Pattern ESSEN_PREFIX_PATTERN = Pattern.compile(
        "(?i)^\\s*essen\\s*[:=\\-]?\\s*");
    private static final Pattern ESSEN_NAME_SPLIT_PATTERN = Pattern.compile("[,;/&+]+");

    /**
     * A mutable counter per name: occurrences counts calls to increment, and lastDate keeps the
     * latest non-null date passed in.
     */
    private static final class EssenzahlerStats {
        private final String displayName;
        private int occurrences;
        private LocalDate lastDate;

        EssenzahlerStats(String displayName) {
            this.displayName = displayName;
        }

        void increment(LocalDate date) {
            occurrences++;
            if (date != null && (lastDate == null || date.isAfter(lastDate))) {
                lastDate = date;
            }
        }

        String getDisplayName() {
            return displayName;
        }

        int getOccurrences() {
            return occurrences;
        }

        LocalDate getLastDate() {
            return lastDate;
        }
    }

    /**
     * A case-insensitive substring test against filters that are already lower-cased: filter "ab"
     * matches "XAB" and "xaby". A null or empty filter set matches everything, and a null value
     * matches nothing.
     */
    private boolean matchesFilterDisplayName(String value, Set<String> filterNames) {
        if (filterNames == null || filterNames.isEmpty()) {
            return true;
        }
        if (value == null) {
            return false;
        }
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        for (String filter : filterNames) {
            if (normalized.contains(filter)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Extrahiert Datum aus Session-String
     */
    private String extractSessionDate(String gamesession) {
        // The slice is the same as in getGamesByDateRange, and the length check already rules out
        // an index error, so the catch is not reached for the inputs shown.
        if (gamesession == null || gamesession.length() < 23) {
            return null;
        }
        try {
            return gamesession.substring(13, 23);
        } catch (Exception e) {
            logger.debug("Konnte Datum aus gamesession '{}' nicht extrahieren", gamesession, e);
            return null;
        }
    }

    /**
     * Berechnet Platzierungspunkte basierend auf der Platzierung
     */
    private int getPlacementPoints(int position) {
        // Places 1 to 4 earn 4 down to 1 point; every later place earns 0.
        switch (position) {
            case 1: return 4;
            case 2: return 3;
            case 3: return 2;
            case 4: return 1;
            default: return 0;
        }
    }

    /**
     * Interne Klasse für Spieler-Statistiken
     */
    private static class PlayerStatsAggregator {
        /**
         * One instance per player name. The game counters grow through addGame, and the three
         * placement fields are set once by mergePlacementStats.
         */
        private final String name;
        private int gamesPlayed = 0;
        private int gamesWon = 0;
        private int totalScore = 0;
        private int positiveGames = 0;
        private int negativeGames = 0;
        private int totalWinPoints = 0;
        private int maxWinPoints = 0;
        private int maxLossPoints = 0;
        private int positiveSolos = 0;
        private int negativeSolos = 0;
        private int sessionsParticipated = 0;
        private int placementPointsTotal = 0;
        private double placementScore = 0.0;

        PlayerStatsAggregator(String name) {
            this.name = name;
        }

        String getName() {
            return name;
        }

        /**
         * Zero points count as a played game but as neither positive nor negative. For example,
         * scores 10, -5 and 0 give 3 games, total 5, 1 won, 1 negative, max win 10 and max loss
         * -5.
         */
        void addGame(int points, boolean isSolo) {
            gamesPlayed++;
            totalScore += points;
            
            if (points > 0) {
                gamesWon++;
                positiveGames++;
                totalWinPoints += points;
                maxWinPoints = Math.max(maxWinPoints, points);
                if (isSolo) {
                    positiveSolos++;
                }
            } else if (points < 0) {
                negativeGames++;
                // maxLossPoints starts at 0 and keeps the minimum, so it holds the most negative
                // score seen, or 0 if there was none.
                maxLossPoints = Math.min(maxLossPoints, points);
                if (isSolo) {
                    negativeSolos++;
                }
            }
        }

        void mergePlacementStats(PlacementStats placement) {
            if (placement == null) {
                return;
            }
            // The values are assigned rather than added. getPlayerStatsAggregated calls this once
            // per name, because the names come from a map with unique keys.
            this.sessionsParticipated = placement.getSessions();
            this.placementPointsTotal = placement.getTotalPoints();
            this.placementScore = placement.getScore();
        }

        JSONObject toJSON() {
            JSONObject obj = new JSONObject();
            // All rates are percentages, and every average and rate guards against division by
            // zero. gamesWon and positiveGames are incremented together, and average_score and
            // game_efficiency share one formula, so each pair reports equal values. For example, 4
            // games with total 20 and 3 wins worth 30 points give average 5.0, win rate 75.0 and
            // 10.0 points per win.
            int totalSolos = positiveSolos + negativeSolos;
            obj.put("player_name", name);
            obj.put("games_played", gamesPlayed);
            obj.put("games_won", gamesWon);
            obj.put("total_score", totalScore);
            obj.put("average_score", gamesPlayed > 0 ? (double) totalScore / gamesPlayed : 0.0);
            obj.put("win_rate", gamesPlayed > 0 ? (gamesWon * 100.0 / gamesPlayed) : 0.0);
            obj.put("positive_rate", gamesPlayed > 0 ? (positiveGames * 100.0 / gamesPlayed) : 0.0);
            obj.put("game_efficiency", gamesPlayed > 0 ? (double) totalScore / gamesPlayed : 0.0);
            obj.put("average_points_in_wins", gamesWon > 0 ? (double) totalWinPoints / gamesWon : 0.0);
            obj.put("solo_success_rate", totalSolos > 0 ? (positiveSolos * 100.0 / totalSolos) : 0.0);
            obj.put("positive_solos", positiveSolos);
            obj.put("negative_solos", negativeSolos);
            obj.put("max_win_points", maxWinPoints);
            obj.put("max_loss_points", maxLossPoints);
            obj.put("positive_games", positiveGames);
            obj.put("negative_games", negativeGames);
            obj.put("sessions_played", sessionsParticipated);
            obj.put("placement_points_total", placementPointsTotal);
            obj.put("placement_score", placementScore);
            return obj;
        }
    }

    /**
     * Interne Klasse für Platzierungsstatistiken
     */
    private static class PlacementStats {
        /**
         * Counts sessions and placement points per player. getScore is the mean points per
         * session: 4 + 2 + 0 over three sessions gives 2.0.
         */
        private int sessions = 0;
        private int totalPoints = 0;

        void addSession(int points) {
            sessions++;
            totalPoints += points;
        }

        int getSessions() {
            return sessions;
        }

        int getTotalPoints() {
            return totalPoints;
        }

        double getScore() {
            return sessions > 0 ? (double) totalPoints / sessions : 0.0;
        }
    }

    /**
     * An immutable pair of name and numeric result for one HeaderResult row; each session's list
     * of these is sorted by result descending.
     */
    private static class PlayerSessionResult {
        private final String playerName;
        private final double result;

        PlayerSessionResult(String playerName, double result) {
            this.playerName = playerName;
            this.result = result;
        }

        String getPlayerName() {
            return playerName;
        }

        double getResult() {
            return result;
        }
    }

}
