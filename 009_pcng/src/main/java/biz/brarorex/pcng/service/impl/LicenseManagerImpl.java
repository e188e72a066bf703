package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.domain.ApplicationModuleEnum;
import biz.brarorex.pcng.domain.PrintAccountSelectionModeEnum;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.LicenseManager;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.util.ApplicationEdition;
import biz.brarorex.pcng.util.ApplicationInfo;
import biz.brarorex.pcng.util.Attributes;
import biz.brarorex.pcng.util.DateTimeUtils;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.NetworkUtils;
import biz.brarorex.pcng.util.io.IOUtils;
import biz.brarorex.pcng.util.tuple.Pair;

import com.google.common.base.Joiner;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class encapsulates the business logic of determining what the (effective) license
 * for this deployment is.  It does so by taking into account what license file
 * was installed, any potential grace period, as well as the user count that presently
 * exists in the database.
 *
 */
public class LicenseManagerImpl extends ServiceBase implements LicenseManager {
    private static final Log logger =
        LogFactory.getLog(LicenseManagerImpl.class);

    //
    // Static constants
    //

    /**
     * The name of the organization that is embedded in the trial license
     */
    private static final String TRIAL_LICENSE_NAME = "Trial License";

    /**
     * The number of days the trial license is valid for
     */
    private static final int TRIAL_LICENSE_DAYS = 40;

    /**
     * The default number of users in NG which can be registered
     * without requiring a license key.
     */
    private static final int FREE_USERS = 5;

    /**
     * In NG, the minimum number of advanced clients allowed
     */
    private static final int NG_FREE_ADVANCED_CLIENTS = 2;

    /**
     * In MF, the minimum number of advanced clients allowed
     */
    private static final int MF_FREE_ADVANCED_CLIENTS = 2;

    /**
     * In NG, how far over the number of users licensed counts before we error
     */
    private static final int USER_LICENSE_EXTRA_ALLOWANCE = 5;

    /**
     * Once an error state occurs, how many days we'll continue to allow
     * until we block access completely.
     */
    private static final int GRACE_PERIOD_DAYS = 40;

    /*
     * The base 64 encoded Public Key used to verify the license file
     * with.
     */
    private static final String PUBLIC_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCob"
        + "EkviCWE3J2NFo5E2UQGlJCkUnoylStfmEitbXaMrpOhm0QRYlXMz42i0/WslnY6qV3rb4Q9sJP5Qxg4"
        + "9Zy4HGoFCv6UGnWJtt5k34hd10+jsbjCw3NEMnW/NCu2dAUNLTs9yh1WwXnU5551KgR9FQ9Gp3hZN/A"
        + "F/9vYewmWoQIDAQAB";


    //
    // Configurable Properties
    //
    /**
     * Used to keep track of configuration for this impl
     */
    private ConfigManager _configManager;
    /**
     * Used to determine user counts etc
     */
    private UserManager _userManager;

    //
    // Storage to store calculations made so far
    //

    /**
     * A cache of the license so we don't constantly need to
     * read the license file.
     */
    private License _cachedLicense = null;

    //
    // Public API
    //

