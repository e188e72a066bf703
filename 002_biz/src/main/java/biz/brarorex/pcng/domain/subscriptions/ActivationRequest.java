/*
 * Serializable request to activate an installation, holding the install id, hardware addresses,
 * acting user and an optional activation code. The four-argument constructor delegates to the
 * three-argument one and then sets the code. The code therefore stays null when the shorter form
 * is used. The list is stored by reference as passed in, and its runtime type must itself be
 * serializable for the request to serialize.
 */
package biz.brarorex.pcng.domain.subscriptions;

import java.io.Serializable;
import java.util.List;

public class ActivationRequest implements Serializable {

    private final String installId;
    private final List<String> hardwareAddresses;
    private final String actor;
    /**
     * Not final because it is assigned after the chained constructor call; it is never changed
     * afterwards.
     */
    private String activationCode;

    public ActivationRequest(
    		final String installId,
              final List<String> hardwareAddresses,
              final String actor,
              final String activationCode) {
    	
        this(installId, hardwareAddresses, actor);
        
        this.activationCode = activationCode;
    }

    public ActivationRequest(
            final String installId,
            final List<String> hardwareAddresses,
            final String actor) {
        
    	this.installId = installId;
        this.hardwareAddresses = hardwareAddresses;
        this.actor = actor;
    }

    public String getInstallId() {
        return installId;
    }

    public List<String> getHardwareAddresses() {
        return hardwareAddresses;
    }

    public String getActor() {
        return actor;
    }

    public String getActivationCode() {
        return activationCode;
    }
}
