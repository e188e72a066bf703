/*
 * Builds a Swing panel, shown as flash content, that collects a username and password and hands
 * them to a submit listener. The Builder checks the required collaborators, and the constructor
 * stacks the rows in a FormLayout and wires the listeners. Enter in the username field moves focus
 * to the password field, while Enter in the password field or the OK button hides the on-screen
 * keyboard, passes the trimmed credentials on and hides the panel through the event handler.
 * Cancel dismisses the panel, and every text edit is reported as activity. The submit path calls
 * the event handler without a null check, so setEventHandler must run before any submit.
 */
package biz.brarorex.pcng.release;

import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.swing.SwingUtils;
import biz.brarorex.pcng.util.swing.flash.FlashContent;

import com.jgoodies.forms.factories.ButtonBarFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FlashSelfAssociationUserPasswordInput extends JPanel implements FlashContent {

    private static final Log logger = LogFactory.getLog(FlashSelfAssociationUserPasswordInput.class);

    private JTextField _usernameField;
    private JPasswordField _passwordField;

    private final SubmitListener _submitListener;
    private final ActionListener _activityListener;

    private final JButton _okButton;
    private final JButton _cancelButton;

    private final OnScreenKeyboard _osk;

    /**
     * Null until setEventHandler is called; it is read from the listeners, which is why it is
     * volatile, and only the dismiss and activity paths check it for null.
     */
    private volatile FlashContentEventHandler _eventHandler;

    /**
     * Collects the settings for the panel; the on-screen keyboard, both colours and the submit
     * listener are required, and the activity listener may be left null.
     */
    public static class Builder {
        private OnScreenKeyboard _osk;
        private Color _background;
        private Color _foreground;
        private SubmitListener _submitListener;
        private ActionListener _activityListener;

        public Builder onScreenKeyboard(OnScreenKeyboard osk) {
            _osk = osk;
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

        public Builder submitListener(SubmitListener submitListener) {
            _submitListener = submitListener;
            return this;
        }

        public Builder activityListener(ActionListener activityListener) {
            _activityListener = activityListener;
            return this;
        }

        /**
         * Checks the required values in the order keyboard, background, foreground, submit
         * listener, and throws IllegalStateException naming the first one that is missing.
         */
        public FlashSelfAssociationUserPasswordInput build() {
            if (_osk == null) {
                throw new IllegalStateException("onScreenKeyboard is required");
            }
            if (_background == null) {
                throw new IllegalStateException("background color is required");
            }
            if (_foreground == null) {
                throw new IllegalStateException("foreground color is required");
            }
            if (_submitListener == null) {
                throw new IllegalStateException("submit listener is required");
            }
            return new FlashSelfAssociationUserPasswordInput(this);
        }

    }

    /**
     * Reads the builder fields directly, so only build() checks that the required values are
     * present.
     */
    public FlashSelfAssociationUserPasswordInput(final Builder builder) {
        _osk = builder._osk;
        _submitListener = builder._submitListener;
        _activityListener = builder._activityListener;

        // Hides the keyboard before notifying the submit listener, then hides the panel; blank
        // fields reach the listener as null because the getters trim to null.
        final ActionListener submitActionListener = e -> {
            // hide the osk
            _osk.hide();

            // notify anyone listening for the user clicking 'ok'
            _submitListener.submitPerformed(getUsername(), getPassword());

            // hide anything listening for events on this panel
            _eventHandler.hide();
        };

        // Used by the username field's Enter action, which focuses the password field instead of
        // submitting.
        final ActionListener incompleteSubmitListener = e -> {
            // user has pressed enter on the username field - switch to password
            _passwordField.requestFocus();
        };

        final ActionListener dismissActionListener = e -> {
            if(_eventHandler != null) {
                _eventHandler.dismiss();
            }
        };

        // Shared by both text fields, so a click on either field shows the on-screen keyboard.
        final MouseAdapter oskLaunchAdapter = new MouseAdapter() {
            @Override
            public void mouseClicked(final MouseEvent e) {
                _osk.show();
            }
        };

        setOpaque(true);
        setBackground(builder._background);
        setForeground(builder._foreground);
        setBorder(BorderFactory.createLineBorder(builder._foreground, 2));

        // Each appendRow is followed by row++, so row always holds the index of the row just
        // added; the layout ends up as spacer 1, instructions 2, spacer 3, username 4, spacer 5,
        // password 6, spacer 7, buttons 8 and spacer 9.
        int row = 0;

        // Columns are an 8dlu margin, a right-aligned label column at least 40dlu wide, a 3dlu
        // gap, a field column at least 120dlu wide and a 24dlu margin; extra width is split 0.2 to
        // labels and 0.8 to fields.
        FormLayout layout = new FormLayout("8dlu, right:max(pref;40dlu):grow(0.2), 3dlu, max(pref;120dlu):grow(0.8), 24dlu");
        setLayout(layout);
        CellConstraints cc = new CellConstraints();

        layout.appendRow(new RowSpec("6dlu"));
        row++;

        layout.appendRow(new RowSpec("pref"));
        row++;
        JLabel instructions = new JLabel(format("ReleaseStationFrame.enter-username-password"));
        instructions.setForeground(getForeground());
        // Spans columns 2 to 4, which are label, gap and field, so the instructions are centred
        // over both columns.
        add(instructions, cc.xyw(2, row, 3, CellConstraints.CENTER, CellConstraints.CENTER));

        layout.appendRow(new RowSpec("6dlu"));
        row++;

        // first row
        _usernameField = new JTextField();
        _usernameField.addActionListener(incompleteSubmitListener);
        // Alongside the action listener, a newline key press moves focus to the password field
        // only when the password is still blank, so existing input there does not trigger it.
        _usernameField.addKeyListener(new KeyAdapter(){

            @Override
            public void keyPressed(final KeyEvent e) {
                if (e.getKeyChar() == '\n') {
                    System.out.println("enter pressed");
                    String password = new String(_passwordField.getPassword());

                    if (StringUtils.isBlank(password)) {
                        _passwordField.requestFocus();
                    }
                }
            }
        });
        _usernameField.addMouseListener(oskLaunchAdapter);
        // Any insertion, removal or attribute change in the username counts as user activity.
        _usernameField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(final DocumentEvent e) {
               activityOccurred();
            }
            @Override
            public void removeUpdate(final DocumentEvent e) {
                activityOccurred();
            }
            @Override
            public void changedUpdate(final DocumentEvent e) {
                activityOccurred();
            }
        });
        layout.appendRow(new RowSpec("pref"));
        row++;
        JLabel userNameLabel = new JLabel(format("AuthenticationPanel.username"));
        userNameLabel.setLabelFor(_usernameField);
        userNameLabel.setForeground(builder._foreground);
        add(userNameLabel, cc.xyw(2, row, 1));
        add(_usernameField, cc.xyw(4, row, 1));

        layout.appendRow(new RowSpec("3dlu"));
        row++;

        // second row
        _passwordField = new JPasswordField();
        // Enter in the password field submits exactly as the OK button does.
        _passwordField.addActionListener(submitActionListener);
        _passwordField.addMouseListener(oskLaunchAdapter);
        _passwordField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(final DocumentEvent e) {
                activityOccurred();
            }
            @Override
            public void removeUpdate(final DocumentEvent e) {
                activityOccurred();
            }
            @Override
            public void changedUpdate(final DocumentEvent e) {
                activityOccurred();
            }
        });
        layout.appendRow(new RowSpec("pref"));
        row++;
        JLabel passwordLabel = new JLabel(format("AuthenticationPanel.password"));
        passwordLabel.setLabelFor(_passwordField);
        passwordLabel.setForeground(builder._foreground);
        add(passwordLabel, cc.xyw(2, row, 1));
        add(_passwordField, cc.xyw(4, row, 1));

        layout.appendRow(new RowSpec("3dlu"));
        row++;

        _okButton = new JButton(format("AuthenticationPanel.ok"));
        SwingUtils.setOpaqueIfRequired(_okButton);
        _cancelButton = new JButton(format("AuthenticationPanel.cancel"));
        SwingUtils.setOpaqueIfRequired(_cancelButton);

        _okButton.addActionListener(submitActionListener);
        _cancelButton.addActionListener(dismissActionListener);

        layout.appendRow(new RowSpec("pref"));
        row++;

        // The buttons are right-aligned across columns 2 to 4, and the bar is made transparent so
        // the panel's background colour shows through.
        JPanel buttonPanel = ButtonBarFactory.buildRightAlignedBar(_okButton, _cancelButton);
        buttonPanel.setOpaque(false);
        add(buttonPanel, cc.xyw(2, row, 3));

        layout.appendRow(new RowSpec("8dlu"));
        row++;
    }

    /**
     *
     * @param key key
     * @param args parameters
     * @return return a message
     */
    private static String format(String key, String... args) {
        // Resolves message keys against ReleaseStation rather than this class, so its message
        // bundle supplies the texts.
        return Messages.getString(ReleaseStation.class, key, args);
    }

    /**
     * Converts the char array to a String and trims it, so "  abc " becomes "abc" and an all-blank
     * entry becomes null.
     */
    public String getPassword() {
        String input = new String(_passwordField.getPassword());
        return StringUtils.trimToNull(input);
    }

    /**
     * Trims like getPassword, so an empty or whitespace-only username is returned as null.
     */
    public String getUsername() {
        String input = _usernameField.getText();
        return StringUtils.trimToNull(input);
    }

    @Override
    public Component getComponent() {
        return this;
    }

    @Override
    public void setEventHandler(final FlashContentEventHandler eventHandler) {
        _eventHandler = eventHandler;
    }

    /**
     * Called when the panel is displayed, so typing starts in the username field.
     */
    @Override
    public void showing() {
        _usernameField.requestFocus();
    }

    /**
     * Whenever an event occurs, keep the event handler and the activity
     * listener informed.
     */
    protected void activityOccurred() {
        // Notifies the event handler only once one has been set.
        if(_eventHandler != null) {
            _eventHandler.activityOccurred();
        }
        if(_activityListener != null) {
            // Sends id 0 with the command "KEY_TYPED" for every edit, deletions included, so
            // listeners cannot tell the kind of change from it.
            _activityListener.actionPerformed(new ActionEvent(this, 0, "KEY_TYPED"));
        }
    }

    /**
     * Receives the trimmed values, either of which may be null when its field was left blank.
     */
    public interface SubmitListener {
       void submitPerformed(String username, String password);
    }

}
