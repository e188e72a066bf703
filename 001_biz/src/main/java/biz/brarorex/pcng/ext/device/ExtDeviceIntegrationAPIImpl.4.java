package biz.brarorex.pcng.ext.device;
import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.AccountTransactionType;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.service.CreditSourceManager;
import biz.brarorex.pcng.service.CreditUtilities;
import biz.brarorex.pcng.service.DeviceCoordinator;
import biz.brarorex.pcng.service.Events;
import biz.brarorex.pcng.service.ExtDeviceIntegrationAPIOperations;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.service.ServiceLocks;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.util.IdGenerator;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.ThreadDetails;
import com.google.common.base.Preconditions;
import com.papercut.server.lang.ext.device.AvailableCreditAndBalance;
import com.papercut.server.lang.ext.device.CopyJobDetails;
import com.papercut.server.lang.ext.device.DeviceDefinition;
import com.papercut.server.lang.ext.device.DevicePriceLine;
import com.papercut.server.lang.ext.device.ExtDeviceAPI;
import com.papercut.server.lang.ext.device.ExtDeviceFunction;
import com.papercut.server.lang.ext.device.ExtDeviceType;
import com.papercut.server.lang.ext.device.ValueLoaderTransactionDetails;
import com.papercut.server.lang.service.ServiceException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;

/**
 * Spring service behind the external device API. It covers copier escrow, value loading and credit
 * adjustment, and device creation and registration.
 */
@Service("extDeviceIntegrationAPI")
public class ExtDeviceIntegrationAPIImpl implements ExtDeviceIntegrationAPI, ApplicationContextAware {

    private static final Logger logger = LoggerFactory.getLogger(ExtDeviceIntegrationAPIImpl.class);

    private PrinterManager printerManager;
    private ExtDeviceManager extDeviceManager;
    private AccountManager accountManager;
    private UserManager userManager;
    private CreditUtilities creditUtilities;
    private ApplicationEventPublisher applicationEventPublisher;
    private DeviceCoordinator deviceCoordinator;
    private CreditSourceManager creditSourceManager;
    private ExtDeviceIntegrationAPIOperations extDeviceIntegrationAPIOperations;

    /**
     * Pending escrow transactions keyed by ID. Lookups also synchronize on this map.
     */
    private final Map<String, EscrowTransactionDetailsImpl> _pendingEscrowTxns =
            new ConcurrentHashMap<>();

    /**
     * Plain HashMaps: every access to either map must hold the _pendingAddValueTxns monitor.
     */
    private final HashMap<String, ValueLoaderTransactionDetailsImpl> _pendingAddValueTxns = new HashMap<>();
    private final HashMap<Long, ValueLoaderTransactionDetailsImpl> _deviceAddValueTxnMap = new HashMap<>();

    private final IdGenerator _valueLoaderTxnIdGenerator = new IdGenerator("yyMMddHH", 4);

