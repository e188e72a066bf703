/*
 * Holds, per session, every answer the setup wizard collects: admin credentials, page cost and
 * credit, user-source and LDAP settings, and navigation flags. Pages read and write it through
 * BaseSetupPage.getSetupData, which keeps it in the Visit under DATA_KEY. loadFromProperties
 * pre-fills it from a Properties set and overwrites a field only when its key has a non-blank
 * value, so unset keys keep the defaults declared on the fields. Most members are plain accessors;
 * only getOrgType and setOrgType are synchronized, and setAccountSelectionTestUser trims its
 * input.
 */
package biz.brarorex.pcng.web.setup;

import biz.brarorex.pcng.ldap.LdapSchemaType;
import biz.brarorex.pcng.service.LicenseManager;
import biz.brarorex.pcng.service.OptionsUserSourceType;
import biz.brarorex.pcng.util.ObjectUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;

public class SetupData {
	
	/**
	 * Key under which BaseSetupPage stores and looks up this object in the Visit. SetupCompleted
	 * tests it to recognise the session that ran the wizard.
	 */
	public static final String DATA_KEY = "setup.data";
	
	/**
	 * The chosen strategy field stays null until a page sets it or account-selection-strategy is
	 * loaded.
	 */
	public static enum AccountSelectionStrategy{
		SingleUser,
		AllUsers
	}

	/**
	 * Defaults to admin; loadFromProperties replaces it only with a non-blank admin-username.
	 */
	private String _adminUserName = "admin";

	/**
	 * Empty until set; SetupAdmin treats a blank value as missing and requires at least six
	 * characters.
	 */
	private String _adminPassword = "";

	/**
	 * Null until chosen; accessed only through the synchronized getOrgType and setOrgType.
	 */
	private LicenseManager.License.OrganizationType _orgType;

	/**
	 * A single cost that getDefaultColorPageCost and getDefaultGrayscalePageCost both return.
	 */
	private double _defaultPageCost = 0.00;
	
	private double _initialUserCredit = 0.00;

	private boolean _userInitiallyRestricted = false;
	
	/**
	 * Null until chosen or loaded from user-sync-source-type.
	 */
	private OptionsUserSourceType _userSourceType = null;

	/**
	 * The groups to import users from. An empty list means all users.
	 */
	private List<String> _userSourceGroup = new ArrayList<String>();

	private boolean _importFromGroup = false;

	private String _userSourceADMultipleDomains = "";
	
	private String _userSourceADGroupOUFilter = "";

	private String _userSourceServer = "";

	private String _userSourceUserName = "";

	private String _userSourcePassword = "";

	private String _userSourceBaseDN = "";

	private String _userSourceAdminDN = "";

	private String _userSourceAdminPassword = "";

	private boolean _userSourceUseSSL = false;

	/**
	 * Starts at LdapSchemaType.DEFAULT_TYPE, whereas LDAPDefaults.getSchemaType may return null.
	 */
	private LdapSchemaType _ldapSchemaType = LdapSchemaType.DEFAULT_TYPE;

	private AccountSelectionStrategy _accountSelectionStrategy = null;

	private String _accountSelectionTestUser = "";
	
	private boolean _disableBackButton = false;

	/**
	 * Starts true, while the other navigation flags start false.
	 */
	private boolean _jumpToVerifyPage = true;
	
	private boolean _autoFinish = false;

	/** The user source step was skipped: no user source is set up. */
	private boolean _skipUserSource = false;

	/** The directory server's certificate is not checked (LDAP over SSL). */
	private boolean _skipCertCheck = false;

	/** The wizard's settings were applied; the wizard needs not be shown again. */
	private boolean _confirmed = false;

	/*----------------------------- Methods ----------------------------*/

