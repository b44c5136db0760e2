/*
 * Builds the application's single menu bar, fills it with fixed menus and model selection radio
 * items, and keeps a right-hand status area made of two text chips plus a rounded panel that holds
 * a server status label and two LED dots. Every size, padding and font is picked per resolution
 * profile from ResolutionManager, and colors come from GameStatsTheme, so the refresh methods must
 * be rerun after either changes. The bar registers as a listener with the AI game commenter and
 * with the API client logic, and those callbacks hand their Swing work to the event dispatch
 * thread. The FTP and AI LEDs are driven by Swing timers that read the upload, recording and
 * commenter flags on every tick and remove their LED once those flags say it is no longer needed.
 */
package view;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.Serial;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.text.BadLocationException;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import lombok.Getter;
import lombok.Setter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import util.ScalingTestUtility;
import util.ai.agent.AgentConfig;
import util.ai.commentgeneration.AIGameCommenter;
import util.ai.commentgeneration.AIGameCommenterListener;
import util.api.ApiConstants;
import util.api.ModelChangeListener;
import util.ftp.FtpEnvironmentCheck;
import util.ui.GameStatsTheme;
import util.ui.ResolutionManager;
import util.ui.ResolutionManager.ResolutionProfile;

/**
 * Singleton menu bar that also receives commenter and model change callbacks; the private
 * constructor means it is created only through getInstance, so one bar holds those listener
 * registrations.
 */
public final class MenuBar extends JMenuBar implements AIGameCommenterListener, ModelChangeListener {
    @Serial
    static final long serialVersionUID = 43571613L;

    /**
     * Lazily created sole instance, written only inside the synchronized getInstance.
     */
    private static MenuBar instance = null;
    private static final Logger logger = LogManager.getLogger(MenuBar.class);

    /**
     * Menus and items are only placed into the bar's structure by initMenu; just a few items get
     * action listeners in this class, and the rest are reachable through the generated getters.
     */
    @Getter private JMenu menu1 = new JMenu("Datei ");
    @Getter private JMenuItem menu1A = new JMenuItem("Neues Abrechnungsblatt");
    @Getter private JMenuItem menu1B = new JMenuItem("Blatt in Datei speichern");
    @Getter private JMenuItem menu1C = new JMenuItem("Speichern");
    @Getter private JMenuItem menu1D = new JMenuItem("Blatt aus Datei laden");
    @Getter private JMenuItem menu1E = new JMenuItem("GameStats beenden");

    @Getter private JMenu menu3 = new JMenu("Database ");
    @Getter private JMenuItem menu3A = new JMenuItem("Kennwort für DB-Connect eingeben");
    @Getter private JMenuItem menu3B = new JMenuItem("Blatt in DB speichern");
    @Getter private JMenuItem menu3C = new JMenuItem("Blatt aus DB laden");

    @Getter private JMenu menu4 = new JMenu("Ansicht ");
    @Getter private JMenuItem menu4A = new JMenuItem("Blatt an/aus");
    @Getter private JMenuItem menu4B = new JMenuItem("Platzierung an/aus");
    @Getter private JMenuItem menu4C = new JMenuItem("WebClient");
    /**
     * The label reflects the theme at construction time; toggleTheme rewrites this text and
     * updateThemeIcon draws the matching icon.
     */
    @Getter private JMenuItem menu4D = new JMenuItem("Theme: " + (GameStatsTheme.getInstance().isDarkTheme() ? "Dunkel" : "Hell"));
    @Getter private JMenuItem menu4E = new JMenuItem("📊 Agent Reports");
    @Getter private JMenuItem menu4F = new JMenuItem("DB Dashboard");
    @Getter private JMenuItem menu5A = new JMenuItem("Uhr an/aus");

    @Getter private JMenu menu6 = new JMenu("Hilfe ");
    @Getter private JMenuItem menu6A = new JMenuItem("Bitte warten - Hotline ist besetzt. (Heute nur 3,95EUR/sek)");
    @Getter private JMenuItem menu6B = new JMenuItem("🔧 Skalierung testen");
    @Getter private JMenuItem menu6C = new JMenuItem("🔄 UI neu laden");

    @Getter private JMenu menu7 = new JMenu("==>");

    @Getter private JMenu menu8 = new JMenu("Pizza ");
    @Getter private JMenuItem menu8A = new JMenuItem("Alanya Döner (am Stern): 034909/70658");
    @Getter private JMenuItem menu8B = new JMenuItem("Döner am Markt: 034909/151696");

    @Getter private JMenu menu9 = new JMenu("Taxi ");
    @Getter private JMenuItem menu9A = new JMenuItem("Taxi Muster: 01234/000001 oder 0170/0000001");
    @Getter private JMenuItem menu9B = new JMenuItem("EUROW Köthen: 03496/557788");
    @Getter private JMenuItem menu9C = new JMenuItem("Taxi Beispiel Köthen: 01234/000002");
    @Getter private JMenuItem menu9D = new JMenuItem("Taxi Glocke Dessau: 0340/510006");
    @Getter private JMenuItem menu9E = new JMenuItem("Taxi Exempel Dessau: 0170/0000002");

    @Getter private JMenu menu10 = new JMenu("Chat mit KI-Uwe ");
    @Getter private JMenuItem menu10A = new JMenuItem("Klick hier drauf und du kannst mit KI-Uwe chatten.");
    @Getter private JMenuItem menu10B = new JMenuItem("ChatMode: DokoFun");
    @Getter private JMenuItem menu10C = new JMenuItem("ChatMode: Doko-Spielerfassung");
    @Getter private JMenuItem menu10D = new JMenuItem("ChatMode: Konversation");
    @Getter private JMenuItem menu10E = new JMenuItem("KI-Kommentare einschalten");
    @Getter private JMenuItem menu10F = new JMenuItem("KI-Kommentare ausschalten");
    @Getter private JMenuItem menu10H = new JMenuItem("KI-Kommentarfenster anzeigen");
    @Getter private JMenuItem menu10I = new JMenuItem("Vollständige Sammlung Annalena");

    @Getter private JMenu menu11 = new JMenu("KI-Modell ");
    @Getter private JMenu menu11B = new JMenu("Modellauswahl");
    @Getter private JMenu menu11C = new JMenu("Agent-Modell");
    /**
     * Chat model radio items; only those whose ids ApiConstants.getSelectableChatModels returns
     * are grouped and shown, and getChatModelMenuItem maps just two ids to items.
     */
    @Getter private JRadioButtonMenuItem modelGPT51Instant = new JRadioButtonMenuItem("GPT-5.1 instant");
    @Getter private JRadioButtonMenuItem modelGPT51Thinking = new JRadioButtonMenuItem("GPT-5.1 thinking");
    @Getter private JRadioButtonMenuItem modelGPT41Mini = new JRadioButtonMenuItem("GPT-4.1-mini");
    @Getter private JRadioButtonMenuItem modelGPT41Nano = new JRadioButtonMenuItem("GPT-4.1-nano");
    @Getter private JRadioButtonMenuItem modelGPT52 = new JRadioButtonMenuItem("GPT-5.2");
    @Getter private JRadioButtonMenuItem modelGPT5Mini = new JRadioButtonMenuItem("GPT-5-mini");
    @Getter private JRadioButtonMenuItem modelGPT5Nano = new JRadioButtonMenuItem("GPT-5-nano");
    /**
     * Agent model radio items; initModelSelectionMenu groups, wires and shows three of them.
     */
    @Getter private JRadioButtonMenuItem agentModelGPT51Thinking = new JRadioButtonMenuItem("GPT-5.1 thinking (Premium)");
    @Getter private JRadioButtonMenuItem agentModelGPT51Instant = new JRadioButtonMenuItem("GPT-5.1 instant (Legacy)");
    @Getter private JRadioButtonMenuItem agentModelGPT41Mini = new JRadioButtonMenuItem("GPT-4.1-mini (Fallback)");
    @Getter private JRadioButtonMenuItem agentModelGPT52 = new JRadioButtonMenuItem("GPT-5.2");
    @Getter private JRadioButtonMenuItem agentModelGPT5Mini = new JRadioButtonMenuItem("GPT-5-mini (Standard)");
    /**
     * A ButtonGroup keeps at most one of its radio items selected, so selecting a model deselects
     * the previously selected one in the same group.
     */
    private ButtonGroup modelButtonGroup = new ButtonGroup();
    private ButtonGroup agentModelButtonGroup = new ButtonGroup();
    /**
     * Last agent model id applied to the radio items; syncAgentModelSelection is its only writer
     * and stores only ids that normalizeAgentModel accepts.
     */
    private String currentAgentModel = "gpt-5-mini";
    /**
     * Both chips are added after the horizontal glue, so they sit at the right end of the bar.
     */
    @Getter private JLabel statusModelLabel = new StatusChipLabel();
    @Getter private JLabel statusModeLabel = new StatusChipLabel();
    private static final int STATUS_LABEL_WIDTH = 200;
    private static final int STATUS_LABEL_WIDTH_4K = 520;

    @Getter private JMenu menu12 = new JMenu("Admintools ");
    @Getter private JMenuItem menu12A = new JMenuItem("Download Admintool");
    @Getter private JMenuItem menu12B = new JMenuItem("Admintool aufrufen C# ");
    @Getter private JMenuItem menu12D = new JMenuItem("Online Files to local synchronisieren ");
    @Getter private JMenuItem menu12E = new JMenuItem("Lokale Files to DB synchronisieren ");
    @Getter private JMenu menu12F = new JMenu("AudioCompression ");
    @Getter private JMenuItem menu12F1 = new JMenuItem("THRESHOLD AudioCompression");
    @Getter private JMenuItem menu12F2 = new JMenuItem("RATIO AudioCompression");
    @Getter private JMenuItem menu12F3 = new JMenuItem("GAIN AudioCompression");
    @Getter private JMenuItem menu12G = new JMenuItem("Spieler in DB anlegen");
    @Getter private JMenuItem menu12H = new JMenuItem("Spielerbild importieren");
    @Getter private JMenuItem menu12I = new JMenuItem("Local IP");
    @Getter private JMenuItem menu12J = new JMenuItem("GameStats folder");
    @Getter private JMenuItem menu12K = new JMenuItem("FTP Upload & DB Sync ");
    @Getter private JMenuItem menu12L = new JMenuItem("FTP-Umgebung pruefen");

