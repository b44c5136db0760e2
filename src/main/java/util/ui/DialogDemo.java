/*
 * Swing demo that initializes the theme, then builds a window whose buttons open a standard
 * GameStatsDialog, open a CustomDialog subclass, or toggle between light and dark themes.
 * createDemoPanel also replaces the shared static showResult field, so after each modal dialog
 * closes its confirmed state is written both to the result text area and to the console.
 * CustomDialog shows how a subclass replaces the content area, renames the buttons and blocks OK
 * until its fields are filled.
 */
package util.ui;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

/**
 * Beispiel für die Verwendung des GameStatsDialog.
 * Demonstriert verschiedene Anwendungsfälle und die Anpassung an verschiedene Anforderungen.
 */
public class DialogDemo {

    /**
     * Hauptmethode zum Starten des Demo-Programms.
     */
    public static void main(String[] args) {
        // Theme initialisieren
        GameStatsTheme theme = GameStatsTheme.getInstance();
        // Runs before the UI is built, so the theme is ready when createDemoPanel reads its fonts
        // and layout constraints.
        theme.initialize();

        // Swing components are created and shown on the event dispatch thread.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // Hauptfenster erstellen
                JFrame frame = new JFrame("GameStatsDialog Demo");
                // Closing the demo window ends the whole application.
                frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                frame.setSize(800, 600);
                // Passing null centers the window on the screen.
                frame.setLocationRelativeTo(null);

                // Hauptpanel erstellen
                JPanel mainPanel = createDemoPanel(frame);
                frame.add(mainPanel);

                frame.setVisible(true);
            }
        });
    }

    /**
     * Erstellt das Demo-Panel mit verschiedenen Beispielen.
     */
    private static JPanel createDemoPanel(final JFrame frame) {
        GameStatsTheme theme = GameStatsTheme.getInstance();

        // Four rows: title, description and button bar sized to their content, then the result
        // panel in the last row, which takes up the remaining height.
        JPanel panel = new JPanel(new MigLayout(
                theme.createMigLayoutConstraints("fill"),
                "[grow]",
                "[][][][grow]"));

        JLabel titleLabel = new JLabel("GameStatsDialog Demo");
        titleLabel.setFont(theme.getTitleFont());
        panel.add(titleLabel, "growx, wrap");

        JLabel descLabel = new JLabel(
                "Klicken Sie auf die Buttons, um verschiedene Dialog-Varianten zu \u00f6ffnen.");
        panel.add(descLabel, "growx, wrap");

        // Buttons für verschiedene Dialog-Beispiele
        JPanel buttonPanel = new JPanel(new MigLayout(
                theme.createMigLayoutConstraints("fillx"),
                "[grow][grow][grow]",
                "[][]"));

        // Standard-Dialog Button
        JButton standardButton = new RoundedButton("Standard-Dialog");
        standardButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                GameStatsDialog dialog = new GameStatsDialog(frame, "Standard-Dialog", true);
                // The dialog is modal, so setVisible blocks until OK or Cancel disposes it, and
                // showResult then reads the final confirmed flag.
                dialog.setVisible(true);
                showResult(dialog);
            }
        });

        // Benutzerdefinierter Dialog Button
        JButton customButton = new RoundedButton("Benutzerdefinierter Dialog");
        customButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Uses its own size, button texts and validation instead of the base dialog's
                // defaults.
                CustomDialog dialog = new CustomDialog(frame);
                dialog.setVisible(true);
                showResult(dialog);
            }
        });

        // Theme-Wechsel Button
        final JButton themeButton = new RoundedButton(
                theme.isDarkTheme() ? "Helles Theme" : "Dunkles Theme");
        themeButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // toggleTheme returns whether dark is now active; the label names the theme the
                // next click switches to, e.g. after switching to dark it reads "Helles Theme".
                boolean isDark = theme.toggleTheme();
                themeButton.setText(isDark ? "Helles Theme" : "Dunkles Theme");
                // Reapplies the look and feel to every component in the frame, then recomputes the
                // layout and redraws it so the new theme becomes visible.
                SwingUtilities.updateComponentTreeUI(frame);
                frame.revalidate();
                frame.repaint();
            }
        });

        buttonPanel.add(standardButton, "growx");
        buttonPanel.add(customButton, "growx");
        // The third button ends the row, so the button bar uses only its first row.
        buttonPanel.add(themeButton, "growx, wrap");

        panel.add(buttonPanel, "growx, wrap");

        // Ergebnis-Anzeige
        JPanel resultPanel = new JPanel(new MigLayout(
                theme.createMigLayoutConstraints("fill"),
                "[grow]",
                "[grow]"));
        resultPanel.setBorder(BorderFactory.createTitledBorder("Dialog-Ergebnis"));

        // Read-only; the scroll pane keeps long results visible within the growing panel.
        final JTextArea resultText = new JTextArea();
        resultText.setEditable(false);
        resultPanel.add(new JScrollPane(resultText), "grow");

        panel.add(resultPanel, "grow");

        // Ergebnis anzeigen
        final class ResultDisplayer {
            /**
             * Local class capturing resultText, letting the result lambda below write into this
             * frame's text area.
             */
            void displayResult(String text) {
                resultText.setText(text);
            }
        }

        final ResultDisplayer displayer = new ResultDisplayer();

        // Jetzt können wir showResult neu definieren
        showResult = new ShowResultInterface() {
            @Override
            public void show(GameStatsDialog dialog) {
                // Replaces the static default each time createDemoPanel runs, before any button
                // can be clicked; e.g. a confirmed dialog yields "Dialog wurde bestätigt" in the
                // text area and on the console.
                String result = "Dialog wurde " + (dialog.isConfirmed() ? "best\u00e4tigt" : "abgebrochen");
                displayer.displayResult(result);
                System.out.println(result);
            }
        };

        return panel;
    }

    /**
     * Interface für die Ergebnisanzeige.
     */
    private interface ShowResultInterface {
        void show(GameStatsDialog dialog);
    }

    /**
     * Standard-Implementierung des ShowResultInterface (nur Konsolenausgabe).
     */
    private static ShowResultInterface showResult = new ShowResultInterface() {
        // Console-only default, in effect until createDemoPanel swaps in the version that also
        // fills the text area.
        @Override
        public void show(GameStatsDialog dialog) {
            System.out
                    .println("Dialog wurde " + (dialog.isConfirmed() ? "best\u00e4tigt" : "abgebrochen"));
        }
    };

    /**
     * Hilfsmethode zum Anzeigen des Dialog-Ergebnisses.
     */
    private static void showResult(GameStatsDialog dialog) {
        // Delegates to whichever implementation the static field holds at the time of the click.
        showResult.show(dialog);
    }

    /**
     * Benutzerdefinierter Dialog, der von GameStatsDialog erbt.
     */
    static class CustomDialog extends GameStatsDialog {
        private static final long serialVersionUID = 1L;

        /**
         * These fields are assigned inside createContentPanel, which the superclass constructor
         * calls; they must stay without initializers, or those would reset them to null after
         * super returns.
         */
        private JTextField nameField;
        private JTextField emailField;
        private JComboBox<String> categoryComboBox;
        private JTextArea descriptionArea;

        /**
         * Konstruktor für den benutzerdefinierten Dialog.
         */
        public CustomDialog(Frame parent) {
            // 600 by 450 instead of the base default of 500 by 400; the super call already builds
            // the whole layout, including this class's content panel.
            super(parent, "Spieler-Daten", true, 600, 450);

            // Eigene Button-Texte
            setOkButtonText("Speichern");
            // Works only because the superclass constructor has already created the buttons and
            // the status label.
            setCancelButtonText("Verwerfen");

            // Eigener Status-Text
            setStatus("Bitte f\u00fcllen Sie alle Felder aus.");
        }

        /**
         * Überschriebene Methode zum Erstellen des Inhaltspanels.
         */
        @Override
        protected JPanel createContentPanel() {
            // Four content-sized rows, then a 10-pixel gap between the fourth row (the game-data
            // header) and the fifth (the category row).
            JPanel panel = new JPanel(new MigLayout(
                    theme.createMigLayoutConstraints("fill"),
                    "[right][grow]",
                    "[][][][]10[]"));

            // Persönliche Daten
            JLabel personalLabel = new JLabel("Pers\u00f6nliche Daten");
            personalLabel.setFont(theme.getHeaderFont());
            // Spans both the label and the field column so the header sits on its own row.
            panel.add(personalLabel, "span 2, growx, wrap");

            JLabel nameLabel = new JLabel("Name:");
            nameField = new JTextField(20);
            panel.add(nameLabel);
            panel.add(nameField, "growx, wrap");

            JLabel emailLabel = new JLabel("E-Mail:");
            emailField = new JTextField(20);
            panel.add(emailLabel);
            panel.add(emailField, "growx, wrap");

            // Spieler-Daten
            JLabel gameLabel = new JLabel("Spieler-Daten");
            gameLabel.setFont(theme.getHeaderFont());
            panel.add(gameLabel, "span 2, growx, wrap");

            JLabel categoryLabel = new JLabel("Kategorie:");
            String[] categories = { "Anf\u00e4nger", "Fortgeschritten", "Profi" };
            categoryComboBox = new JComboBox<String>(categories);
            panel.add(categoryLabel);
            panel.add(categoryComboBox, "growx, wrap");

            JLabel descLabel = new JLabel("Beschreibung:");
            descriptionArea = new JTextArea(5, 20);
            descriptionArea.setLineWrap(true);
            descriptionArea.setWrapStyleWord(true);
            JScrollPane scrollPane = new JScrollPane(descriptionArea);
            // Aligns the label with the top of the multi-line area rather than centering it
            // vertically.
            panel.add(descLabel, "top");
            panel.add(scrollPane, "grow");

            return panel;
        }

        /**
         * Überschriebene Methode für den OK-Button.
         */
        @Override
        protected void onOkButtonClicked() {
            // Einfache Validierung
            if (nameField.getText().trim().isEmpty()) {
                // Returning here keeps the dialog open with confirmed unchanged; input of only
                // spaces also trims to empty and fails. The e-mail is checked only once the name
                // has passed.
                setStatus("Fehler: Name darf nicht leer sein!");
                return;
            }

            if (emailField.getText().trim().isEmpty()) {
                setStatus("Fehler: E-Mail darf nicht leer sein!");
                return;
            }

            // Daten speichern simulieren
            setStatus("Daten werden gespeichert...");

            // Dialog bestätigen und schließen
            super.onOkButtonClicked();
        }

        /**
         * Getter für den Namen.
         */
        @Override
        public String getName() {
            // Overrides Component.getName, so any caller asking this dialog for its name gets the
            // typed text instead.
            return nameField.getText();
        }

        /**
         * Getter für die E-Mail.
         */
        public String getEmail() {
            return emailField.getText();
        }

        /**
         * Getter für die Kategorie.
         */
        public String getCategory() {
            // The combo box is not editable and starts on its first entry, so this yields one of
            // the three category strings.
            return (String) categoryComboBox.getSelectedItem();
        }

        /**
         * Getter für die Beschreibung.
         */
        public String getDescription() {
            // Returns the raw text, including any line breaks the user typed.
            return descriptionArea.getText();
        }
    }
}
