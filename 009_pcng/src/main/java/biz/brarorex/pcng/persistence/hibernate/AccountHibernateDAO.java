/*
 * Persists and queries Account entities through Hibernate. It handles shared accounts, arranged as
 * parents with sub-accounts, and per-user accounts, told apart by AccountTypeEnum. Most lookups
 * build an HQL string and a named-parameter map and pass both to the inherited findQuery; names
 * are compared on the lowercase columns using lowercased input, and most queries skip soft-deleted
 * rows with deleted = 'N'. The account whose parent name is "!!template account!!" is left out of
 * most listings and is skipped by deleteAccount. Links to users and groups are separate link
 * entities: the object overloads keep them in step with the in-memory collections on both ends,
 * and the id overloads write or delete them directly.
 */
package biz.brarorex.pcng.persistence.hibernate;

import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.AccountGroupLink;
import biz.brarorex.pcng.domain.AccountTypeEnum;
import biz.brarorex.pcng.domain.Group;
import biz.brarorex.pcng.domain.SharedAccountFilter;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.UserAccountLink;
import biz.brarorex.pcng.persistence.AccountDAO;

import com.google.common.base.Preconditions;

import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.springframework.orm.hibernate3.HibernateCallback;

public class AccountHibernateDAO extends HibernateDAOBase implements AccountDAO {

	private static final Log logger = LogFactory.getLog(AccountHibernateDAO.class);

	public Account getAccountById(final long id) {
		return (Account) getObjectById(id);
	}

	/**
	 * Looks up a live shared account by parent name and optional sub name, ignoring case and
	 * surrounding whitespace; a blank parent name returns null without querying. A blank sub name
	 * matches only rows whose sub name is empty or null, so "Acme" with no sub name won't find
	 * "Acme / Sales". When several rows match, getSingleAccount picks the one with the lowest id.
	 */
	public Account getSharedAccount(String parentName, String subName) {
		if (StringUtils.isBlank(parentName)) {
			return null;
		}

		Map<String, Object> params = new HashMap<String, Object>();

		StringBuilder query = new StringBuilder(100);
		query.append("from Account a where a.deleted = 'N'");
        query.append(" and a.accountType = :accountType");
		query.append(" and a.parentNameLower = :parentName");

		// The blank branch binds no subName parameter, because the HQL it adds has no placeholder
		// for one.
		if (StringUtils.isBlank(subName)) {
			query.append(" and (a.subNameLower = '' or a.subNameLower is null)");
		} else {
			query.append(" and a.subNameLower = :subName");
			params.put("subName", StringUtils.trimToEmpty(subName).toLowerCase());
		}
		params.put("parentName", StringUtils.trimToEmpty(parentName).toLowerCase());
		params.put("accountType", AccountTypeEnum.SHARED);

		// parentName and subName are passed unchanged only to build the warning logged when
		// duplicates are found.
		return getSingleAccount(parentName, subName, findQuery(query.toString(), params, 0, 0));
	}
	
	/**
	 * Lists the accounts linked to the user through a user link, excluding shared ones; neither
	 * the account's nor the user's deleted flag is checked. A null user fails fast with
	 * NullPointerException.
	 */
	public List<Account> getUserAccounts(User user) {
	    Preconditions.checkNotNull(user, "User cannot be null");
        String hql = new StringBuilder()
            .append("SELECT a FROM ").append(getPersistentClass().getName())
            .append(" a ")
            .append(" INNER JOIN a.userLinks ul")
            .append(" INNER JOIN ul.user u ")
            .append(" WHERE u = :user ")
            .append(" AND a.accountType != :accountType")
            .toString();

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("user", user);
        params.put("accountType", AccountTypeEnum.SHARED);
        
        return findQuery(hql, params, -1, -1);
	}
	
	/**
	 * Uses the same join as getUserAccounts but keeps only the given account type, and reduces the
	 * result to one account through the inherited getSingleObject; deleted flags aren't checked
	 * here either.
	 */
	public Account getUserAccount(User user, AccountTypeEnum userAccountType) {
	    Preconditions.checkNotNull(user, "user cannot be null");
	    String hql = new StringBuilder()
            .append("SELECT a FROM ").append(getPersistentClass().getName())
            .append(" a ")
            .append(" INNER JOIN a.userLinks ul")
            .append(" INNER JOIN ul.user u ")
            .append(" WHERE u = :user ")
            .append(" AND a.accountType = :accountType")
            .toString();

	    HashMap<String, Object> params = new HashMap<String, Object>();
	    params.put("user", user);
	    params.put("accountType", userAccountType);
	    
	    return getSingleObject(findQuery(hql, params, -1, -1));
	}

	/**
	 * Variant keyed by username: a blank name returns null, otherwise the trimmed, lowercased name
	 * is compared to u.userName as stored, and both the account and the user must be non-deleted.
	 * Example: "  JSmith " is bound as "jsmith".
	 */
	public Account getUserAccount(String username, AccountTypeEnum userAccountType) {
		if (StringUtils.isBlank(username)) {
			return null;
		}
		
		String hql = new StringBuilder()
	        .append("SELECT a FROM ").append(getPersistentClass().getName())
	        .append(" a ")
	        .append(" INNER JOIN a.userLinks ul")
	        .append(" INNER JOIN ul.user u ")
	        .append(" WHERE a.deleted = 'N' AND u.deleted = 'N' ")
	        .append(" AND u.userName = :userName ")
	        .append(" AND a.accountType = :accountType")
	        .toString();

	    HashMap<String, Object> params = new HashMap<String, Object>();
	    params.put("userName", StringUtils.trimToEmpty(username).toLowerCase());
	    params.put("accountType", userAccountType);
	    
	    return getSingleObject(findQuery(hql, params, -1, -1));
	}

