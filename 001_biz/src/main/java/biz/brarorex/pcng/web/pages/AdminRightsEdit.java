/*
 * Backs a web page that edits the admin access rights of one user or one group, chosen by the type
 * and id set in editAdminRights. pageBeginRender checks that the target exists, builds the
 * selection models and, only when the request is not a form rewind, copies the target's stored
 * attributes into the page's abstract properties. saveAdmin runs validateEmptySelection, then
 * writes the checked rights and each limit back into the attributes and saves the user or group.
 * Printer and device limits are stored as an empty string, comma-separated printer ids, or
 * "group:" plus a printer group name. Group lists are stored tab-joined, and shared accounts
 * become a set of ids resolved from at most 250 entered names.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.AttributeBase;
import biz.brarorex.pcng.domain.Attributes;
import biz.brarorex.pcng.domain.Group;
import biz.brarorex.pcng.domain.GroupAttribute;
import biz.brarorex.pcng.domain.PrinterGroup;
import biz.brarorex.pcng.domain.SharedAccountFilter;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.UserAttribute;
import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.GroupManager;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.util.StringDataUtils;
import biz.brarorex.pcng.web.components.Border;
import biz.brarorex.pcng.web.components.SelectablePrinterList;
import biz.brarorex.pcng.web.components.SelectablePrinterList.SelectablePrinter;
import biz.brarorex.pcng.web.components.StringPropertySelectionModel;
import biz.brarorex.pcng.web.util.AdminBorderUtils;
import biz.brarorex.pcng.web.util.GroupSelectionModel;
import biz.brarorex.pcng.web.util.NamedBooleanPropertySelectionModel;
import biz.brarorex.pcng.web.util.ValueAndLabelSelectionModel;
import biz.brarorex.pcng.web.util.WebUtils;

import com.google.common.primitives.Longs;
import com.papercut.server.lang.service.ApplicationLogLevelEnum;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;
import org.apache.tapestry.form.IPropertySelectionModel;
import org.jetbrains.annotations.VisibleForTesting;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.supercsv.io.CsvListReader;
import org.supercsv.prefs.CsvPreference;

/**
 * Edit page for an Admin User Rights
 *
 */
public abstract class AdminRightsEdit extends BasePaperCutPage implements PageRenderListener  {
	
	private static final Logger logger = LoggerFactory.getLogger(AdminRightsEdit.class);

	/**
	 * Caps how many entered shared account names are looked up during validation and saving. Names
	 * after the 250th are ignored, and saving adds a warning that gives the entered count.
	 */
	protected static final int MAX_SHARED_ACCOUNT_LIMIT = 250; 

	/**
	 * Compared case-insensitively with getType(). Loading, saving and formatAdminName treat any
	 * other type as a group; pageBeginRender checks existence only for "USER" and "GROUP".
	 */
	protected static final String USER_TYPE = "USER";

	private AccountManager accountManager;
	private PrinterManager printerManager;
	private GroupManager groupManager;
	private UserManager userManager;
	private ApplicationLogManager applicationLogManager;
	
	/**
	 * saveAdmin compares this with "CANCEL" and "OK". Any other value saves and leaves the page
	 * open.
	 */
	public abstract String getSelectedButton();

	public abstract String getType();
	public abstract void setType(String type);
	
	public abstract long getAdminId();
	public abstract void setAdminId(long adminId);
		
	public abstract void setLimitAccessToGroups(List<String> limitAccessToGroup);
	public abstract List<String> getLimitAccessToGroups();
	public abstract void setGroupSelectionModel(IPropertySelectionModel groupSelectionModel);
	/**
	 * True means the rights are limited to the names in getLimitAccessToGroups. False means no
	 * group limit, and saving clears that list.
	 */
	public abstract void setAccessToSomeGroups(boolean accessToAllGroups);
	public abstract boolean isAccessToSomeGroups();

	/**
	 * One free-text string of shared account display names, read back as a single CSV record. A
	 * name that contains a comma is shown in double quotes by listFriendlyName so it still parses
	 * as one value.
	 */
	public abstract void setLimitAccessToSharedAccounts(String value);
	public abstract String getLimitAccessToSharedAccounts();
	/**
	 * True means only the shared accounts named in getLimitAccessToSharedAccounts. False stores an
	 * empty id set and clears the text on save.
	 */
	public abstract void setAccessToSomeSharedAccounts(boolean accessToAllSharedAccounts);
	public abstract boolean isAccessToSomeSharedAccounts();

	/**
	 * Holds "BOTH", "CREDIT" or "DEBIT", matching the values of the model built in
	 * pageBeginRender. getAccessRightList reads it to derive the two web cashier section rights.
	 */
	public abstract String getLimitAccessToWebCashier();
	public abstract void setLimitAccessToWebCashier(String limitAccessToWebCashier);
	
	/**
	 * The printer group name is only used when getPrinterAccessType() is PrinterGroup. Its device
	 * counterpart below follows the same rule.
	 */
	public abstract String getLimitPrinterAccessToPrinterGroup();
	public abstract void setLimitPrinterAccessToPrinterGroup(String limitPrinterAccessToPrinterGroup);
	
	public abstract String getLimitDeviceAccessToPrinterGroup();
	public abstract void setLimitDeviceAccessToPrinterGroup(String printerGroupName);

	/**
	 * Holds one entry per admin permission, keyed by the right, and the page's checkboxes toggle
	 * each entry's selected flag. Saving rebuilds the stored rights from this map alone.
	 */
	public abstract Map<AccessRight, SelectableRightHolder> getRightsHolder();
	public abstract void setRightsHolder(Map<AccessRight, SelectableRightHolder> rightsList);

	/**
	 * Only entries whose selected flag is set are counted by validation and written on save.
	 */
	public abstract List<SelectablePrinter> getLimitPrinterAccessToList();
	public abstract void setLimitPrinterAccessToList(List<SelectablePrinter> limitPrinterAccessToList);
	
	public abstract void setLimitDeviceAccessToList(List<SelectablePrinter> limitDeviceAccessToList);
	@Nullable
	public abstract List<SelectablePrinter> getLimitDeviceAccessToList();
	
