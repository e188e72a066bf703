/*
 * An immutable value: the constructor sets all three fields and there are no setters. Each
 * CreateStatus carries a fixed English description that callers can show for that outcome.
 * toString lists every field through ObjectUtils.createToStringBuilder.
 */
package com.papercut.server.lang.service;

import biz.brarorex.pcng.util.ObjectUtils;

/**
 * The outcome of creating an internal user: a status, and on success the new user's name and
 * card number.
 */
public final class CreateInternalUserResponse
{
    public static enum CreateStatus
    {

        /**
         * The descriptions are fixed English strings and are not looked up in any message bundle.
         * The one for INVALID_USERNAME names the '@' character.
         */
        SUCCESS("Success"), USERNAME_EXISTS("Username already exists"),
        CARD_NO_EXISTS("Card number already exists"),
        INTERNAL_USERS_NOT_ENABLED("Internal user creation is not enabled"),
        INVALID_USERNAME("Invalid username (the username cannot contain '@')"),
        PASSWORD_TOO_SHORT("Password is too short"),
        CARD_NO_TOO_SHORT("Card number is too short"),
        EMAIL_EXISTS("Email address already exists");

        private final String _description;

        private CreateStatus(String desc)
        {
            _description = desc;
        }

        public String getDescription()
        {
            return _description;
        }
    }

    private final CreateStatus _status;
    private final String _username;
    private final String _cardIdNumber;

    /**
     * The constructor stores its arguments as given and does not check them. It does not tie the
     * name or card number to the status, so either may be null, for example on failure.
     */
    public CreateInternalUserResponse(CreateStatus status, String userName, String cardIdNumber)
    {
        _status = status;
        _username = userName;
        _cardIdNumber = cardIdNumber;
    }

    public CreateStatus getStatus()
    {
        return _status;
    }

    public String getUsername()
    {
        return _username;
    }

    public String getCardIdNumber()
    {
        return _cardIdNumber;
    }

    @Override
    public String toString()
    {
        // The card number is written into the string together with the status and the username.
        return ObjectUtils.createToStringBuilder(this)
            .append("status", _status)
            .append("userName", _username)
            .append("cardIdNumber", _cardIdNumber)
            .toString();
    }
}
