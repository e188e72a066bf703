/*
 * Serialises CSV writes per output file: each path gets one cached writer holding a queue of
 * pending rows, and whichever caller wins the writing flag drains the queue into the file. Callers
 * add a row and trigger a write attempt. A caller that finds another write in progress returns at
 * once and leaves its row for the active writer or the next call. A failed write keeps its rows
 * queued for a retry until too many pile up; then the queue is dropped and false is returned.
 */
package biz.brarorex.pcng.service.dataexport;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.supercsv.io.CsvListWriter;
import org.supercsv.io.ICsvListWriter;
import org.supercsv.prefs.CsvPreference;

/**
 * Singleton per file
 */
public final class DataExportCSVWriter {
    private static final Logger logger = LoggerFactory.getLogger(DataExportCSVWriter.class);

    /**
     * Keyed by the exact path string and never cleared, so writers live as long as the process,
     * and two spellings of one path get two writers.
     */
    private static final Map<String, DataExportCSVWriter> INSTANCES = new ConcurrentHashMap<>();
    /**
     * Compared with the number of queued rows, not with attempts: when each failing call adds one
     * row, the writer gives up once 1001 rows are waiting.
     */
    private static final int RETRY_LIMIT = 1000;

    private final File file;
    private final Charset charset;
    private final String[] header;

    private final Queue<List<Object>> rows = new ConcurrentLinkedQueue<>();
    /**
     * Set through compareAndSet, so only one thread opens and writes the file at a time.
     */
    private final AtomicBoolean writing = new AtomicBoolean(false);

    private DataExportCSVWriter(final File fileName,
                                final Charset charset,
                                final String[] header) {
        this.file = fileName;
        this.charset = charset;
        this.header = header;
    }

    public static DataExportCSVWriter getOrCreate(
            final String fileName,
            final Charset charset,
            final String[] header) {
        // computeIfAbsent creates at most one writer per path; a charset and header passed on
        // later calls are ignored.
        return INSTANCES.computeIfAbsent(fileName, f ->
                new DataExportCSVWriter(new File(f), charset, header));
    }

    /**
     * Adds one row to the file's writer (created with this header and charset on first use) and
     * tries to write it. Returns false when the writer has given up.
     */
    public static boolean csvWrite(final String[] header,
                                   final List<Object> row,
                                   final String fileName,
                                   final Charset charset) {
        return getOrCreate(fileName, charset, header).addRowAndTryWrite(row);
    }

    public boolean addRowAndTryWrite(final List<Object> row) {
        rows.add(row);
        return tryWrite();
    }

    private boolean tryWrite() {
        // A caller that loses this race still returns true, even though its row has not been
        // written yet.
        if (writing.compareAndSet(false, true)) {
            if (!this.file.getParentFile().exists()) {
                logger.debug(
                        "Data Export: Target directory doesn't exist, will try to create it: {}",
                        this.file.getParentFile().getPath());
                try {
                    // If the directory cannot be created, every queued row is dropped and failure
                    // is reported.
                    FileUtils.forceMkdir(this.file.getParentFile());
                } catch (IOException e) {
                    logger.error("Data Export: Failed to create target directory, giving up until restart: {} - {}",
                            this.file.getName(), String.valueOf(e));
                    writing.set(false);
                    rows.clear();
                    return false;
                }
            }
            // Appends when the file exists, so rows from earlier calls accumulate, and the header
            // is written only while the file is still empty.
            try (OutputStream os = new FileOutputStream(this.file, this.file.exists());
                 OutputStreamWriter streamWriter = new OutputStreamWriter(os, this.charset);
                 ICsvListWriter listWriter = new CsvListWriter(streamWriter, CsvPreference.STANDARD_PREFERENCE);
            ) {
                if (this.file.length() == 0) {
                    listWriter.writeHeader(header);
                }
                while (!rows.isEmpty()) {
                    // Peek, write, then remove: a row whose write throws stays at the head of the
                    // queue and is retried on the next call.
                    final List<Object> row = rows.peek();
                    listWriter.write(row);
                    rows.remove();
                }
            } catch (IOException e) {
                logger.warn("Data Export: Failed to write target file: {} - {}", this.file.getName(), String.valueOf(e));
                // Below the limit the failure is only logged and true is returned, keeping the
                // rows for another attempt.
                if (rows.size() > RETRY_LIMIT) {
                    logger.error("Data Export: File write failed after {} tries, giving up until restart: {} - {}",
                            RETRY_LIMIT, this.file.getName(), String.valueOf(e));
                    writing.set(false);
                    rows.clear();
                    return false;
                }
            }
            writing.set(false);
        }
        return true;
    }
}
