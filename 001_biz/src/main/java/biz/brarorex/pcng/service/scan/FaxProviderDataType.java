/*
 * Data types whose Jackson JSON names are lowercase strings, for example BOOL as "bool".
 */
package biz.brarorex.pcng.service.scan;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum FaxProviderDataType {
	@JsonProperty("text")
	TEXT,
	@JsonProperty("password")
	PASSWORD,
	@JsonProperty("enum")
	ENUM,
	@JsonProperty("bool")
	BOOL,
	@JsonProperty("int")
	INT
}
