package biz.brarorex.ricohmfd.gui;

import biz.brarorex.extdevice.client.ServerConnection;
import biz.brarorex.ricohmfd.ClientConfig;
import biz.brarorex.ricohmfd.ClientGlobal;
import biz.brarorex.ricohmfd.utils.RicohUtils;

import java.util.ArrayList;
import java.util.List;

import jp.co.velralio.dsdk.panel.Window;
import jp.co.velralio.dsdk.panel.event.ActionEvent;
import jp.co.velralio.dsdk.panel.event.ActionListener;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Accounts are displayed on a number of pages using the PagedDialog class.
 * To handle large numbers of accounts, users can display all accounts
 * available to them or search by account name. Controls at the top and
 * bottom of the screen can be used as follows: (if they are displayed)
 * <UL>
 * <LI>Up arrow - go back to the previous page of accounts.
 * <LI>A page number - the current page number over the total page count.
 * <LI>Down arrow - go forward to the next page of accounts.
 * <LI>Back - user has canceled and wishes to go to the previous screen.
 * </UL>
 */
public class PagedAccountListDialog extends PagedDialog {

	private static final long serialVersionUID = 1L;
	static final Logger logger = Logger.getLogger(PagedAccountListDialog.class);

	private static final int ACCOUNTS_PER_PAGE = 5;
	/**
	 * The fetch asks the server for one more than this, and the list is cut back to this size, so
	 * at most 50 pages of 5 accounts are ever shown.
	 */
	private static final int MAX_ACCOUNTS_TO_RETRIEVE = 250;

	private String _accountNameSearch;
	private List _accounts;
	private int _startItemIndex;

	/** Buttons for displaying account names on the UI */
	private PanelButton[] _accountButtons;

	/**
	 * Constructor for this class.
	 * @param parent the parent window of this dialog.
	 */
	public PagedAccountListDialog(Window parent) {
		super(parent);
	}

	/**
	 * Constructor for this class.
	 * @param parent the parent window of this dialog.
	 * @param nameSearch perform an initial search on the account name.
	 */
	public PagedAccountListDialog(Window parent, String nameSearch) {
		this(parent);
		_accountNameSearch = nameSearch;
	}

