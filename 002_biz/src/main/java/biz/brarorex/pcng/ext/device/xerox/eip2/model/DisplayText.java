/*
 * Holds a label and description that JAXB marshals as a displayText root element with label and
 * description children. The no-argument constructor is what JAXB uses to instantiate the class.
 */
package biz.brarorex.pcng.ext.device.xerox.eip2.model;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "displayText")
public class DisplayText {

    private String label;
    private String description;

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
