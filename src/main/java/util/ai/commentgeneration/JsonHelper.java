package util.ai.commentgeneration;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import view.Center;

/**
 * Provides utility methods for extracting and cleaning JSON strings from
 * potentially mixed text (like API responses containing markdown).
 */
public class JsonHelper {

    private static final Logger logger = Logger.getLogger(JsonHelper.class.getName());


    /**
     * Extracts a JSON object string found within a larger string.
     * It specifically looks for JSON objects enclosed in markdown code blocks (```json ``` or ``` ```)
     * and takes the text between the first '{' and the last '}' character.
     *
     * @param input The raw string potentially containing a JSON object and other text.
     * @return The extracted JSON object as a string, or {"error": "Kein valides JSON"} if none found.
     */
    public static String extractJsonString(String input) {
        // Callers detect this error object by the word "error" in it.
        if (input == null || input.trim().isEmpty()) {
            logger.log(Level.WARNING, "Null oder leerer String übergeben");
            return "{\"error\": \"Kein valides JSON\"}";
        }
        String workingInput = input;
        if (workingInput.contains("```json")) {
            int start = workingInput.indexOf("```json");
            if (start != -1) {
                // The block starts on the line after the opening fence. With no newline, indexOf
                // gives -1, start becomes 0, and the fence text is left in place.
                start = workingInput.indexOf('\n', start) + 1;
                if (start > 0) {
                    int end = workingInput.indexOf("```", start);
                    // Without a closing fence the whole input is kept, and the brace search below
                    // runs on it.
                    if (end != -1) {
                        workingInput = workingInput.substring(start, end).trim();
                        logger.fine("JSON aus Markdown-Code-Block extrahiert");
                    }
                }
            }
        } else if (workingInput.contains("```")) {
             int start = workingInput.indexOf("```");
            if (start != -1) {
                 start = workingInput.indexOf('\n', start) + 1;
                 if (start > 0) {
                    int end = workingInput.indexOf("```", start);
                    if (end != -1) {
                        workingInput = workingInput.substring(start, end).trim();
                         logger.fine("JSON aus generischem Code-Block extrahiert");
                    }
                }
            }
        }

        int firstBrace = workingInput.indexOf('{');
        // The +1 makes lastBrace exclusive, so 0 means no closing brace. For example, "ok
        // {\"a\":1} fertig" gives {"a":1}. With two objects, everything from the first '{' to the
        // last '}' is returned, including text between them.
        int lastBrace = workingInput.lastIndexOf('}') + 1;

        if (firstBrace != -1 && lastBrace != 0 && lastBrace > firstBrace) {
            String extractedJson = workingInput.substring(firstBrace, lastBrace);
            logger.fine("JSON erfolgreich extrahiert: " + extractedJson.length() + " Zeichen");
            return extractedJson;
        } else {
            // Logs at most the first 100 characters.
            logger.log(Level.WARNING, "Kein gültiger JSON-String gefunden: {0}", input.length() > 100 ? input.substring(0, 100) + "..." : input);
            return "{\"error\": \"Kein valides JSON\"}";
        }
    }

