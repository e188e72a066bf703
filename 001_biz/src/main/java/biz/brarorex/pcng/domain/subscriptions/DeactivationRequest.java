/*
 * Serializable request, fixed at construction, naming the installation id to revoke and the actor
 * who asks for the deactivation.
 */
package biz.brarorex.pcng.domain.subscriptions;

import java.io.Serializable;

public class DeactivationRequest implements Serializable {

    private static final long serialVersionUID = -4072894827693435122L;

    private final String revokedInstallId;
    private final String actor;

    public DeactivationRequest(String revokedInstallId, String actor) {
        this.revokedInstallId = revokedInstallId;
        this.actor = actor;
    }

    public String getRevokedInstallId() {
        return this.revokedInstallId;
    }

    public String getActor() {
        return this.actor;
    }
}
