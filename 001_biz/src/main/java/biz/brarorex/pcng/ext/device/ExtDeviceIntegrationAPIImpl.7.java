package biz.brarorex.pcng.ext.device;
import biz.brarorex.pcng.domain.Group;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.card.CardAssociationNotificationMessageBuilder;
import biz.brarorex.pcng.domain.card.CardAssociationUrlLinkBuilder;
import biz.brarorex.pcng.domain.printer.GroupACLDeviceLoginFilter;
import biz.brarorex.pcng.service.AuthenticationManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.CreditUtilities;
import biz.brarorex.pcng.service.ExtDeviceIntegrationAPIOperations;
import biz.brarorex.pcng.service.GroupManager;
import biz.brarorex.pcng.service.MailManager;
import biz.brarorex.pcng.service.NotificationManager;
import biz.brarorex.pcng.service.UserAuthenticationResponse;
import biz.brarorex.pcng.service.UserCoordinator;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.service.impl.UserManagerImpl;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.web.util.AzureMFAUtils;
import com.papercut.server.lang.ext.device.AccountSelectionOptions;
import com.papercut.server.lang.ext.device.AuthResponse;
import com.papercut.server.lang.ext.device.AuthenticationOptions;
import com.papercut.server.lang.ext.device.CardIDAuthResponse;
import com.papercut.server.lang.ext.device.DeviceUserInfo;
import com.papercut.server.lang.ext.device.ExtDeviceType;
import com.papercut.server.lang.ext.device.GeneralAuthStatus;
import com.papercut.server.lang.ext.device.SharedAccount;
import com.papercut.server.lang.ext.device.UserPasswordAuthResponse;
import com.papercut.server.lang.service.ApplicationLogLevelEnum;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import javax.annotation.Nullable;
import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Service;

@Service("extDeviceIntegrationAPI")
public class ExtDeviceIntegrationAPIImpl implements ExtDeviceIntegrationAPI, ApplicationContextAware {
  private static final Logger logger = LoggerFactory.getLogger(ExtDeviceIntegrationAPIImpl.class);

  private ConfigManager configManager;
  private GroupManager groupManager;
  private UserCoordinator userCoordinator;
  private UserManager userManager;
  private CreditUtilities creditUtilities;
  private AuthenticationManager authenticationManager;
  private ExtDeviceIntegrationAPIOperations extDeviceIntegrationAPIOperations;
  private ExtDeviceLoginScriptManager extDeviceLoginScriptManager;
  private MailManager mailManager;
  private NotificationManager notificationManager;

  private final Map<String, EscrowTransactionDetailsImpl> _pendingEscrowTxns = new ConcurrentHashMap<>();
  private final Map<Long, String> _deviceLoggedInUserMap = _deviceLoggedInUserCache.asMap();

  protected static class UserCardLookupResult {
    /** The card or identity number resulting from the lookup. */
    public String cardNumber;

    /** The user found for the supplied cardNumber. MAY be null. */
    @Nullable
    public User user;
  }

