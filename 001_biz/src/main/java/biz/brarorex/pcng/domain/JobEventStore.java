/*
 * Holds a queue of job log events together with pending account balances, the last job log UUID
 * per server, scan jobs, and a per user-and-device list of scan job identities. These live either
 * in a MapDB file or in plain in-memory collections. getInstance builds one shared instance on
 * first use, and only a primary server opens the file store, which reuses existing named
 * collections, creates missing ones, and replaces a file that fails to open or verify with an
 * empty store. Events join at the tail and leave from the head, and a usage event moves its first
 * charged account's pending balance down on entry and back up on exit. File changes become durable
 * only through commit(), which removeHeadEvent, removeScanJob, init and the startup count call
 * themselves, while add, putScanJob and the registry methods do not.
 */
package biz.brarorex.pcng.domain;

import biz.brarorex.pcng.domain.journaledevent.UsageEvent;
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

public class JobEventStore {
    private static final Logger logger = LoggerFactory.getLogger(JobEventStore.class);
    /**
     * Read once when the class loads; both the store location and the primary/non-primary decision
     * come from it.
     */
    private static final ServerConfig _serverConfig = ServerConfig.getInstance();
    private static final String STORE_NAME = "job-event-store.mapdb";
    /**
     * Computed once when the class loads from the configured event store directory, so every
     * instance in this JVM uses the same file.
     */
    private static final String dbFilePath = FilenameUtils.concat(ServerConfig.getInstance().getEventStorePath(),
            STORE_NAME);
    private static final File dbFile = new File(dbFilePath);

    /**
     * Passed only when the scanJobs and scanJobDetailsRegistry maps are created; maps reopened
     * from an existing file are fetched without it.
     */
    private static final long DEFAULT_SCAN_JOB_REMOVAL_DELAY = 240;// In minutes (4 hours)
    /**
     * Null when disk storage is off; every use either checks for null first or goes through
     * getDB().
     */
    @Nullable
    private final DB _db;
    /**
     * FIFO of events still to be processed; add() appends, getHeadEvent() peeks and
     * removeHeadEvent() takes from the front.
     */
    private final BlockingQueue<DomainDtoMarshaller.JobLogEvent> _jobEvents;
    private final Map<String, ScanJob> _scanJobs;
    private final Map<UserDevicePair, List<ScanJobIdentity>> _scanJobDetailsRegistry;
    /**
     * Counter kept beside the queue rather than read from it: seeded at startup by
     * countElementsInQueue (0 in memory mode), then raised by add and lowered by removeHeadEvent.
     * Volatile so size() sees the latest value without taking the lock.
     */
    private volatile int _jobEventsSize;
    /**
     * Account id to the negated sum of costs of queued usage events charged to it; an account with
     * nothing pending has no entry.
     */
    private final Map<Long, Double> _jobBalancesPending;
    /**
     * Server UUID to the last job log UUID recorded for it; see addJobLogEventUuid.
     */
    private final Map<String, String> _lastJobLogUuidByServer;

    /**
     * Volatile so the unsynchronized first null check in getInstance never sees a partly built
     * instance.
     */
    private static volatile JobEventStore _instance;

    /**
     * Double-checked locking: only the first caller builds the store. On any Throwable the error
     * is wrapped in ApplicationException and _instance stays null, so a later call tries again.
     */
    public static JobEventStore getInstance() {
        if (_instance == null) {
            synchronized (JobEventStore.class) {
                if (_instance == null) {
                    logger.debug("Initialising job event store for server: {} - {}",
                            _serverConfig.getServerType(),
                            _serverConfig.getServerUuid());
                    try {
                        _instance = new JobEventStore(_serverConfig.getServerType().isPrimary());
                    } catch (Throwable th) { //NOSONAR
                        logger.error("Failed to initialise job event store, consider deleting store work file: {}",
                                dbFilePath, th);
                        throw new ApplicationException("Failed to initialise job event store: " + dbFilePath, th);
                    }
                }
            }
        }
        return _instance;
    }

