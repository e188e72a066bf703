/*
 * Serves calls from external devices: it registers devices, credits or adjusts a user's
 * other-payments account, tracks two-step value loader transactions and prices single pages. A
 * value loader transaction starts in beginValueLoaderTransaction, which checks the user and device
 * through beginAddCreditToUser, issues an id and records the details in two maps.
 * completeValueLoaderTransaction takes the entry out of both maps and then credits the user
 * through addCreditToUserInternal. Both maps are guarded by the monitor of _pendingAddValueTxns.
 * Device creation from the web interface and device registration both run under the CreatePrinter
 * service lock for the device's display name, so two calls for the same name run one after the
 * other.
 */
package biz.brarorex.pcng.ext.device;
import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.AccountTransactionType;
import biz.brarorex.pcng.domain.ApplicationLogLevelEnum;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.printer.PaperSizeEnum;
import biz.brarorex.pcng.ext.device.ExtDeviceManager.ExtDeviceDefinition;
import biz.brarorex.pcng.service.ServiceLocks;
import biz.brarorex.pcng.service.impl.ServiceBase;
import biz.brarorex.pcng.service.impl.ServiceException;
import biz.brarorex.pcng.util.IdGenerator;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.ReentrantLockHelper;
import biz.brarorex.pcng.util.ThreadDetails;
import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ApplicationContextAware;

public class ExtDeviceIntegrationAPIImpl extends ServiceBase implements ExtDeviceIntegrationAPI, ApplicationContextAware
{
  private static final Log logger = LogFactory.getLog(ExtDeviceIntegrationAPIImpl.class);

  /* ######################################################################################
   * ### ATTRIBUTES
   * ###################################################################################### */

  private final Map<String, ValueLoaderTransactionDetailsImpl> _pendingAddValueTxns = new HashMap<String, ValueLoaderTransactionDetailsImpl>();
  /**
   * Maps a device id to the most recent pending transaction begun for it. A second begin for the
   * same device replaces this entry, but the earlier transaction stays in _pendingAddValueTxns
   * under its own id and can still be completed. Access it only while holding the
   * _pendingAddValueTxns monitor.
   */
  private final Map<Long, ValueLoaderTransactionDetailsImpl> _deviceAddValueTxnMap = new HashMap<Long, ValueLoaderTransactionDetailsImpl>();
  /**
   * Supplies the transaction ids used as keys of _pendingAddValueTxns.
   */
  private final IdGenerator _valueLoaderTxnIdGenerator = new IdGenerator("yyMMddHH", 4);

  /* ######################################################################################
   * ### IMPLEMENTATION
   * ###################################################################################### */

