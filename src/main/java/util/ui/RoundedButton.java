/*
 * Draws a button whose background is a rounded rectangle, filled in a color that depends on its
 * pressed or rollover state, and then paints its text on top.
 */
package util.ui;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JButton;

public class RoundedButton extends JButton {
    private static final long serialVersionUID = 1L;
    private final GameStatsTheme theme = GameStatsTheme.getInstance();
    /**
     * The corner arc sizes are read from the theme only once, when the button is created.
     */
    private final int arcWidth = theme.getButtonArc();
    private final int arcHeight = theme.getButtonArc();

    public RoundedButton(String text) {
        super(text);
        setOpaque(true);
        // Keeps the superclass from filling the rectangular content area, so only the rounded
        // shape shows.
        setContentAreaFilled(false);
        setFocusPainted(false);
        setBorderPainted(false);
        setForeground(Color.WHITE);
        setBackground(theme.getPrimaryColor());
    }

    @Override
    protected void paintComponent(Graphics g) {
        // Paints on a copy so the antialiasing hint and color don't leak into the superclass
        // painting that follows.
        Graphics2D g2 = (Graphics2D) g.create();
        
        // Enable anti-aliasing for smooth rendering
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        
        // Set background color based on button state
        if (getModel().isPressed()) {
            // Pressed is checked before rollover because both can hold at once.
            g2.setColor(Color.GRAY);
        } else if (getModel().isRollover()) {
            g2.setColor(Color.RED);
        } else {
            g2.setColor(getBackground());
        }
        
        // Fill rounded rectangle
        g2.fillRoundRect(0, 0, getWidth(), getHeight(), arcWidth, arcHeight);
        g2.dispose();
        
        // Runs after the fill so the text is drawn over it.
        super.paintComponent(g);
    }
}
