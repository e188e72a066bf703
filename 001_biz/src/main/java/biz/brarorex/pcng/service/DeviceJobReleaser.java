/*
 * Decides whether held print jobs may be released at a device and, if every check passes, hands
 * them to ReleaseStationManager for release. releaseHeldPrintEvents runs its checks in a fixed
 * order: account selection, device release scripts, credit, then device error state. The first
 * check that fails returns a ReleaseResponse with a count of 0 and an error type. The error-state
 * check refreshes live status through the monitor, reads the status cache, and keeps only the
 * states on the device's block list or the default list. getDevicePrinterStatus uses the same
 * filtering and mapping but does not refresh the cache.
 */
package biz.brarorex.pcng.service;

import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterStatusEnum;
import biz.brarorex.pcng.domain.release.HeldPrintEvent;
import biz.brarorex.pcng.domain.release.ReleaseResponse;
import biz.brarorex.pcng.ext.device.ExtDeviceReleaseScriptManager;
import biz.brarorex.pcng.persistence.PrinterDAO;
import biz.brarorex.pcng.scripting.ScriptUtils;
import biz.brarorex.pcng.server.SecurityConfig;
import biz.brarorex.pcng.service.printerstatus.RealTimePrinterStatusCache;
import biz.brarorex.pcng.service.printerstatus.RealTimePrinterStatusMonitor;

