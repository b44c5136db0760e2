package util.ai.commentgeneration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.stream.IntStream;

import javax.swing.SwingUtilities;

import lombok.Getter;
import lombok.Setter;

import model.Sheet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import util.ai.commentgeneration.state.CommentStateContext;
import util.ai.commentgeneration.state.EnabledState;
import util.ai.tts.TTSEngine;
import util.api.ApiClient;

/**
 * Analysiert Spielereignisse und generiert passende Kommentare basierend auf
 * Spieländerungen, mit TTS-Unterstützung, Kommentar-Verlaufsverwaltung und Persistenz.
 * Implementiert das Singleton-Pattern für globalen Zugriff.
 */
public class AIGameCommenter {
    /**
     * Set once by getInstance and never cleared here. Both static accessors are synchronized on
     * the class, so the first write and all reads go through the same lock.
     */
    private static AIGameCommenter instance;

    private static final Logger logger = LogManager.getLogger(AIGameCommenter.class);

    // --- Konfigurationskonstanten ---
    private static final int DEFAULT_COMMENT_LENGTH = 2;
    public static final int MAX_HISTORY_SIZE = 100;
    public static final boolean AUTO_SAVE_HISTORY = true;

    // --- Kommentar-Modi ---
    /**
     * Definiert die verfügbaren Kommentar-Modi.
     * Jeder Modus hat einen spezifischen Anzeigenamen.
     */
    public enum CommentMode {
        SIMPLE_GAME_REPORT("Simple Game Report only"),
        FUNNY("lustig"),
        CRAZY("crazy"),
        SERIOUS("seriös"),
        SPORTREPORTER("sportreporter"),
        DRAMATISCH("dramatisch"),
        JODA("Joda"),
        ANNALEENA("Annalena");

        @Getter
        private final String displayName;

        CommentMode(String displayName) {
            this.displayName = displayName;
        }
    }

    // --- Modus und Konfiguration ---
    @Getter private CommentMode commentMode = CommentMode.SIMPLE_GAME_REPORT;
    @Getter @Setter private int commentLength = DEFAULT_COMMENT_LENGTH;
    @Getter private final Set<GameEvent> activeEvents = new HashSet<>();

    // --- Komponenten ---
    private final GameStateTracker gameStateTracker;
    private final EventDetector eventDetector;
    private final CommentGenerator commentGenerator;
    private final CommentHistoryManager historyManager;
    private final TTSEngine ttsEngine;
    private final ApiClient apiClient;
    private final Sheet sheet;
    private final CommentStateContext stateContext;

    // --- Zustandsvariablen ---
    private GameState previousGameState = null;
    /**
     * While true, the next enabling or analysis run only records the baseline state and produces
     * no comment.
     */
    @Getter @Setter private boolean initialScan = true;

    // --- Listenerverwaltung ---
    private final List<AIGameCommenterListener> listeners = new ArrayList<>();

    // --- Timing-Variablen ---
    private Timer changeTimer;
    /**
     * Holds the one analysis that may be queued. A new processGameChange call cancels it and
     * replaces it.
     */
    private TimerTask pendingTask;
    /**
     * Debounce window in milliseconds. Each processGameChange call restarts it, so changes at 0 s,
     * 3 s and 6 s lead to a single analysis at 14 s.
     */
    private static final int CHANGE_DELAY = 8000; // 8 Sekunden Verzögerung

    /**
     * Liefert die Singleton-Instanz des AIGameCommenter.
     * Wenn die Instanz noch nicht existiert, wird sie mit den übergebenen Parametern initialisiert.
     * Wenn die Instanz bereits existiert, werden die übergebenen Parameter ignoriert.
     * Thread-safe durch Verwendung von synchronized.
     *
     * @param engine Die TTSEngine für Sprachausgabe (nur beim ersten Aufruf verwendet)
     * @param client Der ApiClient für Modellabfragen (nur beim ersten Aufruf verwendet)
     * @return Die bestehende oder neu erstellte Singleton-Instanz des AIGameCommenter.
     */
    public static synchronized AIGameCommenter getInstance(TTSEngine engine, ApiClient client) {
        // The arguments are checked and used only when the instance is created. Later calls return
        // the existing instance and ignore them, even if they are null.
        if (instance == null) {
            // Initialisiere nur, wenn noch keine Instanz existiert
            if (engine == null || client == null) {
                // Kritischer Fehler, da Initialisierung nicht möglich
                throw new IllegalArgumentException("TTSEngine and ApiClient must be provided for initialization.");
            }
            instance = new AIGameCommenter(engine, client);
        }
        // Gib die existierende Instanz zurück
        return instance;
    }

