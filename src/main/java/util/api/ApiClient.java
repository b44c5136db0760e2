/*
 * Contract for talking to a chat model. It covers a raw request with a model and message list, a
 * one-shot completion with a temporary system prompt, access to the current prompt and model, and
 * switching the model.
 */
package util.api;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Zugang zum Chat-Modell (KI-Uwe, Kommentare, Agenten).
 */
public interface ApiClient {

    JSONObject sendChatRequest(String model, ArrayList<JSONObject> messages) throws IOException, Exception;

    String getChatCompletion(String content, String temporarySystemPrompt) throws IOException, Exception;

    String getCurrentSystemPrompt();

    void setCurrentSystemPrompt(String systemPrompt);

    String getCurrentModel();

    void setCurrentModel(String model);

    void toggleModel();
}
