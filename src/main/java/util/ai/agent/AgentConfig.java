package util.ai.agent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import util.api.ApiConstants;

/**
 * Central configuration management for the Agent system.
 * Loads configuration from agent_config.properties file.
 * Thread-safe singleton pattern.
 */
public class AgentConfig {

    private static final Logger logger = LoggerFactory.getLogger(AgentConfig.class);
    private static final String CONFIG_FILE = "agent_config.properties";
    /**
     * Resolved against the working directory, as is CONFIG_PATH_RESOURCES.
     */
    private static final String CONFIG_PATH_WORKSPACE = "agent_config.properties";
    private static final String CONFIG_PATH_RESOURCES = "src/resources/agent_config.properties";

    // Singleton instance
    private static volatile AgentConfig instance;

    // Configuration properties
    private final Properties properties;

    // Cached values
    private boolean enabled;
    private int maxConcurrentExecutions;
    private int executionTimeoutMinutes;
    private String openaiModel;
    private String gameInsightModel;
    private double costMaxPerExecution;
    private double costMaxMonthly;

    /**
     * Values are read once here; later file changes show only after reload().
     */
    private AgentConfig() {
        this.properties = new Properties();
        loadProperties();
        cacheCommonValues();
    }

    /**
     * Get singleton instance.
     * @return AgentConfig instance
     */
    public static AgentConfig getInstance() {
        // Double-checked locking; instance is volatile so other threads see a fully built object.
        if (instance == null) {
            synchronized (AgentConfig.class) {
                if (instance == null) {
                    instance = new AgentConfig();
                }
            }
        }
        return instance;
    }

    /**
     * Load properties from file with fallback locations.
     * Tries workspace root first, then resources folder, then classpath.
     */
    private void loadProperties() {
        // Try workspace root first
        File configFile = new File(CONFIG_PATH_WORKSPACE);
        // The first source that loads wins; sources are not merged. A source that throws while
        // loading falls through to the next.
        if (configFile.exists()) {
            try (FileInputStream fis = new FileInputStream(configFile)) {
                properties.load(fis);
                logger.info("Agent configuration loaded from: {}", configFile.getAbsolutePath());
                return;
            } catch (IOException | IllegalArgumentException e) {
                properties.clear();
                logger.warn("Failed to load config from workspace root: {}", e.getMessage());
            }
        }

        // Fallback to resources folder
        File resourceFile = new File(CONFIG_PATH_RESOURCES);
        if (resourceFile.exists()) {
            try (FileInputStream fis = new FileInputStream(resourceFile)) {
                properties.load(fis);
                logger.info("Agent configuration loaded from: {}", resourceFile.getAbsolutePath());
                return;
            } catch (IOException | IllegalArgumentException e) {
                properties.clear();
                logger.warn("Failed to load config from resources: {}", e.getMessage());
            }
        }

        // Try to load from classpath
        try (InputStream is = getClass().getClassLoader().getResourceAsStream(CONFIG_FILE)) {
            if (is != null) {
                properties.load(is);
                logger.info("Agent configuration loaded from classpath");
                return;
            }
        } catch (IOException | IllegalArgumentException e) {
            properties.clear();
            logger.warn("Failed to load config from classpath: {}", e.getMessage());
        }

        // Last resort: use defaults
        logger.error("Agent configuration file not found in any location! Using defaults.");
        // Defaults apply only when no source loaded. A found file missing some keys gets only the
        // per-getter defaults.
        loadDefaults();
    }

    /**
     * Load default configuration values.
     */
    private void loadDefaults() {
        properties.setProperty("agent.enabled", "false");
        properties.setProperty("agent.max_concurrent_executions", "2");
        properties.setProperty("agent.execution_timeout_minutes", "10");
        // These values match the defaults in cacheCommonValues, which apply when a loaded file
        // lacks a key.
        properties.setProperty("agent.openai.model", "gpt-5.1-thinking");
        properties.setProperty("agent.openai.model_light", "gpt-5-mini");
        properties.setProperty("agent.gameinsight.model", "gpt-5-mini");
        properties.setProperty("agent.openai.fallback.gpt-4.1-mini", ApiConstants.getDefaultFallbackModel("gpt-4.1-mini"));
        properties.setProperty("agent.openai.fallback.gpt-5.1-instant", ApiConstants.getDefaultFallbackModel("gpt-5.1-instant"));
        properties.setProperty("agent.openai.fallback.gpt-5.1-thinking", ApiConstants.getDefaultFallbackModel("gpt-5.1-thinking"));
        properties.setProperty("agent.openai.fallback.gpt-5-mini", ApiConstants.getDefaultFallbackModel("gpt-5-mini"));
        properties.setProperty("agent.cost.max_per_execution", "0.50");
        properties.setProperty("agent.cost.max_monthly", "50.00");
        logger.warn("Using default configuration values");
    }

