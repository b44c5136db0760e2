package util.ui;

import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.HashMap;
import java.util.Map;

import javax.swing.UIManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Central resolution manager for automatic adjustment of the application
 * to different screen resolutions
 */
public class ResolutionManager {

    private static final Logger logger = LoggerFactory.getLogger(ResolutionManager.class);

    /**
     * Supported resolution profiles with associated configuration parameters
     */
    public enum ResolutionProfile {
        /**
         * expectedDPI is a scale factor like the Graphics transform's getScaleX (1.25 = 125%), not
         * dots per inch.
         */
        COMPACT_1600x900(1600, 900, 1.0, "Kompakte Darstellung"),
        STANDARD_1920x1080(1920, 1080, 1.25, "Standard Full HD"),
        UHD_3840x2160(3840, 2160, 2.5, "4K Ultra HD");

        private final int width;
        private final int height;
        private final double expectedDPI;
        private final String description;

        ResolutionProfile(int width, int height, double expectedDPI, String description) {
            this.width = width;
            this.height = height;
            this.expectedDPI = expectedDPI;
            this.description = description;
        }

        public int getWidth() { return width; }
        public int getHeight() { return height; }
        public double getExpectedDPI() { return expectedDPI; }
        public String getDescription() { return description; }
    }

    /**
     * Detailed scaling configuration for a resolution profile
     */
    public static class ScalingConfig {
        public final double uiScale;           // General UI scaling (buttons, text, icons)
        public final double tableScale;        // Table rows and cells
        public final double componentScale;    // General components (panels, etc.)
        public final double imageScale;        // Scaling for images/pictures
        public final int titleBarHeight;       // Custom title bar height
        public final int fontSize;             // Default font size
        public final int menuBarHeight;        // Menu bar height

        public ScalingConfig(double uiScale, double tableScale, double componentScale, double imageScale,
                             int titleBarHeight, int fontSize, int menuBarHeight) {
            this.uiScale = uiScale;
            this.tableScale = tableScale;
            this.componentScale = componentScale;
            this.imageScale = imageScale;
            this.titleBarHeight = titleBarHeight;
            this.fontSize = fontSize;
            this.menuBarHeight = menuBarHeight;
        }
    }

    // Predefined scaling configurations for each resolution
    private static final Map<ResolutionProfile, ScalingConfig> SCALING_CONFIGS = new HashMap<>();

    // Relative tolerance for resolution detection
    private static final double RESOLUTION_TOLERANCE = 0.05; // ±5% tolerance
    /**
     * This applies to the ratio against expectedDPI, not to an absolute difference.
     */
    private static final double DPI_TOLERANCE = 0.15; // ±15% DPI tolerance

    static {
        // 1600x900: Extremely compact for small laptops
        SCALING_CONFIGS.put(ResolutionProfile.COMPACT_1600x900,
                new ScalingConfig(0.45, 0.5, 0.55, 0.2025, 25, 11, 28));

        // 1920x1080: Reference setup
        SCALING_CONFIGS.put(ResolutionProfile.STANDARD_1920x1080,
                new ScalingConfig(0.75, 0.6, 0.65, 0.32, 32, 10, 35));

        // 3840x2160: 4K
        SCALING_CONFIGS.put(ResolutionProfile.UHD_3840x2160,
                new ScalingConfig(1.5, 1.2, 1.3, 0.64, 64, 20, 70));
    }

    // Current configuration
    private final ResolutionProfile currentProfile;
    /**
     * This is never null only because the static block maps every ResolutionProfile constant. A
     * new constant needs a SCALING_CONFIGS entry, or every getter reading currentConfig throws
     * NullPointerException.
     */
    private final ScalingConfig currentConfig;

    // Singleton instance
    private static ResolutionManager instance;

    // Screen resolution
    private final int screenWidth;
    private final int screenHeight;

    // Physical resolution (real pixels without scaling)
    private final int physicalScreenWidth;
    private final int physicalScreenHeight;
    private final double systemDPIScale;

