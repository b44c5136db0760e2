/*
 * Exercises the AI game commenter end to end, plus its state context and event detector in
 * isolation. One shared commenter gets a listener that appends every state, timer and mode
 * callback as a text tag to a list, which tests clear and search. game fills a sheet row,
 * freshSheet starts a clean four-player sheet, and saved reads the serialized history file the
 * commenter writes.
 */
package util.ai.commentgeneration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JFrame;
import javax.swing.JList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import controller.TableLogic;
import model.Sheet;
import support.TestEnv;
import util.ai.commentgeneration.state.CommentStateContext;
import util.ai.commentgeneration.state.EnabledState;
import view.MenuBar;

class CommenterTest {

    private static final File HISTORY = new File(TestEnv.HOME, "ai_comment_history.ser");
    private static AIGameCommenter commenter;
    /**
     * Copy-on-write so the test thread can search the list while callbacks append to it from other
     * threads.
     */
    private static final List<String> events = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        TestEnv.openAi();
        TestEnv.mainWindow();
        commenter = AIGameCommenter.getInitializedInstance();
        commenter.addListener(new AIGameCommenterListener() {
            public void onCommenterStateChanged(boolean enabled) {
                events.add("state " + enabled);
            }

            public void onCommenterTimerStateChanged(boolean running) {
                events.add("timer " + running);
            }

            public void onCommentModeChanged(String mode) {
                events.add("mode " + mode);
            }
        });
    }

    /**
     * Writes "x" into player columns 1..n where the score entry is positive and blank otherwise,
     * sets column 9 to "2", then recalculates on the EDT; game(1, 1, 1, 0, 0) marks the first two
     * players of row 1 as winners.
     */
    private static void game(int row, int... scores) throws Exception {
        Sheet sheet = Sheet.getInstance();
        TestEnv.edt(() -> {
            for (int i = 0; i < scores.length; i++) {
                sheet.setValueAt(scores[i] > 0 ? "x" : "", row, i + 1);
            }
            sheet.setValueAt("2", row, 9);
            TableLogic.getInstance().aktualisiereSheet();
        });
    }

    /**
     * Writes "4" into row 0 column 9 and resets the commenter so saved history from earlier tests
     * cannot leak in.
     */
    private static void freshSheet() throws Exception {
        Sheet sheet = TestEnv.freshSheet("MAK", "DOC", "GHI", "JKL");
        TestEnv.edt(() -> sheet.setValueAt("4", 0, 9));
        commenter.resetForNewSheet();
    }

    /**
     * Deserializes the whole file as one list and throws if the file is absent or still being
     * written; safeSaved turns that into an empty list while polling.
     */
    @SuppressWarnings("unchecked")
    private static List<CommentEntry> saved() throws Exception {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(HISTORY))) {
            return (List<CommentEntry>) in.readObject();
        }
    }

    @Test
    void menuSwitchesCommentsOffAndOn() throws Exception {
        freshSheet();
        events.clear();
        TestEnv.edt(() -> MenuBar.getInstance().getMenu10F().doClick());
        assertFalse(commenter.isEnabled());
        assertTrue(events.contains("state false"));
        game(1, 1, 1, 0, 0);
        // A fixed pause gives a timer the chance to start; its absence then proves the disabled
        // commenter ignored the finished game.
        Thread.sleep(300);
        assertFalse(events.contains("timer true"), events.toString());
        TestEnv.edt(() -> MenuBar.getInstance().getMenu10E().doClick());
        assertTrue(commenter.isEnabled());
        assertTrue(events.contains("state true"));
    }

    @Test
    void secondGameGetsASpokenAndSavedComment() throws Exception {
        freshSheet();
        long speechBefore = TestEnv.speechRequests();
        game(1, 1, 1, 0, 0);
        TestEnv.waitFor(() -> events.contains("timer true"), 3000);
        // The second game is entered nine seconds after the first game's timer started.
        Thread.sleep(9000);
        game(2, 0, 1, 1, 0);
        // safeSaved is used because the file can exist before it is complete; up to 20 seconds are
        // allowed for the comment to be produced and saved.
        TestEnv.waitFor(() -> HISTORY.isFile() && !safeSaved().isEmpty(), 20000);
        CommentEntry entry = saved().get(saved().size() - 1);
        assertTrue(entry.toString().contains("[Modell: gpt-4.1-mini]"), entry.toString());
        // Row 2 marks DOC and GHI as winners of a game worth 2, which the entry must report as "+2
        // Punkte"; after two games the next one is #3.
        assertTrue(entry.toString().contains("DOC und GHI haben gewonnen (+2 Punkte)"), entry.toString());
        assertTrue(entry.toString().contains("Im nächsten Spiel (Spiel #3)"), entry.toString());
        TestEnv.waitFor(() -> TestEnv.speechRequests() > speechBefore, 15000);

        // The empty EDT task after the click waits until the work the click queued has run, before
        // windows are searched.
        TestEnv.edt(() -> MenuBar.getInstance().getMenu10H().doClick());
        TestEnv.edt(() -> { });
        JFrame window = null;
        for (java.awt.Window w : java.awt.Window.getWindows()) {
            if (w instanceof JFrame && "KI-Kommentare".equals(((JFrame) w).getTitle()) && w.isShowing()) {
                window = (JFrame) w;
            }
        }
        StringBuilder text = new StringBuilder();
        for (JList<?> list : TestEnv.find(window, JList.class)) {
            for (int i = 0; i < list.getModel().getSize(); i++) {
                text.append(list.getModel().getElementAt(i));
            }
        }
        assertTrue(text.toString().contains("haben gewonnen"), text.toString());
        // a new manager reads the saved list back and saves it again with its own entry
        int before = saved().size();
        new CommentHistoryManager(commenter, null, null, null, null).addToHistory("Neu", true);
        assertEquals(before + 1, saved().size());

        // Reset deletes the history file but leaves the commenter enabled, and the open window's
        // lists must empty once the EDT processes the change.
        commenter.resetForNewSheet();
        assertFalse(HISTORY.exists());
        assertTrue(commenter.isEnabled());
        TestEnv.edt(() -> { });
        StringBuilder after = new StringBuilder();
        for (JList<?> list : TestEnv.find(window, JList.class)) {
            after.append(list.getModel().getSize());
        }
        // Sizes of all found lists are concatenated, so "0" means exactly one list was found and
        // it is empty.
        assertEquals("0", after.toString());
        TestEnv.edt(window::dispose);
    }

    private static List<CommentEntry> safeSaved() {
        try {
            return saved();
        } catch (Exception e) {
            return List.of();
        }
    }


    @Test
    void statesToggleAndReportEnabled() {
        // The context starts enabled and each toggle flips it. ensureEnabled returns true when it
        // had to switch the context back on and false when it was already on; the double toggle
        // afterwards confirms it left the context enabled.
        CommentStateContext context = new CommentStateContext(new EnabledState(), null);
        context.toggle();
        assertFalse(context.isEnabled());
        assertTrue(context.ensureEnabled());
        context.toggle();
        context.toggle();
        assertTrue(context.isEnabled());
        assertFalse(context.ensureEnabled());
    }

    /**
     * Builds a GameState with the given totals and last-game changes plus empty, mutable matchup
     * and profile maps that tests fill in.
     */
    private static GameState state(Map<String, Integer> scores, Map<String, Integer> changes) {
        GameState s = new GameState();
        s.setCurrentScores(scores);
        s.setLastGameChanges(changes);
        s.setPlayerMatchups(new HashMap<>());
        s.setPlayerProfiles(new HashMap<>());
        return s;
    }

    @Test
    void eventDetectorFindsEachEvent() {
        EventDetector detector = new EventDetector();
        AIConfig all = new AIConfig(AIGameCommenter.CommentMode.SIMPLE_GAME_REPORT, 3, EnumSet.allOf(GameEvent.class), true);
        // Baseline: A leads with 10, B is at 0 and C trails at -10; change is a 20-point swing
        // from A to B.
        GameState before = state(Map.of("A", 10, "B", 0, "C", -10), Map.of());
        Map<String, Integer> change = Map.of("A", -20, "B", 20);

        // Unchanged totals with a small ±2 change report nothing, and so does a state whose score
        // map holds different players than the baseline.
        GameState neutral = state(Map.of("A", 10, "B", 0, "C", -10), Map.of("A", 2, "B", -2));
        assertEquals(List.of(), detector.analyzeGameChanges(before, neutral, all));
        assertEquals(List.of(), detector.analyzeGameChanges(before, state(Map.of("A", 1), Map.of()), all));

        // B takes the lead from A (20 against -10, after 0 against 10), which alone yields
        // GAME_CHANGING_ROUND.
        GameState leader = state(Map.of("A", -10, "B", 20, "C", -10), change);
        assertEquals(List.of(GameEvent.GAME_CHANGING_ROUND), detector.analyzeGameChanges(before, leader, all));

        GameState rivals = state(Map.of("A", 10, "B", 0, "C", -10), change);
        rivals.getPlayerMatchups().put("B", Map.of("A", 2));
        rivals.getPlayerMatchups().put("A", Map.of("B", 1));
        assertEquals(List.of(GameEvent.PLAYER_RIVALRY), detector.analyzeGameChanges(before, rivals, all));

        GameState nemesis = state(Map.of("A", 10, "B", 0, "C", -10), change);
        PlayerProfile a = new PlayerProfile("A");
        // Three encounters of A with B recorded as true are enough for PLAYER_NEMESIS; with
        // nemesis and rivalry disabled in the config, the same state reports nothing.
        for (int i = 0; i < 3; i++) {
            a.recordOpponentEncounter("B", true);
        }
        nemesis.getPlayerProfiles().put("A", a);
        assertTrue(detector.analyzeGameChanges(before, nemesis, all).contains(GameEvent.PLAYER_NEMESIS));
        AIConfig noNemesis = new AIConfig(AIGameCommenter.CommentMode.SIMPLE_GAME_REPORT, 3,
                EnumSet.complementOf(EnumSet.of(GameEvent.PLAYER_NEMESIS, GameEvent.PLAYER_RIVALRY)), true);
        assertEquals(List.of(), detector.analyzeGameChanges(before, nemesis, noNemesis));

        GameState rhythm = state(Map.of("A", 10, "B", 0, "C", -10), change);
        PlayerProfile b = new PlayerProfile("B");
        b.addGameResult(2, true);
        b.addGameResult(-2, false);
        b.addGameResult(2, true);
        b.addGameResult(-2, false);
        rhythm.getPlayerProfiles().put("B", b);
        assertEquals(List.of(GameEvent.GAME_RHYTHM), detector.analyzeGameChanges(before, rhythm, all));

        // POINT_DISTRIBUTION fires both for a very close spread (2 to -2) and a very wide one (150
        // to -10), each compared with identical totals so no other event can fire.
        GameState even = state(Map.of("A", 2, "B", 0, "C", -2), change);
        GameState uneven = state(Map.of("A", 150, "B", 0, "C", -10), change);
        assertEquals(List.of(GameEvent.POINT_DISTRIBUTION), detector.analyzeGameChanges(state(Map.of("A", 2, "B", 0, "C", -2), Map.of()), even, all));
        assertEquals(List.of(GameEvent.POINT_DISTRIBUTION), detector.analyzeGameChanges(state(Map.of("A", 150, "B", 0, "C", -10), Map.of()), uneven, all));
    }
}
