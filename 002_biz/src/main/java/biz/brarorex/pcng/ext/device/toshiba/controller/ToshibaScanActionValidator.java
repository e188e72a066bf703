/*
 * The method body is empty; the checking is done by the @ValidToshibaScanSettingCombo constraint
 * on its parameter, and any rejection surfaces from the call as ConstraintViolationException.
 */
package biz.brarorex.pcng.ext.device.toshiba.controller;

import biz.brarorex.pcng.ext.device.toshiba.v3.ValidToshibaScanSettingCombo;

import com.papercut.device.web.scan.ScanSettings;

import javax.validation.ConstraintViolationException;

@ToshibaController
public class ToshibaScanActionValidator {

  public void validate(@ValidToshibaScanSettingCombo final ScanSettings settings)
      throws ConstraintViolationException {
    // Trigger error if invalid
  }
}
