/*
 * Opens a file chooser in the gamestats folder, filtered to HTML files. It shows the chosen file
 * in the system browser. If browsing is unsupported or fails, it shows the file's absolute path in
 * a message dialog instead.
 */
package util;

import java.awt.Desktop;
import java.awt.Frame;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * "DB Dashboard": waehlt eine HTML-Datei im Gamestats-Ordner und oeffnet sie im Browser.
 */
public final class DashboardLauncher {

	private DashboardLauncher() {
	}

	public static void openWithChooser(Frame owner) {
		JFileChooser chooser = new JFileChooser(new File(System.getProperty("user.home"), "gamestats"));
		chooser.setDialogTitle("DB Dashboard");
		chooser.setFileFilter(new FileNameExtensionFilter("HTML-Dateien", "html"));
		// Cancel or closing the dialog ends the method without a message.
		if (chooser.showOpenDialog(owner) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		File file = chooser.getSelectedFile();
		try {
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
				Desktop.getDesktop().browse(file.toURI());
				// The method returns only after a browse call that did not throw. Every other path
				// falls through to the dialog below.
				return;
			}
		} catch (Exception e) {
			// Hinweis unten
		}
		JOptionPane.showMessageDialog(owner, "Kein Browser verfügbar. Dashboard: " + file.getAbsolutePath(), "DB Dashboard",
				JOptionPane.INFORMATION_MESSAGE);
	}
}
