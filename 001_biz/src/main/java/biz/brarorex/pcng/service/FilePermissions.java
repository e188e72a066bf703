/*
 * Both static helpers branch on the operating system. On Windows they use java.io.File flags and
 * only log a failure. Elsewhere they replace the POSIX permission set through java.nio and let any
 * IOException reach the caller.
 */
package biz.brarorex.pcng.service;

import com.google.common.collect.Sets;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.util.HashSet;

import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sets file permissions on Windows and POSIX systems, restricting secret files to owner read access.
 */
public final class FilePermissions {

    private static final Logger logger = LoggerFactory.getLogger(FilePermissions.class);

    /**
     * Both arguments should point to the same file, because the Windows branch uses only file and
     * the other branch uses only path.
     */
    public static void setSecretFilePermissions(File file, Path path) throws IOException {
        if (SystemUtils.IS_OS_WINDOWS) {
            if (!file.setReadOnly()) {
                logger.error("Could not set permissions on file: {}", file.getAbsolutePath());
            }
        } else {
            HashSet<PosixFilePermission> ownerReadPermission = Sets.newHashSet(PosixFilePermission.OWNER_READ);
            // setPosixFilePermissions replaces the whole set, so the file ends up with owner read
            // only and every other bit is cleared.
            Files.setPosixFilePermissions(path, ownerReadPermission);
        }
    }

    public static void setFileWritable(Path path) throws IOException {
        File file = path.toFile();
        // A missing file is skipped quietly rather than raising an error.
        if (!file.exists()) {
            return;
        }
        if (SystemUtils.IS_OS_WINDOWS) {
            if (!file.setWritable(true)) {
                logger.error("Could not set permissions on file: {}", file.getAbsolutePath());
            }
        } else {
            HashSet<PosixFilePermission> ownerWritePermission = Sets.newHashSet(PosixFilePermission.OWNER_WRITE);
            // The resulting set is exactly OWNER_WRITE, so any read bit on the file, including one
            // set by setSecretFilePermissions, is cleared.
            Files.setPosixFilePermissions(path, ownerWritePermission);
        }
    }
}
