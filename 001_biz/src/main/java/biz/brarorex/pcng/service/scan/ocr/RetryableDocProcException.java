/*
 * DocProcException subtype whose constructors are package-private, so only code in this package
 * can create it.
 */
package biz.brarorex.pcng.service.scan.ocr;

import javax.annotation.Nullable;

public class RetryableDocProcException extends DocProcException {

  private static final long serialVersionUID = 257831490156077029L;

  RetryableDocProcException(@Nullable String message) {
    super(message);
  }

  RetryableDocProcException(@Nullable String message, Throwable e) {
    super(message, e);
  }
}
