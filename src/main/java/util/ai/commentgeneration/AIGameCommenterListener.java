package util.ai.commentgeneration;

/**
 * Wird ueber Zustandswechsel des AIGameCommenter informiert.
 */
public interface AIGameCommenterListener {

    void onCommenterStateChanged(boolean enabled);

    void onCommenterTimerStateChanged(boolean running);

    void onCommentModeChanged(String modeDisplayName);
}
