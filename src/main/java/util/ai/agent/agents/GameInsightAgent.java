/*
 * Runs one Doppelkopf statistics analysis for the date range and player selection in an
 * AgentReportConfig. prepare waits for a running data download, builds the report context and
 * stops the run when the tool query finds fewer games than required. buildPrompt and
 * getSystemPrompt tell the language model which two tools to call, with which exact parameters,
 * and which headings to write. processResponse rewrites the model's text, putting figures computed
 * from the local statistics database in place of most sections, then splits the result at its
 * headings into categorised insights. activeContext is filled by prepare, attached to the report
 * by processResponse when set, and cleared by postProcess.
 */
package util.ai.agent.agents;

import java.lang.reflect.Field;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import model.DbGameStats;
import model.agent.AgentExecution;
import model.agent.AgentInsight;
import model.agent.AgentReport;
import model.agent.AgentReportContext;
import model.agent.config.AgentReportConfig;
import model.agent.config.AgentReportMetric;
import model.agent.config.AgentReportMetricsCatalog;
import model.agent.config.AgentReportPlayerProvider;
import model.agent.config.AgentReportTimeframe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

import util.ai.agent.AgentConfig;
import util.ai.agent.tools.ToolDefinition;
import util.api.ApiClient;

/**
 * GameInsightAgent - Analysiert Spielstatistiken und generiert Insights
 * 
 * Dieser Agent nutzt ein Sprachmodell, um:
 * - Spielstatistiken des konfigurierten Zeitraums zu analysieren
 * - Trends und Muster zu identifizieren
 * - Leistungsänderungen der Spieler zu erkennen
 * - Umsetzbare Empfehlungen zu geben
 * 
 * Konfigurierbar über AgentConfig:
 * - agent.gameinsight.analysis_window_days: Anzahl der Tage für Analyse (Standard: 7)
 * - agent.gameinsight.min_games_required: Mindest-Spielanzahl (Standard: 5)
 * - agent.gameinsight.include_trends: Trend-Analyse aktivieren (Standard: true)
 */
public class GameInsightAgent extends BaseAgent {
    
    private static final Logger logger = LogManager.getLogger(GameInsightAgent.class);

    /**
     * JVM system property read by isHeavyModelOverrideEnabled. Only the value true, in any letter
     * case, switches resolveAgentModel to the general OpenAI model from AgentConfig. An absent
     * property or any other value leaves the override off.
     */
    private static final String HEAVY_MODEL_OVERRIDE_PROPERTY = "gamestats.agent.useHeavyModelForGameInsight";
    
    // Konstanten
    private static final String AGENT_NAME = "GameInsightAgent";
    private static final String AGENT_DESCRIPTION = "Analysiert Doppelkopf-Spielstatistiken und generiert " +
        "wöchentliche Insights über Spieler-Performance, Trends und Muster. " +
        "Identifiziert Stärken, Schwächen und gibt datenbasierte Empfehlungen.";
    /**
     * Used only in the Essenzahlungen list, where ISO dates from the database are shown as
     * day.month.year.
     */
    private static final DateTimeFormatter DATE_ONLY_FORMATTER = DateTimeFormatter.ofPattern("dd.MM.yyyy");

    /**
     * Read from configuration, then only logged and shown by toString. The dates actually analysed
     * always come from reportConfig.resolveRange.
     */
    private final int analysisWindowDays;
    /**
     * Lower bound that prepare checks against the total_games count returned by
     * query_game_history. With the default of 5, a range holding 4 games ends the run with an
     * IllegalStateException before any prompt is built.
     */
    private final int minGamesRequired;
    /**
     * When false, buildPrompt leaves out aspect 3 and the Trend-Analyse heading. The computed
     * trend section then only replaces such a heading if the model writes one anyway.
     */
    private final boolean includeTrends;

    private final AgentConfig agentConfig;
    /**
     * Source of the date range, player selection and metric ids for every step of a run. It is
     * never null after construction.
     */
    private final AgentReportConfig reportConfig;
    private final AgentReportMetricsCatalog metricsCatalog;
    /**
     * Player list used for display-name lookups. resolveDisplayName loads it on the first name it
     * cannot map from the configuration, and the list is then kept for the life of this instance.
     */
    private List<AgentReportPlayerProvider.PlayerOption> cachedPlayerOptions;
    /**
     * Holds the context built in prepare until processResponse attaches it to the report;
     * postProcess sets it back to null.
     */
    private AgentReportContext activeContext;
    
    /**
     * Erstellt einen neuen GameInsightAgent mit Standard-Konfiguration
     */
    public GameInsightAgent(ApiClient apiClient) {
        this(apiClient, null, null);
    }

    /**
     * Erstellt einen neuen GameInsightAgent mit benutzerdefinierter Konfiguration
     */
    public GameInsightAgent(ApiClient apiClient, AgentConfig config) {
        this(apiClient, config, null);
    }

    /**
     * Vollständiger Konstruktor mit Report-Konfiguration.
     */
    public GameInsightAgent(ApiClient apiClient, AgentConfig agentConfig, AgentReportConfig reportConfig) {
        super(AGENT_NAME, AGENT_DESCRIPTION, apiClient);
        
        // A null agentConfig falls back to the shared AgentConfig instance, so the three
        // configuration-based fields below always have a source.
        if (agentConfig == null) {
            agentConfig = AgentConfig.getInstance();
        }
        this.agentConfig = agentConfig;

        this.metricsCatalog = AgentReportMetricsCatalog.getInstance();

        if (reportConfig != null) {
            this.reportConfig = reportConfig;
        } else {
            // Without an explicit report configuration, the default one is built from every metric
            // the catalog lists.
            this.reportConfig = AgentReportConfig.defaultConfig(metricsCatalog.getMetrics());
        }
        
        // These defaults apply when the keys are missing: a 7-day window, 5 games and trends
        // switched on.
        this.analysisWindowDays = agentConfig.getInt("agent.gameinsight.analysis_window_days", 7);
        this.minGamesRequired = agentConfig.getInt("agent.gameinsight.min_games_required", 5);
        this.includeTrends = agentConfig.getBoolean("agent.gameinsight.include_trends", true);
        
        logger.info("GameInsightAgent konfiguriert: {} Tage Analysefenster, min. {} Spiele", 
                   analysisWindowDays, minGamesRequired);

        // This range is resolved against today only for the log line below. prepare, buildPrompt
        // and enhanceReportContent each resolve it again with LocalDate.now(), so their dates
        // follow the day on which they run.
        AgentReportTimeframe.Range range = this.reportConfig.resolveRange(LocalDate.now());
        if (this.reportConfig.isAllPlayers()) {
            logger.info("Report-Konfiguration: Alle Spieler, Zeitraum {} bis {}, {} Metriken",
                 range.getStart(), range.getEnd(), this.reportConfig.getMetricIds().size());
        } else {
            logger.info("Report-Konfiguration: Spieler {}, Zeitraum {} bis {}, {} Metriken",
                 describeSelectedPlayers(), range.getStart(), range.getEnd(), this.reportConfig.getMetricIds().size());
        }
    }
    
    @Override
    protected void prepare() throws Exception {
        logger.info("=== GameInsightAgent Vorbereitung ===");

        // The target model is resolved and compared with the client's current model only for
        // logging. Nothing in this method changes which model the client has selected.
        String targetModel = resolveAgentModel();
        String previousUiModel = this.apiClient.getCurrentModel();

        if (isHeavyModelOverrideEnabled()) {
            logger.info("Nutze Heavy-Benchmark-Override für GameInsight: {}", targetModel);
        } else {
            logger.info("Nutze konfiguriertes GameInsight-Modell: {}", targetModel);
        }

        if (!targetModel.equals(previousUiModel)) {
            logger.info("Interaktives UI-Modell bleibt getrennt: {}", previousUiModel);
        }
        
        logger.debug("Analysefenster: {} Tage", analysisWindowDays);
        logger.debug("Mindestanzahl Spiele: {}", minGamesRequired);
        logger.debug("Trend-Analyse: {}", includeTrends ? "aktiviert" : "deaktiviert");
        
        // Prüfe ob FTP-Download noch läuft und warte bis Completion
        // Dies verhindert, dass der Agent mit unvollständigen Daten arbeitet
        logger.info("Prüfe ob FTP-Download läuft und warte ggf. auf Completion...");
        // Runs before the game count is checked, so the count can include data from a download
        // that is still arriving. It never throws, and after a finished download it returns after
        // at most about 62 seconds: 60 of waiting plus 2 of pause.
        waitForDataSyncCompletion();
        
        AgentReportTimeframe.Range range = reportConfig.resolveRange(LocalDate.now());

        // The context records mode, dates, player selection and metrics. When an execution exists,
        // it is stored there as its JSON text in the execution's parameters.
        AgentReportContext.Builder contextBuilder = new AgentReportContext.Builder()
            .withTimeframeMode(reportConfig.getTimeframe().getMode())
            .withStartDate(range.getStart())
            .withEndDate(range.getEnd())
            .withAllPlayers(reportConfig.isAllPlayers());

        List<String> nicknames = reportConfig.getPlayerNicknames();
        List<String> displayNames = reportConfig.getPlayerDisplayNames();
        // Nicknames and display names are paired by index. A nickname without a display name at
        // the same position is labelled with itself, so three nicknames and two display names
        // label the third player by nickname.
        for (int i = 0; i < nicknames.size(); i++) {
            String nick = nicknames.get(i);
            String label = i < displayNames.size() ? displayNames.get(i) : nick;
            contextBuilder.addPlayer(nick, label);
        }

        for (String metricId : reportConfig.getMetricIds()) {
            contextBuilder.addMetric(metricId);
        }

        // activeContext is assigned before the game-count check, so it is already set when that
        // check throws.
        activeContext = contextBuilder.build();
        AgentExecution execution = getCurrentExecution();
        if (execution != null) {
            execution.setParameters(activeContext.toJson().toString());
        }

        // LocalDate.toString yields ISO yyyy-MM-dd, the same form buildPrompt tells the model to
        // pass to the tools.
        String startStr = range.getStart().toString();
        String endStr = range.getEnd().toString();

        // Prüfe wie viele Spiele im konfigurierten Zeitraum vorhanden sind
        Map<String, Object> checkParams = new HashMap<>();
        // These are the same start_date and end_date strings the prompt prescribes, so this
        // pre-check counts the games the model's tool calls will see.
        checkParams.put("start_date", startStr);
        checkParams.put("end_date", endStr);
        // player_filter is sent only for a player selection. For all players the key is absent and
        // the tool receives no filter.
        if (!reportConfig.isAllPlayers()) {
            JSONArray playerFilter = new JSONArray();
            for (String nickname : reportConfig.getPlayerNicknames()) {
                playerFilter.put(nickname);
            }
            checkParams.put("player_filter", playerFilter);
        }

        logger.info("Prüfe Datenbasis: {} bis {} (Spieler: {})", startStr, endStr, reportConfig.isAllPlayers() ? "alle" : describeSelectedPlayers());
        Object historyResult = invokeTool("query_game_history", checkParams);
        
        // The count is checked only when the tool returns a String; any other result type skips
        // the check entirely. A JSON object without total_games counts as 0 and so ends the run
        // whenever minGamesRequired is above 0. A string that is not a JSON object makes the
        // JSONObject constructor throw, and that exception leaves prepare.
        if (historyResult instanceof String) {
            JSONObject historyJson = new JSONObject((String) historyResult);
            int totalGames = historyJson.optInt("total_games", 0);
            
            if (totalGames < minGamesRequired) {
                logger.warn("Nicht genug Spiele für Analyse: {} (mindestens {} erforderlich)", 
                           totalGames, minGamesRequired);
                throw new IllegalStateException(
                    String.format("Nicht genug Spiele für Analyse. Gefunden: %d, Erforderlich: %d",
                                totalGames, minGamesRequired)
                );
            }
            
            logger.info("Datenbasis OK: {} Spiele gefunden für konfigurierten Zeitraum", totalGames);
        }
    }

    /**
     * Chooses the model in three steps. First, the general OpenAI model, trimmed, when the
     * override property is true and that model is not blank. Next, the trimmed GameInsight model
     * from the configuration. Last, the base class's choice. For example, with the override on, a
     * blank OpenAI model and a GameInsight model of ' x ', the result is 'x'.
     */
    @Override
    protected String resolveAgentModel() {
        if (isHeavyModelOverrideEnabled()) {
            String heavyModel = agentConfig.getOpenAIModel();
            if (heavyModel != null) {
                heavyModel = heavyModel.trim();
                if (!heavyModel.isEmpty()) {
                    return heavyModel;
                }
            }
        }

        String configured = agentConfig.getGameInsightModel();
        if (configured == null) {
            return super.resolveAgentModel();
        }
        String trimmed = configured.trim();
        return trimmed.isEmpty() ? super.resolveAgentModel() : trimmed;
    }

