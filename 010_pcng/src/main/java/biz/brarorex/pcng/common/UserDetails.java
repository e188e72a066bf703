/*
 * Carries a user's name, full name and balance text between server and client as a three-key
 * Hashtable. Both directions go through the trimming constructor, so every field is a non-null
 * string.
 */
package biz.brarorex.pcng.common;

import java.util.Hashtable;

import org.apache.commons.lang.StringUtils;

/**
 * A user's name, full name and formatted balance, as the server returns them to the client. An
 * unknown user is sent as an empty table instead.
 */
public class UserDetails
{
    private static final String FIELD_USER_NAME = "username";
    private static final String FIELD_FULL_NAME = "full-name";
    private static final String FIELD_BALANCE = "balance";

    private final String _userName;
    private final String _fullName;
    private final String _balance;

    public UserDetails(final String userName, final String fullName, final String balance)
    {
        // trimToEmpty turns null into "" and strips the ends, e.g. " user1 " becomes "user1". This
        // keeps toHashtable from putting null, which a Hashtable rejects.
        _userName = StringUtils.trimToEmpty(userName);
        _fullName = StringUtils.trimToEmpty(fullName);
        _balance = StringUtils.trimToEmpty(balance);
    }

    public UserDetails(final Hashtable<String, Object> data)
    {
        // A missing key gives null, which then becomes ""; a value that is not a string fails the
        // cast.
        this((String) data.get(FIELD_USER_NAME), (String) data.get(FIELD_FULL_NAME),
                (String) data.get(FIELD_BALANCE));
    }

    public Hashtable<String, Object> toHashtable()
    {
        final Hashtable<String, Object> data = new Hashtable<>(3);
        data.put(FIELD_USER_NAME, _userName);
        data.put(FIELD_FULL_NAME, _fullName);
        data.put(FIELD_BALANCE, _balance);
        return data;
    }

    public String getUserName()
    {
        return _userName;
    }

    public String getFullName()
    {
        return _fullName;
    }
}
