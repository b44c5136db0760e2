package util.ui;

import com.formdev.flatlaf.FlatDarkLaf;
import com.formdev.flatlaf.FlatLightLaf;
import com.formdev.flatlaf.util.UIScale;

import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Insets;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.FontUIResource;

/**
 * Zentraler Theme-Manager für das GameStats-Projekt.
 * Kümmert sich um das Anwenden von FlatLaf und konsistenten UI-Einstellungen.
 */
public class GameStatsTheme {
    // Singleton-Instanz
    private static GameStatsTheme instance;
    
    // Theme-Farben
    private static final Color PRIMARY_COLOR = new Color(0x123456);      // Hauptfarbe - Dunkelblau
    private static final Color SECONDARY_COLOR = new Color(0x5A9BD5);    // Sekundärfarbe - Blau
    private static final Color LIGHT_BACKGROUND = new Color(0xF5F5F5);   // Heller Hintergrund - Hellgrau
    private static final Color LIGHT_BACKGROUND_SECONDARY = new Color(0xE5E5E5); // Sekundärer heller Hintergrund
    private static final Color LIGHT_TEXT = new Color(0x333333);         // Heller Text - Nahezu Schwarz
    private static final Color DARK_BACKGROUND = new Color(0x2B2B2B);    // Dunkler Hintergrund - Dunkelgrau
    private static final Color DARK_BACKGROUND_SECONDARY = new Color(0x3C3F41); // Sekundärer dunkler Hintergrund - Dunkles Grau
    private static final Color DARK_TEXT = new Color(0xF2F2F2);          // Dunkler Text - Weißlich
    private static final Color SUCCESS_COLOR = new Color(0xADFFB2);      // Erfolgsfarbe - Grün
    private static final Color WARNING_COLOR = new Color(0xFFF59D);      // Warnfarbe - Gelb
    private static final Color ERROR_COLOR = new Color(0xFF6B68);        // Fehlerfarbe - Rot
    /**
     * This has the same value as SUCCESS_COLOR, but the two are separate constants, so changing
     * one leaves the other as it is.
     */
    private static final Color SELECTED_COLOR = new Color(0xADFFB2);     // Ausgewählte Farbe
    private static final Color SPIELWERT_COLOR = new Color(0xFFFFCC);    // Hellgelb
    private static final Color SPECIAL_COLUMN_COLOR = new Color(0xC7DCF1); // Spezielle Spalte - Hellblau
    
    // UI-Komponenten-Einstellungen
    private static final int DEFAULT_ARC = 13;          // Standard-Eckenradius
    private static final int BUTTON_ARC = 13;           // Button-Eckenradius
    private static final int PANEL_ARC = 15;            // Panel-Eckenradius
    
    // Basis-Abstände und Ränder (werden über UIScale skaliert)
    private static final int DEFAULT_INSET = 8;         // Standard-Innenabstand
    /**
     * These are base values in unscaled pixels, and the getters scale them on each call.
     */
    private static final int SMALL_GAP = 5;             // Kleiner Abstand
    private static final int MEDIUM_GAP = 10;           // Mittlerer Abstand
    private static final int LARGE_GAP = 15;            // Großer Abstand
    
    // Schriftart-Einstellungen
    private static final String DEFAULT_FONT_FAMILY = "SansSerif";
    /**
     * These sizes are used only by the fixed-size font getters. The UIManager fonts take their
     * size from ResolutionManager instead.
     */
    private static final int DEFAULT_FONT_SIZE = 12;    // Standard-Schriftgröße
    private static final int HEADER_FONT_SIZE = 14;     // Überschrift-Schriftgröße
    private static final int TITLE_FONT_SIZE = 16;      // Titel-Schriftgröße
    
    // Gibt an, ob der Dark Mode aktiv ist
    private boolean isDarkTheme = false;
    
    // Pfad zur Konfigurationsdatei für Theme-Einstellungen
    private static final String CONFIG_FILE = "gamestats_theme.properties";
    /**
     * The value is stored as the text true or false under this key.
     */
    private static final String THEME_MODE_KEY = "darkTheme";
    
    /**
     * Privater Konstruktor für Singleton-Pattern.
     */
    private GameStatsTheme() {
        // Theme-Einstellungen aus Konfigurationsdatei laden
        loadThemePreference();
    }
    
    /**
     * Liefert die Singleton-Instanz des Themes zurück.
     * 
     * @return Instanz des Themes
     */
    public static synchronized GameStatsTheme getInstance() {
        // The single instance is created lazily. The method is synchronized so that concurrent
        // first calls still build only one instance and the config file is read once.
        if (instance == null) {
            instance = new GameStatsTheme();
        }
        return instance;
    }
    
