/*
 * Unchecked exception for DocProc failures, so callers need not declare it; the second constructor
 * can carry an underlying cause.
 */
package biz.brarorex.pcng.service.scan.ocr;

import javax.annotation.Nullable;

public class DocProcException extends RuntimeException {

	private static final long serialVersionUID = -2057745210405472490L;

	public DocProcException(@Nullable String message) {

		super(message);
	}

	public DocProcException(@Nullable String message, Throwable cause) {

		super(message, cause);
	}
}