    @Override
    public void completeCopierEscrowTransaction(String escrowTransactionId, double cost, @Nullable String comment, @Nullable Boolean invoiced, int[] priceLinePageCounts) {

        EscrowTransactionDetailsImpl details;
        // The lock covers only the lookup, and the details are used after it is released. An
        // unknown ID throws here, while cancelEscrowTransaction only logs and returns for the same
        // case.
        synchronized (_pendingEscrowTxns) {
            details = _pendingEscrowTxns.get(escrowTransactionId);
            if (details == null) {
                throw new ServiceException("Unknown escrow transaction id: " + escrowTransactionId);
            }
        }
        Printer p = extDeviceIntegrationAPIOperations.getPrinterForDeviceId(details.getDeviceId());
        List<DevicePriceLine> lineCosts = extDeviceManager.getExtDevicePriceLines(details.getDeviceId());
        boolean priceLineDebug = p.getAttributes().getBoolean("ext-device.price-line-debug", false);
        String documentName = null;

        if (priceLineDebug) {
            StringBuilder s = new StringBuilder(100);
            for (int i = 0; i < priceLinePageCounts.length; i++) {
                if (priceLinePageCounts[i] > 0) {
                    if (!s.isEmpty()) {
                        s.append(", ");
                    }
                    s.append("Line ").append(i + 1).append(": ").append(priceLinePageCounts[i]);
                }
            }
            // A page-count array of {0, 5, 2} gives "[copying] - Line 2: 5, Line 3: 2". Zero
            // counts are left out, and line numbers are 1-based. When debug is off, documentName
            // stays null.
            documentName = "[copying] - " + s;
        }

        List<CopyJobDetails> copyJobDetails = new ArrayList<>();

        for (int i = 0; i < priceLinePageCounts.length; i++) {
            if (priceLinePageCounts[i] > 0) {
                DevicePriceLine line;

                // This is the same as i >= lineCosts.size(). Counts past the configured price
                // lines still become separate copy jobs, using a default line built from the
                // index. With no lines configured, every non-zero count takes this path.
                if (i > lineCosts.size() - 1) {
                    logger.warn("Missing device price line configurations. Have {} need {} Using defaults.", lineCosts.size(), priceLinePageCounts.length);
                    //Set dummy configuration to split up job
                    line = new DevicePriceLine(i, Locale.getDefault());
                } else {
                    line = lineCosts.get(i);
                }
                copyJobDetails.add(
                        new CopyJobDetails(
                                line.getPaperSize().getName(),
                                line.isGrayScale(),
                                line.isDuplex(),
                                priceLinePageCounts[i]));
            }
        }

        completeEscrowTransactionInternal(escrowTransactionId, documentName, cost, comment, invoiced, copyJobDetails);
    }

    @Override
    public void cancelEscrowTransaction(String escrowTransactionId) {
        EscrowTransactionDetailsImpl details;
        synchronized (_pendingEscrowTxns) {
            details = _pendingEscrowTxns.get(escrowTransactionId);
            if (details == null) {
                logger.debug("Unable to cancel copier transaction, unknown txnId: {}", escrowTransactionId);
                return;
            }
        }
        logger.debug("Cancelling copier transaction: {}", details);
        // Cancelling runs through the same completion path, with a cost of -1 and no copy jobs.
        completeEscrowTransactionInternal(escrowTransactionId, "", -1, "", null, new ArrayList<>(0));
    }

    @Override
    public AddCreditToUserDetails beginAddCreditToUser(long deviceId, String userName) {

        // A blank name throws. Every other failure is reported through the status in the returned
        // details, with a balance of 0.
        if (StringUtils.isBlank(userName)) {
            throw new IllegalArgumentException("Username cannot be blank");
        }

        ExtDeviceDefinition deviceDef = extDeviceIntegrationAPIOperations.getExtDeviceDefinition(deviceId);
        if (deviceDef == null) {
            return new AddCreditToUserDetails(
                    "OTHER",
                    "No device exists with ID: " + deviceId,
                    0);
        }

        if (!deviceDef.getFunctions().contains(ExtDeviceFunction.VALUE_LOADER)) {
            return new AddCreditToUserDetails(
                    "OTHER",
                    "Device does not support value loading.",
                    0);
        }

        User u = userManager.getUser(userName);
        if (u == null) {
            return new AddCreditToUserDetails(
                    "NO_USER",
                    "The user does not exist: " + userName,
                    0);
        }

        AvailableCreditAndBalance c = getAvailableCreditAndBalance(deviceId, userName, null);

        return new AddCreditToUserDetails("SUCCESS", "", c.getBalance());
    }

    @Override
    public boolean addCreditToUser(long deviceId, String userName, double valueAdded, String comment) {
        return addCreditToUserInternal(
                deviceId,
                userName,
                valueAdded,
                null,
                comment
        );
    }

    @Override
    public boolean addCreditToUser(long deviceId, String userName, List<DenominationDetails> denominations, @Nullable String comment) {
        return addCreditToUserInternal(
                deviceId,
                userName,
                0,
                denominations,
                comment
        );
    }

