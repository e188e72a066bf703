/*
 * Raises immediate low-toner alerts when a printer reports new toner levels. Each event is handled
 * in one new transaction and only on the primary server with enabled IMMEDIATE settings. The
 * event's printer is looked up again, and its colours are split by the configured threshold. A
 * per-colour printer attribute serves as a "sent" flag: colours back above the threshold lose the
 * flag on every printer sharing the physical id. Low colours still unflagged on the event printer
 * trigger one notification for that whole group and get a sent date, so each colour alerts once
 * until it recovers. init must be called to register with the event bus.
 */
package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.domain.Attributes;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterAttribute;
import biz.brarorex.pcng.domain.notification.LowTonerNotificationFrequency;
import biz.brarorex.pcng.domain.notification.LowTonerNotificationSettings;
import biz.brarorex.pcng.persistence.NotificationSettingsRepository;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.AdminNotificationManager;
import biz.brarorex.pcng.service.Events;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.util.EventBusImpl;

import com.papercut.server.lang.TonerInformation;
import com.papercut.server.lang.TonerInformation.TonerColor;
import com.papercut.server.lang.TonerLevel;
import com.papercut.server.lang.service.TransactionHelper;

import java.util.Date;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;

public class TonerLevelUpdatedEventHandler {
    private static final Logger logger = LoggerFactory.getLogger(TonerLevelUpdatedEventHandler.class);

    private final PrinterManager printerManager;
    private final AdminNotificationManager adminNotificationManager;
    private final TransactionHelper transactionHelper;
    private final NotificationSettingsRepository notificationSettingsRepository;

    public TonerLevelUpdatedEventHandler(PrinterManager printerManager,
            AdminNotificationManager adminNotificationManager, TransactionHelper transactionHelper,
            NotificationSettingsRepository notificationSettingsRepository) {
        this.printerManager = printerManager;
        this.adminNotificationManager = adminNotificationManager;
        this.transactionHelper = transactionHelper;
        this.notificationSettingsRepository = notificationSettingsRepository;
    }

    public void init() {
        EventBusImpl.getInstance().register(this);
    }

    @EventListener
    public void handleTonerLevelUpdate(Events.TonerLevelUpdatedEvent event) {
        // All lookups, flag changes and printer saves for one event share a single new
        // transaction.
        transactionHelper.runInNewTransaction(() -> {

            // Checked first, so non-primary servers and scheduled-frequency setups do no further
            // work.
            if (!isImmediateLowTonerNotificationsEnabled()) {
                return;
            }

            // The printer is looked up again by id, so the attributes read and saved below come
            // from the printer manager rather than the event's copy.
            Printer eventPrinter = printerManager.getPrinterById(event.getPrinter().getId());
            if (eventPrinter == null) {
                logger.debug("Toner level update received for printer with id {} that could not be found",
                        event.getPrinter().getId());
                return;
            }

            TonerInformation tonerInformation = event.getNewTonerInformation();
            logger.debug("Toner level update received for printer: {} with the following toner information: {}",
                    eventPrinter, tonerInformation);

            // Without percentages nothing is cleared or sent, and any existing flags stay in
            // place.
            if (!tonerInformation.hasTonerLevelPercentages()) {
                logger.debug("No toner level percentage data for printer: {}", eventPrinter.getDisplayName());
                return;
            }

            // Recovered colours are cleared before low colours are checked, so a colour that went
            // back above the threshold can alert again the next time it drops.
            Set<TonerColor> tonersAboveThreshold = getTonersAboveThreshold(tonerInformation);
            Set<Printer> printers = getPrintersWithSamePhysicalId(eventPrinter);
            clearLowTonerNotificationSentFlag(printers, tonersAboveThreshold);

            // The settings are known to be non-null here because
            // isImmediateLowTonerNotificationsEnabled checked them in this same transaction.
            double threshold = notificationSettingsRepository.findLowTonerSettings().getThreshold();
            Set<TonerColor> lowToners = getLowTonerColors(threshold, tonerInformation);
            if (!lowToners.isEmpty()) {
                logger.debug("Low toner detected on {}. Threshold: {}. Toners below the threshold: {}", eventPrinter,
                        threshold, lowToners);
            }

            // Duplicates are judged only from the event printer's own attributes, although flags
            // are written to every printer in the group.
            Set<TonerColor> lowTonersRequiringNotification = getLowTonerColorsRequiringNotification(eventPrinter,
                    lowToners);
            if (lowTonersRequiringNotification.isEmpty()) {
                logger.debug("No toners below the threshold require notification for printer {}.", eventPrinter);
                return;
            }

            logger.debug("The following toners : {} require notification for printer {}.",
                    lowTonersRequiringNotification, eventPrinter);

            // The notification lists every low colour, while only the colours not yet flagged get
            // a sent date. If sending fails, no flags are set, so the next update tries again.
            boolean sent = adminNotificationManager.sendLowTonerNotification(printers, lowToners);
            if (sent) {
                logger.debug("Toner notification sent, setting last sent date");
                setLowTonerNotificationSentFlag(printers, lowTonersRequiringNotification);
            }
        });
    }

