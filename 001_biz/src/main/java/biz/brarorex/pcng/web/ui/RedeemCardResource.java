/*
 * Accepts a POSTed card number and redeems it for the user named by ResourceUtils, returning a
 * success flag and a message as JSON. The request body is bound into RedeemCardRequest through its
 * setter. ResourceUtils supplies the user name and locale, and TopUpCardUtilities performs the
 * top-up. Its result is then copied into RedeemCardResponse.
 */
package biz.brarorex.pcng.web.ui;

import biz.brarorex.pcng.web.util.TopUpCardUtilities;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class RedeemCardResource {
    private final ResourceUtils resourceUtils;
    private final TopUpCardUtilities topUpCardUtilities;

    @Autowired
    public RedeemCardResource(final ResourceUtils resourceUtils, final TopUpCardUtilities topUpCardUtilities) {
        this.resourceUtils = resourceUtils;
        this.topUpCardUtilities = topUpCardUtilities;
    }

    @PostMapping(path = "/web/redeem-card", produces = "application/json")
    public RedeemCardResponse redeemCard(@RequestBody RedeemCardRequest redeemCardRequest) {
        // The card number is passed on exactly as received and may be null if the body omits it,
        // since this method makes no check of its own.
        return new RedeemCardResponse(topUpCardUtilities.performTopUp(resourceUtils.getUserName(),
                                                                      redeemCardRequest.cardNumber,
                                                                      resourceUtils.getLocale()));
    }

    /**
     * Jackson fills cardNumber through the setter, so the field stays null when the JSON has no
     * such key.
     */
    static public class RedeemCardRequest {
        @Nullable
        String cardNumber;

        public void setCardNumber(@Nullable final String cardNumber) {
            this.cardNumber = cardNumber;
        }
    }

    static public class RedeemCardResponse {
        @JsonProperty
        final boolean wasSuccessful;
        @JsonProperty
        final String message;

        public RedeemCardResponse(final boolean wasSuccessful, final String message) {
            this.wasSuccessful = wasSuccessful;
            this.message = message;
        }

        public RedeemCardResponse(TopUpCardUtilities.TopUpCardResult topUpCardResult) {
            this(topUpCardResult.wasSuccessful(), topUpCardResult.getMessage());
        }
    }
}
