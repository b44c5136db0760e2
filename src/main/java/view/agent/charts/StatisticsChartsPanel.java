/*
 * Draws two tabs of Java2D bar charts from a StatisticsDataset: wins against losses for each
 * player, and game counts per calendar week. updateDataset and clearDataset pass the same dataset,
 * or null, to both chart panels. Each panel stores it and asks for a repaint, and all drawing
 * happens later in paintComponent. The panels share a base class for the theme, antialiasing, UHD
 * font scaling and the empty-state message. Each paint works out the plot area from fixed
 * paddings, scales bars to the largest value, and then draws the axes, ticks, title, bars, value
 * labels and x-axis labels.
 */
package view.agent.charts;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import util.ui.GameStatsTheme;
import util.ui.ResolutionManager;

import view.agent.chat.StatisticsDataset;
import view.agent.chat.StatisticsDataset.PlayerStats;
import view.agent.chat.StatisticsDataset.WeekBucket;

/**
 * Displays Java2D based charts for the loaded statistics dataset.
 */
public final class StatisticsChartsPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    /**
     * Multiplies base font sizes under the UHD profile, so 12f becomes 18f unless
     * ResolutionManager reports a larger font size.
     */
    private static final float UHD_FONT_SCALE_FACTOR = 1.5f;

    /**
     * The theme is fetched once and handed to both chart panels, so the container and the charts
     * use the same colours and fonts.
     */
    private final GameStatsTheme theme = GameStatsTheme.getInstance();
    private final JTabbedPane tabbedPane;
    private final WinLossChartPanel winLossPanel;
    private final GamesPerWeekChartPanel gamesPerWeekPanel;

    public StatisticsChartsPanel() {
        setLayout(new BorderLayout());
        setBackground(theme.getBackgroundColor());
        setOpaque(true);

        tabbedPane = new JTabbedPane();
        winLossPanel = new WinLossChartPanel(theme);
        gamesPerWeekPanel = new GamesPerWeekChartPanel(theme);

        // Tabs are added in this order, so the win/loss chart is the one selected at first.
        tabbedPane.addTab("Win/Loss", winLossPanel);
        tabbedPane.addTab("Gamescounter", gamesPerWeekPanel);

        add(tabbedPane, BorderLayout.CENTER);
    }

    /**
     * Both panels get the same dataset reference, and each setDataset triggers its own repaint.
     */
    public void updateDataset(StatisticsDataset dataset) {
        winLossPanel.setDataset(dataset);
        gamesPerWeekPanel.setDataset(dataset);
    }

    /**
     * A null dataset makes each panel draw its empty-state text on the next paint.
     */
    public void clearDataset() {
        winLossPanel.setDataset(null);
        gamesPerWeekPanel.setDataset(null);
    }

    /**
     * The size is fixed at 800x540 whatever the resolution profile, and it matches the chart
     * panels' own preferred size.
     */
    @Override
    public Dimension getPreferredSize() {
        return new Dimension(800, 540);
    }

    /**
     * Holds the shared theme and the current dataset, which setDataset replaces and paintComponent
     * reads on every paint.
     */
    private static abstract class BaseChartPanel extends JPanel {

        private static final long serialVersionUID = 1L;

        protected final GameStatsTheme theme;
        protected StatisticsDataset dataset;

        BaseChartPanel(GameStatsTheme theme) {
            this.theme = theme;
            setBackground(theme.getBackgroundColor());
            setOpaque(true);
        }

        /**
         * Accepts null. revalidate and repaint make the next paint use the new data instead of the
         * last one drawn.
         */
        void setDataset(StatisticsDataset dataset) {
            this.dataset = dataset;
            revalidate();
            repaint();
        }

        protected void enableAntialiasing(Graphics2D g2) {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        }

        /**
         * Asks ResolutionManager on every call, so a change of profile takes effect on the next
         * paint without rebuilding the panel.
         */
        protected boolean isUhdResolution() {
            return ResolutionManager.getInstance().getCurrentProfile() == ResolutionManager.ResolutionProfile.UHD_3840x2160;
        }

        /**
         * Example: on UHD a base of 14f gives max(21f, manager font size); on any other profile
         * 14f is returned unchanged.
         */
        protected float getScaledFontSize(float baseSize) {
            if (isUhdResolution()) {
                return Math.max(baseSize * UHD_FONT_SCALE_FACTOR, ResolutionManager.getInstance().getFontSize());
            }
            return baseSize;
        }

        /**
         * Centres both strings horizontally. The title baseline sits one line height above the
         * vertical middle and the message baseline one ascent below it, so the two lines straddle
         * the centre of the panel.
         */
        protected void drawEmptyState(Graphics2D g2, int width, int height, String title, String message) {
            g2.setColor(theme.getTextColor());
            g2.setFont(theme.getDefaultFont().deriveFont(getScaledFontSize(14f)));
            FontMetrics metrics = g2.getFontMetrics();
            g2.drawString(title,
                    (width - metrics.stringWidth(title)) / 2,
                    height / 2 - metrics.getHeight());

            g2.setFont(theme.getDefaultFont().deriveFont(getScaledFontSize(12f)));
            metrics = g2.getFontMetrics();
            g2.drawString(message,
                    (width - metrics.stringWidth(message)) / 2,
                    height / 2 + metrics.getAscent());
        }

        @Override
        public Dimension getPreferredSize() {
            return new Dimension(800, 540);
        }
    }

    /**
     * Draws one slot per player, in list order, with a wins bar and a losses bar side by side.
     */
    private static final class WinLossChartPanel extends BaseChartPanel {

        private static final long serialVersionUID = 1L;

        /**
         * The top padding leaves room for the title at baseline 40, the bottom for player labels
         * and the legend (drawn at originY + 58), and the left for right-aligned tick labels.
         */
        private static final int PADDING_TOP = 60;
        private static final int PADDING_BOTTOM = 110;
        private static final int PADDING_LEFT = 80;
        private static final int PADDING_RIGHT = 80;

        private static final Color WINS_COLOR = new Color(31, 119, 180);
        private static final Color LOSSES_COLOR = new Color(255, 127, 14);

        WinLossChartPanel(GameStatsTheme theme) {
            super(theme);
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            Graphics2D g2 = (Graphics2D) g;
            enableAntialiasing(g2);

            int width = getWidth();
            int height = getHeight();
            // When the panel is too small, only the background is painted, so chartWidth and
            // chartHeight are always positive below.
            if (width <= PADDING_LEFT + PADDING_RIGHT || height <= PADDING_TOP + PADDING_BOTTOM) {
                return;
            }

            if (dataset == null || dataset.getPlayers().isEmpty()) {
                drawEmptyState(g2, width, height, "Keine Statistikdaten vorhanden.",
                        "Bitte einen Report auswaehlen, um Diagramme zu sehen.");
                return;
            }

            List<PlayerStats> players = dataset.getPlayers();
            int chartWidth = width - PADDING_LEFT - PADDING_RIGHT;
            int chartHeight = height - PADDING_TOP - PADDING_BOTTOM;
            int originX = PADDING_LEFT;
            int originY = PADDING_TOP + chartHeight;

            // Takes the maximum of wins and losses over all players. A result of zero shows the
            // empty state and also keeps yScale from dividing by zero.
            int maxValue = determineMaxValue(players);
            if (maxValue <= 0) {
                drawEmptyState(g2, width, height, "Keine Statistikdaten vorhanden.",
                        "Bitte einen Report auswaehlen, um Diagramme zu sehen.");
                return;
            }

            // Pixels per game: at 800x540 the plot is 640x370, so a maximum of 10 gives 37 px per
            // game.
            double yScale = chartHeight / (double) maxValue;

            g2.setColor(theme.getTextColor());
            g2.setStroke(new BasicStroke(2f));
            g2.drawLine(originX, originY, originX + chartWidth, originY);
            // The y axis runs from the origin up to the top edge of the plot area at PADDING_TOP.
            g2.drawLine(originX, originY, originX, PADDING_TOP);

            // These helpers set their own fonts, so labelFont is applied again below before the
            // bars are labelled.
            drawYAxisTicks(g2, originX, originY, chartHeight, maxValue);
            drawLegend(g2, originX, originY, chartWidth);
            drawTitle(g2, width);

            int playerCount = players.size();
            // Integer division, so any remainder stays empty on the right: 4 players over 640 px
            // gives 160 px slots.
            int slotWidth = chartWidth / Math.max(playerCount, 1);
            // Takes 32% of the slot but at least 24 px, capped at 3/8 of the slot. For 160 px:
            // min(max(24, 51), 60) = 51. For 40 px the cap wins: min(24, 15) = 15.
            int barWidth = Math.min(Math.max(24, (int) (slotWidth * 0.32)), slotWidth * 3 / 8);
            // Uses a third of the space left after both bars, or the smaller of 12 and slot/12 if
            // that is larger. For 160 px: max(12, 19) = 19, so the bars start at +19 and +89.
            int barGap = Math.max(Math.min(12, slotWidth / 12), (slotWidth - (2 * barWidth)) / 3);

            Font labelFont = theme.getDefaultFont().deriveFont(getScaledFontSize(12f));
            g2.setFont(labelFont);
            // These metrics belong to labelFont and are used for player names. The loop restores
            // labelFont after each bold value label, so they stay accurate.
            FontMetrics metrics = g2.getFontMetrics();

            for (int i = 0; i < playerCount; i++) {
                PlayerStats player = players.get(i);
                BarValues values = BarValues.from(player);

                int groupX = originX + i * slotWidth;
                int positiveX = groupX + barGap;
                int negativeX = positiveX + barWidth + barGap;

                // Heights are rounded, so at 37 px per game 7 wins gives a 259 px bar reaching up
                // from originY.
                int positiveHeight = (int) Math.round(values.wins * yScale);
                int negativeHeight = (int) Math.round(values.losses * yScale);

                int positiveY = originY - positiveHeight;
                int negativeY = originY - negativeHeight;

                g2.setColor(WINS_COLOR);
                g2.fillRoundRect(positiveX, positiveY, barWidth, positiveHeight, 12, 12);

                g2.setColor(LOSSES_COLOR);
                g2.fillRoundRect(negativeX, negativeY, barWidth, negativeHeight, 12, 12);

                g2.setColor(theme.getTextColor());
                // Value labels use a bold font, and drawValueLabel measures the text with whatever
                // font is current.
                g2.setFont(theme.getDefaultFont().deriveFont(Font.BOLD, getScaledFontSize(12f)));
                drawValueLabel(g2, positiveX, positiveY, barWidth, values.wins);

                drawValueLabel(g2, negativeX, negativeY, barWidth, values.losses);
                g2.setFont(labelFont);

                // Each name is centred in its slot, with its baseline 10 px plus one ascent below
                // the axis.
                String label = resolveLabel(player);
                g2.drawString(label,
                        groupX + (slotWidth - metrics.stringWidth(label)) / 2,
                        originY + metrics.getAscent() + 10);
            }
        }

        /**
         * Centres on the whole panel width, not the plot area, with its baseline fixed at y = 40.
         */
        private void drawTitle(Graphics2D g2, int panelWidth) {
            String title = "Gewonnene und verlorene Spiele pro Spieler";
            g2.setFont(theme.getHeaderFont().deriveFont(getScaledFontSize(18f)));
            int titleWidth = g2.getFontMetrics().stringWidth(title);
            g2.drawString(title, (panelWidth - titleWidth) / 2, 40);
        }

        /**
         * Puts a translucent white box below the axis, centred on the plot area, with a wins
         * swatch in the left half and a losses swatch in the right half. Box and swatches are
         * larger on UHD.
         */
        private void drawLegend(Graphics2D g2, int originX, int originY, int chartWidth) {
            int legendHeight = isUhdResolution() ? 60 : 40;
            int legendWidth = isUhdResolution() ? 300 : 200;
            int legendX = originX + Math.max(0, (chartWidth - legendWidth) / 2);
            int legendY = originY + 58;

            g2.setColor(new Color(255, 255, 255, 230));
            // The box starts 10 px left of the first swatch and 22 px above the text baseline, so
            // the swatches and text sit inside it. The fill is drawn before the outline so the
            // outline stays visible.
            g2.fillRoundRect(legendX - 10, legendY - 22, legendWidth, legendHeight, 12, 12);
            g2.setColor(theme.getTextColor());
            g2.drawRoundRect(legendX - 10, legendY - 22, legendWidth, legendHeight, 12, 12);

            g2.setFont(theme.getDefaultFont().deriveFont(Font.BOLD, getScaledFontSize(12f)));

            int swatchSize = isUhdResolution() ? 24 : 16;
            int swatchHeight = isUhdResolution() ? 15 : 10;
            int swatchY = legendY - 10;
            int swatchX = legendX;
            g2.setColor(WINS_COLOR);
            g2.fillRect(swatchX, swatchY, swatchSize, swatchHeight);
            g2.setColor(theme.getTextColor());
            g2.drawString("Gewinne", swatchX + swatchSize + 8, legendY);

            // The second entry starts 4 px past the middle of the box width.
            int secondColumnX = legendX + legendWidth / 2 + 4;
            g2.setColor(LOSSES_COLOR);
            g2.fillRect(secondColumnX, swatchY, swatchSize, swatchHeight);
            g2.setColor(theme.getTextColor());
            g2.drawString("Verluste", secondColumnX + swatchSize + 8, legendY);
        }

        /**
         * The step is ceil(maxValue / 5), at least 1. A maximum of 12 gives ticks 0, 3, 6, 9, 12.
         * A maximum of 13 also steps by 3 and stops at 12, so the top value is not always
         * labelled.
         */
        private void drawYAxisTicks(Graphics2D g2, int originX, int originY, int chartHeight, int maxValue) {
            g2.setFont(theme.getDefaultFont().deriveFont(getScaledFontSize(11f)));
            FontMetrics metrics = g2.getFontMetrics();

            int tickCount = 5;
            int step = Math.max(1, (int) Math.ceil(maxValue / (double) tickCount));
            for (int value = 0; value <= maxValue; value += step) {
                int y = originY - (int) Math.round((chartHeight / (double) maxValue) * value);
                g2.drawLine(originX - 6, y, originX, y);
                String label = Integer.toString(value);
                // Labels are right-aligned 10 px left of the axis and moved down half an ascent so
                // they line up roughly with the tick.
                g2.drawString(label, originX - 10 - metrics.stringWidth(label), y + (metrics.getAscent() / 2));
            }
        }

        /**
         * Draws the number centred over the bar with its baseline 6 px above the bar top. It is
         * clamped to at least ascent + 4 from the top of the panel so tall bars keep their label
         * visible.
         */
        private void drawValueLabel(Graphics2D g2, int x, int barTop, int barWidth, int value) {
            String text = Integer.toString(value);
            FontMetrics metrics = g2.getFontMetrics();
            int textWidth = metrics.stringWidth(text);
            g2.drawString(text,
                    x + (barWidth - textWidth) / 2,
                    Math.max(barTop - 6, metrics.getAscent() + 4));
        }

        private int determineMaxValue(List<PlayerStats> players) {
            int maxValue = 0;
            for (PlayerStats player : players) {
                BarValues values = BarValues.from(player);
                maxValue = Math.max(maxValue, values.wins);
                maxValue = Math.max(maxValue, values.losses);
            }
            return maxValue;
        }

        /**
         * Uses the trimmed display name, or the nickname as given when the display name is null or
         * blank, or "Spieler" if that is null or empty. Labels over 14 characters are cut to 12
         * plus an ellipsis, so a 20-character name shows as 13 characters.
         */
        private String resolveLabel(PlayerStats player) {
            String label = player.getDisplayName();
            if (label == null || label.trim().isEmpty()) {
                label = player.getNickname();
            } else {
                label = label.trim();
            }
            if (label == null || label.isEmpty()) {
                label = "Spieler";
            }
            if (label.length() > 14) {
                label = label.substring(0, 12) + '\u2026';
            }
            return label;
        }

        /**
         * Holds the two bar heights in games, both clamped to zero or more by the constructor.
         */
        private static final class BarValues {
            final int wins;
            final int losses;

            private BarValues(int wins, int losses) {
                this.wins = Math.max(wins, 0);
                this.losses = Math.max(losses, 0);
            }

            static BarValues from(PlayerStats stats) {
                // A positive-games count above zero takes priority over wins. Likewise, negative
                // games take priority for losses, which otherwise come from games minus wins: 10
                // games with 6 wins and no negative games gives 4 losses, and a negative
                // difference becomes 0.
                int wins = stats.getPositiveGames() > 0 ? stats.getPositiveGames() : stats.getWins();
                int losses = stats.getNegativeGames() > 0 ? stats.getNegativeGames() : (stats.getGames() - wins);
                if (losses < 0) {
                    losses = 0;
                }
                return new BarValues(wins, losses);
            }
        }
    }

    /**
     * Draws one bar per week bucket in list order, labels the x axis with the bucket labels, and
     * thins those labels out when there are many weeks.
     */
    private static final class GamesPerWeekChartPanel extends BaseChartPanel {

        private static final long serialVersionUID = 1L;

        private static final int PADDING_TOP = 60;
        /**
         * The bottom padding is smaller than the win/loss chart's because this chart has no legend
         * below the axis.
         */
        private static final int PADDING_BOTTOM = 90;
        private static final int PADDING_LEFT = 80;
        private static final int PADDING_RIGHT = 60;

        private static final Color BAR_COLOR = new Color(76, 175, 80);

        GamesPerWeekChartPanel(GameStatsTheme theme) {
            super(theme);
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            Graphics2D g2 = (Graphics2D) g;
            enableAntialiasing(g2);

            int width = getWidth();
            int height = getHeight();
            if (width <= PADDING_LEFT + PADDING_RIGHT || height <= PADDING_TOP + PADDING_BOTTOM) {
                return;
            }

            if (dataset == null || dataset.getGamesPerWeek().isEmpty()) {
                drawEmptyState(g2, width, height, "Keine Wochenstatistiken vorhanden.",
                        "Bitte einen Report auswaehlen, um Diagramme zu sehen.");
                return;
            }

            List<WeekBucket> buckets = dataset.getGamesPerWeek();
            int chartWidth = width - PADDING_LEFT - PADDING_RIGHT;
            int chartHeight = height - PADDING_TOP - PADDING_BOTTOM;
            int originX = PADDING_LEFT;
            int originY = PADDING_TOP + chartHeight;

            // Takes the largest bucket count. Zero shows the empty state and keeps yScale from
            // dividing by zero.
            int maxValue = 0;
            for (WeekBucket bucket : buckets) {
                maxValue = Math.max(maxValue, bucket.getCount());
            }

            if (maxValue <= 0) {
                drawEmptyState(g2, width, height, "Keine Wochenstatistiken vorhanden.",
                        "Bitte einen Report auswaehlen, um Diagramme zu sehen.");
                return;
            }

            double yScale = chartHeight / (double) maxValue;

            g2.setColor(theme.getTextColor());
            g2.setStroke(new BasicStroke(2f));
            g2.drawLine(originX, originY, originX + chartWidth, originY);
            g2.drawLine(originX, originY, originX, PADDING_TOP);

            drawYAxisTicks(g2, originX, originY, chartHeight, maxValue);
            drawTitle(g2, width);

            int weekCount = buckets.size();
            // Slots are at least 1 px wide. With 660 px of plot width, 10 weeks give 66 px slots
            // and 52 weeks give 12 px slots.
            int slotWidth = Math.max(1, chartWidth / Math.max(weekCount, 1));
            boolean compact = weekCount > 40;
            // Over 40 weeks, bars take 70% of the slot with no minimum. Otherwise they take 60%,
            // at least 16 px. For 66 px: floor(39.6) = 39. For 12 px: floor(8.4) = 8.
            int desiredBarWidth = compact ? (int) Math.floor(slotWidth * 0.7) : (int) Math.floor(slotWidth * 0.6);
            if (!compact) {
                desiredBarWidth = Math.max(desiredBarWidth, 16);
            }
            int maxWidth = Math.max(1, slotWidth - 2);
            // The bar width is capped at slot - 2, so the 16 px minimum cannot overflow narrow
            // slots. The side gap centres the bar: 13 px for a 39 px bar in 66 px, and 2 px for 8
            // in 12.
            int barWidth = Math.max(1, Math.min(desiredBarWidth, maxWidth));
            int sideGap = Math.max(0, (slotWidth - barWidth) / 2);

            // Only every labelInterval-th week gets an x label. For 52 weeks that is indices 0, 2,
            // 4 and so on, while every bar still gets its value label.
            int labelInterval = 1;
            if (weekCount > 80) {
                labelInterval = 4;
            } else if (weekCount > 60) {
                labelInterval = 3;
            } else if (weekCount > 40) {
                labelInterval = 2;
            }
            // Compact layouts, over 40 weeks, use a smaller label font to fit the narrower slots.
            Font baseLabelFont = theme.getDefaultFont().deriveFont(getScaledFontSize(compact ? 10f : 11f));
            g2.setFont(baseLabelFont);
            FontMetrics metrics = g2.getFontMetrics();

            for (int i = 0; i < weekCount; i++) {
                WeekBucket bucket = buckets.get(i);
                int groupX = originX + i * slotWidth;
                int barX = groupX + sideGap;
                int barHeight = (int) Math.round(bucket.getCount() * yScale);
                int barY = originY - barHeight;

                g2.setColor(BAR_COLOR);
                g2.fillRoundRect(barX, barY, barWidth, barHeight, 10, 10);

                g2.setColor(theme.getTextColor());
                g2.setFont(theme.getDefaultFont().deriveFont(Font.BOLD, getScaledFontSize(12f)));
                drawValueLabel(g2, barX, barY, barWidth, bucket.getCount());
                g2.setFont(baseLabelFont);

                if (i % labelInterval == 0) {
                    String label = bucket.getLabel();
                    g2.drawString(label,
                            groupX + (slotWidth - metrics.stringWidth(label)) / 2,
                            originY + metrics.getAscent() + 8);
                }
            }
        }

        /**
         * Centres the title on the whole panel width with its baseline at y = 40, the same as the
         * win/loss title.
         */
        private void drawTitle(Graphics2D g2, int panelWidth) {
            String title = "Spiele pro Kalenderwoche";
            g2.setFont(theme.getHeaderFont().deriveFont(getScaledFontSize(18f)));
            int titleWidth = g2.getFontMetrics().stringWidth(title);
            g2.drawString(title, (panelWidth - titleWidth) / 2, 40);
        }

        /**
         * Uses the same tick rule as the win/loss chart: steps of ceil(max / 5), at least 1, from
         * zero up to the last step not above the maximum.
         */
        private void drawYAxisTicks(Graphics2D g2, int originX, int originY, int chartHeight, int maxValue) {
            g2.setFont(theme.getDefaultFont().deriveFont(getScaledFontSize(11f)));
            FontMetrics metrics = g2.getFontMetrics();

            int tickCount = 5;
            int step = Math.max(1, (int) Math.ceil(maxValue / (double) tickCount));
            for (int value = 0; value <= maxValue; value += step) {
                int y = originY - (int) Math.round((chartHeight / (double) maxValue) * value);
                g2.drawLine(originX - 6, y, originX, y);
                String label = Integer.toString(value);
                g2.drawString(label, originX - 10 - metrics.stringWidth(label), y + (metrics.getAscent() / 2));
            }
        }

        /**
         * Places the value the same way as in the win/loss chart: centred, 6 px above the bar top,
         * never higher than ascent + 4 from the panel top.
         */
        private void drawValueLabel(Graphics2D g2, int x, int barTop, int barWidth, int value) {
            String text = Integer.toString(value);
            FontMetrics metrics = g2.getFontMetrics();
            int textWidth = metrics.stringWidth(text);
            g2.drawString(text,
                    x + (barWidth - textWidth) / 2,
                    Math.max(barTop - 6, metrics.getAscent() + 4));
        }
    }
}