  private CardIDAuthResponse authenticateCardIDInternal(long deviceId, String idCardNumberIn, boolean isCardNo, @Nullable String enteredPIN, boolean logFailures, boolean logLogin) {
    // Any previous login on this device is cleared first, so a failed or partial attempt (PIN
    // required, registration prompt) leaves no user logged in.
    clearUserLogin(deviceId);

    AuthenticationOptions authOpts = getAuthenticationOptions(deviceId);
    logger.debug("Auth card/id no: {}{}", idCardNumberIn, !logFailures ? ", don't log failures" : "");
    boolean methodEnabled = isCardNo ? authOpts.isAllowLoginByCard() : authOpts.isAllowLoginById();
    if (!methodEnabled) {
      logger.debug("Failed to login. Auth method '{}' is not enabled for this device.", isCardNo ? "card" : "id");
      return new CardIDAuthResponse(GeneralAuthStatus.FAILED);
    }
    boolean pinsEnabled = isCardNo ? authOpts.isPinRequiredForCard() : authOpts.isPinRequiredForId();
    UserCardLookupResult r = isCardNo ? getUserByCardNoInternal(deviceId, idCardNumberIn) : getUserByIdentityNoInternal(idCardNumberIn);
    User user = r.user;
    String idNumber = r.cardNumber;

    // Group PIN exemption is only checked for a known user. For an unknown card or ID the device
    // setting alone decides whether a PIN is asked for.
    if (pinsEnabled && user != null) {
      List<Group> exemptPinGroups = getCardIdPINExemptGroups(deviceId, isCardNo);
      if (!exemptPinGroups.isEmpty()) {
        for (Group group : exemptPinGroups) {
          if (groupManager.getGroupMembers(group).contains(user)) {
            logger.debug("PIN is NOT required for user {} due to being in group {}", user, group);
            pinsEnabled = false;
            break;
          }
        }
        if (pinsEnabled)
          logger.debug("PIN is required for user {} due to NOT being in any groups {}", user, exemptPinGroups);
      } else
        logger.debug("No PIN exempt group defined");
    }

    logger.debug("Lookup {}={} => user={}, idNumber={}", isCardNo ? "card" : "id", idCardNumberIn, user, idNumber);
    // An empty lookup result fails before the unknown-card branches, so registration and
    // association are never offered for an empty number.
    if (StringUtils.isEmpty(idNumber)) {
      // didn't get card number
      return new CardIDAuthResponse(GeneralAuthStatus.FAILED);
    }

    if (user == null) {
      // no user associated with card
      if (isCardNo && isInternalUserRegistrationEnabled(deviceId)) {
        logUnknownCardNumber(deviceId, idNumber, logFailures);

        // internal registration is enabled
        // see if card number is acceptable for registration
        if (isCardNumberAllowedForSelfRegistration(deviceId, idNumber)) {
          // card registration is enabled and card is acceptable for registration
          return new CardIDAuthResponse(CardIDAuthResponse.CardIDAuthStatus.UNKNOWN_CARD_REQUEST_REGISTRATION);
        } else {
          // card not acceptable for registration
          return new CardIDAuthResponse(CardIDAuthResponse.CardIDAuthStatus.UNKNOWN_CARD_INVALID_TYPE);
        }
      } else if (isCardNo && isCardSelfAssociationEnabled(deviceId)) {
        logUnknownCardNumber(deviceId, idNumber, logFailures);

        // card self association is enabled
        // see if card number is acceptable for self association
        if (isCardNumberAllowedForSelfAssociation(deviceId, idNumber)) {
          // card association is enabled and card is acceptable for association
          return new CardIDAuthResponse(CardIDAuthResponse.CardIDAuthStatus.UNKNOWN_CARD_REQUEST_ASSOCIATION);
        } else {
          // card not acceptable for association
          return new CardIDAuthResponse(CardIDAuthResponse.CardIDAuthStatus.UNKNOWN_CARD_INVALID_TYPE);
        }
      } else {
        // With PINs on and no PIN sent, an unknown card gets PIN_REQUIRED, the same answer a known
        // card with a saved PIN gets. Only a sent PIN, or PINs off, turns it into FAILED.
        if (pinsEnabled) {
          //pin care enabled
          if (!StringUtils.isBlank(enteredPIN)) {
            // pin was sent & card is unknown => cannot verify the pin & so failure
            logUnknownCardNumber(deviceId, idNumber, logFailures);
            return new CardIDAuthResponse(GeneralAuthStatus.FAILED);

          } else {
            // pin was not sent => pin required
            return new CardIDAuthResponse(CardIDAuthResponse.CardIDAuthStatus.PIN_REQUIRED);
          }
        } else {
          // pin for card is not enabled => fail
          logUnknownCardNumber(deviceId, idNumber, logFailures);
          return new CardIDAuthResponse(GeneralAuthStatus.FAILED);
        }
      }
    } else {
      // card is known
      if (pinsEnabled) {
        // Null and whitespace-only PINs both count as no PIN entered.
        enteredPIN = StringUtils.trimToEmpty(enteredPIN);
        if (enteredPIN.isEmpty()) {
          // pin caring + no pin submitted:
          if (user.isCardPin()) {
            // user has an existing pin => return partial success prompting for user's pin
            return new CardIDAuthResponse(CardIDAuthResponse.CardIDAuthStatus.PIN_REQUIRED);
          } else {
            // pin caring + no pin submitted + no pin saved:
            if (isCardNo || configManager.getBoolean("ext-device.allow-new-pin-for-id-num", true)) {
              // prompt for new pin:
              return new CardIDAuthResponse(CardIDAuthResponse.CardIDAuthStatus.NEW_PIN_REQUIRED);
            } else {
              // failed
              return new CardIDAuthResponse(GeneralAuthStatus.FAILED);
            }
          }
        } else {
          // user-submiited PIN
          if (!user.isCardPinMatch(enteredPIN)) {
            // pin caring + pin submitted + pin saved + not a match:
            // fail the authentication
            return new CardIDAuthResponse(GeneralAuthStatus.FAILED);
          }
        }
      }
    }

    // Every branch above that leaves user null has already returned, so user is non-null from here
    // on. Login hooks run before the access checks below, so scripts they set up can deny access
    // or bypass filters.
    initialiseDeviceLoginScriptsAndRunLoginHooks(deviceId, user.getId());

    // check if device access is allowed for this user
    boolean allowed = checkDeviceLoginAccess(deviceId, user);
    if (!allowed) {
      return new CardIDAuthResponse(GeneralAuthStatus.ACCESS_DENIED, user.getUserName());
    }

    // don't allow login when user printing has been disabled on device
    if (user.isDisabledPrinting()) {
      return new CardIDAuthResponse(GeneralAuthStatus.USER_DISABLED, user.getUserName());
    }

    int released = userLoginSuccessfulReleaseJobsIfRequired(deviceId, user.getUserName(), logLogin);
    // The last argument is "is ID number", hence the negation of isCardNo.
    boolean cacheCredentials = isCredentialCachingEnabled(deviceId, user, !isCardNo);
    return new CardIDAuthResponse(GeneralAuthStatus.SUCCESS, user.getUserName(), released, cacheCredentials);
  }

