/*
 * Builds the application's central tabbed area as a singleton that is created on the first
 * getInstance call. The constructor creates a themed tab pane and wraps each content component in
 * a styled scroll pane. It then prepares an undecorated, always-on-top hint window and adds every
 * tab into a rounded, gradient-painted shell inside a CardLayout. A change listener on the tab
 * pane toggles the header's visibility and starts per-tab work such as refreshing the reports,
 * focusing the chat input or registering the chart. Sizes, paddings, fonts and scroll steps are
 * read from the current resolution profile whenever needed, and userWarnung reuses the one hint
 * window together with a single one-shot timer that hides it.
 */
package view;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.geom.RoundRectangle2D;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.basic.BasicTabbedPaneUI;

import lombok.Getter;

import model.Sheet;

import util.api.DokoApiClient;
import util.ui.GameStatsTheme;
import util.ui.ResolutionManager;
import util.ui.SheetUIHelper;

import view.agent.AgentReportViewer;
import view.centerTabs.HallOfFame;
import view.centerTabs.KiTerminal;
import view.centerTabs.PointsHistoryChart;
import view.centerTabs.Regeln;
import view.centerTabs.SessionStats;

/**
 * Zentrale Mehrfach-Panels-Container für die Kernbereiche der Anwendung.
 * <p>
 * Diese Klasse ist für die Strukturierung und Navigation zwischen verschiedenen
 * fachlichen Ansichten (Reiter) verantwortlich:
 * </p>
 * <ul>
 *   <li><b>Spielblatt:</b> Zentrale Eingabe der Doppelkopf-Ergebnisse.</li>
 *   <li><b>Statistiken:</b> Detaillierte Auswertungen der Spielrunden.</li>
 *   <li><b>Hall of Fame:</b> Übersicht der historisch besten Spieler/Teams.</li>
 *   <li><b>Agent Reports:</b> Zugriff auf die Ergebnisse des Multi-Agenten-Systems.</li>
 *   <li><b>KI-Terminal:</b> Interface für die künstliche Intelligenz-Komponenten.</li>
 *   <li><b>Punkteverlauf:</b> Chart-basierte Visualisierung des Spielfortschritts.</li>
 * </ul>
 */
public final class Center extends JPanel {
	
	/** Serialisierungs-ID der Klasse. */
	static final long serialVersionUID = 4345L;

	/** Singleton Instanz des Centers. */
	private static Center instance = null;
	
	/** Theme-Management für das konsistente Erscheinungsbild. */
	private final GameStatsTheme theme = GameStatsTheme.getInstance();

	/** Status für die Sichtbarkeit des Panels. */
	private boolean sichtbar = true;

	/** Bildschirmauflösung für Größe und Position des Hinweisfensters. */
	private Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

	// --- Tabellen und Scroll-Panels für die verschiedenen Reiter ---

	private JTable mySheet = Sheet.getInstance();
	/** ScrollPane für das Spielblatt. */
	public JScrollPane scrollPaneSpielblatt;

	/**
	 * Held as a JTable; forceColumnWidthScaling and refreshTableLayoutsOnResize cast it back to
	 * HallOfFame only after an instanceof check.
	 */
	private JTable myHall = HallOfFame.getInstance();
	/** ScrollPane für die Hall of Fame. */
	public JScrollPane scrollPaneHallOfFame;

	/**
	 * Same pattern as myHall: the SessionStats-specific layout call is only made after an
	 * instanceof check.
	 */
	private JTable mySessionStats = SessionStats.getInstance();
	/** ScrollPane für die Session-Statistiken. */
	public JScrollPane scrollPaneSessionStats;

	private Regeln myRules = Regeln.getInstance();
	/** ScrollPane für das Regelwerk. */
	public JScrollPane scrollPaneRules;

	private KiTerminal myKiTerminal = KiTerminal.getInstance();
	/** ScrollPane für das KI-Terminal. */
	public JScrollPane scrollPaneKiTerminal;

