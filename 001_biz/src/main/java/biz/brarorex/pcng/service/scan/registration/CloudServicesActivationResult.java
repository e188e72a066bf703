/*
 * Outcome of one activation attempt: the shared SUCCESS instance, a thrown exception, or an HTTP
 * status with the server's error code. getStatus maps these to success, error, or the code itself.
 */
package biz.brarorex.pcng.service.scan.registration;

public class CloudServicesActivationResult {

    public static final CloudServicesActivationResult SUCCESS = new CloudServicesActivationResult();
    private Exception exception;
    private String errorCode;
    private int httpCode;

    private CloudServicesActivationResult() {
    }

    public CloudServicesActivationResult(Exception exception) {
        this.exception = exception;
    }

    public CloudServicesActivationResult(int httpCode, String error) {
        this.httpCode = httpCode;
        this.errorCode = error;
    }


    public String getStatus() {
        if (isSuccess()) {
            return "success";
        } else if (exception != null) {
            return "error";
        } else {
            return errorCode;
        }
    }

    public boolean isSuccess() {
        return exception == null && errorCode == null;
    }

    /**
     * Counts as rejected only for a non-empty code with a 4xx status; for example, 403 with a code
     * is rejected, while 500 or an exception result is not.
     */
    public boolean isRejected() {
        return errorCode != null && !errorCode.isEmpty() && httpCode < 500 && httpCode >= 400;
    }

    @Override
    public String toString() {
        return "CloudServicesActivationResult{" +
                "exception=" + exception +
                ", errorCode='" + errorCode + '\'' +
                ", httpCode=" + httpCode +
                '}';
    }
}
