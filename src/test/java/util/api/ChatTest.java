/*
 * Drives the KI-Uwe chat panel, speech input and output, the audio compressor and the
 * voice-command HTTP endpoint through the running main window. Text is entered by posting the
 * input field's action event on the EDT. Results are read back from the panel's text pane, polling
 * until a fragment appears because answers arrive asynchronously. Outgoing model requests are
 * inspected through TestEnv.lastRequest by path, and playback is measured by counting pactl sink
 * inputs.
 */
package util.api;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.ActionEvent;
import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import javax.swing.JButton;
import javax.swing.JTextPane;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import model.Sheet;
import support.TestEnv;
import util.AudioCompressor;
import util.NetworkUtil;
import util.ios_api.ApiServerStarter;
import view.Center;
import view.DokoApiPanel;
import view.MainFenster;
import view.MenuBar;

class ChatTest {

    private static DokoApiPanel panel;

    @BeforeAll
    static void open() throws Exception {
        TestEnv.openAi();
        TestEnv.mainWindow();
        panel = Center.getInstance().getDokoApiPanel();
    }

    /**
     * Copies the full document text on the EDT, where Swing documents are read; the range
     * 0..length is always valid, so the checked exception is only rethrown unchecked.
     */
    private static String shown() throws Exception {
        JTextPane pane = TestEnv.find(panel, JTextPane.class).get(0);
        String[] text = new String[1];
        TestEnv.edt(() -> {
            try {
                text[0] = pane.getDocument().getText(0, pane.getDocument().getLength());
            } catch (javax.swing.text.BadLocationException e) {
                throw new IllegalStateException(e);
            }
        });
        return text[0];
    }


    /**
     * Polls for up to 20 seconds; a failed read counts as not yet shown rather than ending the
     * wait.
     */
    private static void waitShown(String part) throws Exception {
        TestEnv.waitFor(() -> {
            try {
                return shown().contains(part);
            } catch (Exception e) {
                return false;
            }
        }, 20000);
    }

    private static void type(String text) throws Exception {
        TestEnv.edt(() -> {
            panel.getInputField().setText(text);
            panel.getInputField().postActionEvent();
        });
    }

    /**
     * Messages of the last recorded request sent to the chat completions path, taken from its
     * body.
     */
    private static JSONArray lastMessages() throws Exception {
        return TestEnv.lastRequest("/chat/completions").getJSONObject("body").getJSONArray("messages");
    }

    @Test
    void chatAnswerIsShownAndSpoken() throws Exception {
        long speechBefore = TestEnv.speechRequests();
        type("Wie steht das Spiel?");
        TestEnv.waitFor(() -> {
            try {
                // Requires the echoed user line followed by an answer tagged with a number and the
                // model name; the expected answer text is the question itself.
                return shown().matches("(?s).*Du: Wie steht das Spiel\\?.*KI-Uwe \\(\\d+\\) \\(Modell: gpt-4\\.1-mini\\): Wie steht das Spiel\\?.*");
            } catch (Exception e) {
                return false;
            }
        }, 15000);
        TestEnv.waitFor(panel.getInputField()::isEnabled, 5000);
        TestEnv.waitFor(() -> TestEnv.speechRequests() > speechBefore, 15000);
    }

    @Test
    void clearingShowsTheWelcomeAndForgetsTheContext() throws Exception {
        type("Erste Frage");
        waitShown("): Erste Frage");
        JButton clear = TestEnv.find(panel, JButton.class).stream().filter(b -> "Ausgabefenster und Kontext löschen".equals(b.getText()))
                .findFirst().orElseThrow();
        TestEnv.edt(clear::doClick);
        // Two empty EDT tasks let the click's queued work, and anything that work queues in turn,
        // run before the pane is read.
        TestEnv.edt(() -> { });
        TestEnv.edt(() -> { });
        String text = shown();
        assertTrue(text.contains("Hallo mein Freund, ich bin KI-Uwe. Was kann ich heute für dich tun?"), text);
        assertFalse(text.contains("Erste Frage"), text);
        type("Zweite Frage");
        waitShown("): Zweite Frage");
        // The next request's message list must lack the earlier question, proving the context was
        // dropped and not just the display.
        assertFalse(lastMessages().toString().contains("Erste Frage"));
    }

