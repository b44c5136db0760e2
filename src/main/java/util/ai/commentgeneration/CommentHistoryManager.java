/*
 * Keeps the AI comment history in three places. There is an in-memory list guarded by this
 * object's lock, a Swing list model changed only on the event thread, and a serialized file under
 * the user's home directory. The constructor loads the file, and addToHistory appends, trims to
 * MAX_HISTORY_SIZE and optionally saves. The history window is built lazily on first use.
 * resetForNewSheet empties both lists and can delete the file.
 */
package util.ai.commentgeneration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import model.Sheet;
import util.ai.tts.TTSEngine;

/**
 * Verlauf der KI-Kommentare: Liste, Fenster und gespeicherte Datei ai_comment_history.ser.
 */
public class CommentHistoryManager {

    private static final Logger logger = LogManager.getLogger(CommentHistoryManager.class);

    private final AIGameCommenter commenter;
    private final GameStateTracker tracker;
    private final CommentGenerator generator;
    private final Sheet sheet;
    private final TTSEngine tts;
    private final List<CommentEntry> history = new ArrayList<>();
    private final DefaultListModel<String> listModel = new DefaultListModel<>();
    private JFrame frame;
    private JList<String> list;

    public CommentHistoryManager(AIGameCommenter commenter, GameStateTracker tracker, CommentGenerator generator, Sheet sheet, TTSEngine tts) {
        this.commenter = commenter;
        this.tracker = tracker;
        this.generator = generator;
        this.sheet = sheet;
        this.tts = tts;
        loadHistory();
    }

    /**
     * Builds the path anew on each call: the gamestats folder inside the user.home directory.
     */
    static File historyFile() {
        return new File(new File(System.getProperty("user.home"), "gamestats"), "ai_comment_history.ser");
    }

    @SuppressWarnings("unchecked")
    private synchronized void loadHistory() {
        File file = historyFile();
        if (!file.isFile()) {
            return;
        }
        // A read error, an unknown class or content that is not a List is only logged. In that
        // case the history stays empty.
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            history.addAll((List<CommentEntry>) in.readObject());
            // The entries are copied before being handed to the event thread. This way the list
            // model fill does not read history while another thread changes it.
            List<CommentEntry> loaded = new ArrayList<>(history);
            SwingUtilities.invokeLater(() -> loaded.forEach(entry -> listModel.addElement(entry.toString())));
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            logger.warn("Kommentarverlauf konnte nicht gelesen werden: {}", e.getMessage());
        }
    }

    public void addToHistory(String text, boolean isComment) {
        addToHistory(text, isComment, null);
    }

    public synchronized void addToHistory(String text, boolean isComment, String modelId) {
        // Texts that are not comments get the prefix "[Hinweis] ". modelId may be null.
        CommentEntry entry = new CommentEntry(isComment ? text : "[Hinweis] " + text, modelId);
        history.add(entry);
        // The oldest entries are dropped from the front until the size limit holds. For example,
        // with a limit of 50, the 51st add removes index 0.
        while (history.size() > AIGameCommenter.MAX_HISTORY_SIZE) {
            history.remove(0);
        }
        if (AIGameCommenter.AUTO_SAVE_HISTORY) {
            saveHistory();
        }
        // The list model is trimmed separately on the event thread with the same limit, so it
        // mirrors the in-memory list. It scrolls to the newest entry only once the window has
        // created the list.
        SwingUtilities.invokeLater(() -> {
            listModel.addElement(entry.toString());
            while (listModel.size() > AIGameCommenter.MAX_HISTORY_SIZE) {
                listModel.remove(0);
            }
            if (list != null) {
                list.ensureIndexIsVisible(listModel.size() - 1);
            }
        });
    }

    /**
     * Runs only from addToHistory while the lock is held. It writes a copy of the whole list over
     * the file and creates the gamestats folder if needed. A failure is logged, not thrown.
     */
    private void saveHistory() {
        File file = historyFile();
        file.getParentFile().mkdirs();
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(new ArrayList<>(history));
        } catch (IOException e) {
            logger.error("Kommentarverlauf konnte nicht gespeichert werden: {}", e.getMessage());
        }
    }

    /**
     * Runs on the event thread. It creates the list and window on first call, so list stays null
     * until then.
     */
    private JFrame frame() {
        if (frame == null) {
            list = new JList<>(listModel);
            frame = new JFrame("KI-Kommentare");
            frame.add(new JScrollPane(list));
            frame.setSize(700, 400);
        }
        return frame;
    }

    public void showHistoryFrame() {
        SwingUtilities.invokeLater(() -> {
            frame().setVisible(true);
            // list is non-null here because frame() has just run.
            list.ensureIndexIsVisible(listModel.size() - 1);
        });
    }

    public void hideHistoryFrame() {
        SwingUtilities.invokeLater(() -> {
            if (frame != null) {
                frame.setVisible(false);
            }
        });
    }

    public void bringToFront() {
        SwingUtilities.invokeLater(() -> frame().toFront());
    }

    public synchronized void resetForNewSheet(boolean clearPersistentHistory) {
        history.clear();
        // Memory is cleared at once, but the list model is cleared later on the event thread. A
        // failed file delete is only logged.
        SwingUtilities.invokeLater(listModel::clear);
        if (clearPersistentHistory && historyFile().exists() && !historyFile().delete()) {
            logger.warn("Kommentarverlauf konnte nicht geloescht werden.");
        }
    }
}
