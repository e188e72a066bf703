/*
 * Sends notification mail through one shared JavaMailSenderImpl whose host, port, credentials,
 * protocol and JavaMail properties are rebuilt from ConfigManager settings by configure(), which
 * runs at init and again before every send and reply. When OAuth is enabled, configure picks an
 * OAuth SMTP manager by server name, starts or refreshes it, and uses its access token as the
 * password. The main send refuses to go on unless that manager reports OK or known-good client
 * details. Messages are built with MimeMessageHelper and sent directly, or, once a throttling
 * error has set a deadline, scheduled on a single-thread executor that runs them after the
 * deadline. setConfigManager must be called before init, and the throttle flag and deadline are
 * shared between sending threads under synchronized blocks on this instance.
 */
package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.domain.SMTPEncryptionMethod;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.MailManager;
import biz.brarorex.pcng.service.OAuthSMTPManager;
import biz.brarorex.pcng.service.impl.emailprinting.EmailPrintingService;
import biz.brarorex.pcng.service.impl.emailprinting.GmailUtils;
import biz.brarorex.pcng.util.TrustAllSSLSocketFactory;

import com.google.common.base.Preconditions;
import com.google.common.collect.Collections2;
import com.papercut.server.lang.service.ServiceException;

import jakarta.annotation.Nullable;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.mail.MailSendException;
import org.springframework.mail.javamail.JavaMailSenderImpl;
import org.springframework.mail.javamail.MimeMessageHelper;

public class MailManagerImpl implements MailManager {

    private static final Logger logger = LoggerFactory.getLogger(MailManagerImpl.class);
    private static final String EMAIL_CONTENT_TYPE = "UTF-8";
    /**
     * Drops blank entries from recipient lists before they reach the helper;
     * StringUtils.isNotBlank is false for null, empty and whitespace-only strings.
     */
    private final static Predicate<String> NON_EMPTY_ADDRESSES = (addr) -> StringUtils.isNotBlank(addr);
    private ConfigManager _configManager;
    private OAuthSMTPManager oAuthSMTPManager;
    /**
     * The one sender used by every send and reply; configure() changes its settings in place each
     * time, so a send uses whatever configuration was applied last.
     */
    private final JavaMailSenderImpl mailSender = new JavaMailSenderImpl();



    /**
     * Set by updateThrottleState after a throttling error and cleared at the start of send once
     * throttledUntil has passed; while it is set, sends go through executorService instead of
     * going out directly.
     */
    private volatile boolean isSMTPThrottled = false;
    private ScheduledExecutorService executorService;
    /**
     * Epoch milliseconds until which sends are delayed; 0 means no deadline.
     */
    private volatile Long throttledUntil = 0L;

    /**
     * getConfigManager throws IllegalStateException until setConfigManager has been called, so the
     * config manager must be injected before this runs.
     */
    public void init() {
        configure();
    }

