package util.ios_api;

import util.NetworkUtil;

/**
 * Hilfsklasse zum Starten und Stoppen des GameStats API-Servers
 */
public class ApiServerStarter {

    private static boolean isInitialized = false;
    private static volatile boolean shutdownHookAdded = false;

    /**
     * Startet den API-Server
     * 
     * @return Die Server-URL oder null, wenn der Server nicht gestartet werden konnte
     */
    public static String startServer() {
        // Null is returned both when an earlier call already started the server and when starting
        // fails, so a caller cannot tell the two cases apart.
        if (isInitialized) {
            // Nur einmal starten
            return null;
        }

        // API-Server-Instanz erhalten
        GameStatsApiServer apiServer = GameStatsApiServer.getInstance();

        // Server starten
        apiServer.startServer();

        // Wenn der Server gestartet wurde, URL aus IP-Adresse und Port zurückgeben
        if (apiServer.isRunning()) {
            // Set only after a successful start, so a failed attempt can be retried.
            isInitialized = true;

            // IP-Adresse abrufen
            String ip = NetworkUtil.getInstance().getOwnerIp();
            int port = apiServer.getApiPort();

            return "http://" + ip + ":" + port;
        }

        return null;
    }

    /**
     * Stoppt den API-Server, falls er gestartet wurde
     */
    public static void stopServer() {
        if (isInitialized) {
            GameStatsApiServer.getInstance().stopServer();
            isInitialized = false;
        }
    }

    /**
     * Stellt sicher, dass der API Server beim Beenden der Anwendung gestoppt wird
     */
    public static void addShutdownHook() {
        // Fast path without the lock. The flag is volatile, so a write made inside the lock is
        // seen here.
        if (shutdownHookAdded) {
            return;
        }

        // Synchronisiere, um sicherzustellen, dass der Hook nur einmal hinzugefügt wird
        synchronized (ApiServerStarter.class) {
            if (shutdownHookAdded) {
                return;
            }

            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                stopServer();
                System.out.println("API-Server wurde beim Beenden der Anwendung gestoppt.");
            }));

            shutdownHookAdded = true;
        }
    }
}
