package biz.brarorex.pcng.service.scan;

import com.google.common.hash.Funnels;
import com.google.common.hash.Hasher;
import com.google.common.hash.Hashing;
import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class holds info about a file
 * the mfp scan to cloud feature has captured and saved locally and is about to upload.
 */
public class ScanCloudFile {
    private static final Logger logger = LoggerFactory.getLogger(ScanCloudFile.class);

    private final String jobID; // ID of job this file is part of
    private final String destFileName; // The desired file name of the file on the destination
    private final File file; // File reference on the filesystem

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

    /**
     * @return An MD5 Digest of the file, or null if the file cannot be read
     */
    @Nullable
    public String getFileMD5() {

        // The whole file is read on every call; the digest is not cached, so a changed file gives
        // a new value.
        try (FileInputStream fin = new FileInputStream(file)) {
            Hasher hasher = Hashing.md5().newHasher();
            ByteStreams.copy(fin, Funnels.asOutputStream(hasher));
            // Lowercase hex of the 128-bit MD5 digest, always 32 characters.
            return hasher.hash().toString();
        } catch (IOException e) {
            logger.error("Failed to calculate md5 digest of file: {}, message: {}", file.getPath(), e.getMessage());
            return null;
        }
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
