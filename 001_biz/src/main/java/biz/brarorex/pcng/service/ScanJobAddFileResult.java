package biz.brarorex.pcng.service;

/**
 * The name a file was stored under in a scan job's folder, and its size in bytes.
 */
public class ScanJobAddFileResult {

    private final String fileName;
    private final int fileSize;

    public ScanJobAddFileResult(final String fileName, final int fileSize) {
        this.fileName = fileName;
        this.fileSize = fileSize;
    }

    public String getFileName() {
        return fileName;
    }

    public int getFileSize() {
        return fileSize;
    }
}
