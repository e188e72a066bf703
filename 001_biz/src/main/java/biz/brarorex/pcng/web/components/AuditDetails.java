/*
 * Builds localized audit text for a record supplied by a subclass: who created it, who last
 * modified it, and when it was last active. Each message method fetches the record through
 * getAuditRecord, formats dates through the base component, and fills a message template.
 */
package biz.brarorex.pcng.web.components;

import biz.brarorex.pcng.domain.AuditableBase;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.User;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AuditDetails extends BaseComponent {

	private static final Logger logger = LoggerFactory.getLogger(AuditDetails.class);

	public abstract AuditableBase getAuditRecord();

	public boolean isUser() {
		return (getAuditRecord() instanceof User);
	}

	public boolean isPrinter() {
		return (getAuditRecord() instanceof Printer);
	}

	/**
	 * Expects the audit record to be a Printer, so callers should check isPrinter first.
	 */
	public boolean isTemplatePrinter() {
		return ((Printer) getAuditRecord()).isTemplatePrinter();
	}

	public String getCreatedByMessage() {
		// With no record, this returns an empty string rather than a message.
		if (getAuditRecord() == null) {
			logger.debug("no audit record defined");
			return "";
		}
		return getMessages().format("created-by", getAuditRecord().getCreatedBy(),
				formatDateTime(getAuditRecord().getCreatedDate()));
	}

	public String getLastModifiedByMessage() {
		if (getAuditRecord() == null) {
			logger.debug("no audit record defined");
			return "";
		}
		return getMessages().format("modified-by", getAuditRecord().getModifiedBy(),
				formatDateTime(getAuditRecord().getModifiedDate()));
	}

	public String getLastActivityMessage() {
		// Users report their last activity and printers their last usage. Any other record type,
		// or a getter that throws, leaves the date null, and the message then shows the "never"
		// text.
		Date lastActivity = null;

		try {
			if (getAuditRecord() instanceof User) {
				lastActivity = ((User) getAuditRecord()).getLastUserActivity();
			} else if (getAuditRecord() instanceof Printer) {
				lastActivity = ((Printer) getAuditRecord()).getLastUsageDate();
			}
		} catch (Exception e) {
			logger.debug("Failed to get last activity date. Ignoring error.", e);
		}
		String date = formatDateTime(lastActivity);
		if (lastActivity == null) {
			date = getMessage("never");
		}
		return getMessages().format("activity", date);
	}
}