    /**
     * Assigns every final field on both branches. File mode needs storage enabled and a primary
     * server; anything else falls back to in-memory collections.
     */
    @SuppressWarnings({ "unchecked" })
    private JobEventStore(final boolean storageEnabled) {
        logger.debug("Job event disk storage enabled: {}", storageEnabled);
        if (storageEnabled && _serverConfig.getServerType().isPrimary()) {
            File filePath = dbFile.getParentFile();
            logger.debug("Checking if path exists: {}", filePath);
            if (!filePath.exists()) {
                // mkdirs creates every missing directory level. A failure is only logged, and
                // opening the store is still attempted.
                if (!filePath.mkdirs()) {
                    logger.error("Failed to create directory: {}", filePath);
                }
            }

            logger.debug("Opening persistence store using file: {}", dbFile);
            // May delete the existing store files and start an empty one if the current file
            // cannot be opened or verified.
            _db = createDb();

            logger.debug("Initialising persistent collections...");
            BlockingQueue<DomainDtoMarshaller.JobLogEvent> queue = _db.getQueue("jobStore");
            // Counts by draining the persisted queue, putting the events back in the same order
            // and committing; the result seeds _jobEventsSize. A null queue counts as 0.
            _jobEventsSize = countElementsInQueue(queue);
            _jobEvents = queue != null ? queue
                    : _db.createQueue("jobStore", new JobLogEventSerializer(), false);
            // makeOrGet reopens the map if it already exists and creates it otherwise; only the
            // key serializer is given here.
            _jobBalancesPending = _db
                    .createHashMap("jobBalancesPending")
                    .keySerializer(Serializer.LONG)
                    .makeOrGet();

            _lastJobLogUuidByServer = _db
                    .createHashMap("lastJobLogUuid")
                    .keySerializer(Serializer.STRING)
                    .makeOrGet();
            // An existing map is reopened as is, so the value serializer and expiry given on the
            // create branch below are not passed again.
            Map<String, ScanJob> scanJobs = _db.exists("scanJobs") ? _db.getHashMap("scanJobs") : null;
            if (scanJobs != null) {
                logger.debug("Scan Job state loaded with {} jobs.", scanJobs.size());
                _scanJobs = scanJobs;
            }
            else {
                // Entries expire DEFAULT_SCAN_JOB_REMOVAL_DELAY minutes after their last write,
                // and values go through ScanJobSerializer as JSON text.
                _scanJobs = _db.createHashMap("scanJobs")
                        .keySerializer(Serializer.STRING)
                        .valueSerializer(new ScanJobSerializer())
                        .expireAfterWrite(DEFAULT_SCAN_JOB_REMOVAL_DELAY, TimeUnit.MINUTES)
                        .makeOrGet();
            }
            Map<UserDevicePair, List<ScanJobIdentity>> scanJobDetailsRegistry = _db.exists("scanJobDetailsRegistry")
                    ? _db.getHashMap("scanJobDetailsRegistry") : null;
            if (scanJobDetailsRegistry != null) {
                _scanJobDetailsRegistry = scanJobDetailsRegistry;
                logger.debug("Existing scan job details registry found, with {} username - device ID pairs.",
                        _scanJobDetailsRegistry.size());
            }
            else {
                logger.debug("Creating a new scan job details registry.");
                // Keys are written by UserDevicePairSerializer and values as whole lists by
                // ScanJobIdentitySerializer; each put restarts the entry's expiry timer.
                _scanJobDetailsRegistry = _db.createHashMap("scanJobDetailsRegistry")
                        .keySerializer(new UserDevicePairSerializer())
                        .valueSerializer(new ScanJobIdentitySerializer())
                        .expireAfterWrite(DEFAULT_SCAN_JOB_REMOVAL_DELAY, TimeUnit.MINUTES)
                        .makeOrGet();
            }
        }
        else { // Disk storage disabled, keep everything in memory
            // Nothing here survives a restart, and commit, rollback and clear do nothing because
            // _db is null.
            _db = null;
            _jobEvents = Queues.newLinkedBlockingQueue();
            _jobEventsSize = 0;
            _jobBalancesPending = Maps.newHashMap();
            _lastJobLogUuidByServer = Maps.newHashMap();
            _scanJobs = Maps.newHashMap();
            _scanJobDetailsRegistry = Maps.newHashMap();
        }
    }