    /**
     * Verifies the given license file for correct syntax and encoding.
     * If correct, then installs the file as the current license file.
     *
     * @param licenseFile the file representing the license.
     * @return a pair of the LicenseStatusEnum representing the state
     *      of the installed license and an optional message.
     *
     */
    public synchronized Pair<LicenseStatusEnum, String> installLicense(
        File licenseFile) {

        // This uses the same loader as startup, so the free Net module rule applies before any
        // check below sees the license.
        final License lic = loadLicenseFromFile(licenseFile);

        // Check it parses ok.
        if (lic == null) {
            logger.info("User '" + getCurrentApplicationUser()
                + "' attempted to install an invalid license.");
            getApplicationLogManager().logWarn(getClass(),
                "LicenseManager.LICENSE_INVALID_ATTEMPT",
                getCurrentApplicationUser());
            return Pair.from(LicenseStatusEnum.INVALID, "");
        }


        // Check if it has expired.
        if (lic.isExpired()) {
            logger.info("License is expired, cannot be installed.");
            getApplicationLogManager().logWarn(getClass(),
                "LicenseManager.LICENSE_INVALID_ATTEMPT",
                getCurrentApplicationUser());
            return Pair.from(LicenseStatusEnum.INVALID,
                Messages.getString(getClass(),
                    "LicenseManager.not-valid-expired"));
        }


        // Check if it is an allowed server
        if (!checkAllowedServerHosts(lic)) {
            logger.info("License is not valid for this server. Only allowed on: "
                    + Joiner.on(", ").join(lic.getAllowedServerHosts()));
            getApplicationLogManager().logWarn(getClass(),
                "LicenseManager.LICENSE_INVALID_ATTEMPT",
                getCurrentApplicationUser());
            String errMsg = Messages.getString(getClass(),
                "LicenseManager.not-valid-for-this-server",
                new String[] {NetworkUtils.getComputerName(), Joiner.on(", ").join(lic.getAllowedServerHosts())});
            return Pair.from(LicenseStatusEnum.INVALID, errMsg);
        }

        // Check if it is for the correct app brand
        if (!checkBrand(lic)) {
            logger.info("License is not valid for this application brand!");
            getApplicationLogManager().logWarn(getClass(),
                "LicenseManager.LICENSE_INVALID_ATTEMPT",
                getCurrentApplicationUser());
            return Pair.from(LicenseStatusEnum.INVALID, "Is this the correct" +
                    " license for this application?");
        }

        // Check that it is valid for this version
        final ApplicationInfo appInfo = ApplicationInfo.getInstance();
        // VALID is passed as the previous status so that only the version rules decide here. This
        // call can also raise the licensed version stored on lic to an effective version before it
        // is cached.
        if (getLicenseVersionStatus(lic, LicenseStatusEnum.VALID,
                                    appInfo) != LicenseStatusEnum.VALID) {
            logger.info("License not valid for this version, cannot be installed.");
            getApplicationLogManager().logWarn(getClass(),
                    "LicenseManager.LICENSE_INVALID_ATTEMPT",
                getCurrentApplicationUser());
            return Pair.from(LicenseStatusEnum.INVALID,
                Messages.getString(getClass(), "LicenseManager.not-valid-version"));
        }

        // Check that it is valid for this product edition
        if (lic.getEdition() != ApplicationEdition.Any && lic.getEdition() !=
            appInfo.getApplicationEdition()) {
            // Allow a Charge Back license in a Next-Gen site
            if(!(lic.getEdition() == ApplicationEdition.ChargeBack &&
                appInfo.getApplicationEdition() == ApplicationEdition.NG))
            {
                logger.info("License not valid this product edition.");
                return Pair.from(LicenseStatusEnum.INVALID,
                    Messages.getString(getClass(), "LicenseManager.not-valid-edition"));
            }
            else {
                logger.info("Allowing using CB license in NG");
            }
        }

      // accept the license
        // Disable the modules that are not licensed by the key.
        List<ApplicationModuleEnum> licensedModules = lic.getLicensedModules();
        // This only switches off modules the key does not cover. Modules the key does cover keep
        // whatever enabled state the configuration already holds.
        Iterator<ApplicationModuleEnum> it = ApplicationModuleEnum.getEnumList().iterator();
        while (it.hasNext()) {
            ApplicationModuleEnum module = it.next();
            if (!licensedModules.contains(module)) {
                setModuleEnabled(module, false);
            }
        }

        // Set the organization type if it is present in the key.
        License.OrganizationType orgType = lic.getOrganizationType();
        // On ChargeBack installations the organisation type from the key is ignored. A null type
        // in the key leaves the stored type unchanged.
        if (appInfo.getApplicationEdition() == ApplicationEdition.ChargeBack) {
            // The org type must always be set to Professional
            getConfigManager().setOrgType(License.OrganizationType.Professional);
        } else if (orgType != null) {
            getConfigManager().setOrgType(orgType);
        }

        // The cache is replaced before the file copy. If the copy throws, this process keeps using
        // the new license while the file on disk stays as it was.
        _cachedLicense = lic;

        // Now copy the actual file to the server home directory so the license
        // can be checked each time the app starts up.
        try {
            // getLicenseInternal reads the license from this same file name at startup, so the two
            // names must stay in step.
            IOUtils.copyFile(
                licenseFile,
                new File(getConfigManager().getServerHome(),
                    "application.license"));
        } catch (IOException ioe) {
            // Shouldn't really happen.
            throw new ServiceException(
                "Unable to install license file: " + ioe.getMessage(), ioe);
        }
        getApplicationLogManager().logInfo(getClass(),
            "LicenseManager.LICENSE_INSTALLED");
        return Pair.from(LicenseStatusEnum.VALID, "");
    }


    /**
     * Determine what the currently INSTALLED licence for this installation is.
     * This will include checking for current user counts etc.
     *
     * @return the licence for this deployment. Never null.
     */
    public License getLicence() {
        return getLicence(true);
    }

    /**
     * Determine what the currently INSTALLED licence for this installation is.
     * This will not include checking for the current user count.
     *
     * @return the licence for this deployment. Never null.
     */
    public License getLicenceWithoutUserCountCheck() {
        return getLicence(false);
    }

