/*
 * Checked IOException that carries an AutoSetupError, such as one from
 * SharpAutoSetupErrorCode.buildError. Its message is fixed, so the details live only in the
 * attached error.
 */
package biz.brarorex.pcng.service.device.autosetup.sharp;

import biz.brarorex.pcng.service.device.autosetup.AutoSetupError;

import java.io.IOException;

public class SharpAutoSetupException extends IOException {

  private final AutoSetupError autoSetupError;

  public SharpAutoSetupException(AutoSetupError error) {
    super("Sharp AutoSetup failed");
    this.autoSetupError = error;
  }

  public AutoSetupError getAutoSetupError() {
    return autoSetupError;
  }
}