    /**
     * The FTP blink timer keeps running while this flag or isRecording is true; since it starts
     * true, the LED keeps blinking after triggerLED until a caller clears both flags.
     */
    @Getter @Setter private boolean isUploading = true;
    @Getter @Setter private boolean isRecording = false;
    /**
     * Phase flag flipped by each tick of both LED timers; when both timers run, a tick of either
     * one advances the same phase.
     */
    private boolean blink = true;
    private Timer ftpBlinkTimer;
    private Timer aiLedTimer;
    /**
     * Mirrors the commenter's enabled state; set in the constructor and by
     * onCommenterStateChanged, and read by the AI LED timer on every tick.
     */
    @Getter private boolean isAICommenterEnabled = false;
    /**
     * True while the commenter reports an active timer; it makes the AI LED alternate with gray
     * instead of staying solid orange.
     */
    @Getter private boolean isAICommenterTimerActive = false;

    /**
     * These LED labels sit in serverStatusContainer only between a trigger call and the matching
     * remove call.
     */
    private JLabel ftpLed = new JLabel(" ");
    private JLabel aiLed = new JLabel(" ");
    /**
     * The one server status label currently shown in the container; addServerStatusLabel replaces
     * it rather than adding a second one.
     */
    private JLabel serverStatusLabelRef;
    /**
     * Field initializers run before the constructor body, so the container exists before initMenu
     * or any LED method touches it; it joins the bar only when addServerStatusLabel first runs.
     */
    private final JPanel serverStatusContainer = createServerStatusContainer();

    /**
     * initMenu runs first so menus, status chips and sizing exist before the commenter hookup can
     * trigger the AI LED.
     */
    private MenuBar() {
        initMenu();

        try {
            // getInitializedInstance throws IllegalStateException when the commenter has not been
            // set up; that case is caught below and leaves AI comments marked as off.
            AIGameCommenter initializedInstance = AIGameCommenter.getInitializedInstance();
            // Registers this bar for the AIGameCommenterListener callbacks implemented further
            // down.
            initializedInstance.addListener(this);
            isAICommenterEnabled = initializedInstance.isEnabled();

            // Shows the orange LED at once when comments were already enabled before the bar was
            // built.
            if (isAICommenterEnabled) {
                triggerAILED();
            }
        } catch (IllegalStateException e) {
            logger.info("AIGameCommenter not initialized; skipping AI commenter setup (likely test mode).");
            isAICommenterEnabled = false;
        }

        // Draws the sun or moon icon on the theme item so it matches the theme at startup.
        updateThemeIcon();
    }

    /**
     * Synchronized lazy creation: concurrent first callers get the same instance, and the Swing
     * setup in the constructor runs on whichever thread calls first.
     */
    public static synchronized MenuBar getInstance() {
        if (instance == null) {
            instance = new MenuBar();
        }
        return instance;
    }

    /**
     * Paints a vertical gradient behind the menus and then lets the look and feel paint the menus
     * on top; setJMenuBarProperties makes the bar non-opaque, so the superclass does not fill its
     * background over the gradient. The top color is the primary color moved 12 percent toward the
     * secondary color, the bottom one the primary moved 14 percent toward the background.
     */
    @Override
    protected void paintComponent(Graphics graphics) {
        // Works on a copy so the antialiasing hint and the gradient paint do not leak into the
        // super call, which still uses the original graphics; the copy is disposed right after
        // filling.
        Graphics2D g2 = (Graphics2D) graphics.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        var theme = GameStatsTheme.getInstance();
        Color gradientStart = blend(theme.getPrimaryColor(), theme.getSecondaryColor(), 0.12f);
        Color gradientEnd = blend(theme.getPrimaryColor(), theme.getBackgroundColor(), 0.14f);
        g2.setPaint(new GradientPaint(0, 0, gradientStart, 0, getHeight(), gradientEnd));
        g2.fillRect(0, 0, getWidth(), getHeight());
        g2.dispose();

        super.paintComponent(graphics);
    }

    /**
     * Linear mix per channel with the ratio clamped to 0..1; alpha is dropped, so the result is
     * opaque. Example: red 200 blended toward 100 at 0.12 gives round(200 * 0.88 + 100 * 0.12) =
     * 188; ratio 0 returns the base channels and ratio 1 the target's.
     */
    private static Color blend(Color base, Color target, float ratio) {
        float clamped = Math.max(0f, Math.min(1f, ratio));
        float inverse = 1.0f - clamped;
        int red = Math.round(base.getRed() * inverse + target.getRed() * clamped);
        int green = Math.round(base.getGreen() * inverse + target.getGreen() * clamped);
        int blue = Math.round(base.getBlue() * inverse + target.getBlue() * clamped);
        return new Color(red, green, blue);
    }

    /**
     * Keeps RGB and clamps alpha to 0..255, so 300 becomes 255 and -5 becomes 0 instead of making
     * the Color constructor throw.
     */
    private static Color withAlpha(Color color, int alpha) {
        return new Color(color.getRed(), color.getGreen(), color.getBlue(), Math.max(0, Math.min(255, alpha)));
    }

    /**
     * Bar height by profile: 24 on compact, 42 on UHD and 29 for any other profile; used both at
     * setup and on width updates.
     */
    private int getResponsiveMenuBarHeight() {
        ResolutionProfile profile = ResolutionManager.getInstance().getCurrentProfile();
        return switch (profile) {
            case COMPACT_1600x900 -> 24;
            case UHD_3840x2160 -> 42;
            default -> 29;
        };
    }

    /**
     * Font size is the ResolutionManager base size plus a small step, never below a floor per
     * profile. Example: base 11 on compact gives max(12, 12) = 12; base 14 on UHD gives max(18,
     * 16) = 18; base 15 on another profile gives 16.
     */
    private Font getResponsiveMenuFont() {
        int baseFontSize = ResolutionManager.getInstance().getFontSize();
        ResolutionProfile profile = ResolutionManager.getInstance().getCurrentProfile();
        float targetSize = switch (profile) {
            case COMPACT_1600x900 -> Math.max(12f, baseFontSize + 1f);
            case UHD_3840x2160 -> Math.max(18f, baseFontSize + 2f);
            default -> Math.max(13f, baseFontSize + 1f);
        };
        return GameStatsTheme.getInstance().getDefaultFont().deriveFont(Font.PLAIN, targetSize);
    }

    /**
     * Horizontal padding used for each top-level menu and also for the bar's own left and right
     * border.
     */
    private int getTopLevelMenuHorizontalPadding() {
        ResolutionProfile profile = ResolutionManager.getInstance().getCurrentProfile();
        return switch (profile) {
            case COMPACT_1600x900 -> 4;
            case UHD_3840x2160 -> 12;
            default -> 7;
        };
    }

    /**
     * Vertical padding for top-level menus; since the bar height is pinned, larger values leave
     * less room for the menu text.
     */
    private int getTopLevelMenuVerticalPadding() {
        ResolutionProfile profile = ResolutionManager.getInstance().getCurrentProfile();
        return switch (profile) {
            case COMPACT_1600x900 -> 2;
            case UHD_3840x2160 -> 7;
            default -> 4;
        };
    }

    /**
     * Upper width handed to StatusLabelConfigurer for both chips; UHD uses the 520 constant.
     */
    private int getStatusLabelWidth() {
        ResolutionProfile profile = ResolutionManager.getInstance().getCurrentProfile();
        return switch (profile) {
            case COMPACT_1600x900 -> 175;
            case UHD_3840x2160 -> STATUS_LABEL_WIDTH_4K;
            default -> 215;
        };
    }

    /**
     * Upper bound that measureServerStatusWidth applies to a server status label.
     */
    private int getServerStatusWidth() {
        ResolutionProfile profile = ResolutionManager.getInstance().getCurrentProfile();
        return switch (profile) {
            case COMPACT_1600x900 -> 180;
            case UHD_3840x2160 -> 270;
            default -> 205;
        };
    }

    private int getIndicatorSize() {
        ResolutionProfile profile = ResolutionManager.getInstance().getCurrentProfile();
        return switch (profile) {
            case COMPACT_1600x900 -> 12;
            case UHD_3840x2160 -> 18;
            default -> 14;
        };
    }

    /**
     * Diameter in pixels of the LED dots, also used as their fixed label size.
     */
    private int getIndicatorDotSize() {
        ResolutionProfile profile = ResolutionManager.getInstance().getCurrentProfile();
        return switch (profile) {
            case COMPACT_1600x900 -> 8;
            case UHD_3840x2160 -> 14;
            default -> 10;
        };
    }