	/**
	 * Reduces the matches of getSharedAccount to one account: null or an empty list gives null,
	 * and a single row is returned as it is. With duplicates, the row with the smallest id wins
	 * and a warning lists all of them. Example: ids 42, 7 and 19 give the account with id 7.
	 */
	@SuppressWarnings("unchecked")
	private Account getSingleAccount(String parentName, String subName, List<Account> list) {
		if (list == null) {
			return null;
		}
		if (list.size() == 1) {
			return list.get(0);
		}
		if (list.size() == 0) {
			return null;
		}

		Account oldest = list.get(0);
		for (Account obj : list) {
			if (obj.getId() < oldest.getId()) {
				oldest = obj;
			}
		}

		logger.warn("Found " + list.size() + " accounts with name: " + Account.makeDisplayName(parentName, subName, null) + " using id: " + oldest.getId() + " List: " + list);
		return oldest;
	}

	/**
	 * Returns a page of live shared accounts narrowed by the filter. sortField goes through
	 * translateColAndBuildOrderBy, so it may be an alias such as "accountName", a property name,
	 * or an expression containing "(".
	 */
	public List<Account> getSharedAccounts(SharedAccountFilter filter, String sortField, boolean sortDescending, int startIndex, int maxResults) {
		return doFilteredQuery("SELECT a ", filter, startIndex, maxResults, sortField, sortDescending);
	}

	public void saveAccount(Account account) {
		saveObject(account);
	}

	/**
	 * Called after a user updates a parent record with for example, a new parent name.
	 * 
	 * Checks if the account being saved is a parent. If so, find all child records
	 * and update their parent names
	 * 
	 * Otherwise, if the account being saved IS a child, ensure the parent name
	 * and pin are updated from the parent account
	 * 
	 */
	public void fixupParentChildNamesAndPin(Account account) {
		// if its a normal account, then do nothing
		if (!account.isSharedAccount()) {
			return;
		}

		// find all children of a parent account

		if (account.isParentAccount()) {
			// Children are loaded without a deleted or type filter, so soft-deleted children also
			// get the new name and pin; each child is saved separately.
			String query = "from Account a where a.parent = :parentAccount";
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("parentAccount", account);

			@SuppressWarnings("unchecked")
			List<Account> l = findQuery("from Account a where a.parent = :parentAccount", params, 0, 0);
			for (Account child : l) {
				if (logger.isDebugEnabled()) {
					logger.debug("Updating child " + child.getId() + " with parent name " + account.getDisplayName());
				}
				child.setParentName(account.getParentName());
				child.setParentPin(account.getParentPin());
				saveObject(child);
			}
		} else {
			// This branch copies the name and pin onto the in-memory account only; no save is
			// issued here.
			logger.debug("Updating parent name and pin on child account record");
			Account parent = account.getParent();
			account.setParentName(parent.getParentName());
			account.setParentPin(parent.getParentPin());
		}
	}

	/**
	 * Soft deletes an account.
	 * 
	 * Removes all links to users and groups for this account
	 * 
	 */
	public void deleteAccount(Account account) {

		// The template is recognised by an exact, case-sensitive match on its parent name. This
		// check runs before the deleted check, so the template is never flagged as deleted by this
		// method.
		if (account.getParentName().equals("!!template account!!")) {
			// can never delete the template account
			return;
		}

		// Returning early for accounts that are already deleted also stops the recursion below
		// from redoing work for children deleted earlier.
		if (account.isDeleted()) {
			if (logger.isDebugEnabled()) {
				logger.debug("Account already deleted: " + account.getDisplayName());
			}
			return;
		}

		if (logger.isDebugEnabled()) {
			logger.debug("Delete the account: " + account.getDisplayName());
		}
		// Each call makes its own timestamp, so children deleted through recursion get their own
		// deleted dates, separate from their parent's.
		Date deleteDate = new Date();
		account.setDeleted(true);
		account.setDeletedDate(deleteDate);
		saveObject(account);

		// if its a normal account, then that is it
		if (!account.isSharedAccount()) {
			// Non-shared accounts keep their user and group links; only the flag and date change.
			return;
		}

		// remove account-group links
		Integer deleted = (Integer) getHibernateTemplate().execute(new HibernateCallback() {
			// A bulk HQL delete removes the link rows in the database without loading them, and
			// executeUpdate returns the number of rows removed, which is logged. The link
			// collections held in memory by the account, users or groups aren't touched.
			public Object doInHibernate(Session session) throws HibernateException, SQLException {
				return session.createQuery("delete from " + AccountGroupLink.class.getName() + " where account = :account").setEntity("account", account).executeUpdate();
			}
		});
		if (logger.isDebugEnabled()) {
			logger.debug("deleted " + deleted + " account-group links");
		}

		// remove account-user links
		deleted = (Integer) getHibernateTemplate().execute(new HibernateCallback() {
			public Object doInHibernate(Session session) throws HibernateException, SQLException {
				return session.createQuery("delete from " + UserAccountLink.class.getName() + " where account = :account").setEntity("account", account).executeUpdate();
			}
		});
		if (logger.isDebugEnabled()) {
			logger.debug("deleted " + deleted + " account-user links");
		}

		// if this account was a parent, then we must delete all children
		if (account.isParentAccount()) {
			// Children are found without a deleted filter. Children that are already deleted
			// return at the early check; live ones are soft-deleted, stripped of their links and,
			// if they are parents themselves, recursed into in turn.
			String query = "from Account a where a.parent = :parentAccount";
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("parentAccount", account);

			@SuppressWarnings("unchecked")
			List<Account> l = findQuery("from Account a where a.parent = :parentAccount", params, 0, 0);
			for (Account child : l) {
				if (logger.isDebugEnabled()) {
					logger.debug("Deleting child " + child.getId());
				}

				// let this method recurse
				deleteAccount(child);
			}
		}
	}

