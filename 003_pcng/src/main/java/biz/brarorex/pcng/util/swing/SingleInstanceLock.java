/*
 * Decides at construction whether this is the first running instance by trying an exclusive lock
 * on a hidden file. The file name is built from the application name, the user and the computer.
 * When the lock is taken, it is held until a shutdown hook releases it and deletes the file. If
 * another holder already has it, the file is closed and the result is false. Any error during
 * setup counts as first. The outcome is fixed in _firstInstance.
 */
package biz.brarorex.pcng.util.swing;

import biz.brarorex.pcng.util.NetworkUtils;
import biz.brarorex.pcng.util.concurrent.Threads;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides locking capability to ensure single instances of an application can
 * run.
 * 
 */
public class SingleInstanceLock {
  protected final static Logger logger = LoggerFactory.getLogger(SingleInstanceLock.class);

  private final String _appName;
  private File _file;
  private FileChannel _channel;
  private RandomAccessFile randomAccessFile;
  private FileLock _lock;
  private final boolean _firstInstance;
  private final String _lockDirectory;

  public SingleInstanceLock(String appName, String lockDirectory) {
    _appName = appName;
    _lockDirectory = lockDirectory;
    // The lock is attempted only once, here. isFirstInstance just returns this result.
    _firstInstance = isFirstInstanceInternal();
  }

  private boolean isFirstInstanceInternal() {
    try {

      // For example, app "Pcng", user "Demo" and computer "HOST" give ".pcng.demo.host.tmp".
      // Trimming drops surrounding spaces, and a null value becomes empty.
      String fileName =
          ("." + _appName + "." + StringUtils.trimToEmpty(System
              .getProperty("user.name")) + "."
              + StringUtils.trimToEmpty(NetworkUtils.getComputerName()) + ".tmp")
              .toLowerCase();

      _file = null;

      // A non-empty lock directory overrides both default locations.
      if (StringUtils.isNotEmpty(_lockDirectory)) {
        // Use it
        _file = new File(_lockDirectory, fileName);
      } else {
        // Use the default locations
        try {
          // On Windows, the USERPROFILE folder is used, but only when the variable is set and the
          // folder exists.
          if (SystemUtils.IS_OS_WINDOWS && SystemUtils.isJavaVersionAtLeast(150)) {
            // Running on windows with java 1.5 and above - use %USERPROFILE%
            String profileDirPath = System.getenv("USERPROFILE");
            if (StringUtils.isNotEmpty(profileDirPath)) {
              File profileDir = new File(profileDirPath);
              if (profileDir.exists()) {
                _file = new File(profileDir, fileName);
              }
            }
          }
        } catch (Exception e) {
          // Do nothing - just use the old default
          _file = null;
        }

        // If no location has been chosen yet, the user.home directory is the fallback.
        if (_file == null) {
          // Use default
          _file = new File(System.getProperty("user.home"), fileName);
        }
      }

      // Opening in "rw" mode creates the file if it is absent, so there is always a channel to
      // lock.
      randomAccessFile = new RandomAccessFile(_file, "rw");
      _channel = randomAccessFile.getChannel();

      try {
        // tryLock returns null when another process holds the lock. It throws
        // OverlappingFileLockException when this JVM already holds an overlapping one.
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

      // The hook is registered only once the lock is held, so only the owning instance deletes the
      // file.
      Threads.onShutdown("release-instance-lock", new Runnable() {

        @Override
        public void run() {
          // Cleanup
          releaseLockAndCloseFile();
          deleteFile();
        }
      });

      return true;
    } catch (Exception ex) {
      logger.error("Error setting up lock. {}", ex.getMessage(), ex);
    }

    // Lock setup failed: treat as the first instance
    releaseLockAndCloseFile();
    return true;
  }

  /**
   * Each close step has its own try, so a null or failing field, such as _lock after tryLock
   * returned null, does not stop the later closes.
   */
  private void releaseLockAndCloseFile() {
    try {
      _lock.release();
    } catch (Exception e) {}
    try {
      _channel.close();
    } catch (Exception e) {}
    try {
      randomAccessFile.close();
    } catch (Exception e) {}
  }

  private void deleteFile() {
    try {
      _file.delete();
    } catch (Exception e) {}
  }

  public boolean isFirstInstance() {
    return _firstInstance;
  }
}
