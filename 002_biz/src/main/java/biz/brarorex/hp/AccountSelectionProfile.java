/*
 * Builds the control-panel window that lets the signed-in user pick the account a job is charged
 * to, or charges one account directly when there is no choice. The constructor builds the node
 * tree once: a root panel holds the main frame, and on each entry the frame gets either the tabbed
 * main panel or the message panel. The three tabs share one content frame, and ActivateTab pairs
 * tab i with panels[i]. On every entry the window listener clears the account lists and the search
 * text, reloads the user details and shared accounts from the server, then either shows the
 * permitted tabs or starts a transaction and reports the outcome through ConfirmAccount.
 */
package biz.brarorex.hp;

import biz.brarorex.extdevice.client.ServerConnection;
import biz.brarorex.hp.util.BooleanReference;
import biz.brarorex.hp.util.Reference;

import com.hp.chai.soe.SOE;

import hp.laserjet.cgui.BaseNode;
import hp.laserjet.cgui.BorderNode;
import hp.laserjet.cgui.Color;
import hp.laserjet.cgui.Font;
import hp.laserjet.cgui.IWindowListener;
import hp.laserjet.cgui.Image;
import hp.laserjet.cgui.LabelNode;
import hp.laserjet.cgui.PanelNode;
import hp.laserjet.cgui.Placement;
import hp.laserjet.cgui.TextBoxNode;
import hp.laserjet.cgui.VerticalTightness;
import hp.laserjet.cgui.Window2Node;
import hp.laserjet.cgui.WindowNode;

import java.io.IOException;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Window whose fields (userDetails and the two account lists) are state shared with the nested
 * panels and the window listener.
 */
class AccountSelectionProfile extends Window2Node {
	static final Logger logger = Logger.getLogger(
			AccountSelectionProfile.class
			);
	private static final Font HEADER_FONT	= new Font("Default", 13, true, Color.White);
	static final Font BUTTON_FONT	= new Font("Default", 13, true, Color.Black);
	static final Image BUTTON_UP_IMAGE	= new Image(SOE.getShlibDir() + "button_up.gif");
	static final Image BUTTON_DOWN_IMAGE = new Image(SOE.getShlibDir() + "button_down.gif");
	/**
	 * Passed as the last argument when the shared accounts are fetched on entry, so at most this
	 * many are requested.
	 */
	private static final int MAX_ACCOUNTS = 400;
	/**
	 * Starts as an empty details object and is replaced by the server's result on every entry,
	 * before any permission flag is read.
	 */
	ServerConnection.UserDetails userDetails = new ServerConnection.UserDetails();
	/**
	 * The same list object is handed to the first list panel and is cleared and refilled in place
	 * on each entry rather than replaced; it is filled only when canChargeSharedFromList is set.
	 */
	private final List _sharedAccounts = new Vector();
	/**
	 * Given to the third (search) list panel; this class only clears it on entry.
	 */
	final List _foundAccounts = new Vector();
	/**
	 * Not assigned in this constructor; onEnter resets its text to empty on every entry.
	 */
	TextBoxNode _searchText;

