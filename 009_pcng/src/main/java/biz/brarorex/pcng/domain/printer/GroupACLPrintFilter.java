/*
 * Allows a print event only when the associated user belongs to at least one group named in the
 * printer's allowed list. load reads a newline-separated long string attribute, splits it into
 * names and drops blank pieces. save joins the names with newlines and writes them only while the
 * filter is active. An empty list makes load switch the filter off, and an inactive filter allows
 * every event.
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

/**
 * Denies print jobs from users who are not a member of any of the
 * allowed groups.
 */
public class GroupACLPrintFilter extends PrintEventFilter
{
    private static final Log logger =
        LogFactory.getLog(GroupACLPrintFilter.class);

    private static final String ATTR_PREFIX = "filter.allowed-groups.";

    private static final String ATTR_ALLOWED_GROUPS_VALUE =
        ATTR_PREFIX + "value";
    
    private List<String> _allowedGroups;
    
    public void load(final Printer printer)
    {
        List<String> allowedGroups = new ArrayList<String>();
        
        // Despite the variable name, entries are separated by newlines rather than commas.
        String allowedGroupsCSV = printer.getAttributes().getLongString(
            ATTR_ALLOWED_GROUPS_VALUE, "");

        // Split the string on newlines (but also ignore any whitespace near the
        // newline).
        for (final String groupName : allowedGroupsCSV.split("\\s*\n\\s*"))
        {
            // The split trims whitespace only around line breaks, so " Staff\n Admins " yields "
            // Staff" and "Admins ". A leading newline produces an empty first piece, which this
            // check drops.
            if (StringUtils.isNotBlank(groupName))
            {
                allowedGroups.add(groupName);
            }
        }
        setAllowedGroups(allowedGroups);
        loadActiveFlag(printer);

        // Disable the filter if no allowed group is specified...
        if (allowedGroups.size() == 0)
        {
            // This runs after loadActiveFlag, so an empty list overrides a stored active flag.
            setActive(false);
        }
    }
    
    public void save(final Printer printer)
    {
        final Attributes attribs = printer.getAttributes();
        
        // Joining with newlines produces the same layout that load splits apart.
        String value = StringUtils.join(getAllowedGroups().iterator(), "\n");

        if (isActive())
        {
            attribs.setLongString(ATTR_ALLOWED_GROUPS_VALUE, value, 1000);
        }
        
        saveActiveFlag(printer);
    }

    public FilterResult filterPrintEvent(
        PrintEvent printEvent, Printer printer, 
        RecentPrintEventHistoryStore printHistoryStore, 
        final User associatedUser)
    {
        if (!isActive())
        {
            return FilterResult.ALLOWED;
        }
        
        // Check the allowed group rule.
        
        for (final Group group : associatedUser.getGroups())
        {           
            // Matching is exact and case-sensitive String equality, and the first allowed group
            // found ends the loop.
            if (getAllowedGroups().contains(group.getGroupName()))
            {
                if (logger.isDebugEnabled())
                {
                    logger.debug("Allowing document. " +
                        "Filter rule allows group: " + group.getGroupName());
                }
                
                return FilterResult.ALLOWED;
            }
        }
        
        if (logger.isDebugEnabled())
        {
            logger.debug("Denying document because user is not a member " +
                "of any allowed filter groups.");
        }

        // A user with no groups at all reaches this denial.
        return new FilterResult(false, PrintDeniedReasonEnum.GROUP_NO_ACCESS);
    }

    public List<String> getAllowedGroups()
    {
        return _allowedGroups;
    }
    
    public String getAttributePrefix()
    {
        return ATTR_PREFIX;
    }
    
    public void setAllowedGroups(List<String> allowedGroups)
    {
        // Stores the caller's list reference as given; filterPrintEvent reads it on every call.
        this._allowedGroups = allowedGroups;
    }

    public String toString()
    {        
        return ObjectUtils.createToStringBuilder(this)
          .append("active", isActive())
          .append("allowedGroups", StringUtils.join(
              getAllowedGroups().iterator(), ", "))
          .toString();
    }

}