    private void logAddCreditError(String userName, double valueAdded, @Nullable List<DenominationDetails> denominations, @Nullable String comment, String errorReason) {

        StringBuilder sb = new StringBuilder();

        sb.append("Problem occurred adding credit to user. Error: ").append(errorReason);

        sb.append(" User: ").append(userName);
        if (denominations != null) {
            sb.append(" Denominations: ").append(denominations);
        } else {
            sb.append(" Value: ").append(valueAdded);
        }
        if (StringUtils.isNotBlank(comment)) {
            sb.append(" Comment: ").append(comment);
        }

        if (StringUtils.isNotBlank(comment)) {
            sb.append(" Error: ").append(valueAdded);
        }

        logger.error(sb.toString());
    }

    private boolean addCreditToUserInternal(long deviceId, String userName, double valueAddedIn, @Nullable List<DenominationDetails> denominations, @Nullable String commentIn) {
        if (StringUtils.isBlank(userName)) {
            logAddCreditError(userName, valueAddedIn, denominations, commentIn, "Blank username.");
            return false;
        }

        Printer device = printerManager.getPrinterById(deviceId);
        if (device == null) {
            logAddCreditError(userName, valueAddedIn, denominations, commentIn, "No device exists with ID: " + deviceId);
            return false;
        }
        if (!device.getExtDeviceFunctions().contains(ExtDeviceFunction.VALUE_LOADER)) {
            logAddCreditError(userName, valueAddedIn, denominations, commentIn, "Device does not support value loading: " + device.getDisplayName());
            return false;
        }

        String denomText = null;
        final double valueAdded;

        if (denominations != null) {
            // Merging must happen before the text and total are built, so both see the combined
            // counts.
            denominations = normaliseDenominations(denominations);
            denomText = getPaymentDenominationLogText(denominations);
            valueAdded = calculateTotalAmount(denominations);
        } else {
            valueAdded = valueAddedIn;
        }

        // Zero is checked before the negative test and before the user lookup, so a zero amount
        // returns true even when the user does not exist. The comparison goes through
        // creditUtilities rather than a plain == on the double.
        if (creditUtilities.compareBalance(valueAdded, 0) == 0) {
            logger.debug("Attempting to add zero credit to user: {} for device: {}", userName, device.getDisplayName());
            return true;
        }

        if (valueAdded < 0) {
            // The log gets the caller's value, which is 0 for denomination calls. Those calls log
            // the denomination list instead.
            logAddCreditError(userName, valueAddedIn, denominations, commentIn, "Value added is negative.");
            return false;
        }

        StringBuilder finalComment = new StringBuilder();

        // The final comment is the denomination text, then ". ", then the trimmed caller comment.
        // Either part may be missing, and a comment that is only whitespace is dropped.
        if (denomText != null) {
            finalComment.append(denomText);
        }

        commentIn = StringUtils.trimToNull(commentIn);
        if (commentIn != null) {
            if (!finalComment.isEmpty()) {
                finalComment.append(". ");
            }
            finalComment.append(commentIn);
        }

        User u = userManager.getUser(userName);
        if (u == null) {
            logAddCreditError(userName, valueAddedIn, denominations, commentIn, "The user does not exist: " + userName);
            return false;
        }

        final Account paymentsAccount = accountManager.getUserAccount(u, accountManager.getUserAccountTypeForOtherPayments());
        Preconditions.checkState(paymentsAccount != null, "Account to charge not specified for adjustment: deviceId=%s, userName=%s", deviceId, userName);
        creditSourceManager.adjustBalanceForExtDevice(paymentsAccount, valueAdded, AccountTransactionType.VALUE_LOADER, finalComment.toString(), device);

        return true;
    }

