/*
 * Adds a delete icon to the number-column cells of a Sheet and deletes the row when that icon is
 * clicked. install stores one controller per sheet as a client property and detaches any earlier
 * one first, so reinstalling never stacks listeners. The controller puts the custom renderer on
 * the number column again whenever the table model, the column model or the set of columns
 * changes. It also tracks which row the pointer is over, swaps the cursor and tooltip, and asks
 * for confirmation before calling deletePlayerRow. Hover state is shared: the controller sets the
 * hover row and repaints the affected cells, and the renderer reads it to pick its background and
 * icon. Row 0 never shows or reacts to the icon.
 */
package view;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

import model.Sheet;

import util.ui.GameStatsTheme;
import util.ui.ResolutionManager;
import util.ui.SheetUIHelper;

/**
 * Ergänzt die Nummernspalte um einen Lösch-Button für Datenzeilen.
 */
public final class SheetRowDeleteHeader {

    /**
     * Client-property key under which the active controller of a sheet is kept, so install can
     * find and detach it.
     */
    private static final String CONTROLLER_KEY = SheetRowDeleteHeader.class.getName() + ".controller";
    /**
     * Left inset of the number text inside the cell.
     */
    private static final int ICON_LEFT_PADDING = 8;
    /**
     * Right inset of the icon; the hit test in isPointOverDeleteIcon uses the same value, so the
     * two must stay equal or clicks miss the drawn icon.
     */
    private static final int ICON_RIGHT_PADDING = 12;

    private SheetRowDeleteHeader() {
    }

    /**
     * Installiert die Lösch-Erweiterung auf dem angegebenen Sheet. Eine bereits installierte Erweiterung
     * wird zuvor entfernt und ersetzt.
     *
     * @param sheet Zieltabelle
     */
    public static void install(final Sheet sheet) {
        // A null sheet is a no-op.
        if (sheet == null) {
            return;
        }
        // Detaching the old controller removes its mouse and property listeners before the new one
        // adds its own.
        Object existing = sheet.getClientProperty(CONTROLLER_KEY);
        if (existing instanceof DeleteColumnController deleteController) {
            deleteController.detach();
        }
        DeleteColumnController controller = new DeleteColumnController(sheet);
        controller.install();
        sheet.putClientProperty(CONTROLLER_KEY, controller);
    }

    /**
     * Extending MouseAdapter lets one object serve as both the mouse listener and the mouse-motion
     * listener of the sheet.
     */
    private static final class DeleteColumnController extends MouseAdapter {

        private final Sheet sheet;
        private final Border cellBorder;
        private final Icon deleteIcon;
        private final Icon deleteIconHover;
        private final Color hoverColor;
        private final DeleteNumberCellRenderer renderer;
        private final PropertyChangeListener modelListener;
        private final PropertyChangeListener columnListener;
        private final TableColumnModelListener columnModelListener;

        /**
         * Cursor the sheet had before the hand cursor was set; it is restored when the pointer
         * leaves the icon.
         */
        private Cursor previousCursor;
        /**
         * Row whose icon is under the pointer, or -1 for none; only rows above 0 are ever stored.
         */
        private int hoverRow;
        /**
         * Column model this controller currently listens to, kept so its listener can be removed
         * when the sheet swaps models.
         */
        private TableColumnModel currentColumnModel;
        /**
         * 2.0 on the UHD profile and 1.0 otherwise; it sizes both icons and so also the hit area.
         */
        private final double iconScale;

        DeleteColumnController(final Sheet sheet) {
            this.sheet = sheet;
            this.hoverRow = -1;
            GameStatsTheme theme = GameStatsTheme.getInstance();
            this.cellBorder = SheetUIHelper.createDefaultCellBorder();
            // Background for the hovered row when it is not selected.
            this.hoverColor = theme.getWarningColor().brighter();
            ResolutionManager.ResolutionProfile profile = ResolutionManager.getInstance().getCurrentProfile();
            this.iconScale = (profile == ResolutionManager.ResolutionProfile.UHD_3840x2160) ? 2.0d : 1.0d;
            // The normal icon uses a darker warning color and the hover icon the plain warning
            // color.
            this.deleteIcon = createTrashIcon(theme.getWarningColor().darker(), this.iconScale);
            this.deleteIconHover = createTrashIcon(theme.getWarningColor(), this.iconScale);
            this.renderer = new DeleteNumberCellRenderer(sheet, this, cellBorder, deleteIcon, deleteIconHover);
            this.modelListener = event -> applyRenderer();
            // The new column model comes with the property event; attaching moves the listener to
            // it and applies the renderer there.
            this.columnListener = event -> attachColumnModel((TableColumnModel) event.getNewValue());
            // Only adding or removing columns puts the renderer back, since a column added anew
            // would have no custom renderer; moves, margins and selection changes are ignored.
            this.columnModelListener = new TableColumnModelListener() {
                @Override
                public void columnAdded(final TableColumnModelEvent event) {
                    applyRenderer();
                }

                @Override
                public void columnRemoved(final TableColumnModelEvent event) {
                    applyRenderer();
                }

                @Override
                public void columnMoved(final TableColumnModelEvent event) {
                    // keine Anpassung erforderlich
                }

                @Override
                public void columnMarginChanged(final ChangeEvent event) {
                    // keine Anpassung erforderlich
                }

                @Override
                public void columnSelectionChanged(final ListSelectionEvent event) {
                    // keine Anpassung erforderlich
                }
            };
        }

