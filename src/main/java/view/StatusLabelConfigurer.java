/*
 * Gives status labels one fixed size and a common look. The width is either passed in or measured
 * from the label's text and icon and clamped to a range, and the height comes from the current
 * resolution profile. Preferred, minimum and maximum size are all set to that single size, so
 * layouts neither stretch nor shrink the label. The text colour follows the theme, and the label
 * is left transparent so that painted chip backgrounds show.
 */
package view;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import util.ui.GameStatsTheme;
import util.ui.ResolutionManager;

class StatusLabelConfigurer {

    static void configure(JLabel label, int width) {
        applyBaseStyle(label, width, resolveHeight());
    }

    static void configureDynamic(JLabel label, int minWidth, int maxWidth) {
        int height = resolveHeight();
        // This must run after the label's text, icon and font are set, because the measurement
        // copies them. Changing the text later does not resize the label.
        int width = measureWidth(label, minWidth, maxWidth);
        applyBaseStyle(label, width, height);
    }

    private static int resolveHeight() {
        ResolutionManager.ResolutionProfile profile = ResolutionManager.getInstance().getCurrentProfile();
        switch (profile) {
        case COMPACT_1600x900:
            return 20;
        case UHD_3840x2160:
            return 32;
        default:
            return 24;
        }
    }

    private static void applyBaseStyle(JLabel label, int width, int height) {
        label.setPreferredSize(new Dimension(width, height));
        label.setMinimumSize(new Dimension(width, height));
        label.setMaximumSize(new Dimension(width, height));
        label.setBorder(BorderFactory.createEmptyBorder(0, 12, 0, 12));
        label.setHorizontalAlignment(SwingConstants.CENTER);
        label.setVerticalAlignment(SwingConstants.CENTER);
        label.setIconTextGap(6);
        GameStatsTheme theme = GameStatsTheme.getInstance();
        label.setForeground(theme.isDarkTheme() ? theme.getTextColor() : Color.WHITE);
        label.setOpaque(false);
    }

    private static int measureWidth(JLabel label, int minWidth, int maxWidth) {
        // A separate label with the same text, icon, font, border insets and icon gap yields the
        // width the styled label needs, without touching the real label.
        JLabel measureLabel = new JLabel(label.getText(), label.getIcon(), label.getHorizontalAlignment());
        measureLabel.setFont(label.getFont());
        measureLabel.setBorder(BorderFactory.createEmptyBorder(0, 12, 0, 12));
        measureLabel.setIconTextGap(6);
        int preferredWidth = measureLabel.getPreferredSize().width;
        // The width is clamped to the range. With a range of 80 to 120, a preferred width of 150
        // gives 120 and one of 50 gives 80. If minWidth exceeds maxWidth, the result is minWidth.
        return Math.max(minWidth, Math.min(preferredWidth, maxWidth));
    }
}
