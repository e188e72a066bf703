/*
 * Holds one scan job: its device, user, server job id and a scan job ticket built once from the
 * settings at construction. The job id and token start unset and are filled in after the device
 * reports the job, and the page count is replaced by each progress update. The ticket is
 * marshalled to XML on demand through one JAXB context shared by every instance. That context is
 * created at class load; if creation fails it stays null.
 */
package biz.brarorex.pcng.ext.device.xerox.eip2.scan;

import com.papercut.device.web.scan.CommonScanJob;
import com.papercut.device.web.scan.ScanInputSource;
import com.papercut.device.web.scan.ScanSettings;
import com.papercut.server.lang.scan.FileTypeEnum;
import com.xerox.schemas.enterprise.eipjobmodel._1.ScanJobTicket;

import java.io.Serializable;
import java.io.StringWriter;
import java.util.Collections;
import java.util.Optional;

import javax.validation.ConstraintViolationException;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XeroxScanJob implements CommonScanJob<String>, Serializable {

	private static final Logger logger = LoggerFactory.getLogger(XeroxScanJob.class);

	/**
	 * JAXBContext is thread-safe and costly to create, so one instance serves all jobs, while a
	 * fresh Marshaller is made per call because marshallers are not thread-safe.
	 */
	private static JAXBContext context;

	static {
		try {
			context = JAXBContext.newInstance(ScanJobTicket.class);
		} catch (JAXBException e) {
			logger.error("Error in JAXB deployment", e);
		}
	}

	private final long deviceId;
	private final String username;
	private final String serverJobId;
	private final FileTypeEnum fileType;
	private final ScanJobTicket ticket;

	/**
	 * Null until setJobId is called, which leaves getId returning null and affects how the session
	 * matches events.
	 */
	private String jobId;
	private String token;
	private int pagesCompleted = 0;

	public XeroxScanJob(long deviceId, String username, String serverJobId,
			ScanSettings scanSettings, ScanJobTicketFactory scanJobTicketFactory) {
		this.deviceId = deviceId;
		this.username = username;
		this.fileType = scanSettings.getFileType();
		this.serverJobId = serverJobId;
		// Any exception the factory throws propagates out of the constructor, so no job object
		// exists if the ticket can't be built.
		this.ticket = scanJobTicketFactory.scanJobTicketOf(deviceId, scanSettings);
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

	public void setJobId(String jobId) {
		this.jobId = jobId;
	}

	/**
	 * Empty until setToken is called.
	 */
	public Optional<String> getToken() {
		return Optional.ofNullable(token);
	}

	public void setToken(String token) {
		this.token = token;
	}

	public long getDeviceId() {
		return deviceId;
	}

	@Override
	public int getPagesCompleted() {
		return pagesCompleted;
	}

	public void setPagesCompleted(int pagesCompleted) {
		this.pagesCompleted = pagesCompleted;
	}

	public String getScanJobTicketXmlDocument() throws ConstraintViolationException {
		// A null context means class-load creation failed; this surfaces as IllegalStateException
		// instead of a null-pointer failure.
		if (context == null) {
			//Shouldn't happen but just in case.
			throw new IllegalStateException("JAXB context is not initialized, unable to marshal xml.");
		}

		try {
			Marshaller marshaller = context.createMarshaller();
			StringWriter writer = new StringWriter();
			marshaller.marshal(ticket, writer);
			return writer.toString();
		} catch (JAXBException e) {
			logger.error("Error marshaling Xerox scan job ticket to XML", e);
			// A JAXB failure is logged with its cause and then reported as a
			// ConstraintViolationException carrying a message key and no violations; the cause is
			// not attached.
			throw new ConstraintViolationException("{device.web.validation.scan-ticket.settings}",
					Collections.emptySet());
		}
	}

	@Override
	public String toString() {
		// The token and the ticket are left out of the text form.
		return "XeroxScanJob{"
				+ "deviceId=" + deviceId
				+ ", id=" + jobId
				+ ", username=" + username
				+ ", serverJobId=" + serverJobId
				+ ", fileType=" + fileType
				+ '}';
	}

	public ScanInputSource getInputSource() {
		return null;
	}

	public FileTypeEnum getFileType() {
		return null;
	}

}
