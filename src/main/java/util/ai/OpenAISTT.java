/*
 * Records mono 16-bit audio at 16 kHz from the microphone on its own thread. It keeps only the
 * part from shortly before speech begins until a stretch of silence or a time cap, then compresses
 * it, wraps it as WAV and posts it to a transcription endpoint. run calls recordAndTranscribe once
 * and then closes the HTTP client, so each instance serves a single recording. Speech is detected
 * per chunk by comparing calculateRMSLevel against the shared static THRESHOLD, and the static
 * recordingIsAllowed flag ends the loop when it is cleared. The transcript goes to the Swing UI on
 * the event thread, where it fills the input field and is sent as a user request.
 */
package util.ai;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.logging.Logger;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.TargetDataLine;
import javax.swing.SwingUtilities;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import util.AudioCompressor;
import util.ai.agent.AgentConfig;
import util.api.ApiConstants;

import view.Center;
import view.MainFenster;

/**
 * Speech to Text using WAV audio.
 * Records from the microphone and sends the audio to the OpenAI transcription API.
 * A silence detection stops the recording after a configurable time of silence.
 */
public class OpenAISTT extends Thread {
    private static final Logger logger = Logger.getLogger(OpenAISTT.class.getName());

    private final CloseableHttpClient client = HttpClients.createDefault();
    private final String apiKey = System.getenv("OPENAI_TOKEN");
    private final String apiUri = util.api.ApiConstants.AUDIO_TRANSCRIPTIONS_ENDPOINT;


    /**
     * Static, so a value set through setTHRESHOLD applies to every instance, including one already
     * recording, because the loop reads it again on each chunk.
     */
    private static double THRESHOLD = 30; // Schwellenwert fuer Sprache, default 30

    private static int sampleRate = 16000;
    private static int sampleSizeInBits = 16;

    /**
     * Milliseconds of quiet allowed after speech has started before recording ends; it has no
     * effect until the first chunk above THRESHOLD.
     */
    private int silenceMaxDuration = 2000; // Maximale Stille-Dauer (2 Sekunden)

    /**
     * Upper bound in milliseconds on the whole recording loop, counted from its start whether or
     * not anyone spoke.
     */
    private long maxRecordDuration = 40000; // Maximale Aufnahmedauer (40 Sekunden)

    /**
     * Set to true just before the recording loop and reset in the finally block of
     * recordAndTranscribe.
     */
    private boolean isRecording = false;
    /**
     * Checked before every read; volatile so a change made on another thread is seen by the
     * recording loop.
     */
    public static volatile boolean recordingIsAllowed = true;


    public static double getTHRESHOLD() {
        return THRESHOLD;
    }

    public static void setTHRESHOLD(double THRESHOLD) {
        OpenAISTT.THRESHOLD = THRESHOLD;
    }

    public int getSilenceMaxDuration() {
        return silenceMaxDuration;
    }

    public void setSilenceMaxDuration(int silenceMaxDuration) {
        this.silenceMaxDuration = silenceMaxDuration;
    }

    public long getMaxRecordDuration() {
        return maxRecordDuration;
    }

    public void setMaxRecordDuration(long maxRecordDuration) {
        this.maxRecordDuration = maxRecordDuration;
    }

    public boolean isRecording() {
        return isRecording;
    }

    public void setRecording(boolean recording) {
        isRecording = recording;
    }

    // Methode zur Berechnung der Lautstärke (RMS)
    public static double calculateRMSLevel(byte[] audioData, int bytesRead) {
        // Works on raw signed bytes, not on decoded 16-bit samples: first the mean of the first
        // bytesRead bytes, then the root of their mean squared deviation from it. bytesRead must
        // be positive, which the caller ensures by skipping empty reads.
        long sum = 0;
        for (int i = 0; i < bytesRead; i++) {
            sum += audioData[i];
        }
        double avg = (double) sum / bytesRead;

        double sumMeanSquare = 0d;
        for (int i = 0; i < bytesRead; i++) {
            sumMeanSquare += Math.pow(audioData[i] - avg, 2d);
        }
        double avgMeanSquare = sumMeanSquare / bytesRead;
        // Adds 0.5 to the standard deviation. For the bytes 10 and -10 the mean is 0, the mean
        // square is 100, and the result is 10 + 0.5 = 10.5, below the default THRESHOLD of 30.
        return Math.pow(avgMeanSquare, 0.5d) + 0.5;
    }