    /**
     * Initialisiert das Theme und setzt die globalen UI-Einstellungen.
     */
    public void initialize() {
        // Versuchen, das FlatLaf-Theme zu setzen
        applyTheme();
    }
    
    /**
     * Wendet das aktuelle Theme auf die gesamte Anwendung an.
     */
    private void applyTheme() {
        // Order matters: the look and feel is installed first, then scaling is reapplied, then the
        // property overrides are written, and only then are open frames refreshed so they pick up
        // all of it. Any exception is only logged, and isDarkTheme keeps its new value even if the
        // switch failed.
        try {
            // Theme basierend auf Einstellung auswählen
            if (isDarkTheme) {
                FlatDarkLaf.setup();
            } else {
                FlatLightLaf.setup();
            }
            
            // UI-Skalierung mit ResolutionManager neu anwenden
            // Dies stellt sicher, dass die Einstellungen beibehalten werden
            ResolutionManager.getInstance().reapplyScalingSettings();
            
            // UIManager-Eigenschaften anpassen
            configureUIManagerProperties();
            
            // Alle existierenden Fenster aktualisieren
            Frame[] frames = Frame.getFrames();
            // Frames built before the switch keep their old UI delegates until they are updated
            // here. Components created later read the current UIManager defaults themselves.
            for (Frame frame : frames) {
                SwingUtilities.updateComponentTreeUI(frame);
            }
            
        } catch (Exception e) {
            System.err.println("Fehler beim Anwenden des Themes: " + e);
        }
    }
    
    /**
     * Konfiguriert UI-Eigenschaften für konsistentes Aussehen.
     */
    private void configureUIManagerProperties() {
        // Skalierte Schriftgröße aus dem ResolutionManager holen
        ResolutionManager resManager = ResolutionManager.getInstance();
        // Sizes here follow ResolutionManager's current value, unlike the fixed-size font getters
        // further down.
        int fontSize = resManager.getFontSize();
        
        // Farben abhängig vom aktuellen Theme
        Color backgroundColor = isDarkTheme ? DARK_BACKGROUND : LIGHT_BACKGROUND;
        Color secondaryBackground = isDarkTheme ? DARK_BACKGROUND_SECONDARY : LIGHT_BACKGROUND_SECONDARY;
        Color textColor = isDarkTheme ? DARK_TEXT : LIGHT_TEXT;
        
        // Basis-Schriftgröße anpassen
        int baseFontSize = fontSize;  // Bereits vom ResolutionManager skaliert
        // Headers are 20% larger, rounded to the nearest point. For example, 12 gives 14 (from
        // 14.4) and 15 gives 18.
        int headerFontSize = (int)Math.round(fontSize * 1.2);  // 20% größer als normale Schrift
        
        // Generelle UI-Eigenschaften
        UIManager.put("Panel.background", new ColorUIResource(backgroundColor));
        // These values are wrapped as ColorUIResource and FontUIResource so they count as
        // look-and-feel defaults. A later theme switch can replace them, while a plain Color set
        // directly on a component is left alone.
        UIManager.put("Button.background", new ColorUIResource(PRIMARY_COLOR));
        UIManager.put("Button.foreground", new ColorUIResource(Color.WHITE));
        UIManager.put("Button.arc", BUTTON_ARC);
        UIManager.put("Component.arc", DEFAULT_ARC);
        UIManager.put("TextComponent.arc", DEFAULT_ARC);
        
        // Schriftarten konfigurieren, von ResolutionManager skaliert
        FontUIResource defaultFont = new FontUIResource(DEFAULT_FONT_FAMILY, Font.PLAIN, baseFontSize);
        FontUIResource headerFont = new FontUIResource(DEFAULT_FONT_FAMILY, Font.BOLD, headerFontSize);
        
        // Standard-Schriftart
        UIManager.put("defaultFont", defaultFont);
        
        // Komponenten-Schriftarten
        UIManager.put("Label.font", defaultFont);
        UIManager.put("Button.font", defaultFont);
        
        // Tab-, Rahmen- und Tabelleneigenschaften
        UIManager.put("TabbedPane.font", headerFont);
        UIManager.put("TitledBorder.font", headerFont);
        UIManager.put("Table.selectionBackground", new ColorUIResource(SELECTED_COLOR));
        UIManager.put("Table.alternateRowColor", new ColorUIResource(secondaryBackground));
        UIManager.put("TableHeader.background", new ColorUIResource(isDarkTheme ? DARK_BACKGROUND_SECONDARY : LIGHT_BACKGROUND_SECONDARY));
        UIManager.put("TableHeader.foreground", new ColorUIResource(textColor));
        UIManager.put("TableHeader.font", headerFont);
        
        // Menü-spezifische Eigenschaften
        UIManager.put("MenuBar.background", new ColorUIResource(PRIMARY_COLOR));
        UIManager.put("MenuBar.foreground", new ColorUIResource(Color.WHITE));
        UIManager.put("Menu.background", new ColorUIResource(backgroundColor));
        UIManager.put("MenuItem.background", new ColorUIResource(backgroundColor));
        UIManager.put("PopupMenu.background", new ColorUIResource(backgroundColor));
        UIManager.put("Menu.foreground", new ColorUIResource(textColor));
        UIManager.put("MenuItem.foreground", new ColorUIResource(textColor));
        UIManager.put("PopupMenu.foreground", new ColorUIResource(textColor));
        UIManager.put("Menu.selectionBackground", new ColorUIResource(SECONDARY_COLOR));
        UIManager.put("Menu.selectionForeground", new ColorUIResource(Color.WHITE));
        UIManager.put("MenuItem.selectionBackground", new ColorUIResource(SECONDARY_COLOR));
        UIManager.put("MenuItem.selectionForeground", new ColorUIResource(Color.WHITE));
        
        // TabbedPane-spezifische Eigenschaften
        UIManager.put("TabbedPane.selectedBackground", new ColorUIResource(SECONDARY_COLOR));
        UIManager.put("TabbedPane.underlineColor", new ColorUIResource(SECONDARY_COLOR));
        UIManager.put("TabbedPane.hoverColor", new ColorUIResource(SECONDARY_COLOR.brighter()));
    }
    
