package biz.brarorex.pcng.service;

import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.AccountTypeEnum;
import biz.brarorex.pcng.domain.Attributes;
import biz.brarorex.pcng.domain.BasicUserDetails;
import biz.brarorex.pcng.domain.BasicUserDetailsFromDB;
import biz.brarorex.pcng.domain.DeletedUserReportFilter;
import biz.brarorex.pcng.domain.Group;
import biz.brarorex.pcng.domain.PrintAccountSelectionMode;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.UserAttribute;
import biz.brarorex.pcng.domain.UserBalanceReportFilter;
import biz.brarorex.pcng.domain.UserDetails;
import biz.brarorex.pcng.domain.UserEmailAddress;
import biz.brarorex.pcng.domain.UserEmailFilter;
import biz.brarorex.pcng.domain.UserFieldHistory;
import biz.brarorex.pcng.domain.UserFieldType;
import biz.brarorex.pcng.domain.UserListFilter;
import biz.brarorex.pcng.domain.UserUpdateTemplate;
import biz.brarorex.pcng.persistence.UserDAOGroupJoinFilter;
import biz.brarorex.pcng.service.impl.UserManagerImpl;
import biz.brarorex.pcng.util.TaskStatus;

import com.google.common.annotations.VisibleForTesting;
import com.papercut.server.lang.service.ServiceException;

import java.time.Instant;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Manager class to handle most user related operations.
 *
 *
 * @see biz.brarorex.pcng.domain.User
 */
public interface UserManager extends com.papercut.server.lang.service.UserManager {

	/*
	 * If "user-source.reinstate-deleted-users" is true the deleted user is
	 * re-inserted. If "user-source.reinstate-deleted-users" is false a new user
	 * with the current user ID will be added - overriding the constraint.
	 */
	String USER_SOURCE_REINSTATE_DELETED_USERS = "user-source.reinstate-deleted-users";

	/**
	 * The user id for the user "admin".
	 * Note that the real 'admin' account is stored in the user_system table rather
	 * than the user table
	 */
	long BUILTIN_ADMIN_USER_ID = -1L;

	/**
	 * Create a new user entity in the database without assigning any groups or
	 * initial user credit.
	 *
	 */
	long createNewUserWithoutGroupsOrInitialCredit(BasicUserDetails userInfo);

	void applyInitialUserSettingsTxn(long userID);

	/**
	 * Rows are untyped arrays, so the column order is a contract with every caller. Results are
	 * paged by offset and limit, and a null sortField is allowed.
	 */
	List<Object[]> getUsersWithAccountInfo(UserListFilter filter, int offset, int limit, @Nullable String sortField, boolean sortAscending);

	/**
	 * Same paging and sorting as the overload above, plus a distinctUsernames flag.
	 */
	List<Object[]> getUsersWithAccountInfo(
		UserListFilter filter,
		int offset,
		int limit,
		@Nullable String sortField,
		boolean sortAscending,
		boolean distinctUsernames
	);

	/**
	 * Uses the same paging and nullable sort field as the active-user queries, but for deleted
	 * users.
	 */
	List<Object[]> getDeletedUsers(DeletedUserReportFilter filter, int offset, int limit, @Nullable String sortField, boolean sortAscending);

	/**
	 * Unlike the other paged queries, sortField is not marked nullable here.
	 */
	List<Object[]> getUserBalanceReportData(
		UserBalanceReportFilter filter,
		List<AccountTypeEnum> accountTypes,
		int offset,
		int limit,
		final String sortField,
		final boolean sortAscending
	);

	/**
	 * Returns all valid users based on the given filter.
	 *
	 * @param filter Filter conditions.
	 * @param offset Start offset.
	 * @param limit Maximum number of users to return.
	 * @param sortField User field to use for sorting.
	 * @param sortAscending Ascending or descending order.
	 *
	 * @return List of users.
	 */
	List<User> getUserList(UserListFilter filter, int offset, int limit, @Nullable String sortField, boolean sortAscending);

	/**
	 * Returns all user details of every valid user based on the given filter.
	 *
	 * @param filter Filter conditions.
	 * @param offset Start offset.
	 * @param limit Maximum number of users to return.
	 * @param sortField User field to use for sorting.
	 * @param sortAscending Ascending or descending order.
	 *
	 * @return List of user details.
	 */
	List<UserDetails> getUserDetailsList(UserListFilter filter, int offset, int limit, @Nullable String sortField, boolean sortAscending);

	/**
	 * Returns all valid users that have advanced client enabled.
	 *
	 * @return List of users.
	 */
	List<User> getUsersWithAdvancedClientEnabled();