    /**
     * Liefert die Singleton-Instanz ohne Parameter.
     * Sie setzt voraus, dass die Instanz bereits initialisiert wurde.
     * Wirft eine IllegalStateException, wenn die Instanz noch nicht existiert.
     * Thread-safe durch Verwendung von synchronized.
     *
     * @return Die bestehende Singleton-Instanz des AIGameCommenter.
     * @throws IllegalStateException wenn die Instanz nicht initialisiert wurde.
     */
    public static synchronized AIGameCommenter getInitializedInstance() {
        if (instance == null) {
            throw new IllegalStateException("AIGameCommenter has not been initialized. Call getInstance(TTSEngine, ApiClient) first.");
        }
        return instance;
    }

    /**
     * Privater Konstruktor zur Sicherstellung des Singleton-Musters.
     * Wird nur von der statischen getInstance-Methode aufgerufen.
     */
    private AIGameCommenter(TTSEngine engine, ApiClient client) {
        logger.info("AIGameCommenter wird initialisiert...");
        this.ttsEngine = Objects.requireNonNull(engine, "ttsEngine cannot be null");
        this.apiClient = Objects.requireNonNull(client, "apiClient cannot be null");

        // Abhängigkeiten initialisieren
        this.sheet = Sheet.getInstance();
        this.gameStateTracker = new GameStateTracker(sheet);
        this.eventDetector = new EventDetector();
        this.commentGenerator = new CommentGenerator(apiClient);
        this.historyManager = new CommentHistoryManager(this, gameStateTracker, commentGenerator, sheet, ttsEngine);

        // Initialisiere Standard-Events
        initializeDefaultEvents();

        // Timer initialisieren
        changeTimer = new Timer("GameChangeTimer", true);

        // State-Context initialisieren, standardmäßig mit EnabledState
        this.stateContext = new CommentStateContext(new EnabledState(), this);

        logger.info("AIGameCommenter Initialisierung abgeschlossen.");
    }

    /**
     * Setzt die Standardereignisse, die standardmäßig aktiv sein sollen
     */
    private void initializeDefaultEvents() {
        // Clearing first lets this double as a reset: events enabled at runtime but not enabled by
        // default are dropped.
        activeEvents.clear();

        // Alle Enums mit defaultEnabled = true aktivieren
        for (GameEvent event : GameEvent.values()) {
            if (event.isEnabledByDefault()) {
                activeEvents.add(event);
            }
        }
        logger.debug("Standardmäßig aktive Events initialisiert: {}", activeEvents);
    }

    // ==================== Event Management ====================
    /**
     * Prüft, ob ein spezielles Spielereignis aktiviert ist.
     *
     * @param event Das zu prüfende Spielereignis.
     * @return true, wenn das Event aktiviert ist, sonst false.
     */
    public boolean isEventActive(GameEvent event) {
        // Null counts as inactive and never reaches the set.
        return event != null && activeEvents.contains(event);
    }

    /**
     * Aktiviert oder deaktiviert ein spezielles Spielereignis.
     *
     * @param event  Das zu ändernde Spielereignis.
     * @param active true, um zu aktivieren, false, um zu deaktivieren.
     * @return this für Method Chaining
     */
    public synchronized AIGameCommenter setEventActive(GameEvent event, boolean active) {
        if (event == null) {
            logger.warn("Versuch, ein null-Event zu setzen");
            return this;
        }

        // The contains checks only limit the debug log to real changes. The set itself would
        // already ignore a duplicate add or a missing remove.
        if (active) {
            if (!activeEvents.contains(event)) {
                activeEvents.add(event);
                logger.debug("Event aktiviert: {}", event);
            }
        } else {
            if (activeEvents.contains(event)) {
                activeEvents.remove(event);
                logger.debug("Event deaktiviert: {}", event);
            }
        }

        // Methode für Method Chaining
        return this;
    }

