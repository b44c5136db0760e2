/*
 * Lets the user pick a player for one of the seven player columns by left-clicking the sheet
 * header. The constructor turns the player entities into a nick list, wraps it in a
 * HeaderEditorHelper and hands it to the sheet. A click opens a popup list under the clicked
 * header cell, filled from availableNicks for that column. Picking an entry calls choose, which
 * writes the nick into the header and the column-name array and then calls TableLogic's
 * aktualisiereSheet.
 */
package model;

import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;

import controller.TableLogic;
import model.sqlite.SpielerEntity;
import util.HeaderEditorHelper;

/**
 * Linksklick auf eine Spielerspalte (SP1..SP7) im Kopf: Auswahl eines Spielers aus der Datenbank.
 */
public class HeaderSelector extends MouseAdapter {

	private final Sheet sheet;
	private final HeaderEditorHelper helper;

	public HeaderSelector(Sheet sheet, List<SpielerEntity> players) {
		this.sheet = sheet;
		List<String> nicks = new ArrayList<>();
		for (SpielerEntity player : players) {
			nicks.add(player.getNickname());
		}
		this.helper = new HeaderEditorHelper(nicks);
		sheet.setHeaderEditorHelper(helper);
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		// Only left clicks whose source is a table header go on.
		if (!SwingUtilities.isLeftMouseButton(e) || !(e.getSource() instanceof JTableHeader)) {
			return;
		}
		JTableHeader header = (JTableHeader) e.getSource();
		int col = header.columnAtPoint(e.getPoint());
		// columnAtPoint gives -1 outside every column, so this check drops those clicks along with
		// column 0 and any column after 7.
		if (col < 1 || col > 7) {
			return;
		}
		JList<String> list = new JList<>(availableNicks(col).toArray(new String[0]));
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		JPopupMenu popup = new JPopupMenu();
		popup.add(new JScrollPane(list));
		list.addListSelectionListener(ev -> {
			// Acts only on the final, non-adjusting event that has a value, so one pick calls
			// choose once. The popup is hidden before that call.
			if (!ev.getValueIsAdjusting() && list.getSelectedValue() != null) {
				popup.setVisible(false);
				choose(col, list.getSelectedValue());
			}
		});
		Rectangle cell = header.getHeaderRect(col);
		list.setFont(header.getFont());
		list.setFixedCellWidth(cell.width);
		popup.show(header, cell.x, cell.y + cell.height);
	}

	/** Nicks des Helpers ohne die, die in einer anderen Spielerspalte stehen. */
	public List<String> availableNicks(int col) {
		TableColumnModel columns = sheet.getTableHeader().getColumnModel();
		List<String> assigned = new ArrayList<>();
		// Requires header columns 1 through 7 to exist. A header counts as taken only if it is
		// non-empty and is not its own placeholder. For example, column 3 showing SP3 blocks
		// nothing, but a nick chosen in column 4 is left out of the list for column 2. The clicked
		// column's own nick stays selectable.
		for (int c = 1; c <= 7; c++) {
			Object value = columns.getColumn(c).getHeaderValue();
			if (c != col && value != null && !value.toString().isEmpty() && !value.toString().equals("SP" + c)) {
				assigned.add(value.toString());
			}
		}
		List<String> result = new ArrayList<>();
		for (String nick : helper.getPlayerList()) {
			if (!assigned.contains(nick)) {
				result.add(nick);
			}
		}
		return result;
	}

	public void choose(int col, String nick) {
		sheet.getTableHeader().getColumnModel().getColumn(col).setHeaderValue(nick);
		sheet.getColumnNames()[col] = nick;
		sheet.getTableHeader().repaint();
		TableLogic.getInstance().aktualisiereSheet();
	}
}