	public synchronized boolean showAndStart() {
		// Starts empty so the first displayPage below, which runs before the lookup ends, shows
		// one page with every account button hidden.
		_accounts = new ArrayList();

		// load accounts in the background
		Thread t = new Thread(new Runnable() {
			public void run() {
				loadAccounts();
			}
		});
		// Daemon, so a lookup still waiting on the server does not keep the JVM running.
		t.setDaemon(true);
		// The loader's redraw takes this dialog's lock, which this synchronized method holds until
		// it returns. So the loader cannot redraw before the paging controls and account buttons
		// exist.
		t.start();

		final PanelButton backButton = BaseDialog.newButton(
			ClientConfig.getString("back"));
		backButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				reportActivity("button: back");
				RicohUtils.closeAndCleanupWindow(PagedAccountListDialog.this);
			}
		});

		// add the constructed components
		addTitleBar(ClientConfig.getString("PagedAccountListDialog.select-account"));
		addExitButton(backButton);
		addFooterBar();
		addPagingControls();

		// add the account buttons
		int currentY = getTitleBarHeight() + BaseDialog.getSpace();
		int acctBtnWidth = getWidth() - BaseDialog.getBorderSpace() - PAGING_CONTROL_WIDTH;
		// Splits the height below the title bar, less the same 16 pixels the paging controls keep
		// free at the bottom, into five rows, each less one spacing gap.
		int btnHeight = (getHeight() - currentY - 16) / ACCOUNTS_PER_PAGE - BaseDialog.getSpace();
		_accountButtons = new PanelButton[ACCOUNTS_PER_PAGE];
		for (int i = 0; i < _accountButtons.length; i++) {
			// The listener keeps only the position on the page. The account is resolved against
			// _startItemIndex when the button is pressed.
			final int buttonNo = i;
			_accountButtons[i] = BaseDialog.newButton("");
			_accountButtons[i].setBounds(BaseDialog.getBorderSpace(),
						     currentY,
						     acctBtnWidth,
						     btnHeight);
			_accountButtons[i].addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					accountButtonSelected(buttonNo);
				}
			});
			add(_accountButtons[i]);
			currentY += _accountButtons[i].getHeight() + BaseDialog.getSpace();
		}

		// note: we need to call this after adding the paging control to prevent NULLPointerExceptions
		setItemCount(_accounts.size());
		setItemsPerPage(_accountButtons.length);
		displayPage(0);

		show();
		return true;
	}

	/** Loads the accounts  - may be filtered based on _accountNameSearch */
	private void loadAccounts() {
		// perform the lookup
		List accounts;
		ServerConnection.UserDetails ud =
			ClientGlobal.getInstance().getLoggedInUserDetails();

		// A null or blank search lists all shared accounts instead of searching.
		if (StringUtils.isNotBlank(_accountNameSearch)) {
			if (logger.isDebugEnabled()) {
				logger.debug("Performing account search: " + _accountNameSearch);
			}

			accounts = getConnection().searchUserSharedAccounts(
				ud.userName, false, _accountNameSearch, false,
				0, MAX_ACCOUNTS_TO_RETRIEVE+1);

			// if there were no matches, display a message and exit this dialog
			if (accounts.size() == 0) {
				MessageDialog md = new MessageDialog(getOwner(), new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						reportActivity("button: no-acct-ok");
						RicohUtils.closeAndCleanupWindow(PagedAccountListDialog.this);
					}
				});
				md.showMessage(ClientConfig.getString("PagedAccountListDialog.no-account-title"),
					       ClientConfig.getString("PagedAccountListDialog.no-account-match"));
				// Leaves _accounts empty. The dialog closes once the message is acknowledged.
				return;
			}
		} else {
			if (logger.isDebugEnabled()) {
				logger.debug("Display all accounts");
			}

			accounts = getConnection().getUserSharedAccounts(
				ud.userName, false, 0, MAX_ACCOUNTS_TO_RETRIEVE+1);

			// if there were no matches, display a message and exit this dialog
			if (accounts.size() == 0) {
				MessageDialog md = new MessageDialog(getOwner(), new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						reportActivity("button: no-acct-ok");
						RicohUtils.closeAndCleanupWindow(PagedAccountListDialog.this);
					}
				});
				md.showMessage(ClientConfig.getString("PagedAccountListDialog.no-account-title"),
					       ClientConfig.getString("PagedAccountListDialog.no-account-available"));
				return;
			}
		}

		// trim accounts if too many
		if (accounts.size() > MAX_ACCOUNTS_TO_RETRIEVE) {
			// subList returns a view backed by the list from the server, not a copy.
			accounts = accounts.subList(0, MAX_ACCOUNTS_TO_RETRIEVE);
		}

		// update the list and redraw under the dialog's lock
		synchronized(this) {
			// Replaces the list and restarts at page 0, whatever page was showing while the lookup
			// ran.
			_accounts = accounts;
			setItemCount(_accounts.size());
			setItemsPerPage(_accountButtons.length);
			displayPage(0);
		}
	}

	/** A shared account button in the UI was selected */
	protected synchronized void accountButtonSelected(int buttonIndex) {
		// Page start plus button position. For example, on the second page (start 5), button 3
		// maps to account 8.
		ServerConnection.SharedAccount acct =
			(ServerConnection.SharedAccount) _accounts.get(_startItemIndex+buttonIndex);

		if (logger.isDebugEnabled()) {
			logger.debug("Selected button: " + buttonIndex + " " + acct.getFullAccountName());
		}

		// if account is not enabled, display a message and return without selecting it
		if (!acct.enabled) {
			MessageDialog md = new MessageDialog(this);
			md.showMessage(
				ClientConfig.getString("PagedAccountListDialog.account-disabled-title"),
				ClientConfig.getString("PagedAccountListDialog.account-disabled-body"));
			return;
		}

		getController().selectedSharedAccount(acct);
	}

	/** Invoked when a page is to be displayed. */
	public synchronized void redrawPage(int page, int startItemIndex, int endItemIndex) {
		// Kept so that a button press maps to an account on the page being shown.
		_startItemIndex = startItemIndex;

		for (int i = 0; i < _accountButtons.length; i++) {
			PanelButton b = _accountButtons[i];

			int acctIndex = startItemIndex+i;
			// endItemIndex is inclusive. With 12 accounts, the third page gets start 10 and end
			// 11, so buttons 2 to 4 are hidden.
			if (acctIndex <= endItemIndex) {
				b.setVisible(true);
				String acctName = ((ServerConnection.SharedAccount) _accounts.get(acctIndex)).getFullAccountNameWithDisabledIndicator();
				// NOTE: offset width by 10 to prevent gui overlapping
				int padWidth = BaseDialog.calcWidthInChars(b.getWidth()) - 10;
				b.setLabel(BaseDialog.rightPad(acctName, padWidth));
			} else {
				b.setVisible(false);
			}
			b.repaint();
		}
	}

}
