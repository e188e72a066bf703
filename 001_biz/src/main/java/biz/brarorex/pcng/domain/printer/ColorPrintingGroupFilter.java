/*
 * Denies color jobs from users who belong to none of the listed groups, while grayscale jobs
 * always pass. load reads the allowed group names from a long-string printer attribute, splits
 * them into a list and loads the active flag, deactivating the filter when the list is empty. save
 * joins the list with newlines and writes it, or writes an empty value while inactive. Print and
 * held events share one check that walks the associated user's groups.
 */
package biz.brarorex.pcng.domain.printer;

import biz.brarorex.pcng.domain.Attributes;
import biz.brarorex.pcng.domain.Group;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterAttribute;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.event.PrintEvent;
import biz.brarorex.pcng.util.ObjectUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ColorPrintingGroupFilter extends PrintEventFilter {

    // -----------------------------------------------------------------------
    // Constants
    // -----------------------------------------------------------------------
    private static final Logger logger = LoggerFactory
            .getLogger(ColorPrintingGroupFilter.class);

    private static final String ATTR_PREFIX = "filter.allowed-color-groups.";

    private static final String ATTR_ALLOWED_COLOR_GROUPS_VALUE = ATTR_PREFIX + "value";

    // -----------------------------------------------------------------------
    // Instance Data
    // -----------------------------------------------------------------------

    private List<String> _allowedColorGroups = new ArrayList<String>();

    // -----------------------------------------------------------------------
    // Public Methods
    // -----------------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    public void load(Printer p) {
        String allowedColorGroupsCSV = p.getAttributes().getLongString(
                ATTR_ALLOWED_COLOR_GROUPS_VALUE, StringUtils.EMPTY);

        List<String> allowedColorGroups = splitMultiLineValue(allowedColorGroupsCSV);

        setAllowedColorGroups(allowedColorGroups);
        loadActiveFlag(p);

        // This runs after loadActiveFlag so an empty list wins over a stored active flag; with no
        // allowed groups, an active filter would deny every color job.
        if (allowedColorGroups.size() == 0) {
            this.setActive(false);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void save(Printer p) {
        Attributes<PrinterAttribute> attribs = p.getAttributes();

        // Names are joined with newline separators, e.g. [staff, admins] becomes "staff\nadmins".
        String value = StringUtils.join(getAllowedColorGroups().iterator(), "\n"); //$NON-NLS-1$

        if (isActive()) {
            attribs.setLongString(ATTR_ALLOWED_COLOR_GROUPS_VALUE, value, 1000);
        } else {
            // While inactive the stored group list is replaced with an empty value rather than
            // kept.
            attribs.setLongString(ATTR_ALLOWED_COLOR_GROUPS_VALUE, StringUtils.EMPTY,
                    1000);
        }

        saveActiveFlag(p);
    }

    /**
     * {@inheritDoc}
     */
    public FilterResult filterPrintEvent(PrintEvent printEvent, Printer pd,
            RecentPrintEventHistoryStore printHistoryStore, User associatedUser) {
        return filter(printEvent.isGrayScale(), associatedUser);
    }

    public FilterResult filterHeldEvent(HeldEvent heldEvent, Printer pd,
            RecentPrintEventHistoryStore printHistoryStore, User associatedUser) {
        return filter(heldEvent.isGrayscale(), associatedUser);
    }

    private FilterResult filter(boolean grayscale, User associatedUser) {
        if (!isActive()) {
            return FilterResult.ALLOWED;
        }

        if (grayscale) {
            // it's grayscale, so any groups can print
            return FilterResult.ALLOWED;
        }

        // Group names are compared exactly through List.contains, so case matters, and the first
        // listed group found allows the job. A user with no groups, or none in the list, reaches
        // the denial below.
        for (Group group : associatedUser.getGroups()) {
            if (getAllowedColorGroups().contains(group.getGroupName())) {
                logger
                        .debug("Allowing document. Filter rule allows color printing to group: {}", group.getGroupName()); //$NON-NLS-1$
                return FilterResult.ALLOWED;
            }
        }

        logger
                .debug("Denying document because user is not a member of any groups that are allowed to print in color."); //$NON-NLS-1$
        return new FilterResult(false, PrintDeniedReasonEnum.GROUP_NO_COLOR_ACCESS);
    }

    public List<String> getAllowedColorGroups() {
        return _allowedColorGroups;
    }

    /**
     * Keeps the caller's list itself, not a copy, so later changes to that list change what filter
     * allows; the getter likewise returns the live list.
     */
    public void setAllowedColorGroups(List<String> allowedColorGroups) {
        this._allowedColorGroups = allowedColorGroups;
    }

    @Override
    public String getAttributePrefix() {
        return ATTR_PREFIX;
    }

    /** {@inheritDoc} */
    public String toString() {
        return ObjectUtils.createToStringBuilder(this).append("active", isActive())
                .append("allowedGroups", StringUtils.join(getAllowedColorGroups().iterator(), ", "))
                .toString();
    }
}
