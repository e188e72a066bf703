/*
 * Shows a list of shared accounts one page at a time as a column of account buttons. It adds
 * previous and next buttons, a page indicator and, when search is on, a search label, a search box
 * and a no-results label. The constructor fixes the page size and builds every widget once.
 * refresh() then rewrites titles and visibility from the current page, the account list and the
 * user's personal-charge permission. The page index and the search-entered flag are
 * package-visible fields that refresh() reads on each call.
 */
package biz.brarorex.hp;

import biz.brarorex.extdevice.client.ServerConnection;
import biz.brarorex.hp.util.Reference;

import hp.laserjet.cgui.BaseNode;
import hp.laserjet.cgui.ButtonNode;
import hp.laserjet.cgui.LabelNode;
import hp.laserjet.cgui.PanelNode;

import java.util.List;
import java.util.Locale;

class PagingAccountListNode extends PanelNode implements AccountSelectionProfile.Refreshable {

	final AccountSelectionProfile profile;
	final boolean _showSearch;
	final int _pageSize;
	/**
	 * Holds ServerConnection.SharedAccount elements; refresh() casts each one it displays.
	 */
	final List _accounts;
	int _page;
	boolean _searchEntered;
	final BaseNode[] buttons;
	final BaseNode noAccountsLabel; 
	final ButtonNode upButton;
	final ButtonNode downButton;
	final ButtonNode pageLabel;
	
	final Locale locale;
	final boolean small;
	final DeviceSession deviceSession;
	private final MessagePanel messagePanel;
	private final LabelNode message2Display;
	private final LabelNode balanceDisplay; 
	private final LabelNode balanceLabel;
	private final LabelNode accountDisplay;
	private final LabelNode accountLabel;
	private final LabelNode message1Display;
	private final Reference mainFrameRef;
	
	PagingAccountListNode (AccountSelectionProfile profile, List accounts, boolean showSearch, 
			Locale locale, boolean small, DeviceSession deviceSession, MessagePanel messagePanel, 
			LabelNode message2Display, LabelNode balanceDisplay, LabelNode balanceLabel, 
			LabelNode accountDisplay, LabelNode accountLabel, LabelNode message1Display, 
			Reference mainFrameRef) {
		super ("", 0, 1);
		
		this.profile = profile;
		this.locale = locale;
		this.small = small;
		this.deviceSession = deviceSession;
		this.messagePanel = messagePanel;
		this.message2Display = message2Display;
		this.balanceDisplay = balanceDisplay;
		this.balanceLabel = balanceLabel;
		this.accountDisplay = accountDisplay;
		this.accountLabel = accountLabel;
		this.message1Display = message1Display;
		this.mainFrameRef = mainFrameRef;
		
		_page = 0;
		noAccountsLabel = new PagingListEmptyLabel(this, "", 0);
		upButton = new PagingListPreviousButton(this, "", 0);
		downButton = new PagingListNextButton(this, "", 0);
		pageLabel = new PagingListPageButton(this, "", 0);
		
		_accounts = accounts;
		_showSearch = showSearch;
		
		// The search row takes the space of one account button
		_pageSize = small ? (showSearch ? 3 : 4) : (showSearch ? 4 : 5);
		setVolatile (true);
		
		if (showSearch) {
			addChild (new PagingListSearchLabel(this, "", 0, profile));
			addChild (noAccountsLabel);
			// The search box is also stored on the profile, which keeps only the box of the most
			// recently built list.
			profile._searchText = new PagingListSearchBox(this, "searchtext", 0, profile);
			addChild (profile._searchText);
		}
		
		// There is one button per page slot; refresh() shows or hides them and never creates new
		// ones.
		buttons = new BaseNode[_pageSize];
		for (int i = 0; i < _pageSize; i++) {
			buttons[i] = new PagingListAccountButton(this, "", 0, profile, i, showSearch, 
					messagePanel, message2Display, balanceDisplay, balanceLabel, accountDisplay, accountLabel, 
					message1Display, mainFrameRef);
			addChild (buttons[i]);
		}
		
		upButton.setPosition (small ? 425 : 510, (showSearch ? 35 : 0));
		addChild (upButton);
		
		// The indicator sits between the two arrows; with search shown, it and the up arrow move
		// down while the down arrow keeps its place.
		pageLabel.setPosition (small ? 420 : 505, small ? (showSearch ? 72 : 50) : (showSearch ? 92 : 70));
		addChild (pageLabel);
		
		downButton.setPosition (small ? 425 : 510, small ? 101 : 136);
		addChild (downButton);
	}
	
	public void refresh () {
		// The personal account, when shown, occupies the first slot of the first page
		boolean showPersonal = profile.userDetails.canChargePersonal && !_showSearch;
		for (int i = 0; i < _pageSize; i++) {
			if (showPersonal && _page == 0 && i == 0) {
				buttons[i].setTitle (Message.getString(this.getClass(), locale, "AccountSelectionProfile.personalAccount", null));
				buttons[i].setVisible (true);
			} else {
				// Maps a slot to a list index, shifted back one when the personal entry takes the
				// first slot; with page size 4 and personal shown, page 1 slot 0 gives 1*4+0-1 =
				// 3.
				int accountOffset = _page*_pageSize + i - (showPersonal ? 1 : 0);
				if (accountOffset < _accounts.size()) { 
					// Disabled accounts stay in the list but get the localized disabled text in
					// square brackets after the name.
					buttons[i].setTitle(((ServerConnection.SharedAccount)_accounts.get (accountOffset)).getFullAccountName() 
							+ (((ServerConnection.SharedAccount)_accounts.get (accountOffset)).enabled ? "" : " ["
							    + Message.getString(this.getClass(), locale, "AccountSelectionProfile.disabled", null) + "]"));
					buttons[i].setVisible (true);
				} else {
					buttons[i].setVisible(false);
				}
			}
			buttons[i].setDirty(true);
		}
		
		upButton.setVisible (_page > 0);
		upButton.setDirty(true);
		
		// The last page index is (entries - 1) / pageSize, counting the personal entry; 9 accounts
		// plus personal with page size 5 gives 9/5 = 1, so next shows only on page 0.
		downButton.setVisible (_page < ((_accounts.size() + (showPersonal ? 1 : 0) - 1)/ _pageSize));
		downButton.setDirty(true);
		
		// Last page index plus one; for an empty list without personal, (0 - 1)/pageSize truncates
		// to 0, so the count is 1, not 0.
		int pageCount = (_accounts.size() + (showPersonal ? 1 : 0) - 1) / _pageSize + 1;
		
		pageLabel.setVisible (pageCount > 1);
		pageLabel.setTitle ((_page + 1) + "/" + (pageCount));
		pageLabel.setDirty(true);
		// The empty-result message appears only after a search has been entered, so an untouched
		// search box shows no warning.
		noAccountsLabel.setVisible(_showSearch && _searchEntered && _accounts.size() == 0);
		noAccountsLabel.setDirty(true);
		setDirtyTrue();
	}
}