	/**
	 * Returns live shared accounts that have no parent, excluding the template, sorted by parent
	 * name and then sub name.
	 */
	@SuppressWarnings("unchecked")
	public List<Account> getTopLevelAccounts() {
		Map<String, Object> params = new HashMap<String, Object>();
		String query = "from Account a where a.parent is null and a.deleted = 'N' and a.accountType = :accountType and a.parentNameLower != :templateAccountName order by a.parentName, a.subName";
        params.put("accountType", AccountTypeEnum.SHARED);
		params.put("templateAccountName", "!!template account!!");
		return findQuery(query, params, 0, 0);
	}

	/**
	 * Mirror of getTopLevelAccounts for rows that do have a parent, so it returns the live shared
	 * sub-accounts under all parents.
	 */
	@SuppressWarnings("unchecked")
	public List<Account> getSharedSubAccounts() {
		Map<String, Object> params = new HashMap<String, Object>();
		String query = "from Account a where a.parent is not null and a.deleted = 'N' and a.accountType = :accountType and a.parentNameLower != :templateAccountName order by a.parentName, a.subName";
        params.put("accountType", AccountTypeEnum.SHARED);
		params.put("templateAccountName", "!!template account!!");
		return findQuery(query, params, 0, 0);
	}

	/**
	 * Returns the live shared children of one parent, ordered by sub name; the template name isn't
	 * excluded here.
	 */
	@SuppressWarnings("unchecked")
	public List<Account> getChildAccounts(Account account) {
		Map<String, Object> params = new HashMap<String, Object>();
		String query = "from Account a where a.parent = :parentAccount and a.deleted = 'N' and a.accountType = :accountType order by a.subName";
		params.put("parentAccount", account);
        params.put("accountType", AccountTypeEnum.SHARED);
		return findQuery(query, params, 0, 0);
	}

	/**
	 * Its class name is spliced into most FROM clauses below, so changing it changes the entity
	 * those queries target.
	 */
	public Class<Account> getPersistentClass() {
		return Account.class;
	}

	/**
	 * Builds the HQL for listing and counting shared accounts; selectClause is either "SELECT a "
	 * or "select count(*)". A null filter leaves only the deleted and type conditions; otherwise
	 * each set criterion adds one AND clause and, where needed, named parameters. Example:
	 * nameLike "Ac" with maxBalance 10 adds the parent/sub name LIKE clause, with both name
	 * parameters bound to "%ac%", and then "a.balance <= :maxBalance".
	 */
	private List doFilteredQuery(String selectClause, SharedAccountFilter filter, int startIndex, int maxResults, String sortField, boolean sortDescending) {
		StringBuilder hql = new StringBuilder();
		Map<String, Object> params = new HashMap<String, Object>();

		hql.append(selectClause);
		hql.append(" FROM ");
		hql.append(getPersistentClass().getName());
		hql.append(" a");

		StringBuilder where = new StringBuilder();

		where.append(" WHERE a.deleted = 'N'");
        where.append(" AND a.accountType = :accountType");
        params.put("accountType", AccountTypeEnum.SHARED);
        
		if (filter != null) {
			// Excluding both would append "a.parent IS NOT NULL" and "a.parent IS NULL" together,
			// which no row can satisfy, so the filter is rejected up front.
			if (!filter.isIncludeParentAccounts() && !filter.isIncludeSubAccounts()) {
				throw new IllegalArgumentException("Filter was set to disclude both parent and sub accounts");
			}

			if (filter.getNameLike() != null) {
				where.append(" AND (a.parentNameLower LIKE :parentName OR a.subNameLower LIKE :subName) ");
				params.put("parentName", "%" + filter.getNameLike().toLowerCase() + "%");
				params.put("subName", "%" + filter.getNameLike().toLowerCase() + "%");
			}

			// The code patterns are bound as given, without lowercasing or added % signs, so the
			// caller decides the wildcards.
			if (filter.getParentCodeLike() != null) {
				where.append(" AND (a.parentPin LIKE :parentPin) ");
				params.put("parentPin", filter.getParentCodeLike());
			}

			if (filter.getSubCodeLike() != null) {
				where.append(" AND (a.subPin LIKE :subPin) ");
				params.put("subPin", filter.getSubCodeLike());
			}

			// This Boolean has three states: null adds no condition, true keeps rows with
			// restricted = 'Y', and false keeps rows with 'N'.
			if (filter.getAccountRestrictionStatus() != null) {
				if (filter.getAccountRestrictionStatus()) {
					where.append(" AND (a.restricted = 'Y') ");
				} else {
					where.append(" AND (a.restricted = 'N') ");
				}
			}

			if (filter.getMinBalance() != null) {
				where.append(" AND (a.balance >= :minBalance) ");
				params.put("minBalance", filter.getMinBalance());
			}

			if (filter.getMaxBalance() != null) {
				where.append(" AND (a.balance <= :maxBalance) ");
				params.put("maxBalance", filter.getMaxBalance());
			}

			if (!filter.isIncludeTemplateAccount()) {
				where.append(" AND a.parentNameLower != :templateAccountName");
				params.put("templateAccountName", "!!template account!!");
			}

			if (!filter.isIncludeParentAccounts()) {
				where.append(" AND a.parent IS NOT NULL");
			}

			if (!filter.isIncludeSubAccounts()) {
				where.append(" AND a.parent IS NULL");
			}
		}

		// The ORDER BY follows the WHERE clause; the count call passes a null sortField, so
		// nothing is appended for it.
		hql.append(where);
		hql.append(translateColAndBuildOrderBy(sortField, sortDescending));

		return findQuery(hql.toString(), params, startIndex, maxResults);
	}
	
