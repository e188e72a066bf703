/*
 * Shows one pay station session in a Swing panel: the user, an optional job cost, the starting
 * balance, the credit added so far and the resulting balance, with a done button. Release Station
 * calls activate and deactivate from a thread other than the event thread. These start and end the
 * session through the credit source manager and fill or clear the labels on the event thread. The
 * inner event handler receives the manager's callbacks and moves them onto the event thread; its
 * dialog methods block the calling thread until the flash pane submits or dismisses. The atomic
 * active flag is shared by all three and gates whether dialogs are shown.
 */
package biz.brarorex.pcng.release;

import biz.brarorex.pcng.release.paystation.CreditSourceManager;
import biz.brarorex.pcng.release.paystation.CreditSourceSession;
import biz.brarorex.pcng.release.paystation.creditsource.CreditSource;
import biz.brarorex.pcng.util.BrowserLinkUtils;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.swing.SwingUtils;
import biz.brarorex.pcng.util.swing.flash.FlashCardInput;
import biz.brarorex.pcng.util.swing.flash.FlashInput;
import biz.brarorex.pcng.util.swing.flash.FlashMessage;
import biz.brarorex.pcng.util.swing.flash.FlashPane;
import biz.brarorex.pcng.util.swing.flash.FlashPasswordInput;
import biz.brarorex.pcng.util.swing.flash.FlashYesNo;
import biz.brarorex.pcng.util.tuple.Pair;

import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.factories.ButtonBarFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;
import com.jgoodies.forms.layout.Sizes;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Acts as its own action listener for the done button, whose "DONE" command is forwarded to the
 * panel listener as completion of the current session.
 */
public class PayStationPanel extends JPanel implements ActionListener {

	protected static final Log logger = LogFactory.getLog(PayStationPanel.class);
	private static final int HOTKEY_DONE = KeyEvent.VK_D;

	// Whether this panel is currently active or not.
	private AtomicBoolean _active = new AtomicBoolean();

	// GUI components.
	private JEditorPane _generalInstructions;
	/**
	 * Holds transient messages from the credit source; setUserMessage wraps them in html and may
	 * recolour the label.
	 */
	private JLabel _userMessageArea;
	private JLabel _userLabel;
	private JLabel _user;
	private JLabel _jobCostLabel;
	private JLabel _jobCost;
	private JLabel _initialBalanceLabel;
	private JLabel _initialBalance;
	private JLabel _amountAddedLabel;
	private JLabel _amountAdded;
	private JLabel _newBalanceLabel;
	private JLabel _statusLabel;
	private JLabel _newBalance;
	private JButton _doneButton;

	// Other references.
	private final ReleaseStationConfig _config;
	private final CreditSourceManager _creditSourceManager;
	private final PayStationPanelListener _payStationPanelListener;
	/**
	 * Created once per panel; the manager queries its isActive, which reads this panel's active
	 * flag.
	 */
	private final CreditSourceEventHandler _payEventHandler;
	private final FlashPane _flashPane;
	private final OnScreenKeyboard _osk;

	/**
	 * _creditSourceManager and _config must be assigned before initComponents, which reads both,
	 * and initComponents must run before layoutComponents, which adds the built fields and tests
	 * _generalInstructions for null.
	 */
	public PayStationPanel(
			CreditSourceManager payStation,
			ReleaseStationConfig config,
			PayStationPanelListener payStationPanelListener,
			FlashPane flashPane,
			OnScreenKeyboard osk
	) {

		_config = config;
		_payEventHandler = new CreditSourceEventHandler();
		_creditSourceManager = payStation;
		_payStationPanelListener = payStationPanelListener;
		_flashPane = flashPane;
		_osk = osk;

		initComponents();
		layoutComponents();
	}