import com.google.common.base.Enums;
import com.google.common.collect.ImmutableSet;
import com.papercut.server.lang.PrinterInterface.ReleaseOnErrorMode;
import com.papercut.server.lang.ext.device.JobReleaseResponse;
import com.papercut.server.snmp.PrinterSNMPStatusUtils.PrinterErrorState;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class DeviceJobReleaser {

    private static final Logger logger = LoggerFactory.getLogger(DeviceJobReleaser.class);

    /**
     * Used when a device's block list is empty or is exactly ["DEFAULT"]. inputTrayEmpty, lowPaper
     * and noToner are not listed here, so createPrinterStatus reaches those branches only when a
     * device's own list names them.
     */
    static final PrinterErrorState[] DEFAULT_DISALLOWED_RELEASE_ERRORS = {
            PrinterErrorState.doorOpen,
            PrinterErrorState.jammed,
            PrinterErrorState.noPaper,
            PrinterErrorState.offline,
            PrinterErrorState.outputFull,
            PrinterErrorState.markerSupplyMissing,
            PrinterErrorState.inputTrayMissing,
            PrinterErrorState.outputTrayMissing
    };

    private final ReleaseStationManager releaseStationManager;
    private final RealTimePrinterStatusCache realTimePrinterStatusCache;
    private final RealTimePrinterStatusMonitor realTimePrinterMonitor;
    private final PrinterDAO printerDAO;
    private final ApplicationLogManager applicationLogManager;
    private final ConfigManager configManager;
    private final ExtDeviceReleaseScriptManager extDeviceReleaseScriptManager;

    @Autowired
    public DeviceJobReleaser(ReleaseStationManager releaseStationManager, RealTimePrinterStatusCache realTimePrinterStatusCache, RealTimePrinterStatusMonitor realTimePrinterMonitor, PrinterDAO printerDAO, ApplicationLogManager applicationLogManager, ConfigManager configManager, ExtDeviceReleaseScriptManager extDeviceReleaseScriptManager) {
        this.releaseStationManager = releaseStationManager;
        this.realTimePrinterStatusCache = realTimePrinterStatusCache;
        this.realTimePrinterMonitor = realTimePrinterMonitor;
        this.printerDAO = printerDAO;
        this.applicationLogManager = applicationLogManager;
        this.configManager = configManager;
        this.extDeviceReleaseScriptManager = extDeviceReleaseScriptManager;
    }

    /**
     * Wraps the single id in a one-element list, so the same checks and release path apply as for
     * a batch.
     */
    @Transactional
    public ReleaseResponse releaseHeldPrintEvent(long deviceId, String eventId, @Nullable String userToCharge, @Nullable List<String> requestedTargetQueues) {
        return releaseHeldPrintEvents(deviceId, Collections.singletonList(eventId), userToCharge, requestedTargetQueues);
    }

    /**
     * The checks run in this order: account selection before the device is loaded, then scripts,
     * then credit. A batch rejected by a script therefore never reaches the credit check. A null
     * device ends in NoPotentialRedirectQueues only if the earlier checks have not already
     * returned.
     */
    @Transactional
    public ReleaseResponse releaseHeldPrintEvents(long deviceId, List<String> eventIds, @Nullable String userToCharge, @Nullable List<String> requestedTargetQueues) {

        if (releaseStationManager.isAccountSelectionRequired(eventIds)) {
            return new ReleaseResponse(0, ReleaseResponse.ErrorType.AccountSelectionRequired);
        }
        Printer device = printerDAO.findById(deviceId);
        if (isScriptingBlockingRelease(device, eventIds, userToCharge)) {
            return new ReleaseResponse(0, ReleaseResponse.ErrorType.FilterRestriction);
        }
        if (!releaseStationManager.hasEnoughCreditToRelease(eventIds, userToCharge)) {
            return new ReleaseResponse(0, ReleaseResponse.ErrorType.NotEnoughCredit);
        }

        // orElseGet is lazy, so the release runs only when the device check returns no error
        // response.
        return getErrorResponseAndLogIfDeviceInError(device)
                .orElseGet(() -> releaseStationManager.releaseHeldPrintEvents(eventIds, userToCharge, requestedTargetQueues, false, blockReleaseOnPrintQueueError(device)));
    }

    /**
     * Runs the hooks event by event and stops at the first event a script blocks, so hooks for
     * later events in the list do not run. Event ids with no held event are skipped. Returns false
     * when scripting is off for the device or globally.
     */
    private boolean isScriptingBlockingRelease(@Nullable Printer device, List<String> eventIds, @Nullable String userToCharge) {
        if (ScriptUtils.isScriptingEnabled(device) && SecurityConfig.isPrintAndDeviceScriptEnabled()) {
            for ( String eventId : eventIds) {
                HeldPrintEvent heldPrintEvent = releaseStationManager.getHeldPrintEvent(eventId, false);
                if (heldPrintEvent != null) {
                    String username = getAssociatedUserIdAtRelease(userToCharge, heldPrintEvent);
                    // The hooks are initialised and run before the block flag is read, so the
                    // query below sees the outcome of this run for the same device and event.
                    this.initialiseAndRunDeviceReleaseHooks(heldPrintEvent, device.getId(), username);
                    boolean blockRelease = extDeviceReleaseScriptManager.isBlockedReleaseJob(device.getId(), eventId);
                    if (blockRelease) {
                        return true;
                    }
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Initialisation comes before the hooks run; both are keyed by the device id and the event id.
     */
    private void   initialiseAndRunDeviceReleaseHooks(HeldPrintEvent heldPrintEvent, long deviceId, String username) {
        extDeviceReleaseScriptManager.initialiseDeviceReleaseScripts(deviceId, heldPrintEvent.getEventID());
        extDeviceReleaseScriptManager.runDeviceReleaseScriptHooks(heldPrintEvent, deviceId, username);
    }

    /**
     * A null, empty or whitespace-only userToCharge falls back to the event's associated user. For
     * example, "  " gives getAssociatedUser().
     */
    private String getAssociatedUserIdAtRelease(@Nullable String userToCharge, HeldPrintEvent heldPrintEvent) {
        return StringUtils.isBlank(userToCharge) ? heldPrintEvent.getAssociatedUser() : userToCharge;
    }

    /**
     * A null device gives false, so the release is not told to block on queue errors.
     */
    private boolean blockReleaseOnPrintQueueError(@Nullable final Printer device) {
        return device != null && device.isBlockReleaseOnPrinterError();
    }

    /**
     * Returns empty, which allows the release, when the mode is not DISALLOW, when the network
     * address is blank (a warning is logged), or when no blocked error state is present. Only
     * DISALLOW mode triggers a live status check.
     */
    private Optional<ReleaseResponse> getErrorResponseAndLogIfDeviceInError(@Nullable final Printer device) {
        if (device == null) {
            return Optional.of(new ReleaseResponse(0, ReleaseResponse.ErrorType.NoPotentialRedirectQueues));
        } else if (device.getReleaseOnErrorMode() == ReleaseOnErrorMode.DISALLOW) {
            logger.debug("Release on error is not allowed on device: {}", device.getDisplayName());
            if (StringUtils.isBlank(device.getNetworkAddress())) {
                logger.warn("Device does not have a valid network address set, release on error setting ignored: {}", device);
            } else {
                // Ensure device I/O is up-to-date prior to its retrieval from the cache.
                realTimePrinterMonitor.monitorPrinter(device.getNetworkAddress(),
                        RealTimePrinterStatusMonitor.STATUS_CHECK_DURATION_ON_DEVICE_ACTIVITY,
                        device.getBlockReleaseOnErrorSnmpByteOrderMode(),
                        device.createSnmpConfig(configManager),
                        device.getBlockReleaseOnErrorPaperOutUsingTrays());

                // Read after monitorPrinter so the cached states reflect the refresh just
                // requested.
                Set<PrinterErrorState> printerErrorStates = getDeviceErrorState(device);
                if (!printerErrorStates.isEmpty()) {
                    // Only one status is reported, chosen by the priority order in
                    // createPrinterStatus.
                    PrinterStatusEnum printerStatus = createPrinterStatus(printerErrorStates);

                    applicationLogManager.logWarn(
                            getClass(),
                            "DeviceJobReleaser.target-device-in-error",
                            new String[]{
                                    device.getDisplayName(),
                                    StringUtils.join(printerErrorStates, ", ")
                            });

                    // The error info names just this device's id, together with the chosen status
                    // in its external form.
                    return Optional.of(new ReleaseResponse(
                            0,
                            ReleaseResponse.ErrorType.QueueInError,
                            new JobReleaseResponse.JobReleaseErrorInfo(ImmutableSet.of(device.getId()), printerStatus.toExternalStatus())
                    ));
                }
            }
        }
        return Optional.empty();
    }

    /**
     * Does not call the monitor, so the result reflects whatever the cache currently holds.
     * Returns OK when no blocked state is present. The device must be non-null because its address
     * and block list are read.
     */
    public PrinterStatusEnum getDevicePrinterStatus(final Printer device) {

        Set<PrinterErrorState> printerErrorStates = getDeviceErrorState(device);
        PrinterStatusEnum printerStatus = printerErrorStates.isEmpty() ? PrinterStatusEnum.OK : createPrinterStatus(printerErrorStates);

        logger.debug("Device '{}' has printer status of: {}",
                device.getDisplayName(),
                printerStatus
        );
        return printerStatus;
    }

    /**
     * The first match wins, in the order shown. For example, {offline, jammed} gives PAPER_JAM,
     * and inputTrayMissing maps to DOOR_OPEN. States with no branch, such as markerSupplyMissing
     * or outputTrayMissing alone, give ERROR, and so does an empty set.
     */
    private static PrinterStatusEnum createPrinterStatus(final Set<PrinterErrorState> printerErrorStates) {
        if (printerErrorStates.contains(PrinterErrorState.jammed)) {
            return PrinterStatusEnum.PAPER_JAM;
        }
        if (printerErrorStates.contains(PrinterErrorState.noPaper)) {
            return PrinterStatusEnum.PAPER_OUT;
        }
        if (printerErrorStates.contains(PrinterErrorState.inputTrayEmpty)) {
            return PrinterStatusEnum.PAPER_OUT;
        }
        if (printerErrorStates.contains(PrinterErrorState.lowPaper)) {
            return PrinterStatusEnum.PAPER_LOW;
        }
        if (printerErrorStates.contains(PrinterErrorState.outputFull)) {
            return PrinterStatusEnum.OUTPUT_BIN_FULL;
        }
        if (printerErrorStates.contains(PrinterErrorState.noToner)) {
            return PrinterStatusEnum.NO_TONER;
        }
        if (printerErrorStates.contains(PrinterErrorState.doorOpen)) {
            return PrinterStatusEnum.DOOR_OPEN;
        }
        if (printerErrorStates.contains(PrinterErrorState.inputTrayMissing)) {
            return PrinterStatusEnum.DOOR_OPEN;
        }
        if (printerErrorStates.contains(PrinterErrorState.offline)) {
            return PrinterStatusEnum.OFFLINE;
        }
        return PrinterStatusEnum.ERROR;
    }

    /**
     * Converts each listed name to a PrinterErrorState with Enums.getIfPresent and silently drops
     * names that match no constant. The result is the intersection with the cached states. For
     * example, the list ["jammed", "bogus"] with a cache of {jammed, lowPaper} gives {jammed}.
     */
    private Set<PrinterErrorState> getDeviceErrorState(final Printer device) {
        Set<PrinterErrorState> status = realTimePrinterStatusCache.getStatus(device.getNetworkAddress());
        logger.debug("Device '{}' error states: {}", device.getDisplayName(), status);

        return disallowReleaseOnErrorList(device)
                .stream()
                .map(snmpError -> Enums.getIfPresent(PrinterErrorState.class, snmpError).orNull())
                .filter(Objects::nonNull)
                .filter(status::contains)
                .collect(Collectors.toSet());
    }

    private List<String> disallowReleaseOnErrorList(final Printer device) {
        List<String> snmpErrorList = device.getBlockReleaseOnErrorList();

        // List equality is exact and case-sensitive. ["default"] or ["DEFAULT", "jammed"] is not
        // treated as the default list and is used as given.
        boolean shouldUseDefaultList = snmpErrorList.isEmpty() || snmpErrorList.equals(Collections.singletonList("DEFAULT"));
        if (shouldUseDefaultList) {
            return Stream.of(DEFAULT_DISALLOWED_RELEASE_ERRORS).map(Enum::name).collect(Collectors.toList());
        }
        logger.debug("Using overridden error list for job release: {}", snmpErrorList);
        return snmpErrorList;
    }

}
