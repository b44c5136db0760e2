/*
 * A label that paints a translucent white rounded chip behind its text and icon. The chip is
 * filled and outlined on a copy of the graphics context, and normal label painting then draws on
 * top. Fill and border alpha are higher in the light theme.
 */
package view;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JLabel;

import util.ui.GameStatsTheme;

class StatusChipLabel extends JLabel {

    private static final long serialVersionUID = 1L;

    @Override
    protected void paintComponent(Graphics graphics) {
        Graphics2D g2 = (Graphics2D) graphics.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        GameStatsTheme theme = GameStatsTheme.getInstance();
        // The corner arc is the height minus 4, but at least 16; a 24-pixel label gets arc 20 and
        // looks nearly pill-shaped.
        int arc = Math.max(16, getHeight() - 4);
        Color fillColor = theme.isDarkTheme() ? new Color(255, 255, 255, 22) : new Color(255, 255, 255, 34);
        Color borderColor = theme.isDarkTheme() ? new Color(255, 255, 255, 36) : new Color(255, 255, 255, 52);

        g2.setColor(fillColor);
        g2.fillRoundRect(0, 0, getWidth(), getHeight(), arc, arc);
        g2.setColor(borderColor);
        // The outline is drawn one pixel short so its right and bottom edges stay inside the
        // component.
        g2.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, arc, arc);
        g2.dispose();

        super.paintComponent(graphics);
    }
}
