/*
 * Holds the scan server's status strings. isSuccess accepts only the exact SUCCESS value, so null
 * fails.
 */
package biz.brarorex.ricohmfd.controller.scan;

public class ScanServerStatus {

	private ScanServerStatus() {
	}

	public static final String SUCCESS = "SUCCESS";
	public static final String ERROR = "ERROR";
	public static final String CANCELLED = "CANCELLED";

	public static boolean isSuccess(String status) {
		return SUCCESS.equals(status);
	}

}