    @Test
    void chatModesSetTheSystemPromptOfTheNextRequest() throws Exception {
        MenuBar menu = MenuBar.getInstance();
        ApiClient client = Center.getInstance().getDokoApiClientLogic();
        // Menu items 10D, 10B and 10C each switch the system prompt at once; only the last mode is
        // then checked inside an actual request.
        TestEnv.edt(() -> menu.getMenu10D().doClick());
        assertTrue(client.getCurrentSystemPrompt().startsWith("Du bist KI-Uwe und nicht die Person"));
        TestEnv.edt(() -> menu.getMenu10B().doClick());
        assertTrue(client.getCurrentSystemPrompt().contains("Doppelkopfspieler aller Zeiten"));
        TestEnv.edt(() -> menu.getMenu10C().doClick());
        String prompt = client.getCurrentSystemPrompt();
        assertTrue(prompt.startsWith("Du bist KI-Uwe, der virtuelle DoppelkopfSpielerfasser"));
        type("Modus?");
        waitShown("): Modus?");
        assertTrue(lastMessages().toString().contains("DoppelkopfSpielerfasser"));
    }

    @Test
    void approvedGameTypedInTheChatIsEntered() throws Exception {
        // A two-player sheet in the mode whose prompt mentions DoppelkopfSpielerfasser, where a
        // game typed as JSON into the chat is processed.
        Sheet sheet = TestEnv.freshSheet("MAK", "DOC");
        TestEnv.edt(() -> MenuBar.getInstance().getMenu10C().doClick());
        type("{\"Spielnummer\": 1,\"Spieltyp\": \"Normal\",\"Spieler1\": \"MAK\",\"Spieler2\": \"DOC\",\"Spielwert\": \"2\",\"Boecke\": \"0\","
                + "\"Action\": \"create\", \"approved\": \"yes\"}");
        // Spielwert 2 for MAK and DOC ends up as 2 in columns 1 and 2 of row 1, as the value in
        // column 9, and as the game type in column 23.
        TestEnv.waitFor(() -> "2".equals(String.valueOf(sheet.getValueAt(1, 2)).trim()), 15000);
        assertEquals("2", String.valueOf(sheet.getValueAt(1, 1)).trim());
        assertEquals("2", String.valueOf(sheet.getValueAt(1, 9)).trim());
        assertEquals("Normal", String.valueOf(sheet.getValueAt(1, 23)).trim());
        waitShown("Spiel erfolgreich eingetragen!");
        type("{\"Spielnummer\": 2,\"Spieltyp\": \"Normal\",\"Spieler1\": \"MAK\",\"Spieler2\": \"DOC\",\"Spielwert\": \"5\",\"Boecke\": \"0\","
                + "\"Action\": \"create\", \"approved\": \"no\"}");
        waitShown("Spiel nicht bestätigt");
        assertEquals("", String.valueOf(sheet.getValueAt(2, 9)).trim());
    }

    @Test
    void chosenModelIsShownAndUsed() throws Exception {
        MenuBar menu = MenuBar.getInstance();
        // The finally block restores gpt-4.1-mini, so other tests that expect that model in the
        // reply tag are unaffected.
        try {
            TestEnv.edt(() -> menu.getModelGPT5Mini().doClick());
            StringBuilder chips = new StringBuilder();
            TestEnv.edt(() -> TestEnv.collectText(menu, chips));
            assertTrue(chips.toString().contains("Modell: GPT-5-mini"), chips.toString());
            type("Welches Modell?");
            waitShown("(Modell: gpt-5-mini): Welches Modell?");
            // With GPT-5-mini selected, the request goes to the /responses path, where the model
            // name is checked.
            assertEquals("gpt-5-mini", TestEnv.lastRequest("/responses").getJSONObject("body").getString("model"));
        } finally {
            TestEnv.edt(() -> menu.getModelGPT41Mini().doClick());
        }
    }

