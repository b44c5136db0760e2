/*
 * One shared mouse-motion listener for table headers that maps header text to tooltip text.
 * setToolTip fills the map, and each mouse move sets the tooltip of the column under the pointer.
 */
package view.SheetHeader;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.HashMap;
import java.util.Map;

import javax.swing.table.JTableHeader;

/**
 * Zeigt zu jeder Spalte des Kopfs einen Tooltip, zugeordnet ueber den Kopftext.
 */
public class ColumnHeaderToolTips extends MouseMotionAdapter {

	private static final ColumnHeaderToolTips INSTANCE = new ColumnHeaderToolTips();
	private final Map<String, String> tips = new HashMap<>();

	public static ColumnHeaderToolTips getInstance() {
		return INSTANCE;
	}

	public void setToolTip(String headerText, String toolTip) {
		tips.put(headerText, toolTip);
	}

	@Override
	public void mouseMoved(MouseEvent e) {
		// Works only when added to a JTableHeader; any other event source fails this cast.
		JTableHeader header = (JTableHeader) e.getSource();
		int col = header.columnAtPoint(e.getPoint());
		Object value = col < 0 ? null : header.getColumnModel().getColumn(col).getHeaderValue();
		// Outside any column, or for header text with no entry, the tooltip is cleared.
		header.setToolTipText(value == null ? null : tips.get(value.toString()));
	}
}
