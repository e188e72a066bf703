/*
 * Journaled result of a print job hardware check addressed by server name, printer name and job
 * id, carrying page and colour page counts, an optional duplex flag, the check method and a status
 * with message. process forwards all nine fields, in constructor order, to the job event manager's
 * hardware check handler, while preProcess keeps the base default. equals, hashCode and toString
 * are built from the same fields.
 */
package biz.brarorex.pcng.domain.journaledevent;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.io.Serializable;

import javax.annotation.Nullable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * Jackson reads and writes the public fields directly because non-private field visibility is
 * enabled.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NON_PRIVATE)
public class HardwareCheckEvent extends JournaledEvent implements Serializable {

    private static final long serialVersionUID = 60395414912554016L;
    public String serverName;
    public String printerName;
    public String jobId;
    public int pages;
    public int colorPages;
    /**
     * Null means no duplex information, which a primitive boolean could not express; both equals
     * and hashCode accept null here.
     */
    @Nullable
    public Boolean duplex;
    public String checkMethod;
    public String status;
    public String statusMsg;

    /**
     * Parameter order matters because several neighbours share a type; swapping pages and
     * colorPages, say 10 and 4, still compiles but records 4 pages with 10 of them in colour.
     */
    public HardwareCheckEvent(String serverName, String printerName, String jobId, int pages, int colorPages, @Nullable Boolean duplex, String checkMethod, String status, String statusMsg) {
        this.serverName = serverName;
        this.printerName = printerName;
        this.jobId = jobId;
        this.pages = pages;
        this.colorPages = colorPages;
        this.duplex = duplex;
        this.checkMethod = checkMethod;
        this.status = status;
        this.statusMsg = statusMsg;
    }

    /**
     * Empty form for reflective creation; fields stay null or 0 until set.
     */
    public HardwareCheckEvent() { }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        HardwareCheckEvent e = (HardwareCheckEvent) o;

        return new EqualsBuilder()
                .append(serverName, e.serverName)
                .append(printerName, e.printerName)
                .append(jobId, e.jobId)
                .append(pages, e.pages)
                .append(colorPages, e.colorPages)
                .append(duplex, e.duplex)
                .append(checkMethod, e.checkMethod)
                .append(status, e.status)
                .append(statusMsg, e.statusMsg)
                .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder()
                .append(serverName)
                .append(printerName)
                .append(jobId)
                .append(pages)
                .append(colorPages)
                .append(pages)
                .append(duplex)
                .append(checkMethod)
                .append(status)
                .append(statusMsg)
                .toHashCode();
    }

    /**
     * Prints as HardwareCheckEvent[serverName=...,printerName=...,...], listing each instance
     * field via reflection.
     */
    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }

    @Override
    public void process(String method, final ManagerPackage managers) {
        managers.jobEventManager.processPrintJobHardwareCheck(
                serverName,
                printerName,
                jobId,
                pages,
                colorPages,
                duplex,
                checkMethod,
                status,
                statusMsg
        );
    }
}
