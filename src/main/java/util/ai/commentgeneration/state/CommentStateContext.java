/*
 * Keeps the current comment state and forwards toggle, game-change and enable requests to it
 * together with the shared commenter. Toggle and ensureEnabled replace the held state with
 * whatever state object the call returns, so each state decides its own successor.
 */
package util.ai.commentgeneration.state;

import util.ai.commentgeneration.AIGameCommenter;

/**
 * Context class that manages the comment state and provides access to state behavior
 * 
 */
public class CommentStateContext {
    private CommentState currentState;
    private final AIGameCommenter commenter;

    public CommentStateContext(CommentState initialState, AIGameCommenter commenter) {
        this.currentState = initialState;
        this.commenter = commenter;
    }

    public void toggle() {
        currentState = currentState.toggle(commenter);
    }

    public void notifyGameChange() {
        currentState.notifyGameChange(commenter);
    }

    public boolean isEnabled() {
        return currentState.isEnabled();
    }

    /**
     * Returns true when a switch was attempted because the state was disabled, and false when it
     * was already enabled and is left unchanged.
     */
    public boolean ensureEnabled() {
        if (!currentState.isEnabled()) {
            currentState = currentState.ensureEnabled(commenter);
            return true;
        }

        return false;
    }

    /**
     * A null argument is ignored and the current state is kept.
     */
    public void reset(CommentState initialState) {
        if (initialState != null) {
            this.currentState = initialState;
        }
    }
}
