/*
 * Package-private contract for printer events, giving the server and printer names.
 */
package biz.brarorex.pcng.domain.event;

interface PrinterEvent {

    String getServerName();

    String getPrinterName();
}
