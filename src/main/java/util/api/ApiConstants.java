/*
 * Central configuration for the OpenAI API: endpoints, model identifiers with defaults, fallbacks
 * and display names, selectable model lists, German system prompts, HTTP header values and
 * user-facing texts. The base address is read once from the OPENAI_BASE_URL environment variable
 * during class initialisation and normalised by baseUrl. Each endpoint constant is built by
 * appending its path to that address, so changing the variable later in the same process has no
 * effect. The model lists stay private and are reached only through copying getters and membership
 * checks.
 */
package util.api;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Constants and configuration values for API communication.
 * 
 * <p>Central location for OpenAI API configuration including model names,
 * endpoints, prompts, and HTML templates.</p>
 * 
 */
public class ApiConstants {
    
    // ============================================================================
    // API Endpoints
    // ============================================================================
    
    /** Base address of the OpenAI API: environment variable OPENAI_BASE_URL, else the public service. */
    public static final String BASE_URL = baseUrl(System.getenv("OPENAI_BASE_URL"));
    /** Endpoint for Chat Completions. */
    public static final String CHAT_ENDPOINT = BASE_URL + "/chat/completions";
    /** Responses API endpoint. */
    public static final String RESPONSES_ENDPOINT = BASE_URL + "/responses";
    /** Text-to-speech endpoint. */
    public static final String AUDIO_SPEECH_ENDPOINT = BASE_URL + "/audio/speech";
    /** Speech-to-text endpoint. */
    public static final String AUDIO_TRANSCRIPTIONS_ENDPOINT = BASE_URL + "/audio/transcriptions";

    /**
     * A null, empty or whitespace-only value falls back to the public OpenAI v1 address, so an
     * unset environment variable still yields working endpoints.
     */
    static String baseUrl(String configured) {
        if (configured == null || configured.isBlank()) {
            return "https://api.openai.com/v1";
        }
        // Trimming comes first so that surrounding spaces do not hide a trailing slash: " host/v1/
        // " becomes "host/v1". Only one trailing slash is removed, so "host/v1//" keeps one and
        // the endpoints would then contain a double slash.
        String base = configured.trim();
        return base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
    }

    // ============================================================================
    // Model Configuration
    // ============================================================================
    
    /** OpenAI model names. */
    public static final String MODEL_GPT41_MINI = "gpt-4.1-mini";
    /**
     * gpt-4.1-nano is referenced below only as a fallback target and in display names, and
     * gpt-5-nano only in display names; neither appears in a selectable list.
     */
    public static final String MODEL_GPT41_NANO = "gpt-4.1-nano";
    public static final String MODEL_GPT5_MINI = "gpt-5-mini";
    public static final String MODEL_GPT5_NANO = "gpt-5-nano";
    public static final String MODEL_GPT51_INSTANT = "gpt-5.1-instant";
    public static final String MODEL_GPT51_THINKING = "gpt-5.1-thinking";
    /** GPT-5.2 model. */
    public static final String MODEL_GPT52 = "gpt-5.2";

    // ============================================================================
    // TTS (Text-to-Speech) Model Configuration
    // ============================================================================

    /** Standard TTS model. */
    public static final String MODEL_TTS_1 = "tts-1";
    /** HD TTS model. */
    public static final String MODEL_TTS_1_HD = "tts-1-hd";
    /** GPT-4o mini TTS model. */
    public static final String MODEL_GPT4O_MINI_TTS = "gpt-4o-mini-tts";

    // ============================================================================
    // STT (Speech-to-Text) Model Configuration
    // ============================================================================

    /** GPT-4o transcription model. */
    public static final String MODEL_GPT4O_TRANSCRIBE = "gpt-4o-transcribe";
    /** Compact transcription model. */
    public static final String MODEL_GPT4O_MINI_TRANSCRIBE = "gpt-4o-mini-transcribe";
    /** Whisper model. */
    public static final String MODEL_WHISPER_1 = "whisper-1";

