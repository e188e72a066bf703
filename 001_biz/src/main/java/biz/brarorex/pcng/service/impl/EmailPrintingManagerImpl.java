/*
 * Turns incoming email messages into spooled print jobs and runs the background service that
 * fetches them. createJob resolves the sender to a user, matches recipient addresses to printer
 * queues, collects the supported attachments, creates one spooled job per attachment per printer,
 * and emails the sender a reply built from a template. startService and stopService create and
 * tear down the EmailPrintingService and its daemon thread, and they track progress in a status
 * field that every synchronized accessor shares. The email printing settings are read from and
 * written to ConfigManager. While the service runs, the class listens on the event bus so that
 * spooled job errors are logged.
 */
package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.domain.MimeType;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterFilter;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.spooledjob.SpooledJob;
import biz.brarorex.pcng.domain.spooledjob.SpooledJobOrigin;
import biz.brarorex.pcng.domain.spooledjob.SpooledJobStatus;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.CreditUtilities;
import biz.brarorex.pcng.service.EmailPrintingManager;
import biz.brarorex.pcng.service.MailManager;
import biz.brarorex.pcng.service.NotificationUtils;
import biz.brarorex.pcng.service.OAuthSMTPManager;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.service.RecentActivityLogManager;
import biz.brarorex.pcng.service.SpooledJobManager;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.service.impl.emailprinting.EmailPrintingService;
import biz.brarorex.pcng.service.util.JavaMailSessionFactory;
import biz.brarorex.pcng.util.EventBusImpl;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.StringUtils;
import biz.brarorex.pcng.util.concurrent.Runnables;
import biz.brarorex.pcng.web.util.MimeTypeUtils;
import biz.brarorex.pcng.web.util.WebUtils;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.eventbus.Subscribe;
import com.papercut.server.lang.service.ServiceException;

import jakarta.mail.Address;
import jakarta.mail.BodyPart;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeUtility;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;

import okhttp3.OkHttpClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collaborators arrive through setters and must all be set before init or startService. Job
 * creation and the service lifecycle share no state apart from the collaborators and the
 * configuration.
 */
public class EmailPrintingManagerImpl implements EmailPrintingManager {

  private static final Logger logger = LoggerFactory.getLogger(EmailPrintingManagerImpl.class);

  /**
   * This is the default for email-printing.attachment-min-image-bytes. When an email carries two
   * or more supported attachments, images below 20000 bytes are dropped.
   */
  private static final int DEFAULT_MIN_IMAGE_ATTACHMENT_SIZE = 20 * 1000;
  private ConfigManager _configManager;
  private EmailPrintingService _emailPrintingService;
  private MailManager _mailManager;
  private PrinterManager _printerManager;
  private SpooledJobManager _spooledJobManager;
  private UserManager _userManager;
  private RecentActivityLogManager _recentActivityLogManager;
  private ApplicationLogManager _applicationLogManager;
  private CreditUtilities _creditUtilities;

  private ServerConfig serverConfig;

  /**
   * The status starts as STOPPED. init can change it to NOT_CONFIGURED, startService sets
   * STARTING, stopService sets STOPPING, and any other value comes through setStatus. Every read
   * and write holds the instance lock.
   */
  @GuardedBy("this")
  private EmailPrintingStatus _status = EmailPrintingStatus.STOPPED;

  /**
   * This is the thread running _emailPrintingService. startService assigns it together with the
   * service, and stopService interrupts it, so both are either set or unset together.
   */
  @Nullable
  @GuardedBy("this")
  private Thread _emailPrintingServiceThread;

  /**
   * The sign-in message is held only in memory. It is not written to the configuration, so it
   * starts out null.
   */
  private String emailPrintSignInMessage;

  /** Manages OAuth access to the SMTP server, when the SMTP server is configured to use OAuth. */
  private OAuthSMTPManager oAuthSMTPManager;

  /**
   * Only an empty email-printing.user changes the status. Otherwise the status is left as it was,
   * which is STOPPED on a fresh instance. The method reads _configManager, so setConfigManager
   * must come first.
   */
  public synchronized void init() {

    // If it is empty then set the status as not configured.
    if (_configManager.getString("email-printing.user").isEmpty())
      _status = EmailPrintingStatus.NOT_CONFIGURED;

    logger.debug("Initialised, status: {}", _status);
  }



