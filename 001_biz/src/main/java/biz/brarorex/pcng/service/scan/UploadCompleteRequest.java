/*
 * Immutable request naming the file ID whose upload has finished.
 */
package biz.brarorex.pcng.service.scan;

public final class UploadCompleteRequest {

    private final String fileID;

    public UploadCompleteRequest(String fileID) {
        this.fileID = fileID;
    }

    public String getFileID() {
        return fileID;
    }
}