    /**
     * Determine what the currently INSTALLED licence for this installation is.
     * This will include checking for current user counts etc.
     *
     * @param checkUserCount a boolean set to true if you want to include a
     * check of the user count in the license
     *
     * @return the licence for this deployment. Never null.
     */
    private License getLicence(boolean checkUserCount) {

        // getLicenseInternal returns the shared cached License. Everything set below, including
        // status, user count and effective version, is written onto that one object and seen by
        // every caller.
        LicenseStatusEnum status;
        License license;

        // Make sure only one person is doing this calculation at a time
        synchronized(this) {

            // First determine what the base license is.
            license = getLicenseInternal();

            // We start with a status of valid (as we "expect the best" so
            // to speak...  we then verify it is not the case in various
            // checks.
            license.setStatus(LicenseStatusEnum.VALID);
            // The checks below run in a fixed order, and most of them only act while the status is
            // still VALID. The first failure therefore wins: EXPIRED, then WRONG_VERSION,
            // WRONG_EDITION, USERS_EXCEEDED, INVALID for host or brand, and finally EXPIRED for a
            // cancelled license.
            status = LicenseStatusEnum.VALID;


            if (logger.isDebugEnabled()) {
                logger.debug("License details (before checks): "
                    + license.toString());
            }

			// Set the min number of clients if NG
			if(license.getEdition() == ApplicationEdition.NG &&
				license.getLicensedAdvancedClients() >= 0 &&
                license.getLicensedAdvancedClients() < 2)
			{
				// Only counts of 0 or 1 are raised to the minimum. Negative counts, as the trial
				// license uses, are left as they are, and enforceAdvancedClientLicenseLimit treats
				// them as having no limit to apply.
				license.setLicensedAdvancedClients(NG_FREE_ADVANCED_CLIENTS);
			}
			
			// Set the min number of clients if MF
			if(license.getEdition() == ApplicationEdition.MF &&
				license.getLicensedAdvancedClients() >= 0 &&
                license.getLicensedAdvancedClients() < 2)
			{
				license.setLicensedAdvancedClients(MF_FREE_ADVANCED_CLIENTS);
			}
        }


        if (checkUserCount) {
            // When the count is not checked, the number of users stays at whatever was last stored
            // on the cached license.
            license.setNumberOfUsersInDatabase(getCurrentUserCount());
        }

        // Acquire the lock after we get the user count to prevent deadlocks!
        synchronized(this) {

            // If the NG license expires, we keep it valid for up to 5 users supported in NG... (kind of like the trial license)
            if (license.isExpired()) {
                // Check to see how many user accounts exist.
                int userCount = license.getNumberOfUsersInDatabase();
                // If not NG, no free users allowed.
                // If NG, only 5 users allowed
                int freeUsers = 0;
                if (ApplicationInfo.getInstance().getApplicationEdition() == ApplicationEdition.NG) {
                    freeUsers = FREE_USERS;
                }

                // With an expired license, NG still runs for up to 5 users and other editions for
                // none. For example, 5 users in NG keeps the status VALID, while 6 users makes it
                // EXPIRED.
                if (userCount > freeUsers) {
                    status = LicenseStatusEnum.EXPIRED;
                } else {
                    logger.debug("License not expired as it is within the free user level");

                    // No release stations or advanced clients at the free user level
                    license.setLicensedReleaseStations(0);
                    license.setLicensedAdvancedClients(0);

                }
            }

            ApplicationInfo appInfo = ApplicationInfo.getInstance();
            // The status passed in is kept unless it is VALID and a version rule fails. An EXPIRED
            // status is therefore never turned into WRONG_VERSION.
            status = getLicenseVersionStatus(license, status, appInfo);

            if (status == LicenseStatusEnum.WRONG_VERSION) {
                // Lets see if we are still in the grace period...
                license.setGracePeriodExpiry(
                    calcGracePeriodExpiryDate(getCurrentVersionInstalledDate()));
                if (license.hasGracePeriodExpired()) {
                    status = LicenseStatusEnum.WRONG_VERSION;
                } else {
                    status = LicenseStatusEnum.WRONG_VERSION_GRACE_PERIOD;
                }
            }

            // If license is for a particular edition, make sure the edition of this
            // installation matches
            if (status == LicenseStatusEnum.VALID
                && license.getEdition() != ApplicationEdition.Any
                && appInfo.getApplicationEdition() != license.getEdition()) {

                // Allow a Charge Back license in a Next-Gen site
                if(!(license.getEdition() == ApplicationEdition.ChargeBack &&
                        appInfo.getApplicationEdition() == ApplicationEdition.NG)) {
                    status = LicenseStatusEnum.WRONG_EDITION;
                }
            }

            // See if there are too many users registered in the database
            if(status == LicenseStatusEnum.VALID &&
                license.getNumberOfLicensedUsers() > 0) {

                int userCount = license.getNumberOfUsersInDatabase();
                // This allows up to 5 users over the licensed number. For example, 100 licensed
                // users allows up to 105, and 106 users starts the 40 day grace period counted
                // from the stored warn date.
                int allowedCount =
                    license.getNumberOfLicensedUsers() + USER_LICENSE_EXTRA_ALLOWANCE ;

                // A count of zero never counts as exceeded. Any count at or below the allowance,
                // including zero, clears the stored warn date, so a later excess starts a fresh 40
                // days.
                if( 0 < userCount && userCount > allowedCount) {
                    license.setGracePeriodExpiry(
                        calcGracePeriodExpiryDate(getLastExceededUsersWarnDate()));
                    if (license.hasGracePeriodExpired()) {
                        status = LicenseStatusEnum.USERS_EXCEEDED;
                    } else {
                        status = LicenseStatusEnum.USERS_EXCEEDED_GRACE_PERIOD;
                    }
                } else {
                    // user count is now within license; it can be reset
                    resetLastWarnDate();
                }
            }

            // Check that this installation is only valid for a certain server
            if (status == LicenseStatusEnum.VALID && !checkAllowedServerHosts(license)) {
                logger.info("The supplied license is only valid for the servers named: " + Joiner.on(",").join(license.getAllowedServerHosts()));
                status = LicenseStatusEnum.INVALID;
            }

            // Check that the license is for this application brand
            if (status == LicenseStatusEnum.VALID && !checkBrand(license)) {
                logger.error("License is not valid for this application!");
                status = LicenseStatusEnum.INVALID;
            }

            // Clean/reset module states
            reloadModuleStatuses(license);

            // Okay finally verify it isnt something we banned...
            if (status == LicenseStatusEnum.VALID &&
                    isLicenseCancelled(license)) {
                logger.info("The supplied license has been actively cancelled");
                status = LicenseStatusEnum.EXPIRED;
            }

            license.setStatus(status);

            if (logger.isDebugEnabled()) {
                logger.debug("License details (after checks): "
                    + license.toString());
            }
        }

        return license;
    }