	/**
	 * zephyr selects the smaller 640x240 display size instead of 800x300; every child node is
	 * sized from these two values.
	 */
	AccountSelectionProfile(final DeviceSession deviceSession, final Locale locale, boolean zephyr) {
		super("", 0);
		final int displayWidth = zephyr ? 640 : 800;
		final int displayHeight = zephyr ? 240 : 300;
		// Any failure while building the tree is only logged, leaving the window partly built.
		try {
			setStart(false);
			setHome(true);
			setOkay(false, 0, 0);
			setCancel(false, 0, 0);
			setHelp(true);
			setHelpMsg(Message.getString(getClass(), locale, "AccountSelectionProfile.helpText", null));
			setVolatile(true);

			// The main frame is created after the panels and labels that need it, so they receive
			// this holder, whose value is set once the frame exists.
			final Reference mainFrameRef = new Reference();
			final LabelNode message1Display						= new FirstMessageLabel(this, "", 0, displayWidth);
			final LabelNode accountLabel						= new SelectedAccountLabel(this, "", 0, locale);
			final LabelNode accountDisplay						= new AccountNameLabel(this, "", 0);
			final LabelNode balanceLabel						= new BalanceLabel(this, "", 0, locale);
			final LabelNode balanceDisplay						= new BalanceValueLabel(this, "", 0);
			final LabelNode message2Display						= new DisplayLabel(this, "", 0, displayWidth);
			final MessagePanel messagePanel = new MessagePanel(
					this,
					displayWidth, displayHeight,
					message1Display, accountLabel, accountDisplay, balanceLabel, balanceDisplay, message2Display,
					locale
					);
			// Tab order 0 list, 1 code, 2 search must match the order of panels below, because
			// ActivateTab shows panels[i] for tabs[i].
			final AccountTab[] tabs = new AccountTab[] {
					new AccountTab(this, 0, Message.getString(getClass(), locale, "AccountSelectionProfile.fromList", null), zephyr),
					new AccountTab(this, 1, Message.getString(getClass(), locale, "AccountSelectionProfile.byCode", null), zephyr),
					new AccountTab(this, 2, Message.getString(getClass(), locale, "AccountSelectionProfile.search", null), zephyr),
			};
			final PanelNode byCodeWindow = new CodeEntryPanel(this, "", 0, 1, locale, deviceSession, messagePanel, message2Display, balanceDisplay, balanceLabel, accountDisplay, accountLabel, message1Display, mainFrameRef);
			// Both list panels share the same display labels and differ only in their account list
			// and the boolean flag (false for shared, true for search results).
			final PanelNode[] panels = new PanelNode[] {
					new PagingAccountListNode(this, _sharedAccounts, false, locale, zephyr, deviceSession, messagePanel, message2Display, balanceDisplay, balanceLabel, accountDisplay, accountLabel, message1Display, mainFrameRef),
					byCodeWindow,
					new PagingAccountListNode(this, _foundAccounts, true, locale, zephyr, deviceSession, messagePanel, message2Display, balanceDisplay, balanceLabel, accountDisplay, accountLabel, message1Display, mainFrameRef),
			};
			final BorderNode panelFrame = new TabContentFrame(this, "", 0, displayWidth, displayHeight);
			tabs[0].onPress = new Runnable() {
				public void run() {
					// The list tab also refreshes its panel after it is shown; the code tab
					// (below) does not.
					new ActivateTab(AccountSelectionProfile.this, tabs, panelFrame, panels).run(0);
					((Refreshable) panels[0]).refresh();
				}
			};
			tabs[1].onPress = new Runnable() {
				public void run() {
					new ActivateTab(AccountSelectionProfile.this, tabs, panelFrame, panels).run(1);
				}
			};
			tabs[2].onPress = new Runnable() {
				public void run() {
					new ActivateTab(AccountSelectionProfile.this, tabs, panelFrame, panels).run(2);
					((Refreshable) panels[2]).refresh();
				}
			};
			final PanelNode mainPanel = new MainPanel(this, "", 0, 1, panelFrame, locale, displayWidth, displayHeight);
			final BorderNode mainFrame = new MainFrame(this, "", 0, displayWidth, displayHeight);
			// Set before the window listener can run, so every later read of mainFrameRef sees the
			// frame.
			mainFrameRef.value = mainFrame;
			addChild(new RootPanel(this, "", 0, 1, mainFrame));
			addWindowListener(new IWindowListener() {
				public void onEnter(WindowNode source) {
					logger.debug("onEnter");
					try {
						// Clearing on entry keeps accounts from an earlier visit from showing
						// before the new fetch.
						_sharedAccounts.clear();
						_foundAccounts.clear();
						_searchText.setCurrentValue("");
						// The server callback replaces userDetails before any permission flag
						// below is read.
						deviceSession.withServerConnection(new DeviceSession.ServerRunnable() {
							public void run(ServerConnection serverConnection) throws ServerConnection.ConnectionException {
								userDetails = serverConnection.getUserDetails(deviceSession.getLoggedInUsername());
							}});
						if (userDetails.canChargeSharedFromList) {
							deviceSession.withServerConnection(new DeviceSession.ServerRunnable() {
								public void run(ServerConnection serverConnection) throws ServerConnection.ConnectionException {
								_sharedAccounts.addAll(serverConnection.getUserSharedAccounts(deviceSession.getLoggedInUsername(), false, 0, MAX_ACCOUNTS));
							}});
						}
						// Empties the frame of whatever the last visit left there (the tab panel
						// or the message panel) so exactly one child is shown.
						for (Enumeration children = ((BorderNode) mainFrameRef.value).getChildrenEnum(); children.hasMoreElements(); ) {
							((BorderNode) mainFrameRef.value).removeChild((BaseNode) children.nextElement());
						}
						mainFrame.addChild(mainPanel);
						// All tabs and panels are removed first so only the ones this user may use
						// are added back, without duplicates from an earlier visit.
						mainPanel.removeChild(tabs[0]);
						mainPanel.removeChild(tabs[1]);
						mainPanel.removeChild(tabs[2]);
						panelFrame.removeChild(panels[0]);
						panelFrame.removeChild(panels[1]);
						panelFrame.removeChild(panels[2]);
						// Stays -1 if none of the three flags below is set, and ActivateTab then
						// deselects every tab and shows no panel.
						int firstVisibleIndex = -1;
						int countTabs = 0;
						// With a choice of accounts the tabs are shown, otherwise the account is charged directly.
						if (userDetails.hasAccountSelectionChoices()) {
							setWindowTitle(Message.getString(getClass(), locale, "AccountSelectionProfile.title", null), Placement.Left, VerticalTightness.NoLead, 0, 0, HEADER_FONT);
							if (userDetails.canChargePersonal || userDetails.canChargeSharedFromList) {
								// Tabs are packed into slots by count: a user with code and list
								// rights but not personal gets the code tab in slot 0 and the
								// search tab in slot 1.
								tabs[0].setXPosition(countTabs);
								mainPanel.addChild(tabs[0]);
								((Refreshable) panels[0]).refresh();
								firstVisibleIndex = 0;
								++countTabs;
							}
							if (userDetails.canChargeSharedWithCode) {
								tabs[1].setXPosition(countTabs);
								mainPanel.addChild(tabs[1]);
								// The first visible tab is the one activated; with list rights
								// absent and code rights present this is 1.
								if (firstVisibleIndex < 0) firstVisibleIndex = 1;
								++countTabs;
							}
							if (userDetails.canChargeSharedFromList) {
								tabs[2].setXPosition(countTabs);
								mainPanel.addChild(tabs[2]);
								((Refreshable) panels[2]).refresh();
								if (firstVisibleIndex < 0) firstVisibleIndex = 2;
								++countTabs;
							}
							new ActivateTab(AccountSelectionProfile.this, tabs, panelFrame, panels).run(firstVisibleIndex);
							mainPanel.setDirty(true);
						} else {
							// An already running transaction is reused; a new one is started only
							// when there is none.
							DeviceSession.TxnWrapper txn = deviceSession.getCurrentTxn();
							String accountDisplayName;
							final BooleanReference restrictedRef = new BooleanReference();
							// Personal charging wins over an automatic shared account when both
							// are set.
							if (userDetails.canChargePersonal) {
								accountDisplayName = userDetails.userName;
								if (txn == null) {
									// startTxn may return null and set restrictedRef, which the
									// branch below uses to choose the message.
									txn = deviceSession.startTxn(true, null, restrictedRef);
								}
							} else if (StringUtils.isNotBlank(userDetails.autoChargeToSharedWithId)) {
								final Reference accountRef = new Reference();
								deviceSession.withServerConnection(new DeviceSession.ServerRunnable() {
									public void run(ServerConnection serverConnection) throws ServerConnection.ConnectionException {
									accountRef.value = serverConnection.getSharedAccountById(deviceSession.getLoggedInUsername(), userDetails.autoChargeToSharedWithId);
								}});
								// The shared account fetched by id supplies both the name shown
								// and the account the transaction is started against.
								accountDisplayName = ((ServerConnection.SharedAccount) accountRef.value).getFullAccountName();
								if (txn == null) {
									txn = deviceSession.startTxn (false, (ServerConnection.SharedAccount) accountRef.value, restrictedRef);
								}
							} else {
								// No account to charge: txn keeps whatever the session held, so
								// with none running the insufficient-credit message is shown.
								accountDisplayName = "";
							}
							// A null transaction means none could be started: restrictedRef true
							// gives the jobs-pending message, otherwise insufficient credit.
							if (txn == null) {
								if (restrictedRef.value) {
									logger.info("job in progress -- restricted user/account");
									new ConfirmAccount(AccountSelectionProfile.this, mainFrameRef, message1Display, accountLabel, accountDisplay, balanceLabel, balanceDisplay, message2Display, messagePanel).run(
											Message.getString(getClass(), locale, "AccountSelectionProfile.jobsPending", null),
											null,
											null,
											null
									);
								} else {
									logger.debug("insufficient credit");
									new ConfirmAccount(AccountSelectionProfile.this, mainFrameRef, message1Display, accountLabel, accountDisplay, balanceLabel, balanceDisplay, message2Display, messagePanel).run(
											Message.getString(getClass(), locale, "AccountSelectionProfile.insufficientCredit", null),
											null,
											null,
											null
									);
								}
							} else {
								// On success the account name and balance are shown; an
								// unrestricted transaction shows the unrestricted text in place of
								// the formatted balance.
								new ConfirmAccount(AccountSelectionProfile.this, mainFrameRef, message1Display, accountLabel, accountDisplay, balanceLabel, balanceDisplay, message2Display, messagePanel).run(
										null,
										accountDisplayName,
										txn.isUnrestricted() ? 
										Message.getString(getClass(), locale, "AccountSelectionProfile.unrestricted", null) :
										deviceSession.getBalanceFormat().format(txn.getBalance())
										,
										Message.getString(getClass(), locale, "AccountSelectionProfile.signOutReminder", null)
								);
							}
						}
					} catch (ServerConnection.ConnectionException ex) {
						// Server failures and I/O failures each replace the screen with their own
						// error message.
						logger.error(ex, ex);
						new ConfirmAccount(AccountSelectionProfile.this, mainFrameRef, message1Display, accountLabel, accountDisplay, balanceLabel, balanceDisplay, message2Display, messagePanel).run(Message.getString(getClass(), locale, "AccountSelectionProfile.networkError", null), null, null, null);
					} catch (IOException ex) {
						logger.error(ex, ex);
						new ConfirmAccount(AccountSelectionProfile.this, mainFrameRef, message1Display, accountLabel, accountDisplay, balanceLabel, balanceDisplay, message2Display, messagePanel).run(Message.getString(getClass(), locale, "AccountSelectionProfile.ioError", null), null, null, null);
					} catch (Throwable ex) {
						// Any other failure is only logged and the frame is left as rebuilt so
						// far.
						logger.error(ex, ex);
					}}
							// Leaving the window only logs; all reset work happens on the next
							// entry.
							public void onExit(WindowNode source) {
									logger.debug("onExit");
					}});
		} catch (Throwable ex) {
			// Construction errors are logged and swallowed, so the object is still returned.
			logger.error(ex, ex);
		}
	}

	/**
	 * Panels 0 and 2 are cast to this to reload their list each time their tab is shown or the
	 * window is entered.
	 */
	interface Refreshable {
		void refresh();
	}
}