        void install() {
            // Attaching the current column model also applies the renderer, so the icon is visible
            // right after install.
            attachColumnModel(sheet.getColumnModel());
            sheet.addMouseListener(this);
            sheet.addMouseMotionListener(this);
            sheet.addPropertyChangeListener("model", modelListener);
            sheet.addPropertyChangeListener("columnModel", columnListener);
        }

        /**
         * Undoes every listener install added and puts the cursor back.
         */
        void detach() {
            sheet.removeMouseListener(this);
            sheet.removeMouseMotionListener(this);
            sheet.removePropertyChangeListener("model", modelListener);
            sheet.removePropertyChangeListener("columnModel", columnListener);
            detachColumnModel();
            resetCursor();
        }

        private void attachColumnModel(final TableColumnModel model) {
            // A null model only drops the old listener.
            if (model == null) {
                detachColumnModel();
                return;
            }
            // The same model is not listened to twice; the renderer is only applied again.
            if (currentColumnModel == model) {
                applyRenderer();
                return;
            }
            detachColumnModel();
            currentColumnModel = model;
            currentColumnModel.addColumnModelListener(columnModelListener);
            applyRenderer();
        }

        private void detachColumnModel() {
            if (currentColumnModel != null) {
                currentColumnModel.removeColumnModelListener(columnModelListener);
                currentColumnModel = null;
            }
        }

        private void applyRenderer() {
            // Takes the number-column index as a position in the current column model and skips it
            // when the model has fewer columns.
            Runnable task = () -> {
                int columnIndex = Sheet.SheetColumns.NUMBER.getIndex();
                TableColumnModel columnModel = sheet.getColumnModel();
                if (columnModel == null) {
                    return;
                }
                if (columnIndex >= 0 && columnIndex < columnModel.getColumnCount()) {
                    columnModel.getColumn(columnIndex).setCellRenderer(renderer);
                }
            };
            // Property and column events may arrive off the event thread; Swing components are
            // then touched only through invokeLater.
            if (SwingUtilities.isEventDispatchThread()) {
                task.run();
            } else {
                SwingUtilities.invokeLater(task);
            }
        }

        int getHoverRow() {
            return hoverRow;
        }

        Color getHoverColor() {
            return hoverColor;
        }

        private void setHoverRow(final int row) {
            // The early return avoids repainting on every motion event within the same row.
            if (hoverRow == row) {
                return;
            }
            int column = Sheet.SheetColumns.NUMBER.getIndex();
            // Repainting the old cell removes its highlight and repainting the new one draws it;
            // only the number-column cell is repainted.
            repaintRow(hoverRow, column);
            hoverRow = row;
            repaintRow(hoverRow, column);
        }

        private void repaintRow(final int row, final int column) {
            // -1 stands for no row, so there is nothing to repaint.
            if (row < 0) {
                return;
            }
            Rectangle rect = sheet.getCellRect(row, column, true);
            sheet.repaint(rect);
        }

        @Override
        public void mouseMoved(final MouseEvent event) {
            boolean overIcon = isPointOverDeleteIcon(event);
            // A row counts as hovered only while the pointer is on the icon itself, not anywhere
            // in the cell.
            int row = overIcon ? sheet.rowAtPoint(event.getPoint()) : -1;
            setHoverRow(row > 0 ? row : -1);
            updateCursor(overIcon);
            if (overIcon && row > 0) {
                Object value = sheet.getValueAt(row, Sheet.SheetColumns.NUMBER.getIndex());
                // The label comes from the number column, so a value of "3" shows "Zeile 3
                // löschen"; with a null value the view row index is used.
                sheet.setToolTipText("Zeile " + (value != null ? value.toString() : row) + " löschen");
            } else {
                sheet.setToolTipText(null);
            }
        }

