/*
 * Tests of the shared Sheet singleton: a new sheet's layout, choosing nicks in headers,
 * recalculation and header tooltips, spreading Bock marks to later rows, saving and reloading a
 * CSV file, and deleting rows. Further tests cover skipping a dealer who left, the SessionStats
 * tab, and games entered from JSON through VoiceMessageOrder. Because every test uses the same
 * instance, each starts by preparing the database, resetting to a new sheet and clearing its
 * transient state.
 */
package model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.table.JTableHeader;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import controller.TableLogic;
import controller.VoiceMessageOrder;
import model.sqlite.SpielerEntity;
import support.TestEnv;
import view.SheetHeader.ColumnHeaderToolTips;
import view.centerTabs.SessionStats;

class SheetTest {

    @org.junit.jupiter.api.BeforeAll
    static void database() {
        TestEnv.db();
    }

    private final Sheet sheet = Sheet.getInstance();

    @BeforeEach
    void freshSheet() throws Exception {
        TestEnv.db();
        TestEnv.freshSheet();
        sheet.resetTransientState();
    }

    /**
     * Trimmed cell text with null shown as the empty string, so assertions compare plain strings.
     */
    private String cell(int row, int col) {
        Object v = sheet.getValueAt(row, col);
        return v == null ? "" : v.toString().trim();
    }

    private void set(int row, int col, Object value) throws Exception {
        TestEnv.edt(() -> sheet.setValueAt(value, row, col));
        // The empty runnable returns only after work that the write queued on the event thread has
        // run.
        TestEnv.edt(() -> { });
    }

    @Test
    void newSheetHasNumberingMetadataAndAShownHeader() throws Exception {
        JScrollPane pane = new JScrollPane(sheet);
        TestEnv.edt(() -> sheet.initSheet(false));
        // initSheet must install the sheet's header as the scroll pane's column header.
        assertSame(sheet.getTableHeader(), pane.getColumnHeader().getView());
        sheet.createNewAbrechnungsblatt();
        // Row 0 is the sum row: Ʃ in columns 0 and 10, 5 players in column 9 and Doppelkopf as
        // type in column 23. Rows 1 to 100 are numbered in column 0.
        assertEquals("Ʃ", cell(0, 0));
        assertEquals("Ʃ", cell(0, 10));
        assertEquals("5", cell(0, 9));
        assertEquals("Doppelkopf", cell(0, 23));
        assertEquals("1", cell(1, 0));
        assertEquals("100", cell(100, 0));
        assertEquals("", cell(1, 1));
        assertEquals("SP1", sheet.getColumnModel().getColumn(1).getHeaderValue());
    }

    @Test
    void headerSelectorSetsNickAndHidesItFromOtherColumns() throws Exception {
        SpielerEntity a = new SpielerEntity();
        a.setNickname("MAK");
        SpielerEntity b = new SpielerEntity();
        b.setNickname("DOC");
        HeaderSelector selector = new HeaderSelector(sheet, List.of(a, b));
        // Creating the selector adds the given nicks to the header editor's player list.
        assertTrue(sheet.getHeaderEditorHelper().getPlayerList().contains("MAK"));
        TestEnv.edt(() -> selector.choose(1, "MAK"));
        assertEquals("MAK", sheet.getColumnModel().getColumn(1).getHeaderValue());
        assertEquals("MAK", sheet.getColumnNames()[1]);
        // A nick chosen for column 1 is no longer offered for column 2, while column 1 still
        // offers it.
        assertEquals(List.of("DOC"), selector.availableNicks(2));
        assertEquals(List.of("MAK", "DOC"), selector.availableNicks(1));
        assertTrue(sheet.getSortedSpielerResults().containsKey("MAK"));
    }

