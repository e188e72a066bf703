package biz.brarorex.pcng.service.cloudnotice;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One notice from the cloud notices API: its type and its Markdown content. Unknown JSON fields
 * are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CloudNotice {
	private final String type;
	private final String content;

	@JsonCreator
	public CloudNotice(@JsonProperty("type") String type, @JsonProperty("content") String content) {
		this.type = type;
		this.content = content;
	}

	public String getType() {
		return type;
	}

	public String getContent() {
		return content;
	}
}
