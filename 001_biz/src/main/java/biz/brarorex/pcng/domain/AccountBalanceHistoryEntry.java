/*
 * Record carrying one account balance snapshot: running and current balances, creation date,
 * account type and an optional transaction date.
 */
package biz.brarorex.pcng.domain;

import java.util.Date;

import javax.annotation.Nullable;

public record AccountBalanceHistoryEntry(
        long accId,
        Double runningBalance,
        Double currentBalance,
        Date createdDate,
        AccountTypeEnum accountType,
        @Nullable Date transactionDate
) {
}