  private boolean isCredentialCachingEnabled(final long deviceId, final User user, final boolean isIdNumber) {
    ExtDeviceType type = extDeviceIntegrationAPIOperations.getExistingExtDeviceDefinition(deviceId).getDeviceType();

    // ID-number logins need the ID caching setting as well as the general device setting and the
    // user's own flag. Card logins need only the last two.
    if (isIdNumber) {
      // consult ID No. settings
      if (!isPasswordCachingIdAuthEnabled(type)) {
        // Id auth credential caching via the device is not enabled
        logger.debug("Credential caching is not enabled for ID numbers");
        return false;
      }
    }

    // Both the device type and the user must allow caching.
    return isPasswordCachingEnabled(type)
        && user.isPasswordCachingEnabled();
  }

  @Override
  @Nullable
  public String getLoggedInUsername(long deviceId) {
    // Null when no user is logged in, and always null for device ids of zero or less, since those
    // are never stored.
    return _deviceLoggedInUserMap.get(deviceId);
  }

  @Override
  @Nullable
  public String getLoggedInUsernameAndClear(long deviceId) {
    // The name is read before the entry is cleared. The logout notification is sent even when no
    // user was logged in.
    String currentUser = getLoggedInUsername(deviceId);
    clearUserLogin(deviceId);
    notifyUserLoggedOut(deviceId);
    return currentUser;
  }

  @Override
  @Nullable
  public DeviceUserInfo getLoggedInUser(final long deviceId) {
    return Optional.ofNullable(getLoggedInUsername(deviceId))
                   .flatMap(username -> latestActiveEscrowTransaction(deviceId, username))
                   .map(txn ->
                      DeviceUserInfo.builder(txn.getUserName())
                                    .withEscrowTransactionId(txn.getEscrowTransactionId())
                                    .withSharedAccountId(txn.getSharedAccountId())
                                    .withChargedAccountIds(txn.getChargedAccountIds())
                                    .build())
                   .orElse(DeviceUserInfo.builder(getLoggedInUsername(deviceId)).build());
  }

  private Optional<EscrowTransactionDetailsImpl> latestActiveEscrowTransaction(final long deviceId,
                                                                               final String username) {
    return latestActiveEscrowTransactions(deviceId, username).findFirst();
  }

  private Stream<EscrowTransactionDetailsImpl> latestActiveEscrowTransactions(final long deviceId,
                                                                              final String username) {
    logger.debug("Looking for active escrow transactions for user '{}' on device: {}", username, deviceId);
    // This scans every pending escrow transaction. The result is sorted newest start time first,
    // so findFirst gives the most recent one for this user and device.
    return _pendingEscrowTxns.values()
                             .stream()
                             .filter(escrowTransactionDetails -> escrowTransactionDetails.getUserName()
                                                                                         .equals(username))
                             .filter(escrowTransactionDetails -> escrowTransactionDetails.getDeviceId() == deviceId)
                             .sorted(Comparator.comparing(EscrowTransactionDetailsImpl::getStartTime).reversed());
  }

