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

    /**
     * @return the given updates less the changes to settings that may not be changed. The paper size is never
     *     changed at a device.
     */
    public PrintSettingUpdates getAllowedUpdates(PrintSettingUpdates updates) {
        PrintSettingUpdates.Builder b = PrintSettingUpdates.builder();
        if (_grayscaleEditable) {
            updates.get(PrintSettingType.GRAYSCALE).ifPresent(v -> b.set(PrintSettingType.GRAYSCALE, v));
        }
        if (_duplexEditable) {
            updates.get(PrintSettingType.DUPLEX).ifPresent(v -> b.set(PrintSettingType.DUPLEX, v));
        }
        if (_copiesEditable) {
            updates.get(PrintSettingType.COPIES).ifPresent(v -> b.set(PrintSettingType.COPIES, v));
        }
        if (_accountEditable) {
            updates.get(PrintSettingType.ACCOUNT_INFO).ifPresent(v -> b.set(PrintSettingType.ACCOUNT_INFO, v));
        }
        return b.build();
    }

    @Override
    public String toString() {
        return "PrintSettingsEditable[grayscale=" + _grayscaleEditable + ", duplex=" + _duplexEditable
                + ", copies=" + _copiesEditable + ", account=" + _accountEditable + "]";
    }
}
