/*
 * Builds the chat view: a summary line for the active report at the top, a scrolling column of
 * message bubbles in the middle, and a question box with a send button and status line at the
 * bottom. A typed question is added as a user bubble and input is disabled. The controller's
 * callbacks later add the agent's answer card or an error bubble and re-enable input. Every
 * message type goes through addMessagePanel, which stacks it below the previous one and scrolls to
 * it, and all displayed text is HTML-escaped before it is placed in HTML-rendered labels.
 */
package view.agent.chat;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * Panel, das die dialogorientierte Auswertung von Statistiken ermöglicht.
 */
public final class StatisticsChatPanel extends JPanel {

    private final StatisticsChatController controller;
    private final JPanel conversationPanel;
    private final JScrollPane conversationScroll;
    private final JTextArea inputArea;
    private final JButton sendButton;
    private final JLabel statusLabel;
    private final JLabel filterSummaryLabel;

    public StatisticsChatPanel(StatisticsChatController controller) {
        super(new BorderLayout(5, 5));
       this.controller = controller;

       this.filterSummaryLabel = new JLabel();
               filterSummaryLabel.setBorder(new EmptyBorder(0, 0, 5, 0));
               filterSummaryLabel.setText("Noch kein Agent-Report ausgewählt.");

               this.conversationPanel = new JPanel();
       // A vertical BoxLayout stacks each message wrapper below the previous one in the order it
       // was added.
       conversationPanel.setLayout(new BoxLayout(conversationPanel, BoxLayout.Y_AXIS));
       conversationPanel.setBorder(new EmptyBorder(10, 10, 10, 10));

       this.conversationScroll = new JScrollPane(conversationPanel);
       conversationScroll.setBorder(new EmptyBorder(0, 0, 0, 0));

               this.inputArea = new JTextArea(3, 20);
               inputArea.setLineWrap(true);
               inputArea.setWrapStyleWord(true);

       this.sendButton = new JButton("Frage senden");
       sendButton.addActionListener(e -> submitQuestion());

       // A single space instead of empty text keeps a line's height for the status label, so the
       // layout does not shift when a status message appears.
       this.statusLabel = new JLabel(" ");
               statusLabel.setBorder(new EmptyBorder(5, 0, 0, 0));
               statusLabel.setForeground(new Color(90, 90, 90));

               JPanel inputPanel = new JPanel(new BorderLayout(5, 5));
               inputPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
       inputPanel.add(new JScrollPane(inputArea), BorderLayout.CENTER);
       JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
       buttonPanel.add(sendButton);
       inputPanel.add(buttonPanel, BorderLayout.SOUTH);

       JPanel summaryPanel = new JPanel(new BorderLayout());
       summaryPanel.setBorder(new EmptyBorder(10, 10, 0, 10));
               summaryPanel.add(filterSummaryLabel, BorderLayout.CENTER);

               JPanel southPanel = new JPanel(new BorderLayout());
       southPanel.add(inputPanel, BorderLayout.CENTER);
       southPanel.add(statusLabel, BorderLayout.SOUTH);

               add(summaryPanel, BorderLayout.NORTH);
               add(conversationScroll, BorderLayout.CENTER);
               add(southPanel, BorderLayout.SOUTH);

               // Shown once at construction, before any dataset has been chosen.
               appendSystemMessage("Wähle einen Agent-Report aus und stelle dann Fragen zu den darin enthaltenen Statistiken.");
       }

       /**
        * Aktualisiert die Zusammenfassung von Report-Zeitraum und Spielern.
        */
       public void updateSummary(StatisticsDataset dataset) {
               if (dataset == null) {
                       filterSummaryLabel.setText("Noch kein Agent-Report ausgewählt.");
                       return;
               }

               // Duplicate display names are dropped, keeping the order in which each name first
               // appears.
               List<String> selectedPlayers = new ArrayList<>();
               for (StatisticsDataset.PlayerStats stats : dataset.getPlayers()) {
                       if (!selectedPlayers.contains(stats.getDisplayName())) {
                               selectedPlayers.add(stats.getDisplayName());
                       }
               }

               // At most three names are listed. With five distinct names A to E the text becomes
               // "A, B, C +2 weitere", with three or fewer all are joined, and with none it reads
               // "Keine Auswahl".
               String playersText = selectedPlayers.isEmpty() ? "Keine Auswahl" :
                               (selectedPlayers.size() > 3 ? String.join(", ", selectedPlayers.subList(0, 3))
                                               + String.format(Locale.GERMANY, " +%d weitere", selectedPlayers.size() - 3)
                                               : String.join(", ", selectedPlayers));

               // The dates are inserted through %s, so their format comes from the dataset's date
               // values and not from the German locale.
               filterSummaryLabel.setText(String.format(Locale.GERMANY,
                               "Report-Zeitraum: %s bis %s | Spieler: %s",
                               dataset.getStartDate(), dataset.getEndDate(), playersText));
       }