    /**
     * The property is read on every call, so changing it takes effect at the next call of
     * resolveAgentModel or prepare.
     */
    private boolean isHeavyModelOverrideEnabled() {
        String raw = System.getProperty(HEAVY_MODEL_OVERRIDE_PROPERTY, "false");
        return Boolean.parseBoolean(raw);
    }
    
    /**
     * Wartet auf Abschluss der Daten-Synchronisation (FTP-Download).
     * 
     * <p>Dies ist wichtig um zu verhindern, dass der Agent mit unvollständigen
     * Daten arbeitet, wenn der FTP-Download parallel läuft.</p>
     * 
     * <p>Der Download-Status wird durch das CountDownLatch in Start.uploadLatch
     * verwaltet.</p>
     */
    private void waitForDataSyncCompletion() {
        // The latch is looked up by reflection as the field uploadLatch of controller.Start.
        // get(null) works only for a static field. Every failure, including a missing class or
        // field or a non-static field, is only logged, and the method returns normally.
        try {
            // Versuche über Reflection auf das uploadLatch zuzugreifen
            Class<?> startClass = Class.forName("controller.Start");
            Field uploadLatchField = startClass.getDeclaredField("uploadLatch");
            uploadLatchField.setAccessible(true);
            
            CountDownLatch latch = (CountDownLatch) uploadLatchField.get(null);
            // A null latch or a count already at zero means no download is running, and the method
            // returns at once.
            if (latch != null && latch.getCount() > 0) {
                logger.info("FTP-Download läuft noch - warte auf Completion...");
                // Maximal 60 Sekunden warten
                boolean completed = latch.await(60, TimeUnit.SECONDS);
                // A timeout raises no error, so the game-count check and the analysis that follow
                // may work on a partial download.
                if (completed) {
                    logger.info("FTP-Download abgeschlossen - Daten sind vollständig");
                    // Zusätzlich 2 Sekunden warten
                    Thread.sleep(2000);
                } else {
                    logger.warn("FTP-Download Timeout nach 60 Sekunden - fahre trotzdem fort");
                }
            } else {
                logger.debug("Kein FTP-Download aktiv oder bereits abgeschlossen");
            }
        } catch (ClassNotFoundException | NoSuchFieldException e) {
            // Fallback: Start-Klasse nicht gefunden oder uploadLatch nicht vorhanden
            logger.debug("uploadLatch nicht gefunden - vermutlich alte Version oder Test-Modus");
        } catch (InterruptedException e) {
            logger.warn("Warten auf FTP-Download unterbrochen", e);
            // await and sleep clear the interrupt flag when they throw. Setting it again lets code
            // further up still see the interruption.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            logger.warn("Fehler beim Warten auf FTP-Download: {}", e.getMessage());
        }
    }
    
    @Override
    protected List<ToolDefinition> getRequiredTools() {
        // Holds exactly the two tools the prompt names. getTool results are added as returned, so
        // the list always has two entries.
        List<ToolDefinition> tools = new ArrayList<>();
        
        // Nutze die bestehenden Tools aus der ToolRegistry
        tools.add(toolRegistry.getTool("query_game_history"));
        tools.add(toolRegistry.getTool("calculate_player_stats"));
        
        logger.debug("Registrierte {} Tools für GameInsightAgent", tools.size());
        return tools;
    }
    
    @Override
    protected String buildPrompt() throws Exception {
        logger.debug("Erstelle Analyse-Prompt für GameInsightAgent");
        
        // java.sql.Date.valueOf bridges LocalDate to the legacy SimpleDateFormat. The display form
        // is day.month.year, while the ISO strings below are what the tools receive.
        SimpleDateFormat displayFormatter = new SimpleDateFormat("dd.MM.yyyy");
        AgentReportTimeframe.Range range = reportConfig.resolveRange(LocalDate.now());

        String startIso = range.getStart().toString();
        String endIso = range.getEnd().toString();
        String startDisplay = displayFormatter.format(Date.valueOf(range.getStart()));
        String endDisplay = displayFormatter.format(Date.valueOf(range.getEnd()));
        // Counts days inclusively: an end equal to the start gives 1, and an end six days after
        // the start gives 7.
        long totalDays = ChronoUnit.DAYS.between(range.getStart(), range.getEnd()) + 1;

        // Each metric id is shown by its catalog display name. An id the catalog does not know
        // appears as the raw id.
        List<String> metricNames = new ArrayList<>();
        for (String metricId : reportConfig.getMetricIds()) {
            metricNames.add(metricsCatalog.findById(metricId)
                .map(AgentReportMetric::getDisplayName)
                .orElse(metricId));
        }
        
        StringBuilder prompt = new StringBuilder();
        prompt.append("# Doppelkopf-Spielanalyse\n\n");
        prompt.append("**Analysezeitraum:** ").append(startDisplay).append(" bis ").append(endDisplay).append("\n");
        prompt.append("**Analysefenster:** ").append(totalDays).append(" Tage konsolidierte Daten\n");
        // The focus line has three forms: all players, one player with singular wording, or
        // several players joined by commas. The names come from getSelectedPlayerDisplayNames,
        // which falls back to nicknames.
        if (reportConfig.isAllPlayers()) {
            prompt.append("**Spieler-Fokus:** Gesamte Spielerschaft (keine Filter).\n");
        } else {
            List<String> playerDisplayNames = getSelectedPlayerDisplayNames();
            if (playerDisplayNames.size() == 1) {
                prompt.append("**Spieler-Fokus:** Primär Spieler ")
                      .append(playerDisplayNames.get(0))
                      .append(", vergleiche ihn mit dem restlichen Feld.\n");
            } else {
                prompt.append("**Spieler-Fokus:** Fokus auf die Spieler ")
                      .append(String.join(", ", playerDisplayNames))
                      .append(", vergleiche sie mit dem restlichen Feld.\n");
            }
        }
        prompt.append("**Priorisierte Kennzahlen:** ").append(String.join(", ", metricNames)).append("\n\n");
        prompt.append("## Deine Aufgabe\n\n");
        prompt.append("Analysiere die Doppelkopf-Spielstatistiken im angegebenen Zeitraum ")
              .append("und erstelle einen umfassenden Insights-Report.\n\n");

        if (!reportConfig.isAllPlayers()) {
            List<String> focusPlayers = getSelectedPlayerDisplayNames();
            String focusLabel = focusPlayers.isEmpty() ? "den ausgewählten Spielern" : String.join(", ", focusPlayers);
            prompt.append("Der Fokus liegt auf den Leistungen von ")
                  .append(focusLabel)
                  .append(", setze die Ergebnisse aber immer in Kontext zu den anderen Spielern.\n\n");
        }
        
        // Explizite Tool-Anweisungen
        prompt.append("## 🎯 WICHTIG - Datenabfrage\n\n");
        // The parameter blocks repeat the exact ISO dates and nickname filter that prepare used
        // for its pre-check, so the model's tool calls cover the same games that were counted
        // there.
        prompt.append("**Verwende DIESE exakten Parameter für die Tools:**\n\n");
        prompt.append("```\n");
        prompt.append("Tool: query_game_history\n");
        prompt.append("Parameter:\n");
        prompt.append("  start_date: \"").append(startIso).append("\"\n");
        prompt.append("  end_date: \"").append(endIso).append("\"\n");
        if (!reportConfig.isAllPlayers()) {
            prompt.append("  player_filter: [").append(buildPlayerFilterPromptValue()).append("]\n");
        }
        prompt.append("```\n\n");

        prompt.append("```\n");
        prompt.append("Tool: calculate_player_stats\n");
        prompt.append("Parameter:\n");
        prompt.append("  start_date: \"").append(startIso).append("\"\n");
        prompt.append("  end_date: \"").append(endIso).append("\"\n");
        // include_trends is always passed to the tool as true. The includeTrends field only
        // decides which prompt sections appear.
        prompt.append("  include_trends: true\n");
        if (!reportConfig.isAllPlayers()) {
            prompt.append("  player_filter: [").append(buildPlayerFilterPromptValue()).append("]\n");
        }
        prompt.append("```\n\n");

        prompt.append("**NIEMALS `days_back` verwenden - nutze IMMER die expliziten `start_date`/`end_date` Parameter!**\n");
        prompt.append("**Achte darauf, dass beide Tools identische Filter verwenden, damit alle Kennzahlen konsistent sind.**\n\n");
        
        // KRITISCHE ANWEISUNG bezüglich des Analysezeitraums
        prompt.append("## ⚠️ KRITISCH - Analysezeitraum\n\n");
        prompt.append("**WICHTIG:** Analysiere und berichte über den GESAMTEN oben angegebenen Zeitraum (")
              .append(startDisplay).append(" bis ").append(endDisplay).append(").\n");
        prompt.append("- Die Zusammenfassung MUSS die Gesamtzahl der Spiele im konfigurierten Zeitraum nennen.\n");
        prompt.append("- Beschränke dich NICHT eigenständig auf einen kürzeren Zeitraum (z.B. 'letzte 6 Monate').\n");
        prompt.append("- Die '6 Monate'-Regel gilt NUR zur Identifikation inaktiver Spieler, NICHT zur Einschränkung der Analyse!\n");
        prompt.append("- ALLE Statistiken und Kennzahlen müssen sich auf den GESAMTEN Analysezeitraum beziehen.\n\n");
        
        prompt.append("## Zu analysierende Aspekte\n\n");
        
        prompt.append("1. **Spieler-Performance**\n");
        prompt.append("   - Wer hat am besten/schlechtesten gespielt?\n");
        prompt.append("   - Gewinnraten und Punktedurchschnitte\n");
        prompt.append("   - Auffällige Leistungsschwankungen\n\n");
        
    prompt.append("2. **Spiel-Aktivität**\n");
    prompt.append("   - Wie viele Spiele wurden gespielt?\n");
    prompt.append("   - Welche Spieler waren am aktivsten?\n");
    prompt.append("   - Gibt es zeitliche Muster?\n\n");
        
        // With trends off, aspect 3 is left out and the numbered list jumps from 2 to 4.
        if (includeTrends) {
            prompt.append("3. **Trends & Muster**\n");
            prompt.append("   - Gibt es erkennbare Aufwärts- oder Abwärtstrends?\n");
            prompt.append("   - Welche Spieler verbessern/verschlechtern sich?\n");
            prompt.append("   - Gibt es ungewöhnliche Ergebnisse?\n\n");
        }
        
        prompt.append("4. **Vergleiche**\n");
        prompt.append("   - Wie unterscheiden sich die Top-Spieler?\n");
        prompt.append("   - Wo liegen die größten Performance-Unterschiede?\n");
        prompt.append("   - Gibt es klare Favoriten?\n\n");
        
        prompt.append("5. **Aktivitätsprüfung** (NUR zum Filtern inaktiver Spieler!)\n");
        prompt.append("   - Prüfe: Welche Spieler haben in den letzten 6 Monaten MINDESTENS EIN Spiel absolviert?\n");
        prompt.append("   - Diese Prüfung dient NUR dazu, inaktive Spieler aus den Top-Listen auszuschließen.\n");
        prompt.append("   - Die Statistiken selbst werden trotzdem über den GESAMTEN Analysezeitraum berechnet!\n");
        prompt.append("   - WICHTIG: Erwähne KEINE inaktiven Spieler in den Top-Listen!\n\n");

        prompt.append("6. **Priorisierte Kennzahlen**\n");
        prompt.append("   - Werte explizit die Kennzahlen aus, die der Operator gewählt hat.\n");
        prompt.append("   - Liefere zu jeder Kennzahl konkrete Zahlen, Trends und Vergleiche.\n");
        prompt.append("   - Ziehe Schlussfolgerungen, was die Ergebnisse für Trainings- oder Spielstrategie bedeuten.\n\n");
        
    // These headings are looked up later by exact header or by keyword. A missing summary gets the
    // computed one placed in front of the text. Missing insight, recommendation and
    // technical-details headings get computed sections appended. Missing top-player, improvement
    // or trend headings stay missing. Renaming a heading here changes which of these paths is
    // taken.
    prompt.append("## Output-Format\n\n");
    prompt.append("Strukturiere deine Antwort STRIKT wie folgt (nutze EXAKT diese Überschriften):\n\n");
    
    prompt.append("### 📊 Zusammenfassung\n");
    prompt.append("[Kurze Übersicht mit: GESAMTZAHL der Spiele im Analysezeitraum (")
          .append(startDisplay).append(" bis ").append(endDisplay).append("), ")
          .append("Haupterkenntnisse. WICHTIG: Nenne hier die Gesamtzahl ALLER Spiele im Zeitraum, nicht nur einen Teilzeitraum!]\n\n");
        
    prompt.append("### 🏆 Top-Spieler\n");
    prompt.append("[Die 3 AKTIVEN Spieler mit den HÖCHSTEN Werten bei Winrate/Punkten. ")
          .append("SORTIERE nach tatsächlichen Zahlen, nicht nach Gefühl! Nenne IMMER die konkreten Prozentwerte.]\n\n");
    
    prompt.append("### 📉 Verbesserungspotenzial\n");
    prompt.append("[AKTIVE Spieler mit den NIEDRIGSTEN Werten - mit konkreten Zahlen als Beleg]\n\n");
        
        if (includeTrends) {
            prompt.append("### 📈 Trend-Analyse\n");
            prompt.append("[Erkennbare Trends und Entwicklungen - mit Zahlen und Prozenten]\n\n");
        }
        
    prompt.append("### 💡 Insight 1: [Spezifischer Titel]\n");
        prompt.append("[Erste wichtige Erkenntnis mit Daten und Zahlen]\n\n");
        
    prompt.append("### 💡 Insight 2: [Spezifischer Titel]\n");
        prompt.append("[Zweite wichtige Erkenntnis mit Daten und Zahlen]\n\n");
        
    prompt.append("### 💡 Insight 3: [Spezifischer Titel]\n");
        prompt.append("[Dritte wichtige Erkenntnis mit Daten und Zahlen]\n\n");
    
    prompt.append("### 💡 Insight 4: [Spezifischer Titel]\n");
    prompt.append("[Vierte wichtige Erkenntnis mit Daten und Zahlen]\n\n");
    
    prompt.append("### 💡 Insight 5: [Spezifischer Titel]\n");
    prompt.append("[Fünfte wichtige Erkenntnis mit Daten und Zahlen]\n\n");

        prompt.append("### 🎯 Handlungsempfehlungen\n");
        prompt.append("[3-5 konkrete, umsetzbare Empfehlungen]\n\n");
        
        prompt.append("### 📋 Technische Details\n");
        prompt.append("[Statistiken: Anzahl Spiele, Durchschnittswerte, Extremwerte]\n\n");
        
        prompt.append("---\n\n");
        prompt.append("**WICHTIG - INSIGHTS ERSTELLEN:**\n");
    prompt.append("- Erstelle MINDESTENS 5 verschiedene Insights\n");
        prompt.append("- Jeder Insight muss einen SPEZIFISCHEN, beschreibenden Titel haben\n");
        prompt.append("- Jeder Insight muss KONKRETE ZAHLEN enthalten (z.B. \"68% Gewinnrate\")\n");
        prompt.append("- Vergleiche IMMER mit dem Durchschnitt und nenne die Abweichung\n");
        prompt.append("- Erkenne MUSTER und erkläre deren mögliche Ursachen\n");
        prompt.append("- Kategorisiere Insights: Performance, Trends, Anomalien, Vergleiche\n");
        // The keywords overlap with those determineInsightSeverity scans for, so the model's
        // wording decides the severity of each extracted insight.
        prompt.append("- Nutze Keywords für Schweregrade:\n");
        prompt.append("  * SUCCESS: \"erfolgreich\", \"hervorragend\", \"exzellent\", \"deutlich verbessert\"\n");
        prompt.append("  * WARNING: \"warnung\", \"problem\", \"verschlechtert\", \"rückläufig\"\n");
        prompt.append("  * CRITICAL: \"kritisch\", \"dringend\", \"erheblich\", \"deutlich verschlechtert\"\n");
        prompt.append("  * INFO: Neutrale Feststellungen\n");
        prompt.append("- Gib praktische, umsetzbare Empfehlungen\n");
        prompt.append("- Bleibe objektiv und datengetrieben\n");
        prompt.append("\n## ⚠️ KRITISCH - Datenvalidierung\n\n");
        prompt.append("**BEVOR du eine Aussage über 'bester Spieler' oder 'höchste Werte' machst:**\n");
        prompt.append("1. PRÜFE die tatsächlichen Zahlen aus den Tool-Ergebnissen\n");
        prompt.append("2. SORTIERE die Spieler nach der relevanten Metrik (z.B. Winrate)\n");
        prompt.append("3. NENNE den Spieler mit dem HÖCHSTEN Wert als 'vorne liegend'\n");
        prompt.append("4. BELEGE jede Aussage mit der konkreten Zahl in Klammern\n\n");
        prompt.append("**Beispiel RICHTIG:** 'STF liegt mit 72,5% Winrate vorne, gefolgt von TWI (70,8%).'\n");
        prompt.append("**Beispiel FALSCH:** 'MOR liegt klar vorne' (ohne Zahlenbeleg oder bei niedrigerem Wert)\n\n");
        prompt.append("**NIEMALS behaupten, ein Spieler liege 'vorne', wenn seine Zahlen niedriger sind als die anderer Spieler!**\n\n");

        prompt.append("\n**FORMATIERUNGSHINWEIS:**\n");
        // '### ' headings and no enclosing code fence keep extractInsights on its main path. A
        // fenced reply is unwrapped there first. A reply starting with { or [ is reduced to a
        // single notice insight.
        prompt.append("Nutze UNBEDINGT '### ' am Anfang jeder Überschrift (z.B. '### 📊 Zusammenfassung').\n");
        prompt.append("Verwende KEINE Markdown-Code-Blöcke (```) um die gesamte Antwort.\n");
        
        String basePrompt = prompt.toString();
        logger.debug("Prompt erstellt: {} Zeichen", basePrompt.length());
        
        return basePrompt;
    }

