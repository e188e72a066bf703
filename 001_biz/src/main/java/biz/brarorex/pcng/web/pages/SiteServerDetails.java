/*
 * Backs the edit page for one site server, identified by the uuid property that the other
 * properties hang off. A caller opens it through showServer, which fills the form from the server
 * record and notes whether it was enabled; each render then reloads the record, sends the user to
 * the list if it is gone, and decides whether the enable checkbox may be used, based on API
 * version and licensed site server counts. saveServer checks access rights, form validation and
 * display name uniqueness, then writes the edited fields in a new transaction under a per-server
 * lock and logs any enable or disable change. deleteServer refuses while any device definition
 * still points at this server, then deletes it, logs the deletion and returns to the list.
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

    public String RADIO_NETWORK_ADDRESS_IP = "IP";
    public String RADIO_NETWORK_ADDRESS_CUSTOM = "CUSTOM";

    /**
     * Whether the enable checkbox is active; reset to true at the start of every render and
     * cleared only by the version or license checks.
     */
    private boolean _activeEnableServerCheckbox = true;

    abstract public ServerManager getServerManager();

    abstract public LicenseManager getLicenseManager();

    abstract public ExtDeviceManager getExtDeviceManager();

    abstract public ApplicationLogManager getApplicationLogManager();

    abstract public TransactionHelper getTransactionHelper();

    // uuid of the server this page is displayed for
    abstract public void setUuid(String uuid);
    abstract public String getUuid();

    abstract public void setServerName(String serverName);
    abstract public String getServerName();

    abstract public void setDisplayName(String displayName);
    abstract public String getDisplayName();

    abstract public void setInstalledVersion(String installedVersion);
    abstract public String getInstalledVersion();

    abstract public void setServerLocation(String location);
    abstract public String getServerLocation();

    abstract public void setNetworkAddress(String networkAddress);
    abstract public String getNetworkAddress();

    abstract public void setNotes(String notes);
    abstract public String getNotes();

    abstract public void setEnabled(String enabled);
    abstract public String getEnabled();

    abstract public void setWasEnabled(boolean wasEnabled);
    abstract public boolean isWasEnabled();

    abstract public void setRequestedDatabaseSync(String requestedDBSync);
    abstract public String getRequestedDatabaseSync();

    abstract public String getSelectedButton();

    public void pageBeginRender(PageEvent event)
    {
        Server server = getServerManager().getServerByUuid(getUuid());

        if (server == null)
        {
            // the server no longer exists, should render the list instead.
            throw new PageRedirectException("SiteServerList");
        }

        // Reset before the checks so a block set by an earlier render does not carry over.
        _activeEnableServerCheckbox = true;
        // If the server is not enabled, compare its API version with the primary server's.
        if (!server.isEnabled())
        {
            // Only a disabled server is compared. An older site API blocks enabling and warns,
            // while a newer one only warns and leaves the checkbox active.
            int siteAPIVersion = Server.getServerAPIVersion(server.getMajorVersion(), server.getMinorVersion(), server.getBuildId());
            int primaryAPIVersion = Server.getServerAPIVersion();
            if (siteAPIVersion < primaryAPIVersion)
            {
                // Version of the site server API is less than the primary server API version, we must
                // prevent the site server from being enabled
                _activeEnableServerCheckbox = false;
                addWarningMessage(format("warn-version-mismatch", server.getMajorVersion() + "." + server.getMinorVersion() + "." + server.getBuildId()));
            }
            else if (siteAPIVersion > primaryAPIVersion)
            {
                // Version of the site server API is greater than the primary server API version, this version of
                // the primary server may be behind - warn the admin
                addWarningMessage(format("warn-possible-version-mismatch", server.getMajorVersion() + "." + server.getMinorVersion() + "." + server.getBuildId()));
            }
        }

        LicenseManager.License license = getLicenseManager().getLicenceWithoutUserCountCheck();

        // The count check runs only when the licensed site server value is above -1.
        if (license.getLicensedSiteServers() > -1)
        {
            // If the server is being enabled but license does not support enabling the site server, prevent enablement
            int enabledCount = getServerManager().listServers(ServerTypeEnum.SITE, true, false).size();
            // Enabling is blocked once enabled site servers reach the available count; for
            // example, with 2 available and 2 enabled, a disabled server gets an inactive
            // checkbox, while an already enabled server is never blocked by this check.
            if (enabledCount >= license.getAvailableSiteServers() && !server.isEnabled())
            {
                _activeEnableServerCheckbox = false;
                addWarningMessage(getMessage("license-limit"));
            }
        }

        // During a form rewind the fields are not reloaded from the server, so submitted values
        // are not overwritten before saveServer reads them.
        if (!event.getRequestCycle().isRewinding())
            setPageProperties(server);
    }

    public AccessRightList getPageAccessRights()
    {
        return new AccessRightList(AccessRight.CanAccessDevicesSection);
    }

    public void showServer(Server server)
    {
        // The uuid is set first because pageBeginRender looks the server up by it when the
        // activated page renders.
        setUuid(server.getUuid());

        setPageProperties(server);

        // wasEnabled is captured only here and at the end of saveServer; saveServer compares it
        // with the submitted state to detect enable and disable changes.
        setWasEnabled(server.isEnabled());

        getRequestCycle().activate(this);
    }

    private void setPageProperties(Server server)
    {
        setServerName(server.getServerName());
        setDisplayName(server.getDisplayName());

        Integer patchVersion = server.getPatchVersion();
        // A missing patch version gives a two-part version; for example major 20, minor 1, patch 4
        // and build "123" gives "20.1.4 (Build 123)", and without a patch "20.1 (Build 123)".
        if (null != patchVersion)
        {
            setInstalledVersion(String.format("%d.%d.%d (Build %s)", server.getMajorVersion(), server.getMinorVersion(), patchVersion, server.getBuildId()));
        }
        else
        {
            setInstalledVersion(String.format("%d.%d (Build %s)", server.getMajorVersion(), server.getMinorVersion(), server.getBuildId()));
        }
        setServerLocation(server.getLocation());
        setNetworkAddress(server.getNetworkAddress());
        setNotes(server.getNotes());
        setEnabled(Boolean.toString(server.isEnabled()));

        // A requested sync tick value of 0 shows the "no-db-sync" message; any other value is
        // treated as epoch milliseconds and formatted as a date and time.
        if(server.getRequestedSyncTicks() == 0)
            setRequestedDatabaseSync(getMessage("no-db-sync"));
        else
            setRequestedDatabaseSync(formatDateTime(new Date(server.getRequestedSyncTicks())));
    }

    // calc pseudo-value for "Custom" radio button displayed on page
    public String getCustomNetworkAddress()
    {
        // A non-empty address selects the CUSTOM radio and an empty or null one selects IP, which
        // is why the setter below ignores its value.
        return StringUtils.isNotEmpty(getNetworkAddress()) ? RADIO_NETWORK_ADDRESS_CUSTOM : RADIO_NETWORK_ADDRESS_IP;
    }

    // dummy setter, the value is derived from the network address
    public void setCustomNetworkAddress(String value)
    {
    }

    public boolean isActiveEnableServerCheckbox()
    {
        return _activeEnableServerCheckbox;
    }

    public void saveServer(final IRequestCycle cycle)
    {
        // Cancel is handled before the access check, so even a user without edit rights can always
        // leave the page.
        if ("CANCEL".equals(getSelectedButton()))
        {
            cycle.activate("SiteServerList");
            return;
        }

        if (!getPaperCutVisit().getAccessRights().hasAccessRight(AccessRight.CanEditDevices))
        {
            addWarningMessage(ErrorAccessDenied.getGeneralAccessDeniedMsg(cycle));
            return;
        }

        ValidationDelegate delegate = (ValidationDelegate) getBeans().getBean("delegate");

        if(delegate.getHasErrors())
        {
            addErrorMessage(delegate.getFirstError().toString());
            return;
        }

        // Check for duplicated site server name
        List<Server> serverList = getServerManager().listServers(ServerTypeEnum.SITE, false, false);
        for (Server serverItem : serverList)
        {
            // We must ignore the current server.
            // When the DisplayName has changed, the UUID will remain exactly the same.
            // If the display name has changed and matches one we have already seen we must prevent the change
            if (StringUtils.trimToEmpty(getDisplayName()).equalsIgnoreCase(serverItem.getDisplayName()) && !Objects.equals(getUuid(), serverItem.getUuid()))
            {
                // Attaching the error to the name input lets the form highlight that field as well
                // as show the message.
                delegate.setFormComponent((IFormComponent) getComponent("inputServerName"));
                delegate.record(format("error-duplicate-server-name", getDisplayName()), ValidationConstraint.CONSISTENCY);
                addErrorMessage(delegate.getFirstError().toString());
                return;
            }
        }

        // Any value other than "true" (ignoring case), including null, counts as disabled.
        final boolean isEnabled = Boolean.parseBoolean(getEnabled());
        if (isEnabled && !isWasEnabled())
        {
            // the server is being newly enabled
            getServerManager().prepareForOfflineOperation();
        }

        getTransactionHelper().runInNewTransaction(new Runnable()
        {
            public void run()
            {
                ServiceLocks.runWithLock(ServiceLocks.LockType.ModifyServer, getUuid(), new Runnable()
                {
                    public void run()
                    {
                        // The server is reloaded inside the lock so the edits apply to the current
                        // record; requireNonNull throws if the server was deleted after the page
                        // was rendered.
                        Server server = getServerManager().getServerByUuid(getUuid());

                        Objects.requireNonNull(server).setDisplayName(StringUtils.trimToEmpty(getDisplayName()));
                        server.setLocation(StringUtils.trimToEmpty(getServerLocation()));
                        server.setNetworkAddress(StringUtils.trimToEmpty(getNetworkAddress()));
                        server.setNotes(StringUtils.trimToEmpty(getNotes()));

                        server.setEnabled(isEnabled);

                        getServerManager().saveServer(server);

                        // isWasEnabled still holds the state from before this save, because it is
                        // updated only after the transaction, so exactly one of the enable or
                        // disable log entries is written when the state changes.
                        if (isEnabled && !isWasEnabled())
                        {
                            getApplicationLogManager().logInfo(getClass(), "SiteServerDetails.enabled-server",
                                                               server.getVerboseName(), getPaperCutVisit().getUserName());
                        }
                        else if (!isEnabled && isWasEnabled())
                        {
                            getApplicationLogManager().logWarn(getClass(), "SiteServerDetails.disabled-server",
                                                               server.getVerboseName(), getPaperCutVisit().getUserName());
                        }
                    }
                });
            }
        });

        if (isEnabled && !isWasEnabled())
        {
            // The config change notification is sent after the transaction has finished and only
            // for a newly enabled server.
            getServerManager().notifyConfigChangeOrSyncPacketError();
        }
        // Recording the new state means a later save from the same page sees no change unless the
        // checkbox is toggled again.
        setWasEnabled(isEnabled);

        addStatusMessage(getMessage("save-success"));

        // Only OK returns to the list; any other non-cancel button keeps the page open with the
        // status message.
        if ("OK".equals(getSelectedButton()))
        {
            cycle.activate("SiteServerList");
        }
    }

    public void deleteServer(IRequestCycle cycle)
    {
        if (!getPaperCutVisit().getAccessRights().hasAccessRight(AccessRight.CanEditDevices))
        {
            addWarningMessage(ErrorAccessDenied.getGeneralAccessDeniedMsg(cycle));
            return;
        }

        String serverUuid = getUuid();
        // Without a uuid there is nothing to delete, so the user goes straight back to the list.
        if (serverUuid == null)
        {
            cycle.activate("SiteServerList");
            return;
        }

        // Refuse to delete a server that still has devices attached.
        List<ExtDeviceDefinition> deviceList = getExtDeviceManager().findExtDeviceDefinitions(new PrinterFilter(), -1, -1);
        // Every device definition returned is scanned, and the first one whose site server uuid
        // equals this server's stops the delete with an error.
        for(ExtDeviceDefinition device : deviceList)
        {
            String uuid = device.getSiteServerUuid();
            if (null != uuid && uuid.equals(serverUuid))
            {
                addErrorMessage(getMessage("error-delete-with-devices-attached"));
                return;
            }
        }

        Server server = getServerManager().getServerByUuid(serverUuid);
        // If the server was already removed, nothing is deleted or logged and the user returns to
        // the list.
        if (server == null)
        {
            // the server has been deleted for this record.
            cycle.activate("SiteServerList");
            return;
        }

        getServerManager().deleteServer(server);
        getApplicationLogManager().logWarn(getClass(), "SiteServerDetails.deleted-server",
                                           server.getVerboseName(), getPaperCutVisit().getUserName());

        // The uuid is cleared after deletion so this page no longer refers to the removed server.
        setUuid(null);
        cycle.activate("SiteServerList");
    }
}