	/**
	 * The chart is registered with the commenter once at the end of initCenter and again each time
	 * its tab is selected.
	 */
	@Getter
	private PointsHistoryChart pointsHistoryChart = PointsHistoryChart.getInstance();
	/** ScrollPane für den Punkteverlauf (Chart). */
	public JScrollPane scrollPanePointsHistory;
	
	@Getter
	private DokoApiClient dokoApiClientLogic = DokoApiClient.getInstance();
	/**
	 * Field initializers run in declaration order, so dokoApiClientLogic is already set when this
	 * panel is constructed; moving this line above it would pass null.
	 */
	@Getter
	private DokoApiPanel dokoApiPanel = new DokoApiPanel(dokoApiClientLogic);
	
	@Getter @Deprecated public JScrollPane scrollPaneApiClient = null;
	
	/** Viewer für die Berichte des Multi-Agenten-Systems. */
	@Getter
	private AgentReportViewer agentReportViewer;
	
	/** Frame für kurzzeitige Hinweismeldungen (Popups). */
	private JFrame hinweisFrame;
	/**
	 * Its HTML text is rebuilt on every userWarnung call; it is the only child of the hint frame's
	 * content pane.
	 */
	private JLabel hinweisLabel;
	
	/** Timer, um Popup-Warnungen automatisch auszublenden. */
	private Timer warnungTimer = new Timer(7000, e -> {
		// Fires once, because the constructor disables repeats, and disposes the frame;
		// userWarnung later shows the same frame again with setVisible(true).
		if (hinweisFrame != null) hinweisFrame.dispose();
	});

	/** Tabbed Pane zur Navigation zwischen den Hauptbereichen. */
	private JTabbedPane tabpane;

	/**
	 * Privater Konstruktor (Singleton-Pattern).
	 */
	private Center() {
		// The order matters: initCenter adds this tab pane and the scroll panes built by
		// initScrollPanes, and reads agentReportViewer, which initScrollPanes may leave null.
		tabpane = createStyledTabbedPane();
		initScrollPanes();
		initHinweisFrame();
		initCenter(); 
		// Makes the timer one-shot, so each warning is disposed once after 7000 ms rather than
		// every 7 seconds.
		warnungTimer.setRepeats(false); 
	}
	
	/**
	 * Initialisiert den Frame für UWE-Hinweise.
	 */
	private void initHinweisFrame() {
		hinweisFrame = new JFrame("Hinweis!");
		// Must be called before the frame becomes displayable. An undecorated frame is also
		// required for the translucent background (alpha 210) and for the rounded shape set in
		// userWarnung.
		hinweisFrame.setUndecorated(true); 
		hinweisFrame.setBackground(new Color(135, 206, 235, 210)); 
		hinweisFrame.setAlwaysOnTop(true);
		
		hinweisLabel = new JLabel();
		hinweisFrame.getContentPane().add(hinweisLabel);
	}

	/**
	 * Singleton-Getter für das Center-Panel.
	 * @return Instanz von Center.
	 */
	public static synchronized Center getInstance() {
		// synchronized ensures that concurrent first calls still create only one Center.
		if (instance == null) {
			instance = new Center();
		}
		return instance;
	}

	/**
	 * Erstellt ein mit dem Theme stilisiertes ScrollPane.
	 * @param comp   Die zu scrollende Komponente.
	 * @param vScroll Policy der vertikalen Scrollbar.
	 * @param hScroll Policy der horizontalen Scrollbar.
	 * @return Konfiguriertes JScrollPane.
	 */
	private JScrollPane createScrollPane(JComponent comp, int vScroll, int hScroll) {
		// The content is passed on to styleScrollPane so the viewport background can be matched to
		// it.
		JScrollPane scrollPane = new JScrollPane(comp, vScroll, hScroll);
		styleScrollPane(scrollPane, comp);
		return scrollPane;
	}