    protected void configure() {

        // The manager is chosen by the server name: one containing "gmail" or "google" gets the
        // Google implementation and any other gets the Outlook one, so smtp.gmail.com selects
        // Google.
        if(getConfigManager().getBoolean("notify.smtp.is-oauth")){
            if(getConfigManager().getString("notify.smtp.server").contains("gmail") || getConfigManager().getString("notify.smtp.server").contains("google")){
                logger.debug("[MailManagerImpl] Setting OAuth SMTP manager as Gmail");
                setoAuthSMTPManager(OAuthSMTPManagerGoogleImpl.getInstance(getConfigManager()));
            }else{
                //outlook
                setoAuthSMTPManager(OAuthSMTPManagerOutlookImpl.getInstance(getConfigManager()));
            }
            if(oAuthSMTPManager != null){
                logger.debug("[MailManagerImpl] OAuthSMTPManager is set, starting service.");

                // A missing or dead service thread is restarted; a live thread that is waiting
                // only has its access token reconfigured, and a live thread that is not waiting is
                // left alone.
                if(!oAuthSMTPManager.isServiceThreadValid()){
                    // service thread required
                    logger.debug("New service thread required, starting it anew.");
                    oAuthSMTPManager.startService();
                }else{
                    // if it exists
                    if(oAuthSMTPManager.isWaiting()){
                        logger.debug("service thread exists, config access token only.");
                        // can attempt to grab access token
                        oAuthSMTPManager.configureAccessToken(false);
                    }
                }
            }else{
                logger.warn("SMTP service is supposedly using OAuth but OAuth SMTP Manager is not set.");
            }
        }

        JavaMailSenderImpl sender = mailSender;

        sender.setHost(getConfigManager().getString("notify.smtp.server"));
        // A zero or negative port leaves the sender's port unchanged.
        int port = getConfigManager().getInteger("notify.smtp.port");
        if (port > 0) {
            sender.setPort(port);
        }
        logger.debug("Configuring SMTP - server: {}, port: {}", sender.getHost(), sender.getPort());

        // trimToNull turns a blank user name into null, which sends control to the branch below
        // that turns authentication off.
        String smtpUser = StringUtils.trimToNull(getConfigManager().getString("notify.smtp.username"));

        SMTPEncryptionMethod encryptionMethod = getSMTPEncryptionMethod();

        Properties jMailProps = new Properties();

        if (StringUtils.isNotBlank(smtpUser)) {
            logger.debug("Enabling SMTP(S) authentication for sending email notifications");
            jMailProps.setProperty("mail.smtp.auth", "true");
            jMailProps.setProperty("mail.smtps.auth", "true");
            sender.setUsername(smtpUser); // sets this as OAuth user if using OAuth method

            if(getConfigManager().getBoolean("notify.smtp.is-oauth")){

                // The token is used as the password only when the manager is OK or has client
                // details that worked before; otherwise no password is set here, and the sender
                // keeps whatever an earlier configure call gave it.
                if(oAuthSMTPManager != null && (oAuthSMTPManager.isOk() || oAuthSMTPManager.isCurrentClientDetailsOK())){
                    logger.debug("set OAuth SMTP manager access token as password");
                    sender.setPassword(oAuthSMTPManager.getAccessToken());
                    if(getConfigManager().getString("notify.smtp.server").contains("gmail") || getConfigManager().getString("notify.smtp.server").contains("google")){
                        jMailProps.setProperty("mail.smtp.auth.mechanisms", "XOAUTH2");
                    }else{
                        // For the non-Google provider only XOAUTH2 is allowed: LOGIN and PLAIN are
                        // disabled, smtps auth is switched off, and the mail.smtp.host property is
                        // set to a fixed value that does not depend on notify.smtp.server.
                        jMailProps.setProperty("mail.smtps.auth","false");
                        jMailProps.setProperty("mail.smtp.auth.mechanisms", "XOAUTH2");
                        jMailProps.setProperty("mail.smtp.auth.login.disable", "true");
                        jMailProps.setProperty("mail.smtp.auth.plain.disable", "true");
                        jMailProps.setProperty("mail.smtp.host", "smtp.office365.com");
                    }
                    jMailProps.setProperty("mail.debug.auth", "true");
                }else{
                    logger.warn("Cannot set access token as password for JavaMail sender. OAuthSMTPManager is not OK." +
                        "OAuthSMTPManager is null? {}", oAuthSMTPManager == null);
                }

                if(oAuthSMTPManager != null){
                    // The extra note is logged only when the manager is in error even though its
                    // client details are marked as having worked.
                    String oauthManagerHasError = (oAuthSMTPManager.isCurrentClientDetailsOK()&&oAuthSMTPManager.isError()) ?
                            " Client currently in error but worked before." : "";
                    logger.debug("OAuthSMTPManager's current status: {}.{}",
                            oAuthSMTPManager.getStatus(), oauthManagerHasError);
                }
            }else{
                sender.setPassword(getConfigManager().getString("notify.smtp.password"));
            }
        } else {
            logger.debug("Disabling SMTP(S) authentication for sending email notifications");
            jMailProps.setProperty("mail.smtp.auth", "false");
            jMailProps.setProperty("mail.smtps.auth", "false");
            sender.setUsername(null);
            sender.setPassword(null);
        }

        // With notify.smtp.reject-untrusted-certificates true, the standard SSLSocketFactory is
        // used; when it is false or unset, TrustAllSSLSocketFactory is used.
        final Class<? extends SocketFactory> socketFactoryClass =
            (getConfigManager().getBooleanWithDefault("notify.smtp.reject-untrusted-certificates", false)) ?
                SSLSocketFactory.class : TrustAllSSLSocketFactory.class;

        // SSL uses the smtps protocol with TLS from the start of the connection, so STARTTLS is
        // turned off; TLS uses smtp upgraded by STARTTLS; any other method sends over plain smtp
        // with both turned off.
        if (encryptionMethod.equals(SMTPEncryptionMethod.SSL)) {
            logger.debug("Using SMTPS for sending email notifications.");
            sender.setProtocol("smtps");

            jMailProps.setProperty("mail.smtps.socketFactory.class", socketFactoryClass.getName());
            // The socket factory port property is set only for a positive configured port and is
            // otherwise left unset.
            if (port > 0) {
                jMailProps.setProperty("mail.smtps.socketFactory.port", String.valueOf(port));
            }
            jMailProps.setProperty("mail.smtp.ssl.enable", "true");
            jMailProps.setProperty("mail.smtp.starttls.enable", "false");
        } else if (encryptionMethod.equals(SMTPEncryptionMethod.TLS)) {
            logger.debug("Using STARTTLS for sending email notifications.");
            sender.setProtocol("smtp");
            jMailProps.setProperty("mail.smtp.starttls.enable", "true");
            jMailProps.setProperty("mail.smtp.ssl.socketFactory.class", socketFactoryClass.getName());
            jMailProps.setProperty("mail.smtp.ssl.socketFactory.port", String.valueOf(port));

        } else {
            logger.debug("Using SMTP plain for sending email notifications.");
            sender.setProtocol("smtp");
            jMailProps.setProperty("mail.smtp.ssl.enable", "false");
            jMailProps.setProperty("mail.smtp.starttls.enable", "false");
        }

        // Connect and read timeouts of 120000 ms, that is two minutes, for both protocols, so a
        // server that stops responding cannot hold a sending thread indefinitely.
        jMailProps.setProperty("mail.smtp.connectiontimeout", "120000");
        jMailProps.setProperty("mail.smtp.timeout", "120000");
        jMailProps.setProperty("mail.smtps.connectiontimeout", "120000");
        jMailProps.setProperty("mail.smtps.timeout", "120000");

        if (getConfigManager().getBoolean("notify.smtp.debug")) {
            logger.debug("SMTP debug logging enabled - check the service.log for the output.");
            jMailProps.setProperty("mail.debug", "true");
        }
        // The whole property set is replaced, so properties from an earlier configure call do not
        // carry over, for example the XOAUTH2 settings after OAuth is switched off.
        sender.setJavaMailProperties(jMailProps);
    }

