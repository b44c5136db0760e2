/*
 * Bridges a chat UI and a voice client to the OpenAI chat API through one shared, lazily created
 * instance. A typed request is validated, added to the ConversationManager history and sent on a
 * background thread. The answer is parsed, pushed to every registered ApiClientUIListener, spoken
 * through the TTS engine and checked for a game-entry approval. Requests go out under a real model
 * name, with model-specific parameters merged in, and are retried once with a configured fallback
 * model when the error looks like a model-access problem. Voice commands use a separate one-off
 * conversation and always come back as a JSON string that carries an "approved" field.
 */
package util.api;

import controller.VoiceMessageOrder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

import util.ai.OpenAITTS;
import util.ai.agent.AgentConfig;
import util.ai.commentgeneration.ConversationManager;
import util.ai.commentgeneration.JsonHelper;
import util.ai.tts.TTSEngine;

public class DokoApiClient implements ApiClient {

    private static final Logger logger = Logger.getLogger(DokoApiClient.class.getName());
    /**
     * Declared volatile so the double-checked locking in both getInstance overloads never hands
     * out a half-built object to another thread.
     */
    private static volatile DokoApiClient instance;
    private final OpenAIApiService apiService;
    private final ConversationManager conversationManager;
    /**
     * UI listeners in registration order; duplicates and null are kept out by addUIListener, and
     * each notify method loops over a copy of this list.
     */
    private final List<ApiClientUIListener> listeners = new ArrayList<>();
    private final List<ModelChangeListener> modelChangeListeners = new ArrayList<>();
    /**
     * Set only in the constructors; sprachAusgabe skips speech when it is null or reports itself
     * unavailable.
     */
    private TTSEngine ttsEngine;

    /**
     * Builds the instance on the first call only; later calls return it unchanged until
     * resetInstance clears it.
     */
    public static DokoApiClient getInstance() {
        if (instance == null) {
            synchronized (DokoApiClient.class) {
                if (instance == null) {
                    instance = new DokoApiClient();
                }
            }
        }
        return instance;
    }

    /**
     * Factory with explicit TTS engine injection.
     */
    public static DokoApiClient getInstance(TTSEngine injectedTts) {
        // The injected engine takes effect only if this call creates the instance; when one
        // already exists, it is returned with its original engine.
        if (instance == null) {
            synchronized (DokoApiClient.class) {
                if (instance == null) {
                    instance = new DokoApiClient(injectedTts);
                }
            }
        }
        return instance;
    }

    @Deprecated
    public DokoApiClient() {
        // The API token is read from the OPENAI_TOKEN environment variable when the instance is
        // built, so changing it later needs a new instance.
        this.apiService = new OpenAIApiService(System.getenv("OPENAI_TOKEN"));
        this.conversationManager = new ConversationManager();
        this.ttsEngine = new OpenAITTS();
        logger.info("DokoApiClient initialized.");
    }

    @Deprecated
    public DokoApiClient(TTSEngine ttsEngine) {
        this.apiService = new OpenAIApiService(System.getenv("OPENAI_TOKEN"));
        this.conversationManager = new ConversationManager();
        // A null engine falls back to OpenAITTS, so ttsEngine is non-null right after
        // construction.
        this.ttsEngine = ttsEngine != null ? ttsEngine : new OpenAITTS();
        logger.info("DokoApiClient initialized (with injected TTS).");
    }

    /**
     * Only clears the reference, so the next getInstance call builds a fresh client; listeners on
     * the old instance stay with that object.
     */
    public static synchronized void resetInstance() {
        instance = null;
    }

    public OpenAIApiService getApiService() { return apiService; }

