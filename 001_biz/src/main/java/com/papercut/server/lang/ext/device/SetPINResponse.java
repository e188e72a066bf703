/*
 * Result of a PIN change request: a success flag plus an error code and message, stored as given
 * and never changed.
 */
package com.papercut.server.lang.ext.device;

import biz.brarorex.pcng.util.ObjectUtils;

/**
 * Response for setting a card or ID PIN.
 */
public final class SetPINResponse {
    private final boolean _success;
    private final String _errorCode;
    private final String _errorMessage;

    /**
     * Nothing ties the arguments together, so a success with a code and message, or a failure
     * without them, is kept as passed.
     */
    public SetPINResponse(boolean success, String code, String msg) {
        _success = success;
        _errorCode = code;
        _errorMessage = msg;
    }

    public String getErrorCode() {
        return _errorCode;
    }

    public String getErrorMessage() {
        return _errorMessage;
    }

    public boolean isSuccess() {
        return _success;
    }

    @Override
    public String toString() {
        return ObjectUtils.createToStringBuilder(this)
                .append("success", _success)
                .append("code", _errorCode)
                .append("msg", _errorMessage)
                .toString();
    }
}
