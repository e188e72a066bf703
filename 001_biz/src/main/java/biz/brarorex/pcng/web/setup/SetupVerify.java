/*
 * The last step of a setup wizard: it shows the collected SetupData and, when the form is
 * submitted, writes it into the server's configuration. pageBeginRender decides whether the page
 * holds a background task id. The id is set when users will be imported from a user source and
 * cleared when that step is skipped. formSubmit either returns to the previous step or runs
 * performSetup and moves forward. performSetup sets up config, the template printer, the all-users
 * group and the admin login, and may queue a user sync under the same task id that getOnFinishJS
 * uses to build the progress popup script.
 */
package biz.brarorex.pcng.web.setup;

import biz.brarorex.pcng.domain.ApplicationModuleEnum;
import biz.brarorex.pcng.domain.Attributes;
import biz.brarorex.pcng.domain.Group;
import biz.brarorex.pcng.domain.GroupAttribute;
import biz.brarorex.pcng.domain.PrintAccountSelectionModeEnum;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterAttribute;
import biz.brarorex.pcng.domain.PrinterColorDetectionMode;
import biz.brarorex.pcng.ext.device.ExtDeviceManager;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.service.BackgroundTaskManager;
import biz.brarorex.pcng.service.GroupManager;
import biz.brarorex.pcng.service.InternalPasswordEncoder;
import biz.brarorex.pcng.service.LicenseManager;
import biz.brarorex.pcng.service.NotificationManager;
import biz.brarorex.pcng.service.OptionsUserSourceType;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.service.ScanActionManager;
import biz.brarorex.pcng.service.SynchronisationManager;
import biz.brarorex.pcng.util.ApplicationEdition;
import biz.brarorex.pcng.util.ApplicationInfo;
import biz.brarorex.pcng.util.TaskStatus;
import biz.brarorex.pcng.web.components.OptionsUserSource;
import biz.brarorex.pcng.web.pages.LongRunningTaskStatus;

import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.event.PageEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract because its property and service accessors are supplied by the Tapestry framework when
 * the page class is enhanced at runtime.
 */
public abstract class SetupVerify extends BaseSetupPage {
    private static final Logger logger = LoggerFactory.getLogger(SetupVerify.class);

    @SuppressWarnings("unused")
    public static final String NAME = "SetupVerify";

    /**
     * A value of "previous" sends the wizard back; any other value, including null, runs the full
     * setup.
     */
    public abstract String getSelectedButton();

    /**
     * Null before the first render and whenever the user source step is skipped; otherwise it
     * names the import task shown in the progress popup.
     */
    @Nullable
    public abstract String getTaskId();

    public abstract void setTaskId(@Nullable String taskId);

    /**
     * Copied from the setup data on every render, then passed to the popup script to choose
     * whether it finishes without user action.
     */
    public abstract boolean getAutoFinish();

    @SuppressWarnings({"UnusedDeclaration"})
    public abstract void setAutoFinish(boolean isAutoFinish);

    public abstract AccountManager getAccountManager();

    public abstract PrinterManager getPrinterManager();

    public abstract GroupManager getGroupManager();

    public abstract LicenseManager getLicenseManager();

    public abstract SynchronisationManager getSynchronisationManager();

    public abstract BackgroundTaskManager getBackgroundTaskManager();

    public abstract NotificationManager getNotificationManager();

    public abstract ExtDeviceManager getExtDeviceManager();

    public abstract ScanActionManager getScanActionManager();

    public abstract InternalPasswordEncoder getPasswordEncoder();

    @Override
    public void pageBeginRender(PageEvent event) {
        super.pageBeginRender(event);

        // The first render with a user source gets a fresh id, and later renders and the submit
        // rewind keep that same id. If the source is skipped, any earlier id is dropped, so no
        // popup script is produced.
        if (getTaskId() == null && !getSetupData().isSkipUserSource()) {
            setTaskId(TaskStatus.getUniqueTaskID());
        } else {
            if (getSetupData().isSkipUserSource()) {
                setTaskId(null);
            }
        }
        setAutoFinish(getSetupData().isAutoFinish());

        // During a rewind the page is rendered only to read form input, so the setup data is
        // logged only on real display.
        if (!event.getRequestCycle().isRewinding()) {
            logger.debug("Display in verify page: {}", getSetupData());
        }
    }