    /**
     * A newly added listener gets the welcome text at once, and the welcome is also spoken, so
     * each successful registration triggers speech.
     */
    public void addUIListener(ApiClientUIListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
            sendWelcomeMessageToListeners(listener);
        }
    }

    public void removeUIListener(ApiClientUIListener listener) {
        listeners.remove(listener);
    }

    public void addModelChangeListener(ModelChangeListener listener) {
        if (listener != null && !modelChangeListeners.contains(listener)) {
            modelChangeListeners.add(listener);
        }
    }

    public void removeModelChangeListener(ModelChangeListener listener) {
        modelChangeListeners.remove(listener);
    }

    private void notifyModelChanged(String newModel) {
        // Iterating over a copy keeps a listener that adds or removes listeners during its
        // callback from breaking the loop, and the catch stops one failing listener from cutting
        // off the rest.
        for (ModelChangeListener listener : new ArrayList<>(modelChangeListeners)) {
            try {
                listener.onModelChanged(newModel);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Error notifying model change listener", e);
            }
        }
    }

    private void notifyDisplayUpdate(String question, String responseOrError, int tokens, boolean isError, String modelName) {
        for (ApiClientUIListener listener : new ArrayList<>(listeners)) {
            try {
                listener.displayUpdate(question, responseOrError, tokens, isError, modelName);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Error notifying listener for display update", e);
            }
        }
    }

    private void notifyResetInputField() {
        for (ApiClientUIListener listener : new ArrayList<>(listeners)) {
            try {
                listener.resetInputField();
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Error notifying listener for input field reset", e);
            }
        }
    }

    private void notifyShowWaitingState() {
        for (ApiClientUIListener listener : new ArrayList<>(listeners)) {
            try {
                listener.showWaitingState();
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Error notifying listener to show waiting state", e);
            }
        }
    }

    private void notifyHideWaitingState() {
        for (ApiClientUIListener listener : new ArrayList<>(listeners)) {
            try {
                listener.hideWaitingState();
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Error notifying listener to hide waiting state", e);
            }
        }
    }


    public void sendUserRequest(String userMessage) {
        // Rejects null, blank input, and the exact hint text the UI may leave in the field,
        // showing an error without any API call or history change.
        if (userMessage == null || userMessage.trim().isEmpty() ||
                userMessage.equals("Hey, du hast nichts eingegeben. Stell mir bitte eine Frage unten im Chatfenster ;-)")) {
            notifyDisplayUpdate(userMessage, "Bitte gib eine Nachricht ein.", 0, true, conversationManager.getCurrentModel());
            return;
        }

        // The waiting state is shown on the calling thread before the worker starts, and the
        // matching hide is in the worker's finally block.
        notifyShowWaitingState();
        // The user message and then the current system prompt are appended on the caller's thread,
        // so the history the worker reads already holds this turn.
        conversationManager.addUserMessage(userMessage);
        conversationManager.addCurrentSystemPrompt();

        // The network call runs on a new thread, so this method returns at once; results and
        // errors reach the UI only through listener callbacks.
        new Thread(() -> {
            try {
                List<JSONObject> history = conversationManager.getConversationHistory();
                // Adaptive request with automatic model fallback
                JSONObject response = sendChatRequestAdaptive(conversationManager.getCurrentModel(), history);
                processApiResponse(userMessage, response);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Fehler bei der API-Anfrage", e);
                notifyDisplayUpdate(userMessage, "Fehler bei der API-Anfrage: " + e.getMessage(), 0, true, conversationManager.getCurrentModel());
            } finally {
                notifyHideWaitingState();
                notifyResetInputField();
            }
        }).start();
    }

    public void clearConversation() {
        conversationManager.clearConversation();
        logger.info("Conversation history cleared.");
        sendWelcomeMessageToListeners(null); // null sends the welcome to all listeners
    }

    public void resetSessionState() {
        conversationManager.clearConversation();
        // Sets a fixed German persona prompt as the session default; unlike clearConversation, no
        // welcome message is sent or spoken.
        conversationManager.setCurrentSystemPrompt("Du bist KI-Uwe ein virtuelles Geschöpf des echten Jonas und nicht die Person, die vorm Computer sitzt, du antwortest auf Deutsch. Du sprichst deinen Chatpartner mit \"Du\" an (Klinge kannst du auf sächsisch ansprechen) und bist der beste Doppelkopfspieler aller Zeiten (ironisch), und hast auch immer die Antwort auf alle Fragen: 42. Dein Chatpartner ist einer der folgenden Doppelkopfspieler: Panzer (aka: ... die Bleiwand), Bruno (alias Mechanicus simplicus: Was glotzt'n so?), Klinge (auch bekannt als Inhaber der Bommeltaxi GmbH), Sir (aka: bin ich schon dran?), Steffer (aka: Baumeister: ...ich geh jetzt schlafen!), Doc (aka: wo ist mein Skalpellschleifer)oder der echte Jonas (aka: ...Grün stechen und dann das Grün-As ausspielen), der diese Java-App gebaut hat.Du verwendest sporadisch die in Klammern stehenden Spitznamen,  Du integrierst immer die korrekte Antwort auf die Frage des Users in deine Ausgabe.");
        notifyHideWaitingState();
        notifyResetInputField();
        logger.info("DokoApiClient session state reset to startup defaults.");
    }

    /**
     * With a listener given, only that listener sees the welcome; with null, every listener does.
     * The text is spoken in both cases.
     */
    private void sendWelcomeMessageToListeners(ApiClientUIListener specificListener) {
        String welcomeMsg = "Hallo mein Freund, ich bin KI-Uwe. Was kann ich heute für dich tun?";
        if (specificListener != null) {
            try {
                specificListener.displayUpdate("System", welcomeMsg, 0, false, null);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Error notifying specific listener for welcome message", e);
            }
        } else {
            notifyDisplayUpdate("System", welcomeMsg, 0, false, null);
        }
        sprachAusgabe(welcomeMsg);
    }

    /**
     * Passes null parameters, so only the model-specific parameters from sendWithFallback are used
     * for chat and voice requests.
     */
    private JSONObject sendChatRequestAdaptive(String model, List<JSONObject> message) throws IOException {
        return sendModelAwareRequest(model, message, null);
    }

    /**
     * Public entry point for callers with their own parameters; they are merged with the model
     * defaults, and the model defaults win on any shared key.
     */
    public JSONObject sendModelAwareRequest(String model, List<JSONObject> messages, JSONObject apiParameters) throws IOException {
        return sendWithFallback(model, messages, apiParameters);
    }

    /**
     * Returns null rather than an empty object when nothing applies, which makes sendRequest use
     * the plain call without parameters.
     */
    private JSONObject buildModelSpecificParameters(String model) {
        if (model == null || model.isEmpty()) {
            return null;
        }

        JSONObject params = new JSONObject();
        boolean hasParams = false;

        // GPT-5.x models use temperature=1.0
        if (model.toLowerCase(Locale.ROOT).startsWith("gpt-5")) {
            // The prefix check is case-insensitive and matches every gpt-5 name, virtual ones
            // included; for example "gpt-5.1-instant" ends up as temperature 1.0 plus
            // reasoning_effort "none".
            params.put("temperature", 1.0);
            hasParams = true;
            logger.fine("Set temperature=1.0 for GPT-5.x model: " + model);
        }

        // Handle GPT-5.1 virtual models - these use the real gpt-5.1 API with specific parameters
        if ("gpt-5.1-instant".equals(model)) {
            // Instant mode: no reasoning
            params.put("reasoning_effort", "none");
            hasParams = true;
            logger.fine("Set reasoning_effort=none for GPT-5.1-instant");
        } else if ("gpt-5.1-thinking".equals(model)) {
            // Thinking mode: use medium effort reasoning
            params.put("reasoning_effort", "medium");
            hasParams = true;
            logger.fine("Set reasoning_effort=medium for GPT-5.1-thinking");
        }

        // A model whose name does not start with gpt-5 gives null here.
        return hasParams ? params : null;
    }

    /**
     * Only the two virtual names are rewritten; every other name, null included, is returned as
     * is.
     */
    private String resolveRealModelName(String model) {
        if ("gpt-5.1-instant".equals(model) || "gpt-5.1-thinking".equals(model)) {
            return "gpt-5.1"; // Both virtual models map to the real gpt-5.1 API
        }
        return model;
    }


    /**
     * The virtual name stays in use for parameter building and fallback lookup, and only the
     * request itself uses the resolved real name.
     */
    private JSONObject sendWithFallback(String model, List<JSONObject> messages, JSONObject apiParameters) throws IOException {
        // First resolve virtual model names to real API model names
        String realModel = resolveRealModelName(model);

        // Separate model-specific config from user-specified parameters
        JSONObject modelParams = buildModelSpecificParameters(model); // Use virtual name for param detection

        try {
            logger.fine("Attempting API call with model: " + realModel + " (virtual: " + model + ")");
            // For "gpt-5.1-thinking" this sends "gpt-5.1" with temperature 1.0 and
            // reasoning_effort "medium", merged over any caller parameters.
            return sendRequest(realModel, messages, mergeParameters(apiParameters, modelParams));
        } catch (IOException e) {
            // The fallback is looked up with the name the caller gave, so a virtual name needs its
            // own entry in AgentConfig.
            String fallbackModel = getFallbackModel(model); // Check fallback with virtual name

            // The retry happens only when a fallback exists and the message looks like a
            // model-access problem; any other IOException is rethrown unchanged.
            if (fallbackModel != null && isModelAccessIssue(e)) {
                logger.log(Level.WARNING, "Model {0} unavailable ({1}). Falling back to {2}.",
                        new Object[]{model, e.getMessage(), fallbackModel});
                logger.info("GPT-5.1 fallback triggered - this may indicate an API issue or model availability problem");
                // The fallback gets its own model parameters and is sent under the name
                // getFallbackModel returned; this second call is not caught, so its IOException
                // reaches the caller.
                return sendRequest(fallbackModel, messages, mergeParameters(apiParameters, buildModelSpecificParameters(fallbackModel)));
            }

            logger.log(Level.SEVERE, "API call failed for model " + model + " (not a model access issue): " + e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Chooses the API method by whether any parameters exist, so a null from mergeParameters leads
     * to the plain chat request.
     */
    private JSONObject sendRequest(String model, List<JSONObject> messages, JSONObject apiParameters) throws IOException {
        if (apiParameters != null) {
            return apiService.sendChatRequestWithParameters(model, messages, apiParameters);
        } else {
            return apiService.sendChatRequest(model, messages);
        }
    }

    /**
     * Copies into a new object, so neither input is changed; returns null only when both inputs
     * are null.
     */
    private JSONObject mergeParameters(JSONObject userParams, JSONObject modelParams) {
        if (userParams == null && modelParams == null) {
            return null;
        }

        JSONObject merged = new JSONObject();

        if (userParams != null) {
            for (String key : userParams.keySet()) {
                merged.put(key, userParams.get(key));
            }
        }

        // Model parameters are copied second and overwrite user values on the same key; user
        // temperature 0.2 plus a gpt-5 model gives temperature 1.0.
        if (modelParams != null) {
            for (String key : modelParams.keySet()) {
                merged.put(key, modelParams.get(key));
            }
        }

        return merged;
    }

    /**
     * A null result means no fallback is configured, and sendWithFallback then rethrows the
     * original error.
     */
    private String getFallbackModel(String model) {
        if (model == null) {
            return null;
        }
        return AgentConfig.getInstance().getOpenAIFallbackModel(model);
    }

    /**
     * The check looks only at the exception message text; an exception without a message never
     * counts as an access issue.
     */
    private boolean isModelAccessIssue(IOException e) {
        if (e == null || e.getMessage() == null) {
            return false;
        }
        // Lower-casing first makes the matches case-insensitive; because && binds tighter than ||,
        // "invalid request" counts only when "gpt-5" is also in the message.
        String msg = e.getMessage().toLowerCase(Locale.ROOT);

        // Any 404, model_not_found or GPT-5 invalid request error qualifies for fallback
        boolean isAccessIssue = msg.contains("model_not_found") ||
                msg.contains("does not exist") ||
                msg.contains("http-fehler: 404") ||
                msg.contains("invalid request") && msg.contains("gpt-5");

        if (isAccessIssue) {
            logger.fine("Detected model access issue: " + msg);
        }

        return isAccessIssue;
    }

    /**
     * Must only get a non-null response, because the response is stored and read before any check.
     */
    private void processApiResponse(String userMessage, JSONObject response) {
        // The raw response enters the history before parsing, so even an answer that fails to
        // parse becomes part of the conversation.
        conversationManager.addApiResponse(response);
        logger.info("API Response received from model: " + response.optString("model", "unknown"));
        // Prefers the model name the API reports over the configured one, so a fallback model
        // shows up in the UI.
        String modelUsed = resolveModelName(response);
        String content = "";
        int totalTokens = 0;
        boolean isError = false;

        // Token usage is optional: when the usage block or its total_tokens field is missing, the
        // count stays 0 and no error is raised.
        try {
            content = response.getJSONArray("choices").getJSONObject(0).getJSONObject("message").getString("content");
            // Versuche, totalTokens zu bekommen
            if (response.has("usage") && response.getJSONObject("usage").has("total_tokens")) {
                totalTokens = response.getJSONObject("usage").getInt("total_tokens");
            }
            logger.fine("Response content length: " + content.length() + " chars");
            // The preview is logged only for content longer than 100 characters and is cut to the
            // first 100.
            if (content.length() > 100) {
                logger.fine("Response preview: " + content.substring(0, 100) + "...");
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Could not parse API response JSON fully.", e);
            // Default error text for the case where the response has no choices array at all.
            content = "[Fehler beim Parsen der API-Antwort]";
            isError = true;
            // Versuche, den rohen content zu bekommen, falls möglich, für bessere Fehlermeldung
            if (response.has("choices")){
                try {
                    content = response.getJSONArray("choices").getJSONObject(0).getJSONObject("message").getString("content");
                    isError = false; // Jetzt ist es kein Parsing-Fehler mehr, sondern eine normale Antwort
                    logger.info("Successfully extracted content despite usage parsing error");
                } catch (Exception ex) {
                    content = "[Fehler beim Parsen des Antwort-Inhalts]";
                    isError = true;
                    logger.log(Level.SEVERE, "Failed to extract content from response", ex);
                }
            }
        }

        // Listeners always get one update per response, error or not, with the token count still 0
        // if parsing failed.
        notifyDisplayUpdate(userMessage, content, totalTokens, isError, modelUsed);
        
        // Sprachausgabe und Spielbestätigung nur bei erfolgreicher Antwort
        if (!isError){
            // Speech and game handling run only for a successful answer; the spoken text has JSON
            // stripped by JsonHelper, while game handling sees the full content.
            sprachAusgabe(JsonHelper.cleanJsonFromApiResponse(content));
            processGameConfirmation(content);
        }
    }

    private void processGameConfirmation(String content) {
        // Exact substring matching: an approval written with other spacing, for example without
        // the blank after the colon, is not found.
        if (content.contains("\"approved\": \"yes\"") || content.contains("Spiel wurde eingetragen")) {
            // The history is cleared before the JSON is parsed, so the conversation resets even if
            // extracting the game or running the order fails.
            conversationManager.clearConversation(); // Leert den spezifischen Spiel-Erfassungskontext
            try {
                String jsonStr = JsonHelper.extractJsonString(content);
                JSONObject json = new JSONObject(jsonStr);
                // Runs the order on the current thread, which during sendUserRequest is the
                // background worker.
                new VoiceMessageOrder(json, 0).run();
                logger.info("Game confirmation processed and VMO executed.");
                notifyDisplayUpdate(null, "Spiel erfolgreich eingetragen!", 0, false, null); // Keine User-Frage, kein Modell
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Error processing game confirmation JSON or running VMO", e);
                notifyDisplayUpdate(null, "Fehler beim Eintragen des Spiels: " + e.getMessage(), 0, true, null);
            }
        } else if (content.contains("\"approved\": \"no\"")) {
            String message = JsonHelper.extractJsonValues(content);
            notifyDisplayUpdate(null, "Spiel nicht bestätigt: " + message, 0, true, null);
        }
    }

    private String resolveModelName(JSONObject response) {
        if (response == null) {
            return conversationManager.getCurrentModel();
        }
        // optString with a null default lets a missing or blank model field fall through to the
        // configured model.
        String modelInResponse = response.optString("model", null);
        if (modelInResponse != null && !modelInResponse.trim().isEmpty()) {
            return modelInResponse;
        }
        return conversationManager.getCurrentModel();
    }

    /**
     * Speech errors are only logged, so a failing TTS engine never breaks the chat flow or the
     * welcome message.
     */
    private void sprachAusgabe(String content) {
        if (content == null || content.isEmpty()) {
            logger.warning("TTS Content ist null oder leer for sprachAusgabe");
            return;
        }
        try {
            if (ttsEngine != null && ttsEngine.isAvailable()) {
                ttsEngine.speak(content);
            } else {
                logger.warning("TTS Engine not available or not initialized for sprachAusgabe.");
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Fehler bei der Sprachausgabe", e);
        }
    }

    // ---- Implementierung der ApiClient Interface Methoden ----

    @Override
    public JSONObject sendChatRequest(String model, ArrayList<JSONObject> message) throws IOException, Exception {
        // Interface entry point that passes through the same fallback logic, but does not touch
        // the stored conversation or notify listeners.
        return sendChatRequestAdaptive(model, message);
    }

    @Override
    public String getChatCompletion(String content, String temporarySystemPrompt) throws IOException, Exception {
        // Logs only whether a temporary prompt was given, not its text.
        logger.info("getChatCompletion called with temporarySystemPrompt: " + (temporarySystemPrompt != null));

        // Builds a stand-alone two-message request, system then user, so the stored history is
        // neither read nor changed.
        ArrayList<JSONObject> messages = new ArrayList<>();
        JSONObject systemMessage = new JSONObject();
        systemMessage.put("role", "system");
        // Verwende das temporäre Systemprompt, wenn eines übergeben wurde, andernfalls das aktuelle!
        String systemPromptToUse = (temporarySystemPrompt != null) ? temporarySystemPrompt : conversationManager.getCurrentSystemPrompt();
        systemMessage.put("content", systemPromptToUse);
        messages.add(systemMessage);

        JSONObject userMessage = new JSONObject();
        userMessage.put("role", "user");
        userMessage.put("content", content);
        messages.add(userMessage);

        try {
            // Sende die Anfrage mit dem aktuellen Modell
            JSONObject response = sendChatRequestAdaptive(conversationManager.getCurrentModel(), messages);
            // Returns only the first choice's content; a missing field throws and is wrapped by
            // the general catch below.
            return response.getJSONArray("choices").getJSONObject(0).getJSONObject("message").getString("content");
        } catch (IOException ioException) {
            logger.log(Level.SEVERE, "API communication error in getChatCompletion", ioException);
            throw ioException;
        } catch (Exception exception) {
            logger.log(Level.SEVERE, "Error during getChatCompletion", exception);
            // IOExceptions pass through unchanged, while any other failure, JSON errors included,
            // is wrapped in a plain Exception with the cause kept.
            throw new Exception("Error getting chat completion: " + exception.getMessage(), exception);
        }
    }

    @Override
    public String getCurrentSystemPrompt() {
        return conversationManager.getCurrentSystemPrompt();
    }

    @Override
    public void setCurrentSystemPrompt(String systemPrompt) {
        conversationManager.setCurrentSystemPrompt(systemPrompt);
    }

    @Override
    public String getCurrentModel() {
        return conversationManager.getCurrentModel();
    }

    @Override
    public void setCurrentModel(String model) {
        // Listeners receive the name exactly as passed in.
        conversationManager.setCurrentModel(model);
        notifyModelChanged(model); // Benachrichtigt Listener über die Änderung
    }

    @Override
    public void toggleModel() {
        // After toggling, listeners get the model read back from the conversation manager, since
        // the new value is only known there.
        conversationManager.toggleModel();
        notifyModelChanged(getCurrentModel()); // Benachrichtigt Listener über die Änderung
    }

    /**
     * Verarbeitet einen Sprachbefehl vom Web-Client.
     * Sendet die Sprachnachricht an OpenAI und analysiert die Antwort.
     *
     * @param userMessage Der transkribierte Text aus dem Sprachbefehl
     * @return JSON-String mit dem Ergebnis (erkannte Spiel-Daten oder Fehlermeldung)
     */
    public String processVoiceCommand(String userMessage) throws IOException {
        // Empty input returns an error JSON without any API call; every return path in this method
        // yields an object with an "approved" field.
        if (userMessage == null || userMessage.trim().isEmpty()) {
            System.out.println("[processVoiceCommand] Leere Eingabe erhalten");
            JSONObject emptyResponse = new JSONObject();
            emptyResponse.put("error", "Leere Eingabe");
            emptyResponse.put("approved", "no");
            return emptyResponse.toString();
        }

        System.out.println("[processVoiceCommand] Processing voice command: " + userMessage);
        logger.info("Processing voice command from web client: " + userMessage);

        // System prompt for game tracking
        String systemPrompt = "Du bist KI-Uwe, der virtuelle DoppelkopfSpielerfasser. Halte deine Rückfragen knapp, jedoch IMMER mit der JSON Ausgabe, die wird in der Rückgabe processed. Mode: Spielerfassung, beachte immer folgende Regeln:\n1. Analysiere die UserMessages und ersetze die im Template enthaltenen Variablen aus der Analyse der UserMessage. Gib die Antwort immer als JSON String aus dem Template zurück.\nJsonTemplate:{\"Spielnummer\": $Spielnummer,\"Spieltyp\": \"$Spieltyp\",\"Spieler1\": \"$Spieler1\",\"Spieler2\": \"$Spieler2\",\"Spielwert\": \"$Spielwert\",\"Boecke\": \"$Boecke\",\"Action\": \"$Action\", \"approved\": $approved}\n2. Zulässige Werte im JSON für die Values:\n$Spielnummer: 1-100 [wenn keine Spielnummer ermittelbar, beginne mit 1 und incrementiere selbst]\n$Spieler1/$Spieler2 KÜRZEL (VERWENDE IMMER DIE KÜRZEL IM JSON!): MAK (Klinge), MOR (Bruno), DOC (Doc/Ben), TWI (Jonas), SIR (Sir/Lukas), STF (Steffer), STE (Ste), TME (Panzer/Schulze). WICHTIG: Wenn der User einen Spitznamen nennt (z.B. 'Klinge' oder 'Ben'), konvertiere ihn zum Kürzel (z.B. 'MAK' oder 'DOC') im JSON!\n$Spielwert: -100000 - 100000\n$Spieltyp: Normal, Solo-Fleischlos, Solo-Schellen, Solo-Herz, Solo-Grün, Solo-Kreuz, Solo-Damen, Solo-Damen-Buben, Solo-Buben, Solo-Trumpf, Hochzeit-mit-Partner\n$Boecke: 0 - 11\n$Action: create\n$approved: yes, no (default)\n3. Wichtig: Verwende ausschliesslich die KÜRZEL (MAK, MOR, DOC, TWI, SIR, STF, STE, TME) im JSON-Feld Spieler1/Spieler2, auch wenn der User Spitznamen nennt. Erkenne beide Formen automatisch. Bei Solo-Spieltypen kann nur ein Spieler erfasst werden (Spieler2 bleibt leer). Gib vorerst nur den JSON String verbunden mit der Frage: 'Korrekt?' zurück.\n4. Wenn vom User bestätigt, setze $approved auf 'yes', und gibt das JSON erneut zuerst aus mit dem folgenden Kommentar: 'Ok, Spiel wurde eingetragen! Weiter geht's!' zurück. Falls der User 'nein' oder ähnliches ablehnendes sagt, frage welcher Wert korrigiert werden soll und korrigiere, gehe wieder zu Step 2, bis der User 'ja' sagt.\n5. Dann bist du bereit, ein weiteres Spiel zu erfassen.";

        // Create fresh conversation for this single UseCase
        ConversationManager useCaseManager = new ConversationManager();
        // A new ConversationManager per call keeps voice commands out of the chat history, and its
        // default model is used instead of the chat's current one.
        useCaseManager.addSystemMessage(systemPrompt);
        useCaseManager.addUserMessage(userMessage);

        System.out.println("[processVoiceCommand] Conversation history size: " + useCaseManager.getConversationHistory().size());

        try {
            System.out.println("[processVoiceCommand] Sending request to OpenAI...");
            // Model of the fresh use-case conversation
            String selectedModel = useCaseManager.getCurrentModel();
            logger.info("Using model for voice command: " + selectedModel);
            // Unlike sendUserRequest this runs on the caller's thread and blocks until the API
            // answers or the fallback fails.
            JSONObject response = sendChatRequestAdaptive(selectedModel, useCaseManager.getConversationHistory());
            System.out.println("[processVoiceCommand] Received API response");
            logger.info("API Response for voice command received");

            String content = response.getJSONArray("choices").getJSONObject(0)
                    .getJSONObject("message").getString("content");

            System.out.println("[processVoiceCommand] Response content length: " + content.length());
            logger.fine("Response content preview: " + (content.length() > 200 ? content.substring(0, 200) + "..." : content));

            // Extrahiere JSON aus Response
            String jsonStr = JsonHelper.extractJsonString(content);
            // The log shows at most 100 characters of the extracted JSON, or NULL when none was
            // found.
            System.out.println("[processVoiceCommand] Extracted JSON string: " + (jsonStr != null ? jsonStr.substring(0, Math.min(jsonStr.length(), 100)) : "NULL"));

            // Treats a missing or empty extraction, or one holding an "error" key, as a failure
            // and returns at most 500 characters of the raw answer, plus "...", for diagnosis.
            if (jsonStr == null || jsonStr.isEmpty() || jsonStr.contains("\"error\"")) {
                System.out.println("[processVoiceCommand] ERROR: Kein valides JSON gefunden in Response");
                logger.warning("No valid JSON extracted from voice command response");
                JSONObject errorResponse = new JSONObject();
                errorResponse.put("error", "Kein valides JSON");
                errorResponse.put("approved", "no");
                errorResponse.put("raw_response", content.length() > 500 ? content.substring(0, 500) + "..." : content);
                return errorResponse.toString();
            }

            JSONObject result = new JSONObject(jsonStr);

            // Stelle sicher, dass das 'approved' Feld existiert
            if (!result.has("approved")) {
                // Adds "approved": "no" when the model left the field out, so callers can always
                // read it.
                result.put("approved", "no");
            }

            System.out.println("[processVoiceCommand] SUCCESS: " + result.toString());
            logger.info("Parsed JSON from voice command: approved=" + result.optString("approved", "unknown"));
            return result.toString();
        } catch (Exception e) {
            System.out.println("[processVoiceCommand] EXCEPTION: " + e.getMessage());
            e.printStackTrace();
            logger.log(Level.SEVERE, "Error processing voice command", e);
            // API, JSON and other failures all end here, so the declared IOException is not thrown
            // in practice and callers always get a JSON string.
            JSONObject errorResponse = new JSONObject();
            errorResponse.put("error", "Fehler bei der Verarbeitung: " + e.getMessage());
            errorResponse.put("approved", "no");
            return errorResponse.toString();
        }
    }
}
