/*
 * Print filter that lets only members of listed groups print in color, while grayscale jobs always
 * pass. load parses a newline-separated list of group names from the printer's attributes and
 * turns the filter off when the list is empty. save joins the list back with newlines and writes
 * an empty value while the filter is inactive. filterPrintEvent checks the job user's groups
 * against the list and denies a color job with GROUP_NO_COLOR_ACCESS when none match.
 */
package biz.brarorex.pcng.domain.printer;

import biz.brarorex.pcng.domain.Group;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.event.PrintEvent;
import biz.brarorex.pcng.util.Attributes;
import biz.brarorex.pcng.util.ObjectUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ColorPrintingGroupFilter extends PrintEventFilter {
    private static final Log logger = LogFactory.getLog(ColorPrintingGroupFilter.class);

    private static final String ATTR_PREFIX = "filter.allowed-color-groups.";
    private static final String ATTR_ALLOWED_COLOR_GROUPS_VALUE = ATTR_PREFIX + "value";

    /**
     * Null until load or setAllowedColorGroups runs; save, toString and filtering use it without a
     * null check, so one of those must come first.
     */
    private List<String> _allowedColorGroups;

    /**
     * Creates an empty instance of a ColorPrintingGroupFilter object.
     */
    public ColorPrintingGroupFilter() {
    }

    /**
     * Loads the filter settings from the attribute store of the specified printer.
     *
     * @param printer printer to load settings from.
     */
    @Override
    public void load(Printer printer) {
        List<String> allowedColorGroups = new ArrayList<String>();
        final String allowedColorGroupsCSV = printer.getAttributes().getLongString(ATTR_ALLOWED_COLOR_GROUPS_VALUE, "");
        // The regex also consumes whitespace around each line break and runs of breaks, so "Staff
        // \n\n Admins" yields Staff and Admins. Blank entries, such as the single empty piece from
        // an empty string, are dropped.
        for (String groupName : allowedColorGroupsCSV.split("\\s*\n\\s*")) {
            if (StringUtils.isNotBlank(groupName)) {
                allowedColorGroups.add(groupName);
            }
        }
        setAllowedColorGroups(allowedColorGroups);

        loadActiveFlag(printer);

        // An empty list disables the filter even if it was stored as active, so color jobs are
        // then allowed rather than denied to everyone.
        if (allowedColorGroups.size() == 0) {
            setActive(false);
        }
    }

    @Override
    public void save(Printer printer) {
        Attributes attribs = printer.getAttributes();

        final String value = StringUtils.join(getAllowedColorGroups().iterator(), "\n");
        if (isActive()) {
            attribs.setLongString(ATTR_ALLOWED_COLOR_GROUPS_VALUE, value, 1000);
        } else {
            // Clearing the stored list means a later load finds it empty and keeps the filter off.
            attribs.setLongString(ATTR_ALLOWED_COLOR_GROUPS_VALUE, "", 1000);
        }

        saveActiveFlag(printer);
    }

    @Override
    public FilterResult filterPrintEvent(PrintEvent printEvent, 
                                         final Printer printer,
                                         RecentPrintEventHistoryStore printHistoryStore, 
                                         final User associatedUser) {

        if (!isActive()) {
            return FilterResult.ALLOWED;
        }

        // Grayscale jobs are never restricted by this filter, whatever the user's groups.
        if (printEvent.isGrayScale()) {
            return FilterResult.ALLOWED;
        }

        // Matching uses exact, case-sensitive String equality through List.contains, and the first
        // matching group allows the job; associatedUser must be non-null to reach this loop.
        for (Group group : associatedUser.getGroups()) {
            if (getAllowedColorGroups().contains(group.getGroupName())) {
                // User is a member of one of the groups allowed to print in color so allow the color job.
                if (logger.isDebugEnabled()) {
                    logger.debug("Allowing document. Filter rule allows color printing to group: " +
                            group.getGroupName());
                }
                return FilterResult.ALLOWED;
            }
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Denying document because user is not a member of any groups that are allowed to print in color.");
        }

        return new FilterResult(false, PrintDeniedReasonEnum.GROUP_NO_COLOR_ACCESS);
    }

    public List<String> getAllowedColorGroups() {
        return _allowedColorGroups;
    }

    public void setAllowedColorGroups(List<String> allowedColorGroups) {
        _allowedColorGroups = allowedColorGroups;
    }

    @Override
    public String getAttributePrefix() {
        return ATTR_PREFIX;
    }

    @Override
    public String toString() {
        return ObjectUtils.createToStringBuilder(this).append("active", isActive()).append(
                "allowedGroups", StringUtils.join(getAllowedColorGroups().iterator(), ", ")).toString();
    }
}