	/**
	 * Returns how many valid users match the filter.
	 *
	 * @param filter Filter conditions.
	 *
	 * @return Users count.
	 */
	int countUsersWithAccount(@Nullable UserListFilter filter);

	/**
	 * Check to see if the card number already exists as valid Id number.
	 * <p>
	 * Note: If card number is blank, it is ignored.
	 * Note: Check is <strong>not</strong> case sensitive. It also ignores
	 * leading and trailing whitespace.
	 *
	 * @param cardIDNumber
	 * @param userName
	 * @return true if it is unique
	 */
	boolean isCardNumberUnique(String cardIDNumber, String userName);

	/**
	 * Random ID Generator.
	 * <p>
	 * Note: This method does not check to see if generated ID is unique
	 *
	 * @param iMinimum rule of the minimum number of digits to generate
	 * @return String of the generated ID
	 */
	String generateUniqueCardIDNumber(int iMinimum);

	/**
	 * Send an email to the user informing them about the card number rename.
	 *
	 * @param userName
	 *
	 * @param cardNumber
	 */
	void sendCardIDUpdateEmailNotification(@Nullable String userName, String cardNumber);

	/**
	 * Check if an email is already valid.
	 *
	 * @param email email or null/empty string.
	 * @param ExcludedUserName can be null. It not null, it excludes it from the lookup.
	 * @return true if it is valid or empty/null.
	 *              false only if email is taken.
	 */
	boolean isEmailUnique(String email, String ExcludedUserName);

	/**
	 * IllegalArgumentException is unchecked, so this throws clause documents the failure but does
	 * not force callers to handle it.
	 */
	void setPrimaryEmail(String username, String email) throws IllegalArgumentException;


	List<UserEmailAddress> getEmails(UserEmailFilter filter);

	/**
	 * Declares the checked ServiceException, so every caller must handle or rethrow it.
	 */
	AddEmailResponse addSecondaryEmail(String userName, String email) throws ServiceException;

	/**
	 * Only the unchecked IllegalArgumentException is declared here, so callers are not forced to
	 * catch anything, unlike addSecondaryEmail.
	 */
	AddEmailResponse addSecondaryEmailForSelfAssociation(String userName, String email)
			throws IllegalArgumentException;

	/**
	 * Deletes every secondary email that matches the filter, so a broad filter removes many
	 * addresses at once.
	 */
	void deleteSecondaryEmails(UserEmailFilter filter);

	List<BasicUserDetailsFromDB> getAllUsersBasicDetails();

	/**
	 * Get all valid user names.
	 * @return List of user names.
     */
	List<String> getAllUserNames();

	/**
	 * Get all internal user names.
	 * @return List of user names.
	 */
	List<String> getAllInternalUserNames();

	/**
	 * Get all valid user names.
	 *
	 * @param offset
	 * @param limit
	 * @return List of user names.
	 */
	List<String> getUserNames(int offset, int limit);

	/**
	 * How many all valid users are there.
	 *
	 * @return User count.
	 */
	int getTotalUsers();

    /**
     * Get user by its unique identifier.
     *
     * @param userName - Username
     *
     * @return {@link User} or null.
     */
	@Nullable
    @Override
	User getUser(@Nullable String userName);

	/**
	 * The argument may be null. Results come back as a Set, so duplicate usernames are collapsed.
	 */
	Set<String> getReleaseOnBehalfUsernames(@Nullable String getOnBehalfOf);

	/**
	 * Get the user id from the user name or returns an empty Optional if no such user exists.
	 *
	 * @param userName
	 * @return Optional id of User
	 */
	Optional<Long> getUserIdFromUserName(@Nullable final String userName);

	/**
	 * Returns an empty Optional rather than null when there is no match, mirroring
	 * getUserIdFromUserName.
	 */
	Optional<String> getUserNameFromUserId(final long userId);

	/**
	 * Get all valid users with the specified full name.
	 *
	 * @param fullName the user's full name.
	 * @return a list of {@link User} with the specified full name.
     */
	@Nullable
	List<User> getUsersWithFullName(String fullName);

	/**
	 * Get valid user associated with the specified card number/id.
	 *
	 * @param cardIDNumber The card number/id.
	 * @return The found user.
	 */
	@Nullable
	User getUserByCardNumber(String cardIDNumber);

	/**
	 * Get user associated with the specified email.
	 *
	 * @param email address
	 * @return User with specified email address or null.
	 */
	@Nullable
	User getUserByEmail(String email);

	/**
	 * May return null, so callers must check the result before reading attributes.
	 */
	@Nullable
	Attributes<UserAttribute> getUserAttributes(String userName);