    @SuppressWarnings("unused")
    public void formSubmit(IRequestCycle cycle) {
        // Cleared before both branches so that a message from an earlier submit does not carry
        // over.
        setErrorMessage("");

        if ("previous".equals(getSelectedButton())) {
            gotoPreviousPage(NAME, cycle);
            return;
        }

        // Configuration is applied synchronously before navigation; only the user import is
        // deferred to a background task.
        performSetup();

        gotoNextPage(NAME, cycle);
    }

    @SuppressWarnings({"UnusedDeclaration"})
    public String getOnFinishJS() {
        // When there is no task the empty string adds no script, so the page finishes without a
        // progress popup.
        if (getTaskId() != null) {
            LongRunningTaskStatus lrts = (LongRunningTaskStatus) getRequestCycle().getPage("LongRunningTaskStatus");
            return lrts.getPopupJavaScriptForPage(getTaskId(), getAutoFinish());
        } else {
            return "";
        }
    }

    /**
     * Applies the whole wizard in one pass. Config flags, template records and the admin login are
     * written first, the user import is queued near the end, and the setup-completed flag and
     * confirmation are set last.
     */
    private void performSetup() {
        logger.info("Setup wizard complete, performing setup/configuration");

        SetupData setupData = getSetupData();

        // Enable default notifications
        getNotificationManager().setupNotificationDefaults();

        // Enable the print module and set the organization type
        getLicenseManager().setModuleEnabled(ApplicationModuleEnum.PRINT, true);
        getConfigManager().setOrgType(setupData.getOrgType());

        ApplicationEdition edition = ApplicationInfo.getInstance().getApplicationEdition();
        // The MFD integration enabled by default on mf-editon
        if (edition == ApplicationEdition.MF) {
            // The MF edition turns integration on, but the named brand then turns it off again.
            // initialiseAll is called either way, and its failures are only logged, so setup goes
            // on.
            getConfigManager().setBoolean("ext-device.integration-enabled", true);
            // This is for ldap for printing who only use "ldap manager".
            if (getApplicationInfo().getApplicationBrand().equals("LDAP Manager for Printing")) {
                getConfigManager().setBoolean("ext-device.integration-enabled", false);
            }
            try {
                getExtDeviceManager().initialiseAll();
            } catch (Exception e) {
                logger.error("Error initializing external external device integation. {}", e.getMessage(), e);
            }
        }

        // Commercial and Professional disable top-up cards and keep Release Station jobs for 4 hours.
        // Professional also shows the PIN by default and minimizes the client window on start-up.
        switch (setupData.getOrgType()) {
            case Commercial:
                getConfigManager().setBoolean("topup-cards.enable", false);
                getConfigManager().setInteger("release-station.job-expiry-mins", 240);
                break;
            case Professional:
                getConfigManager().setBoolean("account.pin-is-visible", true);
                getConfigManager().setBoolean("client.config.minimize-balance-window-on-startup", true);
                getConfigManager().setBoolean("topup-cards.enable", false);
                getConfigManager().setInteger("release-station.job-expiry-mins", 240);
                break;
            default:
                break;
        }

        // Save default cost to printer
        Printer templatePrinter = getPrinterManager().findTemplatePrinter();
        // A template printer is created only when none exists; otherwise the stored one is updated
        // in place.
        if (templatePrinter == null) {
            templatePrinter = new Printer("", "!!template printer!!");
        }

        // The colour page cost becomes the printer's default cost, while the grayscale cost is
        // stored separately as an attribute.
        templatePrinter.setDefaultCost(setupData.getDefaultColorPageCost());
        Attributes<PrinterAttribute> templateAttributes = templatePrinter.getAttributes();
        templateAttributes.setDouble("default-grayscale-cost", setupData.getDefaultGrayscalePageCost());
        templatePrinter.setColorDetectionMode(PrinterColorDetectionMode.COLOR_PAGE_LEVEL);

        getPrinterManager().savePrinter(templatePrinter);

        // Create or update the !!All users!! group
        Group allUsers = getGroupManager().getGroup("!!All Users!!");
        if (allUsers == null) {
            allUsers = new Group("!!All Users!!");
        }
        // If the group existed, make sure this is ticked.
        allUsers.setInitialSettingsEnabled(true);
        allUsers.setInitialCredit(setupData.getInitialUserCredit());
        allUsers.setInitiallyRestricted(setupData.isUserInitiallyRestricted());

        // Only Professional sites get account-selection settings. The AllUsers strategy clears the
        // test username and grants the group popup-based account charging, but not charging to
        // other users. Any other strategy stores the test user and turns on the setup message
        // instead.
        if (getSetupData().getOrgType() == LicenseManager.License.OrganizationType.Professional) {
            if (getSetupData().getAccountSelectionStrategy() == SetupData.AccountSelectionStrategy.AllUsers) {
                getConfigManager().setString("setup.account-selection.test-username", "");
                Attributes<GroupAttribute> allUsersAttrs = allUsers.getAttributes();
                allUsersAttrs.setEnum("initial-print-account-selection-mode",
                        PrintAccountSelectionModeEnum.SHOW_ADVANCED_ACCOUNT_SELECTION_POPUP);
                allUsersAttrs.setBoolean("initial-can-charge-printing-to-account-from-list", true);
                allUsersAttrs.setBoolean("initial-can-charge-printing-to-account-with-pin", true);
                allUsersAttrs.setBoolean("initial-can-charge-printing-to-personal-account", true);
                allUsersAttrs.setBoolean("initial-can-charge-printing-to-other-users", false);
            } else {
                getConfigManager().setBoolean("setup.account-selection.show-setup-msg", true);
                getConfigManager().setString("setup.account-selection.test-username",
                        getSetupData().getAccountSelectionTestUser());
            }
        }

        // Saved after the Professional attributes above, so they persist in the same save.
        getGroupManager().saveGroup(allUsers);

        getAccountManager().createTemplateAccountIfRequired();
        getScanActionManager().createTemplateScanActionIfRequired();

        // Save the admin username and the admin user's password
        String encodedPassword = getPasswordEncoder().encodeAdmin(
                setupData.getAdminUserName(), setupData.getAdminPassword());
        ServerConfig.getInstance().saveAdminUserAndPassword(
                setupData.getAdminUserName(), encodedPassword);

        // User import onwards
        if (!setupData.isSkipUserSource()) {
            setupUserSource(setupData);
        } else {
            // Set the user source type as 'none' if the user source setup is not required
            getConfigManager().setString("user-source.type", OptionsUserSourceType.NONE.toString());
        }

        // Clear the task ID
        setTaskId(null);

        getConfigManager().setBoolean("user.web.responsive-style.enabled", true);
        // Disable mobile version of summary page
        getConfigManager().setBoolean("user.web.mobile-summary.enabled", false);
        // Enable unified UI
        getConfigManager().setBoolean("auth.unified.enabled", true);

        // The flag to tell eval/server wizard that we have completed the setup process
        getConfigManager().setBoolean("system.setup-completed", true);
        // No need to show wizard again
        setupData.setConfirmed();
    }

