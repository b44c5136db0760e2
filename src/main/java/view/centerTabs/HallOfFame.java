package view.centerTabs;

import controller.MenuLogic;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.List;

import javax.persistence.EntityManager;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import model.DbGameStats;
import model.sqlite.SessiontableEntity;

import org.slf4j.LoggerFactory;

import util.ui.ResolutionManager;

/**
 * 	Hall of Fame Tabelle aus der Datenbanktabelle der Sessions (SessiontableEntity)<br>
 * 
 *  Alle Spiele werden in einer großen Liste dargestellt, je Spiel zwei Zeilen
 *  (Kopfzeile "Nr" und Summenzeile)<br>
 */

public final class HallOfFame extends JTable {

	static final long serialVersionUID = 5092458;

	/**
	 * Must match the length of columnNames, since setKopfzeilenWert sets one header per column
	 * index.
	 */
	private static final Integer COLS=12;
	
	/**
	 * Created lazily by getInstance; building it reads the database for the initial row count.
	 */
	private static HallOfFame INSTANCE;
	/**
	 * Created once by ensureDbService and shared by every caller; stays null if getting the
	 * EntityManager throws.
	 */
	private static HallOfFameDbService dbService;

	// ResolutionManager for responsive sizing
	private ResolutionManager resolutionManager = ResolutionManager.getInstance();

	/**
	 * Applies to every font and row-height base; at scale 1.0 the base font is 16*1.5=24 and rows
	 * are 28*1.5=42.
	 */
	private static final double HOF_FONT_BOOST = 1.5;
	private int rowHeight = (int)(28 * resolutionManager.getComponentScale() * HOF_FONT_BOOST);
	private Font font = new Font(Font.SANS_SERIF, Font.PLAIN, 
	                              (int)(16 * resolutionManager.getComponentScale() * HOF_FONT_BOOST));
	private Font headerFont = new Font(Font.SANS_SERIF, Font.BOLD, 
	                                    (int)(16 * resolutionManager.getComponentScale() * HOF_FONT_BOOST));
	
	private Object[] columnNames={"Nr", "Spieldatum",
										"<html>Spieler<br>Ergebnis</html>",
										"<html>Spieler<br>Ergebnis</html>",
										"<html>Spieler<br>Ergebnis</html>",
										"<html>Spieler<br>Ergebnis</html>",
										"<html>Spieler<br>Ergebnis</html>",
										"<html>Spieler<br>Ergebnis</html>",
										"<html>Spieler<br>Ergebnis</html>",
										"<html>Essen-<br>spender</html>", 
										"<html>Spielort</html>",
										"<html>in DB im-<br>portiert</html>"};

	private HallOfFame() {
		// The row count is fetched before init() runs, so the model already holds two rows per
		// game plus spare rows.
		super(getCountOfRowsForTableLength(), COLS);
		init();
	}

