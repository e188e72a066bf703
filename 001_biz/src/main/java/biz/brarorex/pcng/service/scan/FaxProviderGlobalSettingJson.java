package biz.brarorex.pcng.service.scan;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * One global setting as listed by a fax connector's settings command: its id, label, type,
 * default value and, for enum settings, the allowed values. Unknown JSON properties are dropped.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FaxProviderGlobalSettingJson {
	private String id;
	private String label;
	private FaxProviderDataType type;
	private String defaultValue;
	private List<String> values;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public FaxProviderDataType getType() {
		return type;
	}

	public void setType(FaxProviderDataType type) {
		this.type = type;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public List<String> getValues() {
		return values;
	}

	public void setValues(List<String> values) {
		this.values = values;
	}

	@Override
	public String toString() {
		return "FaxProviderGlobalSettingJson(id=" + id + ", type=" + type + ")";
	}
}
