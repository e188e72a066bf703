/*
 * Verifies secondary email addresses by issuing a 12-digit numeric nonce, storing it through the
 * user manager and mailing a link, and later confirms ownership either by that nonce or by an
 * administrator. Sending runs checkEmailValidity (rate limit, nonce generation, database insert)
 * and then one of two message builders. Both builders pass the finished message to
 * sendEmailVerification, which mails it on a background thread. Successful verification marks the
 * entry VERIFIED, clears its code, deletes unverified entries for the same address and posts an
 * EmailAssignedEvent. Template getters fall back to message-bundle defaults and write them into
 * config, and the public send and verify methods are synchronized on the instance.
 */
package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.domain.EmailVerificationStatus;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.UserEmailAddress;
import biz.brarorex.pcng.domain.UserEmailFilter;
import biz.brarorex.pcng.domain.util.UserUtils;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.CreditUtilities;
import biz.brarorex.pcng.service.EmailVerificationManager;
import biz.brarorex.pcng.service.EmailVerificationManager.SendVerificationEmailResponse.Status;
import biz.brarorex.pcng.service.NotificationManager;
import biz.brarorex.pcng.service.NotificationUtils;
import biz.brarorex.pcng.service.RecentActivityLogManager;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.util.EventBusImpl;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.PCRandomStringUtil;
import biz.brarorex.pcng.util.concurrent.Runnables;
import biz.brarorex.pcng.web.util.WebUtils;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.CharMatcher;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.papercut.server.lang.service.ServiceException;

