/*
 * Starts the desktop application: main sets scaling and font system properties, applies the
 * FlatLaf scale through reflection, installs a look and feel, then calls init. init prepares
 * folders and the database, opens the browser page, starts a Node BLE server process, builds the
 * TTS and commenter singletons, and queues the main window. main then hands a shared GameModel and
 * its Controller to the placement view and registers a shutdown hook. Background uploads and the
 * shutdown path coordinate through two AtomicBoolean guards and a replaceable CountDownLatch.
 * performFTPAndSync uploads files and, only on success, syncs them into the database.
 */
package controller;

import com.formdev.flatlaf.FlatLightLaf;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.time.LocalDateTime;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import model.GameModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import util.FTPSUpload;
import util.FolderStructureAndDbFile;
import util.WebClientManager;
import util.ai.OpenAITTS;
import util.ai.commentgeneration.AIGameCommenter;
import util.api.DokoApiClient;
import util.ui.GameStatsTheme;
import util.ui.ResolutionManager;

import view.MainFenster;
import view.Platzierung;

/**
 * Haupteinstiegspunkt für die Anwendung.
 */
public final class Start {
	
	/**
	 * A fixed logger name rather than the class, so every log line from this class appears under
	 * the same category.
	 */
	private static final Logger logger = LoggerFactory.getLogger("GAMESTATS");
    private static final String DEBUG_ARG = "--debug";
    /**
     * Set only in main from the first argument; init and shutdown read it to skip every FTP upload
     * in debug mode.
     */
    private static Boolean isDebug = false;
    /**
     * Counted down once per upload run, both by the worker's finally block and by the test-mode
     * early return; shutdown waits on it and may replace it with a fresh latch.
     */
    private static CountDownLatch uploadLatch = new CountDownLatch(1);
    // guards to prevent duplicate overlapping performFTPAndSync invocations
    private static final java.util.concurrent.atomic.AtomicBoolean uploadInProgress = new java.util.concurrent.atomic.AtomicBoolean(false);
    /**
     * Lets only the first shutdown call do the work; later calls return at once.
     */
    private static final java.util.concurrent.atomic.AtomicBoolean shutdownInProgress = new java.util.concurrent.atomic.AtomicBoolean(false);
    
