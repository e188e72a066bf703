package biz.brarorex.pcng.service.impl.emailprinting;

import static biz.brarorex.pcng.service.EmailPrintingManager.EmailPrintingStatus.ERROR;

import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.EmailPrintingManager;
import biz.brarorex.pcng.service.EmailPrintingManager.EmailPrintingProtocol;
import biz.brarorex.pcng.service.EmailPrintingManager.EmailPrintingSecurityScheme;
import biz.brarorex.pcng.service.EmailPrintingManager.EmailPrintingStatus;
import biz.brarorex.pcng.service.MailServerAuthorisationService;
import biz.brarorex.pcng.service.impl.EmailPrintingManagerImpl;
import biz.brarorex.pcng.service.util.JavaMailSessionFactory;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Stopwatch;
import com.google.common.util.concurrent.Uninterruptibles;
import com.sun.mail.util.MailConnectException;
import com.sun.mail.util.MailSSLSocketFactory;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.GeneralSecurityException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;
import jakarta.mail.AuthenticationFailedException;
import jakarta.mail.Flags;
import jakarta.mail.Folder;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Store;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The email polling service that monitors an email server for new email messages.
 */
@SuppressWarnings("checkstyle:JavadocPackage")
public class EmailPrintingService implements Runnable {
    private static final Logger logger = LoggerFactory.getLogger(EmailPrintingService.class);

    private static final int CONNECT_TIMEOUT_MS = 30000;
    private static final int IO_TIMEOUT_MS = 30000;

    @VisibleForTesting
    protected static final int IMAP_DEFAULT_FETCH_SIZE_BYTES = 1024 * 1024;

    /**
     * Empty string.
     */
    public static final String EMPTY_MSG = "";

    private ConfigManager _configManager;
    private EmailPrintingManager _emailPrintingManager;
    private final ApplicationLogManager _applicationLogManager;
    private final ServerConfig serverConfig;
    private final JavaMailSessionFactory javaMailSessionFactory;
    private final MailServerAuthorisationService mailServerAuthorisationService;
    private final AtomicBoolean _keepRunning = new AtomicBoolean(true);
    private AtomicReference<String> accessGrantCode = new AtomicReference<>("");
    private AtomicReference<String> token = new AtomicReference<>("");

