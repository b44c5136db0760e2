package model;

/**
 * Zugriff der Ansicht (Platzierung) auf das Spielblatt.
 */
public interface ModelInterface {

	Sheet getSheet();
}
