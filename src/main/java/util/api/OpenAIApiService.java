/*
 * Sends chat requests over HTTP and returns a parsed JSON object that callers read as
 * choices[0].message. Models whose name starts with "gpt-5" go to the Responses endpoint; every
 * other model goes to the Chat endpoint. On the Responses path, messages become typed content
 * parts, extra parameters are reshaped, and a reply without "choices" is rebuilt into the chat
 * shape. On the Chat path, messages are copied and long tool call ids are shortened consistently.
 * Each call opens and disconnects its own connection, and the only instance state is the prebuilt
 * Authorization header value.
 */
package util.api;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Service-class for OpenAI API communication. Handles HTTP requests and token
 * management.
 */
public class OpenAIApiService {
    private static final Logger logger = Logger.getLogger(OpenAIApiService.class.getName());
    /**
     * Ids longer than this are replaced by "tc_" plus 32 hex digits, 35 characters in all, so the
     * result fits. Ids of 40 or fewer characters pass through unchanged.
     */
    private static final int CHAT_API_TOOL_CALL_ID_MAX_LENGTH = 40;
    /**
     * Holds the complete Authorization header value, including the "Bearer " prefix. It is built
     * once and sent unchanged on every request.
     */
    private final String token;

    /**
     * Constructor for OpenAIApiService.
     *
     * @param apiToken The API-Token for authentication
     */
    public OpenAIApiService(String apiToken) {
        // The token is not checked, so a null argument produces the literal header value "Bearer
        // null".
        this.token = "Bearer " + apiToken;
    }

    /**
     * Sends a chat request to the OpenAI API.
     *
     * @param model The model name to use
     * @param messages The conversation messages
     * @return JSONObject containing the API response
     * @throws IOException if there's an error with the API request
     */
    public JSONObject sendChatRequest(String model, List<JSONObject> messages) throws IOException {
        // Passing null makes normalizeAdditionalParams return null. The payload then carries only
        // the model and the messages or input.
        return sendChatRequestWithParameters(model, messages, null);
    }

