package biz.brarorex.pcng.service.scan.ocr;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

/**
 * Job status as returned by DocProc. The result stays null until the job finishes.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DocProcJob {

    private final String id;
    @Nullable
    private final Result result;

    @JsonCreator
    DocProcJob(@JsonProperty("jobID") String id, @JsonProperty("result") @Nullable Result result) {
        this.id = id;
        this.result = result;
    }

    /**
     * Returns the ID of the job.
     */
    public String getId() {
        return id;
    }

    /**
     * Returns the result of the job if it is completed.
     */
    @Nullable
    public Result getResult() {
        return result;
    }

    /**
     * Returns true if the job is successfully completed and the
     * result is ready for download.
     */
    boolean isDownloadReady() {
        // A job counts as ready only when its download URL is non-empty.
        return result != null && StringUtils.isNotEmpty(result.downloadURL);
    }

    /**
     * Returns true if the job failed
     */
    boolean hasFailed() {
        // This and isDownloadReady can both be true. The downloader checks readiness first.
        return result != null && StringUtils.isNotEmpty(result.error);
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    static class Result {
        /**
         * May hold several URLs separated by newlines.
         */
        private final String downloadURL;
        private final String error;

        @JsonCreator
        public Result(@JsonProperty("downloadURL") String downloadURL, @JsonProperty("error") String error) {
            this.downloadURL = downloadURL;
            this.error = error;
        }

        String getDownloadURL() {
            return downloadURL;
        }

        public String getError() {
            return this.error;
        }
    }
}
