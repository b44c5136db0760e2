/*
 * Registers one instance of each of the two agent tools with the shared AgentToolRegistry. Each
 * call creates new tool instances.
 */
package util.ai.agent.tools;

/**
 * Meldet alle Werkzeuge der Agenten an.
 */
public final class ToolRegistration {

    private ToolRegistration() {
    }

    public static void registerAllTools() {
        AgentToolRegistry registry = AgentToolRegistry.getInstance();
        registry.registerTool(new QueryGameHistoryTool());
        registry.registerTool(new CalculatePlayerStatsTool());
    }
}
