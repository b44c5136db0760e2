package util.ai;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import javazoom.jl.player.Player;

import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import util.ai.tts.TTSEngine;

/**
 * OpenAI TTS engine implementation using the TTSEngine interface.
 * Combines streaming capabilities with simple synchronous operations.
 * Supports both fast synchronous playback and advanced streaming features.
 */
public class OpenAITTS implements TTSEngine {
    /**
     * Read once when the class loads; null if the variable is unset, in which case isAvailable
     * reports false.
     */
    private static final String API_KEY = System.getenv("OPENAI_TOKEN");
    private static final String API_URL = util.api.ApiConstants.AUDIO_SPEECH_ENDPOINT;
    public static final String VOICE_FABLE = "fable";
    public static final String VOICE_NOVA = "nova";
    public static final String VOICE_ECHO = "echo";
    public static final String VOICE_ALLOY = "alloy";
    public static final String VOICE_ONYX = "onyx";
    public static final String VOICE_SHIMMER = "shimmer";
    private static final String MODEL_NAME_DEFAULT = "gpt-4o-mini-tts";

    private String text = "";
    /**
     * Used only by processTextInChunks; the other paths split at 300.
     */
    private int maxChunkSize = 200;
    private String currentVoice = VOICE_FABLE;
    /**
     * Shared by all instances. It runs chunk downloads, speak's streaming task and the sequential
     * playback chain. A cached pool adds threads on demand, so a playback task blocked in play()
     * does not hold back a download.
     */
    private static final ExecutorService executorService = Executors.newCachedThreadPool();
    private Map<Integer, byte[]> audioMap = new ConcurrentHashMap<>();
    /**
     * -1 means no chunk has been played yet; playIfNeeded plays index lastPlayedIndex + 1 next.
     */
    private volatile int lastPlayedIndex = -1;
    private volatile boolean playbackStopped = false;
    /**
     * Advanced by speak, so tasks belonging to an earlier request can tell they are stale.
     */
    private final AtomicInteger playbackGeneration = new AtomicInteger();
    /**
     * Static, so stopPlayback and stop() on any instance act on this one instance: the last to
     * call speak or speakSync, not necessarily the caller.
     */
    private static OpenAITTS currentActiveInstance = null;
    private CompletableFuture<Void> lastPlaybackFuture = CompletableFuture.completedFuture(null);
    private volatile javazoom.jl.player.Player activePlayer;
    
    private static final Logger logger = Logger.getLogger(OpenAITTS.class.getName());
    
    static {
        // At level WARNING the info and fine messages in this class are dropped; only warnings and
        // severe entries are logged.
        logger.setLevel(Level.WARNING);
    }

    public OpenAITTS() {
        logger.info("OpenAITTS engine initialized.");
    }

    /**
     * Sets the voice for speech synthesis.
     * 
     * @param voice the voice to use (e.g., "fable", "nova")
     */
    public void setVoice(String voice) {
        // Null or blank is ignored and the previous voice is kept. Other strings go to the API
        // unchecked, so the VOICE_ constants are not enforced. Requests built afterwards use the
        // new voice, including chunks of a running call that have not been sent yet.
        if (voice != null && !voice.trim().isEmpty()) {
            this.currentVoice = voice;
            logger.info("TTS-Stimme gesetzt auf: " + voice);
        }
    }

    /**
     * Gets the current voice used for speech synthesis.
     * 
     * @return the current voice
     */
    public String getVoice() {
        return currentVoice;
    }

    /**
     * Synchronously speaks the provided text.
     * Fast and simple approach for immediate playback.
     * 
     * @param text the text to be spoken
     * @throws TTSEngineException if the TTS engine encounters an error
     */
    public synchronized void speakSync(String text) throws TTSEngineException {
        // Holds this instance's monitor until all audio has finished, so speak on the same
        // instance waits behind it. Blank input returns before anything is stopped.
        if (text == null || text.trim().isEmpty()) {
            logger.warning("SpeakSync called with null or empty text.");
            return;
        }

        // Stop any ongoing playback
        stopPlayback();
        
        // Reset playback state
        audioMap.clear();
        lastPlayedIndex = -1;
        playbackStopped = false;
        
        // Reset the playback future
        lastPlaybackFuture = CompletableFuture.completedFuture(null);
        
        // Set as current active instance
        synchronized (OpenAITTS.class) {
            currentActiveInstance = this;
        }

        // Any input containing "amara.org", in any letter case, is replaced in full by a fixed
        // German reply. Otherwise umlauts are transliterated.
        String processedText = text.toLowerCase().contains("amara.org") ?
            "mmmh, einfach nur Stille? Du musst mir schon was sagen!" :
            umlautConverter(text);

        logger.info("SpeakSync: Starte vollständig synchrone TTS-Verarbeitung...");

        try {
            // The threshold is measured after transliteration, which can lengthen the text: 299
            // characters with two "ß" become 301 and take the chunked path.
            if (processedText.length() <= 300) {
                // Short text: single synchronous request
                logger.info("SpeakSync: Kurzer Text, verwende einzelne Anfrage");
                processSingleTextSync(processedText);
            } else {
                // Long text: sequential chunk processing
                logger.info("SpeakSync: Langer Text, verwende sequentielle Chunk-Verarbeitung");
                processChunksSequentially(processedText);
            }
            logger.info("SpeakSync: TTS-Verarbeitung vollständig abgeschlossen");
        } catch (Exception e) {
            logger.severe("Error during synchronous TTS processing: " + e.getMessage());
            throw new TTSEngineException("Synchronous TTS processing failed", e);
        }
    }

