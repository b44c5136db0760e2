package view;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Toolkit;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import lombok.Getter;

import util.api.ApiClientUIListener;
import util.api.DokoApiClient;
import util.ui.ResolutionManager;

/**
 * A dedicated GUI panel for interacting with the Doko API.
 * It receives user input and displays responses and status updates from an
 * external DokoApiClient component. This panel does NOT handle API communication itself,
 * only UI presentation. It implements ApiClientUIListener to receive updates.
 */
public class DokoApiPanel extends JPanel implements ApiClientUIListener {

    /**
     * Listener methods can be called from any thread. Each one hands its Swing work to the event
     * thread through invokeLater.
     */
    private static final long serialVersionUID = 1L;

    private JTextPane textPane;
    @Getter private JTextField inputField;
    private JScrollPane scrollPane;
    private JButton clearButton;

    // Reference to the actual API client/logic component
    private final DokoApiClient apiClientLogic;

    private final String cssStyles;
    private final int systemResolution;

    /**
     * Constructs the DokoApiPanel.
     * It orchestrates the UI and connects input to and output from the provided
     * DokoApiClient instance.
     *
     * @param apiClientLogic The instance of the DokoApiClient that handles the logic.
     */
    public DokoApiPanel(DokoApiClient apiClientLogic) {
        // A null client is rejected before this panel registers itself as its listener.
        if (apiClientLogic == null) {
            throw new IllegalArgumentException("DokoApiClient logic cannot be null.");
        }
        this.apiClientLogic = apiClientLogic;
        // Register this panel as a listener for UI updates from the API client
        this.apiClientLogic.addUIListener(this);

        // The HTML body width is the screen width minus 50. On a 1920-pixel screen that gives
        // 1870.
        this.systemResolution = Toolkit.getDefaultToolkit().getScreenSize().width;
        this.cssStyles =
            "<style>" +
            "body { font-family: Arial; font-size: 16px; word-wrap: break-word; width:" + (systemResolution - 50) + "; overflow-wrap: break-word; }" +
            "</style>";

        initializeUI();
    }

    /**
     * Initializes the user interface components of the panel.
     */
    private void initializeUI() {
        this.setLayout(new BorderLayout());

        // Clear button at the top
        clearButton = new JButton("Ausgabefenster und Kontext löschen");
        clearButton.addActionListener(e -> clearChatWindow());
        this.add(clearButton, BorderLayout.NORTH);

        // Text pane for displaying the conversation
        textPane = new JTextPane();
        textPane.setContentType("text/html");
        textPane.setEditable(false);
        // Every document change schedules a scroll to the bottom, including the full setText in
        // displayUpdate.
        textPane.getDocument().addDocumentListener(new DocumentListener() {
            @Override public void insertUpdate(DocumentEvent e) { scrollToBottom(); }
            @Override public void removeUpdate(DocumentEvent e) { scrollToBottom(); }
            @Override public void changedUpdate(DocumentEvent e) { scrollToBottom(); }
        });

        scrollPane = new JScrollPane(textPane);
        scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        this.add(scrollPane, BorderLayout.CENTER);

        // Input field at the bottom
        JPanel inputPanel = new JPanel(new BorderLayout());
        inputField = new JTextField();
        int fontSize = getInputFieldFontSize();
        inputField.setFont(new Font("Arial", Font.PLAIN, fontSize));
        inputField.addActionListener(e -> handleUserInput());
        inputPanel.add(inputField, BorderLayout.CENTER);
        this.add(inputPanel, BorderLayout.SOUTH);
    }

    /**
     * Handles the user submitting a new prompt from the input field.
     * This method delegates the request to the DokoApiClient.
     */
    private void handleUserInput() {
        String userText = inputField.getText();
        // Blank or whitespace-only input sends nothing. The field is not cleared here; the
        // resetInputField callback clears it.
        if (userText == null || userText.trim().isEmpty()) {
            return;
        }
        // Delegate the API call to the client logic.
        // The client will call back via ApiClientUIListener to update the UI.
        apiClientLogic.sendUserRequest(userText);
    }

    /**
     * Clears the chat display and the conversation context in the API Client logic.
     */
    private void clearChatWindow() {
        // This clears the client's conversation as well as the view. resetConversationView clears
        // only the view.
        textPane.setText("");
        inputField.setText("");
        apiClientLogic.clearConversation();
        // Ensure input field is enabled, as clearing should reset its state.
        inputField.setEnabled(true);
        inputField.requestFocus();
    }

    public void resetConversationView() {
        javax.swing.SwingUtilities.invokeLater(() -> {
            textPane.setText("");
            inputField.setText("");
            inputField.setEnabled(true);
            inputField.requestFocusInWindow();
        });
    }

    /**
     * Scrolls the text pane to the bottom.
     */
    private void scrollToBottom() {
        // The scroll is deferred so it runs after the new content has been laid out and the scroll
        // bar maximum has grown.
        javax.swing.SwingUtilities.invokeLater(() -> {
            if (scrollPane != null) {
                JScrollBar vertical = scrollPane.getVerticalScrollBar();
                vertical.setValue(vertical.getMaximum());
                this.repaint();
                this.revalidate();
            }
        });
    }

