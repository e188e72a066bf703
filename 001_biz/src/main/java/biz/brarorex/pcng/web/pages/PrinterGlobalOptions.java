/*
 * Admin page for editing printer notification settings stored in the config manager.
 * pageBeginRender fills the page properties: the printer notification list is loaded only when it
 * is unset, while the held-job and cancel-job notifications and the deletion-warning minutes are
 * re-read from config on every render. saveOptions handles the form submit. It checks for Cancel,
 * then edit permission, then validation errors, and only then writes every value back and records
 * the change in the application log.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.domain.printer.NotificationOption;
import biz.brarorex.pcng.domain.printer.PrintDeniedReasonEnum;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.NotificationManager;
import biz.brarorex.pcng.service.NotificationUtils;
import biz.brarorex.pcng.web.Visit;

import com.papercut.server.lang.service.ApplicationLogLevelEnum;

import java.util.List;

import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;
import org.apache.tapestry.valid.ValidationDelegate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class PrinterGlobalOptions extends BasePaperCutPage implements PageRenderListener {

  private static final Logger logger = LoggerFactory.getLogger(PrinterGlobalOptions.class);

  public static final String PAGE_NAME = "PrinterGlobalOptions";

  public abstract ApplicationLogManager getApplicationLogManager();

  public abstract NotificationManager getNotificationManager();

  public abstract List<NotificationOption> getPrintEventMessageOptions();

  public abstract void setPrintEventMessageOptions(List<NotificationOption> printEventMessageOptions);

  public abstract String getSelectedButton();

  public abstract NotificationOption getNotificationOption();

  public abstract NotificationOption getBeforeDeleteHeldJobNotification();

  public abstract void setBeforeDeleteHeldJobNotification(NotificationOption beforeDeleteHeldJobNotification);

  public abstract NotificationOption getAfterDeleteHeldJobNotification();

  public abstract void setAfterDeleteHeldJobNotification(NotificationOption afterDeleteHeldJobNotification);

  public abstract NotificationOption getCancelJobNotification();

  public abstract void setCancelJobNotification(NotificationOption cancelJobNotification);

  public abstract int getMinsBeforeJobDeletionNotify();

  public abstract void setMinsBeforeJobDeletionNotify(int minsBeforeJobDeletionNotify);

  /**
   * Returns true only when the visit has CanEditPrinters. The page itself needs only
   * CanAccessPrintersSection, so a user can view these settings without being able to save them.
   */
  private boolean canEdit() {
    boolean accessDenied = false;
    accessDenied = !getPaperCutVisit().getAccessRights().hasAccessRight(AccessRight.CanEditPrinters);
    return !accessDenied;
  }

  /** {@inheritDoc} */
  public AccessRightList getPageAccessRights() {
    return new AccessRightList(AccessRight.CanAccessPrintersSection);
  }

  public void saveOptions(IRequestCycle cycle) {
    // The "delegate" bean collects the form's validation errors, which decide below whether
    // anything is written.
    ValidationDelegate delegate = (ValidationDelegate) getBeans().getBean("delegate");
    // Cancel is checked before permission, so any viewer can discard edits. The list is reloaded
    // from config and the delegate's errors are cleared so stale messages vanish.
    if ("CANCEL".equals(getSelectedButton())) {
      logger.debug("Cancel save");
      setPrintEventMessageOptions(getCurrentOptions());
      addStatusMessage(getMessage("cancelled"));
      delegate.clear();
    } else {
      if (!canEdit()) {
        // On denial the list is reset to the stored values so unsaved edits do not look applied,
        // and nothing is written.
        addWarningMessage(ErrorAccessDenied.getGeneralAccessDeniedMsg(cycle));
        setPrintEventMessageOptions(getCurrentOptions());
        logger.debug("A user was denied access to edit printer notification settings");
        return;
      }

      if (delegate.getHasErrors()) {
        // Only the first validation error is shown, and no option is saved while any error exists.
        addErrorMessage(delegate.getFirstError().toString());
      } else {
        logger.debug("Saving options");

        for (NotificationOption o : getPrintEventMessageOptions()) {
          o.save(getConfigManager());
        }

        // Also save the minutes
        getConfigManager().setInteger("notify.secs-before-delete-held-job", getMinsBeforeJobDeletionNotify() * 60 /* secs */);

        // These three notifications are not in the list saved above, so each is written separately
        // through NotificationUtils.
        NotificationUtils.saveNotificationOption(getConfigManager(), getBeforeDeleteHeldJobNotification());
        NotificationUtils.saveNotificationOption(getConfigManager(), getAfterDeleteHeldJobNotification());
        NotificationUtils.saveNotificationOption(getConfigManager(), getCancelJobNotification());

        addStatusMessage(getMessage("save-success"));

       // The user name is the single argument of the log message key.
       getApplicationLogManager().log(getClass(), ApplicationLogLevelEnum.INFORMATION,
            "PrinterGlobalOptions.CHANGE_OPTIONS", new String[] { ((Visit) getVisit()).getUserName() });

      }
    }
  }

  @Override
  public void pageBeginRender(PageEvent event) {
    // Loading only when unset keeps a list that is already populated from being overwritten with
    // the stored values.
    if (getPrintEventMessageOptions() == null) {
      setPrintEventMessageOptions(getCurrentOptions());
    }

    // Set additional options
    setAfterDeleteHeldJobNotification(NotificationUtils.getNotificationOption(getConfigManager(), "held-job-after-deletion"));
    setBeforeDeleteHeldJobNotification(NotificationUtils.getNotificationOption(getConfigManager(), "held-job-before-deletion"));
    setCancelJobNotification(NotificationUtils.getNotificationOption(getConfigManager(), "cancel-job"));
    // Integer division truncates: a stored 90 seconds shows as 1 minute, and saving writes back
    // 60.
    setMinsBeforeJobDeletionNotify(getConfigManager().getInteger("notify.secs-before-delete-held-job") / 60);
  }

  private List<NotificationOption> getCurrentOptions() {
    return NotificationUtils.getPrinterNotificationOptions(getConfigManager());
  }

  /**
   * An enum reason uses its name as the message key, and a String is used as the key directly. Any
   * other value, including null, leaves the key empty.
   */
  public String reasonName(Object reason) {
    String messageKey = "";
    if (reason instanceof PrintDeniedReasonEnum) {
      messageKey = ((PrintDeniedReasonEnum) reason).getName();
    } else if (reason instanceof String) {
      messageKey = (String) reason;
    }

    return getMessage(messageKey);
  }

  public static void gotoPage(IRequestCycle cycle) {
    // Makes this page, found by PAGE_NAME, the active page of the request cycle.
    cycle.activate(PAGE_NAME);
  }

}