  private boolean addCreditToUserInternal(long deviceId, String userName, double valueAddedIn,
      List<DenominationDetails> denominations, String commentIn)
  {
    // Each failed check is logged through logAddCreditError and reported by returning false rather
    // than by throwing. Callers decide how to react; completeValueLoaderTransaction turns false
    // into a ServiceException.
    if (StringUtils.isBlank(userName))
    {
      logAddCreditError(userName, valueAddedIn, denominations, commentIn, "Blank username.");
      return false;
    }

    Printer device = getPrinterManager().getPrinterById(deviceId);
    if (device == null)
    {
      logAddCreditError(userName, valueAddedIn, denominations, commentIn, "No device exists with ID: " + deviceId);
      return false;
    }

    // Only a device that has the VALUE_LOADER function may credit users.
    if (!device.getExtDeviceFunctions().contains(ExtDeviceFunction.VALUE_LOADER))
    {
      // The device does not have the value loader function.
      logAddCreditError(userName, valueAddedIn, denominations, commentIn, "Device does not support value loading: " + device.getDisplayName());
      return false;
    }

    String denomText = null;
    double valueAdded;
    // When denominations are given, valueAddedIn is ignored and the total is rebuilt from the
    // merged entries. Only entries with a positive count and value add to it.
    if (denominations != null)
    {
      // User has specified coin/note count information
      denominations = normaliseDenominations(denominations);
      denomText = getPaymentDenominationLogText(denominations);
      valueAdded = calculateTotalAmount(denominations);
    }
    else
    {
      // Only total value added was specified
      valueAdded = valueAddedIn;
    }

    // Zero credit succeeds early, before the negative check and before the user lookup. So a zero
    // amount returns true even for a user name that does not exist.
    if (getCreditUtilities().compareBalance(valueAdded, 0) == 0)
    {
      if (logger.isDebugEnabled())
      {
        logger.debug("Attempting to add zero credit to user: " + userName + " for device: " + device.getDisplayName());
      }

      // Allow zero value added
      return true;
    }

    if (valueAdded < 0.0)
    {
      logAddCreditError(userName, valueAddedIn, denominations, commentIn, "Value added is negative.");
      return false;
    }

    // Joins the denomination text and the trimmed comment with ". ". For example, texts "A" and
    // "B" give "A. B", a comment alone gives just that comment, and neither gives an empty string.
    StringBuilder finalComment = new StringBuilder();
    if (denomText != null)
    {
      finalComment.append(denomText);
    }

    commentIn = StringUtils.trimToNull(commentIn);
    if (commentIn != null)
    {
      if (finalComment.length() > 0)
      {
        finalComment.append(". ");
      }

      finalComment.append(commentIn);
    }

    // The user is looked up only after the amount has passed its checks.
    User u = getUserManager().getUser(userName);
    if (u == null)
    {
      logAddCreditError(userName, valueAddedIn, denominations, commentIn, "The user does not exist: " + userName);
      return false;
    }

    // Credit always goes to the user's account for other payments. It is recorded as a
    // VALUE_LOADER transaction tied to the device.
    Account paymentsAccount = getAccountManager().getUserAccount(u, getAccountManager().getUserAccountTypeForOtherPayments());
    getAccountManager().adjustBalanceForExtDevice(paymentsAccount, valueAdded, AccountTransactionType.VALUE_LOADER, finalComment.toString(), device);

    return true;
  }

  /**
   * A blank user name throws, while a missing device or user is returned as an OTHER or NO_USER
   * response. The device is checked through its ext device definition and then fetched again as a
   * Printer for the balance change. No sign check is made, so the adjustment may lower the
   * balance. A blank comment is replaced by one that names the device.
   */
  public GeneralResponse adjustUserCredit(long deviceId, String userName, double adjustment, String comment)
  {
    if (StringUtils.isBlank(userName))
    {
      throw new IllegalArgumentException("Username cannot be blank");
    }

    ExtDeviceDefinition deviceDef = getExtDeviceDefinition(deviceId);
    if (deviceDef == null)
    {
      // Not valid for this device. No device config information found.
      return new GeneralResponse("OTHER", "No device exists with ID: " + deviceId);
    }

    User u = getUserManager().getUser(userName);
    if (u == null)
    {
      return new GeneralResponse("NO_USER", "The user does not exist: " + userName);
    }

    if (StringUtils.isBlank(comment))
    {
      comment = "Adjustment from: " + deviceDef.getDisplayName();
    }

    Printer device = getPrinterManager().getPrinterById(deviceId);
    Account paymentsAccount = getAccountManager().getUserAccount(u, getAccountManager().getUserAccountTypeForOtherPayments());
    getAccountManager().adjustBalanceForExtDevice(paymentsAccount, adjustment, AccountTransactionType.ADJUST, comment, device);

    return new GeneralResponse("SUCCESS", StringUtils.EMPTY);
  }