    /**
     * Processes a single text synchronously using the TTS API.
     * 
     * @param text the text to process
     * @throws Exception if there's an error during API communication or playback
     */
    private void processSingleTextSync(String text) throws Exception {
        // Uses a new HTTP client per request, closed together with the response. A non-200 status
        // is raised with its body and reaches the caller as TTSEngineException.
        try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
            HttpPost httpPost = new HttpPost(API_URL);
            httpPost.setHeader("Authorization", "Bearer " + API_KEY);
            httpPost.setHeader("Content-Type", "application/json; charset=UTF-8");

            JSONObject json = new JSONObject();
            json.put("input", sanitizeTextForTTS(text));
            json.put("speed", 1.1);
            json.put("voice", currentVoice);
            json.put("model", MODEL_NAME_DEFAULT);

            httpPost.setEntity(new StringEntity(json.toString(), "UTF-8"));

            try (CloseableHttpResponse response = httpClient.execute(httpPost)) {
                int statusCode = response.getStatusLine().getStatusCode();
                if (statusCode != 200) {
                    String errorBody = EntityUtils.toString(response.getEntity());
                    throw new Exception("TTS-API Fehler (Status " + statusCode + "): " + errorBody);
                }

                byte[] audioData = EntityUtils.toByteArray(response.getEntity());
                logger.info("SpeakSync: Spiele einzelnen Chunk mit " + audioData.length + " Bytes ab...");
                playSoundSync(audioData);
                logger.info("SpeakSync: Einzelner Chunk vollständig abgespielt");
            }
        }
    }

    /**
     * Processes text chunks sequentially for long texts.
     * Uses parallel API calls with parallel downloads, then plays sequentially.
     * 
     * @param text the text to process in chunks
     * @throws Exception if there's an error during processing
     */
    private void processChunksSequentially(String text) throws Exception {
        // Split text into chunks
        List<String> chunks = splitTextIntoChunks(text, 300);
        logger.info("SpeakSync: Text in " + chunks.size() + " Chunks aufgeteilt");

        // Create parallel API calls for all chunks
        List<CompletableFuture<byte[]>> audioFutures = new ArrayList<>();
        
        // All chunk requests start at once on the shared pool before any playback, and each closes
        // its own client. A failed or non-200 chunk yields null instead of failing the whole call.
        for (int i = 0; i < chunks.size(); i++) {
            final int chunkIndex = i;
            final String chunk = chunks.get(i);
            
            CompletableFuture<byte[]> audioFuture = CompletableFuture.supplyAsync(() -> {
                logger.info("SpeakSync: Lade Chunk " + (chunkIndex + 1) + "/" + chunks.size() + " parallel: " + 
                           chunk.substring(0, Math.min(30, chunk.length())) + "...");
                
                try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
                    HttpPost httpPost = new HttpPost(API_URL);
                    httpPost.setHeader("Authorization", "Bearer " + API_KEY);
                    httpPost.setHeader("Content-Type", "application/json; charset=UTF-8");

                    JSONObject json = new JSONObject();
                    json.put("input", sanitizeTextForTTS(chunk));
                    json.put("speed", 1.1);
                    json.put("voice", currentVoice);
                    json.put("model", MODEL_NAME_DEFAULT);

                    httpPost.setEntity(new StringEntity(json.toString(), "UTF-8"));

                    try (CloseableHttpResponse response = httpClient.execute(httpPost)) {
                        int statusCode = response.getStatusLine().getStatusCode();
                        if (statusCode != 200) {
                            String errorBody = EntityUtils.toString(response.getEntity());
                            logger.severe("SpeakSync: API-Fehler bei Chunk " + (chunkIndex + 1) + " (Status " + statusCode + "): " + errorBody);
                            return null; // Return null for failed chunks
                        }

                        byte[] audioData = EntityUtils.toByteArray(response.getEntity());
                        logger.info("SpeakSync: Chunk " + (chunkIndex + 1) + " geladen: " + audioData.length + " Bytes");
                        return audioData;
                    }
                } catch (Exception e) {
                    logger.severe("SpeakSync: Fehler beim Laden von Chunk " + (chunkIndex + 1) + ": " + e.getMessage());
                    return null; // Return null for failed chunks
                }
            }, executorService);
            
            audioFutures.add(audioFuture);
        }

        logger.info("SpeakSync: Alle " + chunks.size() + " API-Anfragen parallel gesendet");

        // Play chunks sequentially as they become available
        for (int i = 0; i < audioFutures.size(); i++) {
            // Futures are awaited in index order, so chunk i plays as soon as it has arrived while
            // later chunks keep downloading. A null or empty result is skipped, leaving a gap in
            // the spoken text, and a playback error moves on to the next chunk.
            try {
                logger.info("SpeakSync: Warte auf Chunk " + (i + 1) + "/" + chunks.size() + "...");
                
                // Wait for this specific chunk to be ready
                byte[] audioData = audioFutures.get(i).get();
                
                if (audioData != null && audioData.length > 0) {
                    logger.info("SpeakSync: Spiele Chunk " + (i + 1) + " mit " + audioData.length + " Bytes ab...");
                    playSoundSync(audioData);
                    logger.info("SpeakSync: Chunk " + (i + 1) + " vollständig abgespielt");
                } else {
                    logger.warning("SpeakSync: Chunk " + (i + 1) + " übersprungen (keine Audio-Daten)");
                }
            } catch (Exception e) {
                logger.severe("SpeakSync: Fehler beim Abspielen von Chunk " + (i + 1) + ": " + e.getMessage());
                // Continue with next chunk
            }
        }

        logger.info("SpeakSync: Alle " + chunks.size() + " Chunks vollständig verarbeitet");
    }

    /**
     * Synchronously plays a chunk of sound data.
     * 
     * @param audioData the audio data to be played
     * @throws Exception if an error occurs during playback
     */
    private void playSoundSync(byte[] audioData) throws Exception {
        // Plays on the calling thread and returns only when the clip ends. This Player is not
        // stored in activePlayer, so stopPlayback does not reach it.
        try {
            Player player = new Player(new ByteArrayInputStream(audioData));
            player.play();
        } catch (Exception e) {
            // Handle specific MP3 playback errors gracefully
            if (e.getMessage() != null && e.getMessage().contains("No line matching interface SourceDataLine")) {
                logger.warning("SpeakSync: Audio-Wiedergabe nicht möglich (keine kompatible Audioquelle): " + e.getMessage());
                // Continue execution instead of failing
            } else {
                throw e; // Re-throw other MP3 errors
            }
        }
    }

    /**
     * Converts the given text into speech using the OpenAI TTS service and
     * streams the audio output.
     * 
     * @param text the text to be spoken
     * @throws TTSEngineException if the TTS engine encounters an error
     */
    @Override
    public synchronized void speak(String text) throws TTSEngineException {
        // Blank input returns before current playback is stopped.
        if (text == null || text.trim().isEmpty()) {
            logger.warning("Speak called with null or empty text.");
            return;
        }

        // Stop any ongoing playback
        stopPlayback();
        
        // Reset playback state
        audioMap.clear();
        // stopPlayback has just set playbackStopped. It must be cleared after that call, or
        // playSound would drop every chunk of this request.
        lastPlayedIndex = -1;
        playbackGeneration.incrementAndGet();
        playbackStopped = false;
        
        // Set as current active instance
        synchronized (OpenAITTS.class) {
            // Registering here lets the static stopPlayback reach this instance. Only one instance
            // is tracked: the last one to speak.
            currentActiveInstance = this;
        }

        String processedText = text.toLowerCase().contains("amara.org") ?
            "mmmh, einfach nur Stille? Du musst mir schon was sagen!" :
            umlautConverter(text);

        // Start the TTS processing asynchronously but don't wait for completion
        // The streaming process will handle chunk-by-chunk playback
        executorService.submit(() -> {
            try {
                // speak has already returned by now. Failures are only logged and never reach the
                // caller.
                streamTextToSpeech(processedText);
            } catch (Exception e) {
                logger.severe("Error during TTS processing: " + e.getMessage());
            }
        });
    }

    /**
     * Checks if the TTS engine is available and properly configured.
     * 
     * @return true if the engine is available, false otherwise
     */
    @Override
    public boolean isAvailable() {
        // Only checks that OPENAI_TOKEN is set and not blank; the API is not contacted.
        return API_KEY != null && !API_KEY.trim().isEmpty();
    }

    /**
     * Stops any ongoing speech playback.
     */
    @Override
    public void stop() {
        stopPlayback();
    }

    /**
     * Converts German umlauts and special characters to their ASCII equivalents.
     * 
     * @param input the input string containing umlauts
     * @return the string with umlauts converted to ASCII equivalents
     */
    public static String umlautConverter(String input) {
        if (input == null) return null;
        
        // Only the listed characters are mapped; other accented letters, such as uppercase É, pass
        // through. The replacements do not overlap, so their order does not matter. Each ä, ö, ü
        // or ß adds one character.
        return input
            .replace("ä", "ae")
            .replace("ö", "oe")
            .replace("ü", "ue")
            .replace("Ä", "Ae")
            .replace("Ö", "Oe")
            .replace("Ü", "Ue")
            .replace("ß", "ss")
            .replace("é", "e")
            .replace("è", "e")
            .replace("ê", "e")
            .replace("à", "a")
            .replace("á", "a")
            .replace("ç", "c")
            .replace("ñ", "n");
    }

    /**
     * Splits the text into chunks based on the maximum chunk size and sentence
     * boundaries.
     * 
     * @param text the input text to be split into chunks
     * @param maxChunkSize the maximum size of each chunk
     * @return a list of text chunks
     */
    private List<String> splitTextIntoChunks(String text, int maxChunkSize) {
        // Returns trimmed, non-empty chunks. Blank or whitespace-only text gives an empty list.
        List<String> chunks = new ArrayList<>();
        int textLength = text.length();
        int start = 0;

        while (start < textLength) {
            // Skip leading whitespace
            while (start < textLength && Character.isWhitespace(text.charAt(start))) {
                start++;
            }
            if (start >= textLength) break;

            // If remaining text is smaller than max chunk size, add it as final chunk
            int remainingLength = textLength - start;
            if (remainingLength <= maxChunkSize) {
                chunks.add(text.substring(start, textLength).trim());
                break;
            }

            // Calculate the end of the current chunk
            int end = start + maxChunkSize;
            if (end > textLength) {
                end = textLength;
            }

            // Try to find the last sentence boundary in this range
            int sentenceEnd = findLastSentenceBoundary(text, start, end);
            int wordBoundary = findLastWordBoundary(text, start, end);

            int splitPos;
            // The last sentence terminator in the range wins over any later word boundary, even if
            // it sits near start: a range with "Ja." at its beginning and no other terminator
            // yields a three-character chunk. Without either boundary, the text is cut at exactly
            // maxChunkSize characters, possibly inside a word. Every candidate lies after start,
            // because start is never whitespace here, so the loop always advances.
            if (sentenceEnd != -1) {
                splitPos = sentenceEnd;
            } else if (wordBoundary != -1) {
                splitPos = wordBoundary;
            } else {
                // No suitable boundary found, just cut at max chunk size
                splitPos = end;
            }

            // Extract and add the chunk
            String chunk = text.substring(start, splitPos).trim();
            if (!chunk.isEmpty()) {
                chunks.add(chunk);
            }

            // Move start position forward
            start = splitPos;
        }

        return chunks;
    }

    /**
     * Finds the last sentence boundary (period, exclamation mark, question mark,
     * etc.) in the given range.
     * 
     * @param text the input text
     * @param start the start index of the range
     * @param end the end index of the range
     * @return the index of the last sentence boundary, or -1 if not found
     */
    private int findLastSentenceBoundary(String text, int start, int end) {
        // Search backwards for sentence-ending punctuation
        for (int i = end - 1; i >= start; i--) {
            char c = text.charAt(i);
            if (isSentenceTerminator(c)) {
                // Include any closing punctuation like quotes or brackets
                int splitPos = i + 1;
                // Trailing quotes and brackets are pulled into the chunk and may run past end, up
                // to the text length. With start 0 and end 300, a "." at 298, a quote at 299 and
                // ")" at 300 put the split at 301, so a chunk can exceed maxChunkSize.
                while (splitPos < text.length() && isClosingPunctuation(text.charAt(splitPos))) {
                    splitPos++;
                }
                return splitPos;
            }
        }
        return -1;
    }

    /**
     * Finds the last word boundary (whitespace) in the given range.
     * 
     * @param text the input text
     * @param start the start index of the range
     * @param end the end index of the range
     * @return the index of the last whitespace character, or -1 if not found
     */
    private int findLastWordBoundary(String text, int start, int end) {
        // Search backwards for whitespace
        for (int i = end - 1; i >= start; i--) {
            if (Character.isWhitespace(text.charAt(i))) {
                // The split falls on the whitespace itself. substring excludes it, and the next
                // pass skips it.
                return i; // Split at the whitespace position
            }
        }
        return -1;
    }

    /**
     * Checks if a character is a sentence terminator (period, exclamation mark,
     * question mark, etc.).
     * 
     * @param c the character to check
     * @return true if the character is a sentence terminator, false otherwise
     */
    private boolean isSentenceTerminator(char c) {
        // ';' and ':' also count, as does any '.', including one inside a number like "3.5", so a
        // chunk can end mid-sentence.
        return c == '.' || c == '!' || c == '?' || c == ';' || c == ':';
    }

    /**
     * Checks if a character is closing punctuation (quotes, brackets, etc.).
     * 
     * @param c the character to check
     * @return true if the character is closing punctuation, false otherwise
     */
    private boolean isClosingPunctuation(char c) {
        return c == '"' || c == '\'' || c == ')' || c == ']' || c == '}';
    }

    public void run() {
        // Clears the stop flag so playSound accepts chunks. It does not register this instance as
        // active, so stopPlayback reaches it only if it already is the active one.
        playbackStopped = false;
        
        streamTextToSpeech(this.text);
    }

    /**
     * Processes the given text in chunks, requesting each chunk separately.
     * 
     * @param text the input text to be processed
     */
    public void processTextInChunks(String text) {
        // Chunk 0 is requested on the caller's thread, so this method blocks for that request. The
        // rest run on the pool and play through playIfNeeded in index order. This path splits at
        // maxChunkSize (200), not 300, and starts from an empty audioMap and lastPlayedIndex -1.
        audioMap.clear();
        lastPlayedIndex = -1;
        List<String> textChunks = splitTextIntoChunks(text, maxChunkSize);

        if (!textChunks.isEmpty()) {
            textToSpeech(textChunks.get(0), 0);
        }

        // The first chunk has already been requested above
        for (int i = 1; i < textChunks.size(); i++) {
            final int currentIndex = i;
            CompletableFuture.runAsync(() -> {
                textToSpeech(textChunks.get(currentIndex), currentIndex);
            }, executorService);
        }
    }

    /**
     * Converts the given text to speech using the OpenAI API.
     * 
     * @param textChunk the text chunk to be converted to speech
     * @param index the index of the text chunk
     */
    private void textToSpeech(String textChunk, int index) {
        // Unlike the other request paths, the input is sent as given without sanitizing, and
        // errors go to standard error instead of the logger.
        try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
            HttpPost httpPost = new HttpPost(API_URL);
            httpPost.setHeader("Authorization", "Bearer " + API_KEY);
            httpPost.setHeader("Content-Type", "application/json");

            JSONObject json = new JSONObject();
            json.put("input", textChunk);
            json.put("speed", 1.1);
            json.put("voice", currentVoice);
            json.put("model", MODEL_NAME_DEFAULT);
            String jsonInputString = json.toString();

            StringEntity entity = new StringEntity(jsonInputString, "UTF-8");
            httpPost.setEntity(entity);

            try (CloseableHttpResponse response = httpClient.execute(httpPost)) {
                handleResponse(response, index);
            }
        } catch (Exception e) {
            System.err.println("Ein Fehler ist aufgetreten: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Streams the text-to-speech conversion process using chunk-based queue approach.
     * First chunk plays immediately, subsequent chunks are queued.
     * For long texts, waits for all audio to finish playing before returning.
     * 
     * @param text the input text to be converted to speech
     */
    private void streamTextToSpeech(String text) {
        try {
            // Long texts are split into chunks, short texts are sent in one request
            if (text.length() > 300) {
                logger.info("Text exceeds safe limit, splitting into chunks: " + text.length() + " characters");
                
                // Split text into chunks
                List<String> chunks = splitTextIntoChunks(text, 300);
                int totalChunks = chunks.size();
                final int generation = playbackGeneration.get();
                logger.info("Text in " + totalChunks + " Chunks aufgeteilt");
                
                // Process first chunk immediately
                String firstChunk = chunks.get(0);
                // The first chunk is fetched and queued before any other request starts, so audio
                // can begin while the rest download. If it fails, the whole text goes through
                // simpleTTS instead, cut to 500 characters.
                logger.info("Verarbeite ersten Chunk sofort: " + firstChunk.substring(0, Math.min(20, firstChunk.length())) + "...");
                
                try {
                    try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
                        HttpPost httpPost = new HttpPost(API_URL);
                        httpPost.setHeader("Authorization", "Bearer " + API_KEY);
                        httpPost.setHeader("Content-Type", "application/json; charset=UTF-8");

                        JSONObject json = new JSONObject();
                        json.put("input", sanitizeTextForTTS(firstChunk));
                        json.put("speed", 1.1);
                        json.put("voice", currentVoice);
                        json.put("model", MODEL_NAME_DEFAULT);

                        httpPost.setEntity(new StringEntity(json.toString(), "UTF-8"));

                        try (CloseableHttpResponse response = httpClient.execute(httpPost)) {
                            int statusCode = response.getStatusLine().getStatusCode();
                            if (statusCode != 200) {
                                String errorBody = EntityUtils.toString(response.getEntity());
                                logger.severe("TTS-API Fehler beim ersten Chunk (Status " + statusCode + "): " + errorBody);
                                // Fallback: try the original text as single chunk
                                logger.info("Fallback: Versuche TTS ohne Chunking...");
                                simpleTTS(text);
                                return;
                            }

                            byte[] firstAudioBytes = EntityUtils.toByteArray(response.getEntity());
                            logger.info("Erster Chunk mit " + firstAudioBytes.length + " Bytes empfangen, spiele sofort ab");
                            
                            // Play first chunk immediately
                            playSound(firstAudioBytes);
                            // The player thread starts at index 1, so storing chunk 0 here does
                            // not queue it twice.
                            audioMap.put(0, firstAudioBytes);
                        }
                    }
                } catch (Exception e) {
                    logger.severe("Fehler beim Verarbeiten des ersten Chunks: " + e.getMessage());
                    // Fallback to simple TTS
                    logger.info("Fallback: Versuche einfaches TTS...");
                    simpleTTS(text);
                    return;
                }
                
                // Now create a queue for remaining chunks
                AtomicInteger completedChunks = new AtomicInteger(1); // Start at 1 since first chunk is done
                AtomicInteger finishedDownloads = new AtomicInteger(0);
                
                // Create a thread to play chunks in order as they become available
                Thread playerThread = new Thread(() -> {
                    // Hands chunks to playSound in index order, polling every 50 ms for the next
                    // one. It leaves once every index has been handed over or skipped after all
                    // downloads ended without it, or once playback is stopped or a newer speak
                    // has started.
                    int nextChunkToPlay = 1; // Start with chunk 1 (second chunk)
                    
                    while (nextChunkToPlay < totalChunks && !playbackStopped) {
                        // Wait for the next chunk to be available
                        while (!audioMap.containsKey(nextChunkToPlay) && !playbackStopped
                                && generation == playbackGeneration.get()
                                && finishedDownloads.get() < totalChunks - 1) {
                            try {
                                Thread.sleep(50); // Small wait to prevent busy waiting
                            } catch (InterruptedException e) {
                                Thread.currentThread().interrupt();
                                return;
                            }
                        }
                        
                        if (playbackStopped || generation != playbackGeneration.get()) break;
                        
                        // Play the chunk
                        byte[] audioBytes = audioMap.get(nextChunkToPlay);
                        // ConcurrentHashMap holds no null values, so null here means stopPlayback
                        // cleared the map between the check and the get, or the chunk failed. The
                        // index is advanced only once all downloads have ended; otherwise the wait
                        // repeats.
                        if (audioBytes != null) {
                            logger.info("Queueing Chunk " + nextChunkToPlay + " von " + totalChunks + " für Wiedergabe");
                            playSound(audioBytes);
                            
                            // Brief pause between chunks
                            try {
                                // This delays handing over the next chunk, not the audio itself.
                                // playSound returns at once, so the pause is audible only if the
                                // previous chunk has already finished.
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                Thread.currentThread().interrupt();
                                return;
                            }
                            
                            nextChunkToPlay++;
                        } else {
                            logger.warning("Audio-Daten für Chunk " + nextChunkToPlay + " sind null!");
                            if (finishedDownloads.get() >= totalChunks - 1) {
                                nextChunkToPlay++;
                            }
                        }
                    }
                    
                    logger.info("Alle Chunks in die Wiedergabe-Queue eingereiht");
                });
                
                playerThread.start();
                
                // Start processing remaining chunks in background
                List<CompletableFuture<Void>> futures = new ArrayList<>();
                
                // The remaining chunks all start at once. A failed chunk is logged and never
                // stored in audioMap.
                for (int i = 1; i < chunks.size(); i++) {
                    final int chunkIndex = i;
                    final String chunk = chunks.get(i);
                    
                    CompletableFuture<Void> future = CompletableFuture.runAsync(() -> {
                        logger.info("STARTE Verarbeitung von Chunk " + chunkIndex + ": " + chunk.substring(0, Math.min(30, chunk.length())) + "...");
                        
                        try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
                            HttpPost httpPost = new HttpPost(API_URL);
                            httpPost.setHeader("Authorization", "Bearer " + API_KEY);
                            httpPost.setHeader("Content-Type", "application/json; charset=UTF-8");

                            JSONObject json = new JSONObject();
                            json.put("input", sanitizeTextForTTS(chunk));
                            json.put("speed", 1.1);
                            json.put("voice", currentVoice);
                            json.put("model", MODEL_NAME_DEFAULT);

                            logger.info("Sende API-Anfrage für Chunk " + chunkIndex + " mit Stimme: " + currentVoice);
                            httpPost.setEntity(new StringEntity(json.toString(), "UTF-8"));

                            try (CloseableHttpResponse response = httpClient.execute(httpPost)) {
                                int statusCode = response.getStatusLine().getStatusCode();
                                if (statusCode != 200) {
                                    String errorBody = EntityUtils.toString(response.getEntity());
                                    logger.severe("TTS-API Fehler bei Chunk " + chunkIndex + " (Status " + statusCode + "): " + errorBody);
                                    return;
                                }

                                byte[] audioBytes = EntityUtils.toByteArray(response.getEntity());
                                logger.info("ERFOLG: Chunk " + chunkIndex + " mit " + audioBytes.length + " Bytes empfangen");
                                
                                // Store audio data for this chunk unless a newer request has started
                                synchronized (this) {
                                    if (generation == playbackGeneration.get()) {
                                        audioMap.put(chunkIndex, audioBytes);
                                    }
                                }
                                logger.info("Chunk " + chunkIndex + " in audioMap gespeichert");
                                completedChunks.incrementAndGet();
                            }
                        } catch (Exception e) {
                            logger.severe("FEHLER beim Verarbeiten von Chunk " + chunkIndex + ": " + e.getMessage());
                            e.printStackTrace();
                        } finally {
                            finishedDownloads.incrementAndGet();
                        }
                    }, executorService);
                    
                    futures.add(future);
                }
                
                // Wait for all background processing to complete
                CompletableFuture<Void> allFutures = CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]));
                // Order matters here. First the downloads finish, then the player thread has
                // handed every chunk to playSound, then the chain is awaited, so this pool task
                // returns only after the last chunk has played. Download failures are caught
                // inside each task, so this join does not throw on them.
                allFutures.join();
                
                // Wait for the player thread to finish
                playerThread.join();
                
                // Wait for all audio to actually finish playing
                if (lastPlaybackFuture != null) {
                    try {
                        logger.info("Warte auf vollständige Audio-Wiedergabe aller Chunks...");
                        lastPlaybackFuture.join();
                        logger.info("Alle Chunks vollständig abgespielt - Streaming abgeschlossen");
                    } catch (Exception e) {
                        logger.warning("Fehler beim Warten auf Wiedergabe-Abschluss: " + e.getMessage());
                    }
                } else {
                    logger.warning("lastPlaybackFuture ist null - keine Wiedergabe-Synchronisation möglich");
                }
                
            } else {
                // For short text, use direct processing
                try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
                    HttpPost httpPost = new HttpPost(API_URL);
                    httpPost.setHeader("Authorization", "Bearer " + API_KEY);
                    httpPost.setHeader("Content-Type", "application/json; charset=UTF-8");

                    JSONObject json = new JSONObject();
                    json.put("input", sanitizeTextForTTS(text));
                    json.put("speed", 1.1);
                    json.put("voice", currentVoice);
                    json.put("model", MODEL_NAME_DEFAULT);

                    httpPost.setEntity(new StringEntity(json.toString(), "UTF-8"));

                    try (CloseableHttpResponse response = httpClient.execute(httpPost)) {
                        int statusCode = response.getStatusLine().getStatusCode();
                        if (statusCode != 200) {
                            String errorBody = EntityUtils.toString(response.getEntity());
                            logger.severe("TTS-API Fehler für kurzen Text (Status " + statusCode + "): " + errorBody);
                            return;
                        }

                        byte[] audioBytes = EntityUtils.toByteArray(response.getEntity());
                        logger.info("Einzelner Chunk mit " + audioBytes.length + " Bytes empfangen, spiele ab...");
                        
                        // Queue the audio for playback
                        playSound(audioBytes);
                    } catch (Exception e) {
                        logger.severe("Fehler beim Verarbeiten der kurzen Text-Antwort: " + e.getMessage());
                    }
                }
            }
        } catch (Exception e) {
            logger.severe("Fehler beim Streaming von TTS: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Handles the response from the API.
     * 
     * @param response the response from the API
     * @param index the index of the text chunk
     * @throws IOException if an I/O error occurs
     */
    private void handleResponse(CloseableHttpResponse response, int index) throws IOException {
        int statusCode = response.getStatusLine().getStatusCode();
        if (statusCode != 200) {
            throw new HttpResponseException(statusCode, 
                "HTTP-Fehler: " + response.getStatusLine().getReasonPhrase() + "\nResponse Body: " + EntityUtils.toString(response.getEntity()));
        }
        
        byte[] audioBytes = EntityUtils.toByteArray(response.getEntity());
        audioMap.put(index, audioBytes);
        playIfNeeded(index);
    }

    /**
     * Plays the next audio chunk if it's available and not already played.
     * This method handles sequential playback with proper synchronization.
     * 
     * @param index the index of the text chunk to be played
     */
    private synchronized void playIfNeeded(int index) {
        // Try to play the next chunk in sequence
        while (audioMap.containsKey(lastPlayedIndex + 1) && !playbackStopped) {
            // Plays only the unbroken run of indices after lastPlayedIndex, so chunks that arrive
            // early wait. With arrivals 2, 0, 1 starting from -1: nothing plays after 2, chunk 0
            // plays after 0, then chunks 1 and 2 play after 1. The method is synchronized so two
            // download threads cannot both advance the index.
            lastPlayedIndex++;
            playSound(audioMap.get(lastPlayedIndex));
        }
    }

    /**
     * Queues a chunk of sound data for sequential asynchronous playback.
     * 
     * @param audioData the audio data to be played
     */
    private synchronized void playSound(byte[] audioData) {
        // Check if playback has been stopped before queuing new audio
        if (playbackStopped) {
            logger.info("Playback stopped - skipping enqueued chunk");
            return;
        }
        
        try {
            // Each chunk is chained onto the previous playback future, so chunks play strictly one
            // after another in call order even though each runs on the pool. This method returns
            // as soon as the task is queued, not when the audio ends.
            logger.info("Queueing Audio-Chunk für Wiedergabe: " + audioData.length + " bytes");
            
            // Chain the new chunk to the last playback future to ensure sequential playback
            final int generation = playbackGeneration.get();
            lastPlaybackFuture = lastPlaybackFuture.thenRunAsync(() -> {
                // Check again if playback was stopped while waiting in the queue
                if (playbackStopped || generation != playbackGeneration.get()) {
                    // A task queued before a stop skips itself instead of playing.
                    logger.info("Playback stopped before chunk start - skipping");
                    return;
                }
                
                Player player = null;
                try {
                    logger.info("STARTE Wiedergabe von Audio-Chunk: " + audioData.length + " bytes");
                    player = new Player(new ByteArrayInputStream(audioData));
                    // Set before play() so stopPlayback can close the player from another thread
                    // mid-clip.
                    activePlayer = player; // Store for potential stopping
                    player.play();
                    logger.info("BEENDET Wiedergabe von Audio-Chunk: " + audioData.length + " bytes");
                } catch (Exception e) {
                    // Handle specific MP3 playback errors gracefully without stopping entire TTS
                    if (e.getMessage() != null && e.getMessage().contains("No line matching interface SourceDataLine")) {
                        logger.warning("Audio-Wiedergabe nicht möglich (keine kompatible Audioquelle): " + e.getMessage());
                        logger.info("Audio wird übersprungen - keine kompatible Audioquelle verfügbar");
                    } else {
                        logger.warning("Problem bei der Audio-Wiedergabe: " + e.getMessage());
                        e.printStackTrace();
                    }
                } finally {
                    // Clean up resources properly
                    if (player != null) {
                        try {
                            player.close();
                        } catch (Exception e) {
                            logger.fine("Fehler beim Schließen des Players: " + e.getMessage());
                        }
                    }
                    activePlayer = null;
                }
            }, executorService);
            
            logger.info("Audio-Chunk erfolgreich in Queue eingereiht");
        } catch (Exception e) {
            logger.severe("Fehler beim Abspielen des Sounds: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Sanitizes text for TTS API by removing invalid characters and formatting issues.
     * 
     * @param text the input text to sanitize
     * @return the sanitized text suitable for TTS API
     */
    private String sanitizeTextForTTS(String text) {
        if (text == null) return "";
        
        return text
            // Remove null bytes
            .replace("\0", "")
            // Replace line breaks and tabs with spaces
            .replace("\r\n", " ")
            .replace("\r", " ")
            .replace("\n", " ")
            .replace("\t", " ")
            // Remove multiple consecutive spaces
            .replaceAll("\\s+", " ")
            // Trim leading/trailing whitespace
            .trim()
            // Remove remaining non-whitespace control characters
            .replaceAll("[\\p{Cntrl}&&[^\\s]]", "");
    }

    /**
     * Fallback method for simple TTS when chunk processing fails.
     * 
     * @param text the text to process
     */
    private void simpleTTS(String text) {
        try {
            String sanitizedText = sanitizeTextForTTS(text);
            
            // Limit text length for simple TTS
            if (sanitizedText.length() > 500) {
                // 497 characters plus "..." keeps the fallback input at exactly 500.
                sanitizedText = sanitizedText.substring(0, 497) + "...";
                logger.info("Text auf 500 Zeichen gekürzt für Fallback-TTS");
            }
            
            try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
                HttpPost httpPost = new HttpPost(API_URL);
                httpPost.setHeader("Authorization", "Bearer " + API_KEY);
                httpPost.setHeader("Content-Type", "application/json; charset=UTF-8");

                JSONObject json = new JSONObject();
                json.put("input", sanitizedText);
                json.put("speed", 1.1);
                json.put("voice", currentVoice);
                json.put("model", MODEL_NAME_DEFAULT);

                httpPost.setEntity(new StringEntity(json.toString(), "UTF-8"));

                try (CloseableHttpResponse response = httpClient.execute(httpPost)) {
                    int statusCode = response.getStatusLine().getStatusCode();
                    if (statusCode != 200) {
                        String errorBody = EntityUtils.toString(response.getEntity());
                        logger.severe("TTS-API Fehler im Fallback (Status " + statusCode + "): " + errorBody);
                        return;
                    }

                    byte[] audioBytes = EntityUtils.toByteArray(response.getEntity());
                    logger.info("Fallback TTS mit " + audioBytes.length + " Bytes empfangen, spiele ab");
                    
                    // Queue the audio for playback
                    playSound(audioBytes);
                }
            }
        } catch (Exception e) {
            logger.severe("Fehler beim Fallback-TTS: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Stops any ongoing playback of the current active OpenAITTS instance.
     * This method clears all queued audio chunks and stops current playback.
     */
    public static void stopPlayback() {
        OpenAITTS instance = currentActiveInstance;
        if (instance != null) {
            // Acts only on the instance last registered by speak or speakSync. Queued playback
            // tasks check this flag and skip themselves, and playSound refuses new chunks while it
            // is set.
            instance.playbackStopped = true;
            instance.audioMap.clear();
            
            // Reset the playback chain
            instance.lastPlaybackFuture = CompletableFuture.completedFuture(null);
            
            // Stop the currently active player immediately
            javazoom.jl.player.Player currentPlayer = instance.activePlayer;
            // The chain was replaced above, so audio queued after this starts on a fresh completed
            // future and does not wait behind the old tasks. Closing the player ends its blocking
            // play() on the playback thread, whose finally block also clears activePlayer.
            if (currentPlayer != null) {
                try {
                    currentPlayer.close();
                } catch (Exception e) {
                    logger.fine("Fehler beim Stoppen der TTS-Wiedergabe: " + e.getMessage());
                } finally {
                    instance.activePlayer = null;
                }
            }
        }
    }

}
