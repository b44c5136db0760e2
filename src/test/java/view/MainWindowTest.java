/*
 * Drives the one main window that TestEnv.mainWindow opens for the whole class. Tests check its
 * title, tab order and menu text, and click menu items and window buttons on the event thread.
 * They then inspect the windows, dialogs, captured console output and painted pixels that result.
 * The close test runs CloseButtonMain in a separate JVM, so the program can exit without ending
 * the test run. All tests share the singleton window, menu, sheet and Center, so most toggling
 * tests click twice or reset the state afterwards.
 */
package view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;

import org.apache.logging.log4j.core.LoggerContext;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import model.Sheet;
import support.TestEnv;
import view.centerTabs.KiTerminal;
import view.centerTabs.PointsHistoryChart;
import view.centerTabs.Regeln;

class MainWindowTest {

    private static MainFenster window;
    private static MenuBar menu;

    @BeforeAll
    static void open() throws Exception {
        window = TestEnv.mainWindow();
        menu = MenuBar.getInstance();
    }


    /**
     * Returns the first AbstractButton in the window whose text equals the label; orElseThrow
     * fails the test when no button matches.
     */
    private static AbstractButton button(String text) {
        return TestEnv.find(window, AbstractButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().orElseThrow();
    }

    @Test
    void windowComesUpWithTitleChipsAndTabs() {
        assertTrue(window.isUndecorated());
        assertTrue(window.titleLabel.getText().startsWith("© ingenious gameStats by Jan Muster (Version 2.4.191 - 08/2026)"));
        JTabbedPane tabs = Center.getInstance().getTabpane();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.add(tabs.getTitleAt(i));
        }
        assertEquals(List.of("Spielblatt", "SessionStats", "Punkteverlauf", "Hall Of Fame", "Regeln", "KI-Bilder/Statistiken",
                "Chat mit KI-Uwe", "Agent Reports"), titles);
        StringBuilder text = new StringBuilder();
        TestEnv.collectText(menu, text);
        // The full collected text is passed as the message, so a failure shows what the menu
        // actually contains.
        assertTrue(text.toString().contains("API: "), text.toString());
    }

    @Test
    void minimizeAndMaximizeButtons() throws Exception {
        // One click switches this button's text to the second glyph. The click back to the first
        // glyph is only tested where the toolkit supports MAXIMIZED_BOTH.
        AbstractButton max = button("\u25a1");
        TestEnv.edt(max::doClick);
        assertEquals("\u2750", max.getText());
        if (java.awt.Toolkit.getDefaultToolkit().isFrameStateSupported(Frame.MAXIMIZED_BOTH)) {
            TestEnv.edt(max::doClick);
            assertEquals("\u25a1", max.getText());
        }
        TestEnv.edt(() -> button("_").doClick());
        // Iconifying can finish after the click returns, so the state is polled for up to five
        // seconds. The window is then set back to NORMAL so later tests find it usable.
        TestEnv.waitFor(() -> window.getState() == Frame.ICONIFIED, 5000);
        TestEnv.edt(() -> window.setState(Frame.NORMAL));
    }

    @Test
    void closeButtonEndsTheProgramWithExitCodeZero() throws Exception {
        // The child gets its own user.home and API port, so its files and server socket don't
        // clash with this JVM's.
        File home = new File("target/testhome-child");
        home.mkdirs();
        // Uses the executable of the running JVM when its path is known, otherwise java from the
        // PATH; stdout and stderr are merged into target/child.log.
        Process child = new ProcessBuilder(ProcessHandle.current().info().command().orElse("java"), "-cp",
                System.getProperty("java.class.path"), "-Duser.home=" + home.getAbsolutePath(), "-Dgamestats.api.port=19081",
                CloseButtonMain.class.getName()).redirectErrorStream(true).redirectOutput(new File("target/child.log")).start();
        // waitFor returns false if the child is still running after 90 seconds, which fails the
        // test.
        assertTrue(child.waitFor(90, TimeUnit.SECONDS));
        String log = Files.readString(new File("target/child.log").toPath());
        // The child's log is passed as the message, so a wrong exit code shows what the child
        // printed.
        assertEquals(0, child.exitValue(), log);
        // Both shutdown lines must appear, showing that the X button went through the normal
        // shutdown, which includes stopping the API server.
        assertTrue(log.contains("GameStats ist beendet."), log);
        assertTrue(log.contains("API-Server wurde beim Beenden der Anwendung gestoppt."), log);
    }