  public int userLoginSuccessfulReleaseJobsIfRequired(long deviceId, String userName, boolean logLogin) {
    // Device ids of zero or less are not tracked. Nothing is logged or stored, and -1 is returned
    // in place of a released-job count.
    if (deviceId <= 0)
      return -1; // standard behaviour
    
    if (logLogin)
      appLogInfo(deviceId, Messages.getString(this.getClass(), "ExtDeviceIntegrationAPI.user-logged-in", userName));
    
    logger.debug("Logging in user: {} to device: {}. Prev login: {}", userName, deviceId, _deviceLoggedInUserMap.get(deviceId));
    // One user per device. A new login replaces the previous entry without a logout notification
    // for the old user.
    _deviceLoggedInUserMap.put(deviceId, userName);
    
    notifyUserLoggedIn(deviceId, userName);
    
    return releaseAllJobsOnAuthenticateIfEnabled(deviceId, userName);
  }

  public Optional<SharedAccount> getPersonalAccount(final String username, final Locale locale, final long deviceId) {
    return Optional.ofNullable(getUserAccountSelectionOptions(username, deviceId))
                   .filter(AccountSelectionOptions::isPersonalAccountAllowed)
                   .map(options -> new SharedAccount(-1L, Messages.getString(this.getClass(),
                                                                             locale,
                                                                             "ExtDeviceIntegrationAPI.personal-account"),
                                                     null, null, null, null, null, null, true, 0));
  }

  private boolean clearUserLogin(long deviceId) {
    // Returns true only when a logged-in user was actually removed.
    if (deviceId <= 0)
      return false;
    
    String lastLogin = _deviceLoggedInUserMap.remove(deviceId);
    if (lastLogin != null) {
      logger.debug("Logged out user: {} from device: {}", lastLogin, deviceId);
      return true;
    } else
      return false;
  }

  private void logUnknownCardNumber(long deviceId, String cardIdNo, boolean logFailures) {
    if (logFailures) {
      String cardNumber = getCardNumberForLogging(cardIdNo);
      appLogInternal(deviceId, ApplicationLogLevelEnum.WARNING, this.getClass(), "ExtDeviceIntegrationAPI.unknown-card-number", cardNumber);
    }
  }

  private String getCardNumberForLogging(String cardNumber) {
    if (!configManager.getBoolean("user.card-id-is-visible")) {
      // replaceAll takes a regex, so every character except line terminators is masked and the
      // length is kept, e.g. "12345" becomes "*****".
      return cardNumber.replaceAll(".", "*");
    } else {
      return cardNumber;
    }
  }
  
  public boolean checkDeviceLoginAccess(long deviceId, String userName) {
    User u = userManager.getUser(userName);
    if (u == null) {
      logger.debug("User not found. Deny access to device. User: {}, deviceId: {}", userName, deviceId);
      return false;
    }
    return checkDeviceLoginAccess(deviceId, u);
  }

  private boolean checkDeviceLoginAccess(long deviceId, User user) {
    // Device ids of zero or less skip scripts, the internal-user check and group filters, and are
    // always allowed.
    if (deviceId <= 0)
      return true; // standard behaviour
    
    // Order of checks: script denial, then disabled internal users, then the printer's group ACL
    // unless a script bypasses it. The first denial is logged and returned.
    boolean denyAccess = extDeviceLoginScriptManager.isDenyLoginAccess(deviceId, user.getId());
    if (denyAccess) {
      logDeviceAccessDenied(deviceId, user.getUserName(), true);
      return false;
    }

    if (user.isInternal() && !configManager.getBoolean("internal-users.enable")) {
      logDeviceAccessDenied(deviceId, user.getUserName(), false);
      return false;
    }
    
    boolean bypassLoginFilter = extDeviceLoginScriptManager.isBypassLoginFilters(deviceId, user.getId());
    if (!bypassLoginFilter) {
      GroupACLDeviceLoginFilter loginFilter = new GroupACLDeviceLoginFilter();
      Printer printer = extDeviceIntegrationAPIOperations.getPrinterForDeviceId(deviceId);
      loginFilter.load(printer);
      boolean allowed = loginFilter.filterDeviceEvent(user);
      if (!allowed) {
        logDeviceAccessDenied(deviceId, user.getUserName(), false);
        return false;
      }
    }

    return true;
  }

