package util;

import java.io.File;
import java.io.IOException;

import model.FileAction;

/**
 * Dateien der Platzierungsanzeige im Gamestats-Ordner des Benutzers.
 */
public final class PlatzierungFileManager {

	private PlatzierungFileManager() {
	}

	/** Kopiert die Bildvorlage (136x180) nach user.home/gamestats/vorlage.png. */
	public static void copyPicVorlageToUserFolder() throws IOException {
		File folder = new File(System.getProperty("user.home"), "gamestats");
		if (!folder.exists() && !folder.mkdirs()) {
			throw new IOException("Ordner konnte nicht angelegt werden: " + folder);
		}
		FileAction.copyFile("resources/pics/vorlage.png", new File(folder, "vorlage.png").getPath());
	}
}
