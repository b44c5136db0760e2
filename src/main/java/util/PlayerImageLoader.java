/*
 * Finds a player's icon by the lowercased name plus .png. It checks user.home/gamestats first,
 * then resources/pics on the given class loader, and finally resources/pics/unknown.png. A null
 * name goes straight to unknown.png.
 */
package util;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

/**
 * Laedt das Spielerbild: Benutzerordner, dann Klassenpfad, dann Platzhalter unknown.png.
 */
public final class PlayerImageLoader {

	private PlayerImageLoader() {
	}

	public static ImageIcon loadPlayerIcon(String playerName, ClassLoader cl) {
		String file = (playerName == null ? "unknown" : playerName.toLowerCase()) + ".png";
		try {
			File userFile = new File(new File(System.getProperty("user.home"), "gamestats"), file);
			if (userFile.isFile()) {
				return load(userFile.toURI().toURL());
			}
			URL url = cl.getResource("resources/pics/" + file);
			return load(url != null ? url : cl.getResource("resources/pics/unknown.png"));
		} catch (IOException e) {
			// toURL can fail on a malformed path, and in that case the placeholder is used.
			return load(cl.getResource("resources/pics/unknown.png"));
		}
	}

	/** Liest das Bild ohne Bild-Cache, damit ein neu gespeichertes Bild sofort erscheint. */
	private static ImageIcon load(URL url) {
		if (url == null) {
			// This returns null only when even the placeholder resource is missing.
			return null;
		}
		try {
			BufferedImage image = ImageIO.read(url);
			ImageIcon icon = new ImageIcon(image);
			icon.setDescription(url.toString());
			return icon;
		} catch (IOException | RuntimeException e) {
			// If reading fails, the icon is built from the URL through the toolkit instead,
			// without the description set above.
			return new ImageIcon(url);
		}
	}
}
