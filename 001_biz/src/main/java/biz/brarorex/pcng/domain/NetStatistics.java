/*
 * Embeddable group of running network usage totals, in megabytes and hours, plus who last reset
 * them and when, mapped into columns of the owning entity's table. recordUseStatistics adds one
 * usage sample to the totals through their getters and setters.
 */
package biz.brarorex.pcng.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.util.Date;

@Embeddable
public class NetStatistics extends DomainBase {

    private static final long serialVersionUID = -5966808699101761221L;

    private double _totalTimeHours;
    private double _totalMegabytes;
    private Date _resetDate;
    private String _resetBy;

    /**
     * Adds to the current totals rather than replacing them; e.g. totals of 10 MB and 2 h plus a
     * call with (5, 0.5) give 15 MB and 2.5 h.
     */
    public void recordUseStatistics(double megabytes, double hours) {
        setTotalMegabytes(getTotalMegabytes() + megabytes);
        setTotalTimeHours(getTotalTimeHours() + hours);
    }

    /**
     * The reset columns are not marked non-null, so they can stay null when no reset has been
     * recorded.
     */
    @Column(name="net_reset_by")
    public String getResetBy() {
        return _resetBy;
    }

    public void setResetBy(String resetBy) {
        this._resetBy = resetBy;
    }

    @Column(name="net_reset_date")
    public Date getResetDate() {
        return _resetDate;
    }

    public void setResetDate(Date resetDate) {
        this._resetDate = resetDate;
    }

    /**
     * Both totals are non-null columns; as primitive doubles they start at 0 on a new instance.
     */
    @Column(name = "net_total_megabytes", nullable = false)
    public double getTotalMegabytes() {
        return _totalMegabytes;
    }

    public void setTotalMegabytes(double totalMegabytes) {
        this._totalMegabytes = totalMegabytes;
    }

    @Column(name = "net_total_time_hours", nullable = false)
    public double getTotalTimeHours() {
        return _totalTimeHours;
    }

    public void setTotalTimeHours(double totalTimeHours) {
        this._totalTimeHours = totalTimeHours;
    }


}