  /**
   * The OAuth setup runs first and is done independently of whether the email printing service is
   * already running. A second call while a service exists repeats only that OAuth step.
   */
  @Override
  public synchronized void startService() {
    logger.info("Starting...");

    // Allows use of Gmail/Google accounts with Email Printing.
    if(oAuthSMTPManager == null && _configManager.getBoolean("notify.smtp.is-oauth")) {
      // The match is a case-sensitive substring test. A server such as smtp.gmail.com selects the
      // Google implementation, and any other server, for example smtp.office365.com, selects the
      // Outlook one.
      if (_configManager.getString("notify.smtp.server").contains("gmail") ||
          _configManager.getString("notify.smtp.server").contains("google")) {

        setOAuthSMTPManager(OAuthSMTPManagerGoogleImpl.getInstance(_configManager));
      }
      else {

        setOAuthSMTPManager(OAuthSMTPManagerOutlookImpl.getInstance(_configManager));
      }

      // If getInstance yields no manager, only a warning is logged and the email printing service
      // still starts below.
      if (oAuthSMTPManager != null) {
        logger.debug("[EmailPrintingManagerImpl] OAuthSMTPManager is set, not null, starting service.");
        // A new OAuth thread is started only when the existing one is not valid. A valid thread
        // that is waiting just has its access token configured again, and a valid thread that is
        // busy is left alone.
        if (!oAuthSMTPManager.isServiceThreadValid()) {
          logger.debug("New service thread required, starting it anew.");
          oAuthSMTPManager.startService();
        } else if (oAuthSMTPManager.isWaiting()) {
          logger.debug("service thread exists, config access token only.");
          oAuthSMTPManager.configureAccessToken(false);
        }
      } else {

        logger.warn("SMTP service is supposedly using OAuth but OAuth SMTP Manager is not set.");
      }
    }

    // A null service means "not running". stopService clears the service so that a later call can
    // build and start a new one.
    if (_emailPrintingService == null) {
      _status = EmailPrintingStatus.STARTING;
      // The service and the Microsoft device authorisation service both receive this manager, so
      // they can call back into it.
      setEmailPrintingService(new EmailPrintingService(_configManager, this, _applicationLogManager, serverConfig, new JavaMailSessionFactory(),
      new MSOAuthMailServerDeviceAuthorisationServiceImpl(_configManager, this, new OkHttpClient(), _applicationLogManager)));
      _emailPrintingServiceThread = Runnables.startInDaemonThread("EmailPrintingService",
          _emailPrintingService);
      // Registering makes handleSpooledJobStatusUpdate receive events only while the service runs,
      // because stopService unregisters the manager.
      EventBusImpl.getInstance().register(this);
    }
  }



  /**
   * The steps run in a fixed order. The status becomes STOPPING, then the service is asked to
   * stop, then its thread is interrupted so that a sleep or wait returns early. Next the reference
   * is cleared so startService can start afresh, and finally the event subscription is removed.
   * The status stays STOPPING until setStatus changes it.
   */
  @Override
  public synchronized void stopService() {
    logger.info("Stopping...");

    // The field is read once into a local, so the null check and the stop call both act on the
    // same instance.
    EmailPrintingService service = _emailPrintingService;
    if (service != null) {
      _status = EmailPrintingStatus.STOPPING;
      service.stop();
      _emailPrintingServiceThread.interrupt();
      setEmailPrintingService(null);
      EventBusImpl.getInstance().unregister(this);
    }
  }