    @Override
    public GeneralResponse adjustUserCredit(long deviceId, String userName, double adjustment, String comment) {

        if (StringUtils.isBlank(userName)) {
            throw new IllegalArgumentException("Username cannot be blank");
        }

        ExtDeviceDefinition deviceDef = extDeviceIntegrationAPIOperations.getExtDeviceDefinition(deviceId);
        if (deviceDef == null) {
            return new GeneralResponse(
                    "OTHER",
                    "No device exists with ID: " + deviceId);
        }

        User u = userManager.getUser(userName);
        if (u == null) {
            return new GeneralResponse(
                    "NO_USER",
                    "The user does not exist: " + userName);
        }

        // Unlike addCreditToUser, adjustments may be zero or negative. A blank comment is replaced
        // so the transaction always names the device.
        if (StringUtils.isBlank(comment)) {
            comment = "Adjustment from: " + deviceDef.getDisplayName();
        }

        Printer d = printerManager.getPrinterById(deviceId);
        final Account paymentsAccount = accountManager.getUserAccount(u, accountManager.getUserAccountTypeForOtherPayments());
        Preconditions.checkState(paymentsAccount != null, "Account to charge not specified for adjustment: deviceId=%s, userName=%s", deviceId, userName);
        creditSourceManager.adjustBalanceForExtDevice(paymentsAccount, adjustment, AccountTransactionType.ADJUST, comment, d);

        return new GeneralResponse("SUCCESS", "");
    }

    private List<DenominationDetails> normaliseDenominations(@Nullable List<DenominationDetails> denominations) {
        // Lists of zero or one entry come back unchanged, so their non-positive counts are not
        // removed here. calculateTotalAmount and getPaymentDenominationLogText skip those entries
        // themselves.
        if (denominations == null || denominations.size() <= 1) {
            return denominations;
        } else {
            Map<String, DenominationDetails> combined = new HashMap<>();

            for (DenominationDetails denom : denominations) {
                if (denom.getCount() <= 0) {
                    continue;
                }
                // Entries with the same type and value are merged by adding their counts. For
                // example, COIN-1.0 x2 and COIN-1.0 x3 become one COIN-1.0 x5. A null type gives
                // the key "null-<value>", so typeless entries with the same value also merge.
                String key = denom.getDenominationType() + "-" + denom.getDenominationValue();
                combined.merge(key, denom, (a, b) -> a.addCount(b.getCount()));
            }
            List<DenominationDetails> res = new ArrayList<>(combined.values());
            res.sort(DenominationDetails.DEFAULT_COMPARATOR);
            return res;
        }
    }

    private @Nullable String getPaymentDenominationLogText(List<DenominationDetails> denominations) {

        String logText = null;
        // A single entry with no type is a plain amount with nothing to itemise, so no text is
        // produced.
        if (denominations.size() == 1 && denominations.getFirst().getDenominationType() == null) {
            return null;
        } else {
            List<String> denomStrings = new ArrayList<>(denominations.size());
            for (DenominationDetails denom : denominations) {
                if (denom.getCount() <= 0) {
                    continue;
                }
                if (denom.getDenominationValue() <= 0) {
                    continue;
                }
                StringBuilder denomString = new StringBuilder();
                // The "N x " prefix is shown for typed entries, or when more than one is counted.
                // For example, one typeless 5.0 gives just the formatted 5.0, while two give "2 x
                // " and the formatted 5.0.
                if (denom.getDenominationType() != null || denom.getCount() > 1) {
                    denomString.append(denom.getCount()).append(" x ");
                }
                denomString.append(formatBalance(denom.getDenominationValue()));
                if (denom.getDenominationType() != null) {
                    denomString.append(" ").append(Messages.getString(this.getClass(), denom.getDenominationType().name()));
                }
                denomStrings.add(denomString.toString());
            }
            // If every entry was skipped, this returns null, so the transaction comment gets no
            // denomination part.
            if (!denomStrings.isEmpty()) {
                logText = StringUtils.join(denomStrings.iterator(), ", ");
            }
        }
        return logText;
    }

