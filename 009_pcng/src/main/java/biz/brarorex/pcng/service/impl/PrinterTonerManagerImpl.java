/*
 * Queries network printers over SNMP for device type, serial number and toner levels and stores
 * them through PrinterManager, and sends admins a low-toner notification based on the stored
 * levels. requestTonerUpdate filters out unsupported devices, throttles repeat checks with
 * _lastChecked, removes duplicates with _pending, and then queues the query on a single background
 * thread, so SNMP queries run one at a time. The queued task clears the pending flag and records
 * the check time whether or not the query succeeds. sendLowTonerNotificationsIfRequired reads
 * toner data already saved on the printers and does not contact them.
 */
package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterFilter;
import biz.brarorex.pcng.domain.TonerInformation;
import biz.brarorex.pcng.ext.device.ExtDeviceType;
import biz.brarorex.pcng.ext.device.ExtDeviceTypes;
import biz.brarorex.pcng.service.AdminNotificationManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.service.PrinterTonerManager;
import biz.brarorex.pcng.snmp.PrinterSNMPUtils;
import biz.brarorex.pcng.snmp.SNMPUtils;
import biz.brarorex.pcng.util.Formatter;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import snmp.SNMPv1CommunicationInterface;

public class PrinterTonerManagerImpl extends ServiceBase implements PrinterTonerManager {

    private static final Log logger =
            LogFactory.getLog(PrinterTonerManagerImpl.class);

    private PrinterManager _printerManager;
    private AdminNotificationManager _adminNotificationManager;
    private ConfigManager _configManager;

    /**
     * Keyed by the trimmed physical printer id; an entry means a query for that device is queued
     * or running.
     */
    private ConcurrentMap<String, Boolean> _pending =
            new ConcurrentHashMap<String, Boolean>();
    /**
     * In-memory time of the last attempted query per physical id, recorded after failures as well
     * as successes.
     */
    private ConcurrentMap<String, Date> _lastChecked =
            new ConcurrentHashMap<String, Date>();

    // Time out of 20 seconds.
    private static final int SNMP_TIMEOUT_MILLIS = 1000 * 20;
    private static final String PHYS_ID_NET_PREFIX = "net://";