	/**
	 * Simpler listing used by filteredSharedAccountFind. A null accountType drops the type
	 * condition and a blank name filter drops the name condition, leaving only the deleted check.
	 * The name is lowercased and wrapped in % for a contains match on the parent or sub name.
	 */
	private List doFilteredQuery(String selectClause, AccountTypeEnum accountType, String accountNameFilter, String sortFieldName, boolean sortDescending, int startIndex, int maxResults) {
	    StringBuilder hql = new StringBuilder();

	    hql.append(selectClause);

	    hql.append(" from ");
	    hql.append(getPersistentClass().getName());
	    hql.append(" a ");
	    hql.append(" where a.deleted = 'N' ");
	    
	    Map<String, Object> params = new HashMap<String, Object>();
	    if (accountType != null) {
	        hql.append(" and a.accountType = :accountType");
	        params.put("accountType", accountType);
	    }
	    if (StringUtils.isNotBlank(accountNameFilter)) {
	        hql.append(" and (a.parentNameLower like :parentName or a.subNameLower like :subName) ");
	        params.put("parentName", "%" + accountNameFilter.toLowerCase() + "%");
	        params.put("subName", "%" + accountNameFilter.toLowerCase() + "%");
	    }

	    hql.append(translateColAndBuildOrderBy(sortFieldName, sortDescending));

	    return findQuery(hql.toString(), params, startIndex, maxResults);
	}

	/**
	 * Passes an empty select clause, so the HQL starts at " from ..." and returns the Account
	 * entities themselves.
	 */
	@SuppressWarnings("unchecked")
	public List<Account> filteredSharedAccountFind(String accountName, int startIndex, int maxResults, String sortField, boolean sortDescending) {
	    return doFilteredQuery("", AccountTypeEnum.SHARED, accountName, sortField, sortDescending, startIndex, maxResults);
	}

	/**
	 * Runs the filtered query as a count, with start 0, max 1 and no ordering; the inherited
	 * getCountResultFromList turns the result into an int. A filter that excludes both parents and
	 * subs throws IllegalArgumentException.
	 */
	public int filteredSharedAccountCount(SharedAccountFilter filter) {
		List<?> result = doFilteredQuery("select count(*)", filter, 0, 1, null, false);
		return getCountResultFromList(result);
	}

	/**
	 * Returns true when no other live shared account has the same parent and sub name, and false
	 * both for a duplicate and for a blank parent name. Here the names are lowercased but not
	 * trimmed, unlike in getSharedAccount. At most two rows are requested: even if one of them is
	 * the account itself, the other one proves a duplicate.
	 */
	public boolean checkSharedAccountNameForUniqueness(Account account) {
		if(StringUtils.isBlank(account.getParentName())) {
			return false;
		}
		
		StringBuilder hql = new StringBuilder();
		Map<String, Object> params = new HashMap<String, Object>();

		hql.append("from ");
		hql.append(getPersistentClass().getName());
		hql.append(" a ");
		hql.append(" where a.deleted = 'N' ");
        hql.append(" and a.accountType = :accountType");
		hql.append(" and a.parentNameLower = :parentName");
		
		if (StringUtils.isBlank(account.getSubName())) { // if no subname - make sure that other accounts also have no subname (in case both same parent name)
			hql.append(" and (a.subNameLower = '' or a.subNameLower is null)");
		} else {
			hql.append(" and a.subNameLower = :subName");
			params.put("subName", StringUtils.lowerCase(account.getSubName()));
		}
		
        params.put("accountType", AccountTypeEnum.SHARED);
		params.put("parentName", StringUtils.lowerCase(account.getParentName()));

		List<Account> r = findQuery(hql.toString(), params, 0, 2);

		// any other account with the same name is a duplicate
		if(r.size() > 0) {
			for(Account acc : r) {
				if(acc.getId() != account.getId()) {
					logger.debug("duplicate account name detected");
					return false;
				}
			}
		}
		
		return true;
	}
	
	/**
	 * Checks pins within their scope: a parent pin must be unique among live top-level accounts,
	 * and a sub pin among live siblings under the same parent. Blank pins, and accounts that are
	 * neither parent nor sub, skip the query and return true. Unlike the name check, this doesn't
	 * filter on accountType, so top-level rows of any type count. Example: saving sub-account 5
	 * with subPin "01" returns false when its sibling 9 already has "01".
	 */
	public boolean checkPinForUniqueness(Account account) {
		String parentPin = StringUtils.trimToEmpty(account.getParentPin());
		String subPin = StringUtils.trimToEmpty(account.getSubPin());

		String hqlStr = null;
		Map<String, Object> params = null;

		if (account.isParentAccount() && parentPin.length() > 0) {
			StringBuilder hql = new StringBuilder();
			params = new HashMap<String, Object>();

			hql.append("from ");
			hql.append(getPersistentClass().getName());
			hql.append(" a ");
			hql.append(" where a.deleted = 'N'");
			hql.append(" and a.parent is null and a.parentPin = :parentPin");
			params.put("parentPin", parentPin);
			hqlStr = hql.toString();
		} else if (account.isSubAccount() && subPin.length() > 0) {
			StringBuilder hql = new StringBuilder();
			params = new HashMap<String, Object>();

			hql.append("from ");
			hql.append(getPersistentClass().getName());
			hql.append(" a ");
			hql.append(" where a.deleted = 'N'");
			hql.append(" and a.parent = :parent and a.subPin = :subPin");
			params.put("parent", account.getParent());
			params.put("subPin", subPin);
			hqlStr = hql.toString();
		}

		if (hqlStr != null) {
			@SuppressWarnings("unchecked")
			List<Account> r = findQuery(hqlStr, params, 0, 2);

			if (r != null && r.size() > 0) {
				for (Account acc : r) {
					if (acc.getId() != account.getId()) {
						logger.debug("duplicate account pin detected");
						return false;
					}
				}
			}
		}

		return true;
	}

