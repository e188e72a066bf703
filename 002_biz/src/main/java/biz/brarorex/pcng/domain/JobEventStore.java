/*
 * Keeps job log events waiting to be processed in a FIFO queue, along with pending account
 * balances, the last journalled job log uuid per server node, scan jobs by id and scan job
 * identities per user and device pair. A lazily created singleton decides at construction whether
 * these live in a checksummed, compressed MapDB file (primary servers) or in plain in-memory
 * collections. Producers call add, and consumers read getHeadEvent and then removeHeadEvent. Each
 * usage event debits its first charged account's pending balance on add and credits it back on
 * removal. Disk changes become durable only on commit, which removeHeadEvent and removeScanJob
 * call themselves while the other mutators leave it to the caller.
 */
package biz.brarorex.pcng.domain;

import biz.brarorex.pcng.domain.DomainDtoMarshaller.JobLogEvent;
import biz.brarorex.pcng.domain.journaledevent.UsageEvent;
import biz.brarorex.pcng.domain.journaledevent.UsageEvent.ChargedAccount;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.util.ApplicationException;

import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Queues;
import com.google.common.math.DoubleMath;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.mapdb.DB;
import org.mapdb.DBMaker;
import org.mapdb.Serializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Storage for job events pending processing, along with pending balances and scan job details.
 */
public class JobEventStore {

    private static final Logger logger = LoggerFactory.getLogger(JobEventStore.class);
    private static final ServerConfig _serverConfig = ServerConfig.getInstance();

    private static final String STORE_NAME = "job-event-store" + ".mapdb";
    private static final String dbFilePath = FilenameUtils.concat(ServerConfig.getInstance().getEventStorePath(), STORE_NAME);
    private static final File dbFile = new File(dbFilePath);

    // Define delay for scan job removal, 4 hours.
    private static final long DEFAULT_SCAN_JOB_REMOVAL_DELAY = 240L;

    // The db file, may be null if not instantiated to handle job events.
    @Nullable private final DB _db;
    // The job events pending.
    private final BlockingQueue<JobLogEvent> _jobEvents;
    /**
     * Scan jobs keyed by job id. In a newly created disk map, an entry is dropped
     * DEFAULT_SCAN_JOB_REMOVAL_DELAY minutes after its last write.
     */
    private final Map<String, ScanJob> _scanJobs;

    // The UserName / Device ID pair key for the scan job details, the list value for storing multiple job log details of the same user + device.
    private final Map<UserDevicePair, List<ScanJobIdentity>> _scanJobDetailsRegistry;

    // Number of events held in _jobEvents.
    private volatile int _jobEventsSize;
    // Keep track of the balances pending, per account.
    private final Map<Long, Double> _jobBalancesPending;

    // Record which was the last job log uuid for a particular Server Node
    private final Map<String, String> _lastJobLogUuidByServer;

    /**
     * Volatile so that the double-checked locking in getInstance hands other threads a fully
     * constructed store.
     */
    private static volatile JobEventStore _instance;

    /**
     * Creates the store only on the first call, under the class lock, and requests disk storage
     * exactly when this server is primary. Any failure, including a file that cannot be replaced,
     * is logged with the file path and rethrown as ApplicationException. _instance then stays
     * null, so a later call tries again.
     */
    public static JobEventStore getInstance() {
        if (_instance == null) {
            synchronized (JobEventStore.class) {
                if (_instance == null) {
                    logger.debug("Initialising job event store for server: {} - {}", _serverConfig.getServerType(), _serverConfig.getServerUuid());
                    try {
                        _instance = new JobEventStore(_serverConfig.getServerType().isPrimary());
                    } catch (Throwable th) {
                        logger.error("Failed to initialise job event store, consider deleting store work file: {}", dbFilePath, th);
                        throw new ApplicationException("Failed to initialise job event store: " + dbFilePath, th);
                    }
                }
            }
        }
        return _instance;
    }

