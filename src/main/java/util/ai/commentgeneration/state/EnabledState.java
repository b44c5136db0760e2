/*
 * On state of the commenter: each game change calls processGameChange on the commenter. toggle
 * returns a new DisabledState, while ensureEnabled returns this same instance.
 */
package util.ai.commentgeneration.state;

import util.ai.commentgeneration.AIGameCommenter;

/**
 * Kommentare eingeschaltet: Spielaenderungen werden analysiert.
 */
public class EnabledState implements CommentState {

    @Override
    public CommentState toggle(AIGameCommenter commenter) {
        return new DisabledState();
    }

    @Override
    public void notifyGameChange(AIGameCommenter commenter) {
        commenter.processGameChange();
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public CommentState ensureEnabled(AIGameCommenter commenter) {
        return this;
    }
}
