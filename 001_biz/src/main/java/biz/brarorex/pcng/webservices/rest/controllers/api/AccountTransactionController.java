/*
 * Exposes internal endpoints for posting charges against user accounts and for reading transaction
 * logs. charge validates the JSON body, turning each constraint message into an
 * AccountTransactionErrorEnum constant and an InternationalError, then passes the request to
 * AccountTransactor.postCharge. It maps that call's status to HTTP: success and insufficient
 * credit both return 200, with completed true or false, and any other status returns 400.
 * findTransaction and listTransactions read through AccountManager and convert each
 * AccountTransactionLog into the flat AccountTransaction view.
 */
package biz.brarorex.pcng.webservices.rest.controllers.api;

import static biz.brarorex.pcng.domain.jarrah.AccountTransactionErrorEnum.INVALID_ACCOUNT_TRAN_TYPE_GIVEN;

import biz.brarorex.pcng.domain.AccountTransactionFilter;
import biz.brarorex.pcng.domain.AccountTransactionLog;
import biz.brarorex.pcng.domain.AccountTransactionType;
import biz.brarorex.pcng.domain.jarrah.AccountTransactionErrorEnum;
import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.service.AccountTransactor;
import biz.brarorex.pcng.service.PostChargeResponse;
import biz.brarorex.pcng.webservices.rest.model.InternationalError;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.Valid;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotNull;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.support.DefaultMessageSourceResolvable;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.http.ResponseEntity;
import org.springframework.validation.Errors;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * There is no class-level mapping, so each handler names its full path through the URL constants
 * below.
 */
@RestController
public class AccountTransactionController {
    public static final String TRANSACTIONS_URL = "/internal/transactions";

    public static final String CHARGES_URL = "/internal/account-charges";

    private final AccountTransactor accountTransactor;

    private final AccountManager accountManager;

    @Autowired
    public AccountTransactionController(AccountTransactor accountCreditor,
                                        AccountManager accountManager) {
        this.accountTransactor = accountCreditor;
        this.accountManager = accountManager;
    }

    /**
     * A read-only JSON view of one AccountTransactionLog, built entirely in the constructor.
     */
    static class AccountTransaction {
        @JsonProperty
        final long id;

        @JsonProperty
        final String transactedBy;

        @JsonProperty
        final long accountId;

        @JsonProperty
        final String type;

        @JsonProperty
        final BigDecimal amount;

        /**
         * Always printed in UTC with milliseconds, and the XXX offset prints as "Z" for a zero
         * offset.
         */
        @JsonProperty
        @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", timezone = "UTC")
        final Instant transactionDate;

        @JsonProperty
        final String comment;

        /**
         * Assumes the log has an account and a transaction date, because both are dereferenced
         * directly.
         */
        AccountTransaction(AccountTransactionLog accountTransactionLog) {
            this.id = accountTransactionLog.getId();
            this.transactedBy = accountTransactionLog.getTransactedBy();
            this.accountId = accountTransactionLog.getAccount().getId();
            this.type = accountTransactionLog.getTransactionType().getName();
            // BigDecimal.valueOf keeps the double's shortest decimal form, so an amount of 2.5 is
            // sent as 2.5.
            this.amount = BigDecimal.valueOf(accountTransactionLog.getAmount());
            this.comment = accountTransactionLog.getComment();
            this.transactionDate = accountTransactionLog.getTransactionDate().toInstant();
        }
    }

    static class AccountTransactionRequest {
        @JsonProperty
        @Min(value = 1, message = "USER_ID_INVALID")
        long userId;

        @JsonProperty
        Long accountId;

        @JsonProperty
        @NotNull(message = "AMOUNT_MISSING")
        @Min(value = 0, message = "AMOUNT_INVALID")
        BigDecimal amount;

        @JsonProperty
        String comment;

        @JsonProperty
        @NotNull(message = "TRAN_ID_MISSING")
        @Min(value = -1, message = "TRAN_ID_INVALID")
        Long transactedById;

        @NotNull(message = "TYPE_INVALID")
        AccountTransactionType type;

        public AccountTransactionType getType() {
            return type;
        }

        public void setType(String type) {
            this.type = AccountTransactionType.getEnum(type);
        }
    }

    /**
     * Marker type that lets charge return either the success or the error body under one
     * ResponseEntity type.
     */
    interface AccountTransactionResponse {
    }

    /**
     * This class holds the success responses and corresponding http status should be 2xx.
     */
    static class AccountTransactionSuccessResponse implements AccountTransactionResponse {
        @JsonProperty
        Boolean completed;

        @JsonProperty
        Long transactionId;

        @JsonProperty
        InternationalError error;