    @Test
    void spokenQuestionIsTranscribedAndAnswered() throws Exception {
        File wav = new File("target/frage.wav");
        // Synthesizes a German spoken question into a WAV file with espeak-ng so the recording has
        // real speech to transcribe.
        new ProcessBuilder("espeak-ng", "-v", "de", "-w", wav.getPath(), "Hallo Uwe, wie steht das Spiel heute Abend?").start().waitFor();
        // The recording button is the first JButton in the main window's popup layer and is
        // identified by its tooltip.
        JButton speak = (JButton) java.util.Arrays.stream(MainFenster.getInstance().getLayeredPane()
                .getComponentsInLayer(javax.swing.JLayeredPane.POPUP_LAYER)).filter(c -> c instanceof JButton).findFirst().orElseThrow();
        assertEquals("Sprachaufnahme starten", speak.getToolTipText());
        for (int round = 0; round < 2; round++) {
            TestEnv.edt(speak::doClick);
            TestEnv.waitFor(MenuBar.getInstance()::isRecording, 5000);
            // The pause lets recording get going before the WAV is played in through the audio
            // script; recording must then stop without a further click.
            Thread.sleep(1500);
            new ProcessBuilder("bash", "stubs/audio/fake-audio.sh", "play", wav.getPath()).inheritIO().start().waitFor();
            TestEnv.waitFor(() -> !MenuBar.getInstance().isRecording(), 20000);
            waitShown("Sekunden Sprache empfangen");
            TestEnv.waitFor(panel.getInputField()::isEnabled, 5000);
        }
        assertNotNull(TestEnv.lastRequest("/audio/transcriptions"));
    }

    @Test
    void escapeStopsSpeech() throws Exception {
        TestEnv.waitFor(() -> sinkInputs() == 0, 60000);
        TestEnv.tts().speak("Das ist ein langer Satz zum Vorlesen. Er geht weiter und weiter. Und noch ein Satz folgt. "
                + "Dann kommt noch einer. Und zum Schluss der letzte Satz dieser langen Antwort.");
        TestEnv.waitFor(() -> sinkInputs() > 0, 20000);
        TestEnv.edt(() -> {
            javax.swing.JRootPane root = MainFenster.getInstance().getRootPane();
            // Invokes the root pane action escapeReleasedStopTts directly, just as releasing
            // Escape would.
            root.getActionMap().get("escapeReleasedStopTts").actionPerformed(new ActionEvent(root, 0, "esc"));
        });
        TestEnv.waitFor(() -> sinkInputs() == 0, 3000);
        // Still zero three seconds later shows the remaining sentences were not played afterwards.
        Thread.sleep(3000);
        assertEquals(0, sinkInputs());
    }

    @Test
    void chunkedTextIsSpokenOnEveryCall() throws Exception {
        util.ai.OpenAITTS tts = new util.ai.OpenAITTS();
        for (int i = 0; i < 2; i++) {
            TestEnv.waitFor(() -> sinkInputs() == 0, 60000);
            tts.processTextInChunks("Das ist ein kurzer Satz zum Vorlesen.");
            TestEnv.waitFor(() -> sinkInputs() > 0, 20000);
        }
    }

    /**
     * Counts non-blank lines of pactl's short sink-input list, one per active playback stream;
     * returns -1 if pactl cannot run, which no wait here treats as silence.
     */
    private static int sinkInputs() {
        try {
            Process p = new ProcessBuilder("pactl", "list", "short", "sink-inputs").start();
            String out = new String(p.getInputStream().readAllBytes());
            p.waitFor();
            return (int) out.lines().filter(l -> !l.isBlank()).count();
        } catch (Exception e) {
            return -1;
        }
    }

