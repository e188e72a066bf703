/*
 * Manages user notifications. Each notification reason maps to a code whose stored option says
 * whether it is enabled, which delivery methods to use and which message template to fill. A
 * reason-based send loads that option and fills the template with %key% placeholders from a data
 * map built by the buildNotificationData helpers or from the user. It then queues one background
 * task per enabled, configured method: email, Windows popup, client message or an external
 * program. Low-balance warnings skip the queue and go straight to a client session. The setters
 * must supply the collaborators before any of this runs.
 */
package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.AccountTypeEnum;
import biz.brarorex.pcng.domain.NotificationMethod;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterUsageLog;
import biz.brarorex.pcng.domain.RefundRequest;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.event.PrintEvent;
import biz.brarorex.pcng.domain.printer.NotificationOption;
import biz.brarorex.pcng.domain.printer.PrintDeniedReasonEnum;
import biz.brarorex.pcng.service.BackgroundTaskManager;
import biz.brarorex.pcng.service.ClientManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.CreditUtilities;
import biz.brarorex.pcng.service.MailManager;
import biz.brarorex.pcng.service.NotificationManager;
import biz.brarorex.pcng.service.UserAccountConfigManager;
import biz.brarorex.pcng.util.Formatter;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.ProcessUtils;
import biz.brarorex.pcng.util.io.NullLineHandler;
import biz.brarorex.pcng.util.io.StringBufferLineHandler;

import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.log4j.Logger;

