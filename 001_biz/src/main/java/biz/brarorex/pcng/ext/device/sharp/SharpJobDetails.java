package biz.brarorex.pcng.ext.device.sharp;

import biz.brarorex.pcng.util.ObjectUtils;

import com.papercut.server.lang.ext.device.JobDetails;

import java.util.Date;
import java.util.List;

import jp.sc.schemas.mfp.osa_1_1.LIMITSDOCTYPE;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * State for one device job: the limits given when it began plus the pages reported since, from
 * which the remaining limits are worked out.
 */
public class SharpJobDetails {

    private static final Logger logger = LoggerFactory.getLogger(SharpJobDetails.class);

    //these fields are immutable
    private final String _jobID;
    private final long _startTime;
    private final LIMITSDOCTYPE _originalLimits;
    private final boolean _unrestricted;

    //this field is volatile. Set when the job's details are reported
    private volatile List<JobDetails> _allJobDetails;
    //this field is volatile. Set when the job completes
    volatile private boolean _isComplete;

    //these fields are volatile: updated as pages are reported
    private volatile int _pagesOutColor;
    private volatile int _pagesOutGrayscale;

    //flag to mark whether transaction committed
    private volatile boolean _committed;

    // cost charged for this print job
    private volatile double _costCharged;
   
    protected SharpJobDetails(final String jobID, final LIMITSDOCTYPE limits, final boolean unrestricted) {
        _jobID = jobID;
        _allJobDetails = null;
        _startTime = System.currentTimeMillis();
        _originalLimits = limits;
        _unrestricted = unrestricted;
        _costCharged = 0;
    }

    public String getJobID() {
        return _jobID;
    }

    public long getStartTime() {
        return _startTime;
    }

    /**
     * Arguments are added to running totals, so pass the pages done since the last call, not a
     * total; e.g. (3, 1) then (2, 0) leaves 5 colour and 1 grayscale.
     */
    public void addPagesOut(final int pagesOutColor, final int pagesOutGrayscale) {
        _pagesOutColor += pagesOutColor;
        _pagesOutGrayscale += pagesOutGrayscale;
        if (logger.isDebugEnabled()) {
            logger.debug("pages done: " + _pagesOutColor + " color, " + _pagesOutGrayscale + " grayscale");
        }
    }

    public List<JobDetails> getAllJobDetails() {
        return _allJobDetails;
    }

    public void setAllJobDetails(final List<JobDetails> allJobDetails) {
        // An empty list never replaces a list that is already set; null always does, and any list
        // is stored when none is set yet.
        if (allJobDetails != null && allJobDetails.size() == 0 && _allJobDetails != null) {
            logger.warn("Detected zero length allJobDetails! Do not over-write existing allJobDetails");
        } else {
            if (_allJobDetails != null) {
                logger.warn("overwriting job details!");
            }
            _allJobDetails = allJobDetails;
        }
    }

    public boolean isComplete() {
        return _isComplete;
    }

    public void setComplete() {
        _isComplete = true;
    }

    public LIMITSDOCTYPE getRemainingLimits() {
        if (logger.isDebugEnabled()) {
            logger.debug("Determine remaining limits after: color-pages: " + _pagesOutColor
                  + ", grayscale-pages: " + _pagesOutGrayscale);
        }

        // _originalLimits goes only to the clone call and the page totals are applied to the
        // returned object, so every call starts from the starting limits.
        final LIMITSDOCTYPE returnLimits = Utils.cloneDeviceLimits(_originalLimits);
        Utils.adjustCopyPrintDeviceLimits(returnLimits, _pagesOutColor, _pagesOutGrayscale);
        return returnLimits;
    }

    public boolean isUnrestricted() {
        return _unrestricted;
    }

    @Override
    public String toString() {
        // num-jobs shows -1 until job details have been reported, and 0 for a reported empty list.
        // The volatile list is read once, so a concurrent set to null cannot slip between the check and size.
        final List<JobDetails> allJobDetails = _allJobDetails;
        return ObjectUtils.createToStringBuilder(this)
              .append("job-id", _jobID)
              .append("start-time", new Date(_startTime))
              .append("job-details", allJobDetails)
              .append("limits", Utils.describeDeviceLimits(_originalLimits))
              .append("unrestricted", _unrestricted)
              .append("num-jobs", (allJobDetails != null ? allJobDetails.size() : -1))
              .toString();
    }

    public boolean isCommitted() {
        return _committed;
    }

    public void setToCommitted(final boolean committed) {
        _committed = committed;
    }

    public double getCostCharged() {
        return _costCharged;
    }

    public void setCostCharged(final double newCostCharged) {
        this._costCharged = newCostCharged;  
    }

   
}
