/*
 * Immutable response to starting an upload, giving a file ID and an upload URL. Jackson builds it
 * through the annotated constructor.
 */
package biz.brarorex.pcng.service.scan;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Unknown JSON fields are skipped rather than failing deserialization, so only fileID and
 * uploadURL are read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class StartUploadResponse {

    private final String fileID;
    private final String uploadURL;

    @JsonCreator
    public StartUploadResponse(
            @JsonProperty("fileID") String fileID,
            @JsonProperty("uploadURL") String uploadURL) {
        this.fileID = fileID;
        this.uploadURL = uploadURL;
    }

    public String getFileID() {
        return fileID;
    }

    public String getUploadURL() {
        return uploadURL;
    }
}