  /**
   * Replies are sent for most outcomes: no printer, no attachments, a held job, guest instructions
   * or a confirmation. A blocked sender and a sender without a usable From address get no reply. A
   * MessagingException, IOException or RuntimeException goes to handleError, which replies only
   * when fromAddr was already read.
   */
  @Override
  public void createJob(Message msg) {

    Message message = msg;

    String fromAddr = null;

    try {

      Address[] froms = message.getFrom();
      if (froms.length == 0) {

        logger.error("[Email to Print] Received email with no From address, ignoring.");
        return;
      }

      // Only the first From address is used. A non-Internet address such as a newsgroup address
      // stops processing without a reply.
      Address from = froms[0];
      if (!(from instanceof InternetAddress internetAddress)) {

        logger.error("[Email to Print] Received email with unknown From address format: {}, ignoring.", from.getClass());
        return;
      }

      fromAddr = internetAddress.getAddress();

      // The list is comma-separated and is checked with List.contains against the address exactly
      // as read. A match logs a warning and drops the message silently.
      String blockedEmailAddresses = _configManager.getString("email-printing.block-email-list", "");
      List<String> blockedEmails = StringUtils.csvToList(blockedEmailAddresses);
      if(blockedEmails.contains(fromAddr)) {

        this._applicationLogManager.logWarn(getClass(),
            "EmailPrintingManager.block-emails",
            new String[]{fromAddr, blockedEmailAddresses});

        return;
      }

      Optional<User> user = Optional.ofNullable(_userManager.getUserByEmail(fromAddr));

      // Allow users to email print with their mailbox username only, matched against the global email suffix.
      String emailSuffix = org.apache.commons.lang.StringUtils.trimToNull(NotificationUtils.getGlobalEmailAddressSuffix(_configManager));
      boolean suffixEnabled = org.apache.commons.lang.StringUtils.isNotBlank(emailSuffix);

      if(user.isEmpty() && suffixEnabled) {

        String[] emailAddressParts = fromAddr.split("@");
        String[] emailSuffixParts = emailSuffix.split("@");
        if (emailAddressParts.length > 1 && emailSuffixParts.length > 1
            && emailAddressParts[1].equalsIgnoreCase(emailSuffixParts[1])) {

          user = Optional.ofNullable(this._userManager.getUser(emailAddressParts[0]));
        }
      }

      // When guest printing is disabled, only regular queue addresses count. When it is enabled,
      // guest queues win if any recipient matches one. An unknown sender then prints as the
      // configured guest username, while a known user keeps their own name and guestPrinting stays
      // false. If no guest queue matches, the regular queue addresses are used.
      boolean enableGuestPrinting = this._configManager.getBoolean("email-printing.guest-printing.enabled");
      String username = user.map(User::getUserName).orElse(null);
      List<Printer> printers;
      boolean guestPrinting = false;

      if (!enableGuestPrinting) {

        printers = findPrinterByEmail(message);
      }
      else {

        logger.debug("Guest printing enabled, find guest print queues");

        List<Printer> guestPrinters = findPrinterByGuestEmail(message);
        if (!guestPrinters.isEmpty()) {

          if(username == null) {

            logger.debug("Guest user printing");

            guestPrinting = true;
            printers = guestPrinters;
            username = _configManager.getString("email-printing.guest-printing.username");
          }
          else {

            logger.debug("Known user printing to guest printer");

            printers = guestPrinters;
          }
        }
        else {

          logger.debug("No matching guest printer found, look for non-guest printers");

          printers = findPrinterByEmail(message);
        }
      }

      String logUsername = Optional.ofNullable(username).orElse("[unknown]");

      // No recipient matched an enabled printer. The reply here is the plain no-printer-body
      // message, sent directly without template tag formatting.
      if (printers.isEmpty()) {

        Address[] recipsTo = message.getRecipients(Message.RecipientType.TO);
        Address[] recipsCc = message.getRecipients(Message.RecipientType.CC);

        logger.info(
            "[Email to Print] Received email but none of the To or CC addressed belonged to a printer [To={}, CC={}]. Responding to {} (user={}) by email.",
            recipsTo, recipsCc, fromAddr, logUsername);
        // This builds a log detail such as "to=a@x,b@x cc=c@x", using localized labels. Empty
        // recipient lists are left out.
        StringBuilder recipents = new StringBuilder();
        if (recipsTo != null && recipsTo.length > 0) {

          recipents.append(this.getMessage("to")).append("=").append(org.apache.commons.lang.StringUtils.join(recipsTo, ','))
                .append(' ');
        }
        if (recipsCc != null && recipsCc.length > 0) {

          recipents.append(this.getMessage("cc")).append("=").append(org.apache.commons.lang.StringUtils.join(recipsCc, ','));
        }

        this._applicationLogManager.logInfo(getClass(),
            "EmailPrintingManager.no-printer-log",
            new String[]{recipents.toString(), fromAddr, logUsername});

        try {
          _mailManager.sendReply(message, getMessage("no-printer-body"));
        } catch (ServiceException e) {
          logger.error("[Email to Print] failed to send email", e);
          _applicationLogManager.logError(getClass(),
                                          "EmailPrintingManager.error-sending-mail",
                                          new String[]{e.getMessage()});
        }

        return;
      }

      // When a MIME message carries several Content-Type headers, the first one that contains
      // "multipart" is kept as the only header. The message is then rebuilt from a copy before its
      // content is read, so the parts are parsed under that header.
      if(message instanceof MimeMessage) {

        List<String> contentTypeHeaders = Lists.newArrayList(Optional.ofNullable(message.getHeader("Content-Type")).orElse(new String[0]));
        if(contentTypeHeaders.size() > 1) {

          Optional<String> multipartHeader = contentTypeHeaders.stream().filter(input -> input.contains("multipart")).findFirst();
          if(multipartHeader.isPresent()) {

            message.setHeader("Content-Type", multipartHeader.get());
            message = new MimeMessage((MimeMessage)message);
          }
        }
      }

      // A body that is not multipart, such as a plain text email, has no attachments and gets the
      // attachment error reply.
      Object content = message.getContent();

      if (!(content instanceof Multipart multipart)) {

        logger.info("[Email to Print] Received email but no attachments found. Responding to {} (user={}) by email.", fromAddr,
            logUsername);

        _applicationLogManager.logInfo(getClass(),
            "EmailPrintingManager.no-attachments-log",
            new String[]{fromAddr, logUsername});

        // printers is not empty here, because the empty case returned above.
        sendReply(message, Optional.of(printers.getFirst()), user ,getAttachmentErrorTemplate(), Collections.emptyList(), Optional.empty());

        return;
      }

      // A known sender's jobs are held when email-printing.verify-email is 0. An unknown sender's
      // jobs are held only when the spooled job option is VERIFY_EMAIL. Guest printing is never
      // held.
      boolean knownAddrNeedsVerification = username != null && _configManager.getInteger("email-printing.verify-email") == 0;
      boolean unknownAddrAwaitingVerification = username == null &&
             this._spooledJobManager.getJobFromUnknownEmailOption() == SpooledJobManager.SpooledJobFromUnknownEmailOption.VERIFY_EMAIL;

      boolean verifyEmail = knownAddrNeedsVerification || unknownAddrAwaitingVerification;

      if (guestPrinting) {

        verifyEmail = false;
      }

      List<String> spooledJobIds = Lists.newArrayList();
      List<String> docNames = Lists.newArrayList();

      // This is used to create a link to "release" the jobs from email verification
      UUID emailPrintingJobId = UUID.randomUUID();

      Set<String> supportedMimeTypes = _spooledJobManager.getSupportedMimeTypes();

      if (logger.isDebugEnabled()) {
        logger.debug("Supported mimeTypes: {}", Joiner.on(", ").join(supportedMimeTypes));
      }

      // Every supported attachment is sent to every matched printer. For example, two attachments
      // sent to three printers give up to six jobs. docNames gains one entry per created job, so a
      // file name repeats once for each printer.
      ListMultimap<MimeType, BodyPart> attachments = analyzeMultipart(multipart, supportedMimeTypes);
      stripTrivialImages(attachments);
      for (MimeType mimeType : attachments.keySet()) {
        for (BodyPart bodyPart : attachments.get(mimeType)) {
          for (Printer printer : printers) {
            Optional<String> jobAttached = createJobFromAttachment(bodyPart, fromAddr, guestPrinting, emailPrintingJobId, printer, username, verifyEmail, mimeType);

            if (jobAttached.isPresent()) {
              String spooledJobId = jobAttached.get();
              spooledJobIds.add(spooledJobId);
              docNames.add(MimeUtility.decodeText(Strings.nullToEmpty(bodyPart.getFileName())));
            }
          }
        }
      }

      // This check follows the stripping, so a mail whose only attachments were small images also
      // ends here, and no job was created for it.
      if (attachments.isEmpty()) {

        logger.info("[Email to Print] Received email but no supported attachments found. Responding to {} (user={}) by email.", fromAddr,
            logUsername);
        _applicationLogManager.logInfo(getClass(),
            "EmailPrintingManager.no-valid-attachments-log",
            new String[]{fromAddr, logUsername});

        sendReply(message, Optional.of(printers.getFirst()), user, getAttachmentErrorTemplate(), Collections.emptyList(), Optional.empty());
        return;
      }

      // If a spooled job was created send a reply
      if (username != null && !spooledJobIds.isEmpty()) {

        if (verifyEmail && !guestPrinting) { // only hold email print jobs for known user = username != null

          logger.debug("[Email to Print] holding email job: {}", emailPrintingJobId);

          // The reply link is the user-facing server base URL plus jobs/verify/ and the UUID.
          // Following it is expected to reach releaseJob with the same id.
          String path = "jobs/verify/" + emailPrintingJobId;

          String url = WebUtils.getServerBaseUrlUserFacing(_configManager).path(path).build().toString();
          sendReply(message, Optional.of(printers.getFirst()), user, getVerificationTemplate(), docNames, Optional.of(url));

          String infoMsg = getMessage("job-held",
              SpooledJobOrigin.EMAIL_PRINTING.getLocalizedName(Locale.getDefault()), username);

          this._recentActivityLogManager.logInfo(infoMsg, false);
        }
        else if(guestPrinting) {

          if(this._configManager.getBoolean("email-printing.guest-printing.instructions.enabled")) {

            sendReply(message, Optional.of(printers.getFirst()), user, getGuestInstructionsEmailTemplate(), docNames, Optional.empty());
          }
        }
        else if(_configManager.getInteger("email-printing.verify-email") == 1) {

          sendReply(message, Optional.of(printers.getFirst()), user, getConfirmationTemplate(), docNames, Optional.empty());
        }
        else {

          logger.debug("Email to Print job verification email for {} has been suppressed by the administrator.", username);
        }
      }
    } catch (MessagingException | RuntimeException | IOException e) {


      handleError(e, message, fromAddr);
    }
  }