    /**
     * Opens the file and forces the scanJobs and jobBalancesPending maps to load. On any failure,
     * every file in the directory whose name starts with STORE_NAME is deleted and a fresh store
     * is made. That second makeDB is not inside the try, so its failure reaches getInstance.
     */
    private DB createDb() {
        try {
            DB db = makeDB();
            boolean verified = verifyDbHashMap(db, "scanJobs", "jobBalancesPending");
            if (!verified) {
                db.close();
                throw new ApplicationException(
                        "The mapDB file failed verification. The file is likely corrupt.");
            }

            return db;
        } catch (Throwable t) { //NOSONAR
            // A work around is to delete the current store when it fails to be accessed.
            logger.error("Unable to open the existing persistent collection {}, possibly as it "
                    + "is out of date. Replacing with an empty store and data may be lost. Details:", dbFile.getAbsolutePath(), t);

            // First remove the old db file and its companion files
            File[] storeFiles = dbFile.getParentFile().listFiles((dir, name) -> name.startsWith(STORE_NAME));
            if (storeFiles != null) {
                for (File storeFile : storeFiles) {
                    FileUtils.deleteQuietly(storeFile);
                }
            }
            // Also covers the case where listFiles returned null and nothing was deleted above.
            FileUtils.deleteQuietly(dbFile);

            // Now create a new store
            return makeDB();
        }
    }

    /**
     * Every store made here has checksums and compression on and is closed automatically when the
     * JVM shuts down.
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
     * Tries to cause the map(s) to initialise.
     *
     * @return <code>true</code> if no exception was thrown, false otherwise.
     */
    private static boolean verifyDbHashMap(final DB db, final String... mapNames) {
        // Calling size() forces each named map to load, which is where a damaged file shows up. A
        // map that does not exist yet is skipped and still counts as verified.
        try {
            for (String mapName : mapNames) {
                Map<Object, Object> tempMap = db.exists(mapName) ? db.getHashMap(mapName) : null;
                if (tempMap != null) {
                    // The returned size is ignored; the call is only there to make the map load.
                    tempMap.size();
                }
            }
            return true;
        } catch (Throwable th) { //NOSONAR
            logger.debug("Unable to verify the mapDB file '{}', Exception: {}", STORE_NAME, th.toString());
            return false;
        }
    }

    /**
     * Polls until the queue reports empty, so the events come back out in FIFO order and are
     * re-added in that same order.
     */
    private int countElementsInQueue(BlockingQueue<DomainDtoMarshaller.JobLogEvent> queue) {
        int size;
        if (queue != null) {
            List<DomainDtoMarshaller.JobLogEvent> events = Lists.newArrayList(); // Empty the queue and store locally
            for (DomainDtoMarshaller.JobLogEvent event = queue.poll(); event != null; event = queue.poll()) {
                events.add(event);
            }
            // Now replace the events into the queue and store
            events.forEach(queue::add);
            // Persists the refilled queue; _db is already assigned at this point, so commit()
            // reaches the file.
            commit();
            size = events.size();
        }
        else {
            size = 0;
        }
        return size;
    }

    Optional<DB> getDB() {
        return Optional.ofNullable(_db);
    }

