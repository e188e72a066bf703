/*
 * Declares operations that alert administrators to pending refunds, exceeded user or device
 * licences, printer status reports, low toner and application log errors; it holds no state and
 * sets no call order.
 */
package biz.brarorex.pcng.service;

import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterStatusEnum;

import com.google.common.collect.Multimap;
import com.papercut.server.lang.TonerInformation;

import java.util.Set;

public interface AdminNotificationManager {

    public void sendPendingRefundNotification(int pendingRefundCount);

    public void sendLicensedUsersExceededNotification(int licensedUsers, int availableUsers, int currentUsers, int gracePeriodDaysRemaining);

    public void sendLicensedDevicesExceededNotification(int deviceCount);

    public void processPrinterStatusReport(Printer printer, PrinterStatusEnum printerStatus, boolean statusPromptExists, int numConsecutiveReports);

    public boolean sendLowTonerNotification(Set<Printer> printers, Set<TonerInformation.TonerColor> tonerColors);

    public void sendAppLogErrorNotification(String logText);

    /**
     * Batch form: one multimap keys each printer to several toner colours, and a map of the same
     * shape comes back.
     */
    Multimap<Printer, TonerInformation.TonerColor> sendBatchLowTonerNotification(Multimap<Printer, TonerInformation.TonerColor> multimap);
}