	/**
	 * This is called by Release Station when we should start trying to monitor the credit source for user activity.
	 */
	public boolean activate(final CreditSourceSession creditSourceSession) {
		// Starting the session and the invokeAndWait calls below run on the caller's thread, so
		// this must not be the event thread; the assertion only fires when assertions are enabled.
		assert !SwingUtilities.isEventDispatchThread();

		// If we're already active, something's wrong. Ignore it.
		if (_active.getAndSet(true)) {
			// getAndSet sets the flag atomically, so if two callers race only the first gets past
			// this check.
			logger.debug("Trying to activate pay station panel but already active. Ignoring.");
			return false;
		}

		// We also need to set the UI text.
		final Double userBalance;

		// Start the credit source session.
		try {
			// The returned balance may be null, in which case the balance labels are left
			// untouched (deactivate clears them to null).
			userBalance = getCreditSourceManager().startPayStationSession(creditSourceSession);
		} catch (CreditSourceManager.DisabledException de) {
			// A disabled pay station is shown to the user as a warning flash rather than reported
			// to the listener as an error.
			String msg = Messages.getString(ReleaseStationFrame.class, "ReleaseStationFrame.pay-station-disabled");
			_flashPane.show(
					new FlashMessage.WarnBuilder(msg).build(),
					10000
			);
			// Deactivating clears the active flag again so a later activate can succeed, unless
			// the credit source vetoes ending the session.
			deactivate();
			return false;
		} catch (Exception e) {
			String msg = e.getMessage();
			// Prefers the message of the direct cause, so a wrapping exception reports the message
			// of the exception it wraps.
			if (e.getCause() != null) {
				msg = e.getCause().getMessage();
			}
			logger.error(msg, e);
			getPayStationPanelListener().errored(msg);
			deactivate();
			return false;
		}

		// Waits for the labels to be filled before reporting success.
		runOnEventThread(new Runnable() {
			@Override
			public void run() {
				_user.setText(creditSourceSession.getUser().getUserName());
				if (userBalance != null) {
					_initialBalance.setText(formatBalance(userBalance));
					_newBalance.setText(formatBalance(userBalance));
				}
				// A requested amount of -1 means there is no job to pay for, so the job cost row
				// stays hidden.
				if (creditSourceSession.getRequestedAmount() != -1) {
					_jobCost.setText(
							getCreditSourceManager().formatCost(creditSourceSession.getRequestedAmount())
					);
					showPrintJobCost(true);
				}
				// The amount added starts at a formatted zero; credit callbacks replace it as
				// money arrives.
				_amountAdded.setText(formatBalance(0));
			}
		}, true);

		return true;
	}

	/**
	 * This is called by Release Station to deactivate the panel.
	 */
	public boolean deactivate() {
		assert !SwingUtilities.isEventDispatchThread();
		// Stays true when no session is open, so deactivation then goes ahead without asking the
		// credit source.
		boolean proceed = true;

		// Dismiss any flash messages and proceed.
		runOnEventThread(new Runnable() {
			@Override
			public void run() {
				// Shows a wait cursor while endSession runs on the calling thread; the panel must
				// already have a parent container here.
				getParent().setCursor(new Cursor(Cursor.WAIT_CURSOR));
				_flashPane.dismiss();
			}
		}, true);

		// Tell the credit source to end the session and proceed.
		if (getPayStationSession() != null) {
			logger.debug("Ending open session with credit source.");
			// endSession returns false to veto; the cursor is still restored, but the panel then
			// stays active with its labels intact.
			proceed = getCreditSourceManager().endSession();
		}

		// Reset to default cursor.
		runOnEventThread(new Runnable() {
			@Override
			public void run() {
				getParent().setCursor(Cursor.getDefaultCursor());
			}
		}, true);

		// Credit source vetoed proceeding.
		if (!proceed) {
			logger.debug("Credit source preventing ending of session.");
			return false;
		}

		// Now do the proper deactivation on the event thread.
		runOnEventThread(new Runnable() {
			@Override
			public void run() {
				_user.setText(null);
				_jobCost.setText(null);
				_initialBalance.setText(null);
				_amountAdded.setText(null);
				_newBalance.setText(null);
				showPrintJobCost(false);
				// The active flag is cleared last, after the labels are reset, so the handler's
				// isActive stays true until the screen is cleared.
				_active.set(false);
			}
		}, true);
		return true;
	}

