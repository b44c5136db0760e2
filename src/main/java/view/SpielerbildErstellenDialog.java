/*
 * Lets the user place a photo over a fixed 136x180 template picture and save the composite as a
 * PNG named after a nickname. The constructor builds the UI, attaches mouse handling, reads the
 * template from the user's home directory and sizes the dialog to the screen. A loaded photo is
 * fitted into the template and shown half-transparent. Mouse drags move or resize it in 136x180
 * model coordinates, which painting multiplies by displayScale. Preview and save compose the full
 * photo onto the template through ImageManipulator. Static helpers enlarge the file chooser and
 * give it cached icons.
 */
package view;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.filechooser.FileSystemView;
import javax.swing.filechooser.FileView;

import net.miginfocom.swing.MigLayout;

import org.slf4j.LoggerFactory;

import util.FolderStructureAndDbFile;
import util.ImageManipulator;
import util.ui.GameStatsTheme;
import util.ui.ResolutionManager;
import util.ui.RoundedButton;

/**
 * Moderner Dialog für die Erstellung von Spielerbildern 
 * Verwendet ImageManipulator für alle Bildverarbeitungsoperationen
 * Unterstützt dynamische Größenanpassung an die Bildschirmgröße
 */
public class SpielerbildErstellenDialog extends JDialog {
	
	private static final long serialVersionUID = 1L;
	
	// Konstanten für die Zielbildgröße
	private static final int TARGET_WIDTH = 136;
	/**
	 * The size of the finished picture. All image coordinates below use this 136x180 space and are
	 * multiplied by displayScale only for painting.
	 */
	private static final int TARGET_HEIGHT = 180;
	
	// Skalierungsfaktor für die Anpassung an verschiedene Bildschirmgrößen
	private float displayScale;
	/**
	 * Screen-pixel size of the painted template, derived once in calculateDynamicSize from
	 * displayScale; the preview dialog reuses it.
	 */
	private int displayWidth;
	/**
	 * Top-left corner of the painted template inside imagePanel. It is rewritten on every paint
	 * and read by convertToModelCoordinates, so the mouse mapping follows the most recent layout.
	 */
	private int centerX;
	private int centerY;
	private int displayHeight;
	
	// Bilder
	private BufferedImage vorlage;
	/**
	 * The photo as read from disk at full resolution. This, not the faded copy, is what
	 * createFinalImage composes onto the template.
	 */
	private BufferedImage spielerBild;
	/**
	 * Result of the last createFinalImage call. It is rebuilt before every preview and save, so it
	 * reflects the current rectangle.
	 */
	private BufferedImage finalImage;
	/**
	 * Half-transparent copy used only for on-screen placement, so the template stays visible
	 * underneath. While it is null, every mouse handler returns at once.
	 */
	private BufferedImage transparentImage;
	
	// UI-Komponenten
	private JPanel imagePanel;
	private JTextField nicknameField;
	private JButton loadButton;
	private JButton cameraButton;
	private JButton saveButton;
	private JButton previewButton;
	private JButton cancelButton;
	private JLabel statusLabel;
	
	// Theme
	private GameStatsTheme theme = GameStatsTheme.getInstance();
	
	// Bildposition und -größe im Standard-Format (136x180)
	private int imageX = 0;
	/**
	 * Together with imageX, this gives the position and size of the photo in model units. X and Y
	 * become negative when the photo is dragged partly off the template.
	 */
	private int imageY = 0;
	private int imageWidth = 0;
	private int imageHeight = 0;
	
	// Drag & Resize
	private boolean isDragging = false;
	private boolean isResizing = false;
	/**
	 * Last mouse position in model units. Both moveImage and resizeImage reset it after each step,
	 * so every drag event applies only the change since the previous event.
	 */
	private Point dragStart;
	/**
	 * -1 means no corner is being dragged; mouseReleased restores this value.
	 */
	private int resizeCorner = -1; // 0=top-left, 1=top-right, 2=bottom-left, 3=bottom-right
	
	/**
	 * Konstruktor für den Dialog
	 * 
	 * @param parent Das übergeordnete Fenster
	 */
	public SpielerbildErstellenDialog(JFrame parent) {
		// The dialog is modal, so the caller's setVisible(true) blocks until the dialog is
		// disposed.
		super(parent, "Spielerbild erstellen", true);
		
		// Komponenten initialisieren
		initComponents();
		// Must come after initComponents, because the listeners are attached to imagePanel, which
		// initComponents creates. calculateDynamicSize runs later for the same reason, and the
		// setSize call after it picks up the panel size it sets.
		setupMouseInteractions();
		
		// Vorlage laden
		loadVorlage();
		
		// Dynamische Größe berechnen - NACHDEM die Komponenten initialisiert wurden
		calculateDynamicSize();
		
		// Größe aus der bevorzugten Größe übernehmen
		setSize(getPreferredSize());
		// This still runs if loadVorlage has already disposed the dialog; setVisible then refuses
		// to show it.
		setLocationRelativeTo(parent);
	}
	
	/**
	 * Zeigt den Dialog nur an, wenn die Vorlage geladen wurde
	 */
	@Override
	public void setVisible(boolean b) {
		// When loadVorlage failed, it disposed the dialog and left vorlage null. A later
		// setVisible(true) therefore becomes setVisible(false), and the caller sees nothing rather
		// than an empty editor.
		super.setVisible(b && vorlage != null);
	}
	
