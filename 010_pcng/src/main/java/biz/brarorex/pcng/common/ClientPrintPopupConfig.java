/*
 * Holds the choice of print popup and the charging options it offers, and moves them between
 * server and client as a Hashtable of prefixed keys. One side fills the object through setters and
 * calls convertToHashtable. The other side rebuilds it with the Hashtable constructor, where
 * getBoolean falls back, key by key, to each field's initial value.
 * onlyAllowChargingToPersonalAccount combines the four can-charge flags into the single test that
 * decides whether the popup is only a confirmation.
 */
package biz.brarorex.pcng.common;

import biz.brarorex.pcng.util.ObjectUtils;

import java.util.Hashtable;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;

/**
 * Which print popup a job's user gets and which charging options it offers. Keys carry the
 * "print.conf." prefix, which the web client strips to get the bare field names. The defaults,
 * also used when the user is unknown or the config cannot be fetched, are the standard popup
 * allowing the personal account only.
 */
public class ClientPrintPopupConfig
{
    /**
     * Sent with name() and read back with valueOf, so the constant names are the wire values and
     * must match exactly on both sides.
     */
    public enum PopupType
    {
        Standard, Advanced, Manager, Confirmation
    }

    private static final String FIELD_PREFIX = "print.conf.";
    private static final String FIELD_POPUP_TYPE = FIELD_PREFIX + "popup-type";
    private static final String FIELD_CAN_CHARGE_TO_PERSONAL_ACCOUNT = FIELD_PREFIX + "can-charge-to-personal-account";
    private static final String FIELD_CAN_CHARGE_TO_ACCOUNT_FROM_LIST = FIELD_PREFIX + "can-charge-to-account-from-list";
    private static final String FIELD_CAN_CHARGE_TO_ACCOUNT_WITH_PIN = FIELD_PREFIX + "can-charge-to-account-with-pin";
    private static final String FIELD_CAN_CHARGE_TO_OTHER_USER = FIELD_PREFIX + "can-charge-to-other-user";
    private static final String FIELD_CHARGE_SHARED_ACCOUNT_WHEN_SELECTED = FIELD_PREFIX + "charge-shared-account-when-selected";
    private static final String FIELD_USER_MUST_SELECT_CHARGE_RATE = FIELD_PREFIX + "user-must-select-charge-rate";

    private PopupType _popupType = PopupType.Standard;
    /**
     * Starting true while the other three can-charge flags start false makes
     * onlyAllowChargingToPersonalAccount true for a default instance.
     */
    private boolean _canChargeToPersonalAccount = true;
    private boolean _canChargeToAccountFromList;
    private boolean _canChargeToAccountWithPin;
    private boolean _canChargeToOtherUser;
    /**
     * Defaults to true, unlike the other optional flags, so a table without this key still charges
     * the shared account when one is selected.
     */
    private boolean _chargeSharedAccountWhenSelected = true;
    private boolean _userMustSelectChargeRate;

    public ClientPrintPopupConfig()
    {
    }

    /**
     * Missing keys keep the defaults. An unknown popup type name throws IllegalArgumentException.
     */
    public ClientPrintPopupConfig(final Hashtable<String, Object> data)
    {
        String type = (String) data.get(FIELD_POPUP_TYPE);
        if (type != null)
        {
            // valueOf is case-sensitive: "Standard" works, but "standard" throws
            // IllegalArgumentException.
            setPopupType(PopupType.valueOf(type));
        }
        // Each call passes the field's current value as the fallback, so the field initializers
        // are the only place the defaults are defined.
        _canChargeToPersonalAccount = getBoolean(data, FIELD_CAN_CHARGE_TO_PERSONAL_ACCOUNT, _canChargeToPersonalAccount);
        _canChargeToAccountFromList = getBoolean(data, FIELD_CAN_CHARGE_TO_ACCOUNT_FROM_LIST, _canChargeToAccountFromList);
        _canChargeToAccountWithPin = getBoolean(data, FIELD_CAN_CHARGE_TO_ACCOUNT_WITH_PIN, _canChargeToAccountWithPin);
        _canChargeToOtherUser = getBoolean(data, FIELD_CAN_CHARGE_TO_OTHER_USER, _canChargeToOtherUser);
        _chargeSharedAccountWhenSelected = getBoolean(data, FIELD_CHARGE_SHARED_ACCOUNT_WHEN_SELECTED,
                _chargeSharedAccountWhenSelected);
        _userMustSelectChargeRate = getBoolean(data, FIELD_USER_MUST_SELECT_CHARGE_RATE, _userMustSelectChargeRate);
    }

