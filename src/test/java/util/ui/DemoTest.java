/*
 * Builds each demo window on the event thread. Then checks that every status icon comes back at
 * the requested 24 pixels, and that an action icon is served from a cache until clearCache empties
 * it.
 */
package util.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import javax.swing.Icon;
import javax.swing.JFrame;

import org.junit.jupiter.api.Test;

import support.TestEnv;

class DemoTest {

    @Test
    void demosBuildAndIconsHaveTheirSizeUntilTheCacheIsCleared() throws Exception {
        TestEnv.edt(() -> {
            new IconDemo();
            new ThemeDemo();
            JFrame owner = new JFrame();
            new DialogDemo.CustomDialog(owner).dispose();
            owner.dispose();
        });
        IconManager icons = IconManager.getInstance();
        for (IconManager.StatusIcon s : IconManager.StatusIcon.values()) {
            Icon icon = icons.getStatusIcon(s, 24);
            assertEquals(24, icon.getIconWidth());
            assertEquals(24, icon.getIconHeight());
        }
        Icon first = icons.getActionIcon(IconManager.ActionIcon.ADD, 16);
        // assertSame needs the identical object, so a second lookup with the same icon and size
        // must return the cached instance.
        assertSame(first, icons.getActionIcon(IconManager.ActionIcon.ADD, 16));
        icons.clearCache();
        assertNotSame(first, icons.getActionIcon(IconManager.ActionIcon.ADD, 16));
    }
}
