/*
 * Static helpers for the placement view: one pulls the text of the first non-empty centered div
 * out of markup, the other picks the icon string for a player from the game type, table size,
 * placement, winner marks and who deals.
 */
package util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import view.Platzierung;

public final class PlatzierungLogic {


    /**
     * Case-insensitive and non-greedy. Because "." does not cross line breaks, multi-line div
     * content is not matched, and the text is not trimmed. For "<div align='center'></div><div
     * align=\"center\">X</div>" the empty first match is skipped and "X" is returned; with no
     * non-empty match the result is "".
     */
    public static String extractPlayername(String input) {
        String result = "";
            Pattern pattern = Pattern.compile("(?i)<div\\s+align=['\"]center['\"][^>]*>(.*?)</div>");
            Matcher matcher = pattern.matcher(input);
            while (matcher.find()) {
                result = matcher.group(1);
                if (!result.isEmpty()) {
                    break;
                }
            }            
            return result;
    }

    /**
     * Determines the icon to show for the given player.
     *
     * @param currentPlayer  aktueller Spieler
     * @param player  der Spieler für den das Icon gesucht wird
     * @param spieltyp  Spieltyp; nur "Doppelkopf" wird gesondert behandelt
     * @param gewinner  Markierung je Platzierung
     * @param spielerErgebnis  Spieler in der Reihenfolge ihrer Platzierung
     * @param geber  der Geber
     * @return The icon string for the player.
     */
    public static String findSuitableSpielerIcon(String currentPlayer, String player, String spieltyp, int[] gewinner, 
            String[] spielerErgebnis, int anzahlSpieler, int tableSize, String gewinnerIcon, String spielerIcon, 
            String verliererIcon,String geringererSchaden,String geber) {
        String result = "";
        // Trimmed so that padded values such as " Doppelkopf" still select the Doppelkopf
        // branches.
        spieltyp = spieltyp.trim();
        int platzierung = Platzierung.findIndex(spielerErgebnis, player);
        // istGeber excludes the current player, who is covered by istCurrentGeber instead, so at
        // most one of the two is true.
        boolean istGeber = player.equals(geber) && !player.equals(currentPlayer);
        boolean istCurrentGeber = player.equals(currentPlayer) && player.equals(geber);
        // At 4- or 5-seat Doppelkopf tables the placement and gewinner are ignored. The current
        // player gets the winner icon, with geringererSchaden appended after a space if they also
        // deal.
        if ((tableSize == 4 || tableSize == 5) && player.equals(currentPlayer) && spieltyp.equals("Doppelkopf")) {
            result = istCurrentGeber ? gewinnerIcon + " " + geringererSchaden : gewinnerIcon;
        } else if ((tableSize == 4 || tableSize == 5) && spieltyp.equals("Doppelkopf")) {
            if (istGeber) {
                result = geringererSchaden;
            } else {
                result = spielerIcon;
            }
        } else {
            // The Doppelkopf case here is reached only for table sizes other than 4 and 5.
            switch (spieltyp) {
                case "Doppelkopf":
                    // A placement beyond the last seat is treated like an unranked player, so
                    // gewinner is not indexed.
                    if (platzierung > tableSize - 1) {
                        if (istGeber) {
                            result = geringererSchaden;
                        } else {
                            result = spielerIcon;
                        }
                    } else if (gewinner[platzierung] == 0 && player.equals(currentPlayer)) {
                        result = istCurrentGeber ? gewinnerIcon + " " + geringererSchaden : gewinnerIcon;
                    } else if (gewinner[platzierung] == 0) {
                        if (istGeber) {
                            result = geringererSchaden;
                        } else {
                            result = spielerIcon;
                        }
                    } else {
                        if (istGeber) {
                            result = geringererSchaden;
                        } else {
                            result = verliererIcon;
                        }
                    }
                    break;
                // Every other game type shows only the dealer marker or the plain player icon.
                default:
                    if (istGeber) {
                        result = geringererSchaden;
                    } else {
                        result = spielerIcon;
                    }
                    break;
            }
        }
        return result;
    }
}
