/*
 * Starts the embedded HTTP API once against the test database and checks its endpoints with real
 * requests from a shared HttpClient. Each test begins on a fresh Abrechnungsblatt with the initial
 * column names, so default names such as SP1 and SP3 are expected. Reads are checked for JSON
 * shape, CORS headers and error codes. Writes are checked by reading the same data back after an
 * empty EDT task has let queued sheet updates run.
 */
package util.ios_api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import model.Sheet;
import model.sqlite.SpielerEntity;
import model.sqlite.SpielerEntityImpl;
import support.TestEnv;
import util.NetworkUtil;

class ApiServerTest {

    private static final HttpClient HTTP = HttpClient.newHttpClient();
    private static String base;

    @BeforeAll
    static void start() throws Exception {
        TestEnv.db();
        ApiServerStarter.startServer();
        base = "http://127.0.0.1:" + NetworkUtil.getInstance().getApiPort();
        // Waits up to 5 seconds for the port to accept connections before any test sends a
        // request.
        TestEnv.waitFor(() -> TestEnv.listening(NetworkUtil.getInstance().getApiPort()), 5000);
    }

    @BeforeEach
    void freshSheet() {
        Sheet.getInstance().restoreColumnNamesToInit();
        Sheet.getInstance().createNewAbrechnungsblatt();
    }