    public void recordAndTranscribe() {
        AudioFormat format = new AudioFormat(sampleRate, sampleSizeInBits, 1, true, false);
        DataLine.Info info = new DataLine.Info(TargetDataLine.class, format);

        TargetDataLine line = null;
        try {
            // If no capture line matches the format, the UI is reset on the event thread and the
            // method returns. The finally block still runs and schedules stopVoiceRecording a
            // second time.
            if (!AudioSystem.isLineSupported(info)) {
                System.err.println("Line not supported");
                SwingUtilities.invokeLater(() -> {
                    MainFenster.getInstance().stopVoiceRecording();
                    Center.getInstance().getDokoApiPanel().getInputField().setEnabled(true);
                    Center.getInstance().getDokoApiPanel().getInputField().requestFocusInWindow();
                    Center.getInstance().userWarnung("Kein Mikrofon gefunden, um Spracheingabe zu verwenden!", "red");
                });
                return;
            }

            line = (TargetDataLine) AudioSystem.getLine(info);
            line.open(format);
            line.start();

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Each read asks for a fifth of the line's internal buffer, so the silence and time
            // limits are checked once per chunk of that size.
            byte[] buffer = new byte[line.getBufferSize() / 5];
            int numBytesRead;
            boolean isSpeaking = false;
            long startTime = System.currentTimeMillis();
            long lastSpeakTime = startTime;

            // Pre-roll ring buffer (750ms before speech detection)
            int preRollMs = 750;
            // 16000 × 16 / 8 = 32000 bytes per second, and 32000 × 750 / 1000 = 24000 bytes, which
            // is 12000 mono samples kept from before speech.
            int preRollBytes = (sampleRate * sampleSizeInBits / 8) * preRollMs / 1000;
            byte[] preRollBuffer = new byte[preRollBytes];
            int preRollIndex = 0;
            boolean preRollBufferFull = false;

            isRecording = true;

            // Elapsed time is checked only between reads, so the limit is tested once per chunk.
            while (recordingIsAllowed && (System.currentTimeMillis() - startTime) < maxRecordDuration) {
                numBytesRead = line.read(buffer, 0, buffer.length);

                if (numBytesRead == 0) {
                    continue; // Avoid vain RMS calculation
                }

                // Calculate RMS level
                double rmsLevel = calculateRMSLevel(buffer, numBytesRead);

                // The comparison is strict, so a chunk exactly at THRESHOLD counts as silence.
                if (rmsLevel > THRESHOLD) {
                    if (!isSpeaking) {
                        // First time speaking detected - write pre-roll buffer
                        if (preRollBufferFull) {
                            // Write from current index to end (oldest data), then from 0 to current index
                            out.write(preRollBuffer, preRollIndex, preRollBytes - preRollIndex);
                            out.write(preRollBuffer, 0, preRollIndex);
                        } else {
                            // Buffer not full yet, write from 0 to current index
                            out.write(preRollBuffer, 0, preRollIndex);
                        }
                    }

                    // Speech detected
                    out.write(buffer, 0, numBytesRead);
                    // isSpeaking never returns to false, so the pre-roll is flushed only once and
                    // every later chunk, loud or quiet, goes into out.
                    isSpeaking = true;
                    // lastSpeakTime moves only on loud chunks, so quiet chunks after speech count
                    // toward silenceMaxDuration.
                    lastSpeakTime = System.currentTimeMillis(); // Update last speech time
                } else {
                    // Not speaking - add to pre-roll buffer only if not speaking yet
                    if (!isSpeaking) {
                        // Copies byte by byte into the ring and wraps to 0 after 24000 bytes,
                        // overwriting older bytes so only the most recent 750 ms before speech
                        // remain.
                        for (int i = 0; i < numBytesRead; i++) {
                            preRollBuffer[preRollIndex++] = buffer[i];
                            if (preRollIndex >= preRollBytes) {
                                preRollIndex = 0;
                                preRollBufferFull = true;
                            }
                        }
                    } else {
                        // Continue writing buffer after speaking has started
                        out.write(buffer, 0, numBytesRead);
                    }
                }

                // Break recording on silence for silenceMaxDuration after speaking has started
                if (isSpeaking && (System.currentTimeMillis() - lastSpeakTime) > silenceMaxDuration) {
                    // If nobody speaks, out stays empty and the loop runs until maxRecordDuration
                    // passes or recordingIsAllowed is cleared; the empty buffer still goes on to
                    // compression and transcription.
                    break; // Termination of the recording loop due to silence
                }
            }

            byte[] pcmData = out.toByteArray();

            AgentConfig agentConfig = AgentConfig.getInstance();
            // The debug copy is made from the uncompressed PCM, before AudioCompressor changes it.
            if (agentConfig.getBoolean("agent.stt.save_audio_debug", false)) {
                saveAudioBeforeCompression(pcmData, format);
            }

            byte[] audioData = AudioCompressor.compressAudio(pcmData);
            // The compressed bytes are labeled with the original recording format in the WAV
            // header.
            byte[] finalWavData = convertPcmToWav(audioData, format);

            transcribe(finalWavData);

        } catch (Exception e) {
            // Any failure, including a transcription error that is not retried, is only printed
            // here; the UI gets nothing beyond the stopVoiceRecording call in finally.
            e.printStackTrace();
        } finally {
            if (line != null) {
                line.close();
            }
            isRecording = false;
            // Aufnahme gestoppt
            SwingUtilities.invokeLater(() -> {
                MainFenster.getInstance().stopVoiceRecording();
            });
        }
    }