    @Test
    void compressorKeepsFormatAndTamesLoudSamples() throws Exception {
        // Empty input yields an empty array. The tone is 1600 16-bit little-endian samples of a
        // sine with amplitude 30000.
        assertArrayEquals(new byte[0], AudioCompressor.compressAudio(new byte[0]));
        byte[] tone = new byte[3200];
        for (int i = 0; i < tone.length / 2; i++) {
            short s = (short) (30000 * Math.sin(i / 5.0));
            tone[2 * i] = (byte) s;
            tone[2 * i + 1] = (byte) (s >> 8);
        }
        byte[] out = AudioCompressor.compressAudio(tone);
        assertEquals(tone.length, out.length);
        int peak = 0;
        for (int i = 0; i < out.length; i += 2) {
            peak = Math.max(peak, Math.abs((short) ((out[i] & 0xff) | (out[i + 1] << 8))));
        }
        // The excess above THRESHOLD is divided by RATIO and the result multiplied by GAIN, capped
        // at Short.MAX_VALUE; with threshold 10000, ratio 4 and gain 1 that gives 10000 + 20000/4
        // = 15000. The tolerance of 300 covers the sampled sine not reaching exactly 30000.
        double expected = Math.min(Short.MAX_VALUE,
                (AudioCompressor.getTHRESHOLD() + (30000 - AudioCompressor.getTHRESHOLD()) / AudioCompressor.getRATIO()) * AudioCompressor.getGAIN());
        assertEquals(expected, peak, 300);
        // Test mode is cleared only for the menu click that shows the compressor notice, and the
        // finally block always restores it for later tests.
        System.clearProperty("gamestats.testMode");
        try {
            TestEnv.edt(() -> MenuBar.getInstance().getMenu12F1().doClick());
        } finally {
            System.setProperty("gamestats.testMode", "true");
        }
        StringBuilder notice = new StringBuilder();
        for (java.awt.Window w : java.awt.Window.getWindows()) {
            if (w instanceof javax.swing.JFrame && "Hinweis!".equals(((javax.swing.JFrame) w).getTitle()) && w.isShowing()) {
                TestEnv.collectText(w, notice);
            }
        }
        assertTrue(notice.toString().contains("Compressor: THRESHOLD = " + AudioCompressor.getTHRESHOLD()), notice.toString());
    }

    @Test
    void voiceCommandEndpointReturnsTheGameJson() throws Exception {
        TestEnv.db();
        // A valid game posted as plain text comes back as JSON with its fields, while text that is
        // not JSON gets an error object with approved "no" and raw_response.
        ApiServerStarter.startServer();
        String base = "http://127.0.0.1:" + NetworkUtil.getInstance().getApiPort();
        HttpClient http = HttpClient.newHttpClient();
        String game = "{\"Spielnummer\": 1,\"Spieltyp\": \"Normal\",\"Spieler1\": \"MAK\",\"Spieler2\": \"DOC\",\"Spielwert\": \"2\","
                + "\"Boecke\": \"0\",\"Action\": \"create\", \"approved\": \"yes\"}";
        HttpResponse<String> ok = http.send(HttpRequest.newBuilder(URI.create(base + "/api/voice-command")).header("Content-Type", "text/plain")
                .POST(HttpRequest.BodyPublishers.ofString(game)).build(), HttpResponse.BodyHandlers.ofString());
        JSONObject answer = new JSONObject(ok.body());
        assertEquals("yes", answer.getString("approved"));
        assertEquals("MAK", answer.getString("Spieler1"));
        HttpResponse<String> bad = http.send(HttpRequest.newBuilder(URI.create(base + "/api/voice-command")).header("Content-Type", "text/plain")
                .POST(HttpRequest.BodyPublishers.ofString("nur Text")).build(), HttpResponse.BodyHandlers.ofString());
        JSONObject error = new JSONObject(bad.body());
        assertEquals("Kein valides JSON", error.getString("error"));
        assertEquals("no", error.getString("approved"));
        assertTrue(error.has("raw_response"));
    }
}