    /**
     * Wechselt zwischen hellem und dunklem Theme.
     * 
     * @return true, wenn nun ein dunkles Theme aktiv ist, sonst false
     */
    public boolean toggleTheme() {
        // The mode flips and is applied before it is saved. A failed write is only logged, so the
        // file can lag behind what is shown.
        isDarkTheme = !isDarkTheme;
        applyTheme();
        saveThemePreference();
        return isDarkTheme;
    }
    
    /**
     * Setzt das gewünschte Theme (hell oder dunkel).
     * 
     * @param isDarkTheme true für dunkles Theme, false für helles Theme
     * @return den aktuellen Theme-Status
     */
    public boolean setDarkTheme(boolean isDarkTheme) {
        // Asking for the mode that is already active does nothing: there is no reapply and no file
        // write.
        if (this.isDarkTheme != isDarkTheme) {
            this.isDarkTheme = isDarkTheme;
            applyTheme();
            saveThemePreference();
        }
        return this.isDarkTheme;
    }
    
    /**
     * Prüft, ob ein dunkles Theme aktiv ist.
     * 
     * @return true, wenn ein dunkles Theme aktiv ist, sonst false
     */
    public boolean isDarkTheme() {
        return isDarkTheme;
    }
    
    /**
     * Speichert die Theme-Einstellung in einer Konfigurationsdatei.
     */
    private void saveThemePreference() {
        // The file is rewritten with this single key. CONFIG_FILE is a relative name, so it
        // resolves against the process's working directory.
        Properties props = new Properties();
        props.setProperty(THEME_MODE_KEY, String.valueOf(isDarkTheme));
        
        try (FileOutputStream out = new FileOutputStream(CONFIG_FILE)) {
            props.store(out, "GameStats Theme Configuration");
        } catch (IOException e) {
            System.err.println("Fehler beim Speichern der Theme-Präferenz: " + e.getMessage());
        }
    }
    
    /**
     * Lädt die Theme-Einstellung aus der Konfigurationsdatei.
     */
    private void loadThemePreference() {
        File configFile = new File(CONFIG_FILE);
        // A missing file or a read error leaves the light theme in place.
        if (configFile.exists()) {
            Properties props = new Properties();
            try (FileInputStream in = new FileInputStream(configFile)) {
                props.load(in);
                // A missing key falls back to "false". Boolean.parseBoolean is true only for
                // "true" in any letter case, so every other value also means the light theme.
                isDarkTheme = Boolean.parseBoolean(props.getProperty(THEME_MODE_KEY, "false"));
            } catch (IOException e) {
                System.err.println("Fehler beim Laden der Theme-Präferenz: " + e.getMessage());
            }
        }
    }
    
    // GETTER-METHODEN FÜR THEME-KOMPONENTEN
    
