package view;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.io.Serial;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JPanel;

import lombok.Generated;

import util.ui.GameStatsTheme;
import util.ui.ResolutionManager;

/**
 * Diese Klasse erzeugt die Navigationsleiste im oberen Bereich
 */
public final class Header extends JPanel {

	@Serial
	static final long serialVersionUID = 431512L;
	
	private static Header instance = null;
	private final GameStatsTheme theme = GameStatsTheme.getInstance();
	private JPanel contentPanel;


	/**
	 * Diese markiert die Sichtbarkeit der Uhr.
	 */
	boolean uhrVisible = false;

	/**
     * Flag zum Speichern, ob der Header sichtbar sein soll.
     */
    private boolean isSichtbar = true;
	
	
	/** 
	 * Dieses Objekt bringt eine Uhr mit dem gewissen Extra.
	 */
	private JPanel uhr = new DigitalUhr();
	
	private JFrame uhrFrame = new JFrame("Uhr");

	/**
	 * Diese Methode baut die Navigationszeile auf.
	 */
	private Header() {
		this.initHeader();
	}
	
	public static synchronized Header getInstance() {
        if (instance == null) {
            instance = new Header();
        }
        return instance;
    }

	/**
	 * Diese Methode erzeugt das Layout.
	 */
	public void initHeader() {
		this.setAlignmentX(LEFT_ALIGNMENT);
		this.setLayout(new BorderLayout());
		setOpaque(false);
		setBorder(BorderFactory.createEmptyBorder(
			getTopVerticalPadding(),
			getHorizontalPadding(),
			getBottomVerticalPadding(),
			getHorizontalPadding()
		));
		
		contentPanel = new JPanel(new BorderLayout()) {
			@Override
			protected void paintComponent(Graphics g) {
				Graphics2D g2 = (Graphics2D) g.create();
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				int arc = Math.max(22, getHeight() / 5);
				Color topColor = blend(theme.getBackgroundColor(), Color.WHITE, theme.isDarkTheme() ? 0.05f : 0.55f);
				Color bottomColor = blend(theme.getBackgroundSecondaryColor(), theme.getPrimaryColor(), 0.08f);
				g2.setPaint(new GradientPaint(0, 0, topColor, 0, getHeight(), bottomColor));
				g2.fillRoundRect(0, 0, Math.max(0, getWidth() - 1), Math.max(0, getHeight() - 1), arc, arc);
				g2.setColor(theme.isDarkTheme() ? new Color(255, 255, 255, 28) : new Color(18, 52, 86, 28));
				g2.drawRoundRect(0, 0, Math.max(0, getWidth() - 1), Math.max(0, getHeight() - 1), arc, arc);
				g2.dispose();
				super.paintComponent(g);
			}
		};
		contentPanel.setOpaque(false);
		contentPanel.setBorder(BorderFactory.createEmptyBorder(
			getInnerTopPadding(),
			getInnerPadding(),
			getInnerBottomPadding(),
			getInnerPadding()
		));
		
		contentPanel.add(Platzierung.getInstance(), BorderLayout.CENTER);
		add(contentPanel, BorderLayout.CENTER);
	}

	@Override
	public Dimension getPreferredSize() {
		Dimension preferred = super.getPreferredSize();
		if (preferred == null) {
			return null;
		}
		int contentHeight = Platzierung.getInstance().getPreferredSize().height;
		int outerHeight = contentHeight + getInnerTopPadding() + getInnerBottomPadding()
			+ getTopVerticalPadding() + getBottomVerticalPadding();
		return new Dimension(preferred.width, outerHeight);
	}

	@Override
	public Dimension getMinimumSize() {
		return getPreferredSize();
	}

	private int getHorizontalPadding() {
		ResolutionManager.ResolutionProfile profile = ResolutionManager.getInstance().getCurrentProfile();
		switch (profile) {
			case COMPACT_1600x900:
				return 8;
			case UHD_3840x2160:
				return 24;
			default:
				return 14;
		}
	}

	private int getTopVerticalPadding() {
		ResolutionManager.ResolutionProfile profile = ResolutionManager.getInstance().getCurrentProfile();
		switch (profile) {
			case COMPACT_1600x900:
				return 8;
			case UHD_3840x2160:
				return 24;
			default:
				return 14;
		}
	}

