/*
 * Tightens or loosens a file's permissions, branching on whether the host is Windows. Windows uses
 * java.io.File flags, and other systems rewrite the POSIX permission set through java.nio.
 */
package biz.brarorex.pcng.service

import com.google.common.collect.Sets
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermission
import mu.KotlinLogging
import org.apache.commons.lang.SystemUtils

object FilePermissions {

    private val logger = KotlinLogging.logger {}

    @JvmStatic
    @Throws(IOException::class)
    fun setSecretFilePermissions(file: File, path: Path) {
        // Both file and path are passed in, and the caller must make them name the same file,
        // since each branch uses only one of them.
        if (SystemUtils.IS_OS_WINDOWS) {
            // A refusal is only logged; nothing is thrown, so the caller cannot tell it failed.
            if (!file.setReadOnly()) {
                logger.error("Could not set permissions on file: {}", file.absolutePath)
                return
            }
        } else {
            // The set replaces all existing bits rather than adding to them, so a 0644 file
            // becomes 0400, losing owner write and all group and other access.
            val permissions = Sets.newHashSet(PosixFilePermission.OWNER_READ)
            Files.setPosixFilePermissions(path, permissions)
        }
    }

    @JvmStatic
    @Throws(IOException::class)
    fun setFileWritable(path: Path) {
        val file = path.toFile()
        // A missing file is skipped silently.
        if (!file.exists()) {
            return
        }
        if (SystemUtils.IS_OS_WINDOWS) {
            if (!file.setWritable(true)) {
                logger.error("Could not set permissions on file: {}", file.absolutePath)
                return
            }
        } else {
            // Existing bits are copied first so only owner write is added; a 0400 file becomes
            // 0600.
            val permissions = Sets.newHashSet(Files.getPosixFilePermissions(path))
            permissions.add(PosixFilePermission.OWNER_WRITE)
            Files.setPosixFilePermissions(path, permissions)
        }
    }

}
