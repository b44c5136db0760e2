/*
 * Draws small line icons with Java 2D on demand, colored from the current GameStatsTheme. They are
 * cached by enum type, constant and size. The four typed getters share one synchronized lookup, so
 * each icon is drawn once until clearCache runs. A changed theme therefore shows only in icons
 * drawn after that.
 */
package util.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Gezeichnete Icons in den Farben des aktuellen GameStatsTheme, zwischengespeichert bis clearCache().
 */
public class IconManager {

	public enum IconType { ACTION, STATUS, NAVIGATION, THEME }

	public enum ActionIcon { ADD, DELETE, SAVE }

	public enum StatusIcon { SUCCESS, WARNING, ERROR }

	public enum NavigationIcon { LEFT, RIGHT, UP, DOWN }

	public enum ThemeIcon { LIGHT, DARK }

	private static final IconManager INSTANCE = new IconManager();
	private final Map<String, Icon> cache = new HashMap<>();

	public static IconManager getInstance() {
		return INSTANCE;
	}

	public synchronized void clearCache() {
		cache.clear();
	}

	public Icon getActionIcon(ActionIcon icon, int size) {
		return get(icon, size);
	}

	public Icon getStatusIcon(StatusIcon icon, int size) {
		return get(icon, size);
	}

	public Icon getNavigationIcon(NavigationIcon icon, int size) {
		return get(icon, size);
	}

	public Icon getThemeIcon(ThemeIcon icon, int size) {
		return get(icon, size);
	}

	private synchronized Icon get(Enum<?> icon, int size) {
		// The key joins enum class name, constant name and size. For example, ActionIcon ADD at
		// size 16 gives "ActionIconADD16".
		return cache.computeIfAbsent(icon.getDeclaringClass().getSimpleName() + icon.name() + size, k -> draw(icon, size));
	}

	private static Icon draw(Enum<?> icon, int size) {
		GameStatsTheme theme = GameStatsTheme.getInstance();
		BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		// The line width is one eighth of the size but at least one pixel; size 16 gives 2.
		g.setStroke(new BasicStroke(Math.max(1f, size / 8f)));
		// m is the margin, e the far edge and c the center. For size 16 this gives m=4, e=12 and
		// c=8.
		int m = size / 4, e = size - m, c = size / 2;
		// Primary color by default. Success, warning, and error or delete icons take the theme's
		// status colors, and theme icons take the text color.
		Color color = theme.getPrimaryColor();
		if (icon == StatusIcon.SUCCESS) {
			color = theme.getSuccessColor();
		} else if (icon == StatusIcon.WARNING) {
			color = theme.getWarningColor();
		} else if (icon == StatusIcon.ERROR || icon == ActionIcon.DELETE) {
			color = theme.getErrorColor();
		} else if (icon instanceof ThemeIcon) {
			color = theme.getTextColor();
		}
		g.setColor(color);
		// The shape is chosen by constant name alone. DARK falls to the default filled circle,
		// while LIGHT is drawn as an outline.
		switch (icon.name()) {
			case "ADD" -> { g.drawLine(c, m, c, e); g.drawLine(m, c, e, c); }
			case "DELETE", "ERROR" -> { g.drawLine(m, m, e, e); g.drawLine(m, e, e, m); }
			case "SAVE" -> g.drawRect(m, m, e - m, e - m);
			case "SUCCESS" -> { g.drawLine(m, c, c, e); g.drawLine(c, e, e, m); }
			// A triangle with its apex at the top center and its base along the bottom margin.
			case "WARNING" -> g.drawPolygon(new int[] { c, e, m }, new int[] { m, e, e }, 3);
			case "LEFT" -> g.drawPolyline(new int[] { e, m, e }, new int[] { m, c, e }, 3);
			case "RIGHT" -> g.drawPolyline(new int[] { m, e, m }, new int[] { m, c, e }, 3);
			case "UP" -> g.drawPolyline(new int[] { m, c, e }, new int[] { e, m, e }, 3);
			case "DOWN" -> g.drawPolyline(new int[] { m, c, e }, new int[] { m, e, m }, 3);
			case "LIGHT" -> g.drawOval(m, m, e - m, e - m);
			default -> g.fillOval(m, m, e - m, e - m);
		}
		g.dispose();
		return new ImageIcon(image);
	}
}
