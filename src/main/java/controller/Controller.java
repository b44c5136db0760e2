package controller;

import model.GameModel;

/**
 * Reicht Aktionen der Ansicht an die Tabellenlogik weiter.
 */
public class Controller implements ControllerInterface {

	private final GameModel model;

	public Controller(GameModel model) {
		this.model = model;
	}

	@Override
	public void setEssenSpender(String playerName) {
		TableLogic.getInstance().setEssenSpender(playerName);
	}
}
