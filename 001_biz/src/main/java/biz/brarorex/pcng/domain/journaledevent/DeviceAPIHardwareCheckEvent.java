/*
 * Journaled result of a hardware check reported through the device API, keyed by a job UID rather
 * than a server, printer and job triple. It holds page and colour page counts, an optional duplex
 * flag, the check method and a status with message, and process passes all seven fields to the job
 * event manager's hardware check handler. preProcess is inherited from the base class unchanged.
 */
package biz.brarorex.pcng.domain.journaledevent;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.io.Serializable;

import javax.annotation.Nullable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NON_PRIVATE)
public class DeviceAPIHardwareCheckEvent extends JournaledEvent implements Serializable {

    private static final long serialVersionUID = -3050406923311504944L;
    public String jobUID;
    public int pages;
    public int colorPages;
    /**
     * Boxed so null can mean duplex was not reported; EqualsBuilder treats two nulls as equal.
     */
    @Nullable public Boolean duplex;
    public String checkMethod;
    public String status;
    public String statusMsg;

    /**
     * The first parameter, despite its name, is what gets stored as jobUID.
     */
    public DeviceAPIHardwareCheckEvent(String jobName,
                                       int pages, int colorPages,
                                       @Nullable Boolean duplex,
                                       String checkMethod,
                                       String status, String statusMsg) {
        this.jobUID = jobName;
        this.pages = pages;
        this.colorPages = colorPages;
        this.duplex = duplex;
        this.checkMethod = checkMethod;
        this.status = status;
        this.statusMsg = statusMsg;
    }

    /**
     * No-arg form leaving counts at 0 and references null for reflective creation.
     */
    public DeviceAPIHardwareCheckEvent() { }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // Comparing getClass rather than using instanceof means an instance of a subclass is never
        // equal to this class.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        DeviceAPIHardwareCheckEvent e = (DeviceAPIHardwareCheckEvent) o;

        return new EqualsBuilder()
                .append(jobUID, e.jobUID)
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
                .append(jobUID)
                .append(pages)
                .append(colorPages)
                .append(pages)
                .append(duplex)
                .append(checkMethod)
                .append(status)
                .append(statusMsg)
                .toHashCode();
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }

    /**
     * Arguments follow the constructor order, with duplex possibly null.
     */
    @Override
    public void process(String method, final ManagerPackage managers) {
        managers.jobEventManager.processPrintJobHardwareCheck(
                jobUID,
                pages,
                colorPages,
                duplex,
                checkMethod,
                status,
                statusMsg
        );
    }
}
