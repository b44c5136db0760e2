/*
 * Demo panel that shows GameStatsTheme colors and fonts on buttons, labels, text inputs and a
 * table, with a button that switches between light and dark. Header, content and footer panels are
 * built once in the constructor. applyTheme then walks the whole component tree and sets colors by
 * component type, and the toggle button calls it again after flipping the theme. main initializes
 * the theme before it creates the frame on the Swing event thread.
 */
package util.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

/**
 * Demo-Anwendung für das GameStatsTheme.
 */
public class ThemeDemo extends JPanel {
    
    private static final long serialVersionUID = 1L;
    /**
     * Shared theme instance; every color and font lookup goes through it, so the results follow
     * its current light or dark state.
     */
    private GameStatsTheme theme;
    /**
     * Kept as a field because applyTheme sets its background directly.
     */
    private JPanel contentPanel;
    
    public ThemeDemo() {
        this.theme = GameStatsTheme.getInstance();
        setLayout(new BorderLayout());
        
        // Header mit Themen-Umschalter
        add(createHeaderPanel(), BorderLayout.NORTH);
        
        // Inhaltsbereich
        contentPanel = createContentPanel();
        // contentPanel must be assigned before applyTheme runs at the end of the constructor,
        // because applyTheme dereferences it.
        add(contentPanel, BorderLayout.CENTER);
        
        // Footer
        add(createFooterPanel(), BorderLayout.SOUTH);
        
        // Theme anwenden
        applyTheme();
    }
    