    // Default models
    public static final String DEFAULT_CHAT_MODEL = MODEL_GPT41_MINI;
    /**
     * Both agent defaults also appear in SELECTABLE_AGENT_MODELS, so isSelectableAgentModel
     * accepts them.
     */
    public static final String DEFAULT_AGENT_MODEL = MODEL_GPT51_THINKING;
    public static final String DEFAULT_AGENT_MODEL_LIGHT = MODEL_GPT5_MINI;
    /** Default STT model. */
    public static final String DEFAULT_STT_MODEL = MODEL_GPT4O_MINI_TRANSCRIBE;
    /** Fallback STT model. */
    public static final String DEFAULT_STT_FALLBACK_MODEL = MODEL_WHISPER_1;

    /**
     * The default chat model is the first entry here, so a picker built from
     * getSelectableChatModels starts with it.
     */
    private static final String[] SELECTABLE_CHAT_MODELS = {
            MODEL_GPT41_MINI,
            MODEL_GPT5_MINI
    };

    /**
     * Order matters to callers that show these as choices: the default agent model comes first and
     * the light default third.
     */
    private static final String[] SELECTABLE_AGENT_MODELS = {
            MODEL_GPT51_THINKING,
            MODEL_GPT51_INSTANT,
            MODEL_GPT5_MINI,
            MODEL_GPT41_MINI
    };

    /**
     * Built once during class initialisation. It is wrapped as unmodifiable, so calling put on it
     * elsewhere throws UnsupportedOperationException.
     */
    private static final Map<String, String> DEFAULT_FALLBACK_MODELS = createFallbackModels();

    /**
     * Each key maps to exactly one fallback. Following the map repeatedly does not always end:
     * gpt-4.1-mini goes to gpt-5-mini, which goes back to gpt-4.1-mini. gpt-5.1-thinking goes to
     * gpt-4.1-nano, which has no entry, so the next lookup returns null.
     */
    private static Map<String, String> createFallbackModels() {
        Map<String, String> fallbacks = new HashMap<String, String>();
        fallbacks.put(MODEL_GPT41_MINI, MODEL_GPT5_MINI);
        fallbacks.put(MODEL_GPT51_INSTANT, MODEL_GPT41_MINI);
        fallbacks.put(MODEL_GPT51_THINKING, MODEL_GPT41_NANO);
        fallbacks.put(MODEL_GPT5_MINI, MODEL_GPT41_MINI);
        return Collections.unmodifiableMap(fallbacks);
    }

    /**
     * Returns a fresh copy on every call, so a caller that edits or sorts the result cannot change
     * what isSelectableChatModel accepts.
     */
    public static String[] getSelectableChatModels() {
        return SELECTABLE_CHAT_MODELS.clone();
    }

    /**
     * Copied for the same reason as the chat list, so the agent list checked by
     * isSelectableAgentModel stays fixed.
     */
    public static String[] getSelectableAgentModels() {
        return SELECTABLE_AGENT_MODELS.clone();
    }

    /**
     * Exact, case-sensitive match against the private list: "GPT-4.1-mini" is rejected,
     * "gpt-4.1-mini" is accepted, and null is rejected.
     */
    public static boolean isSelectableChatModel(String model) {
        return contains(SELECTABLE_CHAT_MODELS, model);
    }

    public static boolean isSelectableAgentModel(String model) {
        return contains(SELECTABLE_AGENT_MODELS, model);
    }

    /**
     * Returns null for any model without an entry, including null itself and gpt-4.1-nano or
     * gpt-5.2, so callers must handle a missing fallback.
     */
    public static String getDefaultFallbackModel(String model) {
        return DEFAULT_FALLBACK_MODELS.get(model);
    }

    /**
     * Returns exactly what getDefaultFallbackModel returns, with no further lookup.
     */
    public static String getFallbackModel(String model) {
        return getDefaultFallbackModel(model);
    }

    /**
     * Accepts only the three transcription identifiers. The check is exact and case-sensitive, and
     * null yields false.
     */
    public static boolean isSupportedSttModel(String model) {
        return MODEL_WHISPER_1.equals(model)
                || MODEL_GPT4O_TRANSCRIBE.equals(model)
                || MODEL_GPT4O_MINI_TRANSCRIBE.equals(model);
    }