    /**
     * Meant to run after getInstance. In file mode it throws IllegalStateException if the database
     * is closed. Because balances only mirror queued usage events, leftover balances are cleared
     * and committed when the event queue is empty.
     */
    public void init() {
        logger.debug("init");
        if (_db != null) {
            Preconditions.checkState(!_db.isClosed(), "Job persistence database must be open");
            logJobEventStorage();
            // If in primary mode, clean out any pending balances if there are no events
            if (!_jobBalancesPending.isEmpty()) {
                if (isEmpty()) {
                    logger.debug("Found pending balances but no events pending processing: {}",
                            _jobBalancesPending);
                    // Clean out unnecessary pending balances
                    _jobBalancesPending.clear();
                    commit();
                }
            }
        }
    }

    private void logJobEventStorage() {
        logger.debug("Job persistence store location: {}", dbFilePath);
        logger.debug("Job persistence store initialised: {}", _db.getCatalog());
        logger.debug("Store contains persisted collections: {}", _db.getAll().keySet());
        logger.debug("Found {} stored job events in total", size());
        logger.debug("Found {} stored scan jobs in total", _scanJobs.size());
        // Report on how many of each type of object is in the store
        for (String storeKey : _db.getAll().keySet()) {
            Object o = _db.get(storeKey);
            if (o instanceof BlockingQueue<?>) {
                // Queues report the tracked counter instead of their own size; other collections
                // and maps report their current size.
                logger.debug("Found {} stored events in '{}'", _jobEventsSize,
                        storeKey);
            }
            else if (o instanceof Collection<?>) {
                logger.debug("Found {} stored events in '{}'",
                        ((Collection<?>) o).size(), storeKey);
            }
            else if (o instanceof Map<?, ?>) {
                logger.debug("Found {} stored events in '{}'", ((Map<?, ?>) o).size(), storeKey);
            }
        }
    }

    /**
     * Does nothing in memory mode or when already closed. After closing, isClosed() is true, so
     * the getters that check it return null.
     */
    public void close() {
        logger.debug("close");
        if (_db != null && !_db.isClosed()) {
            logger.debug("Job persistence store shut down: {}", _db.getCatalog());
            logger.debug("Found {} stored job events", size());
            _db.close();
        }
    }

    /**
     * Returns the tracked counter, not a fresh count of the queue.
     */
    public int size() {
        return _jobEventsSize;
    }

    public boolean isEmpty() {
        return _jobEvents.isEmpty();
    }

    /**
     * Deletes each named collection from the file store without committing; the in-memory fields
     * and the counter are left as they are.
     */
    public void clear() {
        if (_db != null) {
            _db.getAll().keySet().forEach(_db::delete);
        }
    }

    @Nullable
    public String addJobLogEventUuid(final String serverUuid, final String jobLogsUuid) {
        return _lastJobLogUuidByServer.put(serverUuid, jobLogsUuid);
    }

    @Nullable
    public DomainDtoMarshaller.JobLogEvent getHeadEvent() {
        // Returns null when the store is closed or there is no database, and also when the queue
        // is empty.
        if (isClosed()) {
            return null;
        }
        return _jobEvents.peek();
    }

    boolean isClosed() {
        // With no database this reports closed, so getHeadEvent, getScanJob, getScanJobs and
        // getScanJobValues return null in memory mode.
        return getDB().map(DB::isClosed).orElse(true);
    }

    @Nullable
    public synchronized Double getPendingBalance(final long accountId) {
        return _jobBalancesPending.get(accountId);
    }

    /**
     * Example: a usage event costing 2.5 charged to account 7, with no balance yet, leaves account
     * 7 at -2.5 before the event is queued and the counter raised. Nothing is committed here.
     */
    public synchronized boolean add(final DomainDtoMarshaller.JobLogEvent event) {
        if (event.getJournaledEvent() instanceof UsageEvent usage) {
            updatePendingBalances(usage, true);
        }
        _jobEventsSize++;
        return _jobEvents.add(event);
    }

