/*
 * Shows a row of up to seven player cards. Each card is a custom label that paints a rounded card,
 * a photo scaled to the current resolution profile, an HTML name and score, and corner badges for
 * having left, paying the meal, dealing and dealing next. The panel is a lazily created singleton
 * and has no data until setModelAndController stores the model. After that,
 * aktualisierePlatzierung reads the sheet's sorted results and fills the cards in that order.
 * Right-clicking a card toggles the sheet's left marking after a confirmation, and left-clicking
 * asks whether that player pays the meal, then passes the answer to the controller.
 */
package view;

import controller.ControllerInterface;
import controller.TableLogic;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import model.ModelInterface;
import model.Sheet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import util.DealerPatternUtil;
import util.PlatzierungFileManager;
import util.PlatzierungLogic;
import util.PlatzierungUtil;
import util.PlayerImageLoader;
import util.ui.GameStatsTheme;
import util.ui.ResolutionManager;
import util.ui.ResolutionManager.ResolutionProfile;

/**
 * Singleton panel whose arrays picLabel, icon, url and spielerNamen each have seven slots, one per
 * card. The constructor is private, so getInstance is the only way to obtain it.
 * handlePlayerLeftToggle, setModelAndController and internalReRender post work to the event
 * dispatch thread with invokeLater.
 */
public final class Platzierung extends JPanel{
    private static final Logger logger = LoggerFactory.getLogger(Platzierung.class);
    /**
     * Created on the first getInstance call, which is synchronized on the class, so two threads
     * cannot build two panels.
     */
    private static Platzierung instance = null;

    static final long serialVersionUID = 43345L;

    /**
     * Queried each time a card or badge is painted and each time label HTML is built, so a switch
     * between dark and light theme shows up on the next repaint or refresh without rebuilding the
     * cards.
     */
    private final GameStatsTheme theme = GameStatsTheme.getInstance();
    /**
     * Fallback name used when no model, sheet or header is available. The model is still null
     * while the constructor runs, so every card starts with this name until names are read again.
     */
    private static final String PLAYER_LOOKUP = "Unknown";

    /**
     * File names of the four marker images. The constructor resolves them below RESOURCE_BASE_PATH
     * and wraps them into img tags for PlatzierungLogic.
     */
    private static final String EMPTY_ICON_NAME = "leer64px.png";
    private static final String DEALER_ICON_NAME = "geberhand64px.png";
    private static final String PLAYER_ONLY_ICON_NAME = "yes64px.png";
    private static final String NEXT_DEALER_ICON_NAME = "geberhand2_64px.png";
    private static final String RESOURCE_BASE_PATH = "resources/pics/";
    /**
     * Full class-path resource, loaded lazily and shown as the icon of the left-marking
     * confirmation dialog; the badge on the card itself is drawn in code.
     */
    private static final String PLAYER_LEFT_OVERLAY_PATH = "resources/pics/player_exit1a.png";
    /**
     * Minimum gap in milliseconds between two accepted left toggles of the same card. For example,
     * a toggle at 10 000 ms blocks any further toggle of that card until 10 400 ms, so a burst of
     * mouse events cannot flip the state twice.
     */
    private static final int PLAYER_LEFT_TOGGLE_DEBOUNCE_MS = 400;

    /**
     * Card labels in display order. initialisiereBilder fills them from header columns 1 to 7,
     * while aktualisierePlatzierung afterwards reuses slot i for the i-th entry of the sorted
     * results.
     */
    private JLabel[] picLabel = new JLabel[7];

    // URLs der Bilder-Dateien in einem Array
    private URL[] url = new URL[7];

    // Bilder-Dateien in einem Array
    private ImageIcon[] icon = new ImageIcon[7];

    /**
     * Class loader of this class, used for the bundled marker images and handed to
     * PlayerImageLoader for player photos.
     */
    private ClassLoader cl = getClass().getClassLoader();

    private Font font, valueFont;

    /**
     * Names read from header columns 1 to 7 in column order, independent of the card order after
     * sorting. The dealer, next-dealer and seat lookups all index into this array.
     */
    private String[] spielerNamen = new String[7];

    /**
     * Result of the sheet's getSortedSpielerResults. Each key, with its value text removed, gives
     * the player name, and the map's iteration order decides which card shows which player.
     */
    private Map<String, Integer> sortedResults;

    public int[] vierSpielerPattern = {1,1,1,1};
    public int[] fünfSpielerPattern = {0,1,1,1,1};
    public int[] sechsSpielerPattern = {0,1,1,0,1,1};
    public int[] siebenSpielerPattern = {0, 1, 0, 1, 0, 1, 1};

    /**
     * Resource URLs of the marker images; a URL is null when neither the file nor the fallback
     * image could be found.
     */
    private final URL emptyIconUrl;
    private final URL dealerOnlyIconUrl;
    private final URL playerOnlyIconUrl;
    private final URL nextDealerIconUrl;
    /**
     * img tags built from the URLs above and passed unchanged to
     * PlatzierungLogic.findSuitableSpielerIcon.
     */
    private final String emptyIconHtml;
    private final String dealerOnlyIconHtml;
    private final String playerOnlyIconHtml;
    private final String nextDealerIconHtml;
    /**
     * Image shown in the meal confirmation dialog of userDialog.
     */
    private final ImageIcon money;
    /**
     * Loaded lazily by their getters and kept once they are loaded.
     */
    private ImageIcon playerLeftOverlayIcon;
    private ImageIcon dealerOverlayIcon;
    private ImageIcon nextDealerOverlayIcon;
    /**
     * Time of the last accepted left toggle per card, in milliseconds. Because each slot starts at
     * zero, the first toggle of each card always passes the debounce check.
     */
    private final long[] lastExitToggleAt = new long[7];

    /**
     * Shared by the four badge labels of every card. The contains override is its only change, so
     * badges still paint normally while their bounds never capture the mouse.
     */
    private static final class OverlayLabel extends JLabel {
        @Override
        public boolean contains(int x, int y) {
            // Overlay inaktiv – Mausereignisse kommen dem Bild-Label zugute.
            return false;
        }
    }

    /**
     * Card component. It paints its own rounded background, lets JLabel paint the photo and HTML
     * text, and places four badge children with absolute bounds over the photo. The exit and meal
     * flags are read from the sheet whenever the name is set, while the dealer, next-dealer and
     * seated-out flags come from setStatusState.
     */
    private final class PlayerImageLabel extends JLabel {
        private String playerName = "";
        /**
         * Position and size of the scaled photo inside the current icon, relative to the icon's
         * top-left corner. An empty rectangle makes computeIconRect use the whole icon.
         */
        private Rectangle renderedImageBounds = new Rectangle();
        private boolean exitMarked;
        private boolean mealSponsor;
        private boolean currentDealer;
        private boolean nextDealer;
        private boolean seatedOut;
        private final JLabel exitOverlayLabel = new OverlayLabel();
        private final JLabel mealOverlayLabel = new OverlayLabel();
        private final JLabel dealerOverlayLabel = new OverlayLabel();
        private final JLabel nextDealerOverlayLabel = new OverlayLabel();
        /**
         * JLabel's constructor calls the overridden setIcon and setText before this class's fields
         * are initialized, while the badge labels are still null. This flag stays false until the
         * badges are added, so updateOverlays returns early during that phase.
         */
        private boolean overlayReady;

        /**
         * The layout is null so that the badge children keep the bounds set in updateOverlayLabel.
         * In Swing a lower z-order index is painted on top, so the exit badge covers the meal
         * badge, which in turn covers the dealer badges wherever they overlap.
         */
        private PlayerImageLabel(Icon icon) {
            super(icon);
            this.overlayReady = false;
            setLayout(null);
            setOpaque(false);
            setHorizontalAlignment(SwingConstants.CENTER);
            setVerticalAlignment(SwingConstants.TOP);
            setHorizontalTextPosition(SwingConstants.CENTER);
            setVerticalTextPosition(SwingConstants.BOTTOM);
            // Padding and preferred size are read from the resolution profile once per card. A
            // profile change therefore needs new cards, as built by initialisiereBilder, to affect
            // them.
            setIconTextGap(getTextGap());
            setBorder(BorderFactory.createEmptyBorder(getCardInnerPadding(), getCardInnerPadding(),
                    getCardBottomPadding(), getCardInnerPadding()));
            setPreferredSize(getPlayerCardDimension());
            prepareOverlayLabel(exitOverlayLabel);
            prepareOverlayLabel(mealOverlayLabel);
            prepareOverlayLabel(dealerOverlayLabel);
            prepareOverlayLabel(nextDealerOverlayLabel);
            add(exitOverlayLabel);
            add(mealOverlayLabel);
            add(dealerOverlayLabel);
            add(nextDealerOverlayLabel);
            setComponentZOrder(exitOverlayLabel, 0);
            setComponentZOrder(mealOverlayLabel, 1);
            setComponentZOrder(dealerOverlayLabel, 2);
            setComponentZOrder(nextDealerOverlayLabel, 3);
            this.overlayReady = true;
            updateOverlays();
        }

        /**
         * Paints the card body on a copy of the graphics so the antialias hint and gradient paint
         * do not leak into JLabel's painting, then lets super paint the icon and HTML text on top.
         * The order is: shadow strip, gradient fill shortened by the shadow offset, outline,
         * seated-out veil and frame, and a separator above the text area.
         */
        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            int arc = getCardArc();
            // The offset is zero in the compact and default profiles, so the shadow is drawn only
            // in the UHD profile, where it is one pixel.
            int shadowOffset = Math.max(0, getCardShadowOffset());
            Color shadowColor = theme.isDarkTheme()
                    ? new Color(0, 0, 0, 55)
                    : new Color(16, 36, 64, 38);
            Color fillTop = theme.isDarkTheme()
                    ? blend(theme.getBackgroundSecondaryColor(), Color.WHITE, 0.06f)
                    : new Color(255, 255, 255, 244);
            Color fillBottom = theme.isDarkTheme()
                    ? blend(theme.getBackgroundColor(), theme.getPrimaryColor(), 0.08f)
                    : blend(new Color(0xF6F9FC), theme.getPrimaryColor(), 0.06f);

            if (shadowOffset > 0) {
                g2.setColor(shadowColor);
                g2.fillRoundRect(0, shadowOffset, getWidth(), Math.max(0, getHeight() - shadowOffset), arc, arc);
            }

            g2.setPaint(new GradientPaint(0, 0, fillTop, 0, getHeight(), fillBottom));
            g2.fillRoundRect(0, 0, getWidth(), Math.max(0, getHeight() - Math.max(0, shadowOffset)), arc, arc);

            g2.setColor(theme.isDarkTheme() ? new Color(255, 255, 255, 28) : new Color(18, 52, 86, 34));
            g2.drawRoundRect(0, 0, getWidth() - 1, Math.max(0, getHeight() - Math.max(0, shadowOffset) - 1), arc, arc);