    private SMTPEncryptionMethod getSMTPEncryptionMethod() {
        // Reads the field directly and skips the check in getConfigManager; it is only called from
        // configure, after that check has already passed.
        return SMTPEncryptionMethod.getEnumFromNullable(_configManager.getString("notify.smtp.encryption-method"));
    }

    /**
     * Check whether mail notifications are configured.
     * 
     * @return true, if there is a SMTP server configured, false otherwise.
     */
    @Override
    public boolean isMailConfigured() {
        // Only emptiness is checked, so a server value made of spaces counts as configured.
        return StringUtils.isNotEmpty(getConfigManager().getString("notify.smtp.server"));
    }

    @Override
    public void send(String address, @Nullable String subject, String body) {
        // The boolean from the list overload is dropped here; errors still reach the caller as
        // ServiceException.
        List<String> addresses = new ArrayList<String>();
        addresses.add(address);
        send(addresses, subject, body, null);
    }

    @Override
    public boolean send(List<String> addresses, @Nullable String subject, String body) {
        return send(addresses, subject, body, null);
    }

    @Override
    public boolean send(List<String> addresses, @Nullable String subject, String body,
            @Nullable List<EmailAttachment> attachments) {
        return send(addresses, null, null, subject, body, attachments, null);
    }

    /**
     * Send an email to one or more addresses with optional attachments
     */
    @Override
    public boolean send(List<String> toAddrs, @Nullable List<String> ccAddrs, @Nullable List<String> bccAddrs,
            @Nullable String subject, String body, @Nullable List<EmailAttachment> attachments,
            @Nullable EmailFrom from) {

        // The OAuth flag is read once and used for the whole call.
        boolean isUsingOAuth = getConfigManager().getBoolean("notify.smtp.is-oauth");

        String replyToAddress = null;
        String replyToName = null;


        // Clears an expired throttle under the lock: when the time is past throttledUntil, the
        // flag and deadline are reset and the delay executor is shut down, so with throttledUntil
        // 1000 and now 1500 this message goes out directly.
        synchronized (this) {
            if(isSMTPThrottled){
                if(throttledUntil > 0 && System.currentTimeMillis() > throttledUntil){
                    isSMTPThrottled = false;
                    throttledUntil = 0L;
                    if(executorService != null){
                        executorService.shutdown();
                        executorService = null;
                    }
                }
            }
        }


        final boolean hasAttachments = (attachments != null && !attachments.isEmpty());

        // Reapplies the current settings, including the manager's current access token as
        // password, to the shared sender before the message is created.
        configure(); // reload config

        MimeMessage msg = this.mailSender.createMimeMessage();

        final MimeMessageHelper helper;
        // With no caller sender, the configured notify.mail.from address is used. Under OAuth, the
        // caller's address moves to Reply-To while From becomes the configured address with the
        // caller's display name.
        if (from == null) {
            // insert default from (no replyTo)
            from =
                EmailFrom.create(getConfigManager().getString("notify.mail.from"), null);
        }else{
            // insert user replyTo as from (if using OAuth)
            if(isUsingOAuth){
                replyToAddress = from.getEmailFrom();
                replyToName = from.getPersonName();
                from = EmailFrom.create(getConfigManager().getString("notify.mail.from"),
                        replyToName);
            }
        }
        Preconditions.checkState(from != null, "Cannot send emails - no from email address configured");

        if (StringUtils.isBlank(subject)) {
            // use default subject
            subject = getConfigManager().getString("notify.mail.subject");
        }

        // HTML is detected only by a literal lowercase <html> tag in the body;
        // StringUtils.contains returns false for a null body.
        final boolean html = StringUtils.contains(body, "<html>");
        logger.debug("Sending email with subject: {}, to: {}, cc: {}, bcc: {}, html: {}", subject, toAddrs, ccAddrs,
                bccAddrs, html);

        // instead of letting this fail, check for status first
        if(isUsingOAuth){
            logger.debug("Sending email using SMTP over OAuth, checking status first...");
            // When the OAuth manager is missing, or neither OK nor marked with working client
            // details, the method returns false before building the message instead of throwing.
            if(oAuthSMTPManager == null || !(oAuthSMTPManager.isOk()||oAuthSMTPManager.isCurrentClientDetailsOK())){
                logger.error("Unable to send outgoing mail. Currently OAuth SMTP Manager is {}",
                        (oAuthSMTPManager == null) ? "null" : oAuthSMTPManager.getStatus());
                return false;
            }
        }

        try {
            // The message is multipart only when there are attachments, since MimeMessageHelper
            // allows addAttachment only on a multipart message.
            helper = new MimeMessageHelper(msg, hasAttachments, EMAIL_CONTENT_TYPE);
            helper.setFrom(from.getEmailFrom(), from.getPersonName());

            if(replyToAddress != null){
                logger.debug("The from address has been overridden, it is now used as the ReplyTo address, " +
                        "while the from address uses sys default");
                // replyToName may be null, so fall back to an empty personal name
                helper.setReplyTo(new InternetAddress(replyToAddress,
                        (replyToName == null) ? "" : replyToName));
            }

            helper.setSubject(subject);
            helper.setText(body, html);

            if (attachments != null) {
                for (EmailAttachment ea : attachments) {
                    helper.addAttachment(ea.getAttachmentName(), ea.getFileSystemResource(), ea.getMimeType());
                }
            }

        } catch (Exception exc) {
            // Any failure while building the sender, body or attachments is wrapped in
            // ServiceException before any send attempt.
            logger.error("Error setting up email: {}. From: {}, subject: {}", exc.getMessage(), from, subject);
            throw new ServiceException(exc);
        }

        try {
            if (toAddrs != null && !toAddrs.isEmpty()) {
                // Null or empty lists leave the header unset; blank entries are filtered out of
                // non-empty lists.
                helper.setTo(Collections2.filter(toAddrs, NON_EMPTY_ADDRESSES::test).toArray(new String[0]));
            }

            if (ccAddrs != null && !ccAddrs.isEmpty()) {
                helper.setCc(Collections2.filter(ccAddrs, NON_EMPTY_ADDRESSES::test).toArray(new String[0]));
            }

            if (bccAddrs != null && !bccAddrs.isEmpty()) {
                helper.setBcc(Collections2.filter(bccAddrs, NON_EMPTY_ADDRESSES::test).toArray(new String[0]));
            }


            // Under a throttle, the message is scheduled for throttledUntil and this thread waits
            // for the result; a deadline already past gives a delay of 0, and throttledUntil 5000
            // with now 3000 gives a wait of 2000 ms.
            if(!isSMTPThrottled){
                sendMessageAndUpdateOAuthManagerStatus(msg, isUsingOAuth);
                return true;
            }else{
                // if isSMTPThrottled
                Future<Boolean> future;
                synchronized (this) {
                    if(executorService == null){
                        // Created on first need and reused, so throttled messages are sent one at
                        // a time on a single thread.
                        executorService = Executors.newSingleThreadScheduledExecutor();
                    }
                    long waitingTime = throttledUntil - System.currentTimeMillis();
                    future = executorService.schedule(() -> {
                        try {
                            sendMessageAndUpdateOAuthManagerStatus(msg, isUsingOAuth);
                            return true;
                        }catch(RuntimeException re){
                            logger.error("Runtime error while trying to send mail with executor: {}", re.getMessage());
                            return false;
                        }
                    }, (waitingTime > 0) ? waitingTime : 0L, TimeUnit.MILLISECONDS);
                }

                // Blocks until the scheduled send has run; InterruptedException or
                // ExecutionException falls through to the generic catch below.
                return future.get();
            }

        } catch (MessagingException me){
            // A MessagingException here comes from setting recipients; it is still checked for a
            // throttling back-off before being rethrown.
            updateThrottleState(me);
            throw new ServiceException(me.getMessage());
        }
        catch (Exception exc) {
            String error = String.format(
                    "Error sending email: %s. Addresses to: %s, cc: %s," + " bcc: %s, subject: %s, error: %s",
                    exc.getMessage(), toAddrs, ccAddrs, bccAddrs, subject, exc.getMessage());
            logger.error(error, exc);

            // Spring reports per-message failures inside MailSendException, so each inner
            // MessagingException is also checked for a throttling back-off.
            if(exc instanceof MailSendException){
                for(Exception e : ((MailSendException) exc).getMessageExceptions()){
                    if(e instanceof MessagingException){
                        updateThrottleState((MessagingException) e);
                    }
                }
            }

            // An authentication failure marks the OAuth manager as ERROR; for the Google manager
            // without known-good client details, the stored Gmail credentials and the refresh
            // token setting are also cleared.
            if(oAuthSMTPManager != null && exc.getMessage() != null && exc.getMessage().contains("Authentication failed")){
                oAuthSMTPManager.setStatus(OAuthSMTPManager.OAuthNotificationStatus.ERROR);
                if(oAuthSMTPManager instanceof OAuthSMTPManagerGoogleImpl){
                    if(!oAuthSMTPManager.isCurrentClientDetailsOK()){
                        GmailUtils.updateGmailCredentials("", "", true);
                        getConfigManager().setString("notify.smtp.oauth-refresh-token", "");
                    }
                }
            }
            throw new ServiceException(error, exc);
        }
    }//end send


