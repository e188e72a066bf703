/*
 * Answers a request for one named property of one user as a string. getUserProperty rejects a
 * blank name and loads the user through UserManager. It then hands the user to
 * getBasicUserPropertyValue, which maps each UserProperty constant to a user field, print
 * statistic, attribute or the ConfigManager setting. Every failure reaches the caller as an
 * ApiErrorException, and the whole read runs inside one transaction.
 */
package biz.brarorex.pcng.plugin;

import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.UserEmailAddress;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.webservices.xmlrpc.ApiErrorException;

import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class PluginUserProperties implements UserProperties {
    private final UserManager userManager;
    private final ConfigManager configManager;

    @Autowired
    public PluginUserProperties(UserManager userManager, ConfigManager configManager) {
        this.userManager = userManager;
        this.configManager = configManager;
    }

    @Override
    @Transactional
    public String getUserProperty(@NotNull String userName, @NotNull UserProperty propertyName) {
        // Blank covers null, empty and whitespace-only names, so a name of "  " is refused here
        // before any lookup.
        if (StringUtils.isBlank(userName)) {
            throw new ApiErrorException("The supplied user name was empty.");
        }

        var u = getExistingUser(userName);

        return getBasicUserPropertyValue(u, propertyName);
    }

    /**
     * Turns a null result from UserManager into an ApiErrorException naming the user, so callers
     * never receive null.
     */
    private User getExistingUser(String userName) {
        User user = userManager.getUser(userName);
        if (user == null) {
            throw new ApiErrorException("The user with name '" + userName + "' could not be found.");
        }
        return user;
    }

    /**
     * Text fields go through trimToEmpty, so a null or blank value comes back as "" and " Sales "
     * as "Sales". Flags come back as "true" or "false", and counts as decimal digits.
     */
    private String getBasicUserPropertyValue(User user, UserProperty property) {
        switch (property) {
            case PrimaryCardNumber -> {
                return StringUtils.trimToEmpty(user.getCardNumber());
            }
            case SecondaryCardNumber -> {
                return StringUtils.trimToEmpty(user.getCardNumber2());
            }
            case Department -> {
                return StringUtils.trimToEmpty(user.getDepartment());
            }
            case Email -> {
                return StringUtils.trimToEmpty(user.getEmail());
            }
            case FullName -> {
                return StringUtils.trimToEmpty(user.getFullName());
            }
            case Internal -> {
                return Boolean.toString(user.isInternal());
            }
            case Notes -> {
                return StringUtils.trimToEmpty(user.getNotes());
            }
            case Office -> {
                return StringUtils.trimToEmpty(user.getOffice());
            }
            case PrintStatsJobCount -> {
                return Integer.toString(user.getPrintStatistics().getTotalJobs());
            }
            case PrintStatsPageCount -> {
                return Integer.toString(user.getPrintStatistics().getTotalPages());
            }
            case Restricted -> {
                // Restricted and OverdraftAmount both read the built-in account, and both fail
                // with an error when it is absent rather than returning a default.
                if (user.getBuiltInUserAccount() == null) {
                    throw new ApiErrorException("Could not determine if " + user.getUserName() + " has restricted printing. Could not load personal account.");
                }

                return Boolean.toString(user.getBuiltInUserAccount().isRestricted());
            }
            case OtherEmails -> {
                // Joins the extra addresses with commas and no spaces, so a@x and b@x give
                // "a@x,b@x"; an empty collection gives "". These values are not trimmed.
                return user.getEmailAddresses().stream()
                        .map(UserEmailAddress::getEmailAddress)
                        .collect(Collectors.joining(","));
            }
            case UserNameAlias -> {
                // The alias is exposed only while the secondary-user-name setting is on; otherwise
                // "" is returned even when an alias is stored.
                if (configManager.getBoolean("secondary-user-name.enabled")) {
                    return StringUtils.trimToEmpty(user.getSecondaryUserName());
                } else {
                    return "";
                }
            }
            case Unauthenticated -> {
                // A user without the attribute counts as not unauthenticated and yields "false".
                return Boolean.toString(user.getAttributes().getBoolean("unauthenticated", false));
            }
            case OverdraftAmount -> {
                if (user.getBuiltInUserAccount() == null) {
                    throw new ApiErrorException("Could not retrieve overdraft amount for user " + user.getUserName() + ".");
                }
                // Double.toString keeps the decimal point, so an overdraft of 10 comes back as
                // "10.0".
                return Double.toString(user.getBuiltInUserAccount().getOverdraft());
            }
        }
        // Reached only for a constant with no case above.
        return null;
    }
}
