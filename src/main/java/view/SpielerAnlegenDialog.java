/*
 * A modal dialog for entering a player's first name, last name and three-letter nickname, and
 * storing the new player through SpielerEntityImpl. The constructor sizes and centres the dialog,
 * builds the form and then shows it. Every size, font and margin helper reads the current
 * resolution profile again on each call. Saving first validates the input and refuses nicknames
 * already found in storage. It then assigns the highest stored id plus one, persists the player
 * and closes the dialog.
 */
package view;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import model.sqlite.SpielerEntity;
import model.sqlite.SpielerEntityImpl;

import util.JTextFieldLimit;
import util.ui.ResolutionManager;

/**
 * Dialog zum Anlegen eines neuen Spielers.
 */
public class SpielerAnlegenDialog extends JDialog {
    
    private static final long serialVersionUID = 1L;
    
    /**
     * The input fields are kept as fields because spielerSpeichern reads them after initComponents
     * has built them.
     */
    private JTextField vornameField;
    private JTextField nachnameField;
    private JTextField nicknameField;
    private JButton speichernButton;
    private JButton abbrechenButton;
    
    /**
     * Konstruktor
     */
    public SpielerAnlegenDialog(JFrame elternFrame) {
        // The third argument makes the dialog modal, so the parent frame takes no input while it
        // is open.
        super(elternFrame, "Neuen Spieler anlegen", true);
        
        // Responsive Dialoggröße
        Dimension dialogSize = getDialogSize();
        setSize(dialogSize.width, dialogSize.height);
        setResizable(false);
        setLocationRelativeTo(elternFrame);
        
        initComponents();
        // Because the dialog is modal, setVisible(true) blocks until the dialog is disposed. The
        // constructor therefore returns only after a save or a cancel, and the components must
        // already exist when this line runs.
        setVisible(true);
    }
    
    /**
     * Bestimmt die Dialoggröße basierend auf dem aktuellen Auflösungsprofil.
     */
    private Dimension getDialogSize() {
        // Any profile other than the two named ones falls back to 500 by 250.
        ResolutionManager.ResolutionProfile profile = ResolutionManager.getInstance().getCurrentProfile();
        switch (profile) {
            case UHD_3840x2160:
                return new Dimension(1000, 500);
            case COMPACT_1600x900:
                return new Dimension(400, 220);
            default:
                return new Dimension(500, 250);
        }
    }
    
