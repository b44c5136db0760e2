package util.api;

/**
 * Listener interface for User Interface interactions during API communication.
 * 
 * <p>Handles UI-related callbacks during chat message processing,
 * decoupling the API layer from the user interface components.</p>
 * 
 */
public interface ApiClientUIListener {
    /**
     * Notifies the UI about new messages in the conversation.
     * 
     * @param contentToShow The message content to be displayed in the UI.
     */
    void displayUpdate(String sender, String contentToShow, int requestId, boolean isComment, String timestamp);

    /**
     * Resets the user input field to its initial state.
     */
    void resetInputField();

    /**
     * Activates the waiting state in the user interface.
     */
    void showWaitingState();

    /**
     * Deactivates the waiting state in the user interface.
     */
    void hideWaitingState();
}