       /**
        * Reagiert auf neue Datensätze und informiert den Nutzer.
        */
       public void showDatasetLoadedMessage(StatisticsDataset dataset) {
               if (dataset == null) {
                       appendSystemMessage("Es ist kein Report aktiv. Wähle links einen Agent-Report aus.");
                       return;
               }

               // Unlike updateSummary, names are not deduplicated here, and the loop stops after
               // the first three players in dataset order.
               List<String> players = new ArrayList<>();
               for (StatisticsDataset.PlayerStats stats : dataset.getPlayers()) {
                       // Locale.GERMANY gives a decimal comma, so a score of 1.5 is shown as
                       // "Score 1,50".
                       players.add(String.format(Locale.GERMANY, "%s (Score %.2f)", stats.getDisplayName(), stats.getPlacementScore()));
                       if (players.size() == 3) {
                               break;
                       }
               }

               String playerSummary = players.isEmpty() ? "Keine Spielerstatistiken vorhanden" : String.join(", ", players);
               appendSystemMessage(String.format(Locale.GERMANY,
                               "Report geladen: %s bis %s – Fokus auf %s.",
                               dataset.getStartDate(), dataset.getEndDate(), playerSummary));
       }

    private void submitQuestion() {
        // Trimmed so that input made only of spaces or line breaks counts as empty and is rejected
        // without calling the controller.
        String question = inputArea.getText().trim();
        if (question.isEmpty()) {
            statusLabel.setText("Bitte eine Frage eingeben.");
            return;
        }
        // The input is cleared and disabled before the request starts. The button and text area
        // stay disabled until one of the callbacks runs, which keeps a second question from being
        // sent while one is pending.
        inputArea.setText("");
               appendUserMessage(question);
               setInteractionEnabled(false);
               statusLabel.setText("Antwort wird ermittelt...");
               // Both callbacks are invoked from the worker's done method, so they update
               // components on the event thread.
               controller.submitQuestion(question, response -> {
            appendAgentResponse(response);
            setInteractionEnabled(true);
            statusLabel.setText(" ");
        }, error -> {
            // Falls back to the exception's string form when it has no message, so the bubble does
            // not show the text null.
            appendErrorMessage("Fehler: " + (error.getMessage() != null ? error.getMessage() : error));
            setInteractionEnabled(true);
            statusLabel.setText("Anfrage fehlgeschlagen.");
        });
    }

    private void setInteractionEnabled(boolean enabled) {
        sendButton.setEnabled(enabled);
        inputArea.setEnabled(enabled);
    }

    private void appendUserMessage(String message) {
               // User bubbles are blue and right-aligned, system notes are grey and centred, and
               // errors are red and on the left like the agent's answer cards.
               JPanel bubble = createMessageBubble(message, SwingConstants.RIGHT, new Color(33, 150, 243), Color.WHITE);
               addMessagePanel(bubble);
    }

    private void appendAgentResponse(StatisticsChatResponse response) {
               JPanel card = createAgentMessageBubble(response);
               addMessagePanel(card);
    }

       private void appendSystemMessage(String message) {
               JPanel label = createMessageBubble(message, SwingConstants.CENTER, new Color(230, 230, 230), Color.DARK_GRAY);
               addMessagePanel(label);
       }

       private void appendErrorMessage(String message) {
               JPanel label = createMessageBubble(message, SwingConstants.LEFT, new Color(244, 67, 54), Color.WHITE);
               addMessagePanel(label);
       }

    private void addMessagePanel(JPanel panel) {
        // Every message gets its own transparent wrapper with four pixels above and below, which
        // forms the gap between entries in the stack.
        JPanel wrapper = new JPanel(new BorderLayout());
        wrapper.setOpaque(false);
        wrapper.add(panel, BorderLayout.CENTER);
        wrapper.setBorder(new EmptyBorder(4, 0, 4, 0));
        conversationPanel.add(wrapper);
        // revalidate is needed because entries are added after the panel is shown; without it the
        // new entry would not be laid out.
        conversationPanel.revalidate();
        conversationPanel.repaint();
        // Scrolling is deferred until after the pending layout so the scroll bar's maximum already
        // includes the new entry; setting it immediately could stop short of the newest message.
        SwingUtilities.invokeLater(() -> {
            JScrollBar vertical = conversationScroll.getVerticalScrollBar();
            if (vertical != null) {
                vertical.setValue(vertical.getMaximum());
            }
        });
    }

