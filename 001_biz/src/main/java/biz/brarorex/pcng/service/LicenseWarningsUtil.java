/*
 * Builds the list of warning messages shown for the current license state. getLicenceWarnings
 * first checks five blocking statuses (wrong version, wrong edition, expired, users exceeded,
 * invalid) and adds exactly one message for them. Any other status goes through grace-period,
 * license countdown, subscription, promotion, free-limit and per-module trial checks, each of
 * which can add its own warning. Support expiry, gateway connectivity grace and SAML certificate
 * expiry warnings are then added whatever the status. Message text is resolved through
 * fetchMessage. A link is attached only when urlAvailability marks its URLType as available, and
 * it points at SERVICE_URL followed by the enum name.
 */
package biz.brarorex.pcng.service;

import biz.brarorex.pcng.domain.ApplicationModuleEnum;
import biz.brarorex.pcng.domain.Sso;
import biz.brarorex.pcng.domain.subscriptions.EntitlementsSummary;
import biz.brarorex.pcng.service.ExternalUrlManager.URLType;
import biz.brarorex.pcng.service.LicenseManager.License;
import biz.brarorex.pcng.service.LicenseManager.LicenseStatusEnum;
import biz.brarorex.pcng.service.auth.SsoTypeEnum;
import biz.brarorex.pcng.service.subscriptions.SubscriptionsService;
import biz.brarorex.pcng.util.ApplicationInfo;
import biz.brarorex.pcng.util.DateTimeUtils;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.web.components.ManualLink;
import biz.brarorex.pcng.webservices.rest.model.ApplicationLicenceWarning;
import biz.brarorex.pcng.webservices.rest.model.ApplicationLicenceWarning.Link;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import javax.annotation.Nullable;

/**
 * Factory for methods that build license warning objects.
 */
public final class LicenseWarningsUtil {

  /**
   * buildUrl appends the URLType enum name directly after the trailing "sp=S", so
   * URLType.UsersExceeded gives "...ExternalLicenseURL&sp=SUsersExceeded".
   */
  private static final String SERVICE_URL = "/app?service=external/ExternalLicenseURL&sp=S";
  /**
   * Used two ways: the perpetual license countdown excludes this value (19 days warns, 20 does
   * not), while module trials include it (20 days warns).
   */
  public static final int LICENSE_WARN_LIMIT = 20;
  /**
   * Inclusive: a subscription with 30 days left warns and one with 31 does not; zero or smaller
   * values also pass this test.
   */
  public static final int SUBSCRIPTION_EXPIRING_WARN_DAYS = 30;
  /**
   * Inclusive: the expired-subscription warning keeps appearing while the last expiry was 7 or
   * fewer days ago.
   */
  public static final int SUBSCRIPTION_EXPIRED_WARN_DAYS = 7;
  public static final int PROMOTION_EXPIRING_WARN_DAYS = 30;
  /**
   * Inclusive threshold for SAML IdP certificates: 30 days left still warns.
   */
  public static final int CERTIFICATE_EXPIRING_WARN_DAYS = 30;
  /**
   * Shared instance that supplies the application name and display version inserted into the
   * wrong-version messages.
   */
  private static final ApplicationInfo APPLICATION_INFO = ApplicationInfo.getInstance();

  private LicenseWarningsUtil() {
    // utility class should not be instantiated
  }