    /**
     * Both branches assign all six collection fields, so the other methods use them without null
     * checks; only _db is null in memory mode.
     */
    private JobEventStore(boolean storageEnabled) {
        logger.debug("Job event disk storage enabled: {}", storageEnabled);

        // Only initialise an underlying disk storage file if 'storageEnabled' on a primary server.
        if (storageEnabled && _serverConfig.getServerType().isPrimary()) {
            File filePath = dbFile.getParentFile();
            logger.debug("Checking if path exists: {}", filePath);
            // A failed mkdir is only logged, and construction carries on.
            if (!filePath.exists() && !filePath.mkdir()) {
                logger.error("Failed to create directory: {}", filePath);
            }

            logger.debug("Opening persistence store using file: {}", dbFile);
            _db = createDb();

            logger.debug("Initialising persistent collections...");
            // Reuse an existing queue if there is one, otherwise create it.
            BlockingQueue<JobLogEvent> queue = _db.getQueue("jobStore");
            // Counting happens before the null check because countElementsInQueue returns 0 for a
            // missing queue, and a newly created queue starts empty anyway.
            _jobEventsSize = countElementsInQueue(queue);
            _jobEvents = queue != null ? queue : _db.createQueue("jobStore", new JobLogEventSerializer(), false);

            // makeOrGet opens the named map when the file already has it, so pending balances and
            // last uuids survive restarts.
            _jobBalancesPending = _db.createHashMap("jobBalancesPending").keySerializer(Serializer.LONG).makeOrGet();
            _lastJobLogUuidByServer = _db.createHashMap("lastJobLogUuid").keySerializer(Serializer.STRING).makeOrGet();

            // Reusing an existing map keeps the settings it was created with, so the serializer
            // and expiry below apply only to a file that lacks the map.
            Map<String, ScanJob> scanJobs = _db.getHashMap("scanJobs");
            if (scanJobs != null) {
                _scanJobs = scanJobs;
            } else {
                _scanJobs = _db.createHashMap("scanJobs").keySerializer(Serializer.STRING).valueSerializer(new ScanJobSerializer())
                    .expireAfterWrite(DEFAULT_SCAN_JOB_REMOVAL_DELAY, TimeUnit.MINUTES).makeOrGet();
            }

            Map<UserDevicePair, List<ScanJobIdentity>> scanJobDetailsRegistry = _db.getHashMap("scanJobDetailsRegistry");
            if (scanJobDetailsRegistry != null) {
                _scanJobDetailsRegistry = scanJobDetailsRegistry;
                logger.debug("Existing scan job details registry found, with {} username - device ID pairs.", _scanJobDetailsRegistry.size());
            } else {
                logger.debug("Creating a new scan job details registry.");
                // The whole list is the value, so each registry update for a pair rewrites that
                // pair's full list.
                _scanJobDetailsRegistry = _db.createHashMap("scanJobDetailsRegistry").keySerializer(new UserDevicePairSerializer())
                    .valueSerializer(new ScanJobIdentitySerializer()).expireAfterWrite(DEFAULT_SCAN_JOB_REMOVAL_DELAY, TimeUnit.MINUTES).makeOrGet();
            }
        } else {
            // Without disk storage, keep everything in memory.
            _db = null;// to be explicit
            _jobEvents = Queues.newLinkedBlockingQueue();
            _jobEventsSize = 0;
            _jobBalancesPending = Maps.newHashMap();
            _lastJobLogUuidByServer = Maps.newHashMap();
            _scanJobs = Maps.newHashMap();
            _scanJobDetailsRegistry = Maps.newHashMap();
        }
    }

