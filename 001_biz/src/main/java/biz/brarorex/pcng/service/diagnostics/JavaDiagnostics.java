/*
 * Collects JVM diagnostics for the server. It logs full thread dumps with a follow-up deadlock
 * check, and writes heap snapshots on a background daemon thread. Thread dumps go through the
 * platform ThreadMXBean and a shared formatter that joins each ThreadInfo with separators. A heap
 * snapshot clears earlier output and has the HotSpot diagnostic bean write an hprof file into the
 * memory-snapshots folder under the server logs directory. It then streams that file into a zip
 * written under a .tmp name and renamed into place. The thread dump methods and the background
 * snapshot task catch any Throwable and only log it.
 */
package biz.brarorex.pcng.service.diagnostics;

import biz.brarorex.pcng.server.ServerConfig;

import com.google.common.base.Stopwatch;
import com.google.common.io.ByteStreams;
import com.sun.management.HotSpotDiagnosticMXBean;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.management.MBeanServer;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class JavaDiagnostics {

    private static final Logger logger = LoggerFactory.getLogger(JavaDiagnostics.class);
    /**
     * Supplies the server logs directory under which heap snapshots are stored.
     */
    private final ServerConfig serverConfig;

    @Autowired
    public JavaDiagnostics(ServerConfig serverConfig) {
        this.serverConfig = serverConfig;
    }

    /**
     * Captures every live thread with its locked monitors and ownable synchronizers and logs them
     * in one info message with the count and capture time. It then runs the deadlock check, so a
     * deadlock is also reported at warn level.
     */
    public void dumpThreadState() {
        try {
            logger.debug("Dump thread state");
            Stopwatch sw = Stopwatch.createStarted();
            ThreadInfo[] infos = ManagementFactory.getThreadMXBean().dumpAllThreads(true, true);
            logger.debug("Got thread state. Threads: {}", infos.length);

            logger.info("Thread state. Total threads: {}. Took: {} ms.\n{}",
                    infos.length, sw.elapsed(TimeUnit.MILLISECONDS), buildThreadInfoString(infos));
            dumpDeadlockedThreads();
        } catch (Throwable t) {
            logger.error("Error dumping thread state: {} ", t.getMessage(), t);
        }
    }

    public void dumpDeadlockedThreads() {
        try {
            logger.debug("Look for deadlocked threads");
            ThreadMXBean tb = ManagementFactory.getThreadMXBean();
            // Covers both monitor and ownable-synchronizer deadlocks; a null or empty result means
            // no deadlock, and only a debug line is logged.
            long[] threadIds = tb.findDeadlockedThreads();
            if (threadIds != null && threadIds.length > 0) {
                // Entries can be null if a thread exited between the two calls;
                // buildThreadInfoString prints a placeholder for those.
                ThreadInfo[] infos = tb.getThreadInfo(threadIds, true, true);
                logger.warn("Found deadlocked threads. Count: {}\n{}",
                        infos.length,
                        buildThreadInfoString(infos));

            } else {
                logger.debug("No deadlocked threads found");
            }
        } catch (Throwable t) {
            logger.error("Error occurred dumping deadlocked threads. {}", t.getMessage(), t);
        }
    }

    private String buildThreadInfoString(ThreadInfo[] infos) {
        // Capacity is a size estimate of 500 chars per thread, e.g. 40 threads preallocate 20,000
        // chars; the builder grows if that is exceeded.
        StringBuilder sb = new StringBuilder(infos.length * 500);
        for (ThreadInfo threadInfo : infos) {
            if (threadInfo == null) {
                sb.append("<thread no longer exists>\n");
            } else {
                // Trimming drops the trailing line breaks of toString, so each block ends with
                // exactly one newline before the separator.
                sb.append(threadInfo.toString().trim()).append("\n");
            }
            sb.append("==============\n");
        }
        // Remove pcng packages to keep things smaller as it's redundant information anyway
        String r = sb.toString();
        // Only one prefix is ever shortened, e.g. "biz.brarorex.pcng.service.X" becomes
        // "...service.X". If any pcng name appears, com.papercut. names are left untouched.
        if (r.contains("biz.brarorex.pcng.")) {
            r = r.replaceAll("biz\\.papercut\\.pcng\\.", "...");
        } else if (r.contains("com.papercut.")) {
            r = r.replaceAll("com\\.papercut\\.", "...");
        }
        return r;
    }


    /**
     * Returns the zip path at once, before the snapshot exists; the file appears only when the
     * daemon thread finishes. A daemon thread does not keep the JVM alive, so a shutdown mid-dump
     * leaves no zip. The fixed file name means each snapshot replaces the previous one.
     */
    public String dumpHeapMemoryInBackground() {
        final File file = new File(getHeapDumpDir(), "memory-snapshot.zip");
        final Thread t = new Thread(() -> dumpHeapMemoryNow(file), "dump-java-memory");
        t.setDaemon(true);
        t.start();
        return file.getAbsolutePath();
    }

    private File getHeapDumpDir() {
        // this should exist already, but just incase
        File dir = new File(serverConfig.getServerLogsDir(), "memory-snapshots");
        // Only logs on failure and still returns the directory; later writes into it then fail and
        // are logged by dumpHeapMemoryNow's catch.
        if (!dir.exists() && !dir.mkdirs()) {
            logger.warn("Unable to create dir for memory dumps: {}", dir.getAbsolutePath());
        }
        return dir;
    }

    /**
     * Synchronized so two background requests run one after another instead of writing the same
     * fixed tmp and zip files at once.
     */
    private synchronized void dumpHeapMemoryNow(final File destZipFile) {
        try {
            logger.info("Snapshotting memory to: {}", destZipFile);
            // clean up old files
            if (destZipFile.exists() && !destZipFile.delete()) {
                logger.warn("Unable to delete existing snapshot file: {}", destZipFile);
            }
            File dumpTmp = new File(getHeapDumpDir(), "memory-snapshot.tmp.hprof");
            // dumpHeap throws if the target file already exists, so a stale tmp file must be
            // removed first.
            if (dumpTmp.exists() && !dumpTmp.delete()) {
                logger.warn("Unable to delete existing snapshot tmp file: {}", dumpTmp);
            }
            Stopwatch sw = Stopwatch.createStarted();
            hotspotHeapDump(dumpTmp);

            logger.info("Memory snapshot took {}ms", sw.elapsed(TimeUnit.MILLISECONDS));

            // Zip it up but on the same thread as this is now in a background thread!
            zipMemoryDump(dumpTmp, destZipFile);

            // The stopwatch is not reset, so this reading includes the dump time as well as the
            // zip time.
            logger.info("Memory snapshot and zip took {}ms", sw.elapsed(TimeUnit.MILLISECONDS));

        } catch (Throwable e) {
            logger.error("Error snapshot heap memory to file: {}. {}", destZipFile, e.getMessage(), e);
        }
    }


    /**
     * Looks up a proxy to the HotSpot diagnostic MXBean by its ObjectName on the platform MBean
     * server; passing true to dumpHeap writes only reachable objects.
     */
    private void hotspotHeapDump(File dest) throws IOException {
        //noinspection SpellCheckingInspection
        String HOTSPOT_BEAN_NAME = "com.sun.management:type=HotSpotDiagnostic";
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        HotSpotDiagnosticMXBean hotspotMBean = ManagementFactory.newPlatformMXBeanProxy(server,
                HOTSPOT_BEAN_NAME,
                HotSpotDiagnosticMXBean.class);
        hotspotMBean.dumpHeap(dest.getAbsolutePath(), true);
    }

    private void zipMemoryDump(File dumpFile, File zipFile) throws IOException {

        Stopwatch sw = Stopwatch.createStarted();

        // Writing under a .tmp name and renaming only after the streams close keeps a half-written
        // zip from appearing under the final name.
        final File zipTmp = new File(zipFile.getAbsolutePath() + ".tmp");
        logger.debug("Zipping memory dump file");
        try (
                FileOutputStream fos = new FileOutputStream(zipTmp);
                ZipOutputStream zos = new ZipOutputStream(fos);
                FileInputStream in = new FileInputStream(dumpFile)
        ) {
            // Hyphens replace colons in the time part, e.g. 14:05:09 appears as 14-05-09 in the
            // entry name.
            FastDateFormat timeStampFormat = FastDateFormat.getInstance("yyyy-MM-dd'T'HH-mm-ss");
            ZipEntry zi = new ZipEntry("memory-snapshot-"
                    + timeStampFormat.format(new Date()) + ".hprof");
            // Stamps the entry with the hprof file's modification time, when the dump finished,
            // not the time of zipping.
            zi.setTime(dumpFile.lastModified());

            zos.putNextEntry(zi);
            ByteStreams.copy(in, zos);
            zos.closeEntry();
        }
        // Delete the big memory-snapshot.hproof dump and rename the tmp zip to the final name
        if (!dumpFile.delete()) {
            logger.warn("Unable to delete temp snapshot file '{}'", dumpFile);
        }
        // renameTo reports failure by returning false rather than throwing; on failure the .tmp
        // zip stays behind and the final path holds no new file.
        if (!zipTmp.renameTo(zipFile)) {
            logger.warn("Unable to rename tmp zip file '{}' to '{}'", zipTmp, zipFile);
        }

        logger.info("Finished zipping memory snapshot. Took {}ms. File: {}",
                sw.elapsed(TimeUnit.MILLISECONDS), zipFile);
    }
}
