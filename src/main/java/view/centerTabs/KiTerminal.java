/*
 * Builds a gallery of image thumbnails in a Swing panel. Each image name is resolved as a
 * classpath resource, scaled to 200x200 and added as a clickable label to an inner panel. That
 * panel is wrapped in a scroll pane. Clicking a thumbnail opens the unscaled image in its own
 * window. The single instance is created when the class is initialized, and its constructor loads
 * a fixed set of bundled images. BilderGalerie adds further images and wraps the same inner panel
 * in another scroll pane.
 */
package view.centerTabs;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.URL;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.WindowConstants;

/**
 * Bildergalerie: Bilder werden als Vorschau in ein Panel gelesen.
 * <br> Ein Klick auf ein Bild öffnet es in eigenem Fenster.
 */
public final class KiTerminal extends JPanel {

	static final long serialVersionUID = 41234345;

	/**
	 * Eager singleton, so init and its image loading run during class initialization.
	 */
	private static final KiTerminal INSTANCE = new KiTerminal();

	/**
	 * Thumbnail size in pixels, applied to both width and height regardless of the source aspect
	 * ratio.
	 */
	private Integer width = 200;
	private Integer height = 200;

	File targetDirectoryUser = new File(System.getProperty("user.home") + "\\gamestats\\");
	File targetDirectoryDown = new File(System.getProperty("user.home") + "\\downloads\\");	

	/**
	 * Holds every thumbnail label; each scroll pane created here uses it as its view.
	 */
	private JPanel scrollPanePanel = new JPanel();

	/**
	 * Image names are looked up through this loader, so they must be classpath paths, not file
	 * system paths.
	 */
	public ClassLoader cl = this.getClass().getClassLoader();
	
	private KiTerminal() {

		init();

	}

	public synchronized static KiTerminal getInstance() {
		return INSTANCE;
	}

	private void init() {
		
		addImageLabel("resources/pics/analyse1.png");
		addImageLabel("resources/pics/analyse2.png");
		addImageLabel("resources/pics/analyse3.png");
		addImageLabel("resources/pics/DALL·E 2023-12-24 15.44.41 - An intelligent alien life form that is not carbon-based, standing in its natural, alien environment. The creature is made of silicon-based structures .png");
		addImageLabel("resources/pics/DALL·E 2023-12-31 11.54.45 - A comical and exaggerated image of a German professor surgeon, clean-shaven, with wild, spiky hair, performing a hand surgery at an operating table. H.png");
		addImageLabel("resources/pics/DALL·E 2023-12-29 16.25.32 - A whimsical and funny illustration for an advertising brochure of a small mechanical company, 'A-Z Zeuner Mechanik.' The image features caricatured ve.png");
		addImageLabel("resources/pics/DALL·E 2024-01-04 15.04.44 - A humorous scene set in Germany featuring a plump shuttle bus driver, with a bald head, no beard, and wearing traditional lederhosen. He's cheerfully .png");
		
		JScrollPane scroll = new JScrollPane(scrollPanePanel);
		scroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		scroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		add(scroll);
		
		// FlowLayout keeps no per-component constraints, so setting it after the labels were added
		// still lays them out left-aligned on the next validation.
		scrollPanePanel.setLayout(new FlowLayout(FlowLayout.LEFT));
	
	}
	
	/**
	 * pack sizes the window to the label's preferred size, which is the full-size image.
	 * DISPOSE_ON_CLOSE closes only this window.
	 */
	private void showImageInFullScreen(JLabel pic) {
	    JFrame fullScreenFrame = new JFrame();
	    // Set the desired close operation
	    fullScreenFrame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

	    // Set the layout of the frame to use all available space
	    fullScreenFrame.setLayout(new BorderLayout());

	    // Add the ImageIcon to the center of the frame
	    fullScreenFrame.add(pic, BorderLayout.CENTER);

	    // Make the frame visible
	    fullScreenFrame.pack();
	    fullScreenFrame.setLocationRelativeTo(null); // Center the frame on the screen
	    fullScreenFrame.setVisible(true);
	}
	
	public void BilderGalerie(List<File> fileList) {
		
		for (File file : fileList) {
			addImageLabel(file.toString());
		}

		JScrollPane scroll = new JScrollPane(scrollPanePanel);
		scroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		scroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		add(scroll);
		
	}

	private void addImageLabel(String filename) {
	
		
		URL resourceUrl = cl.getResource(filename);
		final Image originalImage = new ImageIcon(resourceUrl).getImage();
		Image resizedImage = originalImage.getScaledInstance(width, height, Image.SCALE_SMOOTH);
		ImageIcon bildlein = new ImageIcon(resizedImage);
		JLabel pic = new JLabel(bildlein);
		pic.setAlignmentY(Component.TOP_ALIGNMENT);
		// Clearing the preferred size lets the label derive it from its 200x200 icon.
		pic.setPreferredSize(null);
		pic.addMouseListener(new MouseAdapter() {
	            @Override
	            public void mouseClicked(MouseEvent e) {
	                // Open the original image in a new frame
	                showImageInFullScreen(new JLabel(new ImageIcon(originalImage)));
	            }
	        });
		
		scrollPanePanel.add(pic);
	}
	
}
