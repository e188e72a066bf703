/*
 * Backs the admin page that lists site servers in a sortable, paged table, and sends the visitor
 * to the dashboard when site servers are not in use. On each render it checks the licence and may
 * add a warning. The inner table model loads the site servers, applies the quick-find name filter,
 * and pairs each server with the number of devices whose site-server UUID matches its own. For
 * each page request it sorts those rows and cuts out the requested slice. Status text and icons
 * are derived from the enabled flag and the server state, and selecting a row hands that server to
 * the details page.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.domain.PrinterFilter;
import biz.brarorex.pcng.domain.Server;
import biz.brarorex.pcng.domain.ServerStateEnum;
import biz.brarorex.pcng.domain.ServerTypeEnum;
import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.ext.device.ExtDeviceDefinition;
import biz.brarorex.pcng.ext.device.ExtDeviceManager;
import biz.brarorex.pcng.service.LicenseManager;
import biz.brarorex.pcng.service.ServerManager;
import biz.brarorex.pcng.web.util.WebUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.tapestry.IAsset;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.contrib.table.model.IBasicTableModel;
import org.apache.tapestry.contrib.table.model.ITableColumn;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;

/**
 * Display the list of site servers
 *
 */
public abstract class SiteServerList extends BasePaperCutPage implements PageRenderListener {

    public abstract ServerManager getServerManager();

    public abstract ExtDeviceManager getExtDeviceManager();

    public abstract LicenseManager getLicenseManager();

    public static final String PAGE_NAME = "SiteServerList";

    public abstract String getQuickFindName();

    public abstract void setQuickFindName(String quickFindName);

    /**
     * This tablemodel is used to implement the server data grid.
     */
    private final IBasicTableModel _tableModel = new SiteServerListTableModel();

    @Override
    public void pageBeginRender(PageEvent event) {

        // Checked before the licence logic; when false the page redirects and returns, so nothing
        // else on the page runs.
        if (!this.getServerManager().isSiteServers()) {
            WebUtils.redirectToPage(event.getRequestCycle().getPage("Dashboard"));
            return;
        }

        // Warn when there are more site servers than the licence allows.
        LicenseManager.License license = this.getLicenseManager().getLicenceWithoutUserCountCheck();

        // A licensed count of -1 or lower skips the licence warning entirely.
        if (license.getLicensedSiteServers() > -1) {
            List<Server> serverList = this.getServerManager().listServers(ServerTypeEnum.SITE, true, false);

            // The first list, fetched with different flags, only acts as a gate; the warning is
            // raised only when the second list is strictly larger than the available count. With 5
            // available, 5 in the first list and 6 in the second, the warning shows; with 5 in the
            // second, it does not.
            if (serverList.size() >= license.getAvailableSiteServers()) {
                List<Server> serverListLongId = this.getServerManager().listServers(ServerTypeEnum.SITE, false, false);
                if (serverListLongId.size() > license.getAvailableSiteServers()) {
                    // Existing warnings are cleared first, so the licence warning is the one
                    // shown.
                    super.clearWarningMessages();
                    super.addWarningMessage(getMessage("license-limit"));
                }
            }
        }
    }

    @Override
    public AccessRightList getPageAccessRights() {
        return new AccessRightList(AccessRight.CanAccessDevicesSection);
    }

    /**
     * The same model instance serves every render of this page object; its cached rows are dropped
     * each time a page of rows is handed out.
     */
    public IBasicTableModel getTableModel() {
        return _tableModel;
    }

    /**
     * Checks run in order: a disabled server reads as disabled whatever its state, then init, then
     * online, then offline; any other state gives the unknown message. The status column sorts on
     * this localized text.
     */
    public String getStatusText(Server server) {
        if (!server.isEnabled()) {
            return getMessage("disabled");
        }

        ServerStateEnum state = server.getServerState();

        if (state.isSiteInit()) {
            return getMessage("init");
        }
        if (state.isSiteOnline()) {
            return getMessage("online");
        }
        if (state == ServerStateEnum.OFFLINE) {
            return getMessage("offline");
        }

        return getMessage("unknown");
    }

    /**
     * Follows the same precedence as the status text, but the online icon is chosen directly by
     * the ONLINE and PROXY states rather than by isSiteOnline.
     */
    public IAsset getServerIcon(Server server) {
        if (!server.isEnabled()) {
            return getAsset("serverDisabled");
        }

        ServerStateEnum state = server.getServerState();

        if (state.isSiteInit()) {
            return getAsset("serverInitialize");
        }
        if (state == ServerStateEnum.ONLINE || state == ServerStateEnum.PROXY) {
            return getAsset("serverOnline");
        }
        if (state == ServerStateEnum.OFFLINE) {
            return getAsset("serverOffline");
        }

        return getAsset(null);
    }

    public String getLastStatusUpdate(Server server) {
        return formatDateTime(server.getModifiedDate());
    }

    /**
     * The first service parameter must be a Long server id. An unknown id adds an error and leaves
     * this page in place; otherwise the details page is given the server to display.
     */
    public void selectServer(IRequestCycle cycle) {
        Server server = this.getServerManager().getServerById((Long) cycle.getServiceParameters()[0]);
        if (server == null) {
            super.addErrorMessage("No site server with id: " + cycle.getServiceParameters()[0]);
            return;
        }

        SiteServerDetails details = (SiteServerDetails) cycle.getPage("SiteServerDetails");
        details.showServer(server);
    }