        AccountTransactionSuccessResponse(long transactionId) {
            this.completed = true;
            this.transactionId = transactionId;
        }

        AccountTransactionSuccessResponse(InternationalError error) {
            this.completed = false;
            this.error = error;
        }
    }

    /**
     * This class holds the error responses and corresponding http status should be 4xx or 5xx.
     */
    static class AccountTransactionErrorResponse implements AccountTransactionResponse {
        @JsonProperty
        List<InternationalError> errors;

        /**
         * Wraps a single error in a new list so the JSON always has an "errors" array.
         */
        AccountTransactionErrorResponse(InternationalError error) {
            this.errors = new ArrayList<>();
            errors.add(error);
        }

        AccountTransactionErrorResponse(List<InternationalError> errors) {
            this.errors = errors;
        }
    }

    @PostMapping(CHARGES_URL)
    public ResponseEntity<AccountTransactionResponse> charge(
            @RequestBody @Valid AccountTransactionRequest request,
            Errors errors,
            Locale locale) {
        if (errors.hasErrors()) {
            // Every constraint message in AccountTransactionRequest doubles as an
            // AccountTransactionErrorEnum constant name, since valueOf looks each one up to fetch
            // the readable message.
            AccountTransactionErrorResponse response = new AccountTransactionErrorResponse(
                    errors.getAllErrors().stream()
                            .map(DefaultMessageSourceResolvable::getDefaultMessage)
                            .map(error -> new InternationalError(error, AccountTransactionErrorEnum.valueOf(error).getMsg()))
                            .collect(Collectors.toList()));
            return ResponseEntity.badRequest().body(response);
        }

        PostChargeResponse response = accountTransactor.postCharge(
                request.userId,
                request.accountId,
                request.amount,
                request.comment,
                request.type,
                request.transactedById);
        // The SUCCESS branch reads the transaction id with get(), so postCharge must return an id
        // alongside that status.
        if (response.getStatus() == PostChargeResponse.Status.SUCCESS) {
            return ResponseEntity.ok().body(
                    new AccountTransactionSuccessResponse(response.getTransactionId().get()));
        } else if (response.getStatus() == PostChargeResponse.Status.NOT_ENOUGH_CREDIT) {
            return ResponseEntity.ok().body(
                    new AccountTransactionSuccessResponse(response.getError()));
        } else {
            // Any other status counts as a bad request and returns the error inside an "errors"
            // list.
            return ResponseEntity.badRequest().body(
                    new AccountTransactionErrorResponse(response.getError()));
        }
    }

    /**
     * Answers 404 with an empty body when no log has this id.
     */
    @GetMapping(TRANSACTIONS_URL + "/{id}")
    public ResponseEntity<AccountTransaction> findTransaction(@PathVariable long id) {
        return accountManager.getTransactionById(id)
                .map(accountTransactionLog -> ResponseEntity.ok(
                        new AccountTransaction(accountTransactionLog)))
                .orElse(ResponseEntity.notFound().build());
    }

    /**
     * Only type is required; the Optional date parameters may be left out, and then that side of
     * the range stays unbounded.
     */
    @GetMapping(TRANSACTIONS_URL)
    public ResponseEntity<?> listTransactions(@RequestParam String type,
                                              @RequestParam("date-from") @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) Optional<Instant> startTime,
                                              @RequestParam("date-to") @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) Optional<Instant> endTime) {
        // Rejects an unknown type with 400 before any query runs, formatting the type value into
        // the enum's message.
        if (AccountTransactionType.getEnum(type) == null) {
            AccountTransactionErrorResponse response =
                    new AccountTransactionErrorResponse(
                            new InternationalError(
                                    INVALID_ACCOUNT_TRAN_TYPE_GIVEN.getCode(),
                                      String.format(INVALID_ACCOUNT_TRAN_TYPE_GIVEN.getMsg(), type)));
            return ResponseEntity.badRequest().body(response);
        }

        AccountTransactionFilter filter = new AccountTransactionFilter();
        // Each bound is set only when the caller supplied it, converted from Instant to Date for
        // the filter.
        startTime.ifPresent(instant -> filter.setMinDate(Date.from(instant)));
        endTime.ifPresent(instant -> filter.setMaxDate(Date.from(instant)));
        filter.setTransactionType(AccountTransactionType.getEnum(type));
        // Each matching log becomes an AccountTransaction, and no matches give an empty JSON array
        // with 200.
        return ResponseEntity.ok(
                accountManager.getTransactions(filter, -1, -1, null, false).stream()
                        .map(AccountTransaction::new)
                        .collect(Collectors.toList()));
    }
}
