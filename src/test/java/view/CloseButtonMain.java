/*
 * Starts the application in debug mode and gives its window eight seconds to appear. Then, on the
 * Swing event thread, it walks the component tree depth-first and clicks the first button labelled
 * X.
 */
package view;

import java.awt.Component;
import java.awt.Container;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

/** Child program of MainWindowTest: starts the program and clicks the window's X. */
public final class CloseButtonMain {

    public static void main(String[] args) throws Exception {
        controller.Start.main(new String[] { "--debug" });
        Thread.sleep(8000);
        SwingUtilities.invokeLater(() -> click(MainFenster.getInstance()));
    }

    private static void click(Container c) {
        for (Component child : c.getComponents()) {
            if (child instanceof AbstractButton && "X".equals(((AbstractButton) child).getText())) {
                ((AbstractButton) child).doClick();
                // This return ends only this level of the recursion; callers higher up keep
                // scanning their remaining children.
                return;
            }
            if (child instanceof Container) {
                click((Container) child);
            }
        }
    }
}