    /**
     * confArg collects pipe-terminated entries and is written again after each addition. For
     * example, WIN_AD with domains "a,b" ends as "enabled-users-only|domains=a,b|", while a non-AD
     * type with the same domains gives "domains=a,b|".
     */
    private void setupUserSource(SetupData setupData) {
        String confArg = "";

        if (setupData.getUserSourceType() != null) {
            // Without a source type, neither user-source.type nor the AD enabled-users-only entry
            // is written.
            getConfigManager().setString("user-source.type", setupData.getUserSourceType().getName());

            if (setupData.getUserSourceType() == OptionsUserSourceType.WIN_AD) {
                confArg += "enabled-users-only|";
                getConfigManager().setString("user-source.config-arg", confArg); // used at import time
            }
        }

        // Selected groups are stored tab-separated, for example ["Staff","IT"] becomes
        // "Staff\tIT". A null or empty list stores an empty string, so an earlier selection is
        // overwritten.
        if (setupData.getUserSourceGroup() != null && !setupData.getUserSourceGroup().isEmpty()) {
            getConfigManager().setLongString("user-source.group",
                    StringUtils.join(setupData.getUserSourceGroup(), "\t"));
        } else {
            getConfigManager().setLongString("user-source.group", "");
        }

        if (StringUtils.isNotBlank(setupData.getUserSourceADMultipleDomains())) {
            // Use for importing users from the AD domain
            String s = "domains=" + setupData.getUserSourceADMultipleDomains();
            // The sign-in setting gets the bare "domains=..." text without the trailing pipe that
            // the import argument carries.
            confArg += s + "|";
            getConfigManager().setString("user-source.config-arg", confArg); // used at import time

            // We also pass this when querying on an AD.
            getConfigManager().setString("auth.source.config-arg", s); // used during sign-ins for querying the AD
        }

        if (StringUtils.isNotBlank(setupData.getUserSourceADGroupOUFilter())) {
            getConfigManager().setString("user-source.ad.group-ou-filter", setupData.getUserSourceADGroupOUFilter());
        }

        // Both Samba variants store the same environment string for sign-in lookups and for
        // import.
        if (setupData.getUserSourceType() == OptionsUserSourceType.UNIX_SAMBA
                || setupData.getUserSourceType() == OptionsUserSourceType.MAC_SAMBA) {
            String sambaEnvStr = OptionsUserSource.formatSambaEnvConfigString(
                    setupData.getUserSourceServer(),
                    setupData.getUserSourceUserName(),
                    setupData.getUserSourcePassword());
            getConfigManager().setString("auth.source.env-vars", sambaEnvStr); //for querying a samba server when signing-in
            getConfigManager().setString("user-source.env-vars", sambaEnvStr);
        }

        // The status is built with the page's current task id, which ties this background run to
        // the popup that getOnFinishJS produces.
        TaskStatus taskStatus = new TaskStatus(getMessages().getMessage("user-import"), getTaskId());
        // Only queued here; the sync runs later, reporting progress through the same TaskStatus.
        getBackgroundTaskManager().addSingleRunTask(taskStatus, () ->
                getSynchronisationManager().syncUsersAndGroups(false, false, taskStatus));
        getBackgroundTaskManager().addTaskStatusToHolder(taskStatus);
    }