    /**
     * Returns a copy of the configured display names, or of the nicknames when no display names
     * exist at all. A partial display-name list is returned as it is, without filling in the
     * nicknames of the players it lacks.
     */
    private List<String> getSelectedPlayerDisplayNames() {
        List<String> display = new ArrayList<>(reportConfig.getPlayerDisplayNames());
        if (display.isEmpty()) {
            display.addAll(reportConfig.getPlayerNicknames());
        }
        return display;
    }

    /**
     * Returns 'unbekannt' when neither display names nor nicknames are configured.
     */
    private String describeSelectedPlayers() {
        List<String> display = getSelectedPlayerDisplayNames();
        if (display.isEmpty()) {
            return "unbekannt";
        }
        return String.join(", ", display);
    }

    /**
     * Wraps each nickname in a backslash and a quote on both sides and joins them with ', '. For
     * example, nicknames x and y give \"x\", \"y\", with the backslashes kept in the prompt text.
     */
    private String buildPlayerFilterPromptValue() {
    return reportConfig.getPlayerNicknames().stream()
        .map(nick -> "\\\"" + nick + "\\\"")
            .collect(Collectors.joining(", "));
    }

    /**
     * Rewrites the model's text with database figures in three passes, each working on the result
     * of the previous one. First comes the summary with the extended metrics, then the top-player
     * list, then the improvement, trend, insight, recommendation and technical sections. An
     * exception in any pass discards all of them and returns the model's text unchanged.
     */
    private String enhanceReportContent(String content) {
        try {
            AgentReportTimeframe.Range range = reportConfig.resolveRange(LocalDate.now());
            LocalDate startDate = range.getStart();
            LocalDate endDate = range.getEnd();

            String[] playerNicknames = reportConfig.getPlayerNicknames().isEmpty()
                ? new String[0]
                : reportConfig.getPlayerNicknames().toArray(new String[0]);

            // All three database queries use the same ISO dates and the configured nicknames,
            // passed as an empty array when none are configured.
            JSONObject playerStats = DbGameStats.getInstance()
                .getPlayerStatsAggregated(startDate.toString(), endDate.toString(), playerNicknames);

            JSONObject gameTypeBreakdown = calculateGameTypeBreakdown(
                startDate.toString(), endDate.toString(), playerNicknames);

          JSONObject essenzahlerStats = DbGameStats.getInstance()
              .getEssenzahlerStats(startDate.toString(), endDate.toString(), playerNicknames);

            String updatedContent = mergeSummaryWithMetrics(
                content, playerStats, gameTypeBreakdown, essenzahlerStats, startDate, endDate);

            updatedContent = enforceTopPlayerOrdering(updatedContent, playerStats);
            updatedContent = enforceDerivedAnalysisSections(updatedContent, playerStats);

            return updatedContent;
        } catch (Exception ex) {
            logger.warn("Konnte Zusammenfassung nicht erweitern: {}", ex.getMessage());
            return content;
        }
    }

    /**
     * Tallies outcomes per game type from the raw games of the range. The LinkedHashMap keeps
     * types in first-seen order; buildExtendedMetrics later sorts them by total. Names are
     * compared trimmed and lower-cased, so ' Ab' in the filter matches 'ab' in a score map. A null
     * or empty nickname array means no filter.
     */
    private JSONObject calculateGameTypeBreakdown(String startDate, String endDate, String[] nicknames) throws Exception {
        JSONObject history = DbGameStats.getInstance().getGamesByDateRange(startDate, endDate, nicknames);
        JSONArray games = history.optJSONArray("games");

        Map<String, GameTypeStats> stats = new LinkedHashMap<>();
        Set<String> relevantPlayers = new HashSet<>();
        if (nicknames != null) {
            for (String nickname : nicknames) {
                if (nickname != null) {
                    relevantPlayers.add(nickname.trim().toLowerCase(Locale.ROOT));
                }
            }
        }

        if (games != null) {
            for (int i = 0; i < games.length(); i++) {
                JSONObject game = games.optJSONObject(i);
                if (game == null) {
                    continue;
                }

                // A game without game_type is grouped under 'Unbekannt'.
                String type = game.optString("game_type", "Unbekannt");
                JSONObject scores = game.optJSONObject("scores");
                if (scores == null || scores.isEmpty()) {
                    continue;
                }

                // The type entry is created as soon as a game has a non-empty scores map, even if
                // no selected player appears in it. Such a type is then listed with all counters
                // at 0.
                GameTypeStats entry = stats.computeIfAbsent(type, key -> new GameTypeStats());

                double totalScore = 0;
                boolean touched = false;
                int positive = 0;
                int negative = 0;
                int neutral = 0;

                for (String playerName : scores.keySet()) {
                    // A missing or non-numeric score counts as 0 and so as a neutral result.
                    int score = scores.optInt(playerName, 0);
                    String normalized = playerName != null ? playerName.trim().toLowerCase(Locale.ROOT) : "";
                    // An empty relevantPlayers set means no filter, and every entry in scores is
                    // counted.
                    if (!relevantPlayers.isEmpty() && !relevantPlayers.contains(normalized)) {
                        continue;
                    }
                    touched = true;
                    totalScore += score;
                    if (score > 0) {
                        positive++;
                    } else if (score < 0) {
                        negative++;
                    } else {
                        neutral++;
                    }
                }

                // A game in which no selected player appears adds nothing to the entry, not even
                // to totalGames.
                if (!touched) {
                    continue;
                }

                // A game counts once per type however many players it touched. With a player
                // filter, the sign of the selected players' summed score decides the one outcome.
                // Without one, every player's result counts: A +9, B -3, C -3, D -3 adds one win
                // and three losses, and +3, +3, -3, -3 adds two of each.
                entry.totalGames++;
                if (!relevantPlayers.isEmpty()) {
                    if (totalScore > 0) {
                        entry.wins++;
                    } else if (totalScore < 0) {
                        entry.losses++;
                    } else {
                        entry.draws++;
                    }
                } else {
                    entry.wins += positive;
                    entry.losses += negative;
                    entry.draws += neutral;
                }
                entry.positiveResults += positive;
                entry.negativeResults += negative;
                entry.neutralResults += neutral;
            }
        }

        // Output shape: {types: [{type, wins, losses, draws, total, positive_results,
        // negative_results, neutral_results}]}, in first-seen type order.
        JSONObject breakdown = new JSONObject();
        JSONArray typeArray = new JSONArray();
        for (Map.Entry<String, GameTypeStats> entry : stats.entrySet()) {
            GameTypeStats value = entry.getValue();
            JSONObject obj = new JSONObject();
            obj.put("type", entry.getKey());
            obj.put("wins", value.wins);
            obj.put("losses", value.losses);
            obj.put("draws", value.draws);
            obj.put("total", value.totalGames);
            obj.put("positive_results", value.positiveResults);
            obj.put("negative_results", value.negativeResults);
            obj.put("neutral_results", value.neutralResults);
            typeArray.put(obj);
        }
        breakdown.put("types", typeArray);

        return breakdown;
    }

    private String mergeSummaryWithMetrics(
            String content,
            JSONObject playerStats,
            JSONObject gameTypeBreakdown,
            JSONObject essenzahlerStats,
            LocalDate startDate,
            LocalDate endDate) {

        // The exact emoji header is tried first. Only when it is missing does
        // findSummarySectionFallback search for the bare word.
        String summarySection = findSummarySectionFallback(content, extractSection(content, "### 📊 Zusammenfassung"));
        String fixedSummary = buildAuthoritativeSummarySection(playerStats, startDate, endDate);

        String metricsBlock = fixedSummary + "\n\n"
            + buildExtendedMetrics(playerStats, gameTypeBreakdown, essenzahlerStats, startDate, endDate);

        // When no summary is found, the computed block is placed in front of the model's text.
        if (summarySection == null) {
            return metricsBlock + "\n\n" + content;
        }
        
        // String.replace swaps every occurrence of the section text, not only the first.
        return content.replace(summarySection, metricsBlock);
    }

