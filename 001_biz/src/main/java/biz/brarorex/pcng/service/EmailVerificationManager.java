package biz.brarorex.pcng.service;

import biz.brarorex.pcng.domain.UserEmailAddress;

import javax.annotation.Nullable;

/**
 * For managing a server's reaction to (UN)VERIFY emails
 *
 */
public interface EmailVerificationManager {

    public static class SendVerificationEmailResponse {

        public enum Status {
            /**
             * If we successfully sent the verification email
             */
            SUCCESS,
            /**
             * If we were asked to send too many verification emails in a period of time
             */
            TOO_SOON,
            /**
             * If we wanted to send an email but the user was already verified
             */
            ALREADY_VERIFIED,
            /**
             * If the requester is not the owner of the email we were asked to send
             */
            NOT_OWNER
        }

        private final Status _status;
        @Nullable
        private final UserEmailAddress _email;

        /**
         * Status is stored as given, with no check against whether an email is present.
         */
        public SendVerificationEmailResponse(Status status, @Nullable UserEmailAddress email) {
            _status = status;
            _email = email;
        }

        public Status getStatus() {
            return _status;
        }

        @Nullable
        public UserEmailAddress getEmail() {
            return _email;
        }
    }

    /**
     * Send a verification email
     *
     * @param requester the user who is making this request from our side. For instance if a user is self-verifying then
     *                  the server might fill in their email as the requester.
     */
    SendVerificationEmailResponse sendVerificationEmail(String requester);

    /**
     * Send a verification email as an admin.
     */
    SendVerificationEmailResponse sendVerificationEmail(String email, String adminUsername);

    /**
     * A user has come back to us with instructions to VERIFY or UNVERIFY themselves, so let's do that, if possible.
     *
     * @param email     their email address
     * @param nonceCode the (redeemed) nonce code
     */
    @Nullable
    UserEmailAddress verifyUsingNonce(String email, String nonceCode);

    /**
     * Admin is doing the unverification - you don't need a nonce to do this. Note the calling method must always do
     * requisite permissions checking
     */
    @Nullable
    UserEmailAddress verifyAsAdmin(String email, String instructionCode);

    /**
     * @return true if the verification request for this email address has expired
     */
    boolean isExpired(UserEmailAddress email);

    /**
     * Subject, body and success-message templates for verification, each with a setter.
     */
    String getVerifyEmailSubjectTemplate();

    void setVerifyEmailSubjectTemplate(String value);

    String getVerifyEmailBodyTemplate();

    void setVerifyEmailBodyTemplate(String value);

    String getVerifyEmailSuccessMessageTemplate();

    void setVerifyEmailSuccessMessageTemplate(String value);
}