    private byte[] convertPcmToWav(byte[] pcmData, AudioFormat format) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        AudioFileFormat.Type fileType = AudioFileFormat.Type.WAVE;

        // With one 16-bit channel the frame size is 2 bytes, so 24000 bytes give 12000 frames;
        // integer division leaves out an odd trailing byte.
        long lengthInFrames = pcmData.length / format.getFrameSize();

        AudioInputStream audioInputStream = new AudioInputStream(
                new ByteArrayInputStream(pcmData), format, lengthInFrames);
        AudioSystem.write(audioInputStream, fileType, baos);
        return baos.toByteArray();
    }

    private void transcribe(byte[] wavData) throws IOException {
        AgentConfig config = AgentConfig.getInstance();
        // Both names pass through getConfiguredSttModel, so an unsupported configured value is
        // replaced by its hard-coded default instead of failing.
        String sttModel = getConfiguredSttModel(config, "agent.stt.model", "gpt-4o-mini-transcribe");
        String fallbackModel = getConfiguredSttModel(config, "agent.stt.fallback_model", "whisper-1");

        try {
            processTranscription(wavData, sttModel);
            return;
        } catch (IOException e) {
            // The fallback runs at most once; if it also fails, its IOException propagates to
            // recordAndTranscribe.
            if (shouldTryFallback(e, sttModel, fallbackModel)) {
                logger.warning("STT model " + sttModel + " failed (" + e.getMessage() + "). Falling back to " + fallbackModel);
                processTranscription(wavData, fallbackModel);
            } else {
                throw e;
            }
        }
    }

    private void processTranscription(byte[] wavData, String sttModel) throws IOException {
        long startNs = System.currentTimeMillis();
        HttpPost postRequest = new HttpPost(apiUri);
        // apiKey is read from the OPENAI_TOKEN environment variable when the instance is created.
        postRequest.setHeader("Authorization", "Bearer " + apiKey);

        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

        builder.addBinaryBody("file", wavData, ContentType.create("audio/wav"), "audio.wav");
        builder.addTextBody("model", sttModel, ContentType.TEXT_PLAIN);
        // German is fixed as the language, and the domain prompt below adds names and game terms
        // to bias the output.
        builder.addTextBody("language", "de", ContentType.TEXT_PLAIN);

        // Domain prompt: steers transcription toward expected names and terms.
        String domainPrompt = "Doppelkopf Spielerfassung. "
                + "Spielernamen: Anna, Bert, Carla, Dieter, Emil, Frida, Gustav, Hanna, Ingo, Jana. "
                + "Spieltypen: Normal, Solo, Fleischlos, Hochzeit.";
        builder.addTextBody("prompt", domainPrompt, ContentType.TEXT_PLAIN);

        postRequest.setEntity(builder.build());

        try (CloseableHttpResponse response = client.execute(postRequest)) {

            String responseBody = EntityUtils.toString(response.getEntity());
            int statusCode = response.getStatusLine().getStatusCode();
            // A non-200 status becomes an IOException whose message carries the model name and
            // "HTTP <code>", which shouldTryFallback then inspects.
            if (statusCode != 200) {
                throw new IOException("STT request failed for model " + sttModel + ": HTTP " + statusCode + " - " + responseBody);
            }
            JSONObject jsonObject = new JSONObject(responseBody);
            // getString throws an unchecked JSONException if "text" is missing, and transcribe
            // does not catch that, so no fallback is tried.
            String text = jsonObject.getString("text");
            // Replace transcripts containing the "amara.org" subtitle credit with a hint
            if (text.toLowerCase().contains("amara.org")) {
                text = "Oops, kein Input fuer den Chat?";
            }
            long latencyMs = System.currentTimeMillis() - startNs;
            logger.info("STT transcription completed: model=" + sttModel
                    + ", latencyMs=" + latencyMs
                    + ", audioBytes=" + wavData.length
                    + ", transcriptChars=" + text.length());

            final String transcribedText = text;
            // UI updates are posted to the Swing event thread because this method runs on the
            // recording thread.
            SwingUtilities.invokeLater(() -> {
                Center.getInstance().getDokoApiPanel().getInputField().setText(transcribedText);
                Center.getInstance().getDokoApiClientLogic().sendUserRequest(transcribedText);
            });
        }
    }

    /**
     * Matches on the lowercased message text. The message built in processTranscription always
     * contains "model", so every non-200 response qualifies; connection errors qualify only if
     * their message contains one of the four phrases.
     */
    private boolean shouldTryFallback(IOException e, String primaryModel, String fallbackModel) {
        // No retry when the fallback equals the primary model, so the same failing model is not
        // called twice.
        if (fallbackModel == null || fallbackModel.equals(primaryModel)) {
            return false;
        }
        String message = e.getMessage();
        if (message == null) {
            return false;
        }
        String normalized = message.toLowerCase();
        return normalized.contains("http 400")
                || normalized.contains("http 404")
                || normalized.contains("model")
                || normalized.contains("invalid request");
    }

    private String getConfiguredSttModel(AgentConfig config, String key, String defaultValue) {
        String configured = config.getString(key, defaultValue);
        // Validation is left to ApiConstants; the defaultValue returned on failure is not checked
        // again.
        if (ApiConstants.isSupportedSttModel(configured)) {
            return configured;
        }

        logger.warning("Invalid STT model in config key " + key + ": " + configured + ". Falling back to " + defaultValue);
        return defaultValue;
    }

    private void saveAudioBeforeCompression(byte[] pcmData, AudioFormat format) throws IOException {
        // Creates gamestats/Audiofiles under the user home if needed; each file is named by the
        // current millisecond timestamp.
        Path audiofilesDirectory = Paths.get(System.getProperty("user.home"), "gamestats", "Audiofiles");
        Files.createDirectories(audiofilesDirectory);

        byte[] wavData = convertPcmToWav(pcmData, format);
        Path wavFilePath = Paths.get(audiofilesDirectory.toString(), "raw_audio_" + System.currentTimeMillis() + ".wav");
        Files.write(wavFilePath, wavData, StandardOpenOption.CREATE);
    }

    @Override
    public void run() {
        try {
            recordAndTranscribe();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                // Closing the client here means it cannot be reused, and Thread.start can only be
                // called once per instance, so each recording needs a new OpenAISTT.
                client.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }
}