	/**
	 * Selects which device limit mode is active, and the is/set helpers near the end of the class
	 * read and write it. The printer access type below works the same way.
	 */
	public abstract PrinterAccessType getDeviceAccessType();
	public abstract void setDeviceAccessType(PrinterAccessType deviceAccessType);
	
	public abstract PrinterAccessType getPrinterAccessType();
	public abstract void setPrinterAccessType(PrinterAccessType printerAccessType);
	
	public abstract IPropertySelectionModel getLimitAccessWebCashierModel();

	public abstract void setLimitAccessWebCashierModel(IPropertySelectionModel limitAccessWebCashierModel);
	
	/**
	 * Same blank-versus-list rule as the group limit, applied to the separately stored release
	 * manager user groups. The printer group pair below follows the same pattern.
	 */
	public abstract boolean isReleaseManagerLimitedToUserGroups();
	public abstract void setReleaseManagerLimitedToUserGroups(boolean limitedToUserGroups);
	
	public abstract List<String> getReleaseManagerSelectedUserGroups();
	public abstract void setReleaseManagerSelectedUserGroups(List<String> selectedUserGroups);
	
	public abstract void setPrinterGroupSelectionModel(IPropertySelectionModel printerGroupSelectionModel);
	
	public abstract boolean isReleaseManagerLimitedToPrinterGroups();
	public abstract void setReleaseManagerLimitedToPrinterGroups(boolean limitedToPrinterGroups);
	
	public abstract List<String> getReleaseManagerSelectedPrinterGroups();
	public abstract void setReleaseManagerSelectedPrinterGroups(List<String> selectedUserGroups);	
	
	@Autowired
	public void setAccountManager(AccountManager accountManager) {
		this.accountManager = accountManager;
	}
	
	@Autowired
	public void setPrinterManager(PrinterManager printerManager) {
		this.printerManager = printerManager;
	}
	
	@Autowired
	public void setGroupManager(GroupManager groupManager) {
		this.groupManager = groupManager;
	}
	
	@Autowired
	public void setUserManager(UserManager userManager) {
		this.userManager = userManager;
	}

	@Autowired
	public void setApplicationLogManager(ApplicationLogManager applicationMgr) {
		this.applicationLogManager = applicationMgr;
	}

	/**
	 * Only visitors holding CanAccessAdminRightsSection may open this page.
	 */
	@Override
	public AccessRightList getPageAccessRights() {
		return new AccessRightList(AccessRight.CanAccessAdminRightsSection);
	}

	/**
	 * Stores the id and type as page properties before activating the page, so pageBeginRender can
	 * read them when it renders.
	 */
	public void editAdminRights(long id, String type) {
		setAdminId(id);
		setType(type);
		getRequestCycle().activate(this);
	}

	/**
	 * Runs on every render, including the rewind of a form submit, so the models and non-null
	 * lists it sets up are available to both the display and the submit handling.
	 */
	public void pageBeginRender(PageEvent event) {
		if (getType().equalsIgnoreCase(USER_TYPE)) {
			User u = userManager.getUserById(getAdminId());
			if (u == null) {
				logger.error("No user found with id: {}", getAdminId());
				addErrorMessage("No user found with id: " + getAdminId());
				// Returns right after the redirect, so nothing below loads or builds models for a
				// target that does not exist.
				WebUtils.redirectToPage( event.getRequestCycle(), "AdminRightsList");
				return;
			}
		}
		else if (getType().equalsIgnoreCase("GROUP"))
		{
			Group g = groupManager.getGroupById(getAdminId());
			if (g == null) {
				logger.error("No group found with id: {}", getAdminId());
				addErrorMessage("No group found with id: " + getAdminId());
				WebUtils.redirectToPage( event.getRequestCycle(), "AdminRightsList");
				return;
			}
		}

		// Built only when the property is still null, so it is created once and then reused. Its
		// values are the strings tested in getAccessRightList.
		if(getLimitAccessWebCashierModel() == null) {
			setLimitAccessWebCashierModel(new ValueAndLabelSelectionModel(
					new String[] {"BOTH", "CREDIT", "DEBIT"}, 
					new String[] {getMessage("both-web-cashier-functions"), getMessage("only-credit"), getMessage("only-debit")}));
		}

		// Registers localized labels under the keys "clearAll" and "selectAll" on the border
		// component for the page's scripts.
		AdminBorderUtils.addJsMessage((Border) getComponent("border"), "clearAll", getMessage("clear-all"));
		AdminBorderUtils.addJsMessage((Border) getComponent("border"), "selectAll", getMessage("select-all"));
		// validateEmptySelection and the save helpers stream these lists. They start empty here,
		// and a save that turns a limit off sets a list back to null, which the next render
		// replaces with an empty list.
		if (getLimitPrinterAccessToList() == null) {
			setLimitPrinterAccessToList(new ArrayList<>());
		}

		if (getLimitDeviceAccessToList() == null) {
			setLimitDeviceAccessToList(new ArrayList<>());
		}

		// Likewise the group lists, which the page's group choices fill.
		if (getLimitAccessToGroups() == null) {
			setLimitAccessToGroups(new ArrayList<>());
		}

		if (getReleaseManagerSelectedUserGroups() == null) {
			setReleaseManagerSelectedUserGroups(new ArrayList<>());
		}

		if (getReleaseManagerSelectedPrinterGroups() == null) {
			setReleaseManagerSelectedPrinterGroups(new ArrayList<>());
		}
		
		// The group lists read the submitted choices through these models on a rewind too.
		setGroupSelectionModel(makeGroupSelectionModel());
		setPrinterGroupSelectionModel(makePrinterGroupSelectionModel());

		// Stored values are loaded only on a normal render. During a rewind they would overwrite
		// the values the form has just submitted.
		if (!getRequestCycle().isRewinding()) {
			if (getType().equalsIgnoreCase(USER_TYPE)) {
				loadAdminRightsForUser();
			}
			else
			{
				loadAdminRightsForGroup();
			}
		}
	}

