/*
 * Builds a flash panel that asks for a password, with an optional title bar, message text, an
 * input label, and OK and Cancel buttons. Pressing Enter in the field or clicking OK passes the
 * trimmed password, or null when it is blank, to the submit listener and then hides the flash
 * without a dismiss event. Cancel dismisses through the event handler that FlashPane installs, so
 * the pane's dismiss listener fires. Every edit to the field counts as activity: it resets a timed
 * flash's countdown and notifies an optional activity listener. The Builder collects settings and
 * rejects a missing background, foreground or submit listener before construction.
 */
package biz.brarorex.pcng.util.swing.flash;

import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.swing.SwingUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.apache.commons.lang.StringUtils;

public class FlashPasswordInput extends JPanel implements FlashContent {

    private final JPasswordField _passwordField;
    private final SubmitListener _submitListener;
    private final ActionListener _activityListener;
    private final MouseListener _mouseListener;

    /**
     * This is null until the content is handed to a pane before display. The cancel action and
     * activityOccurred check for null; the submit action does not.
     */
    private volatile FlashContentEventHandler _eventHandler;

    public FlashPasswordInput(Builder builder) {
        // A title that is blank after trimming becomes null, and no title bar is built. Null text
        // becomes empty. Newlines become br tags because the text is shown in an HTML label.
        final String title = StringUtils.trimToNull(builder._title);
        final String text = StringUtils.trimToEmpty(builder._text).replace("\n", "<br />");
        _submitListener = builder._submitListener;
        _activityListener = builder._activityListener;
        _mouseListener = builder._mouseListener;

        // Lets the field always register one listener. Each event is forwarded only when the
        // builder supplied a mouse listener.
        MouseListener mouseListener = new MouseListener() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (_mouseListener != null) {
                    _mouseListener.mouseClicked(e);
                }
            }

            @Override
            public void mousePressed(MouseEvent e) {
                if (_mouseListener != null) {
                    _mouseListener.mousePressed(e);
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                if (_mouseListener != null) {
                    _mouseListener.mouseReleased(e);
                }
            }

            @Override
            public void mouseEntered(MouseEvent e) {
                if (_mouseListener != null) {
                    _mouseListener.mouseEntered(e);
                }
            }

            @Override
            public void mouseExited(MouseEvent e) {
                if (_mouseListener != null) {
                    _mouseListener.mouseExited(e);
                }
            }
        };

