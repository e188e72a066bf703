/*
 * Builds administrator notification emails for printer errors, application log errors, license
 * overuse, low toner and pending refunds, and sends them through MailManager.sendAsync. Most
 * public entry points load their settings from NotificationSettingsRepository. They return early
 * when the settings are disabled, absent or list no recipients. Otherwise they fill the settings'
 * template through applyReplacements or build text from Messages, then call sendAdminNotification.
 * Printer error state lives on each Printer through its notification-sent flag, while app-log
 * errors are throttled by a timestamp guarded by this object's lock.
 */
package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterGroup;
import biz.brarorex.pcng.domain.PrinterStatusEnum;
import biz.brarorex.pcng.domain.notification.AppLogErrorNotificationSettings;
import biz.brarorex.pcng.domain.notification.LicenseErrorNotificationSettings;
import biz.brarorex.pcng.domain.notification.LowTonerNotificationSettings;
import biz.brarorex.pcng.domain.notification.PendingRefundNotificationSettings;
import biz.brarorex.pcng.domain.notification.PrinterErrorNotificationSettings;
import biz.brarorex.pcng.persistence.NotificationSettingsRepository;
import biz.brarorex.pcng.service.AdminNotificationManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.LicenseManager;
import biz.brarorex.pcng.service.MailManager;
import biz.brarorex.pcng.util.ApplicationInfo;
import biz.brarorex.pcng.util.DateTimeUtils;
import biz.brarorex.pcng.util.Formatter;
import biz.brarorex.pcng.util.Messages;

import com.google.common.base.Joiner;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Multimap;
import com.papercut.server.lang.TonerInformation;
import com.papercut.server.lang.service.ApplicationLogEvent;
import com.papercut.server.lang.service.ApplicationLogLevelEnum;
import com.papercut.server.lang.service.SystemDefaultLocaleManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;
import org.springframework.dao.EmptyResultDataAccessException;

/**
 * The only mutable field is lastAppLogError; the once-per-status state for printer errors is read
 * from and written to the Printer objects passed in.
 */
public class AdminNotificationManagerImpl implements AdminNotificationManager {

    private static final Logger logger = LoggerFactory.getLogger(AdminNotificationManagerImpl.class);
    /**
     * Matches placeholders such as %printer%: group 1 is the text between a pair of percent signs,
     * which must be non-empty and contain no percent sign, so %% is never treated as a
     * placeholder.
     */
    private static final Pattern REPLACEMENT_REGEX = Pattern.compile("%([^%]+)%");

    /**
     * Epoch milliseconds of the last app-log error email, starting at 0 for none sent; it is
     * compared and written only inside synchronized (this).
     */
    private volatile long lastAppLogError; // last app log error notification (for throttling)

    private final ConfigManager configManager;
    private final MailManager mailManager;
    private final NotificationSettingsRepository notificationSettingsRepository;
    private final SystemDefaultLocaleManager systemDefaultLocaleManager;

    /**
     * Constructor.
     *
     * @param configManager                  configuration manager
     * @param mailManager                    mailManager
     * @param notificationSettingsRepository notification settings repository
     * @param systemDefaultLocaleManager     provides the server default locale used for printer names.
     */
    public AdminNotificationManagerImpl(final ConfigManager configManager,
                                        final MailManager mailManager,
                                        final NotificationSettingsRepository notificationSettingsRepository,
                                        SystemDefaultLocaleManager systemDefaultLocaleManager) {
        this.configManager = configManager;
        this.mailManager = mailManager;
        this.notificationSettingsRepository = notificationSettingsRepository;
        this.systemDefaultLocaleManager = systemDefaultLocaleManager;
    }


