/*
 * Finds the machine's host name and its first private IPv4 address (prefix "192.168" or "10.") on
 * an up, non-loopback interface, together with that interface's MAC, address prefix and display
 * name, once when the single instance is created. Those fields then feed the status texts and a
 * TCP scan for API servers. The scan probes the two listed addresses first on the calling thread,
 * then hosts .1 to .254 of the same prefix on a 20-thread pool. It collects the answering hosts as
 * de-duplicated URLs and reports progress through a callback.
 */
package util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.Getter;

/**
 * Zentrale Klasse für Netzwerkoperationen.
 * Implementiert das Singleton-Pattern.
 */
public class NetworkUtil {
    private static final Logger LOGGER = Logger.getLogger(NetworkUtil.class.getName());
    /**
     * Integer.getInteger reads the system property once at class load; if the property is missing
     * or not an integer, the fallback is used.
     */
    private static final int DEFAULT_API_PORT = Integer.getInteger("gamestats.api.port", 9080); // Default: 9080
    private static final int LEGACY_API_PORT = Integer.getInteger("gamestats.api.legacyPort", 8080); // Kompatibilität
    /**
     * Bounds each connect attempt. 254 probes on 20 threads run in about 13 waves, so a scan where
     * every probe times out takes roughly 13 × 200 ms ≈ 2.6 s, plus the known-server checks.
     */
    private static final int CONNECTION_TIMEOUT_MS = 200;
    private static final int THREAD_POOL_SIZE = 20;
    
    /**
     * These defaults stay in place when no matching address is found. ownerIp left as "localhost"
     * makes getBaseIp return null, and the scan then returns an empty list.
     */
    @Getter private String ownerIp = "localhost";
    @Getter private String ownerHostName = "unknown";
    @Getter private String ownerMac = null;
    @Getter private String networkPrefix = null;
    @Getter private String ownerNetworkDeviceName = null;
    
    private static NetworkUtil instance = null;
    
    // Singleton-Pattern
    private NetworkUtil() {
        determineIpAddress();
    }
    /**
     * Lazy creation under the class lock, so detection runs exactly once, in the first caller's
     * thread; later interface changes are not picked up.
     */
    public static synchronized NetworkUtil getInstance() {
        if (instance == null) {
            instance = new NetworkUtil();
        }
        return instance;
    }
    
