/*
 * Keeps the game-stats table in step with semicolon-separated CSV files under the user's gamestats
 * folder, and prepares a shared file chooser on a background thread as soon as the class loads.
 * Loading runs from fileChooser("open") through the simple CSV list dialog to
 * loadTableFromFileList. There a SwingWorker reads the data rows and the header, and
 * writeFileDataToTableModel builds a DefaultTableModel off the EDT and swaps it into the Sheet on
 * the EDT. Saving writes the Sheet's model back as UTF-8 lines. The static filePath is shared by
 * all of these: once it is non-empty, fileChooser returns it without showing any dialog.
 */
package model;

import controller.TableLogic;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableModel;

import lombok.Setter;

import org.slf4j.LoggerFactory;

import util.ui.SheetUIHelper;

import view.MainFenster;
import view.SheetRowDeleteHeader;

/**
 * Lazily created singleton whose file state (path, chooser, read buffer) is static, while the
 * timestamp format, the save flag and the last resource reader belong to the instance.
 */
public class FileAction {

	private static FileAction instance = null;

	/**
	 * Assigned by the init thread; fileChooser reads it only after waiting on FILE_CHOOSER_LATCH.
	 */
	private static JFileChooser fc;
	/**
	 * Becomes true only when chooser construction got through without an exception; fileChooser
	 * uses it just to decide whether to log a waiting message, and the latch does the actual
	 * waiting.
	 */
	private static boolean isFileChooserInitialized = false;
	/**
	 * Written by the OK listener of showSimpleFileDialog and read by fileChooser when that dialog
	 * returned APPROVE_OPTION.
	 */
	private static File selectedFileFromSimpleDialog = null;
	/**
	 * Count of one, released in a finally block, so waiters go on even when chooser construction
	 * fails.
	 */
	private static final CountDownLatch FILE_CHOOSER_LATCH = new CountDownLatch(1);

	private static String[][] dataNew = new String[101][24];
	/**
	 * filePath is the remembered current file, and an empty value means none is chosen yet;
	 * fileName is the file that readLocalFile and readLocalFileData() read.
	 */
	@Setter
	private static String filePath, fileName;
	/**
	 * Builds the default save name, giving names of the form
	 * doko_<year-month-day_hour-minute-second>.csv.
	 */
	private SimpleDateFormat ft = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
	private BufferedReader textReader;
	/**
	 * Gates saveTableToFile and the save prompt in getCurrentFilename.
	 */
	private boolean saveIsAllowed = true;

	private static org.slf4j.Logger logger = LoggerFactory.getLogger("GAMESTATS");

	/**
	 * Column count of every row array that readLocalFileData returns.
	 */
	private static final int colCount = 24;

	static {
		// Starte Initialisierung im Hintergrund, ganz am Anfang
		initFileChooserInBackground();
		// Set to an empty string so the equals("") checks in fileChooser and getCurrentFilename
		// have a non-null value to test.
		filePath = "";
	}

	/**
	 * Initialisiert den JFileChooser in einem separaten Thread (nicht EDT)
	 */
	private static void initFileChooserInBackground() {
		// Building the chooser on its own thread keeps that work out of the event thread;
		// FILE_CHOOSER_LATCH tells callers when it has finished.
		new Thread(() -> {
			try {
				// Systemeigenschaft und Icons setzen, bevor der Dateidialog erzeugt wird
				System.setProperty("sun.awt.disableMixing", "true");
				// These UI defaults are cleared before the chooser is constructed, because the
				// chooser picks up its look-and-feel defaults at that point.
				UIManager.put("FileView.fileIcon", null);
				UIManager.put("FileView.directoryIcon", null);
				UIManager.put("FileView.computerIcon", null);
				UIManager.put("FileView.hardDriveIcon", null);
				UIManager.put("FileView.floppyDriveIcon", null);

				// Erzeuge JFileChooser außerhalb des EDT
				File gamestatsDir = new File(System.getProperty("user.home"), "gamestats");
				// Starts in ~/gamestats when that folder exists, and otherwise in the chooser's
				// default directory.
				if (gamestatsDir.exists()) {
					fc = new JFileChooser(gamestatsDir);
				} else {
					fc = new JFileChooser();
				}

				// Native shell folder abschalten
				fc.putClientProperty("FileChooser.useShellFolder", Boolean.FALSE);

				// Minimaler FileView ohne Icons
				fc.setFileView(new javax.swing.filechooser.FileView() {
					// Each override returns null, and JFileChooser then falls back to its
					// look-and-feel file view for that property, whose icons were cleared above.
					@Override
					public Icon getIcon(File f) {
						return null;
					}

					@Override
					public String getName(File f) {
						return null;
					}

					@Override
					public String getDescription(File f) {
						return null;
					}

					@Override
					public String getTypeDescription(File f) {
						return null;
					}

					@Override
					public Boolean isTraversable(File f) {
						return null;
					}
				});

				// Jetzt Vergrößerung und Darstellung auf dem EDT setzen
				final JFileChooser finalFc = fc;
				// Sizes and fonts are Swing state, so they are changed on the EDT; the init thread
				// only queues this task and goes straight on to release the latch.
				SwingUtilities.invokeLater(() -> {
					try {
						// Dateidialog moderat vergrößern
						final double scale = 1.6;
						// With a scale of 1.6, an 800x600 base becomes a preferred size of
						// 1280x960.
						scaleFileChooser(finalFc, scale);
						installEnhancedAppearance(finalFc, scale);
					} catch (Throwable ignored) {}
				});

				isFileChooserInitialized = true;
			} catch (Exception e) {
				LoggerFactory.getLogger(FileAction.class).error("Fehler bei der Initialisierung des JFileChoosers", e);
			} finally {
				// Counted down in finally, so a failed construction still releases callers, which
				// then see fc as it was left.
				FILE_CHOOSER_LATCH.countDown();
			}
		}, "FileChooser-Init").start();
	}

