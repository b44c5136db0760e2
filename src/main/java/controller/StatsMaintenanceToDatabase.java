package controller;

import model.FileAction;
import model.Sheet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import util.TableToJson;

import view.centerTabs.HallOfFame;
import view.centerTabs.SessionStats;

/**
 * Background loop that refreshes sheet data and session stats every cycle, and writes to the
 * database only when a file name is set.
 */
public class StatsMaintenanceToDatabase implements Runnable{
	
	/**
	 * In milliseconds: 10000 means one cycle every 10 seconds.
	 */
	private final Integer SLEEPTIME = 10000;
	private Thread thread;
	
	private Logger logger = LoggerFactory.getLogger(StatsMaintenanceToDatabase.class);
	
	/**
	 * No thread is started in test mode, so start() must be called explicitly there.
	 */
	public StatsMaintenanceToDatabase() {
		// Im Testmodus keinen Hintergrund-Thread starten
		if (!"true".equalsIgnoreCase(System.getProperty("gamestats.testMode"))) {
			start();
		}
	}
	
	@Override
	public void run() {
		// The loop ends only when interrupted during sleep. Any runtime exception thrown in the
		// body ends the thread.
		while(true) {
			FileAction.getInstance();
			ensureSessionStatsDataConsistency();
			// A null or empty file name skips the database write and only refreshes stats.
			if(FileAction.getFileName() == null || FileAction.getFileName().equals("")) {
				try {
					SessionStats.getInstance().aktualisiereSessionStats();
					Thread.sleep(SLEEPTIME);
				} catch (InterruptedException e) {
					logger.error(getClass().toString() + "->" +e.getCause() + "->" + e.getMessage());
					Thread.currentThread().interrupt();
					break;
				}
			}
			else {
				try {
					writeToDatabase();
					// Immer aktualisieren, um veränderte Spielernamen zu berücksichtigen
					SessionStats.getInstance().aktualisiereSessionStats();
					Thread.sleep(SLEEPTIME);
				} catch (InterruptedException e) {
					logger.error(getClass().toString() + "->" + e.getCause() + "->" + e.getMessage());
					Thread.currentThread().interrupt();
					break;
				}
				
			}
		}
	}// End run
	
	/**
	 * Stellt sicher, dass die Sheet-Daten konsistent sind,
	 * um korrekte Spielernamen in SessionStats sicherzustellen.
	 * Diese Methode wird bei jedem Zyklus aufgerufen, um sicherzustellen,
	 * dass Änderungen an Spielernamen in den Sheet-Daten korrekt in den
	 * SessionStats widergespiegelt werden.
	 */
	private void ensureSessionStatsDataConsistency() {
		// Forciere Daten-Aktualisierung
		TableLogic.getInstance().aktualisiereSheet();
		
		// Erzwinge erneuten Zugriff auf Sheet-Daten
		model.Sheet.getInstance().getSortedSpielerResults();
	}
	
	public void testAusgaben() {
		String s= TableToJson.convertTableToJson(Sheet.getInstance()).toString(2);
		s = s.substring(0, Math.min(s.length(), 1500));
		System.out.println(s);
	}
	
	public Thread getThread() {
		return thread;
	}
	
	public void start() {
		// Repeated calls on the same instance do not start a second thread.
		if (thread == null) {
			thread = new Thread(this);
			thread.start();
		}
	}
	
	public void startIfNotStarted() {
		start();
	}

	public void writeToDatabase() {
		// Immer vorherige Spalte auf Änderungen untersuchen
		MenuLogic.getInstance().saveToDbActions();
		
		// Bestenlisten aktualisieren
		HallOfFame.getInstance().repaint();
	}
}
