/*
 * Declares how notifications are built and delivered. The buildNotificationData overloads turn a
 * print event, a usage log or a refund request into a string-keyed map, and formatMessage fills a
 * template from a user and such a map. The sendNotification and sendEmailNotification methods
 * deliver the text. Notification options are fetched by key, listed for printers and saved, and
 * isNotificationMethodConfigured lets callers check a method before using it.
 */
package biz.brarorex.pcng.service;

import biz.brarorex.pcng.domain.NotificationMethod;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterUsageLog;
import biz.brarorex.pcng.domain.RefundRequest;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.event.PrintEvent;
import biz.brarorex.pcng.domain.printer.NotificationOption;
import biz.brarorex.pcng.service.impl.ClientSession;

import java.util.List;
import java.util.Map;

public interface NotificationManager {

  /**
   * The DATA_ constants are the literal map keys shared by code that fills and reads notification
   * data maps, so changing a string changes the key itself.
   */
  public static final String DATA_USER = "user";
  public static final String DATA_DATE = "date";
  public static final String DATA_BALANCE = "balance";
  public static final String DATA_COST = "cost";
  public static final String DATA_PRINTER = "printer";
  public static final String DATA_PRINTER_SERVER = "printer-server";
  public static final String DATA_PRINTER_QUEUE = "printer-queue";
  public static final String DATA_DOCUMENT = "document";
  public static final String DATA_PAGES = "pages";
  public static final String DATA_COPIES = "copies";
  public static final String DATA_PAPER_SIZE = "paper-size";

  /**
   * These are plain string identifiers for reasons and release modes, so a mistyped value is not
   * caught at compile time.
   */
  public static final String REASON_LOW_CREDIT = "low-credit";
  public static final String RELEASE_HELD_MANAGER = "release-held-manager";
  public static final String REASON_HELD_JOB_AFTER_DELETION =
      "held-job-after-deletion";

  public static final String REASON_HELD_JOB_BEFORE_DELETION =
      "held-job-before-deletion";
  public static final String RELEASE_HELD_USER = "release-held-user";

  /**
   * These are keys for data taken from a refund request. REFUND_REQUEST_STATUS is the unprefixed
   * string "status", unlike the other keys in this group.
   */
  public static final String REFUND_REQUEST_REFUNDED_AMOUNT =
      "refund-amount";
  public static final String REFUND_REQUEST_REQUEST_AMOUNT =
      "request-amount";
  public static final String REFUND_REQUEST_REQUEST_DATE = "request-date";
  public static final String REFUND_REQUEST_REQUEST_REASON = "request-reason";
  public static final String REFUND_REQUEST_REQUEST_USERNAME =
      "request-username";
  public static final String REFUND_REQUEST_RESPONSE_DATE =
      "response-date";
  public static final String REFUND_REQUEST_RESPONSE_REASON =
      "response-reason";
  public static final String REFUND_REQUEST_RESPONSE_USERNAME =
      "response-username";
  public static final String REFUND_REQUEST_STATUS = "status";

	/**
	 * @return a notification option instance for the given key.
	 */
	NotificationOption getNotificationOption(Object notificationKey);

	/**
	 * @return a list of all notification options associated with print hardware
	 */
	List<NotificationOption> getPrinterNotificationOptions();

	void saveNotificationOption(NotificationOption option);

  /**
   * This overload works from an event family, an event name, a rule target and a data map. The
   * next overload instead takes finished notification text with an explicit subject and
   * NotificationMethod.
   */
  void sendNotification(User recipient, String eventFamily, String eventName,
      Object ruleTarget, Map<String, Object> notificationData);

	void sendNotification(User recipient, String reason,
	    final String notificationSubject, NotificationMethod method,
	    String notification);

	void sendEmailNotification(String to, String notification);
	
	void sendEmailNotification(List<String> toList, String subject,
			String notification);

	/**
	 * Each overload builds the data map from a different source. The ruleSubject variants take a
	 * subject string along with the usage log or refund request.
	 */
	Map<String, Object> buildNotificationData(User user, Printer printer, Double cost,
			PrintEvent printEvent);

	Map<String, Object> buildNotificationData(String ruleSubject, PrinterUsageLog printerUsageLog);
	
	Map<String, Object> buildNotificationData(String ruleSubject, RefundRequest refundRequest);
	
	/**
	 * @return true if the specified notification method is configured for use and can be used
	 */
	boolean isNotificationMethodConfigured(NotificationMethod method);
	
	String formatMessage(String template, User user, Map<String, Object> data);

  String getUserEmailAddress(User user);

	public String getGlobalEmailAddressSuffix();

  void setupNotificationDefaults();

  /**
   * ClientSession is imported from the impl package, so this interface compiles against that
   * implementation class.
   */
  void sendLowBalanceNotificationToClientIfRequired(User user, ClientSession session);
}
