package com.papercut.server.lang.ext.device;

import javax.annotation.Nullable;

/**
 * An open escrow transaction. The ID from {@link #getEscrowTransactionId()} is the one passed back to
 * completeEscrowTransaction, completeCopierEscrowTransaction or cancelEscrowTransaction.
 */
public interface EscrowTransactionDetails {
    String getEscrowTransactionId();

    double getEscrowAmount();

    double getBalance();

    @Nullable
    Long getSharedAccountId();
}