	/**
	 * Zeigt einen vergrößerten Dateidialog mit allen CSV-Dateien
	 */
	private static int showSimpleFileDialog() {
		File gamestatsDir = new File(System.getProperty("user.home"), "gamestats");

		// A missing or non-directory gamestats folder shows an error and is treated as a cancel.
		if (!gamestatsDir.exists() || !gamestatsDir.isDirectory()) {
			JOptionPane.showMessageDialog(MainFenster.getInstance(),
					"Gamestats-Verzeichnis nicht gefunden!",
					"Fehler", JOptionPane.ERROR_MESSAGE);
			return JFileChooser.CANCEL_OPTION;
		}

		// Liste für Dateien
		DefaultListModel<String> listModel = new DefaultListModel<>();
		// The placeholder shows while the worker lists files; the list and OK stay disabled so it
		// cannot be picked.
		listModel.addElement("Lade Dateien...");

		JList<String> fileList = new JList<>(listModel);
		fileList.setEnabled(false);
		fileList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		fileList.setVisibleRowCount(20);
		fileList.setFont(new Font(Font.DIALOG, Font.PLAIN, 12));

		JScrollPane sp = new JScrollPane(fileList);
		sp.setPreferredSize(new Dimension(500, 400));

		JButton okBtn = new JButton("Ok");
		JButton cancelBtn = new JButton("Abbrechen");
		okBtn.setEnabled(false);

		JPanel btnPanel = new JPanel();
		btnPanel.add(okBtn);
		btnPanel.add(cancelBtn);

		JPanel main = new JPanel(new BorderLayout());
		main.add(new JLabel("CSV-Datei auswählen (neueste zuerst)"), BorderLayout.NORTH);
		main.add(sp, BorderLayout.CENTER);
		main.add(btnPanel, BorderLayout.SOUTH);

		final JDialog dlg = new JDialog(MainFenster.getInstance(), "CSV-Datei auswählen", true);
		dlg.setContentPane(main);
		dlg.setSize(520, 500);
		dlg.setLocationRelativeTo(MainFenster.getInstance());

		// One-element arrays let the button lambdas write results, which effectively final locals
		// would not allow.
		final int[] result = {JFileChooser.CANCEL_OPTION};
		final String[] selected = {null};

		// OK with nothing selected just closes the dialog, so the result stays CANCEL_OPTION.
		okBtn.addActionListener(e -> {
			int idx = fileList.getSelectedIndex();
			if (idx >= 0) {
				selected[0] = fileList.getSelectedValue();
				// Handed to fileChooser through a static field rather than a return value.
				selectedFileFromSimpleDialog = new File(gamestatsDir, selected[0]);
				result[0] = JFileChooser.APPROVE_OPTION;
			}
			dlg.dispose();
		});

		cancelBtn.addActionListener(e -> {
			result[0] = JFileChooser.CANCEL_OPTION;
			dlg.dispose();
		});

		// Lade Dateiliste im Hintergrund
		new SwingWorker<java.util.List<String>, Void>() {
			@Override
			protected java.util.List<String> doInBackground() {
				// try-with-resources closes the directory stream that Files.list opens.
				try (Stream<Path> paths = Files.list(gamestatsDir.toPath())) {
					return paths
							.filter(Files::isRegularFile)
							.filter(p -> p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".csv"))
							.sorted((p1, p2) -> {
								try {
									return Long.compare(Files.getLastModifiedTime(p2).toMillis(), 
									                   Files.getLastModifiedTime(p1).toMillis());
								} catch (IOException e) {
									return 0;
								}
							})
							.map(p -> p.getFileName().toString())
							.collect(Collectors.toList());
				} catch (IOException e) {
					LoggerFactory.getLogger(FileAction.class).error("Fehler beim Einlesen des CSV-Verzeichnisses", e);
					return new ArrayList<>();
				}
			}

			@Override
			protected void done() {
				try {
					java.util.List<String> fileNames = get();
					listModel.clear();
					if (fileNames.isEmpty()) {
						listModel.addElement("Keine CSV-Dateien gefunden!");
					} else {
						for (String name : fileNames) {
							listModel.addElement(name);
						}
						fileList.setEnabled(true);
						okBtn.setEnabled(true);
					}
				} catch (InterruptedException e) {
					// Restores the interrupt flag that get() cleared.
					Thread.currentThread().interrupt();
				} catch (ExecutionException e) {
					LoggerFactory.getLogger(FileAction.class).error("Fehler beim Laden der Dateiliste", e.getCause());
				}
			}
		}.execute();

