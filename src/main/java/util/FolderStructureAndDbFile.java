/*
 * Locates, creates and prepares the SQLite database under the user's home directory. initialize is
 * the entry point: it checks for the file at relativePathToDb, has createDatabase copy a bundled
 * template there when it is missing, then opens a connection, ensures the agent tables, views and
 * default config rows exist, and closes the connection again. The connection, statement and result
 * set are static fields shared by all methods, so initializeAgentTables and
 * createAgentSystemTables only work between openConnectionToDatabase and
 * closeConnectionToDatabase. Static fields initialize in declaration order, and relativePathToDb
 * and driverPathToDb are built from the fields above them, so that order matters.
 */
package util;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import lombok.Getter;

import model.FileAction;

public class FolderStructureAndDbFile {

    /**
     * The first createDatabase call sets this to 1 and nothing resets it, so every later call in
     * the same process returns the earlier-failure message without copying again.
     */
    @Getter
    public static int createDatabaseAttempts = 0; // Counts attempts to create the database

    /**
     * Resolved against the working directory.
     */
    @Getter
    public static File gamestatslogDir = new File("gamestats", "logs");
    /**
     * A bare relative name with no parent; relativePathToDb places it under the home directory
     * rather than the working directory.
     */
    @Getter
    public static File gamestatsSaveDir = new File("gamestats");
    @Getter
    public static File gamestatsDbFile = new File("gamestats.sqlite");
    /**
     * Loaded by name in openConnectionToDatabase so the driver is registered with DriverManager
     * before getConnection is called.
     */
    @Getter
    public static String databaseTypeDriver = "org.sqlite.JDBC";
    /**
     * Example: with a home directory H this yields H/gamestats/gamestats.sqlite.
     */
    @Getter
    public static String relativePathToDb = System.getProperty("user.home") + File.separator
            + gamestatsSaveDir + File.separator
            + gamestatsDbFile;
    /**
     * JDBC URL for the SQLite driver, for example jdbc:sqlite:H/gamestats/gamestats.sqlite.
     */
    @Getter
    public static String driverPathToDb = "jdbc:sqlite:" + relativePathToDb;
    /**
     * Source of the template copy; createDatabase looks for it as a file relative to the working
     * directory first and otherwise as a classpath resource with a leading slash.
     */
    @Getter
    public static String dbOriginPath = "resources/sqlite/" + gamestatsDbFile;

    /**
     * Overwritten by every checkDatabaseExists call, so it reflects only the most recent check.
     */
    @Getter
    public static boolean dbfound = false;

    /**
     * Set by openConnectionToDatabase and used by the agent-table methods; it keeps its reference
     * after the connection is closed.
     */
    private static Statement statement;
    private static Connection connection;
    private static ResultSet rs;

    /**
     * exists() is also true when a directory sits at that path; the result is stored in dbfound as
     * well as returned.
     */
    public static boolean checkDatabaseExists(String databasePath) {
        File databaseFile = new File(databasePath);
        dbfound = databaseFile.exists();
        return dbfound;
    }

    /**
     * Anything already at the path counts as success; otherwise mkdirs creates all missing parents
     * and returns false if creation fails.
     */
    public static boolean createDirectory(File dir) {
        if (dir.exists()) {
            return true; // Directory already exists
        }
        return dir.mkdirs(); // Create directory and any necessary parent directories
    }

    public static String createDatabase() {
        // The counter is checked before it is incremented, so only the first call in the process
        // reaches the directory creation and the copy.
        if (createDatabaseAttempts > 0) {
            return "Ein vorheriger Versuch, die Datenbank zu erstellen, ist fehlgeschlagen.";
        }
        createDatabaseAttempts++;
        System.out.println("Versuche, eine neue Datenbank zu erstellen...");

        // Create directory if it doesn't exist
        if (!createDirectory(new File(System.getProperty("user.home"), "gamestats"))) {
            return "Fehler: Verzeichnis konnte nicht erstellt werden.";
        }

        try {
            // The copy runs before the size check; an IOException here becomes the returned error
            // message in the catch below.
            FileAction.copyFile(dbOriginPath, relativePathToDb);
            // The size of the bundled source actually copied (disk or classpath) is the target size.
            java.net.URL source = new File(dbOriginPath).exists() ? new File(dbOriginPath).toURI().toURL()
                    : FileAction.class.getResource("/" + dbOriginPath);
            // Opening a connection on the file URL or classpath URL yields the source length
            // without reading the file contents.
            java.net.URLConnection sourceConnection = source.openConnection();
            long expectedSize = sourceConnection.getContentLengthLong();
            // Only the length is needed, so the stream is closed at once to release the source
            // file or archive entry.
            sourceConnection.getInputStream().close();
            // A short copy is raised as an IOException so it ends in the same error message as a
            // failed copy.
            if (FileAction.isFileFullyCopied(relativePathToDb, expectedSize)) {
                return "Datenbank erfolgreich erstellt.";
            } else {
                throw new IOException("Die Datenbankdatei wurde nicht vollständig kopiert.");
            }
        } catch (IOException e) {
            return "Fehler beim Kopieren der Datenbank: " + e.getMessage();
        }
    }