    /**
     * Private constructor - Singleton pattern
     */
    private ResolutionManager() {
        // Check for headless environment
        if (GraphicsEnvironment.isHeadless()) {
            // Fallback for headless environments (e.g. servers)
            this.screenWidth = ResolutionProfile.STANDARD_1920x1080.getWidth();
            this.screenHeight = ResolutionProfile.STANDARD_1920x1080.getHeight();
            this.physicalScreenWidth = ResolutionProfile.STANDARD_1920x1080.getWidth();
            this.physicalScreenHeight = ResolutionProfile.STANDARD_1920x1080.getHeight();
            // No GraphicsConfiguration is queried in headless mode, because the screen device
            // calls throw HeadlessException there. The DPI scale takes STANDARD's expected 1.25
            // directly.
            this.systemDPIScale = ResolutionProfile.STANDARD_1920x1080.getExpectedDPI();
            this.currentProfile = ResolutionProfile.STANDARD_1920x1080;
            this.currentConfig = SCALING_CONFIGS.get(currentProfile);

            logger.info("Headless-Umgebung erkannt. Verwende Standard-Auflösungsprofil: {} - {}", currentProfile.name(), currentProfile.getDescription());
            applyScalingSettings();
            // This return keeps each final field assigned exactly once; the code below would
            // assign them again.
            return;
        }
        
        // Use the default screen device's configuration
        GraphicsConfiguration gc = GraphicsEnvironment.getLocalGraphicsEnvironment()
                .getDefaultScreenDevice().getDefaultConfiguration();
        Rectangle bounds = gc.getBounds();

        // Transform factors for Hi-DPI
        double sx = gc.getDefaultTransform().getScaleX();
        double sy = gc.getDefaultTransform().getScaleY();

        // Logical res (bounds) vs physical res
        int logicalWidth = bounds.width;
        int logicalHeight = bounds.height;
        // The physical size is the logical bounds times the transform scale. For example, 1536x864
        // at 1.25 gives 1920x1080.
        int physicalWidth = (int) Math.round(logicalWidth * sx);
        int physicalHeight = (int) Math.round(logicalHeight * sy);

        // Use physical resolution for detection and profile selection
        this.screenWidth = logicalWidth;
        this.screenHeight = logicalHeight;
        this.physicalScreenWidth = physicalWidth;
        this.physicalScreenHeight = physicalHeight;
        // physicalScreenWidth and physicalScreenHeight must be assigned before this call, because
        // getSystemDPIScale compares them against 3840x2160.
        this.systemDPIScale = getSystemDPIScale();
        // This must come after systemDPIScale and the physical size are set, since profile
        // detection reads all three.
        this.currentProfile = detectResolutionProfile();
        this.currentConfig = SCALING_CONFIGS.get(currentProfile);

        logger.info("Monitor-AuflÃ¶sung erkannt: {}x{} physisch ({}x{} logisch, Bounds: {} @ scaleX={}, scaleY={}), DPI-Skalierung: {}%",
            this.physicalScreenWidth, this.physicalScreenHeight,
            this.screenWidth, this.screenHeight,
            bounds,
            String.format("%.2f", sx), String.format("%.2f", sy),
            (int)(systemDPIScale * 100));
        logger.info("Erkanntes Profil: {} - {}", currentProfile.name(), currentProfile.getDescription());
        logger.info("Angewendete Konfiguration: UI-Scale={}, Table-Scale={}, Component-Scale={}, Image-Scale={}, TitleBar-HÃ¶he={}, SchriftgrÃ¶ÃŸe={}, MenuBar-HÃ¶he={}",
            currentConfig.uiScale, currentConfig.tableScale, currentConfig.componentScale, currentConfig.imageScale,
            currentConfig.titleBarHeight, currentConfig.fontSize, currentConfig.menuBarHeight);

        applyScalingSettings();
    }

    /**
     * Returns the singleton instance of ResolutionManager
     */
    public static synchronized ResolutionManager getInstance() {
        // Synchronized lazy creation, so the screen probe and applyScalingSettings run only once
        // per JVM.
        if (instance == null) {
            instance = new ResolutionManager();
        }
        return instance;
    }