  /**
   * Merges entries that share a denomination type and value, drops entries with a count of zero or
   * less, and sorts the result. For example, two entries of the same type and value 1.0 with
   * counts 2 and 3 become one entry with count 5. Lists of zero or one entry are returned as
   * given, unfiltered. The result of addCount replaces the stored entry.
   */
  private List<DenominationDetails> normaliseDenominations(List<DenominationDetails> denominations)
  {
    if (denominations == null || denominations.size() <= 1)
    {
      return denominations;
    }

    Map<String, DenominationDetails> combined = new HashMap<String, DenominationDetails>();
    for (DenominationDetails denom : denominations)
    {
      if (denom.getCount() <= 0)
      {
        // Skip empty
        continue;
      }

      String key = denom.getDenominationType().name() + "-" + denom.getDenominationValue();
      DenominationDetails existing = combined.get(key);
      if (existing == null)
      {
        combined.put(key, denom);
      }
      else
      {
        combined.put(key, existing.addCount(denom.getCount()));
      }
    }

    List<DenominationDetails> res = new ArrayList<DenominationDetails>(combined.values());
    // Null entries sort last. Type names are compared in reverse, so types run in descending name
    // order, and within a type larger values come first.
    Collections.sort(res, new Comparator<DenominationDetails>()
    {
      public int compare(DenominationDetails o1, DenominationDetails o2)
      {
        if (o1 == o2)
        {
          return 0;
        }

        if (o1 == null)
        {
          return 1;
        }

        if (o2 == null)
        {
          return -1;
        }

        int cmp = o1.getDenominationType().name().compareTo(o2.getDenominationType().name());
        if (cmp != 0)
        {
          return -cmp;
        }

        if (o1.getDenominationValue() > o2.getDenominationValue())
        {
          return -1;
        }

        if (o1.getDenominationValue() < o2.getDenominationValue())
        {
          return 1;
        }

        return 0;
      }
    });

    return res;
  }

  /**
   * Returns null when the list is a single entry with no type, which stands for a plain total. It
   * also returns null when no entry has a positive count and value. Otherwise each kept entry
   * becomes an optional "count x " prefix, the formatted value and the localised type name, and
   * the parts are joined with ", ".
   */
  private String getPaymentDenominationLogText(List<DenominationDetails> denominations)

  {
    String logText = null;

    if (denominations.size() == 1 && denominations.get(0).getDenominationType() == null)
    {
      return null;
    }
    else
    {
      // Added note/coin details to the log
      List<String> denomStrings = new ArrayList<String>(denominations.size());
      for (DenominationDetails denom : denominations)
      {
        if (denom.getCount() <= 0 || denom.getDenominationValue() <= 0)
        {
          continue;
        }

        StringBuilder denomString = new StringBuilder();
        // The count prefix is shown for typed entries, and for untyped entries only when the count
        // is above one. So an untyped entry with count 1 shows only its value.
        if (denom.getDenominationType() != null || denom.getCount() > 1)
        {
          denomString.append(denom.getCount());
          denomString.append(" x ");
        }

        denomString.append(formatBalance(denom.getDenominationValue()));

        if (denom.getDenominationType() != null)
        {
          denomString.append(" ");
          denomString.append(Messages.getString(getClass(), denom.getDenominationType().name()));
        }

        denomStrings.add(denomString.toString());
      }

      if (denomStrings.size() > 0)
      {
        logText = StringUtils.join(denomStrings.iterator(), ", ");
      }
    }

    return logText;
  }

  /**
   * Adds getTotalCost of each entry with a positive count and value. An empty or all-skipped list
   * gives 0.0, which addCreditToUserInternal treats as an allowed zero credit.
   */
  private double calculateTotalAmount(List<DenominationDetails> denominations)

  {
    double totalAmount = 0.0;

    for (DenominationDetails dd : denominations)
    {
      if (dd.getCount() <= 0 || dd.getDenominationValue() <= 0)
      {
        continue;
      }

      totalAmount += dd.getTotalCost();
    }

    return totalAmount;
  }

