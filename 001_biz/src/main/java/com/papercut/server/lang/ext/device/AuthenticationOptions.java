package com.papercut.server.lang.ext.device;

import biz.brarorex.pcng.util.ObjectUtils;

import com.papercut.server.lang.cardreader.HpCommonCardReaderConfig;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;

/**
 * How users may log in at a device: auto-login, username/password, ID number, card, PINs, card self-registration
 * and self-association, swipe logout, offline mode and the attached card reader.
 */
public final class AuthenticationOptions {
    private final boolean _enableAutoLogin;
    private final String _autoLoginUserName;
    private final boolean _allowLoginByUsernamePassword;
    private final boolean _allowLoginById;
    private final boolean _maskIdNumber;
    private final boolean _allowLoginByCard;
    private final boolean _pinRequiredForId;
    private final boolean _pinRequiredForCard;
    private final boolean _allowSelfRegistrationWithCard;
    private final boolean _allowSelfAssociationWithCard;
    private final boolean _allowSwipeLogout;
    private final boolean _enableOfflineMode;
    private final long _offlineDelay;
    private final boolean _requireOfflineUnlock;
    private final String _offlineUnlockCode;
    private final NetworkCardReaderConfig _networkCardReaderConfig;
    private final HpCommonCardReaderConfig _hpCommonCardReaderConfig;

    public AuthenticationOptions(boolean enableAutoLogin,
            String autoLoginUserName,
            boolean allowLoginByUsernamePassword,
            boolean allowLoginById,
            boolean maskIdNumber,
            boolean allowLoginByCard,
            boolean pinRequiredForId,
            boolean pinRequiredForCard,
            boolean allowSelfRegistrationWithCard,
            boolean allowSelfAssociationWithCard,
            boolean allowSwipeLogout,
            boolean enableOfflineMode,
            long offlineDelay,
            boolean requireOfflineUnlock,
            String offlineUnlockCode,
            NetworkCardReaderConfig networkCardReaderConfig,
            HpCommonCardReaderConfig hpCommonCardReaderConfig) {
        _enableAutoLogin = enableAutoLogin;
        _autoLoginUserName = autoLoginUserName;
        _allowLoginByUsernamePassword = allowLoginByUsernamePassword;
        _allowLoginById = allowLoginById;
        _maskIdNumber = maskIdNumber;
        _allowLoginByCard = allowLoginByCard;
        _pinRequiredForId = pinRequiredForId;
        _pinRequiredForCard = pinRequiredForCard;
        _allowSelfRegistrationWithCard = allowSelfRegistrationWithCard;
        _allowSelfAssociationWithCard = allowSelfAssociationWithCard;
        _allowSwipeLogout = allowSwipeLogout;
        _enableOfflineMode = enableOfflineMode;
        _offlineDelay = offlineDelay;
        _requireOfflineUnlock = requireOfflineUnlock;
        _offlineUnlockCode = offlineUnlockCode;
        _networkCardReaderConfig = networkCardReaderConfig;
        _hpCommonCardReaderConfig = hpCommonCardReaderConfig;
    }

    public boolean isEnableAutoLogin() {
        return _enableAutoLogin;
    }

    public String getAutoLoginUserName() {
        return _autoLoginUserName;
    }

    public boolean isAllowLoginByUsernamePassword() {
        return _allowLoginByUsernamePassword;
    }

    public boolean isAllowLoginById() {
        return _allowLoginById;
    }

    public boolean isMaskIdNumber() {
        return _maskIdNumber;
    }

    public boolean isAllowLoginByCard() {
        return _allowLoginByCard;
    }

    public boolean isPinRequiredForId() {
        return _pinRequiredForId;
    }

    public boolean isPinRequiredForCard() {
        return _pinRequiredForCard;
    }

    public boolean isAllowSelfRegistrationWithCard() {
        return _allowSelfRegistrationWithCard;
    }

    public boolean isAllowSelfAssociationWithCard() {
        return _allowSelfAssociationWithCard;
    }

    public boolean isAllowSwipeLogout() {
        return _allowSwipeLogout;
    }

    public boolean isEnableOfflineMode() {
        return _enableOfflineMode;
    }

    public long getOfflineDelay() {
        return _offlineDelay;
    }

    public boolean isRequireOfflineUnlock() {
        return _requireOfflineUnlock;
    }

    public String getOfflineUnlockCode() {
        return _offlineUnlockCode;
    }

    public NetworkCardReaderConfig getNetworkCardReaderConfig() {
        return _networkCardReaderConfig;
    }

    public HpCommonCardReaderConfig getHpCommonCardReaderConfig() {
        return _hpCommonCardReaderConfig;
    }

    /**
     * @return true if the device logs in the auto-login user without asking.
     */
    public boolean isAllowAutoLogin() {
        return _enableAutoLogin;
    }

    @Override
    public String toString() {
        // The offline unlock code is a secret, so it is left out.
        return new ReflectionToStringBuilder(this, ObjectUtils.TO_STRING_STYLE)
                .setExcludeFieldNames(new String[] {"_offlineUnlockCode"})
                .toString();
    }
}
