/*
 * Walks every window the application has created and reapplies the current look and feel to each
 * component tree, then revalidates and repaints it. As Swing code, it belongs on the event
 * dispatch thread.
 */
package util;

import java.awt.Window;

import javax.swing.SwingUtilities;

/**
 * Aktualisiert die Oberflaeche aller offenen Fenster.
 */
public final class ForceUIRefresh {

	private ForceUIRefresh() {
	}

	public static void refreshAllComponents() {
		for (Window window : Window.getWindows()) {
			SwingUtilities.updateComponentTreeUI(window);
			window.revalidate();
			window.repaint();
		}
	}
}
