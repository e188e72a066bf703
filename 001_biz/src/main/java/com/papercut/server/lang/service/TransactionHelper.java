package com.papercut.server.lang.service;

import javax.annotation.Nullable;

/**
 * The new-transaction variants suspend the outer transaction, so their commit or rollback does not
 * depend on the caller's. The other variants join the current transaction.
 */
public interface TransactionHelper {
    
    /**
     * A unit of work whose result, which may be null, is passed back by the runner methods.
     */
    public static interface InTxnRunnable<T> {
        @Nullable
        public T run();
    }
    
    /**
     * Runs the given task in a new transaction, suspending any previously 
     * running outer transactions.
     * @param runnable The actual task to run.
     * @return The result of the task.
     */
    @Nullable
    public <T> T runInNewTransaction( final InTxnRunnable<T> runnable );
    
    /**
     * Runs the given no-result task in a new transaction, suspending any 
     * previously running outer transactions.
     */
    public void runInNewTransaction( final Runnable runnable );
    
    
    /**
     * Runs the given task in the current transaction, or creates a new 
     * transaction if necessary.
     * @param runnable The actual task to run.
     * @return The result of the task.
     */
    @Nullable
    public <T> T runInTransaction( final InTxnRunnable<T> runnable );
    
    /**
     * Runs the given no-result task in the current transaction, or creates a 
     * new transaction if necessary.
     * @param runnable The actual task to run.
     */
    public void runInTransaction( final Runnable runnable );

    /**
     * Runs the given no-result task in a new read-only transaction, suspending any
     * previously running outer transactions.
     */
    public void runInNewReadOnlyTransaction( final Runnable runnable );
}