    /**
     * Cache frequently accessed values.
     */
    private void cacheCommonValues() {
        this.enabled = getBoolean("agent.enabled", false);
        this.maxConcurrentExecutions = getInt("agent.max_concurrent_executions", 2);
        this.executionTimeoutMinutes = getInt("agent.execution_timeout_minutes", 10);
        this.openaiModel = getString("agent.openai.model", "gpt-5.1-thinking");
        // Falls back first to agent.openai.model_light, then to "gpt-5-mini".
        this.gameInsightModel = getString("agent.gameinsight.model", getString("agent.openai.model_light", "gpt-5-mini"));
        this.costMaxPerExecution = getDouble("agent.cost.max_per_execution", 0.50);
        this.costMaxMonthly = getDouble("agent.cost.max_monthly", 50.00);
    }

    /**
     * Check if agent system is enabled.
     * @return true if agents are enabled
     */
    public synchronized boolean isEnabled() {
        return enabled;
    }

    /**
     * Get maximum number of concurrent agent executions.
     * @return max concurrent executions
     */
    public synchronized int getMaxConcurrentExecutions() {
        return maxConcurrentExecutions;
    }

    /**
     * Get execution timeout in minutes.
     * @return timeout in minutes
     */
    public synchronized int getExecutionTimeoutMinutes() {
        return executionTimeoutMinutes;
    }

    /**
     * Get OpenAI model to use.
     * @return model name
     */
    public synchronized String getOpenAIModel() {
        return openaiModel;
    }

    public synchronized String getGameInsightModel() {
        return gameInsightModel;
    }

    /**
     * Resolve a configured fallback model for the given model.
     * Lookup order:
     * 1. agent.openai.fallback.<modelName>
     * 2. ApiConstants default fallback mapping
     */
    public String getOpenAIFallbackModel(String modelName) {
        // Null or blank names return null without lookup; otherwise a configured key overrides the
        // ApiConstants mapping.
        if (modelName == null || modelName.trim().isEmpty()) {
            return null;
        }

        return getString(
            "agent.openai.fallback." + modelName,
            ApiConstants.getDefaultFallbackModel(modelName)
        );
    }

    /**
     * Set OpenAI model.
     * @param openaiModel model name
     */
    public void setOpenaiModel(String openaiModel) {
        // Changes only the cached value: properties keep the old model, and reload() restores the
        // file value.
        this.openaiModel = openaiModel;
        logger.info("OpenAI model changed to: {}", openaiModel);
    }

    /**
     * Set GameInsight model.
     * @param gameInsightModel model name
     */
    public void setGameInsightModel(String gameInsightModel) {
        this.gameInsightModel = gameInsightModel;
        // Unlike setOpenaiModel, this also updates properties, so getString sees it; reload()
        // still discards it.
        properties.setProperty("agent.gameinsight.model", gameInsightModel);
        logger.info("GameInsight model changed to: {}", gameInsightModel);
    }

    /**
     * Get maximum cost per execution in USD.
     * @return max cost per execution
     */
    public synchronized double getCostMaxPerExecution() {
        return costMaxPerExecution;
    }

    /**
     * Get maximum monthly budget in USD.
     * @return max monthly cost
     */
    public synchronized double getCostMaxMonthly() {
        return costMaxMonthly;
    }

    /**
     * Get a string property.
     * @param key property key
     * @param defaultValue default value if key not found
     * @return property value or default
     */
    public synchronized String getString(String key, String defaultValue) {
        return properties.getProperty(key, defaultValue);
    }