    @SuppressWarnings({"UnusedDeclaration"})
    public String getAccountSelectionStrategyText() {
        // Any strategy other than SingleUser, including null, is described as the immediate
        // strategy.
        if (getSetupData().getAccountSelectionStrategy() == SetupData.AccountSelectionStrategy.SingleUser) {
            return getMessages().getMessage("strategy-min-impact");
        } else {
            return getMessages().getMessage("strategy-immediate");
        }
    }

    @SuppressWarnings({"UnusedDeclaration"})
    public boolean isProfessional() {
        // Drives the Professional-only parts of the page template, matching the Professional
        // branches in performSetup.
        return getSetupData().getOrgType() == LicenseManager.License.OrganizationType.Professional;
    }

    @SuppressWarnings({"UnusedDeclaration"})
    public boolean isEducational() {
        return getSetupData().getOrgType() == LicenseManager.License.OrganizationType.Educational;
    }

    /**
     * No groups means every user, so the localized all-users name is shown instead of an empty
     * string.
     */
    public String getUserSourceGroup() {
        List<String> groups = getSetupData().getUserSourceGroup();

        if (groups == null || groups.isEmpty()) {
            return Group.getAllUsersDisplayName(getLocale());
        }

        // List.sort reorders the list returned by the setup data in place, so later readers see
        // the sorted order too. For example, ["b","A"] becomes "A, b".
        groups.sort(String.CASE_INSENSITIVE_ORDER);

        return StringUtils.join(groups, ", ");
    }
}
