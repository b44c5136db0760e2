/*
 * A table column that keeps its own editor for the header cell and a flag for whether that header
 * may be edited. A new column starts out editable, with a text-field editor. copyValues turns an
 * existing column into this kind by taking over its settings, and also its header editor when the
 * source is of the same kind.
 */
package view.SheetHeader;

import javax.swing.DefaultCellEditor;
import javax.swing.JTextField;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;

public class EditableHeaderTableColumn extends TableColumn {

	private static final long serialVersionUID = 1L;
	protected TableCellEditor headerEditor;
	protected boolean isHeaderEditable;

	public EditableHeaderTableColumn() {
		setHeaderEditor(createDefaultHeaderEditor());
		isHeaderEditable = true;
	}

	public void setHeaderEditor(TableCellEditor headerEditor) {
		this.headerEditor = headerEditor;
	}

	public TableCellEditor getHeaderEditor() {
		return headerEditor;
	}

	public void setHeaderEditable(boolean isEditable) {
		isHeaderEditable = isEditable;
	}

	public boolean isHeaderEditable() {
		return isHeaderEditable;
	}

	public void copyValues(TableColumn base) {
		modelIndex = base.getModelIndex();
		identifier = base.getIdentifier();
		width = base.getWidth();
		minWidth = base.getMinWidth();
		// The setter is used here so TableColumn can clamp the value between minWidth and
		// maxWidth. At this point maxWidth is still this column's own value, because it is copied
		// on the next line.
		setPreferredWidth(base.getPreferredWidth());
		maxWidth = base.getMaxWidth();
		headerRenderer = base.getHeaderRenderer();
		headerValue = base.getHeaderValue();
		cellRenderer = base.getCellRenderer();
		cellEditor = base.getCellEditor();
		isResizable = base.getResizable();

		// A plain TableColumn has no header editor, so in that case the default editor from the
		// constructor stays in place.
		if (base instanceof EditableHeaderTableColumn) {
			headerEditor = ((EditableHeaderTableColumn) base).getHeaderEditor();
		}
	}

	protected TableCellEditor createDefaultHeaderEditor() {
		return new DefaultCellEditor(new JTextField());
	}
}
