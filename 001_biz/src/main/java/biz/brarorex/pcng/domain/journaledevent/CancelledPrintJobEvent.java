/*
 * Journaled record of a print job being cancelled, identified by server, printer and job id, with
 * whether it was printing and how many pages had printed. preProcess does extra cleanup only in
 * offline mode, and process hands every field to the job event manager's cancelled-job handler;
 * equality, hashing and toString all cover the same five fields.
 */
package biz.brarorex.pcng.domain.journaledevent;

import biz.brarorex.pcng.domain.event.PrintEvent;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * Non-private fields are picked up directly by Jackson, so these public fields form the JSON shape
 * with no getters needed.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NON_PRIVATE)
public class CancelledPrintJobEvent extends JournaledEvent implements Serializable {
    private static final long serialVersionUID = 2061430826692261014L;

    public String serverName;
    public String printerName;
    public String jobId;
    public boolean wasPrinting;
    public int pagesPrinted;

    public CancelledPrintJobEvent(String serverName, String printerName, String jobId, boolean wasPrinting, int pagesPrinted) {
        this.serverName = serverName;
        this.printerName = printerName;
        this.jobId = jobId;
        this.wasPrinting = wasPrinting;
        this.pagesPrinted = pagesPrinted;
    }

    /**
     * Leaves all fields at their defaults (null, false, 0) so a reflective reader can create the
     * object and fill the fields afterwards.
     */
    public CancelledPrintJobEvent() { }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        CancelledPrintJobEvent e = (CancelledPrintJobEvent) o;

        return new EqualsBuilder()
                .append(serverName, e.serverName)
                .append(printerName, e.printerName)
                .append(jobId, e.jobId)
                .append(wasPrinting, e.wasPrinting)
                .append(pagesPrinted, e.pagesPrinted)
                .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder()
                .append(serverName)
                .append(printerName)
                .append(jobId)
                .append(wasPrinting)
                .append(pagesPrinted)
                .toHashCode();
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }

    @Override
    public boolean preProcess(final String method, boolean offline, final ManagerPackage managers) {
        if (offline) {
            // The argument order is job id first, then server and printer, which differs from the
            // field order.
            String eventId = PrintEvent.buildEventID(jobId, serverName, printerName);
            managers.printEventOperationsManager.noTransactionLastCallCleanup(eventId);
        }

        // Returns true whether or not the offline cleanup ran, the same as the base class default.
        return true;
    }

    @Override
    public void process(String method, final ManagerPackage managers) {
        managers.jobEventManager.processCancelledPrintJob(
                serverName,
                printerName,
                jobId,
                wasPrinting,
                pagesPrinted
        );
    }
}
