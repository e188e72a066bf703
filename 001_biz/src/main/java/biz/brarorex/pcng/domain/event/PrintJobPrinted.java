/*
 * Immutable event recording the server, printer and date of a printed job, with the server and
 * printer names served through the PrinterEvent interface.
 */
package biz.brarorex.pcng.domain.event;

import java.util.Date;

/**
 * Event triggered when a print job is printed.
 */
public class PrintJobPrinted implements PrinterEvent {
    private final String serverName;
    private final String printerName;
    private final Date date;

    public PrintJobPrinted(String serverName, String printerName, Date date) {

        this.serverName = serverName;
        this.printerName = printerName;
        this.date = date;
    }

    @Override
    public String getServerName() {
        return serverName;
    }

    @Override
    public String getPrinterName() {

        return printerName;
    }

    /**
     * Returns the stored Date itself, so every caller shares one mutable object.
     */
    public Date getDate() {
        return date;
    }
}
