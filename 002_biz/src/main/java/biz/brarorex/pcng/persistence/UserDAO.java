/*
 * Declares user persistence queries on top of the generic DAO for User. These are single-user
 * lookups by name, card number, email and other names, existence and uniqueness checks, paged and
 * sorted list and report queries, and bulk name, count and date-range queries.
 */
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

public interface UserDAO extends DAO<User> {
	/**
	 * Nullable, so callers must handle a missing user; userExists answers the same question as a
	 * boolean.
	 */
	@Nullable User getUser(String userName);

	List<User> getUsersWithFullName(String userName);

	boolean userExists(String userName);

	@Nullable User getUserByCardNumber(String cardNumber);

	@Nullable User getUserByEmail(String emailAddress);

	@Nullable User getUserBySecondaryUserName(@Nullable String userName);

	@Nullable User getUserByExternalUserName(String externalUserName, boolean exact);

	/**
	 * Takes both the proposed and the current name; isCardNumberUnique and isEmailUnique pair the
	 * candidate value with a user name the same way, and the email candidate may be null.
	 */
	boolean isUserNameUnique(String userNewName, String currentUserName);

	/**
	 * Paged and sorted: offset and limit pick the page, sortOrder may be null, and ascending sets
	 * the direction. Rows come back as Object[], and their column layout is not fixed by this
	 * interface.
	 */
	List<Object[]> getUsersWithAccountInfo(UserListFilter filter,
										   List<AccountTypeEnum> types,
										   final int offset,
										   final int limit,
										   @Nullable final String sortOrder,
										   final boolean ascending);

	/**
	 * Same as the overload above, plus a flag for the last job release time column.
	 */
	List<Object[]> getUsersWithAccountInfo(UserListFilter filter,
										   List<AccountTypeEnum> types,
										   final int offset,
										   final int limit,
										   @Nullable final String sortOrder,
										   final boolean ascending,
										   final boolean includeLastJobReleaseTimeColumn);

	List<Object[]> getDeletedUsers(@Nullable final DeletedUserReportFilter filter,
									   List<AccountTypeEnum> types,
									   final int offset,
									   final int limit,
									   @Nullable final String sortOrder,
									   final boolean ascending);

	List<Object[]> getDeletedUser(String userName,
								  final int offset,
								  final int limit,
								  @Nullable final String sortOrder,
								  final boolean ascending);

	List<Object[]> getUserBalanceReportData(@Nullable UserBalanceReportFilter filter,
											@Nullable List<AccountTypeEnum> types,
											final int offset,
											final int limit,
											@Nullable final String sortOrder,
											final boolean ascending);

	/**
	 * Takes the same filter and account types as getUsersWithAccountInfo but no paging or sort
	 * arguments; here the filter may be null.
	 */
	int getUsersWithAccountInfoCount(@Nullable UserListFilter filter,
									 List<AccountTypeEnum> types);

	List<User> getUserList(UserListFilter filter,
						   List<AccountTypeEnum> types,
						   final int offset,
						   final int limit,
						   @Nullable final String sortOrder,
						   final boolean ascending);

	List<User> getUsersWithAttribute(String attributeName, String attributeValue);

	List<String> getAllUserNames();

	List<String> getAllInternalUserNames();

	/**
	 * Pages through user names with the same offset and limit pattern.
	 */
	List<String> getUserNames(final int offset, final int limit);

	boolean isCardNumberUnique(String cardNumberNew, String userName);

	boolean isEmailUnique(@Nullable String emailAddressNew, String userName);

	List<User> getAllUsers();

	List<BasicUserDetailsFromDB> getAllUsersBasicDetails();

	int getTotalUsers();

	List<UserEmailAddress> getEmails(UserEmailFilter filter);

	/**
	 * Counts users active from the given instant.
	 */
	long countActiveUsers(Instant since);

	List<User> getUsersByModifiedDate(Date fromDate, Date toDate);

	/**
	 * Builds a group join filter from a group column and a collection of group names.
	 */
	UserDAOGroupJoinFilter generateUserDAOGroupJoinFilter(String groupColumn, Collection<String> groupNames);
}
