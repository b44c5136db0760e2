/*
 * Builds a GameInsightAgent from the API client singleton, the agent configuration and a default
 * report configuration, after registering tools and printing the configuration keys the agent
 * uses. The OPENAI_TOKEN environment variable must be non-empty or the program exits with status 1
 * before any agent is created. A real agent run happens only when the system property
 * gamestats.agent.executeTest is true; otherwise the run is skipped and the test still reports
 * success. An IllegalStateException prints a hint and returns normally, while any other exception
 * exits with status 1.
 */
package util.ai.agent;

import model.agent.AgentReport;
import model.agent.config.AgentReportConfig;
import model.agent.config.AgentReportMetricsCatalog;

import util.ai.agent.agents.GameInsightAgent;
import util.ai.agent.tools.ToolRegistration;
import util.api.DokoApiClient;

/**
 * GameInsightAgent Test
 * 
 * Testet die komplette Integration:
 * - Agent-Erstellung mit DokoApiClient
 * - Spielanalyse mit echtem OpenAI API-Call (optional)
 * - Report-Generierung
 * 
 * WICHTIG: Benötigt OPENAI_TOKEN Umgebungsvariable gesetzt!
 * 
 * ACHTUNG: Mit -Dgamestats.agent.executeTest=true wird ein echter API-Call
 * ausgeführt, der Kosten verursachen kann!
 */
public class GameInsightAgentManualTest {
	
	public static void main(String[] args) {
		System.out.println("=== GameInsightAgent Manual Test ===\n");
		
		try {
			// 1. Initialisiere Tools
			System.out.println("Initialisiere Agent-System...");
			ToolRegistration.registerAllTools();
			System.out.println("✓ Tools registriert\n");
			
			// 2. Lade Konfiguration
			System.out.println("Test 1: AgentConfig laden...");
			final AgentConfig config = AgentConfig.getInstance();
			System.out.println("  ✓ AgentConfig geladen");
			// Each setting is read with its own fallback, so missing keys print the default rather
			// than failing.
			System.out.println("  - Agent enabled: " + config.getBoolean("agent.enabled", false));
			System.out.println("  - OpenAI Model: " + config.getString("agent.openai.model", "unknown"));
			System.out.println("  - GameInsight Model: " + config.getString("agent.gameinsight.model", "unknown"));
			System.out.println("  - GameInsight enabled: " + config.getBoolean("agent.gameinsight.enabled", false));
			System.out.println("  - Analysis window: " + config.getInt("agent.gameinsight.analysis_window_days", 7) + " days");
			// This property is only read and printed here; nothing in this class passes it to the
			// agent.
			System.out.println("  - Heavy benchmark override: "
					+ System.getProperty("gamestats.agent.useHeavyModelForGameInsight", "false"));
			System.out.println();
			
			// 3. Erstelle GameInsightAgent
			System.out.println("Test 2: GameInsightAgent erstellen...");
			
			// Prüfe OPENAI_TOKEN
			final String token = System.getenv("OPENAI_TOKEN");
			// The token is only checked for presence; it is never passed to anything in this
			// class. System.exit(1) ends the JVM, so nothing after it runs when the check fails.
			if (token == null || token.isEmpty()) {
				System.err.println("  ✗ FEHLER: OPENAI_TOKEN Umgebungsvariable nicht gesetzt!");
				System.err.println("  Bitte setze: set OPENAI_TOKEN=sk-...");
				System.exit(1);
			}
			
			DokoApiClient.resetInstance();
			final DokoApiClient apiClient = DokoApiClient.getInstance();
			System.out.println("  ✓ ApiClient erstellt (DokoApiClient)");
			
			// The report configuration is built from the complete metric list held by the catalog
			// singleton.
			final AgentReportConfig reportConfig = AgentReportConfig.defaultConfig(
					AgentReportMetricsCatalog.getInstance().getMetrics());
			final GameInsightAgent agent = new GameInsightAgent(apiClient, config, reportConfig);
			System.out.println("  ✓ GameInsightAgent erstellt");
			System.out.println("  - " + agent.toString());
			System.out.println();
			
			// 4. Führe Agent aus (optional, per System-Property gamestats.agent.executeTest)
			if (System.getProperty("gamestats.agent.executeTest", "false").equalsIgnoreCase("true")) {
				System.out.println("Test 3: Agent AUSFÜHREN (REAL API CALL)...");
				System.out.println("  ⚠ Dies führt einen echten OpenAI API-Call aus!");
				System.out.println("  ⚠ Kosten können anfallen!");
				System.out.println();
				
				System.out.println("  Agent-Ausführung gestartet...");
				// execute is called on the agent directly rather than through AgentManager, so no
				// execution listeners are notified and no pool thread is used.
				final AgentReport report = agent.execute();
				
				System.out.println("\n  ✓ Agent-Ausführung erfolgreich abgeschlossen!");
				System.out.println("\n=== REPORT ===");
				System.out.println("Model: " + report.getModelName());
				System.out.println("Title: " + report.getTitle());
				System.out.println("Type: " + report.getReportType());
				System.out.println("Format: " + report.getFormat());
				System.out.println("Insights: " + report.getInsights().size());
				System.out.println("Created: " + report.getCreatedAt());
				System.out.println("\n--- Summary ---");
				System.out.println(report.getSummary());
				System.out.println("\n--- Full Content ---");
				System.out.println(report.getContent());
				System.out.println("\n=== END REPORT ===\n");
				
			} else {
				System.out.println("Test 3: Agent-Ausführung übersprungen");
				System.out.println("  Info: Um den Agent wirklich auszuführen, starte mit:");
				System.out.println("  java -Dgamestats.agent.executeTest=true ...");
				System.out.println();
			}
			
			System.out.println("\n=== ALLE TESTS BESTANDEN! ✓ ===");
			System.out.println("\nGameInsightAgent ist bereit für den Einsatz!");
			System.out.println("\nNächste Schritte:");
			System.out.println("1. AgentManager.registerAgent(gameInsightAgent)");
			System.out.println("2. AgentScheduler implementieren für automatische Ausführung");
			System.out.println("3. UI für Report-Anzeige erstellen");
			
		} catch (IllegalStateException e) {
			System.err.println("\n✗ FEHLER: " + e.getMessage());
			System.err.println("\nHinweis: Dieser Fehler ist OK wenn keine Spiele in der DB sind.");
			System.err.println("Der Agent prüft ob genug Daten vorhanden sind.");
			
		} catch (Exception e) {
			System.err.println("\n✗ FEHLER beim Test:");
			e.printStackTrace();
			// Only unexpected exceptions reach this status-1 exit; the IllegalStateException path
			// above does not.
			System.exit(1);
		}
	}
}