    /**
     * Opens the DB file and probes it. On any failure, including a failed probe, the file is
     * deleted and a fresh empty DB is made, so stored events and balances are lost. An error from
     * that second makeDB is not caught here and surfaces through getInstance.
     */
    private DB createDb() {

        try {
            DB db = makeDB();
            // attempt to use the db before returning it to ensure it will work. This will throw up any issues with an old version.
            boolean verified = verifyDbHashMap(db, "scanJobs", "jobBalancesPending");
            if (!verified) {
                // Closed before throwing so that the file is released before the catch block
                // deletes it.
                db.close();
                throw new ApplicationException("The mapDB file failed verification. The file is likely corrupt.");
            }
            return db;
        } catch (Throwable t) {
            logger.error(
                "Unable to open the existing persistent collection {}, possibly as it is out "
                + "of date. Replacing with an empty store and data may be lost. Details:",
                dbFile.getAbsolutePath(),
                t);
            FileUtils.deleteQuietly(dbFile);
            return makeDB();
        }

    }

    /**
     * Every call opens the same fixed file; the DB is also closed when the JVM shuts down.
     */
    private static DB makeDB() {
        return DBMaker
            .newFileDB(dbFile)
            .closeOnJvmShutdown()
            .checksumEnable()
            .compressionEnable()
            .make();
    }

    /**
     * Returns false instead of throwing on any Throwable. A map name absent from the file is
     * skipped and does not fail verification.
     */
    private static boolean verifyDbHashMap(DB db, String... mapNames) {
        try {
            for (String mapName : mapNames) {
                Map<Object, Object> tempMap = db.getHashMap(mapName);
                if (tempMap != null) {
                    tempMap.size();
                }
            }
            return true;
        } catch (Throwable th) {
            logger.debug("Unable to verify the mapDB file '{}', Exception: {}", STORE_NAME, th.toString());
            return false;
        }
    }

    /**
     * Counts the queue by draining it with poll and re-adding the events in the same order, then
     * committing, which leaves the queue as it was. Example: a queue of A, B, C is polled as A, B,
     * C, re-added as A, B, C, and 3 is returned. Every event is held in memory at once while this
     * runs.
     */
    private int countElementsInQueue(BlockingQueue<JobLogEvent> queue) {
        if (queue != null) {
            List<JobLogEvent> events = Lists.newArrayList();
            JobLogEvent event = queue.poll();
            while (event != null) {
                events.add(event);
                event = queue.poll();
            }
            // Now store back events, and the size
            events.forEach(queue::add);
            commit();
            return events.size();
        }
        return 0;
    }

    /**
     * Empty for the in-memory store.
     */
    Optional<DB> getDB() {
        return Optional.ofNullable(_db);
    }

    /**
     * Perform all adhoc checks during application server startup.
     */
    public void init() {
        logger.debug("init");
        if (_db != null) {
            // Throws IllegalStateException if the DB has already been closed, for instance by
            // close or by JVM shutdown.
            Preconditions.checkState(!_db.isClosed(), "Job persistence database must be open");

            logJobEventStorage();

            // Clear any pending balances left over when there are no events pending.
            if (!_jobBalancesPending.isEmpty() && isEmpty()) {
                // Pending balances only come from queued usage events, so with the queue empty any
                // remaining balance is stale; it is cleared and committed.
                logger.debug("Found pending balances but no events pending processing: {}", _jobBalancesPending);
                _jobBalancesPending.clear();
                commit();
            }
        }
    }

    private void logJobEventStorage() {
        logger.debug("Job persistence store location: {}", dbFilePath);
        logger.debug("Job persistence store initialised: {}", _db.getCatalog());
        logger.debug("Store contains persisted collections: {}", _db.getAll().keySet());
        logger.debug("Found {} stored job events in total", size());
        logger.debug("Found {} stored scan jobs in total", _scanJobs.size());
        for (String storeKey : _db.getAll().keySet()) {
            Object o = _db.get(storeKey);
            // Checked before Collection because a BlockingQueue is also a Collection; for the
            // queue, the cached count is logged.
            if (o instanceof BlockingQueue) {
                logger.debug("Found {} stored events in '{}'", _jobEventsSize, storeKey);
            } else if (o instanceof Collection) {
                logger.debug("Found {} stored events in '{}'", ((Collection<?>) o).size(), storeKey);
            } else if (o instanceof Map) {
                logger.debug("Found {} stored events in '{}'", ((Map<?, ?>) o).size(), storeKey);
            }
        }
    }

