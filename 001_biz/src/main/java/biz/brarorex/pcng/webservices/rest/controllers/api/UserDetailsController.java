/*
 * Returns a JSON description of one user by numeric id: names, primary email, three access flags
 * and the installation's organisation details. The id -1 skips the user lookup and always reports
 * every flag as true. Other ids go through the user manager and then the authentication manager's
 * rights list for that username. An unknown id raises UserNotFoundException, which Spring maps to
 * 404.
 */
package biz.brarorex.pcng.webservices.rest.controllers.api;

import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.AuthenticationManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.LicenseManager;
import biz.brarorex.pcng.service.NotificationUtils;
import biz.brarorex.pcng.service.UserManager;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/internal/users")
public class UserDetailsController {

    private static final Logger logger = LoggerFactory.getLogger(UserDetailsController.class);
    /**
     * Repeats the class-level request mapping as a constant.
     */
    public static final String PATH = "/internal/users";
    private final UserManager userManager;
    private final AuthenticationManager authenticationManager;
    private final ConfigManager configManager;
    private final LicenseManager licenseManager;
    private final ServerConfig serverConfig;

    @Autowired
    public UserDetailsController(final UserManager userManager,
        final AuthenticationManager authenticationManager,
        final ConfigManager configManager,
        final LicenseManager licenseManager,
        final ServerConfig serverConfig) {
        this.userManager = userManager;
        this.authenticationManager = authenticationManager;
        this.configManager = configManager;
        this.licenseManager = licenseManager;
        this.serverConfig = serverConfig;
    }

    /**
     * Serialised straight from its fields. Null fields are still written, as null.
     */
    @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
    static class UserDetailsResponse {

        final long id;
        final String username;
        final String fullName;
        final String email;
        final boolean admin;
        final boolean jobTicketingAdministrator;
        final boolean jobTicketingOperator;
        final OrganizationInfo org;

        UserDetailsResponse(long id, String username, String fullName, String email, boolean admin,
            boolean jobTicketingAdministrator, boolean jobTicketingOperator, OrganizationInfo org) {
            this.id = id;
            this.username = username;
            this.fullName = fullName;
            this.email = email;
            this.admin = admin;
            this.jobTicketingAdministrator = jobTicketingAdministrator;
            this.jobTicketingOperator = jobTicketingOperator;
            this.org = org;
        }

        /**
         * Pairs the system install id with the licensed organisation name; nested under "org" in
         * the response.
         */
        @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
        static class OrganizationInfo {
            final String id;
            final String name;

            OrganizationInfo(String id, String name) {
                this.id = id;
                this.name = name;
            }
        }
    }

    @GetMapping(path = "/{userId}")
    public UserDetailsResponse getUser(@PathVariable final long userId) {
        logger.debug("Getting User Details for id: {}", userId);

        // id -1 is the built-in admin user, which has full rights
        if (userId == -1L) {
            // The username comes from server config, and fullName and email are null because no
            // user record is read for this id.
            return new UserDetailsResponse(
                userId,  serverConfig.getAdminUserName(), null, null,
                true, true, true, getOrganizationInfo()
            );
        }

        // A missing user raises UserNotFoundException, which ends the request as 404 through its
        // @ResponseStatus.
        final User user = Optional.ofNullable(userManager.getUserById(userId)).orElseThrow(UserNotFoundException::new);
        // Rights are looked up by username, not by id, so they follow whatever name the loaded
        // record holds.
        final AccessRightList accessRightList = authenticationManager.getUserRights(user.getUserName());

        return new UserDetailsResponse(
            user.getId(),
            user.getUserName(),
            user.getFullName(),
            NotificationUtils.getUserEmailAddress(configManager, user),
            accessRightList.hasAnyAdminRights(),
            accessRightList.hasAccessRight(AccessRight.JobTicketingAdministrator),
            accessRightList.hasAccessRight(AccessRight.JobTicketingOperator), getOrganizationInfo()
        );
    }

    @ResponseStatus(value = HttpStatus.NOT_FOUND)
    private static class UserNotFoundException extends RuntimeException {
        private static final long serialVersionUID = -3802900318144162179L;
    }

    /**
     * Builds fresh on every request from the "system.install-id" setting and the licence's
     * organisation name. The licence is read through its no-checks accessor.
     */
    private UserDetailsResponse.OrganizationInfo getOrganizationInfo() {
        String sysInstallId = this.configManager.getString("system.install-id");
        String orgName = this.licenseManager.getLicenceWithoutChecks().getOrganizationName();
        return new UserDetailsResponse.OrganizationInfo(sysInstallId, orgName);
    }
}