	/**
	 * Initialisiert die UI-Komponenten
	 */
	private void initComponents() {
		// A single growing column. The first row (the image panel) takes the spare height and the
		// second row (the controls) shrinks.
		setLayout(new MigLayout("fill, insets 10", "[grow]", "[grow][shrink]"));
		getContentPane().setBackground(theme.getBackgroundColor());
		
		// Bildanzeigepanel
		imagePanel = new JPanel() {
			private static final long serialVersionUID = 1L;
			
			// Maps model space to the screen: a model point (x, y) lands at (centerX +
			// x*displayScale, centerY + y*displayScale).
			@Override
			protected void paintComponent(Graphics g) {
				super.paintComponent(g);
				
				// Hintergrund
				g.setColor(theme.getSecondaryColor());
				g.fillRect(0, 0, getWidth(), getHeight());
				
				// Vorlage zentriert zeichnen
				centerX = (this.getWidth() - displayWidth) / 2;
				// Recomputed on each paint so the template stays centred after a resize. If the
				// panel is narrower than displayWidth, centerX goes negative and the template is
				// cut off on both sides.
				centerY = (this.getHeight() - displayHeight) / 2;
				int y = centerY;
				
				if (vorlage != null) {
					g.drawImage(vorlage, centerX, y, displayWidth, displayHeight, this);
				}
				
				// Transparentes Bild zeichnen
				if (transparentImage != null) {
					// With scale 4.2 and imageX 7, the photo starts 29 pixels right of the
					// template's left edge (7*4.2 = 29.4, truncated).
					g.drawImage(
						transparentImage, 
						centerX + (int)(imageX * displayScale), 
						y + (int)(imageY * displayScale), 
						(int)(imageWidth * displayScale), 
						(int)(imageHeight * displayScale), 
						this
					);
				}
			}
		};
		// This is the idle cursor. mouseMoved switches it per position once a photo is loaded, and
		// mouseReleased returns to it.
		imagePanel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		imagePanel.setToolTipText("Ziehen Sie das Bild, um es zu positionieren. Ziehen Sie an den Ecken, um die Größe zu ändern.");
		
	// Steuerungspanel
	JPanel controlPanel = new JPanel(new MigLayout("insets 15, fillx", "[right][grow,fill]", "[]15[]15[]"));
	controlPanel.setBackground(theme.getBackgroundColor());
	controlPanel.setBorder(BorderFactory.createCompoundBorder(
		BorderFactory.createLineBorder(theme.getTextColor().brighter(), 1),
		BorderFactory.createEmptyBorder(10, 10, 10, 10)
	));		// Nickname setzen
		JLabel nicknameLabel = new JLabel("Nickname:");
		nicknameLabel.setFont(theme.getHeaderFont());
		nicknameLabel.setForeground(theme.getTextColor());
		controlPanel.add(nicknameLabel);
		
		nicknameField = new JTextField(20);
		nicknameField.setFont(theme.getDefaultFont());
		nicknameField.setBackground(theme.getBackgroundSecondaryColor());
		nicknameField.setForeground(theme.getTextColor());
		nicknameField.setBorder(BorderFactory.createCompoundBorder(
			BorderFactory.createLineBorder(theme.getTextColor().brighter()),
			BorderFactory.createEmptyBorder(5, 8, 5, 8)
		));
		controlPanel.add(nicknameField, "wrap");
		
		// Anleitung
		statusLabel = new JLabel("Bitte laden Sie ein Spielerbild (PNG oder JPG).");
		statusLabel.setFont(theme.getDefaultFont());
		statusLabel.setForeground(theme.getTextColor().darker());
		// updateStatusLabel later reuses this label to show the photo's size and position while
		// dragging.
		controlPanel.add(statusLabel, "span 2, wrap");
		
	// Buttons
	JPanel buttonPanel = new JPanel(new MigLayout("insets 0", "[grow][][][][]", "[]"));
	buttonPanel.setBackground(theme.getBackgroundColor());
		
		loadButton = new RoundedButton("Spielerbild laden");
		loadButton.addActionListener(e -> loadPlayerImage());
		theme.applyToButton(loadButton);
		buttonPanel.add(loadButton, "grow");
		
		// Kamera-Button
		cameraButton = new RoundedButton("📷 Kamera");
		cameraButton.addActionListener(e -> openCameraApp());
		cameraButton.setBackground(new Color(0x4A90E2)); // Blau für Kamera-Button
		cameraButton.setForeground(Color.WHITE);
		buttonPanel.add(cameraButton, "grow");
		
		previewButton = new RoundedButton("Vorschau");
		previewButton.addActionListener(e -> previewPlayerImage());
		// Preview and save start disabled. processLoadedImage is the only place that enables them,
		// so both always run with a photo present.
		previewButton.setEnabled(false);
		previewButton.setBackground(theme.getSecondaryColor().brighter());
		previewButton.setForeground(Color.WHITE);
		buttonPanel.add(previewButton, "grow");
		
		saveButton = new RoundedButton("Spielerbild speichern");
		saveButton.addActionListener(e -> savePlayerImage());
		saveButton.setEnabled(false);
		saveButton.setBackground(theme.getSuccessColor());
		saveButton.setForeground(Color.BLACK);
		buttonPanel.add(saveButton, "grow");
		
		cancelButton = new RoundedButton("Abbrechen");
		// Cancel only disposes the dialog; nothing is written.
		cancelButton.addActionListener(e -> dispose());
		cancelButton.setBackground(theme.getWarningColor());
		cancelButton.setForeground(Color.BLACK);
		buttonPanel.add(cancelButton);
		
		controlPanel.add(buttonPanel, "span 2, growx");
		
		// Panels hinzufügen
		add(imagePanel, "grow, wrap");
		add(controlPanel, "growx");
		
		// Setze eine Mindestgröße, um UI-Probleme zu vermeiden
		setMinimumSize(getMinimumDialogSize());
		
		// Fenster-Close-Event anpassen
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
	}
	