    /**
     * Nothing happens when printer error notifications are disabled or the current status is not
     * an error. A fatal error that differs from the previous status is sent at once. Any other
     * error is sent once per status, and only after it has lasted the configured delay. Missing
     * settings here are logged and ignored, but the IllegalStateException that
     * sendPrinterErrorNotification throws for missing settings is not caught.
     */
    @Override
    public void processPrinterStatusReport(final Printer printer, final PrinterStatusEnum previousStatus,
                                           final boolean isFatalError, final int jobsInQueue) {

        try {
            final PrinterErrorNotificationSettings errorSettings =
                    notificationSettingsRepository.findPrinterErrorSettings();
            if (!errorSettings.isEnabled()) {
                return;
            }
            final PrinterStatusEnum currentStatus = printer.getStatus();
            if (!currentStatus.isErrorCode()) {
                logger.debug("Printer '{}' reporting non-error status '{}'. No need to consider a notification.",
                        printer.getDisplayName(), currentStatus);
                return;
            }
            // A fatal error equal to the previous status falls through to the once-only check
            // below, so a repeated fatal report is not sent again once the flag is set.
            if (isFatalError && currentStatus != previousStatus) {
                // Fast path for fatal error codes and if this is a new fatal error
                sendPrinterErrorNotification(printer, jobsInQueue);
                // The flag is set after the call returns, including when the call returned early
                // for lack of recipients, so later reports of the same status stop at the flag
                // check below.
                printer.setNotificationSentForCurrentStatus(true);
                return;
            }
            // This per-printer flag is what keeps a lasting non-fatal error from producing an
            // email on every report.
            if (printer.isNotificationSentForCurrentStatus()) {
                logger.debug("Notification has already been sent for printer '{}' reporting status status '{}'.",
                        printer.getDisplayName(), currentStatus);
                return;
            }
            final Date now = new Date();
            final Date lastStatusChange = new Date(printer.getStatusLastChangedTime());
            // Holds the value DateTimeUtils.minutesBetween returns for now and the last status
            // change; it is compared directly with the configured minutes. Example: with
            // getMinutesBeforeNotify of 10 and a value of 4, the method returns and a later report
            // checks again.
            final int secsInError = DateTimeUtils.minutesBetween(now, lastStatusChange);

            final Integer minutesBeforeNotify = errorSettings.getMinutesBeforeNotify();
            if (secsInError < minutesBeforeNotify) {
                logger.debug("Printer '{}' still in error status '{}' after {}s. Notification will be sent after {}min.",
                        printer.getDisplayName(), currentStatus, secsInError, minutesBeforeNotify);
                return;
            }

            // Reached only when the delay has passed and no notification has yet been sent for
            // this status.
            sendPrinterErrorNotification(printer, jobsInQueue);
            printer.setNotificationSentForCurrentStatus(true);

        } catch (EmptyResultDataAccessException e) {
            logger.debug("No printer error settings found");
        }
    }


