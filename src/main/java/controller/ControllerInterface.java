package controller;

/**
 * Aktionen, die die Ansicht (Platzierung) am Spielblatt auslöst.
 */
public interface ControllerInterface {

	void setEssenSpender(String playerName);
}
