/*
 * Off state of the commenter: game changes are dropped. Both toggle and ensureEnabled return a new
 * EnabledState, so the caller must keep the returned state.
 */
package util.ai.commentgeneration.state;

import util.ai.commentgeneration.AIGameCommenter;

/**
 * Kommentare ausgeschaltet: Spielaenderungen werden ignoriert.
 */
public class DisabledState implements CommentState {

    @Override
    public CommentState toggle(AIGameCommenter commenter) {
        return new EnabledState();
    }

    @Override
    public void notifyGameChange(AIGameCommenter commenter) {
        // ausgeschaltet: nichts tun
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public CommentState ensureEnabled(AIGameCommenter commenter) {
        return new EnabledState();
    }
}