  /**
   * On failure it returns details that carry only the status message, and nothing is recorded. On
   * success the new transaction is put in both maps inside one synchronized block, so readers
   * never see it in only one map.
   */
  public ValueLoaderTransactionDetails beginValueLoaderTransaction(long deviceId, String userNameIn)
  {
    AddCreditToUserDetails acd = beginAddCreditToUser(deviceId, userNameIn);

    if (!acd.isSuccess())
    {
      return new ValueLoaderTransactionDetailsImpl(acd.getStatusMessage());
    }

    String txnIdStr = _valueLoaderTxnIdGenerator.nextId();
    ValueLoaderTransactionDetailsImpl details = new ValueLoaderTransactionDetailsImpl(txnIdStr, deviceId, userNameIn, acd.getUserBalance());

    synchronized (_pendingAddValueTxns)
    {
      _pendingAddValueTxns.put(details.getTransactionId(), details);
      _deviceAddValueTxnMap.put(deviceId, details);
    }

    if (logger.isDebugEnabled())
    {
      logger.debug("Starting add value transaction: " + details);
    }

    return details;
  }

  public void completeValueLoaderTransaction(String addValueTransactionId, long deviceId, double valueAdded)

  {
    ValueLoaderTransactionDetailsImpl details;
    // The lookup and both removals happen under one lock, so an id can be completed only once. A
    // second call with the same id throws.
    synchronized (_pendingAddValueTxns)
    {
      details = _pendingAddValueTxns.get(addValueTransactionId);

      if (details == null)
      {
        throw new ServiceException("Cannot complete add value transaction. ID: " + addValueTransactionId);
      }

      _pendingAddValueTxns.remove(addValueTransactionId);
      // The device entry is removed only if it still points to this transaction. A newer
      // transaction begun for the same device stays findable through
      // getIncompleteAddValueTransaction.
      if (_deviceAddValueTxnMap.get(details.getDeviceId()) == details)
      {
        _deviceAddValueTxnMap.remove(details.getDeviceId());
      }
    }

    // The entry has already been removed at this point, so if crediting fails the same id cannot
    // be retried. The credit uses the device and user recorded at begin, and it passes null
    // denominations so that valueAdded is taken as the total.
    String comment = Messages.getString(getClass(), "ExtDeviceIntegrationAPI.value-loader-txn-id", details.getTransactionId());
    if (!addCreditToUserInternal(details.getDeviceId(), details.getUserName(), valueAdded, null, comment))
    {
      throw new ServiceException("Unable to add credit to user.");
    }
  }

  /**
   * The duplicate-name check runs before the lock is taken. The host name is always stored as the
   * ext-device.hostname attribute. The physical identifier and the toner update request apply only
   * to types that represent a printer or MFP.
   */
  public Printer createDeviceFromWebInterface(final String deviceName, final String hostName, final String location, final String deviceType,
      final Set<ExtDeviceFunction> extDeviceFunctions)
  {
    Printer pTest = getPrinterManager().getPrinter("device", deviceName);
    if (pTest != null)
    {
      throw new ServiceException("Attempted to create a duplicate device with name: " + deviceName);
    }

    final Printer newPrinter = ServiceLocks.runWithLock(ServiceLocks.LockType.CreatePrinter, Printer.makeDisplayName("device", deviceName),
        new ReentrantLockHelper.RunnableWithResult<Printer>()
        {
          public Printer run()
          {
            getPrinterManager().createExtDeviceIfRequired("device", deviceName, location, deviceType, extDeviceFunctions);
            Printer p = getPrinterManager().getPrinter("device", deviceName);
            p.getAttributes().setString("ext-device.hostname", hostName);

            ExtDeviceType type = getExtDeviceManager().getDeviceType(deviceType);

            if (type.isRepresentsPrinterOrMFP())
            {
              setPhysicalIdentifier(p, hostName);

              getPrinterTonerManager().requestTonerUpdateForPrinterRegistration(p);
            }

            return p;
          }
        });
    return newPrinter;
  }