	private void initScrollPanes() {
		scrollPaneSpielblatt = createScrollPane(mySheet, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);

		scrollPaneHallOfFame = createScrollPane(myHall, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		tuneScrollPaneForTable(scrollPaneHallOfFame, myHall);

		scrollPaneSessionStats = createScrollPane(mySessionStats, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		tuneScrollPaneForTable(scrollPaneSessionStats, mySessionStats);

		scrollPaneRules = createScrollPane(myRules, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);

		scrollPaneKiTerminal = createScrollPane(myKiTerminal, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		
		scrollPanePointsHistory = createScrollPane(pointsHistoryChart, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		
		// If the viewer throws, the error is logged and the field stays null; initCenter then
		// omits its tab, and indexOfTab for it returns -1 in the listener and in
		// selectAgentReportsTab.
		try {
			agentReportViewer = new AgentReportViewer();
		} catch (Exception e) {
			System.err.println("Fehler beim Initialisieren des AgentReportViewers: " + e.getMessage());
			e.printStackTrace();
			agentReportViewer = null;
		}

		// Column sizing runs once here at startup; refreshTableLayoutsOnResize repeats the same
		// steps later through the EDT.
		forceColumnWidthScaling();
		SheetRowDeleteHeader.install(Sheet.getInstance());
	}

	private void tuneScrollPaneForTable(JScrollPane sp, JTable table) {
		// Returns without doing anything if either the pane or the table is null.
		if (sp == null || table == null) {
			return;
		}

		styleScrollPane(sp, table);
	}

	private void styleScrollPane(JScrollPane sp, JComponent content) {
		if (sp == null) {
			return;
		}

		// The outer pane and its scrollbars are made transparent so the painted shell shows
		// through. The viewport stays opaque with a colour from resolveViewportBackground, so
		// space below short content matches the content.
		sp.setBorder(BorderFactory.createEmptyBorder());
		sp.setViewportBorder(BorderFactory.createEmptyBorder());
		sp.setOpaque(false);

		if (sp.getViewport() != null) {
			sp.getViewport().setBorder(null);
			sp.getViewport().setOpaque(true);
			sp.getViewport().setBackground(resolveViewportBackground(content));
		}
		if (sp.getVerticalScrollBar() != null) {
			sp.getVerticalScrollBar().setOpaque(false);
			// The scroll step per unit comes from the profile, e.g. 40 px on UHD, 18 on compact
			// and 26 otherwise.
			sp.getVerticalScrollBar().setUnitIncrement(getScrollUnitIncrement());
		}
		if (sp.getHorizontalScrollBar() != null) {
			sp.getHorizontalScrollBar().setOpaque(false);
			sp.getHorizontalScrollBar().setUnitIncrement(getScrollUnitIncrement());
		}
	}

	private JTabbedPane createStyledTabbedPane() {
		// SCROLL_TAB_LAYOUT keeps all tabs on one row and adds scroll arrows instead of wrapping
		// into several rows.
		JTabbedPane pane = new JTabbedPane(SwingConstants.TOP, JTabbedPane.SCROLL_TAB_LAYOUT);
		pane.setOpaque(false);
		pane.setFocusable(false);
		// Uses the profile font size (12, 15 or 22); paintText derives the same font again when
		// drawing each title.
		pane.setFont(theme.getHeaderFont().deriveFont(Font.BOLD, getTabFontSize()));
		pane.setForeground(theme.getTextColor());
		pane.setBorder(new EmptyBorder(0, 0, 0, 0));
		// setUI triggers installDefaults of the nested UI, which reads the profile insets at this
		// moment.
		pane.setUI(new GameStatsTabbedPaneUI());
		return pane;
	}

	private JPanel createContentShell() {
		JPanel shell = new JPanel(new BorderLayout()) {
			@Override
			protected void paintComponent(Graphics g) {
				// The painting works on a copy of the Graphics, so the antialiasing hint and
				// gradient paint do not leak into super.paintComponent or the children.
				Graphics2D g2 = (Graphics2D) g.create();
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				int arc = getContentArc();
				int shadowOffset = getContentShadowOffset();
				// The shadow is the full height, while the body stops shadowOffset pixels short.
				// Example: height 600 with the default offset 5 gives a body from 0 to 595 and a
				// shadow from 5 to 600, leaving a 5 px band at the bottom.
				int bodyHeight = Math.max(0, getHeight() - shadowOffset);

				// In the light theme the top colour is the background moved 60% toward white; in
				// the dark theme it moves only 5%.
				Color top = blend(theme.getBackgroundColor(), Color.WHITE, theme.isDarkTheme() ? 0.05f : 0.60f);
				Color bottom = blend(theme.getBackgroundSecondaryColor(), theme.getPrimaryColor(), theme.isDarkTheme() ? 0.10f : 0.05f);

				g2.setColor(theme.isDarkTheme() ? new Color(0, 0, 0, 55) : new Color(16, 36, 64, 32));
				g2.fillRoundRect(0, shadowOffset, getWidth(), bodyHeight, arc, arc);

				g2.setPaint(new GradientPaint(0, 0, top, 0, getHeight(), bottom));
				g2.fillRoundRect(0, 0, getWidth(), bodyHeight, arc, arc);

				g2.setColor(theme.isDarkTheme() ? new Color(255, 255, 255, 24) : new Color(18, 52, 86, 26));
				// The outline uses width-1 and height-1 so the stroke stays inside the component
				// bounds.
				g2.drawRoundRect(0, 0, getWidth() - 1, Math.max(0, bodyHeight - 1), arc, arc);
				g2.dispose();
				// The shell is non-opaque, so super.paintComponent does not fill over the shapes
				// drawn above.
				super.paintComponent(g);
			}
		};
		shell.setOpaque(false);
		// Equal padding on all sides keeps the tab pane inside the rounded body.
		shell.setBorder(BorderFactory.createEmptyBorder(getShellPadding(), getShellPadding(), getShellPadding(), getShellPadding()));
		return shell;
	}

	private void forceColumnWidthScaling() {
		System.out.println("DEBUG: forceColumnWidthScaling() wird aufgerufen");
		// The configuration runs directly on the calling thread; the resize variant below routes
		// the same work through runInEDT instead.
		SheetUIHelper.configureColumns((Sheet) mySheet);

		if (mySessionStats instanceof SessionStats) {
			((SessionStats) mySessionStats).forceUpdateLayout();
		}
		if (myHall instanceof HallOfFame) {
			((HallOfFame) myHall).forceUpdateLayout();
		}
	}

	public void refreshTableLayoutsOnResize() {
		// Can be called from any thread; when called off the EDT the work is queued, so it may
		// finish after this method returns.
		runInEDT(() -> {
			SheetUIHelper.configureColumns((Sheet) mySheet);
			if (mySessionStats instanceof SessionStats) {
				((SessionStats) mySessionStats).forceUpdateLayout();
			}
			if (myHall instanceof HallOfFame) {
				((HallOfFame) myHall).forceUpdateLayout();
			}
		});
	}

	public int getPanelWidth() {
		// Returns 0 until the panel has been laid out, which makes the hint window zero-wide in
		// that case.
		return this.getSize().width;
	}

	private void runInEDT(Runnable action) {
		// On the EDT the action runs synchronously; otherwise it is queued with invokeLater.
		if (SwingUtilities.isEventDispatchThread()) {
			action.run();
		} else {
			SwingUtilities.invokeLater(action);
		}
	}

	/**
	 * Initiales Setup des Center-Panels, Aufbau des Layouts und Definition der
	 * Tab-Wechsel-Logik.
	 */
	private void initCenter() {
		// A CardLayout whose only card is "main" makes the shell fill the padded area.
		setLayout(new CardLayout());
		setOpaque(false);
		setBorder(BorderFactory.createEmptyBorder(getCenterPadding(), getCenterPadding(), getCenterPadding(), getCenterPadding()));
		// The listener and selectAgentReportsTab find tabs by their exact titles, so renaming a
		// title here must be matched there.
		tabpane.addTab("Spielblatt", scrollPaneSpielblatt);
		tabpane.addTab("SessionStats", scrollPaneSessionStats);
		tabpane.addTab("Punkteverlauf", scrollPanePointsHistory);
		tabpane.addTab("Hall Of Fame", scrollPaneHallOfFame);
		tabpane.addTab("Regeln", scrollPaneRules);
		tabpane.addTab("KI-Bilder/Statistiken", scrollPaneKiTerminal);
		tabpane.addTab("Chat mit KI-Uwe", dokoApiPanel);
		if (agentReportViewer != null) {
			tabpane.addTab("Agent Reports", agentReportViewer);
		}

		/*
		 * Adds a ChangeListener to react to tab selection changes.
		 * This listener handles UI state updates (e.g., menu visibility) and
		 * on-demand data loading for specific tabs like the Agent Reports.
		 */
		tabpane.addChangeListener(e -> {
			int newIndex = tabpane.getSelectedIndex();
			int agentTabIndex = tabpane.indexOfTab("Agent Reports");

			// indexOfTab returns -1 for a missing tab, and getSelectedIndex returns -1 when
			// nothing is selected. Without the >= 0 check these two -1 values would match and hide
			// the header.
			if (newIndex == agentTabIndex && agentTabIndex >= 0) {
				// Logic for switching TO the Agent Reports tab
				runInEDT(() -> {
					// The header is hidden for the reports tab and shown for the sheet tab; every
					// other tab leaves it as it was.
					Header.getInstance().ensureSichtbarkeit(false);
					if (agentReportViewer != null) {
						agentReportViewer.refreshOverview();
					}
				});
			} else if (newIndex == tabpane.indexOfTab("Spielblatt")) {
				// Logic for switching TO the Spielblatt tab
				runInEDT(() -> Header.getInstance().ensureSichtbarkeit(true));
			}

			// A second, independent choice: the chat tab gets keyboard focus in its input field,
			// and the chart tab is registered again.
			if (newIndex == tabpane.indexOfTab("Chat mit KI-Uwe")) {
				runInEDT(() -> dokoApiPanel.getInputField().requestFocusInWindow());
			} else if (newIndex == tabpane.indexOfTab("Punkteverlauf")) {
				runInEDT(() -> pointsHistoryChart.ensureRegisteredWithCommenter());
			}
		});

		JPanel cardCenter = createContentShell();
		// "Center" is BorderLayout's centre constraint, so the tab pane fills the shell.
		cardCenter.add(tabpane, "Center");
		

		this.add(cardCenter, "main");
		this.setAlignmentX(Component.LEFT_ALIGNMENT);

		// Applies the initial sichtbar value, which is true.
		this.setVisible(this.sichtbar);

		runInEDT(() -> pointsHistoryChart.ensureRegisteredWithCommenter());
	}

	/**
	 * Zeigt KI-Uwe Hinweise innerhalb des Spiels.
	 * 
	 * @param text Hinweisbotschaft (html-Tags nutzbar!).
	 * @param colorHex Textfarbe der Überschrift als CSS-Farbwert.
	 */
	public void userWarnung(String text, String colorHex) {
		// When the gamestats.testMode system property is "true", no window is shown and the timer
		// is not started.
		if ("true".equals(System.getProperty("gamestats.testMode"))) return;

		// Width is 7/8 of the panel and height is 3/8 of the screen, with x at 1/12 of the panel
		// width and y at 3/8 of the screen height. Example: a 1600 px panel on a 1080 px screen
		// gives a 1400×405 window at (133, 405).
		hinweisFrame.setSize( (getPanelWidth() * 7) / 8, ((int) screenSize.getHeight() * 3) / 8 );
		hinweisFrame.setLocation( (getPanelWidth() * 1) / 12, ((int) screenSize.getHeight() * 3) / 8 );

		StringBuilder guideBuilder = new StringBuilder();
		guideBuilder.append("<div style='overflow: hidden; padding-top: 10px;'>");
		guideBuilder.append("<table border='0' cellpadding='0' cellspacing='0' style='width:100%;'><tr>");
		// The HTML opens a two-cell table: a fixed 190 px image cell and a text cell whose heading
		// uses colorHex.
		guideBuilder.append("<td style='width:190px; vertical-align:top; padding-left: 20px;'>")
			.append("<img src='").append("https://assistant-images.example/avatar/picture-400.png").append("' width='150' height='200' style='border: 2px solid #a0d8ef; padding: 5px; border-radius: 10px;' /></td>");
		guideBuilder.append("<td style='vertical-align:top;'><div style='font-size: 40px; color: " + colorHex + ";'><strong>KI-Uwe (42):</strong><br>");

		// The text is inserted without escaping, so any tags in it are rendered; the suffix closes
		// the div, cell, row, table and outer div opened above.
		hinweisLabel.setText("<html>" + guideBuilder.toString() + text + "</div></td></tr></table></div></html>");
		// The shape is set after setSize so the 30 px rounded mask matches the new window size.
		hinweisFrame.setShape(new RoundRectangle2D.Float(0, 0, hinweisFrame.getWidth(), hinweisFrame.getHeight(), 30, 30));
		hinweisFrame.setVisible(true);
		MainFenster.getInstance().toFront();

		// Stopping before starting gives a warning that arrives while another is visible a full 7
		// seconds again.
		if (warnungTimer.isRunning()) warnungTimer.stop();
		warnungTimer.start();
	}

	/**
	 * isSichtbar
	 * @return boolean
	 */
	public boolean isSichtbar() {
		return sichtbar;
	}
	/**
	 * setSichtbar
	 */
	public void setSichtbar(boolean visible) {
		// Stores the flag without calling setVisible; toggleSichtbarkeit inverts this stored
		// value, so the flag decides which state the next toggle applies.
		sichtbar = visible;
	}
	/**
	 * getTabpane
	 * @return JTabbedPane
	 */
	public JTabbedPane getTabpane() {
		return tabpane;
	}
	/**
	 * toggleSichtbarkeit
	 */
	public void toggleSichtbarkeit() {
		sichtbar = !sichtbar;
		this.setVisible(sichtbar);
	}

	/**
	 * Wechselt den Fokus der Benutzeroberfläche auf den Reiter "Agent Reports".
	 */
	public void selectAgentReportsTab() {
		int index = tabpane.indexOfTab("Agent Reports");
		// Does nothing when the tab is missing, for example after the viewer failed to construct.
		if (index >= 0) {
			tabpane.setSelectedIndex(index);
		}
	}

	private Color resolveViewportBackground(JComponent content) {
		// Tables give their own background whether or not they are opaque. Other components give
		// theirs only when opaque and non-null. Everything else, including null, gets the theme
		// background moved 35% toward white (2% in the dark theme).
		if (content instanceof JTable) {
			return ((JTable) content).getBackground();
		}
		Color backgroundColor = content != null ? content.getBackground() : null;
		if (backgroundColor != null && content != null && content.isOpaque()) {
			return backgroundColor;
		}
		return blend(theme.getBackgroundColor(), Color.WHITE, theme.isDarkTheme() ? 0.02f : 0.35f);
	}

	/**
	 * Like the lookups below, this one returns one value for compact, one for UHD and a middle
	 * default for every other profile, and it is read again on each call.
	 */
	private int getScrollUnitIncrement() {
		switch (ResolutionManager.getInstance().getCurrentProfile()) {
		case COMPACT_1600x900:
			return 18;
		case UHD_3840x2160:
			return 40;
		default:
			return 26;
		}
	}

	private int getCenterPadding() {
		switch (ResolutionManager.getInstance().getCurrentProfile()) {
		case COMPACT_1600x900:
			return 6;
		case UHD_3840x2160:
			return 18;
		default:
			return 10;
		}
	}

	private int getShellPadding() {
		switch (ResolutionManager.getInstance().getCurrentProfile()) {
		case COMPACT_1600x900:
			return 6;
		case UHD_3840x2160:
			return 18;
		default:
			return 10;
		}
	}

	/**
	 * The same size is used both in createStyledTabbedPane and in paintText.
	 */
	private int getTabFontSize() {
		switch (ResolutionManager.getInstance().getCurrentProfile()) {
		case COMPACT_1600x900:
			return 12;
		case UHD_3840x2160:
			return 22;
		default:
			return 15;
		}
	}

	private int getTabHorizontalInset() {
		switch (ResolutionManager.getInstance().getCurrentProfile()) {
		case COMPACT_1600x900:
			return 14;
		case UHD_3840x2160:
			return 28;
		default:
			return 18;
		}
	}

	private int getTabVerticalInset() {
		switch (ResolutionManager.getInstance().getCurrentProfile()) {
		case COMPACT_1600x900:
			return 6;
		case UHD_3840x2160:
			return 14;
		default:
			return 8;
		}
	}

	private int getTabAreaGap() {
		switch (ResolutionManager.getInstance().getCurrentProfile()) {
		case COMPACT_1600x900:
			return 4;
		case UHD_3840x2160:
			return 10;
		default:
			return 6;
		}
	}

	/**
	 * The corner arc of the shell body, with 24 px as the default.
	 */
	private int getContentArc() {
		switch (ResolutionManager.getInstance().getCurrentProfile()) {
		case COMPACT_1600x900:
			return 20;
		case UHD_3840x2160:
			return 30;
		default:
			return 24;
		}
	}

	/**
	 * The number of pixels the shell shadow extends below the body, as in the worked example in
	 * createContentShell.
	 */
	private int getContentShadowOffset() {
		switch (ResolutionManager.getInstance().getCurrentProfile()) {
		case COMPACT_1600x900:
			return 3;
		case UHD_3840x2160:
			return 8;
		default:
			return 5;
		}
	}

	/**
	 * Linear mix per channel with the ratio clamped to 0..1; the result is always opaque. Example:
	 * black blended with white at 0.6 gives round(255 × 0.6) = 153 per channel.
	 */
	private Color blend(Color base, Color overlay, float ratio) {
		float clampedRatio = Math.max(0f, Math.min(1f, ratio));
		float inverse = 1f - clampedRatio;
		int red = Math.round(base.getRed() * inverse + overlay.getRed() * clampedRatio);
		int green = Math.round(base.getGreen() * inverse + overlay.getGreen() * clampedRatio);
		int blue = Math.round(base.getBlue() * inverse + overlay.getBlue() * clampedRatio);
		return new Color(red, green, blue);
	}

	private final class GameStatsTabbedPaneUI extends BasicTabbedPaneUI {
		@Override
		protected void installDefaults() {
			super.installDefaults();
			// These insets are set once at install time, so a later profile change does not affect
			// them until the UI is installed again.
			tabInsets = new Insets(getTabVerticalInset(), getTabHorizontalInset(), getTabVerticalInset(), getTabHorizontalInset());
			selectedTabPadInsets = new Insets(0, 0, 0, 0);
			tabAreaInsets = new Insets(getTabAreaGap(), getTabAreaGap(), getTabAreaGap(), getTabAreaGap());
			contentBorderInsets = new Insets(0, 0, 0, 0);
			// At least 6 px, so compact (gap 4) and default (gap 6) both use 6 and UHD uses 10.
			textIconGap = Math.max(6, getTabAreaGap());
		}

		@Override
		protected int calculateTabHeight(int tabPlacement, int tabIndex, int fontHeight) {
			// Example: a font height of 18 with the default inset 8 gives a tab at least 18 + 2×8
			// = 34 px high.
			return Math.max(fontHeight + getTabVerticalInset() * 2, super.calculateTabHeight(tabPlacement, tabIndex, fontHeight));
		}

		@Override
		protected int calculateTabWidth(int tabPlacement, int tabIndex, FontMetrics metrics) {
			// Adds the horizontal inset once more on top of the width from the superclass, which
			// already includes tabInsets.
			return super.calculateTabWidth(tabPlacement, tabIndex, metrics) + getTabHorizontalInset();
		}

		@Override
		protected void paintTabBackground(Graphics g, int placement, int tabIndex, int x, int y, int width, int height, boolean isSelected) {
			Graphics2D g2 = (Graphics2D) g.create();
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

			// Unselected tabs start lower and end higher than the selected one. With the default
			// gap 6, an unselected tab starts at y+5 with height-6, while the selected tab starts
			// at y with height-1.
			int tabTop = isSelected ? y : y + Math.max(2, getTabAreaGap() - 1);
			int tabHeight = isSelected ? height - 1 : height - Math.max(3, getTabAreaGap());
			// Since the arc is at least the tab height, the ends become fully rounded; the minimum
			// of 18 applies to very short tabs.
			int arc = Math.max(18, tabHeight);

			Color top = isSelected
					? blend(theme.getPrimaryColor(), Color.WHITE, theme.isDarkTheme() ? 0.08f : 0.16f)
					: blend(theme.getBackgroundColor(), Color.WHITE, theme.isDarkTheme() ? 0.02f : 0.78f);
			Color bottom = isSelected
					? blend(theme.getSecondaryColor(), theme.getPrimaryColor(), 0.20f)
					: blend(theme.getBackgroundSecondaryColor(), theme.getPrimaryColor(), theme.isDarkTheme() ? 0.10f : 0.05f);

			if (isSelected) {
				// A translucent copy drawn 2 px lower gives only the selected tab a shadow.
				g2.setColor(theme.isDarkTheme() ? new Color(0, 0, 0, 42) : new Color(18, 52, 86, 24));
				g2.fillRoundRect(x, tabTop + 2, width - 1, Math.max(0, tabHeight - 1), arc, arc);
			}

			g2.setPaint(new GradientPaint(0, tabTop, top, 0, tabTop + tabHeight, bottom));
			g2.fillRoundRect(x, tabTop, width - 1, Math.max(0, tabHeight), arc, arc);
			g2.setColor(isSelected
					? new Color(255, 255, 255, theme.isDarkTheme() ? 30 : 70)
					: new Color(18, 52, 86, theme.isDarkTheme() ? 18 : 22));
			// width-2 keeps the outline one pixel inside the filled shape.
			g2.drawRoundRect(x, tabTop, width - 2, Math.max(0, tabHeight - 1), arc, arc);
			g2.dispose();
		}

		/**
		 * This empty override and the two that follow suppress the default tab border, focus ring
		 * and content border, leaving only the painted shapes.
		 */
		@Override
		protected void paintTabBorder(Graphics g, int placement, int tabIndex, int x, int y, int width, int height, boolean isSelected) {
		}

		@Override
		protected void paintFocusIndicator(Graphics g, int placement, Rectangle[] rects, int tabIndex, Rectangle iconRect, Rectangle textRect, boolean isSelected) {
		}

		@Override
		protected void paintContentBorder(Graphics g, int placement, int selectedIndex) {
		}

		@Override
		protected void paintText(Graphics g, int placement, Font font, FontMetrics metrics, int tabIndex, String title, Rectangle textRect, boolean isSelected) {
			// The font parameter is ignored and the bold profile-sized header font is used for
			// every tab.
			Font tabFont = theme.getHeaderFont().deriveFont(Font.BOLD, getTabFontSize());
			g.setFont(tabFont);
			FontMetrics tabMetrics = g.getFontMetrics(tabFont);
			g.setColor(isSelected ? java.awt.Color.WHITE : blend(theme.getTextColor(), theme.getPrimaryColor(), 0.15f));
			// HTML titles come with a prepared text view that paints them and returns; plain
			// titles go on to the baseline code below.
			var textView = getTextViewForTab(tabIndex);
			if (textView != null) {
				textView.paint(g, textRect);
				return;
			}
			// The text is centred vertically but never placed above its ascent. Example: a
			// rectangle 20 high with metrics of height 18 and ascent 14 gives the baseline
			// (20-18)/2+14 = 15 below textRect.y.
			int baseline = textRect.y + Math.max(tabMetrics.getAscent(), (textRect.height - tabMetrics.getHeight()) / 2 + tabMetrics.getAscent());
			// Draws the title and underlines the displayed mnemonic character, if the tab has one.
			javax.swing.plaf.basic.BasicGraphicsUtils.drawStringUnderlineCharAt(
					g,
					title,
					tabPane.getDisplayedMnemonicIndexAt(tabIndex),
					textRect.x,
					baseline);
		}
		
	}
	
}