            // A seated-out player gets a translucent veil inside the inner padding and a thick
            // rounded frame inset by getStatusFrameInset; the arcs are kept at least 14 and 16 so
            // small profiles still look rounded.
            if (seatedOut) {
                int frameInset = getStatusFrameInset();
                int frameHeight = Math.max(0, getHeight() - (frameInset * 2) - 1);
                int frameWidth = Math.max(0, getWidth() - (frameInset * 2) - 1);

                g2.setColor(theme.isDarkTheme()
                        ? new Color(255, 255, 255, 38)
                        : new Color(18, 52, 86, 58));
                g2.fillRoundRect(
                        getCardInnerPadding(),
                        getCardInnerPadding(),
                        Math.max(0, getWidth() - (getCardInnerPadding() * 2)),
                        Math.max(0, getHeight() - (getCardInnerPadding() * 2)),
                        Math.max(14, arc - 8),
                        Math.max(14, arc - 8)
                );

                Stroke oldStroke = g2.getStroke();
                g2.setStroke(new BasicStroke(getStatusFrameStroke(), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                g2.setColor(theme.isDarkTheme() ? new Color(158, 166, 176, 175) : new Color(118, 131, 148, 170));
                g2.drawRoundRect(frameInset, frameInset, frameWidth, frameHeight, Math.max(16, arc - 4), Math.max(16, arc - 4));
                g2.setStroke(oldStroke);
            }

            // The separator sits one text section above the bottom edge, but never higher than the
            // inner padding plus 8. In the default profile it lands at 378 - 38 = 340, and the
            // floor is 10 + 8 = 18.
            int textSectionHeight = getTextSectionHeight();
            int separatorY = Math.max(getCardInnerPadding() + 8, getHeight() - textSectionHeight);
            g2.setColor(theme.isDarkTheme() ? new Color(255, 255, 255, 20) : new Color(18, 52, 86, 18));
            g2.drawLine(getCardInnerPadding(), separatorY, getWidth() - getCardInnerPadding(), separatorY);
            // Disposed before super.paintComponent, which paints with the original graphics
            // object.
            g2.dispose();

            super.paintComponent(g);
        }

        /**
         * Null becomes an empty string. Each call re-reads the exit and meal states from the
         * sheet, so calling it again after the sheet changes refreshes both badges.
         */
        private void setPlayerName(String playerName) {
            this.playerName = playerName == null ? "" : playerName.trim();
            this.exitMarked = resolveExitState(this.playerName);
            this.mealSponsor = resolveMealSponsorState(this.playerName);
            updateOverlays();
        }

        private String getPlayerName() {
            return playerName;
        }

        /**
         * Calls super.setIcon to bypass the override, then updates the badges once after the image
         * bounds are stored. A null argument clears both the icon and the bounds.
         */
        private void setRenderedPlayerIcon(RenderedPlayerIcon renderedIcon) {
            if (renderedIcon == null) {
                this.renderedImageBounds = new Rectangle();
                super.setIcon(null);
            } else {
                this.renderedImageBounds = new Rectangle(renderedIcon.imageBounds);
                super.setIcon(renderedIcon.icon);
            }
            updateOverlays();
        }

        /**
         * Null is treated as NONE. The repaint is needed because the seated-out flag changes what
         * paintComponent draws, which a badge update alone would not trigger.
         */
        private void setStatusState(PlayerStatusState statusState) {
            PlayerStatusState safeState = statusState != null ? statusState : PlayerStatusState.NONE;
            this.currentDealer = safeState.currentDealer;
            this.nextDealer = safeState.nextDealer;
            this.seatedOut = safeState.seatedOut;
            updateOverlays();
            repaint();
        }

        /**
         * Overrides the value computed in setPlayerName until the next setPlayerName call reads
         * the sheet again.
         */
        private void setExitMarked(boolean exitMarked) {
            this.exitMarked = exitMarked;
            updateOverlays();
        }

        /**
         * Changes to the icon, the text and the layout can all move the computed icon rectangle,
         * so each of these overrides re-places the badges.
         */
        @Override
        public void setIcon(Icon icon) {
            super.setIcon(icon);
            updateOverlays();
        }

        @Override
        public void setText(String text) {
            super.setText(text);
            updateOverlays();
        }

        @Override
        public void doLayout() {
            super.doLayout();
            updateOverlays();
        }

        private void prepareOverlayLabel(JLabel overlayLabel) {
            overlayLabel.setOpaque(false);
            overlayLabel.setFocusable(false);
            overlayLabel.setRequestFocusEnabled(false);
            overlayLabel.setVisible(false);
        }

        /**
         * Places the exit badge at top left, the meal badge at top right, the dealer-done badge at
         * bottom right for the current dealer, and the dealer image at bottom left for the next
         * dealer. All four are positioned relative to the photo rectangle from computeIconRect,
         * not to the card.
         */
        private void updateOverlays() {
            if (!overlayReady) {
                return;
            }

            Rectangle imageBounds = computeIconRect();
            // A zero-sized rectangle occurs while the card has no size yet or has no icon.
            // doLayout calls this method again once the card has been laid out.
            if (imageBounds.width <= 0 || imageBounds.height <= 0) {
                exitOverlayLabel.setVisible(false);
                dealerOverlayLabel.setVisible(false);
                nextDealerOverlayLabel.setVisible(false);
                return;
            }

            updateOverlayLabel(
                    exitOverlayLabel,
                    exitMarked,
                    null,
                    imageBounds,
                    OverlayAnchor.TOP_LEFT,
                    getExitOverlayScale(),
                    getOverlayInset(),
                    true,
                    false,
                    BadgeMotif.PLAYER_LEFT);

            updateOverlayLabel(
                    mealOverlayLabel,
                    mealSponsor,
                    null,
                    imageBounds,
                    OverlayAnchor.TOP_RIGHT,
                    getMealOverlayScale(),
                    getOverlayInset(),
                    false,
                    false,
                    BadgeMotif.MEAL);

            updateOverlayLabel(
                    dealerOverlayLabel,
                    currentDealer,
                    null,
                    imageBounds,
                    OverlayAnchor.BOTTOM_RIGHT,
                    getDealerDoneOverlayScale(),
                    getOverlayInset(),
                    false,
                    false,
                    BadgeMotif.DEALER_DONE);

            // The next-dealer badge draws the image from getDealerOverlayIcon, and only while
            // nextDealer is set. It gets its plate because its anchor is not TOP_LEFT, which sets
            // alwaysRenderBadge.
            updateOverlayLabel(
                    nextDealerOverlayLabel,
                    nextDealer,
                    nextDealer ? getDealerOverlayIcon() : null,
                    imageBounds,
                    OverlayAnchor.BOTTOM_LEFT,
                    getDealerOverlayScale(),
                    getOverlayInset(),
                    false,
                    true,
                    BadgeMotif.NONE);
        }

        /**
         * Sizes and places one badge. Drawn motifs use a 64 by 64 base and image badges use the
         * source size; the base is fitted inside scale times the photo size, then built and
         * anchored to a corner minus the inset. In the default profile, a 208 by 312 photo with
         * exit scale 0.32 gives a target of 67 by 100. The ratio is min(67/64, 100/64) ≈ 1.047,
         * giving 67 by 67, and the badge drawer adds 6 padding per side for 79 by 79.
         */
        private void updateOverlayLabel(JLabel overlayLabel,
                                        boolean active,
                                        ImageIcon sourceIcon,
                                        Rectangle imageBounds,
                                        OverlayAnchor anchor,
                                        double scale,
                                        int inset,
                                        boolean enableBadgeChrome,
                                        boolean positiveIcon,
                                        BadgeMotif fallbackMotif) {
            if (overlayLabel == null) {
                return;
            }

            boolean hasVisibleIcon = active && (fallbackMotif != BadgeMotif.NONE || sourceIcon != null);
            if (!hasVisibleIcon) {
                overlayLabel.setVisible(false);
                return;
            }

            // A drawn motif never reads sourceIcon, so a null source is fine there. For NONE, the
            // check above guarantees sourceIcon is non-null.
            int baseWidth = fallbackMotif != BadgeMotif.NONE ? 64 : sourceIcon.getIconWidth();
            int baseHeight = fallbackMotif != BadgeMotif.NONE ? 64 : sourceIcon.getIconHeight();
            if (baseWidth <= 0 || baseHeight <= 0) {
                overlayLabel.setVisible(false);
                return;
            }

            // Both targets are at least 16 pixels, so a very small photo still gets a readable
            // badge.
            int targetWidth = Math.max(16, (int) Math.round(imageBounds.width * scale));
            int targetHeight = Math.max(16, (int) Math.round(imageBounds.height * scale));
            double ratio = Math.min((double) targetWidth / baseWidth, (double) targetHeight / baseHeight);
            int scaledWidth = Math.max(1, (int) Math.round(baseWidth * ratio));
            int scaledHeight = Math.max(1, (int) Math.round(baseHeight * ratio));
            // True for every anchor except TOP_LEFT, so the bottom-left image badge gets its plate
            // even though its caller passes false.
            boolean alwaysRenderBadge = enableBadgeChrome || anchor != OverlayAnchor.TOP_LEFT;

            ImageIcon scaledIcon;
            switch (fallbackMotif) {
                case MEAL:
                    scaledIcon = createMealSponsorBadgeIcon(scaledWidth, scaledHeight);
                    break;
                case PLAYER_LEFT:
                    scaledIcon = createPlayerLeftBadgeIcon(scaledWidth, scaledHeight);
                    break;
                case DEALER_DONE:
                    scaledIcon = createDealerDoneBadgeIcon(scaledWidth, scaledHeight);
                    break;
                case NONE:
                default:
                    scaledIcon = createOverlayBadgeIcon(
                            sourceIcon,
                            scaledWidth,
                            scaledHeight,
                            alwaysRenderBadge,
                            positiveIcon);
                    break;
            }
            overlayLabel.setIcon(scaledIcon);

            // The badge drawers add padding and a 24-pixel minimum, so the bounds use the built
            // icon's size. The scaled size applies only when no icon was produced.
            int overlayWidth = scaledIcon != null ? scaledIcon.getIconWidth() : scaledWidth;
            int overlayHeight = scaledIcon != null ? scaledIcon.getIconHeight() : scaledHeight;
            int overlayX = imageBounds.x + inset;
            int overlayY = imageBounds.y + inset;

            // Example for BOTTOM_RIGHT: a photo at x 20, y 10, sized 208 by 312, with a 79-pixel
            // badge and inset 6, gives x = 20 + 208 - 79 - 6 = 143 and y = 10 + 312 - 79 - 6 =
            // 237.
            switch (anchor) {
                case BOTTOM_LEFT:
                    overlayX = imageBounds.x + inset;
                    overlayY = imageBounds.y + imageBounds.height - overlayHeight - inset;
                    break;
                case BOTTOM_RIGHT:
                    overlayX = imageBounds.x + imageBounds.width - overlayWidth - inset;
                    overlayY = imageBounds.y + imageBounds.height - overlayHeight - inset;
                    break;
                case TOP_RIGHT:
                    overlayX = imageBounds.x + imageBounds.width - overlayWidth - inset;
                    overlayY = imageBounds.y + inset;
                    break;
                case TOP_LEFT:
                default:
                    overlayX = imageBounds.x + inset;
                    overlayY = imageBounds.y + inset;
                    break;
            }

            overlayLabel.setBounds(overlayX, overlayY, overlayWidth, overlayHeight);
            overlayLabel.setVisible(true);
            overlayLabel.repaint();
        }

        /**
         * Recomputes where the icon sits by calling layoutCompoundLabel with this label's own
         * font, text, alignments, text position and gap. If that yields nothing, the icon is taken
         * to sit at the top-left inset. When rendered bounds exist, their offset is added and
         * their size replaces the icon size.
         */
        private Rectangle computeIconRect() {
            Icon icon = getIcon();
            Rectangle iconRect = new Rectangle();
            Rectangle textRect = new Rectangle();
            Insets insets = getInsets();
            int innerWidth = getWidth() - insets.left - insets.right;
            int innerHeight = getHeight() - insets.top - insets.bottom;
            Rectangle viewRect = new Rectangle(insets.left, insets.top,
                    Math.max(0, innerWidth), Math.max(0, innerHeight));

            SwingUtilities.layoutCompoundLabel(
                    this,
                    getFontMetrics(getFont()),
                    getText(),
                    icon,
                    getVerticalAlignment(),
                    getHorizontalAlignment(),
                    getVerticalTextPosition(),
                    getHorizontalTextPosition(),
                    viewRect,
                    iconRect,
                    textRect,
                    getIconTextGap());

            if (iconRect.width <= 0 || iconRect.height <= 0) {
                int fallbackWidth = icon != null ? icon.getIconWidth() : 0;
                int fallbackHeight = icon != null ? icon.getIconHeight() : 0;
                iconRect.setBounds(insets.left, insets.top, fallbackWidth, fallbackHeight);
            }

            // renderPlayerIcon places the image at 0,0 in all its branches, so this keeps the
            // icon's position and only swaps in the scaled size.
            if (renderedImageBounds.width > 0 && renderedImageBounds.height > 0) {
                iconRect.setBounds(
                        iconRect.x + renderedImageBounds.x,
                        iconRect.y + renderedImageBounds.y,
                        renderedImageBounds.width,
                        renderedImageBounds.height);
            }

            return iconRect;
        }
    }

