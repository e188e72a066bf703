/*
 * Declares bulk balance and membership operations over a group's members. Each one takes a
 * TaskStatus that follows the run. The balance methods take a transaction type and a comment for
 * the resulting records and return a boolean outcome. bulkOperations picks its action from an
 * operation string.
 */
package biz.brarorex.pcng.service;

import biz.brarorex.pcng.domain.AccountTransactionType;
import biz.brarorex.pcng.domain.AccountTypeEnum;
import biz.brarorex.pcng.domain.Group;
import biz.brarorex.pcng.domain.GroupMemberFilter;
import biz.brarorex.pcng.domain.UserUpdateTemplate;
import biz.brarorex.pcng.util.TaskStatus;

import java.util.List;

public interface GroupMemberFunctions
{

    void bulkOperations(TaskStatus taskStatus, GroupMemberFilter gmFilter, AccountTypeEnum accType,
                        String operation, List<String> allUsers, Double startBalance, boolean autoCreate,
                        Double autoCreateBalance, boolean enableBalanceProtection, AccountTransactionType aTransactionType,
                        String aTransactionComment, UserUpdateTemplate aTemplate);

    boolean adjustBalance(TaskStatus taskStatus, Group group, AccountTypeEnum accountType,
                          double amountToAdd, AccountTransactionType aTransactionType, String aTransactionComment);

    /**
     * Carries an upper limit alongside the amount to add, which adjustBalance does not.
     */
    boolean addCreditUpToLimit(TaskStatus taskStatus, Group group, AccountTypeEnum accountType,
                               double amountToAdd, AccountTransactionType aTransactionType, double upToLimitValue,
                               String transactionComment);

    /**
     * enableBalanceProtection is passed here and to bulkOperations, but not to adjustBalance or
     * addCreditUpToLimit.
     */
    boolean setBalance(TaskStatus taskStatus, Group group, AccountTypeEnum accountType,
                       double newBalance, AccountTransactionType aTransactionType,
                       String transactionComment, boolean enableBalanceProtection);

    boolean delete(TaskStatus taskStatus, GroupMemberFilter filter, AccountTypeEnum accType,
                   List<String> selectedUserIds);

}
