/*
 * Refreshes printer toner levels over SNMP when a printer registers or when a toner update event
 * names a set of printers. Each request passes a chain of checks: the global SNMP switch, SNMP
 * viability, staged devices, the recent-check window and a per-physical-printer pending map. It is
 * then queued onto one daemon worker thread. The worker builds an SNMP configuration, opens a
 * connection, saves device type and serial, and fetches toner data on a short-lived sub-thread it
 * waits on for at most 30 seconds. Afterwards it stores the result (or an empty one dated now),
 * records the check time, clears the pending entry and, if storing succeeded, publishes a
 * toner-level event.
 */
package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.domain.BasicPrinterWithAttributes;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.Events;
import biz.brarorex.pcng.service.PrinterManager;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.papercut.server.lang.SNMPConfiguration;
import com.papercut.server.lang.TonerInformation;
import com.papercut.server.snmp.PrinterSNMPUtils;
import com.papercut.server.snmp.SNMP4JConnection;

import java.net.SocketException;
import java.util.Date;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

@Service
public class PrinterTonerUpdater {

    private static final Logger logger = LoggerFactory.getLogger(PrinterTonerUpdater.class);
    private final PrinterManager printerManager;
    private final ConfigManager configManager;
    private final ApplicationEventPublisher applicationEventPublisher;
    private final SNMPConnectionDataSource snmpConnectionDataSource;
    /**
     * Keyed by trimmed physical printer ID; putIfAbsent makes this a claim, so at most one request
     * per printer is queued or running at a time, and the worker removes the key when done.
     */
    private final ConcurrentMap<String, Boolean> pending = new ConcurrentHashMap<>();
    /**
     * In-memory time of the last attempt per physical printer, successful or not, which takes
     * precedence over the persisted attribute; entries are overwritten but never removed.
     */
    private final ConcurrentMap<String, Date> lastChecked = new ConcurrentHashMap<>();
    /**
     * Upper bound the worker waits for one toner retrieval; the timeout log message in
     * getTonerInformation also reports this value.
     */
    private static final long TONER_FETCHING_THREAD_TIMEOUT_MILLIS = TimeUnit.SECONDS.toMillis(30);
    /**
     * Holds a single thread by default, so queued toner queries run one after another in the order
     * they were queued.
     */
    private final ExecutorService executorService;


