/*
 * Email address list component that hands the user's name and its localised message texts to page
 * script. Each getter looks up its message key and runs the result through a single-quoted
 * JavaScript string escaper, so a quote in a name or translation cannot end the literal early.
 */
package biz.brarorex.pcng.web.components;

import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.web.util.WebUtils;

/**
 * Supplies JavaScript-escaped strings for managing email addresses.
 */
public abstract class UserEmailAddressList extends BaseComponent {

    /**
     * Abstract accessor left for the framework to implement. getUsername dereferences it, so a
     * user must be bound.
     */
    public abstract User getUser();

    public String getUsername() {
        return WebUtils.escapeForSingleQuotedJSString(getUser().getUserName());
    }

    public String getNotVerifiedMsg() {
        return WebUtils.escapeForSingleQuotedJSString(getMessage("not-verified"));
    }

    public String getResendVerificationMsg() {
        return WebUtils.escapeForSingleQuotedJSString(getMessage("resend"));
    }

    public String getAccessDeniedEmailMsg() {
        return WebUtils.escapeForSingleQuotedJSString(getMessage("cannot-add-email"));
    }

    public String getDeleteEmailLinkTitle() {
        return WebUtils.escapeForSingleQuotedJSString(getMessage("remove"));
    }

    public String getDeleteEmailConfirmationMsg() {
        return WebUtils.escapeForSingleQuotedJSString(getMessage("confirm-delete-email"));
    }

    /**
     * The admin variants of the delete and taken messages use their own keys. This class returns
     * both texts and chooses between neither.
     */
    public String getDeleteEmailConfirmationAdminMsg() {
        return WebUtils.escapeForSingleQuotedJSString(getMessage("confirm-delete-email-admin"));
    }

    public String getVerificationSentMsg() {
        return WebUtils.escapeForSingleQuotedJSString(getMessage("verification-sent"));
    }

    public String getVerificationResentMsg() {
        return WebUtils.escapeForSingleQuotedJSString(getMessage("verification-resent"));
    }

    /**
     * Each getter performs a fresh lookup and escape per call, and nothing is cached.
     */
    public String getVerificationSentTooRecentlyMsg() {
        return WebUtils.escapeForSingleQuotedJSString(getMessage("verification-sent-too-recently"));
    }

    public String getEmailDeletedMsg() {
        return WebUtils.escapeForSingleQuotedJSString(getMessage("email-deleted"));
    }

    public String getInvalidEmailMsg() {
        return WebUtils.escapeForSingleQuotedJSString(getMessage("invalid-email"));
    }

    public String getEmailTakenMsg() {
        return WebUtils.escapeForSingleQuotedJSString(getMessage("email-taken"));
    }

    public String getEmailTakenAdminMsg() {
        return WebUtils.escapeForSingleQuotedJSString(getMessage("email-taken-admin"));
    }

    public String getPrimaryEmailMsg() {
        return WebUtils.escapeForSingleQuotedJSString(getMessage("primary-email"));
    }
}
