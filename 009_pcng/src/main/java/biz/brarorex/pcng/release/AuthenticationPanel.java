/*
 * Builds a Swing login form that accepts a card number, a username with an optional password, and
 * optionally an anonymous login, and reports results to one ActionListener as events with the
 * commands "ACTIVITY", "LOGIN" and "ANONYMOUS_LOGIN". Constructor flags decide which sections are
 * laid out, always in the order card, username, anonymous. Edits and focus changes stamp the
 * shared timestamps _lastCardInput and _lastUserPassInput. Two one-second Swing timers read them
 * to fire a login once card input pauses, or to clear the form once user input goes idle.
 * setActionListener must be called before any input reaches the fields, because every edit reports
 * activity to that listener.
 */
package biz.brarorex.pcng.release;

import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.swing.SwingUtils;

import com.jgoodies.forms.factories.ButtonBarFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AuthenticationPanel extends JPanel {
	private static final Log logger = LogFactory.getLog(AuthenticationPanel.class);

	/**
	 * Mode flags fixed at construction; they choose both the laid-out sections and which timers
	 * run.
	 */
	private final boolean _authAllowUserName;
	private final boolean _authRequirePassword;
	private final boolean _authAllowCardNumber;
	private final boolean _authAllowAnonymous;

	/*
	 * Prefix for log messages, built from the debug name.
	 */
	private final String _debugPrefix;

	private final OnScreenKeyboard _osk;

	private final Font _largerFont;

	private final String _anonymousLabel;

	private JButton _anonymousButton;

	private final String _anonymousButtonText;

	/**
	 * Idle limit in milliseconds after user or password input before the form is cleared; it is
	 * checked only when card and username modes are both on.
	 */
	private final int _maxMillisToWaitForUserPassInput;

	/**
	 * Time of the last user/password edit or focus change; 0 means nothing is pending, so the
	 * reset timer stays idle.
	 */
	private long _lastUserPassInput = 0;

	/**
	 * Ticks every 1000 ms on the event thread. With a limit of 30000, the reset lands between 30
	 * and 31 seconds after the last input, then zeroes the stamp so it fires only once.
	 */
	private final Timer _checkForUserPassInputTimer = new Timer(1000, new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			if (_lastUserPassInput > 0 && System.currentTimeMillis() - _lastUserPassInput >= _maxMillisToWaitForUserPassInput) {
				logger.debug(_debugPrefix + "No user/password input received for " + _maxMillisToWaitForUserPassInput + "ms, resetting form.");
				_lastUserPassInput = 0;
				reset();
			}
		}
	});

	/**
	 * A password field, so a swiped or typed card number is not echoed on screen.
	 */
	private JPasswordField _cardNumber;
	/**
	 * Lower-cased and trimmed by setCardNumberHeaderAndTrailer; an empty value switches that check
	 * off.
	 */
	private String _cardNumberHeader = "";
	private String _cardNumberTrailer = "";
	private Pattern _cardNumberRegex = null;
	/**
	 * Pause after the last card keystroke that is treated as the end of the card number.
	 */
	private final int _maxMillisToWaitForCardInput = 1000;
	private long _lastCardInput = 0;
	/**
	 * Once card input has been quiet for at least 1000 ms, calls loginClicked even if the number
	 * never matched the header, trailer or regex. With one-second ticks, that is one to two
	 * seconds after the last key.
	 */
	private final Timer _checkForCardInputTimer = new Timer(1000, new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			if (_lastCardInput > 0 && System.currentTimeMillis() - _lastCardInput >= _maxMillisToWaitForCardInput) {
				logger.debug(new StringBuilder().append(_debugPrefix).append("No card input received for ")
						.append(_maxMillisToWaitForCardInput).append("ms, assuming complete.").toString());
				_lastCardInput = 0;
				loginClicked();
			}
		}
	});

	/**
	 * True only when card and username modes are combined; it adds the instructions label above
	 * the username row.
	 */
	private final boolean _showUsernameLoginLabel;

	private final String _usernameLoginLabel;

	private JTextField _userName;

	private JPasswordField _password;

	private JButton _login;

	/**
	 * The single receiver of every panel event; it is replaced rather than added to.
	 */
	private ActionListener _actionListener;

	/**
	 * Card/username form without anonymous login or instructions; it uses the shared on-screen
	 * keyboard instance.
	 */
	public AuthenticationPanel(String debugName, boolean allowUserName, boolean requirePassword, boolean allowCardNumber,
			int loginInputResetTime) {
		_debugPrefix = debugName + ": ";
		logger.debug(_debugPrefix + "create authentication panel");

		_authAllowUserName = allowUserName;
		_authRequirePassword = requirePassword;
		_authAllowCardNumber = allowCardNumber;
		_authAllowAnonymous = false;
		_anonymousLabel = null;
		_anonymousButtonText = null;
		_showUsernameLoginLabel = false;
		_maxMillisToWaitForUserPassInput = loginInputResetTime;
		_osk = OnScreenKeyboard.getInstance(null);

		if (_authAllowCardNumber) {
			_checkForCardInputTimer.start();
		}

		if (_authAllowCardNumber && _authAllowUserName) {
			_checkForUserPassInputTimer.start();
		}

		_usernameLoginLabel = null;

		// The font used for instructions and the anonymous label is bold and 1.2 times the panel
		// size, truncated, so a 12-point font becomes 14.
		_largerFont = new Font(getFont().getName(), Font.BOLD, (int) (getFont().getSize() * 1.2));

		initComponents();
		layoutComponents();
	}

	/**
	 * Either user/pass mode, card mode or a combination of both.
	 */
	public AuthenticationPanel(String debugName, boolean allowUserName, boolean requirePassword, boolean allowCardNumber,
			String usernameLoginLabel, boolean allowAnonymous, String anonymousLoginLabel, String anonymousButtonText, int loginInputResetTime) {
		// Same as the config-free constructor, but with instructions and anonymous login, using
		// the shared keyboard instance.
		this(debugName, allowUserName, requirePassword, allowCardNumber, usernameLoginLabel, allowAnonymous, anonymousLoginLabel,
				anonymousButtonText, loginInputResetTime, OnScreenKeyboard.getInstance(null));
	}

	/**
	 * Card settings, labels and the input reset time come from the station config; card input is
	 * allowed whenever the config uses card authentication. The dialog form is the one shown to
	 * authorise closing the station.
	 */
	public AuthenticationPanel(boolean dialog, ReleaseStationConfig config, boolean allowUserName, boolean requirePassword,
			boolean allowAnonymous, OnScreenKeyboard osk) {
		// The debug name "dialog" or "main" only prefixes log lines, telling the two panels apart.
		this(dialog ? "dialog" : "main", allowUserName, requirePassword, config.isUseCardAuthentication(),
				config.getCardAndUsernameInstructions(), allowAnonymous, config.getAnonymousLoginLabel(),
				config.getAnonymousLoginButtonText(), config.getLoginInputResetTime(), osk);
		// Applied after the delegate constructor has laid out the form; these values are read only
		// when a card number is extracted, so setting them late is harmless.
		setCardNumberHeaderAndTrailer(config.getCardNumberHeader(), config.getCardNumberTrailer());
		setCardNumberRegex(config.getCardNumberRegex());
		// The keyboard-opening mouse listeners are added only when the keyboard is enabled.
		if (osk.isEnabled()) {
			addOnScreenKeyboardComponents();
		}
	}

	/**
	 * The keyboard is stored first so every later step can use it.
	 */
	private AuthenticationPanel(String debugName, boolean allowUserName, boolean requirePassword, boolean allowCardNumber,
			String usernameLoginLabel, boolean allowAnonymous, String anonymousLoginLabel, String anonymousButtonText, int loginInputResetTime,
			OnScreenKeyboard osk) {
		_osk = osk;
		_debugPrefix = debugName + ": ";
		logger.debug(_debugPrefix + "create authentication panel");

		_authAllowUserName = allowUserName;
		_authRequirePassword = requirePassword;
		_authAllowCardNumber = allowCardNumber;
		_authAllowAnonymous = allowAnonymous;
		_anonymousLabel = anonymousLoginLabel;
		_anonymousButtonText = anonymousButtonText;
		_maxMillisToWaitForUserPassInput = loginInputResetTime;

		if (_authAllowCardNumber) {
			_checkForCardInputTimer.start();
		}

		if (_authAllowCardNumber && _authAllowUserName) {
			_checkForUserPassInputTimer.start();
		}

		if (_authAllowUserName && _authAllowCardNumber) {
			_showUsernameLoginLabel = true;
		} else {
			_showUsernameLoginLabel = false;
		}

		// A blank custom label falls back to a message whose key depends on whether a password is
		// asked for.
		if (StringUtils.isBlank(usernameLoginLabel)) {
			if (_authRequirePassword) {
				_usernameLoginLabel = format("or-enter-user-pass");
			} else {
				_usernameLoginLabel = format("or-enter-user");
			}
		} else {
			_usernameLoginLabel = usernameLoginLabel;
		}

		_largerFont = new Font(getFont().getName(), Font.BOLD, (int) (getFont().getSize() * 1.2));

		initComponents();
		layoutComponents();
	}

	private void layoutComponents() {
		// Three columns: right-aligned labels, a 3dlu gap, and the growing field column. The
		// sections below append rows to this layout as they go.
		FormLayout layout = new FormLayout("right:max(pref;40dlu):grow(0.2), 3dlu, max(pref;120dlu):grow(0.8)");
		setLayout(layout);

		CellConstraints cc = new CellConstraints();
		// Running row index, passed through each layout helper; each helper returns the last row
		// it used.
		int row = 0;

		if (_authAllowCardNumber) {
			row = layoutCardComponents(layout, cc, row);
		}

		if (_authAllowUserName) {
			row = layoutUserNameComponents(layout, cc, row);
		}

		if (_authAllowAnonymous) {
			row = layoutAnonymousComponents(layout, cc, row);
		}

		_userName.requestFocusInWindow();
	}

	/**
	 * The card field spans all three columns with no label, followed by a 12dlu spacer row.
	 */
	private int layoutCardComponents(FormLayout layout, CellConstraints cc, int row) {
		layout.appendRow(new RowSpec("pref"));
		row++;
		add(_cardNumber, cc.xyw(1, row, 3));
		layout.appendRow(new RowSpec("12dlu"));
		row++;
		return row;
	}

	private int layoutAnonymousComponents(FormLayout layout, CellConstraints cc, int row) {
		layout.appendRow(new RowSpec("pref"));
		row++;

		// Wrapped in html so long configured text wraps across the full width.
		JLabel anonymousLabel = new JLabel("<html>" + getAnonymousLabel() + "</html>", javax.swing.SwingConstants.CENTER);
		anonymousLabel.setFont(_largerFont);
		anonymousLabel.setForeground(getForeground());
		add(anonymousLabel, cc.xyw(1, row, 3, CellConstraints.LEFT, CellConstraints.CENTER));

		layout.appendRow(new RowSpec("3dlu"));
		row++;
		layout.appendRow(new RowSpec("pref"));
		row++;

		JPanel buttonPanel = ButtonBarFactory.buildLeftAlignedBar(_anonymousButton);
		buttonPanel.setOpaque(false);

		// The button sits under the field column only, lining up with the input boxes above.
		add(buttonPanel, cc.xyw(3, row, 1));

		layout.appendRow(new RowSpec("12dlu"));
		row++;
		return row;
	}

	/**
	 * A click on any of the three fields opens the on-screen keyboard; the listener only shows it
	 * and never closes it.
	 */
	public void addOnScreenKeyboardComponents() {
		MouseAdapter oskLaunchMouseAdapter = new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				_osk.show();
			}
		};

		_userName.addMouseListener(oskLaunchMouseAdapter);
		_password.addMouseListener(oskLaunchMouseAdapter);
		_cardNumber.addMouseListener(oskLaunchMouseAdapter);
	}

	/**
	 * Adds an optional instructions row, then the username row, an optional password row and the
	 * OK button bar, each followed by a spacer. Without a required password, the password field is
	 * never added to the panel.
	 */
	private int layoutUserNameComponents(FormLayout layout, CellConstraints cc, int row) {
		if (_showUsernameLoginLabel) {
			layout.appendRow(new RowSpec("pref"));
			row++;

			JLabel instructions = new JLabel("<html>" + getCardAndUsernameInstructions() + "</html>", javax.swing.SwingConstants.CENTER);
			instructions.setFont(_largerFont);
			instructions.setForeground(getForeground());
			add(instructions, cc.xyw(1, row, 3, CellConstraints.LEFT, CellConstraints.CENTER));

			layout.appendRow(new RowSpec("6dlu"));
			row++;
		}

		layout.appendRow(new RowSpec("pref"));
		row++;
		JLabel userNameLabel = new JLabel(format("username"));
		userNameLabel.setLabelFor(_userName);
		add(userNameLabel, cc.xyw(1, row, 1));

		add(_userName, cc.xyw(3, row, 1));

		layout.appendRow(new RowSpec("3dlu"));
		row++;

		if (_authRequirePassword) {
			layout.appendRow(new RowSpec("pref"));
			row++;
			JLabel passwordLabel = new JLabel(format("password"));
			passwordLabel.setLabelFor(_password);
			add(passwordLabel, cc.xyw(1, row, 1));

			add(_password, cc.xyw(3, row, 1));

			layout.appendRow(new RowSpec("3dlu"));
			row++;
		}

		layout.appendRow(new RowSpec("pref"));
		row++;

		JPanel buttonPanel = ButtonBarFactory.buildRightAlignedBar(_login);
		buttonPanel.setOpaque(false);

		add(buttonPanel, cc.xyw(1, row, 3));

		layout.appendRow(new RowSpec("12dlu"));
		row++;
		return row;
	}

	private void initComponents() {
		setOpaque(false);

		// Shared by the username and password documents. Each edit reports activity, rechecks the
		// OK button and stamps the idle timer.
		DocumentListener documentListener = new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				reportActivity();
				enableLoginIfDataEntered();
				_lastUserPassInput = System.currentTimeMillis();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				reportActivity();
				enableLoginIfDataEntered();
				_lastUserPassInput = System.currentTimeMillis();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				reportActivity();
				enableLoginIfDataEntered();
				_lastUserPassInput = System.currentTimeMillis();
			}
		};

		// Card edits go through checkCardNumberInput, which also stamps the card timer and may
		// start a login.
		DocumentListener cardNoListener = new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				reportActivity();
				checkCardNumberInput();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				reportActivity();
				checkCardNumberInput();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				reportActivity();
				checkCardNumberInput();
			}
		};

		// A focus change alone counts as user input, so moving between fields postpones the idle
		// reset.
		FocusListener userFocusListener = new FocusListener() {
			@Override
			public void focusGained(FocusEvent e) {
				logger.debug(_debugPrefix + "user field - focus gained.");
				reportActivity();
				_lastUserPassInput = System.currentTimeMillis();
			}

			@Override
			public void focusLost(FocusEvent e) {
				logger.debug(_debugPrefix + "user field - focus lost.");
				reportActivity();
				_lastUserPassInput = System.currentTimeMillis();
			}
		};

		FocusListener passFocusListener = new FocusListener() {
			@Override
			public void focusGained(FocusEvent e) {
				logger.debug(_debugPrefix + "pass field - focus gained.");
				reportActivity();
				_lastUserPassInput = System.currentTimeMillis();
			}

			@Override
			public void focusLost(FocusEvent e) {
				logger.debug(_debugPrefix + "pass field - focus lost.");
				reportActivity();
				_lastUserPassInput = System.currentTimeMillis();
			}
		};

		_anonymousButton = new JButton(_anonymousButtonText);
		SwingUtils.setOpaqueIfRequired(_anonymousButton);

		_anonymousButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				anonymousLoginClicked();
			}
		});

		_userName = new JTextField();
		_userName.getDocument().addDocumentListener(documentListener);
		_userName.addFocusListener(userFocusListener);

		// Enter in the username field moves to the password field when one is required; otherwise
		// it logs in directly.
		_userName.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (_authRequirePassword) {
					_password.requestFocusInWindow();
				} else {
					loginClicked();
				}
			}
		});

		_password = new JPasswordField();
		// Copies the username field's preferred size so the fields line up.
		_password.setPreferredSize(_userName.getPreferredSize());
		_password.getDocument().addDocumentListener(documentListener);
		_password.addFocusListener(passFocusListener);

		_password.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				loginClicked();
			}
		});

		_cardNumber = new JPasswordField();
		_cardNumber.setPreferredSize(_userName.getPreferredSize());
		_cardNumber.getDocument().addDocumentListener(cardNoListener);
		// Only logs; focusing the card field neither reports activity nor stamps a timer.
		_cardNumber.addFocusListener(new FocusListener() {
			@Override
			public void focusLost(FocusEvent e) {
				logger.debug(_debugPrefix + "card number field - focus lost");
			}

			@Override
			public void focusGained(FocusEvent e) {
				logger.debug(_debugPrefix + "card number field - focus gained");
			}
		});

		_login = new JButton(format("ok"));
		SwingUtils.setOpaqueIfRequired(_login);
		// Stays disabled until enableLoginIfDataEntered sees text in the username or card field.
		_login.setEnabled(false);

		_login.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				loginClicked();
			}
		});
	}

	/**
	 * Set while a card login is queued on the event thread, so a reader's burst of keystrokes
	 * queues at most one login at a time.
	 */
	private final AtomicBoolean _autoCardLoginPending = new AtomicBoolean();

	/**
	 * Runs on every card field edit. Once the text yields a conforming card number, it queues one
	 * loginClicked; later keystrokes are skipped until that queued run finishes and clears the
	 * flag.
	 */
	private void checkCardNumberInput() {
		enableLoginIfDataEntered();
		_lastCardInput = System.currentTimeMillis();
		final String cardNo = extractCardNumber(false);
		if (StringUtils.isNotBlank(cardNo)) {
			if (_autoCardLoginPending.getAndSet(true)) {
				logger.debug(_debugPrefix + "Card login attempt already pending.");
			} else {
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						try {
							logger.debug(_debugPrefix + "got card number do login.");
							loginClicked();
						} finally {
							_autoCardLoginPending.set(false);
						}
					}
				});
			}
		}
	}

	/**
	 * Extract a card number from input if it conforms to any header / trailer / regex requirements specified or return null.
	 *
	 * @param alwaysReturnCardValue
	 *            If false return null when conformance to requirements specified fails. If true return the original input
	 *            value when that is the case instead.
	 * @return a card number input value or null.
	 */
	private String extractCardNumber(boolean alwaysReturnCardValue) {
		// Surrounding whitespace is trimmed, and blank input yields null in both modes.
		String cardNo = StringUtils.trimToNull(new String(_cardNumber.getPassword()));

		if (cardNo == null) {
			return null;
		}

		// The header and trailer are matched against a lower-cased copy, since the setters also
		// lower-case them, so the comparison ignores case. For example, header "abc", trailer "x"
		// and input "ABC1234X" give "1234X" and then "1234".
		String cardNoLower = cardNo.toLowerCase();

		if (_cardNumberHeader.length() > 0) {
			// need a prefix
			if (!cardNoLower.startsWith(_cardNumberHeader)) {
				// On a header mismatch, the returned fallback is the full trimmed input.
				return alwaysReturnCardValue ? cardNo : null;
			}
			cardNo = cardNo.substring(_cardNumberHeader.length());
		}

		if (_cardNumberTrailer.length() > 0) {
			// need a suffix
			if (!cardNoLower.endsWith(_cardNumberTrailer) || cardNo.length() <= 0) {
				// The trailer is checked against the whole lower-cased input. On a mismatch, the
				// fallback already has the header removed.
				return alwaysReturnCardValue ? cardNo : null;
			}

			cardNo = cardNo.substring(0, cardNo.length() - _cardNumberTrailer.length());
		}

		if (_cardNumberRegex != null) {
			if (logger.isDebugEnabled()) {
				logger.debug(_debugPrefix + "Trying card regex: " + _cardNumberRegex.pattern());
			}

			Matcher matcher = _cardNumberRegex.matcher(cardNo);
			// A pattern without a capture group is only warned about, and the number passes
			// through unfiltered.
			if (matcher.groupCount() < 1) {
				logger.warn(_debugPrefix + "Card regex does not have a matching group: " + _cardNumberRegex.pattern());
			} else {
				// find() accepts a match anywhere, so the pattern "(\d+)" on "1234" yields group 1
				// "1234".
				if (matcher.find()) {
					String cardNoBeforeRegex = cardNo;
					// take first capture group
					cardNo = StringUtils.trimToNull(matcher.group(1));
					if (logger.isDebugEnabled()) {
						logger.debug(_debugPrefix + "Card number filter regex matched, card no found: " + (cardNo != null));
					}

					// If the first group is blank, the text from before the regex is kept.
					if (cardNo == null) {
						cardNo = cardNoBeforeRegex;
					}
				} else {
					return alwaysReturnCardValue ? cardNo : null;
				}
			}
		}

		return cardNo;
	}

	/**
	 * Returns the raw input when it does not conform, so callers get a value whenever the field is
	 * not blank.
	 */
	public String getCardNumber() {
		return extractCardNumber(true);
	}

	private void enableLoginIfDataEntered() {
		// The password is ignored, so a username alone enables OK.
		_login.setEnabled(_userName.getText().trim().length() > 0 || new String(_cardNumber.getPassword()).trim().length() > 0);
	}

	private void reportActivity() {
		ActionEvent evt = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "ACTIVITY");
		// Sent on every edit and focus change; the listener must already be set.
		_actionListener.actionPerformed(evt);
	}

	/**
	 * Closes the keyboard and zeroes both stamps so neither timer fires again for this entry, then
	 * sends "LOGIN".
	 */
	private void loginClicked() {
		logger.debug(_debugPrefix + "Login clicked.");
		_osk.close();
		_lastCardInput = 0;
		_lastUserPassInput = 0;
		if (_actionListener != null) {
			ActionEvent evt = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "LOGIN");
			_actionListener.actionPerformed(evt);
		}
	}

	/**
	 * Like loginClicked, but it leaves the on-screen keyboard open.
	 */
	private void anonymousLoginClicked() {
		logger.debug(_debugPrefix + "Anonymous login clicked.");
		_lastCardInput = 0;
		_lastUserPassInput = 0;
		if (_actionListener != null) {
			ActionEvent evt = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "ANONYMOUS_LOGIN");
			_actionListener.actionPerformed(evt);
		}
	}

	/**
	 * Restarts the timers whenever the panel is shown again, since removeNotify stops them.
	 */
	@Override
	public void addNotify() {
		super.addNotify();
		if (_authAllowCardNumber) {
			_checkForCardInputTimer.start();
		}
		if (_authAllowCardNumber && _authAllowUserName) {
			_checkForUserPassInputTimer.start();
		}
	}

	/**
	 * Stops both timers when the panel leaves its window, so a hidden form neither logs in nor
	 * resets.
	 */
	@Override
	public void removeNotify() {
		_checkForCardInputTimer.stop();
		_checkForUserPassInputTimer.stop();
		super.removeNotify();
	}

	/**
	 * Passes the colour to direct label and panel children, which include the instructions, the
	 * labels and the button bars. Input fields keep their own colours.
	 */
	@Override
	public void setForeground(Color fg) {
		super.setForeground(fg);
		Component[] comps = getComponents();
		for (int i = 0; i < comps.length; i++) {
			Component component = comps[i];
			if (component instanceof JLabel) {
				component.setForeground(fg);
			} else if (component instanceof JPanel) {
				component.setForeground(fg);
			}
		}
	}

	public String getUserName() {
		return _userName.getText();
	}

	public String getPassword() {
		return new String(_password.getPassword());
	}

	private String getCardAndUsernameInstructions() {
		return _usernameLoginLabel;
	}

	private String getAnonymousLabel() {
		if (StringUtils.isBlank(_anonymousLabel)) {
			return format("anonymous-label");
		}
		return _anonymousLabel;
	}

	/**
	 * Null becomes an empty value, which disables that check in extractCardNumber.
	 */
	public void setCardNumberHeaderAndTrailer(String header, String trailer) {
		_cardNumberHeader = StringUtils.trimToEmpty(header).toLowerCase();
		_cardNumberTrailer = StringUtils.trimToEmpty(trailer).toLowerCase();
	}

	/**
	 * Clearing the fields fires the document listeners, which stamp both timestamps again. Zeroing
	 * them after setText stops the timers from firing a login or another reset.
	 */
	public void reset() {
		logger.debug("reset");
		_userName.setText("");
		_password.setText("");
		_cardNumber.setText("");
		_login.setEnabled(false);
		_lastCardInput = 0;
		_lastUserPassInput = 0;

		// Focus goes to the card field whenever card mode is on, ready for the next swipe.
		if (_authAllowCardNumber) {
			_cardNumber.requestFocusInWindow();
		} else {
			_userName.requestFocusInWindow();
		}

		setDefaultButton();
	}

	/**
	 * Looks up "AuthenticationPanel." plus the key in the messages bound to ReleaseStation.
	 */
	private static String format(String key, String... args) {
		String fullKey = "AuthenticationPanel." + key;
		return Messages.getString(ReleaseStation.class, fullKey, args);
	}

	/**
	 * Needs the panel to be inside a window with a root pane, which also holds for reset, since
	 * reset calls this.
	 */
	public void setDefaultButton() {
		getRootPane().setDefaultButton(_login);
	}

	public ActionListener getActionListener() {
		return _actionListener;
	}

	public void setActionListener(ActionListener listener) {
		_actionListener = listener;
	}

	public Pattern getCardNumberRegex() {
		return _cardNumberRegex;
	}

	/**
	 * Read on each extraction, so a change applies to the next card input.
	 */
	public void setCardNumberRegex(Pattern cardNumberRegex) {
		_cardNumberRegex = cardNumberRegex;
	}
}