  /**
   * Returns a multimap of File attachments from a mail {@link Multipart} section.
   *
   * @param part mail multipart section
   * @param supportedMimeTypes the set of {@link SpooledJobManager} mimetypes
   * @return allowed attachments
   */
  private ListMultimap<MimeType, BodyPart> analyzeMultipart(Multipart part, Set<String> supportedMimeTypes) throws MessagingException, IOException {
      // This starts the recursive scan at nesting level 0.
      return analyzeMultipart(part, supportedMimeTypes, 0);
  }

  /**
   * Returns a multimap of File attachments from a mail {@link Multipart} section.
   * Note: The procedure is invoked recursively for Multipart sections of type
   * "MIXED" or "RELATED"
   * 
   * @param part           mail multipart section
   * @param supportedMimeTypes the set of {@link SpooledJobManager} mimetypes
   * @param nestingLevel   nesting level for logging / debugging purposes
   * @return allowed attachments
   */
  private ListMultimap<MimeType, BodyPart> analyzeMultipart(Multipart part,
                                                            Set<String> supportedMimeTypes, int nestingLevel) throws MessagingException, IOException {

      // Parts are walked in order. A part whose resolved type is supported is kept, whatever its
      // position. A multipart/mixed or multipart/related part is searched recursively, and its
      // results are merged in. Any other part, including a multipart/alternative section, is
      // skipped without being descended into.
      ListMultimap<MimeType, BodyPart> attachments = ArrayListMultimap.create();

      logger.debug(
              "Analyzing multipart section of type {}, containing {} enclosed BodyPart objects (Nesting lvl={})",
              part.getContentType(), part.getCount(), nestingLevel);

      int j = 0;
      while (j < part.getCount()) {
          BodyPart bodyPart = part.getBodyPart(j);
          MimeType mimeType = getMimeType(bodyPart);

          logger.debug("Iterating part {} of {}, multipart content type: {}",
                  j + 1, part.getCount(), bodyPart.getContentType());

          // The supported-type test comes before the multipart test. A part is recursed into only
          // when its own resolved type is absent or not supported.
          if (mimeType != null && supportedMimeTypes.contains(mimeType.getMimeType())) {
              attachments.put(mimeType, bodyPart);
              logger.debug("Found attachment with supported mimeType: {}", mimeType.getMimeType());
          } else if (bodyPart.isMimeType("multipart/MIXED") || bodyPart.isMimeType("multipart/RELATED")) {
              logger.debug("Found nested multipart section of type {}. Invoking recursively to analyse", bodyPart.getContentType());
              // isMimeType has just confirmed a multipart type, which is what allows getContent to
              // be cast to Multipart.
              attachments.putAll(analyzeMultipart((Multipart) bodyPart.getContent(),
                                                                          supportedMimeTypes, nestingLevel + 1));
          } else if (mimeType != null) {
              logger.debug("Skipping attachment with unsupported mimeType: {}", mimeType.getMimeType());
          }
          j++;
      }

      logger.debug("Returning a total of {} attachments (Nesting lvl={})", attachments.size(), nestingLevel);
      return attachments;
  }

