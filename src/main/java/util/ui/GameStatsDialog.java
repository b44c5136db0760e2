package util.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

/**
 * Basisklasse für Dialoge, die das GameStats-Design verwenden.
 * Bietet grundlegende Layout-Elemente wie Titelleiste, Inhaltsbereich und
 * Buttonbereich.
 */
public class GameStatsDialog extends JDialog {

    private static final long serialVersionUID = 1L;

    /**
     * Assigned in the constructor before initializeLayout, because every create method reads it.
     */
    protected final GameStatsTheme theme;

    // Standard-UI-Elemente, die in allen Dialogen vorhanden sind
    protected JPanel contentPanel;
    protected JPanel buttonPanel;
    protected JPanel statusPanel;
    protected JLabel titleLabel;
    protected JLabel statusLabel;
    protected JButton okButton;
    protected JButton cancelButton;

    // Dialog-Status
    protected boolean confirmed = false;

    /**
     * Standard-Konstruktor für den GameStatsDialog.
     *
     * @param parent   Das übergeordnete Fenster
     * @param title    Der Titel des Dialogs
     * @param modal    Ob der Dialog modal sein soll
     */
    public GameStatsDialog(Frame parent, String title, boolean modal) {
        this(parent, title, modal, 500, 400);
    }

    /**
     * Erweiterter Konstruktor für den GameStatsDialog mit Größenangaben.
     *
     * @param parent   Das übergeordnete Fenster
     * @param title    Der Titel des Dialogs
     * @param modal    Ob der Dialog modal sein soll
     * @param width    Breite des Dialogs
     * @param height   Höhe des Dialogs
     */
    public GameStatsDialog(Frame parent, String title, boolean modal, int width, int height) {
        super(parent, title, modal);

        // Order matters here. The theme must be set before initializeLayout, and applyTheme must
        // come after it so that every built component exists.
        this.theme = GameStatsTheme.getInstance();

        // Grundlegende Dialog-Eigenschaften setzen
        setSize(width, height);
        setLocationRelativeTo(parent);
        // Closing through the window frame disposes the dialog without touching confirmed.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        // Layout initialisieren
        initializeLayout();

        // Theme anwenden
        applyTheme();
    }

    /**
     * Initialisiert das Basis-Layout des Dialogs.
     */
    protected void initializeLayout() {
        // This runs from the constructor, so overriding create methods execute before subclass
        // constructors and field initializers.
        setLayout(new BorderLayout());

        // Oberer Bereich: Titelleiste
        add(createTitlePanel(), BorderLayout.NORTH);

        // Zentrum: Inhaltsbereich
        contentPanel = createContentPanel();
        // The button and status panels are built only after this. An overriding createContentPanel
        // that calls setStatus or the button text setters would find those fields still null.
        add(contentPanel, BorderLayout.CENTER);

        // Unterer Bereich: Button- und Statusbereich
        buttonPanel = createButtonPanel();
        statusPanel = createStatusPanel();

        JPanel southPanel = new JPanel(new MigLayout(
                theme.createMigLayoutConstraints("fillx"),
                "[grow]",
                "[][]"));
        southPanel.add(buttonPanel, "growx, wrap");
        southPanel.add(statusPanel, "growx");

        add(southPanel, BorderLayout.SOUTH);
    }

    /**
     * Erstellt das Titelleistenpanel.
     *
     * @return Das Titelleistenpanel
     */
    protected JPanel createTitlePanel() {
        JPanel panel = new JPanel(new MigLayout(
                theme.createMigLayoutConstraints("fillx"),
                "[grow]",
                "[]"));

        // Shows the title passed to the constructor. A later setTitle does not update this label.
        titleLabel = new JLabel(getTitle());
        titleLabel.setFont(theme.getTitleFont());
        panel.add(titleLabel, "grow");

        return panel;
    }

    /**
     * Erstellt den Inhaltsbereich.
     * Diese Methode sollte von Unterklassen überschrieben werden, um
     * benutzerdefinierte Inhalte hinzuzufügen.
     *
     * @return Das Inhaltspanel
     */
    protected JPanel createContentPanel() {
        JPanel panel = new JPanel(new MigLayout(
                theme.createMigLayoutConstraints("fill"),
                "[right][grow]",
                "[][]"));

        // Beispiel-Inhalte (werden von Unterklassen überschrieben)
        JLabel exampleLabel1 = new JLabel("Name:");
        JTextField exampleField1 = new JTextField(20);
        JLabel exampleLabel2 = new JLabel("Wert:");
        JTextField exampleField2 = new JTextField(20);

        panel.add(exampleLabel1);
        panel.add(exampleField1, "growx, wrap");
        panel.add(exampleLabel2);
        panel.add(exampleField2, "growx");

        return panel;
    }