    /**
     * Aktiviert ein oder mehrere Spielereignisse.
     *
     * @param events Die zu aktivierenden Spielereignisse.
     * @return this für Method Chaining
     */
    public synchronized AIGameCommenter activateEvents(GameEvent... events) {
        if (events == null || events.length == 0) {
            return this;
        }

        // Null entries are skipped. Events that are already active are added again with no effect,
        // but are still logged.
        Arrays.stream(events)
                .filter(Objects::nonNull)
                .forEach(event -> {
                    activeEvents.add(event);
                    logger.debug("Event aktiviert: {}", event);
                });

        // Methode für Method Chaining
        return this;
    }

    /**
     * Deaktiviert ein oder mehrere Spielereignisse.
     *
     * @param events Die zu deaktivierenden Spielereignisse.
     * @return this für Method Chaining
     */
    public synchronized AIGameCommenter deactivateEvents(GameEvent... events) {
        if (events == null || events.length == 0) {
            return this;
        }

        Arrays.stream(events)
                .filter(Objects::nonNull)
                .forEach(event -> {
                    activeEvents.remove(event);
                    logger.debug("Event deaktiviert: {}", event);
                });

        // Methode für Method Chaining
        return this;
    }

    /**
     * Schaltet ein Spielereignis seinen Aktivierungsstatus um.
     *
     * @param event Das umzuschaltende Spielereignis.
     * @return true, wenn das Event nun aktiviert ist, sonst false.
     */
    public synchronized boolean toggleEvent(GameEvent event) {
        // Null is reported as inactive, and the set is left unchanged.
        if (event == null) {
            logger.warn("Versuch, ein null-Event umzuschalten");
            return false;
        }

        boolean nowActive;
        if (activeEvents.contains(event)) {
            activeEvents.remove(event);
            nowActive = false;
            logger.debug("Event deaktiviert: {}", event);
        } else {
            activeEvents.add(event);
            nowActive = true;
            logger.debug("Event aktiviert: {}", event);
        }
        return nowActive;
    }

    // ==================== State Management via State Pattern ====================
    /**
     * Wechselt zwischen aktivierten und deaktivierten Zuständen.
     * Delegiert an den State Context.
     */
    public void toggleEnabled() {
        logger.debug("toggleEnabled(): Delegiere an State Context");

        // Speichere alten Zustand für Vergleich
        boolean wasEnabled = isEnabled();

        // Wechsel Zustand
        stateContext.toggle();

        // Neuen Zustand abfragen
        boolean nowEnabled = isEnabled();

        // Benachrichtige Listener
        notifyStateChanged(nowEnabled);

        // Spezielle Behandlung: Initialer Scan nur wenn von deaktiviert zu aktiviert gewechselt wurde
        if (!wasEnabled && nowEnabled && initialScan) {
            // The baseline is taken at switch-on time. The first analysis then compares against
            // it, so changes made while the commenter was disabled produce no comment.
            logger.info("Kommentator aktiviert, führe initialen Scan durch...");
            previousGameState = gameStateTracker.updateAndGetCurrentState();
            initialScan = false;
            logger.info("Initialer Scan abgeschlossen. Vorheriger Zustand: {}", previousGameState);
        } else if (wasEnabled && !nowEnabled) {
            logger.info("Kommentator deaktiviert.");
        } else if (!wasEnabled && nowEnabled) {
            logger.info("Kommentator aktiviert.");
        }
    }

    /**
     * Setzt den Aktivierungsstatus des Kommentators.
     * Delegiert an den State Context.
     *
     * @param enabled true, um zu aktivieren, false, um zu deaktivieren.
     */
    public void setEnabled(boolean enabled) {
        logger.debug("setEnabled({}) aufgerufen. Aktueller Zustand: {}", enabled, isEnabled());
        // A call matching the current state skips the toggle but still notifies listeners with the
        // unchanged value.
        if (enabled != isEnabled()) {
            toggleEnabled();
        } else {
            // Zustand stimmt bereits, nur Listener benachrichtigen
            notifyStateChanged(enabled);
        }
    }