	/**
	 * As we can't reliably tell the difference between a full parent and sub
	 * shared account pin, this method allows the caller to invoke 2 rules to
	 * find matches.
	 * 
	 * For example, if 21646 is entered, then we want to be
	 * able to search both the parent and sub pin to find matches. However, if
	 * 21646.500 is entered, then we need to resolve this to a parent account
	 * only and then allow the user to select the sub account. This is called
	 * fuzzy matching.
	 * 
	 * This method performs a series of steps (as defined by the inputs) and
	 * returns when the first match occurs:
	 * 
	 * 1) Exact match of the whole string to the parent pin, and optionally to
	 * the sub pin
	 * 
	 * 2) Where the separator is either '-', '.', '\', '/', ',' or ' ' and the pin is split
	 * into an account code (on the LEFT) and sub code (to the RIGHT). An
	 * example is 263.552
	 */
	public Account getSharedAccountByFullPin(String fullPin, boolean allowExactMatchOnSubPin) {
		// Worked example for "263.552" with allowExactMatchOnSubPin false. Step 1 looks for a
		// top-level shared account whose parent pin is "263.552". On a miss, the separators are
		// tried in the order of possibleSeparators: '-' isn't present, '.' is at index 3, so
		// parent "263" with sub "552" is looked up as a sub-account. A blank or whitespace-only
		// pin returns null.
		fullPin = StringUtils.trimToEmpty(fullPin);
		if (fullPin.length() == 0) {
			return null;
		}

		Account account;

		// step 1
		account = getSharedAccountByPinInternal(fullPin, "");
		if (account != null) {
			if (logger.isDebugEnabled()) {
				logger.debug("Found exact match on parent pin");
			}
			return account;
		}

		if (allowExactMatchOnSubPin) {
			// An exact match on the sub pin alone looks across all parents, so it yields null if
			// more than one sub-account has that sub pin.
			account = getSharedAccountByPinInternal("", fullPin);
			if (account != null) {
				if (logger.isDebugEnabled()) {
					logger.debug("Found exact match on sub pin");
				}
				return account;
			}
		}

		// step 2
		final String possibleSeparators = "-.\\/, ";
		for (int i = 0; i < possibleSeparators.length(); i++) {
			char sep = possibleSeparators.charAt(i);
			// Only the first occurrence of each separator is used, so "1-2-3" splits into parent
			// "1" and sub "2-3". The index > 0 test skips a separator in first position, which
			// would leave an empty parent part.
			int index = fullPin.indexOf(sep);
			if (index > 0) {
				String parent = StringUtils.trimToEmpty(fullPin.substring(0, index));
				String sub = StringUtils.trimToEmpty(fullPin.substring(index + 1));

				// Both halves must be non-empty after trimming, so "263. " isn't tried as a split.
				if (parent.length() > 0 && sub.length() > 0) {
					account = getSharedAccountByPinInternal(parent, sub);
					if (account != null) {
						if (logger.isDebugEnabled()) {
							logger.debug("Found fuzzy pin match by splitting the pin: " + fullPin + " using:" + sep);
						}
						return account;
					}
				}
			}
		}

		return null;
	}

	/**
	 * WARNING! This method will search the entire account table and return
	 * matches IF only one account matched. If more than one were found, which
	 * should not be possible, null is returned. Please use
	 * getSharedAccountByFullPin to find account by pin
	 */
	public Account getSharedAccountByPin(String parentPin, String subPin) {
		// A sub pin on its own can match sub-accounts under several parents, so a parent pin is
		// required. With both pins this resolves a sub-account; with the parent pin alone, a
		// top-level account.
		parentPin = StringUtils.trimToEmpty(parentPin);
		subPin = StringUtils.trimToEmpty(subPin);
		if (parentPin.length() == 0 && subPin.length() == 0) {
			return null;
		}

		if (parentPin.length() == 0) {
			// user enter a sub pin only. That is not enough to identify the
			// account
			return null;
		}

		return getSharedAccountByPinInternal(parentPin, subPin);
	}

	/**
	 * The query depends on which pins are non-blank. Both pins select a sub-account by its stored
	 * parentPin and subPin; a parent pin alone selects a top-level account; a sub pin alone
	 * selects any sub-account with that sub pin. Up to two rows are fetched so that a single match
	 * can be told from several, and zero or several matches give null.
	 */
	private Account getSharedAccountByPinInternal(String parentPin, String subPin) {
		if (StringUtils.isBlank(parentPin) && StringUtils.isBlank(subPin)) {
			return null;
		}

		StringBuilder hql = new StringBuilder();
		Map<String, Object> params = new HashMap<String, Object>();

		hql.append("from ");
		hql.append(getPersistentClass().getName());
		hql.append(" a ");
		hql.append(" where a.deleted = 'N' ");
        hql.append(" and a.accountType = :accountType");

		if (StringUtils.isNotBlank(parentPin) && StringUtils.isNotBlank(subPin)) {
			hql.append(" and a.parent is not null ");
			hql.append(" and a.parentPin = :parentPin and a.subPin = :subPin ");

			params.put("parentPin", parentPin);
			params.put("subPin", subPin);

		} else if (StringUtils.isNotBlank(parentPin)) {
			hql.append(" and a.parent is null ");
			hql.append(" and a.parentPin = :parentPin ");

			params.put("parentPin", parentPin);
		} else {
			hql.append(" and a.parent is not null ");
			hql.append(" and a.subPin = :subPin ");

			params.put("subPin", subPin);
		}
        params.put("accountType", AccountTypeEnum.SHARED);

		List<Account> r = findQuery(hql.toString(), params, 0, 2);
		if (r.size() == 1) {
			return r.get(0);
		}

		if (logger.isDebugEnabled() && r.size() > 1) {
			logger.debug("Multiple matches to pin lookup.");
		}

		return null;
	}

