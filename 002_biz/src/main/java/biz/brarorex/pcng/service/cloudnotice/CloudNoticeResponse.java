/*
 * Jackson-bound wrapper around the notices array. Unknown JSON fields are ignored, and the getter
 * hands out a read-only view of the list.
 */
package biz.brarorex.pcng.service.cloudnotice;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CloudNoticeResponse {
	private final List<CloudNotice> notices;

	@JsonCreator
	public CloudNoticeResponse(@JsonProperty("notices") List<CloudNotice> notices) {
		this.notices = notices;
	}

	public List<CloudNotice> getNotices() {
		return Collections.unmodifiableList(notices);
	}
}
