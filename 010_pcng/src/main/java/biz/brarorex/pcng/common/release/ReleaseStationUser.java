/*
 * Describes a user at a release station, with login and permission flags and nested
 * AccountDetails, and converts it to and from a Hashtable. Fields are volatile and the accessors
 * are not synchronized, so each single read or write is seen across threads, but several fields
 * are not updated together. User flags and account details share one flat table: saveToHashtable
 * writes the user keys and then has AccountDetails add its balance keys to the same table. The
 * Hashtable constructor passes that whole table to the AccountDetails constructor. The anonymous
 * flag and the card number and PIN are not written to the table, so they do not survive a round
 * trip.
 */
package biz.brarorex.pcng.common.release;

import biz.brarorex.pcng.util.ObjectUtils;

import java.util.Hashtable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ToStringBuilder;

public class ReleaseStationUser {
    private static final String FIELD_USER_NAME = "userName";
    /**
     * The key strings do not follow the constant names: the numeric balance travels as
     * "balanceValue" and the formatted text as "balance".
     */
    private static final String FIELD_BALANCE = "balanceValue";
    private static final String FIELD_FORMATTED_BALANCE = "balance";
    /**
     * The value stored under this key is isRestricted(), and the reader puts it back into
     * _restricted, so the key carries the restricted flag.
     */
    private static final String FIELD_UNRESTRICTED = "unrestricted";
    private static final String FIELD_AUTHENTICATED = "authenticated";
    private static final String FIELD_IS_REGISTERED_USER = "isRegistered";
    private static final String FIELD_IS_RELEASE_STATION_MANAGER = "isReleaseStationManager";
    private static final String FIELD_CAN_CLOSE_RELEASE_STATION = "canCloseReleaseStation";
    private static final String FIELD_EXT_BALANCE = "externalBalanceValue";

    private volatile String _userName;
    private volatile boolean _authenticated;
    private volatile boolean _isRegisteredUser;
    private volatile boolean _isReleaseStationManager;
    private volatile boolean _canCloseReleaseStation;
    /**
     * Neither constructor sets this, so it is false until setAnonymous is called.
     */
    private volatile boolean _anonymous;
    private volatile AccountDetails _accountDetails;
    private volatile String _authenticatedWithCardNumber;
    private volatile String _authenticatedWithCardPIN;

    /**
     * A new user starts with the default AccountDetails: zero balances, empty formatted balance,
     * and restricted.
     */
    public ReleaseStationUser(final String userName) {
        _userName = userName;
        _authenticated = false;
        _isRegisteredUser = false;
        _isReleaseStationManager = false;
        _canCloseReleaseStation = false;
        _accountDetails = new AccountDetails();
    }

    /**
     * A null table throws NullPointerException. A missing user name stays null, and only a Boolean
     * TRUE makes a flag true, so missing flag keys read as false.
     */
    public ReleaseStationUser(final Hashtable<String, Object> data) {
        _userName = (String) data.get(FIELD_USER_NAME);

        Boolean b = (Boolean) data.get(FIELD_AUTHENTICATED);
        _authenticated = (b != null && b);

        b = (Boolean) data.get(FIELD_IS_REGISTERED_USER);
        _isRegisteredUser = (b != null && b);

        b = (Boolean) data.get(FIELD_IS_RELEASE_STATION_MANAGER);
        _isReleaseStationManager = (b != null && b);

        b = (Boolean) data.get(FIELD_CAN_CLOSE_RELEASE_STATION);
        _canCloseReleaseStation = (b != null && b);

        // Passes the same table, because the balance keys sit beside the user keys.
        _accountDetails = new AccountDetails(data);
    }

    public Hashtable<String, Object> saveToHashtable() {
        final Hashtable<String, Object> data = new Hashtable<String, Object>();
        // A null user name is written as "", so a rebuilt user has "" rather than null.
        data.put(FIELD_USER_NAME, StringUtils.trimToEmpty(getUserName()));
        data.put(FIELD_AUTHENTICATED, isAuthenticated());
        data.put(FIELD_IS_REGISTERED_USER, isRegisteredUser());
        data.put(FIELD_IS_RELEASE_STATION_MANAGER, isReleaseStationManager());
        data.put(FIELD_CAN_CLOSE_RELEASE_STATION, isCanCloseReleaseStation());
        // Writes into this table rather than a new one; if setAccountDetails was given null, this
        // throws NullPointerException.
        getAccountDetails().saveToHashtable(data);

        return data;
    }

    public String getUserName() {
        return _userName;
    }

    public void setUserName(final String userName) {
        _userName = userName;
    }

    public boolean isAuthenticated() {
        return _authenticated;
    }

    public void setAuthenticated(final boolean authenticated) {
        _authenticated = authenticated;
    }

    public boolean isRegisteredUser() {
        return _isRegisteredUser;
    }