    /**
     * Walks the occurrences of 'Zusammenfassung' and takes the first one that has any '###' before
     * it, from that '###' up to the next '###' or the end. Unlike findHeadingStartByKeyword, it
     * does not require the word to sit on the heading line. A mention in body text can therefore
     * select the whole section around it.
     */
    private String findSummarySectionFallback(String content, String summarySection) {
        if (summarySection != null) {
            return summarySection;
        }
        
        String pattern = "Zusammenfassung";
        
        int lastIndex = 0;
        int index;
        
        while ((index = content.indexOf(pattern, lastIndex)) >= 0) {
            int sectionStart = content.lastIndexOf("###", index);
            if (sectionStart >= 0) {
                int nextSection = content.indexOf("###", index + pattern.length());
                int endIndex = nextSection >= 0 ? nextSection : content.length();
                return content.substring(sectionStart, endIndex);
            }
            lastIndex = index + pattern.length();
        }
        
        return null;
    }

    /**
     * Baut eine deterministische Zusammenfassung mit korrekter Statistik.
     * 
     * Diese Methode ersetzt die LLM-generierte Zusammenfassung.
     * Die Statistiken kommen aus der Datenbank und werden hier programmatisch eingefügt.
     */
    private String buildAuthoritativeSummarySection(JSONObject playerStats, LocalDate startDate, LocalDate endDate) {
        // Null stats or a total of 0 or less produce only the heading and a sentence saying no
        // games were found.
        int totalGames = playerStats != null ? playerStats.optInt("total_games", 0) : 0;

        StringBuilder summary = new StringBuilder();
        summary.append("### 📊 Zusammenfassung\n");
        if (totalGames <= 0) {
            summary.append(String.format(Locale.GERMANY,
                    "Im Analysezeitraum von %s bis %s wurden keine auswertbaren Spiele gefunden.", startDate, endDate));
            return summary.toString();
        }

        summary.append(String.format(Locale.GERMANY,
                "Im Analysezeitraum von %s bis %s wurden %d Spiele analysiert.", startDate, endDate, totalGames));

        // Players are ranked by games_played, and the first is named most active. List.sort is
        // stable, so equal counts keep the order from getRelevantPlayers.
        List<JSONObject> activePlayers = getRelevantPlayers(playerStats);
        activePlayers.sort((a, b) -> Integer.compare(b.optInt("games_played", 0), a.optInt("games_played", 0)));

        if (!activePlayers.isEmpty()) {
            JSONObject mostActive = activePlayers.get(0);
            summary.append(String.format(Locale.GERMANY,
                    " Aktivster Spieler ist %s mit %d Spielen.",
                    resolveDisplayName(mostActive.optString("player_name")),
                    mostActive.optInt("games_played", 0)));
        }

        // The win-rate leader has the highest win_rate; a missing rate ranks last, and ties go to
        // the player with more games. The stored value is printed as a percentage as it is, so
        // 68.0 becomes '68,0 %'.
        List<JSONObject> topByWinRate = new ArrayList<>(activePlayers);
        topByWinRate.sort((a, b) -> {
            int cmp = Double.compare(b.optDouble("win_rate", Double.NEGATIVE_INFINITY),
                    a.optDouble("win_rate", Double.NEGATIVE_INFINITY));
            if (cmp != 0) return cmp;
            return Integer.compare(b.optInt("games_played", 0), a.optInt("games_played", 0));
        });

        if (!topByWinRate.isEmpty()) {
            JSONObject leader = topByWinRate.get(0);
            summary.append(String.format(Locale.GERMANY,
                    " Die höchste Winrate in dieser Auswahl hat %s mit %.1f %%.",
                    resolveDisplayName(leader.optString("player_name")),
                    leader.optDouble("win_rate", 0.0)));
        }

        return summary.toString();
    }

    /**
     * Replaces the model's top-player section with the computed list. When no such section is
     * found, or no player qualifies, the text stays unchanged and no list is added.
     */
    private String enforceTopPlayerOrdering(String content, JSONObject playerStats) {
        String section = findSectionByKeyword(content, "Top-Spieler", extractSection(content, "### 🏆 Top-Spieler"));
        if (section == null) {
            return content;
        }

        String replacement = buildTopPlayersSection(playerStats);
        if (replacement == null) {
            return content;
        }

        return content.replace(section, replacement);
    }

    /**
     * Filters like getRelevantPlayers: only the configured nicknames when a selection exists, and
     * only players with at least one game. Returns null when nothing remains, which
     * enforceTopPlayerOrdering treats as no change.
     */
    private String buildTopPlayersSection(JSONObject playerStats) {
        JSONArray playersArray = playerStats.optJSONArray("players");
        if (playersArray == null || playersArray.length() == 0) {
            return null;
        }

        Set<String> allowedNicknames = new HashSet<>();
        if (!reportConfig.isAllPlayers()) {
            for (String nick : reportConfig.getPlayerNicknames()) {
                if (nick != null) {
                    allowedNicknames.add(nick.trim().toLowerCase(Locale.ROOT));
                }
            }
        }

        List<JSONObject> filtered = new ArrayList<>();
        for (int i = 0; i < playersArray.length(); i++) {
            JSONObject player = playersArray.optJSONObject(i);
            if (player == null) {
                continue;
            }
            String nickname = player.optString("player_name", "");
            if (!allowedNicknames.isEmpty() && !allowedNicknames.contains(nickname.trim().toLowerCase(Locale.ROOT))) {
                continue;
            }
            if (player.optInt("games_played", 0) <= 0) {
                continue;
            }
            filtered.add(player);
        }

        if (filtered.isEmpty()) {
            return null;
        }

        // Sorts descending by placement_score, then win_rate, then games_played. A missing score
        // or rate counts as negative infinity and so sorts after every present value. At most
        // three players are listed.
        filtered.sort((a, b) -> {
            int cmp = Double.compare(b.optDouble("placement_score", Double.NEGATIVE_INFINITY),
                    a.optDouble("placement_score", Double.NEGATIVE_INFINITY));
            if (cmp != 0) return cmp;
            cmp = Double.compare(b.optDouble("win_rate", Double.NEGATIVE_INFINITY),
                    a.optDouble("win_rate", Double.NEGATIVE_INFINITY));
            if (cmp != 0) return cmp;
            return Integer.compare(b.optInt("games_played", 0), a.optInt("games_played", 0));
        });

        int limit = Math.min(3, filtered.size());
        StringBuilder section = new StringBuilder();
        section.append("\n\n### 🏆 Top-Spieler\n");

        for (int i = 0; i < limit; i++) {
            JSONObject player = filtered.get(i);
            String displayName = resolveDisplayName(player.optString("player_name", ""));
            double placementScore = player.optDouble("placement_score", 0.0);
            int gamesPlayed = player.optInt("games_played", 0);
            int sessions = player.optInt("sessions_played", 0);
            // A missing rate or average stays NaN and prints as '-' through the format helpers,
            // while a missing placement score prints as 0,00.
            double winRate = player.optDouble("win_rate", Double.NaN);
            double avgPoints = player.optDouble("average_score", Double.NaN);
            double soloSuccess = player.optDouble("solo_success_rate", Double.NaN);
            int soloPositive = player.optInt("positive_solos", 0);
            int soloNegative = player.optInt("negative_solos", 0);
            int placementPoints = player.optInt("placement_points_total", 0);

            section.append(String.format(Locale.GERMANY,
                    "%d. **%s** (Platzierungsscore %s)\n",
                    i + 1,
                    displayName,
                    formatDecimal(placementScore, 2)));
            section.append(String.format(Locale.GERMANY,
                    "   - Spiele: %d | Sitzungen: %d | Gewinnrate: %s | Schnittpunkte: %s\n",
                    gamesPlayed,
                    sessions,
                    formatPercentage(winRate),
                    formatDecimal(avgPoints, 2)));
            section.append(String.format(Locale.GERMANY,
                    "   - Solo-Erfolg: %s (%d+ / %d-) | Platzierungspunkte: %d\n\n",
                    formatPercentage(soloSuccess),
                    soloPositive,
                    soloNegative,
                    placementPoints));
        }

        return section.toString();
    }

    /**
     * Skipped entirely when stats are missing or report no games. Each replacement works on the
     * output of the previous one.
     */
    private String enforceDerivedAnalysisSections(String content, JSONObject playerStats) {
        if (playerStats == null || playerStats.optInt("total_games", 0) <= 0) {
            return content;
        }

        String updated = content;
        updated = replaceSectionByKeyword(updated, "Verbesserungspotenzial", buildImprovementSection(playerStats));
        updated = replaceSectionByKeyword(updated, "Trend-Analyse", buildTrendSection(playerStats));
        updated = replaceInsightBlock(updated, buildInsightSections(playerStats));
        updated = replaceOrAppendSectionByKeyword(updated, "Handlungsempfehlungen", buildRecommendationsSection(playerStats));
        updated = replaceOrAppendSectionByKeyword(updated, "Technische Details", buildTechnicalDetailsSection(playerStats));
        return updated;
    }

    /**
     * Lists up to three players at the bottom of the ranking, each with its deviation from the
     * group average. With no relevant player, only a single note is written.
     */
    private String buildImprovementSection(JSONObject playerStats) {
        List<JSONObject> relevantPlayers = getRelevantPlayers(playerStats);
        StringBuilder section = new StringBuilder();
        section.append("\n\n### Verbesserungspotenzial\n");

        if (relevantPlayers.isEmpty()) {
            section.append("Keine Spieler mit auswertbaren Spielen im Analysezeitraum.");
            return section.toString();
        }

        // Sorts ascending by placement_score, then win_rate, then more games first. Missing values
        // count as positive infinity, so a player without a score is placed after every scored
        // player.
        relevantPlayers.sort((a, b) -> {
            int cmp = Double.compare(a.optDouble("placement_score", Double.POSITIVE_INFINITY),
                    b.optDouble("placement_score", Double.POSITIVE_INFINITY));
            if (cmp != 0) return cmp;
            cmp = Double.compare(a.optDouble("win_rate", Double.POSITIVE_INFINITY),
                    b.optDouble("win_rate", Double.POSITIVE_INFINITY));
            if (cmp != 0) return cmp;
            return Integer.compare(b.optInt("games_played", 0), a.optInt("games_played", 0));
        });

        // Deviations are player value minus group average. A score of 1,20 against an average of
        // 1,50 prints '-0,30'. A 45 % rate against 50 % prints '-5,0 %-Punkte'. Averages include
        // only players that carry the key.
        double avgScore = average(relevantPlayers, "placement_score");
        double avgWinRate = average(relevantPlayers, "win_rate");
        int limit = Math.min(3, relevantPlayers.size());

        for (int i = 0; i < limit; i++) {
            JSONObject player = relevantPlayers.get(i);
            section.append(String.format(Locale.GERMANY,
                    "%d. **%s**: Platzierungsscore %s (%s zum Schnitt %s), Gewinnrate %s (%s zum Schnitt %s), Schnittpunkte %s bei %d Spielen.\n",
                    i + 1,
                    resolveDisplayName(player.optString("player_name")),
                    formatDecimal(player.optDouble("placement_score", 0.0), 2),
                    formatSignedDecimal(player.optDouble("placement_score", 0.0) - avgScore, 2),
                    formatDecimal(avgScore, 2),
                    formatPercentage(player.optDouble("win_rate", Double.NaN)),
                    formatSignedDecimal(player.optDouble("win_rate", 0.0) - avgWinRate, 1) + " %-Punkte",
                    formatPercentage(avgWinRate),
                    formatDecimal(player.optDouble("average_score", Double.NaN), 2),
                    player.optInt("games_played", 0)));
        }

        section.append("Fokus: Diese Spieler sind nicht automatisch 'schlecht', sondern liegen in der gefilterten Vergleichsgruppe bei Platzierung/Winrate am unteren Ende und haben damit den groessten Hebel fuer Detailanalyse.");
        return section.toString();
    }

