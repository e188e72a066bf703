package com.papercut.server.lang.ext.device;

import javax.annotation.Nullable;

/**
 * Device user details: account selection options, balance and restrictions.
 */
public final class UserDetails extends BasicUserDetails {
    private final AccountSelectionOptions _accountSelectionOptions;
    private final double _balance;
    private final double _externalBalance;
    private final boolean _restricted;
    private final double _costMultiplier;
    private final boolean _hasScanActions;

    public UserDetails(@Nullable String fullName, @Nullable String emailAddress, AccountSelectionOptions options,
            double balance, double externalBalance, boolean restricted, double costMultiplier,
            @Nullable String homeDirectory, boolean hasScanActions) {
        super(fullName, emailAddress, homeDirectory);
        _accountSelectionOptions = options;
        _balance = balance;
        _externalBalance = externalBalance;
        _restricted = restricted;
        _costMultiplier = costMultiplier;
        _hasScanActions = hasScanActions;
    }

    public AccountSelectionOptions getAccountSelectionOptions() {
        return _accountSelectionOptions;
    }

    /**
     * @return personal account balance.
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

    public boolean isRestricted() {
        return _restricted;
    }

    public double getCostMultiplier() {
        return _costMultiplier;
    }

    /**
     * @return true if the user has integrated scan actions available.
     */
    public boolean hasScanActions() {
        return _hasScanActions;
    }
}
