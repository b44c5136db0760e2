/*
 * Holds the fixed settings of one commenting run: mode, length, active events and the on/off flag.
 * isEventEnabled and isSimpleGameReportMode answer the two questions other code asks of it.
 */
package util.ai.commentgeneration;

import java.util.Collections;
import java.util.Set;

import lombok.Getter;

/**
 * Unveraenderliche Einstellungen eines Kommentierungslaufs.
 */
@Getter
public final class AIConfig {
    private final AIGameCommenter.CommentMode commentMode;
    private final int commentLength;
    private final Set<GameEvent> activeEvents;
    private final boolean enabled;

    public AIConfig(AIGameCommenter.CommentMode commentMode, int commentLength, Set<GameEvent> activeEvents, boolean enabled) {
        this.commentMode = commentMode;
        this.commentLength = commentLength;
        // The wrapper is a read-only view, so later changes to the caller's set still show
        // through. A null set makes unmodifiableSet throw.
        this.activeEvents = Collections.unmodifiableSet(activeEvents);
        this.enabled = enabled;
    }

    public boolean isEventEnabled(GameEvent event) {
        return activeEvents.contains(event);
    }

    public boolean isSimpleGameReportMode() {
        return commentMode == AIGameCommenter.CommentMode.SIMPLE_GAME_REPORT;
    }
}