public class NotificationManagerImpl extends ServiceBase implements
		NotificationManager {

	private static final Logger logger = Logger
			.getLogger(NotificationManagerImpl.class);

	/**
	 * Collaborators are supplied through the setters at the end of the class and nothing here
	 * creates them, so each must be set before the methods that use it are called.
	 */
	private ConfigManager _configManager;
	private MailManager _mailManager;
	private ClientManager _clientManager;
	private CreditUtilities _creditUtilities;
	private BackgroundTaskManager _backgroundTaskManager;
	private UserAccountConfigManager _userAccountConfigManager;

	/**
	 * Captures the text between two percent signs. Because [^%]+ needs at least one character, %%
	 * and a lone percent sign are left as they are, while %a%%b% gives two matches.
	 */
	private static final Pattern REPLACEMENT_REGEX = Pattern.compile("%([^%]+)%");

	/**
	 * Lists every reason that may carry a notification: five fixed string codes plus each
	 * non-cancellation PrintDeniedReasonEnum value, so the element type is Object.
	 * getNotificationCodeFromReason rejects anything not in this list, and
	 * setupNotificationDefaults walks it in this order.
	 */
	private static final List<Object> ALL_REASONS = new ArrayList<Object>();

	static {
		ALL_REASONS.add("low-credit");
		ALL_REASONS.add("release-held-manager");
		ALL_REASONS.add("release-held-user");
		ALL_REASONS.add("held-job-before-deletion");
		ALL_REASONS.add("held-job-after-deletion");
		// Cancellation-type denial reasons are left out, so they can never be configured,
		// defaulted or sent.
		for (PrintDeniedReasonEnum reason : PrintDeniedReasonEnum.getEnumList()) {
			if (!reason.isCancellationType()) {
				ALL_REASONS.add(reason);
			}
		}
	}

	/**
	 * Builds a fresh option on each call and loads its stored settings from config under the code
	 * derived from the reason. A null or unlisted reason throws before anything is loaded.
	 */
	public NotificationOption getNotificationOption(Object reason) {
		String notificationCode = getNotificationCodeFromReason(reason);
		NotificationOption option = new NotificationOption();
		option.setReason(reason);
		option.load(notificationCode, getConfigManager());
		return option;
	}

	/**
	 * Covers only the printer-related reasons: the non-cancellation denial reasons plus the two
	 * release-held codes. low-credit and the two held-job codes are in ALL_REASONS but are not
	 * returned here.
	 */
	public List<NotificationOption> getPrinterNotificationOptions() {
		List<NotificationOption> options = new ArrayList<NotificationOption>();
		for (PrintDeniedReasonEnum d : PrintDeniedReasonEnum.getEnumList()) {
			if (!d.isCancellationType()) {
				options.add(getNotificationOption(d));
			}
		}
		options.add(getNotificationOption("release-held-manager"));
		options.add(getNotificationOption("release-held-user"));
		return options;
	}

	public void saveNotificationOption(NotificationOption option) {
		option.save(getConfigManager());
	}

	/**
	 * A null user or reason throws at once, and a disabled option returns with only a debug log.
	 * Otherwise delivery is queued per method and this call returns without waiting for any send
	 * to finish.
	 */
	public void sendNotification(final User toUser, final String clientMachine,
			final String clientIP, final Object reason,
			Map<String, Object> notificationData) {
		if (toUser == null) {
			throw new IllegalArgumentException(
					"Must provide a user to send a notification to.");
		}
		if (reason == null) {
			throw new IllegalArgumentException(
					"Must provide a reason to send a notification.");
		}
		NotificationOption option = getNotificationOption(reason);
		if (!option.isEnabled()) {
			if (logger.isDebugEnabled()) {
				logger.debug("Notification is not enabled for reason: "
						+ reason);
			}
			return;
		}

		sendNotificationToEnabledMethods(toUser, clientMachine, clientIP,
				option, notificationData);
	}

	/**
	 * Formats the template once and reuses the text for every method. A message that is blank
	 * after formatting sends nothing. A method that is enabled but not configured here, such as
	 * WINPOPUP on a non-Windows host, is skipped without a log entry.
	 */
	private void sendNotificationToEnabledMethods(final User toUser,
			final String clientMachine, final String clientIP,
			NotificationOption option, Map<String, Object> notificationData) {
		String message = formatMessage(option.getMessage(), toUser,
				notificationData);
		message = StringUtils.trimToNull(message);
		if (message == null) {
			return;
		}

		// Blank machine or IP values become null before they are captured by the background tasks.
		final String clientMachine2 = StringUtils.trimToNull(clientMachine);
		final String clientIP2 = StringUtils.trimToNull(clientIP);

		for (final NotificationMethod method : option
				.getEnabledNotificationMethods()) {
			if (isNotificationMethodConfigured(method)) {
				try {
					sendNotificationInBackground(toUser, clientMachine2,
							clientIP2, method, message);
				} catch (Exception e) {
					logger.error("Error sending notification. " + e.getMessage(), e);
				}
			}
		}
	}

	/**
	 * Runs the actual send on the background task manager, so mail or process execution does not
	 * block the caller. Errors inside the task are logged and never rethrown, so the caller is
	 * never told that delivery failed.
	 */
	private void sendNotificationInBackground(final User toUser,
			final String clientMachine, final String clientIP,
			final NotificationMethod method, final String message) {
		getBackgroundTaskManager().addSingleRunTask(new Runnable() {
			public void run() {
				try {
					sendNotification(toUser, clientMachine, clientIP, method,
							message);
				} catch (Exception e) {
					logger.error("Error sending notification to user: "
							+ toUser + ", machine: " + clientMachine + ", ip: "
							+ clientIP, e);
				}
			}
		});
	}

	/**
	 * Dispatches one message that is already formatted. Unlike the reason-based overload, it
	 * checks neither that the option is enabled nor that the method is configured, and it runs on
	 * the calling thread. A null method matches no branch and throws.
	 */
	public void sendNotification(User toUser, String clientMachine,
			String clientIP, NotificationMethod method, String message) {
		if (method == NotificationMethod.EMAIL) {
			sendEmailNotification(toUser, message);
		} else if (method == NotificationMethod.WINPOPUP) {
			// WINPOPUP prefers the machine name and uses the IP only when the name is blank.
			String machineOrIP = StringUtils.isNotBlank(clientMachine)
					? clientMachine : clientIP;
			sendWinpopupNotification(toUser, machineOrIP, message);
		} else if (method == NotificationMethod.CLIENT) {
			getClientManager().sendClientMessage(toUser.getUserName(), clientMachine, clientIP, message);
		} else if (method == NotificationMethod.CUSTOM) {
			sendCustomNotification(toUser, clientMachine, clientIP, message);
		} else {
			throw new IllegalArgumentException(
					"Unknown notification method: " + method);
		}
	}

	/**
	 * Sends to an explicit address. A blank or null address throws before the mail manager is
	 * called.
	 */
	public void sendEmailNotification(String emailAddress, String message) {
		if (StringUtils.isBlank(emailAddress)) {
			throw new ServiceException("No email address specified.");
		}
		getMailManager().send(emailAddress, message);
	}

	/**
	 * The mail manager receives the subject before the message. An empty list throws; a null list
	 * fails on size().
	 */
	public void sendEmailNotification(List<String> emailAddresses,
									  String message, String subject) {
		if (emailAddresses.size() == 0) {
			throw new ServiceException("No email address specified.");
		}
		getMailManager().send(emailAddresses, subject, message);
	}

	/**
	 * Collects placeholder values for formatMessage, and each null argument adds no keys. When
	 * both printer and event are given, the event's printer, printer-server and printer-queue
	 * values overwrite the printer's because they are put later. For example, printer becomes the
	 * server name, a backslash and the queue name.
	 */
	public Map<String, Object> buildNotificationData(User user, Printer printer,
			Double accountBalance, PrintEvent event) {
		Map<String, Object> m = new HashMap<String, Object>();
		if (user != null) {
			m.put("user", user.getUserName());
		}
		if (printer != null) {
			m.put("printer", printer.getDisplayName());
			m.put("printer-server", printer.getServerName());
			m.put("printer-queue", printer.getPrinterName());
		}
		if (accountBalance != null) {
			m.put("balance", accountBalance);
		}
		if (event != null) {
			m.put("date", event.getEventTime());
			// Cost stays a Double so getNotificationDataItem formats it as a cost. balance is also
			// a Double, but its key contains 'balance', so it is formatted as a balance.
			m.put("cost", new Double(event.getCost()));
			m.put("document", event.getDocumentName());
			// Pages and copies are stored as strings, so they skip integer formatting.
			m.put("pages", String.valueOf(event.getTotalPages()));
			m.put("copies", String.valueOf(event.getCopies()));
			m.put("paper-size", event.getPaperSize().getName());
			m.put("printer", event.getServerName() + "\\"
					+ event.getPrinterName());
			m.put("printer-server", event.getServerName());
			m.put("printer-queue", event.getPrinterName());
		}
		return m;
	}

	/**
	 * Uses the same keys as the event variant with an optional prefix, so several logs can share
	 * one map; for example, prefix 'old-' gives keys like old-cost. Values are strings already
	 * formatted in the default locale, so getNotificationDataItem returns them unchanged. A null
	 * log gives an empty map.
	 */
	public Map<String, Object> buildNotificationData(String prefix,
			PrinterUsageLog log) {
		Map<String, Object> m = new HashMap<String, Object>();
		if (log != null) {
			m.put(prefix == null
					? "copies"
					: prefix + "copies", String.valueOf(log.getCopies()));
			m.put(prefix == null
					? "cost"
					: prefix + "cost", getCreditUtilities().formatCost(
					log.getOriginalUsageCost(), Locale.getDefault()));
			m.put(prefix == null
					? "date"
					: prefix + "date", Formatter.formatStandardDate(log
					.getUsageDate(), Locale.getDefault()));
			m.put(prefix == null
					? "document"
					: prefix + "document", log.getDocumentName());
			m.put(prefix == null
					? "pages"
					: prefix + "pages", String.valueOf(log.getTotalPages()));
			m.put(prefix == null
					? "paper-size"
					: prefix + "paper-size", log.getPaperSize().getName());
			m.put(prefix == null
					? "printer"
					: prefix + "printer", log.getPrinter()
					.getDisplayableName(Locale.getDefault()));
			m.put(prefix == null
					? "printer-server"
					: prefix + "printer-server", log.getPrinter()
					.getServerName());
			m.put(prefix == null
					? "printer-queue"
					: prefix + "printer-queue", log.getPrinter().getPrinterName());
		}
		return m;
	}

	/**
	 * Stores refund fields under an optional prefix, all as preformatted strings. The two reason
	 * keys are added only when they are non-blank. An unset reason therefore leaves its
	 * placeholder unmatched, and formatMessage writes it back in braces.
	 */
	public Map<String, Object> buildNotificationData(String prefix,
			RefundRequest refundRequest) {
		Map<String, Object> m = new HashMap<String, Object>();
		Locale locale = Locale.getDefault();
		if (refundRequest != null) {
			m.put(prefix == null
					? "refund-amount"
					: prefix + "refund-amount", getCreditUtilities().formatCost(
					refundRequest.getRefundedAmount(), locale));
			m.put(prefix == null
					? "request-amount"
					: prefix + "request-amount", getCreditUtilities()
					.formatCost(refundRequest.getRequestAmount(), locale));
			m.put(prefix == null
					? "request-date"
					: prefix + "request-date", Formatter
					.formatStandardDate(refundRequest.getRequestDate(), locale));
			if (StringUtils.isNotBlank(refundRequest.getRequestReason())) {
				m.put(prefix == null
						? "request-reason"
						: prefix + "request-reason", String.valueOf(refundRequest
						.getRequestReason()));
			}
			m.put(prefix == null
					? "request-username"
					: prefix + "request-username", String.valueOf(refundRequest
					.getRequestUser()));
			m.put(prefix == null
					? "response-date"
					: prefix + "response-date", Formatter.formatStandardDate(
					refundRequest.getResponseDate(), locale));
			if (StringUtils.isNotBlank(refundRequest.getResponseReason())) {
				m.put(prefix == null
						? "response-reason"
						: prefix + "response-reason", String
						.valueOf(refundRequest.getResponseReason()));
			}
			m.put(prefix == null
					? "response-username"
					: prefix + "response-username", String.valueOf(refundRequest
					.getResponseUsername()));
			m.put(prefix == null
					? "status"
					: prefix + "status", String.valueOf(refundRequest.getStatus()
					.getLocalizedName(Locale.getDefault())));
		}
		return m;
	}

	/**
	 * Runs the configured program with the user's external name, email and host as quoted
	 * arguments and the message on standard input. Standard output is discarded and standard error
	 * is kept for the error text. A blank program setting throws a localized error, and a non-zero
	 * exit or any failure to run becomes a ServiceException that names the full command.
	 */
	private void sendCustomNotification(User toUser, String clientMachine,
			String clientIP, String message) {
		String customProg = getConfigManager().getString(
				"notify.custom-program");
		customProg = StringUtils.trimToNull(customProg);
		if (customProg == null) {
			throw new ServiceException(Messages.getString(this.getClass(),
					"NotificationManager.custom-program-not-configured", new String[0]));
		}

		// If clientIP is blank we just send the clientMachine.
		String host = StringUtils.isBlank(clientIP) ? clientMachine : clientIP;

		// The argument count is fixed: the program plus three values.
		int args = 4;
		int arg = 0;
		String[] cmd = new String[args];
		cmd[arg++] = customProg;
		cmd[arg++] = ProcessUtils.quoteArgument(toUser.getExternalUserName());
		cmd[arg++] = ProcessUtils.quoteArgument(toUser.getEmail());
		cmd[arg++] = ProcessUtils.quoteArgument(host);

		Reader input = new StringReader(message);
		StringBufferLineHandler stderr = new StringBufferLineHandler();
		try {
			int exitStatus = ProcessUtils.exec(cmd, new ProcessUtils.LineStreamHandler(
					input, NullLineHandler.getInstance(), stderr));
			if (exitStatus != 0) {
				throw new ServiceException("Exited with status: "
						+ exitStatus + ". " + "Standard Error: "
						+ stderr.getStringBuffer().toString());
			}
		} catch (Exception e) {
			// This catch also receives the non-zero-exit exception thrown just above, so that case
			// is wrapped again with the command line prefixed.
			throw new ServiceException("Failed running '"
					+ StringUtils.join(cmd, ' ') + "': " + e.getMessage() + ".",
					e);
		}
	}

	/**
	 * Sends a Windows popup. Failures and non-zero exits are only logged at debug level, so an
	 * undelivered popup never reaches callers.
	 */
	private void sendWinpopupNotification(User toUser, String clientMachine,
			String message) {
		double osVersion = 0;
		
		try {
			// For example, '6.1' parses to 6.1 and takes the msg.exe branch. A version string that
			// does not parse leaves osVersion at 0, which takes the net send branch.
			osVersion = Double.parseDouble(SystemUtils.OS_VERSION);
		} catch (Exception e) {
			
		}

		// Windows version 6.0 and later use msg.exe, older ones net send
		String[] cmd;
		if (SystemUtils.IS_OS_WINDOWS && osVersion >= 6.0) {
			cmd = new String[3];
			cmd[0] = "msg.exe";
			cmd[1] = ProcessUtils.quoteArgument(toUser.getExternalUserName());
			// The message goes in as a single argument without quoting, unlike the user name.
			cmd[2] = message;
		} else {
			// On this branch the popup targets the client machine only when this setting is on and
			// a machine name is known; otherwise it targets the user name.
			boolean sendToComputer = getConfigManager().getBoolean(
					"notify.winpopup-to-computer");
	
			cmd = new String[4];
			cmd[0] = "net.exe";
			cmd[1] = "send";
			if (sendToComputer && StringUtils.isNotBlank(clientMachine)) {
				cmd[2] = ProcessUtils.quoteArgument(clientMachine);
			} else {
				cmd[2] = ProcessUtils.quoteArgument(toUser.getExternalUserName());
			}
			// Carriage returns are dropped and newlines replaced with character 20
			String netNewLineChar = Character.toString((char) 20);
			String temp = message.replaceAll("\r", "");
			temp = temp.replaceAll("\n", netNewLineChar);
			cmd[3] = temp;
		}

		StringBufferLineHandler stderr = new StringBufferLineHandler();
		try {
			int exitStatus = ProcessUtils.exec(cmd, new ProcessUtils.LineStreamHandler(null,
					NullLineHandler.getInstance(), stderr));
			if (exitStatus != 0) {
				throw new ServiceException("Exited with status: "
						+ exitStatus + ". " + "Standard Error: "
						+ stderr.getStringBuffer().toString());
			}
		} catch (Exception e) {

			if (logger.isDebugEnabled()) {
				logger.debug("Failed sending winpopup message using command: '"
						+ StringUtils.join(cmd, ' ') + "': " + e.getMessage() + ".");
			}
		}
	}

	/**
	 * The address comes from getUserEmailAddress, so the global suffix rules apply. When no
	 * address results, a localized error naming the user is thrown.
	 */
	private void sendEmailNotification(User toUser, String message) {
		String email = getUserEmailAddress(toUser);
		if (StringUtils.isBlank(email)) {
			throw new ServiceException(Messages.getString(this.getClass(),
					"NotificationManager.no-email-address", new String[] {
							toUser.getUserName(), }));
		}
		getMailManager().send(email, message);
	}

	/**
	 * Given the message template with replacement characters (%pattern%) it
	 * replaces the text between the percentage signes with corresponding values
	 * from the given notification data and user.
	 */
	public String formatMessage(String template, User toUser,
			Map<String, Object> notificationData) {
		// Keys are trimmed and lowercased, so %User% and % user % both look up 'user'. Map values
		// take priority; only when a key is absent are user name, current date and time, full
		// name, card number or PIN taken from the user. A key found nowhere is written back in
		// braces with its original text, so %Foo% becomes {Foo}.
		Matcher m = REPLACEMENT_REGEX.matcher(template);
		StringBuffer result = new StringBuffer();
		while (m.find()) {
			String key = m.group(1).trim().toLowerCase();
			String value = getNotificationDataItem(key, notificationData);
			if (value == null) {
				if (key.equals("user") || key.equals("username")) {
					value = (toUser == null ? "" : toUser.getUserName());
				} else if (key.equals("date") || key.equals("time")) {
					// Uses the current time with a null locale, whereas dates from the map use the
					// default locale.
					value = Formatter.formatStandardDateTime(new Date(), null);

				} else if (key.equals("full_name")) {
					value = (toUser == null ? "" : toUser.getFullName());
				} else if (key.equals("id_num")) {
					value = (toUser == null ? "" : toUser.getCardNumber());
				} else if (key.equals("id_pin")) {
					value = (toUser == null ? "" : toUser
							.getAttributes().getString("card-pin", ""));
				}
				if (value == null) {
					value = "{" + m.group(1) + "}"; // no replacement found
				}
			}
			// appendReplacement treats backslash and dollar as special. Without this escaping, a
			// value containing a dollar sign would be read as a group reference and could throw.
			if (value.indexOf('\\') >= 0) {
				value = value.replaceAll("\\\\", "\\\\\\\\");
			}
			if (value.indexOf('$') >= 0) {
				value = value.replaceAll("\\$", "\\\\\\$");
			}
			m.appendReplacement(result, value);
		}
		m.appendTail(result);
		return result.toString();
	}

	/**
	 * Converts a map value to text by type. Strings are returned as they are, and dates and
	 * integers go through the default-locale formatters. Doubles are formatted as a balance when
	 * the key contains 'balance' and as a cost otherwise, and anything else uses toString. A null
	 * map or missing key returns null so that formatMessage can fall back.
	 */
	private String getNotificationDataItem(String key,
			Map<String, Object> notificationData) {
		if (notificationData == null) {
			return null;
		}
		Object value = notificationData.get(key);
		if (value == null) {
			return null;
		}
		if (value instanceof String) {
			return (String) value;
		}
		if (value instanceof Date) {
			return Formatter.formatStandardDateTime((Date) value, Locale
					.getDefault());
		}
		if (value instanceof Integer) {
			return Formatter.formatInteger((Integer) value, Locale.getDefault());
		}
		if (value instanceof Double) {
			if (key.indexOf("balance") >= 0) {
				return getCreditUtilities().formatBalance((Double) value,
						Locale.getDefault());
			}
			return getCreditUtilities().formatCost((Double) value,
					Locale.getDefault());
		}
		return value.toString();
	}

	/**
	 * Denial enums become 'pdr.' followed by the lowercased enum name, and strings are used
	 * trimmed. Membership in ALL_REASONS is checked first, so any string outside the five fixed
	 * codes is rejected even when it is non-blank.
	 */
	private String getNotificationCodeFromReason(Object reason) {
		if (reason == null) {
			throw new IllegalArgumentException(
					"null reason is not allowed for a notification.");
		}
		if (!ALL_REASONS.contains(reason)) {
			throw new IllegalArgumentException(
					"Illegal reason for a notification: " + reason);
		}
		String notificationCode = null;
		if (reason instanceof PrintDeniedReasonEnum) {
			notificationCode = "pdr." + ((PrintDeniedReasonEnum) reason).getName().toLowerCase();
		} else if (reason instanceof String) {
			notificationCode = StringUtils.trimToNull((String) reason);
		}
		if (notificationCode == null) {
			throw new IllegalArgumentException("Unknown reason for notification: " + reason);
		}
		return notificationCode;
	}

	/**
	 * CUSTOM needs a non-blank program setting and WINPOPUP needs a Windows host; every other
	 * non-null method reports true.
	 */
	public boolean isNotificationMethodConfigured(NotificationMethod method) {
		if (method == null) {
			throw new IllegalArgumentException(
					"Notification method cannot be null");
		}
		if (method == NotificationMethod.CUSTOM) {
			String confProgram = getConfigManager().getString(
					"notify.custom-program");
			return StringUtils.isNotBlank(confProgram);
		} else if (method == NotificationMethod.WINPOPUP) {
			return SystemUtils.IS_OS_WINDOWS;
		}
		return true;
	}

	/**
	 * Writes defaults only for reasons whose defaults are not yet saved and leaves existing
	 * settings alone, so calling it again changes nothing already stored. low-credit, ALLOWED and
	 * held-job-after-deletion start disabled and the rest enabled. WINPOPUP and CLIENT are
	 * switched on and the message comes from localized resources.
	 */
	public void setupNotificationDefaults() {
		ConfigManager cm = getConfigManager();
		for (Object reason : ALL_REASONS) {
			NotificationOption option = new NotificationOption();
			option.setReason(reason);
			option.setNotificationCode(getNotificationCodeFromReason(reason));
			if (option.areDefaultsSaved(cm)) {
				continue;
			}
			logger.debug("Setting up default notification option");
			// Low-credit and allowed are turned off by default, the others on
			// unless set otherwise below.
			if (reason == "low-credit"
					|| reason == PrintDeniedReasonEnum.ALLOWED) {
				option.setEnabled(false);

			} else {
				option.setEnabled(true);
			}
			if (reason == "held-job-before-deletion") {
				option.setEnabled(true);
			}
			if (reason == "held-job-after-deletion") {
				option.setEnabled(false);
			}
			// The message key is NotificationManager.<code>.message, for example
			// NotificationManager.low-credit.message.
			option.setMessage(getDefaultNotificationMessage(option
					.getNotificationCode()));
			option.setNotificationMethodEnabled(NotificationMethod.WINPOPUP,
					true);
			option
					.setNotificationMethodEnabled(NotificationMethod.CLIENT,
							true);
			option.save(cm);
		}
	}

	public String getUserEmailAddress(User user) {
		String emailSuffix = StringUtils
				.trimToNull(getGlobalEmailAddressSuffix());
		boolean suffixEnabled = StringUtils.isNotBlank(emailSuffix);
		boolean suffixOverridesUser = suffixEnabled
				&& getConfigManager().getBoolean(
						"notify.mail.addr-suffix.override-user");
		String email;
		if (suffixOverridesUser || (suffixEnabled && StringUtils.isBlank(user.getEmail()))) {
			email = user.getUserName() + emailSuffix;
		} else {
			email = user.getEmail();
		}
		return StringUtils.trimToNull(email);
	}

	/**
	 * Returns null unless the enabled setting is on and the suffix setting is non-blank.
	 */
	public String getGlobalEmailAddressSuffix() {
		String suffix = null;
		boolean enabled = getConfigManager().getBoolean(
				"notify.mail.addr-suffix.enabled");
		if (enabled) {
			suffix = StringUtils.trimToNull(getConfigManager().getString(
					"notify.mail.addr-suffix"));
		}
		return suffix;
	}

	private String getDefaultNotificationMessage(String notificationCode) {
		String key = "NotificationManager." + notificationCode + ".message";
		return Messages.getString(this.getClass(), key, new String[0]);
	}

	/**
	 * Sends a low-balance warning straight to the given session, skipping the method list and the
	 * background queue. It needs the low-credit option enabled, a restricted built-in account, a
	 * balance visible to the user, and a user not marked unauthenticated. The balance sums
	 * personal accounts of enabled types; for example, 1.50 and 0.25 give 1.75, which warns when
	 * the limit is 2.00.
	 */
	public void sendLowBalanceNotificationToClientIfRequired(User user,
			ClientSession clientSession) {
		NotificationOption lowCreditNotif = getNotificationOption("low-credit");
		if (lowCreditNotif.isEnabled()) {
			// User must be restricted the personal balance must be visible to
			// the user for this notification to be allowed.
			if (!user.getBuiltInUserAccount().isRestricted()
					|| !user.isPersonalBalanceVisibleToUser()) {
				return;
			}
			// Sum up all enabled user-personal account balances to check low
			// credit
			List<AccountTypeEnum> enabledAccountTypes = getUserAccountConfigManager()
					.getEnabledAccountTypes();
			double balance = 0d;
			for (Account acct : user.getAccounts()) {
				if (acct.isAnyUserPersonalAccount()) {
					if (enabledAccountTypes.contains(acct.getAccountType())) {
						balance += acct.getBalance();
					}
				}
			}
			double warningLimit = getConfigManager().getDouble(
					"notify.low-balance-limit");
			// The comparison is strict, so a balance exactly equal to the limit sends nothing.
			if (balance < warningLimit
					&& !user.getAttributes().getBoolean("unauthenticated",
							false)) {
				Map<String, Object> notificationData = new HashMap<String, Object>();
				// Stored under 'balance' so that formatMessage formats the amount as a balance
				// rather than a cost.
				notificationData.put("balance", new Double(balance));
				String message = formatMessage(lowCreditNotif.getMessage(),
						user, notificationData);
				getClientManager().sendClientMessage(clientSession, message);
			}
		}
	}

	public ConfigManager getConfigManager() {
		return _configManager;
	}

	public void setConfigManager(ConfigManager configManager) {
		_configManager = configManager;
	}

	public MailManager getMailManager() {
		return _mailManager;
	}

	public void setMailManager(MailManager mailManager) {
		_mailManager = mailManager;
	}

	public BackgroundTaskManager getBackgroundTaskManager() {
		return _backgroundTaskManager;
	}

	public void setBackgroundTaskManager(
			BackgroundTaskManager backgroundTaskManager) {
		_backgroundTaskManager = backgroundTaskManager;
	}

	public ClientManager getClientManager() {
		return _clientManager;
	}

	public void setClientManager(ClientManager clientManager) {
		_clientManager = clientManager;
	}

	public CreditUtilities getCreditUtilities() {
		return _creditUtilities;
	}

	public void setCreditUtilities(CreditUtilities creditUtilities) {
		_creditUtilities = creditUtilities;
	}

	public UserAccountConfigManager getUserAccountConfigManager() {
		return _userAccountConfigManager;
	}

	public void setUserAccountConfigManager(
			UserAccountConfigManager accountConfigManager) {
		_userAccountConfigManager = accountConfigManager;
	}
}
