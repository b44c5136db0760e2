/*
 * Runs a small hand-written HTTP/1.1 server on a configured port that exposes the current score
 * sheet as JSON. Clients can read game data, players, game types, player images, database
 * nicknames and the version, and can post a round, player names, header assignments, save requests
 * and voice commands. getInstance provides the shared instance; startServer opens the ServerSocket
 * and runs acceptConnections on a background thread, which hands each socket to its own thread
 * running handleRequest. handleRequest parses the request line and headers, dispatches by method
 * and path, and closes the socket in its finally block. Sheet reads and changes go onto the Swing
 * event dispatch thread via invokeAndWait, and the game-data, player and header endpoints finish
 * with a sheet refresh plus a save when a file path is set.
 */
package util.ios_api;

import controller.TableLogic;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import lombok.Getter;

import model.FileAction;
import model.Sheet;
import model.sqlite.SpielerEntity;
import model.sqlite.SpielerEntityImpl;

import org.json.JSONArray;
import org.json.JSONObject;

import util.NetworkUtil;
import util.PlayerImageLoader;
import util.TableToJson;
import util.api.DokoApiClient;

import view.MainFenster;

/**
 * In-App API Server für DokoZettel
 * Bietet REST-API-Endpunkte ohne Spring-Abhängigkeiten.
 */
public class GameStatsApiServer {

    /**
     * Created lazily by getInstance, which is synchronized so that concurrent first calls still
     * produce only one instance.
     */
    private static GameStatsApiServer instance = null;

    /**
     * Set true only after the server socket has been bound; stopServer clears it, which lets the
     * accept loop end.
     */
    @Getter
    private boolean isRunning = false;

    /**
     * Shared Swing table that every endpoint reads or changes; the changes are made from tasks run
     * on the event dispatch thread.
     */
    private final Sheet sheet = Sheet.getInstance();
    /**
     * Read once when the instance is built, so a port changed later in NetworkUtil does not affect
     * this server.
     */
    private final int apiPort = NetworkUtil.getInstance().getApiPort();
    /**
     * Resolved once at construction; /api/version returns this stored value.
     */
    private String version = resolveVersion();
    private ServerSocket serverSocket;

    private GameStatsApiServer() {
        // Privater Konstruktor für Singleton-Muster
    }

    public int getApiPort() {
        return apiPort;
    }


    /**
     * Catching Throwable also covers errors raised while MainFenster is first loaded to read its
     * static field, so construction still succeeds with "unknown".
     */
    private String resolveVersion() {
        try {
            return MainFenster.version;
        } catch (Throwable ignored) {
            return "unknown";
        }
    }

    public static synchronized GameStatsApiServer getInstance() {
        if (instance == null) {
            instance = new GameStatsApiServer();
        }
        return instance;
    }

    /**
     * Does nothing if the server is already running. If binding fails, for example because the
     * port is taken, the error is only logged and isRunning stays false, so a later call can try
     * again.
     */
    public void startServer() {
        if (isRunning) {
            return;
        }

        try {
            serverSocket = new ServerSocket(apiPort);
            isRunning = true;

            // The accept loop runs on its own thread so that startServer returns immediately.
            new Thread(this::acceptConnections).start();
            System.out.println("GameStatsApiServer läuft auf " + NetworkUtil.getInstance().getOwnerIp() + ":" + apiPort);
        } catch (IOException e) {
            System.err.println("Server konnte nicht gestartet werden: " + e.getMessage());
        }
    }

    /**
     * Closing the socket makes a blocked accept() throw, which wakes the accept loop; the loop
     * then exits once isRunning is false.
     */
    public void stopServer() {
        if (isRunning) {
            try {
                if (serverSocket != null && !serverSocket.isClosed()) {
                    serverSocket.close();
                }
            } catch (IOException e) {
                System.err.println("Fehler beim Schließen des Servers: " + e.getMessage());
            }
            isRunning = false;
            System.out.println("GameStatsApiServer wurde gestoppt");
        }
    }

