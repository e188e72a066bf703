/*
 * Backs the page for viewing and editing one site server, identified by its UUID. showServer
 * copies a server record into the page properties, records its enabled state in wasEnabled and
 * activates the page. pageBeginRender reloads the record on every render, returning to the list if
 * it is gone. It also decides whether the enable checkbox may be used, and refills the properties
 * unless a form submit is being rewound. saveServer checks cancel, rights, validation and
 * duplicate names, then writes the edited fields inside a new transaction under a per-server lock.
 * Enable and disable transitions are detected against wasEnabled; deleteServer refuses while any
 * device points at the server.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.domain.PrinterFilter;
import biz.brarorex.pcng.domain.Server;
import biz.brarorex.pcng.domain.ServerTypeEnum;
import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.ext.device.ExtDeviceDefinition;
import biz.brarorex.pcng.ext.device.ExtDeviceManager;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.LicenseManager;
import biz.brarorex.pcng.service.ServerManager;
import biz.brarorex.pcng.service.ServiceLocks;

import com.papercut.server.lang.service.TransactionHelper;

import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.PageRedirectException;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;
import org.apache.tapestry.form.IFormComponent;
import org.apache.tapestry.valid.ValidationConstraint;
import org.apache.tapestry.valid.ValidationDelegate;

public abstract class SiteServerDetails extends BasePaperCutPage implements PageRenderListener
{
    public static final String PAGE_NAME = "SiteServerDetails";

    public abstract ServerManager getServerManager();

    public abstract void setUuid(String uuid);

    public abstract String getUuid();

    public abstract void setServerName(String serverName);

    public abstract String getServerName();

    public abstract void setDisplayName(String serverName);

    public abstract String getDisplayName();

    public abstract void setInstalledVersion(String installedVersion);

    public abstract String getInstalledVersion();

    public abstract void setServerLocation(String serverLocation);

    public abstract String getServerLocation();

    public abstract void setNetworkAddress(String networkAddress);

    public abstract String getNetworkAddress();

    public abstract void setNotes(String notes);

    public abstract String getNotes();

    public abstract void setEnabled(String enabled);

    public abstract String getEnabled();

    public abstract void setWasEnabled(boolean enabled);

    public abstract boolean isWasEnabled();

    public abstract void setRequestedDatabaseSync(String requestedDatabaseSync);

    public abstract String getRequestedDatabaseSync();

    public abstract String getSelectedButton();

    /**
     * Values for the network-address radio group; getCustomNetworkAddress chooses between them.
     */
    public String RADIO_NETWORK_ADDRESS_IP = "IP";
    public String RADIO_NETWORK_ADDRESS_CUSTOM = "CUSTOM";

    /**
     * Recomputed at the start of every render. It is cleared when a disabled server has an older
     * API version than this server, or when no licensed site-server slot is free.
     */
    private boolean _activeEnableServerCheckbox = true;

    public abstract LicenseManager getLicenseManager();

    public abstract ExtDeviceManager getExtDeviceManager();

    public abstract ApplicationLogManager getApplicationLogManager();

    public abstract TransactionHelper getTransactionHelper();

    // Called at start of rendering of page
    @Override
    public void pageBeginRender(PageEvent event)
    {
        // A null or stale UUID gives no record, and the user is sent back to the server list.
        Server server = getServerManager().getServerByUuid(getUuid());
        if (server == null)
        {
            throw new PageRedirectException("SiteServerList");
        }

        // Reset before the checks so that a false value left by an earlier render of this page
        // object does not carry over.
        _activeEnableServerCheckbox = true;
        if (!server.isEnabled())
        {
            // Only disabled servers are version-checked, so a server that is already enabled can
            // always be left enabled or be disabled.
            int site_api_version = Server.getServerAPIVersion(server.getMajorVersion(), server.getMinorVersion(), server.getBuildId());
            int primary_api_version = Server.getServerAPIVersion();
            if (site_api_version < primary_api_version)
            {
                // A site server with a lower version can't be enabled
                _activeEnableServerCheckbox = false;
                // The version is shown as major.minor.build; for example, major 20, minor 1 and
                // build 4 give "20.1.4".
                addWarningMessage(format("warn-version-mismatch", server.getMajorVersion() + "." + server.getMinorVersion() + "." + server.getBuildId()));
            }
            else if (site_api_version > primary_api_version)
            {
                // A higher version may be enabled, but warn of a possible mismatch
                addWarningMessage(format("warn-possible-version-mismatch", server.getMajorVersion() + "." + server.getMinorVersion() + "." + server.getBuildId()));
            }
        }

        LicenseManager.License license = getLicenseManager().getLicenceWithoutUserCountCheck();
        // A licensed count of -1 skips the limit; any value of zero or more enforces it.
        if (license.getLicensedSiteServers() > -1)
        {
            // Example: with 3 available slots and 3 servers counted, a disabled server gets an
            // inactive checkbox and a warning. An enabled server is never blocked by this check.
            int enabledCount = getServerManager().listServers(ServerTypeEnum.SITE, true, false).size();
            if (enabledCount >= license.getAvailableSiteServers() && !server.isEnabled())
            {
                _activeEnableServerCheckbox = false;
                addWarningMessage(getMessage("license-limit"));
            }
        }

        // While a submitted form is rewinding, the properties hold the user's input for saveServer
        // and must not be overwritten from the database.
        if (!(event.getRequestCycle().isRewinding()))
        {
            setPageProperties(server);
        }
    }

    @Override
    public AccessRightList getPageAccessRights()
    {
        return new AccessRightList(AccessRight.CanAccessDevicesSection);
    }

    // Called with the active page aware of the current server record
    public void showServer(Server server)
    {
        // wasEnabled is set only here, so it stays the baseline that saveServer compares against
        // until a save updates it.
        setUuid(server.getUuid());
        setPageProperties(server);

        setWasEnabled(server.isEnabled());

        getRequestCycle().activate(this);
    }

    private void setPageProperties(Server server)
    {
        setServerName(server.getServerName());
        setDisplayName(server.getDisplayName());

        // The patch number is optional and changes the format. For example, 20, 1, patch 4 and
        // build "abc" give "20.1.4 (Build abc)"; without a patch they give "20.1 (Build abc)".
        Integer patchVersion = server.getPatchVersion();

        if (null != patchVersion)
        {
            setInstalledVersion(
                String.format(
                    "%d.%d.%d (Build %s)",
                    server.getMajorVersion(),
                    server.getMinorVersion(),
                    patchVersion,
                    server.getBuildId()));
        }
        else
        {
            setInstalledVersion(
                String.format(
                    "%d.%d (Build %s)",
                    server.getMajorVersion(),
                    server.getMinorVersion(),
                    server.getBuildId()));
        }

        setServerLocation(server.getLocation());
        setNetworkAddress(server.getNetworkAddress());
        setNotes(server.getNotes());
        setEnabled(Boolean.toString(server.isEnabled()));

        // Zero ticks means no sync has been requested; any other value is read as epoch
        // milliseconds for Date.
        if (server.getRequestedSyncTicks() == 0L)
        {
            setRequestedDatabaseSync(getMessage("no-db-sync"));
        }
        else
        {
            setRequestedDatabaseSync(formatDateTime(new Date(server.getRequestedSyncTicks())));
        }
    }

    public String getCustomNetworkAddress()
    {
        // Any non-empty address selects CUSTOM; a null or empty address selects IP.
        return StringUtils.isNotEmpty(getNetworkAddress()) ? RADIO_NETWORK_ADDRESS_CUSTOM : RADIO_NETWORK_ADDRESS_IP;
    }

    /**
     * The submitted radio choice is dropped, because the getter always derives the choice from the
     * network address itself.
     */
    public void setCustomNetworkAddress(String value)
    {
        // don't do anything here
    }

    public boolean isActiveEnableServerCheckbox()
    {
        return _activeEnableServerCheckbox;
    }

    public void saveServer(IRequestCycle cycle)
    {
        // Cancel leaves the page before the rights and validation checks, so it never writes
        // anything.
        if ("CANCEL".equals(getSelectedButton()))
        {
            // User cancel
            cycle.activate("SiteServerList");
            return;
        }

        // Ensure that the user has the appropriate access rights because
        // we're going to actually save the server.
        if (!getPaperCutVisit().getAccessRights().hasAccessRight(AccessRight.CanEditDevices))
        {
            // Show an access denied warning on the page.
            addWarningMessage(ErrorAccessDenied.getGeneralAccessDeniedMsg(cycle));
            return;
        }

        // The validation result is checked manually here.
        ValidationDelegate delegate = (ValidationDelegate) getBeans().getBean("delegate");
        // The delegate holds the errors that field validation recorded while the form was
        // rewinding; only the first one is shown.
        if (delegate.getHasErrors())
        {
            addErrorMessage(delegate.getFirstError().toString());
            return;
        }

        // Ensure that user has not provided duplicate server name
        List<Server> serverList = getServerManager().listServers(ServerTypeEnum.SITE, false, false);
        for (Server serverItem : serverList)
        {
            // The trimmed input is compared case-insensitively with each stored name, skipping
            // this server's own UUID. So "Branch A " clashes with another server named "branch a",
            // but renaming this server to a new casing of its own name is allowed.
            if (StringUtils.trimToEmpty(getDisplayName()).equalsIgnoreCase(serverItem.getDisplayName()) && !Objects.equals(getUuid(), serverItem.getUuid()))
            {
                delegate.setFormComponent((IFormComponent)getComponent("inputServerName"));
                delegate.record(format("error-duplicate-server-name", getDisplayName()), ValidationConstraint.CONSISTENCY);
                addErrorMessage(delegate.getFirstError().toString());
                return;
            }
        }

        // At this stage we have validated everything and the user has chosen to save
        // their changes.

        final boolean isEnabled = Boolean.parseBoolean(getEnabled());

        // Runs only on a false-to-true transition, and before the transaction starts.
        if (isEnabled && !isWasEnabled())
        {
            getServerManager().prepareForOfflineOperation();
        }

        // The record is reloaded inside the lock, so the edits are applied to its current state.
        // requireNonNull throws if the server was deleted after the checks above.
        getTransactionHelper().runInNewTransaction(
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        ServiceLocks.runWithLock(
                                ServiceLocks.LockType.ModifyServer,
                                getUuid(),
                                new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        Server server = getServerManager().getServerByUuid(getUuid());

                                        // Each text field is trimmed, and a null field is stored
                                        // as an empty string.
                                        Objects.requireNonNull(server).setDisplayName(StringUtils.trimToEmpty(getDisplayName()));
                                        server.setLocation(StringUtils.trimToEmpty(getServerLocation()));
                                        server.setNetworkAddress(StringUtils.trimToEmpty(getNetworkAddress()));
                                        server.setNotes(StringUtils.trimToEmpty(getNotes()));
                                        server.setEnabled(isEnabled);

                                        getServerManager().saveServer(server);

                                        // Only a change in enabled state is logged: enabling at
                                        // info level, disabling at warning level. A save that
                                        // keeps the state is not logged.
                                        if (isEnabled && !isWasEnabled())
                                        {
                                            getApplicationLogManager().logInfo(
                                                getClass(),
                                                "SiteServerDetails.enabled-server",
                                                server.getVerboseName(),
                                                getPaperCutVisit().getUserName());
                                        }
                                        else if (!isEnabled && isWasEnabled())
                                        {
                                            getApplicationLogManager().logWarn(
                                                getClass(),
                                                "SiteServerDetails.disabled-server",
                                                server.getVerboseName(),
                                                getPaperCutVisit().getUserName());
                                        }
                                    }
                                });
                    }
                });

        // Runs after runInNewTransaction has returned, so the notification follows the write.
        if (isEnabled && !isWasEnabled())
        {
            getServerManager().notifyConfigChangeOrSyncPacketError();
        }

        // Updating the baseline means a second Apply on the same page does not repeat the
        // enable-transition steps.
        setWasEnabled(isEnabled);

        // Post message in page indicating that the server has been updated
        addStatusMessage(getMessage("save-success"));

        // If "OK" then return to server listing
        if ("OK".equals(getSelectedButton()))
        {
            cycle.activate("SiteServerList");
        }
    }

    public void deleteServer(IRequestCycle cycle)
    {
        // Ensure that the user has the appropriate access rights because
        // we're going to actually delete the server.
        if (!getPaperCutVisit().getAccessRights().hasAccessRight(AccessRight.CanEditDevices))
        {
            // Show an access denied warning on the page.
            addWarningMessage(ErrorAccessDenied.getGeneralAccessDeniedMsg(cycle));

            return;
        }

        // Without a UUID there is nothing to delete, and the user goes back to the list.
        String serverUuid = getUuid();
        if (serverUuid == null)
        {
            cycle.activate("SiteServerList");
            return;
        }

        // Check no devices attached - only unattached servers can be deleted
        List<ExtDeviceDefinition> deviceList = getExtDeviceManager().findExtDeviceDefinitions(new PrinterFilter(), -1, -1);
        for (ExtDeviceDefinition device : deviceList)
        {
            String uuid = device.getSiteServerUuid();
            if (uuid != null && uuid.equals(serverUuid))
            {
                addErrorMessage(getMessage("error-delete-with-devices-attached"));
                return;
            }
        }

        // Reloaded after the device check; if the record is already gone, the user returns to the
        // list with nothing logged.
        Server server = getServerManager().getServerByUuid(serverUuid);
        if (server == null)
        {
            cycle.activate("SiteServerList");
            return;
        }

        // delete server
        getServerManager().deleteServer(server);

        // The log uses the server object loaded before the delete, so its name is still available.
        getApplicationLogManager().logWarn(getClass(), "SiteServerDetails.deleted-server", server.getVerboseName(), getPaperCutVisit().getUserName());

        // Reset values associated with page
        setUuid(null);

        // Refresh server list display and cancel edit.
        cycle.activate("SiteServerList");
    }
}