    /**
     * Erstellt das Header-Panel mit Titel und Themen-Umschalter.
     */
    private JPanel createHeaderPanel() {
        JPanel panel = new JPanel(new MigLayout(theme.createMigLayoutConstraints("fillx"), 
                                  "[grow][shrink]", "[]"));
        
        JLabel titleLabel = new JLabel("GameStatsTheme Demo");
        titleLabel.setFont(theme.getTitleFont());
        
        // The label names the theme a click will switch to, not the current one.
        JButton toggleThemeButton = new JButton(theme.isDarkTheme() ? "Helles Theme" : "Dunkles Theme");
        theme.applyToButton(toggleThemeButton);
        toggleThemeButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The theme is flipped first so that the button label and applyTheme both read the
                // new state.
                theme.toggleTheme();
                toggleThemeButton.setText(theme.isDarkTheme() ? "Helles Theme" : "Dunkles Theme");
                applyTheme();
            }
        });
        
        panel.add(titleLabel, "grow");
        panel.add(toggleThemeButton, "shrink");
        
        return panel;
    }
    
    /**
     * Erstellt den Inhaltsbereich mit Beispiel-Komponenten.
     */
    private JPanel createContentPanel() {
        JPanel panel = new JPanel(new MigLayout(theme.createMigLayoutConstraints("fill"), 
                                  "[grow]", "[][][][]"));
        
        // Buttons
        JPanel buttonPanel = new JPanel(new MigLayout(theme.createMigLayoutConstraints("fillx"), 
                                       "[][]", "[]"));
        JButton primaryButton = new JButton("Primär-Button");
        theme.applyToButton(primaryButton);
        
        JButton secondaryButton = new JButton("Sekundär-Button");
        // The secondary button is styled by hand with fixed white text instead of through
        // applyToButton.
        secondaryButton.setBackground(theme.getSecondaryColor());
        secondaryButton.setForeground(Color.WHITE);
        secondaryButton.setFocusPainted(false);
        secondaryButton.setBorderPainted(false);
        
        buttonPanel.add(primaryButton, "grow");
        buttonPanel.add(secondaryButton, "grow");
        
        // Eingabefelder
        JPanel inputPanel = new JPanel(new MigLayout(theme.createMigLayoutConstraints("fillx"), 
                                      "[][grow]", "[][]"));
        JLabel nameLabel = new JLabel("Name:");
        JTextField nameField = new JTextField(20);
        JLabel commentLabel = new JLabel("Kommentar:");
        JTextArea commentArea = new JTextArea(3, 20);
        commentArea.setLineWrap(true);
        commentArea.setWrapStyleWord(true);
        // The text area sits inside a scroll pane, and applyThemeToContainer reaches it by
        // recursing into that scroll pane.
        JScrollPane scrollPane = new JScrollPane(commentArea);
        
        inputPanel.add(nameLabel);
        inputPanel.add(nameField, "growx, wrap");
        inputPanel.add(commentLabel);
        inputPanel.add(scrollPane, "grow");
        
        // Tabelle
        JPanel tablePanel = new JPanel(new MigLayout(theme.createMigLayoutConstraints("fill"), 
                                      "[grow]", "[grow]"));
        String[] columnNames = {"Spieler", "Punkte", "Rang"};
        Object[][] data = {
            {"Spieler 1", 120, 1},
            {"Spieler 2", 95, 2},
            {"Spieler 3", 85, 3},
            {"Spieler 4", 70, 4}
        };
        JTable table = new JTable(data, columnNames);
        tablePanel.add(new JScrollPane(table), "grow");
        
        // Komponenten zum Panel hinzufügen
        panel.add(new JLabel("Buttons:"), "wrap");
        // Each section label ends its row with wrap, so its content starts on the next row of the
        // single-column grid.
        panel.add(buttonPanel, "growx, wrap");
        panel.add(new JLabel("Eingabefelder:"), "wrap");
        panel.add(inputPanel, "growx, wrap");
        panel.add(new JLabel("Tabelle:"), "wrap");
        panel.add(tablePanel, "grow");
        
        return panel;
    }
    
    /**
     * Erstellt das Footer-Panel.
     */
    private JPanel createFooterPanel() {
        JPanel panel = new JPanel(new MigLayout(theme.createMigLayoutConstraints("fillx"), 
                                  "[grow][shrink]", "[]"));
        
        JLabel statusLabel = new JLabel("Status: Bereit");
        JLabel versionLabel = new JLabel("Version 1.0");
        
        panel.add(statusLabel, "grow");
        panel.add(versionLabel, "shrink");
        
        return panel;
    }
    
    /**
     * Wendet das aktuelle Theme auf alle Komponenten an.
     */
    private void applyTheme() {
        // Sets the own and content backgrounds directly, then gives every nested panel the same
        // background through the recursive walk. revalidate and repaint make the changes visible
        // after a toggle.
        this.setBackground(theme.getBackgroundColor());
        contentPanel.setBackground(theme.getBackgroundColor());
        
        applyThemeToContainer(this);
        
        this.revalidate();
        this.repaint();
    }
    
    /**
     * Wendet das aktuelle Theme rekursiv auf alle Komponenten in einem Container an.
     */
    private void applyThemeToContainer(Container container) {
        for (Component component : container.getComponents()) {
            // Branch order matters: JPanel and JScrollPane are checked before the generic
            // Container case, which only recurses and changes no colors. Labels, text components
            // and tables are treated as leaves and are not descended into.
            if (component instanceof JPanel) {
                JPanel panel = (JPanel) component;
                panel.setBackground(theme.getBackgroundColor());
                applyThemeToContainer(panel);
            } else if (component instanceof JLabel) {
                JLabel label = (JLabel) component;
                label.setForeground(theme.getTextColor());
            } else if (component instanceof JTextField) {
                JTextField textField = (JTextField) component;
                textField.setBackground(theme.getBackgroundSecondaryColor());
                textField.setForeground(theme.getTextColor());
                textField.setCaretColor(theme.getTextColor());
            } else if (component instanceof JTextArea) {
                JTextArea textArea = (JTextArea) component;
                textArea.setBackground(theme.getBackgroundSecondaryColor());
                textArea.setForeground(theme.getTextColor());
                textArea.setCaretColor(theme.getTextColor());
            } else if (component instanceof JScrollPane) {
                JScrollPane scrollPane = (JScrollPane) component;
                // Only the viewport background is set on the scroll pane. Recursing into it
                // reaches the wrapped text area or table through the viewport, which falls into
                // the plain Container branch.
                scrollPane.getViewport().setBackground(theme.getBackgroundSecondaryColor());
                applyThemeToContainer(scrollPane);
            } else if (component instanceof JTable) {
                JTable table = (JTable) component;
                table.setBackground(theme.getBackgroundSecondaryColor());
                table.setForeground(theme.getTextColor());
                // Grid lines use a darker shade of the text color, and the header uses the primary
                // color with white text.
                table.setGridColor(theme.getTextColor().darker());
                table.getTableHeader().setBackground(theme.getPrimaryColor());
                table.getTableHeader().setForeground(Color.WHITE);
            } else if (component instanceof Container) {
                applyThemeToContainer((Container) component);
            }
        }
    }
    
    /**
     * Hauptmethode zum Testen des Themes.
     */
    public static void main(String[] args) {
        // Theme zum ersten Mal initialisieren
        GameStatsTheme.getInstance().initialize();
        
        // The theme is initialized on the calling thread before the UI is built, so the ThemeDemo
        // constructor finds it ready. The frame itself is created on the event dispatch thread.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                JFrame frame = new JFrame("GameStatsTheme Demo");
                frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                // Opens at 800 by 600, centered on screen; closing the window exits the JVM.
                frame.setSize(800, 600);
                frame.setLocationRelativeTo(null);
                
                ThemeDemo demo = new ThemeDemo();
                frame.add(demo);
                
                frame.setVisible(true);
            }
        });
    }
}
