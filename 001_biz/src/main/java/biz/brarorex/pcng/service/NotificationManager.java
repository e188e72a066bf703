/*
 * Declares the notification operations together with the reason identifiers, which are grouped by
 * audience: system-wide, user-only, broadcast-internal and client announcements. The
 * sendNotification overloads cover four cases: a single user with template data, the same with
 * explicit delivery methods, a list of user names without a subject, and a plain string payload
 * with a bounce address. Separate email-only methods send to raw addresses without users or
 * templates. Further methods queue an email, set up default notification settings, and decide on
 * low-balance notices using the caller's client session.
 */
package biz.brarorex.pcng.service;

import biz.brarorex.pcng.domain.NotificationMethod;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.service.impl.ClientSession;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Manages notification lifecycle.
 */
public interface NotificationManager {

  // System-wide notification types
  String REASON_LOW_CREDIT = "low-credit";
  /**
   * These are plain string identifiers that can be passed as the nullable reason argument.
   * Changing a value changes what any implementation matching on it sees.
   */
  String REASON_ACCOUNT_LOW_CREDIT = "account-low-credit";
  String RELEASE_HELD_MANAGER = "release-held-manager";
  String REASON_HELD_JOB_AFTER_DELETION = "held-job-after-deletion";
  String REASON_HELD_JOB_BEFORE_DELETION = "held-job-before-deletion";
  String REASON_CANCEL_JOB = "cancel-job";

  // User-only notification types
  String RELEASE_HELD_USER = "release-held-user";

  // Internal to broadcasting only
  String REASON_SCAN_DELIVERY_FIRST_RETRY = "scan-delivery-first-retry";
  /**
   * Each scan reason has a fax counterpart, so a new scan reason usually needs a matching fax one
   * to keep the pairs complete.
   */
  String REASON_SCAN_FAX_DELIVERY_FIRST_RETRY = "scan-fax-delivery-first-retry";
  String REASON_SCAN_DELIVERY_FAILED = "scan-delivery-failed";
  String REASON_SCAN_FAX_DELIVERY_FAILED = "scan-fax-delivery-failed";
  String REASON_SCAN_MAX_JOB_SIZE_EXCEEDED = "scan-max-job-size-exceeded";
  String REASON_SCAN_FAX_MAX_JOB_SIZE_EXCEEDED = "scan-fax-max-job-size-exceeded";

  // Announcement types for clients
  String REASON_SCAN_DELIVERY_COMPLETED = "scan-delivery-completed";
  String REASON_SCAN_FAX_DELIVERY_COMPLETED = "scan-fax-delivery-completed";

  // User+Template
  void sendNotification(final User user, final @Nullable String reason, final @Nullable String subject, final Object data,
      final @Nullable Map<String, Object> attachmentFiles);

  // User+Template+alternative Notification methods
  void sendNotification(final User user, final @Nullable String reason, final @Nullable String subject, final Object data,
      final @Nullable Map<String, Object> attachmentFiles, final @Nullable List<NotificationMethod> methods);

  // Group+template+NoSubject
  void sendNotification(final List<String> userNames, final Object data,
      final @Nullable Map<String, Object> attachmentFiles);

  // send with simple String data.
  void sendNotification(final User user, final @Nullable String reason, final @Nullable String subject,
      final NotificationMethod method, final String data, @Nullable String bounceSenderAddress);

  // For services that need to send email notifications themselves without users/templates.
  void sendEmailNotification(final String emailAddress, final String subject, final @Nullable String body);

  /**
   * Unlike the single-address overload, this one does not mark the body as nullable.
   */
  void sendEmailNotification(final List<String> emailAddresses, final String subject, final String body);

  void queueEmailNotification(String emailAddress, String subject, String body);

  void setupNotificationDefaults();

  void sendLowBalanceNotificationToClientIfRequired(final User user, ClientSession clientSession);
}
