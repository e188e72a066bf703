/*
 * Declares persistence operations for accounts on top of FilterableDAO's filtered queries:
 * look-ups of shared accounts by name, PIN or id, parent and child listings, uniqueness checks,
 * renaming, and links between accounts and groups or users. Several queries take firstResult and
 * maxResults for paging plus an optional sort field and direction. Members marked Nullable may
 * return null when nothing matches.
 */
package biz.brarorex.pcng.persistence;

import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.AccountTypeEnum;
import biz.brarorex.pcng.domain.Group;
import biz.brarorex.pcng.domain.SharedAccountFilter;
import biz.brarorex.pcng.domain.User;

import java.util.Date;
import java.util.List;

import javax.annotation.Nullable;

public interface AccountDAO extends FilterableDAO<Account, SharedAccountFilter> {

    /**
     * The PIN may be null, so a look-up can be made by name alone.
     */
    @Nullable
    Account getSharedAccount(String name, @Nullable String pin);

    /**
     * userIds is an optional list of user ids passed along with the name and PIN.
     */
    @Nullable
    Account getSharedAccount(String name, @Nullable String pin, @Nullable List<Long> userIds);

    @Nullable
    List<Account> getParentChildAccountsByParentNames(List<String> parents);

    /**
     * Both filter and sortField may be null; firstResult and maxResults select the page and
     * ascending sets the sort direction.
     */
    List<Account> getSharedAccounts(@Nullable SharedAccountFilter filter, @Nullable String sortField, boolean ascending, int firstResult,
            int maxResults);

    List<Account> getTopLevelAccounts();

    List<Account> getSharedSubAccounts();

    /**
     * Get child accounts for the given parent account.
     *
     * @param parent the parent to find the children for.
     * @return the child accounts of the parent.
     */
    List<Account> getChildAccounts(Account parent);

    /**
     * This method fixes up parent child related accounts when a TBLA is renamed
     * to maintain full-names and pins of child accounts are consistent with the parent
     *
     * @param account the account which was renamed
     */
    void fixupParentChildNamesAndPin(Account account);

    /**
     * Search text combined with the same paging and optional sort as the filter-based query.
     */
    List<Account> filteredSharedAccountFind(String searchString, int firstResult, int maxResults, @Nullable final String sortField, final boolean ascending);

    boolean checkSharedAccountNameForUniqueness(Account account);

    boolean checkPinForUniqueness(Account account);

    /**
     * checkActive is passed through with the full PIN; the result may be null.
     */
    @Nullable
    Account getSharedAccountByFullPin(String fullPin, boolean checkActive);

    @Nullable
    Account getSharedAccountById(long id);

    /**
     * Takes both the new name and the new PIN; the returned account may be null.
     */
    @Nullable
    Account renameSharedAccount(Account account, String newName, String newPin);

    @Nullable
    Account getSharedAccountByPin(String pin, String fullName, @Nullable List<Long> userIds);

    /**
     * Linking is offered both by entity and by id pair; the id overloads below take accountId
     * first.
     */
    void linkAccountToGroup(Account account, Group group);

    void unlinkAccountToGroup(Account account, Group group);

    void linkAccountToGroup(long accountId, long groupId);

    void unlinkAccountToGroup(long accountId, long groupId);

    /**
     * Same entity-or-id overload pattern as the group links, for individual users.
     */
    void linkAccountToUser(Account account, User user);

    void unlinkAccountToUser(Account account, User user);

    void linkAccountToUser(long accountId, long userId);

    void unlinkAccountToUser(long accountId, long userId);

    List<Group> getGroupsForAccount(Account account);

    List<User> getUsersForAccount(Account account);

    /**
     * Forwards to the paged overload with -1 for both firstResult and maxResults, so
     * implementations of that overload must accept -1 in those two places.
     */
    default List<Account> getSharedAccountsForUsersGroups(User user, @Nullable String accountSearchString, boolean returnParentsOnly,
            boolean alsoSearchPinCode) {
        return getSharedAccountsForUsersGroups(user, accountSearchString, returnParentsOnly, alsoSearchPinCode, -1, -1);
    }

    List<Account> getSharedAccountsForUsersGroups(final User user, @Nullable String accountSearchString, final boolean returnParentsOnly, final boolean alsoSearchPinCode,
            final int firstResult, final int maxResults);

    /**
     * Paged variant that also takes an optional list of user ids.
     */
    List<Account> getSharedAccountsForUsersGroups(final User user, @Nullable String accountSearchString, final boolean returnParentsOnly, final boolean alsoSearchPinCode,
            @Nullable List<Long> userIds, final int firstResult, final int maxResults);

    /**
     * Same -1 forwarding as the group-based default above, for accounts linked to the user
     * directly.
     */
    default List<Account> getSharedAccountsForUsersDirectly(User user, @Nullable String accountSearchString, boolean returnParentsOnly,
            boolean alsoSearchPinCode) {
        return getSharedAccountsForUsersDirectly(user, accountSearchString, returnParentsOnly, alsoSearchPinCode, -1, -1);
    }

    List<Account> getSharedAccountsForUsersDirectly(final User user, @Nullable String accountSearchString, final boolean returnParentsOnly,
            final boolean alsoSearchPinCode, final int firstResult, final int maxResults);

    List<Account> getSharedAccountsForUsersDirectly(final User user, @Nullable String accountSearchString, final boolean returnParentsOnly,
            final boolean alsoSearchPinCode, @Nullable final List<Long> userIds, final int firstResult, final int maxResults);

    /**
     * Children of the given parent as seen through the user's groups.
     */
    List<Account> getChildAccountsForUsersGroups(final User user, Account parent);

    List<Account> getAccountsWithAttribute(final String attributeName, final String attributeValue);

    List<Account> getUserAccounts(User user);

    /**
     * Looks up one account of the given type, by User here and by user name in the overload below;
     * either may return null.
     */
    @Nullable
    Account getUserAccount(User user, AccountTypeEnum accountType);

    @Nullable
    Account getUserAccount(String username, AccountTypeEnum accountType);

    List<Account> getAllAccounts();

    /**
     * Accounts whose modification date lies between the two given dates.
     */
    List<Account> getAccountsByModifiedDate(Date from, Date to);
}