    /**
     * Checks whether this license is valid for the current server. 
     *
     * @return true if the license is valid, false otherwise
     */
    private boolean checkAllowedServerHosts(final License license) {
        // An empty host list means the license is not tied to any server.
        if (license.getAllowedServerHosts().size() == 0) {
            // no restriction on this license for the host
            return true;
        }

        String thisServer =
            StringUtils.trimToEmpty(NetworkUtils.getComputerName()).toLowerCase();

        // Examine the servername and just use the first part if its a domain name
        thisServer = NetworkUtils.stripDomainOffHostname(thisServer);

        boolean serverAllowed = false;
        // If the local name cannot be found, the license is allowed rather than blocked.
        if (StringUtils.isBlank(thisServer)) {
            logger.debug("Unable to get server name to perform license test!");
            // This should be an unusual condition!
            serverAllowed = true;
        } else {
            for (String s : license.getAllowedServerHosts()) {
                // Both sides are trimmed, lowercased and passed through the same domain stripping,
                // so the comparison treats the two names alike.
                s = StringUtils.trimToEmpty(s).toLowerCase();
                // Examine the servername and just use the first part if its a domain name
                s = NetworkUtils.stripDomainOffHostname(s);
                if (thisServer.equals(s)) {
                    serverAllowed = true;
                    break;
                }
            }
        }

        return serverAllowed;
    }

    private boolean checkBrand(final License license) {
        // ignore brand in trial license
        if (license.isTrialLicense()) {
            return true;
        }

        ApplicationInfo appInfo = ApplicationInfo.getInstance();
        // A license that names a brand must match the application brand, ignoring case, in every
        // kind of build.
        if (StringUtils.isNotBlank(license.getBrand())
                && !StringUtils.equalsIgnoreCase(license.getBrand(),
                           appInfo.getApplicationBrand())) {
            // the license names a different brand
            logger.debug("License is not valid for this application!  License "
                         + "is for: " + license.getBrand());
            return false;
        }

        boolean brandCheckOk = false;
        // A license with no brand only passes in PaperCut builds, first generation OEM builds, or
        // builds where the brand placeholder was never replaced.
        if (appInfo.isPaperCutBrand() || appInfo.isFirstGenOEMBrand()
                || appInfo.getApplicationBrand().equals("@brand@")) {
            // In PaperCut brands, -or- first generation OEMs
            // just go with this license
            brandCheckOk = true;
        } else if (StringUtils.equalsIgnoreCase(
                license.getBrand(), appInfo.getApplicationBrand())) {
            // other branded products need an exact match.
            brandCheckOk = true;
        }

        if (!brandCheckOk) {
            logger.debug("License is not valid for this application!");
            return false;
        }

        return true;
    }


    /**
     * Determine the status of the given license with respect to the
     * version data of the current installation.  Returns modified
     * previous status if check fails.
     */
    private LicenseStatusEnum getLicenseVersionStatus(
            final License license, LicenseStatusEnum prevStatus,
            final ApplicationInfo appInfo) {

        // The updates expiry date is read before the effective version is adjusted. The updates
        // expiry walk then starts from the version the grace period step may already have raised.
        final Date updatesExpiryDate = license.getUpdatesExpiryDate();
        updateEffectiveLicenseVersionForGracePeriod(license, appInfo);

        if (updatesExpiryDate != null) {
            updateEffectiveLicenseVersionForUpdatesExpiry(
                    license, updatesExpiryDate, appInfo);

            // A build dated after the updates expiry date is rejected unless the policy is
            // ALLOW_UPDATES_WITHIN_SAME_VERSION. A missing or unknown policy counts as expired.
            if (prevStatus == LicenseStatusEnum.VALID &&
                (appInfo.getBuildDate().after(updatesExpiryDate))) {
                // check if we are within release
                LicenseUpdateExpiryPolicy policy =
                    license.getUpdatesExpiryPolicy();

                if (policy == LicenseUpdateExpiryPolicy.DENY_UPDATES) {
                    logger.debug(
                            "Denying updates because version " +
                            "released after updates expiry date.");
                    prevStatus = LicenseStatusEnum.WRONG_VERSION;

                } else if (policy == LicenseUpdateExpiryPolicy.ALLOW_UPDATES_WITHIN_SAME_VERSION) {
                    // do nothing
                } else {
                    logger.debug(
                            "Unknown update policy.  Updates are expired.");
                    prevStatus = LicenseStatusEnum.WRONG_VERSION;
                }
            }
        }

        // Check minimum licensed version.
        int licensedVersion = license.getLicensedVersion();
        // A licensed version of zero or less skips this check. Otherwise the effective version
        // must be at least the running major version. For example, 18 on a version 19 build gives
        // WRONG_VERSION unless one of the adjustments above raised it.
        if (prevStatus == LicenseStatusEnum.VALID
            && licensedVersion > 0
            && licensedVersion < appInfo.getMajorVersion()) {

            logger.debug("Invalid license version: " + licensedVersion
                + " App version: " + appInfo.getMajorVersion()
                + " Original licensed version: " + license.getOriginalLicensedVersion());

            prevStatus = LicenseStatusEnum.WRONG_VERSION;
        }

        return prevStatus;
    }

