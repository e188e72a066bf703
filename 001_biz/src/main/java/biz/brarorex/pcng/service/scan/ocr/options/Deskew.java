/*
 * Empty serializable option type; Jackson skips any hibernateLazyInitializer property when
 * serializing it.
 */
package biz.brarorex.pcng.service.scan.ocr.options;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties("hibernateLazyInitializer")
public final class Deskew implements Serializable {

  private static final long serialVersionUID = 934405964378940908L;
}