  @Override
  public EmailPrintingSecurityScheme getSecurityScheme() {

    // A missing or unrecognised stored name falls back to SSL instead of failing.
    String schemeName = _configManager.getString("email-printing.security-scheme",
                                                     EmailPrintingSecurityScheme.SSL.name());

    EmailPrintingSecurityScheme scheme;

    try {
      scheme = EmailPrintingSecurityScheme.valueOf(schemeName);
    } catch (IllegalArgumentException iae) {
      scheme = EmailPrintingSecurityScheme.SSL;
    }

    return scheme;
  }

  @Override
  public void setProtocol(EmailPrintingProtocol protocol) {

    // The enum name is stored, which is the form getProtocol parses back with valueOf.
    _configManager.setString("email-printing.protocol", protocol.name());
  }

  @Override
  public boolean getRejectUntrustedCertificates() {
    return _configManager.getBooleanWithDefault("email-printing.reject-untrusted-certificates", false);
  }

  @Override
  public void setRejectUntrustedCertificates(boolean rejectUntrustedCertificates) {
    _configManager.setBoolean("email-printing.reject-untrusted-certificates", rejectUntrustedCertificates);
  }

  @Override
  public EmailPrintingProtocol getProtocol() {

    // A missing or unrecognised stored value falls back to POP3.
    String protocolVal = _configManager.getString("email-printing.protocol",
                                                      EmailPrintingProtocol.POP3.name());

    EmailPrintingProtocol protocol;

    try {
      protocol = EmailPrintingProtocol.valueOf(protocolVal);
    } catch (IllegalArgumentException iae) {
      protocol = EmailPrintingProtocol.POP3;
    }

    return protocol;
  }

  @Override
  public void setSecurityScheme(EmailPrintingSecurityScheme securityScheme) {
    _configManager.setString("email-printing.security-scheme", securityScheme.name());
  }

  @Override
  public String getReadFolder() {

    // Only IMAP honours the configured folder. POP3 always reads INBOX.
    return getProtocol() == EmailPrintingProtocol.IMAP ? _configManager.getString("email-printing.imap-read-folder", "INBOX") : "INBOX";
  }

  /**
   * This is an event bus handler, active only between startService and stopService. A warning is
   * logged once, when an email printing job moves into ERRORED from any other status. Repeated
   * ERRORED updates are ignored.
   */
  @Subscribe
  public void handleSpooledJobStatusUpdate(final SpooledJobManager.SpooledJobStatusUpdatedEvent event) {

    SpooledJob spooledJob = event.getCurrentJobState();

    if (spooledJob.getOrigin() != SpooledJobOrigin.EMAIL_PRINTING) return;

    logger.debug("[Email to Print] Handling spooled job status update from {} to {}. [spooledJobId={}]", event.getOldStatus(),
        spooledJob.getStatus(), spooledJob.getId());

    if (event.getOldStatus() != SpooledJobStatus.ERRORED && spooledJob.getStatus() == SpooledJobStatus.ERRORED) {

      String username = spooledJob.getUsername().isPresent() ? spooledJob.getUsername().get() : "unknown";

      this._applicationLogManager.logWarn(getClass(),
          "EmailPrintingManager.spooler-error",
          new String[]{username, spooledJob.getId()});
    }
  }

