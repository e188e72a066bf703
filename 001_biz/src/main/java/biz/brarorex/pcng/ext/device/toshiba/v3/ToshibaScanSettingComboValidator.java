/*
 * Bean Validation validator that rejects scan settings whose colour mode and file type pair fails
 * the WSD scan type check, reporting a message key specific to that pair instead of the default
 * message.
 */
package biz.brarorex.pcng.ext.device.toshiba.v3;

import biz.brarorex.pcng.ext.device.toshiba.v3.soap.WsdScanTypes;

import com.papercut.device.web.scan.ScanSettings;
import com.papercut.server.lang.scan.ColorModeEnum;
import com.papercut.server.lang.scan.FileTypeEnum;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

public class ToshibaScanSettingComboValidator
    implements ConstraintValidator<ValidToshibaScanSettingCombo, ScanSettings> {

  private static final String MESSAGE_KEY_PREFIX_FOR_SETTINGS =
      "device.web.validation.scan-action.settings.";

  @Override
  public boolean isValid(
      ScanSettings settings, ConstraintValidatorContext context) { // NOSONAR
    ColorModeEnum colorMode = settings.getColorMode();
    FileTypeEnum fileType = settings.getFileType();
    final boolean valid = WsdScanTypes.isValidFileFormatAndColor(colorMode, fileType);
    if (!valid) {
      final String messageKeyTemplate =
          buildMessageKeyTemplate(MESSAGE_KEY_PREFIX_FOR_SETTINGS, colorMode, fileType);
      // The pair-specific violation is added and the default one disabled, so only the specific
      // key is reported.
      context
          .buildConstraintViolationWithTemplate(messageKeyTemplate)
          .addConstraintViolation()
          .disableDefaultConstraintViolation();
    }
    return valid;
  }

  private static String buildMessageKeyTemplate(
      final String prefix, final ColorModeEnum colorMode, final FileTypeEnum fileType) {
    // Braces make the validator resolve a message-bundle key: file type name "pdf" and colour name
    // "mono" would give "{device.web.validation.scan-action.settings.pdf-mono}".
    return String.format("{%s%s-%s}", prefix, fileType.getName(), colorMode.getName());
  }
}
