/*
 * Holds four optional query criteria that callers set and the net usage log queries read; each
 * getter returns null until its setter is called.
 */
package biz.brarorex.pcng.domain;

import java.util.Date;

/**
 * Filter of the net usage log queries. A field left null adds no condition.
 */
public class NetUsageLogFilter {

    private String likeUser;
    /**
     * The two dates are separate bounds, and either may be set without the other.
     */
    private Date minDate;
    private Date maxDate;
    private String groupName;

    public String getLikeUser() {
        return likeUser;
    }

    public void setLikeUser(String likeUser) {
        this.likeUser = likeUser;
    }

    public Date getMinDate() {
        return minDate;
    }

    public void setMinDate(Date minDate) {
        this.minDate = minDate;
    }

    public Date getMaxDate() {
        return maxDate;
    }

    public void setMaxDate(Date maxDate) {
        this.maxDate = maxDate;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }
}