    private double calculateTotalAmount(List<DenominationDetails> denominations) {
        double totalAmount = 0;
        for (DenominationDetails dd : denominations) {
            if (dd.getCount() <= 0) {
                continue;
            }
            if (dd.getDenominationValue() <= 0) {
                continue;
            }
            // Entries with a non-positive count or value add nothing, so bad entries cannot lower
            // the total.
            totalAmount += dd.getTotalCost();
        }
        return totalAmount;
    }

    @Override
    public ValueLoaderTransactionDetails beginValueLoaderTransaction(long deviceId, String userNameIn) {

        AddCreditToUserDetails acd = beginAddCreditToUser(deviceId, userNameIn);
        if (!acd.isSuccess()) {
            return new ValueLoaderTransactionDetailsImpl(acd.getStatusMessage());
        }

        String txnIdStr = _valueLoaderTxnIdGenerator.nextId();
        ValueLoaderTransactionDetailsImpl details = new ValueLoaderTransactionDetailsImpl(
                txnIdStr,
                deviceId,
                userNameIn,
                acd.getUserBalance());

        // Both maps are changed under this one lock so they stay in step. The device map keeps one
        // entry per device, so a later begin on the same device replaces the earlier entry there.
        synchronized (_pendingAddValueTxns) {
            _pendingAddValueTxns.put(details.getTransactionId(), details);
            _deviceAddValueTxnMap.put(deviceId, details);
        }

        logger.debug("Starting add value transaction: {}", details);
        return details;
    }

    @Override
    public void completeValueLoaderTransaction(String addValueTransactionId, long deviceId, double valueAdded) {
        ValueLoaderTransactionDetailsImpl details;
        synchronized (_pendingAddValueTxns) {
            details = _pendingAddValueTxns.get(addValueTransactionId);
            if (details == null) {
                throw new ServiceException("Cannot complete add value transaction. ID: " + addValueTransactionId);
            }

            // The entry is removed before any credit is added, so an ID can be completed only
            // once. If adding the credit then fails, a retry with the same ID throws "Cannot
            // complete" instead of adding the credit twice.
            _pendingAddValueTxns.remove(addValueTransactionId);
            _deviceAddValueTxnMap.remove(details.getDeviceId());
        }

        String comment = Messages.getString(this.getClass(), "ExtDeviceIntegrationAPI.value-loader-txn-id", details.getTransactionId());

        // The stored device ID from begin is used for the credit.
        if (!addCreditToUserInternal(details.getDeviceId(), details.getUserName(), valueAdded, null, comment)) {
            throw new ServiceException("Unable to add credit to user.");
        }
    }

    @Override
    public Printer createDeviceFromWebInterface(final String deviceName, final String hostName, final String location, final String deviceType, final Set<ExtDeviceFunction> extDeviceFunctions) {
        return createDevice(deviceName, hostName, location, deviceType, extDeviceFunctions, false);
    }

    @Override
    public Printer createStagedDevice(final String deviceName, final String hostName, final String location, final String deviceType, final Set<ExtDeviceFunction> extDeviceFunctions) {
        return createDevice(deviceName, hostName, location, deviceType, extDeviceFunctions, true);
    }

