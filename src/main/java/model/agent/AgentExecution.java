/*
 * Holds one agent run. It is RUNNING from construction, and complete or fail sets the final status
 * and the end time.
 */
package model.agent;

import java.time.Duration;
import java.time.LocalDateTime;

import lombok.Getter;
import lombok.Setter;

/**
 * Ein Lauf eines Agenten (Tabelle agent_executions).
 */
@Getter
public class AgentExecution {

    public enum TriggerType {
        MANUAL("manual");

        @Getter
        private final String value;

        TriggerType(String value) {
            this.value = value;
        }
    }

    public enum ExecutionStatus {
        RUNNING("running"), COMPLETED("completed"), FAILED("failed");

        @Getter
        private final String value;

        ExecutionStatus(String value) {
            this.value = value;
        }
    }

    /**
     * The id has a setter and starts out null.
     */
    @Setter
    private Integer id;
    private final String agentName;
    private final LocalDateTime executionStart;
    private LocalDateTime executionEnd;
    private ExecutionStatus status = ExecutionStatus.RUNNING;
    private final TriggerType triggerType;
    private String errorMessage;
    /** Kontext-JSON des Laufs, gespeichert in der Spalte metadata. */
    @Setter
    private String parameters;
    private final LocalDateTime createdAt;

    public AgentExecution(String agentName, TriggerType triggerType) {
        this.agentName = agentName;
        this.triggerType = triggerType;
        this.executionStart = LocalDateTime.now();
        // createdAt is always the same instant as executionStart.
        this.createdAt = executionStart;
    }

    public void complete() {
        status = ExecutionStatus.COMPLETED;
        executionEnd = LocalDateTime.now();
    }

    /**
     * Like complete, this overwrites the end time on every call, so a later call replaces the
     * earlier outcome.
     */
    public void fail(String message) {
        status = ExecutionStatus.FAILED;
        executionEnd = LocalDateTime.now();
        errorMessage = message;
    }

    public long getExecutionDurationSeconds() {
        // While the run has no end time, the duration is measured up to now. getSeconds drops the
        // fraction, so a run of 2.9 seconds reports 2.
        return Duration.between(executionStart, executionEnd != null ? executionEnd : LocalDateTime.now()).getSeconds();
    }
}