    public void doQuickFind(IRequestCycle cycle) {
        // Nothing to do: the table model applies the quick-find filter when the page re-renders.
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Inner class that implements the model of the server table.
    // ////////////////////////////////////////////////////////////////////////////////////////////////////////

    protected class SiteServerListTableModel implements IBasicTableModel {

        /**
         * Rows of {Server, Integer device count}. Null means not loaded, and the field is reset to
         * null once a page of rows has been handed out, so the next render reloads.
         */
        private List<Object[]> _siteServers;

        /**
         * Loads on demand, so a getRowCount call followed by getCurrentPageRows in the same render
         * shares one load.
         */
        public int getRowCount() {
            if (_siteServers == null) {
                loadSiteServers();
            }
            return _siteServers.size();
        }

        public Iterator<Object[]> getCurrentPageRows(int nFirst, int nPageSize, @Nullable ITableColumn objSortColumn, boolean bSortOrder) {

            if (_siteServers == null) {
                loadSiteServers();
            }
            List<Object[]> siteServers = _siteServers;
            // Taking the list and clearing the field makes the following call reload from the
            // server manager, so rows are not carried over to a later request.
            _siteServers = null;

            String sortColumn = objSortColumn == null ? null : objSortColumn.getColumnName();

            siteServers.sort(createComparator(bSortOrder, sortColumn));

            // Both bounds are clamped to the list size, so a page past the end yields an empty
            // iterator. With 25 rows, nFirst 20 and page size 10 give rows 20 to 24, while nFirst
            // 30 gives the range 25 to 25, which is empty.
            int fromIndex = Math.min(nFirst, siteServers.size());
            int toIndex = Math.min(nFirst + nPageSize, siteServers.size());

            return siteServers.subList(fromIndex, toIndex).iterator();
        }

        /**
         * A null or unrecognized column name falls through to the display-name comparator. Text
         * columns compare case-insensitively, and a true bSortOrder reverses the whole ordering.
         */
        private Comparator<Object[]> createComparator(final boolean bSortOrder, final @Nullable String sortColumn) {
            Comparator<Object[]> cmp;
            // No sort column sorts by display name.
            switch(sortColumn == null ? "displayName" : sortColumn) {
                case "displayName":
                default:
                    cmp = (o1, o2) -> {
                        if (o1 == o2) return 0;
                        final String displayName1 = ((Server) o1[0]).getDisplayName();
                        final String displayName2 = ((Server) o2[0]).getDisplayName();
                        return displayName1.compareToIgnoreCase(displayName2);
                    };
                    break;
                case "status":
                    // Orders rows by the localized status text, so the order follows the alphabet
                    // of the current language rather than the order of the state enum.
                    cmp = (o1, o2) -> {
                        if (o1 == o2) return 0;
                        final String statusText1 = getStatusText((Server) o1[0]);
                        final String statusText2 = getStatusText((Server) o2[0]);
                        return statusText1.compareToIgnoreCase(statusText2);
                    };
                    break;
                case "hostName":
                    cmp = (o1, o2) -> {
                        if (o1 == o2) return 0;
                        final String hostName1 = ((Server) o1[0]).getServerName();
                        final String hostName2 = ((Server) o2[0]).getServerName();
                        return hostName1.compareToIgnoreCase(hostName2);
                    };
                    break;
                case "lastUpdate":
                    cmp = (o1, o2) -> {
                        if (o1 == o2) return 0;
                        final Date date1 = ((Server) o1[0]).getModifiedDate();
                        final Date date2 = ((Server) o2[0]).getModifiedDate();
                        return date1.compareTo(date2);
                    };
                    break;
                case "deviceCount":
                    // Reads the Integer that loadSiteServers stores in slot 1 of each row.
                    cmp = (o1, o2) -> {
                        if (o1 == o2) return 0;
                        final Integer deviceCount1 = (Integer)o1[1];
                        final Integer deviceCount2 = (Integer)o2[1];
                        return deviceCount1.compareTo(deviceCount2);
                    };
                    break;
            }
            if (bSortOrder) {
                cmp = Collections.reverseOrder(cmp);
            }
            return cmp;
        }

        private void loadSiteServers() {

            // Load all servers.
            List<Server> serverList = SiteServerList.this.getServerManager().listServers(ServerTypeEnum.SITE, false, false);

            // Apply any QuickFind filter
            if (StringUtils.isNotBlank(getQuickFindName())) {

                // Case insensitive matching
                serverList.removeIf(server ->
                        !server.getDisplayName().toLowerCase().contains(getQuickFindName().toLowerCase()));
            }

            // Each row holds the server and its device count.
            _siteServers = new ArrayList<>(serverList.size());

            // Load all site-servers devices.
            List<ExtDeviceDefinition> deviceList =
                SiteServerList.this.getExtDeviceManager().findExtDeviceDefinitions(new PrinterFilter(), -1, -1);

            // Add the number of devices for each site server
            for (Server server : serverList) {
                // Every device is scanned for each server, so the cost grows with servers times
                // devices, and devices without a site-server UUID are never counted. If two of
                // three devices carry this server's UUID, the row holds 2.
                int deviceCount = 0;
                for (ExtDeviceDefinition device: deviceList) {
                    final String uuid = device.getSiteServerUuid();
                    if (uuid != null && uuid.equals(server.getUuid())) {
                        deviceCount++;
                    }
                }

                // Slot 0 holds the Server and slot 1 the boxed count, the layout the comparators
                // cast against.
                _siteServers.add(new Object[] { server, deviceCount });
            }
        }
    }
}
