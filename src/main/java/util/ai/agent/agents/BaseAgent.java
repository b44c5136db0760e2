package util.ai.agent.agents;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import model.agent.AgentExecution;
import model.agent.AgentInsight;
import model.agent.AgentReport;
import model.agent.AgentRepository;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

import util.ai.agent.AgentConfig;
import util.ai.agent.tools.AgentToolRegistry;
import util.ai.agent.tools.ToolDefinition;
import util.api.ApiClient;
import util.api.DokoApiClient;

/**
 * Basis-Klasse für alle AI-Agenten.
 * 
 * Implementiert das Template-Pattern:
 * 1. prepare() - Vorbereitung (optional überschreibbar)
 * 2. getRequiredTools() - Welche Tools braucht dieser Agent?
 * 3. buildPrompt() - Wie sieht der OpenAI-Prompt aus?
 * 4. processResponse() - Wie wird Antwort zu AgentReport?
 * 5. postProcess() - Nachbearbeitung (optional)
 * 
 * Subklassen müssen mindestens getRequiredTools(), buildPrompt() 
 * und processResponse() implementieren.
 */
public abstract class BaseAgent {
    /**
     * The logger is static and keyed to BaseAgent, so log lines from subclasses also appear under
     * this class's logger name.
     */
    protected static final Logger logger = LogManager.getLogger(BaseAgent.class);
    
    protected final String name;
    protected final String description;
    protected final ApiClient apiClient;
    protected final AgentToolRegistry toolRegistry;
    protected AgentExecution currentExecution;
    /**
     * This starts empty and is only set at the end of callOpenAIAgent, so until then it holds the
     * model from the previous run.
     */
    protected String lastUsedModel = "";
    
    /**
     * Constructor.
     * 
     * @param name Agent-Name
     * @param description Menschenlesbare Beschreibung
     * @param apiClient API Client für LLM-Zugriff
     */
    protected BaseAgent(String name, String description, ApiClient apiClient) {
        this.name = name;
        this.description = description;
        this.apiClient = apiClient;
        // The registry comes from getInstance(), so tools registered by this agent go into the
        // same instance that other agents use.
        this.toolRegistry = AgentToolRegistry.getInstance();
        
        logger.info("Agent '{}' initialisiert: {}", name, description);
    }
    
    /**
     * Hauptmethode: Führt den Agent aus.
     * Template-Pattern mit fixen Phasen.
     * 
     * @return AgentReport mit Analyse-Ergebnissen
     * @throws Exception bei Ausführungsfehlern
     */
    public final AgentReport execute() throws Exception {
        // execute is final, so subclasses can only fill in the phases and cannot reorder them.
        logger.info("=== Agent '{}' Ausführung gestartet ===", name);
        
        // Execution-Tracking starten
        currentExecution = new AgentExecution(name, AgentExecution.TriggerType.MANUAL);
        
        // Each call replaces currentExecution, so getCurrentExecution reports only the latest run.
        try {
            // Phase 1: Vorbereitung
            logger.debug("Phase 1: Vorbereitung");
            prepare();
            
            // Phase 2: Tool-Registrierung
            logger.debug("Phase 2: Tool-Registrierung");
            List<ToolDefinition> tools = getRequiredTools();
            // Tools go into the registry before the model is called, because executeToolCall
            // resolves every requested tool by name through it.
            for (ToolDefinition tool : tools) {
                toolRegistry.registerTool(tool);
            }
            logger.info("{} Tools für Agent '{}' registriert", tools.size(), name);
            
            // Phase 3: Prompt-Generierung
            logger.debug("Phase 3: Prompt-Generierung");
            String prompt = buildPrompt();
            logger.debug("Prompt erstellt: {} Zeichen", prompt.length());
            
            // Phase 4: OpenAI API-Call
            logger.debug("Phase 4: OpenAI API-Aufruf");
            String response = callOpenAIAgent(prompt, tools);
            logger.info("Agent-Antwort erhalten: {} Zeichen", response.length());
            
            // Phase 5: Report-Generierung
            logger.debug("Phase 5: Report-Generierung");
            AgentReport report = processResponse(response);
            // This id is provisional; saveToDatabase overwrites it with the id the repository
            // returns.
            report.setExecutionId(currentExecution.getId());
            report.setModelName(lastUsedModel);
            
            // Phase 6: Nachbearbeitung
            logger.debug("Phase 6: Nachbearbeitung");
            postProcess(report);
            
            // Phase 7: Speicherung
            logger.debug("Phase 7: DB-Speicherung");
            // The execution is saved as running here and updated once it has completed.
            saveToDatabase(report);
            
            // Execution completed
            currentExecution.complete();
            updateExecutionRecord();
            
            logger.info("=== Agent '{}' erfolgreich abgeschlossen in {}s ===", 
                       name, currentExecution.getExecutionDurationSeconds());
            
            return report;
            
        } catch (Exception e) {
            logger.error("Agent '{}' Ausführung fehlgeschlagen", name, e);
            // On failure no report is written. The error is recorded on the execution, a saved
            // execution is updated, and the exception is rethrown.
            currentExecution.fail(e.getMessage());
            updateExecutionRecord();
            throw e;
        }
    }
    
