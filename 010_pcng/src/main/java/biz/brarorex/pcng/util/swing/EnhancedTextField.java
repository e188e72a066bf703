/*
 * Caps the field's length with a document filter. Inserts are routed through the same replace
 * logic, which shortens incoming text to the room left.
 */
package biz.brarorex.pcng.util.swing;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;
import javax.swing.text.PlainDocument;

/**
 * A text field that holds at most a given number of characters. Typed or pasted text beyond the
 * limit is cut off.
 */
public class EnhancedTextField extends JTextField {

    public EnhancedTextField(final int maxLength) {
        PlainDocument doc = new PlainDocument();
        doc.setDocumentFilter(new DocumentFilter() {
            @Override
            public void insertString(FilterBypass fb, int offset, String text, AttributeSet attr)
                    throws BadLocationException {
                // An insert is treated as a replace of zero characters, so both paths share one
                // limit.
                replace(fb, offset, 0, text, attr);
            }

            @Override
            public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs)
                    throws BadLocationException {
                if (text != null) {
                    // The selected text counts as freed room. For example, with a limit of 5,
                    // "abcd" in the field, two characters selected and "xyz" typed, room is 5 - (4
                    // - 2) = 3, so all three fit; with nothing selected, only "x" fits.
                    int room = maxLength - (fb.getDocument().getLength() - length);
                    // Math.max turns a negative room into an empty string instead of an invalid
                    // substring end.
                    text = text.substring(0, Math.max(0, Math.min(room, text.length())));
                }
                fb.replace(offset, length, text, attrs);
            }
        });
        setDocument(doc);
    }
}
