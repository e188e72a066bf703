/*
 * Loads four scan-delivery notification options from the configuration manager whenever the page
 * begins rendering, exposes each through a getter, and writes all four back through the same
 * manager on submit. The fields are shared between these steps, so submit depends on
 * pageBeginRender having filled them first.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.domain.printer.NotificationOption;
import biz.brarorex.pcng.service.NotificationUtils;

import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;

public class ScanNotifications extends BasePaperCutPage implements PageRenderListener
{

    /**
     * These four fields stay null until pageBeginRender assigns them.
     */
    private NotificationOption scanDeliveryCompletedOption;
    private NotificationOption scanDeliveryFailedOption;
    private NotificationOption scanDeliveryFirstRetryOption;
    private NotificationOption scanMaxJobSizeExceededOption;

    @Override
    public boolean isNew()
    {
        return true;
    }

    public void pageBeginRender(PageEvent pageEvent)
    {
        // Each option is looked up by its own configuration key, and all four calls pass true as
        // the third argument. The fields are replaced on every render.
        scanDeliveryCompletedOption = NotificationUtils.getNotificationOption(getConfigManager(), "scan-delivery-completed",
            true);
        scanDeliveryFailedOption = NotificationUtils.getNotificationOption(getConfigManager(), "scan-delivery-failed", true);
        scanDeliveryFirstRetryOption = NotificationUtils.getNotificationOption(getConfigManager(), "scan-delivery-first-retry",
            true);
        scanMaxJobSizeExceededOption = NotificationUtils.getNotificationOption(getConfigManager(),
            "scan-max-job-size-exceeded", true);
    }

    public NotificationOption getScanDeliveryCompletedOption()
    {
        return scanDeliveryCompletedOption;
    }

    public NotificationOption getScanDeliveryFailedOption()
    {
        return scanDeliveryFailedOption;
    }

    public NotificationOption getScanDeliveryFirstRetryOption()
    {
        return scanDeliveryFirstRetryOption;
    }

    public NotificationOption getScanMaxJobSizeExceededOption()
    {
        return scanMaxJobSizeExceededOption;
    }

    public void submit(IRequestCycle cycle)
    {
        // Each option saves itself in turn. A field that pageBeginRender never set is still null,
        // and calling save on it throws.
        scanDeliveryCompletedOption.save(getConfigManager());
        scanDeliveryFailedOption.save(getConfigManager());
        scanDeliveryFirstRetryOption.save(getConfigManager());
        scanMaxJobSizeExceededOption.save(getConfigManager());
    }
}