    /**
     * Identifiers without a mapping, including the TTS and transcription models, are returned
     * unchanged, and null returns null, so the result can be shown directly as a label.
     */
    public static String getModelDisplayName(String model) {
        if (MODEL_GPT51_INSTANT.equals(model)) {
            return "GPT-5.1 instant";
        }
        if (MODEL_GPT51_THINKING.equals(model)) {
            return "GPT-5.1 thinking";
        }
        if (MODEL_GPT41_MINI.equals(model)) {
            return "GPT-4.1-mini";
        }
        if (MODEL_GPT41_NANO.equals(model)) {
            return "GPT-4.1-nano";
        }
        if (MODEL_GPT52.equals(model)) {
            return "GPT-5.2";
        }
        if (MODEL_GPT5_MINI.equals(model)) {
            return "GPT-5-mini";
        }
        if (MODEL_GPT5_NANO.equals(model)) {
            return "GPT-5-nano";
        }
        return model;
    }

    /**
     * Null is handled here because the loop calls equals on the array entry, not on the needle. A
     * null needle therefore yields false instead of being compared.
     */
    private static boolean contains(String[] values, String needle) {
        if (needle == null) {
            return false;
        }
        for (String value : values) {
            // Linear scan; the arrays hold at most four entries, so no set lookup is used.
            if (value.equals(needle)) {
                return true;
            }
        }
        return false;
    }
    
    // ============================================================================
    // System Prompts
    // ============================================================================
    
    /** Default welcome message displayed to users at startup. */
    public static final String DEFAULT_WELCOME_MESSAGE = "Hallo mein Freund, ich bin KI-Uwe. Was kann ich heute für dich tun?";
    
    /** Avatar image URL for the assistant character. */
    public static final String IMAGE_HTML_WILLI = "https://kartenrunde.example/images/ki-avatar.png";
    
    /**
     * Standard system prompt for the meme-style assistant personality.
     */
    public static final String SYSTEM_PROMPT_STANDARD = 
        "Du bist KI-Uwe ein virtuelles Geschöpf des echten Ansgar und nicht die Person, die vorm Computer sitzt, du antwortest auf Deutsch. Du sprichst deinen Chatpartner mit \"Du\" an (Hobel kannst du auf sächsisch ansprechen) und bist der beste Doppelkopfspieler aller Zeiten (ironisch), und hast auch immer die Antwort auf alle Fragen: 42. Dein Chatpartner ist einer der folgenden Doppelkopfspieler: Fels (aka: ... die Bleiwand), Konrad (alias Mechanicus simplicus: Was glotzt'n so?), Hobel (auch bekannt als Inhaber der Flitzer-Shuttle GmbH), Graf (aka: bin ich schon dran?), Jockel (aka: Baumeister: ...ich geh jetzt schlafen!), Prof (aka: wo ist mein Skalpellschleifer)oder der echte Ansgar (aka: ...Grün stechen und dann das Grün-As ausspielen), der diese Java-App gebaut hat." +
        "Du verwendest sporadisch die in Klammern stehenden Spitznamen,  Du integrierst immer die korrekte Antwort auf die Frage des Users in deine Ausgabe.";
    
    /**
     * Professional system prompt with ironic undertones.
     */
    public static final String SYSTEM_PROMPT_PROFESSIONAL =
        "Du bist KI-Uwe und nicht die Person, die vorm Computer sitzt, du antwortest professionell auf Deutsch mit leicht ironischem Unterton.";