	/**
	 * The job cost label and its value are always shown or hidden together.
	 */
	private void showPrintJobCost(boolean show) {
		_jobCost.setVisible(show);
		_jobCostLabel.setVisible(show);
	}

	private void initComponents() {
		setBackground(_config.getBackgroundColor());

		// Bold at 1.2 times the panel font size, truncated to an int; for example a 12 point font
		// gives 14 (from 14.4).
		final Font instructionsFont = new Font(getFont().getName(), Font.BOLD, (int) (getFont().getSize() * 1.2));

		// General instructions are rendered in the center-top as an html area.
		String generalInstructionText = getCreditSourceManager().getPayStationConfig().getInstructions();
		// With blank instructions no editor pane is made, _generalInstructions stays null, and
		// layoutComponents skips its row.
		if (StringUtils.isNotBlank(generalInstructionText)) {
			_generalInstructions = new JEditorPane("text/html", generalInstructionText);
			// Makes the html pane use the font and foreground set on the component below instead
			// of its own defaults.
			_generalInstructions.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
			_generalInstructions.setBorder(Borders.DLU7_BORDER);
			_generalInstructions.setOpaque(false);
			_generalInstructions.setFont(instructionsFont);
			// Selection colours equal the text and background colours, so selected text shows no
			// visible highlight.
			_generalInstructions.setSelectedTextColor(_config.getFontColor());
			_generalInstructions.setSelectionColor(_config.getBackgroundColor());
			_generalInstructions.setEditable(false);
			_generalInstructions.setForeground(_config.getFontColor());
			_generalInstructions.addHyperlinkListener(new HyperlinkListener() {
				@Override
				public void hyperlinkUpdate(HyperlinkEvent hle) {
					// Only clicks open a link; hover enter and exit events are ignored.
					if (HyperlinkEvent.EventType.ACTIVATED.equals(hle.getEventType())) {
						// The description is the raw href text, which is available even when it is
						// not a well-formed URL.
						String link = hle.getDescription();
						if (StringUtils.isNotBlank(link)) {
							logger.debug("Opening link in browser: " + link);
							BrowserLinkUtils.openBrowser(link);
						}
					}
				}
			});
		}

		_userMessageArea = new JLabel("");
		_userMessageArea.setForeground(_config.getFontColor());
		_userMessageArea.setBorder(Borders.DLU14_BORDER);
		_userMessageArea.setOpaque(false);
		_userMessageArea.setFont(instructionsFont);
		_userMessageArea.setForeground(_config.getFontColor());

		// Labels are read from the message bundle under keys prefixed with the class name, e.g.
		// "PayStationPanel.user".
		_userLabel = new JLabel(format("user"));
		_userLabel.setBorder(Borders.DLU4_BORDER);
		_userLabel.setForeground(_config.getFontColor());

		_user = new JLabel();
		_userLabel.setLabelFor(_user);
		_user.setBorder(Borders.DLU4_BORDER);
		_user.setForeground(_config.getFontColor());

		_initialBalanceLabel = new JLabel(format("initial-balance"));
		_initialBalanceLabel.setBorder(Borders.DLU4_BORDER);
		_initialBalanceLabel.setForeground(_config.getFontColor());

		_initialBalance = new JLabel();
		_initialBalanceLabel.setLabelFor(_initialBalance);
		_initialBalance.setBorder(Borders.DLU4_BORDER);
		_initialBalance.setForeground(_config.getFontColor());

		_amountAddedLabel = new JLabel(format("amount-added"));
		_amountAddedLabel.setBorder(Borders.DLU4_BORDER);
		_amountAddedLabel.setForeground(_config.getFontColor());

		_amountAdded = new JLabel();
		_amountAddedLabel.setLabelFor(_amountAdded);
		_amountAdded.setBorder(Borders.DLU4_BORDER);
		_amountAdded.setForeground(_config.getFontColor());

		_newBalanceLabel = new JLabel(format("new-balance"));
		_newBalanceLabel.setBorder(Borders.DLU4_BORDER);
		_newBalanceLabel.setForeground(_config.getFontColor());

		_newBalance = new JLabel();
		_newBalanceLabel.setLabelFor(_newBalance);
		_newBalance.setBorder(Borders.DLU4_BORDER);
		_newBalance.setForeground(_config.getFontColor());

		_jobCostLabel = new JLabel(format("job-cost"));
		_jobCostLabel.setBorder(Borders.DLU4_BORDER);
		_jobCostLabel.setForeground(_config.getFontColor());
		// The job cost label and value start hidden; activate shows them only when the session has
		// a requested amount.
		_jobCostLabel.setVisible(false);

		_jobCost = new JLabel();
		_jobCostLabel.setLabelFor(_jobCost);
		_jobCost.setBorder(Borders.DLU4_BORDER);
		_jobCost.setForeground(_config.getFontColor());
		_jobCost.setVisible(false);

		_statusLabel = new JLabel();
		_statusLabel.setBorder(Borders.DLU4_BORDER);
		_statusLabel.setForeground(_config.getFontColor());

		// Button and panel are right aligned.
		_doneButton = new JButton(format("done"));
		_doneButton.setMnemonic(HOTKEY_DONE);
		SwingUtils.setOpaqueIfRequired(_doneButton);
		// The command string must match the one tested in actionPerformed.
		_doneButton.setActionCommand("DONE");
		_doneButton.addActionListener(this);
	}