    /**
     * Liefert die primäre Theme-Farbe.
     * 
     * @return Primärfarbe
     */
    public Color getPrimaryColor() {
        return PRIMARY_COLOR;
    }
    
    /**
     * Liefert die sekundäre Theme-Farbe.
     * 
     * @return Sekundärfarbe
     */
    public Color getSecondaryColor() {
        return SECONDARY_COLOR;
    }
    
    /**
     * Liefert die Hintergrundfarbe abhängig vom aktuellen Theme.
     * 
     * @return Hintergrundfarbe
     */
    public Color getBackgroundColor() {
        return isDarkTheme ? DARK_BACKGROUND : LIGHT_BACKGROUND;
    }
    
    /**
     * Liefert die sekundäre Hintergrundfarbe abhängig vom aktuellen Theme.
     * 
     * @return Sekundäre Hintergrundfarbe
     */
    public Color getBackgroundSecondaryColor() {
        return isDarkTheme ? DARK_BACKGROUND_SECONDARY : LIGHT_BACKGROUND_SECONDARY;
    }
    
    /**
     * Liefert die Textfarbe abhängig vom aktuellen Theme.
     * 
     * @return Textfarbe
     */
    public Color getTextColor() {
        return isDarkTheme ? DARK_TEXT : LIGHT_TEXT;
    }
    
    /**
     * Liefert die Erfolgsfarbe.
     * 
     * @return Erfolgsfarbe
     */
    public Color getSuccessColor() {
        return SUCCESS_COLOR;
    }
    
    /**
     * Liefert die Warnfarbe.
     * 
     * @return Warnfarbe
     */
    public Color getWarningColor() {
        return WARNING_COLOR;
    }
    
    /**
     * Liefert die Fehlerfarbe.
     * 
     * @return Fehlerfarbe
     */
    public Color getErrorColor() {
        return ERROR_COLOR;
    }
    
    /**
     * Liefert die ausgewählte Farbe.
     * 
     * @return Farbe für ausgewählte Elemente
     */
    public Color getSelectedColor() {
        return SELECTED_COLOR;
    }
    
    /**
     * Liefert die Spielwert-Farbe.
     * 
     * @return Farbe für Spielwerte in Tabellen
     */
    public Color getSpielwertColor() {
        return SPIELWERT_COLOR;
    }
    
    /**
     * Liefert die Farbe für spezielle Spalten.
     * 
     * @return Farbe für spezielle Spalten in Tabellen
     */
    public Color getSpecialColumnColor() {
        return SPECIAL_COLUMN_COLOR;
    }
    
    /**
     * Liefert den Standard-Eckenradius.
     * 
     * @return Eckenradius in Pixel
     */
    public int getDefaultArc() {
        return DEFAULT_ARC;
    }
    
    public int getButtonArc() {
        return BUTTON_ARC;
    }
    
    public int getPanelArc() {
        return PANEL_ARC;
    }
    
    /**
     * Liefert den Standard-Innenabstand mit angepasster Skalierung basierend auf der Bildschirmauflösung.
     * 
     * @return Innenabstand in Pixel (skaliert)
     */
    public int getDefaultInset() {
        // The value is scaled on every call, so it follows the current UIScale factor. At a factor
        // of 1.5, the 8-pixel inset becomes 12.
        return UIScale.scale(DEFAULT_INSET);
    }
    
    /**
     * Liefert einen kleinen Abstand mit angepasster Skalierung basierend auf der Bildschirmauflösung.
     * 
     * @return Kleiner Abstand in Pixel (skaliert)
     */
    public int getSmallGap() {
        return UIScale.scale(SMALL_GAP);
    }
    
    /**
     * Liefert einen mittleren Abstand mit angepasster Skalierung basierend auf der Bildschirmauflösung.
     * 
     * @return Mittlerer Abstand in Pixel (skaliert)
     */
    public int getMediumGap() {
        return UIScale.scale(MEDIUM_GAP);
    }
    
    /**
     * Liefert einen großen Abstand mit angepasster Skalierung basierend auf der Bildschirmauflösung.
     * 
     * @return Großer Abstand in Pixel (skaliert)
     */
    public int getLargeGap() {
        return UIScale.scale(LARGE_GAP);
    }
    
    /**
     * Liefert eine Standard-Schriftart mit fester Größe.
     * 
     * @return Standard-Schriftart
     */
    public Font getDefaultFont() {
        // Feste Größe, unabhängig vom ResolutionManager
        return new Font(DEFAULT_FONT_FAMILY, Font.PLAIN, DEFAULT_FONT_SIZE);
    }
    