        @Override
        public void mouseDragged(final MouseEvent event) {
            // Dragging is treated like moving, so the highlight and cursor follow the pointer
            // during a drag.
            mouseMoved(event);
        }

        @Override
        public void mouseExited(final MouseEvent event) {
            // Leaving the sheet clears the highlight, cursor and tooltip, which mouseMoved would
            // no longer do.
            setHoverRow(-1);
            updateCursor(false);
            sheet.setToolTipText(null);
        }

        @Override
        public void mouseClicked(final MouseEvent event) {
            // Only a left click that lands on the icon starts a delete.
            if (!SwingUtilities.isLeftMouseButton(event) || !isPointOverDeleteIcon(event)) {
                return;
            }
            int row = sheet.rowAtPoint(event.getPoint());
            // Rows 0 and below (-1 means outside any row) cannot be deleted.
            if (row <= 0) {
                return;
            }
            confirmAndDelete(row);
        }

        private void confirmAndDelete(final int row) {
            Object label = sheet.getValueAt(row, Sheet.SheetColumns.NUMBER.getIndex());
            String message = "Zeile " + (label != null ? label.toString() : row) + " löschen?";
            // The dialog is parented to the window holding the sheet, so it centers over it and is
            // modal to it.
            int option = JOptionPane.showConfirmDialog(SwingUtilities.getWindowAncestor(sheet),
                    message,
                    "Zeile löschen",
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.WARNING_MESSAGE);
            if (option == JOptionPane.YES_OPTION) {
                // Focus returns to the sheet only when the delete reports success, and later,
                // after the dialog has closed.
                if (sheet.deletePlayerRow(row)) {
                    SwingUtilities.invokeLater(() -> sheet.requestFocusInWindow());
                }
            }
        }

        private boolean isPointOverDeleteIcon(final MouseEvent event) {
            int row = sheet.rowAtPoint(event.getPoint());
            int column = sheet.columnAtPoint(event.getPoint());
            // Mirrors the renderer: row 0 and other columns have no icon.
            if (row <= 0 || column != Sheet.SheetColumns.NUMBER.getIndex()) {
                return false;
            }
            Rectangle cellRect = sheet.getCellRect(row, column, true);
            int iconWidth = deleteIcon.getIconWidth();
            int iconHeight = deleteIcon.getIconHeight();
            // The icon sits at the right edge minus ICON_RIGHT_PADDING and is centered vertically;
            // for a cell at x=0, y=40 with width 100 and height 20 and a 16-pixel icon, iconX is
            // 0+100-16-12=72 and iconY is 40+(20-16)/2=42, so hits cover x 72..88 and y 42..58,
            // edges included.
            int iconX = cellRect.x + cellRect.width - iconWidth - ICON_RIGHT_PADDING;
            int iconY = cellRect.y + (cellRect.height - iconHeight) / 2;
            return event.getX() >= iconX && event.getX() <= iconX + iconWidth
                    && event.getY() >= iconY && event.getY() <= iconY + iconHeight;
        }

        private void updateCursor(final boolean overIcon) {
            if (overIcon) {
                // The cursor is saved only when the hand is not already set, so repeated moves
                // over the icon do not overwrite the saved cursor with the hand.
                if (sheet.getCursor().getType() != Cursor.HAND_CURSOR) {
                    previousCursor = sheet.getCursor();
                    sheet.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                }
            } else {
                resetCursor();
            }
        }

        private void resetCursor() {
            // Falls back to the default cursor when nothing was saved.
            if (previousCursor != null) {
                sheet.setCursor(previousCursor);
                previousCursor = null;
            } else {
                sheet.setCursor(Cursor.getDefaultCursor());
            }
        }

