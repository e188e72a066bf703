/*
 * Immutable result of a charge attempt, built only through three factory methods so each status
 * carries its matching fields: SUCCESS holds the given transaction id Optional and a null error,
 * while FAIL and NOT_ENOUGH_CREDIT hold an error and a null transaction id.
 */
package biz.brarorex.pcng.service;

import biz.brarorex.pcng.webservices.rest.model.InternationalError;

import java.util.Optional;

public class PostChargeResponse {
    private final Status status;
    /**
     * Null rather than Optional.empty() for FAIL and NOT_ENOUGH_CREDIT, so check getStatus()
     * before calling getTransactionId().
     */
    private final Optional<Long> transactionId;
    private final InternationalError error;


    public enum Status {
        FAIL, SUCCESS, NOT_ENOUGH_CREDIT
    }

    public static PostChargeResponse fail(InternationalError error) {
        return new PostChargeResponse(Status.FAIL, null, error);
    }

    public static PostChargeResponse success(Optional<Long> transactionId) {
        return new PostChargeResponse(Status.SUCCESS, transactionId, null);
    }

    public static PostChargeResponse notEnoughCredit(InternationalError error) {
        return new PostChargeResponse(Status.NOT_ENOUGH_CREDIT, null, error);
    }


    private PostChargeResponse(Status status, Optional<Long> transactionId, InternationalError error) {
        this.status = status;
        this.transactionId = transactionId;
        this.error = error;
    }

    public Status getStatus() {
        return status;
    }

    public InternationalError getError() {
        return error;
    }

    public Optional<Long> getTransactionId() {
        return transactionId;
    }
}