    private Printer createDevice(final String deviceName, final String hostName, final String location, final String deviceType, final Set<ExtDeviceFunction> extDeviceFunctions, final boolean deviceStaged) {

        // Check for dups before locking.
        Printer pTest = printerManager.findDevice(deviceName);
        if (pTest != null) {
            throw new ServiceException("Attempted to create a duplicate device with name: " + deviceName);
        }

        return ServiceLocks.runWithLock(ServiceLocks.LockType.CreatePrinter, Printer.makeDisplayName("device", deviceName), () -> {
            printerManager.createExtDeviceIfRequired("device", deviceName, location, deviceType, extDeviceFunctions);
            // The device is looked up again inside the lock, because createExtDeviceIfRequired
            // does not return it.
            Printer p = printerManager.findDevice(deviceName);
            Preconditions.checkState(p != null, "Target printer not found: %s", deviceName);
            p.getAttributes().setString("ext-device.hostname", hostName);

            ExtDeviceType type = extDeviceIntegrationAPIOperations.getExistingDeviceType(deviceType);
            // For these two device types, the high-security port flag is "Y" only when the server
            // has that SSL port set above 0.
            if( type.getType().equals("EXT_KONICA_MINOLTA_3") || type.getType().equals("EXT_KONICA_MINOLTA_4")) {
                p.getAttributes().setString("ext-device.use-high-security-port", (ServerConfig.getInstance().getServerHighSecuritySslPort() > 0) ? "Y" : "N");
            }

            p.getAttributes().setBoolean("ext-device.staged-device.staged", deviceStaged);

            // Only types that represent a printer or MFP get a physical identifier and a
            // registration event.
            if (type.isRepresentsPrinterOrMFP()) {
                setPhysicalIdentifier(p, hostName);
                applicationEventPublisher.publishEvent(Events.PrinterRegistration.of(p));
            }
            return p;
        });
    }

    private void setPhysicalIdentifier(Printer p, String hostName) {
        if (StringUtils.isNotBlank(hostName)) {
            p.setPhysicalPrinterId("net://" + hostName);
            logger.debug("Setting physical identifier: {}", p.getPhysicalPrinterId());
        } else {
            p.setPhysicalPrinterId("");
        }
    }

    @Override
    public String getPhysicalIdentifier(long deviceId) {
        return extDeviceIntegrationAPIOperations.getPrinterForDeviceId(deviceId).getPhysicalPrinterId();
    }

    @Override
    public void vendorIntegrationAvailable(String vendorId) {
        deviceCoordinator.vendorIntegrationAvailable(vendorId);
    }

    @Override
    public ExtDeviceAPI.RegisterDeviceResponse registerDevice(final String uniqueName, final String deviceTypeIn, final Set<ExtDeviceFunction> defaultFunctions) {
        // The host name is the remote address stored for the current RPC call on this thread.
        String hostname = (String) ThreadDetails.getValue("RPC_REMOTE_ADDRESS");
        logger.debug("Registering device name: {}, Type: {}, Hostname: {}", uniqueName, deviceTypeIn, hostname);
        return deviceCoordinator.registerDevice(uniqueName, deviceTypeIn, defaultFunctions, hostname, null);
    }

    @Override
    public List<String> getRegisteredDevicesOfType(final String deviceType, final boolean allServers) {
        List<String> devNames = new ArrayList<>();
        ExtDeviceType type = ExtDeviceTypes.getType(deviceType);
        // An unknown type name gives an empty list rather than an error.
        if (type == null) {
            return devNames;
        }
        ServerConfig sc = ServerConfig.getInstance();
        // On the primary server the UUID is null, and trimToNull turns a blank site UUID into
        // null. So without allServers, the primary matches devices with no site server, and other
        // servers match only their own UUID.
        final String serverUuid = sc.getServerType().isPrimary() ? null : sc.getServerUuid();

        devNames = extDeviceManager
                .getExtDeviceDefinitions(null)
                .stream()
                .filter(deviceDef -> deviceDef.getDeviceType() == type)
                .filter(deviceDef -> allServers || StringUtils.equals(serverUuid, StringUtils.trimToNull(deviceDef.getSiteServerUuid())))
                .map(DeviceDefinition::getUniqueName)
                .collect(Collectors.toList());
        return devNames;
    }

    @Override
    public ExtDeviceType getRegisteredDeviceType(String name) {
        ExtDeviceDefinition def = extDeviceManager.getExtDeviceDefinition(name);
        // An unknown name returns null.
        if (def == null) {
            return null;
        }
        return def.getDeviceType();
    }

    @Nullable
    @Override
    public ExtDeviceType getRegisteredDeviceType(long deviceId) {
        return extDeviceIntegrationAPIOperations.getRegisteredDeviceType(deviceId);
    }
}