	/**
	 * Builds the page title. A user shows as the user name plus the full name in parentheses when
	 * one is set, for example "abc (A B C)". A group shows through formatGroupName.
	 */
	public String formatAdminName() {
		String title;
		if (getType().equalsIgnoreCase(USER_TYPE)) {
			User u = userManager.getUserById(getAdminId());
			title = u.getUserName();
			if (u.getFullName() != null && !u.getFullName().isEmpty()) {
				title += " (" + u.getFullName() + ")";
			}
		} else {
			Group g = groupManager.getGroupById(getAdminId());
			title = formatGroupName(g.getGroupName());
		}
		return title;
	}

	/**
	 * Wraps the locale-specific display name of the group in the "group-name" message.
	 */
	public String formatGroupName(String groupName) {
		return format("group-name", Group.getDisplayName(groupName, getLocale()));
	}

    /**
     * Builds the rights map first, because populateLimitAccessToWebCashierSection reads from it.
     * Each stored attribute is read with "" as the default, so a user without a value comes out as
     * unlimited for that section.
     */
    private void loadAdminRightsForUser() {
    	User u = userManager.getUserById(getAdminId());
    	
    	Map<AccessRight, SelectableRightHolder> rightsHolder = buildSelectableRightsList(u);
    	setRightsHolder(rightsHolder);
    	
    	String limitGroups = u.getAttributes().getLongString("admin-limit-user-access-to-group", "");
    	populateLimitAccessToGroupsSection(limitGroups);
    	
    	populateLimitAccessToWebCashierSection(rightsHolder);

    	String limitAccessToPrinters = u.getAttributes().getLongString("admin-limit-access-to-printers", "");
    	populateLimitAccessToPrintersSection(limitAccessToPrinters);
    	
    	String limitAccessToDevices = u.getAttributes().getLongString("admin-limit-access-to-devices", "");
    	populateLimitAccessToDevicesSection(limitAccessToDevices);
    	
    	String releaseManagerUserGroups = u.getAttributes().getLongString("release-manager-limit-access-to-user-groups", "");
    	populateLimitReleaseManagerToUserGroupsSection(releaseManagerUserGroups);
    	
    	String releaseManagerPrinterGroups = u.getAttributes().getLongString("release-manager-limit-access-to-printer-groups", "");
    	populateLimitReleaseManagerToPrinterGroupsSection(releaseManagerPrinterGroups);
    	
    	loadAdminRightsForLimitAccessToSharedAccounts(u.getAdminLimitAccessToSharedAccountIds());
    }

	/**
	 * Loads the same attributes as loadAdminRightsForUser, but from the group. The rights map is
	 * again built before the web cashier section reads it.
	 */
	private void loadAdminRightsForGroup() {
    	Group g = groupManager.getGroupById(getAdminId());
    	Map<AccessRight, SelectableRightHolder> rightsHolder = buildSelectableRightsList(g);
    	setRightsHolder(rightsHolder);
    	
    	populateLimitAccessToWebCashierSection(rightsHolder);
    	
    	String limitGroups = g.getAttributes().getLongString("admin-limit-user-access-to-group", "");
    	populateLimitAccessToGroupsSection(limitGroups);
    	
    	String limitAccessToPrinters = g.getAttributes().getLongString("admin-limit-access-to-printers", "");
    	populateLimitAccessToPrintersSection(limitAccessToPrinters);
    	
    	String limitAccessToDevices = g.getAttributes().getLongString("admin-limit-access-to-devices", "");
    	populateLimitAccessToDevicesSection(limitAccessToDevices);
    	
    	String releaseManagerUserGroups = g.getAttributes().getLongString("release-manager-limit-access-to-user-groups", "");
    	populateLimitReleaseManagerToUserGroupsSection(releaseManagerUserGroups);
    	
    	String releaseManagerPrinterGroups = g.getAttributes().getLongString("release-manager-limit-access-to-printer-groups", "");
    	populateLimitReleaseManagerToPrinterGroupsSection(releaseManagerPrinterGroups);
    	
    	loadAdminRightsForLimitAccessToSharedAccounts(g.getAdminLimitAccessToSharedAccountIds());
    }
    
    /**
     * A blank stored value means no limit, and the selected list keeps whatever value it already
     * had. Any other value is split back into names, mirroring the tab-joined string written by
     * setLimitReleaseManagerPrinterGroupsAttribute.
     */
    private void populateLimitReleaseManagerToPrinterGroupsSection(String releaseManagerPrinterGroups) {
    	setReleaseManagerLimitedToPrinterGroups(!StringUtils.isBlank(releaseManagerPrinterGroups));
    	
    	if (isReleaseManagerLimitedToPrinterGroups()) {
    		setReleaseManagerSelectedPrinterGroups(StringDataUtils.stringToListOfStrings(releaseManagerPrinterGroups));
    	}
    }

	/**
	 * Same rule as the printer group version, for the stored release manager user groups.
	 */
	private void populateLimitReleaseManagerToUserGroupsSection(String releaseManagerUserGroups) {
		setReleaseManagerLimitedToUserGroups(!StringUtils.isBlank(releaseManagerUserGroups));
    	
    	if (isReleaseManagerLimitedToUserGroups()) {
    		setReleaseManagerSelectedUserGroups(StringDataUtils.stringToListOfStrings(releaseManagerUserGroups));
    	}
	}

	/**
	 * Chooses among three stored forms. "group:X" sets the PrinterGroup mode with name "X". Any
	 * other non-blank text is read as printer ids in list mode. Blank means NotLimited.
	 * StringUtils.remove strips every "group:" in the value, not only the prefix.
	 */
	private void populateLimitAccessToDevicesSection(String limitAccessToDevices) {
		if (StringUtils.startsWith(limitAccessToDevices, "group:")) {
    		setLimitDeviceAccessToPrinterGroupEnabled(true);
    		String printerGroupName = StringUtils.remove(limitAccessToDevices, "group:");
    		setLimitDeviceAccessToPrinterGroup(printerGroupName);
    	} else if (StringUtils.isNotBlank(limitAccessToDevices)) {
    		setLimitDeviceAccessToListEnabled(true);
    		setLimitDeviceAccessToList(getSelectablePrinters(limitAccessToDevices));
    	} else {
    		setLimitDeviceAccessDisabled(true);
    	}
	}