        // Shared by Enter in the field and by the OK button. It calls hide rather than dismiss, so
        // the dismiss listener given to the pane is not fired on submit.
        final ActionListener submitActionListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                _submitListener.submitPerformed(getPassword());
                _eventHandler.hide();
            }
        };

        // Cancel goes through dismiss, so the pane fires its dismiss listener. Before any handler
        // is set, this does nothing.
        final ActionListener dismissActionListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (_eventHandler != null) {
                    _eventHandler.dismiss();
                }
            }
        };

        final int pad = 10;

        // Component settings.
        setLayout(new BorderLayout(pad, pad));
        setOpaque(true);
        setBackground(builder._background);
        setForeground(builder._foreground);
        // The foreground colour draws both this 2 px border and the title underline, which is one
        // reason build requires it.
        setBorder(BorderFactory.createLineBorder(builder._foreground, 2));

        if (title != null) {
            JPanel titlePanel = new JPanel(new BorderLayout());
            titlePanel.setBackground(builder._background);
            titlePanel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 2, 0, builder._foreground),
                BorderFactory.createEmptyBorder(5, 5, 5, 5)));

            JLabel titleLabel = new JLabel(title);
            titleLabel.setForeground(builder._foreground);
            titlePanel.add(titleLabel, BorderLayout.WEST);

            add(titlePanel, BorderLayout.NORTH);
        }

        // Content panel.
        JPanel contentPanel = new JPanel();
        contentPanel.setLayout(new BorderLayout(pad, pad));
        contentPanel.setBackground(builder._background);
        contentPanel.setBorder(BorderFactory.createEmptyBorder(pad, pad, pad, pad));

        // Message/text label.
        JLabel textLabel = new JLabel("<html><center>" + text + "</center></html>");
        textLabel.setForeground(builder._foreground);
        // Rebuilds the label font with plain style, keeping its default name and size.
        textLabel.setFont(new Font(textLabel.getFont().getName(), Font.PLAIN, textLabel.getFont().getSize()));
        contentPanel.add(textLabel, BorderLayout.NORTH);

        // Password field.
        _passwordField = new JPasswordField(10);
        _passwordField.addActionListener(submitActionListener);
        _passwordField.addMouseListener(mouseListener);
        // Insertions, removals and attribute changes each count as activity, so typing keeps a
        // timed flash on screen.
        _passwordField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void removeUpdate(DocumentEvent e) {
                activityOccurred();
            }

            @Override
            public void insertUpdate(DocumentEvent e) {
                activityOccurred();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                activityOccurred();
            }
        });

        contentPanel.add(_passwordField, BorderLayout.CENTER);

        // Label for the input.
        if (builder._label != null) {
            JLabel inputLabel = new JLabel(builder._label);
            inputLabel.setForeground(builder._foreground);
            inputLabel.setLabelFor(_passwordField);
            contentPanel.add(inputLabel, BorderLayout.WEST);
        }

        // Button panel.
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttonPanel.setOpaque(false);

        // Okay button.
        JButton okButton = new JButton(Messages.getString(getClass(), "FlashPasswordInput.ok"));
        SwingUtils.setOpaqueIfRequired(okButton);
        okButton.addActionListener(submitActionListener);
        buttonPanel.add(okButton);

        // Cancel button.
        JButton cancelButton = new JButton(Messages.getString(getClass(), "FlashPasswordInput.cancel"));
        SwingUtils.setOpaqueIfRequired(cancelButton);
        cancelButton.addActionListener(dismissActionListener);
        buttonPanel.add(cancelButton);

        contentPanel.add(buttonPanel, BorderLayout.SOUTH);

        add(contentPanel, BorderLayout.CENTER);
    }

    /**
     * The field's characters are copied into a String and trimmed. For example, "  secret " gives
     * "secret", and an empty or all-space entry gives null.
     */
    public String getPassword() {
        String input = new String(_passwordField.getPassword());
        return StringUtils.trimToNull(input);
    }

    /**
     * Add a {@link FocusListener} on the password field of this panel
     */
    public void addFocusListenerOnInput(FocusListener focusListener) {
        _passwordField.addFocusListener(focusListener);
    }

    @Override
    public Component getComponent() {
        return this;
    }

    @Override
    public void setEventHandler(FlashContentEventHandler eventHandler) {
        _eventHandler = eventHandler;
    }

    /**
     * Called by the pane after the panel is visible, so the keys the user types go into the
     * password field.
     */
    @Override
    public void showing() {
        _passwordField.requestFocus();
    }

    /**
     * Every document change notifies both targets in the same way. The activity listener receives
     * an event with ID 0 and command "KEY_TYPED", whatever the edit was.
     */
    protected void activityOccurred() {
        if (_eventHandler != null) {
            _eventHandler.activityOccurred();
        }

        if (_activityListener != null) {
            _activityListener.actionPerformed(new ActionEvent(this, 0, "KEY_TYPED"));
        }
    }

    /**
     * Title, text, label and the two listeners are optional. Background, foreground and the submit
     * listener are required by build.
     */
    public static class Builder {

        private String _title;
        private String _text;
        private String _label;
        private Color _background;
        private Color _foreground;
        private SubmitListener _submitListener;
        private ActionListener _activityListener;
        private MouseListener _mouseListener;

        public Builder title(String title) {
            _title = title;
            return this;
        }

        public Builder text(String text) {
            _text = text;
            return this;
        }

        public Builder background(Color background) {
            _background = background;
            return this;
        }

        public Builder foreground(Color foreground) {
            _foreground = foreground;
            return this;
        }

        public Builder label(String label) {
            _label = label;
            return this;
        }

        public Builder mouseActivityListener(MouseListener mouseListener) {
            _mouseListener = mouseListener;
            return this;
        }

        public Builder submitListener(SubmitListener submitListener) {
            _submitListener = submitListener;
            return this;
        }

        public Builder activityListener(ActionListener activityListener) {
            _activityListener = activityListener;
            return this;
        }

        /**
         * Checking here lets the constructor use the colours and submit listener without null
         * checks. A missing one throws IllegalStateException, and no panel is created.
         */
        public FlashPasswordInput build() {
            if (_background == null) {
                throw new IllegalStateException("background color is required");
            }

            if (_foreground == null) {
                throw new IllegalStateException("foreground color is required");
            }

            if (_submitListener == null) {
                throw new IllegalStateException("submit listener is required");
            }

            return new FlashPasswordInput(this);
        }
    }

    /**
     * The argument is the trimmed password, or null when the field was empty or held only spaces.
     */
    public interface SubmitListener {

        void submitPerformed(String password);
    }
}
