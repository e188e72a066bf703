package biz.brarorex.pcng.persistence;

import biz.brarorex.pcng.domain.AccountBalanceHistoryEntry;
import biz.brarorex.pcng.domain.AccountTransactionFilter;
import biz.brarorex.pcng.domain.AccountTransactionLog;
import biz.brarorex.pcng.domain.AccountTypeEnum;

import java.util.Date;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Data access for account transaction logs, with the filtered queries inherited from
 * FilterableDAO.
 */
public interface AccountTransactionLogDAO extends FilterableDAO<AccountTransactionLog, AccountTransactionFilter> {

    /**
     * Returns at most maxResults rows starting at firstResult; sortField may be null.
     */
    List<AccountTransactionLog> findTransactions(AccountTransactionFilter filter, int firstResult, int maxResults, @Nullable final String sortField, final boolean ascending);

    /**
     * dependentAccountTypes selects which of the user's account types are included in the history.
     */
    List<AccountBalanceHistoryEntry> getAccountBalanceHistoryForUser(long userId, List<AccountTypeEnum> dependentAccountTypes, Date date);

    /**
     * Get the transactions grouped by TransactionType (and TransactionType position)<br>
     * The returned data is in the form [TransactionType, TransactionPosition, SummaryValue] grouped by TransactionType and ordered by
     * TransactionPosition.
     *
     * @param filter the search filter
     * @return the transactions summarised.
     */
    List<Object[]> getTransactionSummaryByTransactionType(AccountTransactionFilter filter);

    /**
     * Get the transactions grouped by FullName, then TransactionType (and TransactionType position)<br>
     * The returned data is in the form [FullName, TransactionType, TransactionPosition, SummaryValue] grouped by FullName, then TransactionType
     * and ordered by TransactionPosition.
     *
     * @param filter the search filter
     * @return the transactions summarised.
     */
    List<Object[]> getTransactionSummaryByGroupByUserByTransactionType(AccountTransactionFilter filter);

    /**
     * Get the transactions grouped by ComputerName, then TransactionType (and TransactionType position)<br>
     * The returned data is in the form [ComputerName, TransactionType, TransactionPosition, SummaryValue] grouped by ComputerName, then
     * TransactionType and ordered by TransactionPosition.
     *
     * @param filter the search filter
     * @return the transactions summarised.
     */
    List<Object[]> getDeviceTransactionSummary(AccountTransactionFilter filter);

    List<AccountTransactionLog> getTransactionsForPrinterUsageCharges(long userId);
}
