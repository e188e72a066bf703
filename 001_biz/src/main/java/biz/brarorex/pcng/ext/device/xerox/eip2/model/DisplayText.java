/*
 * JAXB-mapped root element "displayText" that holds a label and a description, each written as a
 * child element through its annotated getter.
 */
package biz.brarorex.pcng.ext.device.xerox.eip2.model;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "displayText")
public class DisplayText {

	private String label;
	private String description;

	/**
	 * JAXB needs a no-argument constructor to create instances.
	 */
	public DisplayText() {
	}

	public DisplayText(String label, String description) {
		this.label = label;
		this.description = description;
	}

	@XmlElement(name = "label")
	public String getLabel() {
		return label;
	}

	@XmlElement(name = "description")
	public String getDescription() {
		return description;
	}

}