	/**
	 * Create the user.
	 * Only do not store the user with any attributes in a DB!
	 * @param userName The user name
	 * @param autoCreate False if the created user can be set deleted.
	 * @return UserCreationEnum
	 */
	UserManagerImpl.UserCreationEnum createUserIfRequired(String userName, boolean autoCreate);

	/**
	 * Create the internal user
	 * @param userName The user name
	 * @return UserCreationEnum
	 */
	UserManagerImpl.UserCreationEnum createInternalUser(String userName, @Nullable String password);

	/**
	 * Create the internal user and add an white spaces to empty password field
	 * @param userName The user name
	 * @return UserCreationEnum
	 */
	UserManagerImpl.UserCreationEnum createInternalUserForBatchImport(String userName, String password);

	/**
	 * Gets the specified {@link User} by their unique Id.
	 *
	 * @param userId the users unique Id.
	 * @return {@link User} found.
	 */
	@Nullable
	User getUserById(long userId);

	List<User> getUsersByIds(Collection<Long> userIds);

	/**
	 * Renames the current user to the specified user name.
	 *
	 * @param currentUserName the current user name of the user to rename.
	 * @param newUserName the new user name.
	 */
	void renameUser(String currentUserName, String newUserName); // TODO: rename to moveUser?!?!

	/**
	 * Deletes by user name; the overload below deletes by numeric id.
	 */
	void deleteUser(String username);

	void deleteUser(long userId);

	/**
	 * Undelete a user that has been deleted previously using {@link #deleteUser(String)}.
	 *
	 * @param username the user name of the user to undelete.
	 * @return true if undeleting the user was successful, otherwise false.
	 */
	boolean undeleteUser(final String username);

	/**
	 * Update an existing user maintaining their user balance.
	 *
	 * @param user
	 */
	void saveUser(User user);

	/**
	 * @return {@code true} if the username is valid and unique.
	 */
	boolean isUserNameUnique(String userNameValue, String userNameToExcludeValue);

	/**
	 * Gets the specified {@link User} by their secondary user name.
	 *
	 * <p>
	 * Note that any deleted users that match the secondary user name will <emphasis>NOT</emphasis> be included in
	 * the search.
	 * </p>
	 *
	 * @param secondaryUserName User's secondary user name.
	 * @return {@link User} found or null.
	 */
	@Nullable
	User getUserBySecondaryUserName(@Nullable String secondaryUserName);

	/**
	 * Lookup atuser using the external user database encoded user name,
	 * AKA the floodgates user name
	 * @param externalUserName
	 * @return the user if set, else null
	 */
	@Nullable
	User getUserByExternalUserName(final String externalUserName);

	/**
	 * Lookup a user using the secondary external user database encoded user name,
	 * AKA our floodgates user name
	 * @param secondaryExternalUserName
	 * @return the user if set, else null
	 */
	@Nullable
	User getUserBySecondaryExternalUserName(final String secondaryExternalUserName);

	/**
	 * Given an alias try to lookup the user id
	 * @param alias
	 * @return The user id if it can be resolved otherwise 'null'
	 */
	@Nullable
	String aliasToUsername(@Nullable String alias);

	void flushAndClearSession();

	void clearSession();

	/**
	 * @param group group for which to get members.
	 *
	 * @return list of group members belonging to the specified group.
	 */
	List<User> getGroupMembers(Group group);

	boolean isUserMemberOfGroup(User user, String groupName);

	/**
	 * The outcome is reported as a TransferRequestResponse value rather than by throwing, so
	 * callers must check for values other than SUCCESS.
	 */
	TransferRequestResponse transfer(String userName, String targetUserName, double amount, String msg);

	void changePrintAccountSelectionSettings(User user, PrintAccountSelectionMode printAccountSelectionModeEnum);

	// TODO make the builder noddy code easier
	void changePrinterOverrideSettings(
		User user,
		@Nullable Boolean overriddenPrinterRoutingAllowed,
		@Nullable Boolean overriddenPrintCopierLimitOptionsAllowed,
		@Nullable Boolean overriddenUserDisabled,
		@Nullable Boolean overriddenSecurityCardOptionsAllowed,
		@Nullable Double dallyBonusAmount,
		@Nullable Boolean refundEnabled,
		@Nullable Boolean refundOptionsEnabled,
		@Nullable Boolean refundSilentModeEnabled,
		@Nullable Boolean refundToOriginatingSourceEnabled
	);

	/**
	 * Check if data in database has changed - no local cache
	 * Check the incoming user against what is in the database, PaperCut security and commit the record and settings
	 * Rebuild the cache entry for this user
	 * @param userName - the user associated with the settings in the User domain object
	 * @param credentials
	 * @param userDescription text String for description
	 */
	void updateSettingsTxn(String userName, String credentials, UserUpdateTemplate userDescription);

