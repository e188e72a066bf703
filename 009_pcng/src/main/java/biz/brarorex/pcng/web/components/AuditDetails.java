/*
 * Supplies the localized created-by, modified-by and last-activity texts for the bound auditable
 * record, plus type checks on it for the template. The created and modified texts fall back to an
 * empty string when no record is bound; last activity is read only for users and printers.
 */
package biz.brarorex.pcng.web.components;

import biz.brarorex.pcng.domain.AuditableBase;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.User;

import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Shows audit details (created/modified) for devices, users, etc.
 */
public abstract class AuditDetails extends BaseComponent {

    private static final Log logger = LogFactory.getLog(AuditDetails.class);

    public abstract AuditableBase getAuditRecord();

    public boolean isUser() {
        return getAuditRecord() instanceof User;
    }

    public boolean isPrinter() {
        return getAuditRecord() instanceof Printer;
    }

    public boolean isTemplatePrinter() {
        // Casts without a check, so the record must be a Printer or the cast fails.
        return ((Printer)getAuditRecord()).isTemplatePrinter();
    }

    public String getCreatedByMessage() {
        if (getAuditRecord() == null) {
            logger.debug("no audit record defined");
            return "";
        }

        return getMessages().format("created-by",
                        getAuditRecord().getCreatedBy(),
                        formatDateTime(getAuditRecord().getCreatedDate())
                );
    }

    public String getLastModifiedByMessage() {
        if (getAuditRecord() == null) {
            logger.debug("no audit record defined");
            return "";
        }

        return getMessages().format("modified-by",
                        getAuditRecord().getModifiedBy(),
                        formatDateTime(getAuditRecord().getModifiedDate())
                );
    }

    public String getLastActivityMessage() {

        Date lastActivity = null; 
        
        // Any exception while reading the date leaves it null, so the never text is shown instead
        // of the page failing.
        try {
	        if (getAuditRecord() instanceof User) {
	            lastActivity = ((User)getAuditRecord()).getLastUserActivity();
	        } else if (getAuditRecord() instanceof Printer) {
	            lastActivity = ((Printer)getAuditRecord()).getLastUsageDate();
	        }
        } catch (Exception ex) {
        	// Ignore the error, the 'never' message is shown instead
        }
        
        String date = formatDateTime(lastActivity);

        // Records other than users and printers also reach this branch and read as never.
        if (lastActivity == null) {
            date = getMessage("never");
        }
        return format("activity", date);
    }
}
