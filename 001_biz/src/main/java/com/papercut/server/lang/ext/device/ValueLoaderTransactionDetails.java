package com.papercut.server.lang.ext.device;

/**
 * An open value loader transaction. {@link #getTransactionId()} supplies the ID passed to
 * completeValueLoaderTransaction.
 */
public interface ValueLoaderTransactionDetails {
    String getTransactionId();

    double getStartingBalance();

    String getErrorDescription();
}
