/*
 * Gives device scripts the inputs object that DeviceHookService passes as the first hook argument.
 * It offers lazily loaded views of the device and user chosen by id, plus general utilities.
 * Device and user records are fetched only when a script first asks for them and are then cached
 * here, so every hook of a run shares one lookup each. DeviceDetailsWrapper exposes selected
 * printer fields, group membership, and user-defined values stored under a fixed attribute prefix.
 */
package biz.brarorex.pcng.scripting.device;

import biz.brarorex.pcng.domain.Attributes;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterAttribute;
import biz.brarorex.pcng.domain.PrinterGroup;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.scripting.apis.inputs.InputUtils;
import biz.brarorex.pcng.scripting.apis.inputs.UserDetailsWrapper;
import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.CreditUtilities;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.service.UserManager;

import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceScriptInputs {

    private final static Logger logger = LoggerFactory.getLogger(DeviceScriptInputs.class);
    /**
     * Stays null until the first successful getDevice call; _userDetails follows the same rule
     * with getUser.
     */
    private DeviceDetailsWrapper _deviceDetails;
    private final PrinterManager _printerManager;
    private UserDetailsWrapper _userDetails;
    private final UserManager _userManager;
    private final AccountManager _accountManager;
    private final InputUtils _utils;
    private final long deviceId;
    private final long userId;

    public DeviceScriptInputs(
            long deviceId,
            long userId,
            UserManager userManager,
            PrinterManager printerManager,
            ConfigManager configManager,
            CreditUtilities creditUtilities,
            AccountManager accountManager) {
        _printerManager = printerManager;
        _userManager = userManager;
        _accountManager = accountManager;
        _utils = new InputUtils(creditUtilities, configManager);
        this.deviceId = deviceId;
        this.userId = userId;
    }

    public DeviceDetailsWrapper getDevice() {
        // A missing printer returns null and is not cached, so each later call queries the printer
        // manager again.
        if (_deviceDetails == null) {
            logger.debug("Fetching device details");
            Printer printer = _printerManager.getPrinterById(deviceId);
            if (printer == null) {
                logger.warn("Could not find device");
                return null;
            }
            _deviceDetails = new DeviceDetailsWrapper(printer);
        }
        return _deviceDetails;
    }

    public UserDetailsWrapper getUser() {
        if (_userDetails == null) {
            logger.debug("Fetching user details");
            User user = _userManager.getUserById(userId);
            // As with the device, a missing user returns null uncached, and the next call repeats
            // the lookup.
            if (user == null) {
                logger.warn("Could not find user");
                return null;
            }
            _userDetails = new UserDetailsWrapper(user, _accountManager, _userManager);
        }
        return _userDetails;
    }

    /**
     * General utilities not necessarily related to the current device or user.
     * 
     * @return the <code>InputUtils</code> which makes the utilities available to
     *         scripts
     */
    public InputUtils getUtils() {
        return _utils;
    }

    /**
     * Its constructor is private, so only DeviceScriptInputs creates instances, each wrapping one
     * printer.
     */
    public static class DeviceDetailsWrapper {

        private final Printer _printer;

        private DeviceDetailsWrapper(Printer printer) {
            _printer = printer;
        }

        public String getServerName() {
            return _printer.getServerName();
        }

        public String getDeviceName() {
            return _printer.getPrinterName();
        }

        public String getFullDeviceName() {
            return _printer.getLocalizedDisplayName(null);
        }

        public boolean isIsDisabled() {
            return _printer.isCurrentlyDisabled();
        }

        /**
         * Returns display names, one per group, in the set's iteration order, while isInGroup
         * matches on group names instead.
         */
        public String[] getGroups() {
            Set<PrinterGroup> groups = _printer.getPrinterGroups();
            String[] groupNames = new String[groups.size()];
            int i = 0;
            for (PrinterGroup printerGroup : groups) {
                groupNames[i] = printerGroup.getDisplayName();
                i++;
            }
            return groupNames;
        }

        /**
         * Checks if the printer is in the named group. The given name is trimmed and
         * lower-cased before being compared with each group's name.
         * 
         * @param groupName The group name to check for.
         * @return true if the printer is a member of the group
         */
        public boolean isInGroup(String groupName) {
            Set<PrinterGroup> s = _printer.getPrinterGroups();
            boolean inGroup = false;

            // With no groups the argument is not normalised, so the debug log shows it exactly as
            // passed.
            if (!s.isEmpty()) {
                groupName = StringUtils.lowerCase(StringUtils.trim(groupName));

                for (PrinterGroup printerGroup : s) {
                    // Only the argument is trimmed and lower-cased, and stored names are compared
                    // exactly: " lab " matches a group stored as "lab" but not one stored as
                    // "Lab". A null argument stays null and matches nothing.
                    if (printerGroup.getGroupName().equals(groupName)) {
                        inGroup = true;
                        break;
                    }
                }
            }

            // The guard skips building the argument array when debug logging is off.
            if (logger.isDebugEnabled()) {
                logger.debug("Device '{}' in group '{}': {}", new Object[] { _printer.getDisplayName(), groupName,
                        inGroup });
            }

            return inGroup;
        }

        @Override
        public String toString() {
            return "Device[serverName=" + getServerName() + ",deviceName="
                    + getDeviceName() + "]";
        }

        public String getProperty(String key) {
            // Keys share a prefix, so key "floor" reads attribute "script.user-defined.floor".
            return _printer.getAttributes().getLongString("script.user-defined." + key);
        }

        public Double getNumberProperty(String key) {
            String fullKey = "script.user-defined." + key;
            Attributes<PrinterAttribute> attribs = _printer.getAttributes();
            // An absent key returns null rather than 0, which lets scripts tell an unset value
            // from zero. A present key is read with 0 as the default.
            if (attribs.exists(fullKey)) {
                return attribs.getDouble(fullKey, 0D);
            }
            return null;
        }
    }
}