    /**
     * Sends a chat request to the OpenAI API with additional parameters.
     *
     * @param model The model name to use
     * @param messages The conversation messages
     * @param additionalParams Additional API parameters
     * @return JSONObject containing the API response
     * @throws IOException if there's an error with the API request
     */
    public JSONObject sendChatRequestWithParameters(
            String model,
            List<JSONObject> messages,
            JSONObject additionalParams) throws IOException {

        // This flag picks the endpoint and the payload shape. It is checked again after the reply
        // arrives to decide whether the reply must be normalized.
        boolean useResponsesApi = requiresResponsesApi(model);
        URL url = new URL(
                useResponsesApi
                ? ApiConstants.RESPONSES_ENDPOINT
                : ApiConstants.CHAT_ENDPOINT);
        // openConnection does not connect yet. The method and headers must be set before
        // getOutputStream or getResponseCode is called.
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        logger.info("Sending request to " + (useResponsesApi ? "Responses API" : "Chat API") + " with model: " + model);

        try {
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Authorization", token);
            // Without setDoOutput(true), getOutputStream would throw and no JSON body could be
            // sent.
            connection.setDoOutput(true);

            JSONObject payload = new JSONObject();
            payload.put("model", model);
            if (useResponsesApi) {
                // The Responses endpoint expects an "input" array of role entries with typed
                // content parts instead of plain "messages".
                payload.put("input", convertMessagesToResponsesInput(messages));
            } else {
                // The Chat endpoint receives copies of the messages with oversized tool call ids
                // shortened; the caller's objects are left untouched.
                payload.put("messages", sanitizeMessagesForChatApi(messages));
            }

            // Extra keys are copied after "model" and "messages"/"input", so an additional
            // parameter with one of those names replaces the value built above.
            JSONObject normalizedAdditional = normalizeAdditionalParams(additionalParams, useResponsesApi);
            if (normalizedAdditional != null) {
                for (String key : normalizedAdditional.keySet()) {
                    payload.put(key, normalizedAdditional.get(key));
                }
            }

            // At FINE level the whole request body, including all message text, goes to the log.
            // The token is not in it because it travels only as a header.
            logger.fine("Request payload: " + payload.toString());

            try (OutputStream os = connection.getOutputStream()) {
                // The body is encoded as UTF-8 to match the charset declared in the Content-Type
                // header.
                byte[] input = payload.toString().getBytes("utf-8");
                os.write(input, 0, input.length);
            }

            // getResponseCode sends the request if needed and blocks until the status line
            // arrives.
            int responseCode = connection.getResponseCode();
            // Only status 200 counts as success. Any other code, including other 2xx codes, takes
            // the error path.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                // getErrorStream can be null when the server sent no error body, so an empty
                // stream is used instead. The error body is decoded with the platform default
                // charset because no charset is given here.
                try (BufferedReader br = new BufferedReader(
                        new InputStreamReader(connection.getErrorStream() != null
                                ? connection.getErrorStream()
                                : new ByteArrayInputStream(new byte[0])))) {
                    String errorResponse = br.lines().collect(Collectors.joining("\n"));
                    logger.log(Level.SEVERE, "API-Fehler für Modell " + model + ": " + responseCode
                            + " - " + connection.getResponseMessage());
                    logger.log(Level.SEVERE, "Error details: " + errorResponse);

                    // Every branch throws, so the success reading below runs only for status 200.
                    // A 400 reply gets the incompatible-parameters message only if its body
                    // contains the lowercase word "invalid".
                    if (responseCode == 404) {
                        throw new IOException("Model not found: " + model + ". HTTP-Fehler: "
                                + responseCode + " " + connection.getResponseMessage()
                                + "\nResponse Body: " + errorResponse);
                    } else if (responseCode == 400 && errorResponse.contains("invalid")) {
                        throw new IOException("Invalid request for model " + model + " (possibly incompatible parameters). HTTP-Fehler: "
                                + responseCode + "\nResponse Body: " + errorResponse);
                    } else {
                        throw new IOException("HTTP-Fehler: " + responseCode + " "
                                + connection.getResponseMessage() + "\nResponse Body: "
                                + errorResponse);
                    }
                }
            }

            // Lines are trimmed and joined with no separator. Valid JSON cannot hold raw line
            // breaks inside strings, so this removes only whitespace between tokens.
            try (BufferedReader br = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), "utf-8"))) {
                StringBuilder responseBuilder = new StringBuilder();
                String responseLine;
                while ((responseLine = br.readLine()) != null) {
                    responseBuilder.append(responseLine.trim());
                }

                String rawResponse = responseBuilder.toString();
                // The log preview is cut to 200 characters plus "..."; the full length is still
                // reported.
                logger.fine("Raw API response (" + rawResponse.length() + " chars): "
                        + (rawResponse.length() > 200 ? rawResponse.substring(0, 200) + "..." : rawResponse));

                // A body that is not a JSON object makes this constructor throw an unchecked
                // JSONException, which propagates instead of an IOException.
                JSONObject parsedResponse = new JSONObject(rawResponse);
                JSONObject normalized = useResponsesApi
                        ? normalizeResponsesPayload(parsedResponse)
                        : parsedResponse;

                if (useResponsesApi) {
                    logger.fine("Response normalized from Responses API format to Chat format");
                }
                return normalized;
            }
        } finally {
            // Runs on success and on every thrown exception, so no connection is left open by this
            // method.
            connection.disconnect();
        }
    }

    /**
     * Case-insensitive prefix test: "GPT-5-mini" returns true and "gpt-4o" returns false. A null
     * or empty model name falls back to the Chat API.
     */
    private boolean requiresResponsesApi(String model) {
        if (model == null || model.isEmpty()) {
            return false;
        }
        String normalized = model.toLowerCase(Locale.ROOT);
        return normalized.startsWith("gpt-5");
    }

    /**
     * Turns a Responses API reply into a chat-style object. Text from all output items is
     * concatenated into one message content string, and function calls are gathered into
     * tool_calls. If nothing yields text, several fallback fields are tried in turn.
     */
    private JSONObject normalizeResponsesPayload(JSONObject payload) {
        if (payload == null) {
            logger.warning("Null response received for normalization");
            return payload;
        }

        if (payload.has("choices")) { // Responses can already be in chat format
            logger.fine("Response already in Chat format, no normalization needed");
            return payload;
        }

        logger.fine("Normalizing Responses API payload to Chat format");
        // Copies through a string round trip so top-level fields such as id or usage stay in the
        // result, while the caller's parsed object is not modified when "choices" is added.
        JSONObject normalized = new JSONObject(payload.toString());
        JSONArray choices = new JSONArray();
        JSONObject choice = new JSONObject();
        JSONObject message = new JSONObject();
        // This is the default role. Any "message" output item overrides it, and the last such item
        // wins.
        message.put("role", "assistant");

        StringBuilder contentBuilder = new StringBuilder();
        JSONArray toolCalls = new JSONArray();

        // Items are processed in array order and their text is joined with no separator. For
        // example, message items with texts "Hello" and " world" give the content "Hello world".
        JSONArray output = payload.optJSONArray("output");
        if (output != null && output.length() > 0) {
            logger.fine("Processing output array with " + output.length() + " items");
            for (int i = 0; i < output.length(); i++) {
                JSONObject outputItem = output.optJSONObject(i);
                if (outputItem == null) {
                    continue;
                }
                String type = outputItem.optString("type", "");
                logger.fine("Processing output item type: " + type);

                if ("message".equalsIgnoreCase(type)) {
                    message.put("role", outputItem.optString("role", "assistant"));
                    collectContentText(outputItem.optJSONArray("content"), contentBuilder, toolCalls);
                } else if ("tool_call".equalsIgnoreCase(type) || "function_call".equalsIgnoreCase(type)) {
                    // The single item is wrapped in an array so that top-level function calls go
                    // through the same extraction in collectContentText as calls nested in message
                    // content.
                    JSONArray singleItem = new JSONArray();
                    singleItem.put(outputItem);
                    collectContentText(singleItem, contentBuilder, toolCalls);
                } else if ("output_text".equalsIgnoreCase(type) || "text".equalsIgnoreCase(type)) {
                    appendIfNotEmpty(outputItem.optString("text", ""), contentBuilder);
                }
            }
        }

        // The fallbacks run only when the output array produced no text, even if tool calls were
        // found. The order is the "output_text" array, then "text", then "content".
        if (contentBuilder.length() == 0) {
            JSONArray outputText = payload.optJSONArray("output_text");
            if (outputText != null) {
                logger.fine("Using output_text fallback with " + outputText.length() + " items");
                for (int i = 0; i < outputText.length(); i++) {
                    appendIfNotEmpty(outputText.optString(i, ""), contentBuilder);
                }
            }
        }

        // A non-empty top-level "text" field wins; "content" is read only when "text" is missing
        // or empty.
        if (contentBuilder.length() == 0) {
            String directText = payload.optString("text", "");
            if (!directText.isEmpty()) {
                logger.fine("Using direct text field fallback");
                contentBuilder.append(directText);
            } else {
                String directContent = payload.optString("content", "");
                if (!directContent.isEmpty()) {
                    logger.fine("Using direct content field fallback");
                    contentBuilder.append(directContent);
                }
            }
        }

        String finalContent = contentBuilder.toString();
        logger.fine("Final normalized content length: " + finalContent.length() + " chars");
        // "content" is always set, to an empty string when no text was found. Callers can
        // therefore read it without a null check.
        message.put("content", finalContent);

        // The tool_calls key appears only when at least one call with a non-empty name was
        // collected.
        if (toolCalls.length() > 0) {
            logger.fine("Adding " + toolCalls.length() + " tool calls to message");
            message.put("tool_calls", toolCalls);
        }

        choice.put("message", message);
        choices.put(choice);
        normalized.put("choices", choices);
        return normalized;
    }

    /**
     * Returns a deep copy, so the caller's parameter object is never changed. On the Chat path the
     * copy is returned with no edits, and null input yields null.
     */
    private JSONObject normalizeAdditionalParams(JSONObject additionalParams, boolean responsesApi) {
        if (additionalParams == null) {
            return null;
        }
        JSONObject normalized = new JSONObject(additionalParams.toString());

        // For example, {"reasoning_effort":"high"} becomes {"reasoning":{"effort":"high"}}. An
        // existing "reasoning" object is kept and gets its "effort" set. An empty effort string
        // removes the key without adding anything.
        if (responsesApi && normalized.has("reasoning_effort")) {
            Object rawEffort = normalized.remove("reasoning_effort");
            String effort = rawEffort != null ? rawEffort.toString() : null;
            if (effort != null && !effort.isEmpty()) {
                JSONObject reasoning = normalized.optJSONObject("reasoning");
                if (reasoning == null) {
                    reasoning = new JSONObject();
                }
                reasoning.put("effort", effort);
                normalized.put("reasoning", reasoning);
            }
        }

        // A Chat-style tool {"type":"function","function":{"name":"f","parameters":{...}}} is
        // flattened to {"type":"function","name":"f","parameters":{...}}. Non-function tools are
        // copied as they are, and entries that are not objects are dropped. getString throws
        // JSONException if name or description is not a string.
        if (responsesApi && normalized.has("tools")) {
            JSONArray toolsArray = normalized.optJSONArray("tools");
            if (toolsArray != null) {
                JSONArray adjusted = new JSONArray();
                for (int i = 0; i < toolsArray.length(); i++) {
                    JSONObject tool = toolsArray.optJSONObject(i);
                    if (tool == null) {
                        continue;
                    }

                    if ("function".equalsIgnoreCase(tool.optString("type", "")) && tool.has("function")) {
                        JSONObject functionSpec = tool.optJSONObject("function");
                        if (functionSpec == null) {
                            adjusted.put(tool);
                            continue;
                        }

                        JSONObject flattened = new JSONObject();
                        flattened.put("type", "function");
                        if (functionSpec.has("name")) {
                            flattened.put("name", functionSpec.getString("name"));
                        }
                        if (functionSpec.has("description")) {
                            flattened.put("description", functionSpec.getString("description"));
                        }
                        if (functionSpec.has("parameters")) {
                            flattened.put("parameters", functionSpec.get("parameters"));
                        }
                        adjusted.put(flattened);
                    } else {
                        adjusted.put(tool);
                    }
                }
                normalized.put("tools", adjusted);
            }
        }

        if (responsesApi && normalized.has("tools")) {
            JSONArray toolsArray = normalized.optJSONArray("tools");
            if (toolsArray != null) {
                JSONArray adjusted = new JSONArray();
                for (int i = 0; i < toolsArray.length(); i++) {
                    JSONObject tool = toolsArray.optJSONObject(i);
                    if (tool == null) {
                        continue;
                    }

                    if ("function".equalsIgnoreCase(tool.optString("type", "")) && tool.has("function")) {
                        JSONObject functionSpec = tool.optJSONObject("function");
                        if (functionSpec == null) {
                            adjusted.put(tool);
                            continue;
                        }

                        JSONObject flattened = new JSONObject();
                        flattened.put("type", "function");
                        if (functionSpec.has("name")) {
                            flattened.put("name", functionSpec.getString("name"));
                        }
                        if (functionSpec.has("description")) {
                            flattened.put("description", functionSpec.getString("description"));
                        }
                        if (functionSpec.has("parameters")) {
                            flattened.put("parameters", functionSpec.get("parameters"));
                        }
                        adjusted.put(flattened);
                    } else {
                        adjusted.put(tool);
                    }
                }
                normalized.put("tools", adjusted);
            }
        }

        return normalized;
    }

    /**
     * Builds the Responses "input" array with one entry per non-null message, skipping nulls. A
     * null list gives an empty array, and every role passes through normalizeRole first.
     */
    private JSONArray convertMessagesToResponsesInput(List<JSONObject> messages) {
        JSONArray input = new JSONArray();
        if (messages == null) {
            return input;
        }

        for (JSONObject message : messages) {
            if (message == null) {
                continue;
            }

            JSONObject entry = new JSONObject();
            String role = normalizeRole(message.optString("role", "user"));
            entry.put("role", role);

            // A tool reply keeps a non-empty tool_call_id. When its content produces no parts,
            // such as a missing or blank content string, one input_text part holding the raw
            // string, or "" if missing, is added so the content array is never empty.
            if ("tool".equals(role)) {
                String toolCallId = message.optString("tool_call_id", "");
                if (!toolCallId.isEmpty()) {
                    entry.put("tool_call_id", toolCallId);
                }
                JSONArray contentParts = sanitizeContent(message.opt("content"));
                if (contentParts.length() == 0) {
                    contentParts.put(createInputTextPart(message.optString("content", "")));
                }
                entry.put("content", contentParts);
            } else if ("assistant".equals(role)) {
                // Assistant text is sent as output_text parts, unlike the input_text used for
                // other roles, and its tool calls are rewritten into a uniform function shape.
                entry.put("content", buildAssistantContent(message));
                JSONArray toolCalls = message.optJSONArray("tool_calls");
                if (toolCalls != null && toolCalls.length() > 0) {
                    entry.put("tool_calls", normalizeToolCallsForResponses(toolCalls));
                }
            } else {
                // For user, system and developer messages, a missing content field leaves an empty
                // array. A whitespace-only string such as "  " is skipped by sanitizeContent but
                // then added here by the non-empty fallback as an input_text part.
                JSONArray contentParts = sanitizeContent(message.opt("content"));
                if (contentParts.length() == 0) {
                    String fallback = message.optString("content", "");
                    if (!fallback.isEmpty()) {
                        contentParts.put(createInputTextPart(fallback));
                    }
                }
                entry.put("content", contentParts);
            }

            input.put(entry);
        }

        return input;
    }

    /**
     * Always returns at least one output_text part, with empty text when the message has no usable
     * content.
     */
    private JSONArray buildAssistantContent(JSONObject message) {
        JSONArray contentParts = new JSONArray();
        Object rawContent = message.opt("content");
        if (rawContent != null) {
            appendContentPart(contentParts, rawContent, "output_text");
        }
        if (contentParts.length() == 0) {
            contentParts.put(createOutputTextPart(""));
        }
        return contentParts;
    }

    /**
     * Produces one {type, id, function:{name, arguments}} object per object entry, with type
     * defaulting to "function". Arguments are always converted to a string, so a JSON object
     * argument becomes its JSON text.
     */
    private JSONArray normalizeToolCallsForResponses(JSONArray rawToolCalls) {
        JSONArray normalized = new JSONArray();
        for (int i = 0; i < rawToolCalls.length(); i++) {
            JSONObject rawTool = rawToolCalls.optJSONObject(i);
            if (rawTool == null) {
                continue;
            }

            JSONObject tool = new JSONObject();
            tool.put("type", rawTool.optString("type", "function"));
            // The id is looked up as "id", then "call_id", then "tool_call_id". If all are missing
            // it is left out of the entry instead of being set to an empty string.
            String id = rawTool.optString("id",
                    rawTool.optString("call_id", rawTool.optString("tool_call_id", "")));
            if (!id.isEmpty()) {
                tool.put("id", id);
            }

            JSONObject rawFunction = rawTool.optJSONObject("function");
            if (rawFunction != null) {
                JSONObject function = new JSONObject();
                // The name from the nested function object takes precedence, and the top-level
                // "name" is the fallback.
                function.put("name", rawFunction.optString("name", rawTool.optString("name", "")));
                Object args = rawFunction.opt("arguments");
                function.put("arguments", args != null ? args.toString() : rawTool.optString("arguments", ""));
                tool.put("function", function);
            } else {
                JSONObject function = new JSONObject();
                function.put("name", rawTool.optString("name", ""));
                Object args = rawTool.opt("arguments");
                function.put("arguments", args != null ? args.toString() : "");
                tool.put("function", function);
            }

            normalized.put(tool);
        }
        return normalized;
    }

    /**
     * Copies each non-null message and shortens oversized ids in both assistant tool_calls and
     * tool replies. Because sanitizeToolCallId is deterministic, a reply and the call it answers
     * still carry matching ids afterwards.
     */
    private JSONArray sanitizeMessagesForChatApi(List<JSONObject> messages) {
        JSONArray sanitized = new JSONArray();
        Map<String, String> generatedIds = new HashMap<>();

        if (messages == null) {
            return sanitized;
        }

        for (JSONObject message : messages) {
            if (message == null) {
                continue;
            }

            JSONObject sanitizedMessage = new JSONObject(message.toString());

            JSONArray toolCalls = sanitizedMessage.optJSONArray("tool_calls");
            if (toolCalls != null) {
                for (int j = 0; j < toolCalls.length(); j++) {
                    JSONObject toolCall = toolCalls.optJSONObject(j);
                    if (toolCall == null) {
                        continue;
                    }

                    String originalId = toolCall.optString("id", "");
                    if (!originalId.isEmpty()) {
                        String sanitizedId = sanitizeToolCallId(originalId);
                        toolCall.put("id", sanitizedId);
                        // The map links each original id to its shortened form so that a later
                        // tool message referencing that original id is rewritten to the same
                        // value.
                        generatedIds.put(originalId, sanitizedId);
                    }
                }
            }

            if (sanitizedMessage.has("tool_call_id")) {
                String originalToolRef = sanitizedMessage.optString("tool_call_id", "");
                if (!originalToolRef.isEmpty()) {
                    // A reference with no earlier matching call in this list is still shortened by
                    // the same function, so it matches any call it refers to.
                    String sanitizedRef = generatedIds.containsKey(originalToolRef)
                            ? generatedIds.get(originalToolRef)
                            : sanitizeToolCallId(originalToolRef);
                    sanitizedMessage.put("tool_call_id", sanitizedRef);
                    generatedIds.put(originalToolRef, sanitizedRef);
                }
            }

            sanitized.put(sanitizedMessage);
        }

        return sanitized;
    }

    /**
     * Derives a name-based (MD5) UUID from the UTF-8 bytes and removes the hyphens, so the same
     * long id always maps to the same 35-character value. For example, a 41-character id becomes
     * "tc_" followed by 32 hex digits. Null and empty ids are returned unchanged.
     */
    private String sanitizeToolCallId(String originalId) {
        if (originalId == null || originalId.isEmpty()) {
            return originalId;
        }
        if (originalId.length() <= CHAT_API_TOOL_CALL_ID_MAX_LENGTH) {
            return originalId;
        }

        String hash = UUID.nameUUIDFromBytes(originalId.getBytes(StandardCharsets.UTF_8))
                .toString()
                .replace("-", "");
        return "tc_" + hash;
    }

    /**
     * Trims and lowercases the role, so " Assistant " becomes "assistant". Any role outside the
     * five listed, such as "function", as well as blank or null roles, becomes "user".
     */
    private String normalizeRole(String rawRole) {
        if (rawRole == null || rawRole.trim().isEmpty()) {
            return "user";
        }

        String normalized = rawRole.trim().toLowerCase(Locale.ROOT);
        switch (normalized) {
            case "user":
            case "assistant":
            case "system":
            case "tool":
            case "developer":
                return normalized;
            default:
                return "user";
        }
    }

    /**
     * Flattens content into input_text parts. Arrays are expanded element by element, a non-blank
     * string becomes one part, and any other object goes through appendContentPart. Null and blank
     * strings give an empty array.
     */
    private JSONArray sanitizeContent(Object rawContent) {
        JSONArray parts = new JSONArray();
        if (rawContent == null) {
            return parts;
        }

        if (rawContent instanceof JSONArray) {
            JSONArray contentArray = (JSONArray) rawContent;
            for (int i = 0; i < contentArray.length(); i++) {
                appendContentPart(parts, contentArray.opt(i));
            }
            return parts;
        }

        if (rawContent instanceof String) {
            String text = (String) rawContent;
            if (!text.trim().isEmpty()) {
                parts.put(createInputTextPart(text));
            }
            return parts;
        }

        appendContentPart(parts, rawContent);
        return parts;
    }

    private void appendContentPart(JSONArray target, Object part) {
        appendContentPart(target, part, "input_text");
    }

    /**
     * For an object part, "text" takes precedence, then a nested "content" is expanded
     * recursively, then a "value" when "type" is also present. Otherwise the whole object is
     * serialized as text, so an image part becomes a text part holding its JSON. Arrays are
     * flattened recursively, and any other value is converted with toString.
     */
    private void appendContentPart(JSONArray target, Object part, String textType) {
        if (part == null) {
            return;
        }

        if (part instanceof JSONObject) {
            JSONObject jsonPart = (JSONObject) part;
            if (jsonPart.has("text")) {
                target.put(createTextPart(textType, jsonPart.optString("text", "")));
            } else if (jsonPart.has("content")) {
                Object nested = jsonPart.get("content");
                appendContentPart(target, nested, textType);
            } else if (jsonPart.has("type") && jsonPart.has("value")) {
                target.put(createTextPart(textType, jsonPart.optString("value", jsonPart.toString())));
            } else {
                target.put(createTextPart(textType, jsonPart.toString()));
            }
        } else if (part instanceof JSONArray) {
            JSONArray nestedArray = (JSONArray) part;
            for (int i = 0; i < nestedArray.length(); i++) {
                appendContentPart(target, nestedArray.opt(i), textType);
            }
        } else {
            target.put(createTextPart(textType, part.toString()));
        }
    }

    private JSONObject createInputTextPart(String text) {
        return createTextPart("input_text", text);
    }

    private JSONObject createOutputTextPart(String text) {
        return createTextPart("output_text", text);
    }

    /**
     * A null text becomes "" so every part has a string "text" field.
     */
    private JSONObject createTextPart(String type, String text) {
        JSONObject part = new JSONObject();
        part.put("type", type);
        part.put("text", text != null ? text : "");
        return part;
    }

    /**
     * Walks the content parts recursively, appending text to the builder and adding normalized
     * function calls to toolCalls. Both accumulators are shared with the caller across all output
     * items.
     */
    private void collectContentText(JSONArray contentArray, StringBuilder builder, JSONArray toolCalls) {
        if (contentArray == null) {
            return;
        }

        for (int i = 0; i < contentArray.length(); i++) {
            Object part = contentArray.opt(i);
            if (part instanceof String) {
                appendIfNotEmpty((String) part, builder);
                continue;
            }

            JSONObject partObj = contentArray.optJSONObject(i);
            if (partObj == null) {
                continue;
            }

            String type = partObj.optString("type", "");
            if ("output_text".equalsIgnoreCase(type) || "text".equalsIgnoreCase(type)) {
                appendIfNotEmpty(partObj.optString("text", ""), builder);
            } else if ("tool_call".equalsIgnoreCase(type) || "function_call".equalsIgnoreCase(type)) {
                // The call's data may sit under a "tool_call" key or directly on the part itself.
                JSONObject toolObject = partObj.optJSONObject("tool_call");
                if (toolObject == null) {
                    toolObject = partObj;
                }

                JSONObject normalizedTool = new JSONObject();
                normalizedTool.put("type", "function");
                // The id falls back from "id" to "call_id" to "tool_call_id". Unlike
                // normalizeToolCallsForResponses, an empty id is still written.
                String idValue = toolObject.optString("id", "");
                if (idValue.isEmpty()) {
                    idValue = toolObject.optString("call_id", toolObject.optString("tool_call_id", ""));
                }
                normalizedTool.put("id", idValue);
                JSONObject function = new JSONObject();

                JSONObject functionSpec = toolObject.optJSONObject("function");
                if (functionSpec != null) {
                    function.put("name", functionSpec.optString("name", toolObject.optString("name", "")));
                    Object args = functionSpec.opt("arguments");
                    function.put("arguments", args != null ? args.toString() : toolObject.optString("arguments", ""));
                } else {
                    function.put("name", toolObject.optString("name", ""));
                    Object args = toolObject.opt("arguments");
                    function.put("arguments", args != null ? args.toString() : toolObject.optString("arguments", ""));
                }

                normalizedTool.put("function", function);
                // Calls without a name are dropped, while calls with an empty id are kept.
                if (!function.optString("name", "").isEmpty()) {
                    toolCalls.put(normalizedTool);
                }
            } else if ("message".equalsIgnoreCase(type)) {
                collectContentText(partObj.optJSONArray("content"), builder, toolCalls);
            } else {
                String fallback = partObj.optString("text", "");
                if (!fallback.isEmpty()) {
                    appendIfNotEmpty(fallback, builder);
                } else {
                    fallback = partObj.optString("content", "");
                    if (!fallback.isEmpty()) {
                        appendIfNotEmpty(fallback, builder);
                    }
                }
            }
        }
    }

    /**
     * Skips only null and empty strings; whitespace-only text is appended as it is.
     */
    private void appendIfNotEmpty(String text, StringBuilder builder) {
        if (text != null && !text.isEmpty()) {
            builder.append(text);
        }
    }

    /**
     * Creates a welcome message response object.
     *
     * @param welcomeMessage The welcome message content
     * @return JSONObject formatted like an API response
     */
    public JSONObject createWelcomeResponse(String welcomeMessage) {
        // Builds the same choices[0].message.content shape that the request methods return,
        // without any network call, so callers can handle it like an API reply. The message has no
        // role field.
        JSONObject response = new JSONObject();
        JSONArray choices = new JSONArray();
        JSONObject firstChoice = new JSONObject();
        JSONObject message = new JSONObject();
        message.put("content", welcomeMessage);
        firstChoice.put("message", message);
        choices.put(firstChoice);
        response.put("choices", choices);
        return response;
    }
}
