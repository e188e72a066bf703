/*
 * Presents a username and password form as flash content, built only through Builder, which
 * requires both colors and a submit listener. Enter in the username field moves focus to the
 * password field. Enter in the password field or OK closes the on-screen keyboard, passes the
 * trimmed fields to the SubmitListener and hides the content through the handler given to
 * setEventHandler. Cancel closes the keyboard and dismisses instead. Every edit in either field
 * goes through activityOccurred to the handler and the optional activity listener.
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

public class FlashSelfAssociationUserPasswordInput extends JPanel
		implements FlashContent {

	/**
	 * Receives the values of getUsername and getPassword, so either may be null when its field is
	 * blank or only whitespace.
	 */
	public interface SubmitListener {

		void submitPerformed(final String username, final String password);
	}

	private static final Log logger = LogFactory.getLog(FlashSelfAssociationUserPasswordInput.class);
	private JTextField _usernameField;
	private JPasswordField _passwordField;
	private final SubmitListener _submitListener;
	/**
	 * Optional; when null, activityOccurred only notifies the event handler.
	 */
	private final ActionListener _activityListener;
	private final JButton _okButton;
	private final JButton _cancelButton;
	/**
	 * Each panel gets its own keyboard instance using the default keyboard path.
	 */
	private final OnScreenKeyboard _osk = OnScreenKeyboard.getInstance(null);

	/**
	 * Static and so shared by every panel. Builder.oskEnabled writes it and the constructor reads
	 * it, so a change only affects panels built afterwards.
	 */
	private static boolean _oskEnabled;
	/**
	 * Null until setEventHandler is called; volatile so a handler set from another thread is seen
	 * by the listeners.
	 */
	private volatile FlashContentEventHandler _eventHandler;
	
	public FlashSelfAssociationUserPasswordInput(final Builder builder) {
		_submitListener = builder._submitListener;
		_activityListener = builder._activityListener;

		final ActionListener submitActionListener = new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				_osk.close();
				_submitListener.submitPerformed(getUsername(), getPassword());
				// Unlike the dismiss path there is no null check here, so setEventHandler must
				// have been called before a submit can happen.
				_eventHandler.hide();
			}
		};
		
		// Enter in the username field counts as an incomplete submit and only moves focus to the
		// password field.
		final ActionListener incompleteSubmitListener = new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				_passwordField.requestFocus();
			}
		};
		
		final ActionListener dismissActionListener = new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				_osk.close();
				if (_eventHandler != null) {
					_eventHandler.dismiss();
				}
			}
		};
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
		
		// Tracks the 1-based index of the last appended row. Each appendRow is followed by ++row,
		// so components go into the row just added.
		int row = 0;
		
		// Columns 1 and 5 are margins, 2 holds labels, 3 is a gap and 4 holds fields; extra width
		// is split 20% to labels and 80% to fields.
		final FormLayout layout = new FormLayout(
				"8dlu, right:max(pref;40dlu):grow(0.2), 3dlu, max(pref;120dlu):grow(0.8), 24dlu");

		setLayout(layout);
		final CellConstraints cc = new CellConstraints();

		layout.appendRow(new RowSpec("6dlu"));
		++row;

		// Add the instructions
		layout.appendRow(new RowSpec("pref"));
		++row;
        final JLabel instructions = new JLabel(format("ReleaseStationFrame.enter-username-password"));
		instructions.setForeground(getForeground());
		// Spanning 3 columns from column 2 covers the label, gap and field columns.
		add(instructions, cc.xyw(2, row, 3,
				CellConstraints.CENTER, CellConstraints.CENTER));

		layout.appendRow(new RowSpec("6dlu"));
		++row;

		_usernameField = new JTextField();
		// Need this to jump to password field when ENTER is hit
		_usernameField.addActionListener(incompleteSubmitListener);

		_usernameField.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(final KeyEvent e) {
				// Besides the action listener, Enter here also moves focus to the password field,
				// but only while that field is blank.
				if (e.getKeyChar() == '\n') {
					System.out.println("enter pressed");
					if (StringUtils.isBlank(new String(_passwordField.getPassword()))) {
						_passwordField.requestFocus();
					}
				}
			}
		});
		if (_oskEnabled) {
			_usernameField.addMouseListener(oskLaunchAdapter);
		}
		// Inserts, removals and attribute changes all count as activity.
		_usernameField.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(final DocumentEvent e) {
				activityOccurred();
			}

			public void removeUpdate(final DocumentEvent e) {
				activityOccurred();
			}

			public void changedUpdate(final DocumentEvent e) {
				activityOccurred();
			}
		});
		layout.appendRow(new RowSpec("pref"));
		++row;
		final JLabel userNameLabel = new JLabel(format("AuthenticationPanel.username"));
		userNameLabel.setLabelFor(_usernameField);
		userNameLabel.setForeground(builder._foreground);
		add(userNameLabel, cc.xyw(2, row, 1));
		add(_usernameField, cc.xyw(4, row, 1));

		layout.appendRow(new RowSpec("3dlu"));
		++row;

		_passwordField = new JPasswordField();
		// Enter in the password field submits, just as OK does.
		_passwordField.addActionListener(submitActionListener);
		if (_oskEnabled) {
			_passwordField.addMouseListener(oskLaunchAdapter);
		}
		_passwordField.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(final DocumentEvent e) {
				activityOccurred();
			}

			public void removeUpdate(final DocumentEvent e) {
				activityOccurred();
			}

			public void changedUpdate(final DocumentEvent e) {
				activityOccurred();
			}
		});
		layout.appendRow(new RowSpec("pref"));
		++row;
		final JLabel passwordLabel = new JLabel(format("AuthenticationPanel.password"));
		passwordLabel.setLabelFor(_passwordField);
		passwordLabel.setForeground(builder._foreground);
		add(passwordLabel, cc.xyw(2, row, 1));
		add(_passwordField, cc.xyw(4, row, 1));

		layout.appendRow(new RowSpec("3dlu"));
		++row;

		_okButton = new JButton(format("AuthenticationPanel.ok"));
		SwingUtils.setOpaqueIfRequired(_okButton);
		_cancelButton = new JButton(format("AuthenticationPanel.cancel"));
		SwingUtils.setOpaqueIfRequired(_cancelButton);

		_okButton.addActionListener(submitActionListener);
		_cancelButton.addActionListener(dismissActionListener);

		layout.appendRow(new RowSpec("pref"));
		++row;

		// The bar spans columns 2 to 4, with the buttons right-aligned under the fields.
		final JPanel buttonPanel = ButtonBarFactory.buildRightAlignedBar(_okButton, _cancelButton);
		buttonPanel.setOpaque(false);
		add(buttonPanel, cc.xyw(2, row, 3));

		layout.appendRow(new RowSpec("8dlu"));
		++row;

	}

	private static String format(final String key, final String... args) {
		return Messages.getString(ReleaseStation.class, key, args);
	}

	public String getPassword() {
		final String input = new String(_passwordField.getPassword());
		// With trimToNull, "  secret " gives "secret", while "" or "   " gives null.
		final String password = StringUtils.trimToNull(input);
		return password;
	}

	public String getUsername() {
		final String input = _usernameField.getText();
		final String userName = StringUtils.trimToNull(input);
		return userName;
	}


	/**
	 * Collects settings for the constructor, which copies the listeners and uses the colors only
	 * during layout. oskEnabled is the exception: it writes the static flag at once rather than a
	 * builder field.
	 */
	public static class Builder {

		private Color _background;
		private Color _foreground;
		private SubmitListener _submitListener;
		private ActionListener _activityListener;

		public Builder background(final Color background) {
			_background = background;
			return this;
		}

		public Builder oskEnabled(final boolean enabled) {
			//ugh, hate static state but..
			FlashSelfAssociationUserPasswordInput._oskEnabled = enabled;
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
		 * The activity listener is optional. The keyboard flag keeps its last value, which is
		 * false if oskEnabled was never called.
		 */
		public FlashSelfAssociationUserPasswordInput build() {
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

	public Component getComponent() {
		return this;
	}

	public void setEventHandler(final FlashContentEventHandler eventHandler) {
		_eventHandler = eventHandler;
	}

	@SuppressWarnings({"NestedAssignment"})
	public void showing() {
		// Puts the cursor in the username field each time the content is shown.
		_usernameField.requestFocus();
	}

	/**
	 * Called for every document change in either field. The handler is null-checked because edits
	 * can happen before setEventHandler.
	 */
	protected void activityOccurred() {
		if (_eventHandler != null) {
			_eventHandler.activityOccurred();
		}
		if (_activityListener != null) {
			// The event id 0 and command "KEY_TYPED" are fixed, and the source is this panel.
			_activityListener.actionPerformed(new ActionEvent(this, 0, "KEY_TYPED"));
		}
	}
}