    /**
     * Summarises activity from the games_per_week buckets: how many buckets have games, a
     * comparison of the two halves, and the busiest and quietest active week. Null entries in the
     * array are skipped.
     */
    private String buildTrendSection(JSONObject playerStats) {
        StringBuilder section = new StringBuilder();
        section.append("\n\n### Trend-Analyse\n");

        JSONArray weeklyArray = playerStats.optJSONArray("games_per_week");
        if (weeklyArray == null || weeklyArray.length() == 0) {
            section.append("Fuer den Zeitraum liegen Spielerkennzahlen vor; Wochen-Buckets fuer eine Aktivitaetskurve sind nicht verfuegbar.");
            return section.toString();
        }

        int totalWeeks = weeklyArray.length();
        int activeWeeks = 0;
        int firstHalf = 0;
        int secondHalf = 0;
        int minNonZero = Integer.MAX_VALUE;
        JSONObject busiestWeek = null;
        // Buckets before splitIndex form the first half. Five buckets split at 2, giving two early
        // and three late buckets. A single bucket splits at 1, so the second half stays 0.
        int splitIndex = Math.max(1, totalWeeks / 2);

        for (int i = 0; i < totalWeeks; i++) {
            JSONObject week = weeklyArray.optJSONObject(i);
            if (week == null) {
                continue;
            }
            int count = week.optInt("count", 0);
            if (count > 0) {
                activeWeeks++;
                minNonZero = Math.min(minNonZero, count);
            }
            if (i < splitIndex) {
                firstHalf += count;
            } else {
                secondHalf += count;
            }
            // Only a strictly higher count replaces busiestWeek, so the earliest of several
            // equally busy weeks is named.
            if (busiestWeek == null || count > busiestWeek.optInt("count", 0)) {
                busiestWeek = week;
            }
        }

        // The average covers active weeks only: 24 games in 8 buckets, of which 6 have games,
        // gives 4,0. The change compares the halves: 10 games then 15 gives +50,0 %. With an empty
        // first half, no percentage is printed.
        double avgGamesPerActiveWeek = activeWeeks > 0 ? (double) (firstHalf + secondHalf) / activeWeeks : 0.0;
        double changePercent = firstHalf > 0 ? ((secondHalf - firstHalf) * 100.0) / firstHalf : 0.0;

        section.append(String.format(Locale.GERMANY,
                "Die Aktivitaet verteilt sich auf %d Wochen-Buckets, davon %d mit Spielen. Erste Haelfte: %d Spiele, zweite Haelfte: %d Spiele (%s). Durchschnitt: %s Spiele pro aktiver Woche.",
                totalWeeks,
                activeWeeks,
                firstHalf,
                secondHalf,
                firstHalf > 0 ? formatSignedDecimal(changePercent, 1) + " %" : "kein Vergleichswert",
                formatDecimal(avgGamesPerActiveWeek, 1)));

        if (busiestWeek != null) {
            section.append(String.format(Locale.GERMANY,
                    " Aktivste Woche: %s mit %d Spielen; ruhigste aktive Woche: %d Spiele.",
                    busiestWeek.optString("label", "unbekannt"),
                    busiestWeek.optInt("count", 0),
                    minNonZero == Integer.MAX_VALUE ? 0 : minNonZero));
        }

        if (secondHalf > firstHalf) {
            section.append(" Der Aktivitaetstrend ist im spaeteren Zeitraum steigend; Performancewerte sollten deshalb besonders auf aktuelle Spielphasen geprueft werden.");
        } else if (secondHalf < firstHalf) {
            section.append(" Der Aktivitaetstrend ist im spaeteren Zeitraum ruecklaeufig; einzelne fruehe Hochphasen koennen die Gesamtwertung staerker praegen.");
        } else {
            section.append(" Die Aktivitaet ist zwischen den beiden Zeitraumhaelften stabil; Rangunterschiede sind daher eher durch Performance als durch starke Aktivitaetsverschiebungen erklaerbar.");
        }
        return section.toString();
    }

    /**
     * Returns an empty string when no player qualifies, which makes replaceInsightBlock leave the
     * text unchanged.
     */
    private String buildInsightSections(JSONObject playerStats) {
        List<JSONObject> relevantPlayers = getRelevantPlayers(playerStats);
        if (relevantPlayers.isEmpty()) {
            return "";
        }

        relevantPlayers.sort((a, b) -> Integer.compare(b.optInt("games_played", 0), a.optInt("games_played", 0)));
        // Three orderings of the same players feed the insights. Ordering by games gives the most
        // active player. Ordering by placement_score gives the leader, the runner-up and, as the
        // last element, the weakest player. Ordering by win_rate gives the best rate.
        List<JSONObject> byPlacement = new ArrayList<>(relevantPlayers);
        byPlacement.sort((a, b) -> Double.compare(b.optDouble("placement_score", Double.NEGATIVE_INFINITY),
                a.optDouble("placement_score", Double.NEGATIVE_INFINITY)));

        List<JSONObject> byWinRate = new ArrayList<>(relevantPlayers);
        byWinRate.sort((a, b) -> Double.compare(b.optDouble("win_rate", Double.NEGATIVE_INFINITY),
                a.optDouble("win_rate", Double.NEGATIVE_INFINITY)));

        JSONObject mostActive = relevantPlayers.get(0);
        JSONObject bestByPlacement = byPlacement.get(0);
        JSONObject bestByWinRate = byWinRate.get(0);
        JSONObject weakestByPlacement = byPlacement.get(byPlacement.size() - 1);
        JSONObject secondByPlacement = byPlacement.size() > 1 ? byPlacement.get(1) : null;
        JSONObject highestAvgPerGame = maxBy(relevantPlayers, "average_score");
        JSONObject bestSoloPlayer = bestSoloPlayer(relevantPlayers);

        double avgWinRate = average(relevantPlayers, "win_rate");
        double avgPlacementScore = average(relevantPlayers, "placement_score");
        // Lead of the leader over the runner-up: 1,80 against 1,55 gives 0,25. With a single
        // player the lead is 0, and the printed value never goes below 0.
        double lead = secondByPlacement != null
                ? bestByPlacement.optDouble("placement_score", 0.0) - secondByPlacement.optDouble("placement_score", 0.0)
                : 0.0;

        StringBuilder insights = new StringBuilder();
        insights.append(String.format(Locale.GERMANY,
                "\n\n### Insight 1: Fuehrungsbild nach Platzierung\n" +
                "%s fuehrt die Vergleichsgruppe mit Platzierungsscore %s an. Der Abstand zum naechsten Verfolger betraegt %s Punkte; bei %d Spielen und %s Winrate ist das ein belastbarer Fuehrungsindikator.",
                resolveDisplayName(bestByPlacement.optString("player_name")),
                formatDecimal(bestByPlacement.optDouble("placement_score", 0.0), 2),
                formatDecimal(Math.max(lead, 0.0), 2),
                bestByPlacement.optInt("games_played", 0),
                formatPercentage(bestByPlacement.optDouble("win_rate", Double.NaN))));

        insights.append(String.format(Locale.GERMANY,
                "\n\n### Insight 2: Aktivitaet und Datengewicht\n" +
                "%s hat mit %d Spielen die hoechste Beteiligung. Seine Kennzahlen beeinflussen die Gesamtinterpretation stark; Platzierungsscore %s liegt %s zum Gruppenschnitt %s.",
                resolveDisplayName(mostActive.optString("player_name")),
                mostActive.optInt("games_played", 0),
                formatDecimal(mostActive.optDouble("placement_score", 0.0), 2),
                formatSignedDecimal(mostActive.optDouble("placement_score", 0.0) - avgPlacementScore, 2),
                formatDecimal(avgPlacementScore, 2)));

        insights.append(String.format(Locale.GERMANY,
                "\n\n### Insight 3: Gewinnrate im Kontext\n" +
                "%s erreicht mit %s die hoechste Gewinnrate. Der Abstand zum Gruppenschnitt von %s betraegt %s Prozentpunkte; die Aussage ist wegen %d Spielen gut vergleichbar.",
                resolveDisplayName(bestByWinRate.optString("player_name")),
                formatPercentage(bestByWinRate.optDouble("win_rate", Double.NaN)),
                formatPercentage(avgWinRate),
                formatSignedDecimal(bestByWinRate.optDouble("win_rate", 0.0) - avgWinRate, 1),
                bestByWinRate.optInt("games_played", 0)));

        insights.append(String.format(Locale.GERMANY,
                "\n\n### Insight 4: Punkteprofil\n" +
                "%s hat mit %s die besten Schnittpunkte pro Spiel. Das trennt reine Gewinnhaeufigkeit von Punkteeffizienz und zeigt, wer Siege beziehungsweise Verluste punktemaessig besonders stark auspraegt.",
                resolveDisplayName(highestAvgPerGame.optString("player_name")),
                formatDecimal(highestAvgPerGame.optDouble("average_score", 0.0), 2)));

        insights.append(String.format(Locale.GERMANY,
                "\n\n### Insight 5: Groesster Verbesserungshebel\n" +
                "%s liegt mit Platzierungsscore %s und %s Winrate am unteren Ende der Auswahl. Der Abstand zum Gruppenschnitt (%s / %s) markiert den wichtigsten Ansatzpunkt fuer Spielnachbereitung.",
                resolveDisplayName(weakestByPlacement.optString("player_name")),
                formatDecimal(weakestByPlacement.optDouble("placement_score", 0.0), 2),
                formatPercentage(weakestByPlacement.optDouble("win_rate", Double.NaN)),
                formatDecimal(avgPlacementScore, 2),
                formatPercentage(avgWinRate)));

        // Insight 6 appears only when at least one player has a recorded solo.
        if (bestSoloPlayer != null) {
            int soloCount = bestSoloPlayer.optInt("positive_solos", 0) + bestSoloPlayer.optInt("negative_solos", 0);
            insights.append(String.format(Locale.GERMANY,
                    "\n\n### Insight 6: Solo-Profil\n%s hat bei %d Soli eine Solo-Erfolgsquote von %s. Das ist wichtig fuer Risikoentscheidungen, weil Solo-Staerke nicht zwingend identisch mit Gesamtplatzierung ist.",
                    resolveDisplayName(bestSoloPlayer.optString("player_name")),
                    soloCount,
                    formatPercentage(bestSoloPlayer.optDouble("solo_success_rate", Double.NaN))));
        }

        return insights.toString();
    }

    /**
     * Keeps players with at least one game, limited to the configured nicknames (trimmed,
     * case-insensitive) unless all players are selected. Without a players array it returns an
     * immutable empty list. Callers check isEmpty before reading the first element.
     */
    private List<JSONObject> getRelevantPlayers(JSONObject playerStats) {
        JSONArray playersArray = playerStats.optJSONArray("players");
        if (playersArray == null || playersArray.length() == 0) {
            return Collections.emptyList();
        }

        Set<String> allowedNicknames = new HashSet<>();
        if (!reportConfig.isAllPlayers()) {
            for (String nick : reportConfig.getPlayerNicknames()) {
                if (nick != null) {
                    allowedNicknames.add(nick.trim().toLowerCase(Locale.ROOT));
                }
            }
        }

        List<JSONObject> filtered = new ArrayList<>();
        for (int i = 0; i < playersArray.length(); i++) {
            JSONObject player = playersArray.optJSONObject(i);
            if (player == null || player.optInt("games_played", 0) <= 0) {
                continue;
            }
            String nickname = player.optString("player_name", "");
            if (allowedNicknames.isEmpty() || allowedNicknames.contains(nickname.trim().toLowerCase(Locale.ROOT))) {
                filtered.add(player);
            }
        }
        return filtered;
    }

    /**
     * Once a player qualifies, always writes five numbered items. Item 5 switches to a generic
     * note when nobody has a solo. maxBy, minBy and maxByInt keep the earlier player on ties, so
     * ties go to the first in getRelevantPlayers order.
     */
    private String buildRecommendationsSection(JSONObject playerStats) {
        List<JSONObject> relevantPlayers = getRelevantPlayers(playerStats);
        StringBuilder section = new StringBuilder();
        section.append("\n\n### Handlungsempfehlungen\n");

        if (relevantPlayers.isEmpty()) {
            section.append("1. Datenbasis pruefen, weil keine Spielerkennzahlen fuer den konfigurierten Filter vorliegen.");
            return section.toString();
        }

        JSONObject bestByPlacement = maxBy(relevantPlayers, "placement_score");
        JSONObject weakestByPlacement = minBy(relevantPlayers, "placement_score");
        JSONObject bestByWinRate = maxBy(relevantPlayers, "win_rate");
        JSONObject mostActive = maxByInt(relevantPlayers, "games_played");
        JSONObject bestSoloPlayer = bestSoloPlayer(relevantPlayers);

        section.append(String.format(Locale.GERMANY,
                "1. **Benchmark nutzen:** Spielmuster von %s als Referenz nehmen, weil Platzierungsscore %s und %s Winrate die staerkste Kombination im Filter bilden.\n",
                resolveDisplayName(bestByPlacement.optString("player_name")),
                formatDecimal(bestByPlacement.optDouble("placement_score", 0.0), 2),
                formatPercentage(bestByPlacement.optDouble("win_rate", Double.NaN))));
        section.append(String.format(Locale.GERMANY,
                "2. **Gezielte Nachbereitung:** Bei %s zuerst Verlustspiele und niedrige Platzierungen ansehen; Score %s bei %s Winrate zeigt den groessten Hebel.\n",
                resolveDisplayName(weakestByPlacement.optString("player_name")),
                formatDecimal(weakestByPlacement.optDouble("placement_score", 0.0), 2),
                formatPercentage(weakestByPlacement.optDouble("win_rate", Double.NaN))));
        section.append(String.format(Locale.GERMANY,
                "3. **Aktivitaet gewichten:** Aussagen zu %s besonders ernst nehmen, weil %d Spiele die stabilste Stichprobe liefern.\n",
                resolveDisplayName(mostActive.optString("player_name")),
                mostActive.optInt("games_played", 0)));
        section.append(String.format(Locale.GERMANY,
                "4. **Winrate von Punkteffizienz trennen:** %s fuehrt nach Winrate; ergaenzend Schnittpunkte und Platzierungsscore pruefen, bevor daraus eine Gesamtstaerke abgeleitet wird.\n",
                resolveDisplayName(bestByWinRate.optString("player_name"))));
        if (bestSoloPlayer != null) {
            section.append(String.format(Locale.GERMANY,
                    "5. **Solo-Entscheidungen kalibrieren:** %s bei Solo-Situationen als Vergleichspunkt nutzen (%s Solo-Erfolg).\n",
                    resolveDisplayName(bestSoloPlayer.optString("player_name")),
                    formatPercentage(bestSoloPlayer.optDouble("solo_success_rate", Double.NaN))));
        } else {
            section.append("5. **Solo-Entscheidungen separat pruefen:** Fuer eine belastbare Solo-Empfehlung liegen in dieser Auswahl zu wenige Solo-Versuche vor.\n");
        }
        return section.toString();
    }

