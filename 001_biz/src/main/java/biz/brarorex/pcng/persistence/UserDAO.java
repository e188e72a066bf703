package biz.brarorex.pcng.persistence;

import biz.brarorex.pcng.domain.AccountTypeEnum;
import biz.brarorex.pcng.domain.BasicUserDetailsFromDB;
import biz.brarorex.pcng.domain.DeletedUserReportFilter;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.UserBalanceReportFilter;
import biz.brarorex.pcng.domain.UserEmailAddress;
import biz.brarorex.pcng.domain.UserEmailFilter;
import biz.brarorex.pcng.domain.UserListFilter;

import java.time.Instant;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Derived from DAO, this interface provides methods to manage user access within papercut.
 */
public interface UserDAO extends DAO<User> {

    /**
     * Returns null if the user isn't found.
     *
     * @param username The username to look for.
     */
    @Nullable
    User getUser(String username);

    /**
     * Search for user's according to an incomplete full name.
     *
     * @param incompleteFullName The full name to search user by.
     */
    List<User> getUsersWithFullName(final String incompleteFullName);

    /**
     * Answers by username only. Unlike getUser, which returns null when nothing is found, this
     * gives a plain yes or no.
     */
    boolean userExists(String username);

    /**
     * Returns null if the card number isn't found.
     *
     * @param cardNumber The card number for which the user is expected to have.
     */
    @Nullable
    User getUserByCardNumber(String cardNumber);

    /**
     * Returns null if the email address isn't found.
     *
     * @param email The email for which the user is expected to have.
     */
    @Nullable
    User getUserByEmail(String email);

    /**
     * Returns null if the secondary user name isn't found.
     *
     * @param secondaryName The secondary user name for which the user is expected to have.
     */
    @Nullable
    User getUserBySecondaryUserName(@Nullable String secondaryName);

    /**
     * Get a user by their external user name.
     *
     * @param externalUserName the external user name.
     * @param exactMatch if we should only return exact matches or allow for wildcard searches.
     *
     * @return the user with the external user name.
     */
    @Nullable
    User getUserByExternalUserName(String externalUserName, boolean exactMatch);

    /**
     * The excluded name is left out of the comparison, in the same way as isCardNumberUnique and
     * isEmailUnique below. This lets a user being edited keep its own current name without
     * counting as a clash.
     */
    boolean isUserNameUnique(String userName, String excludedUserName);

    /**
     * Get the user list with account info from UserListFilter
     * @param filter is just string of setting: userNamePartial, fullNamePartial, lowerBalance, and UpperBalance.
     * @param accountTypes : list of the account types.
     * @param startIndex : start index.
     * @param maxResults : max result.
     * @param sortField: sort field.
     * @param sortDescending : sort descending.
     */
    List<Object[]> getUsersWithAccountInfo(
            UserListFilter filter,
            List<AccountTypeEnum> accountTypes, int startIndex, int maxResults,
            @Nullable final String sortField, final boolean sortDescending);

    /**
     * Get users with their associated accounts.
     *
     * @param filter Additional filtering data.
     * @param accountTypes account types.
     * @param startIndex the index to start from in the returned list of records.
     * @param maxResults the maximum results to return.
     * @param sortField the field to sort the users by.
     * @param sortDescending true to sort the users in descending order.
     * @param includeDeleted set if this query should include deleted user in the return list
     *
     * @return a list of user records and associated accounts.
     */
    List<Object[]> getUsersWithAccountInfo(
            UserListFilter filter,
            List<AccountTypeEnum> accountTypes, int startIndex, int maxResults,
            @Nullable final String sortField, final boolean sortDescending, boolean includeDeleted);

    /**
     * Get only deleted user list with account info.
     * @param filter is just string of setting: userNamePartial, fullNamePartial, lowerBalance, and UpperBalance.
     * @param accountTypes : list of the account types.
     * @param startIndex : start index.
     * @param maxResults : max result.
     * @param sortField : sort field.
     * @param sortDescending sort descending.

     * @return a list of deleted user with account info.
     */
    List<Object[]> getDeletedUsers(
            @Nullable DeletedUserReportFilter filter, List<AccountTypeEnum> accountTypes,
            int startIndex, int maxResults, @Nullable final String sortField, final boolean sortDescending);

