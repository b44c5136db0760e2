/*
 * Shows a modal dialog that lists saved sessions from the SQLite database and passes the one the
 * user picks to a callback. The constructor builds the data-access object, lays out the list and
 * buttons, and then starts a background fetch whose result fills the list model on the event
 * thread. Choosing a session with the Load button or a left double-click goes through triggerLoad,
 * which hands the session to the callback and disposes the dialog. If the data-access object
 * cannot be created, the dialog still opens, shows a no-connection status and never fetches.
 */
package view;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import model.sqlite.SessionOverview;
import model.sqlite.SessiontableEntityImpl;

import util.ui.ResolutionManager;

/**
 * Dialog zum Auswählen und Laden eines gespeicherten Blattes aus der SQLite-Datenbank.
 */
public class LoadSheetFromDbDialog extends JDialog {

    private static final long serialVersionUID = 1L;

    /**
     * Backs the list and is filled only in the worker's done(), which runs on the event thread;
     * every fetch clears it first.
     */
    private final DefaultListModel<SessionOverview> sessionListModel = new DefaultListModel<>();
    private final JList<SessionOverview> sessionList = new JList<>(sessionListModel);
    private final JLabel statusLabel = new JLabel("Lade Sessions...");
    private final JButton loadButton = new JButton("Laden");
    private final JButton refreshButton = new JButton("Aktualisieren");
    private final JButton cancelButton = new JButton("Abbrechen");

    /**
     * May be null; triggerLoad then just closes the dialog without passing anything on.
     */
    private final Consumer<SessionOverview> loadCallback;
    /**
     * Null when the constructor failed to create it; every fetch and every button-state check
     * tests for this.
     */
    private final SessiontableEntityImpl sessionDao;

    /**
     * Erzeugt einen neuen Dialog für das Laden gespeicherter Sessions.
     *
     * @param owner        Elternfenster
     * @param loadCallback Callback, das die ausgewählte Session erhält
     */
    public LoadSheetFromDbDialog(final Frame owner, final Consumer<SessionOverview> loadCallback) {
        // The dialog is modal, so while it is visible it blocks input to the owner until dispose()
        // is called.
        super(owner, "Blatt aus DB laden", true);
        this.loadCallback = loadCallback;
        SessiontableEntityImpl dao;
        // Any exception from creating the data-access object is swallowed and leaves it null,
        // which the rest of the dialog treats as having no database connection.
        try {
            dao = new SessiontableEntityImpl();
        } catch (Exception ex) {
            dao = null;
        }
        this.sessionDao = dao;

        // Must come after sessionDao is assigned, because initComponents reads it to decide
        // whether the buttons start disabled.
        initComponents();
        loadSessionsAsync();

        Dimension dialogSize = getDialogSize();
        setSize(dialogSize.width, dialogSize.height);
        setLocationRelativeTo(owner);
    }

