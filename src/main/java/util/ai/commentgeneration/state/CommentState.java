package util.ai.commentgeneration.state;

import util.ai.commentgeneration.AIGameCommenter;

/**
 * Zustand des Kommentators (an oder aus).
 */
public interface CommentState {

    /** Liefert den Folgezustand. */
    CommentState toggle(AIGameCommenter commenter);

    void notifyGameChange(AIGameCommenter commenter);

    boolean isEnabled();

    /** Liefert einen eingeschalteten Zustand. */
    CommentState ensureEnabled(AIGameCommenter commenter);
}
