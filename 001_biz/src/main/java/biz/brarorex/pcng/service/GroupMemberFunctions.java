package biz.brarorex.pcng.service;

import biz.brarorex.pcng.domain.AccountTransactionType;
import biz.brarorex.pcng.domain.AccountTypeEnum;
import biz.brarorex.pcng.domain.Group;
import biz.brarorex.pcng.domain.GroupMemberFilter;
import biz.brarorex.pcng.domain.UserUpdateTemplate;
import biz.brarorex.pcng.util.TaskStatus;

import java.util.List;

/**
 * Functionality for managing group members
 */
public interface GroupMemberFunctions {

    /**
     * <p>Perform the given groupMember-oriented update operation on a set of group members.</p>
     *
     * @param progress callback for progress
     * @param filter filter selecting the group members to update
     * @param accountType account type to update
     * @param description field replacement (null to not replace)
     * @param otherAccounts list of other accounts
     * @param amount amount to add or remove
     * @param adjustWithinAmountRequested true = adjust the balance only with the value requested,
     *                                    false allows setting it to the value requested
     * @param limitAmount limit to apply
     * @param applyLimitAmountToProrateFilter if true the provided limit is applied only to prorated members
     * @param transactionType transaction type for "Update balance" actions
     * @param transactionNotes notes for "Update balance" actions
     * @param template user update template
     * @param performaProration if true prorate the given amount
     */
    void bulkOperations(TaskStatus progress,
                        GroupMemberFilter filter,
                        AccountTypeEnum accountType,
                        String description,
                        List<String> otherAccounts,
                        Double amount,
                        boolean adjustWithinAmountRequested,
                        Double limitAmount,
                        boolean applyLimitAmountToProrateFilter,
                        AccountTransactionType transactionType,
                        String transactionNotes,
                        UserUpdateTemplate template,
                        boolean performaProration);

    /**
     * Adjust the account balance by the given amount.
     *
     * @param progress          monitor
     * @param groupMemberFilter member filter
     * @param accountType       account type
     * @param amount            amount
     * @param transactionType   transaction type
     * @param notes             audit notes
     * @return boolean
     */
    boolean adjustBalance(TaskStatus progress,
                          Group groupMemberFilter,
                          AccountTypeEnum accountType,
                          double amount,
                          AccountTransactionType transactionType,
                          String notes);

    /**
     * Adds credit up to limit.
     *
     * @param progress          monitor
     * @param groupMemberFilter member filter
     * @param accountType       account type
     * @param amount            amount
     * @param transactionType   transaction type
     * @param limit             limit
     * @param notes audit notes
     * @return boolean
     */
    boolean addCreditUpToLimit(TaskStatus progress,
                               Group groupMemberFilter,
                               AccountTypeEnum accountType,
                               double amount,
                               AccountTransactionType transactionType,
                               double limit,
                               String notes);

    /**
     * Reset the account balance
     *
     * @param progress          monitor
     * @param groupMemberFilter member filter
     * @param accountType       account type
     * @param amount            amount
     * @param transactionType   transaction type
     * @param notes             audit notes
     * @param copyOnly set to true if amount provided is just a template (copy) of the value to set. false to set the amount directly
     * @return boolean
     */
    boolean setBalance(TaskStatus progress,
                       Group groupMemberFilter,
                       AccountTypeEnum accountType,
                       double amount,
                       AccountTransactionType transactionType,
                       String notes,
                       boolean copyOnly);


    /**
     * Delete the usernames that match the groupMemberFilter
     *
     * @param progress          - callback for progress
     * @param filter            - filter to prevent deletes outside of the filter
     * @param accountType       - account type
     * @param usernamesToDelete - the usernames to delete
     * @return true if delete completed
     */
    boolean delete(TaskStatus progress,
                   GroupMemberFilter filter,
                   AccountTypeEnum accountType,
                   List<String> usernamesToDelete);
}