	public static HallOfFame getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new HallOfFame();
		}
		return INSTANCE;
	}

	// -------------------- DB helpers (delegating) --------------------

	public static List<SessiontableEntity> getHeaderResultsFromDb() {
		ensureDbService();
		return dbService == null ? null : dbService.getHeaderResultsFromDb();
	}

	/**
	 * The count also sizes the table, so it is needed before any data is loaded.
	 */
	private static int getCountOfRowsForTableLength() {
		ensureDbService();
		return dbService == null ? 0 : dbService.getCountOfRowsForTableLength();
	}

	private static synchronized void ensureDbService() {
		if (dbService == null) {
			try {
				EntityManager em = DbGameStats.getInstance().getEntityManager();
				dbService = new HallOfFameDbService(em);
			} catch (Exception e) {
				LoggerFactory.getLogger("GAMESTATS").error("Could not open database.", e);
				// dbService stays null on failure
				dbService = null;
			}
		}
	}

	public void setDbResultsToHoFJTable() {

		List<SessiontableEntity> results = getHeaderResultsFromDb();
		// With no rows, the table keeps only the numbering written by lfdNr.
		if (results == null || results.isEmpty()) {
			LoggerFactory.getLogger("GAMESTATS").error("No data returned from database.");
			return;
		}
		
		DefaultTableModel model = (DefaultTableModel) this.getModel();
		
		int nrOfResults = results.size();

		int  rowCount = 	model.getRowCount();
		// Grows the model when there are more results than the pre-sized rows.
		while (rowCount < nrOfResults) {
			model.addRow(new Object[COLS]);
			rowCount++;
		}
		
		// c is the model row. Even rows take a game's header row and odd rows its sum row, so the
		// pairing relies on every session giving exactly two rows in order.
		int c=0;
		boolean corrupt = false;
        for (SessiontableEntity result : results) {
			// Placeholder parsed when gamesession is empty or malformed; it yields the date
			// 1900-01-01 that the corruption notice tells users to look for.
			String datum = "0000000.doko_1900-01-01_00-00-00.csv";
			String time = "00-00-00";
			
			String gamesession =result.getGamesession();
			
			// A null gamesession is logged and handled like an empty one, so c still advances.
			if (gamesession == null) {
				LoggerFactory.getLogger("GAMESTATS").error("Session has null gamesession: " + result);
				corrupt=true;
			} else if (gamesession == null || gamesession.isEmpty()) {
				corrupt=true;
			} else {
				datum = gamesession;
			}
			
			// Expects exactly three dot-separated parts; any other shape falls back to the
			// placeholder and flags corruption.
			String[] parts = datum.split("\\.");
			if (parts.length != 3) {			
				parts = "0000000.doko_1900-01-01_00-00-00.csv".split("\\.");
				corrupt=true;
			}
			// For example, "doko_1900-01-01_00-00-00" becomes "1900-01-01 00-00-00": the date goes
			// to row c and the time to row c+1.
			String fileName = parts[1].replace("_", " ").replace("doko ", "");
			if (c % 2 == 0) {
				String[] dtParts = fileName.split(" ");
				if (dtParts.length > 0) datum = dtParts[0]; else datum = "1900-01-01";
				if (dtParts.length > 1) time = dtParts[1]; else time = "00-00-00";
				model.setValueAt(datum, c, 1);
			    model.setValueAt(time.replace("-", ":"), c+1, 1);   // 08-35-13 -> 08:35:13
			}
			model.setValueAt(result.getColumn1(), c, 2);
			model.setValueAt(result.getColumn2(), c, 3);
			model.setValueAt(result.getColumn3(), c, 4);
			model.setValueAt(result.getColumn4(), c, 5);
			model.setValueAt(result.getColumn5(), c, 6);
			model.setValueAt(result.getColumn6(), c, 7);
			model.setValueAt(result.getColumn7(), c, 8);

			// Sum row: the food value goes to the previous row, and column22/column21 fill both
			// rows of the place column.
			if (c % 2 != 0) {
				String essenString = result.getColumn8();
				if (essenString != null) {
					// "Wert" is blanked and "Essen:X" is cut to "X"; "Essen:" is 6 characters.
					if (essenString.trim().equalsIgnoreCase("Wert"))essenString="";
					else if (essenString.startsWith("Essen:"))essenString=essenString.substring(6);
				} else essenString = "";
				model.setValueAt(essenString	, c-1, 9);
				String col22 = result.getColumn22();
				String col21 = result.getColumn21();
				// Values of 3 characters or fewer are shown as blank.
				if (col22 == null || col22.length() <= 3) col22 = ""; 
				if (col21 == null || col21.length() <= 3) col21 = "";
				model.setValueAt(col22, c-1, 10);
				model.setValueAt(col21, c,10);
				
			}
			// The import timestamp splits on a space: the date goes to row c, and the time goes to
			// row c+1 with dashes turned into colons.
			if (c % 2 == 0) {
				String imported = result.getCreated();
				if (imported == null || imported.isEmpty()) imported = "1900-01-01 00-00-00";
				String[] timeParts = imported.split(" ");
				if (timeParts.length > 0) imported = timeParts[0]; else imported = "1900-01-01";
				if (timeParts.length > 1) time = timeParts[1]; else time = "00-00-00";
				model.setValueAt(imported, c, 11);
			    model.setValueAt(time.replace("-", ":"), c+1, 11);   // 08-35-13 -> 08:35:13
			}
			c++;
		}		
        // Shown once after the loop, however many rows were flagged.
        if (corrupt) MenuLogic.getInstance().sicherheitsAbfrage("  Die Datenbank enthält korrupte Daten. \r\n Bitte den Entwickler benachrichtigen (siehe Spieldatum = 1900-01-01_00-00-00) ", false, " Hinweis ");
	}

	@Override
	public boolean isCellEditable(int row, int column) {
		return false;
	  }
	
	private void init() {

		setShowGrid(false);
		setIntercellSpacing(new Dimension(0, 0));
		setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		setAutoscrolls(true);
		setFillsViewportHeight(true);
		
		// Apply ResolutionManager-based sizing with HoF-specific boost
		setRowHeight(rowHeight);
		setFont(font);
		getTableHeader().setFont(headerFont);
		getTableHeader().setPreferredSize(new Dimension(100, 60));

		this.setCellSelectionEnabled(true);
		this.getTableHeader().setReorderingAllowed(false);

		// Widths, renderer and headers are set before the data is loaded.
		spaltenBreite();		
		zeilenFormatter();
		setKopfzeilenWert();
		
		// Prevent cell edit focus by removing clickable feedback
		setFocusable(false);
		setRowSelectionAllowed(false);
		
		// lfdNr blanks every cell, so it must run before setDbResultsToHoFJTable or it would wipe
		// the loaded data.
		lfdNr();
		
		repaint();

		setDbResultsToHoFJTable();
		
		// Add component listener for proper resizing
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				onContainerResized();
			}
		});
		
		// Force layout update after UI is ready
		SwingUtilities.invokeLater(this::forceUpdateLayout);
	}


	private void lfdNr() {
		
		int zeilen = this.getRowCount();
		int spalten = this.getColumnCount();
		for (int i = 0; i < zeilen; i++) {
			for (int j = 0; j < spalten; j++) {
				this.setValueAt("", i, j);
			}
		}

		// Numbers the even rows 1, 2, 3 and so on. The loop stops before the last row, so 13 rows
		// get the numbers 1 to 6 on rows 0 to 10.
		int y = 0;
		for (int i = 0; i < zeilen-1; i++) {
			if (i % 2 == 0) {
				y++;
				this.setValueAt((y), i, 0);
			}
		}
	}

	/**
	 * Responsive column widths using ResolutionManager scale and fixed total width.
	 * Fixed:
	 * - Nr base=45, Datum base=155
	 * - Player columns (2..8): dynamic width distributing remaining space; minimum 130px
	 * - Spielort base=280, Importiert base=200
	 */
	public void spaltenBreite() {

		double s = resolutionManager.getComponentScale();
		
		int availableTableWidth = getAvailableTableWidth();

		int nrBase = 45;
		int datumBase = 155;
		int essenBase = 110;
		int ortBase = 280;
		int importBase = 200;
		// Gesamte feste Breite: nr + datum + essen + ort + importiert 
		int fixedTotalWidth =(int) ((nrBase + datumBase) * s);
		fixedTotalWidth += (int) (essenBase * s);
		fixedTotalWidth += (int) (ortBase * s);
		fixedTotalWidth += (int) (importBase * s);
		
		// Distribute remaining width equally to 7 player columns (indices 2..8)
		// Ensure a sensible minimum size so player columns remain wide enough
		int playerColCount = 7;
		int remaining = Math.max(0, availableTableWidth - fixedTotalWidth - 0);
		int dynMin = 130; // minimum width for large player columns
		// At width 1600 the remainder is 810, and 810/7 = 115 is raised to 130. At width 1920 it
		// is 1130/7 = 161, and the 3 leftover pixels go to column 8.
		int dynWidth = Math.max(dynMin, remaining / playerColCount);
		// leftover pixels
		int dynRemainder = Math.max(0, remaining - dynWidth * playerColCount);

		System.out.println("DEBUG: HoF.spaltenBreite() - componentScale=" + String.format("%.2f", s) + 
			", availableWidth=" + availableTableWidth + ", fixedWidth=" + fixedTotalWidth + 
			", bases(nr=" + nrBase + ", date=" + datumBase + ", essen=" + essenBase + 
			", spielort=" + ortBase + ", import=" + importBase + ")");
		System.out.println("DEBUG: HoF.spaltenBreite() - remaining=" + remaining + 
			", dynWidthPerPlayer=" + dynWidth + ", remainder=" + dynRemainder);

		int totalUsed = 0;

		for (int colIndex = 0; colIndex < this.getColumnCount(); colIndex++) {
			TableColumn column = getColumnModel().getColumn(colIndex);
			if (colIndex == 0) {
				// Nr
				int w = (int) (nrBase * s);
				// Max width is pinned to the computed width so the column cannot be dragged wider.
				column.setMaxWidth(w);
				column.setPreferredWidth(w);
				column.setWidth(w);
				
			} else if (colIndex == 1) {
				// Datum
				int w = (int) (datumBase * s);
				column.setMaxWidth(w);
				column.setPreferredWidth(w);
				column.setWidth(w);
				
			} else if (colIndex >= 2 && colIndex <= 8) {
				// 7 player columns: distribute
				int extra = 0;
				int w = dynWidth + (colIndex == 8 ? dynRemainder : extra);
				column.setMaxWidth(w);
				column.setPreferredWidth(w);
				column.setWidth(w);
				totalUsed += w;
				
			} else if (colIndex == 9) {
				// Essen
				int w = (int) (essenBase * s);
				column.setMaxWidth(w);
				column.setPreferredWidth(w);
				column.setWidth(w);
				
			} else if (colIndex == 10) {
				// Spielort (Ort)
				int w = (int) (ortBase * s);
				column.setMaxWidth(w);
				column.setPreferredWidth(w);
				column.setWidth(w);
				System.out.println("DEBUG: HoF width - Spielort (col 10) = " + w + "px");
				
			} else if (colIndex == 11) {
				// Importiert (!!!) IN DB!
				int w = (int) (importBase * s);
				column.setMaxWidth(w);
				column.setPreferredWidth(w);
				column.setWidth(w);
				System.out.println("DEBUG: HoF width - Importiert (col 11) = " + w + "px");
			}
		}

		// Update fonts based on column widths (responsive text sizing)
		updateHeaderFontSize(dynWidth);
		// The cell font copies the header font size, so the header must be updated first.
		updateCellFontSizes(dynWidth);
		
		System.out.println("DEBUG: HoF fonts - headerSize=" + getTableHeader().getFont().getSize() + 
			", cellSize=" + getFont().getSize() + ", rowHeight=" + getRowHeight());

		// Adjust last player column to absorb rounding diff
		int diff = availableTableWidth - (fixedTotalWidth + totalUsed);
		// Only spare width is added to column 8; an overflow from the 130 minimum is left to the
		// horizontal scroll.
		if (diff > 0) {
			TableColumn last = getColumnModel().getColumn(8);
			int w = Math.max(10, last.getWidth() + diff);
			last.setMaxWidth(w);
			last.setPreferredWidth(w);
			last.setWidth(w);
		}

		// Set preferred size to available viewport width
		setPreferredScrollableViewportSize(new Dimension(availableTableWidth, getPreferredSize().height));
		System.out.println("DEBUG: HoF final width - totalUsed=" + (fixedTotalWidth + totalUsed) + 
			" (available=" + availableTableWidth + ")");
	}

	/**
	 * Gets the actual available width for the table, considering viewport/scroll context.
	 * Falls back to reasonable defaults if container width is not yet available.
	 */
	private int getAvailableTableWidth() {
		// Try to get parent container width first
		Container parent = getParent();
		if (parent instanceof JViewport) {
			int viewportWidth = ((JViewport) parent).getWidth();
			// Widths of 100 or less are treated as not yet laid out.
			if (viewportWidth > 100) {
				return viewportWidth;
			}
		}
		
		// Fallback: try to get this table's width
		if (getWidth() > 100) {
			return getWidth();
		}
		
		// Last resort: use ResolutionManager's optimal window size for this profile
		return ResolutionManager.getInstance().getOptimalWindowSize().width;
	}

	/**
	 * Gets a base font size offset based on current resolution profile.
	 * Higher resolutions use larger base sizes for all fonts.
	 * 1600x900 (COMPACT): +1 offset, 1920x1080 (STANDARD): +2 offset, 3840x2160 (UHD): +3 offset
	 */
	private int getProfileFontOffset() {
		ResolutionManager.ResolutionProfile profile = resolutionManager.getCurrentProfile();
		// Unknown profiles get the STANDARD offset of 2.
		switch (profile) {
			case COMPACT_1600x900:
				return 1;
			case STANDARD_1920x1080:
				return 2;
			case UHD_3840x2160:
				return 3;
			default:
				return 2;
		}
	}

	/**
	 * Updates header font size based on available column width.
	 * Narrow columns get smaller, legible fonts; wide columns get larger fonts.
	 * Profile-based offset makes fonts consistently larger on higher resolutions.
	 */
	private void updateHeaderFontSize(int minColumnWidth) {
		double componentScale = resolutionManager.getComponentScale();
		int profileOffset = getProfileFontOffset();
		
		// Scale font size based on column width: wider columns allow larger fonts
		// Add profile offset to push headers to larger sizes on high-res displays
		int baseSize = 14 + profileOffset;  // Default header size
		// For example, STANDARD at scale 1.0 with width 161 gives (16+2)*1.5 = 27 pt and a header
		// 81 px high.
		if (minColumnWidth > 150) {
			baseSize = 16 + profileOffset;  // Larger headers for wide columns
		} else if (minColumnWidth > 130) {
			baseSize = 15 + profileOffset;  // Medium headers
		}
		
		int headerFontSize = (int)(baseSize * componentScale * HOF_FONT_BOOST);
		headerFont = new Font(Font.SANS_SERIF, Font.BOLD, headerFontSize);
		getTableHeader().setFont(headerFont);
		getTableHeader().setPreferredSize(new Dimension(100, (int)(headerFontSize * 3)));
	}

	/**
	 * Updates cell font sizes based on available column width.
	 * Ensures text fits in narrow columns while leveraging space in wide columns.
	 */
	private void updateCellFontSizes(int minColumnWidth) {
		// Match cell font size to header for consistency
		int cellFontSize = (headerFont != null) ? headerFont.getSize() : getFont().getSize();
		
		// Same size as the header; row height is 2.1 times that, so 27 pt gives 56 px rows.
		font = new Font(Font.SANS_SERIF, Font.PLAIN, cellFontSize);
		setFont(font);
		
		// Row height generous to fit text comfortably
		int optimalRowHeight = (int)(cellFontSize * 2.1);
		setRowHeight(optimalRowHeight);
	}

	/**
	 * Called when container is resized.
	 * Recalculates column widths and font sizes for dynamic adaptation without page reload.
	 */
	public void onContainerResized() {
		// Deferred to the event queue, so the widths are recomputed after the current resize event
		// finishes.
		SwingUtilities.invokeLater(() -> {
			// Recalculate all column widths based on new container size
			spaltenBreite();
			
			// Header must also be updated with new font sizes
			getTableHeader().revalidate();
			getTableHeader().repaint();
			
			// Revalidate and repaint table
			this.revalidate();
			this.repaint();
			
			// Force parent container to revalidate too
			Container parent = this.getParent();
			if (parent != null) {
				parent.revalidate();
				parent.repaint();
			}
		});
	}
	
	/**
	 * Forces an immediate layout update. Call after data changes or theme changes.
	 */
	public void forceUpdateLayout() {
		// Widths are computed at once; revalidate and repaint are queued.
		spaltenBreite();
		SwingUtilities.invokeLater(() -> {
			getTableHeader().revalidate();
			getTableHeader().repaint();
			this.revalidate();
			this.repaint();
		});
	}

	public void setKopfzeilenWert() {
		TableColumnModel cm = getTableHeader().getColumnModel();
		for (int i = 0; i < columnNames.length; i++) {
			cm.getColumn(i).setHeaderValue((String)columnNames[i]);
		}
	}

	private void zeilenFormatter() {
		// Alignment und Hintergrund gemäß Prüfung extra im Zeilenrenderer setzen
		DefaultTableCellRenderer zeilenRenderer = new DefaultTableCellRenderer() {

			private static final long serialVersionUID = 1L;

			// diese routine prueft jede Zelle einzeln
            @Override
            public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected,
                                                           final boolean hasFocus, final int row, final int column) {

		        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
				setText(value == null ? "" : String.valueOf(value));
				setBackground(null);
				setForeground(Color.black);			
				// Shades the two rows of every other game: rows 0 and 1 are grey, rows 2 and 3
				// plain.
				boolean grau = ( row % 4 == 0 ) || ( (row-1) % 4 == 0 );
				if (grau) setBackground(Color.lightGray);
				// A selected cell's green overrides the grey band.
				if ( table.isCellSelected(row, column) ) setBackground(new Color(0xADFFB2));
				
				try {
					// Negative integers are drawn in red; non-numeric text keeps the black set
					// above.
					if (value != null && Integer.parseInt(value.toString()) < 0) setForeground(Color.red);
				} catch (NumberFormatException nfe) {
					
				}
				
				return this;
			}

		};
		zeilenRenderer.setHorizontalAlignment(SwingConstants.CENTER);

		// add the renderer to each column
		for (int iii = 0; iii < this.getColumnCount(); iii++) {
			// One renderer instance is shared by all columns.
			getColumnModel().getColumn(iii).setCellRenderer(zeilenRenderer);
		}

	}
	
}