    /**
     * Erstellt den Buttonbereich mit OK und Abbrechen Buttons.
     *
     * @return Das Buttonpanel
     */
    protected JPanel createButtonPanel() {
        JPanel panel = new JPanel(new MigLayout(
                theme.createMigLayoutConstraints("fillx"),
                "[grow][button][button]",
                "[]"));

        okButton = new RoundedButton("OK");
        okButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onOkButtonClicked();
            }
        });

        cancelButton = new RoundedButton("Abbrechen");
        cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onCancelButtonClicked();
            }
        });

        // The empty growing cell pushes the two buttons to the right edge.
        panel.add(new JLabel(""), "grow");
        panel.add(okButton);
        panel.add(cancelButton);

        return panel;
    }

    /**
     * Erstellt den Statusbereich.
     *
     * @return Das Statuspanel
     */
    protected JPanel createStatusPanel() {
        JPanel panel = new JPanel(new MigLayout(
                theme.createMigLayoutConstraints("fillx"),
                "[grow]",
                "[]"));

        statusLabel = new JLabel("Bereit");
        panel.add(statusLabel, "grow");

        return panel;
    }

    /**
     * Wird aufgerufen, wenn der OK-Button geklickt wird.
     * Diese Methode kann von Unterklassen überschrieben werden, um
     * benutzerdefinierte Aktionen auszuführen.
     */
    protected void onOkButtonClicked() {
        // Set before dispose, so the flag is in place when a modal setVisible call returns.
        confirmed = true;
        dispose();
    }

    /**
     * Wird aufgerufen, wenn der Cancel-Button geklickt wird.
     * Diese Methode kann von Unterklassen überschrieben werden, um
     * benutzerdefinierte Aktionen auszuführen.
     */
    protected void onCancelButtonClicked() {
        confirmed = false;
        dispose();
    }

    /**
     * Gibt zurück, ob der Dialog mit OK bestätigt wurde.
     *
     * @return true, wenn der Dialog bestätigt wurde
     */
    public boolean isConfirmed() {
        // Stays false unless onOkButtonClicked ran. Cancel and closing the window both leave it
        // false.
        return confirmed;
    }

    /**
     * Setzt den Text des Statusbereichs.
     *
     * @param status Der Statustext
     */
    public void setStatus(String status) {
        statusLabel.setText(status);
    }

    /**
     * Setzt den Text des OK-Buttons.
     *
     * @param text Der Buttontext
     */
    public void setOkButtonText(String text) {
        okButton.setText(text);
    }

    /**
     * Setzt den Text des Cancel-Buttons.
     *
     * @param text Der Buttontext
     */
    public void setCancelButtonText(String text) {
        cancelButton.setText(text);
    }

    /**
     * Wendet das Theme auf alle Komponenten an.
     */
    protected void applyTheme() {
        // The constructor calls this once, after the layout is built.
        getContentPane().setBackground(theme.getBackgroundColor());
        applyThemeToContainer(getContentPane());
        revalidate();
        repaint();
    }

    /**
     * Wendet das Theme rekursiv auf alle Komponenten in einem Container an.
     *
     * @param container Der Container
     */
    protected void applyThemeToContainer(Container container) {
        // Branch order matters: JPanel and JScrollPane must be tested before the final Container
        // case, which only recurses. Components of other types, buttons and combo boxes included,
        // keep their colors; only their children are visited.
        for (Component comp : container.getComponents()) {
            if (comp instanceof JPanel) {
                JPanel panel = (JPanel) comp;
                panel.setBackground(theme.getBackgroundColor());
                applyThemeToContainer(panel);
            } else if (comp instanceof JLabel) {
                JLabel label = (JLabel) comp;
                label.setForeground(theme.getTextColor());
            } else if (comp instanceof JTextField) {
                JTextField textField = (JTextField) comp;
                textField.setBackground(theme.getBackgroundSecondaryColor());
                textField.setForeground(theme.getTextColor());
                textField.setCaretColor(theme.getTextColor());
            } else if (comp instanceof JTextArea) {
                JTextArea textArea = (JTextArea) comp;
                textArea.setBackground(theme.getBackgroundSecondaryColor());
                textArea.setForeground(theme.getTextColor());
                textArea.setCaretColor(theme.getTextColor());
            } else if (comp instanceof JScrollPane) {
                JScrollPane scrollPane = (JScrollPane) comp;
                // The viewport is not a JPanel. Recursing through the scroll pane reaches it via
                // the Container branch and themes the wrapped text area.
                scrollPane.getViewport().setBackground(theme.getBackgroundSecondaryColor());
                applyThemeToContainer(scrollPane);
            } else if (comp instanceof Container) {
                applyThemeToContainer((Container) comp);
            }
        }
    }
}