  /**
   * Removes image attachments smaller than the configured minimum size (20000 bytes by default),
   * such as email signature images, when there is more than one attachment.
   *
   * @param attachments a MultiMap of common mimetype names from a mail {@link Multipart} section
   */
  private void stripTrivialImages(ListMultimap<MimeType, BodyPart> attachments) {

    // The threshold comes from configuration, with a default of 20000, and 0 turns stripping off.
    // The count is taken across all types. For example, a 150000-byte PDF plus a 4000-byte logo
    // gives two attachments, so the logo is removed. A lone 4000-byte image is kept.
    int minImageBytes = _configManager.getInteger("email-printing.attachment-min-image-bytes",
                                                  DEFAULT_MIN_IMAGE_ATTACHMENT_SIZE);

    // Don't do anything if there is only 1 attachment or if the minimum size is disabled.
    if (attachments.size() < 2 || minImageBytes == 0) return;

    // The image types are copied to a list first, because removing the last value of a type also
    // removes that key from the live keySet.
    List<MimeType> imageTypes = attachments.keySet().stream().filter(mt -> mt.getCommonName().equals("Picture Files")).toList();

    for (MimeType mt : imageTypes) {

      List<BodyPart> imgs = attachments.get(mt);
      ListIterator<BodyPart> it = imgs.listIterator();
      while (it.hasNext()) {

        BodyPart img = it.next();
        try {
          // The iterator works on the multimap's live list view, so it.remove() deletes the part
          // from attachments itself. JavaMail's getSize returns -1 when the size is unknown, and
          // -1 falls below any positive minimum.
          int imgBytes = img.getSize();
          if (imgBytes < minImageBytes) {

            logger.debug("Skipping attachment of type {} size {} bytes as it is below minimum size {}.", mt.getMimeType(), imgBytes, minImageBytes);
            it.remove();
          }

        } catch (MessagingException ex) {

          logger.debug("Skipping attachment of type {} due to messaging exception: {}", mt.getMimeType(), ex.getMessage());
          // A part whose size cannot be read is dropped as well, not kept.
          it.remove();
        }
      }
    }
  }

  /**
   * Handles an error processing an incoming message.
   * @param e  The exception that caused the failure.
   * @param message The incoming message.
   * @param email The from email; a reply is only sent if it is known.
   */
  private void handleError(Throwable e, Message message, @Nullable String email) {

    // The reply carries no printer or user data, so template tags that depend on them stay
    // unfilled.
    logger.error("[Email to Print] failed to create job from email", e);
    _applicationLogManager.logError(getClass(),
                                        "EmailPrintingManager.error-process-mail",
                                        new String[]{e.getMessage()});

    if (email != null) sendReply(message, Optional.empty(), Optional.empty(), getGeneralErrorTemplate(), Collections.emptyList(), Optional.empty());
  }

  /**
   * This checks every recipient from getAllRecipients, which covers To, CC and BCC. Each address
   * is matched exactly against the email-printing.email attribute of enabled printers. Each
   * address adds at most its first matched printer, and unmatched addresses are skipped.
   */
  private List<Printer> findPrinterByEmail(Message msg) throws MessagingException {
    Address[] printerEmails = msg.getAllRecipients();
    List<Printer> printers = Lists.newArrayList();
    if (printerEmails != null) {
      for (Address printerEmail : printerEmails) {
        if (printerEmail instanceof InternetAddress) {
          PrinterFilter filter = new PrinterFilter();
          filter.setWithAttribute(
              "email-printing.email",
              ((InternetAddress) printerEmail).getAddress(), false
          );
          filter.setDisabled(false);
           List<Printer> matchedPrinters = _printerManager.findPrinters(filter, null, false, 0, 1);
          if (!matchedPrinters.isEmpty()) {
            printers.add(matchedPrinters.getFirst());
          }
        }
      }
    }
    return printers;
  }

  /**
   * This works like findPrinterByEmail, but matches the email-printing.guest-email attribute.
   */
  private List<Printer> findPrinterByGuestEmail(Message msg) throws MessagingException {

    Address[] printerEmails = msg.getAllRecipients();
    List<Printer> printers = Lists.newArrayList();
    if (printerEmails != null) {

      for (Address printerEmail : printerEmails) {

        if (printerEmail instanceof InternetAddress) {

          PrinterFilter filter = new PrinterFilter();
          filter.setWithAttribute("email-printing.guest-email", ((InternetAddress) printerEmail).getAddress(),false);
          filter.setDisabled(false);

          List<Printer> matchedPrinters = _printerManager.findPrinters(filter, null, false, 0, 1);
          if (!matchedPrinters.isEmpty()) {

            printers.add(matchedPrinters.getFirst());
          }
        }
      }
    }

    return printers;
  }