	/**
	 * Rows are appended one at a time, with row tracking the 1-based index of the row just added.
	 * The first and last rows share spare height 0.4 to 0.6, so the content sits a little above
	 * centre. With instructions present, the user row is row 4 and the job cost row is row 5.
	 */
	private void layoutComponents() {
		// Content is all grouped together, two cols in the center and grows down to fit.
		FormLayout layout = new FormLayout("default:grow(0.5), default:grow(0.5)");

		setLayout(layout);

		CellConstraints cc = new CellConstraints();

		int row = 0;
		layout.appendRow(new RowSpec("default:grow(0.4)"));
		row++;

		// Instructions area
		if (_generalInstructions != null) {
			layout.appendRow(new RowSpec("fill:pref"));
			row++;
			add(_generalInstructions, cc.xyw(1, row, 2, "center, top"));
		}

		// Show transient status messages
		if (_userMessageArea != null) {
			layout.appendRow(new RowSpec("fill:pref"));
			row++;
			add(_userMessageArea, cc.xyw(1, row, 2, "center, top"));
		}

		layout.appendRow(new RowSpec("fill:pref"));
		row++;
		add(_userLabel, cc.xy(1, row, "right, top"));
		add(_user, cc.xy(2, row, "left, top"));

		layout.appendRow(new RowSpec("fill:pref"));
		row++;
		add(_jobCostLabel, cc.xy(1, row, "right, top"));
		add(_jobCost, cc.xy(2, row, "left, top"));

		// A 20 dlu spacer separates the user and job cost rows from the balance rows.
		layout.appendRow(new RowSpec("20dlu"));
		row++;
		layout.appendRow(new RowSpec("fill:pref"));
		row++;
		add(_initialBalanceLabel, cc.xy(1, row, "right, top"));
		add(_initialBalance, cc.xy(2, row, "left, top"));

		layout.appendRow(new RowSpec("fill:pref"));
		row++;
		add(_amountAddedLabel, cc.xy(1, row, "right, top"));
		add(_amountAdded, cc.xy(2, row, "left, top"));

		// A one-dlu row holds a 200 by 4 pixel opaque panel drawn as a rule above the new balance.
		layout.appendRow(new RowSpec(Sizes.DLUX1));
		row++;
		JPanel line = new JPanel();
		line.setOpaque(true);
		line.setForeground(_config.getFontColor());
		line.setBorder(Borders.DLU4_BORDER);
		line.setPreferredSize(new Dimension(200, 4));
		add(line, cc.xyw(1, row, 2, "center, top"));

		layout.appendRow(new RowSpec("fill:pref"));
		row++;
		add(_newBalanceLabel, cc.xy(1, row, "right, top"));
		add(_newBalance, cc.xy(2, row, "left, top"));

		// An eight-dlu gap comes before the status row and the button bar.
		layout.appendRow(new RowSpec(Sizes.DLUX8));
		row++;
		layout.appendRow(new RowSpec("fill:pref"));
		row++;
		add(_statusLabel, cc.xyw(1, row, 2, "center, top"));

		layout.appendRow(new RowSpec("fill:pref"));
		row++;
		JPanel buttonPanel = ButtonBarFactory.buildRightAlignedBar(_doneButton);
		buttonPanel.setOpaque(false);
		buttonPanel.setBorder(Borders.DLU14_BORDER);
		add(buttonPanel, cc.xyw(1, row, 2, "center, top"));

		// The trailing grow row takes the larger share of spare height and pushes the content
		// upward.
		layout.appendRow(new RowSpec("default:grow(0.6)"));
		row++;
	}