    /**
     * A player counts as having left when the sheet flags the name or its exit-row map holds the
     * lower-cased, trimmed key. Blank names and a missing model or sheet give false.
     */
    private boolean resolveExitState(String playerName) {
        if (playerName == null || playerName.trim().isEmpty()) {
            return false;
        }
        return Optional.ofNullable(model)
                .map(ModelInterface::getSheet)
                .map(sheet -> sheet.isPlayerLeft(playerName) || sheet.getLeftPlayerExitRowsView().containsKey(normalizePlayerKey(playerName)))
                .orElse(false);
    }

    /**
     * Prüft, ob der Spieler im Eintrag "Essen:" der ersten Zeile (Spalte WERT) als Spender genannt ist.
     */
    private boolean resolveMealSponsorState(String playerName) {
        if (playerName == null || playerName.trim().isEmpty()) {
            return false;
        }
        // Only row 0 of the WERT column is read. After the six-character prefix, the rest is
        // lower-cased and split at slash, plus or semicolon, and each part is trimmed and compared
        // with the lower-cased name. For example, "Essen: X / y" makes both "x" and "Y" sponsors,
        // while a name found only inside a longer part does not count.
        return Optional.ofNullable(model)
                .map(ModelInterface::getSheet)
                .map(sheet -> {
                    Object value = sheet.getValueAt(0, Sheet.SheetColumns.WERT.getIndex());
                    if (value == null) {
                        return false;
                    }
                    String text = value.toString().trim();
                    if (!text.startsWith("Essen:")) {
                        return false;
                    }
                    String sponsors = text.substring(6).trim().toLowerCase(Locale.ROOT);
                    String normalizedName = playerName.trim().toLowerCase(Locale.ROOT);
                    for (String sponsor : sponsors.split("[/+;]")) {
                        if (sponsor.trim().equals(normalizedName)) {
                            return true;
                        }
                    }
                    return false;
                })
                .orElse(false);
    }

    /**
     * Key form used here for the sheet's exit-row map: trimmed and lower-cased, with null becoming
     * an empty string.
     */
    private String normalizePlayerKey(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Re-renders slot index from its stored source icon and pushes the name and image into the
     * card. Nothing happens for an index out of range or an empty slot.
     */
    private void refreshPlayerLabelIcon(int index, String playerName) {
        if (index < 0 || index >= icon.length || picLabel[index] == null || icon[index] == null) {
            return;
        }

        RenderedPlayerIcon renderedIcon = renderPlayerIcon(icon[index]);
        if (picLabel[index] instanceof PlayerImageLabel) {
            PlayerImageLabel paintedLabel = (PlayerImageLabel) picLabel[index];
            paintedLabel.setPlayerName(playerName);
            paintedLabel.setRenderedPlayerIcon(renderedIcon);
        } else {
            picLabel[index].setIcon(renderedIcon != null ? renderedIcon.icon : null);
        }
    }

    /**
     * Runs on a right-click: after the debounce and a confirmation dialog, it flips the player's
     * left flag in the sheet. Marking stores, as the exit row, the last played game row before the
     * first empty row, then moves the table selection past the left players' dealer rows and
     * refreshes the placement. Unmarking clears the stored row and only repaints.
     */
    private void handlePlayerLeftToggle(int index) {
        if (index < 0 || index >= lastExitToggleAt.length) {
            return;
        }

        // The timestamp is stored before the dialog opens, so the debounce window also applies
        // when the user then answers no.
        long now = System.currentTimeMillis();
        if (now - lastExitToggleAt[index] < PLAYER_LEFT_TOGGLE_DEBOUNCE_MS) {
            return;
        }
        lastExitToggleAt[index] = now;

        // The name lookup falls back from the card to its HTML text and then to the header names.
        // An empty result ends the toggle with a warning.
        String playerName = resolvePlayerNameForIndex(index);
        if (playerName.isEmpty()) {
            logger.warn("Spielername für left-Markierung nicht gefunden (Index {})", index);
            return;
        }

        Sheet sheet = Optional.ofNullable(model)
                .map(ModelInterface::getSheet)
                .orElse(null);
        if (sheet == null) {
            logger.warn("Sheet nicht verfügbar - left-Markierung abgebrochen.");
            return;
        }

        // The question depends on the current flag, so the same gesture either asks to remove an
        // existing marking or to set a new one.
        String prompt;
        if (sheet.isPlayerLeft(playerName)) {
            prompt = "Soll die Left-Markierung für " + playerName + " entfernt werden?";
        } else {
            prompt = "Hat " + playerName + " die Session wirklich vorzeitig verlassen?";
        }

        int choice = JOptionPane.showConfirmDialog(
                this,
                prompt,
                "Bestätigung",
                JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE,
                getPlayerLeftOverlayIcon()
        );
        if (choice != JOptionPane.YES_OPTION) {
            return;
        }

        // togglePlayerLeft returns the new state; true means the player is now marked.
        boolean nowExitMarked = sheet.togglePlayerLeft(playerName);
        if (nowExitMarked) {
            int candidateRow = sheet.getFirstEmptyRowForAddsFromEnd();
            int previousRow = sheet.findPreviousPlayedGameRow(candidateRow);
            sheet.recordPlayerLeftExitRow(playerName, previousRow);
        } else {
            sheet.clearPlayerLeftExitRow(playerName);
        }
        refreshPlayerLabelIcon(index, playerName);
        if (picLabel[index] instanceof PlayerImageLabel) {
            ((PlayerImageLabel) picLabel[index]).setExitMarked(nowExitMarked);
        }
        logger.info("Spieler {} {}", playerName, nowExitMarked ? "als left markiert" : "left-Markierung entfernt");
        if (nowExitMarked) {
            int jumpRow = sheet.skipLeftDealerRows(sheet.getFirstEmptyRowForAddsFromEnd());
            if (jumpRow > 0) {
                TableLogic tableLogic = TableLogic.getInstance();
                // The row is clamped to the last table row, so jumpRow 50 on a 40-row sheet
                // selects row 39. When no column is selected, column 0 is used.
                int targetRow = Math.min(jumpRow, sheet.getRowCount() - 1);
                int column = sheet.getSelectedColumn();
                if (column < 0) {
                    column = 0;
                }
                // changeSelection runs directly when already on the event dispatch thread and is
                // posted there otherwise.
                if (javax.swing.SwingUtilities.isEventDispatchThread()) {
                    sheet.changeSelection(targetRow, column, false, false);
                } else {
                    int finalColumn = column;
                    javax.swing.SwingUtilities.invokeLater(() -> sheet.changeSelection(targetRow, finalColumn, false, false));
                }
                tableLogic.setLastSelectedRow(targetRow);
                // Posted so that the placement refresh runs after the selection change and after
                // this handler returns.
                javax.swing.SwingUtilities.invokeLater(() -> aktualisierePlatzierung(targetRow, sheet.getSpielerAnzahl()));
            }
        } else {
            if (javax.swing.SwingUtilities.isEventDispatchThread()) {
                repaint();
            } else {
                javax.swing.SwingUtilities.invokeLater(this::repaint);
            }
        }
        // Schedules a coalesced revalidate and repaint 100 ms later, whichever branch ran above.
        forceReRender();
    }

    /**
     * Never returns null. The name stored on the card wins, then the name parsed from the label's
     * HTML, then the header name for that slot. Results are trimmed, and an index out of range
     * gives an empty string.
     */
    private String resolvePlayerNameForIndex(int index) {
        if (index < 0 || index >= picLabel.length) {
            return "";
        }
        if (picLabel[index] instanceof PlayerImageLabel) {
            String fromLabel = ((PlayerImageLabel) picLabel[index]).getPlayerName();
            if (fromLabel != null && !fromLabel.trim().isEmpty()) {
                return fromLabel.trim();
            }
        }
        String labelText = picLabel[index] != null ? picLabel[index].getText() : "";
        String extracted = extractPlayername(labelText);
        if ((extracted == null || extracted.trim().isEmpty()) && index >= 0 && index < spielerNamen.length) {
            extracted = spielerNamen[index];
        }
        return extracted != null ? extracted.trim() : "";
    }

    /**
     * Rebuilds all seven cards from scratch. It reads names from the header, loads and renders
     * each photo, creates a card with empty text and no status, and wires its mouse listener.
     * Scores and statuses appear only after aktualisierePlatzierung runs. The method is
     * synchronized on the panel, so two rebuilds cannot interleave.
     */
    private synchronized void initialisiereBilder() {
        logger.info("Initialisiere Bilder...");

        // Old cards and their listeners are dropped before the layout is reset, so calling this
        // repeatedly does not stack cards.
        removeAll();

        setLayout(new FlowLayout(FlowLayout.CENTER, getCardGap(), getCardVerticalGap()));

        String[] spielerNamen = new String[7];
        // Header column 0 is skipped; player columns 1 to 7 map to slots 0 to 6. The local array
        // shadows the field, and both are filled.
        for (int i = 1; i < 8; i++) {
            final int index = i;
            spielerNamen[i - 1] = Optional.ofNullable(model)
                    .map(ModelInterface::getSheet)
                    .map(JTable::getTableHeader)
                    .map(header -> header.getColumnModel().getColumn(index).getHeaderValue().toString())
                    .orElse(PLAYER_LOOKUP);

            this.spielerNamen[i - 1] = spielerNamen[i - 1];
            logger.debug("Spieler {}: {}", index, spielerNamen[i - 1]);
        }

        for (int i = 0; i < 7; i++) {
            final int finalIndex = i; // Wichtig für den MouseListener

            // Lade Bild für den aktuellen Spieler
            icon[i] = PlayerImageLoader.loadPlayerIcon(spielerNamen[i], cl);
            logger.debug("Lade Bild für Spieler {}: {}", i, spielerNamen[i]);

            // The photo is rendered before the card exists so that its constructor already has the
            // scaled icon; setRenderedPlayerIcon then adds the image bounds that the badges need.
            RenderedPlayerIcon renderedPlayerIcon = renderPlayerIcon(icon[i]);
            PlayerImageLabel paintedLabel = new PlayerImageLabel(renderedPlayerIcon != null ? renderedPlayerIcon.icon : null);
            paintedLabel.setPlayerName(spielerNamen[i]);
            paintedLabel.setRenderedPlayerIcon(renderedPlayerIcon);
            paintedLabel.setStatusState(PlayerStatusState.NONE);
            picLabel[i] = paintedLabel;

            // The text stays empty until aktualisierePlatzierung sets the HTML. The font is the
            // bold header font derived in init, which runs before this method.
            picLabel[i].setHorizontalTextPosition(SwingConstants.CENTER);
            picLabel[i].setText("");
            picLabel[i].setFont(font);
            picLabel[i].setForeground(theme.getTextColor());
            picLabel[i].setVerticalTextPosition(SwingConstants.BOTTOM);
            picLabel[i].setIconTextGap(getTextGap());
            picLabel[i].setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

            // A right press toggles the left marking, while a popup trigger on release toggles it
            // only when it is not a right-button event, so one right-click takes only the press
            // path. A plain left click starts the meal sponsor question.
            picLabel[i].addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    if (SwingUtilities.isRightMouseButton(e)) {
                        handlePlayerLeftToggle(finalIndex);
                    }
                }

                @Override
                public void mouseReleased(MouseEvent e) {
                    if (e.isPopupTrigger() && !SwingUtilities.isRightMouseButton(e)) {
                        handlePlayerLeftToggle(finalIndex);
                    }
                }

                @Override
                public void mouseClicked(MouseEvent e) {
                    if (!SwingUtilities.isLeftMouseButton(e)) {
                        return;
                    }
                    String reportedName = resolvePlayerNameForIndex(finalIndex);

                    logger.info("Bild geklickt für Spieler: {}", reportedName);

                    // userDialog returns 1 only for yes; answering no, closing the dialog or an
                    // error leaves the sponsor unchanged.
                    int result = userDialog("Möchte der Spieler " + reportedName + " wirklich das Essen bezahlen?");
                    if (result == 1) {
                        if (controller != null) {
                            controller.setEssenSpender(reportedName);
                            logger.info("Essen-Spender gesetzt für Spieler: {}", reportedName);
                            var sheet = model.getSheet();
                            int lastEmptyRow = sheet.getNextActiveRowForAddsFromEnd();
                            int spielerAnzahl = sheet.getSpielerAnzahl();
                            // The refresh row is at least 1, even when the sheet reports 0 or a
                            // negative next row.
                            int row = Math.max(1, lastEmptyRow);
                            aktualisierePlatzierung(row, spielerAnzahl);
                        } else {
                            logger.error("Controller ist nicht gesetzt.");
                        }
                    }
                }
            });

