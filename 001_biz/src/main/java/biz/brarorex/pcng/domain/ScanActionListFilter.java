/*
 * Holds optional criteria for listing scan actions. Each constructor fills one set of criteria and
 * leaves the other fields null. There are no setters, so a filter's criteria are fixed once it is
 * built.
 */
package biz.brarorex.pcng.domain;

import java.util.List;
import java.util.Set;

public class ScanActionListFilter 
{
    private String likeLabelName;
    private Long userId;
    private List<Long> groupIds;
    private Long groupId;
    private Set<ScanActionTypeEnum> types;

    public ScanActionListFilter()
    {
    }

    public ScanActionListFilter(String likeLabelName)
    {
        this.likeLabelName = likeLabelName;
    }

    /**
     * Sets the user and group list together; the list is kept as the same reference that was
     * passed in.
     */
    public ScanActionListFilter(Long userId, List<Long> groupIds)
    {
        this.userId = userId;
        this.groupIds = groupIds;
    }

    public ScanActionListFilter(Set<ScanActionTypeEnum> types)
    {
        this.types = types;
    }
    
    /**
     * Single group criterion, kept apart from the groupIds list paired with a user.
     */
    public ScanActionListFilter(Long groupId)
    {
        this.groupId = groupId;
    }

    public String getLikeLabelName()
    {
        return likeLabelName;
    }

    public Long getUserId()
    {
        return userId;
    }

    public List<Long> getGroupIds()
    {
        return groupIds;
    }

    public Long getGroupId()
    {
        return groupId;
    }
    
    public Set<ScanActionTypeEnum> getTypes()
    {
        return types;
    }
    
}
