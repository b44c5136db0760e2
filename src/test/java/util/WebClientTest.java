/*
 * Tests two browser-facing helpers in the test home directory that TestEnv.db prepares. The first
 * test regenerates webclient.html and checks that the API base placeholder became a loopback URL
 * with the port NetworkUtil reports. The second opens the dashboard file chooser twice from the
 * test thread and finds each dialog by polling open windows. It cancels the first chooser, then
 * approves a file in the second and reads the resulting message.
 */
package util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import support.TestEnv;

class WebClientTest {

    @Test
    void webClientIsWrittenWithTheApiAddress() throws Exception {
        TestEnv.db();
        File page = new File(TestEnv.HOME, "webclient.html");
        // Deleting first ensures the read below sees only what this call writes; delete just
        // returns false when no file exists.
        page.delete();
        WebClientManager.getInstance().copyHtmlFileAndOpenBrowser();
        String html = Files.readString(page.toPath());
        assertTrue(html.contains("\"http://127.0.0.1:" + NetworkUtil.getInstance().getApiPort() + "\""));
        assertTrue(html.contains("/api/gamedata") && html.contains("/api/voice-command"));
        // The placeholder must be gone entirely, so a partial substitution fails even when the
        // port string is present.
        assertFalse(html.contains("__API_BASE__"));
    }

    /**
     * Polls for up to 10 seconds for a showing JDialog whose first content component is a
     * JFileChooser; the one-element array carries the match out of the lambda.
     */
    private static JFileChooser chooser() throws Exception {
        JFileChooser[] found = new JFileChooser[1];
        TestEnv.waitFor(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing() && ((JDialog) w).getContentPane().getComponentCount() > 0
                        && ((JDialog) w).getContentPane().getComponent(0) instanceof JFileChooser) {
                    found[0] = (JFileChooser) ((JDialog) w).getContentPane().getComponent(0);
                    return true;
                }
            }
            return false;
        }, 10000);
        return found[0];
    }

    @Test
    void dashboardChooserCancelledOrOpened() throws Exception {
        TestEnv.db();
        File dashboard = new File(TestEnv.HOME, "dashboard.html");
        Files.writeString(dashboard.toPath(), "<html></html>");
        JFrame owner = new JFrame();
        // Queued with invokeLater so the test thread does not wait on the dialog and can go on to
        // find it through chooser().
        SwingUtilities.invokeLater(() -> DashboardLauncher.openWithChooser(owner));
        JFileChooser first = chooser();
        assertTrue(first.getCurrentDirectory().getAbsolutePath().equals(TestEnv.HOME.getAbsolutePath()));
        assertTrue(first.getFileFilter().accept(dashboard));
        assertFalse(first.getFileFilter().accept(new File(TestEnv.HOME, "x.csv")));
        TestEnv.edt(first::cancelSelection);

        SwingUtilities.invokeLater(() -> DashboardLauncher.openWithChooser(owner));
        JFileChooser second = chooser();
        String message = TestEnv.dialogText(() -> {
            second.setSelectedFile(dashboard);
            second.approveSelection();
        });
        assertTrue(message.contains(dashboard.getAbsolutePath()), message);
        TestEnv.edt(owner::dispose);
    }
}