    // ==================== Template-Methoden (müssen implementiert werden) ====================
    
    /**
     * Vorbereitungsphase (optional überschreibbar).
     * Hier können z.B. Parameter validiert oder Ressourcen initialisiert werden.
     */
    protected void prepare() throws Exception {
        // Default: Nichts tun
        logger.debug("Keine spezielle Vorbereitung erforderlich");
    }
    
    /**
     * Definiert welche Tools dieser Agent verwenden darf.
     * MUSS von Subklassen implementiert werden!
     * 
     * @return Liste von ToolDefinitions
     */
    protected abstract List<ToolDefinition> getRequiredTools();
    
    /**
     * Erstellt den Prompt für den OpenAI-Agent.
     * MUSS von Subklassen implementiert werden!
     * 
     * @return Der vollständige Prompt
     */
    protected abstract String buildPrompt() throws Exception;
    
    /**
     * Wandelt die OpenAI-Response in einen strukturierten AgentReport um.
     * MUSS von Subklassen implementiert werden!
     * 
     * @param response Die OpenAI-Antwort
     * @return AgentReport mit Insights
     */
    protected abstract AgentReport processResponse(String response) throws Exception;
    
    /**
     * Nachbearbeitung (optional überschreibbar).
     * Hier können z.B. zusätzliche Insights hinzugefügt werden.
     */
    protected void postProcess(AgentReport report) throws Exception {
        // Default: Nichts tun
        logger.debug("Keine Nachbearbeitung erforderlich");
    }
    
    // ==================== Helper-Methoden ====================
    
    /**
     * Speichert AgentReport in Datenbank.
     */
    protected void saveToDatabase(AgentReport report) {
        AgentRepository repo = null;
        try {
            repo = new AgentRepository();
            
            // The execution is saved first so its id can go on the report. The report is saved
            // next so its id can go on each insight.
            int executionId = repo.saveExecution(currentExecution);
            currentExecution.setId(executionId);
            report.setExecutionId(executionId);
            
            int reportId = repo.saveReport(report);
            report.setId(reportId);
            for (AgentInsight insight : report.getInsights()) {
                insight.setReportId(reportId);
                repo.saveInsight(insight);
            }
            
            logger.info("Report und {} Insights in DB gespeichert", report.getInsights().size());
            
        } catch (Exception e) {
            // Errors are only logged here. A failure partway can leave the execution saved without
            // its report or without some insights.
            logger.error("Fehler beim Speichern in DB", e);
            // Nicht throw - DB-Fehler sollten Agent-Ausführung nicht stoppen
        } finally {
            // repo stays null if the constructor throws, so only a repository that was actually
            // created gets closed.
            if (repo != null) {
                repo.close();
            }
        }
    }
    
    /**
     * Schreibt Ende und Status der Execution in die DB, sofern sie gespeichert wurde.
     */
    private void updateExecutionRecord() {
        if (currentExecution.getId() == null) {
            return;
        }
        AgentRepository repo = null;
        try {
            repo = new AgentRepository();
            repo.updateExecution(currentExecution);
        } catch (Exception e) {
            logger.error("Fehler beim Aktualisieren der Execution in DB", e);
        } finally {
            if (repo != null) {
                repo.close();
            }
        }
    }
    