    /**
     * Stellt sicher, dass der Kommentator aktiviert ist.
     * Führt einen initialen Scan durch, falls noch nicht geschehen.
     *
     * @return true, wenn der Zustand von deaktiviert zu aktiviert geändert wurde.
     */
    public boolean ensureEnabled() {
        // Unlike toggleEnabled, the baseline scan here runs whenever initialScan is still true,
        // even if the commenter was already enabled.
        boolean changed = stateContext.ensureEnabled();

        // Auch hier initialen Scan durchführen, wenn initialScan noch true ist,
        // um Konsistenz mit toggleEnabled zu wahren.
        if (initialScan) {
            logger.info("ensureEnabled(): Performing initial scan as initialScan flag was true.");
            previousGameState = gameStateTracker.updateAndGetCurrentState();
            initialScan = false;
            logger.info("Initialer Scan nach ensureEnabled() abgeschlossen. Vorheriger Zustand: {}", previousGameState);
        } else if (changed) {
            // Nur loggen, wenn sich der Zustand geändert hat
            logger.info("ensureEnabled(): Zustand wurde zu 'aktiviert' geändert (kein initialer Scan nötig).");
        }

        // Listener immer benachrichtigen, auch wenn sich der Zustand nicht änderte
        notifyStateChanged(true);
        // Reports only whether the state switched, not whether a baseline scan ran.
        return changed;
    }

    /**
     * Prüft, ob der Kommentator aktiviert ist.
     * Delegiert an den State Context.
     *
     * @return true, wenn der Kommentator aktiviert ist, sonst false.
     */
    public boolean isEnabled() {
        return stateContext.isEnabled();
    }

    // ==================== Game Change Handling via State Pattern ====================
    /**
     * Meldet eine Spieländerung.
     * Delegiert an den State Context.
     */
    public void notifyGameChange() {
        logger.debug("notifyGameChange(): Delegiere an State Context");
        // The current state object decides whether this schedules an analysis.
        stateContext.notifyGameChange();
    }

    /**
     * Plant die Analyse einer Spieländerung nach einer Verzögerung.
     * Eine noch ausstehende Analyse wird dabei abgebrochen und neu geplant.
     */
    public void processGameChange() {
        logger.debug("processGameChange(): Plane Analyse nach Verzögerung ({}ms)", CHANGE_DELAY);

        // Kommentator-Timer-Zustand: AKTIV
        notifyTimerStateChanged(true);

        // Vorherige ausstehende Aufgabe abbrechen, wenn vorhanden
        if (pendingTask != null) {
            // Cancelling the earlier task makes repeated calls coalesce into one analysis. Purge
            // removes the cancelled task from the timer queue.
            pendingTask.cancel();
            changeTimer.purge(); // Timer-Queue bereinigen
        }

        // Neue Aufgabe erstellen
        pendingTask = new TimerTask() {
            @Override
            public void run() {
                // Exceptions must not escape run(). An uncaught exception ends the java.util.Timer
                // thread, and every later schedule call would then throw IllegalStateException.
                // The finally block posts the "not running" notice to the Swing event thread on
                // every exit path, including early returns.
                try {
                    analyzeAndComment();
                } catch (Exception e) {
                    logger.error("Fehler während der Analyse und Kommentierung", e);
                    historyManager.addToHistory("Interner Fehler bei der Kommentarerstellung: " + e.getMessage(), false);
                } finally {
                    // Kommentator-Timer-Zustand: INAKTIV
                    SwingUtilities.invokeLater(() -> notifyTimerStateChanged(false));
                }
            }
        };

        // Aufgabe planen
        changeTimer.schedule(pendingTask, CHANGE_DELAY);
    }