    @Autowired
    public PrinterTonerUpdater(
            final PrinterManager printerManager,
            final ConfigManager configManager,
            final ApplicationEventPublisher applicationEventPublisher,
            final SNMPConnectionDataSource snmpConnectionDataSource
    ) {
        this.printerManager = printerManager;
        this.configManager = configManager;
        this.applicationEventPublisher = applicationEventPublisher;
        this.snmpConnectionDataSource = snmpConnectionDataSource;

        // Daemon threads do not keep the JVM alive at shutdown; names run printer-toner-1,
        // printer-toner-2 and so on, and a new number is used only when the executor has to
        // replace its thread.
        executorService = Executors.newSingleThreadExecutor(new ThreadFactory() {
            final AtomicInteger threadNumber = new AtomicInteger();

            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "printer-toner-" + threadNumber.incrementAndGet());
                t.setDaemon(true);
                return t;
            }
        });
    }


    /**
     * Takes the executor from the caller, so the caller decides where queued requests run instead
     * of the dedicated daemon thread.
     */
    PrinterTonerUpdater(
            final PrinterManager printerManager,
            final ConfigManager configManager,
            final ApplicationEventPublisher applicationEventPublisher,
            final SNMPConnectionDataSource snmpConnectionDataSource,
            final ExecutorService executorService
    ) {
        this.printerManager = printerManager;
        this.configManager = configManager;
        this.applicationEventPublisher = applicationEventPublisher;
        this.snmpConnectionDataSource = snmpConnectionDataSource;

        this.executorService = executorService;
    }


    // An update is required if toner data is missing or older than seven days
    private static boolean isTonerUpdateRequired(@Nullable Date tonerLastUpdated) {
        // Example: a timestamp eight days old is below now minus 604,800,000 ms, so an update is
        // required; one six days old is not.
        return tonerLastUpdated == null ||
                tonerLastUpdated.getTime() < System.currentTimeMillis() - TimeUnit.MILLISECONDS.convert(7, TimeUnit.DAYS);
    }

    @EventListener
    public void tonerUpdateForPrinterRegistration(Events.PrinterRegistration printerRegistration) {
        // The attribute holds epoch milliseconds; when it is absent the value is null, which
        // always counts as needing an update.
        Date tonerLastUpdated = printerRegistration.printer.attributeValue(
                "toner.last-updated",
                (val) -> new Date(Long.parseLong(val))
        ).orElse(null);

        if (isTonerUpdateRequired(tonerLastUpdated)) {
            // Registration never forces, so the recent-check window in tonerHasBeenUpdatedRecently
            // still applies.
            requestTonerUpdate(printerRegistration.printer, false);
        }
    }

    @EventListener
    public void tonerUpdateRequest(final Events.PrinterTonerUpdate tonerUpdate) {
        // Force skips only the recency check; the SNMP switch, viability, staged and pending
        // checks still apply to every printer in the event.
        tonerUpdate.printers.forEach(printer -> requestTonerUpdate(printer, tonerUpdate.force));
    }

    private void requestTonerUpdate(final BasicPrinterWithAttributes printer, final boolean force) {
        // A missing setting is read as enabled.
        if (!configManager.getBoolean("printer.snmp.enabled", true)) {
            logger.debug("SNMP updated disabled globally.");
            return;
        }

        if (!printer.isSNMPViablePrinter()) {
            return;
        }

        // equalsIgnoreCase on null is false, so a missing staged attribute means the device is not
        // staged.
        if ("Y".equalsIgnoreCase(printer.attributeValue("ext-device.staged-device.staged").orElse(null))) {
            logger.debug("Device {} is staged, skipping toner update.", printer.getId());
            return;
        }

        // trimToEmpty turns a null ID into "", so all printers without a physical ID share one key
        // in pending and lastChecked.
        final String physicalPrinterId = StringUtils.trimToEmpty(printer.getPhysicalPrinterId());

        if (force) {
            logger.debug("Forcing update, ignoring time limits");
        } else {
            if (tonerHasBeenUpdatedRecently(printer, physicalPrinterId)) {
                return;
            }
        }

        // A second request arriving while one is queued or running finds the existing entry and is
        // dropped, even when forced.
        if (pending.putIfAbsent(physicalPrinterId, true) != null) {
            logger.debug("Toner update request already pending for: {} Printer: {}", physicalPrinterId, printer.getDisplayName());
            return;
        }

        logger.debug("Queue toner update for: {} Pending: {}", physicalPrinterId, pending.size());

        // A missing address is passed on as null for the connection source to deal with.
        final String networkAddress = printer.getNetworkAddress().orElse(null);
        queueTonerInformationRequest(printer, physicalPrinterId, networkAddress);
    }

    /**
     * Retries, timeout and community come from global settings (retries default 4, community
     * default "public"), while the SNMPv3 values come from the printer's own attributes, each
     * defaulting to an empty string.
     */
    public SNMPConfiguration createSnmpConfigFromAttribs(ConfigManager configManager, BasicPrinterWithAttributes printer) {
        final int retries = configManager.getIntegerWithDefault("printer.snmp.retries", 4);
        final long timeoutMillis = configManager.getLong("printer.snmp.timeout-millis");

        final String community = configManager.getString("printer.snmp.community", "public");

        final String snmpv3EnabledStr = printer.attributeValue("snmpv3.enabled").orElse("N");
        final boolean snmpv3Enabled = "Y".equalsIgnoreCase(snmpv3EnabledStr);

        final String contextName = printer.attributeValue("snmpv3.context-name").orElse("");
        final String authUsername = printer.attributeValue("snmpv3.username").orElse("");
        final String authPassword = printer.attributeValue("snmpv3.auth-password").orElse("");
        final String privacyPassword = printer.attributeValue("snmpv3.privacy-password").orElse("");
        final String authProtocolStr = printer.attributeValue("snmpv3.auth-protocol").orElse("");
        final String privacyProtocolStr = printer.attributeValue("snmpv3.privacy-protocol").orElse("");

        // Only a snmpv3.enabled value of Y or y selects 3; any other value, including an absent
        // one, gives 0.
        final int version = snmpv3Enabled ? 3 : 0;

        return new SNMPConfiguration(
                retries,
                timeoutMillis,
                version,
                community,
                contextName,
                authUsername,
                authPassword,
                authProtocolStr,
                privacyPassword,
                privacyProtocolStr
        );
    }

    private void queueTonerInformationRequest(
            BasicPrinterWithAttributes printer,
            String physicalPrinterId,
            String networkAddress
    ) {
        executorService.execute(() -> {
            TonerInformation newTonerInformation = null;
            try {

                // Built when the task runs, not when it is queued, so it uses the settings and
                // attributes current at run time.
                final SNMPConfiguration snmpConfig = createSnmpConfigFromAttribs(configManager, printer);
                newTonerInformation = queryForTonerInformation(
                        snmpConfig,
                        physicalPrinterId,
                        networkAddress,
                        printer.getPrinterType(),
                        printer.getLocalizedDisplayName(Locale.getDefault())
                );

            } finally {
                // A null result or an exception in the try leaves no information, so an empty
                // TonerInformation dated now is stored; an exception still propagates once the
                // finally block completes.
                newTonerInformation = Optional.ofNullable(newTonerInformation).orElse(new TonerInformation(new Date()));

                try {
                    // The inner finally runs even if storing throws, so the pending key is always
                    // released; otherwise every later request for this printer would be dropped as
                    // already pending.
                    printerManager.updatePrinterTonerInformationTxn(physicalPrinterId, newTonerInformation);
                } finally {
                    // Set on failure too, so an unreachable printer is not tried again until the
                    // minimum check period passes unless a request forces it.
                    lastChecked.put(physicalPrinterId, new Date());
                    pending.remove(physicalPrinterId);
                }

                // Reached only if storing did not throw.
                applicationEventPublisher.publishEvent(
                        new Events.TonerLevelUpdatedEvent(printer, newTonerInformation)
                );
            }
        });
    }

    @Nullable
    private TonerInformation queryForTonerInformation(
            final SNMPConfiguration config,
            final String physicalPrinterId,
            final String networkAddress,
            @Nullable final String printerTypeIn,
            @Nullable final String printerName
    ) {
        TonerInformation tonerInformation = null;
        // try-with-resources closes the connection after the toner query, including after a
        // timeout; a null resource is simply not closed.
        try (final SNMP4JConnection connection = snmpConnectionDataSource.getSNMPConnection(config, networkAddress, printerName)) {
            // No connection means no details are saved and the caller stores empty toner
            // information.
            if (connection == null) {
                return null;
            }

            // Type and serial are read first because the toner query below depends on printerType.
            final String printerType = getPrinterType(physicalPrinterId, networkAddress, printerTypeIn, connection);
            final String snmpDeviceSerial = getSNMPDeviceSerial(physicalPrinterId, networkAddress, connection);

            // A failure saving the details is logged and does not stop the toner query.
            try {
                printerManager.updatePhysicalPrinterDetailsTxn(physicalPrinterId, printerType, snmpDeviceSerial);
            } catch (Exception e) {
                logger.error("Error occurred updated physical printer details for: {}. {}", networkAddress, e.getMessage(), e);
            }

            tonerInformation = executeTonerQuery(physicalPrinterId, networkAddress, printerName, connection, printerType).orElse(null);
        }
        return tonerInformation;
    }

    private Optional<TonerInformation> executeTonerQuery(
            final String physicalPrinterId,
            final String networkAddress,
            @Nullable final String printerName,
            final SNMP4JConnection connection,
            @Nullable final String printerType
    ) {
        // A fresh executor per query lets the worker give up on a hung retrieval and move on; its
        // thread is named after the caller, for example printer-toner-1-subthread.
        final ExecutorService tonerInformationExecutor = Executors.newSingleThreadExecutor(
                new ThreadFactoryBuilder()
                        .setDaemon(true)
                        .setNameFormat(Thread.currentThread().getName() + "-subthread")
                        .build()
        );

        try {
            // Waits up to 30,000 ms; a null from getTonerInformation becomes an empty Optional.
            return Optional.ofNullable(
                    tonerInformationExecutor.submit(() ->
                            getTonerInformation(physicalPrinterId, networkAddress, printerName, connection, printerType))
                            .get(TONER_FETCHING_THREAD_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
            );
        } catch (ExecutionException e) {
            logger.debug("Toner retrieval was aborted, closing SNMP connection.", e);
        } catch (TimeoutException e) {
            logger.debug("Toner retrieval is still running after timeout or , closing SNMP connection.");
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the worker thread can still see it.
            Thread.currentThread().interrupt();
        } finally {
            // shutdown does not interrupt a running task, so a timed-out retrieval keeps running
            // until its socket is closed by the caller's try-with-resources.
            tonerInformationExecutor.shutdown();
        }
        return Optional.empty();
    }

    private boolean tonerHasBeenUpdatedRecently(BasicPrinterWithAttributes printer, String physicalId) {
        // Falls back to the persisted toner.last-updated attribute and then to epoch 0, which
        // always lies outside the window, so a printer never checked is updated.
        final Date lastChecked = Optional.ofNullable(this.lastChecked.get(physicalId)).orElseGet(
                () -> printer.attributeValue("toner.last-updated",
                        (val) -> new Date(Long.parseLong(val))
                ).orElse(new Date(0)));

        // Values under 5 are raised to 5, so the window is never shorter than five minutes.
        int minCheckPeriodMins = configManager.getInteger("toner.minimum-check-period-mins");
        if (minCheckPeriodMins < 5) {
            minCheckPeriodMins = 5;
        }

        // Example: with a 10-minute window and a check 6 minutes ago, the check time is later than
        // now minus 600,000 ms, so this returns true and the request is skipped.
        if (lastChecked.getTime() > System.currentTimeMillis() - (minCheckPeriodMins * 60L * 1000L)) {
            logger.debug("Toner recently updated for printer: {}. Do not update now.", printer.getDisplayName());
            return true;
        }
        return false;
    }

    /**
     * After trimming, rejects types shorter than five characters and those starting with HP
     * ETHERNET in any case; "HP" and "hp ethernet multi" both fail.
     */
    private static boolean isValidSNMPPrinterDeviceType(@Nullable String snmpDeviceType) {
        snmpDeviceType = StringUtils.trimToEmpty(snmpDeviceType);
        if (snmpDeviceType.length() < 5) {
            logger.debug("SNMP Device Type too short: {}", snmpDeviceType);
            return false;
        } else if (snmpDeviceType.toUpperCase().startsWith("HP ETHERNET")) {
            logger.debug("HP ETHERNET Type reported: {}", snmpDeviceType);
            return false;
        }
        return true;
    }

    @Nullable
    private static String getPrinterType(String physicalPrinterId, String networkAddress, @Nullable String printerTypeIn, SNMP4JConnection conn) {
        String snmpDeviceType = null;
        try {
            logger.debug("Fetching SNMP device type for printer: {}", physicalPrinterId);
            snmpDeviceType = PrinterSNMPUtils.getDeviceType(conn);
        } catch (Exception e) {
            logger.debug("Error fetching SNMP device type for: {}. {}", networkAddress, e.getMessage(), e);
        }
        // Uses the printer's own type when SNMP returned nothing, threw, or gave a rejected value.
        return (StringUtils.isNotBlank(snmpDeviceType) && isValidSNMPPrinterDeviceType(snmpDeviceType)) ? snmpDeviceType : printerTypeIn;
    }

    @Nullable
    private static String getSNMPDeviceSerial(String physicalPrinterId, String networkAddress, SNMP4JConnection connection) {
        try {
            logger.debug("Fetching SNMP device serial number for: {}", physicalPrinterId);
            // A blank serial becomes null.
            return StringUtils.trimToNull(PrinterSNMPUtils.getDeviceSerialNo(connection));
        } catch (Exception e) {
            logger.debug("Error fetching SNMP device serial for: {}. {}", networkAddress, e.getMessage(), e);
        }
        return null;
    }

    private TonerInformation getTonerInformation(
            String physicalPrinterId,
            String networkAddress,
            @Nullable String printerName,
            SNMP4JConnection connection,
            @Nullable String printerType
    ) {
        // Starts as empty information dated now, which is what is returned if retrieval throws.
        TonerInformation tonerInformation = new TonerInformation(new Date());
        try {
            logger.debug("Fetching SNMP toner data for printer: {} of type: {}", physicalPrinterId, printerType);
            // Passed to the retrieval as its public-then-private flag, false when not configured.
            final boolean doPublicFirst = configManager.getBooleanWithDefault("toner.fetch-public-mib-then-private", false);
            tonerInformation = PrinterSNMPUtils.retrieveTonerInfoPublicPrivate(connection, printerType, doPublicFirst);
        } catch (Exception e) {
            // A socket closed message means the connection was closed under the retrieval after
            // the timeout, so it is logged as a timeout without a stack trace.
            if (e instanceof SocketException && ("Socket is closed".equals(e.getMessage()) || "Socket closed".equals(e.getMessage()))) {
                logger.error(
                        "Timed out after {} ms fetching toner information over SNMP for: {} for printer: {}. Printer type: {}. {}",
                        TONER_FETCHING_THREAD_TIMEOUT_MILLIS, networkAddress, printerName, printerType, e.getMessage()
                );
            } else {
                logger.error(
                        "Error fetching toner information over SNMP for: {} for printer: {}. Printer type: {}. {}",
                        networkAddress, printerName, printerType, e.getMessage(), e
                );
            }
        }
        return tonerInformation;
    }
}