    /*
     * Version upgrades have a grace period where the owner can upgrade without
     * having to pay. This is accounted for by judging the version by comparing
     * to the grace period when the latest release was issued (rather than just
     * using the licensed version).
     */
    private void updateEffectiveLicenseVersionForGracePeriod(final License license,
            final ApplicationInfo appInfo) {
        // Check minimum licensed version.
        final int licensedVersion = license.getLicensedVersion();

        final Map<Integer, Date> releaseDates = appInfo.getReleaseDates();
        // Only one upgrade step is considered here, from the licensed version to the next version.
        final int nextVersion = licensedVersion + 1;
        final Date nextVersionReleaseDate = releaseDates.get(nextVersion);
        if (nextVersionReleaseDate == null) {
            // Probably the latest version and we don't have releaseDates for this release
            return;
        }
        // Else check if the license was issued within the grace period date for that upgrade
        final Date issuedDate = license.getIssuedDate();
        // A license issued on the release date itself still qualifies. Only a license issued
        // strictly after that date is excluded.
        if (issuedDate.after(nextVersionReleaseDate)) {
            // The issued date is after the release date (so not valid for this upgrade)
            return;
        }

        final Map<Integer, Date> graceStartDates = appInfo.getReleaseUpgradeGracePeriodStartDates();
        Date graceStartDate = graceStartDates.get(nextVersion);
        if (graceStartDate == null) {
            // If there is no specific grace period date for this version
            // upgrade then use the generic license version grace period
            final int graceMonths = appInfo.getLicenseVersionGraceMonths();
            if (graceMonths <= 0) {
                // No grace period for this version upgrade... Return whatever we got
                return;
            }
            // For example, with 3 grace months and version 19 released at date R, a version 18
            // license issued between R minus 3 months and R, both ends included, is treated as
            // version 19.
            graceStartDate = DateTimeUtils.addMonth(nextVersionReleaseDate, -graceMonths);
        }
        if (issuedDate.compareTo(graceStartDate) >= 0) {
            logger.debug("License was issued within the grace period (" + graceStartDate + " -> " + nextVersionReleaseDate + ")."
                    + " License issued on: " + issuedDate + " Licensed version: " + licensedVersion + " Using effective licensed version: "
                    + nextVersion);
            license.setLicensedVersion(nextVersion);
        }
    }


    private void updateEffectiveLicenseVersionForUpdatesExpiry(
            final License license, final Date updatesExpiry, final ApplicationInfo appInfo) {
        if (updatesExpiry == null) {
            // nothing to do if no updates expiry date in license
            return;
        }

        final int licensedVersion = license.getLicensedVersion();
        final Map<Integer, Date> releaseDates = appInfo.getReleaseDates();
        Date versionReleaseDate;
        int version = licensedVersion + 1;
        int effectiveLicensedVersion = licensedVersion;
        // This walks consecutive versions and stops at the first one with no release date or with
        // a release date after the updates expiry. For example, licensed 18, with 19 and 20
        // released on or before the expiry and 21 released after it, gives an effective version of
        // 20.
        while ((versionReleaseDate = releaseDates.get(version)) != null &&
               (!versionReleaseDate.after(updatesExpiry))) {

            effectiveLicensedVersion = version;
            logger.debug("Version " + version + " released before updates "
                    + "expiry date."
                    + " Updates expiry: " + updatesExpiry
                    + " Release date: " + versionReleaseDate
                    + " Licensed version: " + license.getLicensedVersion()
                    + " Using effective licensed version: "
                    + effectiveLicensedVersion);
            ++version;
        }

        // now adjust the effective licensed version
        license.setLicensedVersion(effectiveLicensedVersion);
    }

    /**
     * Checks to see if there are more users with the advanced client enabled
     * than the license allows, and demotes enough users so that the number of
     * advanced clients is within the licensed number of clients.
     * <p>
     * Hence this method only makes sense to be called just after a license
     * has expired or ended, or there has been some downwards change in the
     * number of allowed users in the license.
     *
     * @return the number of active advanced clients which were detected
     * to have been disabled because of license limits.  Otherwise 0
     */
    public int enforceAdvancedClientLicenseLimit() {

        // Since this can get called under ChargeBack, check.
        if (ApplicationInfo.getInstance().getApplicationEdition()
            == ApplicationEdition.ChargeBack) {
            return 0;
        }

        // This goes through the full check, including the user count, so an expired NG license at
        // the free user level reports zero advanced clients and every such user is switched over.
        final License l = getLicence();

        // Since this can get called where there is a professional license,
        // check.
        if (l.getOrganizationType() == License.OrganizationType.Professional) {
            return 0;
        }

        // Verify that the license should have been truncated
        if (l.getLicensedAdvancedClients() < 0) {
            return 0;
        }


        int numChanged = 0;

        final List<User> advancedUsers =
            getUserManager().getUsersWithAdvancedClientEnabled();

        // Switch the users beyond the licensed limit back to the account selection popup.
        if (advancedUsers.size() > l.getLicensedAdvancedClients()) {

            // The first N users, in the order the user manager returns them, keep the advanced
            // client. Everyone from index N onwards is switched to the selection popup.
            for (int i=l.getLicensedAdvancedClients(); i < advancedUsers.size(); ++i) {
                try {
                    final User u = advancedUsers.get(i);
                    final Attributes attrs = u.getAttributes();
                    attrs.setEnum("print-account-selection-mode",
                            PrintAccountSelectionModeEnum.SHOW_ACCOUNT_SELECTION_POPUP);
                    attrs.setBoolean("can-charge-printing-to-account-from-list", true);
                    attrs.setBoolean("can-charge-printing-to-account-with-pin", true);
                    getUserManager().saveUser(u);
                    getApplicationLogManager()
                        .logWarn(getClass(),
                            "LicenseManager.advanced-client-disabled",
                            u.getUserName());

                    ++numChanged;

                } catch (Exception e) {
                    logger.debug("Unable to turn off advanced popup "
                        + "on user.", e);
                }
            }
        }

        return numChanged;
    }