    // ==================== Game Analysis and Comment Generation ====================
    /**
     * Führt die Analyse des aktuellen Spielzustands durch und generiert bei Bedarf einen Kommentar.
     * Wird von der durch processGameChange geplanten Timer-Aufgabe aufgerufen.
     */
    private synchronized void analyzeAndComment() {
        // A task scheduled while enabled can still fire after the commenter is disabled. In that
        // case it does nothing.
        if (!isEnabled()) {
            logger.warn("analyzeAndComment aufgerufen, obwohl Kommentator deaktiviert ist.");
            return;
        }

        // Initialer Scan beim ersten Aufruf oder nach Reset
        if (initialScan) {
            // The first run after a reset only stores the baseline. The change that triggered this
            // run is therefore not commented.
            logger.info("Führe initialen Scan durch...");
            previousGameState = gameStateTracker.updateAndGetCurrentState();
            initialScan = false;
            logger.info("Initialer Scan abgeschlossen.");
            // Keine Analyse im ersten Durchlauf, nur Zustand speichern.
            return;
        }

        logger.info("--- Starte Analyse und Kommentierung ---");

        try {
            // 1. Aktuellen Spielzustand holen
            GameState currentGameState = gameStateTracker.updateAndGetCurrentState();
            // previousGameState is left unchanged, so the next run compares against the last state
            // that was read successfully.
            if (currentGameState == null) {
                logger.error("Aktueller Spielzustand konnte nicht ermittelt werden.");
                return; // Analyse abbrechen
            }
            logger.debug("Aktueller Zustand: {}, Vorheriger Zustand: {}", currentGameState, previousGameState);


            // 2. Spezialfall: Neues Spiel erkannt? (Alle Punkte 0)
            // Dies verhindert Kommentierung direkt nach Reset oder beim Start ohne Daten.
            if (currentGameState.getCurrentScores() != null && // Sicherstellen, dass Scores nicht null sind
                    currentGameState.getCurrentScores().values().stream().allMatch(score -> score == 0)) {
                // allMatch is true for an empty score map, so a state without scores also counts
                // as a new game. The baseline becomes the all-zero state, and the first comment of
                // the new game compares against it.
                logger.info("Neues Spiel erkannt (alle Punkte 0). Überspringe Kommentierung.");
                previousGameState = currentGameState; // Wichtig: Zustand aktualisieren!
                return; // Explizite Rückkehr nach Aktualisierung des previousGameState
            }

            // 3. Aktuelle Konfiguration zusammenstellen
            AIConfig currentConfig = new AIConfig(
                    commentMode,
                    commentLength,
                    new HashSet<>(activeEvents),
                    isEnabled()
            );

            // 4. Events erkennen (nur wenn ein vorheriger Zustand existiert)
            List<GameEvent> detectedEvents = Collections.emptyList();
            // Detection runs with a copy of activeEvents taken for this run. Toggling events
            // during detection or generation does not affect this run.
            if (previousGameState != null) {
                detectedEvents = eventDetector.analyzeGameChanges(previousGameState, currentGameState, currentConfig);
                logger.info("Erkannte Events: {}", detectedEvents);
            } else {
                // Sollte nicht passieren, wenn initialScan korrekt behandelt wird, aber zur Sicherheit.
                logger.warn("Kein vorheriger Zustand verfügbar für Eventvergleich.");
            }

            // 5. Kommentar generieren und ausgeben, wenn relevante Events vorliegen oder EVERY_GAME aktiviert ist
            if (!detectedEvents.isEmpty() || currentConfig.isEventEnabled(GameEvent.EVERY_GAME)) {
                // With EVERY_GAME enabled, a comment is requested even when the detected list is
                // empty.
                generateAndOutputComment(currentGameState, detectedEvents, currentConfig);
            } else {
                logger.info("Keine relevanten Events für Kommentierung erkannt.");
            }

            // 6. Aktuellen Spielzustand für die nächste Analyse speichern
            previousGameState = currentGameState;

        } catch (Exception e) {
            // If anything above throws, previousGameState keeps its old value. The next run then
            // compares against that older state again.
            logger.error("Unerwarteter Fehler während der Spielanalyse", e);
            historyManager.addToHistory("Fehler bei der Spielanalyse: " + e.getMessage(), false);
        } finally {
            logger.info("--- Analyse und Kommentierung abgeschlossen ---");
        }

    }