    /**
     * OpenAI-Agent-Aufruf mit Tool-Calls.
     * Führt angeforderte Tools aus (maximal 10 Iterationen) und fordert bei
     * fehlender Text-Antwort explizit eine Zusammenfassung an.
     */
    protected String callOpenAIAgent(String prompt, List<ToolDefinition> tools) throws Exception {
        logger.debug("Rufe OpenAI Agent API auf...");
        
        String systemPrompt = getSystemPrompt();
        
        // The system message comes first, then the user prompt. Later messages are appended to
        // this same list, so every request carries the whole history.
        ArrayList<JSONObject> messages = new ArrayList<>();
        JSONObject systemMessage = new JSONObject();
        systemMessage.put("role", "system");
        systemMessage.put("content", systemPrompt);
        messages.add(systemMessage);
        JSONObject userMessage = new JSONObject();
        userMessage.put("role", "user");
        userMessage.put("content", prompt);
        messages.add(userMessage);
        
        // Tools in OpenAI-Format konvertieren
        JSONArray toolsArray = new JSONArray();
        for (ToolDefinition tool : tools) {
            toolsArray.put(tool.toJSON());
        }
        
        // Erste Iteration: Agent-Antwort mit Tool-Calls
        JSONObject response = sendChatRequestWithTools(messages, toolsArray);
        
        // Wenn Tool-Calls vorhanden, führe sie aus
        int maxIterations = 10;
        int iteration = 0;
        
        // Tool calls run for at most ten rounds. After the tenth round the response may still hold
        // tool_calls, and extractFinalResponse turns that into a "FEHLER:" text.
        while (hasToolCalls(response) && iteration < maxIterations) {
            iteration++;
            logger.debug("Tool-Call Iteration {}", iteration);
            
            // The assistant message carrying tool_calls must be added before the tool results,
            // because the chat API matches each tool message to an earlier call by its id.
            JSONArray toolCalls = getToolCalls(response);
            
            // Sammle Assistant-Message für History
            messages.add(getAssistantMessage(response));
            
            // Führe alle Tool-Calls aus
            for (int i = 0; i < toolCalls.length(); i++) {
                JSONObject toolCall = toolCalls.getJSONObject(i);
                String toolCallId = toolCall.getString("id");
                JSONObject function = toolCall.getJSONObject("function");
                String toolName = function.getString("name");
                // arguments arrives as a JSON string, not an object; executeToolCall parses it.
                String arguments = function.getString("arguments");
                
                logger.debug("Führe Tool aus: {}", toolName);
                // An exception from a tool or from malformed arguments is not caught here and
                // fails the whole execution.
                Object result = executeToolCall(toolName, arguments);
                
                // Tool-Ergebnis als Message hinzufügen
                JSONObject toolMessage = new JSONObject();
                toolMessage.put("role", "tool");
                toolMessage.put("tool_call_id", toolCallId);
                toolMessage.put("content", result.toString());
                messages.add(toolMessage);
            }
            
            // Nächste Iteration mit Tool-Ergebnissen - immer mit Tools
            response = sendChatRequestWithTools(messages, toolsArray);
        }
        
        // This is also logged when the tenth round ended without further tool calls.
        if (iteration >= maxIterations) {
            logger.warn("Maximale Tool-Call Iterationen erreicht");
        }
        
        // Finale Antwort extrahieren
        String finalResponse = extractFinalResponse(response);
        
        // Nachfragen bei Fehlermeldung oder bei JSON-Antwort, wenn kein JSON erwartet war
        String trimmed = finalResponse.trim();
        // The check runs after cleanResponseFromEmbeddedJson, so a leading JSON fragment already
        // cut off at a header no longer counts as JSON.
        boolean isJson = trimmed.startsWith("{") || trimmed.startsWith("[");
        
        // Every error text from extractFinalResponse starts with "FEHLER:". Only one follow-up is
        // sent, and its answer is returned even if it is again an error or JSON.
        if (finalResponse.startsWith("FEHLER:") || (isJson && !isJsonExpected())) {
            logger.warn("Keine valide Text-Antwort erhalten (JSON={}) - fordere explizite Zusammenfassung an", 
                       isJson);
            
            JSONObject followUpMessage = new JSONObject();
            followUpMessage.put("role", "user");
            followUpMessage.put("content", 
                "Bitte erstelle jetzt deine strukturierte Analyse basierend auf den Tool-Ergebnissen.\n" +
                "Nutze das im initialen Prompt angegebene Format mit Markdown-Überschriften (###).\n" +
                "Gib KEINE JSON-Daten zurück, sondern einen lesbaren, strukturierten Report!");
            messages.add(followUpMessage);
            
            response = sendChatRequestWithoutTools(messages);
            finalResponse = extractFinalResponse(response);
        }
        
        // This prefers the model name reported in the API response and falls back to the
        // configured model.
        lastUsedModel = response.optString("model", resolveAgentModel());
        
        return finalResponse;
    }

