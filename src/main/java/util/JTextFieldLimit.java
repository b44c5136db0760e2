/*
 * Caps a Swing text document at limit characters by trimming each insertion to the room that is
 * left.
 */
package util;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class JTextFieldLimit extends PlainDocument {
    private static final long serialVersionUID = 1L;
    private final int limit;

    public JTextFieldLimit(final int limit) {
        this.limit = limit;
    }

    @Override
    public void insertString(final int offset, String str, final AttributeSet attributeSet) throws BadLocationException {
        if (str == null) {
            super.insertString(offset, "", attributeSet);
            return;
        }

        // Example: limit 5, length 3, inserting "abcd" gives freeSpace 2, so only "ab" goes in;
        // when the document is full, the insertion is dropped.
        final int freeSpace = limit - this.getLength();
        if (freeSpace <= 0) {
            return;
        }
        if (str.length() > freeSpace) {
            str = str.substring(0, freeSpace);
        }
        super.insertString(offset, str, attributeSet);
    }
}