    /**
     * Sets the enabled status of the given module, as recorded in the
     * configuration. However, note that this will have no effect
     * if the module is NOT licensed. It is up to the Module licensing class
     * to make sure they check first if that is relevant.
     *
     * @param module the module to enable or disable.
     * @return true if the enabled state was recorded successfully.
     */
    public boolean setModuleEnabled(
        ApplicationModuleEnum module, boolean enable) {
        
        // A module that is not in this build is never written to the enabled list.
        if (!module.isAvailable()) {
            // This module is not even loaded...
            return false;
        }
        
        String modsStr =  getConfigManager().getString(
            "application.modules-enabled");

        Set<ApplicationModuleEnum> enabledMods =
            ApplicationModuleEnum.getModuleSetFromString(modsStr);

        boolean updated;
        if (enable) {
            updated = enabledMods.add(module);
        } else {
            updated = enabledMods.remove(module);
        }

        if (updated) {
            // Something actually changed...
            getConfigManager().setString(
                "application.modules-enabled",
                ApplicationModuleEnum.getStringFromModuleSet(enabledMods));
        }

        // The status is recalculated against the new setting. Enabling an unlicensed module under
        // a non-trial license starts or resumes its 40 day trial.
        final License license = getLicenseInternal();
        // Refresh the module status against the new setting
        LicenseManager.ModuleLicenseStatus status =
            license.getModuleStatus(module);
        reloadModuleStatus(license, status);

        // This returns true only when the resulting state matches the request. Enabling a module
        // whose trial has run out records it as enabled but returns false.
        return enable == status.isEnabled();
    }

    public boolean isModuleEnabled(ApplicationModuleEnum module) {

        if (!module.isAvailable()) {
            // This module is not even loaded...
            return false;
        }

        ModuleLicenseStatus status =
            getLicenseInternal().getModuleStatus(module);

        return status.isEnabled();
    }

    public ModuleLicenseStatus getModuleStatus(ApplicationModuleEnum module) {

        if (!module.isAvailable()) {
            if (logger.isDebugEnabled()) {
                logger.debug("Module is not available in this build, so disable."
                    + " Module: " + module);
            }
            // A fresh status is built rather than one read from the license, so a module missing
            // from the build always reports as unlicensed and disabled.
            final ModuleLicenseStatus status = 
                new ModuleLicenseStatus(module);
            status.setEnabled(false);
            status.setLicensed(false);
            status.setExpiryDate(null);
            return status;
        }

        final ModuleLicenseStatus status =
            getLicenseInternal().getModuleStatus(module);

        if (logger.isDebugEnabled()) {
            logger.debug("Module status: " + status);
        }

        return status;
    }

    /**
     * Load the module statuses of the given licence
     */
    private void reloadModuleStatuses(final License license) {
        for (final ModuleLicenseStatus moduleStatus :
            license.getModuleStatus()) {

            reloadModuleStatus(license, moduleStatus);
        }
    }

    /**
     * Refresh the given module status.
     */
    private void reloadModuleStatus(
        final License license, final ModuleLicenseStatus status) {

        if (!status.getModule().isAvailable()) {
            // This module is not even loaded...
            return;
        }

        final String modsStr =  getConfigManager().getString(
              "application.modules-enabled");

        final Set<ApplicationModuleEnum> enabledMods =
            ApplicationModuleEnum.getModuleSetFromString(modsStr);

        final Date enabledDate;
        if (enabledMods.contains(status.getModule())) {
            if (logger.isDebugEnabled()) {
                logger.debug("Module has been enabled in DB: "
                    + status.getModule());
            }
            // Under the trial license every enabled module runs without expiry. Only a real
            // license with the module unlicensed starts the grace period.
            if (!status.isLicensed() && !license.isTrialLicense()) {
                // This really is a trial version of the module
                // so start grace period.
                logger.debug("Module is in trial mode.");
                // The grace period is counted from the stored first-enabled stamp for the module.
                // Disabling the module and enabling it again does not restart the period.
                enabledDate = getModuleFirstEnabledDate(status.getModule());
                final Date expiryDate = calcGracePeriodExpiryDate(enabledDate);
                status.setExpiryDate(expiryDate);
                status.setEnabled(!status.isExpired());
            } else {
                logger.debug("Module is licensed or we're in the trial license.");
                status.setEnabled(true);
                status.setExpiryDate(null);
            }
        } else {
            if(logger.isDebugEnabled()) {
                logger.debug("Module is not enabled in DB: "
                    + status.getModule());
            }

            status.setEnabled(false);
            status.setExpiryDate(null);
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Module status: " + status);
        }
    }