	public void linkAccountToGroup(Account account, Group group) {
		linkAccountToGroup(account, group, false);
	}

	/**
	 * The dbOnly flag decides whether the new link is also added to both sides' in-memory link
	 * collections. The public object overload passes false so the loaded entities stay consistent;
	 * the id overload passes true. The link is saved in either case.
	 */
	private void linkAccountToGroup(Account account, Group group, boolean dbOnly) {
		if (logger.isDebugEnabled()) {
			logger.debug("Linking Account and group: " + account.getDisplayName() + ", " + group.getGroupName());
		}

		AccountGroupLink link = new AccountGroupLink(group, account);
		if (!dbOnly) {
			group.getAccountLinks().add(link);
			account.getGroupLinks().add(link);
		}

		saveObject(link);
	}

	/**
	 * Loads both entities by id only to build the link, throwing IllegalArgumentException when
	 * either one is missing; dbOnly is set, so their link collections aren't changed.
	 */
	public void linkAccountToGroup(final long accountId, final long groupId) {
		// get the account-id

		final Account account = (Account) getHibernateTemplate().get(Account.class, accountId);
		if (account == null) {
			throw new IllegalArgumentException("No account with id: " + accountId);
		}

		// get the group-id

		final Group group = (Group) getHibernateTemplate().get(Group.class, new Long(groupId));
		if (group == null) {
			throw new IllegalArgumentException("No group with id: " + groupId);
		}
		linkAccountToGroup(account, group, true);
	}

	/**
	 * Removes the first link to this group from the account's collection, and the first link to
	 * this account from the group's. It then deletes whichever link was found last, so the group
	 * side's link is the one deleted when both sides hold one. If neither collection holds a link,
	 * nothing is deleted.
	 */
	public void unlinkAccountToGroup(Account account, Group group) {
		if (logger.isDebugEnabled()) {
			logger.debug("Un-linking Account and group: " + account.getDisplayName() + ", " + group.getGroupName());
		}

		AccountGroupLink link = null;

		for (Iterator<AccountGroupLink> iter = account.getGroupLinks().iterator(); iter.hasNext();) {
			AccountGroupLink candidate = iter.next();
			if (candidate.getGroup().getId() == group.getId()) {
				link = candidate;
				iter.remove();
				break;
			}
		}

		for (Iterator<AccountGroupLink> iter = group.getAccountLinks().iterator(); iter.hasNext();) {
			AccountGroupLink candidate = iter.next();
			if (candidate.getAccount().getId() == account.getId()) {
				link = candidate;
				iter.remove();
				break;
			}
		}

		if (link != null) {
			deleteObject(link);
		}
	}

	/**
	 * Id variant that skips the collections: once both entities are confirmed to exist, it removes
	 * the matching rows with a single bulk HQL delete, and no link object held in memory is
	 * updated.
	 */
	public void unlinkAccountToGroup(long accountId, long groupId) {

		if (logger.isDebugEnabled()) {
			logger.debug("Un-linking Account and group: " + accountId + ", " + groupId);
		}

		// get the account-id

		final Account account = (Account) getHibernateTemplate().get(Account.class, accountId);
		if (account == null) {
			throw new IllegalArgumentException("No account with id: " + accountId);
		}

		// get the group-id

		final Group group = (Group) getHibernateTemplate().get(Group.class, groupId);
		if (group == null) {
			throw new IllegalArgumentException("No group with id: " + groupId);
		}

		// remove account-group link with a direct HQL delete, without loading
		// the link entity

		getHibernateTemplate().execute(new HibernateCallback() {
			public Object doInHibernate(Session session) throws HibernateException, SQLException {
				return session.createQuery("delete from " + AccountGroupLink.class.getName() + " where account = :account and group = :group").setEntity("account", account).setEntity("group", group).executeUpdate();
			}
		});
	}

	public void linkAccountToUser(Account account, User user) {
		linkAccountToUser(account, user, false);
	}

	/**
	 * Same pattern as the group link methods: with dbOnly false, user.getAccountLinks and
	 * account.getUserLinks are updated before the save.
	 */
	private void linkAccountToUser(Account account, User user, boolean dbOnly) {
		UserAccountLink link = new UserAccountLink(user, account);

		if (!dbOnly) {
			user.getAccountLinks().add(link);
			account.getUserLinks().add(link);
		}
		saveObject(link);
	}

	/**
	 * Uses the same two-sided search as unlinkAccountToGroup, matching on user id and account id;
	 * when both sides hold a link, the user side's link is the one deleted.
	 */
	public void unlinkAccountToUser(Account account, User user) {
		if (logger.isDebugEnabled()) {
			logger.debug("Unlink account and user: " + account.getDisplayName() + ", " + user.getUserName());
		}

		UserAccountLink link = null;
		for (Iterator<UserAccountLink> iter = account.getUserLinks().iterator(); iter.hasNext();) {
			UserAccountLink candidate = iter.next();
			if (candidate.getUser().getId() == user.getId()) {
				link = candidate;
				iter.remove();
				break;
			}
		}

		for (Iterator<UserAccountLink> iter = user.getAccountLinks().iterator(); iter.hasNext();) {
			UserAccountLink candidate = iter.next();
			if (candidate.getAccount().getId() == account.getId()) {
				link = candidate;
				iter.remove();
				break;
			}
		}

		if (link != null) {
			deleteObject(link);
		}
	}