    /** 
     * Ermittelt die lokale IP-Adresse des Geräts.
     * Sucht nach einer privaten IPv4-Adresse im 192.168.x.x oder 10.x.x.x Netzwerk.
     * Wird keine gefunden, bleibt "localhost" gesetzt.
     */
    private void determineIpAddress() {
        try {
            try {
                // A failed host-name lookup is handled locally, so the interface search still
                // runs.
                ownerHostName = InetAddress.getLocalHost().getHostName();
            } catch (UnknownHostException e) {
                LOGGER.log(Level.WARNING, "Hostname konnte nicht ermittelt werden: {0}", e.getMessage());
                ownerHostName = "unknown";
            }
            
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            while (networkInterfaces.hasMoreElements()) {
                NetworkInterface networkInterface = networkInterfaces.nextElement();
                // Skips down and loopback interfaces, so 127.x addresses never qualify.
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
                    while (addresses.hasMoreElements()) {
                        InetAddress addr = addresses.nextElement();
                        if (addr instanceof Inet4Address) {
                            String hostAddress = addr.getHostAddress();
                            // The first matching address in enumeration order wins, and the early
                            // return stops the search there.
                            if (hostAddress.startsWith("192.168") || hostAddress.startsWith("10.")) {
                                ownerIp = hostAddress;
                                networkPrefix = hostAddress.substring(0, hostAddress.lastIndexOf('.') + 1);
                                
                                // getHardwareAddress returns null when the interface has no
                                // hardware address or it is not accessible; ownerMac then stays
                                // null.
                                byte[] mac = networkInterface.getHardwareAddress();
                                if (mac != null) {
                                    ownerMac = formatMacAddress(mac);
                                }
                                
                                ownerNetworkDeviceName = networkInterface.getDisplayName();
                                
                                LOGGER.log(Level.INFO, "Lokale Netzwerkinformationen ermittelt: IP={0}, Gerät={1}",
                                       new Object[]{ownerIp, ownerNetworkDeviceName});
                                return;
                            }
                        }
                    }
                }
            }
            LOGGER.warning("Keine passende private IPv4-Adresse gefunden. Verwende localhost.");
        } catch (SocketException e) {
            LOGGER.log(Level.SEVERE, "Fehler bei der IP-Adressbestimmung: {0}", e.getMessage());
        }
    }
    
    /**
     * Renders each byte as two lowercase hex digits joined by colons, e.g. {0x0A, (byte) 0xFF}
     * gives "0a:ff"; an empty array gives "".
     */
    private String formatMacAddress(byte[] macBytes) {
        StringBuilder macAddress = new StringBuilder();
        for (int i = 0; i < macBytes.length; i++) {
            macAddress.append(String.format("%02x", macBytes[i]));
            if (i < macBytes.length - 1) {
                macAddress.append(":");
            }
        }
        return macAddress.toString();
    }
    
    public String getNetworkStatus() {
        // Always reports the default API port, not the legacy one.
        return "Server erreichbar unter: http://" + ownerIp + ":" + getApiPort();
    }
    
    public int getApiPort() {
        return DEFAULT_API_PORT;
    }
    
    public int getLegacyApiPort() {
        return LEGACY_API_PORT;
    }
    
    public String getNetworkInfo() {
        StringBuilder info = new StringBuilder();
        info.append("Netzwerkinformationen:\n");
        info.append("Hostname: ").append(ownerHostName).append("\n");
        info.append("IP-Adresse: ").append(ownerIp).append("\n");
        // Null MAC or device name is shown as "Nicht verfügbar" rather than "null".
        info.append("MAC-Adresse: ").append(ownerMac != null ? ownerMac : "Nicht verfügbar").append("\n");
        info.append("Netzwerkgerät: ").append(ownerNetworkDeviceName != null ? ownerNetworkDeviceName : "Nicht verfügbar").append("\n");
        info.append("API: ").append(getNetworkStatus()).append("\n");
        return info.toString();
    }
    
    public List<String> findApiServersInNetwork(ProgressCallback callback) {
        return findApiServersInNetwork(callback, getApiPort());
    }

    // Überladen mit explizitem Port
    public List<String> findApiServersInNetwork(ProgressCallback callback, int targetPort) {
        // Only the calling thread touches this set: the known-server checks and the future results
        // are both handled here, so a plain HashSet is enough.
        HashSet<String> foundServers = new HashSet<>();
        LOGGER.log(Level.INFO, "Starte Suche nach API-Servern im Netzwerk auf Port {0}", targetPort);
        // Derived from ownerIp with the last octet removed, which equals networkPrefix when an
        // address was found.
        String baseIp = getBaseIp(ownerIp);
        if (baseIp == null) {
            LOGGER.warning("Konnte keinen gültigen IP-Basisbereich ermitteln");
            return new ArrayList<>();
        }
        ExecutorService executor = Executors.newFixedThreadPool(THREAD_POOL_SIZE);
        List<Future<String>> futures = new ArrayList<>();
        // These addresses are probed synchronously before the pool work, whatever the local prefix
        // is; they do not count toward progress.
        String[] knownServers = {"192.168.178.72", "192.168.178.187"};
        for (String server : knownServers) {
            checkAndAddServer(server, targetPort, foundServers);
        }
        // Covers host numbers 1 to 254, skipping .0 and .255; the machine's own address is probed
        // too.
        for (int i = 1; i <= 254; i++) {
            final int hostIdx = i;
            futures.add(executor.submit(() -> {
                String targetIp = baseIp + hostIdx;
                // Returning null instead of skipping the submit keeps one future per host, so
                // percentages are still computed over 254.
                if (isKnownServer(targetIp, knownServers)) return null;
                if (isApiServerRunning(targetIp, targetPort)) {
                    return "http://" + targetIp + ":" + targetPort;
                }
                return null;
            }));
        }
        AtomicInteger progress = new AtomicInteger(0);
        for (Future<String> future : futures) {
            try {
                // Futures are awaited in submission order until each probe has finished; every probe
                // is bounded by its own connect timeout. A failed task is skipped: its result is
                // dropped and progress is not counted, so the last reported percentage can stay
                // below 100.
                String result = future.get();
                if (result != null) {
                    foundServers.add(result);
                    LOGGER.log(Level.INFO, "API-Server gefunden: {0}", result);
                }
                int current = progress.incrementAndGet();
                if (callback != null) {
                    // Computed in floating point, then truncated; e.g. the 127th of 254 finished
                    // futures gives 50, so the callback sees repeated values and is called once
                    // per successful future.
                    int percentage = (int) (current * 100.0 / futures.size());
                    callback.onProgress(percentage);
                }
            } catch (Exception e) {
                // Ignoriere Timeouts/Fehler
            }
        }
        // By this point every future has been awaited, so this only releases the pool threads.
        executor.shutdownNow();
        LOGGER.log(Level.INFO, "Suche abgeschlossen. {0} Server gefunden.", foundServers.size());
        // Order comes from the HashSet and is not sorted.
        return new ArrayList<>(foundServers);
    }

    // Hilfsmethoden
    private boolean isKnownServer(String ip, String[] knownServers) {
        for (String server : knownServers)
            if (server.equals(ip)) return true;
        return false;
    }
    private void checkAndAddServer(String ip, int port, HashSet<String> foundServers) {
        if (isApiServerRunning(ip, port)) {
            String serverUrl = "http://" + ip + ":" + port;
            foundServers.add(serverUrl);
            LOGGER.log(Level.INFO, "Bekannter API-Server erreichbar: {0}", serverUrl);
        }
    }
    private String getBaseIp(String ip) {
        // Null is also returned when the address has no dot after position 0.
        if (ip == null || ip.equals("localhost")) return null;
        int lastDotIndex = ip.lastIndexOf('.');
        if (lastDotIndex > 0) {
            return ip.substring(0, lastDotIndex + 1);
        }
        return null;
    }

    /**
     * Only a TCP connect is tried, with no HTTP request. Refusal, timeout, unresolvable host or
     * any other exception all yield false, and try-with-resources closes the socket.
     */
    private boolean isApiServerRunning(String ip, int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(ip, port), CONNECTION_TIMEOUT_MS);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
    
    // Callback-Interface für den Suchfortschritt
    public interface ProgressCallback {
        /**
         * Receives 0 to 100, called on the thread that runs the scan.
         */
        void onProgress(int percentage);
    }
}
