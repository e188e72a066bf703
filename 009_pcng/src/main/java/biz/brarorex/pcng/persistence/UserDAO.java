/*
 * Declares the persistence operations for users. Single users are looked up by name, id or card
 * number, and lists by full name or by attribute value. Paged and sorted lists take a
 * UserListFilter or UserBalanceReportFilter together with a list of account types. The name lists,
 * card-number uniqueness check, save and delete round out the set.
 */
package biz.brarorex.pcng.persistence;

import biz.brarorex.pcng.domain.AccountTypeEnum;
import biz.brarorex.pcng.domain.BasicUserDetailsFromDB;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.UserBalanceReportFilter;
import biz.brarorex.pcng.domain.UserListFilter;

import java.util.List;

public interface UserDAO extends DAO {

    public abstract User getUser(String userName);

    public abstract List<User> getUsersWithFullName(String fullName);

    public abstract boolean userExists(String userName);

    public abstract User getUserById(long userId);
    
    public abstract User getUserByCardNumber(String cardNumber);
    
   
    /**
     * Returns untyped Object array rows instead of User entities, paged by startIndex and
     * maxResults and ordered by sortField in the given direction.
     */
    public abstract List<Object []> getUsersWithAccountInfo(final UserListFilter userListFilter,  
                final List<AccountTypeEnum> accountTypes, int startIndex, int maxResults, String sortField, boolean orderDecending);
 
    public abstract List<Object []> getUserBalanceReportData(final UserBalanceReportFilter filter, final List<AccountTypeEnum> accountTypes,
                                                    int startIndex, int maxResults, String sortField, boolean orderDecending);

    /**
     * Takes the same filter and account types as getUsersWithAccountInfo, so a caller can pair the
     * total with one page of those rows.
     */
    public abstract int getUsersWithAccountInfoCount(final UserListFilter userListFilter, 
                final List<AccountTypeEnum> accountTypes);
    
    public abstract List<User> getUserList(final UserListFilter userListFilter, 
                final List<AccountTypeEnum> accountTypes, int startIndex, int maxResults, String sortField, boolean orderDecending);

    public abstract List<User> getUsersWithAttribute(String attributeFullyQualifiedName, String attributeValue); 
    
    public abstract List<String> getAllUserNames();

    public abstract List<String> getAllInternalUserNames();
    
    public abstract List<String> getUserNames(int startRow, int maxRows);

    public abstract boolean isCardNumberUnique(String cardNumber, String userNameToExclude);

    public abstract void saveUser(User user);

    public abstract void deleteUser(User user);

    public abstract List<User> getAllUsers();

    public abstract List<BasicUserDetailsFromDB> getAllUsersBasicDetails();
}