    /**
     * Acts only with OAuth on and the Outlook manager. A positive back-off read from the error
     * sets the flag and a deadline that many milliseconds from now, so a back-off of 30000 at now
     * 1000 gives throttledUntil 31000; a zero or negative value changes nothing.
     */
    private synchronized void updateThrottleState(MessagingException me){
        if(getConfigManager().getBoolean("notify.smtp.is-oauth") && oAuthSMTPManager != null){
            if(oAuthSMTPManager instanceof OAuthSMTPManagerOutlookImpl){
                Integer backoffTime = EmailPrintingService.extractBackOffTimeFromMicrosoftThrottlingMessage(me);

                if(backoffTime > 0){
                    logger.error("MessagingException due to throttling. Error: {}", me.getMessage());
                    isSMTPThrottled = true;
                    throttledUntil = backoffTime + System.currentTimeMillis();
                }
            }
        }
    }

    /**
     * The OAuth client details are marked as working, and the status set to OK, only after
     * mailSender.send returns without throwing. The manager must be non-null here, which send has
     * already checked whenever OAuth is on.
     */
    private void sendMessageAndUpdateOAuthManagerStatus(MimeMessage msg, boolean isUsingOAuth){
        mailSender.send(msg);
        if(isUsingOAuth){
            oAuthSMTPManager.setCurrentClientDetailsOK(true);
            if(!oAuthSMTPManager.isOk()){
                oAuthSMTPManager.setStatus(OAuthSMTPManager.OAuthNotificationStatus.OK);
            }
        }
    }