    public void close() {
        logger.debug("close");
        // A second call does nothing once the DB is closed, and memory mode has nothing to close.
        if (_db != null && !_db.isClosed()) {
            logger.debug("Job persistence store shut down: {}", _db.getCatalog());
            logger.debug("Found {} stored job events", size());
            _db.close();
        }
    }

    /**
     * Return number of events.
     */
    public int size() {
        // Returns the counter kept by the constructor, add and removeHeadEvent rather than asking
        // the queue.
        return _jobEventsSize;
    }

    /**
     * Return true if there are no events.
     */
    public boolean isEmpty() {
        // Reads the queue itself rather than the cached counter that size returns.
        return _jobEvents.isEmpty();
    }

    public void clear() {
        if (_db != null) {
            // Deletes every named collection in the DB file and does not commit; in-memory
            // collections are not cleared.
            _db.getAll().keySet().forEach(_db::delete);
        }
    }

    /**
     * Adds a journalled job log event Uuid, via the server node that obtained it.
     */
    @Nullable
    public String addJobLogEventUuid(String serverUuid, String jobLogsUuid) {
        // Returns the uuid previously recorded for that server, or null the first time. Nothing is
        // committed here.
        return _lastJobLogUuidByServer.put(serverUuid, jobLogsUuid);
    }

    /**
     * Returns the head event without removing it, or null if the store is closed.
     */
    @Nullable
    public JobLogEvent getHeadEvent() {
        // A store without a DB counts as closed, so an in-memory store also returns null here.
        if (isClosed()) {
            return null;
        }

        return _jobEvents.peek();
    }

    boolean isClosed() {
        // True when there is no DB, so the getters that check it return null for an in-memory
        // store.
        return getDB().map(DB::isClosed).orElse(true);
    }

    @Nullable
    public synchronized Double getPendingBalance(long accountId) {
        // Null means no pending debit, since only balances below zero by more than the tolerance
        // are kept.
        return _jobBalancesPending.get(accountId);
    }

    /**
     * Does not commit; the event and its balance debit reach disk with the next commit.
     */
    public synchronized boolean add(JobLogEvent event) {
        if (event.getJournaledEvent() instanceof UsageEvent) {
            UsageEvent usage = (UsageEvent) event.getJournaledEvent();
            // For usage events, try to capture the implications
            // of waiting...
            updatePendingBalances(usage, true);
        }

        _jobEventsSize++;
        return _jobEvents.add(event);
    }

    @Nullable
    public synchronized JobLogEvent removeHeadEvent() {
        // The counter, commit and balance credit run only when an event was present, so an empty
        // queue returns null and changes nothing.
        JobLogEvent event = _jobEvents.poll();
        // Only commit after polling
        if (event != null) {
            _jobEventsSize--;
            // This commit persists the poll; the balance credit below happens afterwards and is
            // persisted by a later commit.
            commit();

            if (event.getJournaledEvent() instanceof UsageEvent) {
                UsageEvent usage = (UsageEvent) event.getJournaledEvent();
                updatePendingBalances(usage, false);
            }
        }
        return event;
    }

    public void putScanJob(ScanJob scanJob) {
        // Locking on the map serialises puts and removals of scan jobs with each other. put does
        // not commit.
        synchronized (_scanJobs) {
            String jobId = scanJob.getJobId();
            _scanJobs.put(jobId, scanJob);
        }
    }

    public boolean removeScanJob(String scanJobId) {
        synchronized (_scanJobs) {
            // Commits only when something was removed; a missing id returns false and leaves the
            // store untouched.
            ScanJob removed = _scanJobs.remove(scanJobId);
            if (removed != null) {
                commit();
                return true;
            }
            return false;
        }
    }

