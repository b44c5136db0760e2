/*
 * Imports semicolon-separated text files into session table rows through JPA, with one transaction
 * per source. importFiles and importFilesAsync both walk a file list, open each existing regular
 * file as UTF-8 and pass it to importReaderData. importReaderData turns each line into one
 * SessiontableEntity, then commits or rolls back the whole source. A static lock shared by all
 * instances makes importReaderData calls run one at a time, so two imports in this process never
 * compute ids from the same maximum. A failure in one file is logged or reported, and the loop
 * moves on to the next file.
 */
package model;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityTransaction;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import model.sqlite.SessiontableEntity;
import model.sqlite.SessiontableEntityImpl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CsvImporter {

    private final EntityManagerFactory emf;
    private final SessiontableEntityImpl sessionDao;
    private static final Logger logger = LoggerFactory.getLogger(CsvImporter.class);
    /**
     * Static, so one lock serializes imports across every CsvImporter instance in the JVM, not
     * only within this one.
     */
    private static final ReentrantLock IMPORT_LOCK = new ReentrantLock();

    /**
     * Both dependencies are required; a null argument fails here with IllegalArgumentException
     * instead of later during an import.
     */
    public CsvImporter(EntityManagerFactory emf, SessiontableEntityImpl sessionDao) {
        if (emf == null) {
            throw new IllegalArgumentException("EntityManagerFactory darf nicht null sein.");
        }
        if (sessionDao == null) {
            throw new IllegalArgumentException("SessiontableEntityImpl DAO darf nicht null sein.");
        }
        this.emf = emf;
        this.sessionDao = sessionDao;
    }

    /**
     * Returns how many files finished without an exception; a null list returns 0, and null,
     * missing or directory entries are skipped with a warning. Each file runs in its own
     * transaction, so a failing file does not undo files imported before it.
     */
    public int importFiles(List<File> files) {
        int imported = 0;
        if (files == null) {
            logger.warn("Dateiliste für Import ist null.");
            return 0;
        }
        for (File file : files) {
            if (file != null && file.exists() && file.isFile()) {
                logger.info("Starte Import für Datei: {}", file.getName());
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
                    // importReaderData also closes this reader when it finishes, because it wraps
                    // it in its own try-with-resources.
                    importReaderData(reader, file.getName());
                    imported++;
                    logger.info("Datei erfolgreich importiert: {}", file.getName());
                } catch (IOException e) {
                    logger.error("IOException beim Lesen der Datei: {}", file.getName(), e);
                } catch (Exception e) {
                    logger.error("Fehler beim Importieren der Datei: {}", file.getName(), e);
                }
            } else {
                logger.warn("Überspringe ungültige oder nicht existierende Datei: {}", (file != null ? file.getName() : "null"));
            }
        }
        return imported;
    }

    /**
     * Returns at once while the same per-file loop runs on a SwingWorker thread. Every status
     * message, including a final count of successful files, reaches statusCallback; no count is
     * returned to the caller.
     */
    public void importFilesAsync(List<File> files, Consumer<String> statusCallback) {
        SwingWorker<Void, String> worker = new SwingWorker<Void, String>() {
            @Override
            protected Void doInBackground() {
                int imported = 0;
                if (files == null) {
                    // A null list publishes this one message and ends without the final summary.
                    publish("Dateiliste für Import ist null.");
                    return null;
                }
                for (File file : files) {
                    if (file != null && file.exists() && file.isFile()) {
                        publish("Starte Import für Datei: " + file.getName());
                        try (BufferedReader reader = new BufferedReader(
                                new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
                            importReaderData(reader, file.getName());
                            imported++;
                            publish("Datei erfolgreich importiert: " + file.getName());
                        } catch (IOException e) {
                            publish("IOException beim Lesen der Datei: " + file.getName());
                            logger.error("IOException beim Lesen der Datei: {}", file.getName(), e);
                        } catch (Exception e) {
                            publish("Fehler beim Importieren der Datei: " + file.getName());
                            logger.error("Fehler beim Importieren der Datei: {}", file.getName(), e);
                        }
                    } else {
                        publish("Überspringe ungültige oder nicht existierende Datei: " + (file != null ? file.getName() : "null"));
                    }
                }
                publish("Import abgeschlossen. Erfolgreich importierte Dateien: " + imported);
                return null;
            }

            @Override
            protected void process(List<String> chunks) {
                for (String status : chunks) {
                    SwingUtilities.invokeLater(() -> statusCallback.accept(status));
                }
            }
        };
        worker.execute();
    }

    /**
     * Reads every line of reader inside one transaction, so either all rows of the source are
     * persisted or, on any failure, the transaction is rolled back and the exception rethrown. The
     * reader is closed before the method returns.
     */
    public void importReaderData(Reader reader, String sourceName) throws IOException, RuntimeException {
        EntityManager em = null;
        EntityTransaction tx = null;
        if (emf == null || !emf.isOpen()) {
            logger.error("EntityManagerFactory ist null oder geschlossen.");
            throw new IllegalStateException("EntityManagerFactory ist nicht verfügbar.");
        }
        // Acquired before the try, so the finally block only unlocks a lock that this thread
        // holds.
        IMPORT_LOCK.lock();
        try {
            em = emf.createEntityManager();
            tx = em.getTransaction();
            // Ids continue from the current maximum: if getMaxId() returns 41 and the source has
            // three lines, the rows get ids 42, 43 and 44.
            int id1 = sessionDao.getMaxId();
            long millis = new Date().getTime();
            Timestamp dt = new Timestamp(millis);
            // Timestamp.toString gives the form yyyy-mm-dd hh:mm:ss.fffffffff, and every row of
            // this import shares this value as both created and updated.
            String created = String.valueOf(dt);
            // All rows from one source share this gamesession value, which is the fixed prefix
            // followed by sourceName.
            String gamesession = "0000001." + sourceName;
            tx.begin();
            int count = 0;
            try (BufferedReader br = new BufferedReader(reader)) {
                String line;
                while ((line = br.readLine()) != null) {
                    count++;
                    // A single blank or whitespace-only line aborts the whole source and rolls
                    // back the rows already persisted in this transaction.
                    if (line.trim().isEmpty()) {
                        throw new RuntimeException("Ungültiges CSV-Format: Leere Zeile gefunden in " + sourceName + " (Zeile " + count + ")");
                    }
                    // The -1 limit keeps trailing empty fields, so a line ending in ";;" still
                    // counts those columns; fields after index 23 are ignored.
                    String[] c = line.split(";", -1);
                    // A valid line needs at least 23 separators; with fewer, the source is
                    // rejected and none of its rows are kept.
                    if (c.length < 24) {
                        throw new RuntimeException("Ungültiges CSV-Format: Zu wenige Spalten (" + c.length + ") in " + sourceName + " (Zeile " + count + ")");
                    }
                    SessiontableEntity s = sessionDao.createEntry();
                    s.setGamesession(gamesession);
                    id1++;
                    s.setId(id1);
                    s.setCreated(created);
                    s.setUpdated(created);
                    s.setColumn0(c[0]);
                    s.setColumn1(c[1]);
                    s.setColumn2(c[2]);
                    s.setColumn3(c[3]);
                    s.setColumn4(c[4]);
                    s.setColumn5(c[5]);
                    s.setColumn6(c[6]);
                    s.setColumn7(c[7]);
                    s.setColumn8(c[8]);
                    s.setColumn9(c[9]);
                    s.setColumn10(c[10]);
                    s.setColumn11(c[11]);
                    s.setColumn12(c[12]);
                    s.setColumn13(c[13]);
                    s.setColumn14(c[14]);
                    s.setColumn15(c[15]);
                    s.setColumn16(c[16]);
                    s.setColumn17(c[17]);
                    s.setColumn18(c[18]);
                    s.setColumn19(c[19]);
                    s.setColumn20(c[20]);
                    s.setColumn21(c[21]);
                    s.setColumn22(c[22]);
                    s.setColumn23(c[23]);
                    em.persist(s);
                }
            }
            // An empty source still commits an empty transaction and counts as a successful import
            // for both callers.
            if (count == 0) {
                logger.warn("CSV-Quelle '{}' ist leer oder enthält keine Daten.", sourceName);
            }
            tx.commit();
            logger.debug("{} Zeilen erfolgreich verarbeitet und committet für Quelle '{}'.", count, sourceName);
        } catch (Exception e) {
            logger.error("Fehler während der Transaktion beim Importieren von '{}'. Rollback wird versucht.", sourceName, e);
            // The transaction can be inactive, for example when the failure came before begin, so
            // rollback is only tried while it is active.
            if (tx != null && tx.isActive()) {
                try {
                    tx.rollback();
                    logger.info("Transaktion für '{}' erfolgreich zurückgerollt.", sourceName);
                } catch (Exception rollbackEx) {
                    logger.error("Fehler beim Rollback der Transaktion für '{}'.", sourceName, rollbackEx);
                }
            }
            // IOException and runtime exceptions are rethrown unchanged so callers see the
            // original type; any other checked exception is wrapped.
            if (e instanceof IOException) {
                throw (IOException) e;
            } else if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            } else {
                throw new RuntimeException("Unerwarteter Fehler beim Importieren von " + sourceName, e);
            }
        } finally {
            // The lock is released before the EntityManager is closed, and a failure while closing
            // is only logged, so it never replaces an exception already being thrown.
            IMPORT_LOCK.unlock();
            if (em != null && em.isOpen()) {
                try {
                    em.close();
                } catch (Exception closeEx) {
                    logger.error("Fehler beim Schließen des EntityManagers nach Import von '{}'.", sourceName, closeEx);
                }
            }
        }
    }
}
