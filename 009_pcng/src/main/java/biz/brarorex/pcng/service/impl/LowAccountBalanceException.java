/*
 * A ServiceException that carries the Account whose balance was judged too low, for a catcher to
 * read back through getLowBalanceAccount. Each of the four constructors mirrors a superclass
 * constructor and stores the account.
 */
package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.domain.Account;

public class LowAccountBalanceException extends ServiceException {
    /**
     * Stored as passed in; no constructor checks it for null.
     */
    private Account _lowBalanceAccount;

    public LowAccountBalanceException(Account lowBalanceAccount) {
        super();
        _lowBalanceAccount = lowBalanceAccount;
    }

    public LowAccountBalanceException(String message, Account lowBalanceAccount) {
        super(message);
        _lowBalanceAccount = lowBalanceAccount;
    }

    public LowAccountBalanceException(String message, Throwable cause, Account lowBalanceAccount) {
        super(message, cause);
        _lowBalanceAccount = lowBalanceAccount;
    }

    public LowAccountBalanceException(Throwable cause, Account lowBalanceAccount) {
        super(cause);
        _lowBalanceAccount = lowBalanceAccount;
    }

    public Account getLowBalanceAccount() {
        return _lowBalanceAccount;
    }
}