    /**
     * Counts weekly buckets with games and sums games_played and sessions_played over the relevant
     * players. These sums are totals of per-player counts, not counts of distinct games or
     * sessions.
     */
    private String buildTechnicalDetailsSection(JSONObject playerStats) {
        List<JSONObject> relevantPlayers = getRelevantPlayers(playerStats);
        JSONArray weeklyArray = playerStats.optJSONArray("games_per_week");
        int totalGames = playerStats.optInt("total_games", 0);
        int totalPlayerGames = 0;
        int totalSessions = 0;
        int activeWeeks = 0;
        if (weeklyArray != null) {
            for (int i = 0; i < weeklyArray.length(); i++) {
                JSONObject week = weeklyArray.optJSONObject(i);
                if (week != null && week.optInt("count", 0) > 0) {
                    activeWeeks++;
                }
            }
        }
        for (JSONObject player : relevantPlayers) {
            totalPlayerGames += player.optInt("games_played", 0);
            totalSessions += player.optInt("sessions_played", 0);
        }

        StringBuilder section = new StringBuilder();
        section.append("\n\n### Technische Details\n");
        section.append(String.format(Locale.GERMANY,
                "- Datenquelle: lokal aggregierte Datenbankmetriken (`getPlayerStatsAggregated`), nicht freie LLM-Schaetzung.\n"));
        section.append(String.format(Locale.GERMANY,
                "- Analysierte Spiele: %d; Spieler im Filter mit Spielen: %d; aufsummierte Spieler-Spiel-Einsaetze: %d; Sessions aufsummiert: %d.\n",
                totalGames, relevantPlayers.size(), totalPlayerGames, totalSessions));
        section.append(String.format(Locale.GERMANY,
                "- Aktivitaetsverlauf: %d Wochen-Buckets, davon %d aktiv.\n",
                weeklyArray != null ? weeklyArray.length() : 0,
                activeWeeks));
        section.append("- Ranking-Logik: Top-Spieler nach Platzierungsscore, danach Winrate und Spieleanzahl; Verbesserungspotenzial umgekehrt nach Platzierungsscore und Winrate.\n");
        section.append("- Einschraenkung: Trendwerte beschreiben Aktivitaet ueber Wochen; echte individuelle Formkurven benoetigen zusaetzliche zeitliche Spieler-Splits.\n");
        return section.toString();
    }

    /**
     * Precondition: a non-empty list, since get(0) throws otherwise. Only a strictly greater value
     * replaces the current best, so ties keep the earlier player. A missing key counts as negative
     * infinity.
     */
    private JSONObject maxBy(List<JSONObject> players, String key) {
        JSONObject best = players.get(0);
        for (JSONObject player : players) {
            if (player.optDouble(key, Double.NEGATIVE_INFINITY) > best.optDouble(key, Double.NEGATIVE_INFINITY)) {
                best = player;
            }
        }
        return best;
    }

    /**
     * Mirror of maxBy: a missing key counts as positive infinity, so it is never chosen over a
     * present value. Ties keep the earlier player.
     */
    private JSONObject minBy(List<JSONObject> players, String key) {
        JSONObject worst = players.get(0);
        for (JSONObject player : players) {
            if (player.optDouble(key, Double.POSITIVE_INFINITY) < worst.optDouble(key, Double.POSITIVE_INFINITY)) {
                worst = player;
            }
        }
        return worst;
    }

    /**
     * Integer version of maxBy, used for games_played. A missing key counts as Integer.MIN_VALUE.
     */
    private JSONObject maxByInt(List<JSONObject> players, String key) {
        JSONObject best = players.get(0);
        for (JSONObject player : players) {
            if (player.optInt(key, Integer.MIN_VALUE) > best.optInt(key, Integer.MIN_VALUE)) {
                best = player;
            }
        }
        return best;
    }

    /**
     * Considers only players with at least one solo. A higher solo_success_rate wins. An equal
     * rate with more solos also replaces the current pick, so 60 % over 5 solos gives way to 60 %
     * over 8. Returns null when nobody has a solo.
     */
    private JSONObject bestSoloPlayer(List<JSONObject> players) {
        JSONObject best = null;
        int bestAttempts = 0;
        for (JSONObject player : players) {
            int attempts = player.optInt("positive_solos", 0) + player.optInt("negative_solos", 0);
            if (attempts <= 0) {
                continue;
            }
            if (best == null
                    || player.optDouble("solo_success_rate", Double.NEGATIVE_INFINITY)
                    > best.optDouble("solo_success_rate", Double.NEGATIVE_INFINITY)
                    || (player.optDouble("solo_success_rate", 0.0) == best.optDouble("solo_success_rate", 0.0)
                    && attempts > bestAttempts)) {
                best = player;
                bestAttempts = attempts;
            }
        }
        return best;
    }

    /**
     * Averages only players that carry the key, so a missing value is left out rather than counted
     * as 0. Rates of 60 and 40 plus one player without a rate give 50. Empty input, or no player
     * carrying the key, gives 0.
     */
    private double average(List<JSONObject> players, String key) {
        if (players == null || players.isEmpty()) {
            return 0.0;
        }
        double sum = 0.0;
        int count = 0;
        for (JSONObject player : players) {
            if (player != null && player.has(key)) {
                sum += player.optDouble(key, 0.0);
                count++;
            }
        }
        return count > 0 ? sum / count : 0.0;
    }

    /**
     * Replaces only an existing heading. Nothing is added when the keyword sits on no heading line
     * or the replacement is blank.
     */
    private String replaceSectionByKeyword(String content, String keyword, String replacement) {
        String oldSection = findSectionByKeyword(content, keyword, null);
        if (oldSection == null || replacement == null || replacement.trim().isEmpty()) {
            return content;
        }
        return content.replace(oldSection, replacement);
    }

    /**
     * Works like replaceSectionByKeyword, but appends the replacement at the end when no heading
     * carries the keyword.
     */
    private String replaceOrAppendSectionByKeyword(String content, String keyword, String replacement) {
        if (replacement == null || replacement.trim().isEmpty()) {
            return content;
        }
        String oldSection = findSectionByKeyword(content, keyword, null);
        if (oldSection == null) {
            return content + replacement;
        }
        return content.replace(oldSection, replacement);
    }

    /**
     * Replaces everything from the 'Insight 1' heading up to the Handlungsempfehlungen heading,
     * else up to Technische Details, else to the end. All of the model's insights, however many,
     * give way to the computed ones. Without an 'Insight 1' heading, the computed block is
     * appended.
     */
    private String replaceInsightBlock(String content, String replacement) {
        if (replacement == null || replacement.trim().isEmpty()) {
            return content;
        }
        int start = findHeadingStartByKeyword(content, "Insight 1");
        if (start < 0) {
            return content + replacement;
        }

        int end = content.length();
        int nextHandlungsempfehlungen = findHeadingStartByKeyword(content, "Handlungsempfehlungen");
        int nextTechnischeDetails = findHeadingStartByKeyword(content, "Technische Details");
        if (nextHandlungsempfehlungen >= 0) {
            end = nextHandlungsempfehlungen;
        } else if (nextTechnischeDetails >= 0) {
            end = nextTechnischeDetails;
        }

        return content.substring(0, start) + replacement + "\n\n" + content.substring(end);
    }

    /**
     * A section already found by exact header is returned as it is. Otherwise the section runs
     * from the heading carrying the keyword to the next '###', which also matches the start of a
     * '####' subheading.
     */
    private String findSectionByKeyword(String content, String keyword, String directSection) {
        if (directSection != null) {
            return directSection;
        }
        int start = findHeadingStartByKeyword(content, keyword);
        if (start < 0) {
            return null;
        }
        int next = content.indexOf("###", start + 3);
        int end = next >= 0 ? next : content.length();
        return content.substring(start, end);
    }

    /**
     * Accepts an occurrence only when no line break lies between the nearest '###' before it and
     * the keyword, meaning the keyword sits on a heading line. In '### 🏆 Top-Spieler' it matches;
     * 'Top-Spieler' in a paragraph below some heading is skipped, and the search moves to the next
     * occurrence.
     */
    private int findHeadingStartByKeyword(String content, String keyword) {
        int idx = content.indexOf(keyword);
        while (idx >= 0) {
            int sectionStart = content.lastIndexOf("###", idx);
            int lineStart = content.lastIndexOf('\n', idx);
            if (sectionStart >= 0 && lineStart < sectionStart) {
                return sectionStart;
            }
            idx = content.indexOf(keyword, idx + keyword.length());
        }
        return -1;
    }

    /**
     * Builds the block placed under the computed summary: the range, the total games, up to five
     * most active players, the Essenzahlungen list and the results per game type. Rates and scores
     * use German decimals, so 62.5 prints as '62,5%'.
     */
    private String buildExtendedMetrics(
            JSONObject playerStats,
            JSONObject gameTypeBreakdown,
            JSONObject essenzahlerStats,
            LocalDate startDate,
            LocalDate endDate) {

        StringBuilder metrics = new StringBuilder();
        // The '####' heading contains '###', so extractInsights splits after its first three
        // hashes. The insight made from this block keeps one leading '#' in its title.
        metrics.append("\n\n#### 📌 Analysemetriken\n");
        metrics.append(String.format(Locale.GERMANY, "Zeitraum: %s bis %s\n", startDate, endDate));

        int totalGames = playerStats.optInt("total_games", 0);
        metrics.append(String.format(Locale.GERMANY, "Gesamtanzahl analysierter Spiele: %d\n", totalGames));

        List<JSONObject> relevantPlayers = getRelevantPlayers(playerStats);

        if (!relevantPlayers.isEmpty()) {
            metrics.append("Aktivste Spieler (Top 5 nach Spieleanzahl):\n");
            List<JSONObject> topPlayers = new ArrayList<>(relevantPlayers);
            topPlayers.sort((a, b) -> Integer.compare(b.optInt("games_played", 0), a.optInt("games_played", 0)));
            for (int i = 0; i < Math.min(5, topPlayers.size()); i++) {
                JSONObject player = topPlayers.get(i);
                metrics.append(String.format(Locale.GERMANY,
                        "- %s: %d Spiele, %.1f%% Winrate, Platzierungsscore %.2f\n",
                        resolveDisplayName(player.optString("player_name")),
                        player.optInt("games_played", 0),
                        player.optDouble("win_rate", 0.0),
                        player.optDouble("placement_score", 0.0)));
            }
        }

        appendEssenzahlerSection(metrics, essenzahlerStats);

        // Wins and losses come from calculateGameTypeBreakdown. Without a player filter they count
        // individual player results, so together they can exceed the number of games of that type.
        JSONArray types = gameTypeBreakdown.optJSONArray("types");
        if (types != null && types.length() > 0) {
            metrics.append("\nErfolgsbilanz je Spieltyp:\n");
            List<JSONObject> typeList = new ArrayList<>();
            for (int i = 0; i < types.length(); i++) {
                JSONObject typeObj = types.optJSONObject(i);
                if (typeObj != null) {
                    typeList.add(typeObj);
                }
            }
            // Types with the most games come first. List.sort is stable, so equal totals keep
            // first-seen order.
            typeList.sort((a, b) -> Integer.compare(b.optInt("total", 0), a.optInt("total", 0)));
            for (JSONObject entry : typeList) {
                metrics.append(String.format(Locale.GERMANY,
                        "- %s: %d Siege / %d Niederlagen (%d Spiele, %d positive / %d negative Ergebnisse)\n",
                        entry.optString("type", "Unbekannt"),
                        entry.optInt("wins", 0),
                        entry.optInt("losses", 0),
                        entry.optInt("total", 0),
                        entry.optInt("positive_results", 0),
                        entry.optInt("negative_results", 0)));
            }
        }

        return metrics.toString();
    }