    /**
     * Automatically detects the resolution profile based on screen resolution and DPI settings
     */
    private ResolutionProfile detectResolutionProfile() {
        // Special detection for 4K displays based on physical resolution
        if (physicalScreenWidth == 3840 && physicalScreenHeight == 2160) {
            // A physical 3840x2160 screen goes straight to UHD, whatever its DPI scale, so the
            // matching loop never sees it.
            logger.info("4K-Display (3840x2160) erkannt - verwende UHD_3840x2160 Profil");
            return ResolutionProfile.UHD_3840x2160;
        }

        // Find best matching profile
        for (ResolutionProfile profile : ResolutionProfile.values()) {
            // Both resolution and DPI must match. For example, 1920x1080 at scale 1.0 fails the
            // DPI check (|1.0-1.25|/1.25 = 0.2 > 0.15) and is then picked up by the size fallback
            // below.
            if (matchesResolution(profile, RESOLUTION_TOLERANCE) &&
                matchesDPIScale(profile, DPI_TOLERANCE)) {
                return profile;
            }
        }

        // Fallback: select based on physical pixel count
        if (physicalScreenWidth <= 1700 && physicalScreenHeight <= 1000) {
            logger.warn("Keine exakte ProfilÃ¼bereinstimmung fÃ¼r {}x{} @ {}% DPI gefunden. Verwende COMPACT_1600x900 als Fallback.",
                       physicalScreenWidth, physicalScreenHeight, (int)(systemDPIScale * 100));
            return ResolutionProfile.COMPACT_1600x900;
        } else if (physicalScreenWidth <= 2200 && physicalScreenHeight <= 1300) {
            logger.warn("Keine exakte ProfilÃ¼bereinstimmung fÃ¼r {}x{} @ {}% DPI gefunden. Verwende STANDARD_1920x1080 als Fallback.",
                       physicalScreenWidth, physicalScreenHeight, (int)(systemDPIScale * 100));
            return ResolutionProfile.STANDARD_1920x1080;
        } else {
            logger.warn("Keine exakte ProfilÃ¼bereinstimmung fÃ¼r {}x{} @ {}% DPI gefunden. Verwende UHD_3840x2160 als Fallback.",
                       physicalScreenWidth, physicalScreenHeight, (int)(systemDPIScale * 100));
            return ResolutionProfile.UHD_3840x2160;
        }
    }

    /**
     * Checks whether screen resolution matches a profile within tolerance
     */
    private boolean matchesResolution(ResolutionProfile profile, double tolerance) {
        // Use physical resolution for comparison
        double widthDiff = Math.abs(physicalScreenWidth - profile.getWidth()) / (double) profile.getWidth();
        double heightDiff = Math.abs(physicalScreenHeight - profile.getHeight()) / (double) profile.getHeight();
        return widthDiff <= tolerance && heightDiff <= tolerance;
    }
    
    /**
     * Checks whether DPI scaling matches the expected DPI within tolerance
     */
    private boolean matchesDPIScale(ResolutionProfile profile, double tolerance) {
        // A relative difference, so for an expected 1.25 at ±15% the accepted system scale is
        // 1.0625–1.4375.
        double dpiDiff = Math.abs(systemDPIScale - profile.getExpectedDPI()) / profile.getExpectedDPI();
        return dpiDiff <= tolerance;
    }
    
