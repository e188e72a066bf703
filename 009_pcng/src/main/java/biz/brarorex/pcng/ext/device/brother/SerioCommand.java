package biz.brarorex.pcng.ext.device.brother;

/**
 * This is the generic Serio Command class. It generates a SerioCommands object
 * in XML format (UTF-8). Used as is, it produces a command with no payload.
 * This class is extended by all of the other Serio Commands.
 * 
 */

public class SerioCommand {
  private final String _version;

  private final String _xmlVersion;

  private final String _encoding;

  /**
   * Package-private, so only classes in this package can create commands; version and encoding are
   * fixed.
   */
  SerioCommand() {
    _version = "1";
    _xmlVersion = "1.0";
    _encoding = "utf-8";
  }

  public String getVersion() {
    return _version;
  }

  public String getEncoding() {
    return _encoding;
  }

  /**
   * Produces, for example, <?xml version="1.0" encoding="utf-8"?> followed on the next line by
   * <SerioCommands version="1">.
   */
  public String getHeader() {
    StringBuilder sb = new StringBuilder();
    sb.append("<?xml version=\"");
    sb.append(_xmlVersion);
    sb.append("\" encoding=\"");
    sb.append(_encoding);
    sb.append("\"?>\n");
    sb.append("<SerioCommands version=\"");
    sb.append(_version);
    sb.append("\">\n");
    return sb.toString();
  }

  /**
   * Unlike the body elements, this ends without a newline.
   */
  public String getTrailer() {
    return "</SerioCommands>";
  }

  public String toXML() {
    return getHeader() + getBody() + getTrailer();
  }

  public String getBody() {
    return "";
  }
}
