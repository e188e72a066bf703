/*
 * Pairs a scan-ticket validation request with the device's response so the class-level
 * ValidatedScanTicket constraint can compare what was asked for with what the device accepted.
 */
package biz.brarorex.pcng.ext.device.toshiba.v3.soap;

import com.microsoft.schemas.windows._2006._08.wdp.scan.ValidateScanTicketRequestType;
import com.microsoft.schemas.windows._2006._08.wdp.scan.ValidateScanTicketResponseType;

@ValidatedScanTicket
public class ScanTicketValidation {
	final ValidateScanTicketRequestType request;
	final ValidateScanTicketResponseType response;

	public ScanTicketValidation(final ValidateScanTicketRequestType request,
			final ValidateScanTicketResponseType response) {
		this.request = request;
		this.response = response;
	}
}
