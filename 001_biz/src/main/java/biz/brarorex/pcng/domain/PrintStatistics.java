package biz.brarorex.pcng.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Counts embedded in the owning entity's table. The setters floor every count at zero.
 */
@Embeddable
public class PrintStatistics {

    private int _totalJobs;
    private int _totalPages;
    private int _totalSheets;

    private Date _resetDate;
    private String _resetBy;

    /**
     * Add the counts of a single job.
     * 
     * @param pages Number of pages in the job.
     * @param sheets Number of sheets in the job.
     * @param jobs The job count change - may be negative to remove a single job count, or zero to leave it unchanged.
     */
    public void addJobStatistics(int pages, int sheets, int jobs) {
        // Pages and sheets are added in full. The setters clamp a negative total to 0, so a count
        // of 2 plus -5 gives 0.
        setTotalPages(getTotalPages() + pages);
        setTotalSheets(getTotalSheets() + sheets);
        jobs = Math.min(Math.max(jobs, -1), 1); // constrain to -1, 0 or 1.
        // With jobs = 5 this adds 1. With totalJobs at 0 and jobs = -1, the total stays 0.
        setTotalJobs(getTotalJobs() + jobs);
    }

    public void resetAllCounts(String resetBy) {
        // Rejects null or empty before any count is cleared, so a failed call leaves the counts
        // unchanged.
        if (StringUtils.isEmpty(resetBy)) {
            throw new IllegalArgumentException("Need to define name of user reset count.");
        }
        setTotalPages(0);
        setTotalSheets(0);
        setTotalJobs(0);

        setResetBy(resetBy);
        // The reset date is the time of this call.
        setResetDate(new Date());
    }

    @Column(name = "total_jobs", nullable = false)
    public int getTotalJobs() {
        return _totalJobs;
    }

    public void setTotalJobs(int totalJobs) {
        _totalJobs = Math.max(0, totalJobs); // never negative
    }

    @Column(name = "total_pages", nullable = false)
    public int getTotalPages() {
        return _totalPages;
    }

    public void setTotalPages(int totalPages) {
        _totalPages = Math.max(0, totalPages); // never negative
    }

    @Column(name = "total_sheets", nullable = false)
    public int getTotalSheets() {
        return _totalSheets;
    }

    public void setTotalSheets(int totalSheets) {
        _totalSheets = Math.max(0, totalSheets); // never negative
    }

    /**
     * @return Who last reset the stats, null if they have never been reset.
     */
    @Column(name = "reset_by", length = 50)
    public String getResetBy() {
        return _resetBy;
    }

    public void setResetBy(String resetBy) {
        _resetBy = resetBy;
    }

    /**
     * @return The date of the last reset stats, null if they have never been reset.
     */
    @Column(name = "reset_date")
    public Date getResetDate() {
        return _resetDate;
    }

    public void setResetDate(Date resetDate) {
        _resetDate = resetDate;
    }

    /**
     * A utility method which adds all statistic values to the current object.
     */
    public void addAll(PrintStatistics ps) {
        // Writes the fields directly, so the setters' zero floor does not apply. The reset fields
        // of ps are not copied.
        _totalJobs += ps.getTotalJobs();
        _totalSheets += ps.getTotalSheets();
        _totalPages += ps.getTotalPages();
    }

    /**
     * A utility method which removes all statistic values from the current object.
     */
    public void removeAll(PrintStatistics ps) {
        // Writes the fields directly, without the setters' floor. For example, 2 jobs minus 5
        // gives -3.
        _totalJobs -= ps.getTotalJobs();
        _totalSheets -= ps.getTotalSheets();
        _totalPages -= ps.getTotalPages();
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }
}