    /**
     * Initialisiert die UI-Komponenten.
     */
    private void initComponents() {
        JPanel mainPanel = new JPanel(new GridBagLayout());
        mainPanel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
        
        // A single constraints object is reused for every cell. Each row therefore resets gridx,
        // gridy and weightx, while values that are not reset, such as anchor, fill and insets,
        // carry over to later components.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(8, 8, 8, 8);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 0;
        
        // Vorname
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.WEST;
        JLabel vornameLabel = new JLabel("Vorname:");
        vornameLabel.setFont(new Font(vornameLabel.getFont().getName(), Font.BOLD, getLabelFontSize()));
        mainPanel.add(vornameLabel, gbc);
        
        gbc.gridx = 1;
        // With weightx 1 the field column takes all extra width, while the labels with weightx 0
        // keep their natural width.
        gbc.weightx = 1;
        vornameField = new JTextField();
        vornameField.setPreferredSize(getFieldDimension());
        mainPanel.add(vornameField, gbc);
        
        // Nachname
        gbc.gridx = 0;
        gbc.gridy = 1;
        gbc.weightx = 0;
        JLabel nachnameLabel = new JLabel("Nachname:");
        nachnameLabel.setFont(new Font(nachnameLabel.getFont().getName(), Font.BOLD, getLabelFontSize()));
        mainPanel.add(nachnameLabel, gbc);
        
        gbc.gridx = 1;
        gbc.weightx = 1;
        nachnameField = new JTextField();
        nachnameField.setPreferredSize(getFieldDimension());
        mainPanel.add(nachnameField, gbc);
        
        // Nickname (3 Buchstaben)
        gbc.gridx = 0;
        gbc.gridy = 2;
        gbc.weightx = 0;
        JLabel nicknameLabel = new JLabel("Nickname (3 Buchstaben):");
        nicknameLabel.setFont(new Font(nicknameLabel.getFont().getName(), Font.BOLD, getLabelFontSize()));
        mainPanel.add(nicknameLabel, gbc);
        
        gbc.gridx = 1;
        gbc.weightx = 1;
        nicknameField = new JTextField();
        nicknameField.setPreferredSize(getNicknameFieldDimension());
        // JTextFieldLimit(3) becomes the field's document. Whatever it admits, spielerSpeichern
        // still requires exactly three letters before saving.
        nicknameField.setDocument(new JTextFieldLimit(3));
        mainPanel.add(nicknameField, gbc);
        
        // Button Panel
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        
        abbrechenButton = new JButton("  Abbrechen  ");
        abbrechenButton.setFont(new Font(abbrechenButton.getFont().getName(), Font.PLAIN, getButtonFontSize()));
        abbrechenButton.setMargin(getButtonInsets());
        abbrechenButton.setFocusPainted(false);
        // Cancelling only disposes the dialog; nothing is read or stored.
        abbrechenButton.addActionListener(e -> dispose());
        buttonPanel.add(abbrechenButton);
        
        speichernButton = new JButton("  Speichern  ");
        speichernButton.setFont(new Font(speichernButton.getFont().getName(), Font.BOLD, getButtonFontSize()));
        speichernButton.setMargin(getButtonInsets());
        speichernButton.setBackground(new Color(59, 89, 152));
        speichernButton.setForeground(Color.WHITE);
        speichernButton.addActionListener(e -> spielerSpeichern());
        speichernButton.setFocusPainted(false);
        buttonPanel.add(speichernButton);
        
        gbc.gridx = 0;
        gbc.gridy = 3;
        // The button row spans both columns from gridx 0. The panel's right-aligned FlowLayout
        // then pushes the buttons to the right edge of that span.
        gbc.gridwidth = 2;
        mainPanel.add(buttonPanel, gbc);
        
        getContentPane().setBackground(new Color(240, 240, 240));
        getContentPane().add(mainPanel);
    }
    
