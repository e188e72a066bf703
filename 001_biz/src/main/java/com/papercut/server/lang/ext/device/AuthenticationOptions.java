package com.papercut.server.lang.ext.device;

import biz.brarorex.pcng.util.ObjectUtils;

import com.papercut.server.lang.cardreader.HpCommonCardReaderConfig;
import com.papercut.server.lang.cardreader.HpCommonCardType;

import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;

/**
 * How users may log in at a device: auto-login, username/password, ID number, card, PINs, card self-registration
 * and self-association, swipe logout, offline mode and the attached card reader. The device pages' form sets them in
 * place; the device's stored settings change when the page saves them (ExtDeviceManager.saveAuthenticationOptions).
 */
public final class AuthenticationOptions {
    private boolean _enableAutoLogin;
    private String _autoLoginUserName;
    private boolean _allowLoginByUsernamePassword;
    private boolean _allowLoginById;
    private boolean _maskIdNumber;
    private boolean _allowLoginByCard;
    private boolean _pinRequiredForId;
    private boolean _pinRequiredForCard;
    private boolean _allowSelfRegistrationWithCard;
    private boolean _allowSelfAssociationWithCard;
    private boolean _allowSwipeLogout;
    private boolean _enableOfflineMode;
    private long _offlineDelay;
    private boolean _requireOfflineUnlock;
    private String _offlineUnlockCode;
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

    public void setEnableAutoLogin(boolean enableAutoLogin) {
        _enableAutoLogin = enableAutoLogin;
    }

    public String getAutoLoginUserName() {
        return _autoLoginUserName;
    }

    public void setAutoLoginUserName(String autoLoginUserName) {
        _autoLoginUserName = autoLoginUserName;
    }

    public boolean isAllowLoginByUsernamePassword() {
        return _allowLoginByUsernamePassword;
    }

    public void setAllowLoginByUsernamePassword(boolean allowLoginByUsernamePassword) {
        _allowLoginByUsernamePassword = allowLoginByUsernamePassword;
    }

    public boolean isAllowLoginById() {
        return _allowLoginById;
    }

    public void setAllowLoginById(boolean allowLoginById) {
        _allowLoginById = allowLoginById;
    }

    public boolean isMaskIdNumber() {
        return _maskIdNumber;
    }

    public void setMaskIdNumber(boolean maskIdNumber) {
        _maskIdNumber = maskIdNumber;
    }

    public boolean isAllowLoginByCard() {
        return _allowLoginByCard;
    }

    public void setAllowLoginByCard(boolean allowLoginByCard) {
        _allowLoginByCard = allowLoginByCard;
    }

    public boolean isPinRequiredForId() {
        return _pinRequiredForId;
    }

    /**
     * Changes this instance only; the device's stored settings stay as they are.
     */
    public void setPinRequiredForId(boolean pinRequiredForId) {
        _pinRequiredForId = pinRequiredForId;
    }

    public boolean isPinRequiredForCard() {
        return _pinRequiredForCard;
    }

    public void setPinRequiredForCard(boolean pinRequiredForCard) {
        _pinRequiredForCard = pinRequiredForCard;
    }

    public boolean isAllowSelfRegistrationWithCard() {
        return _allowSelfRegistrationWithCard;
    }

    public void setAllowSelfRegistrationWithCard(boolean allowSelfRegistrationWithCard) {
        _allowSelfRegistrationWithCard = allowSelfRegistrationWithCard;
    }

    public boolean isAllowSelfAssociationWithCard() {
        return _allowSelfAssociationWithCard;
    }

    public void setAllowSelfAssociationWithCard(boolean allowSelfAssociationWithCard) {
        _allowSelfAssociationWithCard = allowSelfAssociationWithCard;
    }

    public boolean isAllowSwipeLogout() {
        return _allowSwipeLogout;
    }

    public void setAllowSwipeLogout(boolean allowSwipeLogout) {
        _allowSwipeLogout = allowSwipeLogout;
    }

    public boolean isEnableOfflineMode() {
        return _enableOfflineMode;
    }

    public void setEnableOfflineMode(boolean enableOfflineMode) {
        _enableOfflineMode = enableOfflineMode;
    }

    public long getOfflineDelay() {
        return _offlineDelay;
    }

    public void setOfflineDelay(long offlineDelay) {
        _offlineDelay = offlineDelay;
    }

    public boolean isRequireOfflineUnlock() {
        return _requireOfflineUnlock;
    }

    public void setRequireOfflineUnlock(boolean requireOfflineUnlock) {
        _requireOfflineUnlock = requireOfflineUnlock;
    }

    public String getOfflineUnlockCode() {
        return _offlineUnlockCode;
    }

    public void setOfflineUnlockCode(String offlineUnlockCode) {
        _offlineUnlockCode = offlineUnlockCode;
    }

    public NetworkCardReaderConfig getNetworkCardReaderConfig() {
        return _networkCardReaderConfig;
    }

    public HpCommonCardReaderConfig getHpCommonCardReaderConfig() {
        return _hpCommonCardReaderConfig;
    }

    /**
     * The card types for the HP common card reader's four slots, as their card type codes separated by commas
     * (an unset slot as {@link HpCommonCardType#NOT_CONFIGURED}), e.g. "7F31,0000,0000,0000". Empty when configuring
     * the reader is off.
     */
    public String getHpCommonCardReaderConfigAsString() {
        HpCommonCardReaderConfig c = _hpCommonCardReaderConfig;
        if (c == null || !c.isEnabled()) {
            return "";
        }
        return Stream.of(c.getCard1(), c.getCard2(), c.getCard3(), c.getCard4())
                .map(t -> t == null ? HpCommonCardType.NOT_CONFIGURED.cardTypeBytes : t.cardTypeBytes)
                .collect(Collectors.joining(","));
    }

    /**
     * @return true if the device logs in the auto-login user without asking.
     */
    public boolean isAllowAutoLogin() {
        return _enableAutoLogin;
    }

    /**
     * @return true if auto-login is on and names a user to log in as (the guest user).
     */
    public boolean isAutoLoginValid() {
        return _enableAutoLogin && StringUtils.isNotBlank(_autoLoginUserName);
    }

    /**
     * @return true if the device logs in as the guest (auto-login) user straight away, as there is no other way to
     *         log in.
     */
    public boolean isEnableGuestAutoLogin() {
        return isAutoLoginValid() && !_allowLoginByUsernamePassword && !_allowLoginById && !_allowLoginByCard;
    }

    /**
     * @return true if guest access is offered beside login by username or ID number (whatever the card setting), so
     *         a blank entry logs in as the guest (auto-login) user.
     */
    public boolean isEnableGuestAccessIgnoreByCard() {
        return isAutoLoginValid() && (_allowLoginByUsernamePassword || _allowLoginById);
    }

    @Override
    public String toString() {
        // The offline unlock code is a secret, so it is left out.
        return new ReflectionToStringBuilder(this, ObjectUtils.TO_STRING_STYLE)
                .setExcludeFieldNames(new String[] {"_offlineUnlockCode"})
                .toString();
    }
}
