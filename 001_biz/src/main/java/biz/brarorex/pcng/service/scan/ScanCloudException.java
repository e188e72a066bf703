/*
 * Checked exception for scan cloud failures; ScanCloudService uses the two-argument form to keep
 * the IOException from a failed call.
 */
package biz.brarorex.pcng.service.scan;

public class ScanCloudException extends Exception {

    private static final long serialVersionUID = -5208401954681284641L;

    public ScanCloudException(String message) {
        super(message);
    }

    public ScanCloudException(String message, Throwable cause) {
        super(message, cause);
    }

}
