/*
 * Holds a printer group's normalized key name and its display name. toString lists the id, both
 * names and the creation date.
 */
package biz.brarorex.pcng.domain;

import biz.brarorex.pcng.util.ObjectUtils;

import org.apache.commons.lang.StringUtils;

/**
 * A named group of printers.
 */
public class PrinterGroup extends AuditableBase
{
    private String _groupName;

    private String _displayName;

    public PrinterGroup()
    {
    }

    @Override
    public long getId()
    {
        return super.getId();
    }

    public String getGroupName()
    {
        return _groupName;
    }

    public void setGroupName(String groupName)
    {
        // Trims first and then lowercases, so "  Lab A " is stored as "lab a". A null stays null,
        // since both StringUtils calls accept null.
        _groupName = StringUtils.lowerCase(StringUtils.trim(groupName));
    }

    public String getDisplayName()
    {
        return _displayName;
    }

    public void setDisplayName(String displayName)
    {
        // Only trimmed, keeping case: " Lab A " becomes "Lab A".
        _displayName = StringUtils.trim(displayName);
    }

    @Override
    public String toString()
    {
        return ObjectUtils.createToStringBuilder(this)
                .append("id", getId())
                .append("groupName", _groupName)
                .append("displayName", _displayName)
                .append("dateCreated", getCreatedDate()).toString();
    }
}
