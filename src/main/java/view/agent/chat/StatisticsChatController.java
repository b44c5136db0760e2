/*
 * Forwards chat questions to a StatisticsChatService and records every question that gets an
 * answer. updateDataset and clearDataset pass straight through to the service. submitQuestion runs
 * the service call on a SwingWorker background thread and returns the result or the failure
 * through callbacks on the Swing event thread. The history list is shared between those worker
 * threads and callers of getHistory.
 */
package view.agent.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javax.swing.SwingWorker;

/**
 * Steuert Nutzeranfragen an den Konversationsagenten.
 */
public final class StatisticsChatController {

    private final StatisticsChatService chatService;
    /**
     * Copy-on-write lets the worker thread append while the event thread copies or iterates the
     * list without a ConcurrentModificationException.
     */
    private final List<ChatHistoryEntry> history = new CopyOnWriteArrayList<>();

    public StatisticsChatController() {
                this.chatService = new StatisticsChatService();
    }

    /**
     * Trägt den aktuellen Datensatz in den Dienst ein.
     */
    public void updateDataset(StatisticsDataset dataset)
       {
               chatService.updateDataset(dataset);
       }

    public void clearDataset()
       {
               chatService.clearDataset();
       }

    public List<ChatHistoryEntry> getHistory()
       {
               // Returns a snapshot, so answers that arrive later do not appear in it and changes
               // to it do not touch the history.
               return new ArrayList<>(history);
       }

    /**
     * Übergibt eine Nutzerfrage im Hintergrund an den Agenten und meldet das Ergebnis über die Callbacks.
     */
    public void submitQuestion(String question, Consumer<StatisticsChatResponse> onSuccess, Consumer<Exception> onError)
       {
               // Each call creates its own worker, so several questions can be in flight at once
               // and their entries are appended as each answer returns, not in submission order.
               new SwingWorker<StatisticsChatResponse, Void>() {

                       @Override
                       protected StatisticsChatResponse doInBackground() throws Exception {
                               StatisticsChatResponse response = chatService.answerQuestion(question);
                               // Reached only if answerQuestion returned normally, so failed
                               // questions are not recorded.
                               history.add(new ChatHistoryEntry(question, response));
                               return response;
                       }

                       @Override
                       protected void done() {
                               try {
                                       // get() runs on the event thread after the background work
                                       // ends, and a failure in doInBackground comes back wrapped
                                       // in an ExecutionException, which is what onError receives.
                                       // Either callback may be null and is then skipped.
                                       StatisticsChatResponse response = get();
                                       if (onSuccess != null) {
                                               onSuccess.accept(response);
                                       }
                               } catch (Exception e) {
                                       if (onError != null) {
                                               onError.accept(e);
                                       }
                               }
                       }
               }.execute();
       }

       /**
        * Speichert einen einzelnen Eintrag im Chatverlauf.
        */
       public static final class ChatHistoryEntry
       {
               private final String question;
               private final StatisticsChatResponse response;

               public ChatHistoryEntry(String question, StatisticsChatResponse response) {
                       this.question = question;
                       this.response = response;
               }

               public String getQuestion() {
                       return question;
               }

               public StatisticsChatResponse getResponse() {
                       return response;
               }
       }
}