	/**
	 * Same three-way decoding as the device section, applied to the printer limit and the printer
	 * access type.
	 */
	private void populateLimitAccessToPrintersSection(String limitAccessToPrinters) {
    	if (StringUtils.startsWith(limitAccessToPrinters, "group:")) {
    		setLimitPrinterAccessToPrinterGroupEnabled(true);
    		String printerGroupName = StringUtils.remove(limitAccessToPrinters, "group:");
    		setLimitPrinterAccessToPrinterGroup(printerGroupName);
    	} else if(StringUtils.isNotBlank(limitAccessToPrinters)) {
    		setLimitPrinterAccessToListEnabled(true);
    		setLimitPrinterAccessToList(getSelectablePrinters(limitAccessToPrinters));
    	} else  {
    		setLimitPrinterAccessDisabled(true);
    	}
    }

	/**
	 * Both deposit and purchase rights give "BOTH", only deposit gives "CREDIT", and only purchase
	 * gives "DEBIT". When neither is selected, the property keeps its current value.
	 */
	private void populateLimitAccessToWebCashierSection(Map<AccessRight, SelectableRightHolder> rightsHolder) {
		SelectableRightHolder creditSection = rightsHolder.get(AccessRight.CanAccessWebCashierDepositSection);
    	SelectableRightHolder debitSection = rightsHolder.get(AccessRight.CanAccessWebCashierPurchaseSection);
    	
    	if (creditSection.isSelected() && debitSection.isSelected()) {
        	setLimitAccessToWebCashier("BOTH");
        } else if (creditSection.isSelected()) {
        	setLimitAccessToWebCashier("CREDIT");
        } else if (debitSection.isSelected()) {
        	setLimitAccessToWebCashier("DEBIT");
        }
	}

	/**
	 * A blank stored value clears the limit flag. Otherwise the flag is set and the stored string
	 * is split into the list of group names.
	 */
	private void populateLimitAccessToGroupsSection(String limitGroups) {
		if(StringUtils.isBlank(limitGroups)) {
        	setAccessToSomeGroups(false);
    	} else {
    		setAccessToSomeGroups(true);
    		setLimitAccessToGroups(StringDataUtils.stringToListOfStrings(limitGroups));
    	}
	}

	/**
	 * An empty id set means all shared accounts. Otherwise the ids are resolved to accounts and
	 * their display names are joined with ", " into the text field. For example, names Sales and
	 * "R, D" become: Sales, "R, D".
	 */
	private void loadAdminRightsForLimitAccessToSharedAccounts(Set<Long> limitAccessToSharedAccounts) {
		setAccessToSomeSharedAccounts(!limitAccessToSharedAccounts.isEmpty());
		if(!limitAccessToSharedAccounts.isEmpty()) {
			SharedAccountFilter filter = new SharedAccountFilter();
			filter.setAccountIdList(new ArrayList<>(limitAccessToSharedAccounts));
			List<String> accountNames = accountManager.findSharedAccounts(filter, null, false, 0, 0)
					.stream()
					.map(account -> listFriendlyName(account.getDisplayName()))
					.collect(Collectors.toList());
			setLimitAccessToSharedAccounts(StringUtils.join(accountNames, ", "));
		}
	}

	/**
	 * Rebuilt on every render from all groups, using the page locale for the labels.
	 */
	private IPropertySelectionModel makeGroupSelectionModel() {
        return new GroupSelectionModel(groupManager.getAllGroups(), getPage().getLocale()).toValueAndLabelSelectionModel();
    }
	
	/**
	 * The printer group choices are the display names of all printer groups, so the names chosen
	 * are the ones that end up stored.
	 */
	private IPropertySelectionModel makePrinterGroupSelectionModel() {
		final String[] associatedPrinterGroupsNames = 
			printerManager.getAllPrinterGroups().stream()
				.map(PrinterGroup::getDisplayName)
				.toArray(String[]::new);
		
		return new StringPropertySelectionModel(associatedPrinterGroupsNames);
    }

	/**
	 * This and the next three scope models bind a boolean property to two localized labels, the
	 * all option and the limited option. A new model is built on each call.
	 */
	public IPropertySelectionModel getAccessRightScopeModel() {
		return new NamedBooleanPropertySelectionModel(getMessage("access-rights-scope-all"), getMessage("access-rights-scope-groups"));
    }

	public IPropertySelectionModel getSharedAccountScopeModel() {
		return new NamedBooleanPropertySelectionModel(getMessage("shared-accounts-scope-all"), getMessage("shared-accounts-scope-some"));
    }
	
	public IPropertySelectionModel getReleaseManagerUserGroupsAccessScopeModel() {
		return new NamedBooleanPropertySelectionModel(getMessage("release-manager-users-scope-all"), getMessage("release-manager-users-scope-groups"));
    }
	
	public IPropertySelectionModel getReleaseManagerPrinterGroupsAccessScopeModel() {
		return new NamedBooleanPropertySelectionModel(getMessage("release-manager-printers-scope-all"), getMessage("release-manager-printers-scope-groups"));
    }

	/**
	 * Splits on commas with optional surrounding whitespace, drops blank tokens and any token
	 * Longs.tryParse cannot read, and marks each id as selected. For example, "12, 7,x,,30" gives
	 * ids 12, 7 and 30. Null gives an empty list.
	 */
	private List<SelectablePrinter> getSelectablePrinters(@Nullable final String limitAccessToPrinters) {
		if (limitAccessToPrinters != null){
			return Arrays.stream(limitAccessToPrinters.split("\\s*,\\s*"))
					.filter(StringUtils::isNotBlank)
					.map(Longs::tryParse)
					.filter(Objects::nonNull)
					.map(id -> new SelectablePrinterList.SelectablePrinter(id, true))
					.collect(Collectors.toList());
		}
		return Collections.emptyList();
	}

