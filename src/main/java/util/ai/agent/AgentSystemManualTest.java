/*
 * Checks three agent-system singletons in a fixed order (configuration, tool registry, agent
 * manager), printing each value it reads. A check fails by throwing a RuntimeException, which main
 * catches to print the failure banner and stack trace, so main always returns normally whether the
 * checks pass or not. The only hard assertions are object identity for the two singletons and
 * lookups of two tool names; everything else is printed without comparison.
 */
package util.ai.agent;

import org.json.JSONArray;
import org.json.JSONObject;

import util.ai.agent.tools.AgentToolRegistry;
import util.ai.agent.tools.CalculatePlayerStatsTool;
import util.ai.agent.tools.QueryGameHistoryTool;

/**
 * Manueller Test für den gesamten Agent-System Stack.
 * 
 * Testet:
 * - AgentConfig (Konfiguration)
 * - AgentToolRegistry (Tool-Verwaltung)
 * - Erste Tool-Registrierung
 * - AgentManager (Agent-Verwaltung)
 * 
 * ERWARTETES RESULTAT:
 * - Alle Singletons initialisiert
 * - Tools erfolgreich registriert
 * - Konfiguration geladen
 */
public class AgentSystemManualTest {
	
	public static void main(final String[] args) {
		System.out.println("======================================");
		System.out.println("AGENT SYSTEM MANUAL TEST");
		System.out.println("Session 2 - Features Test");
		System.out.println("======================================\n");
		
		// All three checks share this one try block, so the first one that throws skips the
		// remaining checks and the success banner.
		try {
			// Test 1: AgentConfig
			testAgentConfig();
			
			// Test 2: Tool Registry
			testToolRegistry();
			
			// Test 3: AgentManager
			testAgentManager();
			
			System.out.println("\n======================================");
			System.out.println("✅ ALL TESTS PASSED!");
			System.out.println("======================================");
			System.out.println("\nAgent System is ready for use.");
			System.out.println("Next steps:");
			System.out.println("  1. Implement GameInsightAgent");
			System.out.println("  2. Test with real game data");
			System.out.println("  3. Add more analytics tools");
			
		} catch (Exception e) {
			System.err.println("\n❌ TEST FAILED!");
			System.err.println("Error: " + e.getMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * Test 1: AgentConfig
	 */
	private static void testAgentConfig() {
		System.out.println("--- Test 1: AgentConfig ---");
		
		final AgentConfig config = AgentConfig.getInstance();
		final AgentConfig config2 = AgentConfig.getInstance();
		
		// The != comparison tests reference identity, so this passes only if both getInstance
		// calls return the very same object, not merely equal ones.
		if (config != config2) {
			throw new RuntimeException("Singleton pattern broken!");
		}
		System.out.println("✓ Singleton pattern working");
		
		// Teste Werte (mit Defaults)
		System.out.println("\nConfiguration Values:");
		// None of these configuration values is compared against an expected value; they are
		// printed for inspection, so wrong settings do not fail the test.
		System.out.println("  - Enabled: " + config.isEnabled());
		System.out.println("  - Max Concurrent: " + config.getMaxConcurrentExecutions());
		System.out.println("  - Timeout: " + config.getExecutionTimeoutMinutes() + " minutes");
		System.out.println("  - OpenAI Model: " + config.getOpenAIModel());
		System.out.println("  - Max Cost/Execution: $" + config.getCostMaxPerExecution());
		System.out.println("  - Max Monthly Cost: $" + config.getCostMaxMonthly());
		
		// Agent-spezifische Config
		System.out.println("\nAgent-Specific Configuration:");
		System.out.println("  - GameInsightAgent Enabled: " + config.isAgentEnabled("gameinsight"));
		System.out.println("  - QueryAssistantAgent Enabled: " + config.isAgentEnabled("queryassistant"));
		
		// String-Config mit Agent-Prefix
		String schedule = config.getAgentConfig("gameinsight", "schedule", "NOT_FOUND");
		System.out.println("  - GameInsight Schedule: " + schedule);
		
		// Int-Config
		int analysisDays = config.getAgentConfigInt("gameinsight", "analysis_days", 7);
		System.out.println("  - GameInsight Analysis Days: " + analysisDays);
		
		System.out.println("\n✓ AgentConfig test PASSED\n");
	}
	
	/**
	 * Test 2: Tool Registry
	 */
	private static void testToolRegistry() {
		System.out.println("--- Test 2: Tool Registry ---");
		
		final AgentToolRegistry registry = AgentToolRegistry.getInstance();
		
		// Registriere Tools
		final QueryGameHistoryTool queryTool = new QueryGameHistoryTool();
		// Both tools go into the shared registry singleton; the hasTool checks below use literal
		// names rather than getName(), so they fail if a tool reports a different name than
		// expected here.
		registry.registerTool(queryTool);
		System.out.println("✓ Registered: " + queryTool.getName());
		System.out.println("  Description: " + queryTool.getDescription());
		
		final CalculatePlayerStatsTool playerStatsTool = new CalculatePlayerStatsTool();
		registry.registerTool(playerStatsTool);
		System.out.println("✓ Registered: " + playerStatsTool.getName());
		System.out.println("  Description: " + playerStatsTool.getDescription());
		
		// Prüfe Registrierung
		if (!registry.hasTool("query_game_history")) {
			throw new RuntimeException("query_game_history not found!");
		}
		System.out.println("✓ query_game_history found in registry");
		
		if (!registry.hasTool("calculate_player_stats")) {
			throw new RuntimeException("calculate_player_stats not found!");
		}
		System.out.println("✓ calculate_player_stats found in registry");
		
		// Teste Tool-Export
		final JSONArray toolsJson = registry.getAllToolsAsJSON();
		System.out.println("\nTotal tools registered: " + toolsJson.length());
		
		System.out.println("\nTool Schemas:");
		for (int i = 0; i < toolsJson.length(); i++) {
			final JSONObject tool = toolsJson.getJSONObject(i);
			
			// Erwartetes Format: {type: "function", function: {...}}
			if (tool.has("function")) {
				final JSONObject function = tool.getJSONObject("function");
				System.out.println("\n" + (i + 1) + ". " + function.getString("name"));
				System.out.println("   Type: " + tool.getString("type"));
				System.out.println("   Description: " + function.getString("description"));
				
				final JSONObject params = function.getJSONObject("parameters");
				if (params.has("properties")) {
					final JSONObject props = params.getJSONObject("properties");
					System.out.println("   Parameters:");
					for (final String propName : props.keySet()) {
						// The property type is read with getString and must exist, while optString
						// lets a property without a description print as an empty string instead
						// of failing.
						final JSONObject prop = props.getJSONObject(propName);
						System.out.println("     - " + propName + " (" + 
							prop.getString("type") + "): " +
							prop.optString("description", ""));
					}
				}
			} else {
				// Fallback: zeige JSON-Struktur wenn unbekannt
				System.out.println("\n" + (i + 1) + ". Tool (unknown format)");
				// Unrecognised entries are pretty-printed with an indent of 2 spaces so their
				// structure can be inspected by hand.
				System.out.println("   " + tool.toString(2));
			}
		}
		
		System.out.println("\n✓ Tool Registry test PASSED\n");
	}
	
	/**
	 * Test 3: Agent Manager (nur Singleton, keine echten Agents)
	 */
	private static void testAgentManager() {
		System.out.println("--- Test 3: Agent Manager ---");
		
		// The first getInstance call constructs the manager and its thread pool; no agent is
		// registered or run, so only identity is verified.
		final AgentManager manager = AgentManager.getInstance();
		final AgentManager manager2 = AgentManager.getInstance();
		
		if (manager != manager2) {
			throw new RuntimeException("Singleton pattern broken!");
		}
		System.out.println("✓ Singleton pattern working");
		System.out.println("✓ AgentManager instance created");
		System.out.println("✓ Ready for agent registration");
		
		System.out.println("\n✓ AgentManager test PASSED\n");
	}
}
