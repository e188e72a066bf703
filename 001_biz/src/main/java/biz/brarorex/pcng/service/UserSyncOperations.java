package biz.brarorex.pcng.service;

import biz.brarorex.pcng.domain.BasicUserDetailsFromDir;
import biz.brarorex.pcng.util.TaskStatus;

import java.io.BufferedReader;
import java.io.InputStream;
import java.util.List;

import javax.annotation.Nullable;

/**
 * operations for synchronizing user.
 *
 *
 */
public interface UserSyncOperations {

	/**
	 * Sync all user information from the authentication system
	 *
	 * @param updateExisting - if true, update existing users
	 * @param deleteMissing - if true, delete users missing from the auth. source
	 * @param status - optional task status object (show progress to the user).
	 *
	 * @return List of created users
	 */
	List<Long> syncUsers(boolean updateExisting, boolean deleteMissing, @Nullable TaskStatus status);

	/**
	 * @return
	 * True is the user source supports syncing of group membership
	 * False otherwise
	 */
	boolean canSyncGroups();

	/**
	 * Optionally sync group info with ActiveDirectory
	 *
	 * @param groupname - the group to sync
	 * @param status - optional task status object (show progress to the user).
	 */
	void syncGroup(String groupname, @Nullable TaskStatus status);

	/**
	 * Get all users (usernames and email address) from the user directory
	 *
	 * @param status - optional task status object (show progress to the user).
	 *
	 * @return list of users from user directory
	 */
	List<BasicUserDetailsFromDir> getAllUsersFromUserDirectory(@Nullable TaskStatus status);

	/**
	 * Process batch user import file.
	 * If the user is not known to the application an (internal) new user will be created
	 * (overriding any group and voucher initialization).
	 *
	 * @param fileName the full name of the batch file.
	 * @param updateExisting set to true to update existing users.
	 * @param useCardIDAsPinIfBlank set to true to enable using the cardID as the PIN is PIN is empty or null.
	 * @param status set to true to enable maintaining status.
	 * @param encodePin set to true to encode the PIN.
	 */
	void processBatchInternalUserImportFile(String fileName, boolean updateExisting, boolean useCardIDAsPinIfBlank, @Nullable TaskStatus status, boolean encodePin);

	/**
	 * Process batch user import file.
	 *
	 * @param filename the full name of the batch file.
	 * @param includeNulls set to true to permitting importing null values.
	 * @param status set to true to enable maintaining status.
	 */
	void processBatchUserCardIDImportFile(String filename, boolean includeNulls, @Nullable TaskStatus status);

	/**
	 * Process batch user import file for users which are created in the authentication source.
	 *
	 * @param filename the full name of the batch file.
	 * @param includeNulls set to true to permitting importing null values.
	 * @param status set to true to enable maintaining status.
     * @param updateExistingAccounts true if existing accounts should be updated.
	 */
	void processBatchUserDataImportFile(String filename, boolean includeNulls, @Nullable TaskStatus status, Boolean updateExistingAccounts);

	/**
	 * Process batch user import file for users which are created in the authentication source.
	 *
	 * @param bufferedReader input stream from CSV file
	 * @param includeNulls set to true to permitting importing null values.
	 * @param status set to true to enable maintaining status.
	 */
	void processBatchUserDataImportFile(BufferedReader bufferedReader, boolean includeNulls, @Nullable TaskStatus status);


	/**
	 * Process user quota MDB file
	 *
	 * @param input InputStream
	 * @param includeNulls set to true to permitting importing null values.
	 * @param status set to true to enable maintaining status.
     */
	void importQuotaMdbFile(InputStream input, boolean includeNulls, @Nullable TaskStatus status);
}