	/**
	 * Berechnet die dynamische Größe des Dialogs basierend auf der Bildschirmgröße
	 */
	private void calculateDynamicSize() {
		// Bildschirmgröße bestimmen
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		// Example on a 1920x1080 screen: dialogHeight is 756 and displayScale is 756/180 = 4.2.
		// The template is then drawn at 571x756, and the image panel asks for 1536x856.
		int screenWidth = screenSize.width;
		int screenHeight = screenSize.height;
		
		// 80% der Bildschirmbreite und 70% der Bildschirmhöhe
		int dialogWidth = (int)(screenWidth * 0.8);
		// displayScale is derived from height alone. The 5.0 cap below means a 3840x2160 screen
		// (scale 8.4) still draws the template at 680x900.
		int dialogHeight = (int)(screenHeight * 0.7);
		
		// Skalierungsfaktor aus der verfügbaren Höhe berechnen
		displayScale = dialogHeight / (float) TARGET_HEIGHT;
		
		// Maximale Skalierung begrenzen, um nicht zu groß zu werden
		displayScale = (float) (displayScale > 5.0f ? 5.0f : displayScale);
		
		// Anzeigegröße berechnen
		displayWidth = (int)(TARGET_WIDTH * displayScale);
		displayHeight = (int)(TARGET_HEIGHT * displayScale);
		
		// Zentrierung zurücksetzen
		centerX = 0;
		
		// The panel is at least twice the template width, which leaves room beside it for a photo
		// dragged partly outside. The 100 extra pixels of height do the same vertically.
		int panelWidth = Math.max(displayWidth * 2, dialogWidth);
		int panelHeight = displayHeight + 100;
		
		// Bevorzugte Größe für das Bildpanel setzen
		imagePanel.setPreferredSize(new Dimension(panelWidth, panelHeight));
	}
	