    @Test
    void gamesAreRecalculatedAndTheHeaderGetsTooltips() throws Exception {
        set(0, 9, "4");
        set(1, 11, "1");
        set(1, 12, "1");
        set(1, 9, "3");
        set(1, 1, "x");
        set(1, 2, "x");
        // With 4 players, game value 3 and B1 and B2 set in row 1, Böcke in column 10 is 2. The
        // value 3 x 2^2 = 12 lands in column 8 and in the marked columns 1 and 2, unmarked column
        // 3 stays empty, and the sum row shows 12.
        TestEnv.edt(() -> TableLogic.getInstance().aktualisiereSheet());
        assertEquals("2", cell(1, 10));
        assertEquals("12", cell(1, 8));
        assertEquals("12", cell(1, 1));
        assertEquals("12", cell(1, 2));
        assertEquals("", cell(1, 3));
        assertEquals("12", cell(0, 1));
        set(0, 9, "9");
        TestEnv.edt(() -> TableLogic.getInstance().aktualisiereSheet());
        // A player count of 9 is not kept; after recalculation row 0 column 9 shows 5 again.
        assertEquals("5", cell(0, 9));

        JTableHeader header = sheet.getTableHeader();
        TestEnv.edt(() -> {
            Rectangle r = header.getHeaderRect(1);
            for (var l : header.getMouseMotionListeners()) {
                if (l instanceof ColumnHeaderToolTips) {
                    // A synthetic mouse move two pixels inside column 1's header rectangle goes to
                    // the ColumnHeaderToolTips listener, which must set the header tooltip to "Col
                    // 1".
                    l.mouseMoved(new MouseEvent(header, MouseEvent.MOUSE_MOVED, 0, 0, r.x + 2, r.y + 2, 0, false));
                }
            }
        });
        assertEquals("Col 1", header.getToolTipText());
    }

    @Test
    void bockValueIsDistributedOverTheNextDealers() throws Exception {
        set(0, 9, "5");
        set(2, 11, "1");
        TestEnv.edt(() -> { });
        // With 5 players, a Bock set in row 2 column 11 is copied to rows 2 to 6, five rows in
        // all. Row 7 stays empty, and Böcke in row 2 becomes 1.
        for (int row = 2; row <= 6; row++) {
            assertEquals("1", cell(row, 11), "row " + row);
        }
        assertEquals("", cell(7, 11));
        assertEquals("1", cell(2, 10));
    }

    @Test
    void savedFileLoadsBackWithSameHeadersAndCells() throws Exception {
        TestEnv.freshSheet("ABC", "DEF", "GHI", "JKL");
        set(3, 9, "7");
        set(3, 23, "Normal");
        File file = new File(TestEnv.HOME, "doko_2024-04-01_19-00-00.csv");
        FileAction.getInstance().saveTableToFile(file.getPath());
        String first = java.nio.file.Files.readAllLines(file.toPath()).get(0);
        assertTrue(first.startsWith("Nr;ABC;DEF;GHI;JKL;SP5"), first);
        assertEquals(102, java.nio.file.Files.readAllLines(file.toPath()).size());

        sheet.restoreColumnNamesToInit();
        sheet.createNewAbrechnungsblatt();
        TestEnv.edt(() -> FileAction.loadTableFromFileList(List.of(file)));
        TestEnv.waitFor(() -> "ABC".equals(sheet.getColumnModel().getColumn(1).getHeaderValue()), 10000);
        TestEnv.edt(() -> { });
        assertEquals("7", cell(3, 9));
        assertEquals("Normal", cell(3, 23));
        assertEquals("JKL", sheet.getColumnModel().getColumn(4).getHeaderValue());
        // the load saves the sheet to the database in the background
        TestEnv.waitFor(() -> new model.sqlite.SessiontableEntityImpl().getEntryByGameSession("0000001." + file.getName()) == 102, 10000);
    }

    @Test
    void deletingARowMovesLaterRowsUp() throws Exception {
        set(1, 9, "2");
        set(2, 9, "3");
        // Deleting row 1 moves row 2's value up, leaves row 2 empty and keeps the numbering; the
        // sum row 0 cannot be deleted.
        TestEnv.edt(() -> assertTrue(sheet.deletePlayerRow(1)));
        TestEnv.edt(() -> { });
        assertEquals("3", cell(1, 9));
        assertEquals("", cell(2, 9));
        assertEquals("1", cell(1, 0));
        assertFalse(sheet.deletePlayerRow(0));
    }