    private boolean isImmediateLowTonerNotificationsEnabled() {
        LowTonerNotificationSettings lowTonerSettings = notificationSettingsRepository.findLowTonerSettings();
        // All four conditions must hold: primary server, settings present, enabled, and IMMEDIATE
        // frequency.
        return ServerConfig.getInstance().getServerType().isPrimary() && lowTonerSettings != null
                && lowTonerSettings.isEnabled()
                && LowTonerNotificationFrequency.IMMEDIATE == lowTonerSettings.getFrequency();
    }

    private Set<Printer> getPrintersWithSamePhysicalId(Printer eventPrinter) {
        // Template printers and external devices are left out of both the notification and the
        // flag updates.
        return printerManager.getPrintersByPhysicalId(eventPrinter.getPhysicalPrinterId()).stream()
                .filter(printer -> !printer.isTemplatePrinter()).filter(printer -> !printer.isExternalDevice())
                .collect(Collectors.toSet());
    }

    private Set<TonerColor> getLowTonerColorsRequiringNotification(Printer eventPrinter, Set<TonerColor> lowToners) {
        return lowToners.stream().filter(color -> !lowTonerNotificationAlreadySent(eventPrinter, color))
                .collect(Collectors.toSet());
    }

    private Set<TonerColor> getLowTonerColors(double threshold, TonerInformation tonerInformation) {
        return tonerInformation.getTonerLevels().entrySet().stream()
                .filter(es -> isTonerLevelLow(es.getValue(), threshold)).map(Map.Entry::getKey)
                .collect(Collectors.toSet());
    }

    /**
     * A level counts as low only when a percentage is present and lies in the range 0 to
     * threshold, inclusive. With a threshold of 10, a level of 10 is low, while 10.5, a negative
     * value or a missing percentage are not.
     */
    private static boolean isTonerLevelLow(TonerLevel tonerLevel, double lowTonerLevel) {
        Optional<Double> tonerPercentOptional = tonerLevel.getPercent();
        if (tonerPercentOptional.isPresent()) {
            double tonerPercent = tonerPercentOptional.get();
            return tonerPercent >= 0 && tonerPercent <= lowTonerLevel;
        }
        return false;
    }

    /**
     * Only the attribute's presence matters; the stored date is never compared with anything.
     */
    private static boolean lowTonerNotificationAlreadySent(Printer printer, TonerColor color) {
        Attributes<PrinterAttribute> printerAttributes = printer.getAttributes();
        if (printerAttributes.exists(color.getTonerLowNotifyPrinterAttrib())) {
            logger.debug("Low toner notification has already been sent for printer: {}, toner color: {}",
                    printer.getDisplayName(), color);
            return true;
        }
        return false;
    }

    private Set<TonerColor> getTonersAboveThreshold(TonerInformation tonerInformation) {
        double lowTonerLevel = notificationSettingsRepository.findLowTonerSettings().getThreshold();
        // Because this is the exact negation of isTonerLevelLow, a colour with a missing or
        // negative percentage counts as above the threshold and has its flag cleared.
        return tonerInformation.getTonerLevels().entrySet().stream()
                .filter(es -> !isTonerLevelLow(es.getValue(), lowTonerLevel)).map(Map.Entry::getKey)
                .collect(Collectors.toSet());
    }

    private void clearLowTonerNotificationSentFlag(Set<Printer> printers, Set<TonerColor> tonerColorsToUpdate) {
        if (tonerColorsToUpdate.isEmpty()) {
            return;
        }
        printers.forEach(printer -> {
            Attributes<PrinterAttribute> printerAttributes = printer.getAttributes();
            // The flag is an AtomicBoolean because the inner lambda cannot assign a local
            // variable. It limits saves to printers that actually had a flag removed.
            AtomicBoolean foundSentNotificationFlag = new AtomicBoolean(false);
            tonerColorsToUpdate.forEach(tonerColor -> {

                if (printerAttributes.exists(tonerColor.getTonerLowNotifyPrinterAttrib())) {
                    foundSentNotificationFlag.set(true);
                    printerAttributes.remove(tonerColor.getTonerLowNotifyPrinterAttrib());
                }
            });

            if (foundSentNotificationFlag.get()) {
                printer.setAttributes(printerAttributes);
                printerManager.savePrinter(printer);
            }
        });
    }

    private void setLowTonerNotificationSentFlag(Set<Printer> printers, Set<TonerColor> tonerColorsToUpdate) {
        if (tonerColorsToUpdate.isEmpty()) {
            return;
        }
        // A single timestamp is shared, so every printer and colour in this update gets the same
        // sent date.
        Date now = new Date();
        printers.forEach(printer -> {
            Attributes<PrinterAttribute> printerAttributes = printer.getAttributes();
            tonerColorsToUpdate.forEach(tonerColor -> printerAttributes
                    .setDate(tonerColor.getTonerLowNotifyPrinterAttrib(), now));
            printer.setAttributes(printerAttributes);
            printerManager.savePrinter(printer);
        });
    }

}
