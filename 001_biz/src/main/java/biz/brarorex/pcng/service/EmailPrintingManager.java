/*
 * Defines the contract for an email printing service. It covers start and stop with status
 * queries, submitting a message directly as a job, releasing a job by UUID, message templates, and
 * mail connection settings. The nested enums supply localized descriptions, default ports for each
 * security scheme, and the protocol string used for each protocol under a given scheme.
 */
package biz.brarorex.pcng.service;

import biz.brarorex.pcng.util.Messages;

import com.google.common.collect.ImmutableMap;

import jakarta.mail.Message;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

public interface EmailPrintingManager {

    String VERIFICATION_TEMPLATE_LINK = "verify-link";

    void startService();

    void stopService();

    /**
     * Submits the email message directly to the email printing service.
     *
     * @param email the email message
     */
    void createJob(Message email);

    boolean isStarting();

    boolean isStopping();

    boolean isNotConfigured();

    boolean isOk();

    boolean isWaiting();

    boolean isError();

    EmailPrintingManager.EmailPrintingStatus getStatus();

    void setStatus(EmailPrintingManager.EmailPrintingStatus isStartupOk);

    /**
     * May return null, so callers must handle a null result.
     */
    @Nullable
    String releaseJob(UUID jobId);

    String getAttachmentErrorTemplate();

    String getGeneralErrorTemplate();

    String getVerificationTemplate();

    String getConfirmationTemplate();

    String getGuestInstructionsEmailTemplate();

    EmailPrintingManager.EmailPrintingSecurityScheme getSecurityScheme();

    void setSecurityScheme(EmailPrintingManager.EmailPrintingSecurityScheme securityScheme);

    boolean getRejectUntrustedCertificates();

    void setRejectUntrustedCertificates(boolean rejectUntrustedCertificates);

    EmailPrintingManager.EmailPrintingProtocol getProtocol();

    void setProtocol(EmailPrintingManager.EmailPrintingProtocol protocol);

    String getReadFolder();

    String getEmailPrintSupportedFormats();

    String getEmailPrintSignInMessage();

    void setEmailPrintSignInMessage(String signInMessage);

    /**
     * getLocalizedDescription builds its message key from the constant name with no arguments. For
     * example, WAITING looks up "EmailPrintingManager.EmailPrintingStatus.WAITING".
     */
    public static enum EmailPrintingStatus {

        STARTING,
        STOPPING,
        OK,
        ERROR,
        STOPPED,
        WAITING,
        NOT_CONFIGURED;

        public String getLocalizedDescription(Locale locale) {
            return Messages.getString(EmailPrintingManager.class, locale, "EmailPrintingManager.EmailPrintingStatus." + name(), new String[0]);
        }

    }

    /**
     * Each scheme maps EmailPrintingProtocol constant names to a default port. STARTTLS and NONE
     * carry identical tables, and only SSL differs. SSL uses 995 and 993, the standard ports for
     * POP3 and IMAP over SSL.
     */
    public static enum EmailPrintingSecurityScheme {

        SSL(ImmutableMap.of(
                EmailPrintingProtocol.POP3.name(), 995,
                EmailPrintingProtocol.IMAP.name(), 993,
                EmailPrintingProtocol.MS_IMAP_OAUTH.name(), 993,
                EmailPrintingProtocol.GMAIL_OAUTH.name(), 993
        )),

        STARTTLS(ImmutableMap.of(
                EmailPrintingProtocol.POP3.name(), 110,
                EmailPrintingProtocol.IMAP.name(), 143,
                EmailPrintingProtocol.MS_IMAP_OAUTH.name(), 143,
                EmailPrintingProtocol.GMAIL_OAUTH.name(), 0
        )),

        NONE(ImmutableMap.of(
                EmailPrintingProtocol.POP3.name(), 110,
                EmailPrintingProtocol.IMAP.name(), 143,
                EmailPrintingProtocol.MS_IMAP_OAUTH.name(), 143,
                EmailPrintingProtocol.GMAIL_OAUTH.name(), 0
        ));

        private final Map<String, Integer> _defaultPorts;

        EmailPrintingSecurityScheme(Map<String, Integer> defaultPorts) {
            _defaultPorts = defaultPorts;
        }

        /**
         * The key must be a protocol's name(), such as "IMAP", not its protocolName "imap". For
         * example, SSL.getDefaultPort("POP3") gives 995, and
         * STARTTLS.getDefaultPort("GMAIL_OAUTH") gives 0.
         */
        public int getDefaultPort(String protocol) {
            return _defaultPorts.get(protocol);
        }

        public String getLocalizedDescription(Locale locale) {
            return Messages.getString(EmailPrintingManager.class, locale, "EmailPrintingManager.EmailPrintingSecurityScheme." + name(), new String[0]);
        }

    }

    /**
     * Each constant holds a base store name. IMAP, MS_IMAP_OAUTH and GMAIL_OAUTH all share "imap".
     */
    public static enum EmailPrintingProtocol {

        POP3("pop3"),

        IMAP("imap"),

        MS_IMAP_OAUTH("imap"),

        GMAIL_OAUTH("imap"),
        ;

        public static final String DEFAULT_FOLDER = "INBOX";

        private final String protocolName;

        EmailPrintingProtocol(String protocolName) {
            this.protocolName = protocolName;
        }

        /**
         * STARTTLS and NONE keep the base name, and SSL, the only other scheme, takes the default
         * branch and appends "s". For example, POP3 under SSL gives "pop3s", and GMAIL_OAUTH under
         * STARTTLS gives "imap". securityScheme must not be null, since a switch on a null enum
         * throws NullPointerException.
         */
        public String protocolName(EmailPrintingManager.EmailPrintingSecurityScheme securityScheme) {
            String protocolName;
            switch (securityScheme) { // NOSONAR
                case STARTTLS:
                case NONE:
                    protocolName = this.protocolName;
                    break;
                default:
                    protocolName = this.protocolName + "s";
                    break;
            }
            return protocolName;
        }

        /**
         * The key follows the same pattern as the other enums, for example
         * "EmailPrintingManager.EmailPrintingProtocol.POP3".
         */
        public String getLocalizedDescription(Locale locale) {
            return Messages.getString(EmailPrintingManager.class, locale, "EmailPrintingManager.EmailPrintingProtocol." + name(), new String[0]);
        }

    }

}
