/*
 * Builds the program's one undecorated main window. It has a gradient title bar with its own
 * drag-to-move and window buttons, and a north panel that stacks the title bar, the menu bar and
 * an optional header above the shared center panel. A speak bubble floats in the layered pane and
 * can be dragged. The bubble and a double Ctrl release start or stop voice recording, and Escape
 * stops speech output; the recording state lives in isRecording and is mirrored into
 * OpenAISTT.recordingIsAllowed and the menu bar. Sizes, paddings and fonts come from the current
 * ResolutionManager profile and are recomputed on resize. getInstance constructs the window once:
 * field initializers build the title bar parts, the constructor lays them out and adds listeners,
 * and initMainFenster assembles the panels, shows the frame and starts the API server.
 */
package view;

import controller.MenuLogic;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.IllegalComponentStateException;
import java.awt.Image;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.HierarchyBoundsListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;

import lombok.Getter;
import lombok.Setter;

import net.miginfocom.swing.MigLayout;

import util.ForceUIRefresh;
import util.ScalingTestUtility;
import util.ai.OpenAISTT;
import util.ai.OpenAITTS;
import util.ai.commentgeneration.AIGameCommenter;
import util.ios_api.ApiServerStarter;
import util.ui.GameStatsTheme;
import util.ui.ResolutionManager;

public final class MainFenster extends JFrame {
    static final long serialVersionUID = 43575;
    	 		/**
    	 		 * Set in the static block at class load and set again in initializeUIComponents,
    	 		 * so the menu bar exists before any instance is built.
    	 		 */
    	 		private static MenuBar MENUBAR;
	 	private static Header HEADER;
	 	public static String version = "2.4.191";
	 		private static String versionMessage = version + " - 08/2026";
    /**
     * Singleton reference. Only getInstance writes it, and it stays null while the constructor is
     * running.
     */
    private static MainFenster instance = null;
	 			private Timer doubleClickTimer;
    /**
     * DOUBLE_CLICK_DELAY is the window in milliseconds for the second Ctrl release.
     * isCtrlClickedOnce is true only between a first release and the timer expiring.
     * recordingThread is replaced by a new worker on every recording start.
     */
    private final int DOUBLE_CLICK_DELAY = 400; 	private boolean isCtrlClickedOnce = false ; 	public Thread recordingThread = new Thread();
    @Getter
    @Setter
    private JButton speakBubble;
    private boolean isRecording = false;
    private final int BUBBLE_SIZE = 48;
    private final int BUBBLE_MARGIN = 12;
    private static final String BUBBLE_SPEAK_ICON_PATH = "resources/pics/bubble_green_speak.PNG";
    private static final String BUBBLE_SEND_ICON_PATH = "resources/pics/bubble_red_send.PNG";
    private static final int BUBBLE_BASE_WIDTH = 220;
    private static final String WINDOW_CLOSE_SYMBOL = "X";
    private static final String WINDOW_MINIMIZE_SYMBOL = "_";
    private static final String WINDOW_MAXIMIZE_SYMBOL = "\u25a1";
    private static final String WINDOW_RESTORE_SYMBOL = "\u2750";
    private ImageIcon bubbleIdleIcon;
    private ImageIcon bubbleRecordingIcon;
    private ImageIcon bubbleRecordingBlinkIcon;
    /**
     * These hold the bubble size that applySpeakBubbleIcon last computed. positionSpeakBubble uses
     * them and falls back to BUBBLE_SIZE when they are not positive.
     */
    private int bubbleWidth = BUBBLE_SIZE;
    private int bubbleHeight = BUBBLE_SIZE;
    private Timer bubbleBlinkTimer;
    private boolean bubbleBlinkVisible = true;
    /**
     * Non-null once the user has dragged the bubble. From then on positionSpeakBubble keeps this
     * spot, clamped to the pane, instead of the bottom-right default.
     */
    private Point manualSpeakBubbleLocation;
    /**
     * Pointer position inside the bubble at press time. It is null when no left-button drag is
     * active, so stray drag events are ignored.
     */
    private Point bubbleDragOffset;
    /**
     * Set when a drag has actually moved the bubble, so that the click the button fires on release
     * does not toggle recording. The next action or the next press clears it.
     */
    private boolean suppressNextBubbleAction;
    		private static String mainFensterName = computeInitialMainFensterName();
    /**
     * Returns the title computed once at class load. Later title changes made through
     * setNewMainFensterTitle do not affect it.
     */
    public static String getInitialMainFensterName() {
        return INITIAL_MAIN_FENSTER_NAME;
    }
    /**
     * Rebuilds the title from the base text plus a suffix chosen by whether the graphics
     * environment is headless. Any file path that setFilePathInTitle appended is dropped.
     */
    public void updateTitleWithModelNames() {
        String baseTitle = computeInitialMainFensterName();
        if (GraphicsEnvironment.isHeadless()) {
            setNewMainFensterTitle(baseTitle + " - Headless Mode");
        } else {
            setNewMainFensterTitle(baseTitle + " AI powered by OpenAI");
        }
    }
    /**
     * Builds the base title from versionMessage, so versionMessage must already be initialized
     * when this runs during static initialization.
     */
    private static String computeInitialMainFensterName() {
        String baseTitle = "© ingenious gameStats by Jan Muster (Version " + versionMessage + ")";
        return baseTitle;
    }
    /**
     * Must stay above minBtn, because minBtn's initializer reads theme colors and instance fields
     * initialize in textual order; moving it below would give a NullPointerException.
     */
    private GameStatsTheme theme = GameStatsTheme.getInstance();
    @Getter
    private Integer anpassungSize = calculateScaledAnpassungSize();
    @Getter
    @Setter
    private int screenWidth = Toolkit.getDefaultToolkit().getScreenSize().width;
    @Getter
    @Setter
    private int screenHeight = Toolkit.getDefaultToolkit().getScreenSize().height;
        
    /**
     * titleBar is created here as an empty gradient panel. initTitleBar adds its layout, border,
     * label and buttons later, in the constructor.
     */
    @Getter @Setter private Center center; 	private JLabel serverStatusLabel; 	 	private JPanel northPanel; 	private JPanel titleBar = createTitleBarPanel();
    /**
     * Each window button gets a base, a hover and a pressed color. The custom paintComponent in
     * createWindowControlButton chooses among them from the button model.
     */
    private JButton closeBtn = createWindowControlButton(WINDOW_CLOSE_SYMBOL, new Color(0xC7504D), new Color(0xDF6B68),
            new Color(0xA53A38));
    private JButton minBtn = createWindowControlButton(WINDOW_MINIMIZE_SYMBOL, blend(theme.getPrimaryColor(), Color.WHITE, 0.16f),
            blend(theme.getPrimaryColor(), theme.getSecondaryColor(), 0.22f),
            blend(theme.getPrimaryColor(), Color.BLACK, 0.12f));
    private JButton maxBtn = createWindowControlButton(WINDOW_MAXIMIZE_SYMBOL, new Color(0x2F6D8E), new Color(0x4F89A9),
            new Color(0x24536C));
    /**
     * Starts with the static title. setNewMainFensterTitle keeps it in step with the frame title,
     * because the undecorated frame shows only this label.
     */
    public  JLabel titleLabel = new JLabel(mainFensterName, SwingConstants.CENTER); 	private boolean warningBorderActive = false;
    /**
     * Captures the root pane border the first time the red warning border is turned on, so
     * switching it off restores that border and not the red one.
     */
    private Border originalRootPaneBorder = null;
    /**
     * Debounce timer for forceReRender. Its callback runs internalReRender 100 ms after the last
     * request.
     */
    private Timer renderTimer = new Timer(100, e -> internalReRender());

