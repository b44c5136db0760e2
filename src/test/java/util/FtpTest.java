/*
 * Tests the FTP sync and the FTP environment check against a local FTP server from FtpStandIn. The
 * server runs on a free port and serves a temporary directory. Its settings are written to a file
 * and selected through the gamestats.ftp.config system property. One test uploads a local CSV to
 * Incoming, downloads a remote one from Outgoing, and checks that a missing settings file makes
 * both fail. The other removes both folders, checks that a plain run only reports them missing,
 * then creates them and tests writing per user.
 */
package util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ftp.FtpStandIn;
import support.TestEnv;
import util.ftp.FtpEnvironmentCheck;

class FtpTest {

    private static FtpServer server;
    private static File root;
    private static File settings;

    @BeforeAll
    static void startStandIn() throws Exception {
        TestEnv.db();
        int port;
        // Port 0 lets the system pick a free port; the socket is closed before the server binds
        // that port.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        root = Files.createTempDirectory("ftproot").toFile();
        server = FtpStandIn.start(root, port);
        settings = new File("target/ftp-test.properties");
        Files.writeString(settings.toPath(), FtpStandIn.properties(port));
    }

    @AfterAll
    static void stop() {
        server.stop();
        // Cleared so that later tests no longer read these settings.
        System.clearProperty("gamestats.ftp.config");
    }

    @Test
    void syncUploadsLocalAndDownloadsRemoteFiles() throws Exception {
        new File(root, "Incoming").mkdirs();
        new File(root, "Outgoing").mkdirs();
        Files.writeString(new File(root, "Outgoing/doko_2025-01-02_20-00-00.csv").toPath(), "remote");
        Files.writeString(new File(TestEnv.HOME, "doko_2025-01-01_20-00-00.csv").toPath(), "local");
        System.setProperty("gamestats.ftp.config", settings.getPath());
        assertTrue(FTPSUpload.getInstance().runFTPuploadMultiple(new String[] { ".csv", ".png" }));
        assertEquals("local", Files.readString(new File(root, "Incoming/doko_2025-01-01_20-00-00.csv").toPath()));
        assertEquals("remote", Files.readString(new File(TestEnv.HOME, "doko_2025-01-02_20-00-00.csv").toPath()));
        // Both files are removed from the shared gamestats folder.
        new File(TestEnv.HOME, "doko_2025-01-01_20-00-00.csv").delete();
        new File(TestEnv.HOME, "doko_2025-01-02_20-00-00.csv").delete();

        System.setProperty("gamestats.ftp.config", "target/none.properties");
        assertFalse(FTPSUpload.getInstance().runFTPupload(".csv"));
        assertFalse(FtpEnvironmentCheck.isAdminConfigured());
    }

    @Test
    void environmentCheckReadsThenCreatesAndTestsWriting() throws Exception {
        for (File f : new File[] { new File(root, "Incoming"), new File(root, "Outgoing") }) {
            // listFiles gives null for a missing folder, so an empty array is used instead.
            for (File child : f.listFiles() == null ? new File[0] : f.listFiles()) {
                child.delete();
            }
            f.delete();
        }
        System.setProperty("gamestats.ftp.config", settings.getPath());
        assertTrue(FtpEnvironmentCheck.isAdminConfigured());
        List<String> lines = new ArrayList<>();
        FtpEnvironmentCheck.Result check = FtpEnvironmentCheck.run(new FtpEnvironmentCheck.Options(), lines::add);
        assertTrue(check.rendered.contains("/Incoming: fehlt"), check.rendered);
        assertFalse(new File(root, "Incoming").exists());
        // Each reported line reaches the callback, and rendered is those lines joined with
        // newlines plus a trailing newline.
        assertEquals(String.join("\n", lines) + "\n", check.rendered);

        FtpEnvironmentCheck.Options create = new FtpEnvironmentCheck.Options();
        create.create = true;
        create.writeTest = true;
        String out = FtpEnvironmentCheck.run(create, line -> { }).rendered;
        assertTrue(new File(root, "Incoming").isDirectory() && new File(root, "Outgoing").isDirectory());
        // users[0] is the text before the first "Benutzer ", so users[2] to users[4] are the
        // second to fourth user sections. These must write to Incoming, write to Outgoing, and
        // fail to write to Incoming, in that order.
        String[] users = out.split("Benutzer ");
        assertTrue(users[2].contains("Anmeldung ok") && users[2].contains("/Incoming: beschreibbar"), out);
        assertTrue(users[3].contains("Anmeldung ok") && users[3].contains("/Outgoing: beschreibbar"), out);
        assertTrue(users[4].contains("/Incoming: nicht beschreibbar"), out);
    }
}
