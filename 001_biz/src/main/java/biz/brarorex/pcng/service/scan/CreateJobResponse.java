/*
 * Jackson-bound reply holding only the jobID field; any other JSON properties are ignored rather
 * than failing deserialisation.
 */
package biz.brarorex.pcng.service.scan;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CreateJobResponse {
	private final String jobID;

	@JsonCreator
	public CreateJobResponse(@JsonProperty("jobID") String jobID) {
		this.jobID = jobID;
	}

	public String getJobID() {
		return jobID;
	}
}
