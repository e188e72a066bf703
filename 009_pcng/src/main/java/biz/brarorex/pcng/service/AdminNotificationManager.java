package biz.brarorex.pcng.service;

import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterStatusEnum;

import java.util.List;

/**
 * Sends notices to administrators. Only sendLowTonerNotification reports whether a notice was
 * sent; the other methods return nothing.
 */
public interface AdminNotificationManager {

    public void processPrinterStatusReport(final Printer printer, final PrinterStatusEnum printerStatus, final boolean warningRequired, final int updateStatusErrorCount);

    public void sendAppLogErrorNotification(final String linkUrl);

    /**
     * Invoked to notify of licensed users exceeded.
     */
    public void sendLicensedUsersExceededNotification(final int licensedUsers, final int currentUsers, final int maxUsers);

    /**
     * Sends a low toner notification for the given printers.
     *
     * @return whether the notification was sent
     */
    public boolean sendLowTonerNotification(final List<Printer> unStatusedPrinters);

    /**
     * Sends a notification with the number of jobs pending refund.
     */
    public void sendPendingRefundNotification(int pendingRefundJobs);

}
