/*
 * Holds one scan job's state as it moves between the server and a device. The ticket is built once
 * at construction from the device id and scan settings, then marshalled to XML with a JAXB context
 * shared by all jobs. The device job id and the optional token start unset and are filled in
 * through setters; ScanSoapOutbound reads both when it fetches images. The page count starts at
 * zero and callers update it.
 */
package biz.brarorex.pcng.ext.device.xerox.eip2.scan;

import com.papercut.device.web.scan.CommonScanJob;
import com.papercut.device.web.scan.ScanInputSource;
import com.papercut.device.web.scan.ScanSettings;
import com.papercut.server.lang.scan.FileTypeEnum;
import com.xerox.schemas.enterprise.eipjobmodel._1.ScanJobTicket;

import jakarta.validation.ConstraintViolationException;
import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;

import java.io.Serializable;
import java.io.StringWriter;
import java.util.Collections;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XeroxScanJob implements CommonScanJob<String>, Serializable {

    private static final Logger logger = LoggerFactory.getLogger(XeroxScanJob.class);

    private static final long serialVersionUID = 8225383352372312976L;

    /**
     * Built once in the static block. If creation fails, the error is only logged and the field
     * stays null, which makes getScanJobTicketXmlDocument throw IllegalStateException.
     */
    private static JAXBContext context;
    static {
        try {
            context = JAXBContext.newInstance(ScanJobTicket.class);
        } catch (final JAXBException e) {
            XeroxScanJob.logger.error("Error in JAXB deployment", e);
        }
    }

    /**
     * Null until setJobId is called, so getId returns null before then.
     */
    private String jobId;

    /**
     * May stay null; getToken wraps it in an Optional so callers can skip it.
     */
    private String token;

    private final long deviceId;

    private final String username;

    private final String serverJobId;

    private final FileTypeEnum fileType;

    private final ScanJobTicket ticket;

    private int pagesCompleted = 0;

    public XeroxScanJob(final long deviceId, final String username, final String serverJobId,
            final ScanSettings scanSettings, final ScanJobTicketFactory scanJobTicketFactory) {
        super();
        this.deviceId = deviceId;
        this.username = username;
        this.fileType = scanSettings.getFileType();
        this.serverJobId = serverJobId;
        // The factory builds the ticket once here, and every later XML call marshals this same
        // object.
        ticket = scanJobTicketFactory.scanJobTicketOf(deviceId, scanSettings);
    }

    public String getUsername() {
        return username;
    }

    @Override
    public String getServerJobId() {
        return serverJobId;
    }

    @Override
    public String getId() {
        return jobId;
    }

    public void setJobId(final String jobId) {
        this.jobId = jobId;
    }

    public Optional<String> getToken() {
        return Optional.ofNullable(token);
    }

    public void setToken(final String token) {
        this.token = token;
    }

    public long getDeviceId() {
        return deviceId;
    }

    @Override
    public int getPagesCompleted() {
        return pagesCompleted;
    }

    public void setPagesCompleted(final int pagesCompleted) {
        this.pagesCompleted = pagesCompleted;
    }

    public String getScanJobTicketXmlDocument() throws ConstraintViolationException {
        if (context == null) {
            throw new IllegalStateException("JAXB context is not initialized, unable to marshal xml.");
        }
        try {
            // A new marshaller is created for each call because JAXB marshallers are not
            // thread-safe, while the context is shared.
            final Marshaller marshaller = context.createMarshaller();
            final StringWriter writer = new StringWriter();
            marshaller.marshal(ticket, writer);
            return writer.toString();
        } catch (final JAXBException e) {
            XeroxScanJob.logger.error("Error marshaling Xerox scan job ticket to XML", e);
            // A marshalling failure is logged and rethrown as a constraint violation that carries
            // a message key and no violation entries, so callers see a validation error rather
            // than a JAXB one.
            throw new ConstraintViolationException("{device.web.validation.scan-ticket.settings}", Collections.emptySet());
        }
    }

    @Override
    public String toString() {
        // The token, ticket and page count are left out of the text.
        return "XeroxScanJob{" +
                "deviceId=" + deviceId +
                ", id=" + jobId +
                ", username=" + username +
                ", serverJobId=" + serverJobId +
                ", fileType=" + fileType +
                '}';
    }

    public ScanInputSource getInputSource() {
        return null;
    }

    public FileTypeEnum getFileType() {
        return null;
    }
}
