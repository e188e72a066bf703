package com.papercut.server.lang.ext.device;

import biz.brarorex.pcng.util.Messages;

import java.util.Locale;

import javax.annotation.Nullable;

/**
 * Response to a card or ID number authentication, which may ask for a further step (PIN, registration, association).
 */
public final class CardIDAuthResponse extends AuthResponse {

    /**
     * Additional card and ID authentication statuses.
     */
    public enum CardIDAuthStatus implements AuthStatus {
        PIN_REQUIRED,
        NEW_PIN_REQUIRED,
        UNKNOWN_CARD_REQUEST_REGISTRATION,
        UNKNOWN_CARD_REQUEST_ASSOCIATION,
        UNKNOWN_CARD_INVALID_TYPE;

        /**
         * The description is looked up under "CardIDAuthStatus." plus the constant name.
         */
        @Override
        public String getDescription() {
            return Messages.getString(CardIDAuthStatus.class, "CardIDAuthStatus." + name());
        }

        public String getDescription(Locale locale) {
            return Messages.getString(CardIDAuthStatus.class, locale, "CardIDAuthStatus." + name());
        }
    }

    public CardIDAuthResponse(AuthStatus status) {
        this(status, null);
    }

    public CardIDAuthResponse(AuthStatus status, @Nullable String userName) {
        this(status, userName, 0, false);
    }

    public CardIDAuthResponse(AuthStatus status, @Nullable String userName, int autoReleasedJobs,
            boolean obtainCredentials) {
        super(status, userName, autoReleasedJobs, obtainCredentials);
    }
}
