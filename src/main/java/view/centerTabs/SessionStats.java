/*
 * Read-only statistics tab with one row per active player column of the Sheet. Each row holds the
 * column header as name and the sum row's cell as points. Counts of played, won, lost and solo
 * games are read from the game rows. aktualisiereSessionStats rebuilds the model from scratch on
 * the Swing event thread and reschedules itself there when called from any other thread.
 */
package view.centerTabs;

import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import model.Sheet;

import org.slf4j.LoggerFactory;

/**
 * Tab "SessionStats": je Spielerspalte im Einsatz Name, Punkte, Spiele, gewonnen, verloren, Soli.
 */
public final class SessionStats extends JTable {

	private static final long serialVersionUID = 1L;
	private static final String[] COLUMNS = { "Spieler", "Punkte", "Spiele", "Gewonnen", "Verloren", "Soli" };
	private static SessionStats instance;

	private final DefaultTableModel model = new DefaultTableModel(COLUMNS, 0) {
		private static final long serialVersionUID = 1L;

		@Override
		public boolean isCellEditable(int row, int column) {
			return false;
		}
	};

	private SessionStats() {
		setModel(model);
		setFillsViewportHeight(true);
	}

	public static synchronized SessionStats getInstance() {
		if (instance == null) {
			instance = new SessionStats();
		}
		return instance;
	}

	public void aktualisiereSessionStats() {
		// Off the event thread, the rebuild is posted there and this call returns at once, so the
		// model is only changed on the event thread.
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(this::aktualisiereSessionStats);
			return;
		}
		try {
			Sheet sheet = Sheet.getInstance();
			model.setRowCount(0);
			for (int col = 1; col <= sheet.getSpielerAnzahl(); col++) {
				Object header = sheet.getColumnModel().getColumn(col).getHeaderValue();
				// A blank or missing header falls back to a generated name, e.g. "Spieler 3" for
				// column 3.
				String name = header == null || header.toString().trim().isEmpty() ? "Spieler " + col : header.toString();
				int games = 0, won = 0, lost = 0, solos = 0;
				for (int row = 1; row < sheet.getRowCount(); row++) {
					int value = toInt(sheet.getValueAt(row, col));
					// Rows with an empty column 9 count as unplayed and are skipped. For example,
					// a row whose column 9 holds 3 and whose player cell holds -3 counts as one
					// game and one loss.
					if (sheet.getValueAt(row, 9) == null || sheet.getValueAt(row, 9).toString().trim().isEmpty()) {
						continue;
					}
					games++;
					if (value > 0) {
						won++;
					} else if (value < 0) {
						lost++;
					}
					Object type = sheet.getValueAt(row, 23);
					// A solo is counted only for a nonzero player cell whose row type in column 23
					// starts with "Solo-".
					if (value != 0 && type != null && type.toString().startsWith("Solo-")) {
						solos++;
					}
				}
				model.addRow(new Object[] { name, toInt(sheet.getValueAt(0, col)), games, won, lost, solos });
			}
		} catch (Exception e) {
			LoggerFactory.getLogger("GAMESTATS").warn("SessionStats konnten nicht aktualisiert werden: {}", e.getMessage());
		}
	}

	/** Zellwert als ganze Zahl; leer oder keine Zahl ergibt 0. */
	static int toInt(Object value) {
		try {
			// Surrounding spaces are trimmed first, so " 12 " gives 12.
			return value == null ? 0 : Integer.parseInt(value.toString().trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public void forceUpdateLayout() {
		for (int i = 0; i < getColumnCount(); i++) {
			getColumnModel().getColumn(i).setPreferredWidth(i == 0 ? 200 : 100);
		}
		revalidate();
		repaint();
	}
}
