/*
 * Carries a device user's account choice on the event bus: the chosen shared account with the
 * credit, unrestricted, comment and invoiced values given at construction, none of which change
 * afterwards.
 */
package com.papercut.device.web.event;

import com.papercut.server.lang.ext.device.SharedAccount;

import javax.annotation.Nullable;

/**
 * Posted when the user of a device has selected the account to charge.
 */
public class AccountSelectedEvent extends CommonDeviceEvent {

    private static final long serialVersionUID = 1L;

    /**
     * Transient, so the account is dropped when the event is serialized and reads as null after
     * deserialization; the other fields survive.
     */
    private final transient SharedAccount account;
    private final double credit;
    private final boolean unrestricted;
    @Nullable
    private final String comment;
    private final boolean invoiced;

    public AccountSelectedEvent(final long deviceId, final SharedAccount account, final double credit,
            final boolean unrestricted, @Nullable final String comment, final boolean invoiced) {
        super(deviceId);
        this.account = account;
        this.credit = credit;
        this.unrestricted = unrestricted;
        this.comment = comment;
        this.invoiced = invoiced;
    }

    public SharedAccount getAccount() {
        return account;
    }

    public double getCredit() {
        return credit;
    }

    public boolean isUnrestricted() {
        return unrestricted;
    }

    @Nullable
    public String getComment() {
        return comment;
    }

    public boolean isInvoiced() {
        return invoiced;
    }
}
