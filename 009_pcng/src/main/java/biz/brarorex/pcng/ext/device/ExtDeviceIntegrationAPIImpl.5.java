/*
 * Connects external print devices to the server. It checks which config keys a device may set,
 * passes device state updates on to the device state manager, lists and looks up shared accounts
 * and user details for device screens, and authenticates users by card or ID number. Every
 * shared-account result goes through convertToSharedAccountList and accountToSharedAccount, which
 * apply paging and build SharedAccount values with an optional child count. All four card/ID login
 * entry points meet in authenticateCardIDInternal, which clears the device's login, checks the
 * device's auth options, resolves the user, checks the PIN and access, and releases jobs on
 * success.
 */
package biz.brarorex.pcng.ext.device;
import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.Group;
import biz.brarorex.pcng.domain.PrintAccountSelectionMode;
import biz.brarorex.pcng.domain.PrintAccountSelectionModeEnum;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.SharedAccountFilter;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.service.impl.ServiceBase;
import biz.brarorex.pcng.service.impl.ServiceException;
import biz.brarorex.pcng.service.impl.ServiceUtils;
import biz.brarorex.pcng.util.ApplicationException;
import biz.brarorex.pcng.util.ListUtils;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ApplicationContextAware;

public class ExtDeviceIntegrationAPIImpl extends ServiceBase implements
		ExtDeviceIntegrationAPI, ApplicationContextAware {

	private static final Log logger = LogFactory
			.getLog(ExtDeviceIntegrationAPIImpl.class);
	
	/**
	 * The name is lowercased before matching, so matching ignores case, and a null name throws
	 * NullPointerException. Two fixed keys and any key under ext-device.vendor. are always
	 * accepted. Keys under ext-device.<namespace>. are accepted only when devType is given. For
	 * example "EXT-DEVICE.VENDOR.FOO" becomes "ext-device.vendor.foo" and is accepted. Any other
	 * key returns false, or throws when throwErrorIfNotSupported is set.
	 */
	public boolean checkIsSettableDeviceConfig(ExtDeviceType devType, String name, boolean throwErrorIfNotSupported) {
 
		name = name.toLowerCase();
		
		if (name.equals("ext-device.price-line.count") ||
				name.equals("ext-device.integration.enabled")) {
			return true;
		}
		
		final String globalConfigPrefix = "ext-device.vendor.";

		if (name.startsWith(globalConfigPrefix)) {
			return true;
		}
		
	    /* Allow settings per device type with format: 
	     * ext-device.[ns].[var-name] 
	     */
		String nsPrefix = "";
		// With a null devType nsPrefix stays empty, so the error message below then names an empty
		// prefix.
		if (devType != null) {
			nsPrefix = "ext-device." + devType.getConfigNamespace() + ".";
			if (name.startsWith(nsPrefix)) {
				return true;
			}
		}
		
		if (throwErrorIfNotSupported) {
			throw new ApplicationException("Can only set config names beginning " +
					"with: " + nsPrefix + ". Config: " + name);
		}
		
		return false;
	}
	
	public void setDeviceSerialNumber(long deviceId, String serialNumber) {
		// A blank or null serial number is ignored, so an existing serial on the Printer is kept
		// rather than cleared.
		if (StringUtils.isNotBlank(serialNumber)) {
			logger.debug("Setting device serial number to: " + serialNumber);
			Printer p = getPrinterForDeviceId(deviceId);
			p.setSerialNumber(serialNumber);
		}
	}
	
	/**
	 * These state methods hand the call straight to the device state manager and add no checks of
	 * their own.
	 */
	public void clearDeviceErrorState(long deviceId) {
		getExtDeviceStateManager().clearDeviceErrorState(deviceId);
	}
	
	public void setDeviceErrorState(long deviceId, Throwable error) {
		getExtDeviceStateManager().setDeviceErrorState(deviceId, error);
	}

	public void setDeviceErrorState(long deviceId, String error) {
		getExtDeviceStateManager().setDeviceErrorState(deviceId, error);
	}
	
	public void updateDeviceStatus(long deviceId, boolean auth, String status) {
		getExtDeviceStateManager().updateDeviceStatus(deviceId, auth, status);
	}

	public void updateDeviceStatusActivityTime(long deviceLocalId) {
		getExtDeviceStateManager().updateDeviceStatusActivityTime(deviceLocalId);
	}

	public SharedAccount getSharedAccountByCode(String userName, String parentPIN,
			String subPIN) {
		// An unknown user name gives a null user, which is passed on as is to the PIN lookup. The
		// child count comes from all children, not just those the user can see, because no user is
		// passed to accountToSharedAccount.
		User user = getUserManager().getUser(userName);
		
		return accountToSharedAccount(getAccountManager().getSharedAccountByPin(
				parentPIN, subPIN, user), true, null);
	}
	
	public SharedAccount getSharedAccountByFullCode(String userName, String accountCode) {
		User user = getUserManager().getUser(userName);
		return accountToSharedAccount(getAccountManager().getSharedAccountByFullPin(accountCode, user), true, null);
	}
	
	public SharedAccount getSharedAccountById(long accountId) {
		Account a = getAccountManager().getAccountById(accountId);
		// A missing id or an id of a non-shared account gives null rather than an exception.
		if (a == null || !a.isSharedAccount()) {
			return null;
		}
		return accountToSharedAccount(a, true, null);
	}
	
	public int getUserCount() {
		// Counts by loading every user name, so the cost grows with the number of users.
		return getUserManager().getAllUserNames().size();
	}

	
	public List<String> getUserNames(int offset, int limit) {
		return getUserManager().getUserNames(offset, limit);
	}
	
	public int getSharedAccountCount() {
		// Includes parents and sub-accounts but leaves out the template account. This must stay
		// the same as the filter in getSharedAccounts so that the count matches the pages.
		SharedAccountFilter filter = new SharedAccountFilter();
		filter.setIncludeParentAccounts(true);
		filter.setIncludeSubAccounts(true);
		filter.setIncludeTemplateAccount(false);
		filter.setNameLike("");
		return getAccountManager().countSharedAccounts(filter);
	}

	
	public List<SharedAccount> getSharedAccounts(int offset, int limit) {
		SharedAccountFilter filter = new SharedAccountFilter();
		filter.setIncludeParentAccounts(true);
		filter.setIncludeSubAccounts(true);
		filter.setIncludeTemplateAccount(false);
		filter.setNameLike("");
		// Paging is done by the query itself, so no paging is applied again here (-1, -1). Child
		// counts are not looked up, so parent accounts carry -1 and other accounts carry 0.
		return convertToSharedAccountList(getAccountManager().findSharedAccounts(filter, "accountName", false , offset, limit), 
				false, null, -1, -1);
	}
	
	public List<SharedAccount> getUserSharedAccounts(String userName, boolean returnParentsOnly, int offset, int limit) {
		// An unknown user gives an empty list. The user's whole account list is fetched and then
		// paged in memory. Child counts visible to this user are looked up only when
		// returnParentsOnly is set.
		User user = getUserManager().getUser(userName);
		if (user != null) {
			List<Account> accountList = getAccountManager().getSharedAccountsForUser(user, null, 
					false, returnParentsOnly, false);
			return convertToSharedAccountList(accountList, returnParentsOnly, user, offset, limit);
		} else {
			return Collections.emptyList();
		}
	}
	
	public List<SharedAccount> getUserSharedAccountsForParent(
			String userName, String parentAccountIdStr, int offset, int limit) {
		
		long parentId;
		
		// A non-numeric or null id makes Long.parseLong throw NumberFormatException, which is
		// turned into a ServiceException.
		try {
			parentId = Long.parseLong(parentAccountIdStr);
		} catch (NumberFormatException nfe) {
			throw new ServiceException("Invalid parent account id:" + parentAccountIdStr);
		}

		User u = getUserManager().getUser(userName);
		
		if (u == null) {
			throw new ServiceException("Unknown user: " + userName);
		}
		
		Account parentAccount = getAccountManager().getAccountById(parentId);
		
		// The id must name an existing shared account that is also a parent; anything else is
		// reported as an unknown parent.
		if (parentAccount == null || 
				!parentAccount.isSharedAccount() || !parentAccount.isParentAccount()) {
			throw new ServiceException("Unknown parent account with id: " + parentId);
		}
		
		List<Account> accounts = getAccountManager().getChildAccountsForUser(u, parentAccount);
		
		return convertToSharedAccountList(accounts, false, null, offset, limit);
	}
	
	public List<SharedAccount> searchUserSharedAccountsByName(String userName, 
			boolean searchAndReturnParentsOnly, String searchText,
			boolean startsWith, int offset, int limit) {
		
		// A blank search falls back to the plain listing with the same paging.
		if (StringUtils.isBlank(searchText)) {
			return getUserSharedAccounts(userName, searchAndReturnParentsOnly, offset, limit);
		}
		
		User user = getUserManager().getUser(userName);

		if (user != null) {
			// Whether PINs are visible is read from config and passed to the account search.
			boolean pinVisible = getConfigManager().getBoolean("account.pin-is-visible", false);
			List<Account> accountList = getAccountManager().getSharedAccountsForUser(user, searchText, 
	            	startsWith, searchAndReturnParentsOnly, pinVisible);

			// Example: a search returning sub-accounts A/1 and A/2 and account B becomes [A, A/1,
			// A/2, B]. The contains check puts each parent in once, before its first matching
			// sub-account.
			if (!searchAndReturnParentsOnly) {
				/* We insert the parent of any sub account directly before it
				 * in the list.
				 */
				
				/* The offset and limit are adjusted for here, with the inserted
				 * parents counted.
				 */
				List<Account> adjusted = new ArrayList<Account>(limit <= 0 ? accountList.size() : limit);
				
				for (Account a : accountList) {
					if (a.isSubAccount() && !adjusted.contains(a.getParent())) {
						adjusted.add(a.getParent());
					}
					adjusted.add(a);
					// The loop stops once offset+limit entries are collected, because later
					// entries would be cut by paging anyway. Since a parent and its child are
					// added together, the list can run one entry past that count;
					// convertToSharedAccountList trims it.
					if (limit > 0 && adjusted.size() >= (offset + limit)) {
						break;
					}
				}
				
				accountList = adjusted;
			}

			return convertToSharedAccountList(accountList, searchAndReturnParentsOnly, user, offset, limit);
		} else {
			return Collections.emptyList();
		}
	}

	public SharedAccount getUserSharedAccountsByFullName(String userName,
			String accountFullName) {
		
		// Returns null for a blank name, an unknown user, no matching account, a non-shared or
		// template account, or a user without access.
		if (StringUtils.isBlank(accountFullName)) {
			return null;
		}
		
		User u = getUserManager().getUser(userName);
		if (u == null) {
			return null;
		}

		// The display name is split into parent and sub parts, and the account is looked up by
		// those two parts.
		String[] splitName = Account.splitSharedAccountDisplayName(accountFullName);
		Account acct = getAccountManager().getSharedAccountByName(splitName[0], splitName[1]);
		
		if (acct == null || !acct.isSharedAccount() || acct.isTemplateAccount()) {
			return null;
		}
		
		List<Group> accountGroups = acct.getGroups();
		
		// Group access is checked only when the account has groups: sharing any one group with the
		// user is enough.
		if (accountGroups.size() > 0) {
			List<Group> userGroups = u.getGroups();
			for (Group userGroup : userGroups) {
				if (accountGroups.contains(userGroup)) {
					logger.debug("Has access based on group.");
					return accountToSharedAccount(acct, true, u);
				}
			}
		}
		
		// Otherwise the user must be listed directly on the account.
		if (acct.getUsers().contains(u)) {
			logger.debug("Has access based on group.");
			return accountToSharedAccount(acct, true, u);
		}
		
		if (logger.isDebugEnabled()) {
			logger.debug("User doesn't have permission to account: " + acct);
		}
		
		return null;
	}

	
	private List<SharedAccount> convertToSharedAccountList(List<Account> accountList, 
			boolean populateHasSubAccounts, User hasSubAccountUser, int offset, int limit) {
		
		// Paging is applied before conversion, so child-count queries run only for accounts on the
		// requested page.
		accountList = ListUtils.applyOffsetAndLimit(accountList, offset, limit);
		
        if (accountList.size() == 0) {
        	return Collections.emptyList();
        } else {
		
        	List<SharedAccount> accounts = new ArrayList<SharedAccount>(accountList.size());

        	for (Account account : accountList) {
        		accounts.add(accountToSharedAccount(account, populateHasSubAccounts, hasSubAccountUser));
        	}
        	return accounts;
        }
	}
	
	/**
	 * childCount is 0 for non-parent accounts. For a parent it is -1 unless a count is requested.
	 * The count is then the children visible to hasSubAccountsUser when one is given, else all
	 * children. A null account gives null.
	 */
	private SharedAccount accountToSharedAccount(Account acc, boolean populateSubAccountsCount, User hasSubAccountsUser) {
		if (acc == null) {
			return null;
		}
		
		int childCount = -1;

		/* Only parent accounts have child accounts; their count is only
		 * looked up when requested */
		if (acc.isParentAccount()) {
			if (populateSubAccountsCount) {
				if (hasSubAccountsUser != null) {
					childCount = getAccountManager().getChildAccountsForUser(hasSubAccountsUser, acc).size();
				} else {
					childCount = getAccountManager().getChildAccounts(acc).size();
				}
			}					
		} else {
			childCount = 0;
		}
		
		return new SharedAccount(
				acc.getId(), acc.getDisplayName(),
    			acc.getParentName(), acc.getSubName(), 
    			acc.getParentPin(), acc.getSubPin(),
    			acc.getInvoicing(), acc.getComments(), !acc.isCurrentlyDisabled(),
    			childCount);
	}
	
	
	public AccountSelectionOptions getUserAccountSelectionOptions(String userName) {
		User u = getUserManager().getUser(userName);
		// An unknown user gives null.
		if (u == null) {
			return null;
		}
		
		return getUserAccountSelectionOptions(u);
	}
	
	private AccountSelectionOptions getUserAccountSelectionOptions(User u) {
		AccountSelectionOptions o = new AccountSelectionOptions();

		// The user is synced with the external account before the selection mode is resolved, so
		// the options are built from the synced user.
		getUserManager().syncUserWithExtAccount(u.getUserName(), null); // sync if required
		
		PrintAccountSelectionMode pasm = ServiceUtils.resolveAccountSelectionOptions(u, null, true, getConfigManager(), getAccountManager());
		
		o.setChargePersonal(pasm.isChargePersonal());
		o.setChargeSharedAccountFromList(pasm.isSelectFromList());
		o.setChargeSharedAccountWithCode(pasm.isSelectByPin());
		// Advanced options are flagged for either of the two popup modes.
		o.setAdvancedAccountOptions(pasm.getMode() == PrintAccountSelectionModeEnum.SHOW_ADVANCED_ACCOUNT_SELECTION_POPUP || 
				pasm.getMode() == PrintAccountSelectionModeEnum.SHOW_MANAGER_MODE_POPUP);
		
		// Auto and default accounts are looked up only for positive ids. If a lookup finds
		// nothing, accountToSharedAccount sets a null account.
		if (pasm.getAutoSharedAccountId() > 0) {
			Account autoAcc = getAccountManager().getAccountById(pasm.getAutoSharedAccountId());
			o.setAutoChargeToSharedAccount(accountToSharedAccount(autoAcc, false, null));
		}
		if (pasm.getDefaultSharedAccountId() > 0) {
			Account defAcc = getAccountManager().getAccountById(pasm.getDefaultSharedAccountId());
			o.setDefaultSharedAccount(accountToSharedAccount(defAcc, false, null));
		}

		return o;
	}

	public BasicUserDetails getBasicUserDetails(String userName) {
		User u = getUserManager().getUser(userName);
		// An unknown user gives null.
		if (u == null) {
			return null;
		}
		
		BasicUserDetails ud = new BasicUserDetails(u.getFullName(), 
				getNotificationManager().getUserEmailAddress(u));
		
		if (logger.isDebugEnabled()) {
			logger.debug("User details (basic): " + ud);
		}
		
		return ud;
	}	
	
	public UserDetails getUserDetails(long deviceId, String userName) {
		User u = getUserManager().getUser(userName);
		if (u == null) {
			return null;
		}
		AccountSelectionOptions accSelOpts = getUserAccountSelectionOptions(u);

		double rate = 1.0;
		
		// The cost adjustment rate applies only when both user attributes are true. The rate is a
		// percentage divided by 100, so 85 gives 0.85, the default 100 gives 1.0, and a negative
		// result falls back to 1.0.
		if (u.getAttributes().getBoolean("override-printer-level-settings", false) && 
				u.getAttributes().getBoolean("apply-printer-cost-adjustment-rate", false)) {
			rate = u.getAttributes().getDouble("printer-cost-adjustment-rate-percent", 100.0)/100D;
			if (rate < 0D) {
				rate = 1.0;
			}
		}
		
		// Find available credit
		double[] creditAndBalance = getAvailableCreditAndBalance(deviceId, userName, null);
		
		final double balance = creditAndBalance[1];
		// The user counts as restricted when the first element, the available credit, is zero or
		// more; the second element is the balance.
		final boolean restricted = (creditAndBalance[0] >= 0D);
		
		String fullName = u.getFullName();
		
		/* Truncate if necessary. */
		ExtDeviceType devType = getRegisteredDeviceType(deviceId);
		int fullNameLimit = devType.getFullNameLengthLimit();
		
		// A positive device limit cuts the name, so with limit 10 "ABCDEFGHIJKL" becomes
		// "ABCDEFGHIJ". A limit of zero or less leaves the name whole.
		if (fullNameLimit > 0) {
			fullName = StringUtils.left(fullName, fullNameLimit);
		}
		
		UserDetails ud = new UserDetails(fullName, 
				getNotificationManager().getUserEmailAddress(u), accSelOpts, balance, restricted, rate);
		
		if (logger.isDebugEnabled()) {
			logger.debug("User details: " + ud);
		}
	
		return ud;
	}



	public long getUserId(String userName) {
		User u = getUserManager().getUser(userName);
		// An unknown user gives -1.
		return (u == null) ? -1L : u.getId();
	}
	
	/**
	 * Use this for passing information internally in this class only 
	 */ 
	protected static class UserCardLookupResult {
		public String cardNumber;
		public User user;
	}

	/**
	 * The card number is trimmed and formatted for the device, then looked up. Next it is tried
	 * with one leading ';' and trailing '?' removed, then with everything from the last '='
	 * removed. If formatting leaves ";1234=5?" unchanged, the tries are ";1234=5?", then "1234=5",
	 * then "1234". The marker-stripped form is kept even when no user matches it.
	 */
	private UserCardLookupResult getUserByCardNoInternal(long deviceId, String cardNumber) {
		cardNumber = StringUtils.trimToEmpty(cardNumber);
		cardNumber = formatCardNumber(deviceId, cardNumber);
		User u = getUserManager().getUserByCardNumber(cardNumber);

		if (u == null && cardNumber.length() > 2 && cardNumber.startsWith(";") && cardNumber.endsWith("?")) {
			cardNumber = cardNumber.substring(1, cardNumber.length() - 1);
			u = getUserManager().getUserByCardNumber(cardNumber);
			if (u != null) {
				logger.debug("Using card without track markers");
			}
		}
		
		if (u == null) {
			if (cardNumber.contains("=")) {
				/* Some magnetic card swipes include check digit at the end prepended
				 * by an '=' character */
				int eqIndex = cardNumber.lastIndexOf('=');
				if (eqIndex >= 0) {
					final String cardWithoutChecksum = cardNumber.substring(0, eqIndex);
					if (StringUtils.isNotBlank(cardWithoutChecksum)) { 
						u = getUserManager().getUserByCardNumber(cardWithoutChecksum);
						if (u != null) {
							logger.debug("Using card with checksum removed");
							cardNumber = cardWithoutChecksum;
						}
					}
				}
			}
		}
		
		UserCardLookupResult r = new UserCardLookupResult();
		r.user = u;
		r.cardNumber = cardNumber;
		
		return r;
	}
	
	private UserCardLookupResult getUserByIdentityNoInternal(String idNumber) {
		// ID numbers go to the card-number lookup as given, with no trimming or formatting.
		User u = getUserManager().getUserByCardNumber(idNumber);
		
		UserCardLookupResult r = new UserCardLookupResult();
		r.user = u;
		r.cardNumber = idNumber;
		
		return r;
	}
	
	public CardIDAuthResponse authenticateUserWithCard(long deviceId, 
			String cardNo, String enteredPIN) {
		// The four public entry points differ only in card or ID mode and in whether failed
		// lookups are logged.
		return authenticateCardIDInternal(deviceId, cardNo, true, enteredPIN, true);
	}
	
	public CardIDAuthResponse authenticateUserWithCardNoLogging(long deviceId, 
			String cardNo, String enteredPIN) {
		return authenticateCardIDInternal(deviceId, cardNo, true, enteredPIN, false);
	}
	
	public CardIDAuthResponse authenticateUserWithID(long deviceId, 
			String idNumberIn, String enteredPIN) {
		return authenticateCardIDInternal(deviceId, idNumberIn, false, enteredPIN, true);
	}

	public CardIDAuthResponse authenticateUserWithIDNoLogging(long deviceId, 
			String idNumberIn, String enteredPIN) {
		return authenticateCardIDInternal(deviceId, idNumberIn, false, enteredPIN, false);
	}
	
	private CardIDAuthResponse authenticateCardIDInternal(
			long deviceId, 
			String idCardNumberIn, 
			boolean isCardNo, 
			String enteredPIN, boolean logFailures) {
		
		// The device's previous login is cleared first, so any failed attempt leaves no user
		// logged in on it.
		clearUserLogin(deviceId);
		
		AuthenticationOptions authOpts = getAuthenticationOptions(deviceId);
		
		if (logger.isDebugEnabled()) {
			logger.debug("Auth card/id no: " + idCardNumberIn 
					+ (StringUtils.isNotBlank(enteredPIN) ? ", PIN entered" : "") 
					+ (!logFailures ? ", don't log failures" : ""));
		}
		
		// Verify the device is set to use the 'auth-method'
		boolean methodEnabled = isCardNo ? 
				authOpts.isAllowLoginByCard() : authOpts.isAllowLoginById();
		if (!methodEnabled) {
			logger.debug("Failed to login. Auth method '" 
					+ (isCardNo ? "card" : "id") 
					+ "' is not enabled for this device.");
			// Failure responses carry an empty user name and -1 released jobs.
			return new CardIDAuthResponse(GeneralAuthStatus.FAILED, "", -1);
		}
		
		// Do we need a PIN?
		final boolean pinsEnabled = isCardNo ? 
				authOpts.isPinRequiredForCard() : authOpts.isPinRequiredForId();

	    // Verify user card number
		UserCardLookupResult r = 
			isCardNo ? getUserByCardNoInternal(deviceId, idCardNumberIn) :
				getUserByIdentityNoInternal(idCardNumberIn);
		
		User user = r.user;
		
		String idNumber = r.cardNumber; /* If we have a card, it's filtered from this */
		
		if (user == null) {
			// For an unknown card, self-registration is checked before self-association. Both log
			// the unknown card and then check the raw input number, not the filtered one, against
			// the allowed card types.
			if (isCardNo && isInternalUserRegistrationEnabled(deviceId)) {

				logUnknownCardNumber(deviceId, idNumber, logFailures);
				
				if (isCardNumberAllowedForSelfRegistration(deviceId, idCardNumberIn)) {
					/* User can request to self register */
					return new CardIDAuthResponse(
							CardIDAuthResponse.CardIDAuthStatus.UNKNOWN_CARD_REQUEST_REGISTRATION, "", -1);
				} else {
					return new CardIDAuthResponse(
							CardIDAuthResponse.CardIDAuthStatus.UNKNOWN_CARD_INVALID_TYPE, "", -1);
				}

			} else if (isCardNo && isCardSelfAssociationEnabled(deviceId)) {

				logUnknownCardNumber(deviceId, idNumber, logFailures);
				
				if (isCardNumberAllowedForSelfAssociation(deviceId, idCardNumberIn)) {
					/* User can request to self associate */
					return new CardIDAuthResponse(
							CardIDAuthResponse.CardIDAuthStatus.UNKNOWN_CARD_REQUEST_ASSOCIATION, "", -1);
				} else {
					return new CardIDAuthResponse(
							CardIDAuthResponse.CardIDAuthStatus.UNKNOWN_CARD_INVALID_TYPE, "", -1);
				}

			} else {
				/* Ask for a PIN before reporting a failure for an unknown card */
				if (pinsEnabled && StringUtils.isBlank(enteredPIN)) {
					return new CardIDAuthResponse(CardIDAuthResponse.CardIDAuthStatus.PIN_REQUIRED, "", -1);
				} else {
					logUnknownCardNumber(deviceId, idNumber, logFailures);
					return new CardIDAuthResponse(GeneralAuthStatus.FAILED, "", -1);
				}
			}
		} 
		
		/* Do authentication PIN number (associated with the card & user) if required */
		if (pinsEnabled) {
			// Both PINs are trimmed and compared exactly. With no PIN entered the response is
			// NEW_PIN_REQUIRED when the user has no card-pin set, otherwise PIN_REQUIRED.
			enteredPIN = StringUtils.trimToEmpty(enteredPIN);
			final String userPIN = user.getAttributes().getString("card-pin", "").trim();
			if (enteredPIN.length() <= 0) {
				if (StringUtils.isBlank(userPIN)) {
					return new CardIDAuthResponse(CardIDAuthResponse.CardIDAuthStatus.NEW_PIN_REQUIRED, "", -1);
				} else {
					return new CardIDAuthResponse(CardIDAuthResponse.CardIDAuthStatus.PIN_REQUIRED, "", -1);
				}
			} else {
				if (!enteredPIN.equals(userPIN)) {
					return new CardIDAuthResponse(GeneralAuthStatus.FAILED, "", -1);
				}
			}
		}

		// Device access is checked before the printing-disabled flag, so a user failing both gets
		// ACCESS_DENIED. Only after both pass are jobs released, and the count released is
		// returned with SUCCESS.
		boolean allowed = checkDeviceLoginAccess(deviceId, user);
		if (!allowed) {
			return new CardIDAuthResponse(GeneralAuthStatus.ACCESS_DENIED, user.getUserName(), -1);
		}
		
		if (user.isDisabledPrinting()) {
			return new CardIDAuthResponse(GeneralAuthStatus.USER_DISABLED, user.getUserName(), -1);
		}
		
		int released = 
			userLoginSuccessfulReleaseJobsIfRequired(deviceId, user.getUserName());
		
		return new CardIDAuthResponse(GeneralAuthStatus.SUCCESS, user.getUserName(), released);
	}



}