            add(picLabel[i]);
            setAlignmentX(Component.LEFT_ALIGNMENT);
        }
        logger.info("Bilderinitialisierung abgeschlossen.");

        // UI aktualisieren
        revalidate();
        repaint();
    }

    /**
     * Updates only the name array, never the cards. Without a model or sheet, every slot becomes
     * the fallback name.
     */
    private void aktualisiereSpielerNamen() {
        if (model == null || model.getSheet() == null) {
            for (int i = 0; i < spielerNamen.length; i++) {
                spielerNamen[i] = PLAYER_LOOKUP;
            }
            return;
        }

        for (int i = 1; i < 8; i++) {
            final int index = i;
            final int offset = index - 1;
            spielerNamen[offset] = Optional.ofNullable(model.getSheet())
                    .map(JTable::getTableHeader)
                    .map(header -> header.getColumnModel().getColumn(index).getHeaderValue().toString())
                    .orElse(PLAYER_LOOKUP);
            logger.debug("Aktualisierter Spieler {}: {}", index, spielerNamen[offset]);
        }
    }

    /**
     * Fixed card size per profile. The photo target, the card border and the panel's preferred
     * height all derive from it.
     */
    private Dimension getPlayerCardDimension() {
        ResolutionProfile profile = ResolutionManager.getInstance().getCurrentProfile();
        switch (profile) {
            case COMPACT_1600x900:
                return new Dimension(190, 300);
            case UHD_3840x2160:
                return new Dimension(470, 720);
            default:
                return new Dimension(236, 378);
        }
    }

    /**
     * Space left for the photo after the padding, text section, text gap and slack, with floors of
     * 120 wide and 170 high. In the default profile this gives 236 - 2*10 - 8 = 208 wide and 378 -
     * 38 - 10 - 2 - 3 - 2 = 323 high. The compact profile gives 168 by 254, and UHD gives 430 by
     * 608.
     */
    private Dimension getPlayerImageTargetDimension() {
        Dimension card = getPlayerCardDimension();
        int horizontalGuard = getImageHorizontalSlack();
        int verticalGuard = getImageVerticalSlack();
        int availableWidth = Math.max(120, card.width - (getCardInnerPadding() * 2) - horizontalGuard);
        int availableHeight = Math.max(170, card.height - getTextSectionHeight() - getCardInnerPadding()
                - getCardBottomPadding() - getTextGap() - verticalGuard);
        return new Dimension(availableWidth, availableHeight);
    }

    /**
     * Fills the cards from the sheet's sorted results. For each entry, in map order, it loads that
     * player's photo, shows or hides the card, and sets the dealer, next-dealer and seated-out
     * flags plus the HTML name and score. rowCount chooses the dealer, and playerCount must not be
     * zero because it is used as a modulo divisor.
     */
    public void aktualisierePlatzierung(int rowCount, int playerCount) {
        if (model == null || model.getSheet() == null) {
            logger.warn("Model or Sheet is not set. Skipping aktualisierePlatzierung.");
            return;
        }

        // A null result from the sheet is replaced by an empty map, so the loops below simply do
        // nothing.
        this.sortedResults = Optional.ofNullable(model.getSheet())
                .map(Sheet::getSortedSpielerResults)
                .orElse(new HashMap<>());

        int iconIndex = 0;
        String checkString = "";
        String lastZusatz = "";
        aktualisiereSpielerNamen();

        // Builds a fingerprint from the first two characters of each key followed by its value,
        // for the all-empty check below. Every key must therefore be at least two characters long.
        if (sortedResults != null) {
            for (Map.Entry<String, Integer> entry : sortedResults.entrySet()) {
                String zusatzText = entry.getKey();
                String wert = entry.getValue().toString();
                zusatzText.replace(wert, "");
                checkString += zusatzText.substring(0, 2) + wert;
            }
            logger.debug("Check-String: {}", checkString);
        }

        // Slot iconIndex advances once per entry, so the map may hold at most seven entries for
        // the seven cards.
        for (Map.Entry<String, Integer> entry : sortedResults.entrySet()) {
            String zusatzText = entry.getKey();
            String wert = entry.getValue().toString();
            // The name is the key with every occurrence of the value text removed; for example,
            // value 12 turns key "A12" into "A".
            zusatzText = zusatzText.replace(wert, "");

            icon[iconIndex] = PlayerImageLoader.loadPlayerIcon(zusatzText, cl);

            // The loader's icon description is read as a URI for the url array. A missing
            // description, bad syntax or an unknown protocol leaves the slot null.
            try {
                if (icon[iconIndex].getDescription() != null) {
                    URI uri = new URI(icon[iconIndex].getDescription());
                    url[iconIndex] = uri.toURL();
                } else {
                    url[iconIndex] = null;
                }
            } catch (MalformedURLException | URISyntaxException e) {
                logger.debug("Konnte URL nicht aus Icon-Beschreibung extrahieren: {}", e.getMessage());
                url[iconIndex] = null;
            }

            logger.debug("Bild geladen für Spieler {}: {}", iconIndex, zusatzText);

            // An entry is hidden only when its value is 0 and its name starts with "SP". When all
            // seven entries look like that, the fingerprint equals "SP0" seven times and every
            // card is shown instead.
            boolean isPlayerData = !wert.equals("0") || !zusatzText.startsWith("SP");

            if (checkString.equals("SP0SP0SP0SP0SP0SP0SP0")) {
                isPlayerData = true;
            }

            if (isPlayerData) {
                RenderedPlayerIcon renderedPlayerIcon = renderPlayerIcon(icon[iconIndex]);
                if (picLabel[iconIndex] instanceof PlayerImageLabel) {
                    PlayerImageLabel paintedLabel = (PlayerImageLabel) picLabel[iconIndex];
                    paintedLabel.setPlayerName(zusatzText);
                    paintedLabel.setStatusState(PlayerStatusState.NONE);
                    paintedLabel.setRenderedPlayerIcon(renderedPlayerIcon);
                    paintedLabel.setVisible(true);
                } else {
                    picLabel[iconIndex].setIcon(renderedPlayerIcon != null ? renderedPlayerIcon.icon : null);
                    picLabel[iconIndex].setVisible(true);
                }
                // The timestamp makes the name change on each refresh; getPlayerImageNames reads
                // it back.
                picLabel[iconIndex].setName("playerImage_" + spielerNamen[iconIndex] + "_" + System.currentTimeMillis());

                logger.debug("Icon aktualisiert für Spieler {}: {}", iconIndex, zusatzText);

                // previousPlayerName marks the next dealer: the next active row modulo playerCount
                // picks a column, with remainder 0 meaning the last player. With 4 players, row 6
                // gives index 1 and row 8 gives index 3; a row of 0 or less leaves the name empty.
                String previousPlayerName = "";
                int gespielteRunden = -1;
                if (model != null && model.getSheet() != null) {
                        int nextEmptyRow = model.getSheet().getNextActiveRowForAddsFromEnd();
                        if (nextEmptyRow > 0) {
                            // Ziel-Spaltenindex: (nextEmptyRow % playerCount); 0 bedeutet playerCount
                            int targetIndex = nextEmptyRow % playerCount;
                            if (targetIndex == 0) {
                                targetIndex = playerCount;
                            }
                            int spaltenindex = targetIndex - 1; // auf 0-basierte Spaltenindizes mappen
                            if (spaltenindex >= 0 && spaltenindex < spielerNamen.length) {
                                previousPlayerName = spielerNamen[spaltenindex];
                            } else {
                                // Fallback: letzter Spieler
                                int lastIdx = playerCount - 1;
                                previousPlayerName = (lastIdx >= 0 && lastIdx < spielerNamen.length) ? spielerNamen[lastIdx] : PLAYER_LOOKUP;
                            }
                        }
                    }

                // The dealer slot is rowCount modulo playerCount minus one, and a remainder of 0
                // gives -1, which falls back to the last player. With 4 players, rowCount 9 gives
                // slot 0 and rowCount 8 gives slot 3.
                int geberIndex = rowCount % playerCount - 1;
                String geberName1 = "";
                if (geberIndex >= 0 && geberIndex < spielerNamen.length) {
                    geberName1 = spielerNamen[geberIndex];
                } else {
                    // Fallback auf letzte Spalte, falls Index außerhalb liegt
                    geberIndex = playerCount - 1;
                    if (geberIndex >= 0 && geberIndex < spielerNamen.length) {
                        geberName1 = spielerNamen[geberIndex];
                    } else {
                        geberName1 = PLAYER_LOOKUP;
                    }
                }
                // The pattern comes from DealerPatternUtil and is consulted only for the
                // seated-out check in deriveStatusState.
                int[] geberPattern = DealerPatternUtil.findGeberPattern(geberIndex, playerCount);
                // The game type is read from row 0 of the sheet's game-type column. An index past
                // the last column, or any exception, yields "Unbekannt", which never matches the
                // seated-out game type.
                PlayerStatusState statusState = deriveStatusState(
                        zusatzText,
                        geberName1,
                        Optional.ofNullable(model.getSheet()).map(sheet -> {
                            try {
                                int index = sheet.getGameTypeColumn().getIndex();
                                int columnCount = sheet.getColumnCount();
                                if (index >= columnCount) {
                                    org.slf4j.LoggerFactory.getLogger("GAMESTATS").warn("Spieltyp-Spaltenindex ({}) ist außerhalb des gültigen Bereichs (0-{}). Verwende Standardwert.", index, columnCount - 1);
                                    return "Unbekannt";
                                }
                                Object value = sheet.getValueAt(0, index);
                                return value != null ? value.toString() : "Unbekannt";
                            } catch (Exception e) {
                                org.slf4j.LoggerFactory.getLogger("GAMESTATS").error("Fehler beim Lesen des Spieltyps: {}", e.getMessage());
                                return "Unbekannt";
                            }
                        }).orElse("Unbekannt"),
                        geberPattern,
                        previousPlayerName
                );
                if (picLabel[iconIndex] instanceof PlayerImageLabel) {
                    ((PlayerImageLabel) picLabel[iconIndex]).setStatusState(statusState);
                }

                // The name and score go into HTML; setText on the card also re-runs the badge
                // layout.
                String htmlContent = buildPlayerLabelHtml(zusatzText, wert);
                picLabel[iconIndex].setText(htmlContent);
                logger.debug("Text für Spieler {} gesetzt: {}", iconIndex, htmlContent);
            } else {
                // Hidden cards also lose their icon, text and status, so stale content and badges
                // do not show when the card is made visible again.
                picLabel[iconIndex].setIcon(null);
                picLabel[iconIndex].setText("");
                if (picLabel[iconIndex] instanceof PlayerImageLabel) {
                    ((PlayerImageLabel) picLabel[iconIndex]).setStatusState(PlayerStatusState.NONE);
                }
                picLabel[iconIndex].setVisible(false);

                logger.debug("Icon und Text entfernt für Spieler {}", iconIndex);
            }

            iconIndex++;
        }
    }

    /**
     * Delegates the rotation to PlatzierungUtil and logs the array afterwards.
     */
    public void rotateArray(int[] array, int rotations) {
        PlatzierungUtil.rotateArray(array, rotations);
        logger.debug("Array rotiert um {} Positionen: {}", rotations, Arrays.toString(array));
    }

    /**
     * Passes the four img tags built in the constructor, together with the caller's arguments, to
     * PlatzierungLogic and logs the chosen tag.
     */
    public String findSuitableSpielerIcon(String spielerName, String geberName1, String geberName2, int[] geberPattern, String[] sortedSpielerNamen, int geberRunde, int spielerAnzahl, String gametyp) {
        String pictureLink = PlatzierungLogic.findSuitableSpielerIcon(
                spielerName, geberName1, geberName2, geberPattern,
                sortedSpielerNamen, geberRunde, spielerAnzahl, dealerOnlyIconHtml, emptyIconHtml, playerOnlyIconHtml, nextDealerIconHtml, gametyp);
        logger.debug("Spieler Icon gefunden: {}", pictureLink);
        return pictureLink;
    }

    public static int findIndex(final String[] sortedSpielerNamen, final String spielerName) {
        return PlatzierungUtil.findIndex(sortedSpielerNamen, spielerName);
    }

    /**
     * Maps the dialog result to 1 for yes, 0 for no, and -1 for closing the dialog or for any
     * exception while showing it. With a null parent, the dialog is not tied to this panel's
     * window.
     */
    public int userDialog(String message) {
        int result;
        try {
            result = JOptionPane.showConfirmDialog(null, message, "Bestätigung", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, money);
            logger.debug("Benutzerauswahl im Dialog: {}", result);

        } catch (Exception e) {
            logger.error("Fehler beim Anzeigen des Dialogs: {}", e.getMessage());
            return -1;
        }

        if (result == JOptionPane.YES_OPTION) {
            return 1;
        } else if (result == JOptionPane.NO_OPTION) {
            return 0;
        } else {
            return -1;
        }
    }

    public String extractPlayername(String htmlString) {
        String playername = PlatzierungLogic.extractPlayername(htmlString);
        logger.debug("Extrahierter Spielername aus HTML: {}", playername);
        return playername;
    }

    /**
     * Resolves the marker URLs and the meal dialog image before init builds the cards. At this
     * point the model is still null, so the cards start with the fallback names; field
     * initializers such as renderTimer have already run.
     */
    private Platzierung() {
        this.emptyIconUrl = safeGetResourcePath(EMPTY_ICON_NAME);
        this.dealerOnlyIconUrl = safeGetResourcePath(DEALER_ICON_NAME);
        this.playerOnlyIconUrl = safeGetResourcePath(PLAYER_ONLY_ICON_NAME);
        this.nextDealerIconUrl = safeGetResourcePath(NEXT_DEALER_ICON_NAME);
        this.emptyIconHtml = "<img src='" + emptyIconUrl + "'>";
        this.dealerOnlyIconHtml = "<img src='" + dealerOnlyIconUrl + "'>";
        this.playerOnlyIconHtml = "<img src='" + playerOnlyIconUrl + "'>";
        this.nextDealerIconHtml = "<img src='" + nextDealerIconUrl + "'>";
        this.money = new ImageIcon(safeGetResourcePath("Essenspender256px.png"));

        init();
    }

    public static synchronized Platzierung getInstance() {
        if (instance == null) {
            instance = new Platzierung();
        }
        return instance;
    }

    private ControllerInterface controller;
    private ModelInterface model;

    /**
     * Stores the references and posts refreshPlayerImages to the event dispatch thread. That
     * refresh keeps the names the cards already show, but its setPlayerName calls re-read the exit
     * and meal badges from the new sheet.
     */
    public void setModelAndController(ModelInterface model, ControllerInterface controller) {
        this.model = model;
        this.controller = controller;
        javax.swing.SwingUtilities.invokeLater(() -> {
            refreshPlayerImages();
            logger.debug("Spielerbilder nach Model/Controller-Initialisierung neu skaliert.");
        });
    }

    /**
     * Border and layout gaps use the profile active at construction; the fonts must be set before
     * initialisiereBilder, which applies them to the cards.
     */
    private void init() {
        setOpaque(false);
        setBorder(BorderFactory.createEmptyBorder(
            getPanelTopPadding(),
            getPanelHorizontalPadding(),
            getPanelBottomPadding(),
            getPanelHorizontalPadding()));
        setLayout(new FlowLayout(FlowLayout.CENTER, getCardGap(), getCardVerticalGap()));

        ResolutionManager resolutionManager = ResolutionManager.getInstance();
        // Font sizes scale with the component scale and have floors. Scale 1.5 gives 33 and 54,
        // while scale 0.8 gives 17.6, rounded to 18 and raised to 20, and 28.8, rounded to 29 and
        // raised to 30.
        int fontSize = Math.max(20, (int) Math.round(22.0 * resolutionManager.getComponentScale()));
        int valueFontSize = Math.max(30, (int) Math.round(36.0 * resolutionManager.getComponentScale()));
        this.font = theme.getHeaderFont().deriveFont(Font.BOLD, fontSize);
        this.valueFont = theme.getTitleFont().deriveFont(Font.BOLD, valueFontSize);

        // The cards are built first; the template copy afterwards only logs an IOException.
        initialisiereBilder();

        copyPicVorlageToUserFolder();
    }

    /**
     * Single-shot coalescing timer whose action runs on the event dispatch thread 100 ms after the
     * last forceReRender call.
     */
    private Timer renderTimer = new Timer(100, e -> internalReRender());

    /**
     * Restarting pushes the deadline back, so three calls 30 ms apart produce a single revalidate
     * 100 ms after the third. setRepeats(false) is set on the first start and keeps its value
     * afterwards.
     */
    public void forceReRender() {
        if (renderTimer.isRunning()) {
            renderTimer.restart();
        } else {
            renderTimer.setRepeats(false);
            renderTimer.start();
        }
    }


    /**
     * The height is at least one card row plus two vertical gaps and the border; in the default
     * profile that is 4 + 1 + 378 + 0 = 383. The width comes from FlowLayout, and only if super
     * returns null are seven card widths plus six gaps used.
     */
    @Override
    public Dimension getPreferredSize() {
        Dimension preferred = super.getPreferredSize();
        Insets insets = getInsets();
        Dimension card = getPlayerCardDimension();
        int height = insets.top + insets.bottom + card.height + (2 * getCardVerticalGap());
        if (preferred == null) {
            int width = insets.left + insets.right
                    + (card.width * Math.max(1, picLabel.length))
                    + (Math.max(0, picLabel.length - 1) * getCardGap());
            return new Dimension(width, height);
        }
        return new Dimension(preferred.width, Math.max(preferred.height, height));
    }

    /**
     * Minimum equals preferred, so a parent layout that honours minimum sizes does not squeeze the
     * panel below one full card row.
     */
    @Override
    public Dimension getMinimumSize() {
        return getPreferredSize();
    }


    /**
     * The timer already fires on the event dispatch thread; the other branch covers direct calls
     * from other threads.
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
     * Returns each card's component name. Cards not yet refreshed by aktualisierePlatzierung or
     * simulateImageUpdate have a null name.
     */
    public String[] getPlayerImageNames() {
        String[] names = new String[picLabel.length];
        for (int i = 0; i < picLabel.length; i++) {
            names[i] = picLabel[i].getName();
        }
        return names;
    }

    /**
     * initialisiereBilder itself calls removeAll, so this amounts to a plain rebuild.
     */
    public void refreshImages() {
        removeAll();
        initialisiereBilder();
    }

    /**
     * The rebuild replaces the cards, photos and listeners with ones built from the current header
     * names; scores reappear only after aktualisierePlatzierung runs.
     */
    public void updatePlayerNames() {
        aktualisiereSpielerNamen();
        initialisiereBilder();
    }

    /**
     * Gives every card the same timestamped name and schedules a re-render, so callers can observe
     * a change through getPlayerImageNames.
     */
    public void simulateImageUpdate() {
        for (int i = 0; i < picLabel.length; i++) {
            picLabel[i].setName("simulated_" + System.currentTimeMillis());
        }
        forceReRender();
    }

    /**
     * Öffentliche Methode zum Neuladen aller Spielerbilder mit aktueller Auflösung
     */
    public void refreshPlayerImages() {
        // Re-scales every stored source icon to the current profile's photo size, without
        // rebuilding the cards or reading header names. Any exception is caught and printed to
        // standard error, which also stops the loop, so later cards keep their old size.
        try {
            if (this.icon == null || picLabel == null) {
                System.out.println("Platzierung noch nicht vollständig initialisiert");
                return;
            }
            
            System.out.println("Lade Spielerbilder mit aufloesungsabhaengigen Zielmassen neu");
            
            // Bilder auf die aktuelle Zielgröße neu skalieren
            for (int i = 0; i < this.icon.length && i < picLabel.length; i++) {
                if (this.icon[i] != null && picLabel[i] != null) {
                    int originalWidth = this.icon[i].getIconWidth();
                    int originalHeight = this.icon[i].getIconHeight();

                    // The name is resolved from the card itself, so the badges are recomputed for
                    // the name the card already shows.
                    RenderedPlayerIcon renderedPlayerIcon = renderPlayerIcon(this.icon[i]);
                    if (picLabel[i] instanceof PlayerImageLabel) {
                        PlayerImageLabel paintedLabel = (PlayerImageLabel) picLabel[i];
                        paintedLabel.setPlayerName(resolvePlayerNameForIndex(i));
                        paintedLabel.setRenderedPlayerIcon(renderedPlayerIcon);
                    } else {
                        picLabel[i].setIcon(renderedPlayerIcon != null ? renderedPlayerIcon.icon : null);
                    }

                    System.out.println("Spielerbild " + i + " neu skaliert: " +
                            originalWidth + "x" + originalHeight + " -> " +
                            (renderedPlayerIcon != null && renderedPlayerIcon.icon != null ? renderedPlayerIcon.icon.getIconWidth() : 0) + "x" +
                            (renderedPlayerIcon != null && renderedPlayerIcon.icon != null ? renderedPlayerIcon.icon.getIconHeight() : 0));
                }
            }
            
            // UI aktualisieren
            revalidate();
            repaint();
            
        } catch (Exception e) {
            System.err.println("Fehler beim Neuladen der Spielerbilder: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * The name colour is primary blended 35 percent toward secondary and then lightened toward
     * white, and the score colour depends on the sign of the score. Name and score are inserted
     * into the HTML as given, and the negative top margin pulls the score line up toward the name.
     */
    private String buildPlayerLabelHtml(String playerName, String scoreText) {
        Color namePaint = blend(theme.getPrimaryColor(), theme.getSecondaryColor(), 0.35f);
        namePaint = blend(namePaint, Color.WHITE, theme.isDarkTheme() ? 0.18f : 0.10f);
        Color scorePaint = resolvePlacementValueColor(scoreText);
        String nameColor = colorToHex(namePaint);
        String scoreColor = colorToHex(scorePaint);
        int nameFont = getHtmlNameFontSize();
        int scoreFont = getHtmlScoreFontSize();
        int marginTop = getScoreMarginTop();
        return "<html><div style='text-align:center;'>"
                + "<div align='center' style='font-size:" + nameFont + "px;font-weight:700;color:" + nameColor + ";letter-spacing:0.2px;line-height:0.85;'>" + playerName + "</div>"
                + "<div align='center' style='font-size:" + scoreFont + "px;font-weight:800;color:" + scoreColor + ";margin-top:" + marginTop + "px;line-height:0.85;'>" + scoreText + "</div>"
                + "</div></html>";
    }

    /**
     * Compares plain strings: dealer when the name equals geberName1, next dealer when it equals
     * previousPlayerName. Seated out applies only for the game type "Doppelkopf", compared
     * case-insensitively after trimming, where the pattern entry at the player's header position
     * is 0. When all three are false, the shared NONE instance is returned.
     */
    private PlayerStatusState deriveStatusState(String playerName, String geberName1, String gametyp, int[] geberPattern, String previousPlayerName) {
        boolean dealer = playerName != null && playerName.equals(geberName1);
        boolean nextDealer = playerName != null && playerName.equals(previousPlayerName);
        boolean seatedOut = false;
        int targetIndex = findIndex(spielerNamen, playerName);
        String normalizedGametyp = gametyp != null ? gametyp.trim() : "";
        if ("Doppelkopf".equalsIgnoreCase(normalizedGametyp) && targetIndex >= 0 && targetIndex < geberPattern.length) {
            seatedOut = geberPattern[targetIndex] == 0;
        }
        if (!dealer && !nextDealer && !seatedOut) {
            return PlayerStatusState.NONE;
        }
        return new PlayerStatusState(dealer, nextDealer, seatedOut);
    }

    /**
     * Fits the source into getPlayerImageTargetDimension while keeping its aspect ratio. The icon
     * is first painted into an ARGB buffer so any Icon type works, then drawn scaled with bilinear
     * interpolation; small sources are scaled up the same way. In the default profile, 400 by 600
     * into 208 by 323 gives ratio min(0.52, 0.538) = 0.52 and a 208 by 312 result.
     */
    private RenderedPlayerIcon renderPlayerIcon(ImageIcon sourceIcon) {
        if (sourceIcon == null) {
            return new RenderedPlayerIcon(null, new Rectangle());
        }

        int sourceWidth = sourceIcon.getIconWidth();
        int sourceHeight = sourceIcon.getIconHeight();
        // An icon without a positive size is returned unscaled, since the ratio would otherwise
        // divide by zero.
        if (sourceWidth <= 0 || sourceHeight <= 0) {
            return new RenderedPlayerIcon(sourceIcon, new Rectangle(0, 0, sourceWidth, sourceHeight));
        }

        Dimension target = getPlayerImageTargetDimension();

        double ratio = Math.min(
                (double) target.width / sourceWidth,
                (double) target.height / sourceHeight);
        int outputWidth = Math.max(1, (int) Math.round(sourceWidth * ratio));
        int outputHeight = Math.max(1, (int) Math.round(sourceHeight * ratio));

        BufferedImage source = new BufferedImage(sourceWidth, sourceHeight, BufferedImage.TYPE_INT_ARGB);
        Graphics2D sourceGraphics = source.createGraphics();
        sourceGraphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        sourceGraphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        sourceIcon.paintIcon(this, sourceGraphics, 0, 0);
        sourceGraphics.dispose();

        BufferedImage scaled = new BufferedImage(outputWidth, outputHeight, BufferedImage.TYPE_INT_ARGB);
        Graphics2D scaledGraphics = scaled.createGraphics();
        scaledGraphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        scaledGraphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        int renderedX = 0;
        int renderedY = 0;
        scaledGraphics.drawImage(source, renderedX, renderedY, outputWidth, outputHeight, null);
        scaledGraphics.dispose();

        return new RenderedPlayerIcon(new ImageIcon(scaled), new Rectangle(renderedX, renderedY, outputWidth, outputHeight));
    }

    /**
     * Negative whole numbers are shown in a red whose shade depends on the theme; zero, positive
     * and non-numeric text use the accent blend.
     */
    private Color resolvePlacementValueColor(String scoreText) {
        try {
            int value = Integer.parseInt(scoreText != null ? scoreText.trim() : "");
            if (value < 0) {
                return theme.isDarkTheme() ? new Color(0xFF8888) : new Color(0xC62A2A);
            }
        } catch (NumberFormatException ignored) {
            // fallback to default accent color below
        }
        return blend(theme.getSecondaryColor(), theme.getPrimaryColor(), 0.25f);
    }

    /**
     * A failed lookup leaves the field null, so every later call retries the lookup and logs the
     * warning again.
     */
    private ImageIcon getPlayerLeftOverlayIcon() {
        if (playerLeftOverlayIcon == null) {
            URL overlayUrl = cl.getResource(PLAYER_LEFT_OVERLAY_PATH);
            if (overlayUrl != null) {
                this.playerLeftOverlayIcon = new ImageIcon(overlayUrl);
            } else {
                logger.warn("Overlay-Icon nicht gefunden: {}", PLAYER_LEFT_OVERLAY_PATH);
            }
        }
        return playerLeftOverlayIcon;
    }

    /**
     * Built once from the dealer-hand URL and reused for each next-dealer badge. It stays null
     * when the URL is null, and updateOverlayLabel then hides that badge.
     */
    private ImageIcon getDealerOverlayIcon() {
        if (dealerOverlayIcon == null && dealerOnlyIconUrl != null) {
            dealerOverlayIcon = new ImageIcon(dealerOnlyIconUrl);
        }
        return dealerOverlayIcon;
    }

    /**
     * Same lazy pattern, for the next-dealer image URL.
     */
    private ImageIcon getNextDealerOverlayIcon() {
        if (nextDealerOverlayIcon == null && nextDealerIconUrl != null) {
            nextDealerOverlayIcon = new ImageIcon(nextDealerIconUrl);
        }
        return nextDealerOverlayIcon;
    }

    /**
     * Corner of the photo rectangle that a badge is anchored to.
     */
    private enum OverlayAnchor {
        TOP_LEFT,
        TOP_RIGHT,
        BOTTOM_LEFT,
        BOTTOM_RIGHT
    }

    /**
     * Result of renderPlayerIcon: the icon to show plus where the photo sits inside it. The
     * constructor copies the rectangle, so later changes by the caller do not move the badges.
     */
    private static final class RenderedPlayerIcon {
        private final ImageIcon icon;
        private final Rectangle imageBounds;

        private RenderedPlayerIcon(ImageIcon icon, Rectangle imageBounds) {
            this.icon = icon;
            this.imageBounds = imageBounds != null ? new Rectangle(imageBounds) : new Rectangle();
        }
    }

    /**
     * Immutable set of card flags; NONE is shared by every card that has none of them.
     */
    private static final class PlayerStatusState {
        private static final PlayerStatusState NONE = new PlayerStatusState(false, false, false);

        private final boolean currentDealer;
        private final boolean nextDealer;
        private final boolean seatedOut;

        private PlayerStatusState(boolean currentDealer, boolean nextDealer, boolean seatedOut) {
            this.currentDealer = currentDealer;
            this.nextDealer = nextDealer;
            this.seatedOut = seatedOut;
        }
    }

    /**
     * Alpha is dropped; for example, red 255, green 128 and blue 0 gives #ff8000.
     */
    private String colorToHex(Color color) {
        return String.format("#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue());
    }

    /**
     * Mixes each channel linearly with the ratio clamped to 0..1, and the result is opaque. Black
     * to white at 0.25 gives 63.75, rounded to 64, on each channel.
     */
    private Color blend(Color from, Color to, float ratio) {
        float clamped = Math.max(0f, Math.min(1f, ratio));
        float inverse = 1f - clamped;
        int red = Math.round(from.getRed() * inverse + to.getRed() * clamped);
        int green = Math.round(from.getGreen() * inverse + to.getGreen() * clamped);
        int blue = Math.round(from.getBlue() * inverse + to.getBlue() * clamped);
        return new Color(red, green, blue);
    }

    /**
     * The profile getters below read the current profile on every call, return the compact or UHD
     * value, and fall back to the default value for any other profile. Values applied in init and
     * in card constructors stay fixed for existing components, while values read during painting
     * or rendering follow a profile change on the next repaint or refresh.
     */
    private int getCardGap() {
        ResolutionProfile profile = ResolutionManager.getInstance().getCurrentProfile();
        switch (profile) {
            case COMPACT_1600x900:
                return 6;
            case UHD_3840x2160:
                return 18;
            default:
                return 8;
        }
    }

    private int getPanelHorizontalPadding() {
        ResolutionProfile profile = ResolutionManager.getInstance().getCurrentProfile();
        switch (profile) {
            case COMPACT_1600x900:
                return 0;
            case UHD_3840x2160:
                return 6;
            default:
                return 0;
        }
    }

    private int getPanelTopPadding() {
        ResolutionProfile profile = ResolutionManager.getInstance().getCurrentProfile();
        switch (profile) {
            case COMPACT_1600x900:
                return 2;
            case UHD_3840x2160:
                return 8;
            default:
                return 4;
        }
    }

    private int getPanelBottomPadding() {
        ResolutionProfile profile = ResolutionManager.getInstance().getCurrentProfile();
        switch (profile) {
            case COMPACT_1600x900:
                return 1;
            case UHD_3840x2160:
                return 3;
            default:
                return 1;
        }
    }

    private int getCardVerticalGap() {
        ResolutionProfile profile = ResolutionManager.getInstance().getCurrentProfile();
        switch (profile) {
            case COMPACT_1600x900:
                return 0;
            case UHD_3840x2160:
                return 4;
            default:
                return 0;
        }
    }

    /**
     * Inner card padding, used for the card border, the seated-out veil, the separator line and
     * the photo width budget.
     */
    private int getCardInnerPadding() {
        ResolutionProfile profile = ResolutionManager.getInstance().getCurrentProfile();
        switch (profile) {
            case COMPACT_1600x900:
                return 8;
            case UHD_3840x2160:
                return 18;
            default:
                return 10;
        }
    }

    private int getCardBottomPadding() {
        ResolutionProfile profile = ResolutionManager.getInstance().getCurrentProfile();
        switch (profile) {
            case COMPACT_1600x900:
                return 2;
            case UHD_3840x2160:
                return 8;
            default:
                return 2;
        }
    }

    private int getCardArc() {
        ResolutionProfile profile = ResolutionManager.getInstance().getCurrentProfile();
        switch (profile) {
            case COMPACT_1600x900:
                return 24;
            case UHD_3840x2160:
                return 34;
            default:
                return 28;
        }
    }

    private int getCardShadowOffset() {
        ResolutionProfile profile = ResolutionManager.getInstance().getCurrentProfile();
        switch (profile) {
            case COMPACT_1600x900:
                return 0;
            case UHD_3840x2160:
                return 1;
            default:
                return 0;
        }
    }

    private int getTextGap() {
        ResolutionProfile profile = ResolutionManager.getInstance().getCurrentProfile();
        switch (profile) {
            case COMPACT_1600x900:
                return 2;
            case UHD_3840x2160:
                return 8;
            default:
                return 3;
        }
    }

    private int getHtmlNameFontSize() {
        ResolutionProfile profile = ResolutionManager.getInstance().getCurrentProfile();
        switch (profile) {
            case COMPACT_1600x900:
                return 18;
            case UHD_3840x2160:
                return 32;
            default:
                return 22;
        }
    }

    private int getHtmlScoreFontSize() {
        ResolutionProfile profile = ResolutionManager.getInstance().getCurrentProfile();
        switch (profile) {
            case COMPACT_1600x900:
                return 20;
            case UHD_3840x2160:
                return 36;
            default:
                return 26;
        }
    }

    /**
     * Negative CSS margin that pulls the score line up under the name.
     */
    private int getScoreMarginTop() {
        ResolutionProfile profile = ResolutionManager.getInstance().getCurrentProfile();
        switch (profile) {
            case COMPACT_1600x900:
                return -5;
            case UHD_3840x2160:
                return -8;
            default:
                return -6;
        }
    }

    /**
     * Height reserved below the separator for the name and score; it is subtracted from the card
     * height for the photo budget and sets the separator position.
     */
    private int getTextSectionHeight() {
        ResolutionProfile profile = ResolutionManager.getInstance().getCurrentProfile();
        switch (profile) {
            case COMPACT_1600x900:
                return 32;
            case UHD_3840x2160:
                return 76;
            default:
                return 38;
        }
    }

    /**
     * Extra width kept free beside the photo inside the card; the vertical slack below does the
     * same for height.
     */
    private int getImageHorizontalSlack() {
        ResolutionProfile profile = ResolutionManager.getInstance().getCurrentProfile();
        switch (profile) {
            case COMPACT_1600x900:
                return 6;
            case UHD_3840x2160:
                return 4;
            default:
                return 8;
        }
    }

    private int getImageVerticalSlack() {
        ResolutionProfile profile = ResolutionManager.getInstance().getCurrentProfile();
        switch (profile) {
            case COMPACT_1600x900:
                return 2;
            case UHD_3840x2160:
                return 2;
            default:
                return 2;
        }
    }

    /**
     * Inset of the seated-out frame from the card edge; its stroke width comes from
     * getStatusFrameStroke.
     */
    private int getStatusFrameInset() {
        ResolutionProfile profile = ResolutionManager.getInstance().getCurrentProfile();
        switch (profile) {
            case COMPACT_1600x900:
                return 3;
            case UHD_3840x2160:
                return 8;
            default:
                return 5;
        }
    }

    private float getStatusFrameStroke() {
        ResolutionProfile profile = ResolutionManager.getInstance().getCurrentProfile();
        switch (profile) {
            case COMPACT_1600x900:
                return 4.0f;
            case UHD_3840x2160:
                return 7.0f;
            default:
                return 5.0f;
        }
    }

    /**
     * Gap between a badge and the photo edges it is anchored to.
     */
    private int getOverlayInset() {
        ResolutionProfile profile = ResolutionManager.getInstance().getCurrentProfile();
        switch (profile) {
            case COMPACT_1600x900:
                return 4;
            case UHD_3840x2160:
                return 10;
            default:
                return 6;
        }
    }

    /**
     * Padding added on each side of every badge, around the motif or image.
     */
    private int getOverlayBadgePadding() {
        ResolutionProfile profile = ResolutionManager.getInstance().getCurrentProfile();
        switch (profile) {
            case COMPACT_1600x900:
                return 4;
            case UHD_3840x2160:
                return 10;
            default:
                return 6;
        }
    }

    private float getOverlayBadgeStroke() {
        ResolutionProfile profile = ResolutionManager.getInstance().getCurrentProfile();
        switch (profile) {
            case COMPACT_1600x900:
                return 1.8f;
            case UHD_3840x2160:
                return 3.0f;
            default:
                return 2.2f;
        }
    }

    /**
     * Badge size as a fraction of the photo size; the meal badge reuses this fraction.
     */
    private double getExitOverlayScale() {
        ResolutionProfile profile = ResolutionManager.getInstance().getCurrentProfile();
        switch (profile) {
            case COMPACT_1600x900:
                return 0.31d;
            case UHD_3840x2160:
                return 0.34d;
            default:
                return 0.32d;
        }
    }

    private double getDealerOverlayScale() {
        ResolutionProfile profile = ResolutionManager.getInstance().getCurrentProfile();
        switch (profile) {
            case COMPACT_1600x900:
                return 0.29d;
            case UHD_3840x2160:
                return 0.32d;
            default:
                return 0.30d;
        }
    }

    private double getDealerDoneOverlayScale() {
        ResolutionProfile profile = ResolutionManager.getInstance().getCurrentProfile();
        switch (profile) {
            case COMPACT_1600x900:
                return 0.27d;
            case UHD_3840x2160:
                return 0.30d;
            default:
                return 0.28d;
        }
    }

    private double getMealOverlayScale() {
        return getExitOverlayScale();
    }

    /**
     * Drawn badge motif; NONE means the badge shows a supplied image instead.
     */
    private enum BadgeMotif {
        NONE,
        MEAL,
        DEALER_DONE,
        PLAYER_LEFT
    }

    /**
     * Builds an image badge. With the plate enabled, the image is inset by the badge padding on a
     * green plate for positive icons or a red-toned one otherwise; without it, the image is drawn
     * at the scaled size only. A null source gives null, and updateOverlayLabel then uses the
     * scaled size for the bounds.
     */
    private ImageIcon createOverlayBadgeIcon(ImageIcon sourceIcon,
                                             int scaledWidth,
                                             int scaledHeight,
                                             boolean enableBadgeChrome,
                                             boolean positiveIcon) {
        if (sourceIcon == null) {
            return null;
        }

        int padding = enableBadgeChrome ? getOverlayBadgePadding() : 0;
        int targetWidth = scaledWidth + (padding * 2);
        int targetHeight = scaledHeight + (padding * 2);
        BufferedImage canvas = new BufferedImage(targetWidth, targetHeight, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = canvas.createGraphics();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);

        if (enableBadgeChrome) {
            Color fill = positiveIcon
                    ? (theme.isDarkTheme() ? new Color(16, 74, 40, 232) : new Color(48, 138, 70, 228))
                    : (theme.isDarkTheme() ? new Color(112, 24, 28, 230) : new Color(255, 243, 240, 238));
            Color border = positiveIcon
                    ? (theme.isDarkTheme() ? new Color(162, 255, 188, 230) : new Color(222, 255, 229, 232))
                    : (theme.isDarkTheme() ? new Color(255, 142, 125, 228) : new Color(214, 82, 64, 235));
            Color highlight = positiveIcon ? new Color(255, 255, 255, 210) : new Color(255, 255, 255, 165);
            paintBadgeChrome(g2, targetWidth, targetHeight, fill, border, highlight.getAlpha());
        }

        // The icon is first painted at its own size because paintIcon takes no size; drawImage
        // then scales the buffer into the padded area.
        BufferedImage source = new BufferedImage(sourceIcon.getIconWidth(), sourceIcon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D sourceGraphics = source.createGraphics();
        sourceGraphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        sourceGraphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        sourceIcon.paintIcon(this, sourceGraphics, 0, 0);
        sourceGraphics.dispose();
        g2.drawImage(source, padding, padding, scaledWidth, scaledHeight, null);
        g2.dispose();
        return new ImageIcon(canvas);
    }

    /**
     * Draws the plate, border and inner highlight shared by all badges. The corner arc follows the
     * shorter side less 2, but is at least 14. The last stroke stays set on g2, so callers that
     * draw lines afterwards set their own stroke first.
     */
    private void paintBadgeChrome(Graphics2D g2,
                                  int width,
                                  int height,
                                  Color fill,
                                  Color border,
                                  int highlightAlpha) {
        int outerArc = Math.max(14, Math.min(width, height) - 2);
        g2.setColor(fill);
        g2.fillRoundRect(1, 2, width - 2, Math.max(0, height - 3), outerArc, outerArc);
        g2.setStroke(new BasicStroke(Math.max(1.8f, getOverlayBadgeStroke())));
        g2.setColor(border);
        g2.drawRoundRect(1, 1, width - 3, height - 3, outerArc, outerArc);
        g2.setStroke(new BasicStroke(Math.max(1.1f, getOverlayBadgeStroke() / 1.8f)));
        g2.setColor(new Color(255, 255, 255, highlightAlpha));
        g2.drawRoundRect(4, 4, Math.max(0, width - 9), Math.max(0, height - 9), Math.max(10, outerArc - 8), Math.max(10, outerArc - 8));
    }

    /**
     * Dealer-done badge: three small cards fanned at -28, 0 and 28 degrees around a pivot below
     * the centre, each with a red pip. A 64-pixel scaled size plus 2 times 6 padding gives 76
     * pixels, and the cards are round(18.24) = 18 by round(28.88) = 29 pixels.
     */
    private ImageIcon createDealerDoneBadgeIcon(int scaledWidth, int scaledHeight) {
        int padding = getOverlayBadgePadding();
        int targetWidth = Math.max(24, scaledWidth + (padding * 2));
        int targetHeight = Math.max(24, scaledHeight + (padding * 2));
        BufferedImage canvas = new BufferedImage(targetWidth, targetHeight, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = canvas.createGraphics();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);

        Color fill = theme.isDarkTheme() ? new Color(18, 46, 88, 232) : new Color(238, 245, 255, 240);
        Color border = theme.isDarkTheme() ? new Color(146, 198, 255, 230) : new Color(46, 104, 178, 235);
        paintBadgeChrome(g2, targetWidth, targetHeight, fill, border, 175);

        int centerX = targetWidth / 2;
        int centerY = targetHeight / 2;
        int cardWidth = Math.max(5, Math.round(targetWidth * 0.24f));
        int cardHeight = Math.max(8, Math.round(targetHeight * 0.38f));
        int arcSize = Math.max(2, Math.round(cardWidth * 0.4f));
        Color cardFill = theme.isDarkTheme() ? new Color(234, 243, 255, 246) : new Color(255, 255, 255, 250);
        Color cardBorder = theme.isDarkTheme() ? new Color(30, 70, 126, 235) : new Color(46, 104, 178, 240);
        Color pipColor = theme.isDarkTheme() ? new Color(214, 84, 74) : new Color(190, 52, 44);
        float cardStroke = Math.max(1.0f, targetWidth * 0.035f);

        int pivotY = centerY + Math.round(cardHeight * 0.55f);
        int[] angles = {-28, 0, 28};
        AffineTransform oldTransform = g2.getTransform();
        for (int angle : angles) {
            // Each rotation starts again from the saved transform, so the angles do not add up.
            g2.setTransform(oldTransform);
            g2.rotate(Math.toRadians(angle), centerX, pivotY);

            int x = centerX - (cardWidth / 2);
            int y = centerY - (cardHeight / 2);

            g2.setColor(new Color(10, 24, 48, 70));
            g2.fillRoundRect(x + 1, y + 1, cardWidth, cardHeight, arcSize, arcSize);
            g2.setColor(cardFill);
            g2.fillRoundRect(x, y, cardWidth, cardHeight, arcSize, arcSize);
            g2.setStroke(new BasicStroke(cardStroke, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g2.setColor(cardBorder);
            g2.drawRoundRect(x, y, cardWidth, cardHeight, arcSize, arcSize);

            // The pip is drawn in the rotated space at the card's unrotated centre, so it moves
            // with its card around the pivot.
            int pipSize = Math.max(2, Math.round(cardWidth * 0.34f));
            g2.setColor(pipColor);
            g2.fillOval(centerX - (pipSize / 2), centerY - (pipSize / 2), pipSize, pipSize);
        }

        g2.setTransform(oldTransform);
        g2.dispose();
        return new ImageIcon(canvas);
    }

    /**
     * Player-left badge: an open door bracket on the left with an arrow pointing right out of it.
     * At 76 pixels the door is 17 wide and 33 high at x 18 and y (76 - 33) / 2 = 21, and the arrow
     * runs from 18 + 10 = 28 to 56 with 9-pixel head strokes.
     */
    private ImageIcon createPlayerLeftBadgeIcon(int scaledWidth, int scaledHeight) {
        int padding = getOverlayBadgePadding();
        int targetWidth = Math.max(24, scaledWidth + (padding * 2));
        int targetHeight = Math.max(24, scaledHeight + (padding * 2));
        BufferedImage canvas = new BufferedImage(targetWidth, targetHeight, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = canvas.createGraphics();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);

        Color fill = theme.isDarkTheme() ? new Color(112, 24, 28, 232) : new Color(255, 240, 236, 240);
        Color border = theme.isDarkTheme() ? new Color(255, 142, 125, 228) : new Color(206, 70, 52, 238);
        paintBadgeChrome(g2, targetWidth, targetHeight, fill, border, 170);

        Color doorColor = theme.isDarkTheme() ? new Color(255, 219, 212, 248) : new Color(188, 50, 38, 248);
        g2.setColor(doorColor);
        g2.setStroke(new BasicStroke(Math.max(1.6f, targetWidth * 0.072f), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));

        int doorW = Math.max(4, Math.round(targetWidth * 0.22f));
        int doorH = Math.max(8, Math.round(targetHeight * 0.44f));
        int doorX = Math.round(targetWidth * 0.24f);
        int doorY = (targetHeight - doorH) / 2;
        g2.drawLine(doorX + doorW, doorY, doorX, doorY);
        g2.drawLine(doorX, doorY, doorX, doorY + doorH);
        g2.drawLine(doorX, doorY + doorH, doorX + doorW, doorY + doorH);

        int arrowY = targetHeight / 2;
        int arrowStartX = doorX + Math.round(doorW * 0.60f);
        int arrowEndX = Math.round(targetWidth * 0.74f);
        g2.drawLine(arrowStartX, arrowY, arrowEndX, arrowY);
        int head = Math.max(3, Math.round(targetWidth * 0.12f));
        g2.drawLine(arrowEndX, arrowY, arrowEndX - head, arrowY - head);
        g2.drawLine(arrowEndX, arrowY, arrowEndX - head, arrowY + head);

        g2.dispose();
        return new ImageIcon(canvas);
    }

    /**
     * Meal badge: two identical curved strokes, both turned by -45 degrees and offset diagonally
     * from the centre by 8 percent of the shorter side, but at least 2 pixels.
     */
    private ImageIcon createMealSponsorBadgeIcon(int scaledWidth, int scaledHeight) {
        int padding = getOverlayBadgePadding();
        int targetWidth = Math.max(24, scaledWidth + (padding * 2));
        int targetHeight = Math.max(24, scaledHeight + (padding * 2));
        BufferedImage canvas = new BufferedImage(targetWidth, targetHeight, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = canvas.createGraphics();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);

        Color fill = theme.isDarkTheme() ? new Color(90, 60, 20, 230) : new Color(255, 248, 235, 238);
        Color border = theme.isDarkTheme() ? new Color(255, 200, 120, 228) : new Color(180, 120, 40, 235);
        paintBadgeChrome(g2, targetWidth, targetHeight, fill, border, 165);

        int centerX = targetWidth / 2;
        int centerY = targetHeight / 2;
        float sausageStroke = Math.max(3.5f, targetWidth * 0.12f);
        int sausageRadius = Math.max(5, Math.round(Math.min(targetWidth, targetHeight) * 0.2f));
        Color sausageColor = theme.isDarkTheme() ? new Color(175, 75, 35) : new Color(185, 85, 45);
        Color tipColor = theme.isDarkTheme() ? new Color(130, 50, 25) : new Color(150, 60, 30);
        int tipLength = Math.max(2, Math.round(targetWidth * 0.08f));
        float tipStroke = Math.max(1.5f, sausageStroke * 0.4f);
        AffineTransform oldTransform = g2.getTransform();
        int offset = Math.max(2, Math.round(Math.min(targetWidth, targetHeight) * 0.08f));
        // zwei diagonal versetzte Würstchen
        drawSausage(g2, centerX - offset, centerY - offset, sausageRadius, sausageStroke, tipStroke, tipLength, sausageColor, tipColor, -45);
        drawSausage(g2, centerX + offset, centerY + offset, sausageRadius, sausageStroke, tipStroke, tipLength, sausageColor, tipColor, -45);
        g2.setTransform(oldTransform);
        g2.dispose();
        return new ImageIcon(canvas);
    }

    /**
     * Draws one shape around its own centre: a 140-degree arc from 200 to 340 degrees, where Java
     * arcs count counter-clockwise from three o'clock, then short radial tips at both ends and a
     * thinner highlight arc inside. The transform is restored afterwards, so the second call
     * starts unrotated.
     */
    private void drawSausage(Graphics2D g2,
                             int centerX,
                             int centerY,
                             int radius,
                             float bodyStroke,
                             float tipStroke,
                             int tipLength,
                             Color bodyColor,
                             Color tipColor,
                             int rotationDegrees) {
        AffineTransform oldTransform = g2.getTransform();
        g2.rotate(Math.toRadians(rotationDegrees), centerX, centerY);

        // gebogener Körper als Kreisbogen
        g2.setStroke(new BasicStroke(bodyStroke, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g2.setColor(bodyColor);
        g2.drawArc(centerX - radius, centerY - radius, radius * 2, radius * 2, 200, 140);

        // Zipfel an beiden Enden des Bogens
        g2.setStroke(new BasicStroke(tipStroke, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g2.setColor(tipColor);
        // Screen y grows downward, so the sine is subtracted to match drawArc's angle convention.
        double endAngle = Math.toRadians(340.0);
        double startAngle = Math.toRadians(200.0);
        int endX = centerX + (int) Math.round(Math.cos(endAngle) * radius);
        int endY = centerY - (int) Math.round(Math.sin(endAngle) * radius);
        g2.drawLine(endX, endY, endX + (int) Math.round(Math.cos(endAngle) * tipLength),
                endY - (int) Math.round(Math.sin(endAngle) * tipLength));
        int startX = centerX + (int) Math.round(Math.cos(startAngle) * radius);
        int startY = centerY - (int) Math.round(Math.sin(startAngle) * radius);
        g2.drawLine(startX, startY, startX + (int) Math.round(Math.cos(startAngle) * tipLength),
                startY - (int) Math.round(Math.sin(startAngle) * tipLength));

        // Glanzlicht
        g2.setStroke(new BasicStroke(Math.max(1.0f, bodyStroke * 0.25f), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g2.setColor(new Color(255, 220, 180, 120));
        int shineInset = Math.max(1, Math.round(bodyStroke * 0.18f));
        g2.drawArc(centerX - radius + shineInset, centerY - radius + shineInset,
                (radius - shineInset) * 2, (radius - shineInset) * 2, 215, 110);
        g2.setTransform(oldTransform);
    }

    /**
     * Kopiert die Bildvorlage in den Benutzerordner.
     */
    public void copyPicVorlageToUserFolder() {
        // Only an IOException is caught and logged; any other exception from the copy reaches init
        // and therefore the constructor.
        try {
            PlatzierungFileManager.copyPicVorlageToUserFolder();
            logger.info("Bildvorlage erfolgreich kopiert.");
        } catch (IOException e) {
            logger.error("Fehler beim Kopieren der Bildvorlage: {}", e.getMessage());
        }
    }

    /**
     * Sicheres Laden einer Ressourcen-URL mit Ersatzbild als Fallback.
     */
    private URL safeGetResourcePath(String filename) {
        // A missing resource is turned into an exception only to reach the fallback branch, which
        // looks up unknown.png in the same folder. If that is missing too, null is returned and
        // the failure is only logged.
        URL url = null;
        try {
            url = cl.getResource(RESOURCE_BASE_PATH + filename);
            if (url == null) {
                throw new MalformedURLException("Resource not found: " + filename);
            }
        } catch (MalformedURLException e) {
            logger.error("MalformedURLException: {}", e.getMessage());
            try {
                url = cl.getResource(RESOURCE_BASE_PATH + "unknown.png");
                if (url == null) {
                    throw new IOException("Fallback resource not found: unknown.png");
                }
            } catch (IOException ex) {
                logger.error("Fehler beim Laden des Ersatzbildes: {}", ex.getMessage());
            }
        }
        return url;
    }
}
