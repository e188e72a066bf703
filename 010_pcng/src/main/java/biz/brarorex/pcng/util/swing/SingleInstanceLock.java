/*
 * Decides once, when constructed, whether this is the only running copy of an application for the
 * current user and computer, by taking an exclusive lock on a per-user lock file. On success the
 * lock and its open channel stay in fields, and a shutdown hook releases them and deletes the
 * file. isFirstInstance just returns the cached answer.
 */
package biz.brarorex.pcng.util.swing;

import biz.brarorex.pcng.util.NetworkUtils;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SingleInstanceLock {

    protected static final Log logger = LogFactory.getLog(SingleInstanceLock.class);

    private String _appName;
    private File _file;
    private FileChannel _channel;
    private FileLock _lock;
    private boolean _firstInstance;
    private String _lockDirectory;

    public SingleInstanceLock(String appName, String lockDirectory) {
        super();
        _appName = appName;
        _lockDirectory = lockDirectory;
        _firstInstance = isFirstInstanceInternal();
    }

    private boolean isFirstInstanceInternal() {
        try {
            // Example: appName MyApp, user name user1 and computer PC1 give .myapp.user1.pc1.tmp.
            // A null user name or computer name becomes an empty part.
            String fileName = ("." + _appName + "." + StringUtils.trimToEmpty(System.getProperty("user.name")) + "."
                    + StringUtils.trimToEmpty(NetworkUtils.getComputerName()) + ".tmp").toLowerCase();
            _file = null;

            // The directory is the given lockDirectory if it is not empty. Otherwise it is an
            // existing USERPROFILE directory on Windows, and failing that, user.home.
            if (StringUtils.isNotEmpty(_lockDirectory)) {
                _file = new File(_lockDirectory, fileName);
            } else {

                // Attempt to obtain the USERPROFILE directory
                try {
                    if (SystemUtils.IS_OS_WINDOWS && SystemUtils.isJavaVersionAtLeast(150)) {
                        String profileDirPath = System.getenv("USERPROFILE");
                        if (StringUtils.isNotEmpty(profileDirPath)) {
                            File profileDir = new File(profileDirPath);
                            if (profileDir.exists()) {
                                _file = new File(profileDir, fileName);
                            }
                        }
                    }
                } catch (Exception e) {
                    _file = null;
                }
                // Default to home user directory
                if (_file == null) {
                    _file = new File(System.getProperty("user.home"), fileName);
                }
            }

            // The channel is left open on success, because closing it would release the lock.
            _channel = new RandomAccessFile(_file, "rw").getChannel();

            // Lock entire file
            try {
                // tryLock returns null when another process holds the lock, and throws
                // OverlappingFileLockException when this JVM already holds it. Both cases mean
                // another instance is running.
                _lock = _channel.tryLock();
            } catch (OverlappingFileLockException e) {
                logger.debug("File already locked");
                releaseLockAndCloseFile();
                return false;
            }

            if (_lock == null) {
                releaseLockAndCloseFile();
                return false;
            }

            // Release and remove the lock file on shutdown
            Runtime.getRuntime().addShutdownHook(new Thread() {
                @Override
                public void run() {
                    releaseLockAndCloseFile();
                    deleteFile();
                };
            });

            return true;

        } catch (Exception e) {
            // Try and attempt to start regardless.
            logger.error("Error setting up lock. " + e.getMessage(), e);
            releaseLockAndCloseFile();
            // Setup failures other than a held lock count as a first instance, so the application
            // still starts.
            return true;
        }
    }

    /**
     * Each step swallows its exceptions, including those from a null _lock or _channel when setup
     * failed early.
     */
    private void releaseLockAndCloseFile() {
        try {
            _lock.release();
        } catch (Exception e) {
            // Ignore
        }
        try {
            _channel.close();
        } catch (Exception e) {
            // Ignore
        }
    }

    private void deleteFile() {
        try {
            _file.delete();
        } catch (Exception e) {
            // Ignore
        }
    }

    public boolean isFirstInstance() {
        return _firstInstance;
    }
}