	/**
	 * The inverse of getSelectablePrinters for selected entries only. Ids 12 (selected), 7 (not
	 * selected) and 30 (selected) give "12,30". When nothing is selected, the result is null.
	 */
	private static String selectablePrintersToCSVPrinterIds(List<SelectablePrinterList.SelectablePrinter> selectablePrinters) {
		return selectablePrinters.stream()
				.filter(SelectablePrinterList.SelectablePrinter::isSelected)
				.map(SelectablePrinterList.SelectablePrinter::getId)
				.map(String::valueOf)
				.reduce((id1, id2) -> id1 + "," + id2)
				.orElse(null);
	}

	/**
	 * Form listener. CANCEL returns to the list without saving. When validation fails, nothing is
	 * saved and the page stays open with the error. A successful save shows a status message, and
	 * only OK then goes back to the list.
	 */
	public void saveAdmin(IRequestCycle cycle) {
		if ("CANCEL".equals(getSelectedButton())) {
			getRequestCycle().activate("AdminRightsList");
			return;
		}


		if (validateEmptySelection()) {
			boolean saved = getType().equalsIgnoreCase(USER_TYPE)
					? saveAdminUser()
					: saveAdminGroup();
			if (saved) {
				addStatusMessage(getMessage("save-success"));
				if ("OK".equals(getSelectedButton())) {
					getRequestCycle().activate("AdminRightsList");
				}
			}
		}
	}

	/**
	 * Checks the rules in a fixed order and stops at the first failure, so at most one error
	 * message is added. The group and shared account rules apply only when their parent section
	 * right is selected.
	 */
	private boolean validateEmptySelection() {
		SelectableRightHolder selectedCanAccessUsers = getRightsHolder().get(AccessRight.CanAccessUsersSection);
		if (selectedCanAccessUsers != null && selectedCanAccessUsers.isSelected()) {
			if(isAccessToSomeGroups() && getLimitAccessToGroups().isEmpty()) {
				addErrorMessage(getMessage("access-group-not-selected"));
				return false;
			}
		}
		
		SelectableRightHolder selectedCanAccessSharedAccounts = getRightsHolder().get(AccessRight.CanAccessSharedAccountSection);
		if (selectedCanAccessSharedAccounts != null && selectedCanAccessSharedAccounts.isSelected()) {
			if(isAccessToSomeSharedAccounts()) {
				if(StringUtils.isBlank(getLimitAccessToSharedAccounts())) {
					addErrorMessage(getMessage("access-shared-account-limited-not-selected"));
					return false;
				}
				// Passes when at least one of the first 250 names resolves to an account. Unknown
				// names do not block the save and only produce warnings later, in
				// validateAndParseLimitedSharedAccounts.
				if(getSharedAccountNames().stream().limit(MAX_SHARED_ACCOUNT_LIMIT)
						.noneMatch(name -> findAccountByName(name).isPresent())) {
					addErrorMessage(getMessage("access-shared-account-all-invalid"));
					return false;
				}
			}
		}
		
		// List mode requires at least one selected printer. The device check below does the same
		// for devices.
		if (isLimitPrinterAccessToListEnabled()) {
			if (countSelectedResourceAccessToList(getLimitPrinterAccessToList()) == 0) {
				addErrorMessage(getMessage("printer-access-limit-not-selected"));
				return false;
			}
		}
		
		if (isLimitDeviceAccessToListEnabled()) {
			if (countSelectedResourceAccessToList(getLimitDeviceAccessToList()) == 0) {
				addErrorMessage(getMessage("device-access-limit-not-selected"));
				return false;
			}
		}
		
		// Group mode requires the named printer group to exist. printerManager checks this at
		// submit time, and the device check below does the same.
		if (isLimitPrinterAccessToPrinterGroupEnabled()) {
			final String printerGroupName = getLimitPrinterAccessToPrinterGroup();
			if (!printerManager.isPrinterGroupExist(printerGroupName)) {
				addErrorMessage(format("printer-group-not-found-error", printerGroupName));
				return false;
			}
		}
		
		if (isLimitDeviceAccessToPrinterGroupEnabled()) {
			final String printerGroupName = getLimitDeviceAccessToPrinterGroup();
			if (!printerManager.isPrinterGroupExist(printerGroupName)) {
				addErrorMessage(format("printer-group-not-found-error", printerGroupName));
				return false;
			}
		}
		
		if (isReleaseManagerLimitedToUserGroups() && getReleaseManagerSelectedUserGroups().isEmpty()) {
			addErrorMessage(getMessage("release-manager-access-group-not-selected"));
			return false;
		}
		
		if (isReleaseManagerLimitedToPrinterGroups() && getReleaseManagerSelectedPrinterGroups().isEmpty()) {
			addErrorMessage(getMessage("release-manager-printer-access-limit-not-selected"));
			return false;
		}

		return true;
	}

	/**
	 * Account.splitSharedAccountDisplayName splits a display name into two parts, which are passed
	 * to the account lookup. The result is empty when no shared account matches.
	 */
	private Optional<Account> findAccountByName(String fullName) {
		String[] splitNames = Account.splitSharedAccountDisplayName(fullName);
		return Optional.ofNullable(accountManager.getSharedAccountByName(splitNames[0], splitNames[1]));
	}
	
	private long countSelectedResourceAccessToList(List<SelectablePrinterList.SelectablePrinter> selectablePrinters) {
		return selectablePrinters.stream()
			.filter(SelectablePrinterList.SelectablePrinter::isSelected)
			.count();
	}

