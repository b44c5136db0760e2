/*
 * Maps tool names to tool definitions in a single eagerly created registry. Lookup and
 * registration are synchronized on the registry.
 */
package util.ai.agent.tools;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;

/**
 * Alle Werkzeuge der Agenten, nach Namen.
 */
public final class AgentToolRegistry {

    private static final AgentToolRegistry INSTANCE = new AgentToolRegistry();
    /**
     * LinkedHashMap keeps the tools in registration order for getAllToolsAsJSON. Registering an
     * existing name replaces that tool but keeps its original position.
     */
    private final Map<String, ToolDefinition> tools = new LinkedHashMap<>();

    private AgentToolRegistry() {
    }

    public static AgentToolRegistry getInstance() {
        return INSTANCE;
    }

    public synchronized void registerTool(ToolDefinition tool) {
        tools.put(tool.getName(), tool);
    }

    public synchronized ToolDefinition getTool(String name) {
        return tools.get(name);
    }

    public synchronized boolean hasTool(String name) {
        return tools.containsKey(name);
    }

    public synchronized JSONArray getAllToolsAsJSON() {
        JSONArray array = new JSONArray();
        tools.values().forEach(tool -> array.put(tool.toJSON()));
        return array;
    }

    /**
     * Only the lookup holds the lock, so a tool runs without blocking other registry calls. An
     * unknown name throws IllegalArgumentException, and exceptions from the tool pass through
     * unchanged.
     */
    public Object executeTool(String name, Map<String, Object> arguments) throws Exception {
        ToolDefinition tool = getTool(name);
        if (tool == null) {
            throw new IllegalArgumentException("Unbekanntes Tool: " + name);
        }
        return tool.execute(arguments);
    }
}
