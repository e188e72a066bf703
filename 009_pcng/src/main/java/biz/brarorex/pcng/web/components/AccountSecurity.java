/*
 * Manages which groups and users are linked to an account, presumably the list that controls who
 * may use it. On a normal render, loadAccountData rebuilds two sorted lists of unticked
 * SelectableItem entries from the account's current groups and users. The group form and the user
 * form each handle ADD and REMOVE. Both are gated by CanEditSharedAccounts. Each change links or
 * unlinks through AccountManager and, for non-template accounts, updates the shared-account
 * last-modified time. It then flushes and clears the session and reloads the lists. Checkbox state
 * reaches the submit handlers through the same SelectableItem lists set at render.
 */
package biz.brarorex.pcng.web.components;

import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.AccountSecurityAppliesToEnum;
import biz.brarorex.pcng.domain.Group;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.service.GroupManager;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.web.pages.ErrorAccessDenied;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;
import org.apache.tapestry.form.IPropertySelectionModel;
import org.apache.tapestry.form.StringPropertySelectionModel;

public abstract class AccountSecurity extends BaseComponent implements
		PageRenderListener {

	private static final Log logger = LogFactory.getLog(AccountSecurity.class);

	public abstract AccountManager getAccountManager();

	public abstract GroupManager getGroupManager();	
	
	public abstract UserManager getUserManager();	
	
	public abstract List<SelectableItem> getShowAccountToGroups();

	public abstract void setShowAccountToGroups(List<SelectableItem> items);

	public abstract String getAddGroup();

	public abstract void setAddGroup(String add);

	public abstract List<SelectableItem> getShowAccountToUsers();

	public abstract void setShowAccountToUsers(List<SelectableItem> items);

	public abstract String getAddUser();

	public abstract void setAddUser(String add);	
	
	public abstract Account getAccount();

	public abstract String getSelectedButton();
	
	public abstract void setUserNotFoundError(boolean b);

	public void pageBeginRender(PageEvent event) {
		
		// Without a bound account there is nothing to load, and this holds during rewind too.
		if (getAccount() == null) {
			return;
		}

		if (!event.getRequestCycle().isRewinding()) {
			loadAccountData();
		}
	}

	/**
	 * Re-reads the account, then builds name-only items with every checkbox cleared, and empties
	 * both "add" fields so each reload starts blank.
	 */
	private void loadAccountData() {
		Account acc = getAccountManager().getAccountById(getAccount().getId());
		
		// If the account no longer exists, the lists keep whatever they held before.
		if (acc == null) {
			return;
		}
		
		List<Group> groups = acc.getGroups();
		List<SelectableItem> groupItems = new ArrayList<SelectableItem>(groups.size());
		List<String> groupNames = new ArrayList<String>(groups.size());
		
		for (Group group : groups) {
			groupNames.add(group.getDisplayName(getPage().getLocale())); 	
		}
		
		// Group names are the localized display names, sorted ignoring case: "beta", "Alpha"
		// becomes "Alpha", "beta".
		Collections.sort(groupNames, String.CASE_INSENSITIVE_ORDER);
		
		for (String groupName : groupNames) {
			groupItems.add(new SelectableItem(groupName, false));
			
		}
		setShowAccountToGroups(groupItems);
		
		List<User> users = acc.getUsers();
		List<SelectableItem> userItems = new ArrayList<SelectableItem>(users.size());
		List<String> userNames = new ArrayList<String>(groups.size());
		
		for (User user : users) {
			userNames.add(user.getUserName()); 	
		}
		
		// User names use plain String order, which is case-sensitive: "Zoe" sorts before "adam".
		Collections.sort(userNames);
		
		for (String userName : userNames) {
			userItems.add(new SelectableItem(userName, false));
			
		}
		setShowAccountToUsers(userItems);
		
		setAddGroup("");
		setAddUser("");
	}

	public IPropertySelectionModel getGroupModel() {
		List<Group> groups = getGroupManager().getAllGroups();
		List<String> groupList = new ArrayList<String>(groups.size());
		
		// add a blank value for default
		groupList.add("");
		for (Group group : groups) {
			groupList.add(group.getDisplayName(getPage().getLocale()));
		}
		
		String[] empty = {};
		return new StringPropertySelectionModel(groupList.toArray(empty));
	}

	/**
	 * Only LIST_AND_PIN gets the list-and-PIN message; any other lookup result gets the list-only
	 * message.
	 */
	public String getAppliesToMessage() {
		String s = getConfigManager().getString("account.security.applies-to");
		AccountSecurityAppliesToEnum appliesTo = AccountSecurityAppliesToEnum
				.getEnum(s);
				
		if (appliesTo == AccountSecurityAppliesToEnum.LIST_AND_PIN) {
			return getMessage("security-applies-to-list-and-pin");
		}
			
		return getMessage("security-applies-to-list");
	}

	/**
	 * @return true if the user is allowed to edit the shared accounts,
	 *         otherwise false
	 */
	private boolean canEdit() {
		// Both forms use this single right, whatever kind of account is being edited.
		return getPaperCutPage().getPaperCutVisit().getAccessRights()
		.hasAccessRight(AccessRight.CanEditSharedAccounts);	
	}
	
	public void groupFormSubmit (IRequestCycle cycle) {
		logger.debug("Account security group form submit");
		
		if (!canEdit()) {
			getPaperCutPage().addWarningMessage(
					ErrorAccessDenied
						.getGeneralAccessDeniedMsg(cycle));
			
			return;
		}
		
		
		// REMOVE acts on every ticked entry in the list set at render; entries left unticked are
		// not touched.
		if ("REMOVE".equals(getSelectedButton())) {
			logger.debug("Group remove");
			
			Account acc = getAccountManager().getAccountById(getAccount().getId());
		
			for (SelectableItem item: getShowAccountToGroups()) {
				if (item.isSelected()) {
					String groupName = item.getItem();
					logger.debug("Attempting to remove group " + groupName);
					
					// The built-in groups are listed under localized display names, so those are
					// mapped back to the internal names that getGroup is called with.
					if (groupName.equals(Group.getAllUsersDisplayName(getPage().getLocale()))) {
						groupName = "!!All Users!!";
					} else if (groupName.equals(Group.getInternalUsersDisplayName(getPage().getLocale()))) {
						groupName = "!!Internal Users!!";
					}
					
					Group group = getGroupManager().getGroup(groupName);
					
					// A missing account or an unknown group name is skipped without any message.
					if (acc != null && group != null) {
						getAccountManager().unlinkAccountToGroupTxn(acc.getId(), 
								group.getId());
						
						// Template accounts do not bump the shared-account last-modified time.
						if (!acc.isTemplateAccount()) {
							getAccountManager().updateSharedAccountLastModifiedTime();
						}
					}
				}
			}
		
			// Clearing the session before loadAccountData means the lists are rebuilt after the
			// link changes above.
			getAccountManager().flushAndClearSession();
			
			loadAccountData();
		} else if ("ADD".equals(getSelectedButton())) {
			logger.debug("Adding group");

			String groupName = getAddGroup();
			
			if (StringUtils.isNotEmpty(groupName)) {
				if (groupName.equals(Group.getAllUsersDisplayName(getPage().getLocale()))) {
					groupName = "!!All Users!!";
				} else if (groupName.equals(Group.getInternalUsersDisplayName(getPage().getLocale()))) {
					groupName = "!!Internal Users!!";
				}
				Account acc = getAccountManager().getAccountById(getAccount().getId());
				
				if (acc == null) {
					return;
				}

				// The duplicate check compares internal group names, which is why the mapping
				// above runs first. An existing link does nothing and shows no message.
				boolean exists = false;
				for (Group g : acc.getGroups()) {
					if (g.getGroupName().equals(groupName)) {
						exists = true;
						break;
					}
				}
				
				if (!exists) {
					Group g = getGroupManager().getGroup(groupName);
					if (g == null) {
						getPaperCutPage().addErrorMessage(getMessages().getMessage("group-not-found-error"));
						return;
					}
					
					getAccountManager().linkAccountToGroupTxn(acc.getId(), g.getId());

					if (!acc.isTemplateAccount()) {
						getAccountManager().updateSharedAccountLastModifiedTime();
					}

					getAccountManager().flushAndClearSession();
					loadAccountData();
				}
			} else {
				getPaperCutPage().addErrorMessage(getMessages().getMessage("empty-user-or-group"));
			}
		} else {
			// A button value other than ADD or REMOVE is only logged; nothing changes.
			logger.error("Unknown form submit type");
		}
	}
	
	/**
	 * Mirrors groupFormSubmit, but user names need no localized mapping. An empty entry is tested
	 * with isBlank here, so whitespace-only input is rejected as empty.
	 */
	public void userFormSubmit (IRequestCycle cycle) {
		logger.debug("Account security user form submit");
		
		if (!canEdit()) {
			getPaperCutPage().addWarningMessage(
					ErrorAccessDenied
						.getGeneralAccessDeniedMsg(cycle));
			
			return;
		}
		
		if ("REMOVE".equals(getSelectedButton())) {
			logger.debug("Removing user(s)");
			
			Account acc = getAccountManager().getAccountById(getAccount().getId());
		
			for (SelectableItem item: getShowAccountToUsers()) {
				if (item.isSelected()) {
					String userName = item.getItem();
					logger.debug("Attempting to remove group " + userName);
									
					User user = getUserManager().getUser(userName);
					
					if (acc != null && user != null) {
						getAccountManager().unlinkAccountToUserTxn(acc.getId(), 
								user.getId());
						
						if (!acc.isTemplateAccount()) {
							getAccountManager().updateSharedAccountLastModifiedTime();
						}
					}
				}
			}
		
			getAccountManager().flushAndClearSession();
			
			loadAccountData();
		} else if ("ADD".equals(getSelectedButton())) {
			logger.debug("Adding user");

			String userName = getAddUser();
			
			if (StringUtils.isBlank(userName)) {
				getPaperCutPage().addErrorMessage(getMessages().getMessage("empty-user-or-group"));
				// The same flag is raised for blank input and for an unknown user.
				setUserNotFoundError(true);
				return;
			} else {
				User user = getUserManager().getUser(userName);
				
				if (user == null) {
					getPaperCutPage().addErrorMessage(getMessages().getMessage("user-not-found-error"));
					setUserNotFoundError(true);
					return;
				}
				
				Account acc = getAccountManager().getAccountById(getAccount().getId());
				
				// Matches on user name; if the user is already linked, nothing changes and the
				// lists are not reloaded.
				boolean exists = false;
				for (User u : acc.getUsers()) {
					if (u.getUserName().equals(user.getUserName())) {
						exists = true;
						break;
					}
				}
				
				if (!exists) {
					getAccountManager().linkAccountToUserTxn(acc.getId(), 
							user.getId());
					
					if (!acc.isTemplateAccount()) {
						getAccountManager().updateSharedAccountLastModifiedTime();
					}

					getAccountManager().flushAndClearSession();
					loadAccountData();
				}
			} 
		}
	}	
	
	/**
	 * One row of a checkbox list: the displayed name plus whether it is ticked. The form binding
	 * writes the flag, and the submit handlers read it.
	 */
	public static class SelectableItem {
		private boolean _selected;
		private String _item;

		public SelectableItem(String item, boolean selected) {
			_item = item;
			_selected = selected;
		}
		
		public String getItem() {
			return _item;
		}
		
		public void setItem(String item) {
			_item = item;
		}
		
		public boolean isSelected() {
			return _selected;
		}

		public void setSelected(boolean s) {
			_selected = s;
		}
	}
}