    /**
     * Ob dieser Agent ein (partielles) JSON als Antwort akzeptiert.
     * Standard: false - bei JSON ohne Inhalt wird nachgefragt.
     */
    protected boolean isJsonExpected() {
        return false;
    }

    /**
     * Ermittelt das von OpenAI bestaetigte Modell fuer die letzte Ausfuehrung.
     */
    protected String getLastUsedModel() {
        return lastUsedModel;
    }

    /**
     * Ermittelt das zu verwendende Modell fuer Agenten-Anfragen.
     */
    protected String resolveAgentModel() {
        try {
            // A blank or failing config value falls back to the client's current model. The model
            // is resolved again for each request.
            String configured = AgentConfig.getInstance().getOpenAIModel();
            if (configured != null) {
                String trimmed = configured.trim();
                if (!trimmed.isEmpty()) {
                    return trimmed;
                }
            }
        } catch (Exception e) {
            logger.warn("Agent-Modell konnte nicht aus AgentConfig geladen werden", e);
        }

        return apiClient.getCurrentModel();
    }
    
    /**
     * Sendet Chat-Request MIT Tools über DokoApiClient.sendModelAwareRequest().
     */
    private JSONObject sendChatRequestWithTools(ArrayList<JSONObject> messages, JSONArray toolsArray) throws Exception {
        String model = resolveAgentModel();

        JSONObject params = new JSONObject();
        params.put("tools", toolsArray);
        params.put("temperature", determineTemperature(model));

        // apiClient must be a DokoApiClient; any other ApiClient throws ClassCastException here.
        return ((DokoApiClient)apiClient).sendModelAwareRequest(model, messages, params);
    }
    
    /**
     * Sendet Chat-Request OHNE Tools über DokoApiClient.sendModelAwareRequest().
     * Für Nachfragen wenn keine finale Antwort generiert wurde.
     */
    private JSONObject sendChatRequestWithoutTools(ArrayList<JSONObject> messages) throws Exception {
        String model = resolveAgentModel();

        JSONObject params = new JSONObject();
        // No tools are sent, so the follow-up request offers the model nothing to call.
        params.put("temperature", determineTemperature(model));

        return ((DokoApiClient)apiClient).sendModelAwareRequest(model, messages, params);
    }
    