    /**
     * A single worker thread means queued requests run one after another in submission order;
     * daemon threads do not keep the JVM alive at shutdown.
     */
    private final ExecutorService _executorService =
            Executors.newSingleThreadExecutor(new ThreadFactory() {
                final AtomicInteger _threadNumber = new AtomicInteger();

                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "printer-toner-" +
                            _threadNumber.incrementAndGet());
                    t.setDaemon(true);
                    return t;
                }
            });

    public void requestTonerUpdateForPrinterRegistration(final Printer printer) {
        // 604800000 ms is 7 days, so registration triggers a query only when toner data is missing
        // or more than a week old.
        Date tonerlastUpdated = printer.getAttributes().getDate(
                "toner.last-updated", null);
        if ((tonerlastUpdated == null) ||
                (tonerlastUpdated.getTime() <
                        System.currentTimeMillis() - 604800000L)) {
            requestTonerUpdate(printer, false);
        }
    }

    public void requestTonerUpdate(final Printer p, final boolean force) {

        // SNMP counts as enabled when the setting is absent, because the default passed is true.
        if (!getConfigManager().getBoolean("printer.snmp.enabled", true)) {
            logger.debug("SNMP updated disabled globally.");
            return;
        }

        // External devices are queried only when their type represents a printer or MFP.
        if (p.isExternalDevice()) {
            ExtDeviceType type = ExtDeviceTypes.getType(p.getDeviceType());
            if (!type.isRepresentsPrinterOrMFP()) {
                return;
            }
        }

        String physId = StringUtils.trimToEmpty(p.getPhysicalPrinterId());
        if (physId.length() == 0) return;

        // Only printer physical device id's in the format net://fully.domain.qualified.hostname
        // are supported by the SNMP component.
        if (!physId.startsWith(PHYS_ID_NET_PREFIX)) return;
        String s = physId.substring(PHYS_ID_NET_PREFIX.length());
        s = StringUtils.substringBefore(s, ":");
        s = StringUtils.substringBefore(s, "/");
        final String networkAddress = s;

        if (force) {
            logger.debug("Forcing update, ignoring time limits");
        } else {
            // Prefers the in-memory check time; if there is none, it falls back to the stored
            // toner timestamp, and epoch 0 when that is absent too, so a never-checked printer
            // always passes.
            Date lastChecked = _lastChecked.get(physId);
            if (lastChecked == null) {
                lastChecked = p.getAttributes().getDate("toner.last-updated", new Date(0));
            }
            int minCheckPeriodMins = getConfigManager().getInteger("toner.minimum-check-period-mins");
            // The period is never under 5 minutes; with a setting of 2, a printer checked 3
            // minutes ago is still skipped.
            if (minCheckPeriodMins < 5) {
                minCheckPeriodMins = 5;
            }
            if (lastChecked.getTime() > System.currentTimeMillis() - (minCheckPeriodMins * 60000L)) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Toner recently updated for printer: " +
                            p.getDisplayName() + ". Do not update now.");
                }
                return;
            }
        }

        // putIfAbsent claims the device atomically, so of two concurrent requests for one id only
        // the first queues a task.
        if (_pending.putIfAbsent(physId, true) != null) {
            if (logger.isDebugEnabled()) {
                logger.debug("Toner update request already pending for: " +
                        physId + " Printer: " + p.getDisplayName());
            }
            return;
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Queue toner update for: " + physId +
                    " Pending: " + _pending.size());
        }

        _executorService.execute(new Runnable() {
            public void run() {
                try {
                    queryAndUpdateTonerInformation(physId,
                            networkAddress,
                            p.getPrinterType(),
                            p.getDisplayableName(Locale.getDefault()));
                } finally {
                    // Done in finally so a failed query still releases the device for later
                    // requests and still counts toward throttling.
                    _lastChecked.put(physId, new Date());
                    _pending.remove(physId);
                }
            }
        });
    }

    /**
     * Each stage has its own try block, so a failed type or serial lookup does not stop the toner
     * query; only a failure to open the connection ends the method early. printerType keeps the
     * caller's value unless SNMP returns an acceptable type.
     */
    private void queryAndUpdateTonerInformation(String physicalPrinterId,
                                                String networkAddress,
                                                String printerType,
                                                String printerName) {

        SNMPv1CommunicationInterface conn;
        try {
            conn = SNMPUtils.openConnection(networkAddress, SNMP_TIMEOUT_MILLIS);
        } catch (UnknownHostException e) {
            logger.error("Unable to retrieve SNMP toner information from: " +
                    networkAddress + " for printer: " + printerName +
                    ".  Unknown host name.");
            return;
        } catch (Exception e) {
            logger.error("Unable to establish SNMP connection to: " +
                    networkAddress + ". " + e.getMessage(), e);
            return;
        }

        // Get printer type details from SNMP
        try {
            logger.debug("Fetching SNMP device type for printer: " + physicalPrinterId);

            String snmpDeviceType = PrinterSNMPUtils.getDeviceType(conn);
            if (StringUtils.isNotBlank(snmpDeviceType) &&
                    isValidSNMPPrinterDeviceType(snmpDeviceType)) {
                printerType = snmpDeviceType;
            }
        } catch (SocketTimeoutException e) {
            logger.debug("Network time out fetching SNMP device type for: " +
                    networkAddress + ". " + e.getMessage());
        } catch (Exception e) {
            logger.debug("Error fetching SNMP device type for: " +
                    networkAddress + ". " + e.getMessage(), e);
        }

        // Get printer serial from SNMP
        String snmpDeviceSerial = null;
        try {
            logger.debug("Fetching SNMP device serial number for: " + physicalPrinterId);

            snmpDeviceSerial = StringUtils.trimToNull(
                    PrinterSNMPUtils.getDeviceSerialNo(conn));
        } catch (SocketTimeoutException e) {
            logger.debug("Network time out fetching SNMP serial number for: " +
                    networkAddress + ". " + e.getMessage());
        } catch (Exception e) {
            logger.debug("Error fetching SNMP device serial for: " +
                    networkAddress + ". " + e.getMessage(), e);
        }

        // Update the physical printer details for this printer
        try {
            // Runs even when the SNMP lookups failed, passing the caller's printer type and a null
            // serial in that case.
            getPrinterManager().updatePhysicalPrinterDetailsTxn(
                    physicalPrinterId, printerType, snmpDeviceSerial);
        } catch (Exception e) {
            logger.error("Error occurred updated physical printer details for: " +
                            networkAddress + ". " + e.getMessage(), e);
        }

        // Get toner information
        try {
            logger.debug("Fetching SNMP toner data for printer: " + physicalPrinterId);

            TonerInformation ti = PrinterSNMPUtils.retrieveTonerInformation(conn);
            // Empty readings are not saved, so earlier stored toner data is kept.
            if (ti.hasTonerInfo()) {
                getPrinterManager().updatePrinterTonerInformationTxn(physicalPrinterId, ti);
            }

        } catch (SocketTimeoutException e) {
            logger.warn("Network time out retrieving SNMP toner information from: " +
                    networkAddress + " for printer: " + printerName +
                    ".  Ensure that SNMP is enabled on the printer" +
                    " and the routers/firewalls allow SNMP connections " +
                    "to the printer.");
        } catch (Exception e) {
            logger.error("Error fetching toner information over SNMP for: " +
                            networkAddress + " for printer: " + printerName +
                            ". Printer type: " + printerType + ". " +
                            e.getMessage(), e);
        }

        // Reached once the connection is open, since each stage above catches Exception; a close
        // failure is only logged at debug level.
        try {
            conn.closeConnection();
        } catch (Exception e) {
            logger.debug("Error closing SNMP connection to: " +
                    networkAddress + ". " + e.getMessage());
        }
    }

    /**
     * Rejects a type string that is under 5 characters after trimming or that begins with "HP
     * ETHERNET" in any case; anything else is accepted.
     */
    private boolean isValidSNMPPrinterDeviceType(String snmpDeviceType) {

        snmpDeviceType = StringUtils.trimToEmpty(snmpDeviceType);

        // Use length of 5 as a minimum.
        if (snmpDeviceType.length() < 5) {
            logger.debug("SNMP Device Type too short: " + snmpDeviceType);
            return false;
        }

        // Ignore the "HP ETHERNET" device type string.
        if (snmpDeviceType.toUpperCase().startsWith("HP ETHERNET")) {
            logger.debug("HP ETHERNET Type reported: " + snmpDeviceType);
            return false;
        }

        // If nothing invalid was found, assume this is a valid device type
        // to store.
        return true;
    }

    /**
     * Does nothing unless notifications are enabled. It collects non-template printers whose saved
     * toner data is recent enough and whose lowest level is at or below the threshold, then passes
     * that list to the notification manager.
     */
    public void sendLowTonerNotificationsIfRequired() {

        if (!getConfigManager().getBoolean("notify.toner-level.enable")) {
            return;
        }

        logger.debug("Determining printers with low toner in order to send low-toner email.");

        PrinterFilter filter = new PrinterFilter();
        filter.setDeviceTypeStr("PRINTER");
        filter.setIncludeTemplate(false);
        List<Printer> printers = getPrinterManager().findPrinters(filter, null, false, -1, -1);

        // At least 1 day: a setting of 0 becomes 1, so toner data older than 24 hours is ignored.
        int tonerMaxAgeDays = Math.max(1, getConfigManager().getInteger("notify.toner-level.max-age-days"));
        Date oldestUpdateDate = new Date(System.currentTimeMillis() - (tonerMaxAgeDays * 86400000L));
        double lowTonerLevel = getConfigManager().getDouble("notify.toner-level.low-level");

        List<Printer> lowTonerPrinters = new ArrayList<Printer>();
        for (Printer printer : printers) {
            if (printer.isTemplatePrinter() || printer.isExternalDevice()) continue;
            TonerInformation ti = printer.getTonerInfo();
            if (!ti.hasTonerInfo()) {
                logger.debug("No toner level data for printer: " + printer.getDisplayName());
                continue;
            }
            if (ti.getLastUpdated().before(oldestUpdateDate)) {
                logger.debug("Toner level data too old for printer: " + printer.getDisplayName() +
                        ", last updated: " + ti.getLastUpdated());
                continue;
            }
            // A level equal to the threshold counts as low; only strictly higher levels are
            // skipped.
            if (ti.getLowestTonerValue() > lowTonerLevel) {
                continue;
            }
            lowTonerPrinters.add(printer);
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Printers with low toner (below: " + Formatter.formatPercentage(lowTonerLevel, 1, null) +
                    "): " + lowTonerPrinters);
        }

        // Even an empty list is passed on; the sent time is stored and each printer saved only
        // when the notification manager returns true.
        if (getAdminNotificationManager().sendLowTonerNotification(lowTonerPrinters)) {
            logger.debug("Toner notification sent, setting last sent date");
            Date now = new Date();
            for (Printer lowTonerPrinter : lowTonerPrinters) {
                lowTonerPrinter.getAttributes().setDate("toner.low-notify-sent-time", now);
                getPrinterManager().savePrinter(lowTonerPrinter);
            }
        }
    }

    public final PrinterManager getPrinterManager() {
        return _printerManager;
    }

    public final void setPrinterManager(PrinterManager printerManager) {
        this._printerManager = printerManager;
    }

    public ConfigManager getConfigManager() {
        return _configManager;
    }

    public void setConfigManager(ConfigManager configManager) {
        _configManager = configManager;
    }

    public final AdminNotificationManager getAdminNotificationManager() {
        return _adminNotificationManager;
    }

    public final void setAdminNotificationManager(AdminNotificationManager adminNotificationManager) {
        _adminNotificationManager = adminNotificationManager;
    }
}