	/**
	 * Extra args are passed through to Messages for substitution into the looked-up text.
	 */
	private static String format(final String key, final String... args) {
		String fullKey = PayStationPanel.class.getSimpleName() + "." + key;
		return Messages.getString(ReleaseStation.class, fullKey, args);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		String command = e.getActionCommand();
		// The completion passes the manager's current session, which may be null if no session is
		// open.
		if (command.equals("DONE")) {
			logger.debug("Done button pressed on pay station panel.");
			getPayStationPanelListener().completed(getPayStationSession());
		}
	}

	/**
	 * A null message becomes empty text. Wrapping in html lets the label render markup and wrap
	 * lines. A null colour keeps whatever colour the previous message set.
	 */
	protected void setUserMessage(String message, Color color) {
		if (message == null) {
			message = "";
		}

		String html = "<html>" + message + "</html>";
		_userMessageArea.setText(html);

		if (color != null) {
			_userMessageArea.setForeground(color);
		}
	}

	private CreditSourceManager getCreditSourceManager() {
		return _creditSourceManager;
	}

	protected PayStationPanelListener getPayStationPanelListener() {
		return _payStationPanelListener;
	}

	public void focusDoneButton() {
		_doneButton.requestFocus();
	}

	public CreditSourceEventHandler getPayEventHandler() {
		return _payEventHandler;
	}

	/**
	 * Reads through to the manager on each call, so the result follows the manager's session
	 * rather than one kept by this panel.
	 */
	public CreditSourceSession getPayStationSession() {
		// Returns the credit source manager's current session.
		return getCreditSourceManager().getCreditSourceSession();
	}

	/**
	 * Delegates to the manager so that starting balances use the same formatting the manager
	 * applies elsewhere.
	 */
	private String formatBalance(double balance) {
		return getCreditSourceManager().formatBalance(balance);
	}

	// Callback interface.
	public interface PayStationPanelListener {
		void reportActivity();
		void completed(CreditSourceSession payStationSession);
		void errored(String message);
	}

	// Callback interface for use by CreditSourceManager when communicating with sources.
	class CreditSourceEventHandler implements CreditSourceManager.CreditSourceEventListener {

		@Override
		public boolean isActive() {
			return _active.get();
		}

