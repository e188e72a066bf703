package biz.brarorex.pcng.service.impl;

import com.papercut.server.lang.service.TransactionHelper;

import javax.annotation.Nullable;

/**
 * Simple implementation of the TransactionHelper API that runs the given work directly, without
 * any transaction wrapper.
 */
public class TransactionHelperImpl implements TransactionHelper {

  /**
   * No transaction is begun or committed. Work runs immediately on the caller's thread and
   * exceptions propagate unchanged, so "new" and "read-only" variants behave identically.
   */
  @Override
  public <T> T runInNewTransaction(TransactionHelper.InTxnRunnable<T> runnable) {
    return runnable.run();
  }

  @Override
  public void runInNewTransaction(Runnable runnable) {
    runnable.run();
  }

  @Nullable
  @Override
  public <T> T runInTransaction(TransactionHelper.InTxnRunnable<T> runnable) {
    return runnable.run();
  }

  @Override
  public void runInTransaction(Runnable runnable) {
    runnable.run();
  }
  
  @Nullable
  public <T> T runInNewReadOnlyTransaction(TransactionHelper.InTxnRunnable<T> runnable) {
    return runnable.run();
  }

  @Override
  public void runInNewReadOnlyTransaction(Runnable runnable) {
    // Simply run it now.
    runnable.run();
  }
  
}