    private void initComponents() {
        setLayout(new BorderLayout(10, 10));
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        sessionList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        sessionList.setCellRenderer(new SessionListRenderer());
        // Keeps the Load button enabled only while a row is selected and a data-access object
        // exists.
        sessionList.addListSelectionListener(e -> updateLoadButtonState());
        sessionList.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(final MouseEvent e) {
                // A left double-click loads the row under the selection through the same path as
                // the Load button.
                if (e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e)) {
                    triggerLoad();
                }
            }
        });

        add(new JScrollPane(sessionList), BorderLayout.CENTER);
        JPanel statusPanel = new JPanel(new BorderLayout());
        statusPanel.add(statusLabel, BorderLayout.WEST);
        add(statusPanel, BorderLayout.NORTH);

        loadButton.addActionListener(e -> triggerLoad());
        loadButton.setEnabled(false);
        refreshButton.addActionListener(e -> loadSessionsAsync());
        cancelButton.addActionListener(e -> dispose());

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttonPanel.add(refreshButton);
        buttonPanel.add(loadButton);
        buttonPanel.add(cancelButton);
        add(buttonPanel, BorderLayout.SOUTH);

        // Without a data-access object, loadSessionsAsync returns at once, so this status text
        // stays and Refresh stays disabled.
        if (sessionDao == null) {
            statusLabel.setText("Keine Verbindung zur Datenbank.");
            loadButton.setEnabled(false);
            refreshButton.setEnabled(false);
        }
    }

    /**
     * With no selection, it shows a hint and leaves the dialog open; otherwise the callback runs
     * on the event thread before the dialog is disposed.
     */
    private void triggerLoad() {
        SessionOverview selectedSession = sessionList.getSelectedValue();
        if (selectedSession == null) {
            JOptionPane.showMessageDialog(this,
                    "Bitte zuerst eine Session auswählen.",
                    "Hinweis",
                    JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        if (loadCallback != null) {
            loadCallback.accept(selectedSession);
        }
        dispose();
    }

    private void loadSessionsAsync() {
        if (sessionDao == null) {
            return;
        }
        // Disables Load and Refresh while the query runs so a second fetch cannot start; Cancel
        // stays usable.
        setControlsEnabled(false);
        statusLabel.setText("Lade Sessions...");

        new SwingWorker<List<SessionOverview>, Void>() {
            @Override
            protected List<SessionOverview> doInBackground() {
                // Runs off the event thread, so the query does not freeze the dialog.
                return sessionDao.getSessionOverviews();
            }

            @Override
            protected void done() {
                try {
                    // get() rethrows any failure from doInBackground wrapped in an exception,
                    // which lands in the catch block below.
                    List<SessionOverview> sessions = get();
                    // Clearing first makes Refresh replace the list instead of appending to it.
                    sessionListModel.clear();
                    for (SessionOverview session : sessions) {
                        sessionListModel.addElement(session);
                    }
                    if (sessions.isEmpty()) {
                        statusLabel.setText("Keine Sessions gefunden.");
                    } else {
                        statusLabel.setText(String.format("%d Sessions gefunden.", sessions.size()));
                        // Preselecting the first row lets Load work at once; the selection
                        // listener enables the button.
                        sessionList.setSelectedIndex(0);
                    }
                } catch (Exception ex) {
                    sessionListModel.clear();
                    statusLabel.setText("Fehler beim Laden.");
                    JOptionPane.showMessageDialog(LoadSheetFromDbDialog.this,
                            "Fehler beim Laden der Sessions: " + ex.getMessage(),
                            "Ladefehler",
                            JOptionPane.ERROR_MESSAGE);
                } finally {
                    // Runs on success and failure alike; after an error or an empty result no row
                    // is selected, so Load stays disabled and only Refresh comes back.
                    setControlsEnabled(true);
                }
            }
        }.execute();
    }

    /**
     * With enabled false both buttons turn off; with true, Load also needs a selected row.
     */
    private void setControlsEnabled(final boolean enabled) {
        boolean sessionAvailable = sessionDao != null;
        loadButton.setEnabled(enabled && sessionAvailable && sessionList.getSelectedIndex() >= 0);
        refreshButton.setEnabled(enabled && sessionAvailable);
    }

    private void updateLoadButtonState() {
        loadButton.setEnabled(sessionDao != null && sessionList.getSelectedIndex() >= 0);
    }

    /**
     * For example, the 1600x900 profile gives 360x270, UHD gives 960x720, and any other profile
     * gives 480x360, all in a 4:3 ratio.
     */
    private Dimension getDialogSize() {
        ResolutionManager.ResolutionProfile profile = ResolutionManager.getInstance().getCurrentProfile();
        return switch (profile) {
            case COMPACT_1600x900 -> new Dimension(360, 270);
            case UHD_3840x2160 -> new Dimension(960, 720);
            default -> new Dimension(480, 360);
        };
    }

    /**
     * Renderer für Anzeige der Sessions in der Liste.
     */
    private static class SessionListRenderer extends DefaultListCellRenderer {
        private static final long serialVersionUID = 1L;

        @Override
        public Component getListCellRendererComponent(final JList<?> list, final Object value, final int index,
                                                      final boolean isSelected, final boolean cellHasFocus) {
            // Reuses the default label so selection colors and fonts stay standard, then replaces
            // the text with the display label and sets the file name as the tooltip; values that
            // are not SessionOverview keep the default text.
            JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            if (value instanceof SessionOverview session) {
                label.setText(session.buildDisplayLabel());
                label.setToolTipText(session.getFileName());
            }
            return label;
        }
    }
}
