/*
 * Builds a Swing panel that asks for a username and password and hands them to a submit listener,
 * shown as flash content. A Builder checks that the keyboard, the colours and the submit listener
 * are present before the constructor wires the fields. Enter in the username field moves focus to
 * the password field, and Enter in the password field or the OK button submits. Submitting hides
 * the on-screen keyboard, passes the trimmed values on, and hides the content through the event
 * handler given later via setEventHandler; Cancel hides the keyboard and dismisses. Every edit in
 * either field reports activity to the event handler and the optional activity listener.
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
import java.util.Arrays;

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

    public interface SubmitListener {

        /**
         * Both values come from getUsername and getPassword, so either is null when its field is
         * empty or holds only whitespace.
         */
        void submitPerformed(final String username, final String password);

    }

    /**
     * Collects the constructor's inputs. The activity listener is the only one that may be left
     * unset.
     */
    public static class Builder {

        private OnScreenKeyboard _osk;
        private Color _background;
        private Color _foreground;
        private SubmitListener _submitListener;
        private ActionListener _activityListener;

        public Builder onScreenKeyboard(final OnScreenKeyboard osk) {
            _osk = osk;
            return this;
        }

        public Builder background(final Color background) {
            _background = background;
            return this;
        }

        public Builder foreground(final Color foreground) {
            _foreground = foreground;
            return this;
        }

        public Builder submitListener(final SubmitListener submitListener) {
            _submitListener = submitListener;
            return this;
        }

        public Builder activityListener(final ActionListener activityListener) {
            _activityListener = activityListener;
            return this;
        }

        /**
         * Throws IllegalStateException for the first missing required value, checked in the order
         * keyboard, background, foreground, submit listener.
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
     * Owned by this instance and assigned by its constructor.
     */
    private JTextField _usernameField;

    private JPasswordField _passwordField;

    private final SubmitListener _submitListener;
    /**
     * May be null; activityOccurred checks it before use.
     */
    private final ActionListener _activityListener;
    private final JButton _okButton;

    private final JButton _cancelButton;

    private final OnScreenKeyboard _osk;
    /**
     * It is volatile so that a handler set through setEventHandler from another thread is seen by
     * the Swing listeners that read it. It stays null until that call.
     */
    private volatile FlashContent.FlashContentEventHandler _eventHandler;

    /**
     * A panel which asks for a username and password and passes them to the submit listener.
     */
    public FlashSelfAssociationUserPasswordInput(final Builder builder) {
        super();
        _osk = builder._osk;
        _submitListener = builder._submitListener;
        _activityListener = builder._activityListener;

        // The keyboard is hidden before the listener runs, and the panel is hidden after it. This
        // path reads _eventHandler without a null check, so setEventHandler must have been called
        // before a submit.
        final ActionListener submitActionListener = e -> {
            _osk.hide();
            _submitListener.submitPerformed(getUsername(), getPassword());
            _eventHandler.hide();
        };

        // Enter in the username field does not submit; it only moves focus to the password field.
        final ActionListener incompleteSubmitListener = e -> _passwordField.requestFocus();

        // Cancel hides the keyboard, then dismisses once an event handler has been set.
        final ActionListener dismissActionListener = e -> {
            _osk.hide();
            if (_eventHandler != null) {
                _eventHandler.dismiss();
            }
        };

        // Both fields share this adapter, so clicking either one shows the on-screen keyboard.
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

        int row = 0;
        // There are five columns: an 8dlu margin, a right-aligned label column at least 40dlu
        // wide, a 3dlu gap, a field column at least 120dlu wide, and a 24dlu margin. The label and
        // field columns share extra width in a 0.2 to 0.8 ratio.
        final FormLayout layout = new FormLayout("8dlu, right:max(pref;40dlu):grow(0.2), 3dlu, max(pref;120dlu):grow(0.8), 24dlu");
        setLayout(layout);
        final CellConstraints cc = new CellConstraints();

        // blank row
        layout.appendRow(new RowSpec("6dlu"));
        // row is incremented right after each appendRow, so it holds the 1-based index of the row
        // just added, which the cc.xyw calls below use. For example, the instruction row is row 2.
        row++;

        // instruction row
        layout.appendRow(new RowSpec("pref"));
        row++;
        final JLabel instructions = new JLabel(format("ReleaseStationFrame.enter-username-password"));
        instructions.setForeground(getForeground());
        // Spans three columns from column 2, covering the label column, the gap and the field
        // column.
        add(instructions, cc.xyw(2, row, 3, CellConstraints.CENTER, CellConstraints.CENTER));

        // blank row
        layout.appendRow(new RowSpec("6dlu"));
        row++;

        // username entry row
        _usernameField = new JTextField();
        _usernameField.addActionListener(incompleteSubmitListener);

        _usernameField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(final KeyEvent e) {
                if (e.getKeyChar() == '\n') {
                    System.out.println("enter pressed");
                    if (StringUtils.isBlank(Arrays.toString(_passwordField.getPassword()))) {
                        _passwordField.requestFocus();
                    }
                }
            }
        });
        _usernameField.addMouseListener(oskLaunchAdapter);
        // Any insert, removal or attribute change in the username text counts as activity.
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
        final JLabel userNameLabel = new JLabel(format("AuthenticationPanel.username"));
        userNameLabel.setLabelFor(_usernameField);
        userNameLabel.setForeground(builder._foreground);
        add(userNameLabel, cc.xyw(2, row, 1));
        // Labels sit in column 2 and fields in column 4, with the 3dlu gap column between them.
        add(_usernameField, cc.xyw(4, row, 1));

        // blank row
        layout.appendRow(new RowSpec("3dlu"));
        row++;

        // password entry row
        _passwordField = new JPasswordField();
        // Enter in the password field submits, the same as the OK button.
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
        final JLabel passwordLabel = new JLabel(format("AuthenticationPanel.password"));
        passwordLabel.setLabelFor(_passwordField);
        passwordLabel.setForeground(builder._foreground);
        add(passwordLabel, cc.xyw(2, row, 1));
        add(_passwordField, cc.xyw(4, row, 1));

        // blank row
        layout.appendRow(new RowSpec("3dlu"));
        row++;

        // buttons
        _okButton = new JButton(format("AuthenticationPanel.ok"));
        SwingUtils.setOpaqueIfRequired(_okButton);
        _cancelButton = new JButton(format("AuthenticationPanel.cancel"));
        SwingUtils.setOpaqueIfRequired(_cancelButton);

        _okButton.addActionListener(submitActionListener);
        _cancelButton.addActionListener(dismissActionListener);

        layout.appendRow(new RowSpec("pref"));
        row++;
        // The OK/Cancel bar is right-aligned and made transparent so the panel's background colour
        // shows through.
        final JPanel buttonPanel = ButtonBarFactory.buildRightAlignedBar(_okButton, _cancelButton);
        buttonPanel.setOpaque(false);
        add(buttonPanel, cc.xyw(2, row, 3));

        layout.appendRow(new RowSpec("8dlu"));
        row++;
    }

    private static String format(final String key, final String... args) {
        // Keys are used as given, for example 'AuthenticationPanel.ok', and looked up in
        // ReleaseStation's messages.
        return Messages.getString(ReleaseStation.class, key, args);
    }

    public String getPassword() {
        // Copies the char array into a String and trims it, so '  abc ' gives 'abc' and '   '
        // gives null.
        final String input = new String(_passwordField.getPassword());
        return StringUtils.trimToNull(input);
    }

    public String getUsername() {
        final String input = _usernameField.getText();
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

    @Override
    public void showing() {
        // When the content is shown, the caret goes to the username field first.
        _usernameField.requestFocus();
    }

    /**
     * Called for every document change in either field. Each recipient is notified only if
     * present; the activity listener gets an ActionEvent from this panel with the command
     * 'KEY_TYPED'.
     */
    protected void activityOccurred() {
        if (_eventHandler != null) {
            _eventHandler.activityOccurred();
        }
        if (_activityListener != null) {
            _activityListener.actionPerformed(new ActionEvent(this, 0, "KEY_TYPED"));
        }
    }

}