    /**
     * Speichert den neuen Spieler.
     */
    private void spielerSpeichern() {
        // The names are not trimmed, so a value made only of blanks passes the empty check below.
        String vorname = vornameField.getText();
        String nachname = nachnameField.getText();
        // The nickname is upper-cased before it is checked and stored, so "abc" and "ABC" count as
        // the same nickname in the duplicate check.
        String nickname = nicknameField.getText().toUpperCase();
        
        // Validierung
        if (vorname.isEmpty() || nachname.isEmpty()) {
            JOptionPane.showMessageDialog(this, 
                    "Bitte geben Sie Vor- und Nachname ein!", 
                    "Fehler", JOptionPane.ERROR_MESSAGE);
            return;
        }
        
        // Together the two conditions require exactly three ASCII letters. For example, "max"
        // becomes "MAX" and passes, while "m4x" or "ÄBC" is rejected. Each rejection returns
        // early, so the dialog stays open for correction.
        if (nickname.length() != 3 || !nickname.matches("[A-Za-z]{3}")) {
            JOptionPane.showMessageDialog(this, 
                    "Nickname muss genau 3 Buchstaben enthalten!", 
                    "Fehler", JOptionPane.ERROR_MESSAGE);
            return;
        }
        
        // Prüfen ob Nickname bereits existiert
        SpielerEntityImpl spielerDao = new SpielerEntityImpl();
        // Any non-null result for the upper-cased nickname refuses the save. The early return
        // keeps the dialog open so another nickname can be tried.
        if (spielerDao.getEntryByNick(nickname) != null) {
            JOptionPane.showMessageDialog(this, 
                    "Ein Spieler mit dem Nickname '" + nickname + "' existiert bereits!", 
                    "Fehler", JOptionPane.ERROR_MESSAGE);
            return;
        }
        
        // Neuen Spieler anlegen
        SpielerEntity neuerSpieler = new SpielerEntity();
        neuerSpieler.setVorname(vorname);
        neuerSpieler.setName(nachname);
        neuerSpieler.setNickname(nickname);
        neuerSpieler.setFkSpielgruppe(1); // Standard-Spielgruppe
        
        // ID generieren und persistieren
        try {
            // The new id is the largest stored id plus one, or 1 when getMaxId returns null. For
            // example, a maximum of 41 gives the new player id 42.
            Integer maxId = spielerDao.getMaxId();
            if (maxId != null) {
                neuerSpieler.setId(maxId + 1);
            } else {
                neuerSpieler.setId(1);
            }
            // Both timestamps are stored as text in the form Date.toString() produces, taken from
            // two separate Date objects.
            neuerSpieler.setCreated(new Date().toString());
            neuerSpieler.setUpdated(new Date().toString());
            neuerSpieler.setDeleted(0);
            
            spielerDao.persist(neuerSpieler);
            
            JOptionPane.showMessageDialog(this, 
                    "Spieler erfolgreich angelegt!", 
                    "Erfolg", JOptionPane.INFORMATION_MESSAGE);
            
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, 
                    "Fehler beim Speichern des Spielers: " + e.getMessage(), 
                    "Fehler", JOptionPane.ERROR_MESSAGE);
        }
        
        // This line is reached after a successful save and after a failed one, so the dialog
        // closes in both cases. Only the validation failures above keep it open.
        dispose();
    }
    
    // Hilfsmethoden für Resolution-Handling
    
    private int getLabelFontSize() {
        // Labels and buttons use the same sizes per profile: 20 on UHD, 10 on compact and 12 for
        // every other profile.
        ResolutionManager.ResolutionProfile profile = ResolutionManager.getInstance().getCurrentProfile();
        switch (profile) {
            case UHD_3840x2160:
                return 20;
            case COMPACT_1600x900:
                return 10;
            default:
                return 12;
        }
    }
    
    private int getButtonFontSize() {
        ResolutionManager.ResolutionProfile profile = ResolutionManager.getInstance().getCurrentProfile();
        switch (profile) {
            case UHD_3840x2160:
                return 20;
            case COMPACT_1600x900:
                return 10;
            default:
                return 12;
        }
    }
    
    private Dimension getFieldDimension() {
        ResolutionManager.ResolutionProfile profile = ResolutionManager.getInstance().getCurrentProfile();
        switch (profile) {
            case UHD_3840x2160:
                return new Dimension(550, 50);
            case COMPACT_1600x900:
                return new Dimension(220, 22);
            default:
                return new Dimension(300, 25);
        }
    }
    
    /**
     * The nickname field gets a narrower preferred width than the name fields, for example 80
     * against 300 on the default profile, with the same height.
     */
    private Dimension getNicknameFieldDimension() {
        ResolutionManager.ResolutionProfile profile = ResolutionManager.getInstance().getCurrentProfile();
        switch (profile) {
            case UHD_3840x2160:
                return new Dimension(150, 50);
            case COMPACT_1600x900:
                return new Dimension(60, 22);
            default:
                return new Dimension(80, 25);
        }
    }
    
    /**
     * This margin adds to the blank padding already placed around both button captions.
     */
    private Insets getButtonInsets() {
        ResolutionManager.ResolutionProfile profile = ResolutionManager.getInstance().getCurrentProfile();
        switch (profile) {
            case UHD_3840x2160:
                return new Insets(8, 20, 8, 20);
            case COMPACT_1600x900:
                return new Insets(3, 10, 3, 10);
            default:
                return new Insets(5, 15, 5, 15);
        }
    }
}