		@Override
		public void reportActivity() {
			// Posted without waiting so that the credit source's thread is not held up by activity
			// reporting.
			runOnEventThread(new Runnable() {
				@Override
				public void run() {
					getPayStationPanelListener().reportActivity();
				}
			}, false);
		}

		@Override
		public void credit(final String formattedTotalAmount, final String formattedNewBalance) {
			// Waits until the labels show the new totals; both amounts arrive already formatted by
			// the caller.
			runOnEventThread(new Runnable() {
				@Override
				public void run() {
					getPayStationPanelListener().reportActivity();
					if (logger.isDebugEnabled()) {
						logger.debug("Updating GUI to display total amount added: " + formattedTotalAmount);
					}
					_amountAdded.setText(formattedTotalAmount);
					_newBalance.setText(formattedNewBalance);
				}
			}, true);
		}

		@Override
		public void updateAvailableCredit(final Double amount) {
			//TODO: un-implemented for now
		}

		@Override
		public void endSession(final CreditSourceSession session) {
			// Completes with the session handed in by the credit source, not the one returned by
			// getPayStationSession.
			runOnEventThread(new Runnable() {
				@Override
				public void run() {
					getPayStationPanelListener().reportActivity();
					getPayStationPanelListener().completed(session);
				}
			}, false);
		}

		@Override
		public void displayUserMessage(final String message, CreditSource.Callbacks.MessageType type) {
			// The colour is picked on the calling thread and applied on the event thread; any type
			// not listed falls back to the normal font colour.
			final Color fontColor;
			switch (type) {
				case Information:
					fontColor = _config.getFontColor();
					break;
				case Warning:
					fontColor = _config.getWarningFontColor();
					break;
				case Error:
					fontColor = _config.getErrorFontColor();
					break;
				default:
					fontColor = _config.getFontColor();
					break;
			}

			runOnEventThread(new Runnable() {
				@Override
				public void run() {
					setUserMessage(message, fontColor);
				}
			}, false);
		}