    /**
     * Hilfsmethode zur Generierung und Ausgabe des Kommentars
     *
     * @param currentGameState Der aktuelle Spielzustand
     * @param detectedEvents   Die erkannten Spielereignisse
     * @param currentConfig    Die aktuelle Konfiguration
     */
    private void generateAndOutputComment(GameState currentGameState, List<GameEvent> detectedEvents, AIConfig currentConfig) {
        // All failures are caught inside this method. analyzeAndComment therefore still advances
        // previousGameState after a failed generation, and the failed comment is not retried.
        try {
            logger.info("Generiere Kommentar für Events: {}", detectedEvents);

            // Kommentar generieren
            String generatedComment = commentGenerator.generateComment(
                    currentGameState, detectedEvents, currentConfig);

            // Kommentar verarbeiten
            if (generatedComment == null || generatedComment.trim().isEmpty()) {
                // A blank result is neither stored in the history nor spoken.
                logger.warn("Leerer Kommentar generiert für Events: {}", detectedEvents);
                return;
            }

            // Log der Kommentar-Generierung
            if (generatedComment.length() > 50) {
                // Logs at most the first 50 characters. A 120-character comment appears as its
                // first 50 characters followed by "...".
                logger.info("Generierter Kommentar: {}...", generatedComment.substring(0, 50));
            } else {
                logger.info("Generierter Kommentar: {}", generatedComment);
            }

            // Kommentar zur Historie hinzufügen
            historyManager.addToHistory(generatedComment, true, commentGenerator.getLastUsedModel());

            // Kommentar per TTS ausgeben
            if (ttsEngine != null && ttsEngine.isAvailable()) {
                // The comment is already in the history before it is spoken. A TTS failure adds a
                // separate entry with flag false, like the other error messages.
                try {
                    ttsEngine.speak(generatedComment);
                } catch (TTSEngine.TTSEngineException e) {
                    logger.error("TTS-Fehler bei der Sprachausgabe", e);
                    historyManager.addToHistory("TTS-Fehler: " + e.getMessage(), false);
                }
            } else {
                logger.warn("TTS Engine nicht verfügbar, überspringe Sprachausgabe.");
            }
        } catch (Exception e) {
            logger.error("Fehler bei der Kommentargenerierung", e);
            historyManager.addToHistory("Fehler bei der Kommentargenerierung: " + e.getMessage(), false);
        }
    }

    // ==================== History Management ====================
    /**
     * Zeigt das Historienfenster an.
     * Delegiert an den HistoryManager.
     */
    public void showHistoryFrame() {
        historyManager.showHistoryFrame();
    }

    /**
     * Versteckt das Historienfenster.
     * Delegiert an den HistoryManager.
     */
    public void hideHistoryFrame() {
        historyManager.hideHistoryFrame();
    }

    /**
     * Bringt das Historienfenster in den Vordergrund.
     * Delegiert an den HistoryManager.
     */
    public void bringToFront() {
        historyManager.bringToFront();
    }

    // ==================== Configuration Methods ====================
    /**
     * Ändert den Kommentarmodus.
     *
     * @param commentMode Der neue Kommentarmodus.
     */
    public void setCommentMode(CommentMode commentMode) {
        // A null mode is ignored, and listeners are not notified.
        if (commentMode != null) {
            this.commentMode = commentMode;
            logger.info("Kommentar-Modus geändert zu: {}", commentMode);

            // Benachrichtigt alle Listener
            List<AIGameCommenterListener> listenersCopy = new ArrayList<>(listeners);
            // Iterating over a copy lets a listener add or remove listeners inside its callback
            // without a ConcurrentModificationException. A failing listener is logged, and the
            // rest are still notified.
            for (AIGameCommenterListener listener : listenersCopy) {
                try {
                    listener.onCommentModeChanged(commentMode.getDisplayName());
                } catch (Exception e) {
                    logger.error("Fehler beim Benachrichtigen des Listeners über Kommentarmodus-Änderung", e);
                }
            }
        }
    }

    /**
     * Rotiert zum nächsten Kommentarmodus.
     */
    public void cycleCommentMode() {
        // With eight modes the index wraps around. From ANNALEENA at index 7, the next index is (7
        // + 1) % 8 = 0, which is SIMPLE_GAME_REPORT.
        CommentMode[] modes = CommentMode.values();

        // Index des aktuellen Modus finden
        int currentIndex = IntStream.range(0, modes.length)
                .filter(i -> modes[i] == commentMode)
                .findFirst()
                .orElse(0);

        // Nächsten Modus berechnen und setzen
        CommentMode nextMode = modes[(currentIndex + 1) % modes.length];
        setCommentMode(nextMode);

        logger.debug("Kommentar-Modus gewechselt von {} zu {}", modes[currentIndex].getDisplayName(), nextMode.getDisplayName());
    }

