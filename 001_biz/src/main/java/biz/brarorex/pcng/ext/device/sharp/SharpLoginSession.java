/*
 * Keeps the state of one user's login at a Sharp device. Identity fields are fixed at
 * construction, while flags, the account choice, funds and cached credentials are volatile, so a
 * write by one thread is seen by the next read on another without locking. Jobs are registered by
 * job ID in a map; every method that touches the map holds this object's monitor and then the
 * map's monitor, always in that order. The job queries (all complete, latest start time, lookup,
 * copy) read only that map, so they reflect only the jobs passed to addNewJob.
 */
package biz.brarorex.pcng.ext.device.sharp;

import biz.brarorex.pcng.util.ObjectUtils;

import com.google.common.base.Preconditions;
import com.papercut.server.lang.ext.device.EscrowTransactionDetails;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class SharpLoginSession {

    //these fields are immutable
    private final SharpDeviceSession _associatedDevice;
    private final String _authenticatedUser;
    private final String _sessionId;
    private final boolean _obtainCredentials;

    //these fields are volatile
    private volatile EscrowTransactionDetails _escrowTransactionDetails;
    /**
     * Boxed so that null can stand for no shared account being selected; it stays null until
     * setSelectedSharedAccountId stores a value.
     */
    private volatile Long _selectedSharedAccountId;
    private volatile String _selectedSharedAccountName;
    private volatile boolean _loggedIn;
    private volatile boolean _accountRestricted;

    //the job map is guarded by synchronizing on itself, as new jobs are registered
    private final Map<String, SharpJobDetails> _jobs;
    /**
     * Starts at zero and changes only through setAvailableFunds; nothing here derives it from the
     * jobs.
     */
    private volatile double _availableFunds;
    private final long _loginTime;
    private volatile boolean _topScreenActivated;

    /**
     * The only field given a starting value in its declaration, so a new session has invoicing on
     * until setInvoice(false) is called.
     */
    private volatile boolean _invoice = true;
    private volatile String _comment;
    
    private volatile String _cachedUsername;
    private volatile String _cachedPassword;

    /**
     * Guava's checks throw NullPointerException for a null device and IllegalArgumentException for
     * a null, empty or whitespace-only user or session ID. A new session starts logged in and
     * account-restricted, and its login time is the construction time.
     */
    protected SharpLoginSession(final SharpDeviceSession associatedDevice, final String authenticatedUser, final String sessionId, final boolean obtainCredentials) {
        Preconditions.checkNotNull(associatedDevice);
        Preconditions.checkArgument(StringUtils.isNotBlank(authenticatedUser), "authenticatedUser must not blank");
        Preconditions.checkArgument(StringUtils.isNotBlank(sessionId), "sessionId must not blank");

        _associatedDevice = associatedDevice;
        _authenticatedUser = authenticatedUser;
        _sessionId = sessionId;
        _jobs = new HashMap<String, SharpJobDetails>();
        _accountRestricted = true;
        _loggedIn = true;
        _availableFunds = 0;
        _loginTime = System.currentTimeMillis();
        _obtainCredentials = obtainCredentials;
           
    }

    /**
     * An empty map gives true, because no job is found incomplete. Each job's flag is read through
     * its own volatile field, so a job may complete while the loop is still running.
     */
    public synchronized boolean allJobsComplete() {
        synchronized (_jobs) {
            for (final SharpJobDetails job : _jobs.values()) {
                if (!job.isComplete()) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Gives 0 when no jobs are registered; for jobs started at 1000 and 1500 it gives 1500. The
     * time is read twice per job, but a job's start time is final, so both reads agree.
     */
    public synchronized long latestJobStartTime() {
        long ret = 0L;
        synchronized (_jobs) {
            for (final SharpJobDetails job : _jobs.values()) {
                if (job.getStartTime() > ret) {
                    ret = job.getStartTime();
                }
            }
        }
        return ret;
    }

    /**
     * The job's ID is the key, so a second job with an equal ID replaces the first one.
     */
    public synchronized void addNewJob(final SharpJobDetails job) {
        synchronized (_jobs) {
            _jobs.put(job.getJobID(), job);
        }
    }

    /**
     * Gives null for an ID that was never registered.
     */
    public synchronized SharpJobDetails getJobById(final String jobId) {
        synchronized (_jobs) {
            return _jobs.get(jobId);
        }
    }

    /**
     * Gives a new list, so the caller can iterate it without holding a lock, and jobs added later
     * do not appear in it. The job objects themselves are shared, not copied.
     */
    public synchronized List<SharpJobDetails> getAllJobs() {
        synchronized (_jobs) {
            return new ArrayList<SharpJobDetails>(_jobs.values());
        }
    }

    public synchronized SharpDeviceSession getAssociatedDevice() {
        return _associatedDevice;
    }

    public synchronized String getAuthenticatedUser() {
        return _authenticatedUser;
    }

    public String getSessionId() {
        return _sessionId;
    }

    public boolean isObtainCredentials() {
        return _obtainCredentials;
    }

    public boolean isLoggedIn() {
        return _loggedIn;
    }

    public void setLoggedIn(final boolean loggedIn) {
        _loggedIn = loggedIn;
    }

    public EscrowTransactionDetails getEscrowTransactionDetails() {
        return _escrowTransactionDetails;
    }

    public void setEscrowTransactionDetails(final EscrowTransactionDetails escrowTransactionDetails) {
        _escrowTransactionDetails = escrowTransactionDetails;
    }

    public double getAvailableFunds() {
        return _availableFunds;
    }

    public void setAvailableFunds(final double availableFunds) {
        _availableFunds = availableFunds;
    }

    public Long getSelectedSharedAccountId() {
        return _selectedSharedAccountId;
    }

    public void setSelectedSharedAccountId(final Long selectedSharedAccountId) {
        _selectedSharedAccountId = selectedSharedAccountId;
    }

    public String getSelectedSharedAccountName() {
        return _selectedSharedAccountName;
    }

    public void setSelectedSharedAccountName(final String selectedSharedAccountName) {
        _selectedSharedAccountName = selectedSharedAccountName;
    }

    public boolean isAccountRestricted() {
        return _accountRestricted;
    }

    public void setAccountRestricted(final boolean accountRestricted) {
        _accountRestricted = accountRestricted;
    }

    public long getLoginTime() {
        return _loginTime;
    }

    public boolean isTopScreenActivated() {
        return _topScreenActivated;
    }

    public void setTopScreenActivated(final boolean topScreenActivated) {
        _topScreenActivated = topScreenActivated;
    }

    public void setComment(final String comment) {
        _comment = comment;        
    }
    
    public String getComment() {
        return _comment;
    }
    
    public void setInvoice(final boolean invoice) {
        _invoice = invoice;
    }
    
    public boolean getInvoice() {
        return _invoice;
    }    
        
    public void setCachedCredentials(final String username, final String password) {
        _cachedUsername = username;
        _cachedPassword = password;
    }
    
    public String getCachedUsername() {
        return _cachedUsername;
    }
    
    public String getCachedPassword() {
        return _cachedPassword;
    }
    
    /**
     * The jobs are shown through a copy taken under the locks, so this method never iterates the
     * live map. The cached credentials and the funds are left out of the text.
     */
    @Override
    public String toString() {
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
              .append("jobs", copyJobs())
              .append("txn-details", _escrowTransactionDetails)
              .toString();
    }

    private synchronized Map<String, SharpJobDetails> copyJobs() {
        synchronized (_jobs) {
            return new HashMap<String, SharpJobDetails>(_jobs);
        }
    }

}