    /**
     * Returns the system DPI scaling (e.g. 1.25 for 125%)
     */
    private double getSystemDPIScale() {
        try {
            double dpiScale = GraphicsEnvironment.getLocalGraphicsEnvironment()
                    .getDefaultScreenDevice().getDefaultConfiguration()
                    .getDefaultTransform().getScaleX();
            
            // Only a physical 3840x2160 screen reporting exactly 1.0 is raised to 2.5. That makes
            // it match the UHD profile's expected scale instead of failing the DPI check.
            if (physicalScreenWidth == 3840 && physicalScreenHeight == 2160 && dpiScale == 1.0) {
                // For 4K displays: if reported DPI is 1.0 but it should be 2.5
                System.out.println("4K-Display erkannt mit DPI-Scale 1.0 - korrigiere auf 2.5 (250%)");
                return 2.5; // UHD_3840x2160 expected DPI
            }
            
            // Sanity check for unusual DPI values
            if (dpiScale < 0.5 || dpiScale > 4.0) {
                // Scales below 0.5 or above 4.0 are replaced by 1.0. The 4K override above returns
                // before this check, with 2.5, which lies inside the range anyway.
                logger.warn("UngewÃ¶hnliche DPI-Skalierung erkannt: {}. Verwende Fallback-Wert 1.0", dpiScale);
                return 1.0;
            }
            
            return dpiScale;
        } catch (Exception e) {
            logger.warn("Konnte DPI-Skalierung nicht ermitteln: {}. Verwende Fallback-Wert 1.0", e.getMessage());
            return 1.0;
        }
    }

    /**
     * Applies scaling settings to system properties and UIManager
     */
    private void applyScalingSettings() {
        String uiScaleValue = String.valueOf(currentConfig.uiScale);
        
        // UI scaling - multiple property names
        System.setProperty("flatlaf.uiScale", uiScaleValue);
        System.setProperty("sun.java2d.uiScale", uiScaleValue);
        System.setProperty("glass.win.uiScale", uiScaleValue);
        
        // DPI-aware and anti-aliasing settings
        System.setProperty("sun.java2d.dpiaware", "true");
        System.setProperty("awt.useSystemAAFontSettings", "on");
        System.setProperty("swing.aatext", "true");
        
        System.setProperty("prism.allowhidpi", "false"); // For manual scaling
        System.setProperty("flatlaf.systemScale", String.valueOf(false)); // We handle scaling manually
        System.setProperty("flatlaf.uiScale.enabled", "true");
        
        // Set font
        System.setProperty("flatlaf.defaultFont", "Dialog-" + currentConfig.fontSize);
        
        // Additional scaled component properties
        UIManager.put("Component.focusWidth", (int)(1.0 * currentConfig.uiScale));
        // Casting to int truncates. Together with focusWidth above, these widths are 0 for uiScale
        // 0.45 and 0.75, and 1 only for 1.5.
        UIManager.put("Component.innerFocusWidth", (int)(1.0 * currentConfig.uiScale));
        UIManager.put("Component.borderWidth", (int)(1.0 * currentConfig.uiScale));
        
        // FlatLaf-specific UIScale setting via reflection
        try {
            // Looking FlatLaf up by name avoids a compile-time dependency. If the class or method
            // is absent, the exception is logged at debug level only.
            Class<?> uiScaleClass = Class.forName("com.formdev.flatlaf.util.UIScale");
            java.lang.reflect.Method setUserScaleFactor = uiScaleClass.getMethod("setUserScaleFactor", float.class);
            // invoke receives null because setUserScaleFactor is called as a static method.
            setUserScaleFactor.invoke(null, (float) currentConfig.uiScale);
            logger.info("FlatLaf UIScale direkt gesetzt: {}", currentConfig.uiScale);
        } catch (Exception e) {
            logger.debug("FlatLaf UIScale konnte nicht direkt gesetzt werden (normal beim Start): {}", e.getMessage());
        }
        
        logger.info("UI-Skalierungseinstellungen angewendet: UI-Scale={}, SchriftgrÃ¶ÃŸe={}",
                   uiScaleValue, currentConfig.fontSize);
    }

    /**
     * Re-applies scaling settings after UI has been fully initialized
     */
    public void reapplyScalingSettings() {
        applyScalingSettings();
    }

