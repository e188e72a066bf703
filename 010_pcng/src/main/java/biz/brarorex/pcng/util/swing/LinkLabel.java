/*
 * Makes a label behave like a hyperlink. The plain text is stored and wrapped in HTML, then
 * underlined and drawn in the highlight color while the mouse is over the label or pressed on it,
 * and restored on exit. A mouse release sends an ActionEvent with command "clicked" to the single
 * registered listener, if there is one.
 */
package biz.brarorex.pcng.util.swing;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;

@SuppressWarnings("serial")
public class LinkLabel extends JLabel {

    private Color _highlightedColor = Color.BLUE;
    private String _linkText = null;
    private boolean _alwaysShowUnderline = false;
    /**
     * Holds the foreground color from before highlighting, and null means the label is not
     * highlighted. Because of this, highlighting twice (enter, then press) keeps the original
     * color instead of saving the highlight color.
     */
    private Color _savedForegroundColor = null;
    private ActionListener _actionListener;

    public LinkLabel() {
        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                highlightLink();
            }

            @Override
            public void mouseReleased(MouseEvent evt) {
                if (_actionListener != null) {
                    ActionEvent action = new ActionEvent(evt.getSource(), ActionEvent.ACTION_PERFORMED, "clicked", evt
                            .getModifiers());
                    _actionListener.actionPerformed(action);
                }
            }

            @Override
            public void mouseEntered(MouseEvent evt) {
                highlightLink();
            }

            @Override
            public void mouseExited(MouseEvent evt) {
                unhighlightLink();
            }
        });
    }

    public void unhighlightLink() {
        if (_savedForegroundColor != null) {
            setForeground(_savedForegroundColor);
            _savedForegroundColor = null;
        }
        // Calls super.setText so that _linkText keeps the plain text rather than the HTML wrapper
        // that the overridden setText would store.
        super.setText(buildLinkHTMLText(false));
    }

    public void highlightLink() {
        if (_savedForegroundColor == null) {
            _savedForegroundColor = getForeground();
            setForeground(getHighlightedColor());
        }
        super.setText(buildLinkHTMLText(true));
    }

    private String buildLinkHTMLText(boolean hovered) {
        if (!hovered && !_alwaysShowUnderline) {
            return "<html>" + _linkText + "</html>";
        }
        return "<html><u>" + _linkText + "</u></html>";
    }

    public LinkLabel(String text) {
        this();
        setText(text);
    }

    public void setActionListener(ActionListener listener) {
        _actionListener = listener;
    }

    @Override
    public void setText(String text) {
        this._linkText = text;
        // New text is always shown without the hover underline, even while the pointer is over the
        // label.
        super.setText(buildLinkHTMLText(false));
    }

    public Color getHighlightedColor() {
        return _highlightedColor;
    }

    public void setHighlightedColor(Color highlightedColor) {
        _highlightedColor = highlightedColor;
    }

    public boolean isAlwaysShowUnderline() {
        return _alwaysShowUnderline;
    }

    public void setAlwaysShowUnderline(boolean alwaysShowUnderline) {
        // Takes effect only when the text is next rebuilt by setText, highlightLink or
        // unhighlightLink.
        _alwaysShowUnderline = alwaysShowUnderline;
    }

}
