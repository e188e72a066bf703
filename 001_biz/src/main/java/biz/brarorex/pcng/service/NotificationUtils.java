package biz.brarorex.pcng.service;

import biz.brarorex.pcng.domain.BasicUserDetails;
import biz.brarorex.pcng.domain.NotificationMethod;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterUsageLog;
import biz.brarorex.pcng.domain.RefundRequest;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.event.PrintEvent;
import biz.brarorex.pcng.domain.printer.NotificationOption;
import biz.brarorex.pcng.domain.printer.PrintDeniedReasonEnum;
import biz.brarorex.pcng.server.SecurityConfig;
import biz.brarorex.pcng.util.Formatter;
import biz.brarorex.pcng.web.util.WebUtils;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotificationUtils {
	private static final Logger logger = LoggerFactory.getLogger(NotificationUtils.class);

	// The list of supported replacement strings for notification messages
	public static final String DATA_USER = "user";
	public static final String DATA_DATE = "date";
	public static final String DATA_BALANCE = "balance";
	public static final String DATA_COST = "cost";
	public static final String DATA_PRINTER = "printer";
	public static final String DATA_PRINTER_SERVER = "printer-server";
	public static final String DATA_PRINTER_QUEUE = "printer-queue";
	public static final String DATA_PRINTER_LOCATION = "location";
	public static final String DATA_DOCUMENT = "document";
	public static final String DATA_PAGES = "pages";
	public static final String DATA_COPIES = "copies";
	public static final String DATA_PAPER_SIZE = "paper-size";

	public static final String REFUND_REQUEST_REFUNDED_AMOUNT = "refund-amount";
	public static final String REFUND_REQUEST_REQUEST_AMOUNT = "request-amount";
	public static final String REFUND_REQUEST_REQUEST_DATE = "request-date";
	public static final String REFUND_REQUEST_REQUEST_REASON = "request-reason";
	public static final String REFUND_REQUEST_REQUEST_USERNAME = "request-username";
	public static final String REFUND_REQUEST_RESPONSE_DATE = "response-date";
	public static final String REFUND_REQUEST_RESPONSE_REASON = "response-reason";
	public static final String REFUND_REQUEST_RESPONSE_USERNAME = "response-username";
	public static final String REFUND_REQUEST_STATUS = "status";

	/**
	 * The pattern needs at least one non-% character between the percent signs, so "%%" is never
	 * treated as a variable. In "%a%b%", only "%a%" matches.
	 */
	private static final Pattern REPLACEMENT_REGEX = Pattern.compile("%([^%]+)%");

	public static final List<Object> ALL_REASONS = new ArrayList<>();

	static {
		ALL_REASONS.add("low-credit");
		ALL_REASONS.add("account-low-credit");

		ALL_REASONS.add("release-held-manager");
		ALL_REASONS.add("release-held-user");

		ALL_REASONS.add("held-job-before-deletion");
		ALL_REASONS.add("held-job-after-deletion");
		ALL_REASONS.add("cancel-job");

		ALL_REASONS.add("scan-delivery-completed");
		ALL_REASONS.add("scan-fax-delivery-completed");
		ALL_REASONS.add("scan-delivery-first-retry");
		ALL_REASONS.add("scan-fax-delivery-first-retry");
		ALL_REASONS.add("scan-delivery-failed");
		ALL_REASONS.add("scan-fax-delivery-failed");
		ALL_REASONS.add("scan-max-job-size-exceeded");
		ALL_REASONS.add("scan-fax-max-job-size-exceeded");

		// getNotificationCodeFromReason only checks membership, so the number and order of entries
		// added here do not change which reasons it accepts.
		PrintDeniedReasonEnum.getEnumList().stream().filter(reason -> !reason.isCancellationType())
				.forEach(reason -> ALL_REASONS.add(reason));
	}

	private NotificationUtils() {
	}

	/**
	 * Get the NotificationOption for a given reason.
	 * 
	 * @param configManager
	 * @param reason        The reason to get the notification option for.
	 * @return The NotificationOption for the given reason.
	 * @see NotificationUtils#ALL_REASONS
	 */
	public static NotificationOption getNotificationOption(ConfigManager configManager, Object reason, boolean showSubject) {
		// The code lookup runs first, so an unlisted reason throws before any option is created or
		// loaded.
		String notificationCode = getNotificationCodeFromReason(reason);
		NotificationOption option = new NotificationOption();
		option.setReason(reason);
		option.setShowSubject(showSubject);
		option.load(notificationCode, configManager);
		return option;
	}

	public static NotificationOption getNotificationOption(ConfigManager configManager, Object reason) {
		return getNotificationOption(configManager, reason, false);
	}

	public static List<NotificationOption> getPrinterNotificationOptions(ConfigManager configManager) {
		// Non-cancellation denial reasons come first, in enum-list order, and the two held-job
		// release reasons follow them.
		List<NotificationOption> options = PrintDeniedReasonEnum.getEnumList().stream().filter(d -> !d.isCancellationType())
				.map(d -> getNotificationOption(configManager, d)).collect(Collectors.toList());

		options.add(getNotificationOption(configManager, "release-held-manager"));
		options.add(getNotificationOption(configManager, "release-held-user"));
		return options;
	}

	public static void saveNotificationOption(ConfigManager configManager, NotificationOption option) {
		option.save(configManager);
	}

	/**
	 * Determine if a notification for the given user and reason should be sent,
	 * based on the relevant settings.
	 * 
	 * @param toUser The user to send to notification to.
	 * @param reason The reason to determine if the notification should be sent.
	 * @return True if a notification should be sent for the given user and reason.
	 */
	public static boolean isSendNotification(ConfigManager configManager, User toUser, Object reason) {
		Preconditions.checkNotNull(toUser, "Must provide a user to send a notification to.");
		Preconditions.checkNotNull(reason, "Must provide a reason to send a notification.");
		// Only the option's enabled flag decides the result. An unknown reason throws
		// IllegalArgumentException from the code lookup.
		NotificationOption option = getNotificationOption(configManager, reason);

		// -- Check globally enabled status.
		if (!option.isEnabled()) {
			logger.debug("Notification is not enabled for reason: {}", reason);
			return false; // Notification is generally disabled so we don't need to continue the
			// check.
		}

		return true;
	}

	/**
	 * Gets the notification code from a reason that can be used to work with
	 * NotificationOptions.
	 * 
	 * @param reason The reason to get the corresponding notification code for.
	 * @return The notification code for the given reason.
	 */
	public static String getNotificationCodeFromReason(Object reason) {
		Preconditions.checkNotNull(reason, "null reason is not allowed for a notification.");
		// contains() uses equals, so a String reason must match a listed entry exactly, including
		// case. Anything not listed is rejected here before a code is built.
		Preconditions.checkArgument(ALL_REASONS.contains(reason), "Illegal reason for a notification: " + reason);

		String notificationCode = null;
		if (reason instanceof PrintDeniedReasonEnum) {
			// An enum reason maps to "pdr." plus its lower-cased name; a name of "No-Access" gives
			// "pdr.no-access".
			notificationCode = "pdr." + ((PrintDeniedReasonEnum) reason).getName().toLowerCase();
		} else if (reason instanceof String) {
			// A blank string reason becomes null here and is rejected by the check below.
			notificationCode = StringUtils.trimToNull((String) reason);
		}
		if (notificationCode == null) {
			throw new IllegalArgumentException("Unknown reason for notification: " + reason);
		}
		return notificationCode;
	}

	public static Map<String, Object> buildNotificationData(@Nullable User user, @Nullable Printer printer,
			@Nullable Double accountBalance, @Nullable PrintEvent event) {
		Map<String, Object> data = new HashMap<>();
		if (user != null) {
			data.put(DATA_USER, user.getUserName());
		}
		if (printer != null) {
			data.put(DATA_PRINTER, printer.getDisplayName());
			data.put(DATA_PRINTER_SERVER, printer.getServerNameUnnormalised());
			data.put(DATA_PRINTER_QUEUE, printer.getPrinterNameUnnormalised());
		}
		if (accountBalance != null) {
			data.put(DATA_BALANCE, accountBalance);
		}
		// Event values are written after the printer values, so when both are given they overwrite
		// DATA_PRINTER and the server and queue keys. DATA_PRINTER then has the form
		// "server\queue".
		if (event != null) {
			data.put(DATA_DATE, event.getEventTime());
			data.put(DATA_COST, event.getCost());
			data.put(DATA_DOCUMENT, event.getDocumentName());
			// Pages and copies are stored as strings, so the Integer formatting in
			// getNotificationDataItem is not applied to them.
			data.put(DATA_PAGES, String.valueOf(event.getTotalPages()));
			data.put(DATA_COPIES, String.valueOf(event.getCopies()));
			data.put(DATA_PAPER_SIZE, event.getPaperSize().getName());
			data.put(DATA_PRINTER, event.getServerName() + "\\" + event.getPrinterName());
			data.put(DATA_PRINTER_SERVER, event.getServerName());
			data.put(DATA_PRINTER_QUEUE, event.getPrinterName());
		}

		return data;
	}

	public static Map<String, Object> buildNotificationData(CreditUtilities creditUtilities, @Nullable String prefix,
			@Nullable PrinterUsageLog log) {
		Map<String, Object> data = new HashMap<>();

		if (log != null) {
			// The prefix is prepended with no separator; prefix "old-" gives "old-copies". Because
			// formatMessage lower-cases keys, a prefix with capital letters makes these entries
			// unreachable.
			data.put(prefix == null ? DATA_COPIES : prefix + DATA_COPIES, String.valueOf(log.getCopies()));
			data.put(prefix == null ? DATA_COST : prefix + DATA_COST,
					creditUtilities.formatCost(log.getOriginalUsageCost(), Locale.getDefault()));
			data.put(prefix == null ? DATA_DATE : prefix + DATA_DATE,
					Formatter.formatStandardDate(log.getUsageDate(), Locale.getDefault()));
			data.put(prefix == null ? DATA_DOCUMENT : prefix + DATA_DOCUMENT, log.getDocumentName());
			data.put(prefix == null ? DATA_PAGES : prefix + DATA_PAGES, String.valueOf(log.getTotalPages()));
			data.put(prefix == null ? DATA_PAPER_SIZE : prefix + DATA_PAPER_SIZE, log.getPaperSize().getName());
			data.put(prefix == null ? DATA_PRINTER : prefix + DATA_PRINTER,
					log.getPrinter().getLocalizedDisplayName(Locale.getDefault()));
			data.put(prefix == null ? DATA_PRINTER_SERVER : prefix + DATA_PRINTER_SERVER,
					log.getPrinter().getServerName());
			data.put(prefix == null ? DATA_PRINTER_QUEUE : prefix + DATA_PRINTER_QUEUE,
					log.getPrinter().getPrinterName());
		}

		return data;
	}

	public static Map<String, Object> buildNotificationData(CreditUtilities creditUtilities, @Nullable String prefix,
			@Nullable RefundRequest refundRequest) {
		Map<String, Object> data = new HashMap<>();

		Locale locale = Locale.getDefault();

		if (refundRequest != null) {
			data.put(prefix == null ? REFUND_REQUEST_REFUNDED_AMOUNT : prefix + REFUND_REQUEST_REFUNDED_AMOUNT,
					creditUtilities.formatCost(refundRequest.getRefundedAmount(), locale));
			data.put(prefix == null ? REFUND_REQUEST_REQUEST_AMOUNT : prefix + REFUND_REQUEST_REQUEST_AMOUNT,
					creditUtilities.formatCost(refundRequest.getRequestAmount(), locale));
			data.put(prefix == null ? REFUND_REQUEST_REQUEST_DATE : prefix + REFUND_REQUEST_REQUEST_DATE,
					Formatter.formatStandardDate(refundRequest.getRequestDate(), locale));
			// Blank reasons are left out of the map, so a template that uses them shows the
			// variable name in braces.
			if (StringUtils.isNotBlank(refundRequest.getRequestReason())) {
				data.put(prefix == null ? REFUND_REQUEST_REQUEST_REASON
						: prefix + REFUND_REQUEST_REQUEST_REASON, refundRequest.getRequestReason());
			}
			data.put(prefix == null ? REFUND_REQUEST_REQUEST_USERNAME : prefix + REFUND_REQUEST_REQUEST_USERNAME,
					String.valueOf(refundRequest.getRequestUser()));
			data.put(prefix == null ? REFUND_REQUEST_RESPONSE_DATE : prefix + REFUND_REQUEST_RESPONSE_DATE,
					Formatter.formatStandardDate(refundRequest.getResponseDate(), locale));
			if (StringUtils.isNotBlank(refundRequest.getResponseReason())) {
				data.put(prefix == null ? REFUND_REQUEST_RESPONSE_REASON
						: prefix + REFUND_REQUEST_RESPONSE_REASON, refundRequest.getResponseReason());
			}
			data.put(prefix == null ? REFUND_REQUEST_RESPONSE_USERNAME : prefix + REFUND_REQUEST_RESPONSE_USERNAME,
					refundRequest.getResponseUsername());
			data.put(prefix == null ? REFUND_REQUEST_STATUS : prefix + REFUND_REQUEST_STATUS,
					refundRequest.getStatus().getLocalizedName(Locale.getDefault()));
		}

		return data;
	}

	/**
	 * Generate custom notification data in messages using the "%files%" key.
	 *
	 * @param filenames The filenames for the files that were printed.
	 * @return The notification data for the given filenames;
	 */
	public static Map<String, Object> buildNotificationData(@Nullable List<String> filenames) {
		Map<String, Object> notificationData = Maps.newHashMap();

		StringBuilder files = new StringBuilder();

		if (filenames != null) {
			List<String> sortedFilenames = new ArrayList<>(filenames);
			// Natural order is String.compareTo, so upper-case names sort before lower-case ones.
			sortedFilenames.sort(Comparator.naturalOrder());
			for (String filename : sortedFilenames) {
				// Every name, including the last one, ends with a newline.
				files.append(filename).append("\n");
			}
		}

		// The key is always present, so with a null or empty list "%files%" becomes an empty
		// string rather than braces.
		notificationData.put("files", files.toString());

		return notificationData;
	}

	/**
	 * Are the details for the given method configured?
	 * 
	 * @param method The method to check.
	 * @return True if the given method is configured and so can be used to send
	 *         notifications..
	 */
	public static boolean isNotificationMethodConfigured(ConfigManager configManager, NotificationMethod method) {
		Preconditions.checkNotNull(method, "Notification method cannot be null");
		// CUSTOM counts as configured only if its program path resolves, and WINPOPUP only on
		// Windows. Every other method is always treated as configured.
		if (method == NotificationMethod.CUSTOM) {
			String path = configManager.getString("notify.custom-program");
			return SecurityConfig.canResolvePathForCustomExecutable(path);
		} else if (method == NotificationMethod.WINPOPUP) {
			return SystemUtils.IS_OS_WINDOWS;
		}

		return true;
	}

	/**
	 * @param method
	 * @param filterOut
	 * @return True if the method should be filtered out of the list of options.
	 */
	public static boolean isNotificationMethodFilteredOut(NotificationMethod method,
			@Nullable List<NotificationMethod> filterOut) {
		return filterOut != null && filterOut.contains(method);
	}

	/**
	 * Format a message for the given user with the specified variables replaced
	 * with dynamic data.
	 * <p>
	 * The replacement is done by finding a replacement variables of the form
	 * {@code %VARIABLE_NAME%} (where VARIABLE_NAME is the name of the variable).
	 * <p>
	 * Fields such as the user, date, time, full name and card details are derived
	 * from the user and system when not present in the notificationData. Other
	 * standard fields can be added to the notificationData by using the
	 * {@code DATA_} constants.
	 * <p>
	 * Custom fields can be added to the notificationData under any key names, and
	 * these will be replaced using %key_name% in the message.
	 *
	 * @param configManager
	 * @param creditUtilities
	 * @param template          Template to format.
	 * @param toUser            The user that the data is being prepared for.
	 * @param notificationData  Map containing custom data fields to replace in
	 *                          messages.
	 * @return The formatted message
	 */
	public static String formatMessage(ConfigManager configManager, CreditUtilities creditUtilities, String template,
			@Nullable User toUser, @Nullable Map<String, Object> notificationData) {
		Matcher matcher = REPLACEMENT_REGEX.matcher(template);
		StringBuilder result = new StringBuilder();
		while (matcher.find()) {
			// Keys are trimmed and lower-cased before lookup, so "% User %" looks up "user". Data
			// map keys must therefore be lower case, or they can never match.
			String key = matcher.group(1).trim().toLowerCase();
			String value = getNotificationDataItem(creditUtilities, key, notificationData);
			// Values in the data map take precedence, and the built-in fields below are used only
			// when the map has no value for the key.
			if (value == null) {
				// Try get value from system (ie. date should always be derived from the system
				// unless it is already specified in the notification data).
				switch (key) {
					case "user":
						// fall through
					case "username":
						value = toUser == null ? "" : toUser.getUserName();
						break;
					case "date":
						// fall through
					case "time":
						// Both "date" and "time" give the current date and time, formatted with a
						// null locale.
						value = Formatter.formatStandardDateTime(new Date(), null);
						break;
					case "full_name":
						value = toUser == null ? "" : toUser.getFullName();
						break;
					case "id_num":
						value = toUser == null ? "" : (toUser.getCardNumber() == null ? "" : toUser.getCardNumber());
						break;
					case "id_pin":
						// The PIN itself is never inserted; a user with a PIN gets "****".
						value = toUser == null ? "" : (toUser.isCardPin() ? "****" : "");
						break;
					case "client-url":
						value = WebUtils.getServerBaseUrlUserFacing(configManager).path("/client").build().toString();
				}
				// An unknown key is written back in braces using the untrimmed original text, so
				// "%Foo %" becomes "{Foo }".
				if (value == null) {
					// Replacement field not found. Just replace with the variable name again.
					value = "{" + matcher.group(1) + "}";
				}
			}
			// Escape backslashes and dollar signs so appendReplacement treats them literally:
			if (value.indexOf('\\') >= 0) {
				// Backslashes must be escaped before dollar signs, or the backslash added in front
				// of each '$' would be doubled again. For example, "C:\a$1" becomes "C:\\a\$1",
				// which appendReplacement writes back as "C:\a$1".
				value = value.replaceAll("\\\\", "\\\\\\\\");
			}
			if (value.indexOf('$') >= 0) {
				value = value.replaceAll("\\$", "\\\\\\$");
			}
			matcher.appendReplacement(result, value);
		}
		matcher.appendTail(result);

		return result.toString();
	}

	/**
	 * Get the formatted string for the given key in notificationData. Formatting is
	 * determined by the type of the data item.
	 *
	 * @param creditUtilities
	 * @param key              The key of the data item to get.
	 * @param notificationData The map containing the data item.
	 * @return The formatted data item, or null if no data is present for the
	 *         requested key.
	 */
	@Nullable
	private static String getNotificationDataItem(CreditUtilities creditUtilities, String key,
			@Nullable Map<String, Object> notificationData) {
		if (notificationData == null) {
			return null;
		}
		Object value = notificationData.get(key);
		if (value == null) {
			return null;
		} else if (value instanceof String) {
			return (String) value;
		} else if (value instanceof Date) {
			return Formatter.formatStandardDateTime((Date) value, Locale.getDefault());
		} else if (value instanceof Integer) {
			return Formatter.formatInteger((Integer) value, Locale.getDefault());
		} else if (value instanceof Double) {
			Double amount = (Double) value;
			// Any key containing "balance", including prefixed keys, is formatted as a balance.
			// Every other Double is formatted as a cost.
			if (key.contains(DATA_BALANCE)) {
				return creditUtilities.formatBalance(amount, Locale.getDefault());
			} else {
				return creditUtilities.formatCost(amount, Locale.getDefault());
			}
		} else {
			return value.toString();
		}
	}

	@Nullable
	public static String getUserEmailAddress(ConfigManager configManager, User user) {
		return userEmailForNotifications(configManager, user.getUserName(), user.getEmail());
	}

	/**
	 * Gets the email address for the Basic user with the following order of
	 * precedence: the global suffix overrides the user's specified address, then
	 * the user's email address, and finally
	 * if not specified or suffix used, just <username> + <suffix>. If all of these
	 * cases fail, then the method
	 * returns null.
	 *
	 *
	 * @param configManager
	 * @param user          The Basic user to get the address for
	 * @return The email address for the user with appropriate suffix
	 */
	@Nullable
	public static String getUserEmailAddress(ConfigManager configManager, BasicUserDetails user) {
		return userEmailForNotifications(configManager, user.getUserName(), user.getEmail());
	}

	/**
	 * Generate the email for notifications, given a normal or anonymous login.
	 *
	 * @param configManager
	 * @param username      - username (embedded in email in it needed)
	 * @param userEmail     - email for user
	 * @return the final email address, null if inappropriate
	 */
	@Nullable
	private static String userEmailForNotifications(ConfigManager configManager, String username, String userEmail) {
		String emailSuffix = StringUtils.trimToNull(getGlobalEmailAddressSuffix(configManager));
		// Determine if global suffix is enabled and can be used.
		final boolean suffixEnabled = StringUtils.isNotBlank(emailSuffix);
		final boolean suffixOverridesUser = suffixEnabled
				&& configManager.getBoolean("notify.mail.addr-suffix.override-user");

		String email;
		// The override flag wins whenever a suffix is set. Without it, the suffix is used only
		// when the user has no email. The suffix is appended directly to the username, so it must
		// carry its own separator.
		if (suffixOverridesUser || (suffixEnabled && StringUtils.isBlank(userEmail))) {
			email = username + emailSuffix;
		} else {
			email = userEmail;
		}
		// A blank result becomes null, which happens when there is no suffix and the user email is
		// blank.
		return StringUtils.trimToNull(email);
	}

	@Nullable
	public static String getGlobalEmailAddressSuffix(ConfigManager configManager) {
		String suffix = null;
		// A suffix is returned only when the enabled flag is set, and a blank suffix still gives
		// null.
		boolean enabled = configManager.getBoolean("notify.mail.addr-suffix.enabled");
		if (enabled) {
			suffix = StringUtils.trimToNull(configManager.getString("notify.mail.addr-suffix"));
		}
		return suffix;
	}

	/**
	 * Gets the key that is used for looking up the message for the given
	 * notification code.
	 * 
	 * @param notificationCode The code for the notification, eg. "pdr.no-access".
	 * @return The key to use as the messages lookup, eg.
	 *         "NotificationManager.pdr.no-access.message"
	 */
	public static String getNotificationMessageKey(String notificationCode) {
		return "NotificationManager." + notificationCode + ".message";
	}

	/**
	 * Gets the key that is used for looking up the subject for the given
	 * notification code.
	 * 
	 * @param notificationCode The code for the notification, eg. "pdr.no-access".
	 * @return The key to use as the message lookup, eg.
	 *         "NotificationManager.pdr.no-access.subject"
	 */
	public static String getNotificationSubjectKey(String notificationCode) {
		return "NotificationManager." + notificationCode + ".subject";
	}
}