  private void logDeviceAccessDenied(long deviceId, String username, boolean deniedByScripting) {
    appLogInternal(deviceId, ApplicationLogLevelEnum.WARNING, this.getClass(),
                   deniedByScripting ? "ExtDeviceIntegrationAPI.device-script-access-denied" : "ExtDeviceIntegrationAPI.device-access-denied",
                   username);
  }

  @Override
  public AuthResponse associateCardNoWithUserWithUsernamePassword(long deviceId, String userName, String password, String cardNo) {
    if (StringUtils.isBlank(cardNo)) {
      logger.debug("Do not associate card - card number is blank.");
      return AuthResponse.failed();
    }

    if (!isCardSelfAssociationEnabled(deviceId)) {
      ExtDeviceDefinition def = extDeviceIntegrationAPIOperations.getExistingExtDeviceDefinition(deviceId);
      logger.warn("Card association attempted for device: {}, when card association is not enabled. Please enable card-association for this device.",
                  def.getDisplayName());
      return AuthResponse.failed();
    }

    // apply the card-no-regex to the card number
    String cardNoToSave = configManager.getBoolean("ext-device.card-no-regex.applies-to-association", true) ? formatCardNumber(deviceId, cardNo) : cardNo;

    int length = cardNoToSave.length();
    int minLength = configManager.getInteger("user.card-id-min-length");
    if (length < minLength) {
      logger.debug("Do not associate card - card number length ({}) must be at least {} characters.", length, minLength);
      appLogWarn(deviceId, Messages.getString(this.getClass(), "ExtDeviceIntegrationAPI.user-card-self-association-failed-short",
                                              getCardNumberForLogging(cardNoToSave), userName, String.valueOf(minLength)));
      return AuthResponse.failed();
    }

    // Check for MFA configuration option to determine whether first factor authentication supports password or PIN
    UserAuthenticationResponse internalResponse;
    if (configManager.getBoolean("ext-device.card-self-association.auth.allow-password-or-pin")) {
      internalResponse = authenticationManager.authenticateUserUsingPasswordOrPin(userName, password);
    } else {
      internalResponse = authenticationManager.authenticateUser(userName, password);
    }

    boolean useSecondary = isCardSelfAssociationUseSecondaryCardNumber(deviceId);
    // An invalid login that only lacks MFA takes its own path. The card is not saved, and the user
    // is emailed a link instead.
    if (!internalResponse.isValid()) {
      if (AzureMFAUtils.isMfaRequired(internalResponse)) {
        return handleMFARequiredFailure(deviceId, userName, cardNoToSave, internalResponse, useSecondary);
      }
      appLogWarn(deviceId, Messages.getString(this.getClass(), "ExtDeviceIntegrationAPI.user-card-self-association-failed2",
          getCardNumberForLogging(cardNoToSave), userName));
      return AuthResponse.failed();
    }

    // From here on the name returned by authentication is used, not the one typed, for creating,
    // looking up and reporting the user.
    String normalisedName = internalResponse.getRealUserName();
    UserManagerImpl.UserCreationEnum cs = userCoordinator.createUserIfRequired(normalisedName);
    User user = userManager.getUser(normalisedName);
    // The card is saved only when the user exists after the create step and can also be loaded.
    if (cs.isUserExists() && user != null) {
      boolean result = userCoordinator.setUserCardNumber(user.getId(), cardNoToSave, useSecondary);

      // A false result is logged as the card number being taken.
      if (!result) {
        appLogWarn(deviceId, Messages.getString(this.getClass(), "ExtDeviceIntegrationAPI.user-card-self-association-failed-taken",
                                                getCardNumberForLogging(cardNoToSave), userName));
        return AuthResponse.failed();
      }

      appLogInfo(deviceId, Messages.getString(this.getClass(), "ExtDeviceIntegrationAPI.user-card-self-association-ok2", getCardNumberForLogging(cardNoToSave),
                                              userName));
      return new AuthResponse(GeneralAuthStatus.SUCCESS, normalisedName, 0);
    }
    // else -- will not get here normally
    appLogWarn(deviceId, Messages.getString(this.getClass(), "ExtDeviceIntegrationAPI.user-card-self-association-failed2", getCardNumberForLogging(cardNoToSave),
                                            userName));

    return AuthResponse.failed();
  }