	private int getBottomVerticalPadding() {
		ResolutionManager.ResolutionProfile profile = ResolutionManager.getInstance().getCurrentProfile();
		switch (profile) {
			case COMPACT_1600x900:
				return 8;
			case UHD_3840x2160:
				return 24;
			default:
				return 14;
		}
	}

	private int getInnerPadding() {
		ResolutionManager.ResolutionProfile profile = ResolutionManager.getInstance().getCurrentProfile();
		switch (profile) {
			case COMPACT_1600x900:
				return 10;
			case UHD_3840x2160:
				return 24;
			default:
				return 14;
		}
	}

	private int getInnerTopPadding() {
		ResolutionManager.ResolutionProfile profile = ResolutionManager.getInstance().getCurrentProfile();
		switch (profile) {
			case COMPACT_1600x900:
				return 10;
			case UHD_3840x2160:
				return 24;
			default:
				return 14;
		}
	}

	private int getInnerBottomPadding() {
		ResolutionManager.ResolutionProfile profile = ResolutionManager.getInstance().getCurrentProfile();
		switch (profile) {
			case COMPACT_1600x900:
				return 0;
			case UHD_3840x2160:
				return 0;
			default:
				return 0;
		}
	}

	private Color blend(Color from, Color to, float amount) {
		float clamped = Math.max(0f, Math.min(1f, amount));
		float inverse = 1f - clamped;
		int r = Math.round((from.getRed() * inverse) + (to.getRed() * clamped));
		int g = Math.round((from.getGreen() * inverse) + (to.getGreen() * clamped));
		int b = Math.round((from.getBlue() * inverse) + (to.getBlue() * clamped));
		return new Color(r, g, b);
	}
	
	/**
	 * @return the uhr
	 */
	public JPanel getUhr() {
		return uhr;
	}

	/**
	 * @param uhr the uhr to set
	 */
	public void setUhr(JPanel uhr) {
		this.uhr = uhr;
	}

	/**
	 * @return the uhrVisible
	 */
	public boolean isUhrVisible() {
		return uhrVisible;
	}

	/**
	 * @param uhrVisible the uhrVisible to set
	 */
	public void setUhrVisible(boolean uhrVisible) {
		this.uhrVisible = uhrVisible;
	}

	/**
	 * Diese schaltet die Lage der Uhr um.
	 */
	public void switchUhrVisible() {
		if(Toolkit.getDefaultToolkit().getScreenSize().width <= 1920) {
			uhrFrame.pack();
			uhrFrame.setVisible(true);
			uhrFrame.setSize(340, 120);
		}
		
		if (uhrVisible) {
			uhrVisible = false;
			uhrFrame.setVisible(false);
			uhrFrame.setAlwaysOnTop(false);
		} else {
			uhrVisible = true;
			uhrFrame.add(uhr);
			uhrFrame.setAlwaysOnTop(true);
			Integer y = ResolutionManager.getInstance().getScreenHeight();
			uhrFrame.setLocation(20, y-200);
			if (!uhrFrame.isVisible()) {
				uhrFrame.pack();
				uhrFrame.setVisible(true);
			}
		}
		
		
		repaint();
	}
	
	/**
	 * Setzt die Sichtbarkeit des Headers.
	 * @param isSichtbar Die Sichtbarkeit des Headers.
	 */
	public void setIsSichtbar(boolean isSichtbar) {
		this.isSichtbar = isSichtbar;
	}
	
	/**
     * Schaltet die Sichtbarkeit der Platzierung um.
     */
    public void toggleSichtbarkeit() {
        boolean neueSichtbarkeit = !isSichtbar;
        setIsSichtbar(neueSichtbarkeit);
        setVisible(neueSichtbarkeit);
        // Signalisiert dem MainFenster, das Layout neu anzuwenden
        MainFenster.getInstance().updateLayoutForHeaderVisibility(neueSichtbarkeit);
    }
	
	/**
	 * Setzt die Sichtbarkeit des Headers auf einen bestimmten Wert.
	 * @param visible
	 */
	public void ensureSichtbarkeit(boolean visible) {
		if(this.isSichtbar == visible) return;
		setIsSichtbar(visible);
        setVisible(visible);
        MainFenster.getInstance().updateLayoutForHeaderVisibility(visible);
	}
	
	/**
	 * Liefert die Sichtbarkeit des Headers.
	 * @return boolean
	 */
	@Generated
	public boolean isSichtbar() {
		return isSichtbar;
	}
	
	
}