  /**
   * Build the list of license warning messages.
   *
   * @param license             the license
   * @param entitlementsSummary the subscription entitlements summary
   * @param locale              the user's locale
   * @param currentUserCount    the number of current system users
   * @param urlAvailability     which external URLs are available for links
   * @param ssoManager          the SSO manager, may be null
   * @return the list of licence warnings
   */
  public static List<ApplicationLicenceWarning> getLicenceWarnings(final License license,
      EntitlementsSummary entitlementsSummary,
      @Nullable Locale locale,
      Supplier<Integer> currentUserCount, final Map<URLType, Boolean> urlAvailability, SsoManager ssoManager) {

    // Warnings are appended in check order, so the returned list reads status first, then
    // countdowns, support, gateway and SAML.
    List<ApplicationLicenceWarning> warnings = Lists.newArrayList();

    LicenseStatusEnum status = license.getStatus();
    // These five branches exclude everything in the final else. For example, an EXPIRED license
    // gets only licenseExpired plus any support, gateway and SAML warnings added after the chain.
    if (status == LicenseStatusEnum.WRONG_VERSION) {
      warnings.add(wrongVersion());
    } else if (status == LicenseStatusEnum.WRONG_EDITION) {
      warnings.add(wrongEdition());
    } else if (status == LicenseStatusEnum.EXPIRED) {
      warnings.add(licenseExpired());
    } else if (status == LicenseStatusEnum.USERS_EXCEEDED) {
      warnings.add(usersExceeded(urlAvailability));
    } else if (status == LicenseStatusEnum.INVALID) {
      warnings.add(licenseInvalid());
    } else {
      // The next four checks test the same status value, so at most one of them fires. The checks
      // after them run independently of each other.
      if (status == LicenseStatusEnum.DEVICES_EXCEEDED_GRACE_PERIOD) {
        warnings.add(devicesExceededGracePeriod(license, urlAvailability));
      }
      if (status == LicenseStatusEnum.DEVICES_EXCEEDED) {
        warnings.add(devicesExceeded(license, urlAvailability));
      }
      if (status == LicenseStatusEnum.USERS_EXCEEDED_GRACE_PERIOD) {
        // The currentUserCount supplier is evaluated only here, so callers pay for counting users
        // only when the status is USERS_EXCEEDED_GRACE_PERIOD.
        warnings.add(userExceededGracePeriod(license,
            currentUserCount.get(), locale, urlAvailability));
      }
      if (status == LicenseStatusEnum.WRONG_VERSION_GRACE_PERIOD) {
        warnings.add(wrongVersionGracePeriod(license, urlAvailability));
      }

      // This countdown is for non-subscription licenses only and fires for 1 to 19 remaining days.
      // With 5 days it warns; with 0 or 20 it does not.
      if (!license.isSubscriptionMode() && (license.getDaysRemaining() > 0)
          && (license.getDaysRemaining() < LICENSE_WARN_LIMIT)) {
        // LicenseUtils.isOverFreeUserLimit picks the key. If it holds, the plain "will expire"
        // message is used; otherwise the message that also carries the free-user count.
        if (LicenseUtils.isOverFreeUserLimit(license)) {
          warnings.add(expiresSoon(license.getDaysRemaining(), urlAvailability));
        } else {
          warnings.add(limitUsersSoon(license.getDaysRemaining(), urlAvailability));
        }
      }

      if (license.isSubscriptionMode()) {
        // Both subscription checks read entitlementsSummary and can add warnings together. For
        // example, next remaining 10 and last expired 3 days ago produce both warnings.
        if (entitlementsSummary.getNextDaysRemaining() <= SUBSCRIPTION_EXPIRING_WARN_DAYS) {
          warnings.add(subscriptionExpiresSoon(entitlementsSummary.getNextDaysRemaining()));
        }

        if (entitlementsSummary.getLastExpiredDaysSince() <= SUBSCRIPTION_EXPIRED_WARN_DAYS) {
          warnings.add(subscriptionExpired());
        }
      }

      // The promotion check runs in both license modes, so entitlementsSummary must be non-null
      // for every status that reaches this else branch.
      if (entitlementsSummary.getNextDaysRemainingForPromotion() <= PROMOTION_EXPIRING_WARN_DAYS) {
        warnings.add(promotionExpiresSoon(entitlementsSummary.getNextDaysRemainingForPromotion()));
      }

      // This is a separate test from the EXPIRED status handled above. When isExpired holds here,
      // the free-user-limit message with an order link is added.
      if (license.isExpired()) {
        warnings.add(usersLimited(urlAvailability));
      }

      // Every module is checked, and modules without an expiry date are skipped. Days at or below
      // 0 give the expired message, 1 to 20 give the expiring message, and anything larger gives
      // none.
      for (ApplicationModuleEnum module : ApplicationModuleEnum.getEnumList()) {
        LicenseManager.ModuleLicenseStatus moduleStatus =
            license.getModuleStatus(module);
        if (moduleStatus.getExpiryDate() != null) {
          if (moduleStatus.getDaysRemaining() <= 0) {
            warnings.add(moduleTrialExpired(module.getLocalizedName(locale)));
          } else if (moduleStatus.getDaysRemaining() <= LICENSE_WARN_LIMIT) {
            warnings.add(moduleTrialExpiring(
                module.getLocalizedName(locale), moduleStatus.getDaysRemaining()));
          }
        }
      }
    }

    // Support expiry is displayed in addition to the other messages
    if (license.hasSupportExpired()) {
      // Support warnings are added even when a blocking status was found. Expired takes
      // precedence, so a license never gets both support warnings.
      warnings.add(supportExpired(urlAvailability));
    } else if (license.isSupportExpiring()) {
      warnings.add(supportExpiring(license, urlAvailability));
    }

    if (LicenseUtils.needToDisplayGatewayConnectivityGracePeriodExpiryDate(license)) {
      // Uses the same daysBetween(target, now) order as the SAML check, where a negative result
      // means the date has passed. The result is passed straight into the message.
      int gracePeriodDaysRemaining = DateTimeUtils.daysBetween(license.getExpiryDate(), new Date());
      warnings.add(gatewayConnectivityGracePeriod(gracePeriodDaysRemaining));
    }

    // A null ssoManager skips certificate checks entirely.
    if (ssoManager != null) {
      // Only SAML2 configurations are examined. Those without a "saml2.idp-cert-expiry-date"
      // attribute read the null default and produce no warning.
      ssoManager.findAll(true).stream()
              .filter(sso -> SsoTypeEnum.SAML2.equals(sso.getType()))
              .forEach(sso -> {
                final Date expiryDate = sso.getAttributes().getDate("saml2.idp-cert-expiry-date", null);

                if (expiryDate != null) {
                  createSamlCertExpiryWarning(warnings, sso, expiryDate);
                }
              });
    }

    return warnings;
  }