    @Override
    public void sendAsync(final List<String> addresses, final String subject, final String body,
            final String threadNamePrefix) {
        // Sends on a new daemon thread named with the prefix plus the current time in
        // milliseconds; the thread does not keep the JVM alive, and any exception is swallowed.
        Thread t = new Thread(() -> {
            try {
                send(addresses, subject, body);
            } catch (Exception e) {
                // Logging already done in same class
            }
        }, threadNamePrefix + System.currentTimeMillis());
        t.setDaemon(true);
        t.start();
    }

    public ConfigManager getConfigManager() {
        // Fails fast with IllegalStateException when setConfigManager was never called.
        Preconditions.checkState(_configManager != null, "Config Manager not initialised");

        return _configManager;
    }

    public void setConfigManager(ConfigManager configManager) {
        _configManager = configManager;
    }

    /**
     * Reply to the email message with some text
     */
    @Override
    public void sendReply(Message origMsg, String body) {
        try {
            configure(); // reload config

            // reply(false) addresses only the original sender, not every recipient, and the From
            // is reset to the configured notify.mail.from address. The cast relies on the reply
            // being a MimeMessage, and any failure becomes a ServiceException.
            Message reply = origMsg.reply(false);
            reply.setFrom(new InternetAddress(getConfigManager().getString("notify.mail.from")));
            reply.setText(body);

            mailSender.send((MimeMessage)(Object)reply);
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }

    public void setoAuthSMTPManager(OAuthSMTPManager impl){
        // Also called from configure whenever OAuth is enabled, which replaces any manager set
        // here.
        this.oAuthSMTPManager = impl;
    }
}
