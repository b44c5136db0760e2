/*
 * Console check that opens an AgentRepository, requests the latest reports and prints how many
 * came back. It then prints either hints for an empty result or the titles and creation times of
 * at most five reports. The inner finally closes the repository whether or not the query succeeds.
 * Any SQLException from opening, querying or closing is printed and ends the check without being
 * rethrown.
 */
package model.agent;

import java.sql.SQLException;
import java.util.List;

/** Test für AgentRepository - Prüft ob Reports in der DB vorhanden sind. */
public class AgentRepositoryTest {

    public static void main(String[] args) {
        System.out.println("=== AgentRepository Test ===\n");

        try {
            AgentRepository repo = new AgentRepository();
            try {
            System.out.println("Verbindung zur DB hergestellt.");

            // Hole alle Reports (max. 20)
            List<AgentReport> latest = repo.getLatestReports(20);

            System.out.println("Anzahl Reports in DB: " + latest.size());

            if (latest.isEmpty()) {
                System.out.println("\n? KEINE REPORTS GEFUNDEN!");
                System.out.println("Das erklärt, warum im UI nur 'Moment bitte' erscheint.");
                System.out.println("\nLösung:");
                System.out.println("1. Führe den Agent aus mit: run_agent_test.bat");
                System.out.println("2. Oder warte auf die aktuelle Agent-Ausführung");
                System.out.println("3. Danach 'Aktualisieren' Button im UI klicken");
            } else {
                System.out.println("\n✓ Reports gefunden:");
                // Math.min caps the listing at five even when more reports are returned.
                for (int i = 0; i < Math.min(5, latest.size()); i++) {
                    AgentReport r = latest.get(i);
                    System.out.println("  " + (i+1) + ". " + r.getTitle() +
                        " (" + r.getCreatedAt() + ")");
                }
            }

            } finally {
                repo.close();
            }

        } catch (SQLException e) {
            System.err.println("FEHLER: " + e.getMessage());
            e.printStackTrace();
        }

        System.out.println("\n=== Test abgeschlossen ===");
    }
}