    /**
     * Get a boolean property.
     * @param key property key
     * @param defaultValue default value if key not found
     * @return property value or default
     */
    public synchronized boolean getBoolean(String key, boolean defaultValue) {
        String value = properties.getProperty(key);
        if (value == null) {
            return defaultValue;
        }
        // Any present value other than "true" (case-insensitive) gives false, not defaultValue.
        return Boolean.parseBoolean(value);
    }

    /**
     * Get an integer property.
     * @param key property key
     * @param defaultValue default value if key not found
     * @return property value or default
     */
    public synchronized int getInt(String key, int defaultValue) {
        String value = properties.getProperty(key);
        if (value == null) {
            return defaultValue;
        }
        try {
            // Non-numeric or out-of-range text, e.g. "3000000000", logs a warning and returns
            // defaultValue.
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            logger.warn("Invalid integer value for key '{}': {}", key, value);
            return defaultValue;
        }
    }

    /**
     * Get a long property.
     * @param key property key
     * @param defaultValue default value if key not found
     * @return property value or default
     */
    public synchronized long getLong(String key, long defaultValue) {
        String value = properties.getProperty(key);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            logger.warn("Invalid long value for key '{}': {}", key, value);
            return defaultValue;
        }
    }

    /**
     * Get a double property.
     * @param key property key
     * @param defaultValue default value if key not found
     * @return property value or default
     */
    public synchronized double getDouble(String key, double defaultValue) {
        String value = properties.getProperty(key);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            logger.warn("Invalid double value for key '{}': {}", key, value);
            return defaultValue;
        }
    }

    /**
     * Check if a specific agent is enabled.
     * Checks both global enabled flag and agent-specific enabled flag.
     * @param agentName agent name (e.g., "gameinsight", "queryassistant")
     * @return true if agent is enabled
     */
    public synchronized boolean isAgentEnabled(String agentName) {
        // The global flag gates every agent. agentName must not be null and is lower-cased to
        // build the key.
        if (!enabled) {
            return false;
        }
        String key = "agent." + agentName.toLowerCase() + ".enabled";
        return getBoolean(key, false);
    }

    /**
     * Get agent-specific configuration property.
     * @param agentName agent name
     * @param propertyName property name (without "agent.{agentName}." prefix)
     * @param defaultValue default value
     * @return property value
     */
    public String getAgentConfig(String agentName, String propertyName, String defaultValue) {
        String key = "agent." + agentName.toLowerCase() + "." + propertyName;
        return getString(key, defaultValue);
    }

    /**
     * Get agent-specific integer configuration.
     * @param agentName agent name
     * @param propertyName property name
     * @param defaultValue default value
     * @return property value
     */
    public int getAgentConfigInt(String agentName, String propertyName, int defaultValue) {
        String key = "agent." + agentName.toLowerCase() + "." + propertyName;
        return getInt(key, defaultValue);
    }

    /**
     * Reload configuration from file.
     */
    public synchronized void reload() {
        // Cached fields are rebuilt from the new properties, so changes made through the setters
        // are lost.
        properties.clear();
        loadProperties();
        cacheCommonValues();
        logger.info("Agent configuration reloaded");
    }

    /**
     * Get all properties.
     * @return copy of all properties
     */
    public synchronized Properties getAllProperties() {
        // A copy: changes to it do not reach this configuration.
        return (Properties) properties.clone();
    }

    /**
     * Log current configuration (excluding sensitive values).
     */
    public void logConfiguration() {
        // Logs only cached values and the two agent flags, no other keys.
        logger.info("=== Agent Configuration ===");
        logger.info("Enabled: {}", enabled);
        logger.info("Max Concurrent Executions: {}", maxConcurrentExecutions);
        logger.info("Execution Timeout: {} minutes", executionTimeoutMinutes);
        logger.info("OpenAI Model: {}", openaiModel);
        logger.info("Max Cost per Execution: ${}", costMaxPerExecution);
        logger.info("Max Monthly Cost: ${}", costMaxMonthly);
        logger.info("GameInsightAgent Enabled: {}", isAgentEnabled("gameinsight"));
        logger.info("QueryAssistantAgent Enabled: {}", isAgentEnabled("queryassistant"));
        logger.info("===========================");
    }
}