	public void loadFromProperties(Properties props) {
		// Each key below is read the same way: a missing or blank value leaves the current field
		// untouched.
		String value = null;
		
		value = props.getProperty("admin-username");
		if (StringUtils.isNotBlank(value)) {
			setAdminUserName(value);
		}
		
		value = props.getProperty("admin-password");
		if (StringUtils.isNotBlank(value)) {
			setAdminPassword(value);
		}
		
		value = props.getProperty("org-type");
		if (StringUtils.isNotBlank(value)) {
			// valueOf needs the exact constant name and throws IllegalArgumentException for any
			// other text. The remaining keys are then not read, while fields set before keep their
			// new values.
			setOrgType(LicenseManager.License.OrganizationType.valueOf(value));
		}
		
		value = props.getProperty("print-default-page-cost");
		if (StringUtils.isNotBlank(value)) {
			// parseDouble throws NumberFormatException on text such as "0,05", with the same
			// effect: later keys are not read.
			setDefaultPageCost(Double.parseDouble(value));
		}
		
		value = props.getProperty("initial-user-credit");
		if (StringUtils.isNotBlank(value)) {
			setInitialUserCredit(Double.parseDouble(value));
		}
		
		value = props.getProperty("users-initially-restricted");
		if (StringUtils.isNotBlank(value)) {
			// Only the first character counts and the test is case-sensitive: "Yes" gives true,
			// while "y" or "N" gives false. The other flags below follow the same rule.
			setUserInitiallyRestricted(value.charAt(0) == 'Y');
		}
		
		value = props.getProperty("user-sync-source-type");
		if (StringUtils.isNotBlank(value)) {
			setUserSourceType(OptionsUserSourceType.getEnum(value));
		}

		value = props.getProperty("user-sync-import-from-group");
		if (StringUtils.isNotBlank(value)) {
			setImportFromGroup(value.charAt(0) == 'Y');
		}
		
		value = props.getProperty("user-sync-source-group");
		// Example: "Staff\t\tStudents" gives two groups, because StringUtils.split drops the empty
		// token. Wrapping the result in a new ArrayList gives a list that can grow, which
		// Arrays.asList alone does not.
		if (StringUtils.isNotBlank(value)) {
			// Several groups are separated by tabs, as in the stored "user-source.group" config.
			setUserSourceGroup(new ArrayList<String>(Arrays.asList(StringUtils.split(value, '\t'))));
		}
		
		value = props.getProperty("user-sync-ad-multiple-domains");
		if (StringUtils.isNotBlank(value)) {
			setUserSourceADMultipleDomains(value);
		}
		
		value = props.getProperty("user-sync-ad-group-ou-filter");
		if (StringUtils.isNotBlank(value)) {
			setUserSourceADGroupOUFilter(value);
		}
		
		value = props.getProperty("account-selection-strategy");
		if (StringUtils.isNotBlank(value)) {
			// Accepts only SingleUser or AllUsers, spelled exactly.
			setAccountSelectionStrategy(AccountSelectionStrategy.valueOf(value));
		}
		
		value = props.getProperty("account-selection-test-user");
		if (StringUtils.isNotBlank(value)) {
			setAccountSelectionTestUser(value);
		}
		
		value = props.getProperty("disable-back-button");
		if (StringUtils.isNotBlank(value)) {
			setDisableBackButton(value.charAt(0) == 'Y');
		}
		
		value = props.getProperty("jump-to-verify-page");
		if (StringUtils.isNotBlank(value)) {
			// A value starting with anything but Y turns this flag off; it defaults to true.
			setJumpToVerifyPage(value.charAt(0) == 'Y');
		}
		
		value = props.getProperty("auto-finish");
		if (StringUtils.isNotBlank(value)) {
			setAutoFinish(value.charAt(0) == 'Y');
		}		
	}
	
	public String getAdminUserName() {
		return _adminUserName;
	}

	public void setAdminUserName(String adminUserName) {
		this._adminUserName = adminUserName;
	}

	public String getAdminPassword() {
		return _adminPassword;
	}

	public void setAdminPassword(String adminPassword) {
		this._adminPassword = adminPassword;
	}

	public double getDefaultPageCost() {
		return _defaultPageCost;
	}

	public void setDefaultPageCost(double defaultPageCost) {
		this._defaultPageCost = defaultPageCost;
	}

	/**
	 * Returns the stored list itself without copying, so a caller that adds to it changes this
	 * object.
	 */
	public List<String> getUserSourceGroup() {
		return _userSourceGroup;
	}

	public void setUserSourceGroup(List<String> userSourceGroup) {
		this._userSourceGroup = userSourceGroup;
	}

	public OptionsUserSourceType getUserSourceType() {
		return _userSourceType;
	}

	public void setUserSourceType(OptionsUserSourceType userSourceType) {
		this._userSourceType = userSourceType;
	}

	public double getInitialUserCredit() {
		return _initialUserCredit;
	}

	public void setInitialUserCredit(double initialUserCredit) {
		this._initialUserCredit = initialUserCredit;
	}

	public boolean isUserInitiallyRestricted() {
		return _userInitiallyRestricted;
	}

	public void setUserInitiallyRestricted(boolean userInitiallyRestricted) {
		this._userInitiallyRestricted = userInitiallyRestricted;
	}

	public boolean isImportFromGroup() {
		return _importFromGroup;
	}

	public void setImportFromGroup(boolean importFromGroup) {
		this._importFromGroup = importFromGroup;
	}

	public String getUserSourceADMultipleDomains() {
		return _userSourceADMultipleDomains;
	}