    // ==================== Listener Management ====================
    /**
     * Fügt einen Listener für AIGameCommenter-Events hinzu.
     *
     * @param listener Der hinzuzufügende Listener.
     */
    public void addListener(AIGameCommenterListener listener) {
        // Null and already registered listeners are ignored, so each listener receives a
        // notification at most once.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Entfernt einen registrierten Listener.
     *
     * @param listener Der zu entfernende Listener.
     */
    public void removeListener(AIGameCommenterListener listener) {
        listeners.remove(listener);
    }

    // ==================== Reset Methods ====================
    /**
     * Setzt den Zustand des AIGameCommenter zurück. Dies beinhaltet das Zurücksetzen
     * der Konfigurationen, das Abbrechen anstehender Timer-Aufgaben, das Leeren der
     * Kommentar-Historie und das Löschen der persistierten Historiendatei.
     * Dies ist nützlich, wenn ein neues Abrechnungsblatt geladen wird oder eine Sitzung neu beginnt.
     */
    public synchronized void resetForNewSheet() {
        // Abbrechen anstehender Timer-Aufgaben
        if (pendingTask != null) {
            // The task is cancelled before any field is reset, so a queued analysis cannot run
            // against the cleared state. TimerTask.cancel does not stop a run that has already
            // started.
            pendingTask.cancel();
            pendingTask = null;
        }
        changeTimer.purge();

        // Zustandsvariablen der AIGameCommenter-Hauptklasse zurücksetzen
        this.previousGameState = null;
        this.initialScan = true; // Wichtig, damit beim nächsten Aktivieren alles neu gescannt wird
        this.commentMode = CommentMode.SIMPLE_GAME_REPORT; // Setzt Standard-Kommentarmodus
        this.commentLength = DEFAULT_COMMENT_LENGTH; // Setzt Standard-Kommentarlänge
        this.initializeDefaultEvents(); // Setzt aktive Spielereignisse auf Standard zurück
        // The state is always forced back to enabled, which is why listeners are told true below.
        this.stateContext.reset(new EnabledState());

        // Komponenten zurücksetzen
        this.gameStateTracker.resetState(); // Setzt internen State des Trackers zurück

        // History Manager (inkl. Persistenter Datei)
        historyManager.resetForNewSheet(true); // true für clearPersistentHistory

        // UI-Komponenten benachrichtigen (über Listener)
        notifyTimerStateChanged(false); // Kommentator ist nicht mehr "am Nachdenken"
        notifyStateChanged(true); // Meldet den Kommentator-Status "Aktiviert"

        logger.info("AIGameCommenter wurde für ein neues Abrechnungsblatt zurückgesetzt.");
    }

    // ==================== Notification Methods ====================
    /**
     * Benachrichtigt alle Listener über eine Änderung des Kommentator-Status.
     */
    private void notifyStateChanged(boolean enabled) {
        // A listener that throws is logged, and the remaining listeners are still notified.
        listeners.forEach(listener -> {
            try {
                listener.onCommenterStateChanged(enabled);
            } catch (Exception e) {
                logger.error("Fehler beim Benachrichtigen des Listeners über Zustandsänderung", e);
            }
        });
    }

    /**
     * Benachrichtigt alle Listener über eine Änderung des Kommentator-Timer-Status.
     */
    private void notifyTimerStateChanged(boolean running) {
        // Called directly by processGameChange and resetForNewSheet. When a scheduled analysis
        // ends, it is called through SwingUtilities.invokeLater.
        listeners.forEach(listener -> {
            try {
                listener.onCommenterTimerStateChanged(running);
            } catch (Exception e) {
                logger.error("Fehler beim Benachrichtigen des Listeners über Timer-Zustandsänderung", e);
            }
        });
    }

    /**
     * Liefert das aktuelle Set von aktiven Spielereignissen.
     *
     * @return Ein READ-ONLY Set der aktiven Spielereignisse.
     */
    public Set<GameEvent> getActiveEventsSet() {
        // The view reflects later changes to activeEvents. Writing through it throws
        // UnsupportedOperationException.
        return Collections.unmodifiableSet(activeEvents);
    }
}