  private void setPhysicalIdentifier(Printer p, String hostName)
  {
    if (StringUtils.isNotBlank(hostName))
    {
      p.setPhysicalPrinterId("net://" + hostName);
      logger.debug("Setting physical identifier: " + p.getPhysicalPrinterId());
    }
    else
    {
      p.setPhysicalPrinterId("");
    }
  }

  private void notifyDeviceRegistered(long deviceId, String ipAddress)
  {
    getExtDeviceStateManager().notifyDeviceRegistered(deviceId, ipAddress);
  }

  /**
   * Returns the identifier set by setPhysicalIdentifier when the device was created or registered.
   */
  @Override
  public String getPhysicalIdentifier(long deviceId)
  {
    return getPrinterForDeviceId(deviceId).getPhysicalPrinterId();
  }

  /**
   * Throws if integration is disabled. The device type is looked up by prefixing "EXT_" to the
   * given name, and an unknown type returns INVALID_TYPE without taking the lock. All later checks
   * run under the CreatePrinter lock, so two registrations of one name cannot both create a
   * device.
   */
  public RegisterDeviceResponse registerDevice(final String uniqueName, String deviceTypeIn, final String defaultFunctions)
  {
    if (!getConfigManager().getBoolean("ext-device.integration-enabled"))
    {
      throw new ServiceException("Cannot register device if device integration is not enabled on the server.");
    }

    ExtDeviceType type = getExtDeviceManager().getDeviceType("EXT_" + deviceTypeIn);
    if (type == null)
    {
      getApplicationLogManager().logRaw(StringUtils.EMPTY, ApplicationLogLevelEnum.ERROR,
          "Unable to register device: " + uniqueName + ". Device type is invalid.");
      logger.error("Unable to register device: " + uniqueName + ". Device type is invalid. Type: " + deviceTypeIn);

      return new RegisterDeviceResponse(false, -1, "INVALID_TYPE", "Invalid device type.");
    }
    if (logger.isDebugEnabled())
    {
      logger.debug("Registering device name: " + uniqueName + ", Type: " + deviceTypeIn);
    }

    final ExtDeviceType finalType = type;
    RegisterDeviceResponse r = ServiceLocks.runWithLock(ServiceLocks.LockType.CreatePrinter, Printer.makeDisplayName("device", uniqueName),
        new ReentrantLockHelper.RunnableWithResult<RegisterDeviceResponse>()
        {
          public RegisterDeviceResponse run()
          {
            long deviceId = -1l;

            String errorCode = StringUtils.EMPTY;
            String errorMessage = StringUtils.EMPTY;

            // An existing definition of the same type is re-registered. Its record is reused, and
            // its physical identifier and host name are refreshed from the caller's RPC remote
            // address. A definition of another type is rejected as DUPLICATE_NAME.
            ExtDeviceDefinition def = getExtDeviceManager().getExtDeviceDefinition(uniqueName);
            if (def != null)
            {
              if (!def.getDeviceType().equals(finalType))
              {
                errorCode = "DUPLICATE_NAME";
                errorMessage = "Another device with the name '" + uniqueName
                    + "' already exists. Please delete the other device or choose an alternate device name.";
              }
              else
              {
                // An existing device that exceeds the licensed count is refused even though it is
                // already defined.
                if (getExtDeviceManager().getDeviceStatus(def.getDeviceId()).isNotLicensed())
                {
                  errorCode = "NOT_LICENSED";
                  errorMessage = "The device '" + uniqueName + "' is not licensed for use because the number of '" + finalType.getDisplayName()
                      + "' devices exceeds the licensed amount. "
                      + "Please delete unneeded devices or purchase additional '" + finalType.getDisplayName()
                      + "' licenses.";
                }
                else
                {
                  deviceId = def.getDeviceId();

                  if (finalType.isRepresentsPrinterOrMFP())
                  {
                    Printer p = getPrinterForDeviceId(deviceId);

                    setPhysicalIdentifier(p, (String) ThreadDetails.getValue("RPC_REMOTE_ADDRESS"));
                    p.getAttributes().setString("ext-device.hostname", (String) ThreadDetails.getValue("RPC_REMOTE_ADDRESS"));

                    getPrinterTonerManager().requestTonerUpdateForPrinterRegistration(p);
                  }

                  notifyDeviceRegistered(deviceId, (String) ThreadDetails.getValue("RPC_REMOTE_ADDRESS"));
                }
              }
            }
            else if (!finalType.isManagedExternally())
            {
              errorCode = "OTHER";
              errorMessage = "Cannot register device of this type through XML-RPC: " + deviceTypeIn;
            }
            else if (getExtDeviceStateManager().isAtLicenseLimitForDeviceType(finalType))
            {
              logger.error("Cannot register new device of type: " + deviceTypeIn + " with name: " + uniqueName
                  + ".  More device licenses required.");

              errorCode = "NOT_LICENSED";
              errorMessage = "Unable to register new '" + finalType.getDisplayName() + "' device with name '" + uniqueName
                  + "'. All device licenses are already in use." + "Please delete unneeded devices or purchase additional '" + finalType.getDisplayName()
                  + "' licenses.";
            }
            else
            {
              Set<ExtDeviceFunction> functions = new HashSet<ExtDeviceFunction>();

              // The function list is split on commas and blank parts are skipped. For example,
              // "RELEASE_STATION,,COPIER" yields RELEASE and COPIER.
              for (String rs : defaultFunctions.split(","))
              {
                if (StringUtils.isNotBlank(rs))
                {
                  // "RELEASE_STATION" is accepted as a name for the RELEASE function
                  if (rs.equals("RELEASE_STATION"))
                  {
                    functions.add(ExtDeviceFunction.RELEASE);
                  }
                  else
                  {
                    functions.add(ExtDeviceFunction.getEnum(rs));
                  }
                }
              }

              // If no functions were named, COPIER is used when the type supports it. Otherwise it
              // uses whichever supported function the set's iterator returns first.
              if (functions.isEmpty())
              {
                // Functions were not set. Use the copier function if supported, otherwise the first supported function.
                Set<ExtDeviceFunction> sf = finalType.getSupportedFunctions();
                if (sf.size() > 0)
                {
                  if (sf.contains(ExtDeviceFunction.COPIER))
                  {
                    functions = Sets.newHashSet(ExtDeviceFunction.COPIER);
                  }
                  else
                  {
                    functions = Sets.newHashSet(sf.iterator().next());
                  }
                }
              }

              // Functions the type does not support are dropped. For example, asking for COPIER on
              // a type that supports only RELEASE leaves an empty set, which fails with OTHER.
              functions.retainAll(finalType.getSupportedFunctions());

              if (!functions.isEmpty())
              {
                getPrinterManager().createExtDeviceIfRequired("device", uniqueName, StringUtils.EMPTY, finalType.getType(), functions);
                Printer p = getPrinterManager().getPrinter("device", uniqueName);

                if (finalType.isRepresentsPrinterOrMFP())
                {
                  setPhysicalIdentifier(p, (String) ThreadDetails.getValue("RPC_REMOTE_ADDRESS"));

                  getPrinterTonerManager().requestTonerUpdateForPrinterRegistration(p);
                }

                // The new device is initialised, and its id becomes the success marker that is
                // sent to the state manager.
                getExtDeviceManager().initialiseDevice(p);
                deviceId = p.getId();

                notifyDeviceRegistered(deviceId, (String) ThreadDetails.getValue("RPC_REMOTE_ADDRESS"));
              }
              else
              {
                errorCode = "OTHER";
                errorMessage = "Unsupported device functions for this device. Functions: " + defaultFunctions;
              }
            }

            // Success depends only on whether a positive device id was set. Every failure is also
            // written to the application log.
            RegisterDeviceResponse r = new RegisterDeviceResponse(deviceId > 0l, deviceId, errorCode, errorMessage);
            if (!r.isSuccess())
            {
              getApplicationLogManager().logRaw(StringUtils.EMPTY, ApplicationLogLevelEnum.ERROR, errorMessage);
            }
            if (logger.isDebugEnabled())
            {
              logger.debug("Register device response: " + r);
            }
            return r;
          }
        });

    return r;
  }

