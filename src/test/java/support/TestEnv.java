package support;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.net.Socket;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.swing.SwingUtilities;

import model.CsvImporter;
import model.DbGameStats;
import util.FolderStructureAndDbFile;

/**
 * Shared set-up of the tests: a fresh gamestats folder under the test user.home, the database, the
 * OpenAI and audio stand-ins, and Swing helpers.
 */
public final class TestEnv {

    public static final File HOME = new File(System.getProperty("user.home"), "gamestats");
    private static boolean dbReady;
    private static boolean openAiStarted;
    private static boolean audioStarted;

    private TestEnv() {
    }

    /**
     * The gamestats folder and database (user.home is emptied by the build before the tests); the
     * audio stand-in is started first, before anything touches Java Sound.
     */
    public static synchronized void db() {
        if (!dbReady) {
            try {
                audio();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            FolderStructureAndDbFile.initialize();
            dbReady = true;
        }
    }

    /** A new sheet whose first player columns carry these nicks. */
    public static model.Sheet freshSheet(String... nicks) throws Exception {
        model.Sheet sheet = model.Sheet.getInstance();
        sheet.restoreColumnNamesToInit();
        sheet.createNewAbrechnungsblatt();
        edt(() -> {
            for (int c = 0; c < nicks.length; c++) {
                sheet.getColumnModel().getColumn(c + 1).setHeaderValue(nicks[c]);
                sheet.getColumnNames()[c + 1] = nicks[c];
            }
        });
        return sheet;
    }

    /** A sheet file as the program writes it: header line, sum row, 100 game rows. */
    public static String csv(String[] nicks, int[][] games, String essen) {
        int[] totals = new int[nicks.length];
        StringBuilder sb = new StringBuilder("Nr");
        for (int c = 1; c <= 7; c++) {
            sb.append(';').append(c <= nicks.length ? nicks[c - 1] : "SP" + c);
        }
        sb.append(";Wert;Spiel(er);Böcke;B1;B2;B3;B4;B5;B6;B7;B8;B9;B10;B11;B12;Spieltyp\n");
        StringBuilder rows = new StringBuilder();
        for (int r = 1; r <= 100; r++) {
            rows.append(r);
            int[] game = r <= games.length ? games[r - 1] : null;
            for (int c = 1; c <= 7; c++) {
                rows.append(';').append(game != null && c <= game.length && game[c - 1] != 0 ? String.valueOf(game[c - 1]) : " ");
                if (game != null && c <= game.length) {
                    totals[c - 1] += game[c - 1];
                }
            }
            int value = game == null ? 0 : Math.abs(game[0]);
            rows.append(game == null ? "; ; ; " : ";" + value + ";" + value + ";0");
            rows.append("; ; ; ; ; ; ; ; ; ; ; ; ;").append(game == null ? " " : "Normal").append('\n');
        }
        sb.append('Ʃ');
        for (int c = 1; c <= 7; c++) {
            sb.append(';').append(c <= nicks.length ? totals[c - 1] : 0);
        }
        sb.append(";Essen: ").append(essen).append(';').append(nicks.length).append(";Ʃ; ; ; ; ; ; ; ; ; ; ; ; ;Doppelkopf\n");
        return sb.append(rows).toString();
    }

    public static void importCsv(String csv, String fileName) throws IOException {
        db();
        DbGameStats db = DbGameStats.getInstance();
        new CsvImporter(db.getEntityManagerFactory(), db.getSessiontableEntityDAO()).importReaderData(new StringReader(csv), fileName);
    }

    /** Starts the OpenAI stand-in on the port of OPENAI_BASE_URL unless it already answers. */
    public static synchronized void openAi() throws Exception {
        int port = java.net.URI.create(System.getenv("OPENAI_BASE_URL")).getPort();
        if (!openAiStarted && !listening(port)) {
            Process p = new ProcessBuilder("python3", "stubs/openai/server.py", "--port", String.valueOf(port))
                    .redirectErrorStream(true).redirectOutput(new File("target/openai-standin.log")).start();
            Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
            waitFor(() -> listening(port), 10000);
        }
        openAiStarted = true;
    }

    /** The requests the OpenAI stand-in got so far, oldest first, as {"path", "body"} objects. */
    public static java.util.List<org.json.JSONObject> openAiRequests() throws IOException {
        java.util.List<org.json.JSONObject> out = new java.util.ArrayList<>();
        for (String line : Files.readAllLines(new File("target/openai-standin.log").toPath())) {
            if (line.startsWith("{")) {
                out.add(new org.json.JSONObject(line));
            }
        }
        return out;
    }

    /** How many speech requests the OpenAI stand-in got so far. */
    public static long speechRequests() {
        try {
            return openAiRequests().stream().filter(r -> r.getString("path").endsWith("/audio/speech")).count();
        } catch (IOException e) {
            return 0;
        }
    }

    /** The last request to a path ending like this. */
    public static org.json.JSONObject lastRequest(String pathEnd) throws IOException {
        java.util.List<org.json.JSONObject> all = openAiRequests();
        for (int i = all.size() - 1; i >= 0; i--) {
            if (all.get(i).getString("path").endsWith(pathEnd)) {
                return all.get(i);
            }
        }
        return null;
    }

    /**
     * Starts the speaker/microphone stand-in (PULSE_SERVER points the JVM at it), before the JVM
     * first touches Java Sound.
     */
    public static synchronized void audio() throws Exception {
        if (audioStarted) {
            return;
        }
        audioStarted = true;
        Process p = new ProcessBuilder("bash", "stubs/audio/fake-audio.sh", "start").inheritIO().start();
        if (p.waitFor() != 0) {
            throw new IllegalStateException("audio stand-in did not start");
        }
    }

    /** The program's core parts as Start.init makes them, then the main window (once). */
    public static synchronized view.MainFenster mainWindow() throws Exception {
        db();
        if (tts == null) {
            controller.Start.performFTPAndSync();
            tts = new util.ai.OpenAITTS();
            util.ai.commentgeneration.AIGameCommenter.getInstance(tts, util.api.DokoApiClient.getInstance(tts));
        }
        view.MainFenster[] window = new view.MainFenster[1];
        edt(() -> window[0] = view.MainFenster.getInstance());
        edt(() -> { });
        return window[0];
    }

    private static util.ai.OpenAITTS tts;

    /** The speech output that Start.init shares between chat and commenter. */
    public static util.ai.OpenAITTS tts() {
        return tts;
    }

    /** Runs the action later on the EDT and returns the text of the dialog it opens, which is then closed. */
    public static String dialogText(Runnable action) throws Exception {
        java.util.Set<java.awt.Window> before = new java.util.HashSet<>(java.util.Arrays.asList(java.awt.Window.getWindows()));
        SwingUtilities.invokeLater(action);
        java.awt.Window[] found = new java.awt.Window[1];
        waitFor(() -> {
            for (java.awt.Window w : java.awt.Window.getWindows()) {
                if (w instanceof javax.swing.JDialog && w.isShowing() && !before.contains(w)) {
                    found[0] = w;
                    return true;
                }
            }
            return false;
        }, 10000);
        StringBuilder text = new StringBuilder(((javax.swing.JDialog) found[0]).getTitle()).append('\n');
        collectText(found[0], text);
        edt(found[0]::dispose);
        return text.toString();
    }

    /** All components of a type below a container, depth first. */
    public static <T> java.util.List<T> find(java.awt.Container c, Class<T> type) {
        java.util.List<T> out = new java.util.ArrayList<>();
        for (java.awt.Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                out.add(type.cast(child));
            }
            if (child instanceof java.awt.Container) {
                out.addAll(find((java.awt.Container) child, type));
            }
        }
        return out;
    }

    public static void collectText(java.awt.Container c, StringBuilder out) {
        for (java.awt.Component child : c.getComponents()) {
            if (child instanceof javax.swing.JOptionPane) {
                out.append(((javax.swing.JOptionPane) child).getMessage()).append('\n');
            } else if (child instanceof javax.swing.JLabel) {
                out.append(((javax.swing.JLabel) child).getText()).append('\n');
            } else if (child instanceof javax.swing.text.JTextComponent) {
                out.append(((javax.swing.text.JTextComponent) child).getText()).append('\n');
            }
            if (child instanceof java.awt.Container) {
                collectText((java.awt.Container) child, out);
            }
        }
    }

    public static boolean listening(int port) {
        try (Socket s = new Socket("127.0.0.1", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in " + millis + " ms");
            }
            Thread.sleep(50);
        }
    }

    public static void edt(Runnable r) throws InterruptedException, InvocationTargetException {
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            SwingUtilities.invokeAndWait(r);
        }
    }
}
