package view.SheetHeader;

import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;

/**
 * Kopfzeile des Spielblatts; die Spielerauswahl haengt der HeaderSelector an.
 */
public class EditableHeader extends JTableHeader {

	private static final long serialVersionUID = 1L;

	public EditableHeader(TableColumnModel cm) {
		super(cm);
	}
}