  /**
   * The type name is resolved through ExtDeviceTypes without the "EXT_" prefix used by
   * registerDevice, and types are compared by identity. An unknown type gives an empty list.
   */
  @Override
  public List<String> getRegisteredDevicesOfType(String deviceType)
  {
    List<String> devNames = new ArrayList<String>();

    ExtDeviceType type = ExtDeviceTypes.getType(deviceType);
    if (type == null)
    {
      return devNames;
    }

    List<ExtDeviceDefinition> devs = getExtDeviceManager().getExtDeviceDefinitions();
    for (ExtDeviceDefinition deviceDef : devs)
    {
      if (deviceDef.getDeviceType() == type)
      {
        devNames.add(deviceDef.getUniqueName());
      }
    }

    return devNames;
  }

  /**
   * Returns null when no device is defined under this name.
   */
  public ExtDeviceType getRegisteredDeviceType(String name)
  {
    ExtDeviceDefinition def = getExtDeviceManager().getExtDeviceDefinition(name);
    if (def == null)
    {
      return null;
    }

    return def.getDeviceType();
  }

  /**
   * Returns null when no definition exists for this id.
   */
  public ExtDeviceType getRegisteredDeviceType(long deviceId)
  {
    ExtDeviceDefinition def = getExtDeviceDefinition(deviceId);
    if (def == null)
    {
      return null;
    }

    return def.getDeviceType();
  }