	/**
	 * Fetches the group again at save time. If the group is gone, this returns false without
	 * adding a message, so saveAdmin shows no status. Each attribute is written with a maximum
	 * length of 255, while users get 1000.
	 */
	private boolean saveAdminGroup() {
		logger.debug("Saving admin group settings");
		
		Group g = groupManager.getGroupById(getAdminId());
		if (g == null) {
			logger.warn("Cannot save admin rights for group with Id: {}. Group does not exist.", getAdminId());
			return false;
		}
		
		final Attributes<GroupAttribute> groupAttributes = g.getAttributes();
		groupAttributes.setLongString("admin-access-rights", getAccessRightList().toSerializedString(), 255);
		setLimitGroupsAttribute(groupAttributes, "admin-limit-user-access-to-group", 255);
		setLimitAccounts(g);
		setLimitPrintersAttribute(groupAttributes, "admin-limit-access-to-printers", 255);
		setLimitDevicesAttribute(groupAttributes, "admin-limit-access-to-devices", 255);
		setLimitReleaseManagerUserGroupsAttribute(groupAttributes, "release-manager-limit-access-to-user-groups", 255);
		setLimitReleaseManagerPrinterGroupsAttribute(groupAttributes, "release-manager-limit-access-to-printer-groups", 255);

		// The group is saved only after every attribute and the shared account ids are set, and
		// the application log records the group and the acting user only after the save.
		groupManager.saveGroup(g);

		applicationLogManager.log(
				getClass(),
				ApplicationLogLevelEnum.INFORMATION,
				"AdminRightsEdit.EDIT_GROUP",
				new String[]{g.getDisplayName(), getPaperCutVisit().getUserName()});

		return true;
	}

	/**
	 * Same steps as saveAdminGroup, applied to a user, with 1000 as the maximum attribute length.
	 */
	private boolean saveAdminUser() {
		logger.debug("Saving admin user settings");

		User u = userManager.getUserById(getAdminId());
		if (u == null) {
			logger.warn("Cannot save admin rights for user with ID: {}. User does not exist.", getAdminId());
			return false;
		}

		final Attributes<UserAttribute> userAttributes = u.getAttributes();
		userAttributes.setLongString("admin-access-rights", getAccessRightList().toSerializedString(), 1000);
		setLimitGroupsAttribute(userAttributes, "admin-limit-user-access-to-group", 1000);
		setLimitAccounts(u);
		setLimitPrintersAttribute(userAttributes, "admin-limit-access-to-printers", 1000);
		setLimitDevicesAttribute(userAttributes, "admin-limit-access-to-devices", 1000);
		setLimitReleaseManagerUserGroupsAttribute(userAttributes, "release-manager-limit-access-to-user-groups", 1000);
		setLimitReleaseManagerPrinterGroupsAttribute(userAttributes, "release-manager-limit-access-to-printer-groups", 1000);
		
		userManager.saveUser(u);

		applicationLogManager.log(
				getClass(),
				ApplicationLogLevelEnum.INFORMATION,
				"AdminRightsEdit.EDIT_USER",
				new String[]{u.getUserName(), getPaperCutVisit().getUserName()});

		return true;
	}

	/**
	 * When limited, the selected names are stored tab-joined. Otherwise an empty value is stored
	 * and the list property is set to null, which pageBeginRender replaces with an empty list on
	 * the next render.
	 */
	private void setLimitReleaseManagerPrinterGroupsAttribute(
			final Attributes<? extends AttributeBase> groupAttributes,
			final String attribReleaseManagerLimitAccessToPrinterGroups, final int attrMaxLength) {
		if (isReleaseManagerLimitedToPrinterGroups()) {
			List<String> groups = getReleaseManagerSelectedPrinterGroups();
			groupAttributes.setLongString(attribReleaseManagerLimitAccessToPrinterGroups, StringUtils.join(groups, "\t"), attrMaxLength);
		} else {
			groupAttributes.setLongString(attribReleaseManagerLimitAccessToPrinterGroups, "", attrMaxLength);
			setReleaseManagerSelectedPrinterGroups(null);
		}
	}

	/**
	 * Same pattern as the printer group version, for the release manager user groups.
	 */
	private void setLimitReleaseManagerUserGroupsAttribute(
			final Attributes<? extends AttributeBase> groupAttributes,
			final String attribReleaseManagerLimitAccessToUserGroups, final int attrMaxLength) {
		if (isReleaseManagerLimitedToUserGroups()) {
			List<String> groups = getReleaseManagerSelectedUserGroups();
			groupAttributes.setLongString(attribReleaseManagerLimitAccessToUserGroups, StringUtils.join(groups, "\t"), attrMaxLength);
		} else {
			groupAttributes.setLongString(attribReleaseManagerLimitAccessToUserGroups, "", attrMaxLength);
			setReleaseManagerSelectedUserGroups(null);
		}
	}

	/**
	 * Writes exactly one form, chosen by the device access type: empty, comma-separated ids, or
	 * "group:" plus the trimmed name that populateLimitAccessToDevicesSection parses back. When no
	 * type is set, no branch runs and the stored value is left as it was.
	 */
	private void setLimitDevicesAttribute(final Attributes<? extends AttributeBase> groupAttributes,
			final String attribAdminLimitAccessToDevices, final int attrMaxLength) {
		if (isLimitDeviceAccessDisabled()) {
			groupAttributes.setLongString(attribAdminLimitAccessToDevices, "", attrMaxLength);
		}
		else if (isLimitDeviceAccessToListEnabled()) {
			List<SelectablePrinter> limitDevices = getLimitDeviceAccessToList();
			String limitDeviceIds = selectablePrintersToCSVPrinterIds(limitDevices);
			groupAttributes.setLongString(attribAdminLimitAccessToDevices, limitDeviceIds, attrMaxLength);
		}
		else if (isLimitDeviceAccessToPrinterGroupEnabled()) {
			final String printerGroupName = getLimitDeviceAccessToPrinterGroup();
			groupAttributes.setLongString(attribAdminLimitAccessToDevices, "group:" + printerGroupName.trim(), attrMaxLength);
		}
	}
	
	/**
	 * Same encoding as setLimitDevicesAttribute, driven by the printer access type.
	 */
	private void setLimitPrintersAttribute(final Attributes<? extends AttributeBase> attribs, final String adminLimitAccessToPrintersAttrName,
			final int attrMaxLength) {
		if (isLimitPrinterAccessDisabled()) {
			attribs.setLongString(adminLimitAccessToPrintersAttrName, "", attrMaxLength);
		}
		else if (isLimitPrinterAccessToListEnabled()) {
			List<SelectablePrinter> limitPrinters = getLimitPrinterAccessToList();
			String limitPrinterIds = selectablePrintersToCSVPrinterIds(limitPrinters);
			attribs.setLongString(adminLimitAccessToPrintersAttrName, limitPrinterIds, attrMaxLength);
		}
		else if (isLimitPrinterAccessToPrinterGroupEnabled()) {
			final String printerGroupName = getLimitPrinterAccessToPrinterGroup();
			attribs.setLongString(adminLimitAccessToPrintersAttrName, "group:" + printerGroupName.trim(), attrMaxLength);
		}
	}

