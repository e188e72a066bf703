package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.domain.Account;

import com.papercut.server.lang.service.ServiceException;

/**
 * This is a ServiceException that carries the account whose balance was too low, so callers can
 * tell which account caused the rejection.
 */
public class LowAccountBalanceException extends ServiceException
{
    /**
     * A fixed serialVersionUID keeps serialized instances compatible when the class changes.
     */
    private static final long serialVersionUID = 4491757622651603680L;

    /**
     * This may be null, because none of the constructors check their account argument.
     */
    private final Account _lowBalanceAccount;

    /**
     * Creates a new <code>LowAccountBalanceException</code> instance without
     * any detail message.
     *
     * @param lowBalanceAccount the account with a low balance
     */
    public LowAccountBalanceException(Account lowBalanceAccount)
    {
        super();
        _lowBalanceAccount = lowBalanceAccount;
    }

    /**
     * Constructs an <code>LowAccountBalanceException</code> with the specified detail message.
     *
     * @param message the detail message
     * @param lowBalanceAccount the account with a low balance
     */
    public LowAccountBalanceException(String message, Account lowBalanceAccount)
    {
        super(message);
        _lowBalanceAccount = lowBalanceAccount;
    }

    /**
     * Constructs an <code>LowAccountBalanceException</code> with the specified detail message
     * and nested exception.
     *
     * @param message the detail message
     * @param cause the root cause
     * @param lowBalanceAccount the account with a low balance
     */
    public LowAccountBalanceException(String message, Throwable cause, Account lowBalanceAccount)
    {
        super(message, cause);
        _lowBalanceAccount = lowBalanceAccount;
    }

    /**
     * Constructs an <code>LowAccountBalanceException</code> with the specified nested exception.
     *
     * @param cause the root cause
     * @param lowBalanceAccount the account with a low balance
     */
    public LowAccountBalanceException(Throwable cause, Account lowBalanceAccount)
    {
        super(cause);
        _lowBalanceAccount = lowBalanceAccount;
    }

    /**
     * @return the account with a low balance
     */
    public Account getLowBalanceAccount()
    {
        return _lowBalanceAccount;
    }
}