    /**
     * Get the deleted user list
     * @param filterTerm is a term which can filter the deleted user list by user name or full name.
     * @param startIndex  start index.
     * @param maxResults max result per page.
     * @param sortField sort field.
     * @param sortDescending sort descending.
     * @return a list of deleted users (user name, full name, user group).
     */
    List<Object[]> getDeletedUser(final String filterTerm, final int startIndex, final int maxResults,
                                  @Nullable String sortField, boolean sortDescending);

    /**
     * Get the user balance report.
     *
     * @param filter to search for a user.
     * @param accountTypes the type(s) of account(s) to search for.
     * @param startIndex the index to start from in the returned list of records.
     * @param maxResults the maximum results to return.
     * @param sortField the field in the list to sort on.
     * @param sortDescending true to sort in descending order.
     * @return list of user balance items
     */
    List<Object[]> getUserBalanceReportData(
            @Nullable UserBalanceReportFilter filter, @Nullable List<AccountTypeEnum> accountTypes,
            int startIndex, int maxResults, @Nullable final String sortField, final boolean sortDescending);

    /**
     * Get the number of records in getUsersWithAccountInfo().
     *
     * @param filter additional filtering data.
     * @param accountTypes account types
     * @return the number of records, return 0 if no match
     */
    int getUsersWithAccountInfoCount(
            @Nullable UserListFilter filter, List<AccountTypeEnum> accountTypes);

    /**
     * Get the user list from UserListFilter
     * @param filter is just string of setting: userNamePartial, fullNamePartial, lowerBalance, and UpperBalance.
     * @param accountTypes : list of the account types.
     * @param startIndex : startindex.
     * @param maxResults : max result.
     * @param sortField: sort field.
     * @param sortDescending : sort descending.

     * @return a list of user objects.
     */
    List<User> getUserList(
            UserListFilter filter, List<AccountTypeEnum> accountTypes,
            int startIndex, int maxResults, @Nullable final String sortField, final boolean sortDescending);

    /**
     * Returns a list of users who have the named attribute.
     */
    List<User> getUsersWithAttribute(final String name, final String value);

    /**
     * Returns a List of user names, sorted in alphabetic order.
     */
    List<String> getAllUserNames();

    /**
     * Similar to {@link #getAllUserNames}, but it doesn't include externally
     * validated users.
     */
    List<String> getAllInternalUserNames();

    /**
     * Paged form of the user name list. startIndex and maxResults are the same paging pair the
     * account-info queries above take.
     */
    List<String> getUserNames(int startIndex, int maxResults);

    /**
     * Check for the uniqueness of card number by excluding the provided card number.
     * @param cardNumber card number to be checked
     * @param excludedCardNumber card number to be excluded from checking.
     * @return true if unique, otherwise false.
     */
    boolean isCardNumberUnique(String cardNumber, String excludedCardNumber);

    /**
     * Check for uniqueness of email by excluding the provided email.
     * @param email email cards number to be checked
     * @param excludedEmail email to be excluded from checking.
     * @return true if unique, otherwise false
     */
    boolean isEmailUnique(@Nullable String email, String excludedEmail);

    /**
     * Get a list of all users, irrespective of what groups they are in.
     */
    List<User> getAllUsers();

    /**
     * Get a list of basic user details for all users.  This is intended to be used for presenting list of users.
     * @return a list of basic user details for all users.
     */
    List<BasicUserDetailsFromDB> getAllUsersBasicDetails();

    /**
     * Get the total number of users.
     *
     * @return the total number of users.
     */
    int getTotalUsers();

    /**
     * Get a list of email addresses for the users who match the filter.
     *
     * @param filter the user details to filter on.
     * @return a list of emails.
     */
    List<UserEmailAddress> getEmails(UserEmailFilter filter);

    /**
     * Get the count of the number of active users in the admin console since the given date.
     *
     * @param since the date since when we should consider users to be active.
     * @return the number of active users since the given date.
     */
    long countActiveUsers(Instant since);

    /**
     * Get a list of users that has modified_date between beginDate and beforeDate
     * @param beginDate begin date.
     * @param beforeDate before date.
     * @return List of user that has modified_date between beginDate and beforeDate
     */
    List<User> getUsersByModifiedDate(final Date beginDate, final Date beforeDate);

    /**
     * Generates the DAOGroupJoinFilter that could be used with the other DAO methods to join group information
     */
    UserDAOGroupJoinFilter generateUserDAOGroupJoinFilter(String aliasName, Collection<String> groupNames);

    /**
     * Fetches the list of users for the user IDs.
     *
     * @param userIDs list of user IDs to retrieve users for.
     * @return the users.
     */
    List<User> getUsersByIDs(Collection<Long> userIDs);
}