    /**
     * Forces FlatLaf UIScale to be applied again via reflection,
     * trying float and double signatures and refreshing the UI if possible
     */
    public void forceReapplyScaling() {
        // Only the two scale properties are re-set here. The font and UIManager widths from
        // applyScalingSettings are not touched.
        String uiScaleValue = String.valueOf(currentConfig.uiScale);
        
        // Set the scale system properties again
        System.setProperty("flatlaf.uiScale", uiScaleValue);
        System.setProperty("sun.java2d.uiScale", uiScaleValue);
        
        try {
            // Try to set UIScale directly using reflection
            Class<?> uiScaleClass = Class.forName("com.formdev.flatlaf.util.UIScale");
            
            // Try different method signatures for setUserScaleFactor
            try {
                // The float signature is tried first, then double. Only NoSuchMethodException
                // leads to the next attempt. An IllegalAccessException or
                // InvocationTargetException from invoke goes to the outer catch and skips
                // updateUI.
                java.lang.reflect.Method setUserScaleFactorFloat = uiScaleClass.getMethod("setUserScaleFactor", float.class);
                setUserScaleFactorFloat.invoke(null, (float) currentConfig.uiScale);
                logger.info("FlatLaf UIScale NACH UI-Init gesetzt (float): {}", currentConfig.uiScale);
            } catch (NoSuchMethodException e1) {
                try {
                    java.lang.reflect.Method setUserScaleFactorDouble = uiScaleClass.getMethod("setUserScaleFactor", double.class);
                    setUserScaleFactorDouble.invoke(null, currentConfig.uiScale);
                    logger.info("FlatLaf UIScale NACH UI-Init gesetzt (double): {}", currentConfig.uiScale);
                } catch (NoSuchMethodException e2) {
                    logger.warn("Keine passende setUserScaleFactor Methode gefunden");
                }
            }
            
            // Try to call updateUI if available to refresh scaling
            try {
                // A missing updateUI is caught here, so a scale factor already set above stays in
                // place.
                java.lang.reflect.Method updateUI = uiScaleClass.getMethod("updateUI");
                updateUI.invoke(null);
                logger.info("FlatLaf updateUI aufgerufen");
            } catch (Exception e) {
                logger.debug("FlatLaf updateUI nicht verfÃ¼gbar: {}", e.getMessage());
            }
            
        } catch (Exception e) {
            logger.warn("Konnte FlatLaf UIScale nicht erzwingen: {}", e.getMessage());
        }
        
        logger.info("Skalierung erzwungen: UI-Scale={}", currentConfig.uiScale);
    }

    /**
     * Getter methods for current configuration
     */
    public int getScreenWidth() { return screenWidth; }
    public int getScreenHeight() { return screenHeight; }
    public int getPhysicalScreenWidth() { return physicalScreenWidth; }
    public int getPhysicalScreenHeight() { return physicalScreenHeight; }
    public double getUIScale() { return currentConfig.uiScale; }
    public double getImageScale() { return currentConfig.imageScale; }

    public int getHeaderSize() {
        // For example, 240 gives 108 at uiScale 0.45, 180 at 0.75 and 360 at 1.5.
        return (int)(240 * currentConfig.uiScale); // Base size scaled
    }

    public int getWindowMarginX() {
        // Truncated, so the margin is 2 px at 0.45, 4 px at 0.75 and 9 px at 1.5.
        return (int)(6 * currentConfig.uiScale); // Base margin scaled
    }

    public int getWindowMarginY() {
        return (int)(6 * currentConfig.uiScale); // Base margin scaled
    }

    public int getFontSize() { return currentConfig.fontSize; }
    public int getTitleBarHeight() { return currentConfig.titleBarHeight; }
    public int getMenuBarHeight() { return currentConfig.menuBarHeight; }

    public boolean isCompactResolution() {
        return currentProfile == ResolutionProfile.COMPACT_1600x900;
    }

    public double getComponentScale() { return currentConfig.componentScale; }
    public double getTableScale() { return currentConfig.tableScale; }

    /**
     * Returns the current resolution profile
     */
    public ResolutionProfile getCurrentProfile() {
        return currentProfile;
    }

    /**
     * Returns the current scaling configuration
     */
    public ScalingConfig getCurrentConfig() {
        return currentConfig;
    }

