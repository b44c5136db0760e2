package util.ai.agent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import model.agent.AgentExecution;
import model.agent.AgentReport;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import util.ai.agent.agents.BaseAgent;

/**
 * Manager für die Verwaltung von AI-Agents.
 * 
 * Funktionen:
 * - Agent-Registrierung und -Verwaltung
 * - Asynchrone Agent-Ausführung mit ExecutorService
 * - Status-Tracking für Agent-Executions
 * 
 * Singleton-Pattern für globalen Zugriff.
 */
public class AgentManager {
	/**
	 * Shared by all agent executions. The map and list below are synchronized collections, since
	 * pool threads read them during async runs.
	 */
	private static final Logger logger = LogManager.getLogger(AgentManager.class);
	private static AgentManager instance;
	
	private final Map<String, BaseAgent> agents;
	private final ExecutorService executorService;
	private final List<AgentExecutionListener> listeners;
	
	/** Maximum concurrent agent executions */
	private int maxConcurrentExecutions = 2;
	
	private AgentManager() {
		this.agents = Collections.synchronizedMap(new HashMap<>());
		// The pool size starts from the field's initial value of 2. Later calls to
		// setMaxConcurrentExecutions resize the pool.
		this.executorService = Executors.newFixedThreadPool(maxConcurrentExecutions);
		this.listeners = Collections.synchronizedList(new ArrayList<>());
		
		logger.info("AgentManager initialisiert mit maxConcurrentExecutions={}", 
				maxConcurrentExecutions);
	}
	
	/**
	 * Gibt die Singleton-Instanz zurück.
	 */
	public static synchronized AgentManager getInstance() {
		// Lazy creation runs under the class lock, so concurrent first calls still get one
		// instance. After shutdown the same instance is still returned.
		if (instance == null) {
			instance = new AgentManager();
		}
		return instance;
	}
	
	/**
	 * Registriert einen Agent.
	 * 
	 * @param agent der zu registrierende Agent
	 */
	public void registerAgent(BaseAgent agent) {
		if (agent == null) {
			logger.warn("Versuch, null-Agent zu registrieren");
			return;
		}
		
		final String agentName = agent.getName();
		// The blank check trims the name, but the name is stored untrimmed. "a " and "a" are
		// therefore separate keys.
		if (agentName == null || agentName.trim().isEmpty()) {
			logger.warn("Agent mit leerem Namen kann nicht registriert werden");
			return;
		}
		
		// A duplicate name replaces the earlier agent, with only a warning logged.
		if (agents.containsKey(agentName)) {
			logger.warn("Agent '{}' wird überschrieben", agentName);
		}
		
		agents.put(agentName, agent);
		logger.info("Agent '{}' registriert: {}", agentName, agent.getDescription());
	}
	
	/**
	 * Gibt einen Agent anhand seines Namens zurück.
	 * 
	 * @param agentName der Name des Agents
	 * @return der Agent oder null
	 */
	public BaseAgent getAgent(String agentName) {
		return agents.get(agentName);
	}
	
	/**
	 * Prüft ob ein Agent registriert ist.
	 * 
	 * @param agentName der Name des Agents
	 * @return true wenn der Agent registriert ist
	 */
	public boolean hasAgent(String agentName) {
		return agents.containsKey(agentName);
	}
	
	/**
	 * Führt einen Agent synchron aus.
	 * 
	 * @param agentName der Name des Agents
	 * @return der Agent-Report
	 * @throws Exception bei Fehlern
	 */
	public AgentReport executeAgent(String agentName) throws Exception {
		logger.info("Starte synchrone Ausführung von Agent '{}'", agentName);
		
		BaseAgent agent = getAgent(agentName);
		// An unknown name throws before any listener is notified, so listeners see no event for
		// it.
		if (agent == null) {
			String errorMsg = "Agent '" + agentName + "' nicht gefunden";
			logger.error(errorMsg);
			throw new IllegalArgumentException(errorMsg);
		}
		
		// Benachrichtige Listener über Start
		notifyExecutionStarted(agentName);
		
		try {
			// Only Exception is caught. An Error thrown by the agent propagates without a failed
			// notification.
			AgentReport report = agent.execute();
			
			// Benachrichtige Listener über Erfolg
			notifyExecutionCompleted(agentName, report);
			
			logger.info("Agent '{}' synchron abgeschlossen", agentName);
			return report;
			
		} catch (Exception e) {
			// Benachrichtige Listener über Fehler
			notifyExecutionFailed(agentName, e);
			// The original exception is rethrown after listeners have been told of it, so callers
			// still see the failure.
			throw e;
		}
	}
	
	/**
	 * Führt einen Agent asynchron aus.
	 * 
	 * @param agentName der Name des Agents
	 * @return Future mit dem Agent-Report
	 */
	public Future<AgentReport> executeAgentAsync(String agentName) {
		logger.info("Starte asynchrone Ausführung von Agent '{}'", agentName);
		
		// The task runs on a pool thread, so listener callbacks for async runs also happen there.
		// A thrown exception reaches the caller wrapped in ExecutionException from Future.get().
		return executorService.submit(() -> {
			try {
				return executeAgent(agentName);
			} catch (Exception e) {
				logger.error("Asynchrone Ausführung von Agent '{}' fehlgeschlagen", agentName, e);
				throw e;
			}
		});
	}
	
