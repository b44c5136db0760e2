/*
 * Finds the CSV files in user.home/gamestats whose names DbGameStats does not yet list. It
 * compares bare file names and matches the extension without regard to case. If the folder is
 * missing, listFiles returns null and the result is an empty list.
 */
package model;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Ermittelt die CSV-Dateien im Gamestats-Ordner, die noch nicht in der Datenbank stehen.
 */
public final class SyncFileToDatabase {

	private SyncFileToDatabase() {
	}

	public static List<File> createFileListToLoad() {
		File folder = new File(System.getProperty("user.home"), "gamestats");
		List<String> known = DbGameStats.getInstance().getFileNamesFromDatabase();
		List<File> toLoad = new ArrayList<>();
		File[] files = folder.listFiles((dir, name) -> name.toLowerCase().endsWith(".csv"));
		if (files != null) {
			for (File file : files) {
				if (file.isFile() && !known.contains(file.getName())) {
					toLoad.add(file);
				}
			}
		}
		return toLoad;
	}
}
