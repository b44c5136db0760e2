/*
 * Checks that setting the meal sponsor through the Controller on the event thread writes "Essen: "
 * plus the nick into row 0 of the sheet's WERT column.
 */
package controller;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import model.GameModel;
import model.Sheet;
import support.TestEnv;

class ControllerTest {

    @Test
    void mealSponsorReachesRowZeroOfTheSheet() throws Exception {
        TestEnv.db();
        GameModel model = new GameModel();
        TestEnv.edt(() -> new Controller(model).setEssenSpender("ABC"));
        assertEquals("Essen: ABC", String.valueOf(model.getSheet().getValueAt(0, Sheet.SheetColumns.WERT.getIndex())).trim());
    }
}