	/**
	 * Führt einen Agent aus mit spezifischen Parametern.
	 * 
	 * @param agentName der Name des Agents
	 * @param parameters zusätzliche Parameter
	 * @return der Agent-Report
	 * @throws Exception bei Fehlern
	 */
	public AgentReport executeAgentWithParameters(String agentName, 
			Map<String, Object> parameters) throws Exception {
		logger.debug("executeAgentWithParameters für '{}': {}", agentName, parameters);
		// parameters werden nur geloggt und nicht an den Agent übergeben
		return executeAgent(agentName);
	}
	
	/**
	 * Gibt den aktuellen Status einer Agent-Execution zurück.
	 * 
	 * @param agentName der Name des Agents
	 * @return der aktuelle Execution-Status oder null
	 */
	public AgentExecution getAgentStatus(String agentName) {
		BaseAgent agent = getAgent(agentName);
		if (agent != null) {
			return agent.getCurrentExecution();
		}
		return null;
	}
	
	/**
	 * Gibt alle registrierten Agent-Namen zurück.
	 * 
	 * @return Array von Agent-Namen
	 */
	public String[] getAgentNames() {
		// The order follows the HashMap and is unspecified. With no agents registered the result
		// is an empty array.
		return agents.keySet().toArray(new String[0]);
	}
	
	/**
	 * Gibt die Anzahl der registrierten Agents zurück.
	 */
	public int getAgentCount() {
		return agents.size();
	}
	
	/**
	 * Fügt einen Listener für Agent-Execution-Events hinzu.
	 * 
	 * @param listener der Listener
	 */
	public void addExecutionListener(AgentExecutionListener listener) {
		// Duplicates are detected by equals, so adding the same listener twice has no effect. Null
		// is ignored.
		if (listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
			logger.debug("AgentExecutionListener registriert");
		}
	}
	
	/**
	 * Entfernt einen Listener.
	 * 
	 * @param listener der Listener
	 */
	public void removeExecutionListener(AgentExecutionListener listener) {
		// Removing null or an unregistered listener changes nothing.
		listeners.remove(listener);
	}
	
	// ===== Interne Methoden zum Notifizieren von Listeners =====
	
	private void notifyExecutionStarted(String agentName) {
		// Kopie der Liste um ConcurrentModificationException zu vermeiden
		for (final AgentExecutionListener listener : new ArrayList<>(listeners)) {
			try {
				// A throwing listener is logged and skipped, and the remaining listeners are still
				// called.
				listener.onExecutionStarted(agentName);
			} catch (Exception e) {
				logger.error("Fehler beim Benachrichtigen des Listeners", e);
			}
		}
	}
	
	private void notifyExecutionCompleted(String agentName, AgentReport report) {
		for (final AgentExecutionListener listener : new ArrayList<>(listeners)) {
			try {
				// A listener exception here does not affect the report returned to the caller.
				listener.onExecutionCompleted(agentName, report);
			} catch (Exception e) {
				logger.error("Fehler beim Benachrichtigen des Listeners", e);
			}
		}
	}
	
	private void notifyExecutionFailed(String agentName, Exception exception) {
		for (final AgentExecutionListener listener : new ArrayList<>(listeners)) {
			try {
				listener.onExecutionFailed(agentName, exception);
			} catch (Exception e) {
				logger.error("Fehler beim Benachrichtigen des Listeners", e);
			}
		}
	}
	
	// ===== Konfiguration =====
	
	/**
	 * Setzt die maximale Anzahl paralleler Agent-Executions.
	 * 
	 * @param max Maximum
	 */
	public void setMaxConcurrentExecutions(int max) {
		// Zero and negative values are ignored without a log entry.
		if (max > 0) {
			final ThreadPoolExecutor pool = (ThreadPoolExecutor) executorService;
			if (max > pool.getMaximumPoolSize()) {
				pool.setMaximumPoolSize(max);
				pool.setCorePoolSize(max);
			} else {
				pool.setCorePoolSize(max);
				pool.setMaximumPoolSize(max);
			}
			this.maxConcurrentExecutions = max;
			logger.info("MaxConcurrentExecutions auf {} gesetzt", max);
		}
	}
	
	/**
	 * Beendet den AgentManager und gibt Ressourcen frei.
	 */
	public void shutdown() {
		logger.info("Fahre AgentManager herunter...");
		executorService.shutdown();
		
		try {
			// Waits up to 30 seconds for running agents. After that, shutdownNow interrupts them.
			// Once shut down, any further submit is rejected.
			if (!executorService.awaitTermination(30, TimeUnit.SECONDS)) {
				executorService.shutdownNow();
				logger.warn("ExecutorService konnte nicht sauber beendet werden");
			}
		} catch (InterruptedException e) {
			executorService.shutdownNow();
			// Restores the interrupt flag so callers up the stack still see the interruption.
			Thread.currentThread().interrupt();
		}
		
		logger.info("AgentManager heruntergefahren");
	}
	
	// ===== Listener Interface =====
	
	/**
	 * Interface für Agent-Execution-Events.
	 */
	public interface AgentExecutionListener {
		void onExecutionStarted(String agentName);
		void onExecutionCompleted(String agentName, AgentReport report);
		void onExecutionFailed(String agentName, Exception exception);
	}
	
	@Override
	public String toString() {
		return "AgentManager{" +
				"agents=" + agents.keySet() +
				", maxConcurrent=" + maxConcurrentExecutions +
				"}";
	}
}
