/*
 * Persists agent executions, the reports produced by them and the insights attached to reports in
 * a SQLite database, over one JDBC connection opened in the constructor and held until close is
 * called. Save methods insert a row and copy the generated key back onto the passed object. Read
 * methods map rows back into report and insight objects and enrich each report with context parsed
 * from its execution's JSON metadata. The constructor checks for an optional model_name column,
 * adding it if absent, and that result decides the SQL used for report inserts and reads.
 * Timestamps are stored as "yyyy-MM-dd HH:mm:ss" text, and deleteReport removes a report, its
 * insights and an execution left without reports in one transaction.
 */
package model.agent;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

import util.FolderStructureAndDbFile;

/**
 * Repository für Agent-Datenbank-Operationen
 * Verwaltet Executions, Reports und Insights
 */
public class AgentRepository {

    private static final Logger logger = LogManager.getLogger(AgentRepository.class);
    /**
     * Shared by every method without synchronization; deleteReport temporarily switches its
     * auto-commit mode, so concurrent use from several threads could mix statements into that
     * transaction.
     */
    private final Connection connection;
    /**
     * Used both to write and to parse timestamps, so stored text must match this pattern exactly;
     * a value with a 'T' separator or fractional seconds would make parseTimestamp throw.
     */
    private static final DateTimeFormatter TIMESTAMP_FORMATTER =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /**
     * Computed once in the constructor: true when the column already existed or was added
     * successfully, false when the schema check or the ALTER failed.
     */
    private final boolean supportsReportModelColumn;

    public AgentRepository() throws SQLException {
        String dbPath = FolderStructureAndDbFile.relativePathToDb;
        this.connection = DriverManager.getConnection("jdbc:sqlite:" + dbPath);
        logger.info("AgentRepository initialisiert mit DB: {}", dbPath);
        // Must run after the connection is assigned; a failing check yields false instead of an
        // exception, so construction only fails if the connection itself cannot be opened.
        this.supportsReportModelColumn = ensureAgentReportModelColumn();
    }

    // ========== EXECUTION CRUD ==========

    /**
     * Speichert eine neue Agent-Execution in der DB
     * @param execution Die zu speichernde Execution
     * @return Die generierte ID der Execution
     * @throws SQLException bei DB-Fehlern
     */
    public int saveExecution(AgentExecution execution) throws SQLException {
        String sql = "INSERT INTO agent_executions (agent_name, execution_start, execution_end, " +
                "status, trigger_type, error_message, metadata, created_at) " +
                "VALUES (?, ?, ?, ?, ?, ?, ?, ?)";

        // RETURN_GENERATED_KEYS lets the inserted row's id be read back below.
        try (PreparedStatement stmt = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            stmt.setString(1, execution.getAgentName());
            stmt.setString(2, formatTimestamp(execution.getExecutionStart()));
            stmt.setString(3, execution.getExecutionEnd() != null ?
                    formatTimestamp(execution.getExecutionEnd()) : null);
            // Status and trigger type must be non-null, otherwise getValue throws a
            // NullPointerException before anything is inserted.
            stmt.setString(4, execution.getStatus().getValue());
            stmt.setString(5, execution.getTriggerType().getValue());
            stmt.setString(6, execution.getErrorMessage());
            // The parameters string lands in the metadata column, which attachContext and
            // getReportsByDateRange later read back as JSON.
            stmt.setString(7, execution.getParameters());
            stmt.setString(8, formatTimestamp(execution.getCreatedAt()));

            int affectedRows = stmt.executeUpdate();

            if (affectedRows > 0) {
                try (ResultSet rs = stmt.getGeneratedKeys()) {
                    if (rs.next()) {
                        int id = rs.getInt(1);
                        // Writing the id back onto the object lets a later updateExecution call on
                        // the same object target this row.
                        execution.setId(id);
                        logger.info("Execution gespeichert: ID={}, Agent={}", id, execution.getAgentName());
                        return id;
                    }
                }
            }

            // Reached when no row was inserted or the driver returned no generated key.
            throw new SQLException("Execution konnte nicht gespeichert werden");
        }
    }