	/**
	 * The regex may be null.
	 */
	@Nullable
	User getUserByCardNumberWithRegex(String cardIDNumber, @Nullable String regex);

	/**
	 * oldValue may be null, for a field that had no previous value.
	 */
	void recordFieldValueChange(User user, UserFieldType fieldType, String reason, @Nullable String oldValue);

	List<UserFieldHistory> getUserFieldHistoryRecords(User user, UserFieldType fieldType);

	void saveUserFieldHistoryRecords(User user, UserFieldType fieldType, List<UserFieldHistory> userFieldHistories);

	/**
	 * A history record is identified by the user, the field type and its own id together.
	 */
	void deleteUserFieldHistoryRecord(User user, UserFieldType fieldType, long userFieldHistoryId);

	/**
	 * Passing null for the account is allowed.
	 */
	void saveRecentAccount(User user, @Nullable Account recentAccount);

	/**
	 * Maps each key to a collection, so one user can have several email addresses.
	 */
	Map<String, Collection<String>> getUserToEmailsMap();

	/**
	 * Reports its progress through the given TaskStatus.
	 */
	void clearCachedPasswords(TaskStatus taskStatus);

	/**
	 * Uses additional SQL query to database to find the user's home directory
	 */
	@Nullable
	String getUserHomeDirectory(String username);

	/**
	 * Counts only users whose session account use is at or after the given instant.
	 */
	long countActiveUsers(Instant sessionAccountUseSince);

	UserDAOGroupJoinFilter generateUserDAOGroupJoinFilter(String groupName, Collection<String> userNames);

	/**
	 * Provides access to internal operation state as necessary for testing (ie: validating caching strategies).
	 */
	@VisibleForTesting
	UserOperationState getUserOperationState();

	/**
	 * Uses the commons-lang Enum pattern: each constant registers its name with this class, and a
	 * second constant with the same name is rejected when the class loads.
	 */
	class TransferRequestResponse extends org.apache.commons.lang.enums.Enum {

		public static final TransferRequestResponse SUCCESS = new TransferRequestResponse("SUCCESS");
		public static final TransferRequestResponse INSUFFICIENT_CREDIT = new TransferRequestResponse("INSUFFICIENT_CREDIT");
		public static final TransferRequestResponse UNKNOWN_USER = new TransferRequestResponse("UNKNOWN_USER");
		public static final TransferRequestResponse INVALID_AMOUNT = new TransferRequestResponse("INVALID_AMOUNT");
		public static final TransferRequestResponse TRANSFER_TO_SELF = new TransferRequestResponse("TRANSFER_TO_SELF");
		public static final TransferRequestResponse DISALLOWED_GROUP = new TransferRequestResponse("DISALLOWED_GROUP");
		/**
		 * Keep this value fixed so serialized instances still deserialize; commons-lang resolves
		 * them back to the matching constant by name.
		 */
		private static final long serialVersionUID = -5555424684508149577L;

		/**
		 * Only subclasses may call this, because creating a new instance also registers a new
		 * name.
		 */
		protected TransferRequestResponse(final String name) {
			super(name);
		}

		/**
		 * Looks up by the exact name string and returns null for an unknown name.
		 */
		public static TransferRequestResponse getEnum(final String name) {
			return (TransferRequestResponse)getEnum(TransferRequestResponse.class, name);
		}

		public static Map<String, TransferRequestResponse> getEnumMap() {
			return getEnumMap(TransferRequestResponse.class);
		}

		/**
		 * The list follows the order in which the constants are declared above.
		 */
		public static List<TransferRequestResponse> getEnumList() {
			return getEnumList(TransferRequestResponse.class);
		}

		public static Iterator<TransferRequestResponse> iterator() {
			return iterator(TransferRequestResponse.class);
		}

	}

	/**
	 * Outcome of adding an email address; the address is nullable, so check the status before
	 * reading it.
	 */
	class AddEmailResponse {

		/**
		 * Outcome of an add-email attempt, returned as the status of an AddEmailResponse.
		 */
		public enum Status { SUCCESS, INVALID_EMAIL, EMAIL_TAKEN }

		private final Status status;
		@Nullable private final UserEmailAddress email;

		public AddEmailResponse(final Status status, @Nullable final UserEmailAddress email) {
			this.status = status;
			this.email = email;
		}

		public Status getStatus() { return status; }
		@Nullable public UserEmailAddress getEmail() { return email; }

		@Override public String toString() {
			return new ToStringBuilder(this)
				.append("email", email)
				.append("status", status)
				.toString();
		}
	}
}