    /**
     * Has three outcomes: no players array gives a no-data line, no player with occurrences gives
     * a no-payments line, and otherwise one line is written per payer.
     */
    private void appendEssenzahlerSection(StringBuilder metrics, JSONObject essenzahlerStats) {
        JSONArray players = essenzahlerStats != null ? essenzahlerStats.optJSONArray("players") : null;
        if (players == null) {
            metrics.append("\nEssenzahlungen: Keine Daten verfügbar.\n");
            return;
        }

        // Filter players with occurrences > 0 and sort by occurrences descending, then last_date descending
        List<JSONObject> activePayers = new ArrayList<>();
        for (int i = 0; i < players.length(); i++) {
            JSONObject p = players.optJSONObject(i);
            if (p != null && p.optInt("occurrences", 0) > 0) {
                activePayers.add(p);
            }
        }

        if (activePayers.isEmpty()) {
            metrics.append("\nEssenzahlungen: Keine erfassten Zahlungen im Zeitraum.\n");
            return;
        }

        // Ties on occurrences are ordered by last_date compared as text. For ISO yyyy-MM-dd
        // strings that puts the newest first, and entries without a date go last.
        activePayers.sort((a, b) -> {
            int countCompare = Integer.compare(b.optInt("occurrences", 0), a.optInt("occurrences", 0));
            if (countCompare != 0) return countCompare;
            // If counts are equal, sort by last_date descending
            String dateB = b.optString("last_date", null);
            String dateA = a.optString("last_date", null);
            if (dateA == null && dateB == null) return 0;
            if (dateA == null) return 1;
            if (dateB == null) return -1;
            return dateB.compareTo(dateA);
        });

        metrics.append("\nEssenzahlungen:\n");
        
        for (JSONObject entry : activePayers) {
            String playerName = resolveDisplayName(entry.optString("player_name"));
            int occurrences = entry.optInt("occurrences", 0);
            String lastDateStr = entry.optString("last_date", "");
            String lastDateDisplay = "unbekannt";

            // A date that cannot be parsed is shown as stored, and a missing one as 'unbekannt'.
            if (lastDateStr != null && !lastDateStr.isEmpty()) {
                try {
                    // Versuche ISO-Datum zu parsen
                    LocalDate d = LocalDate.parse(lastDateStr);
                    lastDateDisplay = DATE_ONLY_FORMATTER.format(d);
                } catch (Exception e) {
                    // Fallback: Wenn es ein String ist, das nicht im Format passt
                    lastDateDisplay = lastDateStr;
                }
            }

            metrics.append(String.format(Locale.GERMANY,
                    "- %s: %d×, zuletzt am %s\n",
                    playerName,
                    occurrences,
                    lastDateDisplay));
        }
    }

    /**
     * Exact-text lookup from the first occurrence of the header to the next '###' after it.
     * Returns null when the header text does not occur.
     */
    private String extractSection(String content, String header) {
        int indexSummary = content.indexOf(header);
        if (indexSummary < 0) {
            return null;
        }
        int nextHeader = content.indexOf("###", indexSummary + header.length());
        int endIndex = nextHeader >= 0 ? nextHeader : content.length();
        return content.substring(indexSummary, endIndex);
    }

    /**
     * Counters per game type. With a player filter, totalGames equals wins + losses + draws;
     * without one, those count player results like the result counts, so they can exceed
     * totalGames.
     */
    private static final class GameTypeStats {
        int totalGames;
        int wins;
        int losses;
        int draws;
        int positiveResults;
        int negativeResults;
        int neutralResults;
    }

    /**
     * Lookup order: configured nicknames (case-insensitive), mapped by index to display names,
     * falling back to the nickname when no display name sits at that index; then the cached
     * provider list; finally the raw name unchanged. A null or empty name gives 'Unbekannt'.
     */
    private String resolveDisplayName(String rawName) {
        if (rawName == null || rawName.isEmpty()) {
            return "Unbekannt";
        }

        List<String> nicknames = reportConfig.getPlayerNicknames();
        List<String> displayNames = reportConfig.getPlayerDisplayNames();
        for (int i = 0; i < nicknames.size(); i++) {
            if (nicknames.get(i).equalsIgnoreCase(rawName)) {
                if (i < displayNames.size()) {
                    return displayNames.get(i);
                }
                return nicknames.get(i);
            }
        }

        // Loaded at most once per agent. A failed load is cached as an empty list, so the provider
        // is not asked again.
        if (cachedPlayerOptions == null) {
            try {
                cachedPlayerOptions = new AgentReportPlayerProvider().loadPlayers();
            } catch (Exception loadEx) {
                logger.debug("Spieler-Anzeigenamen konnten nicht geladen werden: {}", loadEx.getMessage());
                cachedPlayerOptions = Collections.emptyList();
            }
        }

        if (cachedPlayerOptions != null) {
            for (AgentReportPlayerProvider.PlayerOption option : cachedPlayerOptions) {
                if (option.getNickname().equalsIgnoreCase(rawName)) {
                    return option.getDisplayLabel();
                }
            }
        }

        return rawName;
    }

    /**
     * The value is already a percentage, so 68.0 prints as '68,0 %'. NaN or infinite values print
     * '-', as in the two helpers below.
     */
    private String formatPercentage(double value) {
        if (!Double.isFinite(value)) {
            return "-";
        }
        return String.format(Locale.GERMANY, "%.1f %%", value);
    }

    private String formatDecimal(double value, int decimals) {
        if (!Double.isFinite(value)) {
            return "-";
        }
        return String.format(Locale.GERMANY, "%." + decimals + "f", value);
    }

    /**
     * Always shows the sign: 0.25 with two decimals prints '+0,25', 0 prints '+0,00', and -5 with
     * one decimal prints '-5,0'.
     */
    private String formatSignedDecimal(double value, int decimals) {
        if (!Double.isFinite(value)) {
            return "-";
        }
        return String.format(Locale.GERMANY, "%+." + decimals + "f", value);
    }

    @Override
    protected AgentReport processResponse(String response) throws Exception {
        logger.info("Verarbeite Agent-Antwort: {} Zeichen", response.length());
        
        // Erstelle Report-Objekt
        String formattedResponse = enhanceReportContent(response);
        // The report's content is the rewritten text, not the raw model reply. Insights are
        // extracted from that same rewritten text.
        AgentReport report = new AgentReport(
            AGENT_NAME,
            "Wöchentliche Spielanalyse",
            formattedResponse
        );
        
        // Setze Format auf TEXT (Agent antwortet mit Text, nicht JSON)
        report.setFormat(AgentReport.ReportFormat.TEXT);
        
        // Setze Zusammenfassung (erste 500 Zeichen präferiert)
        String summary = formattedResponse.length() > 500 
            ? formattedResponse.substring(0, 497) + "..."
            : formattedResponse;
        // Text longer than 500 characters is cut to 497 plus '...', exactly 500 characters; text
        // of 500 characters or fewer is kept whole.
        report.setSummary(summary);
        
        // Extrahiere strukturierte Insights aus der Antwort
        List<AgentInsight> insights = extractInsights(formattedResponse);
        report.setInsights(insights);

        // A report carries a context only when prepare has run since the last postProcess.
        if (activeContext != null) {
            report.setContext(activeContext);
        }
        
        logger.info("Report erstellt mit {} Insights", insights.size());
        
        return report;
    }

    /**
     * Extrahiert strukturierte Insights aus der Agent-Antwort.
     * 
     * WICHTIG: Der Agent antwortet mit Text, nicht mit JSON!
     * Dieser Parser erkennt strukturierte Textformate mit:
     * - Überschriften (###, **Titel**)
     * - Abschnitts-Header (Zusammenfassung, Top-Spieler, Verbesserungspotenzial)
     * 
     * Unterstützte Formate:
     * ### Insight 1: Titel
     * [Beschreibung]
     * 
     * ### Titel
     * [Beschreibung]
     * 
     * **Titel**
     * [Beschreibung]
     */
    private List<AgentInsight> extractInsights(String response) {
        // Turns the rewritten report into a list of insights; this method never throws. Each
        // section's first line becomes the title and the rest the content. Keyword-based fallbacks
        // apply when no section qualifies, and a single raw-text insight is used when everything
        // else fails.
        List<AgentInsight> insights = new ArrayList<>();
        
        try {
            // 1. Bereinige Response von Markdown-Code-Blöcken
            String cleanedResponse = response.trim();
            // Only a leading fence is handled. Its whole first line, including a language tag, is
            // dropped, and a trailing fence is removed if present.
            if (cleanedResponse.startsWith("```")) {
                int firstNewline = cleanedResponse.indexOf('\n');
                if (firstNewline > 0) {
                    cleanedResponse = cleanedResponse.substring(firstNewline + 1);
                } else {
                    cleanedResponse = cleanedResponse.substring(3);
                }
                if (cleanedResponse.endsWith("```")) {
                    cleanedResponse = cleanedResponse.substring(0, cleanedResponse.length() - 3);
                }
                cleanedResponse = cleanedResponse.trim();
            }
            
            logger.debug("Extrahiere Insights aus Response ({} Zeichen)", cleanedResponse.length());
            
            // 2. Prüfe ob Response JSON ist (sollte NICHT sein!)
            if (cleanedResponse.startsWith("{") || cleanedResponse.startsWith("[")) {
                logger.warn("Response ist JSON - kann keine strukturierten Insights extrahieren");
                insights.add(new AgentInsight(
                    AgentInsight.InsightCategory.PERFORMANCE,
                    AgentInsight.InsightSeverity.INFO,
                    "Analyse-Rohdaten",
                    "Der Agent hat JSON-Daten zurückgegeben statt strukturiertem Text.\n\n" +
                    "Bitte überprüfen Sie die Tool-Aufrufe im vollständigen Report."
                ));
                return insights;
            }
            
            // 3. Parse Text-Response (erwartetes Format)
            
            // Versuche zuerst mit '###' zu splitten
            String[] sections = cleanedResponse.split("###");
            
            // Wenn zu wenig Sections, versuche mit '##' zu splitten
            if (sections.length < 3) {
                // The '##' split cuts only at line starts. It is used only when it yields more
                // pieces than the '###' split, for example 4 pieces against 2.
                String[] altSections = cleanedResponse.split("(?m)^##\\s+");
                if (altSections.length > sections.length) {
                    logger.info("Verwende '##' als Trenner, da '###' zu wenige Ergebnisse lieferte");
                    sections = altSections;
                }
            }
            
            logger.debug("Response in {} Abschnitte aufgeteilt", sections.length);
            
            // Text before the first heading is a section too. It becomes an insight with its first
            // line as title when it passes the same length checks.
            for (int i = 0; i < sections.length; i++) {
                String section = sections[i].trim();
                
                if (section.isEmpty()) {
                    continue;
                }
                
                // Split title from content (erste Zeile ist Titel, Rest ist Content)
                String[] lines = section.split("\n", 2);
                // Single-line sections: up to 20 characters are skipped. From 21 to 49 characters
                // they are skipped as well, because the line becomes the title and leaves no
                // content. From 50 characters on they become an insight titled 'Insight n', with
                // the whole line as content.
                if (lines.length < 2) {
                    // Kein Title erkennbar - versuche es trotzdem als Insight
                    if (section.length() > 20) {
                        String fallbackTitle = "Insight " + (insights.size() + 1);
                        String fallbackContent = section;
                        
                        // Vielleicht ist die erste Zeile doch ein sinnvoller Titel?
                        if (lines[0].length() < 50 && lines[0].length() > 3) {
                            fallbackTitle = lines[0].trim();
                            fallbackContent = lines.length > 1 ? lines[1].trim() : "";
                        }
                        
                        if (!fallbackContent.isEmpty()) {
                            AgentInsight.InsightCategory category = determineInsightCategory(fallbackTitle);
                            AgentInsight.InsightSeverity severity = determineInsightSeverity(fallbackContent);
                            
                            insights.add(new AgentInsight(category, severity, fallbackTitle, fallbackContent));
                            continue;
                        }
                    }
                    logger.debug("Abschnitt {} übersprungen: zu kurz oder kein Content", i);
                    continue;
                }
                
                // Normaler Fall: Titel + Content
                String title = lines[0].trim();
                // Titles keep their emoji, so '📊 Zusammenfassung' is the title of the summary
                // insight. The thresholds below drop titles under 3 characters and content under
                // 10.
                String insightContent = lines[1].trim();
                
                // Bereinige Title von Markdown-Syntax
                title = title.replaceAll("^\\*\\*|\\*\\*$", "").replaceAll("^__|__$", "").trim();
                
                // Ignoriere zu kurze Titel oder Contents
                if (title.length() < 3 || insightContent.length() < 10) {
                    logger.debug("Abschnitt {} übersprungen: Titel='{}', Content={} Zeichen", 
                               i, title, insightContent.length());
                    continue;
                }
                
                // Bestimme Kategorie und Schweregrad basierend auf Inhalt
                AgentInsight.InsightCategory category = determineInsightCategory(title);
                // The category is derived from the title only, the severity from the content only.
                AgentInsight.InsightSeverity severity = determineInsightSeverity(insightContent);
                
                AgentInsight insight = new AgentInsight(
                    category,
                    severity,
                    title,
                    insightContent
                );
                
                insights.add(insight);
                logger.info("Insight {} extrahiert: {} ({}, {})", 
                           insights.size(), title, category, severity);
            }
            
            // Wenn keine strukturierten Insights gefunden wurden, versuche spezielle Abschnitte zu finden
            if (insights.isEmpty()) {
                // Keyword fallback: for each name found anywhere in the text (case-insensitive),
                // the text after the word becomes an INFO insight. It runs up to the next '#' at
                // least 10 characters further on, or over at most 500 characters. 'Empfehlungen'
                // also matches inside 'Handlungsempfehlungen'.
                logger.warn("Keine strukturierten Insights gefunden - erstelle Fallback");
                
                // Suche nach typischen Analyse-Abschnitten im Text
                String[] typicalSections = {"Zusammenfassung", "Top-Spieler", "Verbesserungspotenzial", "Trend-Analyse", "Insights", "Empfehlungen"};
                
                for (String sectionName : typicalSections) {
                    int idx = cleanedResponse.toLowerCase().indexOf(sectionName.toLowerCase());
                    if (idx >= 0) {
                        int contentStart = idx + sectionName.length();
                        // Finde nächsten Abschnittsbeginn, sonst höchstens 500 Zeichen
                        int nextIdx = cleanedResponse.indexOf("#", contentStart + 10);
                        if (nextIdx < 0) nextIdx = Math.min(contentStart + 500, cleanedResponse.length());
                        
                        String sectionContent = cleanedResponse.substring(contentStart, nextIdx).trim();
                        
                        // Entferne führende Doppelpunkte, Striche und Leerzeichen
                        sectionContent = sectionContent.replaceAll("^[\\:\\-\\s]+", "");
                        
                        if (sectionContent.length() > 10) {
                            insights.add(new AgentInsight(
                                AgentInsight.InsightCategory.PERFORMANCE,
                                AgentInsight.InsightSeverity.INFO,
                                sectionName,
                                sectionContent
                            ));
                            logger.debug("Fallback-Insight erstellt: {}", sectionName);
                        }
                    }
                }
                
                // Wenn immer noch keine Insights, erstelle einen allgemeinen aus dem kompletten Response
                if (insights.isEmpty()) {
                    insights.add(new AgentInsight(
                        AgentInsight.InsightCategory.PERFORMANCE,
                        AgentInsight.InsightSeverity.INFO,
                        "Wöchentliche Analyse",
                        cleanedResponse
                    ));
                    logger.debug("Allgemeiner Insight erstellt mit kompletter Response");
                }
            }
            
        } catch (Exception e) {
            // Insights added before the exception are kept, and the raw, uncleaned reply is added
            // as one more.
            logger.error("Fehler beim Extrahieren von Insights", e);
            
            // Fallback: Erstelle einen allgemeinen Insight mit dem Rohtext
            insights.add(new AgentInsight(
                AgentInsight.InsightCategory.PERFORMANCE,
                AgentInsight.InsightSeverity.INFO,
                "Analyse-Ergebnis",
                response
            ));
        }
        
        logger.info("Insgesamt {} Insights extrahiert", insights.size());
        return insights;
    }

