/*
 * Sends notification email through one shared Spring JavaMailSenderImpl whose settings are rebuilt
 * from ConfigManager keys before each send or reply. configure() first picks an OAuth SMTP manager
 * when OAuth is on, then sets the host, port, credentials (either a stored password or an OAuth
 * access token), encryption mode and timeouts. Every send overload ends in the seven-argument
 * synchronized send, which builds the MIME message and filters out blank recipients. It then
 * either sends at once or, while a throttle window is active, schedules the send on a
 * single-thread executor and waits for the result. setConfigManager must be called before init or
 * any send, because getConfigManager fails otherwise.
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
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.papercut.server.lang.service.ServiceException;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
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
	 * Used with Collections2.filter to drop null, empty and whitespace-only entries from recipient
	 * lists, since StringUtils.isNotBlank returns false for all three.
	 */
	private static final Predicate<String> NON_EMPTY_ADDRESSES = email -> StringUtils.isNotBlank(email);

	private ConfigManager _configManager;
	private OAuthSMTPManager oAuthSMTPManager;
	/**
	 * Every send and reply goes through this one sender, and configure() changes it in place. send
	 * and sendReply are synchronized on this object, so a reconfiguration cannot interleave with
	 * another of those calls.
	 */
	private JavaMailSenderImpl mailSender = new JavaMailSenderImpl();

	/**
	 * Throttle state: throttledUntil is in epoch milliseconds and is 0 when no window is set. The
	 * flag and the deadline are set from errors that carry a back-off time. They are cleared only
	 * by a later send that runs after the deadline, which also shuts down the executor.
	 */
	private boolean isSMTPThrottled = false;
	private ScheduledExecutorService executorService;
	private Long throttledUntil = 0L;

	/**
	 * Only runs configure(); send and sendReply run it again before every message.
	 */
	public void init() {
		configure();
	}
	
	/**
	 * The OAuth manager is chosen and started first because the credential step further down reads
	 * its isOk() status and access token.
	 */
	protected void configure() {
		if (getConfigManager().getBoolean("notify.smtp.is-oauth")) {
			// A server name containing "gmail" or "google" selects the Google manager; any other
			// server with OAuth on gets the Outlook manager.
			if (getConfigManager().getString("notify.smtp.server").contains("gmail")
					|| getConfigManager().getString("notify.smtp.server").contains("google"))
			{
				logger.debug("[MailManagerImpl] Setting OAuth SMTP manager as Gmail");
				setoAuthSMTPManager(OAuthSMTPManagerGoogleImpl.getInstance(getConfigManager()));
			} else {
				setoAuthSMTPManager(OAuthSMTPManagerOutlookImpl.getInstance(getConfigManager()));
			}
			if (oAuthSMTPManager != null) {
				logger.debug("[MailManagerImpl] OAuthSMTPManager is set, starting service.");
				// Starts the manager's service only when it has no thread yet. With an existing
				// thread that is waiting, it only refreshes the access token. A thread that exists
				// but is not waiting is left alone.
				if (oAuthSMTPManager.getServiceThread() == null) {
					logger.debug("service thread is null, also not copying from email printing service, starting it anew.");
					oAuthSMTPManager.startService();
				} else if (oAuthSMTPManager.isWaiting()) {
					logger.debug("service thread exists, config access token only.");
					oAuthSMTPManager.configureAccessToken(false);
				}
			} else {
				logger.warn("SMTP service is supposedly using OAuth but OAuth SMTP Manager is not set.");
			}
		}

		JavaMailSenderImpl sender = mailSender;
		sender.setHost(getConfigManager().getString("notify.smtp.server"));
		int port = getConfigManager().getInteger("notify.smtp.port");
		// A zero or negative port leaves the sender's port unchanged, so on the shared sender a
		// port set by an earlier call stays in place.
		if (port > 0) {
			sender.setPort(port);
		}
		logger.debug("Configuring SMTP - server: {}, port: {}", sender.getHost(), sender.getPort());

		// trimToNull turns a whitespace-only username into null, so it takes the no-authentication
		// branch below.
		String smtpUser = StringUtils.trimToNull(getConfigManager().getString("notify.smtp.username"));
		SMTPEncryptionMethod encryptionMethod = getSMTPEncryptionMethod();

		// Sort out authentication
		Properties jMailProps = new Properties();

		if (StringUtils.isNotBlank(smtpUser)) {
			logger.debug("Enabling SMTP(S) authentication for sending email notifications");
			jMailProps.setProperty("mail.smtp.auth", "true");
			jMailProps.setProperty("mail.smtps.auth", "true");
			sender.setUsername(smtpUser);

			if (getConfigManager().getBoolean("notify.smtp.is-oauth")) {
				// When the manager is missing or not OK, no password is set here. The shared
				// sender therefore keeps whatever password an earlier call gave it.
				if (oAuthSMTPManager != null && oAuthSMTPManager.isOk()) {
					logger.debug("set OAuth SMTP manager access token as password");
					// The access token is passed as the password. The XOAUTH2 mechanism setting
					// makes JavaMail present it as an OAuth token rather than as a LOGIN or PLAIN
					// password.
					sender.setPassword(oAuthSMTPManager.getAccessToken());

					if (getConfigManager().getString("notify.smtp.server").contains("gmail") || getConfigManager().getString("notify.smtp.server").contains("google")) {
						jMailProps.setProperty("mail.smtps.auth", "false");
						jMailProps.setProperty("mail.smtp.auth.mechanisms", "XOAUTH2");
					} else {
						// Besides XOAUTH2, this branch turns off the LOGIN and PLAIN mechanisms,
						// sets a fixed mail.smtp.host and enables auth debug output.
						jMailProps.setProperty("mail.smtps.auth", "false");
						jMailProps.setProperty("mail.smtp.auth.mechanisms", "XOAUTH2");
						jMailProps.setProperty("mail.smtp.auth.login.disable", "true");
						jMailProps.setProperty("mail.smtp.auth.plain.disable", "true");
						jMailProps.setProperty("mail.smtp.host", "smtp.office365.com");
						jMailProps.setProperty("mail.debug.auth", "true");
					}
				} else {
					logger.warn("Cannot set access token as password for JavaMail sender. OAuthSMTPManager is not OK." +
							"OAuthSMTPManager is null? {}", oAuthSMTPManager == null);
					if (oAuthSMTPManager != null) {
						logger.warn("OAuthSMTPManager's current status: {}", oAuthSMTPManager.getStatus() );
					}
				}
			} else {
				sender.setPassword(getConfigManager().getString("notify.smtp.password"));
			}
		} else {
			logger.debug("Disabling SMTP(S) authentication for sending email notifications");
			// Credentials are nulled explicitly because the sender is reused, and a username and
			// password from an earlier configuration would otherwise stay on it.
			jMailProps.setProperty("mail.smtp.auth", "false");
			jMailProps.setProperty("mail.smtps.auth", "false");
			sender.setUsername(null);
			sender.setPassword(null);
		}

		// notify.smtp.reject-untrusted-certificates defaults to false. True selects the JDK
		// SSLSocketFactory and false selects TrustAllSSLSocketFactory, under the smtps or smtp.ssl
		// keys depending on the branch below.
		Class socketFactoryClass = getConfigManager().getBooleanWithDefault("notify.smtp.reject-untrusted-certificates",
				false) ? SSLSocketFactory.class : TrustAllSSLSocketFactory.class;
		if (encryptionMethod.equals(SMTPEncryptionMethod.SSL)) {
			logger.debug("Using SMTPS for sending email notifications.");

			// The smtps protocol encrypts from the first byte, so STARTTLS is switched off for
			// this mode.
			sender.setProtocol("smtps");
			jMailProps.setProperty("mail.smtps.socketFactory.class", socketFactoryClass.getName());
			jMailProps.setProperty("mail.smtps.socketFactory.port", String.valueOf(port));
			jMailProps.setProperty("mail.smtp.ssl.enable", "true");
			jMailProps.setProperty("mail.smtp.starttls.enable", "false");
		} else if (encryptionMethod.equals(SMTPEncryptionMethod.TLS)) {
			logger.debug("Using STARTTLS for sending email notifications.");

			// Here the connection opens in plain smtp and is then upgraded with STARTTLS.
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

		// The same 120000 ms value is used for both the connect timeout and the socket read
		// timeout.
		int connectionTimeoutMillis = 120000; // 120s
		jMailProps.setProperty("mail.smtp.connectiontimeout", "" + connectionTimeoutMillis);
		jMailProps.setProperty("mail.smtp.timeout", "" + connectionTimeoutMillis);

		if (getConfigManager().getBoolean("notify.smtp.debug")) {
			logger.debug("SMTP debug logging enabled - check the service.log for the output.");
			jMailProps.setProperty("mail.debug", "true");
		}

		// A new Properties object replaces the previous one on every call. Keys set by an earlier
		// configuration, such as the XOAUTH2 ones, therefore do not carry over.
		sender.setJavaMailProperties(jMailProps);
	}
	
	/**
	 * Reads _configManager directly; its only caller is configure, which has already passed
	 * getConfigManager's null check.
	 */
	private SMTPEncryptionMethod getSMTPEncryptionMethod() {
		return SMTPEncryptionMethod.getEnumFromNullable(_configManager.getString("notify.smtp.encryption-method"));
	}

	/**
	 * Acts only when OAuth is on with the Outlook manager. A positive back-off is added to the
	 * current time as milliseconds. For example, 30000 returned at time T gives throttledUntil = T
	 * + 30000, and sends made before then are deferred.
	 */
	private void checkThrottling(MessagingException me) {
		if (getConfigManager().getBoolean("notify.smtp.is-oauth")
				&& oAuthSMTPManager instanceof OAuthSMTPManagerOutlookImpl) {
			Integer backoffTime = EmailPrintingService.extractBackOffTimeFromMicrosoftThrottlingMessage(me);
			if (backoffTime > 0) {
				logger.error("Send failed due to throttling. Error: {}", me.getMessage());
				isSMTPThrottled = true;
				throttledUntil = backoffTime + System.currentTimeMillis();
			}
		}
	}

	/**
	 * Only a non-empty server string is required; no other SMTP setting is checked.
	 */
	public boolean isMailConfigured() {
		return StringUtils.isNotEmpty(getConfigManager().getString("notify.smtp.server"));
	}

	/**
	 * The boolean result of the full send is discarded here; failures still surface as
	 * ServiceException.
	 */
	public void send(String address, @Nullable String subject, String body) {
		List<String> addresses = new ArrayList<>();
		addresses.add(address);
		send(addresses, subject, body, null);
	}

	public boolean send(List<String> addresses, @Nullable String subject, String body) {
		return send(addresses, subject, body, null);
	}

	public boolean send(List<String> addresses, @Nullable String subject, String body, @Nullable List<EmailAttachment> attachments) {
		return send(addresses, null, null, subject, body, attachments, null);
	}

	public synchronized boolean send(final List<String> toAddrs, @Nullable final List<String> ccAddrs, @Nullable final List<String> bccAddrs,
			@Nullable String subject, String body, @Nullable List<EmailAttachment> attachments, @Nullable EmailFrom from) {
		final boolean isUsingOAuth = getConfigManager().getBoolean("notify.smtp.is-oauth");

		// This gets set if we override from the 'from', null otherwise
		String replyToAddress = null;
		String replyToName = null;

		// when returning from a throttled state, wind back up the smtp send
		if (isSMTPThrottled && throttledUntil > 0 && (System.currentTimeMillis() > throttledUntil)) {
			isSMTPThrottled = false;
			throttledUntil = 0L;

			if (executorService != null) {
				executorService.shutdown();
				executorService = null;
			}
		}

		boolean hasAttachments = false;
		if (attachments != null && attachments.size() > 0) {
			hasAttachments = true;
		}

		// Runs before building the message, so configuration changes and a refreshed OAuth token
		// apply to this send.
		configure();

		final MimeMessage msg = mailSender.createMimeMessage();
		MimeMessageHelper helper;

		// With OAuth and a caller-supplied from, notify.mail.from becomes the sender and the
		// caller's address becomes Reply-To, with the caller's name on both. Without OAuth the
		// caller's from is used unchanged. With no from given, notify.mail.from is used with no
		// name.
		if (from != null) {
			if (isUsingOAuth) {
				// The configured address is used as the sender, the given
				// 'from' becomes the reply-to address
				replyToAddress = from.getEmailFrom();
				replyToName = from.getPersonName();
				from = EmailFrom.create(
						getConfigManager().getString("notify.mail.from"),
						replyToName);
			}
		} else {
			from = EmailFrom.create(getConfigManager().getString("notify.mail.from"), null);
		}

		Preconditions.checkState(from != null, "Cannot send emails - no from email address configured");
		// A null, empty or whitespace-only subject falls back to notify.mail.subject.
		if (StringUtils.isBlank(subject)) {
			subject = getConfigManager().getString("notify.mail.subject");
		}
		// The check is case-sensitive and null-safe: only a body containing the literal "<html>"
		// is sent as HTML, so "<HTML>" goes out as plain text.
		boolean html = StringUtils.contains(body, "<html>");
		logger.debug("Sending email with subject: {}, to: {}, cc: {}, bcc: {}, html: {}",
				subject, toAddrs, ccAddrs, bccAddrs, html);

		// When OAuth is not ready, this returns false instead of throwing, after the message has
		// been built but before anything is sent.
		if (isUsingOAuth) {
			logger.debug("Sending email using SMTP over OAuth, checking status first...");
			if (oAuthSMTPManager == null || !oAuthSMTPManager.isOk()) {
				logger.error("Unable to send outgoing mail. Currently OAuth SMTP Manager is {}",
						(oAuthSMTPManager == null ? "null" : oAuthSMTPManager.getStatus()));
				return false;
			}
		}

		try {
			// Multipart mode is requested only when at least one attachment is present.
			helper = new MimeMessageHelper(msg, hasAttachments, EMAIL_CONTENT_TYPE);
			helper.setFrom(from.getEmailFrom(), from.getPersonName());
			if (replyToAddress != null) {
				logger.debug("The from address has been overridden, it is now used as the ReplyTo address, while the from address uses sys default");
				// InternetAddress is given an empty personal name when the reply-to name is null.
				helper.setReplyTo(new InternetAddress(replyToAddress, replyToName == null ? "" : replyToName));
			}
			helper.setSubject(subject);
			helper.setText(body, html);

			if (attachments != null) {
				for (EmailAttachment ea : attachments) {
					helper.addAttachment(ea.getAttachmentName(), ea.getFileSystemResource(), ea.getMimeType());
				}
			}
		} catch (Exception exc) {
			logger.error("Error setting up email: " + exc.getMessage() + ". From: " + from + ", subject: " + subject);
			throw new ServiceException(exc);
		}

		try {
			if (toAddrs != null && toAddrs.size() > 0) {
				// A non-empty list whose entries are all blank still calls setTo, with an empty
				// array. A null or empty list sets no To header at all.
				helper.setTo(Collections2.filter(toAddrs, NON_EMPTY_ADDRESSES).toArray(new String[0]));
			}

			if (ccAddrs != null && ccAddrs.size() > 0) {
				helper.setCc(Collections2.filter(ccAddrs, NON_EMPTY_ADDRESSES).toArray(new String[0]));
			}
			if (bccAddrs != null && bccAddrs.size() > 0) {
				helper.setBcc(Collections2.filter(bccAddrs, NON_EMPTY_ADDRESSES).toArray(new String[0]));
			}

			if (!isSMTPThrottled) {
				mailSender.send(msg);
				return true;
			} else {
				// have an executor ready to go to send the mail when the backoff time expires
				if (executorService == null) {
					executorService = Executors.newSingleThreadScheduledExecutor();
				}

				// The delay is whatever remains of the window, clamped at zero. For example, a
				// deadline of T + 5000 reached at time T + 2000 gives 3000 ms.
				Long waitingTime = throttledUntil - System.currentTimeMillis();
				Future<Boolean> future = executorService
						.schedule(() -> {
							try {
								mailSender.send(msg);
								return true;
							} catch (RuntimeException re) {
								logger.error("Runtime error while trying to send mail with executor: {}", re.getMessage());
								return false;
							}
						},
								waitingTime > 0 ? waitingTime : 0L,
								TimeUnit.MILLISECONDS);

				// Blocks the caller, while it still holds this object's lock, until the scheduled
				// send finishes. The result is false when the task caught a RuntimeException.
				return future.get();
			}
		} catch (MessagingException me) {
			// In this block, the recipient setters are the calls that declare MessagingException.
			// A positive back-off opens a throttle window just as in checkThrottling.
			if (getConfigManager().getBoolean("notify.smtp.is-oauth")
					&& oAuthSMTPManager != null && oAuthSMTPManager instanceof OAuthSMTPManagerOutlookImpl) {
				// check if we need to back off from sending more emails
				Integer backoffTime = EmailPrintingService.extractBackOffTimeFromMicrosoftThrottlingMessage(me);
				if (backoffTime > 0) {
					logger.error("MessagingException due to throttling. Error: {}", me.getMessage());
					isSMTPThrottled = true;
					throttledUntil = backoffTime + System.currentTimeMillis();
				}
			}
			throw new ServiceException(me.getMessage());
		} catch (Exception exc) {
			String error = String.format("Error sending email: %s. Addresses to: %s, cc: %s, bcc: %s, subject: %s, error: %s",
					exc.getMessage(), toAddrs, ccAddrs, bccAddrs, subject, exc.getMessage());
			logger.error(error, exc);
			if (exc instanceof MailSendException) {
				for (Exception sendExc : ((MailSendException) exc).getMessageExceptions()) {
					if (sendExc instanceof MessagingException) {
						checkThrottling((MessagingException) sendExc);
					}
				}
			}
			// An "Authentication failed" message puts the OAuth manager into ERROR. For the Google
			// manager it also resets the stored credentials through GmailUtils and blanks the
			// notify.smtp.oauth-refresh-token setting.
			if (oAuthSMTPManager != null && exc.getMessage() != null && (exc.getMessage().contains("Authentication failed"))) {
				oAuthSMTPManager.setStatus(OAuthSMTPManager.OAuthNotificationStatus.ERROR);
				if (oAuthSMTPManager instanceof OAuthSMTPManagerGoogleImpl) {
					GmailUtils.updateGmailCredentials("", "", true);
					getConfigManager().setString("notify.smtp.oauth-refresh-token", "");
				}
			}
			throw new ServiceException(error, exc);
		}
	}

	/**
	 * Asynchronous Sending
	 * 
	 * @param addresses Addresses
	 * @param subject Subject
	 * @param body Body
	 * @param threadNamePrefix Prefix of the sending thread's name
	 */
	public void sendAsync(List<String> addresses, String subject, String body, String threadNamePrefix) {
		// Each call starts a new daemon thread named with the prefix plus the current millis. Any
		// exception and the boolean result are discarded, so the caller never learns whether the
		// send worked.
		Thread t = new Thread(() -> {
			try {
				send(addresses, subject, body);
			} catch (Exception e) {
				// Swallow Error
			}
		}, threadNamePrefix + System.currentTimeMillis());

		t.setDaemon(true);
		t.start();

	}

	public void setConfigManager(ConfigManager configManager) {
		_configManager = configManager;
	}

	public ConfigManager getConfigManager() {
		// Throws IllegalStateException when setConfigManager has not been called.
		Preconditions.checkState(_configManager != null, "Config Manager not initialised");
		return _configManager;
	}

	/**
	 * Replies to an email
	 * 
	 * @param origMsg
	 *            The original message
	 * @param body
	 *            Body
	 */
	public synchronized void sendReply(Message origMsg, String body) {
		try {
			// The sender is reconfigured first, but unlike send this path checks neither the
			// throttle state nor the OAuth status.
			configure();
			// reply(false) addresses the reply to the original sender only, not to all recipients.
			// The cast below requires it to produce a MimeMessage; any failure is wrapped in
			// ServiceException.
			Message reply = origMsg.reply(false);
			reply.setFrom(new InternetAddress(getConfigManager().getString("notify.mail.from")));
			reply.setText(body);
			mailSender.send((MimeMessage) reply);
		} catch (Exception e) {
			throw new ServiceException(e);
		}
	}

	/**
	 * configure() calls this on every run with OAuth on, replacing the manager each time.
	 */
	public void setoAuthSMTPManager(OAuthSMTPManager impl) {
		this.oAuthSMTPManager = impl;
	}

}