  /**
   * The attachment file name is decoded from its encoded-word form and checked first. If the name
   * is absent, cannot be decoded (in which case it stays empty) or gives no type, the lowercased
   * Content-Type decides. The result is null when neither one resolves.
   */
  @Nullable
  private MimeType getMimeType(BodyPart bodyPart) throws MessagingException {

    String fileName = "";

    if (bodyPart.getFileName() != null) {

      try {

        fileName = Strings.nullToEmpty(MimeUtility.decodeText(bodyPart.getFileName()));
      } catch (UnsupportedEncodingException e) {

        logger.error("Unable to decode email attachment filename: {}. {}", bodyPart.getFileName(), e.getMessage());
      }
    }

    // Prefer the type from the file name; fall back to the part's content type.
    MimeType mimeType = MimeTypeUtils.getMimeTypeFromFileName(fileName);

    return mimeType != null ? mimeType : MimeTypeUtils.getMimeType(bodyPart.getContentType().toLowerCase());
  }

  private Optional<String> createJobFromAttachment(BodyPart bodyPart, String fromAddr, boolean guestPrinting, UUID emailPrintingJobId,
                                                   Printer printer, String username, boolean hold, MimeType mimeType) throws MessagingException, IOException {
    String title = MimeUtility.decodeText(Strings.nullToEmpty(bodyPart.getFileName())) + (guestPrinting ? " (" + fromAddr + ")" : "");

    SpooledJobManager.CreateJobResult res = _spooledJobManager.createJob(SpooledJobOrigin.EMAIL_PRINTING,
                                                       fromAddr,
                                                       emailPrintingJobId.toString(),
                                                       printer.getServerName(),
                                                       printer.getAttributes().getString("server.remote-address").orElse(""),
                                                       printer.getPrinterName(),
                                                       username, title);

    SpooledJobManager.CreateJobResult.Status status = res.getStatus();

    // Any result other than SUCCESS yields an empty Optional, so the caller neither counts that
    // attachment nor lists its name.
    if (status == SpooledJobManager.CreateJobResult.Status.SUCCESS) {

      SpooledJob job   = res.getJob().get();
      String     jobUid = job.getId();

      // The document is added before the status update, so the job is never marked spooled without
      // its file.
      _spooledJobManager.addPdlFileToJob(jobUid, bodyPart.getInputStream(), mimeType);

      // Finalise the spooled state:
      if (hold) {
        _spooledJobManager.updateJobStatus(jobUid, SpooledJobStatus.SPOOLED_HELD);
      } else {
        _spooledJobManager.updateJobStatus(jobUid, SpooledJobStatus.SPOOLED);
      }

      return Optional.of(jobUid);
    }

    return Optional.empty();
  }

  /**
   * All of the status checks use the same lock as setStatus and the lifecycle methods, so each one
   * sees the latest status.
   */
  @Override
  public synchronized boolean isStarting() {
    return _status.equals(EmailPrintingStatus.STARTING);
  }

  @Override
  public synchronized boolean isStopping() {
    return _status.equals(EmailPrintingStatus.STOPPING);
  }

  @Override
  public synchronized boolean isOk() {
    return _status.equals(EmailPrintingStatus.OK);
  }

  @Override
  public synchronized boolean isNotConfigured() {
    return _status.equals(EmailPrintingStatus.NOT_CONFIGURED);
  }

  @Override
  public synchronized boolean isWaiting() {
    return _status.equals(EmailPrintingStatus.WAITING);
  }

  @Override
  public synchronized boolean isError() {
    return _status.equals(EmailPrintingStatus.ERROR);
  }

  @Override
  public synchronized EmailPrintingStatus getStatus() {
    return _status;
  }

  /**
   * No transition rules are applied here. Any value replaces the current status.
   */
  @Override
  public synchronized void setStatus(EmailPrintingStatus status) {
    _status = status;
  }

  /**
   * This moves every job under this email's id that is still SPOOLED_HELD to SPOOLED. It returns
   * the username of the last job released, or null when none was held. A repeated call, or an
   * unknown id, therefore returns null.
   */
  @Override
  @Nullable
  public String releaseJob(UUID emailJobId) {

    List<SpooledJob> spooledJobs = _spooledJobManager.getJobsByExternalId(emailJobId.toString());
    String username = null;

    for (SpooledJob spooledJob : spooledJobs) {

      if (spooledJob.getStatus() ==  SpooledJobStatus.SPOOLED_HELD) {

        username = spooledJob.getUsername().orElse(null);
        _spooledJobManager.updateJobStatus(spooledJob.getId(), SpooledJobStatus.SPOOLED);
      }
    }

    return username;
  }

  @Override
  public String getAttachmentErrorTemplate() {
    return getEmailTemplate("no-valid-attachments", "email-printing.attachment-error-template");
  }

  @Override
  public String getGeneralErrorTemplate() {
    return getEmailTemplate("server-error", "email-printing.general-error-template");
  }

  @Override
  public String getConfirmationTemplate() {
    return getEmailTemplate("confirmation", "email-printing.confirmation-template");
  }