    @Nullable
    public ScanJob getScanJob(String scanJobId) {
        if (isClosed()) {
            return null;
        }

        return _scanJobs.get(scanJobId);
    }

    /**
     *
     * @return a Set<String> of the job IDs currently in the eventStore
     */
    public Set<String> getScanJobs() {
        // Returns the map's live key set, so later puts, removals and expiries show through it.
        if (isClosed()) {
            return null;
        }

        return _scanJobs.keySet();
    }

    /**
     *
     * @return a Set<ScanJob> of the scanJob objects currently in the eventStore
     */
    @Nullable
    public HashSet<ScanJob> getScanJobValues() {
        if (isClosed()) {
            return null;
        }

        // Copies the values, so the returned set does not change with the map.
        return new HashSet<>(_scanJobs.values());
    }

    /**
     * Appends to the pair's list, creating an empty list first for a new pair. Duplicates are kept
     * and nothing is committed. Putting the list back writes the change through to the map and,
     * for the disk registry, restarts its expire-after-write timer.
     */
    public void putScanJobDetailsEntry(UserDevicePair udp, ScanJobIdentity scanJobDetailsEntry) {
        if (!_scanJobDetailsRegistry.containsKey(udp)) {
            _scanJobDetailsRegistry.put(udp, new ArrayList<>());
        }

        List<ScanJobIdentity> entries = _scanJobDetailsRegistry.get(udp);
        entries.add(scanJobDetailsEntry);
        _scanJobDetailsRegistry.put(udp, entries);
    }

    /**
     * Removes only the entries with the given job uuid, leaving other details for the same {@link UserDevicePair} intact, since they may
     * concern different jobs of the same user and device, e.g. two ScanToEmail jobs.
     */
    public void removeScanJobDetailsEntryByUuid(UserDevicePair udp, String uuid) {
        // A missing pair and an empty list both just log and return.
        if (!_scanJobDetailsRegistry.containsKey(udp)) {
            logger.debug("Scan job details registry does not recognise the combination of username {} and device ID {}", udp.getUsername(), udp.getDeviceId());
            return;
        }
        if (_scanJobDetailsRegistry.get(udp).isEmpty()) {
            logger.debug("Scan job details registry does not contain job entries for username {} and device ID {}", udp.getUsername(), udp.getDeviceId());
            return;
        }

        List<ScanJobIdentity> entries = _scanJobDetailsRegistry.get(udp);
        // Removes every entry with a matching uuid, not just the first, and writes the list back
        // only when something was removed. A list left empty stays under its key.
        if (entries.removeIf(jobEntry -> uuid.equals(jobEntry.getJobUuid()))) {
            _scanJobDetailsRegistry.put(udp, entries);
        }
    }

    @Nullable
    public List<ScanJobIdentity> getScanJobIdentitiesByUserDevicePair(UserDevicePair udp) {
        // Null when the pair has no entry; an empty list is possible once all its entries have
        // been removed.
        return _scanJobDetailsRegistry.get(udp);
    }

    /**
     * Only the first charged account is adjusted, by the full event cost. applyAdjustment true (on
     * add) debits the cost, and false (on removal) credits it back. An event with no charged
     * accounts changes nothing.
     */
    private void updatePendingBalances(UsageEvent event, boolean applyAdjustment) {
        if (event.chargedAccounts.isEmpty()) {
            return;
        }

        Iterable<ChargedAccount> chargedAccounts = Iterables.limit(event.chargedAccounts, 1);

        // For now just handle the first charged account...
        if (event.chargedAccounts.size() > 1) {
            logger.info("Job event: {} specifies {} accounts, only use the first one for pending balances: {}", event, event.chargedAccounts.size(), event.chargedAccounts);
        }
        // Example: a cost of 2.5 gives -2.5 on add and +2.5 on removal, so a matched pair nets to
        // zero.
        double adjustment = applyAdjustment ? -event.cost : event.cost;
        updatePendingBalances(chargedAccounts, adjustment);
    }

