/*
 * Runs an FTP environment check on a SwingWorker and streams its progress lines into a read-only
 * monospaced text area. The two action buttons start the same run, one read-only and one with both
 * create and writeTest switched on, and both stay disabled until the worker finishes. A successful
 * run stores its rendered text, which alone enables saving it as a UTF-8 file, and each new run
 * clears that text first. open shows the dialog only when an admin configuration exists.
 */
package view;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import net.miginfocom.swing.MigLayout;

import util.ftp.FtpEnvironmentCheck;
import util.ui.GameStatsDialog;

/**
 * Fenster fuer die FTP-Umgebungspruefung. Ein Start prueft nur
 * (Anmeldung, Anlegbarkeit der Verzeichnisse, wessen Rechte wirken wie
 * weit), Fehlendes legt <b>Struktur anlegen</b> gezielt an.
 */
public class FtpEnvironmentDialog extends GameStatsDialog {

	private static final long serialVersionUID = 1L;
	private JTextArea output;
    private JButton startButton;
    private JButton createButton;
    private JButton saveButton;

    /** Aufnahme des letzten Laufs, zum Ablegen. */
    private String lastRendered = "";

    public FtpEnvironmentDialog(java.awt.Frame owner) {
        super(owner, "FTP-Umgebung pruefen", false, 900, 620);
    }

    @Override
    protected JPanel createContentPanel() {
        // One growing column and two rows, where only the second row grows, so the text area takes
        // all remaining height below the buttons.
        JPanel panel = new JPanel(new MigLayout(theme.createMigLayoutConstraints("fill"), "[grow]", "[][grow]"));

        // The empty panel added in the last, growing column pushes the three buttons to the left
        // edge.
        JPanel buttons = new JPanel(new MigLayout(theme.createMigLayoutConstraints("fillx"), "[button][button][button][grow]", "[]"));
        startButton = new JButton("Pruefen (nur lesend)");
        startButton.addActionListener(e -> runCheck(false));
        createButton = new JButton("Struktur anlegen");
        createButton.addActionListener(e -> runCheck(true));
        saveButton = new JButton("Aufnahme speichern");
        saveButton.setEnabled(false);
        saveButton.addActionListener(e -> saveReport());
        buttons.add(startButton);
        buttons.add(createButton);
        buttons.add(saveButton);
        buttons.add(new JPanel(), "grow");

        output = new JTextArea();
        output.setEditable(false);
        output.setLineWrap(false);
        java.awt.Font mono = output.getFont();
        // Keeps the default font's style and size but switches to Monospaced, so column-aligned
        // report lines stay aligned.
        output.setFont(new java.awt.Font("Monospaced", mono.getStyle(), mono.getSize()));
        output.setText("""
                Noch nichts geprueft.

                "Pruefen" meldet sich als doko, dokoAdmin und honeypot an und stellt fest,
                was jeder Benutzer sieht und darf. Es wird dabei nichts veraendert.

                "Struktur anlegen" ergaenzt fehlende Verzeichnisse und prueft mit einem
                Schreibtest, ob sich in /Incoming und /Outgoing schreiben laesst. Der Test
                laeuft auch dann, wenn nichts fehlt; er legt ein Verzeichnis an und entfernt
                es sofort wieder. Beides setzt einen Benutzer voraus, dessen Freigabe die
                betroffene Ebene umfasst, in der Regel dokoAdmin.""");
        JScrollPane scroll = new JScrollPane(output);
        scroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

        panel.add(buttons, "growx, wrap");
        panel.add(scroll, "grow");
        return panel;
    }

    private void runCheck(boolean create) {
        // Buttons are disabled before anything else so a second click cannot start a parallel run,
        // and the old snapshot is dropped so Save cannot write the previous run's report.
        setButtonsEnabled(false);
        discardSnapshot();
        output.setText("");
        statusLabel.setText(create ? "Lege fehlende Verzeichnisse an und teste das Schreiben ..."
                : "Pruefe ...");

        FtpEnvironmentCheck.Options options = new FtpEnvironmentCheck.Options();
        options.create = create;
        // The write test is tied to create, so the read-only check never writes on the server.
        options.writeTest = create;

        new SwingWorker<FtpEnvironmentCheck.Result, String>() {
            @Override
            protected FtpEnvironmentCheck.Result doInBackground() {
                // publish is handed in as the line callback; lines arrive in batches in process on
                // the event thread.
                return FtpEnvironmentCheck.run(options, this::publish);
            }

            @Override
            protected void process(List<String> lines) {
                for (String line : lines) {
                    output.append(line);
                    output.append("\n");
                }
                // Moving the caret to the document end keeps the newest line in view.
                output.setCaretPosition(output.getDocument().getLength());
            }

            @Override
            protected void done() {
                try {
                    // get rethrows a failure from doInBackground wrapped in an ExecutionException,
                    // so the shown message is the wrapper's. On failure lastRendered stays empty
                    // and Save stays disabled.
                    FtpEnvironmentCheck.Result result = get();
                    lastRendered = result.rendered;
                    saveButton.setEnabled(true);
                    statusLabel.setText("Fertig.");
                } catch (Exception e) {
                    output.append("\nFehler: " + e.getMessage() + "\n");
                    statusLabel.setText("Mit Fehler beendet.");
                }
                // Runs on both the success and the failure path, so the buttons always come back.
                setButtonsEnabled(true);
            }
        }.execute();
    }

    private void saveReport() {
        JFileChooser chooser = new JFileChooser();
        chooser.setSelectedFile(new java.io.File(
                "ftp_umgebung_" + java.time.LocalDate.now() + ".txt"));
        if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        java.io.File file = chooser.getSelectedFile();
        // FileOutputStream overwrites an existing file without asking; try-with-resources closes
        // the writer on both paths.
        try (java.io.Writer out = new OutputStreamWriter(
                new FileOutputStream(file), StandardCharsets.UTF_8)) {
            out.write(lastRendered);
            statusLabel.setText("Aufnahme geschrieben: " + file.getAbsolutePath());
        } catch (IOException e) {
            statusLabel.setText("Konnte nicht schreiben: " + e.getMessage());
        }
    }

    /** Aufnahmen gelten nur fuer den Lauf, in dem sie entstanden sind. */
    private void discardSnapshot() {
        lastRendered = "";
        saveButton.setEnabled(false);
    }

    private void setButtonsEnabled(boolean enabled) {
        startButton.setEnabled(enabled);
        createButton.setEnabled(enabled);
    }

    /** Oeffnet das Fenster nur, wenn die Admin-Konfiguration vorhanden ist. */
    public static void open(java.awt.Frame owner) {
        // Without admin configuration nothing is shown and no message is given.
        if (!FtpEnvironmentCheck.isAdminConfigured()) {
            return;
        }
        // The dialog is built and shown on the event thread, whichever thread calls open.
        SwingUtilities.invokeLater(() -> new FtpEnvironmentDialog(owner).setVisible(true));
    }

    @Override
    protected void onOkButtonClicked() {
        dispose();
    }
}