        private Icon createTrashIcon(final Color color, final double scale) {
            int baseSize = 16;
            // Math.max keeps at least 16 pixels, so a scale of 1 gives 16x16 and a scale of 2
            // gives 32x32.
            int width = Math.max(baseSize, (int) Math.round(baseSize * scale));
            int height = Math.max(baseSize, (int) Math.round(baseSize * scale));
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = image.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(color);
            g.setStroke(new BasicStroke((float) (1.8f * scale)));
            // At scale 1: left 4, top 5, body 8 wide and 9 high, arc 4; the rounded body is drawn
            // first.
            int left = (int) Math.round(4d * scale);
            int top = (int) Math.round(5d * scale);
            int bodyWidth = width - (int) Math.round(8d * scale);
            int bodyHeight = height - (int) Math.round(7d * scale);
            int arc = (int) Math.round(4d * scale);
            g.drawRoundRect(left, top, bodyWidth, bodyHeight, arc, arc);
            // At scale 1 this line runs from x 3 to 13 at y 5, one pixel wider than the body on
            // each side; the next two lines span x 6 to 10 at y 2 and at y 0.
            g.drawLine(left - (int) Math.round(1d * scale), top, left + bodyWidth + (int) Math.round(1d * scale), top);
            g.drawLine(left + (int) Math.round(2d * scale), top - (int) Math.round(3d * scale),
                    left + bodyWidth - (int) Math.round(2d * scale), top - (int) Math.round(3d * scale));
            g.drawLine(left + bodyWidth / 2 - (int) Math.round(2d * scale), top - (int) Math.round(5d * scale),
                    left + bodyWidth / 2 + (int) Math.round(2d * scale), top - (int) Math.round(5d * scale));
            // Two crossing diagonals inside the body, from (7,8) to (9,11) and from (9,8) to
            // (7,11) at scale 1.
            g.drawLine(left + (int) Math.round(3d * scale), top + (int) Math.round(3d * scale),
                    left + bodyWidth - (int) Math.round(3d * scale), top + bodyHeight - (int) Math.round(3d * scale));
            g.drawLine(left + bodyWidth - (int) Math.round(3d * scale), top + (int) Math.round(3d * scale),
                    left + (int) Math.round(3d * scale), top + bodyHeight - (int) Math.round(3d * scale));
            g.dispose();
            return new ImageIcon(image);
        }
    }

    /**
     * One panel is reused for every cell of the number column and set up again on each call, so
     * every call must reset all varying state.
     */
    private static final class DeleteNumberCellRenderer implements TableCellRenderer {

        private final Sheet sheet;
        private final DeleteColumnController controller;
        private final JPanel panel;
        private final JLabel numberLabel;
        private final JLabel iconLabel;
        private final Icon defaultIcon;
        private final Icon hoverIcon;
        private final Border cellBorder;

        DeleteNumberCellRenderer(final Sheet sheet,
                                 final DeleteColumnController controller,
                                 final Border cellBorder,
                                 final Icon defaultIcon,
                                 final Icon hoverIcon) {
            this.sheet = sheet;
            this.controller = controller;
            this.cellBorder = cellBorder;
            this.defaultIcon = defaultIcon;
            this.hoverIcon = hoverIcon;
            this.panel = new JPanel(new BorderLayout());
            this.panel.setOpaque(true);
            this.panel.setBorder(cellBorder);
            this.numberLabel = new JLabel();
            this.numberLabel.setHorizontalAlignment(JLabel.LEFT);
            this.numberLabel.setBorder(BorderFactory.createEmptyBorder(0, ICON_LEFT_PADDING, 0, 4));
            this.iconLabel = new JLabel(defaultIcon);
            this.iconLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, ICON_RIGHT_PADDING));
            this.iconLabel.setHorizontalAlignment(JLabel.CENTER);
            this.panel.add(numberLabel, BorderLayout.CENTER);
            this.panel.add(iconLabel, BorderLayout.EAST);
        }

        @Override
        public Component getTableCellRendererComponent(final JTable table,
                                                       final Object value,
                                                       final boolean isSelected,
                                                       final boolean hasFocus,
                                                       final int row,
                                                       final int column) {
            // A null value shows as empty text.
            String text = (value != null) ? value.toString() : "";
            numberLabel.setText(text);
            numberLabel.setFont(table.getFont());
            // Row 0 hides the icon, matching the hit test, which ignores rows 0 and below.
            boolean dataRow = row > 0;
            iconLabel.setVisible(dataRow);
            SheetUIHelper.CellColors colors = SheetUIHelper.calculateCellColors(sheet, row, column, value, isSelected);
            Color background = colors.getBackground();
            Color foreground = colors.getForeground();
            boolean hovered = dataRow && controller.getHoverRow() == row;
            // Selection colors win over the hover color; the icon still switches to the hover icon
            // while selected.
            if (hovered && !isSelected) {
                background = controller.getHoverColor();
            }
            panel.setBackground(background);
            numberLabel.setForeground(foreground);
            iconLabel.setIcon(hovered ? hoverIcon : defaultIcon);
            iconLabel.setForeground(foreground);
            // The border is set again on each call because the panel is shared.
            panel.setBorder(cellBorder);
            return panel;
        }
    }
}
