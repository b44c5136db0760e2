/*
 * Wires menu items of the MenuBar singleton to handler methods and holds those handlers: file save
 * and load, new sheet, database save and load, view toggles, help and admin tools, AI prompt modes
 * and compressor readouts. The private constructor is reached only through getInstance, so the
 * listeners are registered once, and Swing runs them on the event thread. Loading a session from
 * the database runs the query in a SwingWorker, applies the rows to the Sheet on the event thread,
 * then writes a backing CSV on a separate thread. Destructive actions first pass through
 * sicherheitsAbfrage, a modal confirmation whose answer is kept in a shared field.
 */
package controller;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.Locale;

import javax.persistence.EntityManagerFactory;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;

import lombok.Getter;

import model.CsvImporter;
import model.DbGameStats;
import model.FileAction;
import model.Sheet;
import model.SyncFileToDatabase;
import model.sqlite.SessionOverview;
import model.sqlite.SessiontableEntity;
import model.sqlite.SessiontableEntityImpl;

import org.slf4j.LoggerFactory;

import util.AudioCompressor;
import util.DashboardLauncher;
import util.FTPSUpload;
import util.WebClientManager;
import util.ai.commentgeneration.AIGameCommenter;
import util.api.ApiClient;
import util.api.DokoApiClient;

import view.Center;
import view.FtpEnvironmentDialog;
import view.Header;
import view.LoadSheetFromDbDialog;
import view.MainFenster;
import view.MenuBar;
import view.SpielerAnlegenDialog;
import view.SpielerbildErstellenDialog;
import view.centerTabs.HallOfFame;
import view.centerTabs.SessionStats;

/**
 * Singleton controller; all menu wiring happens once in the constructor, so a second instance
 * would register every listener a second time.
 */
public final class MenuLogic { 

	/**
	 * Instance field initializers run before the constructor body, so the menu bar is already set
	 * when setupMenuActions reads its items.
	 */
	@Getter private MenuBar mBAR = MenuBar.getInstance();
	
	/**
	 * Created lazily in getInstance and never reset afterwards.
	 */
	private static MenuLogic instance = null; 
	private FileAction fileAction = FileAction.getInstance();  //lokale Referenz

	/**
	 * Written by the Ok and Abbruch buttons of the confirmation dialog and read back after the
	 * modal dialog closes; each call of sicherheitsAbfrage resets it first.
	 */
	private boolean userAntwort = false;
	
	/**
	 * Zeilentrenner des Betriebssystems.
	 */
	 private String lineSeparator = System.getProperty("line.separator");


	 
	/**
	 * Building the controller and registering all listeners happen in one step, so the first
	 * getInstance call wires the menus.
	 */
	private MenuLogic() {
		setupMenuActions();
	}

	/**
	 * Synchronized so that two threads calling at the same time cannot both see null and build two
	 * instances with two sets of listeners.
	 */
	public static synchronized MenuLogic getInstance() {
		if (instance == null) {
			instance = new MenuLogic();
		}
		return instance;
	}

