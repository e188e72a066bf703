/*
 * Declares the refund request workflow: a user files a request with a message, amount and job id,
 * which a named user later approves for a possibly different amount or rejects, each with a note,
 * while filtered counts and pages of pending requests support review.
 */
package biz.brarorex.pcng.service;

import biz.brarorex.pcng.domain.RefundRequest;
import biz.brarorex.pcng.domain.RefundRequestFilter;

import java.util.List;

public interface RefundManager {
    void createRefundRequest(Long userId, String message, double amount, String jobId);

    void approveRefundRequest(long refundRequestId, double amountApproved, String approvedByUsername, String note);

    void rejectRefundRequest(long refundRequestId, String rejecterUsername, String note);

    RefundRequest getRefundRequestById(long refundRequestId);

    int countRefundRequests(RefundRequestFilter filter);

    /**
     * firstItem and maxItems pick the page window, and each row comes back as an untyped Object
     * array.
     */
    List<Object[]> getPendingRefundRequests(RefundRequestFilter filter, String sortParameter, boolean sortReverse,
            int firstItem, int maxItems);

    void createImmediateRefund(Long userId, double credit, String comment, String jobId);

    boolean isUserAllowedToRefundTheirOwnJob(String printerName);

    void sendRefundRequestsEmailIfRequired();
}