import java.net.URI;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmailVerificationManagerImpl implements EmailVerificationManager {
	private static final Logger logger = LoggerFactory.getLogger(EmailVerificationManagerImpl.class);
	private ConfigManager _configManager;
	private NotificationManager _notificationManager;
	private UserManager _userManager;
	private RecentActivityLogManager _recentActivityLogManager;
	private CreditUtilities _creditUtilities;
	/**
	 * Default runner starts every task on a new daemon thread; tests can replace it through
	 * setBackgroundBackgroundTaskRunner.
	 */
	private BackgroundTaskRunner backgroundBackgroundTaskRunner = new BackgroundTaskRunner() {
	};

	interface BackgroundTaskRunner {
		default void run(final Runnable runnable) {
			// The thread name carries the current time in milliseconds, so threads started in the
			// same millisecond share a name.
			Runnables.startInDaemonThread("verification-email-" + System.currentTimeMillis(), runnable);
		}
	}

	/**
	 * Minutes that must pass between verification emails to the same address when
	 * "email-verification.rate-limit-mins" is not set.
	 */
	private static final int DEFAULT_RATE_LIMIT_MINS = 5;

	@Override
	public synchronized EmailVerificationManager.SendVerificationEmailResponse sendVerificationEmail(String email) {
		EmailVerificationManager.SendVerificationEmailResponse response = checkEmailValidity(email);

		// A mail goes out only on SUCCESS; TOO_SOON and NOT_OWNER responses return without sending
		// and carry a null email.
		if (response.getStatus() == Status.SUCCESS) {
			sendVerificationToEmailAddress(response.getEmail());
		}

		return response;
	}

	private EmailVerificationManager.SendVerificationEmailResponse checkEmailValidity(String email) {
		Preconditions.checkArgument(StringUtils.isNotBlank(email));

		// The rate limit is checked before a nonce is generated, so a rejected request adds no new
		// entry to the database.
		if (!rateLimitAllowsVerificationEmail(email)) {
			// too soon to send another
			logger.debug("Not sending verification email to {} as one was sent recently", email);
			return new EmailVerificationManager.SendVerificationEmailResponse(Status.TOO_SOON, null);
		}

		// generate random numeric nonce
		String nonce = getUniqueVerificationCode();

		// add nonce to database
		UserManager.AddEmailResponse addResult = _userManager.addSecondaryEmailForSelfAssociation(email, nonce);

		// An address already taken maps to NOT_OWNER, an invalid one throws, and success returns
		// the stored entry holding the new nonce.
		switch (addResult.getStatus()) {
			case EMAIL_TAKEN:
				return new EmailVerificationManager.SendVerificationEmailResponse(Status.NOT_OWNER, null);
			case INVALID_EMAIL:
				throw new IllegalArgumentException("Invalid email: " + email);
			case SUCCESS:
				UserEmailAddress uea = addResult.getEmail();
				return new EmailVerificationManager.SendVerificationEmailResponse(Status.SUCCESS, uea);
			default:
				throw new IllegalStateException("Unexpected add email result: " + addResult);
		}
	}

	@Override
	public synchronized EmailVerificationManager.SendVerificationEmailResponse sendVerificationEmail(String username,
		String email) {
		Preconditions.checkArgument(StringUtils.isNotBlank(username));
		Preconditions.checkArgument(StringUtils.isNotBlank(email));

		// The user is looked up before the validity check. If no such user exists, the email is
		// still sent and the response returned, but no user is attached to the entry.
		String usernameNormalized = UserUtils.normaliseUsername(username);
		User user = _userManager.getUser(usernameNormalized);

		EmailVerificationManager.SendVerificationEmailResponse response = checkEmailValidity(email);

		if (response.getStatus() == Status.SUCCESS) {
			// Internal users get a separate body template and a subject from the message bundle;
			// everyone else gets the configurable templates.
			if (user != null && user.isInternal()) {
				sendInternaUserVerificationToEmailAddress(response.getEmail());
			} else {
				sendVerificationToEmailAddress(response.getEmail());
			}

			if (user == null) {
				// user has to exist...
				logger.debug("User does not exist. Cannot add email to an unknown user: {}.", usernameNormalized);
				return response;
			}

			// Links the new address entry to the requesting user; this only happens when the user
			// exists and the status is SUCCESS.
			response.getEmail().setUser(user);
		}

		return response;
	}

	private void sendInternaUserVerificationToEmailAddress(final UserEmailAddress ue) {
		final String subject = Messages.getString(EmailVerificationManagerImpl.class,
			"EmailVerificationManager.verify-internal-user-email.subject");
		final String bodyTemplate = getVerifyInternalUserEmailBodyTemplate();
		Map<String, Object> notificationData = new HashMap<>();
		notificationData.put("verify-link", getVerificationLink(ue));
		final String body =
			NotificationUtils.formatMessage(_configManager, _creditUtilities, bodyTemplate, null, notificationData);
		final String emailAddress = ue.getEmailAddress();

		sendEmailVerification(ue, subject, body, emailAddress);
	}

	private void sendEmailVerification(final UserEmailAddress ue, final String subject, final String body,
		final String emailAddress) {
		// Runs in the background, so the caller already holds a SUCCESS response; any failure to
		// send is only logged. The activity log entry is written before the send is attempted, so
		// it appears even when sending fails.
		backgroundBackgroundTaskRunner.run(() -> {
			try {
				logger.info("Sending verification email to {}", emailAddress);
				_recentActivityLogManager
					.logInfo(Messages.getString(EmailVerificationManagerImpl.class,
						"EmailVerificationManager.email-sent", ue.getEmailAddress()), false);
				_notificationManager.sendEmailNotification(emailAddress, body, subject);
			} catch (Exception e) {
				logger.error("Error sending email verification to: {}. Error: {}", emailAddress, e.getMessage());
			}
		});
	}

	private boolean rateLimitAllowsVerificationEmail(String email) {
		// check rate-limiting
		List<UserEmailAddress> emails = _userManager.getEmails(UserEmailFilter.email(email).userPopulated(false).build());

		Date mostRecent = null;
		for (UserEmailAddress uea : emails) {
			Date sentTime = uea.getVerificationSentTime();
			if (sentTime != null) {
				// is this sent time more recent that the most recent seen so far?
				if (mostRecent == null || sentTime.getTime() > mostRecent.getTime()) {
					mostRecent = sentTime;
				}
			}
		}

		// If no entry has a sent time, nothing was sent before and the email is allowed
		// immediately.
		if (mostRecent == null) {
			// previous email not found
			return true;
		} else {
			// previous email found so need to check time constraints on next email
			int rateLimitMins = _configManager.getInteger("email-verification.rate-limit-mins", DEFAULT_RATE_LIMIT_MINS);

			// The 60000L literal keeps the product in long. Example: last sent at 10:00 with a
			// 5-minute limit gives 10:05, and a request at exactly 10:05 is allowed.
			long nextEmailAllowedAt = mostRecent.getTime() + rateLimitMins * 60000L;
			return System.currentTimeMillis() >= nextEmailAllowedAt;
		}
	}

	private String getUniqueVerificationCode() {
		String nonce = null;

		// Up to 20 random 12-digit numeric codes are tried. Each is checked against existing
		// entries and the first unused one is kept; if all 20 collide, nonce stays null and the
		// method throws.
		synchronized (this) {
			// generate a reasonably unique nonce
			for (int i = 0; i < 20; i++) {
				nonce = PCRandomStringUtil.randomNumeric(12);

				if (_userManager.getEmails(UserEmailFilter.nonce(nonce).build()).isEmpty()) {
					break;
				}

				nonce = null; // reset nonce
			}
		}

		if (nonce == null) {
			throw new RuntimeException("Unable to generate a unique nonce for email verification");
		}

		return nonce;
	}

	private void sendVerificationToEmailAddress(final UserEmailAddress ue) {
		final String subject = getVerifyEmailSubjectTemplate();
		final String bodyTemplate = getVerifyEmailBodyTemplate();
		Map<String, Object> notificationData = new HashMap<>();
		notificationData.put("verify-link", getVerificationLink(ue));
		final String body =
			NotificationUtils.formatMessage(_configManager, _creditUtilities, bodyTemplate, null, notificationData);
		final String emailAddress = ue.getEmailAddress();

		sendEmailVerification(ue, subject, body, emailAddress);
	}

	public String getVerificationLink(UserEmailAddress ue) {
		if (ue == null) {
			throw new ServiceException("UserEmailAddress cannot be null; this is not valid.");
		}
		if (StringUtils.isBlank(ue.getVerificationCode())) {
			throw new ServiceException("Verification code was null; this is not valid.");
		}
		// Groups the code in threes for readability. For example, a code "123456789012" gives the
		// path /verify/123-456-789-012; verifyUsingNonce strips the dashes again before lookup.
		String formattedCode = Joiner.on('-').join(Splitter.fixedLength(3).split(ue.getVerificationCode()));
		URI verifyUrl = WebUtils
			.getServerBaseUrlUserFacing(_configManager)
			.path(String.format("/verify/%s", formattedCode))
			.build();
		return verifyUrl.toString();
	}

	@Override
	@Nullable
	public synchronized UserEmailAddress verifyUsingNonce(String username, String nonce) {
		String usernameNormalized = UserUtils.normaliseUsername(username);
		// Dashes are removed so the grouped form from the link and the plain 12-digit form both
		// match the stored code.
		nonce = CharMatcher.is('-').removeFrom(nonce);
		User user = _userManager.getUser(usernameNormalized);
		if (user == null) {
			logger.debug("Refusing request to verify email for unknown user {}.", usernameNormalized);
			return null;
		}

		List<UserEmailAddress> results = _userManager.getEmails(UserEmailFilter.nonce(nonce).build());

		// Exactly one stored entry must match. No match, or several entries sharing the nonce, are
		// both refused with null.
		UserEmailAddress userEmailAddress = results.size() == 1 ? results.getFirst() : null;

		if (userEmailAddress == null) {
			logger.debug("Refusing request to verify email using unknown nonce");
			return null;
		}

		// Expiry is checked before anything is changed, so an expired nonce leaves the entry
		// untouched.
		if (isExpired(userEmailAddress)) {
			logger.debug("Verification email for {} has expired; cannot validate.", userEmailAddress.getEmailAddress());
			return null;
		}

		logger.debug("Verifying email {} for user \"{}\" using nonce.", userEmailAddress.getEmailAddress(),
			usernameNormalized);
		// Activity is logged before the already-verified check, so a repeat verification is logged
		// as well.
		_recentActivityLogManager
			.logInfo(Messages.getString(getClass(), "EmailVerificationManager.user-email-verified", username,
				userEmailAddress.getEmailAddress()), false);

		// The entry is reassigned to the requesting user even when it was already verified.
		userEmailAddress.setUser(user);

		// An already verified entry is returned as is: no deletions and no event follow.
		if (userEmailAddress.getEmailStatus() == EmailVerificationStatus.VERIFIED) {
			// already verified
			logger.debug("Email {} for user \"{}\" has already been verified.", userEmailAddress.getEmailAddress(),
				usernameNormalized);
			return userEmailAddress;
		}

		userEmailAddress.setEmailStatus(EmailVerificationStatus.VERIFIED);
		userEmailAddress.setVerificationCode(null);

		// An internal user with no primary email takes this address as the primary, and verified
		// secondary entries for the address are deleted along with the unverified ones below.
		if (user.isInternal() && StringUtils.isBlank(user.getEmail())) {
			// Internal users get their email set if it's not already set.
			user.setEmail(userEmailAddress.getEmailAddress());
			// delete verified secondary entries for the same email address
			_userManager.deleteSecondaryEmails(UserEmailFilter
				.email(userEmailAddress.getEmailAddress())
				.verificationStatus(EmailVerificationStatus.VERIFIED)
				.build());
		}

		// delete other entries for the same email address
		_userManager.deleteSecondaryEmails(UserEmailFilter
			.email(userEmailAddress.getEmailAddress())
			.verificationStatus(EmailVerificationStatus.NOT_VERIFIED)
			.build());

		// Listeners are told the address now belongs to this user, using the normalised user name.
		EventBusImpl.getInstance().post(new User.EmailAssignedEvent(user.getUserName(),
			userEmailAddress.getEmailAddress()));

		return userEmailAddress;
	}

	@Override
	@Nullable
	public synchronized UserEmailAddress verifyAsAdmin(String username, String email) {
		String usernameNormalized = UserUtils.normaliseUsername(username);
		logger.debug("Verifying email {} for user \"{}\" as admin.", email, usernameNormalized);

		// The first pass looks only at verified entries. An entry verified by a live user decides
		// the outcome: the same user gets it back unchanged, and a different user yields null.
		// Entries of deleted users are skipped, and a verified entry with no user throws.
		List<UserEmailAddress> results = _userManager.getEmails(UserEmailFilter.email(email).build());

		for (UserEmailAddress uea : results) {
			if (uea.getEmailStatus() == EmailVerificationStatus.VERIFIED) {
				User user = uea.getUser();
				if (user == null) {
					throw new IllegalStateException("Email " + email + " verified without a user");
				}

				if (user.getUserName().equals(usernameNormalized) && !user.isDeleted()) {
					logger.debug("User \"{}\" had already verified email {}", usernameNormalized, email);
					return uea;
				} else if (!user.isDeleted()) {
					logger.debug("User \"{}\" had already verified email {}", user.getUserName(), email);
					return null;
				}
			}
		}

		// The second pass verifies the first entry owned by the named, non-deleted user. It then
		// deletes the unverified entries for the address and posts the assignment event.
		for (UserEmailAddress uea : results) {
			User u = uea.getUser();
			if (u != null && u.getUserName().equals(usernameNormalized) && !u.isDeleted()) {
				uea.setEmailStatus(EmailVerificationStatus.VERIFIED);
				uea.setVerificationCode(null);

				logger.debug("Verified email {} for user \"{}\". Cleaning other entries.", email, usernameNormalized);
				_recentActivityLogManager
					.logInfo(Messages.getString(getClass(), "EmailVerificationManager.admin-email-verified", username,
						uea.getEmailAddress()), false);

				// delete other entries for the same email address
				_userManager.deleteSecondaryEmails(UserEmailFilter
					.email(email)
					.verificationStatus(EmailVerificationStatus.NOT_VERIFIED)
					.build());
				EventBusImpl.getInstance().post(new User.EmailAssignedEvent(u.getUserName(), uea.getEmailAddress()));
				return uea;
			}
		}

		// Nothing is created here; an address the user never registered gives null.
		logger.debug("Could not find email entry {} for user \"{}\".", email, usernameNormalized);
		return null;
	}

	@Override
	public boolean isExpired(UserEmailAddress userEmailAddress) {
		// Defaults to 24 hours, and values below 1 are raised to 1. Example: a code sent at 09:00
		// with 24 hours stays valid through 09:00 the next day and expires one millisecond later.
		// The sent time must be set, because it is read without a null check.
		int nonceValidForHours = _configManager.getInteger("email-verification.expiry-hours", 24);

		if (nonceValidForHours < 1) {
			nonceValidForHours = 1; // silently enforce this limit
		}

		long expirationTime = userEmailAddress.getVerificationSentTime().getTime() + nonceValidForHours * 3600_000L;
		return System.currentTimeMillis() > expirationTime;
	}

	@Override
	public String getVerifyEmailSubjectTemplate() {
		// When the subject is unset or empty, the bundle default is returned and also stored in
		// config, so later reads find it there.
		String subjectTemplate = _configManager.getString("email-verification.verify-email.subject", "");
		if (Strings.isNullOrEmpty(subjectTemplate)) {
			subjectTemplate = getVerifyEmailSubjectTemplateDefault();
			setVerifyEmailSubjectTemplate(subjectTemplate);
		}
		return subjectTemplate;
	}

	@Override
	public void setVerifyEmailSubjectTemplate(String subjectTemplate) {
		// An empty or null subject is replaced with the bundle default rather than stored, so
		// config never keeps a blank subject.
		if (Strings.isNullOrEmpty(subjectTemplate)) {
			// auto-correct
			subjectTemplate = getVerifyEmailSubjectTemplateDefault();
		}

		_configManager.setString("email-verification.verify-email.subject", subjectTemplate);
	}

	@Override
	public String getVerifyEmailBodyTemplate() {
		String bodyTemplate = _configManager.getLongString("email-verification.verify-email.body", "");
		if (Strings.isNullOrEmpty(bodyTemplate)) {
			bodyTemplate = getVerifyEmailBodyTemplateDefault();
			setVerifyEmailBodyTemplate(bodyTemplate);
		}
		return bodyTemplate;
	}

	private String getVerifyInternalUserEmailBodyTemplate() {
		// The internal-user body lives under its own config key and has no public getter or
		// setter, but it follows the same fallback and write-back pattern.
		String bodyTemplate = _configManager.getLongString("internal-users.verify-email.template", "");
		if (Strings.isNullOrEmpty(bodyTemplate)) {
			bodyTemplate = getVerifyInternalUserEmailBodyTemplateDefault();
			setVerifyInternalUserEmailBodyTemplate(bodyTemplate);
		}
		return bodyTemplate;
	}

	private void setVerifyInternalUserEmailBodyTemplate(String bodyTemplate) {
		if (Strings.isNullOrEmpty(bodyTemplate)) {
			bodyTemplate = getVerifyInternalUserEmailBodyTemplateDefault();
		}

		_configManager.setLongString("internal-users.verify-email.template", bodyTemplate);
	}

	@Override
	public void setVerifyEmailBodyTemplate(String bodyTemplate) {
		if (Strings.isNullOrEmpty(bodyTemplate)) {
			// auto-correct
			bodyTemplate = getVerifyEmailBodyTemplateDefault();
		}
		_configManager.setLongString("email-verification.verify-email.body", bodyTemplate);
	}

	@Override
	public String getVerifyEmailSuccessMessageTemplate() {
		String messageTemplate = _configManager.getLongString("email-verification.verify-email-success", "");
		if (Strings.isNullOrEmpty(messageTemplate)) {
			messageTemplate = getVerifyEmailSuccessMessageTemplateDefault();
			setVerifyEmailSuccessMessageTemplate(messageTemplate);
		}
		return messageTemplate;
	}

	@Override
	public void setVerifyEmailSuccessMessageTemplate(String messageTemplate) {
		if (Strings.isNullOrEmpty(messageTemplate)) {
			// autocorrect
			messageTemplate = getVerifyEmailSuccessMessageTemplateDefault();
		}
		_configManager.setLongString("email-verification.verify-email-success", messageTemplate);
	}

	private String getVerifyEmailSubjectTemplateDefault() {
		return Messages.getString(EmailVerificationManager.class, "EmailVerificationManager.verify-email.subject");
	}

	private String getVerifyEmailBodyTemplateDefault() {
		return Messages.getString(EmailVerificationManager.class, "EmailVerificationManager.verify-email.body");
	}

	private String getVerifyInternalUserEmailBodyTemplateDefault() {
		return Messages.getString(EmailVerificationManager.class, "EmailVerificationManager.verify-internal-user-email.body");
	}

	private String getVerifyEmailSuccessMessageTemplateDefault() {
		return Messages.getString(EmailVerificationManager.class, "EmailVerificationManager.verify-email-success.message");
	}

	public ConfigManager getConfigManager() {
		return _configManager;
	}

	public void setConfigManager(ConfigManager configManager) {
		this._configManager = configManager;
	}

	public void setNotificationManager(NotificationManager nm) {
		this._notificationManager = nm;
	}

	public void setUserManager(UserManager userManager) {
		this._userManager = userManager;
	}

	public void setCreditUtilities(CreditUtilities creditUtilities) {
		this._creditUtilities = creditUtilities;
	}

	public void setRecentActivityLogManager(RecentActivityLogManager recentActivityLogManager) {
		this._recentActivityLogManager = recentActivityLogManager;
	}

	@VisibleForTesting
	void setBackgroundBackgroundTaskRunner(final BackgroundTaskRunner backgroundBackgroundTaskRunner) {
		this.backgroundBackgroundTaskRunner = backgroundBackgroundTaskRunner;
	}
}
