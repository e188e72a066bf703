/*
 * Empty serializable option type that carries no settings; Jackson ignores any
 * hibernateLazyInitializer property on it.
 */
package biz.brarorex.pcng.service.scan.ocr.options;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties("hibernateLazyInitializer")
public final class Despeckle implements Serializable {

  private static final long serialVersionUID = 7686184838151673606L;
}