    @Test
    void pointsHistoryDrawsOneLinePerPlayer() throws Exception {
        Sheet sheet = Sheet.getInstance();
        sheet.createNewAbrechnungsblatt();
        // Sets 4 in row 1, column 1 and, in column 2, 4 in row 1 and -2 in row 2, giving two score
        // series for the chart.
        TestEnv.edt(() -> {
            sheet.setValueAt("4", 1, 1);
            sheet.setValueAt("4", 2, 1);
            sheet.setValueAt("-2", 2, 2);
        });
        PointsHistoryChart chart = PointsHistoryChart.getInstance();
        // Painting into an off-screen image lets the test count pixels without the chart being on
        // screen.
        BufferedImage image = new BufferedImage(800, 500, BufferedImage.TYPE_INT_RGB);
        TestEnv.edt(() -> {
            chart.setSize(800, 500);
            chart.paint(image.getGraphics());
        });
        int blue = 0, red = 0;
        for (int x = 0; x < 800; x++) {
            for (int y = 0; y < 500; y++) {
                blue += image.getRGB(x, y) == Color.BLUE.getRGB() ? 1 : 0;
                red += image.getRGB(x, y) == Color.RED.getRGB() ? 1 : 0;
            }
        }
        // Only pixels that exactly equal Color.BLUE or Color.RED count; more than 50 of each means
        // both series were drawn.
        assertTrue(blue > 50 && red > 50, "blue " + blue + " red " + red);
    }

    @Test
    void rulesAreReadOnlyText() {
        assertFalse(Regeln.getInstance().isEditable());
        assertTrue(Regeln.getInstance().getText().contains("Spielwert = Spiel(er) x 2^Böcke"));
        assertTrue(Regeln.getInstance().getText().contains("Solo-Damen"));
    }

    @Test
    void galleryThumbnailOpensTheFullImage() throws Exception {
        List<JLabel> pics = TestEnv.find(KiTerminal.getInstance(), JLabel.class);
        assertEquals(7, pics.size());
        assertEquals(200, pics.get(0).getIcon().getIconWidth());
        int before = Window.getWindows().length;
        TestEnv.edt(() -> {
            JLabel pic = pics.get(0);
            // Instead of a real mouse click, a MOUSE_CLICKED event with click count 1 is passed
            // straight to every listener on the first thumbnail.
            for (var l : pic.getMouseListeners()) {
                l.mouseClicked(new MouseEvent(pic, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false));
            }
        });
        // A higher window count than the snapshot taken before the click shows that the full image
        // opened.
        assertTrue(Window.getWindows().length > before);
        for (Window w : Window.getWindows()) {
            // The image window is picked out as a showing JFrame, other than the main window,
            // exactly 400 pixels wide, and disposed so it doesn't leak into later tests.
            if (w instanceof JFrame && w.isShowing() && w != window && w.getWidth() == 400) {
                TestEnv.edt(w::dispose);
            }
        }
    }

    @Test
    void sheetViewToggles() throws Exception {
        boolean before = Center.getInstance().isVisible();
        // Each click on this menu item flips Center's visibility; the second click restores the
        // starting state.
        TestEnv.edt(() -> menu.getMenu4A().doClick());
        assertNotEquals(before, Center.getInstance().isVisible());
        TestEnv.edt(() -> menu.getMenu4A().doClick());
        assertEquals(before, Center.getInstance().isVisible());
    }

    @Test
    void clockWindowToggles() throws Exception {
        TestEnv.edt(() -> menu.getMenu5A().doClick());
        Window clock = null;
        for (Window w : Window.getWindows()) {
            // If several frames carry this title, the last one in the window list wins.
            if (w instanceof JFrame && "Uhr".equals(((JFrame) w).getTitle())) {
                clock = w;
            }
        }
        assertTrue(clock != null && clock.isShowing());
        // Copied into a local that is never reassigned, because the lambda below cannot capture
        // clock, which is assigned inside the loop.
        Window shown = clock;
        // Polled for up to five seconds until the clock frame measures 340 by 120.
        TestEnv.waitFor(() -> shown.getWidth() == 340 && shown.getHeight() == 120, 5000);
        TestEnv.edt(() -> menu.getMenu5A().doClick());
        assertFalse(clock.isShowing());
    }

    @Test
    void placementStripLeavesAndReturns() throws Exception {
        TestEnv.edt(() -> menu.getMenu4B().doClick());
        // The same menu item hides the header on the first click and shows it again on the second.
        assertFalse(Header.getInstance().isShowing());
        TestEnv.edt(() -> menu.getMenu4B().doClick());
        assertTrue(Header.getInstance().isShowing());
    }