    /**
     * Reloads the printer error settings, picks recipients from the printer's groups, and fills
     * the message template from the printer's fields and status. An empty recipient list is only
     * logged, and missing settings become an IllegalStateException.
     */
    private void sendPrinterErrorNotification(Printer printer, int jobsInQueue) {
        final PrinterStatusEnum status = printer.getStatus();
        try {
            PrinterErrorNotificationSettings errorSettings = notificationSettingsRepository.findPrinterErrorSettings();
            List<String> recipients = errorSettings.getApplicableEmails(printer.getPrinterGroups());
            if (recipients.isEmpty()) {
                logger.debug("Tried to send a printer error notification but no recipients are defined. " +
                                "Printer: '{}', status: '{}'.",
                        printer.getDisplayName(), status);
                return;
            }
            String subject = Messages.getString(getClass(),
                    "AdminNotificationManager.printer-error-subject",
                    ApplicationInfo.getInstance().getApplicationName(),
                    printer.getLocalizedDisplayName(Locale.getDefault()),
                    status.getLocalizedName(Locale.getDefault()));
            String body = errorSettings.getMessageTemplate();

            Date errorTime = new Date(printer.getStatusLastChangedTime());
            String jobsInQueueStr;
            // Zero or a negative count gets the localized unknown text instead of a number; for
            // example 0 gives that text and 3 gives "3".
            if (jobsInQueue < 1) {
                jobsInQueueStr = Messages.getString(getClass(), "AdminNotificationManager.jobs-in-queue-unknown");
            } else {
                jobsInQueueStr = String.valueOf(jobsInQueue);
            }

            // Keys are lowercase because applyReplacements trims and lowercases each placeholder
            // before looking it up, so %Printer% in a template also resolves to the printer entry.
            Map<String, String> replacements = new HashMap<>(3);
            replacements.put("time", Formatter.formatStandardDateTime(errorTime, Locale.getDefault()));
            replacements.put("printer", printer.getLocalizedDisplayName(Locale.getDefault()));
            replacements.put("printer-server", printer.getServerName());
            replacements.put("printer-queue", printer.getPrinterName());
            replacements.put("make-or-model", printer.getPrinterType());
            replacements.put("serial-number", printer.getSerialNumber());
            replacements.put("physical-id", printer.getPhysicalPrinterId());
            replacements.put("location", printer.getLocation());
            replacements.put("error", status.getLocalizedName(Locale.getDefault()));
            replacements.put("num_jobs", jobsInQueueStr);

            sendAdminNotification(recipients, subject, applyReplacements(body, replacements));

        } catch (EmptyResultDataAccessException e) {
            throw new IllegalStateException("Printer error notification settings are not set");
        }
    }


    /**
     * Emails the error text to the all-printers subscription at most once per frequency window;
     * errors arriving inside the window are dropped, not queued.
     */
    @Override
    public void sendAppLogErrorNotification(String error) {
        try {
            AppLogErrorNotificationSettings settings = notificationSettingsRepository.findAppLogErrorSettings();
            if (!settings.isEnabled()) {
                return;
            }

            // A null frequency means 60 minutes; minutes become milliseconds in long arithmetic,
            // for example 15 gives 15 * 60 * 1000 = 900000 ms and the default gives 3600000 ms.
            long maxFreqMillis = Optional.ofNullable(settings.getMaxNotificationFrequencyMins())
                    .orElse(60) * 60L * 1000L;
            // The window check and the timestamp update share one lock, so two errors racing
            // within the same window cannot both pass the check.
            synchronized (this) {
                // Example: with a 900000 ms window and the last email at time T, an error at T +
                // 600000 returns here, while one at T + 900000 or later is sent.
                if (lastAppLogError + maxFreqMillis > System.currentTimeMillis()) {
                    return;
                }
                List<String> recipients = new ArrayList<>(settings.getAllPrintersSubscription().getEmails());
                if (recipients.isEmpty()) {
                    // Returning here leaves lastAppLogError unchanged, so an empty recipient list
                    // does not start a throttle window.
                    return;
                }
                String body = settings.getMessageTemplate();
                Map<String, String> replacements = new HashMap<>(1);
                replacements.put("error", error);

                sendAdminNotification(recipients, applyReplacements(body, replacements));
                // Stamped only after the send call returns; if that call throws, the timestamp
                // keeps its old value and the next error is not held back by this attempt.
                lastAppLogError = System.currentTimeMillis(); // Prevent flooding
            }
        } catch (EmptyResultDataAccessException e) {
            logger.debug("No app log error settings found");
        }
    }


