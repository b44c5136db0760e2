/*
 * Installs a replacement for System.out that drops console messages containing any of a fixed set
 * of keywords. install wraps the current stream at most once, and the wrapper checks each print or
 * println of a String or Object against the keywords, passing only non-matching text on to the
 * wrapped stream.
 */
package util.logging;

import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public final class ConsoleSilencer {

    /**
     * A message is dropped if it contains any entry anywhere, case-sensitively, so "[x] DEBUG: y"
     * is suppressed just like "DEBUG: y".
     */
    private static final Set<String> FILTER_KEYWORDS = new HashSet<>(Arrays.asList(
            "DEBUG:",
            "DEBUG ",
            "FTPSUpload-Objekt",
            "forceUpdateLayout",
            "forceColumnWidthScaling",
            "UI-Refresh",
            "SKALIERUNGS-TEST",
            "Verz\u00f6gertes UI-Reload",
            "Verz\u00c3\u00b6gertes UI-Reload",
            "Theme erfolgreich neu geladen",
            "Spielerbild ")
    );

    private ConsoleSilencer() {
        // Utility-Klasse
    }

    public static void install() {
        PrintStream current = System.out;
        // Skips wrapping when the filter is already installed, so repeated calls never stack
        // wrappers around each other.
        if (current instanceof FilteringPrintStream) {
            return;
        }

        PrintStream filtered = new FilteringPrintStream(current);
        System.setOut(filtered);
    }

    private static final class FilteringPrintStream extends PrintStream {

        private final PrintStream delegate;

        FilteringPrintStream(PrintStream delegate) {
            // Autoflush is on; overloads not overridden below, such as println(int) or printf,
            // write through this superclass stream straight to the delegate without any filtering.
            super(delegate, true);
            this.delegate = delegate;
        }

        private boolean shouldFilter(String message) {
            // A null message is never filtered, so print(String) with null still reaches the
            // delegate.
            if (message == null) {
                return false;
            }

            String trimmed = message.trim();
            for (String keyword : FILTER_KEYWORDS) {
                if (trimmed.startsWith(keyword) || trimmed.contains(keyword)) {
                    return true;
                }
            }
            return false;
        }

        private void printFiltered(String message, boolean newline) {
            if (shouldFilter(message)) {
                return;
            }

            if (newline) {
                delegate.println(message);
            } else {
                delegate.print(message);
            }
        }

        @Override
        public void println(String x) {
            printFiltered(x, true);
        }

        @Override
        public void println(Object x) {
            printFiltered(String.valueOf(x), true);
        }

        @Override
        public void print(String s) {
            printFiltered(s, false);
        }

        @Override
        public void print(Object obj) {
            printFiltered(String.valueOf(obj), false);
        }
    }
}
