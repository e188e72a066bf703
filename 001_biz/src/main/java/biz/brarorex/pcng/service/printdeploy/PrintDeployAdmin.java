/*
 * Turns the current HTTP request's visit into a PrintDeployAdminRights record holding the user
 * name and four manage flags, or rejects the request. A visit passes only when it exists, came
 * from an admin login and has print deploy admin rights. Any other case throws
 * PrintDeployUnauthorizedException, which Spring maps to HTTP 401.
 */
package biz.brarorex.pcng.service.printdeploy;

import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.web.LoginType;
import biz.brarorex.pcng.web.Visit;
import biz.brarorex.pcng.web.services.WebVisit;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PrintDeployAdmin {
    private static final Logger logger = LoggerFactory.getLogger(PrintDeployAdmin.class);

    private final WebVisit webVisit;

    @Autowired
    public PrintDeployAdmin(WebVisit webVisit) {
        this.webVisit = webVisit;
    }

    public PrintDeployAdminRights createAdminRights(HttpServletRequest req) throws PrintDeployUnauthorizedException {
        // Optional.ofNullable sends a missing visit to the same exception as a non-admin login, so
        // the two filters never see null.
        Visit adminUser = Optional.ofNullable(webVisit.getVisit(req)).filter(theVisit -> theVisit.getLoginType() == LoginType.Admin)
                        .filter(theVisit -> theVisit.getAccessRights().hasPrintDeployAdminRights()).orElseThrow(() ->
                                        new PrintDeployUnauthorizedException("Logged user does not have Print Deploy admin rights."));
        AccessRightList accessRights = adminUser.getAccessRights();
        // The flags go in by position in the order queues, zones, clients, settings. Each is
        // checked on its own, so an admin can hold any mix of them.
        PrintDeployAdminRights adminRights = new PrintDeployAdminRights(adminUser.getUserName(),
                accessRights.hasAccessRight(AccessRight.PrintDeployCanManageQueues),
                accessRights.hasAccessRight(AccessRight.PrintDeployCanManageZones),
                accessRights.hasAccessRight(AccessRight.PrintDeployCanManageClients),
                accessRights.hasAccessRight(AccessRight.PrintDeployCanManageSettings));
        logger.debug("Create admin rights header: {}", adminRights);

        return adminRights;
    }

}
