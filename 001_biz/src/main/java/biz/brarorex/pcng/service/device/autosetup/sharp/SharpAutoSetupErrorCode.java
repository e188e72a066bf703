/*
 * Maps integer result codes from a device setup step to translation keys for an error message and
 * an optional resolution hint, and builds AutoSetupError objects from them. Callers look up a
 * constant with fromCode, then call buildError with the raw message text. Any code not listed
 * falls back to DEFAULT. Non-negative codes (including 5000) and negative codes share one lookup
 * because every value is distinct.
 */
package biz.brarorex.pcng.service.device.autosetup.sharp;

import biz.brarorex.pcng.service.device.autosetup.AutoSetupError;

import java.util.Arrays;

import javax.annotation.Nullable;

public enum SharpAutoSetupErrorCode {
  DEFAULT(0, "AutoSetupError.sharp.config-tool.default"),
  UNKNOWN_1(1, "AutoSetupError.sharp.config-tool.1"),
  SCRIPT_FAIL_2(2, "AutoSetupError.sharp.config-tool.2"),
  SCRIPT_FAIL_3(3, "AutoSetupError.sharp.config-tool.3"),
  CANT_ACCESS_DEVICE(4, "AutoSetupError.sharp.config-tool.4"),
  DEVICE_IN_ERROR(5, "AutoSetupError.sharp.config-tool.5"),
  /**
   * Entries built with the five-argument constructor add a resolution key and possibly arguments
   * for it. The two-argument constructor leaves translation args, resolution key and resolution
   * args null.
   */
  ADMIN_LOGIN_FAIL(6, "AutoSetupError.sharp.config-tool.6", null, "AutoSetupError.sharp.config-tool.6.resolution", null),
  N2_UNSUPPORTED(7, "AutoSetupError.sharp.config-tool.7", null, "AutoSetupError.sharp.config-tool.7.resolution",
      new String[] {"Sharp OSA"}),
  CANT_DETECT_SHARP(8, "AutoSetupError.sharp.config-tool.8"),
  PROCESSING_IS_IN_MOTION(5000, "AutoSetupError.sharp.config-tool.5000", null, "AutoSetupError.sharp.config-tool.5000.resolution",
      new String[] {"<a href=\"https://www.papercut.com/kb/Main/SharpEmbeddedError5000\" target=\"_blank\">", "</a>"}),
  OSA_LE_HTTPS_DISABLED(-1, "AutoSetupError.sharp.osa-le.https-disabled"),
  OSA_LE_PAGINATION_LIMIT(-2, "AutoSetupError.sharp.osa-le.pagination-limit"),
  OSA_LE_NO_HOME_SLOTS(-3, "AutoSetupError.sharp.osa-le.no-home-slots", null, "AutoSetupError.sharp.osa-le.no-home-slots.resolution",
      null),
  OSA_LE_UNSUPPORTED_VERSION(-4, "AutoSetupError.sharp.osa-le.unsupported-version", null,
      "AutoSetupError.sharp.osa-le.unsupported-version.resolution", null),
  OSA_LE_PRECHECK_FAILED(-5, "AutoSetupError.sharp.osa-le.precheck-failed");

  private final int code;
  private final String translationCode;
  private final String[] translationArgs;
  private final String resolutionCode;
  private final String[] resolutionArgs;

  SharpAutoSetupErrorCode(int code, @Nullable String translationCode) {
    this.code = code;
    this.translationCode = translationCode;
    this.translationArgs = null;
    this.resolutionCode = null;
    this.resolutionArgs = null;
  }

  SharpAutoSetupErrorCode(int code, @Nullable String translationCode, @Nullable String[] translationArgs, @Nullable String resolutionCode,
      @Nullable String[] resolutionArgs) {
    this.code = code;
    this.translationCode = translationCode;
    this.translationArgs = translationArgs;
    this.resolutionCode = resolutionCode;
    this.resolutionArgs = resolutionArgs;
  }

  /**
   * The fourth AutoSetupError argument is always null here. The message passed in is combined with
   * this constant's keys and argument arrays.
   */
  public AutoSetupError buildError(String errorMessage) {
    return new AutoSetupError(errorMessage, translationCode, translationArgs, null, resolutionCode, resolutionArgs);
  }

  /**
   * Does a linear scan over all constants and returns the first match. For example, fromCode(6)
   * gives ADMIN_LOGIN_FAIL, while fromCode(9) or fromCode(-6) matches nothing and yields DEFAULT,
   * the same result as fromCode(0).
   */
  public static SharpAutoSetupErrorCode fromCode(int code) {
    return Arrays.stream(values()).filter(ec -> ec.code == code).findFirst().orElse(DEFAULT);
  }
}