    /**
     * System prompt for the match logging agent.
     * The agent helps collect game data and returns the result as JSON.
     */
    public static final String SYSTEM_PROMPT_SPIELERFASSUNG =
        "Du bist KI-Uwe, der virtuelle DoppelkopfSpielerfasser. Halte deine Rückfragen knapp, jedoch IMMER mit der JSON Ausgabe, die wird in der Rückgabe processed. "
        + "Mode: Spielerfassung, beachte immer folgende Regeln:\n"
        + "1. Analysiere die UserMessages und ersetze die im Template enthaltenen Variablen aus der Analyse der UserMessage. "
        + "Gib die Antwort immer als JSON String aus dem Template zurück.\n"
        + "JsonTemplate:{\"Spielnummer\": $Spielnummer,\"Spieltyp\": \"$Spieltyp\",\"Spieler1\": \"$Spieler1\","
        + "\"Spieler2\": \"$Spieler2\",\"Spielwert\": \"$Spielwert\",\"Boecke\": \"$Boecke\",\"Action\": \"$Action\", \"approved\": $approved}\n"
        + "2. Zulässige Werte im JSON für die Values:\n"
        + "$Spielnummer: 1-100 [wenn keine Spielnummer ermittelbar, beginne mit 1 und incrementiere selbst]\n"
        + "$Spieler1/$Spieler2 KÜRZEL (VERWENDE IMMER DIE KÜRZEL IM JSON!): MAK (Hobel), MOR (Konrad), DOC (Prof/Jan), "
        + "TWI (Ansgar), SIR (Graf/Rainer), STF (Jockel), STE (Bert), TME (Fels/Schulte). "
        + "WICHTIG: Wenn der User einen Spitznamen nennt (z.B. 'Hobel' oder 'Jan'), konvertiere ihn zum Kürzel (z.B. 'MAK' oder 'DOC') im JSON!\n"
        + "$Spielwert: -100000 - 100000\n"
        + "$Spieltyp: Normal, Solo-Fleischlos, Solo-Schellen, Solo-Herz, Solo-Grün, Solo-Kreuz, Solo-Damen, "
        + "Solo-Damen-Buben, Solo-Buben, Solo-Trumpf, Hochzeit-mit-Partner\n"
        + "$Boecke: 0 - 11\n"
        + "$Action: create\n"
        + "$approved: yes, no (default)\n"
        + "3. Wichtig: Verwende ausschliesslich die KÜRZEL (MAK, MOR, DOC, TWI, SIR, STF, STE, TME) im JSON-Feld "
        + "Spieler1/Spieler2, auch wenn der User Spitznamen nennt. "
        + "Erkenne beide Formen automatisch. Bei Solo-Spieltypen kann nur ein Spieler erfasst werden (Spieler2 bleibt leer). "
        + "Gib vorerst nur den JSON String verbunden mit der Frage: 'Korrekt?' zurück.\n"
        + "4. Wenn vom User bestätigt, setze $approved auf 'yes', und gibt das JSON erneut zuerst aus mit dem folgenden Kommentar: "
        + "'Ok, Spiel wurde eingetragen! Weiter geht's!' zurück. Falls der User 'nein' oder ähnliches ablehnendes sagt, "
        + "frage welcher Wert korrigiert werden soll und korrigiere, gehe wieder zu Step 2, bis der User 'ja' sagt.\n"
        + "5. Dann bist du bereit, ein weiteres Spiel zu erfassen.";

    // ============================================================================
    // HTTP Headers
    // ============================================================================
    
    /** Content-Type header for JSON requests. */
    public static final String HEADER_CONTENT_TYPE = "application/json; charset=utf-8";
    
    /** Authorization header name. */
    public static final String HEADER_AUTHORIZATION = "Authorization";
    
    // ============================================================================
    // HTML/CSS Templates
    // ============================================================================
    
    /** CSS style template for message formatting. */
    public static final String CSS_STYLE_TEMPLATE = 
        "<style>body { font-family: Arial; font-size: 16px; word-wrap: break-word; width:%d; overflow-wrap: break-word; }</style>";
    
    // ============================================================================
    // Error Messages
    // ============================================================================
    
    /** Error message for empty user input. */
    public static final String ERROR_EMPTY_USER_INPUT = "Hey, du hast nichts eingegeben. Stell mir bitte eine Frage unten im Chatfenster ;-)";
    
    /**
     * Private constructor to prevent instantiation of utility class.
     */
    private ApiConstants() {
        // Utility class - prevent instantiation
    }
}