    @Nullable
    public synchronized DomainDtoMarshaller.JobLogEvent removeHeadEvent() {
        // On an empty queue poll returns null and the counter, the commit and the balances are all
        // left alone.
        DomainDtoMarshaller.JobLogEvent event = _jobEvents.poll();
        if (event != null) {
            _jobEventsSize--;
            // The commit comes before the balance is reversed, so that reversal reaches the file
            // at the next commit.
            commit();
            if (event.getJournaledEvent() instanceof UsageEvent usage) {
                updatePendingBalances(usage, false);
            }
        }
        return event;
    }

    /**
     * Locks on the map itself, not on this instance, so it only excludes removeScanJob. No commit
     * is made here.
     */
    public void putScanJob(final ScanJob scanJob) {
        synchronized (_scanJobs) {
            String jobId = scanJob.getJobId();
            _scanJobs.put(jobId, scanJob);
        }
    }

    public boolean removeScanJob(String scanJobId) {
        synchronized (_scanJobs) {
            logger.debug("Removing scan job {} from persistent store", scanJobId);
            // Commits only when something was actually removed; a missing id returns false and
            // writes nothing.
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
     * Returns the live key view of the map, not a copy, or null when closed.
     */
    public Set<String> getScanJobs() {
        if (isClosed()) {
            return null;
        }
        return _scanJobs.keySet();
    }

    @Nullable
    public HashSet<ScanJob> getScanJobValues() {
        if (isClosed()) {
            return null;
        }
        // A copy, so callers can iterate while the map changes or entries expire.
        return new HashSet<>(_scanJobs.values());
    }

    /**
     * Creates an empty list for a new pair, then appends. The list is put back because a
     * file-backed map keeps serialized values, so a change to the fetched list is saved only by
     * putting it again; the put also restarts the entry's expiry.
     */
    public void putScanJobDetailsEntry(UserDevicePair udp, ScanJobIdentity scanJobDetailsEntry) {
        if (!_scanJobDetailsRegistry.containsKey(udp)) {
            _scanJobDetailsRegistry.put(udp, new ArrayList<>());
        }
        //Add to list of entries for the pair provided
        List<ScanJobIdentity> entries = _scanJobDetailsRegistry.get(udp);
        entries.add(scanJobDetailsEntry);
        _scanJobDetailsRegistry.put(udp, entries);
    }

    public void removeScanJobDetailsEntryByUuid(UserDevicePair udp, String uuid) {

        if (!_scanJobDetailsRegistry.containsKey(udp)) {
            logger.debug(
                    "Scan job details registry does not recognise the combination of username {} and device ID {}",
                    udp.getUsername(), udp.getDeviceId());
            return;
        }
        if (_scanJobDetailsRegistry.get(udp).isEmpty()) {
            logger.debug(
                    "Scan job details registry does not contain job entries for username {} and device ID {}",
                    udp.getUsername(), udp.getDeviceId());
            return;
        }
        List<ScanJobIdentity> entries = _scanJobDetailsRegistry.get(udp);
        // Removes every entry with that UUID; uuid must be non-null because equals is called on
        // it.
        entries.removeIf(jobEntry -> uuid.equals(jobEntry.getJobUuid()));
        // Written back for the same reason as in putScanJobDetailsEntry; a list emptied here stays
        // in the map under its key.
        _scanJobDetailsRegistry.put(udp, entries);
    }

    @Nullable
    public List<ScanJobIdentity> getScanJobIdentitiesByUserDevicePair(UserDevicePair udp) {
        // Null when the pair has no entry; in file mode the returned list is a copy, so changing
        // it does not change the store.
        return _scanJobDetailsRegistry.get(udp);
    }

    /**
     * An event with no charged accounts changes nothing. Queuing passes true, giving an adjustment
     * of -cost; removal passes false, giving +cost. For a cost of 3 that is -3 then +3.
     */
    private void updatePendingBalances(final UsageEvent event, final boolean applyAdjustment) {
        if (event.chargedAccounts.isEmpty()) {
            return;
        }

        // Only the first charged account carries the adjustment; any others are logged and
        // ignored.
        Iterable<UsageEvent.ChargedAccount> chargedAccounts = Iterables.limit(
                event.chargedAccounts, 1);

        if (event.chargedAccounts.size() > 1) {
            logger.info(
                    "Job event: {} specifies {} accounts, only use the first one for pending balances: {}",
                    event, event.chargedAccounts.size(), event.chargedAccounts);
        }

        double adjustment = applyAdjustment ? -event.cost : event.cost;
        updatePendingBalances(chargedAccounts, adjustment);
    }

    /**
     * Example: pending -3, adjustment +3 gives 0, which is within 1e-6 of zero, so the entry is
     * removed. Pending -3, adjustment -1 gives -4, which is stored.
     */
    private synchronized void updatePendingBalances(
            final Iterable<UsageEvent.ChargedAccount> chargedAccounts,
            final double adjustment) {
        logger.debug("Apply pending balance adjustment of {} against: {}", adjustment,
                chargedAccounts);
        for (UsageEvent.ChargedAccount account : chargedAccounts) {
            double balance = Optional.ofNullable(_jobBalancesPending.get(account.id))
                    .orElse(0d);
            balance += adjustment;
            logger.debug("New pending balance adjustment for account {}: {}", account, balance);

            // The tolerance absorbs floating-point rounding, so sums that should cancel still drop
            // the entry. Balances above zero are removed too, so only negative balances are ever
            // kept.
            if (DoubleMath.fuzzyEquals(balance, 0, 1e-6) || balance > 0) {
                _jobBalancesPending.remove(account.id);
            }
            else {
                _jobBalancesPending.put(account.id, balance);
            }
        }
    }

    /**
     * Makes all changes since the last commit durable; does nothing in memory mode.
     */
    public void commit() {
        if (_db != null) {
            _db.commit();
        }
    }

    /**
     * Discards uncommitted file changes; in-memory collections are not affected.
     */
    public void rollback() {
        if (_db != null) {
            _db.rollback();
        }
    }

    /**
     * Stores each event as one JSON string via writeUTF, which throws UTFDataFormatException if
     * the encoded JSON is over 65535 bytes.
     */
    private static class JobLogEventSerializer implements Serializer<DomainDtoMarshaller.JobLogEvent>,
            Serializable {

        private static final long serialVersionUID = 858364161250282677L;

        public int fixedSize() {
            return -1; // Variable length
        }

        @Override
        public DomainDtoMarshaller.JobLogEvent deserialize(final DataInput in, final int available)
                throws IOException {
            String eventStr = in.readUTF();
            return DomainMarshaller.unmarshalFromJson(DomainDtoMarshaller.JobLogEvent.class,
                    eventStr);
        }

        @Override
        public void serialize(final DataOutput out, final DomainDtoMarshaller.JobLogEvent value)
                throws IOException {
            out.writeUTF(DomainMarshaller.marshalAsJson(value));
        }
    }

    /**
     * Same JSON-over-writeUTF format as JobLogEventSerializer, with the same size limit, applied
     * to scan jobs.
     */
    private static class ScanJobSerializer implements Serializer<ScanJob>, Serializable {

        private static final long serialVersionUID = -3438231430376542466L;

        public int fixedSize() {
            //variable length;
            return -1;
        }

        @Override
        public ScanJob deserialize(final DataInput in, final int available) throws IOException {
            String scanJobStr = in.readUTF();
            return DomainMarshaller.unmarshalFromJson(ScanJob.class, scanJobStr);
        }

        @Override
        public void serialize(final DataOutput out, final ScanJob value) throws IOException {
            out.writeUTF(DomainMarshaller.marshalAsJson(value));
        }
    }

    /**
     * Identifies one scan job inside a user-and-device list; removal matches on jobUuid.
     */
    public static class ScanJobIdentity implements Serializable {

        private static final long serialVersionUID = -3652464426716832282L;
        String jobId;
        String jobUuid;
        Long scanActionId;

        public ScanJobIdentity(@Nullable String jobId, String jobUuid, @Nullable Long scanActionId) {
            // A blank or null job id is kept as null.
            if(StringUtils.isNotBlank(jobId)){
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
     * Map key combining a username and a device id; equality and hash use both fields.
     */
    public static class UserDevicePair implements Serializable {

        private static final long serialVersionUID = 3084552975797639833L;
        private final String username;
        private final String deviceId;

        public UserDevicePair(final String username, final String deviceId) {
            this.username = username;
            this.deviceId = deviceId;
        }

        public String getUsername() {
            return username;
        }

        public String getDeviceId() {
            return deviceId;
        }

        @Override
        public int hashCode() {
            return Objects.hash(username, deviceId);
        }

        @Override
        public boolean equals(final Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }
            UserDevicePair udp = (UserDevicePair)obj;
            // Both fields must be non-null here, since equals is called on them.
            return username.equals(udp.getUsername()) && deviceId.equals(udp.getDeviceId());
        }

        @Override
        public String toString() {
            return "{username=" + username + "; deviceId=" + deviceId + "}";
        }
    }

    /**
     * Writes username and then deviceId as UTF strings, and reads them back in that same order;
     * null fields cannot be written by writeUTF.
     */
    private static class UserDevicePairSerializer
            implements Serializer<UserDevicePair>, Serializable {

        private static final long serialVersionUID = 4572835584855970229L;

        @Override
        public void serialize(final DataOutput out, final UserDevicePair value) throws IOException {
            out.writeUTF(value.getUsername());
            out.writeUTF(value.getDeviceId());
        }

        @Override
        public UserDevicePair deserialize(final DataInput in, final int available)
                throws IOException {
            String username = in.readUTF();
            String deviceId = in.readUTF();
            return new UserDevicePair(username, deviceId);
        }

        public int fixedSize() {
            return -1; // Variable length
        }
    }

    /**
     * Format: an int count, then for each entry three UTF strings: the job id or "null", the job
     * UUID, and the scan action id in decimal or "null".
     */
    private static class ScanJobIdentitySerializer
            implements Serializer<List<ScanJobIdentity>>, Serializable {

        private static final long serialVersionUID = -1417577896294444717L;

        @Override
        public void serialize(final DataOutput out, final List<ScanJobIdentity> value)
                throws IOException {
            out.writeInt(value.size());
            for (ScanJobIdentity jobEntry : value) {
                writeNullableString(out, jobEntry.getJobId());
                out.writeUTF(jobEntry.getJobUuid());
                // String.valueOf turns a null Long into "null", which readNullableLong reads back
                // as null.
                out.writeUTF(String.valueOf(jobEntry.getScanActionId()));
            }
        }

        @Override
        public List<ScanJobIdentity> deserialize(final DataInput in, final int available)
                throws IOException {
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
            return -1; // Variable length
        }

        private void writeNullableString(final DataOutput out, @Nullable String value)
                throws IOException {
            // A blank id is written as "null", so a job id that is literally the text null also
            // reads back as null.
            if (StringUtils.isBlank(value)) {
                out.writeUTF("null");
            }
            else {
                out.writeUTF(value);
            }
        }

        @Nullable
        private String readNullableString(final DataInput in) throws IOException {
            String text = in.readUTF();
            if (text.equals("null")) {
                return null;
            }
            return text;
        }

        private void writeNullableLong(final DataOutput out, @Nullable Long value)
                throws IOException {
            out.writeUTF(String.valueOf(value));
        }

        @Nullable
        private Long readNullableLong(final DataInput in) throws IOException {
            String text = in.readUTF();
            if (text.equals("null")) {
                return null;
            }
            // Any text other than "null" must be a decimal long, or parseLong throws
            // NumberFormatException.
            return Long.parseLong(text);
        }
    }
}
