/*
 * Status page for central reports, open to holders of CanAccessCentralReports, whose checks read
 * the server-wide ServerConfig for the configured report databases and the require-all-servers
 * setting.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.server.ServerConfig;

import java.util.List;

public class CentralReportsStatus extends BasePaperCutPage {
    public static final String PAGE_NAME = CentralReportsStatus.class.getSimpleName();

    @Override
    public AccessRightList getPageAccessRights() {
        return new AccessRightList(AccessRight.CanAccessCentralReports);
    }

    public boolean isAtLeastOneServerConfigured(){
        return !getCentralReportsDatabaseConfigs().isEmpty();
    }

    public boolean isRequireAllRemoteSites(){
        return getServerConfig().isCentralReportsRequireAllServers();
    }

    public List<ServerConfig.CentralReportsDatabaseConfig> getCentralReportsDatabaseConfigs() {
        return getServerConfig().getAllCentralReportsDatabaseConfig();
    }

    /**
     * Always returns the ServerConfig singleton, so every getter here reads the same shared
     * configuration rather than page state.
     */
    public ServerConfig getServerConfig(){
        return ServerConfig.getInstance();
    }
}
