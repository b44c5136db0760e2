/*
 * Holds the fields of a game being entered by voice. Each new session resets them to their
 * defaults and greets the user through OpenAITTS. Until resetState runs, the fields hold empty
 * strings rather than the reset defaults.
 */
package util;

import util.ai.OpenAITTS;

public class VoiceSpielErfassung {

    private String spielnummer = "";
    private String spieltyp = "";
    private String spieler1 = "";
    private String spieler2 = "";
    private String spielerwert = "";
    private String boecke = "";

    public void voiceSpielErfassung() {
        // Reset comes first, so the state is cleared even when speech output fails below.
        resetState(); // Zustand vor jedem Sprachbefehl zurücksetzen
        try {
            OpenAITTS tts = new OpenAITTS();
            if (tts.isAvailable()) {
                tts.speak("Hallo, ich bin bereit. Bitte nenne die Spielnummer.");
            } else {
                // An unavailable engine or any exception is only reported on stderr, and the
                // method returns normally.
                System.err.println("TTS Engine not available in VoiceSpielErfassung.");
            }
        } catch (Exception e) {
            System.err.println("Error initializing or using TTS in VoiceSpielErfassung: " + e.getMessage());
            e.printStackTrace();
        }
    }

    public void resetState() {
        // After a reset only spielnummer and spieltyp are non-empty.
        spielnummer = "1"; // Start mit Spiel 1
        spieltyp = "normal"; // Standard-Spieltyp
        spieler1 = "";
        spieler2 = "";
        spielerwert = "";
        boecke = "";
    }

    // Getters
        public String getSpielnummer() { return spielnummer; }
        public String getSpieltyp() { return spieltyp; }
        public String getSpieler1() { return spieler1; }
        public String getSpieler2() { return spieler2; }    public String getSpielerwert() { return spielerwert; }
    public String getBoecke() { return boecke; }
}