    /**
     * Declared after mainFensterName but computed by the same method, so both hold the same string
     * at class initialization.
     */
    private static final String INITIAL_MAIN_FENSTER_NAME = computeInitialMainFensterName();

    static {
        // Runs once when the class is loaded, before any MainFenster instance exists.
        MENUBAR = MenuBar.getInstance();
    }

    /**
     * Gives 204 on a compact resolution (340 × 0.6) and otherwise 340 times the component scale,
     * for example 425 at scale 1.25. The cast truncates toward zero.
     */
    private Integer calculateScaledAnpassungSize() {
                ResolutionManager resMgr = ResolutionManager.getInstance();
        
        final int BASE_ANPASSUNG_SIZE = 340; 	
                if (resMgr.isCompactResolution()) {
            return (int)(BASE_ANPASSUNG_SIZE * 0.6);
        } else {
            return (int)(BASE_ANPASSUNG_SIZE * resMgr.getComponentScale());
        }
    }

    /**
     * Synchronized so that concurrent first calls build only one frame. If the constructor throws
     * CloneNotSupportedException, the trace is printed, null is returned and the next call tries
     * again.
     */
    public static synchronized MainFenster getInstance() {
        if (instance == null) {
            try {
                instance = new MainFenster();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
        }
        return instance;
    }

    /**
     * Calls super with the static title before any instance field initializer runs. Size and
     * position come from ResolutionManager, not from pack, until initMainFenster packs the frame.
     */
    private MainFenster() throws CloneNotSupportedException {
        super(mainFensterName);

                ResolutionManager resMgr = ResolutionManager.getInstance();
        Dimension windowSize = resMgr.getOptimalWindowSize();
        Point windowPos = resMgr.getOptimalWindowPosition();
        
        setSize(windowSize);
        setLocation(windowPos);
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        // Has to happen before the frame becomes displayable. pack and setVisible in
        // initMainFenster make it displayable, after which this call would throw.
        setUndecorated(true);
        
                // Must run before titleBar is added below, so that the panel already has its
                // layout, buttons and drag handler.
                initTitleBar();
        // This layout is temporary. initMainFenster calls setLayout on the frame, which replaces
        // the content pane layout, and re-adding titleBar to northPanel takes it out of the
        // content pane.
        getContentPane().setLayout(new MigLayout("fill, insets 0", "[grow]", "[][][grow]"));
        getContentPane().add(titleBar, "growx, wrap");

        initializeUIComponents(); 
        // The corner radius of 30 is applied to the window shape on every resize. Size updates and
        // table refreshes are deferred with invokeLater so they run after the frame's own layout
        // pass.
        this.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                // Rounded window corners
                MainFenster.this.setShape(new RoundRectangle2D.Double(0, 0, MainFenster.this.getWidth(), MainFenster.this.getHeight(), 30, 30));

                                SwingUtilities.invokeLater(() -> {
                    MainFenster.this.updateComponentSizesOnResize();

                                        if (MainFenster.this.center != null) {
                        MainFenster.this.center.refreshTableLayoutsOnResize();
                    }
                });
            }
        });

        // If AIGameCommenter.getInitializedInstance throws an IllegalStateException, the exception
        // is swallowed and the AI LED simply stays off.
        initMainFenster(); 	            try {
            if (AIGameCommenter.getInitializedInstance().isEnabled()) {
                MenuBar.getInstance().triggerAILED();
            }
        } catch (IllegalStateException e) {
                    }

                // Only transitions to fully maximized or to normal refresh the tables. Other
                // states, such as iconified, are ignored.
                addWindowStateListener(e -> {
                        int newState = e.getNewState();
            if ((newState & JFrame.MAXIMIZED_BOTH) == JFrame.MAXIMIZED_BOTH || newState == JFrame.NORMAL) {
                                SwingUtilities.invokeLater(() -> {
                    if (center != null) {
                        center.refreshTableLayoutsOnResize();
                    }
                });
            }
        });
    }

     	/**
     	 * Returns early when the state does not change, so the saved original border is never
     	 * overwritten by the red one. The border swap always runs on the EDT.
     	 */
     	public void setWarningBorderActive(boolean active) {
         if (warningBorderActive == active) {
             return;
         }
         warningBorderActive = active;
     
         Runnable repaintRunnable = () -> {
             JRootPane rootPane = getRootPane();
             if (active) {
                 // The original border is saved only once, the first time the warning turns on,
                 // and restored every time it turns off.
                 if (originalRootPaneBorder == null) {
                     originalRootPaneBorder = rootPane.getBorder();
                 }
                 rootPane.setBorder(new LineBorder(Color.RED, 4));
             } else {
                 rootPane.setBorder(originalRootPaneBorder);
             }
             rootPane.revalidate();
             rootPane.repaint();
         };
     
         // Runs at once when already on the EDT, otherwise queues, so callers may use any thread.
         if (SwingUtilities.isEventDispatchThread()) {
             repaintRunnable.run();
         } else {
             SwingUtilities.invokeLater(repaintRunnable);
         }
     }
     	public boolean isWarningBorderActive() {
         return warningBorderActive;
     }
    /**
     * Pulls the shared Center, Header and MenuBar instances, loads both bubble icons and builds
     * the speak bubble. The blink icon exists only when the recording icon loaded.
     */
    private void initializeUIComponents() {
                center = Center.getInstance(); 	        HEADER = Header.getInstance();         MENUBAR = MenuBar.getInstance();

        bubbleIdleIcon = loadBubbleIcon(BUBBLE_SPEAK_ICON_PATH);
        bubbleRecordingIcon = loadBubbleIcon(BUBBLE_SEND_ICON_PATH);
        // If the recording icon failed to load, the blink icon stays null and applySpeakBubbleIcon
        // falls back to the text label.
        if (bubbleRecordingIcon != null) {
            bubbleRecordingBlinkIcon = createBlinkIcon(bubbleRecordingIcon);
        }

        speakBubble = createSpeakBubbleButton();
        speakBubble.setFocusPainted(false);
        speakBubble.setBorderPainted(false);
        speakBubble.setContentAreaFilled(false);
        speakBubble.setOpaque(false);
        speakBubble.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        applySpeakBubbleIcon(false);
        installSpeakBubbleDragging();
        // A click toggles between startVoiceRecording and stopVoiceRecording based on isRecording.
        speakBubble.addActionListener(e -> {
            // Swallows the single action that follows a drag, so moving the bubble never starts or
            // stops a recording.
            if (suppressNextBubbleAction) {
                suppressNextBubbleAction = false;
                return;
            }
            if (!isRecording) {
                startVoiceRecording();
            } else {
                stopVoiceRecording();
            }
        });
    }

    /**
     * Fills the whole panel with a vertical gradient between two blends of the theme colors. The
     * panel is non-opaque, and its paintComponent does not call super.
     */
    private JPanel createTitleBarPanel() {
        JPanel panel = new JPanel() {
            @Override
            protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                Color base = blend(theme.getPrimaryColor(), theme.getSecondaryColor(), 0.18f);
                Color end = blend(theme.getPrimaryColor(), theme.getBackgroundColor(), 0.12f);
                g2.setPaint(new GradientPaint(0, 0, base, 0, getHeight(), end));
                g2.fillRect(0, 0, getWidth(), getHeight());
                g2.dispose();
            }
        };
        panel.setOpaque(false);
        return panel;
    }

    /**
     * Paints a rounded button with a dark shadow offset 2 px downward, a fill that depends on
     * pressed or rollover state, and a faint white outline. super.paintComponent then draws only
     * the symbol, because the content area is not filled.
     */
    private JButton createWindowControlButton(String symbol, Color base, Color hover, Color pressed) {
        JButton button = new JButton(symbol) {
            @Override
            protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                Color fill = base;
                if (getModel().isPressed()) {
                    fill = pressed;
                } else if (getModel().isRollover()) {
                    fill = hover;
                }
                // The arc follows the height: a 30 px button gets max(12, 22) = 22, and anything
                // below 20 px tall keeps at least 12.
                int arc = Math.max(12, getHeight() - 8);
                g2.setColor(withAlpha(Color.BLACK, 45));
                g2.fillRoundRect(0, 2, getWidth(), Math.max(0, getHeight() - 2), arc, arc);
                g2.setColor(fill);
                g2.fillRoundRect(0, 0, getWidth(), Math.max(0, getHeight() - 2), arc, arc);
                g2.setColor(withAlpha(Color.WHITE, 55));
                g2.drawRoundRect(0, 0, getWidth() - 1, Math.max(0, getHeight() - 3), arc, arc);
                g2.dispose();
                super.paintComponent(g);
            }
        };
        button.setHorizontalAlignment(SwingConstants.CENTER);
        button.setVerticalAlignment(SwingConstants.CENTER);
        button.setFocusPainted(false);
        button.setBorderPainted(false);
        button.setContentAreaFilled(false);
        button.setOpaque(false);
        button.setForeground(Color.WHITE);
        button.setRolloverEnabled(true);
        button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        return button;
    }

    /**
     * Draws a pill-shaped bubble. A shadow shifted by the inset lies below a vertical gradient in
     * a red tone while recording and a primary-color tone otherwise, lightened on rollover and
     * darkened when pressed.
     */
    private JButton createSpeakBubbleButton() {
        JButton button = new JButton() {
            @Override
            protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                // In the default profile the inset is 5. A 100×60 button then gets a shadow box of
                // 90×54 starting at (5,5).
                int inset = Math.max(3, getBubbleShadowInset());
                int width = Math.max(0, getWidth() - (inset * 2));
                int height = Math.max(0, getHeight() - inset - 1);
                // With a height of 54 and getBubbleArc giving 36, the arc becomes 54, which rounds
                // the ends fully into a pill.
                int arc = Math.max(height, getBubbleArc());

                g2.setColor(withAlpha(Color.BLACK, 48));
                g2.fillRoundRect(inset, inset, width, height, arc, arc);

                // Reads the frame's isRecording field, so the colors switch as soon as the flag
                // changes and the button is repainted.
                Color base = isRecording
                    ? blend(theme.getErrorColor(), new Color(0xA11F2D), 0.35f)
                    : blend(theme.getPrimaryColor(), theme.getSecondaryColor(), 0.30f);
                if (getModel().isRollover()) {
                    base = blend(base, Color.WHITE, 0.12f);
                }
                if (getModel().isPressed()) {
                    base = blend(base, Color.BLACK, 0.16f);
                }

                // Start and end colors are slightly lighter and darker than base, with alphas of
                // 235 and 245, so the shadow shows faintly through the fill.
                Color start = withAlpha(blend(base, Color.WHITE, 0.08f), 235);
                Color end = withAlpha(blend(base, Color.BLACK, 0.10f), 245);
                g2.setPaint(new GradientPaint(0, 0, start, 0, getHeight(), end));
                g2.fillRoundRect(0, 0, Math.max(0, getWidth() - inset), height, arc, arc);

                g2.setColor(withAlpha(Color.WHITE, isRecording ? 110 : 85));
                g2.drawRoundRect(0, 0, Math.max(0, getWidth() - inset - 1), Math.max(0, height - 1), arc, arc);

                g2.dispose();
                super.paintComponent(g);
            }
        };
        button.setHorizontalAlignment(SwingConstants.CENTER);
        button.setVerticalAlignment(SwingConstants.CENTER);
        button.setHorizontalTextPosition(SwingConstants.CENTER);
        button.setVerticalTextPosition(SwingConstants.CENTER);
        button.setBorderPainted(false);
        button.setContentAreaFilled(false);
        button.setFocusPainted(false);
        button.setOpaque(false);
        button.setForeground(Color.WHITE);
        button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        button.setRolloverEnabled(true);
        return button;
    }

    /**
     * Blends the channels linearly with the ratio clamped to 0–1. Black to white at 0.25 gives
     * round(63.75) = 64 per channel. Alpha is not carried over, so the result is always opaque.
     */
    private Color blend(Color c1, Color c2, float ratio) {
        float ir = (float) Math.max(0f, Math.min(1f, ratio));
        float ar = 1f - ir;
        int r = Math.round(c1.getRed() * ar + c2.getRed() * ir);
        int g = Math.round(c1.getGreen() * ar + c2.getGreen() * ir);
        int b = Math.round(c1.getBlue() * ar + c2.getBlue() * ir);
        return new Color(r, g, b);
    }

    /**
     * Keeps the RGB channels and clamps the requested alpha to 0–255.
     */
    private Color withAlpha(Color color, int alpha) {
        return new Color(color.getRed(), color.getGreen(), color.getBlue(),
            Math.max(0, Math.min(255, alpha)));
    }

    /**
     * This method and the similar ones below pick a fixed value for the two named resolution
     * profiles. Every other profile gets the middle value from the default branch.
     */
    private int getTitleBarHorizontalPadding() {
        ResolutionManager resMgr = ResolutionManager.getInstance();
        switch (resMgr.getCurrentProfile()) {
            case COMPACT_1600x900:
                return 10;
            case UHD_3840x2160:
                return 26;
            default:
                return 16;
        }
    }

    private int getTitleBarVerticalPadding() {
        ResolutionManager resMgr = ResolutionManager.getInstance();
        switch (resMgr.getCurrentProfile()) {
            case COMPACT_1600x900:
                return 3;
            case UHD_3840x2160:
                return 10;
            default:
                return 6;
        }
    }

    private int getWindowControlButtonSize() {
        ResolutionManager resMgr = ResolutionManager.getInstance();
        switch (resMgr.getCurrentProfile()) {
            case COMPACT_1600x900:
                return 22;
            case UHD_3840x2160:
                return 42;
            default:
                return 30;
        }
    }

    private int getWindowControlGap() {
        ResolutionManager resMgr = ResolutionManager.getInstance();
        switch (resMgr.getCurrentProfile()) {
            case COMPACT_1600x900:
                return 4;
            case UHD_3840x2160:
                return 10;
            default:
                return 6;
        }
    }

    /**
     * In the default profile a base font size of 13 gives max(14, 15) = 15. Each profile also has
     * a floor, so tiny base sizes still give a readable title.
     */
    private Font getResponsiveTitleFont() {
        ResolutionManager resMgr = ResolutionManager.getInstance();
        float size;
        switch (resMgr.getCurrentProfile()) {
            case COMPACT_1600x900:
                size = Math.max(12f, resMgr.getFontSize() + 1f);
                break;
            case UHD_3840x2160:
                size = Math.max(22f, resMgr.getFontSize() + 4f);
                break;
            default:
                size = Math.max(14f, resMgr.getFontSize() + 2f);
                break;
        }
        return theme.getHeaderFont().deriveFont(Font.BOLD, size);
    }

    private int getBubblePaddingX() {
        ResolutionManager resMgr = ResolutionManager.getInstance();
        switch (resMgr.getCurrentProfile()) {
            case COMPACT_1600x900:
                return 10;
            case UHD_3840x2160:
                return 22;
            default:
                return 14;
        }
    }

    private int getBubblePaddingY() {
        ResolutionManager resMgr = ResolutionManager.getInstance();
        switch (resMgr.getCurrentProfile()) {
            case COMPACT_1600x900:
                return 8;
            case UHD_3840x2160:
                return 18;
            default:
                return 12;
        }
    }

    private int getBubbleShadowInset() {
        ResolutionManager resMgr = ResolutionManager.getInstance();
        switch (resMgr.getCurrentProfile()) {
            case COMPACT_1600x900:
                return 3;
            case UHD_3840x2160:
                return 8;
            default:
                return 5;
        }
    }

    /**
     * Three times the vertical padding with a floor of 24: the default 12 gives 36, the compact 8
     * gives 24, the UHD 18 gives 54.
     */
    private int getBubbleArc() {
        return Math.max(24, getBubblePaddingY() * 3);
    }

    /**
     * Scales BUBBLE_MARGIN by the component scale and never goes below 12. Scale 1.5 gives 18;
     * scale 0.8 gives 10, which is raised to 12.
     */
    private int getBubbleEdgeMargin() {
        double scale = ResolutionManager.getInstance().getComponentScale();
        return Math.max(12, (int) Math.round(BUBBLE_MARGIN * scale));
    }

    /**
     * Distance from the bottom edge of the center panel, or of the frame, used for the default
     * bubble position.
     */
    private int getBubbleBottomOffset() {
        ResolutionManager resMgr = ResolutionManager.getInstance();
        switch (resMgr.getCurrentProfile()) {
            case COMPACT_1600x900:
                return 18;
            case UHD_3840x2160:
                return 40;
            default:
                return 26;
        }
    }

    /**
     * A single adapter handles press, drag and release for the bubble. Only left-button drags move
     * it, and the fixed BUBBLE_MARGIN, not the scaled edge margin, bounds the drag.
     */
    private void installSpeakBubbleDragging() {
        MouseAdapter dragHandler = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                if (!SwingUtilities.isLeftMouseButton(e)) {
                    return;
                }
                // Each new press clears the suppress flag, so a plain click after an earlier drag
                // still toggles recording.
                suppressNextBubbleAction = false;
                bubbleDragOffset = e.getPoint();
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                if (bubbleDragOffset == null) {
                    return;
                }
                Component parent = speakBubble.getParent();
                if (parent == null) {
                    return;
                }

                // The pointer is converted into the parent's coordinates, and the grab offset is
                // subtracted so the bubble stays under the same point of the cursor instead of
                // jumping to its corner.
                Point pointerInParent = SwingUtilities.convertPoint(speakBubble, e.getPoint(), parent);
                int newX = pointerInParent.x - bubbleDragOffset.x;
                int newY = pointerInParent.y - bubbleDragOffset.y;

                // In a 1000 px wide parent with a 120 px wide bubble, maxX is 1000 − 120 − 12 =
                // 868, so x stays within 12–868.
                int maxX = parent.getWidth() - speakBubble.getWidth() - BUBBLE_MARGIN;
                int maxY = parent.getHeight() - speakBubble.getHeight() - BUBBLE_MARGIN;
                int clampedX = clamp(newX, BUBBLE_MARGIN, maxX);
                int clampedY = clamp(newY, BUBBLE_MARGIN, maxY);

                Point newLocation = new Point(clampedX, clampedY);
                // Nothing is marked as dragged when the clamped position is unchanged. A press
                // with a tiny wobble against the edge still counts as a click.
                if (!newLocation.equals(speakBubble.getLocation())) {
                    speakBubble.setLocation(newLocation);
                    suppressNextBubbleAction = true;
                    manualSpeakBubbleLocation = speakBubble.getLocation();
                }
                parent.repaint();
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                if (!SwingUtilities.isLeftMouseButton(e)) {
                    return;
                }
                bubbleDragOffset = null;
                // Stores the final position only when a drag has set a manual location before, so
                // a plain click does not pin the bubble.
                if (speakBubble != null && manualSpeakBubbleLocation != null) {
                    manualSpeakBubbleLocation = speakBubble.getLocation();
                }
            }
        };
        speakBubble.addMouseListener(dragHandler);
        speakBubble.addMouseMotionListener(dragHandler);
    }

    /**
     * Sizes the title bar from the profile, wires the close, minimize and maximize buttons and
     * places them at fixed size to the right of a growing title label. It also installs the drag
     * handler that moves the undecorated frame.
     */
    private void initTitleBar() {
                ResolutionManager resMgr = ResolutionManager.getInstance();

        int titleBarHeight = resMgr.getTitleBarHeight();
        int horizontalPadding = getTitleBarHorizontalPadding();
        int verticalPadding = getTitleBarVerticalPadding();
        int windowWidth = resMgr.getOptimalWindowSize().width;
        int buttonSize = getWindowControlButtonSize();
        int buttonGap = getWindowControlGap();
        // The button glyph size is 45% of the button size with a floor of 12: a 30 px button gets
        // 13.5, a 22 px button gets 12.
        Font controlFont = theme.getHeaderFont().deriveFont(Font.BOLD, Math.max(12f, buttonSize * 0.45f));

        titleBar.setLayout(new MigLayout("fill, insets 0, gap 0", "[grow][shrink]", "[grow]"));
        titleBar.setBorder(BorderFactory.createEmptyBorder(
            verticalPadding, horizontalPadding, verticalPadding, horizontalPadding));
        // Height is the profile's title bar height plus the vertical padding on both sides.
        // updateComponentSizesOnResize repeats this calculation with the current frame width.
        titleBar.setPreferredSize(new Dimension(windowWidth, titleBarHeight + (verticalPadding * 2)));

        // Ends the whole JVM directly rather than disposing the frame.
        closeBtn.addActionListener(e -> System.exit(0));
        minBtn.addActionListener(e -> setState(Frame.ICONIFIED));
        // Toggles between maximized and normal, and swaps the glyph so the button shows the action
        // it will perform next.
        maxBtn.addActionListener(e -> {
            if (getExtendedState() == Frame.MAXIMIZED_BOTH) {
                setExtendedState(Frame.NORMAL);
                maxBtn.setText(WINDOW_MAXIMIZE_SYMBOL);
            } else {
                setExtendedState(Frame.MAXIMIZED_BOTH);
                maxBtn.setText(WINDOW_RESTORE_SYMBOL);
            }
        });

        closeBtn.setToolTipText("Fenster schließen");
        minBtn.setToolTipText("Fenster minimieren");
        maxBtn.setToolTipText("Fenster maximieren oder wiederherstellen");
        closeBtn.setFont(controlFont);
        minBtn.setFont(controlFont);
        maxBtn.setFont(controlFont);

        // The trailing "!" in the size constraints fixes width and height, so the buttons neither
        // grow nor shrink with the title bar.
        JPanel buttonPanel = new JPanel(new MigLayout("insets 0, gap " + buttonGap, "[][][]", "[grow]"));
        buttonPanel.setOpaque(false);
        buttonPanel.add(minBtn, "w " + buttonSize + "!, h " + buttonSize + "!");
        buttonPanel.add(maxBtn, "w " + buttonSize + "!, h " + buttonSize + "!");
        buttonPanel.add(closeBtn, "w " + buttonSize + "!, h " + buttonSize + "!");

        titleBar.add(titleLabel, "grow");
        titleBar.add(buttonPanel, "shrink");

        titleLabel.setForeground(Color.WHITE);
        titleLabel.setFont(getResponsiveTitleFont());
        titleLabel.setHorizontalAlignment(SwingConstants.LEFT);
        // The left inset is one third of the horizontal padding: 16 gives 5.
        titleLabel.setBorder(BorderFactory.createEmptyBorder(0, Math.max(0, horizontalPadding / 3), 0, 0));

        // The window is undecorated, so it is moved by dragging the title bar
        MouseAdapter dragHandler = new MouseAdapter() {
            // Last pointer position in screen coordinates. Screen coordinates are needed because
            // the frame moves under the pointer, which would shift component-relative positions.
            private int lastX, lastY;

            @Override
            public void mousePressed(MouseEvent e) {
                lastX = e.getXOnScreen();
                lastY = e.getYOnScreen();
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                int xOnScreen = e.getXOnScreen();
                int yOnScreen = e.getYOnScreen();
                // Moves the frame by the pointer's screen delta since the last event, then stores
                // the new position as the reference for the next step.
                setLocation(getLocationOnScreen().x + xOnScreen - lastX,
                           getLocationOnScreen().y + yOnScreen - lastY);
                lastX = xOnScreen;
                lastY = yOnScreen;
            }
        };
        titleBar.addMouseListener(dragHandler);
        titleBar.addMouseMotionListener(dragHandler);
    }

    /**
     * Assembles the final layout, places and positions the speak bubble, packs and shows the
     * frame, and registers the keyboard shortcuts. It then queues a scaling refresh and finally
     * starts the API server. The constructor calls it after initializeUIComponents, so center,
     * MENUBAR and speakBubble already exist.
     */
    private void initMainFenster() {
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        // setLayout on a JFrame goes to the content pane and replaces the temporary layout from
        // the constructor. The rows are a shrinking north panel and a growing center.
        setLayout(new MigLayout("fill, insets 0", "[grow]", "[shrink][grow]")); 	        MenuLogic.getInstance();
                // northPanel has three rows: title bar, menu bar and, if present, the header.
                // updateLayoutForHeaderVisibility later adds or removes the header from the end.
                northPanel = new JPanel(new MigLayout("fill, insets 0, gap 0", "[grow]", "[][][]"));
        northPanel.setOpaque(true);
        northPanel.setBackground(blend(theme.getPrimaryColor(), theme.getBackgroundColor(), 0.10f));
        northPanel.setBorder(null);

                // The menu bar is non-opaque, so the background set on the next line does not
                // paint and the northPanel background shows through.
                MENUBAR.setOpaque(false);
        MENUBAR.setBackground(blend(theme.getPrimaryColor(), theme.getBackgroundColor(), 0.06f));
        northPanel.add(titleBar, "growx, wrap");
        northPanel.add(MENUBAR, "growx, wrap");

        // The header is optional here. If Header.getInstance gave null, northPanel keeps only two
        // rows.
        if (HEADER != null) {
            northPanel.add(HEADER, "growx, wrap");
        }
        add(northPanel, "growx, wrap");

                add(center, "grow");

                                        
                        // The bubble goes into the layered pane's popup layer, so it floats above
                        // all content and is placed by setBounds and not by a layout manager.
                        updateTitleWithModelNames(); 						getLayeredPane().add(speakBubble, JLayeredPane.POPUP_LAYER);
        // Deferred until after layout, so center has real bounds when the bubble's default spot is
        // computed.
        SwingUtilities.invokeLater(this::positionSpeakBubble);
        // A second resize listener, separate from the one in the constructor, keeps the bubble in
        // place or re-clamped on every resize.
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                MainFenster.this.positionSpeakBubble();
            }
        });

                ResolutionManager resMgr = ResolutionManager.getInstance();
        Dimension optimalSize = resMgr.getOptimalWindowSize();
        // pack sizes the frame from this preferred size, which overrides the size set in the
        // constructor.
        setMaximumSize(optimalSize); 	        setBackground(theme.getBackgroundColor());
        setPreferredSize(optimalSize);
        
        
        // Revalidates the frame whenever an ancestor of the content pane is resized.
        getContentPane().addHierarchyBoundsListener(new HierarchyBoundsListener() {
            @Override
            public void ancestorMoved(HierarchyEvent e) {}
            
            @Override
            public void ancestorResized(HierarchyEvent e) {
                                                                revalidate();
            }
        });
        
        // Packing and showing happen here, after all components are added. The shortcuts are bound
        // afterwards on the root pane.
        pack();
        setVisible(true);
        doubleClickforVoiceChat();
        registerEscapeShortcutForTtsAbort();

                // Queued after the frame is visible, so the scaling is reapplied and the component
                // tree refreshed once real sizes exist.
                SwingUtilities.invokeLater(() -> {
                        ResolutionManager.getInstance().forceReapplyScaling();

                        SwingUtilities.updateComponentTreeUI(this);
            revalidate();
            repaint();

                        ForceUIRefresh.refreshAllComponents();
            
                        ScalingTestUtility.testCurrentScalingValues();

                        ScalingTestUtility.forceDelayedUIReload();
        });
        // The server address is shown in the menu bar and a shutdown hook is added only when
        // startServer returns non-null.
        String serverAddress = ApiServerStarter.startServer();
        	 	if (serverAddress != null) {
         	    ApiServerStarter.addShutdownHook();
         	    updateServerStatus("API: " + serverAddress);
                }
    }
    
         /**
          * Adds or removes the header at the end of northPanel depending on visible. It scans the
          * panel first so the header is never added twice. It does nothing before initMainFenster
          * has built northPanel, or when there is no header.
          */
         public void updateLayoutForHeaderVisibility(boolean visible) {
        if (northPanel == null || HEADER == null) {
            return;
        }

        boolean headerInLayout = false;
        for (Component component : northPanel.getComponents()) {
            if (component == HEADER) {
                headerInLayout = true;
                break;
            }
        }

        if (visible) {
            if (!headerInLayout) {
                                northPanel.add(HEADER, "growx, wrap");
            }
        } else {
            if (headerInLayout) {
                northPanel.remove(HEADER);
            }
        }

                northPanel.revalidate();
        northPanel.repaint();
        revalidate();
        repaint();
    }

    
    @Override
    public String toString() {
        return "Ich bin das MainFenster...   :-)";
    }

    /**
     * Updates the static name, the frame title used by the OS and the visible label, so all three
     * stay equal.
     */
    public void setNewMainFensterTitle(String frameTitle) {
    	MainFenster.mainFensterName = frameTitle;
        setTitle(frameTitle);         titleLabel.setText(frameTitle);     }

    /**
     * Appends the path to the current title after a fixed separator, replacing any path appended
     * earlier. "Base  -->  a.txt" followed by a call with b.txt gives "Base  -->  b.txt". Null or
     * blank paths leave the title unchanged.
     */
    public void setFilePathInTitle(String fullPath) {
        if (fullPath == null || fullPath.trim().isEmpty()) {
            return;
        }

        // The static name is preferred because it holds the last title set through
        // setNewMainFensterTitle. The frame's own title is used only when that name is empty.
        String existingTitle = (mainFensterName != null && !mainFensterName.isEmpty())
            ? mainFensterName
            : getTitle();

        if (existingTitle == null || existingTitle.isEmpty()) {
            existingTitle = computeInitialMainFensterName() + " AI powered by OpenAI";
        }

        final String separator = "  -->  ";

        // Only the first separator is searched, so everything after it counts as the old path and
        // is cut off.
        int separatorIndex = existingTitle.indexOf(separator);
        String baseTitle = (separatorIndex >= 0)
            ? existingTitle.substring(0, separatorIndex)
            : existingTitle;

        setNewMainFensterTitle(baseTitle + separator + fullPath);
    }

    
    /**
     * Stores the new size, then removes center and adds it again with "grow, push" so the layout
     * is rebuilt; the center constraints now differ from the "grow" used in initMainFenster.
     */
    public void setAnpassungSize(Integer size) {
        this.anpassungSize = size;
        if (center != null) {
            remove(center);
            add(center, "grow, push");
            revalidate();
            repaint();
        }
    }
    /**
     * Called deferred from the constructor's resize listener. It reapplies the title bar height
     * and fonts for the current profile and passes the new frame width to the menu bar.
     */
    private void updateComponentSizesOnResize() {
                if (titleBar != null) {
            // Same formula as in initTitleBar, but it uses the current frame width instead of the
            // optimal window width.
            int titleHeight = ResolutionManager.getInstance().getTitleBarHeight()
                + (getTitleBarVerticalPadding() * 2);
            titleBar.setPreferredSize(new Dimension(getWidth(), titleHeight));
            titleLabel.setFont(getResponsiveTitleFont());
            Font controlFont = theme.getHeaderFont().deriveFont(Font.BOLD,
                Math.max(12f, getWindowControlButtonSize() * 0.45f));
            closeBtn.setFont(controlFont);
            minBtn.setFont(controlFont);
            maxBtn.setFont(controlFont);
        }

                if (MENUBAR != null) {
            MENUBAR.updateMenuBarWidth(getWidth());
        }

                revalidate();
        repaint();
    }
    
    // Pressing Ctrl twice within the delay starts voice recording; Ctrl while recording stops it
    private void doubleClickforVoiceChat() {

         // A key-release stroke, so the action fires when Ctrl is let go and not while it is held.
         KeyStroke ctrlKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_CONTROL, 0, true);

         // Trace: the first release sets isCtrlClickedOnce and starts the 400 ms timer. A second
         // release before it expires starts recording and clears the flag. If the timer fires
         // first, the flag is cleared and the next release counts as a first one again.
         AbstractAction ctrlAction = new AbstractAction() {
             private static final long serialVersionUID = 1L;

             @Override
             public void actionPerformed(ActionEvent event) {
                                  // Any Ctrl release during recording stops it and clears a
                                  // pending first press.
                                  if (isRecording) {
                     stopVoiceRecording();

                                          if (doubleClickTimer.isRunning()) {
                         doubleClickTimer.stop();
                     }
                     isCtrlClickedOnce = false;
                     return;
                 }

                 if (isCtrlClickedOnce) {
                                          startVoiceRecording();
                     doubleClickTimer.stop();
                     isCtrlClickedOnce = false;
                 } else {
                                          isCtrlClickedOnce = true;
                     doubleClickTimer.restart();
                 }
             }
         };

                 // Created before the binding is installed, so ctrlAction never meets a null
                 // timer. As a one-shot timer it only resets the pending first release.
                 doubleClickTimer = new Timer(DOUBLE_CLICK_DELAY, new ActionListener() {
             @Override
             public void actionPerformed(ActionEvent e) {
                                  isCtrlClickedOnce = false;
             }
         });
         doubleClickTimer.setRepeats(false);

                 // WHEN_IN_FOCUSED_WINDOW makes the shortcut work whichever component inside the
                 // frame has focus.
                 getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(ctrlKeyStroke, "ctrlReleased");
         getRootPane().getActionMap().put("ctrlReleased", ctrlAction);
    }

    /**
     * Binds Escape release to stop text-to-speech playback only. Recording state is left
     * untouched.
     */
    private void registerEscapeShortcutForTtsAbort() {
        KeyStroke escKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, true);
        AbstractAction escAction = new AbstractAction() {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent event) {
                OpenAITTS.stopPlayback();
            }
        };
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(escKeyStroke, "escapeReleasedStopTts");
        getRootPane().getActionMap().put("escapeReleasedStopTts", escAction);
    }

    /**
     * Any running blink timer is replaced so only one toggles at a time. Every 450 ms it flips
     * bubbleBlinkVisible and reapplies the recording icon.
     */
    private void startBubbleBlinking() {
        if (bubbleBlinkTimer != null) {
            bubbleBlinkTimer.stop();
        }
        bubbleBlinkVisible = true;
        // Swing timers fire on the EDT, so the icon change here needs no invokeLater.
        bubbleBlinkTimer = new Timer(450, e -> {
            bubbleBlinkVisible = !bubbleBlinkVisible;
            applySpeakBubbleIcon(true);
        });
        bubbleBlinkTimer.setRepeats(true);
        bubbleBlinkTimer.start();
    }

    /**
     * Resets bubbleBlinkVisible to true, so a later recording starts with the normal icon and not
     * the lightened one.
     */
    private void stopBubbleBlinking() {
        if (bubbleBlinkTimer != null) {
            bubbleBlinkTimer.stop();
            bubbleBlinkTimer = null;
        }
        bubbleBlinkVisible = true;
    }

    /**
     * The isRecording guard makes repeated calls, from a click and a Ctrl double release together,
     * start only one recording. The menu bar is flagged before the worker thread starts.
     */
    private void startVoiceRecording() {
        if (this.isRecording) {
            return;
        }
        this.isRecording = true;
        MenuBar.getInstance().setRecording(true);
        // recordingIsAllowed is set here; on the worker playback stops, then recording is
        // triggered unless stopVoiceRecording has cleared the same flag meanwhile.
        OpenAISTT.recordingIsAllowed = true;
        recordingThread = new Thread(() -> {
            OpenAITTS.stopPlayback();
            if (!OpenAISTT.recordingIsAllowed) {
                return;
            }
            triggerRecording();
        });
        recordingThread.start();
        // The blinking and the recording icon are applied on the EDT, while the worker thread
        // prepares recording in parallel.
        SwingUtilities.invokeLater(() -> {
            startBubbleBlinking();
            applySpeakBubbleIcon(true);
        });
    }
    /**
     * Returns recording, bubble and input field to idle; speech output goes on. OpenAISTT calls
     * this when a recording ends by itself.
     */
    public void stopVoiceRecording() {
        // The guard makes a second stop, for example from a shortcut and from OpenAISTT at the
        // same time, a no-op.
        if (!this.isRecording) {
            return;
        }
        this.isRecording = false;
        // Clearing this flag also stops a worker that has not reached triggerRecording yet,
        // because the worker checks it after stopping playback.
        OpenAISTT.recordingIsAllowed = false;
        MenuBar.getInstance().setRecording(false);
        MenuBar.getInstance().removeFtpLed();
        // The icon reset and the input field are handled on the EDT. The input field is re-enabled
        // and focused only if Center and its API panel exist.
        SwingUtilities.invokeLater(() -> {
            stopBubbleBlinking();
            applySpeakBubbleIcon(false);
            Center center = Center.getInstance();
            if (center != null && center.getDokoApiPanel() != null) {
                center.getDokoApiPanel().getInputField().setEnabled(true);
                center.getDokoApiPanel().getInputField().requestFocusInWindow(); } });
    }

    /**
     * Unlike stopVoiceRecording, this also stops speech playback. When recording, it delegates to
     * stopVoiceRecording; otherwise it resets the same flags and UI directly, because
     * stopVoiceRecording would return early.
     */
    public void resetVoiceInteractionState() {
        OpenAITTS.stopPlayback();
        if (this.isRecording) {
            stopVoiceRecording();
            return;
        }
        OpenAISTT.recordingIsAllowed = false;
        MenuBar.getInstance().setRecording(false);
        MenuBar.getInstance().removeFtpLed();
        SwingUtilities.invokeLater(() -> {
            stopBubbleBlinking();
            applySpeakBubbleIcon(false);
            Center center = Center.getInstance();
            if (center != null && center.getDokoApiPanel() != null) {
                center.getDokoApiPanel().getInputField().setEnabled(true);
                center.getDokoApiPanel().getInputField().requestFocusInWindow();
            }
        });
    }

    /**
     * Chooses the icon for the state, resizes the bubble around it with the profile padding and
     * repositions it if it is already in the layered pane. Without icons it shows a text label
     * instead.
     */
    private void applySpeakBubbleIcon(boolean recording) {
        Runnable update = () -> {
            if (speakBubble == null) {
                return;
            }
            int paddingX = getBubblePaddingX();
            int paddingY = getBubblePaddingY();
            ImageIcon icon;
            if (recording) {
                // While recording, the lightened blink icon shows only in the off phase of the
                // blink and only if it exists; otherwise the normal recording icon shows.
                icon = !bubbleBlinkVisible && bubbleRecordingBlinkIcon != null
                    ? bubbleRecordingBlinkIcon
                    : bubbleRecordingIcon;
            } else {
                icon = bubbleIdleIcon;
            }
            if (icon != null) {
                speakBubble.setIcon(icon);
                speakBubble.setText(null);
                speakBubble.setContentAreaFilled(false);
                speakBubble.setOpaque(false);
                // With a 220×110 icon and the default paddings of 14 and 12, the bubble becomes
                // 248×134.
                bubbleWidth = icon.getIconWidth() + (paddingX * 2);
                bubbleHeight = icon.getIconHeight() + (paddingY * 2);
            } else {
                speakBubble.setIcon(null);
                speakBubble.setText(recording ? "Senden" : "Sprechen");
                float fontSize = ResolutionManager.getInstance().getCurrentProfile()
                    == ResolutionManager.ResolutionProfile.UHD_3840x2160 ? 22f : 16f;
                speakBubble.setFont(theme.getHeaderFont().deriveFont(Font.BOLD, fontSize));
                speakBubble.setForeground(Color.WHITE);
                speakBubble.setContentAreaFilled(false);
                speakBubble.setOpaque(false);
                // The text bubble has at least BUBBLE_SIZE height. A title bar height of 40 with
                // paddingY 12 gives a base of 52, so the bubble is 80×64 in the default profile.
                int base = Math.max(BUBBLE_SIZE, ResolutionManager.getInstance().getTitleBarHeight() + paddingY);
                bubbleWidth = base + (paddingX * 2);
                bubbleHeight = base + paddingY;
            }
            speakBubble.setBorder(BorderFactory.createEmptyBorder(paddingY, paddingX, paddingY, paddingX));
            speakBubble.setPreferredSize(new Dimension(bubbleWidth, bubbleHeight));
            speakBubble.setSize(bubbleWidth, bubbleHeight);
            speakBubble.setToolTipText(recording ? "Sprachaufnahme beenden" : "Sprachaufnahme starten");
            // Before initMainFenster adds the bubble to the layered pane, it has no parent, and
            // positioning is left to the deferred positionSpeakBubble call made there.
            if (speakBubble.getParent() != null) {
                positionSpeakBubble();
            }
        };
        if (SwingUtilities.isEventDispatchThread()) {
            update.run();
        } else {
            SwingUtilities.invokeLater(update);
        }
    }

    /**
     * Returns a copy of the icon whose opaque pixels are overlaid with 50% white, giving a paler
     * blink frame. Icons without a positive size are returned unchanged.
     */
    private ImageIcon createBlinkIcon(ImageIcon icon) {
        int width = icon.getIconWidth();
        int height = icon.getIconHeight();
        if (width <= 0 || height <= 0) {
            return icon;
        }
        BufferedImage buffer = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = buffer.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        icon.paintIcon(null, g, 0, 0);
        // SrcAtop paints the white only where the icon already has alpha, so transparent areas
        // stay transparent and the outline is kept.
        g.setComposite(AlphaComposite.SrcAtop.derive(0.5f));
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);
        g.dispose();
        return new ImageIcon(buffer);
    }

    /**
     * Loads the image from the classpath and scales it down to BUBBLE_BASE_WIDTH times the
     * component scale, keeping the aspect ratio. It never scales up. A missing resource prints a
     * warning and returns null, which makes the bubble use its text label.
     */
    private ImageIcon loadBubbleIcon(String resourcePath) {
        URL url = getClass().getClassLoader().getResource(resourcePath);
        if (url == null) {
            System.err.println("Warnung: Bubble-Ressource nicht gefunden: " + resourcePath);
            return null;
        }
        ImageIcon icon = new ImageIcon(url);
        int width = icon.getIconWidth();
        int height = icon.getIconHeight();
        if (width <= 0 || height <= 0) {
            return icon;
        }
        double scale = ResolutionManager.getInstance().getComponentScale();
        // At scale 1.0 the target is 220. A 440×220 image becomes 220×110, while a 200 px wide
        // image is returned as it is.
        int targetWidth = (int) Math.round(BUBBLE_BASE_WIDTH * scale);
        if (targetWidth <= 0) {
            targetWidth = width;
        }
        if (width <= targetWidth) {
                        return icon;
        }
        int targetHeight = (int) Math.round(targetWidth * ((double) height / (double) width));
        Image scaled = icon.getImage().getScaledInstance(targetWidth, targetHeight, Image.SCALE_SMOOTH);
        return new ImageIcon(scaled);
    }

    /**
     * When the range is empty (max < min), for example in a pane narrower than bubble plus
     * margins, the minimum wins and the bubble is pinned to the left or top margin.
     */
    private int clamp(int value, int min, int max) {
        if (max < min) {
            return min;
        }
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Places the bubble either at the user's dragged spot, clamped into the layered pane, or at
     * the bottom-right corner of the center panel. It falls back to the frame's bottom-right
     * corner, and the final bounds are always clamped by the scaled edge margin.
     */
    private void positionSpeakBubble() {
        Runnable placement = () -> {
            if (speakBubble == null) {
                return;
            }
            JLayeredPane layeredPane = getLayeredPane();
            if (layeredPane == null) {
                return;
            }
            int margin = getBubbleEdgeMargin();
            int bottomOffset = getBubbleBottomOffset();
            int width = bubbleWidth > 0 ? bubbleWidth : BUBBLE_SIZE;
            int height = bubbleHeight > 0 ? bubbleHeight : BUBBLE_SIZE;

            // The manual spot is used only once the pane has a real size. It is re-clamped and
            // stored again, so shrinking the window pulls the remembered spot inside.
            if (manualSpeakBubbleLocation != null
                    && layeredPane.getWidth() > 0
                    && layeredPane.getHeight() > 0) {
                int manualX = clamp(manualSpeakBubbleLocation.x, margin,
                    layeredPane.getWidth() - width - margin);
                int manualY = clamp(manualSpeakBubbleLocation.y, margin,
                    layeredPane.getHeight() - height - margin);
                speakBubble.setBounds(manualX, manualY, width, height);
                manualSpeakBubbleLocation = new Point(manualX, manualY);
                return;
            }

            // The default target uses the frame size. It is replaced by center's corner when
            // center is showing and has a positive size.
            int targetX = getWidth() - width - margin;
            int targetY = getHeight() - height - bottomOffset;

            // If converting the coordinates throws IllegalComponentStateException, the exception
            // is ignored and the frame-based target stays.
            if (center != null && center.isShowing()) {
                try {
                    Point centerPos = SwingUtilities.convertPoint(center, 0, 0, layeredPane);
                    int centerWidth = center.getWidth();
                    int centerHeight = center.getHeight();
                    if (centerWidth > 0 && centerHeight > 0) {
                        targetX = centerPos.x + centerWidth - width - margin;
                        targetY = centerPos.y + centerHeight - height - bottomOffset;
                    }
                } catch (IllegalComponentStateException ex) {
                                    }
            }

            int clampedX = clamp(targetX, margin, layeredPane.getWidth() - width - margin);
            int clampedY = clamp(targetY, margin, layeredPane.getHeight() - height - margin);
            speakBubble.setBounds(clampedX, clampedY, width, height);
        };

        if (SwingUtilities.isEventDispatchThread()) {
            placement.run();
        } else {
            SwingUtilities.invokeLater(placement);
        }
    }

         /**
          * Runs on the recording worker thread started by startVoiceRecording. It flags the menu
          * bar, lights the LED and disables and focuses the input field, then starts OpenAISTT on
          * a separate thread.
          */
         private void triggerRecording() {

                 MenuBar.getInstance().setRecording(true);

                 MenuBar.getInstance().triggerLED();

                 // Assumes Center and its API panel exist. Unlike stopVoiceRecording, no null
                 // check is made here.
                 Center.getInstance().getDokoApiPanel().getInputField().setEnabled(false);
         Center.getInstance().getDokoApiPanel().getInputField().requestFocusInWindow();

                 // Speech recognition runs on a further thread, so this method returns right after
                 // preparing the UI. A start failure shows a dialog and resets the recording
                 // state on the EDT.
                 new Thread(() -> {
             try {
                 OpenAISTT stt = new OpenAISTT();
                 stt.start();                  } catch (Exception ex) {
                 ex.printStackTrace();
                 SwingUtilities.invokeLater(() -> {
                     JOptionPane.showMessageDialog(null, "Fehler beim Starten der Spracherkennung.");
                                          MenuBar.getInstance().setRecording(false);
                     stopVoiceRecording();
                 });
             }
         }).start();

      }
     /**
      * Debounces re-render requests. Each call while the timer runs restarts the 100 ms delay, so
      * a burst of calls leads to a single revalidate and repaint once they stop.
      */
     public void forceReRender() {
         if (this.renderTimer.isRunning()) {
             this.renderTimer.restart();
         } else {
             this.renderTimer.setRepeats(false);
             this.renderTimer.start();
         }
     }
     /**
      * Revalidates and repaints the frame, switching to the EDT when it is called from another
      * thread.
      */
     private void internalReRender() {
         if (SwingUtilities.isEventDispatchThread()) {
             revalidate();
             repaint();
         } else {
             SwingUtilities.invokeLater(() -> {
                 revalidate();
                 repaint();
             });
         }
     }
    
    /**
     * The label is built once on the first call, with success color, default font and an LED icon.
     * Later calls only change its text, then hand it to the menu bar again and queue a debounced
     * re-render.
     */
    public void updateServerStatus(String status) {
        if (serverStatusLabel == null) {
            serverStatusLabel = new JLabel(compactServerStatus(status));
            serverStatusLabel.setForeground(theme.getSuccessColor());
            serverStatusLabel.setOpaque(false);
            serverStatusLabel.setFont(theme.getDefaultFont());
            serverStatusLabel.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 6));

                        ImageIcon serverIcon = new ImageIcon(createServerStatusIcon());
            serverStatusLabel.setIcon(serverIcon);
        }
        serverStatusLabel.setText(compactServerStatus(status));
        // Passed to the menu bar on every call, not only when the label is created.
        MENUBAR.addServerStatusLabel(serverStatusLabel);

                serverStatusLabel.setSize(serverStatusLabel.getPreferredSize());
                SwingUtilities.invokeLater(this::forceReRender);
    }

    private String compactServerStatus(String status) {
        if (status == null) {
            return "";
        }
        String trimmed = status.replace("http://", "").replace("https://", "");
        return trimmed.trim();
    }
    
         /**
          * Reuses the menu bar's LED image drawing, filled with the theme's success color.
          */
         private BufferedImage createServerStatusIcon() {
         return MENUBAR.createLedImage(GameStatsTheme.getInstance().getSuccessColor());
     }
    
}
