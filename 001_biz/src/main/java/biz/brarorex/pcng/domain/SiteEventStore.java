/*
 * Keeps one process-wide queue of pending site job events. On site servers the queue lives in a
 * MapDB file store with checksums and compression, closed at JVM shutdown, and each event is
 * stored as a JSON string. On other servers it is an in-memory linked queue. A separate counter
 * tracks the size. Callers add events and then call commit to persist them, while removing the
 * head event commits by itself.
 */
package biz.brarorex.pcng.domain;

import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.util.ApplicationException;

import com.google.common.collect.Lists;
import com.google.common.collect.Queues;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.List;
import java.util.concurrent.BlockingQueue;

import javax.annotation.Nullable;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.mapdb.DB;
import org.mapdb.DBMaker;
import org.mapdb.Serializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SiteEventStore {

	/** Logger instance */
	static final Logger logger = LoggerFactory.getLogger(SiteEventStore.class);

	/** Server configuration instance. */
	static final ServerConfig _serverConfig = ServerConfig.getInstance();

	/** The persistence file store name. */
	private static final String STORE_NAME = "site-event-store.mapdb";

	/** The name of the persistent job event queue. */
	private static final String QUEUE_EVENT_STORE_NAME = "jobStore";

	/** The persistence file store path. */
	static final String dbFilePath = FilenameUtils.concat(ServerConfig.getInstance().getEventStorePath(), STORE_NAME);

	/** The persistence file store. */
	static final File dbFile = new File(dbFilePath);

	/** The persistent database, null on primary servers. */
	@Nullable final DB _db;

	/** The queue of pending job events. */
	final BlockingQueue<SiteJobEventFactory.SiteJobEvent> _jobEvents;
	/**
	 * Counter kept apart from the queue: it is counted once at construction, raised by add and
	 * lowered by removeHeadEvent, and both of those are synchronized.
	 */
	volatile int _jobEventsSize;

	/** The singleton instance */
	private static volatile SiteEventStore _instance = null;

	/**
	 * Retrieves the singleton instance of the job event store.
	 *
	 * @return The singleton instance of the job event store
	 */
	public static SiteEventStore getInstance() {
		// Double-checked locking on the volatile instance field, so only the first callers take
		// the class lock.
		if (_instance == null) {
			synchronized (SiteEventStore.class) {
				if (_instance == null) {
					logger.debug("Initialising job event store for server: {} - {}", _serverConfig.getServerType(), _serverConfig.getServerUuid());

					try {
						_instance = new SiteEventStore();
					} catch (final Throwable th) {
						logger.error("Failed to initialise job event store, consider deleting store work file: {}", dbFilePath, th);
						// The instance stays null after a failure, so the next call tries to build
						// the store again.
						throw new ApplicationException("Failed to initialise job event store: " + dbFilePath, th);
					}
				}
			}
		}
		return _instance;
	}

	private final Serializer<SiteJobEventFactory.SiteJobEvent> _jobEventSerializer = new SiteJobEventSerializer();

	private SiteEventStore() {
		if (_serverConfig.getServerType().isSite()) {
			final File filePath = dbFile.getParentFile();
			logger.debug("Checking if path exists: {}", filePath);
			if (!filePath.exists()) {
				// A failed mkdir is only logged; construction goes on and the database open below
				// reports any real problem.
				if (!filePath.mkdir()) {
					logger.error("Failed to create directory: {}", filePath);
				}
			}

			logger.debug("Opening persistence store using file: {}", dbFile);
			DB db;
			try {
				db = DBMaker
						.newFileDB(dbFile)
						.closeOnJvmShutdown()
						.checksumEnable()
						.compressionEnable()
						.make();
			} catch (RuntimeException re) {
				logger.error("Unable to open the existing persistent collection {}, possibly as it is out of date. Replacing with an empty store. Jobs may be lost. Details:", dbFile.getAbsolutePath(), re);
				// Any events in the unreadable file are lost here; if the second open also fails,
				// the exception reaches getInstance and is wrapped there.
				FileUtils.deleteQuietly(dbFile);
				db = DBMaker
						.newFileDB(dbFile)
						.closeOnJvmShutdown()
						.checksumEnable()
						.compressionEnable()
						.make();
			}
			_db = db;

			logger.debug("Initialising persistent collections...");
			final BlockingQueue<SiteJobEventFactory.SiteJobEvent> queue = _db.getQueue(QUEUE_EVENT_STORE_NAME);
			// Counted before the null check, so a missing queue gives a count of 0 and a new queue
			// is created with the JSON serializer.
			_jobEventsSize = countElementsInQueue(queue);
			_jobEvents = (queue != null) ? queue : _db.createQueue(QUEUE_EVENT_STORE_NAME, _jobEventSerializer, false);
		} else {
			// Events are not persisted on primary servers
			_db = null;
			_jobEvents = Queues.newLinkedBlockingQueue();
			_jobEventsSize = 0;
		}
	}

	/**
	 * Counts by draining the queue with poll into a list, then re-adding every event in the same
	 * order and committing. For example, three stored events are polled, added back, committed,
	 * and 3 is returned. An empty queue skips the commit.
	 */
	private int countElementsInQueue(final BlockingQueue<SiteJobEventFactory.SiteJobEvent> queue) {
		if (queue != null) {
			final List<SiteJobEventFactory.SiteJobEvent> events = Lists.newArrayList();
			for (SiteJobEventFactory.SiteJobEvent event = queue.poll(); event != null; event = queue.poll()) {
				events.add(event);
			}

			if (!events.isEmpty()) {
				queue.addAll(events);
				_db.commit();
			}
			return events.size();
		}
		return 0;
	}

	/**
	 * Does not commit; on a site server the event is persisted only after a later commit call.
	 */
	public synchronized boolean add(final SiteJobEventFactory.SiteJobEvent event) {
		_jobEventsSize++;
		return _jobEvents.add(event);
	}

	public void commit() {
		if (_db != null) {
			_db.commit();
		}
	}

	public int size() {
		// Returns the counter rather than asking the queue, while isEmpty below asks the queue
		// directly.
		return _jobEventsSize;
	}

	public boolean isEmpty() {
		return _jobEvents.isEmpty();
	}

	@Nullable
	public SiteJobEventFactory.SiteJobEvent getHeadEvent() {
		// Once the file store is closed, for example during JVM shutdown, this returns null
		// instead of reading from it.
		if (_db != null && _db.isClosed()) {
			return null;
		}

		return _jobEvents.peek();
	}

	@Nullable
	public synchronized SiteJobEventFactory.SiteJobEvent removeHeadEvent() {
		final SiteJobEventFactory.SiteJobEvent event = _jobEvents.poll();
		// The counter is lowered and the removal committed only when an event was actually taken.
		if (event != null) {
			_jobEventsSize--;
			commit();
		}
		return event;
	}

	/**
	 * Writes each event as JSON with writeUTF, which throws UTFDataFormatException for strings
	 * whose encoded form exceeds 65535 bytes.
	 */
	private static class SiteJobEventSerializer implements Serializer<SiteJobEventFactory.SiteJobEvent>, Serializable {

		private static final long serialVersionUID = -7891563030328020476L;

		public int fixedSize() {
			// Variable size
			return -1;
		}

		@Override
		public SiteJobEventFactory.SiteJobEvent deserialize(final DataInput in, final int available) throws IOException {
			final String eventStr = in.readUTF();
			return DomainMarshaller.unmarshalFromJson(SiteJobEventFactory.SiteJobEvent.class, eventStr);
		}

		@Override
		public void serialize(final DataOutput out, final SiteJobEventFactory.SiteJobEvent event) throws IOException {
			out.writeUTF(DomainMarshaller.marshalAsJson(event));
		}
	}
}
