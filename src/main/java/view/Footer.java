package view;

import java.awt.Color;
import java.awt.Font;
import java.awt.TextField;
import java.io.Serial;

import javax.swing.JPanel;

import util.ui.ResolutionManager;

/**
 * Diese Klasse erzeugt den Textbereich unter der Navigationsleiste.
 */
public final class Footer extends JPanel {
	
	@Serial
    static final long serialVersionUID = -43512L;
	
	private static final float NORMAL_FONT_SIZE = 12.0f;
    private static final float UHD_FONT_SCALE_FACTOR = 1.3f;

	private static Footer instance;
	
    /**
	 * Inhalt/Ausgabe des Copyrights
	 */
	private TextField copyrightField;


    /**
     * Privater Konstruktor, um die Singleton-Regel durchzusetzen.
     */
    private Footer() {
        initFooter();
    }

    /**
     * Gibt die einzige Instanz dieser Klasse zurück. Erzeugt diese, falls notwendig.
     *
     * @return Die Footer-Instanz.
     */
    public static synchronized Footer getInstance() {
        // The method is synchronized, so concurrent first calls still create only one Footer.
        if (instance == null) {
            instance = new Footer();
        }
        return instance;
    }

    /**
     * Initalisiert das GUI-Element.
     */
    private void initFooter() {
    	copyrightField = new TextField("Copyright by Erika Muster");
		// The field is 250 columns wide.
		copyrightField.setColumns(250);
		updateFooterFont();
		add(copyrightField);
		
		setBackground(Color.DARK_GRAY);
	}
    
    /**
     * Aktualisiert die Schriftgröße der Footer-Zeile basierend auf der aktuellen resolution
     */
    public void updateFooterFont() {
        // Nothing happens until the field exists.
        if (copyrightField == null) return;
        Font currentFont = copyrightField.getFont();
        if (currentFont != null) {
            boolean isUhd = ResolutionManager.getInstance().getCurrentProfile() == ResolutionManager.ResolutionProfile.UHD_3840x2160;
            if (isUhd) {
                // Bold im UHD und etwas größer
                int newSize = (int) (currentFont.getSize() * UHD_FONT_SCALE_FACTOR);
                copyrightField.setFont(currentFont.deriveFont(Font.BOLD, newSize));
            } else {
                // Standard
                copyrightField.setFont(currentFont.deriveFont(Font.PLAIN, NORMAL_FONT_SIZE));
            }
        }
    }
}
