/*
 * Sends plain-text or HTML email, with optional file attachments, through a Spring JavaMailSender
 * that it configures from ConfigManager settings. configure() reads the server, port, credentials
 * and TLS mode and writes them onto the sender. It runs from init() and again at the start of
 * every multi-address send(), so setting changes take effect without a restart. The two shorter
 * send overloads both delegate to the four-argument send(). That method builds one MIME message
 * and sends it once per address, changing only the recipient between sends.
 */
package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.MailManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.annotation.Nullable;
import javax.mail.internet.MimeMessage;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.JavaMailSenderImpl;
import org.springframework.mail.javamail.MimeMessageHelper;

/**
 * Sends emails to recipients and attaches attachments if passed in.
 */
public class MailManagerImpl
        extends ServiceBase
        implements MailManager {

    private static final Log logger = LogFactory.getLog(MailManagerImpl.class);

    /**
     * Charset name passed to MimeMessageHelper as the message encoding, not a MIME content type.
     */
    private static final String EMAIL_CONTENT_TYPE = "UTF-8";

    /**
     * Must be set before init() or send(), because configure() and send() dereference it without a
     * null check.
     */
    @Nullable private ConfigManager _configManager;
    /**
     * configure() casts this to JavaMailSenderImpl, so any sender injected through setMailSender
     * must be that class or a subclass.
     */
    private JavaMailSender _mailSender = new JavaMailSenderImpl();

    // Public ======================================================================================

    public void init() {
        configure();
    }

    /**
     * Configure the mail server settings.
     */
    protected void configure() {
        JavaMailSenderImpl sender = (JavaMailSenderImpl) getMailSender();

        sender.setHost(getConfigManager().getString("notify.smtp.server"));

        // A port of zero or less leaves the sender's own default port in place.
        int port = getConfigManager().getInteger("notify.smtp.port");
        if (port > 0) {
            sender.setPort(port);
        }
        logger.debug("Configuring SMTP - server: " + sender.getHost() +
                ", port: " + sender.getPort());

        // trimToNull makes a whitespace-only username count as absent, which turns authentication
        // off.
        String smtpUser = StringUtils.trimToNull(getConfigManager().getString("notify.smtp.username"));

        Properties jMailProps = new Properties();
        if (StringUtils.isNotBlank(smtpUser)) {
            logger.debug("Enabling SMTP(S) authentication for sending email notifications");
            jMailProps.setProperty("mail.smtp.auth", "true");
            jMailProps.setProperty("mail.smtps.auth", "true");

            sender.setUsername(smtpUser);
            // The password is read only when a username is present.
            sender.setPassword(getConfigManager().getString("notify.smtp.password"));
        } else {
            logger.debug("Disabling SMTP(S) authentication for sending email notifications");
            jMailProps.setProperty("mail.smtp.auth", "false");
            jMailProps.setProperty("mail.smtps.auth", "false");
        }


        // Port 465 always selects implicit SSL over the smtps protocol and ignores the enable-tls
        // setting. Any other port falls through to STARTTLS or plain SMTP.
        if (port == 465) {
            logger.debug("Using SMTPS for sending email notifications.");
            sender.setProtocol("smtps");
            jMailProps.setProperty("mail.smtp.ssl.enable", "true");
            jMailProps.setProperty("mail.smtp.starttls.enable", "false");

        } else if (getConfigManager().getBoolean("notify.smtp.enable-tls")) {
            logger.debug("Using STARTTLS for sending email notifications.");
            sender.setProtocol("smtp");
            jMailProps.setProperty("mail.smtp.starttls.enable", "true");

        } else {
            logger.debug("Using SMTP plain for sending email notifications.");
            sender.setProtocol("smtp");

            jMailProps.setProperty("mail.smtp.ssl.enable", "false");
            jMailProps.setProperty("mail.smtp.starttls.enable", "false");
        }

        // Timeouts are in milliseconds: 120000 is two minutes. They are set for both the smtp and
        // smtps property names because the protocol chosen above varies.
        jMailProps.setProperty("mail.smtp.connectiontimeout", "120000");
        jMailProps.setProperty("mail.smtp.timeout", "120000");
        jMailProps.setProperty("mail.smtps.connectiontimeout", "120000");
        jMailProps.setProperty("mail.smtps.timeout", "120000");

        if (getConfigManager().getBoolean("notify.smtp.debug")) {
            logger.debug("SMTP debug logging enabled - check the service.log for the output.");
            jMailProps.setProperty("mail.debug", "true");
        }

        // A fresh Properties object replaces the whole set on each call, so settings from an
        // earlier configuration, such as auth=true, do not linger.
        sender.setJavaMailProperties(jMailProps);
    }

    /* (non-Javadoc)
     * @see biz.brarorex.pcng.service.MailManager#isMailConfigured()
     */
    public boolean isMailConfigured() {
        // Only the server name is checked. The port and credentials may still be unset.
        return StringUtils.isNotEmpty(getConfigManager().getString("notify.smtp.server"));
    }

    /* (non-Javadoc)
     * @see biz.brarorex.pcng.service.MailManager#send(java.lang.String, java.lang.String)
     */
    public void send(String address, String body) {
        List<String> addresses = new ArrayList<String>();
        addresses.add(address);
        // The boolean result is discarded, but a ServiceException from a failed send still
        // propagates to the caller.
        send(addresses, null, body, null);
    }

    /* (non-Javadoc)
     * @see biz.brarorex.pcng.service.MailManager#send(java.util.List, java.lang.String,
     * java.lang.String)
     */
    public boolean send(List<String> addresses, @Nullable String subject, String body) {
        return send(addresses, subject, body, null);
    }

    /* (non-Javadoc)
     * @see biz.brarorex.pcng.service.MailManager#send(java.util.List, java.lang.String,
     * java.lang.String, java.util.List)
     */
    @SuppressWarnings("resource")
    public boolean send(List<String> addresses, @Nullable String subject, String body, @Nullable List<EmailAttachment> attachments) {
        boolean sent = false;

        boolean hasAttachments = false;
        if (attachments != null && attachments.size() > 0) {
            hasAttachments = true;
        }

        // Reconfigures on every call so the latest SMTP settings are used.
        configure();

        MimeMessage msg = getMailSender().createMimeMessage();
        MimeMessageHelper helper;
        String from = getConfigManager().getString("notify.mail.from");
        // A null or blank subject is replaced by the configured default subject.
        if (StringUtils.isBlank(subject)) {
            subject = getConfigManager().getString("notify.mail.subject");
        }

        // The test is a case-sensitive substring match on "<html>". A null body yields false.
        boolean html = StringUtils.contains(body, "<html>");

        logger.debug("Sending email with subject: " + subject + " to: " + addresses +
                ", html: " + html);

        try {
            // A multipart message is built only when at least one attachment is given.
            helper = new MimeMessageHelper(msg, hasAttachments, EMAIL_CONTENT_TYPE);

            helper.setFrom(from);
            helper.setSubject(subject);
            helper.setText(body, html);

            if (attachments != null) {
                for (EmailAttachment ea : attachments) {
                    helper.addAttachment(ea.getAttachmentName(), ea.getFileSystemResource(), ea.getMimeType());
                }
            }
        } catch (Exception exc) {
            logger.error("Error setting up email: " + exc.getMessage() + ". From: " + from +
                    ", subject: " + subject);
            // A setup failure is thrown before any address is tried, so nothing is sent.
            throw new ServiceException(exc);
        }

        ServiceException e = null;
        // The same message is reused with its recipient overwritten. Each address gets a separate
        // send and never sees the others; for example, ["a", " ", "b"] gives two sends.
        for (String address : addresses) {
            if (StringUtils.isNotBlank(address)) {
                try {
                    helper.setTo(address);

                    getMailSender().send(msg);
                    sent = true;
                } catch (Exception exc) {
                    String error = "Error sending email: " + exc.getMessage() + ". Address: " +
                            address +
                            ", subject: " + subject + ", error: " + exc.getMessage();
                    logger.error(error, exc);
                    // A failure does not stop the loop. The remaining addresses are still tried,
                    // and only the last failure is kept.
                    e = new ServiceException(error, exc);
                }
            }
        }

        // The exception is thrown even if some addresses succeeded, so the caller never sees a
        // true result in that case.
        if (e != null) {
            throw e;
        }

        // Returns false when the list is empty or every address is blank.
        return sent;
    }

    // Accessors ===================================================================================

    public ConfigManager getConfigManager() {
        return _configManager;
    }

    public void setConfigManager(ConfigManager configManager) {
        _configManager = configManager;
    }

    public JavaMailSender getMailSender() {
        return _mailSender;
    }

    public void setMailSender(JavaMailSender mailSender) {
        _mailSender = mailSender;
    }
}
