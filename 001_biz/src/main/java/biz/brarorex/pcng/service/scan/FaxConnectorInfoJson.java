package biz.brarorex.pcng.service.scan;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;
import java.util.Map;

/**
 * Output of a fax connector's info command: the provider's name and its capabilities, each a map
 * with a "key" and a "value" (e.g. key "contacts", value "yes"). Unknown JSON properties are
 * dropped.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FaxConnectorInfoJson {
	private String name;
	private List<Map<String, String>> capabilities;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<Map<String, String>> getCapabilities() {
		return capabilities;
	}

	public void setCapabilities(List<Map<String, String>> capabilities) {
		this.capabilities = capabilities;
	}
}