    /**
     * Anwendungseintrittspunkt
     */
    public static void main(String[] args) {
        // Grundlegende Skalierung über System-Properties
        System.setProperty("flatlaf.uiScale", "0.45");
        // Set before any Swing or AWT class is touched, because the graphics toolkit reads these
        // properties when it first initializes.
        System.setProperty("sun.java2d.uiScale", "0.45");
        System.setProperty("glass.win.uiScale", "0.45");
        System.setProperty("flatlaf.systemScale", "false");
        System.setProperty("flatlaf.uiScale.enabled", "true");
        System.setProperty("sun.java2d.dpiaware", "true");
        
        // Zusätzliche Einstellungen für Schriftglättung und HiDPI
        System.setProperty("awt.useSystemAAFontSettings", "on");
        System.setProperty("swing.aatext", "true");
        System.setProperty("prism.allowhidpi", "false");
        
        logger.info("FR\u251c\u00a3HE Skalierungseinstellungen gesetzt: UI-Scale=0.45");
        
        // Debug-Modus prüfen
        if (args != null && args.length > 0 && DEBUG_ARG.equalsIgnoreCase(args[0])) {
            // Only the first argument is checked, case-insensitively, so "--DEBUG" also enables
            // debug mode while a later "--debug" does not.
            isDebug = true;
            logger.info("Debug-Modus aktiviert.");
        }
        
        // Prüfe, ob FlatLaf geladen werden kann
        try {
            // A missing class only prints a warning and startup continues; setupFlatLaf repeats
            // the check and picks a fallback look and feel.
            Class.forName("com.formdev.flatlaf.FlatLightLaf");
        } catch (ClassNotFoundException e) {
            System.err.println("WARNUNG: FlatLaf Bibliotheken konnten nicht gefunden werden!");
            System.err.println("\u251c\u00a3berpr\u251c\u255dfen Sie, ob die formdev-flatlaf-*.jar Dateien im lib-Verzeichnis liegen.");
            System.err.println("Der Classpath sollte diese Bibliotheken enthalten.");
            System.err.println("Aktueller Java-Classpath: " + System.getProperty("java.class.path"));
        }
        
        // Lade GameStatsTheme mit dem ResolutionManager
        try {
            // Initialisiere den ResolutionManager
            ResolutionManager resolutionManager = ResolutionManager.getInstance();
            logger.info("ResolutionManager initialisiert - Skalierungseinstellungen angewendet");
            
            // Setze FlatLaf Skalierung mit Reflection direkt VOR der Look and Feel Initialisierung
            try {
                // Reflection lets a missing class or method end in a logged warning instead of
                // stopping startup.
                Class<?> uiScaleClass = Class.forName("com.formdev.flatlaf.util.UIScale");
                // Versuche zuerst die float-, dann die double-Variante
                try {
                    Method m1 = uiScaleClass.getMethod("setUserScaleFactor", float.class);
                    // getUIScale is cast to float to match this overload; the double variant below
                    // is tried only if no float overload exists.
                    m1.invoke(null, (float)resolutionManager.getUIScale());
                    logger.info("FlatLaf UIScale VOR Initialisierung gesetzt (float): {}", resolutionManager.getUIScale());
                } catch (NoSuchMethodException e) {
                    try {
                        Method m2 = uiScaleClass.getMethod("setUserScaleFactor", double.class);
                        m2.invoke(null, resolutionManager.getUIScale());
                        logger.info("FlatLaf UIScale VOR Initialisierung gesetzt (double): {}", resolutionManager.getUIScale());
                    } catch (NoSuchMethodException e2) {
                        // Liste alle verfügbaren Methoden auf für Debugging
                        for (java.lang.reflect.Method method : uiScaleClass.getMethods()) {
                            // With neither overload found, any public methods with "Scale" or
                            // "Factor" in their names are logged to show what is available.
                            if (method.getName().contains("Scale") || method.getName().contains("Factor")) {
                                logger.info("Verf\u251c\u255dgbare UIScale Methode: {}", method.getName());
                            }
                        }
                        logger.warn("Keine passende setUserScaleFactor Methode gefunden");
                    }
                }
            } catch (Exception e) {
                logger.warn("Konnte FlatLaf UIScale nicht vor Initialisierung setzen: {}", e.getMessage());
            }
            
            // Initialisiere FlatLaf
            setupFlatLaf();
        } catch (NoClassDefFoundError e) {
            // Catches a NoClassDefFoundError from the ResolutionManager or FlatLaf setup block, so
            // the application continues with the default look and feel.
            System.err.println("FEHLER: FlatLaf-Klassen nicht gefunden: " + e.getMessage());
            System.err.println("Die Anwendung wird ohne angepasstes Look and Feel fortgesetzt.");
        }
        
        try {
            // Exceptions from init, including one it rethrows, are only logged, so the model and
            // controller wiring below still runs.
            init();
        } catch (Exception e) {
            logger.error("Fehler bei der Initialisierung: ", e);
            // Auch bei Fehlern fortfahren
        }
        
        // Modell und Controller an die Platzierung übergeben
        Platzierung controllerPositionieren = Platzierung.getInstance();
        // One GameModel instance is shared by the Controller and the placement view.
        GameModel model = new GameModel();
        controllerPositionieren.setModelAndController(model, new Controller(model));
        
        // The hook runs shutdown when the JVM exits, which performs the final upload and closes
        // the database.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            System.out.println(LocalDateTime.now() + " Shutdown hook l\u251c\u00f1uft ...");
            shutdown();
        }));
    }
    
    /**
     * Stays null if the Node process could not be started; shutdown checks for that before
     * stopping it.
     */
    private static Process bleServerProcess;

    private static void init() {
        try {
            // Ordnerstruktur und DB anlegen oder sicherstellen
            FolderStructureAndDbFile.initialize();

            // WebClientManager initialisieren und HTML-Datei sowie Browser einrichten
            WebClientManager.getInstance().copyHtmlFileAndOpenBrowser();

            // BLE GATT server starten
            try {
                // Runs the script from the current working directory; stderr is merged into stdout
                // and both go to this process's console.
                bleServerProcess = new ProcessBuilder("node", "ble-gatt-server/index.js")
                    .directory(new java.io.File(".")).redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.INHERIT).start();
                logger.info("BLE GATT server gestartet.");
            } catch (IOException e) {
                logger.warn("BLE GATT server konnte nicht gestartet werden (Node.js nicht gefunden oder fehlerhaft). BLE-Funktionalit\u251c\u00f1t deaktiviert.");
            }
            
            // Initialisiere AI Game Commenter für Desktop-Anwendung
            logger.info("Initialisiere Kernkomponenten (Logik, TTS, AI Commenter)...");
            OpenAITTS openAITTS = new OpenAITTS();
            
            // The same TTS instance is passed to the API client and the commenter, and the client
            // is created first because the commenter needs it.
            DokoApiClient dokoApiClient = DokoApiClient.getInstance(openAITTS); 
            AIGameCommenter.getInstance(openAITTS, dokoApiClient); 
            logger.info("AIGameCommenter Singleton initialisiert.");
            
            // UI starten
            SwingUtilities.invokeLater(() -> {
                try {
                    MainFenster.getInstance();
                } catch (Exception e) {
                    logger.error("Fehler beim Starten des Hauptfensters: ", e);
                }
            });
            
            // Upload und Synchronisation im Hintergrund
            if (!isDebug) {
                // Returns immediately; the upload itself runs on its own thread.
                performFTPAndSync();
            } else {
                logger.info("FTP-Upload deaktiviert (Debug-Modus).");
            }
        }
        catch (RuntimeException e) {
            logger.error("Kritischer Fehler: ", e);
            // The success log below is skipped, and main catches and logs the rethrown exception.
            throw e; // Fehler weitergeben
        }
        logger.info("Anwendung erfolgreich gestartet.");
    }
    
    private static void shutdown() {
        // prevent duplicate shutdown handling
        if (!shutdownInProgress.compareAndSet(false, true)) {
            logger.info("Shutdown bereits in Progress, \u251c\u255dberspringe redundanten Aufruf.");
            return;
        }
        if (!isDebug) {
            // Einen noch laufenden Upload abwarten, damit der abschließende Upload nicht übersprungen wird
            if (uploadInProgress.get()) {
                try {
                    // Waits up to 20 seconds for a running upload; while the flag is still set,
                    // performFTPAndSync would skip the final run as a duplicate.
                    uploadLatch.await(20, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag, and shutdown then goes on with the final
                    // upload.
                    Thread.currentThread().interrupt();
                }
            }
            // Neuer CountDownLatch für den Shutdown-Upload
            uploadLatch = new CountDownLatch(1);
            performFTPAndSync();
            
            try {
                // await returns false on timeout; shutdown then goes on to close the database
                // anyway.
                if (!uploadLatch.await(20, TimeUnit.SECONDS)) {
                    logger.warn("FTP-Upload konnte nicht innerhalb von 20 Sekunden abgeschlossen werden.");
                }
            } catch (InterruptedException e) {
                logger.error("Warten auf FTP-Upload unterbrochen: ", e);
                Thread.currentThread().interrupt();
            }
        }
        
        try {
            // Runs after the upload wait, so in the normal case the worker's database sync
            // finishes before the connection closes.
            FolderStructureAndDbFile.closeConnectionToDatabase();
        } catch (Exception e) {
            logger.error("Fehler beim Herunterfahren: ", e);
        }
        
        System.out.println(LocalDateTime.now() + " GameStats ist beendet.");
        // optionale Bereinigung des BLE-Server-Prozesses
        if (bleServerProcess != null && bleServerProcess.isAlive()) {
            // Stops the Node process started in init only if it is still running.
            bleServerProcess.destroy();
            logger.info("BLE GATT server gestoppt.");
        }
    }

    private static void setupFlatLaf() {
        boolean flatLafAvailable = true;
        try {
            // Prüfe nochmal explizit, ob FlatLaf im Classpath ist
            Class.forName("com.formdev.flatlaf.FlatLightLaf");
            Class.forName("com.formdev.flatlaf.FlatDarkLaf");
        } catch (ClassNotFoundException e) {
            flatLafAvailable = false;
            System.err.println("FlatLaf Bibliotheken nicht im Classpath gefunden!");
            logger.error("FlatLaf Bibliotheken fehlen: {}", e.getMessage());
        }
        
        if (!flatLafAvailable) {
            // Fallback auf Standard-Look-and-Feel
            try {
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
                logger.info("Fallback auf Standard-System Look and Feel.");
            } catch (Exception e2) {
                logger.error("Konnte kein Look and Feel setzen: {}", e2.getMessage());
            }
            return;
        }
        
        // Fahre mit normaler FlatLaf-Initialisierung fort
        try {
            // Helles Theme setzen, falls noch keine Theme-Datei existiert
            if (!new java.io.File("gamestats_theme.properties").exists()) {
                GameStatsTheme.getInstance().setDarkTheme(false);
            }
            
            // GameStatsTheme initialisieren
            GameStatsTheme.getInstance().initialize();
            logger.info("GameStatsTheme und FlatLaf Look and Feel erfolgreich initialisiert.");
        } catch (NoClassDefFoundError e) {
            logger.error("Fehler bei der Initialisierung von GameStatsTheme (fehlende Klassen): {}", e.getMessage());
            // Versuche Standard-FlatLaf zu initialisieren
            trySimpleFlatLafSetup();
        } catch (Exception e) {
            logger.error("Fehler bei der Initialisierung von GameStatsTheme: {}", e.getMessage());
            // Versuche Standard-FlatLaf zu initialisieren
            trySimpleFlatLafSetup();
        }
    }
    
    /**
     * Versucht, FlatLaf ohne GameStatsTheme zu initialisieren
     */
    private static void trySimpleFlatLafSetup() {
        try {
            // Versuche, FlatLightLaf direkt zu initialisieren
            FlatLightLaf.setup();
            logger.info("Fallback auf Standard FlatLightLaf erfolgreich.");
        } catch (NoClassDefFoundError e) {
            logger.error("FlatLightLaf Klassen nicht gefunden: {}", e.getMessage());
            useSystemLookAndFeel();
        } catch (Exception e) {
            logger.error("Fehler beim Fallback auf Standard FlatLightLaf: {}", e.getMessage());
            useSystemLookAndFeel();
        }
    }
    
    /**
     * Setzt das System Look and Feel als letzten Ausweg
     */
    private static void useSystemLookAndFeel() {
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            logger.info("Fallback auf System Look and Feel erfolgreich.");
        } catch (Exception e) {
            logger.error("Konnte kein Look and Feel setzen: {}", e.getMessage());
        }
    }

    // FTP Upload und Synchronisation
    public static void performFTPAndSync() {
        // If gamestats.testMode=true, skip FTP upload
        if ("true".equalsIgnoreCase(System.getProperty("gamestats.testMode"))) {
            logger.info("performFTPAndSync skipped because gamestats.testMode=true");
            // Counts the latch down even when skipped, so a waiting shutdown returns at once
            // instead of timing out; the in-progress flag is not touched.
            try { uploadLatch.countDown(); } catch (Exception ignored) {}
            return;
        }

        // prevent duplicate overlapping upload runs
        if (!uploadInProgress.compareAndSet(false, true)) {
            logger.info("performFTPAndSync: upload already in progress, skipping duplicate call.");
            return;
        }

        new Thread(() -> {
            FTPSUpload ftp = FTPSUpload.getInstance();
            MenuLogic menuLogic = MenuLogic.getInstance();
            try {
                logger.info("Starte FTP-Upload: {}", Thread.currentThread().getName());
                // An interrupted thread returns before uploading; the finally block still clears
                // the flag and counts down the latch.
                if (Thread.currentThread().isInterrupted()) {
                    logger.warn("Upload-Thread wurde unterbrochen.");
                    return;
                }
                // Uploads files with the extensions .csv and .png; the database sync runs only
                // when this returns true, with null as its argument.
                if (ftp.runFTPuploadMultiple(new String[]{".csv", ".png"})) {
                    menuLogic.syncFilesToDatabase(null);
                    logger.info("Datenbanksynchronisation erfolgreich nach Upload / Download.");
                } else {
                    logger.error("FTP-Upload fehlgeschlagen. Datenbanksynchronisation wird \u251c\u255dbersprungen.");
                }
            } catch (Exception e) {
                logger.error("Fehler w\u251c\u00f1hrend des Uploads oder der Synchronisation: ", e);
            } finally {
                // The flag is cleared before the countdown, so a thread woken by the latch already
                // sees no upload in progress.
                uploadInProgress.set(false);
                try { uploadLatch.countDown(); } catch (Exception ignored) {}
            }
        }, "FTPSUpload-Thread").start();
    }
}
