/*
 * Loads players from the game statistics database and turns each usable entry into a sorted list
 * of options, each pairing its nickname with a display label. Entries that are null or have a
 * blank nickname are skipped. Loading never throws: a missing DAO gives an empty list, and any
 * exception is logged and the list filled up to that point is returned. findByNickname then
 * searches such a list for a nickname.
 */
package model.agent.config;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import model.DbGameStats;
import model.sqlite.SpielerEntity;
import model.sqlite.SpielerEntityImpl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides helper methods for loading players from the database.
 */
public final class AgentReportPlayerProvider {

    /**
     * Logs under the fixed name GAMESTATS, not the class name, so these messages share a logger
     * with other game statistics code.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("GAMESTATS");

    public List<PlayerOption> loadPlayers() {
        List<PlayerOption> players = new ArrayList<>();
        try {
            SpielerEntityImpl dao = DbGameStats.getInstance().getSpielerEntityDAO();
            if (dao == null) {
                LOGGER.warn("SpielerEntityDAO nicht verf\u00fcgbar - verwende leere Spielerliste");
                return players;
            }
            for (SpielerEntity spieler : dao.getAllEntries()) {
                if (spieler == null) {
                    continue;
                }
                String nickname = spieler.getNickname();
                // Blank nicknames are dropped because the nickname is the key that findByNickname
                // matches on.
                if (nickname == null || nickname.trim().isEmpty()) {
                    continue;
                }
                String display = buildDisplayName(spieler);
                // The untrimmed nickname is stored as the key, while the label built from it uses
                // the trimmed form.
                players.add(new PlayerOption(nickname, display));
            }
            // Sorting by label ignoring case means that, for example, "anna" and "Bert" keep that
            // order regardless of capitalisation.
            players.sort(Comparator.comparing(PlayerOption::getDisplayLabel, String.CASE_INSENSITIVE_ORDER));
        } catch (Exception ex) {
            LOGGER.error("Konnte Spieler nicht laden", ex);
        }
        return players;
    }

    /**
     * Joins the trimmed nickname, the first name and the surname in parentheses, skipping blank
     * parts; for example nickname "Max", first name "Anna" and surname "Berg" give "Max Anna
     * (Berg)", and nickname alone gives "Max".
     */
    private String buildDisplayName(SpielerEntity spieler) {
        StringBuilder builder = new StringBuilder();
        if (spieler.getNickname() != null) {
            builder.append(spieler.getNickname().trim());
        }
        if (spieler.getVorname() != null && !spieler.getVorname().trim().isEmpty()) {
            if (builder.length() > 0) {
                builder.append(" ");
            }
            builder.append(spieler.getVorname().trim());
        }
        if (spieler.getName() != null && !spieler.getName().trim().isEmpty()) {
            builder.append(" (").append(spieler.getName().trim()).append(")");
        }
        return builder.toString();
    }

    /**
     * Returns the first option whose nickname equals the given one ignoring case; a null nickname
     * gives empty, and options and their nicknames must not be null.
     */
    public Optional<PlayerOption> findByNickname(List<PlayerOption> options, String nickname) {
        if (nickname == null) {
            return Optional.empty();
        }
        for (PlayerOption option : options) {
            if (option.getNickname().equalsIgnoreCase(nickname)) {
                return Optional.of(option);
            }
        }
        return Optional.empty();
    }

    /**
     * Immutable pair of lookup key and label; toString returns the label, so a list widget showing
     * these objects displays the label.
     */
    public static final class PlayerOption {
        private final String nickname;
        private final String displayLabel;

        public PlayerOption(String nickname, String displayLabel) {
            this.nickname = nickname;
            this.displayLabel = displayLabel;
        }

        public String getNickname() {
            return nickname;
        }

        public String getDisplayLabel() {
            return displayLabel;
        }

        @Override
        public String toString() {
            return displayLabel;
        }
    }
}