	/**
	 * Throws IllegalArgumentException for a missing account or user, then saves the link without
	 * touching either entity's collections.
	 */
	public void linkAccountToUser(long accountId, long userId) {
		Account account = (Account) getHibernateTemplate().get(Account.class, accountId);
		if (account == null) {
			throw new IllegalArgumentException("No account with id: " + accountId);
		}

		User user = (User) getHibernateTemplate().get(User.class, userId);
		if (user == null) {
			throw new IllegalArgumentException("No user with id: " + userId);
		}
		linkAccountToUser(account, user, true);
	}

	/**
	 * Like the group variant, it deletes the matching link rows with a bulk HQL statement after
	 * confirming that both ids exist.
	 */
	public void unlinkAccountToUser(long accountId, long userId) {

		if (logger.isDebugEnabled()) {
			logger.debug("Un-linking Account and user: " + accountId + ", " + userId);
		}

		// get the account-id

		final Account account = (Account) getHibernateTemplate().get(Account.class, accountId);
		if (account == null) {
			throw new IllegalArgumentException("No account with id: " + accountId);
		}

		// get the user-id

		final User user = (User) getHibernateTemplate().get(User.class, userId);
		if (user == null) {
			throw new IllegalArgumentException("No user with id: " + userId);
		}

		// remove account-user link with a direct HQL delete, without loading
		// the link entity

		getHibernateTemplate().execute(new HibernateCallback() {
			public Object doInHibernate(Session session) throws HibernateException, SQLException {
				return session.createQuery("delete from " + UserAccountLink.class.getName() + " where account = :account and user = :user").setEntity("account", account).setEntity("user", user)
						.executeUpdate();
			}
		});

	}

	/**
	 * Adds parameters to params and returns an HQL fragment that starts with " and". The search
	 * string is lowercased but not wrapped in %, so matches are exact unless the caller includes
	 * wildcards, and pins are compared against the lowercased text. Example: "ab%" with
	 * returnParentsOnly false and alsoSearchPinCode true gives four ORed LIKE terms on
	 * parentNameLower, subNameLower, parentPin and subPin. A blank search with returnParentsOnly
	 * false returns "".
	 */
	private String buildUserSharedAccountsSearch(Map<String, Object> params, String accountSearchString, boolean returnParentsOnly, boolean alsoSearchPinCode) {
		String hql = "";

		if (returnParentsOnly) {
			hql = " and a.parent is null";
		}

		if (StringUtils.isNotBlank(accountSearchString)) {

			String pinSearch1 = "", pinSearch2 = "";
			String parentSearch1 = "a.parentNameLower LIKE :parentNameOrPin", parentSearch2 = "";

			accountSearchString = accountSearchString.toLowerCase();
			params.put("parentNameOrPin", accountSearchString);
			if (alsoSearchPinCode) {
				pinSearch1 = " OR a.parentPin LIKE :parentNameOrPin";
			}

			// The sub-name and sub-pin terms are dropped when only parents are wanted, because the
			// fragment already limits rows to a.parent is null.
			if (!returnParentsOnly) {
				params.put("subNameOrPin", accountSearchString);
				parentSearch2 = " OR a.subNameLower LIKE :subNameOrPin";
				if (alsoSearchPinCode) {
					pinSearch2 = " OR a.subPin LIKE :subNameOrPin";
				}
			}

			hql += " and (" + parentSearch1 + parentSearch2 + pinSearch1 + pinSearch2 + ")";
		}

		return hql;
	}

	/**
	 * Returns accounts that are linked directly to the user.
	 */
	public List<Account> getSharedAccountsForUsersDirectly(User user, String accountSearchString, boolean returnParentsOnly, boolean alsoSearchPinCode) {
		// distinct collapses repeated accounts that the joins can yield. The template is excluded
		// by comparing parentName as stored, not the lowercase column. The search fragment may add
		// parameters to params before the fixed ones are put.
		StringBuilder hql = new StringBuilder();
		Map<String, Object> params = new HashMap<String, Object>();
		hql.append("select distinct a from ");
		hql.append(getPersistentClass().getName());
		hql.append(" a ");
		hql.append(" inner join a.userLinks as ul ");
		hql.append(" inner join ul.user as u ");
		hql.append(" where a.deleted = 'N' ");
		hql.append(" and a.parentName != :templateAccountName");
        hql.append(" and a.accountType = :accountType");
		hql.append(" and u.id = :userId");
		hql.append(buildUserSharedAccountsSearch(params, accountSearchString, returnParentsOnly, alsoSearchPinCode));

		params.put("userId", user.getId());
        params.put("accountType", AccountTypeEnum.SHARED);
		params.put("templateAccountName", "!!template account!!");

		return findQuery(hql.toString(), params, -1, -1);
	}

	/**
	 * Returns accounts that are directly linked to any of the user's groups.
	 */
	public List<Account> getSharedAccountsForUsersGroups(User user, String accountSearchString, boolean returnParentsOnly, boolean alsoSearchPinCode) {
		// Follows account, group link, group, user link and user in turn, so an account reached
		// through two of the user's groups is collapsed by distinct. Links held directly by the
		// user aren't followed here; getSharedAccountsForUsersDirectly covers those.
		StringBuilder hql = new StringBuilder();
		Map<String, Object> params = new HashMap<String, Object>();

		hql.append("select distinct a from ");
		hql.append(getPersistentClass().getName());
		hql.append(" a ");
		hql.append(" inner join a.groupLinks as agl ");
		hql.append(" inner join agl.group as g ");
		hql.append(" inner join g.userLinks as ugl ");
		hql.append(" inner join ugl.user as u ");
		hql.append(" where a.deleted = 'N' ");
		hql.append(" and a.parentName != :templateAccountName");
        hql.append(" and a.accountType = :accountType");
		hql.append(" and u.id = :userId");
		hql.append(buildUserSharedAccountsSearch(params, accountSearchString, returnParentsOnly, alsoSearchPinCode));

		params.put("userId", user.getId());
        params.put("accountType", AccountTypeEnum.SHARED);
		params.put("templateAccountName", "!!template account!!");

		return findQuery(hql.toString(), params, -1, -1);
	}

