/*
 * Declares the notifications sent to administrators: printer status reports, licensed user or
 * device limits being exceeded, low toner on printers, pending refunds, and application-log
 * errors. Only the method contract is declared here, and how and when messages go out is up to
 * implementations.
 */
package biz.brarorex.pcng.service;

import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterStatusEnum;

import com.google.common.collect.Multimap;
import com.papercut.server.lang.TonerInformation;

import java.util.Set;

public interface  AdminNotificationManager 
{
    public void processPrinterStatusReport (Printer printer, PrinterStatusEnum status,
            boolean attemptStatusRefresh, int updateIntervalSec);

    public void sendLicensedUsersExceededNotification(int licensedUsers, int deltaLicensedUsers, 
            int maxTotalUsers, int maxNewUsers);

    public void sendLicensedDevicesExceededNotification(int licensedDevices);

    public boolean sendLowTonerNotification (Set<Printer> printers, Set<TonerInformation.TonerColor> tonerColor);
    
    /**
     * Takes, and returns, multimaps from each printer to its low toner colors.
     */
    public Multimap<Printer, TonerInformation.TonerColor> sendBatchLowTonerNotification (Multimap<Printer, TonerInformation.TonerColor> jobsByUser);

    public void sendPendingRefundNotification (final int cumulativeRefundCount);
    
    public void sendAppLogErrorNotification(String errorMsg);
}