    /**
     * Sends any method with an optional string body; null sends no body at all, which the gamedata
     * POST answers with 400.
     */
    static HttpResponse<String> call(String method, String path, String body) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(base + path));
        b.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        return HTTP.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void readEndpointsAndErrors() throws Exception {
        HttpResponse<String> version = call("GET", "/api/version", null);
        assertEquals("2.4.191", new JSONObject(version.body()).getString("version"));
        assertEquals("*", version.headers().firstValue("Access-Control-Allow-Origin").orElse(""));
        assertEquals("SP1", new JSONArray(call("GET", "/api/players", null).body()).getString(0));
        JSONArray types = new JSONArray(call("GET", "/api/gametypes", null).body());
        assertEquals(19, types.length());
        assertEquals("", types.getString(0));
        JSONObject data = new JSONObject(call("GET", "/api/gamedata", null).body());
        assertEquals(5, data.getInt("spielerAnzahl"));
        assertEquals("/api/playerimages/sp1", data.getJSONObject("playerImages").getString("SP1"));
        assertEquals("5", data.getJSONObject("headerAssignments").getString("spielerAnzahl"));
        // Builds compact JSON straight from a JTable whose first column holds the game number and
        // whose other four hold players; the empty row 0 is not included, so the filled row
        // becomes gameData entry 0.
        JSONObject plain = util.TableToJson.createCompactGameDataJson(new javax.swing.JTable(
                new Object[][] { { "", "", "", "", "" }, { "1", "2", "-2", "2", "-2" } }, new Object[] { "Nr", "A", "B", "C", "D" }));
        assertEquals(4, plain.getJSONObject("players").length());
        assertEquals("-2", plain.getJSONArray("gameData").getJSONObject(0).getJSONObject("playerValues").getString("D"));
        // The CORS preflight answers 200 with the allowed methods; an unknown path gives 404 and
        // an unsupported method 405.
        HttpResponse<String> options = call("OPTIONS", "/api/gamedata", null);
        assertEquals(200, options.statusCode());
        assertEquals("GET, POST, OPTIONS", options.headers().firstValue("Access-Control-Allow-Methods").orElse(""));
        assertEquals(404, call("GET", "/api/x", null).statusCode());
        HttpResponse<String> delete = call("DELETE", "/api/gamedata", null);
        assertEquals(405, delete.statusCode());
        assertTrue(delete.body().contains("Method Not Allowed"));
    }

    @Test
    void postedGameAndHeaderReachTheSheet() throws Exception {
        // SP1 and SP2 marked 1 in a game with basiswert 30 make 30 appear both in row 1's values
        // for SP1 and in SP1's running total.
        assertEquals("success", new JSONObject(call("POST", "/api/gamedata",
                "{\"players\":{\"SP1\":1,\"SP2\":1},\"boecke\":[0],\"gameType\":\"Normal\",\"spielerAnzahl\":4,\"basiswert\":30}").body())
                .getString("status"));
        // The empty EDT task waits for the sheet update the server queued before the data is read
        // back.
        TestEnv.edt(() -> { });
        JSONObject data = new JSONObject(call("GET", "/api/gamedata", null).body());
        JSONObject row1 = data.getJSONArray("gameData").getJSONObject(0);
        assertEquals("30", row1.getJSONObject("playerValues").getString("SP1"));
        assertEquals("Normal", row1.getString("gameType"));
        assertEquals(30, data.getJSONObject("playerScores").getInt("SP1"));
        assertEquals(4, data.getInt("spielerAnzahl"));
        HttpResponse<String> empty = call("POST", "/api/gamedata", null);
        assertEquals(400, empty.statusCode());
        assertEquals("Bad Request", new JSONObject(empty.body()).getString("message"));

        // Posting two names replaces only the first two player names; the third column keeps SP3.
        assertEquals("success", new JSONObject(call("POST", "/api/players", "[\"ABC\",\"DEF\"]").body()).getString("status"));
        TestEnv.edt(() -> { });
        JSONArray players = new JSONArray(call("GET", "/api/players", null).body());
        assertEquals("ABC,DEF,SP3", players.getString(0) + "," + players.getString(1) + "," + players.getString(2));
        call("POST", "/api/header", "{\"spielerAnzahl\":\"4\",\"SP3\":\"GHI\"}");
        TestEnv.edt(() -> { });
        JSONObject header = new JSONObject(call("GET", "/api/gamedata", null).body()).getJSONObject("headerAssignments");
        assertEquals("GHI", header.getString("SP3"));
        assertEquals("4", header.getString("spielerAnzahl"));
        // Sends the header POST on a raw socket in two writes 300 ms apart, with Content-Length
        // covering the whole body, so the server has to keep reading until the full body arrives.
        // readAllBytes blocks until the server closes the connection.
        try (java.net.Socket socket = new java.net.Socket("127.0.0.1", NetworkUtil.getInstance().getApiPort())) {
            String body = "{\"SP4\":\"JKL\"}";
            socket.getOutputStream().write(("POST /api/header HTTP/1.1\r\nContent-Length: " + body.length() + "\r\n\r\n"
                    + body.substring(0, 5)).getBytes());
            Thread.sleep(300);
            socket.getOutputStream().write(body.substring(5).getBytes());
            socket.getInputStream().readAllBytes();
        }
        TestEnv.edt(() -> { });
        assertEquals("JKL", new JSONObject(call("GET", "/api/gamedata", null).body()).getJSONObject("headerAssignments").getString("SP4"));
    }

    @Test
    void saveWritesTheSheetFile() throws Exception {
        // With no file path set, the save endpoint picks a timestamped doko_ name in the test home
        // directory and reports its path.
        model.FileAction.setFilePath(null);
        JSONObject saved = new JSONObject(call("POST", "/api/save", null).body());
        assertEquals("success", saved.getString("status"));
        File file = new File(saved.getString("path"));
        assertTrue(file.getName().matches("doko_\\d{4}-\\d{2}-\\d{2}_\\d{2}-\\d{2}-\\d{2}\\.csv"), file.getName());
        assertEquals(TestEnv.HOME.getAbsolutePath(), file.getParentFile().getAbsolutePath());
        assertEquals(102, Files.readAllLines(file.toPath()).size());
        file.delete();
    }

    @Test
    void databasePlayersAndTheirPictures() throws Exception {
        SpielerEntityImpl dao = new SpielerEntityImpl();
        // Adds ABC only if it is missing, using max id + 1, or 1 for an empty table, so repeated
        // runs never duplicate the nickname.
        if (dao.getEntryByNick("ABC") == null) {
            SpielerEntity p = new SpielerEntity();
            p.setId(dao.getMaxId() == null ? 1 : dao.getMaxId() + 1);
            p.setNickname("ABC");
            dao.persist(p);
        }
        assertTrue(call("GET", "/api/db/players", null).body().contains("\"ABC\""));
        // A 136 by 180 PNG named after the lowercase nickname must come back from
        // /api/playerimages/abc as image/png; the width check shows this very file was served.
        ImageIO.write(new java.awt.image.BufferedImage(136, 180, java.awt.image.BufferedImage.TYPE_INT_RGB), "png",
                new File(TestEnv.HOME, "abc.png"));
        HttpResponse<byte[]> image = HTTP.send(HttpRequest.newBuilder(URI.create(base + "/api/playerimages/abc")).build(),
                HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(200, image.statusCode());
        assertEquals("image/png", image.headers().firstValue("Content-Type").orElse(""));
        assertEquals(136, ImageIO.read(new java.io.ByteArrayInputStream(image.body())).getWidth());
    }
}