  /**
   * Appends at most one warning per configuration, without a link. With 45 days left it adds
   * nothing, with 10 it adds the expiring message with "10", with 0 it still adds the expiring
   * message, and with -3 it adds the expired message.
   */
  private static void createSamlCertExpiryWarning(final List<ApplicationLicenceWarning> warnings, final Sso samlConfig, final Date expiryDate) {
    final int daysRemaining = DateTimeUtils.daysBetween(expiryDate, new Date());
    if (daysRemaining > CERTIFICATE_EXPIRING_WARN_DAYS) {
      return;
    }

    if (daysRemaining < 0) {
      warnings.add(ApplicationLicenceWarning.builder()
              .message(fetchMessage("Sso.saml-cert-expired", samlConfig.getName()))
              .build());
    } else {
      warnings.add(ApplicationLicenceWarning.builder()
              .message(fetchMessage("Sso.saml-cert-expiring-soon", samlConfig.getName(), String.valueOf(daysRemaining)))
              .build());
    }
  }

  private static ApplicationLicenceWarning wrongVersion() {
    final String message = fetchMessage("LicenseManager.LICENSE_WRONG_VERSION",
        APPLICATION_INFO.getApplicationName(), APPLICATION_INFO.getDisplayVersion());
    return ApplicationLicenceWarning.builder().message(message).build();
  }

  private static ApplicationLicenceWarning wrongEdition() {
    final String message = fetchMessage("LicenseManager.LICENSE_WRONG_EDITION", APPLICATION_INFO.getApplicationName());
    return ApplicationLicenceWarning.builder().message(message).build();
  }

  private static ApplicationLicenceWarning licenseExpired() {

    final String message = fetchMessage("LicenseManager.LICENSE_EXPIRE");
    return ApplicationLicenceWarning.builder().message(message).build();
  }

  private static ApplicationLicenceWarning subscriptionExpired() {
    return ApplicationLicenceWarning.builder().message(fetchMessage("LicenseManager.SUBSCRIPTION_EXPIRED")).build();

  }

  /**
   * Days are computed fresh from the support expiry date on each call. Like supportExpired, the
   * warning is flagged isSupport and links to ObtainPremiumSupport.
   */
  private static ApplicationLicenceWarning supportExpiring(final License license, Map<URLType, Boolean> urlAvailability) {
    final int supportDaysRemaining = DateTimeUtils.daysBetween(license.getSupportExpiryDate(), new Date());
    final String message = fetchMessage("LicenseManager.SUPPORT_EXPIRING_V2_1", String.valueOf(supportDaysRemaining));
    final Link link = buildLink(urlAvailability,
        URLType.ObtainPremiumSupport,
        "LicenseManager.contact-your-reseller");


    return ApplicationLicenceWarning.builder().message(message).link(link).isSupport(true).build();
  }