		// Show dialog and return result
		dlg.setVisible(true); // blocks until dialog is closed
		// The dialog is modal, so setVisible returns only after a button or the window close
		// disposes it, and the worker's done() runs meanwhile in the modal event loop.
		return result[0];
	}


	/**
	 * Skaliert einen {@link JFileChooser} moderat (z.B. Faktor 1.6) und stellt
	 * sicher, dass interne Komponenten (Listen, Tabellen) alle Vergrößerung
	 * mitgehen. Muss auf dem EDT ausgeführt werden.
	 *
	 * @param chooser der bereits erzeugte JFileChooser
	 * @param scale Vergrößerungsfaktor (z.B. 1.6)
	 */
	private static void scaleFileChooser(JFileChooser chooser, double scale) {
		// A missing chooser, or a scale of 0.1 or less, leaves everything unchanged.
		if (chooser == null || scale <= 0.1) return;
		Dimension pref = chooser.getPreferredSize();
		// Sizes below 400x300 are replaced by an 800x600 base. For example, a 500x350 chooser
		// becomes 800x600 and then 1280x960 at a scale of 1.6.
		if (pref == null || pref.width < 400 || pref.height < 300) {
			pref = new Dimension(800, 600);
		}
		chooser.setPreferredSize(new Dimension(
				(int) Math.round(pref.width * scale),
				(int) Math.round(pref.height * scale)
		));
		// Fonts überall nachziehen
		scaleComponentTreeFonts(chooser, scale);
		// Spezifische Listen/Tabellen anpassen
		for (Component c : chooser.getComponents()) {
			// Only top-level children are passed in; applyListAndTableScaling recurses into
			// containers itself.
			applyListAndTableScaling(c, scale);
		}
		// revalidate lays the chooser out again with the new preferred size and fonts.
		chooser.revalidate();
		chooser.repaint();
	}

	/**
	 * Hilfsmethode: Skaliert alle Schriftarten im Komponentenbaum.
	 * @param comp      Startkomponente
	 * @param scale     Vergrößerungsfaktor
	 */
	private static void scaleComponentTreeFonts(Component comp, double scale) {
		if (comp == null) return;
		try {
			Font f = comp.getFont();
			if (f != null) {
				// New size = ceil(size × scale), with a minimum of 10: 12 pt at 1.6 gives 19.2,
				// which rounds up to 20; 5 pt gives 8, which is raised to 10.
				comp.setFont(f.deriveFont(Math.max(10f, (float)Math.ceil(f.getSize2D() * (float)scale))));
			}
		} catch (Throwable ignored) {}
		// Every Swing component is a Container, so the walk reaches the whole tree depth-first. An
		// exception on one node is swallowed above, and that node's children are still visited.
		if (comp instanceof Container) {
			for (Component ch : ((Container) comp).getComponents()) {
				scaleComponentTreeFonts(ch, scale);
			}
		}
	}

	/**
	 * Wendet ein besser lesbares Erscheinungsbild auf den Dateidialog an:
	 * Listen-Zellen und Tabellenzeilen erhalten eine Mindesthöhe.
	 * Muss auf dem EDT ausgeführt werden.
	 *
	 * @param chooser Der Dateiwahl-Dialog
	 * @param scale   Vergrößerungsfaktor
	 */
	private static void installEnhancedAppearance(JFileChooser chooser, double scale) {
		if (chooser == null) return;
		// Runs after scaleFileChooser, so the font is already scaled: an original 12 pt is now 20,
		// and 20 × 1.35 = 27 is kept by the clamp. An unscaled 12 would give 16, which is raised
		// to 18.
		int baseFontSize = (chooser.getFont() != null) ? chooser.getFont().getSize() : 12;
		int extraZeilenHoehe = (int) Math.round(baseFontSize * 1.35);       // Schriftgröße plus 35%
		int minEffektive = clamp(extraZeilenHoehe, 18, 28);


		// Zweimal verzögert auf dem EDT anwenden
		Runnable apply = () -> {
			try {
				adjustChooserComponents(chooser, minEffektive);
			} catch (Throwable ignored) {}
		};
		// Both runs come after the current EDT task, so they see the sizes scaleFileChooser set.
		// adjustChooserComponents sets absolute heights, so the second run gives the same values.
		SwingUtilities.invokeLater(apply);
		SwingUtilities.invokeLater(apply);
	}

	/**
	 * Limits value to [min, max]: clamp(30, 18, 28) = 28 and clamp(16, 18, 28) = 18.
	 */
	private static int clamp(int value, int min, int max) {
		return Math.max(min, Math.min(max, value));
	}

	/**
	 * Rekursive Hilfsmethode um JList und JTable an bessere Lesbarkeit
	 * anzupassen (Zeilenhöhe, Zellabstand).
	 *
	 * @param comp        Komponente im Komponentenbaum
	 * @param minHeight   Minimale effektive Zeilenhöhe
	 */
	private static void adjustChooserComponents(Component comp, int minHeight) {
		if (comp == null) return;
		// Lists and tables are adjusted but not walked into; only other containers are recursed.
		if (comp instanceof JList) {
			JList<?> list = (JList<?>) comp;
			int fontH = (list.getFont() != null) ? list.getFontMetrics(list.getFont()).getHeight() : 16;
			// Height = max(font height + 4, minHeight + 4): with minHeight 27 and a 24 px font
			// height, the cell becomes 31 px. Because this runs later on the EDT, it replaces the
			// height set by applyListAndTableScaling.
			int target = Math.max(fontH + 4, minHeight + 4);
			list.setFixedCellHeight(target);
		} else if (comp instanceof JTable) {
			JTable table = (JTable) comp;
			int fontH = (table.getFont() != null) ? table.getFontMetrics(table.getFont()).getHeight() : 16;
			int target = Math.max(fontH + 4, minHeight + 4);
			table.setRowHeight(target);
			// No vertical row margin, and 4 px horizontal by 1 px vertical spacing between cells.
			table.setRowMargin(0);
			table.setIntercellSpacing(new Dimension(4,1));
		} else if (comp instanceof Container) {
			for (Component child : ((Container) comp).getComponents()) {
				adjustChooserComponents(child, minHeight);
			}
		}
	}

	/**
	 * Multiplies the current height, or an estimate when none is set. An unfixed JList (fixed
	 * height -1) with a 20 pt font gives 28 × 1.6 = 44.8, rounded to 45; a JTable at row height 16
	 * gives 25.6, rounded to 26.
	 */
	private static void applyListAndTableScaling(Component comp, double scale) {
		if (comp instanceof JList) {
			JList<?> l = (JList<?>) comp;
			int h = l.getFixedCellHeight() > 0 ? l.getFixedCellHeight() :
					(l.getFont() != null ? l.getFont().getSize() + 8 : 20);
			l.setFixedCellHeight((int) Math.round(h * scale));
		} else if (comp instanceof JTable) {
			JTable t = (JTable) comp;
			int h = t.getRowHeight() > 0 ? t.getRowHeight() :
					(t.getFont() != null ? t.getFont().getSize() + 10 : 22);
			t.setRowHeight((int) Math.round(h * scale));
		} else if (comp instanceof Container) {
			for (Component ch : ((Container) comp).getComponents()) {
				applyListAndTableScaling(ch, scale);
			}
		}
	}

	/**
	 * True only when the file exists and its length equals expectedSize; the contents are not
	 * checked.
	 */
	public static boolean isFileFullyCopied(String filePath, long expectedSize) {
		File file = new File(filePath);
		if (file.exists() && file.length() == expectedSize) {
			return true;
		}
		return false;
	}
	
	/**
	 * Synchronized, so concurrent first calls still create a single instance.
	 */
	public static synchronized FileAction getInstance() {
		if (instance == null) {
			instance = new FileAction();
		}
		return instance;
	}

	/**
	 * Returns -1 for a missing file and prints a note to stderr; an existing empty file gives 0.
	 */
	public static long getFileSize(String filePath) {
		File file = new File(filePath);
		if (file.exists()) {
			return file.length();
		} else {
			System.err.println("Datei existiert nicht: " + filePath);
			return -1;
		}
	}

	/**
	 * Reads from the file system when the path exists there, and otherwise from the classpath with
	 * a leading slash added, so templates/x.csv is looked up as /templates/x.csv. The target file
	 * is created or overwritten. Synchronizing on the class makes concurrent copies run one after
	 * another.
	 */
	public static synchronized void copyFile(final String pathNameIn, final String pathNameOut) throws IOException {
		InputStream is;
		final File fileToCopy = new File(pathNameIn);
		if (fileToCopy.exists()) {
			is = new FileInputStream(fileToCopy);
		} else {
			is = FileAction.class.getResourceAsStream("/" + pathNameIn);
			if (is == null) {
				throw new IOException("File not found");
			}
		}
		// Declaring the already opened stream as a resource makes sure it is closed as well, even
		// when opening the output fails.
		try (InputStream in = is; OutputStream out = new FileOutputStream(new File(pathNameOut))) {
			byte[] buf = new byte[4096];
			int length;
			while ((length = in.read(buf)) > 0)
				out.write(buf, 0, length);
		}
	}

	public static String getFilePath() {
		return filePath;
	}

	public static String getFileName() {
		return fileName;
	}

	/**
	 * Loads a table from a file selected by the user using a file chooser dialog.
	 * Uses the same logic as loadTableFromFileList.
	 */
	public void loadTableFromFileChooser() {
		// Runs on its own thread because fileChooser blocks on the latch and on a modal dialog.
		new Thread(() -> {
			try {
				// When filePath is already set, fileChooser returns it without any dialog, so this
				// call reloads the current file.
				String selectedFileName = fileChooser("open");
				// A cancelled dialog returns an empty filePath and an interrupted wait returns
				// null; both skip loading.
				if (selectedFileName != null && !selectedFileName.trim().isEmpty()) {
					java.util.List<File> files = new java.util.ArrayList<>();
					files.add(new File(selectedFileName));
					loadTableFromFileList(files);
				}
			} catch (Exception e) {
				LoggerFactory.getLogger(FileAction.class)
					.error("Error loading file from chooser", e);
			}
		}, "FileChooser-LoadTable-Thread").start();
	}

	/**
	 * Loads a table from a single file.
	 */
	public void loadTableFromSingleFile(File file) {
		java.util.List<File> files = new java.util.ArrayList<>();
		files.add(file);
		loadTableFromFileList(files);
	}

	/**
	 * Loads a table from a list of files.
	 */
	public static void loadTableFromFileList(java.util.List<File> files) {
		// Each file sets the shared filePath and fileName and starts its own worker, so after the
		// loop both hold the last file's path.
		for (File file : files) {
			filePath = fileName = file.getPath();
			// Captured per iteration because the static fileName can change before the worker
			// runs.
			final String currentFile = file.getPath();

			// Reset warning border in UI
			try {
				MainFenster.getInstance().setWarningBorderActive(false);
			} catch (Throwable ignored) {}

			// An empty path is logged, and no worker is started for it.
			if (fileName.equals("")) {
				logger.error("Leerer Dateiname!");
			} else {
				// Read file in background thread
				SwingWorker<String[][], Void> fileLoader = new SwingWorker<>() {
					private String[] columnNames;

					@Override
					protected String[][] doInBackground() throws Exception {
						try {
							// First pass: read data
							String[][] tableData = readLocalFileData(currentFile);
							
							// Second pass: read header
							FileReader lineReader = new FileReader(currentFile);
							try (BufferedReader headerReader = new BufferedReader(
									new InputStreamReader(new FileInputStream(currentFile), "UTF8"))) {
								String headerLine = headerReader.readLine();
								if (headerLine != null) {
									// split drops trailing empty fields, so A;B;;C gives four
									// names and A;B;; gives two.
									columnNames = headerLine.split(";");
								}
							} finally {
								lineReader.close();
							}
							return tableData;
						} catch (Exception e) {
							System.out.println(e.getMessage());
							LoggerFactory.getLogger("GAMESTATS").error(
									"Lesefehler oder vom User gecancelt: " + e.getMessage() + "\n" + e.getCause());
							logger.error(FileAction.class.toString() + "->" + e.getCause() + "->" + e.getMessage());
							// Rethrown so that get() in done() fails and the outer catch there
							// logs it.
							throw e;
						}
					}

					@Override
					protected void done() {
						try {
							// This local shadows the static dataNew buffer.
							String[][] dataNew = get();
							if (columnNames != null) {
								Sheet.getInstance().setColumnNames(columnNames);
							}
							// The callback runs on the EDT after the new model is installed, then
							// refreshes the sheet and starts the database save.
							writeFileDataToTableModel(dataNew, columnNames, () -> {
								try {
									// Aktualisiere GUI-Elemente
									TableLogic.getInstance().aktualisiereSheet();
									// Speichere im Hintergrund in der Datenbank
									DbGameStats.getInstance().saveToDatabaseNewThread("dummy");
								} catch (Exception e) {
									LoggerFactory.getLogger("GAMESTATS")
											.error("Fehler beim Aktualisieren der GUI nach Laden", e);
								}
							});
							
							// Aktualisiere Header-Dropdowns

							SwingUtilities.invokeLater(() -> {
								try {
									Sheet instance = Sheet.getInstance();

									if (instance.getHeaderEditorHelper() != null) {
										instance.aktualisiereHeaderDropdowns(instance, instance.getHeaderEditorHelper().getPlayerList().toArray(new String[0]));
									}
								} catch (Exception e) {
									LoggerFactory.getLogger("GAMESTATS")
											.warn("Konnte Header-Dropdowns nicht aktualisieren", e);
								}
							});
							
						} catch (Exception e) {
							LoggerFactory.getLogger("GAMESTATS")
									.error("Fehler beim Aktualisieren der GUI nach Laden", e);
						}
					}
				};
				
				fileLoader.execute();
			}
		}
	}


	/**
	 * Header line: sets the Sheet's column names and calls initSheet. Later lines: copied into the
	 * static dataNew. Errors are only printed.
	 */
	public static synchronized void readLocalFile() {
		int lineNumber = 0;
		try {
			FileReader fileReader = new FileReader(fileName);
			String ss[] = null;
			String line = null;
			try (BufferedReader bufferedReader = new BufferedReader(
					new InputStreamReader(new FileInputStream(fileName), "UTF8"))) {
				while ((line = bufferedReader.readLine()) != null) {
					if (lineNumber != 0) {
						ss = line.split(";");
						// Copies at most 24 cells: a line with 30 fields fills 24 cells, and a
						// line with 5 fields overwrites only the first 5 cells of that row.
						System.arraycopy(ss, 0, dataNew[lineNumber - 1], 0, Math.min(ss.length, dataNew[0].length));
					} else {
						ss = line.split(";");
						Sheet.getInstance().setColumnNames(ss);
						Sheet.getInstance().initSheet();
					}
					lineNumber++;
				}
			} finally {
				fileReader.close();
			}
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
	}

	/**
	 * Reads the file named by the static fileName.
	 */
	public static String[][] readLocalFileData() {
		return readLocalFileData(fileName);
	}

	private static String[][] readLocalFileData(String name) {
		String[][] data = new String[101][colCount];
		int lineNumber = 0;
		@SuppressWarnings("unused")
		String[] ss = null;
		String line = null;
		try {
			FileReader fileReader = new FileReader(name);
			try (BufferedReader bufferedReader = new BufferedReader(
					new InputStreamReader(new FileInputStream(name), "UTF8"))) {
				while ((line = bufferedReader.readLine()) != null) {
					if (lineNumber != 0) {
						ss = line.split(";");
						System.arraycopy(ss, 0, data[lineNumber - 1], 0, 
								Math.min(ss.length, data[0].length));
					} else {
						// The header is only read past here; loadTableFromFileList reads it
						// separately.
						ss = line.split(";");
						// Header wird separat behandelt
					}
					lineNumber++;
				}
			} finally {
				fileReader.close();
			}
		} catch (Exception e) {
			System.out.println(e.getMessage());
			throw new RuntimeException(e);
		}
		return data;
	}

	/**
	 * Overload without a follow-up step.
	 */
	public synchronized static void writeFileDataToTableModel(final String[][] dataNew, final String[] ss1) {
		writeFileDataToTableModel(dataNew, ss1, null);
	}

	/**
	 * A null ss1 uses the Sheet's initial column names.
	 */
	private synchronized static void writeFileDataToTableModel(final String[][] dataNew, final String[] ss1, final Runnable afterSwap) {
		// Verwende übergebene ColumnNames oder Fallback auf initiale ColumnNames
		String[] colNames = (ss1 != null) ? ss1 : Sheet.getInstance().getInitialColumnNames();

		// Führe die Modell-Erstellung im Hintergrund aus
		new SwingWorker<DefaultTableModel, Void>() {
			@Override
			protected DefaultTableModel doInBackground() throws Exception {
				// Neues Modell im Hintergrund erzeugen und füllen
				DefaultTableModel tm = new DefaultTableModel(dataNew.length, colNames.length);
				tm.setColumnIdentifiers(colNames);

				// Daten in das Modell füllen (alle Leerzeichen werden entfernt)
				for (int row = 0; row < dataNew.length; row++) {
					if (dataNew[row] != null) {
						// Null rows are skipped and their model cells stay null; null cells inside
						// a row become "".
						for (int col = 0; col < Math.min(dataNew[row].length, colNames.length); col++) {
							String cellValue = dataNew[row][col];
							if (cellValue == null) {
								cellValue = "";
							}
							// All whitespace is removed, so " 12 5 " becomes "125". This also
							// strips the " ;" padding and trailing space that saveTableToFile
							// writes.
							tm.setValueAt(cellValue.replaceAll("\\s+", ""), row, col);
						}
					}
				}

				return tm;
			}

			@Override
			protected void done() {
				try {
					// done() already runs on the EDT; the swap is queued as a further EDT task.
					DefaultTableModel tm = get();
					// Wechsel des Modells/View-Komponenten erfolgt auf dem EDT
					SwingUtilities.invokeLater(() -> {
						Sheet sheet = Sheet.getInstance();
						if (sheet == null) return;
						// Begin and end of the bulk update are paired by the finally block, even
						// when a swap step throws.
						sheet.startBulkUpdate();
						try {
							// ColumnModel von der View bewahren (falls vorhanden)
							javax.swing.table.TableColumnModel existingColumnModel = sheet.getColumnModel();
							sheet.setModel(tm);
							// Altes ColumnModel wieder anwenden
							sheet.setColumnModel(existingColumnModel);
							// Headers installieren und Rendering einstellen
							SheetUIHelper.setupHeaders(sheet);
							SheetUIHelper.initializeCellRenderers(sheet);
							SheetUIHelper.configureColumns(sheet);
							SheetRowDeleteHeader.install(sheet);
							sheet.defineSpieltypCombo();
							sheet.reattachModelListener();
							sheet.revalidate();
							sheet.repaint();
							sheet.getTableHeader().repaint();
						} catch (Throwable ex) {
							LoggerFactory.getLogger("GAMESTATS").error("Fehler beim Swappen des Tabellenmodells", ex);
						} finally {
							try {
								sheet.endBulkUpdate();
							} catch (Throwable ignored) {}
						}
						// Runs after endBulkUpdate, even when the swap threw, because that
						// exception is caught above.
						if (afterSwap != null) afterSwap.run();
					});
				} catch (Exception e) {
					LoggerFactory.getLogger("GAMESTATS").error("Fehler beim Erstellen des Tabellenmodells", e);
				}
			}
		}.execute();
	}

	public synchronized void saveTableToFile(String filename) {
		DefaultTableModel tableModel = (DefaultTableModel) Sheet.getInstance().getModel();
		// Saving is skipped when not allowed or when the name is null or empty.
		if (this.isSaveIsAllowed() && filename != null && !filename.equals("")) {
			String headerLine = Sheet.getInstance().getTableHeaderAsCsvString();
			try {
				// Creates or overwrites the file, written as UTF-8.
				try (BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filename), "UTF8"))) {
					// Written as returned; no line break is added after it here.
					out.write(headerLine);
					// Truncate to 23 semicolons content (24 columns => 23 ';')
					for (int row = 0; row < tableModel.getRowCount(); row++) {
						StringBuilder sb = new StringBuilder();
						for (int i = 0; i < tableModel.getColumnCount(); i++) {
							if (i >= 24) break; // hard cap
							String cell = tableModel.getValueAt(row, i).toString();
							// Columns 0–22 each end with ";", and an empty cell is written as "
							// ;". Column 23 gets no separator, so a 24-column row holds 23
							// semicolons. A model with fewer columns ends its last cell with ";".
							if (i < 23) {
								if (cell.length() > 0) sb.append(cell).append(";"); else sb.append(cell).append(" ;");
							} else { // i == 23 last allowed column, no trailing ;
								sb.append(cell);
							}
						}
						// Every row ends with a space before the platform line separator.
						sb.append(" " + System.getProperty("line.separator"));
						out.write(sb.toString());
					}
				}
				// Nach dem Speichern Titelzeile aktualisieren
				try {
					// Only an empty filePath is replaced by the saved name; a path that is already
					// set stays.
					if (filePath == null || filePath.trim().isEmpty()) {
						filePath = filename;
					}
					SwingUtilities.invokeLater(() -> {
						MainFenster.getInstance().setFilePathInTitle(filePath);
						MainFenster.getInstance().setWarningBorderActive(false);
					});
				} catch (Throwable t) { /* ignore */ }
			} catch (Exception e) {
				LoggerFactory.getLogger("GAMESTATS").error("Schreibfehler oder vom User gecancelt: " + this.getClass().toString() + "->" + e.getCause() + "->" + e.getMessage());
			}
		} else {
			System.out.println("Fileaction.class : Speichern nicht erlaubt oder kein Dateiname übergeben");
		}
	}

	/**
	 * Liefert den aktuellen Dateinamen; ist noch kein Pfad gesetzt und Speichern
	 * erlaubt, wird er per Speichern-Dialog erfragt.
	 */
	public String getCurrentFilename() {
		// When saving is not allowed, fileName is returned unchanged.
		if (isSaveIsAllowed()) {
			if (filePath.equals("")) {
				// filePath is empty here, so the save dialog opens. Cancel leaves filePath empty,
				// and the returned "" is then turned down by saveTableToFile.
				fileName = this.fileChooser("save");
			} else {
				fileName = filePath;
			}
		}
		return fileName;
	}

	/**
	 * Dateidialog-Helfer mit expliziter Vorinitialisierung
	 */
	public String fileChooser(String folder) {
		// A non-empty filePath is returned straight away, whatever folder says.
		if (!filePath.equals("")) {
			return filePath;
		}
		
		// Warte auf Abschluss der Initialisierung, falls nötig
		if (!isFileChooserInitialized) {
			LoggerFactory.getLogger(FileAction.class).info("Warte auf Initialisierung des Dateidialogs...");
		}
		
		// await returns at once after the init thread has counted down.
		try {
			// Warte, bis JFileChooser vollständig initialisiert ist
			FILE_CHOOSER_LATCH.await();
		} catch (InterruptedException e) {
			// An interrupt restores the flag and returns null instead of a path.
			Thread.currentThread().interrupt();
			return null;
		}
		
		String ds = ft.format(new Date());

		// Setze nur den Dateinamen für Save operations, nicht für Load
		if (folder.equals("save")) {
			if (filePath.equals("")) {
				// Suggests ~/gamestats/doko_<timestamp>.csv as the name.
				fc.setSelectedFile(new File(new File(System.getProperty("user.home"), "gamestats"), "doko_" + ds + ".csv"));
			} else {
				fc.setSelectedFile(new File(getFilePath()));
			}
		}

		File selFile = null;
		// "save" uses the shared JFileChooser, and any other value uses the CSV list dialog.
		if (folder.equals("save")) {
			// Use standard file chooser for save operations
			int fcFeedBack = fc.showSaveDialog(MainFenster.getInstance());
			selFile = (fcFeedBack == JFileChooser.APPROVE_OPTION) ? fc.getSelectedFile() : null;
		} else {
			// Use simple file dialog for open operations with only CSV files
			int dialogResult = showSimpleFileDialog();
			// An approved simple dialog hands over its file through selectedFileFromSimpleDialog.
			selFile = (dialogResult == JFileChooser.APPROVE_OPTION) ? selectedFileFromSimpleDialog : null;
		}

		try {
			// Only an approved selection changes filePath; on cancel it stays empty and "" is
			// returned.
			if (selFile != null) filePath = selFile.getPath();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		// Update window title to reflect chosen file path
		SwingUtilities.invokeLater(() -> {
			// The title is updated even when the path is empty; the warning border is cleared only
			// for a non-empty path.
			MainFenster.getInstance().setFilePathInTitle(filePath);
			if (filePath != null && !filePath.trim().isEmpty()) {
				MainFenster.getInstance().setWarningBorderActive(false);
			}
		});

		return filePath;
	}

	/**
	 * Class.getResourceAsStream resolves a name without a leading slash relative to this class's
	 * package. A missing resource gives a null stream, the reader constructor then throws, and
	 * null is returned.
	 */
	public BufferedReader getFileByName(String filename) {
		this.textReader = null;
		try {
			InputStream resourceStream = this.getClass()
					.getResourceAsStream(filename);
			textReader = new BufferedReader(
					new InputStreamReader(resourceStream, Charset.forName("UTF-8")));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return textReader;
	}

	public boolean isSaveIsAllowed() {
		return saveIsAllowed;
	}

	/**
	 * Setting this to false also stops getCurrentFilename from opening the save dialog.
	 */
	public void setSaveIsAllowed(boolean saveIsAllowed) {
		this.saveIsAllowed = saveIsAllowed;
	}

	/**
	 * Öffnet das Admintool mit dem angegebenen Pfad.
	 */
	public void openExternAdminTool(String adminToolPath) {
		// A null path falls back to the Admintool folder under ~/gamestats. A missing file shows
		// an error dialog, and a start failure shows another.
		try {
			String home = System.getProperty("user.home");
			// Standard-User-Admintool
			String defaultUserAdminTool = new File(new File(home, "gamestats"), "Admintool" + File.separator + "Admintool.exe").getPath();

			// Ohne angegebenen Pfad das Standard-Admintool des Users starten
			if (adminToolPath == null) {
				adminToolPath = defaultUserAdminTool;
			}
			File file = new File(adminToolPath);
			if (!file.exists()) {
				JOptionPane.showMessageDialog(MainFenster.getInstance(),
						"Das Admintool wurde nicht gefunden. Bitte überprüfen Sie den Pfad:\n" + adminToolPath,
						"Datei nicht gefunden", JOptionPane.ERROR_MESSAGE);
				return;
			}

			// Starts the process without waiting for it to finish.
			new ProcessBuilder(adminToolPath).start();
		} catch (IOException e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(MainFenster.getInstance(),
					"Fehler beim Starten des Admintools: " + e.getMessage(),
					"Startfehler", JOptionPane.ERROR_MESSAGE);
		}
	}
}