    /**
     * Only a Boolean is accepted: a string such as "true" throws ClassCastException instead of
     * being parsed, and a missing key returns defaultValue.
     */
    private static boolean getBoolean(Hashtable<String, Object> data, String key, boolean defaultValue)
    {
        Boolean b = (Boolean) data.get(key);
        return b != null ? b : defaultValue;
    }

    public Hashtable<String, Object> convertToHashtable()
    {
        Hashtable<String, Object> data = new Hashtable<>();
        // The popup type is stored as its name string, which is what the constructor casts to
        // String before calling valueOf.
        data.put(FIELD_POPUP_TYPE, _popupType.name());
        data.put(FIELD_CAN_CHARGE_TO_PERSONAL_ACCOUNT, _canChargeToPersonalAccount);
        data.put(FIELD_CAN_CHARGE_TO_ACCOUNT_FROM_LIST, _canChargeToAccountFromList);
        data.put(FIELD_CAN_CHARGE_TO_ACCOUNT_WITH_PIN, _canChargeToAccountWithPin);
        data.put(FIELD_CAN_CHARGE_TO_OTHER_USER, _canChargeToOtherUser);
        data.put(FIELD_CHARGE_SHARED_ACCOUNT_WHEN_SELECTED, _chargeSharedAccountWhenSelected);
        data.put(FIELD_USER_MUST_SELECT_CHARGE_RATE, _userMustSelectChargeRate);
        return data;
    }

    /**
     * True when the personal account is the only choice, so the popup is a plain confirmation.
     */
    public boolean onlyAllowChargingToPersonalAccount()
    {
        // The popup type, the shared-account flag and the charge-rate flag do not affect the
        // result. With personal and PIN both allowed the result is false, and with all four flags
        // false it is also false, because no choice at all is not a personal-only choice.
        return _canChargeToPersonalAccount && !_canChargeToAccountFromList && !_canChargeToAccountWithPin
                && !_canChargeToOtherUser;
    }

    public PopupType getPopupType()
    {
        return _popupType;
    }

    public void setPopupType(PopupType popupType)
    {
        _popupType = popupType;
    }

    public boolean isCanChargeToPersonalAccount()
    {
        return _canChargeToPersonalAccount;
    }

    public void setCanChargeToPersonalAccount(boolean canChargeToPersonalAccount)
    {
        _canChargeToPersonalAccount = canChargeToPersonalAccount;
    }

    public boolean isCanChargeToAccountFromList()
    {
        return _canChargeToAccountFromList;
    }

    public void setCanChargeToAccountFromList(boolean canChargeToAccountFromList)
    {
        _canChargeToAccountFromList = canChargeToAccountFromList;
    }

    public boolean isCanChargeToAccountWithPin()
    {
        return _canChargeToAccountWithPin;
    }

    public void setCanChargeToAccountWithPin(boolean canChargeToAccountWithPin)
    {
        _canChargeToAccountWithPin = canChargeToAccountWithPin;
    }

    public boolean isCanChargeToOtherUser()
    {
        return _canChargeToOtherUser;
    }

    public void setCanChargeToOtherUser(boolean canChargeToOtherUser)
    {
        _canChargeToOtherUser = canChargeToOtherUser;
    }

    public boolean isChargeSharedAccountWhenSelected()
    {
        return _chargeSharedAccountWhenSelected;
    }

    public void setChargeSharedAccountWhenSelected(boolean chargeSharedAccountWhenSelected)
    {
        _chargeSharedAccountWhenSelected = chargeSharedAccountWhenSelected;
    }

    public boolean isUserMustSelectChargeRate()
    {
        return _userMustSelectChargeRate;
    }

    public void setUserMustSelectChargeRate(boolean userMustSelectChargeRate)
    {
        _userMustSelectChargeRate = userMustSelectChargeRate;
    }

    @Override
    public String toString()
    {
        return ReflectionToStringBuilder.reflectionToString(this, ObjectUtils.TO_STRING_STYLE);
    }
}
