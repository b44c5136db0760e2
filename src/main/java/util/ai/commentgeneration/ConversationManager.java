package util.ai.commentgeneration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONObject;

import util.api.ApiConstants;

/**
 * Verantwortlich für das Verwalten des Verlaufs einer Konversation zwischen Benutzer und KI.
 * Enthält Methoden zum Hinzufügen von Nachrichten, Abrufen der Historie und Verwalten der Konversation.
 */
public class ConversationManager {
    /**
     * Logs through java.util.logging, not through the Log4j logger used by AIGameCommenter.
     */
    private static final Logger LOGGER = Logger.getLogger(ConversationManager.class.getName());

    private final ArrayList<JSONObject> conversationHistory;
    /**
     * Default persona prompt. It reaches the history only when addCurrentSystemPrompt copies it
     * in.
     */
    private String currentSystemPrompt = "Du bist KI-Kuno ein virtuelles Geschöpf des echten Horst und nicht die Person, die vorm Computer sitzt, " +
                                         "du antwortest auf Deutsch. Du sprichst deinen Chatpartner mit \"Du\" an (Anker kannst " +
                                         "du auf sächsisch ansprechen) und bist der beste Doppelkopfspieler aller Zeiten (ironisch), " +
                                         "und hast auch immer die Antwort auf alle Fragen: 42. Dein Chatpartner ist einer der folgenden " +
                                         "Doppelkopfspieler: Falke (aka: ... die Bleiwand), Jannik (alias Mechanicus simplicus: Was glotzt'n so?), " +
                                         "Anker (auch bekannt als Inhaber der Beispieltaxi GmbH), Graf (aka: bin ich schon dran?), Tobser " +
                                         "(aka: Baumeister: ...ich geh jetzt schlafen!), Medikus (aka: wo ist mein Skalpellschleifer)" +
                                         "oder der echte Horst (aka: ...Grün stechen und dann das Grün-As ausspielen), der diese Java-App gebaut hat." +
                                         "Du verwendest sporadisch die in Klammern stehenden Spitznamen,  " +
                                         "Du integrierst immer die korrekte Antwort auf die Frage des Users in deine Ausgabe.";
    /**
     * Starting model. setCurrentModel and toggleModel also fall back to this value whenever a
     * model id is not selectable.
     */
    private String currentModel = "gpt-4.1-mini";

    /**
     * Erzeugt einen neuen Manager für Konversationen mit leerem Verlauf.
     */
    public ConversationManager() {
        this.conversationHistory = new ArrayList<>();
    }

    /**
     * Fügt eine Benutzernachricht zur Konversationshistorie hinzu.
     *
     * @param content Der Inhalt der Nachricht
     */
    public void addUserMessage(String content) {
        JSONObject message = new JSONObject();
        message.put("role", "user");
        message.put("content", content);
        conversationHistory.add(message);
        LOGGER.fine("Benutzernachricht hinzugefügt: " + content);
    }

    /**
     * Fügt eine Systemnachricht zur Konversationshistorie hinzu.
     *
     * @param content Der Inhalt der Nachricht
     */
    public void addSystemMessage(String content) {
        JSONObject message = new JSONObject();
        message.put("role", "system");
        message.put("content", content);
        conversationHistory.add(message);
        LOGGER.fine("Systemnachricht hinzugefügt");
    }

    /**
     * Fügt den aktuellen System-Prompt zur Konversationshistorie hinzu.
     */
    public void addCurrentSystemPrompt() {
        // An empty prompt adds no message, so once the prompt is cleared, no system message is
        // added from it.
        if (!currentSystemPrompt.isEmpty()) {
            JSONObject message = new JSONObject();
            message.put("role", "system");
            message.put("content", currentSystemPrompt);
            conversationHistory.add(message);
            LOGGER.fine("Aktueller System-Prompt hinzugefügt");
        }
    }

    /**
     * Fügt eine API-Antwort zur Konversation hinzu.
     *
     * @param response Die JSON-Antwort der API
     */
    public void addApiResponse(JSONObject response) {
        // Wir behandeln die API-Antwort als Systemnachricht
        JSONObject message = new JSONObject();
        // The whole response JSON, not just its text, is stored as the content string of a system
        // message.
        message.put("role", "system"); // API-Antworten als Systemnachrichten
        message.put("content", response.toString());
        conversationHistory.add(message);
        LOGGER.fine("API-Antwort hinzugefügt");
    }

    /**
     * Gibt die aktuelle Konversationshistorie zurück.
     *
     * @return Unveränderliche Liste aller Nachrichten
     */
    public List<JSONObject> getConversationHistory() {
        // Returns a snapshot. Later additions do not appear in it, but its message objects are the
        // same instances as in the history.
        return Collections.unmodifiableList(new ArrayList<>(conversationHistory));
    }

    /**
     * Löscht die gesamte Konversationshistorie.
     */
    public void clearConversation() {
        conversationHistory.clear();
        LOGGER.info("Konversationsverlauf gelöscht");
    }

    public void setCurrentSystemPrompt(String systemPrompt) {
        this.currentSystemPrompt = systemPrompt;
    }

    /**
     * Gibt die ID des aktuell ausgewählten Modells zurück.
     *
     * @return Modell-ID
     */
    public String getCurrentModel() {
        return currentModel;
    }

    /**
     * Setzt das zu verwendende KI-Modell.
     *
     * @param model Modell-ID
     */
    public void setCurrentModel(String model) {
        // An unselectable id does not keep the previous model. It resets the model to the default
        // instead.
        if (ApiConstants.isSelectableChatModel(model)) {
            this.currentModel = model;
            LOGGER.info("Modell geändert zu: " + model);
        } else {
            LOGGER.warning("Nicht freigegebenes Chat-Modell ignoriert: " + model + ". Verwende stattdessen "
                    + "gpt-4.1-mini");
            this.currentModel = "gpt-4.1-mini";
        }
    }

    /**
     * Wechselt zwischen den unterstützten KI-Modellen zyklisch.
     */
    public void toggleModel() {
        String[] chatModels = ApiConstants.getSelectableChatModels();
        int currentIndex = indexOf(chatModels, currentModel);
        // An empty model array also yields -1 here, so the modulo below never divides by zero.
        // Example: with three models, index 2 wraps to (2 + 1) % 3 = 0.
        if (currentIndex < 0) {
            currentModel = "gpt-4.1-mini";
        } else {
            currentModel = chatModels[(currentIndex + 1) % chatModels.length];
        }
        LOGGER.info("Modell gewechselt zu: " + currentModel);
    }

    /**
     * Gibt die Liste der unterstützten KI-Modelle zurück.
     *
     * @return Array mit Modell-IDs
     */
    public String[] getAvailableModels() {
        return ApiConstants.getSelectableChatModels();
    }

    /**
     * Gibt den Anzeigenamen für ein Modell zurück.
     *
     * @param modelId Modell-ID
     * @return Anzeigename des Modells
     */
    public String getModelDisplayName(String modelId) {
        return ApiConstants.getModelDisplayName(modelId);
    }

    private int indexOf(String[] values, String value) {
        for (int i = 0; i < values.length; i++) {
            // A null value never matches, so it yields -1.
            if (values[i].equals(value)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Gibt den aktuellen System-Prompt zurück.
     *
     * @return Der System-Prompt
     */
    public String getCurrentSystemPrompt() {
        return currentSystemPrompt;
    }

}