    /**
     * Synchronized so two threads can't interleave assigning the shared connection and statement.
     * Any failure is only printed, leaving the fields with their previous values, which are null
     * before the first success; initialize checks statement for null afterwards.
     */
    public synchronized static void openConnectionToDatabase() {
        try {
            Class.forName(databaseTypeDriver);
            connection = DriverManager.getConnection(driverPathToDb);
            statement = connection.createStatement();
            // Each query run through this statement waits at most 10 seconds before the driver
            // gives up on it.
            statement.setQueryTimeout(10);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Under JDBC, closing the connection also closes statements created from it; the static fields
     * still hold their references afterwards.
     */
    public static void closeConnectionToDatabase() {
        try {
            if (connection != null && !connection.isClosed()) {
                connection.close();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each branch that opens a connection closes it again in a finally block, so a failure during
     * the reads or the table setup doesn't leave it open.
     */
    public static synchronized void initialize() {
        if (checkDatabaseExists(relativePathToDb)) {
            openConnectionToDatabase();
            try {
                if (statement == null) {
                    // Returning here still runs the finally block, which closes whatever
                    // connection was set.
                    return;
                }
                // Each row is read and discarded; if spieler is missing the query throws
                // SQLException, which skips initializeAgentTables and goes straight to the catch.
                rs = statement.executeQuery("SELECT * FROM spieler ORDER BY id");
                while (rs.next()) {
                    // read the result set
                }
                
                // Initialize agent system tables if they don't exist
                initializeAgentTables();
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                closeConnectionToDatabase();
            }
        } else {
            // Reached only when nothing exists at relativePathToDb; the message is printed either
            // way, and success is judged by checking for the file again rather than by the message
            // text.
            String message = createDatabase();
            System.out.println(message); // Print result to console

            // Check again if the database exists after attempting to create it
            if (checkDatabaseExists(relativePathToDb)) {
                // On this path the spieler read is skipped and only the agent tables are ensured.
                openConnectionToDatabase();
                try {
                    System.out.println("New database created - initializing agent tables...");
                    initializeAgentTables();
                } catch (Exception e) {
                    System.err.println("Error initializing agent tables in new database: " + e.getMessage());
                    e.printStackTrace();
                } finally {
                    closeConnectionToDatabase();
                }
            }
        }
    }
    
    /**
     * Initialize agent system tables if they don't exist
     */
    private static void initializeAgentTables() {
        try {
            // Check if agent tables exist via the connection's metadata
            DatabaseMetaData metaData = connection.getMetaData();
            // One table stands in for all four: if agent_executions exists the others are assumed
            // present. This uses the shared connection, so it must run after
            // openConnectionToDatabase.
            ResultSet tables = metaData.getTables(null, null, "agent_executions", null);
            
            if (!tables.next()) {
                // Tables don't exist, create them
                System.out.println("Agent system tables not found. Creating...");
                createAgentSystemTables();
                System.out.println("Agent system tables created successfully.");
            } else {
                System.out.println("Agent system tables already exist.");
            }
            
            tables.close();
        } catch (SQLException e) {
            // Errors are printed and swallowed here, so initialize's own catch never sees them and
            // its finally still closes the connection.
            System.err.println("Error checking/creating agent tables: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * Create all agent system tables
     */
    private static void createAgentSystemTables() throws SQLException {
        // 1. Agent executions table
        statement.execute(
            "CREATE TABLE IF NOT EXISTS agent_executions (" +
            "    id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "    agent_name TEXT NOT NULL," +
            "    execution_start TIMESTAMP NOT NULL," +
            "    execution_end TIMESTAMP," +
            "    status TEXT NOT NULL," +
            "    trigger_type TEXT NOT NULL," +
            "    error_message TEXT," +
            "    metadata TEXT," +
            "    created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP" +
            ")"
        );
        
        // 2. Agent reports table
        statement.execute(
            "CREATE TABLE IF NOT EXISTS agent_reports (" +
            "    id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "    execution_id INTEGER NOT NULL," +
            "    report_type TEXT NOT NULL," +
            "    title TEXT NOT NULL," +
            "    summary TEXT," +
            "    content TEXT NOT NULL," +
            "    format TEXT NOT NULL," +
            "    model_name TEXT," +
            "    generated_at TIMESTAMP NOT NULL," +
            "    created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP," +
            "    FOREIGN KEY (execution_id) REFERENCES agent_executions(id)" +
            ")"
        );
        
        // 3. Agent insights table
        statement.execute(
            "CREATE TABLE IF NOT EXISTS agent_insights (" +
            "    id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "    report_id INTEGER NOT NULL," +
            "    category TEXT NOT NULL," +
            "    severity TEXT NOT NULL," +
            "    title TEXT NOT NULL," +
            "    description TEXT NOT NULL," +
            "    recommendation TEXT," +
            "    confidence REAL," +
            "    is_read INTEGER DEFAULT 0," +
            "    created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP," +
            "    FOREIGN KEY (report_id) REFERENCES agent_reports(id)" +
            ")"
        );
        
        // 4. Agent config table
        statement.execute(
            "CREATE TABLE IF NOT EXISTS agent_config (" +
            "    id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "    config_key TEXT NOT NULL UNIQUE," +
            "    config_value TEXT NOT NULL," +
            "    description TEXT," +
            "    updated_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP" +
            ")"
        );
        
        // Create indices
        statement.execute("CREATE INDEX IF NOT EXISTS idx_agent_executions_name ON agent_executions(agent_name)");
        statement.execute("CREATE INDEX IF NOT EXISTS idx_agent_executions_status ON agent_executions(status)");
        statement.execute("CREATE INDEX IF NOT EXISTS idx_agent_executions_start ON agent_executions(execution_start)");
        // The execution_id and report_id indices serve the joins in the views created below.
        statement.execute("CREATE INDEX IF NOT EXISTS idx_agent_reports_execution ON agent_reports(execution_id)");
        statement.execute("CREATE INDEX IF NOT EXISTS idx_agent_reports_type ON agent_reports(report_type)");
        statement.execute("CREATE INDEX IF NOT EXISTS idx_agent_insights_report ON agent_insights(report_id)");
        statement.execute("CREATE INDEX IF NOT EXISTS idx_agent_insights_severity ON agent_insights(severity)");
        // is_read is indexed because v_agent_insights_unread filters on is_read = 0.
        statement.execute("CREATE INDEX IF NOT EXISTS idx_agent_insights_read ON agent_insights(is_read)");
        
        // Create views
        statement.execute(
            "CREATE VIEW IF NOT EXISTS v_agent_reports_latest AS " +
            "SELECT " +
            "    ar.id, " +
            "    ar.report_type, " +
            "    ar.title, " +
            "    ar.summary, " +
            "    ar.format, " +
            "    ar.generated_at, " +
            "    ae.agent_name, " +
            "    ae.execution_start, " +
            "    ae.status, " +
            "    (SELECT COUNT(*) FROM agent_insights WHERE report_id = ar.id) as insights_count, " +
            "    (SELECT COUNT(*) FROM agent_insights WHERE report_id = ar.id AND is_read = 0) as unread_insights_count " +
            "FROM agent_reports ar " +
            "JOIN agent_executions ae ON ar.execution_id = ae.id " +
            "ORDER BY ar.generated_at DESC"
        );
        
        // severity is a TEXT column, so DESC orders its values alphabetically in reverse rather
        // than by any rank.
        statement.execute(
            "CREATE VIEW IF NOT EXISTS v_agent_insights_unread AS " +
            "SELECT " +
            "    ai.id, " +
            "    ai.category, " +
            "    ai.severity, " +
            "    ai.title, " +
            "    ai.description, " +
            "    ai.recommendation, " +
            "    ai.confidence, " +
            "    ai.created_at, " +
            "    ar.report_type, " +
            "    ar.title as report_title, " +
            "    ae.agent_name " +
            "FROM agent_insights ai " +
            "JOIN agent_reports ar ON ai.report_id = ar.id " +
            "JOIN agent_executions ae ON ar.execution_id = ae.id " +
            "WHERE ai.is_read = 0 " +
            "ORDER BY ai.severity DESC, ai.created_at DESC"
        );
        
        // Duration is the julianday difference in days times 86400: a start of 10:00:00 and an end
        // of 10:01:30 give 0.00104167 × 86400 = 90 seconds. Executions without an end yield NULL,
        // which AVG skips, while COUNT(*) still counts them. The INSERT OR IGNORE after this view
        // relies on the UNIQUE config_key, so rerunning adds no duplicate config rows.
        statement.execute(
            "CREATE VIEW IF NOT EXISTS v_agent_stats AS " +
            "SELECT " +
            "    agent_name, " +
            "    COUNT(*) as total_executions, " +
            "    SUM(CASE WHEN status = 'completed' THEN 1 ELSE 0 END) as completed_executions, " +
            "    SUM(CASE WHEN status = 'failed' THEN 1 ELSE 0 END) as failed_executions, " +
            "    AVG(CASE WHEN execution_end IS NOT NULL THEN " +
            "        (julianday(execution_end) - julianday(execution_start)) * 86400 " +
            "        ELSE NULL END) as avg_duration_seconds, " +
            "    MAX(execution_start) as last_execution " +
            "FROM agent_executions " +
            "GROUP BY agent_name"
        );
        
        // Insert default config
        statement.execute(
            "INSERT OR IGNORE INTO agent_config (config_key, config_value, description) VALUES " +
            "('system.initialized', 'true', 'Agent system initialized'), " +
            "('system.version', '1.0.0', 'Agent system version')"
        );
    }
}
