package util;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/**
 * Eine Utility-Klasse für grundlegende Bildmanipulationen wie Transparenz, Skalierung und Zuschneiden.
 */
public class ImageManipulator {
    
    /**
     * Erzeugt eine transparente Version eines gegebenen Bildes.
     * @param sourceImage Das Quellbild
     * @param alpha Der Transparenzwert (0.0 - 1.0)
     * @return Das transparente Bild
     */
    public static BufferedImage createTransparentImage(BufferedImage sourceImage, float alpha) {
        // Null in, null out.
        if (sourceImage == null)
            return null;
        
        // Erstelle ein neues transparentes Bild
        BufferedImage transparent = new BufferedImage(
                sourceImage.getWidth(),
                sourceImage.getHeight(),
                BufferedImage.TYPE_INT_ARGB
        );
        
        Graphics2D g2d = transparent.createGraphics();
        // AlphaComposite.getInstance throws IllegalArgumentException for an alpha outside 0.0 to
        // 1.0.
        try {
            // Setze die Transparenz für die Komposition
            g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
            // Drawn onto a fully transparent ARGB canvas, so each source alpha is scaled by alpha:
            // an opaque pixel at 0.5 ends near 128 of 255.
            g2d.drawImage(sourceImage, 0, 0, null);
        } finally {
            // Released in finally so a failed draw does not keep the graphics context.
            g2d.dispose();
        }
        
        return transparent;
    }
    
    /**
     * Skaliert ein Bild auf die angegebene Größe.
     * @param sourceImage Das Quellbild
     * @param width Die Zielbreite
     * @param height Die Zielhöhe
     * @return Das skalierte Bild
     */
    public static BufferedImage resizeImage(BufferedImage sourceImage, int width, int height) {
        // Non-positive sizes return null before the BufferedImage constructor would throw. That
        // constructor also rejects TYPE_CUSTOM, so such sources are scaled into ARGB.
        if (sourceImage == null || width <= 0 || height <= 0)
            return null;
        
        // Erzeuge ein neues Bild mit der gewünschten Größe
        BufferedImage resized = new BufferedImage(width, height, 
                sourceImage.getType() == BufferedImage.TYPE_CUSTOM ? 
                BufferedImage.TYPE_INT_ARGB : sourceImage.getType());
        
        Graphics2D g2d = resized.createGraphics();
        try {
            // Verbesserte Qualität durch Anti-Aliasing
            g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, 
                    RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g2d.setRenderingHint(RenderingHints.KEY_RENDERING, 
                    RenderingHints.VALUE_RENDER_QUALITY);
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, 
                    RenderingHints.VALUE_ANTIALIAS_ON);
            
            // Stretches to exactly width by height without keeping the aspect ratio: 200×100 to
            // 50×50 squeezes the image horizontally.
            g2d.drawImage(sourceImage, 0, 0, width, height, null);
        } finally {
            g2d.dispose();
        }
        
