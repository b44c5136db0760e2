package util.ai.tts;

/**
 * Interface describing a Text-To-Speech engine.
 */
public interface TTSEngine {
    /**
     * Speaks the provided text.
     *
     * @param text Text to be spoken.
     * @throws TTSEngineException if speaking fails.
     */
    void speak(String text) throws TTSEngineException;

    /**
     * @return {@code true} if the engine is ready to accept speech requests.
     */
    boolean isAvailable();

    /**
     * Stop any currently active speech. Default implementation does nothing.
     */
    default void stop() {
        // no-op
    }

    /**
     * Exception indicating errors while speaking text.
     */
    class TTSEngineException extends Exception {
        /**
         * Exceptions are Serializable, so a fixed version id keeps serialized forms stable across
         * recompiles.
         */
        private static final long serialVersionUID = 1L;

        public TTSEngineException(String message) {
            super(message);
        }

        /**
         * Keep the underlying failure as the cause so callers can log or inspect what actually
         * went wrong.
         */
        public TTSEngineException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