    @Test
    void emptyRowOfALeftDealerIsSkipped() throws Exception {
        TestEnv.freshSheet("ABC", "DEF", "GHI", "JKL", "MNO");
        sheet.togglePlayerLeft("DEF");
        // with five players row 2 is dealt by column 2 (DEF)
        int[] next = new int[1];
        // Row 2 is filled with 0 in columns 8 to 10 and the next row, 3, is returned; row 4 comes
        // back unchanged.
        TestEnv.edt(() -> next[0] = TableLogic.getInstance().applyLeftDealerSkipIfNeeded(2));
        assertEquals(3, next[0]);
        assertEquals("0", cell(2, 8));
        assertEquals("0", cell(2, 9));
        assertEquals("0", cell(2, 10));
        assertEquals(4, TableLogic.getInstance().applyLeftDealerSkipIfNeeded(4));
    }

    @Test
    void sessionStatsFollowTheSheetFromAnyThread() throws Exception {
        TestEnv.freshSheet("ABC", "DEF", "GHI", "JKL");
        set(0, 9, "4");
        set(1, 9, "2");
        set(1, 1, "x");
        TestEnv.edt(() -> TableLogic.getInstance().aktualisiereSheet());
        // Called from a worker thread, the refresh reposts itself to the event thread; the empty
        // edt call after join waits for that rebuild.
        Thread worker = new Thread(() -> SessionStats.getInstance().aktualisiereSessionStats());
        worker.start();
        worker.join();
        TestEnv.edt(() -> { });
        SessionStats stats = SessionStats.getInstance();
        assertEquals(4, stats.getRowCount());
        assertEquals("ABC", stats.getValueAt(0, 0));
        // Four player columns give four rows. ABC, marked in row 1 with value 2 and no Böcke, gets
        // 2 x 2^0 = 2 points from the sum row.
        assertEquals(2, stats.getValueAt(0, 1));
        assertFalse(stats.isCellEditable(0, 0));
    }

    @Test
    void approvedGameJsonIsEnteredAndRejectedOnesLeaveTheSheet() throws Exception {
        TestEnv.freshSheet("MAK", "DOC", "GHI", "JKL");
        set(0, 9, "4");
        // An approved create order worth 32 for MAK and DOC fills row 1's value, both player cells
        // and the type. With Boecke 1 it also leaves a value in row 2 column 11.
        JSONObject game = new JSONObject("{\"Action\":\"create\",\"approved\":\"yes\",\"Spieltyp\":\"Normal\",\"Spielwert\":\"32\","
                + "\"Spieler1\":\"MAK\",\"Spieler2\":\"DOC\",\"Boecke\":1}");
        new VoiceMessageOrder(game, 0).run();
        TestEnv.edt(() -> { });
        assertEquals("32", cell(1, 9));
        assertEquals("32", cell(1, 1));
        assertEquals("32", cell(1, 2));
        assertEquals("Normal", cell(1, 23));
        assertNotNull(sheet.getValueAt(2, 11));
        game.put("approved", "no");
        // Unapproved orders and orders naming an unknown nick throw IllegalArgumentException and
        // write nothing to row 2.
        assertThrows(IllegalArgumentException.class, () -> new VoiceMessageOrder(game, 0).run());
        JSONObject unknown = new JSONObject(game.toString()).put("approved", "yes").put("Spieler1", "XYZ");
        assertThrows(IllegalArgumentException.class, () -> new VoiceMessageOrder(unknown, 0).run());
        assertEquals("", cell(2, 9));
        new VoiceMessageOrder(new JSONObject("{\"Action\":\"delete\",\"approved\":\"yes\"}"), 0).run();
    }
}
