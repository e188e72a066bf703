package biz.brarorex.pcng.service.scan;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * This represents the response body returned by the cloud service from a
 * revoke cloud storage provider tokens HTTP request.
 * Any fields which are not utilised in the API are ignored.
 * <p>
 * A list of errors that contains the username, storage provider and
 * error of each failed cloud scanning token revocation is provided.
 * <p>
 * A list of revokeSuccess entries for the successfully revoked user tokens is provided.
 * <p>
 * A summary string describing the result of the revocation operation is provided.
 * <p>
 * A success boolean which represents the success of the
 * revocation request is provided.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RevokeUserCloudScanningTokensResponse {

    /**
     * Left null when the body has no "errors" field.
     */
    @JsonProperty("errors")
    private List<StorageProviderAuthRevocationError> errors;

    /**
     * Left null when the body has no "revokeSuccess" field.
     */
    @JsonProperty("revokeSuccess")
    private List<String> revokeSuccess;

    @JsonProperty("summary")
    private String summary;

    /**
     * Stays false when the body has no "success" field, so a missing flag reads as failure.
     */
    @JsonProperty("success")
    private boolean success;

    public List<StorageProviderAuthRevocationError> getErrors() {
        return errors;
    }

    public void setErrors(List<StorageProviderAuthRevocationError> errors) {
        this.errors = errors;
    }

    public List<String> getRevokeSuccess() { return revokeSuccess; }

    public void setRevokeSuccess(List<String> revokeSuccess) { this.revokeSuccess = revokeSuccess; }

    public String getSummary() { return summary; }

    public void setSummary(String summary) { this.summary = summary; }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