  private static ApplicationLicenceWarning supportExpired(Map<URLType, Boolean> urlAvailability) {
    final String message = fetchMessage("LicenseManager.SUPPORT_EXPIRED_V2_1");
    final Link link = buildLink(urlAvailability,
        URLType.ObtainPremiumSupport,
        "LicenseManager.contact-your-reseller");

    return ApplicationLicenceWarning.builder().message(message).link(link).isSupport(true).build();
  }

  /**
   * The free-user count is read from LicenseUtils at call time and inserted as text.
   */
  private static ApplicationLicenceWarning usersLimited(Map<URLType, Boolean> urlAvailability) {
    final String message = fetchMessage("LicenseManager.LICENSE_EXPIRE_FREE_LIMIT",
        String.valueOf(LicenseUtils.getNumberOfFreeUsers()));
    final Link link = buildLink(urlAvailability, URLType.ObtainNewLicense,
        "LicenseManager.order-information");

    return ApplicationLicenceWarning.builder().message(message).link(link).build();
  }

  private static ApplicationLicenceWarning usersExceeded(Map<URLType, Boolean> urlAvailability) {
    final String message = fetchMessage("LicenseManager.exceeded-license");
    final Link link = buildLink(urlAvailability,
        URLType.UsersExceeded,
        "LicenseManager.exceeded-license-instructions");

    return ApplicationLicenceWarning.builder().message(message).link(link).build();
  }

  private static ApplicationLicenceWarning licenseInvalid() {
    final String message = fetchMessage("LicenseManager.invalid-license");
    return ApplicationLicenceWarning.builder().message(message).build();
  }

  /**
   * Uses the device-specific grace counter, getGracePeriodDevicesDaysRemaining, rather than the
   * user grace counter used by the user and version grace messages.
   */
  private static ApplicationLicenceWarning devicesExceededGracePeriod(final License license,
      Map<URLType, Boolean> urlAvailability) {
    final String message = fetchMessage("LicenseManager.exceeded-license-devices-grace1",
        String.valueOf(license.getGracePeriodDevicesDaysRemaining()));
    final Link link = buildLink(urlAvailability,
        URLType.DevicesExceeded,
        "LicenseManager.exceeded-license-devices-instructions");

    return ApplicationLicenceWarning.builder().message(message).link(link).build();
  }

  private static ApplicationLicenceWarning devicesExceeded(final License license,
      Map<URLType, Boolean> urlAvailability) {
    // Subscription licenses use the entitled-devices key with no arguments. Other licenses use the
    // license-devices key with a fixed argument of 7.
    final String message = license.isSubscriptionMode()
        ? fetchMessage("LicenseManager.exceeded-entitled-devices1")
        : fetchMessage("LicenseManager.exceeded-license-devices1", String.valueOf(7));
    final Link link = buildLink(urlAvailability, URLType.DevicesExceeded,
        "LicenseManager.exceeded-license-devices-instructions");

    return ApplicationLicenceWarning.builder().message(message).link(link).build();
  }

  private static ApplicationLicenceWarning userExceededGracePeriod(final License license,
      int currentUsersCount,
      @Nullable final Locale locale,
      Map<URLType, Boolean> urlAvailability) {
    // Only the grace days remaining are inserted into this message.
    final String message = fetchMessage("LicenseManager.exceeded-license-grace",
        String.valueOf(license.getGracePeriodDaysRemaining()));

    final Link link = buildLink(urlAvailability, URLType.UsersExceeded,
        "LicenseManager.exceeded-license-instructions");

    return ApplicationLicenceWarning.builder().message(message).link(link).build();
  }

