package com.papercut.server.lang.ext.device;

import biz.brarorex.pcng.util.ObjectUtils;

import java.io.Serializable;

import javax.annotation.Nullable;

/**
 * The user and account a device transaction was charged to, with the charge options given at completion. Kept in the
 * device transaction history, which is saved with the server state.
 */
public final class TransactionUserAccountDetails implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String _userName;
    @Nullable
    private final Long _sharedAccountId;
    private final double _costOverride;
    @Nullable
    private final String _comment;
    @Nullable
    private final Boolean _invoiced;

    /**
     * Details of a transaction that is not completed yet: no cost override (-1), comment or invoice option.
     */
    public TransactionUserAccountDetails(String userName, @Nullable Long sharedAccountId) {
        this(userName, sharedAccountId, -1, null, null);
    }

    public TransactionUserAccountDetails(String userName, @Nullable Long sharedAccountId, double costOverride,
            @Nullable String comment, @Nullable Boolean invoiced) {
        _userName = userName;
        _sharedAccountId = sharedAccountId;
        _costOverride = costOverride;
        _comment = comment;
        _invoiced = invoiced;
    }

    public String getUserName() {
        return _userName;
    }

    @Nullable
    public Long getSharedAccountId() {
        return _sharedAccountId;
    }

    public double getCostOverride() {
        return _costOverride;
    }

    @Nullable
    public String getComment() {
        return _comment;
    }

    @Nullable
    public Boolean getInvoiced() {
        return _invoiced;
    }

    @Override
    public String toString() {
        return ObjectUtils.createToStringBuilder(this)
                .append("userName", _userName)
                .append("sharedAccountId", _sharedAccountId)
                .append("costOverride", _costOverride)
                .append("comment", _comment)
                .append("invoiced", _invoiced)
                .toString();
    }
}
