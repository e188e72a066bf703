package com.papercut.server.lang.ext.device;

import biz.brarorex.pcng.util.ObjectUtils;

/**
 * The credit a user may still spend and the balance behind it. An available credit of -1 marks unrestricted credit.
 */
public final class AvailableCreditAndBalance {
    private final double _availableCredit;
    private final double _balance;
    private final double _externalBalance;

    public AvailableCreditAndBalance(double availableCredit, double balance, double externalBalance) {
        _availableCredit = availableCredit;
        _balance = balance;
        _externalBalance = externalBalance;
    }

    /**
     * @return the available credit, or -1 if the credit is unrestricted.
     */
    public double getAvailableCredit() {
        return _availableCredit;
    }

    /**
     * @return the balance: the internal plus the external balance.
     */
    public double getBalance() {
        return _balance;
    }

    /**
     * @return the part of the balance held in an external credit source.
     */
    public double getExternalBalance() {
        return _externalBalance;
    }

    public boolean isUnrestricted() {
        return _availableCredit < 0;
    }

    public boolean isRestricted() {
        return !isUnrestricted();
    }

    @Override
    public String toString() {
        return ObjectUtils.createToStringBuilder(this)
                .append("availableCredit", _availableCredit)
                .append("balance", _balance)
                .append("externalBalance", _externalBalance)
                .toString();
    }
}