     /**
      * Synchronized on the store like add and removeHeadEvent; a missing entry counts as 0.
      */
     private synchronized void updatePendingBalances(Iterable<ChargedAccount> chargedAccounts, double adjustment) {
        logger.debug("Apply pending balance adjustment of {} against: {}", adjustment, chargedAccounts);
        for (ChargedAccount account : chargedAccounts) {
            Double balance = Optional.ofNullable(_jobBalancesPending.get(account.id)).orElse(0.0D);
            balance += adjustment;
            logger.debug("New pending balance adjustment for account {}: {}", account, balance);

            // Minimise entries in map, remove if new balance is very close to
            // zero.
            if (DoubleMath.fuzzyEquals(balance, 0.0d, 0.000001d) || balance > 0) {
                // Only balances clearly below zero are kept. Example: with no entry, -2.5 stores
                // -2.5; a later +2.5 gives 0.0, which is within 0.000001 of zero and removes the
                // entry; +3.0 on no entry is positive and also leaves no entry.
                _jobBalancesPending.remove(account.id);
            } else {
                _jobBalancesPending.put(account.id, balance);
            }
        }
    }

    /**
     * Persist changes now.
     */
    public void commit() {
        if (_db != null) {
            // No-op in memory mode, where nothing is persisted.
            _db.commit();
        }
    }

    /**
     * Reset to last commit.
     */
    public void rollback() {
        if (_db != null) {
            // Discards every uncommitted change in the DB; no-op in memory mode.
            _db.rollback();
        }
    }

    /**
     * Stores each event as one JSON string. writeUTF caps the encoded form at 65535 bytes, so a
     * larger event fails with an IOException when written.
     */
    private static class JobLogEventSerializer implements Serializer<JobLogEvent>, Serializable {

        /**
         * -1 marks records as variable length.
         */
        public int fixedSize() {
            return -1;
        }

        @Override
        public JobLogEvent deserialize(DataInput in, int available) throws IOException {
            String eventStr = in.readUTF();
            return DomainMarshaller.unmarshalFromJson(JobLogEvent.class, eventStr);
        }

        @Override
        public void serialize(DataOutput out, JobLogEvent event) throws IOException {
            out.writeUTF(DomainMarshaller.marshalAsJson(event));
        }
    }

    /**
     * Uses the same single-UTF JSON format as events, with the same 65535-byte limit.
     */
    private static class ScanJobSerializer implements Serializer<ScanJob>, Serializable {

        public int fixedSize() {
            return -1;
        }

        @Override
        public ScanJob deserialize(DataInput in, int available) throws IOException {
            String scanJobStr = in.readUTF();
            return DomainMarshaller.unmarshalFromJson(ScanJob.class, scanJobStr);
        }

        @Override
        public void serialize(DataOutput out, ScanJob event) throws IOException {
            out.writeUTF(DomainMarshaller.marshalAsJson(event));
        }
    }

    /**
     * One scan job entry in the registry, matched on removal by its uuid.
     */
    public static class ScanJobIdentity implements Serializable {
        String jobId;
        String jobUuid;
        Long scanActionId;

        public ScanJobIdentity(@Nullable String jobId, String jobUuid, @Nullable Long scanActionId) {
            // A null or blank id leaves jobId null, matching how the serializer writes blank ids.
            if (StringUtils.isNotBlank(jobId)) {
                this.jobId = jobId;
            }
            this.jobUuid = jobUuid;
            this.scanActionId = scanActionId;
        }

        @Nullable
        public String getJobId() {
            return jobId;
        }

        public String getJobUuid() {
            return jobUuid;
        }

        @Nullable
        public Long getScanActionId() {
            return scanActionId;
        }
    }

