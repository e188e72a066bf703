/*
 * Keeps running totals of jobs, pages and sheets, plus who last reset them and when. Every count
 * goes through a setter that clamps it at zero, and both addJobStatistics and resetAllCounts rely
 * on this.
 */
package biz.brarorex.pcng.domain;

import java.util.Date;

import org.apache.commons.lang.StringUtils;

public class PrintStatistics extends DomainBase
{
    private int _totalJobs;
    private int _totalPages;
    private int _totalSheets;

    private Date _resetDate;
    private String _resetBy;

    public void addJobStatistics(int pages, int sheets, int jobs)
    {
        // Negative deltas subtract. With 10 pages, adding -20 gives -10, which the setter stores
        // as 0. A sum past Integer.MAX_VALUE wraps negative and is also stored as 0.
        setTotalPages(getTotalPages() + pages);
        setTotalSheets(getTotalSheets() + sheets);

        // A jobs value of 4 becomes 1 and -3 becomes -1, so one call moves the job total by at
        // most one.
        jobs = Math.min(Math.max(jobs, -1), 1); // Limit to +/-1 jobs per invocation...
        setTotalJobs(getTotalJobs() + jobs);
    }

    public void resetAllCounts(String resetBy)
    {
        // This check runs before any count is touched, so a null or empty name leaves every total
        // as it was. A name made only of spaces passes.
        if (StringUtils.isEmpty(resetBy))
        {
            throw new IllegalArgumentException("Need to define name of user reset count.");
        }

        setTotalPages(0);
        setTotalSheets(0);
        setTotalJobs(0);

        setResetBy(resetBy);
        setResetDate(new Date());
    }

    public int getTotalJobs()
    {
        return _totalJobs;
    }

    public void setTotalJobs(int totalJobs)
    {
        _totalJobs = Math.max(0, totalJobs);
    }

    public int getTotalPages()
    {
        return _totalPages;
    }

    public void setTotalPages(int totalPages)
    {
        _totalPages = Math.max(0, totalPages);
    }

    public int getTotalSheets()
    {
        return _totalSheets;
    }

    public void setTotalSheets(int totalSheets)
    {
        _totalSheets = Math.max(0, totalSheets);
    }

    public String getResetBy()
    {
        return _resetBy;
    }

    public void setResetBy(String resetBy)
    {
        _resetBy = resetBy;
    }

    public Date getResetDate()
    {
        return _resetDate;
    }

    public void setResetDate(Date resetDate)
    {
        _resetDate = resetDate;
    }
}
