package util;

import java.util.Arrays;

/**
 * Wer spielt mit, wer setzt aus: Muster je Spielerzahl, Index 0 = Geber.
 */
public final class DealerPatternUtil {

	private static final int[][] BASE_PATTERNS = {
			{ 1, 1, 1, 1 },
			{ 0, 1, 1, 1, 1 },
			{ 0, 1, 1, 0, 1, 1 },
			{ 0, 1, 0, 1, 0, 1, 1 } };

	private DealerPatternUtil() {
	}

	/** Liefert je Kopfposition 1 (spielt) oder 0 (setzt aus) fuer den Geber an Position geberIndex. */
	public static int[] findGeberPattern(int geberIndex, int playerCount) {
		if (playerCount < 4 || playerCount > 7) {
			int[] all = new int[Math.max(playerCount, 0)];
			Arrays.fill(all, 1);
			return all;
		}
		int[] base = BASE_PATTERNS[playerCount - 4];
		int[] result = new int[playerCount];
		for (int k = 0; k < playerCount; k++) {
			result[Math.floorMod(geberIndex + k, playerCount)] = base[k];
		}
		return result;
	}
}
