/*
 * Lists the six events that can trigger a comment, each with a German display name and a
 * default-enabled flag; all six default to enabled. EventDetector adds the other five but never
 * EVERY_GAME.
 */
package util.ai.commentgeneration;

import lombok.Getter;

/**
 * Spielereignisse, die einen Kommentar ausloesen koennen.
 */
@Getter
public enum GameEvent {
    EVERY_GAME("Jedes Spiel", true),
    PLAYER_RIVALRY("Spieler-Rivalität", true),
    PLAYER_NEMESIS("Spieler-Nemesis", true),
    GAME_CHANGING_ROUND("Spielentscheidende Runde", true),
    GAME_RHYTHM("Spielrhythmus", true),
    POINT_DISTRIBUTION("Punkteverteilung", true);

    private final String displayName;
    private final boolean enabledByDefault;

    GameEvent(String displayName, boolean enabledByDefault) {
        this.displayName = displayName;
        this.enabledByDefault = enabledByDefault;
    }
}
