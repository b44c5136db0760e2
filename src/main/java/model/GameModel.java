package model;

/**
 * Modell der Anwendung: liefert das eine Spielblatt.
 */
public class GameModel implements ModelInterface {

	@Override
	public Sheet getSheet() {
		return Sheet.getInstance();
	}
}
