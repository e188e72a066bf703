/*
 * Immutable, serializable pair of the revoked installation id and the acting party, stored as
 * given without validation.
 */
package biz.brarorex.pcng.domain.subscriptions;

import java.io.Serializable;

public class DeactivationRequest implements Serializable {
    private final String revokedInstallId;
    private final String actor;

    public DeactivationRequest(String revokedInstallId, String actor) {
        this.revokedInstallId = revokedInstallId;
        this.actor = actor;
    }

    public String getRevokedInstallId(){
        return revokedInstallId;
    }

    public String getActor() {
        return actor;
    }
}