    /**
     * Required to ensure unique keys for scan jobs of multiple users.
     */
    public static class UserDevicePair implements Serializable {
        private final String username;
        private final String deviceId;

        public UserDevicePair(String username, String deviceId) {
            this.username = username;
            this.deviceId = deviceId;
        }

        public String getUsername() {
            return username;
        }

        public String getDeviceId() {
            return deviceId;
        }

        /**
         * Hash and equality both use username and device id, so equal pairs find the same registry
         * entry.
         */
        @Override
        public int hashCode() {
            return Objects.hash(username, deviceId);
        }

        @Override
        public boolean equals(Object obj) {

            if (this == obj) {
                return true;
            }

            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }
            UserDevicePair udp = (UserDevicePair) obj;

            return username.equals(udp.getUsername()) && deviceId.equals(udp.getDeviceId());
        }

        @Override
        public String toString() {
            return "{username=" + username + "; deviceId=" + deviceId + "}";
        }

    }

    /**
     * Writes username then device id as UTF strings and reads them back in that order.
     */
    private static class UserDevicePairSerializer implements Serializer<UserDevicePair>, Serializable {

        @Override
        public void serialize(DataOutput out, UserDevicePair value) throws IOException {
            out.writeUTF(value.getUsername());
            out.writeUTF(value.getDeviceId());

        }

        @Override
        public UserDevicePair deserialize(DataInput in, int available) throws IOException {
            String username = in.readUTF();
            String deviceId = in.readUTF();
            return new UserDevicePair(username, deviceId);
        }

        public int fixedSize() {
            return -1;
        }

    }

    /**
     * Writes the list size, then for each entry the job id (blank becomes the text null), the uuid
     * and the action id as text. Example: one entry with no job id, uuid u1 and action 7 is
     * written as 1, null, u1, 7.
     */
    private static class ScanJobIdentitySerializer implements Serializer<List<ScanJobIdentity>>, Serializable {

        @Override
        public void serialize(DataOutput out, List<ScanJobIdentity> value) throws IOException {
            out.writeInt(value.size());
            for (ScanJobIdentity jobEntry : value) {
                writeNullableString(out, jobEntry.getJobId());
                out.writeUTF(jobEntry.getJobUuid());
                // String.valueOf writes a null action id as the text null, which readNullableLong
                // maps back to null.
                out.writeUTF(String.valueOf(jobEntry.getScanActionId()));
            }

        }

        @Override
        public List<ScanJobIdentity> deserialize(DataInput in, int available) throws IOException {
            int size = in.readInt();
            List<ScanJobIdentity> result = new ArrayList<>(size);
            for (int i = 0; i < size; i++) {
                String jobId = readNullableString(in);
                String jobUid = in.readUTF();
                Long scanActionId = readNullableLong(in);
                result.add(new ScanJobIdentity(jobId, jobUid, scanActionId));
            }

            return result;
        }

        public int fixedSize() {
            return -1;
        }

        private void writeNullableString(DataOutput out, @Nullable String value) throws IOException {
            if (StringUtils.isBlank(value)) {
                out.writeUTF("null");
            } else {
                out.writeUTF(value);
            }

        }

        @Nullable
        private String readNullableString(DataInput in) throws IOException {
            String temp = in.readUTF();
            // A job id that is literally the text null also reads back as null.
            if (temp.equals("null")) {
                return null;
            } else {
                return temp;
            }
        }

        private void writeNullableLong(DataOutput out, @Nullable Long value) throws IOException {
            out.writeUTF(String.valueOf(value));
        }

        @Nullable
        private Long readNullableLong(DataInput in) throws IOException {
            String temp = in.readUTF();
            if (temp.equals("null")) {
                return null;
            } else {
                // Any other text must be a decimal long; otherwise NumberFormatException is
                // thrown.
                return Long.parseLong(temp);
            }
        }
    }
}