        /**
     * Extracts key-value pairs from a JSON string and formats them into a more readable
     * (though HTML-like) string representation. It attempts to identify the first JSON
     * object within the input string. If no valid JSON is found or parsing fails,
     * it returns the original input string.
     *
     * @param input The input string (potentially from an API response) containing JSON.
     * @return A formatted string representation of the JSON content, or the original input
     *         if extraction or parsing fails.
     */
    public static String extractJsonValues(String input) {
        try {
            // The leading space puts any '{' at index 1 or later, so a found brace always takes
            // the prefix branch below.
            String paddedInput = " " + input;
            String fullText = paddedInput;
            // JSON aus einem Code-Block extrahieren
            if (paddedInput.contains("```json") || paddedInput.contains("```")) {
                String extractedJson = extractJsonString(paddedInput);
                // Any result containing "error", even in a real key or value, is treated as a
                // failed extraction, and the unmodified text is used.
                if (!extractedJson.contains("error")) {
                    // JSON-Wert im Text ersetzen
                    int firstBracket = paddedInput.indexOf('{');
                    if (firstBracket > 0) {
                        // Text after the extracted JSON, including the closing fence, is dropped
                        // here.
                        fullText = paddedInput.substring(0, firstBracket) + extractedJson;
                    } else {
                        fullText = extractedJson;
                    }
                }
            }

            // Suche das erste JSON-Objekt in der Antwort

            int firstBracket = fullText.indexOf('{');
            int lastBracket = fullText.lastIndexOf('}') + 1;
            
            if (firstBracket == -1 || lastBracket <= firstBracket) {
                logger.log(Level.WARNING, "Kein gültiger JSON-String gefunden: {0}", input);
                return input; // Original-String zurückgeben
            }
            
            // Text vor und nach dem JSON
            String prefix = fullText.substring(0, firstBracket);
            String suffix = fullText.substring(lastBracket);

            // JSON extrahieren
            String jsonStr = fullText.substring(firstBracket, lastBracket);
            logger.fine("Extrahierter JSON-String: " + jsonStr);

            // JSON-Objekt parsen (als Array mit einem Element)
            JSONArray array = new JSONArray("[" + jsonStr + "]");
            
            // StringBuilder für effizientere String-Konstruktion
            StringBuilder sb = new StringBuilder();
            
            // Durch Array-Elemente iterieren
            for (int i = 0; i < array.length(); i++) {
                // Wrapping in brackets lets comma-separated objects parse as elements of one
                // array. Anything else between the outer braces that is not valid JSON throws and
                // falls into the catch.
                JSONObject obj = array.getJSONObject(i);
                
                for (String key : obj.keySet()) {
                    Object value = obj.get(key);
                    // Action- und approved-Felder ausblenden
                    if (!key.contains("Action") && !key.contains("approved")) {
                        sb.append(key).append(": ").append(value).append(" ");
                    }
                }
            }

            // Formatierung mit HTML-Leerzeichen
            String outputApiMessage = sb.toString().replace("Spieltyp:", "Typ: ");
            // Labels are removed by plain text replacement, so "Spieler1: Anna" becomes ", Anna".
            // The same words inside values are replaced too.
            outputApiMessage = outputApiMessage.replace("Spieler1:", ", ");
            outputApiMessage = outputApiMessage.replace("Spieler2:", ", ");
            outputApiMessage = outputApiMessage.replace("Spielnummer:", ", Spiel:");
            outputApiMessage = outputApiMessage.replace("Boecke:", ", Boecke neu:");
            outputApiMessage = outputApiMessage.replace("```", "") + "&nbsp&nbsp";
    

            // Verbliebene ```json-Marker entfernen
            return ((prefix + outputApiMessage) + suffix).replace("```json", "");
        } catch (Exception e) {
            // Bei Fehler Original-String zurückgeben
            logger.log(Level.SEVERE, "Fehler beim Extrahieren der JSON-Werte", e);
            // Any failure shows a red warning and returns the input unchanged, so callers always
            // get text back.
            Center.getInstance().userWarnung("JsonHelper.extractJsonValues(): Invalid JSON format in the response.", "red");
            return input;
        }
    }

    /**
     * Creates a JSON object simulating a response structure
     * (choices[0].message.content).
     *
     * @param input The message content to include in the JSON structure.
     * @return A JSONObject with a predefined structure.
     */
    public static JSONObject createWelcomeResponse(String input) {
        // Produces {"choices":[{"message":{"content":input}}]}, the same path callers read from a
        // real response.
        JSONObject response = new JSONObject();
        JSONArray choices = new JSONArray();
        JSONObject choice1 = new JSONObject();
        JSONObject message = new JSONObject();
        
        message.put("content", input);
        choice1.put("message", message);
        choices.put(choice1);
        response.put("choices", choices);
            
        return response;
    }

    /**
     * Cleans the JSON part from an API response string.
     * If the response contains a confirmation ("approved": "yes" or "Spiel wurde eingetragen"),
     * it returns a generic confirmation message for TTS and logs the extracted values.
     * If "approved": "no", it returns the text with the JSON formatted by extractJsonValues.
     * Otherwise, returns the original text.
     *
     * @param input The API response string.
     * @return Cleaned string for TTS, or the original string if no specific cleaning logic applies.
     */
    public static String cleanJsonFromApiResponse(String input) {
        // input must not be null, since contains below would throw.
        logger.fine("Cleaning JSON from response für TTS, wenn vorhanden: " + input);

        String outputJsonCleanedText;
         // This is an exact substring match, including the space after the colon.
         // "\"approved\":\"yes\"" without the space falls through to the last branch.
         if (input.contains("\"approved\": \"yes\"") || input.contains("Spiel wurde eingetragen")) {
            String tempCleaned = extractJsonValues(input);
            outputJsonCleanedText = "Ok, Spiel wurde eingetragen! Weiter geht's!";
            // The formatted values are only logged; the caller gets the fixed confirmation text.
            logger.info("Zur Ausgabe über UserMessage: " + tempCleaned + "<br> " + outputJsonCleanedText);
        } else if (input.contains("\"approved\": \"no\"")) {
            outputJsonCleanedText = extractJsonValues(input);
        } else {
            outputJsonCleanedText = input;
            logger.info("No JSON with \"approved\" in response");
        }
        return outputJsonCleanedText;
    }

    /** Private constructor to prevent instantiation of this utility class. */
    private JsonHelper() {
        // Utility class, no instances needed
    }
}
