/*
 * Holds the state of one authenticated user's session on a device. The user, session ID and login
 * time are fixed, while the chosen shared account, funds, escrow transaction, flags and comment
 * change through synchronized setters. Jobs started in the session live in a map keyed by job ID.
 * The job methods read and write that map while holding this object's lock and then the map's
 * lock, always in that order. allJobsComplete and latestJobStartTime scan the map to report on all
 * of the session's jobs.
 */
package biz.brarorex.pcng.ext.device.sharp;

import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI;
import biz.brarorex.pcng.util.ObjectUtils;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class SharpLoginSession {

	private final SharpDeviceSession								_associatedDevice;
	private final String											_authenticatedUser;
	private final String											_sessionId;
	private Long													_selectedSharedAccountId;
	private String													_selectedSharedAccountName;
	private boolean													_accountRestricted;
	private boolean													_loggedIn;
	private ExtDeviceIntegrationAPI.EscrowTransactionDetails		_escrowTransactionDetails;
	/**
	 * Keyed by SharpJobDetails.getJobID, so a job whose ID is already present replaces the earlier
	 * entry.
	 */
	private final Map<String, SharpJobDetails>					_jobs;
	private double													_availableFunds;
	private final long												_loginTime;
	private boolean													_topScreenActivated;
	/**
	 * Starts as true; the constructor leaves it alone and only setInvoice changes it.
	 */
	private boolean													_invoice					= true;
	private String													_comment;

	protected SharpLoginSession(final SharpDeviceSession associatedDevice, final String authenticatedUser, final String sessionId) {
		Preconditions.checkNotNull(associatedDevice);
		// A blank user or session ID throws IllegalArgumentException and a null device throws
		// NullPointerException, so every session has all three.
		Preconditions.checkArgument(StringUtils.isNotBlank(authenticatedUser), "authenticatedUser must not blank");
		Preconditions.checkArgument(StringUtils.isNotBlank(sessionId), "sessionId must not blank");
		_associatedDevice = associatedDevice;
		_authenticatedUser = authenticatedUser;
		_sessionId = sessionId;
		_jobs = new HashMap<String, SharpJobDetails>();
		// New sessions start restricted and logged in with zero funds until setters change them.
		_accountRestricted = true;
		_loggedIn = true;
		_availableFunds = 0;
		_loginTime = System.currentTimeMillis();
	}

	/**
	 * Returns true when no jobs have been added, because the loop then finds no incomplete job.
	 */
	public synchronized boolean allJobsComplete() {
		synchronized (_jobs) {
			for (final SharpJobDetails job : _jobs.values()) {
				if (!job.isComplete()) {
					// Stops at the first incomplete job; HashMap order is unspecified, so which
					// job is examined first can vary.
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Example: jobs started at 1000 and 2500 ms give 2500; with no jobs the result stays 0.
	 */
	public synchronized long latestJobStartTime() {
		long ret = 0;
		synchronized (_jobs) {
			for (final SharpJobDetails job : _jobs.values()) {
				if (job.getStartTime() > ret) {
					ret = job.getStartTime();
				}
			}
		}
		return ret;
	}

	public synchronized void addNewJob(final SharpJobDetails job) {
		synchronized (_jobs) {
			// put replaces any job with the same ID, so the older entry is dropped from the
			// session.
			_jobs.put(job.getJobID(), job);
		}
	}

	public synchronized SharpJobDetails getJobById(final String jobId) {
		synchronized (_jobs) {
			return _jobs.get(jobId);
		}
	}

	public synchronized List<SharpJobDetails> getAllJobs() {
		synchronized (_jobs) {
			// Copies the values into a new list so callers can iterate without holding the map
			// lock; the job objects themselves are shared, not copied.
			return new ArrayList<SharpJobDetails>(_jobs.values());
		}
	}

	public synchronized SharpDeviceSession getAssociatedDevice() {
		return _associatedDevice;
	}

	public synchronized String getAuthenticatedUser() {
		return _authenticatedUser;
	}

	/**
	 * Unsynchronized because the field is final and set in the constructor.
	 */
	public String getSessionId() {
		return _sessionId;
	}

	public synchronized boolean isLoggedIn() {
		return _loggedIn;
	}

	public synchronized void setLoggedIn(final boolean loggedIn) {
		_loggedIn = loggedIn;
	}

	public synchronized ExtDeviceIntegrationAPI.EscrowTransactionDetails getEscrowTransactionDetails() {
		return _escrowTransactionDetails;
	}

	public synchronized void setEscrowTransactionDetails(final ExtDeviceIntegrationAPI.EscrowTransactionDetails escrowTransactionDetails) {
		_escrowTransactionDetails = escrowTransactionDetails;
	}

	public synchronized double getAvailableFunds() {
		return _availableFunds;
	}

	public synchronized void setAvailableFunds(final double availableFunds) {
		_availableFunds = availableFunds;
	}

	public synchronized Long getSelectedSharedAccountId() {
		return _selectedSharedAccountId;
	}

	public synchronized void setSelectedSharedAccountId(final Long selectedSharedAccountId) {
		_selectedSharedAccountId = selectedSharedAccountId;
	}

	public synchronized String getSelectedSharedAccountName() {
		return _selectedSharedAccountName;
	}

	public synchronized void setSelectedSharedAccountName(final String selectedSharedAccountName) {
		_selectedSharedAccountName = selectedSharedAccountName;
	}

	public synchronized boolean isAccountRestricted() {
		return _accountRestricted;
	}

	public synchronized void setAccountRestricted(final boolean accountRestricted) {
		_accountRestricted = accountRestricted;
	}

	/**
	 * Unsynchronized for the same reason as getSessionId: the field is final.
	 */
	public long getLoginTime() {
		return _loginTime;
	}

	public synchronized boolean isTopScreenActivated() {
		return _topScreenActivated;
	}

	public synchronized void setTopScreenActivated(final boolean topScreenActivated) {
		_topScreenActivated = topScreenActivated;
	}

	public synchronized void setComment(final String comment) {
		_comment = comment;
	}

	public synchronized String getComment() {
		return _comment;
	}

	public synchronized void setInvoice(final boolean invoice) {
		_invoice = invoice;
	}

	public synchronized boolean getInvoice() {
		return _invoice;
	}

	@Override
	public synchronized String toString() {
		return ObjectUtils.createToStringBuilder(this)
				.append("auth-user", _authenticatedUser)
				.append("session-id", _sessionId)
				.append("logged-in", _loggedIn)
				.append("login-time", new Date(_loginTime))
				.append("top-screen-activated", _topScreenActivated)
				.append("shared-account-id", _selectedSharedAccountId)
				.append("shared-account-name", _selectedSharedAccountName)
				.append("invoice", _invoice)
				.append("comment", _comment)
				.append("jobs", _jobs)
				.append("txn-details", _escrowTransactionDetails)
				.toString();
	}

}
