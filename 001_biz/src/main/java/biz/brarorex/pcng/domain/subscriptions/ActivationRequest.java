/*
 * Serializable activation request holding an install id, hardware addresses and an actor, with an
 * optional activation code.
 */
package biz.brarorex.pcng.domain.subscriptions;

import java.io.Serializable;
import java.util.List;

public class ActivationRequest implements Serializable {

    private static final long serialVersionUID = -298480759946664769L;

    private final String installId;
    private final List<String> hardwareAddresses;
    private final String actor;
    private String activationCode;

    /**
     * Delegates the shared fields, then sets the code, which the three-argument form leaves null.
     */
    public ActivationRequest(String installId, List<String> hardwareAddresses, String actor, String activationCode) {
        this(installId, hardwareAddresses, actor);
        this.activationCode = activationCode;
    }

    public ActivationRequest(String installId, List<String> hardwareAddresses, String actor) {
        this.installId = installId;
        // The list is stored by reference, so later changes by the caller show up here.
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