    /**
     * Aktualisiert eine vorhandene Execution
     * @param execution Die zu aktualisierende Execution
     * @throws SQLException bei DB-Fehlern
     */
    public void updateExecution(AgentExecution execution) throws SQLException {
        // Only end time, status and error message can change after insert; agent name, start,
        // trigger and metadata stay as first saved.
        String sql = "UPDATE agent_executions SET execution_end = ?, status = ?, " +
                "error_message = ? WHERE id = ?";

        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setString(1, execution.getExecutionEnd() != null ?
                    formatTimestamp(execution.getExecutionEnd()) : null);
            stmt.setString(2, execution.getStatus().getValue());
            stmt.setString(3, execution.getErrorMessage());
            stmt.setInt(4, execution.getId());

            int affected = stmt.executeUpdate();
            // Zero affected rows is only logged: an id matching no row updates nothing and raises
            // no error.
            logger.debug("Execution {} aktualisiert: {} Zeilen", execution.getId(), affected);
        }
    }

    // ========== REPORT CRUD ==========

    /**
     * Speichert einen AgentReport
     * @param report Der zu speichernde Report
     * @return Die generierte ID des Reports
     * @throws SQLException bei DB-Fehlern
     */
    public int saveReport(AgentReport report) throws SQLException {
        // The column list and placeholder count (nine versus eight) must stay in step with
        // supportsReportModelColumn, or the statement fails to prepare.
        String sql;
        if (supportsReportModelColumn) {
            sql = "INSERT INTO agent_reports (execution_id, report_type, title, summary, content, " +
                "format, generated_at, created_at, model_name) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
        } else {
            sql = "INSERT INTO agent_reports (execution_id, report_type, title, summary, content, " +
                "format, generated_at, created_at) VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
        }

        try (PreparedStatement stmt = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            // A running index lets the optional model name bind to position nine only when that
            // column is in the SQL.
            int idx = 1;
            // The execution id is unboxed here, so a report without one fails with a
            // NullPointerException.
            stmt.setInt(idx++, report.getExecutionId());
            stmt.setString(idx++, report.getReportType());
            stmt.setString(idx++, report.getTitle());
            stmt.setString(idx++, report.getSummary());
            stmt.setString(idx++, report.getContent());
            stmt.setString(idx++, report.getFormat().getValue());
            stmt.setString(idx++, formatTimestamp(report.getCreatedAt()));
            // The report's creation time fills both generated_at and created_at; generated_at is
            // what the read queries sort and filter on.
            stmt.setString(idx++, formatTimestamp(report.getCreatedAt()));
            if (supportsReportModelColumn) {
                stmt.setString(idx, report.getModelName());
            }

            int affectedRows = stmt.executeUpdate();

            if (affectedRows > 0) {
                try (ResultSet rs = stmt.getGeneratedKeys()) {
                    if (rs.next()) {
                        int id = rs.getInt(1);
                        report.setId(id);
                        logger.info("Report gespeichert: ID={}, Type={}, Execution={}",
                                id, report.getReportType(), report.getExecutionId());
                        return id;
                    }
                }
            }

            throw new SQLException("Report konnte nicht gespeichert werden");
        }
    }

    // ========== INSIGHT CRUD ==========

    /**
     * Speichert einen einzelnen Insight
     * @param insight Der zu speichernde Insight
     * @return Die generierte ID des Insights
     * @throws SQLException bei DB-Fehlern
     */
    public int saveInsight(AgentInsight insight) throws SQLException {
        String sql = "INSERT INTO agent_insights (report_id, category, severity, " +
                "title, description, recommendation, confidence, is_read, created_at) " +
                "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";

        try (PreparedStatement stmt = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            stmt.setInt(1, insight.getReportId());
            stmt.setString(2, insight.getCategory().getValue());
            stmt.setString(3, insight.getSeverity().getValue());
            stmt.setString(4, insight.getTitle());
            stmt.setString(5, insight.getDescription());
            stmt.setString(6, null); // recommendation bleibt leer

            // Every insight gets this same confidence value; nothing on the insight object is
            // consulted for it.
            stmt.setDouble(7, 0.8);
            // The boolean is stored as 0 or 1; mapInsightFromResultSet reads it back by comparing
            // with 1.
            stmt.setInt(8, insight.isRead() ? 1 : 0);
            stmt.setString(9, formatTimestamp(insight.getCreatedAt()));

            int affectedRows = stmt.executeUpdate();

            if (affectedRows > 0) {
                try (ResultSet rs = stmt.getGeneratedKeys()) {
                    if (rs.next()) {
                        int id = rs.getInt(1);
                        insight.setId(id);
                        logger.debug("Insight gespeichert: ID={}, Report={}", id, insight.getReportId());
                        return id;
                    }
                }
            }

            throw new SQLException("Insight konnte nicht gespeichert werden");
        }
    }

    // ========== READ OPERATIONS ==========

    /**
     * Lädt die neuesten N Reports
     * @param limit Anzahl der Reports
     * @return Liste von Reports (ohne Insights)
     * @throws SQLException bei DB-Fehlern
     */
    public List<AgentReport> getLatestReports(int limit) throws SQLException {
        // Ordering on the text column works because the fixed-width timestamp format sorts
        // lexicographically in chronological order.
        String sql = "SELECT * FROM agent_reports ORDER BY generated_at DESC LIMIT ?";
        List<AgentReport> reports = new ArrayList<>();

        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setInt(1, limit);

            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    AgentReport report = mapReportFromResultSet(rs);
                    // Each report triggers one extra query for its context; failures there are
                    // only logged and leave the context unset.
                    attachContext(report);
                    reports.add(report);
                }
            }
        }

        logger.debug("Geladen: {} neueste Reports", reports.size());
        return reports;
    }

    /**
     * Lädt Reports für einen bestimmten Zeitraum
     * @param startDate Startdatum
     * @param endDate Enddatum
     * @param limit Maximale Anzahl
     * @return Liste von Reports (ohne Insights)
     * @throws SQLException bei DB-Fehlern
     */
    public List<AgentReport> getReportsByDateRange(LocalDate startDate, LocalDate endDate, int limit) throws SQLException {
        // If either bound is missing the range is ignored entirely and the newest reports are
        // returned instead.
        if (startDate == null || endDate == null) {
            return getLatestReports(limit);
        }

        // A report matches when its execution metadata is valid JSON and the metadata period
        // overlaps the requested range, with a missing start or end treated as open; for example
        // metadata days 5 to 20 against a request for days 1 to 10 passes, since 5 <= 10 and 20 >=
        // 1. Reports whose execution has no or invalid metadata, including reports with no
        // matching execution through the LEFT JOIN, fall back to generated_at lying within the
        // range.
        String sql =
            "SELECT ar.* FROM agent_reports ar " +
            "LEFT JOIN agent_executions ae ON ar.execution_id = ae.id " +
            "WHERE (" +
            "    json_valid(ae.metadata) = 1 AND " +
            "    (" +
            "        (json_extract(ae.metadata, '$.start') IS NULL " +
            "            OR date(json_extract(ae.metadata, '$.start')) <= date(?)) " +
            "        AND " +
            "        (json_extract(ae.metadata, '$.end') IS NULL " +
            "            OR date(json_extract(ae.metadata, '$.end')) >= date(?))" +
            "    )" +
            ") OR (" +
            "    (ae.metadata IS NULL OR json_valid(ae.metadata) = 0) " +
            "    AND datetime(ar.generated_at) >= ? AND datetime(ar.generated_at) <= ?" +
            ") " +
            "ORDER BY ar.generated_at DESC " +
            "LIMIT ?";

        List<AgentReport> reports = new ArrayList<>();

        LocalDateTime startDateTime = startDate.atTime(LocalTime.MIN);
        // Ending at 23:59:59 includes the whole end day, which is enough because stored timestamps
        // have second precision; datetime() yields the same "yyyy-MM-dd HH:mm:ss" shape, so the
        // string comparison is chronological.
        LocalDateTime endDateTime = endDate.atTime(23, 59, 59);

        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            // The first placeholder is compared with the metadata start and the second with the
            // metadata end, so the end date must bind first and the start date second for the
            // overlap test to hold.
            stmt.setString(1, formatDate(endDate));
            stmt.setString(2, formatDate(startDate));
            stmt.setString(3, formatTimestamp(startDateTime));
            stmt.setString(4, formatTimestamp(endDateTime));
            stmt.setInt(5, limit);

            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    AgentReport report = mapReportFromResultSet(rs);
                    attachContext(report);
                    reports.add(report);
                }
            }
        }

        logger.debug("Geladen: {} Reports im Zeitraum {} bis {}", reports.size(), startDate, endDate);
        return reports;
    }

    /**
     * Lädt einen Report mit allen zugehörigen Insights
     * @param reportId Report-ID
     * @return Report mit Insights oder null
     * @throws SQLException bei DB-Fehlern
     */
    public AgentReport getReportWithInsights(int reportId) throws SQLException {
        String sql = "SELECT * FROM agent_reports WHERE id = ?";
        AgentReport report = null;

        // Lade Report
        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setInt(1, reportId);

            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    report = mapReportFromResultSet(rs);
                    attachContext(report);
                }
            }
        }

        // An unknown id returns null without running the insight query.
        if (report == null) {
            return null;
        }

        // Lade zugehörige Insights
        String insightsSql = "SELECT * FROM agent_insights WHERE report_id = ? ORDER BY severity DESC, created_at DESC";

        try (PreparedStatement stmt = connection.prepareStatement(insightsSql)) {
            stmt.setInt(1, reportId);

            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    AgentInsight insight = mapInsightFromResultSet(rs);
                    report.addInsight(insight);
                }
            }
        }

        logger.info("Report {} geladen mit {} Insights", reportId, report.getInsights().size());
        return report;
    }

    // ========== HELPER METHODS ==========

    private AgentReport mapReportFromResultSet(ResultSet rs) throws SQLException {
        // generated_at is not read back; the report's creation time comes from created_at alone.
        AgentReport report = new AgentReport(
                rs.getString("report_type"),
                rs.getString("title"),
                rs.getString("content")
        );
        report.setId(rs.getInt("id"));
        // getInt returns 0 for a NULL execution_id, so such a report carries 0 and attachContext
        // still looks up execution 0.
        report.setExecutionId(rs.getInt("execution_id"));
        report.setSummary(rs.getString("summary"));
        report.setFormat(AgentReport.ReportFormat.fromString(rs.getString("format")));
        report.setCreatedAt(parseTimestamp(rs.getString("created_at")));
        if (supportsReportModelColumn) {
            // Guards against a result set that lacks the column even though the table has it; the
            // model name then stays unset and the error is only logged.
            try {
                report.setModelName(rs.getString("model_name"));
            } catch (SQLException modelColumnAccess) {
                logger.debug("Spalte model_name nicht verfügbar: {}", modelColumnAccess.getMessage());
            }
        }
        return report;
    }

    /**
     * Best effort by design: it never throws, and any failure simply leaves the report without
     * context.
     */
    private void attachContext(AgentReport report) {
        if (report == null || report.getExecutionId() == null) {
            return;
        }
        try (PreparedStatement stmt =
                 connection.prepareStatement("SELECT metadata FROM agent_executions WHERE id = ?")) {
            stmt.setInt(1, report.getExecutionId());
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    String metadata = rs.getString("metadata");
                    // Blank metadata is skipped; malformed JSON or a failing fromJson is caught
                    // broadly so one bad row cannot abort a whole listing.
                    if (metadata != null && !metadata.trim().isEmpty()) {
                        try {
                            AgentReportContext context = AgentReportContext.fromJson(new JSONObject(metadata));
                            report.setContext(context);
                        } catch (Exception jsonException) {
                            logger.debug("Konnte AgentReport-Kontext nicht parsen: {}", jsonException.getMessage());
                        }
                    }
                }
            }
        } catch (SQLException sqlException) {
            logger.warn("Fehler beim Laden des AgentReport-Kontexts für Execution {}", report.getExecutionId(), sqlException);
        }
    }

    /**
     * Recommendation and confidence columns are not read back into the insight.
     */
    private AgentInsight mapInsightFromResultSet(ResultSet rs) throws SQLException {
        AgentInsight insight = new AgentInsight(
                AgentInsight.InsightCategory.fromString(rs.getString("category")),
                AgentInsight.InsightSeverity.fromString(rs.getString("severity")),
                rs.getString("title"),
                rs.getString("description")
        );
        insight.setId(rs.getInt("id"));
        insight.setReportId(rs.getInt("report_id"));
        // Only the value 1 counts as read; NULL, which getInt turns into 0, or any other number is
        // treated as unread.
        insight.setRead(rs.getInt("is_read") == 1);
        insight.setCreatedAt(parseTimestamp(rs.getString("created_at")));
        return insight;
    }

    private String formatTimestamp(LocalDateTime dateTime) {
        return dateTime != null ? dateTime.format(TIMESTAMP_FORMATTER) : null;
    }

    private String formatDate(LocalDate date) {
        // LocalDate.toString gives ISO yyyy-MM-dd, which SQLite's date() accepts directly.
        return date != null ? date.toString() : null;
    }

    private boolean ensureAgentReportModelColumn() {
        boolean columnExists = false;
        try (Statement stmt = connection.createStatement();
             ResultSet rs = stmt.executeQuery("PRAGMA table_info(agent_reports)")) {
            while (rs.next()) {
                if ("model_name".equalsIgnoreCase(rs.getString("name"))) {
                    columnExists = true;
                    break;
                }
            }
        } catch (SQLException statementException) {
            logger.warn("Konnte Schema von agent_reports nicht prüfen: {}", statementException.getMessage());
            return false;
        }

        if (!columnExists) {
            try (Statement stmt = connection.createStatement()) {
                stmt.execute("ALTER TABLE agent_reports ADD COLUMN model_name TEXT");
                columnExists = true;
                logger.info("Spalte model_name zu agent_reports hinzugefügt");
            } catch (SQLException alterException) {
                logger.warn("Konnte Spalte model_name nicht hinzufügen: {}", alterException.getMessage());
            }
        }

        return columnExists;
    }

    private LocalDateTime parseTimestamp(String timestamp) {
        // Text in another format throws an unchecked DateTimeParseException that propagates out of
        // the read methods.
        return timestamp != null ? LocalDateTime.parse(timestamp, TIMESTAMP_FORMATTER) : null;
    }

    /**
     * Returns true only when the report row was actually deleted; ids of zero or below are
     * rejected before any database work.
     */
    public boolean deleteReport(int reportId) throws SQLException {
        if (reportId <= 0) {
            return false;
        }

        // The previous mode is saved so the finally block can restore it on every exit path,
        // including early returns and exceptions.
        boolean previousAutoCommit = connection.getAutoCommit();
        connection.setAutoCommit(false);
        Integer executionId = null;
        try {
            try (PreparedStatement select = connection.prepareStatement("SELECT execution_id FROM agent_reports WHERE id = ?")) {
                select.setInt(1, reportId);
                try (ResultSet rs = select.executeQuery()) {
                    if (rs.next()) {
                        executionId = rs.getInt("execution_id");
                        // wasNull separates a NULL execution_id from a real 0; a missing report or
                        // one without an execution rolls back and returns false, so such reports
                        // cannot be removed here.
                        if (rs.wasNull()) {
                            executionId = null;
                        }
                    }
                }
            }

            if (executionId == null) {
                connection.rollback();
                return false;
            }

            // Insights go first so no rows are left pointing at a report that no longer exists.
            try (PreparedStatement deleteInsights = connection.prepareStatement("DELETE FROM agent_insights WHERE report_id = ?")) {
                deleteInsights.setInt(1, reportId);
                deleteInsights.executeUpdate();
            }

            int deletedReports;
            try (PreparedStatement deleteReport = connection.prepareStatement("DELETE FROM agent_reports WHERE id = ?")) {
                deleteReport.setInt(1, reportId);
                deletedReports = deleteReport.executeUpdate();
            }

            boolean reportDeleted = deletedReports > 0;
            if (reportDeleted) {
                int remainingReportsForExecution = 0;
                try (PreparedStatement countReports = connection.prepareStatement("SELECT COUNT(*) FROM agent_reports WHERE execution_id = ?")) {
                    countReports.setInt(1, executionId);
                    try (ResultSet rs = countReports.executeQuery()) {
                        if (rs.next()) {
                            remainingReportsForExecution = rs.getInt(1);
                        }
                    }
                }

                // The execution is removed only when no other report references it; with two
                // reports on one execution, deleting the first leaves a count of 1 and keeps the
                // execution.
                if (remainingReportsForExecution == 0) {
                    try (PreparedStatement deleteExecution = connection.prepareStatement("DELETE FROM agent_executions WHERE id = ?")) {
                        deleteExecution.setInt(1, executionId);
                        deleteExecution.executeUpdate();
                    }
                }

                connection.commit();
                logger.info("Report {} und zugehörige Daten gelöscht (Execution {}).", reportId, executionId);
            } else {
                connection.rollback();
            }

            return reportDeleted;
        } catch (SQLException e) {
            // Any SQL failure undoes all deletes in this transaction before the exception is
            // rethrown to the caller.
            connection.rollback();
            throw e;
        } finally {
            connection.setAutoCommit(previousAutoCommit);
        }
    }

    /**
     * Schließt die DB-Verbindung
     */
    public void close() {
        // Safe to call repeatedly; a closed connection is skipped and errors are logged rather
        // than thrown.
        try {
            if (connection != null && !connection.isClosed()) {
                connection.close();
                logger.info("AgentRepository Verbindung geschlossen");
            }
        } catch (SQLException e) {
            logger.error("Fehler beim Schließen der DB-Verbindung", e);
        }
    }
}