	/**
	 * Returns the groups linked to the account, with no deleted filter on the group; this HQL
	 * names AccountGroupLink by its entity name rather than the class name used elsewhere.
	 */
	public List<Group> getGroupsForAccount(Account a) {
		StringBuilder hql = new StringBuilder();
		Map<String, Object> params = new HashMap<String, Object>();
		hql.append("select g from AccountGroupLink agl ");
		hql.append(" inner join agl.account as a ");
		hql.append(" inner join agl.group as g ");
		hql.append(" where a.id = :accountId");

		params.put("accountId", a.getId());

		return findQuery(hql.toString(), params, -1, -1);
	}

	/**
	 * Returns the users linked directly to the account, skipping deleted users; group membership
	 * isn't followed.
	 */
	public List<User> getUsersForAccount(Account a) {
		StringBuilder hql = new StringBuilder();
		Map<String, Object> params = new HashMap<String, Object>();
		hql.append("select u from UserAccountLink ugl ");
		hql.append(" inner join ugl.account as a ");
		hql.append(" inner join ugl.user as u ");
		hql.append(" where u.deleted = 'N' ");
		hql.append(" and a.id = :accountId");

		params.put("accountId", a.getId());

		return findQuery(hql.toString(), params, -1, -1);
	}

	/**
	 * Returns shared sub accounts which are directly linked to any of the
	 * user's groups and which are linked to the parent.
	 */
	public List<Account> getChildAccountsForUsersGroups(User user, Account parentAccount) {
		// Returns live shared children of parentAccount that are reached through the user's
		// groups; links held by the parent itself don't bring in its children.
		StringBuilder hql = new StringBuilder();
		Map<String, Object> params = new HashMap<String, Object>();

		hql.append("select distinct a from ");
		hql.append(getPersistentClass().getName());
		hql.append(" a ");
		hql.append(" inner join a.groupLinks as agl ");
		hql.append(" inner join agl.group as g ");
		hql.append(" inner join g.userLinks as ugl ");
		hql.append(" inner join ugl.user as u ");
		hql.append(" where a.deleted = 'N' ");
        hql.append(" and a.accountType = :accountType");
		hql.append(" and a.parent.id = :parentAccountId");
		hql.append(" and u.id = :userId");

		params.put("userId", user.getId());
		params.put("parentAccountId", parentAccount.getId());
        params.put("accountType", AccountTypeEnum.SHARED);

		return findQuery(hql.toString(), params, -1, -1);
	}

	/**
	 * Example: "balance" descending gives " ORDER BY a.balance desc , a.parentNameLower desc ,
	 * coalesce(a.subNameLower, '!!!')". "accountName" already ends with the name keys, so nothing
	 * more is added; "pin" sorts both pins in the chosen direction and then appends the name keys.
	 * A blank alias gives "", meaning no ordering.
	 */
	private String translateColAndBuildOrderBy(String columnAlias, boolean sortDescending) {
		// translate the sort column to an HQL ORDER BY clause
		if (StringUtils.isBlank(columnAlias)) {
			return "";
		}

		StringBuilder orderBy = new StringBuilder(" ORDER BY ");
		String order = sortDescending ? " desc " : " asc ";

		if (columnAlias.equalsIgnoreCase("accountName")) {
			// The coalesce term gets no direction, so sub names always sort in the default
			// ascending order, with null sub names sorted as the literal '!!!'.
			orderBy.append("a.parentNameLower").append(order).append(", coalesce(a.subNameLower, '!!!')");
		} else if (columnAlias.equalsIgnoreCase("pin") || columnAlias.equalsIgnoreCase("fullPin")) {
			orderBy.append("a.parentPin").append(order).append(", a.subPin").append(order);
		} else {
			// otherwise just assume a normal HQL column

			if (columnAlias.contains("(")) {
				// an expression is used as given
				orderBy.append(columnAlias).append(order);
			} else {
				orderBy.append("a.").append(columnAlias).append(order);
			}
		}

		// now make sure the orderby has the parent/sub names on the end
		if (!orderBy.toString().contains("parentNameLower") && !orderBy.toString().contains("subNameLower")) {
			// The contains test checks the built text, so an expression that mentions either
			// lowercase name column also suppresses this name tiebreak.
			orderBy.append(", a.parentNameLower").append(order).append(", coalesce(a.subNameLower, '!!!')");
		}

		return orderBy.toString();
	}

	/**
	 * Finds live shared accounts, excluding the template, whose attribute map holds attributeValue
	 * under attributeName, using the HQL map index syntax.
	 */
	public List<Account> getAccountsWithAttribute(String attributeName, String attributeValue) {
		StringBuilder hql = new StringBuilder();
		Map<String, Object> params = new HashMap<String, Object>();

		hql.append("from ");
		hql.append(getPersistentClass().getName());
		hql.append(" a ");
		hql.append(" where a.deleted = 'N'");
		hql.append(" and a.accountAttributeMap[:attribName] = :attribValue");
        hql.append(" and a.accountType = :accountType");
		hql.append(" and a.parentNameLower != :templateAccountName");

		params.put("attribName", attributeName);
		params.put("attribValue", attributeValue);
        params.put("accountType", AccountTypeEnum.SHARED);
		params.put("templateAccountName", "!!template account!!");

		List<Account> r = findQuery(hql.toString(), params, -1, -1);

		return r;
	}

}
