/*
 * Keeps, for each device id, a cache of account records for each job that expires on its own, and
 * sums the cost of cached jobs for a user or an account. A device's cache must first be created
 * with addAccountCacheForDevice. Until then, the per-job methods do nothing, or return null or 0.
 * The outer methods lock this object and the device cache methods lock that cache, so calls from
 * here take the outer lock first.
 */
package biz.brarorex.pcng.ext.device.xerox.convauth;

import biz.brarorex.pcng.util.ObjectUtils;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JobAccountCache {
    private static final Logger logger = LoggerFactory.getLogger(JobAccountCache.class);
    
    @GuardedBy("itself")
    private final Map<Long, JobAccountDeviceCache> _accountCacheById = new ConcurrentHashMap<>();

    /**
     * Creates the cache only if none exists, so a repeat call keeps the existing cache, its
     * entries and its first expiration, even if expirationMins differs.
     */
    public synchronized void addAccountCacheForDevice(long deviceId, long expirationMins) {
        if (getAccountCacheForDevice(deviceId) == null) {
            logger.debug("Adding account device cache: {}", deviceId);
            _accountCacheById.put(deviceId, new JobAccountDeviceCache(expirationMins));
        }
    }

    /**
     * Returns the removed cache, or null if the device had none; the device's job entries go with
     * it.
     */
    public synchronized JobAccountDeviceCache removeAccountCacheForDevice(long deviceId) {
        logger.debug("Removing account device cache: {}", deviceId);
        return _accountCacheById.remove(deviceId);
    }

    public synchronized JobAccountDeviceCache getAccountCacheForDevice(long deviceId) {
        return _accountCacheById.get(deviceId);
    }

    public synchronized void addAccountInfo(long deviceId, String jobId, List<JobAccountInfo> newAccountInfo) {
        JobAccountDeviceCache d = getAccountCacheForDevice(deviceId);
        if (d != null) {
            d.addAccountInfo(jobId, newAccountInfo);
        }
    }

    public synchronized void removeAccountInfo(long deviceId, String jobId) {
        JobAccountDeviceCache d = getAccountCacheForDevice(deviceId);
        if (d != null) {
            d.removeAccountInfo(jobId);
        }
    }

    /**
     * Null means the device has no cache, or the job has no live entry because it was never added,
     * was removed or has expired.
     */
    public synchronized List<JobAccountInfo> getAccountInfo(long deviceId, String jobId) {
        JobAccountDeviceCache d = getAccountCacheForDevice(deviceId);
        if (d != null) {
            return d.getAccountInfo(jobId);
        } else {
            return null;
        }
    }

    /**
     * Returns 0 when the device has no cache, the same result as when no cached job matches.
     */
    public synchronized double getCostForAllCurrentJobs(long deviceId, String username, @Nullable Long accountId) {
        JobAccountDeviceCache d = getAccountCacheForDevice(deviceId);
        if (d != null) {
            return d.getCostForAllCurrentJobs(username, accountId);
        } else {
            return 0;
        }
    }

    private static final class JobAccountDeviceCache {

        private final Cache<String, List<JobAccountInfo>> _jobAccountCache;

        /**
         * @param expirationTimeInMins Time in minutes using write timeout.
         */
        public JobAccountDeviceCache(long expirationTimeInMins) {
            logger.debug("Setting up job account cache with timeout of {} minutes", expirationTimeInMins);
            // Minutes become seconds, so 30 gives an expiry 1800 seconds after each put; a put for
            // an existing job id restarts that timer.
            _jobAccountCache = CacheBuilder.newBuilder()
                    .expireAfterWrite(expirationTimeInMins * 60, TimeUnit.SECONDS)
                    // NOTE: there is no memory usage cap on the cache.
                    .build();
        }

        public synchronized void addAccountInfo(String jobId, List<JobAccountInfo> accountList) {

            // Replaces any list already stored for this job id.
            _jobAccountCache.put(jobId, accountList);
        }

        public synchronized void removeAccountInfo(String jobId) {
            _jobAccountCache.invalidate(jobId);
        }

        public synchronized List<JobAccountInfo> getAccountInfo(String jobId) {
            return _jobAccountCache.getIfPresent(jobId);
        }

        /**
         * Only the last record in each job's list is counted, so each stored list must be
         * non-empty, because getLast throws on an empty list. Expired jobs are left out because
         * the map view omits them.
         */
        public synchronized double getCostForAllCurrentJobs(String username, @Nullable Long accountId) {
            return _jobAccountCache.asMap()
                    .values()
                    .stream()
                    .map(List::getLast)
                    .filter(info -> {
                        // With an account id, a record matches on account id alone, whatever its
                        // username. With a null account id, the record also needs a null account
                        // id and the same username. For example, records (alice, null, 2.0),
                        // (alice, 5, 3.0) and (bob, null, 1.0) sum to 2.0 for (alice, null) and to
                        // 3.0 for (any user, 5).
                        boolean match = Objects.equals(info.getAccountId(), accountId);
                        if (match && accountId == null) {
                            match = info.getUsername().equals(username);
                        }

                        if (match) {
                            logger.debug("Matching job info for <user: {}, accountId: {}> = {}", username,
                                    accountId, info);
                        }

                        return match;
                    })
                    .mapToDouble(JobAccountInfo::getCost)
                    .sum();
        }
    }

    /**
     * One job's account charge: every field but cost is fixed at construction, and date is the
     * moment the record was created.
     */
    public static class JobAccountInfo {
        private final String username;
        private final String jobId;
        private final Date date;
        private final Long accountId;
        private final String comment;
        private final boolean invoiced;
        private double cost;

        public JobAccountInfo(String jobId, double cost, String username, Long accountId, String comment,
                boolean invoiced) {
            this.username = username;
            this.jobId = jobId;
            this.cost = cost;
            this.accountId = accountId;
            this.date = new Date();
            this.comment = comment;
            this.invoiced = invoiced;
        }

        @Override
        public String toString() {
            return ObjectUtils.createToStringBuilder(this)
                    .append("jobId", getJobId())
                    .append("date", getDate())
                    .append("cost", getCost())
                    .append("username", getUsername())
                    .append("accountId", getAccountId())
                    .append("comment", getComment())
                    .append("invoiced", isInvoiced())
                    .toString();
        }

        public String getUsername() {
            return username;
        }

        public String getJobId() {
            return jobId;
        }

        public Date getDate() {
            return date;
        }

        public Long getAccountId() {
            return accountId;
        }

        public String getComment() {
            return comment;
        }

        public boolean isInvoiced() {
            return invoiced;
        }

        public double getCost() {
            return cost;
        }

        public void setCost(double cost) {
            this.cost = cost;
        }
    }

}