    /**
     * Determine what the currently INSTALLED licence for this installation is.
     *
     * @return the licence for this deployment. Never null.
     */
    private synchronized License getLicenseInternal() {
        final License defaultNoLicense = null;

        License license = defaultNoLicense;

        // Once loaded, the license, including a trial license, stays cached until installLicense
        // replaces it. Changes to the file on disk are not picked up until then.
        if (_cachedLicense != null) {
            return _cachedLicense;
        }

        // If there is no license file, then this cluster is still
        // on an evaluation license.
        final File f =
            new File(
                getConfigManager().getServerHome(),
                "application.license");

        license = loadLicenseFromFile(f);

        // A missing file and a file that fails to load both fall back to the trial license.
        if (license == null) {
            license = getTrialLicence();
        }
        // The module statuses must be filled in before the license is cached, because the module
        // queries read them straight from the cache.
        reloadModuleStatuses(license);

        _cachedLicense = license;

        return license;
    }

    /**
     * Loads the license from the given file (if there is one).
     *
     * @return the parsed license, or null if there is none we know how to handle.
     *
     */
    private License loadLicenseFromFile(File licenseFile) {

        License license = LicenseFileUtils.loadLicenseFromFile(licenseFile,
                PUBLIC_KEY);

        if (license != null) {
            // The Net module is licensed for free
            // if the Print module is licensed
            if (ApplicationModuleEnum.NET.isAvailable()) {
                final ModuleLicenseStatus printStatus =
                        license.getModuleStatus(ApplicationModuleEnum.PRINT);
                final ModuleLicenseStatus netStatus =
                        license.getModuleStatus(ApplicationModuleEnum.NET);
    
                if (printStatus.isLicensed()
                        && !netStatus.isLicensed()) {
                    logger.debug("Print module is licensed, enabling free Net"
                                 + " module license.");
                    netStatus.setLicensed(true);
                }
            }
        }
        return license;
    }


    /**
     * Return the system date of the first moment the given module was enabled.
     *
     * @param module the module of interest.
     * @return the secured time stamp of when the module was first enabled.
     */
    private Date getModuleFirstEnabledDate(ApplicationModuleEnum module) {
        final String key = "license.module-datestamp." + module.getName();
        return getConfigManager().getSecuredTimeStamp(key, key + "x!$SS588");

    }


    /**
     * Returns the date that the module must be functioning
     * on for the grace period to expire.  Basically its
     * 40 days on top of the input.
     *
     * @param initialWarnDate when we started the warning.
     * @return when the grace period expires.
     */
    private Date calcGracePeriodExpiryDate(Date initialWarnDate) {
        final Calendar cal = Calendar.getInstance();
        cal.setTime(initialWarnDate);
        // This adds calendar days in the default time zone. For example, a warning started at noon
        // expires at noon 40 days later.
        cal.add(Calendar.DATE, GRACE_PERIOD_DAYS);

        return cal.getTime();
    }

    /**
     * Initialises licensing by recording the install time stamp
     * of the current version.
     */
    public void initialiseLicensing() {
        // Save the first time stamp
        getCurrentVersionInstalledDate();
    }


    /**
     * @return the current application user count of the database.
     */
    public int getCurrentUserCount() {
        // This is the count that getLicence checks against the licensed number plus 5.
        final int userCount = getUserManager().countUsersWithAccount(null);
        return userCount;
    }

    /**
     * Returns the installation date of the current version.  This is very
     * helpful in determining the license status.
     *
     * @return the date and time of the first run of this version.
     */
    private Date getCurrentVersionInstalledDate() {
        final int currentVersion =  ApplicationInfo.getInstance().getMajorVersion();

        // The key includes the major version, so each major version keeps its own install stamp.
        final String key = "license.install-datestamp.v" + currentVersion;
        final String salt = key + "-" + currentVersion;
        return getConfigManager().getSecuredTimeStamp(key, salt);
    }

    /**
     * The trial licence is what we use when no license is installed
     *
     * @return the trial licence for this deployment.
     */
    private License getTrialLicence() {

        // There is no license so it must be in trial mode.
        final License l = new License();
        l.setOrganizationName(TRIAL_LICENSE_NAME);
        l.setLicensedModules(ApplicationModuleEnum.getEnumList());
        l.setEdition(ApplicationInfo.getInstance().getApplicationEdition());
        // The -1 values here mean no limit to the checks above. The user limit check skips counts
        // of zero or less, and client enforcement and the NG minimum both skip negative values.
        l.setNumberOfLicensedUsers(-1);
        l.setLicensedVersion(ApplicationInfo.getInstance().getMajorVersion());
        final Date installDate = getConfigManager().getInstallDate();
        l.setIssuedDate(installDate);
        l.setIssuedBy("[system]");

        // if the installation date is 24 hours or more in the future then we don't
        // use it as a basis for the expiry date; the trial is treated as expired.
        long TWENTY_FOUR_HOURS_MS = 86400000L;
        // Only an install date 24 hours or more ahead makes the trial expired at once. For
        // example, an install date 10 hours ahead still gets install date plus 40 days.
        if (installDate.getTime() - System.currentTimeMillis() >= TWENTY_FOUR_HOURS_MS) {
            logger.debug("Install date is in the future");
            // The expiry is set to one day before now, so isExpired holds from the first check.
            l.setExpiryDate(DateTimeUtils.addDays(new Date(), -1));
        } else {
            l.setExpiryDate(DateTimeUtils.addDays(installDate, TRIAL_LICENSE_DAYS));
        }

        l.setLicensedReleaseStations(-1);
        l.setLicensedAdvancedClients(-1);
        l.setTrialLicense(true);
        l.setUnrestrictedExtras(true);
        return l;
    }