        return resized;
    }
    
    /**
     * Schneidet ein Bild zu oder extrahiert einen bestimmten Bereich.
     * @param sourceImage Das Quellbild
     * @param x X-Position des Ausschnitts
     * @param y Y-Position des Ausschnitts
     * @param width Breite des Ausschnitts
     * @param height Höhe des Ausschnitts
     * @return Das zugeschnittene Bild
     */
    public static BufferedImage cropImage(BufferedImage sourceImage, int x, int y, int width, int height) {
        if (sourceImage == null)
            return null;
        
        // Stelle sicher, dass der Bereich im Bild liegt
        x = Math.max(0, Math.min(sourceImage.getWidth() - 1, x));
        y = Math.max(0, Math.min(sourceImage.getHeight() - 1, y));
        // x and y are first clamped into the image, then the size is cut to what remains. For an
        // image 100 wide, x=80 with width=50 gives width 20, and x=150 becomes 99 with width at
        // most 1.
        width = Math.min(width, sourceImage.getWidth() - x);
        height = Math.min(height, sourceImage.getHeight() - y);
        
        // Zero or negative requested sizes end here as null.
        if (width <= 0 || height <= 0)
            return null;
        
        try {
            // The subimage shares its pixel data with the source, so drawing on one changes the
            // other.
            return sourceImage.getSubimage(x, y, width, height);
        } catch (Exception e) {
            org.slf4j.LoggerFactory.getLogger("GAMESTATS").error(
                    "Fehler beim Zuschneiden des Bildes: " + e.getMessage());
            return null;
        }
    }
    
    /**
     * Speichert ein BufferedImage in einer Datei.
     * @param image Das zu speichernde Bild
     * @param path Der Dateipfad
     * @param format Das Bildformat (png, jpg, etc.)
     * @return true wenn erfolgreich, false bei Fehler
     */
    public static boolean saveImage(BufferedImage image, String path, String format) {
        if (image == null || path == null || format == null)
            return false;
        
        try {
            File outputFile = new File(path);
            // Stelle sicher, dass das Verzeichnis existiert
            File parentDir = outputFile.getParentFile();
            if (parentDir != null && !parentDir.exists()) {
                // The mkdirs result is not checked. A missing directory then shows up as an
                // exception from write, and the method returns false.
                parentDir.mkdirs();
            }
            
            // ImageIO.write returns false when no writer exists for the format name.
            return ImageIO.write(image, format, outputFile);
        } catch (Exception e) {
            org.slf4j.LoggerFactory.getLogger("GAMESTATS").error(
                    "Fehler beim Speichern des Bildes: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Lädt ein Bild aus einer Datei.
     * @param path Der Dateipfad
     * @return Das geladene Bild oder null bei Fehler
     */
    public static BufferedImage loadImage(String path) {
        if (path == null)
            return null;
        
        try {
            File file = new File(path);
            // Überprüfe, ob die Datei existiert und gelesen werden kann
            if (!file.exists() || !file.canRead()) {
                org.slf4j.LoggerFactory.getLogger("GAMESTATS").warn(
                        "Bilddatei existiert nicht oder kann nicht gelesen werden: " + path);
                return null;
            }
            // ImageIO.read returns null, without an exception, when no reader recognizes the file.
            return ImageIO.read(file);
        } catch (Exception e) {
            org.slf4j.LoggerFactory.getLogger("GAMESTATS").error(
                    "Fehler beim Laden des Bildes: " + e.getMessage());
            return null;
        }
    }
    
    /**
     * Überprüft, ob ein Bild die angegebenen Dimensionen hat.
     * @param image Das zu überprüfende Bild
     * @param expectedWidth Die erwartete Breite
     * @param expectedHeight Die erwartete Höhe
     * @return true wenn das Bild die erwarteten Dimensionen hat
     */
    public static boolean validatePlayerImageSize(BufferedImage image, int expectedWidth, int expectedHeight) {
        if (image == null)
            return false;
        return image.getWidth() == expectedWidth && image.getHeight() == expectedHeight;
    }
    
    /**
     * Erzeugt ein Bild mit abgerundeten Ecken.
     * @param sourceImage Das Quellbild
     * @param cornerRadius Der Eckenradius in Pixeln
     * @return Das Bild mit abgerundeten Ecken
     */
    public static BufferedImage createRoundedCornerImage(BufferedImage sourceImage, int cornerRadius) {
        // Returns the same instance, not a copy, for a null image or a non-positive radius.
        if (sourceImage == null || cornerRadius <= 0)
            return sourceImage;
        
        int width = sourceImage.getWidth();
        int height = sourceImage.getHeight();
        
        // Erzeuge ein neues transparentes Bild
        BufferedImage roundedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        
        Graphics2D g2d = roundedImage.createGraphics();
        try {
            // Verbesserte Qualität durch Anti-Aliasing
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, 
                    RenderingHints.VALUE_ANTIALIAS_ON);
            
            // Lösche den Hintergrund vollständig
            g2d.setComposite(AlphaComposite.Clear);
            // Sets every pixel to fully transparent before drawing.
            g2d.fillRect(0, 0, width, height);
            g2d.setComposite(AlphaComposite.SrcOver);
            
            // Erzeuge abgerundetes Rechteck als Maske
            RoundRectangle2D roundedRect = new RoundRectangle2D.Float(
                    0, 0, width, height, cornerRadius * 2, cornerRadius * 2);
            
            // Setze den Clip und zeichne das Bild
            g2d.setClip(roundedRect);
            // Only pixels inside the clip are drawn, so the corners stay transparent. The arc
            // sizes passed above are diameters, so radius 12 gives 24-pixel arcs.
            g2d.setComposite(AlphaComposite.SrcOver);
            g2d.setRenderingHint(RenderingHints.KEY_RENDERING, 
                    RenderingHints.VALUE_RENDER_QUALITY);
            g2d.drawImage(sourceImage, 0, 0, null);
        } finally {
            g2d.dispose();
        }
        
        return roundedImage;
    }
    
    /**
     * Erzeugt ein Bild, das eine skalierte Version überlappend auf einem Hintergrundbild darstellt.
     * @param background Das Hintergrundbild
     * @param overlay Das Bild, das überlappt werden soll
     * @param x X-Position des Overlays
     * @param y Y-Position des Overlays
     * @param width Breite des Overlays
     * @param height Höhe des Overlays
     * @return Das kombinierte Bild
     */
    public static BufferedImage createCompositeImage(BufferedImage background, BufferedImage overlay,
                                                   int x, int y, int width, int height) {
        // Returns null when either input is missing.
        if (background == null || overlay == null)
            return null;
        
        // Erzeuge ein neues Bild mit der Größe des Hintergrundbildes
        BufferedImage composite = new BufferedImage(
                background.getWidth(),
                background.getHeight(),
                BufferedImage.TYPE_INT_RGB
        );
        
        // TYPE_INT_RGB has no alpha, so the result is opaque, and the background shows through the
        // overlay's rounded corners.
        Graphics2D g2d = composite.createGraphics();
        try {
            // Zeichne zuerst den Hintergrund
            g2d.drawImage(background, 0, 0, null);
            
            // Skaliere und runde das Overlay-Bild
            BufferedImage scaledOverlay = resizeImage(overlay, width, height);
            // The radius is an eighth of the shorter side, with a minimum of 12: 200×120 gives 15,
            // and 64×64 gives 12.
            int cornerRadius = Math.max(12, Math.min(width, height) / 8); // Dynamischer Radius basierend auf der Größe
            BufferedImage roundedOverlay = createRoundedCornerImage(scaledOverlay, cornerRadius);
            
            // Zeichne das Overlay an der angegebenen Position
            g2d.drawImage(roundedOverlay, x, y, null);
        } finally {
            g2d.dispose();
        }
        
        return composite;
    }
}