    @Test
    void agentReportsMenuSelectsTheTab() throws Exception {
        TestEnv.edt(() -> menu.getMenu4E().doClick());
        JTabbedPane tabs = Center.getInstance().getTabpane();
        assertEquals("Agent Reports", tabs.getTitleAt(tabs.getSelectedIndex()));
        // Resets to the first tab so other tests find the default selection.
        TestEnv.edt(() -> tabs.setSelectedIndex(0));
    }

    @Test
    void scalingItemsRunWithoutError() throws Exception {
        // Restarted, the logging reads the shipped log4j2.xml again and writes to the console caught here.
        LoggerContext log = LoggerContext.getContext(false);
        // The real stdout is kept here so the finally block can restore it even if the click
        // throws.
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush is on so each println reaches the buffer straight away.
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            log.stop();
            log.start();
            TestEnv.edt(() -> menu.getMenu6B().doClick());
        } finally {
            System.setOut(console);
            // A second restart after stdout is restored points the logging back at the real
            // console for later tests.
            log.stop();
            log.start();
        }
        String text = printed.toString(StandardCharsets.UTF_8);
        // The captured output is echoed to the real console so it still appears in the build log.
        console.print(text);
        assertTrue(text.contains("ResolutionManager Konfiguration:\n  Erkanntes Profil: "), text);
        TestEnv.edt(() -> menu.getMenu6C().doClick());
        // After the second scaling item, the pause and an empty block on the event thread give
        // queued work time to run before the window is checked.
        Thread.sleep(1500);
        TestEnv.edt(() -> { });
        assertTrue(window.isShowing());
    }

    @Test
    void localIpDialog() throws Exception {
        String text = TestEnv.dialogText(() -> menu.getMenu12I().doClick());
        // (?s) lets .* span line breaks; the dialog must show either a dotted four-part IPv4
        // address or the no-address message.
        assertTrue(text.matches("(?s).*(\\d+\\.\\d+\\.\\d+\\.\\d+|Keine lokale IPv4-Adresse \\(nicht-loopback\\) gefunden).*"), text);
    }

    @Test
    void gameStatsFolderCannotBeOpenedHere() throws Exception {
        String text = TestEnv.dialogText(() -> menu.getMenu12J().doClick());
        // Either failure message is accepted, and the home folder must still exist afterwards.
        assertTrue(text.contains("Ordner konnte nicht geöffnet werden:") || text.contains("Ordner kann auf diesem System nicht geöffnet werden."), text);
        assertTrue(TestEnv.HOME.isDirectory());
    }

    @Test
    void downloadAdmintoolHandsTheAddressToTheBrowser() {
        // The UnsupportedOperationException thrown during the click reaches the test as the cause
        // of an InvocationTargetException.
        InvocationTargetException e = assertThrows(InvocationTargetException.class, () -> TestEnv.edt(() -> menu.getMenu12A().doClick()));
        assertTrue(e.getCause() instanceof UnsupportedOperationException, String.valueOf(e.getCause()));
    }

    @Test
    void missingAdmintoolIsReported() throws Exception {
        String text = TestEnv.dialogText(() -> menu.getMenu12B().doClick());
        assertTrue(text.startsWith("Datei nicht gefunden"), text);
        // The message must name the expected Admintool path under the test home folder.
        assertTrue(text.contains(new File(TestEnv.HOME, "Admintool/Admintool.exe").getPath()), text);
    }

    @Test
    void noticeIsShownAndDisposedAfterSevenSeconds() throws Exception {
        // The test-mode property is cleared only while userWarnung runs, so the notice is built as
        // outside test mode. It is set again in finally for the other tests.
        System.clearProperty("gamestats.testMode");
        try {
            TestEnv.edt(() -> Center.getInstance().userWarnung("Hallo Test", "green"));
        } finally {
            System.setProperty("gamestats.testMode", "true");
        }
        Window notice = null;
        for (Window w : Window.getWindows()) {
            // The last showing frame titled Hinweis! is taken as the notice.
            if (w instanceof JFrame && "Hinweis!".equals(((JFrame) w).getTitle()) && w.isShowing()) {
                notice = w;
            }
        }
        StringBuilder text = new StringBuilder();
        TestEnv.collectText(notice, text);
        assertTrue(text.toString().contains("KI-Uwe (42):"), text.toString());
        Window shown = notice;
        // Polls for up to nine seconds until the notice has closed by itself.
        TestEnv.waitFor(() -> !shown.isShowing(), 9000);
    }
}
