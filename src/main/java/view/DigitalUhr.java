package view;

import java.awt.Color;
import java.awt.Font;
import java.util.Date;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import util.ui.ResolutionManager;

/**
 * Digitale Uhranzeige.
 * <html>
 * <p>
 * Diese Komponente visualisiert die aktuelle Uhrzeit in einem
 * siebensegment-bezogenen Design (basierend auf dem "NI7seg" Font).
 * Die Skalierung des Fonts erfolgt dynamisch anhand der
 * aktuellen Bildschirmauflösung.
 * </p>
 * </html>
 */
public final class DigitalUhr extends JPanel implements Runnable {

	/** Serialisierungs-ID der Klasse. */
	static final long serialVersionUID = -12464435L;

	/** Interne Referenz auf den ClassLoader. */
	public ClassLoader cl = getClass().getClassLoader();

	/** Internes Flag zum Blinken des Doppelpunktes (Trennzeichen). */
	boolean delimiter = false;

	/** Das zentrale Label, in dem die Zeit dargestellt wird. */
	private JLabel label = new JLabel();

	/** Das aktuelle Datum-Objekt zur Zeitberechnung. */
	private Date date;

	/** Die für die Anzeige verwendete Schriftart (NI7seg). */
	private Font font;

	/** Der Hintergrund-Thread für die regelmäßige Zeitaktualisierung. */
	private Thread thread;

	/**
	 * Konstruktor der DigitalUhr.
	 * <html>
	 * <p>
	 * Setzt die Schriftart auf Profil-spezifische Größen, initialisiert
	 * das Label und startet den Uhr-Thread.
	 * </p>
	 * </html>
	 */
	public DigitalUhr() {
		int fontSize = getClockFontSize();
		font = new Font("NI7seg", Font.PLAIN, fontSize);
		label.setFont(font);
		label.setForeground(new Color(73, 162, 255));
		add(label);

		start();
	}

	/**
	 * Ermittelt die Schriftgröße basierend auf dem aktuellen Auflösungs-Profil.
	 * @return Größe der Schrift als Integer.
	 */
	private int getClockFontSize() {
		ResolutionManager.ResolutionProfile profile = ResolutionManager.getInstance().getCurrentProfile();
		switch (profile) {
			case COMPACT_1600x900: return 40;
			case UHD_3840x2160:    return 100;
			default:               return 60;
		}
	}

	/**
	 * Aktualisiert das Label mit der aktuellen Zeit.
	 * <p>
	 * Wandelt das Datum in einen String um und
	 * lässt das Trennzeichen im Takt blinken.
	 * </p>
	 */
	public void gibDate() {
		// Requires date to be set; run sets it before each call.
		String myDate = date.toString();
		delimiter = !delimiter;

		if (delimiter) {
			// Date.toString has the form "EEE MMM dd HH:mm:ss zzz yyyy", so characters 11 to 19
			// are HH:mm:ss. On every other tick the colons become spaces, e.g. 14:07:09 shows as
			// 14 07 09.
			label.setText(" " + myDate.substring(11, 19).replace(":", " ") + " ");
		} else {
			label.setText(" " + myDate.substring(11, 19) + " ");
		}
	}

	/**
	 * Startet den Hintergrund-Thread, falls dieser noch nicht läuft.
	 */
	public void start() {
		// Repeated calls start no second thread.
		if (thread == null) {
			thread = new Thread(this);
			thread.start();
		}
	}

	/**
	 * Endlosschleife zur Aktualisierung der Zeit (Takt: 500ms).
	 */
	@Override
	public void run() {
		Date myDate;
		while (true) {
			myDate = new Date();
			date = myDate;
			SwingUtilities.invokeLater(this::gibDate);
			// With a 500 ms pause, the colons are shown for half a second and hidden for half a
			// second.
			try {
				// Pausiert den Thread, um die CPU-Last zu minimieren.
				Thread.sleep(500);
			} catch (InterruptedException e) {
				// An interrupt ends the loop, so the thread leaves run.
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	/**
	 * getThread
	 * @return Thread
	 */
	public Thread getThread() {
		return thread;
	}

	/**
	 * getFont
	 * @return Font
	 */
	@Override
	public Font getFont() {
		return font;
	}

	/**
	 * setFont
	 * @param font
	 */
	@Override
	public void setFont(Font font) {
		// Only stores the field; the label keeps the font it was given in the constructor.
		this.font = font;
	}
}
