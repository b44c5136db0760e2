/*
 * Builds a panel that shows every icon of four icon categories in three sizes, one category per
 * tab, between a header with a theme switch and a static footer. The constructor builds the
 * header, a content panel holding the tabbed pane, and the footer, then colors the whole tree from
 * the shared GameStatsTheme singleton. Pressing the switch flips and saves the theme, recolors the
 * existing tree, clears the IconManager cache and rebuilds all four tabs. main initializes the
 * theme before the frame is built on the event dispatch thread.
 */
package util.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

/**
 * Beispielanwendung, die verschiedene Icons aus dem IconManager zeigt
 */
public class IconDemo extends JPanel {
    private static final long serialVersionUID = 1L;
    
    /**
     * Shared singleton; the first getInstance call reads the saved dark or light preference from
     * the properties file, so isDarkTheme is already valid when the header builds its button text.
     */
    private final GameStatsTheme theme = GameStatsTheme.getInstance();
    /**
     * Kept as a field because applyTheme colors it after construction; it must be assigned before
     * applyTheme runs or setBackground on it would throw a NullPointerException.
     */
    private JPanel contentPanel;
    /**
     * Kept as a field so updateIconPanels can empty and refill the same tabbed pane instead of
     * replacing it in the layout.
     */
    private JTabbedPane tabbedPane;
    
    public IconDemo() {
        // applyTheme is called last in this constructor so the recursive coloring reaches every
        // child that has been added by then.
        setLayout(new BorderLayout());
        
        // Header
        add(createHeaderPanel(), BorderLayout.NORTH);
        
        // Hauptinhalt
        contentPanel = new JPanel(new BorderLayout());
        tabbedPane = new JTabbedPane();
        
        // Tabs mit verschiedenen Icon-Kategorien
        tabbedPane.addTab("Aktions-Icons", createActionIconsPanel());
        tabbedPane.addTab("Status-Icons", createStatusIconsPanel());
        tabbedPane.addTab("Navigations-Icons", createNavigationIconsPanel());
        tabbedPane.addTab("Theme-Icons", createThemeIconsPanel());
        
        contentPanel.add(tabbedPane, BorderLayout.CENTER);
        add(contentPanel, BorderLayout.CENTER);
        
        // Footer
        add(createFooterPanel(), BorderLayout.SOUTH);
        
        // Theme anwenden
        applyTheme();
    }
    
