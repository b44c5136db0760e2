/*
 * Empty Swing panel with no members beyond its serialization version.
 */
package view.centerTabs;

import javax.swing.JPanel;

public final class EpicStats extends JPanel {

	private static final long serialVersionUID = 1L;
	
}