	/**
	 * When limited, the entered names are resolved to ids, with warnings for unknown names.
	 * Otherwise an empty id set is stored and the text field is cleared.
	 */
	private void setLimitAccounts(Group group) {
		if (isAccessToSomeSharedAccounts()) {
			group.setAdminLimitAccessToSharedAccountIds(validateAndParseLimitedSharedAccounts());
		} else {
			group.setAdminLimitAccessToSharedAccountIds(Collections.emptySet());
			setLimitAccessToSharedAccounts(null);
		}
	}

	/**
	 * Same as the group version, applied to the user's shared account ids.
	 */
	private void setLimitAccounts(User user) {
		if (isAccessToSomeSharedAccounts()) {
			user.setAdminLimitAccessToSharedAccountIds(validateAndParseLimitedSharedAccounts());
		} else {
			user.setAdminLimitAccessToSharedAccountIds(Collections.emptySet());
			setLimitAccessToSharedAccounts(null);
		}
	}

	/**
	 * Parses the comma separated shared account names entered in the limit field.
	 *
	 * @return the non-blank names, or an empty list if the field could not be read
	 */
	private List<String> getSharedAccountNames() {
		if (StringUtils.isBlank(getLimitAccessToSharedAccounts())) {
			return Collections.emptyList();
		}
		// Line breaks are removed so the whole field is read by one call to read(), as a single
		// CSV record.
		String singleLineOfAccounts = getLimitAccessToSharedAccounts().replaceAll("\n|\r", "");
		try (CsvListReader csvReader = new CsvListReader(new StringReader(singleLineOfAccounts), CsvPreference.STANDARD_PREFERENCE)) {
			return csvReader.read().stream()
					.filter(StringUtils::isNotBlank)
					.collect(Collectors.toList());
		} catch (IOException e) {
			logger.error("Unexpected error while reading the limited shared accounts field", e);
		}
		return Collections.emptyList();
	}

	/**
	 * Looks up at most the first 250 names. Ids are gathered in a set, so duplicate names count
	 * once. Each unknown name is collected in its quoted, trimmed form. For example, 260 names
	 * with 3 unknown among the first 250 give at most 247 ids, a maximum-count warning citing 260
	 * and 250, and one warning listing the 3 names.
	 */
	private Set<Long> validateAndParseLimitedSharedAccounts() {
		Set<String> unknownAccountNames = new HashSet<>();
		List<String> enteredNames = getSharedAccountNames();

		Set<Long> ids = enteredNames.stream().limit(MAX_SHARED_ACCOUNT_LIMIT)
				.map(name -> {
					Optional<Account> account = findAccountByName(name);
					if (account.isEmpty()){
						unknownAccountNames.add(listFriendlyName(name));
						return null;
					}

					return account.get();
				})
				.filter(Objects::nonNull)
				.map(Account::getId)
				.collect(Collectors.toSet());

		if (enteredNames.size() > MAX_SHARED_ACCOUNT_LIMIT) {
			addWarningMessage(format("warning.max-shared-accounts", enteredNames.size(), MAX_SHARED_ACCOUNT_LIMIT));
		}

		if (!unknownAccountNames.isEmpty()) {
			// A single unknown name and several unknown names use different messages. Several
			// names are joined with ", ".
			if (unknownAccountNames.size() == 1) {
				addWarningMessage(format("warning.bad-shared-account-single", unknownAccountNames.iterator().next()));
			} else {
				addWarningMessage(format("warning.bad-shared-account-multiple", StringUtils.join(unknownAccountNames, ", ")));
			}
		}
		return ids;
	}

	/**
	 * Trims the name and wraps it in double quotes when it contains a comma, so " A, B " becomes
	 * "A, B" including the quotes, and it still reads as one CSV value.
	 */
	private String listFriendlyName(String name) {
		return name.contains(",") ? "\"" + name.trim() + "\"" : name.trim();
	}

	/**
	 * When limited, the selected group names are stored tab-joined. Otherwise an empty value is
	 * stored and the list is set to null, which the next render resets to an empty list.
	 */
	private void setLimitGroupsAttribute(final Attributes<? extends AttributeBase> groupAttributes,
			final String limitGroupAttrName, final int maxLength) {
		if(isAccessToSomeGroups()) {
			List<String> limitGroups = getLimitAccessToGroups();
			groupAttributes.setLongString(limitGroupAttrName, StringUtils.join(limitGroups, "\t"), maxLength);
		} else {
			groupAttributes.setLongString(limitGroupAttrName, "", maxLength);
			setLimitAccessToGroups(null);
		}
	}

	/**
	 * Starts from the selected checkboxes, then lets the web cashier choice override the two
	 * section rights. For example, with WebCashierManager selected and "CREDIT", the deposit right
	 * is added and the purchase right is removed even if its checkbox was selected. Without
	 * WebCashierManager, both section rights are removed.
	 */
	@VisibleForTesting
	protected AccessRightList getAccessRightList() {
		AccessRightList accessRightList = new AccessRightList();
		getRightsHolder().values()
				.stream()
				.filter(SelectableRightHolder::isSelected)
				.map(SelectableRightHolder::getRight)
				.forEach(accessRightList::add);
		
		if (accessRightList.hasAccessRight(AccessRight.WebCashierManager)) {
			if ( getLimitAccessToWebCashier().equals("BOTH") ) {
				accessRightList.add(AccessRight.CanAccessWebCashierDepositSection);
				accessRightList.add(AccessRight.CanAccessWebCashierPurchaseSection);
			} else if ( getLimitAccessToWebCashier().equals("CREDIT") ) {
				accessRightList.add(AccessRight.CanAccessWebCashierDepositSection);
				accessRightList.remove(AccessRight.CanAccessWebCashierPurchaseSection);
			} else if ( getLimitAccessToWebCashier().equals("DEBIT") ) {
				accessRightList.add(AccessRight.CanAccessWebCashierPurchaseSection);
				accessRightList.remove(AccessRight.CanAccessWebCashierDepositSection);
			}
		}
		else {
			accessRightList.remove(AccessRight.CanAccessWebCashierDepositSection);
			accessRightList.remove(AccessRight.CanAccessWebCashierPurchaseSection);
		}

		return accessRightList;
	}

