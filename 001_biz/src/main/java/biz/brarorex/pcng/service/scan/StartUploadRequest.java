/*
 * Immutable request with a file name and an optional MD5 hash for starting an upload. Only classes
 * in this package can construct it.
 */
package biz.brarorex.pcng.service.scan;

import javax.annotation.Nullable;

public final class StartUploadRequest {

    private final String fileName;
    private final String fileMD5Hash;

    StartUploadRequest(String fileName, @Nullable String fileMD5Hash) {
        this.fileName = fileName;
        this.fileMD5Hash = fileMD5Hash;
    }

    public String getFileName() {
        return fileName;
    }

    @Nullable
    public String getFileMD5Hash() {
        return fileMD5Hash;
    }
}
