package biz.brarorex.pcng.service.subscriptions;

// Stand-in: the client of the vendor's subscriptions (licensing) gateway. The gateway, its address
// and its credentials are not part of this project, so this stand-in always refuses: every call
// fails as if the gateway could not be reached. Nothing is activated, claimed or returned.

import biz.brarorex.pcng.domain.subscriptions.ActivatedServersListResponse;
import biz.brarorex.pcng.domain.subscriptions.ActivationRequest;
import biz.brarorex.pcng.domain.subscriptions.ActivationResponse;
import biz.brarorex.pcng.domain.subscriptions.ClaimEntitlementsRequest;
import biz.brarorex.pcng.domain.subscriptions.DeactivationRequest;
import biz.brarorex.pcng.domain.subscriptions.EncryptedClaimResponse;
import biz.brarorex.pcng.domain.subscriptions.GatewayServiceException;
import biz.brarorex.pcng.domain.subscriptions.GatewayUnreachableException;
import biz.brarorex.pcng.domain.subscriptions.SubscriptionByActivationCodeResponse;

import java.io.File;

import org.springframework.stereotype.Component;

/**
 * Client of the subscriptions gateway (stand-in, see above). Each request throws a
 * {@link GatewayServiceException} caused by a {@link GatewayUnreachableException}; the
 * connectivity check throws the {@link GatewayUnreachableException} itself.
 */
@Component
public class SubscriptionsGatewayClient {

    /**
     * Throws GatewayUnreachableException: the gateway is never reachable.
     */
    public void checkConnectivity() {
        throw new GatewayUnreachableException();
    }

    public SubscriptionByActivationCodeResponse getSubscriptionByActivationToken(String activationCode) {
        throw refused();
    }

    public EncryptedClaimResponse claimEntitlementUsageWithEncryption(ClaimEntitlementsRequest request) {
        throw refused();
    }

    public ActivationResponse activate(ActivationRequest request) {
        throw refused();
    }

    public ActivationResponse activate(ActivationRequest request, File licenseFile) {
        throw refused();
    }

    public void revoke(DeactivationRequest request) {
        throw refused();
    }

    public ActivatedServersListResponse getActivatedServersList() {
        throw refused();
    }

    private static GatewayServiceException refused() {
        return new GatewayServiceException(new GatewayUnreachableException());
    }
}