    /**
     * Prüft ob Response Tool-Calls enthält.
     */
    private boolean hasToolCalls(JSONObject response) {
        try {
            // Any missing field or parse error counts as no tool calls, which ends the loop.
            JSONArray choices = response.getJSONArray("choices");
            JSONObject message = choices.getJSONObject(0).getJSONObject("message");
            return message.has("tool_calls") && !message.isNull("tool_calls");
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * Extrahiert Tool-Calls aus Response.
     */
    private JSONArray getToolCalls(JSONObject response) {
        return response.getJSONArray("choices")
                      .getJSONObject(0)
                      .getJSONObject("message")
                      .getJSONArray("tool_calls");
    }
    
    /**
     * Extrahiert Assistant-Message für Konversationsverlauf.
     */
    private JSONObject getAssistantMessage(JSONObject response) {
        return response.getJSONArray("choices")
                      .getJSONObject(0)
                      .getJSONObject("message");
    }
    
    /**
     * Führt einen Tool-Call aus.
     */
    private Object executeToolCall(String toolName, String argumentsJson) throws Exception {
        // This throws JSONException if the model sent arguments that are not a JSON object. The
        // values are copied into a plain map for the registry.
        JSONObject arguments = new JSONObject(argumentsJson);
        
        Map<String, Object> args = new HashMap<>();
        for (String key : arguments.keySet()) {
            args.put(key, arguments.get(key));
        }
        
        return toolRegistry.executeTool(toolName, args);
    }
    
    /**
     * Extrahiert finale Antwort aus Response.
     */
    private String extractFinalResponse(JSONObject response) {
        try {
            // Only the first choice is read. Null, missing or whitespace-only content falls
            // through to the checks below, and every failure path returns a text starting with
            // "FEHLER:", which callOpenAIAgent relies on.
            JSONObject message = response.getJSONArray("choices")
                                        .getJSONObject(0)
                                        .getJSONObject("message");
            
            // Prüfe ob Content vorhanden UND nicht leer
            if (message.has("content") && !message.isNull("content")) {
                String content = message.getString("content");
                
                // Leere Contents werden ignoriert
                if (content != null && !content.trim().isEmpty()) {
                    // PRÜFE: Enthält der Content die Request-Parameter? (Modell hat sie zurückgespiegelt)
                    if (content.trim().startsWith("{\"format\":{\"type\":\"text\"}") ||
                        content.trim().contains("\"verbosity\":\"medium\"}")) {
                        // This catches request options returned as the reply. lastUsedModel here
                        // still holds the previous run's value, or is empty on the first run.
                        logger.warn("Model echoed parameters instead of generating response: " + content);
                        return "FEHLER: Das Modell hat technische Parameter zurückgegeben anstatt einer Antwort.\n" +
                               "Dies deutet auf ein Problem mit der API-Version oder dem Fallback hin.\n" +
                               "Model: " + lastUsedModel;
                    }
                    
                    // Bereinige eingebettete JSON-Fragmente (z.B. {"start_date":"...", "end_date":"..."})
                    String cleaned = cleanResponseFromEmbeddedJson(content);
                    logger.debug("Finale Antwort extrahiert: {} Zeichen", cleaned.length());
                    return cleaned;
                }
            }
            
            // Prüfe ob nur tool_calls vorhanden sind
            if (message.has("tool_calls")) {
                logger.warn("Response enthält nur tool_calls, kein content!");
                logger.warn("Der Agent hat keine finale Antwort generiert.");
                
                return "FEHLER: Der Agent hat nur Tools ausgeführt, aber keine finale Analyse erstellt.\n\n" +
                       "Dies deutet auf ein Problem mit dem Prompt oder der API-Konfiguration hin.\n" +
                       "Bitte überprüfen Sie die Logs für Details.";
            }
            
            // Wenn weder content noch tool_calls
            logger.error("Response hat weder content noch tool_calls!");
            return "FEHLER: Leere Response von OpenAI API.";
            
        } catch (Exception e) {
            logger.error("Fehler beim Extrahieren der finalen Antwort", e);
            return "FEHLER: Konnte finale Antwort nicht extrahieren: " + e.getMessage();
        }
    }
    
    /**
     * Bereinigt eingebettete JSON-Fragmente aus der Response.
     * Entfernt Muster wie {"start_date":"...","end_date":"..."}
     * Sucht nach dem ERSTEN Markdown-Header und schneidet alles vorher weg,
     * wenn es mit JSON beginnt.
     */
    private String cleanResponseFromEmbeddedJson(String content) {
        if (content == null || content.isEmpty()) {
            return content;
        }
        
        // Example: '{"start_date":"a"}\n### Title' finds "###" at index 19 and returns "###
        // Title".
        String trimmed = content.trim();
        
        // Wenn Response mit { beginnt, suche nach dem ERSTEN Markdown-Header oder Text
        if (trimmed.startsWith("{")) {
            // Suche nach verschiedenen Anfangskriterien
            int startPos = -1;
            
            // 1. Suche nach Markdown-Header (###)
            int headerPos = trimmed.indexOf("###");
            // "###" takes precedence, and "## " is searched only when no "###" exists. Position 0
            // is ignored, so a header at the very start never triggers a cut.
            if (headerPos == -1) {
                headerPos = trimmed.indexOf("## ");
            }
            if (headerPos > 0) {
                startPos = headerPos;
            }
            
            // 2. Wenn kein Header, suche nach typischen Text-Anfängen
            if (startPos == -1) {
                // When there is no header, the earliest of these phrases wins.
                String[] textMarkers = {"Im Zeitraum", "Zusammenfassung", "Analyse", "Die aktivsten", "Der Zeitraum"};
                for (String marker : textMarkers) {
                    int pos = trimmed.indexOf(marker);
                    if (pos > 0 && (startPos == -1 || pos < startPos)) {
                        startPos = pos;
                    }
                }
            }
            
            // Schneide alles vor dem Startpunkt weg
            if (startPos > 0) {
                String cleaned = trimmed.substring(startPos).trim();
                logger.info("JSON-Fragmente vom Anfang der Response entfernt ({} Zeichen übersprungen)", startPos);
                return cleaned;
            }
        }
        
        // Entferne auch JSON-Fragmente mitten im Text
        if (trimmed.contains("{\"start_date\":") || trimmed.contains("{\"player_filter\":")) {
            // The first pattern removes a start_date/end_date object with at most one more
            // lowercase key; the second removes any include_trends object. Values containing "}"
            // are not matched.
            String cleaned = trimmed
                .replaceAll("\\{\"start_date\":\"[^\"]+\",\"end_date\":\"[^\"]+\"(?:,\"[a-z_]+\":[^}]+)?\\}", "")
                .replaceAll("\\{\"include_trends\":[^}]+\\}", "");
            
            if (!cleaned.equals(trimmed)) {
                logger.info("Eingebettete JSON-Fragmente aus Response entfernt");
                return cleaned.trim();
            }
        }
        
        // Unchanged input is returned untrimmed; only results that were cut are trimmed.
        return content;
    }
    
    /**
     * Hilfsmethode: Tool direkt aufrufen ohne LLM.
     * Nützlich für Agents die Tools programmatisch verwenden.
     */
    protected Object invokeTool(String toolName, Map<String, Object> arguments) throws Exception {
        // This bypasses the model and resolves the tool name through the shared registry.
        return toolRegistry.executeTool(toolName, arguments);
    }
    
    /**
     * Liefert angepasste Temperatur je nach Modell.
     * GPT-5-Modelle erhalten eine Temperatur von 1.0, alle anderen 0.0.
     */
    private double determineTemperature(String model) {
        // The prefix test ignores case: "GPT-5-mini" gives 1.0, while "gpt-4o" and null give 0.0.
        String normalizedModel = model == null ? "" : model.toLowerCase(Locale.ROOT);
        if (normalizedModel.startsWith("gpt-5")) {
            return 1.0;
        }

        return 0.0;
    }
    
    /**
     * System-Prompt für OpenAI Agent.
     * Kann von Subklassen überschrieben werden.
     */
    protected String getSystemPrompt() {
        // description is embedded here, so it becomes part of the system message of every request.
        return "Du bist ein hilfreicher AI-Agent für die GameStats Doppelkopf-Anwendung. " +
               "Deine Aufgabe: " + description + "\n\n" +
               "Nutze die verfügbaren Tools, um Daten zu analysieren und Insights zu generieren. " +
               "Sei präzise, datengetrieben und gebe konkrete Empfehlungen.";
    }
    
    // ==================== Getters ====================
    
    public String getName() {
        return name;
    }
    
    public String getDescription() {
        return description;
    }
    
    public AgentExecution getCurrentExecution() {
        return currentExecution;
    }
    
    @Override
    public String toString() {
        return "Agent{name='" + name + "', description='" + description + "'}";
    }
}
