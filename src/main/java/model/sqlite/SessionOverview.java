/*
 * Holds summary data for one game session: its identifier, file name, player shortcuts, and
 * created and updated text. The constructor normalises the shortcut list, and the other methods
 * derive a display label from these fields, which toString also returns. Equality and the hash use
 * only the session identifier and the file name.
 */
package model.sqlite;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Container bundling high-level information about a game session.
 */
public final class SessionOverview {

    private final String gameSession;
    private final String fileName;
    private final List<String> playerShortcuts;
    private final String created;
    private final String updated;

    public SessionOverview(String gameSession, String fileName, List<String> playerShortcuts,
                            String created, String updated) {
        this.gameSession = gameSession;
        this.fileName = fileName;
        // Builds a new list: nulls and blanks are dropped, entries are trimmed, and duplicates
        // keep their first position; for example [" AB", "AB", null, "", "CD "] becomes [AB, CD].
        // A null input gives an empty list.
        List<String> shortcuts = new ArrayList<>();
        if (playerShortcuts != null) {
            for (String shortcut : playerShortcuts) {
                if (shortcut == null) {
                    continue;
                }
                String trimmed = shortcut.trim();
                if (!trimmed.isEmpty() && !shortcuts.contains(trimmed)) {
                    shortcuts.add(trimmed);
                }
            }
        }
        // The list is wrapped as unmodifiable, so callers cannot change the shortcuts through the
        // getter.
        this.playerShortcuts = Collections.unmodifiableList(shortcuts);
        this.created = created;
        this.updated = updated;
    }

    public String getGameSession() {
        return gameSession;
    }

    public String getFileName() {
        return fileName;
    }

    public List<String> getPlayerShortcuts() {
        return playerShortcuts;
    }

    public String getCreated() {
        return created;
    }

    public String getUpdated() {
        return updated;
    }

    /**
     * Prefers the trimmed file name, falls back to the session identifier, and strips a ".csv"
     * suffix ignoring case, so "Game1.CSV" gives "Game1"; the result is never null.
     */
    public String getBaseFileName() {
        String candidate = fileName != null ? fileName.trim() : "";
        if (candidate.isEmpty() && gameSession != null) {
            candidate = gameSession.trim();
        }
        if (!candidate.isEmpty() && candidate.toLowerCase(Locale.ROOT).endsWith(".csv")) {
            candidate = candidate.substring(0, candidate.length() - 4);
        }
        return candidate;
    }

    public String buildDisplayLabel() {
        String base = getBaseFileName();
        // This catches a file name that is only ".csv", which strips to empty even when a session
        // identifier exists.
        if (base.isEmpty() && gameSession != null) {
            base = gameSession.trim();
        }
        if (base.isEmpty()) {
            base = "Session";
        }
        if (playerShortcuts.isEmpty()) {
            return base;
        }
        // For example, base "Game1" with shortcuts [AB, CD] gives "Game1 [AB, CD]".
        return base + " [" + String.join(", ", playerShortcuts) + "]";
    }

    @Override
    public String toString() {
        return buildDisplayLabel();
    }

    @Override
    public int hashCode() {
        // Matches equals: shortcuts and timestamps are ignored, so two overviews that differ only
        // in those fields are equal.
        return Objects.hash(gameSession, fileName);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        SessionOverview other = (SessionOverview) obj;
        return Objects.equals(gameSession, other.gameSession) && Objects.equals(fileName, other.fileName);
    }
}