  /**
   * Returns the latest pending transaction begun for the device, or null when there is none. Read
   * under the same lock that guards writes.
   */
  public ValueLoaderTransactionDetails getIncompleteAddValueTransaction(long deviceId)
  {
    ValueLoaderTransactionDetails details;
    synchronized (_pendingAddValueTxns)
    {
      details = _deviceAddValueTxnMap.get(deviceId);
    }

    return details;
  }

  /**
   * A blank user name prices without a user, but a named user that does not exist throws. A shared
   * account that is missing or deleted is treated as absent rather than as an error.
   */
  public double calculatePageCost(long deviceId, String userName, Long sharedAccountId, PaperSizeEnum paperSize, boolean grayScale, boolean duplex)
  {
    User u = null;
    if (StringUtils.isNotBlank(userName))
    {
      u = getUserManager().getUser(userName);
      if (u == null)
      {
        throw new IllegalArgumentException("User " + userName + " does not exist.");
      }
    }

    Account account = null;
    if (sharedAccountId != null)
    {
      account = getAccountManager().getAccountById(sharedAccountId);
      if (account != null && account.isDeleted())
      {
        account = null;
      }
    }

    return calculatePageCost(deviceId, u, account, paperSize, grayScale, duplex);
  }

  /**
   * Takes the device's base cost for one page with the given size, colour and duplex setting. It
   * then applies the user and shared-account adjustments, either of which may be null.
   */
  private double calculatePageCost(long deviceId, User user, Account sharedAccount, PaperSizeEnum paperSize, boolean grayScale, boolean duplex)
  {
    Printer p = getPrinterForDeviceId(deviceId);

    double cost = ExtDeviceUtils.calculateSinglePageCost(p, paperSize, grayScale, duplex, getApplicationLogManager());

    // Apply the cost adjustments to the base cost.
    return applyCostAdjustment(cost, user, sharedAccount);
  }
}