	public void setUserSourceADMultipleDomains(String multipleDomains) {
		this._userSourceADMultipleDomains = multipleDomains;
	}

	public String getUserSourcePassword() {
		return _userSourcePassword;
	}

	public void setUserSourcePassword(String userSourcePassword) {
		this._userSourcePassword = userSourcePassword;
	}

	public String getUserSourceServer() {
		return _userSourceServer;
	}

	public void setUserSourceServer(String userSourceServer) {
		this._userSourceServer = userSourceServer;
	}

	public String getUserSourceUserName() {
		return _userSourceUserName;
	}

	public void setUserSourceUserName(String userSourceUserName) {
		this._userSourceUserName = userSourceUserName;
	}

	public String getUserSourceAdminDN() {
		return _userSourceAdminDN;
	}

	public void setUserSourceAdminDN(String userAdminDN) {
		this._userSourceAdminDN = userAdminDN;
	}

	public String getUserSourceAdminPassword() {
		return _userSourceAdminPassword;
	}

	public void setUserSourceAdminPassword(String userAdminPassowrd) {
		this._userSourceAdminPassword = userAdminPassowrd;
	}

	public String getUserSourceBaseDN() {
		return _userSourceBaseDN;
	}

	public void setUserSourceBaseDN(String userSourceBaseDN) {
		this._userSourceBaseDN = userSourceBaseDN;
	}

	public LdapSchemaType getLdapSchemaType() {
		return this._ldapSchemaType;
	}

	public void setLdapSchemaType(LdapSchemaType dirType) {
		this._ldapSchemaType = dirType;
	}

	public boolean isUserSourceUseSSL() {
		return _userSourceUseSSL;
	}

	public void setUserSourceUseSSL(boolean userSourceUseSSL) {
		this._userSourceUseSSL = userSourceUseSSL;
	}

	public AccountSelectionStrategy getAccountSelectionStrategy() {
		return _accountSelectionStrategy;
	}

	public void setAccountSelectionStrategy(AccountSelectionStrategy accountSelectionStrategy) {
		_accountSelectionStrategy = accountSelectionStrategy;
	}

	public String getAccountSelectionTestUser() {
		return _accountSelectionTestUser;
	}

	public void setAccountSelectionTestUser(String testUser) {
		// The value is trimmed and null becomes empty, so the field is never null; "  guest " is
		// stored as "guest".
		_accountSelectionTestUser = StringUtils.trimToEmpty(testUser);
	}

	public boolean isDisableBackButton() {
		return _disableBackButton;
	}
	
	public void setDisableBackButton(boolean disableBackButton) {
		_disableBackButton = disableBackButton;
	}
	
	public boolean isJumpToVerifyPage() {
		return _jumpToVerifyPage;
	}
	
	public void setJumpToVerifyPage(boolean jumpToVerifyPage) {
		_jumpToVerifyPage = jumpToVerifyPage;
	}

	public boolean isAutoFinish() {
		return _autoFinish;
	}
	
	public void setAutoFinish(boolean autoFinish) {
		_autoFinish = autoFinish;
	}

	/**
	 * Synchronized on this object, unlike the other accessors, so only org type reads and writes
	 * exclude each other.
	 */
	public synchronized LicenseManager.License.OrganizationType getOrgType() {
		return _orgType;
	}

	public synchronized void setOrgType(LicenseManager.License.OrganizationType orgType) {
		_orgType = orgType;
	}

	@Override
	public String toString() {
		// Lists every field by reflection, so new fields show up without changing this method.
		return ReflectionToStringBuilder.toString(this, ObjectUtils.TO_STRING_STYLE);
	}

	public String getUserSourceADGroupOUFilter() {
		return _userSourceADGroupOUFilter;
	}

	
	public void setUserSourceADGroupOUFilter(String ouFilter) {
		_userSourceADGroupOUFilter = ouFilter;
	}

	public boolean isSkipUserSource() {
		return _skipUserSource;
	}

	public void setSkipUserSource(boolean skipUserSource) {
		_skipUserSource = skipUserSource;
	}

	public boolean isSkipCertCheck() {
		return _skipCertCheck;
	}

	public void setSkipCertCheck(boolean skipCertCheck) {
		_skipCertCheck = skipCertCheck;
	}

	/**
	 * One-way flag: it can only be set to true.
	 */
	public void setConfirmed() {
		_confirmed = true;
	}

	/**
	 * @return the default cost of a colour page: the one default page cost of the setup
	 */
	public double getDefaultColorPageCost() {
		return _defaultPageCost;
	}

	/**
	 * @return the default cost of a grayscale page: the one default page cost of the setup
	 */
	public double getDefaultGrayscalePageCost() {
		return _defaultPageCost;
	}
}