  @Override
  public String getVerificationTemplate() {
    return getEmailTemplate("verify-email-body.v2", "email-printing.verification-template");
  }

  @Override
  public String getGuestInstructionsEmailTemplate() {
    return getEmailTemplate("instructions-email-body", "email-printing.guest-printing.instructions.email-body");
  }

  /**
   * A configured template overrides the localized default, unless the template is blank or only
   * whitespace.
   */
  private String getEmailTemplate(String defaultMsgKey, String configKey) {
    String defaultMsg = getMessage(defaultMsgKey);
    String msg = _configManager.getString(configKey);
    return org.apache.commons.lang.StringUtils.isBlank(msg) ? defaultMsg : msg;
  }

  @Override
  public String getEmailPrintSupportedFormats() {

    // The TreeSet removes duplicates and sorts the names. Several image MIME types that share the
    // common name "Picture Files" appear once. Types with no common name are left out.
    Set<String> commonNames = Sets.newTreeSet();

    for (String mt : _spooledJobManager.getSupportedMimeTypes()) {

      String name = MimeTypeUtils.getCommonNameFromMimeType(mt);
      if (name != null) {
        commonNames.add(name);
      }
    }

    return Joiner.on(", ").join(commonNames);
  }

  @Override
  public String getEmailPrintSignInMessage() {

    return this.emailPrintSignInMessage;
  }

  @Override
  public void setEmailPrintSignInMessage(String message) {

    this.emailPrintSignInMessage = message;
  }

  /**
   * Printer tags are added only when a printer is given. "document" holds the first name, and
   * print-attachment-list holds every name on its own line. verify-link is added only when a URL
   * is present. expire-hours and supported-attachment-types are always filled in.
   */
  private void sendReply(Message msg, Optional<Printer> printer, Optional<User> user, String template, List<String> docNames, Optional<String> verificationUrl) {

    // Create a map of email template tag values.
    Map<String, Object> notificationData = Maps.newHashMap();
    if(printer.isPresent()) {

      notificationData.put("printer", printer.get().getDisplayName());
      notificationData.put("printer-server", printer.get().getServerName());
      notificationData.put("printer-queue", printer.get().getPrinterName());
      notificationData.put("location", printer.get().getLocation());
    }
    if (!docNames.isEmpty()) {

      notificationData.put("document", docNames.getFirst());

      StringBuilder sb = new StringBuilder();
      for (String docName : docNames) {
        sb.append(docName).append('\n');
      }

      notificationData.put("print-attachment-list", sb.toString());
    }

    verificationUrl.ifPresent(s -> notificationData.put("verify-link", s));

    notificationData.put("expire-hours", _configManager.getInteger("email-printing.job-timeout-hours"));
    notificationData.put("supported-attachment-types", getEmailPrintSupportedFormats());

    // Format the message template.
    String formatMsg = NotificationUtils.formatMessage(_configManager, _creditUtilities, template, user.orElse(null), notificationData);

    // Send the message.
    try {

      _mailManager.sendReply(msg, formatMsg);
    } catch (ServiceException e) {

      logger.error("[Email to Print] failed to send email", e);

      _applicationLogManager.logError(getClass(),
          "EmailPrintingManager.error-sending-mail",
          new String[]{e.getMessage()});
    }
  }

  protected String getMessage(String key, String... args) {
    // Each key gets the "EmailPrintingManager." prefix and is looked up in the JVM default locale.
    return Messages.getString(EmailPrintingManagerImpl.class, Locale.getDefault(), "EmailPrintingManager." + key, args);
  }

  public void setConfigManager(ConfigManager configManager) {
    _configManager = configManager;
  }

  public void setMailManager(MailManager mailManager) {
    _mailManager = mailManager;
  }

  public void setPrinterManager(PrinterManager printerManager) {
    _printerManager = printerManager;
  }

  public void setSpooledJobManager(SpooledJobManager spooledJobManager) {
    _spooledJobManager = spooledJobManager;
  }

  public void setUserManager(UserManager userManager) {
    _userManager = userManager;
  }

  public void setRecentActivityLogManager(RecentActivityLogManager recentActivityLogManager) {
    _recentActivityLogManager = recentActivityLogManager;
  }

  public void setServerConfig(ServerConfig serverConfig) {
    this.serverConfig = serverConfig;
  }

  public void setApplicationLogManager(ApplicationLogManager applicationLogManager) {
    _applicationLogManager = applicationLogManager;
  }

  public void setCreditUtilities(CreditUtilities creditUtilities) {
    _creditUtilities = creditUtilities;
  }

  /**
   * Only startService and stopService change the service, and both do so under the instance lock.
   */
  private void setEmailPrintingService(@Nullable EmailPrintingService eps) {
    _emailPrintingService = eps;
  }

  /**
   * An injected manager takes precedence. startService picks a Google or Outlook implementation
   * only when this field is still null.
   */
  public void setOAuthSMTPManager(OAuthSMTPManager impl) {
    this.oAuthSMTPManager = impl;
  }
}
