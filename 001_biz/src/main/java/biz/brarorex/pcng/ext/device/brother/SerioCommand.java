/*
 * Builds the XML envelope shared by device commands: toXML joins the header, getBody and the
 * trailer, and subclasses supply the body by overriding getBody.
 */
package biz.brarorex.pcng.ext.device.brother;

public class SerioCommand {	
	private final String _version = "1";// version of Serio protocol
	private final String _xmlVersion = "1.0";// version of XML
	private final String _encoding = "utf-8";//used for XML encoding
	
	/**
	 * Package-private, so only classes in this package can create it or extend it directly.
	 */
	SerioCommand() {
		// Purposely blank
	}
		
	public String getVersion() {
		return _version;
	}
	
	public String getEncoding() {
		return _encoding;
	}

	public String getHeader(){
		return "<?xml version=\"" + _xmlVersion + "\" encoding=\"" + _encoding + "\"?>\n" +
               "<SerioCommands version=\"" + _version + "\">\n";
	}
	public String getTrailer(){
		return "</SerioCommands>";
	}
	public String toXML() {
		return getHeader() + getBody() + getTrailer();
	}
	/**
	 * Empty here, so a plain SerioCommand renders an empty SerioCommands element.
	 */
	public String getBody() {
		return "";
	}	
}
