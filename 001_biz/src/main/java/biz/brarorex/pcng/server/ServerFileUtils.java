/*
 * Moves files with a given extension from a source folder into a destination folder, but only when
 * that folder must be created; if it already exists, the matching source files are deleted
 * instead. Failures are logged, not thrown.
 */
package biz.brarorex.pcng.server;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ServerFileUtils {

    private static final Logger logger = LoggerFactory.getLogger(ServerFileUtils.class);

    /**
     * A name matches when it contains "." plus fileExt anywhere, so for "log" both "a.log" and
     * "a.log.1" qualify; subdirectories are skipped.
     */
    public void moveFiles(String sourcePath, String fileExt, String destPath) {
        File destDir = new File(destPath);
        if (destDir.isDirectory()) {
            logger.debug("Destination folder exists, cleanup old {} files", fileExt);
            for (File file : new File(sourcePath).listFiles()) {
                if (!file.isDirectory() && file.getName().contains("." + fileExt)) {
                    boolean deleted = file.delete();
                    if (!deleted){
                        logger.warn("Can not delete {} files", fileExt);
                    }
                }
            }
        } else {
            // mkdir creates only the last path element, so a missing parent makes it return false
            // and nothing is moved.
            if (destDir.mkdir()) {
                logger.debug("Created {} folder, start moving {} files to the destination folder", destPath, fileExt);
                File internalDataDir = new File(sourcePath);
                for (File file : internalDataDir.listFiles()) {
                    if (!file.isDirectory() && file.getName().contains("." + fileExt)) {
                        try {
                            // A failed move is logged and the loop goes on to the next file.
                            FileUtils.moveFileToDirectory(file, destDir, true);
                        } catch (Exception e) {
                            logger.warn("Error occurred when moving {} files to the destination folder: {}", fileExt,
                                    e.getMessage());
                        }
                    }
                }
            } else {
                logger.warn("Can not create {} folder", destPath);
            }
        }
    }
}
