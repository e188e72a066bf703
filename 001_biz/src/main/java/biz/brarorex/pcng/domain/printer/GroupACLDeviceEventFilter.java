/*
 * Abstract base for device-event access lists that allow an event only when the user belongs to
 * one of a configured set of group names. Unlike the print filters, it keeps its own active flag
 * and group list. It stores both in printer attributes under the prefix each subclass returns from
 * getAttributePrefix. The group list stays null until load or setAllowedGroups assigns it.
 */
package biz.brarorex.pcng.domain.printer;

import biz.brarorex.pcng.domain.Attributes;
import biz.brarorex.pcng.domain.Group;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterAttribute;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.util.ObjectUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract public class GroupACLDeviceEventFilter {

    private static final Logger logger = LoggerFactory.getLogger(GroupACLDeviceEventFilter.class);

    protected static final String ATTR_FILTER_PREFIX = "device-filter.";

    private boolean _active;

    private List<String> _allowedGroups;

    public void load(Printer printer) {

        List<String> allowedGroups = new ArrayList<String>();

        String allowedGroupsCSV =
                printer.getAttributes().getLongString(getAttributePrefix() + "value", "");

        // The stored value holds one group per line, and the regex also trims whitespace around
        // each newline. So "Staff \n\n Admins" splits into just Staff and Admins, and blank pieces
        // such as the single one from an empty string are dropped below.
        for (String groupName : allowedGroupsCSV.split("\\s*\n\\s*")) {
            if (StringUtils.isNotBlank(groupName)) {
                allowedGroups.add(groupName);
            }
        }

        setAllowedGroups(allowedGroups);

        loadActiveFlag(printer);

        // Applied after the stored flag is read, so an empty list turns the filter off instead of
        // denying every user.
        if (allowedGroups.size() == 0) {
            setActive(false);
        }
    }

    public void save(Printer printer) {

        Attributes<PrinterAttribute> attribs = printer.getAttributes();

        String value = StringUtils.join(getAllowedGroups().iterator(), "\n");

        // The group list is written only while active, so deactivating keeps the previously stored
        // groups.
        if (isActive()) {
            attribs.setLongString(getAttributePrefix() + "value", value, 1000);
        }

        saveActiveFlag(printer);
    }

    /**
     * Returns true to allow. Each of the user's group names is matched exactly against the list
     * with String equality, and the first match allows.
     */
    public boolean filterDeviceEvent(User associatedUser) {

        if (!isActive()) {
            return true;
        }

        for (Group group : associatedUser.getGroups()) {
            if (getAllowedGroups().contains(group.getGroupName())) {
                logger.debug(
                        "Device filter{}: Allowing event. Filter rule allows group: {}",
                        getAttributePrefix(),
                        group.getGroupName());
                return true;
            }
        }

        logger.debug("Device filter {}: Denying event because user is not a member of any allowed filter groups.", getAttributePrefix());
        return false;
    }

    public List<String> getAllowedGroups() {
        return _allowedGroups;
    }

    public void setAllowedGroups(List<String> allowedGroups) {
        _allowedGroups = allowedGroups;
    }

    abstract public String getAttributePrefix();

    public boolean isActive() {
        return _active;
    }

    public void setActive(boolean isActive) {
        _active = isActive;
    }

    protected void saveActiveFlag(Printer printer) {
        printer.getAttributes().setBoolean(getAttributePrefix() + "active", isActive());
    }

    protected void loadActiveFlag(Printer printer) {
        // A missing flag reads as false, so the filter starts off on a printer with no stored
        // setting.
        setActive(printer.getAttributes().getBoolean(getAttributePrefix() + "active", false));
    }

    @Override
    public String toString() {
        return ObjectUtils.createToStringBuilder(this)
            .append("active", isActive())
            .append("allowedGroups", StringUtils.join(getAllowedGroups().iterator(), ", "))
            .toString();
    }
}