    // --- Implementation of ApiClientUIListener ---

    @Override
    public void displayUpdate(String sender, String message, int retryCount, boolean isError, String modelName) {
        javax.swing.SwingUtilities.invokeLater(() -> {
            // The whole document is rebuilt on each update. The old body is cut out and the new
            // paragraph is appended to it.
            String currentHtml = textPane.getText();
            String bodyContent = "";
            if (currentHtml != null) {
                // If "<body>" is missing, indexOf gives -1 and the start becomes 5. That is below
                // 6, so the test on the next line rejects it and the old content is dropped.
                int bodyStartIndex = currentHtml.indexOf("<body>") + "<body>".length();
                int bodyEndIndex = currentHtml.indexOf("</body>");
                if (bodyStartIndex >= "<body>".length() && bodyEndIndex > bodyStartIndex) {
                    bodyContent = currentHtml.substring(bodyStartIndex, bodyEndIndex);
                }
            }
    
            StringBuilder newBodyContent = new StringBuilder();
    
            // Füge den Benutzer-Text nur hinzu, wenn es Eingabe vom Benutzer ist und nicht System/Hi
            if (sender != null && !sender.equals("System") && !sender.equals("Hi")) {
                newBodyContent.append("<p><strong><font color=\"blue\">Du:</font></strong> ");
                newBodyContent.append("<font color=\"blue\">").append(escapeHtml(sender)).append("</font>");
                newBodyContent.append("</p>");
            }
    
            // KI-Antwort in einem neuen Absatz anzeigen
            String avatarUrl = "https://images.example/avatar.png";
            newBodyContent.append("<p><img src='")
                          .append(avatarUrl)
                          .append("' width='30' height='40' style='vertical-align:middle;' /> <strong>&nbsp;&nbsp;KI-Uwe");
            // The retry count is shown in parentheses only when it is above zero.
            if (retryCount > 0) {
                 newBodyContent.append(" (").append(retryCount).append(")");
            }
            newBodyContent.append("</strong>");
            if (modelName != null && !modelName.trim().isEmpty()) {
                newBodyContent.append(" <span style='color:#888;font-size:12px;'>(Modell: ")
                              .append(escapeHtml(modelName.trim()))
                              .append(")</span>");
            }
            newBodyContent.append(": ");
    
            // The message is escaped in both branches. An error only adds the red colour.
            if (isError) {
                newBodyContent.append("<font color=\"red\">").append(escapeHtml(message)).append("</font>");
            } else {
                newBodyContent.append(escapeHtml(message));
            }
            newBodyContent.append("</p>");
    
            // The head and the styles are written again each time, because setText replaces the
            // whole document.
            String newHtml = "<html><head>" + cssStyles + "</head><body>" + bodyContent + newBodyContent.toString() + "</body></html>";
            textPane.setText(newHtml);
            scrollToBottom();
        });
    }

    /**
     * Null gives "". A newline becomes <br/> and a carriage return is dropped, so CRLF gives a
     * single break. Characters outside printable ASCII become numeric references, so 'ü' becomes
     * &#252; and a tab becomes &#9;.
     */
    private static String escapeHtml(String text) {
        if (text == null) return "";
        StringBuilder out = new StringBuilder(Math.max(16, text.length()));
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '&': out.append("&amp;"); break;
                case '"': out.append("&quot;"); break;
                case '\\': out.append("&#92;"); break;
                case '\n': out.append("<br/>"); break;
                case '\r': /* skip */ break;
                default:
                    if (c >= 0x20 && c <= 0x7E) out.append(c);
                    else out.append("&#").append((int) c).append(';');
            }
        }
        return out.toString();
    }

    @Override
    public void resetInputField() {
        javax.swing.SwingUtilities.invokeLater(() -> {
            inputField.setEnabled(true);
            inputField.setText("");
            inputField.requestFocus();
        });
    }

    @Override
    public void showWaitingState() {
         javax.swing.SwingUtilities.invokeLater(() -> {
            this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            inputField.setEnabled(false); // Disable input during server call
        });
    }

    @Override
    public void hideWaitingState() {
        javax.swing.SwingUtilities.invokeLater(() -> {
            // The input field stays disabled here. Only resetInputField enables it again.
            this.setCursor(Cursor.getDefaultCursor());
            // Input field enabled state is managed by the resetInputField() callback.
        });
    }

    /**
     * Font size depends on the profile: 12 for compact, 28 for UHD, 18 otherwise.
     */
    private int getInputFieldFontSize() {
        ResolutionManager.ResolutionProfile profile = ResolutionManager.getInstance().getCurrentProfile();
        switch (profile) {
        case COMPACT_1600x900: return 12;
        case UHD_3840x2160: return 28;
        default: return 18;
        }
    }
}
