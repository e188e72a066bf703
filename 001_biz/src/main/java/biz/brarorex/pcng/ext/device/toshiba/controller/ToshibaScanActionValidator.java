/*
 * The method body is empty; any check rests on the @ValidToshibaScanSettingCombo constraint on its
 * parameter, and the lifecycle controller calls it before a scan starts.
 */
package biz.brarorex.pcng.ext.device.toshiba.controller;

import biz.brarorex.pcng.ext.device.toshiba.v3.ValidToshibaScanSettingCombo;

import com.papercut.device.web.scan.ScanSettings;

import jakarta.validation.ConstraintViolationException;

@ToshibaController
public class ToshibaScanActionValidator {

  public void validate(@ValidToshibaScanSettingCombo final ScanSettings settings)
      throws ConstraintViolationException {}
}
