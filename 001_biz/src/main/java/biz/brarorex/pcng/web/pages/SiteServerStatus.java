/*
 * Renders the status page shown during site-server setup; it is reachable as an external page and
 * needs no activation work. If the visitor is not logged in, rendering logs them in as an admin
 * with every access right, under the setup wizard label. The page also supplies the local server's
 * display name. It builds a link to the primary server's admin pages from the current request's
 * scheme and the configured primary address and ports.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.domain.Server;
import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.ServerManager;
import biz.brarorex.pcng.web.LoginType;
import biz.brarorex.pcng.web.Visit;
import biz.brarorex.pcng.web.setup.site.BaseSiteSetupPage;

import java.util.Collections;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;

import org.apache.tapestry.IExternalPage;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.callback.ICallback;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shows the site server status page
 *
 */
public abstract class SiteServerStatus extends BaseSiteSetupPage implements IExternalPage, PageRenderListener {

    private static final Logger logger = LoggerFactory.getLogger(SiteServerStatus.class);

    @Override
    public abstract void setCallback(ICallback callback);
    public abstract ServerManager getServerManager();

    public static final String PAGE_NAME = "SiteServerStatus";

    public void activateExternalPage(final Object[] objects, final IRequestCycle iRequestCycle) {
    }

    @Override
    public void pageBeginRender(PageEvent event) {
        logger.debug("Rendering site server status page: " + PAGE_NAME);

        Visit visit = (Visit) getVisit();
        // Only a visit that is not logged in is logged in here; an existing session keeps its own
        // rights.
        if (!visit.isLoggedIn()) {
            // For site-server setup wizard, log admin in automatically
            AccessRightList accessRights = new AccessRightList(AccessRight.values());
            // The value passed in the origin position is the request's User-Agent header.
            String fullIPOrigin = getRequestCycle().getRequestContext().getRequest().getHeader("User-Agent");

            visit.login(
                "[setup wizard]",
                accessRights,
                LoginType.Admin,
                fullIPOrigin,
                getConfigManager(),
                getPaperCutGlobal(),
                false,
                Collections.emptySet(),
                null,
                null,
                Optional.empty(),
                "");
        }
    }

    public String getServerDisplayName() {
        // The local server is looked up by the UUID in this process's server configuration; if no
        // server has that UUID, a generic localized label is shown.
        Server server = this.getServerManager().getServerByUuid(ServerConfig.getInstance().getServerUuid());
        if (server != null)
            return server.getDisplayName();
        else
            return getMessage("site-server");
    }

    public String getPrimaryServerAdminUrl() {
        HttpServletRequest request = getRequestCycle().getRequestContext().getRequest();
        ServerConfig serverConfig = ServerConfig.getInstance();

        String adminUrl;
        int port = "https".equalsIgnoreCase(request.getScheme()) ?
                serverConfig.getPrimaryServerSslPort() : serverConfig.getPrimaryServerPort();

        StringBuilder sb = new StringBuilder();
        sb.append(request.getScheme()).append("://");
        sb.append(serverConfig.getPrimaryServerAddress());
        // A port of zero is left out of the URL, so the scheme's default port applies.
        if (port != 0) {
            sb.append(":").append(port);
        }
        sb.append("/admin");
        adminUrl = sb.toString();

        return adminUrl;
    }
}