    /**
     * @return when we reported we were over the users the license holds.
     */
    private Date getLastExceededUsersWarnDate() {
        final StringBuffer salt = new StringBuffer();
        salt.append('l');
        salt.append('w');
        salt.append("-#").append(9910);

        return getConfigManager().getSecuredTimeStamp(
            "license.warn-datestamp",
            salt.toString());
    }

    /**
     * Remove the warning date for now, so we can
     * start fresh again if this same condition gets produced
     * again.
     */
    private void resetLastWarnDate() {
        final String warnDate =
            getConfigManager().getString(
                "license.warn-datestamp", "");

        // The reset only writes when a warn date is stored, so a check within the limit does not
        // write to the config each time.
        if (StringUtils.isNotBlank(warnDate)) {
            // clear it down
            getConfigManager().setString(
                    "license.warn-datestamp", "");
        }
    }


    /**
     * Checks whether the given license is one that has been
     * cancelled.
     *
     * @param license the license we want to check
     * 
     * @return true if the license has been cancelled.
     */
    private boolean isLicenseCancelled(License license) {
        final String[] cancelledIds = {
            "1191598354265",
            "1196811558156",
            "1197004708468",
            "1204249977122",
            "1205117533912",
            "1212285117271",
            "1212285282849",
            "1213238459734",
            "1215828999109",
            "1216963058171",
            "1219975063047",
            "1223954890750",
            "1224113138234",
            "1229647630893",
            "1231198611823",
            "1233925289718",
            "1233926001375",
            "1234400101671",
            "1234571258374",
            "1234571398953",
            "1234571735046",
            "1234572597546",
            "1234572811515",
            "1238915931390",
            "1245353607322",
            "1249334376462",
            "1251823434271",
            "1251824697518",
            "1251858363361",
            "1252519748708",
            "1252616520129",
            "1259177178674",
            "1276096626591",
            "1276902858595",
            "1268048782687",
            "1278070353034",
            "1277947566906",
            "1279845757931",
            "1268567486917",
            "1231981293390",
            "1231980662218",
            "1250693910172",
            "1202513330765",
            "1225459653978",
            "1224655094765",
            "1228780986661",
            "1280348252735",
            "1268884193761",
            "1204673983264",
            "1215827612453",
            "1201760861141",
            "1228784694895",
            "1201080980705",
            "1205367561890",
            "1207963561156",
            "1211420634576",
            "1211420700498",
            "1220492176838",
            "1233925455750",
            "1265767125112",
            "1204673983264",
            "1215827612453",
            "1201760861141",
            "1228784694895",
            "1201080980705",
            "1205367561890",
            "1207963561156",
            "1220492176838",
            "1211420700498",
            "1211420634576",
            "1233925455750",
            "1221872889640",
            "1204673983264",
            "1215827612453",
            "1201760861141",
            "1205797715072",
            "1210206147859",
            "1205367449953",
            "1219195636468",
            "1207891245171",
            "1201080980705",
            "1205367561890",
            "1217296611921",
            "1217296752718",
            "1219107951062",
            "1221872430937",
            "1206576237843",
            "1221457729265",
            "1206504971109",
            "1203211167609",
            "1200053318515",
            "1218585790734",
            "1254184636593",
            "1256728718957",
            "1195681126855",
            "1191354864696",
            "1189796639241",
            "1199728413516",
            "1228874415458",
            "1228874938817",
            "1229480620890",
            "1228784694895",
            "1231982421796",
            "1254184636593",
            "1252593295282",
            "1242212249515",
            "1252595821183",
            "1225460066072",
            "1238933023671",
            "1236389679671",
            "1225460304462",
            "1287169602886",
            "1287169592050",
            "1287169595943",
            "1287169599384",
            "1287150742734",
            "1291634777487",
            "1292287093875",
            "1293541106103",
            "1299846029924",
            "1304040478526",
            "1297118600627",
            "1311896815547",
            "1320199887471",
            "1335271922066",
            "1339428551000",
            "1324338820028",
            "1339171672973",
            "1337393502166",
            "1294701183479",
            "1331811737117",
            "1344389556631",
            "1363729772596",
            "1351524499178",
            "1367597728100",
            "1349160059620",
            "1360819145510",
            "1369788568522",
            "1370355704141",
            "1373413032941",
            "1364223013829"
        };

        // A license without a unique ID is never treated as cancelled. IDs must match exactly as
        // strings.
        final String uid = license.getUniqueID();
        if (uid != null) {
            for (String cancelledId : cancelledIds) {
                // The first match returns at once, so repeated entries in the list do not change
                // the result.
                if (cancelledId.equals(uid)) {
                    // found a match
                    return true;
                }
            }
        }

        return false;
    }


    /**
     * @return the configManager
     */
    public ConfigManager getConfigManager() {
        return _configManager;
    }


    /**
     * @param configManager the configManager to set
     */
    public void setConfigManager(ConfigManager configManager) {
        _configManager = configManager;
    }


    /**
     * @return the userManager
     */
    public UserManager getUserManager() {
        return _userManager;
    }


    /**
     * @param userManager the userManager to set
     */
    public void setUserManager(UserManager userManager) {
        _userManager = userManager;
    }


}
