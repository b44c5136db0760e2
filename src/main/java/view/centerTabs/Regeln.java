/*
 * Read-only rules tab: a word-wrapped text area explaining how the sheet computes game values and
 * listing the game types taken from Sheet, created once and shared through getInstance.
 */
package view.centerTabs;

import javax.swing.JTextArea;

import model.Sheet;

/**
 * Tab "Regeln": was das Spielblatt berechnet (nur lesbar).
 */
public final class Regeln extends JTextArea {

	private static final long serialVersionUID = 1L;
	private static Regeln instance;

	private Regeln() {
		StringBuilder text = new StringBuilder("Regeln des Abrechnungsblatts\n\n")
				.append("Am Tisch sitzen 3 bis 7 Spieler. Die Spieleranzahl steht in Zeile 0 unter \"Spiel(er)\".\n\n")
				.append("Je Spiel wird der Wert unter \"Spiel(er)\" eingetragen, die Gewinner werden in ihren Spalten markiert.\n")
				.append("Böcke = Summe der Spalten B1 bis B12.\n")
				.append("Spielwert = Spiel(er) x 2^Böcke; die markierten Spielerzellen erhalten den Spielwert.\n")
				.append("Zeile 0 zeigt die Summe jeder Spalte.\n\nSpieltypen:\n");
		// Empty entries and entries starting with a dash are left out, so only real game type
		// names are listed.
		for (String type : Sheet.getGAME_TYPES()) {
			if (!type.isEmpty() && !type.startsWith("-")) {
				text.append("  - ").append(type).append('\n');
			}
		}
		setText(text.toString());
		setEditable(false);
		setLineWrap(true);
		setWrapStyleWord(true);
	}

	/**
	 * Synchronized so that concurrent first calls still create a single instance.
	 */
	public static synchronized Regeln getInstance() {
		if (instance == null) {
			instance = new Regeln();
		}
		return instance;
	}
}
