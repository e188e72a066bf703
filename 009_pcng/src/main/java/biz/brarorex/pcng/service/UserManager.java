/*
 * Defines the user service contract: creating, renaming, saving and deleting users, and looking
 * them up by name, id, card number or full name. It also covers paged listings and balance report
 * rows, group membership, syncing with an external account, credit transfers and per-user print
 * settings. The paged queries share one shape: a filter, firstResult, maxResults, a sort field and
 * a direction. Creation results use an enum declared in UserManagerImpl, while transfer results
 * use the nested TransferRequestResponse constants.
 */
package biz.brarorex.pcng.service;

import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.AccountTypeEnum;
import biz.brarorex.pcng.domain.BasicUserDetails;
import biz.brarorex.pcng.domain.BasicUserDetailsFromDB;
import biz.brarorex.pcng.domain.Group;
import biz.brarorex.pcng.domain.PrintAccountSelectionMode;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.UserBalanceReportFilter;
import biz.brarorex.pcng.domain.UserListFilter;
import biz.brarorex.pcng.domain.UserUpdateTemplate;
import biz.brarorex.pcng.service.impl.UserManagerImpl;
import biz.brarorex.pcng.util.Attributes;
import biz.brarorex.pcng.util.ErrorRecorder;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public interface UserManager {

    /**
     * Create a new user without any groups or credit.
     */
    long createNewUserWithoutGroupsOrInitialCredit(BasicUserDetails userDetails);

    /**
     * Takes a user id of the long type that createNewUserWithoutGroupsOrInitialCredit returns, so
     * the two calls can be chained for a freshly created user.
     */
    void applyInitialUserSettingsTxn(long newuserid);

    /**
     * Rows come back as Object arrays rather than User entities, so callers must rely on the
     * column order the implementation builds. firstResult and maxResults page the result, and
     * sortByField with ascending sets the order.
     */
    List<Object[]> getUsersWithAccountInfo(UserListFilter filter, int firstResult, int maxResults, String sortByField,
                                           boolean ascending);

    /**
     * Works like the user listing but returns balance report rows, further narrowed to the account
     * types in the given list.
     */
    List<Object[]> getUserBalanceReportData(UserBalanceReportFilter filter, List<AccountTypeEnum> accountTypesToInclude,
                                            int firstResult, int maxResults, String sortByField, boolean ascending);

    List<User> getUserList(UserListFilter filter, int firstResult, int maxResults,
                           String sortByField, boolean ascending);

    /**
     * @return The list of users who have the advanced client enabled.
     */
    List<User> getUsersWithAdvancedClientEnabled();

    /**
     * Takes the same filter type as getUsersWithAccountInfo, so the two can be paired to show one
     * page and the total count behind it.
     */
    int countUsersWithAccount(UserListFilter filter);

    /**
     * Returns true if this card number was not already assigned to any user who's different to that provided.
     */
    boolean isCardNumberUnique(String cardNumber, String userName);

    /**
     * The return type is void, so problems during the sync can only reach the caller through the
     * passed ErrorRecorder.
     */
    void syncUserWithExtAccount(String userName, ErrorRecorder errorRecorder);

    void updateExtUserAccount(User user, Account account);

    List<User> getAllUsers();

    List<BasicUserDetailsFromDB> getAllUsersBasicDetails();

    List<String> getAllUserNames();

    List<String> getAllInternalUserNames();

    List<String> getUserNames(int firstResult, int maxResults);

    User getUser(String userName);

    List<User> getUsersWithFullName(String fullName);

    User getUserByCardNumber(String cardNumber);

    Attributes getUserAttributes(String userName);

    boolean userExists(String userName);

    /**
     * Attempt to create a user if it doesn't already exist.
     *
     * @return The result of the creation.
     */
    UserManagerImpl.UserCreationEnum createUserIfRequired(String userName);

    /**
     * Attempt to create a user if it doesn't already exist.
     *
     * @param sendUserNotifications If true then notify the user of their new account as configured.
     * @return The result of the creation.
     */
    UserManagerImpl.UserCreationEnum createUserIfRequired(String userName, boolean sendUserNotifications);

    /**
     * Directly create a new internal user account with the given user name and full name.
     */
    UserManagerImpl.UserCreationEnum createInternalUser(String userName, String fullName);

    UserManagerImpl.UserCreationEnum createInternalUserForBatchImport(String userName, String fullName);

    User getUserById(long id);

    /**
     * Set the username to be the new value.
     */
    void renameUser(String oldUserName, String newUserName);

    void deleteUser(String userName);

    void deleteUser(User user);

    void saveUser(User user);

    String normaliseNetworkUsername(String networkUserName);

    String aliasToUsername(final String alias);

    void flushAndClearSession();

    List<User> getGroupMembers(Group group);

    boolean isUserMemberOfGroup(User user, String groupName);

    /**
     * Outcomes such as insufficient credit, an unknown user, a transfer to self or a disallowed
     * group come back as a TransferRequestResponse constant rather than being thrown. The amount
     * is passed as a double.
     */
    biz.brarorex.pcng.service.UserManager.TransferRequestResponse transfer(String fromUser, String toUser, double amount,
                                                                           String description);

    void changePrintAccountSelectionSettings(User user, PrintAccountSelectionMode printAccountSelectionMode);

    /**
     * Each setting is a boxed type, so any of these arguments may be passed as null.
     */
    void changePrinterOverrideSettings(User user, Boolean forcedDuplexPrinting, Boolean forcedMonochromePrinting,
                                       Boolean forcedBlockColorPrinting, Boolean forcedPaperSizeA4, Integer copiesLimit);

    void updateSettingsTxn(String originalUserName, String updatedUserName, UserUpdateTemplate updateTemplate);

    /**
     * Typesafe enum built on the commons-lang Enum class. Each constant registers its name with
     * the superclass when it is constructed, so the instances are shared singletons that can be
     * compared by identity and looked up by name.
     */
    class TransferRequestResponse extends org.apache.commons.lang.enums.Enum {
        public static final biz.brarorex.pcng.service.UserManager.TransferRequestResponse SUCCESS = new biz.brarorex.pcng.service.UserManager.TransferRequestResponse("SUCCESS");
        public static final biz.brarorex.pcng.service.UserManager.TransferRequestResponse INSUFFICIENT_CREDIT = new biz.brarorex.pcng.service.UserManager.TransferRequestResponse("INSUFFICIENT_CREDIT");
        public static final biz.brarorex.pcng.service.UserManager.TransferRequestResponse UNKNOWN_USER = new biz.brarorex.pcng.service.UserManager.TransferRequestResponse("UNKNOWN_USER");
        public static final biz.brarorex.pcng.service.UserManager.TransferRequestResponse INVALID_AMOUNT = new biz.brarorex.pcng.service.UserManager.TransferRequestResponse("INVALID_AMOUNT");
        public static final biz.brarorex.pcng.service.UserManager.TransferRequestResponse TRANSFER_TO_SELF = new biz.brarorex.pcng.service.UserManager.TransferRequestResponse("TRANSFER_TO_SELF");
        public static final biz.brarorex.pcng.service.UserManager.TransferRequestResponse DISALLOWED_GROUP = new biz.brarorex.pcng.service.UserManager.TransferRequestResponse("DISALLOWED_GROUP");

        /**
         * Protected, so new constants can only be created here or in a subclass. The super call is
         * what registers the name.
         */
        protected TransferRequestResponse(String s) {
            super(s);
        }

        /**
         * Looks up a constant by its exact name among those registered for this class; for
         * example, getEnum("SUCCESS") yields SUCCESS. commons-lang returns null when no constant
         * has the given name.
         */
        public static biz.brarorex.pcng.service.UserManager.TransferRequestResponse getEnum(String enumString) {
            return (biz.brarorex.pcng.service.UserManager.TransferRequestResponse) getEnum(biz.brarorex.pcng.service.UserManager.TransferRequestResponse.class,
                    enumString);
        }

        /**
         * Maps each constant's name to the constant, covering the six declared above.
         */
        public static Map<String, biz.brarorex.pcng.service.UserManager.TransferRequestResponse> getEnumMap() {
            return getEnumMap(biz.brarorex.pcng.service.UserManager.TransferRequestResponse.class);
        }

        /**
         * Returns the constants in the order they were created, which is their declaration order.
         */
        public static List<biz.brarorex.pcng.service.UserManager.TransferRequestResponse> getEnumList() {
            return getEnumList(biz.brarorex.pcng.service.UserManager.TransferRequestResponse.class);
        }

        public static Iterator<biz.brarorex.pcng.service.UserManager.TransferRequestResponse> iterator() {
            return iterator(biz.brarorex.pcng.service.UserManager.TransferRequestResponse.class);
        }
    }
}