    public void setRegisteredUser(final boolean isRegisteredUser) {
        _isRegisteredUser = isRegisteredUser;
    }

    public boolean isReleaseStationManager() {
        return _isReleaseStationManager;
    }

    public void setReleaseStationManager(final boolean isReleaseStationManager) {
        _isReleaseStationManager = isReleaseStationManager;
    }

    public boolean isCanCloseReleaseStation() {
        return _canCloseReleaseStation;
    }

    public void setCanCloseReleaseStation(final boolean canCloseReleaseStation) {
        _canCloseReleaseStation = canCloseReleaseStation;
    }

    public boolean isAnonymous() {
        return _anonymous;
    }

    public void setAnonymous(final boolean anonymous) {
        _anonymous = anonymous;
    }

    public AccountDetails getAccountDetails() {
        return _accountDetails;
    }

    public void setAccountDetails(final AccountDetails accountDetails) {
        _accountDetails = accountDetails;
    }

    public String getAuthenticatedWithCardNumber() {
        return _authenticatedWithCardNumber;
    }

    public void setAuthenticatedWithCardNumber(final String authenticatedWithCardNumber) {
        _authenticatedWithCardNumber = authenticatedWithCardNumber;
    }

    public String getAuthenticatedWithCardPIN() {
        return _authenticatedWithCardPIN;
    }

    public void setAuthenticatedWithCardPIN(final String authenticatedWithCardPIN) {
        _authenticatedWithCardPIN = authenticatedWithCardPIN;
    }

    @Override
    public String toString() {
        // The card PIN is not included.
        return ObjectUtils
                .createToStringBuilder(this)
                .append("user-name", _userName)
                .append("authenticated", _authenticated)
                .append("registered", _isRegisteredUser)
                .append("manager", _isReleaseStationManager)
                .append("can-close", _canCloseReleaseStation)
                .append("anonymous", _anonymous)
                .append("account-details", _accountDetails)
                .append("auth-with-card-no", _authenticatedWithCardNumber)
                .toString();
    }


    /**
     * All fields are final, so a change of balance needs a new instance passed to
     * setAccountDetails.
     */
    public static class AccountDetails {
        private final double _balance;
        private final String _formattedBalance;
        private final boolean _restricted;
        private final double _externalBalance;

        public AccountDetails() {
            // Restricted is true by default, the same value the Hashtable constructor uses when
            // the key is missing.
            this(0D, "", true, 0D);
        }

        public AccountDetails(final double balance, final String formattedBalance, final boolean restricted, final double externalBalance) {
            _balance = balance;
            _formattedBalance = formattedBalance;
            _restricted = restricted;
            _externalBalance = externalBalance;
        }

        public AccountDetails(Hashtable<String, Object> data) {
            // A null table is treated as empty, which gives the same values as the no-argument
            // constructor.
            if (data == null) {
                data = new Hashtable<String, Object>();
            }

            Double balance;

            balance = (Double) data.get(FIELD_BALANCE);
            _balance = balance != null ? balance : 0D;

            String s = (String) data.get(FIELD_FORMATTED_BALANCE);
            _formattedBalance = (s != null) ? s : "";

            Boolean b = (Boolean) data.get(FIELD_UNRESTRICTED);
            // A missing key gives true, so a user is restricted unless the table says otherwise.
            _restricted = (b != null) ? b : true;

            balance = (Double) data.get(FIELD_EXT_BALANCE);
            _externalBalance = balance != null ? balance : 0D;
        }

        public double getBalance() {
            return _balance;
        }

        public String getFormattedBalance() {
            return _formattedBalance;
        }

        public boolean isRestricted() {
            return _restricted;
        }

        public double getExternalBalance() {
            return _externalBalance;
        }

        /**
         * The external part is subtracted from the total; for example, a balance of 10.0 with an
         * external balance of 4.0 gives 6.0, and an external balance above the total gives a
         * negative result.
         */
        public double getInternalBalance() {
            return _balance - _externalBalance;
        }

        /**
         * Puts into the caller's table and replaces any values already stored under these four
         * keys.
         */
        public void saveToHashtable(Hashtable<String, Object> data) {
            data.put(FIELD_BALANCE, getBalance());
            data.put(FIELD_FORMATTED_BALANCE, StringUtils.trimToEmpty(getFormattedBalance()));
            data.put(FIELD_UNRESTRICTED, isRestricted());
            data.put(FIELD_EXT_BALANCE, getExternalBalance());
        }

        /**
         * Builds a table holding only the four account keys, without any user fields.
         */
        public Hashtable<String, Object> saveToHashtable() {
            final Hashtable<String, Object> data = new Hashtable<String, Object>();
            saveToHashtable(data);
            return data;
        }

        @Override
        public String toString() {
            // Reflection prints all four final fields in the shared style.
            return ToStringBuilder.reflectionToString(this, ObjectUtils.TO_STRING_STYLE);
        }
    }
}