    private JPanel createMessageBubble(String text, int alignment, Color background, Color foreground) {
        JPanel bubble = new JPanel(new BorderLayout());
        bubble.setBackground(background);
        bubble.setBorder(new EmptyBorder(8, 12, 8, 12));
        // The fixed body width makes the HTML label wrap long text at about 280 pixels instead of
        // stretching into one wide line. Escaping keeps text such as "<b>" in a question from
        // being rendered as markup.
        JLabel label = new JLabel(String.format("<html><body style='width:280px;'>%s</body></html>",
                escapeHtml(text)));
        label.setForeground(foreground);
        label.setHorizontalAlignment(alignment);
        bubble.add(label, BorderLayout.CENTER);

        JPanel wrapper = new JPanel(new BorderLayout());
        wrapper.setOpaque(false);
               // RIGHT puts the bubble at its preferred width on the east side and any alignment
               // other than RIGHT or CENTER puts it on the west side, while CENTER stretches it
               // across the whole row.
               if (alignment == SwingConstants.RIGHT) {
                       wrapper.add(bubble, BorderLayout.EAST);
               } else if (alignment == SwingConstants.CENTER) {
                       wrapper.add(bubble, BorderLayout.CENTER);
               } else {
                       wrapper.add(bubble, BorderLayout.WEST);
               }
               wrapper.setBorder(new EmptyBorder(0, 5, 0, 5));
        return wrapper;
    }

    private JPanel createAgentMessageBubble(StatisticsChatResponse response) {
        JPanel card = new JPanel();
        card.setLayout(new BoxLayout(card, BoxLayout.Y_AXIS));
        card.setBackground(new Color(240, 240, 240));
        card.setBorder(new EmptyBorder(10, 14, 10, 14));

        // The summary line is always added; if the response has no summary, the line is bold but
        // empty.
        JLabel summaryLabel = new JLabel("<html><b>" + escapeHtml(response.getSummary()) + "</b></html>");
        summaryLabel.setForeground(Color.DARK_GRAY);
        card.add(summaryLabel);
        card.add(Box.createVerticalStrut(6));

        if (!response.getDetails().isEmpty()) {
            JPanel detailsPanel = new JPanel();
            detailsPanel.setLayout(new GridBagLayout());
            detailsPanel.setOpaque(false);
            // One constraints object is reused for every cell. GridBagLayout copies it on add, so
            // changing gridx and gridy afterwards does not move cells already placed.
            GridBagConstraints gc = new GridBagConstraints();
            gc.gridx = 0;
            gc.gridy = 0;
            gc.insets = new Insets(2, 0, 2, 8);
            gc.anchor = GridBagConstraints.WEST;

            // Each detail fills one row, with its bold label and a colon in column 0 and its value
            // in column 1. Then gridx resets to 0 and gridy advances, so two details occupy rows 0
            // and 1.
            for (StatisticsChatResponse.Detail detail : response.getDetails()) {
                JLabel labelComponent = new JLabel("<html>" + escapeHtml(detail.getLabel()) + ":</html>");
                labelComponent.setFont(labelComponent.getFont().deriveFont(Font.BOLD));
                JLabel valueComponent = new JLabel("<html>" + escapeHtml(detail.getValue()) + "</html>");
                detailsPanel.add(labelComponent, gc);
                gc.gridx = 1;
                detailsPanel.add(valueComponent, gc);
                gc.gridx = 0;
                gc.gridy++;
            }
            card.add(detailsPanel);
            card.add(Box.createVerticalStrut(6));
        }

        Map<String, String> metadata = response.getMetadata();
        // Entries appear one per line in the map's iteration order, each as "key: value" in small
        // grey text. If there are no entries, the label is left out.
        if (metadata != null && !metadata.isEmpty()) {
            StringBuilder meta = new StringBuilder("<html><span style='color:#555555; font-size:10px;'>");
            metadata.forEach((key, value) -> meta
                    .append(escapeHtml(key)).append(": ")
                    .append(escapeHtml(value)).append("<br/>"));
            meta.append("</span></html>");
            JLabel metaLabel = new JLabel(meta.toString());
            card.add(metaLabel);
        }

        JPanel wrapper = new JPanel(new BorderLayout());
        wrapper.setOpaque(false);
        // Anchored west so the answer card sits on the left at its preferred width, opposite the
        // user's bubbles.
        wrapper.add(card, BorderLayout.WEST);
        wrapper.setBorder(new EmptyBorder(0, 5, 0, 5));
        return wrapper;
    }

    /**
     * Returns an empty string for null. The ampersand is replaced first so the entities added
     * after it are not escaped twice. For example, "a<b" becomes "a&amp;lt;b" if the order were
     * reversed, but "a&lt;b" as written.
     */
    private String escapeHtml(String text) {
        if (text == null) {
            return "";
        }
        return text
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }
}