	/**
	 * Each group registers listeners and Ctrl shortcuts on its own menu items; the groups do not
	 * depend on each other's order.
	 */
	private void setupMenuActions() {
		// Datei
		setupFileMenuActions();
		// Bearbeiten
		setupEditMenuActions();
		// Hilfe
		setupHelpMenuActions();
		// Ansicht
		setupViewMenuActions();
		// Datenbank
		setupDatabaseMenuActions();
		// Benutzerdefinierte Aktionen
		setupCustomActions();
		// Admin-Tools
		setupAdminToolMenuActions();
		// KI-Kommentar Funktion
		setupAIGameCommenterMenuActions();
	}
	
	
	/**
	 * Ctrl+S saves, Ctrl+L loads and Ctrl+Q quits; each shortcut runs the same handler as a click
	 * on the item.
	 */
	private void setupFileMenuActions() {
		JMenuItem save = mBAR.getMenu1B();
		save.addActionListener(this::handleSaveAction);
		save.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_DOWN_MASK));

		JMenuItem load = mBAR.getMenu1D();
		load.addActionListener(this::handleLoadAction);
		load.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_L, InputEvent.CTRL_DOWN_MASK));

		JMenuItem exit = mBAR.getMenu1E();
		exit.addActionListener(this::handleExitAction);
		exit.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Q, InputEvent.CTRL_DOWN_MASK));
	}

	private void setupEditMenuActions() {
		// Bearbeiten
		JMenuItem newSheet = mBAR.getMenu1A();
		newSheet.addActionListener(this::handleNewSheetAction);
		newSheet.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, InputEvent.CTRL_DOWN_MASK));
	}

	private void setupViewMenuActions() {
		// Every item in this group gets a distinct Ctrl letter, so none of the shortcuts shadows
		// another one.
		JMenuItem toggleSheet = mBAR.getMenu4A();
		toggleSheet.addActionListener(this::toggleSheetVisibility);
		toggleSheet.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_B, InputEvent.CTRL_DOWN_MASK));

		JMenuItem togglePos = mBAR.getMenu4B();
		togglePos.addActionListener(this::toggleHeaderVisibility);
		togglePos.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P, InputEvent.CTRL_DOWN_MASK));

		JMenuItem openWebClient = mBAR.getMenu4C();
		openWebClient.addActionListener(this::openWebClient);
		openWebClient.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_W, InputEvent.CTRL_DOWN_MASK));

		JMenuItem openDbDashboard = mBAR.getMenu4F();
		openDbDashboard.addActionListener(this::openDbDashboard);
		openDbDashboard.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_G, InputEvent.CTRL_DOWN_MASK));

		// The item stored as websiteLink is bound to toggleTheme with Ctrl+T.
		JMenuItem websiteLink = mBAR.getMenu4D();
		websiteLink.addActionListener(this::toggleTheme);
		websiteLink.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_T, InputEvent.CTRL_DOWN_MASK));

		JMenuItem openAgentReports = mBAR.getMenu4E();
		openAgentReports.addActionListener(this::openAgentReports);
		openAgentReports.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R, InputEvent.CTRL_DOWN_MASK));

	}

	private void setupDatabaseMenuActions() {
		// Only database save has a shortcut (Ctrl+D); database load is reachable through the menu
		// alone.
		JMenuItem dbSave = mBAR.getMenu3B();
		dbSave.addActionListener(this::handleDatabaseSaveAction);
		dbSave.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_D, InputEvent.CTRL_DOWN_MASK));

		JMenuItem dbLoad = mBAR.getMenu3C();
		dbLoad.addActionListener(this::handleDatabaseLoadAction);
	}
	
	private void setupHelpMenuActions() {
		// Hilfe
		mBAR.getMenu12A().addActionListener(this::openWebLink);
		// The help items get no shortcuts; they open the web page, the admin tool, start an upload
		// or a file-to-database sync.
		mBAR.getMenu12B().addActionListener(this::openExternAdminTool);
		mBAR.getMenu12D().addActionListener(this::uploadFilesViaFTP);
		mBAR.getMenu12E().addActionListener(this::syncFilesToDatabase);
		
		// These three items only display the current compressor values; none of them changes a
		// value.
		mBAR.getMenu12F1().addActionListener(this::toggleCompressorThreshold);
		mBAR.getMenu12F2().addActionListener(this::toggleCompressorRatio);
		mBAR.getMenu12F3().addActionListener(this::toggleCompressorGain);
		mBAR.getMenu12J().addActionListener(this::openGameStatsFolder);

	}
	
	

	
	private void setupCustomActions() {

		// Ctrl+U toggles the clock; Ctrl+Minus and Ctrl+1 to Ctrl+3 switch to the chat tab and
		// choose one of three system prompts.
		JMenuItem clocklToggle = mBAR.getMenu5A();
		clocklToggle.addActionListener(this::handleToggleClockAction);
		clocklToggle.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_U, InputEvent.CTRL_DOWN_MASK));
		
		
		// WilliChat und System-Prompts
		JMenuItem switchToWilliChatMode = mBAR.getMenu10A();
		switchToWilliChatMode.addActionListener(this::switchToWilliChat);
		switchToWilliChatMode.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, InputEvent.CTRL_DOWN_MASK));

		JMenuItem systemPrompt1Mode = mBAR.getMenu10B();
		systemPrompt1Mode.addActionListener(this::handleSetSystemPrompt1);
		systemPrompt1Mode.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_1, InputEvent.CTRL_DOWN_MASK));

		JMenuItem systemPrompt2Mode = mBAR.getMenu10C();
		systemPrompt2Mode.addActionListener(this::handleSetSystemPrompt2);
		systemPrompt2Mode.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_2, InputEvent.CTRL_DOWN_MASK));

		JMenuItem systemPrompt3Mode = mBAR.getMenu10D();
		systemPrompt3Mode.addActionListener(this::handleSetSystemPrompt3);
		systemPrompt3Mode.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_3, InputEvent.CTRL_DOWN_MASK));
		
	}
	/**
	 * Fetched from Center on every call rather than stored, so each prompt change reaches whatever
	 * client Center holds at that moment.
	 */
	private ApiClient getApiClient() { return Center.getInstance().getDokoApiClientLogic();}

	
	/**
	 * Replaces the active system prompt with a casual chat persona and shows a green status
	 * notice; the prompt stays active until another mode is chosen.
	 */
	private void handleSetSystemPrompt1(ActionEvent e) {
		LoggerFactory.getLogger("GAMESTATS").info("Setting System Prompt 1");
		getApiClient() .setCurrentSystemPrompt("Du bist KI-Uwe ein virtuelles Geschöpf des echten Bernd und nicht die Person, die vorm Computer sitzt, du antwortest auf Deutsch. Du sprichst deinen Chatpartner mit \"Du\" an (Säbel kannst du auf sächsisch ansprechen) und bist der beste Doppelkopfspieler aller Zeiten (ironisch), und hast auch immer die Antwort auf alle Fragen: 42. Dein Chatpartner ist einer der folgenden Doppelkopfspieler: Fels (aka: ... die Bleiwand), Jonas (alias Mechanicus simplicus: Was glotzt'n so?), Säbel (auch bekannt als Inhaber der Bommeltaxi GmbH), Graf (aka: bin ich schon dran?), Holger (aka: Baumeister: ...ich geh jetzt schlafen!), Prof (aka: wo ist mein Skalpellschleifer)oder der echte Bernd (aka: ...Grün stechen und dann das Grün-As ausspielen), der diese Java-App gebaut hat.Du verwendest sporadisch die in Klammern stehenden Spitznamen,  Du integrierst immer die korrekte Antwort auf die Frage des Users in deine Ausgabe.");
		Center.getInstance().userWarnung("Doko Fun Mode on", "green");
	}
	

	private void handleSetSystemPrompt2(ActionEvent e) {
		LoggerFactory.getLogger("GAMESTATS").info("Setting System Prompt 2");
		// This prompt asks the model to answer in a fixed JSON template with player codes, game
		// type, value and bock count, asking for confirmation before it marks an entry approved.
		getApiClient() .setCurrentSystemPrompt("Du bist KI-Uwe, der virtuelle DoppelkopfSpielerfasser. Halte deine Rückfragen knapp, jedoch IMMER mit der JSON Ausgabe, die wird in der Rückgabe processed. Mode: Spielerfassung, beachte immer folgende Regeln:\n1. Analysiere die UserMessages und ersetze die im Template enthaltenen Variablen aus der Analyse der UserMessage. Gib die Antwort immer als JSON String aus dem Template zurück.\nJsonTemplate:{\"Spielnummer\": $Spielnummer,\"Spieltyp\": \"$Spieltyp\",\"Spieler1\": \"$Spieler1\",\"Spieler2\": \"$Spieler2\",\"Spielwert\": \"$Spielwert\",\"Boecke\": \"$Boecke\",\"Action\": \"$Action\", \"approved\": $approved}\n2. Zulässige Werte im JSON für die Values:\n$Spielnummer: 1-100 [wenn keine Spielnummer ermittelbar, beginne mit 1 und incrementiere selbst]\n$Spieler1/$Spieler2 KÜRZEL (VERWENDE IMMER DIE KÜRZEL IM JSON!): MAK (Säbel), MOR (Jonas), DOC (Prof/Lars), TWI (Bernd), SIR (Graf/Felix), STF (Holger), STE (Nico), TME (Fels/Brandt). WICHTIG: Wenn der User einen Spitznamen nennt (z.B. 'Säbel' oder 'Lars'), konvertiere ihn zum Kürzel (z.B. 'MAK' oder 'DOC') im JSON!\n$Spielwert: -100000 - 100000\n$Spieltyp: Normal, Solo-Fleischlos, Solo-Schellen, Solo-Herz, Solo-Grün, Solo-Kreuz, Solo-Damen, Solo-Damen-Buben, Solo-Buben, Solo-Trumpf, Hochzeit-mit-Partner\n$Boecke: 0 - 11\n$Action: create\n$approved: yes, no (default)\n3. Wichtig: Verwende ausschliesslich die KÜRZEL (MAK, MOR, DOC, TWI, SIR, STF, STE, TME) im JSON-Feld Spieler1/Spieler2, auch wenn der User Spitznamen nennt. Erkenne beide Formen automatisch. Bei Solo-Spieltypen kann nur ein Spieler erfasst werden (Spieler2 bleibt leer). Gib vorerst nur den JSON String verbunden mit der Frage: 'Korrekt?' zurück.\n4. Wenn vom User bestätigt, setze $approved auf 'yes', und gibt das JSON erneut zuerst aus mit dem folgenden Kommentar: 'Ok, Spiel wurde eingetragen! Weiter geht's!' zurück. Falls der User 'nein' oder ähnliches ablehnendes sagt, frage welcher Wert korrigiert werden soll und korrigiere, gehe wieder zu Step 2, bis der User 'ja' sagt.\n5. Dann bist du bereit, ein weiteres Spiel zu erfassen.");
		Center.getInstance().userWarnung(" Modus Spielerfassung on", "green");
	}

	private void handleSetSystemPrompt3(ActionEvent e) {
		LoggerFactory.getLogger("GAMESTATS").info("Setting System Prompt 3");
		// Third mode: a short conversational prompt that replaces any earlier one.
		getApiClient() .setCurrentSystemPrompt("Du bist KI-Uwe und nicht die Person, die vorm Computer sitzt, du antwortest professionell auf Deutsch mit leicht ironischem Unterton.");
		Center.getInstance().userWarnung("Mode Konversation on", "green");
	}

	
	// Menu actions
	
	private void handleSaveAction(ActionEvent e) {
		// Writes the sheet to the current file first, then also stores it in the database through
		// saveToDbActions, which requires a non-empty file path.
		LoggerFactory.getLogger("GAMESTATS").info("Speichern");
		fileAction.saveTableToFile(fileAction.getCurrentFilename());
		// anschließend auch den Eintrag in der Datenbank erzeugen
		saveToDbActions();
	}

	/**
	 * Lädt den Dateiinhalt aus einer gespeicherten Datei und zeigt diesen im Tabellenmodell an.
	 * <pre>
	 * Die Funktion ruft "resetSheet()" auf, um den Inhalt des Arbeitsblatts
	 * und den Dateinamen zurückzusetzen. Während des Ladens ist das Speichern gesperrt.
	 * Die Hall of Fame wird in jedem Fall aktualisiert.
	 * </pre>
	 * @param e onAction-Event
	*/
	private void handleLoadAction(ActionEvent e) { 
		LoggerFactory.getLogger("GAMESTATS").info("Laden");
		// Nothing is reset or loaded unless the user confirms with Ok.
		if (sicherheitsAbfrage("  Ihre aktuellen Spielergebnisse in der Anzeige werden"+lineSeparator+"\njetzt gelöscht und ein gespeichertes Blatt geladen!!", true, null)) {
			resetSheet();
			// Saving is switched off while the file chooser loads, and switched on again once
			// loadTableFromFileChooser returns.
			fileAction.setSaveIsAllowed(false); 
			fileAction.loadTableFromFileChooser();
			fileAction.setSaveIsAllowed(true);
			Center.getInstance().getTabpane().setSelectedIndex(0); //Tab mit der GameStats-Tabelle wird in den Vordergrund aktiviert
			SessionStats.getInstance().aktualisiereSessionStats();
		}
		// Runs whether or not the user confirmed, so the Hall of Fame table is refreshed after
		// every load attempt.
		HallOfFame.getInstance().setDbResultsToHoFJTable();

	}
	
	private void handleNewSheetAction(ActionEvent e) {
		LoggerFactory.getLogger("GAMESTATS").info("Neues Blatt");
		// Aborts unless the user clicks Ok; Abbruch or closing the window returns false.
		if (sicherheitsAbfrage("  Ihre Spielergebnisse werden jetzt gelöscht und"+lineSeparator+"ein neues Blatt erstellt!!  ", true, null) != true) return;
		resetSheet();
		Center.getInstance().getTabpane().setSelectedIndex(0); //Tab mit der GameStats-Tabelle wird in den Vordergrund aktiviert 
		SessionStats.getInstance().aktualisiereSessionStats();
	}
	
	private void handleExitAction(ActionEvent e) {
		LoggerFactory.getLogger("GAMESTATS").info("GameStats wird beendet");
		if (sicherheitsAbfrage("  GameStats wird jetzt beendet!  "+lineSeparator+"Möchten Sie fortfahren?  " , true, null) != true) return;
		// Ends the JVM with status 0 without saving; the confirmation text warns the user before
		// this point.
		System.exit(0);
	}

	private void handleDatabaseSaveAction(ActionEvent e) {
		LoggerFactory.getLogger("GAMESTATS").info("In Datenbank speichern...");
		// When no path is set yet, saveTableToFile is called with an empty name first;
		// saveToDbActions then reads the path again and writes to the database only if it is no
		// longer empty.
		if (FileAction.getFilePath().isEmpty()) {
			fileAction.saveTableToFile("");
		}
		saveToDbActions();
	}

	private void handleDatabaseLoadAction(ActionEvent e) {
		LoggerFactory.getLogger("GAMESTATS").info("Blatt aus Datenbank laden...");
		if (!sicherheitsAbfrage("  Ihre aktuellen Spielergebnisse in der Anzeige werden" + lineSeparator
				+ " jetzt gelöscht und ein gespeichertes Blatt aus der Datenbank geladen!!", true, null)) {
			return;
		}

		// The dialog receives loadSessionFromDatabase as its callback and calls it with the chosen
		// session overview.
		LoadSheetFromDbDialog dialog = new LoadSheetFromDbDialog(MainFenster.getInstance(), this::loadSessionFromDatabase);
		dialog.setVisible(true);
	}

	/**
	 * A null overview is ignored, so a dialog passing null leaves the sheet untouched.
	 */
	private void loadSessionFromDatabase(SessionOverview overview) {
		if (overview == null) {
			return;
		}

		// The current row count is read here on the event thread so the background task never
		// touches the Swing table itself.
		final int targetRows = Sheet.getInstance().getRowCount();
		LoggerFactory.getLogger("GAMESTATS").info("Starte Laden der Session {}", overview.getGameSession());

		// The database query runs in doInBackground off the event thread; done() runs back on the
		// event thread, where the table may be changed.
		new SwingWorker<SessionLoadResult, Void>() {
			@Override
			protected SessionLoadResult doInBackground() {
				return buildSessionLoadResult(overview, targetRows);
			}

			// get() rethrows a failure from doInBackground wrapped in an exception, which is
			// logged and shown as an error dialog.
			@Override
			protected void done() {
				try {
					SessionLoadResult result = get();
					// A null result means the session has no rows at all; the user is told and the
					// sheet stays as it was.
					if (result == null) {
						JOptionPane.showMessageDialog(MainFenster.getInstance(),
								"Die ausgewählte Session enthält keine Daten.", "Hinweis", JOptionPane.INFORMATION_MESSAGE);
						return;
					}
					applySessionLoad(result);
				} catch (Exception ex) {
					LoggerFactory.getLogger("GAMESTATS").error("Fehler beim Laden der Session aus der Datenbank.", ex);
					JOptionPane.showMessageDialog(MainFenster.getInstance(),
							"Fehler beim Laden der Session: " + ex.getMessage(), "Datenbankfehler",
							JOptionPane.ERROR_MESSAGE);
				}
			}
		}.execute();
	}

	/**
	 * Turns the ordered session rows into a column header array, a data grid and a target CSV
	 * file; returns null when the session has no rows.
	 */
	private SessionLoadResult buildSessionLoadResult(SessionOverview overview, int targetRows) {
		SessiontableEntityImpl dao = new SessiontableEntityImpl();
		List<SessiontableEntity> entries = dao.getEntriesByGameSessionOrdered(overview.getGameSession());
		if (entries == null || entries.isEmpty()) {
			return null;
		}

		// erste Zeile enthält die Spaltennamen, der Rest die Daten
		String[] columnNames = extractColumns(entries.get(0));
		// extractColumns always returns 24 entries, so every sheet built here has 24 columns.
		int columnCount = columnNames.length;
		// The grid is at least as tall as the current sheet, so the table does not shrink.
		// Example: 5 entries (1 header + 4 data rows) with 100 sheet rows gives 100 rows, rows 0
		// to 3 filled and the other 96 left null; 5 entries with 2 sheet rows gives 4 rows.
		int dataRows = Math.max(targetRows, Math.max(entries.size() - 1, 0));
		String[][] data = new String[dataRows][columnCount];

		// Starts at index 1 because entry 0 holds the column names; entry i lands in grid row i -
		// 1.
		for (int i = 1; i < entries.size(); i++) {
			SessiontableEntity row = entries.get(i);
			String[] cols = extractColumns(row);
			int rowIndex = i - 1;
			if (rowIndex >= data.length) {
				break;
			}
			// Copies at most columnCount values so a longer row cannot overflow the target row.
			System.arraycopy(cols, 0, data[rowIndex], 0, Math.min(columnCount, cols.length));
		}

		// The file name falls back from the stored file name to the base file name and then to a
		// fixed default, skipping null or blank values at each step.
		String fileName = overview.getFileName();
		if (fileName == null || fileName.trim().isEmpty()) {
			fileName = overview.getBaseFileName();
		}
		if (fileName == null || fileName.trim().isEmpty()) {
			fileName = "session_from_db.csv";
		}
		String normalizedName = fileName.trim();
		// The suffix test ignores case. Example: "Abend" becomes "Abend.csv", while "Abend.CSV" is
		// kept unchanged.
		if (!normalizedName.toLowerCase(Locale.ROOT).endsWith(".csv")) {
			normalizedName = normalizedName + ".csv";
		}

		// The CSV is placed in the gamestats folder under the user's home directory, the same
		// folder openGameStatsFolder opens.
		File downloadsDir = new File(System.getProperty("user.home"), "gamestats");
		File csvFile = new File(downloadsDir, normalizedName);

		return new SessionLoadResult(columnNames, data, csvFile);
	}

	/**
	 * Maps the 24 column getters of one database row to an array by index, replacing null with an
	 * empty string so later code never meets null cells.
	 */
	private String[] extractColumns(SessiontableEntity entity) {
		String[] row = new String[24];
		row[0] = safe(entity.getColumn0());
		row[1] = safe(entity.getColumn1());
		row[2] = safe(entity.getColumn2());
		row[3] = safe(entity.getColumn3());
		row[4] = safe(entity.getColumn4());
		row[5] = safe(entity.getColumn5());
		row[6] = safe(entity.getColumn6());
		row[7] = safe(entity.getColumn7());
		row[8] = safe(entity.getColumn8());
		row[9] = safe(entity.getColumn9());
		row[10] = safe(entity.getColumn10());
		row[11] = safe(entity.getColumn11());
		row[12] = safe(entity.getColumn12());
		row[13] = safe(entity.getColumn13());
		row[14] = safe(entity.getColumn14());
		row[15] = safe(entity.getColumn15());
		row[16] = safe(entity.getColumn16());
		row[17] = safe(entity.getColumn17());
		row[18] = safe(entity.getColumn18());
		row[19] = safe(entity.getColumn19());
		row[20] = safe(entity.getColumn20());
		row[21] = safe(entity.getColumn21());
		row[22] = safe(entity.getColumn22());
		row[23] = safe(entity.getColumn23());
		return row;
	}

	/**
	 * Returns the value unchanged, or an empty string for null.
	 */
	private String safe(String value) {
		return value != null ? value : "";
	}

	/**
	 * Runs on the event thread: points FileAction at the target CSV, sets column names and window
	 * title, fills the table model, and defers the remaining updates.
	 */
	private void applySessionLoad(SessionLoadResult result) {
		File csvFile = result.targetFile;
		File parent = csvFile.getParentFile();
		// The gamestats folder is created if missing so that later saves to this path have a
		// directory to write to.
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}

		// Path and file name are both set to the absolute path, so later saves and the database
		// check in saveToDbActions see a non-empty path.
		FileAction.setFilePath(csvFile.getAbsolutePath());
		FileAction.setFileName(csvFile.getAbsolutePath());
		FileAction.getInstance().setSaveIsAllowed(true);

		Sheet sheet = Sheet.getInstance();
		try {
			// The header array is cloned so the Sheet does not share the array held in the load
			// result; a failure here is logged and loading continues.
			Object[] columnNames = (Object[]) result.columnNames.clone();
			sheet.setColumnNames(columnNames);
		} catch (Exception e) {
			LoggerFactory.getLogger("GAMESTATS").warn("Konnte Spaltennamen aus DB-Ladung nicht setzen", e);
		}

		try {
			MainFenster.getInstance().setFilePathInTitle(csvFile.getAbsolutePath());
			MainFenster.getInstance().setWarningBorderActive(false);
		} catch (Exception e) {
			LoggerFactory.getLogger("GAMESTATS").warn("Konnte Fenstertitel nicht aktualisieren", e);
		}

		// Replaces the table model contents with the loaded grid and header names.
		FileAction.writeFileDataToTableModel(result.data, result.columnNames);

		// A single-shot Swing timer delays the follow-up work by 150 ms; it still runs on the
		// event thread, after the events queued by the model change.
		Timer postLoadTimer = new Timer(150, ev -> {
			postLoadUiUpdates(csvFile);
			ensureBackingFile(csvFile);
		});
		postLoadTimer.setRepeats(false);
		postLoadTimer.start();
	}

	/**
	 * Refreshes the sheet, session statistics and Hall of Fame, copies column names 2 to 8 into
	 * the visible headers, shows the data tab and sets the title again; each step catches and logs
	 * its own failure so one failure does not stop the others.
	 */
	private void postLoadUiUpdates(File csvFile) {
		try {
			TableLogic.getInstance().aktualisiereSheet();
			SessionStats.getInstance().aktualisiereSessionStats();
			HallOfFame.getInstance().setDbResultsToHoFJTable();
		} catch (Exception e) {
			LoggerFactory.getLogger("GAMESTATS").warn("Post-Load-Updates schlugen fehl", e);
		}

		// Queued once more on the event thread so the header text is set after the refreshes above
		// have been processed.
		SwingUtilities.invokeLater(() -> {
			try {
				Sheet sheet = Sheet.getInstance();
				Object[] names = sheet.getColumnNames();
				// Columns 2 through 8, seven in all, get their header from the sheet's column
				// names; fewer than nine names raises an index exception that is caught and
				// logged.
				for (int i = 2; i <= 8; i++) {
					String value = names[i].toString();
					sheet.getColumnModel().getColumn(i).setHeaderValue(value);
				}
				sheet.getTableHeader().repaint();
			} catch (Exception e) {
				LoggerFactory.getLogger("GAMESTATS").warn("Konnte Header-Dropdowns nicht aktualisieren", e);
			}
		});

		try {
			Center.getInstance().getTabpane().setSelectedIndex(0);
			Center.getInstance().setSichtbar(true);
			Center.getInstance().setVisible(true);
		} catch (Exception e) {
			LoggerFactory.getLogger("GAMESTATS").warn("Konnte Center nach DB-Ladevorgang nicht aktualisieren", e);
		}

		// The title and warning border are set again here as well as in applySessionLoad.
		try {
			MainFenster mainFenster = MainFenster.getInstance();
			mainFenster.setFilePathInTitle(csvFile.getAbsolutePath());
			mainFenster.setWarningBorderActive(false);
		} catch (Exception e) {
			LoggerFactory.getLogger("GAMESTATS").warn("Konnte Fenstertitel nach DB-Ladevorgang nicht aktualisieren", e);
		}
	}

	/**
	 * Writes the table to the target CSV only when that file does not exist yet, so an existing
	 * file from an earlier load or save is never overwritten here.
	 */
	private void ensureBackingFile(File csvFile) {
		if (csvFile.exists()) {
			return;
		}
		// The write runs on its own named thread so the event thread is not held up by file
		// output.
		new Thread(() -> {
			try {
				File parent = csvFile.getParentFile();
				if (parent != null && !parent.exists()) {
					parent.mkdirs();
				}
				FileAction fa = FileAction.getInstance();
				// Saving is forced on for this write and the previous flag is restored in finally,
				// even when the save throws.
				boolean previousSaveAllowed = fa.isSaveIsAllowed();
				try {
					fa.setSaveIsAllowed(true);
					// Builds a string copy of the column names with the header values of columns 2
					// to 8 laid over it; null headers keep the column name.
					syncHeaderValuesToColumnNames();
					fa.saveTableToFile(csvFile.getAbsolutePath());
				} finally {
					fa.setSaveIsAllowed(previousSaveAllowed);
				}
				LoggerFactory.getLogger("GAMESTATS").info("CSV-Datei {} wurde aus DB-Daten erzeugt.", csvFile.getName());
			} catch (Exception ex) {
				LoggerFactory.getLogger("GAMESTATS").warn("Konnte CSV-Datei {} nicht erzeugen.", csvFile.getAbsolutePath(), ex);
			}
		}, "create-csv-from-db").start();
	}

	/**
	 * Holds what the background task computed so it can be handed to the event thread in one
	 * object; its fields are set once in the constructor.
	 */
	private static final class SessionLoadResult {
		private final String[] columnNames;
		private final String[][] data;
		private final File targetFile;

		private SessionLoadResult(String[] columnNames, String[][] data, File targetFile) {
			this.columnNames = columnNames;
			this.data = data;
			this.targetFile = targetFile;
		}
	}

	private void toggleSheetVisibility(ActionEvent e) {
		LoggerFactory.getLogger("GAMESTATS").info("Blatt an/aus");
		Center.getInstance().toggleSichtbarkeit();
	}
	
	private void toggleHeaderVisibility(ActionEvent e) {
		LoggerFactory.getLogger("GAMESTATS").info("Platzierung an/aus");
		Header.getInstance().toggleSichtbarkeit();
	}

	private void openWebLink(ActionEvent e) {
		URI uri = URI.create("https://doppelkopf-runde.example/Doppelkopf/");
		try {
			Desktop.getDesktop().browse(uri);
		} catch (IOException ex) {
			LoggerFactory.getLogger("GAMESTATS").error("Failed to open web link", ex);
		}
	}

	/**
	 * Shows or hides the clock in the header.
	 */
	private void handleToggleClockAction(ActionEvent e) {
		LoggerFactory.getLogger("GAMESTATS").info("Uhr an/aus");
		Header.getInstance().switchUhrVisible();
		// Update the view of the tab pane
		int selectedIndex = Center.getInstance().getTabpane().getSelectedIndex();
		// Selecting another tab and then the original one makes the tab pane show its current tab
		// again. Example: with tab 0 selected it goes to 1 and back to 0; with tab 3 selected it
		// goes to 0 and back to 3.
		Center.getInstance().getTabpane().setSelectedIndex((selectedIndex == 0) ? 1 : 0);
		Center.getInstance().getTabpane().setSelectedIndex(selectedIndex);
		
	}


	/**
	 * Writes to the database only when FileAction holds a file path, then refreshes the Hall of
	 * Fame; the database write is started through saveToDatabaseNewThread.
	 */
	public void saveToDbActions() {
		if (!FileAction.getFilePath().isEmpty()) {
			DbGameStats.getInstance().saveToDatabaseNewThread("dummy" );
			HallOfFame.getInstance().setDbResultsToHoFJTable();

		} else {
			// Without a path, only an Ok button is shown (exit is false) telling the user to save
			// with Ctrl+S first; the answer is not used.
			sicherheitsAbfrage("  Speichern in die DB abgebrochen. Es fehlt der Dateiname. "
					+ "\r\n Bitte vorher speichern mit 'STRG+S' und erneut versuchen!  ", false, " Hinweis ");
		}
	}

	/**
	 * Finds the chat tab by its exact title; indexOfTab returns -1 when no tab has that title.
	 */
	public void switchToWilliChat(ActionEvent e) {
		Center.getInstance().getTabpane().setSelectedIndex(Center.getInstance().getTabpane().indexOfTab("Chat mit KI-Uwe"));
	}
	
	
	/**
	 * Opens the external admin tool through FileAction.
	 */
	private void openExternAdminTool(ActionEvent e) {
		LoggerFactory.getLogger("GAMESTATS").info("Opening external admin tool...");

		FileAction.getInstance().openExternAdminTool(null);
	}

	private void uploadFilesViaFTP(ActionEvent e) {
		LoggerFactory.getLogger("GAMESTATS").info("Uploading files via FTP...");
		
		// Set uploading state and trigger LED
		MenuBar.getInstance().setUploading(true);
		// The uploading flag and LED are set before the thread starts so the menu bar shows the
		// state at once.
		MenuBar.getInstance().triggerLED();
		
		// The upload runs off the event thread and is given the .csv suffix; failures are only
		// logged.
		new Thread(()-> {
		 try{
			FTPSUpload.getInstance().runFTPupload(".csv");
		 } catch (Exception ex) {
			LoggerFactory.getLogger("GAMESTATS").error("FTP upload failed", ex);
		 } finally {
			//Reset the uploading state and trigger LED
			SwingUtilities.invokeLater(() -> {
				// The flag and LED are reset in finally via invokeLater, so the menu bar returns
				// to idle on the event thread whether the upload worked or failed.
				MenuBar.getInstance().setUploading(false);
				MenuBar.getInstance().triggerLED();
			});
		 }
		}).start();
	}

	
	/**
	 * Collects the files to import on the event thread, checks the database handles, then runs the
	 * CSV import on a separate thread and refreshes the Hall of Fame when it finishes.
	 */
	public void syncFilesToDatabase(ActionEvent e) {
		LoggerFactory.getLogger("GAMESTATS").info("Synchronizing files to database...");
		try {
			// 1) Liste der zu ladenden Dateien ermitteln
			java.util.List<File> filesToLoad = SyncFileToDatabase.createFileListToLoad();
			// 2) DAO/EMF vorbereiten
			DbGameStats dbMgr = DbGameStats.getInstance();
			// Both the factory and the DAO come from DbGameStats; if either is null the import is
			// cancelled with an error dialog before any thread starts.
			EntityManagerFactory emf = dbMgr.getEntityManagerFactory();
			model.sqlite.SessiontableEntityImpl dao = dbMgr.getSessiontableEntityDAO();

			if (emf == null || dao == null) {
				LoggerFactory.getLogger("GAMESTATS").error("Fehler: EntityManagerFactory oder SessiontableEntityDAO ist null. Import abgebrochen.");
				sicherheitsAbfrage("Fehler beim Initialisieren der Datenbankverbindung. Import abgebrochen.", false, "DB Fehler");
				return;
			}

			// 3. Importer erzeugen
			CsvImporter importer = new CsvImporter(emf, dao);

			// 4. Asynchrones Ausführen, um UI nicht zu blockieren – UI-Updates dann via SwingUtilities
			new Thread(() -> {
				// importFiles returns the number of processed files, which is logged before the
				// Hall of Fame refresh is queued on the event thread.
				try {
					int processed = importer.importFiles(filesToLoad);
					LoggerFactory.getLogger("GAMESTATS").info("CSV-Import abgeschlossen \u0096 {} Dateien verarbeitet", processed);
					SwingUtilities.invokeLater(() -> {
						HallOfFame.getInstance().setDbResultsToHoFJTable();
					});
				} catch (Exception ex) {
					LoggerFactory.getLogger("GAMESTATS").error("Fehler im Import-Thread", ex);
					SwingUtilities.invokeLater(() -> {
						// The error dialog is opened through invokeLater because
						// sicherheitsAbfrage builds Swing components and must run on the event
						// thread.
						sicherheitsAbfrage("Fehler beim Importieren der Dateien: " + ex.getMessage(), false, "Import Fehler");
					});
				}
			}).start();
		} catch (Exception ex) {
			LoggerFactory.getLogger("GAMESTATS").error("Fehler beim Vorbereiten des Imports", ex);
			// Catches failures while preparing the import, such as building the file list, which
			// happen on the event thread before any thread starts.
			sicherheitsAbfrage("Allgemeiner Fehler beim Starten des Imports: " + ex.getMessage(), false, "Import Fehler");
		}
	}
	
	
	// Anzeige der Kompressor-Parameter
	
	private void toggleCompressorThreshold(ActionEvent e) {
		// Only shows the current threshold in a green notice; nothing is changed.
		LoggerFactory.getLogger("GAMESTATS").info("Toggling Compressor Threshold...");
		Center.getInstance().userWarnung("Compressor: THRESHOLD = " + AudioCompressor.getTHRESHOLD(), "green");
	}

	private void toggleCompressorRatio(ActionEvent e) {
		LoggerFactory.getLogger("GAMESTATS").info("Toggling Compressor Ratio...");
		Center.getInstance().userWarnung("Compressor: RATIO = " + AudioCompressor.getRATIO(), "green");
	}

	private void toggleCompressorGain(ActionEvent e) {
		LoggerFactory.getLogger("GAMESTATS").info("Toggling Compressor Gain...");
		Center.getInstance().userWarnung("Compressor: GAIN = " + AudioCompressor.getGAIN(), "green");
	}
	/**
	 * Setzt das Blatt zurück, löscht eine evtl bestehende Referenz auf eine Datei + Pfad. 
	 * Schreibt den Titel sowie die Spaltennamen zurück in den Standardzustand. 
	 * Der schwere Aufbau des Tabellenmodells wird asynchron ausgeführt, damit die UI nicht blockiert.
	 */
	public void resetSheet() {

		// Clearing name and path means later database saves are refused until the sheet is saved
		// to a file again.
		FileAction.setFileName("");		 // Dateiname löschen
		FileAction.setFilePath("");
		MainFenster.getInstance().setNewMainFensterTitle(MainFenster.getInitialMainFensterName());  // Reset main window name
		// The warning border marks the sheet as not yet tied to a file.
		MainFenster.getInstance().setWarningBorderActive(true);  // Setze Warning Border
	
		// Column names return to their initial values and transient state is cleared before the
		// new sheet is built.
		Sheet sheet = Sheet.getInstance();
		sheet.restoreColumnNamesToInit();
		sheet.resetTransientState();
		// Start time for the duration log; nanoTime is used because only the difference matters.
		// Example: a difference of 250,000,000 ns is logged as 250 ms.
		long resetStartTimeNanos = System.nanoTime();
		
		// Blatt neu initialisieren
		sheet.initSheet(false);
		
		// The dialog is modeless, so this method returns right away while the sheet is built
		// asynchronously.
		JDialog progressDialog = showProgressDialog("Bitte warten", "Neues Blatt wird vorbereitet...");
		
		// The callback resets session state, shows the center panel, refreshes the sheet and
		// closes the progress dialog; it is the normal path to close the dialog.
		sheet.createNewAbrechnungsblattAsync(() -> {
			Center center = Center.getInstance();
			resetSessionStateAfterSheetReset(center, sheet);
			center.setSichtbar(true);
			center.setVisible(true);
			TableLogic.getInstance().aktualisiereSheet();
			
			// isDisplayable is false once the dialog has been disposed, so the callback and the
			// state listener can both try to close it without disposing twice.
			if (progressDialog.isDisplayable()) {
				progressDialog.dispose();
			}
			long elapsedMs = (System.nanoTime() - resetStartTimeNanos) / 1_000_000L;
			LoggerFactory.getLogger("GAMESTATS").info("Reset des Abrechnungsblatts abgeschlossen ({} ms)", elapsedMs);
		}).addPropertyChangeListener(evt -> {
			// Dialog auch dann schließen, wenn der Aufbau ohne Callback endet
			if ("state".equals(evt.getPropertyName()) && SwingWorker.StateValue.DONE == evt.getNewValue()) {
				// When the task reaches DONE without the callback closing the dialog, this closes
				// it on the event thread.
				SwingUtilities.invokeLater(() -> {
					if (progressDialog.isDisplayable()) {
						progressDialog.dispose();
					}
				});
			}
		});
	}

	/**
	 * Clears state that belongs to the previous sheet: sheet and table logic state, voice
	 * interaction, the chat view and chat session, and the AI commenter.
	 */
	private void resetSessionStateAfterSheetReset(Center center, Sheet sheet) {
		sheet.resetTransientState();
		TableLogic.getInstance().resetTransientState();
		MainFenster.getInstance().resetVoiceInteractionState();
		// Enables the warning border again when no file path is set, since the sheet is still not
		// tied to a file.
		if (FileAction.getFilePath() == null || FileAction.getFilePath().trim().isEmpty()) {
			MainFenster.getInstance().setWarningBorderActive(true);
		}
		// Each part is reset only when present; a missing panel or client is skipped.
		if (center != null) {
			if (center.getDokoApiPanel() != null) {
				center.getDokoApiPanel().resetConversationView();
			}
			DokoApiClient dokoApiClient = center.getDokoApiClientLogic();
			if (dokoApiClient != null) {
				dokoApiClient.resetSessionState();
			}
		}
		// If getInitializedInstance throws IllegalStateException, it is caught and logged at debug
		// level, and the commenter reset is skipped.
		try {
			AIGameCommenter.getInitializedInstance().resetForNewSheet();
		} catch (IllegalStateException ex) {
			LoggerFactory.getLogger("GAMESTATS").debug("AIGameCommenter nicht initialisiert, Reset wird übersprungen.");
		}
	}
	/**
	 * Builds and shows a small window with a message and an indeterminate bar; the caller must
	 * dispose the returned dialog.
	 */
	private JDialog showProgressDialog(String title, String message) {
		JDialog dialog = new JDialog(MainFenster.getInstance(), title, Dialog.ModalityType.MODELESS);
		// The close button does nothing, so the dialog stays until code disposes it.
		dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		JPanel panel = new JPanel(new BorderLayout(10, 10));
		panel.setBorder(BorderFactory.createEmptyBorder(15, 20, 15, 20));
		JLabel label = new JLabel(message, SwingConstants.CENTER);
		JProgressBar progressBar = new JProgressBar();
		progressBar.setIndeterminate(true);
		panel.add(label, BorderLayout.NORTH);
		panel.add(progressBar, BorderLayout.CENTER);
		dialog.setContentPane(panel);
		dialog.pack();
		dialog.setLocationRelativeTo(MainFenster.getInstance());
		dialog.setResizable(false);
		dialog.setVisible(true);
		return dialog;
	}

	/**
	 * Fragt den User, ob er z.B. die Schließung eines wichtigen Elementes wirklich beabsichtigt.
	 * Bestätigt er mit "Ok", so kehrt boolean true zurück, ansonsten false.
	 * 
	 * @param text der ausgegeben werden soll.
	 * @param exit boolean true, wenn zusätzlich ein "Abbruch"-Button angezeigt werden soll, sonst false
	 * @param title Titel des Dialogs, bei null wird ein Standardtitel verwendet
	 * @return boolean: User Anwort ja oder nein
	 */
	public boolean sicherheitsAbfrage(String text, boolean exit, String title) {
		// Starts as false so that closing the window without pressing a button counts as a
		// refusal.
		userAntwort = false;
		
		final JDialog dialog = new JDialog(); // Modal Dialog
	 	dialog.setTitle(title != null ? title : "  Bitte entscheiden !!  "); // Set the title for the dialog
	    dialog.setLocation(50, 100);         // Setzen Sie die Dialogposition bei Bedarf
	    dialog.setLayout(new BorderLayout());
		// Being modal, setVisible below blocks until the dialog is disposed, so userAntwort holds
		// the final answer when it is read.
		dialog.setModal(true);  						//lenkt den Zugriff auf den Dialogfenster und sperrt andere Menüs

		// Add text at the center
		dialog.add(new JLabel("<html><div style='text-align: center;'>" + text + "</div></html>", JLabel.CENTER), BorderLayout.CENTER);
		// Add buttons at the bottom
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
			// Ok closes the dialog and records true; this is the only way the method returns true.
			JButton okButton = new JButton("Ok");
			okButton.addActionListener(e -> {
					dialog.dispose();
					userAntwort = true;
					});
			buttonPanel.add(okButton);
			
			// With exit false only Ok is shown, and the dialog then serves as a notice whose
			// answer callers ignore.
			if (exit){
				JButton cancelButton = new JButton("Abbruch");
				cancelButton.addActionListener(e -> {
					    dialog.dispose();
					    userAntwort = false;
					    });
				buttonPanel.add(cancelButton);
			}
		dialog.add(buttonPanel, BorderLayout.SOUTH); // Add the button panel to the dialog
		dialog.pack(); // Pack the dialog's components
		dialog.setLocationRelativeTo(MainFenster.getInstance());; //Set location relative to the MainFenster
		// Returns only after a button or the window close has ended the modal dialog.
		dialog.setVisible(true); // Block the event dispatch thread and return true or false after the dialog is closed
		
	    // Returns the answer set by the clicked button, or false if the window was closed.
	    return userAntwort;
	 }

	
	// Admin-Tools
		private void setupAdminToolMenuActions() {
			// Spielerbild erstellen
			mBAR.getMenu12H().addActionListener(this::openSpielerbildErstellen);

			// Spieler anlegen
			mBAR.getMenu12G().addActionListener(this::openSpielerAnlegen);
			
			// Two admin items start the FTP-and-sync routine in Start and open the FTP environment
			// dialog on the main window.
			mBAR.getMenu12K().addActionListener(e -> Start.performFTPAndSync());
			mBAR.getMenu12L().addActionListener(e -> FtpEnvironmentDialog.open(MainFenster.getInstance()));
		}

		/**
		 * Opens the player image dialog on the main window.
		 */
		private void openSpielerbildErstellen(ActionEvent e) {
			LoggerFactory.getLogger("GAMESTATS").info("Öffne Spielerbild erstellen Dialog...");
			SpielerbildErstellenDialog dialog = new SpielerbildErstellenDialog(MainFenster.getInstance());
			dialog.setVisible(true);
		}
		
		/**
		 * Builds the player dialog with the main window as owner.
		 */
		private void openSpielerAnlegen(ActionEvent e) {
			LoggerFactory.getLogger("GAMESTATS").info("Öffne Spieler anlegen Dialog...");
			new SpielerAnlegenDialog(MainFenster.getInstance());
		}

	    private void openGameStatsFolder(ActionEvent e) {
	        LoggerFactory.getLogger("GAMESTATS").info("Öffne GameStats Ordner...");
	        // Checks both desktop support and the OPEN action first, so unsupported systems get a
	        // message instead of an exception.
	        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
	            File gameStatsFolder = new File(System.getProperty("user.home"), "gamestats");
	            // A missing gamestats folder is created; if creation fails, an error dialog is
	            // shown and nothing is opened.
	            if (!gameStatsFolder.exists()) {
	                boolean created = gameStatsFolder.mkdirs();
	                if (!created) {
	                    JOptionPane.showMessageDialog(MainFenster.getInstance(),
	                            "Der GameStats Ordner konnte nicht angelegt werden:\n" + gameStatsFolder.getAbsolutePath(),
	                            "Fehler",
	                            JOptionPane.ERROR_MESSAGE);
	                    return;
	                }
	            }
	            try {
	                Desktop.getDesktop().open(gameStatsFolder);
	            } catch (IOException ex) {
	                LoggerFactory.getLogger("GAMESTATS").error("Fehler beim Öffnen des GameStats Ordners", ex);
	                JOptionPane.showMessageDialog(MainFenster.getInstance(),
	                        "Ordner konnte nicht geöffnet werden:\n" + ex.getMessage(),
	                        "Fehler",
	                        JOptionPane.ERROR_MESSAGE);
	            }
	        } else {
	            JOptionPane.showMessageDialog(MainFenster.getInstance(),
	                    "Ordner kann auf diesem System nicht geöffnet werden.",
	                    "Aktion nicht unterstützt",
	                    JOptionPane.ERROR_MESSAGE);
	        }
	    }

		// KI-Kommentar Funktion
		private void setupAIGameCommenterMenuActions() {
			// AI-Kommentare aktivieren
			JMenuItem enableAI = mBAR.getMenu10E();
			// Ctrl+K enables AI comments and Ctrl+Shift+K disables them; the extra Shift keeps the
			// two shortcuts apart.
			enableAI.addActionListener(e -> mBAR.enableAIComments());
			enableAI.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_K, InputEvent.CTRL_DOWN_MASK));
			
			// AI-Kommentare deaktivieren
			JMenuItem disableAI = mBAR.getMenu10F();
			disableAI.addActionListener(e -> mBAR.disableAIComments());
			disableAI.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_K, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK));
			
			// AI Commenter Historie anzeigen
			JMenuItem showHistory = mBAR.getMenu10H();
			// The history item has no shortcut.
			showHistory.addActionListener(this::handleShowAICommenterWindow);
		}
		
		/**
		 * Shows the commenter history window; if the commenter is not initialized, the
		 * IllegalStateException is logged at debug level and no window opens.
		 */
		private void handleShowAICommenterWindow(ActionEvent e) {
			LoggerFactory.getLogger("GAMESTATS").info("Showing AI Game Commenter window...");
			try {
				AIGameCommenter commenter = AIGameCommenter.getInitializedInstance();
				commenter.showHistoryFrame();
			} catch (IllegalStateException ex) {
				LoggerFactory.getLogger("GAMESTATS").debug("AIGameCommenter nicht initialisiert, Fenster wird nicht geöffnet.");
			}
		}

		/**
		 * Copies the HTML file and opens it in the default browser.
		 * This method is connected to the Web Client menu item in the View menu.
		 */
		private void openWebClient(ActionEvent e) {
			// Copies the HTML file and opens it in the default browser, as the Javadoc above
			// states.
			LoggerFactory.getLogger("GAMESTATS").info("Opening WebClient in browser...");
			WebClientManager.getInstance().copyHtmlFileAndOpenBrowser();
		}

		private void openDbDashboard(ActionEvent e) {
			// Opens the dashboard chooser with the main window as parent.
			LoggerFactory.getLogger("GAMESTATS").info("Opening DB dashboard launcher...");
			DashboardLauncher.openWithChooser(MainFenster.getInstance());
		}

		private void openAgentReports(ActionEvent e) {
			// Brings the agent reports tab to the front.
			LoggerFactory.getLogger("GAMESTATS").info("Öffne Agent Reports Tab...");
			Center.getInstance().selectAgentReportsTab();
		}

	private void toggleTheme(ActionEvent e) {
		LoggerFactory.getLogger("GAMESTATS").info("Theme wechseln");
		// The theme switch itself is done by the menu bar.
		mBAR.toggleTheme();
	}

	/**
	 * Builds a string array of column names in which columns 2 to 8 take their values from the
	 * table headers.
	 */
	private void syncHeaderValuesToColumnNames() {
		Sheet sheet = Sheet.getInstance();
		Object[] columnNames = sheet.getColumnNames();
		String[] backing = new String[columnNames.length];
		for (int i = 0; i < columnNames.length; i++) {
			backing[i] = columnNames[i].toString();
		}
		// Only columns 2 through 8 are read from the header; a null header value keeps the column
		// name.
		for (int i = 2; i <= 8; i++) {
			Object headerObj = sheet.getColumnModel().getColumn(i).getHeaderValue();
			if (headerObj != null) {
				backing[i] = headerObj.toString();
			}
		}
	}
}
