/*
 * Holds three optional criteria for a deleted-user report: who deleted, plus lower and upper
 * deletion dates, each a plain field read and written through accessors without checks.
 */
package biz.brarorex.pcng.domain;

import java.util.Date;

public class DeletedUserReportFilter {
    private String _deletedBy;
    private Date _deletedDateAfter;
    private Date _deletedDateBefore;

    public String getDeletedBy() {
        return _deletedBy;
    }

    public void setDeletedBy(String deletedBy) {
        _deletedBy = deletedBy;
    }

    public Date getDeletdDateAfter() {
        return _deletedDateAfter;
    }

    /**
     * Keeps the caller's own Date object, so changing that object later also changes this filter.
     */
    public void setDeletedDateAfter(Date deletedDateAfter) {
        _deletedDateAfter = deletedDateAfter;
    }

    public Date getDeletedDateBefore() {
        return _deletedDateBefore;
    }

    public void setDeletedDateBefore(Date deletedDateBefore) {
        _deletedDateBefore = deletedDateBefore;
    }

}