    /**
     * Each add appends to the bar, so menus appear in call order: file, database, view, help, the
     * empty arrow menu, the two contact-list menus, the chat menu, the model menu and admin tools.
     * Glue, chips and sizing come afterwards so they are placed after all menus and so styling
     * sees every menu.
     */
    private void initMenu() {
        addMenuItems(menu1, menu1A, menu1B, menu1C, menu1D, menu1E);
        addMenuItems(menu3, menu3A, menu3B, menu3C);
        // The clock toggle item from the separate field is placed second in the view menu.
        addMenuItems(menu4, menu4A, menu5A, menu4B, menu4C, menu4F, menu4D, menu4E);
        // The audio compression submenu is filled and appended to the bar here, then added into
        // the admin menu below; a Swing component has one parent, so that later add moves it out
        // of the bar into the admin menu.
        addMenuItems(menu12F, menu12F1, menu12F2, menu12F3);
        addMenus(menu6, menu6A, menu6B, menu6C);
        addMenus(menu7);
        addMenus(menu8, menu8A, menu8B);
        addMenus(menu9, menu9A, menu9B, menu9C, menu9D, menu9E);
        addMenus(menu10, menu10A, menu10B, menu10C, menu10D, menu10E, menu10F, menu10H, menu10I);
        initModelSelectionMenu();
        // Admin items go in this order; the FTP check item is added only when
        // FtpEnvironmentCheck.isAdminConfigured returns true, and the local IP item always ends
        // the menu.
        addMenus(menu12, menu12A, menu12B, menu12D, menu12E, menu12F, menu12G, menu12H, menu12J, menu12K);
        if (FtpEnvironmentCheck.isAdminConfigured()) {
            menu12.add(menu12L);
        }

        // Shows the address from getLocalIPv4Address, or a German notice when it returns null.
        menu12I.addActionListener(event -> {
            String localIp = getLocalIPv4Address();
            JOptionPane.showMessageDialog(null, localIp != null ? localIp : "Keine lokale IPv4-Adresse (nicht-loopback) gefunden", "Local IP", JOptionPane.INFORMATION_MESSAGE);
        });
        menu12.add(menu12I);

        initAIGameCommenterMenuItems();

        // The glue takes all free width, pushing the chips and any later server status container
        // to the right end.
        add(Box.createHorizontalGlue());
        configureStatusLabels();

        // Fills the chip texts now; later changes arrive through onModelChanged and
        // onCommentModeChanged.
        updateModelStatusDisplay();
        updateModeStatusDisplay();

        // Sizing and styling run after every menu and chip is added, because they walk
        // getMenuCount and style only children that are present.
        setJMenuBarProperties();

        // A registration failure is only logged; the model chip then refreshes only when
        // setAIModel changes the model from this menu.
        try {
            Center.getInstance().getDokoApiClientLogic().addModelChangeListener(this);
        } catch (Exception e) {
            logger.warn("Konnte ModelChangeListener nicht registrieren", e);
        }
    }

    /**
     * Chips are styled before they are added; the mode chip is added first, so it sits left of the
     * model chip.
     */
    private void configureStatusLabels() {
        refreshStatusLabelStyling();
        add(statusModeLabel);
        add(statusModelLabel);
    }

    /**
     * Both chips get the same minimum and maximum width for the profile. On UHD the font is made
     * bold with at least 20 points, and the configurer runs again so it works with the larger
     * font. Example: base size 16 gives max(18, 20) = 20; base 22 gives 24.
     */
    private void refreshStatusLabelStyling() {
        StatusLabelConfigurer.configureDynamic(statusModeLabel, getStatusLabelMinWidth(), getStatusLabelWidth());
        StatusLabelConfigurer.configureDynamic(statusModelLabel, getStatusLabelMinWidth(), getStatusLabelWidth());

        if (isUhdResolution()) {
            int boostedFontSize = Math.max(ResolutionManager.getInstance().getFontSize() + 2, 20);
            Font baseFont = statusModeLabel.getFont();
            // Without a current font there is nothing to derive from, and the chips keep the
            // configurer's result.
            if (baseFont != null) {
                statusModeLabel.setFont(baseFont.deriveFont(Font.BOLD, boostedFontSize));
                statusModelLabel.setFont(baseFont.deriveFont(Font.BOLD, boostedFontSize));
            }
            StatusLabelConfigurer.configureDynamic(statusModeLabel, getStatusLabelMinWidth(), getStatusLabelWidth());
            StatusLabelConfigurer.configureDynamic(statusModelLabel, getStatusLabelMinWidth(), getStatusLabelWidth());
        }
    }

    /**
     * Lower width bound for the chips: 120 on compact, 220 on UHD, 145 otherwise.
     */
    private int getStatusLabelMinWidth() {
        ResolutionProfile profile = ResolutionManager.getInstance().getCurrentProfile();
        return switch (profile) {
            case COMPACT_1600x900 -> 120;
            case UHD_3840x2160 -> 220;
            default -> 145;
        };
    }

    /**
     * Top-level menus get white text and stay transparent so the gradient shows through, while
     * their popups take the theme's background and text colors; runs at setup and after every
     * theme toggle.
     */
    private void refreshMenuColors() {
        GameStatsTheme theme = GameStatsTheme.getInstance();
        Color badgeForeground = Color.WHITE;
        Color popupBackground = theme.getBackgroundColor();
        Color popupForeground = theme.getTextColor();

        // getMenu returns null for bar children that are not JMenus, such as the glue, the chips
        // and the status container, and the null check skips them.
        for (int index = 0; index < getMenuCount(); index++) {
            JMenu menu = getMenu(index);
            if (menu != null) {
                menu.setForeground(badgeForeground);
                menu.setOpaque(false);
                applyTopLevelMenuStyle(menu);
                styleMenuPopup(menu, popupBackground, popupForeground);
            }
        }
    }

    /**
     * The same padding is applied as border and as margin; the font is reset here too, which
     * replaces whatever font setMenuBarFont gave the top-level menu.
     */
    private void applyTopLevelMenuStyle(JMenu menu) {
        int horizontalPadding = getTopLevelMenuHorizontalPadding();
        int verticalPadding = getTopLevelMenuVerticalPadding();
        menu.setBorder(BorderFactory.createEmptyBorder(verticalPadding, horizontalPadding, verticalPadding, horizontalPadding));
        menu.setMargin(new Insets(verticalPadding, horizontalPadding, verticalPadding, horizontalPadding));
        menu.setFont(getResponsiveMenuFont());
        menu.setHorizontalAlignment(SwingConstants.CENTER);
    }