	/**
	 * Reads the group's serialized rights, with "" as the default so a group that has none gets
	 * every permission selected.
	 */
	private Map<AccessRight, SelectableRightHolder> buildSelectableRightsList(Group group) {
    	return buildSelectableRightsList(group.getAttributes().getLongString("admin-access-rights", ""));
    }
    
    private Map<AccessRight, SelectableRightHolder> buildSelectableRightsList(User user) {
    	return buildSelectableRightsList(user.getAttributes().getLongString("admin-access-rights",""));
    }
    
    /**
     * Reads the boolean "ext-device.integration-enabled" from the config manager on each call.
     */
    public boolean isEnableExternalDeviceIntegration() {
    	return getConfigManager().getBoolean("ext-device.integration-enabled");
    }
    
    /**
     * A blank stored value selects every admin permission. Otherwise each admin permission is
     * selected only if the parsed list holds it. Parsed rights outside getAllAdminPermissions get
     * no entry here, so they are not written back on save.
     */
    private Map<AccessRight, SelectableRightHolder> buildSelectableRightsList(String rightsList) {
    	Map<AccessRight, SelectableRightHolder> l = new EnumMap<>(AccessRight.class);
    
    	if (StringUtils.isBlank(rightsList)) {
    		for(AccessRight right: AccessRight.getAllAdminPermissions()) {
    			l.put(right, new SelectableRightHolder(right, true));
    		}
    	} else {

    		AccessRightList adminRights = new AccessRightList();
    		adminRights.parseAndAdd(rightsList);

    		for (AccessRight right : AccessRight.getAllAdminPermissions()) {
    			boolean hasRight = adminRights.hasAccessRight(right);
    			l.put(right, new SelectableRightHolder(right, hasRight));
    		}
    	} 
    	return l;
    }

	/**
	 * A mutable pairing of a right with its checkbox state, used as the values of the rights map.
	 */
	public static class SelectableRightHolder {
		private AccessRight right;
		private boolean selected;

		public SelectableRightHolder(AccessRight right, boolean selected) {
			this.right = right;
			this.selected = selected;
		}
		
		public AccessRight getRight() {
			return right;
		}
		
		public void setRight(AccessRight right) {
			this.right = right;
		}
		
		public boolean isSelected() {
			return selected;
		}
		
		public void setSelected(boolean selected) {
			this.selected = selected;
		}
	}
	
	/**
	 * In the is/set pairs below, each getter compares the access type with one constant. Each
	 * setter acts only on true, so passing false never changes the type, and the type changes only
	 * when another option is set.
	 */
	public boolean isLimitPrinterAccessDisabled() {
		return getPrinterAccessType() == PrinterAccessType.NotLimited;
	}
	
	public void setLimitPrinterAccessDisabled(boolean limitPrinterAccessDisabled) {
		if (limitPrinterAccessDisabled) {
			setPrinterAccessType(PrinterAccessType.NotLimited);
		}
	}
	
	public boolean isLimitDeviceAccessToListEnabled() {
		return getDeviceAccessType() == PrinterAccessType.PrinterList;
	}
	
	public void setLimitDeviceAccessToListEnabled(boolean limitDeviceAccessToListEnabled) {
		if (limitDeviceAccessToListEnabled) {
			setDeviceAccessType(PrinterAccessType.PrinterList);
		}
	}
	
	public boolean isLimitDeviceAccessToPrinterGroupEnabled() {
		return getDeviceAccessType() == PrinterAccessType.PrinterGroup;
	}
	
	public void setLimitDeviceAccessToPrinterGroupEnabled(boolean limitDeviceAccessToPrinterGroupEnabled) {
		if (limitDeviceAccessToPrinterGroupEnabled) {
			setDeviceAccessType(PrinterAccessType.PrinterGroup);
		}
	}
	
	public boolean isLimitPrinterAccessToListEnabled() {
		return getPrinterAccessType() == PrinterAccessType.PrinterList;
	}
	
	public void setLimitPrinterAccessToListEnabled(boolean limitPrinterAccessToListEnabled) {
		if (limitPrinterAccessToListEnabled) {
			setPrinterAccessType(PrinterAccessType.PrinterList);
		}
	}
	
	public boolean isLimitPrinterAccessToPrinterGroupEnabled() {
		return getPrinterAccessType() == PrinterAccessType.PrinterGroup;
	}
	
	public void setLimitPrinterAccessToPrinterGroupEnabled(boolean limitPrinterAccessToPrinterGroupEnabled) {
		if (limitPrinterAccessToPrinterGroupEnabled) {
			setPrinterAccessType(PrinterAccessType.PrinterGroup);
		}
	}
	
	public boolean isLimitDeviceAccessDisabled() {
		return getDeviceAccessType() == PrinterAccessType.NotLimited;
	}
	
	public void setLimitDeviceAccessDisabled(boolean limitDeviceAccessDisabled) {
		if (limitDeviceAccessDisabled) {
			setDeviceAccessType(PrinterAccessType.NotLimited);
		}
	}
	
	/**
	 * Returns the shared ServerConfig instance for the page template.
	 */
	public ServerConfig getServerConfig() {
		return ServerConfig.getInstance();
	}

	/**
	 * Formats the limit message with the 250-name cap.
	 */
	public String getSharedAccountsLimitMessage(){
		return format("shared-accounts-info-limit-message", MAX_SHARED_ACCOUNT_LIMIT);
	}
	
	/**
	 * Each constant matches one stored form: NotLimited is an empty value, PrinterList is
	 * comma-separated printer ids, and PrinterGroup is "group:" plus a group name.
	 */
	public enum PrinterAccessType {
		NotLimited, PrinterList, PrinterGroup
	}
}