	/**
	 * Setzt Maus-Interaktionen für Verschieben und Skalieren
	 */
	private void setupMouseInteractions() {
		// One adapter is registered as both mouse listener and motion listener below, so press,
		// drag, move and release share the isDragging, isResizing, resizeCorner and dragStart
		// state.
		MouseAdapter mouseHandler = new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				if (transparentImage == null) {
					return;
				}
				
				// Hit tests compare model coordinates with the image rectangle. The 10-unit corner
				// tolerance in getResizeCorner therefore equals 10*displayScale screen pixels.
				Point adjustedPoint = convertToModelCoordinates(e.getPoint());
				
				// Prüfe, ob eine Ecke zum Skalieren geklickt wurde
				resizeCorner = getResizeCorner(adjustedPoint);
				// Corners are tested before the body, so a press near a corner starts a resize
				// even though it also lies inside the rectangle.
				if (resizeCorner != -1) {
					isResizing = true;
					dragStart = adjustedPoint;
					// Ändere Cursor je nach Ecke
					switch (resizeCorner) {
						// Top-left and bottom-right share one diagonal cursor; top-right and
						// bottom-left share the other.
						case 0, 3 -> imagePanel.setCursor(Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR));
						case 1, 2 -> imagePanel.setCursor(Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR));
						default -> { }
					}
				} 
				// Prüfe, ob das Bild zum Verschieben geklickt wurde
				else if (adjustedPoint.x >= imageX && adjustedPoint.x <= imageX + imageWidth &&
						adjustedPoint.y >= imageY && adjustedPoint.y <= imageY + imageHeight) {
					// A press that hits neither a corner nor the rectangle sets neither flag, so
					// the drag that follows changes nothing.
					isDragging = true;
					dragStart = adjustedPoint;
					imagePanel.setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
				}
			}
			
			@Override
			public void mouseDragged(MouseEvent e) {
				if (transparentImage == null) {
					return;
				}
				
				Point adjustedPoint = convertToModelCoordinates(e.getPoint());
				
				// A drag with neither flag set still refreshes the label and repaints, but leaves
				// the rectangle as it was.
				if (isResizing) {
					resizeImage(adjustedPoint);
				} else if (isDragging) {
					moveImage(adjustedPoint);
				}
				
				updateStatusLabel();
				imagePanel.repaint();
			}
			
			@Override
			public void mouseReleased(MouseEvent e) {
				// Release always clears both modes and the corner, even when no press started one.
				isDragging = false;
				isResizing = false;
				resizeCorner = -1;
				imagePanel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			}
			
			@Override
			public void mouseMoved(MouseEvent e) {
				if (transparentImage == null) {
					return;
				}
				
				// Konvertiere die Bildschirmkoordinaten in die Koordinaten des angezeigten Bildes
				Point adjustedPoint = convertToModelCoordinates(e.getPoint());
				
				int corner = getResizeCorner(adjustedPoint);
				if (corner != -1) {
					switch (corner) {
						case 0, 3 -> imagePanel.setCursor(Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR));
						case 1, 2 -> imagePanel.setCursor(Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR));
						default -> { }
					}
				} else if (adjustedPoint.x >= imageX && adjustedPoint.x <= imageX + imageWidth &&
						  adjustedPoint.y >= imageY && adjustedPoint.y <= imageY + imageHeight) {
					// Hovering over the body shows the hand cursor. The move cursor appears only
					// after a press inside the rectangle.
					imagePanel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
				} else {
					imagePanel.setCursor(Cursor.getDefaultCursor());
				}
			}
		};
		
		imagePanel.addMouseListener(mouseHandler);
		imagePanel.addMouseMotionListener(mouseHandler);
	}
	
	/**
	 * Konvertiert die Bildschirmkoordinaten in Koordinaten des Modellraums
	 */
	private Point convertToModelCoordinates(Point screenPoint) {
		// Berechne die Position relativ zum zentrierten Bild, unter Berücksichtigung der tatsächlichen Anzeigegröße
		int adjustedX = screenPoint.x - centerX;
		// Example: a click at x = 300 with centerX 100 and scale 4.2 gives (300-100)/4.2 = 47.6,
		// truncated to 47. Casting truncates toward zero, so points up to about 4 pixels left of
		// or above the template map to 0 rather than -1.
		int adjustedY = screenPoint.y - centerY;
		
		// Konvertiere die Anzeigekoordinaten in Modellkoordinaten
		int modelX = (int)(adjustedX / displayScale);
		int modelY = (int)(adjustedY / displayScale);
		
		return new Point(modelX, modelY);
	}
	
	/**
	 * Aktualisiert die Statusanzeige
	 */
	private void updateStatusLabel() {
		// The size and position shown are in model units of the 136x180 template, not pixels of
		// the loaded photo.
		if (spielerBild != null) {
			statusLabel.setText(String.format("Bild: %dx%d, Position: (%d,%d)", 
					imageWidth, imageHeight, imageX, imageY));
		} else {
			statusLabel.setText("Bitte laden Sie ein Spielerbild (PNG oder JPG).");
		}
	}
	
	/**
	 * Lädt die Spielerbild-Vorlage
	 */
	private void loadVorlage() {
		try {
			// Vorlage aus dem Benutzerverzeichnis laden
			File vorlageDatei = new File(System.getProperty("user.home") + "/gamestats/vorlage.png");
			
			// The template is read from gamestats/vorlage.png under the user's home directory.
			// Every failure path logs, shows a message and disposes the dialog. Because this runs
			// inside the constructor, the dialog is disposed before it is ever shown.
			if (vorlageDatei.exists() && vorlageDatei.canRead()) {
				vorlage = ImageIO.read(vorlageDatei);
				// ImageIO.read returns null rather than throwing when no installed reader
				// understands the file.
				if (vorlage == null) {
					LoggerFactory.getLogger("GAMESTATS").error("Fehler beim Laden der Vorlage: Ungültiges Bildformat");
					JOptionPane.showMessageDialog(this, 
							"Die Vorlagedatei konnte nicht geladen werden. Ungültiges Bildformat.",
							"Fehler", JOptionPane.ERROR_MESSAGE);
					dispose();
				}
			} else {
				LoggerFactory.getLogger("GAMESTATS").error("Vorlagedatei nicht gefunden oder nicht lesbar: " + vorlageDatei.getAbsolutePath());
				JOptionPane.showMessageDialog(this, 
						"Die Vorlagedatei 'vorlage.png' konnte nicht im Benutzerverzeichnis gefunden werden.",
						"Fehler", JOptionPane.ERROR_MESSAGE);
				dispose();
			}
		} catch (Exception e) {
			LoggerFactory.getLogger("GAMESTATS").error("Fehler beim Laden der Vorlage: " + e.getMessage());
			JOptionPane.showMessageDialog(this, 
					"Fehler beim Laden der Vorlage: " + e.getMessage(),
					"Fehler", JOptionPane.ERROR_MESSAGE);
			dispose();
		}
	}
	
	/**
	 * Lädt ein Spielerbild vom Benutzer
	 */
	private void loadPlayerImage() {
		// A new chooser is created on every call, so its enlargements and icon cache do not carry
		// over between loads.
		JFileChooser fileChooser = new JFileChooser();
		
		// Dateiauswahl vergrößern; Fehler dabei werden ignoriert
		try {
			double scale = 1.6;
			// The fonts are scaled first, so installEnhancedAppearanceLocal computes the icon size
			// from the already enlarged chooser font. Any failure in these two cosmetic steps is
			// swallowed, and the chooser then opens at its normal size.
			scaleFileChooserLocal(fileChooser, scale);
			installEnhancedAppearanceLocal(fileChooser, scale);
		} catch (Throwable ignore) {}
		
		fileChooser.setDialogTitle("Spielerbild auswählen");
		fileChooser.setFileFilter(new FileNameExtensionFilter("Bilder (PNG, JPG)", "png", "jpg", "jpeg"));
		
		int result = fileChooser.showOpenDialog(this);
		
		if (result == JFileChooser.APPROVE_OPTION) {
			try {
				// On success, processLoadedImage resets the position and size, which discards any
				// earlier placement.
				spielerBild = ImageIO.read(fileChooser.getSelectedFile());
				
				if (spielerBild != null) {
					// Bild verarbeiten
					processLoadedImage();
				} else {
					JOptionPane.showMessageDialog(this, 
							"Das ausgewählte Bild konnte nicht geladen werden. Ungültiges Bildformat.",
							"Fehler", JOptionPane.ERROR_MESSAGE);
				}
			} catch (Exception e) {
				LoggerFactory.getLogger("GAMESTATS").error("Fehler beim Laden des Bildes: " + e.getMessage());
				JOptionPane.showMessageDialog(this, 
						"Fehler beim Laden des Bildes: " + e.getMessage(),
						"Fehler", JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	/**
	 * Local lightweight file chooser scaling helper
	 */
	private static void scaleFileChooserLocal(JFileChooser fc, double scale) {
		// Returns unchanged for a null chooser or a scale of 0.1 or below.
		if (fc == null) return;
		if (scale <= 0.1) return;
		Dimension pref = fc.getPreferredSize();
		// Example: a preferred size below 400x300 is replaced by 800x600, which becomes 1280x960
		// at scale 1.6.
		if (pref == null || pref.width < 400 || pref.height < 300) pref = new Dimension(800, 600);
		int newW = (int) Math.round(pref.width * scale);
		int newH = (int) Math.round(pref.height * scale);
		fc.setPreferredSize(new Dimension(newW, newH));
		// Fonts are scaled before row heights, so the font-based fallback in
		// applyListAndTableScalingLocal already sees the enlarged font.
		scaleComponentTreeFontsLocal(fc, scale);
		applyListAndTableScalingLocal(fc, scale);
		fc.revalidate();
		fc.repaint();
	}

	/**
	 * Walks the component tree and enlarges every font. A 12-point font at scale 1.6 becomes
	 * ceil(19.2) = 20, and no font ends below 10 points. An exception on one component is ignored
	 * so the walk still reaches its children.
	 */
	private static void scaleComponentTreeFontsLocal(Component root, double scale) {
		if (root == null) return;
		try {
			Font f = root.getFont();
			if (f != null) {
				float newSize = Math.max(10f, (float) Math.ceil(f.getSize2D() * (float) scale));
				root.setFont(f.deriveFont(newSize));
			}
		} catch (Throwable ignored) {}
		if (root instanceof Container) {
			for (Component c : ((Container) root).getComponents()) scaleComponentTreeFontsLocal(c, scale);
		}
	}

	/**
	 * Recurses through containers until it reaches a list or table, and does not descend below
	 * those. Example: a list with no fixed cell height and a 20-point font gets base 28, then
	 * height round(28*1.6) = 45.
	 */
	private static void applyListAndTableScalingLocal(Component c, double scale) {
		if (c instanceof JList) {
			JList<?> l = (JList<?>) c;
			int base = l.getFixedCellHeight() > 0 ? l.getFixedCellHeight() : (l.getFont() != null ? l.getFont().getSize() + 8 : 20);
			l.setFixedCellHeight((int) Math.round(base * scale));
		} else if (c instanceof JTable) {
			JTable t = (JTable) c;
			int base = t.getRowHeight() > 0 ? t.getRowHeight() : (t.getFont() != null ? t.getFont().getSize() + 10 : 22);
			t.setRowHeight((int) Math.round(base * scale));
		} else if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) applyListAndTableScalingLocal(child, scale);
		}
	}

	/**
	 * Small FileView implementation that scales system icons and caches them per file extension.
	 */
	private static class LocalScaledFileView extends FileView {
		/**
		 * Edge length in pixels of the canvas each icon is drawn onto.
		 */
		private final int size;
		private final FileSystemView fsv = FileSystemView.getFileSystemView();
		/**
		 * The cache is keyed by lowercased extension, or "dir" and "file", so every file of one
		 * extension shows the icon fetched for the first one. computeIfAbsent stores nothing when
		 * the result is null, so a null icon is fetched again on the next lookup.
		 */
		private final Map<String, Icon> cache = new ConcurrentHashMap<>();

		LocalScaledFileView(int size) { this.size = size; }

		@Override
		public Icon getIcon(File f) {
			if (f == null) return null;
			String key;
			if (f.isDirectory()) {
				key = "dir";
			} else {
				String name = f.getName();
				int dot = name.lastIndexOf('.');
				// Example: "Photo.JPG" gives "jpg". ".profile" (dot at index 0) and "name." (dot
				// at the end) both fall back to "file".
				key = (dot > 0 && dot < name.length() - 1) ? name.substring(dot + 1).toLowerCase() : "file";
			}
			return cache.computeIfAbsent(key, k -> scaleIconSafe(fsv.getSystemIcon(f), size));
		}

		private static Icon scaleIconSafe(Icon icon, int target) {
			if (icon == null) return null;
			// Sizes are kept at least 1, so the divisions below never divide by zero.
			int w = Math.max(1, icon.getIconWidth());
			int h = Math.max(1, icon.getIconHeight());
			if (w == target && h == target) return icon;
			int tw, th;
			// The longer side takes the target and the shorter side keeps the ratio. A 32x16 icon
			// at target 18 gets an 18x9 canvas, and a 16x16 icon gets 18x18.
			if (w >= h) { tw = target; th = Math.max(1, (int) Math.round((double)h * target / w)); }
			else { th = target; tw = Math.max(1, (int) Math.round((double)w * target / h)); }
			BufferedImage img = new BufferedImage(tw, th, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g2 = img.createGraphics();
			try {
				g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
				g2.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
				g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
				icon.paintIcon(null, g2, 0, 0);
			} finally { g2.dispose(); }
			return new ImageIcon(img);
		}
	}

	/**
	 * Installs the scaled file icons and enlarges list and table rows to fit them.
	 * The row adjustment runs deferred on the event dispatch thread.
	 */
	private static void installEnhancedAppearanceLocal(JFileChooser fc, double scale) {
		if (fc == null) return;
		// determine target icon size from the chooser font
		int baseSize = fc.getFont() != null ? fc.getFont().getSize() : 12;
		// The icon size is 1.35 times the chooser font size, kept between 18 and 28. The default
		// 12 gives 16, raised to 18; the 20-point font left by scaleFileChooserLocal at 1.6 gives
		// 27.
		int target = Math.max(18, Math.min(28, (int)Math.round(baseSize * 1.35)));

		// The chooser asks this view for the icon of each row it shows.
		fc.setFileView(new LocalScaledFileView(target));

		// Exceptions are swallowed because this pass runs on the event dispatch thread after this
		// method has returned, where no caller could handle them.
		Runnable pass = () -> {
			try { adjustChooserComponentsLocal(fc, target); } catch (Throwable ignored) {}
		};

		// Run twice, deferred
		SwingUtilities.invokeLater(pass);
		// Both passes are queued rather than run now. They act on whatever lists and tables the
		// chooser holds when the event dispatch thread reaches them, and the second pass repeats
		// the first.
		SwingUtilities.invokeLater(pass);
	}

	/**
	 * Sets absolute row heights that fit the larger of text and icon. With target 18 and a font 24
	 * pixels high, rows become max(28, 22) = 28. Because it runs later, it overwrites the heights
	 * scaled by applyListAndTableScalingLocal.
	 */
	private static void adjustChooserComponentsLocal(Component c, int target) {
		if (c == null) return;
		if (c instanceof JList) {
			JList<?> l = (JList<?>) c;
			int cell = Math.max((l.getFont() != null ? l.getFontMetrics(l.getFont()).getHeight() : 16) + 4, target + 4);
			l.setFixedCellHeight(cell);
		} else if (c instanceof JTable) {
			JTable t = (JTable) c;
			int rh = Math.max((t.getFont() != null ? t.getFontMetrics(t.getFont()).getHeight() : 16) + 4, target + 4);
			t.setRowHeight(rh);
			t.setRowMargin(0);
			t.setIntercellSpacing(new Dimension(4, 1));
		} else if (c instanceof Container) {
			for (Component ch : ((Container) c).getComponents()) {
				adjustChooserComponentsLocal(ch, target);
			}
		}
	}
	
	/**
	 * Verarbeitet das geladene Bild
	 */
	private void processLoadedImage() {
		if (spielerBild == null) {
			return;
		}
		
		// Bildgröße anpassen
		int maxContentWidth = 122; // TARGET_WIDTH - 7*2
		int maxContentHeight = 162; // TARGET_HEIGHT - 9*2
		
		// Seitenverhältnis berechnen
		double aspectRatio = (double) spielerBild.getWidth() / spielerBild.getHeight();
		// The photo is fitted into a 122x162 content box, keeping its ratio. Example: a 1000x800
		// photo (ratio 1.25, above 0.753) becomes 122x97 at (7, 41). A 600x800 photo (ratio 0.75)
		// becomes 121x162 at (7, 9).
		double targetAspectRatio = (double) maxContentWidth / maxContentHeight;
		
		if (aspectRatio > targetAspectRatio) {
			// Bild ist breiter als Ziel
			imageWidth = maxContentWidth;
			imageHeight = (int)(maxContentWidth / aspectRatio);
		} else {
			// Bild ist höher als Ziel
			imageHeight = maxContentHeight;
			imageWidth = (int)(maxContentHeight * aspectRatio);
		}
		
		// Bildposition zentrieren
		imageX = Math.max(0, (TARGET_WIDTH - imageWidth) / 2);
		// Centring uses the full 136x180 area, not the content box. Since the fitted size never
		// exceeds 122x162, the result is at least 7 horizontally and 9 vertically.
		imageY = Math.max(0, (TARGET_HEIGHT - imageHeight) / 2);
		
		// Transparenes Bild erstellen
		transparentImage = ImageManipulator.createTransparentImage(spielerBild, 0.5f);
		
		// The faded copy now exists, so the mouse handlers become active from here on.
		saveButton.setEnabled(true);
		previewButton.setEnabled(true);
		updateStatusLabel();
		imagePanel.repaint();
	}
	
	/**
	 * Prüft, ob eine Ecke des Bildes getroffen wurde (für Skalierung)
	 */
	private int getResizeCorner(Point point) {
		// Nothing can be hit before a photo is loaded.
		if (transparentImage == null) {
			return -1;
		}
		
		// The tolerance is in model units, about 42 screen pixels at scale 4.2. Corners are
		// checked top-left, top-right, bottom-left, bottom-right, so where the zones overlap on a
		// small image, the earlier corner wins.
		int tolerance = 10;
		
		// Obere linke Ecke
		if (Math.abs(point.x - imageX) <= tolerance && Math.abs(point.y - imageY) <= tolerance) {
			return 0;
		}
		
		// Obere rechte Ecke
		if (Math.abs(point.x - (imageX + imageWidth)) <= tolerance && Math.abs(point.y - imageY) <= tolerance) {
			return 1;
		}
		
		// Untere linke Ecke
		if (Math.abs(point.x - imageX) <= tolerance && Math.abs(point.y - (imageY + imageHeight)) <= tolerance) {
			return 2;
		}
		
		// Untere rechte Ecke
		if (Math.abs(point.x - (imageX + imageWidth)) <= tolerance && Math.abs(point.y - (imageY + imageHeight)) <= tolerance) {
			return 3;
		}
		
		return -1;
	}
	
	/**
	 * Verschiebt das Bild auf der Zeichenfläche
	 */
	private void moveImage(Point point) {
		// Example: dragging from (50, 60) to (55, 58) shifts the rectangle by (5, -2).
		int dx = point.x - dragStart.x;
		int dy = point.y - dragStart.y;
		
		imageX += dx;
		imageY += dy;
		
		// Sicherstellen, dass mindestens 20 Pixel des Bildes sichtbar bleiben
		imageX = Math.max(-imageWidth + 20, Math.min(TARGET_WIDTH - 20, imageX));
		// The limits keep at least 20 model units of the photo over the template on each axis. For
		// a photo 122 wide, imageX stays between -102 and 116.
		imageY = Math.max(-imageHeight + 20, Math.min(TARGET_HEIGHT - 20, imageY));
		
		// dragStart takes the pointer position, not the clamped one, so movement past a limit is
		// dropped rather than stored up.
		dragStart = point;
	}
	
	/**
	 * Skaliert das Bild basierend auf der gezogenen Ecke
	 */
	private void resizeImage(Point point) {
		// Each corner moves only its own two edges, and the opposite corner stays fixed. Width and
		// height change independently, so the photo's aspect ratio is not kept.
		int dx = point.x - dragStart.x;
		int dy = point.y - dragStart.y;
		
		// Minimale Bildgröße
		int minSize = 20;
		
		switch (resizeCorner) {
			// Example: with width 122, a dx of 110 would leave 12, so dx becomes 102. imageX moves
			// right by 102 and the width ends at 20.
			case 0 -> {
				// Obere linke Ecke
				if (imageWidth - dx < minSize) dx = imageWidth - minSize;
				if (imageHeight - dy < minSize) dy = imageHeight - minSize;
				
				imageX += dx;
				imageY += dy;
				imageWidth -= dx;
				imageHeight -= dy;
			}
			// The right edge follows dx and the top edge follows dy; imageX stays as it is.
			case 1 -> {
				// Obere rechte Ecke
				if (imageWidth + dx < minSize) dx = minSize - imageWidth;
				if (imageHeight - dy < minSize) dy = imageHeight - minSize;
				
				imageY += dy;
				imageWidth += dx;
				imageHeight -= dy;
			}
			// The left edge follows dx and the bottom edge follows dy; imageY stays as it is.
			case 2 -> {
				// Untere linke Ecke
				if (imageWidth - dx < minSize) dx = imageWidth - minSize;
				if (imageHeight + dy < minSize) dy = minSize - imageHeight;
				
				imageX += dx;
				imageWidth -= dx;
				imageHeight += dy;
			}
			// Example: with width 30, a dx of -15 would leave 15, so dx becomes -10 and the width
			// ends at 20. The position does not change.
			case 3 -> {
				// Untere rechte Ecke
				if (imageWidth + dx < minSize) dx = minSize - imageWidth;
				if (imageHeight + dy < minSize) dy = minSize - imageHeight;
				
				imageWidth += dx;
				imageHeight += dy;
			}
		}
		
		dragStart = point;
	}
	
	/**
	 * Zeigt eine Vorschau des Spielerbilds
	 */
	private void previewPlayerImage() {
		// Returns when no photo is loaded; the preview button is disabled in that state anyway.
		if (spielerBild == null) {
			return;
		}
		
		// Finales Bild erstellen
		createFinalImage();
		
		// Dialog für die Vorschau
		JDialog previewDialog = new JDialog(this, "Vorschau", true);
		// The preview is modal and shows the composite at displayWidth x displayHeight, the same
		// size the editor uses.
		previewDialog.setLayout(new BorderLayout());
		
		JPanel previewPanel = new JPanel() {
			private static final long serialVersionUID = 1L;
			
			@Override
			protected void paintComponent(Graphics g) {
				super.paintComponent(g);
				if (finalImage != null) {
					// finalImage is stretched to the display size, whatever its own dimensions
					// are.
					g.drawImage(finalImage, 0, 0, displayWidth, displayHeight, this);
				}
			}
		};
		previewPanel.setPreferredSize(new Dimension(displayWidth, displayHeight));
		
		JButton closeButton = new JButton("Schließen");
		closeButton.addActionListener(e -> previewDialog.dispose());
		
		previewDialog.add(previewPanel, BorderLayout.CENTER);
		previewDialog.add(closeButton, BorderLayout.SOUTH);
		previewDialog.pack();
		previewDialog.setLocationRelativeTo(this);
		previewDialog.setVisible(true);
	}
	
	/**
	 * Erstellt das finale Bild aus Vorlage und Spielerbild
	 */
	private void createFinalImage() {
		// Composes the full-resolution photo, not the faded copy, using the current rectangle in
		// 136x180 units.
		finalImage = ImageManipulator.createCompositeImage(
			vorlage, 
			spielerBild, 
			imageX, 
			imageY, 
			imageWidth, 
			imageHeight
		);
	}
	
	/**
	 * Speichert das Spielerbild
	 */
	private void savePlayerImage() {
		// The trimmed nickname, lowercased, becomes the file name: "Max " is saved as max.png.
		String nickname = nicknameField.getText().trim();
		
		if (nickname.isEmpty()) {
			JOptionPane.showMessageDialog(this, 
					"Bitte geben Sie einen Nickname ein.", 
					"Fehler", 
					JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		try {
			// Finales Bild erstellen
			createFinalImage();
			
			// Größe validieren
			if (!ImageManipulator.validatePlayerImageSize(finalImage, TARGET_WIDTH, TARGET_HEIGHT)) {
				// Asks only when the size check fails. Answering No or closing the question
				// cancels without writing anything.
				int dialogResult = JOptionPane.showConfirmDialog(this, 
						"Das Bild hat nicht die erforderlichen Abmessungen (136x180).\n" +
						"Möchten Sie es trotzdem speichern?", 
						"Warnung", 
						JOptionPane.YES_NO_OPTION, 
						JOptionPane.WARNING_MESSAGE);
				
				if (dialogResult != JOptionPane.YES_OPTION) {
					return;
				}
			}
			
			// Zielverzeichnis erstellen, falls es nicht existiert
			String saveDir = System.getProperty("user.home") + "/" + FolderStructureAndDbFile.getGamestatsSaveDir();
			// The target folder is the configured save directory under the user's home directory.
			File directory = new File(saveDir);
			if (!directory.exists()) {
				directory.mkdirs();
			}
			
			// Bild speichern
			File outputFile = new File(saveDir, nickname.toLowerCase() + ".png");
			// ImageIO.write returns false when no writer handles the format. That case is turned
			// into an IOException so it reaches the same error message as other failures.
			boolean success = ImageIO.write(finalImage, "png", outputFile);
			
			if (success) {
				JOptionPane.showMessageDialog(this, 
						"Spielerbild wurde erfolgreich gespeichert als: " + outputFile.getAbsolutePath(), 
						"Erfolg", 
						JOptionPane.INFORMATION_MESSAGE);
				// The dialog closes only after a successful write. On any error it stays open so
				// the user can try again.
				dispose();
			} else {
				throw new IOException("Fehler beim Speichern des Bildes. Format nicht unterstützt.");
			}
		} catch (Exception e) {
			LoggerFactory.getLogger("GAMESTATS").error("Fehler beim Speichern des Bildes: " + e.getMessage());
			JOptionPane.showMessageDialog(this, 
					"Fehler beim Speichern des Bildes: " + e.getMessage(), 
					"Fehler", 
					JOptionPane.ERROR_MESSAGE);
		}
	}
	
	/**
	 * Öffnet die Windows Kamera-App
	 */
	private void openCameraApp() {
		// Tries three ways to start the camera app, each only when the previous one throws: cmd's
		// start command, then PowerShell Start-Process, then explorer.exe. Success means only that
		// a process was started.
		try {
			// Kamera-App über cmd starten
			ProcessBuilder pb = new ProcessBuilder("cmd", "/c", "start", "", 
				"shell:appsFolder\\Microsoft.WindowsCamera_8wekyb3d8bbwe!App");
			pb.start();
			
			// Kurz warten, dann Hinweis anzeigen
			javax.swing.Timer hinweisTimer = new javax.swing.Timer(1000, ev ->
			JOptionPane.showMessageDialog(this, 
				"Die Windows Kamera-App wird geöffnet.\n\n" +
				"Nehmen Sie ein Foto auf und speichern Sie es.\n" +
				"Klicken Sie dann auf 'OK' und laden Sie das Foto über 'Spielerbild laden'.",
				"Kamera-App geöffnet",
				JOptionPane.INFORMATION_MESSAGE));
			hinweisTimer.setRepeats(false);
			// A one-shot Swing timer shows the hint 1000 ms later on the event dispatch thread.
			// This method returns at once instead of blocking in a modal message.
			hinweisTimer.start();
				
		} catch (Exception e) {
			// Fallback 1: PowerShell verwenden
			try {
				// The fallbacks show the hint immediately rather than through a timer.
				Runtime.getRuntime().exec(new String[]{
					"powershell.exe", 
					"-Command", 
					"Start-Process", 
					"'shell:appsFolder\\Microsoft.WindowsCamera_8wekyb3d8bbwe!App'"
				});
				
				JOptionPane.showMessageDialog(this, 
					"Die Windows Kamera-App wird geöffnet.\n\n" +
					"Nehmen Sie ein Foto auf und speichern Sie es.\n" +
					"Klicken Sie dann auf 'OK' und laden Sie das Foto über 'Spielerbild laden'.",
					"Kamera-App geöffnet",
					JOptionPane.INFORMATION_MESSAGE);
					
			} catch (IOException e2) {
				// Fallback 2: Explorer mit AppsFolder
				try {
					Runtime.getRuntime().exec("explorer.exe shell:appsFolder\\Microsoft.WindowsCamera_8wekyb3d8bbwe!App");
					
					JOptionPane.showMessageDialog(this, 
						"Die Windows Kamera-App wird geöffnet.\n\n" +
						"Nehmen Sie ein Foto auf und speichern Sie es.\n" +
						"Klicken Sie dann auf 'OK' und laden Sie das Foto über 'Spielerbild laden'.",
						"Kamera-App geöffnet",
						JOptionPane.INFORMATION_MESSAGE);
						
				} catch (IOException e3) {
					// Reached when the explorer launch also throws an IOException.
					JOptionPane.showMessageDialog(this, 
						"Die Windows Kamera-App konnte nicht geöffnet werden.\n" +
						"Mögliche Ursachen:\n" +
						"- Die Kamera-App ist nicht installiert\n" +
						"- Keine Kamera verfügbar\n" +
						"- Berechtigungsprobleme\n\n" +
						"Bitte verwenden Sie 'Spielerbild laden', um ein bereits gespeichertes Foto auszuwählen.\n\n" +
						"Fehler: " + e.getMessage(),
						"Fehler beim Öffnen der Kamera",
						JOptionPane.WARNING_MESSAGE);
				}
			}
		}
	}
	
	/**
	 * Gibt eine angemessene Mindestgröße für den Dialog zurück,
	 * basierend auf dem aktuellen Auflösungsprofil
	 */
	private Dimension getMinimumDialogSize() {
		// The minimum dialog size depends on the resolution profile: 300x300 for the compact
		// profile, 800x800 for UHD and 400x400 otherwise. It is called once from initComponents,
		// so the profile is read once per dialog.
		ResolutionManager.ResolutionProfile profile = ResolutionManager.getInstance().getCurrentProfile();
		switch (profile) {
			case COMPACT_1600x900:
				return new Dimension(300, 300);
			case UHD_3840x2160:
				return new Dimension(800, 800);
			default:
				return new Dimension(400, 400);
		}
	}
}