    /**
     * Constructor for the emailPrintingService.
     * 
     * @param configManager The config manager to get config.
     * @param emailPrintingManager The email printing config to get the email server details.
     * @param applicationLogManager The application log manager to log errors in.
     * @param serverConfig The server config.
     * @param javaMailSessionFactory Factory to create the mail session.
     * @param msManager Interface for MS client app credentials.
     */
    public EmailPrintingService(
            ConfigManager configManager,
            EmailPrintingManager emailPrintingManager,
            ApplicationLogManager applicationLogManager,
            ServerConfig serverConfig,
            JavaMailSessionFactory javaMailSessionFactory, MailServerAuthorisationService msManager) {
        _emailPrintingManager = emailPrintingManager;
        _configManager = configManager;
        _applicationLogManager = applicationLogManager;
        this.serverConfig = serverConfig;
        this.javaMailSessionFactory = javaMailSessionFactory;
        this.mailServerAuthorisationService = msManager;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void run() {
        logger.info("[Email Printing] Email to Print service started.");

        while (_keepRunning.get()) {
            iterate();
        }

        getEmailPrintingManager().setStatus(EmailPrintingStatus.STOPPED);

        logger.info("[Email Printing] Email to Print service stopped.");
    }

    /**
     * Process a single email check and sleep for the specified amount.
     */
    void iterate() {
        final int originalFrequency = _configManager.getInteger("email-printing.service-freq-secs");
        try {
            if (_emailPrintingManager.getProtocol() == EmailPrintingProtocol.MS_IMAP_OAUTH) {
                logger.debug("Processing for IMAP OAUTH. Current Email To Print status :: " + getEmailPrintingManager().getStatus());
                configureOAUTH();
                if (!token.get().isEmpty() && !_configManager.getString("email-printing.ms-imap-oauth.refresh-token").isEmpty()) {
                    logger.debug("Token exists so start processing emails");
                    processMail(token.get());
                }
            } else if (_emailPrintingManager.getProtocol() == EmailPrintingProtocol.GMAIL_OAUTH) {
                // Gmail OAuth2 - use the GmailUtils class to configure OAuth2 and get access token.
                String accessToken = GmailUtils.configureGmailService(_emailPrintingManager, _configManager);

                // Update the credential value flag switch
                if (GmailUtils.isCredentialNew() && GmailUtils.updateCredentialNewValue(true, false)) {
                    logger.debug("Retrieved access token. Successfully flipped new value flag to false.");
                }

                if (!accessToken.equals("") && !_configManager.getBoolean("email-printing.gmail-oauth.waiting")) {
                    // If we have a valid access token for Gmail and we are NOT waiting for OAuth2 flow, then process email.
                    token.set(accessToken);

                    logger.debug("Got access token for Gmail. OAuth waiting flag: no longer waiting. Processing emails.");
                    
                    processMail(token.get());
                } else {
                    // If we DO NOT have a valid token for Gmail and/or user is signing in through OAuth2 flow, don't do anything for now.
                    logger.debug("Either access token empty: {}, OAuth waiting flag: {}. Wait for this round.", 
                                 accessToken.isEmpty(), _configManager.getBoolean("email-printing.gmail-oauth.waiting"));
                }
            } else {
                logger.debug("Processing for POP3 or IMAP");
                processMail(_configManager.getString("email-printing.password"));
            }
        } catch (RuntimeException e) {
            handleError(e, null, false);
        } finally {
            final int freq = _configManager.getInteger("email-printing.service-freq-secs");
            logger.debug("Sleeping for {}ms", (freq * 1000L));
            _configManager.setInteger("email-printing.service-freq-secs", originalFrequency);
            Uninterruptibles.sleepUninterruptibly(freq * 1000L, TimeUnit.MILLISECONDS);
        }
    }


    private void configureOAUTH() {
        try {
            // Generates access grant for OAUTH when new OAUTH params/new Client App Credentials are introduced. 
            // Access Token generated here correspond to expired tokens which is replaced by new Token.
            if (StringUtils.isEmpty(_configManager.getString("email-printing.ms-imap-oauth.refresh-token"))) {
                logger.debug("Refresh token is blank");
                // Status is set to NOT_CONFIGURED if its Starting, so that an access grant gets generated
                if (getEmailPrintingManager().isStarting()) {
                    getEmailPrintingManager().setStatus(EmailPrintingStatus.NOT_CONFIGURED);
                }
                if (getEmailPrintingManager().isStopping()) {
                    _configManager.setString("email-printing.ms-imap-oauth.application-id", "");
                    _configManager.setString("email-printing.ms-imap-oauth.directory-id", "");
                }
                if (!StringUtils.isEmpty(_configManager.getString("email-printing.ms-imap-oauth.application-id")) &&
                        !StringUtils.isEmpty(_configManager.getString("email-printing.ms-imap-oauth.directory-id")) && getEmailPrintingManager().isNotConfigured()) {
                    logger.debug("Application ID :: {}", _configManager.getString("email-printing.ms-imap-oauth.application-id"));
                    accessGrantCode.set(mailServerAuthorisationService.getAccessGrant().orElse(""));
                }
                if (getEmailPrintingManager().isWaiting() && StringUtils.isNotBlank(accessGrantCode.get())) {
                    logger.debug("You are waiting for sign in ");
                    mailServerAuthorisationService.getAccessToken(Boolean.FALSE, accessGrantCode.get()).ifPresent(token::set);
                }
            } else if (!getEmailPrintingManager().isOk()) {
                logger.debug("New token to be generated as old one has expired");
                mailServerAuthorisationService.getAccessToken(Boolean.TRUE, accessGrantCode.get()).ifPresent(token::set);
            }
        } catch (Exception e) {
            handleError(e, "Error in Configuring OAUTH", false);
        }
    }

    /**
     * Process an email message.
     * @param passwordOrToken User password/token
     */
    protected void processMail(String passwordOrToken) {
        Store store = null;
        try {
            if (_emailPrintingManager.getProtocol().equals(EmailPrintingProtocol.GMAIL_OAUTH)) {
                // Gmail OAuth2
                logger.debug("[Email Printing] processMail method: Gmail OAuth2");

                // Properties for bypassing Session Instance and pass in SASL authentication mechanism
                Properties props = new Properties();
                props.put("mail.imap.ssl.enable", "true"); // required for Gmail IMAP
                props.put("mail.imap.auth.mechanisms", "XOAUTH2");

                Session session = Session.getInstance(props);
                session.setDebug(true);

                store = session.getStore("imap");

                String gmailUser = _configManager.getString("email-printing.user");
                logger.debug("[Email Printing] User is {}", gmailUser);
                store.connect("imap.gmail.com", gmailUser, passwordOrToken);

            } else {
                // createMailSession handles the debug flag.
                Session session = createMailSession(getConfigManager(), getEmailPrintingManager());
                store = session.getStore();
    
                String user = getConfigManager().getString("email-printing.user");
                logger.debug("[Email Printing] Checking for new emails at {}", store);
                store.connect(user, passwordOrToken);
            }

            String read = getEmailPrintingManager().getReadFolder();
            Folder inbox = store.getFolder(read);
            inbox.open(Folder.READ_WRITE);

            _configManager.setBoolean("email-printing.ms-imap-oauth.waiting", false);
            getEmailPrintingManager().setStatus(EmailPrintingStatus.OK);
            // This will be for OAuth2 logins, MS and Gmail.
            // Not critical that code is in POP3/IMAP workflow.
            _emailPrintingManager.setEmailPrintSignInMessage("");

            double ignoreEmailLimit = _configManager.getDouble("email-printing.ignore-emails-older-than-hours");
            final long ignoreOlderEmailsMins = Math.round(ignoreEmailLimit * 60);
            while (inbox.getMessageCount() > 0) {
                Stopwatch sw = Stopwatch.createStarted();
                Message msg = inbox.getMessage(1);

                if (shouldProcessMessage(msg, ignoreOlderEmailsMins)) {
                    getEmailPrintingManager().createJob(msg);
                    logger.debug("[Email Printing] {} KB email message processed in {}ms", (msg.getSize() / 1024), sw.elapsed(TimeUnit.MILLISECONDS));
                } else {
                    logger.debug(
                            "[Email Printing] Email deleted and not processed as it is older "
                                    + "than {} hours, make sure you're processing the correct mailbox.",
                            ignoreEmailLimit);
                }

                //
                // Now that the mail has been processed, delete it.
                //
                msg.setFlag(Flags.Flag.DELETED, true);

                // closing the inbox with expunge true will delete the email
                inbox.close(true);
                inbox.open(Folder.READ_WRITE);
            }
        } catch (final MailConnectException mce) {
            final StringBuilder errorMsg = new StringBuilder(buildErrorMsg(mce));

            final Throwable cause = mce.getCause();
            if (cause != null) {
                errorMsg.append("\n").append("nested exception is: ").append(buildErrorMsg(cause));
            }

            handleError(mce, errorMsg.toString(), true);
        } catch (AuthenticationFailedException e) {
            handleAuthenticationFailure(e);
        } catch (final MessagingException me) {
            handleError(me, me.getMessage(), true);
        } catch (Throwable t) {
            handleError(t, null, false);
        } finally {
            try {
                if (store != null) {
                    store.close();
                }
            } catch (MessagingException me) {
                logger.error("error while closing store", me);
            }
        }
    }

    private void handleAuthenticationFailure(AuthenticationFailedException exception) {
        if (!_emailPrintingManager.isOk()) {
            logAuthenticationExceptionAsError(exception);
            handleError(exception, buildErrorMsg(exception), false);
        } else {
            logger.warn("Authentication failed. Access token may have expired. The system will try again.");
            _emailPrintingManager.setStatus(ERROR);
        }
    }

    private void logAuthenticationExceptionAsError(AuthenticationFailedException exception) {
        final StringWriter sw = new StringWriter();
        exception.printStackTrace(new PrintWriter(sw));
        logger.error("Authentication failed - Message: {}, Cause: {} ", exception.getMessage(), (Object) sw);
    }

    private boolean shouldProcessMessage(final Message msg, final long ignoreOlderEmailsMins) throws MessagingException {
        if (ignoreOlderEmailsMins > 0) {
            final Date messageDate = msg.getReceivedDate() != null ? msg.getReceivedDate() : msg.getSentDate();
            if (messageDate != null) {
                final Instant maxTimeToProcess = Instant.now().minus(ignoreOlderEmailsMins, ChronoUnit.MINUTES);
                return messageDate.toInstant().isAfter(maxTimeToProcess);
            }
        }

        return true;
    }

    private String buildErrorMsg(final Throwable t) {
        return t.getClass().getName() + ": " + t.getMessage();
    }

    private void handleError(Throwable e, @Nullable String errorMsg, boolean checkBackoffTime) {
        final String prefix = "error while fetching mail";
        if (errorMsg == null) {
            logger.error(prefix, e);
        } else {
            logger.error(prefix + ": " + errorMsg);
        }
        getEmailPrintingManager().setStatus(ERROR);
        
        // This will be for OAuth2 logins, MS and Gmail.
        // Not critical that code is in POP3/IMAP workflow.
        _emailPrintingManager.setEmailPrintSignInMessage("");

        if (_emailPrintingManager.getProtocol() == EmailPrintingProtocol.GMAIL_OAUTH) {
            _configManager.setBoolean("email-printing.gmail-oauth.waiting", true); // wait for reconfig or reapprove
        }

        _applicationLogManager.logError(
                EmailPrintingManagerImpl.class,
                "EmailPrintingService.error-fetch-mail",
                new String[] {e.getMessage()});

        if (checkBackoffTime) {
            // if the underlying cause of this error is that a backoff time was given, check if it can be increased.
            Integer msec = extractBackOffTimeFromMicrosoftThrottlingMessage(e);
            int interval = (msec / 1000 + 1);
            int currentFreq = _configManager.getInteger("email-printing.service-freq-secs");

            interval = Math.max(interval, currentFreq);
            _configManager.setInteger("email-printing.service-freq-secs", interval);
        }
    }

    /**
     * Try to extract values for the next service frequency based on
     * messages such as
     * Exception reading response; nested exception is:
     * com.microsoft.exchange.ews.EWSThrottlingFailure: Response error: A response
     * was received indicating that the client is busy - Backoff Time: 69589
     * milliseconds
     * 
     * @param e Exception that may contain a back off time
     * @return back off time found or 0
     */
    public static Integer extractBackOffTimeFromMicrosoftThrottlingMessage(Throwable e) {
        String msec = "0";
        Pattern p = Pattern.compile("Backoff\\sTime:\\s\\d+\\smilliseconds", Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(e.toString());
        if (m.find()) {
            // yes, we have something that looks like 'Back Off Time: 12345 milliseconds'
            // of course that will fail on internationalised workstations... less common
            // major problem...
            String target = m.group(0);
            Pattern numPattern = Pattern.compile("\\d+");
            Matcher numMatcher = numPattern.matcher(target);
            if (numMatcher.find()) {
                msec = numMatcher.group(0);
            }

            logger.debug("Regex extracted backoff time value of {} milliseconds", msec);
        }

        return Integer.parseInt(msec);
    }

    /**
     * Tell the runner to stop looking for new emails and drop out of the loop.
     */
    public void stop() {
        _keepRunning.set(false);
    }

    private Session createMailSession(ConfigManager configManager, EmailPrintingManager emailPrintingManager) {
        // State Variables from ConfigManager and EmailPrintingManager
        Properties props = createMailProperties(configManager, emailPrintingManager);
        Session session = javaMailSessionFactory.createSession(props);

        // Enable session debugging if configured
        if (configManager.getBoolean("email-printing.debug")) {
            session.setDebug(true);
        }

        return session;
    }


    @SuppressWarnings("checkstyle:JavadocParagraph")
    /** Create the mail properties needed to fetch legacy POP3 or IMAP mail. */
    protected static Properties createMailProperties(ConfigManager configManager, EmailPrintingManager emailPrintingManager) {

        String host = configManager.getString("email-printing.host");
        int port = configManager.getInteger("email-printing.port");

        EmailPrintingSecurityScheme securityScheme = emailPrintingManager.getSecurityScheme();
        final boolean mustRejectUntrustedCertificates = emailPrintingManager.getRejectUntrustedCertificates();
        final String protocol = emailPrintingManager.getProtocol().protocolName(securityScheme);
        final String user = configManager.getString("email-printing.user");

        Properties props = new Properties();
        props.put("mail.store.protocol", protocol);
        props.put("mail." + protocol + ".host", host);
        props.put("mail." + protocol + ".user", user);

        if (port > 0) {
            props.put("mail." + protocol + ".port", port);
        }

        props.put("mail." + protocol + ".starttls.required", 
                securityScheme == EmailPrintingSecurityScheme.STARTTLS);

        // Setting a custom SSLSocketFactory so we can control whether we trust all
        // certificates.
        try {
            MailSSLSocketFactory socketFactory = new MailSSLSocketFactory("TLS");
            if (!mustRejectUntrustedCertificates) {
                socketFactory.setTrustAllHosts(true);
            }

            props.put("mail." + protocol + ".ssl.socketFactory", socketFactory);
        } catch (GeneralSecurityException gse) {
            logger.debug("Exception creating mail trustAllSocketFactory: ", gse);
        }

        props.put("mail." + protocol + ".connectiontimeout", CONNECT_TIMEOUT_MS);
        props.put("mail." + protocol + ".timeout", IO_TIMEOUT_MS);

        // in IMAP we can configure a fetch size setting to change the
        // the chunk size of the IMAP response... yes, we want large responses
        //
        if (emailPrintingManager.getProtocol() == EmailPrintingProtocol.IMAP
                || emailPrintingManager.getProtocol() == EmailPrintingProtocol.MS_IMAP_OAUTH
                || emailPrintingManager.getProtocol() == EmailPrintingProtocol.GMAIL_OAUTH) {
            int fetchSize = configManager.getInteger("email-printing.imap-fetchsize-bytes", IMAP_DEFAULT_FETCH_SIZE_BYTES);

            String key = "mail." + protocol + ".fetchsize";

            logger.debug("[Email Printing] Setting IMAP fetch size: {} = {}", key, fetchSize );
            props.put(key, fetchSize);
        }

        if (emailPrintingManager.getProtocol() == EmailPrintingProtocol.MS_IMAP_OAUTH) {
            props.put("mail.imaps.auth.mechanisms", "XOAUTH2");
        }

        return props;
    }

    /**
     * Gets the config manager.
     * 
     * @return The configManager.
     */
    public ConfigManager getConfigManager() {
        return _configManager;
    }

    /**
     * Sets the config manager.
     * 
     * @param configManager The configManager to set.
     */
    public void setConfigManager(ConfigManager configManager) {
        this._configManager = configManager;
    }

    EmailPrintingManager getEmailPrintingManager() {
        return this._emailPrintingManager;
    }

    public MailServerAuthorisationService getMailServerAuthorisationService() {
        return mailServerAuthorisationService;
    }

    void setAccessGrantCode(AtomicReference<String> accessGrantCode) {
        this.accessGrantCode = accessGrantCode;
    }

    void setToken(AtomicReference<String> token) {
        this.token = token;
    }
}