    private JPanel createHeaderPanel() {
        // createMigLayoutConstraints appends the scaled inset and gap, e.g. "fillx" becomes
        // "fillx, insets 8, gap 5" at scale factor 1; "[grow][shrink]" gives spare width to the
        // title and keeps the button at its preferred width.
        JPanel panel = new JPanel(new MigLayout(theme.createMigLayoutConstraints("fillx"), "[grow][shrink]", "[]"));
        
        JLabel titleLabel = new JLabel("IconManager Demo");
        titleLabel.setFont(theme.getTitleFont());
        
        // The text names the theme a click switches to, so it reads "Dunkles Theme" while the
        // light theme is active.
        JButton themeToggle = new JButton(theme.isDarkTheme() ? "Helles Theme" : "Dunkles Theme");
        theme.applyToButton(themeToggle);
        themeToggle.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // toggleTheme flips the flag, installs the other FlatLaf theme, updates all frames
                // and saves the choice, so the text and recoloring below read the new state.
                theme.toggleTheme();
                themeToggle.setText(theme.isDarkTheme() ? "Helles Theme" : "Dunkles Theme");
                applyTheme();
                // Cache leeren, damit Icons mit neuem Theme generiert werden
                IconManager.getInstance().clearCache();
                // UI aktualisieren
                updateIconPanels();
            }
        });
        
        panel.add(titleLabel, "grow");
        panel.add(themeToggle, "shrink");
        
        return panel;
    }
    
    private JPanel createActionIconsPanel() {
        // A single growing column; each size panel is added with "growx, wrap", so every size gets
        // its own full-width row under the header.
        JPanel panel = new JPanel(new MigLayout(theme.createMigLayoutConstraints("fill"), "[grow]", "[]"));
        
        JLabel headerLabel = new JLabel("Aktions-Icons");
        headerLabel.setFont(theme.getHeaderFont());
        panel.add(headerLabel, "wrap");
        
        // Verschiedene Größen
        panel.add(createIconSizePanel("Klein (16px)", 16, IconManager.IconType.ACTION), "growx, wrap");
        panel.add(createIconSizePanel("Mittel (24px)", 24, IconManager.IconType.ACTION), "growx, wrap");
        panel.add(createIconSizePanel("Groß (32px)", 32, IconManager.IconType.ACTION), "growx, wrap");
        
        return panel;
    }
    
    private JPanel createStatusIconsPanel() {
        JPanel panel = new JPanel(new MigLayout(theme.createMigLayoutConstraints("fill"), "[grow]", "[]"));
        
        JLabel headerLabel = new JLabel("Status-Icons");
        headerLabel.setFont(theme.getHeaderFont());
        panel.add(headerLabel, "wrap");
        
        // Verschiedene Größen
        panel.add(createIconSizePanel("Klein (16px)", 16, IconManager.IconType.STATUS), "growx, wrap");
        panel.add(createIconSizePanel("Mittel (24px)", 24, IconManager.IconType.STATUS), "growx, wrap");
        panel.add(createIconSizePanel("Groß (32px)", 32, IconManager.IconType.STATUS), "growx, wrap");
        
        return panel;
    }
    
    private JPanel createNavigationIconsPanel() {
        JPanel panel = new JPanel(new MigLayout(theme.createMigLayoutConstraints("fill"), "[grow]", "[]"));
        
        JLabel headerLabel = new JLabel("Navigations-Icons");
        headerLabel.setFont(theme.getHeaderFont());
        panel.add(headerLabel, "wrap");
        
        // Verschiedene Größen
        panel.add(createIconSizePanel("Klein (16px)", 16, IconManager.IconType.NAVIGATION), "growx, wrap");
        panel.add(createIconSizePanel("Mittel (24px)", 24, IconManager.IconType.NAVIGATION), "growx, wrap");
        panel.add(createIconSizePanel("Groß (32px)", 32, IconManager.IconType.NAVIGATION), "growx, wrap");
        
        return panel;
    }
    
    private JPanel createThemeIconsPanel() {
        JPanel panel = new JPanel(new MigLayout(theme.createMigLayoutConstraints("fill"), "[grow]", "[]"));
        
        JLabel headerLabel = new JLabel("Theme-Icons");
        headerLabel.setFont(theme.getHeaderFont());
        panel.add(headerLabel, "wrap");
        
        // Verschiedene Größen
        panel.add(createIconSizePanel("Klein (16px)", 16, IconManager.IconType.THEME), "growx, wrap");
        panel.add(createIconSizePanel("Mittel (24px)", 24, IconManager.IconType.THEME), "growx, wrap");
        panel.add(createIconSizePanel("Groß (32px)", 32, IconManager.IconType.THEME), "growx, wrap");
        
        return panel;
    }
    
    /**
     * Adds the size title, then one row per constant of the matching icon enum; a type value that
     * matches no case leaves the panel with only the title.
     */
    private JPanel createIconSizePanel(String sizeTitle, int size, IconManager.IconType iconType) {
        JPanel panel = new JPanel(new MigLayout(theme.createMigLayoutConstraints("fillx"), "[]", "[][]"));
        
        JLabel sizeLabel = new JLabel(sizeTitle);
        panel.add(sizeLabel, "wrap");
        
        IconManager iconManager = IconManager.getInstance();
        
        // Je nach Icon-Typ unterschiedliche Icons zeigen
        switch (iconType) {
            case ACTION:
                for (IconManager.ActionIcon icon : IconManager.ActionIcon.values()) {
                    JLabel iconLabel = new JLabel(icon.name());
                    // The icon is requested at the pixel size passed in, e.g. 24 for the "Mittel"
                    // panel.
                    JLabel iconDisplay = new JLabel(iconManager.getActionIcon(icon, size));
                    // "split 2" divides the current cell so the name and the icon share one row;
                    // the "wrap" on the icon ends that row.
                    panel.add(iconLabel, "split 2");
                    panel.add(iconDisplay, "wrap");
                }
                break;
                
            case STATUS:
                for (IconManager.StatusIcon icon : IconManager.StatusIcon.values()) {
                    JLabel iconLabel = new JLabel(icon.name());
                    JLabel iconDisplay = new JLabel(iconManager.getStatusIcon(icon, size));
                    panel.add(iconLabel, "split 2");
                    panel.add(iconDisplay, "wrap");
                }
                break;
                
            case NAVIGATION:
                for (IconManager.NavigationIcon icon : IconManager.NavigationIcon.values()) {
                    JLabel iconLabel = new JLabel(icon.name());
                    JLabel iconDisplay = new JLabel(iconManager.getNavigationIcon(icon, size));
                    panel.add(iconLabel, "split 2");
                    panel.add(iconDisplay, "wrap");
                }
                break;
                
            case THEME:
                for (IconManager.ThemeIcon icon : IconManager.ThemeIcon.values()) {
                    JLabel iconLabel = new JLabel(icon.name());
                    JLabel iconDisplay = new JLabel(iconManager.getThemeIcon(icon, size));
                    panel.add(iconLabel, "split 2");
                    panel.add(iconDisplay, "wrap");
                }
                break;
        }
        
        return panel;
    }
    
    private JPanel createFooterPanel() {
        JPanel panel = new JPanel(new MigLayout(theme.createMigLayoutConstraints("fillx"), "[grow][shrink]", "[]"));
        
        JLabel infoLabel = new JLabel("Status: Bereit");
        JLabel versionLabel = new JLabel("Version 1.0");
        
        panel.add(infoLabel, "grow");
        panel.add(versionLabel, "shrink");
        
        return panel;
    }
    
    private void updateIconPanels() {
        // removeAll drops every tab and addTab makes the first new tab the selected one, so a
        // rebuild always returns to "Aktions-Icons"; revalidate and repaint are needed because the
        // component tree changed.
        tabbedPane.removeAll();
        tabbedPane.addTab("Aktions-Icons", createActionIconsPanel());
        tabbedPane.addTab("Status-Icons", createStatusIconsPanel());
        tabbedPane.addTab("Navigations-Icons", createNavigationIconsPanel());
        tabbedPane.addTab("Theme-Icons", createThemeIconsPanel());
        revalidate();
        repaint();
    }
    
    private void applyTheme() {
        // The panel itself and contentPanel are colored directly; the recursion below only colors
        // children of the container it is given.
        setBackground(theme.getBackgroundColor());
        contentPanel.setBackground(theme.getBackgroundColor());
        
        // Alle Panels rekursiv im Theme aktualisieren
        applyThemeToContainer(this);
        
        revalidate();
        repaint();
    }
    
    private void applyThemeToContainer(Container container) {
        // The instanceof order matters: JPanel and JTabbedPane must be checked before the general
        // Container branch. A JButton is a Container too, so it only gets descended into and keeps
        // the colors set by applyToButton.
        for (Component component : container.getComponents()) {
            if (component instanceof JPanel) {
                JPanel panel = (JPanel) component;
                panel.setBackground(theme.getBackgroundColor());
                applyThemeToContainer(panel);
            } else if (component instanceof JLabel) {
                ((JLabel) component).setForeground(theme.getTextColor());
            } else if (component instanceof JTabbedPane) {
                // A tab's content panel is a child component of the tabbed pane, so descending
                // here also recolors the panels inside each tab.
                JTabbedPane tabbedPane = (JTabbedPane) component;
                tabbedPane.setBackground(theme.getBackgroundColor());
                tabbedPane.setForeground(theme.getTextColor());
                applyThemeToContainer(tabbedPane);
            } else if (component instanceof Container) {
                applyThemeToContainer((Container) component);
            }
        }
    }
    
    /**
     * Startet die Demo-Anwendung
     */
    public static void main(String[] args) {
        // Theme initialisieren
        GameStatsTheme.getInstance().initialize();
        
        // UI in EDT starten
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // initialize ran on the main thread before this, so the FlatLaf theme and
                // UIManager defaults are installed before any component here is created.
                JFrame frame = new JFrame("IconManager Demo");
                frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                frame.setSize(800, 600);
                // Centering uses the frame's current size, so this must follow setSize.
                frame.setLocationRelativeTo(null);
                
                frame.add(new IconDemo());
                frame.setVisible(true);
            }
        });
    }
}
