/*
 * Tracks one device job for accounting. The job ID, creation time, starting limits and
 * unrestricted flag are fixed at construction, while page counts, final job details and a
 * completion flag change later under the instance lock. addPagesOut keeps running totals of colour
 * and grayscale pages, and getRemainingLimits applies those totals to a limits object built from
 * the original limits. setAllJobDetails keeps a stored list when it is handed an empty one.
 */
package biz.brarorex.pcng.ext.device.sharp;

import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI;
import biz.brarorex.pcng.util.ObjectUtils;

import java.util.Date;
import java.util.List;

import jp.sc.schemas.mfp.osa_1_1.LIMITSDOCTYPE;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SharpJobDetails {

	private static final Log	logger	= LogFactory.getLog(SharpJobDetails.class);

	private final String									_jobID;
	/**
	 * Null until setAllJobDetails stores a list; toString reports -1 jobs while it is null.
	 */
	private List<ExtDeviceIntegrationAPI.JobDetails>		_allJobDetails;
	private boolean											_isComplete;
	private final long										_startTime;
	private final LIMITSDOCTYPE								_originalLimits;
	private final boolean									_unrestricted;
	/**
	 * Running totals that start at zero; addPagesOut only adds to them and nothing resets them.
	 */
	private int												_pagesOutColor;
	private int												_pagesOutGrayscale;

	protected SharpJobDetails(final String jobId, final LIMITSDOCTYPE limits, final boolean unrestricted) {
		_jobID = jobId;
		_allJobDetails = null;
		_startTime = System.currentTimeMillis();
		_originalLimits = limits;
		_unrestricted = unrestricted;
	}

	public String getJobID() {
		return _jobID;
	}

	public long getStartTime() {
		return _startTime;
	}

	public synchronized List<ExtDeviceIntegrationAPI.JobDetails> getAllJobDetails() {
		return _allJobDetails;
	}

	public synchronized void addPagesOut(final int pagesOutColor, final int pagesOutGrayscale) {
		_pagesOutColor += pagesOutColor;
		_pagesOutGrayscale += pagesOutGrayscale;
		if (logger.isDebugEnabled()) {
			logger.debug("pages done: " + _pagesOutColor + " color, " + _pagesOutGrayscale + " grayscale");
		}
	}

	public synchronized void setAllJobDetails(final List<ExtDeviceIntegrationAPI.JobDetails> allJobDetails) {
		// Example: with two details already stored, an empty list is ignored, but null or a
		// non-empty list replaces them and logs a warning.
		if (allJobDetails != null && allJobDetails.size() == 0 && _allJobDetails != null) {
			logger.warn("Detected zero length allJobDetails! Do not over-write existing allJobDetails");
			return;
		}

		if (_allJobDetails != null) {
			logger.warn("overwriting job details!");
		}
		_allJobDetails = allJobDetails;
	}

	public synchronized boolean isComplete() {
		return _isComplete;
	}

	public synchronized void setComplete() {
		_isComplete = true;
	}

	public synchronized LIMITSDOCTYPE getRemainingLimits() {
		if (logger.isDebugEnabled()) {
			logger.debug("Determine remaining limits after: color-pages: " + _pagesOutColor
					+ ", grayscale-pages: " + _pagesOutGrayscale);
		}

		// Each call builds its result from _originalLimits and the current totals, never from an
		// earlier result of this method.
		final LIMITSDOCTYPE limits = Utils.cloneDeviceLimits(_originalLimits);

		Utils.adjustCopyPrintDeviceLimits(limits, _pagesOutColor, _pagesOutGrayscale);

		return limits;
	}

	/**
	 * Not synchronized, since the flag is final and set only in the constructor.
	 */
	public boolean isUnrestricted() {
		return _unrestricted;
	}

	@Override
	public synchronized String toString() {
		return ObjectUtils.createToStringBuilder(this)
				.append("job-id", _jobID)
				.append("start-time", new Date(_startTime))
				.append("job-details", _allJobDetails)
				.append("limits", Utils.describeDeviceLimits(_originalLimits))
				.append("unrestricted", _unrestricted)
				.append("num-jobs", _allJobDetails != null ? _allJobDetails.size() : -1)
				.toString();
	}

}
