/*
 * Immutable printer status event that names the server and printer and pairs a status value with a
 * validUntil number given at construction.
 */
package biz.brarorex.pcng.domain.event;

import biz.brarorex.pcng.domain.PrinterStatusEnum;

public class PrinterStatusUpdated implements PrinterEvent {
    private final String printerName;
    private final PrinterStatusEnum status;
    /**
     * Boxed from the primitive constructor argument, so it is never null and unboxing it in
     * getValidUntil cannot throw.
     */
    private final Long validUntil;
    private final String serverName;

    public PrinterStatusUpdated(String serverName, String printerName, PrinterStatusEnum status, long validUntil) {

        this.serverName = serverName;
        this.printerName = printerName;
        this.status = status;
        this.validUntil = validUntil;
    }

    @Override
    public String getServerName() {
        return serverName;
    }

    @Override
    public String getPrinterName() {

        return printerName;
    }

    public PrinterStatusEnum getStatus() {

        return status;
    }

    public long getValidUntil() {
        return validUntil;
    }
}
