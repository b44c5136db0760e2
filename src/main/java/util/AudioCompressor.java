package util;

/**
 * Dynamikkompressor fuer 16-Bit-PCM (little-endian, mono) vor der Spracherkennung.
 */
public final class AudioCompressor {

	/** Pegel (Betrag der Abtastwerte), ab dem komprimiert wird. */
	private static final double THRESHOLD = 8000;
	/** Verhaeltnis oberhalb der Schwelle. */
	private static final double RATIO = 4.0;
	/** Aufholverstaerkung nach der Kompression. */
	private static final double GAIN = 2.0;

	private AudioCompressor() {
	}

	public static double getTHRESHOLD() {
		return THRESHOLD;
	}

	public static double getRATIO() {
		return RATIO;
	}

	public static double getGAIN() {
		return GAIN;
	}

	public static byte[] compressAudio(byte[] pcm) {
		byte[] out = new byte[pcm.length];
		for (int i = 0; i + 1 < pcm.length; i += 2) {
			int sample = (short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8));
			double level = Math.abs(sample);
			if (level > THRESHOLD) {
				level = THRESHOLD + (level - THRESHOLD) / RATIO;
			}
			int result = (int) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.signum(sample) * level * GAIN));
			out[i] = (byte) result;
			out[i + 1] = (byte) (result >> 8);
		}
		return out;
	}
}
