/*
 * Draws each player's running point total as a line chart, recomputed from the shared Sheet on
 * every paint. The panel is a lazily created singleton. It registers itself as a commenter
 * listener once the commenter is initialized, and each listener callback only schedules a repaint
 * on the event thread.
 */
package view.centerTabs;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import model.Sheet;
import util.ai.commentgeneration.AIGameCommenter;
import util.ai.commentgeneration.AIGameCommenterListener;

/**
 * Tab "Punkteverlauf": kumulierte Punkte je Spieler ueber die Spielnummer.
 */
public final class PointsHistoryChart extends JPanel implements AIGameCommenterListener {

	private static final long serialVersionUID = 1L;
	private static final Color[] COLORS = { Color.BLUE, Color.RED, new Color(0, 150, 0), Color.ORANGE, Color.MAGENTA,
			Color.CYAN.darker(), Color.GRAY };
	private static PointsHistoryChart instance;
	private boolean registered;

	private PointsHistoryChart() {
		setBackground(Color.WHITE);
	}

	public static synchronized PointsHistoryChart getInstance() {
		if (instance == null) {
			instance = new PointsHistoryChart();
		}
		return instance;
	}

	/**
	 * Retries registration until it succeeds. An IllegalStateException leaves registered false for
	 * the next call. Either way the chart is repainted.
	 */
	public void ensureRegisteredWithCommenter() {
		if (!registered) {
			try {
				AIGameCommenter.getInitializedInstance().addListener(this);
				registered = true;
			} catch (IllegalStateException e) {
				// Commenter noch nicht initialisiert: beim naechsten Aufruf erneut versuchen
			}
		}
		repaint();
	}

	@Override
	public Dimension getPreferredSize() {
		return new Dimension(800, 500);
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		Sheet sheet = Sheet.getInstance();
		int players = sheet.getSpielerAnzahl();
		int games = 0;
		// Sheet rows 1 to 100 are read. Index 0 stays 0 as the starting sum, so sums[p][row] is
		// player p's total after that row.
		int[][] sums = new int[players][101];
		int min = 0, max = 0;
		for (int row = 1; row <= 100; row++) {
			boolean played = false;
			for (int p = 0; p < players; p++) {
				// Player columns in the sheet start at index 1.
				int value = SessionStats.toInt(sheet.getValueAt(row, p + 1));
				played |= value != 0;
				sums[p][row] = sums[p][row - 1] + value;
				min = Math.min(min, sums[p][row]);
				max = Math.max(max, sums[p][row]);
			}
			// games ends as the last row with any nonzero value, so empty rows before it still
			// count as games.
			if (played) {
				games = row;
			}
		}
		Graphics2D g2 = (Graphics2D) g;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		// 150 pixels are kept on the right for the legend and 40 at the bottom for the game label.
		int left = 50, top = 20, w = getWidth() - left - 150, h = getHeight() - top - 40;
		if (games < 1 || w <= 0 || h <= 0) {
			g2.drawString("Noch keine Spiele eingetragen.", left, top + 20);
			return;
		}
		// The range is at least 1, which avoids division by zero when every total is 0. Since min
		// and max start at 0, the zero line always lies inside the plot.
		double range = Math.max(1, max - min);
		// For example, max 60, min -40 and h 400 give range 100 and zeroY = top + 240.
		int zeroY = top + (int) (h * max / range);
		g2.setColor(Color.LIGHT_GRAY);
		g2.drawLine(left, zeroY, left + w, zeroY);
		g2.drawLine(left, top, left, top + h);
		g2.drawString(String.valueOf(max), 5, top + 5);
		g2.drawString(String.valueOf(min), 5, top + h);
		g2.drawString("Spiel " + games, left + w - 40, top + h + 20);
		g2.setStroke(new BasicStroke(2f));
		for (int p = 0; p < players; p++) {
			g2.setColor(COLORS[p % COLORS.length]);
			for (int row = 1; row <= games; row++) {
				// Each segment spans one game on the x axis. A total t maps to top + h*(max -
				// t)/range, so max sits at top and min at top + h.
				g2.drawLine(left + w * (row - 1) / games, top + (int) (h * (max - sums[p][row - 1]) / range),
						left + w * row / games, top + (int) (h * (max - sums[p][row]) / range));
			}
			// Legend entry: the column's header text, or "Spieler n" when it is null, followed by
			// the player's final total.
			Object name = sheet.getColumnModel().getColumn(p + 1).getHeaderValue();
			g2.drawString((name == null ? "Spieler " + (p + 1) : name) + ": " + sums[p][games], left + w + 10, top + 20 + 20 * p);
		}
	}

	@Override
	public void onCommenterStateChanged(boolean enabled) {
		SwingUtilities.invokeLater(this::repaint);
	}

	@Override
	public void onCommenterTimerStateChanged(boolean running) {
		SwingUtilities.invokeLater(this::repaint);
	}

	@Override
	public void onCommentModeChanged(String modeDisplayName) {
		SwingUtilities.invokeLater(this::repaint);
	}
}
