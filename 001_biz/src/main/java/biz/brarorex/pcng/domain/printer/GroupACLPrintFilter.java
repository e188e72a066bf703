/*
 * Restricts printing on a printer to users in at least one configured group. It reads the group
 * list and active flag from printer attributes and writes them back, joining the groups with
 * newlines. Print and held events both pass only the user to filter, so job content plays no part.
 * isUserBelongingToGroupsAllowedToPrint applies the same membership test to a given group
 * collection, without logging or building a FilterResult.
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
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GroupACLPrintFilter extends PrintEventFilter {

    private static final Logger logger = LoggerFactory.getLogger(GroupACLPrintFilter.class);

    private static final String ATTR_PREFIX = "filter.allowed-groups.";

    private static final String ATTR_ALLOWED_GROUPS_VALUE = ATTR_PREFIX + "value";

    /**
     * Starts as an empty list, so toString can join it before load runs.
     */
    private List<String> _allowedGroups = new ArrayList<String>();

    @Override
    public void load(Printer printer) {

        String allowedGroupsCSV =
                printer.getAttributes().getLongString(ATTR_ALLOWED_GROUPS_VALUE, "");

        List<String> allowedGroups = splitMultiLineValue(allowedGroupsCSV);

        setAllowedGroups(allowedGroups);

        loadActiveFlag(printer);

        // Applied after the stored flag is read, so loading never yields an active filter with no
        // groups.
        if (allowedGroups.size() == 0) {
            setActive(false);
        }
    }

    @Override
    public void save(Printer printer) {

        Attributes<PrinterAttribute> attribs = printer.getAttributes();

        String value = StringUtils.join(getAllowedGroups().iterator(), "\n");
        // Unlike the other filters here, an inactive one clears the stored group list to an empty
        // string rather than keeping it.
        if (isActive()) {
            attribs.setLongString(ATTR_ALLOWED_GROUPS_VALUE, value, 1000);
        } else {
            attribs.setLongString(ATTR_ALLOWED_GROUPS_VALUE, "", 1000);
        }

        saveActiveFlag(printer);
    }

    @Override
    public FilterResult filterPrintEvent(PrintEvent printEvent, Printer printer, RecentPrintEventHistoryStore printHistoryStore, User associatedUser) {
    	return filter(associatedUser);
    }

    @Override
    public FilterResult filterHeldEvent(HeldEvent heldEvent, Printer printer, RecentPrintEventHistoryStore printHistoryStore, User associatedUser) {
    	return filter(associatedUser);
    }
    
    private FilterResult filter(User associatedUser) {
    	
    	if (!isActive()) {
            return FilterResult.ALLOWED;
        }
    	
        // A user with several groups is allowed on the first one found in the list; names must
        // match exactly.
        for (Group group : associatedUser.getGroups()) {
            if (getAllowedGroups().contains(group.getGroupName())) {
                logger.debug("Allowing document. Filter rule allows group: {}", group.getGroupName());
                return FilterResult.ALLOWED;
            }
        }

        logger.debug("Denying document because user is not a member of any allowed filter groups.");
        // Each denial builds a new result carrying the group-no-access reason.
        return new FilterResult(false, PrintDeniedReasonEnum.GROUP_NO_ACCESS);
    }

    /**
     * Same rule as filter, for callers that hold only a group collection. It returns true when
     * inactive or when any group name is in the list, and false for an empty collection while
     * active.
     */
    public boolean isUserBelongingToGroupsAllowedToPrint(Collection<Group> groups) {

        if (!isActive()) {
            return true;
        }

        for (Group group : groups) {
            if (getAllowedGroups().contains(group.getGroupName())) {
                return true;
            }
        }

        return false;
    }

    public List<String> getAllowedGroups() {
        return _allowedGroups;
    }

    public void setAllowedGroups(List<String> allowedGroups) {
        _allowedGroups = allowedGroups;
    }

    @Override
    public String getAttributePrefix() {
        return ATTR_PREFIX;
    }

    @Override
    public String toString() {
        return ObjectUtils.createToStringBuilder(this)
            .append("active", isActive())
            .append("allowedGroups", StringUtils.join(getAllowedGroups().iterator(), ", "))
            .toString();
    }
}