    /**
     * Sends the generic-subject notification to the all-printers subscription, returning when the
     * settings are null or disabled or there are no recipients.
     */
    @Override
    public void sendLicensedDevicesExceededNotification(final int gracePeriodDevicesDaysRemaining) {
        LicenseErrorNotificationSettings settings = notificationSettingsRepository.findLicenseErrorSettings();
        if (settings == null || !settings.isEnabled()) {
            return;
        }
        List<String> recipients = new ArrayList<>(settings.getAllPrintersSubscription().getEmails());
        if (recipients.isEmpty()) {
            return;
        }
        StringBuilder m = new StringBuilder();
        // Zero or negative days use the message without a count; for example 3 fills the grace
        // message with "3".
        if (gracePeriodDevicesDaysRemaining < 1) {
            m.append(Messages.getString(LicenseManager.class, "LicenseManager.exceeded-license-devices1"));
        } else {
            m.append(Messages.getString(LicenseManager.class, "LicenseManager.exceeded-license-devices-grace1",
                    String.valueOf(gracePeriodDevicesDaysRemaining)));
        }
        sendAdminNotification(recipients, m.toString());
    }

    /**
     * Follows the same flow as the devices variant, with only the grace days shaping the text;
     * missing settings are swallowed so no notification is sent.
     */
    @Override
    public void sendLicensedUsersExceededNotification(final int licensedUsers, final int availableUsers,
                                                      final int currentUsers, final int gracePeriodDaysRemaining) {
        try {
            LicenseErrorNotificationSettings settings = notificationSettingsRepository.findLicenseErrorSettings();
            if (!settings.isEnabled()) {
                return;
            }
            List<String> recipients = new ArrayList<>(settings.getAllPrintersSubscription().getEmails());
            if (recipients.isEmpty()) {
                return;
            }
            StringBuilder m = new StringBuilder();
            // Zero or negative grace days pick the plain exceeded text; any positive value is
            // written into the grace message.
            if (gracePeriodDaysRemaining < 1) {
                m.append(Messages.getString(LicenseManager.class, "LicenseManager.exceeded-license"));
            } else {
                m.append(Messages.getString(LicenseManager.class, "LicenseManager.exceeded-license-grace",
                        String.valueOf(gracePeriodDaysRemaining)));
            }

            sendAdminNotification(recipients, m.toString());
        } catch (EmptyResultDataAccessException e) {
            // No settings stored, so no notification is sent.
        }
    }

    /**
     * Sends one email covering every printer in lowToners. Returns true once the email is handed
     * to sendAdminNotification, and false when there are no printers, no settings or no
     * recipients.
     */
    @Override
    public boolean sendLowTonerNotification(Set<Printer> lowToners, Set<TonerInformation.TonerColor> levels) {

        if (lowToners.isEmpty()) {
            logger.debug("No printers with low toner.");
            return false;
        }
        LowTonerNotificationSettings settings = notificationSettingsRepository.findLowTonerSettings();

        if (settings == null) {
            logger.debug("Low toner notification type not found, invalid configuration.");
            return false;
        }

        // Recipients are resolved once from the union of the groups of every given printer, not
        // separately per printer.
        final Set<PrinterGroup> uniqueGroups = lowToners.stream()
                .map(Printer::getPrinterGroups)
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());
        final List<String> recipients = settings.getApplicableEmails(uniqueGroups);
        if (recipients.isEmpty()) {
            logger.debug("No low toner recipients defined.");
            return false;
        }
        // The level texts for the subject and body come only from the first printer the set's
        // iterator yields, with the same levels applied to every printer; which printer is first
        // depends on the set's iteration order.
        Printer printer = lowToners.iterator().next();
        List<String> localizedToners = buildLocalizedToners(printer, levels);

        String subject = buildLowTonerNotificationSubject(localizedToners);
        String content = buildLowTonerNotificationContent(settings.getMessageTemplate(), lowToners,
                localizedToners);