    /**
     * Liefert eine Überschrift-Schriftart mit fester Größe.
     * 
     * @return Überschrift-Schriftart
     */
    public Font getHeaderFont() {
        // Feste Größe, unabhängig vom ResolutionManager
        return new Font(DEFAULT_FONT_FAMILY, Font.BOLD, HEADER_FONT_SIZE);
    }
    
    /**
     * Liefert eine Titel-Schriftart mit fester Größe.
     * 
     * @return Titel-Schriftart
     */
    public Font getTitleFont() {
        // Feste Größe, unabhängig vom ResolutionManager
        return new Font(DEFAULT_FONT_FAMILY, Font.BOLD, TITLE_FONT_SIZE);
    }
    
    /**
     * Liefert eine angepasste Schriftart mit dem angegebenen Stil und der Größe.
     * 
     * @param style Schriftstil (Font.PLAIN, Font.BOLD, Font.ITALIC)
     * @param size Schriftgröße
     * @return Angepasste Schriftart
     */
    public Font createFont(int style, int size) {
        // Unskaliert, unabhängig vom ResolutionManager
        return new Font(DEFAULT_FONT_FAMILY, style, size);
    }
    
    /**
     * Erstellt eine MigLayout-Konstante mit Standard-Gap und angegebenen Constraints.
     * 
     * @param constraints Layout-spezifische Constraints
     * @return MigLayout Constraint String mit Themenspezifischen Einstellungen
     */
    public String createMigLayoutConstraints(String constraints) {
        // The caller's constraints come first, unchanged. At a scale factor of 1, "fillx" becomes
        // "fillx, insets 8, gap 5".
        return constraints + ", insets " + getDefaultInset() + ", gap " + getSmallGap();
    }
    
    /**
     * Erstellt ein Insets-Objekt mit dem Standard-Innenabstand.
     * 
     * @return Insets mit Standard-Innenabstand
     */
    public Insets createDefaultInsets() {
        // One scaled value is used for all four sides.
        int inset = getDefaultInset();
        return new Insets(inset, inset, inset, inset);
    }
    
    /**
     * Erstellt einen leeren Rand mit dem Standard-Innenabstand für Komponenten.
     * 
     * @return Leerer Rand
     */
    public Border createRoundedBorder() {
        // Each call builds a new border from the current scaled inset.
        return BorderFactory.createEmptyBorder(getDefaultInset(), getDefaultInset(), getDefaultInset(), getDefaultInset());
    }
    
    /**
     * Wendet themespezifische Stile auf eine Komponente an.
     * 
     * @param component Anzuwendende Komponente
     */
    public void applyToComponent(JComponent component) {
        // Grundlegende Eigenschaften setzen
        component.setFont(getDefaultFont());
        // Colors are taken from the current mode at call time and stay on the component until it
        // is styled again. The border set below replaces any border the component already had.
        component.setBackground(getBackgroundColor());
        component.setForeground(getTextColor());
        
        // Standard-Einstellungen anwenden
        component.setBorder(createRoundedBorder());
    }
    
    /**
     * Wendet themespezifische Stile auf einen Button an.
     * 
     * @param button Anzuwendender Button
     */
    public void applyToButton(JButton button) {
        // Grundlegende Eigenschaften setzen
        button.setFont(getDefaultFont());
        // The background color only shows because the content area is filled and the button is
        // opaque. The focus ring and the border are switched off.
        button.setBackground(getPrimaryColor());
        button.setForeground(Color.WHITE);
        button.setFocusPainted(false);
        button.setBorderPainted(false);
        button.setContentAreaFilled(true);
        button.setOpaque(true);
    }
    
    /**
     * Setzt die UIManager-Eigenschaften des Themes mit den aktuellen Skalierungswerten neu.
     */
    public void reloadTheme() {
        // This only rewrites the UIManager values. It neither switches the look and feel nor
        // refreshes open frames, so existing components show the new values only once they are
        // updated. Errors are logged, not thrown.
        try {
            // Skalierung ist bereits durch den ResolutionManager gesetzt
            // Aktualisiere Theme-Komponenten mit den neuen Werten
            configureUIManagerProperties();
            
            // Benachrichtige Entwickler über erfolgreiche Neuanwendung der Theme-Einstellungen
            System.out.println("Theme erfolgreich neu geladen mit aktuellen Skalierungswerten");
        } catch (Exception e) {
            System.err.println("Fehler beim Neuladen des Themes: " + e.getMessage());
        }
    }
}
