/*
 * Finds physical printers with recent toner readings at or under a set percentage and asks the
 * admin notification manager to send one batch notice for them. This happens only on a primary
 * server with enabled low-toner settings. For each printer and colour the manager reports as
 * notified, the current time goes into that colour's printer attribute and the printer is saved.
 * Settings are read from the repository on each run.
 */
package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.domain.Attributes;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterAttribute;
import biz.brarorex.pcng.domain.PrinterFilter;
import biz.brarorex.pcng.domain.notification.LowTonerNotificationSettings;
import biz.brarorex.pcng.persistence.NotificationSettingsRepository;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.AdminNotificationManager;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.util.Formatter;
import biz.brarorex.pcng.util.tuple.Pair;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.papercut.server.lang.DeviceType;
import com.papercut.server.lang.TonerInformation;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Sends out low toner notification emails when required.
 */
@Service
@Transactional
public class LowTonerNotificationService {
    private static final Logger logger = LoggerFactory.getLogger(LowTonerNotificationService.class);

    private final PrinterManager printerManager;
    private final AdminNotificationManager adminNotificationManager;
    private final NotificationSettingsRepository notificationSettingsRepository;

    @Autowired
    public LowTonerNotificationService(PrinterManager printerManager,
                                       AdminNotificationManager adminNotificationManager,
                                       NotificationSettingsRepository notificationSettingsRepository) {
        this.printerManager = printerManager;
        this.adminNotificationManager = adminNotificationManager;
        this.notificationSettingsRepository = notificationSettingsRepository;
    }

    public void sendLowTonerNotificationsIfRequired() {
        if (isLowTonerNotificationsEnabled()) {
            PrinterFilter filter = new PrinterFilter();
            // Template printers are left out, so only real devices are checked.
            filter.setIncludeTemplate(false);
            List<Printer> allPrinters =
                    printerManager.findByType(DeviceType.anyPhysicalPrinter(), filter, null, false, -1, -1);
            sendLowTonerNotificationsForPrintersIfRequired(allPrinters);
        }
    }

    private void sendLowTonerNotificationsForPrintersIfRequired(List<Printer> printers) {
        logger.debug("Checking {} printers for low toners in order to send low toner email.", printers.size());

        // At least one day is used even if the setting is zero or negative. For 7 days the cutoff
        // is 7 × 86,400,000 = 604,800,000 ms before now. The long literal keeps the product in
        // long arithmetic, since an int would overflow past about 24 days.
        int tonerMaxAgeDays = Math.max(1, notificationSettingsRepository.findLowTonerSettings().getMaxAgeDays());
        Date oldestUpdateDate = new Date(System.currentTimeMillis() - tonerMaxAgeDays * 86400000L);
        double lowTonerLevel = notificationSettingsRepository.findLowTonerSettings().getThreshold();
        // A HashMultimap holds each printer-colour pair once, so one printer can carry several low
        // colours without duplicates.
        Multimap<Printer, TonerInformation.TonerColor> lowToners = HashMultimap.create();

        // Only toner info that has percentages and was updated at or after the cutoff is examined;
        // a stale reading is skipped, not treated as low.
        printers.stream()
                .map(printer -> Pair.from(printer, printer.getTonerInfo()))
                .filter(pair -> pair.get1().hasTonerLevelPercentages() && !pair.get1().getLastUpdated().before(oldestUpdateDate))
                .forEach(pair -> {
                    for (TonerInformation.TonerColor color : TonerInformation.TonerColor.values()) {
                        Optional<Double> tonerPercentOptional = pair.get1().getTonerPercent(color);
                        if (tonerPercentOptional.isPresent()) {
                            double tonerPercent = tonerPercentOptional.get();
                            // Negative readings are ignored. With a threshold of 10, readings of
                            // 10 and 0 count as low, while 10.5 and -1 do not.
                            if (tonerPercent >= 0 && tonerPercent <= lowTonerLevel) {
                                lowToners.put(pair.get0(), color);
                            }
                        }
                    }
                });

        if (lowToners.isEmpty()) {
            logger.debug("Toner notifications NOT sent as there are no low toners");
        } else {
            logger.debug("Printers with low toner (below: {}): {}", Formatter
                    .formatPercentage(lowTonerLevel,
                            1,
                            null), lowToners);

            // Only the pairs in the returned multimap get a sent date below, whatever was in
            // lowToners.
            Multimap<Printer, TonerInformation.TonerColor> notifiedToners = adminNotificationManager.sendBatchLowTonerNotification(
                    lowToners);
            if (!notifiedToners.isEmpty()) {

                logger.debug("Toner notification sent, setting last sent date");
                Date now = new Date();
                // Declared outside the loop so the catch can log the printer that was being saved.
                Printer printer = null;

                // A single try wraps the whole loop, so an exception on one entry leaves the
                // remaining entries without a date. The error is only logged at debug level.
                try {
                    for (Map.Entry<Printer, TonerInformation.TonerColor> entry : notifiedToners.entries()) {
                        printer = entry.getKey();

                        Attributes<PrinterAttribute> printerAttributes = printer.getAttributes();
                        // Each colour has its own notify attribute, and the same time is written
                        // for every pair in the batch.
                        printerAttributes.setDate(entry.getValue().getTonerLowNotifyPrinterAttrib(), now);

                        // A printer with two notified colours is saved once for each colour.
                        printerManager.savePrinter(printer);
                    }
                } catch (Exception e) {
                    logger.debug("Could not update printer last update date for printer {}",
                            printer == null ? null : printer.getId(),
                            e);
                }
            }
        }
    }

    private boolean isLowTonerNotificationsEnabled() {
        LowTonerNotificationSettings lowTonerSettings = notificationSettingsRepository.findLowTonerSettings();
        // Missing settings count as disabled, and a server that is not primary never sends.
        return (ServerConfig.getInstance().getServerType().isPrimary() && lowTonerSettings != null &&
                lowTonerSettings.isEnabled());
    }
}
