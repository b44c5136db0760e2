/*
 * Covers the placement board and its helpers. The board must list players by descending total, and
 * dealer patterns for five to seven players must give the dealer a zero and sum to four. Players
 * who left are tracked in the sheet, and the picture template and player pictures are read from
 * the test home folder. The theme toggle must be written to its properties file. The database is
 * prepared once for the class through TestEnv.db.
 */
package view;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JLabel;

import org.junit.jupiter.api.Test;

import controller.Controller;
import model.GameModel;
import model.Sheet;
import support.TestEnv;
import util.DealerPatternUtil;
import util.PlatzierungFileManager;
import util.PlatzierungUtil;
import util.PlayerImageLoader;
import util.ui.GameStatsTheme;

class PlatzierungTest {

    @org.junit.jupiter.api.BeforeAll
    static void database() {
        TestEnv.db();
    }

    /**
     * Collects visible HTML labels depth-first. Each tag becomes a space and runs of whitespace
     * collapse to one, so <html><b>DEF</b> 20</html> becomes "DEF 20".
     */
    private static void labels(Container c, List<String> out) {
        for (Component child : c.getComponents()) {
            if (child instanceof JLabel && child.isVisible() && ((JLabel) child).getText() != null
                    && ((JLabel) child).getText().startsWith("<html")) {
                out.add(((JLabel) child).getText().replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim());
            }
            if (child instanceof Container) {
                labels((Container) child, out);
            }
        }
    }

    @Test
    void boardShowsPlayersOrderedByTotal() throws Exception {
        TestEnv.db();
        Sheet sheet = TestEnv.freshSheet("ABC", "DEF", "GHI", "JKL");
        GameModel model = new GameModel();
        List<String> shown = new ArrayList<>();
        TestEnv.edt(() -> {
            Platzierung board = Platzierung.getInstance();
            board.setModelAndController(model, new Controller(model));
            // Totals go into row 0, columns 1 to 4, one per player. Sorted descending, they give
            // DEF 20, ABC 5, JKL 0, GHI -7.
            int[] totals = { 5, 20, -7, 0 };
            for (int i = 0; i < totals.length; i++) {
                sheet.setValueAt(String.valueOf(totals[i]), 0, i + 1);
            }
            board.aktualisierePlatzierung(1, 4);
            labels(board, shown);
        });
        assertEquals(List.of("DEF 20", "ABC 5", "JKL 0", "GHI -7"), shown);

        for (int n = 5; n <= 7; n++) {
            for (int dealer = 0; dealer < n; dealer++) {
                // For every dealer position with 5 to 7 players, the dealer's slot must be 0 and
                // the whole pattern must sum to four.
                int[] pattern = DealerPatternUtil.findGeberPattern(dealer, n);
                assertEquals(0, pattern[dealer], "dealer sits out with " + n);
                assertEquals(4, java.util.Arrays.stream(pattern).sum());
            }
        }
        // With five players and dealer 1, only slot 1 is 0. With three players and dealer 0, all
        // three slots are 1, so nobody sits out.
        assertArrayEquals(new int[] { 1, 0, 1, 1, 1 }, DealerPatternUtil.findGeberPattern(1, 5));
        assertArrayEquals(new int[] { 1, 1, 1 }, DealerPatternUtil.findGeberPattern(0, 3));
        int[] array = { 1, 2, 3, 4 };
        // Rotating by one moves the last element to the front: 1,2,3,4 becomes 4,1,2,3.
        PlatzierungUtil.rotateArray(array, 1);
        assertArrayEquals(new int[] { 4, 1, 2, 3 }, array);
        // A null entry before the match doesn't stop the search, and a null array gives -1 instead
        // of an exception.
        assertEquals(2, PlatzierungUtil.findIndex(new String[] { "A", null, "B" }, "B"));
        assertEquals(-1, PlatzierungUtil.findIndex(null, "B"));
    }

    @Test
    void playerLeftIsMarkedAndCleared() {
        Sheet sheet = new GameModel().getSheet();
        sheet.restoreColumnNamesToInit();
        sheet.createNewAbrechnungsblatt();
        sheet.getColumnModel().getColumn(2).setHeaderValue("DEF");
        // The first toggle marks the player as left and returns true; the later toggle clears the
        // mark and returns false.
        assertTrue(sheet.togglePlayerLeft("DEF"));
        sheet.recordPlayerLeftExitRow("DEF", 7);
        assertTrue(sheet.isPlayerLeft("DEF"));
        // The exit row is keyed by the lower-cased name, and column B10 of row 0 holds it as
        // name,row.
        assertEquals(7, sheet.getLeftPlayerExitRows().get("def"));
        assertTrue(String.valueOf(sheet.getValueAt(0, Sheet.SheetColumns.B10.getIndex())).contains("def,7"));
        assertFalse(sheet.togglePlayerLeft("DEF"));
        assertFalse(sheet.isPlayerLeft("DEF"));
    }

    @Test
    void pictureTemplateIsCopiedToTheUserFolder() throws Exception {
        File vorlage = new File(TestEnv.HOME, "vorlage.png");
        // Deleted first so the copy has to write the file again; the image read back must be 136
        // by 180.
        vorlage.delete();
        PlatzierungFileManager.copyPicVorlageToUserFolder();
        BufferedImage image = ImageIO.read(vorlage);
        assertEquals(136, image.getWidth());
        assertEquals(180, image.getHeight());
    }

    @Test
    void savedPlayerPictureIsLoadedElsePlaceholder() throws Exception {
        TestEnv.HOME.mkdirs();
        BufferedImage picture = new BufferedImage(136, 180, BufferedImage.TYPE_INT_RGB);
        // A blank picture is saved as abc.png, and the loader must find it for player ABC by the
        // lower-cased name.
        ImageIO.write(picture, "png", new File(TestEnv.HOME, "abc.png"));
        ClassLoader cl = getClass().getClassLoader();
        ImageIcon icon = PlayerImageLoader.loadPlayerIcon("ABC", cl);
        assertEquals(136, icon.getIconWidth());
        assertTrue(icon.getDescription().endsWith("gamestats/abc.png"), icon.getDescription());
        // Turning the description into a URL checks that it is a well-formed URI.
        new java.net.URI(icon.getDescription()).toURL();
        // A player with no saved picture gets the bundled unknown.png.
        ImageIcon unknown = PlayerImageLoader.loadPlayerIcon("Spieler 3", cl);
        assertNotNull(unknown);
        assertTrue(unknown.getDescription().endsWith("resources/pics/unknown.png"), unknown.getDescription());
    }

    @Test
    void themeToggleIsSaved() throws Exception {
        GameStatsTheme theme = GameStatsTheme.getInstance();
        boolean before = theme.isDarkTheme();
        TestEnv.edt(theme::toggleTheme);
        assertNotEquals(before, theme.isDarkTheme());
        // The setting is read back from the working directory; the second toggle restores the
        // theme the test started with.
        String saved = java.nio.file.Files.readString(new File("gamestats_theme.properties").toPath());
        assertTrue(saved.contains("darkTheme=" + !before), saved);
        TestEnv.edt(theme::toggleTheme);
    }
}