    /**
     * Starts one new thread per connection with no pool. Accept errors are logged only while the
     * server is meant to run, so the exception caused by closing the socket in stopServer is
     * normally not reported.
     */
    private void acceptConnections() {
        while (isRunning) {
            try {
                Socket clientSocket = serverSocket.accept();
                new Thread(() -> handleRequest(clientSocket)).start();
            } catch (IOException e) {
                if (isRunning) {
                    System.err.println("Fehler beim Akzeptieren der Verbindung: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Serves exactly one request per connection with no keep-alive. Each response is written
     * before the finally block closes the socket.
     */
    private void handleRequest(Socket clientSocket) {
        // writer and rawOut wrap the same socket output stream: the writer carries text responses
        // and rawOut carries the binary PNG bytes of player images.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(clientSocket.getInputStream(), StandardCharsets.UTF_8));
             PrintWriter writer = new PrintWriter(new OutputStreamWriter(clientSocket.getOutputStream(), StandardCharsets.UTF_8), true);
             OutputStream rawOut = clientSocket.getOutputStream()) {

            // Anfragezeile lesen
            String requestLine = reader.readLine();
            // The client closed the connection without sending a request line.
            if (requestLine == null) return;

            // A well-formed line such as "GET /api/players HTTP/1.1" splits into three parts;
            // anything shorter gets a 400.
            String[] requestParts = requestLine.split(" ");
            if (requestParts.length < 3) {
                sendErrorResponse(writer, 400, "Bad Request");
                return;
            }

            String method = requestParts[0];
            // Example: "/api/players/?x=1" becomes "/api/players/" here and then "/api/players"
            // after the trailing slash is trimmed; the length check keeps "/" itself unchanged.
            String path = requestParts[1].split("\\?")[0]; // Query-Parameter entfernen

            // Trailing Slashes normalisieren
            if (path.endsWith("/") && path.length() > 1) {
                path = path.substring(0, path.length() - 1);
            }

            // HTTP-Header lesen
            Map<String, String> headers = new HashMap<>();
            String line;
            // Headers are read up to the blank line that ends them. Names are lower-cased so the
            // later "content-length" lookup ignores case, and a repeated header keeps its last
            // value.
            while ((line = reader.readLine()) != null && !line.isEmpty()) {
                int colonIndex = line.indexOf(':');
                // Lines with no name before the colon are skipped.
                if (colonIndex > 0) {
                    String name = line.substring(0, colonIndex).trim();
                    String value = line.substring(colonIndex + 1).trim();
                    headers.put(name.toLowerCase(), value);
                }
            }

            // Request Body lesen für POST-Anfragen
            String requestBody = "";
            // No GET route reads a request body.
            if ("GET".equals(method)) {
                if ("/api/gamedata".equals(path)) {
                    JSONObject gameData = readGameDataOnEdt();
                    sendJsonResponse(writer, gameData.toString());
                } else if ("/api/players".equals(path)) {
                    sendJsonResponse(writer, getPlayersJson().toString());
                } else if ("/api/gametypes".equals(path)) {
                    sendJsonResponse(writer, getGameTypesJson().toString());
                } else if (path.startsWith("/api/playerimages/")) {
                    // Bild eines Spielers abrufen
                    String playerName = path.substring("/api/playerimages/".length());
                    sendPlayerImage(rawOut, playerName);
                } else if (path.equals("/api/db/players") || path.startsWith("/api/db/players")) {
                    // Spielernamen aus der Datenbank abrufen
                    JSONArray playerNames = getDbPlayerNamesJson();
                    // This branch matches any path that begins with /api/db/players.
                    sendJsonResponse(writer, playerNames.toString());
                } else if ("/api/version".equals(path)) {
                    sendJsonResponse(writer, getVersionJson().toString());
                } else {
                    // Unknown GET paths get a 404.
                    sendErrorResponse(writer, 404, "Not Found");
                }
            } else if ("POST".equals(method) && "/api/gamedata".equals(path)) {
                // Body lesen
                int contentLength = 0;
                // Without a Content-Length header the length stays 0, and the request is answered
                // with 400.
                if (headers.containsKey("content-length")) {
                    contentLength = Integer.parseInt(headers.get("content-length"));
                }

                if (contentLength > 0) {
                    // The body has to be read in full before it is parsed as JSON.
                    requestBody = readBody(reader, contentLength);

                    try {
                        JSONObject gameData = new JSONObject(requestBody);
                        // A false result from processGameData gives 400, while a JSON parse error
                        // or any other exception gives 500.
                        boolean success = processGameData(gameData);

                        if (success) {
                            sendJsonResponse(writer, "{\"status\":\"success\"}");
                        } else {
                            sendErrorResponse(writer, 400, "Bad Request");
                        }
                    } catch (Exception e) {
                        sendErrorResponse(writer, 500, "Internal Server Error");
                    }
                } else {
                    sendErrorResponse(writer, 400, "Bad Request");
                }
            } else if ("POST".equals(method) && "/api/save".equals(path)) {
                try {
                    // saveSheetNow returns null when saving failed, which is answered with 500.
                    JSONObject result = saveSheetNow();
                    if (result != null) {
                        sendJsonResponse(writer, result.toString());
                    } else {
                        sendErrorResponse(writer, 500, "Could not save file");
                    }
                } catch (Exception e) {
                    sendErrorResponse(writer, 500, "Internal Server Error");
                }
            } else if ("POST".equals(method) && "/api/players".equals(path)) {
                // Spielernamen aktualisieren
                int contentLength = headers.containsKey("content-length") ?
                        Integer.parseInt(headers.get("content-length")) : 0;

                if (contentLength > 0) {
                    String body = readBody(reader, contentLength);

                    // Expects a JSON array of names; element i becomes the header of column i+1.
                    JSONArray players = new JSONArray(body);

                    boolean success = updateSheetPlayerNames(players);
                    if (success) {
                        sendJsonResponse(writer, "{\"status\":\"success\"}");
                    } else {
                        sendErrorResponse(writer, 500, "Could not update names");
                    }
                } else {
                    sendErrorResponse(writer, 400, "Bad Request");
                }
            } else if ("POST".equals(method) && "/api/header".equals(path)) {
                // Header-Zuordnungen aktualisieren
                int contentLength = headers.containsKey("content-length") ?
                        Integer.parseInt(headers.get("content-length")) : 0;

                if (contentLength > 0) {
                    String body = readBody(reader, contentLength);

                    // Expects an object with an optional spielerAnzahl entry and keys of the form
                    // SP<n>.
                    JSONObject assignments = new JSONObject(body);
                    boolean success = updateHeaderAssignments(assignments);

                    if (success) {
                        sendJsonResponse(writer, "{\"status\":\"success\"}");
                    } else {
                        sendErrorResponse(writer, 500, "Could not update header assignments");
                    }
                } else {
                    sendErrorResponse(writer, 400, "Bad Request");
                }
            } else if ("POST".equals(method) && "/api/voice-command".equals(path)) {
                // Sprachbefehl-Endpunkt
                int contentLength = headers.containsKey("content-length") ?
                        Integer.parseInt(headers.get("content-length")) : 0;

                if (contentLength > 0) {
                    // The raw body text is passed on as-is and is not parsed here.
                    String voiceCommand = readBody(reader, contentLength);
                    System.out.println("Voice command received from web client: " + voiceCommand);

                    try {
                        // The client's JSON answer is sent back unchanged with status 200.
                        String jsonResponse = DokoApiClient.getInstance().processVoiceCommand(voiceCommand);
                        sendJsonResponse(writer, jsonResponse);
                    } catch (Exception e) {
                        System.err.println("Fehler bei voice-command: " + e.getMessage());
                        e.printStackTrace();
                        // Failures still return status 200 with a JSON body carrying the error
                        // text and approved set to "no", so the caller always gets JSON to parse.
                        JSONObject errorResponse = new JSONObject();
                        errorResponse.put("error", e.getMessage());
                        errorResponse.put("approved", "no");
                        sendJsonResponse(writer, errorResponse.toString());
                    }
                } else {
                    sendErrorResponse(writer, 400, "Bad Request - No content");
                }
            } else if ("OPTIONS".equals(method)) {
                // Für CORS preflight requests
                sendCorsResponse(writer);
            } else {
                // Any method other than GET, POST or OPTIONS gets a 405, and so does a POST to an
                // unknown path.
                sendErrorResponse(writer, 405, "Method Not Allowed");
            }
        } catch (IOException e) {
            // Only I/O errors are caught here; the socket is closed in every case by the finally
            // block.
            System.err.println("Fehler bei der Verarbeitung der Anfrage: " + e.getMessage());
        } finally {
            try {
                clientSocket.close();
            } catch (IOException e) {
                System.err.println("Fehler beim Schließen des Sockets: " + e.getMessage());
            }
        }
    }

    /**
     * contentLength counts bytes, but the reader returns chars. After each read, the remaining
     * count is recomputed as contentLength minus the UTF-8 byte length of everything read so far.
     * Example: a body "ä" with Content-Length 2 asks for 2 chars, gets 1 char that encodes to 2
     * bytes, so remaining becomes 0. If the stream ends early, the partial body is returned.
     */
    private String readBody(BufferedReader reader, int contentLength) throws IOException {
        StringBuilder body = new StringBuilder();
        char[] buffer = new char[8192];
        int remaining = contentLength;
        while (remaining > 0) {
            int requested = Math.min(remaining, buffer.length);
            int n = reader.read(buffer, 0, requested);
            if (n < 0) {
                break;
            }
            body.append(buffer, 0, n);
            remaining = contentLength - body.toString().getBytes(StandardCharsets.UTF_8).length;
        }
        return body.toString();
    }

    /**
     * Builds the JSON on the event dispatch thread and waits for it; the one-element array carries
     * the result out of the lambda. Interruption restores the interrupt flag. Errors from the task
     * are rethrown as IOException, so handleRequest only logs them and sends no response.
     */
    private JSONObject readGameDataOnEdt() throws IOException {
        final JSONObject[] result = new JSONObject[1];
        try {
            SwingUtilities.invokeAndWait(() -> {
                result[0] = TableToJson.createCompactGameDataJson(sheet);
                // Header-Zuordnungen hinzufügen
                result[0].put("headerAssignments", getHeaderAssignments());
            });
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        } catch (InvocationTargetException e) {
            throw new IOException(e.getCause());
        }
        return result[0];
    }

    /**
     * Always sends status 200. Content-Length is the UTF-8 byte count of the JSON, and the CORS
     * headers allow any origin to call GET, POST and OPTIONS.
     */
    private void sendJsonResponse(PrintWriter writer, String json) {
        writer.println("HTTP/1.1 200 OK");
        writer.println("Content-Type: application/json; charset=UTF-8");
        writer.println("Access-Control-Allow-Origin: *");
        writer.println("Access-Control-Allow-Methods: GET, POST, OPTIONS");
        writer.println("Access-Control-Allow-Headers: Content-Type");
        writer.println("Content-Length: " + json.getBytes(StandardCharsets.UTF_8).length);
        writer.println();
        writer.println(json);
        writer.flush();
    }

    /**
     * Answers CORS preflight requests with the same allow headers and an empty body.
     */
    private void sendCorsResponse(PrintWriter writer) {
        writer.println("HTTP/1.1 200 OK");
        writer.println("Access-Control-Allow-Origin: *");
        writer.println("Access-Control-Allow-Methods: GET, POST, OPTIONS");
        writer.println("Access-Control-Allow-Headers: Content-Type");
        writer.println("Content-Length: 0");
        writer.println();
        writer.flush();
    }

    /**
     * Always returns seven entries, one for each of columns 1 to 7, and needs at least eight
     * columns because getColumn throws otherwise. A null header becomes "Spieler <i>".
     */
    private JSONArray getPlayersJson() {
        JSONArray players = new JSONArray();

        // Spielernamen aus den Spaltenköpfen lesen
        for (int i = 1; i <= 7; i++) {
            Object headerValue = sheet.getTableHeader().getColumnModel().getColumn(i).getHeaderValue();

            if (headerValue != null) {
                players.put(headerValue.toString());
            } else {
                players.put("Spieler " + i);
            }
        }

        return players;
    }

    private JSONArray getGameTypesJson() {
        JSONArray gameTypes = new JSONArray();

        // Keine Threads erstellen - direkten Zugriff versuchen
        String[] currentGameTypes = getGameTypesFromSheet();

        for (String type : currentGameTypes) {
            gameTypes.put(type);
        }

        return gameTypes;
    }

    /**
     * statusMessage appears both in the status line and in the JSON body; for example, 404 "Not
     * Found" gives {"status":"error","message":"Not Found"}.
     */
    private void sendErrorResponse(PrintWriter writer, int statusCode, String statusMessage) {
        String errorJson = "{\"status\":\"error\",\"message\":\"" + statusMessage + "\"}";

        writer.println("HTTP/1.1 " + statusCode + " " + statusMessage);
        writer.println("Content-Type: application/json; charset=UTF-8");
        writer.println("Access-Control-Allow-Origin: *");
        writer.println("Content-Length: " + errorJson.getBytes(StandardCharsets.UTF_8).length);
        writer.println();
        writer.println(errorJson);
        writer.flush();
    }

    /**
     * Parses on the request thread and applies the change on the event dispatch thread. players,
     * boecke and gameType are required, and a missing one throws and returns false. spielerAnzahl
     * defaults to 5 and is normalized, and basiswert defaults to that normalized count; for
     * example, spielerAnzahl 9 becomes 5, so basiswert is 5.
     */
    private boolean processGameData(JSONObject gameData) {
        try {
            // Row ist optional - wenn nicht vorhanden, wird automatisch berechnet
            boolean hasRow = gameData.has("row");
            int row = hasRow ? gameData.getInt("row") : -1;

            JSONObject players = gameData.getJSONObject("players");
            JSONArray boecke = gameData.getJSONArray("boecke");
            String gameType = gameData.getString("gameType");
            int spielerAnzahl = normalizeSpielerAnzahl(gameData.optInt("spielerAnzahl", 5));
            // Fallback: Spieleranzahl als Basis verwenden, wenn basiswert nicht gesetzt ist
            int basiswert = gameData.optInt("basiswert", spielerAnzahl);
            boolean[] result = {false};

            // An exception inside applyGameData arrives wrapped in InvocationTargetException and
            // ends up in the generic catch, which returns false.
            SwingUtilities.invokeAndWait(() -> {
                result[0] = applyGameData(hasRow, row, players, boecke, gameType, spielerAnzahl, basiswert);
            });

            return result[0];
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            System.err.println("Fehler beim Verarbeiten der Spieldaten: Vorgang wurde unterbrochen.");
            return false;
        } catch (Exception e) {
            System.err.println("Fehler beim Verarbeiten der Spieldaten: " + e.getMessage());
            return false;
        }
    }

    /**
     * Runs on the event dispatch thread. The count is normalized again here, so the range 3 to 7
     * holds whatever the caller passes.
     */
    private boolean applyGameData(
            boolean hasRow,
            int row,
            JSONObject players,
            JSONArray boecke,
            String gameType,
            int spielerAnzahl,
            int basiswert
    ) {
        spielerAnzahl = normalizeSpielerAnzahl(spielerAnzahl);
        // With no row given, the first empty row from the end is used, then moved by
        // skipLeftDealerRows. Row 0 holds the player count, so only rows 1 to rowCount-1 pass the
        // check below; an invalid row returns false before anything is written.
        int targetRow = hasRow ? row : sheet.getFirstEmptyRowForAddsFromEnd();
        if (!hasRow && targetRow > 0) {
            targetRow = sheet.skipLeftDealerRows(targetRow);
        }

        if (targetRow <= 0 || targetRow >= sheet.getRowCount()) {
            System.err.println("Fehler: Keine gueltige Zielzeile fuer API-Schreibvorgang gefunden: " + targetRow);
            return false;
        }

        System.out.println((hasRow ? "Row aus JSON verwendet: " : "Row automatisch ermittelt: ") + targetRow);

        // The player count is kept both in the sheet's state and in row 0 of the SPIELER column.
        sheet.setSpielerAnzahl(spielerAnzahl);
        sheet.setValueAt(String.valueOf(spielerAnzahl), 0, Sheet.SheetColumns.SPIELER.getIndex());

        // Each of columns 1 to 7 can be found both by its current header text and by its "SP<i>"
        // alias. Entries are added in column order, so a later put with the same key replaces an
        // earlier one.
        Map<String, Integer> playerColumnMap = new HashMap<>();
        for (int i = 1; i <= 7; i++) {
            Object headerValue = sheet.getTableHeader().getColumnModel().getColumn(i).getHeaderValue();
            String headerKey = headerValue != null ? headerValue.toString() : "SP" + i;
            playerColumnMap.put(headerKey, i);
            playerColumnMap.put("SP" + i, i);
        }

        // Each entry maps a player key to integer points. Unknown keys are logged and skipped. A
        // value that is not an integer throws, which stops the method after the earlier columns
        // have already been written.
        Iterator<String> keys = players.keys();
        while (keys.hasNext()) {
            String playerName = keys.next();
            Integer column = playerColumnMap.get(playerName);
            if (column != null) {
                sheet.setValueAt(players.getInt(playerName), targetRow, column);
            } else {
                System.err.println("Warnung: Unbekannter Spielername '" + playerName + "' - konnte nicht auf Spaltenindex abgebildet werden.");
            }
        }

        // Only the first element of boecke is used, and only when it is positive. It goes into the
        // first empty column from 11 to 22 of the row below the target. When the target is the
        // last row, this step is skipped without a message.
        if (boecke.length() > 0 && boecke.optInt(0, 0) > 0) {
            int bockRow = targetRow + 1;
            if (bockRow < sheet.getRowCount()) {
                int gesamtBock = boecke.getInt(0);
                boolean gesetzt = false;
                for (int i = 11; i <= 22; i++) {
                    Object value = sheet.getValueAt(bockRow, i);
                    if (value == null || value.toString().trim().isEmpty()) {
                        sheet.setValueAt(String.valueOf(gesamtBock), bockRow, i);
                        gesetzt = true;
                        break;
                    }
                }
                if (!gesetzt) {
                    System.err.println("Warnung: Keine freie Spalte für Böcke gefunden.");
                }
            }
        }

        // The SPIELER column of the target row holds basiswert, while row 0 of the same column
        // holds the player count.
        sheet.setValueAt(gameType, targetRow, Sheet.SheetColumns.SPIELTYP.getIndex());
        sheet.setValueAt(String.valueOf(basiswert), targetRow, Sheet.SheetColumns.SPIELER.getIndex());

        // Recomputes the sheet before saving, so the saved file includes the derived values.
        TableLogic.getInstance().aktualisiereSheet();
        triggerSaveAfterApiOperation();
        return true;
    }

    /**
     * Out-of-range counts fall back to 5: 2 and 8 both become 5, while 4 stays 4.
     */
    private int normalizeSpielerAnzahl(int spielerAnzahl) {
        if (spielerAnzahl < 3 || spielerAnzahl > 7) {
            return 5;
        }
        return spielerAnzahl;
    }

    private String[] getGameTypesFromSheet() {
        // Die Spieltypen sind in Sheet definiert
        return Sheet.getGAME_TYPES();
    }

    /**
     * PNG bytes are binary, so they go straight to the raw stream. The header lines are written
     * through a temporary writer and flushed first, so they arrive before the image bytes. No
     * Content-Length is sent, so the body ends when handleRequest closes the socket.
     */
    private void sendPlayerImage(OutputStream rawOut, String playerName) {
        try {
            // Lade das Spielerbild
            ImageIcon playerIcon = PlayerImageLoader.loadPlayerIcon(playerName, getClass().getClassLoader());
            
            // ImageIcon reports a width of -1 for an image that failed to load, so this check
            // covers both a missing icon and a failed load.
            if (playerIcon != null && playerIcon.getIconWidth() > 0) {
                // Konvertiere Icon zu BufferedImage
                BufferedImage bufferedImage = new BufferedImage(
                    playerIcon.getIconWidth(),
                    playerIcon.getIconHeight(),
                    BufferedImage.TYPE_INT_ARGB
                );
                Graphics2D g = bufferedImage.createGraphics();
                playerIcon.paintIcon(null, g, 0, 0);
                g.dispose();
                
                // HTTP-Header senden
                PrintWriter out = new PrintWriter(new OutputStreamWriter(rawOut, "UTF-8"), true);
                out.println("HTTP/1.1 200 OK");
                out.println("Content-Type: image/png");
                out.println("Access-Control-Allow-Origin: *");
                out.println("Cache-Control: max-age=86400");
                out.println();
                out.flush();
                
                // Bild direkt in den Socket-stream schreiben
                ImageIO.write(bufferedImage, "png", rawOut);
                rawOut.flush();
            } else {
                // Wenn Bild nicht gefunden, sende 404
                PrintWriter out = new PrintWriter(new OutputStreamWriter(rawOut, "UTF-8"), true);
                out.println("HTTP/1.1 404 Not Found");
                out.println("Content-Type: text/plain");
                out.println("Access-Control-Allow-Origin: *");
                out.println("Content-Length: 22");
                out.println();
                out.println("Player image not found");
                out.flush();
            }
        } catch (IOException e) {
            System.err.println("Fehler beim Senden des Spielerbildes: " + e.getMessage());
            // Versuche einen 500 Fehler zurückzusenden
            try {
                // On an I/O error a 500 is attempted; if that also fails, the failure is only
                // logged.
                PrintWriter out = new PrintWriter(new OutputStreamWriter(rawOut, "UTF-8"), true);
                out.println("HTTP/1.1 500 Internal Server Error");
                out.println("Content-Type: text/plain");
                out.println("Access-Control-Allow-Origin: *");
                out.println("Content-Length: 22");
                out.println();
                out.println("Error processing image");
                out.flush();
            } catch (Exception inner) {
                System.err.println("Fehler beim Senden der Fehlermeldung: " + inner.getMessage());
            }
        }
    }

    /**
     * Returns one nickname per database entry, in the order getAllEntries yields them.
     */
    private JSONArray getDbPlayerNamesJson() {
        JSONArray nameArray = new JSONArray();
        // Hole alle Spielernamen aus der Datenbank
        for (SpielerEntity spieler : new SpielerEntityImpl().getAllEntries()) {
            nameArray.put(spieler.getNickname());
        }
        return nameArray;
    }

    /**
     * Names are assigned to columns 1, 2 and so on in array order. Names beyond the last column
     * are ignored, and a shorter array leaves the remaining headers unchanged. A non-string
     * element throws inside the task, which returns false after the earlier headers have already
     * been changed.
     */
    private boolean updateSheetPlayerNames(JSONArray newNames) {
        try {
            SwingUtilities.invokeAndWait(() -> {
                int maxCols = sheet.getTableHeader().getColumnModel().getColumnCount();
                for (int i = 0; i < newNames.length() && (i + 1) < maxCols; i++) {
                    String newName = newNames.getString(i);
                    sheet.getTableHeader().getColumnModel().getColumn(i + 1).setHeaderValue(newName);
                }
                TableLogic.getInstance().aktualisiereSheet();
                triggerSaveAfterApiOperation();
            });
            // Reached only when the task on the event dispatch thread finished without throwing.
            return true;
        } catch (Exception e) {
            System.err.println("Fehler beim Aktualisieren der Spielernamen: " + e.getMessage());
            return false;
        }
    }

    private boolean updateHeaderAssignments(JSONObject headerAssignments) {
        try {
            SwingUtilities.invokeAndWait(() -> {
                applyHeaderAssignments(headerAssignments);
                TableLogic.getInstance().aktualisiereSheet();
                triggerSaveAfterApiOperation();
            });
            return true;
        } catch (Exception e) {
            System.err.println("Fehler beim Aktualisieren der Header-Zuordnungen: " + e.getMessage());
            return false;
        }
    }

    /**
     * spielerAnzahl is read as a string and parsed; any failure there is only logged, and the
     * header keys are still processed. A key "SP<n>" sets the header of column n when 1 ≤ n <
     * column count, so "SP3" targets column 3. A bare "SP" fails to parse and is logged; a value
     * that is not a string throws out of this method.
     */
    private void applyHeaderAssignments(JSONObject headerAssignments) {
        final int maxCols = sheet.getTableHeader().getColumnModel().getColumnCount();

        // Zuerst spielerAnzahl verarbeiten
        if (headerAssignments.has("spielerAnzahl")) {
            try {
                String spielerAnzahlStr = headerAssignments.getString("spielerAnzahl");
                int spielerAnzahl = normalizeSpielerAnzahl(Integer.parseInt(spielerAnzahlStr));
                // Spieleranzahl in der Tabelle setzen (SPIELER-Spalte in Reihe 0)
                sheet.setValueAt(String.valueOf(spielerAnzahl), 0, Sheet.SheetColumns.SPIELER.getIndex());
                // Und auch intern ablegen
                sheet.setSpielerAnzahl(spielerAnzahl);
                System.out.println("Spieleranzahl auf " + spielerAnzahl + " gesetzt");
            } catch (Exception e) {
                System.err.println("Fehler beim Setzen der Spieleranzahl: " + e.getMessage());
            }
        }

        // Dann Header-Zuordnungen verarbeiten
        for (String key : headerAssignments.keySet()) {
            if (key.startsWith("SP")) {
                try {
                    int col = Integer.parseInt(key.substring(2));
                    if (col > 0 && col < maxCols) {
                        String value = headerAssignments.getString(key);
                        sheet.getTableHeader().getColumnModel().getColumn(col).setHeaderValue(value);
                        System.out.println("Header für " + key + " auf " + value + " gesetzt");
                    }
                } catch (NumberFormatException e) {
                    System.err.println("Ungültiger Spaltenindex in " + key + ": " + e.getMessage());
                }
            }
        }

        // Header-Repaint und Spalten-Update erzwingen
        final JTableHeader tableHeader = sheet.getTableHeader();
        final TableColumnModel columnModel = tableHeader.getColumnModel();

        // Jede Spalte einzeln aktualisieren
        for (int i = 0; i < sheet.getColumnCount(); i++) {
            final TableColumn column = columnModel.getColumn(i);
            final Object value = column.getHeaderValue();
            if (value != null) {
                column.setHeaderValue(value);
            }
        }

        // Header neu zeichnen
        tableHeader.repaint();
        // Revalidating before repainting makes the layout and the painting both reflect the new
        // header texts.
        sheet.revalidate();
        sheet.repaint();
    }

    /**
     * Runs on the event dispatch thread inside readGameDataOnEdt. Blank headers are left out, and
     * spielerAnzahl is written as a string, the same shape applyHeaderAssignments reads, so this
     * object can be posted back to /api/header unchanged.
     */
    private JSONObject getHeaderAssignments() {
        JSONObject assignments = new JSONObject();

        // Nur relevante Spalten durchsuchen (1-7)
        int maxCols = sheet.getTableHeader().getColumnModel().getColumnCount();
        System.out.println("Extrahiere Header-Zuordnungen (maxCols: " + maxCols + ")");

        // Bounded by both 7 and the column count, so a narrower table yields fewer SP keys instead
        // of throwing.
        for (int i = 1; i <= 7 && i < maxCols; i++) {
            Object headerValue = sheet.getTableHeader().getColumnModel().getColumn(i).getHeaderValue();
            if (headerValue != null) {
                String value = headerValue.toString();
                System.out.println("Spalte " + i + " hat Header-Wert: '" + value + "'");

                // Nur nicht-leere Header zurücksenden
                if (!value.trim().isEmpty()) {
                    assignments.put("SP" + i, value);
                }
            }
        }

        // Aktuelle Spieleranzahl hinzufügen
        assignments.put("spielerAnzahl", String.valueOf(sheet.getSpielerAnzahl()));

        System.out.println("Ergebnis der Header-Zuordnungen mit Spieleranzahl: " + assignments.toString());
        return assignments;
    }

    private JSONObject getVersionJson() {
        JSONObject versionObj = new JSONObject();
        versionObj.put("version", version);
        return versionObj;
    }

    /**
     * Triggers saving the table after an API operation.
     * This ensures that API changes are persisted to disk.
     */
    private void triggerSaveAfterApiOperation() {
        // Only save if a file path is set
        String filePath = FileAction.getFilePath();
        // Does nothing but log when no file path is set. Otherwise the file is saved under
        // FileAction's current file name.
        if (filePath != null && !filePath.isEmpty()) {
            // Update the sheet display first
            TableLogic.getInstance().aktualisiereSheet();
            // Then save to file
            FileAction.getInstance().saveTableToFile(FileAction.getFileName());
            System.out.println("API operation completed - file saved successfully");
        } else {
            System.out.println("API operation completed - no file path set, changes not saved to file");
        }
    }

    /**
     * Speichert das aktuelle Sheet explizit und sofort auf Datenträger.
     * Liefert die JSON-Antwort für /api/save (status, path).
     */
    private JSONObject saveSheetNow() {
        try {
            final JSONObject[] result = new JSONObject[1];

            // Treats a null path or name as empty. With no file yet, it creates a timestamped
            // doko_<time>.csv under gamestats in the user's home folder and sets it as both path
            // and name, so later saves after API operations also go there.
            Runnable work = () -> {
                try {
                    String filePath = FileAction.getFilePath();
                    String fileName = FileAction.getFileName();

                    if (filePath == null) {
                        filePath = "";
                    }
                    if (fileName == null) {
                        fileName = "";
                    }

                    // Fälle: keine Datei geladen -> default Pfad nutzen
                    if (filePath.isEmpty()) {
                        String timeStamp = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss")
                                .format(new Date());
                        File dir = new File(System.getProperty("user.home") + File.separator + "gamestats");
                        if (!dir.exists()) {
                            dir.mkdirs();
                        }
                        String newPath = dir + File.separator + "doko_" + timeStamp + ".csv";
                        FileAction.setFilePath(newPath);
                        FileAction.setFileName(newPath);
                        filePath = newPath;
                        fileName = newPath;
                    } else if (fileName.isEmpty()) {
                        // Datei geladen, aber kein Name -> Pfad als Name verwenden
                        FileAction.setFileName(filePath);
                        // A loaded file without a name reuses its path as the name.
                        fileName = filePath;
                    }

                    // Tabelle aktualisieren und speichern
                    TableLogic.getInstance().aktualisiereSheet();
                    // The file is saved under fileName, and the response reports that same name as
                    // its path.
                    FileAction.getInstance().saveTableToFile(fileName);

                    JSONObject resp = new JSONObject();
                    resp.put("status", "success");
                    resp.put("path", fileName);
                    result[0] = resp;
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure here leaves the result null, which handleRequest turns into a
                    // 500.
                    result[0] = null;
                }
            };

            // invokeAndWait throws when called on the event dispatch thread itself, so the work
            // runs directly there.
            if (SwingUtilities.isEventDispatchThread()) {
                work.run();
            } else {
                SwingUtilities.invokeAndWait(work);
            }
            return result[0];
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

}
