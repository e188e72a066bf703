package biz.brarorex.pcng.service.scan;

import com.google.common.hash.Funnels;
import com.google.common.hash.Hasher;
import com.google.common.hash.Hashing;
import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for handling files and information associated with performing
 * the upload for a Scan to Cloud job.
 */
public class ScanCloudFile {
    private static final Logger logger = LoggerFactory.getLogger(ScanCloudFile.class);

    private final String jobID;
    private final String destFileName;
    private final File file;

    public ScanCloudFile(String jobID, String destFileName, File file) {
        this.jobID = jobID;
        this.destFileName = destFileName;
        this.file = file;
    }

    public String getJobID() {
        return jobID;
    }

    public String getDestFileName() {
        return destFileName;
    }

    public File getFile() {
        return file;
    }

    @Nullable
    public String getFileMD5() {
        // Streams the file through the hasher, so memory use does not grow with the size of the
        // scan. The result is a lowercase hex MD5 of 32 characters.
        try (FileInputStream fin = new FileInputStream(file)){
            Hasher hasher = Hashing.md5().newHasher();
            ByteStreams.copy(fin, Funnels.asOutputStream(hasher));
            return hasher.hash().toString();
        }
        catch(IOException e)
        {
            // A read failure is logged and turned into a null return, so callers must handle null
            // instead of catching an exception.
            logger.error("Failed to calculate md5 digest of file: {}, message: {}", file.getPath(), e.getMessage());
            return null;
        }
    }

    /**
     * Attempts to extract the UUID from the Multi-Function device which is defined by the path to the file.
     * The UUID is expected to be the second path element from the right.
     * @return - UUID value of the MF device, `null` if it can not be determined.
     */
    @Nullable
    public String getMfUuidValue() {

        // Example: for /scans/abc/page.pdf the name count is 3, and index 3 - 2 = 1 selects "abc".
        final int uuidIndexInFilePathFromRight = 2;

        // Uses the absolute path so that a relative file still has its parent directories as name
        // elements.
        String path = getFile().getAbsolutePath();
        logger.debug("Extracting UUID from scan cloud file of path: {}", path);
        Path p = Paths.get(path);

        return p.getNameCount() > 0 ? p.getName(p.getNameCount() - uuidIndexInFilePathFromRight).toString() : null;
    }

    @Override
    public String toString() {
        return "ScanCloudFile{" +
                "jobID='" + jobID + '\'' +
                ", destFileName='" + destFileName + '\'' +
                ", file=" + file +
                '}';
    }
}