        sendAdminNotification(recipients, subject, content);
        return true;
    }

    /**
     * Measures the same text that appendPrinterTonerInfo pads, so the column width fits every
     * listed name; at least one printer must pass the filter, or getAsInt throws
     * NoSuchElementException.
     */
    private int getLongestPrinterNameLength(Set<Printer> lowToners, final Predicate<Printer> printerFilter) {
        return lowToners.stream()
                .filter(printerFilter)
                .mapToInt(printer -> getPrinterNameToDisplay(printer).length())
                .max()
                .getAsInt();
    }


    /**
     * A null group stands for the all-printers subscription and is shown with the localized
     * all-printers label.
     */
    private String getGroupDisplayName(@Nullable final PrinterGroup group) {
        return group == null ?
                Messages.getString(getClass(), "AdminNotificationManager.all-printers-devices") :
                group.getDisplayName();
    }

    /**
     * Does nothing for an empty map. Otherwise it adds the new-toners section and swaps the group
     * subject for one that states newLowToners.size(). That size counts printer and toner pairs,
     * not printers: one printer with cyan and black newly low gives 2.
     */
    private void addNewLowTonerMessages(final Multimap<Printer, TonerInformation.TonerColor> newLowToners,
                                        int longestPrinterNameLength,
                                        final String groupDisplayName,
                                        final StringBuilder subject,
                                        final StringBuilder message) {

        if (!newLowToners.isEmpty()) {
            // New low toners
            appendHeader(message, Messages.getString(getClass(), "AdminNotificationManager.low-toner-title-new"));
            appendPrinterTonerInfo(newLowToners, message, longestPrinterNameLength);

            subject.setLength(0); // clear out and use more specific subject
            subject.append(Messages.getString(getClass(), "AdminNotificationManager.low-toner-subject-new-group",
                    ApplicationInfo.getInstance().getApplicationName(), String.valueOf(newLowToners.size()),
                    groupDisplayName));

            // Blank lines separate this section from the previous-toners section that may follow
            // it.
            message.append("\n\n\n");
        }

    }

    private void addPrevLowTonerMessages(final Multimap<Printer, TonerInformation.TonerColor> prevLowToners,
                                         int longestPrinterNameLength,
                                         final StringBuilder message) {
        if (!prevLowToners.isEmpty()) {
            appendHeader(message, Messages.getString(getClass(), "AdminNotificationManager.low-toner-title-previous"));
            appendPrinterTonerInfo(prevLowToners, message, longestPrinterNameLength);
            message.append("\n\n\n");
        }
    }

    // Multi-subject notification
    @Override
    public Multimap<Printer, TonerInformation.TonerColor> sendBatchLowTonerNotification(
            Multimap<Printer, TonerInformation.TonerColor> lowToners) {

        // Sends one email per group returned by getApplicableEmailsPerGroup. Returns the printer
        // and toner pairs from groups that had recipients. The HashMultimap keeps each pair once
        // even when its printer belongs to several such groups.
        final Multimap<Printer, TonerInformation.TonerColor> notifiedToners = HashMultimap.create();
        if (lowToners.isEmpty()) {
            logger.debug("No printers with low toner.");
            return notifiedToners;
        }
        LowTonerNotificationSettings settings = notificationSettingsRepository.findLowTonerSettings();

        if (settings == null) {
            logger.debug("Low toner notification type not found, invalid configuration.");
            return notifiedToners;
        }

        final Set<PrinterGroup> uniqueGroups = new HashSet<>();
        // Collects the groups of every low-toner printer; the settings map them to recipient
        // lists, where a null key is treated below as all printers.
        lowToners.keySet().forEach(p -> uniqueGroups.addAll(p.getPrinterGroups()));

        settings.getApplicableEmailsPerGroup(uniqueGroups).forEach((group, recipients) -> {
            final String groupDisplayName = getGroupDisplayName(group);
            // Inside this callback, return only skips the current group; the loop continues with
            // the next one.
            if (recipients.isEmpty()) {
                logger.debug("No low toner recipients defined for group: {}", groupDisplayName);
                return;
            }
            // Setup primary notification email
            String msgStart = settings.getMessageTemplate();
            // The configured template is used as is here, with no placeholder replacement,
            // followed by the sections built below.
            StringBuilder message = new StringBuilder(msgStart);
            message.append("\n\n");
            StringBuilder subject = new StringBuilder(
                    Messages.getString(getClass(), "AdminNotificationManager.low-toner-subject-group",
                            ApplicationInfo.getInstance().getApplicationName(), groupDisplayName));

            Multimap<Printer, TonerInformation.TonerColor> newLowToners = ArrayListMultimap.create();
            Multimap<Printer, TonerInformation.TonerColor> oldLowToners = ArrayListMultimap.create();

            // A null group matches every printer, which is how the all-printers subscription
            // receives all low toners.
            final Predicate<Printer> inThisGroup = p -> group == null || p.getPrinterGroups().contains(group);
            // One width is computed per group and shared by the new and previous sections, so
            // their columns line up.
            final int longestPrinterNameLength = getLongestPrinterNameLength(lowToners.keySet(), inThisGroup);

            // Pairs are added to notifiedToners during this split, before the isOnlySendIfNew
            // check, so a group skipped by that check still contributes its pairs to the returned
            // map.
            splitIntoNewAndPrevLowToners(lowToners, newLowToners, oldLowToners, inThisGroup, notifiedToners);

            // With isOnlySendIfNew off, a group whose toners were all reported before still gets
            // an email listing them in the previous section only.
            if (newLowToners.isEmpty() && settings.isOnlySendIfNew()) {
                logger.debug("Don't send toner notification, no new printers with low toner.");
                return;
            }
            // We know we have something to report
            addNewLowTonerMessages(newLowToners, longestPrinterNameLength, groupDisplayName, subject, message);
            addPrevLowTonerMessages(oldLowToners, longestPrinterNameLength, message);
            sendAdminNotification(recipients, subject.toString(), message.toString());
        });
        return notifiedToners;
    }

    /**
     * A pair counts as previously reported when the printer has the attribute named by the toner's
     * getTonerLowNotifyPrinterAttrib, and as new otherwise; this method reads that attribute but
     * never sets it.
     */
    private void splitIntoNewAndPrevLowToners(final Multimap<Printer, TonerInformation.TonerColor> lowToners,
                                              final Multimap<Printer, TonerInformation.TonerColor> newLowToners,
                                              final Multimap<Printer, TonerInformation.TonerColor> prevLowToners,
                                              final Predicate<Printer> printerFilter,
                                              final Multimap<Printer, TonerInformation.TonerColor> notifiedToners) {
        lowToners.entries()
                .stream()
                .filter(pt -> printerFilter.test(pt.getKey()))
                .forEach(entry -> {
                    final Printer printer = entry.getKey();
                    final TonerInformation.TonerColor toner = entry.getValue();
                    (printer.getAttributes().exists(toner.getTonerLowNotifyPrinterAttrib()) ?
                            prevLowToners : newLowToners)
                            .put(printer, toner);
                    notifiedToners.put(printer, toner);
                });
    }

    /**
     * Underlines the title with as many '=' characters as it has; for example "New" becomes
     * "New\n===\n\n".
     */
    private void appendHeader(StringBuilder sb, String string) {
        sb.append(string);
        sb.append('\n');
        sb.append(StringUtils.rightPad("", string.length(), '='));
        sb.append("\n\n");
    }

    /**
     * Walks asMap so each printer gets one line with all its toner level texts separated by
     * spaces, its name padded to the longest name plus 8. Example: longest 12, a 5-character name
     * is padded to 20. Printers whose toner info reports none are skipped.
     */
    private void appendPrinterTonerInfo(Multimap<Printer, TonerInformation.TonerColor> lowToners,
                                        StringBuilder sb, int longestPrinterNameLength) {
        for (final Map.Entry<Printer, Collection<TonerInformation.TonerColor>> entry : lowToners.asMap().entrySet()) {
            final Printer printer = entry.getKey();
            TonerInformation ti = printer.getTonerInfo();
            if (ti.hasTonerInfo()) {
                sb.append(StringUtils.rightPad(getPrinterNameToDisplay(printer), longestPrinterNameLength + 8));
                for (TonerInformation.TonerColor color : entry.getValue()) {
                    sb.append(ti.getTonerLevelText(Locale.getDefault(), color)).append(" ");
                }
                sb.append("\n");
            }
        }
    }

    /**
     * Adds the location in parentheses when showPrinterLocation allows, for example "Office (Level
     * 2)"; both the width measurement and the printed lines use this text.
     */
    private String getPrinterNameToDisplay(Printer printer) {
        return showPrinterLocation(printer) ?
                printer.getLocalizedDisplayName(Locale.getDefault()) + " (" + printer.getLocation() + ")" :
                printer.getLocalizedDisplayName(Locale.getDefault());
    }

    /**
     * Each requested level is rendered through the given printer's toner info in the JVM default
     * locale.
     */
    private List<String> buildLocalizedToners(Printer printer, Set<TonerInformation.TonerColor> levels) {
        return levels
                .stream()
                .map(t -> printer.getTonerInfo().getTonerLevelText(Locale.getDefault(), t))
                .collect(Collectors.toList());
    }

    private String buildLowTonerNotificationSubject(List<String> localizedToners) {
        String lowTonerLevels = Joiner.on(", ").join(localizedToners);
        return Messages.getString(getClass(), "AdminNotificationManager.low-toner-subject",
                ApplicationInfo.getInstance().getApplicationName(), lowTonerLevels);
    }

    /**
     * Printer names here use the locale from SystemDefaultLocaleManager, while the level texts
     * come from buildLocalizedToners in Locale.getDefault().
     */
    private String buildLowTonerNotificationContent(String messageTemplate,
                                                    Set<Printer> lowToners,
                                                    List<String> localizedToners) {
        StringBuilder content = new StringBuilder(getLowTonerCustomMessage(messageTemplate, lowToners)).append("\n");
        for (Printer p : lowToners) {
            content.append("  * ").append(p.getLocalizedDisplayName(systemDefaultLocaleManager.getDefaultLocale()));
            if (showPrinterLocation(p)) {
                content.append(" (").append(p.getLocation()).append(")");
            }
            content.append("\n");
        }
        content.append("\n");
        content.append(Messages.getString(getClass(), "AdminNotificationManager.low-toner-levels")).append("\n");
        for (String toner : localizedToners) {
            content.append("  * ").append(toner).append("\n");
        }
        return content.toString();
    }

    /**
     * Make and serial are each taken from the first printer with a non-blank value, searched
     * separately, so they may come from different printers; the localized unknown text is used
     * when no printer has one.
     */
    private String getLowTonerCustomMessage(String messageTemplate, Set<Printer> lowToners) {
        String makeOrModel = lowToners
                .stream()
                .filter(p -> StringUtils.isNotBlank(p.getPrinterType()))
                .findFirst()
                .map(Printer::getPrinterType)
                .orElse(Messages.getString(getClass(), "AdminNotificationManager.unknown"));

        String serialNumber = lowToners
                .stream()
                .filter(p -> StringUtils.isNotBlank(p.getSerialNumber()))
                .findFirst()
                .map(Printer::getSerialNumber)
                .orElse(Messages.getString(getClass(), "AdminNotificationManager.unknown"));

        Map<String, String> replacements = ImmutableMap.of(
                "make-or-model", makeOrModel,
                "serial-number", serialNumber
        );
        return applyReplacements(messageTemplate, replacements);
    }

    /**
     * Needs both a non-blank location and the notify.toner-level.show-printer-location setting,
     * which is read from ConfigManager on every call.
     */
    private boolean showPrinterLocation(Printer printer) {
        return StringUtils.isNotBlank(printer.getLocation()) &&
                configManager.getBoolean("notify.toner-level.show-printer-location");
    }


    /**
     * Replaces each placeholder with its mapped value and keeps unknown ones. Example: "At %Time%:
     * %error% %foo%" with time and error mapped yields the two values, and %foo% stays as written.
     */
    private String applyReplacements(String template, Map<String, String> replacements) {
        Matcher m = REPLACEMENT_REGEX.matcher(template);
        StringBuilder result = new StringBuilder();
        while (m.find()) {
            // Keys are matched after trimming and lowercasing, so "% Printer %" looks up
            // "printer".
            String key = m.group(1).trim().toLowerCase();
            String value = replacements.get(key);
            if (value == null) {
                // The original group text is restored, not the trimmed key, so an unknown
                // placeholder keeps its exact spacing and case.
                value = "%" + m.group(1) + "%"; // no replacement
            }
            // Escape backslashes and dollar signs for appendReplacement
            if (value.indexOf('\\') >= 0) {
                value = value.replaceAll("\\\\", "\\\\\\\\");
            }
            // Backslashes are escaped first; reversing the order would double the backslash just
            // added before each $.
            if (value.indexOf('$') >= 0) {
                value = value.replaceAll("\\$", "\\\\\\$");
            }
            m.appendReplacement(result, value);
        }
        // Copies the text after the last placeholder, or the whole template when none matched.
        m.appendTail(result);
        return result.toString();
    }


    /**
     * Passes recipients, subject and body to MailManager.sendAsync together with the fixed prefix
     * admin-notification-.
     */
    private void sendAdminNotification(final List<String> addresses, final String subject,
                                       final String body) {
        logger.debug("Sending admin notifications to: {}, subject: {}", addresses, subject);

        final String mimeTemplatePrefix = "admin-notification-";
        mailManager.sendAsync(addresses, subject, body, mimeTemplatePrefix);
    }

    /**
     * Used by notifications without their own subject: builds the localized generic admin subject
     * from the application name.
     */
    private void sendAdminNotification(List<String> addresses, String body) {

        final String subject = Messages.getString(getClass(),
                "AdminNotificationManager.email-subject",
                ApplicationInfo.getInstance().getApplicationName());
        sendAdminNotification(addresses, subject, body);
    }


    @Override
    public void sendPendingRefundNotification(int numRefundRequests) {
        // Only a count of exactly zero returns early; the count appears in the subject and fills
        // %num_requests% in the template.
        if (numRefundRequests == 0) {
            return;
        }
        try {
            PendingRefundNotificationSettings notificationSettings =
                    notificationSettingsRepository.
                            findPendingRefundSettings();
            if (!notificationSettings.isEnabled()) {
                return;
            }
            List<String> recipients = new ArrayList<>(notificationSettings.getAllPrintersSubscription().getEmails());
            if (recipients.isEmpty()) {
                return;
            }
            String subject = Messages.getString(getClass(),
                    "AdminNotificationManager.pending-refund-request-subject",
                    ApplicationInfo.getInstance().getApplicationName(),
                    String.valueOf(numRefundRequests));
            String body = notificationSettings.getMessageTemplate();
            Map<String, String> replacements = new HashMap<>(1);
            replacements.put("num_requests", String.valueOf(numRefundRequests));

            sendAdminNotification(recipients, subject, applyReplacements(body, replacements));
        } catch (EmptyResultDataAccessException e) {
            logger.debug("No Pending refund settings found");
        }
    }

    /**
     * Spring calls this for each published ApplicationLogEvent; only ERROR events reach
     * sendAppLogErrorNotification, which applies its own throttle.
     */
    @EventListener
    public void handleApplicationLogEvent(ApplicationLogEvent applicationLogEvent) {
        if (applicationLogEvent.getLevel().equals(ApplicationLogLevelEnum.ERROR)) {
            sendAppLogErrorNotification(applicationLogEvent.getMessage());
        }
    }
}