    /**
     * Calculates optimal window size for current resolution
     */
    public Dimension getOptimalWindowSize() {
        int optimalWidth, optimalHeight;
        
        // Calculate optimal window size based on current resolution profile
        switch (currentProfile) {
            case COMPACT_1600x900:
                // For 1600x900: almost full size (98% of screen)
                optimalWidth = (int) (screenWidth * 0.98);
                optimalHeight = (int) (screenHeight * 0.98);
                break;
                
            case STANDARD_1920x1080:
                // For 1920x1080: almost full size (95% of screen)
                optimalWidth = (int) (screenWidth * 0.95);
                optimalHeight = (int) (screenHeight * 0.95);
                break;
                
            case UHD_3840x2160:
                // For 4K: slightly reduced size (90% of screen)
                optimalWidth = (int) (screenWidth * 0.90);
                optimalHeight = (int) (screenHeight * 0.90);
                break;
                
            // All three constants are covered above, but without this default the two sizes would
            // not be definitely assigned and the method would not compile.
            default:
                // General fallback: 95% of screen
                optimalWidth = (int) (screenWidth * 0.95);
                optimalHeight = (int) (screenHeight * 0.95);
        }
        
        // Minimum values
        optimalWidth = Math.max(optimalWidth, 1200);  // At least 1200px width
        optimalHeight = Math.max(optimalHeight, 700); // At least 700px height
        
        // Maximum values - leave some margin from screen edges
        int margin = getWindowMarginX();
        // This uses the logical size. For example, COMPACT at 1280x720 logical gives 1254x705, and
        // the caps (1276x716) leave it unchanged.
        optimalWidth = Math.min(optimalWidth, screenWidth - 2 * margin);
        // The height is also capped with the X margin; both margins are 6*uiScale.
        optimalHeight = Math.min(optimalHeight, screenHeight - 2 * margin);
        
        logger.info("Optimale FenstergrÃ¶ÃŸe fÃ¼r Profil {}: {}x{}", 
                   currentProfile.name(), optimalWidth, optimalHeight);
        
        return new Dimension(optimalWidth, optimalHeight);
    }
    
    /**
     * Calculates optimal window position (centered)
     */
    public Point getOptimalWindowPosition() {
        // Each call to getOptimalWindowSize writes an info log line.
        Dimension windowSize = getOptimalWindowSize();
        int x = (screenWidth - windowSize.width) / 2;
        int y = (screenHeight - windowSize.height) / 2;
        
        // Keep at least the window margin from the screen edges
        x = Math.max(getWindowMarginX(), x);
        // y is clamped with the X margin, the same value as the Y margin.
        y = Math.max(getWindowMarginX(), y);
        
        logger.info("Optimale Fensterposition fÃ¼r Profil {}: x={}, y={}", 
                   currentProfile.name(), x, y);
        
        return new Point(x, y);
    }

    /**
     * Returns information about current configuration as string
     */
    public String getConfigurationInfo() {
        // getOptimalWindowSize is called twice here, so building this string logs the size twice.
        return String.format(
            "ResolutionManager Konfiguration:\n" +
            "  Erkanntes Profil: %s - %s\n" +
            "  Bildschirmauflösung (phys./log.): %dx%d / %dx%d\n" +
            "  System-DPI-Skalierung: %.2f (%.0f%%)\n" +
            "  UI-Skalierung: %.2f\n" +
            "  Tabellen-Skalierung: %.2f\n" +
            "  Komponenten-Skalierung: %.2f\n" +
            "  Bild-Skalierung: %.2f\n" +
            "  SchriftgrÃ¶ÃŸe: %d px\n" +
            "  TitleBar-HÃ¶he: %d px\n" +
            "  MenuBar-HÃ¶he: %d px\n" +
            "  Optimale FenstergrÃ¶ÃŸe: %dx%d",
            currentProfile.name(), currentProfile.getDescription(),
            physicalScreenWidth, physicalScreenHeight, screenWidth, screenHeight,
            systemDPIScale, systemDPIScale * 100,
            currentConfig.uiScale, currentConfig.tableScale, currentConfig.componentScale, currentConfig.imageScale,
            currentConfig.fontSize, currentConfig.titleBarHeight, currentConfig.menuBarHeight,
            getOptimalWindowSize().width, getOptimalWindowSize().height
        );
    }
}