  private static ApplicationLicenceWarning wrongVersionGracePeriod(final License license,
      Map<URLType, Boolean> urlAvailability) {
    // The message arguments are ordered name, version, then grace days, matching the placeholders
    // of this key.
    final String message = fetchMessage("LicenseManager.LICENSE_WRONG_VERSION_GRACE_PERIOD",
        APPLICATION_INFO.getApplicationName(), APPLICATION_INFO.getDisplayVersion(),
        String.valueOf(license.getGracePeriodDaysRemaining()));
    final Link link = buildLink(urlAvailability, URLType.ObtainUpgradedLicense,
        "LicenseManager.upgrade-info-page");

    return ApplicationLicenceWarning.builder().message(message).link(link).build();
  }

  private static ApplicationLicenceWarning expiresSoon(int daysRemaining, Map<URLType, Boolean> urlAvailability) {
    final String message = fetchMessage("LicenseManager.LICENSE_WILL_EXPIRE",
        String.valueOf(daysRemaining));
    final Link link = buildLink(urlAvailability, URLType.ObtainNewLicense,
        "LicenseManager.order-information");

    return ApplicationLicenceWarning.builder().message(message).link(link).build();
  }

  /**
   * Subscription and promotion countdown warnings carry no link, so they do not depend on
   * urlAvailability.
   */
  private static ApplicationLicenceWarning subscriptionExpiresSoon(int daysRemaining) {
    return ApplicationLicenceWarning
        .builder()
        .message(fetchMessage("LicenseManager.SUBSCRIPTION_EXPIRING", String.valueOf(daysRemaining)))
        .build();
  }

  private static ApplicationLicenceWarning promotionExpiresSoon(int daysRemaining) {
    return ApplicationLicenceWarning
        .builder()
        .message(fetchMessage("LicenseManager.PROMOTION_EXPIRING", String.valueOf(daysRemaining)))
        .build();
  }

  private static ApplicationLicenceWarning limitUsersSoon(int daysRemaining, Map<URLType, Boolean> urlAvailability) {
    final String message = fetchMessage("LicenseManager.LICENSE_WILL_EXPIRE_FREE_LIMIT",
        String.valueOf(daysRemaining), String.valueOf(LicenseUtils.getNumberOfFreeUsers()));
    final Link link = buildLink(urlAvailability, URLType.ObtainNewLicense,
        "LicenseManager.order-information");

    return ApplicationLicenceWarning.builder().message(message).link(link).build();
  }

  private static ApplicationLicenceWarning moduleTrialExpired(String moduleName) {
    final String message = fetchMessage("LicenseManager.module-trial-expired", moduleName);

    return ApplicationLicenceWarning.builder().message(message).build();
  }

  private static ApplicationLicenceWarning moduleTrialExpiring(String moduleName, int daysRemaining) {
    final String message = fetchMessage("LicenseManager.module-trial-expiring",
        moduleName, String.valueOf(daysRemaining));

    return ApplicationLicenceWarning.builder().message(message).build();
  }

  /**
   * Unlike every other message, this one is resolved against SubscriptionsService. Its second
   * argument is a knowledge-base link built by ManualLink.
   */
  private static ApplicationLicenceWarning gatewayConnectivityGracePeriod(int daysRemaining) {
    return ApplicationLicenceWarning
        .builder()
        .message(Messages.getString(SubscriptionsService.class,
            "SubscriptionsService.gatewayServiceConnectionRequired",
            new String[]{String.valueOf(daysRemaining),
            ManualLink.buildKnowledgeBaseLink("Main/important-points-to-know-about-papercut-mf-version-24")}))
        .build();
  }

  /**
   * Resolves every key against LicenseManager. Arguments must already be strings, which is why
   * callers wrap numbers in String.valueOf.
   */
  private static String fetchMessage(final String key, final String... args) {
    return Messages.getString(LicenseManager.class, key, args);
  }

  /**
   * Returns null when the URL type is marked unavailable. The map must hold an entry for each
   * requested type, because a missing key yields a null Boolean and unboxing it throws
   * NullPointerException.
   */
  @Nullable
  private static Link buildLink(final Map<URLType, Boolean> urlAvailability, final URLType urlType,
      final String linkTextKey, final String... args) {
    return urlAvailability.get(urlType) ?
        Link.builder().text(fetchMessage(linkTextKey, args)).url(buildUrl(urlType)).build() :
        null;
  }

  private static String buildUrl(URLType type) {
    return SERVICE_URL + type.name();
  }

}
