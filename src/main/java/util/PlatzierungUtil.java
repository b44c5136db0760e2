package util;

/**
 * Hilfsfunktionen fuer die Platzierungsanzeige.
 */
public final class PlatzierungUtil {

	private PlatzierungUtil() {
	}

	/** Rotiert das Array an Ort und Stelle nach rechts: Element i wandert nach (i + rotations) mod Laenge. */
	public static void rotateArray(int[] array, int rotations) {
		if (array == null || array.length == 0) {
			return;
		}
		int n = array.length;
		int[] copy = array.clone();
		for (int i = 0; i < n; i++) {
			array[Math.floorMod(i + rotations, n)] = copy[i];
		}
	}

	/** Erster Index mit name.equals(names[i]), sonst -1. */
	public static int findIndex(String[] names, String name) {
		if (names == null || name == null) {
			return -1;
		}
		for (int i = 0; i < names.length; i++) {
			if (name.equals(names[i])) {
				return i;
			}
		}
		return -1;
	}
}