  @NotNull
  private AuthResponse handleMFARequiredFailure(long deviceId, String userName, String cardNoToSave,
      UserAuthenticationResponse internalResponse, boolean useSecondary) {
    // This message is kept when the email is queued and replaced on email or configuration
    // failure. The status is FAILED in every case.
    String errorMessage = Messages.getString(this.getClass(), "ExtDeviceIntegrationAPI.mfa-card-association-success");
    // The user is looked up by the name as entered, not the name returned by authentication.
    User u = userManager.getUser(userName);
    // The email is only attempted when notifications are on, mail is configured and the user has a
    // non-blank address. Otherwise a configuration failure is reported.
    if (configManager.getBoolean("notify.card-association.enabled")
        && mailManager.isMailConfigured()
        && u != null
        && StringUtils.isNotBlank(u.getEmail())) {
      if (!sendCardAssociationNotification(u.getEmail(), cardNoToSave, useSecondary)) {
        appLogWarn(deviceId, Messages.getString(this.getClass(), "ExtDeviceIntegrationAPI.mfa-user-card-self-association-failed-email",
            userName, getCardNumberForLogging(cardNoToSave)));
        errorMessage = Messages.getString(this.getClass(), "ExtDeviceIntegrationAPI.mfa-card-association-error.email");
      }
    } else {
      appLogWarn(deviceId, Messages.getString(this.getClass(), "ExtDeviceIntegrationAPI.mfa-user-card-self-association-failed-config",
          getCardNumberForLogging(cardNoToSave), userName));
      errorMessage = Messages.getString(this.getClass(), "ExtDeviceIntegrationAPI.mfa-card-association-error.configuration");
    }
    return new UserPasswordAuthResponse(GeneralAuthStatus.FAILED, errorMessage, internalResponse.getRealUserName(), -1);
  }

  private boolean sendCardAssociationNotification(String email, String cardNumber, boolean useSecondary) {
    // Any exception while building or queuing the email is logged and turned into false, so MFA
    // handling still returns a response.
    try {
      logger.debug("Queuing card association email notification to be sent to: {}", email);
      String message = new CardAssociationNotificationMessageBuilder(configManager, creditUtilities)
          .withTemplateData(buildCardAssociationNotificationTemplateData(email, cardNumber, useSecondary))
          .build();
      String subject = configManager.getString("notify.card-association.subject");
      notificationManager.queueEmailNotification(email, message, subject);
      return true;
    } catch (Exception e) {
      logger.warn("Unable to send card association email notification for card number {} to {}", cardNumber, email, e);
      return false;
    }
  }

  private Map<String, Object> buildCardAssociationNotificationTemplateData(String email, String cardNumber, boolean useSecondary) {
    // The template gets the opening and closing anchor tags separately, so it wraps its own link
    // text.
    return Map.of("startlink", "<a href=\"" + buildCardAssociationUrlLink(email, cardNumber, useSecondary) + "\">", "endlink", "</a>");
  }

  private String buildCardAssociationUrlLink(String email, String cardNumber, boolean useSecondary) {
    CardAssociationUrlLinkBuilder linkUrlBuilder = new CardAssociationUrlLinkBuilder(configManager)
        .withDefaultServerAddress(getServerNetworkAddress(), getServerSslPort())
        .withEncryptionKey("ENCRYPTION_KEY_PLACEHOLDER")
        .withEncryptionSalt("ENCRYPTION_KEY_PLACEHOLDER" + Optional.of(email).map(String::toLowerCase).get())
        .withEncryptionKeyLength(128)
        .withCardNumber(cardNumber);
    // The secondary flag decides which card number slot the link will fill.
    return useSecondary ? linkUrlBuilder.useSecondary().build() : linkUrlBuilder.build();
  }

  @Override
  @Nullable
  public String getUserWithCardNo(long deviceId, String card) {
    UserCardLookupResult r = getUserByCardNoInternal(deviceId, card);
    User u = r.user;
    // Null when no user holds the card.
    return u == null ? null : u.getUserName();
  }

}
