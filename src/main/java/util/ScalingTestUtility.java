/*
 * Logs the current resolution configuration, or schedules a one-time rebuild of scaling, theme and
 * layout.
 */
package util;

import javax.swing.Timer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import util.ui.GameStatsTheme;
import util.ui.ResolutionManager;
import view.Center;

/**
 * Prueft und erneuert die Skalierung der Oberflaeche.
 */
public final class ScalingTestUtility {

	private static final Logger logger = LoggerFactory.getLogger(ScalingTestUtility.class);

	private ScalingTestUtility() {
	}

	public static void testCurrentScalingValues() {
		logger.info(ResolutionManager.getInstance().getConfigurationInfo());
	}

	public static void forceDelayedUIReload() {
		// A Swing timer fires on the event dispatch thread after 500 ms. Scaling is reapplied
		// first, then the theme is reloaded, the component trees are refreshed and the tables are
		// laid out again.
		Timer timer = new Timer(500, e -> {
			ResolutionManager.getInstance().forceReapplyScaling();
			GameStatsTheme.getInstance().reloadTheme();
			ForceUIRefresh.refreshAllComponents();
			Center.getInstance().refreshTableLayoutsOnResize();
		});
		// Each call starts its own one-shot timer, so quick repeated calls run the rebuild that
		// many times.
		timer.setRepeats(false);
		timer.start();
	}
}