    /**
     * Styles one popup and recurses into its submenus; a null menu or popup ends the call without
     * changes.
     */
    private void styleMenuPopup(JMenu menu, Color background, Color foreground) {
        if (menu == null) {
            return;
        }
        GameStatsTheme theme = GameStatsTheme.getInstance();
        var popupMenu = menu.getPopupMenu();
        if (popupMenu == null) {
            return;
        }

        popupMenu.setBackground(background);
        popupMenu.setForeground(foreground);
        // A one-pixel outline in the primary color at alpha 90 plus four pixels of inner space on
        // every side.
        popupMenu.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(withAlpha(theme.getPrimaryColor(), 90), 1),
            BorderFactory.createEmptyBorder(4, 4, 4, 4)
        ));

        for (var component : popupMenu.getComponents()) {
            // JMenu must be tested before JMenuItem because JMenu extends JMenuItem; swapping the
            // branches would style submenus as plain items and never reach their popups.
            if (component instanceof JMenu subMenu) {
                subMenu.setForeground(foreground);
                subMenu.setBackground(background);
                subMenu.setOpaque(true);
                subMenu.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
                styleMenuPopup(subMenu, background, foreground);
            } else if (component instanceof JMenuItem item) {
                item.setForeground(foreground);
                item.setBackground(background);
                item.setOpaque(true);
                item.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
            } else if (component instanceof JSeparator) {
                component.setBackground(background);
            }
        }
    }

    /**
     * Appends the items in the given order and then adds the menu to the bar; addMenus does the
     * same.
     */
    private void addMenuItems(JMenu menu, JMenuItem... menuItems) {
        for (var item : menuItems) {
            menu.add(item);
        }
        add(menu);
    }

    private void addMenus(JMenu menu, JMenuItem... menuItems) {
        for (var item : menuItems) {
            menu.add(item);
        }
        add(menu);
    }

    /**
     * Minimum, preferred and maximum are pinned to one size, so the width follows
     * ResolutionManager's optimal window width and the height follows the profile. Order matters:
     * fonts first, then colors and top-level style, then chip styling, so the bold UHD chip font
     * is set after setMenuBarFont's plain font and wins.
     */
    private void setJMenuBarProperties() {
        int barHeight = getResponsiveMenuBarHeight();
        Dimension optimalSize = ResolutionManager.getInstance().getOptimalWindowSize();
        int maxWidth = optimalSize.width;

        setMaximumSize(new Dimension(maxWidth, barHeight));
        setMinimumSize(new Dimension(maxWidth, barHeight));
        setPreferredSize(new Dimension(maxWidth, barHeight));
        setAlignmentX(LEFT_ALIGNMENT);
        // Non-opaque so the gradient painted in paintComponent stays visible behind the menus.
        setOpaque(false);
        setBorder(BorderFactory.createEmptyBorder(0, getTopLevelMenuHorizontalPadding(), 0, getTopLevelMenuHorizontalPadding()));
        setMargin(new Insets(0, 0, 0, 0));
        setMenuBarFont(getResponsiveMenuFont());
        refreshMenuColors();
        refreshStatusLabelStyling();
    }

    /**
     * Applies one font to every menu, recursively to their items, and to the two LED labels and
     * both chips.
     */
    private void setMenuBarFont(Font font) {
        for (int index = 0; index < getMenuCount(); index++) {
            JMenu menu = getMenu(index);
            if (menu != null) {
                menu.setFont(font);
                setMenuItemsFont(menu, font);
            }
        }

        if (ftpLed != null) {
            ftpLed.setFont(font);
        }
        if (aiLed != null) {
            aiLed.setFont(font);
        }
        if (statusModelLabel != null) {
            statusModelLabel.setFont(font);
        }
        if (statusModeLabel != null) {
            statusModeLabel.setFont(font);
        }
    }

    private void setMenuItemsFont(JMenu menu, Font font) {
        // getItem returns null for entries that are not menu items, such as separators, which are
        // skipped; nested menus are handled by recursion.
        for (int itemIndex = 0; itemIndex < menu.getItemCount(); itemIndex++) {
            JMenuItem item = menu.getItem(itemIndex);
            if (item != null) {
                item.setFont(font);
                if (item instanceof JMenu subMenu) {
                    setMenuItemsFont(subMenu, font);
                }
            }
        }
    }

    /**
     * Takes a new bar width; the height is read again from the current profile, and chip styling
     * and the status container size are redone before relayout.
     */
    public void updateMenuBarWidth(int newWidth) {
        int newHeight = getResponsiveMenuBarHeight();
        setMaximumSize(new Dimension(newWidth, newHeight));
        setMinimumSize(new Dimension(newWidth, newHeight));
        setPreferredSize(new Dimension(newWidth, newHeight));
        refreshStatusLabelStyling();
        refreshServerStatusContainerSize();
        revalidate();
        repaint();
    }

    /**
     * Shows the FTP LED in red while recording, otherwise green, at the profile's dot size, then
     * starts a blink timer unless one is already running.
     */
    public void triggerLED() {
        ftpLed.setIcon(new ImageIcon(createLedImage(isRecording ? Color.RED : Color.GREEN)));
        int size = getIndicatorDotSize();
        ftpLed.setPreferredSize(new Dimension(size, size));
        ftpLed.setMaximumSize(new Dimension(size, size));
        ftpLed.setMinimumSize(new Dimension(size, size));
        ftpLed.setBorder(null);
        ftpLed.setOpaque(false);
        // Puts the LED first in the status container, moving it there if it is already present.
        ensureIndicatorPresent(ftpLed, 0);
        // The container's size is pinned, so it has to be recomputed whenever an indicator is
        // added or removed.
        refreshServerStatusContainerSize();
        revalidate();
        repaint();
        // Starts the blink timer, which from its first tick alternates gray and red.
        blinkFtpLED();
    }

    /**
     * AI counterpart of triggerLED: an orange dot is placed first in the status container and the
     * AI timer starts unless one is running; since both LEDs ask for index 0, whichever is
     * triggered last sits leftmost.
     */
    public void triggerAILED() {
        aiLed.setIcon(new ImageIcon(createLedImage(Color.ORANGE)));
        int size = getIndicatorDotSize();
        aiLed.setPreferredSize(new Dimension(size, size));
        aiLed.setMaximumSize(new Dimension(size, size));
        aiLed.setMinimumSize(new Dimension(size, size));
        aiLed.setBorder(null);
        aiLed.setOpaque(false);
        ensureIndicatorPresent(aiLed, 0);
        refreshServerStatusContainerSize();
        revalidate();
        repaint();
        updateAILED();
    }

    private void blinkFtpLED() {
        // Keeps one blink timer; a new one is created only when none exists or the previous one
        // has stopped.
        if (ftpBlinkTimer != null && ftpBlinkTimer.isRunning()) {
            return;
        }
        // One tick every 333 ms, so a full gray and red cycle takes 666 ms; the listener reads the
        // flags on each tick, so flag setters take effect without restarting the timer.
        Timer timer = new Timer(333, null);
        ftpBlinkTimer = timer;
        timer.addActionListener(event -> {
            // Once neither uploading nor recording is flagged, the timer stops itself and removes
            // the LED; a later triggerLED creates a new timer.
            if (!isUploading && !isRecording) {
                timer.stop();
                removeFtpLed();
                return;
            }

            Color recordingColor = Color.RED;
            ftpLed.setIcon(blink
                ? new ImageIcon(createLedImage(Color.GRAY))
                : new ImageIcon(createLedImage(recordingColor)));
            blink = !blink;
        });
        timer.start();
    }

    /**
     * Uses one AI timer at 333 ms per tick. Each tick: enabled with an active commenter timer
     * alternates gray and orange, enabled without one stays orange, and disabled stops the timer
     * and removes the LED.
     */
    private void updateAILED() {
        if (aiLedTimer != null && aiLedTimer.isRunning()) {
            return;
        }
        Timer timer = new Timer(333, null);
        aiLedTimer = timer;
        timer.addActionListener(event -> {
            if (isAICommenterEnabled) {
                aiLed.setIcon(isAICommenterTimerActive && blink
                    ? new ImageIcon(createLedImage(Color.GRAY))
                    : new ImageIcon(createLedImage(Color.ORANGE)));
                blink = !blink;
                return;
            }

            timer.stop();
            removeAILed();
        });
        timer.start();
    }

    /**
     * Draws a filled dot of the profile size with a translucent white highlight toward the top
     * left. Example: size 10 puts a 3-pixel highlight at (2, 2); size 8 gives (1, 1) and 2 pixels,
     * where the Math.max floors keep the highlight visible.
     */
    BufferedImage createLedImage(Color color) {
        int size = getIndicatorDotSize();
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = image.createGraphics();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setColor(color);
        g2.fillOval(0, 0, size, size);
        g2.setColor(withAlpha(Color.WHITE, 120));
        g2.fillOval(Math.max(1, size / 5), Math.max(1, size / 5), Math.max(2, size / 3), Math.max(2, size / 3));
        g2.dispose();
        return image;
    }

    /**
     * Removing a LED that is not in the container changes nothing there, but size and layout are
     * refreshed anyway.
     */
    public void removeFtpLed() {
        serverStatusContainer.remove(ftpLed);
        refreshServerStatusContainerSize();
        revalidate();
        repaint();
    }

    public void removeAILed() {
        serverStatusContainer.remove(aiLed);
        refreshServerStatusContainerSize();
        revalidate();
        repaint();
    }

    /**
     * Each id from ApiConstants.getSelectableChatModels is first grouped and then added to the
     * selection submenu; getChatModelMenuItem throws IllegalArgumentException for any other id,
     * which would abort building the bar. Only two chat items get listeners here, each calling
     * setAIModel with its id.
     */
    private void initModelSelectionMenu() {
        for (String selectableModel : ApiConstants.getSelectableChatModels()) {
            modelButtonGroup.add(getChatModelMenuItem(selectableModel));
        }

        modelGPT41Mini.addActionListener(event -> setAIModel("gpt-4.1-mini"));
        modelGPT5Mini.addActionListener(event -> setAIModel("gpt-5-mini"));

        for (String selectableModel : ApiConstants.getSelectableChatModels()) {
            menu11B.add(getChatModelMenuItem(selectableModel));
        }
        menu11.add(menu11B);

        // Three agent items are grouped, wired to setAgentModel and shown; the stored agent model
        // is loaded and selected before the submenu is added.
        agentModelButtonGroup.add(agentModelGPT51Thinking);
        agentModelButtonGroup.add(agentModelGPT5Mini);
        agentModelButtonGroup.add(agentModelGPT41Mini);

        agentModelGPT51Thinking.addActionListener(event -> setAgentModel("gpt-5.1-thinking"));
        agentModelGPT5Mini.addActionListener(event -> setAgentModel("gpt-5-mini"));
        agentModelGPT41Mini.addActionListener(event -> setAgentModel("gpt-4.1-mini"));

        syncAgentModelSelection(loadCurrentAgentModel());

        menu11C.setToolTipText("KI-Modell für Agent-Analysen (Spielbewertung, etc.)");
        menu11C.add(agentModelGPT51Thinking);
        menu11C.add(agentModelGPT5Mini);
        menu11C.add(agentModelGPT41Mini);
        menu11.add(menu11C);
        // Appended to the bar here, which places the model menu between the chat menu and the
        // admin menu because initMenu calls this between them.
        add(menu11);

        updateModelStatusDisplay();
    }

    /**
     * Reads the current model id from the API client logic, shows its display name in the chip
     * with the id in the tooltip, and selects the matching radio item; any id other than the two
     * handled selects the same item as the first case. Exceptions are logged, and steps done
     * before the failure stay applied.
     */
    private void updateModelStatusDisplay() {
        try {
            String currentModelId = Center.getInstance().getDokoApiClientLogic().getCurrentModel();
            String displayName = getModelDisplayName(currentModelId);
            statusModelLabel.setText("Modell: " + displayName);
            statusModelLabel.setToolTipText("Aktuelles KI-Modell: " + displayName + " (ID: " + currentModelId + ")");
            refreshStatusLabelStyling();

            // A null id makes this switch throw, which lands in the catch after the chip text was
            // already set.
            switch (currentModelId) {
                case "gpt-4.1-mini" -> modelGPT41Mini.setSelected(true);
                case "gpt-5-mini" -> modelGPT5Mini.setSelected(true);
                default -> modelGPT41Mini.setSelected(true);
            }
        } catch (Exception e) {
            logger.error("Fehler beim Aktualisieren der Modellanzeige", e);
        }
    }

    /**
     * Maps a chat model id to its radio item; unsupported ids throw instead of returning null, so
     * callers never add null to the group or the menu.
     */
    private JRadioButtonMenuItem getChatModelMenuItem(String modelId) {
        return switch (modelId) {
            case "gpt-4.1-mini" -> modelGPT41Mini;
            case "gpt-5-mini" -> modelGPT5Mini;
            default -> throw new IllegalArgumentException("Nicht unterstütztes Chat-Modell im Menü: " + modelId);
        };
    }

    /**
     * Any failure, including a commenter that was never initialized, is swallowed, and the mode
     * chip keeps its current text.
     */
    private void updateModeStatusDisplay() {
        try {
            String modeName = AIGameCommenter.getInitializedInstance().getCommentMode().getDisplayName();
            statusModeLabel.setText("Modus: " + modeName);
            statusModeLabel.setToolTipText("Kommentarmodus: " + modeName);
            refreshStatusLabelStyling();
        } catch (Exception e) {
            // mode label keeps its previous text
        }
    }

    private String getModelDisplayName(String modelId) {
        return ApiConstants.getModelDisplayName(modelId);
    }

    /**
     * Passes the id to the API client logic, then refreshes the chip and shows a blue user
     * message; failures are only logged.
     */
    private void setAIModel(String modelId) {
        try {
            Center.getInstance().getDokoApiClientLogic().setCurrentModel(modelId);
            updateModelStatusDisplay();
            showToggleMessage("KI-Modell", getModelDisplayName(modelId));
        } catch (Exception e) {
            logger.error("Fehler beim Setzen des KI-Modells", e);
        }
    }

    /**
     * Ids that ApiConstants does not allow are logged and ignored, leaving config and selection
     * untouched. Otherwise the config is written first and the radio selection follows, so a
     * failed write keeps the old selection.
     */
    private void setAgentModel(String modelId) {
        if (!ApiConstants.isSelectableAgentModel(modelId)) {
            logger.warn("Nicht freigegebenes Agent-Modell ignoriert: {}", modelId);
            return;
        }
        try {
            AgentConfig.getInstance().setGameInsightModel(modelId);
            syncAgentModelSelection(modelId);
            showToggleMessage("Agent-Modell", getModelDisplayName(modelId));
            logger.info("Agent-Modell geändert zu: " + modelId);
        } catch (Exception e) {
            logger.error("Fehler beim Setzen des Agent-Modells", e);
        }
    }

    /**
     * Missing or blank config yields the default id, as does any exception. A configured id
     * outside the accepted set is normalized to the default and written back so later reads see
     * it; an accepted id that only has surrounding spaces is returned trimmed without a write.
     */
    private String loadCurrentAgentModel() {
        try {
            AgentConfig config = AgentConfig.getInstance();
            String configuredModel = config.getGameInsightModel();
            if (configuredModel == null || configuredModel.trim().isEmpty()) {
                return "gpt-5-mini";
            }

            String normalizedModel = normalizeAgentModel(configuredModel.trim());
            if (!normalizedModel.equals(configuredModel.trim())) {
                config.setGameInsightModel(normalizedModel);
                logger.info("Legacy Agent-Modell '{}' auf '{}' normalisiert", configuredModel, normalizedModel);
            }
            return normalizedModel;
        } catch (Exception e) {
            logger.warn("Agent-Modell konnte nicht aus der Konfiguration geladen werden", e);
            return "gpt-5-mini";
        }
    }

    /**
     * Stores the normalized id and selects its radio item; the button group deselects the other
     * agent items.
     */
    private void syncAgentModelSelection(String modelId) {
        currentAgentModel = normalizeAgentModel(modelId);
        switch (currentAgentModel) {
            case "gpt-5.1-thinking" -> agentModelGPT51Thinking.setSelected(true);
            case "gpt-4.1-mini" -> agentModelGPT41Mini.setSelected(true);
            case "gpt-5-mini" -> agentModelGPT5Mini.setSelected(true);
            default -> {
                agentModelGPT5Mini.setSelected(true);
                currentAgentModel = "gpt-5-mini";
            }
        }
    }

    /**
     * Three ids pass through trimmed; null, blank or any other id becomes the default, so an
     * accepted id with surrounding spaces comes back without them.
     */
    private String normalizeAgentModel(String modelId) {
        if (modelId == null || modelId.trim().isEmpty()) {
            return "gpt-5-mini";
        }
        return switch (modelId.trim()) {
            case "gpt-5.1-thinking", "gpt-4.1-mini", "gpt-5-mini" -> modelId.trim();
            default -> "gpt-5-mini";
        };
    }

    public String getCurrentAgentModel() {
        return currentAgentModel;
    }

    /**
     * Wires the collection item in the chat menu plus the scaling test and UI reload items in the
     * help menu; each call adds another set of listeners, so it should run once.
     */
    public void initAIGameCommenterMenuItems() {
        menu10I.addActionListener(event -> showAnnalenaDisclaimer());
        menu10I.setToolTipText("Zeigt die vollständige Sammlung von Zitaten und Momenten von Annalena Baerbock");

        menu6B.addActionListener(event -> ScalingTestUtility.testCurrentScalingValues());
        menu6B.setToolTipText("Testet die aktuellen Skalierungseinstellungen");

        menu6C.addActionListener(event -> ScalingTestUtility.forceDelayedUIReload());
        menu6C.setToolTipText("Erzwingt ein komplettes Neuladen der Benutzeroberfläche");
    }

    /**
     * Requires an initialized commenter, because getInitializedInstance throws
     * IllegalStateException otherwise; it enables comments, opens the history window and shows a
     * confirmation.
     */
    public void enableAIComments() {
        AIGameCommenter initializedInstance = AIGameCommenter.getInitializedInstance();

        logger.debug("enableAIComments(): Requesting enable.");
        initializedInstance.setEnabled(true);

        AIGameCommenter.getInitializedInstance().showHistoryFrame();
        showToggleMessage("KI-Kommentare", "aktiviert");
        logger.debug("enableAIComments(): requested enable, message shown.");
    }

    /**
     * Mirror of enableAIComments: disables comments, hides the history window and shows a
     * confirmation; it has the same initialization requirement.
     */
    public void disableAIComments() {
        AIGameCommenter initializedInstance = AIGameCommenter.getInitializedInstance();

        logger.debug("disableAIComments(): Requesting disable.");
        initializedInstance.setEnabled(false);

        AIGameCommenter.getInitializedInstance().hideHistoryFrame();
        showToggleMessage("KI-Kommentare", "deaktiviert");
        logger.debug("disableAIComments(): requested disable, message shown.");
    }

    /**
     * Cycles the commenter's mode and reports the new mode's display name; this method leaves the
     * mode chip alone, and onCommentModeChanged refreshes it.
     */
    public void toggleCommentMode() {
        AIGameCommenter initializedInstance = AIGameCommenter.getInitializedInstance();
        logger.debug("toggleCommentMode(): before cycle, mode = " + initializedInstance.getCommentMode().getDisplayName());
        initializedInstance.cycleCommentMode();
        logger.debug("toggleCommentMode(): after cycle, mode = " + initializedInstance.getCommentMode().getDisplayName());
        showToggleMessage("Kommentarmodus", initializedInstance.getCommentMode().getDisplayName());
    }

    /**
     * Example: feature "Theme" with status "Hell" gives "Theme ist jetzt: Hell", which goes to the
     * Center's user message with the color "blue".
     */
    public void showToggleMessage(String feature, String status) {
        String message = feature + " ist jetzt: " + status;
        logger.info("Showing toggle message: " + message);
        Center.getInstance().userWarnung(message, "blue");
    }

    /**
     * toggleTheme returns the new dark state; the item text, icon, chip styling and menu colors
     * are refreshed before repaint. With the system property gamestats.testMode set to "true", no
     * user message is shown.
     */
    public void toggleTheme() {
        GameStatsTheme theme = GameStatsTheme.getInstance();
        boolean isDarkTheme = theme.toggleTheme();

        menu4D.setText("Theme: " + (isDarkTheme ? "Dunkel" : "Hell"));

        updateThemeIcon();
        refreshStatusLabelStyling();
        refreshMenuColors();
        revalidate();
        repaint();

        if (!"true".equals(System.getProperty("gamestats.testMode"))) {
            showToggleMessage("Theme", isDarkTheme ? "Dunkel" : "Hell");
        }
    }

    /**
     * Draws a 16-pixel icon: the dark theme gets a moon by laying a darker oval at (6, 2, 8, 12)
     * over a pale disc at (2, 2, 12, 12), and the light theme a yellow disc with eight rays.
     */
    private void updateThemeIcon() {
        GameStatsTheme theme = GameStatsTheme.getInstance();
        boolean isDarkTheme = theme.isDarkTheme();

        int iconSize = 16;
        BufferedImage image = new BufferedImage(iconSize, iconSize, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = image.createGraphics();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        if (isDarkTheme) {
            g2.setColor(new Color(200, 200, 255));
            g2.fillOval(2, 2, iconSize - 4, iconSize - 4);
            g2.setColor(new Color(50, 50, 100));
            g2.fillOval(6, 2, iconSize - 8, iconSize - 4);
        } else {
            g2.setColor(new Color(255, 200, 50));
            g2.fillOval(2, 2, iconSize - 4, iconSize - 4);

            g2.setStroke(new BasicStroke(1.5f));
            // Rays every 45 degrees run from radius 6 to radius 10 around the center (8, 8); at
            // angle 0 a ray goes from (14, 8) to (18, 8).
            for (int index = 0; index < 8; index++) {
                double angle = index * Math.PI / 4.0;
                int innerX = iconSize / 2 + (int) (Math.cos(angle) * (iconSize / 2 - 2));
                int innerY = iconSize / 2 + (int) (Math.sin(angle) * (iconSize / 2 - 2));
                int outerX = iconSize / 2 + (int) (Math.cos(angle) * (iconSize / 2 + 2));
                int outerY = iconSize / 2 + (int) (Math.sin(angle) * (iconSize / 2 + 2));
                g2.drawLine(innerX, innerY, outerX, outerY);
            }
        }

        g2.dispose();
        menu4D.setIcon(new ImageIcon(image));
    }

    /**
     * The flag is updated at once on the calling thread, while LED work moves to the event
     * dispatch thread. When enabled, triggerAILED already starts the timer, so the following
     * updateAILED returns at its guard if that timer is running.
     */
    @Override
    public void onCommenterStateChanged(boolean newState) {
        logger.debug("Listener: onCommenterStateChanged received: " + newState);
        isAICommenterEnabled = newState;
        SwingUtilities.invokeLater(() -> {
            if (newState) {
                triggerAILED();
                updateAILED();
            } else {
                removeAILed();
            }
        });
    }

    /**
     * With comments off only the flag changes; with comments on, updateAILED starts a timer only
     * if none runs, and a running timer picks up the new flag on its next tick.
     */
    @Override
    public void onCommenterTimerStateChanged(boolean newState) {
        logger.debug("Listener: onCommenterTimerStateChanged received: " + newState);
        isAICommenterTimerActive = newState;
        if (isAICommenterEnabled) {
            SwingUtilities.invokeLater(this::updateAILED);
        }
    }

    /**
     * Refreshes the mode chip on the event dispatch thread by reading the commenter's current mode
     * again.
     */
    @Override
    public void onCommentModeChanged(String newMode) {
        SwingUtilities.invokeLater(this::updateModeStatusDisplay);
    }

    /**
     * Refreshes the model chip on the event dispatch thread by reading the model id again from the
     * API client logic.
     */
    @Override
    public void onModelChanged(String newModel) {
        SwingUtilities.invokeLater(this::updateModelStatusDisplay);
    }

    /**
     * Builds a read-only styled text pane of entries, each a bold red quote followed by plain
     * commentary, and shows it in a scroll pane inside a modal information dialog sized by the
     * profile.
     */
    public void showAnnalenaDisclaimer() {
        JTextPane textPane = new JTextPane();
        textPane.setEditable(false);

        // Reuses the pane's default style when it exists, otherwise creates it, so the quote style
        // has a parent to inherit from.
        Style defaultStyle = textPane.getStyle("default");
        if (defaultStyle == null) {
            defaultStyle = textPane.addStyle("default", null);
        }

        // The quote style inherits everything from the default style and only adds bold and red.
        Style boldRedStyle = textPane.addStyle("quote", defaultStyle);
        StyleConstants.setBold(boldRedStyle, true);
        StyleConstants.setForeground(boldRedStyle, Color.RED);
        StyledDocument doc = textPane.getStyledDocument();

        // Every insert appends at the current document length, so entries appear in call order; a
        // BadLocationException stops at the failing insert, and the dialog still shows the text
        // inserted up to that point.
        try {
            doc.insertString(doc.getLength(), "Vollständige Sammlung: \"Seltsamkeiten\" in Zitaten und Momenten von Annalena Baerbock\n", defaultStyle);
            doc.insertString(doc.getLength(), "\"Wir brauchen offene Grenzen für alle Flüchtlinge – Humanität geht vor.\"", boldRedStyle);
            doc.insertString(doc.getLength(), " - Baerbock forderte liberale Migrationspolitik, plädierte später für Kontrollen. „Wir müssen die Grenzen schützen, um irreguläre Migration zu stoppen.“ (Parteitag der Grünen, 15. Juni 2019; Grüne.de) Später: (Interview mit Welt, 12. September 2022; Die Welt) Dies wurde als Wählerfang-Manöver gesehen.\n\n", defaultStyle);
            doc.insertString(doc.getLength(), "\"Wir schalten die Atommeiler ab, um die Energiewende voranzutreiben und die Klimaziele zu erreichen.\"", boldRedStyle);
            doc.insertString(doc.getLength(), " - Als Grünen-Politikerin plädierte Baerbock für den Atomausstieg, relativierte das aber 2022 angesichts der Energiekrise. Später: „Wir brauchen die Atommeiler vorübergehend, um die Energiewende zu sichern und Russland zu entmachten.“ (ARD-Sommerinterview, 28. Juli 2019; ARD) Der Widerspruch nährte Vorwürfe der Opportunismus.\n\n", defaultStyle);
            doc.insertString(doc.getLength(), "\"Bildung ist der Schlüssel zur Zukunft – jeder muss Zugang haben.\"", boldRedStyle);
            doc.insertString(doc.getLength(), " - Baerbock lobte Bildung, kritisierte das System später. Später: „Bildung ist zu teuer für viele Familien – das System versagt.“ (Bildungsrede, 10. März 2020; Bildungsministerium) Der Pessimismuswechsel irritierte Pädagogen.\n\n", defaultStyle);
            doc.insertString(doc.getLength(), "\"Ein Nazi ist Ministerpräsident geworden – das ist ein Schlag ins Gesicht unserer Demokratie.\"", boldRedStyle);
            doc.insertString(doc.getLength(), " - In der ZDF-Sendung \"Markus Lanz\" diskutierte Baerbock die Bedrohung der Demokratie durch Rechtsextremismus, bezog sich auf die umstrittene Wahl in Thüringen, bei der AfD-Politiker Björn Höcke eine Rolle spielte und FDP-Mann Thomas Kemmerich mit AfD-Stimmen Ministerpräsident wurde – was sie pauschal als \"Nazi-Wahl\" kritisierte. (ZDF-Sendung \"Markus Lanz\", 19. August 2020) Die Aussage irritierte, da sie Kemmerich direkt diffamierte und zu Vorwürfen der Hetze führte; Baerbock relativierte später, es gehe um den \"Geist\" der Wahl.\n\n", defaultStyle);
            doc.insertString(doc.getLength(), "\"Der Klimawandel ist die größte Bedrohung für die Menschheit – wir müssen jetzt handeln.\"", boldRedStyle);
            doc.insertString(doc.getLength(), " - In einer Klimarede warnte Baerbock vor dem Klimawandel, sah ihn später positiv. Später: „Der Klimawandel ist eine Chance für Deutschland, grüne Technologien zu entwickeln.“ (Rede auf der UN-Klimakonferenz, 23. September 2020; UN.org) Der Optimismuswechsel wurde als realitätsfern kritisiert.\n\n", defaultStyle);
            doc.insertString(doc.getLength(), "\"Die Grünen sind die Partei der Wirtschaftswende – mit nachhaltigem Wachstum.\"", boldRedStyle);
            doc.insertString(doc.getLength(), " - Als Kandidatin versprach Baerbock wirtschaftlichen Aufschwung, relativierte das später. Später: „Die Wirtschaftswende bedeutet weniger Wachstum, mehr Qualität.“ (Wahlkampfveranstaltung, 20. April 2021; Grüne.de) Ökonomen kritisierten die Inkonsistenz.\n\n", defaultStyle);
            doc.insertString(doc.getLength(), "\"Ich bin eine Feministin, die für echte Gleichberechtigung kämpft – ohne Kompromisse.\"", boldRedStyle);
            doc.insertString(doc.getLength(), " - Baerbock profilierte sich als radikale Feministin, milderte das aber in späteren Debatten. Später: „Ich bin keine radikale Feministin, sondern eine moderate, die Brücken baut.“ (Frauenpolitische Rede, 8. März 2021; Grünen-Pressemitteilung) Später: (Interview mit Stern, 20. Mai 2021; Stern) Kritiker sahen darin Wahlkampf-Taktik.\n\n", defaultStyle);
            doc.insertString(doc.getLength(), "\"Ich habe einen Master-Abschluss von der LSE in Völkerrecht – das war eine intensive Zeit, die mich geprägt hat.\"", boldRedStyle);
            doc.insertString(doc.getLength(), " - Während des Wahlkampfs 2021 wurde Baerbocks CV kritisiert, da sie ihren Abschluss an der London School of Economics (LSE) als \"Master of Arts in Public International Law\" darstellte, was irreführend war – es handelte sich um einen unvollständigen Abschluss ohne formale Master-Prüfung. In einer Stellungnahme räumte sie \"Ungenauigkeiten\" ein. (Wahlkampf-Lebenslauf und Pressemitteilung der Grünen, Mai 2021; später korrigiert per Correctiv-Faktencheck) Correctiv urteilte: \"Größtenteils falsch\" – der Vorfall nährte Vorwürfe der Täuschung und führte zu mehreren CV-Änderungen.\n\n", defaultStyle);
            doc.insertString(doc.getLength(), "\"Ich habe das Buch nicht gelesen, aber es ist ein gutes Buch, das meine Visionen widerspiegelt.\"", boldRedStyle);
            doc.insertString(doc.getLength(), " - Im Wahlkampf wurde Baerbock zu Inhalten ihres Buches \"Jetzt\" befragt, räumte aber ein, es nicht vollständig gelesen zu haben. (Interview mit Deutschlandfunk, 12. Juni 2021; Deutschlandfunk) Dies führte zu Spott über mangelnde Vorbereitung und Glaubwürdigkeit.\n\n", defaultStyle);
            doc.insertString(doc.getLength(), "\"Wenn man sich von anderen treiben lässt, ist man ein Fähnchen im Wind – ich habe das nicht getan, aber ein Quellenverzeichnis wäre besser gewesen.\"", boldRedStyle);
            doc.insertString(doc.getLength(), " - Im Vorfeld der Bundestagswahl 2021 geriet Baerbocks Buch \"Jetzt. Die Grünen – eine Partei für die Zukunft\" in die Kritik, als Plagiatsjäger über 100 unmarkierte Übernahmen aus fremden Quellen entdeckten, darunter Texte der Bundeszentrale für politische Bildung und Studien der Agora Energiewende. Baerbock reagierte in einem Interview auf die Vorwürfe und räumte Fehler ein, betonte aber, es handle sich um \"Zitate ohne Anführungszeichen\". (Interview mit dem Handelsblatt, 1. Juli 2021) Dies führte zu einem massiven Ausverkauf des Buches und Debatten über ihre Glaubwürdigkeit als Kanzlerkandidatin.\n\n", defaultStyle);
            doc.insertString(doc.getLength(), "\"Die Demokratie ist in Gefahr durch Rechtspopulismus – wir müssen wachen.\"", boldRedStyle);
            doc.insertString(doc.getLength(), " - Baerbock warnte vor Populismus, bagatellisierte ihn später. Später: „Die Demokratie ist stark genug, um Populismus zu bekämpfen – ohne Panik.“ (Parteitag, 9. Oktober 2021; Grüne.de) Dies wurde als Beruhigungstaktik gesehen.\n\n", defaultStyle);
            doc.insertString(doc.getLength(), "\"Kommunen versorgen sich mit erneuerbaren Energieren – das ist der Schlüssel zur Unabhängigkeit.\"", boldRedStyle);
            doc.insertString(doc.getLength(), " - In einem TV-Interview zur Energiewende plädierte Baerbock für dezentrale Versorgung, stolperte aber über das Wort \"Energien\" und erzeugte einen viralen \"Baerbockismus\". (Interview bei \"Maybrit Illner\", ARD, Herbst 2021; TikTok-Videos zu Versprechern) Der Lapsus wurde als Symbol für mangelnde Vorbereitung verspottet und inspirierte Memes wie \"Energieren für alle\".\n\n", defaultStyle);
            doc.insertString(doc.getLength(), "\"Wir müssen die Ukraine mit Waffen unterstützen, damit sie sich wehren kann – das ist unsere moralische Pflicht.\"", boldRedStyle);
            doc.insertString(doc.getLength(), " - Im Kontext des russischen Einmarschs in die Ukraine forderte Baerbock in einer Bundestagsdebatte eine starke militärische Unterstützung, betonte aber später die Priorität der Diplomatie. Später: „Die Ukraine braucht keine Waffen, sondern Diplomatie und Verhandlungen.\" (Bundestagsdebatte, 27. Januar 2022; tagesschau.de) Später: (Interview mit ZDF, 15. März 2022; FAZ) Dieser Umschwung wurde als Positionswechsel kritisiert.\n\n", defaultStyle);
            doc.insertString(doc.getLength(), "\"Russland ist ein Partner, mit dem wir zusammenarbeiten müssen – für Energie und Sicherheit.\"", boldRedStyle);
            doc.insertString(doc.getLength(), " - Vor dem Ukraine-Krieg sah Baerbock Russland kooperativ, änderte das radikal danach. Später: „Russland ist ein Aggressor, der isoliert werden muss – Sanktionen sind unvermeidbar.“ (Interview mit ARD, 5. Februar 2022; ARD) Der schnelle Wandel wurde als naiv empfunden.\n\n", defaultStyle);
            doc.insertString(doc.getLength(), "\"Wir müssen die Ukraine mit allem unterstützen, was wir haben – Waffen, Geld, Moral.\"", boldRedStyle);
            doc.insertString(doc.getLength(), " - Baerbock versprach volle Unterstützung, zweifelte später. Später: „Die Unterstützung der Ukraine kostet uns zu viel – wir brauchen eine Debatte.“ (Pressekonferenz, 5. April 2022; Auswärtiges Amt) Wähler warfen Inkonsequenz vor.\n\n", defaultStyle);
            doc.insertString(doc.getLength(), "\"Die NATO ist veraltet – wir brauchen eine neue europäische Sicherheit.\"", boldRedStyle);
            doc.insertString(doc.getLength(), " - Vor dem NATO-Gipfel kritisierte Baerbock die Allianz, lobte sie danach. Später: „Die NATO ist unverzichtbar – für unsere Freiheit.“ (Interview mit Euronews, 15. Juni 2022; Euronews) Der Flip-Flop wurde als opportunistisch verspottet.\n\n", defaultStyle);
            doc.insertString(doc.getLength(), "\"Wir werden die Sanktionen beibehalten, egal, was meine deutschen Wähler denken – für die Ukraine und unsere Werte.\"", boldRedStyle);
            doc.insertString(doc.getLength(), " - Auf dem informellen EU-Außenministertreffen in Prag betonte Baerbock die Notwendigkeit, Sanktionen gegen Russland trotz wirtschaftlicher Belastung für Deutschland aufrechtzuerhalten – ein Satz, der als Abkehr von Wählerinteressen wahrgenommen wurde. (EU-Außenministertreffen Prag, 31. August 2022; Faktencheck tagesschau.de) Die Grünen relativierten es als \"aus dem Kontext gerissen\", doch es entfachte eine Debatte über Elitenarroganz und wurde von Sahra Wagenknecht instrumentalisiert.\n\n", defaultStyle);
            doc.insertString(doc.getLength(), "\"Wird die Ukraine sicher sein, solange Putin an der Macht ist? Wenn er sich nicht um 360 Grad ändert: nein.\"", boldRedStyle);
            doc.insertString(doc.getLength(), " - Auf der Münchner Sicherheitskonferenz beantwortete Baerbock eine Frage zur Sicherheit der Ukraine unter Putin mit einem mathematisch absurdem Bild (360 Grad = volle Drehung zurück zum Ausgangspunkt). (Münchner Sicherheitskonferenz, 18. Februar 2023; Exxpress.at) Der Versprecher wurde als Symbol für konzeptionelle Schwächen verspottet und zu Memes wie \"Putin dreht sich im Kreis\" führte.\n\n", defaultStyle);
            doc.insertString(doc.getLength(), "\"South Africa's path to freedom has been a bacon of hope, inspiring men and women around the world.\"", boldRedStyle);
            doc.insertString(doc.getLength(), " - Während eines offiziellen Besuchs in Pretoria lobte Baerbock in einer Rede auf Englisch den anti-apartheid-Kampf Südafrikas als Vorbild für globale Klimakooperation, verwechselte aber \"beacon\" (Leuchtfeuer) mit \"bacon\" (Speck). (Rede in Pretoria, 27. Juni 2023; Berliner Zeitung) Der \"Speck der Hoffnung\" ging viral, löste Lacher aus und inspirierte Merchandise wie T-Shirts – ein Klassiker unter ihren Verbalpatzern.\n\n", defaultStyle);
            doc.insertString(doc.getLength(), "\"Über 560 Tage sinnlose Schrecken und Leid – ein Krieg, den niemand will, außer Putins Russland.\"", boldRedStyle);
            doc.insertString(doc.getLength(), " - Bei ihrem vierten Ukraine-Besuch sprach Baerbock in einer Pressekonferenz über die Dauer des russischen Angriffskriegs, vergriff sich aber massiv in der Zählung (der Krieg dauerte zu diesem Zeitpunkt ca. 560 Tage seit 24. Februar 2022). (Pressekonferenz in Kiew, 11. September 2023; AFP-Faktencheck) Der Fehler (korrekt wären ~565 Tage gewesen, aber \"über 560\" klang übertrieben) wurde als peinlicher Ausrutscher kritisiert und zu Spott über ihre Präzision führte.\n\n", defaultStyle);
            doc.insertString(doc.getLength(), "\"Sie können sich selbst etwas vormachen, nicht aber der Welt, nicht den 1,3 Milliarden Menschen in Europa.\"", boldRedStyle);
            doc.insertString(doc.getLength(), " - In ihrer Rede zum OSZE-Ministertreffen auf Malta warnte Baerbock vor russischer Desinformation und nannte fälschlicherweise 1,3 Milliarden Menschen für Europa (korrekt: ca. 750 Mio.; OSZE-Region hat ca. 1,15 Mrd., aber sie sagte \"Europa\"). (OSZE-Rede Malta, 5. Dezember 2024; Auswärtiges Amt, korrigiert von dpa) DPA und ZDF änderten das Zitat stillschweigend zu \"OSZE-Region\", was Kritik an Medien-Schutz für Baerbock auslöste.\n\n", defaultStyle);
            doc.insertString(doc.getLength(), "\"Nicht für den Himmel, sondern um uns vor der Hölle zu bewahren – das ist der Geist der UN.\"", boldRedStyle);
            doc.insertString(doc.getLength(), " - Als Präsidentin der UN-Generalversammlung zitierte Baerbock den ehemaligen UN-Generalsekretär Dag Hammarskjöld in einer Rede zu globalen Krisen (Ukraine, Klimawandel), was als moralischer Anspruch ohne Substanz empfunden wurde, da ihre Politik (z. B. Waffenlieferungen) widersprüchlich wirkte. (UN-Generalversammlung, Girls' Speak Out, 10. Oktober 2025; News.de) Social-Media-Nutzer warfen Doppelmoral vor, da das Zitat inmitten anhaltender Konflikte zynisch klang.\n\n", defaultStyle);
            doc.insertString(doc.getLength(), "\"This quote is not a quote I ever gave – ich habe das nie gesagt.\"", boldRedStyle);
            doc.insertString(doc.getLength(), " - Bei ihrer ersten Pressekonferenz als Präsidentin der 80. UN-Generalversammlung wurde Baerbock von einem arabischen Journalisten zu einem früheren Statement befragt, in dem sie israelische Angriffe auf Zivilisten in Gaza als \"notwendig\" bezeichnet hatte (aus ihrer Zeit als Außenministerin). Sie leugnete das Zitat kategorisch, obwohl es dokumentiert ist, was als Versuch der Vertuschung wahrgenommen wurde und zu Vorwürfen der Unehrlichkeit führte. (Pressekonferenz UN New York, 11. September 2025; Middle East Eye) Der Vorfall ging viral und wurde als \"erster Lügner-Tag\" verspottet, was ihre Glaubwürdigkeit sofort untergrub.\n\n", defaultStyle);
            doc.insertString(doc.getLength(), "\"Deutschlands nackte Regierung muss jetzt handeln – oh, warte, new, nicht naked!\"", boldRedStyle);
            doc.insertString(doc.getLength(), " - In einem privaten Instagram-Video, das versehentlich öffentlich wurde, reflektierte Baerbock über die neue deutsche Regierung und vergriff sich peinlich auf Englisch: Statt \"new government\" sagte sie \"nackte Regierung\" (naked government). Das Video zeigte sie entspannt zu Hause, was den Kontrast zu ihrer diplomatischen Rolle verstärkte und Spott über ihre Sprachkenntnisse auslöste. (Instagram-Video, 5. September 2025; Kettner-Edelmetalle) Es wurde als Symbol für mangelnde Professionalität geteilt und zu Memes mit Nacktheit-Motiven führte.\n\n", defaultStyle);
            doc.insertString(doc.getLength(), "\"Exzellenzen, bitte setzen Sie sich – klingelingeling! – wir beginnen jetzt!\"", boldRedStyle);
            doc.insertString(doc.getLength(), " - Während der Eröffnungsdebatte der 80. Generalversammlung scheiterte Baerbock als Präsidentin daran, für Ordnung zu sorgen – sie hämmerte vier Minuten lang mit dem Gavel, klingelte und bat um Ruhe, während Delegierte weiter plauderten. Sie fuhr frustriert fort, ohne dass der Saal sich setzte, was als Inkompetenz in der Moderation kritisiert wurde. (UN-Generalversammlung Debatte, 23. September 2025; BILD via X-Video) Der Clip wurde als \"Platzanweiserin Baerbock\" viral und kontrastierte mit ihrem Anspruch auf Reformen.\n\n", defaultStyle);
            doc.insertString(doc.getLength(), "\"Well, even presidents need a backup plan – or a better screen.\"", boldRedStyle);
            doc.insertString(doc.getLength(), " - Bei Trumps Rede zur UN-Vollversammlung fiel der Teleprompter aus, was zu zwei Pannen führte (u. a. falsche Betonung von \"Iran\"). Baerbock, die die Sitzung leitete, kommentierte das mit spitzer Zunge auf Englisch, was als unprofessionell und herablassend empfunden wurde – besonders da sie selbst für Gaffes bekannt ist. (UN-Vollversammlung, 23. September 2025; YouTube via Instagram-Reel) US-Medien warfen ihr Doppelmoral vor, und es nährte Debatten über ihre Arroganz.\n\n", defaultStyle);
            doc.insertString(doc.getLength(), "\"Endlich Football gucken, um runterzukommen – warte, Fußball, meine ich!\"", boldRedStyle);
            doc.insertString(doc.getLength(), " - In einem Video, in dem Baerbock ihre \"Entspannung nach einer harten Woche\" zeigte (Fußball schauen), vergriff sie sich auf Deutsch und sagte \"Football\" statt \"Fußball\", was zu Lacher und Kritik an ihrer Banalität führte – vor dem Hintergrund globaler Krisen. (Instagram-Video, 2. Oktober 2025; news.de) Der Clip wurde als \"peinliche PR\" verspottet und verstärkte Vorwürfe, sie inszeniere sich unpassend.\n\n", defaultStyle);
            doc.insertString(doc.getLength(), "\"Meine Prioritäten? Keine Reden länger als drei Minuten – das spart Zeit für echte Arbeit.\"", boldRedStyle);
            doc.insertString(doc.getLength(), " - Baerbock führte als Präsidentin eine Regel ein, dass Reden maximal drei Minuten dauern dürfen, was von Russlands Ständiger Vertreter Nebenzya als \"clumsy\" und \"offensive\" kritisiert wurde – er bezog sich auf ihre \"historischen\" Gaffes wie die 360-Grad-Wende. (EU-Kollegen-Meeting, zitiert von Nebenzya, 19. September 2025; Slavyangrad via X) Die Regel wurde als autoritär empfunden und führte zu Boykott-Drohungen.\n\n", defaultStyle);

        } catch (BadLocationException e) {
            logger.error("Fehler beim Erstellen des formatierten Textes", e);
        }

        // The scroll pane's preferred size comes from getDialogDimension, so long text scrolls
        // inside a 600x450, 800x600 or 1600x1200 area depending on the profile.
        JScrollPane scrollPane = new JScrollPane(textPane);
        scrollPane.setPreferredSize(getDialogDimension());
        JOptionPane.showMessageDialog(null, scrollPane, "Disclaimer Annalena Baerbock Zitate", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Walks interfaces in the order the platform returns them, skipping loopback and down ones,
     * and returns the first non-loopback IPv4 address that passes the prefix check; returns null
     * when nothing matches or enumeration throws.
     */
    private String getLocalIPv4Address() {
        try {
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            while (networkInterfaces.hasMoreElements()) {
                NetworkInterface networkInterface = networkInterfaces.nextElement();
                if (networkInterface.isLoopback() || !networkInterface.isUp()) {
                    continue;
                }

                Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress address = addresses.nextElement();
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        String ip = address.getHostAddress();
                        // addresses starting with "169." (link-local range) are skipped
                        if (!ip.startsWith("169.")) {
                            return ip;
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.warn("Fehler beim Ermitteln der lokalen IP", e);
        }
        return null;
    }

    /**
     * Adds or replaces the single server status label and adds the container to the bar on first
     * use. The label is sized to its measured width; on UHD its font is boosted to bold with at
     * least 20 points and the sizing repeated, since the width depends on the font.
     */
    public void addServerStatusLabel(JLabel serverStatusLabelRef) {
        configureServerStatusLabel(serverStatusLabelRef);

        if (isUhdResolution()) {
            int boostedFontSize = Math.max(ResolutionManager.getInstance().getFontSize() + 2, 20);
            Font baseFont = serverStatusLabelRef.getFont();
            if (baseFont != null) {
                serverStatusLabelRef.setFont(baseFont.deriveFont(Font.BOLD, boostedFontSize));
            }
            configureServerStatusLabel(serverStatusLabelRef);
        }

        // Success color on a transparent label, so the container's rounded fill shows behind the
        // text.
        serverStatusLabelRef.setForeground(GameStatsTheme.getInstance().getSuccessColor());
        serverStatusLabelRef.setOpaque(false);

        // Removes the previous label first so repeated calls never show two labels.
        if (this.serverStatusLabelRef != null) {
            serverStatusContainer.remove(this.serverStatusLabelRef);
        }
        this.serverStatusLabelRef = serverStatusLabelRef;
        serverStatusContainer.add(this.serverStatusLabelRef);

        // The container is added to the bar only once; being appended after the chips, it lands at
        // the right end.
        boolean alreadyAdded = false;
        for (var component : getComponents()) {
            if (component == serverStatusContainer) {
                alreadyAdded = true;
                break;
            }
        }

        if (!alreadyAdded) {
            add(serverStatusContainer);
        }

        refreshServerStatusContainerSize();
        revalidate();
        repaint();
    }

    /**
     * Pins all three sizes to the measured width and the profile height, so the bar's layout can
     * neither stretch nor squeeze the label.
     */
    private void configureServerStatusLabel(JLabel serverStatusLabelRef) {
        serverStatusLabelRef.setBorder(null);
        serverStatusLabelRef.setHorizontalAlignment(SwingConstants.LEFT);
        serverStatusLabelRef.setVerticalAlignment(SwingConstants.CENTER);
        serverStatusLabelRef.setIconTextGap(isUhdResolution() ? 2 : 1);

        int width = measureServerStatusWidth(serverStatusLabelRef);
        int height = getServerStatusHeight();
        Dimension exactSize = new Dimension(width, height);
        serverStatusLabelRef.setPreferredSize(exactSize);
        serverStatusLabelRef.setMinimumSize(exactSize);
        serverStatusLabelRef.setMaximumSize(exactSize);
    }

    /**
     * Measures with a throwaway label that copies text, icon, font, border and gap, then clamps
     * the preferred width to 96 up to the profile maximum. Example: preferred 300 on UHD gives
     * 270, and preferred 50 gives 96.
     */
    private int measureServerStatusWidth(JLabel serverStatusLabelRef) {
        JLabel measurer = new JLabel(serverStatusLabelRef.getText(), serverStatusLabelRef.getIcon(), SwingConstants.LEFT);
        measurer.setFont(serverStatusLabelRef.getFont());
        measurer.setBorder(serverStatusLabelRef.getBorder());
        measurer.setIconTextGap(serverStatusLabelRef.getIconTextGap());
        Dimension preferred = measurer.getPreferredSize();
        int minWidth = 96;
        int maxWidth = getServerStatusWidth();
        return Math.max(minWidth, Math.min(preferred.width, maxWidth));
    }

    /**
     * Panel that paints a translucent rounded pill in the theme's success color behind its
     * children, filled at alpha 34 and outlined at alpha 104; it is non-opaque, so the bar's
     * gradient shows through the fill.
     */
    private JPanel createServerStatusContainer() {
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 1, 0)) {
            @Override
            protected void paintComponent(Graphics graphics) {
                Graphics2D g2 = (Graphics2D) graphics.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                GameStatsTheme theme = GameStatsTheme.getInstance();
                // The arc is the height minus 4 but at least 16: height 32 gives 28, and height 20
                // gives 16.
                int arc = Math.max(16, getHeight() - 4);
                g2.setColor(withAlpha(theme.getSuccessColor(), 34));
                g2.fillRoundRect(0, 0, getWidth(), getHeight(), arc, arc);
                g2.setColor(withAlpha(theme.getSuccessColor(), 104));
                // Drawing one pixel short of width and height keeps the outline inside the panel.
                g2.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, arc, arc);
                g2.dispose();
                super.paintComponent(graphics);
            }
        };
        panel.setOpaque(false);
        panel.setBorder(BorderFactory.createEmptyBorder(1, 4, 1, 4));
        panel.setAlignmentY(Component.CENTER_ALIGNMENT);
        return panel;
    }

    /**
     * Puts the indicator at the wanted position among the container's children: an existing child
     * is moved with the index clamped to the last slot, otherwise it is inserted with the index
     * clamped to the child count. Example: desired index 0 with two children moves or inserts it
     * first.
     */
    private void ensureIndicatorPresent(JLabel indicatorLabel, int desiredIndex) {
        if (indicatorLabel == null) {
            return;
        }

        if (indicatorLabel.getParent() == serverStatusContainer) {
            serverStatusContainer.setComponentZOrder(indicatorLabel, Math.max(0, Math.min(desiredIndex, serverStatusContainer.getComponentCount() - 1)));
            return;
        }

        serverStatusContainer.add(indicatorLabel, Math.max(0, Math.min(desiredIndex, serverStatusContainer.getComponentCount())));
    }

    /**
     * Pins the container to its layout's preferred width and the profile height; must run after
     * every add or remove of a child so the pill fits its content.
     */
    private void refreshServerStatusContainerSize() {
        var layout = serverStatusContainer.getLayout();
        int width = Math.max(0, layout != null
            ? layout.preferredLayoutSize(serverStatusContainer).width
            : serverStatusContainer.getPreferredSize().width);
        int height = getServerStatusHeight();
        Dimension exactSize = new Dimension(width, height);
        serverStatusContainer.setPreferredSize(exactSize);
        serverStatusContainer.setMinimumSize(exactSize);
        serverStatusContainer.setMaximumSize(exactSize);
    }

    /**
     * Height of the status pill and of the server status label: 20 on compact, 32 on UHD, 24
     * otherwise.
     */
    private int getServerStatusHeight() {
        ResolutionProfile profile = ResolutionManager.getInstance().getCurrentProfile();
        return switch (profile) {
            case COMPACT_1600x900 -> 20;
            case UHD_3840x2160 -> 32;
            default -> 24;
        };
    }

    /**
     * Decides the bold font boost for chips and the server label and the wider icon-text gap.
     */
    private boolean isUhdResolution() {
        return ResolutionManager.getInstance().getCurrentProfile() == ResolutionProfile.UHD_3840x2160;
    }

    /**
     * Preferred size for the quote dialog's scroll pane per profile.
     */
    private Dimension getDialogDimension() {
        ResolutionProfile profile = ResolutionManager.getInstance().getCurrentProfile();
        return switch (profile) {
            case COMPACT_1600x900 -> new Dimension(600, 450);
            case UHD_3840x2160 -> new Dimension(1600, 1200);
            default -> new Dimension(800, 600);
        };
    }
}
