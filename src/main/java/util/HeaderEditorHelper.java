/*
 * Keeps the full nick list and a second working list that starts as a copy of it. Both are copied
 * from the constructor argument, so later changes to that collection do not reach them.
 */
package util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Haelt die Nicknames, die im Kopf des Spielblatts gewaehlt werden koennen.
 */
public class HeaderEditorHelper {

	private final List<String> allPlayers;
	private final List<String> playerList;

	public HeaderEditorHelper(Collection<String> players) {
		this.allPlayers = new ArrayList<>(players);
		this.playerList = new ArrayList<>(players);
	}

	/**
	 * Returns the working list itself, so callers can change it directly. resetPlayerList restores
	 * it from the full list.
	 */
	public Collection<String> getPlayerList() {
		return playerList;
	}

	public void resetPlayerList() {
		playerList.clear();
		playerList.addAll(allPlayers);
	}
}
