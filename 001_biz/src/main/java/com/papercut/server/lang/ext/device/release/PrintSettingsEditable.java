package com.papercut.server.lang.ext.device.release;

/**
 * Which print settings of a held job a user may change at a device.
 */
public final class PrintSettingsEditable {
    private static final PrintSettingsEditable READ_ONLY = new PrintSettingsEditable(false, false, false, false);

    private final boolean _grayscaleEditable;
    private final boolean _duplexEditable;
    private final boolean _copiesEditable;
    private final boolean _accountEditable;

    public PrintSettingsEditable(boolean grayscaleEditable, boolean duplexEditable, boolean copiesEditable,
            boolean accountEditable) {
        _grayscaleEditable = grayscaleEditable;
        _duplexEditable = duplexEditable;
        _copiesEditable = copiesEditable;
        _accountEditable = accountEditable;
    }

    /**
     * @return settings where nothing may be changed.
     */
    public static PrintSettingsEditable readOnly() {
        return READ_ONLY;
    }

    public boolean isGrayscaleEditable() {
        return _grayscaleEditable;
    }

    public boolean isDuplexEditable() {
        return _duplexEditable;
    }

    public boolean isCopiesEditable() {
        return _copiesEditable;
    }

    public boolean isAccountEditable() {
        return _accountEditable;
    }

    /**
     * @return true if any setting may be changed.
     */
    public boolean isEditable() {
        return _grayscaleEditable || _duplexEditable || _copiesEditable || _accountEditable;
    }

    @Override
    public String toString() {
        return "PrintSettingsEditable[grayscale=" + _grayscaleEditable + ", duplex=" + _duplexEditable
                + ", copies=" + _copiesEditable + ", account=" + _accountEditable + "]";
    }
}