		@Override
		public void displayUserDialog(final String title, final String message, CreditSource.Callbacks.MessageType type) {
			// Blocks the calling thread until the flash message is dismissed. Running this on the
			// event thread would stall it, because the dismissal itself arrives on the event
			// thread. An interrupt ends the wait early and restores the thread's interrupt status.
			assert !SwingUtilities.isEventDispatchThread();
			// When the panel is inactive, the call returns at once and shows nothing.
			if (!isActive()) {
				return;
			}
			getPayStationPanelListener().reportActivity();

			final Pair<Color, Color> messageColors = getMessageColorsByMessageType(type);

			final Object lock = new Object();
			// One-element arrays let the anonymous listeners write state the waiting thread reads;
			// the while loop rechecks the flag so a spurious wakeup does not end the wait.
			final boolean[] dismissed = new boolean[1];
			runOnEventThread(new Runnable() {
				@Override
				public void run() {
					ActionListener dismissListener = new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							synchronized(lock) {
								dismissed[0] = true;
								lock.notify();
							}
						}
					};
					_flashPane.show(
							new FlashMessage.Builder(message)
									.title(title)
									.background(messageColors.get0())
									.foreground(messageColors.get1())
									.build(),
							null,
							dismissListener
					);
				}
			}, true);
			synchronized(lock) {
				try {
					while (!dismissed[0]) {
						lock.wait();
					}
				} catch (InterruptedException ie) {
					Thread.currentThread().interrupt();
				}
			}
			getPayStationPanelListener().reportActivity();
		}

		@Override
		public Boolean displayUserYesNoDialog(final String title, final String message, CreditSource.Callbacks.MessageType type) {
			if (!isActive()) {
				return null;
			}
			getPayStationPanelListener().reportActivity();

			final Boolean[] result = new Boolean[1];
			final boolean[] done = new boolean[1];
			runOnEventThread(new Runnable() {
				@Override
				public void run() {
					ActionListener dismissListener = new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							synchronized(result) {
								done[0] = true;
								result.notify();
							}
						}
					};
					_flashPane.show(
							new FlashYesNo(
									title,
									message,
									_config.getFontColor(),
									_config.getBackgroundColor(),
									new FlashYesNo.SubmitListener() {
										@Override
										public void submitPerformed(boolean yesSelected) {
											synchronized(result) {
												result[0] = yesSelected;
												done[0] = true;
												result.notify();
											}
										}
									},
									true
							),
							null,
							dismissListener
					);
				}
			}, true);
			synchronized(result) {
				try {
					while (!done[0]) {
						result.wait();
					}
				} catch (InterruptedException ie) {
					Thread.currentThread().interrupt();
				}
			}
			getPayStationPanelListener().reportActivity();
			return result[0];
		}

		@Override
		public String displayUserInputDialog(final String title, final String message) {
			if (!isActive()) {
				return null;
			}
			getPayStationPanelListener().reportActivity();

			final String[] input = new String[1];
			final boolean[] done = new boolean[1];
			runOnEventThread(new Runnable() {
				@Override
				public void run() {
					ActionListener dismissListener = new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							synchronized(input) {
								done[0] = true;
								input.notify();
							}
						}
					};
					final FlashInput flashInput =
							new FlashInput.Builder()
									.title(title)
									.text(message)
									.foreground(_config.getFontColor())
									.background(_config.getBackgroundColor())
									.submitListener(new FlashInput.SubmitListener() {
										@Override
										public void submitPerformed(String inputSubmit) {
											synchronized(input) {
												input[0] = inputSubmit;
												done[0] = true;
												input.notify();
											}
										}
									})
									.activityListener(new ActionListener() {
										@Override
										public void actionPerformed(ActionEvent arg0) {
											getPayStationPanelListener().reportActivity();
										}
									})
									.build();
					// Focusing the input field drives the on-screen keyboard through this
					// listener.
					flashInput.addFocusListenerOnInput(new OnScreenKeyboardFocusListener(_osk, "flashInput", true));
					_flashPane.show(flashInput, null, dismissListener);
				}
			}, true);
			synchronized(input) {
				try {
					while (!done[0]) {
						input.wait();
					}
				} catch (InterruptedException ie) {
					Thread.currentThread().interrupt();
				}
			}
			getPayStationPanelListener().reportActivity();
			return input[0];
		}

		@Override
		public String displayUserPasswordInputDialog(final String title, final String message) {
			if (!isActive()) {
				return null;
			}
			getPayStationPanelListener().reportActivity();

			final String[] password = new String[1];
			final boolean[] done = new boolean[1];
			runOnEventThread(new Runnable() {
				@Override
				public void run() {
					ActionListener dismissListener = new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							synchronized(password) {
								done[0] = true;
								password.notify();
							}
						}
					};
					final FlashPasswordInput passwordInput =
							new FlashPasswordInput.Builder()
									.title(title)
									.text(message)
									.foreground(_config.getFontColor())
									.background(_config.getBackgroundColor())
									.submitListener(new FlashPasswordInput.SubmitListener() {
										@Override
										public void submitPerformed(String inputSubmit) {
											synchronized(password) {
												password[0] = inputSubmit;
												done[0] = true;
												password.notify();
											}
										}
									})
									.activityListener(new ActionListener() {
										@Override
										public void actionPerformed(ActionEvent arg0) {
											getPayStationPanelListener().reportActivity();
										}
									})
									.build();
					passwordInput.addFocusListenerOnInput(new OnScreenKeyboardFocusListener(_osk, "flashPasswordInput", true));
					_flashPane.show(passwordInput, null, dismissListener);
				}
			}, true);
			synchronized(password) {
				try {
					while (!done[0]) {
						password.wait();
					}
				} catch (InterruptedException ie) {
					Thread.currentThread().interrupt();
				}
			}
			getPayStationPanelListener().reportActivity();
			return password[0];
		}

		@Override
		public String displayUserCardInputDialog(final String title, final String message, final String header, final String trailer, final Pattern pattern, final Integer autoSubmitTimeMS) {
			if (!isActive()) {
				return null;
			}
			getPayStationPanelListener().reportActivity();

			final String[] cardNumber = new String[1];
			final boolean[] done = new boolean[1];
			runOnEventThread(new Runnable() {
				@Override
				public void run() {
					ActionListener dismissListener = new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							synchronized(cardNumber) {
								done[0] = true;
								cardNumber.notify();
							}
						}
					};
					final FlashCardInput flashCardInput =
							new FlashCardInput.Builder()
									.title(title)
									.text(message)
									.header(header)
									.trailer(trailer)
									.pattern(pattern)
									.autoSubmitTimeMS(autoSubmitTimeMS)
									.foreground(_config.getFontColor())
									.background(_config.getBackgroundColor())
									.submitListener(new FlashCardInput.SubmitListener() {
										@Override
										public void submitPerformed(String passwordSubmit) {
											synchronized(cardNumber) {
												cardNumber[0] = passwordSubmit;
												done[0] = true;
												cardNumber.notify();
											}
										}
									})
									.activityListener(new ActionListener() {
										@Override
										public void actionPerformed(ActionEvent arg0) {
											getPayStationPanelListener().reportActivity();
										}
									})
									.build();
					flashCardInput.addFocusListenerOnInput(new OnScreenKeyboardFocusListener(_osk, "flashCardInput", true));
					_flashPane.show(flashCardInput, null, dismissListener);
				}
			}, true);
			synchronized(cardNumber) {
				try {
					while (!done[0]) {
						cardNumber.wait();
					}
				} catch (InterruptedException ie) {
					Thread.currentThread().interrupt();
				}
			}
			getPayStationPanelListener().reportActivity();
			return cardNumber[0];
		}

		@Override
		public boolean userWantsRemainderReturned(final String title, final double amount) {
			// Always answers false, so the user is never asked about returning a remainder.
			return false;
		}

		/**
		 * Returns (background, foreground), read with get0 and get1; Information and any type not
		 * listed use the info colours.
		 */
		private Pair<Color, Color> getMessageColorsByMessageType(CreditSource.Callbacks.MessageType messageType) {
			final Color background;
			final Color foreground;
			switch (messageType) {
				case Warning:
					background = FlashMessage.DEFAULT_WARN_BACKGROUND;
					foreground = FlashMessage.DEFAULT_WARN_FOREGROUND;
					break;
				case Error:
					background = FlashMessage.DEFAULT_ERROR_BACKGROUND;
					foreground = FlashMessage.DEFAULT_ERROR_FOREGROUND;
					break;
				default:
					background = FlashMessage.DEFAULT_INFO_BACKGROUND;
					foreground = FlashMessage.DEFAULT_INFO_FOREGROUND;
					break;
			}
			return Pair.from(background, foreground);
		}

	}

	/**
	 * On the event thread the runnable runs inline whatever andWait says, because invokeAndWait
	 * cannot be called from that thread. An interrupt while waiting restores the interrupt status
	 * and may return before the runnable has run. An exception thrown by the runnable is logged
	 * and not rethrown.
	 */
	private void runOnEventThread(Runnable runnable, boolean andWait) {
		if (SwingUtilities.isEventDispatchThread()) {
			runnable.run();
		} else {
			try {
				if (andWait) {
					SwingUtilities.invokeAndWait(runnable);
				} else {
					SwingUtilities.invokeLater(runnable);
				}
			} catch (InterruptedException ie) {
				Thread.currentThread().interrupt();
			} catch (InvocationTargetException ite) {
				logger.error(ite.getMessage(), ite);
			}
		}
	}
}