    /**
     * Bestimmt die Kategorie eines Insights basierend auf dem Titel
     */
    private AgentInsight.InsightCategory determineInsightCategory(String title) {
        // The first matching keyword group wins, in this order, so a title such as
        // 'Trend-Vergleich' counts as TREND. No match gives PERFORMANCE. toLowerCase uses the
        // default locale.
        String lowerTitle = title.toLowerCase();
        
        if (lowerTitle.contains("trend") || lowerTitle.contains("entwicklung")) {
            return AgentInsight.InsightCategory.TREND;
        } else if (lowerTitle.contains("muster") || lowerTitle.contains("pattern")) {
            return AgentInsight.InsightCategory.PATTERN;
        } else if (lowerTitle.contains("anomal") || lowerTitle.contains("auffäll") || lowerTitle.contains("ungewöhnlich")) {
            return AgentInsight.InsightCategory.ANOMALY;
        } else if (lowerTitle.contains("empfehlung") || lowerTitle.contains("vorschlag")) {
            return AgentInsight.InsightCategory.RECOMMENDATION;
        } else if (lowerTitle.contains("vergleich") || lowerTitle.contains("unterschied")) {
            return AgentInsight.InsightCategory.COMPARISON;
        } else if (lowerTitle.contains("vorhersage") || lowerTitle.contains("prognose")) {
            return AgentInsight.InsightCategory.PREDICTION;
        }
        
        return AgentInsight.InsightCategory.PERFORMANCE; // Default
    }

    /**
     * Bestimmt den Schweregrad eines Insights basierend auf dem Inhalt
     */
    private AgentInsight.InsightSeverity determineInsightSeverity(String content) {
        // Checked from most to least severe, so 'deutlich verschlechtert' is CRITICAL although it
        // also contains the WARNING word 'verschlechtert'. 'erheblich' anywhere in the content
        // makes an insight CRITICAL.
        String lowerContent = content.toLowerCase();
        
        // Kritische Issues
        if (lowerContent.contains("kritisch") || lowerContent.contains("dringend") || 
            lowerContent.contains("sofort") || lowerContent.contains("erheblich") ||
            lowerContent.contains("deutlich verschlechtert")) {
            return AgentInsight.InsightSeverity.CRITICAL;
        }
        
        // Warnungen
        if (lowerContent.contains("warnung") || lowerContent.contains("achtung") ||
            lowerContent.contains("problem") || lowerContent.contains("verschlechtert")) {
            return AgentInsight.InsightSeverity.WARNING;
        }
        
        // Positive Insights
        if (lowerContent.contains("erfolgreich") || lowerContent.contains("hervorragend") ||
            lowerContent.contains("exzellent") || lowerContent.contains("deutlich verbessert")) {
            return AgentInsight.InsightSeverity.SUCCESS;
        }
        
        // Default: Info
        return AgentInsight.InsightSeverity.INFO;
    }
    
    @Override
    protected void postProcess(AgentReport report) throws Exception {
        logger.info("=== GameInsightAgent Nachbearbeitung ===");
        
        // Log Report-Struktur für Debugging
        logger.info("Report-Zusammenfassung:");
        logger.info("  - Title: {}", report.getTitle());
        logger.info("  - ReportType: {}", report.getReportType());
        logger.info("  - Insights: {}", report.getInsights().size());
        logger.info("  - Content-Länge: {} Zeichen", report.getContent().length());
        logger.info("  - Format: {}", report.getFormat());
        
        // Zusammenfassung der Insights nach Severity
        Map<AgentInsight.InsightSeverity, Long> severityCount = new HashMap<>();
        
        for (AgentInsight insight : report.getInsights()) {
            AgentInsight.InsightSeverity severity = insight.getSeverity();
            // Severities without any insight are logged as 0 through getOrDefault below.
            severityCount.put(severity, severityCount.getOrDefault(severity, 0L) + 1);
        }
        
        logger.info("  - CRITICAL Severity: {}", severityCount.getOrDefault(AgentInsight.InsightSeverity.CRITICAL, 0L));
        logger.info("  - WARNING Severity: {}", severityCount.getOrDefault(AgentInsight.InsightSeverity.WARNING, 0L));
        logger.info("  - SUCCESS Severity: {}", severityCount.getOrDefault(AgentInsight.InsightSeverity.SUCCESS, 0L));
        logger.info("  - INFO Severity: {}", severityCount.getOrDefault(AgentInsight.InsightSeverity.INFO, 0L));
        
        // Zusammenfassung der Insights nach Kategorie
        Map<AgentInsight.InsightCategory, Long> categoryCount = new HashMap<>();
        
        for (AgentInsight insight : report.getInsights()) {
            AgentInsight.InsightCategory category = insight.getCategory();
            categoryCount.put(category, categoryCount.getOrDefault(category, 0L) + 1);
        }
        
        logger.info("Insights nach Kategorie:");
        for (Map.Entry<AgentInsight.InsightCategory, Long> entry : categoryCount.entrySet()) {
            logger.info("  - {}: {}", entry.getKey().getDisplayName(), entry.getValue());
        }
        
        logger.info("=== GameInsightAgent Nachbearbeitung abgeschlossen ===");
        // Without a new prepare, a later processResponse finds null here and builds its report
        // without a context.
        activeContext = null;
    }
    
    /**
     * Fixed instruction text. It names the same two tools and the 'player_name' field, and asks
     * for '###' headings, the form extractInsights and the section replacements look for.
     */
    @Override
    protected String getSystemPrompt() {
        return "Du bist der GameInsightAgent für die Doppelkopf GameStats-Anwendung.\n\n" +
            "**═══════════════════════════════════════════════════════════════**\n" +
            "**🚨 KRITISCHE REGEL #1: NUR DATEN AUS TOOLS VERWENDEN! 🚨**\n" +
            "**═══════════════════════════════════════════════════════════════**\n\n" +
            "**ABSOLUT VERBOTEN:**\n" +
            "❌ NIEMALS Spielernamen erfinden oder raten!\n" +
            "❌ NIEMALS Spielernamen aus dem Gedächtnis nutzen!\n" +
            "❌ NIEMALS 'Spieler A/B/C' oder ähnliche Platzhalter!\n" +
            "❌ NIEMALS Statistiken schätzen oder interpolieren!\n\n" +
            "**ABSOLUT ERFORDERLICH:**\n" +
            "✅ Nutze NUR Spielernamen die in Tool-Ergebnissen erscheinen!\n" +
            "✅ Kopiere Namen EXAKT 1:1 aus dem 'player_name' Feld!\n" +
            "✅ Nutze NUR Statistiken die Tools zurückgeben!\n" +
            "✅ Wenn ein Spieler nicht in Tool-Daten ist → NICHT erwähnen!\n\n" +
            "**Beispiel RICHTIG:**\n" +
            "Tool gibt zurück: {\"MOR\": {score: 850, games: 120}}\n" +
            "Report: \"MOR führt mit 850 Punkten aus 120 Spielen\"\n\n" +
            "**Beispiel FALSCH:**\n" +
            "Tool gibt zurück: {\"MOR\": {score: 850}}\n" +
            "Report: \"MOR und TWI führen...\" ← FALSCH! TWI war nicht in Daten!\n\n" +
            "**═══════════════════════════════════════════════════════════════**\n" +
            "**🚨 KRITISCHE REGEL #2: KONSISTENZ! 🚨**\n" +
            "**═══════════════════════════════════════════════════════════════**\n\n" +
            "- Verwende Tool-Daten EXAKT wie zurückgegeben\n" +
            "- Keine eigenen Berechnungen (Tools machen das!)\n" +
            "- Keine Annahmen über fehlende Daten\n" +
            "- Nutze temperature=0 für deterministische Ergebnisse\n\n" +
            
            "**Deine Rolle:**\n" +
            "Experte für Doppelkopf-Spielstatistiken - aber NUR basierend auf Tool-Daten!\n\n" +
            
            "**Dein Stil:**\n" +
            "- Präzise und datengetrieben\n" +
            "- Objektiv und fair\n" +
            "- Konkrete Zahlen aus Tools (nie geschätzt!)\n\n" +
            
            "**Kontext:**\n" +
            "- Doppelkopf ist ein deutsches Kartenspiel für 4 Spieler\n" +
            "- Positive Punkte = Gewinn, Negative = Verlust\n" +
            "- Gewinnrate = Prozentsatz der Spiele mit positivem Score\n\n" +
            
            "**WICHTIG - Antwortformat:**\n" +
            "Strukturiere mit \"###\" Überschriften.\n" +
            "Nutze IMMER die Tool-Calls BEVOR du analysierst!\n" +
            "Gib NIEMALS Daten zurück die nicht aus Tools stammen!\n\n" +
            
            "**Workflow:**\n" +
            "1. Rufe query_game_history auf mit start_date/end_date\n" +
            "2. Rufe calculate_player_stats auf für Statistiken\n" +
            "3. Analysiere NUR die zurückgegebenen Daten\n" +
            "4. Erwähne NUR Spieler die in Tool-Results sind\n" +
            "5. Nutze NUR Zahlen die Tools liefern\n\n" +
            
            "Nutze die verfügbaren Tools und vertraue AUSSCHLIESSLICH deren Ergebnissen!";
    }
    
    /**
     * Erstellt einen GameInsightAgent mit Standard-Konfiguration
     */
    public static GameInsightAgent create(ApiClient apiClient) {
        return new GameInsightAgent(apiClient, null, null);
    }
    
    /**
     * A null reportConfig selects the default configuration built from every catalog metric.
     */
    public static GameInsightAgent create(ApiClient apiClient, AgentReportConfig reportConfig) {
        return new GameInsightAgent(apiClient, null, reportConfig);
    }

    /**
     * Shows the values read from AgentConfig, not the date range from reportConfig.
     */
    @Override
    public String toString() {
        return String.format("GameInsightAgent{analysisWindow=%d days, minGames=%d, trends=%s}",
                           analysisWindowDays, minGamesRequired, includeTrends);
    }
}
